/*
 * Builds one DefaultHttpClient lazily and hands that same instance to every caller afterwards.
 */
package com.dorrevia.ghanajournal;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The one client FeedAgent.sendSecure shares between threads: pooled connections, a 3 s connect
 * timeout and a 5 s read timeout, with http and https registered.
 */
public class HttpClientFactory {

	private static DefaultHttpClient client;

	/**
	 * Synchronized so two first callers cannot both build a client; later calls return the cached
	 * one unchanged.
	 */
	public static synchronized DefaultHttpClient getThreadSafeClient() {
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			// The params are set once at creation, so these values in milliseconds apply to every
			// request made with the shared client.
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// ThreadSafeClientConnManager pools the connections for both registered schemes, which
			// lets threads use the one client at the same time.
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return client;
	}
}
