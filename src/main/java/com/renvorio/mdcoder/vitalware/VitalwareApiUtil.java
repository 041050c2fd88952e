package com.renvorio.mdcoder.vitalware;

import android.content.Context;

import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.vitalware.model.AuthenticationCredentials;
import com.renvorio.mdcoder.vitalware.model.AuthenticationToken;
import com.renvorio.mdcoder.vitalware.model.Concept;
import com.renvorio.mdcoder.vitalware.model.ConceptSearch;
import com.renvorio.mdcoder.vitalware.model.ConceptSearchResult;
import com.renvorio.mdcoder.vitalware.model.ConceptType;
import com.renvorio.mdcoder.vitalware.model.SearchSuggestion;
import com.renvorio.mdcoder.vitalware.model.SearchSuggestionResult;
import com.renvorio.mdcoder.vitalware.model.SherpaMessage;
import com.meltenix.utils.rest.v1.RestApiTask;
import com.meltenix.utils.rest.v1.RestApiTaskListener;
import com.meltenix.utils.rest.v1.RestRequest;
import com.meltenix.utils.rest.v1.RestResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Vitalware Api Util class, this class has methods for authenticating with the vitalware server, and
 * methods for performing searches and search suggestions in the vitalware server
 * 
 *
 */
public class VitalwareApiUtil {
	
	/**
	 * Set after each successful authentication and reused while a cookie sync time is also stored.
	 */
	public static AuthenticationToken	cachedToken;

	/**
	 * This method generates an authentication token, by validating the user's credentials with the vitalware server.
	 * If the authentication was executed correctly , the callback method "receivedApiAuhorization" is called with
	 * the AuthenticationToken object, and the Cookie headers are set in the settings manager.
	 * If there is an error "receivedError" is called with the exception that occurred
	 * @param apiListener - VitalwareApiListener object with the callback methods
	 * @param context - Context object
	 */
	public static void getApiAuthorizationAsyn(
			final VitalwareApiListener apiListener,final Context context) {
		
		// Short path that sends no request: the listener is called on the caller's thread before
		// this method returns. It needs both the sync time and the token.
		if(AppSingleton.getInstance().getSettingsManager().getVitalwareCookieSyncTime()!=null && cachedToken != null) {
			apiListener.receivedApiAuhorization(cachedToken);
			return;
		}
		
		AuthenticationCredentials authenticationCredentials = new AuthenticationCredentials();
		authenticationCredentials.setCnonce(AppSingleton.getInstance().getSettingsManager().getVitalWareCnonce());
		authenticationCredentials.setOauthToken(AppSingleton.getInstance().getSettingsManager().getVitalWareOauthToken());
		authenticationCredentials.setOauthVerifier(AppSingleton.getInstance().getSettingsManager().getVitalWareOauthVerifier());
		authenticationCredentials.setUserName(AppSingleton.getInstance().getSettingsManager().getVitalWareUserName());

		//Clear the stored cookie before requesting a new one
		AppSingleton.getInstance().getSettingsManager().setVitalwareCookie(null);
		RestRequest restRequest = new RestRequest();
		restRequest.setHttpAction(ApiConstants.HttpAction.POST);
		restRequest.setObjectToSend(authenticationCredentials);
		restRequest.setObjectToReceiveType(AuthenticationToken.class);
		restRequest.setRequestUrl(ApiConstants.VITALWARE_SERVER_URL
				+ ApiConstants.AUTHORIZATION_END_POINT);
		// The Set-Cookie value is stored in settings and later sent as the Cookie header of search
		// and suggestion requests.
		restRequest.setRetrieveHeaders(new ArrayList<String>());
		restRequest.getRetrieveHeaders().add("Set-Cookie");
		

		RestApiTaskListener<AuthenticationToken> listener = new RestApiTaskListener<AuthenticationToken>() {

			@Override
			public void onRestApiTaskCompleted(
					RestResponse<AuthenticationToken> restResponse) {
				if (apiListener != null) {
					if (restResponse != null && restResponse.getObject() != null) {
						// The cookie and sync time are stored only when response headers arrive.
						// The token is cached regardless, so without headers the next call
						// authenticates again.
						if(restResponse.getResponseHeaders()!=null && !restResponse.getResponseHeaders().isEmpty()){
							List<String> cookies=(List<String>)restResponse.getResponseHeaders().get("Set-Cookie");
							
							AppSingleton.getInstance().getSettingsManager().setVitalwareCookie(cookies);
							AppSingleton.getInstance().getSettingsManager().setVitalwareCookieSyncTime(new Date().getTime());
						}
						
						cachedToken = restResponse.getObject();
						apiListener.receivedApiAuhorization(cachedToken);
					} else {
						// A response without a body is reported through receivedError.
						apiListener.receivedError(new Exception("No AuthenticationToken received from server."));
					}
				}
			}

			@Override
			public void onRestApiTaskFailed(Exception exp) {
				if (apiListener != null) {
					apiListener.receivedError(exp);
				}
			}
		};

		RestApiTask<AuthenticationToken> restApiTask = new RestApiTask<AuthenticationToken>(
				listener);
		// Returns at once; results arrive only through the listener.
		restApiTask.execute(restRequest);
	}
	
	/** Synchronous method to retrieve a SherpaSearch.
	 * Blocks until authentication and then the search have finished, or until each wait times out.
	 * 
	 * @param conceptSearch - ConceptSearch object with the search parameter values
	 * @param searchContext - Context object
	 * @param loadTimeout   - Timeout for each of the two waits, in milliseconds
	 * @return List<ConceptType> - result of the seach
	 * @throws Exception when interrupted while waiting.
	 */
	public static List<ConceptType> getSherpaSearch(final ConceptSearch conceptSearch, final Context searchContext, final Long loadTimeout) throws Exception {
		
		
		// Filled by the search callback and returned after the wait.
		final List<ConceptType> finalList = new ArrayList<>();
		// One latch per phase: authentication, then the search itself.
		final CountDownLatch authenticationObjectLatch = new CountDownLatch(1);
		final CountDownLatch listConceptTypeLatch = new CountDownLatch(1);
		
		getApiAuthorizationAsyn(new VitalwareApiListener() {
			
			@Override
			public void receivedApiAuhorization(AuthenticationToken authenticationToken) {
				authenticationObjectLatch.countDown();
			}
			
			@Override
			public void receivedError(Exception exp) {
				exp.printStackTrace();
				// Errors also release the latch, so the search still runs after failed
				// authentication, with whatever cookie is stored.
				authenticationObjectLatch.countDown();
			}
		}, searchContext);
		
		// The await result is ignored, so on timeout the search is sent anyway. With a cached
		// token the latch is already released and this returns at once.
		authenticationObjectLatch.await(loadTimeout, TimeUnit.MILLISECONDS);
		runSherpaSearchAsyn(conceptSearch, new VitalwareApiListener() {
			
			@Override
			public void receivedError(Exception exp) {
				exp.printStackTrace();
				listConceptTypeLatch.countDown();
			}
			
			@Override
			public void receivedSherpaSearch(ConceptSearchResult conceptSearchResult) {
				// Results are kept only when the first message equals exactly "Search executed
				// succesfully". Any other text leaves the list empty.
				if(conceptSearchResult != null 
						&& ((SherpaMessage) conceptSearchResult.getResult().getMessages().get(0)).getMessage().equals("Search executed succesfully")){
					finalList.addAll(conceptSearchResult.getResult().getResults().getSelectedConcepts().getConceptType());
				}
				listConceptTypeLatch.countDown();
			}
		}, searchContext);
		// The list is empty when the search fails or gets no answer within loadTimeout.
		listConceptTypeLatch.await(loadTimeout, TimeUnit.MILLISECONDS);
	
		return finalList;
	}
	
	/**
	 * Synchronous method to retrieve a SherpaSearchSuggestion.
	 * Blocks until authentication and then the suggestion request have finished, or until each wait times out.
	 * 
	 * @param word - String with the word that will be used to search
	 * @param searchContext - Context object
	 * @param loadTimeout - Timeout for each of the two waits, in milliseconds
	 * @return List<Concept> - result of the search
	 * @throws Exception - when interrupted while waiting
	 */
	public static List<Concept> getSherpaSuggestion(final String word, final Context searchContext, final Long loadTimeout) throws Exception {
		
		
		final List<Concept> finalList = new ArrayList<>();
		final CountDownLatch authenticationObjectLatch = new CountDownLatch(1);
		final CountDownLatch listConceptTypeLatch = new CountDownLatch(1);
		
		getApiAuthorizationAsyn(new VitalwareApiListener() {
			
			@Override
			public void receivedApiAuhorization(AuthenticationToken authenticationToken) {
				authenticationObjectLatch.countDown();
			}
			
			@Override
			public void receivedError(Exception exp) {
				exp.printStackTrace();
				authenticationObjectLatch.countDown();
			}
		}, searchContext);
		
		// As in getSherpaSearch, this proceeds after a timeout or an authentication error.
		authenticationObjectLatch.await(loadTimeout, TimeUnit.MILLISECONDS);
		SearchSuggestion suggestion = new SearchSuggestion();
		suggestion.setWord(word);
		getSherpaSuggestionAsyn(suggestion, new VitalwareApiListener() {
			
			@Override
			public void receivedSherpaSuggestion(SearchSuggestionResult searchSuggestionResult) {
				 // Unlike the search, every returned suggestion is kept without checking a
				 // message.
				 finalList.addAll(searchSuggestionResult.getResult());
				listConceptTypeLatch.countDown();
			}

			@Override
			public void receivedError(Exception exp) {
				exp.printStackTrace();
				listConceptTypeLatch.countDown();
			}
		}, searchContext);
		// With no answer within loadTimeout, the returned list is empty.
		listConceptTypeLatch.await(loadTimeout, TimeUnit.MILLISECONDS);

		return finalList;
	}
	
	/**
	 * Method that performs a search suggestion request with the vitalware server
	 * When the request is executed correctly the callback method "receivedSherpaSuggestion" is called
	 * and the SearchSuggestionResult object is returned
	 * When the request has an error, the "receivedError" is called with the exception of the error
	 * @param suggestion - SearchSuggestion object with the search suggestion parameters to apply
	 * @param apiListener - VtalwareApiListener object with the callback methods
	 * @param context - Context object
	 */
	public static void	getSherpaSuggestionAsyn(SearchSuggestion suggestion, final VitalwareApiListener apiListener, final Context context) {
		RestRequest request = new RestRequest();
		request.setHttpAction(ApiConstants.HttpAction.POST);
		request.setObjectToSend(suggestion);
		request.setObjectToReceiveType(SearchSuggestionResult.class);
		request.setRequestUrl(ApiConstants.VITALWARE_SERVER_URL
				+ ApiConstants.SHERPA_SUGGESTION_END_POINT);

		request.setPostHeaders(new HashMap<>());
		request.getPostHeaders().put("Cookie", AppSingleton.getInstance().getSettingsManager().getVitalwareCookie());
		
		RestApiTaskListener<SearchSuggestionResult> listener = new RestApiTaskListener<SearchSuggestionResult>() {

			@Override
			public void onRestApiTaskCompleted(RestResponse<SearchSuggestionResult> restResponse) {
				if (apiListener != null) {
					if (restResponse != null && restResponse.getObject() != null) {
						apiListener.receivedSherpaSuggestion(restResponse.getObject());
						
					}else {
						// A response without a body is reported through receivedError.
						apiListener.receivedError(new Exception("No AuthenticationToken received from server."));
					}
				}
			}

			@Override
			public void onRestApiTaskFailed(Exception exp) {
				if (apiListener != null) {
					apiListener.receivedError(exp);
				}		
			}
		};
			
		RestApiTask<SearchSuggestionResult> restApiTask = new RestApiTask<SearchSuggestionResult>(listener);
		restApiTask.execute(request);
	}
		
	/**
	 * Method that performs a search request with the vitalware server
	 * When the request is executed correctly the callback method "receivedSherpaSearch" is called
	 * and the ConceptSearchResult object is returned
	 * When the request has an error, the "receivedError" is called with the exception of the error
	 * @param conceptSearch -ConceptSearch Object with the parameters of the search to apply
	 * @param apiListener - VitalwareApiListener object
	 * @param context - Context Object
	 */
	public static void runSherpaSearchAsyn(final ConceptSearch conceptSearch,	final VitalwareApiListener apiListener, final Context context) {
		RestRequest restRequest = new RestRequest();
		restRequest.setHttpAction(ApiConstants.HttpAction.POST);
		restRequest.setObjectToSend(conceptSearch);
		restRequest.setObjectToReceiveType(ConceptSearchResult.class);
		restRequest.setRequestUrl(ApiConstants.VITALWARE_SERVER_URL
				+ ApiConstants.SHERPA_SEARCH_END_POINT);
		
		restRequest.setPostHeaders(new HashMap<>());
		restRequest.getPostHeaders().put("Cookie", AppSingleton.getInstance().getSettingsManager().getVitalwareCookie());

		RestApiTaskListener<ConceptSearchResult> listener = new RestApiTaskListener<ConceptSearchResult>() {

			@Override
			public void onRestApiTaskCompleted(
					RestResponse<ConceptSearchResult> restResponse) {
				if (apiListener != null) {
					if (restResponse != null && restResponse.getObject() != null) {
						apiListener.receivedSherpaSearch(restResponse.getObject());
					} else {
						apiListener.receivedError(new Exception(
								"No AuthenticationToken received from server."));
					}
				}
			}

			@Override
			public void onRestApiTaskFailed(Exception exp) {
				if (apiListener != null) {
					apiListener.receivedError(exp);
				}
			}
		};

		RestApiTask<ConceptSearchResult> restApiTask = new RestApiTask<ConceptSearchResult>(
				listener);
		restApiTask.execute(restRequest);
	}
}
