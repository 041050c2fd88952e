/*
 * Shows the signed-in user's message groups in a swipeable list and lets the user open, add or
 * delete a group. Groups are fetched through the shared MessageServiceIntegration, and the reply
 * comes back through the MessageWebServiceCallback methods, which post their list updates through
 * getHandler(). Deleting is a round trip: the adapter reports the row position,
 * didClickDeleteButton sends the group's id to the service, and removeMessageGroupResult removes
 * the matching row. The groups list is shared by reference with GroupsListAdapter, so changes made
 * to groups are what the adapter draws.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import inbox.listeners.GroupsClickListener;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.util.AppSingleton;
import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.User;
import com.meltenix.mdchatter.remotting.MessageServiceIntegration;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.util.Log;

import java.util.List;

public class GroupsActivity extends BaseMenuListActivity implements
		MessageWebServiceCallback, GroupSwipeButtonClickListener {

	/**
	 * Set to the activity itself so the static updateGroupList can hand it to the adapter.
	 */
	public Context context;

	public SwipeListView mListView;

	/**
	 * Stays null until the first non-null fetch result reaches updateGroupList; the click and
	 * delete handlers index it by row position, so it must match the list the adapter shows.
	 */
	public List<User> groups = null;

	public GroupsListAdapter groupsAdapter;

	public final static String GROUPS = "Group(s)";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.groups_activity);

		setTitle(GROUPS);

		context = this;

		mListView = (SwipeListView) findViewById(android.R.id.list);
		mListView.setFocusable(true);
		mListView.setFocusableInTouchMode(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListView.setItemsCanFocus(false);

		// setup callbacks
		mListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				// A front-view tap before any groups have loaded would index a null list, so this
				// relies on rows existing only after updateGroupList has set groups.
				User group = groups.get(position);

				openGroup(group);
			}

			@Override
			public int onChangeSwipeMode(int position) {
				return 2;
			}
		});

		// The wait indicator shown here is hidden again in getMessageGroupsResult when the service
		// answers.
		asyncShowPleaseWait();
		MessageServiceIntegration messageServiceIntegration = AppSingleton
				.getInstance().getMessageServiceIntegration();
		messageServiceIntegration.getMessageGroups(
				messageServiceIntegration.getTheAuthorizationKey(), this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_action_addgroup, menu);
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	/**
	 * Runs both after adding a group and after editing one, because openGroup and showAddGroup use
	 * the same request code; either path ending with RESULT_CODE_GROUP_ADD_DONE triggers this
	 * branch.
	 */
	public void onActivityResult(int activityRequestID, int resultCode,
			Intent data) {
		if ((activityRequestID == ActivityDataManager.REQUEST_CODE_ADD_GROUP)
				&& (resultCode == ActivityDataManager.RESULT_CODE_GROUP_ADD_DONE)) {
			User group = (User) data.getSerializableExtra("theGroup");
			asyncShowPleaseWait();
			MessageServiceIntegration messageServiceIntegration = AppSingleton
					.getInstance().getMessageServiceIntegration();
			// The refresh is started and not awaited; its result is applied in
			// getMessageGroupsResult while the composer opened below is already on screen.
			messageServiceIntegration.getMessageGroups(
					messageServiceIntegration.getTheAuthorizationKey(), this);

			// The group returned by GroupActivity is passed straight to InboxNewMessage, so a new
			// message for that group can be written right after it is saved.
			Intent intent = new Intent(Intent.ACTION_EDIT, null, _this,
					InboxNewMessage.class);
			intent.putExtra(("theGroup"), group);

			this.startActivityForResult(intent,
					ActivityDataManager.REQUEST_CODE_INBOX_NEW_MESSAGE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Intercept the back button and finish with a result code

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result code is set before finish() so the caller can tell that the user left
			// with Back; returning true stops the default Back handling.
			setResult(ActivityDataManager.RESULT_CODE_GROUPS_BACK);
			finish(); // finish activity
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_addgroup_action:
			showAddGroup();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void showAddGroup() {
		// A fresh User is sent as the group to edit, and the title suffix is passed along with it.
		Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null,
				_this, GroupActivity.class);
		intent.putExtra(("mGroup"), new User());
		intent.putExtra(("titlesuffix"), "Group");

		this.startActivityForResult(intent,
				ActivityDataManager.REQUEST_CODE_ADD_GROUP);
	}

	public final void openGroup(User group) {
		// The chosen group is sent under the same "mGroup" key used for adding, so GroupActivity
		// gets either a blank or an existing group.
		Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null,
				_this, GroupActivity.class);
		intent.putExtra(("mGroup"), group);

		this.startActivityForResult(intent,
				ActivityDataManager.REQUEST_CODE_ADD_GROUP);
	}

	//
	// MessageWebServiceCallback Overrides
	//

	@Override
	public void sendNewMessageResult(Message mMessage) {

	}

	@Override
	public void getConversationsResult(List<Message> mInboxMessages) {

	}

	@Override
	public void getConversationResult(List<Message> mMessages) {

	}

	@Override
	public void archiveConversationResult(Long mParentMessageID,
			boolean theResponse) {

	}

	@Override
	public void deleteConversationResult(Long mParentMessageID,
			boolean theResponse) {
	}

	@Override
	public void deleteMessageResult(Long theMessageID, boolean theResponse) {

	}

	@Override
	public void archiveMessageResult(Long theMessageID, boolean theResponse) {

	}

	@Override
	public void sendReplyMessageResult(Message mMessage) {

	}

	@Override
	public void getReceivingUsersResult(List<User> mUsers) {

	}

	@Override
	public void sendRegistrationTokenResult(DeviceToken deviceToken) {

	}

	@Override
	public void searchForFriendsResult(List<User> mUsers) {

	}

	@Override
	public void getContactsResult(List<User> mInboxContacts) {
		// The only effect here is hiding the wait indicator.
		asyncHidePleaseWait();

	}

	/**
	 * A null list means the fetch failed and only a message is shown; any non-null list, empty or
	 * not, goes to updateGroupList.
	 */
	@Override
	public void getMessageGroupsResult(List<User> mInboxContacts) {
		asyncHidePleaseWait();

		// Copied into a final local so the anonymous Runnable can read it.
		final List<User> x = mInboxContacts;

		Runnable r = new Runnable() {
			public void run() {
				if (x != null) {
					updateGroupList(GroupsActivity.this, x);
				} else {
					displayInfo("Failed to retrieve groups.");
				}
			}
		};
		// Posting through the handler means the list and adapter changes run as a later task on
		// that handler's thread, not inside the service callback.
		getHandler().post(r);
	}

	@Override
	public void removeMessageGroupResult(Long mRequestGroupID,
			boolean theResponse) {
		// The group is matched by id rather than by the row position the user tapped, so the right
		// row goes even if positions shifted while the request was in flight.
		asyncHidePleaseWait();

		Runnable r = new Runnable() {
			public void run() {
				if (theResponse) {
					// The row is found by the returned group id. The int index selects
					// remove(int index). An Integer argument would pick remove(Object).
					for (int i = 0; i < groups.size(); i++) {
						if (mRequestGroupID.equals(groups.get(i).getId())) {
							groups.remove(i);
							break;
						}
					}
					// The adapter holds the same list instance as groups, so removing from groups
					// is enough, and these calls make the list redraw.
					groupsAdapter.notifyDataSetChanged();
					groupsAdapter.notifyDataSetInvalidated();

					// The swiped-open row is closed so it does not stay open over the row that now
					// takes its position.
					mListView.closeOpenedItems();

				} else {
					displayInfo("Failed to remove group.");
				}
			}
		};
		getHandler().post(r);
	}

	@Override
	public void saveOrUpdateMessageGroupResult(User mInboxContact) {

	}

	@Override
	public void getUsersForMessageGroupResult(List<User> mUsers) {

	}

	@Override
	public void getRemoteUserProfileResult(User mUser) {

	}

	@Override
	public void updateRemoteUserProfileResult(User mUser) {

	}

	@Override
	public void doResetUserPortraitResult(boolean theResponse) {

	}

	@Override
	public void sendFriendRequestResult(FriendRequest mFriendRequest) {

	}

	@Override
	public void confirmFriendRequestResult(Long mRequestFriendID,
			boolean theResponse) {

	}

	@Override
	public void getFriendRequestsResult(
			List<FriendRequestRecipient> mFriendInvitations) {

	}

	@Override
	public void getFriendInvitationsCountResult(Long mFriendInvitationsCount) {

	}

	@Override
	public void removeFriendRequestResult(Long mRequestFriendID,
			boolean theResponse) {

	}

	@Override
	public void ignoreFriendRequestResult(Long mIgnoreFriendID,
			boolean theResponse) {

	}

	@Override
	public void getUsersForMessageIdResult(List<User> mInboxContacts) {

	}

	@Override
	public void setReadMessageResult(boolean theResponse, Long theMessageID) {

	}

	@Override
	public void getAuthorizationKeyResult(String theAuthorizationKey) {

	}

	@Override
	public void releaseAuthorizationKeyResult(boolean theResponse) {

	}

	@Override
	public void validAuthorizationKeyResult(boolean theResponse) {

	}

	@Override
	public void getExpirableSecurityTokenResult(String theSecurityToken) {

	}

	@Override
	public void didClickDeleteButton(int position, View v) {
		// Shows the wait indicator, then asks the service to delete the group at the tapped
		// position; the row itself is removed only when removeMessageGroupResult reports success.
		asyncShowPleaseWait();
		MessageServiceIntegration messageServiceIntegration = AppSingleton
				.getInstance().getMessageServiceIntegration();
		String theAuthorizationKey = messageServiceIntegration
				.getTheAuthorizationKey();
		// The position comes from the tag that GroupsListAdapter sets on the delete button each
		// time a row is bound.
		User group = groups.get(position);

		messageServiceIntegration.removeMessageGroup(theAuthorizationKey,
				group.getId(), this);

	}

	/**
	 * Static so it can run from the posted Runnable with the activity passed in explicitly. A null
	 * list shows an error and the empty view. A non-empty list replaces groups and builds a fresh
	 * adapter over that same list. An empty list stores the list in groups, hides the list and
	 * shows empty_list, but leaves the previous adapter in place.
	 */
	public static void updateGroupList(GroupsActivity activity,
			List<User> mInboxContacts) {
		if (mInboxContacts == null) {
			activity.displayInfo("Error getting your groups");
			activity.mListView.setVisibility(ListView.INVISIBLE);

			TextView emptyList = (TextView) activity
					.findViewById(R.id.empty_list);
			emptyList.setVisibility(TextView.VISIBLE);
			return;
		}

		// Assigned before the adapter is built, so the activity and the adapter share one list
		// instance.
		activity.groups = mInboxContacts;

		Log.debug("mInboxContacts: " + activity.groups.size());

		if (activity.groups.size() > 0) {
			activity.groupsAdapter = new GroupsListAdapter(activity.context,
					R.layout.groups_list_item, activity.groups, activity);

			// A new adapter on each refresh means the rows are rebuilt from the new list.
			activity.mListView.setAdapter(activity.groupsAdapter);
			activity.mListView.setVisibility(ListView.VISIBLE);

			TextView emptyList = (TextView) activity
					.findViewById(R.id.empty_list);
			emptyList.setVisibility(TextView.INVISIBLE);
		} else {
			activity.mListView.setVisibility(ListView.INVISIBLE);

			TextView emptyList = (TextView) activity
					.findViewById(R.id.empty_list);
			emptyList.setVisibility(TextView.VISIBLE);
		}
	}

	@Override
	public void didLoadFirstTime() {

		// The tip flag is cleared and saved before the popup is shown.
		if (settingsManager.isShowGroupsTip()) {
			// Show the groups tutorial once and remember that it was shown
			settingsManager.setShowGroupsTip(false);
			settingsManager.saveSettings();

			Utilities.showTutorialPopup(this,
					R.drawable.tutorial_manage_groups, new GroupsClickListener(
							this));

		}
	}

}
