/*
 * Shows the screenshots of one asset full screen, one image at a time, with fading previous, next
 * and close controls. onCreate reads the asset id and starting index from the launching intent and
 * hands a ScreenshotGalleryAssetLoadAction to the base activity's action chain. That action's
 * prepare queues an asset request, and its displayResults wraps the result in an
 * AssetScreenshotGalleryAdapter, registers this activity as the adapter's listener and draws the
 * current index. Taps on the image area reveal the controls, flings there step through images, and
 * the adapter's load callbacks redraw only when they concern the index on screen. Shown controls
 * fade out after 1500 ms through mHandler.
 */
package com.android.vending;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.vending.api.AssetService;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.Log;

public class FullImageGalleryActivity extends BaseActivity implements
        FullImageGalleryAdapter.Listener, View.OnClickListener, View.OnTouchListener {

    /**
     * Intent extra key for the zero-based index of the first image to show; when the extra is
     * absent, 0 is used.
     */
    public static final String KEY_FULL_IMAGE_GALLERY_CURRENT_POSITION =
            "full_image_gall_curr_pos";

    /**
     * Null until the load action's displayResults creates it. displayCurrentPosition dereferences
     * it without a check, so it must only run after that point.
     */
    private FullImageGalleryAdapter mGalleryAdapter;
    /**
     * Index of the image on screen. moveCurrentPosition only changes it to a value inside [0,
     * getNumImages()), but the starting value from the intent is used as given.
     */
    private int mCurrentPosition;

    /**
     * Spinner, image frame and error panel are toggled together so that one of them shows: the
     * spinner while the bitmap is missing, the image once it is there, and the error panel after a
     * failed load.
     */
    private LinearLayout mLoadSpinner;
    private FrameLayout mImageLayout;
    private LinearLayout mImageErrorLayout;

    /**
     * Overlay controls. mCloseImageView is the whole buttons bar, not the close button inside it.
     */
    private View mPrevImageView;
    private View mNextImageView;
    private ImageView mCurrentImageView;
    private View mCloseImageView;

    /**
     * Each view and direction has its own Animation instance; all are loaded once in onCreate and
     * reused on every show or hide.
     */
    private Animation mHideNextImageViewAnimation;
    private Animation mHidePrevImageViewAnimation;
    private Animation mHideCloseImageViewAnimation;
    private Animation mShowNextImageViewAnimation;
    private Animation mShowPrevImageViewAnimation;
    private Animation mShowCloseImageViewAnimation;

    /**
     * Fades every visible control to INVISIBLE; scheduleDismissOnScreenControls posts it on
     * mHandler.
     */
    private Runnable mDismissOnScreenControlsRunnable;

    /**
     * The detector passes flings to mGestureHandler, which needs the id of the touched view, set
     * first by onTouch.
     */
    private GestureDetector mGestureDetector;
    private GestureHandler mGestureHandler;

    /**
     * Id from the "assetid" intent extra. When it is null, no load is started and only an error
     * toast appears.
     */
    private String mAssetId;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.full_image_gallery);

        Intent intent = getIntent();
        mAssetId = intent.getStringExtra("assetid");
        mCurrentPosition = intent.getIntExtra(KEY_FULL_IMAGE_GALLERY_CURRENT_POSITION, 0);

        mLoadSpinner = (LinearLayout)findViewById(R.id.full_image_gallery_load_spinner);
        mImageLayout = (FrameLayout)findViewById(R.id.full_image_gallery_image_layout);
        mImageErrorLayout = (LinearLayout)findViewById(R.id.full_image_gallery_error_layout);
        mCurrentImageView = (ImageView)findViewById(R.id.full_image_gallery_current_image);
        mNextImageView = findViewById(R.id.full_image_gallery_next_image);
        mPrevImageView = findViewById(R.id.full_image_gallery_prev_image);
        mCloseImageView = findViewById(R.id.full_image_gallery_buttons_bar);

        // pre-load animations for screen controls
        mHideNextImageViewAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mHidePrevImageViewAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mHideCloseImageViewAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mShowNextImageViewAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mShowPrevImageViewAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mShowCloseImageViewAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        // set listeners to deal with all touch interaction
        setActivityAsInputListener(mLoadSpinner);
        setActivityAsInputListener(mImageLayout);
        setActivityAsInputListener(mImageErrorLayout);
        setActivityAsInputListener(mCurrentImageView);
        setActivityAsInputListener(mNextImageView);
        setActivityAsInputListener(mPrevImageView);
        setActivityAsInputListener(mCloseImageView);
        // The retry button is wired the same way, so a click on it reaches onClick and redraws the
        // current index.
        setActivityAsInputListener(findViewById(R.id.retry_button));
        // The dismiss runnable must exist before any updateControls call schedules it.
        setupDismissOnScreenControlRunnable();
        mGestureHandler = new GestureHandler();
        mGestureDetector = new GestureDetector(this, mGestureHandler);

        Button closeButton = (Button) findViewById(R.id.full_image_gallery_close_button);
        closeButton.setOnClickListener(this);

        // A cache load is tried before the action is handed to the chain. startSetupActionChain is
        // told whether this is a fresh start, that is, whether there is no saved state.
        if (mAssetId != null) {
            ScreenshotGalleryAssetLoadAction loadAction = new ScreenshotGalleryAssetLoadAction();
            loadAction.tryLoadFromCacheAndDisplay();
            setAutoStartAction(loadAction);
            startSetupActionChain(icicle == null);
        } else {
            displayToast(R.string.general_error_noretry);
        }
    }

    /**
     * Routes both clicks and raw touches of the view to this activity, so taps go through onClick
     * and flings go through onTouch and the gesture detector.
     */
    private void setActivityAsInputListener(View view) {
        view.setOnClickListener(this);
        view.setOnTouchListener(this);
    }

    // Gallery view listeners implementation

    public void updateStateDependentUi(String packageName,
            LocalAssetInfo.AssetState assetState) {
        // no-op
    }

    /**
     * Callbacks for other indexes are ignored; when the user moves to such an index,
     * displayCurrentPosition reads its bitmap from the adapter again.
     */
    public void onImageLoaded(int position) {
        if (position == mCurrentPosition) {
            displayCurrentPosition();
        }
    }

    public void onImageLoadError(int position) {
        if (position == mCurrentPosition) {
            Log.v("onImageLoadError for %d", position);
            displayErrorAtCurrentPosition();
        }
    }

    /**
     * Called from displayResults once the adapter exists. It draws the starting index, which shows
     * the spinner if that bitmap is not loaded yet.
     */
    public void onGalleryAdapterLoaded() {
        displayCurrentPosition();
    }

    // screen controls management

    private void updateControls(boolean showAll, boolean timedDismiss) {
        // Previous is offered only past the first image, and next only before the last. For
        // example, with 3 images at index 2, showPrev is true and showNext is false. With showAll
        // false, every control is hidden.
        boolean showPrev = showAll && (mCurrentPosition > 0);
        boolean showNext =
                showAll && (mGalleryAdapter != null) &&
                (mCurrentPosition < mGalleryAdapter.getNumImages() - 1);

        // Current visibility decides whether to animate, so a control already in the wanted state
        // is left alone and no fade replays. INVISIBLE from the timed dismiss counts as hidden, so
        // a later tap fades it back in.
        boolean prevVisible = (mPrevImageView.getVisibility() == View.VISIBLE);
        boolean nextVisible = (mNextImageView.getVisibility() == View.VISIBLE);
        boolean closeVisible = (mCloseImageView.getVisibility() == View.VISIBLE);

        Animation anim;
        if (showPrev && !prevVisible) {
            anim = mShowPrevImageViewAnimation;
            mPrevImageView.startAnimation(anim);
            mPrevImageView.setVisibility(View.VISIBLE);
        } else if (!showPrev && prevVisible) {
            anim = mHidePrevImageViewAnimation;
            mPrevImageView.startAnimation(anim);
            // Hiding here uses GONE, unlike the timed dismiss, which uses INVISIBLE.
            mPrevImageView.setVisibility(View.GONE);
        }

        if (showNext && !nextVisible) {
            anim = mShowNextImageViewAnimation;
            mNextImageView.startAnimation(anim);
            mNextImageView.setVisibility(View.VISIBLE);
        } else if (!showNext && nextVisible) {
            anim = mHideNextImageViewAnimation;
            mNextImageView.startAnimation(anim);
            mNextImageView.setVisibility(View.GONE);
        }

        if (showAll && !closeVisible) {
            anim = mShowCloseImageViewAnimation;
            mCloseImageView.startAnimation(anim);
            mCloseImageView.setVisibility(View.VISIBLE);
        } else if (!showAll && closeVisible) {
            anim = mHideCloseImageViewAnimation;
            mCloseImageView.startAnimation(anim);
            mCloseImageView.setVisibility(View.GONE);
        }

        // Only a call that shows controls starts the dismiss timer.
        if (showAll && timedDismiss) {
            scheduleDismissOnScreenControls();
        }
    }

    private void setupDismissOnScreenControlRunnable() {
        mDismissOnScreenControlsRunnable = new Runnable() {
            public void run() {
                Animation anim;
                // A control is faded only if it is VISIBLE, so an arrow already GONE because it
                // has no neighbour stays GONE.
                if (mNextImageView.getVisibility() == View.VISIBLE) {
                    anim = mHideNextImageViewAnimation;
                    mNextImageView.startAnimation(anim);
                    // we set the visibility as INVISIBLE so that the layout is not recalculated
                    mNextImageView.setVisibility(View.INVISIBLE);
                }
                if (mPrevImageView.getVisibility() == View.VISIBLE) {
                    anim = mHidePrevImageViewAnimation;
                    mPrevImageView.startAnimation(anim);
                    mPrevImageView.setVisibility(View.INVISIBLE);
                }
                if (mCloseImageView.getVisibility() == View.VISIBLE) {
                    anim = mHideCloseImageViewAnimation;
                    mCloseImageView.startAnimation(anim);
                    mCloseImageView.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    private void scheduleDismissOnScreenControls() {
        // Removing the pending runnable first restarts the 1500 ms countdown on every tap, instead
        // of letting an earlier post hide the controls early.
        mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
        mHandler.postDelayed(mDismissOnScreenControlsRunnable, 1500);
    }

    // listener implementations

    public void onClick(View v) {
        // Taps on the image area or the buttons bar reveal the controls and restart their timer.
        // The arrows step one image, the close button finishes the activity, and retry redraws the
        // current index after clearing its load error.
        switch (v.getId()) {
            case R.id.full_image_gallery_load_spinner:
            case R.id.full_image_gallery_image_layout:
            case R.id.full_image_gallery_error_layout:
            case R.id.full_image_gallery_current_image:
            case R.id.full_image_gallery_buttons_bar:
                updateControls(true, true);
                break;
            case R.id.full_image_gallery_close_button:
                finish();
                break;
            case R.id.full_image_gallery_next_image:
                moveCurrentPosition(1);
                break;
            case R.id.full_image_gallery_prev_image:
                moveCurrentPosition(-1);
                break;
            case R.id.retry_button:
                displayCurrentPosition();
                break;
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        // The id must be stored before the event is passed on, because onFling only receives
        // MotionEvents and uses this id to tell whether the fling began on the image area.
        mGestureHandler.setViewId(v.getId());
        return mGestureDetector.onTouchEvent(event);
    }

    // gallery display logic

    public void moveCurrentPosition(int delta) {
        // the adapter is not there until the asset has been loaded
        if (mGalleryAdapter == null) {
            return;
        }
        // Targets outside the range are dropped. For example, with 5 images at index 4, a delta of
        // 1 gives 5, which fails the upper bound and leaves the view unchanged.
        int newPosition = mCurrentPosition + delta;
        if (newPosition >= 0 && newPosition < mGalleryAdapter.getNumImages()) {
            mCurrentPosition = newPosition;
            displayCurrentPosition();
        }
    }

    private void displayCurrentPosition() {
        // Errors recorded for this index are cleared before its bitmap is read.
        mGalleryAdapter.clearImageLoadErrors(mCurrentPosition);
        BitmapDrawable bitmap = mGalleryAdapter.getImageAt(mCurrentPosition);
        // With a bitmap, the image replaces the spinner and the controls appear with a timed
        // dismiss. Without one, the image frame goes INVISIBLE and the spinner shows until
        // onImageLoaded or onImageLoadError reports this index.
        if (bitmap != null) {
            mCurrentImageView.setImageDrawable(bitmap);
            mImageLayout.setVisibility(View.VISIBLE);
            mImageErrorLayout.setVisibility(View.GONE);
            mLoadSpinner.setVisibility(View.GONE);
            updateControls(true, true);
            Log.event("FullImageGalleryActivity displayCurrentPosition() - " +
                    "show image position %d", mCurrentPosition);
        } else {
            mImageLayout.setVisibility(View.INVISIBLE);
            mImageErrorLayout.setVisibility(View.GONE);
            mLoadSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the error panel in place of the image and spinner, and reveals the controls so the
     * user can still move to another image or close.
     */
    private void displayErrorAtCurrentPosition() {
        mImageLayout.setVisibility(View.INVISIBLE);
        mImageErrorLayout.setVisibility(View.VISIBLE);
        mLoadSpinner.setVisibility(View.GONE);
        updateControls(true, true);
    }

    /**
     * Turns mostly horizontal flings on the image area into one-step moves, using the view id
     * recorded by onTouch.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * A fling counts only if it travels at least 10 px horizontally and its vertical travel is
         * no larger than its horizontal travel, a slope of at most 1.
         */
        private static final float FLING_SLOPE_MAX_THRESHOLD = 1.0f;
        private static final float FLING_X_DELTA_MIN_THRESHOLD = 10.0f;

        /**
         * -1 until the first touch. No case matches it, so onFling returns false.
         */
        private int mViewId = -1;

        public void setViewId(int viewId) {
            mViewId = viewId;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            switch (mViewId) {
                case R.id.full_image_gallery_load_spinner:
                case R.id.full_image_gallery_image_layout:
                case R.id.full_image_gallery_error_layout:
                case R.id.full_image_gallery_current_image:
                    float x1 = e1.getX(), x2 = e2.getX(), xDelta =
                            (x1 > x2) ? (x1 - x2) : (x2 - x1);
                    float y1 = e1.getY(), y2 = e2.getY(), yDelta = (y1 > y2) ? (y1 - y2) : (y2 - y1);
                    // Example: a fling from (200,50) to (100,80) gives an xDelta of 100 and a
                    // yDelta of 30, a slope of 0.3, so it passes. velocityX is negative for this
                    // leftward swipe, so the next image is shown; a rightward fling goes to the
                    // previous one.
                    if ((xDelta >= FLING_X_DELTA_MIN_THRESHOLD) &&
                            ((yDelta / xDelta) <= FLING_SLOPE_MAX_THRESHOLD)) {
                        if (velocityX > 0) {
                            moveCurrentPosition(-1);
                        } else {
                            moveCurrentPosition(1);
                        }
                    }
                    // Flings starting on these views are reported as handled even when they fail
                    // the thresholds. Flings on other views, such as the buttons bar, return
                    // false.
                    return true;
            }
            return false;
        }
    }

    /**
     * Loads the asset record and turns it into the gallery. prepare queues the request with
     * mAssetAdapter as its target, and displayResults builds the gallery from that same adapter.
     */
    private class ScreenshotGalleryAssetLoadAction extends CacheCheckingBaseAction {

        private AssetItemAdapter mAssetAdapter;

        public ScreenshotGalleryAssetLoadAction() {
            super(FullImageGalleryActivity.this);
        }

        @Override
        public void prepare() {
            ActivityCollaboratorFactory activityCollaboratorFactory =
                    ServiceLocator.getActivityCollaboratorFactory();
            mAssetAdapter = activityCollaboratorFactory.createAssetItemAdapter(
                    FullImageGalleryActivity.this, mHandler);
            AssetService assetService = new AssetService(mRequestManager,
                    ServiceLocator.getCacheManager());
            AssetRequest assetRequest = new AssetRequest();
            assetRequest.addAssetId(mAssetId);
            assetRequest.setRetrieveExtendedInfo(true);
            // Extended info is requested along with the asset id. Results go into mAssetAdapter,
            // which displayResults and isLoadedFromCache read.
            assetService.queueGetAssets(assetRequest, mAssetAdapter);
            Log.event("FullImageGalleryActivity prepare() - load asset");
        }

        @Override
        public void displayResults() {
            // A new gallery adapter is built whenever results are displayed, and this activity
            // registers as its listener before the first draw.
            mGalleryAdapter = new AssetScreenshotGalleryAdapter(mAssetAdapter);
            mGalleryAdapter.addListener(FullImageGalleryActivity.this);
            onGalleryAdapterLoaded();
            Log.event("FullImageGalleryActivity displayResults() - loaded asset");
        }

        @Override
        public boolean isLoadedFromCache() {
            // Counts as loaded from cache when the asset adapter already holds at least one item.
            return mAssetAdapter.getCount() > 0;
        }
    }
}
