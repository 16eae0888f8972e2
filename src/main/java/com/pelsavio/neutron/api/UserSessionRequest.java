package com.pelsavio.neutron.api;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.util.ApiUtils;
import com.pelsavio.neutron.util.Log2;
import com.pelsavio.neutron.model.UrlParts;
import com.pelsavio.neutron.scheduler.HttpTransfer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a session in one of two modes. If getAuthToken() is non-empty it is used as an existing
 * token; otherwise login fields are sent as a form body.
 */
public class UserSessionRequest extends RequestTask {
	private final String url;
	private final UrlParts params;

	public UserSessionRequest(int transferId, UrlParts p) {
		super("RESTAPIv2 usersession", transferId);
		// The path is appended straight to getServer(), with no separator added.
		url = p.getServer() + "/api/v2/usersession";
		params = p;
	}

	public UserSessionRequest(int transferId, UrlParts p, String url) {
		super("RESTAPIv2 usersession", transferId);
		this.url = url;
		params = p;
	}

	@Override
	protected int getErrorCode() {
		return 26002;
	}

	@Override
	protected String buildUrl() {
		// Without a raw token no _auth is added, and the body carries the login fields instead.
		if (ApiUtils.isEmpty(params.getAuthToken())) {
			return url;
		}

		return url + "?_auth=" + params.getAuthToken();
	}

	@Override
	protected String getMethod() {
		return "POST";
	}

	@Override
	protected HashMap buildHeaders() {
		HashMap<String, String> retval = new HashMap<String, String>();
		retval.put("Content-Type", "application/x-www-form-urlencoded");
		return retval;
	}

	@Override
	public InputStream openStream() {
		String body;
		if (!ApiUtils.isEmpty(params.getAuthToken())) {
			// Token mode only requests the columns given by getColumns().
			body = "columns=" + params.getColumns();
		} else {
			// The login form always requests filesroot, filesview, services and userHash. Any
			// extra columns from getColumns() follow after a comma.
			body = "loginName=" + Uri.encode(params.getLoginName())
				+ "&password=" + Uri.encode(params.getPassword())
				+ "&realm=" + params.getRealm()
				+ "&service=" + params.getService()
				+ "&columns=filesroot,filesview,services,userHash";
			if (!ApiUtils.isEmpty(params.getColumns())) {
				body += "," + params.getColumns();
			}

		}
		// getBytes() uses the platform default charset.
		return new ByteArrayInputStream(body.getBytes());
	}

	@Override
	protected void doRequest() throws BaseException, FailException, IOException, JSONException {
		// postStream sends the body from openStream and returns the status.
		int status = HttpTransfer.postStream(this);
		Log2.log(name, status + "");
		if (status == 200) {
			result = new JSONObject(HttpTransfer.readString(this));
			result.put("HttpStatusCode", status);
			if (result.getString("Status").equals("OK")) {
				result.put("ReturnCode", 0);
				result.put("Result", "Success.");
			} else {
				String code = result.getString("Code");
				if (code.equals("LOGIN_INVALID")) {
					result.put("ReturnCode", 20008);  // wrong password
					result.put("Result", "This password is wrong.");
				} else if (code.equals("ACCOUNT_NOT_YET_ACTIVATED")) {
					result.put("ReturnCode", 20024);  // account unactivated
					result.put("Result", "This account is not yet activated.");
				} else if (code.equals("LOGIN_BLOCKED")) {
					// LOGIN_BLOCKED is reported as 20010 with the service-unknown message.
					result.put("ReturnCode", 20010);  // service unknown
					result.put("Result", "The service is unknown.");
				} else if (code.equals("NO_ACCOUNT")) {
					result.put("ReturnCode", 20007);  // account not exist
					result.put("Result", "This account does not exist.");
				} else if (code.equals("REALM_FORMAT_ERROR")) {
					result.put("ReturnCode", 20045);  // old realm string given
					result.put("Result", "Old realm string was given.");
				} else {
					throw new FailException();
				}
			}
		} else {
			result = new JSONObject();
			result.put("HttpStatusCode", status);
			if (status == 401) {
				result.put("ReturnCode", 20023);
				result.put("Result", "Permission denied. Maybe authtoken is expired.");
				failed = true;
			} else {
				throw new FailException();
			}
		}
	}

}
