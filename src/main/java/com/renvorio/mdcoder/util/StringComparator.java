/*
 * Orders objects as Strings, ignoring case; the same reference compares equal, and a non-String
 * throws ClassCastException.
 */
package com.renvorio.mdcoder.util;

import java.util.Comparator;

public class StringComparator implements Comparator {
	public int compare(Object arg0, Object arg1) {
		if(arg0==arg1)
			return 0;
		
		String arg0String=(String)arg0;
		String arg1String=(String)arg1;
		
		return arg0String.compareToIgnoreCase(arg1String);
	}
}
