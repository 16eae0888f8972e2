package com.pelsavio.neutron.scheduler;

import android.database.Cursor;
import android.util.SparseArray;

import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.RequestTask;
import com.pelsavio.neutron.callback.CallbackHolder;
import com.pelsavio.neutron.callback.ProgressListener;
import com.pelsavio.neutron.callback.ResultCallback;
import com.pelsavio.neutron.db.TaskDatabase;
import com.pelsavio.neutron.util.Log2;
import com.pelsavio.neutron.model.TransferTask;
import com.pelsavio.neutron.task.ProviderType;
import com.pelsavio.neutron.task.TaskManager;
import com.pelsavio.neutron.task.TaskProvider;

import java.util.ArrayList;

/**
 * This class manages dispatching queues and the reference of callbacks. Pending
 * tasks are stored in the dispatching queues; running tasks are performed after
 * get a thread from a thread pool; running callbacks are used to interrupt
 * downloading/uploading by user.
 * 
 */
public class Scheduler
{
	private final TaskManager taskManager;
	private TaskExecutor[] workers;

	/** store the reference of task ID to callbacks of download/upload */
	private final SparseArray runningCallbacks;
	/** store running tasks by task ID */
	private final SparseArray tasksById;

	private final NeutronSession session;
	private final TaskDatabase taskDatabase;

	private int lastTaskId = 0;

	public Scheduler(TaskManager taskManager, TaskDatabase taskDatabase)
	{
		this.taskManager = taskManager;
		this.session = NeutronSession.getInstance();

		this.taskDatabase = taskDatabase;
		// store the reference of task ID to callbacks of download/upload
		runningCallbacks = new SparseArray();
		// store running tasks by task ID
		tasksById = new SparseArray();

		// Starting from the highest stored ID keeps new IDs from clashing with saved tasks.
		lastTaskId = taskDatabase.getMaxTaskId();

		// There is one pool slot per TaskType ordinal, and each pool is created on first use.
		workers = new TaskExecutor[TaskType.values().length];
	}

	private synchronized void removeTask(int taskId)
	{
		runningCallbacks.delete(taskId);
		tasksById.delete(taskId);
	}

	/**
	 * poolSize only counts when the pool is first created; later calls return the existing pool
	 * unchanged.
	 */
	public synchronized TaskExecutor getWorker(TaskType type, int poolSize)
	{
		if (workers[type.ordinal()] == null)
		{
			workers[type.ordinal()] = new TaskExecutor(this, poolSize);
		}
		return workers[type.ordinal()];
	}

	/**
	 * Column 0 is the row ID, 2 the serialized request and 3 the state name. Rows that fail to
	 * parse are deleted. The tasks returned are not registered in tasksById.
	 */
	public ArrayList loadTasks(TaskType taskType)
	{
		Task task;
		ArrayList tasks = new ArrayList();
		TransferTask request;
		Cursor cursor = taskDatabase.getTasksByType(taskType);
		while (cursor.moveToNext())
		{
			request = TransferTask.parse(cursor.getString(2));
			if (request == null)
			{
				taskDatabase.deleteTask(cursor.getInt(0));
				continue;
			}
			task = new Task(
					ProviderType.SYNC,
					request.getTaskType() == TaskType.DOWNLOAD ? com.pelsavio.neutron.task.TaskType.DOWNLOAD
							: com.pelsavio.neutron.task.TaskType.UPLOAD,
					request, null);
			task.state = TaskState.valueOf(cursor.getString(3));
			task.taskId = cursor.getInt(0);
			tasks.add(task);
		}
		cursor.close();

		return tasks;
	}

	public void release()
	{
		for (TaskExecutor worker : workers)
		{
			if (worker != null)
				worker.shutdown();
		}

		workers = null;

		runningCallbacks.clear();
		tasksById.clear();
	}

	/**
	 * This runs on a pool thread. It does nothing for an ID that was removed from tasksById while
	 * queued, for example after cancelling a waiting task.
	 */
	void runTask(int taskId)
	{
		Task taskInfo;
		boolean paused = false;
		// The map and the state are read and set under the lock that cancel and pause take.
		synchronized (this)
		{
			taskInfo = (Task) tasksById.get(taskId);
			if (taskInfo != null)
			{
				// A task paused while it waited keeps that state for attachCallback.
				paused = taskInfo.state == TaskState.Paused;
				taskInfo.state = TaskState.Running;
			}
		}

		if (taskInfo != null)
		{
			TaskProvider provider = taskManager.getProvider(taskInfo
					.getCategory());
			if (provider != null)
			{
				boolean validTask = false;

				if (taskInfo.getType() == com.pelsavio.neutron.task.TaskType.UPLOAD
						|| taskInfo.getType() == com.pelsavio.neutron.task.TaskType.DOWNLOAD)
				{
					taskDatabase.updateTaskState(taskId, TaskState.Running);
					validTask = true;
				}
				boolean needRetry;
				// The call is repeated only while it fails and retryTask has marked the task
				// NeedRetry. A null request counts as success and deletes the saved row.
				do
				{
					// The state is reset each pass so that retryTask can flag it again; a cancel or
					// pause that came in meanwhile is kept for attachCallback.
					synchronized (this)
					{
						if (taskInfo.state == TaskState.Running || taskInfo.state == TaskState.NeedRetry)
							taskInfo.state = paused ? TaskState.Paused : TaskState.Running;
					}
					RequestTask request = provider.createTask(
							taskInfo.getType(), taskInfo.taskId,
							taskInfo.getInfo(), taskInfo.getCallback());
					if (request == null || !request.isFailed())
					{
						needRetry = false;
						if (validTask)
						{
							taskDatabase.deleteTask(taskId);
						}
					}
					else
					{
						needRetry = true;
					}
				} while (needRetry && taskInfo.state == TaskState.NeedRetry);
			}
			// The entry is always dropped at the end, even when no provider was found.
			removeTask(taskId);
		}

	}

	/**
	 * A task cancelled or paused before its request arrived gets that state passed on and is not
	 * registered. Cancel is passed as setPaused(false), the same as in cancelTask.
	 */
	public synchronized boolean attachCallback(int taskId, RequestTask request)
	{
		Task taskInfo = (Task) tasksById.get(taskId);
		if (taskInfo.state == TaskState.Canceled)
		{
			request.setPaused(false);
			return true;
		}
		if (taskInfo.state == TaskState.Paused)
		{
			request.setPaused(true);
			return true;
		}
		runningCallbacks.append(taskId, request);
		return true;
	}

	public synchronized boolean resumeTaskById(int taskId,
			ResultCallback notify, ProgressListener listener)
	{
		boolean isSubmitted = false;
		Task taskInfo = (Task) tasksById.get(taskId);
		if (taskInfo == null)
		{
			Cursor cursor = taskDatabase.getTask(taskId);
			if (cursor.moveToFirst())
			{
				TransferTask request = TransferTask.parse(cursor.getString(2));
				// read the row id before the cursor is closed
				int rowId = cursor.getInt(0);
				cursor.close();

				if (request == null)
				{
					taskDatabase.deleteTask(rowId);
					return false;
				}

				taskInfo = new Task(
						ProviderType.SYNC,
						request.getTaskType() == TaskType.DOWNLOAD ? com.pelsavio.neutron.task.TaskType.DOWNLOAD
								: com.pelsavio.neutron.task.TaskType.UPLOAD,
						request, null);
				if (!taskInfo.getTransfer().isTokenIncluded())
				{
					// Tasks saved without a token get session.authToken.
					taskInfo.getTransfer().token = session.authToken;
				}
				taskInfo.callback = new CallbackHolder(notify, listener);
				taskInfo.state = TaskState.Waiting;
				taskInfo.taskId = taskId;
				// resume=true keeps the saved ID and skips the database insert.
				isSubmitted = submitTask(taskInfo.getTransfer().getTaskType(),
						taskInfo, true);
			}
			else
			{
				cursor.close();
				Log2.error("Scheduler", "Not valid task(" + taskId
						+ ") for resume.");
			}
		}
		else
		{
			Log2.error("Scheduler", "Task(" + taskId + ") is already running!");
		}

		return isSubmitted;
	}

	public synchronized boolean submitTask(TaskType type, Task data,
			boolean resume)
	{
		Log2.debug("Scheduler", "TaskType = " + type);
		boolean ret = true;
		if (!resume)
		{
			// Only new tasks get an ID. A resumed task keeps its own.
			data.taskId = ++lastTaskId;
		}
		// The task is registered before submission so the worker can find it.
		tasksById.append(data.taskId, data);

		TaskExecutor worker = workers[type.ordinal()];
		if (worker == null)
		{
			// MISC gets one thread, the other types get three.
			worker = getWorker(type, type == TaskType.MISC ? 1 : 3);
		}
		switch (type)
		{
		case MISC:
		case UPLOAD:
		case DOWNLOAD:
			if (resume)
			{
				ret = worker.submit(data.taskId);
				break;
			}
			// A new task is stored before it runs. If the pool rejects it, the row is removed
			// again.
			if (taskDatabase.insertTask(data.taskId, type, data.getInfo()
					.toString()))
			{
				if (!worker.submit(data.taskId))
				{
					ret = false;
					taskDatabase.deleteTask(data.taskId);
				}
			}
			else
			{
				ret = false;
			}
			break;
		case PRIORITY:
			// PRIORITY tasks are never stored in the database.
			ret = worker.submit(data.taskId);
			break;
		default:
			ret = false;
		}
		if (!ret)
		{
			tasksById.delete(data.taskId);
			Log2.error("Scheduler", "Add new task fail!");
		}
		return ret;
	}

	public synchronized boolean resumeTask(Task taskData,
			ResultCallback notify, ProgressListener listener)
	{
		boolean isSubmitted = false;
		Task taskInfo = (Task) tasksById.get(taskData.taskId);
		if (taskInfo == null)
		{
			// A task can only be resumed while its database row still exists.
			if (taskDatabase.hasTask(taskData.taskId))
			{
				if (!taskData.getTransfer().isTokenIncluded())
				{
					taskData.getTransfer().token = session.authToken;
				}
				taskData.callback = new CallbackHolder(notify, listener);
				taskData.state = TaskState.Waiting;
				isSubmitted = submitTask(taskData.getTransfer().getTaskType(),
						taskData, true);
			}
			else
			{
				Log2.error("Scheduler", "Not valid task(" + taskData.taskId
						+ ") for resume.");
			}
		}
		else
		{
			Log2.error("Scheduler", "Task(" + taskData.taskId
					+ ") is already running!");
		}

		return isSubmitted;
	}

	public synchronized void cancelTask(int taskId)
	{
		RequestTask request = (RequestTask) runningCallbacks.get(taskId);
		if (request != null)
		{
			request.setPaused(false);
			Log2.debug("Scheduler", "Cancel running task = " + taskId);
		}
		else
		{
			Task taskInfo = (Task) tasksById.get(taskId);
			if (taskInfo != null)
			{
				if (taskInfo.state == TaskState.Waiting)
				{
					// Removing the entry makes the queued runnable a no-op.
					tasksById.delete(taskId);
					if (taskInfo.getType() == com.pelsavio.neutron.task.TaskType.UPLOAD
							|| taskInfo.getType() == com.pelsavio.neutron.task.TaskType.DOWNLOAD)
						taskDatabase.deleteTask(taskId);
					Log2.debug("Scheduler", "Cancel waiting task = " + taskId);
				}
				else
				{
					// attachCallback reads this state when the request registers.
					taskInfo.state = TaskState.Canceled;
				}
			}
		}
	}

	public synchronized void pauseTask(int taskId)
	{
		RequestTask request = (RequestTask) runningCallbacks.get(taskId);
		if (request != null)
		{
			request.setPaused(true);
			taskDatabase.updateTaskState(taskId, TaskState.Paused);
			Log2.debug("Scheduler", "Pause running task = " + taskId);
		}
		else
		{
			Task taskInfo = (Task) tasksById.get(taskId);
			if (taskInfo != null)
			{
				// A waiting task stays queued: its request is paused when it attaches and the
				// caller gets its result. The saved row is kept and marked Paused, so
				// resumeTaskById can reload the task.
				taskInfo.state = TaskState.Paused;
				taskDatabase.updateTaskState(taskId, TaskState.Paused);
			}
		}
	}

	public synchronized boolean retryTask(int taskId)
	{
		Task taskInfo = (Task) tasksById.get(taskId);

		if (taskInfo == null)
		{
			Log2.error("Scheduler", "Not valid task(" + taskId + ") for retry.");
			return false;
		}
		// A repeated retry request succeeds without changing anything.
		if (taskInfo.state == TaskState.NeedRetry)
		{
			return true;
		}
		if (taskInfo.state == TaskState.Running)
		{
			if (taskInfo.getTransfer() != null)
				taskInfo.getTransfer().resume = true;
			taskInfo.state = TaskState.NeedRetry;
		}
		else
		{
			Log2.error("Scheduler", "Task " + taskInfo.taskId
					+ " is already running!");
			return false;
		}

		return true;
	}
}
