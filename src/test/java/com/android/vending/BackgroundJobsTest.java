/*
 * Drives three background duties of VendingApplication under Robolectric: the heartbeat sent
 * through a bound service, the crash logger that writes reports and then passes crashes on, and
 * the service that holds a wake lock while an asset downloads. The tests share process-wide state:
 * the service locator, the default uncaught-exception handler and the current application. Each
 * test resets or restores that state afterwards. Shadows play the host: a bound stub counts
 * heartbeats, and started services are built and run by hand.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.model.LocalAssetInfo;
import com.google.android.gtalkservice.GTalkServiceConstants;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** Heartbeat, crash logs and the download wake lock. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    @After
    public void tearDown() {
        // Runs after every test because the crash test creates its own application and the
        // wake-lock test writes into the database the locator hands out.
        ServiceLocator.reset();
    }

    @Test
    public void heartbeatBindsFirstThenSendsOncePerInterval() {
        VendingApplication app = (VendingApplication) RuntimeEnvironment.getApplication();
        // A single-element array lets the anonymous stub count heartbeats while the test reads the
        // count after each request.
        final int[] beats = {0};
        // Any bind to GTALK_SERVICE_COMPONENT is answered with this stub, whose default connection
        // counts every heartbeat sent through it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                GTalkServiceConstants.GTALK_SERVICE_COMPONENT, new IGTalkService.Stub() {
                    public IGTalkConnection getDefaultConnection() {
                        return new IGTalkConnection() {
                            public void sendHeartbeat() {
                                beats[0]++;
                            }
                        };
                    }
                });
        GTalkServiceHelper helper = app.getGTalkServiceHelper();
        // The first request returns true yet sends nothing; idling the main looper delivers the
        // bind, and still no beat is counted.
        assertTrue(helper.requestSendHeartbeat());
        ShadowLooper.idleMainLooper();
        assertEquals(0, beats[0]);
        // Now bound, but the interval since the last heartbeat has not passed, so the request is
        // refused.
        assertFalse(helper.requestSendHeartbeat());
        // Back-dates the last heartbeat by 120001 ms, just over two minutes, so the next request
        // is due and sends exactly one beat.
        app.getSharedPreferences("vending_preferences", 0).edit()
                .putLong(GTalkServiceHelper.PREF_LAST_HEARTBEAT_TIMESTAMP,
                        System.currentTimeMillis() - 120001).commit();
        assertTrue(helper.requestSendHeartbeat());
        assertEquals(1, beats[0]);
    }

    @Test
    public void crashIsLoggedToFilesKeepingTenThenHandedOn() throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = {null};
        // Twelve old logs with modification times 1000 to 12000 ms; with the new crash log that
        // makes 13, and keeping ten removes the three oldest, crash_old0 to crash_old2.
        File dir = new File(host.getFilesDir(), "market2_crash_logs");
        dir.mkdirs();
        for (int i = 0; i < 12; i++) {
            File old = new File(dir, "crash_old" + i + ".log");
            Files.write(old.toPath(), new byte[] {1});
            old.setLastModified(1000L * (i + 1));
        }
        try {
            // A fresh application installs its logger over the handler the system had before.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    handedOn[0] = e;
                }
            });
            // A new application must install its logger on top of the stub handler set above, so
            // the locator is reset and onCreate runs here instead of reusing the test's own
            // application.
            ServiceLocator.reset();
            VendingApplication app = new VendingApplication();
            app.setContext(host.getBaseContext());
            app.onCreate();
            RuntimeException crash = new RuntimeException("boom");
            // Simulates a crash by calling whatever handler is now the default, which is the
            // application's logger.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handedOn[0]);
            String report = new String(Files.readAllBytes(new File(dir, "last_crash.txt").toPath()), "UTF-8");
            assertTrue(report.contains("Package: com.android.vending"));
            assertTrue(report.contains("java.lang.RuntimeException: boom"));
            // Ten logs (crash_old3 to crash_old11 plus the new one) and last_crash.txt make 11
            // entries.
            assertEquals(11, dir.list().length);
            assertFalse(new File(dir, "crash_old0.log").exists());
            assertFalse(new File(dir, "crash_old2.log").exists());
            assertTrue(new File(dir, "crash_old3.log").exists());
        } finally {
            // Restores the handler and the current application so later tests see the test's own
            // instance again.
            Thread.setDefaultUncaughtExceptionHandler(installed);
            VendingApplication.setVendingApplication((VendingApplication) host);
        }
    }

    @Test
    public void wakeLockHeldOnlyWhileAnAssetDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        db.insertAsset(new LocalAssetInfo("a1", LocalAssetInfo.AssetState.DOWNLOADING, 0, 0, 0, 0,
                10, 0, "com.example.notes", Uri.EMPTY, false, "", null, 1, null));
        // sync only starts the service; the last started intent is taken and run by hand, as the
        // host would run it.
        DownloadWakeLockService.sync(app);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent sync = started.get(started.size() - 1);
        assertEquals(DownloadWakeLockService.class.getName(), sync.getComponent().getClassName());

        // Building the service with that intent and running one start command acquires the wake
        // lock while the row is DOWNLOADING.
        ServiceController<DownloadWakeLockService> service =
                Robolectric.buildService(DownloadWakeLockService.class, sync).create().startCommand(0, 1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("vending:download_background", shadowOf(lock).getTag());

        // Once no asset is downloading, the next start command releases the lock and the service
        // stops itself.
        db.updateStateOfAsset("a1", "com.example.notes", LocalAssetInfo.AssetState.INSTALLED, null, 1L);
        service.startCommand(0, 2);
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
