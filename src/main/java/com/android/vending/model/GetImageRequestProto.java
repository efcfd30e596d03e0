/*
 * Field numbers for the image request proto and the int codes for the five image usages, 0 to 4.
 */
package com.android.vending.model;

public interface GetImageRequestProto {
    int ASSET_ID = 1;
    int IMAGE_USAGE = 3;
    int IMAGE_ID = 4;

    // Image usages.
    int APP_IMAGE_USAGE_ICON = 0;
    int APP_IMAGE_USAGE_SCREENSHOT = 1;
    int APP_IMAGE_USAGE_SCREENSHOT_THUMBNAIL = 2;
    int APP_IMAGE_USAGE_PROMO_BADGE = 3;
    int APP_IMAGE_USAGE_BILLING_ICON = 4;
}
