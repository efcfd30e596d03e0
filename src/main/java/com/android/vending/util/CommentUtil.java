package com.android.vending.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.vending.AsynchRateCommentRequest;
import com.android.vending.BaseActivity;
import com.android.vending.R;
import com.android.vending.ServiceLocator;
import com.android.vending.cache.CacheManager;
import com.android.vending.controller.DialogAccessor;
import com.android.vending.model.CommentsRequest;
import com.android.vending.model.RateCommentRequest;

/**
 * Util methods for parsing/formatting/manipulating/etc Comments
 */
public class CommentUtil {

    private CommentUtil() {
    }

    /**
     * How many comments to show on the first page of AllCommentsActivity.
     */
    private static final int NUM_COMMENTS_ON_FIRST_PAGE = 3;

    /**
     * How many comments to show on all but the first page of AllCommentsActivity.
     */
    private static final int NUM_COMMENTS_ON_OTHER_PAGES = 10;

    /**
     * Accessor for the dialog that asks the user to confirm marking a comment
     * as spam. On confirmation the spam rating is sent and the handler is
     * notified.
     */
    public static final class SpamDialogAccessor implements DialogAccessor {
        /**
         * Bundle keys for the comment ids, so a recreated dialog still acts on the same comment.
         */
        private static final String SAVED_ASSET_ID = "spam_dlg_asset_id";
        private static final String SAVED_CREATOR_ID = "spam_dlg_creator_id";

        private final BaseActivity mActivity;
        private final OnMarkedAsSpamHandler mMarkedAsSpamHandler;
        private String mCreatorId = null;
        private String mAssetId = null;

        public SpamDialogAccessor(BaseActivity activity, OnMarkedAsSpamHandler
                markedAsSpamHandler) {
            mActivity = activity;
            mMarkedAsSpamHandler = markedAsSpamHandler;
        }

        public Dialog create() {
            return new AlertDialog.Builder(mActivity)
                    .setIcon(R.drawable.ic_dialog_flag)
                    .setTitle(R.string.mark_as_spam)
                    .setMessage(R.string.mark_as_spam_confirmation_dialog)
                    .setPositiveButton(R.string.ok,
                                       new DialogInterface.OnClickListener() {
                        // The ids are read from the fields when the button is clicked, not when
                        // the dialog is built. A later setCommentInfo or restoreState therefore
                        // decides which comment is rated.
                        public void onClick(DialogInterface dialog, int which) {
                            ServiceLocator.getAsynchRequestRunner().runRequest(
                                    new AsynchRateCommentRequest(mAssetId, mCreatorId,
                                                                 RateCommentRequest.Rating.SPAM));
                            // The handler runs right after the request is queued, without waiting
                            // for the request to finish.
                            mMarkedAsSpamHandler.handleMarkedAsSpam(mAssetId, mCreatorId);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create();
        }

        public void prepare(Dialog dialog) {
            // nothing to do
        }

        public void restoreState(Bundle icicle, int flags) {
            // A key missing from the bundle leaves the id null.
            mAssetId = icicle.getString(SAVED_ASSET_ID);
            mCreatorId = icicle.getString(SAVED_CREATOR_ID);
        }

        public void saveState(Bundle icicle, int flags) {
            icicle.putString(SAVED_ASSET_ID, mAssetId);
            icicle.putString(SAVED_CREATOR_ID, mCreatorId);
        }

        public void setCommentInfo(String asset, String creator) {
            mAssetId = asset;
            mCreatorId = creator;
        }
    }

    /**
     * A simple callback that gets invoked when a comment has been marked as spam.
     */
    public interface OnMarkedAsSpamHandler {
        public void handleMarkedAsSpam(String assetId, String creatorId);
    }

    /**
     * @param pageNum the zero-based page number
     * @return a CommentsRequest loaded with the appropriate parames for the
     *         passed pageNum.
     *
     *         Convenience method to avoid all the calling activites having to
     *         determine request properties.
     */
    public static CommentsRequest createCommentsRequest(String assetId,
                                                        int pageNum) {
        // For example, page 0 asks for 3 comments from index 0, and page 2 asks for 10 comments
        // from index 13.
        final int startIndex = getStartIndexForPage(pageNum);
        final int numComments = pageNum == 0
                ? NUM_COMMENTS_ON_FIRST_PAGE
                : NUM_COMMENTS_ON_OTHER_PAGES;

        CommentsRequest commentsRequest = new CommentsRequest();
        commentsRequest.setAssetId(assetId);
        commentsRequest.setStartIndex(startIndex);
        commentsRequest.setNumEntries(numComments);
        // Only the first page asks for the user's own comment.
        commentsRequest.setShouldReturnSelfComment(pageNum == 0);

        return commentsRequest;
    }

    /**
     * @param pageNum the zero-based page number.
     * @return a zero-based start index into the list of comments for the passed
     *         page index. Note that the page index and start index are often
     *         different numbers since, for example, the first page has 3
     *         comments and all other pages have 10 comments.
     */
    public static int getStartIndexForPage(int pageNum) {
        if (pageNum == 0) {
            return 0;
        } else {
            // Page 1 starts at 3 and page 3 at 23, since only the first page is shorter.
            return NUM_COMMENTS_ON_FIRST_PAGE + (pageNum - 1) * NUM_COMMENTS_ON_OTHER_PAGES;
        }
    }

    /**
     * Invalidates pages from 0 upward and stops at the first page for which invalidate returns
     * false. This relies on createCommentsRequest rebuilding requests equal to the ones that were
     * cached.
     */
    public static void invalidateCachedCommentsResponses(String assetId, boolean pageZeroOnly) {
        CacheManager cacheManager = ServiceLocator.getCacheManager();
        boolean morePages = true;
        // Page 0 is always invalidated. With pageZeroOnly set, nothing past it is touched,
        // whatever invalidate returned.
        for (int i = 0; morePages; i++) {
            CommentsRequest commentsRequest = createCommentsRequest(assetId, i);
            morePages = cacheManager.invalidate(commentsRequest);
            if (pageZeroOnly) {
                morePages = false;
            }
        }
    }
}
