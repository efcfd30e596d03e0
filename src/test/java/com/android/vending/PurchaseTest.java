/*
 * Drives the purchase screens under Robolectric against the catalog and store API servers that
 * TestHosts starts, checking what each screen shows, which requests reach the store API and which
 * screen is started next. Each screen is built by start() from an Intent carrying the asset id
 * picked in setUp. Because work runs in the background, tests poll with TestHosts.waitFor before
 * asserting. The carrier tests share provisionCarrier, which starts a CarrierServer, fakes a
 * matching SIM and mobile network, saves billing parameters and runs provisioning; tearDown then
 * saves an empty parameter set so the cached match cannot leak into the next test.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.api.BillingDatabase;
import com.android.vending.api.BillingParametersService;
import com.android.vending.api.CarrierService;
import com.android.vending.api.LegacyCatalogSource;
import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.BillingParameter;
import com.android.vending.model.LocalBillingData;
import com.android.vending.model.PurchaseOrderRequest;
import com.android.vending.stubs.CarrierServer;
import com.android.vending.stubs.StoreApiServer;
import com.google.common.io.protocol.ProtoBuf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Buying a paid app, adding a card or a bank account, and carrier billing, all unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Owns the catalog and store API servers for one test; tearDown stops them after any carrier
     * reset.
     */
    private final TestHosts mHosts = new TestHosts();
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * getReceived lists requests in arrival order, so get(0) is the first thing a screen posted
     * and an empty list proves nothing was posted.
     */
    private StoreApiServer mApi;
    /**
     * Stays null unless a carrier test ran, which is how tearDown decides whether billing
     * parameters need resetting; a test may create it before provisionCarrier to configure it
     * first.
     */
    private CarrierServer mCarrier;
    /**
     * Base URL returned by mCarrier.start; "tos", "provisioning" and "credentials" are appended to
     * it.
     */
    private String mCarrierUrl;
    /**
     * Every screen intent carries this id, and the first test checks that no local asset exists
     * under it afterwards.
     */
    private String mAssetId;

    @Before
    public void setUp() throws Exception {
        mHosts.startCatalog();
        mApi = mHosts.startStoreApi();
        // An empty AssetRequest lists the catalog; at least one asset must exist or get(0) throws
        // before any test runs.
        mAssetId = LegacyCatalogSource.queryAssets(new AssetRequest()).getAssets().get(0).getId();
    }

    @After
    public void tearDown() {
        // Only carrier tests set mCarrier, so only they save the empty BillingParameterSet below.
        if (mCarrier != null) {
            mCarrier.stop();
            // The matched billing parameter is cached in a static: cache "none" again.
            new BillingParametersService().saveBillingParameters(mApp,
                    new BillingParameter.BillingParameterSet(
                            new ProtoBuf(ApiDefsMessageTypes.GET_MARKET_METADATA_RESPONSE_PROTO)));
        }
        mHosts.stop();
    }

    @Test
    public void buyingWithANewCardShowsTheUnpaidFailureAndInstallsNothing() {
        BuyPageActivity buy = start(BuyPageActivity.class, intent(BuyPageActivity.class));
        TestHosts.waitForShown(buy, R.id.buy_page);
        // Tapping the instrument row opens a chooser whose first item must be the credit card
        // option.
        buy.findViewById(R.id.billing_instruments).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.use_a_credit_card),
                choose.getListView().getAdapter().getItem(0));
        shadowOf(choose.getListView()).performItemClick(0);
        // Confirming the choice finishes the buy page and records the intent for the card form,
        // which the test then builds itself.
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHosts.waitForFinishing(buy);
        assertTrue(buy.isFinishing());

        AddCreditCardActivity add =
                start(AddCreditCardActivity.class, shadowOf(buy).getNextStartedActivity());
        TestHosts.waitForShown(add, R.id.add_credit_card_page);
        // This number passes the Luhn check, unlike the one in the bad-fields test, so the save
        // goes through.
        fillCard(add, "4111 1111 1111 1111", "123");
        add.findViewById(R.id.save_button).performClick();
        // Saving posts the card; the test waits until the form records the intent that returns to
        // the buy page.
        waitForStarted(add);

        buy = start(BuyPageActivity.class, shadowOf(add).getNextStartedActivity());
        TestHosts.waitForShown(buy, R.id.buy_page);
        // The returned buy page shows the new card as its type and last four digits, and
        // purchasing is enabled.
        assertEquals("VISA -1111", text(buy, R.id.billing_instruments));
        assertTrue(buy.findViewById(R.id.purchase_button).isEnabled());
        buy.findViewById(R.id.purchase_button).performClick();
        // The order is expected to fail with the permanent error; dismissing it cancels the buy
        // page.
        waitForMessage(mApp.getString(R.string.permanent_error));
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.permanent_error), message(failure));
        failure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHosts.waitForFinishing(buy);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
        assertTrue(buy.isFinishing());
        // No local asset entry means the failed order installed nothing.
        assertNull(ServiceLocator.getLocalAssetDatabase().getLocalAsset(mAssetId));
    }

    @Test
    public void addCreditCardFlagsBadFieldsAndPostsNothing() {
        // Every field below but the name is made invalid, so the checks must flag each one
        // separately.
        AddCreditCardActivity add = start(AddCreditCardActivity.class,
                intent(AddCreditCardActivity.class));
        TestHosts.waitForShown(add, R.id.add_credit_card_page);
        fillCard(add, "4111 1111 1111 1112", "12"); // fails Luhn; a VISA CVC has 3 digits
        set(add, R.id.expiration_date_entry_1st, "13");
        set(add, R.id.city, " ");
        add.findViewById(R.id.save_button).performClick();
        // The form is checked on the spot: its refusal ends the save.
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return mApp.getString(R.string.buypage_errors)
                        .equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // Each bad field carries its own error while the valid name has none.
        for (int id : new int[] {R.id.cc_box, R.id.cvc_entry, R.id.expiration_date_entry_1st,
                R.id.city}) {
            assertNotNull(((EditText) add.findViewById(id)).getError());
        }
        assertNull(((EditText) add.findViewById(R.id.name_entry)).getError());
        assertEquals(mApp.getString(R.string.buypage_errors), ShadowToast.getTextOfLatestToast());
        // A refused form posts nothing to the store API and starts no other screen.
        assertTrue(mApi.getReceived().isEmpty());
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void aCountryWithoutStatesHidesTheStateAndDoesNotRequireIt() {
        final AddCreditCardActivity add = start(AddCreditCardActivity.class,
                intent(AddCreditCardActivity.class));
        TestHosts.waitForShown(add, R.id.add_credit_card_page);
        ((Spinner) add.findViewById(R.id.country)).setSelection(1); // Germany
        // Changing the country hides the state field only after the selection is handled, so the
        // test waits for it.
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return add.findViewById(R.id.state_entry).getVisibility() == View.INVISIBLE;
            }
        });
        assertEquals(View.INVISIBLE, add.findViewById(R.id.state_entry).getVisibility());
        fillCard(add, "5500 0000 0000 0004", "123");
        set(add, R.id.state_entry, "");
        add.findViewById(R.id.save_button).performClick();
        waitForStarted(add);

        // The first request posted carries "DE" at this nested field, so the spinner choice
        // reaches the post.
        assertEquals("DE", mApi.getReceived().get(0).getProtoBuf(4).getProtoBuf(6).getString(6));
        assertNotNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void addCreditCardOffersRetryWhenItsPageCannotLoad() {
        // With the store API stopped the form's page cannot load, and a networking error dialog is
        // expected instead.
        mApi.stop();
        start(AddCreditCardActivity.class, intent(AddCreditCardActivity.class));
        waitForMessage(mApp.getString(R.string.networking_error));
        assertEquals(mApp.getString(R.string.networking_error),
                message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void germanDirectDebitPostsTheAddressTypedIntoItsForm() {
        GermanDirectDebitActivity debit = start(GermanDirectDebitActivity.class,
                intent(GermanDirectDebitActivity.class));
        TestHosts.waitForShown(debit, R.id.scroll_content);
        // The postal field shows the German postal-code hint rather than a ZIP hint.
        assertEquals(mApp.getString(R.string.hint_plz),
                ((EditText) debit.findViewById(R.id.postal_entry)).getHint().toString());
        set(debit, R.id.account_number_entry, "1234567890");
        set(debit, R.id.routing_number_entry, "37040044");
        set(debit, R.id.name_entry, "Erika Muster");
        set(debit, R.id.address_line1, "Hauptstr. 1");
        set(debit, R.id.city_entry, "Berlin");
        set(debit, R.id.postal_entry, "10115");
        set(debit, R.id.phone_number, "030123456");
        // Saving posts the account and returns to the buy page.
        debit.findViewById(R.id.save_button).performClick();
        TestHosts.waitForFinishing(debit);

        ProtoBuf account = mApi.getReceived().get(0).getProtoBuf(4).getProtoBuf(6);
        // Only the last four digits "7890" of the typed account number "1234567890" are sent.
        assertEquals("7890", account.getString(2));
        assertEquals("Hauptstr. 1", account.getString(9));
        assertEquals("Berlin", account.getString(11));
        assertEquals("10115", account.getString(7));
        // "DE" is sent although no country was typed on this form.
        assertEquals("DE", account.getString(6));
        assertTrue(debit.isFinishing());
        assertEquals(BuyPageActivity.class.getName(),
                shadowOf(debit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carrierAccountIsProvisionedReviewedEditedAndSaved() throws Exception {
        // A fresh provisioning leaves the terms of service flagged for review.
        BillingDatabase billing = provisionCarrier();
        assertTrue(billing.getLocalBillingData().isTosNeedsReview());

        // The show_address extra makes the review screen show the carrier address next to the
        // terms.
        CarrierTosAndAddressActivity review = start(CarrierTosAndAddressActivity.class,
                intent(CarrierTosAndAddressActivity.class).putExtra("show_address", true));
        final WebView page = (WebView) review.findViewById(R.id.carrier_tos_text);
        // The terms load from the carrier server's "tos" URL; the test waits until the WebView has
        // asked for it.
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return (mCarrierUrl + "tos").equals(shadowOf(page).getLastLoadedUrl());
            }
        });
        assertEquals("Sam Subscriber", text(review, R.id.name));
        assertEquals(mCarrierUrl + "tos", shadowOf(page).getLastLoadedUrl());
        // The test calls onPageFinished itself so the screen treats the terms page as loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());

        review.findViewById(R.id.address_edit_button).performClick();
        // Editing starts the editor for a result; the test builds the editor from that same
        // intent.
        Intent edit = shadowOf(review).getNextStartedActivityForResult().intent;
        CarrierBillingEditActivity editor = start(CarrierBillingEditActivity.class, edit);
        set(editor, R.id.city_entry, "");
        // A blank city is refused with a field error and the editor stays open.
        editor.findViewById(R.id.save_button).performClick();
        assertNotNull(((EditText) editor.findViewById(R.id.city_entry)).getError());
        assertFalse(editor.isFinishing());
        set(editor, R.id.city_entry, "Chicago");
        editor.findViewById(R.id.save_button).performClick();
        // The editor's result is delivered to the review screen by hand, which must then show the
        // new city.
        shadowOf(review).receiveResult(edit, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        assertEquals("Chicago", text(review, R.id.city));

        // Accepting the terms posts the edited address, with the city at this nested field, and
        // marks the local data saved and reviewed.
        review.findViewById(R.id.carrier_tos_positive_button).performClick();
        TestHosts.waitForFinishing(review);
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        assertEquals("Chicago",
                mApi.getReceived().get(0).getProtoBuf(4).getProtoBuf(9).getString(5));
        LocalBillingData data = billing.getLocalBillingData();
        assertTrue(data.isSavedOnServer());
        assertFalse(data.isTosNeedsReview());
    }

    @Test
    public void aCardOrderAfterACarrierOrderDoesNotGoThroughTheCarrier() throws Exception {
        // Created before provisioning so that a credential lifetime of 0 applies while
        // provisioning runs.
        mCarrier = new CarrierServer();
        mCarrier.setCredentialLifetime(0);
        BillingDatabase billing = provisionCarrier();
        // The longer lifetime applies to credentials fetched from now on.
        mCarrier.setCredentialLifetime(3600000L);
        BuyPageActivity buy = start(BuyPageActivity.class, intent(BuyPageActivity.class));
        TestHosts.waitForShown(buy, R.id.buy_page);
        final PurchaseOrderAction orders =
                VendingApplication.getVendingApplication().mPurchaseState.getPurchaseOrderAction();
        // A carrier order right after provisioning, with credentials already expired, must fetch
        // fresh ones.
        orders.executeCarrierBillingOrderRequest(new PurchaseOrderRequest("t", mAssetId, "x", "1"),
                buy, buy, new CarrierService(ServiceLocator.getRadioHttpClient(),
                        new BillingParametersService().getBillingParameter(mApp)),
                billing.getLocalBillingData(), billing);
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return mCarrier.getReceived().size() >= 2 && !orders.isActive();
            }
        });
        // Exactly two carrier requests are expected: the provisioning one and the fresh
        // credentials.
        assertEquals(2, mCarrier.getReceived().size()); // provisioning, fresh credentials

        // With the carrier server stopped, the card order that follows must still end in the store
        // API's permanent error.
        mCarrier.stop();
        orders.executeOrderRequest(new PurchaseOrderRequest("t", mAssetId, "x", "2"), buy, buy);
        // The order starts at once; its action ends when the answer is shown.
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return !orders.isActive();
            }
        });
        assertEquals(mApp.getString(R.string.permanent_error),
                message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    /**
     * Carrier parameters as market metadata would bring them, a SIM and radio to match, and the
     * provisioning run of the start-up chain against the carrier stand-in.
     */
    private BillingDatabase provisionCarrier() throws Exception {
        // Reuses a server the test set up beforehand, keeping its credential lifetime.
        if (mCarrier == null) {
            mCarrier = new CarrierServer();
        }
        // start(0) returns the base URL that the billing parameter's provisioning and credentials
        // URLs are built from.
        String base = mCarrierUrl = mCarrier.start(0);
        // The SIM operator is set to the same code the billing parameter lists, so the saved
        // parameter matches this device.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimOperator("310260");
        // A connected mobile network is reported as well, alongside the SIM.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        ProtoBuf metadata = new ProtoBuf(ApiDefsMessageTypes.GET_MARKET_METADATA_RESPONSE_PROTO);
        // One billing parameter: id "c1", name, the operator code it matches, then the
        // provisioning URL followed by the credentials URL.
        ProtoBuf parameter = metadata.createGroup(4);
        parameter.setString(1, "c1");
        parameter.setString(2, "Carrier");
        parameter.addString(3, "310260");
        parameter.addString(4, base + "provisioning");
        parameter.addString(4, base + "credentials");
        metadata.addProtoBuf(4, parameter);
        // The saved parameter is cached in a static; tearDown saves an empty set to undo it.
        new BillingParametersService().saveBillingParameters(mApp,
                new BillingParameter.BillingParameterSet(metadata));

        CarrierChannelActivity channel = start(CarrierChannelActivity.class,
                new Intent(mApp, CarrierChannelActivity.class));
        // Provisioning runs from the channel screen, which must show its asset list first.
        TestHosts.waitForShown(channel, R.id.asset_list);
        assertEquals(View.VISIBLE, channel.findViewById(R.id.asset_list).getVisibility());
        final BillingDatabase billing = ServiceLocator.getBillingDatabase();
        new CarrierProvisioningAction(billing, ServiceLocator.getRadioHttpClient())
                .runAction(channel);
        // Provisioning answers in the background, so the test waits for the local billing data to
        // be marked provisioned.
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return billing.getLocalBillingData().isProvisioned();
            }
        });
        assertTrue(billing.getLocalBillingData().isProvisioned());
        return billing;
    }

    /**
     * Every screen gets ACTION_VIEW with the asset id and a transaction id of "txn-" followed by
     * that id.
     */
    private Intent intent(Class<? extends Activity> screen) {
        return new Intent(Intent.ACTION_VIEW).setClass(mApp, screen)
                .putExtra("assetid", mAssetId).putExtra("transaction_id", "txn-" + mAssetId);
    }

    /** Creates the screen as the system would; the test then waits for what it needs. */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the screen through creation, start and resume before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }


    /**
     * Uses peek so the recorded intent stays queued for the caller's getNextStartedActivity.
     */
    private static void waitForStarted(final Activity screen) {
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
    }

    /** The latest dialog shows the message. */
    private static void waitForMessage(final String text) {
        TestHosts.waitFor(new TestHosts.Condition() {
            public boolean holds() {
                // Checks for a null dialog and message view, since no dialog may be showing yet.
                Dialog dialog = ShadowDialog.getLatestDialog();
                TextView message =
                        dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
                return message != null && text.equals(message.getText().toString());
            }
        });
    }

    /**
     * Fills the whole card form with valid values; only the number and CVC vary between tests.
     */
    private static void fillCard(Activity add, String number, String cvc) {
        set(add, R.id.cc_box, number);
        set(add, R.id.expiration_date_entry_1st, "12");
        set(add, R.id.expiration_date_entry_2nd, "39");
        set(add, R.id.cvc_entry, cvc);
        set(add, R.id.name_entry, "Alex Buyer");
        set(add, R.id.address1, "1 Main St");
        set(add, R.id.city, "Springfield");
        set(add, R.id.state_entry, "IL");
        set(add, R.id.zip_entry, "62701");
        set(add, R.id.phone_number, "5551234567");
    }

    private static void set(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the dialog's standard android.R.id.message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
