package com.nordanix.plugins.aunityinstaller.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a record as its formatted message, followed by the stack trace of its throwable when it
 * has one. Level, time and logger name are left out, since logcat shows them.
 */
public class LoggingFormatter extends Formatter {
	@Override
	public String format(LogRecord record) {
		String message = formatMessage(record);
		Throwable thrown = record.getThrown();
		if (thrown == null) {
			return message;
		}
		StringWriter trace = new StringWriter();
		thrown.printStackTrace(new PrintWriter(trace));
		return message + "\n" + trace;
	}
}
