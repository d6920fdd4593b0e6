/*
 * Builds and serves the filtered, sorted picture list of one storage root from its media database.
 * Callers set the root path, the selected or excluded folders and the small-picture filter first,
 * then call init. init reopens the database, indexes its folders by id and keeps only the files
 * that pass the filters. sortFiles orders the list, and the index-based getters and deleteFile
 * work on that order. term drops the list and closes the database.
 */
package com.gartalin.peacock.util;

import com.gartalin.peacock.util.StorageDatabase.DbFile;
import com.gartalin.peacock.util.StorageDatabase.DbPath;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The pictures of one storage root, as its media database lists them, less the excluded folders
 * and, with the filter on, the small pictures. Folder paths are relative to the root and end in
 * '/', as the database stores them. Every method synchronizes, since the slideshow reads the list
 * from its own thread.
 */
public class DbFileArray {
	public enum SortType {
		BY_NAME, BY_DATE, BY_COLOR, BY_DIR
	}

	/** A picture with either side under this many pixels counts as small. */
	public static final int SMALL_CONTENT_SIZE = 240;

	private final StorageDatabase mDb = new StorageDatabase();
	private String mRootPath = "";
	private String mSelectedPath;
	private final ArrayList<String> mExcludePaths = new ArrayList<String>();
	private boolean mFilterSmall = false;
	private SortType mSortType = SortType.BY_NAME;
	private boolean mReady = false;
	private ArrayList<DbFile> mFiles = new ArrayList<DbFile>();
	private ArrayList<DbPath> mDirs = new ArrayList<DbPath>();
	private final HashMap<Long, DbPath> mDirById = new HashMap<Long, DbPath>();

	/**
	 * Loads the list from the root's database. Returns 0 when done and -1 when the root holds no
	 * database. The mode value is not otherwise read.
	 */
	public synchronized int init(int mode) {
		// Each init starts from an empty list, so a second init replaces the first list rather
		// than adding to it.
		term();
		// On failure term has already emptied the list and mReady stays false, so the getters
		// answer as for an empty list.
		if (!mDb.open(mRootPath)) {
			return -1;
		}
		mDirs = mDb.readPaths();
		for (DbPath p : mDirs) {
			// The map resolves each file's dirid to its folder for filtering, sorting and full
			// paths. A repeated dirid keeps the last folder read.
			mDirById.put(p.dirid, p);
		}
		for (DbFile f : mDb.readFiles()) {
			String dirName = dirName(f);
			// Folders are matched by exact name, so a subfolder is treated separately: excluding
			// 'a/' still keeps pictures in 'a/b/'.
			if (mExcludePaths.contains(dirName)) {
				continue;
			}
			// A null selection means every folder; otherwise only the selected folder's own
			// pictures remain.
			if (mSelectedPath != null && !mSelectedPath.equals(dirName)) {
				continue;
			}
			// With the filter on, a 300x200 picture is dropped because 200 < 240.
			if (mFilterSmall && (f.mmInfo.width < SMALL_CONTENT_SIZE
					|| f.mmInfo.height < SMALL_CONTENT_SIZE)) {
				continue;
			}
			mFiles.add(f);
		}
		mReady = true;
		return 0;
	}

	public synchronized void term() {
		mReady = false;
		mFiles = new ArrayList<DbFile>();
		mDirs = new ArrayList<DbPath>();
		mDirById.clear();
		mDb.close();
	}

	public synchronized boolean isReady() {
		return mReady;
	}

	public synchronized int getCount() {
		return mFiles.size();
	}

	public synchronized SortType getSortType() {
		return mSortType;
	}

	public synchronized void sortFiles(SortType type) {
		mSortType = type;
		Comparator<DbFile> byName = new Comparator<DbFile>() {
			public int compare(DbFile a, DbFile b) {
				// Name order ignores case, and it also breaks ties for every other order.
				return String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
			}
		};
		Comparator<DbFile> order;
		switch (type) {
		case BY_DATE:
			order = new Comparator<DbFile>() {
				public int compare(DbFile a, DbFile b) {
					// Oldest capture time first.
					return Long.compare(a.captime, b.captime);
				}
			};
			break;
		case BY_COLOR:
			order = new Comparator<DbFile>() {
				public int compare(DbFile a, DbFile b) {
					// Ascending by colour slot index.
					return Integer.compare(a.cbData.majorIndex, b.cbData.majorIndex);
				}
			};
			break;
		case BY_DIR:
			order = new Comparator<DbFile>() {
				public int compare(DbFile a, DbFile b) {
					return String.CASE_INSENSITIVE_ORDER.compare(dirName(a), dirName(b));
				}
			};
			break;
		default:
			order = byName;
			break;
		}
		// Because thenComparing falls back to name, pictures with an equal key in the chosen order
		// appear in name order.
		Collections.sort(mFiles, order.thenComparing(byName));
	}

	private String dirName(DbFile f) {
		DbPath dir = mDirById.get(f.dirid);
		// A file whose folder is missing from the dir table, or has no name, counts as lying
		// directly in the root.
		return (dir == null || dir.name == null) ? "" : dir.name;
	}

	public synchronized DbFile getFileByIndex(int index) {
		return (index >= 0 && index < mFiles.size()) ? mFiles.get(index) : null;
	}

	public synchronized String getFileName(int index) {
		DbFile f = getFileByIndex(index);
		return f == null ? null : f.name;
	}

	public synchronized String getFileFullPath(int index) {
		DbFile f = getFileByIndex(index);
		// Folder names end in '/', so '/udisk' + '/' + 'trip/' + 'a.jpg' gives
		// '/udisk/trip/a.jpg'.
		return f == null ? null : mRootPath + "/" + dirName(f) + f.name;
	}

	public synchronized long getFileRowId(int index) {
		DbFile f = getFileByIndex(index);
		return f == null ? -1 : f.rowId;
	}

	public synchronized byte[] getThumbData(int index) {
		DbFile f = getFileByIndex(index);
		return (f == null || !mReady) ? null : mDb.readThumb(f.rowId);
	}

	/** The folder of the index-th picture. */
	public synchronized DbPath getDirByIndex(int index) {
		DbFile f = getFileByIndex(index);
		return f == null ? null : mDirById.get(f.dirid);
	}

	/** Every folder of the database, excluded ones too, by name. */
	public synchronized int getDirCount() {
		return mDirs.size();
	}

	public synchronized DbPath getDirByArrayIndex(int index) {
		return (index >= 0 && index < mDirs.size()) ? mDirs.get(index) : null;
	}

	/**
	 * Removes the picture from storage, from the database and from the list.
	 */
	public synchronized boolean deleteFile(int index) {
		DbFile f = getFileByIndex(index);
		if (f == null) {
			return false;
		}
		// The result of the storage delete is not checked. The database row and the list entry are
		// removed either way, and every later index shifts down by one.
		new File(getFileFullPath(index)).delete();
		mDb.deleteFile(f.rowId);
		mFiles.remove(index);
		return true;
	}

	public synchronized void setRootPath(String rootPath) {
		mRootPath = rootPath;
	}

	public synchronized String getRootPath() {
		return mRootPath;
	}

	/** Drops the selected folder and the excluded ones. */
	public synchronized void resetPath() {
		mSelectedPath = null;
		mExcludePaths.clear();
	}

	/** Only the pictures of this folder, given from the root or relative to it, are listed. */
	public synchronized void setSelectedPath(String path) {
		mSelectedPath = relativePath(path);
	}

	public synchronized void addExcludePath(String path) {
		mExcludePaths.add(relativePath(path));
	}

	public synchronized void resetExcludePath() {
		mExcludePaths.clear();
	}

	public synchronized void setFilterSmallContent(boolean filter) {
		mFilterSmall = filter;
	}

	/** The database's user_version, 0 while no list is loaded. */
	public synchronized long getDatabaseVersion() {
		return mReady ? mDb.readVersion() : 0;
	}

	private String relativePath(String path) {
		// Strips the root prefix and adds a trailing '/' so the path matches the database form.
		// With root '/udisk', '/udisk/trip' becomes 'trip/'.
		if (path.startsWith(mRootPath + "/")) {
			path = path.substring(mRootPath.length() + 1);
		}
		if (path.length() > 0 && !path.endsWith("/")) {
			path += "/";
		}
		return path;
	}
}
