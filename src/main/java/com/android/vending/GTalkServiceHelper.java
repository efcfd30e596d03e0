/*
 * Sends GTalk heartbeats at most once per interval and binds to the GTalk service on demand.
 * requestSendHeartbeat measures the time since a timestamp kept in the "vending_preferences"
 * shared preferences, compares it with an interval read from a GService setting, and stores the
 * new time before it tries to send. Binding is asynchronous: the connection callback fills
 * mGTalkService, so a call made while that field is null only starts a bind and sends nothing.
 */
package com.android.vending;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.util.Log;
import com.android.vending.util.Util;
import com.google.android.gtalkservice.GTalkServiceConstants;
import com.google.android.gtalkservice.IGTalkConnection;
import com.google.android.gtalkservice.IGTalkService;

/**
 * Helper class that connects with the GTalk service in order to send heartbeat signals.
 */
public class GTalkServiceHelper {

    /**
     * The interval between GTalk heartbeats. 120000 milliseconds = 2 minutes.
     */
    private static final long DEFAULT_HEARTBEAT_INTERVAL_MILLIS = 120000;

    /**
     * Preference key for the wall-clock millis of the last heartbeat attempt. When the key is
     * missing, 0 is read, so the first call normally passes the interval check.
     */
    public static final String PREF_LAST_HEARTBEAT_TIMESTAMP = "MARKET_LAST_HEARTBEAT_TIMESTAMP";

    /**
     * Set by onServiceConnected, and cleared on disconnect or unbind. While it is null, no
     * heartbeat can be sent.
     */
    private IGTalkService mGTalkService;

    /**
     * True only after bindService succeeded. unbindService checks it so it only unbinds a
     * connection that was actually bound.
     */
    private boolean mBound;

    private final Context mContext;

    public GTalkServiceHelper(Context context) {
        mContext = context;
    }

    public void unbindService() {
        if (mBound) {
            mContext.unbindService(mGTalkServiceConnection);
            mBound = false;
            mGTalkService = null;
        }
    }

    /**
     * Send a heartbeat if enough time has passed.
     *
     * @return True if enough time has passed since the last heart beat.
     */
    public boolean requestSendHeartbeat() {
        long timeNow = System.currentTimeMillis();
        // Example: with the default 120000 ms interval, a last time of 1,000,000 and a current
        // time of 1,100,000 give 100,000 elapsed, so the method returns false without touching the
        // service.
        long timeSinceLastHeartbeat = timeNow - getLastHeartbeatTimestamp();
        if (timeSinceLastHeartbeat < getHeartbeatIntervalMs(mContext)) {
            return false;
        }

        // The timestamp is stored before the send, so an attempt that finds no connection still
        // counts, and the next try waits a full interval.
        setLastHeartbeatTimestamp(timeNow);
        IGTalkConnection gTalkConnection = getGTalkConnection();
        if (gTalkConnection != null) {
            try {
                gTalkConnection.sendHeartbeat();
            } catch (RemoteException e) {
                Log.e("RemoteException using service connection");
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException using service connection");
            }
        }
        // True means the interval had elapsed, not that the heartbeat reached the service.
        return true;
    }

    protected void bindService() {
        Intent startIntent = new Intent();
        startIntent.setComponent(GTalkServiceConstants.GTALK_SERVICE_COMPONENT);
        // mBound is set only when the system accepted the bind. The service object itself arrives
        // later in onServiceConnected.
        if (!mContext.bindService(startIntent, mGTalkServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.w("Failed to bind service");
        } else {
            mBound = true;
        }
    }

    /**
     * Drops the current binding when a service object is held, then binds again.
     */
    private void rebindService() {
        if (mGTalkService != null) {
            unbindService();
        }
        bindService();
    }

    private IGTalkConnection getGTalkConnection() {
        if (mGTalkService == null) {
            // not connected: bind again, no connection for this call
            rebindService();
            return null;
        }

        // A RemoteException and a null default connection both give null, which
        // requestSendHeartbeat treats as nothing to send.
        IGTalkConnection retVal = null;
        try {
            retVal = mGTalkService.getDefaultConnection();
        } catch (RemoteException ex) {
            Log.e("unable to get service connection, caught ", ex);
        }
        if (retVal == null) {
            Log.e("Unable to get service connection using default connection");
        }
        return retVal;
    }

    private ServiceConnection mGTalkServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName component, IBinder iBinder) {
            mGTalkService = IGTalkService.Stub.asInterface(iBinder);
        }

        public void onServiceDisconnected(ComponentName componentName) {
            mGTalkService = null;
        }
    };

    private SharedPreferences getSharedPreferences() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("vending_preferences",
                Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    private void setLastHeartbeatTimestamp(long timestamp) {
        SharedPreferences.Editor prefEditor = this.getSharedPreferences().edit();
        prefEditor.putLong(PREF_LAST_HEARTBEAT_TIMESTAMP, timestamp);
        // commit writes synchronously, so the new timestamp is stored before the heartbeat call is
        // made.
        prefEditor.commit();
    }

    private long getLastHeartbeatTimestamp() {
        return getSharedPreferences().getLong(PREF_LAST_HEARTBEAT_TIMESTAMP, 0);
    }

    /**
     * Reads the interval from the "vending_heartbeat_frequency_ms" GService setting. A missing,
     * empty or non-numeric value falls back to 120000 ms, while any parsed number, even 0 or a
     * negative one, is used as is.
     */
    protected long getHeartbeatIntervalMs(Context context) {
        String heartbeatIntervalStr = Util.getGServiceString(context,
                "vending_heartbeat_frequency_ms", null);
        if (TextUtils.isEmpty(heartbeatIntervalStr)) {
            return DEFAULT_HEARTBEAT_INTERVAL_MILLIS;
        }

        try {
            return Long.parseLong(heartbeatIntervalStr);
        } catch (NumberFormatException e) {
            return DEFAULT_HEARTBEAT_INTERVAL_MILLIS;
        }
    }
}
