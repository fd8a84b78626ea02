package org.calrarex.internal.protocol.sgmp;

/** 
 * Represents an action which can be scheduled by the state machine.
 */
interface ActionScheduler {
	boolean advance();
	void schedule(int msecInFuture);
	/**
	 * Milliseconds left until the scheduled time; DesireState returns a negative value once that
	 * time has passed.
	 */
	int getSchedule();
	void start();
}
