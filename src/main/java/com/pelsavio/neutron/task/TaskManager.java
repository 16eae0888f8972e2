/*
 * Owns the task database file neutron_task.db and one Scheduler built over it. Providers are
 * created on first request and cached, one per ProviderType, and each shares that scheduler.
 * Resume, pause, cancel, retry and load calls are forwarded straight to the scheduler. close tears
 * things down in order: the scheduler first, then the providers, then the database.
 */
package com.pelsavio.neutron.task;

import android.content.Context;

import com.pelsavio.neutron.callback.ProgressListener;
import com.pelsavio.neutron.callback.ResultCallback;
import com.pelsavio.neutron.db.TaskDatabase;
import com.pelsavio.neutron.scheduler.Scheduler;
import com.pelsavio.neutron.scheduler.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TaskManager
{
	/**
	 * Raw map from ProviderType to TaskProvider; getOrCreateProvider and getProvider read and fill
	 * it under the manager's lock.
	 */
	private final HashMap providers;
	private final TaskDatabase database;
	private Scheduler queue;

	public TaskManager(Context context)
	{
		database = TaskDatabase.getInstance(context, "neutron_task.db");
		queue = new Scheduler(this, database);
		providers = new HashMap();
	}

	private TaskProvider getOrCreateProvider(ProviderType type)
	{
		TaskProvider provider = null;
		synchronized (this)
		{
			if (providers.containsKey(type))
			{
				provider = (TaskProvider) providers.get(type);
			}
			else
			{
				// A type with no case leaves provider null, which is returned and not cached.
				switch (type)
				{
					case LICENSE:
						provider = new LicenseProvider(queue);
						break;
					case SYNC:
						provider = new SyncProvider(queue, database);
						break;
				}
				if (provider != null) providers.put(type, provider);
			}
		}
		return provider;
	}

	public synchronized TaskProvider getProvider(final ProviderType type)
	{
		// Read under the same lock as getOrCreateProvider's insert; a miss falls back to it.
		TaskProvider provider = (TaskProvider) providers.get(type);
		if (provider == null)
		{
			provider = getOrCreateProvider(type);
		}
		return provider;
	}

	public boolean resumeTask(final Task task,
			final ResultCallback resultCallback,
			final ProgressListener progressListener)
	{
		return queue.resumeTask(task, resultCallback, progressListener);
	}

	public boolean resumeTaskById(final int taskId,
			final ResultCallback resultCallback,
			final ProgressListener progressListener)
	{
		return queue.resumeTaskById(taskId, resultCallback, progressListener);
	}

	public void cancelTask(final int taskId)
	{
		queue.cancelTask(taskId);
	}

	public void pauseTask(final int taskId)
	{
		queue.pauseTask(taskId);
	}

	public boolean retryTask(final int taskId)
	{
		return queue.retryTask(taskId);
	}

	public ArrayList loadTasks(final com.pelsavio.neutron.scheduler.TaskType type)
	{
		return queue.loadTasks(type);
	}

	public void close()
	{
		queue.release();
		// queue is null from here on, so no forwarding method may be called on this manager after
		// close.
		queue = null;
		for (Object entry : providers.entrySet())
		{
			((TaskProvider) ((Map.Entry) entry).getValue()).release();
		}
		providers.clear();
		database.close();
	}
}
