/*
 * Sends batches of Market API requests and fills each request's response object, trying three
 * sources in turn: the local cache, then a legacy local catalog when it is enabled, then one HTTP
 * POST to the backend. A RequestContext is built per batch and carries one RequestState per
 * request, index-aligned with the batch list, so the cache pass, the catalog pass and response
 * parsing all agree on which requests still need data. Fresh cache hits are skipped everywhere
 * after the cache pass. Responses from the catalog or the network are written back to the cache
 * when the request is Cacheable.
 */
package com.android.vending.api;

import android.os.SystemClock;
import android.os.SystemProperties;

import com.android.vending.VendingApplication;
import com.android.vending.cache.CacheManager;
import com.android.vending.cache.Cacheable;
import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.AssetResponse;
import com.android.vending.model.BaseRequest;
import com.android.vending.model.BaseResponse;
import com.android.vending.model.CommentsRequest;
import com.android.vending.model.GetCarrierInfoRequest;
import com.android.vending.model.GetCategoriesRequest;
import com.android.vending.model.GetImageRequest;
import com.android.vending.model.GetMarketMetadataRequest;
import com.android.vending.model.GetSubCategoriesRequest;
import com.android.vending.model.PrefetchedBundle;
import com.android.vending.model.RequestProperties;
import com.android.vending.model.ResponseProperties;
import com.android.vending.util.Base64;
import com.android.vending.util.Log;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Makes requests to the Market backend and parses the responses.
 */
public class RequestDispatcher {

    public static final String USER_AGENT_APP_VERSION = "Android-Market/2";

    /**
     * The URL of the Market APIs.
     */
    public static final String VENDING_MACHINE_URL = "http://android.clients.google.com/vending/api/ApiRequest";

    /**
     * The HTTPS URL of the Market APIs.
     */
    public static final String VENDING_MACHINE_SSL_URL =
            "https://android.clients.google.com/vending/api/ApiRequest";

    /**
     * The HTTPS URL of the Market APIs using EFE.
     */
    public static final String VENDING_MACHINE_EFE_URL =
            "https://android_efe.clients.google.com/vending/api/efeApiRequest";

    /**
     * System property keys that, when set, replace the matching default endpoint constant in
     * buildURI.
     */
    private static final String PREF_API_URL = "vending.api_url";
    private static final String PREF_API_SSL_URL = "vending.api_ssl_url";
    private static final String PREF_API_EFE_URL = "vending.api_efe_url";

    public static final int PROTOCOL_VERSION = 2;

    private static final String PARAM_PROTOCOL_VERSION = "version";
    private static final String PARAM_REQUEST_PROTO = "request";
    private static final String PARAM_S7E = "s7e";

    /**
     * Executes the single POST in performRequestsOverNetwork; the cookie store is attached per
     * call through getHttpContext.
     */
    private HttpClient mHttpClient;
    /**
     * Source of the RequestProperties placed in every network request wrapper and of the cookie
     * store shared across calls.
     */
    private final ApiClientContext mClientContext;
    /**
     * Read in populateFromCache and written by writeCache and the prefetched-bundle path, so one
     * instance sees every response this dispatcher stores.
     */
    private CacheManager mCacheManager;

    public RequestDispatcher(
            ApiClientContext apiClientContext, HttpClient httpClient, CacheManager cacheManager) {
        mClientContext = apiClientContext;
        mHttpClient = httpClient;
        mCacheManager = cacheManager;
    }

    /**
     * The returned context can go straight to performRequests, or to performRequestsFromCache
     * first when the caller wants to check isAsyncRequestNeeded before any network work.
     */
    public RequestContext createContext(List<RequestManager.BatchRequest> batchRequests) {
        return new RequestContext(batchRequests);
    }

    /**
     * Goes through each request and tries to populate it with a cached response. Requests that
     * can't be served from the cache are added to the request wrapper through
     * {@link BaseRequest#createAndAddRequestGroup(ProtoBuf)}.
     */
    public void performRequestsFromCache(RequestContext ctx) {
        // Starts true and is ANDed once per request that still needs fetching, so a single
        // blocking request makes it false; an empty batch leaves it true with requireRpc false.
        boolean allCachedOrPostponed = true;
        boolean requireRpc = false;
        final int numRequests = ctx.batchRequests.size();
        for (int i = 0; i < numRequests; ++i) {
            final RequestManager.BatchRequest br = ctx.batchRequests.get(i);
            final BaseRequest baseRequest = br.getBaseRequest();
            final BaseResponse baseResponse = br.getBaseResponse();
            final RequestState requestState = ctx.requestStates[i];

            requestState.cacheable = baseRequest instanceof Cacheable;

            // Returns true only for a cached, unexpired entry; an expired entry still returns
            // false so the request gets a group in the wrapper and can be revalidated with its
            // etag.
            boolean cachedAndUsed = populateFromCache(
                    baseRequest, baseResponse, requestState);
            if (!cachedAndUsed) {
                // Example: request A is a fresh hit and request B is expired but postponable, so
                // only B reaches this line, the flag stays true, requireRpc becomes true, and
                // isAsyncRequestNeeded reports true.
                allCachedOrPostponed &=
                        requestState.canPostponeRefresh || br.isCanPostponeRefresh();
                // Request groups are appended in batch order, skipping fresh hits; readResponses
                // relies on this order to match the n-th response group to the n-th request that
                // was not skipped.
                baseRequest.createAndAddRequestGroup(ctx.requestWrapper);
                requireRpc = true;
            }
        }

        ctx.allCachedOrPostponed = allCachedOrPostponed;
        ctx.requireRpc = requireRpc;
        // Marks the cache pass as done so performRequests does not repeat it and append the same
        // request groups to the wrapper again.
        ctx.isProcessedFromCache = true;
    }

    /**
     * Performs request either from local catalog or over network. Will not perform fetching again
     * for requests that were processed in {@link #performRequestsFromCache(RequestContext)}.
     */
    public void performRequests(RequestContext ctx) throws ApiException, IOException {
        if (!ctx.isProcessedFromCache) {
            performRequestsFromCache(ctx);
        }
        // The catalog path is all-or-nothing: if it returns false nothing has been filled from the
        // catalog and the whole batch goes to the network instead.
        if (performRequestsFromCatalog(ctx)) {
            return;
        }
        performRequestsOverNetwork(ctx);
    }

    /**
     * @return If successfully fetch the response from the catalog.
     */
    private boolean performRequestsFromCatalog(RequestContext ctx) throws IOException {
        if (!LegacyCatalogSource.isEnabled()) {
            return false;
        }

        final int numRequests = ctx.batchRequests.size();
        // Bail if any request not supported.
        for (int i = 0; i < numRequests; ++i) {
            // Same skip rule as readResponses: only cached, unexpired entries are already
            // complete; expired or uncached requests must be answered here.
            if (ctx.requestStates[i].isCached && !ctx.requestStates[i].isExpired) {
                continue;
            }
            RequestManager.BatchRequest br = ctx.batchRequests.get(i);
            BaseRequest request = br.getBaseRequest();
            // Checked in a separate pass before fetching so a batch with one unsupported request
            // fills no responses from the catalog and falls through to the network intact.
            if (!isCatalogSupportedRequest(request)) {
                return false;
            }
        }
        // Fetch.
        for (int i = 0; i < numRequests; ++i) {
            if (ctx.requestStates[i].isCached && !ctx.requestStates[i].isExpired) {
                continue;
            }
            RequestManager.BatchRequest br = ctx.batchRequests.get(i);
            BaseRequest request = br.getBaseRequest();
            BaseResponse response = br.getBaseResponse();
            // The request wrapper is not used here; each request gets a response group built
            // locally in the same shape a network response group has.
            ProtoBuf responseGroup = buildCatalogResponseGroup(request, response);
            response.readFromResponseGroup(responseGroup);
            if (ctx.requestStates[i].cacheable) {
                writeCache(request, responseGroup, response.getResponseProperties());
            }
        }
        return true;
    }

    /**
     * Builds a single-response group with catalog response properties in field 2 and the
     * type-specific payload in the field the response object reads from, so readFromResponseGroup
     * works the same as for network data.
     */
    private ProtoBuf buildCatalogResponseGroup(BaseRequest request, BaseResponse response)
            throws IOException {
        ProtoBuf responseGroup = new ProtoBuf(ApiDefsMessageTypes.SINGLE_RESPONSE_PROTO);
        responseGroup.setProtoBuf(2,
                buildCatalogResponsePropertiesProto());
        responseGroup.setProtoBuf(response.getResponseGroupField(),
                buildCatalogResponseProto(request));
        // Promo bundles are attached only to a categories request that asks for prefetching.
        if (request instanceof GetCategoriesRequest
                && ((GetCategoriesRequest)request).isPrefetchPromoData()) {
            addPrefetchedPromoBundles(responseGroup);
        }
        return responseGroup;
    }

    private boolean isCatalogSupportedRequest(BaseRequest request) {
        return request instanceof AssetRequest
                || request instanceof GetCategoriesRequest
                || request instanceof GetSubCategoriesRequest
                || request instanceof GetImageRequest
                || request instanceof CommentsRequest
                || request instanceof GetCarrierInfoRequest
                || request instanceof GetMarketMetadataRequest;
    }

    /**
     * Dispatches on the same request types that isCatalogSupportedRequest accepts, so the closing
     * IOException is reached only if the two lists diverge.
     */
    private ProtoBuf buildCatalogResponseProto(BaseRequest request) throws IOException {
        if (request instanceof AssetRequest) {
            return buildAssetResponseProto((AssetRequest)request);
        } else if (request instanceof GetCategoriesRequest) {
            return buildCategoriesResponseProto();
        } else if (request instanceof GetSubCategoriesRequest) {
            return buildSubCategoriesResponseProto((GetSubCategoriesRequest)request);
        } else if (request instanceof GetImageRequest) {
            return buildImageResponseProto((GetImageRequest)request);
        } else if (request instanceof CommentsRequest) {
            return buildCommentsResponseProto((CommentsRequest)request);
        } else if (request instanceof GetCarrierInfoRequest) {
            return buildCarrierInfoResponseProto();
        } else if (request instanceof GetMarketMetadataRequest) {
            return buildMarketMetadataResponseProto();
        }
        throw new IOException("Unsupported request type: " + request.getClass().getName());
    }

    private ProtoBuf buildAssetResponseProto(AssetRequest request) throws IOException {
        LegacyCatalogSource.QueryResult result = LegacyCatalogSource.queryAssets(request);
        ProtoBuf assetsResponse = new ProtoBuf(ApiDefsMessageTypes.ASSETS_RESPONSE_PROTO);
        List<Asset> assets = result.getAssets();
        // Adds each asset's proto as a repeated entry in field 1 and the query's total count in
        // field 2, which may exceed the number of assets returned.
        for (Asset asset : assets) {
            assetsResponse.addProtoBuf(1, asset.getProtoBuf());
        }
        assetsResponse.setLong(2, result.getTotalAssets());
        return assetsResponse;
    }

    private ProtoBuf buildCategoriesResponseProto() throws IOException {
        ProtoBuf categoriesResponse = new ProtoBuf(ApiDefsMessageTypes.GET_CATEGORIES_RESPONSE_PROTO);
        List<LegacyCatalogSource.CatalogCategory> categories =
                LegacyCatalogSource.getTopLevelCategories();
        for (LegacyCatalogSource.CatalogCategory category : categories) {
            categoriesResponse.addProtoBuf(1,
                    category.toProto());
        }
        return categoriesResponse;
    }

    /**
     * Message type of the repeated entries in field 1 of the sub-categories response, resolved
     * once from the response type.
     */
    private static final ProtoBufType SUB_CATEGORY_PROTO =
            ApiDefsMessageTypes.GET_SUB_CATEGORIES_RESPONSE_PROTO.getChildType(1);

    private ProtoBuf buildSubCategoriesResponseProto(GetSubCategoriesRequest request)
            throws IOException {
        ProtoBuf subCategoriesResponse =
                new ProtoBuf(ApiDefsMessageTypes.GET_SUB_CATEGORIES_RESPONSE_PROTO);
        List<LegacyCatalogSource.CatalogCategory> categories =
                LegacyCatalogSource.getTopLevelCategories();
        // Compares numeric asset-type values; the first top-level category with a matching value
        // supplies all sub-categories and the method returns at once, so later categories of the
        // same type are ignored.
        int requestedAssetType = request.getAssetType().getValue();
        for (LegacyCatalogSource.CatalogCategory category : categories) {
            if (category.getAssetTypeValue() != requestedAssetType) {
                continue;
            }
            for (LegacyCatalogSource.CatalogCategory subCategory : category.getSubCategories()) {
                ProtoBuf subCategoryProto = new ProtoBuf(SUB_CATEGORY_PROTO);
                subCategoryProto.setString(2,
                        subCategory.getDisplayName());
                subCategoryProto.setString(3,
                        subCategory.getCategoryId());
                subCategoriesResponse.addProtoBuf(1, subCategoryProto);
            }
            return subCategoriesResponse;
        }
        // Reached when no top-level category matches the requested asset type, giving a response
        // with no entries.
        return subCategoriesResponse;
    }

    private ProtoBuf buildImageResponseProto(GetImageRequest request) throws IOException {
        ProtoBuf imageResponse = new ProtoBuf(ApiDefsMessageTypes.GET_IMAGE_RESPONSE_PROTO);
        LegacyCatalogSource.ImagePayload payload = LegacyCatalogSource.loadImagePayload(request);
        imageResponse.setBytes(1, payload.getBytes());
        imageResponse.setInt(2, payload.getDensity());
        return imageResponse;
    }

    /**
     * Appends prefetched bundles to field 19 of the response group, each pairing an image request
     * with its locally built image response.
     */
    private void addPrefetchedPromoBundles(ProtoBuf responseGroup) throws IOException {
        LegacyCatalogSource.CatalogCategory promoCategory = null;
        List<LegacyCatalogSource.CatalogCategory> categories =
                LegacyCatalogSource.getTopLevelCategories();
        for (LegacyCatalogSource.CatalogCategory category : categories) {
            // Uses the first top-level category whose promoted-home list is non-empty; when none
            // has one, no bundles are added.
            if (!category.getPromotedHome().isEmpty()) {
                promoCategory = category;
                break;
            }
        }
        if (promoCategory == null) {
            return;
        }
        for (String assetId : promoCategory.getPromotedHome()) {
            // Builds a request for image id 0 with the promo-badge usage for each promoted asset
            // id, stored in field 11 of a single-request group so the bundle holds the same
            // request shape a client would send.
            GetImageRequest request = new GetImageRequest();
            request.setAssetId(assetId);
            request.setUsage(Asset.AppImageUsage.PROMO_BADGE);
            request.setImageId(0);
            ProtoBuf bundleProto = new ProtoBuf(ApiDefsMessageTypes.PREFETCHED_BUNDLE_PROTO);
            ProtoBuf requestGroup = new ProtoBuf(ApiDefsMessageTypes.SINGLE_REQUEST_PROTO);
            requestGroup.setProtoBuf(11, request.getRequestProto());
            bundleProto.setProtoBuf(1, requestGroup);
            // The bundled response carries the same catalog response properties as the main group,
            // and the image payload in field 10.
            ProtoBuf responseProto = new ProtoBuf(ApiDefsMessageTypes.SINGLE_RESPONSE_PROTO);
            responseProto.setProtoBuf(2,
                    buildCatalogResponsePropertiesProto());
            responseProto.setProtoBuf(10,
                    buildImageResponseProto(request));
            bundleProto.setProtoBuf(2, responseProto);
            responseGroup.addProtoBuf(19, bundleProto);
        }
    }

    private ProtoBuf buildCommentsResponseProto(CommentsRequest request) {
        ProtoBuf commentsResponse = new ProtoBuf(ApiDefsMessageTypes.COMMENTS_RESPONSE_PROTO);
        commentsResponse.setLong(2, 0L);
        return commentsResponse;
    }

    private ProtoBuf buildCarrierInfoResponseProto() {
        ProtoBuf carrierInfoResponse = new ProtoBuf(ApiDefsMessageTypes.GET_CARRIER_INFO_RESPONSE_PROTO);
        carrierInfoResponse.setBool(1, false);
        return carrierInfoResponse;
    }

    private ProtoBuf buildMarketMetadataResponseProto() {
        ProtoBuf metadataResponse = new ProtoBuf(ApiDefsMessageTypes.GET_MARKET_METADATA_RESPONSE_PROTO);
        metadataResponse.setInt(1,
                VendingApplication.getVendingApplication().getVersionCode());
        metadataResponse.setString(2, "");
        metadataResponse.setBool(3, false);
        metadataResponse.setBool(5, true);
        return metadataResponse;
    }

    /**
     * Shared by every catalog-built response group and bundle; the result field is always OK, so
     * readResponses-style result checks never fail for catalog data.
     */
    private ProtoBuf buildCatalogResponsePropertiesProto() {
        ProtoBuf responseProperties = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROPERTIES_PROTO);
        responseProperties.setInt(1,
                ResponseProperties.ResultType.OK.getValue());
        responseProperties.setInt(2, 300);
        responseProperties.setString(3,
                "catalog");
        responseProperties.setInt(4,
                1);
        responseProperties.setInt(6, 300);
        return responseProperties;
    }

    /**
     * Sends every request that still needs fetching in one POST and parses one response group per
     * such request; it relies on the cache pass having already filled ctx.requestWrapper.
     */
    private void performRequestsOverNetwork(RequestContext ctx) throws ApiException, IOException {
        // Build RequestProperties.
        ctx.requestProperties = mClientContext.getRequestProperties(ctx.usesSecureToken);
        ctx.requestWrapper.setProtoBuf(1,
                ctx.requestProperties.getProtoBuf());

        // Get post data.
        URI uri = buildURI(ctx.requiresSsl, ctx.efeEncryptedFields);
        HttpPost post = new HttpPost(uri);
        HttpEntity entity = null;
        try {
            // Web safe Base64 encoding of the request wrapper.
            String base64Request =
                    Base64.encodeWebSafe(ctx.requestWrapper.toByteArray(), false);
            NameValuePair[] postParameters = buildPostParameters(ctx.postParams, base64Request);
            HttpEntity formEntity = new UrlEncodedFormEntity(Arrays.asList(postParameters));
            post.setEntity(formEntity);

            // A new context is built per call but points at the client context's cookie store, so
            // cookies set by the server persist across requests.
            HttpContext httpContext = getHttpContext();
            SystemClock.elapsedRealtime();

            // Submit the request.
            HttpResponse response = mHttpClient.execute(post, httpContext);
            int httpStatusCode = response.getStatusLine().getStatusCode();
            entity = response.getEntity();
            Log.event("PerformRequestsOverNetwork");

            // See if an error happened.
            throwException(httpStatusCode);

            // Parse the response.
            ProtoBuf responseProto = new ProtoBuf(ApiDefsMessageTypes.RESPONSE_PROTO);
            // The response body is read as gzip; a body that is not gzip fails here with an
            // IOException.
            InputStream in = new GZIPInputStream(entity.getContent());
            responseProto.parse(in);
            // Field 1 holds the repeated response groups; without any there is nothing for
            // readResponses to match against the requests.
            if (!responseProto.has(1)) {
                throw new ApiException("Response wrapper does not contain any responses.");
            }
            Log.event("PerformRequestsOverNetwork parse");
            readResponses(ctx.batchRequests, responseProto, ctx.requestStates);
            Log.event("PerformRequestsOverNetwork postProcess");
        } catch (IOException ioe) {
            final String s = "IOException while performing API request: " + ioe.getMessage();
            Log.w(s);
            throw ioe;
        } finally {
            if (entity != null) {
                // Runs on success and on every exception once the response exists, draining the
                // entity so the underlying connection can be released.
                entity.consumeContent();
            }
        }
    }

    private HttpContext getHttpContext() {
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, mClientContext.getCookieStore());
        return httpContext;
    }

    /**
     * Walks the batch in order, consuming one response group per request that was not a fresh
     * cache hit, so the index alignment set up in performRequestsFromCache must hold or groups are
     * assigned to the wrong requests.
     */
    private void readResponses(List<RequestManager.BatchRequest> batchRequests,
            ProtoBuf responseWrapper, RequestState[] requestStates) throws ApiException {
        int numRequests = batchRequests.size();
        int responseIndex = 0;
        for (int i = 0; i < numRequests; ++i) {
            final RequestState requestState = requestStates[i];
            if (requestState.isCached && !requestState.isExpired) {
                continue;
            }

            final BaseRequest baseRequest = batchRequests.get(i).getBaseRequest();
            final BaseResponse baseResponse = batchRequests.get(i).getBaseResponse();
            ProtoBuf responseGroup = responseWrapper.getProtoBuf(1, responseIndex++);

            // If response fetching is not blocking, create a temporary response to read the data
            // out of and return.
            BaseResponse tempResponse = baseResponse;
            // For a postponed refresh the caller's response already holds the stale cached data;
            // reading into a separate object built from it keeps that data unchanged while the
            // fresh group still reaches the cache.
            if (requestState.isExpired && requestState.canPostponeRefresh) {
                tempResponse = new BaseResponse(baseResponse);
            }
            tempResponse.readFromResponseGroup(responseGroup);
            ResponseProperties responseProperties = tempResponse.getResponseProperties();

            // NOT_MODIFIED means the cached copy is still valid: for cacheable requests the stored
            // group is re-read and its own properties and group are written back to the cache,
            // refreshing the entry.
            if (responseProperties.getResult() == ResponseProperties.ResultType.NOT_MODIFIED) {
                if (requestState.cacheable) {
                    tempResponse.readFromResponseGroup(requestState.possiblyExpiredProto);
                    responseProperties = tempResponse.getResponseProperties();
                    responseGroup = requestState.possiblyExpiredProto;
                }
            } else if (responseProperties.getResult() != ResponseProperties.ResultType.OK) {
                throw new ApiException("Error from backend. Request=" +
                        baseRequest.getClass().getName() + ", Response=" +
                        responseProperties.getResult());
            }
            // If we have a cacheable request we want to write it to the cache.
            if (requestState.cacheable) {
                writeCache(baseRequest, responseGroup, responseProperties);
            }

            // Go through each prefetched request in the response cache
            List<PrefetchedBundle> prefetchedBundles = tempResponse.getPrefetchedBundles();
            // Bundles piggyback on a response so their requests can be answered from the cache
            // later without a round trip.
            if (prefetchedBundles != null) {
                for (Iterator<PrefetchedBundle> iterator = prefetchedBundles.iterator();
                     iterator.hasNext();) {
                    PrefetchedBundle bundle = iterator.next();
                    cachePrefetchedBundle(bundle);
                }
            }
        }
    }

    /**
     * Cacheable bundle requests go through the normal cache write; otherwise only asset bundles
     * are cached, through AssetService, and other bundle types are dropped.
     */
    private void cachePrefetchedBundle(final PrefetchedBundle bundle) {
        if (bundle.getRequest() instanceof Cacheable) {
            writeCache(bundle.getRequest(), bundle.getResponseGroup(),
                    bundle.getResponse().getResponseProperties());
        } else if (bundle.getRequestType() == PrefetchedBundle.RequestType.ASSET) {
            AssetRequest request = (AssetRequest) bundle.getRequest();
            AssetResponse response = (AssetResponse) bundle.getResponse();
            AssetService.cacheAssets(mCacheManager, request, response.getResponseProperties(),
                    response.getAssets());
        }
    }

    /**
     * Example: one caller parameter gives a three-element array holding the protocol version, then
     * the encoded request, then the caller's parameter at index 2; null or empty caller parameters
     * give just the first two.
     */
    private NameValuePair[] buildPostParameters(NameValuePair[] postParameters,
            String base64Request) {
        int userPostLength = postParameters != null ? postParameters.length : 0;
        NameValuePair[] allPostParameters = new NameValuePair[2 + userPostLength];
        allPostParameters[0] = new BasicNameValuePair(PARAM_PROTOCOL_VERSION,
                Integer.toString(PROTOCOL_VERSION));
        allPostParameters[1] = new BasicNameValuePair(PARAM_REQUEST_PROTO, base64Request);
        if (userPostLength > 0) {
            System.arraycopy(postParameters, 0, allPostParameters, 2, userPostLength);
        }
        return allPostParameters;
    }

    /**
     * Throw an exception appropriate for the HTTP status code.
     *
     * @param httpStatusCode The HTTP status code.
     */
    private void throwException(int httpStatusCode) throws ApiException {
        // Example mapping: 200 returns normally, 403 throws AuthFailureException, 400 and 505
        // throw FatalCommunicationException, and anything else such as 500 throws a plain
        // ApiException with the code.
        if (httpStatusCode == HttpStatus.SC_OK) {
            return;
        } else if (httpStatusCode == HttpStatus.SC_FORBIDDEN) {
            throw new AuthFailureException();
        } else if (httpStatusCode == HttpStatus.SC_BAD_REQUEST) {
            throw new FatalCommunicationException("Sent a bad request.");
        } else if (httpStatusCode == HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED) {
            throw new FatalCommunicationException("Server does not support this protocol version: " +
                    PROTOCOL_VERSION);
        } else {
            throw new ApiException("Got unexpected HTTP status code: " + httpStatusCode);
        }
    }

    /**
     * Build the URI to the API.
     *
     * @param requiresSsl Requires SSL?
     * @param efeEncryptedFields The EFE encrypted fields or null.
     * @return The URI.
     */
    private URI buildURI(boolean requiresSsl, String efeEncryptedFields) {
        try {
            final URI losUri;
            // EFE takes priority over SSL: when encrypted fields exist the EFE endpoint is used
            // with the fields appended verbatim as the s7e query parameter, whatever requiresSsl
            // says.
            if (efeEncryptedFields != null) {
                StringBuilder sb = new StringBuilder(
                        SystemProperties.get(PREF_API_EFE_URL, VENDING_MACHINE_EFE_URL));
                sb.append('?').append(PARAM_S7E).append('=').append(efeEncryptedFields);
                losUri = new URI(sb.toString());
            } else if (requiresSsl) {
                losUri = new URI(SystemProperties.get(PREF_API_SSL_URL, VENDING_MACHINE_SSL_URL));
            } else {
                losUri = new URI(SystemProperties.get(PREF_API_URL, VENDING_MACHINE_URL));
            }
            return losUri;
        } catch (URISyntaxException e) {
            // A malformed override in a system property surfaces as an unchecked
            // IllegalArgumentException rather than an ApiException.
            throw new IllegalArgumentException("Could not build URI.", e);
        }
    }

    /**
     * Store the request into the cache.
     */
    private void writeCache(BaseRequest baseRequest, ProtoBuf responseGroup,
            ResponseProperties responseProperties) {
        // The cast assumes the caller already checked the request is Cacheable, either through the
        // cacheable flag or an instanceof test; the etag and both max-age values come from the
        // response properties being stored.
        mCacheManager.put((Cacheable)baseRequest, responseGroup, null,
                responseProperties.getEtag(), responseProperties.getMaxAge(),
                responseProperties.getMaxAgeConsumable());
    }

    private boolean populateFromCache(
            BaseRequest baseRequest, BaseResponse baseResponse, RequestState requestState) {
        // Non-cacheable requests always go to the catalog or network; their state keeps isCached
        // false so later passes fetch them.
        if (!requestState.cacheable) return false;

        CacheManager.CacheResult cacheResult = mCacheManager.get((Cacheable)baseRequest);
        if (cacheResult == null) return false;

        // Any hit sets isCached; whether later passes skip the request depends on isExpired, which
        // is false only for a fresh entry.
        requestState.isCached = true;
        requestState.isExpired = cacheResult.isExpired;
        requestState.canPostponeRefresh = cacheResult.canPostponeRefresh;
        // Return cached value on non-blocking request and remember if we need to refresh it.
        if (cacheResult.isExpired && cacheResult.canPostponeRefresh) {
            baseRequest.getRequestSpecificProperties().setIfNoneMatch(cacheResult.etag);
            baseResponse.readFromResponseGroup(cacheResult.protoBuf);
            requestState.possiblyExpiredProto = cacheResult.protoBuf;
            return false;
        } else if (cacheResult.isExpired) {
            requestState.possiblyExpiredProto = cacheResult.protoBuf;
            baseRequest.getRequestSpecificProperties().setIfNoneMatch(cacheResult.etag);
            return false;
        } else {
            baseResponse.readFromResponseGroup(cacheResult.protoBuf);
            return true;
        }
    }

    /**
     * Per-request progress shared by the cache pass, catalog pass and response parsing;
     * possiblyExpiredProto is set only for expired hits and is the group used when the server
     * replies NOT_MODIFIED.
     */
    private static class RequestState {
        boolean cacheable;
        boolean isCached;
        boolean isExpired;
        ProtoBuf possiblyExpiredProto;
        boolean canPostponeRefresh;
    }

    /**
     * Holds the batch, one request wrapper and flags merged from every request; all merged values
     * are fixed at construction except the cache-pass results and requestProperties.
     */
    public static class RequestContext {
        private boolean allCachedOrPostponed;
        private boolean requireRpc;
        private ProtoBuf requestWrapper;
        private List<RequestManager.BatchRequest> batchRequests;
        private RequestProperties requestProperties;
        private boolean usesSecureToken;
        private boolean requiresSsl;
        private String efeEncryptedFields;
        private NameValuePair[] postParams;
        private RequestState[] requestStates;
        private boolean isProcessedFromCache;

        /**
         * Any request that uses a secure token or requires SSL turns the flag on for the whole
         * batch, since the batch goes out as one POST.
         */
        private RequestContext(List<RequestManager.BatchRequest> batchRequests) {
            this.batchRequests = batchRequests;
            final int numRequests = batchRequests.size();
            requestStates = new RequestState[numRequests];
            for (int i = 0; i < numRequests; ++i) {
                final RequestManager.BatchRequest br = batchRequests.get(i);

                if (br.usesSecureToken()) {
                    usesSecureToken = true;
                }
                if (br.requiresSsl()) {
                    requiresSsl = true;
                }

                requestStates[i] = new RequestState();

                // At most one request per batch may carry EFE fields and at most one may carry
                // POST parameters, since only one URI and one form body are sent; a second one
                // throws IllegalStateException.
                if (br.requiresEfe()) {
                    if (efeEncryptedFields != null) {
                        throw new IllegalStateException("Only one request with EFE encrypted " +
                                "fields supported per batch.");
                    }
                    efeEncryptedFields = br.getEfeEncryptedFields();
                }

                if (br.getPostParameters() != null) {
                    if (postParams != null) {
                        throw new IllegalStateException("Only one request with POST parameter " +
                                "supported per batch.");
                    }
                    postParams = br.getPostParameters();
                }
            }
            // A secure token forces SSL for the batch; buildURI still prefers the EFE endpoint
            // when EFE fields exist.
            if (usesSecureToken) {
                Log.i("Some requests use secure token but dont require SSL. Forcing SSL.");
                requiresSsl = true;
            }

            requestWrapper = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROTO);
        }

        /**
         * True when every request was served from the cache or may be refreshed later, but some
         * still need an RPC. Meaningful only after
         * {@link RequestDispatcher#performRequestsFromCache(RequestContext)}.
         */
        public boolean isAsyncRequestNeeded() {
            return allCachedOrPostponed && requireRpc;
        }

        /**
         * Also reflects only the cache pass; before it runs this is false because the field has
         * not been set.
         */
        public boolean isAllCachedOrPostponed() {
            return allCachedOrPostponed;
        }
    }
}
