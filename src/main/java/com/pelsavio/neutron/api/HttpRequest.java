/*
 * Sends a generic HTTP request whose URL, method, headers and body come from a Node's display
 * name, path, properties and full name. doRequest posts the body for POST, or only reads the
 * status for GET, and fails on any non-200 status after recording it. It stores the raw reply
 * text. When a name is given, the reply is also parsed as JSON, and its <name>Response object
 * supplies the ReturnCode and Result.
 */
package com.pelsavio.neutron.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.util.Log2;
import com.pelsavio.neutron.model.Node;
import com.pelsavio.neutron.scheduler.HttpTransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends RequestTask {
	private final Node params;
	/**
	 * True only when the named constructor is used; it decides whether the reply is parsed as
	 * JSON.
	 */
	private final boolean hasAction;

	public HttpRequest(int transferId, Node action) {
		super("httpRequest", transferId);
		params = action;
		hasAction = false;
	}

	public HttpRequest(String name, int transferId, Node action) {
		super(name, transferId);
		params = action;
		hasAction = true;
	}

	@Override
	protected int getErrorCode() {
		return 1;
	}

	@Override
	protected String buildUrl() {
		return params.getDisplayName();
	}

	@Override
	protected String getMethod() {
		return params.getPath();
	}

	@Override
	protected HashMap buildHeaders() {
		return params.getProperties();
	}

	@Override
	public InputStream openStream() {
		// The body is the full name's bytes in the platform default charset, or null when there is
		// no full name.
		return (params.getFullName() != null ?
				new ByteArrayInputStream(params.getFullName().getBytes()) : null);
	}

	@Override
	protected void doRequest() throws BaseException, FailException, IOException, JSONException {
		// A method other than POST or GET leaves status at 0, which then fails the 200 check
		// below.
		int status = 0;
		if (params.getPath().equals("POST")) {
			status = HttpTransfer.postStream(this);
		} else if (params.getPath().equals("GET")) {
			status = HttpTransfer.getResponseCode(connection);
		}
		Log2.log(name, status + "");
		result = new JSONObject();
		result.put("HttpStatusCode", status);
		if (status != 200) {
			throw new FailException();
		}
		String s = HttpTransfer.readString(this);
		result.put("RawResponse", s);
		if (hasAction) {
			JSONObject origin = new JSONObject(s);
			// Example: with name "foo", the object is read from key "fooResponse". If that key or
			// ReturnCode is missing, JSONException is thrown.
			JSONObject response = origin.getJSONObject(name + "Response");
			int returnCode = response.getInt("ReturnCode");
			result.put("ReturnCode", returnCode);
			String description =
				returnCode == 0 ? "Success." : response.getString("Response");
			result.put("Result", description);
		} else {
			result.put("ReturnCode", 0);
			result.put("Result", "Success.");
		}
	}

}
