/*
 * Draws a badge bitmap scaled into a frame, with a fading mirrored copy of its bottom strip below
 * it. setBitmap stores the image, padding a square one with a transparent border, and builds the
 * reflection shaders for it. onDraw recalculates the badge, frame and reflection geometry through
 * calculateDimensions whenever the view width changes, then paints background, bitmap, frame and
 * reflection in that order. getFrameLocation reports the frame rectangle from the sizes that
 * onDraw last computed.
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

/**
 * Draws the badge of a promoted application inside a frame, with a fading reflection below it.
 */
public class PromotedAppView extends View {

    /**
     * Badge height derives from badge width, e.g. a width of 150 gives a height of 100.
     */
    private static final float BADGE_HEIGHT_SCALE_FACTOR = 2.0f / 3.0f;

    // Height of the reflection drawn below the badge.
    private static final int REFLECTION_HEIGHT_DIPS = 12;

    // Transparent margin added on each side of a square app icon when it is used as a
    // promo badge.
    private static final int ICON_AS_PROMO_ALPHA_MARGIN = 1;
    /**
     * Padding grows each dimension by this amount, so a 48x48 icon becomes 50x50.
     */
    private static final int ICON_AS_PROMO_ALPHA_MARGIN_DOUBLED = 2 * ICON_AS_PROMO_ALPHA_MARGIN;

    private RectF mBitmapDstRect;
    private RectF mBitmapSrcRect;

    private Paint mBackgroundPaint;

    private Paint mReflectionPaint;
    private Matrix mReflectionMatrix;
    /**
     * Runs from opaque to partly transparent black over unit height; onDraw stretches it across
     * the reflection height.
     */
    private Shader mReflectionShader;
    private Shader mReflectionBitmapShader;
    /**
     * With DST_OUT the bitmap keeps (1 - gradient alpha), so reflection pixels fade from about 37%
     * opacity (0xA0 removed) to fully transparent (0xff removed).
     */
    private Shader mReflectionComposedShader;

    private Bitmap mBadgeBitmap;
    private Paint mBitmapPaint;
    private Matrix mBadgeBitmapDrawMatrix;

    /**
     * Starts at 0, so the first draw with a nonzero width triggers calculateDimensions.
     */
    private int mViewWidth;
    private int mBadgeHeight;
    private int mBadgeWidth;
    private int mReflectionHeight;
    private int mReflectionYOffset;
    private int mReflectionYTop;

    private Drawable mFrame;
    private static final int FRAME_OFFSET_DIPS = 2;
    private static final int FRAME_BLACK_OFFSET_DIPS = 6;
    private int mFrameOffset;
    private int mFrameBlackOffset;

    public PromotedAppView(Context context) {
        super(context);
        init(context);
    }

    public PromotedAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mBitmapSrcRect = new RectF(0, 0, 0, 0);
        mBitmapDstRect = new RectF(0, 0, 0, 0);

        Resources resourceUtil = context.getResources();

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(resourceUtil.getColor(R.color.promo_icon_background));

        mReflectionPaint = new Paint();
        mReflectionMatrix = new Matrix();

        mReflectionShader = new LinearGradient(0, 0, 0, 1, 0xff000000, 0xA0000000,
                                               Shader.TileMode.CLAMP);
        mBadgeBitmapDrawMatrix = new Matrix();
        mBitmapPaint = new Paint();
        mBitmapPaint.setFilterBitmap(true);

        mFrame = getContext().getResources()
                .getDrawable(R.drawable.promo_frame_normal);

        // At density 1.5 the reflection is 18 px, the frame offset 3 px and the black offset 9 px;
        // casts truncate.
        final float dentisyDpi = getContext().getResources().getDisplayMetrics().density;
        mReflectionHeight = (int) (REFLECTION_HEIGHT_DIPS * dentisyDpi);
        mFrameOffset = (int) (FRAME_OFFSET_DIPS * dentisyDpi);
        mFrameBlackOffset = (int) (FRAME_BLACK_OFFSET_DIPS * dentisyDpi);
    }

    /**
     * Set the image for this promoted asset. A square bitmap is treated as an app icon and
     * padded with a transparent margin first.
     * @param bitmap the badge image, must not be null.
     */
    public void setBitmap(Bitmap bitmap) {
        mBadgeBitmap = bitmap;
        // Only square images get the transparent margin; a non-square badge is drawn as given.
        if (bitmap.getWidth() == bitmap.getHeight()) {
            mBadgeBitmap = convertAppIconToPromoBadge(bitmap);
        }
        // Both shaders are tied to this bitmap, so they must be rebuilt whenever the bitmap
        // changes.
        mReflectionBitmapShader = new BitmapShader(mBadgeBitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mReflectionComposedShader = new ComposeShader(mReflectionBitmapShader, mReflectionShader,
                new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Takes the icon corresponding to the app and adds 1 pixel of alpha around the icon bitmap
     * to allow drawing a 1 px border around the icon for a promo.
     */
    public static Bitmap convertAppIconToPromoBadge(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A new ARGB_8888 bitmap starts fully transparent, so the margin left around the copied
        // pixels stays clear.
        Bitmap iconBitmap = Bitmap.createBitmap(width + ICON_AS_PROMO_ALPHA_MARGIN_DOUBLED,
                height + ICON_AS_PROMO_ALPHA_MARGIN_DOUBLED, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Stride is the source width; pixels land offset by one in each direction.
        iconBitmap.setPixels(pixels, 0, width, ICON_AS_PROMO_ALPHA_MARGIN,
                ICON_AS_PROMO_ALPHA_MARGIN, width, height);
        return iconBitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes spec sizes regardless of mode, so an unspecified spec of size 0 measures as 0.
        int calculatedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int calculatedHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(calculatedWidth, calculatedHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bm = mBadgeBitmap;
        if (bm == null) {
            return;
        }

        if (this.getWidth() != mViewWidth) {
            calculateDimensions();
        }

        canvas.save();

        // Leave a 1 px margin around the badge.
        canvas.translate(ICON_AS_PROMO_ALPHA_MARGIN, ICON_AS_PROMO_ALPHA_MARGIN);
        // Background fills the badge rect inside the one-pixel margin.
        canvas.drawRect(0, 0, mBadgeWidth, mBadgeHeight, mBackgroundPaint);

        // draw bitmap
        final int bmHeight = bm.getHeight();
        final int bmWidth = bm.getWidth();

        mBitmapSrcRect.set(0, 0, bmWidth, bmHeight);
        mBitmapDstRect.set(0, 0, mBadgeWidth, mBadgeHeight);
        // CENTER keeps the aspect ratio: a 50x50 bitmap into 150x100 scales by 2 to 100x100,
        // centered 25 px from the left.
        mBadgeBitmapDrawMatrix.setRectToRect(mBitmapSrcRect, mBitmapDstRect, Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(bm, mBadgeBitmapDrawMatrix, mBitmapPaint);

        mFrame.draw(canvas);

        // draw reflection
        mReflectionBitmapShader.setLocalMatrix(mBadgeBitmapDrawMatrix);
        mReflectionMatrix.setScale(1, mReflectionHeight);
        mReflectionMatrix.postTranslate(0, mReflectionYTop);
        mReflectionShader.setLocalMatrix(mReflectionMatrix);
        mReflectionPaint.setShader(mReflectionComposedShader);
        // After translate and flip, local y maps to 2*bh+fo - y, so the badge's bottom strip is
        // mirrored just below it: with bh 100, fo 2, rh 12, local rows 88 to 100 land at 114 down
        // to 102.
        canvas.translate(0, mReflectionYOffset);
        canvas.scale(1, -1);
        canvas.drawRect(0, mReflectionYTop, mBadgeWidth, mBadgeHeight, mReflectionPaint);
        canvas.restore();

    }

    private void calculateDimensions() {
        mViewWidth = getWidth();
        mBadgeWidth = mViewWidth - mFrameOffset;
        // Truncated to an int, e.g. width 151 gives height 100.
        mBadgeHeight = (int) (BADGE_HEIGHT_SCALE_FACTOR * mBadgeWidth);
        // The frame extends mFrameBlackOffset beyond the badge on every side.
        mFrame.setBounds(new Rect(
                -mFrameBlackOffset,
                -mFrameBlackOffset,
                mBadgeWidth + mFrameBlackOffset,
                mBadgeHeight + mFrameBlackOffset));

        // Chosen so that, after the flip, the badge's bottom edge lands mFrameOffset below the
        // badge.
        mReflectionYOffset = 2 * mBadgeHeight + mFrameOffset;
        mReflectionYTop = mBadgeHeight - mReflectionHeight;
    }

    /**
     * Uses the sizes last computed in onDraw; before that, badge sizes are 0 and the rectangle
     * spans only mFrameOffset.
     */
    public void getFrameLocation(Rect outRect) {
        outRect.left = this.getLeft();
        outRect.top = this.getTop();
        outRect.right = this.getLeft() + mBadgeWidth + mFrameOffset;
        outRect.bottom = this.getTop() + mBadgeHeight + mFrameOffset;
    }
}
