/*
 * Builds a GET URL for either a directory listing or a label search, then maps the JSON reply. The
 * search flag is fixed at construction and picks the task name, the error code and how buildUrl
 * assembles the query. Both modes share the page and perPage suffix. doRequest treats any 200
 * reply as success unless its Code is PERMISSION_DENIED or NOT_FOUND, and it maps HTTP 401 and 404
 * to fixed return codes.
 */
package com.pelsavio.neutron.api;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.util.ApiUtils;
import com.pelsavio.neutron.util.Log2;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.model.LabeledEntry;
import com.pelsavio.neutron.scheduler.HttpTransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class ListDirRequest extends RequestTask {
	private final BaseEntry params;
	private final boolean search;

	public ListDirRequest(int transferId, BaseEntry p, boolean searchFunction) {
		super(searchFunction ? "RESTAPIv2 search" : "RESTAPIv2 listDir", transferId);
		params = p;
		search = searchFunction;
	}

	@Override
	protected int getErrorCode() {
		return search ? 26010 : 26003;
	}

	@Override
	protected String buildUrl() {
		String retval = null;
		if (search) {
			// Search mode needs params to be a LabeledEntry; any other BaseEntry throws
			// ClassCastException here.
			LabeledEntry p = (LabeledEntry) params;
			if (ApiUtils.isEmpty(p.getColumns())) {
				retval = ApiUtils.buildApiUrl(p.getUrl()) + "?_auth=" + p.getAuthToken() + "&q="
					+ Uri.encode(p.getLabel());
			} else {
				retval = ApiUtils.buildApiUrl(p.getUrl()) + "?_auth=" + p.getAuthToken() + "&q="
					+ Uri.encode(p.getLabel()) + "&columns=" + p.getColumns();
			}
		} else {
			// When a thumbnail size is set, buildUrl writes to params.columns so that thumb is
			// requested, and the contains check keeps repeated calls from adding it twice.
			// Example: columns "name" becomes "name,thumb", and the URL carries
			// "columns=name,thumb,searchURI&thumbSize=" followed by the size.
			if (!ApiUtils.isEmpty(params.getThumbSize())) {
				if (ApiUtils.isEmpty(params.getColumns())) {
					params.columns = "thumb";
				} else if (! params.getColumns().contains("thumb")) {
					params.columns = params.columns + ",thumb";
				}
				retval = ApiUtils.buildApiUrl(params.getUrl()) + "?_auth=" + params.getAuthToken()
					+ "&columns=" + params.getColumns() + ",searchURI&thumbSize="
					+ params.getThumbSize();
			} else {
				if (ApiUtils.isEmpty(params.getColumns())) {
					retval = ApiUtils.buildApiUrl(params.getUrl()) + "?_auth=" + params.getAuthToken();
				} else {
					retval = ApiUtils.buildApiUrl(params.getUrl()) + "?_auth=" + params.getAuthToken()
						+ "&columns=" + params.getColumns();
				}
			}
		}

		// page && per page
		if (params.getPage() > 0) {
			// Paging is added only when page is positive. A nonpositive perPage falls back to 100,
			// so page 2 with perPage 0 yields "&page=2&perPage=100".
			if (params.getPerPage() > 0) {
				retval += "&page=" + params.getPage() + "&perPage=" + params.getPerPage();
			} else {
				retval += "&page=" + params.getPage() + "&perPage=100";
			}
		}

		return retval;
	}

	@Override
	protected String getMethod() {
		return "GET";
	}

	@Override
	public InputStream openStream() {
		return null;
	}

	@Override
	protected void doRequest() throws BaseException, FailException, IOException, JSONException {
		int status = HttpTransfer.getResponseCode(connection);
		Log2.log(name, status + "");
		if (status == 200) {
			try {
				result = new JSONObject(HttpTransfer.readString(this));
			} catch (JSONException e) {
				// On a parse failure, result still gets an object holding HttpStatusCode before
				// the exception is rethrown.
				result = new JSONObject();
				result.put("HttpStatusCode", status);
				throw e;
			}
			result.put("HttpStatusCode", status);
			// optString returns an empty string when Code is absent, so a reply without a Code
			// counts as success.
			String code = result.optString("Code");
			// Both codes map to 20023. Unlike the 401 branch below, this branch does not set
			// failed.
			if (code.equals("PERMISSION_DENIED") || code.equals("NOT_FOUND")) {
				// maybe token expired
				result.put("ReturnCode", 20023);
				result.put("Result", "Permission denied. Maybe authtoken is expired.");
			} else {
				result.put("ReturnCode", 0);
				result.put("Result", "Success.");
			}
		} else {
			result = new JSONObject();
			result.put("HttpStatusCode", status);
			if (status == 401) {
				// maybe token expired
				result.put("ReturnCode", 20023);
				result.put("Result", "Permission denied. Maybe authtoken is expired.");
				failed = true;
			} else if (status == 404) {  // node not exist
				result.put("ReturnCode", 20020);
				result.put("Result", "This node is not exist.");
			} else {
				throw new FailException();
			}
		}
	}
}
