/*
 * Base class for one REST request with a JSON outcome. execute checks for cancellation and calls
 * openConnection, which builds the connection from buildUrl, getMethod, buildHeaders and the
 * shared HttpConfig. It then calls the subclass's doRequest. Exceptions become ReturnCode and
 * Result entries through setError, the connection is always disconnected, and the task id is added
 * to the result. setPaused raises the canceled flag, which checkCanceled turns into a
 * BaseException.
 */
package com.pelsavio.neutron.api;

import com.pelsavio.neutron.HttpConfig;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.scheduler.HttpTransfer;
import com.pelsavio.neutron.util.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestTask {

    protected final String name;
    protected final HttpConfig config;
    protected final int taskId;
    /**
     * Filled by doRequest or setError; execute adds TaskID to it.
     */
    protected JSONObject result;
    protected boolean paused;
    protected boolean canceled;
    /**
     * Set for timeouts, IO errors, pauses and some HTTP statuses; SSL errors and a FailException
     * leave it as it was.
     */
    protected boolean failed;
    protected HttpURLConnection connection;

    protected RequestTask(String name, int taskId) {
        this.name = name;
        config = NeutronSession.getInstance().getHttpConfig();
        this.taskId = taskId;
    }

    public int getTaskId() {
        return taskId;
    }

    /**
     * Builds the result if doRequest never did. Result is name plus msg, so RESTAPIv2 downloadFile
     * with " canceled." gives RESTAPIv2 downloadFile canceled.
     */
    protected void setError(int returnCode, String msg) {
        if (result == null) {
            result = new JSONObject();
        }
        try {
            result.put("ReturnCode", returnCode);
            result.put("Result", (name + msg));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected abstract int getErrorCode();

    protected abstract String buildUrl();

    protected abstract String getMethod();

    /**
     * Subclasses return extra headers, or null for none.
     */
    protected HashMap buildHeaders() {
        return null;
    }

    public abstract InputStream openStream();

    // Stops the task at the next checkCanceled(); a pause is also marked as failed.
    public void setPaused(boolean pause) {
        // setPaused(false) still sets canceled, so the task stops and execute reports it as
        // canceled rather than paused, with failed cleared.
        paused = pause;
        failed = pause;
        canceled = true;
    }

    public void checkCanceled() throws BaseException {
        if (canceled) {
            throw new BaseException();
        }
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    protected void openConnection() throws FailException {
        try {
            URL httpurl = new URL(buildUrl());
            Log2.debug(name, getMethod() + " " + httpurl.toString());
            HttpURLConnection conn;
            // The proxy and the timeout both come from the shared HttpConfig.
            if (config.useProxy) {
                conn = (HttpURLConnection) httpurl.openConnection(config.proxy);
            } else {
                conn = (HttpURLConnection) httpurl.openConnection();
            }
            String method = getMethod();
            conn.setRequestMethod(method);
            // Only POST and PUT enable output.
            if (method.equals("POST") || method.equals("PUT")) {
                conn.setDoOutput(true);
            }
            conn.setUseCaches(false);
            conn.setConnectTimeout(config.timeout);
            // The same timeout bounds both connecting and each read.
            conn.setReadTimeout(config.timeout);

            HashMap headers = buildHeaders();
            if (headers != null) {
                for (Object o : headers.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }

            // The client id header is set after the custom headers, so it replaces any header of
            // the same name from buildHeaders.
            conn.setRequestProperty("X-Humyo-ClientId", NeutronSession.getInstance().clientId);
            if (config.language != null) {
                conn.setRequestProperty("X-Humyo-Language", config.language);
            }
            connection = conn;
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException while building the connection becomes a FailException, which is
            // reported with the subclass's error code.
            throw new FailException(" create connection fail.");
        }
    }

    protected void onCanceled() {
    }

    // Runs the request; the outcome is kept in the result JSON with the task id.
    public boolean execute() {
        boolean requestOK;
        try {
            try {
                // A task stopped before it starts never opens a connection.
                checkCanceled();
                openConnection();
                // Only doRequest's IO errors reach these catches; FailException, BaseException and
                // JSONException pass on to the outer ones.
                try {
                    doRequest();
                    requestOK = true;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    setError(26, " IO exception (time out).");
                    // setError has just created the result if needed, so the 408 status can be
                    // added to it.
                    result.put("HttpStatusCode", 408);
                    failed = true;
                    requestOK = false;
                } catch (SSLHandshakeException e) {
                    e.printStackTrace();
                    setError(29, " SSLHandshakeException.");
                    // SSL failures do not set failed.
                    requestOK = false;
                } catch (SSLPeerUnverifiedException e) {
                    e.printStackTrace();
                    setError(29, " SSLPeerUnverifiedException.");
                    requestOK = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    setError(27, " IO exception.");
                    failed = true;
                    requestOK = false;
                }
            } catch (BaseException e) {
                e.printStackTrace();
                // BaseException comes from checkCanceled, here or inside doRequest, and the paused
                // flag picks the code that is reported.
                onCanceled();
                if (paused) {
                    setError(28, " paused.");
                } else {
                    setError(25, " canceled.");
                }
                requestOK = false;
            } catch (FailException e) {
                e.printStackTrace();
                // The FailException message is appended to the task name in Result.
                setError(getErrorCode(), e.getMessage());
                requestOK = false;
            } catch (JSONException e) {
                e.printStackTrace();
                setError(getErrorCode(), " json exception.");
                requestOK = false;
            }
        } finally {
            // Runs on every path, including when openConnection failed before connection was set.
            HttpTransfer.disconnect(connection);
        }
        try {
            // TaskID is added whether the request succeeded or not.
            result.put("TaskID", taskId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestOK;
    }

    protected abstract void doRequest() throws BaseException, FailException, IOException, JSONException;

    public JSONObject getResult() {
        return result;
    }

    public boolean isFailed() {
        return failed;
    }

}
