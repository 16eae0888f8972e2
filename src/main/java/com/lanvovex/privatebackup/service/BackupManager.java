/*
 * Runs a two-phase backup over one ActionState per data category. prepare() walks the selected
 * categories and runs a PrepareAction for each, which fills in the state's file name and counts.
 * initRun() then cuts the list down to the prepared categories that have files, and run() executes
 * a RunAction for each until every state is marked done. Both phases send failures through
 * handleError, which turns errorCode into a ContinueAction (go on, retry the same category, pause
 * or stop) and reports it to the listeners. pause, stop, appendCategory and cancelCategory change
 * the shared state and abort the current task, and the phase loops read that state after each
 * execute.
 */
package com.lanvovex.privatebackup.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvovex.privatebackup.task.DatabaseBackupTask;
import com.lanvovex.privatebackup.task.FileBackupTask;
import com.lanvovex.privatebackup.b.ContinueAction;
import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.ErrorCodes;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.b.TaskState;
import com.lanvovex.privatebackup.database.TaskDatabase;
import com.lanvovex.privatebackup.task2.ContactInsertTask;
import com.lanvovex.privatebackup.task2.BatchInsertTask;
import com.lanvovex.privatebackup.task2.CalendarEventTask;
import com.lanvovex.privatebackup.task2.DownloadTask;
import com.lanvovex.privatebackup.task2.InsertTask;
import com.lanvovex.privatebackup.model.ActionState;
import com.lanvovex.privatebackup.model.PrepareAction;
import com.lanvovex.privatebackup.model.RunAction;
import com.lanvovex.privatebackup.sync.CalendarSyncTask;
import com.lanvovex.privatebackup.sync.CallLogSyncTask;
import com.lanvovex.privatebackup.sync.ContactSyncTask;
import com.lanvovex.privatebackup.sync.MediaSyncTask;
import com.lanvovex.privatebackup.sync.SmsSyncTask;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.BackupAlarmScheduler;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.lanvovex.privatebackup.util.NetworkUtil;
import com.lanvovex.privatebackup.util.ProductConfig;
import com.pelsavio.neutron.NeutronBinder;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.ListDirRequest;
import com.pelsavio.neutron.api.RequestTask;
import com.pelsavio.neutron.api.UserSessionRequest;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.model.UrlParts;
import com.pelsavio.neutron.response.AccountResponse;
import com.pelsavio.neutron.response.FileNode;
import com.pelsavio.neutron.response.SearchResponse;

import java.io.File;
import java.util.ArrayList;

public class BackupManager {
    private static final String TAG = BackupManager.class.getSimpleName();

    private Context context;

    /**
     * Outcome of the latest step, read by the loops. Continue moves to the next category,
     * CategoryContinue repeats the same category, and Pause or Stop ends the pass.
     */
    private ContinueAction flowResult;
    /**
     * Set by appendCategory while prepare may be running; prepare checks it at the end of a pass
     * to decide whether to go round again.
     */
    private boolean appendPending;
    /**
     * Guards appendCategory, cancelCategory and pause against each other; prepare and run do not
     * take it.
     */
    private Object lock = new Object();
    private PrepareListener prepareListener;
    private RunListener runListener;

    private NeutronBinder session;
    private TaskState state = TaskState.idle;
    /**
     * Zero marks the first pass since construction or since initRun. Only that pass sets up the
     * session in prepare or calls onRunStarted in run, and each pass of either phase adds one.
     */
    private int runCount = 0;

    private DataType currentCategory;
    /**
     * Result of the latest execute or session step; getErrorCode reports it only while
     * pauseErrorCode is zero.
     */
    private int errorCode;
    private TaskEvent currentAction;
    private boolean cloudMode;
    /**
     * Code passed in by pause or set for a Wi-Fi-only pause; it takes precedence over errorCode
     * when reported, and handleError substitutes it for a -3 result.
     */
    private int pauseErrorCode;

    private String deviceId;
    private String deviceType;
    /**
     * deviceType and profileUrl are filled by resolveDevice during session setup and handed to
     * each new prepare task.
     */
    private String profileUrl;

    private PrepareAction prepareTask;
    private RunAction runTask;

    /**
     * Raw list of ActionState. It starts with one entry per DataType in enum order, and initRun
     * replaces it with the scheduled subset.
     */
    private ArrayList actionStates;

    public BackupManager(Context context, PrepareListener prepareListener, RunListener runListener) {
        this.context = context;
        this.prepareListener = prepareListener;
        this.runListener = runListener;

        // Every category starts with its own state record; appendCategory, cancelCategory and
        // initRun find entries by actionType.
        DataType[] availableCategories = DataType.values();
        actionStates = new ArrayList(availableCategories.length);
        for (DataType type : availableCategories) {
            actionStates.add(new ActionState(type));
        }
    }

    public void setPauseErrorCode(int code) {
        this.pauseErrorCode = code;
    }

    /**
     * On the first pass this sets up the session, retrying while handleError answers
     * CategoryContinue. Each selected, not yet completed category is then prepared in list order,
     * and the final state is chosen from the completion flags and flowResult.
     */
    public void prepare(TaskEvent action) {
        state = TaskState.preparing;
        currentAction = action;

        // Clear both codes so a code left by an earlier pause or failure is not reported for this
        // attempt.
        pauseErrorCode = 0;
        errorCode = 0;

        if (runCount == 0) {
            prepareListener.onPrepareStarted();

            while (!initSession()) {
                // Point currentCategory at the first selected category so the session error is
                // reported against it.
                for (ActionState ad : (ArrayList<ActionState>)actionStates) {
                    if (ad.running) {
                        currentCategory = ad.actionType;
                        break;
                    }
                }

                handleError(true);
                if (flowResult != ContinueAction.CategoryContinue) {
                    state = TaskState.prepare_error_paused;
                    return;
                }
            }
        }

        appendPending = false;
        // Repeat the pass as long as categories were appended while it ran
        while (true) {
            runCount += 1;

            for(ActionState ad : (ArrayList<ActionState>)actionStates) {
                if (! ad.running) {
                    continue;
                }
                currentCategory = ad.actionType;

                MbrLogger.debug(TAG, "prepare: " + ad.actionType.name() + " is selected.");

                // Completed categories are skipped, so after a pause or an append only the
                // unfinished ones are prepared again.
                if (ad.completed) {
                    MbrLogger.debug(TAG, "prepare: " + ad.actionType.name() + " is ready.");
                    continue;
                }

                // The task object is kept while it matches the category, so a retry or a resume
                // calls execute on the same instance. Categories with no prepare task are skipped.
                if ((prepareTask == null) || (prepareTask.getActionType() != ad.actionType)) {
                    prepareTask = createPrepareTask(ad.actionType);
                    if (prepareTask == null) {
                        continue;
                    }
                    prepareTask.setDeviceType(deviceType);
                    prepareTask.setProfileUrl(profileUrl);
                }

                // Repeats execute for this category only while handleError returns
                // CategoryContinue, for example after a successful login for code 10.
                do {
                    prepareListener.onPreparing(action, ad.actionType);
                    errorCode = prepareTask.execute();

                    // stop() may have switched the state while execute was running; a stop then
                    // overrides whatever code execute returned.
                    if (state == TaskState.prepare_stopping) {
                        flowResult = ContinueAction.Stop;
                        prepareTask = null;
                        break;
                    }

                    // On success the results are copied into the shared state: run tasks use
                    // fileName as their title, and fileCount decides when a category counts as
                    // done.
                    if (errorCode == 0) {
                        flowResult = ContinueAction.Continue;

                        ad.completed = true;
                        ad.fileName = prepareTask.getServerFileName();
                        ad.fileCount = prepareTask.getFileCount();
                        ad.itemCount = prepareTask.getItemCount();
                        ad.totalBytes = prepareTask.getTotalBytes();

                        prepareListener.onPrepared(action, ad, ad.actionType);
                        break;
                    }

                    handleError(true);
                    if (flowResult == ContinueAction.Stop) {
                        MbrLogger.error(TAG, ad.actionType.name() + " prepare stop, error code: " + errorCode);
                        break;
                    }

                    if (flowResult != ContinueAction.CategoryContinue) {
                        MbrLogger.warn(TAG, ad.actionType.name() + " prepare break, error code: " + errorCode);
                        // These codes still mark the category prepared. Code 40 maps to Continue,
                        // so the pass moves on; code 41 maps to Pause, and the mark means a resume
                        // will not prepare that category again.
                        if (errorCode == 40 || errorCode == 41) {
                            ad.completed = true;
                        }

                        break;
                    }
                } while (true);

                // Any outcome other than Continue leaves the remaining categories for a later
                // pass.
                if (flowResult != ContinueAction.Continue) {
                    break;
                }
            }

            // The pass is only repeated if the last outcome was Continue; completed categories are
            // skipped, so the repeat prepares only the appended ones.
            if (appendPending && (flowResult == ContinueAction.Continue)) {
                appendPending = false;
                continue;
            }
            break;
        }

        // Prepared only if every selected category completed; for example, a selected image
        // category that is still incomplete keeps this false.
        boolean prepared = true;
        for (ActionState ad : (ArrayList<ActionState>)actionStates) {
            if (ad.running && !ad.completed) {
                prepared = false;
                break;
            }
        }

        if (prepared) {
            state = TaskState.prepare_complete;
            prepareListener.onPrepareComplete(action);
        } else {
            // With Continue but an incomplete category, such as one that has no prepare task, the
            // state falls back to idle.
            if (flowResult == ContinueAction.Pause) {
                state = TaskState.prepare_error_paused;
            } else if (flowResult == ContinueAction.Stop) {
                state = TaskState.prepare_stopped;
                // In cloud mode, a stop during preparation removes the cache files left by the
                // prepare tasks.
                if (cloudMode) {
                    deleteTempFiles();
                }
                prepareListener.onPrepareStopped();
            } else {
                state = TaskState.idle;
            }
        }
    }

    /**
     * Only takes effect before the run phase. It selects the category and raises appendPending, so
     * a prepare in progress picks it up in another pass.
     */
    public void appendCategory(DataType category) {
        if (! state.isPrePhase()) {
            return;
        }

        synchronized (lock) {
            appendPending = true;

            for(ActionState ad : (ArrayList<ActionState>)actionStates) {
                if (ad.actionType != category) {
                    continue;
                }

                MbrLogger.debug(TAG, "Prepare append " + category.name());
                ad.running = true;
                break;
            }
        }
    }

    public void setSession(NeutronBinder session) {
        this.session = session;
    }

    public void setDeviceId(String id) {
        deviceId = id;
    }

    public void setCloudMode(boolean val) {
        cloudMode = val;
    }

    public boolean isCloudMode() {
        return cloudMode;
    }

    public TaskEvent getCurrentAction() {
        return currentAction;
    }

    /**
     * Does nothing before the first prepare or run. It moves an active phase to its pausing state
     * and aborts or pauses the current task; the phase loop then handles the code that execute
     * returns.
     */
    public void pause(int err) {
        if (currentAction == null) {
            return;
        }

        MbrLogger.debug(TAG, "pause, current action: " + currentAction.name() + " current state:" + state.name());

        synchronized (lock) {
            if (state.isPreparing()) {
                state = TaskState.prepare_error_pausing;
                if (prepareTask != null) {
                    prepareTask.abort();
                    this.pauseErrorCode = err;
                }
            } else if (state.isRunning()) {
                state = TaskState.run_error_pausing;
                if (runTask != null) {
                    runTask.pause();
                    this.pauseErrorCode = err;
                }
            }
        }
    }

    /**
     * Works through every state left by initRun in order and ends as complete only when each one
     * is marked done.
     */
    public void run(TaskEvent action) {
        state = TaskState.running;
        currentAction = action;
        pauseErrorCode = 0;
        errorCode = 0;

        if (runCount == 0) {
            runListener.onRunStarted(currentAction);
        }
        runCount += 1;

        // Wi-Fi only backup without a Wi-Fi connection
        if (AppPreferences.isBackupOnWifi(context) && !NetworkUtil.isWifiConnected(context)) {
            // Wi-Fi-only mode without Wi-Fi pauses with code 30 before any task runs;
            // currentCategory is still the one from initRun or the previous run.
            pauseErrorCode = 30;
            runListener.onRunColdPaused(action, currentCategory, pauseErrorCode);
            state = TaskState.run_error_paused;
            return;
        }

        if (action == TaskEvent.RunResume) {
            runListener.onRunColdResumed(action, currentCategory);
        }

        // No selection check here: initRun has already reduced the list to the categories that
        // should run.
        for(ActionState ad : (ArrayList<ActionState>)actionStates) {
            currentCategory = ad.actionType;
            MbrLogger.debug(TAG, "run: " + ad.actionType.name() + " is selected.");

            // In this phase cancelled means the category is finished, so a resumed run skips it.
            if (ad.cancelled) {
                MbrLogger.debug(TAG, "run: " + ad.actionType.name() + " is done.");
                continue;
            }

            // As in prepare, the run task is reused while it matches the category, so a resume
            // continues with the same object.
            if ((runTask == null) || (runTask.getActionType() != ad.actionType)) {
                runTask = createRunTask(ad.actionType);
                if (runTask == null) {
                    continue;
                }
                runTask.setTitle(ad.fileName);
                runTask.setActionState(ad);
                runTask.setProgressListener(runListener);
            }

            do {
                runListener.onRunning(action, ad);
                errorCode = runTask.execute();

                if (state == TaskState.run_stopping) {
                    flowResult = ContinueAction.Stop;
                    runTask = null;
                    break;
                }

                if (errorCode == 0) {
                    flowResult = ContinueAction.Continue;

                    // A category is done only when every file is counted. With fileCount 10, 8
                    // successes and 2 failures it is done; with 8 and 0 it stays open and the loop
                    // goes on to the next category.
                    if (ad.fileCount == (ad.successCount + ad.failureCount)) {
                        ad.cancelled = true;
                        runListener.onRunned(action, ad);
                    }

                    break;
                }

                handleError(false);

                if (flowResult == ContinueAction.Stop) {
                    MbrLogger.error(TAG, "run " + ad.actionType.name() + " run stop, error code: " + errorCode);
                    break;
                }

                if (flowResult != ContinueAction.CategoryContinue) {
                    MbrLogger.warn(TAG, "run " + ad.actionType.name() + " run break, error code: " + errorCode);
                    break;
                }
            } while (true);

            if (flowResult != ContinueAction.Continue) {
                break;
            }
        }

        int doneCount = 0;
        for(ActionState ad : (ArrayList<ActionState>)actionStates) {
            if (ad.cancelled) {
                doneCount += 1;
            }
        }

        // If the list is empty, 0 equals 0 and the run completes at once.
        if (doneCount == (actionStates.size())) {
            state = TaskState.run_complete;
            runListener.onRunComplete(action, getActionStates());
            return;
        }

        if (flowResult == ContinueAction.Pause) {
            state = TaskState.run_error_paused;
        } else if (flowResult == ContinueAction.Stop) {
            // A stop still records the time and completion of the last backup if any file
            // succeeded, in cloud mode.
            recordLastBackup();

            state = TaskState.run_stopped;
            runListener.onRunStopped();
        } else {
            state = TaskState.idle;
        }
    }

    /**
     * Only before the run phase. It deselects the category, which keeps it out of the remaining
     * prepare passes and out of initRun, and cancels the prepare task if it is working on that
     * category.
     */
    public void cancelCategory(DataType category) {
        if (! state.isPrePhase()) {
            return;
        }

        synchronized (lock) {
            for(ActionState ad : (ArrayList<ActionState>)actionStates) {
                if (ad.actionType != category) {
                    continue;
                }

                ad.running = false;
                if (prepareTask != null && prepareTask.getActionType() == category) {
                    prepareTask.cancel();
                }

                MbrLogger.debug(TAG, "Prepare cancel " + category.name());
                break;
            }
        }
    }

    public DataType getCurrentCategory() {
        return currentCategory;
    }

    /**
     * For example, pauseErrorCode 30 with errorCode 0 reports 30, and pauseErrorCode 0 with
     * errorCode 12 reports 12.
     */
    public int getErrorCode() {
        return pauseErrorCode == 0 ? errorCode : pauseErrorCode;
    }

    /**
     * Adds up the masks of the categories that are selected, prepared and have at least one file,
     * then rebuilds the list in the order that typesFor gives for that mask.
     */
    public void initRun() {
        int category = 0;
        for (ActionState ad : (ArrayList<ActionState>)actionStates) {
            if (ad.running && ad.completed && (ad.fileCount > 0)) {
                category += ad.actionType.getMask();
            }
        }

        ArrayList schedule = new ArrayList();

        for (DataType dt : DataType.typesFor(category)) {
            for (ActionState ad : (ArrayList<ActionState>)actionStates) {
                if (ad.actionType != dt) {
                    continue;
                }

                schedule.add(ad);
                MbrLogger.debug(TAG, "initRun " + dt.name());
            }
        }

        actionStates = schedule;
        // currentCategory starts at the first scheduled category so an early cold pause reports
        // it; with an empty list it keeps its old value.
        if (actionStates.size() > 0) {
            currentCategory = ((ActionState)actionStates.get(0)).actionType;
        }

        // Lets the next run call onRunStarted again.
        runCount = 0;
    }

    /**
     * Returns a new array that holds the same ActionState objects, so callers see later updates
     * made to them.
     */
    public ActionState[] getActionStates() {
        ActionState[] states = new ActionState[actionStates.size()];
        return (ActionState[])actionStates.toArray(states);
    }

    public TaskState getState() {
        return state;
    }

    public boolean canStart() {
        MbrLogger.debug(TAG, "Current state: " + state.name());

        return state.isStopped();
    }

    /**
     * A scheduled run that ActionTask refused to start waits as paused, as a run that loses its
     * condition does.
     */
    void pauseRefusedRun() {
        state = TaskState.run_error_paused;
    }

    public boolean canResume() {
        if (currentAction == null) {
            return false;
        }

        MbrLogger.debug(TAG, "resume, current action: " + currentAction.name() + " current state:" + state.name());

        return state.isErrorPaused();
    }

    /**
     * In an active phase this only sets the stopping state and cancels the task, and the phase
     * loop sends the stopped callback. In any other state both listeners are told at once, after
     * cloud mode cleanup or recording of the last backup.
     */
    public boolean stop() {
        if (state.isPreparing()) {
            state = TaskState.prepare_stopping;
            if (prepareTask != null) {
                prepareTask.cancel();

                prepareTask = null;
            }
        } else if (state.isRunning()) {
            state = TaskState.run_stopping;
            if (runTask != null) {
                runTask.cancel();

                runTask =  null;
            }
        } else {
            if (cloudMode) {
                if (state.isPrePhase()) {
                    deleteTempFiles();
                } else {
                    recordLastBackup();
                }
            }

            prepareTask = null;
            prepareListener.onPrepareStopped();

            runTask = null;
            runListener.onRunStopped();
        }

        return false;
    }

    /**
     * The three media categories share one prepare task type; any other category gets null and is
     * skipped by prepare.
     */
    private PrepareAction createPrepareTask(DataType category) {
        PrepareAction task;

        switch (category) {
            case contact:
                task = new ContactSyncTask(context, category, deviceId, cloudMode);
                break;
            case call_history:
                task = new CallLogSyncTask(context, category, deviceId, cloudMode);
                break;
            case text_history:
                task = new SmsSyncTask(context, category, deviceId, cloudMode);
                break;
            case calendar:
                task = new CalendarSyncTask(context, category, deviceId, cloudMode);
                break;
            case image:
            case video:
            case audio:
                task = new MediaSyncTask(context, category, deviceId, cloudMode);
                break;
            default:
                task = null;
        }

        return task;
    }

    /**
     * cloudMode picks between two sets of task classes; a category with no task gets null and is
     * skipped by run.
     */
    private RunAction createRunTask(DataType category) {
        RunAction task = null;

        if (cloudMode) {
            switch (category) {
                case contact:
                case call_history:
                case text_history:
                case calendar:
                    task = new FileBackupTask(context, deviceType, category, deviceId, session);
                    break;
                case image:
                case video:
                case audio:
                    task = new DatabaseBackupTask(context, deviceType, category, deviceId, session);
                    break;
            }
        } else {
            switch (category) {
                case contact:
                    task = new ContactInsertTask(context, deviceType, category, deviceId, session);
                    break;
                case call_history:
                    task = new BatchInsertTask(context, deviceType, category, deviceId, session);
                    break;
                case text_history:
                    task = new InsertTask(context, deviceType, currentCategory, deviceId, session);
                    break;
                case calendar:
                    task = new CalendarEventTask(context, deviceType, currentCategory, deviceId, session);
                    break;
                case image:
                case video:
                case audio:
                    task = new DownloadTask(context, deviceType, currentCategory, deviceId, session);
                    break;
            }
        }

        return task;
    }

    /**
     * Checks in order: an auth token, then the client limit in cloud mode, then the device
     * profile. The task database is emptied only after all of these pass.
     */
    private boolean initSession() {
        // A missing token is treated as code 10, so handleError tries to log in; setup fails only
        // if there is still no token after that.
        if (NeutronSession.getInstance().authToken == null) {
            errorCode = 10;

            handleError(true);
            if (NeutronSession.getInstance().authToken == null) {
                return false;
            }
        }

        if (cloudMode && !checkMaxClient()) {
            return false;
        }

        if (!resolveDevice()) {
            return false;
        }

        TaskDatabase db = new TaskDatabase(context);
        db.openDatabase();
        db.deleteAll();
        db.close();

        return true;
    }

    /**
     * A limit of zero or less means no limit. A device whose own folder (mobile_filesview + deviceId)
     * is listed already has its place. Otherwise fails with code 12 when the folder count has
     * reached the limit; for example, max_client 3 with 3 other folders is refused.
     */
    private boolean checkMaxClient() {
        int maxClient = AppPreferences.getInt(context, "max_client");
        if (maxClient <= 0) {
            return true;
        }

        BaseEntry rootEntry = new BaseEntry(AppPreferences.getString(context,
                "mobile_filesview"), "", NeutronSession.getInstance().authToken);
        RequestTask task = new ListDirRequest(0, rootEntry, false);
        task.execute();

        SearchResponse response = SearchResponse.fromJson(task.getResult());
        if (response.returnCode != 0) {
            errorCode = ErrorCodes.mapErrorCode(response.returnCode);
            return false;
        }

        for (FileNode fn : response.nodes) {
            // The device's own folder is identified by its URI: the root path followed by the
            // encoded deviceId.
            if (fn.container && fn.uri.equals(rootEntry.path + Uri.encode(deviceId))) {
                return true;
            }
        }

        if (response.folderCount >= maxClient) {
            errorCode = 12;
            return false;
        }

       return true;
    }

    /**
     * The local device is recognized by name and gets type Android with a profile URL built
     * without a network call. Any other deviceId is looked up among the profile folders.
     */
    private boolean resolveDevice() {
        if (deviceId.equals(AppPreferences.getString(context, "device_name"))) {
            deviceType = "Android";
            profileUrl = AppPreferences.getString(context, "profile_filesview") +
                    DbFileNames.buildAndroidName(AppPreferences.getString(context, "key_uuid"),
                            Uri.encode(deviceId));
            return true;
        }

        String path = AppPreferences.getString(context, "profile_filesview");
        BaseEntry rootEntry = new BaseEntry(path, "", NeutronSession.getInstance().authToken);

        RequestTask task = new ListDirRequest(0, rootEntry, false);
        task.execute();

        SearchResponse response = SearchResponse.fromJson(task.getResult());
        if (response.returnCode != 0) {
            errorCode = ErrorCodes.mapErrorCode(response.returnCode);
            return false;
        }

        for (Object node : response.nodes) {
            FileNode fn = (FileNode) node;
            // The folder name carries both values: the display name must match deviceId, and its
            // first field becomes deviceType.
            if (fn.container && DbFileNames.parseDisplayName(fn.name).equals(deviceId)) {
                deviceType = DbFileNames.parseFirstField(fn.name);
                profileUrl = fn.uri;
                MbrLogger.info(TAG, "device type: " + deviceType);

                return true;
            }
        }

        MbrLogger.error(TAG, "can not find device in profiles view");
        // Code 911 makes handleError choose Stop, so an unknown device ends the attempt.
        errorCode = 911;
        return false;
    }

    /**
     * Starts from Pause and overrides it by code: -2 and 40 give Continue, -1 and 911 give Stop,
     * 11 flags that a password is needed and gives Stop, and 10 tries a new login. The result is
     * then reported to the prepare or run listener.
     */
    private void handleError(boolean isPrepare) {
        MbrLogger.debug(TAG, "handleError: " + errorCode);

        flowResult = ContinueAction.Pause;
        switch (errorCode) {
            case -2:
            case 40:
                flowResult = ContinueAction.Continue;
                break;
            case -1:
            case 911:
                flowResult = ContinueAction.Stop;
                break;
            case 10:
                // Session expired: log in again
                ProductConfig.loadProductConfig(context.getApplicationContext());

                UrlParts urls = new UrlParts(ProductConfig.serverAddress,
                        AppPreferences.getAccount(context), AppPreferences.getPassword(context),
                        ProductConfig.realm, ProductConfig.key1Value);
                UserSessionRequest task = new UserSessionRequest(0, urls,
                        AppPreferences.getString(context, "session_url"));
                task.execute();

                AccountResponse dr = AccountResponse.fromJson(task.getResult());
                // After a successful login the new token is stored and the same category is
                // retried. Code 20008 needs a password and stops; other codes are mapped and leave
                // Pause in place.
                if (dr.returnCode == 0) {
                    NeutronSession.getInstance().authToken = dr.token;
                    flowResult = ContinueAction.CategoryContinue;
                } else if (dr.returnCode == 20008) {
                    AppPreferences.putBoolean(context, "should_provide_pwd", true);
                    flowResult = ContinueAction.Stop;
                } else {
                    errorCode = ErrorCodes.mapErrorCode(dr.returnCode);
                }
                break;
            case 11:
                AppPreferences.putBoolean(context, "should_provide_pwd", true);
                flowResult = ContinueAction.Stop;
                break;
            default:
                break;
        }

        // In prepare, Stop drops the task and sends no error callback, and CategoryContinue stays
        // silent. Any other outcome, Continue included, goes to onPrepareError.
        if (isPrepare) {
            if (flowResult == ContinueAction.Stop) {
                prepareTask = null;
            } else if (flowResult != ContinueAction.CategoryContinue) {
                int err = errorCode;
                // -3 is reported with the code that pause() stored, not as itself.
                if (errorCode == -3) {
                    err = this.pauseErrorCode;
                }

                prepareListener.onPrepareError(currentAction, currentCategory, err, flowResult);
            }
            return;
        }

        if (flowResult == ContinueAction.Stop) {
            runTask = null;
        } else if (flowResult != ContinueAction.CategoryContinue) {
            // In the run phase a -3 result is sent as a cold pause with the stored pause code, not
            // as an error.
            if (errorCode == -3) {
                runListener.onRunColdPaused(currentAction, currentCategory, pauseErrorCode);
            } else {
                runListener.onRunError(currentAction, currentCategory, errorCode, flowResult);
            }
        }
    }

    /**
     * Builds a list of the names that prepare recorded, leaving out media categories whose name's
     * second field parses above 0. Files in the device cache folder that match the filter are then
     * deleted.
     */
    private void deleteTempFiles() {
        String cacheFolder = DbFileNames.getCacheFilePath(context, deviceId);
        ArrayList fileNames = new ArrayList();

        for (ActionState ad : (ArrayList<ActionState>) actionStates) {
            if (ad.actionType.isMedia() && (DbFileNames.parseSecondInt(ad.fileName) > 0)) {
                continue;
            }

            if (ad.fileName != null) {
                fileNames.add(ad.fileName);
            }
        }

        File[] files = new File(cacheFolder).listFiles(new CleanupFilter(this, fileNames));
        // listFiles returns null when the folder is missing or cannot be read, so there is nothing
        // to delete.
        if (files == null) {
            return;
        }

        for (File f : files) {
            f.delete();
        }
    }

    /**
     * Sums files and successes over all states and records anything only if at least one file
     * succeeded.
     */
    private void recordLastBackup() {
        if (!cloudMode) {
            return;
        }

        int fileCount = 0;
        int successCount = 0;
        for (ActionState ad : (ArrayList<ActionState>)actionStates) {
            fileCount += ad.fileCount;
            successCount += ad.successCount;
        }

        if (successCount > 0) {
            long time = System.currentTimeMillis();
            updateModifiedTime(time);

            AppPreferences.putLong(context, "last_backup_time", time);
            // A reminder alarm is set only when scheduled backup is off.
            if (! AppPreferences.getBoolean(context, "scheduled_backup")) {
                BackupAlarmScheduler.scheduleRemind(context);
            }

            // For example, 12 files with 12 successes store true, and 12 with 10 store false.
            boolean completed = (fileCount == successCount);
            AppPreferences.putBoolean(context, "last_backup_completed", completed);
        }
    }

    /**
     * Asks a service to set the modified time on this device's folder, whose URI is built the same
     * way checkMaxClient matches it.
     */
    private void updateModifiedTime(long time) {
        Intent service = new Intent(context, UpdateModifiedTimeService.class);
        String url = AppPreferences.getString(context, "mobile_filesview");
        service.putExtra("uri", url + Uri.encode(deviceId));
        service.putExtra("modifiedTime", time);
        context.startService(service);
    }
}
