/*
 * Declares the four callbacks a queued unit of work gives WorkThread, which checks isCancelled and
 * then calls either cancel or execute.
 */
package com.gartalin.peacock.util;

/**
 * A request queued on a WorkThread. The thread calls cancel() on a request that is cancelled by
 * the time it comes up, or is dropped from the queue, and execute() on any other.
 */
public abstract class WorkReq {
	public abstract boolean isCancelled();

	public abstract void cancel();

	public abstract void execute();

	public abstract void end();
}
