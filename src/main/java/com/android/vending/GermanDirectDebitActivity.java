/*
 * Collects a German bank account and billing address, posts it together with a purchase request,
 * and then hands the user to the buy page. onStart asks for the checkout and Android auth tokens,
 * and onAuthTokenComplete waits until both are present. It then either loads the asset snippet
 * through the shared PurchasePostAction or, while a card save is in progress, posts the card
 * again. onPostResponse reacts to the server result: success opens BuyPageActivity and finishes,
 * an auth error invalidates the checkout token, and any other result returns the form to ADD_CARD.
 * The save button is enabled only in ADD_CARD, so a second post cannot start while one is still
 * running.
 */
package com.android.vending;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.vending.model.Address;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.DebitCard;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.PurchasePostRequest;
import com.android.vending.model.PurchasePostResponse;
import com.android.vending.model.PurchaseResult;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

/**
 * German-specific activity that displays an address and payment information and allows the user
 * to enter or edit the information.
 */
public class GermanDirectDebitActivity extends BasePurchaseActivity implements View.OnClickListener,
        AssetItemAdapter.OnImagesLoadedListener {

    /**
     * Bundle key for the ordinal of mCurrentState, so a recreated activity resumes in ADD_CARD or
     * SAVING_CARD.
     */
    private static final String STATE_KEY = "state";
    /**
     * Static, so every instance of the activity shares it; onCreate replaces it with
     * determineCheckoutAuthService() before any token is requested.
     */
    private static BaseActivity.AuthService sCheckoutService = BaseActivity.AuthService.CHECKOUT;
    /**
     * Static checkout token that survives across instances; startSetupActionChain treats null as
     * "must fetch" even when haveAuthToken reports one.
     */
    private static String sCheckoutToken;

    /** Country code for the German locale */
    private static final String GERMANY_COUNTRY_CODE = "DE";

    /**
     * ADD_CARD lets the user edit and save; SAVING_CARD disables save while a post is outstanding.
     * Ordinals are persisted, so reordering the constants changes which state a saved bundle
     * restores.
     */
    enum State {
        ADD_CARD, SAVING_CARD
    }

    private BaseActivity.ProgressDialogAccessor mAccessor;
    private AssetItemAdapter mAssetAdapter;
    private String mAssetId;
    private State mCurrentState;
    private ImageView mThumbnailView;
    /**
     * Taken from the application-wide PurchaseState, so a pending asset request or post can
     * outlive this activity instance.
     */
    private PurchasePostAction mPurchasePostAction;
    private ScrollView mScrollView;
    private Button mSaveButton;
    /**
     * From the "new_account" extra; when true, Back finishes without reopening the buy page.
     */
    private boolean mIsNewAccount;
    private String mTransactionId;

    /** The TOS url the user accepted */
    private String mTosUrl;

    /**
     * The TOS text the user accepted. If not null then it has been already explicitly accepted.
     */
    private String mTosText;
    /** Whether or not the text TOS has been accepted already */
    private boolean mTosAccepted;
    /**
     * Set in onDestroy; the asynchronous callbacks check it and return early so they never touch
     * views after teardown.
     */
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        sCheckoutService = determineCheckoutAuthService();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.german_direct_debit);
        String saving = getResources().getString(R.string.saving_debit_card);
        mAccessor = new BaseActivity.ProgressDialogAccessor(saving);
        registerDialog(mAccessor);
        // A missing bundle or missing key both fall back to ADD_CARD, because getInt defaults to
        // its ordinal.
        State state = State.ADD_CARD;
        if (icicle != null) {
            int value = icicle.getInt(STATE_KEY, State.ADD_CARD.ordinal());
            state = State.values()[value];
        }
        // Widgets must be looked up first, because setState enables or disables mSaveButton.
        setupWidgets();
        setState(state);
        resetTosFields();

        Intent intent = getIntent();
        mAssetId = intent.getStringExtra("assetid");
        mTransactionId = intent.getStringExtra("transaction_id");
        mIsNewAccount = intent.getBooleanExtra("new_account", false);
        // The activity finishes and returns result 0, but onCreate keeps running to its end.
        if (mAssetId == null) {
            Log.w("asset id is null");
            setResult(0);
            finish();
        }

        VendingApplication app = VendingApplication.getVendingApplication();
        VendingApplication.PurchaseState purchaseState = app.mPurchaseState;
        mPurchasePostAction = purchaseState.getPurchasePostAction();

        ActivityCollaboratorFactory coFactory = ServiceLocator.getActivityCollaboratorFactory();
        // mHandler is presumably supplied by the base class; the adapter receives the single
        // queued asset and reports icon loads back through onImageLoaded.
        mAssetAdapter = coFactory.createAssetItemAdapter(this, mHandler);
        mAssetAdapter.addImagesLoadedListener(this);
        mAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so tokens are re-checked after the activity
        // returns to the foreground.
        startSetupActionChain(false);
        displayWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    /**
     * Listen for save action.
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Only the save button is handled here; every other view is delegated to the base class.
        if (v == mSaveButton) {
            // In SAVING_CARD the click is ignored, which prevents a duplicate post.
            if (mCurrentState == State.ADD_CARD) {
                // You can only click save after verifying that you accept the TOS
                if (tosUrlAccepted()) {
                    addBillingInstrument();
                } else {
                    displayTosErrorMessage();
                }
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void startSetupActionChain(boolean firstrun) {
        boolean initiated = false;
        // Fetches the checkout token when the static copy is null or the service no longer reports
        // one.
        if (sCheckoutToken == null || !haveAuthToken(sCheckoutService)) {
            initiated = true;
            initiateGetAuthToken(sCheckoutService);
        }
        // Requests the Android token when it is missing. When no checkout fetch was started above,
        // it is also requested, so onAuthTokenComplete always fires at least once and can call
        // initializeState.
        if (!haveAuthToken(AuthService.ANDROID) || !initiated) {
            initiateGetAuthToken(AuthService.ANDROID);
        }
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {}

    /**
     * The single place that changes mCurrentState; it keeps the save button's enabled flag in step
     * with the state.
     */
    private void setState(State state) {
        Log.i("new state: " + state);
        mCurrentState = state;

        if (state == State.ADD_CARD) {
            mSaveButton.setEnabled(true);
        } else {
            mSaveButton.setEnabled(false);
        }
    }

    /**
     * This method retrieves all of the main form components for the GermanDirectDebitActivity.
     */
    private void setupWidgets() {
        // The content view is the scroll container that stays hidden until the asset or a post
        // response arrives.
        View mContentView;
        mContentView = findViewById(R.id.scroll_content);
        mScrollView = (ScrollView) mContentView;
        mSaveButton = (Button) findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(this);
        EditText paymentNumberEntry = (EditText) findViewById(R.id.account_number_entry);
        EditText controlNumberEntry = (EditText) findViewById(R.id.routing_number_entry);
        EditText address1 = (EditText) findViewById(R.id.address_line1);
        EditText address2 = (EditText) findViewById(R.id.address_line2);
        EditText cityEntry = (EditText) findViewById(R.id.city_entry);
        EditText postalEntry = (EditText) findViewById(R.id.postal_entry);
        paymentNumberEntry.setHint(R.string.account_number);
        controlNumberEntry.setHint(R.string.routing_number);
        address1.setHint(R.string.hint_street_and_house_number);
        address2.setHint(R.string.hint_apartment_number);
        cityEntry.setHint(R.string.hint_city);
        postalEntry.setHint(R.string.hint_plz);
    }

    /**
     * Displays the widgets that depend on the current TOS state.
     */
    private void displayWidgets() {
        displayTOSWidget();
    }

    /**
     * Initialize (or reset) tos fields.
     */
    private void resetTosFields() {
        // Clearing both fields makes tosUrlAccepted return true and tosExplicitlyAccepted return
        // false until a response supplies new TOS data.
        mTosAccepted = false;
        mTosUrl = null;
        mTosText = null;
    }

    public void displayTosErrorMessage() {
        Toast toast = Toast.makeText(this, R.string.you_must_accept_tos, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Tests whether the user has accepted the current TOS (displayed in the view as url).
     *
     * @return true if a TOS url was accepted
     */
    private boolean tosUrlAccepted() {
        // There will be no valid url passed if no TOS url was passed
        if (mTosUrl == null) {
            // With no TOS URL there is nothing to confirm, so saving is allowed.
            return true;
        }
        CheckBox tosView = (CheckBox) findViewById(R.id.checkbox_checkout_tos);
        return tosView.isChecked();
    }

    /**
     * Returns whether the tos has been explicitly accepted.
     */
    private boolean tosExplicitlyAccepted() {
        // Text TOS takes precedence: only a positive answer in the dialog counts, whatever the
        // checkbox shows.
        if (mTosText != null) {
            return mTosAccepted;
        }

        // If there's a TOS url then the tos is accepted when the checkbox is checked
        if (mTosUrl != null) {
            CheckBox tosView = (CheckBox) findViewById(R.id.checkbox_checkout_tos);
            return tosView.isChecked();
        }

        // With neither text nor URL there is nothing to accept, so the request is sent without the
        // accepted flag.
        return false;
    }

    private void displayTOSWidget() {
        CheckBox tosCheckBox = (CheckBox) findViewById(R.id.checkbox_checkout_tos);
        int tosCheckBoxVisibility = View.GONE;

        // If required text TOS, set up dialog
        if (mTosText != null && mTosText.length() > 0) {
            displayCheckoutTosDialog();
        } else if (mTosUrl != null && mTosUrl.length() > 0) {
            // Show the TOS checkbox
            tosCheckBox.setText(Html.fromHtml(String.format(
                    getString(R.string.checkout_tos_link), mTosUrl)));
            tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
            tosCheckBoxVisibility = View.VISIBLE;
        }
        tosCheckBox.setVisibility(tosCheckBoxVisibility);
    }

    private void displayCheckoutTosDialog() {
        // Load the content
        View contentView = Util.inflateView(R.layout.checkout_tos, this);
        WebView webView = (WebView) contentView.findViewById(R.id.tos_text);
        // The TOS text is loaded as HTML, so markup in it is rendered rather than shown literally.
        webView.loadData(mTosText, "text/html", "utf-8");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // Declining clears the acceptance, shows the error toast and closes the
                    // activity with RESULT_CANCELED.
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Decline, close this activity
                        mTosAccepted = false;
                        displayTosErrorMessage();
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Accept
                        mTosAccepted = true;
                        return;
                    default:
                        return; // unexpected
                }
            }
        };

        // Show the dialog
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCustomTitle(Util.inflateView(R.layout.checkout_tos_title, this));
        alertBuilder.setView(contentView);
        alertBuilder.setPositiveButton(R.string.accept, listener);
        alertBuilder.setNegativeButton(R.string.decline, listener);
        // Not cancelable, so the dialog can only be closed by Accept or Decline, and one of the
        // two branches above always runs.
        alertBuilder.setCancelable(false); // Don't allow them to click on the outside
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Generates a DebitCard object based on the user input.
     * @return the DebitCard generated.
     */
    private DebitCard getDebitCardFromInput() {
        // Field values are read as typed, with no validation here; empty fields are passed on as
        // empty strings.
        String bankNumber = ((EditText) findViewById(R.id.account_number_entry))
                .getText().toString();
        String routingNumber = ((EditText) findViewById(R.id.routing_number_entry))
                .getText().toString();

        // Setup the address
        String address1 = ((EditText) findViewById(R.id.address_line1)).getText().toString();
        String address2 = ((EditText) findViewById(R.id.address_line2)).getText().toString();
        String city = ((EditText) findViewById(R.id.city_entry)).getText().toString();
        String state = ((EditText) findViewById(R.id.state_entry)).getText().toString();
        String zip = ((EditText) findViewById(R.id.postal_entry)).getText().toString();
        // The country is always fixed to "DE", regardless of what the user entered.
        Address address = new Address(address1, address2, city, state, zip, GERMANY_COUNTRY_CODE);

        // Setup the other params
        String name = ((EditText) findViewById(R.id.name_entry)).getText().toString();
        String phone = ((EditText) findViewById(R.id.phone_number)).getText().toString();

        // The account and routing numbers, name, phone and address are passed to DebitCard in that
        // order; the final true flag is passed unconditionally.
        DebitCard debitCard = new DebitCard(bankNumber, routingNumber, name, phone,
                address, true);
        return debitCard;
    }

    /**
     * This method attempts to retrieve the user's phone number and then set the
     * text into the phone number field on the form.
     */
    private void setupAddressWidget() {
        // pre-populate the phone number field
        String phoneNumberHint = getVendingApplication().getLineNumber();
        if (!TextUtils.isEmpty(phoneNumberHint)) {
            EditText phoneNumberEntry = (EditText) findViewById(R.id.phone_number);
            // A leading '1' is stripped before formatting; for example "15551234567" becomes
            // "5551234567".
            if (phoneNumberHint.charAt(0) == '1') {
                phoneNumberHint = phoneNumberHint.substring(1);
            }
            // A number the user has already typed is never overwritten.
            if (TextUtils.isEmpty(phoneNumberEntry.getText())) {
                phoneNumberEntry.setText(PhoneNumberUtils.formatNumber(phoneNumberHint));
            }
        }
    }

    /**
     * Creates a debit card object from the user input and then posts it with a purchase
     * request.
     */
    private void addBillingInstrument() {
        DebitCard debitCard = getDebitCardFromInput();
        // The state switches before posting, so the save button is disabled while the request is
        // in flight.
        setState(State.SAVING_CARD);
        PurchasePostRequest request = new PurchasePostRequest(sCheckoutToken,
                mAssetId, mTransactionId, debitCard);
        // The accepted flag is set only for an explicit acceptance, never merely because no TOS
        // was required.
        if (tosExplicitlyAccepted()) {
            request.setTosAccepted(true);
        }
        // This activity serves as both the context and the listener, so the result arrives in
        // onPostResponse.
        mPurchasePostAction.executePostRequest(request, this, this);
        displayDialog(mAccessor);
    }

    /**
     * This method is invoked once both of the auth tokens are received.
     * It queues a request for the asset and starts the purchase post action.
     */
    private void initializeState() {
        Log.i("");
        // an asset request is already pending
        if (mPurchasePostAction.isPendingAssetRequest()) {
            Log.i("is pending");
            return;
        }

        AssetRequest request = new AssetRequest();
        // only retrieve the basic asset info
        request.setRetrieveExtendedInfo(false);
        request.addAssetId(mAssetId);
        mPurchasePostAction.queueAssetRequest(request, mAssetAdapter);
        // The asset request is queued before start, so it runs as part of this action and results
        // in onAssetLoaded.
        mPurchasePostAction.start(this, this);
    }

    @Override
    protected void onAuthTokenComplete(AuthService service, String authToken) {
        Log.i("");
        // A token can arrive after teardown; it is dropped and not stored.
        if (mDestroyed) {
            return;
        }
        super.onAuthTokenComplete(service, authToken, false);
        if (service == sCheckoutService) {
            // Stored in the static field, so later instances can reuse it without fetching it
            // again.
            sCheckoutToken = authToken;
        }
        if (haveAuthToken(AuthService.ANDROID) && haveAuthToken(sCheckoutService)) {
            // Both services may report a token while the static copy is still null, for example
            // when the checkout token was delivered to an earlier instance; nothing proceeds until
            // it is set here.
            if (sCheckoutToken == null) {
                return;
            }
            // A card save was in progress, for example after ERROR_GAIA_AUTH invalidated the
            // token, so the running action is cancelled and the card is posted again with the
            // fresh token.
            if (mCurrentState == State.SAVING_CARD) {
                if (!mPurchasePostAction.isPendingAssetRequest()) {
                    // Cancel the running action and post the card again
                    mPurchasePostAction.cancel();
                    addBillingInstrument();
                }
            } else {
                initializeState();
            }
        }
    }

    /**
     * Listen for response from the purchase request.
     * {@inheritDoc}
     */
    @Override
    public void onPostResponse(PurchasePostResponse postResponse) {
        Log.d("PostResponse = {%s}", postResponse);
        // A null response is ignored and leaves the state and the progress dialog as they are.
        if (mDestroyed || postResponse == null) {
            return;
        }
        PurchaseResult purchaseResult = postResponse.getPurchaseResult();

        // Allow the details widget to be visible once again
        mScrollView.setVisibility(View.VISIBLE);
        findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);

        setupAddressWidget();
        displayWidgets();

        hideDialog(mAccessor);

        switch (purchaseResult) {
            case OK:
                handleSuccessfulPost(postResponse);
                break;

            // The state stays SAVING_CARD, so when onAuthTokenComplete next sees both tokens it
            // posts the card again instead of loading the asset.
            case ERROR_GAIA_AUTH:
                // Got an auth error. Invalidate the token and re-authorize
                Log.w("Invalid checkout token");
                invalidateAuthToken(sCheckoutService);
                break;

            default:
                Log.e("unexpected error: " + purchaseResult);
                // Returning to ADD_CARD re-enables save, so the user can correct the input after
                // reading the error.
                setState(State.ADD_CARD);
                String title = getString(R.string.general_error_title);
                String message = getString(R.string.general_error_noretry);
                displayAlertMessage(title, message, true);
                break;
        }
    }

    private void handleSuccessfulPost(PurchasePostResponse postResponse) {
        Log.i("");
        // The old TOS values are cleared first, so a response that has neither text nor URL leaves
        // both null.
        resetTosFields();

        // Set TOS url or text
        if (postResponse.hasTermsOfServiceText()) {
            mTosText = postResponse.getTermsOfServiceText();
        } else if (postResponse.hasTermsOfServiceUrl()) {
            mTosUrl = postResponse.getTermsOfServiceUrl();
        }
        startBuyPageActivity();
        // The activity finishes after starting the buy page whatever the response contained.
        finish(); // always finish
    }

    @Override
    public void onImageLoaded(int position, Asset.AppImageUsage usage, int zoomType) {
        Log.i("");
        // Icon images that arrive before displayAssetSnippet has set mThumbnailView are ignored.
        if ((usage == Asset.AppImageUsage.ICON) && (!mDestroyed) && (mThumbnailView != null)) {
            BitmapDrawable bitmap = mAssetAdapter.getBitmapAt(position, usage);
            mThumbnailView.setImageDrawable(bitmap);
            mThumbnailView.invalidate();
        }
    }

    private void displayAssetSnippet() {
        if (mDestroyed) {
            return;
        }
        FrameLayout layout = (FrameLayout) findViewById(R.id.asset_snippet);
        // Position 0 is the only asset queued by initializeState.
        View view = mAssetAdapter.getView(0, null, layout);
        // make the price of this asset visible
        view.findViewById(R.id.price).setVisibility(View.VISIBLE);
        layout.addView(view);
        // now retrieve the thumbnail for later update
        mThumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
    }

    /**
     * This callback method is made when the asset has been retrieved.
     */
    @Override
    public void onAssetLoaded() {
        Log.i("");
        displayAssetSnippet();
        mScrollView.setVisibility(View.VISIBLE);
        findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as an ordinal and restored by onCreate through State.values().
        outState.putInt(STATE_KEY, mCurrentState.ordinal());
        outState.putString("assetid", mAssetId);
    }

    private void startBuyPageActivity() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, BuyPageActivity.class);
        intent.putExtra("assetid", mAssetId);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back always finishes the activity and consumes the key; the buy page is reopened
            // only for existing accounts.
            case KeyEvent.KEYCODE_BACK:
                // New accounts are not taken back to the buy page.
                if (!mIsNewAccount) {
                    startBuyPageActivity();
                }
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
