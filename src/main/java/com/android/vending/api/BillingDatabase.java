/*
 * Keeps one billing row per SIM in a SQLite table and serves it as a cached LocalBillingData. The
 * Context constructor opens the database through DatabaseHelper and derives the row key from a
 * SHA-1 hash of the subscriber id, or from a fixed marker when there is none. Every query and
 * update filters on that key through getWhereClause. getLocalBillingData creates the row on first
 * use, maps its columns into model objects and caches the result. Each setter writes a subset of
 * columns and then clears the cache, so the next read reloads from the table. setProvisioning
 * reads the current data before writing, because its review flags depend on the previous state.
 */
package com.android.vending.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;

import com.android.vending.model.Address;
import com.android.vending.model.BillingParameter;
import com.android.vending.model.CarrierBillingInstrument;
import com.android.vending.model.CarrierCredentialsResponse;
import com.android.vending.model.CarrierProvisioningResponse;
import com.android.vending.model.LocalBillingData;
import com.android.vending.util.Log;
import com.android.vending.util.Sha1Util;

/**
 * A simple database for billing data, keyed by sim identifier.
 */
public class BillingDatabase {
    private static final String DATABASE_NAME = "billing.db";
    /**
     * Raising this makes DatabaseHelper.onUpgrade run, which drops the table and every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "billing";

    // Version 1 table details
    private static final String SIM_IDENTIFIER_COL_NAME = "sim_identifier";
    /**
     * Columns prefixed with p_ hold the last carrier provisioning response; getLocalBillingData
     * reads them only when p_is_provisioned is nonzero.
     */
    private static final String P_IS_PROVISIONED_COL_NAME = "p_is_provisioned";
    private static final String P_PROVISIONING_ID_COL_NAME = "p_provisioning_id";
    private static final String P_ACCOUNT_TYPE_COL_NAME = "p_account_type";
    private static final String P_TOS_URL_COL_NAME = "p_tos_url";
    private static final String P_TOS_VERSION_COL_NAME = "p_tos_version";
    private static final String P_SUBSCRIBER_CURRENCY_COL_NAME = "p_subscriber_currency";
    private static final String P_TRANSACTION_LIMIT_COL_NAME = "p_transaction_limit";
    private static final String P_SUBSCRIBER_NAME_COL_NAME = "p_subscriber_name";
    private static final String P_SUBSCRIBER_IDENTIFIER_COL_NAME = "p_subscriber_identifier";
    private static final String P_ADDRESS1_COL_NAME = "p_address1";
    private static final String P_ADDRESS2_COL_NAME = "p_address2";
    private static final String P_CITY_COL_NAME = "p_city";
    private static final String P_STATE_COL_NAME = "p_state";
    private static final String P_POSTAL_CODE_COL_NAME = "p_postal_code";
    private static final String P_COUNTRY_COL_NAME = "p_country";
    private static final String P_CREDENTIALS_COL_NAME = "p_credentials";
    private static final String P_CREDENTIALS_EXPIRATION_COL_NAME = "p_credentials_expiration_time";
    private static final String P_CARRIER_NAME_COL_NAME = "p_carrier_name";
    private static final String P_CARRIER_ID_COL_NAME = "p_carrier_id";
    private static final String P_CARRIER_ICON_ID_COL_NAME = "p_carrier_icon_id";
    private static final String LAST_RETRIEVED_TIME_COL_NAME = "last_retrieved_time";
    /**
     * Holds the time passed to setEarliestNextTime; this class only stores and returns it.
     */
    private static final String EARLIEST_NEXT_CHECK_COL_NAME = "earliest_next_check_time";
    private static final String TOS_NEEDS_REVIEW_COL_NAME = "tos_needs_review";
    private static final String ADDRESS_NEEDS_REVIEW_COL_NAME = "address_needs_review";
    private static final String CARRIER_BILLING_SHOWN_COL_NAME = "carrier_billing_shown";
    private static final String GERMAN_DEBIT_SHOWN_COL_NAME = "german_debit_shown";
    /**
     * Columns prefixed with server_ record the last instrument written by saveServerPost, together
     * with its time and hash.
     */
    private static final String SERVER_UPDATE_TIME_COL_NAME = "server_update_time";
    private static final String SERVER_UPDATE_HASH_COL_NAME = "server_update_hash";
    private static final String SERVER_ADDRESS1_COL_NAME = "server_address1";
    private static final String SERVER_ADDRESS2_COL_NAME = "server_address2";
    private static final String SERVER_CITY_COL_NAME = "server_city";
    private static final String SERVER_STATE_COL_NAME = "server_state";
    private static final String SERVER_POSTAL_CODE_COL_NAME = "server_postal_code";
    private static final String SERVER_COUNTRY_COL_NAME = "server_country";

    /**
     * Used as the row key when the telephony service reports no subscriber id, so every such case
     * shares one row.
     */
    private static final String INVALID_SIM_IDENTIFIER = "INVALID_SIM_ID";

    private SQLiteDatabase mDb;
    /**
     * Set once by setCurrentSimIdentifier and inlined into every where clause, so it selects the
     * single row that all reads and writes touch.
     */
    private String sCurrentSimIdentifier;

    // Caching LocalBillingData
    private boolean mIsLocalBillingDataCached;
    /**
     * Valid only while mIsLocalBillingDataCached is true; invalidateCache clears both fields
     * together.
     */
    private LocalBillingData mLocalBillingData;

    public BillingDatabase(Context context) {
        // getWritableDatabase lets DatabaseHelper create or upgrade the table before the SIM key
        // is derived on the next line.
        this(new DatabaseHelper(context).getWritableDatabase());
        setCurrentSimIdentifier(context);
    }

    public BillingDatabase(SQLiteDatabase db) {
        // Takes an already open database; only the Context constructor sets the sim identifier.
        mDb = db;
    }

    /**
     * Synchronized on this instance, like invalidateCache, so a read cannot interleave with
     * clearing the cache; a cached call returns the same object without touching the database.
     */
    public synchronized LocalBillingData getLocalBillingData() {
        if (mIsLocalBillingDataCached) {
            return mLocalBillingData;
        }

        Cursor result = mDb.query(TABLE_NAME, null, getWhereClause(), null, null, null, null);
        // First access for this SIM: no row matches, so a row holding only the key is inserted,
        // with every other column left empty.
        if (result.getCount() == 0) {
            result.close();
            // Insert new row with current sim identifier.
            ContentValues values = new ContentValues();
            values.put(SIM_IDENTIFIER_COL_NAME, sCurrentSimIdentifier);
            // The key column is passed as the null-column hack, although values already holds the
            // key.
            mDb.insert(TABLE_NAME, SIM_IDENTIFIER_COL_NAME, values);
            // Queries again so the cursor holds the row that was just inserted.
            result = mDb.query(TABLE_NAME, null, getWhereClause(), null, null, null, null);
        }

        try {
            // sim_identifier is the primary key, so the cursor has at most one row and only the
            // first is read.
            result.moveToNext();
            CarrierProvisioningResponse provisioningResponse = null;

            // When the stored flag is 0 or empty, provisioningResponse stays null and
            // LocalBillingData receives null provisioning data.
            if (getBoolean(result, P_IS_PROVISIONED_COL_NAME)) {
                provisioningResponse = new CarrierProvisioningResponse();
                provisioningResponse.setIsProvisioned(true);
                provisioningResponse.setProvisioningId(
                        getString(result, P_PROVISIONING_ID_COL_NAME));
                provisioningResponse.setAccountType(getString(result, P_ACCOUNT_TYPE_COL_NAME));
                provisioningResponse.setTosUrl(getString(result, P_TOS_URL_COL_NAME));
                provisioningResponse.setTosVersion(getString(result, P_TOS_VERSION_COL_NAME));
                provisioningResponse.setSubscriberCurrency(
                        getString(result, P_SUBSCRIBER_CURRENCY_COL_NAME));
                provisioningResponse.setTransactionLimit(
                        getLong(result, P_TRANSACTION_LIMIT_COL_NAME));
                provisioningResponse.setSubscriberName(
                        getString(result, P_SUBSCRIBER_NAME_COL_NAME));
                provisioningResponse.setSubscriberIdentifier(
                        getString(result, P_SUBSCRIBER_IDENTIFIER_COL_NAME));

                CarrierCredentialsResponse credentialsResponse = new CarrierCredentialsResponse();
                credentialsResponse.setCredentials(getString(result, P_CREDENTIALS_COL_NAME));
                credentialsResponse.setExpirationTime(
                        getLong(result, P_CREDENTIALS_EXPIRATION_COL_NAME));
                // Always true on this path, since this block runs only when the provisioned flag
                // is set.
                credentialsResponse.setIsProvisioned(provisioningResponse.isProvisioned());
                provisioningResponse.setCredentialsResponse(credentialsResponse);

                Address address = new Address(
                        getString(result, P_ADDRESS1_COL_NAME),
                        getString(result, P_ADDRESS2_COL_NAME),
                        getString(result, P_CITY_COL_NAME),
                        getString(result, P_STATE_COL_NAME),
                        getString(result, P_POSTAL_CODE_COL_NAME),
                        getString(result, P_COUNTRY_COL_NAME));
                provisioningResponse.setSubscriberAddress(address);

                provisioningResponse.setCarrierName(getString(result, P_CARRIER_NAME_COL_NAME));
                provisioningResponse.setCarrierId(getString(result, P_CARRIER_ID_COL_NAME));
                provisioningResponse.setCarrierIconId(getString(result, P_CARRIER_ICON_ID_COL_NAME));
            }

            // The server address is rebuilt whether or not the row is provisioned, because
            // saveServerPost writes it independently.
            Address serverAddress = new Address(
                    getString(result, SERVER_ADDRESS1_COL_NAME),
                    getString(result, SERVER_ADDRESS2_COL_NAME),
                    getString(result, SERVER_CITY_COL_NAME),
                    getString(result, SERVER_STATE_COL_NAME),
                    getString(result, SERVER_POSTAL_CODE_COL_NAME),
                    getString(result, SERVER_COUNTRY_COL_NAME));

            mLocalBillingData = new LocalBillingData(sCurrentSimIdentifier, provisioningResponse,
                    getLong(result, LAST_RETRIEVED_TIME_COL_NAME),
                    getLong(result, EARLIEST_NEXT_CHECK_COL_NAME),
                    getBoolean(result, TOS_NEEDS_REVIEW_COL_NAME),
                    getBoolean(result, ADDRESS_NEEDS_REVIEW_COL_NAME),
                    getBoolean(result, CARRIER_BILLING_SHOWN_COL_NAME),
                    getBoolean(result, GERMAN_DEBIT_SHOWN_COL_NAME),
                    getLong(result, SERVER_UPDATE_TIME_COL_NAME),
                    getLong(result, SERVER_UPDATE_HASH_COL_NAME),
                    serverAddress);
            // The flag is set only after the whole object has been built, so an exception while
            // reading columns leaves the cache empty.
            mIsLocalBillingDataCached = true;
            return mLocalBillingData;
        } finally {
            // Closes the cursor on both the return and the exception path; the close inside the
            // empty-row branch released the first cursor before it was replaced.
            result.close();
        }
    }

    /**
     * Writes only the next-check time. If getLocalBillingData has not created the row yet, the
     * update matches nothing.
     */
    public void setEarliestNextTime(long time) {
        ContentValues values = new ContentValues();
        values.put(EARLIEST_NEXT_CHECK_COL_NAME, time);
        mDb.update(TABLE_NAME, values, getWhereClause(), null);
        invalidateCache();
    }

    /**
     * Calls getLocalBillingData first, which also creates the row if it is missing, because both
     * review flags depend on the state before this write.
     */
    public void setProvisioning(CarrierProvisioningResponse provisioningResponse,
            BillingParameter billingParameter) {
        LocalBillingData localBillingData = getLocalBillingData();
        ContentValues values = new ContentValues();
        // The retrieval time is stamped when the data is saved, not taken from the response.
        values.put(LAST_RETRIEVED_TIME_COL_NAME, System.currentTimeMillis());
        values.put(P_IS_PROVISIONED_COL_NAME,
                convertToInt(provisioningResponse.isProvisioned()));
        values.put(P_PROVISIONING_ID_COL_NAME, provisioningResponse.getProvisioningId());
        values.put(P_ACCOUNT_TYPE_COL_NAME, provisioningResponse.getAccountType());
        values.put(P_TOS_URL_COL_NAME, provisioningResponse.getTosUrl());
        values.put(P_TOS_VERSION_COL_NAME, provisioningResponse.getTosVersion());
        values.put(P_SUBSCRIBER_CURRENCY_COL_NAME, provisioningResponse.getSubscriberCurrency());
        values.put(P_TRANSACTION_LIMIT_COL_NAME, provisioningResponse.getTransactionLimit());
        values.put(P_SUBSCRIBER_NAME_COL_NAME, provisioningResponse.getSubscriberName());
        values.put(P_SUBSCRIBER_IDENTIFIER_COL_NAME,
                provisioningResponse.getSubscriberIdentifier());
        // The response must carry a subscriber address and a credentials response, because both
        // are used without null checks.
        Address address = provisioningResponse.getSubscriberAddress();
        values.put(P_ADDRESS1_COL_NAME, address.getAddress1());
        values.put(P_ADDRESS2_COL_NAME, address.getAddress2());
        values.put(P_CITY_COL_NAME, address.getCity());
        values.put(P_STATE_COL_NAME, address.getState());
        values.put(P_POSTAL_CODE_COL_NAME, address.getPostalCode());
        values.put(P_COUNTRY_COL_NAME, address.getCountryCode());
        CarrierCredentialsResponse credentialsResponse =
            provisioningResponse.getCredentialsResponse();
        values.put(P_CREDENTIALS_COL_NAME, credentialsResponse.getCredentials());
        values.put(P_CREDENTIALS_EXPIRATION_COL_NAME, credentialsResponse.getExpirationTime());
        // With no billing parameter, the carrier name, id and icon columns keep their earlier
        // values.
        if (billingParameter != null) {
            values.put(P_CARRIER_NAME_COL_NAME, billingParameter.getName());
            values.put(P_CARRIER_ID_COL_NAME, billingParameter.getId());
            values.put(P_CARRIER_ICON_ID_COL_NAME, billingParameter.getIconId());
        }

        // Example: stored version "2", new version "3" gives 1. Stored "3", new "3" with no
        // pending review gives 0. A pending review stays 1 whatever the versions are.
        values.put(TOS_NEEDS_REVIEW_COL_NAME,
                convertToInt(doesTosNeedReview(localBillingData, provisioningResponse)));
        // Gives 1 only when the row was unprovisioned before this call; re-provisioning an already
        // provisioned row writes 0 and overwrites any pending address review.
        values.put(ADDRESS_NEEDS_REVIEW_COL_NAME, convertToInt(!localBillingData.isProvisioned()));

        mDb.update(TABLE_NAME, values, getWhereClause(), null);
        invalidateCache();
    }

    public void setCarrierBillingShown(boolean aboutCarrierBillingShown) {
        ContentValues values = new ContentValues();
        values.put(CARRIER_BILLING_SHOWN_COL_NAME, convertToInt(aboutCarrierBillingShown));
        mDb.update(TABLE_NAME, values, getWhereClause(), null);
        invalidateCache();
    }

    public void setGermanDebitShown(boolean germanDebitShown) {
        ContentValues values = new ContentValues();
        values.put(GERMAN_DEBIT_SHOWN_COL_NAME, convertToInt(germanDebitShown));
        mDb.update(TABLE_NAME, values, getWhereClause(), null);
        invalidateCache();
    }

    /**
     * Clears the TOS review flag only when the accepted version equals the stored provisioning
     * version; an unprovisioned row is left untouched.
     */
    public void setTosAcceptedVersion(String tosVersion) {
        LocalBillingData localBillingData = getLocalBillingData();
        if (!localBillingData.isProvisioned()) {
            return;
        }

        String currentVersion = localBillingData.getProvisioningData().getTosVersion();
        // Accepting any other version, older or newer, leaves the review flag as it was.
        if (currentVersion.equals(tosVersion)) {
            ContentValues values = new ContentValues();
            values.put(TOS_NEEDS_REVIEW_COL_NAME, convertToInt(false));
            mDb.update(TABLE_NAME, values, getWhereClause(), null);
            invalidateCache();
        }
    }

    /**
     * Saves this carrierInstrument as the most recent post to the server.
     */
    public void saveServerPost(CarrierBillingInstrument carrierInstrument) {
        // Stores the instrument's hash and address alongside the current time, so they can later
        // be compared against a new post.
        ContentValues values = new ContentValues();
        values.put(SERVER_UPDATE_TIME_COL_NAME, System.currentTimeMillis());
        values.put(SERVER_UPDATE_HASH_COL_NAME, carrierInstrument.getServerHash());
        values.put(SERVER_ADDRESS1_COL_NAME, carrierInstrument.getAddress1());
        values.put(SERVER_ADDRESS2_COL_NAME, carrierInstrument.getAddress2());
        values.put(SERVER_CITY_COL_NAME, carrierInstrument.getCity());
        values.put(SERVER_STATE_COL_NAME, carrierInstrument.getState());
        values.put(SERVER_POSTAL_CODE_COL_NAME, carrierInstrument.getPostalCode());
        values.put(SERVER_COUNTRY_COL_NAME, carrierInstrument.getCountry());

        // Posting an address clears the address review flag that setProvisioning sets on first
        // provisioning.
        values.put(ADDRESS_NEEDS_REVIEW_COL_NAME, convertToInt(false));
        mDb.update(TABLE_NAME, values, getWhereClause(), null);

        invalidateCache();
    }

    public void saveCredentials(CarrierCredentialsResponse credentialsResponse) {
        // Replaces only the credential and its expiry; the rest of the provisioning data is kept.
        ContentValues values = new ContentValues();
        values.put(P_CREDENTIALS_COL_NAME, credentialsResponse.getCredentials());
        values.put(P_CREDENTIALS_EXPIRATION_COL_NAME, credentialsResponse.getExpirationTime());
        mDb.update(TABLE_NAME, values, getWhereClause(), null);
        invalidateCache();
    }

    private boolean doesTosNeedReview(LocalBillingData localBillingData,
            CarrierProvisioningResponse provisioningResponse) {
        String newTosVersion = provisioningResponse.getTosVersion();
        String currentTosVersion = localBillingData.getTosVersion();
        // Review is needed when one is still pending, when nothing was stored before, or when the
        // versions differ; a null new version against a stored one counts as a difference.
        return localBillingData.isTosNeedsReview() || currentTosVersion == null
                || !currentTosVersion.equals(newTosVersion);
    }

    private int convertToInt(boolean bool) {
        // Booleans are stored as INTEGER 0 or 1; getBoolean reads any nonzero value back as true.
        return bool ? 1 : 0;
    }

    private String getWhereClause() {
        // The key is inlined in double quotes, e.g. sim_identifier == "abc", and no selection
        // arguments are passed to the callers' queries or updates.
        return SIM_IDENTIFIER_COL_NAME + " == \"" + sCurrentSimIdentifier + "\"";
    }

    /**
     * Opens billing.db at DATABASE_VERSION and builds the billing table on first creation.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createBillingTable(db);
        }

        private void createBillingTable(SQLiteDatabase db) {
            // The primary key on sim_identifier keeps at most one row per SIM; column order here
            // need not match the constants, because reads look columns up by name.
            db.execSQL("CREATE TABLE " + TABLE_NAME
                    + "(" + SIM_IDENTIFIER_COL_NAME + " TEXT PRIMARY KEY"
                    + ", " + P_IS_PROVISIONED_COL_NAME + " INTEGER"
                    + ", " + P_PROVISIONING_ID_COL_NAME + " TEXT"
                    + ", " + P_ACCOUNT_TYPE_COL_NAME + " TEXT"
                    + ", " + P_TOS_VERSION_COL_NAME + " TEXT"
                    + ", " + P_TOS_URL_COL_NAME + " TEXT"
                    + ", " + P_SUBSCRIBER_CURRENCY_COL_NAME + " TEXT"
                    + ", " + P_TRANSACTION_LIMIT_COL_NAME + " INTEGER"
                    + ", " + P_SUBSCRIBER_NAME_COL_NAME + " TEXT"
                    + ", " + P_SUBSCRIBER_IDENTIFIER_COL_NAME + " TEXT"
                    + ", " + P_ADDRESS1_COL_NAME + " TEXT"
                    + ", " + P_ADDRESS2_COL_NAME + " TEXT"
                    + ", " + P_CITY_COL_NAME + " TEXT"
                    + ", " + P_STATE_COL_NAME + " TEXT"
                    + ", " + P_POSTAL_CODE_COL_NAME + " TEXT"
                    + ", " + P_COUNTRY_COL_NAME + " TEXT"
                    + ", " + P_CREDENTIALS_COL_NAME + " TEXT"
                    + ", " + P_CREDENTIALS_EXPIRATION_COL_NAME + " INTEGER"
                    + ", " + P_CARRIER_NAME_COL_NAME + " TEXT"
                    + ", " + P_CARRIER_ID_COL_NAME + " TEXT"
                    + ", " + P_CARRIER_ICON_ID_COL_NAME + " TEXT"
                    + ", " + LAST_RETRIEVED_TIME_COL_NAME + " INTEGER"
                    + ", " + EARLIEST_NEXT_CHECK_COL_NAME + " INTEGER"
                    + ", " + TOS_NEEDS_REVIEW_COL_NAME + " INTEGER"
                    + ", " + ADDRESS_NEEDS_REVIEW_COL_NAME + " INTEGER"
                    + ", " + CARRIER_BILLING_SHOWN_COL_NAME + " INTEGER"
                    + ", " + GERMAN_DEBIT_SHOWN_COL_NAME + " INTEGER"
                    + ", " + SERVER_UPDATE_TIME_COL_NAME + " INTEGER"
                    + ", " + SERVER_UPDATE_HASH_COL_NAME + " INTEGER"
                    + ", " + SERVER_ADDRESS1_COL_NAME + " TEXT"
                    + ", " + SERVER_ADDRESS2_COL_NAME + " TEXT"
                    + ", " + SERVER_CITY_COL_NAME + " TEXT"
                    + ", " + SERVER_STATE_COL_NAME + " TEXT"
                    + ", " + SERVER_POSTAL_CODE_COL_NAME + " TEXT"
                    + ", " + SERVER_COUNTRY_COL_NAME + " TEXT"
                    + ")");
        }

        /**
         * Drops and recreates the table, losing every stored row, when newVersion differs from
         * oldVersion.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any stored rows, including provisioning data and review flags, are lost; the next
            // getLocalBillingData call recreates an empty row.
            if (oldVersion != newVersion) {
                Log.e("Dropping database. Upgrade requested old, new: "
                        + oldVersion + " " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                createBillingTable(db);
            }
        }
    }

    private synchronized void invalidateCache() {
        // Both fields are reset, so the next getLocalBillingData call queries the table again.
        mIsLocalBillingDataCached = false;
        mLocalBillingData = null;
    }

    private long getLong(Cursor result, String colName) {
        // getColumnIndex returns -1 for a name the cursor lacks; every name used here is a column
        // created by createBillingTable.
        int index = result.getColumnIndex(colName);
        return result.getLong(index);
    }

    private String getString(Cursor result, String colName) {
        int index = result.getColumnIndex(colName);
        return result.getString(index);
    }

    private boolean getBoolean(Cursor result, String colName) {
        int index = result.getColumnIndex(colName);
        // Any nonzero value counts as true, matching the 0 or 1 that convertToInt writes.
        return result.getInt(index) != 0;
    }

    private void setCurrentSimIdentifier(Context context) {
        // Initialize sim identifier field from a hash of the subscriber id.
        synchronized (BillingDatabase.class) {
            if (sCurrentSimIdentifier == null) {
                TelephonyManager telephonManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String subscriberId = telephonManager.getSubscriberId();
                // The table key is the hash from Sha1Util.secureHash, not the raw subscriber id.
                sCurrentSimIdentifier =
                        subscriberId != null ? Sha1Util.secureHash(subscriberId)
                                : INVALID_SIM_IDENTIFIER;
            }
        }
    }
}
