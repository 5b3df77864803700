/*
 * A queue node for EventTimer that holds an absolute due time, the next link, a command code and a
 * target screen. fire delivers the code to the target's onCode on the timer thread.
 */
package se.pridatra.lp.gui;

class TimerEntry {

	long time;
	TimerEntry next;
	short code;
	ListScreen target;
	private final EventTimer owner;

	TimerEntry( EventTimer owner, long time, short code, ListScreen target ) {
		this.owner = owner;
		this.time = 0;
		this.next = null;
		this.code = 0;
		this.target = null;
		this.time = time;
		next = next;
		this.code = code;
		this.target = target;
	}

	void fire() {
		target.onCode( code );
	}
}
