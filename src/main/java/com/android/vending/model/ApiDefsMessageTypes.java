/*
 * Builds the API's whole message schema once, when the class is initialized: first one
 * ProtoBufType per message, then the fields of each, added through chained addElement calls that
 * take a kind, a field number and, for nested messages, the child type. A request envelope carries
 * shared properties and repeated single requests, each with one kind-specific sub-message. The
 * response envelope mirrors this with single responses, which may also carry prefetched
 * request/answer pairs. The class only holds constants and cannot be instantiated.
 */
package com.android.vending.model;

import com.google.common.io.protocol.ProtoBufType;

/**
 * Message schemas of the API. Each public constant is named after its field, so a type name read
 * from a stream or the cache resolves to the same instance through ApiDefsMessageTypesRegistry.
 * The registry walks field numbers from 1 without a visited set, so the types on a cycle
 * (CATEGORY_PROTO, SINGLE_RESPONSE_PROTO) leave field 1 undefined; SINGLE_REQUEST_PROTO as well.
 * Fields are added in the static block, after every type exists.
 */
public final class ApiDefsMessageTypes {

    // Value kinds as tagged in a ProtoBuf stream; ProtoBufType keeps but does not consult them.
    private static final int STRING = 1;
    private static final int INT = 2;
    private static final int LONG = 3;
    private static final int BOOL = 4;
    private static final int BYTES = 5;
    /**
     * MESSAGE elements are the only ones given a nested ProtoBufType as the third argument; every
     * other kind passes null.
     */
    private static final int MESSAGE = 6;
    /**
     * A flag bit rather than a kind: 0x400 lies above every kind value from 1 to 6, so REPEATED |
     * MESSAGE (0x406) keeps both the repeat flag and MESSAGE.
     */
    private static final int REPEATED = 0x400;

    /**
     * Envelope types: REQUEST_PROTO and RESPONSE_PROTO are the outermost messages, and every other
     * type below is reached through SINGLE_REQUEST_PROTO or SINGLE_RESPONSE_PROTO.
     */
    public static final ProtoBufType REQUEST_PROTO = new ProtoBufType("REQUEST_PROTO");
    public static final ProtoBufType REQUEST_PROPERTIES_PROTO = new ProtoBufType("REQUEST_PROPERTIES_PROTO");
    public static final ProtoBufType SINGLE_REQUEST_PROTO = new ProtoBufType("SINGLE_REQUEST_PROTO");
    public static final ProtoBufType REQUEST_SPECIFIC_PROPERTIES_PROTO = new ProtoBufType("REQUEST_SPECIFIC_PROPERTIES_PROTO");
    public static final ProtoBufType RESPONSE_PROTO = new ProtoBufType("RESPONSE_PROTO");
    public static final ProtoBufType SINGLE_RESPONSE_PROTO = new ProtoBufType("SINGLE_RESPONSE_PROTO");
    public static final ProtoBufType RESPONSE_PROPERTIES_PROTO = new ProtoBufType("RESPONSE_PROPERTIES_PROTO");
    /**
     * PREFETCHED_BUNDLE_PROTO is referenced from SINGLE_RESPONSE_PROTO and itself holds
     * SINGLE_REQUEST_PROTO and SINGLE_RESPONSE_PROTO; a type declared later would still be null if
     * a field initializer referred to it earlier, so all types must be constructed before any
     * element is added.
     */
    public static final ProtoBufType PREFETCHED_BUNDLE_PROTO = new ProtoBufType("PREFETCHED_BUNDLE_PROTO");

    /**
     * Asset types: the list query and its answer, one listed asset with its nested purchase and
     * extended info, and the fetch of one asset for install.
     */
    public static final ProtoBufType ASSETS_REQUEST_PROTO = new ProtoBufType("ASSETS_REQUEST_PROTO");
    public static final ProtoBufType ASSETS_RESPONSE_PROTO = new ProtoBufType("ASSETS_RESPONSE_PROTO");
    public static final ProtoBufType EXTERNAL_ASSET_PROTO = new ProtoBufType("EXTERNAL_ASSET_PROTO");
    public static final ProtoBufType EXTERNAL_ASSET_PURCHASE_INFO_PROTO = new ProtoBufType("EXTERNAL_ASSET_PURCHASE_INFO_PROTO");
    public static final ProtoBufType EXTERNAL_ASSET_EXTENDED_INFO_PROTO = new ProtoBufType("EXTERNAL_ASSET_EXTENDED_INFO_PROTO");
    public static final ProtoBufType GET_ASSET_REQUEST_PROTO = new ProtoBufType("GET_ASSET_REQUEST_PROTO");
    public static final ProtoBufType GET_ASSET_RESPONSE_PROTO = new ProtoBufType("GET_ASSET_RESPONSE_PROTO");
    public static final ProtoBufType INSTALL_ASSET_PROTO = new ProtoBufType("INSTALL_ASSET_PROTO");

    /**
     * Category types come in two shapes: a nested tree through CATEGORY_PROTO and a flat list
     * through SUB_CATEGORY_PROTO.
     */
    public static final ProtoBufType CATEGORY_PROTO = new ProtoBufType("CATEGORY_PROTO");
    public static final ProtoBufType GET_CATEGORIES_REQUEST_PROTO = new ProtoBufType("GET_CATEGORIES_REQUEST_PROTO");
    public static final ProtoBufType GET_CATEGORIES_RESPONSE_PROTO = new ProtoBufType("GET_CATEGORIES_RESPONSE_PROTO");
    public static final ProtoBufType GET_SUB_CATEGORIES_REQUEST_PROTO = new ProtoBufType("GET_SUB_CATEGORIES_REQUEST_PROTO");
    public static final ProtoBufType GET_SUB_CATEGORIES_RESPONSE_PROTO = new ProtoBufType("GET_SUB_CATEGORIES_RESPONSE_PROTO");
    public static final ProtoBufType SUB_CATEGORY_PROTO = new ProtoBufType("SUB_CATEGORY_PROTO");
    public static final ProtoBufType GET_IMAGE_REQUEST_PROTO = new ProtoBufType("GET_IMAGE_REQUEST_PROTO");
    public static final ProtoBufType GET_IMAGE_RESPONSE_PROTO = new ProtoBufType("GET_IMAGE_RESPONSE_PROTO");

    public static final ProtoBufType COMMENTS_REQUEST_PROTO = new ProtoBufType("COMMENTS_REQUEST_PROTO");
    public static final ProtoBufType COMMENTS_RESPONSE_PROTO = new ProtoBufType("COMMENTS_RESPONSE_PROTO");
    public static final ProtoBufType EXTERNAL_COMMENT_PROTO = new ProtoBufType("EXTERNAL_COMMENT_PROTO");
    public static final ProtoBufType MODIFY_COMMENT_REQUEST_PROTO = new ProtoBufType("MODIFY_COMMENT_REQUEST_PROTO");
    /**
     * Gets no elements in the static block, so a modify-comment answer has no kind-specific
     * fields; ModifyCommentService pairs it with a bare BaseResponse.
     */
    public static final ProtoBufType MODIFY_COMMENT_RESPONSE_PROTO = new ProtoBufType("MODIFY_COMMENT_RESPONSE_PROTO");
    public static final ProtoBufType RATE_COMMENT_REQUEST_PROTO = new ProtoBufType("RATE_COMMENT_REQUEST_PROTO");
    /**
     * Also left without fields; RateCommentService passes it to its anonymous BaseResponse.
     */
    public static final ProtoBufType RATE_COMMENT_RESPONSE_PROTO = new ProtoBufType("RATE_COMMENT_RESPONSE_PROTO");
    public static final ProtoBufType UNINSTALL_REASON_REQUEST_PROTO = new ProtoBufType("UNINSTALL_REASON_REQUEST_PROTO");
    /**
     * Likewise field-less, and used by UninstallReasonService in the same way.
     */
    public static final ProtoBufType UNINSTALL_REASON_RESPONSE_PROTO = new ProtoBufType("UNINSTALL_REASON_RESPONSE_PROTO");
    public static final ProtoBufType CONTENT_SYNC_REQUEST_PROTO = new ProtoBufType("CONTENT_SYNC_REQUEST_PROTO");
    public static final ProtoBufType ASSET_INSTALL_STATE_PROTO = new ProtoBufType("ASSET_INSTALL_STATE_PROTO");
    public static final ProtoBufType CHECK_LICENSE_REQUEST_PROTO = new ProtoBufType("CHECK_LICENSE_REQUEST_PROTO");
    public static final ProtoBufType CHECK_LICENSE_RESPONSE_PROTO = new ProtoBufType("CHECK_LICENSE_RESPONSE_PROTO");

    /**
     * GET_CARRIER_INFO_REQUEST_PROTO is never given fields, so that request's sub-message has no
     * content of its own.
     */
    public static final ProtoBufType GET_CARRIER_INFO_REQUEST_PROTO = new ProtoBufType("GET_CARRIER_INFO_REQUEST_PROTO");
    public static final ProtoBufType GET_CARRIER_INFO_RESPONSE_PROTO = new ProtoBufType("GET_CARRIER_INFO_RESPONSE_PROTO");
    public static final ProtoBufType GET_MARKET_METADATA_REQUEST_PROTO = new ProtoBufType("GET_MARKET_METADATA_REQUEST_PROTO");
    public static final ProtoBufType DEVICE_CONFIGURATION_PROTO = new ProtoBufType("DEVICE_CONFIGURATION_PROTO");
    public static final ProtoBufType GET_MARKET_METADATA_RESPONSE_PROTO = new ProtoBufType("GET_MARKET_METADATA_RESPONSE_PROTO");
    public static final ProtoBufType BILLING_PARAMETER_PROTO = new ProtoBufType("BILLING_PARAMETER_PROTO");

    /**
     * Billing types: metadata with countries, the purchase order and purchase post requests with
     * their instruments and credentials, purchase info for display, and refunds.
     */
    public static final ProtoBufType PURCHASE_METADATA_REQUEST_PROTO = new ProtoBufType("PURCHASE_METADATA_REQUEST_PROTO");
    public static final ProtoBufType PURCHASE_METADATA_RESPONSE_PROTO = new ProtoBufType("PURCHASE_METADATA_RESPONSE_PROTO");
    public static final ProtoBufType BILLING_COUNTRIES_PROTO = new ProtoBufType("BILLING_COUNTRIES_PROTO");
    public static final ProtoBufType BILLING_COUNTRY_PROTO = new ProtoBufType("BILLING_COUNTRY_PROTO");
    public static final ProtoBufType PURCHASE_ORDER_REQUEST_PROTO = new ProtoBufType("PURCHASE_ORDER_REQUEST_PROTO");
    public static final ProtoBufType CARRIER_BILLING_CREDENTIALS_PROTO = new ProtoBufType("CARRIER_BILLING_CREDENTIALS_PROTO");
    public static final ProtoBufType PURCHASE_ORDER_RESPONSE_PROTO = new ProtoBufType("PURCHASE_ORDER_RESPONSE_PROTO");
    public static final ProtoBufType PURCHASE_POST_REQUEST_PROTO = new ProtoBufType("PURCHASE_POST_REQUEST_PROTO");
    public static final ProtoBufType PURCHASE_POST_INSTRUMENT_PROTO = new ProtoBufType("PURCHASE_POST_INSTRUMENT_PROTO");
    /**
     * Unlike the other constants, this one and its name string have no _PROTO suffix, so a lookup
     * by name must use EXTERNAL_CREDIT_CARD exactly.
     */
    public static final ProtoBufType EXTERNAL_CREDIT_CARD = new ProtoBufType("EXTERNAL_CREDIT_CARD");
    public static final ProtoBufType CARRIER_BILLING_INSTRUMENT_PROTO = new ProtoBufType("CARRIER_BILLING_INSTRUMENT_PROTO");
    public static final ProtoBufType PURCHASE_POST_RESPONSE_PROTO = new ProtoBufType("PURCHASE_POST_RESPONSE_PROTO");
    public static final ProtoBufType PURCHASE_INFO_PROTO = new ProtoBufType("PURCHASE_INFO_PROTO");
    public static final ProtoBufType BILLING_INSTRUMENTS_PROTO = new ProtoBufType("BILLING_INSTRUMENTS_PROTO");
    public static final ProtoBufType BILLING_INSTRUMENT_PROTO = new ProtoBufType("BILLING_INSTRUMENT_PROTO");
    public static final ProtoBufType PURCHASE_CART_INFO_PROTO = new ProtoBufType("PURCHASE_CART_INFO_PROTO");
    public static final ProtoBufType REFUND_REQUEST_PROTO = new ProtoBufType("REFUND_REQUEST_PROTO");
    public static final ProtoBufType REFUND_RESPONSE_PROTO = new ProtoBufType("REFUND_RESPONSE_PROTO");

    static {
        // Field numbers here come from RequestProto constants; REQUEST is REPEATED | MESSAGE, so
        // one envelope holds a single properties message shared by any number of
        // SINGLE_REQUEST_PROTO entries.
        REQUEST_PROTO
                .addElement(MESSAGE, RequestProto.REQUEST_PROPERTIES, REQUEST_PROPERTIES_PROTO)
                .addElement(REPEATED | MESSAGE, RequestProto.REQUEST, SINGLE_REQUEST_PROTO);
        // Values sent once per envelope: thirteen fields numbered 1 to 13 without gaps, all
        // strings except the boolean at 2 and the int at 3.
        REQUEST_PROPERTIES_PROTO
                .addElement(STRING, 1, null) // auth token
                .addElement(BOOL, 2, null) // secure token
                .addElement(INT, 3, null) // software version
                .addElement(STRING, 4, null) // aid
                .addElement(STRING, 5, null) // device:sdk
                .addElement(STRING, 6, null) // language
                .addElement(STRING, 7, null) // country
                .addElement(STRING, 8, null) // operator name
                .addElement(STRING, 9, null) // SIM operator name
                .addElement(STRING, 10, null) // operator numeric
                .addElement(STRING, 11, null) // SIM operator numeric
                .addElement(STRING, 12, null) // client id
                .addElement(STRING, 13, null); // logging id
        // Each kind of call has its own optional sub-message field here, every number taken from
        // SingleRequestProto. Every kind listed except content sync has a response field of the
        // same kind in SINGLE_RESPONSE_PROTO, so a new request kind needs a constant there, a
        // ProtoBufType above and an element in both lists.
        SINGLE_REQUEST_PROTO
                .addElement(MESSAGE, SingleRequestProto.REQUEST_SPECIFIC_PROPERTIES,
                        REQUEST_SPECIFIC_PROPERTIES_PROTO)
                .addElement(MESSAGE, SingleRequestProto.ASSET_REQUEST, ASSETS_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.COMMENTS_REQUEST, COMMENTS_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.MODIFY_COMMENT_REQUEST,
                        MODIFY_COMMENT_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.PURCHASE_POST_REQUEST,
                        PURCHASE_POST_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.PURCHASE_ORDER_REQUEST,
                        PURCHASE_ORDER_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.CONTENT_SYNC_REQUEST,
                        CONTENT_SYNC_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.GET_ASSET_REQUEST, GET_ASSET_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.GET_IMAGE_REQUEST, GET_IMAGE_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.REFUND_REQUEST, REFUND_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.PURCHASE_METADATA_REQUEST,
                        PURCHASE_METADATA_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.SUB_CATEGORIES_REQUEST,
                        GET_SUB_CATEGORIES_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.UNINSTALL_REASON_REQUEST,
                        UNINSTALL_REASON_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.RATE_COMMENT_REQUEST,
                        RATE_COMMENT_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.CHECK_LICENSE_REQUEST,
                        CHECK_LICENSE_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.GET_MARKET_METADATA_REQUEST,
                        GET_MARKET_METADATA_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.GET_CATEGORIES_REQUEST,
                        GET_CATEGORIES_REQUEST_PROTO)
                .addElement(MESSAGE, SingleRequestProto.GET_CARRIER_INFO_REQUEST,
                        GET_CARRIER_INFO_REQUEST_PROTO);
        // The etag sent here pairs with the etag returned at field 3 of RESPONSE_PROPERTIES_PROTO.
        REQUEST_SPECIFIC_PROPERTIES_PROTO
                .addElement(STRING, 1, null); // if-none-match etag

        // The response envelope has no shared properties: each SINGLE_RESPONSE_PROTO entry carries
        // its own RESPONSE_PROPERTIES_PROTO.
        RESPONSE_PROTO
                .addElement(REPEATED | MESSAGE, ResponseProto.RESPONSE, SINGLE_RESPONSE_PROTO);
        // Mirrors SINGLE_REQUEST_PROTO with one optional sub-message per kind of answer, plus the
        // properties and a repeated PREFETCHED_BUNDLE_PROTO whose number comes from
        // ResponseProto.RESPONSE_PREFETCHED_BUNDLE. Because a bundle again holds a
        // SINGLE_RESPONSE_PROTO, this type is recursive.
        SINGLE_RESPONSE_PROTO
                .addElement(MESSAGE, SingleResponseProto.RESPONSE_PROPERTIES,
                        RESPONSE_PROPERTIES_PROTO)
                .addElement(MESSAGE, SingleResponseProto.ASSETS_RESPONSE, ASSETS_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.COMMENTS_RESPONSE, COMMENTS_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.MODIFY_COMMENT_RESPONSE,
                        MODIFY_COMMENT_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.PURCHASE_POST_RESPONSE,
                        PURCHASE_POST_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.PURCHASE_ORDER_RESPONSE,
                        PURCHASE_ORDER_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.GET_ASSET_RESPONSE,
                        GET_ASSET_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.GET_IMAGE_RESPONSE,
                        GET_IMAGE_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.REFUND_RESPONSE, REFUND_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.PURCHASE_METADATA_RESPONSE,
                        PURCHASE_METADATA_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.SUB_CATEGORIES_RESPONSE,
                        GET_SUB_CATEGORIES_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.UNINSTALL_REASON_RESPONSE,
                        UNINSTALL_REASON_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.RATE_COMMENT_RESPONSE,
                        RATE_COMMENT_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.CHECK_LICENSE_RESPONSE,
                        CHECK_LICENSE_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.GET_MARKET_METADATA_RESPONSE,
                        GET_MARKET_METADATA_RESPONSE_PROTO)
                .addElement(REPEATED | MESSAGE, ResponseProto.RESPONSE_PREFETCHED_BUNDLE,
                        PREFETCHED_BUNDLE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.GET_CATEGORIES_RESPONSE,
                        GET_CATEGORIES_RESPONSE_PROTO)
                .addElement(MESSAGE, SingleResponseProto.GET_CARRIER_INFO_RESPONSE,
                        GET_CARRIER_INFO_RESPONSE_PROTO);
        // Numbers run from 1 to 4 and then 6, with no field 5; the two max-age values and the
        // result and server version are all INT.
        RESPONSE_PROPERTIES_PROTO
                .addElement(INT, 1, null) // result
                .addElement(INT, 2, null) // max age (s)
                .addElement(STRING, 3, null) // etag
                .addElement(INT, 4, null) // server version
                .addElement(INT, 6, null); // max age consumable (s)
        // Pairs a SINGLE_REQUEST_PROTO at 1 with a SINGLE_RESPONSE_PROTO at 2; since a single
        // response holds repeated bundles, bundles can nest as deep as the stream goes.
        PREFETCHED_BUNDLE_PROTO
                .addElement(MESSAGE, 1, SINGLE_REQUEST_PROTO)
                .addElement(MESSAGE, 2, SINGLE_RESPONSE_PROTO);

        // Selects assets by type, query, category or explicit ids: ASSET_ID and
        // PENDING_DOWNLOAD_ASSET_ID are repeated strings so one request can name many assets,
        // START_INDEX and NUM_ENTRIES are LONG paging values, and the rest are single flags, ints
        // or strings.
        ASSETS_REQUEST_PROTO
                .addElement(INT, AssetsRequestProto.ASSET_TYPE, null)
                .addElement(STRING, AssetsRequestProto.QUERY, null)
                .addElement(STRING, AssetsRequestProto.CATEGORY_ID, null)
                .addElement(REPEATED | STRING, AssetsRequestProto.ASSET_ID, null)
                .addElement(BOOL, AssetsRequestProto.RETRIEVE_VENDING_HISTORY, null)
                .addElement(BOOL, AssetsRequestProto.RETRIEVE_EXTENDED_INFO, null)
                .addElement(INT, AssetsRequestProto.SORT_ORDER, null)
                .addElement(LONG, AssetsRequestProto.START_INDEX, null)
                .addElement(LONG, AssetsRequestProto.NUM_ENTRIES, null)
                .addElement(INT, AssetsRequestProto.VIEW_FILTER, null)
                .addElement(STRING, AssetsRequestProto.RANKING_TYPE, null)
                .addElement(BOOL, AssetsRequestProto.RETRIEVE_CARRIER_CHANNEL, null)
                .addElement(REPEATED | STRING, AssetsRequestProto.PENDING_DOWNLOAD_ASSET_ID, null)
                .addElement(BOOL, AssetsRequestProto.RECONSTRUCT_VENDING_HISTORY, null);
        // A repeated list of EXTERNAL_ASSET_PROTO plus NUM_TOTAL_ENTRIES as a LONG, so a page of
        // assets comes with a separate total count.
        ASSETS_RESPONSE_PROTO
                .addElement(REPEATED | MESSAGE, AssetsResponseProto.ASSET, EXTERNAL_ASSET_PROTO)
                .addElement(LONG, AssetsResponseProto.NUM_TOTAL_ENTRIES, null);
        // One listed asset in sixteen fields, two of them nested messages, PURCHASE_INFORMATION
        // and EXTENDED_INFO. The same type is the purchased asset at field 2 of
        // PURCHASE_ORDER_RESPONSE_PROTO, so a field added here appears in both answers.
        EXTERNAL_ASSET_PROTO
                .addElement(STRING, ExternalAssetProto.ID, null)
                .addElement(STRING, ExternalAssetProto.TITLE, null)
                .addElement(INT, ExternalAssetProto.ASSET_TYPE, null)
                .addElement(STRING, ExternalAssetProto.OWNER, null)
                .addElement(STRING, ExternalAssetProto.VERSION, null)
                .addElement(STRING, ExternalAssetProto.PRICE, null)
                .addElement(STRING, ExternalAssetProto.AVERAGE_RATING, null)
                .addElement(INT, ExternalAssetProto.NUM_RATINGS, null)
                .addElement(MESSAGE, ExternalAssetProto.PURCHASE_INFORMATION,
                        EXTERNAL_ASSET_PURCHASE_INFO_PROTO)
                .addElement(MESSAGE, ExternalAssetProto.EXTENDED_INFO,
                        EXTERNAL_ASSET_EXTENDED_INFO_PROTO)
                .addElement(STRING, ExternalAssetProto.OWNER_ID, null)
                .addElement(STRING, ExternalAssetProto.PACKAGE_NAME, null)
                .addElement(INT, ExternalAssetProto.VERSION_CODE, null)
                .addElement(BOOL, ExternalAssetProto.BUNDLED_ASSET, null)
                .addElement(STRING, ExternalAssetProto.PRICE_CURRENCY, null)
                .addElement(LONG, ExternalAssetProto.PRICE_MICROS, null);
        // Both purchase times are LONG; this message appears only once in EXTERNAL_ASSET_PROTO,
        // and its field numbers also come from ExternalAssetProto.
        EXTERNAL_ASSET_PURCHASE_INFO_PROTO
                .addElement(LONG, ExternalAssetProto.PURCHASE_INFORMATION_PURCHASE_TIME, null)
                .addElement(LONG, ExternalAssetProto.PURCHASE_INFORMATION_REFUND_TIMEOUT_TIME, null);
        // The only repeated field is the list of application permission ids; the installation size
        // is LONG, the screenshot count INT, and the download count travels as a string.
        EXTERNAL_ASSET_EXTENDED_INFO_PROTO
                .addElement(STRING, ExternalAssetProto.EXTENDED_INFO_DESCRIPTION, null)
                .addElement(REPEATED | STRING,
                        ExternalAssetProto.EXTENDED_INFO_APPLICATION_PERMISSION_ID, null)
                .addElement(LONG, ExternalAssetProto.EXTENDED_INFO_REQUIRED_INSTALLATION_SIZE, null)
                .addElement(STRING, ExternalAssetProto.EXTENDED_INFO_CATEGORY, null)
                .addElement(BOOL, ExternalAssetProto.EXTENDED_INFO_FORWARD_LOCKED, null)
                .addElement(STRING, ExternalAssetProto.EXTENDED_INFO_CONTACT_EMAIL, null)
                .addElement(BOOL, ExternalAssetProto.EXTENDED_INFO_EVER_INSTALLED_BY_USER, null)
                .addElement(STRING, ExternalAssetProto.EXTENDED_INFO_DOWNLOAD_COUNT_STRING, null)
                .addElement(STRING, ExternalAssetProto.EXTENDED_INFO_CONTACT_PHONE, null)
                .addElement(STRING, ExternalAssetProto.EXTENDED_INFO_CONTACT_WEBSITE, null)
                .addElement(BOOL, ExternalAssetProto.EXTENDED_INFO_NEXT_PURCHASE_REFUNDABLE, null)
                .addElement(INT, ExternalAssetProto.EXTENDED_INFO_NUM_SCREENSHOTS, null)
                .addElement(STRING, ExternalAssetProto.EXTENDED_INFO_PROMOTIONAL_DESCRIPTION, null)
                .addElement(STRING, ExternalAssetProto.EXTENDED_INFO_MIN_ANDROID_VERSION, null)
                .addElement(STRING, ExternalAssetProto.EXTENDED_INFO_CATALOG_TYPE, null)
                .addElement(STRING, ExternalAssetProto.EXTENDED_INFO_INSTALL_TARGET, null)
                .addElement(STRING, ExternalAssetProto.EXTENDED_INFO_OBB_URL, null)
                .addElement(BOOL, ExternalAssetProto.EXTENDED_INFO_VERIFIED, null);
        // Asks for one asset by a single string id; the answer wraps the install data in one
        // nested INSTALL_ASSET_PROTO.
        GET_ASSET_REQUEST_PROTO
                .addElement(STRING, 1, null); // asset id
        GET_ASSET_RESPONSE_PROTO
                .addElement(MESSAGE, GetAssetResponseProto.INSTALL_ASSET, INSTALL_ASSET_PROTO);
        // Ten fields: size and refund timeout are LONG, the two lock and security flags BOOL, the
        // rest strings. Asset type is a STRING here but an INT in EXTERNAL_ASSET_PROTO, so values
        // from the two don't compare directly.
        INSTALL_ASSET_PROTO
                .addElement(STRING, GetAssetResponseProto.INSTALL_ASSET_ASSET_ID, null)
                .addElement(STRING, GetAssetResponseProto.INSTALL_ASSET_ASSET_NAME, null)
                .addElement(STRING, GetAssetResponseProto.INSTALL_ASSET_ASSET_TYPE, null)
                .addElement(STRING, GetAssetResponseProto.INSTALL_ASSET_ASSET_PACKAGE, null)
                .addElement(STRING, GetAssetResponseProto.INSTALL_ASSET_BLOB_URL, null)
                .addElement(STRING, GetAssetResponseProto.INSTALL_ASSET_ASSET_SIGNATURE, null)
                .addElement(LONG, GetAssetResponseProto.INSTALL_ASSET_ASSET_SIZE, null)
                .addElement(LONG, GetAssetResponseProto.INSTALL_ASSET_REFUND_TIMEOUT, null)
                .addElement(BOOL, GetAssetResponseProto.INSTALL_ASSET_FORWARD_LOCKED, null)
                .addElement(BOOL, GetAssetResponseProto.INSTALL_ASSET_SECURED, null);

        // Field 8 is a repeated CATEGORY_PROTO inside CATEGORY_PROTO, so a category can hold
        // sub-categories to any depth; the four promoted lists are repeated strings.
        CATEGORY_PROTO
                .addElement(INT, 2, null) // asset type
                .addElement(STRING, 3, null) // category id
                .addElement(STRING, 4, null) // display name
                .addElement(STRING, 5, null) // subtitle
                .addElement(REPEATED | STRING, 6, null) // promoted new
                .addElement(REPEATED | STRING, 7, null) // promoted home
                .addElement(REPEATED | MESSAGE, 8, CATEGORY_PROTO) // sub-categories
                .addElement(REPEATED | STRING, 9, null) // promoted paid
                .addElement(REPEATED | STRING, 10, null); // promoted free
        // One boolean at 1; the answer is a repeated list of top-level CATEGORY_PROTO at field 1,
        // each possibly carrying its own sub-tree.
        GET_CATEGORIES_REQUEST_PROTO
                .addElement(BOOL, 1, null); // prefetch promo data
        GET_CATEGORIES_RESPONSE_PROTO
                .addElement(REPEATED | MESSAGE, 1, CATEGORY_PROTO);
        // Sub-categories are asked for by asset type alone, an INT, and come back as a flat
        // repeated list rather than the nested tree of CATEGORY_PROTO.
        GET_SUB_CATEGORIES_REQUEST_PROTO
                .addElement(INT, 1, null); // asset type
        GET_SUB_CATEGORIES_RESPONSE_PROTO
                .addElement(REPEATED | MESSAGE, 1, SUB_CATEGORY_PROTO);
        // Category id is field 3 here as in CATEGORY_PROTO, but display name is 2 here and 4
        // there, so the two types can't be read with the same field numbers.
        SUB_CATEGORY_PROTO
                .addElement(STRING, 2, null) // display name
                .addElement(STRING, 3, null); // category id
        // IMAGE_USAGE is an INT while IMAGE_ID is a STRING, matching GetImageService, which stores
        // int image ids as strings such as "3".
        GET_IMAGE_REQUEST_PROTO
                .addElement(STRING, GetImageRequestProto.ASSET_ID, null)
                .addElement(INT, GetImageRequestProto.IMAGE_USAGE, null)
                .addElement(STRING, GetImageRequestProto.IMAGE_ID, null);
        // Raw image bytes at 1 and an INT density at 2; GetImageService reads a Bitmap through
        // GetImageResponse and marks an asset ERROR when none comes back.
        GET_IMAGE_RESPONSE_PROTO
                .addElement(BYTES, 1, null) // image data
                .addElement(INT, 2, null); // density

        // One page of comments for an asset: START_INDEX and NUM_ENTRIES are LONG, and the boolean
        // pairs with the single comment at field 3 of COMMENTS_RESPONSE_PROTO.
        COMMENTS_REQUEST_PROTO
                .addElement(STRING, CommentsRequestProto.ASSET_ID, null)
                .addElement(LONG, CommentsRequestProto.START_INDEX, null)
                .addElement(LONG, CommentsRequestProto.NUM_ENTRIES, null)
                .addElement(BOOL, CommentsRequestProto.SHOULD_RETURN_SELF_COMMENT, null);
        // EXTERNAL_COMMENT_PROTO is used twice, as a repeated list at 1 and a single message at 3,
        // with a LONG count at 2 beside the page.
        COMMENTS_RESPONSE_PROTO
                .addElement(REPEATED | MESSAGE, 1, EXTERNAL_COMMENT_PROTO) // comments
                .addElement(LONG, 2, null) // total number of comments
                .addElement(MESSAGE, 3, EXTERNAL_COMMENT_PROTO); // the user's own comment
        // Shared by COMMENTS_RESPONSE_PROTO and MODIFY_COMMENT_REQUEST_PROTO, so a comment is sent
        // in the same shape it is read; rating is INT and creation time LONG.
        EXTERNAL_COMMENT_PROTO
                .addElement(STRING, 1, null) // body
                .addElement(INT, 2, null) // rating
                .addElement(STRING, 3, null) // creator name
                .addElement(LONG, 4, null) // creation time
                .addElement(STRING, 5, null); // creator id
        // The comment's body and rating travel inside the nested EXTERNAL_COMMENT_PROTO at 2, not
        // as fields of this message; the booleans at 3, 4 and 7 and the flag fields at 5 and 6 sit
        // beside it.
        MODIFY_COMMENT_REQUEST_PROTO
                .addElement(STRING, 1, null) // asset id
                .addElement(MESSAGE, 2, EXTERNAL_COMMENT_PROTO)
                .addElement(BOOL, 3, null) // delete
                .addElement(BOOL, 4, null) // flag
                .addElement(INT, 5, null) // flag type
                .addElement(STRING, 6, null) // flag message
                .addElement(BOOL, 7, null); // non-flag flow
        // A comment is named by its asset id plus CREATOR_ID, matching field 5 of
        // EXTERNAL_COMMENT_PROTO, which has no separate comment id; RATING is an INT.
        RATE_COMMENT_REQUEST_PROTO
                .addElement(STRING, RateCommentRequestProto.ASSET_ID, null)
                .addElement(STRING, RateCommentRequestProto.CREATOR_ID, null)
                .addElement(INT, RateCommentRequestProto.RATING, null);
        // A string asset id and an INT reason code; the matching answer type has no fields.
        UNINSTALL_REASON_REQUEST_PROTO
                .addElement(STRING, 1, null) // asset id
                .addElement(INT, 2, null); // reason
        // INCREMENTAL is a BOOL and each asset's install state is a repeated
        // ASSET_INSTALL_STATE_PROTO; SINGLE_RESPONSE_PROTO has no content sync answer field.
        CONTENT_SYNC_REQUEST_PROTO
                .addElement(BOOL, ContentSyncRequestProto.INCREMENTAL, null)
                .addElement(REPEATED | MESSAGE, ContentSyncRequestProto.ASSET_INSTALL_STATE,
                        ASSET_INSTALL_STATE_PROTO);
        // State and both times are LONG; the numbers of this nested type also come from
        // ContentSyncRequestProto.
        ASSET_INSTALL_STATE_PROTO
                .addElement(STRING, ContentSyncRequestProto.ASSET_INSTALL_STATE_ASSET_ID, null)
                .addElement(LONG, ContentSyncRequestProto.ASSET_INSTALL_STATE_ASSET_STATE, null)
                .addElement(LONG, ContentSyncRequestProto.ASSET_INSTALL_STATE_INSTALL_TIME, null)
                .addElement(LONG, ContentSyncRequestProto.ASSET_INSTALL_STATE_UNINSTALL_TIME, null);
        // Version code and nonce are LONG here, while VERSION_CODE in EXTERNAL_ASSET_PROTO is an
        // INT.
        CHECK_LICENSE_REQUEST_PROTO
                .addElement(STRING, 1, null) // package name
                .addElement(LONG, 2, null) // version code
                .addElement(LONG, 3, null); // nonce
        // An INT response code, then the signed data and its signature, both STRING rather than
        // BYTES.
        CHECK_LICENSE_RESPONSE_PROTO
                .addElement(INT, 1, null) // response code
                .addElement(STRING, 2, null) // signed data
                .addElement(STRING, 3, null); // signature

        // Icon and banner arrive as BYTES with a single INT density field; the matching request
        // type has no fields.
        GET_CARRIER_INFO_RESPONSE_PROTO
                .addElement(BOOL, 1, null) // carrier channel enabled
                .addElement(BYTES, 2, null) // icon
                .addElement(BYTES, 3, null) // banner
                .addElement(STRING, 4, null) // subtitle
                .addElement(STRING, 5, null) // title
                .addElement(INT, 6, null); // image density
        // LAST_REQUEST_TIME is a LONG, the device description is a nested
        // DEVICE_CONFIGURATION_PROTO, and DEVICE_ROAMING is a BOOL.
        GET_MARKET_METADATA_REQUEST_PROTO
                .addElement(LONG, GetMarketMetadataRequestProto.LAST_REQUEST_TIME, null)
                .addElement(MESSAGE, GetMarketMetadataRequestProto.DEVICE_CONFIGURATION,
                        DEVICE_CONFIGURATION_PROTO)
                .addElement(BOOL, GetMarketMetadataRequestProto.DEVICE_ROAMING, null);
        // Hardware traits as INT or BOOL values, plus two repeated string lists of system shared
        // libraries and available features.
        DEVICE_CONFIGURATION_PROTO
                .addElement(INT, DeviceConfigurationProto.TOUCH_SCREEN, null)
                .addElement(INT, DeviceConfigurationProto.KEYBOARD, null)
                .addElement(INT, DeviceConfigurationProto.NAVIGATION, null)
                .addElement(INT, DeviceConfigurationProto.SCREEN_LAYOUT, null)
                .addElement(BOOL, DeviceConfigurationProto.HAS_HARD_KEYBOARD, null)
                .addElement(BOOL, DeviceConfigurationProto.HAS_FIVE_WAY_NAVIGATION, null)
                .addElement(INT, DeviceConfigurationProto.SCREEN_DENSITY, null)
                .addElement(INT, DeviceConfigurationProto.GL_ES_VERSION, null)
                .addElement(REPEATED | STRING, DeviceConfigurationProto.SYSTEM_SHARED_LIBRARY, null)
                .addElement(REPEATED | STRING, DeviceConfigurationProto.SYSTEM_AVAILABLE_FEATURE,
                        null);
        // BILLING_PARAMETER is the only repeated field, so one answer can list several
        // BILLING_PARAMETER_PROTO entries beside the client version, URL and two feature flags.
        GET_MARKET_METADATA_RESPONSE_PROTO
                .addElement(INT, GetMarketMetadataResponseProto.LATEST_CLIENT_VERSION_CODE, null)
                .addElement(STRING, GetMarketMetadataResponseProto.LATEST_CLIENT_URL, null)
                .addElement(BOOL, GetMarketMetadataResponseProto.PAID_APPS_ENABLED, null)
                .addElement(REPEATED | MESSAGE, GetMarketMetadataResponseProto.BILLING_PARAMETER,
                        BILLING_PARAMETER_PROTO)
                .addElement(BOOL, GetMarketMetadataResponseProto.COMMENT_POST_ENABLED, null);
        // MNC_MCC and BACKEND_URL are repeated strings, so one entry can cover many network codes
        // and URLs; ICON_ID is a STRING, the same type as the image id of GET_IMAGE_REQUEST_PROTO.
        BILLING_PARAMETER_PROTO
                .addElement(STRING, BillingParameterProto.ID, null)
                .addElement(STRING, BillingParameterProto.NAME, null)
                .addElement(REPEATED | STRING, BillingParameterProto.MNC_MCC, null)
                .addElement(REPEATED | STRING, BillingParameterProto.BACKEND_URL, null)
                .addElement(STRING, BillingParameterProto.ICON_ID, null);

        // The countries sit two levels down: field 1 of the answer holds BILLING_COUNTRIES_PROTO,
        // whose repeated field 2 holds BILLING_COUNTRY_PROTO.
        PURCHASE_METADATA_REQUEST_PROTO
                .addElement(BOOL, PurchaseMetadataRequestProto.RETRIEVE_BILLING_COUNTRIES, null);
        PURCHASE_METADATA_RESPONSE_PROTO
                .addElement(MESSAGE, 1, BILLING_COUNTRIES_PROTO);
        BILLING_COUNTRIES_PROTO
                .addElement(REPEATED | MESSAGE, 2, BILLING_COUNTRY_PROTO);
        // Numbers 3 and 4 continue the 1 and 2 used by the two enclosing messages, so across the
        // three levels each number from 1 to 4 appears once.
        BILLING_COUNTRY_PROTO
                .addElement(STRING, 3, null) // country code
                .addElement(STRING, 4, null); // country name
        // Seven fields from PurchaseOrderRequestProto: five strings, the TOS_ACCEPTED flag and the
        // nested CARRIER_BILLING_CREDENTIALS_PROTO.
        PURCHASE_ORDER_REQUEST_PROTO
                .addElement(STRING, PurchaseOrderRequestProto.GAIA_AUTH_TOKEN, null)
                .addElement(STRING, PurchaseOrderRequestProto.ASSET_ID, null)
                .addElement(STRING, PurchaseOrderRequestProto.TRANSACTION_ID, null)
                .addElement(STRING, PurchaseOrderRequestProto.BILLING_INSTRUMENT_ID, null)
                .addElement(BOOL, PurchaseOrderRequestProto.TOS_ACCEPTED, null)
                .addElement(MESSAGE, PurchaseOrderRequestProto.CARRIER_BILLING_CREDENTIALS,
                        CARRIER_BILLING_CREDENTIALS_PROTO)
                .addElement(STRING, PurchaseOrderRequestProto.EXISTING_ORDER_ID, null);
        // Credentials as a STRING at 1 with a LONG expiration at 2.
        CARRIER_BILLING_CREDENTIALS_PROTO
                .addElement(STRING, 1, null) // credentials
                .addElement(LONG, 2, null); // expiration time
        // The purchased asset at 2 reuses EXTERNAL_ASSET_PROTO, so it has the same layout as an
        // asset list entry.
        PURCHASE_ORDER_RESPONSE_PROTO
                .addElement(INT, 1, null) // purchase result
                .addElement(MESSAGE, 2, EXTERNAL_ASSET_PROTO); // purchased asset
        // This message uses 1 to 3, 7 and 8, and the nested PURCHASE_POST_INSTRUMENT_PROTO at 4
        // uses 5, 6 and 9, so across the two each number from 1 to 9 appears once.
        PURCHASE_POST_REQUEST_PROTO
                .addElement(STRING, 1, null) // auth token
                .addElement(STRING, 2, null) // asset id
                .addElement(STRING, 3, null) // transaction id
                .addElement(MESSAGE, 4, PURCHASE_POST_INSTRUMENT_PROTO)
                .addElement(BOOL, 7, null) // terms of service accepted
                .addElement(STRING, 8, null); // carrier instrument key
        // Holds an instrument id string, an EXTERNAL_CREDIT_CARD message and a
        // CARRIER_BILLING_INSTRUMENT_PROTO message, each optional.
        PURCHASE_POST_INSTRUMENT_PROTO
                .addElement(STRING, 5, null) // instrument id
                .addElement(MESSAGE, 6, EXTERNAL_CREDIT_CARD)
                .addElement(MESSAGE, 9, CARRIER_BILLING_INSTRUMENT_PROTO);
        // Thirteen fields numbered 1 to 13: year and month are INT, the default mark is BOOL, all
        // others STRING.
        EXTERNAL_CREDIT_CARD
                .addElement(STRING, 1, null) // card type
                .addElement(STRING, 2, null) // last digits
                .addElement(INT, 3, null) // expiration year
                .addElement(INT, 4, null) // expiration month
                .addElement(STRING, 5, null) // person name
                .addElement(STRING, 6, null) // country code
                .addElement(STRING, 7, null) // postal code
                .addElement(BOOL, 8, null) // default
                .addElement(STRING, 9, null) // address 1
                .addElement(STRING, 10, null) // address 2
                .addElement(STRING, 11, null) // city
                .addElement(STRING, 12, null) // state
                .addElement(STRING, 13, null); // phone
        // Twelve fields numbered 1 to 12, all STRING except the LONG at 12.
        CARRIER_BILLING_INSTRUMENT_PROTO
                .addElement(STRING, 1, null) // instrument key
                .addElement(STRING, 2, null) // account type
                .addElement(STRING, 3, null) // address 1
                .addElement(STRING, 4, null) // address 2
                .addElement(STRING, 5, null) // city
                .addElement(STRING, 6, null) // state
                .addElement(STRING, 7, null) // postal code
                .addElement(STRING, 8, null) // country
                .addElement(STRING, 9, null) // subscriber currency
                .addElement(STRING, 10, null) // subscriber identifier
                .addElement(STRING, 11, null) // subscriber name
                .addElement(LONG, 12, null); // transaction limit
        // PURCHASE_INFO nests the transaction, cart and instruments; the terms of service come
        // both as a URL and as text, both STRING.
        PURCHASE_POST_RESPONSE_PROTO
                .addElement(INT, PurchasePostResponseProto.RESULT_CODE, null)
                .addElement(MESSAGE, PurchasePostResponseProto.PURCHASE_INFO, PURCHASE_INFO_PROTO)
                .addElement(STRING, PurchasePostResponseProto.TERMS_OF_SERVICE_URL, null)
                .addElement(STRING, PurchasePostResponseProto.TERMS_OF_SERVICE_TEXT, null);
        // ERROR_INPUT_FIELDS is a repeated INT, so one answer can list several input field codes;
        // CART_INFO and BILLING_INSTRUMENTS are nested messages.
        PURCHASE_INFO_PROTO
                .addElement(STRING, PurchaseInfoProto.TRANSACTION_ID, null)
                .addElement(MESSAGE, PurchaseInfoProto.CART_INFO, PURCHASE_CART_INFO_PROTO)
                .addElement(MESSAGE, PurchaseInfoProto.BILLING_INSTRUMENTS,
                        BILLING_INSTRUMENTS_PROTO)
                .addElement(REPEATED | INT, PurchaseInfoProto.ERROR_INPUT_FIELDS, null)
                .addElement(STRING, PurchaseInfoProto.REFUND_POLICY, null)
                .addElement(BOOL, PurchaseInfoProto.USER_CAN_ADD_GDD, null);
        // Numbers for this type and BILLING_INSTRUMENT_PROTO come from PurchaseInfoProto too;
        // instruments form a repeated list and the default one is given by an id string.
        BILLING_INSTRUMENTS_PROTO
                .addElement(REPEATED | MESSAGE, PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT,
                        BILLING_INSTRUMENT_PROTO)
                .addElement(STRING, PurchaseInfoProto.BILLING_INSTRUMENTS_DEFAULT_BILLING_INSTRUMENT_ID,
                        null);
        // The id is a STRING, the same type as the default instrument id in
        // BILLING_INSTRUMENTS_PROTO; INSTRUMENT_TYPE is an INT.
        BILLING_INSTRUMENT_PROTO
                .addElement(STRING, PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_ID, null)
                .addElement(STRING, PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_NAME,
                        null)
                .addElement(BOOL, PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_IS_INVALID,
                        null)
                .addElement(INT,
                        PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_INSTRUMENT_TYPE,
                        null);
        // Six STRING fields; prices, taxes and total are strings here, not numbers.
        PURCHASE_CART_INFO_PROTO
                .addElement(STRING, 1, null) // item price
                .addElement(STRING, 2, null) // tax inclusive
                .addElement(STRING, 3, null) // tax exclusive
                .addElement(STRING, 4, null) // total
                .addElement(STRING, 5, null) // tax message
                .addElement(STRING, 6, null); // footer message
        // The refund request takes only the asset id.
        REFUND_REQUEST_PROTO
                .addElement(STRING, 1, null); // asset id
        // An INT result at 1 and a STRING detail at 3, with no field 2.
        REFUND_RESPONSE_PROTO
                .addElement(INT, 1, null) // result
                .addElement(STRING, 3, null); // result detail
    }

    /**
     * Private, so the class cannot be instantiated; everything is reached through its static
     * fields.
     */
    private ApiDefsMessageTypes() {
    }
}
