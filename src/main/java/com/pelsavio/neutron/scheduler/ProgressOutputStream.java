/*
 * Forwards written bytes to the wrapped stream and, with a listener set, adds them to bytesDone,
 * which starts at the given count so resumed transfers keep their total. It reports a whole
 * percentage once more than reportStep bytes build up, or when bytesDone equals totalBytes.
 */
package com.pelsavio.neutron.scheduler;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.pelsavio.neutron.callback.ProgressListener;

/**
 * This class return current transfer progress via registered ProgressListener.
 * 
 */
class ProgressOutputStream extends FilterOutputStream
{
	private final int taskId;
	private long bytesDone;
	private long totalBytes;

	private int unitsSinceReport = 0;
	private int reportStep;
	private final ProgressListener listener;

	public ProgressOutputStream(OutputStream base, int taskId, long bytesDone,
			long totalBytes, ProgressListener listener)
	{
		super(base);
		this.taskId = taskId;
		this.bytesDone = bytesDone;
		this.totalBytes = totalBytes;
		this.listener = listener;

		// One hundredth, truncated: 250 total bytes gives 2, so every third byte reports; under
		// 100 gives 0, so every write reports.
		this.reportStep = (int) (totalBytes / 100);
	}

	@Override
	public void write(int val) throws IOException
	{
		out.write(val);
		if (listener != null)
		{
			bytesDone++;
			unitsSinceReport++;
			if (unitsSinceReport > reportStep || bytesDone == totalBytes)
			{
				listener.onProgress(taskId, bytesDone, totalBytes,
						(int) (bytesDone * 100.0 / totalBytes));
				unitsSinceReport = 0;
			}
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		out.write(buffer, offset, length);
		if (listener != null)
		{
			bytesDone += length;
			unitsSinceReport += length;
			if (unitsSinceReport > reportStep || bytesDone == totalBytes)
			{
				listener.onProgress(taskId, bytesDone, totalBytes,
						(int) (bytesDone * 100.0 / totalBytes));
				unitsSinceReport = 0;
			}
		}
	}
}
