/*
 * Fetches shared-item information with a GET and returns the parsed JSON plus the raw reply text.
 * The error code depends on whether the params type is SharedWithMe. A 200 reply is always treated
 * as success with ReturnCode 0. A 401 maps to ReturnCode 20023 without setting failed. Any other
 * status throws FailException before result is assigned.
 */
package com.pelsavio.neutron.api;

import java.io.IOException;
import java.io.InputStream;

import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.util.Log2;
import com.pelsavio.neutron.model.SharedInfoParams;
import com.pelsavio.neutron.scheduler.HttpTransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedInfoRequest extends RequestTask {
	private final SharedInfoParams sharedInfo;

	public SharedInfoRequest(int transferId, SharedInfoParams params) {
		super("RESTAPIv2 getSharedInfo", transferId);
		sharedInfo = params;
	}

	@Override
	protected int getErrorCode() {
		// Any type other than exactly "SharedWithMe", including one differing only in case,
		// selects 26014. A null type throws NullPointerException.
		return sharedInfo.getType().equals("SharedWithMe") ?
			26013 : 26014;
	}

	@Override
	protected String buildUrl() {
		return sharedInfo.url + "?_auth=" + sharedInfo.getAuthToken();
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
			String s = HttpTransfer.readString(this);
			result = new JSONObject(s);
			result.put("HttpStatusCode", status);
			result.put("ReturnCode", 0);
			result.put("Result", "Success.");
			// RawResponse keeps the unparsed text next to the parsed keys.
			result.put("RawResponse", s);
		} else if (status == 401) {  // maybe token expired
			result = new JSONObject();
			result.put("HttpStatusCode", status);
			result.put("ReturnCode", 20023);
			result.put("Result", "Permission denied. Maybe authtoken is expired.");
		} else {
			throw new FailException();
		}
	}

}
