/*
 * Builds a protocol-buffer request that reports why an asset was uninstalled, with the asset id in
 * field 1 and the reason's numeric code in field 2. The nested Reason enum fills a static map from
 * radio-button id to constant once, when the enum initializes. A UI selection can then be turned
 * into a Reason with forRadioId and passed to setReason.
 */
package com.android.vending.model;

import com.android.vending.R;
import com.google.common.io.protocol.ProtoBuf;

import java.util.HashMap;
import java.util.Map;

/**
 * A Request for reporting why an asset was uninstalled.
 */
public class UninstallReasonRequest extends BaseRequest {

    /* Supported uninstall reasons. */
    public enum Reason {
        DONT_USE(0, R.id.uninstall_reason_not_use),
        NEED_STORAGE(1, R.id.uninstall_reason_storage),
        DEFECTIVE(2, R.id.uninstall_reason_defective),
        NOT_SAY(3, R.id.uninstall_reason_not_say),
        MALICIOUS(4, R.id.uninstall_reason_malicious);


        private static Map<Integer, Reason> RADIO_MAP = new HashMap<Integer, Reason>();

        /* Create static map for looking up reasons. */
        static {
            Reason[] reasons = Reason.values();
            for (Reason reason : reasons) {
                RADIO_MAP.put(reason.mRadioId, reason);
            }
        }

        /**
         * Gets the Reason value for the associated radio button id if known.
         */
        public static Reason forRadioId(int id) {
            // Returns null for an id that matches no constant, and setReason throws on null, so
            // callers must check the result.
            return RADIO_MAP.get(id);
        }


        private int mValue;
        private int mRadioId;

        public int getRpcId() {
            return mValue;
        }

        /**
         * The second argument is stored as mRadioId, which is the key for forRadioId.
         */
        private Reason(int value, int flagStringResId) {
            mValue = value;
            mRadioId = flagStringResId;
        }
    }

    public UninstallReasonRequest() {
        super(16);
        mRequestProto = new ProtoBuf(
                ApiDefsMessageTypes.UNINSTALL_REASON_REQUEST_PROTO);
    }

    public String getAssetId() {
        return mRequestProto.getString(1);
    }

    public void setAssetId(String assetId) {
        if (assetId == null) {
            throw new IllegalArgumentException("Asset ID cannot be null");
        }
        mRequestProto.setString(1, assetId);
    }

    public boolean hasAssetId() {
        return mRequestProto.has(1);
    }

    public void setReason(Reason rsn) {
        if (rsn == null) {
            throw new IllegalArgumentException("reason cannot be null");
        }
        // Writes the RPC value rather than the ordinal or radio id; for example, MALICIOUS puts 4
        // into field 2.
        mRequestProto.setInt(2, rsn.getRpcId());
    }
}
