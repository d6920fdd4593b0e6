/*
 * Runs one daemon thread that keeps a line-based socket to the media-database service open,
 * turning incoming lines into broadcasts and sending commands back. The static methods share a
 * single Connection guarded by the class lock. startWithContext creates it once and records the
 * context used for broadcasts, send and sockEstablished read it, and stop detaches and ends it.
 * getDefaultFilter lists every action the thread can produce for the known devices, plus the media
 * mount and removal actions.
 */
package com.gartalin.peacock.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.gartalin.peacock.photo.doodle.DoodleView;
import com.gartalin.peacock.photo.gallery.SysManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The link to the media-database service on the loopback port named by the system property
 * wmtdb.port. A background thread connects, retrying until the service answers, and turns each
 * line the service sends into a broadcast on the main thread: "<event> <device>" becomes the
 * action "wmtdb_<event>_<device>", a database path becomes an action of its own; each carries the
 * storage root as a file: URI, as the media broadcasts carry their mount point.
 */
public class WmtDBListener {
	public static final String[] WMTDB_DEVICE_NAME = { "LocalDisk", "sdcard", "udisk" };

	private static final int DEFAULT_PORT = 7780;
	private static final long RETRY_DELAY = 500;
	private static final String[] EVENTS = { "socket_conn", "sync_start", "sync_end",
			"fill_start", "fill_end" };

	private static Context sContext;
	private static Connection sConn;

	public static synchronized void startWithContext(Context context) {
		// The context is refreshed on every call, even when the thread already runs. The
		// application context is kept rather than the caller's own.
		sContext = context.getApplicationContext();
		if (sConn != null) {
			return;
		}
		// Integer.getInteger reads the system property and falls back to the default port when the
		// property is unset or not a number.
		sConn = new Connection(Integer.getInteger("wmtdb.port", DEFAULT_PORT));
		sConn.start();
	}

	public static boolean sockEstablished() {
		Connection conn = current();
		return conn != null && conn.mConnected;
	}

	public static void pollState() {
		send("poll");
	}

	public static void getDeviceDB() {
		send("device " + SysManager.getSelectedDeviceId());
	}

	public static void refreshDb(String rootPath) {
		send("refresh " + rootPath);
	}

	public static void stop() {
		Connection conn;
		// sConn is cleared under the lock but quit runs outside it, so a later startWithContext
		// can create a fresh connection.
		synchronized (WmtDBListener.class) {
			conn = sConn;
			sConn = null;
		}
		if (conn != null) {
			conn.quit();
		}
	}

	public static IntentFilter getDefaultFilter() {
		IntentFilter filter = new IntentFilter();
		for (String dev : WMTDB_DEVICE_NAME) {
			for (String event : EVENTS) {
				filter.addAction("wmtdb_" + event + "_" + dev);
			}
			// A database-path action is a line starting with '/', which the thread broadcasts
			// unchanged.
			filter.addAction("/" + dev + "/" + DoodleView.DATABASE_NAME);
		}
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// media broadcasts carry the mount point as a file: URI, and so do the listener's own
		filter.addDataScheme("file");
		return filter;
	}

	private static synchronized Connection current() {
		return sConn;
	}

	private static void send(String line) {
		Connection conn = current();
		if (conn != null) {
			conn.send(line);
		}
	}

	private static void broadcast(final String action) {
		final Context context;
		synchronized (WmtDBListener.class) {
			context = sContext;
		}
		// The socket thread only posts here; the broadcast itself is sent on the main thread. The
		// data URI is the parent of device 0's root, the folder all device roots share, which
		// satisfies the filter's file scheme.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				context.sendBroadcast(new Intent(action,
						Uri.fromFile(new File(StorageDevice.getDevRootPath(0)).getParentFile())));
			}
		});
	}

	private static class Connection extends Thread {
		private final int mPort;
		private volatile boolean mRunning = true;
		private volatile boolean mConnected = false;
		private Socket mSocket;
		private Writer mWriter;

		Connection(int port) {
			super("WmtDBListener");
			setDaemon(true);
			mPort = port;
		}

		@Override
		public void run() {
			while (mRunning) {
				Socket socket = new Socket();
				// Publishing the socket under the lock lets quit close it even while connect
				// blocks. The mRunning check keeps a new socket from being used after quit.
				synchronized (this) {
					if (!mRunning) {
						break;
					}
					mSocket = socket;
				}
				try {
					socket.connect(new InetSocketAddress("127.0.0.1", mPort));
				} catch (IOException e) {
					closeSocket();
					try {
						// Waiting between attempts polls for the service every 500 ms instead of
						// looping without pause.
						Thread.sleep(RETRY_DELAY);
					} catch (InterruptedException ie) {
						// stop() interrupts the wait
					}
					continue;
				}
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							socket.getInputStream(), StandardCharsets.UTF_8));
					// The writer is set under the same lock that send uses, and mConnected is set
					// only afterwards, so send never writes before a writer exists.
					synchronized (this) {
						mWriter = new OutputStreamWriter(socket.getOutputStream(),
								StandardCharsets.UTF_8);
					}
					mConnected = true;
					// Every device gets a socket_conn action on each connection, including
					// reconnections.
					for (String dev : WMTDB_DEVICE_NAME) {
						broadcast("wmtdb_socket_conn_" + dev);
					}
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.length() == 0) {
							continue;
						}
						if (line.startsWith("/")) {
							broadcast(line);
						} else {
							// A line such as 'sync_end sdcard' becomes the action
							// 'wmtdb_sync_end_sdcard'.
							broadcast("wmtdb_" + line.replace(' ', '_'));
						}
					}
				} catch (IOException e) {
					// the connection dropped: connect again unless stopped
				}
				// Reached at the end of the stream or on a read error; the outer loop reconnects
				// while mRunning holds.
				mConnected = false;
				closeSocket();
			}
		}

		synchronized void send(String line) {
			// Lines sent while disconnected are dropped, not queued.
			if (!mConnected || mWriter == null) {
				return;
			}
			try {
				mWriter.write(line + "\n");
				mWriter.flush();
			} catch (IOException e) {
				// the reader sees the broken connection and reconnects
			}
		}

		private synchronized void closeSocket() {
			mWriter = null;
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
				}
				mSocket = null;
			}
		}

		void quit() {
			// mRunning is cleared first, then the socket is closed and the thread interrupted.
			// This wakes the thread from a blocked connect, read or retry sleep, so it leaves the
			// loop.
			mRunning = false;
			mConnected = false;
			closeSocket();
			interrupt();
		}
	}
}
