/*
 * Orders UdfValue objects by their value strings, ignoring case; the same reference compares
 * equal.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.model.UdfValue;

import java.util.Comparator;

public class UDFValueComparator implements Comparator {
	public int compare(Object arg0, Object arg1) {
		if(arg0==arg1)
			return 0;
		
		UdfValue arg0Value=(UdfValue)arg0;
		UdfValue arg1Value=(UdfValue)arg1;
		
		return arg0Value.getValue().compareToIgnoreCase(arg1Value.getValue());
	}
}
