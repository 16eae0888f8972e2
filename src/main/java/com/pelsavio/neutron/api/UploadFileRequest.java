/*
 * Sends a local file to the server as the body of a PUT, either whole or as successive ranges of
 * at most 268435456 bytes, and turns the HTTP status into a JSON result. buildHeaders locates the
 * file and picks the byte range. On resume it also checks the file against the size and
 * modification time stored in the task database, then asks FileInfoRequest how much the server
 * already holds. openStream relies on the file, chunked and resumeOffset values set there, so
 * headers must be built before the stream is opened. Errors found while building headers wait in
 * pendingError until doRequest starts, and execute repeats the whole request once per range.
 */
package com.pelsavio.neutron.api;

import com.pelsavio.neutron.callback.ProgressListener;
import com.pelsavio.neutron.db.TaskDatabase;
import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.exception.FailException;
import com.pelsavio.neutron.model.Credentials;
import com.pelsavio.neutron.model.TransferTask;
import com.pelsavio.neutron.scheduler.ChunkedInputStream;
import com.pelsavio.neutron.scheduler.HttpTransfer;
import com.pelsavio.neutron.task.TaskType;
import com.pelsavio.neutron.util.ApiUtils;
import com.pelsavio.neutron.util.FileUtil;
import com.pelsavio.neutron.util.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a local file with PUT. Files over 268435456 bytes (256 MiB) go up as a series of
 * Content-Range requests. When uploadParams.resume is set, the upload resumes from the size the
 * server reports.
 */
public class UploadFileRequest extends RequestTask {
    /**
     * Destination, source, token and resume flag of the transfer; doRequest sets resume to true
     * after each successful range so the next pass resumes.
     */
    private final TransferTask uploadParams;
    protected final ProgressListener progressListener;
    private final TaskDatabase taskDatabase;
    /**
     * Length of the local file, read in buildHeaders; it is the total in every Content-Range
     * header.
     */
    private long fileSize;
    /**
     * Byte offset to start from, taken from the size the server reports; stays 0 unless the resume
     * path reached a partial remote file.
     */
    private long resumeOffset;
    /**
     * Returned by getErrorCode; starts at 20006 and is replaced by a specific code when a step
     * below fails.
     */
    private int errorCode = 20006;

    /**
     * Set by buildHeaders and read by openStream; null when the source can't be found.
     */
    protected File file;
    /**
     * True while more than 268435456 bytes remain after this request's range, which keeps execute
     * looping.
     */
    protected boolean chunked;
    /**
     * Failure found while building headers, thrown at the start of doRequest so the request stops
     * before any data is sent.
     */
    protected FailException pendingError;

    public UploadFileRequest(TaskDatabase taskDatabase, int id, TransferTask params, ProgressListener pListener) {
        super("RESTAPIv2 uploadFile", id);
        this.taskDatabase = taskDatabase;
        this.uploadParams = params;
        this.progressListener = pListener;
    }

    @Override
    protected int getErrorCode() {
        return errorCode;
    }

    @Override
    protected String buildUrl() {
        // A token marked as included is appended to the query as it is; otherwise it goes in the
        // _auth parameter.
        if (uploadParams.isTokenIncluded()) {
            return ApiUtils.buildApiUrl(uploadParams.getDest()) + "?" + uploadParams.getToken();
        } else {
            return ApiUtils.buildApiUrl(uploadParams.getDest()) + "?_auth=" + uploadParams.getToken();
        }
    }

    @Override
    protected String getMethod() {
        return "PUT";
    }

    @Override
    protected HashMap buildHeaders() {
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/octet-stream");
        headers.put("X-Humyo-Create-Dirs", "1");

        file = FileUtil.getFile(uploadParams.source, false, false);
        if (file != null) {
            fileSize = file.length();

            if (taskDatabase == null) {
                Log2.debug(name, "No task DB, resume function is disabled.");
            // A resumed task with no stored details never opened its stream (it was paused while
            // it waited): they are stored now and the file is sent from the start.
            } else if (uploadParams.resume && !taskDatabase.insertTaskDetail(taskId, TaskType.UPLOAD, fileSize, file.lastModified())) { // check task conditions
                // The stored size and modification time must equal the current file's, or the
                // bytes already on the server may belong to another version of the file (error
                // 19).
                if (taskDatabase.matchesTaskDetail(taskId, TaskType.UPLOAD, fileSize, file.lastModified())) {
                    // Asks about the destination path with the same token, in the same token style
                    // as buildUrl.
                    Credentials credentials = new Credentials(uploadParams.dest, "size,isPartial", uploadParams.getToken());
                    if (uploadParams.isTokenIncluded()) {
                        credentials.setTokenIncluded(true);
                    }
                    FileInfoRequest fileInfoRequest = new FileInfoRequest(taskId, credentials);
                    fileInfoRequest.execute();

                    JSONObject jsonInfo = fileInfoRequest.getResult();
                    // The info request's failure state is copied into this task.
                    failed = fileInfoRequest.isFailed();

                    // A missing ReturnCode reads as -1 and counts as a failure.
                    if (jsonInfo.optInt("ReturnCode", -1) == 0) {
                        // With isPartial absent or 0, the remote copy counts as complete (error 17).
                        if (jsonInfo.optInt("isPartial") == 0) { // not partial
                            errorCode = 17;
                            pendingError = new FailException(" remote file is already complete.");
                        } else {
                            resumeOffset = jsonInfo.optLong("size");

                            // files are sent in chunks of at most 256 MiB
                            if (resumeOffset == 0 && uploadParams.isParsed()) {
                                errorCode = 18;
                                pendingError = new FailException(" remote file size is zero.");
                            } else if (fileSize - resumeOffset > 268435456L) {
                                chunked = true;
                                headers.put("Content-Range", "bytes " + resumeOffset + "-" +
                                        (resumeOffset + 268435456L - 1) + "/" + fileSize);
                            } else {
                                chunked = false;
                                headers.put("Content-Range", "bytes " + resumeOffset + "-" +
                                        (fileSize - 1) + "/" + fileSize);
                            }
                        }
                    } else {
                        // The info request's own ReturnCode becomes this task's error code.
                        errorCode = jsonInfo.optInt("ReturnCode");
                        pendingError = new FailException(" can't get remote file info.");
                    }
                } else {
                    errorCode = 19;
                    pendingError = new FailException(" local file is different.");
                }
            } else if (fileSize > 268435456L) {
                // A fresh upload over 268435456 bytes starts with the first range, 0-268435455;
                // smaller files go whole with no Content-Range.
                chunked = true;
                headers.put("Content-Range", "bytes 0-268435455/" + fileSize);
            }
        } else {
            errorCode = 21;
            pendingError = new FailException(" local file not found.");
        }

        return headers;
    }

    @Override
    public InputStream openStream() {
        InputStream in = null;

        // file is set only by buildHeaders, so opening before the headers are built fails here
        // with error 22 and a null stream.
        if (file == null || !file.canRead()) {
            errorCode = 22;
        } else {
            try {
                if (chunked) {
                    in = new ChunkedInputStream(new FileInputStream(file), 268435456);
                } else {
                    in = new FileInputStream(file);
                }

                // On resume the stream must skip exactly resumeOffset bytes; a shorter skip sets
                // error 10 and falls into the catch below.
                if (uploadParams.resume) {
                    if (in.skip(resumeOffset) != resumeOffset) { // resume offset
                        Log2.warn(name, "Can't seek to desired position.");
                        errorCode = 10;
                        throw new IOException();
                    }
                } else {
                    // A fresh upload records the file's size and modification time so a later
                    // resume can confirm the file is unchanged.
                    if (taskDatabase != null) {
                        taskDatabase.insertTaskDetail(taskId, TaskType.UPLOAD, file.length(), file.lastModified());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any IOException closes a partly opened stream and returns null, keeping whatever
                // errorCode was already set.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        // ignore
                    }
                    in = null;
                }
            }
        }

        return in;
    }

    @Override
    public boolean execute() {
        // send chunk after chunk until the upload is done, canceled or fails
        boolean ret;
        // Repeats the request while chunks remain, the task isn't canceled and the last ReturnCode
        // is 0. Each successful chunk sets resume, so the next header build takes the resume
        // path.
        do {
            ret = super.execute();
        } while (chunked && !canceled && result.optInt("ReturnCode") == 0);

        // Only the last pass's return value reaches the caller.
        return ret;
    }

    @Override
    protected void doRequest() throws BaseException, FailException, IOException, JSONException {
        // Errors found in buildHeaders stop the request here, before HttpTransfer is called.
        if (pendingError != null) {
            throw pendingError;
        }

        int status = HttpTransfer.postStreamWithProgress(this);

        Log2.info(name, "" + status);

        result = new JSONObject();
        result.put("HttpStatusCode", status);

        // 200 and 201 both count as success; 401, 402, 507 and 403 map to fixed ReturnCodes, and
        // of these only 401 marks the task failed.
        if (status != 200 && status != 201) {
            if (status == 401) { // token is expired
                result.put("ReturnCode", 20023);
                result.put("Result", "Permission denied. Maybe authtoken is expired.");
                failed = true;
            } else if (status == 402) {
                result.put("ReturnCode", 20044);
                result.put("Result", "This account is expired.");
            } else if (status == 507) {
                result.put("ReturnCode", 20048);
                result.put("Result", "This account is quota exceeded.");
            } else if (status == 403) {
                result.put("ReturnCode", 26018);
                result.put("Result", "Forbidden.");
            } else { // undefined error
                // Any other status marks the task failed and throws, leaving result with only
                // HttpStatusCode.
                failed = true;
                throw new FailException();
            }
        } else { // success
            result.put("ReturnCode", 0);
            result.put("Result", "Success.");

            // A successful range sets resume so the next pass asks the server for its size; the
            // object ID header is read only after an unchunked request.
            if (chunked) {
                uploadParams.resume = true;
            } else {
                result.put("ObjID", HttpTransfer.getHeader(connection, "X-HUMYO-OBJ-ID"));
            }
        }
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Zero unless a resumed upload got a size from the server.
     */
    public long getResumeOffset() {
        return resumeOffset;
    }
}
