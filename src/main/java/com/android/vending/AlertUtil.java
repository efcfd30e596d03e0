package com.android.vending;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.vending.controller.ActivityAccessor;
import com.android.vending.controller.DialogAccessor;

/**
 * Utilities for working with alert dialogs.
 */
public class AlertUtil {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private AlertUtil() {
    }

    /**
     * Performs common operations for displaying an alert dialog using an ActivityAccessor.
     *
     * @param activityAccessor Accessor for performing operations on the current Activity
     * @param dialogAccessor Accessor for the Dialog object to display
     * @param title Title of the dialog
     * @param message Message of the dialog
     */
    public static void displayTitleMessageDialog(ActivityAccessor activityAccessor, MutableDialogAccessor dialogAccessor,
            CharSequence title, CharSequence message) {
        Context context = activityAccessor.getContext();
        // Shows a single OK button. A null negative text means no negative button is added.
        displayTitleMessageDialog(activityAccessor, dialogAccessor, title, message,
                context.getString(R.string.ok), null);
    }

    /**
     * Registers a mutable dialog with an activity accessor. The dialog will be created with the given call-backs.
     *
     * @param activityAccessor the activity accessor to register a mutable dialog with
     * @param positiveListener the dialog's positive listener
     * @param negativeListener the dialog's negative listener
     * @param cancelListener the dialog's cancel listener
     * @return a reference to the newly registered dialog accessor
     */
    public static MutableDialogAccessor registerMutableDialogAccessor(ActivityAccessor activityAccessor,
            DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The listeners are fixed here for the accessor's whole life. Only the strings can change
        // later, through setDialogStrings.
        MutableDialogAccessor mutableDialogAccessor = new MutableDialogAccessor(activityAccessor.getContext(),
                positiveListener, negativeListener, cancelListener);
        activityAccessor.registerDialog(mutableDialogAccessor);
        return mutableDialogAccessor;
    }

    /**
     * Registers a mutable dialog with an activity accessor.
     *
     * @param activityAccessor the activity accessor to register a mutable dialog with
     * @return a reference to the newly registered dialog accessor
     */
    public static MutableDialogAccessor registerMutableDialogAccessor(ActivityAccessor activityAccessor) {
        // Has no listeners, so a button press just closes the dialog and no callback runs.
        MutableDialogAccessor mutableDialogAccessor = new MutableDialogAccessor(activityAccessor.getContext(),
                null, null, null);
        activityAccessor.registerDialog(mutableDialogAccessor);
        return mutableDialogAccessor;
    }

    /**
     * Performs common operations for displaying an alert dialog using an ActivityAccessor.
     *
     * @param activityAccessor Accessor for performing operations on the current Activity
     * @param dialogAccessor Accessor for the Dialog object to display
     * @param title Title of the dialog
     * @param message Message of the dialog
     * @param positiveText Positive button text of the dialog (Null indicates no button)
     * @param negativeText Negative button text of the dialog (Null indicates no button)
     */
    public static void displayTitleMessageDialog(ActivityAccessor activityAccessor, MutableDialogAccessor dialogAccessor,
            CharSequence title, CharSequence message, CharSequence positiveText, CharSequence negativeText) {
        // The strings must be stored before displayDialog so that create or prepare reads the new
        // values rather than earlier ones.
        dialogAccessor.setDialogStrings(title, message, positiveText, negativeText);
        activityAccessor.displayDialog(dialogAccessor);
    }

    public static String getAssetRemovedMessage(Context ctx, String assetName, boolean isMalicious) {
        // Each format string takes the asset name as its argument. String.format ignores the extra
        // argument if a resource has no placeholder.
        int itemStringResId = isMalicious ?
                R.string.dialog_asset_removed_malicious_message :
                R.string.dialog_asset_removed_nonmalicious_message;

        String stringFormat = ctx.getString(itemStringResId);
        return String.format(stringFormat, assetName);
    }
    
    public static String getAssetDeclinedMessage(final Context ctx, final String assetName, final int reason) {
        String stringFormat;
        // Reason 2, negative values and any other unlisted code all fall through to the general
        // declined message.
        switch (reason) {
            case 0:
                stringFormat = ctx.getString(R.string.dialog_asset_declined_removed_message);
                break;
                
            case 1:
                stringFormat = ctx.getString(R.string.dialog_asset_declined_ccauthfailed_message);
                break;
                
            case 3:
                stringFormat = ctx.getString(R.string.dialog_asset_declined_maxinstalls_message);
                break;
                
            case 4:
                stringFormat = ctx.getString(R.string.dialog_asset_declined_notpurchased_message);
                break;
                
            default:
                stringFormat = ctx.getString(R.string.dialog_asset_declined_general_message);
                break;
        }
        return String.format(stringFormat, assetName);
    }
        

    /**
     * Dialog Accessor that stores the strings to be displayed and allows modification of the strings.
     */
    public static class MutableDialogAccessor implements DialogAccessor {

        /* Key for saving/restoring dialog state */
        private static final String TITLE = "dialog_title";
        /**
         * Each key gets the dialog id appended so several dialogs can share one Bundle. For
         * example, id 7 stores its message under "dialog_message7".
         */
        private static final String MESSAGE = "dialog_message";
        private static final String POS_TITLE = "dialog_pos_title";
        private static final String NEG_TITLE = "dialog_neg_title";

        private final Context mContext;
        private final DialogInterface.OnClickListener mPositiveListener;
        private final DialogInterface.OnClickListener mNegativeListener;
        private final DialogInterface.OnCancelListener mCancelListener;

        /* Alert dialog strings */
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveTitle;
        private CharSequence mNegativeTitle;

        /**
         * Creates a mutable dialog accessor with the given dialog listeners.
         *
         * @param ctx the context the dialog will use
         * @param positiveListener the dialog's positive listener
         * @param negativeListener the dialog's negative listener
         * @param cancelListener the dialog's cancel listener
         */
        private MutableDialogAccessor(Context ctx, DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnClickListener negativeListener,
                                      DialogInterface.OnCancelListener cancelListener) {
            mContext = ctx;
            mPositiveListener = positiveListener;
            mNegativeListener = negativeListener;
            mCancelListener = cancelListener;
        }

        /**
         * With setCancelable(false), the back key does not cancel the dialog. The cancel listener
         * then fires only on an explicit cancel() call. A null button title leaves that button
         * out.
         */
        @Override
        public Dialog create() {
            return new AlertDialog.Builder(mContext)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setTitle(mTitle)
            .setMessage(mMessage)
            .setPositiveButton(mPositiveTitle, mPositiveListener)
            .setNegativeButton(mNegativeTitle, mNegativeListener)
            .setOnCancelListener(mCancelListener)
            .create();
        }

        /**
         * A dialog that is shown again can be reused instead of recreated. The strings are applied
         * again here so that changes made since create() appear. The cast assumes the dialog came
         * from create(); any other Dialog type throws ClassCastException.
         */
        @Override
        public void prepare(Dialog dialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.setTitle(mTitle);
            alertDialog.setMessage(mMessage);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveTitle, mPositiveListener);
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeTitle, mNegativeListener);
        }

        /**
         * Only the strings are saved. The listeners come from the constructor and are not part of
         * the saved state.
         */
        @Override
        public void saveState(Bundle icicle, int dialogId) {
            icicle.putCharSequence(TITLE + dialogId, mTitle);
            icicle.putCharSequence(MESSAGE + dialogId, mMessage);
            icicle.putCharSequence(POS_TITLE + dialogId, mPositiveTitle);
            icicle.putCharSequence(NEG_TITLE + dialogId, mNegativeTitle);
        }

        @Override
        public void restoreState(Bundle icicle, int dialogId) {
            // A key missing from the Bundle yields null. A null button title then means that
            // button is not shown.
            mTitle = icicle.getCharSequence(TITLE + dialogId);
            mMessage = icicle.getCharSequence(MESSAGE + dialogId);
            mPositiveTitle = icicle.getCharSequence(POS_TITLE + dialogId);
            mNegativeTitle = icicle.getCharSequence(NEG_TITLE + dialogId);
        }

        /**
         * Set the strings to be displayed on the dialog.
         *
         * @param title Title of the dialog
         * @param message Message of the dialog
         * @param positiveText Positive button text of the dialog (Null indicates no button)
         * @param negativeText Negative button text of the dialog (Null indicates no button)
         */
        public void setDialogStrings(CharSequence title, CharSequence message, CharSequence positiveText,
                CharSequence negativeText) {
            // This does not change a dialog that is already showing. The new values take effect on
            // the next create or prepare.
            mTitle = title;
            mMessage = message;
            mPositiveTitle = positiveText;
            mNegativeTitle = negativeText;
        }
    }
}
