/*
 * Uploads images and videos whose paths start with the DCIM folder to a Camera Uploads folder on
 * the server, newest first. start registers two MediaObserver instances, opens the per-user cache
 * and camera-roll databases and starts an UploadRunnable thread. The observers call
 * checkForNewMedia, which sets rescan flags and wakes an idle worker. The worker runs openCursors
 * and then uploadPending, which merges both cursors by date and skips files known by media id or
 * MD5. For the rest it asks the server for an existing copy, else hands a transfer to the binder
 * and judges returnCode in tryUpload. start waits for stopWork to set state to Stopped before
 * launching a new worker.
 */
package com.pelsavio.neutron.scheduler;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelsavio.neutron.NeutronBinder;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.FileInfoRequest;
import com.pelsavio.neutron.callback.MessageCallback;
import com.pelsavio.neutron.callback.ProgressListener;
import com.pelsavio.neutron.callback.ResultCallback;
import com.pelsavio.neutron.db.CameraRollDb;
import com.pelsavio.neutron.db.MediaQueries;
import com.pelsavio.neutron.db.UploadCacheDb;
import com.pelsavio.neutron.model.Credentials;
import com.pelsavio.neutron.model.TransferTask;
import com.pelsavio.neutron.util.Log2;
import com.pelsavio.neutron.util.Md5Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class CameraUploader {
	static final String TAG = CameraUploader.class.getSimpleName();

	private String rootFolder;

	/**
	 * Sleeping marks an idle wait or a back-off, and Waiting marks a transfer in flight.
	 * signalRescan and start only wake the worker while it is Sleeping.
	 */
	private UploaderState state;
	/**
	 * Monitor used by waitForSignal and notified by signalRescan.
	 */
	private Object lock;
	boolean stopped;
	/**
	 * Set by signalRescan and start and cleared by openCursors. uploadPending leaves its loop as
	 * soon as it is set, so the cursors can be reopened.
	 */
	boolean rescanNeeded;
	/**
	 * When true, the next attempt resumes taskId instead of creating a new transfer.
	 */
	boolean retrying;
	/**
	 * Stays true after uploadCursorItem while the file still has to be sent. It is set false only
	 * when the server already holds a complete copy.
	 */
	private boolean uploading;
	private ContentObserver imageObserver;
	private ContentObserver videoObserver;
	private Cursor imageCursor;
	/**
	 * These flags pick which cursors openCursors reopens and which ones uploadPending closes
	 * afterwards.
	 */
	private boolean imageRescan;
	private Cursor videoCursor;
	private boolean videoRescan;
	/**
	 * Last seen row counts; checkForNewMedia flags a rescan only when a new count exceeds them.
	 */
	private int videoCount;
	private int imageCount;
	/**
	 * Failures since the last success; reaching 10 stops the uploader.
	 */
	private int failCount;
	Thread thread;
	private int taskId;
	String currentPath;
	String currentName;
	private Context context;
	NeutronBinder binder;
	MessageCallback messageCallback;
	ProgressListener progressListener;
	ResultCallback resultCallback;
	private UploadCacheDb cache;
	private CameraRollDb cameraRoll;
	private String authToken;
	/**
	 * Result code judged by tryUpload. uploadCursorItem stores the file-info ReturnCode here, or
	 * -1 when that field is absent.
	 */
	private int returnCode;
	private NeutronSession session;

	private ContentObserver createObserver(boolean images) {

		return new MediaObserver(this, null, images);

	}

	/**
	 * Names the upload after the file's last-modified time formatted as yyyy-MM-dd HH.mm.ss,
	 * followed by everything from the path's last dot on, such as .jpg. GMT keeps the name
	 * independent of the device time zone. The path must contain a dot.
	 */
	private String buildUploadName(String path) {
		File file = new File(path);

		Date date = new Date(file.lastModified());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH.mm.ss");

		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		return simpleDateFormat.format(date)
				+ path.substring(path.lastIndexOf("."));
	}

	// Returns true when the current item is done or uploading has to stop.
	boolean tryUpload(String md5, String uploadName, String cameraId) {
		// Codes 0 and 17 count as success: when md5 is given the file is recorded in both
		// databases, the failure count resets and the current item is cleared. Codes 10 and 21 end
		// the item without recording it.
		switch (returnCode) {
		case 0:
		case 17: {
			if (md5 != null) {
				cameraRoll.add(md5, uploadName);
				cache.add(cameraId);
			}
			failCount = 0;
			retrying = false;
			currentPath = "";
			currentName = "";
			return true;
		}
		case 10:
		case 21:
			return true;
		default:
			// Any other code is a failure; a tenth failure, or code 20023, 20044 or 20048, stops
			// the uploader.
			failCount++;
			if (failCount == 10 || returnCode == 20023
					|| returnCode == 20044
					|| returnCode == 20048) {
				stopped = true;
				Log2.warn(TAG, "camera roll stop self");
				return true;
			}
			// These codes make the next loop pass start a fresh transfer instead of resuming the
			// old one.
			if (returnCode == 18 || returnCode == 19 || returnCode == 20020) {
				retrying = false;
				return false;
			}
		}
		// Remaining failures resume the same transfer after a delay. For example, an unlisted code
		// on a first failure gives failCount 1, a 20 s sleep, then a resume of taskId.
		retrying = true;
		backOff();
		return false;
	}

	/**
	 * Asks the server for the size and isPartial of the target name before sending anything. It
	 * returns true when the caller may go on: a complete copy of equal size exists (recorded,
	 * uploading cleared), the result is 0 without such a copy or is 20020 (uploading stays true so
	 * a transfer follows), or the uploader stopped. It returns false after a failure and its
	 * back-off.
	 */
	private boolean uploadCursorItem(String md5, String uploadName,
			String cameraId, Cursor cursor) {
		uploading = true;
		Credentials credential = new Credentials(session.filesBase + "Camera Uploads/"
				+ uploadName, "size,isPartial", authToken);
		FileInfoRequest request = new FileInfoRequest(0, credential);

		request.execute();
		final JSONObject info = request.getResult();

		returnCode = info.optInt("ReturnCode", -1);

		if (returnCode == 0) {
			if (info.optInt("isPartial") == 0
					&& MediaQueries.getMediaSize(cursor) == info
							.optLong("size")) {
				cameraRoll.add(md5, uploadName);
				cache.add(cameraId);
				failCount = 0;
				uploading = false;
				return true;
			}
		} else if (returnCode != 20020) {
			// Codes other than 0 and 20020 count as failures and are reported; a tenth failure, or
			// code 20023 or 20046, stops the uploader.
			failCount++;
			if (messageCallback != null) {
				messageCallback.onErrorCode(returnCode,
						info.optString("Result"));
			}
			if (failCount != 10 && returnCode != 20023
					&& returnCode != 20046) {
				backOff();
				return false;
			}
			stopped = true;
			Log2.warn(TAG, "camera roll stop self");
			return true;
		}
		return true;
	}

	/**
	 * Recounts rows whose path starts with rootFolder and flags a rescan only when the count grew.
	 * The new count is stored even when it fell: after deleting 3 of 20 images the stored count is
	 * 17, so one added image (18 > 17) still triggers a scan.
	 */
	final synchronized void checkForNewMedia(boolean images) {
		String[] selectionArgs = { rootFolder + "%" };
		if (images) {
			int count = MediaQueries
					.countMedia(
							context,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"_data IS NOT NULL AND _data LIKE ?",
							selectionArgs);
			if (count > imageCount) {
				signalRescan(images);
				Log2.debug(TAG, "need rescan images");
			}
			imageCount = count;
		} else {
			int count = MediaQueries
					.countMedia(
							context,
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							"_data IS NOT NULL AND _data LIKE ?",
							selectionArgs);
			if (count > videoCount) {
				signalRescan(images);
				Log2.debug(TAG, "need rescan videos");
			}
			videoCount = count;
		}
	}

	/**
	 * Runs on the worker as it exits. The imageObserver check makes the teardown happen once, and
	 * setting state to Stopped last is what releases a waiting start call.
	 */
	final void stopWork() {
		if (imageObserver != null) {
			if (failCount == 10 && messageCallback != null) {
				messageCallback
						.onErrorCode(20,
								"Auto camera upload fail count is over max retry limitation.");
			}
			context.getContentResolver().unregisterContentObserver(
					videoObserver);
			videoObserver = null;
			context.getContentResolver()
					.unregisterContentObserver(imageObserver);
			imageObserver = null;
			cache.close();
			cameraRoll.close();
		}

		state = UploaderState.Stopped;
	}

	/**
	 * Only a Sleeping worker is notified. A worker inside uploadPending sees rescanNeeded at its
	 * next item.
	 */
	private void signalRescan(boolean images) {
		rescanNeeded = true;
		if (images) {
			imageRescan = true;
		} else {
			videoRescan = true;
		}

		if (state == UploaderState.Sleeping) {
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	/**
	 * Passing true marks an idle wait (Sleeping) and false a wait for a transfer result (Waiting).
	 * There is no loop around wait, so a notify or an interrupt both return; interrupts are
	 * swallowed and callers recheck stopped. Once stopped it does not wait at all, and it always
	 * leaves state Running.
	 */
	final void waitForSignal(boolean waiting) {
		if (!stopped) {
			try {
				state = waiting ? UploaderState.Sleeping : UploaderState.Waiting;
				synchronized (lock) {
					lock.wait();
				}
			} catch (InterruptedException e) {
			}
		}
		state = UploaderState.Running;
	}

	/**
	 * Succeeds only when storage is mounted and its DCIM folder exists; rootFolder then becomes
	 * the LIKE prefix for every media query.
	 */
	private boolean checkExternalStorage() {
		boolean isOk = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdFile = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/DCIM");
			if (sdFile.exists()) {
				rootFolder = sdFile.getAbsolutePath();
				isOk = true;

				Log2.info(TAG, "mRootFolder = " + rootFolder);
			}
		}
		return isOk;
	}

	/**
	 * Clears rescanNeeded before querying, so a change signalled during the queries causes another
	 * pass. Only the kinds flagged for rescan are reopened, newest date_modified first, and a zero
	 * count is seeded from the cursor so the next observer call compares against the real total.
	 */
	final void openCursors() {
		Cursor cursor;

		rescanNeeded = false;

		String[] selections = { "_id", "_data", "date_added", "date_modified",
				"_size" };
		String[] selectionArgs = { rootFolder + "%" };

		if (imageRescan) {
			cursor = MediaQueries.queryMedia(context,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selections,
				"_data IS NOT NULL AND _data LIKE ?", selectionArgs,
				"date_modified DESC");
			imageCursor = cursor;
			if (imageCount == 0 && cursor != null) {
				imageCount = imageCursor.getCount();
			}
		}
		if (videoRescan) {
			cursor = MediaQueries.queryMedia(context,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selections,
				"_data IS NOT NULL AND _data LIKE ?", selectionArgs,
				"date_modified DESC");
			videoCursor = cursor;
			if (videoCount == 0 && cursor != null) {
				videoCount = videoCursor.getCount();
			}
		}
	}

	// Picks the cursor holding the newest next item and steps the other one back.
	private Cursor nextCursor() {
		// Both cursors step forward, and a zero date_modified falls back to date_added. The loser
		// is moved back, unless it ran off the end, so its row is read again on the next call;
		// ties go to the video. For example, image 500 and video 400 return the image and step the
		// video back.
		long img_date_modified = 0L;
		long vid_date_modified = 0L;
		if (imageCursor != null && imageCursor.moveToNext()) {
			img_date_modified = MediaQueries.getDateModified(imageCursor);
			if (img_date_modified == 0L) {
				img_date_modified = MediaQueries.getDateAdded(imageCursor);
			}
		}
		if (videoCursor != null && videoCursor.moveToNext()) {
			vid_date_modified = MediaQueries.getDateModified(videoCursor);
			if (vid_date_modified == 0L) {
				vid_date_modified = MediaQueries.getDateAdded(videoCursor);
			}
		}
		if (img_date_modified == 0L && vid_date_modified == 0L) {
			return null;
		} else if (img_date_modified > vid_date_modified) {
			if (videoCursor != null && !videoCursor.isAfterLast()) {
				videoCursor.moveToPrevious();
			}
			return imageCursor;
		} else {
			if (imageCursor != null && !imageCursor.isAfterLast()) {
				imageCursor.moveToPrevious();
			}
			return videoCursor;
		}
	}

	/**
	 * Walks the merged cursors until both run out, a rescan is flagged or the uploader stops.
	 */
	final void uploadPending() {
		Cursor cursor;

		while (true) {
			cursor = nextCursor();
			if (cursor == null || rescanNeeded || stopped) {
				break;
			}

			// Cache key is the media id followed by date_added; for example, id 42 with date_added
			// 1000 gives 421000.
			String cameraId = Long
					.toString(MediaQueries.getMediaId(cursor))
					+ Long.toString(MediaQueries.getDateAdded(cursor));

			if (cache.contains(cameraId)) {
				Log2.debug(TAG,
						MediaQueries.getMediaPath(cursor)
								+ " already uploaded.");
				continue;
			}

			currentPath = MediaQueries.getMediaPath(cursor);
			currentName = currentPath.substring(currentPath
					.lastIndexOf("/") + 1);

			String md5 = Md5Utils.md5ByFile(currentPath);
			if (md5 == null) {
				Log2.warn(TAG, currentPath + " md5ByFile is null.");
				continue;
			}

			// Same content was already uploaded under another row, so only this row's key is
			// recorded.
			if (cameraRoll.contains(md5)) {
				cache.add(cameraId);
				Log2.debug(TAG, currentPath + " already uploaded.");
				continue;
			}

			String uploadName = buildUploadName(currentPath);
			Log2.debug(TAG,
					"camera upload file name = "
							+ uploadName);

			// Repeats the server check until it lets the item proceed; every false return has
			// already backed off.
			do {
				if (stopped) {
					break;
				}
			} while (!uploadCursorItem(md5, uploadName, cameraId, cursor));

			if (!stopped && uploading && messageCallback != null) {
				messageCallback.onMessage(currentName, currentPath);
			}

			// One transfer per pass: retrying resumes taskId, otherwise a new MISC transfer to
			// Camera Uploads starts. The worker then waits, and tryUpload decides whether to move
			// on, resume or restart.
			while (!stopped && uploading) {
				if (retrying) {
					binder.resumeTask(taskId, resultCallback,
							progressListener);
				} else {
					TransferTask request = new TransferTask(currentPath,
							"Camera Uploads/" + uploadName, authToken);
					request.setTaskType(TaskType.MISC);
					taskId = binder.upload(true, request, resultCallback,
							progressListener);
				}

				waitForSignal(false);

				if (tryUpload(md5, uploadName, cameraId)) {
					break;
				}
			}
		}

		// A cursor is closed when its kind is flagged for rescan, when stopping, or when both
		// cursors are exhausted; otherwise it keeps its position.
		if ((imageRescan || stopped || cursor == null)
				&& imageCursor != null) {
			imageCursor.close();
			imageCursor = null;
		}
		if ((videoRescan || stopped || cursor == null)
				&& videoCursor != null) {
			videoCursor.close();
			videoCursor = null;
		}
	}

	// Exponential back-off based on the number of failures.
	private void backOff() {
		// The delay is 5000 ms times 2 << failCount: 20 s at failCount 1 and 40 s at 2, up to
		// 5,120,000 ms (about 85 min) at 9, the highest count that reaches here. The Sleeping
		// state lets start interrupt it.
		try {
			state = UploaderState.Sleeping;
			Thread.sleep(5000 * (2 << failCount));
		} catch (InterruptedException e) {
		}
		state = UploaderState.Running;
	}

	/**
	 * start(false) only sets stopped. The unconditional interrupt also breaks a Waiting worker out
	 * of its wait, which start alone does not do.
	 */
	public void reset() {
		start(false, null, null);

		if (thread != null) {
			thread.interrupt();
		}

		binder = null;
		context = null;
		resultCallback = null;
		progressListener = null;
		messageCallback = null;
	}

	/**
	 * With enabled false only stopped is set. With enabled true it needs a session token and a
	 * DCIM folder, reporting code 7 or 10 otherwise. A worker is built only when no observers are
	 * registered; if they are, the current item's name is reported again.
	 */
	public synchronized void start(boolean enabled, MessageCallback callbacks,
			ProgressListener listener) {
		messageCallback = callbacks;
		progressListener = listener;

		if (enabled) {
			authToken = session.authToken;
			if (authToken == null) {
				if (messageCallback != null) {
					messageCallback
							.onErrorCode(7,
									"Not login cloud.");
				}
				return;
			}
			if (!checkExternalStorage()) {
				if (messageCallback != null) {
					messageCallback.onErrorCode(
							10,
							"SDCard not available");
				}
				return;
			}

			if (imageObserver == null) {

				imageObserver = createObserver(true);
				context.getContentResolver().registerContentObserver(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
						imageObserver);

				videoObserver = createObserver(false);
				context.getContentResolver().registerContentObserver(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false,
						videoObserver);

				// Waits for a previous worker to reach Stopped in stopWork. This method holds the
				// object's monitor meanwhile, so observer calls to checkForNewMedia block until it
				// returns.
				while (state != UploaderState.Stopped)
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				// All rescan flags are set so the new worker scans both kinds at once, and the
				// zero counts let openCursors seed them.
				retrying = false;
				stopped = false;
				failCount = 0;
				videoCount = 0;
				imageCount = 0;
				currentPath = "";
				currentName = "";
				videoRescan = true;
				imageRescan = true;
				rescanNeeded = true;

				thread = new Thread(new UploadRunnable(this));

				// The databases are opened before the thread starts because the worker uses them
				// in its first scan.
				cache = UploadCacheDb
						.open(context, session.userHash + "_cache.db");
				cameraRoll = CameraRollDb.open(context,
						session.userHash + "_camera_roll.db");

				thread.start();
				state = UploaderState.Running;
			}
			
			if (messageCallback != null && currentName.length() > 0) {
				messageCallback.onMessage(currentName, currentPath);
			}
		} else {
			stopped = true;
		}

		// Cuts an idle wait or a back-off short so the worker rechecks stopped and its flags.
		if (state == UploaderState.Sleeping && thread != null) {
			thread.interrupt();
		}
	}
}
