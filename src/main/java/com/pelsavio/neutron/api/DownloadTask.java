/*
 * Downloads a remote file to a local path as a RequestTask and can resume a partial file. When a
 * TaskDatabase is given, doRequest first fetches the remote size and modification time. A new
 * download stores them, and a resumed one must match them. buildHeaders adds a byte Range, taken
 * from the local file length, for resumes. A 206 reply is appended to the local file, while a 200
 * reply overwrites it. Errors set returnCode, which execute reads through getErrorCode when a
 * FailException escapes.
 */
package com.pelsavio.neutron.api;

import com.pelsavio.neutron.callback.ProgressListener;
import com.pelsavio.neutron.db.TaskDatabase;
import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.model.Credentials;
import com.pelsavio.neutron.model.TransferTask;
import com.pelsavio.neutron.scheduler.HttpTransfer;
import com.pelsavio.neutron.task.TaskType;
import com.pelsavio.neutron.util.ApiUtils;
import com.pelsavio.neutron.util.FileUtil;
import com.pelsavio.neutron.util.Log2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask extends RequestTask {

    private final TaskDatabase taskDatabase;
    private final TransferTask downloadItem;
    private final ProgressListener listener;
    /**
     * buildHeaders cannot throw, so a missing local file is kept here and thrown when doRequest
     * starts.
     */
    private FailException fileError;
    /**
     * Returned for failures that set no code of their own.
     */
    private int returnCode = 20005;

    public DownloadTask(TaskDatabase taskDatabase, int taskId,
                        TransferTask downloadItem, ProgressListener listener) {
        super("RESTAPIv2 downloadFile", taskId);
        this.taskDatabase = taskDatabase;
        this.downloadItem = downloadItem;
        this.listener = listener;
    }

    // A resumed download must match the size and modification time stored for the task.
    private void fetchRemoteInfo() throws FailException {
        // Asks the info request for the size, modified and isPartial fields, using the same token
        // form as the download.
        Credentials credentials = new Credentials(downloadItem.source, "size,modified,isPartial", downloadItem.getToken());
        if (downloadItem.isTokenIncluded()) {
            credentials.setTokenIncluded(true);
        }
        FileInfoRequest fileInfo = new FileInfoRequest(taskId, credentials);
        fileInfo.execute();
        JSONObject remoteFileInfo = fileInfo.getResult();
        // Copies the info request's failed flag onto this task.
        this.failed = fileInfo.isFailed();
        // A missing ReturnCode reads as -1, so it fails like any other non-zero code, and that
        // code becomes returnCode.
        if (remoteFileInfo.optInt("ReturnCode", -1) != 0) {
            returnCode = remoteFileInfo.optInt("ReturnCode");
            throw new FailException(" can't get remote file info.");
        }
        long size = remoteFileInfo.optLong("size");
        long modified = remoteFileInfo.optLong("modified");

        if (downloadItem.resume) {
            boolean sameFile = taskDatabase
                    .matchesTaskDetail(taskId, TaskType.DOWNLOAD, size, modified);
            if (!sameFile) {
                returnCode = 19;
                throw new FailException(" remote file is different.");
            }
        } else {
            // A fresh download records its size and modified time so that a later resume can be
            // checked against them.
            taskDatabase.insertTaskDetail(taskId, TaskType.DOWNLOAD, size, modified);
        }
    }

    @Override
    protected int getErrorCode() {
        return returnCode;
    }

    @Override
    protected String buildUrl() {
        // With the token included, the token string is appended as the whole query; otherwise it
        // is sent as the _auth parameter.
        if (downloadItem.isTokenIncluded()) {
            return ApiUtils.buildApiUrl(downloadItem.getSource()) + "?"
                    + downloadItem.getToken();
        }
        return ApiUtils.buildApiUrl(downloadItem.getSource()) + "?_auth=" + downloadItem.getToken();
    }

    @Override
    protected String getMethod() {
        return "GET";
    }

    // A resumed download asks only for the bytes after the local file's length.
    @Override
    protected HashMap buildHeaders() {
        if (downloadItem.resume) {
            File localFile = FileUtil.getFile(downloadItem.dest, false, false);
            if (localFile != null) {
                HashMap headers = new HashMap();
                // For example, a 1500-byte local file gives bytes=1500-, which asks for everything
                // from offset 1500 onward.
                headers.put("Range", "bytes=" + localFile.length() + "-");
                return headers;
            } else {
                returnCode = 21;
                fileError = new FailException(" local file not found.");
            }
        }
        return null;
    }

    /**
     * A download sends no request body.
     */
    @Override
    public InputStream openStream() {
        return null;
    }

    @Override
    protected void doRequest() throws BaseException, FailException, IOException, JSONException {
        // execute calls openConnection, and so buildHeaders, before doRequest, so an error stored
        // there surfaces here, before the response is read.
        if (fileError != null) {
            throw fileError;
        }
        if (taskDatabase != null) {
            fetchRemoteInfo();
        }
        // Reading the response code sends the request, and this happens only after the remote info
        // check has passed.
        int responseCode = HttpTransfer.getResponseCode(connection);
        Log2.debug(name, "" + responseCode);
        result = new JSONObject();
        result.put("HttpStatusCode", responseCode);
        try {
            if (responseCode == 200 || responseCode == 206) {
                File localFile = new File(downloadItem.getDest());
                // A 200 reply carries the whole file, so only a 206 is added after the local part.
                boolean append = downloadItem.resume && responseCode == 206;
                HttpTransfer.downloadToFile(this, localFile, append);
                result.put("ReturnCode", 0);
                result.put("Result", "Success.");
            } else if (responseCode == 404) {
                result.put("ReturnCode", 20004);
                result.put("Result", "File is not exited on cloud.");
            } else if (responseCode == 401) {
                result.put("ReturnCode", 20023);
                result.put("Result", "Permission denied. Maybe authtoken is expired.");
                failed = true;
            } else {
                failed = true;
                throw new FailException();
            }
        } catch (FileNotFoundException e) {
            // The exception message decides between the read-only code and the missing-file code.
            if (e.getMessage().contains("Read-only file system")) {
                returnCode = 22;
                throw new FailException(" read-only file system.");
            } else {
                returnCode = 21;
                throw new FailException(" local file not found.");
            }
        } catch (IOException e) {
            // Only a full-storage message is mapped to a code; other IO errors are rethrown to
            // execute's generic IO handling.
            if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                returnCode = 23;
                throw new FailException(" local storage is full.");
            } else {
                throw e;
            }
        }
    }

    public ProgressListener getListener() {
        return listener;
    }
}
