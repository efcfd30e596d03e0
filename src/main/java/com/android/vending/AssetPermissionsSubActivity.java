/*
 * Shows one asset's snippet and its permission list so the user can confirm, then shows the
 * buttons. onCreate reads the asset id, an optional serialized permission list and an install-flow
 * flag from the intent, and starts LoadConfirmPermissionsDisplay. When that loader finishes,
 * setupAndDisplayPermissions stores the asset in the shared parameters, draws the snippet, loads
 * permissions from the package manager if none were passed, and builds one row per permission.
 * Each later adapter data change rebuilds the snippet, and each icon load sets the current
 * thumbnail.
 */
package com.android.vending;

import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AppSecurityPermissions;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.model.Asset;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.Util;

import java.util.ArrayList;

/**
 * Shows permissions prompt and info during download flow.
 */
public class AssetPermissionsSubActivity extends BaseConfirmSubActivity
        implements AssetItemAdapter.OnImagesLoadedListener {

    private boolean mIsInstallFlow;
    private AssetItemAdapter mAssetAdapter;
    private ArrayList<PermissionInfo> mPermInfos;
    private ImageView mThumbnailView;    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mAssetAdapter = new AssetItemAdapter(this, mHandler);
        mAssetAdapter.addImagesLoadedListener(this);
        mAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);
        // Rebuilds the snippet on every adapter change, so state reloads such as
        // reloadLocalAssetInfo show up at once.
        mAssetAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateSnippet();
                }
        });

        Intent data = getIntent();
        String assetId = data.getStringExtra("assetid");
        // May be null when the caller passed no list; setupAndDisplayPermissions then loads the
        // permissions itself.
        mPermInfos = (ArrayList<PermissionInfo>) data.getSerializableExtra(Consts.PERM_INFOS_KEY);
        // Defaults to true when the extra is absent, which shows both OK and Cancel.
        mIsInstallFlow = getIntent().getBooleanExtra("during_install_flow", true);

        // Go ahead and prepare the data to display
        setAutoStartAction(new LoadConfirmPermissionsDisplay(assetId, mAssetAdapter));
        startSetupActionChain(savedInstanceState == null);
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.confirm_permissions);
    }

    public void onImageLoaded(int assetPosition, Asset.AppImageUsage usage, int imagePosition) {
        // Only the icon matters here; it goes into the thumbnail of the snippet view that
        // updateSnippet built last.
        if (usage == Asset.AppImageUsage.ICON) {
            BitmapDrawable bd = mAssetAdapter.getBitmapAt(assetPosition, usage);
            mThumbnailView.setImageDrawable(bd);
            // The thumbnail could have been set before the icon finished loading so
            // force a redraw.
            mThumbnailView.invalidate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results from child activities are forwarded to the controller, keyed by
        // request code.
        if (resultCode == RESULT_OK) {
            mController.handleRequest(requestCode, this);
        }
    }

    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {
        // Refresh the UI if the state change belongs to the asset being shown.
        Asset asset = (Asset) getSharedParameters().get("asset");
        // Events for other assets are ignored, since this screen shows a single asset.
        if (asset != null && asset.getId().equals(assetId)) {
            mAssetAdapter.reloadLocalAssetInfo(assetId);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload local data for the current asset, if any.  This will see if
        // the asset is installed or if it is download pending, then update the UI as needed.
        Asset asset = (Asset) getSharedParameters().get("asset");
        if (asset != null) {
            mAssetAdapter.reloadLocalAssetInfo(asset.getLocalId());
        }
    }
    
    public void setupAndDisplayPermissions() {
        // The adapter holds one asset at position 0; storing it lets onRestart and
        // updateStateDependentUi find it.
        getSharedParameters().put("asset", mAssetAdapter.getAsset(0));
        updateSnippet();

        // Load permission info if it wasn't passed in
        if (mPermInfos == null) {
            mPermInfos = Util.loadPermissionInfo(mAssetAdapter.getAsset(0), getPackageManager());
        }

        TextView settingsDescView = (TextView) findViewById(R.id.security_settings_desc);
        // An empty list shows the no_permissions text; otherwise each permission gets a row,
        // flagged when its protection level is PROTECTION_DANGEROUS.
        if (mPermInfos.size() == 0) {
            settingsDescView.setText(R.string.no_permissions);
        } else {
            LinearLayout mPermsView = (LinearLayout) findViewById(R.id.security_settings);
            for (PermissionInfo pi : mPermInfos) {
                mPermsView.addView(AppSecurityPermissions.getPermissionItemView(this,
                        pi.loadLabel(getPackageManager()), pi.loadDescription(getPackageManager()),
                        pi.getProtection() == PermissionInfo.PROTECTION_DANGEROUS));
            }
        }
        settingsDescView.setVisibility(View.VISIBLE);
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        Button okButton = (Button) findViewById(R.id.ok_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        // In the install flow both OK and Cancel are shown; otherwise only OK, centered between
        // the two spacers.
        if (mIsInstallFlow) {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            findViewById(R.id.buttons_spacer_left).setVisibility(View.VISIBLE);
            findViewById(R.id.buttons_spacer_right).setVisibility(View.VISIBLE);
        }
    }

    public void updateSnippet() {
        FrameLayout appInfoView = (FrameLayout) findViewById(R.id.asset_snippet);
        // A new view is built on each call, and the old one is removed below so only one snippet
        // remains, with mThumbnailView pointing at the current image.
        View snippetView = mAssetAdapter.getView(0, null, null);
        mThumbnailView = (ImageView) snippetView.findViewById(R.id.thumbnail);
        appInfoView.removeAllViews();
        appInfoView.addView(snippetView);
    }
    
    private class LoadConfirmPermissionsDisplay extends AssetInfoLoader {
        public LoadConfirmPermissionsDisplay(String assetId, AssetItemAdapter adapter) {
            super(AssetPermissionsSubActivity.this, assetId, adapter, true);
        }

        @Override
        public void displayResults() {
            super.displayResults();

            // Runs after the base loader's displayResults, so the adapter already holds the asset
            // that getAsset(0) reads.
            setupAndDisplayPermissions();
        }
    }
}
