/*
 * Callbacks that RestApiTask's onPostExecute calls on success or failure.
 */
package com.meltenix.utils.rest.v1;

public interface RestApiTaskListener<T> {
	void onRestApiTaskCompleted(RestResponse<T> result);
	void onRestApiTaskFailed(Exception e);
}
