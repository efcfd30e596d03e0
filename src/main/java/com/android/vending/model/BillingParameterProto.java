package com.android.vending.model;

/**
 * This is a pseudo-interface class which includes the unique integer tags for the fields
 * within the BillingParameterProto protocol buffer definition.
 */
public interface BillingParameterProto {

    /**
     * Tags must match the proto definition. BACKEND_URL is repeated and read by position.
     */
    int ID = 1;
    int NAME = 2;
    int MNC_MCC = 3;
    int BACKEND_URL = 4;
    int ICON_ID = 5;
}
