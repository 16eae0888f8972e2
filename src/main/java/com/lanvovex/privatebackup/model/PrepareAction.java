/*
 * Prepares one data type for a transfer in these steps: find the newest complete copy on the
 * server, optionally download it into a per-source local cache directory, clear the type's rows
 * from the task database, then hand over to a subclass's performTransfer. execute drives the steps
 * in order and checks the cancel flag between them. cancel and abort may be called while it runs,
 * and they take effect at the next check. Subclasses supply the server base path, the choice to
 * use the server copy, and the transfer itself. They may also open hitCache, which execute closes
 * and deletes afterwards.
 */
package com.lanvovex.privatebackup.model;

import android.content.Context;
import android.net.Uri;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.ErrorCodes;
import com.lanvovex.privatebackup.database.CacheDatabase;
import com.lanvovex.privatebackup.database.TaskDatabase;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.DownloadTask;
import com.pelsavio.neutron.api.ListDirRequest;
import com.pelsavio.neutron.api.RequestTask;
import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.model.TransferTask;
import com.pelsavio.neutron.response.FileNode;
import com.pelsavio.neutron.response.ObjectResponse;
import com.pelsavio.neutron.response.SearchResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public abstract class PrepareAction {
    protected final String logTag;
    public final DataType actionType;
    protected final String sourceName;
    protected final String localCacheDir;
    protected boolean cancelled;
    protected String deviceType;
    protected final boolean silent;
    protected boolean mobileFilesFound;
    protected boolean abortRequested;
    protected Context context;
    protected int itemCount;
    protected int fileCount;
    protected long totalBytes;
    /**
     * These three are set by queryServerCache from the first usable listing entry; serverFileId
     * stays null when none is found, because execute clears it.
     */
    protected String serverFileName;
    protected String serverFileId;
    protected long serverFileSize;
    protected String profileUrl;
    protected CacheDatabase hitCache;
    protected TaskDatabase dbHelper;
    /**
     * Holds the request in flight so cancel can reach it.
     */
    protected RequestTask currentRequest;
    protected int resultCode;

    public PrepareAction(Context context, DataType type, String source, boolean silent) {
        logTag = "[PrepareAction] [" + type.name() + "]";
        this.context = context;
        this.actionType = type;
        this.sourceName = source;
        this.silent = silent;
        this.dbHelper = new TaskDatabase(this.context);
        this.localCacheDir = DbFileNames.getCacheFilePath(this.context, this.sourceName);
    }

    private void createLocalDirectory() {
        File cacheDir = new File(localCacheDir);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Returns 0 when a usable server copy was recorded, or when nothing was found but the run may
     * continue; any other value makes execute return early. The listing asks for name, size and
     * partial flag ordered by modification time, newest first, so the loop takes the first entry
     * that is neither a folder nor partial.
     */
    private int queryServerCache() {
        int serverError = 0;
        BaseEntry request = new BaseEntry(
                getBasePath()
                        + "/" + String.valueOf(actionType),
                "fullName,size,isPartial&orderBy=fileModified&orderDirection=Desc",
                NeutronSession.getInstance().authToken);
        currentRequest = new ListDirRequest(0, request, false);
        currentRequest.execute();
        SearchResponse response = SearchResponse.fromJson(currentRequest.getResult());
        if (response.returnCode == 0) {
            for (Object item : response.nodes) {
                FileNode file = (FileNode) item;
                if (file.container) {
                    continue;
                }
                if (file.partial) {
                    continue;
                }
                serverFileName = file.fullName;
                serverFileId = file.uri;
                serverFileSize = file.size;
                MbrLogger.info(logTag, "find server cache: " + file.fullName);
                return serverError;
            }
            // When nothing usable is listed, a non-silent, non-media run stops with 40, and a
            // silent or media run goes on with no server copy.
            return (!silent && !actionType.isMedia()) ? 40 : serverError;
        }

        // On 20020 a media type gets a second listing of the mobile folder for this source, and
        // any other type stops with 40 unless the run is silent.
        if (response.returnCode == 20020) {
            if (actionType.isMedia()) {
                String mobileFolder = AppPreferences.getString(context, "mobile_filesview");
                BaseEntry media_request = new BaseEntry(
                        mobileFolder + Uri.encode(sourceName) + "/" + actionType.name(),
                        "",
                        NeutronSession.getInstance().authToken);
                currentRequest = new ListDirRequest(0, media_request, false);
                currentRequest.execute();
                SearchResponse mediaResponse = SearchResponse.fromJson(currentRequest.getResult());

                // mobileFilesFound is cleared by execute, so it tells of this run's listing only.
                if (mediaResponse.returnCode == 20020) {
                    mobileFilesFound = true;
                } else if (mediaResponse.returnCode != 0) {
                    return ErrorCodes.mapErrorCode(mediaResponse.returnCode);
                }

                // Only a non-silent run whose second listing also returned 20020 stops with 40; a
                // successful second listing lets the run continue.
                return (!silent && mobileFilesFound) ? 40 : serverError;
            } else if (silent) {
                return serverError;
            } else {
                return 40;
            }
        }
        return ErrorCodes.mapErrorCode(response.returnCode);
    }

    /**
     * Returns 0 on success or the first nonzero step result. A BaseException from checkCancelled
     * or performTransfer gives -3 if abort was requested before it, else -2.
     */
    public int execute() {
        try {
            // Flags and results are reset for each run, so an abort called before execute starts
            // is discarded.
            abortRequested = false;
            cancelled = false;
            mobileFilesFound = false;
            resultCode = 0;
            serverFileId = null;
            itemCount = 0;

            createLocalDirectory();
            checkCancelled();

            resultCode = queryServerCache();
            checkCancelled();
            if (resultCode != 0) {
                return resultCode;
            }

            if (shouldUseServerCache()) {
                resultCode = downloadServerCache();
                checkCancelled();
                if (resultCode != 0) {
                    return resultCode;
                }
            }

            // Rows for this type are deleted only after the server query and any download succeed;
            // an early return leaves them in place.
            dbHelper.openDatabase();
            dbHelper.deleteByCategory(actionType);
            checkCancelled();

            resultCode = performTransfer();
            checkCancelled();

            return resultCode;
        } catch (BaseException e) {
            return (abortRequested) ? -3 : -2;
        } finally {
            // Only subclasses set hitCache. When it is present, its file at localCacheDir plus the
            // type's cache db name is removed after closing, so that database lasts one run.
            if (hitCache != null) {
                hitCache.close();
                hitCache = null;

                File cacheDb = new File(localCacheDir
                        + "/" + DbFileNames.getCacheDbName(actionType));
                cacheDb.delete();
            }

            // This runs on every exit path, including early returns and cancellation.
            dbHelper.flushIfPending();
            dbHelper.close();
        }
    }

    /**
     * Renames serverFileName to its copy name first, so getServerFileName reports the copy name
     * even if the copy then fails. It then writes a byte copy of the downloaded file into
     * localCacheDir under that name. If the input file cannot be opened, no output file is
     * created.
     */
    protected void copyFileToCache(File fileDownloadTo)
            throws IOException {
        FileChannel source = null;
        serverFileName = DbFileNames.toCopyName(serverFileName);
        FileChannel destination = null;
        try {
            source = new FileInputStream(fileDownloadTo).getChannel();
            File localCacheFile = new File(localCacheDir + "/" + serverFileName);
            destination = new FileOutputStream(localCacheFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    protected abstract String getBasePath();

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    protected abstract boolean shouldUseServerCache();

    /**
     * Downloads serverFileId to localCacheDir plus serverFileName. Returns 0 on success, 40 for
     * 20004, and otherwise the mapped error code. Only silent non-media runs also keep a copy
     * through copyFileToCache, and a failed copy is printed while the method still returns 0.
     */
    protected int downloadServerCache() {
        int serverError = 0;
        String localCacheFile = localCacheDir + "/" + serverFileName;
        MbrLogger.debug(logTag, "getServerCache: " + localCacheFile);

        TransferTask downloadEntry = new TransferTask(serverFileId, localCacheFile, NeutronSession.getInstance().authToken);
        currentRequest = new DownloadTask(
                null,
                0,
                downloadEntry,
                null);
        currentRequest.execute();
        ObjectResponse downloadResult = ObjectResponse.fromJson(currentRequest.getResult());
        if (downloadResult.returnCode == 0) {
            if (!silent || actionType.isMedia()) {
                return serverError;
            }
            try {
                copyFileToCache(new File(localCacheFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (downloadResult.returnCode == 20004) {
            serverError = 40;
        } else {
            serverError = ErrorCodes.mapErrorCode(downloadResult.returnCode);
        }
        return serverError;
    }

    protected abstract int performTransfer() throws BaseException;

    /**
     * execute calls this after each step, so a cancel set during a step is noticed once that step
     * returns.
     */
    protected void checkCancelled() throws BaseException {
        if (cancelled) {
            throw new BaseException();
        }
    }

    /**
     * Sets the flag read by checkCancelled, calls setPaused(false) on the request in flight if
     * there is one, then runs the onCancelled hook, which is empty here.
     */
    public void cancel() {
        cancelled = true;
        if (currentRequest != null) {
            currentRequest.setPaused(false);
        }
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * abortRequested is set before cancel so that, when execute catches the resulting
     * BaseException, it returns -3 instead of -2.
     */
    public void abort() {
        abortRequested = true;
        cancel();
    }

    public DataType getActionType() {
        return actionType;
    }

    public String getServerFileName() {
        return serverFileName;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getItemCount() {
        return itemCount;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
