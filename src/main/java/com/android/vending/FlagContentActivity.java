/*
 * Lets the user report an asset: it loads the asset named by the "assetid" extra, shows its
 * snippet and icon, and offers flag reasons as radio buttons. Submit reads the checked reason; a
 * reason that requires a comment opens a dialog whose submit button stays disabled until text is
 * entered, and any other reason is posted at once. Posting hands a FlagRequest to the asynchronous
 * request runner, then sets RESULT_OK and finishes without waiting; a failure is only logged. The
 * chosen flag type and the dialog's typed comment are kept across recreation through
 * saved-instance bundles.
 */
package com.android.vending;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.vending.api.ApiException;
import com.android.vending.api.AssetService;
import com.android.vending.api.ModifyCommentService;
import com.android.vending.api.RequestManager;
import com.android.vending.controller.DialogAccessor;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.model.ModifyCommentRequest;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FlagContentActivity extends BaseActivity implements
        AssetItemAdapter.OnImagesLoadedListener {

    private RadioGroup mFlagRadioButtons;
    /**
     * Set when submit is pressed or restored from saved state; the dialog reads it for its title,
     * so it must be set before the dialog is shown.
     */
    private ModifyCommentRequest.FlagType mFlagType;
    private Asset mAsset;
    private AssetItemAdapter mAssetAdapter;
    private String mAssetId;
    /**
     * Only filled from the dialog's text box; it stays null for reasons posted without a comment,
     * and then FlagRequest leaves the message unset.
     */
    private String mFlagMessage;
    private ImageView mThumbnailView;
    private AssetService mAssetService;
    /**
     * Kept so the submit handler can show the comment dialog by its accessor.
     */
    private DialogAccessor mExtendedMessageDialog;

    /**
     * Bundle key under which the flag type's enum name is saved.
     */
    private static final String FLAG_TYPE = "flag_type";

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.flag_content);
        mFlagRadioButtons = (RadioGroup) findViewById(R.id.flag_content_list);

        final Button submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checkedViewId = mFlagRadioButtons.getCheckedRadioButtonId();
                // The check-change listener below enables the submit button once a reason is
                // checked.
                mFlagType = ModifyCommentRequest.FlagType.forRadioId(checkedViewId);
                if (mFlagType.requireUserComment()) {
                    displayDialog(mExtendedMessageDialog);
                } else {
                    postFlag();
                }
            }
        });

        mFlagRadioButtons.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Once enabled, the button stays enabled; changing the checked reason only
                        // changes what submit reads.
                        if (!submitButton.isEnabled()) {
                            submitButton.setEnabled(true);
                        }
                    }
                });

        final Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Intent intent = getIntent();
        // Reasons in SHOW_ONLY_IF_OWNED are made visible only when the "EverInstalled" extra is
        // true; otherwise they keep the visibility set in the layout.
        if (intent.getBooleanExtra("EverInstalled", false)) {
            for (ModifyCommentRequest.FlagType flag : ModifyCommentRequest.FlagType.SHOW_ONLY_IF_OWNED) {
                findViewById(flag.flagRadioButtonId()).setVisibility(View.VISIBLE);
            }
        }
        mAssetId = intent.getStringExtra("assetid");

        DialogAccessor extendedMessageDialog = new FlagDialogAccessor();
        mExtendedMessageDialog = extendedMessageDialog;
        // Registered with the base activity so the dialog can later be shown through
        // displayDialog.
        registerDialog(extendedMessageDialog);

        ActivityCollaboratorFactory activityCollaboratorFactory = ServiceLocator
                .getActivityCollaboratorFactory();
        mAssetService = new AssetService(mRequestManager, ServiceLocator
                .getCacheManager());
        mAssetAdapter =
                activityCollaboratorFactory.createAssetItemAdapter(this,
                        mHandler);
        // Lets onImageLoaded put the icon into the snippet once it arrives.
        mAssetAdapter.addImagesLoadedListener(this);
        mAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);

        String flagTypeString;

        // The assignment inside the condition restores only when a bundle exists and holds the
        // key; valueOf expects the name() written by onSaveInstanceState.
        if (icicle != null && (flagTypeString = icicle.getString(FLAG_TYPE)) != null) {
            mFlagType = ModifyCommentRequest.FlagType.valueOf(flagTypeString);
        }
        setAutoStartAction(new LoadAssetInfoAction());
        startSetupActionChain(icicle == null);
    }


    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // Nothing is saved until a reason has been submitted, so a null type is never written.
        if (mFlagType != null) {
            icicle.putString(FLAG_TYPE, mFlagType.name());
        }
        super.onSaveInstanceState(icicle);
    }


    /**{@inheritDoc}*/
    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) { }

    /**{@inheritDoc}*/
    @Override
    public void onImageLoaded(int position, Asset.AppImageUsage imageUsage, int imageId) {

        // Update the thumbnail once the icon is loaded.
        if (imageUsage == Asset.AppImageUsage.ICON) {
            // The thumbnail is null until displayAssetInfo builds the snippet; an icon that loads
            // earlier is ignored here.
            if (mThumbnailView != null) {
                // Position 0 is used because the adapter is loaded with the single requested
                // asset.
                BitmapDrawable drawable = mAssetAdapter.getBitmapAt(0, imageUsage);
                mThumbnailView.setImageDrawable(drawable);
                mThumbnailView.invalidate();
            }
        }
    }


    public void displayAssetInfo() {
        // An empty lookup leaves mAsset null, which leads to the not-found alert.
        if (mAsset == null) {
            displayAlertMessage(getString(R.string.notfound_error_title),
                    getString(R.string.notfound_error), true);
        } else {
            List<Asset.AppImageUsage> usagesToPreLoad = new ArrayList<Asset.AppImageUsage>();
            usagesToPreLoad.add(Asset.AppImageUsage.ICON);
            // Starts the icon load; onImageLoaded fills the thumbnail when it completes.
            mAssetAdapter.loadBitmapsForAsset(0, usagesToPreLoad);

            FrameLayout container = (FrameLayout)findViewById(R.id.asset_snippet);
            View assetSnippet = mAssetAdapter.getView(0, null, container);
            // The price view is forced visible in the snippet.
            assetSnippet.findViewById(R.id.price)
                        .setVisibility(View.VISIBLE);

            container.addView(assetSnippet);

            // Kept so onImageLoaded can update this view in place.
            mThumbnailView = (ImageView) assetSnippet.findViewById(R.id.thumbnail);
        }
    }

    public void postFlag() {
        // The activity finishes right away; FlagRequest is a static class that holds the id, type
        // and message as its own fields, so it does not reference the activity.
        ServiceLocator.getAsynchRequestRunner().runRequest(
                new FlagRequest(mAssetId, mFlagType, mFlagMessage));
        setResult(RESULT_OK);
        finish();
    }

    private static class FlagRequest implements AsynchRequestRunner.ManagedAsynchRequest {
        private final String mAssetId;
        private final ModifyCommentRequest.FlagType mFlagType;
        private final String mFlagMessage;

        public FlagRequest(String assetId, ModifyCommentRequest.FlagType flagType, String flagMessage) {
            mAssetId = assetId;
            mFlagType = flagType;
            mFlagMessage = flagMessage;
        }

        /** {@inheritDoc} */
        @Override
        public void doRequest(RequestManager requestManager) throws ApiException, IOException {
            ModifyCommentRequest modifyCommentRequest = new ModifyCommentRequest();
            modifyCommentRequest.setAssetId(mAssetId);
            modifyCommentRequest.setFlagType(mFlagType);
            // The message is only set for reasons that went through the comment dialog.
            if (mFlagMessage != null) {
                modifyCommentRequest.setFlagMessage(mFlagMessage);
            }
            new ModifyCommentService(requestManager).queueModifyComment(modifyCommentRequest);
            // Sends the queued modify-comment call; a failure here is only logged by onException.
            requestManager.doRequests();
        }

        /** {@inheritDoc} */
        @Override
        public void onException(Throwable t) {
            Log.d(t, "Failed to flag asset %s :", mAssetId);
        }
    }

    /** A BaseAction to lookup and display the specified asset. */
    private class LoadAssetInfoAction extends BaseActivity.BaseAction {
        public LoadAssetInfoAction() {
            super(FlagContentActivity.this);
        }

        /** {@inheritDoc} */
        @Override
        public void prepare() {
            AssetRequest assetRequest = new AssetRequest();
            assetRequest.addAssetId(mAssetId);
            mAssetService.queueGetAssets(assetRequest, mAssetAdapter);
        }

        /** {@inheritDoc} */
        @Override
        public void displayResults() {
            // With no rows, mAsset stays null, and displayAssetInfo shows the not-found alert.
            if (mAssetAdapter.getCount() > 0) {
                mAsset = mAssetAdapter.getAsset(0);
                // Publishes the asset to the shared parameters before any deferred result is
                // handled.
                getSharedParameters().put("asset", mAsset);
                handleDeferredResultIfNecessary();
            }
            displayAssetInfo();
        }
    }

    private class FlagDialogAccessor implements DialogAccessor {

        /** {@inheritDoc} */
        @Override
        public void saveState(Bundle icicle, int dialogId) { }
        /** {@inheritDoc} */
        @Override
        public void restoreState(Bundle icicle, int dialogId) { }

        // {@inheritDoc}
        @Override
        public Dialog create() {
            return new FlagDialog(FlagContentActivity.this);
        }
        // {@inheritDoc}
        @Override
        public void prepare(Dialog dialog) {
            // Runs each time the dialog is shown, so the title follows the reason that was last
            // submitted.
            dialog.setTitle(mFlagType.flagPromptStringResId());
        }

        private class FlagDialog extends AlertDialog {
            private static final String ICICLE_KEY_COMMENT = "flagDialogIcicleKeyComment";
            protected String mCurrentComment;

            public FlagDialog(Context context) {
                super(context);
                View flagMessageView = Util.inflateView(R.layout.flag_content_message, FlagContentActivity.this);
                final TextView commentBox = (TextView) flagMessageView.findViewById(R.id.flag_message);
                setIcon(R.drawable.ic_dialog_flag);
                setTitle(mFlagType.flagPromptStringResId());
                setView(flagMessageView);
                setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.submit), new DialogInterface.OnClickListener() {
                    /**{@inheritDoc}**/
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies the typed text into the activity before posting, so FlagRequest
                        // carries it.
                        mFlagMessage = commentBox.getText().toString();
                        postFlag();
                    }
                });
                // A null listener means the negative button only dismisses the dialog.
                setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
                commentBox.addTextChangedListener(new TextWatcher() {
                    /**{@inheritDoc}**/
                    @Override
                    public void afterTextChanged(Editable s) {
                        // The button is enabled and then disabled again for empty text; for
                        // example, deleting the last character leaves submit disabled.
                        Button okButton = getButton(AlertDialog.BUTTON_POSITIVE);
                        okButton.setEnabled(true);
                        if (s.length() == 0) {
                            okButton.setEnabled(false);
                        }
                        // Remembered so onSaveInstanceState can store the comment.
                        mCurrentComment = s.toString();
                    }
                    /**{@inheritDoc}**/
                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) { }
                    /**{@inheritDoc}**/
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                });
            }

            @Override
            protected void onStart() {
                super.onStart();
                ((TextView)findViewById(R.id.flag_message)).setText("");
                // Each start clears the box and disables submit; a saved comment is written back
                // by onRestoreInstanceState.
                getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }

            @Override
            public Bundle onSaveInstanceState() {
                Bundle icicle = super.onSaveInstanceState();
                // The comment may be null if nothing was typed; restore treats null as an empty
                // box.
                icicle.putString(ICICLE_KEY_COMMENT, mCurrentComment);
                return icicle;
            }

            @Override
            public void onRestoreInstanceState(Bundle icicle) {
                super.onRestoreInstanceState(icicle);
                String comment = icicle.getString(ICICLE_KEY_COMMENT);
                TextView commentBox = (TextView) findViewById(R.id.flag_message);
                if (comment != null) {
                    commentBox.setText(comment);
                } else {
                    commentBox.setText("");
                }
                // Submit is enabled only when the restored text is not empty, the same rule
                // afterTextChanged applies.
                getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                        commentBox.getText().length() > 0);
            }
        }
    }
}
