/*
 * Declares the asynchronous side of the chat client. Each remote operation takes the endpoint
 * urlString and a MessageWebServiceCallback and returns nothing, so its outcome reaches the caller
 * only through the matching result method on that callback, as sendReplyMessage does through
 * sendReplyMessageResult. Implementations also hold state set through the setters here: the
 * settings manager, the current authorization key, the receiver list and the message being replied
 * to. That state stays on the instance, so values set once carry over to later calls on the same
 * object.
 */
package com.meltenix.mdchatter.remotting;

import com.renvorio.mdcoder.dao.SettingsManager;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.User;

import java.util.List;

public interface MessageServiceIntegration {
	public void setSettingsManager(SettingsManager settingsManager);
	/**
	 * Stores a key locally, while getAuthorizationKey takes a url and login email and reports a
	 * String through getAuthorizationKeyResult.
	 */
	public void setTheAuthorizationKey(String theAuthorizationKey);
	public String getTheAuthorizationKey();
	public List<User> getReceivers();
	public void setReceivers(List<User> receivers);
	public Message getReplyMessage();
	public void setReplyMessage(Message replyMessage);
	/**
	 * The archive and remove variants share the forUsers flag. Where a variant takes an id, the
	 * callback result carries that id back, as archiveMessageResult(messageId, result) does, so
	 * answers can be matched to items.
	 */
	public void archiveAllMessagesForUserOrUsers(String urlString, boolean forUsers, MessageWebServiceCallback callback);
	public void archiveConversationForUserOrUsers(String urlString, Long conversationId, boolean forUsers, MessageWebServiceCallback callback);
	public void archiveMessageForUserOrUsers(String urlString, Long messageId, boolean forUsers, MessageWebServiceCallback callback);
	public void confirmFriendRequest(String urlString, Long friendRequestId, MessageWebServiceCallback callback);
	public void doResetUserPortrait(String urlString, MessageWebServiceCallback callback);
	public void getAuthorizationKey(String urlString, String loginEmail, MessageWebServiceCallback callback);
	public void getContacts(String urlString, MessageWebServiceCallback callback);
	public void getConversation(String urlString, Long conversationId, String lastModified, MessageWebServiceCallback callback);
	public void getConversations(String urlString, String lastModified, MessageWebServiceCallback callback);
	public void getExpirableSecurityToken(String urlString, Long userId, MessageWebServiceCallback callback);
	public void getFriendInvitationsCount(String urlString, MessageWebServiceCallback callback);
	public void getFriendRequests(String urlString, MessageWebServiceCallback callback);
	public void getMessageGroups(String urlString, MessageWebServiceCallback callback);
	public void getReceivingUsers(String urlString, MessageWebServiceCallback callback);
	public void getRemoteUserProfile(String urlString, MessageWebServiceCallback callback);
	public void getUsersForMessageGroup(String urlString, Long messageGroupId, MessageWebServiceCallback callback);
	public void getUsersForMessageId(String urlString, Long messageId, MessageWebServiceCallback callback);
	public void ignoreFriendRequest(String urlString, Long friendRequestId, MessageWebServiceCallback callback);
	public void releaseAuthorizationKey(String urlString, MessageWebServiceCallback callback);
	public void removeAllMessagesForUserOrUsers(String urlString, boolean forUsers,	MessageWebServiceCallback callback);
	public void removeConversationForUserOrUsers(String urlString, Long conversationId, boolean forUsers, MessageWebServiceCallback callback);
	public void removeFriendRequest(String urlString, Long friendRequestId, MessageWebServiceCallback callback);
	public void removeMessageForUserOrUsers(String urlString, Long messageId, boolean forUsers, MessageWebServiceCallback callback);
	public void removeMessageGroup(String urlString, Long messageGroupId, MessageWebServiceCallback callback);
	/**
	 * messageGroup is typed User, the same type that getMessageGroupsResult and
	 * saveOrUpdateMessageGroupResult use for groups; usersInGroup holds member ids.
	 */
	public void saveOrUpdateMessageGroup(String urlString, User messageGroup, List<Long> usersInGroup, MessageWebServiceCallback callback);
	public void sendRegistrationToken(String urlString, String deviceToken, MessageWebServiceCallback callback);
	public void searchForFriends(String urlString, String queryString, MessageWebServiceCallback callback);
	/**
	 * Unlike the other send methods, this one takes free-form addresses beside user ids, like
	 * sendFriendRequestToUsersByIds in MessageWebService.
	 */
	public void sendFriendRequest(String urlString, String postParams, List<Long> destinationUserIds, List<String> addresses, MessageWebServiceCallback callback);
	public void sendNewMessage(String urlString, String postParams, List<Long> destinationUserIds, MessageWebServiceCallback callback);
	public void sendNewUrgentMessage(String urlString, String postParams, List<Long> destinationUserIds, MessageWebServiceCallback callback);
	/**
	 * Reply variants take a parentMessageId instead of a list of recipient ids.
	 */
	public void sendReplyMessage(String urlString, String postParams, Long parentMessageId, MessageWebServiceCallback callback);
	public void sendUrgentReplyMessage(String urlString, String postParams, Long parentMessageId, MessageWebServiceCallback callback);
	public void setReadMessage(String urlString, Long messageId, MessageWebServiceCallback callback);
	public void updateRemoteUserProfile(String urlString, User postParams, MessageWebServiceCallback callback);
	/**
	 * The outcome arrives as a single boolean in validAuthorizationKeyResult.
	 */
	public void validAuthorizationKey(String urlString, String loginEmail, String authorizationKey, MessageWebServiceCallback callback);
}
