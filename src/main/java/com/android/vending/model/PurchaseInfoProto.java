/*
 * Holds the field numbers and enum codes used with the purchase info protocol buffer.
 * TRANSACTION_ID, CART_INFO, BILLING_INSTRUMENTS, ERROR_INPUT_FIELDS, REFUND_POLICY and
 * USER_CAN_ADD_GDD are read on the top-level message. The BILLING_INSTRUMENTS_ names are numbers
 * inside the nested instruments and instrument messages. The INPUT_FIELD_ and INSTRUMENT_TYPE_
 * values are codes stored in fields, not field numbers. This is why they repeat numbers such as 1
 * and 2 that fields also use.
 */
package com.android.vending.model;

public interface PurchaseInfoProto {
    final static int TRANSACTION_ID = 1;

    final static int CART_INFO = 2;

    final static int BILLING_INSTRUMENTS = 3;

    /**
     * Repeated field inside the BILLING_INSTRUMENTS container; each entry is one nested instrument
     * message.
     */
    final static int BILLING_INSTRUMENTS_BILLING_INSTRUMENT = 4;

    final static int BILLING_INSTRUMENTS_BILLING_INSTRUMENT_ID = 5;

    final static int BILLING_INSTRUMENTS_BILLING_INSTRUMENT_NAME = 6;

    final static int BILLING_INSTRUMENTS_BILLING_INSTRUMENT_IS_INVALID = 7;

    final static int BILLING_INSTRUMENTS_DEFAULT_BILLING_INSTRUMENT_ID = 8;

    final static int BILLING_INSTRUMENTS_BILLING_INSTRUMENT_INSTRUMENT_TYPE = 11;

    /**
     * Repeated integer field on the top-level message; each entry is one of the INPUT_FIELD_
     * codes.
     */
    final static int ERROR_INPUT_FIELDS = 9;

    final static int INPUT_FIELD_CC_NUMBER = 0;
    final static int INPUT_FIELD_CC_CVC = 1;
    final static int INPUT_FIELD_CC_EXP_YEAR = 2;
    final static int INPUT_FIELD_CC_EXP_MONTH = 3;
    final static int INPUT_FIELD_ADDR_PERSON_NAME = 4;
    final static int INPUT_FIELD_ADDR_COUNTRY_CODE = 5;
    final static int INPUT_FIELD_ADDR_POSTAL_CODE = 6;
    final static int INPUT_FIELD_ADDR_ADDRESS1 = 7;
    final static int INPUT_FIELD_ADDR_ADDRESS2 = 8;
    final static int INPUT_FIELD_ADDR_CITY = 9;
    final static int INPUT_FIELD_ADDR_STATE = 10;
    final static int INPUT_FIELD_ADDR_PHONE = 11;
    final static int INPUT_FIELD_ADDR_WHOLE_ADDRESS = 12;

    final static int INSTRUMENT_TYPE_UNKNOWN = 0;
    final static int INSTRUMENT_TYPE_CARRIER_BILLING = 1;
    final static int INSTRUMENT_TYPE_CREDIT_CARD = 2;
    final static int INSTRUMENT_TYPE_EFT = 3;

    final static int REFUND_POLICY = 10;

    final static int USER_CAN_ADD_GDD = 12;
}
