/*
 * Checks the message schema from three sides. The registry must map every public
 * ApiDefsMessageTypes constant to its own field name and back. A request wrapper holding three
 * request groups must read back through a parser with no schema. A response wrapper with a
 * comments group, including a prefetched bundle, and a get-asset group must read back through the
 * response classes, both from the stream and from a copy reloaded by registry name.
 */
package com.android.vending.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * The schema as the request wrapper, the response groups and the cache read and write it.
 */
public class ApiDefsMessageTypesTest {

    @Test
    public void registryResolvesEveryConstantByItsOwnName() throws Exception {
        // Every public field must be a static ProtoBufType; get(null) throws for an instance
        // field, and the cast fails for any other type.
        for (Field field : ApiDefsMessageTypes.class.getDeclaredFields()) {
            if (!Modifier.isPublic(field.getModifiers())) {
                continue;
            }
            ProtoBufType type = (ProtoBufType) field.get(null);
            // The field name is the failure message, so a broken entry names its constant; both
            // directions must hold, because the cache stores by name and reloads by type.
            assertSame(field.getName(), type,
                    ApiDefsMessageTypesRegistry.getProtoBufType(field.getName()));
            assertEquals(field.getName(), ApiDefsMessageTypesRegistry.getProtoBufName(type));
        }
    }

    @Test
    public void requestWrapperReadsBackWithoutSchema() throws Exception {
        // Three groups are added in order: asset request, refund, purchase metadata; each one adds
        // an entry to repeated field 2.
        ProtoBuf wrapper = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROTO);
        AssetRequest assets = new AssetRequest();
        assets.addAssetId("a1");
        assets.getRequestSpecificProperties().setIfNoneMatch("etag-1");
        assets.createAndAddRequestGroup(wrapper);
        RefundRequest refund = new RefundRequest();
        refund.setAssetId("a2");
        refund.createAndAddRequestGroup(wrapper);
        PurchaseMetadataRequest metadata = new PurchaseMetadataRequest();
        metadata.requestBillingCountries(true);
        metadata.createAndAddRequestGroup(wrapper);

        // A reader without a schema resolves each nested message by the type name it carries.
        ProtoBuf parsed = new ProtoBuf(null);
        parsed.parse(wrapper.toByteArray());

        assertEquals(3, parsed.getCount(2));
        // Group 0 holds the request properties in field 3, with the etag in field 1, and the asset
        // request in field 4. The refund sits in field 12 of group 1, with its asset id in field
        // 1, and the metadata sits in field 13 of group 2.
        ProtoBuf assetsGroup = parsed.getProtoBuf(2, 0);
        assertSame(ApiDefsMessageTypes.SINGLE_REQUEST_PROTO, assetsGroup.getType());
        assertEquals(Arrays.asList("a1"),
                new AssetRequest(assetsGroup.getProtoBuf(4)).getAssetIdRequests());
        assertEquals("etag-1", assetsGroup.getProtoBuf(3).getString(1));
        assertEquals("a2", parsed.getProtoBuf(2, 1).getProtoBuf(12).getString(1));
        assertTrue(parsed.getProtoBuf(2, 2).getProtoBuf(13).getBool(
                PurchaseMetadataRequestProto.RETRIEVE_BILLING_COUNTRIES));
    }

    @Test
    public void responseGroupsReadBackFromStreamAndCache() throws Exception {
        ProtoBuf wrapper = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROTO);
        // First response group: OK properties in field 2, and the comments message in field 4,
        // with repeated comments in 1, the total count in 2 and the user's own comment in 3. A
        // prefetched bundle goes in repeated field 19.
        ProtoBuf commentsGroup = wrapper.createGroup(1);
        commentsGroup.setProtoBuf(2, okProperties());
        ProtoBuf comments = commentsGroup.createGroup(4);
        comments.addProtoBuf(1, comment("Nice", 4));
        comments.setLong(2, 7L);
        comments.setProtoBuf(3, comment("Mine", 5));
        commentsGroup.setProtoBuf(4, comments);
        // The bundle pairs a request in field 1, whose field 5 holds a comments request starting
        // at 10, with a response in field 2 that has OK properties and an empty comments message.
        ProtoBuf bundle = commentsGroup.createGroup(19);
        ProtoBuf bundleRequest = bundle.createGroup(1);
        CommentsRequest nextPage = new CommentsRequest();
        nextPage.setAssetId("a1");
        nextPage.setStartIndex(10);
        bundleRequest.setProtoBuf(5, nextPage.getRequestProto());
        bundle.setProtoBuf(1, bundleRequest);
        ProtoBuf bundleResponse = bundle.createGroup(2);
        bundleResponse.setProtoBuf(2, okProperties());
        bundleResponse.setProtoBuf(4, bundleResponse.createGroup(4));
        bundle.setProtoBuf(2, bundleResponse);
        commentsGroup.addProtoBuf(19, bundle);
        wrapper.addProtoBuf(1, commentsGroup);

        // Second group: a get-asset response in field 9, whose field 1 is the install info with
        // the URL in field 6.
        ProtoBuf assetGroup = wrapper.createGroup(1);
        assetGroup.setProtoBuf(2, okProperties());
        ProtoBuf getAsset = assetGroup.createGroup(9);
        ProtoBuf install = getAsset.createGroup(1);
        install.setString(6, "http://127.0.0.1/a.apk");
        getAsset.setProtoBuf(1, install);
        assetGroup.setProtoBuf(9, getAsset);
        wrapper.addProtoBuf(1, assetGroup);

        // Parsed with the response schema, unlike the request test's parser with no schema.
        ProtoBuf parsed = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROTO);
        parsed.parse(wrapper.toByteArray());

        CommentsResponse commentsResponse = new CommentsResponse();
        commentsResponse.readFromResponseGroup(parsed.getProtoBuf(1, 0));
        // One comment is present while the total is 7: getNumComments counts entries, and
        // getNumTotalComments reads field 2.
        assertEquals(1, commentsResponse.getNumComments());
        assertEquals("Nice", commentsResponse.getComment(0).getBody());
        assertEquals(7L, commentsResponse.getNumTotalComments());
        assertTrue(commentsResponse.hasSelfComment());
        assertEquals(5, commentsResponse.getSelfComment().getRating());
        List<PrefetchedBundle> bundles = commentsResponse.getPrefetchedBundles();
        assertEquals(1, bundles.size());
        // The bundle's request type must come back as COMMENTS from the request in field 5, with
        // its start index 10 kept.
        assertEquals(PrefetchedBundle.RequestType.COMMENTS, bundles.get(0).getRequestType());
        assertEquals(10L, ((CommentsRequest) bundles.get(0).getRequest()).getStartIndex());

        GetAssetResponse assetResponse = new GetAssetResponse();
        assetResponse.readFromResponseGroup(parsed.getProtoBuf(1, 1));
        assertEquals("http://127.0.0.1/a.apk",
                assetResponse.getResponseProto().getProtoBuf(1).getString(6));

        // The cache stores a group under its registry name and reads it back by that name.
        ProtoBuf cached = new ProtoBuf(ApiDefsMessageTypesRegistry.getProtoBufType(
                ApiDefsMessageTypesRegistry.getProtoBufName(commentsGroup.getType())));
        // The group's bytes, parsed with the type found from its own registry name, must read the
        // same way as the copy from the stream.
        cached.parse(commentsGroup.toByteArray());
        CommentsResponse fromCache = new CommentsResponse();
        fromCache.readFromResponseGroup(cached);
        assertEquals("Mine", fromCache.getSelfComment().getBody());
    }

    private static ProtoBuf okProperties() {
        ProtoBuf properties = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO);
        properties.setInt(1, ResponseProperties.ResultType.OK.getValue());
        return properties;
    }

    private static ProtoBuf comment(String body, int rating) {
        Comment comment = new Comment();
        comment.setBody(body);
        comment.setRating(rating);
        return comment.getProto();
    }
}
