package com.android.vending.util;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards broadcasts accepted by isIntentForMe to the service named by getServiceClass.
 */
public abstract class ServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * @return true iff the passed intent is intended for the ServiceBroadcastReceiver
     */
    public abstract boolean isIntentForMe(Intent intent);

    /**
     * @return the class of the service which will be started by the ServiceBroadcastReceiver
     */
    public abstract Class<? extends Service> getServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Acknowledge incoming GTalk data messages.
        if (intent.getAction().equals("android.intent.action.GTALK_DATA_MESSAGE_RECEIVED")) {
            // setResultCode only takes effect when the broadcast is delivered as ordered.
            this.setResultCode(Activity.RESULT_OK);
        }

        if (isIntentForMe(intent)) {
            // The service receives an explicit intent carrying the original data, type, extras and
            // flags. The action is not copied.
            Intent serviceIntent = new Intent();
            serviceIntent.setDataAndType(intent.getData(), intent.getType());
            serviceIntent.putExtras(intent);
            serviceIntent.setClass(context, getServiceClass());
            serviceIntent.setFlags(intent.getFlags());
            context.startService(serviceIntent);
        }
    }
}
