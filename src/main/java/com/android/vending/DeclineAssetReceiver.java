/*
 * Handles a decline-asset broadcast: it reads the reason, asset ID, name and notification flag
 * from string extras, logs them, and passes them to the shared AssetDownloader's downloadDeclined.
 */
package com.android.vending;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.vending.util.Log;

public class DeclineAssetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Acknowledge tickles delivered via GTalk.
        if (intent.getAction().equals("android.intent.action.GTALK_DATA_MESSAGE_RECEIVED")) {
            this.setResultCode(Activity.RESULT_OK);
        }

        String decline_reason_str = intent.getStringExtra(Consts.DECLINE_ASSET_REASON_KEY);
        int decline_reason;

        if (decline_reason_str != null) {
            // Integer.valueOf throws NumberFormatException on non-numeric text such as "abc", so a
            // reason that is present must be decimal digits.
            decline_reason = Integer.valueOf(decline_reason_str);
        } else {
            // -1 marks a missing reason.
            decline_reason = -1;
        }
        
        String assetId = intent.getStringExtra(Consts.ASSET_ID_KEY);
        String assetName = intent.getStringExtra(Consts.ASSET_NAME_KEY);
        // parseBoolean gives false for null or for any text other than "true" in any letter case,
        // so a missing flag passes false.
        Boolean showNotification = Boolean.parseBoolean(intent
                .getStringExtra(Consts.SHOW_NOTIFICATION_KEY));

        Log.d("Received DECLINE_ASSET tickle for asset ID %s %s %s", assetId, assetName,
                showNotification.toString());
       
        AssetDownloader assetDownloads = ServiceLocator.getAssetDownloader();
        assetDownloads.downloadDeclined(context, assetId, assetName, decline_reason, showNotification);
    }

}
