package com.renvorio.mdcoder;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.meltenix.MelteNixApp;
import com.renvorio.mdcoder.rating.AppRating;

/**
 * The app's Application: counts the started screens, so the app is in the background when none is.
 */
public class MDCoderApplication extends MelteNixApp {

	private static int startedScreens = 0;

	public static boolean isAppInBackground() {
		return startedScreens == 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Rating prompt at the 5th login, then every 10th (AppRating's default counts of 0 divide by zero).
		AppRating.Config ratingConfig = new AppRating.Config();
		ratingConfig.setFirstPopUpAfterLoginCount(5);
		ratingConfig.setSubsequentPopUpsAfterLoginCount(10);
		AppRating.init(ratingConfig);
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) { startedScreens++; }
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) { startedScreens--; }
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}
}
