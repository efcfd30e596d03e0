/*
 * A bank account for direct debit that keeps the cleaned account number, its last digits, the
 * routing number, the holder's name and the default flag.
 */
package com.android.vending.model;

/**
 * A bank account used for direct debit.
 */
public class DebitCard extends CreditDebitCard {
    private final String mBankAccount;
    private final String mRoutingNumber;
    private final String mLastDigits;
    private final String mPersonName;
    private final boolean mIsDefault;

    public DebitCard(String bankAccount, String routingNumber, String personName, String phone,
            Address address, boolean isDefault) {
        super(phone, address);
        // Cleaning must come before getLastDigits so separators never count: "12-34-5678" becomes
        // "12345678" and then "5678". The routing number is kept as given.
        mBankAccount = cleanAccountNumber(bankAccount);
        mLastDigits = getLastDigits(mBankAccount);
        mRoutingNumber = routingNumber;
        mPersonName = personName;
        mIsDefault = isDefault;
    }

    public String getBankAccount() {
        return mBankAccount;
    }

    public String getRoutingNumber() {
        return mRoutingNumber;
    }

    public String getLastDigits() {
        return mLastDigits;
    }

    public String getPersonName() {
        return mPersonName;
    }

    public boolean isDefault() {
        return mIsDefault;
    }
}
