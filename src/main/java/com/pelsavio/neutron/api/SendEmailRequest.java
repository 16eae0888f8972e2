/*
 * Posts an email body to the mail endpoint and maps the JSON reply to a result object. buildUrl
 * appends the auth token to params.url, openStream supplies the body bytes, and doRequest posts
 * them through HttpTransfer.postStream. Any non-200 status throws FailException after
 * HttpStatusCode is recorded. A 200 reply with Status OK yields ReturnCode 0. Each recognized Code
 * maps to its own return code and message, and an unrecognized one throws.
 */
package com.pelsavio.neutron.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.util.Log2;
import com.pelsavio.neutron.model.EmailParams;
import com.pelsavio.neutron.scheduler.HttpTransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class SendEmailRequest extends RequestTask {
	private final EmailParams params;

	public SendEmailRequest(int transferId, EmailParams p) {
		super("RESTAPIv2 sendEmail", transferId);
		params = p;
	}

	@Override
	protected int getErrorCode() {
		return 26015;
	}

	@Override
	protected String buildUrl() {
		return (params.url + "?_auth=" + params.getAuthToken());
	}

	@Override
	protected String getMethod() {
		return "POST";
	}

	@Override
	public InputStream openStream() {
		// getBytes uses the platform default charset, and a null body would throw
		// NullPointerException here.
		return new ByteArrayInputStream(params.getBody().getBytes());
	}

	@Override
	protected void doRequest() throws BaseException, FailException, IOException, JSONException {
		// The status comes from postStream itself, not from a separate response-code read on the
		// connection.
		int status = HttpTransfer.postStream(this);
		Log2.log(name, status + "");
		if (status != 200) {
			result = new JSONObject();
			// This is set before throwing so that the status of the failed post is kept in result.
			result.put("HttpStatusCode", status);
			throw new FailException();
		}
		result = new JSONObject(HttpTransfer.readString(this));
		result.put("HttpStatusCode", status);
		// getString throws JSONException if Status is missing. The Code lookup below likewise
		// requires Code whenever Status is not OK.
		if (result.getString("Status").equals("OK")) {
			result.put("ReturnCode", 0);
			result.put("Result", "Success.");
		} else {
			// Codes map one to one onto return codes 20030 through 20043, skipping 20036. None of
			// them sets the failed flag.
			String code = result.getString("Code");
			if (code.equals("AUTH_REQUIRED")) {
				result.put("ReturnCode", 20030);  // mail auth invalid
				result.put("Result", "A valid login user is required.");
			} else if (code.equals("PERMISSION_DENIED")) {
				result.put("ReturnCode", 20031);  // mail permission invalid
				result.put("Result", "You are not allowed to use this API.");
			} else if (code.equals("EMAIL_TOO_LARGE")) {
				result.put("ReturnCode", 20032);  // mail is large
				result.put("Result", "The email is large than 1MB.");
			} else if (code.equals("NO_EMAIL_BODY")) {
				result.put("ReturnCode", 20033);  // mail body is empty
				result.put("Result", "An emtpy body was posted.");
			} else if (code.equals("USER_SENDING_TOO_MUCH_MAIL")) {
				result.put("ReturnCode", 20034);  // too much mails
				result.put("Result", "User sends over 250 mails during the past 24 hours.");
			} else if (code.equals("MESSAGE_NOT_SENT")) {
				result.put("ReturnCode", 20035);  // relay server error
				result.put("Result", "OSDP encounters unknown error when contacting the relay server.");
			} else if (code.equals("MISSING_FIELD_TO")) {
				result.put("ReturnCode", 20037);
				result.put("Result", "missing field 'To' in the MIME header.");
			} else if (code.equals("MISSING_FIELD_FROM")) {
				result.put("ReturnCode", 20038);
				result.put("Result", "missing field 'From' in the MIME header.");
			} else if (code.equals("MISSING_FIELD_SUBJECT")) {
				result.put("ReturnCode", 20039);
				result.put("Result", "missing field 'Subject' in the MIME header.");
			} else if (code.equals("MISSING_FIELD_MIME-VERSION")) {
				result.put("ReturnCode", 20040);
				result.put("Result", "missing field 'MIME-Version' in the MIME header.");
			} else if (code.equals("MISSING_FIELD_CONTENT-TYPE")) {
				result.put("ReturnCode", 20041);
				result.put("Result", "missing field 'Content-Type' in the MIME header.");
			} else if (code.equals("MISSING_FIELD_CONTENT-TRANSFER-ENCODING")) {
				result.put("ReturnCode", 20042);
				result.put("Result", "missing field 'Content-Transfer-Encoding' in the MIME header.");
			} else if (code.equals("INVALID_ADDRESS_TO")) {
				result.put("ReturnCode", 20043);
				result.put("Result", "field 'To' in the MIME header has wrong format.");
			} else {
				// An unrecognized code throws even though result already holds the parsed reply
				// and HttpStatusCode.
				throw new FailException();
			}
		}
	}

}
