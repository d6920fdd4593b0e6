/*
 * Stand-in for the device's media-database daemon, which scans the storage devices, fills each
 * one's <root>/~peacock/peacock.db and reports its progress over a loopback socket. Here it runs
 * in the app's process (under Robolectric): it scans the device folders under a storage root with
 * Android's SQLiteDatabase and BitmapFactory and speaks WmtDBListener's line protocol.
 *
 * Events to every client: "sync_start <dev>", the database path "/<dev>/~peacock/peacock.db" when
 * the scan creates it, "fill_start <dev>", "fill_end <dev>", "sync_end <dev>".
 * Commands: "poll" (answers "fill_end <dev>" for each device scanned so far), "device <id>" (scans
 * that device if it never was), "refresh <device root>" (scans it again).
 */
package com.gartalin.wmtdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.gartalin.peacock.photo.doodle.DoodleView;
import com.gartalin.peacock.photo.gallery.SortTrackBarHelper;
import com.gartalin.peacock.util.ColorBaseSlot;
import com.gartalin.peacock.util.ImageDecoder;
import com.gartalin.peacock.util.WmtDBListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaDbService {
	private static final String[] DEVICES = WmtDBListener.WMTDB_DEVICE_NAME;
	private static final String[] PICTURE_EXTS = { ".jpg", ".jpeg", ".png", ".bmp", ".gif" };
	private static final String DB_FOLDER = "~peacock";
	private static final int DB_VERSION = 123;
	private static final int THUMB_WIDTH = 160;
	private static final int THUMB_HEIGHT = 120;
	private static final int ROOT_DIRID = 1;

	private final File mStorageRoot;
	private final boolean[] mScanned = new boolean[DEVICES.length];
	private final ArrayList<Client> mClients = new ArrayList<Client>();
	private ServerSocket mServer;
	private volatile boolean mStopped = false;

	private MediaDbService(String storageRoot) {
		mStorageRoot = new File(storageRoot);
	}

	/**
	 * Scans every device folder that exists under the storage root, then serves on the loopback
	 * port from a background thread.
	 */
	public static MediaDbService start(String storageRoot, int port) throws IOException {
		MediaDbService service = new MediaDbService(storageRoot);
		for (int id = 0; id < DEVICES.length; id++) {
			if (service.devRoot(id).isDirectory()) {
				service.scan(id);
			}
		}
		service.listen(port);
		return service;
	}

	public void stop() {
		mStopped = true;
		try {
			mServer.close();
		} catch (IOException e) {
		}
		ArrayList<Client> clients;
		synchronized (mClients) {
			clients = new ArrayList<Client>(mClients);
			mClients.clear();
		}
		for (Client c : clients) {
			c.close();
		}
	}

	private void listen(int port) throws IOException {
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread("MediaDbService") {
			@Override
			public void run() {
				while (!mStopped) {
					try {
						Client c = new Client(mServer.accept());
						synchronized (mClients) {
							mClients.add(c);
						}
						if (mStopped) {
							c.close();
						} else {
							c.start();
						}
					} catch (IOException e) {
						// the server socket is closed by stop()
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	private File devRoot(int id) {
		return new File(mStorageRoot, DEVICES[id]);
	}

	private synchronized void handle(Client client, String line) {
		String[] parts = line.trim().split(" ", 2);
		if (parts[0].equals("poll")) {
			for (int id = 0; id < DEVICES.length; id++) {
				if (mScanned[id]) {
					client.send("fill_end " + DEVICES[id]);
				}
			}
		} else if (parts[0].equals("device") && parts.length == 2) {
			int id;
			try {
				id = Integer.parseInt(parts[1].trim());
			} catch (NumberFormatException e) {
				return;
			}
			if (id >= 0 && id < DEVICES.length && !mScanned[id] && devRoot(id).isDirectory()) {
				scan(id);
			}
		} else if (parts[0].equals("refresh") && parts.length == 2) {
			File path = new File(parts[1].trim()).getAbsoluteFile();
			for (int id = 0; id < DEVICES.length; id++) {
				if (devRoot(id).getAbsoluteFile().equals(path) && path.isDirectory()) {
					scan(id);
				}
			}
		}
	}

	private synchronized void scan(int id) {
		String dev = DEVICES[id];
		File root = devRoot(id);
		File dbFile = new File(root, DoodleView.DATABASE_NAME);
		boolean created = !dbFile.exists();
		broadcast("sync_start " + dev);
		if (created) {
			broadcast("/" + dev + "/" + DoodleView.DATABASE_NAME);
		}
		broadcast("fill_start " + dev);
		fill(root, dbFile);
		mScanned[id] = true;
		broadcast("fill_end " + dev);
		broadcast("sync_end " + dev);
	}

	/** Brings the root's database in line with the pictures the root holds. */
	private void fill(File root, File dbFile) {
		dbFile.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		try {
			db.beginTransaction();
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS dir(dirid INTEGER PRIMARY KEY, name TEXT)");
				db.execSQL("CREATE TABLE IF NOT EXISTS file(dirid INTEGER, name TEXT, doodle BLOB,"
						+ " width INTEGER, height INTEGER, captime INTEGER, color INTEGER,"
						+ " thumb BLOB)");
				db.setVersion(DB_VERSION);

				HashMap<String, Long> dirs = new HashMap<String, Long>();
				HashMap<Long, String> dirNames = new HashMap<Long, String>();
				Cursor c = db.query("dir", new String[] { "dirid", "name" }, null, null, null,
						null, null);
				while (c.moveToNext()) {
					dirs.put(c.getString(1), c.getLong(0));
					dirNames.put(c.getLong(0), c.getString(1));
				}
				c.close();
				if (!dirNames.containsKey((long) ROOT_DIRID)) {
					ContentValues v = new ContentValues();
					v.put("dirid", ROOT_DIRID);
					v.put("name", "");
					db.insert("dir", null, v);
					dirs.put("", (long) ROOT_DIRID);
					dirNames.put((long) ROOT_DIRID, "");
				}

				// Rows by the picture's path relative to the root: { rowid, captime }.
				HashMap<String, long[]> rows = new HashMap<String, long[]>();
				c = db.query("file", new String[] { "ROWID", "dirid", "name", "captime" }, null,
						null, null, null, null);
				while (c.moveToNext()) {
					String dirName = dirNames.get(c.getLong(1));
					if (dirName != null) {
						rows.put(dirName + c.getString(2), new long[] { c.getLong(0), c.getLong(3) });
					}
				}
				c.close();

				walk(db, root, "", dirs, rows);

				// Whatever was not found again is gone from storage.
				for (long[] row : rows.values()) {
					db.delete("file", "ROWID=?", new String[] { Long.toString(row[0]) });
				}
				db.delete("dir", "dirid<>? AND dirid NOT IN (SELECT dirid FROM file)",
						new String[] { Integer.toString(ROOT_DIRID) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
	}

	private void walk(SQLiteDatabase db, File folder, String rel, Map<String, Long> dirs,
			Map<String, long[]> rows) {
		File[] entries = folder.listFiles();
		if (entries == null) {
			return;
		}
		Arrays.sort(entries);
		for (File f : entries) {
			String name = f.getName();
			if (f.isDirectory()) {
				if (!(rel.length() == 0 && name.equals(DB_FOLDER))) {
					walk(db, f, rel + name + "/", dirs, rows);
				}
				continue;
			}
			if (!isPicture(name)) {
				continue;
			}
			long captime = f.lastModified() / 1000;
			long[] row = rows.get(rel + name);
			if (row != null && row[1] == captime) {
				rows.remove(rel + name);
				continue;
			}
			ContentValues v = readPicture(f);
			if (v == null) {
				// an undecodable file is left out, and a stale row of it is deleted
				continue;
			}
			v.put("captime", captime);
			if (row != null) {
				rows.remove(rel + name);
				db.update("file", v, "ROWID=?", new String[] { Long.toString(row[0]) });
			} else {
				v.put("dirid", dirId(db, rel, dirs));
				v.put("name", name);
				db.insert("file", null, v);
			}
		}
	}

	private long dirId(SQLiteDatabase db, String rel, Map<String, Long> dirs) {
		Long id = dirs.get(rel);
		if (id == null) {
			ContentValues v = new ContentValues();
			v.put("name", rel);
			id = db.insert("dir", null, v);
			dirs.put(rel, id);
		}
		return id;
	}

	private static boolean isPicture(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		for (String ext : PICTURE_EXTS) {
			if (lower.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/** Width, height, colour slot and thumbnail of a picture, or null if it does not decode. */
	private static ContentValues readPicture(File f) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		Bitmap thumb = ImageDecoder.loadFile(f.getPath(), THUMB_WIDTH, THUMB_HEIGHT);
		if (thumb == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
		ContentValues v = new ContentValues();
		v.put("width", options.outWidth);
		v.put("height", options.outHeight);
		v.put("color", colorSlot(thumb));
		v.put("thumb", out.toByteArray());
		thumb.recycle();
		return v;
	}

	/** The ColorBaseSlot index nearest, in RGB, to the bitmap's average colour. */
	private static int colorSlot(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		long r = 0, g = 0, b = 0;
		for (int p : pixels) {
			r += Color.red(p);
			g += Color.green(p);
			b += Color.blue(p);
		}
		int n = pixels.length;
		int best = 0;
		long bestDist = Long.MAX_VALUE;
		for (int i = 0; i < SortTrackBarHelper.SORT_COLOR_COUNT; i++) {
			int cb = ColorBaseSlot.getCBColor(i);
			long dr = r / n - Color.red(cb);
			long dg = g / n - Color.green(cb);
			long db = b / n - Color.blue(cb);
			long dist = dr * dr + dg * dg + db * db;
			if (dist < bestDist) {
				bestDist = dist;
				best = i;
			}
		}
		return best;
	}

	private void broadcast(String line) {
		ArrayList<Client> clients;
		synchronized (mClients) {
			clients = new ArrayList<Client>(mClients);
		}
		for (Client c : clients) {
			c.send(line);
		}
	}

	private class Client extends Thread {
		private final Socket mSocket;
		private final Writer mWriter;

		Client(Socket socket) throws IOException {
			super("MediaDbService client");
			setDaemon(true);
			mSocket = socket;
			mWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		@Override
		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						mSocket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					handle(this, line);
				}
			} catch (IOException e) {
				// the client went away or stop() closed it
			}
			close();
		}

		synchronized void send(String line) {
			try {
				mWriter.write(line + "\n");
				mWriter.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			synchronized (mClients) {
				mClients.remove(this);
			}
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
