/*
 * Holds the Vitalware server base address, the endpoint paths that requests append to it, and the
 * HTTP verbs a request may use.
 */
package com.renvorio.mdcoder.vitalware;

public class ApiConstants {	
	/**
	 * Not final, so the base can be reassigned at runtime before requests join it with an
	 * endpoint.
	 */
	public static String VITALWARE_SERVER_URL = "https://api.vitalware.com";

	public static final String AUTHORIZATION_END_POINT = "/Authenticate/keycredentials.json";
	
	public static final String SHERPA_SEARCH_END_POINT = "/json/reply/SherpaSearch";
	
	public static final String SESSION_CHECK_END_POINT = "CheckSession.json";
	
	public static final String SHERPA_SUGGESTION_END_POINT = "/json/reply/SherpaSearchSuggestions";
	
	public enum HttpAction {
		GET, POST, DELETE
	}
}
