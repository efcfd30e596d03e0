/*
 * Gathers into one interface the activity operations a controller may need: starting actions and
 * activities, setting a result and finishing, toasts and alerts, dialog registration and display,
 * progress indicators, posting runnables, reading shared parameters and settings strings by key,
 * and checking whether the activity is paused. Dialogs pass through it as DialogAccessor objects.
 */
package com.android.vending.controller;

import android.content.Context;
import android.content.Intent;

import com.android.vending.BaseActivity;

/**
 * What controllers and chain actions may do with the current activity.
 */
public interface ActivityAccessor {
    public Context getContext();

    public BaseActivity getBaseActivity();

    public RequestParameters getSharedParameters();

    public void startAction(BaseActivity.BaseAction action);

    public void updateActivity(int code);

    public void deferResultHandling(int requestCode, int resultCode);

    public void displayToast(int resourceId);

    public void displayToast(CharSequence text);

    public void displayAlertMessage(String title, String body);

    public void registerDialog(DialogAccessor dialogAccessor);

    public void displayDialog(DialogAccessor dialogAccessor);

    public void displayNonPersistedDialog(DialogAccessor dialogAccessor);

    public void postRunnable(Runnable runnable);

    public boolean isPaused();

    public void showIndeterminateProgress();

    public void hideIndeterminateProgress();

    public String getGServicesString(String key);

    public void startActivity(Intent intent);

    public void startActivityForResult(Intent intent, int requestCode);

    public void setResult(int resultCode);

    public void finish();
}
