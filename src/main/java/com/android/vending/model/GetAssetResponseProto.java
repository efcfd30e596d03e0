/*
 * Field numbers for a get-asset response. INSTALL_ASSET is the group, and the INSTALL_ASSET_
 * entries numbered 2 to 11 are its fields, such as ID, name, blob URL, signature, size, refund
 * timeout and forward-lock flag.
 */
package com.android.vending.model;

public interface GetAssetResponseProto {
  public static final int INSTALL_ASSET = 1;
  public static final int INSTALL_ASSET_ASSET_ID = 2;
  public static final int INSTALL_ASSET_ASSET_NAME = 3;
  public static final int INSTALL_ASSET_ASSET_TYPE = 4;
  public static final int INSTALL_ASSET_ASSET_PACKAGE = 5;
  public static final int INSTALL_ASSET_BLOB_URL = 6;
  public static final int INSTALL_ASSET_ASSET_SIGNATURE = 7;
  public static final int INSTALL_ASSET_ASSET_SIZE = 8;
  public static final int INSTALL_ASSET_REFUND_TIMEOUT = 9;
  public static final int INSTALL_ASSET_FORWARD_LOCKED = 10;
  public static final int INSTALL_ASSET_SECURED = 11;
}
