/*
 * Accepts server data messages that are marked as coming from a trusted server and carry the
 * INSTALL_ASSET category, and pairs them with InstallAssetService. The service drops requests
 * whose tickle id is not higher than the one already stored. For each other request with a given
 * asset id, it starts at most one worker thread, which builds a DownloadInfo from the intent's
 * string extras and hands it to the asset downloader. Each request's extras are saved as JSON in
 * shared preferences before its worker starts and removed when the worker ends, so a sticky
 * restart with a null intent replays unfinished requests. The service stops itself once no worker
 * is registered and no saved request remains.
 */
package com.android.vending;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Checkin;
import android.text.TextUtils;

import com.android.vending.model.Asset;
import com.android.vending.model.DownloadInfo;
import com.android.vending.util.Log;
import com.android.vending.util.ServiceBroadcastReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver for GTalk messages instructing the client to install an asset.
 *
 */
public class InstallAssetReceiver extends ServiceBroadcastReceiver {
    /**
     * Key in "vending_preferences" holding the highest tickle id accepted so far; it is read and
     * written only inside the class-wide lock in havePreviouslyHandledIntent.
     */
    public static final String PREF_LAST_TICKLE_ID = "last_tickle_id";

    @Override
    public Class<? extends Service> getServiceClass() {
        return InstallAssetService.class;
    }

    @Override
    public boolean isIntentForMe(Intent intent) {
        // All three checks must pass; an intent without the from_trusted_server extra counts as
        // untrusted and is not handled.
        return intent.getAction().equals("android.intent.action.GTALK_DATA_MESSAGE_RECEIVED")
            && intent.getBooleanExtra("from_trusted_server", false)
            && intent.hasCategory("INSTALL_ASSET");
    }

    // Service that downloads and installs requested assets.
    public static class InstallAssetService extends Service {

      /**
       * Preference key whose value is a JSON object that maps each asset id to an object of that
       * request's saved string extras.
       */
      private static final String PREF_ACTIVE_INSTALL_REQUESTS = "active_install_requests";
      /**
       * Only these extras are saved and restored, so tickle_id is not kept; replayed requests go
       * straight to doInstall and never reach the tickle check.
       */
      private static final String[] PERSISTED_INTENT_KEYS = {
          "assetid",
          "asset_secure",
          "asset_blob_url",
          "asset_name",
          "asset_package",
          "asset_obb_url",
          "asset_signature",
          "asset_size",
          "asset_refundtimeout",
          "asset_type",
          "asset_is_forward_locked"
      };

      /**
       * Maps an asset id to its running worker and is guarded by the service's own monitor through
       * the synchronized methods; an id present here makes beginInstall refuse a second worker,
       * and empty ids are never added.
       */
      private final Map<String, Thread> mWorkerThreads = new HashMap<String, Thread>();

      @Override
      public IBinder onBind(Intent intent) {
          return null;
      }

      @Override
      public void onStart(Intent intent, int startId) {
        // The system passes a null intent when it restarts a sticky service, so saved requests are
        // resumed instead of a new one being read.
        if (intent == null) {
          resumePendingInstalls();
          return;
        }

        String assetId = intent.getStringExtra("assetid");
        // A request already seen by tickle id starts no download and is only logged as a stale
        // failure.
        if (!havePreviouslyHandledIntent(intent)) {
            Checkin.logEvent(getContentResolver(), Checkin.Events.Tag.MARKET_DOWNLOAD,
                    "Requested " + assetId);
            doInstall(intent);
        } else {
            String tickleId = intent.getStringExtra("tickle_id");
            Checkin.logEvent(getContentResolver(), Checkin.Events.Tag.MARKET_INSTALL,
                    "Failure " + assetId + ": Stale install attempt " + tickleId);
            // A stale request adds no work, so the service can stop straight away if no worker or
            // saved request is left.
            maybeStopService();
        }
      }

      @Override
      public int onStartCommand(Intent intent, int flags, int startId) {
          onStart(intent, startId);
          // Restart the service if it gets killed; pending installs are resumed on a null intent.
          return START_STICKY;
      }

      /**
       * Replays every valid saved request through doInstall; beginInstall skips any asset that
       * already has a live worker, and with nothing saved the service stops.
       */
      private void resumePendingInstalls() {
        Map<String, Intent> persistedInstalls = getPersistedInstalls();
        if (persistedInstalls.isEmpty()) {
          stopSelf();
          return;
        }
        for (Intent persistedIntent : persistedInstalls.values()) {
          // doInstall saves the same extras again, which overwrites this asset's entry rather than
          // adding a second one.
          doInstall(persistedIntent);
        }
      }

      /**
       * Each incoming install request may carry a tickle id. The highest tickle id
       * seen so far is kept in the persistent store, so that only one install is
       * started from a given install request.
       * @param intent the intent that has fired
       * @return true if this intent has been processed before or
       *         false if it is a new intent
       */
      private boolean havePreviouslyHandledIntent(Intent intent) {
          boolean previouslySeen = false;
          // A request without a tickle id, or with a blank or non-numeric one, is always treated
          // as new.
          if (!intent.hasExtra("tickle_id")) {
              return false;
          }
          String tickleIdStr = intent.getStringExtra("tickle_id");
          if (tickleIdStr == null || tickleIdStr.trim().length() == 0) {
              return false;
          }
          try {
              long tickleId = Long.parseLong(tickleIdStr);
              // the check of the tickle id and its update in the persistent store
              // must happen atomically.
              synchronized (InstallAssetService.class) {
                  // Uses the application context, not the service, but the same preferences file
                  // that holds the saved install requests.
                  Context context = VendingApplication.getVendingApplication();
                  SharedPreferences preferences = context.getSharedPreferences("vending_preferences",
                          Context.MODE_PRIVATE);
                  long lastTickleId = preferences.getLong(PREF_LAST_TICKLE_ID, 0);
                  // For example, with 41 stored, an incoming 42 is written and returns false,
                  // while a later 42 or 40 returns true; because the default is 0, ids of 0 or
                  // below count as seen even when nothing is stored.
                  if (tickleId > lastTickleId) {
                      SharedPreferences.Editor prefEditor = preferences.edit();
                      prefEditor.putLong(PREF_LAST_TICKLE_ID, tickleId);
                      prefEditor.commit();
                      previouslySeen = false;
                  } else {
                      previouslySeen = true;
                  }
              }
          } catch (NumberFormatException nfe) {
              previouslySeen = false;
          }
          return previouslySeen;
      }

      /**
       * Does nothing if this asset already has a worker. Otherwise it saves the request first, so
       * a kill before the worker ends still leaves it for resumePendingInstalls, and then runs the
       * blocking download on a new thread. The finally block calls finishInstall whether the
       * download succeeds or throws.
       */
      void doInstall(Intent intent) {
          final String assetId = intent.getStringExtra("assetid");
          if (!beginInstall(assetId)) {
              return;
          }
          persistInstall(intent);
          // The flag arrives as a string, and parseBoolean gives true only for "true" in any case,
          // so a missing extra means false.
          final boolean shouldSecure = Boolean.parseBoolean(intent.getStringExtra("asset_secure"));
          final Intent requestIntent = intent;
          final VendingApplication vendingApplication = VendingApplication.getVendingApplication();
          Thread workerThread = new Thread() {
              @Override
              public void run() {
                  try {
                      String assetUrl = getAssetDownloadUrl(requestIntent, shouldSecure);

                      // downloads from the Vending hosts need an auth token
                      String authToken = null;
                      // The token call blocks the worker thread; a null token is only logged, and
                      // the download still goes ahead with it.
                      if (requiresAuthenticatedDownload(assetUrl)) {
                          authToken = vendingApplication.getAuthTokenBlocking(
                                  shouldSecure ? BaseActivity.AuthService.ANDROID_SECURE
                                          : BaseActivity.AuthService.ANDROID);
                          if (authToken == null) {
                              Log.e("Couldn't get an auth token.");
                          }
                      }

                      String assetName = requestIntent.getStringExtra("asset_name");
                      String packageName = requestIntent.getStringExtra("asset_package");
                      String obbUrl = requestIntent.getStringExtra("asset_obb_url");
                      String assetSignature = requestIntent.getStringExtra("asset_signature");

                      String assetSize = requestIntent.getStringExtra("asset_size");
                      if (assetSize == null) {
                        // A missing size is sent on as "-1", which ends up as the suffix of the
                        // signature below.
                        assetSize = "-1";
                      }
                      Long refundTimeout = null;
                      if (requestIntent.hasExtra("asset_refundtimeout")) {
                          try {
                              String refundTimeoutStr = requestIntent
                                      .getStringExtra("asset_refundtimeout");
                              // Long.valueOf also throws NumberFormatException for a null string,
                              // so an extra that is present but null leaves refundTimeout null as
                              // well.
                              refundTimeout = Long.valueOf(refundTimeoutStr);
                          } catch (NumberFormatException e) {
                              // The refund timeout is optional so just ignore the exception.
                          }
                      }
                      // The signature is passed on together with the size as "signature#size".
                      assetSignature += "#" + assetSize;
                      // valueOf needs the exact constant name; a missing or unknown type throws
                      // out of run, and the finally block still removes the saved request and
                      // unregisters the worker.
                      Asset.AssetType assetType = Asset.AssetType.valueOf(
                              requestIntent.getStringExtra("asset_type"));
                      String isForwardLockedStr = requestIntent.getStringExtra("asset_is_forward_locked");
                      boolean isForwardLocked = Boolean.parseBoolean(isForwardLockedStr);
                      DownloadInfo downloadInfo = new DownloadInfo(assetId, packageName,
                              assetSignature, assetName, assetUrl, obbUrl, assetType,
                              isForwardLocked, refundTimeout);
                      String tokenType = null;
                      // The same host test that decided whether to fetch a token decides here
                      // whether a token type is sent, and the secure flag picks the same kind as
                      // the token request.
                      if (requiresAuthenticatedDownload(assetUrl)) {
                          if(shouldSecure) {
                              tokenType = "ANDROIDSECURE";
                          } else {
                              tokenType = "ANDROID";
                          }
                      }
                      ServiceLocator.getAssetDownloader().downloadAndInstall(
                              InstallAssetService.this, downloadInfo, tokenType, authToken);
                  } finally {
                      finishInstall(assetId);
                  }
              }
          };
          // The worker is registered before it starts, so its finishInstall removal always comes
          // after the put and a fast worker cannot leave behind an entry that would block later
          // requests and keep the service alive.
          registerWorker(assetId, workerThread);
          workerThread.start();
      }

      public String getAssetDownloadUrl(Intent intent, boolean shouldSecure) {
          String url = intent.getStringExtra("asset_blob_url");
          if (shouldSecure && !url.startsWith("https:")) {
              url = "https" + url.substring(4);
          }
          return url;
      }

      /**
       * Matches the host part of the URL only.
       */
      private boolean requiresAuthenticatedDownload(String assetUrl) {
          if (assetUrl == null) {
              return false;
          }
          // Only the host is compared, ignoring case; the scheme and path do not matter, and a URL
          // without a host yields null, which matches neither name.
          String host = Uri.parse(assetUrl).getHost();
          return "android.clients.google.com".equalsIgnoreCase(host)
                  || "android_efe.clients.google.com".equalsIgnoreCase(host);
      }

      private synchronized boolean beginInstall(String assetId) {
          if (TextUtils.isEmpty(assetId)) {
              // An empty asset id is always allowed to begin, and registerWorker never records it,
              // so repeated id-less requests all run.
              return true;
          }
          return !mWorkerThreads.containsKey(assetId);
      }

      private synchronized void registerWorker(String assetId, Thread workerThread) {
          if (TextUtils.isEmpty(assetId) || workerThread == null) {
              return;
          }
          mWorkerThreads.put(assetId, workerThread);
      }

      private void finishInstall(String assetId) {
          // The saved entry and the worker registration are both removed before maybeStopService
          // runs, so its check sees this request as finished.
          clearPersistedInstall(assetId);
          unregisterWorker(assetId);
          maybeStopService();
      }

      private synchronized void unregisterWorker(String assetId) {
        if (TextUtils.isEmpty(assetId)) {
          return;
        }
        mWorkerThreads.remove(assetId);
      }

      /**
       * Synchronized on the same monitor as registration, so a worker cannot be added in the
       * middle of this check; both the map and the saved requests must be empty.
       */
      private synchronized void maybeStopService() {
          if (!mWorkerThreads.isEmpty()) {
              return;
          }
          if (!getPersistedInstalls().isEmpty()) {
              return;
          }
          stopSelf();
      }

      private synchronized void persistInstall(Intent intent) {
          if (intent == null) {
              return;
          }
          String assetId = intent.getStringExtra("assetid");
          if (TextUtils.isEmpty(assetId)) {
              return;
          }
          SharedPreferences preferences =
                  getSharedPreferences("vending_preferences", Context.MODE_PRIVATE);
          // The read, change and write of the JSON map happen under the service monitor, shared
          // with clearPersistedInstall, so workers finishing at the same time do not lose each
          // other's entries.
          JSONObject requests = readPersistedRequests(preferences);
          JSONObject requestJson = new JSONObject();
          // Only non-null extras are stored, and a request for an asset id already saved replaces
          // that earlier entry.
          for (String key : PERSISTED_INTENT_KEYS) {
            String value = intent.getStringExtra(key);
            if (value != null) {
              try {
                requestJson.put(key, value);
              } catch (JSONException e) {
                Log.w("Unable to persist install request extra " + key, e);
              }
            }
          }
          try {
            requests.put(assetId, requestJson);
            preferences.edit()
                .putString(PREF_ACTIVE_INSTALL_REQUESTS, requests.toString())
                .commit();
          } catch (JSONException e) {
            Log.w("Unable to persist active install request for " + assetId, e);
          }
      }

      private synchronized void clearPersistedInstall(String assetId) {
          if (TextUtils.isEmpty(assetId)) {
              return;
          }
          SharedPreferences preferences =
                  getSharedPreferences("vending_preferences", Context.MODE_PRIVATE);
          JSONObject requests = readPersistedRequests(preferences);
          requests.remove(assetId);
          SharedPreferences.Editor editor = preferences.edit();
          // When the map is empty the key is removed outright, which readPersistedRequests reads
          // back as an empty object.
          if (requests.length() == 0) {
            editor.remove(PREF_ACTIVE_INSTALL_REQUESTS);
          } else {
            editor.putString(PREF_ACTIVE_INSTALL_REQUESTS, requests.toString());
          }
          editor.commit();
      }

      /**
       * Rebuilds intents from the saved JSON; entries that are not objects, or that lack an asset
       * id or blob URL, are skipped here.
       */
      private Map<String, Intent> getPersistedInstalls() {
          SharedPreferences preferences =
                  getSharedPreferences("vending_preferences", Context.MODE_PRIVATE);
          JSONObject requests = readPersistedRequests(preferences);
          Map<String, Intent> restored = new HashMap<String, Intent>();
          @SuppressWarnings("unchecked")
          Iterator<String> keys = requests.keys();
          while (keys.hasNext()) {
            String assetId = keys.next();
            JSONObject requestJson = requests.optJSONObject(assetId);
            if (requestJson == null) {
              continue;
            }
            Intent restoredIntent = new Intent();
            for (String key : PERSISTED_INTENT_KEYS) {
              // The null fallback is returned only when the key is absent, so absent extras are
              // not put on the rebuilt intent.
              String value = requestJson.optString(key, null);
              if (value != null) {
                restoredIntent.putExtra(key, value);
              }
            }
            if (!TextUtils.isEmpty(restoredIntent.getStringExtra("assetid"))
                && !TextUtils.isEmpty(restoredIntent.getStringExtra("asset_blob_url"))) {
              restored.put(assetId, restoredIntent);
            }
          }
          return restored;
      }

      private JSONObject readPersistedRequests(SharedPreferences preferences) {
        String rawRequests = preferences.getString(PREF_ACTIVE_INSTALL_REQUESTS, null);
        // A missing, empty or unparseable stored value gives an empty object, so callers never
        // receive null.
        if (TextUtils.isEmpty(rawRequests)) {
          return new JSONObject();
        }
        try {
          return new JSONObject(rawRequests);
        } catch (JSONException e) {
          Log.w("Unable to parse persisted install requests.", e);
          return new JSONObject();
        }
      }
    }
}
