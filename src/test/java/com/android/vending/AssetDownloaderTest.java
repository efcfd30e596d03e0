/*
 * Robolectric tests of the download and install path, run against a local JDK HttpServer that
 * serves one fixed body at /app.apk. download builds a DownloadInfo whose third argument joins
 * Sha1Util.secureHash of the body and a byte length with '#', then calls the AssetDownloader from
 * ServiceLocator. The first test records every state the local asset database reports and checks
 * the saved file and the ACTION_VIEW install intent. The second declares a length one byte too
 * long and expects a failed state, no file and no intent.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.api.LocalAssetDatabase;
import com.android.vending.model.Asset;
import com.android.vending.model.DownloadInfo;
import com.android.vending.model.LocalAssetInfo.AssetState;
import com.android.vending.util.Sha1Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AssetDownloaderTest {

    /**
     * The size half of the signature is compared against this body. The text is ASCII, so its char
     * count equals its UTF-8 byte count.
     */
    private static final String APK = "PK fake apk body that spans a little more than nothing";

    private HttpServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which download reads back through getAddress.
        // A backlog of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/app.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = APK.getBytes("UTF-8");
                // The declared length equals the body length, so the response has a fixed length.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        // Reset after each test because both tests use asset id a1 through ServiceLocator.
        ServiceLocator.reset();
    }

    private void download(String signatureAndSize) {
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/app.apk";
        DownloadInfo info = new DownloadInfo("a1", "com.example.app", signatureAndSize, "App",
                url, null, Asset.AssetType.APPLICATION, false, null);
        // The tests assert states, files and intents right after this call without waiting, so the
        // whole download finishes inside it.
        ServiceLocator.getAssetDownloader().downloadAndInstall(mApp, info, null, null);
    }

    @Test
    public void downloadsApkToFileAndHandsItToInstaller() {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        final List<AssetState> states = new ArrayList<AssetState>();
        db.setAssetStateListener(new LocalAssetDatabase.AssetStateListener() {
            @Override
            public void onAssetStateChanged(String serverAssetId, AssetState newState) {
                states.add(newState);
            }
        });

        // A matching hash and size give exactly three states, in this order: pending, downloading
        // and installing.
        download(Sha1Util.secureHash(APK) + "#" + APK.length());

        assertEquals(Arrays.asList(AssetState.DOWNLOAD_PENDING, AssetState.DOWNLOADING,
                AssetState.INSTALLING), states);
        // The content URI is used as a file path here, so its path locates the saved APK.
        Uri apkUri = db.getContentUriForAsset("a1");
        assertEquals(APK.length(), new File(apkUri.getPath()).length());
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apkUri, install.getData());
    }

    @Test
    public void sizeMismatchFailsDownloadAndDropsFile() {
        // The declared size is one byte larger than the body, so the size check fails even though
        // the hash matches.
        download(Sha1Util.secureHash(APK) + "#" + (APK.length() + 1));

        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        assertEquals(AssetState.DOWNLOAD_FAILED, db.getStateOfAsset("a1"));
        assertFalse(new File(db.getContentUriForAsset("a1").getPath()).exists());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
