package com.android.vending.util;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Utility module for interacting with the download manager application. These
 * methods extract common behaviours/constants used for interacting with the api
 * exposed by the download manager.
 */
public class DownloadManagerUtil {

  /**
   * Interpretable request for making download requests to the download manager.
   */
  public static class Request {

    private final String mUrl;
    private boolean mVisible;
    private String mNotificationPackage;
    private String mNotificationClass;
    private String mExtras;
    private String mAuthCookieName;
    private String mAuthCookieValue;
    private String mTitle;

    public Request(String url) {
      mUrl = url;
      // New requests are visible unless setVisibleNotification(false) is called.
      mVisible = true;
    }

    public Request setVisibleNotification(boolean isVisible) {
      mVisible = isVisible;
      return this;
    }

    public Request setNotification(String notificationPackage,
        String notificationClass) {
      return setNotification(notificationPackage, notificationClass, null);
    }

    public Request setNotification(String notificationPackage,
        String notificationClass, String extras) {
      mNotificationPackage = notificationPackage;
      mNotificationClass = notificationClass;
      mExtras = extras;
      return this;
    }

    public Request setCookieData(String cookieName, String cookieValue) {
      mAuthCookieName = cookieName;
      mAuthCookieValue = cookieValue;
      return this;
    }

    public Request setTitle(String title) {
      mTitle = title;
      return this;
    }

    private DownloadManager.Request toDownloadManagerRequest() {
      DownloadManager.Request request =
          new DownloadManager.Request(Uri.parse(mUrl));
      request.setTitle(mTitle);
      request.setVisibleInDownloadsUi(mVisible);
      // One flag drives both the downloads UI listing and the notification.
      request.setNotificationVisibility(mVisible
          ? DownloadManager.Request.VISIBILITY_VISIBLE
          : DownloadManager.Request.VISIBILITY_HIDDEN);
      // The cookie header is added only when both name and value are set; a half-set pair sends no
      // cookie.
      if (mAuthCookieName != null && mAuthCookieValue != null) {
        request.addRequestHeader("Cookie", mAuthCookieName + "="
            + mAuthCookieValue);
      }
      // Extras go out as the description; null or empty extras leave the description unset.
      if (!TextUtils.isEmpty(mExtras)) {
        request.setDescription(mExtras);
      }
      // Every download is typed as an APK, whatever the URL.
      request.setMimeType("application/vnd.android.package-archive");
      return request;
    }
  }

  private static final Uri MY_DOWNLOADS_URI =
      Uri.parse("content://downloads/my_downloads");

  /**
   * Enqueues a new requested download.
   *
   * @param context current application context
   * @param request
   * @return the {@link Uri} which can be used to fetch the file, or null if
   *         unsuccessful.
   */
  public static Uri enqueueDownload(Context context, Request request) {
    DownloadManager downloadManager = getDownloadManager(context);
    if (downloadManager == null) {
      return null;
    }
    long downloadId =
        downloadManager.enqueue(request.toDownloadManagerRequest());
    // A negative id maps to null.
    return getContentUriForDownloadId(downloadId);
  }

  /**
   * Removes the download from the database and deletes the file on disk if
   * present.
   *
   * @param context the current application context.
   * @param requestedFileUri the Uri of the remote file/request
   */
  public static void removeDownload(Context context, Uri requestedFileUri) {
    // file URIs are deleted directly. Any other URI, null included, is treated as a download
    // manager URI. When no id can be parsed from it, nothing is removed.
    if (requestedFileUri != null
        && ContentResolver.SCHEME_FILE.equals(requestedFileUri.getScheme())) {
      File file = new File(requestedFileUri.getPath());
      if (file.exists()) {
        //noinspection ResultOfMethodCallIgnored
        file.delete();
      }
    } else {
      DownloadManager downloadManager = getDownloadManager(context);
      long downloadId = getDownloadId(requestedFileUri);
      if (downloadManager != null && downloadId >= 0) {
        downloadManager.remove(downloadId);
      }
    }
  }

  /**
   * Queries the download manager and returns the status of an enqueued request.
   * See {@link DownloadManager.COLUMN_STATUS} for details regarding the
   * supported statuses.
   *
   * @param context the current application context.
   * @param requestedFileUrl the Uri of the remote file/request
   * @return the status of the requested download as an HTTP status code.
   */
  public static int getStatus(Context context, Uri requestedFileUrl) {
    Cursor cursor = queryDownload(context, requestedFileUrl);
    // 491 is returned when there is no cursor, when the query matches anything but exactly one
    // row, or when no status column is found.
    int status = 491;
    if (cursor == null) {
      return status;
    }
    try {
      if (cursor.getCount() != 1) {
        return 491;
      }
      cursor.moveToFirst();
      // Tries the library column name first, then the literal "status".
      int statusColumnIndex = getColumnIndex(cursor,
          DownloadManager.COLUMN_STATUS, "status");
      if (statusColumnIndex >= 0) {
        status = cursor.getInt(statusColumnIndex);
      }
    } finally {
      // Closes the cursor on every path once the query has returned one, including the early
      // return.
      cursor.close();
    }
    return status;
  }

  /**
   * @param statusCode return value from {@link #getStatus(Context, Uri)}
   * @return true iff the status code represents a failure due to
   *         authentication.
   */
  public static boolean isStatusAuthFailure(int statusCode) {
    // 401 and 403 are the HTTP rejections for missing or refused credentials.
    return statusCode == 403
        || statusCode == 401;
  }

  /**
   * @param statusCode return value from {@link #getStatus(Context, Uri)}
   * @return true iff the status code represents sucessful download.
   */
  public static boolean isStatusSuccess(int statusCode) {
    // Accepts both HTTP 200 and the DownloadManager constant, so either form of code counts as
    // success.
    return statusCode == 200
        || statusCode == DownloadManager.STATUS_SUCCESSFUL;
  }

  /**
   * @param statusCode return value from {@link #getStatus(Context, Uri)}
   * @return true iff the status code represents download which is completed.
   *         Completed means successful or failure, so the only time this is not true is if
   *         the download is still pending or paused (not currently downloading).
   */
  public static boolean isStatusCompleted(int statusCode) {
    return statusCode >= 200
        || statusCode == DownloadManager.STATUS_SUCCESSFUL
        || statusCode == DownloadManager.STATUS_FAILED;
  }

  /**
   * @param statusCode return value from {@link #getStatus(Context, Uri)}
   * @return true iff the status code represents an enqueued request. i.e.
   *         a request which is actively downloading of pending downloading.
   */
  public static boolean isStatusPending(int statusCode) {
    return statusCode == 190
        || statusCode == 191
        || statusCode == DownloadManager.STATUS_PENDING;
  }

  /**
   * @param statusCode return value from {@link #getStatus(Context, Uri)}
   * @return true iff the status code represents a paused request.
   */
  public static boolean isStatusPaused(int statusCode) {
    return statusCode == 193
        || statusCode == DownloadManager.STATUS_PAUSED;
  }

  /**
   * @param context the current application context.
   * @param requestedFileUrl the Uri of the remote file/request
   * @return a Cursor containing the details of the download request, if
   *         available; {@code null} otherwise.
   */
  public static Cursor queryDownload(Context context, Uri requestedFileUrl) {
    DownloadManager downloadManager = getDownloadManager(context);
    long downloadId = getDownloadId(requestedFileUrl);
    if (downloadManager == null || downloadId < 0) {
      return null;
    }
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(downloadId);
    // The caller owns the returned cursor and must close it.
    return downloadManager.query(query);
  }

  /**
   * Instead of opening the content pointed to by the `Uri`, use this method
   * to get the file.
   */
  public static Uri getUriForDownloadedFile(Context context, Uri requestedFileUrl) {
    DownloadManager downloadManager = getDownloadManager(context);
    long downloadId = getDownloadId(requestedFileUrl);
    if (downloadManager == null || downloadId < 0) {
      return requestedFileUrl;
    }
    Uri fileUri = downloadManager.getUriForDownloadedFile(downloadId);
    // Falls back to the URI that was passed in when there is no manager, no parsable id, or no
    // file URI for the download.
    return fileUri == null
        ? requestedFileUrl
        : fileUri;
  }

  /**
   * @param downloadId a long representing the ID assigned to a download by the
   *        Download Manager.
   * @return the {@link Uri} used to fetch the download.
   */
  public static Uri getContentUriForDownloadId(long downloadId) {
    if (downloadId < 0) {
      return null;
    }
    return Uri.withAppendedPath(MY_DOWNLOADS_URI, Long.toString(downloadId));
  }

  /**
   * @param contentUri the content uri as returned by the Download Manager.
   * @return the associated Download Manager identifier (or -1).
   */
  public static long getDownloadId(Uri contentUri) {
    // Never throws on bad input. -1 covers a null or empty URI, a missing last segment and a
    // non-numeric id.
    if (contentUri == null || Uri.EMPTY.equals(contentUri)) {
      return -1;
    }

    String id = contentUri.getLastPathSegment();
    if (TextUtils.isEmpty(id)) {
      return -1;
    }

    try {
      return Long.parseLong(id);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * Given a db cursor and one or more column names tries to resolve the passed
   * column names to a column index.
   *
   * @param cursor which is positioned at a record
   * @param columnName names (in precedence order) to try.
   * @return the associated column index, or -1 if not found.
   */
  public static int getColumnIndex(Cursor cursor, String... columnName) {
    // Names are tried in order and the first one present wins; passing no names returns -1.
    for (String column : columnName) {
      int index = cursor.getColumnIndex(column);
      if (index >= 0) {
        return index;
      }
    }
    return -1;
  }

  private static DownloadManager getDownloadManager(Context context) {
    return (DownloadManager) context
        .getSystemService(Context.DOWNLOAD_SERVICE);
  }
}
