/*
 * Builds the purchase-post request by writing fields into a ProtoBuf that the no-argument
 * constructor creates. Tag 1 holds the auth token, 2 the asset id, 3 the transaction id, 7 a
 * boolean, 8 a string from local billing data, and 4 a group holding the payment instrument. Every
 * other constructor calls this() first, so mRequestProto exists before any setter writes to it.
 * Each instrument setter builds a new tag 4 group, so the instrument written last is the one the
 * message carries. The full card number and CVC are kept in fields rather than in the message.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

public class PurchasePostRequest extends BaseRequest
{

    /**
     * super(7) passes the REQUEST_PURCHASE_POST_REQUEST slot from RequestProto. The inherited
     * mRequestProto is assigned here, and the setters need it to exist.
     */
    public PurchasePostRequest()
    {
        super(7);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.PURCHASE_POST_REQUEST_PROTO);
    }

    /**
     * Only tags 1 and 2 are written, so there is no instrument group and both
     * getBillingInstrumentId and getCreditCard return null.
     */
    public PurchasePostRequest(String gaiaAuthToken, String assetId)
    {
        this();
        setGaiaAuthToken(gaiaAuthToken);
        setAssetId(assetId);
    }

    /**
     * Points to a stored instrument by id. transactionId is written as given, unlike in the
     * constructors below.
     */
    public PurchasePostRequest(String gaiaAuthToken, String assetId, String transactionId, String billingInstrumentId)
    {
        this();
        setGaiaAuthToken(gaiaAuthToken);
        setAssetId(assetId);
        setTransactionId(transactionId);
        setBillingInstrumentId(billingInstrumentId);
    }

    public PurchasePostRequest(String gaiaAuthToken, String assetId, String transactionId, CreditCard creditcard)
    {
        this();
        setGaiaAuthToken(gaiaAuthToken);
        setAssetId(assetId);
        // In the card, debit and carrier forms a null transactionId leaves tag 3 unset rather than
        // writing it.
        if (transactionId != null)
            setTransactionId(transactionId);
        setCreditCard(creditcard);
    }

    public PurchasePostRequest(String gaiaAuthToken, String assetId, String transactionId, DebitCard debitcard)
    {
        this();
        setGaiaAuthToken(gaiaAuthToken);
        setAssetId(assetId);
        if (transactionId != null)
            setTransactionId(transactionId);
        setDebitCard(debitcard);
    }

    /**
     * setCarrierBillingInstrument is private, so this constructor is the only way to put a carrier
     * instrument into the request.
     */
    public PurchasePostRequest(String gaiaAuthToken, String assetId, String transactionId, CarrierBillingInstrument carrierbillinginstrument)
    {
        this();
        setGaiaAuthToken(gaiaAuthToken);
        setAssetId(assetId);
        if (transactionId != null)
            setTransactionId(transactionId);
        setCarrierBillingInstrument(carrierbillinginstrument);
    }

    public String getAssetId()
    {
        return mRequestProto.getString(2);
    }

    /**
     * Needs both the tag 4 group and its tag 5 string. For example, after setCreditCard the group
     * exists but holds only tag 6, so this returns null.
     */
    public String getBillingInstrumentId()
    {
        if (mRequestProto.has(4))
        {
            ProtoBuf instrumentBuf = mRequestProto.getProtoBuf(4);
            if (instrumentBuf.has(5))
                return instrumentBuf.getString(5);
        }
        return null;
    }

    /**
     * Rebuilds a CreditCard from the tag 6 sub-message and the number and CVC held in fields.
     * Those two values come from the last setCreditCard call, because they are never put into the
     * message.
     */
    public CreditCard getCreditCard()
    {
        boolean hasInstrument = mRequestProto.has(4);
        CreditCard creditcard = null;
        if (hasInstrument)
        {
            ProtoBuf instrumentBuf = mRequestProto.getProtoBuf(4);
            creditcard = null;
            if (instrumentBuf.has(6))
            {
                ProtoBuf cardBuf = instrumentBuf.getProtoBuf(6);
                creditcard = new CreditCard(cardBuf, mCcNumber, mCvc);
            }
        }
        return creditcard;
    }

    public String getGaiaAuthToken()
    {
        return mRequestProto.getString(1);
    }

    public String getTransactionId()
    {
        return mRequestProto.getString(3);
    }

    public void setAssetId(String assetId)
    {
        mRequestProto.setString(2, assetId);
    }

    /**
     * Replaces any instrument group at tag 4 with one whose only field is the id at tag 5.
     */
    public void setBillingInstrumentId(String billingInstrumentId)
    {
        ProtoBuf instrumentBuf = mRequestProto.createGroup(4);
        mRequestProto.setProtoBuf(4, instrumentBuf);
        instrumentBuf.setString(5, billingInstrumentId);
    }

    private void setCarrierBillingInstrument(CarrierBillingInstrument carrierbillinginstrument)
    {
        ProtoBuf instrumentBuf = mRequestProto.createGroup(4);
        mRequestProto.setProtoBuf(4, instrumentBuf);
        instrumentBuf.setProtoBuf(9, carrierbillinginstrument.getProto());
    }

    /**
     * Tag 8 is at the top level, outside the instrument group, so later instrument setters leave
     * it in place.
     */
    public void setCarrierBillingInstrumentKey(LocalBillingData localbillingdata)
    {
        mRequestProto.setString(8, localbillingdata.getSimIdentifier());
    }

    /**
     * Copies the card's display fields into an EXTERNAL_CREDIT_CARD message at tag 6 of a new
     * instrument group. The card type is written as its enum constant name and the country code
     * through toString(). getAddress() and getCountryCode() are dereferenced with no null check,
     * so a card without an address throws NullPointerException here.
     */
    public void setCreditCard(CreditCard creditcard)
    {
        ProtoBuf instrumentBuf = mRequestProto.createGroup(4);
        mRequestProto.setProtoBuf(4, instrumentBuf);
        ProtoBuf cardBuf = new ProtoBuf(ApiDefsMessageTypes.EXTERNAL_CREDIT_CARD);
        instrumentBuf.setProtoBuf(6, cardBuf);
        cardBuf.setString(2, creditcard.getLastDigits());
        cardBuf.setString(1, creditcard.getCardType().name());
        cardBuf.setInt(3, creditcard.getExpirationYear());
        cardBuf.setInt(4, creditcard.getExpirationMonth());
        cardBuf.setString(5, creditcard.getPersonName());
        cardBuf.setString(13, creditcard.getPhone());
        cardBuf.setBool(8, creditcard.isDefault());
        Address address = creditcard.getAddress();
        cardBuf.setString(9, address.getAddress1());
        cardBuf.setString(10, address.getAddress2());
        cardBuf.setString(11, address.getCity());
        cardBuf.setString(12, address.getState());
        cardBuf.setString(6, address.getCountryCode().toString());
        cardBuf.setString(7, address.getPostalCode());
        // The full number and CVC are kept only in these fields, where getCreditCard reads them
        // back.
        mCcNumber = creditcard.getNumber();
        mCvc = creditcard.getCVC();
    }

    /**
     * Uses the same message type and tags as setCreditCard, but writes no card type or expiry.
     * Bank account and routing number go into fields instead of the message.
     */
    public void setDebitCard(DebitCard debitcard)
    {
        ProtoBuf instrumentBuf = mRequestProto.createGroup(4);
        mRequestProto.setProtoBuf(4, instrumentBuf);
        ProtoBuf cardBuf = new ProtoBuf(ApiDefsMessageTypes.EXTERNAL_CREDIT_CARD);
        instrumentBuf.setProtoBuf(6, cardBuf);
        cardBuf.setString(2, debitcard.getLastDigits());
        cardBuf.setString(5, debitcard.getPersonName());
        cardBuf.setString(13, debitcard.getPhone());
        cardBuf.setBool(8, debitcard.isDefault());
        Address address = debitcard.getAddress();
        cardBuf.setString(9, address.getAddress1());
        cardBuf.setString(10, address.getAddress2());
        cardBuf.setString(11, address.getCity());
        cardBuf.setString(12, address.getState());
        cardBuf.setString(6, address.getCountryCode().toString());
        cardBuf.setString(7, address.getPostalCode());
        mBankAccount = debitcard.getBankAccount();
        mRoutingNumber = debitcard.getRoutingNumber();

    }

    public void setGaiaAuthToken(String gaiaAuthToken)
    {
        mRequestProto.setString(1, gaiaAuthToken);
    }

    /**
     * No constructor sets tag 7, so it is absent unless this is called.
     */
    public void setTosAccepted(boolean accepted)
    {
        mRequestProto.setBool(7, accepted);
    }

    public void setTransactionId(String transactionId)
    {
        mRequestProto.setString(3, transactionId);
    }

    /**
     * Payment details kept outside mRequestProto. Only setCreditCard and setDebitCard assign them.
     */
    private String mCcNumber;
    private String mCvc;
    private String mBankAccount;
    private String mRoutingNumber;

}
