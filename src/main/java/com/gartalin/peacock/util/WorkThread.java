/*
 * Runs WorkReq objects one at a time on this thread, in first-in first-out order. addReq appends a
 * request and wakes run. clearReqList empties the queue and cancels what it dropped. doExit sets
 * mExit, clears the queue and wakes run so it returns. mReqList is both the queue and the monitor
 * that guards mExit.
 */
package com.gartalin.peacock.util;

import java.util.LinkedList;

/**
 * Runs queued requests one at a time, in the order they were added, until doExit.
 */
public class WorkThread extends Thread {
	private final LinkedList<WorkReq> mReqList = new LinkedList<WorkReq>();
	private boolean mExit = false;

	public void addReq(WorkReq req) {
		synchronized (mReqList) {
			mReqList.add(req);
			mReqList.notify();
		}
	}

	public void clearReqList() {
		LinkedList<WorkReq> dropped;
		synchronized (mReqList) {
			dropped = new LinkedList<WorkReq>(mReqList);
			mReqList.clear();
		}
		// The dropped requests are cancelled after the lock is released, so a slow cancel() holds
		// up neither addReq nor the run loop.
		for (WorkReq req : dropped) {
			req.cancel();
		}
	}

	public void doExit() {
		synchronized (mReqList) {
			mExit = true;
			mReqList.clear();
			mReqList.notify();
		}
	}

	@Override
	public void run() {
		while (true) {
			WorkReq req;
			synchronized (mReqList) {
				while (!mExit && mReqList.isEmpty()) {
					try {
						mReqList.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (mExit) {
					return;
				}
				req = mReqList.removeFirst();
			}
			if (req.isCancelled()) {
				req.cancel();
			} else {
				req.execute();
			}
		}
	}
}
