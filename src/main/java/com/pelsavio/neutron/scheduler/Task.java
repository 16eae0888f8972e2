package com.pelsavio.neutron.scheduler;

import com.pelsavio.neutron.callback.Callback;
import com.pelsavio.neutron.model.TransferTask;
import com.pelsavio.neutron.model.Validatable;
import com.pelsavio.neutron.task.ProviderType;

/**
 * A task handled by the Scheduler.
 * 
 */
public class Task
{
	/** use this field to mark the task is pause/cancel by use when executing the task */
	public TaskState state = TaskState.Waiting;
	/**
	 * New tasks get their ID from Scheduler.submitTask. Loaded and resumed tasks use the stored
	 * row ID.
	 */
	public int taskId;

	public Callback callback;
	private final Validatable info;
	private final com.pelsavio.neutron.task.TaskType type;
	private final ProviderType category;

	public Task(ProviderType category,
			com.pelsavio.neutron.task.TaskType type, Validatable info,
			Callback callback)
	{
		this.category = category;
		this.type = type;
		this.info = info;
		this.callback = callback;
	}

	public ProviderType getCategory()
	{
		return category;
	}

	public com.pelsavio.neutron.task.TaskType getType()
	{
		return type;
	}

	public Validatable getInfo()
	{
		return info;
	}

	public Callback getCallback()
	{
		return callback;
	}

	/**
	 * This returns null for types other than UPLOAD and DOWNLOAD. For those two, info must be
	 * a TransferTask or the cast throws.
	 */
	public TransferTask getTransfer()
	{
		if (type == com.pelsavio.neutron.task.TaskType.UPLOAD
				|| type == com.pelsavio.neutron.task.TaskType.DOWNLOAD)
		{
			return (TransferTask) info;
		}
		return null;
	}
}
