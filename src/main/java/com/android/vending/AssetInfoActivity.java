/*
 * Shows the details screen for one asset. It takes the asset id from the launching intent, loads
 * the asset through a cache-checking action, and then chains a comments load for the first page.
 * The screen is a single list built from six section adapters joined by an AggregatedAdapter.
 * Every change to the asset adapter's data recomputes mState, the bottom buttons and the download
 * and review sections. Clicks on buttons, rows and menu items become integer request ids, carried
 * in view tags or menu item ids and passed to mController.handleRequest. Follow-up work arrives in
 * updateActivity by action id, and rating, comment and asset values travel through the shared
 * parameters map.
 */
package com.android.vending;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.vending.adapters.AggregatedAdapter;
import com.android.vending.adapters.SectionAdapter;
import com.android.vending.api.AssetService;
import com.android.vending.api.CommentsService;
import com.android.vending.controller.AssetInfoActivityController;
import com.android.vending.controller.DialogAccessor;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.CommentsRequest;
import com.android.vending.model.CommentsResponse;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.AssetUtil;
import com.android.vending.util.CommentUtil;
import com.android.vending.util.Log;
import com.android.vending.util.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Activity that shows information for a particular asset.
 */
public class AssetInfoActivity extends BaseActivity implements
    AssetItemAdapter.OnImagesLoadedListener, AdapterView.OnItemClickListener,
    View.OnCreateContextMenuListener {
  // local action ids
  private static final int LOCAL_ACTION_RATING_DIALOG = -2;
  /**
   * These negative ids are handled inside the activity, by opening a dialog, instead of going to
   * the controller. They stay apart from the non-negative request ids used as view tags and from
   * -1, the value onClick and onItemClick use for a view with no tag.
   */
  private static final int LOCAL_ACTION_COMMENT_DIALOG = -3;
  private static final int LOCAL_ACTION_UNINSTALL_DIALOG = -4;

  // dialog shared parameter keys
  private static final String RATING = "rating";
  /**
   * Shared-parameter keys for the user's rating and comment. ReviewAdapter.refresh, the dialogs'
   * OK handlers and updateActivity read and write them, and the two dialogs also use them as keys
   * in their saved instance state.
   */
  private static final String COMMENT = "comment";

  /**
   * Combined with isEverInstalledByUser in isAssetReviewable. It decides whether the review
   * section is active and whether displayAssetInfo reveals the list at once or leaves that to the
   * first comments page.
   */
  static final EnumSet<LocalAssetInfo.AssetState> REVIEWABLE_STATES =
      EnumSet.of(LocalAssetInfo.AssetState.INSTALLED,
          LocalAssetInfo.AssetState.UNINSTALL_FAILED,
          LocalAssetInfo.AssetState.UNINSTALLED,
          LocalAssetInfo.AssetState.UNINSTALLING);

  // assets state
  protected String mServerAssetId;
  /**
   * Both ids are set to the intent's id in onNewIntent. displayAssetInfo then replaces
   * mActualAssetId with the id from getIdDeferToLocal, while mServerAssetId stays the id used for
   * asset requests, comment requests and spam reports. mActualAssetId is the id registered for
   * state updates and matched in updateStateDependentUi.
   */
  protected String mActualAssetId;
  /**
   * Null until the asset has loaded. updateLocalStateDependentUi, onRestart,
   * updateStateDependentUi and DescriptionAdapter.refresh all guard on it.
   */
  protected Asset mAsset;
  protected AssetItemAdapter mAssetAdapter;

  /**
   * Set from the asset's type in displayAssetInfo. prepareMenu shows the security item only for
   * APPLICATION and GAME.
   */
  protected AssetTypeData mAssetTypeData;
  private AssetService mAssetService;

  // download state tracking
  private LocalAssetInfo.AssetState mState;
  /**
   * Created lazily by DownloadAdapter.refresh while a download, install or uninstall is in
   * progress, and set back to null otherwise. For that reason the lifecycle callbacks null-check
   * it before use.
   */
  private DownloadProgress mDownloadProgress;

  // review state
  private Integer mUserRating;
  /**
   * A null value means the user has no rating or no comment. Both are filled from the self comment
   * on comment page 0 and changed by updateActivity cases 0, 1 and 2.
   */
  private String mUserComment;
  /**
   * Stays false while the comments section should show its loading row. It becomes true once
   * displayComments decides no further page is needed.
   */
  private boolean mCommentsLoaded;
  /**
   * Set once a comment has been marked as spam, so the comments section still counts as having
   * comments even if the visible list becomes empty.
   */
  private boolean mCommentsRemoved;
  private boolean mCommentPostEnabled;

  // adapters, UI elements
  private DownloadAdapter mDownloadAdapter;
  private ReviewAdapter mReviewAdapter;
  private DescriptionAdapter mDescriptionAdapter;
  private CommentsSectionAdapter mCommentsSectionAdapter;
  private AboutDeveloperAdapter mAboutDeveloperAdapter;
  private MarketContentAdapter mMarketContentAdapter;
  protected ImageView mThumbnailView;
  private ListView mListView;
  private Button mBuyButton;
  private Button mRefundButton;
  private Button mUninstallAndRefundButton;
  private Button mInstallButton;
  private Button mUpdateButton;
  private Button mUninstallButton;
  private Button mLaunchButton;
  private Button mCancelDownloadButton;
  /**
   * The spacers flank a lone visible button so it appears centred; see setupSpacers.
   */
  private View mButtonsSpacerLeft;
  private View mButtonsSpacerRight;
  private View mLoadingIndicator;

  private CommentDialogAccessor mCommentDialog;
  private RatingDialogAccessor mRatingDialog;
  private AlertUtil.MutableDialogAccessor mUninstallDialog;
  private AlertUtil.MutableDialogAccessor mReplaceAppDialog;
  private AlertUtil.MutableDialogAccessor mNotRefundableDialog;
  private CommentsAdapter mCommentsAdapter;
  private CommentsService mCommentsService;
  private CommentUtil.SpamDialogAccessor mSpamDialog;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    ActivityCollaboratorFactory factory =
        ServiceLocator.getActivityCollaboratorFactory();
    // The controller must exist before any view listener or dialog can call handleRequest.
    mController = factory.createAssetInfoActivityController();
    mAssetService = new AssetService(mRequestManager,
        ServiceLocator.getCacheManager());

    // Set up the layout
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The window feature above must be requested before setContentView, as Android requires.
    setContentView(R.layout.asset_info);

    mListView = (ListView) findViewById(R.id.info_section_list);

    // Must run before the section adapters are built, because the CommentsSectionAdapter
    // constructor registers an observer on mCommentsAdapter, which would still be null otherwise.
    initComments();

    // create the adapters that back the list view
    mDownloadAdapter = new DownloadAdapter();
    mReviewAdapter = new ReviewAdapter();
    mDescriptionAdapter = new DescriptionAdapter();
    mCommentsSectionAdapter = new CommentsSectionAdapter();
    mAboutDeveloperAdapter = new AboutDeveloperAdapter();
    mMarketContentAdapter = new MarketContentAdapter();

    // The array order is the order in which the sections are handed to the AggregatedAdapter:
    // download, review, description, comments, developer, market content. Each adapter is built
    // with mListView, so the list must be found first.
    ListAdapter[] adapters = {
        mDownloadAdapter,
        mReviewAdapter,
        mDescriptionAdapter,
        mCommentsSectionAdapter,
        mAboutDeveloperAdapter,
        mMarketContentAdapter,
    };
    mListView.setAdapter(new AggregatedAdapter(adapters));
    mListView.setOnItemClickListener(this);
    // A long press on a row then reaches onCreateContextMenu, which picks menu items from the
    // row's tag.
    registerForContextMenu(mListView);

    // set up the asset adapter
    mAssetAdapter = factory.createAssetItemAdapter(this, mHandler);
    // Two image listeners are registered: the activity sets the icon thumbnail, and the
    // description section fills in the screenshot thumbnails.
    mAssetAdapter.addImagesLoadedListener(this);
    mAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);
    mAssetAdapter.addImagesLoadedListener(mDescriptionAdapter);
    // Every data change in the asset adapter, such as a reload of local asset info, recomputes the
    // state-dependent UI. That method does nothing until mAsset is set.
    mAssetAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        updateLocalStateDependentUi();
      }
    });

    // set up button references
    mButtonsSpacerLeft = findViewById(R.id.buttons_spacer_left);
    mButtonsSpacerRight = findViewById(R.id.buttons_spacer_right);

    mBuyButton = (Button) findViewById(R.id.buybutton);
    // Each button's tag is the request id that onClick forwards to the controller. Install and
    // update share 0. The uninstall button carries the local id, so a confirmation dialog is shown
    // first.
    mBuyButton.setTag(3);

    mRefundButton = (Button) findViewById(R.id.refundbutton);
    mRefundButton.setTag(1);

    mUninstallAndRefundButton =
        (Button) findViewById(R.id.uninstallandrefundbutton);
    mUninstallAndRefundButton.setTag(2);

    mInstallButton = (Button) findViewById(R.id.installbutton);
    mInstallButton.setTag(0);

    mUpdateButton = (Button) findViewById(R.id.updatebutton);
    mUpdateButton.setTag(0);

    mUninstallButton = (Button) findViewById(R.id.uninstallbutton);
    mUninstallButton.setTag(LOCAL_ACTION_UNINSTALL_DIALOG);

    mLaunchButton = (Button) findViewById(R.id.launchbutton);
    mLaunchButton.setTag(4);

    mCancelDownloadButton = (Button) findViewById(R.id.canceldownloadbutton);
    mCancelDownloadButton.setTag(7);

    mLoadingIndicator = findViewById(R.id.fullscreen_loading_indicator);

    setViewOnClickListener(mBuyButton);
    setViewOnClickListener(mRefundButton);
    setViewOnClickListener(mInstallButton);
    setViewOnClickListener(mUpdateButton);
    setViewOnClickListener(mUninstallButton);
    setViewOnClickListener(mLaunchButton);
    setViewOnClickListener(mCancelDownloadButton);
    setViewOnClickListener(mUninstallAndRefundButton);

    mCommentDialog = new CommentDialogAccessor();
    registerDialog(mCommentDialog);
    mRatingDialog = new RatingDialogAccessor();
    registerDialog(mRatingDialog);
    // The listener given here forwards request 2 to the controller, the same id the
    // uninstall-and-refund button carries directly. displayUninstallDialog shows this dialog.
    mUninstallDialog = AlertUtil.registerMutableDialogAccessor(
        this,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mController.handleRequest(2, AssetInfoActivity.this);
          }
        }, null, null);

    // Shown by displayReplaceAppDialog through updateActivity case 3; its listener forwards
    // request 14.
    mReplaceAppDialog = AlertUtil.registerMutableDialogAccessor(
        this,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mController.handleRequest(14, AssetInfoActivity.this);
          }

        }, null, null);

    // Shown by displayNotRefundableDialog through updateActivity case 8; its listener forwards
    // request 17.
    mNotRefundableDialog = AlertUtil.registerMutableDialogAccessor(
        this,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mController.handleRequest(17, AssetInfoActivity.this);
          }
        }, null, null);

    // Read from the application metadata. ReviewAdapter.refresh uses it to decide whether the
    // post-comment row is counted and enabled.
    mCommentPostEnabled = VendingApplication.getVendingApplication()
        .getMetadata(getBaseContext()).getCommentPostEnabled();

    // Handle the intent we've been started with.
    onNewIntent(getIntent());

    // Start the action chain that loads the asset and its comments.
    if (mActualAssetId != null) {
      // Nothing is loaded when onNewIntent found no asset id; in that case it has already shown an
      // error alert.
      LoadAssetInfoAction loadAssetAction =
          new LoadAssetInfoAction(true /* loadAsset */, true /* loadComments */);
      // The indicator is hidden while the cache is tried. isLoadedFromCache reports whether
      // onGetAssetsResponse already ran during that attempt, and only when it did not is the
      // full-screen indicator shown.
      mLoadingIndicator.setVisibility(View.INVISIBLE);
      loadAssetAction.tryLoadFromCacheAndDisplay();
      if (!loadAssetAction.isLoadedFromCache()) {
        mLoadingIndicator.setVisibility(View.VISIBLE);
      }
      // The chain argument is true only for a fresh start, not when the activity is recreated from
      // saved state.
      setAutoStartAction(loadAssetAction);
      startSetupActionChain(icicle == null);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Clear the registered screen, so that no future broadcasts will be
    // directed to this screen.
    getVendingApplication().registerAssetInfoScreen(null, null);
    // Unregistering first means state updates for the asset stop reaching this screen while it is
    // paused. The download progress cursor is paused to match, and onResume re-registers and
    // refreshes both.
    if (mDownloadProgress != null) {
      mDownloadProgress.deactivateCursor();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered under mActualAssetId, which pairs with the id check in updateStateDependentUi.
    getVendingApplication()
        .registerAssetInfoScreen(mActualAssetId, this /* receiver */);
    if (mDownloadProgress != null) {
      mDownloadProgress.refresh();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (mDownloadProgress != null) {
      mDownloadProgress.destroy();
    }
  }

  @Override
  public void onClick(View v) {
    // The tag is the request id set in onCreate; an untagged view yields -1, which is still
    // forwarded. For example, the install button (tag 0) sends handleRequest(0), while the
    // uninstall button (tag -4) opens the confirmation dialog instead.
    int requestId =
        v.getTag() != null ? (Integer) v.getTag() : -1;
    if (LOCAL_ACTION_UNINSTALL_DIALOG == requestId) {
      // Uninstall button was clicked; ask for confirmation first.
      displayUninstallDialog();
    } else {
      mController.handleRequest(requestId, this);
    }
  }

  // Images callback. Invoked from AssetItemAdapter
  @Override
  public void onImageLoaded(int position, Asset.AppImageUsage imageUsage,
      int imageIdx) {
    // Only the icon matters here, and only once displayAssetInfo has created the snippet view and
    // set mThumbnailView. The screen holds a single asset, so its bitmap is always read at
    // position 0.
    if (imageUsage == Asset.AppImageUsage.ICON && mThumbnailView != null) {
      // set the main thumbnail
      BitmapDrawable thumbnail =
          mAssetAdapter.getBitmapAt(0, Asset.AppImageUsage.ICON);
      mThumbnailView.setImageDrawable(thumbnail);
      mThumbnailView.invalidate();
      Log.event("AssetInfoActivity onImageLoaded() - app icon");
    }
  }

  /**
   * This is invoked when the activity is created for the first time (from the
   * onCreate() method), OR when an existing activity is reused to handle a new
   * intent.
   * 
   * Handle the intent received. The asset id is taken from the data URI of the
   * intent or from its asset id extra.
   * 
   * If it differs from the asset currently shown, the intent is handed off
   * through startActivity(). Otherwise, this screen will start handling the
   * intent.
   * 
   * @see android.app.Activity#onNewIntent(android.content.Intent)
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Identify the asset id we're suppose to handle. There are two ways of
    // getting the
    // asset id. One through the data URI of the main intent, the other through
    // an
    // explicit asset id string parameter in the intent. Check the data URI
    // first.
    String newActualAssetId = null;
    String referrer = null;
    Uri uri = intent.getData();
    if (uri != null) {
      newActualAssetId = Util.getAssetIdFromInfoUri(uri);
      referrer = Util.getReferrerFromUri(uri);
    }
    if (newActualAssetId == null) {
      // Not found in the data URI, try the asset id string parameter.
      newActualAssetId = intent.getStringExtra("assetid");
    }

    // If we've found an asset id that is different from what we're currently
    // handling, hand the intent off instead of handling it here.
    if (newActualAssetId != null && mServerAssetId != null
        && mActualAssetId != null
        && !newActualAssetId.equals(mServerAssetId)
        && !newActualAssetId.equals(mActualAssetId)) {
      // The hand-off happens only when both current ids are already set and the new id matches
      // neither. On the first call from onCreate both are null, so the intent is always handled
      // here.
      startActivity(intent);
      return;
    }

    // Record the new asset id and store the intent as our own intent
    mActualAssetId = newActualAssetId;
    // Both ids are reset to the intent's id, and displayAssetInfo may later replace
    // mActualAssetId. A null id clears both, so onCreate then skips loading.
    mServerAssetId = newActualAssetId;
    setIntent(intent);

    maybeDisplayMessage(intent);

    // Check if we have an asset id.
    if (mActualAssetId == null) {
      String title;
      String text;
      // A data URI that yields no id gets the specific no-id message. When there is neither a URI
      // nor an extra, the generic error is shown.
      if (uri != null) {
        title = getString(R.string.info_error_noid_title);
        text = getString(R.string.info_error_noid);
      } else {
        title = getString(R.string.general_error_title);
        text = getString(R.string.general_error_noretry);
      }
      displayAlertMessage(title, text, true);
    } else {
      // Finally, add package referral information if appropriate.
      if (referrer != null) {
        // Long.parseLong doubles as a numeric check. A numeric id parses and the referrer is
        // dropped, while an id such as a.b.c throws NumberFormatException and the referrer is
        // recorded for it.
        try {
          // The referrer is only stored for non-numeric asset ids.
          Long.parseLong(newActualAssetId);
        } catch (NumberFormatException e) {
          VendingApplication app = getVendingApplication();
          app.addPackageReferrer(newActualAssetId, referrer);
        }
      }
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Have the asset adapter reload the local asset information, in case the
    // local state of the asset has changed in the meantime.
    if (mAsset != null) {
      mAssetAdapter.reloadLocalAssetInfo(null);
    }
  }

  @Override
  public void onCreateContextMenu(
      ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Comment rows carry the creator id as a String tag. Action rows carry an Integer request id.
    // The two checks below pick the menu for each kind.
    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) menuInfo;
    View targetView = info.targetView;
    if (targetView.getTag() instanceof String) {
      // Context menu for comments
      String commentCreatorId = (String) targetView.getTag();
      menu.setHeaderTitle(R.string.comment_context_menu_title);
      MenuItem item =
          menu.add(0, R.string.mark_as_spam, 0, R.string.mark_as_spam);
      // The spam item uses the string resource id as its item id, and it carries the creator id in
      // an intent extra for onMenuItemSelected to read back.
      item.setIntent(new Intent().putExtra("creator_id", commentCreatorId));
    }
    if (targetView.getTag() instanceof Integer) {
      // Context menu for assets
      int action = (Integer) targetView.getTag();
      switch (action) {
      case LOCAL_ACTION_RATING_DIALOG:
        menu.add(0, action, 0, R.string.info_rate_it);
        break;
      case LOCAL_ACTION_COMMENT_DIALOG:
        menu.add(0, action, 0, R.string.info_post_comment);
        break;
      case 5:
        menu.add(0, action, 0, R.string.flagging_title);
        break;
      case 6:
        menu.add(0, action, 0, R.string.send_email_label);
        break;
      case 8:
        menu.add(0, action, 0, R.string.view_applications_label);
        break;
      case 10:
        menu.add(0, action, 0, R.string.info_read_all_comments);
        break;
      case 15:
        menu.add(0, action, 0, R.string.view_website_label);
        break;
      case 16:
        menu.add(0, action, 0, R.string.call_developer_label);
        break;
      default:
        break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean parentReturn = super.onCreateOptionsMenu(menu);
    menu.setGroupVisible(R.id.details_grp, true);
    return parentReturn;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu m) {
    super.onPrepareOptionsMenu(m);

    prepareMenu(m);
    return true;
  }

  private void prepareMenu(Menu m) {
    // Each item is hidden first and then shown only when its condition holds. This keeps the menu
    // correct when it is prepared again after the state changes.
    m.findItem(R.id.details_security_menu_item).setVisible(false);
    if ((mAssetTypeData == AssetTypeData.APPLICATION) ||
        (mAssetTypeData == AssetTypeData.GAME)) {
      m.findItem(R.id.details_security_menu_item).setVisible(true);
    }

    m.findItem(R.id.details_clear_review_item).setVisible(false);
    // The clear-review item needs at least one of a rating or a comment.
    if (mUserRating != null || mUserComment != null) {
      m.findItem(R.id.details_clear_review_item).setVisible(true);
    }

    m.findItem(R.id.details_cancel_download_item).setVisible(false);
    if (mState == LocalAssetInfo.AssetState.DOWNLOADING
        || mState == LocalAssetInfo.AssetState.DOWNLOAD_PENDING) {
      m.findItem(R.id.details_cancel_download_item).setVisible(true);
    }
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // Both options-menu and context-menu selections arrive here. Resource ids, the negative local
    // ids and the small request ids share one switch.
    switch (item.getItemId()) {
    case R.id.details_security_menu_item:
      mController.handleRequest(9, this);
      return true;
    case R.id.details_clear_review_item:
      mController.handleRequest(11, this);
      return true;
    // Local dialog ids come from context menu items created for the review rows.
    case LOCAL_ACTION_RATING_DIALOG:
      displayDialog(mRatingDialog);
      return true;
    case LOCAL_ACTION_COMMENT_DIALOG:
      displayDialog(mCommentDialog);
      return true;
    case R.id.details_cancel_download_item:
      mController.handleRequest(7, this);
      return true;
    case R.string.mark_as_spam:
      String commentCreatorId = item.getIntent().getStringExtra("creator_id");
      markAsSpam(commentCreatorId);
      return true;
    case 5:
    case 6:
    case 8:
    case 10:
    case 15:
    case 16:
      // These ids were created from row tags in onCreateContextMenu, so the item id is itself the
      // request id.
      mController.handleRequest(item.getItemId(), this);
      return true;
    default:
      return super.onMenuItemSelected(featureId, item);
    }
  }

  public void markAsSpam(String commentCreatorId) {
    // The report is keyed by the server asset id, the same id used to load comments.
    mSpamDialog.setCommentInfo(mServerAssetId, commentCreatorId);
    displayDialog(mSpamDialog);
  }

  /**
   * Updates the parts of the UI that depend on the local state of the asset.
   */
  public void updateLocalStateDependentUi() {
    // Does nothing until the asset has loaded. An asset without local info is treated as
    // UNINSTALLED, so the buttons show the not-installed choices.
    if (mAsset != null) {
      if (mAsset.hasLocalAssetInfo()) {
        mState =
            mAsset.getLocalAssetInfo().getState();
      } else {
        mState = LocalAssetInfo.AssetState.UNINSTALLED;
      }
      // Buttons and sections are refreshed after mState is updated, because all three read it.
      setUpButtons();
      mDownloadAdapter.refresh();
      mReviewAdapter.refresh();

      // A pending download also triggers a heartbeat request through the application's GTalk
      // service helper.
      if (mState == LocalAssetInfo.AssetState.DOWNLOAD_PENDING) {
        VendingApplication.getVendingApplication().getGTalkServiceHelper()
            .requestSendHeartbeat();
      }
    }
  }

  /**
   * Display the asset information.
   */
  public void displayAssetInfo() {
    // An empty adapter, or a null entry for the requested id, means the asset was not found. The
    // alert is shown and no section is populated.
    if (mAssetAdapter.getCount() < 1 || mAssetAdapter.getAsset(0) == null) {
      displayAlertMessage(getString(R.string.notfound_error_title),
          getString(R.string.notfound_error), true);
      return;
    }

    // The request asks for one asset id, so the result is always at position 0 in the adapter. It
    // is also stored as the "asset" shared parameter for the controller and dialogs.
    mAsset = mAssetAdapter.getAsset(0);
    mActualAssetId =
        AssetInfoActivityController.getIdDeferToLocal(mAsset);
    getSharedParameters().put("asset", mAsset);

    // Pre-load the icon and the screenshot thumbnails, so they would be ready
    // and available from the adapter when they are needed.
    List<Asset.AppImageUsage> imageUsages = new ArrayList<Asset.AppImageUsage>();
    imageUsages.add(Asset.AppImageUsage.ICON);
    imageUsages.add(Asset.AppImageUsage.SCREENSHOT_THUMBNAIL);
    // The preload requests the icon and screenshot thumbnails. Their arrival calls onImageLoaded
    // on the activity and on the description section.
    mAssetAdapter.loadBitmapsForAsset(0, imageUsages);
    Log.event("AssetInfoActivity displayAssetInfo() - images preload requested");

    mAssetTypeData = AssetTypeData.get(mAsset.getType());

    // The snippet view is created anew on every call, including the call after a refund, and
    // replaces any snippet view already in the frame.
    FrameLayout frame = (FrameLayout) findViewById(R.id.asset_snippet);
    frame.removeAllViews();
    View assetItem = mAssetAdapter.getView(0, null, frame);
    // The price label is forced visible in this snippet.
    View priceView = assetItem.findViewById(R.id.price);
    priceView.setVisibility(View.VISIBLE);
    frame.addView(assetItem);

    // The thumbnail reference is replaced along with the snippet view, so onImageLoaded always
    // draws into the view that is currently on screen.
    mThumbnailView = (ImageView) assetItem.findViewById(R.id.thumbnail);

    // The description and developer sections are filled from the asset first, and then the
    // state-dependent buttons, download section and review section are updated.
    mDescriptionAdapter.refresh();
    mAboutDeveloperAdapter.updateCountAndDisplay();
    // handle user interactions dependence on asset information
    updateLocalStateDependentUi();
    // For a reviewable asset the list stays hidden until displayComments handles page 0, so the
    // review section appears with the user's own rating and comment already in place.
    if (!isAssetReviewable()) {
      showSectionList();
    }
  }

  public boolean isAssetReviewable() {
    // Uses the state held on the asset itself rather than mState. For example, an asset the user
    // once installed and has since uninstalled is still reviewable.
    return mAsset.isEverInstalledByUser()
        && REVIEWABLE_STATES.contains(mAsset.getState());
  }

  /**
   * Set up the buttons at the bottom according to the asset state.
   */
  private void setUpButtons() {
    // Clear and hide all buttons and spacers at first
    mButtonsSpacerLeft.setVisibility(View.GONE);
    // Everything is hidden first so that only the branch below decides which buttons appear.
    mButtonsSpacerRight.setVisibility(View.GONE);
    mUpdateButton.setVisibility(View.GONE);
    mBuyButton.setVisibility(View.GONE);
    mRefundButton.setVisibility(View.GONE);
    mUninstallAndRefundButton.setVisibility(View.GONE);
    mInstallButton.setVisibility(View.GONE);
    mUninstallButton.setVisibility(View.GONE);
    mLaunchButton.setVisibility(View.GONE);
    mCancelDownloadButton.setVisibility(View.GONE);
    // The cancel and launch buttons are re-enabled here because the installing and uninstalling
    // branches and a missing launch intent disable them.
    mCancelDownloadButton.setEnabled(true);
    mLaunchButton.setEnabled(true);

    // Downloadability is checked before any local state, so a downloadable asset shows install or
    // buy whatever mState holds.
    if (mAsset.isDownloadable()) {
      // A free or owned asset goes straight to install, with refund added when refundable. An
      // unbought paid asset shows buy, disabled when purchaseButtonShouldBeEnabled says so.
      if (mAsset.isFree() || mAsset.isOwnedByUser()) {
        // Free or already owned assets can be installed directly
        mInstallButton.setVisibility(View.VISIBLE);

        if (mAsset.isRefundable()) {
          mRefundButton.setVisibility(View.VISIBLE);
        }
      } else {
        // Paid asset that has not been bought yet
        mBuyButton.setEnabled(purchaseButtonShouldBeEnabled());
        mBuyButton.setVisibility(View.VISIBLE);
      }
    } else if (mState == LocalAssetInfo.AssetState.DOWNLOADING
        || mState == LocalAssetInfo.AssetState.DOWNLOAD_PENDING) {
      // Everything else is disabled except when download is in progress
      mCancelDownloadButton.setText(getText(R.string.cancel_download));
      // While downloading or pending, the cancel button stays enabled and labelled for cancelling.
      // The installing and uninstalling branches reuse the same button as a disabled status label.
      mCancelDownloadButton.setVisibility(View.VISIBLE);
    } else if (mState == LocalAssetInfo.AssetState.INSTALLING) {
      // The installation is in progress
      mCancelDownloadButton.setText(getText(R.string.installing));
      mCancelDownloadButton.setEnabled(false);
      mCancelDownloadButton.setVisibility(View.VISIBLE);
    } else if (mState == LocalAssetInfo.AssetState.UNINSTALLING) {
      // The uninstallation is in progress
      mCancelDownloadButton.setText(getText(R.string.uninstalling));
      mCancelDownloadButton.setEnabled(false);
      mCancelDownloadButton.setVisibility(View.VISIBLE);
    } else if (mState == LocalAssetInfo.AssetState.INSTALLED) {
      // An installed asset shows update when one is available, and launch otherwise.
      if (mAsset.isUpdate()) {
        mUpdateButton.setVisibility(View.VISIBLE);
      } else {
        // Has asset installed Enable Launch button.
        mLaunchButton.setVisibility(View.VISIBLE);
        // check if no launch intent is available; if yes then disable the
        // launch button
        if (!hasLaunchIntent(mAsset)) {
          mLaunchButton.setEnabled(false);
        }
      }
      // Has refundable asset installed. Enable Refund and Uninstall button.
      boolean hasRefund = !mAsset.isFree() && mAsset.isRefundable();
      // Example: a paid refundable asset that can be uninstalled gets one uninstall-and-refund
      // button, and one that cannot gets only refund. A non-refundable asset gets the uninstall
      // button, which is disabled when uninstall is not possible and relabelled for an updated
      // system app.
      boolean canUninstall = AssetUtil.canUninstall(this, mAsset);

      if (hasRefund) {
        if (canUninstall) {
          mUninstallAndRefundButton.setVisibility(View.VISIBLE);
        } else {
          mRefundButton.setVisibility(View.VISIBLE);
        }
      } else {
        // Has non-refundable asset installed. Enable Uninstall button.
        if (AssetUtil.isUpdatedSystemApp(this, mAsset)) {
          mUninstallButton.setText(getText(R.string.uninstall_system_app_updates));
        }
        mUninstallButton.setVisibility(View.VISIBLE);
        mUninstallButton.setEnabled(canUninstall);
      }
    }

    setupSpacers();
  }

  /**
   * The buy button is disabled only if a SIM is required for purchases and
   * none is available.
   */
  private boolean purchaseButtonShouldBeEnabled() {
    // With the gservice flag absent the default is false, so the button is enabled. With the flag
    // set, a non-null SIM operator name is required.
    return !Util.getGServiceBool(this, "vending_require_sim_for_purchase", false)
        || mApplication.getSimOperatorName() != null;
  }

  /**
   * Add spacers to the left and right of the main button. This ensures that the
   * main button is centered.
   */
  private void setupSpacers() {
    // Counts the visible buttons. For example, an installed, free, non-refundable app with no
    // update shows launch and uninstall, a count of 2.
    int buttonCount = (mBuyButton.getVisibility() == View.VISIBLE ? 1 : 0) +
                      (mRefundButton.getVisibility() == View.VISIBLE ? 1 : 0) +
                      (mUninstallAndRefundButton.getVisibility() == View.VISIBLE ? 1 : 0) +
                      (mInstallButton.getVisibility() == View.VISIBLE ? 1 : 0) +
                      (mUninstallButton.getVisibility() == View.VISIBLE ? 1 : 0) +
                      (mLaunchButton.getVisibility() == View.VISIBLE ? 1 : 0) +
                      (mCancelDownloadButton.getVisibility() == View.VISIBLE ? 1 : 0) +
                      (mUpdateButton.getVisibility() == View.VISIBLE ? 1 : 0);
    // One button gets both spacers so it is centred. Two buttons get none. Any other count leaves
    // the spacers as setUpButtons left them, which is hidden.
    if (buttonCount == 1) {
      mButtonsSpacerLeft.setVisibility(View.VISIBLE);
      mButtonsSpacerRight.setVisibility(View.VISIBLE);
    } else if (buttonCount == 2) {
      mButtonsSpacerLeft.setVisibility(View.GONE);
      mButtonsSpacerRight.setVisibility(View.GONE);
    }
  }

  private void initComments() {
    // A comment row's spam control carries the comment creator id as its tag, and clicking it
    // opens the same spam dialog as the context menu.
    mCommentsAdapter = new CommentsAdapter(this, mHandler, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String commentCreatorId = (String) v.getTag();
        markAsSpam(commentCreatorId);
      }
    });
    mCommentsService = new CommentsService(mRequestManager);
    mSpamDialog = new CommentUtil.SpamDialogAccessor(this,
        new CommentUtil.OnMarkedAsSpamHandler() {
      @Override
      public void handleMarkedAsSpam(String serverAssetId, String commentCreatorId) {
        // After a confirmed spam report the comment is removed locally. mCommentsRemoved is set so
        // the section keeps its read-all row even if the last visible comment is gone.
        mCommentsAdapter.removeComment(commentCreatorId);
        mCommentsRemoved = true;
      }
    });
    registerDialog(mSpamDialog);
  }

  /**
   * Displays a page of comments, showing at most three of them.
   * @param commentsResponse the loaded comments
   * @param pageNum the page the comments were loaded from
   */
  public void displayComments(CommentsResponse commentsResponse, int pageNum) {
    // At most three comments are shown across all pages: the number taken is the remaining room,
    // capped by the comments in this response. Example: page 0 with 2 comments into an empty
    // adapter adds min(3, 2) = 2; page 1 with 10 then adds min(1, 10) = 1.
    int viewCommentCount =
        Math.min(3 - mCommentsAdapter.getCount(),
            commentsResponse.getNumComments());

    for (int i = 0; i < viewCommentCount; i++) {
      mCommentsAdapter.addComment(commentsResponse.getComment(i));
    }

    /*
     * If first page of comments were not enough to meet display requirements,
     * then get more. Else, signal that we have all we need.
     */
    if (pageNum == 0 && viewCommentCount < 3
        && commentsResponse.getNumTotalComments() > 3L) {
      LoadCommentsAction action = new LoadCommentsAction(1);

      // Start the action
      startAction(action);
    } else {
      mCommentsLoaded = true;
    }
    mCommentsSectionAdapter.refresh();

    // Only page 0 carries the user's own review. If the self comment is absent, the stored rating
    // and comment are cleared. Handling page 0 also reveals the list that displayAssetInfo held
    // back.
    if (pageNum == 0) {
      if (commentsResponse.hasSelfComment()) {
        mUserRating = commentsResponse.getSelfComment().getRating();
        mUserComment = commentsResponse.getSelfComment().getBody();
      } else {
        mUserRating = null;
        mUserComment = null;
      }
      mReviewAdapter.refresh();
      showSectionList();
    }
  }

  @Override
  public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState state) {
    // Update local state only if assetId is the same as the current one
    if (mAsset != null && mActualAssetId.equals(assetId)) {
      mAssetAdapter.reloadLocalAssetInfo(assetId);
    }
  }

  @Override
  public void updateActivity(int actionId) {
    // Action ids handled here: 0, 1 and 2 set or clear the user's review from shared parameters; 3
    // and 8 open confirmation dialogs; 4 and 5 toggle the install button; 6 refreshes after a
    // refund; 7 re-runs the state UI; 9 reloads comments. Any other id is ignored.
    switch (actionId) {
    case 0:
      mUserRating = (Integer) getSharedParameters().get(RATING);
      mReviewAdapter.refresh();
      break;

    case 1:
      mUserComment = (String) getSharedParameters().get(COMMENT);
      mReviewAdapter.refresh();
      break;

    case 2:
      mUserRating = null;
      mUserComment = null;
      mReviewAdapter.refresh();
      break;

    case 3:
      displayReplaceAppDialog();
      break;
    case 4:
      mInstallButton.setEnabled(false);
      break;
    case 5:
      mInstallButton.setEnabled(true);
      break;

    case 6:
      /*
       * We clear the cached asset after a refund so we get the latest asset
       * state.
       */
      mAsset.clearPurchaseInfo();
      // The purchase info is cleared and the cached asset invalidated, and then the screen is
      // rebuilt from the adapter's asset, snippet view included.
      mAssetService.invalidate(mAsset);
      displayAssetInfo();
      break;

    case 7:
      updateLocalStateDependentUi();
      break;

    case 8:
      displayNotRefundableDialog();
      break;
      
    case 9:
      reloadComments();
      break;

    default:
      break;
    }
  }

  private void reloadComments() {
    // The loaded flag is reset before clearing so the section shows its loading row. The reload
    // starts again from page 0, which also refreshes the user's own review.
    mCommentsLoaded = false;
    mCommentsAdapter.clearComments();
    mCommentsSectionAdapter.refresh();
    LoadCommentsAction action = new LoadCommentsAction(0);
    startAction(action);
  }

  private void displayNotRefundableDialog() {
    AlertUtil.displayTitleMessageDialog(this,
        mNotRefundableDialog,
        getString(R.string.non_refundable_title),
        getString(R.string.non_refundable_message),
        getString(R.string.buy),
        getString(R.string.cancel));
  }

  private void displayReplaceAppDialog() {
    try {
      PackageManager pm = getPackageManager();
      // The message names the new asset's title and version and the label of the app already
      // installed under the same package name.
      CharSequence existingAssetName = pm.getApplicationLabel(
          pm.getApplicationInfo(mAsset.getApplicationPackageName(), 0));
      AlertUtil.displayTitleMessageDialog(
          this,
          mReplaceAppDialog,
          getString(R.string.replace_app_title),
          String.format(getString(R.string.replace_app_message), mAsset
              .getTitle(), mAsset.getVersion(), existingAssetName),
          getString(R.string.ok),
          getString(R.string.cancel));
    } catch (PackageManager.NameNotFoundException e) {
      Log.w("Not showing replace app dialog because no existing package.");
      // If no package by that name is installed, there is nothing to replace, so request 0, the
      // install request id, goes to the controller straight away.
      mController.handleRequest(0, this);
    }
  }

  /**
   * Display the list of sections after the asset information
   * has been loaded.
   */ 
  private void showSectionList() {
    // Reveals the sections, hides the full-screen indicator and moves focus to the list.
    findViewById(R.id.info_section_list_container).setVisibility(View.VISIBLE);
    mLoadingIndicator.setVisibility(View.GONE);
    findViewById(R.id.info_section_list).requestFocus();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Comment rows carry a String tag and are handled elsewhere, through the spam control and the
    // context menu.
    if (view.getTag() instanceof String) {
      // Comment rows are not handled here
      return;
    }

    int requestId =
        view.getTag() != null ? (Integer) view.getTag() : -1;
    // Review rows open the rating or comment dialog locally; every other tag, including -1 for an
    // untagged row, goes to the controller.
    if (LOCAL_ACTION_RATING_DIALOG == requestId) {
      displayDialog(mRatingDialog);
    } else if (LOCAL_ACTION_COMMENT_DIALOG == requestId) {
      displayDialog(mCommentDialog);
    } else {
      mController.handleRequest(requestId, this);
    }
  }

  private void displayUninstallDialog() {
    String title = AssetUtil.getUninstallActionLabel(this, mAsset, false);
    // A refundable asset's message includes its price and title, and a non-refundable one only its
    // title.
    String message = mAsset.isRefundable()
        ? getString(R.string.uninstall_application_text_refund,
            mAsset.getPrice(), mAsset.getTitle())
        : getString(R.string.uninstall_application_text_non_refund, mAsset.getTitle());
    AlertUtil.displayTitleMessageDialog(this, mUninstallDialog, title, message,
        getString(R.string.ok), getString(R.string.cancel));
  }

  /**
   * A section whose single row is the download progress view. From getView, mCount appears to
   * count the rows below the header at position 0.
   */
  private class DownloadAdapter extends SectionAdapter {
    private View mDownloadProgressView;

    public DownloadAdapter() {
      super(R.string.downloading, AssetInfoActivity.this, mListView);
      mDownloadProgressView = Util.inflateView(
          R.layout.asset_info_download_progress, AssetInfoActivity.this, mListView);
      mCount = 1;
    }

    public void refresh() {
      // Outside the downloading, pending, installing and uninstalling states, the progress tracker
      // is dropped and the section deactivated. Inside them, the tracker is created once, with a
      // Handler on the calling thread, bound to the progress view and refreshed.
      if (mState != LocalAssetInfo.AssetState.DOWNLOADING
          && mState != LocalAssetInfo.AssetState.DOWNLOAD_PENDING
          && mState != LocalAssetInfo.AssetState.INSTALLING
          && mState != LocalAssetInfo.AssetState.UNINSTALLING) {
        mDownloadProgress = null;
        deactivate();
      } else {
        // Create the download progress instance, if necessary
        if (mDownloadProgress == null) {
          mDownloadProgress =
              new DownloadProgress(AssetInfoActivity.this, mAsset, new Handler());
          mDownloadProgress.setProgressView(mDownloadProgressView);
        }
        mDownloadProgress.refresh();
        activate();
      }
    }

    // We don't want the one and only row inside this section to be selectable
    @Override
    public boolean isEnabled(int position) {
      // No row is selectable, including the header.
      return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return position == 1 ? mDownloadProgressView :
        super.getView(position, convertView, parent);
    }
  }

  /**
   * Shows the user's rating row and, below it, either their comment or a post-comment row. The row
   * tags route clicks to the local rating and comment dialogs.
   */
  private class ReviewAdapter extends SectionAdapter {
    private View mMyRatingView;
    private View mMyCommentView;
    private TextView mMyCommentBody;
    private TextView mPostCommentView;
    private TextView mMyRatingLabel;
    private RatingBar mMyRatingBar;

    public ReviewAdapter() {
      super(R.string.info_my_review, AssetInfoActivity.this, mListView);
      mMyRatingView = Util.inflateView(
          R.layout.asset_info_my_review, AssetInfoActivity.this, mListView);
      mMyRatingLabel =
          (TextView) mMyRatingView.findViewById(R.id.info_my_rating_label);
      mMyRatingBar =
          (RatingBar) mMyRatingView.findViewById(R.id.info_my_rating_bar);
      mMyRatingBar.setIsIndicator(true);
      mMyRatingView.setTag(LOCAL_ACTION_RATING_DIALOG);

      mMyCommentView = Util.inflateView(
          R.layout.asset_info_simple_2_medium, AssetInfoActivity.this, mListView);
      ((TextView) mMyCommentView.findViewById(android.R.id.text1))
          .setText(R.string.info_my_comment);
      mMyCommentBody =
          (TextView) mMyCommentView.findViewById(android.R.id.text2);
      mMyCommentView.setTag(LOCAL_ACTION_COMMENT_DIALOG);

      mPostCommentView = (TextView) Util.inflateView(
          R.layout.asset_info_simple_1_medium, AssetInfoActivity.this, mListView);
      mPostCommentView.setText(R.string.info_post_comment);
      mPostCommentView.setTag(LOCAL_ACTION_COMMENT_DIALOG);
      mCount = 1;
    }

    public void refresh() {
      // Row counts: rating 4 with comment posting enabled gives 2 rows, rating plus the comment or
      // post row. A null or zero rating gives 1 row with the rate-it label. A rating with posting
      // disabled also gives 1 row.
      if (isAssetReviewable()) {
        int numItems = 1;
        if (mUserRating != null && mUserRating > 0) {
          mMyRatingLabel.setText(R.string.info_my_rating);
          mMyRatingBar.setRating(mUserRating);
          numItems++;
          mPostCommentView.setEnabled(mCommentPostEnabled);
          if (!mCommentPostEnabled) {
            numItems--;
          }
        } else {
          mMyRatingLabel.setText(R.string.info_rate_it);
          mMyRatingBar.setRating(0);
        }
        mCount = numItems;
        // A null comment leaves the body text untouched; getView then shows the post-comment row
        // instead.
        if (mUserComment != null) {
          mMyCommentBody.setText(mUserComment);
        }
        // The current rating and comment are published so the dialogs' onStart can prefill them.
        getSharedParameters().put(RATING, mUserRating);
        getSharedParameters().put(COMMENT, mUserComment);
        activate();
      } else {
        deactivate();
      }
      notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
      switch (position) {
      case 1: // My Rating
        return true;
      case 2:
        // The comment row is clickable only after the user has rated.
        return mUserRating != null && mUserRating > 0;
      default:
        return false;
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      switch (position) {
      case 1: // my rating
        return mMyRatingView;
      case 2:
        // Position 2 shows the existing comment when there is one, and the post row otherwise;
        // both open the comment dialog.
        return mUserComment != null ? mMyCommentView : mPostCommentView;
      default:
        return super.getView(position, convertView, parent);
      }
    }
  }

  /**
   * Uses a custom header view holding the download and rater counts, with one body row for the
   * description, version, catalog details, badge and screenshots. It also listens for screenshot
   * thumbnails loading.
   */
  private class DescriptionAdapter extends SectionAdapter
      implements AssetItemAdapter.OnImagesLoadedListener {

    private TextView mDownloadsCountLabel;
    private TextView mRatingsCountLabel;

    private View mMainView;
    private TextView mDescriptionView;
    private TextView mVersionSizeView;
    private TextView mCatalogDetailsView;
    private ImageView mVerifiedBadgeView;
    private LinearLayout mScreenshotLayout;
    private List<FramedImageView> mScreenshotViews;

    /**
     * Identifies no screenshot being shown.
     */
    private static final int NO_CURRENT_SCREENSHOT = -1;
    
    /**
     * The width of a screenshot thumbnail.
     */
    private static final int SCREENSHOT_WIDTH = 140;

    /**
     * The height of a screenshot thumbnail.
     */
    private static final int SCREENSHOT_HEIGHT = 210;

    /**
     * Offset from the left and top edges where a landscape screenshot is
     * cropped.
     */
    private static final int SCREENSHOT_THUMB_LANDSCAPE_BUF = 8;

    /**
     * The crop height for a landscape screenshot when generating the thumbnail.
     */
    private static final int SCREENSHOT_THUMB_LANDSCAPE_CROP_HEIGHT = 132;

    /**
     * The crop width for a landscape screenshot when generating the thumbnail.
     */
    private static final int SCREENSHOT_THUMB_LANDSCAPE_CROP_WIDTH = 88;

    /**
     * The header view is inflated here and passed to the superclass, and the count labels are
     * found inside it.
     */
    public DescriptionAdapter() {
      super(Util.inflateView(R.layout.asset_info_downloads_ratings_header, AssetInfoActivity.this,
          mListView));
      mDownloadsCountLabel = (TextView) mSectionHeaderView.findViewById(
          R.id.info_downloads_count_label);
      mRatingsCountLabel = (TextView) mSectionHeaderView.findViewById(
          R.id.info_ratings_count_label);

      mMainView = Util.inflateView(
          R.layout.asset_info_description, AssetInfoActivity.this, mListView);
      mDescriptionView = (TextView) mMainView.findViewById(R.id.info_description);
      mVersionSizeView = (TextView) mMainView.findViewById(R.id.info_version_size);
      mCatalogDetailsView = (TextView) mMainView.findViewById(R.id.info_catalog_details);
      mVerifiedBadgeView = (ImageView) mMainView.findViewById(R.id.info_verified_badge);
      mScreenshotLayout =
          (LinearLayout) mMainView.findViewById(R.id.info_screenshot_th_layout_portraits);
      mScreenshotViews = new ArrayList<FramedImageView>();
      // Collect the screenshot views in an array for easier record keeping
      mScreenshotViews.add((FramedImageView)
          mMainView.findViewById(R.id.info_screenshot_th_1_p));
      mScreenshotViews.add((FramedImageView)
          mMainView.findViewById(R.id.info_screenshot_th_2_p));

      // Create a common handle clicking on screenshots
      View.OnClickListener screenShotThumbnailClickListener =
          new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Map the clicked view to the index of its screenshot.
          int screenShotId;
          switch (view.getId()) {
          case R.id.info_screenshot_th_1_p:
            screenShotId = 0;
            break;
          case R.id.info_screenshot_th_2_p:
            screenShotId = 1;
            break;
          default:
            throw new IllegalStateException("Received a click from unknown view.");
          }
          Intent intent = new Intent(AssetInfoActivity.this,
              FullImageGalleryActivity.class);
          // The gallery receives the asset's id and the starting screenshot index.
          intent.putExtra("assetid", mAsset.getId());
          intent.putExtra("full_image_gall_curr_pos", screenShotId);
          AssetInfoActivity.this.startActivity(intent);
        }
      };

      // Set the onClickListener for the Screenshot thumbnails
      for (FramedImageView screenshotView : mScreenshotViews) {
        screenshotView.setOnClickListener(screenShotThumbnailClickListener);
      }

      mCount = 1;
    }

    public void refresh() {
      if (mAsset != null) {
        String text = String.format(
            getString(R.string.info_downloadcount_label), mAsset.getDownloadCount());
        mDownloadsCountLabel.setText(text);

        int numRaters = mAsset.getNumRaters();
        // The plural form is chosen by the rater count, and that same count is then formatted into
        // it.
        String plural = getResources().getQuantityString(
            R.plurals.info_ratercount_label, numRaters);
        mRatingsCountLabel.setText(String.format(plural, numRaters));

        mDescriptionView.setText(mAsset.getDescription());
        updateVersionSection();
        updateCatalogDetailsSection();
        updateVerifiedBadgeSection();

        // Show the screenshots, if any.
        int numScreenshots = mAsset.getNumScreenshots();
        // Thumbnail views are shown for min(number of screenshots, 2). The views were found in the
        // constructor; their images arrive later through onImageLoaded.
        if (numScreenshots > 0) {
          if (mScreenshotLayout.getVisibility() == View.GONE) {
            mScreenshotLayout.setVisibility(View.VISIBLE);
          }
          for (int i = 0; i < numScreenshots && i < mScreenshotViews.size(); ++i) {
            mScreenshotViews.get(i).setVisibility(View.VISIBLE);
          }
        }
        activate();
      } else {
        deactivate();
      }
      notifyDataSetChanged();
    }

    private void updateVersionSection() {
      // Example: version 1.2 with a size above 0 shows version and formatted size; a version with
      // a size of 0 shows the version only; an empty version hides the line.
      String version = mAsset.getVersion();
      long size = mAsset.getRequiredInstallationSize();
      if (!TextUtils.isEmpty(version) && size > 0) {
        String versionSizeStr = getString(R.string.info_version_size);
        String sizeStr = Formatter.formatFileSize(AssetInfoActivity.this, size);
        mVersionSizeView.setText(String.format(versionSizeStr, version, sizeStr));
        mVersionSizeView.setVisibility(View.VISIBLE);
      } else if (!TextUtils.isEmpty(version)) {
        mVersionSizeView.setText(getString(R.string.info_version_only, version));
        mVersionSizeView.setVisibility(View.VISIBLE);
      } else {
        mVersionSizeView.setVisibility(View.GONE);
      }
    }

    private void updateCatalogDetailsSection() {
      String details = buildCatalogDetailsText();
      if (TextUtils.isEmpty(details)) {
        mCatalogDetailsView.setVisibility(View.GONE);
      } else {
        mCatalogDetailsView.setText(details);
        mCatalogDetailsView.setVisibility(View.VISIBLE);
      }
    }

    private String buildCatalogDetailsText() {
      // Builds label: value lines joined by newlines, skipping empty values. If both are empty,
      // updateCatalogDetailsSection hides the view.
      StringBuilder text = new StringBuilder();
      appendDetail(text, R.string.info_detail_min_android,
          mAsset.getMinimumAndroidVersion());
      appendDetail(text, R.string.info_detail_category, getCategoryLabel());
      return text.toString();
    }

    private void updateVerifiedBadgeSection() {
      mVerifiedBadgeView.setVisibility(mAsset.isCatalogVerified() ? View.VISIBLE : View.GONE);
    }

    private void appendDetail(StringBuilder text, int labelResId, String value) {
      if (TextUtils.isEmpty(value)) {
        return;
      }
      if (text.length() > 0) {
        text.append('\n');
      }
      text.append(getString(labelResId)).append(": ").append(value);
    }

    private String getCategoryLabel() {
      // A missing category falls back to a label for games or apps. Other types return null, which
      // appendDetail skips.
      String category = mAsset.getCategory();
      if (!TextUtils.isEmpty(category)) {
        return category;
      }
      switch (mAsset.getType()) {
        case GAME:
          return getString(R.string.games);
        case APPLICATION:
          return getString(R.string.apps);
      }
      return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Position 1 is the description row; position 0 is the header from the superclass.
      return position == 1 ? mMainView :
        super.getView(position, convertView, parent);
    }

    // Only the description row is clickable, not the section header
    @Override
    public boolean isEnabled(int position) {
      return position == 1;
    }

    @Override
    public void onImageLoaded(int position,
        Asset.AppImageUsage imageUsage, int imageIdx) {
      // Only screenshot thumbnails are handled here; the activity handles the icon.
      if (imageUsage == Asset.AppImageUsage.SCREENSHOT_THUMBNAIL) {
        updateScreenshotThumbnail(imageIdx);
        Log.event("AssetInfoActivity descriptionAdapter.onImageLoaded() %d", imageIdx);
      }
    }

    private void updateScreenshotThumbnail(int thumbnailIdx) {
        int numScreenshots = mAsset.getNumScreenshots();
        // Indexes outside the asset's screenshots or beyond the two thumbnail views are ignored.
        if (thumbnailIdx < 0 || thumbnailIdx >= numScreenshots ||
            thumbnailIdx >= mScreenshotViews.size()) {
          return;
        }
        List<BitmapDrawable> bitmapDrawables =
            mAssetAdapter.getBitmapsAt(0,
                Asset.AppImageUsage.SCREENSHOT_THUMBNAIL, thumbnailIdx);
        // Only an index that yields exactly one drawable is used.
        if (bitmapDrawables != null && bitmapDrawables.size() == 1) {
          BitmapDrawable screenShotDrawable = bitmapDrawables.get(0);
          // Portrait thumbnails are used as they are. A landscape one larger than 140 by 210 is
          // cropped to the 88 by 132 region starting 8 pixels in from the top-left, then scaled to
          // 140 by 210.
          if (screenShotDrawable.getIntrinsicHeight() <
              screenShotDrawable.getIntrinsicWidth()) {
            // Crop large landscape thumbnails and scale them to the portrait
            // thumbnail size.
            if (screenShotDrawable.getIntrinsicWidth() >
                SCREENSHOT_WIDTH ||
                screenShotDrawable.getIntrinsicHeight() >
                SCREENSHOT_HEIGHT) {

              Bitmap originalBitmap = screenShotDrawable.getBitmap();
              originalBitmap = Bitmap.createBitmap(originalBitmap,
                  SCREENSHOT_THUMB_LANDSCAPE_BUF,
                  SCREENSHOT_THUMB_LANDSCAPE_BUF,
                  SCREENSHOT_THUMB_LANDSCAPE_CROP_WIDTH,
                  SCREENSHOT_THUMB_LANDSCAPE_CROP_HEIGHT);
              screenShotDrawable = new BitmapDrawable(
                  Bitmap.createScaledBitmap(originalBitmap,
                      SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT, true));
            }
          }
          FramedImageView imageView = mScreenshotViews.get(thumbnailIdx);
          imageView.setImageDrawable(screenShotDrawable);
          imageView.setVisibility(View.VISIBLE);
        }
    }
  }

  /**
   * Shows up to three comments followed by a read-all row, or a single loading or no-comments row.
   * It refreshes whenever the comments adapter's data changes.
   */
  private class CommentsSectionAdapter extends SectionAdapter {
    private TextView mReadAllComments;
    private int mCommentCount;
    /**
     * Changes in the comments adapter, such as an added or removed comment, rebuild this section's
     * count, and invalidation is passed on.
     */
    private DataSetObserver mChildObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        refresh();
      }

      @Override
      public void onInvalidated() {
        notifyDataSetInvalidated();
      }
    };
    private LinearLayout mCommentsLoadingIndicator;

    public CommentsSectionAdapter() {
      super(R.string.info_comments_label, AssetInfoActivity.this, mListView);
      mCommentsAdapter.registerDataSetObserver(mChildObserver);
      mReadAllComments = (TextView) Util.inflateView(
          R.layout.asset_info_simple_1_medium, AssetInfoActivity.this, mListView);
      mReadAllComments.setTag(10);
      mCommentsLoadingIndicator = (LinearLayout) Util.inflateView(
          R.layout.left_loading_indicator, AssetInfoActivity.this, mListView);
      mCommentsLoadingIndicator.setVisibility(View.VISIBLE);
      mCount = 1;
    }

    public void refresh() {
      // Example: loaded with 3 comments gives mCount 4, with comments at rows 1 to 3 and read-all
      // at row 4. Loaded with none and none removed gives one disabled no-comments row. Not yet
      // loaded gives one loading row.
      mCommentCount = mCommentsAdapter.getCount();
      if (mCommentsLoaded) {
        if (!hasComments()) {
          mReadAllComments.setText(R.string.nocomments);
          mReadAllComments.setEnabled(false);
          mCount = 1;
        } else {
          mReadAllComments.setText(R.string.info_read_all_comments);
          mReadAllComments.setEnabled(true);
          mCount = mCommentCount + 1;
        }
      } else {
        mCount = 1;
      }
      notifyDataSetChanged();
    }

    private boolean hasComments() {
      // A removal keeps this true, so a section emptied by spam reports shows the read-all row
      // rather than no-comments.
      return mCommentCount > 0 || mCommentsRemoved;
    }

    @Override
    public boolean isEnabled(int position) {
      // If we don't have any comments the header view should not be clickable.
      return (hasComments() && position > 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Row p is comment p-1 of the comments adapter, except the last row, where p equals mCount,
      // which is read-all.
      if (position != 0) {
        if (!mCommentsLoaded && position == 1) {
          return mCommentsLoadingIndicator;
        } else if (!hasComments()) {
          return mReadAllComments;
        } else {
          if (position != mCount) {
            return mCommentsAdapter.getView(position - 1, convertView, parent);
          } else {
            return mReadAllComments;
          }
        }
      }
      return super.getView(position, convertView, parent);
    }
  }

  /**
   * Lists other apps by the developer, then website, email and phone, in that order and only those
   * the asset has. The initial count of 4 applies until updateCountAndDisplay runs.
   */
  private class AboutDeveloperAdapter extends SectionAdapter {
    private View mViewOtherApplications;
    private View mSendEmail;
    private View mViewWebsite;
    private View mCall;

    public AboutDeveloperAdapter() {
      super(R.string.developer_label, AssetInfoActivity.this, mListView);

      // Initialize views
      mViewOtherApplications = Util.inflateView(
          R.layout.asset_info_simple_1_medium, AssetInfoActivity.this);
      ((TextView) mViewOtherApplications).setText(R.string.view_applications_label);
      mViewOtherApplications.setTag(8);
      mSendEmail = Util.inflateView(R.layout.asset_info_simple_2_medium, AssetInfoActivity.this);
      ((TextView) mSendEmail.findViewById(android.R.id.text1)).setText(R.string.send_email_label);
      mSendEmail.setTag(6);

      mViewWebsite = Util.inflateView(R.layout.asset_info_simple_2_medium, AssetInfoActivity.this);
      ((TextView) mViewWebsite.findViewById(android.R.id.text1))
          .setText(R.string.view_website_label);
      mViewWebsite.setTag(15);

      mCall = Util.inflateView(R.layout.asset_info_simple_2_medium, AssetInfoActivity.this);
      ((TextView) mCall.findViewById(android.R.id.text1)).setText(R.string.call_developer_label);
      mCall.setTag(16);
      mCount = 4;
    }

    public void updateCountAndDisplay() {
      // Example: email and phone but no website gives 3 rows, with email at row 2 and phone at row
      // 3; website and phone gives website then phone.
      mCount = 1 // Account to view list of apps offered by the developer.
          + (mAsset.hasContactWebsite() ? 1 : 0)
          + (mAsset.hasContactEmail() ? 1 : 0)
          + (mAsset.hasContactPhone() ? 1 : 0);
      if (mAsset.hasContactEmail()) {
        ((TextView) mSendEmail.findViewById(android.R.id.text2)).setText(
            mAsset.getContactEmail());
      }
      if (mAsset.hasContactPhone()) {
        ((TextView) mCall.findViewById(android.R.id.text2)).setText(mAsset.getContactPhone());
      }
      if (mAsset.hasContactWebsite()) {
        ((TextView) mViewWebsite.findViewById(android.R.id.text2)).
            setText(mAsset.getContactWebsite());
      }
    }

    @Override
    public boolean isEnabled(int position) {
      return position > 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      switch (position) {
      case 1:
        return mViewOtherApplications;
      case 2:
        // Row 2 is the first contact method present, in the order website, email, phone.
        if (mAsset.hasContactWebsite()) {
          return mViewWebsite;
        } else if (mAsset.hasContactEmail()) {
          return mSendEmail;
        } else {
          // Neither website nor email, so this row must be the phone contact
          return mCall;
        }
      case 3:
        // Row 3 is email only when both website and email exist; otherwise phone is the only
        // method left for that row.
        if (mAsset.hasContactEmail() && mAsset.hasContactWebsite()) {
          return mSendEmail;
        } else {
          // If either our contact email or website is missing, we know our
          // third choice must be the call developer method
          return mCall;
        }
      case 4:
        return mCall;
      default:
        return super.getView(position, convertView, parent);
      }
    }
  }

  /**
   * A single row for flagging the asset; its tag 5 is forwarded to the controller by onItemClick
   * and the context menu.
   */
  private class MarketContentAdapter extends SectionAdapter {
    private View mFlagAppView;

    public MarketContentAdapter() {
      super(R.string.market_content_label, AssetInfoActivity.this, mListView);

      // Initialize views
      mFlagAppView = Util.inflateView(
          R.layout.asset_info_simple_2_medium, AssetInfoActivity.this, mListView);
      ((TextView) mFlagAppView.findViewById(android.R.id.text1)).
          setText(R.string.flagging_title);
      TextView description = (TextView) mFlagAppView.findViewById(android.R.id.text2);
      description.setText(R.string.flagging_description);
      description.setSingleLine(false);
      mFlagAppView.setTag(5);

      mCount = 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return position == 1 ? mFlagAppView : super.getView(position, convertView, parent);
    }

    @Override
    public boolean isEnabled(int position) {
      return position > 0;
    }
  }

  /**
   * Only supplies the dialog. prepare, saveState and restoreState do nothing because the dialog
   * restores its own text.
   */
  private class CommentDialogAccessor implements DialogAccessor {
    @Override
    public void prepare(Dialog dialog) {
      ;
    }

    @Override
    public Dialog create() {
      return new CommentDialog(AssetInfoActivity.this);
    }

    @Override
    public void saveState(Bundle bundle, int id) {
      ;
    }

    @Override
    public void restoreState(Bundle bundle, int id) {
      ;
    }

    private class CommentDialog extends AlertDialog {
      protected String mCurrentComment;

      public CommentDialog(Context context) {
        super(context);

        // inflate write review view
        View writeReviewFrame =
            Util.inflateView(R.layout.write_review, AssetInfoActivity.this);
        final TextView commentBox =
            (TextView) writeReviewFrame.findViewById(R.id.comment_box);

        setIcon(R.drawable.ic_dialog_rate);
        setTitle(R.string.post_comment);
        setView(writeReviewFrame);
        setButton(DialogInterface.BUTTON_POSITIVE, context
            .getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // The text is trimmed, so a comment of only spaces closes the dialog without a
            // request. Otherwise the comment and asset are published and request 12 is sent.
            String comment = commentBox.getText().toString().trim();
            if (comment.length() > 0) {
              getSharedParameters().put(COMMENT, comment);
              getSharedParameters().put("asset", mAsset);
              mController.handleRequest(12, AssetInfoActivity.this);
            }
          }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context
            .getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
              }
            });

        commentBox.addTextChangedListener(new TextWatcher() {
          @Override
          public void afterTextChanged(Editable s) {
            // OK is enabled exactly when the box is non-empty, and the current text is kept for
            // onSaveInstanceState.
            Button ok = getButton(BUTTON_POSITIVE);
            ok.setEnabled(true);
            if (s.length() == 0) {
              ok.setEnabled(false);
            }
            mCurrentComment = s.toString();
          }

          @Override
          public void beforeTextChanged(
              CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(
              CharSequence s, int start, int before, int count) {
          }
        });
      }

      @Override
      protected void onStart() {
        super.onStart();

        // Prefills from the shared COMMENT value, which holds the user's existing comment or the
        // last one submitted. Without it the box is cleared and OK is disabled.
        Object state = getSharedParameters().get(COMMENT);
        TextView commentBox = (TextView) findViewById(R.id.comment_box);
        Button ok = getButton(BUTTON_POSITIVE);

        // comment was saved from a previous dialog
        ok.setEnabled(true);
        if (state != null) {
          commentBox.setText((String) state);
        } else {
          commentBox.setText("");
          ok.setEnabled(false);
        }
      }

      @Override
      public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putString(COMMENT, mCurrentComment);
        return bundle;
      }

      @Override
      public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A restored comment replaces the box text, and OK follows whether the box is empty.
        super.onRestoreInstanceState(savedInstanceState);

        TextView commentBox = (TextView) findViewById(R.id.comment_box);
        String comment = savedInstanceState.getString(COMMENT);
        if (comment != null) {
          commentBox.setText(comment);
        }

        Button ok = getButton(BUTTON_POSITIVE);
        ok.setEnabled(true);
        if (commentBox.getText().length() == 0) {
          ok.setEnabled(false);
        }
      }
    }
  }

  /**
   * Only supplies the dialog; the dialog handles its own state.
   */
  private class RatingDialogAccessor implements DialogAccessor {
    @Override
    public void prepare(Dialog dialog) {
      ;
    }

    @Override
    public Dialog create() {
      return new RatingDialog(AssetInfoActivity.this);
    }

    @Override
    public void saveState(Bundle bundle, int id) {
      ;
    }

    @Override
    public void restoreState(Bundle bundle, int id) {
      ;
    }

    private class RatingDialog extends AlertDialog {
      private int mCurrentRating;

      public int getRating(RatingBar rb) {
        // Rounds the bar's float value, so 3.5 becomes 4.
        return Math.round(rb.getRating());
      }

      public RatingDialog(Context context) {
        super(context);
        final View ratingSetterFrame =
            Util.inflateView(R.layout.set_rating, AssetInfoActivity.this);
        final RatingBar ratingBar =
            (RatingBar) ratingSetterFrame.findViewById(R.id.rating_setter);

        setIcon(R.drawable.ic_dialog_rate);
        setTitle(R.string.rate_it);
        setView(ratingSetterFrame);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // A zero rating closes the dialog without a request. Otherwise the rating and asset
            // are published and request 13 is sent.
            int rating = getRating(ratingBar);
            if (rating > 0) {
              getSharedParameters().put(RATING, rating);
              getSharedParameters().put("asset", mAsset);
              mController.handleRequest(13, AssetInfoActivity.this);
            }
          }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
              }
            });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
          // Indexed by the rounded rating, so it covers ratings 0 to 5.
          private final int[] DESCRIPTION_MAP = new int[] {
              R.string.unrated,
              R.string.poor,
              R.string.below_average,
              R.string.average,
              R.string.above_average,
              R.string.excellent
          };
          private final TextView ratingDescription =
              (TextView) ratingSetterFrame
              .findViewById(R.id.rating_description);

          @Override
          public void onRatingChanged(
              RatingBar bar, float rating, boolean fromTouch) {
            if (rating > 0) {
              getButton(BUTTON_POSITIVE).setEnabled(true);
            }
            mCurrentRating = Math.round(rating);
            ratingDescription.setText(DESCRIPTION_MAP[mCurrentRating]);
          }
        });
      }

      @Override
      protected void onStart() {
        super.onStart();

        // Prefills from the shared RATING value, an Integer set by ReviewAdapter.refresh or the OK
        // handler. Without it the bar is reset to 0 and OK is disabled.
        Object state = getSharedParameters().get(RATING);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_setter);

        if (state != null) {
          ratingBar.setRating((Integer) state);
        } else {
          ratingBar.setRating(0);
          Button ok = getButton(BUTTON_POSITIVE);
          ok.setEnabled(false);
        }
      }

      @Override
      public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Saves the last rating seen by the change listener. On restore, a missing or zero value
        // leaves OK disabled.
        bundle.putInt(RATING, mCurrentRating);
        return bundle;
      }

      @Override
      public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_setter);
        int rating = savedInstanceState.getInt(RATING, 0);
        ratingBar.setRating(rating);
        Button ok = getButton(BUTTON_POSITIVE);
        ok.setEnabled(true);
        if (rating == 0) {
          ok.setEnabled(false);
        }
      }
    }
  }

  /**
   * BaseAction that is in charge of retrieving the asset information.
   */
  private class LoadAssetInfoAction
      extends BaseActivity.CacheCheckingBaseAction
      implements AssetService.GetAssetsReceiver {

    /**
     * Flags the constructor sets for asset and comments loading. mRequestFulfilled becomes true
     * once the asset response has arrived, and isLoadedFromCache reports it.
     */
    private final boolean mLoadAsset;
    private final boolean mLoadComments;
    private boolean mRequestFulfilled;

    public LoadAssetInfoAction(boolean loadAsset, boolean loadComments) {
      super(AssetInfoActivity.this);
      mLoadAsset = loadAsset;
      mLoadComments = loadComments;
    }

    @Override
    public void prepare() {
      if (mLoadAsset) {
        AssetRequest assetRequest = new AssetRequest();
        assetRequest.addAssetId(mServerAssetId);
        // Requests the single asset by its server id, with this action as the receiver of the
        // response.
        mAssetService.queueGetAssets(assetRequest, this);
      }
    }

    @Override
    public void displayResults() {
      // The UI work is posted to mHandler rather than run directly. displayAssetInfo is called
      // even with no results, so a missing asset still produces the not-found alert.
      Runnable notAsyncRunnable = new Runnable() {
        @Override
        public void run() {
          if (mLoadAsset) {
            if (mAssetAdapter.getNumAssets() > 0) {
              mAsset = mAssetAdapter.getAsset(0);
              getSharedParameters().put("asset", mAsset);
              handleDeferredResultIfNecessary();
            }
            displayAssetInfo();
          }
        }
      };
      mHandler.post(notAsyncRunnable);
    }

    @Override
    public void onGetAssetsResponse(List<Asset> result) {
      // The result goes into the asset adapter, whose position 0 the rest of the screen reads.
      mAssetAdapter.onGetAssetsResponse(result);
      mRequestFulfilled = true;
    }

    @Override
    public boolean isLoadedFromCache() {
      return mRequestFulfilled;
    }

    @Override
    protected BaseAction getSubAction() {
      // Comments are chained starting from page 0, and only once an asset has actually been
      // loaded.
      if (mLoadComments && (mAsset != null)) {
        return new LoadCommentsAction(0);
      }
      return null;
    }
  }

  /**
   * BaseAction that is in charge of retrieving the comments information.
   */
  private class LoadCommentsAction extends BaseAction {

    /**
     * The page number is volatile and is read both when queuing the request and when displaying
     * the results.
     */
    private volatile int mPageNum;

    public LoadCommentsAction(int pageNum) {
      super(AssetInfoActivity.this);
      mPageNum = pageNum;
    }

    @Override
    public void prepare() {
      CommentsRequest commentsRequest =
          CommentUtil.createCommentsRequest(mServerAssetId, mPageNum);
      mCommentsService.queueCommentsRequest(commentsRequest);
      // The comments request is queued and then served from the cache where possible;
      // getCommentResponse supplies the result to displayResults.
      mRequestManager.doRequestsFromCache();
    }

    @Override
    public void displayResults() {
      // The page number tells displayComments whether to load another page and whether to update
      // the user's own review.
      displayComments(mCommentsService.getCommentResponse(), mPageNum);
    }
  }

}
