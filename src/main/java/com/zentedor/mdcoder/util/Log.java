/*
 * Static logging helpers that send timestamped messages under the tag "MD Coder" to the Android
 * log, filtered by one shared, mutable level. Every field is static, so setLevel changes filtering
 * for all callers: debug needs a level of DEBUG or above, info needs INFO or above, and error
 * always writes. logMem builds a numbered memory line with formatBytes, puts it at the front of
 * memMsgs and then sends it through debug.
 */
package com.zentedor.mdcoder.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {

	public static final boolean			CODE_ON				= false;
	public static final boolean			UNIT_TEST			= false;
	public static final boolean			LOG_MEM				= false;
	public static final boolean			ON					= UNIT_TEST;
	public static final int				NONE				= 0;
	public static final int				DEBUG				= 1;
	public static final int				INFO				= 2;
	public static final int				WARN				= 3;
	public static final int				ERROR				= 4;
	public static final int				FATAL				= 5;
	public static final int				ALL					= FATAL;
	public static final int				OFF					= (FATAL * 20) - 1;
	public static int					S_currentLogLevel;
	public static StringBuffer			memMsgs				= new StringBuffer();
	public static final long			startMemory			= Runtime.getRuntime().totalMemory();
	public static int					logCount			= 1;
	/**
	 * Defaults to ALL, which equals FATAL (5), so debug and info both pass their checks until
	 * setLevel lowers it.
	 */
	public static int					logLevel			= Log.ALL;
	public static boolean				debuggerEnabled		= true;

	public static SimpleDateFormat		dateFormat			= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public Log() {
	}

	/**
	 * Integer division truncates, e.g. 1536 gives "1K" and 1023 stays "1023"; negative values
	 * never reach the K branch.
	 */
	public static String formatBytes(long val) {
		if (val >= 1024) {
			return Long.toString(val / 1024) + 'K';
		}
		return Long.toString(val);
	}

	public static void debug(String msg) {
		if (logLevel >= DEBUG) {
			android.util.Log.d("MD Coder", "[" + dateFormat.format(new Date()) + "]" + " " + ":" + " " + msg);
		}
	}

	public static void disableDebugger() {
		debuggerEnabled = false;
	}

	public static void enableDebugger() {
		debuggerEnabled = true;
	}

	public static void error(String msg) {
		android.util.Log.e("MD Coder", "[" + dateFormat.format(new Date()) + "]" + " " + ":" + " " + msg);
	}

	public static int getLevel() {
		return logLevel;
	}

	public static StringBuffer getMemMsgs() {
		return memMsgs;
	}

	public static void info(String msg) {
		if (logLevel >= INFO) {
			android.util.Log.i("MD Coder", "[" + dateFormat.format(new Date()) + "]" + " " + ":" + " " + msg);
		}
	}

	public static boolean isDebuggerEnabled() {
		return debuggerEnabled;
	}

	/**
	 * Logs memory data with msg specified
	 * 
	 * @param msg
	 */
	public static void logMem(String msg) {
		StringBuffer b = new StringBuffer();
		long mem = Runtime.getRuntime().freeMemory();
		b.append(Integer.toString(logCount++));
		b.append(" u:");
		// Used memory is total heap at class load minus current free memory, so it goes negative
		// if free memory later exceeds that start value.
		b.append(formatBytes(startMemory - mem));
		b.append(" f:");
		b.append(formatBytes(mem));
		b.append(' ');
		b.append(msg);
		b.append('\n');
		// Inserting at index 0 keeps the newest entry first in memMsgs.
		memMsgs.insert(0, b.toString());
		Log.debug(b.toString());
	}

	public static void setLevel(int level) {
		logLevel = level;
	}

}
