package com.android.vending.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.R;

import java.util.ArrayList;

/**
 * A layout that arranges its children left to right in a single row.
 * Non-liquid children get the width they ask for. The remaining width is
 * divided among the liquid children. When a liquid view doesn't need to take
 * up all of its share, the unused space goes to the other liquid views that
 * wanted less than the average.
 */
public class LiquidLayout extends ViewGroup {
    /**
     * Scratch list of views that we use while determining which views to expand
     * in order to fill empty space.
     */
    private final ArrayList<View> mMarkedViews = new ArrayList<View>();

    public LiquidLayout(final Context context) {
        super(context);
    }

    public LiquidLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the measured dimensions of the receiving view and it's children.
     * Views that want less than the average width of the liquid views are
     * marked; if all liquid views fit at their preferred width, the width not
     * used by the unmarked views is split evenly among the marked ones.
     * Otherwise every liquid view gets the average width.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Liquid views split a bounded width and the height falls back on the spec size, so either
        // dimension being UNSPECIFIED makes this throw.
        if (widthMode == MeasureSpec.UNSPECIFIED
                || heightMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException(
                    "LiquidLayout cannot have UNSPECIFIED dimensions");
        }

        final int inRowWidth = specWidth - getPaddingLeft()
                - getPaddingRight();
        // Passed as the padding argument of getChildMeasureSpec.
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Shrinks as views claim width: first by each non-liquid view, then by each liquid view
        // wider than the average. It goes negative when non-liquid views alone exceed the row.
        int rowWidth = inRowWidth;
        int rowHeight = 0;

        final int count = getChildCount();

        int numLiquidViews = 0;

        // Measure all non-liquid views and determine how many liquid views
        // there are
        final int widthSpec = MeasureSpec.makeMeasureSpec(rowWidth,
                MeasureSpec.AT_MOST);
        // widthSpec lets every child, liquid ones included, take up to the whole inner width, not
        // just what earlier children left.
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            final LayoutParams lp = (LayoutParams) view.getLayoutParams();

            if (view.getVisibility() != GONE) {
                if (lp.liquid) {
                    numLiquidViews++;
                } else {
                    // Measure the child.
                    int childHeightSpec = getChildMeasureSpec(
                            heightMeasureSpec, verticalPadding, lp.height);

                    view.measure(widthSpec, childHeightSpec);

                    // Max row height.
                    rowHeight = Math.max(rowHeight, view.getMeasuredHeight());

                    rowWidth -= view.getMeasuredWidth();
                }
            }
        }

        // Measure all liquid views
        if (numLiquidViews > 0) {
            // Width left for liquid views, kept before rowWidth is reduced again in the next loop.
            final int liquidWidth = rowWidth;
            // Integer division drops the remainder: 100 px among 3 liquid views gives an average
            // of 33.
            int avgChildWidth = liquidWidth / numLiquidViews;
            int overallWidth = 0;

            // A list of views that will get resized to share the leftover
            // width if their preferred width is less than average width.
            ArrayList<View> markedViews = mMarkedViews;
            // The list is reused between passes, so entries from the previous measure must go.
            markedViews.clear();

            // Collect liquid view widths, and determine the 'average optimum'
            // for each view. If a view wants to be less than the average, then
            // add it to the 'marked' list
            for (int i = 0; i < count; i++) {
                final View view = getChildAt(i);
                final LayoutParams lp = (LayoutParams) view.getLayoutParams();

                if (view.getVisibility() != GONE && lp.liquid) {
                    int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                            verticalPadding, lp.height);

                    view.measure(widthSpec, childHeightSpec);

                    rowHeight = Math.max(rowHeight, view.getMeasuredHeight());

                    int childWidth = view.getMeasuredWidth();
                    overallWidth += childWidth;
                    // A view exactly at the average is marked too and may be resized.
                    if (childWidth <= avgChildWidth) {
                        markedViews.add(view);
                    } else {
                        rowWidth -= childWidth;
                    }
                }
            }

            // If all liquid views fit at their optimum size, split the width
            // left over by the unmarked views evenly between the marked views.
            // All other views keep their optimum size.
            if (overallWidth <= liquidWidth) {
                // Example: inner width 300 and a 60 px non-liquid view leave 240. Liquid views
                // wanting 50 and 150 give an average of 120, so only the first is marked. rowWidth
                // drops to 90, and that view is measured at exactly 90.
                final int markedCount = markedViews.size();
                int numMarkedViews = markedCount;
                int remainingWidth = rowWidth;

                for (int i = 0; i < markedCount; i++) {
                    final View view = markedViews.get(i);
                    // Recomputed on each pass so the remainder lands on the last views: 100 px
                    // among 3 marked views gives 33, 33, 34.
                    int childWidth = remainingWidth / numMarkedViews;
                    int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth,
                            MeasureSpec.EXACTLY);
                    int childHeightSpec = getChildMeasureSpec(
                            heightMeasureSpec, verticalPadding,
                            view.getLayoutParams().height);
                    view.measure(childWidthSpec, childHeightSpec);
                    numMarkedViews--;
                    // Uses the width actually measured, so later views share what is truly left.
                    remainingWidth -= view.getMeasuredWidth();
                }
            } else {
                // Give all liquid views the average width.
                int childWidthSpec = MeasureSpec.makeMeasureSpec(
                        liquidWidth / numLiquidViews, MeasureSpec.EXACTLY);
                // Views that wanted less than the average are forced to it as well; 90 px among 3
                // views gives 30 each.
                for (int i = 0; i < count; i++) {
                    final View view = getChildAt(i);
                    final LayoutParams lp = (LayoutParams) view.getLayoutParams();

                    if (view.getVisibility() != GONE && lp.liquid) {
                        // Measure the child again.
                        int childHeightSpec = getChildMeasureSpec(
                                heightMeasureSpec, verticalPadding, lp.height);

                        view.measure(childWidthSpec, childHeightSpec);
                    }
                }
            }
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Under EXACTLY the spec height is kept; under AT_MOST the row shrinks to its tallest
        // child plus vertical padding, capped by the spec.
        if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(rowHeight + verticalPadding, height);
        }
        // Width always fills the spec size, even under AT_MOST.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    /**
     * Lays out the visible children left to right in a single row.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t,
            final int r, final int b) {
        final int count = getChildCount();
        final int topPos = getPaddingTop();
        // Children sit edge to edge from the left padding, top-aligned at the top padding, each at
        // its measured size.
        int leftPos = getPaddingLeft();

        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);

            if (view.getVisibility() != GONE) {
                final int w = view.getMeasuredWidth();
                final int h = view.getMeasuredHeight();

                final int right = leftPos + w;

                // Layout in the viewgroup
                view.layout(leftPos, topPos, right, topPos + h);

                leftPos += w;
            }
        }
    }

    /**
     * Extended layout params for LiquidLayout containers.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * If true, then this view receives some or all of the "extra space"
         * received by the container.
         */
        public boolean liquid;

        public LayoutParams(final Context c, final AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs,
                    R.styleable.LiquidLayout);

            // Index 0 of the LiquidLayout styleable is read as the liquid flag; without it a view
            // is not liquid.
            liquid = a.getBoolean(0, false);

            // The TypedArray must be recycled after the last read.
            a.recycle();
        }

        public LayoutParams(final ViewGroup.LayoutParams source) {
            // Params converted this way are never liquid.
            super(source);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(
            final AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        // Params failing this check are converted through
        // generateLayoutParams(ViewGroup.LayoutParams) when a child is added, so onMeasure can
        // cast every child's params.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(
            final ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }
}
