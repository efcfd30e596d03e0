/*
 * Collects a billing name and postal address for carrier billing and checks that the required
 * fields are filled in. It then either returns them to the caller in the result Intent or, when
 * save_address is set, posts them to the server as a CarrierBillingInstrument. onCreate builds the
 * dialog-style layout, prefills it from Intent extras and starts fetching auth tokens, and
 * onAuthTokenComplete caches the checkout token that the post later sends. PurchasePostAction
 * reports back through onPostResponse or onPurchasePostError, which close the progress dialog and
 * then store the instrument, mark field errors, invalidate the token or alert.
 */
package com.android.vending;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.app.AlertController;
import com.android.vending.api.BillingDatabase;
import com.android.vending.model.Address;
import com.android.vending.model.CarrierBillingInstrument;
import com.android.vending.model.CarrierProvisioningResponse;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.LocalBillingData;
import com.android.vending.model.PurchaseInfo.InputField;
import com.android.vending.model.PurchasePostRequest;
import com.android.vending.model.PurchasePostResponse;
import com.android.vending.model.PurchaseResult;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CarrierBillingEditActivity lets the user enter the billing address for a
 * carrier billing account.
 * <p><b>Notes:</b><ul>
 * <li>billing_errors intent extra contains the error input fields serialized
 * to ints, as an integer array list extra.
 * </ul>
 */
public class CarrierBillingEditActivity extends BasePurchaseActivity
        implements View.OnClickListener, DialogInterface {

    /**
     * Static, so a token obtained by one instance is reused by later ones; startSetupActionChain
     * skips fetching the checkout token while this is set and haveAuthToken still reports one.
     */
    private static String sCheckoutToken;

    /**
     * Recomputed in each onCreate from the checkout service setting; onAuthTokenComplete caches
     * tokens only from this service.
     */
    private static AuthService sCheckoutService = AuthService.CHECKOUT;

    private AlertController mAlert;
    private AlertController.AlertParams mAlertParams;

    /**
     * Reused on every save click; checkBillingInformation clears it before refilling it.
     */
    private List<InputField> mErrorList = new ArrayList<InputField>();

    /**
     * Scratch rectangle shared by the offset measurement in displayErrors and the final scroll
     * request.
     */
    private Rect mTempRect = new Rect();

    private TextView mPhoneNumberView;
    private EditText mNameView;
    private EditText mLine1View;
    private EditText mLine2View;
    private EditText mCityView;
    private EditText mStateView;
    private EditText mZipCodeView;

    /** The activity's top level layout. */
    private ViewGroup mEditSection;

    /** The save button. */
    private Button mSaveButton;

    /** The cancel button.  Cancels the current action. */
    private Button mCancelButton;

    /**
     * Set to true if the input was not successfully error checked.
     */
    private boolean mErrors;

    /**
     * Progress dialog shown while the post is pending and hidden by both post callbacks.
     */
    private ProgressDialogAccessor mAccessor;

    /**
     * Kept from the save click until an OK response, when it is written to the billing database.
     */
    private CarrierBillingInstrument mCarrierInstrument;

    private PurchasePostAction mPurchasePostAction;

    private BillingDatabase mBillingDatabase;

    // Set once the activity is destroyed; later callbacks are then ignored.
    private boolean mDestroyed;

    // If true, the entered address is posted to the server as a carrier billing account.
    // If false, the entered address is returned back via {@code setResult}.
    private boolean mSaveAddress;

    // If mSaveAddress is true, the asset id sent with the post request.
    private String mAssetId;

    // If mSaveAddress is true, the transaction id sent with the post request.
    private String mTransactionId;

    /**
     * Source of the SIM identifier and carrier provisioning data copied into the instrument.
     */
    private LocalBillingData mLocalBillingData;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Installs the inflated carrier_billing_edit layout into the window, so it must run before
        // the findViewById lookups below.
        setupAlert();
        sCheckoutService = determineCheckoutAuthService();
        Intent i = getIntent();
        // Without save_address the activity only edits values and returns them. With it, a null
        // asset id cancels the activity; finish() does not return from onCreate, so the rest of
        // setup still runs.
        mSaveAddress = i.getBooleanExtra("save_address", false);
        if (mSaveAddress) {
            mAssetId = i.getStringExtra("assetid");
            mTransactionId = i.getStringExtra("transaction_id");
            if (mAssetId == null) {
                Log.w("asset id is null");
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        ViewGroup view;

        view = (ViewGroup) findViewById(R.id.edit_section);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        mEditSection = view;

        mPhoneNumberView = (TextView) view.findViewById(R.id.phone_number);
        mNameView = (EditText) view.findViewById(R.id.name);
        mLine1View = (EditText) view.findViewById(R.id.address_line1);
        mLine2View = (EditText) view.findViewById(R.id.address_line2);
        mCityView = (EditText) view.findViewById(R.id.city_entry);
        mStateView = (EditText) view.findViewById(R.id.state_entry);
        mZipCodeView = (EditText) view.findViewById(R.id.zip_code_entry);

        mSaveButton = (Button) findViewById(R.id.save_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);

        mSaveButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        mBillingDatabase = ServiceLocator.getBillingDatabase();
        mLocalBillingData = mBillingDatabase.getLocalBillingData();
        VendingApplication app = VendingApplication.getVendingApplication();
        VendingApplication.PurchaseState purchaseState = app.mPurchaseState;
        mPurchasePostAction = purchaseState.getPurchasePostAction();

        String saving = getResources().getString(R.string.saving_billing_information);
        mAccessor = new ProgressDialogAccessor(saving);
        registerDialog(mAccessor);

        // Prefill comes after all views are looked up because it writes into them and may mark
        // errors.
        setupViewFromIntent(i);
        // icicle is null only on a fresh start, not when the activity is recreated from saved
        // state.
        startSetupActionChain(icicle == null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked by the async callbacks, which can arrive after the activity is gone.
        mDestroyed = true;
    }

    private void setupAlert() {
        mAlert = AlertController.create(this, this, getWindow());
        mAlertParams = new AlertController.AlertParams(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.carrier_billing_edit, null);
        mAlertParams.mView = v;
        String title = getString(R.string.enter_your_address_title);
        mAlertParams.mTitle = title;
        mAlertParams.mForceInverseBackground = true;
        mAlertParams.apply(mAlert);
        mAlert.installContent();
    }

    /**
     * Empty DialogInterface methods, needed because the activity passes itself to
     * AlertController.create as the dialog interface.
     */
    public void cancel() {
    }

    public void dismiss() {
    }

    @Override
    protected void startSetupActionChain(boolean firstrun) {
        boolean initiated = false;
        // On a first launch the static token is null, so the checkout token is requested, and the
        // Android token only if it is missing. On a later launch with both tokens present,
        // initiated stays false and the Android token is requested anyway, so at least one request
        // is always started.
        if (sCheckoutToken == null || !haveAuthToken(sCheckoutService)) {
            initiated = true;
            initiateGetAuthToken(sCheckoutService);
        }
        if (!haveAuthToken(AuthService.ANDROID) || !initiated) {
            initiateGetAuthToken(AuthService.ANDROID);
        }
    }

    @Override
    protected void onAuthTokenComplete(AuthService service, String authToken) {
        // Tokens arriving after onDestroy are dropped, including the checkout token, so
        // sCheckoutToken keeps its old value.
        if (mDestroyed) {
            return;
        }
        super.onAuthTokenComplete(service, authToken, false);
        // An identity comparison against the current checkout service decides which token goes
        // into the static cache.
        if (service == sCheckoutService) {
            sCheckoutToken = authToken;
        }
    }

    public void onClick(View view) {
        // Save validates first. With no errors it either posts the account or returns the fields;
        // with errors it only marks the fields and leaves the activity open.
        if (view == mSaveButton) {
            checkBillingInformation(mErrorList);
            if (mErrorList.isEmpty()) {
                if (mSaveAddress) {
                    addCarrierBillingAccount();
                } else {
                    Intent resultIntent = new Intent();
                    setReturnValues(resultIntent);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            } else {
                displayErrors(mErrorList);
            }
        } else if (view == mCancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Other views fall through to the base activity's handler.
            super.onClick(view);
        }
    }

    private void checkBillingInformation(List<InputField> errorList) {
        errorList.clear();
        String name = mNameView.getText().toString();
        String line1 = mLine1View.getText().toString();
        @SuppressWarnings("unused")
        String line2 = mLine2View.getText().toString();
        String city = mCityView.getText().toString();
        String state = mStateView.getText().toString();
        String zipCode = mZipCodeView.getText().toString();

        if (Util.isEmptyOrSpaces(name)) {
            errorList.add(InputField.ADDR_PERSON_NAME);
        }
        if (Util.isEmptyOrSpaces(line1)) {
            errorList.add(InputField.ADDR_ADDRESS1);
        }
        if (Util.isEmptyOrSpaces(city)) {
            errorList.add(InputField.ADDR_CITY);
        }
        if (Util.isEmptyOrSpaces(state)) {
            errorList.add(InputField.ADDR_STATE);
        }
        if (Util.isEmptyOrSpaces(zipCode)) {
            errorList.add(InputField.ADDR_POSTAL_CODE);
        }
    }

    protected void displayErrorMessages() {
        // mErrors is assigned only in displayError, to true, so once any field error has been
        // shown, each later displayErrors call also shows this toast.
        if (mErrors) {
            Toast toast = Toast.makeText(this, R.string.buypage_errors, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void displayError(TextView t, int errorId) {
        mErrors = true;
        t.setError(getString(errorId));
    }

    /**
     * Marks each field with its error text, then focuses and scrolls to whichever marked field
     * sits highest in mEditSection, measured by its offset from the section top.
     */
    private void displayErrors(List<InputField> errorFields) {
        View topMostView = null;
        int topMostTop = 0;
        for (InputField f : errorFields) {
            EditText currentView = null;

            switch (f) {
                case ADDR_WHOLE_ADDRESS:
                case ADDR_ADDRESS1:
                case ADDR_COUNTRY_CODE:
                    currentView = mLine1View;
                    displayError(currentView, R.string.invalid_address);
                    break;
                case ADDR_ADDRESS2:
                    currentView = mLine2View;
                    displayError(currentView, R.string.invalid_address);
                    break;
                case ADDR_CITY:
                    currentView = mCityView;
                    displayError(currentView, R.string.invalid_city);
                    break;
                case ADDR_PERSON_NAME:
                    currentView = mNameView;
                    displayError(currentView, R.string.invalid_name);
                    break;
                case ADDR_POSTAL_CODE:
                    currentView = mZipCodeView;
                    displayError(currentView, R.string.invalid_postal_code);
                    break;
                case ADDR_STATE:
                    currentView = mStateView;
                    displayError(currentView, R.string.invalid_state);
                    break;
                // Unmapped fields leave currentView null and mark nothing.
                default:
                    break;
            }

            // If this is the first one of the list, we will automatically do
            // the math.
            if (topMostView == null) {
                topMostView = currentView;
                topMostTop = Util.getViewOffsetToChild(mEditSection, currentView, mTempRect);
            } else {
                // The smallest offset wins: if city sits 300 px and name 100 px below the section
                // top, the name field gets focus whatever the list order.
                int currentTop;
                if (currentView != null
                        && (currentTop = Util.getViewOffsetToChild(mEditSection,
                                currentView, mTempRect)) < topMostTop) {
                    topMostView = currentView;
                    topMostTop = currentTop;
                }
            }
        }

        // This should be done before the scroll.
        displayErrorMessages();

        if (topMostView != null) {
            topMostView.requestFocus();
            // Asking for the view's own drawing rect on screen makes scrolling ancestors bring the
            // field into view.
            topMostView.getDrawingRect(mTempRect);
            topMostView.requestRectangleOnScreen(mTempRect);
        }
    }

    private void setupViewFromIntent(Intent i) {
        String name = i.getStringExtra("billing_name");
        String phoneNumber = i.getStringExtra("billing_phone_number");
        String line1 = i.getStringExtra("billing_address_line1");
        String line2 = i.getStringExtra("billing_address_line2");
        String city = i.getStringExtra("billing_address_city");
        String state = i.getStringExtra("billing_address_state");
        String zipCode = i.getStringExtra("billing_address_zip_code");
        mLine1View.setHint(R.string.hint_street_and_house_number);
        mLine2View.setHint(R.string.hint_apartment_number);
        mCityView.setHint(R.string.hint_city);
        mStateView.setHint(R.string.hint_state);
        mZipCodeView.setHint(R.string.hint_zip_code);

        // The phone number is only displayed; it isn't validated and setReturnValues doesn't send
        // it back.
        mPhoneNumberView.setText(phoneNumber);
        mNameView.setText(name);
        mLine1View.setText(line1);
        mLine2View.setText(line2);
        mCityView.setText(city);
        mStateView.setText(state);
        mZipCodeView.setText(zipCode);

        // Server error codes arrive as ints and are mapped to InputField values, so fields are
        // already marked when the screen opens.
        ArrayList<Integer> errors = i.getIntegerArrayListExtra("billing_errors");
        if (errors != null) {
            ArrayList<InputField> errorList = new ArrayList<InputField>();
            Iterator<Integer> it = errors.iterator();
            while (it.hasNext()) {
                int val = ((Integer) it.next()).intValue();
                errorList.add(InputField.fromProtoInputField(val));
            }
            displayErrors(errorList);
        }
    }

    /**
     * Uses the same extra keys that setupViewFromIntent reads, except the phone number, so a
     * caller can pass the result back in to reopen the form with these values.
     */
    private void setReturnValues(Intent i) {
        String name = mNameView.getText().toString();
        String line1 = mLine1View.getText().toString();
        String line2 = mLine2View.getText().toString();
        String city = mCityView.getText().toString();
        String state = mStateView.getText().toString();
        String zipCode = mZipCodeView.getText().toString();

        i.putExtra("billing_name", name);
        i.putExtra("billing_address_line1", line1);
        i.putExtra("billing_address_line2", line2);
        i.putExtra("billing_address_city", city);
        i.putExtra("billing_address_state", state);
        i.putExtra("billing_address_zip_code", zipCode);
    }

    private void addCarrierBillingAccount() {
        // Save off the instrument to add it to the database upon receiving
        // an OK response from the server.
        mCarrierInstrument = createCarrierBillingInstrument();
        // sCheckoutToken is read at click time, so the post carries whatever token
        // onAuthTokenComplete last cached.
        PurchasePostRequest request = new PurchasePostRequest(sCheckoutToken, mAssetId,
                mTransactionId, mCarrierInstrument);
        mPurchasePostAction.executePostRequest(request, this, this);
        // The progress dialog stays up until one of the post callbacks hides it.
        displayDialog(mAccessor);
    }

    private CarrierBillingInstrument createCarrierBillingInstrument() {
        // Entered text supplies the name and address. SIM identifier, account type, currency,
        // subscriber id, transaction limit and country come from stored provisioning data, since
        // the form has no country field.
        CarrierProvisioningResponse provisioningData = mLocalBillingData.getProvisioningData();
        Address address = provisioningData.getSubscriberAddress();

        CarrierBillingInstrument instrument = new CarrierBillingInstrument();
        instrument.setInstrumentKey(mLocalBillingData.getSimIdentifier());
        instrument.setAccountType(provisioningData.getAccountType());
        instrument.setAddress1(mLine1View.getText().toString());
        instrument.setAddress2(mLine2View.getText().toString());
        instrument.setCity(mCityView.getText().toString());
        instrument.setCountry(address.getCountryCode());
        instrument.setPostalCode(mZipCodeView.getText().toString());
        instrument.setState(mStateView.getText().toString());
        instrument.setSubscriberCurrency(provisioningData.getSubscriberCurrency());
        instrument.setSubscriberIdentifier(provisioningData.getSubscriberIdentifier());
        instrument.setSubscriberName(mNameView.getText().toString());
        instrument.setTransactionLimit(provisioningData.getTransactionLimit());
        return instrument;
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState localAssetState) {
    }

    @Override
    public void onPostResponse(PurchasePostResponse postResponse) {
        // Logged before the destroyed check, so late responses are still recorded.
        Log.d("PostResponse = {%s}", postResponse);
        if (mDestroyed) {
            return;
        }

        // onPostResponse will be called when a post action completes with a valid server response.
        if (postResponse != null) {
            // we received a valid server response, process it
            PurchaseResult purchaseResult = postResponse.getPurchaseResult();
            // The dialog is hidden before the switch, so every result, including errors the user
            // can correct, returns control to the form.
            hideDialog(mAccessor);
            switch (purchaseResult) {
                case OK:
                    // The instrument is stored locally only once the server has accepted it.
                    mBillingDatabase.saveServerPost(mCarrierInstrument);
                    setResult(RESULT_OK);
                    finish();
                    break;
                case ERROR_BAD_CREDIT_CARD_INPUT: {
                    // Server-side field errors reuse the same marking and scrolling path as local
                    // validation.
                    List<InputField> errors = postResponse.getPurchaseInfo().getErrorInputFields();
                    displayErrors(errors);
                    break;
                }
                case ERROR_GAIA_AUTH:
                    Log.w("Invalid checkout token");
                    // Only the auth token is invalidated here; the static sCheckoutToken is left
                    // as it is and the form stays open.
                    invalidateAuthToken(sCheckoutService);
                    break;
                default: {
                    Log.e("unexpected error: " + purchaseResult);
                    String title = getString(R.string.general_error_title);
                    String message = getString(R.string.general_error_noretry);
                    displayAlertMessage(title, message, true);
                    break;
                }
            }
        }
    }

    @Override
    public void onPurchasePostError() {
        // A failed post only closes the progress dialog, leaving the entered values in place for
        // another save; the base class's logging is not called.
        hideDialog(mAccessor);
    }
}
