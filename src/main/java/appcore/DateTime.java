package appcore;

public class DateTime {
	/**
	 * The current wall-clock time in milliseconds.
	 */
	public static long getTimestamp_ms() {
		return System.currentTimeMillis();
	}
}
