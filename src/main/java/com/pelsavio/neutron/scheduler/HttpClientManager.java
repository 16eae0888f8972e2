/*
 * Holds one shared Apache HttpClient on a thread-safe pooled connection manager. getInstance
 * builds it lazily, and destroy discards it so the next call builds a fresh one. The pool allows
 * 100 connections in total with a per-route limit from RouteConnectionLimit, plain http on port 80
 * and https on 443. An IdleConnectionCloser starts with the pool and is shut down before it.
 * Connect and read timeouts default to the session's HTTP config, and execute can override them
 * per request.
 */
package com.pelsavio.neutron.scheduler;

import com.pelsavio.neutron.NeutronSession;


import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientManager {
	private static HttpClientManager _instance = null;

	/**
	 * Read once when the class is initialised, so later changes to the session's config do not
	 * alter it.
	 */
	private final static int connectionTimeout = NeutronSession
			.getInstance().getHttpConfig().timeout;

	private DefaultHttpClient client;

	private ThreadSafeClientConnManager connManager;

	private IdleConnectionCloser closer;

	public static synchronized HttpClientManager getInstance() {
		if (_instance == null) {
			_instance = new HttpClientManager();
		}
		return _instance;
	}

	public static synchronized void destroy() {
		if (_instance != null) {
			_instance.shutdown();
			_instance = null;
		}
	}

	private HttpClientManager() {
		setUp();
	}

	private void setUp() {
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxConnectionsPerRoute(params, new RouteConnectionLimit(this));
		ConnManagerParams.setMaxTotalConnections(params, 100);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		connManager = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		HttpParams clientParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(clientParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(clientParams, connectionTimeout);
		HttpConnectionParams.setSocketBufferSize(clientParams, 8192);

		client = new DefaultHttpClient(connManager, clientParams);
		closer = new IdleConnectionCloser(connManager);
		closer.start();
	}

	/**
	 * A positive timeout is set for both connect and read on the request's own params, which take
	 * precedence over the client defaults; zero or less keeps the defaults.
	 */
	public HttpResponse execute(HttpUriRequest request, int timeout) throws IOException {
		final HttpParams params = request.getParams();
		if (timeout > 0) {
			HttpConnectionParams.setSoTimeout(params, timeout);
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		}
		return client.execute(request);
	}

	public void shutdown() {
		if (connManager != null) {
			// The closer is stopped before the pool it was built with.
			closer.shutdown();
			connManager.shutdown();
		}
	}

}
