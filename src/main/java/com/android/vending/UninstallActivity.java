/*
 * Runs the uninstall of one app: an asset loader fills the adapter, then setupView shows either
 * the progress step or the status step. The progress step requests a refund first when the asset
 * is refundable and only then submits the package for removal; otherwise it submits the package
 * straight away. Changes to the asset's local state reach updateLocalStateDependentUi through the
 * adapter's data-set observer, which switches to the status step once the asset is uninstalled or
 * its uninstall failed. mUninstallState and mUninstallSucceeded go into the saved instance bundle,
 * so a recreated activity reopens the same step. The status step sends the chosen uninstall reason
 * asynchronously, and choosing the malicious reason opens a report dialog that sends a flag
 * request before the activity finishes.
 */
package com.android.vending;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Checkin;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.vending.api.ApiException;
import com.android.vending.api.AssetService;
import com.android.vending.api.ModifyCommentService;
import com.android.vending.api.RefundService;
import com.android.vending.api.RequestManager;
import com.android.vending.api.UninstallReasonService;
import com.android.vending.controller.DialogAccessor;
import com.android.vending.model.Asset;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.ModifyCommentRequest;
import com.android.vending.model.RefundRequest;
import com.android.vending.model.RefundResponse;
import com.android.vending.model.UninstallReasonRequest;
import com.android.vending.util.AssetUtil;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

import java.io.IOException;

/**
 * Implements the image listener so the icon can be put into the snippet's thumbnail once the
 * adapter has loaded it.
 */
public class UninstallActivity extends BaseActivity implements
        AssetItemAdapter.OnImagesLoadedListener {
    // previously-saved instance state keys.
    private static final String UNINSTALL_STATE = "uninstall_state";
    /**
     * Both keys are written in onSaveInstanceState and read in onCreate; the state is stored by
     * enum name, so renaming a constant makes valueOf throw on an older bundle.
     */
    private static final String UNINSTALL_RESULT = "uninstall_result";
    // the state of the uninstall task.
    private enum UninstallState {
        /**
         * UNINSTALL_PROGRESS is the starting step; UNINSTALL_STATUS is entered once the local
         * state reads UNINSTALLED or UNINSTALL_FAILED.
         */
        UNINSTALL_PROGRESS, UNINSTALL_STATUS
    }
    /**
     * Decides which step setupView shows; it is never null after onCreate.
     */
    private UninstallState mUninstallState;
    // shared activity state.
    private boolean mUninstallSucceeded;
    /**
     * From the "assetidserver" extra; used to load the asset, to request the refund and to
     * invalidate the cached asset.
     */
    protected String mServerAssetId;
    /**
     * From the "assetid" extra; used for removal, the reason and report requests, and to filter
     * state updates.
     */
    protected String mActualAssetId;
    // asset-related fields shared among the different sub-views.
    private Asset mAsset;
    /**
     * Holds the single loaded asset, always read at position 0.
     */
    private AssetItemAdapter mAssetAdapter;
    // uninstall views
    private FrameLayout mUninstallProgressLayout;
    private FrameLayout mUninstallStatusLayout;
    // dialogs.
    private DialogAccessor mRefundFailedAccessor;
    /**
     * Opened only when the user picks the malicious reason.
     */
    private DialogAccessor mReportAppDialog;
    // common views.
    private View mSnippetView;
    private View mButtons;
    private Button mLeftButton;
    private ImageView mThumbnailView;
    /**
     * Used here only to drop the cached asset after a successful refund.
     */
    private AssetService mAssetService;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAssetService = new AssetService(mRequestManager, ServiceLocator.getCacheManager());
        mAssetAdapter = new AssetItemAdapter(this, mHandler);
        mAssetAdapter.addImagesLoadedListener(this);
        mAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);
        // Every adapter data change, for example after reloadLocalAssetInfo, re-checks the local
        // state so the view can move to the status step.
        mAssetAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateLocalStateDependentUi();
            }
        });
        setContentView(R.layout.uninstall_application);
        // Default for a fresh launch; a saved state below overrides it.
        mUninstallState = UninstallState.UNINSTALL_PROGRESS;
        mServerAssetId = getIntent().getStringExtra("assetidserver");
        mActualAssetId = getIntent().getStringExtra("assetid");
        if (icicle != null) {
            String savedValue = icicle.getString(UNINSTALL_STATE);
            if (savedValue != null) {
                mUninstallState = UninstallState.valueOf(savedValue);
            }
            // Defaults to false when the bundle lacks the key.
            mUninstallSucceeded = icicle.getBoolean(UNINSTALL_RESULT, false);
        }
        // save views.
        mUninstallProgressLayout = (FrameLayout) findViewById(R.id.uninstall_progress_step);
        mUninstallStatusLayout = (FrameLayout) findViewById(R.id.uninstall_status_step);
        mLeftButton = (Button) findViewById(R.id.left_button);
        mButtons = findViewById(R.id.buttons);
        // save accessors.
        mRefundFailedAccessor = new RefundFailedDialogAccessor();
        registerDialog(mRefundFailedAccessor);
        mReportAppDialog = new ReportAppDialogAccessor();
        registerDialog(mReportAppDialog);
        // load the asset first, then set up the view.
        setAutoStartAction(new UninstallApplicationLoader(mServerAssetId, mAssetAdapter));
        // The flag is true only on a fresh launch and false when restoring from a bundle.
        startSetupActionChain(icicle == null);
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        icicle.putString(UNINSTALL_STATE, mUninstallState.name());
        icicle.putBoolean(UNINSTALL_RESULT, mUninstallSucceeded);
        super.onSaveInstanceState(icicle);
    }

    /**
     * Only the ICON usage is handled; mThumbnailView is the thumbnail found in the most recent
     * snippet built by updateSnippet.
     */
    public void onImageLoaded(int position, Asset.AppImageUsage usage, int imageId) {
        if (usage == Asset.AppImageUsage.ICON) {
            BitmapDrawable thumbnail = mAssetAdapter.getBitmapAt(position, usage);
            mThumbnailView.setImageDrawable(thumbnail);
            mThumbnailView.invalidate();
        }
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState assetState) {
        // Updates are ignored until setupView has published the asset, and also for any other
        // asset id; reloading then fires the adapter observer, which re-checks the state.
        Asset asset = (Asset) getSharedParameters().get("asset");
        if (asset == null || !mActualAssetId.equals(assetId)) {
            return;
        }
        mAssetAdapter.reloadLocalAssetInfo(assetId);
    }

    /**
     * Does nothing before setupView has set mAsset.
     */
    public void updateLocalStateDependentUi() {
        if (mAsset != null) {
            LocalAssetInfo.AssetState state = mAsset.getState();
            if (state == LocalAssetInfo.AssetState.UNINSTALLED
                    || state == LocalAssetInfo.AssetState.UNINSTALL_FAILED) {
                // update state and setup the view to display the status.
                mUninstallState = UninstallState.UNINSTALL_STATUS;
                // True only for UNINSTALLED; UNINSTALL_FAILED leaves it false, which shows the
                // failure message.
                mUninstallSucceeded = (state.equals(LocalAssetInfo.AssetState.UNINSTALLED));
                // Rebuilds the whole view, now in the status step.
                setupView();
            } else {
                updateSnippet();
            }
        }
    }

    /**
     * Publishing the asset under "asset" in the shared parameters enables updateStateDependentUi;
     * all step layouts and buttons are hidden first, so only the chosen step becomes visible.
     */
    public void setupView() {
        mAsset = mAssetAdapter.getAsset(0);
        getSharedParameters().put("asset", mAsset);
        updateSnippet();
        mButtons.setVisibility(View.GONE);
        mLeftButton.setVisibility(View.GONE);
        mUninstallProgressLayout.setVisibility(View.GONE);
        mUninstallStatusLayout.setVisibility(View.GONE);
        switch(mUninstallState) {
            case UNINSTALL_PROGRESS:
                setupUninstallProgressView();
                break;
            case UNINSTALL_STATUS:
                setupUninstallStatusView();
                break;
        }
    }

    /**
     * Each run in the progress state starts the refund or the removal again, including after the
     * activity is recreated while still in this state.
     */
    private void setupUninstallProgressView() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        // For a refundable asset, removal waits until the refund outcome: it starts after success,
        // or if the user picks uninstall anyway in the failure dialog.
        if (mAsset.isRefundable()) {
            performRefund();
        } else {
            performUninstall();
        }
        // show the uninstall progress layout after refund / uninstall is initiated.
        mUninstallProgressLayout.setVisibility(View.VISIBLE);
    }

    private void performRefund() {
        ((TextView) findViewById(R.id.uninstall_progress_title)).setText(R.string.refunding);
        // The check-in log records "Requested", then "Succeeded" or "Failed", for the server asset
        // id.
        Checkin.logEvent(getContentResolver(), Checkin.Events.Tag.MARKET_REFUND, "Requested " + mServerAssetId);
        new RefundAction().start();
    }

    /**
     * Public because the refund-failed dialog also calls it; the result arrives later as a state
     * change, not as a return value.
     */
    public void performUninstall() {
        TextView title = (TextView) findViewById(R.id.uninstall_progress_title);
        // An updated system app has only its updates removed, so the title says so.
        if (AssetUtil.isUpdatedSystemApp(this, mAsset)){
            title.setText(R.string.uninstalling_updates);
        } else {
            title.setText(R.string.uninstalling_application);
        }
        Checkin.logEvent(getContentResolver(), Checkin.Events.Tag.MARKET_UNINSTALL, "Scheduled " + mActualAssetId);
        RemoveAssetReceiver.submitPackageForRemoval(mActualAssetId,
                mAsset.getApplicationPackageName(),
                ServiceLocator.getLocalAssetDatabase(), this);
    }

    /**
     * Shows the failure message only when the uninstall did not succeed, then asks for a reason
     * before the activity can finish.
     */
    private void setupUninstallStatusView() {
        View uninstallFailed = findViewById(R.id.uninstall_failed_message);
        uninstallFailed.setVisibility(mUninstallSucceeded ? View.GONE : View.VISIBLE);
        mLeftButton.setText(R.string.ok);
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.uninstall_reason_radio_group);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Send off an asynch request to log the choice the user made.
                UninstallReasonRequest.Reason reason =
                    UninstallReasonRequest.Reason.forRadioId(radioGroup.getCheckedRadioButtonId());
                // The reason is sent before the branch below, so it is recorded even when the
                // report dialog follows.
                ServiceLocator.getAsynchRequestRunner().runRequest(
                        new AsynchUninstallReasonRequest(mActualAssetId, reason));
                // Respond to the choice immediately.
                if (reason == UninstallReasonRequest.Reason.MALICIOUS){
                    displayDialog(mReportAppDialog);
                }else{
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        // -1 means no radio button is checked, so the button stays disabled until a reason is
        // chosen; a selection kept across recreation enables it at once.
        mLeftButton.setEnabled(radioGroup.getCheckedRadioButtonId() != -1);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Only ever enables, because once a radio button is checked the group keeps a
            // selection.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!mLeftButton.isEnabled()) {
                    mLeftButton.setEnabled(true);
                }
            }
        });
        mLeftButton.setVisibility(View.VISIBLE);
        mButtons.setVisibility(View.VISIBLE);
        mUninstallStatusLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses the previous snippet view as the convert view and refreshes mThumbnailView from it.
     */
    private void updateSnippet() {
        FrameLayout appInfoView = (FrameLayout) findViewById(R.id.asset_snippet);
        mSnippetView = mAssetAdapter.getView(0, mSnippetView, null);
        mThumbnailView = (ImageView)
                mSnippetView.findViewById(R.id.thumbnail);
        // Removing the old children first keeps a reused snippet view from being added while it
        // still has this parent.
        appInfoView.removeAllViews();
        appInfoView.addView(mSnippetView);
    }

    /**
     * Used by refund-related actions to display the message indicating failure.
     */
    public void displayRefundFailedDialog() {
        // Called from RefundAction when the refund did not succeed.
        displayDialog(mRefundFailedAccessor);
    }

    /**
     * OK ends the activity with RESULT_CANCELED, and "uninstall anyway" removes the app without a
     * refund; the state hooks are empty because the dialog has no input to keep.
     */
    private class RefundFailedDialogAccessor implements DialogAccessor {
        public Dialog create() {
            return new AlertDialog.Builder(UninstallActivity.this)
                .setTitle(R.string.uninstall_refund_fail_title)
                .setMessage(R.string.uninstall_refund_fail_body)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Let the user go back to the list.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setNegativeButton(R.string.uninstall_anyway, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        performUninstall();
                    }
                })
                .create();
        }

        public void saveState(Bundle bundle, int id) {
        }

        public void prepare(Dialog dialog) {
        }

        public void restoreState(Bundle bundle, int id) {
        }
    }

    /**
     * Loads the application info upon launching the Activity.
     */
    private class UninstallApplicationLoader extends AssetInfoLoader {
        public UninstallApplicationLoader(String assetId, AssetItemAdapter assetAdapter) {
            // Passes this activity and the adapter so the loaded asset ends up at adapter position
            // 0.
            super(UninstallActivity.this, assetId, assetAdapter, true);
        }

        @Override
        public void displayResults() {
            super.displayResults();
            // Runs only after the base class has shown the loaded results, so setupView finds the
            // asset in the adapter.
            setupView();
        }
    }

    /**
     * Requests a refund for the asset.
     */
    private class RefundAction extends BaseAction {
        /**
         * Each RefundAction queues its request on its own service, which also keeps the response.
         */
        RefundService mRefundService = new RefundService(mRequestManager);

        public RefundAction() {
            super(UninstallActivity.this);
        }

        @Override
        public void prepare() {
            RefundRequest request = new RefundRequest();
            request.setAssetId(mServerAssetId);
            // Only queues the request; the outcome arrives in onRequestComplete.
            mRefundService.queueRefund(request);
        }

        @Override
        public void onRequestComplete(boolean posted) {
            boolean success = false;
            // Succeeds only if the request was posted and the server result is OK; a missing post
            // counts as failure.
            if (posted && mRefundService.getRefundResponse().getResult() == RefundResponse.Result.OK) {
                success = true;
                // Update the database
                ServiceLocator.getLocalAssetDatabase()
                        .updateRefundTimeoutOfAsset(mAsset.getApplicationPackageName(), null);
                // Clearing the refund timeout and the purchase info marks the asset as no longer
                // purchased.
                mAsset.clearPurchaseInfo();
            }
            if (success){
                Checkin.logEvent(getContentResolver(), Checkin.Events.Tag.MARKET_REFUND,
                    "Succeeded " + mServerAssetId);
            } else {
                Checkin.logEvent(getContentResolver(), Checkin.Events.Tag.MARKET_REFUND,
                    "Failed " + mServerAssetId);
            }
            final boolean refundSuccessFinal = success;
            // The follow-up is posted to mHandler so that the dialog or the removal starts from
            // the handler's thread.
            mHandler.post(new Runnable() {
                public void run() {
                    if (refundSuccessFinal) {
                        // only invalidate the cached item if it is a success.
                        mAssetService.invalidateById(mServerAssetId);
                        performUninstall();
                    } else {
                        displayRefundFailedDialog();
                    }
                }
            });
        }

        @Override
        public void displayResults() {
            // Refreshes the snippet, for example to reflect the cleared purchase info.
            updateSnippet();
        }
    }

    /**
     * The {@link Dialog} reporting the app for content.
     */
    private class ReportAppDialogAccessor implements DialogAccessor {
        /**
         * Holds a comment box whose text becomes the report message; submit is enabled only while
         * the box is non-empty.
         */
        private class ReportAppDialog extends AlertDialog {
            /**
             * Mirrors the comment box so its text can be saved with the dialog state.
             */
            protected String mCurrentComment;
            private static final String ICICLE_KEY_COMMENT
                    = "reportAppDialogIcicleKeyComment";

            public ReportAppDialog(Context context) {
                super(context);

                View messageView =
                        Util.inflateView(R.layout.flag_content_message, UninstallActivity.this);
                final TextView commentBox = (TextView) messageView.findViewById(R.id.flag_message);

                setIcon(R.drawable.ic_dialog_flag);
                setTitle(R.string.uninstall_report_app);
                setView(messageView);

                setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.submit),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the flag request asynchronously and finishes at once, without
                            // waiting for the server.
                            ServiceLocator.getAsynchRequestRunner().runRequest(
                                    new ReportApplicationRequest(
                                            mActualAssetId,
                                            commentBox.getText().toString()));
                            displayToast(R.string.content_flagged);
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                // A null listener means cancel only dismisses the dialog, which leaves the status
                // step open.
                setButton(DialogInterface.BUTTON_NEGATIVE, context
                        .getString(R.string.cancel), (DialogInterface.OnClickListener) null);

                // Set button only enabled when there is a report message
                commentBox.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable editableText) {
                        // Enabling first and disabling on empty text means, for example, that
                        // typing "a" enables submit and deleting it disables it again.
                        Button button = getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setEnabled(true);
                        if (editableText.length() == 0) {
                            button.setEnabled(false);
                        }
                        mCurrentComment = editableText.toString();
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before,
                            int count) {
                    }

                });
            }

            @Override
            protected void onStart() {
                // Every time the dialog starts, the box is cleared and submit is disabled, so a
                // reopened dialog begins empty.
                super.onStart();
                TextView commentBox = (TextView) findViewById(R.id.flag_message);
                commentBox.setText("");
                getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }

            @Override
            public Bundle onSaveInstanceState() {
                Bundle icicle = super.onSaveInstanceState();
                icicle.putString(ICICLE_KEY_COMMENT, mCurrentComment);
                return icicle;
            }

            @Override
            public void onRestoreInstanceState(Bundle savedInstanceState) {
                // A saved null comment restores as empty text, and submit is enabled only if the
                // restored text is non-empty.
                super.onRestoreInstanceState(savedInstanceState);
                String currentComment = savedInstanceState.getString(ICICLE_KEY_COMMENT);
                TextView commentBox = (TextView) findViewById(R.id.flag_message);
                if (currentComment != null) {
                    commentBox.setText(currentComment);
                } else {
                    commentBox.setText("");
                }
                getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(commentBox.getText().length() > 0);
            }
        }

        public Dialog create() {
            // Builds a new dialog each call; the accessor's state hooks are empty, and the dialog
            // saves its comment itself.
            return new ReportAppDialog(UninstallActivity.this);
        }

        public void saveState(Bundle bundle, int id) {
        }

        public void prepare(Dialog dialog) {
        }

        public void restoreState(Bundle bundle, int id) {
        }
    }

    /**
     * Sends the application report request.
     */
    private static class ReportApplicationRequest implements AsynchRequestRunner.ManagedAsynchRequest {
        private final String mAssetId;
        private final String mReportMessage;

        public ReportApplicationRequest(String assetId, String reportMessage) {
            mAssetId = assetId;
            mReportMessage = reportMessage;
        }

        /**
         * Builds a HARMFUL_TO_DEVICE flag with the user's message and the non-flag-flow marker,
         * queues it, then sends it with doRequests.
         */
        public void doRequest(RequestManager requestManager)
                throws ApiException, IOException {
            ModifyCommentRequest request = new ModifyCommentRequest();
            request.setAssetId(mAssetId);
            request.setFlagType(ModifyCommentRequest.FlagType.HARMFUL_TO_DEVICE);
            request.setFlagMessage(mReportMessage);
            request.setNonFlagFlow(true);
            new ModifyCommentService(requestManager).queueModifyComment(request);
            requestManager.doRequests();
        }

        public void onException(Throwable exception) {
            // A failure is only logged; the user has already seen the confirmation toast.
            Log.d(exception, "Failed to flag application %s:", mAssetId);
        }
    }

    /**
     * Sends the chosen uninstall reason in the background, after the user has tapped OK.
     */
    private static class AsynchUninstallReasonRequest implements AsynchRequestRunner.ManagedAsynchRequest {
        private final String mAssetId;
        private final UninstallReasonRequest.Reason mReason;
        public AsynchUninstallReasonRequest(String assetId, UninstallReasonRequest.Reason reason) {
            mAssetId = assetId;
            mReason = reason;
        }

        /**
         * Queues one reason request and sends it with doRequests; the reason may be whatever
         * forRadioId returned for the checked id.
         */
        public void doRequest(RequestManager requestManager) throws ApiException, IOException {
            UninstallReasonRequest request = new UninstallReasonRequest();
            request.setAssetId(mAssetId);
            request.setReason(mReason);
            new UninstallReasonService(requestManager).queueUninstallReasonRequest(request);
            requestManager.doRequests();
        }

        public void onException(Throwable exception) {
            // A failure is only logged, because the activity may already have finished.
            Log.d(exception, "Failed to send uninstall reason %s for asset %s:", mReason, mAssetId);
        }
    }
}
