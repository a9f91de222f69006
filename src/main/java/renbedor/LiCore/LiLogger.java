package renbedor.LiCore;

import android.util.Log;

import java.util.Arrays;

/**
 * 
 * This class will control how to display information from the LiCore object
 * 
 * 
 */
public final class LiLogger {
	/**
	 * Prefixed to every tag.
	 */
	private final static String RenbedorTag = "Renbedor_LOG ";
	private final static int ENTRY_MAX_LEN = 4000;
	/**
	 * Gates warnings only. Nothing in this class changes it, so warnings are always logged.
	 */
	private static Boolean Debug_alert_ON = true;

	/**
	 * Log Info level
	 * 
	 * @param Tag
	 *            Information Tag
	 * @param Info
	 *            the actual Info
	 */
	public static void logInfo(String Tag, String Info) {
		Log.i(RenbedorTag + Tag, Info);
	}

	/**
	 * Log Error level
	 * 
	 * @param Tag
	 *            Information Tag
	 * @param Info
	 *            the actual Info
	 */
	public static void logError(String Tag, String Info) {
		Log.e(RenbedorTag + Tag, Info);
	}

	public static void logError(String Tag, String Info, Exception ex) {
		Log.e(RenbedorTag + Tag, Info);
		if (LiCore.RENBEDOR_DEBUG)
			ex.printStackTrace();
	}

	/**
	 * Log Debug level
	 * 
	 * @param Tag
	 *            Information Tag
	 * @param Info
	 *            the actual Info
	 */
	public static void logDebug(String Tag, String Info) {
		// Debug entries need the flag to be both set and true.
		if (LiCore.RENBEDOR_DEBUG != null && LiCore.RENBEDOR_DEBUG)
			Log.d(RenbedorTag + Tag, Info);
	}

	/**
	 * Log Warning level Will only be displayed if the alert flag is on
	 * 
	 * @param Tag
	 *            Information Tag
	 * @param Info
	 *            the actual Info
	 */
	public static void logWarning(String Tag, String Info) {
		if (Debug_alert_ON)
			Log.w(RenbedorTag + Tag, Info);
	}

	public static void log(String Tag, String Info) {
		Log.i(RenbedorTag + Tag, Info);
	}

	public static void logLong(String Tag, String Info) {
		// Splits long text across several entries instead of writing one entry.
		log(Log.INFO, true, Tag, Info);
	}

	private static void log(int priority, boolean ignoreLimit, String Tag,
			String message, Object... args) {
		final String print;
		// A trailing Throwable argument is removed from the format arguments, and its stack trace
		// is appended.
		if (args != null && args.length > 0
				&& args[args.length - 1] instanceof Throwable) {
			Object[] truncated = Arrays.copyOf(args, args.length - 1);
			Throwable ex = (Throwable) args[args.length - 1];
			print = formatMessage(message, truncated) + '\n' + Log.getStackTraceString(ex);
		} else {
			print = formatMessage(message, args);
		}
		if (ignoreLimit) {
			// split long messages into entries of at most ENTRY_MAX_LEN, preferably at line breaks
			String logPrint = print;
			while (!logPrint.equalsIgnoreCase("")) {
				// Cuts at the last newline within the first 4000 characters and drops that
				// newline; without one, it cuts at 4000. A 9000-character message with no newlines
				// gives entries of 4000, 4000 and 1000.
				int lastNewLine = logPrint.lastIndexOf('\n', ENTRY_MAX_LEN);
				final int nextEnd;
				nextEnd = (lastNewLine != -1) ? lastNewLine : Math.min(
						ENTRY_MAX_LEN, logPrint.length());
				String next = logPrint.substring(0, nextEnd);
				Log.println(priority, RenbedorTag + Tag, next);
				if (lastNewLine != -1) {
					logPrint = logPrint.substring(nextEnd + 1);
				} else {
					logPrint = logPrint.substring(nextEnd);
				}
			}
		} else {
			Log.println(priority, RenbedorTag + Tag, print);
		}
	}

	private static String formatMessage(String message, Object... args) {
		String print;
		try {
			// {} placeholders become %s, so "id {}" with 5 prints "id 5". If formatting fails, the
			// raw message is followed by the argument list.
			print = String.format(message.replaceAll("\\{\\}", "%s"), args);
		} catch (Exception e) {
			print = message + Arrays.toString(args);
		}
		return print;
	}
}
