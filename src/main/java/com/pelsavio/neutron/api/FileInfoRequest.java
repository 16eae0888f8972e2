/*
 * Queries the Info action for one node and turns the JSON reply into a result object with
 * HttpStatusCode, ReturnCode and Result keys added. buildUrl puts the columns and the auth token
 * in the query string, openStream supplies no body, and doRequest reads the status from the
 * inherited connection and maps it. A 200 reply with Status OK yields ReturnCode 0 plus a Type
 * label. Known failure codes and HTTP 401 map to fixed return codes, and anything else throws
 * FailException.
 */
package com.pelsavio.neutron.api;

import java.io.IOException;
import java.io.InputStream;

import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.util.ApiUtils;
import com.pelsavio.neutron.util.Log2;
import com.pelsavio.neutron.model.Credentials;
import com.pelsavio.neutron.scheduler.HttpTransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfoRequest extends RequestTask {
	/**
	 * Supplies the target URL, the requested columns and the auth token used by buildUrl.
	 */
	private final Credentials fileInfo;

	public FileInfoRequest(int transferId, Credentials cr) {
		super("RESTAPIv2 getFileInfo", transferId);
		fileInfo = cr;
	}

	@Override
	protected int getErrorCode() {
		return 26016;
	}

	@Override
	protected String buildUrl() {
		// Example: with columns "name,size" and isTokenIncluded() false, the query becomes
		// "?action=Info&columns=name,size&_auth=" followed by the token.
		String retval = ApiUtils.buildApiUrl(fileInfo.getUrl())
			+ "?action=Info&columns=" + fileInfo.getColumns();
		// When isTokenIncluded() is true, the token is appended directly after "&" as its own
		// query fragment. Otherwise it is sent as the _auth value.
		retval += fileInfo.isTokenIncluded() ? "&" + fileInfo.getAuthToken() :
			"&_auth=" + fileInfo.getAuthToken();
		return retval;
	}

	@Override
	protected String getMethod() {
		return "POST";
	}

	@Override
	public InputStream openStream() {
		return null;
	}

	@Override
	protected void doRequest() throws BaseException, FailException, IOException, JSONException {
		// The status is read straight from the connection. openStream returns null, so this task
		// supplies no body of its own.
		int status = HttpTransfer.getResponseCode(connection);
		Log2.log(name, status + "");
		if (status == 200) {
			result = new JSONObject(HttpTransfer.readString(this));
			result.put("HttpStatusCode", status);
			if (result.getString("Status").equals("OK")) {
				result.put("ReturnCode", 0);
				// A nonzero container flag marks a folder. For a non-container, Type is set to
				// unknown only when the reply lacks fClass; otherwise any Type the reply already
				// had is left untouched.
				if (result.getInt("container") == 0) {
					if (result.optString("fClass", null) == null) {
						result.put("Type", "unknown");
					}
				} else {
					result.put("Type", "Folder");
				}
				// optInt yields 0 when isPartial is missing, so a missing flag counts as a
				// complete upload.
				if (result.optInt("isPartial") != 0) {
					result.put("Result", "The file is partial(upload incomplete)");
				} else {
					result.put("Result", "Success.");
				}
			} else {
				String code = result.getString("Code");
				if (code.equals("NOT_FOUND")) {
					result.put("ReturnCode", 20020);  // node not exist
					result.put("Result", "This node is not exist.");
				} else if (code.equals("PERMISSION_DENIED")) {
					result.put("ReturnCode", 20023);  // maybe token expired
					result.put("Result", "Permission denied. Maybe authtoken is expired.");
					// Only this permission-denied code sets the inherited failed flag; the other
					// mapped codes leave it unchanged.
					failed = true;
				} else if (code.equals("ACCOUNT_SUSPENDED")) {
					result.put("ReturnCode", 20046);  // account suspended
					result.put("Result", "This account is suspended.");
				} else if (code.equals("INVALID_ID")) {
					result.put("ReturnCode", 20049);  // invalid action
					result.put("Result", "Your input information is invalid action.");
				} else {
					// An unrecognized Code throws even though result already holds the parsed
					// reply and HttpStatusCode.
					throw new FailException();
				}
			}
		} else {
			result = new JSONObject();
			result.put("HttpStatusCode", status);
			if (status == 401) {
				result.put("ReturnCode", 20023);  // maybe token expired
				result.put("Result", "Permission denied. Maybe authtoken is expired.");
				failed = true;
			} else {
				throw new FailException();
			}
		}
	}

}
