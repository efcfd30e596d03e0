/*
 * Runs network requests off the caller's thread, one at a time, against a shared RequestManager.
 * runRequest wraps a ManagedAsynchRequest in a Runnable and queues it on a single background
 * thread. The Runnable calls doRequest, and on an ApiException or IOException it resets the
 * manager and calls itself again until the retry budget is spent. It then hands the last exception
 * to onException. An auth failure also invalidates the ANDROID and ANDROID_SECURE tokens first.
 */
package com.android.vending;

import com.android.vending.api.ApiException;
import com.android.vending.api.AuthFailureException;
import com.android.vending.api.RequestManager;
import com.android.vending.util.Log;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsynchRequestRunner {

    /**
     * With one worker thread, queued requests run in submission order and never concurrently on
     * this runner, so they don't use mRequestManager at the same time.
     */
    private final Executor executor =
        Executors.newSingleThreadExecutor(new VendingThreadFactory());

    public interface ManagedAsynchRequest {

        public abstract void doRequest(RequestManager mRequestManager) throws
            ApiException, IOException;

        /**
         * Called at most once per runRequest, on the worker thread, only after every attempt has
         * failed, with the exception from the last attempt.
         */
        public abstract void onException(Throwable exception);

    }

    private static class VendingThreadFactory implements ThreadFactory {

        public Thread newThread(Runnable r) {
            return new VendingFactoryThread(r);
        }

        private static class VendingFactoryThread extends Thread {

            public VendingFactoryThread(Runnable r) {
                super(r);
            }

            @Override
            public void run() {
                // The priority is lowered inside the new thread before the queued work starts,
                // because setThreadPriority applies to the calling thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                super.run();
            }
            
        }

    }
    
    private final RequestManager mRequestManager;

    public AsynchRequestRunner(RequestManager requestManager) {
        this.mRequestManager = requestManager;
    }

    public void runRequest(final ManagedAsynchRequest request) {

        executor.execute(new Runnable() {

            // Each runRequest gets its own Runnable and so its own count of attempts. The count is
            // incremented before the check, so failures 1 to 5 retry and the sixth calls
            // onException: six attempts in all.
            private static final int MAX_RETRIES = 5;

            private int mNumTries = 0;

            public void run() {

                runRequestRetryingFailure();

            }

            private void runRequestRetryingFailure() {

                try {
                    // Send the request to the server
                    Throwable exception = null;
                    try {
                        request.doRequest(mRequestManager);
                    } catch (ApiException ae) {

                        // If we got an auth failure from the server, invalidate the auth tokens
                        // so that the user gets re-authenticated.
                        if (ae instanceof AuthFailureException) {
                            Log.e("Got auth failure from server -> invalidating auth tokens.");
                            VendingApplication app = VendingApplication.getVendingApplication();
                            // This runs on the worker thread, so blocking here doesn't block
                            // whoever called runRequest.
                            app.invalidateAuthTokenBlocking(BaseActivity.AuthService.ANDROID);
                            app.invalidateAuthTokenBlocking(BaseActivity.AuthService.ANDROID_SECURE);
                        } else {
                            Log.e("Got ApiException from async request: " + ae.getMessage());
                        }

                        exception = ae;
                        if (mRequestManager != null) {
                            mRequestManager.reset();
                        }
                    } catch (IOException e) {

                        Log.e("Got IOException from async request: " + e.getMessage());

                        exception = e;
                        if (mRequestManager != null) {
                            mRequestManager.reset();
                        }
                    }

                    // Retry on failure; once the retries are used up, let the request handle
                    // the exception.
                    mNumTries++;
                    // A retry recurses at once with no delay. A success leaves exception null,
                    // which ends the chain without calling onException.
                    if (exception != null) {
                        if (mNumTries <= MAX_RETRIES) {
                            runRequestRetryingFailure();
                        } else {
                            request.onException(exception);
                        }
                    }
                } finally {

                    // Runs after every attempt, including after nested retries return. It also
                    // runs when doRequest throws an unchecked exception, which isn't caught here
                    // and leaves run.
                    if (mRequestManager != null) {
                        // Clear the request manager's state after the attempt.
                        mRequestManager.reset();
                    }

                }

            }

        });

    }

}
