/*
 * An ImageView that adds no behaviour; the two-argument constructor is the one layout inflation
 * calls.
 */
package com.android.vending;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A screenshot thumbnail; its frame is the background the layout gives it.
 */
public class FramedImageView extends ImageView {
    public FramedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
