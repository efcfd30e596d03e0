/*
 * Sends Store API calls the way the app does: through a service class and a RequestManager built
 * from the app's HTTP client and cache. The targets are the local catalog and Store API servers
 * that TestHosts starts. A queued request goes out only when doRequests runs. After that, the
 * service holds the parsed response and the server holds the decoded request, so each test can
 * check both directions. setUp looks up the id of the catalog asset titled Notes, and every test
 * uses it.
 */
package com.android.vending.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.vending.ServiceLocator;
import com.android.vending.TestHosts;
import com.android.vending.VendingApplication;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.CheckLicenseRequest;
import com.android.vending.model.Comment;
import com.android.vending.model.Country;
import com.android.vending.model.GetAssetRequest;
import com.android.vending.model.ModifyCommentRequest;
import com.android.vending.model.PurchaseInfo;
import com.android.vending.model.PurchaseMetadataRequest;
import com.android.vending.model.PurchaseOrderRequest;
import com.android.vending.model.PurchasePostRequest;
import com.android.vending.model.PurchaseResult;
import com.android.vending.model.RateCommentRequest;
import com.android.vending.model.RefundRequest;
import com.android.vending.model.RefundResponse;
import com.android.vending.model.UninstallReasonRequest;
import com.android.vending.stubs.StoreApiServer;
import com.android.vending.util.Sha1Util;
import com.google.common.io.protocol.ProtoBuf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Store API requests sent the way the app sends them: service, RequestManager, stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreApiTest {
    /**
     * Owns both local servers; tearDown stops them after every test.
     */
    private final TestHosts mHosts = new TestHosts();
    private String mCatalogBase;
    private StoreApiServer mApi;
    private RequestManager mManager;
    private String mNotesId;

    @Before
    public void setUp() throws Exception {
        // Base URL of the catalog server, kept to check the download URL that GetAsset returns.
        mCatalogBase = mHosts.startCatalog();
        // Kept for getReceived, which holds one decoded proto per request in the order the
        // requests were sent.
        mApi = mHosts.startStoreApi();
        // Uses the app's own client and cache manager, so answers from the cache happen as they do
        // in the app; the cache test depends on this.
        mManager = new RequestManager((VendingApplication) RuntimeEnvironment.getApplication(),
                ServiceLocator.getGoogleHttpClient(), ServiceLocator.getCacheManager());
        // If no catalog title equals Notes, mNotesId stays null.
        for (Asset asset : LegacyCatalogSource.queryAssets(new AssetRequest()).getAssets()) {
            if ("Notes".equals(asset.getTitle())) {
                mNotesId = asset.getId();
            }
        }
    }

    @After
    public void tearDown() {
        mHosts.stop();
    }

    @Test
    public void getAssetGivesInstallDetailsAndUnknownAssetRaisesApiException() throws Exception {
        GetAssetService service = new GetAssetService(mManager);
        GetAssetRequest request = new GetAssetRequest();
        request.setAssetId(mNotesId);
        // Queueing sends nothing; the request goes out in the batch that doRequests sends.
        service.queueGetAssetRequest(request);
        mManager.doRequests();

        // Field 1 is the install info. The test expects the id in 2, the title in 3, the AssetType
        // name in 4, the package in 5, the download URL in 6, the SHA-1 value in 7 and the byte
        // length in 8.
        ProtoBuf install = service.getGetAssetResponse().getResponseProto().getProtoBuf(1);
        // A relative path, so the test must run from the project root; the size and hash sent must
        // match this file's bytes.
        byte[] apk = Files.readAllBytes(new File("stubs/catalog/apks/com.example.notes.apk").toPath());
        assertEquals(mNotesId, install.getString(2));
        assertEquals("Notes", install.getString(3));
        assertEquals(Asset.AssetType.APPLICATION, Asset.AssetType.valueOf(install.getString(4)));
        assertEquals("com.example.notes", install.getString(5));
        assertEquals(mCatalogBase + "apks/com.example.notes.apk", install.getString(6));
        assertEquals(apk.length, install.getLong(8));
        assertTrue(Sha1Util.verify(new ByteArrayInputStream(apk), install.getString(7), apk.length));

        // The same service is reused for a second request; an id the server does not know must
        // make doRequests throw ApiException.
        request = new GetAssetRequest();
        request.setAssetId("no-such-asset");
        service.queueGetAssetRequest(request);
        try {
            mManager.doRequests();
            fail("an unknown asset must fail");
        } catch (ApiException expected) {
        }
    }

    @Test
    public void commentsFlagsSpamAndUninstallReasonReachTheServer() throws Exception {
        ModifyCommentService comments = new ModifyCommentService(mManager);
        ModifyCommentRequest review = new ModifyCommentRequest();
        review.setAssetId(mNotesId);
        Comment comment = new Comment();
        comment.setRating(4);
        comment.setBody("Handy");
        review.setComment(comment);
        // The review and the flag travel in one batch but arrive as two received protos, at
        // indices 0 and 1.
        comments.queueModifyComment(review);
        ModifyCommentRequest flag = new ModifyCommentRequest();
        flag.setAssetId(mNotesId);
        flag.setFlagType(ModifyCommentRequest.FlagType.HARMFUL_TO_DEVICE);
        flag.setFlagMessage("Drains the battery");
        comments.queueModifyComment(flag);
        mManager.doRequests();

        RateCommentRequest spam = new RateCommentRequest();
        spam.setAssetId(mNotesId);
        spam.setCreatorId("someone");
        spam.setRating(RateCommentRequest.Rating.SPAM);
        // Each later doRequests runs its own batch, so the received order is review, flag, spam
        // rating, uninstall reason.
        new RateCommentService(mManager).queueRateComment(spam);
        mManager.doRequests();

        UninstallReasonRequest reason = new UninstallReasonRequest();
        reason.setAssetId(mNotesId);
        reason.setReason(UninstallReasonRequest.Reason.NEED_STORAGE);
        new UninstallReasonService(mManager).queueUninstallReasonRequest(reason);
        mManager.doRequests();

        List<ProtoBuf> received = mApi.getReceived();
        assertEquals(4, received.size());
        // The review's field 2 is the comment, with the rating in its field 2 and the body in
        // field 1. The flag carries its rpc id in field 5 and its message in field 6.
        assertEquals(4, received.get(0).getProtoBuf(2).getInt(2));
        assertEquals("Handy", received.get(0).getProtoBuf(2).getString(1));
        assertEquals(ModifyCommentRequest.FlagType.HARMFUL_TO_DEVICE.flagRpcId(),
                received.get(1).getInt(5));
        assertEquals("Drains the battery", received.get(1).getString(6));
        // The rating request carries the creator in field 2 and the rating's rpc id in field 3;
        // the uninstall request carries the reason's rpc id in field 2.
        assertEquals("someone", received.get(2).getString(2));
        assertEquals(RateCommentRequest.Rating.SPAM.getRpcId(), received.get(2).getInt(3));
        assertEquals(UninstallReasonRequest.Reason.NEED_STORAGE.getRpcId(),
                received.get(3).getInt(2));
    }

    @Test
    public void aBatchAnsweredFromTheCacheLeavesTheNextRequestsToBeSent() throws Exception {
        GetCategoriesService categories = new GetCategoriesService(mManager);
        categories.queueRequest();
        mManager.doRequests();
        // The same categories request again, this time answered from the cache; hasResponse shows
        // the service still got its answer.
        categories.queueRequest();
        mManager.doRequests();
        assertTrue(categories.hasResponse());

        UninstallReasonRequest reason = new UninstallReasonRequest();
        reason.setAssetId(mNotesId);
        reason.setReason(UninstallReasonRequest.Reason.NEED_STORAGE);
        // Queued after the batch that the cache answered; the received count of 1 shows that it
        // still reached the Store API.
        new UninstallReasonService(mManager).queueUninstallReasonRequest(reason);
        mManager.doRequests();
        assertEquals(1, mApi.getReceived().size());
    }

    @Test
    public void purchaseIsUnpaidRefundRefusedAndLicenceNotGranted() throws Exception {
        PurchaseMetadataService metadata = new PurchaseMetadataService(mManager);
        PurchaseMetadataRequest metadataRequest = new PurchaseMetadataRequest();
        metadataRequest.requestBillingCountries(true);
        // Metadata and post are queued on different services but sent in one batch.
        metadata.queueGetPurchaseMetadata(metadataRequest);
        PurchasePostService post = new PurchasePostService(mManager);
        post.purchasePost(new PurchasePostRequest("checkout-token", mNotesId));
        mManager.doRequests();

        List<Country> countries = metadata.getPurchaseMetadataResponse().getBillingCountries();
        assertEquals(2, countries.size());
        assertEquals("DE", countries.get(1).getCountryCode());
        assertEquals(PurchaseResult.OK, post.getPurchasePostResponse().getPurchaseResult());
        PurchaseInfo info = post.getPurchasePostResponse().getPurchaseInfo();
        assertEquals(PurchaseInfo.SignupStatus.SIGNED_UP, info.getSignupStatus());
        assertTrue(info.getShoppingCart() != null);

        PurchaseOrderService order = new PurchaseOrderService(mManager);
        // Needs the transaction id from the post response, so it can only be queued after that
        // batch has run.
        order.queuePurchaseOrder(new PurchaseOrderRequest("checkout-token", mNotesId,
                info.getTransactionId(), "instrument-1"));
        RefundService refund = new RefundService(mManager);
        RefundRequest refundRequest = new RefundRequest();
        refundRequest.setAssetId(mNotesId);
        refund.queueRefund(refundRequest);
        CheckLicenseService licence = new CheckLicenseService(mManager);
        CheckLicenseRequest licenceRequest = new CheckLicenseRequest();
        licenceRequest.setPackageName("com.example.notes");
        licenceRequest.setVersionCode(1);
        licenceRequest.setNonce(42L);
        // Order, refund and licence check all travel in one batch; the nonce 42 is an arbitrary
        // value.
        licence.queueCheckLicense(licenceRequest);
        mManager.doRequests();

        assertEquals(PurchaseResult.ERROR_CC_AUTH_FAILED,
                order.getPurchaseOrderResponse().getPurchaseResult());
        assertEquals(RefundResponse.Result.CANNOT_REFUND, refund.getRefundResponse().getResult());
        assertEquals(StoreApiServer.NOT_LICENSED, licence.getCheckLicenseResponse().getResponseCode());
    }
}
