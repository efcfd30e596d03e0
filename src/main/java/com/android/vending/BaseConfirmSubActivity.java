/*
 * Gives subclasses a confirm screen whose two buttons end the activity with RESULT_OK or
 * RESULT_CANCELED; subclasses supply the layout and may override the button ids.
 */
package com.android.vending;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.controller.ActivityAccessor;
import com.android.vending.controller.Controller;
import com.android.vending.util.Log;

/**
 * Base activity with a positive and a negative button that finish the
 * activity with an OK or a canceled result.
 */
public abstract class BaseConfirmSubActivity extends BaseActivity {

    protected int getPositiveButtonId() {
        return R.id.ok_button;
    }

    protected int getNegativeButtonId() {
        return R.id.cancel_button;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The subclass layout is installed before listeners are attached to the button ids it is
        // expected to contain.
        setupContentView();

        setViewOnClickListener(getPositiveButtonId());
        setViewOnClickListener(getNegativeButtonId());

        mController = new Controller() {
            @Override
            public void handleRequest(int id, ActivityAccessor activityAccessor) {
                // Ids are compared through the same getters used for wiring, so overriding a
                // getter changes both the listener and the result it sets; any other id is only
                // logged.
                if (id == getPositiveButtonId()) {
                    activityAccessor.setResult(Activity.RESULT_OK);
                    activityAccessor.finish();
                } else if (id == getNegativeButtonId()) {
                    activityAccessor.setResult(Activity.RESULT_CANCELED);
                    activityAccessor.finish();
                } else {
                    Log.w("unknown requestId: " + id);
                }
            }
        };
    }

    // Override in subclasses.
    protected abstract void setupContentView();

}
