package com.renvorio.mdcoder;

/**
 * Build constants (a Gradle build would generate this class).
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.renvorio.mdcoder";
	// Crash reports go to a remote service that this build does not reach.
	public static final boolean enableCrashlytics = false;
}
