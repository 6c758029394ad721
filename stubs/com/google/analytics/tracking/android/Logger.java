// Stand-in for Google Analytics v3's Logger (not served by any registry): keeps its level.
package com.google.analytics.tracking.android;

public class Logger {
	public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

	private LogLevel level = LogLevel.WARNING;

	/**
	 * This stub only stores the level, while the real logger filters what it logs by it.
	 */
	public void setLogLevel(LogLevel level) {
		this.level = level;
	}
}
