package com.pelsavio.neutron.scheduler;

/**
 * loadTasks reads states back by name, so renaming a constant breaks saved rows.
 */
public enum TaskState
{
	/** task is in queue for waiting execution */
	Waiting,
	
	/** task is executing by some thread */
	Running, 
	
	/** task was cancelled by user */
	Canceled,
	
	/** task was paused by user */
	Paused,
	
	/** task need being tried/retried */
	NeedRetry;
}
