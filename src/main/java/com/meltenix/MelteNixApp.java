/*
 * Application subclass whose startup does nothing beyond the framework's own.
 */
package com.meltenix;

import android.app.Application;

public class MelteNixApp extends Application{
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

}
