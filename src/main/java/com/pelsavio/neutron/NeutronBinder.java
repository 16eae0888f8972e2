/*
 * Gives clients bound to the service a local binder whose methods forward into the service's
 * TaskManager. Transfer, listing, login and file operation requests go to the SYNC provider's
 * submit with a task type, a scheduled flag, the request model and a callback, and return the int
 * that submit gives back. Task control calls such as load, cancel, pause, resume and retry go
 * straight to the engine. The engine field is read from the service on every call, so each call
 * uses whatever TaskManager the service holds at that moment.
 */
package com.pelsavio.neutron;

import android.os.Binder;

import com.pelsavio.neutron.callback.CallbackHolder;
import com.pelsavio.neutron.callback.ProgressListener;
import com.pelsavio.neutron.callback.ResultCallback;
import com.pelsavio.neutron.callback.StatusCallback;
import com.pelsavio.neutron.callback.TaskInfoCallback;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.model.ItemRequest;
import com.pelsavio.neutron.model.TransferTask;
import com.pelsavio.neutron.model.UrlParts;
import com.pelsavio.neutron.scheduler.Task;
import com.pelsavio.neutron.task.ProviderType;
import com.pelsavio.neutron.task.TaskType;

import java.util.ArrayList;

public class NeutronBinder extends Binder {
    final NeutronService service;

    public NeutronBinder(NeutronService service) {
        super();
        this.service = service;
    }

    /**
     * Submits the request as a FILE_OPERATION task, and the callback receives the outcome.
     */
    public int fileOperation(boolean scheduled, ItemRequest operation, ResultCallback callback) {
        return this.service.engine.getProvider(ProviderType.SYNC).submit(TaskType.FILE_OPERATION, scheduled, operation, callback);
    }

    public int upload(boolean scheduled, TransferTask transferTask,
                      ResultCallback callback, ProgressListener progressListener) {
        // submit takes a single callback object, so the result callback and the progress listener
        // travel together in one CallbackHolder; download does the same.
        CallbackHolder holder = new CallbackHolder(callback, progressListener);
        return this.service.engine.getProvider(ProviderType.SYNC).submit(TaskType.UPLOAD, scheduled, transferTask, holder);
    }

    public int listDirectory(boolean scheduled, BaseEntry entry, StatusCallback callback) {
        return this.service.engine.getProvider(ProviderType.SYNC).submit(TaskType.LIST_DIR, scheduled, entry, callback);
    }

    public int login(boolean scheduled, UrlParts urlParts, TaskInfoCallback callback) {
        return this.service.engine.getProvider(ProviderType.SYNC).submit(TaskType.LOGIN, scheduled, urlParts, callback);
    }

    /**
     * Takes the scheduler's TaskType, a different type from the imported task TaskType used by
     * submit, which is why the full name is written out.
     */
    public ArrayList loadTasks(com.pelsavio.neutron.scheduler.TaskType type) {
        return this.service.engine.loadTasks(type);
    }

    public void cancelTask(int taskId) {
        this.service.engine.cancelTask(taskId);
    }

    /**
     * Resumes by id; the overload below resumes a Task object already in hand. Both return the
     * engine's boolean unchanged.
     */
    public boolean resumeTask(int taskId, ResultCallback callback, ProgressListener listener) {
        return this.service.engine.resumeTaskById(taskId, callback, listener);

    }

    public boolean resumeTask(Task task, ResultCallback callback, ProgressListener listener) {
        return this.service.engine.resumeTask(task, callback, listener);
    }

    public int download(boolean scheduled, TransferTask transferTask,
                        ResultCallback callback, ProgressListener progressListener) {
        CallbackHolder holder = new CallbackHolder(callback, progressListener);
        return this.service.engine.getProvider(ProviderType.SYNC).submit(TaskType.DOWNLOAD, scheduled, transferTask, holder);

    }

    public void pauseTask(int taskId) {
        this.service.engine.pauseTask(taskId);
    }

    public boolean retryTask(int taskId) {
        return this.service.engine.retryTask(taskId);
    }
}
