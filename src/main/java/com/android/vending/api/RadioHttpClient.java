/*
 * Sends a UTF-8 JSON body as an HTTP POST through the given client and returns the reply body as a
 * string. A Retry-After header becomes a RetryAfterIOException carrying the delay in seconds, and
 * any status other than 200 becomes a plain IOException. The response entity is consumed in every
 * case.
 */
package com.android.vending.api;

import android.content.Context;

import com.google.android.net.GoogleHttpClient;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Posts JSON requests to the carrier billing servers and returns their answers as text.
 */
public class RadioHttpClient {
	/** The server asked to be called again no sooner than the given number of seconds. */
	public static class RetryAfterIOException extends IOException {
		private final long mRetryAfterSeconds;

		public RetryAfterIOException(long retryAfterSeconds) {
			super("Retry after " + retryAfterSeconds + " seconds");
			mRetryAfterSeconds = retryAfterSeconds;
		}

		public long getRetryAfterSeconds() {
			return mRetryAfterSeconds;
		}
	}

	private final GoogleHttpClient mHttpClient;

	public RadioHttpClient(Context context, GoogleHttpClient httpClient) {
		mHttpClient = httpClient;
	}

	public String execute(String url, String body) throws IOException {
		HttpPost post = new HttpPost(url);
		StringEntity requestEntity = new StringEntity(body, "UTF-8");
		requestEntity.setContentType("application/json");
		post.setEntity(requestEntity);

		HttpResponse response = mHttpClient.execute(post);
		HttpEntity entity = response.getEntity();
		try {
			// Checked before the status, so any answer carrying Retry-After throws, even a 200; a
			// value of " 120 " trims to 120, while a non-integer value such as an HTTP date makes
			// parseLong throw NumberFormatException.
			Header retryAfter = response.getFirstHeader("Retry-After");
			if (retryAfter != null) {
				throw new RetryAfterIOException(Long.parseLong(retryAfter.getValue().trim()));
			}
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				throw new IOException("Unexpected HTTP status code: " + statusCode);
			}
			return EntityUtils.toString(entity, "UTF-8");
		} finally {
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}
}
