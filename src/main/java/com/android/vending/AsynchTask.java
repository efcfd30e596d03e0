/*
 * Runs one-off work: each execute starts a new thread at background priority that calls doTask and
 * passes any Throwable, errors included, to onException on that same worker thread.
 */
package com.android.vending;

/**
 * A task run once on its own background thread. Anything thrown by doTask goes to onException.
 */
public abstract class AsynchTask {

    public abstract void doTask() throws Exception;

    public abstract void onException(Throwable exception);

    public void execute() {
        new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    doTask();
                } catch (Throwable t) {
                    onException(t);
                }
            }
        }, "AsynchTask").start();
    }
}
