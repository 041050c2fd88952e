/*
 * Checked exception that carries a key string, set by its constructor and read by getExceptionKey.
 */
package com.zentedor.mdcoder.util;

public class UserException  extends MDCoderException  {
			public String exceptionKey;

			public UserException(String exceptionKey) {
				this.exceptionKey = exceptionKey;
			}
			
			public String getExceptionKey() {
				return exceptionKey;
			}
}
