/*
 * Adapts a remote JSON-RPC message service to the app's callback-based interface. Each void
 * operation that takes a callback starts a ThreadHelperUtil whose run body calls a matching
 * synchronous method. That method builds a fresh proxy through createService and makes one remote
 * call. On an exception, most of these methods pass the error to DataHelpers.reportMessageError
 * and return null or false. The run body then gives that value to the matching
 * MessageWebServiceCallback method when a callback was supplied. setSettingsManager must be called
 * before any remote operation, because createService reads the server URL from it on every call.
 */
package com.meltenix.mdchatter.remotting;

import android.annotation.SuppressLint;

import app.util.DataHelpers;

import com.googlecode.jsonrpc4j.JsonRpcHttpClient;
import com.googlecode.jsonrpc4j.ProxyUtil;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.ThreadHelperUtil;
import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.MessageRecipient;
import com.meltenix.mdchatter.dao.model.User;
import com.zentedor.mdcoder.util.Log;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Android lint warns when SimpleDateFormat is built without an explicit Locale; both date helpers
 * below use the device's default locale, so names of months or days follow the device language.
 */
@SuppressLint("SimpleDateFormat")
public class MessageServiceIntegrationImpl implements MessageServiceIntegration {
	/**
	 * Stays null until the first createService call that gets past the empty-URL check, then holds
	 * the last endpoint built; reportError reads it for its plain HTTP probe.
	 */
	public String endpointUrl;
	/**
	 * createService dereferences this with no null check, so it must be set before any remote
	 * call; if it is null, the resulting exception is caught by the calling method and reported
	 * like any other failure.
	 */
	public SettingsManager settingsManager;
	/**
	 * Only the getter and setter touch this field; every remote method takes its own
	 * authorizationKey parameter, which shadows it, so storing a key here does not change what is
	 * sent.
	 */
	public String authorizationKey = "";
	/**
	 * Held for callers through getReceivers and setReceivers; no remote call reads it.
	 */
	public List<User> receivers = new ArrayList<User>();
	/**
	 * Held only for getReplyMessage and setReplyMessage; none of the remote calls use it.
	 */
	public Message replyMessage;
	
	/**
	 * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
	 * concurrent callers; for example, pattern "HH:mm" with a time of five past nine in the
	 * morning gives "09:05", and an invalid pattern makes the constructor throw
	 * IllegalArgumentException.
	 */
	public static String formatDate(Date date, String format) {
		final String result;

		DateFormat simpleDateFormat = new SimpleDateFormat(format);
		result = simpleDateFormat.format(date);
		return result;
	}

	/**
	 * Returns null instead of throwing when the text does not match, so callers must check for
	 * null; DateFormat.parse reads from the start and may stop early, so "09:05 extra" parses with
	 * "HH:mm" while "x09:05" yields null.
	 */
	public static Date parseDate(String date, String format) {
		final Date result;

		DateFormat simpleDateFormat = new SimpleDateFormat(format);
		try {
			result = simpleDateFormat.parse(date);
		} catch (ParseException e) {
			return null;
		}
		return result;
	}

	/**
	 * Reports through archiveConversationResult with a null id, the same callback used for a
	 * single conversation, so the null id is what marks the all-messages case.
	 */
	@Override
	public void archiveAllMessagesForUserOrUsers(final String authorizationKey,
			final boolean should_archive,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = archiveAllMessagesForUsers(authorizationKey, should_archive, callback);
				if (callback != null) {
					callback.archiveConversationResult(null, result);
				}
			}
		}.start();
	}
	
	/**
	 * Echoes conversationUserId back with the result so the callback can tell which conversation
	 * the outcome belongs to.
	 */
	@Override
	public void archiveConversationForUserOrUsers(final String authorizationKey,
			final Long conversationUserId, final boolean should_archive,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = archiveConversationForUsers(authorizationKey, conversationUserId, should_archive, callback);
				if (callback != null) {
					callback.archiveConversationResult(conversationUserId, result);
				}
			}
		}.start();
	}
	
	/**
	 * The messageId is passed back to archiveMessageResult along with the success flag.
	 */
	@Override
	public void archiveMessageForUserOrUsers(final String authorizationKey,
			final Long messageId, final boolean should_archive,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = archiveMessageForUsers(authorizationKey, messageId, should_archive, callback);
				if (callback != null) {
					callback.archiveMessageResult(messageId, result);
				}
			}
		}.start();
	}
	
	/**
	 * The result is the server's own boolean, or false after a failure, so the callback cannot
	 * tell a refused confirmation from a failed call.
	 */
	@Override
	public void confirmFriendRequest(final String authorizationKey,
			final Long friendRequestId,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = confirmFriendRequestForUser(authorizationKey, friendRequestId, callback);
				if (callback != null) {
					callback.confirmFriendRequestResult(friendRequestId, result);
				}
			}
		}.start();
	}
	
	/**
	 * Takes a login and password rather than a key; the returned key, or null on failure, only
	 * reaches the callback and is not stored in the authorizationKey field.
	 */
	@Override
	public void getAuthorizationKey(final String login,
			final String password, final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				String result = getLoginAuthorizationKey(login, password, callback);
				if (callback != null) {
					callback.getAuthorizationKeyResult(result);
				}
			}
		}.start();
	}

	/**
	 * A failed call yields null rather than an empty list, so the callback can tell failure apart
	 * from having no contacts.
	 */
	@Override
	public void getContacts(final String authorizationKey,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				List<User> result = getContacts2(authorizationKey, callback);
				if (callback != null) {
					callback.getContactsResult(result);
				}
			}
		}.start();
	}

	/**
	 * sinceDate is forwarded as text without being parsed here.
	 */
	@Override
	public void getConversation(final String authorizationKey,
			final Long conversationUserId, final String sinceDate,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				List<Message> result = getConversationLastModified2(authorizationKey, conversationUserId, sinceDate, callback);
				if (callback != null) {
					callback.getConversationResult(result);
				}
			}
		}.start();
	}

	/**
	 * Passes null for the service's second argument and asks for every conversation changed since
	 * sinceDate, not just one user's.
	 */
	@Override
	public void getConversations(final String authorizationKey,
			final String sinceDate, final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				List<Message> result = getConversationsLastModified2(authorizationKey, null, sinceDate, callback);
				if (callback != null) {
					callback.getConversationsResult(result);
				}
			}
		}.start();
	}
	
	/**
	 * The token string, or null after a failure, goes to getExpirableSecurityTokenResult.
	 */
	@Override
	public void getExpirableSecurityToken(final String authorizationKey,
			final Long conversationUserId,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				String result = getExpirableSecurityToken2(authorizationKey, conversationUserId, callback);
				if (callback != null) {
					callback.getExpirableSecurityTokenResult(result);
				}
			}
		}.start();
	}

	/**
	 * A failure delivers a null Long rather than zero, so unboxing it without a check throws
	 * NullPointerException.
	 */
	@Override
	public void getFriendInvitationsCount(final String authorizationKey,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				Long result = fetchFriendRequestCount(authorizationKey, callback);
				if (callback != null) {
					callback.getFriendInvitationsCountResult(result);
				}
			}
		}.start();
	}

	/**
	 * Pending requests arrive as FriendRequestRecipient entries, or as null when the call failed.
	 */
	@Override
	public void getFriendRequests(final String authorizationKey,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				List<FriendRequestRecipient> result = getFriendRequests2(authorizationKey, callback);
				if (callback != null) {
					callback.getFriendRequestsResult(result);
				}
			}
		}.start();
	}

	/**
	 * Message groups are returned by the service as User objects.
	 */
	@Override
	public void getMessageGroups(final String authorizationKey,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				List<User> result = getMessageGroups2(authorizationKey, callback);
				if (callback != null) {
					callback.getMessageGroupsResult(result);
				}
			}
		}.start();
	}

	/**
	 * Returns the stored list reference itself, so changes made by the caller show up here too.
	 */
	@Override
	public List<User> getReceivers() {
		return receivers;
	}
	
	/**
	 * Runs getUsers2, which calls the service's getUsers.
	 */
	@Override
	public void getReceivingUsers(final String authorizationKey,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				List<User> result = getUsers2(authorizationKey, callback);
				if (callback != null) {
					callback.getReceivingUsersResult(result);
				}
			}
		}.start();
	}

	/**
	 * getMyUserProfile also sends the registration id held in the settings manager, so that
	 * manager must be set.
	 */
	@Override
	public void getRemoteUserProfile(final String authorizationKey,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				User result = getMyUserProfile(authorizationKey, callback);
				if (callback != null) {
					callback.getRemoteUserProfileResult(result);
				}
			}
		}.start();
	}
	
	@Override
	public Message getReplyMessage() {
		return replyMessage;
	}

	public SettingsManager getSettingsManager() {
		return settingsManager;
	}

	@Override
	public String getTheAuthorizationKey() {
		return authorizationKey;
	}

	/**
	 * Looks up the members of one message group by its id; the result is null on failure.
	 */
	@Override
	public void getUsersForMessageGroup(final String authorizationKey,
			final Long messageGroupId, final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				List<User> result = getUsersForGroupMessage(authorizationKey, messageGroupId, callback);
				if (callback != null) {
					callback.getUsersForMessageGroupResult(result);
				}
			}
		}.start();
	}

	/**
	 * Looks up the users tied to a single message; the result is null on failure.
	 */
	@Override
	public void getUsersForMessageId(final String authorizationKey,
			final Long messageId, final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				List<User> result = getUsersForMessageIdList(authorizationKey, messageId, callback);
				if (callback != null) {
					callback.getUsersForMessageIdResult(result);
				}
			}
		}.start();
	}
	
	/**
	 * The server's boolean, or false on failure, is reported with the friendRequestId.
	 */
	@Override
	public void ignoreFriendRequest(final String authorizationKey,
			final Long friendRequestId,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = doIgnoreFriendRequest(authorizationKey, friendRequestId, callback);
				if (callback != null) {
					callback.ignoreFriendRequestResult(friendRequestId, result);
				}
			}
		}.start();
	}
	
	/**
	 * Releasing the key on the server does not clear the authorizationKey field of this instance.
	 */
	@Override
	public void releaseAuthorizationKey(final String authorizationKey,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = doReleaseAuthorizationKey(authorizationKey, callback);
				if (callback != null) {
					callback.releaseAuthorizationKeyResult(result);
				}
			}
		}.start();
	}

	/**
	 * removeAllMessagesForUsers takes no callback, so a failure here is only logged and never
	 * reaches DataHelpers.reportMessageError; the callback just sees false with a null
	 * conversation id.
	 */
	@Override
	public void removeAllMessagesForUserOrUsers(final String authorizationKey,
			final boolean should_delete,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = removeAllMessagesForUsers(authorizationKey, should_delete);
				if (callback != null) {
					callback.deleteConversationResult(null, result);
				}
			}
		}.start();
	}
	
	/**
	 * Reports through deleteConversationResult with the conversation id, the same callback the
	 * remove-all path uses with a null id.
	 */
	@Override
	public void removeConversationForUserOrUsers(final String authorizationKey,
			final Long conversationUserId, final boolean should_delete,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = removeConversationForUsers(authorizationKey, conversationUserId, should_delete, callback);
				if (callback != null) {
					callback.deleteConversationResult(conversationUserId, result);
				}
			}
		}.start();
	}
	
	/**
	 * The friendRequestId is what is sent to the service's removeFriend call.
	 */
	@Override
	public void removeFriendRequest(final String authorizationKey,
			final Long friendRequestId,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = removeFriend2(authorizationKey, friendRequestId, callback);
				if (callback != null) {
					callback.removeFriendRequestResult(friendRequestId, result);
				}
			}
		}.start();
	}

	/**
	 * The messageId is echoed to deleteMessageResult.
	 */
	@Override
	public void removeMessageForUserOrUsers(final String authorizationKey,
			final Long messageId, final boolean should_delete,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = removeMessageForUsers(authorizationKey, messageId, should_delete, callback);
				if (callback != null) {
					callback.deleteMessageResult(messageId, result);
				}
			}
		}.start();
	}

	/**
	 * The server's boolean is passed through as the result, or false on failure.
	 */
	@Override
	public void removeMessageGroup(final String authorizationKey,
			final Long messageGroupId, final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = removeMessageGroupForUser(authorizationKey, messageGroupId, callback);
				if (callback != null) {
					callback.removeMessageGroupResult(messageGroupId, result);
				}
			}
		}.start();
	}
	
	// Probes the server; reports the given message if reachable, else the failure's message.
	public String reportError(MessageWebServiceCallback callback, String applicationErrorMessage) {
		// createService runs inside the try, so an empty URL or a missing settings manager goes
		// straight to the catch and is reported instead of the given message.
		try {
			MessageWebService service = createService();
			// With both a callback and a proxy, a JSON-RPC echo round trip checks the server;
			// otherwise it falls back to a plain HTTP connection to endpointUrl. When
			// createService returned null, endpointUrl already holds the malformed text, so new
			// URL throws again and the catch reports that.
			if(callback != null && service != null){
				service.getEchoTest("echo");
			} 
			else {
				HttpURLConnection connection = (HttpURLConnection)new URL(endpointUrl).openConnection();
				try {
					// Only a thrown exception decides the outcome; an HTTP error status does not
					// by itself reach the catch.
					connection.connect();
					String responseStatus = connection.getResponseCode() + " : " + connection.getResponseMessage();
				} finally {
					// Runs in finally so the connection is released even when reading the status
					// throws.
					connection.disconnect();
				}
			}
		} catch(Exception error) {
			// Throwable.getMessage may be null, in which case null is both sent to the callback
			// and returned.
			String errorMessage = error.getMessage();
			if(callback != null){
				callback.errorReporterResultWork(errorMessage);
			}
			return errorMessage;
		}
		// Reached only when the probe raised nothing, meaning the server answered, so the caller's
		// own message is reported.
		if(callback != null){
			callback.errorReporterResultWork(applicationErrorMessage);
		}
		return applicationErrorMessage;
	}

	/**
	 * userIds is sent as the group's member list; the callback receives the group the server
	 * returns, or null on failure.
	 */
	@Override
	public void saveOrUpdateMessageGroup(final String authorizationKey,
			final User messageGroup, final List<Long> userIds,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				User result = saveOrUpdateGroupMessage(authorizationKey, messageGroup, userIds, callback);
				if (callback != null) {
					callback.saveOrUpdateMessageGroupResult(result);
				}
			}
		}.start();
	}

	/**
	 * criteria is forwarded as-is; matches come back as a User list, or null on failure.
	 */
	@Override
	public void searchForFriends(final String authorizationKey,
			final String criteria, final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				List<User> result = searchForFriendsList(authorizationKey, criteria, callback);
				if (callback != null) {
					callback.searchForFriendsResult(result);
				}
			}
		}.start();
	}

	/**
	 * sendFriendRequestToUsers takes no callback, so failures are only logged and the callback
	 * just receives null.
	 */
	@Override
	public void sendFriendRequest(final String authorizationKey,
			final String invitationMessage, final List<Long> userIds, final List<String> emails,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				FriendRequest result = sendFriendRequestToUsers(authorizationKey, invitationMessage, userIds, emails);
				if (callback != null) {
					callback.sendFriendRequestResult(result);
				}
			}
		}.start();
	}

	/**
	 * Sends one message to a list of recipient ids.
	 */
	@Override
	public void sendNewMessage(final String authorizationKey,
			final String messageBody, final List<Long> recipientIdList,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				Message result = sendMessageToRecipients(authorizationKey, messageBody, recipientIdList, callback);
				if (callback != null) {
					callback.sendNewMessageResult(result);
				}
			}
		}.start();
	}

	/**
	 * Uses the same sendNewMessageResult callback as a normal message, so the callback cannot tell
	 * that the message was urgent.
	 */
	@Override
	public void sendNewUrgentMessage(final String authorizationKey,
			final String messageBody, final List<Long> recipientIdList,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				Message result = sendUrgentMessageToRecipients(authorizationKey, messageBody, recipientIdList, callback);
				if (callback != null) {
					callback.sendNewMessageResult(result);
				}
			}
		}.start();
	}

	/**
	 * The DeviceToken the server returns, or null on failure, goes to sendRegistrationTokenResult.
	 */
	@Override
	public void sendRegistrationToken(final String authorizationKey,
			final String tokenString, final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				DeviceToken result = registerDeviceToken(authorizationKey, tokenString, callback);
				if (callback != null) {
					callback.sendRegistrationTokenResult(result);
				}
			}
		}.start();
	}

	/**
	 * Sends to a single recipient id, not a list.
	 */
	@Override
	public void sendReplyMessage(final String authorizationKey,
			final String messageBody, final Long recipientId,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				Message result = sendMessageToRecipient(authorizationKey, messageBody, recipientId, callback);
				if (callback != null) {
					callback.sendReplyMessageResult(result);
				}
			}
		}.start();
	}

	/**
	 * Shares sendReplyMessageResult with the ordinary reply, so urgency is not visible in the
	 * callback.
	 */
	@Override
	public void sendUrgentReplyMessage(final String authorizationKey,
			final String messageBody, final Long recipientId,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				Message result = sendUrgentMessageToRecipient(authorizationKey, messageBody, recipientId, callback);
				if (callback != null) {
					callback.sendReplyMessageResult(result);
				}
			}
		}.start();
	}
	
	/**
	 * This callback takes the result first and the messageId second, the reverse of the other
	 * callbacks that echo an id.
	 */
	@Override
	public void setReadMessage(final String authorizationKey,
			final Long messageId, final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = setMessageRead(authorizationKey, messageId, callback);
				if (callback != null) {
					callback.setReadMessageResult(result, messageId);
				}
			}
		}.start();
	}

	/**
	 * Stores the given reference as-is; null is accepted and later returned by getReceivers.
	 */
	@Override
	public void setReceivers(List<User> userList) {
		receivers = userList;
	}

	@Override
	public void setReplyMessage(Message replyMessage) {
		this.replyMessage = replyMessage;
	}
	
	@Override
	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}
	
	/**
	 * None of the remote calls read the stored key; each one sends the key passed to it.
	 */
	@Override
	public void setTheAuthorizationKey(String authorizationKey) {
		this.authorizationKey = authorizationKey;
	}

	/**
	 * The callback receives the profile the server saved, or null on failure.
	 */
	@Override
	public void updateRemoteUserProfile(final String authorizationKey,
			final User user, final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				User result = saveOrUpdateUserProfile(authorizationKey, user, callback);
				if (callback != null) {
					callback.updateRemoteUserProfileResult(result);
				}
			}
		}.start();
	}
	
	/**
	 * The key is checked together with the login and password; false covers both a rejected key
	 * and a failed call.
	 */
	@Override
	public void validAuthorizationKey(final String authorizationKey,
			final String login, final String password, final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = isValidAuthorizationKey(authorizationKey, login, password, callback);
				if (callback != null) {
					callback.validAuthorizationKeyResult(result);
				}
			}
		}.start();
	}
	
	/**
	 * Success means only that the remote call returned without an exception; the flag starts true
	 * and is cleared only in the catch.
	 */
	public final boolean archiveAllMessagesForUsers(String authorizationKey,
			boolean should_archive, MessageWebServiceCallback callback) {
		boolean isSuccess = true;
		try {
			createService().archiveAllMessagesForUserOrUsers(authorizationKey, should_archive);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Archives a single conversation and reports success the same way: true unless the call threw.
	 */
	public final boolean archiveConversationForUsers(String authorizationKey,
			Long conversationUserId, boolean should_archive, MessageWebServiceCallback callback) {
		boolean isSuccess = true;
		try {
			createService().archiveConversationForUserOrUsers(authorizationKey, conversationUserId, should_archive);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * Applies the archive flag to one message; any exception, including a missing server URL,
	 * gives false.
	 */
	public final boolean archiveMessageForUsers(String authorizationKey,
			Long messageId, boolean should_archive, MessageWebServiceCallback callback) {
		boolean isSuccess = true;
		try {
			createService().archiveMessageForUserOrUsers(authorizationKey, messageId, should_archive);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * Returns the server's answer directly, so false can mean either a refusal or a failure.
	 */
	public final boolean confirmFriendRequestForUser(String authorizationKey, Long friendRequestId, MessageWebServiceCallback callback) {
		try {
			return createService().confirmFriendRequest(authorizationKey, friendRequestId);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return false;
		}
	}
	
	/**
	 * Builds a new client and proxy on every call, keeping no connection state, so a changed
	 * server URL in the settings applies to the next operation.
	 */
	public final MessageWebService createService() throws Exception {
		final MessageWebService service;
		String tempUrl = settingsManager.getChatterServerUrl();
		// An empty configured URL fails fast with a plain Exception, which the calling method's
		// catch routes to error reporting.
		if(StringUtil.isEmpty(tempUrl)){
			throw new Exception("Invalid Server URL specified.");
		}
		// Assigned before the URL is validated, so even a malformed endpoint is left in this field
		// for reportError.
		endpointUrl = DataHelpers.concatTwo(tempUrl, "/remoting/MessageWebService");
		JsonRpcHttpClient client;
		try {
			client = new JsonRpcHttpClient(new URL(endpointUrl));
		} catch (MalformedURLException e) {
			Log.debug(e.toString());
			return null;
		}
		// jsonrpc4j's proxy turns each MessageWebService method call into a JSON-RPC request sent
		// through the client, using this class's loader to define the proxy.
		service = ProxyUtil.createClientProxy(MessageServiceIntegrationImpl.class.getClassLoader(), MessageWebService.class, client);
		return service;
	}

	/**
	 * Returns the user object the server saved, or null after reporting the error.
	 */
	public final User saveOrUpdateUserProfile(String authorizationKey, User user, MessageWebServiceCallback callback) {
		try {
			return createService().saveOrUpdateUser(authorizationKey, user);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * Returns the server's boolean, or false on failure.
	 */
	public final boolean doIgnoreFriendRequest(String authorizationKey, Long friendRequestId, MessageWebServiceCallback callback) {
		try {
			return createService().ignoreFriendRequest(authorizationKey, friendRequestId);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return false;
		}
	}
	
	/**
	 * The release call returns nothing here, so true just means no exception was thrown.
	 */
	public final boolean doReleaseAuthorizationKey(String authorizationKey, MessageWebServiceCallback callback) {
		try {
			createService().releaseAuthorizationKey(authorizationKey);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return false;
		}
		return true;
	}
	
	/**
	 * Failures are only written to the debug log; nothing is passed to
	 * DataHelpers.reportMessageError.
	 */
	public final boolean removeAllMessagesForUsers(String authorizationKey, boolean should_delete) {
		try {
			createService().removeAllMessagesForUserOrUsers(authorizationKey, should_delete);
		} catch (Exception e) {
			Log.debug(e.toString());
			return false;
		}
		return true;
	}

	/**
	 * The delete flag is passed through, and true means the call completed without an exception.
	 */
	public final boolean removeConversationForUsers(String authorizationKey,
			Long conversationUserId, boolean should_delete, MessageWebServiceCallback callback) {
		try {
			createService().removeConversationForUserOrUsers(authorizationKey, conversationUserId, should_delete);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return false;
		}
		return true;
	}
	
	/**
	 * The friendRequestId is sent as the argument of the service's removeFriend method.
	 */
	public final boolean removeFriend2(String authorizationKey, Long friendRequestId, MessageWebServiceCallback callback) {
		try {
			return createService().removeFriend(authorizationKey, friendRequestId);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return false;
		}
	}
	
	/**
	 * Same pattern as conversation removal, applied to one message id.
	 */
	public final boolean removeMessageForUsers(String authorizationKey,
			Long messageId, boolean should_delete, MessageWebServiceCallback callback) {
		try {
			createService().removeMessageForUserOrUsers(authorizationKey, messageId, should_delete);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return false;
		}
		return true;
	}
	
	/**
	 * The server's boolean is returned as-is.
	 */
	public final boolean removeMessageGroupForUser(String authorizationKey, Long groupId, MessageWebServiceCallback callback) {
		try {
			return createService().removeMessageGroup(authorizationKey, groupId);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return false;
		}
	}
	
	/**
	 * A null return signals failure, distinct from an empty contact list.
	 */
	public final List<User> getContacts2(String authorizationKey, MessageWebServiceCallback callback) {
		try {
			return createService().getContacts(authorizationKey);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * The service takes sinceDate before conversationUserId, the reverse of this method's
	 * parameter order.
	 */
	public final List<Message> getConversationLastModified2(String authorizationKey,
			Long conversationUserId, String sinceDate, MessageWebServiceCallback callback) {
		try {
			return createService().getConversationLastModified(authorizationKey, sinceDate, conversationUserId);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}

	/**
	 * xml goes straight through to the service; getConversations always passes null here.
	 */
	public final List<Message> getConversationsLastModified2(String authorizationKey, String xml, String sinceDate, MessageWebServiceCallback callback) {
		try {
			return createService().getConversationsLastModified(authorizationKey, xml, sinceDate);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * Returns the token string, or null on failure.
	 */
	public final String getExpirableSecurityToken2(String authorizationKey,
			Long conversationUserId, MessageWebServiceCallback callback) {
		try {
			return createService().getExpirableSecurityToken(authorizationKey, conversationUserId);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}

	/**
	 * Returns the pending requests, or null on failure.
	 */
	public final List<FriendRequestRecipient> getFriendRequests2(String authorizationKey, MessageWebServiceCallback callback) {
		try {
			return createService().getFriendRequests(authorizationKey);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * Returns the groups as User objects, or null on failure.
	 */
	public final List<User> getMessageGroups2(String authorizationKey, MessageWebServiceCallback callback) {
		try {
			return createService().getMessageGroups(authorizationKey);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * The registration id is read from the settings at call time and sent together with the key.
	 */
	public final User getMyUserProfile(String authorizationKey, MessageWebServiceCallback callback) {
		try {
			return createService().getMyUserProfileSettings(authorizationKey, settingsManager.getGcmRegistrationId());
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * Calls the service's getUsers, returning null on failure.
	 */
	public final List<User> getUsers2(String authorizationKey, MessageWebServiceCallback callback) {
		try {
			return createService().getUsers(authorizationKey);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * Returns the group's members, or null on failure.
	 */
	public final List<User> getUsersForGroupMessage(String authorizationKey, Long groupId, MessageWebServiceCallback callback) {
		try {
			return createService().getUsersForMessageGroup(authorizationKey, groupId);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * Returns the users linked to the message, or null on failure.
	 */
	public final List<User> getUsersForMessageIdList(String authorizationKey, Long messageId, MessageWebServiceCallback callback) {
		try {
			return createService().getUsersForMessageId(authorizationKey, messageId);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * Uses the service's V2 login call; null means no key was obtained.
	 */
	public final String getLoginAuthorizationKey(String login, String password, MessageWebServiceCallback callback) {
		try {
			return createService().getLoginAuthorizationKeyV2(login, password);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * Uses the V2 check, which also takes the login and password.
	 */
	public final boolean isValidAuthorizationKey(String authorizationKey,
			String login, String password, MessageWebServiceCallback callback) {
		try {
			return createService().isValidAuthorizationKeyV2(authorizationKey, login, password);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return false;
		}
	}
	
	/**
	 * Returns the server's version of the group, or null on failure.
	 */
	public final User saveOrUpdateGroupMessage(String authorizationKey,
			User messageGroup, List<Long> userIds, MessageWebServiceCallback callback) {
		try {
			return createService().saveOrUpdateMessageGroup(authorizationKey, messageGroup, userIds);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}

	/**
	 * Returns the matching users, or null on failure.
	 */
	public final List<User> searchForFriendsList(
			String authorizationKey, String criteria, MessageWebServiceCallback callback) {
		try {
			return createService().searchForFriends(authorizationKey, criteria);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}

	/**
	 * The raw List parameters are passed unchecked; the service's third argument is always null,
	 * and failures are only logged.
	 */
	public final FriendRequest sendFriendRequestToUsers(String authorizationKey,
			String invitationMessage, List userIds, List emails) {
		try {
			return createService().sendFriendRequestToUsersByIds(authorizationKey, invitationMessage, null, userIds, emails);
		} catch (Exception e) {
			Log.debug(e.toString());
			return null;
		}
	}

	/**
	 * A single recipient goes in the last argument slot with the list slot null; the third
	 * argument is null in all four send methods.
	 */
	public final Message sendMessageToRecipient(String authorizationKey,
			String messageBody, Long recipientId,
			MessageWebServiceCallback callback) {
		try {
			return createService().sendMessageToUsersByIds(authorizationKey, messageBody, null, null, recipientId);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * The recipient list goes in the fourth slot and the single-id slot is null, the mirror of
	 * sendMessageToRecipient.
	 */
	public final Message sendMessageToRecipients(String authorizationKey, String messageBody,
			List<Long> recipientIdList, MessageWebServiceCallback callback) {
		try {
			return createService().sendMessageToUsersByIds(authorizationKey, messageBody, null, recipientIdList, null);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}

	/**
	 * Same argument layout as sendMessageToRecipient, but calls the urgent send method.
	 */
	public final Message sendUrgentMessageToRecipient(String authorizationKey,
			String messageBody, Long recipientId,
			MessageWebServiceCallback callback) {
		try {
			return createService().sendUrgentMessageToUsersByIds(authorizationKey, messageBody, null, null, recipientId);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * Same argument layout as sendMessageToRecipients, sent through the urgent method.
	 */
	public final Message sendUrgentMessageToRecipients(String authorizationKey, String messageBody,
			List<Long> recipientIdList, MessageWebServiceCallback callback) {
		try {
			return createService().sendUrgentMessageToUsersByIds(authorizationKey, messageBody, null, recipientIdList, null);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * The status is sent as the string form of MessageRecipient.READ_STATUS_READ; the server's
	 * boolean comes back as the result.
	 */
	public final boolean setMessageRead(String authorizationKey, Long messageId,
			MessageWebServiceCallback callback) {
		try {
			return createService().setMessageStatus(authorizationKey, messageId, MessageRecipient.READ_STATUS_READ.toString());
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return false;
		}
	}

	/**
	 * Two fixed strings follow the token; after a failure, control falls through to the return
	 * null below.
	 */
	public final DeviceToken registerDeviceToken(String authorizationKey, String gcmRegistrationToken,
			MessageWebServiceCallback callback) {
		try {
			return createService().registerNewDeviceToken(authorizationKey, gcmRegistrationToken, "Android", "MDCoder");
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
		}
		return null;
	}
	
	/**
	 * A failure returns null rather than zero.
	 */
	public final Long fetchFriendRequestCount(String authorizationKey, MessageWebServiceCallback callback) {
		try {
			return createService().getFriendRequestCount(authorizationKey);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return null;
		}
	}
	
	/**
	 * Asks the server to clear the user's portrait and returns its boolean, or false on failure.
	 */
	public final boolean resetUserPortrait(String authorizationKey, MessageWebServiceCallback callback) {
		try {
			return createService().clearMyPortrait(authorizationKey);
		} catch (Exception e) {
			DataHelpers.reportMessageError(e, this, callback);
			return false;
		}
	}

	/**
	 * Runs resetUserPortrait and gives its boolean to doResetUserPortraitResult.
	 */
	@Override
	public void doResetUserPortrait(final String authorizationKey,
			final MessageWebServiceCallback callback) {
		new ThreadHelperUtil() {
			@Override
			public void run() {
				boolean result = resetUserPortrait(authorizationKey, callback);
				if (callback != null) {
					callback.doResetUserPortraitResult(result);
				}
			}
		}.start();
	}

}
