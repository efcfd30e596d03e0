/*
 * Tags of the rate-comment request and its single rating value, as RateCommentRequest writes them.
 */
package com.android.vending.model;

public interface RateCommentRequestProto
{

    public static final int ASSET_ID = 1;
    public static final int CREATOR_ID = 2;
    public static final int RATING = 3;
    public static final int RATING_SPAM = 0;
}
