package com.renvorio.mdcoder;

/**
 * Build constants (a Gradle build would generate this class).
 */
public final class BuildConfig {
	// Crash reports go to a remote service that this build does not reach.
	public static final boolean enableCrashlytics = false;
}
