package net.brinovan.stacks.core.android.logging;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * A java.util.logging handler that writes records to the Android log, tagged with the last part
 * of the logger name.
 */
public class JavaUtilLoggingToAndroid extends Handler {

	/**
	 * Android rejects tags longer than this on older releases.
	 */
	private static final int MAX_TAG_LENGTH = 23;

	private final Formatter formatter = new SimpleFormatter();

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		String message = formatter.formatMessage(record);
		if (record.getThrown() != null) {
			message += '\n' + Log.getStackTraceString(record.getThrown());
		}
		Log.println(priority(record.getLevel()), tag(record.getLoggerName()), message);
	}

	private static int priority(Level level) {
		int value = level.intValue();
		if (value >= Level.SEVERE.intValue()) {
			return Log.ERROR;
		} else if (value >= Level.WARNING.intValue()) {
			return Log.WARN;
		} else if (value >= Level.INFO.intValue()) {
			return Log.INFO;
		} else if (value >= Level.FINE.intValue()) {
			return Log.DEBUG;
		}
		return Log.VERBOSE;
	}

	private static String tag(String loggerName) {
		if (loggerName == null || loggerName.length() == 0) {
			return "java.util.logging";
		}
		String tag = loggerName.substring(loggerName.lastIndexOf('.') + 1);
		return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
