/*
 * Runs file-sync requests against the shared NeutronSession. prepare fills in or checks parameters
 * from session values: the files base, files root, and share and email URLs. enqueue sends uploads
 * and downloads to their transfer queue and all other types to the priority queue. createTask
 * builds the matching request, runs it and hands the result to the callback. LOGIN and SESSION
 * store the server's session data in NeutronSession via applySession, and later prepare calls read
 * those values.
 */
package com.pelsavio.neutron.task;

import android.os.Build;

import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.DownloadTask;
import com.pelsavio.neutron.api.FileInfoRequest;
import com.pelsavio.neutron.api.FileOperationTask;
import com.pelsavio.neutron.api.ListDirRequest;
import com.pelsavio.neutron.api.RequestTask;
import com.pelsavio.neutron.api.SendEmailRequest;
import com.pelsavio.neutron.api.SharedInfoRequest;
import com.pelsavio.neutron.api.ShareLinkRequest;
import com.pelsavio.neutron.api.UploadFileRequest;
import com.pelsavio.neutron.api.UploadTask;
import com.pelsavio.neutron.api.UrlsForUserRequest;
import com.pelsavio.neutron.api.UserSessionRequest;
import com.pelsavio.neutron.callback.Callback;
import com.pelsavio.neutron.callback.CallbackHolder;
import com.pelsavio.neutron.callback.JsonCallback;
import com.pelsavio.neutron.db.TaskDatabase;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.model.Credentials;
import com.pelsavio.neutron.model.EmailParams;
import com.pelsavio.neutron.model.FileEntry;
import com.pelsavio.neutron.model.ItemRequest;
import com.pelsavio.neutron.model.SharedInfoParams;
import com.pelsavio.neutron.model.TransferTask;
import com.pelsavio.neutron.model.UrlParts;
import com.pelsavio.neutron.model.Validatable;
import com.pelsavio.neutron.scheduler.Scheduler;
import com.pelsavio.neutron.scheduler.Task;
import com.pelsavio.neutron.util.ApiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncProvider extends TaskProvider
{
	private final TaskDatabase database;
	private final NeutronSession session;
	/**
	 * Set once from the running SDK level and used only to choose the upload request class in
	 * transfer.
	 */
	private boolean legacyApi;

	SyncProvider(final Scheduler queue, final TaskDatabase database)
	{
		super("SyncProvider", queue);
		this.session = NeutronSession.getInstance();
		this.database = database;
		this.legacyApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	@Override
	public void release()
	{
		// nothing
	}

	@Override
	protected Task enqueue(final TaskType type, final Validatable params, final Callback callback)
	{
		// True unless the type is a transfer, so every other type goes to the priority queue,
		// whether it has an empty case below or no case at all.
		boolean prior = true;
		Task task = new Task(ProviderType.SYNC, type, params, callback);
		switch (type)
		{
			case FILE_OPERATION:
				break;
			case GET_FILE_INFO:
				break;
			case CREATE_SHARE_LINK:
				break;
			case REMOVE_SHARE_LINK:
				break;
			case UPLOAD:
				// fall through
			case DOWNLOAD:
				TransferTask transfer = (TransferTask) params;
				// A transfer that already carries a scheduler type keeps it; otherwise UPLOAD or
				// DOWNLOAD is chosen from the task type.
				if (transfer.getTaskType() == null)
				{
					transfer.setTaskType(type == TaskType.UPLOAD ? com.pelsavio.neutron.scheduler.TaskType.UPLOAD : com.pelsavio.neutron.scheduler.TaskType.DOWNLOAD);
				}
				prior = false;
				// prior is false here, so a transfer is submitted only to its own queue and never
				// also to the priority queue.
				if (!queue.submitTask(transfer.getTaskType(), task, false)) task = null;
				break;
		}
		if (prior)
		{
			if (!queue.submitTask(com.pelsavio.neutron.scheduler.TaskType.PRIORITY, task, false)) task = null;
		}
		return task;
	}

	@Override
	public RequestTask createTask(final TaskType type, final int taskId,
			final Validatable params, final Callback callback)
	{
		RequestTask http = null;
		// Branches that run the request and call back themselves clear sync, so the shared block
		// at the end does not run them a second time.
		boolean sync = true;
		// Types with no case here, such as HTTP or the license checks, leave http null, and
		// nothing runs.
		switch (type)
		{
			case LOGIN:
				http = login(taskId, params, (JsonCallback) callback);
				sync = false;
				break;
			case SESSION:
				http = new UserSessionRequest(taskId, (UrlParts) params);
				awaitTask(taskId, http);
				// Session fields change only on success, but the callback gets the result either
				// way.
				if (http.execute())
				{
					applySession(http.getResult());
				}
				if (callback != null)
				{
					((JsonCallback) callback).onJson(http.getResult());
				}
				sync = false;
				break;
			case UPLOAD:
				// fall through
			case DOWNLOAD:
				http = transfer(type == TaskType.UPLOAD, taskId, params, (CallbackHolder) callback);
				sync = false;
				break;
			case GET_FILE_INFO:
				http = new FileInfoRequest(taskId, (Credentials) params);
				break;
			case LIST_DIR:
				http = new ListDirRequest(taskId, (BaseEntry) params, false);
				break;
			case FILE_OPERATION:
				http = new FileOperationTask(taskId, (ItemRequest) params);
				break;
			case KEYWORD_SEARCH:
				http = new ListDirRequest(taskId, (BaseEntry) params, true);
				break;
			case CREATE_SHARE_LINK:
				http = new ShareLinkRequest(taskId, (FileEntry) params, true);
				break;
			case REMOVE_SHARE_LINK:
				http = new ShareLinkRequest(taskId, (FileEntry) params, false);
				break;
			case GET_SHARED_INFO:
				http = new SharedInfoRequest(taskId, (SharedInfoParams) params);
				break;
			case SEND_EMAIL:
				http = new SendEmailRequest(taskId, (EmailParams) params);
				break;
		}
		if (sync && http != null)
		{
			awaitTask(taskId, http);
			http.execute(); // wait for the result.
			if (callback != null)
			{
				((JsonCallback) callback).onJson(http.getResult());
			}
		}
		return http;
	}

	/**
	 * Logs in in two steps under one taskId: UrlsForUserRequest first, then a UserSessionRequest
	 * aimed at the "usersession" value of that result. If the first step fails, the callback gets
	 * the first request's result and that request is returned; otherwise the callback gets the
	 * second request's result and the second request is returned.
	 */
	private RequestTask login(int taskId, Validatable params, JsonCallback callback)
	{
		RequestTask task = null;
		task = new UrlsForUserRequest(taskId, (UrlParts) params);
		awaitTask(taskId, task);
		if (task.execute()) // get urlsforuser
		{
			// optString yields an empty string when the key is absent, so the second request is
			// still built in that case.
			task = new UserSessionRequest(taskId, (UrlParts) params,
					task.getResult().optString("usersession")); // get usersession
			awaitTask(taskId, task);
			if (task.execute())
			{
				applySession(task.getResult());
			}
		}
		if (callback != null)
		{
			callback.onJson(task.getResult());
		}
		return task;
	}

	/**
	 * Builds the upload or download task with holder.progress for progress reports, attaches it,
	 * runs it, and sends its result to holder.callback whether or not execute succeeded. holder
	 * must be non-null because its fields are read directly.
	 */
	private RequestTask transfer(boolean upload, int taskId, Validatable params,
			CallbackHolder holder)
	{
		RequestTask task;
		if (upload)
		{
			if (legacyApi) // version < 4.0
			{
				task = new UploadTask(database, taskId, (TransferTask) params,
						holder.progress);
			}
			else
			{
				task = new UploadFileRequest(database, taskId, (TransferTask) params,
						holder.progress);
			}
		}
		else
		{
			task = new DownloadTask(database, taskId, (TransferTask) params,
					holder.progress);
		}
		awaitTask(taskId, task);
		task.execute();
		if (holder.callback != null)
		{
			holder.callback.onJson(task.getResult());
		}
		return task;
	}

	/**
	 * Copies the session reply into NeutronSession. filesroot, token, userHash and the filesview
	 * and services objects are required: a missing one throws and stops the copy, so the fields
	 * assigned before it keep their new values and the rest keep their old ones. Service URLs use
	 * optString, so a missing one becomes an empty string, which GET_SHARED_INFO and SEND_EMAIL
	 * test with ApiUtils.isEmpty.
	 */
	private void applySession(final JSONObject result)
	{
		try
		{
			session.filesRoot = result.getString("filesroot");
			session.authToken = result.getString("token");
			session.userHash = result.getString("userHash");
			JSONObject filesView = result.getJSONObject("filesview");
			session.recycleBinBase = filesView.getString("recyclebinbase");
			session.filesBase = filesView.getString("filesbase");
			JSONObject service = result.getJSONObject("services");
			session.emailServiceUrl = service.optString("emailservice");
			session.sharedByMeUrl = service.optString("sharedbyme");
			session.sharedWithMeUrl = service.optString("sharedwithme");
			session.shareLinksUrl = service.optString("sharelinksforjbox");
			session.journalUrl = service.optString("getjournal");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected int prepare(TaskType type, Validatable params)
	{
		// 0 lets submit continue; the cases below may set 15, 7 or 3 instead, and the base submit
		// reports any nonzero code to the callback.
		int error = 0;
		switch (type)
		{
			case GET_FILE_INFO:
				Credentials info = ((Credentials) params);
				// A url u that ApiUtils.isRelative accepts becomes session.filesBase + u; other
				// urls are left unchanged.
				if (ApiUtils.isRelative(info.getUrl()))
				{
					info.url = session.filesBase + info.getUrl();
				}
				break;
			case UPLOAD:
				// Uploads prefix dest and downloads prefix source; the other end of the transfer
				// is untouched.
				TransferTask task = ((TransferTask) params);
				if (ApiUtils.isRelative(task.getDest()))
				{
					task.dest = session.filesBase + task.dest;
				}
				break;
			case DOWNLOAD:
				task = ((TransferTask) params);
				if (ApiUtils.isRelative(task.getSource()))
				{
					task.source = session.filesBase + task.source;
				}
				break;
			case LIST_DIR:
				BaseEntry entry = ((BaseEntry) params);
				// An empty path lists from session.filesRoot.
				if (ApiUtils.isEmpty(entry.getPath()))
				{
					entry.path = session.filesRoot;
				}
				break;
			case FILE_OPERATION:
				ItemRequest req = ((ItemRequest) params);
				switch (req.getAction())
				{
					case CREATE:
					case RENAME:
						// CREATE and RENAME need a value (the name), or 15 is returned.
						if (ApiUtils.isEmpty(req.getValue()))
						{
							error = 15;
						}
						break;
					default:
						break;
				}
				break;
			case GET_SHARED_INFO:
				// Both share URLs must be set before the type name is looked at; otherwise the
				// code is 7.
				if (ApiUtils.isEmpty(session.sharedByMeUrl)
						|| ApiUtils.isEmpty(session.sharedWithMeUrl))
				{
					error = 7;
					break;
				}
				SharedInfoParams sharedInfoParam = (SharedInfoParams) params;
				// The name "SharedWithMe" or "SharedByMe" picks the matching session value as the
				// URL.
				if (sharedInfoParam.getType().equals("SharedWithMe"))
				{
					sharedInfoParam.url = session.sharedWithMeUrl;
				}
				else if (sharedInfoParam.getType().equals("SharedByMe"))
				{
					sharedInfoParam.url = session.sharedByMeUrl;
				}
				else
				{
					// Any type name other than the two above is rejected with 3.
					error = 3;
				}
				break;
			case SEND_EMAIL:
				// Error 7 when session.emailServiceUrl is empty.
				if (!ApiUtils.isEmpty(session.emailServiceUrl))
				{
					((EmailParams) params).url = session.emailServiceUrl;
				}
				else
				{
					error = 7;
				}
				break;
			default:
				break;
		}
		return error;
	}
}
