/*
 * Collects a new credit card with its billing address, checks it on the device, and posts it to
 * the checkout backend as part of a pending purchase, then reopens the buy page. onStart requests
 * a checkout token and an Android token. Once both are held, onAuthTokenComplete queues a
 * billing-country metadata request and an asset request, and their responses reveal the form, fill
 * the country spinner and show the asset snippet. Pressing save builds a CreditCard from the
 * fields; if it passes, a post request goes out while mCurrentState is SAVING_CARD. The post
 * response then finishes the activity, marks the rejected fields, invalidates the checkout token,
 * or shows an alert.
 */
package com.android.vending;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemProperties;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.model.Address;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.Country;
import com.android.vending.model.CreditCard;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.PurchaseInfo;
import com.android.vending.model.PurchaseMetadataRequest;
import com.android.vending.model.PurchaseMetadataResponse;
import com.android.vending.model.PurchasePostRequest;
import com.android.vending.model.PurchasePostResponse;
import com.android.vending.model.PurchaseResult;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This activity is responsible for adding a new credit card.
 */
public class AddCreditCardActivity extends BasePurchaseActivity implements
        View.OnClickListener, ObservableScrollView.ChangeListener,
        AssetItemAdapter.OnImagesLoadedListener {
    /**
     * Country codes whose state label and entry are hidden. getCreditCardFromInput only requires a
     * state while the entry is visible, so choosing one of these countries also drops the state
     * check. Matching is exact and case-sensitive, which is why mSelectedCountry is always stored
     * upper-cased.
     */
    private final String[] CountriesWithNoStates = {"GB", "AT", "DE", "NL", "CZ", "PL", "FR", "BE",
            "DK", "SE", "NO", "FI", "HU"};
    /**
     * How many years past the current year an expiration year may lie. For a current year Y, year
     * Y+100 passes and Y+101 is flagged as CC_EXP_YEAR.
     */
    private static final int MAX_EXPIRATION_YEARS = 100;

    // Characters accepted in the credit card number field
    private static final String ACCEPTED_CHARACTERS = "0123456789 -";

    // The date format pattern used for the month
    private static final String EXPIRATION_MONTH_PATTERN = "MM";

    // The date format pattern used for the year
    private static final String EXPIRATION_YEAR_PATTERN = "yy";
    /**
     * Separator shown between the two expiration entries whenever the localized pattern lacks
     * either the month or the year token.
     */
    private static final String DEFAULT_DATE_SEPARATOR = "/";

    /**
     * Bundle key for the ordinal of mCurrentState, so a card that was being saved restores with
     * the save button still disabled.
     */
    private static final String STATE_KEY = "state";
    private static final String SELECTED_COUNTRY_KEY = "selected_country";

    /**
     * ADD_CARD lets the save button submit; SAVING_CARD disables it while a post is in flight.
     * Saved and restored by ordinal, so reordering the constants changes how existing bundles are
     * read back.
     */
    enum State {
        ADD_CARD, SAVING_CARD
    }

    /**
     * Static, so it outlives a recreated activity and is shared by every instance;
     * startSetupActionChain requests a new one whenever it is null.
     */
    private static String sCheckoutToken;
    /**
     * Overwritten at the start of every onCreate, so this default only applies until the first
     * instance is created.
     */
    private static BaseActivity.AuthService sCheckoutService =
            BaseActivity.AuthService.CHECKOUT;

    private ObservableScrollView mScrollView;
    private BaseActivity.ProgressDialogAccessor mAccessor;
    private ViewGroup mCreditCardView;
    private String mSelectedCountry;
    private List<Country> mCountries;
    private int mExpirationMonth;
    private int mExpirationYear;
    private Button mSaveButton;
    private String mAssetId;
    /**
     * Raised by displayError and lowered by clearErrorMessages; displayErrorMessages shows its
     * toast only while it is true.
     */
    private boolean mErrors;
    private String mTransactionId;
    private Country mCountry;
    /**
     * Written only by the buttons of the TOS dialog, and read by tosExplicitlyAccepted when TOS
     * text is present.
     */
    private boolean mTosAccepted;
    /**
     * Set by handleSuccessfulPost. A non-null URL shows the TOS checkbox and makes ticking it a
     * precondition for saving.
     */
    private String mTosUrl;
    /**
     * Set by handleSuccessfulPost in preference to the URL. Non-empty text shows a modal dialog
     * instead of the checkbox.
     */
    private String mTosText;
    private State mCurrentState;

    private PurchasePostAction mPurchasePostAction;
    private AssetItemAdapter mAssetAdapter;
    private ImageView mThumbnailView;
    private EditText mExpirationMonthEntry;
    private EditText mExpirationYearEntry;
    private boolean mIsNewAccount;
    /**
     * Input errors from the server held back because the form was still hidden; onLayoutChanged
     * shows them and clears this field.
     */
    private List<PurchaseInfo.InputField> mErrorList;
    /**
     * Set in onDestroy so that callbacks arriving later from asynchronous requests return before
     * touching views.
     */
    private boolean mDestroyed;
    /**
     * Scratch rectangle reused by displayErrors for view offsets and the scroll-into-view request,
     * so no rectangle is allocated per field.
     */
    private Rect mTempRect = new Rect();

    /**
     * Builds the form, restores the saved state and country, reads the purchase identifiers from
     * the intent, and prepares the shared purchase action and asset adapter. No network work
     * starts here; that waits for the tokens requested in onStart.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Determine CheckoutService
        sCheckoutService = determineCheckoutAuthService();

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_credit_card);
        // Assigns mExpirationMonthEntry and mExpirationYearEntry, which displayErrors and
        // getCreditCardFromInput use in place of fixed view ids.
        setupExpirationDateEntry();

        EditText editText = (EditText) findViewById(R.id.cc_box);
        // The key listener allows digits, spaces and hyphens, and the filter shapes the typed
        // text. getCreditCardFromInput later keeps only the numbers through
        // CreditCardNumberFilter.getNumbers.
        editText.setFilters(new InputFilter[] {
            new Util.CreditCardNumberFilter()
        });
        editText.setKeyListener(DigitsKeyListener.getInstance(ACCEPTED_CHARACTERS));


        String saving = getResources().getString(R.string.saving_credit_card);
        // The progress dialog is registered with the base activity once here. addBillingInstrument
        // shows it, and a post response or post error hides it.
        mAccessor = new BaseActivity.ProgressDialogAccessor(saving);
        registerDialog(mAccessor);

        State state = State.ADD_CARD;
        if (icicle != null) {
            int value = icicle.getInt(STATE_KEY, State.ADD_CARD.ordinal());
            // The saved ordinal indexes State.values(), so a stored 1 restores SAVING_CARD and a
            // missing key falls back to ADD_CARD.
            state = State.values()[value];
            mSelectedCountry = icicle.getString(SELECTED_COUNTRY_KEY);
        }
        // Fallback order for the billing country: the saved value, then the SIM operator's ISO
        // country upper-cased, then US.
        if (TextUtils.isEmpty(mSelectedCountry)) {
            String iso = SystemProperties.get("gsm.sim.operator.iso-country");
            mSelectedCountry = iso.toUpperCase();
        }
        if (TextUtils.isEmpty(mSelectedCountry)) {
            mSelectedCountry = "US";
        }

        // setupWidgets needs mSelectedCountry for the state row and must run before setState,
        // which enables or disables mSaveButton.
        setupWidgets();
        setState(state);
        resetTosFields();

        // Get assetId
        Intent intent = getIntent();
        mAssetId = intent.getStringExtra("assetid");
        mTransactionId = intent.getStringExtra("transaction_id");
        mIsNewAccount = intent.getBooleanExtra("new_account", false);
        // Without an asset id there is nothing to buy, so the caller gets RESULT_CANCELED and the
        // activity finishes.
        if (mAssetId == null) {
            Log.w("asset id is null");
            setResult(RESULT_CANCELED);
            finish();
        }

        clearErrorMessages();

        VendingApplication app = VendingApplication.getVendingApplication();
        VendingApplication.PurchaseState purchaseState = app.mPurchaseState;
        // Taken from the application-wide purchase state rather than created here. Requests queued
        // through it are answered by the callbacks below, with this activity as the listener.
        mPurchasePostAction = purchaseState.getPurchasePostAction();

        ActivityCollaboratorFactory activityCollaboratorFactory =
                ServiceLocator.getActivityCollaboratorFactory();
        // A snippet-style adapter for the single asset being bought; this activity listens for its
        // image loads so it can fill the thumbnail.
        mAssetAdapter = activityCollaboratorFactory.createAssetItemAdapter(this, mHandler);
        mAssetAdapter.addImagesLoadedListener(this);
        mAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);
    }

    /**
     * Decides which of the two entry boxes holds the month from where the "MM" and "yy" tokens
     * fall in the localized pattern, takes the separator as the text between them, and splits the
     * localized hint around that separator. Example: pattern "yy-MM" gives yearPos 0 and monthPos
     * 3, so the first box holds the year, the separator is substring(2, 3) = "-", and a hint
     * "YY-MM" becomes "YY" for the year and "MM" for the month.
     */
    private void setupExpirationDateEntry() {
        EditText entry1st = (EditText) findViewById(R.id.expiration_date_entry_1st);
        EditText entry2nd = (EditText) findViewById(R.id.expiration_date_entry_2nd);
        TextView separatorView = (TextView) findViewById(R.id.expiration_date_separator);

        // Examples of the pattern returned by getString(R.string.expiration_date_pattern) are
        // 'MM'/'yy' and yyyy'年'MM' 月', notice that for some languages the MM or yy isn't always
        // present.
        String pattern = getString(R.string.expiration_date_pattern).replaceAll("'", "");
        // The quotes are stripped first so that quoted literal text between the tokens counts as
        // the separator.
        int monthPos = pattern.indexOf(EXPIRATION_MONTH_PATTERN);
        int yearPos = pattern.indexOf(EXPIRATION_YEAR_PATTERN);
        String hint = getString(R.string.hint_expiration_date);

        String hintExpirationMonth = EXPIRATION_MONTH_PATTERN.toUpperCase();
        String hintExpirationYear = EXPIRATION_YEAR_PATTERN.toUpperCase();
        String expirationDateSeparator = DEFAULT_DATE_SEPARATOR;

        // When either token is missing, the else branch keeps month-then-year order, the "/"
        // separator, and the upper-cased pattern hints "MM" and "YY".
        boolean monthFirst = monthPos >= 0 && monthPos < yearPos;
        if (yearPos >= 0 && monthPos >= 0) {
            if (monthFirst) {
                mExpirationMonthEntry = entry1st;
                mExpirationYearEntry = entry2nd;

                expirationDateSeparator = pattern.substring(monthPos + EXPIRATION_MONTH_PATTERN
                        .length(), yearPos);

                // Split the hint around the separator: month first, then year
                int separatorPos = hint.indexOf(expirationDateSeparator);
                hintExpirationMonth = hint.substring(0, separatorPos);
                hintExpirationYear = hint.substring(separatorPos + expirationDateSeparator.length());

                // The japanese locale always uses YY as the year hint.
                if (Locale.getDefault().getLanguage().equals("ja")) {
                    hintExpirationYear = EXPIRATION_YEAR_PATTERN.toUpperCase();
                }
            } else { // year before month
                mExpirationMonthEntry = entry2nd;
                mExpirationYearEntry = entry1st;

                expirationDateSeparator = pattern.substring(yearPos + EXPIRATION_YEAR_PATTERN
                        .length(), monthPos);

                // Split the hint around the separator: year first, then month
                int separatorPos = hint.indexOf(expirationDateSeparator);
                hintExpirationMonth = hint.substring(separatorPos + expirationDateSeparator.length());
                hintExpirationYear = hint.substring(0, separatorPos);
            }
        } else {
            mExpirationMonthEntry = entry1st;
            mExpirationYearEntry = entry2nd;
        }
        mExpirationMonthEntry.setHint(hintExpirationMonth);
        mExpirationYearEntry.setHint(hintExpirationYear);

        separatorView.setText(expirationDateSeparator);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the token chain resumes after the activity returns to the
        // foreground; the answers arrive in onAuthTokenComplete.
        startSetupActionChain(false);
        // Shows the TOS checkbox or dialog if an earlier response stored terms on this instance;
        // otherwise it hides the checkbox.
        displayWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read by the asynchronous callbacks below, which return early once the activity is gone.
        mDestroyed = true;
    }

    /**
     * A save click submits only in ADD_CARD and is ignored in SAVING_CARD. Clicks on any other
     * view go to the base class.
     */
    public void onClick(View v) {
        if (v == mSaveButton) {
            if (mCurrentState == State.ADD_CARD) {
                // Check if the TOS has been accepted if required
                if (tosUrlAccepted()) {
                    // Old field errors are cleared first so that only the failures of this attempt
                    // are marked.
                    clearErrorMessages(); // clear the previous error messages
                    addBillingInstrument();
                } else {
                    displayTosErrorMessage();
                }
            }
            return;
        } else {
            super.onClick(v);
        }
    }

    /**
     * The checkout token is requested when the static copy is null or the base class does not hold
     * it. The Android token is requested when it is missing or when no checkout request was
     * started. With both tokens already held, only the Android request is made.
     */
    @Override
    protected void startSetupActionChain(boolean firstrun) {
        boolean initiated = false;
        if (sCheckoutToken == null || !haveAuthToken(sCheckoutService)) {
            initiated = true;
            initiateGetAuthToken(sCheckoutService);
        }
        if (!haveAuthToken(AuthService.ANDROID) || !initiated) {
            initiateGetAuthToken(AuthService.ANDROID);
        }
    }

    /**
     * Overrides the base class with an empty body, because no part of this screen depends on the
     * asset's local install state.
     */
    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {
        // Do Nothing
    }

    /**
     * Sets the state of the activity
     */
    private void setState(State state) {
        // Everything else reads mCurrentState, so this is the single place where the save button
        // is enabled or disabled.
        mCurrentState = state;
        // Enable/Disable the button depending on the state.
        if (state == State.ADD_CARD) {
            mSaveButton.setEnabled(true);
        } else {
            mSaveButton.setEnabled(false);
        }
    }

    /**
     * Sets up the widgets that are used by the activity
     */
    private void setupWidgets() {
        // The scroll view's change listener drives onLayoutChanged, which shows server errors that
        // arrived before the form was visible.
        mScrollView = (ObservableScrollView) findViewById(R.id.add_credit_card_page);
        mScrollView.setChangeListener(this);

        mCreditCardView = (ViewGroup) findViewById(R.id.credit_card_input);
        mSaveButton = (Button) findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(this);

        // Sets the state row from the country chosen in onCreate; the spinner listener calls it
        // again whenever the country changes.
        showOrHideStateInput();

        TextView cvcLabel = ((TextView) findViewById(R.id.cvc_label));
        // The CVC label becomes an HTML link to a help page whose language parameter is filled in
        // by Util.replaceLanguageAndRegion. LinkMovementMethod makes the link respond to taps.
        cvcLabel.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>",
            Util.replaceLanguageAndRegion(
                    "http://checkout.google.com/support/bin/answer.py?answer=43073&hl=%lang%"),
            getString(R.string.cvc_code))));
        cvcLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows or hides the state input. We hide the state input when the user is
     * in the UK or AT, DE, etc.. as these countries do not have the concept of
     * states.
     */
    public void showOrHideStateInput() {
        // A linear scan over the country list. INVISIBLE rather than GONE keeps the row's space,
        // so the fields below do not shift when the country changes.
        View stateLabel = findViewById(R.id.state_label);
        View stateInput = findViewById(R.id.state_entry);

        boolean hideState = false;
        for (String code : CountriesWithNoStates) {
            if (mSelectedCountry.equals(code)) {
                hideState = true;
                break;
            }
        }

        if (hideState) {
            stateLabel.setVisibility(View.INVISIBLE);
            stateInput.setVisibility(View.INVISIBLE);
        } else {
            stateLabel.setVisibility(View.VISIBLE);
            stateInput.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Displays all appropriate widgets. Currently this only sets up the
     * checkout tos widget.
     */
    private void displayWidgets() {
        displayTOSWidget();
    }

    /**
     * Clears previous error messages.
     */
    private void clearErrorMessages() {
        // Both expiration boxes are cleared by id, so it does not matter which of them holds the
        // month in this locale.
        mErrors = false;
        ((TextView) findViewById(R.id.expiration_date_entry_1st)).setError(null, null);
        ((TextView) findViewById(R.id.expiration_date_entry_2nd)).setError(null, null);
        ((TextView) findViewById(R.id.cvc_entry)).setError(null, null);
        ((TextView) findViewById(R.id.cc_box)).setError(null, null);
        ((TextView) findViewById(R.id.address1)).setError(null, null);
        ((TextView) findViewById(R.id.city)).setError(null, null);
        ((TextView) findViewById(R.id.name_entry)).setError(null, null);
        ((TextView) findViewById(R.id.zip_entry)).setError(null, null);
        ((TextView) findViewById(R.id.state_entry)).setError(null, null);
        ((TextView) findViewById(R.id.phone_number)).setError(null, null);
    }

    /**
     * Sets the tos variables to their default values.
     */
    private void resetTosFields() {
        // Clears the acceptance flag along with both TOS sources, so a fresh TOS from
        // handleSuccessfulPost must be accepted again.
        mTosAccepted = false;
        mTosUrl = null;
        mTosText = null;
    }

    /**
     * Displays an error message to the user indicating that there are errors
     * with the input fields
     */
    protected void displayErrorMessages() {
        // One toast for the whole form, shown only when displayError has run since the last
        // clearErrorMessages.
        if (mErrors) {
            Toast toast = Toast.makeText(this, R.string.buypage_errors, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Sets the error flag and sets the text field error
     */
    private void displayError(TextView textView, int errorMessageResId) {
        // Besides marking the field, this raises mErrors so the summary toast will appear.
        mErrors = true;
        textView.setError(getString(errorMessageResId));
    }

    /** Uses this list of {@link PurchaseInfo.InputField} to display the error messages. */
    private void displayErrors(List<PurchaseInfo.InputField> errorFields) {
        // Marks each listed field with its message and tracks which marked view sits closest to
        // the top of mCreditCardView, then focuses and scrolls to that one. Three address codes
        // all point at the first address line. Example: errors for ADDR_CITY and CC_NUMBER focus
        // whichever of the two has the smaller offset inside the card layout.
        View topMostView = null;
        int topMostTop = 0;
        for (PurchaseInfo.InputField field : errorFields) {
            View currentView = null;
            switch (field) {
                case CC_CVC:
                    currentView = findViewById(R.id.cvc_entry);
                    displayError((TextView) currentView, R.string.invalid_cvc);
                    break;
                case CC_EXP_MONTH:
                    currentView = mExpirationMonthEntry;
                    displayError((TextView) currentView, R.string.invalid_expiration_date);
                    break;
                case CC_EXP_YEAR:
                    currentView = mExpirationYearEntry;
                    displayError((TextView) currentView, R.string.invalid_expiration_date);
                    break;
                case CC_NUMBER:
                    currentView = findViewById(R.id.cc_box);
                    displayError((TextView) currentView, R.string.invalid_cc);
                    break;
                case ADDR_WHOLE_ADDRESS:
                case ADDR_ADDRESS1:
                case ADDR_COUNTRY_CODE:
                    currentView = findViewById(R.id.address1);
                    displayError((TextView) currentView, R.string.invalid_address);
                    break;
                case ADDR_ADDRESS2:
                    currentView = findViewById(R.id.address2);
                    displayError((TextView) currentView, R.string.invalid_address);
                    break;
                case ADDR_CITY:
                    currentView = findViewById(R.id.city);
                    displayError((TextView) currentView, R.string.invalid_city);
                    break;
                case ADDR_PERSON_NAME:
                    currentView = findViewById(R.id.name_entry);
                    displayError((TextView) currentView, R.string.invalid_name);
                    break;
                case ADDR_PHONE:
                    currentView = findViewById(R.id.phone_number);
                    displayError((TextView) currentView, R.string.invalid_phone);
                    break;
                case ADDR_POSTAL_CODE:
                    currentView = findViewById(R.id.zip_entry);
                    displayError((TextView) currentView, R.string.invalid_postal_code);
                    break;
                case ADDR_STATE:
                    currentView = findViewById(R.id.state_entry);
                    displayError((TextView) currentView, R.string.invalid_state);
                    break;
                default:
                    break;
            }
            // The first field becomes the starting candidate. Later fields replace it only when
            // their offset is strictly smaller, so on a tie the earlier field in the list wins.
            if (topMostView == null) {
                topMostView = currentView;
                topMostTop = Util.getViewOffsetToChild(mCreditCardView, currentView, mTempRect);
                    continue;
            }
            int currentTop;
            if (currentView != null &&
                (currentTop = Util.getViewOffsetToChild(mCreditCardView, currentView, mTempRect))
                        < topMostTop) {
                topMostView = currentView;
                topMostTop = currentTop;
            }
        }

        // The toast comes after every field is marked, so it appears once no matter how many
        // fields failed.
        displayErrorMessages();
        if (topMostView != null) {
            topMostView.requestFocus();
            // Requesting the view's own drawing rectangle makes the enclosing scroll view bring
            // the focused field into sight.
            topMostView.getDrawingRect(mTempRect);
            topMostView.requestRectangleOnScreen(mTempRect);
        }
    }

    /**
     * Displays an error message indicating that the TOS must be accepted.
     */
    public void displayTosErrorMessage() {
        Toast toast = Toast.makeText(this, R.string.you_must_accept_tos, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Returns true if the tos url has been accepted.
     */
    private boolean tosUrlAccepted() {
        // If there isn't a TOS URL then it has been accepted by default
        if (mTosUrl == null) {
            return true;
        }

        // Only the checkbox is consulted. TOS text shown in the dialog is tracked separately
        // through mTosAccepted in tosExplicitlyAccepted.
        CheckBox tosView = (CheckBox) findViewById(R.id.checkbox_checkout_tos);
        return tosView.isChecked();
    }

    /**
     * Returns true if the user has explicitly accepted the tos. This is used to
     * determine if we must send a flag to CheckoutService indicating that the
     * Tos has been accepted.
     */
    private boolean tosExplicitlyAccepted() {
        // Text takes precedence over a URL, matching handleSuccessfulPost, which keeps at most one
        // of the two. The result decides whether the post request carries the accepted flag.
        if (mTosText != null) { // TOS text always needs to be accepted
            return mTosAccepted;
        } else if (mTosUrl != null) { // Checkbox must be checked if there is a
                                       // url
            return ((CheckBox) findViewById(R.id.checkbox_checkout_tos)).isChecked();
        }
        return false;
    }

    /**
     * Displays the TOS widget if the TOS URL or TOS text is set.
     */
    private void displayTOSWidget() {
        // The checkbox stays GONE unless only a URL is present. TOS text opens the modal dialog
        // instead, and the checkbox label embeds the URL as a tappable link.
        CheckBox tosCheckBox = (CheckBox) findViewById(R.id.checkbox_checkout_tos);
        int tosCheckBoxVisibility = View.GONE;

        if ((mTosText != null) && (mTosText.length() > 0)) {
            displayCheckoutTosDialog();
        } else if ((mTosUrl != null) && (mTosUrl.length() > 0)) {
            tosCheckBox.setText(Html.fromHtml(
                    String.format(getString(R.string.checkout_tos_link), mTosUrl)));
            tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
            tosCheckBoxVisibility = View.VISIBLE;
        }
        tosCheckBox.setVisibility(tosCheckBoxVisibility);
    }

    /**
     * Displays the checkout tos dialog and handles both the accept and decline
     * buttons.
     */
    private void displayCheckoutTosDialog() {
        // The WebView renders the TOS HTML. The dialog cannot be cancelled, so the user must
        // accept or decline, and declining shows the TOS toast, cancels the activity and finishes
        // it.
        View view = Util.inflateView(R.layout.checkout_tos, this);

        WebView tosText = (WebView) view.findViewById(R.id.tos_text);
        tosText.loadData(mTosText, "text/html", "utf-8");

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: // Accept
                        mTosAccepted = true;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: // Decline
                        mTosAccepted = false;
                        displayTosErrorMessage();
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCustomTitle(Util.inflateView(R.layout.checkout_tos_title, this));
        alertBuilder.setView(view);
        alertBuilder.setPositiveButton(R.string.accept, onClickListener);
        alertBuilder.setNegativeButton(R.string.decline, onClickListener);
        alertBuilder.setCancelable(false);
        alertBuilder.create().show();
    }

    /**
     * Parses the expiration date and does some basic validation.
     * <p>
     * Note: Because we want to allow entered expiration dates that are way in
     * the future, the expiration date is reformatted as part of the parsing
     * process.
     *
     * @param monthEntry The string representing the month of the expiration
     *            date.
     * @param yearEntry The string representing the year of the expiration date.
     * @param errorList The list where any validation errors should be added to.
     * @return Returns true if the date is valid.
     */
    private boolean parseAndValidateExpirationDate(String yearEntry, String monthEntry,
            List<PurchaseInfo.InputField> errorList) {
        // Checks the month range first, then parses month and year together as "MM/yy" and
        // compares the result with today's date. The result is written to mExpirationMonth and
        // mExpirationYear only on success, and each failure adds exactly one field code to
        // errorList.
        try {
            // A non-numeric or empty month throws NumberFormatException, which is caught below and
            // reported as CC_EXP_MONTH. An entry of "13" fails the range check.
            int monthVal = Integer.valueOf(monthEntry);
            if (monthVal < 1 || monthVal > 12) {
                errorList.add(PurchaseInfo.InputField.CC_EXP_MONTH);
                return false;
            }

            // Note: SimpleDateFormat#parse() may modify the digits, so wait till
            // parsing happens to alert user of any invalid format.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy");
            ParsePosition parsePos = new ParsePosition(0);
            // With the "yy" pattern, exactly two digits are placed in a century window around the
            // present, while a longer entry such as a four-digit year is taken literally. That is
            // how years far in the future can still be entered.
            dateFormat.parse(monthEntry + "/" + yearEntry, parsePos);

            // Use error index instead of checking for null as sometimes a date
            // can be returned even when the format is invalid.
            if (parsePos.getErrorIndex() >= 0) {
                errorList.add(PurchaseInfo.InputField.CC_EXP_YEAR);
                return false;
            }

            Calendar cal = dateFormat.getCalendar();
            // Both Calendar.MONTH and Time.month are zero-based, so each side adds one before
            // comparing.
            int month = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);

            Time today = new Time();
            today.set(System.currentTimeMillis());

            if (year < today.year) {
                errorList.add(PurchaseInfo.InputField.CC_EXP_YEAR);
                return false;
            }

            // The card stays valid through its expiration month. If today is in March (today.month
            // 2) of the entered year, month 02 fails and month 03 passes.
            if (year == today.year && month < today.month + 1) {
                errorList.add(PurchaseInfo.InputField.CC_EXP_MONTH);
                return false;
            }

            if (year > today.year + MAX_EXPIRATION_YEARS) {
                errorList.add(PurchaseInfo.InputField.CC_EXP_YEAR);
                return false;
            }

            // Note: these values must <b>only</b> be set here:(mExpirationMonth,
            // mExpirationYear). We currently use this as a way to pass back the updated value.
            mExpirationMonth = month;
            mExpirationYear = year;
            return true;
        } catch (NumberFormatException e) {
            errorList.add(PurchaseInfo.InputField.CC_EXP_MONTH);
            return false;
        }
    }

    /**
     * Returns the credit card that corresponds to the data entered by the user.
     * If there were any errors, it returns null. All the errors are flagged in
     * the edit fields.
     */
    private CreditCard getCreditCardFromInput() {
        // Reads every field, validates the expiration date and rewrites its two boxes, checks the
        // required address fields and the card's number and CVC, and returns the card only when
        // errorList is still empty. On failure the errors are already marked on screen, and null
        // tells the caller not to post.
        List<PurchaseInfo.InputField> errorList = new ArrayList<PurchaseInfo.InputField>();

        // Get values from all fields
        String creditCardNumber =
                Util.CreditCardNumberFilter.getNumbers(((EditText) findViewById(R.id.cc_box))
                        .getText());
        String cvc = ((EditText) findViewById(R.id.cvc_entry)).getText().toString();
        String year = mExpirationYearEntry.getText().toString();
        String month = mExpirationMonthEntry.getText().toString();

        // The fields are reset first, so a date that fails validation leaves zeros in the
        // CreditCard built below.
        mExpirationMonth = 0;
        mExpirationYear = 0;
        // The boolean result is not needed, because any failure shows up as an entry in errorList.
        parseAndValidateExpirationDate(year, month, errorList);

        // Reformat the expiration date so it's easier for the user to understand what went wrong
        // when an error occurred.
        if (errorList.isEmpty()) {
            Time expiration = new Time();
            expiration.set(1, mExpirationMonth - 1, mExpirationYear);
            Date date = new Date(expiration.toMillis(true));
            SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
            SimpleDateFormat yearFormat = new SimpleDateFormat("yy");

            mExpirationMonthEntry.setText(monthFormat.format(date));
            mExpirationYearEntry.setText(yearFormat.format(date));
        }

        String address1 = ((EditText) findViewById(R.id.address1)).getText().toString();
        String address2 = ((EditText) findViewById(R.id.address2)).getText().toString();
        String city = ((EditText) findViewById(R.id.city)).getText().toString();
        String state = ((EditText) findViewById(R.id.state_entry)).getText().toString();
        String zip = ((EditText) findViewById(R.id.zip_entry)).getText().toString();
        // The country is mSelectedCountry from the spinner or the startup fallback, not a field
        // the user types.
        Address address = new Address(address1, address2, city, state, zip, mSelectedCountry);
        String name = ((EditText) findViewById(R.id.name_entry)).getText().toString();
        String phone = ((EditText) findViewById(R.id.phone_number)).getText().toString();

        boolean makeDefaultCard = true;
        CreditCard creditCard = new CreditCard(creditCardNumber, mExpirationMonth, mExpirationYear,
                cvc, name, phone, address, makeDefaultCard);

        // Validate all fields
        if (Util.isEmptyOrSpaces(address1)) {
            errorList.add(PurchaseInfo.InputField.ADDR_ADDRESS1);
        }

        if (Util.isEmptyOrSpaces(city)) {
            errorList.add(PurchaseInfo.InputField.ADDR_CITY);
        }

        // A blank state counts as an error only while the entry is visible, so countries in
        // CountriesWithNoStates skip this check.
        if (Util.isEmptyOrSpaces(state)
                && findViewById(R.id.state_entry).getVisibility() == View.VISIBLE) {
            errorList.add(PurchaseInfo.InputField.ADDR_STATE);
        }

        if (Util.isEmptyOrSpaces(name)) {
            errorList.add(PurchaseInfo.InputField.ADDR_PERSON_NAME);
        }

        if (Util.isEmptyOrSpaces(phone)) {
            errorList.add(PurchaseInfo.InputField.ADDR_PHONE);
        }

        if (!creditCard.isValidCreditCardNumber()) {
            errorList.add(PurchaseInfo.InputField.CC_NUMBER);
        }

        if (!creditCard.isValidCVC()) {
            errorList.add(PurchaseInfo.InputField.CC_CVC);
        }

        // All failures are marked together in one pass, so the user sees every problem at once
        // rather than one per attempt.
        if (errorList.isEmpty()) {
            return creditCard;
        } else {
            displayErrors(errorList);
            return null;
        }
    }

    /**
     * Pre-fills the phone field from the device line number and fills the country spinner from
     * mCountries, selecting the entry that matches mSelectedCountry. It expects mCountries to hold
     * at least one country, because the first one is chosen when nothing matches.
     */
    private void setupAddressWidget() {
        // Setup the phone number
        String phoneNumberHint = getVendingApplication().getLineNumber();
        if (!TextUtils.isEmpty(phoneNumberHint)) {
            EditText phoneNumberEntry = (EditText) findViewById(R.id.phone_number);
            // A leading '1' is dropped before formatting, and the field is filled only while the
            // user has left it empty.
            if (phoneNumberHint.charAt(0) == '1') {
                phoneNumberHint = phoneNumberHint.substring(1);
            }
            if (TextUtils.isEmpty(phoneNumberEntry.getText())) {
                phoneNumberEntry.setText(PhoneNumberUtils.formatNumber(phoneNumberHint));
            }
        }

        // Setup the country input
        Spinner countrySpinner = (Spinner) findViewById(R.id.country);
        countrySpinner.setPrompt(getText(R.string.select_location));
        ArrayAdapter<String> countrySpinnerAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        int position = 0;
        int selectedPosition = 0;
        // Adapter positions follow the order of mCountries, so a spinner position indexes the same
        // country in the listeners below.
        for (Country country : mCountries) {
            String name = country.getCountryName();
            String code = country.getCountryCode().toUpperCase();
            countrySpinnerAdapter.add(name);
            if (code.equals(mSelectedCountry)) {
                selectedPosition = position;
            }
            position++;
        }
        countrySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countrySpinnerAdapter);
        countrySpinner.setSelection(selectedPosition);
        mCountry = mCountries.get(selectedPosition);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("unchecked")
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Changing the country updates the upper-cased code and re-evaluates the state
                // row, which also changes whether a state is required.
                mCountry = mCountries.get(position);
                mSelectedCountry = mCountry.getCountryCode().toUpperCase();
                showOrHideStateInput();
            }
            @SuppressWarnings("unchecked")
            public void onNothingSelected(AdapterView parent) {
                mCountry = mCountries.get(0);
                mSelectedCountry = mCountry.getCountryCode().toUpperCase();
                showOrHideStateInput();
            }
        });
    }

    /**
     * Adds the credit card and go back to the buy page.
     */
    private void addBillingInstrument() {
        // Validates first; on success it moves to SAVING_CARD, queues a billing-country metadata
        // request ahead of the post, and sends the card with the static checkout token and the
        // intent's asset and transaction ids.
        CreditCard creditCard = getCreditCardFromInput();
        if (creditCard == null) { // There are errors with the input credit card
            displayErrorMessages();
            return;
        }

        setState(State.SAVING_CARD);

        PurchaseMetadataRequest metadataRequest = new PurchaseMetadataRequest();
        metadataRequest.requestBillingCountries(true);
        mPurchasePostAction.queueMetadataRequest(metadataRequest);

        PurchasePostRequest request = new PurchasePostRequest(
                sCheckoutToken,
                mAssetId,
                mTransactionId,
                creditCard);

        // The flag is set only for terms the user actually accepted, through the dialog or the
        // checkbox.
        if (tosExplicitlyAccepted()) {
            request.setTosAccepted(true);
        }

        mPurchasePostAction.executePostRequest(request, this, this);
        // The progress dialog stays up until onPostResponse or onPurchasePostError hides it.
        displayDialog(mAccessor);
    }

    /**
     * Initialize the state of the activity
     */
    private void initializeState() {
        // Runs only while no countries are loaded and no metadata request is pending, so receiving
        // tokens repeatedly does not queue duplicate requests. The asset request feeds
        // mAssetAdapter, which leads to onAssetLoaded.
        if (mCountries == null && !mPurchasePostAction.isPendingPurchaseMetadataRequest()) {
            PurchaseMetadataRequest metadataRequest = new PurchaseMetadataRequest();
            metadataRequest.requestBillingCountries(true);
            mPurchasePostAction.queueMetadataRequest(metadataRequest);

            AssetRequest assetRequest = new AssetRequest();
            assetRequest.setRetrieveExtendedInfo(false);
            assetRequest.addAssetId(mAssetId);
            mPurchasePostAction.queueAssetRequest(assetRequest, mAssetAdapter);

            mPurchasePostAction.start(this, this);
        }
    }

    /**
     * Stores the checkout token in the static field and then waits until both the Android and
     * checkout tokens are present. In SAVING_CARD it cancels the pending action and posts the card
     * again, unless a metadata request is still pending; in ADD_CARD it starts the initial
     * loading.
     */
    @Override
    protected void onAuthTokenComplete(AuthService service, String authToken) {
        if (mDestroyed) {
            return;
        }
        super.onAuthTokenComplete(service, authToken, false);

        if (service == sCheckoutService) {
            sCheckoutToken = authToken;
        }

        if (haveAuthToken(AuthService.ANDROID) && haveAuthToken(sCheckoutService)) {
            // Both tokens may be held by the base class while the static copy is still null, for
            // example after the Android token arrives first in a new process; in that case nothing
            // is sent yet.
            if (sCheckoutToken == null) {
                return;
            }
            if (mCurrentState == State.SAVING_CARD) {
                if (mPurchasePostAction.isPendingPurchaseMetadataRequest()) {
                    return; // Just wait
                }
                mPurchasePostAction.cancel();
                addBillingInstrument();
            } else {
                initializeState();
            }
        }
    }

    /**
     * Reveals the form whatever the result, then handles it by outcome. OK moves on to the buy
     * page, bad input marks the fields now or once the layout settles, an auth error invalidates
     * the checkout token, and any other result restores ADD_CARD with an alert.
     */
    @Override
    public void onPostResponse(PurchasePostResponse postResponse) {
        Log.d("PostResponse = {%s}", postResponse);

        if (mDestroyed || (postResponse == null)) {
            return;
        }

        PurchaseResult purchaseResult = postResponse.getPurchaseResult();

        // If the page isn't visible yet, input errors are kept and displayed later in
        // {@link #onLayoutChanged()}, once the layout has settled.
        boolean delayErrorDisplay = (purchaseResult == PurchaseResult.ERROR_BAD_CREDIT_CARD_INPUT) &&
                (mScrollView.getVisibility() != View.VISIBLE);

        mScrollView.setVisibility(View.VISIBLE);
        findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
        setupAddressWidget();
        displayWidgets();

        // Clears errors left over from an earlier response before this result can store new ones.
        mErrorList = null;

        hideDialog(mAccessor);

        switch (purchaseResult) {
            case OK:
                handleSuccessfulPost(postResponse);
                break;
            case ERROR_BAD_CREDIT_CARD_INPUT:
                if (!delayErrorDisplay) {
                    setState(State.ADD_CARD);
                    displayErrors(postResponse.getPurchaseInfo().getErrorInputFields());
                    break;
                }
                // Otherwise keep the errors until the layout has changed.
                mErrorList = postResponse.getPurchaseInfo().getErrorInputFields();
                break;
            // The state stays SAVING_CARD, so if a new checkout token later reaches
            // onAuthTokenComplete, the card is posted again.
            case ERROR_GAIA_AUTH:
                Log.w("Invalid checkout token");
                invalidateAuthToken(sCheckoutService);
                break;
            default: {
                Log.e("unexpected error: " + purchaseResult);
                setState(State.ADD_CARD);

                String title = getString(R.string.general_error_title);
                String message = getString(R.string.general_error_noretry);
                displayAlertMessage(title, message, true);
                break;
            }
        }
    }

    @Override
    public void onPurchasePostError() {
        // Hides the progress dialog only while saving, because only addBillingInstrument shows it.
        if (mCurrentState == State.SAVING_CARD) {
            hideDialog(mAccessor);
        }
    }

    private void handleSuccessfulPost(PurchasePostResponse postResponse) {
        // Set the TOS variables if they have been assigned
        resetTosFields();
        if (postResponse.hasTermsOfServiceText()) {
            mTosText = postResponse.getTermsOfServiceText();
        } else if (postResponse.hasTermsOfServiceUrl()) {
            mTosUrl = postResponse.getTermsOfServiceUrl();
        }

        // Go back to buy page
        startBuyPageActivity();
        finish();
    }

    public void onImageLoaded(int position, Asset.AppImageUsage imageUsage, int imageId) {
        // Only the icon is shown here. mThumbnailView stays null until displayAssetSnippet has
        // run, so icons that load before then are skipped.
        if (imageUsage != Asset.AppImageUsage.ICON) { // Ignore anything but icon
            return;
        }

        if (mDestroyed || (mThumbnailView == null)) return;

        BitmapDrawable drawable = mAssetAdapter.getBitmapAt(position, imageUsage);
        mThumbnailView.setImageDrawable(drawable);
        mThumbnailView.invalidate();
    }

    /**
     * Sets the view to display the snippet.
     */
    private void displayAssetSnippet() {
        if (mDestroyed) return;

        FrameLayout snippetContainer = (FrameLayout) findViewById(R.id.asset_snippet);
        // Position 0 is the only asset requested in initializeState. The price view is forced
        // visible, and the thumbnail is kept so that onImageLoaded can fill it.
        View assetSnippet = mAssetAdapter.getView(0, null, snippetContainer);
        assetSnippet.findViewById(R.id.price).setVisibility(View.VISIBLE);
        snippetContainer.addView(assetSnippet);
        mThumbnailView = (ImageView) assetSnippet.findViewById(R.id.thumbnail);
    }

    @Override
    public void onAssetLoaded() {
        displayAssetSnippet();
    }

    @Override
    public void onPurchaseMetadataResponse(PurchaseMetadataResponse purchaseMetadataResponse) {
        if (mDestroyed || (purchaseMetadataResponse == null)) return;

        List<Country> countries = purchaseMetadataResponse.getBillingCountries();
        // An empty country list keeps any earlier list, so a reply without countries does not wipe
        // the spinner.
        if (countries.size() != 0) {
            mCountries = purchaseMetadataResponse.getBillingCountries();
        }

        // If there is a pending purchase post, then wait for the response to it before
        // updating the UI
        if (!mPurchasePostAction.isPendingPurchasePostRequest()) {
            mScrollView.setVisibility(View.VISIBLE);
            findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
            setupAddressWidget();
            displayWidgets();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the state ordinal that onCreate uses with State.values(), plus the country code
        // so the spinner selection survives recreation.
        outState.putInt(STATE_KEY, mCurrentState.ordinal());
        outState.putString("assetid", mAssetId);
        outState.putString(SELECTED_COUNTRY_KEY, mSelectedCountry);
    }

    @Override
    public void onLayoutChanged() {
        // Fires on scroll-view changes and acts only when onPostResponse has held back input
        // errors, showing them once and then clearing them.
        if (mErrorList != null) {
            setState(State.ADD_CARD);
            displayErrors(mErrorList);
            mErrorList = null;
        }
    }

    private void startBuyPageActivity() {
        // The asset id is passed under the same "assetid" extra that onCreate reads.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, BuyPageActivity.class);
        intent.putExtra("assetid", mAssetId);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode,  KeyEvent event) {
        switch (keyCode) {
            // Back is always consumed. A new-account flow simply finishes, and any other flow
            // reopens the buy page first.
            case KeyEvent.KEYCODE_BACK:
                if (!mIsNewAccount) {
                    startBuyPageActivity();
                }
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
