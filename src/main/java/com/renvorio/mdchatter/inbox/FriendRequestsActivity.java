/*
 * Loads the user's pending friend requests from the message service, shows them in a list, and
 * sends a confirm or ignore for the row whose button was tapped. Results come back through the
 * MessageWebServiceCallback methods. The ones this screen uses post their view work through
 * getHandler() instead of touching views directly. The friendRequests list is shared state:
 * showFriendRequests sets it, the button handlers read it by position, and removeFriendRequestById
 * shrinks it once the service reports success. Because the adapter is built over the same list
 * object, a removal shows in the list as soon as the adapter is notified.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.List;

public class FriendRequestsActivity extends BaseMenuListActivity implements MessageWebServiceCallback, ViewImageListener, FriendRequestSwipeButtonClickListener
{
	public Context context;
	public ListView mListView;
	public FriendRequestsListAdapter requestsAdapter;
	/**
	 * The same list instance is handed to FriendRequestsListAdapter, so removing an entry here
	 * also removes it from what the adapter draws.
	 */
	public List<FriendRequestRecipient> friendRequests;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.friend_requests_activity);	
		context = this;
		
		// setup list properties.
	    mListView = (ListView)findViewById(android.R.id.list);
	    mListView.setFocusable(true);
	    mListView.setFocusableInTouchMode(true);
	    
	    mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	    mListView.setItemsCanFocus(false);
	    // Tapping a row does nothing; the real actions come from the row's own buttons through
	    // FriendRequestSwipeButtonClickListener.
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{            
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int position, long id)
			{}
		});
	    
	    MessageServiceIntegration integration = AppSingleton.getInstance().getMessageServiceIntegration();
	    // The fetch is asynchronous, and its result arrives in getFriendRequestsResult because
	    // this activity is passed as the callback.
	    integration.getFriendRequests(integration.getTheAuthorizationKey(), this);
	    
	    this.setTitle("Friend Requests");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	/**
	 * Handles three cases. A non-empty list gets a fresh adapter and the list is shown. An empty
	 * list hides the list and shows the empty label. A null list does the same but also shows an
	 * info message.
	 */
	public static void showFriendRequests(FriendRequestsActivity activity, List<FriendRequestRecipient> allFriendRequests)
	{
		if (allFriendRequests != null)
		{
			activity.friendRequests = allFriendRequests;
			if (activity.friendRequests.size() > 0)
		    {
		        // A new adapter is built on every call rather than refreshing the old one, so it
		        // always wraps the latest list.
		        activity.requestsAdapter = new FriendRequestsListAdapter(activity.context, R.layout.friend_request_list_item, activity.friendRequests, activity);
		        activity.mListView.setAdapter(activity.requestsAdapter);
		        activity.mListView.setVisibility(View.VISIBLE);
		        ((TextView)activity.findViewById(R.id.empty_list)).setVisibility(View.INVISIBLE);
		    }
		    else
		    {
		        activity.mListView.setVisibility(View.INVISIBLE);
		        ((TextView)activity.findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
		    }
		}
		else
		{
			// write message.
			activity.displayInfo("You have no friend requests.");
			
			activity.mListView.setVisibility(View.INVISIBLE);
			((TextView)activity.findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The back key finishes with its own result code so the calling screen can tell this
            // screen was left by back.
            setResult(ActivityDataManager.RESULT_CODE_FRIEND_REQUESTS_BACK);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void didLoadFirstTime()
	{}
	
	@Override
	public void getAuthorizationKeyResult(String authorizationKey)
	{}
	
	@Override
	public void releaseAuthorizationKeyResult(boolean result)
	{}
	
	@Override
	public void validAuthorizationKeyResult(boolean valid)
	{}
	
	@Override
	public void saveOrUpdateMessageGroupResult(User group)
	{
	}
	
	@Override
	public void removeMessageGroupResult(Long groupId, boolean result)
	{
	}
	
	@Override
	public void getUsersForMessageGroupResult(List<User> users)
	{
	}
	
	@Override
	public void getMessageGroupsResult(List<User> groups)
	{
	}
	
	@Override
	public void getUsersForMessageIdResult(List<User> users)
    {
    }

	@Override
	public void showImageForAttachmentId(Long messageId) 
	{
	}
	
	@Override
	public void showPdfForAttachmentUrl(String attachmentUrl)
	{
	}
	
	@Override
	public void didClickIgnoreButton(int position, View v)
	{
		asyncShowPleaseWait();
		// The position comes from the tag the adapter put on the button and indexes the same list
		// the adapter draws. Only the request id is sent, and the result callback uses that id,
		// not the position, to find the row again.
		FriendRequestRecipient fr = friendRequests.get(position);
		MessageServiceIntegration integration = AppSingleton.getInstance().getMessageServiceIntegration();
	    integration.ignoreFriendRequest(integration.getTheAuthorizationKey(), fr.getId(), this); 
	}
	
	@Override
	public void didClickConfirmButton(int position, View v)
	{
		asyncShowPleaseWait();
		FriendRequestRecipient fr = friendRequests.get(position);
		MessageServiceIntegration integration = AppSingleton.getInstance().getMessageServiceIntegration();
	    integration.confirmFriendRequest(integration.getTheAuthorizationKey(), fr.getId(), this); 
	}
	
	/**
	 * Posted through the handler so the adapter is notified where the views are updated; it runs
	 * after any runnable posted before it.
	 */
	public void asyncRefreshView()
	{
		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				requestsAdapter.notifyDataSetChanged();
				requestsAdapter.notifyDataSetInvalidated();
			}
		});
	}
	
	/**
	 * Wraps showFriendRequests in a handler post so the result callback never touches views
	 * itself.
	 */
	public void delayedGetFriendRequestsResult(final List<FriendRequestRecipient> allFriendRequests)
	{
		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				showFriendRequests(FriendRequestsActivity.this, allFriendRequests);
			}
		});
	}
	
	@Override
	public void getFriendRequestsResult(List<FriendRequestRecipient> allFriendRequests)
	{
		delayedGetFriendRequestsResult(allFriendRequests);
	}
	
	/**
	 * Finds the first request whose id matches and drops it; if no id matches, the list is left as
	 * it is.
	 */
	public final void removeFriendRequestById(Long requestId)
	{
		final Long id = requestId;
		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				for (FriendRequestRecipient frr : friendRequests)
				{
					// Compares the primitive values, because == on two Long objects would compare
					// references and could miss an equal id.
					if (frr.getId().longValue() == id.longValue())
					{
						friendRequests.remove(frr);
						// Stopping right after the remove is required: the for-each iterator would
						// throw ConcurrentModificationException if the loop went on after the list
						// changed.
						break;
					}
				}
				requestsAdapter.notifyDataSetChanged();
			}
		});
		// This second post is queued behind the removal runnable, so the full refresh sees the
		// shortened list.
		asyncRefreshView();
	}
	
	@Override
	public void confirmFriendRequestResult(Long requestId, boolean confirmed)
	{
		// The wait indicator is hidden before the outcome is checked, so it goes away on both
		// success and failure.
		asyncHidePleaseWait();
		if (confirmed)
		{
			asyncToast("Confirmed friend.");
			// Only a successful confirm removes the row; on failure the request stays listed so
			// the user can try again.
			removeFriendRequestById(requestId);
		}
		else
			displayAsyncMessage("Could not confirm friend at this time.");
	}
	
	@Override
	public void ignoreFriendRequestResult(Long requestId, boolean ignored)
	{
		// Mirrors confirmFriendRequestResult: the indicator is hidden first, and only a successful
		// ignore removes the row.
		asyncHidePleaseWait();
		if (ignored)
		{
			asyncToast("Ignored friend.");
			removeFriendRequestById(requestId);
		}
		else
			displayAsyncMessage("Could not ignore friend at this time.");
	}
	
	@Override
	public void removeFriendRequestResult(Long requestId, boolean result)
	{}
	
	@Override
	public void getConversationResult(List<Message> conversation)
	{
	}
	
	@Override
	public void getConversationsResult(List<Message> conversations)
	{
	}
	
	@Override
	public void sendNewMessageResult(Message newMessage)
	{
	}
	
	@Override
	public void sendReplyMessageResult(Message newMessage)
	{
	}
	
	@Override
	public void deleteMessageResult(Long messageId, boolean result)
	{
	}
	
	@Override
	public void archiveMessageResult(Long messageId, boolean result)
	{
	}
	
	@Override
	public void deleteConversationResult(Long messageId, boolean result)
	{
	}
	
	@Override
	public void archiveConversationResult(Long messageId, boolean result)
	{
	}
	
	@Override
	public void getContactsResult(List<User> results)
	{
	}
	
	@Override
	public void updateRemoteUserProfileResult(User result)
	{
	}
	
	@Override
	public void getRemoteUserProfileResult(User result)
	{
	}
	
	@Override
	public void setReadMessageResult(boolean result, Long messageId)
	{
	}
	
	@Override
	public void sendRegistrationTokenResult(DeviceToken result)
	{
	}
	
	@Override
	public void getReceivingUsersResult(List<User> results)
	{
	}
	
	@Override
	public void getExpirableSecurityTokenResult(String token)
	{
	}
	
	@Override
	public void doResetUserPortraitResult(boolean result)
	{
	}
	
	@Override
	public void sendFriendRequestResult(FriendRequest result) 
	{
	}
	
	@Override
	public void getFriendInvitationsCountResult(Long invitationsCount) 
	{
	}
	
	@Override
	public void searchForFriendsResult(List<User> result) 
	{
	}
}
