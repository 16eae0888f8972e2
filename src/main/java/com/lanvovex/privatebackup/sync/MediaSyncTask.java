/*
 * Reconciles one media category between the device and a server folder, using a local SQLite
 * listing of server files whose file name carries a version, a second number compared to tell
 * which listing is newer, and an item count. shouldUseServerCache decides whether an existing
 * listing file can be reused. downloadServerCache either builds a fresh listing by walking the
 * server folder recursively or hands off to the base class. performTransfer opens that listing. In
 * silent mode it walks local media and queues uploads of files the server lacks, renaming
 * same-named files of a different size. Otherwise it marks server entries already present locally
 * in a hit cache and queues downloads for the rest, with localIds carrying the names chosen during
 * one run.
 */
package com.lanvovex.privatebackup.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.lanvovex.privatebackup.b.DataType;
import com.lanvovex.privatebackup.b.ErrorCodes;
import com.lanvovex.privatebackup.b.TransferDirection;
import com.lanvovex.privatebackup.database.CacheDatabase;
import com.lanvovex.privatebackup.database.FileCacheDatabase;
import com.lanvovex.privatebackup.model.PrepareAction;
import com.lanvovex.privatebackup.provider.FileQuery;
import com.lanvovex.privatebackup.util.AppPreferences;
import com.lanvovex.privatebackup.util.DbFileNames;
import com.lanvovex.privatebackup.util.MbrLogger;
import com.pelsavio.neutron.NeutronSession;
import com.pelsavio.neutron.api.ListDirRequest;
import com.pelsavio.neutron.exception.BaseException;
import com.pelsavio.neutron.model.BaseEntry;
import com.pelsavio.neutron.response.FileNode;
import com.pelsavio.neutron.response.SearchResponse;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaSyncTask extends PrepareAction {

	private final boolean legacySdk = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
	/**
	 * Matches a base name ending in a space and a bracketed number, capturing what comes before
	 * it; "trip (2)" yields "trip".
	 */
	private Pattern duplicatePattern = Pattern.compile("(.+) \\(\\d+\\)$");
	/**
	 * Maps a source id to the new name chosen for it in the current performTransfer run. It is
	 * also searched by value, so later items in the batch avoid names already handed out.
	 */
	private HashMap localIds = new HashMap();
	/**
	 * Server URL prefix for this source: the stored preference followed by the encoded source
	 * name. Its length is cut from listed URIs to get server-relative paths.
	 */
	private final String serverRoot = AppPreferences.getString(context, "mobile_filesview") + Uri.encode(sourceName);
	/**
	 * Leading segment of every server-relative path stored in the cache, e.g. "/image" for the
	 * image type.
	 */
	private final String categoryPath = "/" + actionType.name();
	/**
	 * Field initializers run in textual order, and resolveContentUri reads legacySdk, so that
	 * field must stay above this one.
	 */
	private final Uri contentUri = resolveContentUri();

	/**
	 * Open only during downloadServerCache or performTransfer; it is closed and nulled when
	 * performTransfer ends.
	 */
	private FileCacheDatabase cacheDb;
	/**
	 * State for resolveCachedName during a silent scan: whether the current directory name was
	 * already met, the last full directory seen, and the directory names seen so far.
	 */
	private boolean dirCached;
	private String previousDir;
	private HashSet knownDirs;
	/**
	 * Names handed out by uniqueRemoteName during one silent scan.
	 */
	private HashSet usedNames;

	public MediaSyncTask(Context context, DataType actionType, String sourceName, boolean silent) {
		super(context, actionType, sourceName, silent);
	}

	/**
	 * Queues one download row per id in the cursor, taking the size from the cache database and
	 * any renamed target from localIds, and adds each size to totalBytes. It returns the number of
	 * rows queued, or 0 for a null cursor, and closes the cursor.
	 */
	private int recordDownloads(Cursor cursor) {
		int count = 0;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("category", actionType.name());
				values.put("operation", TransferDirection.Download.name());

				long id = cursor.getLong(0);
				values.put("data_id", id);

				if (localIds.containsKey(id)) {
					values.put("local_file_id", (String)localIds.get(id));
				}

				long itemSize = cacheDb.getSizeById(id);
				values.put("size", itemSize);
				dbHelper.queueInsert(values);
				this.totalBytes += itemSize;
				count++;
			}
			cursor.close();
		}
		return count;
	}

	/**
	 * Returns null when an existing file with the base name has the same size, otherwise a name
	 * that is free locally and in this batch.
	 */
	private String uniqueLocalName(long sourceId, String fileName, long remoteSize) {
		String suffix = "";
		String baseName = fileName;
		int extensionIndex = fileName.lastIndexOf(".");
		// The extension is split off only when the dot is neither first nor last: "a.jpg" gives
		// "a" and ".jpg", while ".nomedia" and "a." stay whole.
		if (extensionIndex > 0 && extensionIndex != (fileName.length() - 1)) {
			suffix = fileName.substring(extensionIndex, fileName.length());
			baseName = fileName.substring(0, extensionIndex);
		}

		// Strips an existing copy number so "a (2).jpg" is numbered afresh from "a".
		Matcher matcher = duplicatePattern.matcher(baseName);
		if (matcher.find()) {
			baseName = matcher.group(1);
		}
		Cursor nameCursor;
		// Silent mode searches the server listing by remote URL; otherwise it searches device
		// media for files containing the base name.
		if (silent) {
			nameCursor = cacheDb.searchByRemoteUrl(baseName);
		} else {
			nameCursor = FileQuery.queryFilesContaining(context, contentUri, baseName);
		}

		// A non-null cursor, even an empty one, always leads to a numbered name. Only a null
		// cursor can return the original name.
		int i = 1;
		HashSet localNames = new HashSet();
		if (nameCursor != null) {
			while (nameCursor.moveToNext()) {
				if (nameCursor.isNull(0) || nameCursor.isNull(1)) {
					continue; /* skip unusable rows */
				}
				String existingName = nameCursor.getString(0);
				boolean fromPath = false;
				// A column-0 value that lacks the base name is retried in non-silent mode with the
				// last segment of the path in column 2; silent mode drops the row.
				if (!existingName.startsWith(baseName)) {
					if (silent) {
						continue;
					}
					String existingPath = nameCursor.getString(2);
					existingName = existingPath.substring(existingPath.lastIndexOf("/") + 1);
					if (!existingName.startsWith(baseName)) {
						continue;
					}
					fromPath = true;
				}
				long existingSize = nameCursor.getLong(1);
				// Any one candidate with the remote size counts as the same file, so the item
				// needs no new name.
				if (remoteSize == existingSize) {
					nameCursor.close();
					return null; /* a file of the same size already exists */
				}
				// Column-0 names get the extension appended so they compare against the numbered
				// candidates; names taken from a path already end with it.
				if (!silent && !fromPath) {
					existingName = existingName + suffix;
				}
				localNames.add(existingName);
			}
			nameCursor.close();
		} else if (!localIds.containsValue(fileName)) { /* unique within this batch */
			return fileName;
		}

		while (true) {
			// Tries "a (1).jpg", "a (2).jpg" and so on, and records the first free name against
			// sourceId.
			String newName = baseName + " (" + i++ + ")" + suffix;
			if (!localNames.contains(newName) && !localIds.containsValue(newName)) {
				localIds.put(sourceId, newName);
				return newName;
			}
		}
	}

	/**
	 * Keeps only the parent directory and file name of a full path; nameSize is the file name
	 * length. For "/sdcard/DCIM/a.jpg" and 5, the search starts at 11 and finds the slash at 7,
	 * giving "/DCIM/a.jpg". "DCIM/a.jpg" becomes "/DCIM/a.jpg", and "/a.jpg" is returned
	 * unchanged.
	 */
	private static String trimPathSuffix(String itemPath, int nameSize) {
		String localPath = itemPath;
		int lastSlashIndex = itemPath.length() - nameSize - 2;
		if (lastSlashIndex > 0) {
			lastSlashIndex = itemPath.lastIndexOf("/", lastSlashIndex);
			if (lastSlashIndex == -1) {
				localPath = "/" + localPath;
			} else {
				localPath = itemPath.substring(lastSlashIndex);
			}
		}
		return localPath;
	}

	/**
	 * Detects clashes between local files that trim to the same "/dir/name" path. It returns null
	 * to keep the name, "" to skip an identical file, or a numbered name when sizes differ. For
	 * example, "/a/DCIM/x.jpg" and then "/b/DCIM/x.jpg" both map to "/DCIM/x.jpg": the second is
	 * skipped at equal size and otherwise becomes "x (1).jpg".
	 */
	private String resolveCachedName(String basePath, String itemPath, long itemSize, String localPath) {
		// basePath is the file name here, so this cuts the name and its slash to leave the full
		// directory.
		int lastSlashIndex = itemPath.length() - basePath.length() - 1;
		String remotePath = itemPath.substring(0, lastSlashIndex < 0 ? 0 : lastSlashIndex);
		// Directory bookkeeping is redone only when the full directory changes from the previous
		// item.
		if (!remotePath.equals(this.previousDir)) {
			this.previousDir = remotePath;

			lastSlashIndex = localPath.length() - basePath.length() - 1;
			String localDir = localPath.substring(0, lastSlashIndex < 0 ? 0 : lastSlashIndex);
			// A directory name seen before under another full path may clash. Pending upload rows
			// are flushed so the lookup below can see them.
			if (knownDirs.contains(localDir)) {
				this.dirCached = true;
				this.dbHelper.flushIfPending();
			} else {
				this.dirCached = false;
				knownDirs.add(localDir);
			}
		}
		if (dirCached) {
			// recordUpload stores the trimmed path as server_file_id, so this finds an upload
			// already queued for the same target.
			Cursor dupeCursor = this.dbHelper.querySizeByServerFileId(localPath);
			if (dupeCursor != null) {
				if (dupeCursor.moveToFirst()) {
					long cachedSize = dupeCursor.getLong(0);
					dupeCursor.close();
					if (itemSize != cachedSize) {
						return uniqueRemoteName(basePath);
					}
					return "";
				}
				dupeCursor.close();
			}
		}
		return null;
	}

	/**
	 * Handles an item that is checked by its expected file path instead of a media query. A
	 * missing file stays unhit, so it is downloaded. An equal-size file, or an equal-size numbered
	 * copy, is marked as a hit. Otherwise the free numbered name is recorded in localIds for the
	 * download.
	 */
	private void matchLocalFile(long sourceId, String fileName, long remoteSize, String oldPath) {
		File localFile = new File(oldPath);
		if (localFile.exists()) {
			long localSize = localFile.length();
			if (localSize == remoteSize) {
				this.hitCache.markHit(sourceId);
				return;
			}
		} else {
			return; /* no local file exists */
		}
		String newName = findFreeName(fileName, oldPath, remoteSize);
		if (newName == null) {
			this.hitCache.markHit(sourceId);
			return;
		}
		this.localIds.put(sourceId, newName);
	}

	private void recordUpload(String localPath, String remotePath, long itemSize) {
		// Counts queued uploads; performTransfer adds the total to itemCount.
		this.fileCount++;
		// local_file_id holds the device path, and server_file_id holds the trimmed "/dir/name"
		// path that resolveCachedName queries.
		this.totalBytes += itemSize;
		ContentValues values = new ContentValues(5);
		values.put("category", actionType.name());
		values.put("operation", TransferDirection.Upload.name());
		values.put("local_file_id", localPath);
		values.put("server_file_id", remotePath);
		values.put("size", itemSize);
		dbHelper.queueInsert(values);
	}

	/**
	 * fileName must contain "." and oldPath must contain "/", or the substring calls throw. The
	 * directory exists because matchLocalFile checked the file first.
	 */
	private String findFreeName(String fileName, String oldPath, long remoteSize) {
		String suffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
		String prefix = fileName.substring(0, fileName.length() - suffix.length());
		String localPath = oldPath.substring(0, oldPath.lastIndexOf("/"));
		// For "clip.mov" the prefix is "clip", so only files such as "clip.mov", "clip (1).mov" or
		// "clipboard.txt" are listed.
		File[] localFiles = new File(localPath).listFiles(new PrefixFileFilter(this, prefix));

		int i = 1;
		while (true) {
			// An existing candidate with a different size moves on to the next number. A candidate
			// that is free on disk but already given to another item in the batch is also passed
			// over.
			String newName = prefix + " (" + i++ + ")" + suffix;
			boolean found = false;
			for (File file : localFiles) {
				if (file.getName().equals(newName)) {
					found = true;
					if (file.length() == remoteSize) {
						return null; /* a matching file exists */
					}
					break;
				}
			}
			if (!found && !localIds.containsValue(newName)) {
				return newName;
			}
		}
	}

	/**
	 * Lists recursively: containers start at page 1, and later pages follow by recursion. Partial
	 * entries are skipped, and itemCount counts the rows queued. Return code 20020 leaves resultCode
	 * unchanged.
	 */
	private void fetchServerFiles(String path, int page) {
		// Requests only the name, size and partial-upload flag of each entry, authenticated with
		// the shared session token.
		BaseEntry entry = new BaseEntry(path, "fullName,size,isPartial", NeutronSession.getInstance().authToken);
		entry.setPage(page);
		currentRequest = new ListDirRequest(0, entry, false);
		currentRequest.execute();
		SearchResponse response = SearchResponse.fromJson(currentRequest.getResult());
		if (response.returnCode == 0) {
			for (FileNode item: (ArrayList<FileNode>) response.nodes) {
				if (item.container) {
					// Sub-folders are listed from their first page before the rest of this page is
					// processed; an error in a sub-folder stops the whole walk.
					fetchServerFiles(item.uri, 1);
					if (resultCode != 0) {
						return;
					}
				} else if (!item.partial) {
					ContentValues values = new ContentValues(4);
					values.put("name", item.fullName);
					values.put("size", item.size);
					// Stores the decoded server-relative path, e.g. serverRoot +
					// "/image/My%20Pics/a.jpg" is stored as "/image/My Pics/a.jpg".
					values.put("remote_url", decodeUrlPath(item.uri.substring(serverRoot.length())));
					cacheDb.queueInsert(values);
					itemCount++;
				}
			}
			// The next page is fetched only after all items of this page, and the call returns
			// right after it.
			if (response.pages > page) {
				fetchServerFiles(path, page + 1);
				return;
			}
		} else if (response.returnCode != 20020) {
			resultCode = ErrorCodes.mapErrorCode(response.returnCode);
		}
	}
	/**
	 * Decodes each slash-separated segment and rejoins them. "/image/My%20Pics" splits into "",
	 * "image" and "My%20Pics", builds "//image/My Pics", and dropping the first character gives
	 * "/image/My Pics".
	 */
	private static String decodeUrlPath(String s) {
		String parts[] = s.split("/");
		StringBuilder dec = new StringBuilder();
		for (String part: parts) {
			dec.append("/");
			dec.append(Uri.decode(part));
		}
		dec.delete(0, 1);
		return dec.toString();
	}

	/**
	 * Numbers a name against usedNames only, starting at 1: the first call for "x.jpg" gives "x
	 * (1).jpg" and the next gives "x (2).jpg". The extension is split under the same rule as
	 * uniqueLocalName.
	 */
	private String uniqueRemoteName(String filename) {
		String extension = "";
		int extIndex = filename.lastIndexOf(".");
		if (extIndex > 0 && extIndex != (filename.length() - 1)) {
			extension = filename.substring(extIndex, filename.length());
			filename = filename.substring(0, extIndex);
		}
		int labelID = 1;
		while (true) {
			String uniqueName = filename + " (" + labelID++ + ")" + extension;
			if (!usedNames.contains(uniqueName)) {
				usedNames.add(uniqueName);
				return uniqueName;
			}
		}
	}

	private Uri resolveContentUri() {
		// Non-silent mode on API 11 and later queries all external files, so matches are not
		// limited to one media type. A reflection failure falls back to the type-specific URI
		// below.
		if (!silent && !legacySdk) {
			/* MediaStore.Files is looked up by reflection, it only exists from API 11 */
			try {
				Class filesClass = Class.forName("android.provider.MediaStore$Files");
				Method uriProperty = filesClass.getMethod("getContentUri", String.class);
				Object uriObj = uriProperty.invoke(null, "external");
				return (Uri) uriObj;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		switch(actionType) {
		case image:
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		case audio:
			return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		case video:
			return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		// Data types other than image, audio and video get no content URI.
		return null;
	}

	@Override
	protected String getBasePath() {
		return profileUrl;
	}

	/**
	 * Returns false to reuse the local file now named by serverFileName, or true when
	 * downloadServerCache must fetch or build the listing.
	 */
	@Override
	protected boolean shouldUseServerCache() {
		File folder;
		File[] files;
		folder = new File(localCacheDir);
		// Discards this category's cache files and names a new listing with second number 0.
		// performTransfer treats that number as "no server listing" and only checks clashes within
		// the device.
		if (this.mobileFilesFound) {
			files = folder.listFiles(new CategoryFileFilter(this));
			for (File file : files) {
				file.delete();
			}
			serverFileName = DbFileNames.buildDbFileName(actionType, 1, 0, 0);
			MbrLogger.debug(logTag, "create local cache " + serverFileName);
			return false; /* create new cache */
		}
		files = folder.listFiles(new MediaCacheFileFilter(this));
		if (files != null && files.length > 0) {
			// Sorting by path puts the file treated as newest last.
			Arrays.sort(files);
			if (this.serverFileId == null) {
				// Without a server file, a local listing is reused only when the source is this
				// device.
				if (sourceName.equals(AppPreferences.getString(context, "device_name"))) {
					this.serverFileName = files[files.length-1].getName();
					MbrLogger.debug(logTag, "use local cache " + this.serverFileName);
					return false;
				}
			} else if (DbFileNames.parseSecondInt(this.serverFileName) > DbFileNames.parseSecondInt(files[files.length - 1].getName())) {
				// The server listing is newer than every local one.
				MbrLogger.debug(logTag, "download cache " + this.serverFileName);
				return true;
			} else if (this.serverFileSize == files[files.length-1].length()) {
				// Same or older number and an equal size means the local copy matches the server
				// file.
				this.serverFileName = files[files.length-1].getName();
				MbrLogger.debug(logTag, "use local cache " + this.serverFileName);
				return false;
			}
		}
		if (this.serverFileId == null) {
			MbrLogger.debug(logTag, "list server files");
			return true;
		}
		MbrLogger.debug(logTag, "download cache" + this.serverFileName);
		return true;
	}

	@Override
	protected int downloadServerCache() {
		if (this.serverFileId == null) {
			// The listing is built under second number 0 and renamed once filled. For example,
			// after 42 items it is renamed with second number 1 and item count 42.
			this.serverFileName = DbFileNames.buildDbFileName(actionType, 1, 0, 0);
			try {
				// Closed in the finally block even when listing fails or returns early.
				cacheDb = new FileCacheDatabase(context, this.localCacheDir + "/" + this.serverFileName, 1);
				fetchServerFiles(serverRoot + categoryPath, 1);
				if (resultCode != 0) {
					return resultCode;
				}
				// With nothing listed, the file keeps second number 0, which MediaCacheFileFilter
				// excludes.
				if (this.itemCount == 0) {
					return 0;
				}
				// Pending rows are written before the file is renamed. A failed rename is only
				// logged, and the method still reports success.
				cacheDb.flushIfPending();
				File cacheFile = new File(localCacheDir + "/" + serverFileName);
				serverFileName = DbFileNames.buildDbFileName(actionType, 1, DbFileNames.parseSecondInt(this.serverFileName) + 1, itemCount);
				if (!cacheFile.renameTo(new File(localCacheDir + "/" + serverFileName))) {
					MbrLogger.error(logTag, "getServerCache: " + actionType + " rename fail");
				}
			} finally {
				cacheDb.close();
			}
			return 0; /* list server files successfully */
		}
		return super.downloadServerCache();
	}

	@Override
	protected int performTransfer() throws BaseException {
		// The first number in the listing name is the database version, and anything below 1 is
		// rejected with code 41.
		int version = DbFileNames.parseFirstInt(this.serverFileName);
		if (version < 1) {
			MbrLogger.error(logTag, "invalid db version " + this.serverFileName);
			return 41;
		}
		cacheDb = new FileCacheDatabase(context, localCacheDir + "/" + serverFileName, version);
		// itemCount starts as the number of entries recorded in the listing name.
		this.itemCount = DbFileNames.parseThirdInt(this.serverFileName);
		this.fileCount = 0;

		Cursor cursor = null;
		this.localIds.clear();
		try {
			if (silent) {
				cursor = FileQuery.queryFileData(context, contentUri);
				if (cursor == null) {
					return 0;
				}
				// scanMode 1 means the listing has second number 0 and holds no server entries, so
				// only clashes among local files are checked.
				int scanMode = DbFileNames.parseSecondInt(this.serverFileName) == 0 ? 1 : 0;
				previousDir = "";
				knownDirs = new HashSet();
				usedNames = new HashSet();

				// sourceId here is a running row counter, not a media id; it only keys localIds
				// during this scan.
				long sourceId = 0;
				while (cursor.moveToNext()) {
					sourceId++;
					checkCancelled();
					String itemPath = cursor.getString(0);
					String basePath = itemPath.substring(itemPath.lastIndexOf("/") + 1);
					String localPath = trimPathSuffix(itemPath, basePath.length());
					long itemSize = cursor.getLong(1);

					String localName = null;
					if (scanMode != 0) {
						// Skips an identical file that would clash with one already queued.
						localName = resolveCachedName(basePath, itemPath, itemSize, localPath);
						if (localName != null && localName.length() == 0) {
							continue; /* skip duplicate */
						}
					} else {
						// Looks up the listing's stored remote URL, e.g. "/image" + "/DCIM/a.jpg".
						Cursor dupeCursor = cacheDb.querySizeByRemoteUrl(categoryPath + localPath);
						if (dupeCursor != null) {
							if (dupeCursor.moveToFirst()) {
								// Same path and size on the server means it is already backed up.
								if (itemSize == dupeCursor.getLong(0)) {
									dupeCursor.close();
									continue; /* skip duplicate */
								} else {
									// Same path but a different size: uniqueLocalName either finds
									// a same-size file under the base name and skips it, or picks
									// a numbered name.
									localName = uniqueLocalName(sourceId, basePath, itemSize);
									if (localName == null) {
										dupeCursor.close();
										continue; /* skip duplicate */
									}
								}
							} else {
								// Not on the server, so only clashes with files already queued in
								// this scan are checked. A null cursor leaves the original name.
								localName = resolveCachedName(basePath, itemPath, itemSize, localPath);
								if (localName != null && localName.length() == 0) {
									dupeCursor.close();
									continue; /* skip duplicate */
								}
							}
							dupeCursor.close();
						}
					}

					/* new item */
					if (localName != null) {
						// Replaces the trailing name: "/DCIM/x.jpg" with "x (1).jpg" becomes
						// "/DCIM/x (1).jpg".
						localPath = localPath.substring(0, localPath.length() - basePath.length()) + localName;
					}
					recordUpload(itemPath, localPath, itemSize);
				}
				// itemCount becomes the listing count plus the uploads queued now.
				if (this.fileCount > 0) {
					this.itemCount += this.fileCount;
				}
				return 0;
			} else {
				// Every listed id starts unhit; each one found locally is marked as a hit, and
				// whatever stays unhit is downloaded.
				hitCache = new CacheDatabase(context, localCacheDir + "/" + DbFileNames.getCacheDbName(actionType), 1);
				hitCache.importIds(cacheDb.queryAllIds());

				// Summary columns used below: 0 is the id, 1 the file name, 2 the remote path and
				// 3 the size.
				cursor = cacheDb.queryAllSummaries();
				if (cursor == null) {
					return 0;
				}
				String localPath = AppPreferences.getRestorePath(context) + "/" + actionType.name();

				while (cursor.moveToNext()) {
					checkCancelled();
					long sourceId = cursor.getLong(0);
					long itemSize = cursor.getLong(3);
					String itemFileName = cursor.getString(1);
					// On SDKs before API 11, .MOV/.mov items are checked at their restore path,
					// e.g. restore path + "/video" + "/x/clip.mov".
					if (legacySdk && (itemFileName.endsWith(".MOV") || itemFileName.endsWith(".mov"))) {
						matchLocalFile(sourceId, itemFileName, itemSize, localPath + cursor.getString(2).substring(categoryPath.length()));
						continue;
					}
					// Names that already carry a copy number go straight to uniqueLocalName. It
					// marks a hit when a same-size file exists; otherwise the chosen name stays in
					// localIds for the download.
					if (itemFileName.contains(" (")) {
						String newName = uniqueLocalName(sourceId, itemFileName, itemSize);
						if (newName == null) {
							this.hitCache.markHit(sourceId);
						}
						continue;
					}
					// Column 0 of these rows is the size; any row of equal size counts as the file
					// already present.
					Cursor localCursor = FileQuery.queryFilesEndingWith(context, contentUri, itemFileName);
					if (localCursor != null) {
						if (localCursor.getCount() > 0) {
							boolean matched = false;
							while (localCursor.moveToNext()) {
								if (itemSize == localCursor.getLong(0)) {
									this.hitCache.markHit(sourceId);
									matched = true;
									break;
								}
							}
							// Same name but different sizes: a numbered name is chosen. When no
							// device file ends with the name at all, the item stays unhit and is
							// downloaded under its original name.
							if (!matched) {
								String newName = uniqueLocalName(sourceId, itemFileName, itemSize);
								if (newName == null) {
									this.hitCache.markHit(sourceId);
								}
							}
						}
						localCursor.close();
					}
				}
				// Hits are written before the unhit ids are read, so the marks count.
				this.hitCache.flushHits();
				this.fileCount = recordDownloads(this.hitCache.getUnhitIds());
				return 0;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cacheDb.close();
			cacheDb = null;
		}
	}

}
