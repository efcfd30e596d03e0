/*
 * Gates a chain of actions behind a parental control check. runAction shows progress and asks the
 * parental control state checker for the state, onResult stores it and posts a PcResultHandler
 * through the activity accessor, and that handler either shows a blocking dialog or marks the
 * check passed and runs the next action. The pass is kept in a static flag shared by all
 * instances, so later runs skip straight to the next action until reset() clears it.
 */
package com.android.vending;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.android.vending.controller.ActivityAccessor;
import com.android.vending.controller.DialogAccessor;
import com.android.vending.util.Log;
import com.google.android.net.ParentalControl;
import com.google.android.net.ParentalControlState;

/**
 * Action that checks the parental control state, and if enabled shows an alert that
 * keeps the user from continuing.
 */
public class ParentalControlChecker implements ParentalControl.Callback, ChainAction {
    /**
     * Replaced on each unchecked run; the result handler and dialog use whichever accessor was
     * stored last.
     */
    private ActivityAccessor mActivityAccessor;
    private ChainAction mNextAction;
    private long mStartTime;

    /**
     * Set by onResult or setParentalControlState; PcResultHandler treats null the same as
     * disabled.
     */
    private ParentalControlState mParentalControlState;

    // Set once the check has passed; cleared again by reset().
    private static boolean sAlreadyChecked = false;

    /**
     * Resets state of what has run before.
     */
    static void reset() {
        sAlreadyChecked = false;
    }

    void setParentalControlState(ParentalControlState parentalControlState) {
        mParentalControlState = parentalControlState;
    }

    void setActivityAccessor(ActivityAccessor activityAccessor) {
        mActivityAccessor = activityAccessor;
    }

    PcResultHandler getPcResultHandler() {
        return new PcResultHandler();
    }

    /**
     * An already passed check jumps to the next action without showing progress; otherwise the
     * chain resumes only when the checker calls onResult.
     */
    @Override
    public void runAction(ActivityAccessor activityAccessor) {
        mStartTime = SystemClock.elapsedRealtime();
        if (sAlreadyChecked) {
            runNextAction(activityAccessor);
        } else {
            mActivityAccessor = activityAccessor;
            mActivityAccessor.showIndeterminateProgress();

            ServiceLocator.getParentalControlStateChecker().getParentalControlState(this);
        }
    }

    @Override
    public void setNext(ChainAction nextAction) {
        mNextAction = nextAction;
    }

    /**
     * The state is stored before posting so the handler reads this result; mActivityAccessor must
     * already be set by runAction or setActivityAccessor.
     */
    @Override
    public void onResult(ParentalControlState result) {
        mParentalControlState = result;
        mActivityAccessor.postRunnable(getPcResultHandler());
    }

    public void runNextAction(ActivityAccessor activityAccessor) {
        Log.event("ParentalControl completing");
        // With no next action set, the chain simply ends here.
        if (mNextAction != null) {
            mNextAction.runAction(activityAccessor);
        }
    }

    class PcResultHandler implements Runnable {
        @Override
        public void run() {
            mActivityAccessor.hideIndeterminateProgress();

            // Only a disabled or null state sets the flag; an enabled state leaves it false, so
            // the next runAction queries again.
            if (mParentalControlState != null && mParentalControlState.isEnabled) {
                // Show a non persisted dialog (users will not be able to get it back
                // by rotating the device). Users will be unable to continue without
                // leaving the activity.
                mActivityAccessor.displayNonPersistedDialog(new PcAlertAccessor());
            } else {
                sAlreadyChecked = true;
                runNextAction(mActivityAccessor);
            }
        }
    }

    class PcAlertAccessor implements DialogAccessor {

        PcAlertAccessor() {
        }

        @Override
        public Dialog create() {
            Context context = mActivityAccessor.getContext();
            // The dialog cannot be cancelled, and both buttons finish the activity, so the user
            // can never continue past it.
            return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.notification_parental_control_enabled_title))
                .setMessage(context.getString(R.string.notification_parental_control_enabled_1))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivityAccessor.finish();
                    }
                })
                .setNegativeButton(mParentalControlState.redirectUrl != null
                        ? context.getString(R.string.content_settings) : null,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only reachable when redirectUrl is non-null, because the button label is
                        // null otherwise and the dialog shows no negative button.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(mParentalControlState.redirectUrl));
                        // Tells the browser which application opened the page, using this app's
                        // package name.
                        intent.putExtra("com.android.browser.application_id",
                                mActivityAccessor.getContext().getPackageName());
                        mActivityAccessor.getContext().startActivity(intent);
                        mActivityAccessor.finish();
                    }
                })
                .create();
        }

        /**
         * Left empty because the dialog is shown non-persisted and has no state to prepare, save
         * or restore.
         */
        @Override
        public void prepare(Dialog dialog) {
        }

        @Override
        public void saveState(Bundle bundle, int dialogId) {
        }

        @Override
        public void restoreState(Bundle manageDialogsState, int dialogId) {
        }
    }
}
