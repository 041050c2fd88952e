package com.meltenix.utils;

import android.content.Context;

import com.meltenix.BaseActivity;

public class HardwareUtil {

	/**
	 * Same test as BaseActivity.isTablet: a large or extra-large screen.
	 */
	public static boolean isTablet(Context context) {
		return BaseActivity.isTablet(context);
	}
}
