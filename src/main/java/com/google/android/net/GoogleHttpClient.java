/*
 * An HTTP client on top of DefaultHttpClient whose constructor puts the given user agent into its
 * parameters, but only when one is supplied.
 */
package com.google.android.net;

import android.content.ContentResolver;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public class GoogleHttpClient extends DefaultHttpClient
{
    public GoogleHttpClient(ContentResolver resolver, String userAgent, boolean gzipCapable)
    {
        super();
        if (userAgent != null)
            HttpProtocolParams.setUserAgent(getParams(), userAgent);
    }
}
