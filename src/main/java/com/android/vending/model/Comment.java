/*
 * Wraps one comment proto and reads or writes its fields by number: body 1, rating 2, creator name
 * 3, creation time 4, creator id 5. Only body and rating have setters. Each has method reports
 * whether its field is present, which the getters alone don't tell.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 *  Class to represent a single comment, a thin wrapper over the underlying
 *  proto
 */
public class Comment {

    ProtoBuf mCommentProto;

    public Comment() {
        mCommentProto = new ProtoBuf(ApiDefsMessageTypes.EXTERNAL_COMMENT_PROTO);
    }

    public Comment(ProtoBuf commentProto) {
        // Rejects a proto of any other message type, so every field number used here refers to the
        // comment layout.
        if (!commentProto.getType().equals(ApiDefsMessageTypes.EXTERNAL_COMMENT_PROTO)) {
            throw new AssertionError();
        }
        mCommentProto = commentProto;
    }

    // Accessors and Mutators
    public String getBody() {
        return mCommentProto.getString(1);
    }

    public void setBody(String commentBody) {
        mCommentProto.setString(1, commentBody);
    }

    public boolean hasBody() {
        return mCommentProto.has(1);
    }

    public int getRating() {
        return mCommentProto.getInt(2);
    }

    public void setRating(int rating) {
        mCommentProto.setInt(2, rating);
    }

    public boolean hasRating() {
        return mCommentProto.has(2);
    }

    public String getCreatorName() {
        return mCommentProto.getString(3);
    }

    public boolean hasCreatorName() {
        return mCommentProto.has(3);
    }

    public Long getCreationTime() {
        return mCommentProto.getLong(4);
    }

    public boolean hasCreationTime() {
        return mCommentProto.has(4);
    }

    public String getCreatorId() {
        return mCommentProto.getString(5);
    }

    public boolean hasCreatorId() {
        return mCommentProto.has(5);
    }

    /**
     * Returns the wrapped proto itself, so values written by setBody and setRating appear in it.
     */
    public ProtoBuf getProto() {
        return mCommentProto;
    }

}
