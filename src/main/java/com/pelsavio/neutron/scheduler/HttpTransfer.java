/*
 * Static helpers that move bytes over an HttpURLConnection taken from a task. They send a stream
 * as a fixed-length body, with or without progress callbacks, copy a response body into a file
 * with optional append-resume, and read a body as text. Each copy loop calls checkCanceled once
 * per chunk, so cancellation is checked between chunks. Opened streams are closed through
 * closeQuietly in finally blocks, and a null connection or stream makes a method do nothing and
 * return 0 or null.
 */
package com.pelsavio.neutron.scheduler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import com.pelsavio.neutron.api.DownloadTask;
import com.pelsavio.neutron.api.RequestTask;
import com.pelsavio.neutron.api.UploadFileRequest;
import com.pelsavio.neutron.callback.ProgressListener;
import com.pelsavio.neutron.exception.BaseException;

public class HttpTransfer {
	public static final String TAG = HttpTransfer.class.getSimpleName();

	public static int postStream(RequestTask task) throws BaseException, IOException {

		int responseCode = 0;

		HttpURLConnection connection = task.getConnection();
		if (connection != null) {
			InputStream inputStream = task.openStream();
			if (inputStream != null) {
				OutputStream ou = null;
				try {
					int len = 0;
					final byte[] buffer = new byte[1024];

					// The body length is fixed to available() before copying, so the stream must
					// report its full length here; the response code is read only after the body
					// is written and flushed.
					len = inputStream.available();
					connection.setFixedLengthStreamingMode(len);
					ou = connection.getOutputStream();

					while ((len = inputStream.read(buffer)) != -1) {
						task.checkCanceled();
						ou.write(buffer, 0, len);
					}
					ou.flush();

					responseCode = connection.getResponseCode();
				} finally {
					closeQuietly(inputStream);
					closeQuietly(ou);
				}
			}
		}
		return responseCode;
	}

	public static int postStreamWithProgress(UploadFileRequest uploadFile)
			throws BaseException, IOException {

		int responseCode = 0;

		HttpURLConnection connection = uploadFile.getConnection();
		if (connection != null) {
			InputStream inputStream = uploadFile.openStream();
			if (inputStream != null) {
				OutputStream out = null;
				BufferedOutputStream ou = null;
				try {
					int len = 0;
					final byte[] buffer = new byte[8192];
					connection
							.setFixedLengthStreamingMode(inputStream.available());
					out = connection.getOutputStream();
					ou = new BufferedOutputStream(out);

					ProgressListener listener = uploadFile.getProgressListener();
					int taskId = uploadFile.getTaskId();

					// Progress counts from the resume offset toward the full file size, and step
					// is 1% of that size. With 1,000,000 bytes the step is 10,000, so 8192-byte
					// reads report on every second read (16,384 > 10,000). Sizes under 100 give a
					// step of 0, so every non-empty read reports.
					long max = uploadFile.getFileSize();
					long current = uploadFile.getResumeOffset();
					int step = (int) (max / 100);
					int count = 0;
					int progress = 0;
					while ((len = inputStream.read(buffer)) != -1) {
						uploadFile.checkCanceled();
						ou.write(buffer, 0, len);

						if (listener != null) {
							current += len;
							count += len;
							if (count > step) {
								progress = (int) (current * 100.0 / max);
								listener.onProgress(taskId, current, max,
										progress);
								count = 0;
							}
						}
					}

					// A final 100% is sent only when the copy ended exactly at the file size and
					// the last periodic report was not already 100.
					if (listener != null && progress != 100 && current == max) {
						listener.onProgress(taskId, current, max, 100);
					}

					ou.flush();

					responseCode = connection.getResponseCode();
				} finally {
					closeQuietly(inputStream);
					closeQuietly(ou);
					closeQuietly(out);
				}
			}
		}
		return responseCode;
	}

	public static int getResponseCode(HttpURLConnection connection)
			throws IOException {
		int responseCode = 0;
		if (connection != null) {
			responseCode = connection.getResponseCode();
			// -1 means no valid HTTP status; it becomes 0, the same value a null connection gives.
			if (responseCode == -1) {
				responseCode = 0;
			}
		}
		return responseCode;
	}

	public static String getHeader(HttpURLConnection connection, String name) {
		String retValue = null;
		if (connection != null) {
			retValue = connection.getHeaderField(name);
		}
		return retValue;
	}

	public static void downloadToFile(DownloadTask task, File file,
			boolean resume) throws BaseException, IOException {
		HttpURLConnection connection = task.getConnection();
		if (connection != null) {
			InputStream in = null;
			BufferedOutputStream out = null;
			FileOutputStream output = null;
			BufferedInputStream bufferedIn = null;
			try {

				in = connection.getInputStream();
				bufferedIn = new BufferedInputStream(in);

				output = new FileOutputStream(file, resume);
				out = new BufferedOutputStream(output);
				long fileSize = 0;
				// With resume the file is opened for append, and the total is what is on disk plus
				// this response's Content-Length. For example, 4,000 bytes stored and 6,000 sent
				// give max 10,000, with progress starting at 4,000. parseLong throws
				// NumberFormatException when the header is absent.
				if (resume) {
					fileSize = file.length()
							+ Long.parseLong(connection
									.getHeaderField("Content-Length"));
				} else {
					fileSize = Long.parseLong(connection
							.getHeaderField("Content-Length"));
				}
				byte[] buffer = new byte[8192];

				int len = 0;
				ProgressListener listener = task.getListener();
				int taskId = task.getTaskId();
				long current = resume ? file.length() : 0;
				long max = fileSize;
				int step = (int) (max / 100);
				int count = 0;
				int progress = 0;
				while ((len = bufferedIn.read(buffer)) != -1) {
					task.checkCanceled();
					out.write(buffer, 0, len);
					if (listener != null) {
						current += len;
						count += len;
						if (count > step) {
							progress = (int) (current * 100.0 / max);
							listener.onProgress(taskId, current, max, progress);
							count = 0;
						}
					}
				}
				if (listener != null && progress != 100 && current == max) {
					listener.onProgress(taskId, current, max, 100);
				}
				// Flushing moves buffered bytes into the file before sync forces them to the
				// storage device.
				out.flush();
				output.getFD().sync();
			} finally {
				closeQuietly(in);
				closeQuietly(output);
				closeQuietly(out);
				closeQuietly(bufferedIn);
			}
		}
	}

	/**
	 * Ignores null and swallows close failures, so cleanup in a finally block never replaces the
	 * exception that ended a copy.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}

	public static String readString(RequestTask task) throws BaseException,
			IOException {
		String response = null;
		HttpURLConnection connection = task.getConnection();
		if (connection != null) {
			InputStream in = null;
			BufferedReader reader = null;
			try {
				StringBuilder buffer = new StringBuilder();
				in = connection.getInputStream();
				// Decodes with the platform default charset, since the reader is built without
				// one.
				reader = new BufferedReader(new InputStreamReader(in));

				int len = 0;
				char[] buf = new char[2048];
				while ((len = reader.read(buf)) != -1) {
					task.checkCanceled();
					buffer.append(buf, 0, len);
				}
				response = buffer.toString();
			} finally {
				closeQuietly(in);
				closeQuietly(reader);
			}
		}
		return response;
	}

	public static void disconnect(HttpURLConnection connection) {
		if (connection != null) {
			connection.disconnect();
		}
	}
}
