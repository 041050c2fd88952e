package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.model.MDTVector;
import com.zentedor.mdcoder.util.BigVector;

import java.util.List;

/**
 * Splits a flat list into pages and tracks which page is current. initFullList or initPartialList
 * must run before getCurrent, hasNext or moveNext, because batches starts out null.
 */
public class BatchList {

	/**
	 * Splits the given list into a BigVector of BigVectors, each holding at
	 * most batchSize elements.
	 * 
	 * @param list
	 *            the list of items to split
	 * @param batchSize
	 *            the size of each batch
	 * @return a list of lists of batchSize or less elements each
	 */
	public static BigVector getBatches(BigVector list, int batchSize) {

		// Each batch is copied into its own BigVector, so the batches do not share storage with
		// the input list.
		BigVector batches = new BigVector(); // collection of batches

		// this loop iterates over the batches
		for (int i = 0; i < list.size();) {
			// The last batch takes whatever is left. For example, 7 items with batchSize 3 give
			// the ranges [0,3), [3,6) and [6,7).
			int endIndex = i + Math.min(list.size() - i, batchSize);
			List batch = list.subList(i, endIndex);
			BigVector bigBatch = new BigVector();
			bigBatch.addAll(batch);
			batches.add(bigBatch);
			i = endIndex;
		}

		return batches;
	}

	public MDTVector batches;

	public int currentList;

	public MDTVector fullList = new MDTVector();

	public void addElement(Object element) {

		fullList.addElement(element);

	}

	/**
	 * Once currentList has moved past the last batch, this returns a new empty vector rather than
	 * throwing.
	 */
	public MDTVector getCurrent() {

		MDTVector currentVals = new MDTVector();

		if (currentList < batches.size()) {
			currentVals = (MDTVector) batches.get(currentList);
		}

		return currentVals;
	}

	public int getCurrentList() {
		return currentList;
	}

	public MDTVector getFullList() {
		return fullList;
	}

	public boolean hasNext() {
		int returnVal = batches.size();
		if (returnVal <= 0) {
			return false;
		} else {
			// True while currentList < batches.size(). moveNext can push currentList up to
			// batches.size(), and at that point this becomes false.
			return (currentList + 1) <= batches.size();
		}
	}

	/**
	 * Makes a single batch that is the fullList object itself, not a copy.
	 */
	public void initFullList() {

		batches = new MDTVector();
		batches.add(fullList);
		currentList = 0;

	}

	public void initPartialList() {
		MDTVector list = fullList;
		// Fixed page size. For example, 60 elements give batches of 25, 25 and 10.
		int batchSize = 25;

		MDTVector bigList = new MDTVector();

		int i = 0;
		MDTVector rowList = new MDTVector();
		for (int j = 0; j < list.size(); j++) {
			rowList.add(list.get(j));
			i++;
			if (i >= batchSize) {
				if (!rowList.isEmpty()) {
					bigList.add(rowList);
				}
				rowList = new MDTVector();
				i = 0;
			}
		}
		// Flushes the trailing partial batch. An empty fullList gives no batches at all.
		if (!rowList.isEmpty()) {
			bigList.add(rowList);
		}

		this.batches = bigList;

		currentList = 0;
	}

	public boolean moveNext() {
		if (currentList < batches.size()) {
			currentList++;
			return true;
		} else {
			return false;
		}

	}

	public void removeAll() {

		fullList.removeAll();

	}

	public void resetIterator() {
		currentList = 0;
	}

	public void setCurrentList(int currentList) {
		this.currentList = currentList;
	}

	public void setFullList(MDTVector fullList) {

		this.fullList = fullList;

	}

}
