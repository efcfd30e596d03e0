/*
 * When the JUnit run starts, sets a process-wide default handler that prints the thread name and
 * stack trace to standard error and returns, so the run carries on.
 */
package com.android.vending;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's part: a device's runtime installs a default uncaught-exception handler before the
 * app starts, and VendingApplication's crash logger hands crashes on to it. Robolectric has none,
 * so the crash logger would end the whole test JVM; this one reports the crash instead.
 */
public class HostUncaughtExceptionHandler extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        // Set before any test runs, so each VendingApplication created later finds it as the
        // handler to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                System.err.println("Uncaught exception in thread " + thread.getName());
                throwable.printStackTrace();
            }
        });
    }
}
