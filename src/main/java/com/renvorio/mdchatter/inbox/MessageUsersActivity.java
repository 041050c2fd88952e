/*
 * Lists the users taking part in one message's conversation. onCreate reads the message id from
 * the launching intent and sets up the swipe list. It then asks the message service for those
 * users, passing this activity as the callback. Among the callbacks, only
 * getUsersForMessageIdResult does any work: it posts the result to the activity's handler, where
 * showContacts fills the list or shows the empty label. The back key closes the activity with a
 * result code for the caller.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import com.zentedor.mdcoder.util.Log;

import java.util.List;

public class MessageUsersActivity extends BaseMenuListActivity implements MessageWebServiceCallback {

   /**
    * messageId is set in onCreate. contacts is filled by showContacts and indexed by the row click
    * handler, so it must stay the same list the adapter shows.
    */
   public Long messageId = null;
   public List <User> contacts = null;

   // set up the list adapter
   public MessageUsersListAdapter adapter;
   public SwipeListView mListView;
   public Context context;

   /**
    * There are three outcomes. A null list shows an error and the empty label. An empty list shows
    * only the empty label. A non-empty list gets a new adapter and is shown, and the empty label
    * is hidden. The raw List is cast to List<User> without a check.
    */
   public static void showContacts(MessageUsersActivity activity, List contacts) {

      if(contacts != null) {
         activity.contacts  = (List<User>) contacts;

         Log.debug("mInboxContacts: " + activity.contacts.size());
         if (activity.contacts.size() > 0) {
            activity.adapter= new MessageUsersListAdapter(activity.context, R.layout.contacts_list_item, activity.contacts);

            activity.mListView.setAdapter(activity.adapter);
            activity.mListView.setVisibility(ListView.VISIBLE);
            ((TextView) activity.findViewById(R.id.empty_list)).setVisibility(View.INVISIBLE);
         } else {
            // hide the list view
            activity.mListView.setVisibility(ListView.INVISIBLE);
            ((TextView) activity.findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
         }
      } else {
         activity.displayInfo("Error getting your contacts");
            // hide the list view
         activity.mListView.setVisibility(ListView.INVISIBLE);
         ((TextView) activity.findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
      }
   }

   // web service callbacks
   @Override public void getUsersForMessageIdResult(final List<User> users) {
      // The views are changed by a Runnable posted to the activity's handler, not directly inside
      // the service callback.
      this.getHandler().post(new Runnable() {
         @SuppressWarnings("unchecked")
         @Override public void run() {
            showContacts(MessageUsersActivity.this, users);
         }
      });
   }

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      MessageServiceIntegration mIntegration; 
      setContentView(R.layout.contacts_activity);                 
      setTitle("Conversation Contacts");

      // The id arrives as a string extra and is parsed with Long.decode. "42" and "0x2A" both give
      // 42, and a leading zero is read as octal. A missing or non-numeric extra throws here.
      messageId = Long.decode(this.getIntent().getExtras().getString("messageId"));
      // Stored so that showContacts can build the adapter with this activity.
      context = this;
      mListView = (SwipeListView) findViewById(android.R.id.list);
      mListView.setFocusable(true);
      mListView.setFocusableInTouchMode(true);
      mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
      mListView.setItemsCanFocus(false);

      // handle clicks on the item itself
      mListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
         @Override
            public void onClickFrontView(int position) {
               // The position indexes contacts directly, which matches the adapter, since it also
               // uses list positions.
               User u = contacts.get(position);
               displayInfo(u.getLabel() + "\nEmail: " + u.getEmailAddress() + "\nPhone: " + u.getCellPhone());
            }

         @Override
            public int onChangeSwipeMode(int position) {
               // Every row reports no swipe mode, so rows can be tapped but never swiped open.
               return SwipeListView.SWIPE_MODE_NONE;
            }
      });
      
      mIntegration = AppSingleton.getInstance().getMessageServiceIntegration();
      // The request carries the current authorization key, and the answer comes back through
      // getUsersForMessageIdResult.
      mIntegration.getUsersForMessageId(mIntegration.getTheAuthorizationKey(), messageId, this);

   }

   @Override public boolean onKeyDown(int keyCode, KeyEvent event) {      

      // Back is consumed here: the caller receives RESULT_CODE_MSG_CONTACTS_BACK and the key event
      // goes no further.
      if(keyCode == KeyEvent.KEYCODE_BACK) {
         setResult(ActivityDataManager.RESULT_CODE_MSG_CONTACTS_BACK);
         finish();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override 
      public void onPause() {
         super.onPause();
      }

   @Override 
      public void onResume() {
         super.onResume();
      }

   // Web services callbacks
   @Override public void didLoadFirstTime() {}
   /**
    * This and the callbacks below have empty bodies, so this screen ignores every service result
    * except the users for its message.
    */
   public void delayedGetMessagesResult(List<User> users) {}
   @Override public void onNewIntent(Intent newIntent){}   
   @Override public void sendNewMessageResult(Message message){}   
   @Override public void sendReplyMessageResult(final Message message){}   
   @Override public void setReadMessageResult(final boolean b, final Long id){}  
   @Override public void archiveMessageResult(final Long id, final boolean b){}   
   @Override public void deleteMessageResult(final Long id, final boolean b){}   
   @Override public void archiveConversationResult(final Long id, final boolean b){}   
   @Override public void deleteConversationResult(final Long id, final boolean b){}   
   @Override public void getContactsResult(final List<User> contactUsers){}  
   @Override public void getConversationsResult(final List<Message> messages){}
   @Override public void getConversationResult(final List<Message> messages){} 
   @Override public void getAuthorizationKeyResult(final String authKey){}  
   @Override public void releaseAuthorizationKeyResult(final boolean b){}
   @Override public void validAuthorizationKeyResult(final boolean b){}
   @Override public void getRemoteUserProfileResult(final User user){}
   @Override public void updateRemoteUserProfileResult(final User user){}
   @Override public void doResetUserPortraitResult(final boolean b){}
   @Override public void getMessageGroupsResult(final List<User> messageGroups){}
   @Override public void getFriendRequestsResult(final List<FriendRequestRecipient> recipients){}
   @Override public void saveOrUpdateMessageGroupResult(final User newMessageGroup){}
   @Override public void removeMessageGroupResult(final Long id, final boolean success){}
   @Override public void getUsersForMessageGroupResult(final List<User> messageGroup){}
   @Override public void searchForFriendsResult(final List<User> friends){}
   @Override public void getReceivingUsersResult(final List <User> users) {}
   @Override public void confirmFriendRequestResult(final Long id, final boolean success) {}
   @Override public void getFriendInvitationsCountResult(final Long id) {}
   @Override public void ignoreFriendRequestResult(final Long id, final boolean success) {}
   @Override public void removeFriendRequestResult(final Long id, final boolean success) {}
   @Override public void sendFriendRequestResult(final FriendRequest friendRequest) {}
   @Override public void sendRegistrationTokenResult(final DeviceToken device) {}
   @Override 
      public void getExpirableSecurityTokenResult(String token) {
      }
}
