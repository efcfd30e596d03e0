/*
 * Keeps the local record of each downloaded or installed asset in a SQLite table keyed by a server
 * string id, and reports state changes to an optional listener. Writes and single-value lookups
 * reuse SQLiteStatement fields that are compiled on first use and then bound and executed under
 * the object's lock. Reads that need whole records go through Cursor queries mapped into
 * LocalAssetInfo. An in-memory map from package name to asset id is loaded from the table at
 * construction and refreshed by the insert and state-update methods, so package lookups need no
 * table scan. The nested helper creates the schema and migrates older databases one version step
 * at a time.
 */
package com.android.vending.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.android.vending.model.Asset.AssetType;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.LocalAssetInfo.AssetState;
import com.android.vending.util.Log;
import com.google.android.collect.Lists;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalAssetDatabase {
    /**
     * Raising this value makes the helper run onUpgrade, whose loop applies case v for each v from
     * the old version up to this value minus one, so each bump needs a case for the previous
     * number (11 today).
     */
    private static final int DATABASE_VERSION = 12;
    private static final String DATABASE_NAME = "assets.db";

    /**
     * Older table that upgrade cases 7 to 9 alter and case 10 copies from; runtime code never
     * reads it.
     */
    private static final String V9_TABLE_NAME = "assets";
    private static final String V10_TABLE_NAME = "assets10";
    /**
     * Every runtime query and statement uses this name; only the helper refers to the two
     * versioned names directly.
     */
    private static final String TABLE_NAME = V10_TABLE_NAME;

    // Columns.
    private static final String UID_COL_NAME = "_id";
    private static final String ID_COL_NAME = "server_string_id";
    /**
     * Exists only in the older table: upgrade case 9 copies it into the string id column, and case
     * 10 copies only rows where it is not null.
     */
    private static final String DEPRECATED_ID_COL_NAME = "server_id";
    private static final String STATE_COL_NAME = "state";
    private static final String DOWNLOAD_PENDING_TIME_COL_NAME = "download_pending_time";
    private static final String DOWNLOAD_TIME_COL_NAME = "download_start_time";
    private static final String INSTALL_TIME_COL_NAME = "install_time";
    private static final String UNINSTALL_TIME_COL_NAME = "uninstall_time";
    private static final String SIZE_COL_NAME = "size";
    private static final String TYPE_COL_NAME = "type";
    private static final String PACKAGE_NAME_COL_NAME = "package_name";
    private static final String URI_COL_NAME = "content_uri";
    private static final String IS_FORWARD_LOCKED_COL_NAME = "is_forward_locked";
    private static final String SIGNATURE_COL_NAME = "signature";
    private static final String REFUND_TIMEOUT_COL_NAME = "refund_timeout";
    private static final String VERSION_CODE_COL_NAME = "version_code";
    private static final String REFERRER_COL_NAME = "referrer";

    private static final String[] ID_COLUMN_ONLY = { ID_COL_NAME };
    /**
     * The mapping code in getLocalAssets and getLocalAsset reads cursor columns by index 0 to 14
     * in exactly this order, so reordering or inserting entries here breaks every LocalAssetInfo
     * built from a row.
     */
    private static final String[] ALL_COLUMNS = { ID_COL_NAME, STATE_COL_NAME,
            DOWNLOAD_PENDING_TIME_COL_NAME, DOWNLOAD_TIME_COL_NAME,
            INSTALL_TIME_COL_NAME, UNINSTALL_TIME_COL_NAME, SIZE_COL_NAME,
            TYPE_COL_NAME, PACKAGE_NAME_COL_NAME, URI_COL_NAME,
            IS_FORWARD_LOCKED_COL_NAME, SIGNATURE_COL_NAME,
            REFUND_TIMEOUT_COL_NAME, VERSION_CODE_COL_NAME,
            REFERRER_COL_NAME };

    /**
     * The product is computed in int arithmetic: 5 * 86,400,000 = 432,000,000, which is below
     * Integer.MAX_VALUE, but a period of 25 days (2,160,000,000) would overflow before widening
     * unless a long literal is used.
     */
    private static final long CLEANUP_UNINSTALLED_PERIOD = 5 * 24 * 60 * 60 * 1000;  // 5 days

    /**
     * Set once by a constructor and shared by every method; the statement fields below are
     * compiled from it lazily.
     */
    private SQLiteDatabase mDb;
    /**
     * Each statement field stays null until its method first runs, then is reused; binding and
     * executing happen inside synchronized methods so two threads cannot interleave their bindings
     * on one statement.
     */
    private SQLiteStatement mInsertAssetStmt;
    private SQLiteStatement mLookupAssetStateStmt;
    private SQLiteStatement mLookupAssetByStateUriStmt;
    private SQLiteStatement mLookupAssetByContentUriStmt;
    private SQLiteStatement mLookupAssetContentUriStmt;
    private SQLiteStatement mLookupAssetReferrerStmt;
    private SQLiteStatement mClearUninstalledStmt;
    private SQLiteStatement mDeleteAssetStmt;
    private SQLiteStatement mUpdateAssetContentUriStmt;
    private SQLiteStatement mUpdateAssetSizeStmt;
    private SQLiteStatement mUpdateRefundTimeoutStmt;
    private SQLiteStatement mCheckForInstallingUninstallingStmt;

    /**
     * Called from inside synchronized methods, so a callback runs while this object's lock is
     * held.
     */
    private AssetStateListener mListener;
    /**
     * Maps package name to server asset id for rows in one of mCurrentStates; it stays null when
     * the protected constructor is given a null database.
     */
    private Map<String, String> mPackageNameMap;

    /**
     * Only a move into one of these states updates the package cache; moves to UNINSTALLED or
     * UNINSTALLING leave an existing mapping unchanged.
     */
    private final Set<AssetState> mCurrentStates =
        EnumSet.of(AssetState.INSTALLED, AssetState.INSTALLING,
                AssetState.DOWNLOAD_PENDING, AssetState.DOWNLOADING);

    public interface AssetStateListener {
        public void onAssetStateChanged(String serverAssetId, AssetState newState);
    }

    static int latestDatabaseVersion() {
        return DATABASE_VERSION;
    }

    public LocalAssetDatabase(Context context) {
        // getWritableDatabase opens the file and may run the helper's onCreate or onUpgrade before
        // the cache is built.
        this(new DatabaseHelper(context).getWritableDatabase());
    }

    /**
     * Takes an already open database directly; with null the package cache is left unbuilt.
     */
    protected LocalAssetDatabase(SQLiteDatabase db) {
        mDb = db;
        if (mDb != null) {
            buildPackageNameMap();
        }
    }

    /**
     * Builds the WHERE clause by appending state == "NAME" OR for each state in mCurrentStates, so
     * with the four states it becomes four comparisons joined by OR.
     */
    private void buildPackageNameMap() {
        StringBuilder where = new StringBuilder();
        for (AssetState state : mCurrentStates) {
            where.append(STATE_COL_NAME).append(" == ")
                 .append('\"').append(state.name()).append('\"').append(" OR ");
        }
        // Drops the trailing " OR " (4 characters); this relies on mCurrentStates being non-empty.
        String whereString = where.substring(0, where.length() - 4);

        // Sorts INSTALLED entries first.
        String orderBy = "replace(state, \"INSTALLED\", \"A\")";
        Cursor res =
                mDb.query(TABLE_NAME, new String[] { ID_COL_NAME,
                        PACKAGE_NAME_COL_NAME }, whereString, new String[0],
                        null, null, orderBy);
        try {
            mPackageNameMap = new HashMap<String, String>();
            while (res.moveToNext()) {
                // A package seen twice is only logged; the later row still replaces the earlier
                // mapping.
                if (mPackageNameMap.containsKey(res.getString(1))) {
                    Log.e("Multiple assets with package name " + res.getString(1));
                }
                // Column 1 (package name) is the key and column 0 (server string id) is the value.
                mPackageNameMap.put(res.getString(1), res.getString(0));
            }
        } finally {
            res.close();
        }
    }

    public synchronized void setAssetStateListener(AssetStateListener listener) {
        mListener = listener;
    }

    /**
     * Runs INSERT OR REPLACE, so an existing row with the same server id is deleted and replaced;
     * the replacement gets a new _id and a null signature because the insert does not list that
     * column.
     */
    public synchronized void insertDownloadPendingAsset(String serverAssetId,
                                         String packageName,
                                         Uri contentUri,
                                         int type,
                                         boolean isForwardLocked,
                                         Long refundTimeout,
                                         String referrer) {
        if (mInsertAssetStmt == null) {
            compileInsertAssetStatement();
        }

        // Bind indexes 1 to 14 follow the column list in compileInsertAssetStatement.
        mInsertAssetStmt.bindString(1, serverAssetId);
        mInsertAssetStmt.bindString(2, AssetState.DOWNLOAD_PENDING.name());
        // Only the pending time is set now; the other times and the size start at 0 until later
        // updates fill them in.
        mInsertAssetStmt.bindLong(3, System.currentTimeMillis());  // DOWNLOAD_PENDING_TIME_COL_NAME
        mInsertAssetStmt.bindLong(4, 0);  // DOWNLOAD_TIME_COL_NAME
        mInsertAssetStmt.bindLong(5, 0);  // INSTALL_TIME_COL_NAME
        mInsertAssetStmt.bindLong(6, 0);  // UNINSTALL_TIME_COL_NAME
        mInsertAssetStmt.bindLong(7, 0);  // SIZE_COL_NAME
        mInsertAssetStmt.bindLong(8, type);
        // A null package name is stored and cached as the empty string, so the cache can hold an
        // entry under the key "".
        if (packageName == null) {
            packageName = "";
        }
        mInsertAssetStmt.bindString(9, packageName);
        // getUriAsString turns a null Uri into "", so bindString always receives a string.
        mInsertAssetStmt.bindString(10, getUriAsString(contentUri));
        // Stored as the text "true" or "false" and read back with Boolean.parseBoolean.
        mInsertAssetStmt.bindString(11, Boolean.toString(isForwardLocked));
        if (refundTimeout == null) {
            mInsertAssetStmt.bindNull(12);
        } else {
            mInsertAssetStmt.bindLong(12, refundTimeout);
        }
        // The version code is unknown while pending; updateStateOfAsset can fill it in later.
        mInsertAssetStmt.bindNull(13);  // VERSION_CODE_COL_NAME

        if (referrer == null) {
            mInsertAssetStmt.bindNull(14);
        } else {
            mInsertAssetStmt.bindString(14, referrer);
        }
        // The cache and listener steps run only after execute returns, so a failed write leaves
        // both untouched.
        mInsertAssetStmt.execute();

        updatePackageNameCache(serverAssetId, packageName,
                AssetState.DOWNLOAD_PENDING);
        notifyListener(serverAssetId, AssetState.DOWNLOAD_PENDING);
    }

    /**
     * Writes a complete record from a LocalAssetInfo through the same INSERT OR REPLACE statement,
     * keeping its times, size and version instead of resetting them; unlike
     * insertDownloadPendingAsset, a null package name is not replaced by an empty string here.
     */
    public synchronized void insertAsset(LocalAssetInfo info) {
        if (mInsertAssetStmt == null) {
            compileInsertAssetStatement();
        }

        final String serverAssetId = info.getServerId();
        final AssetState state = info.getState();
        final String packageName = info.getPackageName();
        mInsertAssetStmt.bindString(1, serverAssetId);
        mInsertAssetStmt.bindString(2, state.name());
        mInsertAssetStmt.bindLong(3, info.getDownloadPendingTime());
        mInsertAssetStmt.bindLong(4, info.getDownloadTime());
        mInsertAssetStmt.bindLong(5, info.getInstallTime());
        mInsertAssetStmt.bindLong(6, info.getUninstallTime());
        mInsertAssetStmt.bindLong(7, info.getSize());
        // The type is bound as a number into a TEXT column, where SQLite stores it as text;
        // getLocalAssets compares it as a string and reads it back with getLong.
        mInsertAssetStmt.bindLong(8, info.getType().getValue());
        mInsertAssetStmt.bindString(9, packageName);

        final String contentUri = info.getContentUri().toString();
        if (contentUri == null) {
            mInsertAssetStmt.bindNull(10);
        } else {
            mInsertAssetStmt.bindString(10, contentUri);
        }
        String isForwardLocked = Boolean.toString(info.isForwardLocked());
        mInsertAssetStmt.bindString(11, isForwardLocked);
        Long refundTimeout = info.getRefundTimeout();
        if (refundTimeout == null) {
            mInsertAssetStmt.bindNull(12);
        } else {
            mInsertAssetStmt.bindLong(12, refundTimeout);
        }
        mInsertAssetStmt.bindLong(13, info.getVersionCode());
        String referrer = info.getReferrer();
        if (referrer == null) {
            mInsertAssetStmt.bindNull(14);
        } else {
            mInsertAssetStmt.bindString(14, referrer);
        }
        mInsertAssetStmt.execute();
        updatePackageNameCache(serverAssetId, packageName, state);
        notifyListener(serverAssetId, state);
    }

    /**
     * Lists 14 columns against 14 placeholders; the signature column is absent, so it is only
     * written by updateContentUriOfAsset.
     */
    private void compileInsertAssetStatement() {
        mInsertAssetStmt = mDb.compileStatement("INSERT OR REPLACE INTO "
                + TABLE_NAME + "(" + ID_COL_NAME + ", " + STATE_COL_NAME
                + ", " + DOWNLOAD_PENDING_TIME_COL_NAME + ", "
                + DOWNLOAD_TIME_COL_NAME + ", " + INSTALL_TIME_COL_NAME + ", "
                + UNINSTALL_TIME_COL_NAME + ", " + SIZE_COL_NAME + ", "
                + TYPE_COL_NAME + ", " + PACKAGE_NAME_COL_NAME + ", "
                + URI_COL_NAME + ", " + IS_FORWARD_LOCKED_COL_NAME + ", "
                + REFUND_TIMEOUT_COL_NAME + ", " + VERSION_CODE_COL_NAME + ", "
                + REFERRER_COL_NAME + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    /**
     * Updates asset state in the database.
     * @param serverAssetId the unique server asset id
     * @param packageName package name (may be null if unchanged)
     * @param state new state to set
     * @param time the timestamp to use as the current time. If null, system
     *            time is used.
     * @param versionCode asset version code. Null if not known.
     */
    public synchronized void updateStateOfAsset(String serverAssetId, String packageName,
            AssetState state, Long time, Long versionCode) {
        // t is resolved once so every timestamp column written in this call gets the same value.
        final long t;
        if (time == null) {
            t = System.currentTimeMillis();
        } else {
            t = time;
        }

        // The argument is only an initial capacity; up to four values may be put below.
        ContentValues values = new ContentValues(2);
        values.put(STATE_COL_NAME, state.name());
        String[] whereArgs = new String[] { serverAssetId };
        // Only one timestamp column is written, chosen by the new state: INSTALLED sets the
        // install time, UNINSTALLED the uninstall time, DOWNLOADING the download time. For
        // INSTALLING with time 1000, just the state column changes.
        if (AssetState.INSTALLED.equals(state)) {
            values.put(INSTALL_TIME_COL_NAME, t);
        } else if (AssetState.UNINSTALLED.equals(state)) {
            values.put(UNINSTALL_TIME_COL_NAME, t);
        } else if (AssetState.DOWNLOADING.equals(state)) {
            values.put(DOWNLOAD_TIME_COL_NAME, t);
        }
        if (versionCode != null) {
            values.put(VERSION_CODE_COL_NAME, versionCode);
        }
        if (packageName != null) {
            values.put(PACKAGE_NAME_COL_NAME, packageName);
        }
        // An id with no row matches nothing, yet the cache and listener steps below still run.
        mDb.update(TABLE_NAME, values, ID_COL_NAME + " = ?", whereArgs);
        // With a null package name the cache is not touched, so the existing mapping for that
        // asset stays as it was.
        updatePackageNameCache(serverAssetId, packageName, state);
        notifyListener(serverAssetId, state);

        // Each move to UNINSTALLED also purges older UNINSTALLED rows. With now = 1,000,000,000
        // the cutoff is 568,000,000, so a row uninstalled at 500,000,000 is deleted, while the row
        // just updated normally keeps t near now and stays.
        if (AssetState.UNINSTALLED.equals(state)) {
            // Clears entries that were uninstalled more than
            // CLEANUP_UNINSTALLED_PERIOD ago.
            final long oldUninstalledTime = System.currentTimeMillis()
                    - CLEANUP_UNINSTALLED_PERIOD;
            String whereExpr = STATE_COL_NAME + " = ? AND "
                    + UNINSTALL_TIME_COL_NAME + " < ?";
            String[] args = new String[] { AssetState.UNINSTALLED.name(),
                    Long.toString(oldUninstalledTime) };
            // The cutoff is passed as text, but SQLite applies the column's INTEGER affinity to
            // the bound value, so the comparison is numeric.
            mDb.delete(TABLE_NAME, whereExpr, args);
        }
    }

    /**
     * Updates asset state in the database.
     * @param serverAssetId the unique server asset id
     * @param packageName package name (may be null if unchanged)
     * @param state new state to set
     * @param time the timestamp to use as the current time. If null, system
     *            time is used.
     */
    public void updateStateOfAsset(String serverAssetId, String packageName, AssetState state,
            Long time) {
        // Passes a null version code, so the stored version code is left unchanged.
        updateStateOfAsset(serverAssetId, packageName, state, time, null /* versionCode */);
    }

    /**
     * Updates the size of asset in database.
     * @param serverAssetId the unique server asset id
     * @param assetSize the new asset size
     */
    public synchronized void updateSizeOfAsset(String serverAssetId, long assetSize) {
        // Changes only the size column; neither the package cache nor the listener is involved.
        if (mUpdateAssetSizeStmt == null) {
            mUpdateAssetSizeStmt = mDb.compileStatement("UPDATE " + TABLE_NAME + " SET "
                    + SIZE_COL_NAME + " = ? WHERE " + ID_COL_NAME + " == ?");
        }

        mUpdateAssetSizeStmt.bindLong(1, assetSize);
        mUpdateAssetSizeStmt.bindString(2, serverAssetId);
        mUpdateAssetSizeStmt.execute();
    }

    /**
     * Updates the amount of time remaining for a refund in database.
     * @param packageName the packageName of the application.
     * @param refundTimeout the timeout period in millis.
     */
    public synchronized void updateRefundTimeoutOfAsset(String packageName,
                Long refundTimeout) {
        // Matches by package name rather than id, so every row with that package name gets the new
        // timeout.
        if (mUpdateRefundTimeoutStmt == null) {
            mUpdateRefundTimeoutStmt = mDb.compileStatement("UPDATE " + TABLE_NAME + " SET "
                    + REFUND_TIMEOUT_COL_NAME + " = ? WHERE " + PACKAGE_NAME_COL_NAME
                        + " == ?");
        }

        // A null timeout clears the stored value; getLocalAssets then reports it back as null.
        if (refundTimeout == null) {
            mUpdateRefundTimeoutStmt.bindNull(1);
        } else {
            mUpdateRefundTimeoutStmt.bindLong(1, refundTimeout);
        }

        mUpdateRefundTimeoutStmt.bindString(2, packageName);
        mUpdateRefundTimeoutStmt.execute();
    }

    /**
     * Updates asset data stream in database.
     * @param serverAssetId the unique server asset id
     * @param assetUri content uri of the asset data stream
     * @param signature signature of the asset
     */
    public synchronized void updateContentUriOfAsset(String serverAssetId, Uri assetUri,
                String signature) {
        // The URI and signature are always written together in one statement.
        if (mUpdateAssetContentUriStmt == null) {
            mUpdateAssetContentUriStmt = mDb.compileStatement("UPDATE " + TABLE_NAME
                    + " SET " + URI_COL_NAME + " = ?, "  + SIGNATURE_COL_NAME
                        + " = ? WHERE " + ID_COL_NAME + " == ?");
        }

        // A null Uri is stored as "", the same as in insertDownloadPendingAsset.
        mUpdateAssetContentUriStmt.bindString(1, getUriAsString(assetUri));
        mUpdateAssetContentUriStmt.bindString(2, signature);
        mUpdateAssetContentUriStmt.bindString(3, serverAssetId);
        mUpdateAssetContentUriStmt.execute();
    }

    /**
     * Returns null when no row has the id; a stored value that is not an AssetState constant name
     * makes valueOf throw.
     */
    public synchronized AssetState getStateOfAsset(String serverAssetId) {
        if (mLookupAssetStateStmt == null) {
            mLookupAssetStateStmt = mDb.compileStatement("SELECT "
                    + STATE_COL_NAME + " FROM " + TABLE_NAME + " WHERE "
                    + ID_COL_NAME + " == ?");
        }
        AssetState state = null;
        mLookupAssetStateStmt.bindString(1, serverAssetId);
        try {
            state = AssetState.valueOf(mLookupAssetStateStmt.simpleQueryForString());
        } catch (SQLiteDoneException e) {
            // When the query yielded no results, simpleQueryForString()
            // throws an exception. null is returned.
        }
        return state;
    }

    /**
     * When several rows match, simpleQueryForString returns the id from the first row SQLite
     * yields.
     */
    public synchronized String getAssetForStateAndContentUri(AssetState assetState,
            Uri assetUri) {
        if (mLookupAssetByStateUriStmt == null) {
            mLookupAssetByStateUriStmt = mDb.compileStatement("SELECT "
                    + ID_COL_NAME + " FROM " + TABLE_NAME + " WHERE "
                    + STATE_COL_NAME + " == ? AND "
                    + URI_COL_NAME + " == ?");
        }
        String serverAssetId = null;
        mLookupAssetByStateUriStmt.bindString(1, assetState.name());
        mLookupAssetByStateUriStmt.bindString(2, assetUri.toString());
        try {
            serverAssetId = mLookupAssetByStateUriStmt.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            // When the query yielded no results, simpleQueryForString()
            // throws an exception. null is returned.
        }
        return serverAssetId;
    }

    /**
     * Returns null both when no row has the id and when the row's referrer column is NULL.
     */
    public synchronized String getReferrerOfAsset(String serverAssetId) {
        if (mLookupAssetReferrerStmt == null) {
            mLookupAssetReferrerStmt = mDb.compileStatement("SELECT "
                    + REFERRER_COL_NAME + " FROM " + TABLE_NAME + " WHERE "
                    + ID_COL_NAME + " == ?");
        }
        String referrer = null;
        mLookupAssetReferrerStmt.bindString(1, serverAssetId);
        try {
            referrer = mLookupAssetReferrerStmt.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            // When the query yielded no results, simpleQueryForString()
            // throws an exception. null is returned.
        }
        return referrer;
    }

    /**
     * Matches on the URI string alone, in any state; the first matching row wins.
     */
    public synchronized String getAssetForContentUri(Uri assetUri) {
        if (mLookupAssetByContentUriStmt == null) {
            mLookupAssetByContentUriStmt = mDb.compileStatement("SELECT "
                    + ID_COL_NAME + " FROM " + TABLE_NAME + " WHERE "
                    + URI_COL_NAME + " == ?");
        }
        String serverAssetId = null;
        mLookupAssetByContentUriStmt.bindString(1, assetUri.toString());
        try {
            serverAssetId = mLookupAssetByContentUriStmt.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            // When the query yielded no results, simpleQueryForString()
            // throws an exception. null is returned.
        }
        return serverAssetId;
    }

    /**
     * Gives null when the id is absent and Uri.EMPTY when the stored URI is NULL; a stored "" is
     * parsed like any other string.
     */
    public synchronized Uri getContentUriForAsset(String serverAssetId) {
        if (mLookupAssetContentUriStmt == null) {
            mLookupAssetContentUriStmt = mDb.compileStatement("SELECT "
                    + URI_COL_NAME + " FROM " + TABLE_NAME + " WHERE "
                    + ID_COL_NAME + " == ?");
        }
        Uri assetUri = null;
        mLookupAssetContentUriStmt.bindString(1, serverAssetId);
        try {
            assetUri = getUriFromString(mLookupAssetContentUriStmt.simpleQueryForString());
        } catch (SQLiteDoneException e) {
            // When the query yielded no results, simpleQueryForString()
            // throws an exception. null is returned.
        }
        return assetUri;
    }

    /**
     * @param packageName package of an asset being querying for
     * @param requiredState query required state. Pass null to skip this check.
     * @return asset ID matching given parameters or null if not found
     */
    public synchronized String getAssetForPackageName(String packageName,
            AssetState requiredState) {
        // The query has no ORDER BY, so with several matches which id comes first is left to
        // SQLite.
        String[] assets = getAssetsForPackageName(packageName, requiredState);
        return assets.length > 0 ? assets[0] : null;
    }

    /**
     * @param packageName package of assets being querying for
     * @param requiredState query required state. Pass null to skip this check.
     * @return list of assets matching given parameters or empty array if not
     *         found
     */
    public synchronized String[] getAssetsForPackageName(String packageName,
        AssetState requiredState) {
        // "%" makes LIKE match any non-null state; LIKE in SQLite is case-insensitive for ASCII
        // and treats "_" in a name such as DOWNLOAD_PENDING as a one-character wildcard. Rows
        // whose state is NULL never match.
        String stateString = requiredState != null ? requiredState.toString() : "%";
        Cursor assetsCursor =
                mDb.query(TABLE_NAME, ID_COLUMN_ONLY,
                        PACKAGE_NAME_COL_NAME + " == ? AND " + STATE_COL_NAME + " LIKE ?",
                        new String[] { packageName, stateString },
                        null, null, null);
        try {
            // The array is sized from getCount, then filled by advancing the cursor once per slot.
            String[] assetIds = new String[assetsCursor.getCount()];
            for (int i = 0; i < assetIds.length; i++) {
                assetsCursor.moveToNext();
                assetIds[i] = assetsCursor.getString(0);
            }
            return assetIds;
        } finally {
            assetsCursor.close();
        }
    }

     public synchronized String[] getAssetsForPackageNameAndReferrer(String packageName,
        String referrer) {
        // Plain equality, so rows whose referrer is NULL never match.
        Cursor assetsCursor =
                mDb.query(TABLE_NAME, ID_COLUMN_ONLY,
                        PACKAGE_NAME_COL_NAME + " == ? AND " + REFERRER_COL_NAME + " == ? ",
                        new String[] { packageName, referrer },
                        null, null, null);
        try {
            String[] assetIds = new String[assetsCursor.getCount()];
            for (int i = 0; i < assetIds.length; i++) {
                assetsCursor.moveToNext();
                assetIds[i] = assetsCursor.getString(0);
            }
            return assetIds;
        } finally {
            assetsCursor.close();
        }
    }

    /** Similar to {@link #getAssetsForPackageName} but match on assets states rather than package
     * name.
     */
    public synchronized String[] getAssetsForAssetState(AssetState assetState) {
        // Same LIKE rule as getAssetsForPackageName; a null state matches every row with a
        // non-null state.
        String stateString = assetState != null ? assetState.toString() : "%";
        Cursor assetsCursor =
                mDb.query(TABLE_NAME, ID_COLUMN_ONLY,
                        STATE_COL_NAME + " LIKE ?",
                        new String[] { stateString },
                        null, null, null);
        try {
            String[] assetIds = new String[assetsCursor.getCount()];
            for (int i = 0; i < assetIds.length; i++) {
                assetsCursor.moveToNext();
                assetIds[i] = assetsCursor.getString(0);
            }
            return assetIds;
        } finally {
            assetsCursor.close();
        }
    }

    /**
     * Removes only the table row; the package cache keeps any mapping to this id and no listener
     * is notified.
     */
    public synchronized void deleteAsset(String serverAssetId) {
        if (mDeleteAssetStmt == null) {
            mDeleteAssetStmt = mDb.compileStatement("DELETE FROM " + TABLE_NAME
                    + " WHERE " + ID_COL_NAME + " == ?");
        }
        mDeleteAssetStmt.bindString(1, serverAssetId);
        mDeleteAssetStmt.execute();
    }

    /**
     * Removes every UNINSTALLED row whatever its age, unlike the five-day purge in
     * updateStateOfAsset.
     */
    public synchronized void clearUninstalledAssets() {
        if (mClearUninstalledStmt == null) {
            mClearUninstalledStmt = mDb.compileStatement("DELETE FROM "
                    + TABLE_NAME + " WHERE " + STATE_COL_NAME + " == ?");
        }
        mClearUninstalledStmt.bindString(1, AssetState.UNINSTALLED.name());
        mClearUninstalledStmt.execute();
    }

    public synchronized List<LocalAssetInfo> getLocalAssets(AssetType type) {
        // Filters by type only, non-deep, so UNINSTALLED rows are excluded.
        return getLocalAssets(type, null, false);
    }

    public synchronized List<LocalAssetInfo> getLocalAssets() {
        // A null type adds no type filter, so every non-UNINSTALLED row is returned.
        return getLocalAssets(null);
    }

    /**
     * Builds the WHERE text and the parameter list together so each ? lines up with the value
     * added beside it. For a type with value 3, a null state and deep false the clause is "type ==
     * ? AND state != ?" with "3" and "UNINSTALLED"; with no type, a null state and deep true it
     * stays null and all rows return.
     */
    public synchronized List<LocalAssetInfo> getLocalAssets(AssetType type, AssetState assetState,
            boolean deep) {
        List<String> params = new ArrayList<String>();
        String where = null;
        if (type != null) {
            where = TYPE_COL_NAME + " == ?";
            params.add(Integer.toString(type.getValue()));
        }

        if (assetState != null) {
            where = where == null ? "" : where + " AND ";
            where += STATE_COL_NAME + " == ?";
            // A given state takes priority: deep is then ignored and the UNINSTALLED exclusion
            // below is not added.
            params.add(assetState.name());
        } else if (!deep) {
            // if the user requests a deep search, include all entries. otherwise, filter out
            // only the uninstalled entries, as those are temporary
            where = where == null ? "" : where + " AND ";
            where += STATE_COL_NAME + " != ?";
            // != drops UNINSTALLED rows and also rows whose state is NULL.
            params.add(AssetState.UNINSTALLED.name());
        }

        Cursor cursor =
                mDb.query(TABLE_NAME, ALL_COLUMNS, where,
                        params.toArray(new String[params.size()]), null, null, null);
        try {
            List<LocalAssetInfo> list = Lists.newArrayList();
            while (cursor.moveToNext()) {
                String stateString = cursor.getString(1);
                AssetState state = AssetState.valueOf(stateString);
                // Indexes follow ALL_COLUMNS; isNull keeps a missing refund timeout as null, while
                // getInt turns a NULL version code into 0.
                list.add(new LocalAssetInfo(cursor.getString(0), state, cursor.getLong(2), cursor
                        .getLong(3), cursor.getLong(4), cursor.getLong(5),
                        cursor.getLong(6), cursor.getLong(7), cursor.getString(8),
                        getUriFromString(cursor.getString(9)),
                        Boolean.parseBoolean(cursor.getString(10)), cursor.getString(11),
                        cursor.isNull(12) ? null : cursor.getLong(12),
                        cursor.getInt(13), cursor.getString(14)));
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the id from the in-memory cache rather than the table; if the cached id has no row any
     * more, getLocalAsset returns null.
     */
    public synchronized LocalAssetInfo getLocalAssetByPackageName(String packageName) {
        String key = mPackageNameMap.get(packageName);
        return key == null ? null : getLocalAsset(key);
    }

    /**
     * The server id column is UNIQUE, so at most one row can match and it is read with the same
     * index mapping as getLocalAssets.
     */
    public synchronized LocalAssetInfo getLocalAsset(String assetId) {
        Cursor cursor =
                mDb.query(TABLE_NAME, ALL_COLUMNS,
                        ID_COL_NAME + " == ?",
                        new String[] { assetId }, null, null, null);
        try {
            if (cursor.moveToNext()) {
                String stateString = cursor.getString(1);
                AssetState state = AssetState.valueOf(stateString);
                return new LocalAssetInfo(cursor.getString(0), state, cursor.getLong(2), cursor
                        .getLong(3), cursor.getLong(4), cursor.getLong(5),
                        cursor.getLong(6), cursor.getLong(7), cursor.getString(8),
                        getUriFromString(cursor.getString(9)), Boolean
                                .parseBoolean(cursor.getString(10)), cursor
                                .getString(11), cursor.isNull(12) ? null : cursor
                                .getLong(12), cursor.getInt(13), cursor.getString(14));
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Maps a null Uri, or one whose string is null, to "" so callers can bind the result with
     * bindString.
     */
    private String getUriAsString(Uri uri) {
        if (uri == null) return "";
        String uriString = uri.toString();
        return (uriString == null) ? "" : uriString;
    }

    private Uri getUriFromString(String uriString) {
        // The inverse of getUriAsString for NULL columns: a null string becomes Uri.EMPTY, so
        // callers get a Uri object instead of null.
        return (uriString == null) ? Uri.EMPTY : Uri.parse(uriString);
    }

    /**
     * Entries are only added or replaced, never removed here, so a package moving to UNINSTALLED
     * keeps pointing at its previous asset id.
     */
    private synchronized void updatePackageNameCache(String serverAssetId, String packageName,
            AssetState newState) {
        if (packageName != null && mCurrentStates.contains(newState)) {
            mPackageNameMap.put(packageName, serverAssetId);
        }
    }

    /**
     * Runs while the caller still holds this object's lock; Java monitors are reentrant, so the
     * listener may call back into this object on the same thread, while other threads block until
     * it returns.
     */
    private synchronized void notifyListener(String serverAssetId, AssetState newState) {
        if (mListener != null) {
            Log.d("%s / %s", serverAssetId, newState);
            mListener.onAssetStateChanged(serverAssetId, newState);
        }
    }

    /**
     * The state names are inlined into the SQL as quoted literals, so the compiled statement has
     * no parameters and is reused as is.
     */
    public synchronized boolean hasInstallingOrUninstallingAssets() {
        if (mCheckForInstallingUninstallingStmt == null) {
            mCheckForInstallingUninstallingStmt = mDb.compileStatement("SELECT count(*) FROM "
                    + TABLE_NAME + " WHERE " + STATE_COL_NAME + " IN ('" +
                            AssetState.INSTALLING + "','" +AssetState.UNINSTALLING + "')");
        }
        return mCheckForInstallingUninstallingStmt.simpleQueryForLong() > 0;
    }

    /**
     * Keeps the Context so upgrade case 9 can ask the PackageManager about installed packages.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        private Context mContext;
        public DatabaseHelper(Context c) {
            super(c, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = c;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database gets the latest shape directly: the newer table plus the referrer
            // column.
            createNewAssetTable(db);
        }

        /**
         * Column order here differs from ALL_COLUMNS, which is fine because every query names its
         * columns; the UNIQUE server id is what INSERT OR REPLACE conflicts on.
         */
        private void createV10AssetTable(SQLiteDatabase db) {
            String stmt = "CREATE TABLE " + V10_TABLE_NAME + "(" + UID_COL_NAME
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + URI_COL_NAME + " TEXT, "
                    + STATE_COL_NAME + " TEXT, " + DOWNLOAD_PENDING_TIME_COL_NAME + " INTEGER, "
                    + DOWNLOAD_TIME_COL_NAME + " INTEGER, " + INSTALL_TIME_COL_NAME + " INTEGER, "
                    + UNINSTALL_TIME_COL_NAME + " INTEGER, " + SIZE_COL_NAME + " INTEGER, "
                    + TYPE_COL_NAME + " TEXT, " + PACKAGE_NAME_COL_NAME + " TEXT, "
                    + IS_FORWARD_LOCKED_COL_NAME + " TEXT, " + SIGNATURE_COL_NAME + " TEXT, "
                    + REFUND_TIMEOUT_COL_NAME + " INTEGER, " + VERSION_CODE_COL_NAME + " INTEGER, "
                    + ID_COL_NAME + " TEXT UNIQUE)";
            db.execSQL(stmt);
        }

        private void createNewAssetTable(SQLiteDatabase db) {
            createV10AssetTable(db);
            // Added with ALTER TABLE so new databases end up with the same columns as ones
            // upgraded through case 11.
            db.execSQL("ALTER TABLE " + V10_TABLE_NAME + " ADD COLUMN referrer TEXT");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases older than version 7 get a fresh newer table with no rows carried over;
            // the older table is left in place.
            if (oldVersion < 7) {
                db.execSQL("DROP TABLE IF EXISTS " + V10_TABLE_NAME);
                createNewAssetTable(db);
            } else {
                // Each pass moves the schema from v to v + 1; upgrading from 8 to 12 runs cases 8,
                // 9, 10 and 11 in that order.
                for (int v = oldVersion; v < newVersion; ++v) {
                    switch (v) {
                        case 7:
                            // Version 7 to 8 adds the signature column to the older table.
                            db.execSQL("ALTER TABLE " + V9_TABLE_NAME + " ADD COLUMN "
                                    + SIGNATURE_COL_NAME + " TEXT");
                            break;
                        case 8:
                            db.execSQL("ALTER TABLE " + V9_TABLE_NAME + " ADD COLUMN "
                                    + REFUND_TIMEOUT_COL_NAME + " INTEGER");
                            break;
                        // Version 9 to 10 adds version code and the string id column to the older
                        // table, copies the old ids across, then fills in version data for
                        // INSTALLED rows.
                        case 9: {
                            db.execSQL("ALTER TABLE " + V9_TABLE_NAME + " ADD COLUMN "
                                    + VERSION_CODE_COL_NAME + " INTEGER");

                            db.execSQL("ALTER TABLE " + V9_TABLE_NAME + " ADD COLUMN "
                                    + ID_COL_NAME + " TEXT");
                            // The string id column has TEXT affinity, so old numeric ids are
                            // stored as text.
                            db.execSQL("UPDATE " + V9_TABLE_NAME + " SET " +
                                    ID_COL_NAME + " = " + DEPRECATED_ID_COL_NAME);
                            // Sets version info of INSTALLED assets and marks them
                            // UNINSTALLED if the package is not found.
                            Cursor installed =
                                    db.query(V9_TABLE_NAME,
                                            new String[] { UID_COL_NAME,
                                                    PACKAGE_NAME_COL_NAME },
                                            STATE_COL_NAME + " = ?",
                                            new String[] { AssetState.INSTALLED.name() },
                                            null, null, null);
                            try {
                                // For each INSTALLED row, the installed package's version code is
                                // stored; a package not found on the device has its row marked
                                // UNINSTALLED instead.
                                PackageManager pm = mContext.getPackageManager();
                                while (installed.moveToNext()) {
                                    long uid = installed.getLong(0);
                                    String packageName = installed.getString(1);
                                    PackageInfo info;
                                    try {
                                        info = pm.getPackageInfo(packageName, 0);
                                        ContentValues cv = new ContentValues(1);
                                        // PackageInfo.versionCode is an int, widened to long for
                                        // the INTEGER column.
                                        cv.put(VERSION_CODE_COL_NAME, (long) info.versionCode);
                                        db.update(V9_TABLE_NAME, cv,
                                                UID_COL_NAME + " = ?",
                                                new String[] { Long.toString(uid) });
                                    } catch (PackageManager.NameNotFoundException e) {
                                        // Cannot do much if package is not on the device.
                                        Log.w("Cannot find package on DB upgrade: "
                                                + packageName);
                                        ContentValues cv = new ContentValues(1);
                                        cv.put(STATE_COL_NAME,
                                                AssetState.UNINSTALLED.name());
                                        db.update(V9_TABLE_NAME, cv,
                                                UID_COL_NAME + " = ?",
                                                new String[] { Long.toString(uid) });
                                    }
                                }
                            } finally {
                                installed.close();
                            }
                            break;
                        }
                        // Version 10 to 11 creates the newer table; if creation throws, the table
                        // is dropped and recreated empty before rows are copied.
                        case 10:
                            try {
                                createV10AssetTable(db);
                            } catch (SQLiteException e) {
                                // The table may already exist; recreate it.
                                db.execSQL("DROP TABLE IF EXISTS " + V10_TABLE_NAME);
                                createV10AssetTable(db);
                            }
                            String[] copyTo = new String[] {
                                    ID_COL_NAME,
                                    STATE_COL_NAME,
                                    DOWNLOAD_PENDING_TIME_COL_NAME,
                                    DOWNLOAD_TIME_COL_NAME,
                                    INSTALL_TIME_COL_NAME,
                                    UNINSTALL_TIME_COL_NAME,
                                    SIZE_COL_NAME,
                                    TYPE_COL_NAME,
                                    PACKAGE_NAME_COL_NAME,
                                    URI_COL_NAME,
                                    IS_FORWARD_LOCKED_COL_NAME,
                                    SIGNATURE_COL_NAME,
                                    REFUND_TIMEOUT_COL_NAME,
                                    VERSION_CODE_COL_NAME,
                            };
                            String copyToList = TextUtils.join(", ", copyTo);
                            // Copies the listed columns from every older row that has an old id;
                            // _id is not copied, so rows get fresh keys, and the older table is
                            // left in place.
                            db.execSQL("INSERT INTO " + V10_TABLE_NAME + "("
                                    + copyToList + ") SELECT " + copyToList
                                    + " FROM " + V9_TABLE_NAME
                                    + " WHERE " + DEPRECATED_ID_COL_NAME
                                    + " IS NOT NULL");
                            break;
                        case 11:
                            // Version 11 to 12 adds the referrer column to the newer table,
                            // matching createNewAssetTable.
                            db.execSQL("ALTER TABLE " + V10_TABLE_NAME + " ADD COLUMN referrer TEXT");
                            break;
                    }
                }
            }
        }
    }
}
