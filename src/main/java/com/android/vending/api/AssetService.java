/*
 * Fetches lists of assets for a receiver, answering from a cache when it can and otherwise
 * queueing a request through the request manager. queueGetAssets calls checkCache first. A fresh
 * hit is delivered at once. A miss or an expired entry queues a server request, and an expired
 * copy is kept with its etag sent as If-None-Match. onResponse then delivers either the kept copy
 * on NOT_MODIFIED or the server's assets, and writes the id list and each asset back to the cache.
 * mHandledAssetRequests keeps any request from being delivered twice.
 */
package com.android.vending.api;

import com.android.vending.cache.CacheManager;
import com.android.vending.cache.Cacheable;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.AssetResponse;
import com.android.vending.model.ResponseProperties;
import com.google.android.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetService extends BaseService {
	/**
	 * Callback for results; the list may hold nulls where specific ids were requested but not
	 * returned (see expandAssetList).
	 */
	public interface GetAssetsReceiver {
		public void onGetAssetsResponse(List<Asset> applications);
	}

	/**
	 * Shared by all queued requests; each queue call replaces it, so every delivery goes to the
	 * receiver of the latest call.
	 */
	protected GetAssetsReceiver mAssetsReceiver;
	private CacheManager mCacheManager;
	/**
	 * Total count from a cached list, set when results are served from cache and cleared on a
	 * fresh server response; null means fall back to the last response.
	 */
	private Long mCachedTotalResults;
	/**
	 * Expired cache entry kept by checkCache so onResponse can reuse it if the server replies
	 * NOT_MODIFIED.
	 */
	private CachedAssetList mPossiblyExpiredAssetList;
	private List<Asset> mPossiblyExpiredAssets;
	/**
	 * Requests whose results were already delivered; checked with contains, so matching depends on
	 * AssetRequest equality.
	 */
	private List<AssetRequest> mHandledAssetRequests;

	public AssetService(RequestManager requestMgr, CacheManager cacheManager) {
		super(requestMgr);
		mCacheManager = cacheManager;
		mHandledAssetRequests = Lists.newArrayList();
	}

	/** Queue a search to be performed. It will be fulfilled by the RequestManager. */
	public void queueGetAssets(AssetRequest assetRequest, GetAssetsReceiver assetsReceiver) {
		assetRequest.setRetrieveExtendedInfo(true);
		mAssetsReceiver = assetsReceiver;

		// True only for an unexpired hit, which checkCache has already delivered; anything else
		// still needs the server.
		boolean cacheResults = checkCache(assetRequest);
		if (!cacheResults) {
			AssetResponse applicationsResponse = new AssetResponse();
			// Whether this request was already delivered is passed to addRequest as the postpone
			// flag.
			boolean canPostponeRefresh = mHandledAssetRequests.contains(assetRequest);
			addRequest(assetRequest, applicationsResponse, canPostponeRefresh);
		}
	}
	
	public void queueGetMyDownloads(GetAssetsReceiver assetsReceiver, String[] pendingDownloads) {
		AssetRequest assetRequest = createMyDownloadsRequest(); 
		// Pending download ids are set only when there is at least one; a null or empty array
		// leaves the request as built.
		if (pendingDownloads != null && pendingDownloads.length > 0) {
			assetRequest.setPendingDownloadAssetIds(pendingDownloads);
		}
		queueGetAssets(assetRequest, assetsReceiver);
	}

	public void queueGetReconstructDatabase(GetAssetsReceiver assetsReceiver) {
		AssetRequest assetRequest = createReconstructDatabaseRequest(); 
		queueGetAssets(assetRequest, assetsReceiver);
	}
	
	@Override
	public void onResponse(RequestManager.BatchRequest request, boolean receivedFromCache) {
		super.onResponse(request, receivedFromCache);

		AssetRequest assetRequest = (AssetRequest) request.getBaseRequest();

		// Check if we can just use the cached values
		CachedAssetList assetListToCache = null;
		List<Asset> assetsToCache = null;
		AssetResponse assetResponse = (AssetResponse) mLastResponse;
		ResponseProperties responseProperties = assetResponse.getResponseProperties();
		// NOT_MODIFIED means the expired copy saved by checkCache is still valid: it is delivered
		// unless that already happened, and its id list is re-cached with the new headers while
		// the individual assets are not rewritten.
		if (responseProperties.getResult() == ResponseProperties.ResultType.NOT_MODIFIED) {
			// The server said not_modified, and we cached values form before, so now lets handle
			// the request.
			initializeFromCache(assetRequest, mPossiblyExpiredAssetList, mPossiblyExpiredAssets);
			assetListToCache = mPossiblyExpiredAssetList;
		} else {
			// The server returned fresh results.
			mCachedTotalResults = null;

			// Only notify the receiver the first time this request is handled.
			if (!mHandledAssetRequests.contains(assetRequest)) {
				// Reorders the server's assets to match the requested ids before delivery.
				List<Asset> assets = expandAssetList(assetRequest, assetResponse.getAssets());
				mAssetsReceiver.onGetAssetsResponse(assets);
				mHandledAssetRequests.add(assetRequest);
			}
		}

		// At this point either we've retrieved new applications, or the server has
		// returned a NOT_MODIFIED, and we're goodness to go.

		// Cache retrieved applications for faster operations the next time
		if (assetListToCache == null) {
			// Walking the response backwards stores the ids reversed; loadCachedAssets walks
			// backwards again, so a response A,B,C is reloaded as A,B,C.
			assetListToCache = new CachedAssetList();
			assetsToCache = new ArrayList<Asset>();
			int i = assetResponse.getNumAssets();
			while(--i >= 0) {
				Asset application = assetResponse.getAsset(i);
				assetsToCache.add(application);
				assetListToCache.mAssetList.add(application.getId());
			}
			assetListToCache.mNumTotalAssets = assetResponse.getNumTotalAssets();
		}

		cacheResponse(mCacheManager, assetRequest, responseProperties, assetListToCache, assetsToCache);
	}

	public static void cacheAssets(CacheManager cacheManager, 
			AssetRequest assetRequest,
			ResponseProperties responseProperties,
			List<Asset> assetsToCache) {
		CachedAssetList assetListToCache = new CachedAssetList();
		// Ids are stored reversed, as in onResponse, since loadCachedAssets walks backwards.
		int i = assetsToCache.size();
		while(--i >= 0) {
			assetListToCache.mAssetList.add(assetsToCache.get(i).getId());
		}
		cacheResponse(cacheManager, assetRequest, responseProperties, assetListToCache, assetsToCache);
	}

	/**
	 * Returns the list unchanged when no ids were requested; otherwise rewrites it in place to
	 * follow the requested ids, with null for any id that has no match. Each asset is indexed by
	 * its own id and also by the id sent to the server at the same position, so an asset returned
	 * under a different id still matches. Example: requested x,y,x with only X (id x) returned
	 * gives X,null,X.
	 */
	private List<Asset> expandAssetList(AssetRequest assetRequest, List<Asset> list) {
		List<String> assetIdRequests = assetRequest.getAssetIdRequests();
		int numAssetIdRequests = assetIdRequests.size();

		// If no assets were requested, we're done.
		if (numAssetIdRequests == 0) {
			return list;
		}

		// If assets were requested, fill in the missing results with null.
		Map<String, Asset> assetMap = new HashMap<String, Asset>(); 

		List<String> assetRequestsToServer = assetRequest.getAssetIdRequestsToServer();
		int assetRequestsToServerSize = assetRequestsToServer.size();

		int numAssets = list.size();
		for (int i = 0; i < numAssets; i++) {
			Asset asset = list.get(i);
			// Since we could request the same asset multiple times, it's not enough to 
			// simply search for the index inside assetIdRequest.
			String assetId = asset.getId();
			assetMap.put(asset.getId(), asset);
			if (i < assetRequestsToServerSize) {
				String serverId = assetRequestsToServer.get(i);
				if (!assetId.equals(serverId)) {
					// It could be a match to what we asked the server.
					assetMap.put(serverId, asset);
				}
			}
		}
		list.clear();
		for (String id : assetIdRequests) {
			list.add(assetMap.get(id));
		}
		return list;
	}

	/**
	 * Prefers the count from a cached list, then the last server response; -1 when neither is
	 * known.
	 */
	public long getNumTotalAssets() {
		if (mCachedTotalResults != null) {
			return mCachedTotalResults.longValue();
		} else if (mLastResponse != null) {
			return ((AssetResponse) mLastResponse).getNumTotalAssets();
		} else {
			return -1;
		}
	}

	public void invalidate(Asset application) {
		mCacheManager.delete(new SingleAssetKey(application.getId()));
	} 
	
	public void invalidateById(String assetId) {
		mCacheManager.delete(new SingleAssetKey(assetId));
	}

	public void invalidateMyDownloads() {
		// Invalidate the my downloads page
		AssetRequest myDownloadsAssetRequest = createMyDownloadsRequest();
		mCacheManager.invalidate(new AssetRequestKey(myDownloadsAssetRequest));
	}

	private AssetRequest createMyDownloadsRequest() {
		AssetRequest assetRequest = new AssetRequest();
		assetRequest.setRetrieveExtendedInfo(true);
		assetRequest.setRetrieveVendingHistory(true);
		return assetRequest;
	}
	
	private AssetRequest createReconstructDatabaseRequest() {
		AssetRequest assetRequest = new AssetRequest();
		assetRequest.setReconstructVendingHistory(true);
		assetRequest.setRetrieveVendingHistory(true);
		assetRequest.setRetrieveExtendedInfo(true);
		return assetRequest;
	}
	
	/**
	 * Returns true only when an unexpired entry was found and delivered. An expired entry is
	 * delivered early only if the cache allows postponing its refresh, and is kept with its etag
	 * set as If-None-Match so the server can answer NOT_MODIFIED.
	 */
	private boolean checkCache(AssetRequest assetRequest) { 	    
		// See if we've cached the results for this query
		CacheManager.CacheResult cacheResult = null;
		CachedAssetList cachedAssetList = null;
		List<Asset> cachedAssets = null;

		// A single-id request reads that asset's own entry instead of a list entry.
		if (assetRequest.numAssetId() == 1) {
			cacheResult = mCacheManager.get(new SingleAssetKey(assetRequest.getAssetId(0)));
			if (cacheResult != null) {
				Asset asset = new Asset(cacheResult.protoBuf);
				// This is an improper cache value.  Do not use this.
				if (!asset.hasExtendedInfo()) {
					return false;
				}
				
				cachedAssetList = new CachedAssetList();
				cachedAssetList.mAssetList.add(asset.getId());
				cachedAssetList.mNumTotalAssets = 1;
				cachedAssets = new ArrayList<Asset>();
				cachedAssets.add(asset);
			}
		} else {
			cacheResult = mCacheManager.get(new AssetRequestKey(assetRequest));
			if (cacheResult != null) { 
				cachedAssetList = (CachedAssetList) cacheResult.serializable;
				// Null if any listed asset has no entry of its own, which forces a server request.
				cachedAssets = loadCachedAssets(assetRequest, cachedAssetList);
			}
		}

		if (cacheResult == null || cachedAssetList == null || cachedAssets == null) {
			return false;
		}

		// If the cache is not expired, or has been expired but can still be used.  Set it as your cached values.
		if (!cacheResult.isExpired || (cacheResult.isExpired && cacheResult.canPostponeRefresh)) {
			initializeFromCache(assetRequest, cachedAssetList, cachedAssets);
		}
		if (cacheResult.isExpired) {
			mPossiblyExpiredAssetList = cachedAssetList;
			mPossiblyExpiredAssets = cachedAssets;
			assetRequest.getRequestSpecificProperties().setIfNoneMatch(cacheResult.etag);
		}
		return !cacheResult.isExpired;
	}

	/**
	 * Stores the id list under the request key with the response's etag and max ages, then each
	 * asset under its own key with no etag; assetsToCache is null on the NOT_MODIFIED path, so
	 * only the list entry is refreshed there.
	 */
	private static void cacheResponse(CacheManager cacheManager, 
			AssetRequest assetRequest, 
			ResponseProperties responseProperties,
			CachedAssetList assetListToCache,
			List<Asset> assetsToCache) {
		// Next, cache the list of assets
		cacheManager.put(
				new AssetRequestKey(assetRequest),
				null,
				assetListToCache,
				responseProperties.getEtag(),
				responseProperties.getMaxAge(),
				responseProperties.getMaxAgeConsumable());

		// Last, cache all the assets that were retrieved
		if (assetsToCache != null) {
			int i = assetsToCache.size();
			while (--i >= 0) {
				Asset app = assetsToCache.get(i);
				SingleAssetKey assetKey = new SingleAssetKey(app.getId());
				cacheManager.put(assetKey,
						app.getProtoBuf(),
						null,
						"",
						responseProperties.getMaxAge(),
						responseProperties.getMaxAgeConsumable());
			}
		}
	}

	/**
	 * Delivers cached results once per request and records the cached total for getNumTotalAssets.
	 */
	private void initializeFromCache(AssetRequest request, CachedAssetList list, List<Asset> assets) {		
		if (!mHandledAssetRequests.contains(request)) {
			mCachedTotalResults = list.mNumTotalAssets;
			List<Asset> assetList = expandAssetList(request, assets);
			mAssetsReceiver.onGetAssetsResponse(assetList);
			mHandledAssetRequests.add(request);
		}
	}

	/**
	 * Rebuilds the assets in original order from the reversed id list; returns null as soon as one
	 * asset entry is missing, so a partial list is never used.
	 */
	private List<Asset> loadCachedAssets(AssetRequest assetRequest, CachedAssetList assetListToLoad) {
		List<Asset> list = new ArrayList<Asset>();
		List<String> assetList = assetListToLoad.mAssetList;
		int i = assetList.size();
		while (--i >= 0) {
			CacheManager.CacheResult cacheResult = mCacheManager.get(new SingleAssetKey(assetList.get(i)));
			if (cacheResult == null) {
				return null;
			}
			list.add(new Asset(cacheResult.protoBuf));
		}

		return list;
	}

	/**
	 * Cache key for a request's id list, taken from the request itself.
	 */
	private static class AssetRequestKey implements Cacheable {
		private AssetRequest mAssetRequest;

		public AssetRequestKey(AssetRequest assetRequest) {
			mAssetRequest = assetRequest;
		}

		@Override
		public String getCacheKey() {
			return mAssetRequest.getCacheKey();
		}
	}

	/**
	 * Key for one asset's protobuf entry, used both when loading a list's assets and for single-id
	 * requests.
	 */
	private static class SingleAssetKey implements Cacheable {
		private static final String SINGLE_ASSET_KEY_PREFIX = "SA_";
		private String mAssetId;

		public SingleAssetKey(String assetId) {
			mAssetId = assetId;
		}

		@Override
		public String getCacheKey() {
			return SINGLE_ASSET_KEY_PREFIX + mAssetId;
		}
	}

	/**
	 * Serialized cache value for a request: asset ids in reverse response order and the total
	 * count, which stays -1 until set.
	 */
	private static class CachedAssetList implements Serializable {
		List<String> mAssetList; 
		long mNumTotalAssets;

		{
			mAssetList = new ArrayList<String>();
			mNumTotalAssets = -1;
		}
	}
}
