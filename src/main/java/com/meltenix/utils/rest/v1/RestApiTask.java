/*
 * Runs one REST call on a background thread and reports the result to a listener on the main
 * thread. doInBackground builds a RestTemplate with a Jackson JSON converter. It can add an
 * interceptor that stamps the caller's headers onto the request, then handles the action as GET,
 * POST or DELETE. It returns a RestResponse, Boolean.TRUE for DELETE, or null after storing the
 * failure in the exception field, and onPostExecute turns that into one listener callback.
 */
package com.meltenix.utils.rest.v1;

import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.mdcoder.vitalware.ApiConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestApiTask<T> extends AsyncTask<RestRequest, Void, Object> {

	public static final String TAG = RestApiTask.class.getSimpleName();

	public final RestApiTaskListener<T> listener;
	/**
	 * doInBackground sets this just before it returns null, and onPostExecute reads it only when
	 * the result is null.
	 */
	public Exception exception;

	public RestApiTask(RestApiTaskListener<T> listener) {
		this.listener = listener;
		this.exception = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onPostExecute(Object result) {
		if (listener != null) {
			// Any non-null result counts as success, whatever the action, so every failure path
			// must return null.
			if (result != null) {
				// DELETE returns a plain success flag instead of a RestResponse
				this.listener.onRestApiTaskCompleted(result instanceof RestResponse
						? (RestResponse<T>) result : new RestResponse<T>());
			} else if (exception != null) {
				this.listener.onRestApiTaskFailed(exception);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object doInBackground(RestRequest... restRequests) {
		try {
			Log.d(TAG, "Sending Message");
			// Only the first request is used; calling execute with no arguments throws inside the
			// try and is reported as a failure.
			final RestRequest restRequest = restRequests[0];

			// A new template is made per task, so interceptors installed here affect only this
			// call.
			final RestTemplate template = new RestTemplate();
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

			// The interceptor is installed only when the header map is non-null and non-empty.
			if (restRequest.getPostHeaders() != null && !restRequest.getPostHeaders().isEmpty()) {
				final List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
				interceptors.add(new ClientHttpRequestInterceptor() {
					@Override
					public ClientHttpResponse intercept(HttpRequest request, byte[] body,
														ClientHttpRequestExecution execution) throws IOException {
						HttpRequestWrapper wrapper = new HttpRequestWrapper(request);
						if (restRequest.getPostHeaders() != null && !restRequest.getPostHeaders().isEmpty()) {
							for (String headerName : restRequest.getPostHeaders().keySet()) {
								// Each configured name is put onto the outgoing headers, replacing
								// any value already there under that name, before the request runs
								// with its body unchanged.
								wrapper.getHeaders().put(headerName,
										restRequest.getPostHeaders().get(headerName));
							}
						}
						return execution.execute(wrapper, body);
					}
				});
				template.setInterceptors(interceptors);
			}

			RestResponse<T> response = new RestResponse<T>();

			// GET needs no body and a reply type. A GET with a body, or a GET or POST without a
			// reply type, falls to the not-implemented branch.
			if (restRequest.getHttpAction().equals(ApiConstants.HttpAction.GET)
					&& restRequest.getObjectToSend() == null
					&& restRequest.getObjectToReceiveType() != null) {
				response.setObject((T) template.getForObject(restRequest.getRequestUrl(),
						restRequest.getObjectToReceiveType()));
			} else if (restRequest.getHttpAction().equals(ApiConstants.HttpAction.POST)
					&& restRequest.getObjectToReceiveType() != null) {
				HttpEntity<?> requestEntity = new HttpEntity<Object>(restRequest.getObjectToSend());
				HttpEntity<T> responseEntity = template.exchange(restRequest.getRequestUrl(), HttpMethod.POST,
						requestEntity, restRequest.getObjectToReceiveType());

				// This stays null unless header names were requested; a requested name missing
				// from the reply maps to null.
				Map<String, List<String>> responseHeaders = null;
				if (restRequest.getRetrieveHeaders() != null && !restRequest.getRetrieveHeaders().isEmpty()) {
					responseHeaders = new HashMap<String, List<String>>();
					for (String headerName : restRequest.getRetrieveHeaders()) {
						responseHeaders.put(headerName, responseEntity.getHeaders().get(headerName));
					}
				}
				response.setObject(responseEntity.getBody());
				response.setResponseHeaders(responseHeaders);
			} else if (restRequest.getHttpAction().equals(ApiConstants.HttpAction.DELETE)) {
				template.delete(restRequest.getRequestUrl());
				return Boolean.TRUE;
			} else {
				this.exception = new Exception("RestApiTask action not implemented.");
				return null;
			}

			Log.d(TAG, "Received Message");
			return response;

		} catch (Exception e) {
			// HTTP error statuses that RestTemplate raises as exceptions end up here too and reach
			// onRestApiTaskFailed.
			this.exception = e;
			return null;
		}
	}
}
