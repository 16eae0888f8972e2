/*
 * Runs each submitted task ID on a fixed-size thread pool by wrapping it in a TaskRunnable that
 * calls back into the owning Scheduler.
 */
package com.pelsavio.neutron.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is wrapper for thread pool.
 * 
 */
public class TaskExecutor
{
	private ExecutorService executor = null;

	private final Scheduler owner;

	TaskExecutor(Scheduler owner, int nThreads)
	{
		this.owner = owner;
		executor = Executors.newFixedThreadPool(nThreads);
	}

	public void shutdown()
	{
		executor.shutdown();
		// Once executor is null, submit's execute throws a NullPointerException, which is caught,
		// so submit returns false.
		executor = null;
	}

	public boolean submit(int taskId)
	{
		boolean submitted = true;

		TaskRunnable worker;
		try
		{
			worker = new TaskRunnable(owner, taskId);
			executor.execute(worker);
		}
		catch (Exception e)
		{
			submitted = false;
			e.printStackTrace();
			if (executor != null)
				executor.shutdown();
		}
		return submitted;
	}
}
