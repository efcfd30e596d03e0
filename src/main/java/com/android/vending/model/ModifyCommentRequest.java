package com.android.vending.model;

import com.android.vending.R;
import com.google.common.io.protocol.ProtoBuf;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a ModifyCommentRequest instance.
 */
public class ModifyCommentRequest extends BaseRequest {

    /**
     * Report categories a user can pick when flagging an asset. Each pairs the wire value sent in
     * field 5 with the radio button that selects it.
     */
    public enum FlagType {

        SEXUAL_CONTENT(1, R.id.sexual_content),

        GRAPHIC_VIOLENCE(2, R.id.graphic_violence),

        HATEFUL_CONTENT(3, R.id.hateful_content),

        /**
         * Only constants given a prompt resource make the user type a comment. The others use the
         * two-argument constructor and get no prompt.
         */
        HARMFUL_TO_DEVICE(4, R.id.harmful_to_device, R.string.flag_harmful_prompt),

        OTHER_OBJECTION(5, R.id.other_objection, R.string.flag_other_concern_prompt);

        /**
         * The value of this constant specifies that no resource string exists
         * for this instance.
         */
        private static final int INVALID_STRING_RES_ID = -1;

        private int mFlagRpcId;

        private int mFlagRadioId;

        private int mFlagPromptStringResId;

        /**
         * Flag types that are only offered when the user owns the asset.
         */
        public static EnumSet<FlagType> SHOW_ONLY_IF_OWNED = EnumSet.of(HARMFUL_TO_DEVICE);

        private FlagType(int flagRpcId, int flagStringResId) {
            // Marks the prompt as absent, so requireUserComment() returns false for this constant.
            this(flagRpcId, flagStringResId, INVALID_STRING_RES_ID);
        }

        private FlagType(int flagRpcId, int flagStringResId, int flagPromptStringResId) {
            mFlagRpcId = flagRpcId;
            mFlagRadioId = flagStringResId;
            mFlagPromptStringResId = flagPromptStringResId;
        }

        /**
         * Returns the RPC ID corresponding to this flag type.
         */
        public int flagRpcId() {
            return mFlagRpcId;
        }

        /**
         * Returns the resource ID to reference the radio button corresponding
         * to this flag type.
         */
        public int flagRadioButtonId() {
            return mFlagRadioId;
        }

        /**
         * Returns true if this flag type requires the user to enter a comment.
         */
        public boolean requireUserComment() {
            return mFlagPromptStringResId != INVALID_STRING_RES_ID;
        }

        /**
         * Returns the resource ID to reference the prompt message for the entry
         * box. Returns -1 if there is no prompt message.
         */
        public int flagPromptStringResId() {
            return mFlagPromptStringResId;
        }

        /**
         * Returns the flag type associated with the specified radio button ID.
         */
        public static FlagType forRadioId(int radioButtonId) {
            // Returns null for a radio ID that no constant uses.
            return RADIO_MAP.get(radioButtonId);
        }

        /**
         * The map is filled by the static block below, which runs after all constants exist. Radio
         * IDs must be unique, since a duplicate would leave only the later constant reachable.
         */
        private static final Map<Integer, FlagType> RADIO_MAP = new HashMap<Integer, FlagType>();

        static {
            for (FlagType flag : FlagType.values()) {
                RADIO_MAP.put(flag.mFlagRadioId, flag);
            }
        }
    }

    public ModifyCommentRequest() {
        super(6);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.MODIFY_COMMENT_REQUEST_PROTO);
    }

    public String getAssetId() {
        return mRequestProto.getString(1);
    }

    public void setAssetId(String assetId) {
        // Null is rejected here, while the other setters pass their values straight to the proto.
        if (assetId == null) {
            throw new IllegalArgumentException("Asset ID cannot be null");
        }
        mRequestProto.setString(1, assetId);
    }

    public boolean hasAssetId() {
        return mRequestProto.has(1);
    }

    public void setComment(Comment comment) {
        // A null comment fails on getProto(), and nothing is written.
        mRequestProto.setProtoBuf(2, comment.getProto());
    }

    public boolean hasComment() {
        return mRequestProto.has(2);
    }

    public void setDeleteComment(boolean delete) {
        mRequestProto.setBool(3, delete);
    }

    public void setFlagAsset(boolean flag) {
        mRequestProto.setBool(4, flag);
    }

    public void setFlagType(FlagType flagType) {
        // Only the RPC ID goes on the wire. A null flag type fails on this call.
        mRequestProto.setInt(5, flagType.flagRpcId());
    }

    public void setFlagMessage(String flagMessage) {
        mRequestProto.setString(6, flagMessage);
    }

    public void setNonFlagFlow(boolean nonFlagFlow) {
        mRequestProto.setBool(7, nonFlagFlow);
    }
}
