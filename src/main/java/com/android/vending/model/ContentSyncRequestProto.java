/*
 * Lists field numbers of the content sync request proto: an incremental flag, a repeated
 * install-state group and the fields inside each group. The ASSET_STATE constants give the numeric
 * asset states 1 to 12.
 */
package com.android.vending.model;

/**
 * Proto message mapping for the Content Sync Request message.
 */

public interface ContentSyncRequestProto {

    // Bool
    static final int INCREMENTAL = 1;

    // Repeated Asset Install States
    static final int ASSET_INSTALL_STATE = 2; // group
        /**
         * Numbered inside each ASSET_INSTALL_STATE group; ContentSyncRequest always sets id and
         * state and sets the two times only when they are known.
         */
        static final int ASSET_INSTALL_STATE_ASSET_ID = 3;
        static final int ASSET_INSTALL_STATE_ASSET_STATE = 4; // int64
        static final int ASSET_INSTALL_STATE_INSTALL_TIME = 5; // timestamp
        static final int ASSET_INSTALL_STATE_UNINSTALL_TIME = 6; // timestamp

    // Enum Asset States
    static final int ASSET_STATE_DOWNLOADING = 1;
    static final int ASSET_STATE_INSTALLED = 2;
    static final int ASSET_STATE_UNINSTALLED = 3;
    static final int ASSET_STATE_INSTALL_FAILED = 4;
    static final int ASSET_STATE_DOWNLOAD_FAILED = 5;
    static final int ASSET_STATE_INSTALLING = 6;
    static final int ASSET_STATE_UNINSTALLING = 7;
    static final int ASSET_STATE_UNINSTALL_FAILED = 8;
    static final int ASSET_STATE_DOWNLOAD_PENDING = 9;
    static final int ASSET_STATE_DOWNLOAD_DECLINED = 10;
    static final int ASSET_STATE_DOWNLOAD_CANCEL_PENDING = 11;
    static final int ASSET_STATE_DOWNLOAD_CANCELLED = 12;

}
