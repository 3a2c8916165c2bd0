/*
 * Fetches a URL with a single HTTP GET and returns the body bytes only on status 200; any other
 * status or any exception returns null.
 */
package com.fenvoro.zombiechanger.scareyourfriends;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MyHttpGet {

	private String uri = null;
	
	public MyHttpGet(String uri) {
		this.uri = uri;
	}

	public byte[] httpGet() {
		byte[] strResult = null;
		HttpParams params = new BasicHttpParams();
		// Both the read and connect timeouts are 10 000 ms, so an unreachable host fails within
		// about ten seconds.
		params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000).
			setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000).
			setBooleanParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, true);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// Prepare a request object
		HttpGet httpRequest = new HttpGet(uri);
		// The Referer header is set to the same URI being requested.
		httpRequest.setHeader("Referer", uri);
		httpclient.setParams(params);
		try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int state = httpResponse.getStatusLine().getStatusCode();
			if (state == 200) {
				HttpEntity httpnew = httpResponse.getEntity();
				strResult = EntityUtils.toByteArray(httpnew);
			}
		} catch (ClientProtocolException e) {
			Log.e("updateWebSite", e.getMessage(), e);
		} catch (IOException e) {
			Log.e("updateWebSite", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("updateWebSite", e.getMessage(), e);
		} finally {
			// Runs on every path, so each call gets a fresh client and leaves no open connections.
			httpclient.getConnectionManager().shutdown();
		}
		return strResult;
	}

}
