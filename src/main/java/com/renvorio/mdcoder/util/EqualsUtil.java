/*
 * Offers areEqual overloads for primitives and objects. The float and double versions compare bit
 * patterns, so NaN equals NaN while 0.0 and -0.0 differ. The object version counts two nulls as
 * equal and otherwise defers to equals.
 */
package com.renvorio.mdcoder.util;

public class EqualsUtil {
    public static boolean areEqual(float o1, float o2) {
        return Float.floatToIntBits(o1) == Float.floatToIntBits(o2);
    }

    public static boolean areEqual(double o1, double o2) {
        return Double.doubleToLongBits(o1) == Double.doubleToLongBits(o2);
    }

    public static boolean areEqual(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public static boolean areEqual(char c1, char c2) {
        return c1 == c2;
    }

    public static boolean areEqual(long l1, long l2) {
        return l1 == l2;
    }

    public static boolean areEqual(boolean b1, boolean b2) {
        return b1 == b2;
    }
}
