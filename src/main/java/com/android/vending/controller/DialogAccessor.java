/*
 * An implementation builds its Dialog in create, adjusts a given Dialog in prepare, and receives
 * the dialog id with each Bundle when saving or restoring state.
 */
package com.android.vending.controller;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Creates, prepares and persists one dialog of an activity. The dialog id is the index under which
 * the accessor was registered with the activity.
 */
public interface DialogAccessor {
    public Dialog create();

    public void prepare(Dialog dialog);

    public void saveState(Bundle outState, int dialogId);

    public void restoreState(Bundle savedInstanceState, int dialogId);
}
