/*
 * Declares an empty class with no fields or methods.
 */
package com.renvorio.mdcoder.wizard;

public class Registration {



}
