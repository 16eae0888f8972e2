/*
 * Performs one file action on the server as a POST whose query string carries the auth token, the
 * action and its value. buildUrl and getErrorCode switch on the same FileAction, so each action
 * has its own URL form and its own failure code. doRequest parses a 200 body as JSON and maps its
 * Status and Code into ReturnCode and Result. A 401 is recorded in the result, and other statuses
 * throw.
 */
package com.pelsavio.neutron.api;

import android.net.Uri;

import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.model.ItemRequest;
import com.pelsavio.neutron.scheduler.HttpTransfer;
import com.pelsavio.neutron.util.ApiUtils;
import com.pelsavio.neutron.util.Log2;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileOperationTask extends RequestTask {

    private final ItemRequest operation;

    public FileOperationTask(int taskId, ItemRequest operation) {
        super("RESTAPIv2 fileOperation", taskId);
        this.operation = operation;
    }

    @Override
    protected int getErrorCode() {
        // Each FileAction gets its own code, which execute uses when a FailException or
        // JSONException escapes; the default of 1 is kept for any action not listed.
        int errorCode;
        switch (operation.getAction()) {
            case CREATE:
                errorCode = 26006;
                break;
            case RENAME:
                errorCode = 26007;
                break;
            case DELETE:
                errorCode = 26008;
                break;
            case FORCE_DELETE:
                errorCode = 26009;
                break;
            case RESTORE:
                errorCode = 26011;
                break;
            case EMPTY:
                errorCode = 26012;
                break;
            case MODIFY_TIME:
                errorCode = 26017;
                break;
            default:
                errorCode = 1;
                break;
        }
        return errorCode;
    }

    @Override
    protected String buildUrl() {
        // The base API URL plus the auth token; each case then appends its action parameters.
        String url = ApiUtils.buildApiUrl(operation.getUrl()) + "?_auth=" + operation.getAuthToken();
        switch (operation.getAction()) {
            case CREATE:
                // Uri.encode escapes the name, so a b is sent as a%20b.
                url += "&action=Create&name=" + Uri.encode(operation.getValue());
                break;
            case RENAME:
                url += "&action=Update&name=" + Uri.encode(operation.getValue());
                break;
            case DELETE:
                // DELETE is an Update with updateType=recycle, whereas FORCE_DELETE sends
                // action=Delete; RESTORE and EMPTY are other updateType values.
                url += "&action=Update&updateType=recycle";
                break;
            case FORCE_DELETE:
                url += "&action=Delete";
                break;
            case RESTORE:
                url += "&action=Update&updateType=restore";
                break;
            case EMPTY:
                url += "&action=Update&updateType=empty";
                break;
            case MODIFY_TIME:
                url += "&action=Update&lastmodified="
                        + Uri.encode(operation.getValue());
                break;
            default:
                break;
        }
        return url;
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    public InputStream openStream() {
        // Nothing is written as a body, because every parameter travels in the URL.
        return null;
    }

    @Override
    protected void doRequest() throws BaseException, FailException, IOException,
            JSONException {
        int responseCode = HttpTransfer.getResponseCode(connection);
        Log2.debug(name, "" + responseCode);
        if (responseCode == 200) {
            // Only a 200 body is parsed. A body that is not JSON, or that lacks Status or Code,
            // throws JSONException, which execute turns into this action's error code.
            result = new JSONObject(HttpTransfer.readString(this));
            result.put("HttpStatusCode", responseCode);
            if (result.getString("Status").equals("OK")) {
                result.put("ReturnCode", 0);
                result.put("Result", "Success.");
            } else {
                String status = result.getString("Code");
                if (status.equals("NOT_FOUND")) {
                    result.put("ReturnCode", 20020);
                    result.put("Result", "This node is not exist.");
                } else if (status.equals("PERMISSION_DENIED")
                        || status.equals("binsrc is not a namespace/home")) {
                    result.put("ReturnCode", 20023);
                    result.put("Result", "Permission denied. Maybe authtoken is expired.");
                } else if (status.equals("NAME_TAKEN")) {
                    result.put("ReturnCode", 20019);
                    result.put("Result", "This node already exists.");
                } else if (status.equals("ACCOUNT_SUSPENDED")) {
                    result.put("ReturnCode", 20046);
                    result.put("Result", "This account is suspended.");
                } else {
                    // Any other code throws, so execute reports the action's error code.
                    throw new FailException();
                }
            }
        } else {
            result = new JSONObject();
            result.put("HttpStatusCode", responseCode);
            // A non-200 reply has no parsed body. A 401 is recorded with failed set, and any other
            // status throws.
            if (responseCode == 401) {
                result.put("ReturnCode", 20023);
                result.put("Result", "Permission denied. Maybe authtoken is expired.");
                failed = true;
            } else {
                throw new FailException();
            }
        }
    }
}
