package com.android.vending;

import android.os.Bundle;

import com.android.vending.model.GetImageResponse;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.PurchaseMetadataResponse;
import com.android.vending.model.PurchasePostResponse;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

/**
 * A base class for activities involved in purchasing items offered by assets.
 */
public class BasePurchaseActivity extends BaseActivity
        implements PurchasePostAction.PurchasePostActionListener {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The request manager comes from application-wide purchase state, so every purchase
        // activity shares the same one.
        mApplication = (VendingApplication) getApplication();

        VendingApplication.PurchaseState purchaseState = mApplication.mPurchaseState;
        mRequestManager = purchaseState.getRequestManager();
    }

    /**
     * Chooses the checkout service from the "vending_use_checkout_qa_service" setting, ignoring
     * case. "true" gives CHECKOUT_QA and "sandbox" gives CHECKOUT_SANDBOX. A missing value or any
     * other value gives CHECKOUT.
     */
    protected AuthService determineCheckoutAuthService() {
        String useQaServiceStr = Util.getGServiceString(
            this, "vending_use_checkout_qa_service", null);
        if ("true".equalsIgnoreCase(useQaServiceStr)) {
            return AuthService.CHECKOUT_QA;
        } else if ("sandbox".equalsIgnoreCase(useQaServiceStr)) {
            return AuthService.CHECKOUT_SANDBOX;
        }
        return AuthService.CHECKOUT;
    }

    /**
     * Called when UI elements dependent on the asset's state, such as the
     * Rate and Install buttons are meant to be updated.  Should be overriden in
     * subclasses.
     *
     * @param assetId the assetId whose state changed
     * @param localAssetState the new state
     */
    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState localAssetState) {
    }

    /**
     * These callbacks do nothing by default, so subclasses override only the ones they need.
     */
    @Override
    public void onPostResponse(PurchasePostResponse postResponse) {
    }

    @Override
    public void onPurchasePostError() {
        // The base class only logs the error.
        Log.e("PurchasePost error");
    }

    @Override
    public void onAssetLoaded() {
    }

    @Override
    public void onImageLoaded(GetImageResponse imageResponse) {
    }

    @Override
    public void onPurchaseMetadataResponse(PurchaseMetadataResponse metadataResponse) {
    }
}
