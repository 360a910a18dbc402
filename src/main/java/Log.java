public final class Log {
	/**
	 * The exception is swallowed; nothing is shown or rethrown to the caller.
	 */
	public static void logException(Exception e) {
		// The message is built but not printed
		String s = "   !!! " + e.getMessage();
	}
}
