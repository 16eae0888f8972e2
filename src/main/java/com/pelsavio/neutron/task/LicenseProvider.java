/*
 * Runs the license-check requests. prepare turns a CHECK_PMAC, CHECK_PMAC_BY_EMAIL or
 * CHECK_PMAC_BY_DEVICE node into a full service URL and a wrapped JSON body. enqueue puts every
 * task on the scheduler's priority queue. createTask builds an HttpRequest named after the check,
 * runs it to completion and passes its result to the JsonCallback. HTTP tasks skip the rewriting
 * in prepare.
 */
package com.pelsavio.neutron.task;

import com.pelsavio.neutron.api.HttpRequest;
import com.pelsavio.neutron.api.RequestTask;
import com.pelsavio.neutron.callback.Callback;
import com.pelsavio.neutron.callback.JsonCallback;
import com.pelsavio.neutron.model.Node;
import com.pelsavio.neutron.model.Validatable;
import com.pelsavio.neutron.scheduler.Scheduler;
import com.pelsavio.neutron.scheduler.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseProvider extends TaskProvider
{

	LicenseProvider(final Scheduler queue)
	{
		super("LicenseProvider", queue);
	}

	@Override
	public void release()
	{
		// nothing
	}

	@Override
	protected Task enqueue(final TaskType type, final Validatable params,
			final Callback callback)
	{
		// license tasks go to the priority queue
		Task task = new Task(ProviderType.LICENSE, type, params, callback);
		switch (type)
		{
			default:
				// A refused submission returns null, which the base submit reports to the callback
				// as 13.
				if (!queue.submitTask(com.pelsavio.neutron.scheduler.TaskType.PRIORITY, task, false)) task = null;
		}
		return task;
	}

	@Override
	public RequestTask createTask(TaskType type, int taskId,
			Validatable params, Callback callback)
	{
		RequestTask http = null;
		// Types other than the three checks and HTTP leave http null, so nothing runs, the
		// callback is not called and null is returned.
		switch (type)
		{
			case CHECK_PMAC:
				http = new HttpRequest("GetPopup", taskId, (Node) params);
				break;
			case CHECK_PMAC_BY_EMAIL:
				http = new HttpRequest("GetPopupByEmail", taskId, (Node) params);
				break;
			case CHECK_PMAC_BY_DEVICE:
				http = new HttpRequest("GetPopupByDevice", taskId, (Node) params);
				break;
			case HTTP:
				http = new HttpRequest(taskId, (Node) params);
				break;
			default:
				break;
		}
		if (http != null)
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

	@Override
	protected int prepare(TaskType type, Validatable params)
	{
		// Starts at 3, which is kept for a check node whose path is not "POST", or when the body
		// is not parseable JSON or IsSSL is not an integer.
		int error = 3;
		try
		{
			switch (type)
			{
				case CHECK_PMAC:
				case CHECK_PMAC_BY_DEVICE:
				case CHECK_PMAC_BY_EMAIL:
					Node node = (Node) params;
					if (node.getPath().equals("POST"))
					{
						JSONObject json = new JSONObject(node.getFullName());
						// The body comes from node.getFullName() and must hold PID, Locale and
						// IsSSL, or the code is 15.
						if (!json.has("PID")
								|| !json.has("Locale")
								|| !json.has("IsSSL"))
						{
							error = 15;
							break;
						}
						String proto = "http://";
						if (json.getInt("IsSSL") == 1) proto = "https://";
						if (type == TaskType.CHECK_PMAC)
						{
							// displayName and fullName are rewritten in place, so prepare must run
							// once per node or the prefix and wrapper are added twice.
							node.displayName = proto + node.displayName
									+ "/PMACService/PMAC/GetPopup";
							node.fullName = "{\"GetPopupRequest\":"
									+ node.getFullName() + "}";
						}
						else if (type == TaskType.CHECK_PMAC_BY_EMAIL)
						{
							node.displayName = proto + node.displayName
									+ "/PMACService/PMAC/GetPopupByEmail";
							node.fullName = "{\"GetPopupByEmailRequest\":"
									+ node.getFullName() + "}";
						}
						else
						{
							node.displayName = proto + node.displayName
									+ "/PMACService/PMAC/GetPopupByDevice";
							node.fullName = "{\"GetPopupByDeviceRequest\":"
									+ node.getFullName() + "}";
						}
						error = 0;
					}
					break;
				default:
					error = 0;
					break;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return error;
	}

}
