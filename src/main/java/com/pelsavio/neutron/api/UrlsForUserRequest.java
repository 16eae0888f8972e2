/*
 * Looks up a user's service URLs with a GET to /api/v2/urlsforuser and turns the JSON reply into a
 * result with ReturnCode 0, or into an error code for blocked or unknown accounts. No request body
 * is supplied; doRequest reads the status first and the body only after a 200.
 */
package com.pelsavio.neutron.api;

import android.net.Uri;

import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.model.UrlParts;
import com.pelsavio.neutron.scheduler.HttpTransfer;
import com.pelsavio.neutron.util.Log2;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * urlsforuser API
 */
public class UrlsForUserRequest extends RequestTask {
    /**
     * Its server, login name, realm and service fill the URL.
     */
    private final UrlParts params;
    /**
     * Default 26001 covers non-200 replies and unrecognised codes; doRequest replaces it for
     * LOGIN_BLOCKED and NOT_FOUND.
     */
    private int errorCode = 26001;

    public UrlsForUserRequest(int id, UrlParts params) {
        super("RESTAPIv2 urlsforuser", id);
        this.params = params;
    }

    @Override
    protected int getErrorCode() {
        return errorCode;
    }

    @Override
    protected String buildUrl() {
        // Only the login name is URL-encoded; realm and service go into the query as they are.
        return
                "https://" + params.getServer() +
                "/api/v2/urlsforuser" +
                "?" + "loginName" + "=" + Uri.encode(params.getLoginName()) +
                "&realm" + "=" + params.getRealm() +
                "&service" + "=" + params.getService();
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

        Log2.info(name, "" + status);

        // Any status other than 200 fails before the body is read, so result then holds only
        // HttpStatusCode.
        if (status != 200) {
            result = new JSONObject();
            result.put("HttpStatusCode", status);
            throw new FailException();
        }

        result = new JSONObject(HttpTransfer.readString(this));
        result.put("HttpStatusCode", status);

        // getString throws JSONException when Status is missing, or when Code is missing from a
        // reply whose Status isn't OK.
        if (result.getString("Status").equals("OK")) {
            result.put("ReturnCode", 0);
            result.put("Result", "Success.");
        } else if (result.getString("Code").equals("LOGIN_BLOCKED")) {
            errorCode = 20010;
            throw new FailException(" The service is unknown.");
        } else if (result.getString("Code").equals("NOT_FOUND")) {
            errorCode = 20011;
            throw new FailException(" This account does not exist or realm is wrong.");
        } else {
            throw new FailException();
        }
    }
}
