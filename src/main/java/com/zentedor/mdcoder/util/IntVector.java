/*
 * Stores ints boxed in a raw Vector; getArray unboxes each in order, failing on any non-Integer
 * element.
 */
package com.zentedor.mdcoder.util;

import java.util.Vector;

public class IntVector extends Vector {

	public boolean addElement(int x) {
		return super.add(new Integer(x));
	}

	public int[] getArray() {
		int[] rtn_array = new int[super.size()];
		for (int i = 0; i < super.size(); i++) {
			rtn_array[i] = (Integer) super.get(i);
		}
		return rtn_array;
	}
}
