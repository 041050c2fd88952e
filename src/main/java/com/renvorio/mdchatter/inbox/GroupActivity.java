/*
 * Creates or edits a message group or a patient chat, whose record comes in the intent extra
 * "mGroup". Start-up asks the service for contacts. getContactsResult fills contacts and then
 * posts loadGroupMembers. For an already saved group, that asks for its members and meanwhile
 * shows all contacts unchecked; when the members arrive they become the selection. Tapping a row
 * toggles that user in selectedUsers, which GroupListAdapter reads to draw each check mark. The
 * save action checks the input and sends the name, the patient-chat flag and the member ids. A
 * successful save returns the saved group to the caller.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.util.AppSingleton;
import inbox.listeners.GroupClickListener;
import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.User;
import com.meltenix.mdchatter.remotting.MessageServiceIntegration;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GroupActivity extends BaseMenuListActivity implements MessageWebServiceCallback
{
	public Context context;
	public ListView mListView;
	public TextView groupNameField;
	public GroupListAdapter groupListAdapter;
	/**
	 * Row taps change this list in place, and the adapter holds the same reference.
	 * showContactList may replace it with the member list, and then it builds a new adapter over
	 * the replacement.
	 */
	public List<User> selectedUsers = null;
	
	public User group = null;
	public List<User> contacts = null;
	
	/**
	 * Set only when the editing type resolves to PATIENTCHAT, and written into the group by
	 * saveGroup.
	 */
	public boolean patientChat;
	public static final String GROUP = "Group";
	public static final String PATIENTCHAT = "Patient Chat";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		patientChat = false;
		selectedUsers = new ArrayList<User>();
		
		setContentView(R.layout.group_activity);
		
		Intent intent = getIntent();
		// The extra must hold a group, because its id is read straight away without a null check.
		group = (User)intent.getSerializableExtra("mGroup");
		String editingType = intent.getStringExtra("titlesuffix");
		// For a saved group that is a patient chat, the editing type is forced to PATIENTCHAT
		// whatever "titlesuffix" says. A new group keeps the passed value.
		if (group.getId() != null)
		{
			if (group.isPatientChat())
				editingType = PATIENTCHAT;
		}
		
		asyncShowPleaseWait();
		MessageServiceIntegration integration = AppSingleton.getInstance().getMessageServiceIntegration();
	    integration.getContacts(integration.getTheAuthorizationKey(), this);
		
		groupNameField = (TextView)findViewById(R.id.groupname_control);
		
		// Any other editing type, including null, leaves the default hint and keeps patientChat
		// false.
		if (editingType != null && editingType.equals(GROUP))
			groupNameField.setHint("Group Name");
		else if (editingType != null && editingType.equals(PATIENTCHAT))
		{
			groupNameField.setHint("Patient Name");
			patientChat = true;
		}
					
		if (group.getId() != null)
		{
			// Example: a saved group with editing type "Group" gets the title "Edit Group"; one
			// with a null type and last name "Team" gets Editing "Team". A new group with a null
			// type gets "New Group".
			this.setTitle(editingType != null ? "Edit " + editingType : "Editing \"" + group.getLastName() + "\"");
			groupNameField.setText(group.getLastName());
		}
		else
		{
			this.setTitle("New " + (editingType != null ? editingType : GROUP));
		}
			    
		context = this;
        
        // setup list properties.
	    mListView = (ListView)findViewById(android.R.id.list);
	    mListView.setFocusable(true);
	    mListView.setFocusableInTouchMode(true);
	    
	    mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	    mListView.setItemsCanFocus(false);
	    
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {            
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) 
			{
				// The user is looked up by adapter position inside toggleSelectedItem; the child
				// view is only passed along.
				toggleSelectedItem(mListView.getChildAt(position), position);
			 }
	    });
	
	    mListView.setOnScrollListener(new AbsListView.OnScrollListener()
	    {
	    	@Override
	    	public void onScrollStateChanged(AbsListView view, int scrollState)
	    	{
	    		// Any change in scroll state hides the keyboard left open from the name field.
	    		hideKeyboard(groupNameField);
	    	}
	    	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{}
		});
	}
	
	@Override
	public void didLoadFirstTime()
	{
		// The tip shows only once: the flag is cleared and saved before the popup opens.
		boolean showTutorial = settingsManager.isShowGroupTip();
		if (showTutorial)
		{
			settingsManager.setShowGroupTip(false);
			settingsManager.saveSettings();
			Utilities.showTutorialPopup(this, R.drawable.tutorial_new_group, new GroupClickListener(this));
		}
	}
	
	/**
	 * Toggles membership using contains and remove, which rely on User's equals; a user already
	 * present is removed rather than added twice.
	 */
	public void didClickCheckBox(int position, View v, User user)
	{
		if (!selectedUsers.contains(user))
		{
			selectedUsers.add(user);
		}
		else
		{
			// remove from already selected list
			selectedUsers.remove(user);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.menu_action_savegroup, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        int menuId = item.getItemId();
        switch(menuId)
        {
        	case R.id.action_savegroup_action:
        		saveGroup();
        		return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void getAuthorizationKeyResult(String authorizationKey)
	{}
	
	@Override
	public void releaseAuthorizationKeyResult(boolean result)
	{}
	
	@Override
	public void validAuthorizationKeyResult(boolean valid)
	{}
	
	public static void showMembers(GroupActivity activity, List<User> groupMembers)
	{
		activity.showContactList(groupMembers);
	}
	
	@Override
	public void saveOrUpdateMessageGroupResult(final User modifiedGroup)
	{
		// The wait indicator is hidden before the result is checked, so it goes away on failure
		// too.
		asyncHidePleaseWait();
		getHandler().post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (modifiedGroup != null)
				{
					group = modifiedGroup;
					// The group returned by the service replaces the local copy before it is
					// handed back, so the caller gets the server's version.
					onOkay();
				}
				else
				{
					displayInfo("Failed to save the group.");
				}
			}
		});
	}
	
	@Override
	public void removeMessageGroupResult(Long groupId, boolean result)
	{
	}
	
	@Override
	public void getUsersForMessageGroupResult(final List<User> groupMembers)
	{
		asyncHidePleaseWait();
		getHandler().post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (groupMembers != null)
				{
					showMembers(GroupActivity.this, groupMembers);
				}
				else
				{
					displayInfo("Failed to retrieve members.");
				}
			}
		});
	}
	
	@Override
	public void getUsersForMessageIdResult(List<User> allUsers)
	{}
	
	public final void onOkay()
	{
        Intent resultData = new Intent();
        // The caller reads the group back under the extra key "theGroup" along with
        // RESULT_CODE_GROUP_ADD_DONE.
        resultData.putExtra("theGroup", group);
		setResult(ActivityDataManager.RESULT_CODE_GROUP_ADD_DONE, resultData);
		this.finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {            
        	// Back returns a different result code and no data, so the caller gets no group.
        	setResult(ActivityDataManager.RESULT_CODE_GROUP_ADD_BACK);
            this.finish();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onNewIntent(Intent intent)
	{}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	public void saveGroup()
	{	
		// Contacts are checked before the name, so when both are missing only the contacts message
		// appears.
		if (selectedUsers.size() <= 0)
		{
			displayInfo("Please add contact(s).");
			return;
		}
		
		if (StringUtils.isEmpty(groupNameField.getText()))
		{
			displayInfo("Group name is required.");
			return;
		}
		
		asyncShowPleaseWait("Saving Group..");
		
		MessageServiceIntegration integration = AppSingleton.getInstance().getMessageServiceIntegration();
		String authorizationKey = integration.getTheAuthorizationKey();
		
		// The name is trimmed and written into the group object itself before the request is sent.
		group.setLastName(groupNameField.getText().toString().trim());
		group.setPatientChat(patientChat);
		
		// Ids are collected in the order users were selected.
		List<Long> contactIds = new ArrayList<Long>(selectedUsers.size());
        for (User contact : selectedUsers)
        {
        	contactIds.add(contact.getId());
        }
		
		// The outcome comes back in saveOrUpdateMessageGroupResult, which hides the wait indicator
		// this method showed.
		integration.saveOrUpdateMessageGroup(authorizationKey, group, contactIds, this);
	}
	
	public void toggleSelectedItem(View v, int position)
	{
		// The position is resolved through the adapter, which gives the contact from the adapter's
		// users list.
		User user = (User)mListView.getItemAtPosition(position);
        didClickCheckBox(position, v, user);
        // Redrawing the visible rows makes each check icon match the new selection.
        mListView.invalidateViews();
	}
	
	public final void loadGroupMembers()
	{
		// A new group (null id) has no members to fetch, so it only gets the unchecked contact
		// list.
		if (group.getId() != null)
		{
			asyncShowPleaseWait();
			MessageServiceIntegration integration = AppSingleton.getInstance().getMessageServiceIntegration();
		    integration.getUsersForMessageGroup(integration.getTheAuthorizationKey(), group.getId(), this);
		}
		
		// show all contacts without selection until any group members arrive
		showContactList(null);
	}
	
	public final void showContactList(List<User> groupMembers)
	{
		if (contacts != null)
		{
			// A null member list keeps the current selection. A non-null one replaces it entirely:
			// if the user ticked A before members [B, C] arrived, the selection becomes [B, C].
			if (groupMembers != null)
				selectedUsers = groupMembers;
			
			Log.debug("Contacts found: " + contacts.size()); 
			// An empty contact list shows the empty label and builds no adapter, while a null one
			// is reported as an error.
			if (contacts.size() > 0)
		    {
				groupListAdapter = new GroupListAdapter(context, R.layout.group_list_item, contacts, selectedUsers);
				mListView.setAdapter(groupListAdapter);
		        mListView.setVisibility(View.VISIBLE);
		        ((TextView)findViewById(R.id.empty_list)).setVisibility(View.INVISIBLE);
		    }
		    else
		    {
		        mListView.setVisibility(View.INVISIBLE);
		        ((TextView)findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
		    }
		}
		else
		{			
			displayInfo("Error loading contacts");
			
			mListView.setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void getContactsResult(List<User> allContacts)
	{
		asyncHidePleaseWait();
		// The list object is created once and then cleared and refilled. A null or empty result
		// leaves it empty, which shows the empty label rather than the error.
		if (contacts == null)
			contacts = new ArrayList<User>();
			
		contacts.clear();
		if (allContacts != null && !allContacts.isEmpty())
			contacts.addAll(allContacts);
		
		// load the group members if any
		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				loadGroupMembers();
			}
		});
	}
	
	@Override
	public void getConversationResult(List<Message> conversation)
	{}
	
	@Override
	public void getConversationsResult(List<Message> conversation)
	{}
	
	@Override
	public void sendNewMessageResult(Message newMessage)
	{}
	
	@Override
	public void sendReplyMessageResult(Message newMessage)
	{}
	
	@Override
	public void deleteMessageResult(Long messageId, boolean result)
	{}
	
	@Override
	public void archiveMessageResult(Long messageId, boolean result)
	{}
	
	@Override
	public void deleteConversationResult(Long messageId, boolean result)
	{}
	
	@Override
	public void archiveConversationResult(Long messageId, boolean result)
	{}
	
	@Override
	public void updateRemoteUserProfileResult(User result)
	{}
	
	@Override
	public void getRemoteUserProfileResult(User result)
	{}
	
	@Override
	public void setReadMessageResult(boolean result, Long messageId)
	{}
	
	@Override
	public void sendRegistrationTokenResult(DeviceToken result)
	{}
	
	@Override
	public void getReceivingUsersResult(List<User> groupMembers)
	{}
	
	@Override
	public void getExpirableSecurityTokenResult(String token)
	{}
	
	@Override
	public void doResetUserPortraitResult(boolean result)
	{}
	
	@Override
	public void sendFriendRequestResult(FriendRequest result) 
	{}
	
	@Override
	public void getFriendInvitationsCountResult(Long invitationsCount) 
	{}
	
	@Override
	public void searchForFriendsResult(List<User> result)
	{}
	
	@Override
	public void getFriendRequestsResult(List<FriendRequestRecipient> allFriendRequests)
	{}
	
	@Override
	public void confirmFriendRequestResult(Long friendRequestId, boolean confirmed)
	{}
	
	@Override
	public void ignoreFriendRequestResult(Long friendRequestId, boolean ignored)
	{}
	
	@Override
	public void removeFriendRequestResult(Long requestId, boolean result)
	{}
	
	@Override
	public void getMessageGroupsResult(List<User> groups)
	{}
}
