/*
 * Shared harness for the Robolectric tests and the example: it starts a catalog server over
 * stubs/catalog and a store API server on free ports, and overrides the system properties from
 * which the app reads their URLs. waitFor pumps the main looper while polling a condition, because
 * app work runs on worker threads and posts its results back to the main looper. stop must follow
 * every start. It waits for the request runner threads and the AsyncTask serial executor to go
 * quiet and runs the main looper. Then it stops the servers, resets ServiceLocator and clears the
 * cached catalog snapshot.
 */
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;

import com.android.vending.api.LegacyCatalogSource;
import com.android.vending.stubs.CatalogServer;
import com.android.vending.stubs.StoreApiServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Does the host's part for tests and the start example: starts the catalog and store API
 * stand-ins on 127.0.0.1, points the app's settings at them, and waits for queued work to show.
 */
public class TestHosts {
    /**
     * Each server stays null until its start method runs, so stop skips any server that was never
     * started.
     */
    private CatalogServer mCatalog;
    private StoreApiServer mStoreApi;

    public String startCatalog() throws IOException {
        // A relative path, resolved against the working directory of the test run.
        mCatalog = new CatalogServer(new File("stubs/catalog"));
        String base = mCatalog.start(0);
        ShadowSystemProperties.override("vending.catalog_url", base);
        // A device reports background data on; Robolectric's default is off.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        return base;
    }

    public StoreApiServer startStoreApi() throws IOException {
        mStoreApi = new StoreApiServer();
        String base = mStoreApi.start(0);
        // The plain and SSL API URLs point at the same "api" path on one server, and "efe" is
        // served by that server too.
        ShadowSystemProperties.override("vending.api_url", base + "api");
        ShadowSystemProperties.override("vending.api_ssl_url", base + "api");
        ShadowSystemProperties.override("vending.api_efe_url", base + "efe");
        return mStoreApi;
    }

    public void stop() {
        // The app's background tasks post their results to the main looper: let the queued ones
        // end within this test, so that none posts into the next one. The request runners' worker
        // threads wait for their next request once they are done: seen so on two looks in a row,
        // as a request just handed on may not have woken its thread yet.
        waitFor(new Condition() {
            private boolean mIdleBefore;

            public boolean holds() {
                boolean idle = true;
                // Threads are matched by class-name prefix, which also covers nested and anonymous
                // thread classes of AsynchRequestRunner.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getClass().getName().startsWith(AsynchRequestRunner.class.getName())
                            && thread.getState() != Thread.State.WAITING) {
                        idle = false;
                    }
                }
                // Holds only on the second idle poll in a row; a busy poll sets mIdleBefore false,
                // so the count starts over.
                boolean held = idle && mIdleBefore;
                mIdleBefore = idle;
                return held;
            }
        });
        final CountDownLatch drained = new CountDownLatch(1);
        // The serial executor runs one task after another, so this task running means every task
        // queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                drained.countDown();
            }
        });
        try {
            // Gives up after 30 s; the await result is not checked, and the shutdown goes on.
            drained.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Delivers the results that the finished tasks posted to the main looper.
        ShadowLooper.idleMainLooper();
        if (mCatalog != null) {
            mCatalog.stop();
        }
        if (mStoreApi != null) {
            mStoreApi.stop();
        }
        ServiceLocator.reset();
        // The parsed catalog stays in a static for 5 minutes of SystemClock, which restarts with
        // every test: drop it so no test sees another test's catalog.
        try {
            // The field is private static, so reflection is needed; if the field cannot be found
            // the AssertionError makes the failure show instead of tests sharing a catalog.
            Field snapshot = LegacyCatalogSource.class.getDeclaredField("sSnapshot");
            snapshot.setAccessible(true);
            snapshot.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A state that a test waits for. */
    public interface Condition {
        boolean holds();
    }

    /**
     * Runs the main looper until the condition holds: work is done on worker threads and shown
     * through the main looper. The looper's clock moves on with the time waited, as a device's
     * does, so delayed posts run too. After 30 s it returns anyway, and the test's own assertion
     * fails.
     */
    public static void waitFor(Condition condition) {
        long start = System.currentTimeMillis();
        long waited = 0;
        ShadowLooper.idleMainLooper();
        // Polls about every 20 ms; if 45 ms have passed and 20 were already counted, the looper
        // clock moves on by 25 ms, so it keeps pace with wall time and delayed posts fall due.
        while (!condition.holds() && waited < 30000) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Stops waiting when interrupted and keeps the interrupt flag set for the caller.
                return;
            }
            long now = System.currentTimeMillis() - start;
            ShadowLooper.idleMainLooper(now - waited, TimeUnit.MILLISECONDS);
            waited = now;
        }
    }

    /** Waits until the screen shows the view, as it does once its requests have been answered. */
    public static void waitForShown(final Activity screen, final int id) {
        waitFor(new Condition() {
            public boolean holds() {
                // The id must exist in the screen's layout; the view is looked up again on every
                // poll.
                return screen.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    public static void waitForFinishing(final Activity screen) {
        waitFor(new Condition() {
            public boolean holds() {
                return screen.isFinishing();
            }
        });
    }
}
