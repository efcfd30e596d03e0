/*
 * Decodes the response's image bytes into a Bitmap on first use and keeps it. The bitmap is tagged
 * with the density from field 2, or 160 when that field is absent.
 */
package com.android.vending.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class GetImageResponse extends BaseResponse {
	
	private Bitmap mImage;
    
    public GetImageResponse() {
        super(
            ApiDefsMessageTypes.GET_IMAGE_RESPONSE_PROTO,
            10);
    }
    
    public Bitmap getImage() {         
    	if (mImage != null) {
    		return mImage;
    	} 
    	
        // If field 1 is missing or decoding fails, null is returned; mImage stays null, so the
        // next call tries again.
        if (mResponseProto.has(1)) {
            byte[] data = mResponseProto.getBytes(1);
            mImage = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (mImage != null) {
                int density = 160;
                if (mResponseProto.has(2)) {
                    density = mResponseProto.getInt(2);
                }
                mImage.setDensity(density);
            }
        }
        
        return mImage;
    }
}
