/*
 * Shows the terms of service in a WebView and reports acceptance as RESULT_OK, or RESULT_CANCELED
 * when they are declined or cannot be shown. onCreate sets up the buttons and a TosWebViewClient,
 * then runs TosLoadAction through the setup action chain. That action's displayResults either
 * finishes at once when the terms are already accepted or loads the terms URL. isTosAccepted
 * compares the version stored in vending_preferences with the server's current version and caches
 * a match in sAlreadyAccepted. Called with tracking on, it also records the version being shown,
 * which updateAcceptedTosVersion saves when the user accepts.
 */
package com.android.vending;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.android.vending.api.LegacyCatalogSource;
import com.android.vending.controller.ActivityAccessor;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

/**
 * Activity to allow displaying, accepting and declining the Vending TOS.
 *
 * The result code will be RESULT_OK if the user has accepted the TOS, or RESULT_CANCELED if not.
 */
public class TosActivity extends BaseActivity implements View.OnClickListener {

    // Used to cache the results of isTosAccepted, and avoid having to check the sharedPreferences
    // every time
    private static boolean sAlreadyAccepted = false;

    // The TOS version shown to the user, for storing in sharedPrefs
    private static String sDisplayedTosVersion = null;

    /**
     * Kept so that TosLoadAction can hand it the expected URL before loading the page.
     */
    private TosWebViewClient mTosWebViewclient;

    private static final String LOCALE_PLACEHOLDER = "%locale%";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.tos);

        Button positiveButton = (Button) findViewById(R.id.tos_positive_button);
        positiveButton.setOnClickListener(this);
        // Accepting stays impossible until onPageFinished confirms that the expected page has
        // loaded.
        positiveButton.setEnabled(false);
        Button negativeButton = (Button) findViewById(R.id.tos_negative_button);
        negativeButton.setOnClickListener(this);

        WebView webView = (WebView) findViewById(R.id.tos_text);

        mTosWebViewclient = getTosWebViewClient(findViewById(R.id.tos_progress),
                findViewById(R.id.tos_main), positiveButton);
        webView.setWebViewClient(mTosWebViewclient);
        webView.getSettings().setSupportZoom(false);
        // Any queued actions are cleared before TosLoadAction is installed as the auto-start
        // action.
        clearChainActions();
        setAutoStartAction(new TosLoadAction());
        startSetupActionChain(icicle == null);
    }

    @Override
    protected void forwardIfNeededToTosActivity() {
        // Do not redirect to this activity from itself
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {}

    /**
     * Returns true if the TOS has already been accepted by the user.
     */
    public static boolean isTosAccepted(ActivityAccessor activityAccessor) {
        return isTosAccepted(activityAccessor, false);
    }

    /**
     * Returns true if the TOS has already been accepted by the user.
     *
     * Optionally updates the static sDisplayedTosVersion, but does not write anything to sharedPrefs
     *
     * @param trackDisplayedVersion whether to update the sDisplayedTosVersion
     */
    public static boolean isTosAccepted(ActivityAccessor activityAccessor,
            boolean trackDisplayedVersion) {

        // With the legacy catalog on, the terms count as accepted without any version check. The
        // displayed version is set to legacy-catalog only if none has been recorded yet.
        if (LegacyCatalogSource.isEnabled()) {
            sAlreadyAccepted = true;

            if (trackDisplayedVersion && sDisplayedTosVersion == null) {
                sDisplayedTosVersion = "legacy-catalog";
            }

            return true;
        }
         
        if (sAlreadyAccepted) {
            return true;
        }

        // The stored version defaults to an empty string, so a first run never matches a non-empty
        // server version. If the server version is null, nothing matches, and with tracking on
        // sDisplayedTosVersion becomes null; displayResults treats that as an error.
        String latestTosVersion = activityAccessor.getGServicesString("vending_tos_version");
        SharedPreferences prefs = activityAccessor.getContext().getSharedPreferences(
                "vending_preferences", MODE_PRIVATE);
        String acceptedTosVersion = prefs.getString("vending_tos_version", "");

        if (acceptedTosVersion.equals(latestTosVersion)) {
            sAlreadyAccepted = true;
            return true;
        }

        if (trackDisplayedVersion) {
            sDisplayedTosVersion = latestTosVersion;
        }

        return false;
    }

    public void onClick(View v) {
        int id = v.getId();
        onClick(id);
    }

    /**
     * Accept saves the displayed version and sets the cache, so later checks in this process skip
     * the preferences. Decline only reports RESULT_CANCELED. Other ids are ignored.
     */
    void onClick(int id) {
        switch (id) {
            case R.id.tos_positive_button:
                updateAcceptedTosVersion();
                sAlreadyAccepted = true;
                setResult(RESULT_OK);
                finish();
                return;

            case R.id.tos_negative_button:
                setResult(RESULT_CANCELED);
                finish();
                return;
        }
    }

    void updateAcceptedTosVersion() {
        SharedPreferences prefs = getSharedPreferences("vending_preferences",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the version recorded by isTosAccepted with tracking on, so that call must come
        // first. The next isTosAccepted then finds a match.
        editor.putString("vending_tos_version", sDisplayedTosVersion);
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Reset the stored state.
     */
    static void reset() {
        sAlreadyAccepted = false;
        sDisplayedTosVersion = null;
    }

    TosWebViewClient getTosWebViewClient(final View progress, final View tosDisplayView,
            Button acceptButton) {
        TosWebViewClient client = new TosWebViewClient(progress, tosDisplayView, acceptButton);
        return client;
    }

    public void displayErrorAlertAndFinish() {
        String title = getContext().getString(R.string.general_error_title);
        String message = getContext().getString(R.string.general_error_server_unavailable);
        // RESULT_CANCELED is set first, so it is the result reported when the activity ends after
        // the alert.
        setResult(RESULT_CANCELED);
        displayAlertMessage(title, message, true);
    }

    class TosWebViewClient extends WebViewClient {
        private final View mProgress;
        private final View mTosDisplayView;
        private final Button mAcceptButton;
        /**
         * Set by TosLoadAction before loading. It may contain the %locale% placeholder, which
         * urlMatchesExpected treats as a wildcard.
         */
        private String mExpectedTosUrl;

        public TosWebViewClient(View progress, View tosDisplayView, Button acceptButton) {
            super();
            mProgress = progress;
            mTosDisplayView = tosDisplayView;
            mAcceptButton = acceptButton;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            Log.w("Web error: " + description);
            displayErrorAlertAndFinish();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // If the finished page is not the expected one, the user is sent to the
            // vending_tos_missing_url address in a browser and this activity closes. The expected
            // URL is passed as that setting's default.
            if (!urlMatchesExpected(mExpectedTosUrl, url)) {
                Log.w("Web error: " + url);
                String tosUrl = Util.getGServiceString(TosActivity.this,
                        "vending_tos_missing_url", mExpectedTosUrl);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tosUrl)));
                finish();
                return;
            }
            view.setVisibility(View.VISIBLE);
            mTosDisplayView.setVisibility(View.VISIBLE);
            mAcceptButton.setEnabled(true);
            mProgress.setVisibility(View.GONE);
        }

        private boolean urlMatchesExpected(String expectedTosUrl, String url) {
            // The expected URL is cut at the placeholder. For prefix%locale%suffix, the loaded URL
            // must start with prefix and end with suffix, whatever locale text lies between. With
            // a single piece the whole strings must match, ignoring case, and any other count
            // fails.
            String[] splits = expectedTosUrl.toLowerCase().split(LOCALE_PLACEHOLDER);
            url = url.toLowerCase();
            if (splits.length == 2) {
                return url.startsWith(splits[0]) && url.endsWith(splits[1]);
            } else if (splits.length == 1) {
                return expectedTosUrl.equalsIgnoreCase(url);
            }
            Log.e("Unexpected splits: " + expectedTosUrl);
            return false;
        }

        public void setExpectedTosUrl(String expectedTosUrl) {
            mExpectedTosUrl = expectedTosUrl;
        }
    }

    private class TosLoadAction extends BaseAction {
        public TosLoadAction() {
            super(TosActivity.this);
        }

        @Override
        public void prepare() {}

        @Override
        protected void displayResults() {
            // Tracking is on, so the version about to be displayed is recorded for
            // updateAcceptedTosVersion.
            if (!isTosAccepted(TosActivity.this, true)) {
                if (sDisplayedTosVersion == null) {
                    // We could not properly fetch the TOS version
                    Log.w("Could not check for TOS");
                    displayErrorAlertAndFinish();
                    return;
                }

                String tosUrl = Util.getGServiceString(TosActivity.this, "vending_tos_url", null);
                if (tosUrl != null) {
                    // The raw URL, still holding the placeholder, is kept as the expected one, so
                    // onPageFinished accepts whatever locale is substituted below.
                    mTosWebViewclient.setExpectedTosUrl(tosUrl);
                    String localeName = getString(R.string.Tos_locale_replacement);
                    // The placeholder is replaced only when the localized replacement string is
                    // non-empty.
                    if (localeName != null && localeName.length() != 0) {
                        tosUrl = tosUrl.replace(LOCALE_PLACEHOLDER, localeName);
                    }
                    tosUrl = Util.replaceLocale(tosUrl);
                    WebView tosText = (WebView) findViewById(R.id.tos_text);
                    tosText.loadUrl(tosUrl);
                } else {
                    Log.w("Could not read TOS URL");
                    displayErrorAlertAndFinish();
                }
            } else {
                // The terms are already accepted, so the activity ends at once with RESULT_OK and
                // shows no page.
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
