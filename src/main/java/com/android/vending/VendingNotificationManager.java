/*
 * Posts and cancels status-bar notifications for assets: error and server messages, download
 * progress and ready-to-install prompts. Each asset maps to one notification id from its id's
 * hash, so a newer notification for an asset replaces the older one. Progress notifications are
 * cached per asset and reused, and updates that would not change the display are dropped through a
 * per-asset token. Any regular notification or hide for an asset first discards that cached
 * progress state. Error messages go to an open asset info screen as a dialog instead, unless a
 * home-screen click is requested.
 */
package com.android.vending;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RemoteViews;

import com.android.vending.controller.ActivityAccessor;
import com.android.vending.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class VendingNotificationManager {

  public static final int IC_WARNING = android.R.drawable.stat_sys_warning;
  public static final int IC_INSTALLED = 2130837564;
  /**
   * Step of 256 KiB for unknown-size downloads: a new progress update is posted only when the byte
   * count crosses into another step.
   */
  private static final long INDETERMINATE_PROGRESS_STEP_BYTES = 256 * 1024;
  /**
   * Reused progress notifications keyed by asset id, so each update only refreshes the cached
   * RemoteViews; every access synchronizes on this map.
   */
  private final Map<String, Notification> mProgressNotifications =
      new HashMap<String, Notification>();
  /**
   * Last token posted per asset, compared by shouldSkipProgressUpdate to drop updates that would
   * look identical.
   */
  private final Map<String, Integer> mLastProgressTokens = new HashMap<String, Integer>();

  public void showAssetError(String assetId, String tickerText, String notificationTitle,
      String notificationMessage, String alertDialogTitle,
      String alertDialogMessage) {
    // By default the click never leads to the home screen
    showAssetError(assetId, tickerText, notificationTitle, notificationMessage, alertDialogTitle,
        alertDialogMessage, false);
  }

  /**
   * With allowHomeScreen set, a notification is always posted and its click opens
   * AssetBrowserActivity. Otherwise a notification is posted only when no info activity is open
   * for the asset. When one is open, the message is shown there as a dialog.
   */
  public void showAssetError(String assetId, String tickerText, String notificationTitle,
      String notificationMessage, final String alertDialogTitle,
      final String alertDialogMessage, boolean allowHomeScreen) {
    VendingApplication application = ServiceLocator.getVendingApplication();
    final ActivityAccessor assetInfoActivity = application.getAssetInfoActivity(assetId);
    if (allowHomeScreen || assetInfoActivity == null) {
      Intent clickIntent = createMessageClickIntent(application, assetId, alertDialogTitle, alertDialogMessage, allowHomeScreen);
      showNotification(application, clickIntent, assetId, tickerText, notificationTitle,
          notificationMessage, IC_WARNING);
    } else {
      // Cancels the asset's notification and progress state before the dialog, so a stale
      // notification does not stay behind.
      hideNotification(ServiceLocator.getVendingApplication(), assetId);
      assetInfoActivity.postRunnable(new Runnable() {
        public void run() {
          assetInfoActivity.displayAlertMessage(alertDialogTitle, alertDialogMessage);
        }
      });
    }
  }

  /**
   * Same routing as showAssetError, but the home-screen click is chosen when assetId is null,
   * which also posts under notification id 0.
   */
  public void showServerNotification(String assetId, String tickerText, String notificationTitle,
      String notificationMessage, final String alertDialogTitle,
      final String alertDialogMessage) {
    boolean allowClickHome = assetId == null;
    VendingApplication application = ServiceLocator.getVendingApplication();
    final ActivityAccessor assetInfoActivity = application.getAssetInfoActivity(assetId);
    if (allowClickHome || assetInfoActivity == null) {
      Intent clickIntent = createMessageClickIntent(application, assetId, alertDialogTitle, alertDialogMessage, allowClickHome);
      showNotification(application, clickIntent, assetId, tickerText, notificationTitle,
          notificationMessage, IC_WARNING);
    } else {
      hideNotification(application, assetId);
      assetInfoActivity.postRunnable(new Runnable() {
          public void run() {
            assetInfoActivity.displayAlertMessage(alertDialogTitle, alertDialogMessage);
          }
        });

    }
  }

  public void showNotification(Context ctx, Intent clickIntent, String assetId, String tickerText,
      String title, String message, int icon) {
    showNotification(ctx, clickIntent, assetId, tickerText, title, message, icon, true, false);
  }

  /**
   * Negative byte counts become 0, and any maxBytes below -1 becomes -1. A maxBytes of 0 or less
   * means the total is unknown and gives an indeterminate bar.
   */
  public void showDownloadProgress(Context ctx, String assetId, String title,
      long currentBytes, long maxBytes) {
    currentBytes = Math.max(0, currentBytes);
    maxBytes = Math.max(-1, maxBytes);
    String message = buildDownloadProgressMessage(ctx, currentBytes, maxBytes);
    // The message is built before this check, but nothing is posted when the token matches the
    // last update.
    if (shouldSkipProgressUpdate(assetId, currentBytes, maxBytes)) {
      return;
    }
    showProgressNotification(ctx, createDefaultClickIntent(ctx, assetId), assetId,
        title, message, android.R.drawable.stat_sys_download, currentBytes, maxBytes);
  }

  private String buildDownloadProgressMessage(Context ctx, long currentBytes, long maxBytes) {
    if (maxBytes <= 0) {
      return ctx.getString(R.string.notification_download_progress_indeterminate,
          Formatter.formatFileSize(ctx, currentBytes));
    }

    // Example: 5,000,000 of 20,000,000 bytes gives 25. The min caps the result at 100 if current
    // exceeds max.
    int progressPct = (int) Math.min(100, (currentBytes * 100) / maxBytes);
    // API level 10 and below get the compact template; both receive percent, current size and
    // total size.
    int progressTemplate = Build.VERSION.SDK_INT <= 10
        ? R.string.notification_download_progress_message_compact
        : R.string.notification_download_progress_message;
    return ctx.getString(progressTemplate,
        progressPct, Formatter.formatFileSize(ctx, currentBytes),
        Formatter.formatFileSize(ctx, maxBytes));
  }

  public void showReadyToInstallNotification(Context ctx, String assetId, String title,
      Intent installIntent) {
    String message = ctx.getString(R.string.notification_ready_to_install_message);
    // The ready message serves as ticker, body and alert text. The notification clears on click,
    // is not ongoing and plays the default sound.
    showNotification(ctx, installIntent, assetId, message, title, message,
        R.drawable.stat_sys_install_complete, true, false, message, true);
  }

  private void showNotification(Context ctx, Intent clickIntent, String assetId, String tickerText,
      String title, String message, int icon, boolean clickToClear, boolean ongoing) {
    showNotification(ctx, clickIntent, assetId, tickerText, title, message, icon, clickToClear,
        ongoing, tickerText);
  }

  private void showNotification(Context ctx, Intent clickIntent, String assetId, String tickerText,
      String title, String message, int icon, boolean clickToClear, boolean ongoing,
      String alertText) {
    showNotification(ctx, clickIntent, assetId, tickerText, title, message, icon, clickToClear,
        ongoing, alertText, false);
  }

  private void showNotification(Context ctx, Intent clickIntent, String assetId, String tickerText,
      String title, String message, int icon, boolean clickToClear,
      boolean ongoing, String alertText, boolean withDefaultSound) {
    // Posting here replaces any progress notification under the same id. The cached progress
    // Notification and token are dropped, so a later download starts with a fresh notification and
    // its first update is not skipped.
    clearProgressNotificationState(assetId);
    if (clickIntent == null) {
      clickIntent = createDefaultClickIntent(ctx, assetId);
    }

    String pendingIntentIdStr = "";
    // Dialog-click intents get a request code from asset id plus title, so different messages for
    // one asset get separate PendingIntents and do not share extras. All other intents for an
    // asset share one request code.
    if (assetId == null) {
      pendingIntentIdStr = "";
    } else if (clickIntent.hasExtra("message_title")) {
      // If this is click for dialog, give it a unique id
      pendingIntentIdStr = assetId + clickIntent.getStringExtra("message_title");
    } else {
      // Otherwise all notifications for asset share the same click intent
      pendingIntentIdStr = assetId;
    }

    // A null asset id uses the hash of the empty string as request code, while its notification id
    // is 0 from getNotificationIdForAsset.
    PendingIntent pi = PendingIntent.getActivity(ctx, pendingIntentIdStr.hashCode(),
        clickIntent, PendingIntent.FLAG_ONE_SHOT);
    Notification n = buildNotification(ctx, pi, alertText, title, message, icon, clickToClear,
        ongoing);
    if (withDefaultSound) {
      n.defaults |= Notification.DEFAULT_SOUND;
    }
    NotificationManager nm =
      (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // Progress, regular and hide calls all derive the same id, which is what lets them replace or
    // cancel each other.
    int notificationId = getNotificationIdForAsset(assetId);
    nm.notify(notificationId, n);
    Log.d("Showing notification: [AssetID=%s, NotificationID=%d, Title=%s, Message=%s]",
        assetId, notificationId, title, message);
  }

  private void showProgressNotification(Context ctx, Intent clickIntent, String assetId,
      String title, String message, int icon, long currentBytes, long maxBytes) {
    if (clickIntent == null) {
      clickIntent = createDefaultClickIntent(ctx, assetId);
    }

    // Uses the asset id alone as request code, the same as non-dialog notifications for that
    // asset.
    String pendingIntentIdStr = assetId == null ? "" : assetId;
    PendingIntent pi = PendingIntent.getActivity(ctx, pendingIntentIdStr.hashCode(),
        clickIntent, PendingIntent.FLAG_ONE_SHOT);
    Notification n = buildProgressNotification(ctx, assetId, pi, title, message, icon,
        currentBytes, maxBytes);
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    int notificationId = getNotificationIdForAsset(assetId);
    nm.notify(notificationId, n);
    Log.d("Showing progress notification: "
        + "[AssetID=%s, NotificationID=%d, Title=%s, Message=%s]",
        assetId, notificationId, title, message);
  }

  public void hideNotification(Context ctx, String assetId) {
    clearProgressNotificationState(assetId);
    NotificationManager nm =
      (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(getNotificationIdForAsset(assetId));
  }

  /**
   * A null asset id maps to 0; otherwise the string hash is used, so different ids with equal
   * hashes share a slot.
   */
  protected int getNotificationIdForAsset(String assetId) {
    return assetId == null ? 0 : assetId.hashCode();
  }

  private Notification buildNotification(Context ctx, PendingIntent pendingIntent,
      String alertText, String title, String message, int icon, boolean clickToClear,
      boolean ongoing) {
    // alertText becomes the ticker text, timestamped now.
    Notification n = new Notification(icon, alertText, System.currentTimeMillis());
    if (clickToClear) {
      n.flags |= Notification.FLAG_AUTO_CANCEL;
    }
    if (ongoing) {
      n.flags |= Notification.FLAG_ONGOING_EVENT;
    }

    // getMethod throws when the platform lacks the method, and invoke can throw as well; the catch
    // handles both, and the title and message are then not applied.
    try {
      // Invoked reflectively; on failure only the content intent is set
      Method setLatestEventInfo = Notification.class.getMethod("setLatestEventInfo",
          Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
      setLatestEventInfo.invoke(n, ctx, title, message, pendingIntent);
    } catch (Exception e) {
      Log.w("Unable to populate notification content.", e);
      n.contentIntent = pendingIntent;
    }
    return n;
  }

  private Notification buildProgressNotification(Context ctx, String assetId,
      PendingIntent pendingIntent, String title, String message, int icon, long currentBytes,
      long maxBytes) {
    // Returns the cached notification for this asset when present, so repeated updates mutate one
    // object.
    Notification n = getOrCreateProgressNotification(ctx, assetId, pendingIntent, icon);
    // Reassigned on every update because a cached notification still holds the intent from its
    // creation.
    n.contentIntent = pendingIntent;

    RemoteViews views = n.contentView;
    boolean compactProgress = Build.VERSION.SDK_INT <= 10;
    String progressText = compactProgress
        ? buildCompactDownloadLabel(ctx, currentBytes, maxBytes)
        : buildDownloadPercentLabel(ctx, currentBytes, maxBytes);
    views.setImageViewResource(R.id.notification_icon, R.drawable.ic_menu_my_downloads);
    views.setTextViewText(R.id.notification_title, title);
    // In compact mode the status line is emptied and hidden, and the percent view carries both the
    // percentage and the sizes.
    views.setTextViewText(R.id.notification_status, compactProgress ? "" : message);
    views.setTextViewText(R.id.notification_percent, progressText);
    views.setViewVisibility(R.id.notification_percent, View.VISIBLE);
    views.setViewVisibility(R.id.notification_status, compactProgress ? View.GONE : View.VISIBLE);

    // Unknown total: a spinning indeterminate bar with no position.
    if (maxBytes <= 0) {
      views.setProgressBar(R.id.notification_progress, 100, 0, true);
    } else {
      // Example: 300 of 1,200 bytes gives 25 on a 0–100 bar.
      int progress = (int) Math.min(100, Math.max(0, currentBytes) * 100 / maxBytes);
      views.setProgressBar(R.id.notification_progress, 100, progress, false);
    }
    n.contentView = views;
    return n;
  }

  /**
   * Returns a percentage when the total is known, else just the downloaded size.
   */
  private String buildDownloadPercentLabel(Context ctx, long currentBytes, long maxBytes) {
    if (maxBytes > 0) {
      int progressPct = (int) Math.min(100, Math.max(0, currentBytes) * 100 / maxBytes);
      return progressPct + "%";
    }
    return Formatter.formatFileSize(ctx, Math.max(0, currentBytes));
  }

  /**
   * For a known total this gives the percent label, two spaces, then current size "/" total size;
   * otherwise only the current size.
   */
  private String buildCompactDownloadLabel(Context ctx, long currentBytes, long maxBytes) {
    long safeCurrentBytes = Math.max(0, currentBytes);
    if (maxBytes > 0) {
      return buildDownloadPercentLabel(ctx, safeCurrentBytes, maxBytes) + "  "
          + Formatter.formatFileSize(ctx, safeCurrentBytes) + "/"
          + Formatter.formatFileSize(ctx, maxBytes);
    }
    return Formatter.formatFileSize(ctx, safeCurrentBytes);
  }

  /**
   * Null asset ids always get a new notification that is never cached.
   */
  private Notification getOrCreateProgressNotification(Context ctx, String assetId,
      PendingIntent pendingIntent, int icon) {
    synchronized (mProgressNotifications) {
      Notification n = assetId == null ? null : mProgressNotifications.get(assetId);
      if (n == null) {
        // No ticker and time 0. Ongoing keeps it from being swiped away, and only-alert-once keeps
        // repeated notify calls from alerting again.
        n = new Notification(icon, null, 0);
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        n.contentIntent = pendingIntent;
        n.contentView = new RemoteViews(ctx.getPackageName(), R.layout.notification_download_progress);
        if (assetId != null) {
          mProgressNotifications.put(assetId, n);
        }
      }
      return n;
    }
  }

  /**
   * Null asset ids are never throttled. A completed download (current at or past a positive max)
   * is always posted, so the final update is shown even if its token repeats.
   */
  private boolean shouldSkipProgressUpdate(String assetId, long currentBytes, long maxBytes) {
    if (assetId == null) {
      return false;
    }

    int progressToken = buildProgressToken(currentBytes, maxBytes);
    synchronized (mLastProgressTokens) {
      Integer lastToken = mLastProgressTokens.get(assetId);
      boolean complete = maxBytes > 0 && currentBytes >= maxBytes;
      if (!complete && lastToken != null && lastToken.intValue() == progressToken) {
        return true;
      }
      mLastProgressTokens.put(assetId, progressToken);
      return false;
    }
  }

  /**
   * Known total: percent, e.g. 3,000 of 10,000 gives 30. Unknown total: the 256 KiB step index,
   * e.g. 614,400 bytes / 262,144 gives 2, capped at Integer.MAX_VALUE.
   */
  private int buildProgressToken(long currentBytes, long maxBytes) {
    if (maxBytes > 0) {
      return (int) Math.min(100, Math.max(0, currentBytes) * 100 / maxBytes);
    }
    return (int) Math.min(Integer.MAX_VALUE,
        Math.max(0, currentBytes) / INDETERMINATE_PROGRESS_STEP_BYTES);
  }

  /**
   * Also resets the downloader's known progress for the asset; does nothing for a null id.
   */
  private void clearProgressNotificationState(String assetId) {
    if (assetId == null) {
      return;
    }
    AssetDownloader.clearKnownProgress(assetId);
    synchronized (mProgressNotifications) {
      mProgressNotifications.remove(assetId);
    }
    synchronized (mLastProgressTokens) {
      mLastProgressTokens.remove(assetId);
    }
  }

  /**
   * Opens the asset's info screen. NEW_TASK is required to start an activity from a non-activity
   * context, and CLEAR_TOP reuses an existing instance in the task.
   */
  private Intent createDefaultClickIntent(Context ctx, String assetId) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setClass(ctx, AssetInfoActivity.class);
    i.putExtra("assetid", assetId);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_FROM_BACKGROUND);
    return i;
  }

  /**
   * The message_title extra set here is what showNotification checks to give the click a unique
   * request code; the body travels as message_body.
   */
  private static Intent createMessageClickIntent(Context context, String assetId,
      String alertTitle, String alertMessage, boolean allowClickHome) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    if (allowClickHome) {
      i.setClass(context, AssetBrowserActivity.class);
    } else {
      i.setClass(context, AssetInfoActivity.class);
    }
    i.putExtra("assetid", assetId);
    i.putExtra("message_title", alertTitle);
    i.putExtra("message_body", alertMessage);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_FROM_BACKGROUND);
    return i;
  }
}
