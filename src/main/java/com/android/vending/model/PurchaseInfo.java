/*
 * Gives read access to a purchase info protocol buffer and turns its raw field numbers and integer
 * codes into Java types. PurchaseInfoProto supplies the field numbers. InputField converts error
 * codes both ways, and BillingInstrument wraps each nested instrument message. Accessors read the
 * wrapped buffer on every call and cache nothing, so each call builds new wrapper objects and
 * lists. MockBillingInstrument lets a caller make instruments from plain values with no buffer
 * behind them.
 */
package com.android.vending.model;

import com.google.android.collect.Lists;
import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * A Java wrapper over a protocol buffer of type PurchaseInfo.
 */
public class PurchaseInfo {

    /**
     * Each constant stores its wire code, so toProtoInputField is a field read, while
     * fromProtoInputField goes the other way through an explicit switch.
     */
    public static enum InputField {
        CC_NUMBER(PurchaseInfoProto.INPUT_FIELD_CC_NUMBER),

        CC_CVC(PurchaseInfoProto.INPUT_FIELD_CC_CVC),

        CC_EXP_YEAR(PurchaseInfoProto.INPUT_FIELD_CC_EXP_YEAR),

        CC_EXP_MONTH(PurchaseInfoProto.INPUT_FIELD_CC_EXP_MONTH),

        ADDR_PERSON_NAME(PurchaseInfoProto.INPUT_FIELD_ADDR_PERSON_NAME),

        ADDR_COUNTRY_CODE(PurchaseInfoProto.INPUT_FIELD_ADDR_COUNTRY_CODE),

        ADDR_POSTAL_CODE(PurchaseInfoProto.INPUT_FIELD_ADDR_POSTAL_CODE),

        ADDR_ADDRESS1(PurchaseInfoProto.INPUT_FIELD_ADDR_ADDRESS1),

        ADDR_ADDRESS2(PurchaseInfoProto.INPUT_FIELD_ADDR_ADDRESS2),

        ADDR_CITY(PurchaseInfoProto.INPUT_FIELD_ADDR_CITY),

        ADDR_STATE(PurchaseInfoProto.INPUT_FIELD_ADDR_STATE),

        ADDR_PHONE(PurchaseInfoProto.INPUT_FIELD_ADDR_PHONE),

        ADDR_WHOLE_ADDRESS(PurchaseInfoProto.INPUT_FIELD_ADDR_WHOLE_ADDRESS);

        private final int mInputField;

        InputField(int inputField) {
            mInputField = inputField;
        }

        /**
         * Converts a wire code to its constant, for example 6 gives ADDR_POSTAL_CODE. Any code
         * outside 0 to 12 reaches the throw, so this method never returns null.
         */
        public static InputField fromProtoInputField(int protoInputField) {
            switch (protoInputField) {
                case PurchaseInfoProto.INPUT_FIELD_CC_NUMBER:
                    return InputField.CC_NUMBER;

                case PurchaseInfoProto.INPUT_FIELD_CC_CVC:
                    return InputField.CC_CVC;

                case PurchaseInfoProto.INPUT_FIELD_CC_EXP_YEAR:
                    return InputField.CC_EXP_YEAR;

                case PurchaseInfoProto.INPUT_FIELD_CC_EXP_MONTH:
                    return InputField.CC_EXP_MONTH;

                case PurchaseInfoProto.INPUT_FIELD_ADDR_PERSON_NAME:
                    return InputField.ADDR_PERSON_NAME;

                case PurchaseInfoProto.INPUT_FIELD_ADDR_COUNTRY_CODE:
                    return InputField.ADDR_COUNTRY_CODE;

                case PurchaseInfoProto.INPUT_FIELD_ADDR_POSTAL_CODE:
                    return InputField.ADDR_POSTAL_CODE;

                case PurchaseInfoProto.INPUT_FIELD_ADDR_ADDRESS1:
                    return InputField.ADDR_ADDRESS1;

                case PurchaseInfoProto.INPUT_FIELD_ADDR_ADDRESS2:
                    return InputField.ADDR_ADDRESS2;

                case PurchaseInfoProto.INPUT_FIELD_ADDR_CITY:
                    return InputField.ADDR_CITY;

                case PurchaseInfoProto.INPUT_FIELD_ADDR_STATE:
                    return InputField.ADDR_STATE;

                case PurchaseInfoProto.INPUT_FIELD_ADDR_PHONE:
                    return InputField.ADDR_PHONE;

                case PurchaseInfoProto.INPUT_FIELD_ADDR_WHOLE_ADDRESS:
                    return InputField.ADDR_WHOLE_ADDRESS;

                default:
                    break;
            }
            throw new IllegalArgumentException();
        }

        public int toProtoInputField() {
            return mInputField;
        }
    }

    /**
     * Reads fields from a single nested instrument message. Identity is the instrument ID alone,
     * as used by equals and hashCode.
     */
    public static class BillingInstrument {

        public static enum Type {
            UNKNOWN,
            CREDIT_CARD,
            CARRIER_BILLING,
            EFT
        }

        private final ProtoBuf mBiBuf;

        public BillingInstrument(ProtoBuf billingInstrumentProto) {
            mBiBuf = billingInstrumentProto;
        }

        /**
         * Gets the RPC ID for this billing instrument. This ID can be used to
         * compare billing instruments.
         *
         * @return The RPC identifier.
         */
        public String getId() {
            return mBiBuf.getString(PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_ID);
        }

        public boolean hasId() {
            return mBiBuf.has(PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_ID);
        }

        /**
         * Gets the name for this billing instrument.
         *
         * @return The display name for this instrument.
         */
        public String getName() {
            return mBiBuf.getString(PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_NAME);
        }

        /**
         * Returns <code>true</code> if this billing instrument is marked as
         * invalid.
         */
        public boolean isInvalid() {
            // An absent flag reads as false, so only an explicit true marks the instrument
            // invalid.
            return mBiBuf.has(PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_IS_INVALID) ?
                    mBiBuf.getBool(PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_IS_INVALID) : false;
        }

        /**
         * Writes the flag into the wrapped buffer, so later isInvalid calls on this wrapper see
         * the new value.
         */
        public void setInvalid(boolean isInvalid) {
            mBiBuf.setBool(PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_IS_INVALID,
                    isInvalid);
        }

        /**
         * Gets the type of the billing instrument.
         *
         * @return The instrument type; Type.UNKNOWN if it wasn't sent or isn't
         *         recognized.
         */
        public Type getType() {
            // A missing type field and any code without a case both give UNKNOWN, and this
            // includes the explicit unknown code 0.
            if (mBiBuf.has(PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_INSTRUMENT_TYPE)) {
                final int instrumentType = mBiBuf.getInt(
                        PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_INSTRUMENT_TYPE);
                switch (instrumentType) {
                    case PurchaseInfoProto.INSTRUMENT_TYPE_CARRIER_BILLING:
                        return Type.CARRIER_BILLING;

                    case PurchaseInfoProto.INSTRUMENT_TYPE_CREDIT_CARD:
                        return Type.CREDIT_CARD;

                    case PurchaseInfoProto.INSTRUMENT_TYPE_EFT:
                        return Type.EFT;

                    default:
                        break;
                }
            }

            return Type.UNKNOWN;
        }

        /**
         * False only when no buffer was supplied, as with MockBillingInstrument, which passes null
         * to this constructor.
         */
        public boolean isInitialized() {
            return (mBiBuf != null);
        }

        @Override
        public String toString() {
            // Stops the accessors from reading a missing buffer. A MockBillingInstrument therefore
            // prints as "null proto" even though it has its own values.
            if (mBiBuf == null) {
                return "null proto";
            }

            return "Id=" + getId()
                    + ", Name=" + getName()
                    + " Invalid=" + isInvalid()
                    + " Type=" + getType().name();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            // The exact-class test means a MockBillingInstrument never equals a plain
            // BillingInstrument, even when both IDs match. An instrument without an ID equals only
            // itself.
            if (obj == null || obj.getClass() != this.getClass() ||
                    getId() == null) {
                return false;
            }

            BillingInstrument instrument = (BillingInstrument) obj;
            return getId().equals(instrument.getId());
        }

        @Override
        public int hashCode() {
            return getId().hashCode();
        }
    }

    /**
     * A fake BillingInstrument that is not backed by a protocol buffer.
     */
    public static class MockBillingInstrument extends BillingInstrument {
        /**
         * These fields replace reads from the buffer, which is null for this subclass.
         */
        BillingInstrument.Type mType;
        String mId;
        String mName;

        public MockBillingInstrument(Type type, String id, String name) {
            super(null);
            mType = type;
            mId = id;
            mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public Type getType() {
            return mType;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public boolean hasId() {
            // A whitespace-only ID counts as absent: an ID of "  " trims to length 0 and returns
            // false.
            return mId != null && mId.trim().length() > 0;
        }

        @Override
        public boolean isInvalid() {
            return false;
        }
    }

    public static enum SignupStatus {
        SIGNED_UP,
        NEW_USER
    }

    private final ProtoBuf mPurchaseInfoProto;

    public PurchaseInfo(ProtoBuf purchaseInfoProto) {
        mPurchaseInfoProto = purchaseInfoProto;
    }

    /**
     * The presence of a transaction ID alone decides the status; its value is not checked.
     */
    public SignupStatus getSignupStatus() {
        return mPurchaseInfoProto.has(PurchaseInfoProto.TRANSACTION_ID)
                ? SignupStatus.SIGNED_UP
                : SignupStatus.NEW_USER;
    }

    public String getTransactionId() {
        return mPurchaseInfoProto.getString(PurchaseInfoProto.TRANSACTION_ID);
    }

    /**
     * Returns null when there is no cart field, and otherwise a new ShoppingCart on each call.
     */
    public ShoppingCart getShoppingCart() {
        return mPurchaseInfoProto.has(PurchaseInfoProto.CART_INFO)
                ? new ShoppingCart(mPurchaseInfoProto.getProtoBuf(PurchaseInfoProto.CART_INFO))
                : null;
    }

    public String getRefundPolicyHtml() {
        if (mPurchaseInfoProto.has(PurchaseInfoProto.REFUND_POLICY)) {
            return mPurchaseInfoProto.getString(PurchaseInfoProto.REFUND_POLICY);
        } else {
            return null;
        }
    }

    public boolean hasBillingInstruments() {
        return mPurchaseInfoProto.has(PurchaseInfoProto.BILLING_INSTRUMENTS);
    }

    /**
     * Returns 0 when the instruments container is absent, which lets getBillingInstruments and
     * getSelectedBillingInstrument skip their loops.
     */
    public int getNumBillingInstruments() {
        return !hasBillingInstruments() ? 0
                : mPurchaseInfoProto.getProtoBuf(PurchaseInfoProto.BILLING_INSTRUMENTS).getCount(
                        PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT);
    }

    /**
     * Precondition: the instruments container exists and index is below
     * getNumBillingInstruments(). Each call wraps the entry in a new object.
     */
    public BillingInstrument getBillingInstrument(int index) {
        final ProtoBuf instruments =
                mPurchaseInfoProto.getProtoBuf(PurchaseInfoProto.BILLING_INSTRUMENTS);
        return new BillingInstrument(instruments.getProtoBuf(
                PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT, index));
    }

    /**
     * Creates and returns a list of {@link BillingInstrument}s.
     *
     * @return The contained list of {@link BillingInstrument}s. An empty list
     *         will be returned if none are found.
     */
    public List<BillingInstrument> getBillingInstruments() {
        // The list is sized to the count up front and comes back empty, not null, when there is no
        // container.
        final int numInstruments = getNumBillingInstruments();
        List<BillingInstrument> result = new ArrayList<BillingInstrument>(numInstruments);
        for (int i = 0; i < numInstruments; i++) {
            result.add(getBillingInstrument(i));
        }
        return result;
    }

    /**
     * Gets the RPC ID of the default billing instrument. The id corresponds
     * to the value returned by BillingInstrument.getId().
     * @return the RPC ID for the default BillingInstrument.
     */
    public String getSelectedBillingInstrumentId() {
        // Reads the default ID from the instruments container; no instrument in the list needs to
        // have this ID.
        return mPurchaseInfoProto.getProtoBuf(PurchaseInfoProto.BILLING_INSTRUMENTS)
                .getString(PurchaseInfoProto.BILLING_INSTRUMENTS_DEFAULT_BILLING_INSTRUMENT_ID);
    }

    /**
     * Gets a unique {@link BillingInstrument} from the collection of available
     * {@link BillingInstrument}s presented in list returned by a previous call
     * to getBillingInstruments().
     *
     * @return The default {@link BillingInstrument} if this BillingInstrument
     *         belongs to the list returned by getBillingInstruments(). Returns
     *         null otherwise.
     */
    public BillingInstrument getSelectedBillingInstrument() {
        // Checked first so that getSelectedBillingInstrumentId is not called when there is no
        // container to read.
        final int numInstruments = getNumBillingInstruments();
        if (numInstruments == 0) {
            return null;
        }
        final String defaultBillingInstrumentId = getSelectedBillingInstrumentId();
        // Linear scan by ID. With IDs "a" and "b" and a default of "b", the loop matches at index
        // 1 and returns a new wrapper for that entry. With no match it ends in null.
        for (int i = 0; i < numInstruments; i++) {
            if (getBillingInstrument(i).getId().equals(defaultBillingInstrumentId)) {
                return getBillingInstrument(i);
            }
        }
        return null;
    }

    /**
     * Returns a new, empty, modifiable list when the repeated field is absent. Each code goes
     * through fromProtoInputField, so a code outside 0 to 12 makes the whole call throw.
     */
    public List<InputField> getErrorInputFields() {
        if (!mPurchaseInfoProto.has(PurchaseInfoProto.ERROR_INPUT_FIELDS)) {
            return Lists.newArrayList();
        }
        final int errorFieldCount = mPurchaseInfoProto.getCount(PurchaseInfoProto.ERROR_INPUT_FIELDS);
        final List<InputField> result = new ArrayList<InputField>(errorFieldCount);
        for (int i = 0; i < errorFieldCount; i++) {
            final int fieldCode = mPurchaseInfoProto.getInt(PurchaseInfoProto.ERROR_INPUT_FIELDS, i);
            final InputField field = InputField.fromProtoInputField(fieldCode);
            result.add(field);
        }
        return result;
    }

    public boolean hasTermsOfServiceUrl() {
        return mPurchaseInfoProto.has(PurchaseInfoProto.BILLING_INSTRUMENTS);
    }

    public boolean hasTermsOfServiceText() {
        return mPurchaseInfoProto.has(4);
    }

    /**
     * Both conditions must hold, so a missing field reads as false.
     */
    public boolean userCanAddGdd() {
        return (mPurchaseInfoProto.has(PurchaseInfoProto.USER_CAN_ADD_GDD)
                && mPurchaseInfoProto.getBool(PurchaseInfoProto.USER_CAN_ADD_GDD));
    }

    @Override
    public String toString() {
        // Builds a debug string from the public accessors, so every call to it reads the buffer
        // again.
        String result = "PurchaseInfo="
                + ", SignupStatus=" + getSignupStatus()
                + ", TId=" + getTransactionId()
                + ", ShoppingCart=" + getShoppingCart()
                + ", RefundPolicy=" + (getRefundPolicyHtml() == null ? "[]" : getRefundPolicyHtml());
        // The instrument list and the default ID are only appended when the container exists,
        // because getSelectedBillingInstrumentId reads from that container.
        if (hasBillingInstruments()) {
            result += ", Instruments=[";
            for (BillingInstrument i : getBillingInstruments()) {
                result += "[" + i + "] ";
            }
            result += "], DefaultBillingInstrument=" + getSelectedBillingInstrumentId();
        }
        result += ", ErrorFields=[";
        for (InputField f : getErrorInputFields()) {
            result += f + ", ";
        }
        return result + "]";
    }
}
