package com.android.vending;

import com.android.vending.api.ApiException;
import com.android.vending.api.BillingDatabase;
import com.android.vending.api.CarrierService;
import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.api.PurchaseOrderService;
import com.android.vending.api.RequestManager;
import com.android.vending.model.CarrierBillingCredentials;
import com.android.vending.model.CarrierCredentialsResponse;
import com.android.vending.model.CarrierProvisioningResponse;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.LocalBillingData;
import com.android.vending.model.PurchaseOrderRequest;
import com.android.vending.model.PurchaseOrderResponse;

import java.io.IOException;

/**
 * Submits purchase orders, including carrier billed ones.
 */
public class PurchaseOrderAction extends BaseActivity.BaseAction {
    private PurchaseOrderService mService;
    private PurchaseOrderActionListener mListener;
    private String mAuthorizingMessage;
    private PurchaseOrderRequest mRequest;
    private boolean mRequestPerformed;
    private String mAssetId;

    @Override
    public void setActivity(BaseActivity activity) {
        super.setActivity(activity);

        // The service is built once on mActionRequestManager and kept across activity changes.
        // Only the message is reloaded for each activity.
        if (mService == null) {
            mService = new PurchaseOrderService(mActionRequestManager);
        }

        mAuthorizingMessage = activity.getString(R.string.authorizing_purchase);
    }

    public void setListener(PurchaseOrderActionListener listener) {
        this.mListener = listener;
    }

    /**
     * Starts the executing the request stored in the member variable. This is not
     * started immediately, instead it is passed to an asynchronous runner to be
     * executed.
     * @param activity The activity that created this object.
     * @param listener The listener that will receive the object.
     */
    public void start(BaseActivity activity, PurchaseOrderActionListener listener) {
        // Activity and listener are set before super.start, so both are in place when the action
        // runs and reports back.
        setActivity(activity);
        setListener(listener);
        super.start();
    }

    /**
     * Executes an order request on an asynchronous thread pool.
     *
     * @param request The order request to execute.
     * @param activity The activity that created this object.
     * @param listener The listener that wants to be notified when the request is complete.
     */
    public void executeOrderRequest(PurchaseOrderRequest request, BaseActivity activity,
            PurchaseOrderActionListener listener) {
        this.mRequest = request;
        // Marks the response as usable, so displayResults reads it from the service instead of
        // passing null.
        this.mRequestPerformed = true;
        setActivity(activity);
        setListener(listener);

        /*
         * Save the asset id so that if there is an error, we can remove the
         * asset from the database.
         */
        mAssetId = request.getAssetId();

        // A carrier order's runnable must not run this order.
        setActionRunnable(null);
        start();
    }

    /**
     * Executes a carrier billing order request on an asynchronous thread pool.
     *
     * It will request authentication from carrier.
     *
     * @param request The order request to execute.
     * @param activity The activity that created this object.
     * @param listener The listener that wants to be notified when the request is complete.
     * @param carrierService CarrierService.
     * @param localBillingData LocalBillingData.
     * @param billingDatabase BillingDatabase.
     */
    public void executeCarrierBillingOrderRequest(
            final PurchaseOrderRequest request, BaseActivity activity,
            PurchaseOrderActionListener listener, final CarrierService carrierService,
            final LocalBillingData localBillingData, BillingDatabase billingDatabase) {

        this.mRequest = request;
        this.mRequestPerformed = true;
        setActivity(activity);
        setListener(listener);

        /*
         * Save the asset id so that if there is an error, we can remove the
         * asset from the database.
         */
        mAssetId = request.getAssetId();

        // The anonymous runnable below can capture only final locals, so the parameter is copied
        // into one.
        final BillingDatabase capturedBillingDatabase = billingDatabase;
        // Prepare for credentials request and order request.
        ActionRunnable runnable = new ActionRunnable() {
            @Override
            public void run(RequestManager requestManager)
                    throws ApiException, IOException {
                // Stored credentials are used while they are still valid. Otherwise new ones are
                // fetched from the carrier.
                CarrierCredentialsResponse credentials = localBillingData.getProvisioningData()
                        .getCredentialsResponse();
                if (!credentials.isValid(VendingApplication.getVendingApplication())) {
                    credentials = carrierService.getCredentials(
                            localBillingData.getProvisioningData());
                    // If the carrier reports no provisioning, its provisioning data is fetched and
                    // stored, and its credentials are used. Otherwise the new credentials are
                    // saved.
                    if (!credentials.isProvisioned()) {
                        CarrierProvisioningResponse provisioningData =
                            carrierService.getProvisioning();
                        capturedBillingDatabase.setProvisioning(provisioningData, null);
                        credentials = provisioningData.getCredentialsResponse();
                    } else {
                        capturedBillingDatabase.saveCredentials(credentials);
                    }
                }

                // Checked again because refreshed credentials may still be invalid. In that case
                // the queued requests are not sent and the listener receives null.
                if (!credentials.isValid(VendingApplication.getVendingApplication())) {
                    mRequestPerformed = false;
                } else {
                    // Credentials must be attached before doRequests sends the queued order.
                    request.setCredentials(new CarrierBillingCredentials(credentials));
                    requestManager.doRequests();
                }
            }
        };

        setActionRunnable(runnable);
        start();
    }

    /**
     * Executes the request stored in the member variable. This method should be
     * called from an asynchronous thread.
     */
    @Override
    public void prepare() {
        // Only queues the order. It is sent when the request manager runs its requests.
        mService.queuePurchaseOrder(mRequest);
    }

    /**
     * Notifies the listener of the order response. This method will be
     * called from the main thread. If the request was not performed, then call the
     * listener with null for the response.
     */
    @Override
    public void displayResults() {
        if (mRequestPerformed) {
            PurchaseOrderResponse response = mService.getPurchaseOrderResponse();
            mListener.onOrderResponse(response);
        } else {
            mListener.onOrderResponse(null);
        }
        // Cleared after the listener is notified, so getRequest returns null once results are
        // delivered.
        this.mRequest = null;
    }

    /**
     * Returns the order request last used.
     *
     * @return The order request last used.
     */
    public PurchaseOrderRequest getRequest() {
        return mRequest;
    }

    /**
     * @see com.android.vending.BaseActivity.BaseAction#displayWaitingUi()
     */
    @Override
    protected void displayWaitingUi() {
        super.displayWaitingUi();
        // Shown after the base class has set up its waiting state.
        mBaseActivity.showWaitPanel(mAuthorizingMessage);
    }

    /**
     * @see com.android.vending.BaseActivity.BaseAction#hideWaitingUi()
     */
    @Override
    protected void hideWaitingUi() {
        super.hideWaitingUi();
        mBaseActivity.hideWaitPanel();
    }

    /**
     * Clear out the pending state of the asset so that the user can see it
     * again.
     */
    @Override
    public void displayErrorUi(Throwable error) {
        LocalAssetDatabase localAssetDb = ServiceLocator.getLocalAssetDatabase();
        // Uses the asset id saved when the request was executed. The asset is marked uninstalled
        // with the current time.
        localAssetDb.updateStateOfAsset(
                mAssetId, null, LocalAssetInfo.AssetState.UNINSTALLED,
                Long.valueOf(System.currentTimeMillis()));

        super.displayErrorUi(error);
    }

    /**
     * Callback listener for the class.
     */
    public interface PurchaseOrderActionListener {

        /**
         * Called when an order response from the Market server is received.
         * @param response Response from the Market server, or null if the request
         *        was not performed.
         */
        public void onOrderResponse(PurchaseOrderResponse response);
    }

}
