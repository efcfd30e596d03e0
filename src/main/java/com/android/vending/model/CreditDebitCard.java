/*
 * Base for card types that hold a phone and an Address. It turns a raw account number into digits
 * and a short last-digits form, and DebitCard cleans first and then passes the result on.
 */
package com.android.vending.model;

import com.android.vending.util.Util;

/**
 * Contact details and account number helpers shared by credit and debit cards.
 */
public abstract class CreditDebitCard {
    protected final String mPhone;
    protected final Address mAddress;

    protected CreditDebitCard(String phone, Address address) {
        mPhone = phone;
        mAddress = address;
    }

    public String getPhone() {
        return mPhone;
    }

    public Address getAddress() {
        return mAddress;
    }

    /**
     * Keeps digits only, dropping the separators the number entry allows.
     */
    protected String cleanAccountNumber(String accountNumber) {
        return Util.CreditCardNumberFilter.getNumbers(accountNumber);
    }

    /**
     * The last four characters, or the whole number when it is shorter.
     */
    protected String getLastDigits(String accountNumber) {
        int length = accountNumber.length();
        // "12345678" gives "5678". For "123" the length of 3 is not over 4, so all of "123" comes
        // back. A null number fails on length().
        return length > 4 ? accountNumber.substring(length - 4) : accountNumber;
    }
}
