package com.pelsavio.neutron.scheduler;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;

/**
 * Lets one route use the whole pool, since all requests go to the one server (the default is 2).
 */
class RouteConnectionLimit implements ConnPerRoute {

	RouteConnectionLimit(HttpClientManager manager) {
	}

	public int getMaxForRoute(HttpRoute route) {
		return 100;
	}
}
