package com.android.vending;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.vending.api.AssetService;
import com.android.vending.api.CommentsService;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.CommentsRequest;
import com.android.vending.model.CommentsResponse;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.CommentUtil;
import com.android.vending.util.Util;

/**
 * Activity for displaying comments for an application.
 */
public class CommentsActivity extends BaseActivity implements
    AssetItemAdapter.OnImagesLoadedListener, AbsListView.OnScrollListener,
    View.OnCreateContextMenuListener {

  private Asset mAsset;
  private String mAssetId;

  /**
   * Set as the result after a comment is removed as spam, so the caller can tell the comment list
   * changed.
   */
  public static final int RESULT_COMMENTS_CHANGED = 10;

  /**
   * The next page is requested once the last visible row is within this many rows of the end. For
   * example, with 20 rows loaded, 10 + 8 visible gives 18, and 18 + 3 >= 20 triggers a load.
   */
  private static final int COMMENTS_PREFETCH_THRESHOLD = 3;

  /**
   * Zero-indexed page number of the comments we want to display.
   */
  private int mPageNum = 0;

  private boolean mNoMoreComments;

  private View mContentView;
  private View mFullscreenIndicator;

  private AssetService mAssetService;
  private CommentsService mCommentsService;
  private CommentsAdapter mCommentsAdapter;
  private AssetItemAdapter mAssetItemAdapter;

  private CommentsAction mCommentsAction;

  private ListView mListView;

  private View mFooterView;
  protected View mLoadingFooter;
  protected View mErrorFooter;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Grab the asset id that we were instantiated with, and abort immediately if null.
    mAssetId = getIntent().getStringExtra("assetid");
    // Finishes before any layout or service is set up, since every request needs the asset id.
    if (mAssetId == null) {
      finish();
      return;
    }

    setContentView(R.layout.comments_activity);
    mContentView = findViewById(R.id.content);
    mFullscreenIndicator = findViewById(R.id.fullscreen_loading_indicator);

    // The asset item adapter supplies the regular asset snippet view shown above the comments.
    mAssetItemAdapter = new AssetItemAdapter(this, new Handler());
    mAssetItemAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);
    mAssetItemAdapter.addImagesLoadedListener(this);

    // Initialize the services and adapters that we use for communicating with the server.
    mAssetService = new AssetService(mRequestManager, ServiceLocator.getCacheManager());
    mCommentsService = new CommentsService(mRequestManager);
    mCommentsAdapter = new CommentsAdapter(
        this,
        mHandler,
        new View.OnClickListener() {
          public void onClick(View v) {
            markAsSpam((String)v.getTag());
          }
        });


    mListView = (ListView)findViewById(R.id.list_view);
    // The footer is added before setAdapter and removed right after. The list can then add it
    // again later while loading or showing an error; mDisplayingFooterView tracks whether it is
    // attached.
    mFooterView = Util.inflateView(R.layout.asset_list_footer, this, null);
    mListView.addFooterView(mFooterView, null, false);
    mLoadingFooter = mFooterView.findViewById(R.id.loading_more);
    mErrorFooter = mFooterView.findViewById(R.id.error_footer);
    Button retryButton = (Button) mErrorFooter.findViewById(R.id.retry_button);
    retryButton.setOnClickListener(mErrorFooterClickListener);
    mListView.setAdapter(mCommentsAdapter);
    mListView.setOnScrollListener(this);
    mListView.removeFooterView(mFooterView);

    // Need to register the comments list view for the context menu so we get notified
    // when a context menu is created.
    registerForContextMenu(mListView);

    mCommentsAction = new CommentsAction();

    registerSpamDialog();

    setAutoStartAction(mCommentsAction);
    startSetupActionChain(icicle == null);
  }

  /**
   * Registers a new dialog for allowing the user to confirm they really want to mark a
   * comment as spam.
   */
  private void registerSpamDialog() {
    mSpamDialog = new CommentUtil.SpamDialogAccessor(this,
        new CommentUtil.OnMarkedAsSpamHandler() {
      @Override
      public void handleMarkedAsSpam(String unusedAssetId, String creatorId) {
        // The adapter finds the comment by creator id, the same value passed to markAsSpam.
        mCommentsAdapter.removeComment(creatorId);
        setResult(RESULT_COMMENTS_CHANGED);
      }
    });
    registerDialog(mSpamDialog);
  }

  @Override
  public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newstate) {
    if (mAssetId != null && mAssetId.equals(assetId)) {
      mAssetItemAdapter.reloadLocalAssetInfo(assetId);
    }
  }

  @Override
  public void onImageLoaded(int index, Asset.AppImageUsage type, int imageId) {
    if (type == Asset.AppImageUsage.ICON) {
      ImageView thumbnailView = (ImageView) findViewById(R.id.thumbnail);
      if (thumbnailView != null) {
        BitmapDrawable drawable = mAssetItemAdapter.getBitmapAt(index, type);
        thumbnailView.setImageDrawable(drawable);
        thumbnailView.invalidate();
      }
    }
  }
  
  private class CommentsAction extends BaseAction {

    public CommentsAction() {
      super(CommentsActivity.this);
    }

    @Override
    public void prepare() {
      // The asset is fetched only until the first response fills mAsset. Later pages request
      // comments only.
      if (mAsset == null) {
        AssetRequest assetReq = new AssetRequest();
        assetReq.addAssetId(mAssetId);
        mAssetService.queueGetAssets(assetReq, mAssetItemAdapter);
      }
      CommentsRequest commentReq = CommentUtil.createCommentsRequest(mAssetId, mPageNum);
      mCommentsService.queueCommentsRequest(commentReq);
    }

    @Override
    protected void displayResults() {
      CommentsResponse commentResponse = mCommentsService.getCommentResponse();

      int numCommentsReturned = commentResponse.getNumComments();
      for (int i = 0; i < numCommentsReturned; i++) {
        mCommentsAdapter.addComment(commentResponse.getComment(i));
      }

      // Initialize UI data for the asset from the info that we pulled down.
      if (mAsset == null && mAssetItemAdapter.getCount() >= 1) {
        mAsset = mAssetItemAdapter.getAsset(0);
        setTitle(mAsset.getTitle());

        // Embed the item adapter's view of the asset as the snippet.
        FrameLayout assetSnippet = (FrameLayout) findViewById(R.id.asset_snippet);
        assetSnippet.addView(mAssetItemAdapter.getView(0, null, assetSnippet));
      }

      // Prepare for the next call.
      mPageNum++;

      int startIndex = CommentUtil.getStartIndexForPage(mPageNum);
      // Only a start index strictly greater than the total stops paging. Once mNoMoreComments is
      // set, needLoadMore always returns false.
      if (startIndex > commentResponse.getNumTotalComments()) {
        mNoMoreComments = true;
      }
      // If there were no comments on the last page but we know of more comments
      // (mNoMoreComments=false) we should proactively load more.
      else if (numCommentsReturned == 0) {
        // An empty page adds no rows, so scrolling might never trigger the next load. It is
        // requested here directly.
        loadMore();
      }
    }

    @Override
    protected void displayErrorUi(Throwable error) {
      // mAsset is still null only on the first load. Then the whole content is hidden in favour of
      // the standard error UI; otherwise only the footer shows the error.
      if (mAsset == null) {
        mContentView.setVisibility(View.GONE);
        super.displayErrorUi(error);
      } else {
        showErrorFooter();
      }
    }

    @Override
    protected void displayWaitingUi() {
      if (mAsset == null) {
        mFullscreenIndicator.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
      } else {
        showLoadingFooter();
      }
    }

    @Override
    protected void hideErrorUi() {
      super.hideErrorUi();
      hideFooter();
    }

    @Override
    protected void hideWaitingUi() {
      mFullscreenIndicator.setVisibility(View.GONE);
      mContentView.setVisibility(View.VISIBLE);
      mContentView.requestFocus();
      hideFooter();
    }

    /**
     * Load more comments.
     */
    protected void loadMore() {
      // onScroll may call this many times in a row. The isActive check keeps only one request
      // running.
      if (!isActive()) {
        start();
      }
    }
  }

  /**
   * Scroll listener for the comments list view. firstVisibleItem and visibleItemCount
   * give the bounds of the part of the adapter currently being viewed; totalItemCount
   * is the number of items loaded into the adapter.
   */
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // The sum is one past the last visible position, compared against all rows in the list, footer
    // included.
    if (needLoadMore(firstVisibleItem + visibleItemCount, totalItemCount)) {
      mCommentsAction.loadMore();
    }
  }

  /**
   * Returns true iff more comments should be loaded based on the supplied values.
   * @param scrollPosition a value corresponding to the data that the user is
   *     currently viewing or about to view (such as the last currently visible item in
   *     the list view)
   * @param loadedCount the amount of loaded data (such as the total number of currently
   *     loaded items in the list view)
   * @return true iff more data should be loaded
   */
  private boolean needLoadMore(long scrollPosition, long loadedCount) {
    // scrollPosition > 0 keeps an empty, not yet shown list (0 + 0) from starting a load.
    return !mNoMoreComments && scrollPosition > 0
        && scrollPosition + COMMENTS_PREFETCH_THRESHOLD >= loadedCount;
  }

  /**
   * Not used for our purpose
   */
  public void onScrollStateChanged(AbsListView view, int scrollState) { }

  /**
   * Starts the workflow to mark a comment as spam. Called from the context menu and
   * when someone presses the icon to mark the comment as spam.
   *
   * @param creatorId The creator of the comment.
   */
  public void markAsSpam(String creatorId) {
    mSpamDialog.setCommentInfo(mAssetId, creatorId);
    displayDialog(mSpamDialog);
  }

  /**
   * Handle selected context menu items.
   * @param item menu item
   * @return true if handled
   */
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.string.mark_as_spam:
        // The creator id is carried in the menu item's intent, filled in by onCreateContextMenu.
        String creatorId = item.getIntent().getStringExtra("creator_id");
        markAsSpam(creatorId);
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // The row tag set by CommentsAdapter.getView holds the creator id, or "UNKNOWN" when the
    // comment has none.
    String creatorId = (String)((AdapterView.AdapterContextMenuInfo)menuInfo).targetView.getTag();
    menu.setHeaderTitle(R.string.comment_context_menu_title);
    MenuItem item = menu.add(0, R.string.mark_as_spam, 0, R.string.mark_as_spam);
    item.setIntent(new Intent().putExtra("creator_id", creatorId));
  }

  /**
   * Shows the loading spinner at the bottom of the comment list view.
   */
  protected void showLoadingFooter() {
    // ignore requests to show the loading footer if this is the first time we are loading
    // this list.
    if (mCommentsAdapter.getCount() == 0) {
      return;
    }
    mLoadingFooter.setVisibility(View.VISIBLE);
    mErrorFooter.setVisibility(View.GONE);
    // Guards against adding the same footer view twice.
    if (!mDisplayingFooterView) {
      mListView.addFooterView(mFooterView, null, false);
      mDisplayingFooterView = true;
    }
  }

  /**
   * Hides the loading spinner and shows the error "Retry" button at the bottom of the comment
   * list view.
   */
  protected void showErrorFooter() {
    mLoadingFooter.setVisibility(View.GONE);
    mErrorFooter.setVisibility(View.VISIBLE);
    if (!mDisplayingFooterView) {
      mListView.addFooterView(mFooterView, null, false);
      mDisplayingFooterView = true;
    }
  }

  /**
   * Hides both the "Loading..." and the "Error" footer thereby hiding the entire footer
   * view
   * container at the bottom of the comment list view.
   */
  protected void hideFooter() {
    mLoadingFooter.setVisibility(View.GONE);
    mErrorFooter.setVisibility(View.GONE);
    // Removes the footer only if attached, keeping mDisplayingFooterView in step with the list.
    if (mDisplayingFooterView) {
      mListView.removeFooterView(mFooterView);
      mDisplayingFooterView = false;
    }
  }

  private boolean mDisplayingFooterView;
  private CommentUtil.SpamDialogAccessor mSpamDialog;

  /**
   * OnClickListener callback for the "Retry" button in the footer of the
   * comment list view error state.
   */
  private View.OnClickListener mErrorFooterClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Re-runs the current action, which requests the page mPageNum still points to.
      retryExecutingAction();
    }
  };
}
