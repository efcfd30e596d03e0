/*
 * Builds request slot 17 for rating a comment. The asset id goes to tag 1, the creator id to tag 2
 * and the Rating id to tag 3. Each setter throws IllegalArgumentException on null before it
 * touches the message.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

public class RateCommentRequest extends BaseRequest
{

    /**
     * 17 matches REQUEST_RATE_COMMENT_REQUEST. The message must exist before any setter runs.
     */
    public RateCommentRequest()
    {
        super(17);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.RATE_COMMENT_REQUEST_PROTO);
    }

    public void setAssetId(String assetId)
    {
        if (assetId == null)
        {
            throw new IllegalArgumentException("Asset ID cannot be null");
        } else
        {
            mRequestProto.setString(1, assetId);
            return;
        }
    }

    public void setCreatorId(String creatorId)
    {
        if (creatorId == null)
        {
            throw new IllegalArgumentException("Creator ID cannot be null");
        } else
        {
            mRequestProto.setString(2, creatorId);
            return;
        }
    }

    public void setRating(Rating rating)
    {
        if (rating == null)
        {
            throw new IllegalArgumentException("rating cannot be null");
        } else
        {
            mRequestProto.setInt(3, rating.getRpcId());
            return;
        }
    }

    /**
     * SPAM is the only constant. Its id 0 equals RATING_SPAM in RateCommentRequestProto.
     */
    public enum Rating
    {
        SPAM(0);

        public int getRpcId()
        {
            return mValue;
        }

        private int mValue;

        private Rating(int value)
        {
            mValue = value;
        }
    }

}
