/*
 * Tags of the restore-applications request, whose slot in RequestProto is 24.
 */
package com.android.vending.model;

public interface RestoreApplicationsRequestProto
{

    public static final int BACKUP_ANDROID_ID = 1;
    public static final int TOS_VERSION = 2;
}
