/*
 * Holds the process-wide shared services in static fields and hands them out through static
 * getters. init stores the Application and at once builds the downloader, collaborator factory,
 * notification manager, cache manager and parental-control checker. The databases, HTTP clients
 * and request runners are instead built by synchronized getters on first use, and only after init
 * has supplied the Application; before that those getters return null. Setters replace a service
 * only before init and throw afterwards, and reset clears the state so init can run again.
 */
package com.android.vending;

import android.app.Application;
import android.content.ContentResolver;
import android.os.SystemProperties;

import com.android.vending.api.BillingDatabase;
import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.api.RadioHttpClient;
import com.android.vending.api.RequestManager;
import com.android.vending.api.UserCacheContext;
import com.android.vending.cache.CacheManager;
import com.android.vending.cache.CacheManagerImpl;
import com.android.vending.util.Log;
import com.google.android.net.GoogleHttpClient;
import com.google.android.net.ParentalControl;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Minimal hand-rolled service locator.
 *
 * Used to eliminate concrete dependencies across the application and to facilitate testing.
 *
 * This class is conceptually similar to Guice, but does not support scoping and does not use
 * annotations. Setters throw {@link UnsupportedOperationException} once {@link #init} has
 * been called.
 */
public class ServiceLocator {

    private static final String PREF_DISABLE_SSL_CERT_CHECK = "vending.disable_ssl_cert_check";

    /**
     * Used both for opening a connection and for waiting on a pooled connection: 10000 ms is 10 s.
     */
    private static final int CONNECTION_TIMEOUT_MILLIS = 10000;
    /**
     * The longest wait for data on an open socket, 30 s.
     */
    private static final int SOCKET_TIMEOUT_MILLIS = 30000;

    /**
     * Limits how many connections the pool may hold open at once to a single route.
     */
    private static final int MAX_CONNECTIONS_PER_ROUTE = 3;

    /** whether this ServiceLocator has been initialized. */
    private static boolean isInitialized = false;

    /**
     * Stays null until init runs; every lazy getter checks it and returns null rather than
     * building a service while it is unset.
     */
    private static Application sApplication;
    private static ActivityCollaboratorFactory sActivityCollaboratorFactory;
    private static AssetDownloader sAssetDownloader;
    private static LocalAssetDatabase sLocalAssetDatabase;
    private static BillingDatabase sBillingDatabase;
    private static GoogleHttpClient sGoogleHttpClient;
    private static RadioHttpClient sRadioHttpClient;
    private static VendingNotificationManager sNotificationManager;
    private static CacheManager sCacheManager;
    private static AsynchRequestRunner sAsynchRequestRunner;
    /**
     * Kept apart from sAsynchRequestRunner because this runner is built with no RequestManager.
     */
    private static AsynchRequestRunner sAsynchTaskRunner;
    private static ParentalControlStateChecker sParentalControlStateChecker;

    /**
     * Initialize the ServiceLocator with default dependencies.
     * This should be called immediately after the Application is created.
     *
     * @param application the VendingApplication that this ServiceLocator will serve
     */
    public static void init(Application application, UserCacheContext userContext) {
        // A second call to init throws rather than replacing services that have already been
        // handed out.
        if (isInitialized) {
            throw new UnsupportedOperationException("ServiceLocator already initialized.");
        }
        isInitialized = true;
        sAssetDownloader = new AssetDownloader();
        sActivityCollaboratorFactory = new ActivityCollaboratorFactoryImpl();
        sNotificationManager = new VendingNotificationManager();
        sApplication = application;
        sCacheManager = new CacheManagerImpl(application, userContext);
        sParentalControlStateChecker = new ParentalControlStateChecker();
    }

    public static VendingApplication getVendingApplication() {
        return (VendingApplication) sApplication;
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each build a database.
     * The first caller after init creates it, and later callers receive the same object.
     */
    public static synchronized LocalAssetDatabase getLocalAssetDatabase() {
        // Lazy load on first access.
        if (sLocalAssetDatabase == null && sApplication != null) {
            sLocalAssetDatabase = new LocalAssetDatabase(sApplication);
        }
        return sLocalAssetDatabase;
    }

    public static void setLocalAssetDatabase(LocalAssetDatabase localAssetDatabase) {
        // Setters work only before init, which lets replacements be installed ahead of time; once
        // init has run they throw UnsupportedOperationException.
        checkForInitialization();
        sLocalAssetDatabase = localAssetDatabase;
    }

    public static synchronized BillingDatabase getBillingDatabase() {
        if (sBillingDatabase == null && sApplication != null) {
            sBillingDatabase = new BillingDatabase(sApplication);
        }
        return sBillingDatabase;
    }

    public static void setBillingDatabase(BillingDatabase billingDatabase) {
        checkForInitialization();
        sBillingDatabase = billingDatabase;
    }

    public static synchronized GoogleHttpClient getGoogleHttpClient() {
        if (sGoogleHttpClient == null && sApplication != null) {
            sGoogleHttpClient = createGoogleHttpClient(sApplication);
        }
        return sGoogleHttpClient;
    }


    public static void setGoogleHttpClient(GoogleHttpClient googleHttpClient) {
        checkForInitialization();
        sGoogleHttpClient = googleHttpClient;
    }

    public static synchronized RadioHttpClient getRadioHttpClient() {
        if (sRadioHttpClient == null && sApplication != null) {
            // Built on the shared client from getGoogleHttpClient. The nested call takes the same
            // class lock, which Java allows a thread to re-enter.
            sRadioHttpClient = new RadioHttpClient(sApplication, getGoogleHttpClient());
        }
        return sRadioHttpClient;
    }

    public static void setRadioHttpClient(RadioHttpClient radioHttpClient) {
        checkForInitialization();
        sRadioHttpClient = radioHttpClient;
    }

    public static AssetDownloader getAssetDownloader() {
        return sAssetDownloader;
    }

    public static void setAssetDownloader(AssetDownloader assetDownloader) {
        checkForInitialization();
        sAssetDownloader = assetDownloader;
    }

    public static ActivityCollaboratorFactory getActivityCollaboratorFactory() {
        return sActivityCollaboratorFactory;
    }
    public static void setActivityCollaboratorFactory(
            ActivityCollaboratorFactory activityCollaboratorFactory) {
        checkForInitialization();
        sActivityCollaboratorFactory = activityCollaboratorFactory;
    }

    public static void setVendingNotificationManager(VendingNotificationManager notificationMgr) {
        checkForInitialization();
        sNotificationManager = notificationMgr;
    }

    public static VendingNotificationManager getVendingNotificationManager() {
        return sNotificationManager;
    }

    public static CacheManager getCacheManager() {
        return sCacheManager;
    }

    public static void setCacheManager(CacheManager cacheManager) {
        checkForInitialization();
        sCacheManager = cacheManager;
    }

    /**
     * The first call after init stores one runner, and later calls return that same instance,
     * unlike createAsynchRequestRunner.
     */
    public static synchronized AsynchRequestRunner getAsynchRequestRunner() {
        if (sAsynchRequestRunner == null && sApplication != null) {
            sAsynchRequestRunner = createAsynchRequestRunner();
        }
        return sAsynchRequestRunner;
    }

    /** Creates and returns a new AsynchRequestRunner using the service locator's Request Manager. */
    public static synchronized AsynchRequestRunner createAsynchRequestRunner() {
        // Before init there is no Application to build a RequestManager from, so the runner is
        // given null.
        if (sApplication == null) {
            return new AsynchRequestRunner(null);
        }
        // Each call builds a new RequestManager and runner over the shared HTTP client and cache
        // manager.
        RequestManager requestManager = new RequestManager(
            (VendingApplication) sApplication, getGoogleHttpClient(), getCacheManager());
        return new AsynchRequestRunner(requestManager);
    }

    /** Returns the shared AsynchRequestRunner that doesn't have a request manager.
     *  @return the shared AsynchRequestRunner that doesn't have a request manager.
     */
    public static synchronized AsynchRequestRunner getAsynchTaskRunner() {
        if (sAsynchTaskRunner == null && sApplication != null) {
            sAsynchTaskRunner = new AsynchRequestRunner(null);
        }
        return sAsynchTaskRunner;
    }

    public static void setAsynchRequestRunner(AsynchRequestRunner asynchRequestRunner) {
        checkForInitialization();
        sAsynchRequestRunner = asynchRequestRunner;
    }

    public static ParentalControlStateChecker getParentalControlStateChecker() {
        return sParentalControlStateChecker;
    }

    public static void setParentalControlStateChecker(ParentalControlStateChecker checker) {
        checkForInitialization();
        sParentalControlStateChecker = checker;
    }

    /**
     * Passes only while init has not run and throws otherwise; every setter calls it first.
     */
    private static void checkForInitialization() {
        if (isInitialized) {
            throw new UnsupportedOperationException("ServiceLocator already initialized.");
        }
    }

    private static GoogleHttpClient createGoogleHttpClient(Application application) {
        ContentResolver content = application.getContentResolver();

        String disbleCertCheckStr = SystemProperties.get(PREF_DISABLE_SSL_CERT_CHECK);
        String secure = SystemProperties.get("ro.secure");
        if ("0".equals(secure) && "true".equalsIgnoreCase(disbleCertCheckStr)) {
            Log.i("Turning off SSL certification check.");
            SSLSocketFactory.getSocketFactory().setHostnameVerifier(
                    SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        }

        // The client is created with the application's content resolver and the user agent
        // "Android-Market/2".
        GoogleHttpClient client =
                new GoogleHttpClient(content, "Android-Market/2", true);

        final HttpParams params = client.getParams();

        // Connection timeout of 10 seconds, socket timeout of 30 seconds.
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MILLIS);
        // The socket timeout caps the wait for data once a connection is open, while the
        // ConnManagerParams timeout caps the wait for a free pooled connection.
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MILLIS);
        ConnManagerParams.setTimeout(params, CONNECTION_TIMEOUT_MILLIS);
        // ConnPerRouteBean applies the limit of 3 to every route. A fourth concurrent request to
        // the same host therefore waits for a free connection, for up to the 10 s pool timeout.
        ConnManagerParams.setMaxConnectionsPerRoute(
                params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

        return client;
    }

    /**
     * Should be used for unit testing only.
     */
    public static void reset() {
        // Clearing isInitialized lets init and the setters be used again; LocalDbSyncService is
        // deactivated as well.
        isInitialized = false;
        sAssetDownloader = null;
        sLocalAssetDatabase = null;
        sBillingDatabase = null;
        sActivityCollaboratorFactory = null;
        sNotificationManager = null;
        sCacheManager = null;
        sAsynchRequestRunner = null;
        sParentalControlStateChecker = null;
        sGoogleHttpClient = null;
        sRadioHttpClient = null;
        LocalDbSyncService.deactivateForTests();
    }

    /**
     * Wraps the static ParentalControl call in an instance, so a different checker can be
     * installed with setParentalControlStateChecker before init.
     */
    public static class ParentalControlStateChecker {
        public void getParentalControlState(ParentalControl.Callback callback) {
            // The state is delivered to callback rather than returned.
            ParentalControl.getParentalControlState(callback, "vending");
        }
    }
}
