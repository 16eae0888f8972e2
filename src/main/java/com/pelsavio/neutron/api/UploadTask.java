/*
 * Uploads a file with an Apache HttpPut instead of HttpURLConnection, reusing the URL, headers,
 * stream, sizes and resume offset from UploadFileRequest. openConnection builds the PUT and its
 * body entity. doRequest runs it through the shared HttpClientManager and maps the status into the
 * result, and its finally block releases the entity. setPaused aborts the PUT that is in flight,
 * and checkCanceled turns the IOException that follows into a pause or cancel.
 */
package com.pelsavio.neutron.api;

import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.callback.ProgressListener;
import com.pelsavio.neutron.db.TaskDatabase;
import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.model.TransferTask;
import com.pelsavio.neutron.scheduler.HttpClientManager;
import com.pelsavio.neutron.scheduler.RequestEntity;
import com.pelsavio.neutron.util.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends UploadFileRequest {

    /**
     * Set by openConnection and cleared when doRequest ends, so setPaused only aborts a request
     * that is still in progress.
     */
    private HttpPut putRequest;

    public UploadTask(TaskDatabase taskDatabase, int taskId,
                      TransferTask uploadItem, ProgressListener listener) {
        super(taskDatabase, taskId, uploadItem, listener);
    }

    @Override
    public void setPaused(boolean pause) {
        super.setPaused(pause);
        if (putRequest != null) {
            // Aborting makes the running request fail with an IOException, which doRequest turns
            // into a BaseException through checkCanceled.
            putRequest.abort();
        }
    }

    @Override
    protected void openConnection() throws FailException {
        // The inherited connection field stays unset, so execute's disconnect has no connection to
        // close.
        putRequest = new HttpPut(buildUrl());

        HashMap headers = buildHeaders();
        // When the chunked flag is set, the Content-Range header is dropped and the flag is
        // cleared, so the next build keeps that header.
        if (chunked) {
            headers.remove("Content-Range");
            chunked = false;
        }
        if (headers != null) {
            for (Object o : headers.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                putRequest.addHeader((String) entry.getKey(), (String) entry.getValue());
            }
        }

        putRequest.addHeader("X-Humyo-ClientId", NeutronSession.getInstance().clientId);
        // An error held by the parent class is thrown only after the headers are built, and the
        // half-built request is dropped.
        if (pendingError != null) {
            putRequest = null;
            throw pendingError;
        }
        InputStream is = openStream();
        if (is == null) {
            putRequest = null;
            throw new FailException();
        }
        // Only the part after the resume offset is sent.
        InputStreamEntity reqEntity = new InputStreamEntity(is, getFileSize() - getResumeOffset());
        reqEntity.setContentType("application/octet-stream");
        reqEntity.setChunked(false);
        // With a progress listener, the entity is wrapped in a RequestEntity together with this
        // task.
        if (progressListener != null) {
            putRequest.setEntity(new RequestEntity(reqEntity, this));
        } else {
            putRequest.setEntity(reqEntity);
        }
    }

    @Override
    protected void doRequest() throws BaseException, FailException, IOException, JSONException {
        try {
            // Runs the PUT with the shared client and the configured timeout.
            HttpResponse response = HttpClientManager.getInstance().execute(putRequest, config.timeout);
            int responseCode = response.getStatusLine().getStatusCode();
            Log2.debug(name, "" + responseCode);
            result = new JSONObject();
            result.put("HttpStatusCode", responseCode);
            if (responseCode == 200 || responseCode == 201) {
                result.put("ReturnCode", 0);
                result.put("Result", "Success.");
                // The id of the created object is read from the X-HUMYO-OBJ-ID header and returned
                // as ObjID.
                String objID = response.getFirstHeader("X-HUMYO-OBJ-ID").getValue();
                result.put("ObjID", objID);
            } else if (responseCode == 401) {
                result.put("ReturnCode", 20023);
                result.put("Result", "Permission denied. Maybe authtoken is expired.");
                failed = true;
            } else if (responseCode == 402) {
                result.put("ReturnCode", 20044);
                result.put("Result", "This account is expired.");
            } else if (responseCode == 507) {
                result.put("ReturnCode", 20048);
                result.put("Result", "This account is quota exceeded.");
            } else if (responseCode == 403) {
                result.put("ReturnCode", 26018);
                result.put("Result", "Forbidden.");
            } else {
                failed = true;
                throw new FailException();
            }
        } catch (IOException e) {
            // If the task was paused or canceled, this throws a BaseException instead, so execute
            // reports a pause or cancel rather than an IO error.
            checkCanceled();
            throw e;
        } finally {
            // Consumes the body entity to release its stream, ignoring any errors, then clears
            // putRequest for every outcome.
            if (putRequest != null) {
                try {
                    HttpEntity httpEntity = putRequest.getEntity();
                    httpEntity.consumeContent();
                } catch (IOException ignore) {
                }
                putRequest = null;
            }
        }
    }
}
