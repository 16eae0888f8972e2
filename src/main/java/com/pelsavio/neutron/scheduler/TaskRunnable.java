/*
 * Carries one task ID onto a pool thread and runs it through Scheduler.runTask there.
 */
package com.pelsavio.neutron.scheduler;

class TaskRunnable implements Runnable
{
	private final Scheduler owner;
	private final int taskId;

	public TaskRunnable(Scheduler owner, int taskId)
	{
		this.owner = owner;
		this.taskId = taskId;
	}

	@Override
	public void run()
	{
		owner.runTask(taskId);
	}
}
