public final class Log {
	/**
	 * The exception is reported on the console; the caller goes on.
	 */
	public static void logException(Exception e) {
		e.printStackTrace();
	}
}
