package org.calrarex.internal.core;

import org.calrarex.internal.util.NameableRunnable;
import org.calrarex.internal.util.TaskQueue;

final class OpQueuing implements TaskQueuer {
	private final OALOperation op;

	private final TaskQueue taskQueue;

	private volatile boolean isSetCompleteQueued = false;
	private volatile boolean isSchedulable = true;

	/*-****************************************************************
	 * Task queue methods
	 */
	public OpQueuing(OALOperation op) {
		this.op = op;
		taskQueue = new TaskQueue(op.getState().getCore().getAppThreadPool());
	}

	/**
	 * Is set complete event queued?
	 * @return true if set complete queued
	 */
	boolean isSetCompleteQueued() {
		return isSetCompleteQueued;
	}

	boolean isSchedulable() {
		return isSchedulable;
	}

	void setSchedulable(boolean isSchedulable) {
		this.isSchedulable = isSchedulable;
	}

	/**
	 * Queue a new task.
	 * 
	 * This method is NOT synchronized on the state monitor. Tasks queued after the queue is closed are ignored.
	 * 
	 * @param task The new task to queue.
	 */
	public void queueTask(NameableRunnable task) {
		// The closed check and the submit share the lock that asyncSetComplete uses to close the
		// queue, so no task can slip in after the set complete.
		synchronized (taskQueue) {
			if (taskQueue.isClosed()) {
				// ignore all tasks after close
				return;
			}
			// Marked pending before the task is submitted.
			op.setPending();
			taskQueue.submit(task);
		}
	}

	public void asyncSetComplete() {
		// Responses are never completed through this path.
		if (op.getState().isResponse()) {
			return;
		}

		// Only queue it once
		if (isSetCompleteQueued) {
			return;
		}
		// If it's already complete, just return.
		if (op.isComplete()) {
			return;
		}

		isSetCompleteQueued = true;
		// Don't let other threads queue tasks after the set complete has been queued.
		boolean queued = false;
		synchronized (taskQueue) {
			if (!taskQueue.isClosed()) {
				/*
				 * We only need to queue the set complete behind tasks that are already queued.
				 */
				if (taskQueue.getSize() > 0) {
					op.queueTask(op.getAsyncSetComplete());

					// Close the task queue to prevent future task queuing.
					taskQueue.close();
					queued = true;
				}
			}
		}
		if (!queued) {
			// Just call this directly.
			op.getThreadPool().submit(op.getAsyncSetComplete());
		}
	}

	/**
	 * When we cleanup an operation, we stop all remaining queued tasks.
	 */
	public void stopQueue() {
		if (taskQueue != null) {
			// Stops the remaining queued tasks.
			taskQueue.stop(0);
		}
	}
}
