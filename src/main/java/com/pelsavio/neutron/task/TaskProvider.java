/*
 * Base class for task providers. submit is the entry point: it gets a code from validate and
 * reports any nonzero one to the callback. Otherwise it either queues the work through the
 * subclass's enqueue and returns the task id, or calls createTask at once on the calling thread
 * with id 0. Subclasses supply the queue choice, the parameter preparation, the request building
 * and release.
 */
package com.pelsavio.neutron.task;

import com.pelsavio.neutron.api.RequestTask;
import com.pelsavio.neutron.callback.Callback;
import com.pelsavio.neutron.callback.CallbackHolder;
import com.pelsavio.neutron.callback.JsonCallback;
import com.pelsavio.neutron.model.Validatable;
import com.pelsavio.neutron.scheduler.Scheduler;
import com.pelsavio.neutron.scheduler.Task;
import com.pelsavio.neutron.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TaskProvider
{
	protected final Scheduler queue;
	protected final String name;

	protected TaskProvider(final String name, final Scheduler queue)
	{
		this.name = name;
		this.queue = queue;
	}

	public abstract void release();

	protected abstract Task enqueue(final TaskType type,
			final Validatable params, final Callback callback);

	protected int validate(final TaskType type, final Validatable params)
	{
		return params != null && !params.isValid() ? prepare(type, params)
				: 15;
	}

	protected abstract int prepare(final TaskType type,
			final Validatable params);

	/**
	 * Only a positive id is registered with the scheduler; id 0, which submit uses for direct
	 * runs, is not attached and counts as success.
	 */
	protected boolean awaitTask(final int taskId, final RequestTask task)
	{
		if (taskId > 0)
		{
			return queue.attachCallback(taskId, task);
		}
		return true;
	}

	public int submit(final TaskType type, final boolean scheduled,
			final Validatable params, final Callback callback)
	{
		// Stays 0 on failure and on a direct run; only a task accepted by enqueue yields its id.
		int taskId = 0;
		Log2.info(name, type + ", Async = " + scheduled);
		int error = validate(type, params);
		if (error != 0)
		{
			Log2.error(name, "invalid parameters");
			reportFailure(error, type, callback);
		}
		else if (scheduled)
		{
			Task task = enqueue(type, params, callback);
			if (task != null)
			{
				taskId = task.taskId;
				Log2.debug(name, "task id = " + taskId);
			}
			else
			{
				// enqueue returns null when the scheduler refuses the task, and that is reported
				// as 13.
				reportFailure(13, type, callback);
			}
		}
		else
		{
			createTask(type, 0, params, callback);
		}
		return taskId;
	}

	public abstract RequestTask createTask(final TaskType type,
			final int taskId, final Validatable params, final Callback callback);

	/**
	 * Sends one failure JSON, e.g. code 15 gives HttpStatusCode 0, ReturnCode 15, TaskID 0 and a
	 * Result text that is the same for every code. Nothing is sent when callback is null.
	 */
	private void reportFailure(final int result, final TaskType type,
			final Callback callback)
	{
		if (callback == null) return;

		JSONObject info = new JSONObject();
		try
		{
			info.put("HttpStatusCode", 0);
			info.put("ReturnCode", result);
			info.put("Result", "Miss or contain invalid parameters.");
			info.put("TaskID", 0);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Transfer callbacks are CallbackHolders whose inner callback may be null; every other
		// type must pass a JsonCallback, or the cast throws.
		if (type == TaskType.UPLOAD || type == TaskType.DOWNLOAD)
		{
			CallbackHolder holder = (CallbackHolder) callback;
			if (holder.callback != null)
			{
				holder.callback.onJson(info);
			}
		}
		else
		{
			((JsonCallback) callback).onJson(info);
		}
	}
}
