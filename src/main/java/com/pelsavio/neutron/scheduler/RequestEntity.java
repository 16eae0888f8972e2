/*
 * Wraps an HTTP entity so its body is written through a ProgressOutputStream set up from the
 * upload task's id, resume offset, file size and progress listener.
 */
package com.pelsavio.neutron.scheduler;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import com.pelsavio.neutron.api.UploadTask;

public class RequestEntity extends HttpEntityWrapper {
	private final UploadTask request;

	public RequestEntity(HttpEntity entity, UploadTask message) {
		super(entity);
		request = message;
	}

	public void writeTo(OutputStream output) throws IOException {
		ProgressOutputStream progress = new ProgressOutputStream(output,
			request.getTaskId(), request.getResumeOffset(),
			request.getFileSize(), request.getProgressListener());

		// The wrapper is closed even when writing fails.
		try {
			wrappedEntity.writeTo(progress);
		} finally {
			progress.close();
		}
	}
}
