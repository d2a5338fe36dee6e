package com.nordanix.plugins.aunityinstaller.logging;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * <code>Handler</code> which pipes logs to logcat.
 */
public class LoggingHandler extends Handler {
	private static final String PLUGINS_TAG_PREFIX = "com.nordanix.plugins.";
	private static final String SHORT_PLUGINS_TAG_PREFIX = "ateam.";
	
	/**
	 * Maps java.util.logging levels to logcat priorities by numeric threshold, so a custom level
	 * between two standard ones falls to the lower bucket. For example, 850 maps to INFO.
	 */
	private static int getAndroidLevel(Level javaLevel) {
		int level = javaLevel.intValue();
		if (level >= 1000) { // SEVERE
			return (Log.ERROR);
		} else if (level >= 900) { // WARNING
			return (Log.WARN);
		} else if (level >= 800) { // INFO
			return (Log.INFO);
		} else if (level >= 500) { // CONFIG, FINE
			return (Log.DEBUG);
		} else { // FINER, FINEST, or anything else lower
			return (Log.VERBOSE);
		}
	}
	
	/**
	 * Shortens tags beginning with "com.nordanix.plugins." to the "ateam." prefix. Null and other
	 * logger names pass through unchanged.
	 */
	private String trimTag(String fullTag) {
		String newTag = fullTag;
		if (fullTag != null && fullTag.startsWith(PLUGINS_TAG_PREFIX)) {
			newTag = SHORT_PLUGINS_TAG_PREFIX + 
					fullTag.substring(PLUGINS_TAG_PREFIX.length());
		}
		return newTag;
	}

	@Override
	public void close() {
		// intentional no-op
	}

	@Override
	public void flush() {
		// intentional no-op
	}

	@Override
	public void publish(LogRecord record) {
		int level = getAndroidLevel(record.getLevel());
		String tag = trimTag(record.getLoggerName());
		
		// A failure while formatting or printing is logged under this class's name instead of
		// being thrown back into the logging call.
		try {
			Log.println(level, tag, getFormatter().format(record));
		} catch (RuntimeException e) {
			Log.e(this.getClass().getSimpleName(), "Error logging message.", e);
		}
	}

}
