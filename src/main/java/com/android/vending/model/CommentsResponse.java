/*
 * Reads one page of comments from the response proto. Each call wraps a repeated entry, or the
 * optional self comment, in a new Comment.
 */
package com.android.vending.model;

/**
 * A page of comments on an asset, with the total count and the user's own comment. 4 matches
 * ResponseProto.RESPONSE_COMMENTS_RESPONSE.
 */
public class CommentsResponse extends BaseResponse {

    // Tags in CommentsResponse proto
    private static final int COMMENT = 1;
    private static final int NUM_TOTAL_COMMENTS = 2;
    private static final int SELF_COMMENT = 3;

    public CommentsResponse() {
        super(ApiDefsMessageTypes.COMMENTS_RESPONSE_PROTO, 4);
    }

    /**
     * Counts only the entries on this page, and valid idx values for getComment run from 0 to this
     * minus one.
     */
    public int getNumComments() {
        return mResponseProto.getCount(COMMENT);
    }

    public Comment getComment(int idx) {
        return new Comment(mResponseProto.getProtoBuf(COMMENT, idx));
    }

    public long getNumTotalComments() {
        return mResponseProto.getLong(NUM_TOTAL_COMMENTS);
    }

    public boolean hasSelfComment() {
        return mResponseProto.has(SELF_COMMENT);
    }

    /**
     * Check hasSelfComment first, because this builds a Comment whether or not field 3 is set.
     */
    public Comment getSelfComment() {
        return new Comment(mResponseProto.getProtoBuf(SELF_COMMENT));
    }
}
