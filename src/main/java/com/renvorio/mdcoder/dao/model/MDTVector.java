/*
 * Extends BigVector with Vector-style method names that forward to the superclass's list
 * operations, and adds a currentObject slot that callers set and read. The constructors copy the
 * elements of a Vector or the values of a HashMap, and leave the vector empty for null or empty
 * input.
 */
package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.util.BigVector;

import java.util.HashMap;
import java.util.Vector;

public class MDTVector extends BigVector {

    public Object currentObject = null;

    public Object getCurrentObject() {
        return currentObject;
    }

    public void insertElementAt(Object o, int index) {
        super.add(index, o);
    }

    public Object lastElement() {
        // On an empty vector the index passed to get is -1.
        return super.get(size() - 1);
    }

    public void removeAllElements() {
        super.clear();
    }

    /**
     * Default constructor.
     */
    public MDTVector() {
    }

    public boolean removeElement(Object o) {
        return super.remove(o);
    }

    /**
     * Sets the current object.
     */
    public void setCurrentObject(Object object) {
        currentObject = object;
    }

    // Utility Constructors
    public MDTVector(Vector v) {
        // A null or empty Vector gives an empty MDTVector instead of an exception.
        if (v != null && !v.isEmpty()) {
            super.addAll(v);
        }
    }

    public MDTVector(HashMap map) {
        if (map != null && !map.isEmpty()) {
            // Copies only the map's values, in HashMap iteration order, which is not fixed; the
            // keys are dropped.
            for (Object key : map.keySet()) {
                super.add(map.get(key));
            }
        }
    }


}
