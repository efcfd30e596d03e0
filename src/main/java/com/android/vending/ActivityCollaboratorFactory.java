/*
 * Supplies the asset info screen's controller and the adapter for asset item lists, so activities
 * get both from one factory that can be swapped out.
 */
package com.android.vending;

import android.content.Context;
import android.os.Handler;

import com.android.vending.controller.Controller;

/**
 * Creates the collaborators activities work with, so that tests can replace them through
 * ServiceLocator.setActivityCollaboratorFactory.
 */
public interface ActivityCollaboratorFactory {
    public Controller createAssetInfoActivityController();

    public AssetItemAdapter createAssetItemAdapter(Context context, Handler handler);
}
