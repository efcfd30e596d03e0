/*
 * Runs as one step of an action chain, refreshing the carrier billing provisioning data when it is
 * due. The refresh happens on a background thread, and control passes to the next action right
 * away without waiting for it. Without a billing parameter the step is skipped. Otherwise a
 * request starts only after the stored earliest-next-check time, and only if no data exists and a
 * reboot is detected, or the refresh interval has passed. The earliest-next-check time is pushed
 * forward before each request, and the worker thread may replace it with a server retry-after
 * value.
 */
package com.android.vending;

import android.content.Context;
import android.os.SystemClock;

import com.android.vending.api.BillingDatabase;
import com.android.vending.api.BillingParametersService;
import com.android.vending.api.CarrierService;
import com.android.vending.api.RadioHttpClient;
import com.android.vending.controller.ActivityAccessor;
import com.android.vending.model.BillingParameter;
import com.android.vending.model.CarrierProvisioningResponse;
import com.android.vending.model.LocalBillingData;
import com.android.vending.util.Log;
import com.android.vending.util.RequestIntervalUtil;
import com.android.vending.util.Util;

/**
 * Gets and sets the info about the customers carrier's billing provider.
 */
public class CarrierProvisioningAction implements ChainAction {
    /**
     * Two minutes, 120000 ms, is the default gap before another attempt; the
     * "vending_carrier_prov_retry_ms" service setting can override it.
     */
    private static final long EARLIEST_NEXT_CHECK_DEFAULT = 1000 * 60 * 2;

    private ChainAction mNextAction;

    private BillingDatabase mBillingDatabase;

    private long mStartTime;

    private RadioHttpClient mRadioHttpClient;

    public CarrierProvisioningAction(BillingDatabase billingDatabase,
            RadioHttpClient radioHttpClient) {
        mBillingDatabase = billingDatabase;
        mRadioHttpClient = radioHttpClient;
    }

    @Override
    public void runAction(ActivityAccessor activityAccessor) {
        mStartTime = SystemClock.elapsedRealtime();
        final BillingParameter billingParameter;
        BillingParametersService parameterService = new BillingParametersService();
        Context context = activityAccessor.getContext();
        billingParameter = parameterService.getBillingParameter(context);

        // Devices without a billing parameter never request provisioning; the chain simply moves
        // on.
        if (billingParameter == null) {
            runNextAction(activityAccessor);
            return;
        }
        LocalBillingData data = mBillingDatabase.getLocalBillingData();
        long now = System.currentTimeMillis();
        long lastRetrieved = data.getLastRetrievedTime();
        CarrierProvisioningResponse provisioning = data.getProvisioningData();
        boolean hasData = provisioning != null;
        // If more wall-clock time has passed since the last fetch than the device has been up, a
        // reboot happened in between. For example, last fetch 10 h ago with 3 h uptime gives true,
        // and a last time of 0 is always true.
        boolean detectsReboot = now - lastRetrieved > SystemClock.elapsedRealtime();
        // No request before the scheduled earliest check time.
        boolean afterEarliestPerformTime = now > data.getEarliestNextCheckTime();
        // && binds tighter than ||, so this means afterEarliest && ((!hasData && detectsReboot) ||
        // intervalPassed).
        if(afterEarliestPerformTime && (!hasData && detectsReboot || 
                RequestIntervalUtil.intervalPassed(context,
                        RequestIntervalUtil.IntervalType.PROVISIONING_REFRESH,
                        data.getLastRetrievedTime()))) {
            performProvisioningRequest(activityAccessor, billingParameter);

        }

        // invoke next action in the chain
        runNextAction(activityAccessor);
    }

    /**
     * Start a thread and perform a provisioning request in the background.
     *
     * @param activityAccessor The ActivityAccessor.
     * @param billingParameter The Billing Parameters.
     */
    private void performProvisioningRequest(ActivityAccessor activityAccessor,
            final BillingParameter billingParameter) {
        long retryInterval = Util.getGServiceLong(activityAccessor.getContext(),
                "vending_carrier_prov_retry_ms", EARLIEST_NEXT_CHECK_DEFAULT);
        // Set before the thread starts, so another runAction within the retry gap will not launch
        // a second request, even while this one is still running or after it fails.
        mBillingDatabase.setEarliestNextTime(System.currentTimeMillis() + retryInterval);
        // Start a new thread to perform the provisioning action. 
        new Thread(new Runnable() {
            public void run() {
                try {
                    CarrierService service = new CarrierService(mRadioHttpClient, billingParameter);
                    CarrierProvisioningResponse cpr = service.getProvisioning();
                    mBillingDatabase.setProvisioning(cpr, billingParameter);
                } catch (RadioHttpClient.RetryAfterIOException rafe) {
                    Log.e("RetryAfterIOException: " + rafe.getRetryAfterSeconds());
                    // Retry-after is given in seconds, so 30 becomes now + 30000 ms, replacing the
                    // default gap set before the thread started.
                    mBillingDatabase.setEarliestNextTime(System.currentTimeMillis()
                            + rafe.getRetryAfterSeconds() * 1000);
                } catch (Throwable e) {
                    // Any other failure is only logged, and the earliest-next-check time set
                    // before the thread remains in force.
                    Log.e("Error while trying to retrieve provisioning", e);
                }
            }
        }, "GetProvisioningThread").start();
    }

    public void setNext(ChainAction action) {
        mNextAction = action;
    }

    public void runNextAction(ActivityAccessor activityAccessor) {
        Log.event("CarrierProvisioning completing");
        // A step with no successor ends the chain here.
        if (mNextAction != null) {
            mNextAction.runAction(activityAccessor);
        }
    }
}
