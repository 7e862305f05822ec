/**
 * Timers by id (0..13): each runs for the given milliseconds from its start.
 */
public class ActionTimer {

	/**
	 * A timer that was never started has end time 0 and is not running. An id outside 0..13
	 * throws.
	 */
	private final long[] endTimes = new long[14];

	public void start(byte id, long ms) {
		endTimes[id] = System.currentTimeMillis() + ms;
	}

	public boolean isRunning(byte id) {
		return System.currentTimeMillis() < endTimes[id];
	}
}
