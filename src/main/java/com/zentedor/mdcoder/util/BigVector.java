/*
 * Wraps a raw ArrayList with Vector-style method names, each delegating to the matching list call,
 * so code written against Vector's API runs on an unsynchronized list. getContiguousArray and
 * toVector copy references into a new array or Vector, leaving the elements themselves shared.
 */
package com.zentedor.mdcoder.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class BigVector extends ArrayList {
	public BigVector() {
	}


	public boolean addElement(Object obj) {
		return super.add(obj);
	}

	public boolean addElements(Object[] obj) {
		for (Object anObj : obj) {
			super.add(anObj);
		}
		return true;
	}

	/**
	 * The list must already be sorted by this same comparator, e.g. through sortTheList; a miss
	 * returns -(insertion point) - 1.
	 */
	public int binarySearch(Comparator comparator, Object obj) {
		return Collections.binarySearch(this, obj, comparator);
	}

	public Object elementAt(int index) {
		return super.get(index);
	}

	public int firstIndexOf(Object obj) {
		return super.indexOf(obj);
	}

	public Object[] getContiguousArray() {
		int nArraySize = super.size();
		Object[] aArray = new Object[nArraySize];
		for (int nLoop = 0; nLoop < nArraySize; nLoop++) {
			aArray[nLoop] = this.elementAt(nLoop);
		}
		return aArray;
	}

	public void removeAll() {
		super.clear();
	}

	public Object removeElementAt(int index) {
		return super.remove(index);
	}

	@SuppressWarnings("unchecked")
	public void setElementAt(Object obj, int index) {
		super.set(index, obj);
	}

	@SuppressWarnings("unchecked")
	public void sortTheList(Comparator comparator) {
		Collections.sort(this, comparator);
	}

	public Vector toVector() {
		Vector result = new Vector();
		result.addAll(this);
		return result;

	}

}
