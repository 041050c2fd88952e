/*
 * Declares the blocking counterpart of the chat client's remote calls. Each method takes a baseUrl
 * and hands back its result directly, as a boolean flag, a model object, a list or a boxed count,
 * instead of through a callback. Only the two login key fetches and isValidAuthorizationKeyV2
 * declare ChatterException, so callers must handle a checked failure on those three alone. The
 * other signatures have no checked failure path.
 */
package com.meltenix.mdchatter.remotting;

import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.User;
import com.meltenix.mdchatter.dao.model.UserGroup;
import com.meltenix.mdchatter.remotting.exception.ChatterException;

import java.util.List;

public interface MessageWebService {
	public boolean archiveAllMessagesForUserOrUsers(String baseUrl, boolean forUser);
	public boolean archiveConversationForUserOrUsers(String baseUrl, Long conversationId, boolean forUser);
	public boolean archiveMessage(String baseUrl, Long messageId);	
	public boolean archiveMessageForUserOrUsers(String baseUrl, Long messageId, boolean forUser);
	/**
	 * The only method with no baseUrl; its single String is named postParams.
	 */
	public boolean clearMyPortrait(String postParams);
	public boolean confirmFriendRequest(String baseUrl, Long friendRequestId);
	public boolean doesUsernameExist(String baseUrl, String friendName);
	public List<User> getContacts(String baseUrl);
	/**
	 * Dates travel as Strings, so their format is agreed between caller and implementation and is
	 * not enforced by these signatures.
	 */
	public List<Message> getConversationLastModified(String baseUrl, String lastModifiedDate, Long conversationId);
	public List<Message> getConversationsLastModified(String baseUrl, String lastModifiedDate, String userName);
	public String getEchoTest(String baseUrl);
	public String getExpirableSecurityToken(String baseUrl, Long toUserId);
	/**
	 * Counts are boxed Long, so a null return is possible and should be checked before unboxing.
	 */
	public Long getFriendRequestCount(String baseUrl);
	public List<FriendRequestRecipient> getFriendRequests(String baseUrl);
	/**
	 * The V1 and V2 methods share parameters and result types; of the two validation methods only
	 * isValidAuthorizationKeyV2 declares ChatterException.
	 */
	public String getLoginAuthorizationKey(String baseUrl, String loginEmail) throws ChatterException;
	public String getLoginAuthorizationKeyV2(String baseUrl, String loginEmail) throws ChatterException;
	public List<User> getMessageGroups(String baseUrl);
	public User getMyUser(String baseUrl);
	public Long getUnreadMessageCount(String baseUrl);
	public User getUserByExternalId(String baseUrl, String type, String externalId);
	public User getUserByUsername(String baseUrl, String username);
	public List<User> getUsers(String baseUrl);
	public List<User> getUsersForMessageGroup(String baseUrl, Long messageGroupId);
	public List<User> getUsersForMessageId(String baseUrl, Long messageId);
	public boolean ignoreFriendRequest(String baseUrl, Long friendRequestId);
	public boolean isValidAuthorizationKey(String baseUrl, String loginEmail, String authorizationKey);
	public boolean isValidAuthorizationKeyV2(String baseUrl, String loginEmail, String authorizationKey) throws ChatterException;
	/**
	 * Takes a urlString in addition to baseUrl, unlike the other user lookups.
	 */
	public User getMyUserProfileSettings(String baseUrl, String urlString);
	public DeviceToken registerDeviceToken(String baseUrl, String resolveDevice, String os);
	public DeviceToken registerNewDeviceToken(String baseUrl, String accountUserName, String passwordString, String fcmDeviceToken);
	/**
	 * Creates the user together with a UserGroup, whose fields default to empty text and enabled.
	 */
	public User registerNewUser(String baseUrl, User newUser, UserGroup newUserGroup);
	public boolean releaseAuthorizationKey(String baseUrl);
	public boolean removeAllMessagesForUserOrUsers(String baseUrl, boolean forUser);
	public boolean removeConversation(String baseUrl, Long conversationId);
	public boolean removeConversationForUserOrUsers(String baseUrl, Long conversationId, boolean forUser);
	public boolean removeFriend(String baseUrl, Long friendUserId);
	public boolean removeMessageForUserOrUsers(String baseUrl, Long messageId, boolean forUser);
	public boolean removeMessageGroup(String baseUrl, Long messageGroupId);
	public User saveOrUpdateMessageGroup(String baseUrl, User messageGroup, List<Long> usersInGroup);
	public User saveOrUpdateUser(String baseUrl, User remoteUser);
	public List<User> searchForFriends(String baseUrl, String friendName);
	/**
	 * subject is typed Long, not String, in all three send methods.
	 */
	public FriendRequest sendFriendRequestToUsersByIds(String baseUrl, String messageBody, Long subject, List<Long> toUserIds, List<String> toUserAddresses);
	public Message sendMessageToUsersByIds(String baseUrl, String message, Long subject, List<Long> toUserIds, Long relatedMessageId);
	public Message sendUrgentMessageToUsersByIds(String baseUrl, String message, Long subject, List<Long> toUserIds, Long relatedMessageId);
	/**
	 * status is a free String, so the accepted values are set by the implementation.
	 */
	public boolean setMessageStatus(String baseUrl, Long messageId, String status);
}
