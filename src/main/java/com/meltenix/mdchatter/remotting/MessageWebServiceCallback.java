/*
 * Receives the results of MessageServiceIntegration calls, with one method per operation.
 * errorReporterResultWork is the only method that carries an error message. Results for operations
 * on a single item echo that item's id, so a listener with several requests in flight can tell
 * which message, conversation or friend request an answer belongs to.
 */
package com.meltenix.mdchatter.remotting;

import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.User;

import java.util.List;

public interface MessageWebServiceCallback {
	public void archiveConversationResult(Long conversationId, boolean result);
	public void archiveMessageResult(Long messageId, boolean result);
	public void deleteConversationResult(Long conversationId, boolean result);
	/**
	 * Here and in ignoreFriendRequestResult the boolean is named removeFromList and
	 * targetUserOrGroupExists rather than result.
	 */
	public void confirmFriendRequestResult(Long friendRequestId, boolean removeFromList);
	public void deleteMessageResult(Long messageId, boolean result);
	public void doResetUserPortraitResult(boolean result);
	public void errorReporterResultWork(String errorMessage);
	public void getAuthorizationKeyResult(String result);
	/**
	 * Contacts, message groups, search hits and receivers all arrive as lists of User; groups are
	 * modelled as User as well.
	 */
	public void getContactsResult(List<User> result);
	public void getConversationResult(List<Message> result);
	public void getConversationsResult(List<Message> result);
	public void getExpirableSecurityTokenResult(String result);
	public void getFriendInvitationsCountResult(Long friendRequestCount);
	public void getFriendRequestsResult(List<FriendRequestRecipient> result);
	public void getMessageGroupsResult(List<User> result);
	public void getReceivingUsersResult(List<User> receivingUsers);
	public void getRemoteUserProfileResult(User remoteUser);
	public void getUsersForMessageGroupResult(List<User> usersForMessageGroup);
	public void getUsersForMessageIdResult(List<User> usersForMessageId);
	public void ignoreFriendRequestResult(Long friendRequestId, boolean targetUserOrGroupExists);
	public void releaseAuthorizationKeyResult(boolean result);
	public void removeFriendRequestResult(Long friendRequestId, boolean result);
	public void removeMessageGroupResult(Long messageGroupId, boolean result);
	public void saveOrUpdateMessageGroupResult(User messageGroup);
	public void searchForFriendsResult(List<User> friendSearchResultList);
	public void sendFriendRequestResult(FriendRequest friendRequest);
	public void sendNewMessageResult(Message message);
	public void sendRegistrationTokenResult(DeviceToken result);
	public void sendReplyMessageResult(Message message);
	/**
	 * The argument order is reversed here, flag first and message id second, unlike the id-first
	 * result methods above.
	 */
	public void setReadMessageResult(boolean result, Long messageId);
	public void updateRemoteUserProfileResult(User user);
	public void validAuthorizationKeyResult(boolean isValid);
}
