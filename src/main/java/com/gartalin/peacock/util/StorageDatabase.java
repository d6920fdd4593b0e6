/*
 * Opens the SQLite database under a root and reads it into plain holder objects. It reads the
 * folders sorted by name, every file row with its size, capture time and colour slot, and
 * thumbnails one row at a time by ROWID. It can also delete a file row and report the user
 * version. The readers use the handle from a successful open, and open closes any earlier handle
 * first.
 */
package com.gartalin.peacock.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gartalin.peacock.photo.doodle.DoodleView;

import java.util.ArrayList;

/**
 * Reads a storage device's media database, <root>/~peacock/peacock.db, which the media-database
 * service fills: the dir table (dirid, name relative to the root with a trailing '/') and the file
 * table, whose ROWID identifies a picture.
 */
public class StorageDatabase {
	public static class DbPath {
		public long dirid;
		public String name;
	}

	public static class MmInfo {
		public int width;
		public int height;
	}

	public static class CbData {
		public int majorIndex;
	}

	public static class DbFile {
		public long rowId;
		public long dirid;
		public String name;
		/** seconds since the epoch */
		public long captime;
		public MmInfo mmInfo = new MmInfo();
		public CbData cbData = new CbData();
	}

	private SQLiteDatabase mDb;

	/**
	 * Returns false when the root holds no database.
	 */
	public boolean open(String rootPath) {
		close();
		try {
			// The database is opened read-write because deleteFile removes rows. Any exception,
			// such as a missing database file, becomes a false return.
			mDb = SQLiteDatabase.openDatabase(rootPath + "/" + DoodleView.DATABASE_NAME, null,
					SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception e) {
			mDb = null;
		}
		return mDb != null;
	}

	public void close() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	public ArrayList<DbPath> readPaths() {
		ArrayList<DbPath> list = new ArrayList<DbPath>();
		Cursor c = mDb.query("dir", new String[] { "dirid", "name" }, null, null, null, null,
				"name");
		while (c.moveToNext()) {
			DbPath p = new DbPath();
			p.dirid = c.getLong(0);
			p.name = c.getString(1);
			list.add(p);
		}
		c.close();
		return list;
	}

	public ArrayList<DbFile> readFiles() {
		ArrayList<DbFile> list = new ArrayList<DbFile>();
		Cursor c = mDb.query("file", new String[] { "ROWID", "dirid", "name", "width", "height",
				"captime", "color" }, null, null, null, null, null);
		while (c.moveToNext()) {
			DbFile f = new DbFile();
			f.rowId = c.getLong(0);
			f.dirid = c.getLong(1);
			f.name = c.getString(2);
			f.mmInfo.width = c.getInt(3);
			f.mmInfo.height = c.getInt(4);
			f.captime = c.getLong(5);
			f.cbData.majorIndex = c.getInt(6);
			list.add(f);
		}
		c.close();
		return list;
	}

	public byte[] readThumb(long rowId) {
		byte[] thumb = null;
		// Thumbnails are read per row on demand, which keeps the blobs out of the full file list.
		// An unknown ROWID gives null.
		Cursor c = mDb.query("file", new String[] { "thumb" }, "ROWID=?",
				new String[] { Long.toString(rowId) }, null, null, null);
		if (c.moveToFirst()) {
			thumb = c.getBlob(0);
		}
		c.close();
		return thumb;
	}

	public long readVersion() {
		return mDb.getVersion();
	}

	public void deleteFile(long rowId) {
		mDb.delete("file", "ROWID=?", new String[] { Long.toString(rowId) });
	}
}
