/*
 * Answers license-check calls from other apps over a binder interface. Each call is wrapped,
 * together with the caller's uid, in an AsynchLicenseChecker and handed to the shared asynch
 * request runner, so the binder call returns without waiting for the server. The checker confirms
 * that the caller owns the named package. It then sends the package name, version code and nonce
 * to the server and reports the result, or one of the error codes below, to the caller's listener.
 */
package com.android.vending.licensing;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.AsynchRequestRunner;
import com.android.vending.ServiceLocator;
import com.android.vending.api.ApiException;
import com.android.vending.api.CheckLicenseService;
import com.android.vending.api.RequestManager;
import com.android.vending.model.CheckLicenseRequest;
import com.android.vending.model.CheckLicenseResponse;
import com.android.vending.util.Log;

import java.io.IOException;

/**
 * Performs ASync checks of licensing data on behalf of applications.
 */
public class LicensingService extends Service {

    /**
     * Error codes passed to the listener in place of a server response code; each such call sends
     * null signed data and a null signature.
     */
    private static final int ERROR_CONTACTING_SERVER = 0x101;
    private static final int ERROR_INVALID_PACKAGE_NAME = 0x102;
    private static final int ERROR_NON_MATCHING_UID = 0x103;

    /**
     * Binder endpoint returned from onBind; its one method only enqueues work and does no checking
     * itself.
     */
    private final ILicensingService.Stub mBinder = new ILicensingService.Stub() {
        // getCallingUid names the sender only while this binder transaction is being handled, so
        // it is read here rather than later on the runner's thread.
        @Override
        public void checkLicense(long nonce, String packageName,
                ILicenseResultListener listener) throws RemoteException {
            // Pass the caller's uid so the checker can verify it owns the package
            ServiceLocator.getAsynchRequestRunner().runRequest(
                    new AsynchLicenseChecker(nonce, packageName,
                            listener, getCallingUid()));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Runs one license check away from the binder thread; every field is fixed at construction
     * from the incoming call.
     */
    private class AsynchLicenseChecker implements AsynchRequestRunner.ManagedAsynchRequest {
        private final long mNonce;
        private final String mPackageName;
        private final ILicenseResultListener mListener;
        private final int mCallingUid;

        public AsynchLicenseChecker(long nonce, String packageName,
                ILicenseResultListener listener, int callingUid) {
            this.mNonce = nonce;
            this.mPackageName = packageName;
            this.mListener = listener;
            this.mCallingUid = callingUid;
        }

        @Override
        public void doRequest(RequestManager manager)
                throws ApiException, IOException {

            // The outer catch covers any listener callback that fails, for instance because the
            // calling process is gone; such failures are only logged.
            try {
                try {
                    final PackageInfo packageInfo =
                        getPackageManager().getPackageInfo(mPackageName, 0);

                    // Rejects a caller asking about a package installed under another uid before
                    // anything is sent to the server.
                    if (packageInfo.applicationInfo.uid != mCallingUid) {
                        mListener.verifyLicense(ERROR_NON_MATCHING_UID, null, null);
                        return;
                    }

                    CheckLicenseRequest licenseRequest = new CheckLicenseRequest();

                    licenseRequest.setPackageName(mPackageName);
                    licenseRequest.setVersionCode(packageInfo.versionCode);
                    licenseRequest.setNonce(mNonce);

                    CheckLicenseService checkLicenseService =
                        new CheckLicenseService(manager);

                    // The request is only queued here; doRequests sends it, and the response can
                    // be read only after that returns.
                    checkLicenseService.queueCheckLicense(licenseRequest);
                    manager.doRequests();

                    CheckLicenseResponse response =
                        checkLicenseService.getCheckLicenseResponse();

                    mListener.verifyLicense(response.getResponseCode(),
                            response.getSignedData(), response.getSignature());
                } catch (PackageManager.NameNotFoundException nnfe) {
                    // Raised by getPackageInfo when no package of that name is installed.
                    mListener.verifyLicense(ERROR_INVALID_PACKAGE_NAME, null, null);
                }
            } catch (RemoteException re) {
                Log.w("Failed to send license information to requesting app", re);
            }
        }

        /**
         * Reports every failure passed in here as ERROR_CONTACTING_SERVER, whatever its type, with
         * null data and a null signature.
         */
        @Override
        public void onException(Throwable e) {
            try {
                mListener.verifyLicense(ERROR_CONTACTING_SERVER, null, null);
            } catch (RemoteException re) {
                Log.w("Failed to tell requesting app about ERROR_CONTACTING_SERVER", re);
            }
        }
    }
}
