/*
 * Gives the field number of the retrieve billing countries flag.
 */
package com.android.vending.model;

public interface PurchaseMetadataRequestProto {
    final static int RETRIEVE_BILLING_COUNTRIES = 1;
}
