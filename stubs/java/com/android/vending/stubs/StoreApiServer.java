/*
 * Stand-in for the store API host (RequestDispatcher.VENDING_MACHINE_URL, _SSL_URL, _EFE_URL), which
 * no run here can reach. It serves 127.0.0.1 only, reads the form that performRequestsOverNetwork
 * posts (version, request, and s7e on the EFE path) and answers a gzip RESPONSE_PROTO with one
 * response group per request group. Asset details come from the catalog that the app itself reads
 * (LegacyCatalogSource, pointed at stubs/catalog). Cards, bank and carrier accounts posted are
 * kept on file and offered in later carts. Billing answers unpaid, refunds are refused as
 * nothing was paid, and licence checks always answer not licensed.
 */
package com.android.vending.stubs;

import com.android.vending.api.LegacyCatalogSource;
import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.PurchaseInfoProto;
import com.android.vending.model.PurchaseResult;
import com.android.vending.model.ResponseProperties;
import com.android.vending.util.Base64;
import com.google.common.io.protocol.ProtoBuf;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class StoreApiServer extends LocalServer {
    /** Licence response code for an app the user has not bought. */
    public static final int NOT_LICENSED = 1;

    private static final int ASSET_REQUEST = 4;
    private static final int GET_ASSET = 10;
    private static final int MODIFY_COMMENT = 6;
    private static final int RATE_COMMENT = 17;
    private static final int UNINSTALL_REASON = 16;
    private static final int PURCHASE_METADATA = 13;
    private static final int PURCHASE_POST = 7;
    private static final int PURCHASE_ORDER = 8;
    private static final int REFUND = 12;
    private static final int CHECK_LICENSE = 18;
    private static final int[] KNOWN = {ASSET_REQUEST, GET_ASSET, MODIFY_COMMENT, RATE_COMMENT,
            UNINSTALL_REASON, PURCHASE_METADATA, PURCHASE_POST, PURCHASE_ORDER, REFUND,
            CHECK_LICENSE};
    /** Request group field -> response group field. */
    private static final Map<Integer, Integer> RESPONSE_FIELD = new HashMap<Integer, Integer>();
    static {
        RESPONSE_FIELD.put(ASSET_REQUEST, 3);
        RESPONSE_FIELD.put(GET_ASSET, 9);
        RESPONSE_FIELD.put(MODIFY_COMMENT, 5);
        RESPONSE_FIELD.put(RATE_COMMENT, 16);
        RESPONSE_FIELD.put(UNINSTALL_REASON, 15);
        RESPONSE_FIELD.put(PURCHASE_METADATA, 12);
        RESPONSE_FIELD.put(PURCHASE_POST, 6);
        RESPONSE_FIELD.put(PURCHASE_ORDER, 7);
        RESPONSE_FIELD.put(REFUND, 11);
        RESPONSE_FIELD.put(CHECK_LICENSE, 17);
    }

    private PurchaseResult mPurchaseOrderResult = PurchaseResult.ERROR_CC_AUTH_FAILED;
    /** Cards, bank accounts and carrier accounts posted, as {name, type}; the last is default. */
    private final List<Object[]> mInstruments =
            Collections.synchronizedList(new ArrayList<Object[]>());
    /** Every comment, rating, flag, spam mark, uninstall reason and purchase post received. */
    private final List<ProtoBuf> mReceived = Collections.synchronizedList(new ArrayList<ProtoBuf>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = answer(readForm(exchange));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** Only a test's own call makes a purchase order answer other than unpaid. */
    public void setPurchaseOrderResult(PurchaseResult result) {
        mPurchaseOrderResult = result;
    }

    public List<ProtoBuf> getReceived() {
        return mReceived;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String text = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
        for (String part : ((query != null ? query + "&" : "") + text).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(part.substring(0, eq), "ISO-8859-1"),
                        URLDecoder.decode(part.substring(eq + 1), "ISO-8859-1"));
            }
        }
        return form;
    }

    private byte[] answer(Map<String, String> form) throws Exception {
        ProtoBuf request = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROTO);
        request.parse(java.util.Base64.getUrlDecoder().decode(form.get("request")));
        ProtoBuf response = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROTO);
        for (int i = 0; i < request.getCount(2); i++) {
            response.addProtoBuf(1, answerGroup(request.getProtoBuf(2, i)));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        response.outputTo(gzip);
        gzip.close();
        return bytes.toByteArray();
    }

    private ProtoBuf answerGroup(ProtoBuf requestGroup) throws IOException {
        ProtoBuf group = new ProtoBuf(ApiDefsMessageTypes.SINGLE_RESPONSE_PROTO);
        ProtoBuf properties = group.createGroup(2);
        properties.setInt(1, ResponseProperties.ResultType.OK.getValue());
        group.setProtoBuf(2, properties);
        for (int kind : KNOWN) {
            if (!requestGroup.has(kind)) {
                continue;
            }
            int field = RESPONSE_FIELD.get(kind);
            ProtoBuf payload = group.createGroup(field);
            if (fill(kind, requestGroup.getProtoBuf(kind), payload)) {
                group.setProtoBuf(field, payload);
            } else {
                properties.setInt(1, ResponseProperties.ResultType.BAD_REQUEST.getValue());
            }
            return group;
        }
        properties.setInt(1, ResponseProperties.ResultType.BAD_REQUEST.getValue());
        return group;
    }

    /** Fills the payload for one request; false answers an error result. */
    private boolean fill(int kind, ProtoBuf request, ProtoBuf payload) throws IOException {
        switch (kind) {
            case ASSET_REQUEST:
                // A batch that mixes asset and purchase requests comes here, not to the catalog.
                LegacyCatalogSource.QueryResult result =
                        LegacyCatalogSource.queryAssets(new AssetRequest(request));
                for (Asset asset : result.getAssets()) {
                    payload.addProtoBuf(1, asset.getProtoBuf());
                }
                payload.setLong(2, result.getTotalAssets());
                return true;
            case GET_ASSET:
                return fillGetAsset(request.getString(1), payload);
            case MODIFY_COMMENT:
            case RATE_COMMENT:
            case UNINSTALL_REASON:
                mReceived.add(request);
                return true;
            case PURCHASE_METADATA:
                if (request.has(1) && request.getBool(1)) {
                    ProtoBuf countries = payload.createGroup(1);
                    addCountry(countries, "US", "United States");
                    addCountry(countries, "DE", "Germany");
                    payload.setProtoBuf(1, countries);
                }
                return true;
            case PURCHASE_POST:
                mReceived.add(request);
                ProtoBuf posted = request.has(4) ? request.getProtoBuf(4) : null;
                if (posted != null && posted.has(6)) {
                    ProtoBuf card = posted.getProtoBuf(6);
                    mInstruments.add(new Object[] {(card.has(1) ? card.getString(1) : "Account")
                            + " -" + card.getString(2), card.has(1)
                            ? PurchaseInfoProto.INSTRUMENT_TYPE_CREDIT_CARD
                            : PurchaseInfoProto.INSTRUMENT_TYPE_EFT});
                } else if (posted != null && posted.has(9)) {
                    mInstruments.add(new Object[] {posted.getProtoBuf(9).getString(10),
                            PurchaseInfoProto.INSTRUMENT_TYPE_CARRIER_BILLING});
                }
                return fillPurchasePost(request.getString(2), payload);
            case PURCHASE_ORDER:
                payload.setInt(1, mPurchaseOrderResult.toProtoPurchaseResult());
                return true;
            case REFUND:
                payload.setInt(1, 2); // CANNOT_REFUND: nothing was paid
                return true;
            case CHECK_LICENSE:
                payload.setInt(1, NOT_LICENSED);
                payload.setString(2, NOT_LICENSED + "|" + request.getLong(3) + "|"
                        + request.getString(1) + "|" + request.getLong(2));
                // The signature is left empty. The store's licence service signs the response data
                // it sends.
                payload.setString(3, "");
                return true;
            default:
                return false;
        }
    }

    private static void addCountry(ProtoBuf countries, String code, String name) {
        ProtoBuf country = countries.createGroup(2);
        country.setString(3, code);
        country.setString(4, name);
        countries.addProtoBuf(2, country);
    }

    private static Asset findAsset(String assetId) throws IOException {
        AssetRequest query = new AssetRequest();
        query.addAssetId(assetId);
        List<Asset> assets = LegacyCatalogSource.queryAssets(query).getAssets();
        for (Asset asset : assets) {
            if (assetId.equals(asset.getId())) {
                return asset;
            }
        }
        return null;
    }

    private static boolean fillGetAsset(String assetId, ProtoBuf payload) throws IOException {
        Asset asset = assetId == null ? null : findAsset(assetId);
        LegacyCatalogSource.InstallSpec spec =
                asset == null ? null : LegacyCatalogSource.getInstallSpec(assetId);
        if (spec == null || spec.getResolvedDownloadUrl() == null) {
            return false;
        }
        byte[] apk = readAll(new URL(spec.getResolvedDownloadUrl()).openStream());
        ProtoBuf install = payload.createGroup(1);
        install.setString(2, assetId);
        install.setString(3, asset.getTitle());
        install.setString(4, asset.getType().name());
        install.setString(5, spec.getPackageName());
        install.setString(6, spec.getResolvedDownloadUrl());
        install.setString(7, sha1(apk));
        install.setLong(8, apk.length);
        payload.setProtoBuf(1, install);
        return true;
    }

    /** A cart for the asset, offering the instruments on file. */
    private boolean fillPurchasePost(String assetId, ProtoBuf payload) throws IOException {
        Asset asset = assetId == null ? null : findAsset(assetId);
        if (asset == null) {
            return false;
        }
        payload.setInt(1, PurchaseResult.OK.toProtoPurchaseResult());
        ProtoBuf info = payload.createGroup(2);
        info.setString(PurchaseInfoProto.TRANSACTION_ID, "txn-" + assetId);
        ProtoBuf cart = info.createGroup(PurchaseInfoProto.CART_INFO);
        String price = asset.getPrice() != null ? asset.getPrice() : "";
        cart.setString(1, price);
        cart.setString(2, "");
        cart.setString(3, "");
        cart.setString(4, price);
        info.setProtoBuf(PurchaseInfoProto.CART_INFO, cart);
        if (!mInstruments.isEmpty()) {
            ProtoBuf instruments = info.createGroup(PurchaseInfoProto.BILLING_INSTRUMENTS);
            for (int i = 0; i < mInstruments.size(); i++) {
                ProtoBuf instrument = instruments.createGroup(
                        PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT);
                instrument.setString(PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_ID,
                        String.valueOf(i + 1));
                instrument.setString(PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_NAME,
                        (String) mInstruments.get(i)[0]);
                instrument.setInt(
                        PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT_INSTRUMENT_TYPE,
                        (Integer) mInstruments.get(i)[1]);
                instruments.addProtoBuf(PurchaseInfoProto.BILLING_INSTRUMENTS_BILLING_INSTRUMENT,
                        instrument);
            }
            instruments.setString(
                    PurchaseInfoProto.BILLING_INSTRUMENTS_DEFAULT_BILLING_INSTRUMENT_ID,
                    String.valueOf(mInstruments.size()));
            info.setProtoBuf(PurchaseInfoProto.BILLING_INSTRUMENTS, instruments);
        }
        payload.setProtoBuf(2, info);
        return true;
    }

    private static String sha1(byte[] data) throws IOException {
        try {
            return Base64.encodeWebSafe(MessageDigest.getInstance("SHA-1").digest(data), false);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
