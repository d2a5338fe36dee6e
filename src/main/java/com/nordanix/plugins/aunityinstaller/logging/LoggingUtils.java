package com.nordanix.plugins.aunityinstaller.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains static methods related to using the Java JDK
 * logging infrastructure.
 */
public class LoggingUtils {

	/**
	 * The LogManager holds loggers weakly, so each configured logger is kept here with its level.
	 */
	private static final Map<String, Logger> configuredLoggers = new HashMap<String, Logger>();

	/**
	 * Replaces the root logger's handlers (which all others inherit
	 * from) with a LoggingHandler, and sets the root logger's level
	 * to ALL or OFF.
	 * 
	 * @param enabled If set to false, disables all logging, even severe messages.
	 */
	public static void initLoggers(boolean enabled) {
		// get the root logger so we can attach listeners to it
		Logger root = Logger.getLogger("");
		
		// remove existing handlers
		Handler[] handlers = root.getHandlers();
		// Removing the inherited handlers first leaves the logcat handler as the only output on
		// the root, so each record is printed once.
		for (int i = 0; i < handlers.length; ++i) {
			root.removeHandler(handlers[i]);
		}
		// add a new handler that will pipe to logcat
		Handler androidHandler = new LoggingHandler();
		// The formatter must be set before any record arrives, because publish calls
		// getFormatter().format without a null check.
		androidHandler.setFormatter(new LoggingFormatter());
		root.addHandler(androidHandler);
		
		if (enabled) {
			// set the level of the root logger
			root.setLevel(Level.ALL);
		} else {
			// OFF on the root silences only loggers that inherit their level. A logger given its
			// own level, for example by loadLoggersFromProperties, still logs through this
			// handler.
			root.setLevel(Level.OFF);
		}
	}
	
	/**
	 * Loads loggers from a properties file. This way log levels
	 * can be modified easily without rebuilding the app.
	 * 
	 * @param properties properties file that contains logger settings.
	 * The file should have properties in the following format:
	 * 
	 * log.level.[logger-tag] = [level]
	 * 
	 * for example:
	 * 
	 * log.level.com.nordanix.plugins.aex = FINER
	 * 
	 * Uses pure Java java.util.logging Level object for parsing.
	 * Any invalid levels will cause an exception to be thrown.
	 * Loggers that are not found in the file will not be modified.
	 * @throws IOException Properties file not found or could not be read.
	 */
	public static void loadLoggersFromProperties(File properties) throws IOException {
		Properties props = new Properties();
		// The stream is opened outside the try, so a failed open throws without reaching the close
		// in finally.
		InputStream propIs = new FileInputStream(properties);
		try {
			props.load(propIs);

			for (String key : props.stringPropertyNames()) {
				// verify key starts with our log level string
				if (key != null && key.startsWith("log.level.")) {
					String level = props.getProperty(key);
					// verify the property has a value
					if (level != null) {
						// For example, "log.level.com.nordanix.plugins.aex" yields the logger name
						// "com.nordanix.plugins.aex".
						String loggerName = key.substring("log.level.".length());
						// An unknown level name makes Level.parse throw. Loggers already handled
						// earlier in the loop keep their new levels.
						Level logLevel = Level.parse(level);
						Logger logger = Logger.getLogger(loggerName);
						logger.setLevel(logLevel);
						configuredLoggers.put(loggerName, logger);
					}
				}
			}
		} finally {
			propIs.close();
		}
	}
}
