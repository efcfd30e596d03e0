/*
 * Reads carrier details from the response message: an enabled flag, title and subtitle strings,
 * and an icon and banner stored as encoded bytes. Each image is decoded on its first request and
 * kept in a field. Both images take their density from field 6, or DisplayMetrics.DENSITY_DEFAULT
 * when that field is absent.
 */
package com.android.vending.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class GetCarrierInfoResponse
    extends BaseResponse {

  private Bitmap mCarrierIcon;

  private Bitmap mCarrierBanner;

  public GetCarrierInfoResponse() {
    super(ApiDefsMessageTypes.GET_CARRIER_INFO_RESPONSE_PROTO, 21);
  }

  public boolean isCarrierChannelEnabled() {
    return mResponseProto.getBool(1);
  }

  /**
   * Returns the cached bitmap once decoded. While field 2 is absent the result is null and the
   * check repeats on every call.
   */
  public Bitmap getCarrierLogoIcon() {
    if (mCarrierIcon != null) {
      return mCarrierIcon;
    }

    if (mResponseProto.has(2)) {
      byte[] bytes = mResponseProto.getBytes(2);
      mCarrierIcon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      // The density tag sets how Android scales the image when drawn. For example, an image tagged
      // 320 is shown at half size on a 160 screen.
      mCarrierIcon.setDensity(getCarrierImageDensity());
    }
    return mCarrierIcon;
  }

  public Bitmap getCarrierBanner() {
    if (mCarrierBanner != null) {
      return mCarrierBanner;
    }

    if (mResponseProto.has(3)) {
      byte[] bytes = mResponseProto.getBytes(3);
      mCarrierBanner = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      mCarrierBanner.setDensity(getCarrierImageDensity());
    }
    return mCarrierBanner;
  }

  public String getCarrierSubtitle() {
    if (mResponseProto.has(4)) {
      return mResponseProto.getString(4);
    }
    return null;
  }

  public String getCarrierTitle() {
    if (mResponseProto.has(5)) {
      return mResponseProto.getString(5);
    }
    return null;
  }

  private int getCarrierImageDensity() {
    if (mResponseProto.has(6)) {
      return mResponseProto.getInt(6);
    }
    return DisplayMetrics.DENSITY_DEFAULT;
  }
}
