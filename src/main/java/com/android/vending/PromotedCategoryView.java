/*
 * Draws up to five promo badge bitmaps side by side, each with a background fill, a frame drawable
 * and a faded mirror reflection below it. setBitmaps stores the bitmaps, turning square ones into
 * promo badges, and builds each slot's reflection shader; it then calls calculateDimensions, which
 * sizes the badges and frame bounds from the current view size. onDraw recomputes that layout
 * whenever the view size has changed, then draws each badge on a translated canvas. One badge is
 * fitted under a height cap and centered, while several share equal widths and are left aligned;
 * getFrameLocation reports the framed area using the same start positions.
 */
package com.android.vending;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws promo icons inside a view. Handles promo icons of variable sizes. Icons are left aligned in
 * the case of multiple icons, centered horizontally in the single icon mode. Always centered
 * vertically.
 */
public class PromotedCategoryView extends View {

    // Promotional displays up to 5 bitmaps
    private static final int MAX_NUM_BITMAPS = 5;
    /**
     * Converted to pixels in init by display density and truncated, so at density 2 the reflection
     * is 60 px tall.
     */
    private static final int REFLECTION_HEIGHT_DIPS = 30;
    /**
     * Caps the height of a lone badge; at density 1.5 the cap is 126 px.
     */
    private static final int SINGLE_BANNER_MAX_HEIGHT_DIPS = 84;
    /**
     * A lone badge is moved up by this much in getStartY.
     */
    private static final int SINGLE_BANNER_SHIFT_UP_DIPS = 14;

    // Offsets used when rendering (frame-to-frame)
    private static final int FRAME_SPACING_OFFSET_DIPS = 1;
    /**
     * Gap between the badge bottom and its reflection; it also counts in the vertical extent used
     * by getStartY and getFrameLocation.
     */
    private static final int FRAME_BOTTOM_OFFSET_DIPS = 2;

    // Offsets of the frame drawables relative to the badge
    private static final int FRAME_BLACK_Y_OFFSET_DIPS = 6;
    /**
     * The frame drawables reach past the badge by these amounts: the left frame starts 6 dips left
     * of the badge origin and the middle frame 1 dip left.
     */
    private static final int FRAME_BLACK_LEFT_OFFSET_DIPS = 6;
    private static final int FRAME_BLACK_MIDDLE_OFFSET_DIPS = 1;
    private static final int FRAME_BLACK_RIGHT_PRE_OFFSET_DIPS = 0;
    /**
     * The right frame starts at the badge edge but reaches 4 dips past the normal frame width.
     */
    private static final int FRAME_BLACK_RIGHT_POST_OFFSET_DIPS = 4;

    // Badge height as a fraction of badge width
    private static final float BADGE_HEIGHT_SCALE_FACTOR = 0.6666667f;

    /**
     * Bitmaps as drawn, after conversion; index k pairs with slot k of every per-slot array below.
     */
    private List<Bitmap> mBitmaps;
    /**
     * Per-slot matrices mapping each bitmap into its badge rectangle; the reflection shader reuses
     * them so the reflection shows the same scaled image.
     */
    private Matrix[] mBitmapDrawMatrix;
    private Paint mBackgroundPaint;
    private Paint mBitmapPaint;

    /**
     * Reused on every draw to build the bitmap-to-badge mapping.
     */
    private RectF mBitmapSrcRect;
    private RectF mBitmapDstRect;

    /**
     * Per-slot reflection state, all allocated in init for MAX_NUM_BITMAPS slots.
     */
    private Matrix[] mReflectionMatrix;
    private Shader[] mReflectionBitmapShader;
    private Shader[] mReflectionShader;
    private Shader[] mReflectionComposedShader;
    private Paint[] mReflectionPaint;

    private Drawable mFrameLeft;
    private Drawable mFrameMiddle;
    private Drawable mFrameRight;

    /**
     * View size seen by the last calculateDimensions; onDraw compares it with the current size to
     * decide whether to recompute.
     */
    private int mViewHeight;
    private int mViewWidth;

    /**
     * Count from the last setBitmaps; while it is zero, onDraw draws nothing and
     * calculateDimensions leaves the layout untouched.
     */
    private int mNumBitmaps;
    /**
     * Canvas shift applied before the vertical flip, equal to twice the badge height plus the
     * bottom offset.
     */
    private int mReflectionYOffset;
    /**
     * Top of the reflected band in badge coordinates; it is negative when the badge is shorter
     * than the reflection.
     */
    private int mReflectionYTop;
    private int mBadgeWidth;
    private int mBadgeHeight;

    private int mReflectionHeight;

    private int mFrameSpacingOffset;
    private int mFrameBottomOffset;

    private int mFrameBlackYOffset;
    private int mFrameBlackLeftOffset;
    private int mFrameBlackMiddleOffset;
    private int mFrameBlackRightPreOffset;
    private int mFrameBlackRightPostOffset;

    public PromotedCategoryView(Context context) {
        super(context);
        init(context);
    }

    public PromotedCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Dip values become pixels by truncation, so at density 1.5 an offset of 1 gives 1 px, 2 gives
     * 3, 4 gives 6 and 6 gives 9.
     */
    private void init(Context context) {
        mBitmapSrcRect = new RectF(0f, 0f, 0f, 0f);
        mBitmapDstRect = new RectF(0f, 0f, 0f, 0f);

        // initialize paint for background
        final Resources res = context.getResources();
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(res.getColor(R.color.promo_icon_background));

        mBitmapDrawMatrix = new Matrix[MAX_NUM_BITMAPS];
        mReflectionPaint = new Paint[MAX_NUM_BITMAPS];
        mReflectionMatrix = new Matrix[MAX_NUM_BITMAPS];
        mReflectionBitmapShader = new Shader[MAX_NUM_BITMAPS];
        mReflectionShader = new Shader[MAX_NUM_BITMAPS];
        mReflectionComposedShader = new Shader[MAX_NUM_BITMAPS];

        for (int k = 0; k < MAX_NUM_BITMAPS; k++) {
            mBitmapDrawMatrix[k] = new Matrix();

            // Vertical gradient in unit space, from opaque black to alpha 0xA0; the reflection
            // matrix later stretches it to the reflection height.
            mReflectionShader[k] = new LinearGradient(0.0f, 0, 0.0f, 1.0f, 0xFF000000, 0xA0000000,
                    Shader.TileMode.CLAMP);

            mReflectionPaint[k] = new Paint();

            mReflectionMatrix[k] = new Matrix();
        }

        mBitmapPaint = new Paint();
        mBitmapPaint.setFilterBitmap(true);

        final Resources res_ = getContext().getResources();
        mFrameLeft = res_.getDrawable(R.drawable.promo_frame_left_normal);
        mFrameMiddle = res_.getDrawable(R.drawable.promo_frame_middle_normal);
        mFrameRight = res_.getDrawable(R.drawable.promo_frame_right_normal);

        float scale = getContext().getResources().getDisplayMetrics().density;
        mReflectionHeight = (int) (REFLECTION_HEIGHT_DIPS * scale);

        scale = getContext().getResources().getDisplayMetrics().density;
        mFrameSpacingOffset = (int) (FRAME_SPACING_OFFSET_DIPS * scale);
        mFrameBottomOffset = (int) (FRAME_BOTTOM_OFFSET_DIPS * scale);

        mFrameBlackYOffset = (int) (FRAME_BLACK_Y_OFFSET_DIPS * scale);
        mFrameBlackLeftOffset = (int) (FRAME_BLACK_LEFT_OFFSET_DIPS * scale);
        mFrameBlackMiddleOffset = (int) (FRAME_BLACK_MIDDLE_OFFSET_DIPS * scale);
        mFrameBlackRightPreOffset = (int) (FRAME_BLACK_RIGHT_PRE_OFFSET_DIPS * scale);
        mFrameBlackRightPostOffset = (int) (FRAME_BLACK_RIGHT_POST_OFFSET_DIPS * scale);
    }

    /**
     * Each entry must be non-null because its width is read. A square bitmap is converted to the
     * promo badge shape, while other bitmaps pass through as they are. Slot k's bitmap shader is
     * combined with the gradient in DST_OUT mode, so the bitmap is erased by the gradient's alpha:
     * fully where the gradient is opaque, and about 37 percent remains (1 - 160/255) where its
     * alpha is 0xA0.
     */
    public void setBitmaps(List<Bitmap> bitmaps) {
        mBitmaps = new ArrayList<Bitmap>();
        mNumBitmaps = bitmaps.size();
        for (int bitmapsCount = 0; bitmapsCount < mNumBitmaps; bitmapsCount++) {
            Bitmap b = bitmaps.get(bitmapsCount);
            // If the bitmap is an app icon rather than a promo badge, convert to a
            // promo badge so the text area is removed.
            if (b.getWidth() == b.getHeight()) {
                b = PromotedAppView.convertAppIconToPromoBadge(b);
            }
            mBitmaps.add(b);
            mReflectionBitmapShader[bitmapsCount] =
                    new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mReflectionComposedShader[bitmapsCount] =
                    new ComposeShader(mReflectionBitmapShader[bitmapsCount],
                            mReflectionShader[bitmapsCount],
                            new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        calculateDimensions();
        invalidate();
    }

    /**
     * Uses the sizes in both specs whatever their mode, replacing the size set by super.onMeasure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mNumBitmaps > 0) {

            float x;
            float y;

            // Layout values are recomputed in setBitmaps and when the view size differs from the
            // last calculation.
            if ((getWidth() != mViewWidth) || (getHeight() != mViewHeight)) {
                calculateDimensions();
            }

            // Frame for the current badge. After badge k the next frame is middle while k < n-2
            // and right otherwise, so three badges get left, middle, right; two get left, right;
            // one gets only left.
            Drawable f = mFrameLeft;
            x = getStartX();
            y = getStartY();

            for (int k = 0; k < mNumBitmaps; k++) {
                // Save and restore keep each badge's translate and flip from building up; x
                // advances instead.
                canvas.save();
                canvas.translate(x, y);

                // Draw background
                canvas.drawRect(0, 0, mBadgeWidth, mBadgeHeight, mBackgroundPaint);

                // Draw bitmap
                Bitmap b = mBitmaps.get(k);
                mBitmapSrcRect.set(0, 0, b.getWidth(), b.getHeight());
                mBitmapDstRect.set(0, 0, mBadgeWidth, mBadgeHeight);

                // CENTER keeps the aspect ratio, so a bitmap whose shape differs from the badge is
                // centered over the background fill.
                mBitmapDrawMatrix[k].setRectToRect(mBitmapSrcRect, mBitmapDstRect,
                        Matrix.ScaleToFit.CENTER);

                canvas.drawBitmap(b, mBitmapDrawMatrix[k], mBitmapPaint);

                f.draw(canvas);

                // Draw reflection bitmap
                mReflectionBitmapShader[k].setLocalMatrix(mBitmapDrawMatrix[k]);
                mReflectionMatrix[k].setScale(1.0f, mReflectionHeight);
                mReflectionMatrix[k].postTranslate(x, mReflectionYTop);
                mReflectionShader[k].setLocalMatrix(mReflectionMatrix[k]);
                mReflectionPaint[k].setShader(mReflectionComposedShader[k]);

                // After the shift by 2h+off and the flip, badge row y lands at 2h+off-y. The drawn
                // band from h-R to h therefore maps to h+off through h+off+R, mirroring the
                // badge's bottom R rows just below it.
                canvas.translate(0, mReflectionYOffset);
                canvas.scale(1, -1);
                canvas.drawRect(0, mReflectionYTop, mBadgeWidth, mBadgeHeight,
                        mReflectionPaint[k]);
                canvas.restore();

                // The next badge starts one badge width plus one spacing to the right.
                x += (mBadgeWidth + mFrameSpacingOffset);

                if (k < mNumBitmaps - 2) {
                    f = mFrameMiddle;
                } else {
                    f = mFrameRight;
                }
            }
        }
    }

    /**
     * Lone badge case: a 180x120 bitmap in a 300x200 view at density 1 gives maxWidth 298 and
     * maxHeight min(190, 84) = 84. The scales are 1.66 and 0.70, so the badge is 126x84.
     */
    private void calculateDimensions() {
        if (mNumBitmaps > 0) {
            mViewWidth = getWidth();
            mViewHeight = getHeight();
            mBadgeWidth = 0;
            mBadgeHeight = 0;

            if (mNumBitmaps == 1 && mBitmaps != null && !mBitmaps.isEmpty()) {
                Bitmap b = mBitmaps.get(0);
                int maxWidth = mViewWidth - (mFrameSpacingOffset * 2);
                int maxHeightInPixels = (int) (SINGLE_BANNER_MAX_HEIGHT_DIPS
                        * getContext().getResources().getDisplayMetrics().density);

                int maxHeight = mViewHeight - mFrameBlackYOffset - mFrameBottomOffset
                        - (mFrameSpacingOffset * 2);
                maxHeight = Math.min(maxHeight, maxHeightInPixels);
                if (maxWidth > 0 && maxHeight > 0) {
                    float maxWidthScale = (float) maxWidth / (float) b.getWidth();
                    float maxHeightScale = (float) maxHeight / (float) b.getHeight();
                    float scale = Math.min(maxWidthScale, maxHeightScale);
                    mBadgeWidth = Math.max(1, Math.round(scale * b.getWidth()));
                    mBadgeHeight = Math.max(1, Math.round(scale * b.getHeight()));
                }
            }
            // This also covers a lone badge whose maxWidth or maxHeight is not positive. Example:
            // width 320, four bitmaps, 1 px spacing gives 80-2 = 78 px wide and 52 px tall.
            if (mBadgeWidth <= 0 || mBadgeHeight <= 0) {
                // All icons are the same width, so divide the total width by number of Icons with a
                // pixel of spacing on either side
                mBadgeWidth = (mViewWidth / mNumBitmaps) - (mFrameSpacingOffset * 2);
                // All icons have the same height, compute as 2/3 width
                mBadgeHeight = (int) (mBadgeWidth * BADGE_HEIGHT_SCALE_FACTOR);
            }

            // Frame bounds are relative to the badge origin because onDraw draws frames after
            // translating to the badge.
            int frameWidth = mBadgeWidth + mFrameSpacingOffset;
            int frameHeight = mBadgeHeight + mFrameBlackYOffset;

            mFrameLeft.setBounds(-mFrameBlackLeftOffset, -mFrameBlackYOffset, frameWidth,
                    frameHeight);

            mFrameMiddle.setBounds(-mFrameBlackMiddleOffset, -mFrameBlackYOffset, frameWidth,
                    frameHeight);

            mFrameRight.setBounds(-mFrameBlackRightPreOffset, -mFrameBlackYOffset,
                    frameWidth + mFrameBlackRightPostOffset, frameHeight);

            mReflectionYOffset = mBadgeHeight * 2 + mFrameBottomOffset;
            mReflectionYTop = mBadgeHeight - mReflectionHeight;
        }

    }

    /**
     * A lone badge is centered but never starts left of the spacing; a 300 px view with a 126 px
     * badge gives 87.
     */
    private float getStartX() {
        if (mNumBitmaps <= 1) {
            // In this case, a single promoted app will be shown; align starting x to the middle
            // of the promotional view
            float startX = (mViewWidth - mBadgeWidth) / 2.0f;
            float minimumX = mFrameSpacingOffset;
            return Math.max(minimumX, startX);
        } else {
            return mFrameSpacingOffset;
        }
    }

    /**
     * A lone badge in a 200 px view with an 84 px badge at density 1 has an extent of 92, so
     * startY is 54. Adding 6 and subtracting 14 gives 46.
     */
    private float getStartY() {
        if (mNumBitmaps <= 1) {
            final int height = (mBadgeHeight + mFrameBlackYOffset + mFrameBottomOffset);
            float verticalTweak = SINGLE_BANNER_SHIFT_UP_DIPS
                    * getContext().getResources().getDisplayMetrics().density;

            // In this case, a single promoted app will be shown; we vertically center this view
            float startY = (mViewHeight - height) / 2.0f;
            float minimumY = mFrameSpacingOffset;
            return Math.max(minimumY, startY + mFrameBlackYOffset - verticalTweak);
        } else {
            return mFrameSpacingOffset;
        }
    }

    /**
     * Fills coord in the parent's coordinates. Width is one spacing plus badge width plus spacing
     * per badge, for example 1 + 4*79 = 317. With several badges the rect starts at the view's own
     * left and top. With one badge it is shifted to the badge's start and extended upward by the
     * frame's top offset. With no badges the height leaves out the badge.
     */
    public void getFrameLocation(Rect coord) {
        int width = mFrameSpacingOffset;

        for (int k = 0; k < mNumBitmaps; k++) {
            width += (mBadgeWidth + mFrameSpacingOffset);
        }

        int x = getLeft();
        if (mNumBitmaps <= 1) {
            // In this case, a single promoted app will be shown; we horizontally center this view
            x += Math.round(getStartX()) - mFrameSpacingOffset;
        }
        coord.left = x;

        int y = getTop();
        if (mNumBitmaps <= 1) {
            // In this case, a single promoted app will be shown; we vertically center this view
            y += Math.round(getStartY()) - mFrameBlackYOffset;
        }
        coord.top = y;
        coord.right = x + width;
        coord.bottom = y + (mNumBitmaps > 0 ? mBadgeHeight : 0) + mFrameBlackYOffset
                + mFrameBottomOffset;
    }
}
