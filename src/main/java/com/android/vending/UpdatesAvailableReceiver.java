package com.android.vending;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the number of available updates and shows a notification
 * if there are any and the user allows it.
 */
public class UpdatesAvailableReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The number of available updates.
        String numUpdatesStr = intent.getStringExtra("num_updates");
        // The count arrives as a string extra; a missing or non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        int numUpdates = Integer.valueOf(numUpdatesStr).intValue();

        // And here are the current user's preferences.
        SharedPreferences prefs =
                context.getSharedPreferences("vending_preferences", 0);
        // Users are notified unless they have turned this preference off.
        boolean notifyUserOfUpdates =
                prefs.getBoolean("notify_updates", true);

        // we post the notification only if there are updates and the user preferences allow.
        if (numUpdates > 0 && notifyUserOfUpdates) {
            // Populate general notification variables.
            String appShortName = context.getString(R.string.notification_updates_available_status);
            String contentTitle = context.getString(R.string.notification_updates_available_title);
            // The count picks the plural form and fills the message, so 1 and 5 updates can get
            // different wording.
            String contentText = context.getResources().getQuantityString(
                    R.plurals.notification_updates_available_message, numUpdates, numUpdates);

            // Tapping the notification opens the downloads screen.
            Intent myDownloadsActivityIntent = new Intent(Intent.ACTION_VIEW);
            myDownloadsActivityIntent.setClass(context, MyDownloadsActivity.class);

            ServiceLocator.getVendingNotificationManager().showNotification(context,
                    myDownloadsActivityIntent, "mydownloads",
                    appShortName, contentTitle, contentText,
                    R.drawable.stat_notify_marketplace_update);
        }
    }
}
