/*
 * Serves as the process-wide application object. It records itself in a static slot, installs a
 * crash logger that saves reports to storage before the earlier handler runs, applies a stored
 * language choice, and builds shared services in onCreate, such as the purchase state, cookie
 * store and search suggestions. Its lazily cached identity, telephony and device values feed
 * getRequestProperties, which pairs them with an auth token fetched through the login service and
 * kept per scope in a small array. onActivityStarted and onActivityStopped keep the
 * started-activity count and the download wakelock in step.
 */
package com.android.vending;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.api.ApiClientContext;
import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.api.RequestManager;
import com.android.vending.controller.ActivityAccessor;
import com.android.vending.model.DeviceConfiguration;
import com.android.vending.model.RequestProperties;
import com.android.vending.util.Log;
import com.google.android.googleapps.GoogleLoginCredentialsResult;
import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;
import com.google.android.providers.GoogleSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * We add additional fields that track the Vending specific application info here.
 */
public class VendingApplication extends Application implements ApiClientContext {
    /**
     * Preference key in "vending_preferences" under which the last server version is stored.
     */
    public static final String PREF_SERVER_VERSION = "SERVER_VERSION";

    /**
     * Subdirectory name used for crash reports, either on external storage or under the internal
     * files directory.
     */
    private static final String CRASH_LOG_DIRECTORY_NAME = "market2_crash_logs";
    /**
     * Number of timestamped crash files that trimCrashLogs keeps; last_crash.txt is not counted.
     */
    private static final int MAX_STORED_CRASH_LOGS = 10;

    /**
     * Zero means not yet loaded, and getServerVersion then reads the stored value.
     */
    private int mServerVersion = 0;
    private GoogleLoginServiceBlockingHelper mGls;
    /**
     * One slot per AuthService constant, indexed by ordinal; a null slot means no token is cached
     * for that scope.
     */
    String[] mAuthTokenCache;
    String mAid;
    private String mClientId;
    private String mLoggingId;
    private CookieStore mCookieStore;
    LocalAssetDatabase mLocalDatabase;
    PurchaseState mPurchaseState;
    /**
     * Zero means not yet looked up, and getVersionCode fills it from the package manager.
     */
    private int mVersionCode;
    /**
     * Number of activities started and not yet stopped; it never goes below zero.
     */
    private int mStartedActivityCount;
    /**
     * Context used for content resolver, preference and resource lookups; onCreate sets it to this
     * object and setContext can replace it.
     */
    private Context mContext;

    /**
     * Together with mCurrentlyShownAsset, tracks at most one asset info screen; a new registration
     * replaces the previous one.
     */
    private ActivityAccessor mAssetInfoActivity;
    private String mCurrentlyShownAsset;

    // Recently searched queries for auto completion support.
    private SearchRecentSuggestions mRecentSuggestions;

    // Key is the package name of the app, value is its referrer.
    private Map<String, String> mPackageReferrerMap;

    private GTalkServiceHelper mGTalkServiceHelper;

    private TelephonyManager mTelephonyManager;
    private DeviceConfiguration mDeviceConfiguration;

    // Cached values that don't change.
    private String mSimOperatorName;
    private String mSimOperatorNumericName;
    private String mSdkVersion;
    private String mLineNumber;

    /**
     * Set in onCreate or setVendingApplication, and null until one of them runs.
     */
    private static VendingApplication sVendingApplication;

    private VendingApplicationMetadata mVendingAppMetadata;

    private Thread.UncaughtExceptionHandler mPreviousCrashHandler;



    /**
     * Gets the instance of the application.
     *
     * @return The instance of the application.
     */
    public static VendingApplication getVendingApplication() {
        return sVendingApplication;
    }

    /**
     * Sets the instance of the application.
     *
     * @param vendingApplication the instance of the application.
     */
    public static void setVendingApplication(VendingApplication vendingApplication) {
        sVendingApplication = vendingApplication;
    }

    /**
     * @param context the context to set.
     */
    public void setContext(Context context) {
        // Besides storing the context, attachBaseContext makes this object delegate its own
        // Context calls to it, so lookups through this and through mContext reach the same
        // context.
        mContext = context;
        attachBaseContext(context);   // link context to Application as well.
    }

    public void setGTalkServiceHelper(GTalkServiceHelper helper) {
        mGTalkServiceHelper = helper;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Published first, so code reached later in onCreate can already find the instance through
        // getVendingApplication.
        sVendingApplication = this;

        // Default context is this application instance.
        mContext = this;
        // Install a last-resort crash logger before any UI component gets created so that we can
        // persist details about fatal crashes.
        installCrashLogger();

        // Apply user's language preference if set.
        applyPreferredLocale(this);

        // Must run before the purchase state is built, because the PurchaseState constructor takes
        // its HTTP client and cache manager from ServiceLocator.
        ServiceLocator.init(this, this);

        // Sized to the number of AuthService constants, so each scope's ordinal indexes its own
        // cached token.
        mAuthTokenCache = new String[BaseActivity.AuthService.values().length];
        mRecentSuggestions = new SearchRecentSuggestions(
                this,
                "com.rdr.market2.SuggestionsProvider",
                1);
        // Starts LocalDbSyncService in the background only when it reports that a sync is
        // required.
        syncLocalDatabaseIfNecessary();
        mCookieStore = new BasicCookieStore();
        // Created here on the main thread, so the Handler inside PurchaseState is bound to the
        // main looper.
        mPurchaseState = new PurchaseState(this);

        mPackageReferrerMap = new HashMap<String, String>();

        mGTalkServiceHelper = new GTalkServiceHelper(this);
        // The operator, SIM and line-number getters read through this manager, so they need
        // onCreate to have run first.
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Synchronize the state of the download wakelock.
        DownloadWakeLockService.sync(this);
    }

    @Override
    public void onTerminate() {
        // The helper is closed and cleared, so a later getGLSBlocking call would open a fresh one.
        if (mGls != null)  {
            mGls.close();
            mGls = null;
        }
        mGTalkServiceHelper.unbindService();
        super.onTerminate();
    }

    /**
     * Registers an UncaughtExceptionHandler that stores crash details before delegating to the
     * previously installed handler (if any).
     */
    private void installCrashLogger() {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installing twice would wrap the handler around itself, so an existing
        // CrashLogExceptionHandler is left in place.
        if (currentHandler instanceof CrashLogExceptionHandler) {
            // We are already installed.
            return;
        }
        // The replaced handler is kept here and also handed to the new handler, which calls it
        // after the report is written.
        mPreviousCrashHandler = currentHandler;
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogExceptionHandler(this, currentHandler));
    }

    /**
     * Opens the login service helper on first use and reuses it afterwards; synchronized so
     * concurrent callers share one instance. A missing service is logged and rethrown as
     * RuntimeException, so this method never returns null.
     */
    public synchronized GoogleLoginServiceBlockingHelper getGLSBlocking() {
        if (mGls == null) {
            try {
                mGls = new GoogleLoginServiceBlockingHelper(this);
            } catch (GoogleLoginServiceNotFoundException e) {
                Log.e("Could not get GLS", e);
                throw new RuntimeException("Google login service not found", e);
            }
        }
        return mGls;
    }

    /* (non-Javadoc)
     * @see com.android.vending.api.ApiClientContext#getRequestProperties(boolean)
     */
    @Override
    public RequestProperties getRequestProperties(boolean useSecureAuthToken) {
        // The secure flag picks the ANDROID_SECURE scope, otherwise ANDROID. The token comes from
        // the per-scope cache or from the login service, so this call may block and must stay off
        // the UI thread.
        BaseActivity.AuthService authService = useSecureAuthToken ?
                BaseActivity.AuthService.ANDROID_SECURE : BaseActivity.AuthService.ANDROID;
        // getAuthTokenBlocking() may block.
        String authToken = getAuthTokenBlocking(authService);
        // Gathers locale, ids, version, network and SIM operator values, and device and SDK names,
        // in the order the RequestProperties constructor takes them.
        return new RequestProperties(
                authToken,
                useSecureAuthToken,
                getUserLocale(),
                getAid(),
                getVersionCode(),
                getOperatorName(),
                getSimOperatorName(),
                getOperatorNumericName(),
                getSimOperatorNumericName(),
                getDeviceName(),
                getSdkVersion(),
                getClientId(),
                getLoggingId());
    }

    /* (non-Javadoc)
     * @see com.android.vending.api.ApiClientContext#getCookieStore()
     */
    @Override
    public CookieStore getCookieStore() {
        return mCookieStore;
    }

    /* (non-Javadoc)
     * @see com.android.vending.api.ApiClientContext#getUserLocale()
     */
    @Override
    public Locale getUserLocale() {
        // Gives the same result as getPreferredLocale for this application.
        return getPreferredLocale(this);
    }

    /**
     * Key in "vending_preferences" holding the chosen language code; it is absent when the device
     * locale should be used.
     */
    private static final String PREF_SELECTED_LANGUAGE = "selected_language";

    /**
     * Returns null when no language has been chosen.
     */
    public static String getSelectedLanguagePreference(Context context) {
        return context.getSharedPreferences("vending_preferences", 0)
                .getString(PREF_SELECTED_LANGUAGE, null);
    }

    public static void setSelectedLanguagePreference(Context context, String language) {
        SharedPreferences prefs = context.getSharedPreferences("vending_preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_SELECTED_LANGUAGE, language);
        // commit writes synchronously, so the choice is stored by the time this returns.
        editor.commit();
    }

    /**
     * Returns the user-facing locale: either the explicitly selected language or the device locale.
     */
    public static Locale getPreferredLocale(Context context) {
        // Only "es" and "en" map to fixed locales. Any other stored value, such as "fr", or no
        // value at all falls through to the device configuration locale.
        String selected = getSelectedLanguagePreference(context);
        if ("es".equals(selected)) {
            return new Locale("es");
        }
        if ("en".equals(selected)) {
            return Locale.ENGLISH;
        }
        // Fall back to the device locale from the configuration.
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Applies the user's preferred locale to the current resources.
     * <p>
     * If no explicit preference has been stored we avoid modifying the current process-wide locale.
     */
    public static void applyPreferredLocale(Context context) {
        // With no stored choice, both the process default and the resource configuration stay
        // untouched.
        if (getSelectedLanguagePreference(context) == null) {
            // Nothing explicitly selected - keep the current locale.
            return;
        }
        Locale locale = getPreferredLocale(context);
        // The default Locale is set for the whole process, so formatting elsewhere follows the
        // choice as well.
        Locale.setDefault(locale);
        applyLocaleToResources(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        // The application context may hold Resources separate from those of an activity context,
        // so both are updated when the contexts differ.
        if (appContext != null && appContext != context) {
            applyLocaleToResources(appContext.getResources(), locale);
        }
    }

    private static void applyLocaleToResources(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        // Only the language is compared. With a current locale of en_US and a target of
        // Locale.ENGLISH nothing is updated, so the country part of the configuration survives.
        if (!locale.getLanguage().equals(configuration.locale.getLanguage())) {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    public String getSimOperatorName() {
        // Cached after the first non-null answer; if the telephony service returns null, it is
        // asked again on the next call.
        if (mSimOperatorName == null) {
            mSimOperatorName = mTelephonyManager.getSimOperatorName();
        }
        return mSimOperatorName;
    }

    public String getOperatorName() {
        // Not cached, so each call reports the network the device is on at that moment.
        return mTelephonyManager.getNetworkOperatorName();
    }

    /* (non-Javadoc)
     * @see com.android.vending.api.ApiClientContext#getSimOperatorNumericName()
     */
    @Override
    public String getSimOperatorNumericName() {
        if (mSimOperatorNumericName == null) {
            mSimOperatorNumericName = mTelephonyManager.getSimOperator();
        }
        return mSimOperatorNumericName;
    }

    public String getOperatorNumericName() {
        // Read fresh on each call, unlike the SIM operator code above.
        return mTelephonyManager.getNetworkOperator();
    }

    public String getLineNumber() {
        if (mLineNumber == null) {
            // Uses the same lazy caching as the SIM getters: only a non-null number is kept.
            mLineNumber = mTelephonyManager.getLine1Number();
        }
        return mLineNumber;
    }

    public String getDeviceName() {
        return Build.DEVICE;
    }

    public String getSdkVersion() {
        if (mSdkVersion == null) {
            // SDK_INT is fixed for the process, so converting it once is enough.
            mSdkVersion = Integer.toString(Build.VERSION.SDK_INT);
        }
        return mSdkVersion;
    }

    /* (non-Javadoc)
     * @see com.android.vending.api.ApiClientContext#getClientId()
     */
    @Override
    public String getClientId() {
        if (mClientId == null) {
            // Read from the partner settings, with "am-google" as the default when the key is
            // unset.
            mClientId = GoogleSettings.Partner.getString(
                    mContext.getContentResolver(), "market_client_id", "am-google");
        }
        return mClientId;
    }

    public String getLoggingId() {
        if (mLoggingId == null) {
            // May stay null when the setting is absent, and in that case the lookup repeats on
            // each call.
            mLoggingId = Settings.Secure.getString(mContext.getContentResolver(), "logging_id2");
        }
        return mLoggingId;
    }

    public String getCachedAuthToken(BaseActivity.AuthService authScope) {
        // Indexed by the scope's ordinal into the array sized in onCreate.
        return mAuthTokenCache[authScope.ordinal()];
    }

    public void invalidateCachedAuthToken(BaseActivity.AuthService authScope) {
        setCachedAuthToken(authScope, null /* token */);
    }

    public void invalidateAuthTokenBlocking(BaseActivity.AuthService authScope) {
        // The login service is first told to drop the cached token. The local slot is cleared
        // afterwards in every case, so the next getAuthTokenBlocking call fetches a new token.
        try {
            GoogleLoginServiceBlockingHelper gls = getGLSBlocking();
            String cachedToken = getCachedAuthToken(authScope);
            gls.invalidateAuthToken(cachedToken);
        } catch (GoogleLoginServiceNotFoundException gse) {
            Log.e("Could not invalidate auth token", gse);
        }
        invalidateCachedAuthToken(authScope);
    }

    public void setCachedAuthToken(BaseActivity.AuthService authScope, String authToken) {
        mAuthTokenCache[authScope.ordinal()] = authToken;
    }

    @Override
    public String getAid() {
        if (mAid == null) {
            mAid = Settings.Secure.getString(mContext.getContentResolver(), "android_id");
        }
        return mAid;
    }

    /*
     * This may block on the current thread. Do not run on UI thread.
     */
    public String getAuthTokenBlocking(BaseActivity.AuthService authScope) {
        // A cached token is returned without touching the login service; only a cache miss reaches
        // the blocking calls below.
        String cachedAuthToken = getCachedAuthToken(authScope);
        if (cachedAuthToken != null) {
            return cachedAuthToken;
        }
        GoogleLoginServiceBlockingHelper gls = getGLSBlocking();
        if (gls == null) {
            return null;
        }
        try {
            // Picks the account as the scope requires, then requests credentials for the scope's
            // service name.
            String account = gls.getAccount(authScope.isRequireGoogle());
            GoogleLoginCredentialsResult credResult = gls.getCredentials(account,
                    authScope.getServiceName(), false);
            String authToken = credResult.getCredentialsString();
            // Only a non-null token is cached, so a failed fetch is retried on the next call.
            if (authToken != null) setCachedAuthToken(authScope, authToken);
            return authToken;
        } catch (GoogleLoginServiceNotFoundException gse) {
            Log.e("Could not get auth token", gse);
            return null;
        }
    }

    /**
     * Gets the search recent suggestions object used to record search
     * queries and pick up suggested queries based on recent searches.
     *
     * @return The search recent suggestions.
     */
    public SearchRecentSuggestions getRecentSuggestions() {
        return mRecentSuggestions;
    }

    public synchronized void onActivityStarted() {
        // The wakelock state is resynced after every change of the count.
        ++mStartedActivityCount;
        DownloadWakeLockService.sync(this);
    }

    public synchronized void onActivityStopped() {
        // Clamped at zero, so a stop without a matching start leaves the count at 0 instead of -1.
        mStartedActivityCount = Math.max(0, mStartedActivityCount - 1);
        DownloadWakeLockService.sync(this);
    }

    public synchronized boolean isAppVisible() {
        return mStartedActivityCount > 0;
    }

    public void registerAssetInfoScreen(String packageName, ActivityAccessor activity) {
        mCurrentlyShownAsset = packageName;
        mAssetInfoActivity = activity;
    }

    public ActivityAccessor getAssetInfoActivity(String packageName) {
        // Returns the registered screen only for the package it was registered with; any other
        // package, or no registration at all, yields null.
        if (mCurrentlyShownAsset != null && packageName.equals(mCurrentlyShownAsset)) {
            return mAssetInfoActivity;
        }

        return null;
    }

    @Override
    public void setServerVersion(int serverVersion) {
        // Only a changed value is written. After a restart mServerVersion is 0, so the first call
        // writes even if the stored value is the same.
        if (serverVersion != mServerVersion) {
            SharedPreferences.Editor prefEditor = getSharedPreferences().edit();
            prefEditor.putInt(PREF_SERVER_VERSION, serverVersion);
            prefEditor.commit();
        }
        mServerVersion = serverVersion;
    }

    public int getServerVersion() {
        if (mServerVersion == 0) {
            // Falls back to 1 when nothing is stored. Zero is the unloaded marker, so a stored or
            // set value of 0 causes a reread on every call.
            mServerVersion = getSharedPreferences().getInt(PREF_SERVER_VERSION, 1);
        }
        return mServerVersion;
    }

    /**
     * Stores the referral data for the given package name.
     * @param packageName the name of the package.
     * @param referrerCsv the referral data.
     */
    public void addPackageReferrer(String packageName, String referrerCsv) {
        // Held in memory only; a second call for the same package replaces the earlier referrer.
        mPackageReferrerMap.put(packageName, referrerCsv);
    }

    public String getPackageReferrer(String packageName) {
        return mPackageReferrerMap.get(packageName);
    }

    public GTalkServiceHelper getGTalkServiceHelper() {
        return mGTalkServiceHelper;
    }

    public int getVersionCode() {
        // If the lookup fails the code stays 0, and the next call tries again.
        if (mVersionCode == 0) {
            PackageManager packageManager = getPackageManager();
            try {
                PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
                mVersionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.w("Could not get application version from Package Manager.");
            }
        }
        return mVersionCode;
    }

    private SharedPreferences getSharedPreferences() {
        // Uses the same file as the language preference helpers and VendingApplicationMetadata, so
        // they all share one store.
        SharedPreferences prefs = mContext.getSharedPreferences(
                "vending_preferences", Context.MODE_PRIVATE);
        return prefs;
    }

    private void syncLocalDatabaseIfNecessary() {
        if (LocalDbSyncService.isSyncRequired(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LocalDbSyncService.class);
            startService(intent);
        }
    }

    /**
     * Gets the device configuration.
     */
    public DeviceConfiguration getDeviceConfiguration() {
        // Built once and cached for the process; later calls return the same object even if the
        // configuration changes.
        if (mDeviceConfiguration == null) {
            mDeviceConfiguration = new DeviceConfiguration();
            ConfigurationInfo ci = getConfigurationInfo(mContext);
            mDeviceConfiguration.setTouchScreen(DeviceConfiguration.TouchScreen.fromConfigurationValue(ci.reqTouchScreen))
                    .setKeyboard(DeviceConfiguration.Keyboard.fromConfigurationValue(ci.reqKeyboardType))
                    .setNavigation(DeviceConfiguration.Navigation.fromConfigurationValue(ci.reqNavigation))
                    .setGlEsVersion(ci.reqGlEsVersion)
                    .setScreenDensity(mContext.getResources().getDisplayMetrics().densityDpi);

            // Set flags.
            mDeviceConfiguration.setHasHardKeyboard((ci.reqInputFeatures & ConfigurationInfo.INPUT_FEATURE_HARD_KEYBOARD) > 0);
            // Each flag is true only when its bit is set in reqInputFeatures. For example, a mask
            // holding only the hard keyboard bit gives true above and false here.
            mDeviceConfiguration.setHasFiveWayNavigation((ci.reqInputFeatures & ConfigurationInfo.INPUT_FEATURE_FIVE_WAY_NAV) > 0);

            // Set screen layout
            Configuration config = mContext.getResources().getConfiguration();
            // The raw screenLayout value is handed to fromConfigurationValue for conversion.
            mDeviceConfiguration.setScreenLayoutSize(DeviceConfiguration.ScreenLayoutSize.fromConfigurationValue(config.screenLayout));

            // Find all available system shared libraries.
            String[] libraryNames = mContext.getPackageManager().getSystemSharedLibraryNames();
            // Every system shared library name is added exactly as the package manager reports it.
            for (String lib : libraryNames) {
                mDeviceConfiguration.addSystemSharedLibrary(lib);
            }

            // See what features the system has.
            mDeviceConfiguration.addSystemAvailableFeature("android.hardware.camera");
            // Auto-focus is reported unless the device disables it through a system property.
            if (!SystemProperties.getBoolean("ro.workaround.noautofocus", false)) {
                mDeviceConfiguration.addSystemAvailableFeature("android.hardware.camera.autofocus");
            }
        }
        return mDeviceConfiguration;
    }

    /* Returns the device configuration info from the activity manager. */
    ConfigurationInfo getConfigurationInfo(Context context) {
        ActivityManager am = (ActivityManager)
            context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo config = am.getDeviceConfigurationInfo();
        return config;
    }

    /**
     * Retrieves metadata about Market.
     */
    public VendingApplicationMetadata getMetadata(Context context) {
        if (mVendingAppMetadata == null) {
            // Loaded from stored preferences only on first use; a later setMetadata call replaces
            // it.
            setMetadata(new VendingApplicationMetadata(context));
        }
        return mVendingAppMetadata;
    }

    /**
     * Sets the metadata about Market.
     */
    public void setMetadata(VendingApplicationMetadata metaData) {
        mVendingAppMetadata = metaData;
    }

    /**
     * Bundles the request manager, the purchase actions, a handler and the asset adapter, so they
     * are created once in onCreate and live as long as the application.
     */
    static class PurchaseState {
        private RequestManager mRequestManager;
        private PurchasePostAction mPurchasePostAction;
        private PurchaseOrderAction mPurchaseOrderAction;
        private final Handler mHandler;
        private AssetItemAdapter mAssetAdapter;

        public PurchaseState(VendingApplication app) {
            mPurchasePostAction = new PurchasePostAction();
            mPurchaseOrderAction = new PurchaseOrderAction();
            mHandler = new Handler();
            // Takes the HTTP client and cache manager from ServiceLocator, which onCreate
            // initializes before building this object.
            mRequestManager = new RequestManager(
                    app, ServiceLocator.getGoogleHttpClient(), ServiceLocator.getCacheManager());
            mAssetAdapter = new AssetItemAdapter(app, mHandler);
        }

        public PurchasePostAction getPurchasePostAction() {
            return mPurchasePostAction;
        }

        public PurchaseOrderAction getPurchaseOrderAction() {
            return mPurchaseOrderAction;
        }

        public RequestManager getRequestManager() {
            return mRequestManager;
        }

        public AssetItemAdapter getAssetAdapter() {
            return mAssetAdapter;
        }

    }

    /**
     * Runs on the crashing thread: it writes a report, then passes the exception on to the handler
     * it replaced.
     */
    private static final class CrashLogExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Context mContext;
        private final Thread.UncaughtExceptionHandler mPreviousHandler;

        private CrashLogExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
            Context appContext = context.getApplicationContext();
            // Keeps the application context when one exists, so the handler does not hold a
            // shorter-lived context.
            mContext = appContext != null ? appContext : context;
            mPreviousHandler = previousHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                // Any failure while writing is caught and logged, so the handler below is still
                // reached.
                writeCrashLog(mContext, thread, throwable);
            } catch (Throwable t) {
                Log.w("Unable to persist crash log.", t);
            }

            if (mPreviousHandler != null) {
                mPreviousHandler.uncaughtException(thread, throwable);
            } else {
                // With no earlier handler, the process is ended directly with exit status 10.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }

        private static void writeCrashLog(Context context, Thread thread, Throwable throwable) {
            // Nothing is written without both a context and a throwable.
            if (context == null || throwable == null) {
                return;
            }

            File crashDirectory = resolveCrashDirectory(context);
            if (crashDirectory == null) {
                return;
            }

            String crashReport = buildCrashReport(context, thread, throwable);
            // Locale.US keeps the digits in the file name fixed whatever the default locale is,
            // which applyPreferredLocale may have changed.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String timestamp = formatter.format(new Date());

            try {
                // Names have one-second resolution, so a second crash within the same second
                // overwrites the earlier file.
                File crashFile = new File(crashDirectory, "crash_" + timestamp + ".log");
                writeTextFile(crashFile, crashReport);
                // last_crash.txt is rewritten each time with the newest report, and trimming skips
                // it.
                writeTextFile(new File(crashDirectory, "last_crash.txt"), crashReport);
                trimCrashLogs(crashDirectory);
            } catch (IOException e) {
                Log.w("Unable to write crash log file.", e);
            }
        }

        private static File resolveCrashDirectory(Context context) {
            try {
                // External storage is used when it is mounted and the directory exists or can be
                // made. Otherwise the app's internal files directory is tried, and null means
                // neither worked.
                if ("mounted".equals(Environment.getExternalStorageState())) {
                    File dir = new File(Environment.getExternalStorageDirectory(), CRASH_LOG_DIRECTORY_NAME);
                    if (ensureDirectory(dir)) {
                        return dir;
                    }
                }
            } catch (Throwable t) {
                Log.w("Unable to prepare external crash log directory.", t);
            }

            try {
                File dir = new File(context.getFilesDir(), CRASH_LOG_DIRECTORY_NAME);
                if (ensureDirectory(dir)) {
                    return dir;
                }
            } catch (Throwable t) {
                Log.w("Unable to prepare internal crash log directory.", t);
            }

            return null;
        }

        private static boolean ensureDirectory(File directory) {
            if (directory == null) {
                return false;
            }
            if (directory.exists()) {
                return true;
            }
            // mkdirs also creates missing parent directories; false means the directory could not
            // be made.
            return directory.mkdirs();
        }

        private static void writeTextFile(File file, String contents) throws IOException {
            // Opened without append, so an existing file is replaced.
            FileOutputStream outputStream = new FileOutputStream(file, false);
            try {
                outputStream.write(contents.getBytes("UTF-8"));
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        }

        private static void trimCrashLogs(File directory) {
            File[] files = directory.listFiles();
            // Up to 10 timestamped logs plus last_crash.txt, 11 files in all, need no trimming.
            if (files == null || files.length <= MAX_STORED_CRASH_LOGS + 1) {
                return;
            }

            // Newest first, with the last-crash copy sorted to the end.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File left, File right) {
                    if ("last_crash.txt".equals(left.getName())) {
                        return 1;
                    }
                    if ("last_crash.txt".equals(right.getName())) {
                        return -1;
                    }

                    // A positive diff means right is newer, so left sorts after it. This puts the
                    // newest files first, and files with equal times are ordered by name.
                    long diff = right.lastModified() - left.lastModified();
                    if (diff > 0) {
                        return 1;
                    } else if (diff < 0) {
                        return -1;
                    }
                    return left.getName().compareTo(right.getName());
                }
            });

            // Example: with 12 logs plus last_crash.txt, the logs are counted 1 to 12 from newest,
            // and the two oldest, numbers 11 and 12, are deleted, leaving 10.
            int retained = 0;
            for (File file : files) {
                if ("last_crash.txt".equals(file.getName())) {
                    continue;
                }
                retained++;
                if (retained > MAX_STORED_CRASH_LOGS) {
                    file.delete();
                }
            }
        }

        private static String buildCrashReport(Context context, Thread thread, Throwable throwable) {
            StringBuilder builder = new StringBuilder(2048);
            // Stays null if the lookup fails, and the version lines are then left out.
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Ignored: we simply omit the version information in that case.
            }

            builder.append("Android Market Crash Log").append('\n');
            builder.append("Timestamp: ").append(new Date().toString()).append('\n');
            builder.append("Package: ").append(context.getPackageName()).append('\n');
            if (packageInfo != null) {
                builder.append("VersionName: ").append(packageInfo.versionName).append('\n');
                builder.append("VersionCode: ").append(packageInfo.versionCode).append('\n');
            }
            builder.append("Device: ").append(Build.MANUFACTURER).append(' ')
                    .append(Build.MODEL).append('\n');
            builder.append("Product: ").append(Build.PRODUCT).append('\n');
            builder.append("DeviceCode: ").append(Build.DEVICE).append('\n');
            builder.append("Android: ").append(Build.VERSION.RELEASE)
                    .append(" (SDK ").append(Build.VERSION.SDK_INT).append(')').append('\n');
            // A null thread is reported as unknown.
            builder.append("Thread: ").append(thread != null ? thread.getName() : "unknown").append('\n');
            builder.append('\n').append("Stacktrace:").append('\n');

            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            // printStackTrace includes the cause chain, so nested causes end up in the report too.
            throwable.printStackTrace(printWriter);
            printWriter.flush();

            builder.append(stringWriter.toString());
            return builder.toString();
        }
    }

}
