package com.android.vending.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

/**
 * Utility for interacting with RequestInterval objects.
 */
public class RequestIntervalUtil {

    /** Additional constants relevant from a storage perspective. */
    private static final String SHARED_PREFERENCE_NAME = "vending_preferences";

    /** Types of intervals we care about. */
    public enum IntervalType {
        /**
         * The default is 4 hours, which is 14,400,000 ms. It is passed as the fallback for the
         * Gservices lookup. Only this type stores a last-run timestamp.
         */
        PENDING_DOWNLOADS_KICK(
                "MARKET_LAST_PENDING_DOWNLOAD_KICK",
                "vending_pd_resend_frequency_ms",
                TimeUnit.HOURS.toMillis(4)),
        /**
         * With a null preferences key the last timestamp reads as 0. intervalPassed(context, type)
         * is then true whenever the current time exceeds the interval.
         */
        PROMO_REFRESH(
                null,
                "vending_promo_refresh_freq_ms",
                TimeUnit.SECONDS.toMillis(7)),
        PROVISIONING_REFRESH(
                null,
                "vending_carrier_ref_freq_ms",
                TimeUnit.DAYS.toMillis(7));

        private final String mPreferencesKey;
        private final String mGservicesKey;
        private final long mDefaultInterval;

        private IntervalType(String key, String gserviceKey, long defaultInterval) {
            mPreferencesKey = key;
            mGservicesKey = gserviceKey;
            mDefaultInterval = defaultInterval;
        }

        public String getPreferencesKey() {
            return mPreferencesKey;
        }

        public String getGservicesKey() {
            return mGservicesKey;
        }

        public long getDefaultInterval() {
            return mDefaultInterval;
        }
    }

    /**
     * Calculates whether a request time has passed. Unlike
     * {@link #intervalPassed(android.content.Context, IntervalType)}, this
     * method explicitly allows specific requestTimestamps to be specified
     * instead of using the last known completed.
     *
     * @param intervalType The type of interval to check.
     * @param requestTimestamp The timestamp that is used as the basis of
     *            comparison.
     * @return Returns true if the specified interval has passed ({@code
     * currentTime - requestTimestamp >= requestInterval}).
     */
    public static boolean intervalPassed(Context context, IntervalType intervalType,
            long requestTimestamp) {
        long currentTime = System.currentTimeMillis();
        // A timestamp in the future gives a negative difference, so the interval never counts as
        // passed. For example, with a 4 hour interval, a request made 1,000 ms ago gives false.
        long requestInterval = currentTime - requestTimestamp;
        return (requestInterval >= getRequestIntervalMs(context, intervalType.getGservicesKey(),
                intervalType.getDefaultInterval()));
    }

    /**
     * Calculates whether a request time has passed.
     *
     * @param intervalType The type of interval to check.
     * @return Returns
     *         true if the specified interval has passed ({@code now() - lastKnownCompleted >=
     *         requestInterval}).
     */
    public static boolean intervalPassed(Context context, IntervalType intervalType) {
        long lastCompleted = getLastRequestTimestamp(context, intervalType.getPreferencesKey());
        return intervalPassed(context, intervalType, lastCompleted);
    }

    /**
     * Stores the time of a completed request under the given preference key.
     *
     * @param userPref The preference key to update.
     * @param time The time of the completed request.
     */
    public static void setLastRequestTimestamp(Context context, String userPref, long time) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putLong(userPref, time);
        // commit writes synchronously; its success result is ignored.
        prefEditor.commit();
    }

    /**
     * Returns the request interval in milliseconds for the given type.
     *
     * @param intervalType The type of interval to look up.
     */
    public static long getRequestIntervalMs(Context context, IntervalType intervalType) {
        return getRequestIntervalMs(context, intervalType.getGservicesKey(),
                intervalType.getDefaultInterval());
    }

    private static long getLastRequestTimestamp(Context context, String userPref) {
        // A null key and a key never stored both read as 0, so the first check after install
        // passes.
        if (userPref == null) {
            return 0;
        }

        return getSharedPreferences(context).getLong(userPref, 0);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private static long getRequestIntervalMs(Context context, String gServiceKey,
            long defaultValue) {
        // A null or empty key skips the Gservices lookup and uses the default.
        return (TextUtils.isEmpty(gServiceKey))
                ? defaultValue : Util.getGServiceLong(context, gServiceKey, defaultValue);
    }
}
