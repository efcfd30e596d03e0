/*
 * Shows a carrier's terms of service in a WebView inside an alert-styled window and, when asked
 * to, the subscriber's billing address so it can be checked, edited and saved to the server.
 * onCreate wires the views and starts the auth token chain. When both the checkout and the ANDROID
 * tokens are present, onAuthTokenComplete starts CarrierTosLoadAction, which loads the TOS URL;
 * the web view client enables Accept only once a page finishes with no error reported. Accepting
 * either records the TOS version and finishes, or posts a carrier billing instrument built from
 * the shown address, whose result onPostResponse handles. Edits come back through onActivityResult
 * and survive recreation through the saved instance state; the checkout service and token are
 * static, so every instance shares them.
 */
package com.android.vending;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.app.AlertController;
import com.android.vending.api.BillingDatabase;
import com.android.vending.model.Address;
import com.android.vending.model.CarrierBillingInstrument;
import com.android.vending.model.CarrierProvisioningResponse;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.LocalBillingData;
import com.android.vending.model.PurchaseInfo;
import com.android.vending.model.PurchasePostRequest;
import com.android.vending.model.PurchasePostResponse;
import com.android.vending.model.PurchaseResult;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CarrierTosAndAddressActivity extends BasePurchaseActivity
        implements View.OnClickListener, DialogInterface {
    /**
     * Built in setupAlert; the activity passes itself as the DialogInterface, so the alert's
     * dismiss and cancel reach the no-op overrides below.
     */
    private AlertController mAlert;
    private AlertController.AlertParams mAlertParams;
    private LocalBillingData mLocalBillingData;
    private BillingDatabase mBillingDatabase;
    /**
     * Started from onAuthTokenComplete once both tokens are present; its displayResults loads the
     * TOS page.
     */
    private CarrierTosLoadAction mCarrierTosLoadAction;
    private CarrierTosWebViewClient mTosWebViewclient;
    // The authentication service for checkout.
    private static AuthService sCheckoutService = AuthService.CHECKOUT;

    // The shared web frontend auth token used for the checkout request.
    private static String sCheckoutToken = null;

    private ImageButton mEditButton;
    // Whether this activity was called to save a new billing account on the server.
    private Boolean mShowAddress;

    // Needed for purchase process. Only used if the user wants to save his PN on the server
    // (mShowAddress == true).
    private String mAssetId;
    /**
     * Read from the transaction_id extra only in address mode, and sent with mAssetId in the
     * purchase post request.
     */
    private String mTransactionId;
    /**
     * Taken from the application's shared purchase state, so posts go through the same action the
     * rest of the purchase flow uses.
     */
    private PurchasePostAction mPurchasePostAction;
    /**
     * Kept from addCarrierBillingAccount so onPostResponse saves exactly the instrument that was
     * posted.
     */
    private CarrierBillingInstrument mCarrierInstrument;

    /**
     * The address TextViews are also the data source: createCarrierBillingInstrument and the edit
     * intent read their text back, so whatever is shown is what gets posted or edited.
     */
    private TextView mNameView;
    private TextView mLine1View;
    private TextView mLine2View;
    private TextView mCityView;
    private TextView mSeparatorView;
    private TextView mStateView;
    private TextView mZipCodeView;
    /**
     * Progress dialog shown while the billing post runs; hidden again by onPostResponse or
     * onPurchasePostError.
     */
    private BaseActivity.ProgressDialogAccessor mAccessor;

    /**
     * Set in onDestroy; onAuthTokenComplete and onPostResponse return early when it is true,
     * because their callbacks can arrive after the activity is gone.
     */
    private boolean mDestroyed;

    private static final String EDITED_ADDRESS_KEY = "edited_address";

    // After the address is edited the new address entered by the user will be stored in this
    // intent. The intent is used to store a parcelable bundle containing all the fields.
    private Intent mEditedAddress;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mBillingDatabase = ServiceLocator.getBillingDatabase();
        mLocalBillingData = mBillingDatabase.getLocalBillingData();
        String carrierName = mLocalBillingData.getCarrierName();
        // setupAlert installs the inflated layout as the window content, so it has to run before
        // the findViewById calls below.
        setupAlert(carrierName);
        Intent intent = getIntent();
        // Defaults to false, which means TOS only: no address section and no server post.
        mShowAddress = intent.getBooleanExtra("show_address", false);
        if (mShowAddress) {
            mAssetId = intent.getStringExtra("assetid");
            mTransactionId = intent.getStringExtra("transaction_id");
            // finish() does not return from onCreate, so the setup below still runs after a
            // missing asset id cancels the activity.
            if (mAssetId == null) {
                Log.w("asset id is null");
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        // Overwrites the static service, so the choice applies to every instance from here on.
        sCheckoutService = determineCheckoutAuthService();
        final Button acceptButton = (Button) findViewById(R.id.carrier_tos_positive_button);
        acceptButton.setOnClickListener(this);
        // Accept stays disabled until CarrierTosWebViewClient sees the page finish with no error.
        acceptButton.setEnabled(false);
        Button declineButton = (Button) findViewById(R.id.carrier_tos_negative_button);
        declineButton.setOnClickListener(this);
        WebView webView = (WebView) findViewById(R.id.carrier_tos_text);
        View progressView = findViewById(R.id.carrier_tos_progress);
        View tosDisplayView = findViewById(R.id.carrier_tos_main);
        mTosWebViewclient =
                getCarrierTosWebViewClient(progressView, tosDisplayView, acceptButton);
        webView.setWebViewClient(mTosWebViewclient);
        webView.getSettings().setSupportZoom(false);
        mEditButton = (ImageButton) findViewById(R.id.address_edit_button);
        mEditButton.setOnClickListener(this);
        // Setup dialogs and services needed to save the address on the server.
        VendingApplication application = VendingApplication.getVendingApplication();
        final VendingApplication.PurchaseState purchaseState = application.mPurchaseState;
        mPurchasePostAction = purchaseState.getPurchasePostAction();
        String dialogMessage = getResources().getString(R.string.saving_billing_information);
        mAccessor = new ProgressDialogAccessor(dialogMessage);
        registerDialog(mAccessor);
        View infoView = findViewById(R.id.info_section);
        mNameView = (TextView) infoView.findViewById(R.id.name);
        mLine1View = (TextView) infoView.findViewById(R.id.address_line1);
        mLine2View = (TextView) infoView.findViewById(R.id.address_line2);
        mCityView = (TextView) infoView.findViewById(R.id.city);
        mSeparatorView = (TextView) infoView.findViewById(R.id.city_state_separator);
        mStateView = (TextView) infoView.findViewById(R.id.state);
        mZipCodeView = (TextView) infoView.findViewById(R.id.zip_code);
        // An address edited before recreation wins over the provisioning data; without a saved
        // edit the form is refilled from the carrier's provisioning response.
        if (icicle != null) {
            mEditedAddress = icicle.getParcelable(EDITED_ADDRESS_KEY);
        }
        if (mEditedAddress != null) {
            setupViewFromIntent(mEditedAddress);
        } else {
            setupView();
        }
        mCarrierTosLoadAction = new CarrierTosLoadAction(this);
        setAutoStartAction(mCarrierTosLoadAction);
        // Trigger the GetAuthToken flow for both CHECKOUT and ANDROID
        startSetupActionChain(icicle == null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only after a successful edit; unedited forms are rebuilt from provisioning data on
        // recreation.
        if (mEditedAddress != null) {
            outState.putParcelable(EDITED_ADDRESS_KEY, mEditedAddress);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    /**
     * Inflates the TOS and address layout, titles it with the carrier name, forces the inverse
     * background, then applies the params and installs the content into this window.
     */
    private void setupAlert(String carrierName) {
        mAlert = AlertController.create(this, this, getWindow());
        mAlertParams = new AlertController.AlertParams(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.carrier_tos_and_address, null);
        mAlertParams.mView = view;
        String title = getString(R.string.carrier_tos_and_address_title, carrierName);
        mAlertParams.mTitle = title;
        mAlertParams.mForceInverseBackground = true;
        mAlertParams.apply(mAlert);
        mAlert.installContent();
    }

    @Override
    protected void startSetupActionChain(boolean firstrun) {
        boolean checkoutAuthTokenRequested = false;
        if ((sCheckoutToken == null) || !haveAuthToken(sCheckoutService)) {
            checkoutAuthTokenRequested = true;
            initiateGetAuthToken(sCheckoutService);
        }
        if (!haveAuthToken(AuthService.ANDROID) || !checkoutAuthTokenRequested) {
            initiateGetAuthToken(AuthService.ANDROID);
        }
    }

    @Override
    protected void onAuthTokenComplete(AuthService authService, String token) {
        if (mDestroyed) return;
        super.onAuthTokenComplete(authService, token, false);
        // Cached statically so later instances can skip the checkout request while the token is
        // valid.
        if (authService == sCheckoutService) {
            sCheckoutToken = token;
        }
        // The load waits for both tokens, so whichever request completes last triggers it.
        if (haveAuthToken(AuthService.ANDROID) && haveAuthToken(sCheckoutService)
                && (sCheckoutToken != null)) {
            mCarrierTosLoadAction.start();
        }
    }

    /**
     * In TOS-only mode the description, edit section and separator are hidden and no fields are
     * filled; otherwise the form shows the subscriber name and address from the provisioning
     * response.
     */
    public void setupView() {
        View section = findViewById(R.id.info_section);
        if (!mShowAddress) {
            section.findViewById(R.id.billing_information_description).setVisibility(View.GONE);
            View editView = section.findViewById(R.id.address_edit_section);
            editView.setVisibility(View.GONE);
            View line = section.findViewById(R.id.separator_line);
            line.setVisibility(View.GONE);
            return;
        }
        String carrierName = mLocalBillingData.getCarrierName();
        CarrierProvisioningResponse response = mLocalBillingData.getProvisioningData();
        Address address = response.getSubscriberAddress();
        String name = response.getSubscriberName();
        String line1 = address.getAddress1();
        String line2 = address.getAddress2();
        String city = address.getCity();
        String state = address.getState();
        String postalCode = address.getPostalCode();
        fillForm(name, line1, line2, city, state, postalCode, carrierName);
    }

    /**
     * Reads the billing_* extras, the same keys startCarrierBillingEditActivity writes; used both
     * for the edit result and for the address restored after recreation.
     */
    private void setupViewFromIntent(Intent intent) {
        String name = intent.getStringExtra("billing_name");
        String line1 = intent.getStringExtra("billing_address_line1");
        String line2 = intent.getStringExtra("billing_address_line2");
        String city = intent.getStringExtra("billing_address_city");
        String state = intent.getStringExtra("billing_address_state");
        String postalCode =
                intent.getStringExtra("billing_address_zip_code");
        String carrierName = mLocalBillingData.getCarrierName();
        fillForm(name, line1, line2, city, state, postalCode, carrierName);
    }

    private void fillForm(String name, String line1, String line2, String city, String state,
            String postalCode, String carrierName) {
        String billingInformationDescription =
                getString(R.string.billing_information_description, carrierName);
        TextView infoDescriptionView =
                (TextView) findViewById(R.id.billing_information_description);
        infoDescriptionView.setText(billingInformationDescription);
        mNameView.setText(name);
        mLine1View.setText(line1);
        // A blank second line, e.g. null or "  ", hides its row. Otherwise the text is set and the
        // row shown again, since an earlier fill may have hidden it.
        if (Util.isEmptyOrSpaces(line2)) {
            mLine2View.setVisibility(View.GONE);
        } else {
            mLine2View.setText(line2);
            mLine2View.setVisibility(View.VISIBLE);
        }
        mCityView.setText(city);
        mSeparatorView.setText(R.string.city_state_separator);
        mStateView.setText(state);
        mZipCodeView.setText(postalCode);
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {
    }

    public String getCarrierTosUrl() {
        return mLocalBillingData.getTosUrl();
    }

    @Override
    public void onClick(View v) {
        // The edit button is matched by identity; the TOS buttons are dispatched by their id.
        if (v == mEditButton) {
            startCarrierBillingEditActivity(null /* no initial errors */);
        } else {
            onClick(v.getId());
        }
    }

    /**
     * Accept in address mode only starts the post; finishing waits for onPostResponse. In TOS-only
     * mode it records the version and finishes at once. Ids other than the two TOS buttons are
     * ignored.
     */
    void onClick(int buttonId) {
        switch (buttonId) {
        case R.id.carrier_tos_positive_button:
            if (mShowAddress) {
                addCarrierBillingAccount();
            } else {
                updateAcceptedTosVersion();
                setResult(RESULT_OK);
                finish();
            }
            break;
        case R.id.carrier_tos_negative_button:
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
    }

    /**
     * Sends the currently shown values, not the provisioning ones, so an earlier edit is carried
     * forward; the phone number comes from the subscriber identifier and is not shown on this
     * screen.
     */
    private void startCarrierBillingEditActivity(List<PurchaseInfo.InputField> localErrors) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(this, CarrierBillingEditActivity.class);
        CarrierProvisioningResponse response = mLocalBillingData.getProvisioningData();
        response.getSubscriberAddress();
        String subscriberIdentifier = response.getSubscriberIdentifier();
        String name = mNameView.getText().toString();
        String line1 = mLine1View.getText().toString();
        String line2 = mLine2View.getText().toString();
        String city = mCityView.getText().toString();
        String state = mStateView.getText().toString();
        String zipCode = mZipCodeView.getText().toString();
        intent.putExtra("billing_name", name);
        intent.putExtra("billing_phone_number", subscriberIdentifier);
        intent.putExtra("billing_address_line1", line1);
        intent.putExtra("billing_address_line2", line2);
        intent.putExtra("billing_address_city", city);
        intent.putExtra("billing_address_state", state);
        intent.putExtra("billing_address_zip_code", zipCode);
        // Server error fields become proto integers via toProtoInputField so they fit an integer
        // list extra.
        if (localErrors != null) {
            ArrayList<Integer> errors = new ArrayList<Integer>();
            for (PurchaseInfo.InputField field : localErrors) {
                errors.add(Integer.valueOf(field.toProtoInputField()));
            }
            intent.putIntegerArrayListExtra("billing_errors", errors);
        }
        // Request code 504 is the one onActivityResult matches to take the edited address back.
        startActivityForResult(intent, 504);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled edit leaves the form and mEditedAddress unchanged; other request codes go to
        // the base class.
        if (requestCode == 504) {
            if (resultCode == RESULT_OK) {
                setupViewFromIntent(data);
                // Store the address so that it is not lost upon orientation changes.
                mEditedAddress = data;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The activity is passed twice as the post's callback targets. The progress dialog stays up
     * until onPostResponse or onPurchasePostError hides it.
     */
    private void addCarrierBillingAccount() {
        mCarrierInstrument = createCarrierBillingInstrument();
        PurchasePostRequest postRequest = new PurchasePostRequest(sCheckoutToken, mAssetId,
                mTransactionId, mCarrierInstrument);
        mPurchasePostAction.executePostRequest(postRequest, this, this);
        displayDialog(mAccessor);
    }

    /**
     * Mixes the user-editable fields, read from the TextViews, with provisioning values the user
     * cannot change: account type, country, currency, subscriber identifier and transaction limit.
     * The instrument key is the SIM identifier.
     */
    private CarrierBillingInstrument createCarrierBillingInstrument() {
        CarrierProvisioningResponse response = mLocalBillingData.getProvisioningData();
        Address address = response.getSubscriberAddress();

        CarrierBillingInstrument instrument = new CarrierBillingInstrument();
        instrument.setInstrumentKey(mLocalBillingData.getSimIdentifier());
        instrument.setAccountType(response.getAccountType());
        instrument.setAddress1(mLine1View.getText().toString());
        instrument.setAddress2(mLine2View.getText().toString());
        instrument.setCity(mCityView.getText().toString());
        instrument.setCountry(address.getCountryCode());
        instrument.setPostalCode(mZipCodeView.getText().toString());
        instrument.setState(mStateView.getText().toString());
        instrument.setSubscriberCurrency(response.getSubscriberCurrency());
        instrument.setSubscriberIdentifier(response.getSubscriberIdentifier());
        instrument.setSubscriberName(mNameView.getText().toString());
        instrument.setTransactionLimit(response.getTransactionLimit());
        return instrument;
    }

    private void updateAcceptedTosVersion() {
        // Marks the TOS version currently in local billing data as accepted.
        mBillingDatabase.setTosAcceptedVersion(mLocalBillingData.getTosVersion());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void dismiss() {
        // DO NOTHING, we don't want to support dialogs.
    }

    @Override
    public void cancel() {
        // DO NOTHING, we don't want to support dialogs.
    }

    /**
     * Does nothing in prepare; all the work is in displayResults, which runs once the token chain
     * lets the action start.
     */
    private class CarrierTosLoadAction extends BaseAction {
        private final BaseActivity mActivity;

        public CarrierTosLoadAction(BaseActivity activity) {
            super(activity);
            mActivity = activity;
        }

        @Override
        public void prepare() {
        }

        @Override
        protected void displayResults() {
            String url = getCarrierTosUrl();
            // Without a URL nothing can be shown, so the activity ends through the fatal error
            // alert.
            if (url == null) {
                Log.w("Could not read carrier TOS URL");
                displayErrorAlertAndFinish();
                return;
            }
            // A non-empty locale resource replaces the %locale% placeholder first; e.g. a value of
            // en_GB turns ".../tos?hl=%locale%" into ".../tos?hl=en_GB". Util.replaceLocale then
            // gets the result.
            String toChange = getString(R.string.Tos_locale_replacement);
            if (toChange != null && toChange.length() != 0) {
                url = url.replace("%locale%", toChange);
            }
            url = Util.replaceLocale(url);
            WebView webView = (WebView) findViewById(R.id.carrier_tos_text);
            webView.loadUrl(url);
        }
    }

    /**
     * Called once from onCreate to create the client that ties the page load to the progress view,
     * the TOS container and the Accept button.
     */
    CarrierTosWebViewClient getCarrierTosWebViewClient(View progressView, View tosDisplayView,
            Button acceptButton) {
        return new CarrierTosWebViewClient(progressView, tosDisplayView, acceptButton);
    }

    class CarrierTosWebViewClient extends WebViewClient {
        /**
         * Latches on the first reported error and is never reset, so this client never enables
         * Accept after a failure.
         */
        private boolean mReceivedError = false;
        private final View mProgress;
        private final View mTosDisplayView;
        private final Button mAcceptButton;

        public CarrierTosWebViewClient(View progressView, View tosDisplayView,
                Button acceptButton) {
            mProgress = progressView;
            mTosDisplayView = tosDisplayView;
            mAcceptButton = acceptButton;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            Log.w("Web error: (" + failingUrl + ") " + description);
            mReceivedError = true;
            // Any load error ends the activity through the fatal alert with a cancelled result.
            displayErrorAlertAndFinish();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The page and its container are shown and the spinner hidden even after an error;
            // only enabling Accept depends on the error flag.
            view.setVisibility(View.VISIBLE);
            mTosDisplayView.setVisibility(View.VISIBLE);
            if (!mReceivedError) {
                mAcceptButton.setEnabled(true);
            }
            mProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Displays a generic error alert with no "Retry" button, and finishes the activity (on clicking
     * OK, the default).
     */
    public void displayErrorAlertAndFinish() {
        final Context context = getContext();
        final String title = context.getString(R.string.general_error_title);
        final String errorMessage = context.getString(R.string.fatal_error);
        // Default to failure on error at first.
        setResult(RESULT_CANCELED);
        // The result is set before the alert so that finishing from the alert reports a
        // cancellation.
        displayAlertMessage(title, errorMessage, true /* finish */);
    }

    @Override
    public void onPostResponse(PurchasePostResponse response) {
        // A response that arrives after destruction is dropped, as is a null one.
        if (mDestroyed || response == null) return;
        final PurchaseResult purchaseResult = response.getPurchaseResult();
        hideDialog(mAccessor);
        // OK saves the posted instrument, records the TOS version and finishes. An auth error
        // invalidates the checkout token and leaves the activity open. Bad input reopens the
        // editor with the server's error fields, and its result refills the form for another
        // Accept. Any other result shows a no-retry alert and finishes.
        switch (purchaseResult) {
            case OK:
                mBillingDatabase.saveServerPost(mCarrierInstrument);
                // Store the accepted TOS version.
                updateAcceptedTosVersion();
                setResult(RESULT_OK);
                finish();
                break;
            case ERROR_GAIA_AUTH:
                Log.w("Invalid checkout token");
                invalidateAuthToken(sCheckoutService);
                break;
            case ERROR_BAD_CREDIT_CARD_INPUT:
                List<PurchaseInfo.InputField> errors =
                        response.getPurchaseInfo().getErrorInputFields();
                startCarrierBillingEditActivity(errors);
                break;
            default:
                Log.e("unexpected error: " + purchaseResult);
                final String title = getString(R.string.general_error_title);
                final String errorMessage = getString(R.string.general_error_noretry);
                displayAlertMessage(title, errorMessage, true /* do finish */);
                break;
        }
    }

    @Override
    public void onPurchasePostError() {
        // Only the progress dialog is hidden; the activity stays open, so Accept can be pressed
        // again to retry.
        hideDialog(mAccessor);
    }
}
