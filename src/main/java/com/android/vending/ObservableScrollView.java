/*
 * A ScrollView that calls its listener after every layout pass, whether or not anything changed.
 * Only one listener is held; setting another replaces it, and setting null stops the callbacks.
 */
package com.android.vending;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener each time it has been laid out.
 */
public class ObservableScrollView extends ScrollView {
    public interface ChangeListener {
        void onLayoutChanged();
    }

    private ChangeListener mChangeListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChangeListener(ChangeListener changeListener) {
        mChangeListener = changeListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The superclass lays out the child first, so the listener sees the final positions.
        super.onLayout(changed, l, t, r, b);
        if (mChangeListener != null) {
            mChangeListener.onLayoutChanged();
        }
    }
}
