/*
 * Holds a card's number, type, expiry, CVC, holder name and default flag on top of the phone and
 * address kept by CreditDebitCard, and checks whether the card looks valid. The first constructor
 * derives the type from the number's prefix. The proto constructor maps numbered fields onto the
 * first one and then replaces the type with the one named in the proto. isValidCreditCard needs
 * both a Luhn-valid number of an allowed length for the type and a CVC whose length fits the type.
 * CardType lists prefix ranges and allowed lengths, and detectCardType picks the type whose
 * matching prefix is longest.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Encapsulation of credit card information.
 */
public class CreditCard extends CreditDebitCard {
    private final String mNumber;
    private final String mLastDigits;
    private CardType mCardType;
    private final int mExpirationMonth;
    private final int mExpirationYear;
    private final String mCVC;
    private final String mPersonName;
    private final boolean mIsDefault;

    public CreditCard(String accountNumber, int ccMonth, int ccYear,
            String CVC, String personName, String phone, Address address, boolean isDefault) {
        super(phone, address);
        mNumber = cleanAccountNumber(accountNumber);
        // The type is detected from mNumber, the value returned by cleanAccountNumber, not from
        // the raw argument.
        mCardType = detectCardType(mNumber);
        mLastDigits = getLastDigits(mNumber);
        mExpirationMonth = ccMonth;
        mExpirationYear = ccYear;
        mCVC = CVC;
        mPersonName = personName;
        mIsDefault = isDefault;
    }

    /**
     * Field 4 is the month, 3 the year, 5 the holder name, 13 the phone and 8 the default flag;
     * the address takes fields 9, 10, 11, 12, 7 and 6 in that order.
     */
    public CreditCard(ProtoBuf ccInfoBuf, String number, String cvv) {
        this(number, ccInfoBuf.getInt(4),
                ccInfoBuf.getInt(3),
                cvv,
                ccInfoBuf.getString(5),
                ccInfoBuf.getString(13),
                new Address(ccInfoBuf.getString(9),
                        ccInfoBuf.getString(10),
                        ccInfoBuf.getString(11),
                        ccInfoBuf.getString(12),
                        ccInfoBuf.getString(7),
                        ccInfoBuf.getString(6)),
                        ccInfoBuf.getBool(8));
        // Overrides the detected type with the constant named in field 1, which is why mCardType
        // is not final. Enum.valueOf throws IllegalArgumentException for a name that matches no
        // constant.
        mCardType = CardType.valueOf(ccInfoBuf.getString(1));
    }

    /**
     * @return the cardType
     */
    public CardType getCardType() {
        return mCardType;
    }

    /**
     * @return the expirationMonth
     */
    public int getExpirationMonth() {
        return mExpirationMonth;
    }

    /**
     * @return the expirationYear
     */
    public int getExpirationYear() {
        return mExpirationYear;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getLastDigits() {
        return mLastDigits;
    }

    public String getCVC() {
        return mCVC;
    }

    @Override
    public String toString() {
        return "CardType=" + mCardType + ", Number=*" + mLastDigits
            + ", CVC=*, ExpMonth=" + mExpirationMonth + ", ExpYear=" + mExpirationYear
                + ", Name=" + mPersonName + ", mPhone=" + mPhone + ", Address="
                + mAddress + ", IsDefault=" + mIsDefault;
    }

    public boolean isValidCreditCardNumber() {
        // UNKNOWN has no allowed lengths, and any other type fails here when the number's length
        // is not in its list, so the Luhn loop only runs on a length the type allows.
        if (mCardType == CardType.UNKNOWN || !mCardType.checkValidLength(mNumber.length())) {
            return false;
        } else {
            //  Luhn algorithm
            int chk = 0;
            boolean timestwo = false;
            // Walks from the rightmost digit, doubling every second one; doubled / 10 + doubled %
            // 10 adds the digits of a product, e.g. 8 doubled is 16, counted as 7. For
            // 4111111111111111 the eight undoubled ones give 8, the seven doubled ones give 14 and
            // the leading 4 doubled gives 8, for a total of 30, so the number passes.
            for (int i = mNumber.length() - 1; i >= 0; i--) {
                int digit = mNumber.charAt(i) - '0';
                int doubled = (timestwo ? 2 : 1) * digit;
                chk += doubled / 10 + doubled % 10;
                timestwo = !timestwo;
            }
            return chk % 10 == 0;
        }
    }

    /**
     * Six types need exactly 3 CVC digits and AMEX exactly 4; any other type, which here means
     * UNKNOWN, accepts 3 or 4.
     */
    public boolean isValidCVC() {
        if (mCardType == CardType.VISA      ||
                mCardType == CardType.MC      ||
                mCardType == CardType.DISCOVER ||
                mCardType == CardType.JCB      ||
                mCardType == CardType.SWITCH   ||
                mCardType == CardType.SOLO) {
            return mCVC.length() == 3;
        } else if (mCardType == CardType.AMEX) {
            return mCVC.length() == 4;
        } else {
            return mCVC.length() == 3 || mCVC.length() == 4;
        }
    }

    public boolean isValidCreditCard() {
        return isValidCreditCardNumber() && isValidCVC();
    }

    public String getPersonName() {
        return mPersonName;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    /**
     * Supported card types, each with its valid number prefixes and valid
     * card number lengths.
     */
    public static enum CardType {
        VISA(
                new CardNumberPrefix[] {
                        new CardNumberPrefix("4", "4")
                },
                new int[] { 13, 16 }
        ),

        MC(
                new CardNumberPrefix[] {
                        new CardNumberPrefix("51", "55")
                },
                new int[] { 14, 16 }
        ),

        AMEX(
                new CardNumberPrefix[] {
                        new CardNumberPrefix("34", "34"),
                        new CardNumberPrefix("37", "37")
                },
                new int[] { 15 }
        ),

        DISCOVER(
                new CardNumberPrefix[] {
                        new CardNumberPrefix("6011", "6011"),
                        new CardNumberPrefix("650", "650")
                },
                new int[] { 16 }
        ),

        JCB(
                new CardNumberPrefix[] {
                        new CardNumberPrefix("3528", "3589")
                },
                new int[] { 16 }
        ),

        SWITCH(
                new CardNumberPrefix[] {
                        new CardNumberPrefix("490302", "490309"),
                        new CardNumberPrefix("490335", "490340"),
                        new CardNumberPrefix("490525", "490529"),
                        new CardNumberPrefix("491100", "491102"),
                        new CardNumberPrefix("491174", "491182"),
                        new CardNumberPrefix("4936", "4936"),

                        new CardNumberPrefix("560398", "560398"),
                        new CardNumberPrefix("564182", "564182"),
                        new CardNumberPrefix("633110", "633110"),
                        new CardNumberPrefix("6333", "6333"),
                        new CardNumberPrefix("6759", "6759")
                },
                new int[] { 16, 18, 19 }
        ),

        SOLO(
                new CardNumberPrefix[] {
                        new CardNumberPrefix("633450", "633499"),
                        new CardNumberPrefix("6767", "6767")
                },
                new int[] { 16, 18, 19 }
        ),

        UNKNOWN(
                new CardNumberPrefix[] {},
                new int[] {}
        );

        private final CardNumberPrefix[] mValidPrefixes;
        private final int[] mValidLengths;

        CardType(CardNumberPrefix[] validPrefixes, int[] validLengths) {
            mValidPrefixes = validPrefixes;
            mValidLengths = validLengths;
        }

        public CardNumberPrefix[] getValidPrefixes() {
            return mValidPrefixes;
        }

        /**
         * The order of the length list does not matter; an empty list, as for UNKNOWN, always
         * returns false.
         */
        public boolean checkValidLength(int cardNumberLength) {
            for (int i = mValidLengths.length - 1; i >= 0; i--) {
                if (mValidLengths[i] == cardNumberLength) {
                    return true;
                }
            }

            return false;
        }

        static class CardNumberPrefix {
            final String mStartPrefix;
            final String mEndPrefix;

            CardNumberPrefix(String startPrefix, String endPrefix) {
                mStartPrefix = startPrefix;
                mEndPrefix = endPrefix;
            }

            /**
             * Cuts the number to the start prefix's length and compares strings. Both bounds in
             * every entry here are digits of equal length, so string order equals numeric order,
             * e.g. 54 lies between 51 and 55. A number shorter than the prefix never matches.
             */
            public boolean matchesNumber(String cardNumber) {
                if (cardNumber.length() < mStartPrefix.length()) {
                    return false;
                }

                String cardNumberPrefix = cardNumber.substring(0, mStartPrefix.length());

                return mStartPrefix.compareTo(cardNumberPrefix) <= 0 &&
                        mEndPrefix.compareTo(cardNumberPrefix) >= 0;
            }

            public int length() {
                return mStartPrefix.length();
            }
        }
    }

    private CardType detectCardType(String cardNumber) {
        CardType cardType = CardType.UNKNOWN;

        int patternLength = 0;

        // Every prefix of every type is tried, and only a strictly longer match replaces the
        // current one. So a number starting 4936 becomes SWITCH rather than VISA's 4, ties keep
        // the earlier type, and no match leaves UNKNOWN.
        for (CardType type : CardType.values()) {
            for (CardType.CardNumberPrefix mask : type.getValidPrefixes()) {
                if (mask.matchesNumber(cardNumber) && mask.length() > patternLength) {
                    cardType = type;
                    patternLength = mask.length();
                }
            }
        }

        return cardType;
    }
}
