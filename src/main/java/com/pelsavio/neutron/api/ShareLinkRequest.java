/*
 * Creates or removes a shareable link for a node with a POST whose options all travel in the query
 * string. The create flag is fixed at construction and selects the task name, the error code and
 * the action. Only creation adds the optional password, expiry, entity, message and upload
 * parameters. doRequest reads the status from the connection and maps known failure codes to
 * return codes. It sets failed only for HTTP 401 and throws FailException on anything else.
 */
package com.pelsavio.neutron.api;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.util.ApiUtils;
import com.pelsavio.neutron.util.Log2;
import com.pelsavio.neutron.model.FileEntry;
import com.pelsavio.neutron.scheduler.HttpTransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareLinkRequest extends RequestTask {
	private final FileEntry params;
	private final boolean create;

	public ShareLinkRequest(int transferId, FileEntry p, boolean create) {
		super(create ? "RESTAPIv2 createShareLink" : "RESTAPIv2 removeShareLink", transferId);
		params = p;
		this.create = create;
	}

	@Override
	protected int getErrorCode() {
		return create ?
			26004 : 26005;
	}

	@Override
	protected String buildUrl() {
		// FileEntry fields are reused here: getName supplies the base URL and getParentPath the
		// auth token.
		String retval = (ApiUtils.buildApiUrl(params.getName())
			+ "?_auth=" + params.getParentPath());

		if (create) {
			retval += "&action=CreateLink";
			// Each option is added only when set: getPath as password, a positive getSize as
			// expiry, getThumbUrl as entity and getDownloadUrl as message. Text values are
			// URI-encoded, but the expiry number is not; for example, size 3600 with isShared true
			// appends "&expires=3600&allowUpload=1".
			if (!ApiUtils.isEmpty(params.getPath())) {
				retval += "&password=" + Uri.encode(params.getPath());
			}
			if (params.getSize() > 0L) {
				retval += "&expires=" + params.getSize();
			}
			if (!ApiUtils.isEmpty(params.getThumbUrl())) {
				retval += "&entity=" + Uri.encode(params.getThumbUrl());
			}
			if (!ApiUtils.isEmpty(params.getDownloadUrl())) {
				retval += "&message=" + Uri.encode(params.getDownloadUrl());
			}
			if (params.isShared()) {
				retval += "&allowUpload=1";
			}
		} else {
			// Removal ignores every optional field.
			retval += "&action=DeleteLink";
		}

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
		int status = HttpTransfer.getResponseCode(connection);
		Log2.log(name, status + "");
		if (status == 200) {
			result = new JSONObject(HttpTransfer.readString(this));
			result.put("HttpStatusCode", status);
			if (result.getString("Status").equals("OK")) {
				result.put("ReturnCode", 0);
				result.put("Result", "Success.");
			} else {
				String code = result.getString("Code");
				// Both not-found codes share return code 20020.
				if (code.equals("NOT_FOUND") || code.equals("PATH_NOT_FOUND")) {
					result.put("ReturnCode", 20020);  // node not exist
					result.put("Result", "This node is not exist.");
				} else if (code.equals("VERIFICATION_REQUIRED")) {
					result.put("ReturnCode", 20022);
					result.put("Result", "Create sharable link need to be email varification first.");
				} else if (code.equals("PERMISSION_DENIED")) {
					result.put("ReturnCode", 20023);
					result.put("Result", "Permission denied. Maybe authtoken is expired.");
				} else if (code.equals("ENTITY_NOT_FOUND")) {
					result.put("ReturnCode", 20047);
					result.put("Result", "The node is not shared.");
				} else if (code.equals("INVALID_ID")) {
					result.put("ReturnCode", 20049);  // invalid action
					result.put("Result", "Your input information is invalid action.");
				} else {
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
