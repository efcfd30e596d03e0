/*
 * Builds image requests for an asset id, an Asset object or a bare image id, and queues them
 * through the base service. When an answer arrives, onResponse first updates the Asset remembered
 * for that request, if there is one, and then calls the optional receiver. Only the Asset overload
 * records an entry in mAssets, so only those requests change an asset's bitmap state.
 */
package com.android.vending.api;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.android.vending.model.Asset;
import com.android.vending.model.GetImageRequest;
import com.android.vending.model.GetImageResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Queues image requests. Each image that arrives goes to the receiver, if any; an image asked
 * for an Asset is also set on that asset with its bitmap state.
 */
public class GetImageService extends BaseService {
	public interface GetImageReceiver {
		public void onGetImageResponse(GetImageRequest request, GetImageResponse response);
	}

	private GetImageReceiver mReceiver;
	/** Assets waiting for their image, by request. */
	private Map<GetImageRequest, Asset> mAssets = new HashMap<GetImageRequest, Asset>();

	public GetImageService(RequestManager requestManager) {
		this(requestManager, null);
	}

	public GetImageService(RequestManager requestManager, GetImageReceiver receiver) {
		super(requestManager);
		mReceiver = receiver;
	}

	/**
	 * Image id 3 is sent as "3"; no asset is tracked, so only the receiver sees the answer.
	 */
	public void getImage(String assetId, Asset.AppImageUsage usage, int imageId) {
		GetImageRequest request = new GetImageRequest();
		request.setAssetId(assetId);
		queueImage(request, usage, Integer.toString(imageId));
	}

	public void getImage(Asset asset, Asset.AppImageUsage usage, int imageId) {
		GetImageRequest request = new GetImageRequest();
		request.setAssetId(asset.getId());
		mAssets.put(request, asset);
		queueImage(request, usage, Integer.toString(imageId));
	}

	/** For images that belong to no asset, such as a billing icon. */
	public void getImage(Asset.AppImageUsage usage, String imageId) {
		queueImage(new GetImageRequest(), usage, imageId);
	}

	private void queueImage(GetImageRequest request, Asset.AppImageUsage usage, String imageId) {
		request.setUsage(usage);
		request.setImageId(imageId);
		addRequest(request, new GetImageResponse(), false);
	}

	@Override
	public void onResponse(RequestManager.BatchRequest batchRequest, boolean fromCache) {
		super.onResponse(batchRequest, fromCache);
		GetImageRequest request = (GetImageRequest) batchRequest.getBaseRequest();
		GetImageResponse response = (GetImageResponse) mLastResponse;

		// remove both finds the asset and drops its entry, so the map holds only requests still
		// waiting; the lookup relies on GetImageRequest's equals and hashCode.
		Asset asset = mAssets.remove(request);
		if (asset != null) {
			Asset.AppImageUsage usage = request.getImageUsage();
			// Parsing back to int happens only for Asset requests, whose ids came from an int, so
			// a non-numeric id from the string overload never reaches it.
			int imageId = request.getImageIdAsInt();
			Bitmap bitmap = response.getImage();
			// A null bitmap marks the asset ERROR and leaves its drawable as it was.
			if (bitmap != null) {
				asset.setBitmap(usage, imageId, new BitmapDrawable(bitmap));
				asset.setBitmapState(usage, imageId, Asset.BitmapState.LOADED);
			} else {
				asset.setBitmapState(usage, imageId, Asset.BitmapState.ERROR);
			}
		}
		if (mReceiver != null) {
			mReceiver.onGetImageResponse(request, response);
		}
	}

	/** The image that arrived last. */
	public GetImageResponse getResponse() {
		return (GetImageResponse) mLastResponse;
	}
}
