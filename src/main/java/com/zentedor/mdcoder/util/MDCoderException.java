/*
 * Checked exception with no added members, extended by UserException.
 */
package com.zentedor.mdcoder.util;

public class MDCoderException extends Exception {
}
