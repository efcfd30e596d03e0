/*
 * Each call builds and returns a new AssetInfoActivityController or AssetItemAdapter; nothing is
 * cached, so two activities never share an instance.
 */
package com.android.vending;

import android.content.Context;
import android.os.Handler;

import com.android.vending.controller.AssetInfoActivityController;
import com.android.vending.controller.Controller;

/**
 * The collaborators used outside of tests.
 */
public class ActivityCollaboratorFactoryImpl implements ActivityCollaboratorFactory {
    public Controller createAssetInfoActivityController() {
        return new AssetInfoActivityController();
    }

    public AssetItemAdapter createAssetItemAdapter(Context context, Handler handler) {
        return new AssetItemAdapter(context, handler);
    }
}
