package com.lanvovex.privatebackup.service;

import android.content.Context;

import com.lanvovex.privatebackup.b.Phase;
import com.lanvovex.privatebackup.b.TaskEvent;
import com.lanvovex.privatebackup.b.TriggerType;
import com.lanvovex.privatebackup.ui.ScheduleHelper;

import java.lang.ref.WeakReference;

/**
 * Sends one action to prepare or run, depending on its phase. Phases other than Prepare and Run
 * are ignored.
 */
class ActionTask implements Runnable
{
	private final TaskEvent action;	
	private final BackupManager listener;
	/**
	 * Weak, so a queued task does not keep the Context alive. Once it is gone the task does
	 * nothing.
	 */
	private final WeakReference contextRef;
	
	public ActionTask(Context context, TaskEvent action, BackupManager listener)
	{
		this.contextRef = new WeakReference(context);
		this.action = action;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		if(this.contextRef.get() == null)
		{
			this.contextRef.clear();
			return;
		}
		
		// Scheduled runs are checked again just before they start and are skipped if
		// ScheduleHelper refuses; a refused run is left paused, so that a resume starts it.
		if(BackupRestoreService.runType == TriggerType.Schedule && !ScheduleHelper.canRunScheduledBackup((Context) this.contextRef.get()))
		{
			if(Phase.phaseOf(action) == Phase.Run)
				this.listener.pauseRefusedRun();
			return;
		}
		
		Phase phase = Phase.phaseOf(action);
		
		if(phase == Phase.Prepare)
		{
			this.listener.prepare(action);
		}
		else if(phase == Phase.Run)
		{
			this.listener.run(action);
		}	
	}
}
