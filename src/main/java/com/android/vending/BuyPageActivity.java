/*
 * Drives the purchase screen for one asset: it gets auth tokens, posts the asset to receive a
 * shopping cart, payment instruments and terms, lets the user pick or add a payment method and
 * accept terms, then sends the order and records the asset as download-pending. Control runs from
 * onCreate through startSetupActionChain to onAuthTokenComplete, which calls initializeState and
 * postAsset; onPostResponse then fills the page through setPurchaseInfo, and the Buy button leads
 * through purchaseAsset to onOrderResponse. mCurrentState gates the flow: Buy acts only in BUY,
 * setPurchaseInfo moves CART_RECEIVED to BUY, and purchaseAsset moves to CART_PURCHASE. Choosing
 * another instrument in the nested payment dialog reposts the asset so a fresh cart arrives, and
 * carrier billing may first pass through review activities whose results come back in
 * onActivityResult. The checkout token and the carrier-billing forcing flag are static, so every
 * instance in the process shares them.
 */
package com.android.vending;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.BaseActivity.AuthService;
import com.android.vending.api.BillingDatabase;
import com.android.vending.api.BillingParametersService;
import com.android.vending.api.CarrierService;
import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.model.Address;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.BillingParameter;
import com.android.vending.model.CarrierProvisioningResponse;
import com.android.vending.model.GetImageResponse;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.LocalBillingData;
import com.android.vending.model.PurchaseInfo;
import com.android.vending.model.PurchaseInfo.BillingInstrument;
import com.android.vending.model.PurchaseInfo.MockBillingInstrument;
import com.android.vending.model.PurchaseOrderRequest;
import com.android.vending.model.PurchaseOrderResponse;
import com.android.vending.model.PurchasePostRequest;
import com.android.vending.model.PurchasePostResponse;
import com.android.vending.model.PurchaseResult;
import com.android.vending.model.ShoppingCart;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

import java.util.Date;
import java.util.List;

/**
 * This activity handles the buy flow steps for a single asset. Adding a credit card, a direct
 * debit or carrier billing is handed to separate activities.
 *
 * Intent extra "assetid": String, id of asset.
 *
 * Activity result is RESULT_OK if purchase was successful else RESULT_CANCELED.
 */
public class BuyPageActivity extends BasePurchaseActivity implements
        PurchaseOrderAction.PurchaseOrderActionListener, AssetItemAdapter.OnImagesLoadedListener,
        View.OnClickListener {

    // Activity states.
    enum State {
        /**
         * Waiting for a cart from a post response; the purchase area is hidden and Buy is
         * disabled.
         */
        CART_RECEIVED,
        /**
         * Cart and payment options are shown; the only state in which the Buy button starts a
         * purchase.
         */
        BUY,
        /**
         * An order has been sent; Buy stays disabled, and a token arriving in this state resends
         * the order when no order request is running.
         */
        CART_PURCHASE
    }

    // Saved instance key constants.
    private static final String STATE_KEY = "state";
    /**
     * Bundle key for mTaxExclusive, so a recreated activity can still tell that the tax differs
     * from the last shown cart.
     */
    private static final String TAX_EXCLUSIVE_KEY = "tax_exclusive";
    private static final String TAX_INCLUSIVE_KEY = "tax_inclusive";

    /**
     * Static, so it outlives a recreated activity; startSetupActionChain requests a new checkout
     * token only when this is null or no token is held, and onAuthTokenComplete stores the result.
     */
    private static String sCheckoutToken;

    // Identifies whether the carrier billing is forced to be selected on this pass.
    private static boolean sCBForcingSelection;

    /**
     * Compared by identity in onAuthTokenComplete to decide whether an arriving token is the
     * checkout token.
     */
    private static AuthService sCheckoutService;

    // AuthService for this activity (reset in onCreate).
    static {
        sCheckoutService = AuthService.CHECKOUT;
    }

    /**
     * Source of LocalBillingData; mLocalBillingData is reread from it in onResume,
     * perhapsSetupCarrierBilling and setCarrierBillingShown so the carrier flags are current.
     */
    private BillingDatabase mBillingDatabase;
    private LocalBillingData mLocalBillingData;
    /**
     * Checked for null wherever it is used; when null, carrier billing is never offered and no
     * carrier key or billing icon is added to the post.
     */
    private BillingParameter mBillingParameter;

    /**
     * Instruments in the exact order of the payment dialog's rows, including the synthetic carrier
     * and add-card entries, so a dialog index maps straight to an entry.
     */
    private List<PurchaseInfo.BillingInstrument> mBillingInstruments;
    /**
     * Instrument the order is charged to; null means none is chosen and keeps Buy disabled.
     */
    private PurchaseInfo.BillingInstrument mSelectedInstrument;

    // SelectPaymentDialog parameters.
    private SelectPaymentDialog mSelectPaymentDialog;
    /**
     * Row strings for the payment dialog, parallel to mBillingInstruments; doPaymentSelected takes
     * the button text from it.
     */
    private SelectPaymentAdapter mSelectPaymentAdapter;

    /**
     * Set in onDestroy; the asynchronous callbacks check it so they do not touch a destroyed
     * activity's views.
     */
    private boolean mDestroyed;

    // Taxes of the last shown cart, used to warn the user when the tax has changed.
    private String mTaxExclusive;
    private String mTaxInclusive;

    /**
     * Obtained in onCreate from the application's purchase state, like mPurchasePostAction and
     * mAssetAdapter.
     */
    private PurchaseOrderAction mPurchaseOrderAction;
    /**
     * Handle for the order-error dialog; its positive button redraws the page and its negative
     * button cancels the activity.
     */
    private AlertUtil.MutableDialogAccessor mOrderErrorAccessor;

    private PurchasePostAction mPurchasePostAction;

    /**
     * Refreshed in every onStart; false stops carrier billing from being offered and marks listed
     * carrier instruments invalid.
     */
    private boolean mRadioNetworkAvailable;

    /**
     * Set to null only after a successful order, just before finish.
     */
    private State mCurrentState;

    // ShoppingCart is a combination of item price and taxes.
    private ShoppingCart mCart;
    /**
     * First asset of the shared adapter, set once it loads; used for carrier eligibility and for
     * the pending-download record.
     */
    private Asset mAsset;
    /**
     * Taken from the saved bundle first, else from the intent extra; sent with every request and
     * handed to child activities.
     */
    private String mAssetId;
    /**
     * Transaction id from the latest purchase info; sent with later posts and the order, and
     * passed to the add-payment and carrier screens.
     */
    private String mTransactionId;

    private Button mSelectPaymentButton;
    private AssetItemAdapter mAssetAdapter;
    private Button mBuyButton;
    private ImageView mThumbnailView;

    /**
     * Answer from the TOS dialog; consulted only when mTosText is set.
     */
    private boolean mTosAccepted;
    /**
     * A post response sets at most one of mTosText and mTosUrl: text wins and is shown in a modal
     * dialog, a URL is shown as a checkbox link.
     */
    private String mTosText;
    private String mTosUrl;

    /**
     * Builds the UI, restores state and tax values, resolves the asset id, binds the shared
     * adapter and actions, then starts the token requests that drive the rest of the flow.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Done before startSetupActionChain at the end, which requests a token for this service.
        sCheckoutService = determineCheckoutAuthService();

        boolean asyncAuthRequestIssued = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.buypage);

        setupWidgets();

        if (icicle != null) {
            // The saved ordinal indexes State.values(), so reordering the enum changes what a
            // saved bundle restores; CART_RECEIVED is the default.
            int val = icicle.getInt(STATE_KEY, State.CART_RECEIVED.ordinal());
            State state = State.values()[val];
            setState(state);

            mTaxExclusive = icicle.getString(TAX_EXCLUSIVE_KEY);
            mTaxInclusive = icicle.getString(TAX_INCLUSIVE_KEY);
        } else {
            setState(State.CART_RECEIVED);
        }

        // Terms are never restored; the next successful post response fills them again.
        resetTosFields();

        // An asset id from the bundle takes priority over the intent's.
        mAssetId = icicle != null ? icicle.getString("assetid") : null;
        if (mAssetId == null) {
            final Intent intent = getIntent();
            mAssetId = intent.getStringExtra("assetid");

            // No asset to buy.
            if (mAssetId == null) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }

        final VendingApplication application = VendingApplication.getVendingApplication();
        final VendingApplication.PurchaseState purchaseState = application.mPurchaseState;

        // The adapter comes from the application's purchase state; this activity registers for its
        // image callbacks, which arrive in onImageLoaded.
        mAssetAdapter = purchaseState.getAssetAdapter();
        mAssetAdapter.addImagesLoadedListener(this);

        mPurchasePostAction = purchaseState.getPurchasePostAction();
        mPurchaseOrderAction = purchaseState.getPurchaseOrderAction();

        mBillingDatabase = ServiceLocator.getBillingDatabase();
        mLocalBillingData = mBillingDatabase.getLocalBillingData();

        final BillingParametersService billingParametersService = new BillingParametersService();
        mBillingParameter = billingParametersService.getBillingParameter(this);

        mSelectPaymentDialog = new SelectPaymentDialog(this);

        // Positive answer on the order-error dialog redraws the page for the current state.
        DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    displayWidgets();
                }
        };

        DialogInterface.OnClickListener negativeOnClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
        };

        mOrderErrorAccessor = AlertUtil.registerMutableDialogAccessor(this, positiveOnClickListener,
                negativeOnClickListener, null);

        if (icicle != null) {
            asyncAuthRequestIssued = false;
        }

        // Token results arrive in onAuthTokenComplete, which starts the post once both tokens are
        // held.
        startSetupActionChain(asyncAuthRequestIssued);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // TYPE_MOBILE is the cellular network; carrier billing is offered only while it is
        // available.
        final NetworkInfo radioNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Devices without a mobile radio report no network info.
        mRadioNetworkAvailable = radioNetworkInfo != null && radioNetworkInfo.isAvailable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // Dismissing the payment dialog before the window goes away avoids a leaked window.
        if (mSelectPaymentDialog.isShowing()) {
            mSelectPaymentDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread so values stored in the billing database while another activity was on top are
        // seen.
        mLocalBillingData = mBillingDatabase.getLocalBillingData();
    }

    @Override
    public void onClick(View v) {
        // Buy acts only in BUY; in other states the tap is ignored. When a TOS URL is shown its
        // checkbox must be ticked, otherwise a toast explains why nothing happened.
        if (v == mBuyButton) {
            if (mCurrentState == State.BUY) {
                if (tosUrlAccepted()) {
                    purchaseAsset();
                } else {
                    displayTosErrorMessage();
                }
            }
        } else if (v == mSelectPaymentButton) {
            // The dialog exists only after setRequiredParams has run; before that show() does
            // nothing.
            mSelectPaymentDialog.show();
        } else {
            // Other views fall through to the base activity's handler.
            super.onClick(v);
        }
    }

    /**
     * Requests the checkout token when no static or held token exists, and the Android token when
     * it is missing or when no checkout request went out. Example: with both tokens already held
     * no checkout request is made, so the Android token is requested anyway; at least one request
     * is therefore always issued.
     */
    @Override
    protected void startSetupActionChain(boolean firstrun) {
        boolean asyncAuthRequestIssued = false;
        if (sCheckoutToken == null || !haveAuthToken(sCheckoutService)) {
            asyncAuthRequestIssued = true;
            initiateGetAuthToken(sCheckoutService);
        }

        if (!haveAuthToken(AuthService.ANDROID) || !asyncAuthRequestIssued) {
            initiateGetAuthToken(AuthService.ANDROID);
        }
    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState state) {
    }

    private void setState(State state) {
        mCurrentState = state;
    }

    /**
     * Looks up the buttons, routes their taps to onClick, starts with Buy disabled, and fills the
     * refund policy and footer; mCart is still null here, so the policy gets no cart footer.
     */
    private void setupWidgets() {
        mSelectPaymentButton = (Button)findViewById(R.id.billing_instruments);
        mBuyButton = (Button)findViewById(R.id.purchase_button);
        mBuyButton.setEnabled(false);
        mThumbnailView = (ImageView)findViewById(R.id.thumbnail);

        mSelectPaymentButton.setOnClickListener(this);
        mBuyButton.setOnClickListener(this);

        setPolicyUrl(null);

        final TextView buyPageFooter = (TextView) findViewById(R.id.buypage_footer);
        final String footer = Util.replaceLanguageAndRegion(getString(R.string.buypage_footer));
        // Html.fromHtml together with LinkMovementMethod makes the links in the footer tappable.
        buyPageFooter.setText(Html.fromHtml(footer));
        buyPageFooter.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the server's refund-policy HTML when the purchase info has it, else the default string
     * with language and region filled in, followed by the cart's footer message if there is one.
     * Called with null from setupWidgets and with the current info from setPurchaseInfo.
     */
    private void setPolicyUrl(PurchaseInfo info) {
        TextView refundPolicyView = (TextView)findViewById(R.id.refund_policy);
        final String refundPolicy;
        if (info != null && info.getRefundPolicyHtml() != null) {
            refundPolicy = info.getRefundPolicyHtml();
        } else {
            refundPolicy =
                    Util.replaceLanguageAndRegion(getString(R.string.default_refund_policy));
        }
        final String formatStr;
        if (mCart != null && mCart.hasFooterMessage()) {
            // Joined directly, so any separator must be part of the footer's own HTML.
            formatStr = refundPolicy + mCart.getFooterMessage();
        } else {
            formatStr = refundPolicy;
        }
        refundPolicyView.setText(Html.fromHtml(formatStr));
        refundPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows or hides the totals table, the tax message and the card-selection area together.
     */
    private void displayTaxAndTotal(int visibility) {
        findViewById(R.id.tax_and_total).setVisibility(visibility);
        findViewById(R.id.tax_message).setVisibility(visibility);
        findViewById(R.id.select_card).setVisibility(visibility);
    }

    private void displayFooter(int visibility) {
        findViewById(R.id.buypage_footer).setVisibility(visibility);
    }

    /**
     * Lays out the page for mCurrentState: in CART_RECEIVED the purchase area, totals and footer
     * are hidden; in BUY and CART_PURCHASE they are shown with fresh prices and a Buy label
     * carrying the total. A null state changes nothing. Called after new purchase info, after a
     * payment reset and from the error dialog's positive button.
     */
    public void displayWidgets() {
        if (mCurrentState == State.CART_RECEIVED) {
            displayTaxAndTotal(View.GONE);
            displayFooter(View.GONE);
            mSelectPaymentButton.setVisibility(View.GONE);
            findViewById(R.id.purchase_button_area).setVisibility(View.GONE);
            // Runs even while waiting for a cart, so pending terms are still presented.
            displayTOSWidget();
            mBuyButton.setEnabled(false);
        } else if (mCurrentState == State.BUY || mCurrentState == State.CART_PURCHASE) {
            displayTaxAndTotal(View.VISIBLE);
            displayFooter(View.VISIBLE);
            findViewById(R.id.asset_snippet_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.purchase_button_area).setVisibility(View.VISIBLE);
            mSelectPaymentButton.setVisibility(View.VISIBLE);

            displayPriceAndTaxes();
            displayTOSWidget();

            if (mCart != null) {
                String purchaseString =
                        String.format(getString(R.string.purchase_now_amount), mCart.getTotal());
                mBuyButton.setText(purchaseString);
                // Buy is enabled only with a cart, a selected instrument that is not invalid, and
                // no order already sent; CART_PURCHASE keeps it disabled so a second tap cannot
                // resend the order.
                if (mSelectedInstrument == null || mSelectedInstrument.isInvalid() ||
                        mCurrentState == State.CART_PURCHASE) {
                    mBuyButton.setEnabled(false);
                } else {
                    mBuyButton.setEnabled(true);
                }
            } else {
                mBuyButton.setEnabled(false);
            }
        }
    }

    /**
     * Fills the asset header from the first asset in the shared adapter once it has loaded;
     * skipped after onDestroy. Reached through onAssetLoaded.
     */
    protected void displayAssetShoppingCart() {
        if (!mDestroyed) {
            mAsset = mAssetAdapter.getAsset(0);

            // onImageLoaded sets the thumbnail again whenever an icon image arrives later.
            BitmapDrawable icon = mAssetAdapter.getBitmapAt(0, Asset.AppImageUsage.ICON);

            mThumbnailView.setImageDrawable(icon);
            mThumbnailView.setFocusable(true);

            final TextView title = (TextView)findViewById(R.id.title);
            title.setText(mAsset.getTitle());
            title.setSelected(true);

            final TextView author = (TextView) findViewById(R.id.author);
            author.setText(getString(R.string.by_author, mAsset.getOwnerName()));

            final RatingBar starRatingView = (RatingBar)findViewById(R.id.rating);
            // With no raters the bar is INVISIBLE rather than GONE, so the layout keeps its space.
            if (mAsset.getNumRaters() > 0) {
                starRatingView.setRating((float)mAsset.getRating());
                starRatingView.setVisibility(View.VISIBLE);
            } else {
                starRatingView.setVisibility(View.INVISIBLE);
            }

            displayPriceAndTaxes();
        }
    }

    /**
     * Writes price, subtotal, tax, total and tax notes from mCart, and does nothing when mCart is
     * null. The subtotal shows the item price, and the tax row is hidden when the tax-exclusive
     * amount is null or empty.
     */
    private void displayPriceAndTaxes() {
        if (mCart != null) {
            // Price
            String price = mCart.getItemPrice();
            TextView priceView = (TextView)findViewById(R.id.price);
            priceView.setText(price);

            // Subtotal
            TextView subTotalView = (TextView)findViewById(R.id.subtotal);
            subTotalView.setText(price);

            // Tax
            TableRow taxRow = (TableRow)findViewById(R.id.tax_row);
            TextView taxView = (TextView)findViewById(R.id.total_tax);
            if (mCart.getTaxExclusive() != null && !"".equals(mCart.getTaxExclusive())) {
                taxRow.setVisibility(View.VISIBLE);
                taxView.setText(mCart.getTaxExclusive());
            } else {
                taxRow.setVisibility(View.GONE);
                taxView.setText("");
            }

            // Total
            TextView totalView = (TextView)findViewById(R.id.total);
            totalView.setText(mCart.getTotal());

            // Tax Message
            StringBuilder taxMessage = new StringBuilder();
            if (mCart.hasTaxMessage()) {
                taxMessage.append(mCart.getTaxMessage());
            }

            // hasTaxChanged also stores the current values, so calling it again with the same cart
            // returns false.
            if (hasTaxChanged()) {
                if (taxMessage.length() > 0) {
                    taxMessage.append("\n");
                }
                taxMessage.append(getString(R.string.tax_updated_warning));
            }

            TextView taxMessageView = (TextView)findViewById(R.id.tax_message);
            if (taxMessage.length() > 0) {
                taxMessageView.setText(taxMessage);
                // A tax note gives the tax amount the informational colour; without one it returns
                // to the theme's secondary text colour, resolved through the attribute because it
                // depends on the theme.
                taxView.setTextColor(getResources().getColor(R.color.informational_text));
            } else {
                taxMessageView.setText("");
                TypedValue tv = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
                taxView.setTextColor(getResources().getColor(tv.resourceId));
            }
        }
    }

    /**
     * Compares the cart's taxes with the last values seen, then remembers the new ones. A change
     * counts only when an old value exists: a first cart with nothing saved gives false; a saved
     * exclusive tax "1.00" and a new "1.20" gives true. Old values come from the previous cart or
     * from the saved bundle.
     */
    private boolean hasTaxChanged() {
        String taxExclusive = mCart.getTaxExclusive();
        String taxInclusive = mCart.getTaxInclusive();
        boolean taxChanged = (mTaxExclusive != null && !mTaxExclusive.equals(taxExclusive)) ||
                (mTaxInclusive != null && !mTaxInclusive.equals(taxInclusive));
        mTaxExclusive = taxExclusive;
        mTaxInclusive = taxInclusive;
        return taxChanged;
    }

    /**
     * Resets any saved TOS data for the current user.
     */
    private void resetTosFields() {
        mTosAccepted = false;
        mTosUrl = null;
        mTosText = null;
    }

    public void displayTosErrorMessage() {
        Toast toast = Toast.makeText(this,
                R.string.you_must_accept_tos, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Gate for the Buy tap: passes when no TOS URL is shown, otherwise requires the checkbox. TOS
     * text is handled by the modal dialog, which finishes the activity when declined.
     */
    private boolean tosUrlAccepted() {
        if (mTosUrl == null) {
            // No TOS link checkbox to check.
            return true;
        }
        CheckBox tosView = (CheckBox)findViewById(R.id.checkbox_checkout_tos);
        return tosView.isChecked();
    }

    /**
     * Decides whether requests carry the TOS-accepted flag: the dialog answer when text was shown,
     * the checkbox when a URL was shown, false when neither was offered.
     */
    private boolean tosExplicitlyAccepted() {
        if (mTosText != null) {
            // Accepted or declined in the TOS dialog.
            return mTosAccepted;
        }

        if (mTosUrl != null) {
            // There is a checkbox, so just return value checked.
            CheckBox tosView = (CheckBox)findViewById(R.id.checkbox_checkout_tos);
            return tosView.isChecked();
        }

        return false;
    }

    /**
     * Chooses how terms are presented: non-empty text opens the modal dialog and hides the
     * checkbox; otherwise a non-empty URL shows the checkbox with a link; with neither the
     * checkbox stays hidden. Each call while text is set opens a new dialog.
     */
    private void displayTOSWidget() {
        CheckBox tosCheckBox = (CheckBox)findViewById(R.id.checkbox_checkout_tos);
        TextView tosCheckBoxTextView = (TextView)findViewById(R.id.checkbox_checkout_tos_text);
        int tosCheckBoxVisibility = View.GONE;
        if (mTosText != null && mTosText.length() > 0) {
            displayCheckoutTosDialog();
        } else if (mTosUrl != null && mTosUrl.length() > 0) {
            // The format string receives the URL, and fromHtml turns the result into a tappable
            // link.
            final String tos_link =
                    String.format(getString(R.string.checkout_tos_link), mTosUrl);
            tosCheckBoxTextView.setText(Html.fromHtml(tos_link));
            tosCheckBoxTextView.setMovementMethod(LinkMovementMethod.getInstance());
            tosCheckBoxVisibility = View.VISIBLE;
        }

        tosCheckBox.setVisibility(tosCheckBoxVisibility);
        tosCheckBoxTextView.setVisibility(tosCheckBoxVisibility);
    }

    /**
     * Displays a modal dialog to the user showing the Terms of Service text. The Buy flow is halted
     * until the user explicitly accepts or explicitly declines.
     */
    private void displayCheckoutTosDialog() {
        View tosLayout = Util.inflateView(R.layout.checkout_tos, this);
        final View progressView = tosLayout.findViewById(R.id.progress);
        final WebView tosText = (WebView)tosLayout.findViewById(R.id.tos_text);
        // Loads the server's HTML directly, with no base URL.
        tosText.loadDataWithBaseURL(null, mTosText, "text/html", "utf-8", null);

        DialogInterface.OnClickListener tosAcceptedListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            mTosAccepted = true;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            mTosAccepted = false;
                            // Declining cancels the whole purchase, not just the terms.
                            displayTosErrorMessage();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                            break;
                        default:
                            break;
                    }
                }
        };

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCustomTitle(Util.inflateView(R.layout.checkout_tos_title, this));
        alertBuilder.setView(tosLayout);
        alertBuilder.setPositiveButton(R.string.accept, tosAcceptedListener);
        alertBuilder.setNegativeButton(R.string.decline, tosAcceptedListener);
        // Not cancelable, so the back key cannot dismiss it without an answer.
        alertBuilder.setCancelable(false);
        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
        final Button acceptButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Accept stays disabled until the WebView reports the page finished, so the terms have
        // rendered before they can be accepted; getButton returns the button only after show().
        acceptButton.setEnabled(false);
        tosText.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressView.setVisibility(View.GONE);
                tosText.setVisibility(View.VISIBLE);
                acceptButton.setEnabled(true);
            }
        });
    }

    /**
     * Builds the payment dialog rows and the matching instrument list in the same order: server
     * instruments, an optional carrier entry at the top, then an add-credit-card entry and, if
     * allowed, an add-debit-card entry. Synthetic entries are MockBillingInstrument objects with
     * null ids, which doPaymentSelected treats as requests to add a method. Example: instruments A
     * and B with B selected and carrier offered give rows carrier, A, B, add card, so the checked
     * index moves from 1 to 2.
     */
    private void setupBillingInstrumentListWidget(List<BillingInstrument> instruments,
            boolean userCanAddGdd) {
        final SelectPaymentAdapter adapter = new SelectPaymentAdapter(this,
                R.layout.select_dialog_singlechoice);

        int selectedIndex = -1;
        String buttonText = null; // user-facing string matching selectedIndex
        final String invalidStr = getString(R.string.invalid_instrument);

        final String carrierName = mLocalBillingData.getCarrierName();

        // When carrier billing is offered for the first time, the user has to pick a method.
        if (shouldForceNewPaymentSelection(mAsset)) {
            mSelectedInstrument = null;
        }

        // If there are no instruments then don't try
        if (instruments != null) {
            final int count = instruments.size();
            for (int i = 0; i < count; i++) {
                BillingInstrument instrument = instruments.get(i);
                String instrumentStr;
                if (instrument.getType() == BillingInstrument.Type.CARRIER_BILLING) {
                    instrumentStr = getString(R.string.bill_my_phone_account, carrierName);
                    // If we know we don't have network coverage then make it invalid
                    if (!mRadioNetworkAvailable) {
                        instrument.setInvalid(true);
                    }
                } else {
                    // Invalid non-carrier instruments are labelled through the invalid_instrument
                    // format.
                    instrumentStr = instrument.isInvalid() ?
                            String.format(invalidStr, instrument.getName()) :
                            instrument.getName();
                }

                // Only a valid entry equal to the current selection is checked; if none matches,
                // the index stays -1 and the button asks for a payment method.
                if (instrument.equals(mSelectedInstrument) && !instrument.isInvalid()) {
                    selectedIndex = i;
                    buttonText = instrumentStr;
                }
                adapter.add(instrumentStr);
            }
        }

        // Configure button state.
        if (selectedIndex == -1) {
            mSelectPaymentButton.setText(R.string.select_payment_method);
        } else {
            mSelectedInstrument = instruments.get(selectedIndex);
            if (mSelectedInstrument.isInvalid()) {
                doInvalidCard();
            } else {
                mSelectPaymentButton.setText(buttonText);
            }
        }

        // Offer carrier billing at the top if it can be used for this asset.
        if (shouldAddCarrierBilling(mAsset)) {
            final String carrierString = getString(R.string.bill_my_phone_account, carrierName);
            adapter.insert(carrierString, 0);
            final BillingInstrument carrierBillingInstrument = new MockBillingInstrument(
                    BillingInstrument.Type.CARRIER_BILLING, null, null);
            // The passed list itself is modified, which keeps row and instrument indices aligned.
            instruments.add(0, carrierBillingInstrument);
            if (selectedIndex != -1) {
                // The carrier row shifts every existing row down by one.
                selectedIndex++;
            }
        }

        // Setup 'Add credit card' string...
        String addCreditCardString;
        // Checked before the synthetic card entry is added, so only a real credit card switches
        // the wording to another card.
        if (containsBillingType(instruments, BillingInstrument.Type.CREDIT_CARD)) {
            addCreditCardString = getString(R.string.use_another_credit_card);
        } else {
            addCreditCardString = getString(R.string.use_a_credit_card);
        }
        // Appended at the current end, after any carrier row.
        int pos = adapter.getCount();
        adapter.insert(addCreditCardString, pos);
        final BillingInstrument addCreditCardInstument = new MockBillingInstrument(
                BillingInstrument.Type.CREDIT_CARD, null, null);
        instruments.add(pos, addCreditCardInstument);

        // Setup 'Add Debit Card' string...
        if (userCanAddGdd) {
            String addDebitCardString;
            if (containsBillingType(instruments, BillingInstrument.Type.EFT)) {
                addDebitCardString = getString(R.string.use_another_debit_card);
            } else {
                addDebitCardString = getString(R.string.use_a_debit_card);
            }
            pos = adapter.getCount();
            adapter.insert(addDebitCardString, pos);
            BillingInstrument addDebitCardInstument = new MockBillingInstrument(
                    BillingInstrument.Type.EFT, null, null);
            instruments.add(pos, addDebitCardInstument);
        }

        // Kept for doPaymentSelected and the carrier-logo callback.
        mBillingInstruments = instruments;
        mSelectPaymentAdapter = adapter;

        adapter.setBillingInstruments(instruments);
        // Rebuilds the dialog with the new rows and the checked index, -1 for none.
        mSelectPaymentDialog.setRequiredParams(adapter, selectedIndex);
    }

    /**
     * True when carrier billing is offered and has not yet been recorded as shown; the result is
     * also kept in the static flag so setCarrierBillingShown can persist it after the user picks
     * an instrument or buys.
     */
    private boolean shouldForceNewPaymentSelection(Asset asset) {
        sCBForcingSelection = shouldAddCarrierBilling(asset) &&
                !mLocalBillingData.isCarrierBillingShown();
        return sCBForcingSelection;
    }

    /**
     * Carrier billing is offered only with billing parameters, a provisioned carrier account not
     * yet saved on the server, an available mobile network, a subscriber currency equal to the
     * asset's ignoring case, and a price in micros not above the transaction limit. Example: limit
     * 5000000, price 990000, both "USD" gives true; price 6000000 gives false.
     */
    private boolean shouldAddCarrierBilling(Asset asset) {
        if (mBillingParameter == null || !mLocalBillingData.isProvisioned() ||
                mLocalBillingData.isSavedOnServer() || !mRadioNetworkAvailable) {
            return false;
        } else {
            CarrierProvisioningResponse provisioningData = mLocalBillingData.getProvisioningData();
            String selectedCurrency = provisioningData.getSubscriberCurrency();
            long transactionLimit = provisioningData.getTransactionLimit();
            boolean correctCurrency = (selectedCurrency != null) &&
                    (selectedCurrency.equalsIgnoreCase(asset.getPriceCurrency()));
            boolean lowEnoughPrice = (asset.getPriceMicros() <= transactionLimit);
            return correctCurrency && lowEnoughPrice;
        }
    }

    /**
     * Linear scan by type; a null list counts as not containing it.
     */
    private boolean containsBillingType(List<BillingInstrument> instruments,
            BillingInstrument.Type type) {
        if (instruments == null) {
            return false;
        }
        final int count = instruments.size();
        for (int i = 0; i < count; i++) {
            BillingInstrument instrument = instruments.get(i);
            if (instrument.getType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first instrument that is not invalid, whatever its type; an empty list
     * gives false.
     */
    private boolean hasValidCreditCard(List<BillingInstrument> instruments) {
        final int count = instruments.size();
        for (int i = 0; i < count; i++) {
            BillingInstrument instrument = instruments.get(i);
            if (!instrument.isInvalid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the invalid-card alert through the base activity's displayAlertMessage.
     */
    private void doInvalidCard() {
        Resources res = getResources();
        String title = res.getString(R.string.invalid_credit_card);
        String message = res.getString(R.string.invalid_credit_card_message);
        displayAlertMessage(title, message);
    }

    /**
     * Sends a purchase post for the asset; the response, handled in onPostResponse, brings the
     * cart, instruments and terms. Skipped while a post is pending, so repeated triggers do not
     * stack requests. Without a selected instrument only the token and asset id are sent; with
     * one, the previous transaction id and the instrument id are added.
     */
    private void postAsset() {
        if (mPurchasePostAction.isPendingPurchasePostRequest()) {
            Log.d("pending purchase post");
            return;
        }

        final PurchasePostRequest request;
        if (mSelectedInstrument == null) {
            request = new PurchasePostRequest(
                    sCheckoutToken, //auth token,
                    mAssetId); // asset id
        } else {
            request = new PurchasePostRequest(
                    sCheckoutToken, //auth token,
                    mAssetId, // asset id,
                    mTransactionId,
                    mSelectedInstrument.getId());
        }

        if (tosExplicitlyAccepted()) {
            request.setTosAccepted(true);
        }

        // Send the carrier billing instrument key once it is saved on the server.
        if (mLocalBillingData.isProvisioned() && mLocalBillingData.isSavedOnServer() &&
                mBillingParameter != null) {
            request.setCarrierBillingInstrumentKey(mLocalBillingData);
        }

        // Download a carrier image if appropriate.
        if (mBillingParameter != null && mLocalBillingData != null &&
                mBillingParameter.hasIconId() && mLocalBillingData.isProvisioned()) {
            String billingIconId = mBillingParameter.getIconId();
            // The image arrives in onImageLoaded(GetImageResponse), which shows it only when a
            // carrier entry is listed.
            mPurchasePostAction.queueImageRequest(Asset.AppImageUsage.BILLING_ICON, billingIconId);
        }

        // Disable 'Change' button so that user cannot select a new payment method before
        // the post has completed.
        mSelectPaymentButton.setEnabled(false);

        mPurchasePostAction.executePostRequest(request, this, this);
    }

    /**
     * Sends the order for the selected instrument and moves to CART_PURCHASE; onOrderResponse
     * receives the result. Requires a selected instrument; the Buy button is enabled only with
     * one. When carrier billing still needs a TOS or address review, the review activity is
     * started instead and nothing is sent.
     */
    private void purchaseAsset() {
        // Carrier billing may first need the carrier TOS or address to be reviewed.
        if (mSelectedInstrument.getType() == BillingInstrument.Type.CARRIER_BILLING
                && perhapsSetupCarrierBilling()) {
            return;
        }

        final PurchaseOrderRequest request =
                new PurchaseOrderRequest(
                    sCheckoutToken, //auth token,
                    mAssetId, // asset id,
                    mTransactionId,
                    mSelectedInstrument.getId());

        if (tosExplicitlyAccepted()) {
            request.setTosAccepted(true);
        }

        mPurchaseOrderAction.setListener(this);
        // Carrier orders go through a CarrierService on the radio HTTP client, together with the
        // local billing data and database; other instruments use the plain order request.
        if (mSelectedInstrument.getType() == BillingInstrument.Type.CARRIER_BILLING) {
            CarrierService carrierService = new CarrierService(
                    ServiceLocator.getRadioHttpClient(), mBillingParameter);
            mPurchaseOrderAction.executeCarrierBillingOrderRequest(request, this, this,
                    carrierService, mLocalBillingData, mBillingDatabase);
        } else {
            mPurchaseOrderAction.executeOrderRequest(request, this, this);
        }
        // Set after sending, so the next redraw keeps Buy disabled and a restored CART_PURCHASE
        // can resend the order.
        setState(State.CART_PURCHASE);
    }

    /**
     * Queues a fresh asset load unless one is pending, then posts; reached once both tokens are
     * held outside CART_PURCHASE.
     */
    private void initializeState() {
        if (!mPurchasePostAction.isPendingAssetRequest()) {
            AssetRequest assetRequest = new AssetRequest();
            assetRequest.addAssetId(mAssetId);
            assetRequest.setRetrieveExtendedInfo(false);

            // Force a fresh load of this asset.
            mAssetAdapter.clearAllAssets();
            mPurchasePostAction.queueAssetRequest(assetRequest, mAssetAdapter);
        }
        postAsset();
    }

    /**
     * Stores the checkout token and, once both tokens are held, resumes the flow: in CART_PURCHASE
     * with no order request outstanding it cancels the action and resends the order; in any other
     * state it loads the asset and posts. Ignored after onDestroy.
     */
    @Override
    protected void onAuthTokenComplete(AuthService authService, String authToken) {
        if (!mDestroyed) {
            super.onAuthTokenComplete(authService, authToken, false);

            // Identity comparison against the service chosen in onCreate.
            if (authService == sCheckoutService) {
                sCheckoutToken = authToken;
            }

            if (haveAuthToken(AuthService.ANDROID) && haveAuthToken(sCheckoutService)) {
                if (sCheckoutToken != null) {
                    if (mCurrentState == State.CART_PURCHASE) {
                        if (mPurchaseOrderAction.getRequest() == null) {
                            // No order request is running; reissue the purchase.
                            mPurchaseOrderAction.cancel();
                            purchaseAsset();
                        }
                    } else {
                        initializeState();
                    }
                }
            }
        }
    }

    /**
     * Only icon images update the thumbnail; other usages are ignored.
     */
    @Override
    public void onImageLoaded(int assetIndex, Asset.AppImageUsage imageUsage, int maxSize) {
        if (imageUsage == Asset.AppImageUsage.ICON && !mDestroyed) {
            BitmapDrawable bitmapDrawable = mAssetAdapter.getBitmapAt(assetIndex, imageUsage);
            mThumbnailView.setImageDrawable(bitmapDrawable);
            mThumbnailView.invalidate();
        }
    }

    /**
     * Shows the carrier logo only when the current instrument list has a carrier entry; with no
     * list yet the logo is hidden.
     */
    @Override
    public void onImageLoaded(GetImageResponse response) {
        ImageView carrierLogoView = (ImageView)findViewById(R.id.carrier_logo);
        if (containsBillingType(mBillingInstruments, BillingInstrument.Type.CARRIER_BILLING)) {
            Bitmap carrierLogo = response.getImage();
            carrierLogoView.setImageBitmap(carrierLogo);
            carrierLogoView.setVisibility(View.VISIBLE);
        } else {
            carrierLogoView.setVisibility(View.GONE);
        }
    }

    /**
     * OK fills the page; an auth error invalidates the checkout token; a retryable error offers
     * yes, which redraws the page, or no, which cancels; every other result shows a permanent
     * error whose only button cancels the activity.
     */
    @Override
    public void onPostResponse(PurchasePostResponse postResponse) {
        Log.d("PostResponse = {%s}", postResponse);
        if (!mDestroyed) {
            PurchaseResult result = postResponse.getPurchaseResult();
            switch (result) {
                case OK:
                    handleSuccessfulPost(postResponse);
                    break;
                case ERROR_GAIA_AUTH:
                    Log.d("Invalid checkout token");
                    invalidateAuthToken(sCheckoutService);
                    break;
                case ERROR_GENERAL_RETRY:
                    displayOrderErrorDialog(R.string.transient_error, R.string.yes, R.string.no);
                    break;
                case ERROR_GENERAL_PERMANENT:
                    displayOrderErrorDialog(R.string.permanent_error, -1,
                            R.string.ok);
                    break;
                default:
                    displayOrderErrorDialog(R.string.permanent_error, -1,
                            R.string.ok);
                    break;
            }
        }
    }

    /**
     * Returns to CART_RECEIVED first, so after any failure a new post response is needed before
     * Buy works again. OK and ERROR_CC_AUTH_DELAYED both count as success: the result becomes OK,
     * a forced carrier-shown flag is persisted, the cached asset is invalidated, a
     * download-pending row is stored and the activity finishes. A null response only resets the
     * state.
     */
    @Override
    public void onOrderResponse(PurchaseOrderResponse purchaseResponse) {
        Log.d("OrderResponse = {%s}", purchaseResponse);
        if (!mDestroyed) {
            setState(State.CART_RECEIVED);
            if (purchaseResponse != null) {
                PurchaseResult result = purchaseResponse.getPurchaseResult();
                switch (result) {
                    case OK:
                    case ERROR_CC_AUTH_DELAYED:
                        setState(null);
                        setResult(Activity.RESULT_OK);

                        // Remember that carrier billing has been offered.
                        setCarrierBillingShown();

                        // Invalidate asset cache so that any version or price changes because of
                        // purchase are reflected in object data.
                        mPurchasePostAction.getAssetService().invalidateById(mAssetId);

                        // Record the download-pending status into the database.
                        LocalAssetDatabase assetDb = ServiceLocator.getLocalAssetDatabase();
                        Date refundTimeoutTime;
                        // The refund timeout comes from the purchased asset when the response has
                        // one, else it is the current time.
                        if((purchaseResponse != null) && (purchaseResponse.getPurchasedAsset() != null)){
                            refundTimeoutTime = purchaseResponse.getPurchasedAsset().getRefundTimeoutTime();
                        } else {
                            refundTimeoutTime = new Date();
                        }
                        VendingApplication app = VendingApplication.getVendingApplication();
                        // Install referrer for the package, stored with the pending download.
                        String referrer = app.getPackageReferrer(mAsset.getApplicationPackageName());
                        assetDb.insertDownloadPendingAsset(mAsset.getId(),
                                mAsset.getApplicationPackageName(),
                                null, mAsset.getType().getValue(),
                                mAsset.isForwardLocked(),
                                refundTimeoutTime != null ? refundTimeoutTime.getTime() : null,
                                referrer);

                        finish();
                        break;
                    case ERROR_GAIA_AUTH:
                        invalidateAuthToken(sCheckoutService);
                        break;
                    case ERROR_GENERAL_RETRY:
                        displayOrderErrorDialog(R.string.transient_error, R.string.yes, R.string.no);
                        break;
                    case ERROR_GENERAL_PERMANENT:
                        displayOrderErrorDialog(R.string.permanent_error, -1,
                                R.string.ok);
                        break;
                    default:
                        displayOrderErrorDialog(R.string.permanent_error, -1,
                                R.string.ok);
                        break;
                }
            }
        }
    }

    /**
     * Shows the shared error dialog with the given message. The accessor registered in onCreate
     * supplies the button actions: positive redraws the page, negative cancels the purchase.
     */
    private void displayOrderErrorDialog(int errorMessageResId, int positiveOptionMessageResId,
            int negativeOptionMessageResId) {
        // -1 means the button is not shown.
        String positiveOptionTitle = null;
        if (positiveOptionMessageResId != -1) {
            positiveOptionTitle = getString(positiveOptionMessageResId);
        }

        String negativeOptionTitle = null;
        if (negativeOptionMessageResId != -1) {
            negativeOptionTitle = getString(negativeOptionMessageResId);
        }

        AlertUtil.displayTitleMessageDialog(this, mOrderErrorAccessor,
                getString(R.string.general_error_title), getString(errorMessageResId),
                positiveOptionTitle, negativeOptionTitle);
    }

    /**
     * Reveals the page hidden by invalidateAndRepost, re-enables the payment button disabled in
     * postAsset, replaces the terms with those in the response (text preferred over URL), then
     * applies the purchase info.
     */
    private void handleSuccessfulPost(PurchasePostResponse postResponse) {
        View buyPageView = findViewById(R.id.buy_page);
        buyPageView.setVisibility(View.VISIBLE);
        buyPageView.requestFocus();
        findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
        mSelectPaymentButton.setEnabled(true);

        resetTosFields();
        if (postResponse.hasTermsOfServiceText()) {
            mTosText = postResponse.getTermsOfServiceText();
        } else if (postResponse.hasTermsOfServiceUrl()) {
            mTosUrl = postResponse.getTermsOfServiceUrl();
        }
        setPurchaseInfo(postResponse.getPurchaseInfo());
    }

    /**
     * Applies the cart, transaction id, refund policy and instruments from a post response. The
     * server's selected instrument is adopted only when the list has at least one instrument that
     * is not invalid; otherwise the previous selection is kept for the list widget to check.
     * CART_RECEIVED and BUY become BUY, while CART_PURCHASE is left as is. Ends by redrawing.
     */
    private void setPurchaseInfo(PurchaseInfo purchaseInfo) {
        mCart = purchaseInfo.getShoppingCart();
        mTransactionId = purchaseInfo.getTransactionId();

        // Setup UI
        setPolicyUrl(purchaseInfo);
        List<BillingInstrument> billingInstruments = purchaseInfo.getBillingInstruments();
        if (billingInstruments.size() > 0 && hasValidCreditCard(billingInstruments)) {
            mSelectedInstrument = purchaseInfo.getSelectedBillingInstrument();
        }

        setupBillingInstrumentListWidget(billingInstruments, purchaseInfo.userCanAddGdd());
        if (mCurrentState == State.BUY || mCurrentState == State.CART_RECEIVED) {
            setState(State.BUY);
        }

        displayWidgets();
    }

    @Override
    public void onAssetLoaded() {
        displayAssetShoppingCart();
    }

    /**
     * Cancels an active post, then opens the card entry screen with the asset and transaction ids;
     * the caller finishes this activity afterwards. The only caller here passes false for
     * new_account.
     */
    private void startAddCreditCardActivity(boolean isNewAccount) {
        // Stop any active post request.
        if (mPurchasePostAction.isActive()) {
            mPurchasePostAction.cancel();
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, AddCreditCardActivity.class);
        intent.putExtra("assetid", mAssetId);
        intent.putExtra("transaction_id", mTransactionId);
        intent.putExtra("new_account", isNewAccount);
        startActivity(intent);
    }

    /**
     * Same pattern as the card screen but for direct debit, without a new_account extra.
     */
    private void startGermanDirectDebitActivity() {
        // Stop any active post request.
        if (mPurchasePostAction.isActive()) {
            mPurchasePostAction.cancel();
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, GermanDirectDebitActivity.class);
        intent.putExtra("assetid", mAssetId);
        intent.putExtra("transaction_id", mTransactionId);
        startActivity(intent);
    }

    /**
     * Request code 500 is handled in onActivityResult as the TOS-only step.
     */
    private void startCarrierTosActivity() {
        Intent intent = new Intent(this, CarrierTosAndAddressActivity.class);
        startActivityForResult(intent, 500);
    }

    /**
     * Request code 502; show_address asks the same activity to include the address review.
     */
    private void startCarrierTosAndAddressActivity() {
        Intent intent = new Intent(this, CarrierTosAndAddressActivity.class);
        intent.putExtra("show_address", true);
        intent.putExtra("assetid", mAssetId);
        intent.putExtra("transaction_id", mTransactionId);
        startActivityForResult(intent, 502);
    }

    /**
     * Opens the carrier billing editor prefilled from the provisioning data, with request code
     * 504. Requires provisioning data with a subscriber address.
     */
    private void startCarrierBillingEditActivity() {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(this, CarrierBillingEditActivity.class);
        intent.putExtra("save_address", true);
        intent.putExtra("assetid", mAssetId);
        intent.putExtra("transaction_id", mTransactionId);

        CarrierProvisioningResponse cpr = mLocalBillingData.getProvisioningData();
        Address address = cpr.getSubscriberAddress();
        String msisdn = cpr.getSubscriberIdentifier();
        String name = cpr.getSubscriberName();
        String street = address.getAddress1();
        String street2 = address.getAddress2();
        String city = address.getCity();
        String state = address.getState();
        String zip = address.getPostalCode();

        intent.putExtra("billing_name", name);
        intent.putExtra("billing_phone_number", msisdn);
        intent.putExtra("billing_address_line1", street);
        intent.putExtra("billing_address_line2", street2);
        intent.putExtra("billing_address_city", city);
        intent.putExtra("billing_address_state", state);
        intent.putExtra("billing_address_zip_code", zip);
        startActivityForResult(intent, 504);
    }

    /**
     * Saves the state ordinal, the last tax values and the asset id for onCreate to restore;
     * terms, cart and selection are not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY, mCurrentState.ordinal());
        outState.putString(TAX_EXCLUSIVE_KEY, mTaxExclusive);
        outState.putString(TAX_INCLUSIVE_KEY, mTaxInclusive);
        outState.putString("assetid", mAssetId);
    }

    /**
     * Returns true when it started a carrier review activity, which tells purchaseAsset and
     * setupAndRefreshCarrierBillingInstrument to stop. TOS review comes first: the combined screen
     * is used only when the address also needs review and the stored billing information is
     * complete, otherwise the TOS-only screen. With no TOS review pending but an address review,
     * the editor opens. Local billing data is reloaded first so flags written by those screens are
     * seen.
     */
    private boolean perhapsSetupCarrierBilling() {
        mLocalBillingData = mBillingDatabase.getLocalBillingData();

        // Starts the activity for the next carrier billing review step, if any is needed.
        if (mLocalBillingData.isTosNeedsReview()) {
            // Show both if needed else just ToS
            if (mLocalBillingData.isAddressNeedsReview() &&
                    isBillingInformationComplete(mLocalBillingData)) {
                startCarrierTosAndAddressActivity();
            } else {
                startCarrierTosActivity();
            }
            return true;
        } else if (mLocalBillingData.isAddressNeedsReview()) {
            startCarrierBillingEditActivity();
            return true;
        } else {
            return false;
        }
    }

    /**
     * After a review step, either starts the next needed step or, with none left, clears the
     * selection and reposts so a fresh cart and instrument list arrive.
     */
    private void setupAndRefreshCarrierBillingInstrument() {
        if (!perhapsSetupCarrierBilling()) {
            mSelectedInstrument = null;
            invalidateAndRepost();
        }
    }

    /**
     * True only when name, first address line, city, state and postal code are all non-blank; the
     * second line and phone number are not required.
     */
    static boolean isBillingInformationComplete(LocalBillingData localBillingData) {
        CarrierProvisioningResponse cpr = localBillingData.getProvisioningData();
        Address address = cpr.getSubscriberAddress();
        String name = cpr.getSubscriberName();
        String street = address.getAddress1();
        String city = address.getCity();
        String state = address.getState();
        String zip = address.getPostalCode();

        if (Util.isEmptyOrSpaces(name) || Util.isEmptyOrSpaces(street) ||
                Util.isEmptyOrSpaces(city) || Util.isEmptyOrSpaces(state) ||
                Util.isEmptyOrSpaces(zip)) {
            return false;
        }

        return true;
    }

    /**
     * The three carrier review request codes are handled alike: OK continues with the next step or
     * a repost, and CANCELED resets the payment choice through doPaymentSelected(-1). Other result
     * codes are ignored; other request codes go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 502) {
            // Carrier TOS and address.
            if (resultCode == Activity.RESULT_OK) {
                setupAndRefreshCarrierBillingInstrument();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                doPaymentSelected(-1);
            }
        } else if (requestCode == 500) {
            // Carrier TOS only.
            if (resultCode == Activity.RESULT_OK) {
                setupAndRefreshCarrierBillingInstrument();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                doPaymentSelected(-1);
            }
        } else if (requestCode == 504) {
            // Carrier billing address edit.
            if (resultCode == Activity.RESULT_OK) {
                setupAndRefreshCarrierBillingInstrument();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                doPaymentSelected(-1);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles a row picked in the payment dialog, by index into mBillingInstruments. -1 clears the
     * selection and the cart, so Buy is disabled. Picking the current instrument does nothing. A
     * synthetic entry without an id starts its add flow; a real one is either rejected as invalid
     * or becomes the selection and triggers a repost.
     */
    public void doPaymentSelected(int which) {
        if (which == -1) {
            mSelectPaymentButton.setText(R.string.select_payment_method);
            mSelectedInstrument = null;
            mCart = null;
            displayWidgets();
        } else {
            if (mBillingInstruments != null) {
                BillingInstrument instrument = mBillingInstruments.get(which);
                if (!instrument.equals(mSelectedInstrument)) {
                    final String selectedItem = mSelectPaymentAdapter.getItem(which);
                    mSelectPaymentButton.setText(selectedItem);
                    // No id means one of the synthetic rows from setupBillingInstrumentListWidget.
                    if (!instrument.hasId()) {
                        BillingInstrument.Type type = instrument.getType();
                        if (type == BillingInstrument.Type.CARRIER_BILLING) {
                            setupAndRefreshCarrierBillingInstrument();
                        } else if (type == BillingInstrument.Type.CREDIT_CARD) {
                            startAddCreditCardActivity(false);
                            // This activity finishes once the add screen opens; it does not wait
                            // for a result.
                            finish();
                        } else if (type == BillingInstrument.Type.EFT) {
                            startGermanDirectDebitActivity();
                            finish();
                        }
                    } else {
                        if (instrument.isInvalid()) {
                            doInvalidCard();
                        } else {
                            // Picking any real instrument also records that a forced carrier
                            // billing offer was seen.
                            setCarrierBillingShown();
                            mSelectedInstrument = instrument;
                            invalidateAndRepost();
                        }
                    }
                }
            }
        }
    }

    /**
     * Persists the carrier-billing-shown flag only on a pass where the selection was forced, then
     * clears the static flag and reloads local data.
     */
    private void setCarrierBillingShown() {
        if (sCBForcingSelection) {
            sCBForcingSelection = false;
            mBillingDatabase.setCarrierBillingShown(true);
            mLocalBillingData = mBillingDatabase.getLocalBillingData();
        }
    }

    /**
     * Drops the cart, hides the page behind the full-screen loader and posts again;
     * handleSuccessfulPost undoes the hiding.
     */
    private void invalidateAndRepost() {
        mCart = null;
        findViewById(R.id.buy_page).setVisibility(View.GONE);
        findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
        postAsset();
    }

    /**
     * String rows for the payment dialog whose enabled state follows the parallel instrument list:
     * invalid instruments give disabled rows that cannot be picked.
     */
    private static class SelectPaymentAdapter extends ArrayAdapter<String> {
        private List<BillingInstrument> mBillingInstruments;
        private boolean mAllItemsValid;

        public SelectPaymentAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * The list must match the rows in length and order, since positions index both.
         */
        public void setBillingInstruments(List<BillingInstrument> billingInstruments) {
            mBillingInstruments = billingInstruments;

            mAllItemsValid = true;
            final int count = billingInstruments.size();
            for (int i = 0; i < count; i++) {
                BillingInstrument instrument = billingInstruments.get(i);
                if (instrument.isInvalid()) {
                    mAllItemsValid = false;
                    // One invalid entry is enough, so the scan stops there.
                    return;
                }
            }
        }

        /**
         * Returning false makes ListView ask isEnabled for each row.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return mAllItemsValid;
        }

        @Override
        public boolean isEnabled(int position) {
            BillingInstrument billingInstrument = mBillingInstruments.get(position);
            return !billingInstrument.isInvalid();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final BillingInstrument billingInstrument = mBillingInstruments.get(position);
            final boolean enabled = !billingInstrument.isInvalid();
            view.setEnabled(enabled);
            return view;
        }
    }

    /**
     * Single-choice dialog around the payment adapter. It keeps the checked index apart from the
     * list so cancel can restore the choice from when the dialog was shown, and it reports OK
     * through doPaymentSelected. show and dismiss do nothing until setRequiredParams has built the
     * dialog.
     */
    private class SelectPaymentDialog implements DialogInterface.OnClickListener,
            DialogInterface.OnShowListener {
        private Context mContext;
        private ListAdapter mAdapter;
        private int mCheckedItem;
        private AlertDialog mDialog;
        private int mSavedCheckedItem;

        public SelectPaymentDialog(Context context) {
            mContext = context;
        }

        /**
         * Rebuilds the dialog each time new instruments arrive; the checked item is -1 when
         * nothing is selected.
         */
        public void setRequiredParams(ListAdapter adapter, int checkedItem) {
            mAdapter = adapter;
            mCheckedItem = checkedItem;
            mSavedCheckedItem = mCheckedItem;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.select_payment)
                    .setSingleChoiceItems(mAdapter, mCheckedItem, this)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, this);
            mDialog = dialogBuilder.create();
            mDialog.setOnShowListener(this);
        }

        public void show() {
            if (mDialog != null) {
                mDialog.show();
            }
        }

        public void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        public boolean isShowing() {
            return mDialog != null && mDialog.isShowing();
        }

        /**
         * Non-negative values are row taps, which record the row and enable OK; negative values
         * are the buttons. OK passes the recorded row on even when it equals the current
         * selection, a case doPaymentSelected ignores.
         */
        public void onClick(DialogInterface dialog, int which) {
            if (which >= 0) {
                mCheckedItem = which;
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            } else if (which == AlertDialog.BUTTON_POSITIVE) {
                doPaymentSelected(mCheckedItem);
            } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                mCheckedItem = mSavedCheckedItem;
            }
        }

        /**
         * With nothing checked, the list is cleared and OK is disabled until a row is tapped; the
         * checked index at show time becomes the value cancel restores.
         */
        public void onShow(DialogInterface dialog) {
            ListView listView = mDialog.getListView();
            if (mCheckedItem == -1) {
                listView.clearChoices();
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            } else {
                listView.setItemChecked(mCheckedItem, true);
            }
            mSavedCheckedItem = mCheckedItem;
        }
    }
}
