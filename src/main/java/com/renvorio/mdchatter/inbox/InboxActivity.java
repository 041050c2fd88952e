/*
 * Shows the user's conversation list in a swipeable list with a sliding side menu, and keeps it
 * current by polling the message service. Loading runs through refreshInboxData, which either asks
 * for an authorization key or, once a key is stored, sends the push token if needed and then
 * requests conversations. The service replies come back through the MessageWebServiceCallback
 * methods, and the replies that update views post their work to the handler first. The poll
 * runnable is scheduled in onResume and removed in onPause, and it starts a new fetch only after
 * the previous result has been applied and has set sRefreshRequested. Delete and archive start
 * from a row's buttons and end in removeSelectedConversation, which drops the row recorded in
 * mPendingDeletePosition.
 */
package com.renvorio.mdchatter.inbox;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import inbox.listeners.ConversationArchiveClickListener;
import inbox.listeners.ConversationRemoveClickListener;
import inbox.listeners.InboxContextMenuListener;
import inbox.listeners.InboxContextMenuRunnable;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.renvorio.mdcoder.MDCoder;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.ui.screen.ProfileScreen;
import com.renvorio.mdcoder.ui.screen.WebViewScreen;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.MessageRecipient;
import com.meltenix.mdchatter.dao.model.User;
import com.meltenix.mdchatter.remotting.MessageServiceIntegration;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Passes itself as the callback to every message-service request it makes, so most
 * MessageWebServiceCallback methods stay empty here and only the replies this screen needs do
 * work. It also handles the row button clicks through SwipeButtonClickListener, since the adapter
 * is handed this activity when it is created.
 */
public class InboxActivity extends BaseMenuListActivity implements MessageWebServiceCallback, SwipeButtonClickListener {

    /**
     * True between onStart and onStop; static so it can be read through isRunning without holding
     * an instance.
     */
    public static boolean sRunning = false;
    /**
     * Set true only after a conversation result has been applied, and set false by the poll
     * runnable as it starts a fetch, so a poll begins a new fetch only after the previous one has
     * answered. It starts false, so the first poll after onResume waits for the load that onResume
     * itself started.
     */
    public static volatile boolean sRefreshRequested = false;
    /**
     * Item ids for the support context menu, added in populateContextMenu and matched in
     * onContextItemSelected.
     */
    public static final int CONTEXT_MENU_ITEM_SHOW_SITE = 2;
    public static final int CONTEXT_MENU_ITEM_SHOW_EMAIL = 3;
    public static final int CONTEXT_MENU_ITEM_SHOW_CALL = 4;
    public static final int CONTEXT_MENU_ITEM_SHOW_DEMO = 5;
    /**
     * Built once, on the first non-empty result, over mInboxMessages; it stays null until then,
     * which is why onResume checks it before notifying.
     */
    public InboxListAdapter mAdapter;
    /**
     * Both start at creation time; the poll runnable takes their difference to size its next
     * delay.
     */
    public volatile Date mLastPollDate = new Date();
    public volatile Date mLastLoadDate = new Date();
    public View mMenuView;
    /**
     * Null until the first conversation result arrives; delayedGetMessagesResult treats null
     * (never loaded) differently from empty (loaded with nothing). List row positions index
     * straight into it.
     */
    public List<InboxMessage> mInboxMessages = null;
    public Context mContext;
    /**
     * When true, loadConversations shows a "Loading..." wait dialog and getConversationsResult
     * hides it and resets the flag.
     */
    public boolean mIsLoading = false;
    /**
     * Row index whose delete or archive is awaiting the service reply; null means there is nothing
     * to remove when a reply arrives.
     */
    public Integer mPendingDeletePosition;

    // Polls for new conversations; waits at least 5 seconds, longer when the last load was slow
    public final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is consumed before the fetch is issued, so later passes cannot start a
            // second fetch until this one's result sets it again. Offline, or with no refresh
            // pending, the runnable just retries after the fixed five seconds.
            if (sRefreshRequested && isOnline()) {
                sRefreshRequested = false;
                mLastPollDate = new Date();
                refreshInboxData();

                // The delay is the time since the last result was applied, with a five-second
                // floor: if the last load finished 8000 ms before this poll, the next poll runs in
                // 8000 ms; if it finished 3000 ms before, the next runs in 5000 ms.
                long delta = mLastPollDate.getTime() - mLastLoadDate.getTime();
                if (delta <= 1000 * 5)
                    delta = 1000 * 5;

                // Reposting itself keeps the loop alive on both branches, so only the
                // removeCallbacks in onPause stops it.
                getHandler().postDelayed(mPollRunnable, delta) ;
            } else {
                getHandler().postDelayed(mPollRunnable, 1000 * 5);
            }

        }
    };
    public SwipeListView mListView;
    /**
     * Orders conversations by modified date, oldest first; loadConversations passes it to
     * Collections.max to find the most recently modified conversation.
     */
    public Comparator<InboxMessage> mDateModifiedComparator = new Comparator<InboxMessage>() {
        public int compare(InboxMessage o1, InboxMessage o2) {
            return o1.getMessage()
            .getDateModified()
            .compareTo(o2.getMessage().getDateModified());
        }
    };

    public static boolean isRunning() {
        return sRunning;
    }

    public static void setRunning(boolean running) {
        sRunning = running;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox_activity);

        setTitle("Inbox");

        mContext = this;

        this.mPendingDeletePosition = null;

        // The cast requires the layout's list view with this id to be a SwipeListView.
        mListView = (SwipeListView) findViewById(android.R.id.list);
        mListView.setFocusable(true);
        mListView.setFocusableInTouchMode(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.setItemsCanFocus(false);

        mListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {

                // The position indexes mInboxMessages directly, which matches the rows because the
                // adapter was built over this same list.
                InboxMessage inboxMessage = mInboxMessages.get(position);

                // Marks the row read locally and rebinds the visible rows so the change shows at
                // once instead of waiting for the next poll; nothing in this method tells the
                // server.
                if (inboxMessage.isNew()) {
                    inboxMessage.getMessage().setReadStatus(MessageRecipient.READ_STATUS_READ);
                    inboxMessage.setNew(false);
                    refreshVisibleViews();
                }

                Intent i = new Intent(Intent.ACTION_EDIT, null);
                i.setClass(_this, InboxConversationDetailActivity.class);
                // The InboxMessage travels as an intent extra, so it must be serializable for
                // putExtra to accept it.
                i.putExtra("message", inboxMessage);
                startActivityForResult(i, 161);
            }

            @Override
            public int onChangeSwipeMode(int position) {
                return 1;
            }
        });


        // Each time the side menu opens, the profile header and the friend-request count are
        // fetched again; the replies land in getRemoteUserProfileResult and
        // getFriendInvitationsCountResult.
        super.mMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {

                MessageServiceIntegration messageService = AppSingleton.getInstance().getMessageServiceIntegration();
                String auth = messageService.getTheAuthorizationKey();
                messageService.getRemoteUserProfile(auth, InboxActivity.this);
                messageService.getFriendInvitationsCount(auth, InboxActivity.this);

                final InboxActivity _this = (InboxActivity) InboxActivity.this;

                // The menu tutorial shows only once: its flag is cleared and saved before the
                // popup appears, so later openings skip it.
                if (getSettingsManagerForMenuTip(_this).isShowInboxMenuTip()) {
                    settingsManager.setShowInboxMenuTip(false);
                    settingsManager.saveSettings();

                    Utilities.showTutorialPopup(_this, R.drawable.tutorial_splash_inbox_menu, new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Do nothing
                        }
                    });
                }
            }
        });

        // onNewIntent runs the same check when an existing instance is reused for a new launch.
        handleLaunchIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_new, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        handleLaunchIntent(intent);
    }

    public final void handleLaunchIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // The extra is stored as a string, so only a value that parseBoolean reads as true,
        // case-insensitive "true", counts; a missing bundle or key is treated as a normal launch.
        boolean launchedFromNotification = extras != null && extras.containsKey("MDChatter.Notification.Launch")
                && Boolean.parseBoolean(extras.getString("MDChatter.Notification.Launch"));
        if (launchedFromNotification) {
            System.out.println("Notification Received");
        }

        // Without the patients screen the app is not initialised; restart through the main activity
        if (AppSingleton.getInstance().getPatientsScreen() == null) {
            // Finishing first removes this inbox from the back stack before the main activity
            // starts, and the notification-launch extra is carried along to it.
            finish();

            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.setClass(_this, MDCoder.class);
            i.putExtra("MDChatter.Notification.Launch", "true");
            startActivity(i);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a completed new-group flow is handled: the created group comes back as "theGroup"
        // and goes straight to the new-message screen. Every other result, including the
        // conversation detail's, is ignored.
        if (requestCode == ActivityDataManager.REQUEST_CODE_ADD_GROUP && resultCode == ActivityDataManager.RESULT_CODE_GROUP_ADD_DONE) {
            User group = (User) data.getSerializableExtra("theGroup");

            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.setClass(_this, InboxNewMessage.class);
            i.putExtra("theGroup", group);
            startActivityForResult(i, ActivityDataManager.REQUEST_CODE_INBOX_NEW_MESSAGE);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back is consumed here rather than by the default handling, so the caller receives
        // RESULT_CODE_INBOX_BACK instead of the default canceled result.
        case KeyEvent.KEYCODE_BACK:
            closeWithResult(this);
            return true;

        default:
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    // Overriding this method allows us to recall the method
    // for every time the app is returned to.
    @Override
    public void onResume() {
        super.onResume();
        
        // A pending clear-all request empties the list in place, keeping the list object the
        // adapter holds, and shows the empty label; the flag is reset first so the clear happens
        // only once.
        if (settingsManager.isClearAllMessages()) {
        	settingsManager.setClearAllMessages(false);
        	
        	if (mInboxMessages != null) mInboxMessages.clear();
        	
        	// An inbox that was empty from the start has no adapter yet.
        	if (mAdapter != null) {
        	 mAdapter.notifyDataSetChanged();
             mAdapter.notifyDataSetInvalidated();
        	}
             
             mListView.setVisibility(View.INVISIBLE);
             
             TextView tv = (TextView) findViewById(R.id.empty_list);
             tv.setVisibility(View.VISIBLE);
        }

        // Each resume loads once right away and restarts polling; because onPause removes the
        // runnable, resume and pause pairs do not stack extra polling loops.
        refreshInboxData();
        getHandler().postDelayed(mPollRunnable, 1000 * 5);

    }

    @Override
    public void onStart() {
        super.onStart();

        NotificationManager nMgr=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Opening the inbox dismisses all notifications this app has posted.
        nMgr.cancelAll();

        setRunning(true);

    }

    @Override
    public void onStop() {
        super.onStop();

        setRunning(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Without this, mPollRunnable would keep reposting itself and polling the service while
        // the screen is in the background.
        getHandler().removeCallbacks(mPollRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case R.id.action_new_action:
            String auth = AppSingleton.getInstance().getMessageServiceIntegration().getTheAuthorizationKey();
            // An empty key or the "INVALID_AUTHORIZATION" marker blocks composing;
            // delayedGetAuthorizationKeyResultWork applies the same two checks before loading.
            if (StringUtil.isEmpty(auth) || "INVALID_AUTHORIZATION".equals(auth)) {
                displayInfo("Access denied.");
                return true;
            } else {
                Intent i = new Intent(Intent.ACTION_EDIT, null);
                i.setClass(_this, InboxNewMessage.class);
                startActivityForResult(i, ActivityDataManager.REQUEST_CODE_INBOX_NEW_MESSAGE);


            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void getMessageGroupsResult(List<User> messageGroups) {

    }

    @Override
    public void getUsersForMessageGroupResult(List<User> users) {

    }

    @Override
    public void getUsersForMessageIdResult(List<User> users) {

    }

    @Override
    public void validAuthorizationKeyResult(boolean isValidKey) {
    }

    /**
     * Does nothing while offline. With no stored key it asks the service for one using the saved
     * username and password, and loading continues in getAuthorizationKeyResult; with a key it
     * sends the push token if needed and then fetches conversations.
     */
    public final void refreshInboxData() {

        if (!isOnline())
            return;

        MessageServiceIntegration messageService = AppSingleton.getInstance().getMessageServiceIntegration();

        String authorizationKey = messageService.getTheAuthorizationKey();

        if (StringUtil.isEmpty(authorizationKey)) {

            AppSingleton.getInstance()
            .getMessageServiceIntegration()
            .getAuthorizationKey(settingsManager.getSettings().m_username, settingsManager.getSettings().m_password, this);

        } else {

            sendGcmRegistrationId();

            loadConversations();
        }
    }

    /**
     * Rebinds only the rows on screen. A child's index is its position minus the first visible
     * position: with rows 4 to 7 visible, position 6 is child 2. Each child goes back to getView
     * as its convert view, so an adapter that reuses it updates the row in place without a full
     * data-set notification.
     */
    public void refreshVisibleViews() {
        ListView listView = mListView;
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        for (int i=first; i<=last; i++) {
            View view = listView.getChildAt(i-first);
            listView.getAdapter().getView(i, view, listView);
        }
    }

    @Override
    public void getAuthorizationKeyResult(final String authorizationKey) {
        // The work is posted to the handler so the key is stored and loading starts on the
        // handler's thread, like the other replies that update this screen.
        delayedGetAuthorizationKeyResultWork(authorizationKey);
    }

    public void delayedGetAuthorizationKeyResultWork(final String authorizationKey) {

        getHandler().post(new Runnable() {
            @Override
            public void run() {

                Log.debug("AuthorizationKey received");

                // The key is stored even when it is empty or the invalid marker, so
                // onOptionsItemSelected later sees the same value and refuses to compose.
                AppSingleton.getInstance()
                .getMessageServiceIntegration()
                .setTheAuthorizationKey(authorizationKey);


                // Only a usable key continues into the push-token send and the conversation fetch;
                // otherwise nothing is loaded.
                if (!StringUtil.isEmpty(authorizationKey) && !"INVALID_AUTHORIZATION".equals(authorizationKey)) {

                    sendGcmRegistrationId();

                    loadConversations();
                }
            }
        });

    }

    public final void loadConversations() {

        MessageServiceIntegration messageService = AppSingleton.getInstance().getMessageServiceIntegration();

        String authorizationKey = messageService.getTheAuthorizationKey();

        // Only fetch conversations modified after the newest one already shown
        String timeMS = null;
        if (mInboxMessages != null && mInboxMessages.size() > 0) {
            // Collections.max with the date comparator picks the most recently modified
            // conversation; the list is known to be non-empty here, so max cannot throw for an
            // empty collection.
            InboxMessage lastInboxMessage = Collections.max(mInboxMessages, mDateModifiedComparator);
            if (lastInboxMessage != null) {
                Message lastMessage = lastInboxMessage.getMessage();
                if (lastMessage != null) {
                    Date lastDateModified = lastMessage.getDateModified();
                    if (lastDateModified != null) {
                        // Adding 1000 ms starts the window one second past the newest
                        // conversation: a newest modified time of 50000 ms sends "51000". With no
                        // conversations held, timeMS stays null.
                        timeMS = String.valueOf(lastDateModified.getTime() + 1000);
                        Log.debug(" messages to retrieve after time MS " + timeMS);
                    }
                }
            }
        }

        if (mIsLoading) {
            String message = "Loading...";
            asyncShowPleaseWait(message);
        }

        // The reply arrives in getConversationsResult.
        messageService
        .getConversations(authorizationKey, timeMS, this);
    }



    @Override
    public void getConversationsResult(final List<Message> inMessages) {

        // The wait dialog is hidden here, before the result is posted to the handler to be
        // applied.
        if (mIsLoading) {
            asyncHidePleaseWait();
            mIsLoading = false;
        }

        delayedGetMessagesResult(inMessages);
    }

    public void delayedGetMessagesResult(final List<Message> inMessages) {

        getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (inMessages != null) {

                    // The first result becomes the list itself. Later non-empty results replace
                    // its contents in place, keeping the same list object the adapter was built
                    // on, while an empty result leaves the rows as they are.
                    if (mInboxMessages == null) {
                        mInboxMessages = Message.getObjectsFromMessages(inMessages);
                    } else {
                        if (inMessages.size() > 0) {
                            mInboxMessages.clear();
                            mInboxMessages.addAll(Message.getObjectsFromMessages(inMessages));
                        }
                    }

                    Log.debug("mInboxMessages: " + inMessages.size());

                    // Whether the list or the empty label is shown depends on what is now held,
                    // not on the size of this reply.
                    if (mInboxMessages.size() > 0) {

                        // The adapter is created once, on the first non-empty data. Afterwards an
                        // empty reply only rebinds the visible rows, and a reply with data
                        // notifies the adapter of the changed contents.
                        if (mAdapter == null) {
                            mAdapter = new InboxListAdapter(mContext, R.layout.inbox_list_item, mInboxMessages, InboxActivity.this);
                            mListView.setAdapter(mAdapter);

                        } else {

                            if (inMessages.isEmpty()) {

                                refreshVisibleViews();

                            } else {

                                mAdapter.notifyDataSetChanged();
                                mAdapter.notifyDataSetInvalidated();
                            }
                        }

                        mListView.setVisibility(View.VISIBLE);

                        TextView tv = (TextView) findViewById(R.id.empty_list);
                        tv.setVisibility(View.INVISIBLE);
                    } else {

                        mListView.setVisibility(View.INVISIBLE);

                        TextView tv = (TextView) findViewById(R.id.empty_list);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else if (mInboxMessages == null) {

                    // A null reply before anything has ever loaded shows an error; a null reply
                    // while data is already held leaves the screen unchanged.
                    displayInfo("Error getting your messages");

                    mListView.setVisibility(View.INVISIBLE);

                    TextView tv = (TextView) findViewById(R.id.empty_list);
                    tv.setVisibility(View.VISIBLE);
                }

                // Runs after every reply, null included, so polling resumes and measures its next
                // delay from this moment.
                sRefreshRequested = true;
                mLastLoadDate = new Date();

            }
        });



    }

    /**
     * Request code matched in onRequestPermissionsResult to retry the support call.
     */
    private static final int REQUEST_CALL_PHONE = 176;

    @Override
    public void didClickCallButton(int position, View v) {

        // The position comes from the row's button and indexes mInboxMessages directly.
        InboxMessage inboxMessage = mInboxMessages.get(position);

        try {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                String phoneNumber;
                // For a message the user sent, the number is taken from the first recipient, so
                // such a message is expected to have at least one recipient; otherwise the
                // sender's number is used.
                if (inboxMessage.getMessage().isMine()) {
                    phoneNumber = ((MessageRecipient) inboxMessage.getMessage().getRecipients().get(0)).getReceivingUserPhone();
                } else {
                    phoneNumber = inboxMessage.getMessage().getSendingUserPhone();
                }

                // A missing number becomes an empty "tel:" URI instead of failing on null.
                if (phoneNumber == null)
                    phoneNumber = "";

                // Strips only brackets, dashes and spaces, so "(12) 34-56" becomes "123456"; other
                // characters such as "+" or dots are kept.
                String formattedPhoneNumber = phoneNumber.replace("(", "")
                        .replace(")", "").replace("-", "").replace(" ", "");

                callIntent.setData(Uri.parse(String.format("tel:%s",
                        formattedPhoneNumber)));

                startActivity(callIntent);
            }
            else {
                Toast.makeText(this, "Your device does not support phone features.", Toast.LENGTH_SHORT).show();
            }
        } catch (final android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to make phone call.", Toast.LENGTH_SHORT).show();
        } catch (SecurityException se) {
            Toast.makeText(this, "Unable to make phone call.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void didClickDeleteButton(int position, View v) {
        // A non-cancelable dialog offering three choices; the choice is handled by
        // ConversationRemoveClickListener, which is built with this row's position.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Delete Conversation");
        String [] items = new String [] {"Me Only", "For All", "Cancel"};
        builder.setItems(items, new ConversationRemoveClickListener(this, position, this));

        AlertDialog alertD = builder.create();
        alertD.show();
    }

    @Override
    public void didClickMoreButton(int position, View v) {

        // Same dialog shape as delete, but the choice goes to ConversationArchiveClickListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Archive Conversation");
        String [] items = new String [] {"Me Only", "For All", "Cancel"};
        builder.setItems(items, new ConversationArchiveClickListener(this, position, this));

        AlertDialog alertD = builder.create();
        alertD.show();
    }





    @Override
    public void getReceivingUsersResult(List<User> users) {

    }

    @Override
    public void getExpirableSecurityTokenResult(String expString) {

    }

    @Override
    public void getConversationResult(List<Message> conversation) {

    }

    @Override
    public void setReadMessageResult(boolean readMessage, Long messageId) {
    }

    @Override
    public void getContactsResult(List<User> contacts) {

    }

    @Override
    public void getFriendRequestsResult(List<FriendRequestRecipient> friendRequests) {

    }

    @Override
    public void getRemoteUserProfileResult(final User remoteUser) {

        // Fills the side-menu header with the profile's label, cell number and image; a null
        // profile leaves the header as it was. mMenuView must already have been inflated by
        // setupSlidingMenu.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (remoteUser != null) {
                    TextView tv = (TextView)mMenuView.findViewById(R.id.inbox_menu_user_name);
                    tv.setText(remoteUser.getLabel());
                    tv = (TextView)mMenuView.findViewById(R.id.inbox_menu_user_cell);
                    tv.setText(remoteUser.getCellPhone());

                    ImageView imageView = (ImageView)mMenuView.findViewById(R.id.inbox_menu_user_image);

                    String imageUrl = AttachmentUtil.buildProfileImageUrl(remoteUser);

                    AppSingleton.getInstance().getImageLoader().DisplayImage(imageUrl, imageView, 60, ImageLoader.eImageType.PROFILE_IMAGE, true);
                }
            }
        });

    }

    @Override
    public void deleteMessageResult(Long messageId, boolean deleted) {
    }

    @Override
    public void deleteConversationResult(Long messageId, boolean deleted) {

        // The wait dialog is hidden straight away, and the result handling is posted so the list
        // changes on the handler's thread.
        asyncHidePleaseWait();
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (deleted) {
                    asyncToast("Deleted conversation.");
                    // Success removes the row remembered in mPendingDeletePosition.
                    removeSelectedConversation(InboxActivity.this);
                } else {
                    displayInfo("Could not delete conversation at this time.");
                }
            }
        });

    }

    @Override
    public void archiveMessageResult(Long messageId, boolean archived) {
    }

    @Override
    public void archiveConversationResult(Long messageId, boolean archived) {

        // Archiving ends exactly like deleting: the wait dialog closes, and on success the
        // conversation is removed from the inbox list.
        asyncHidePleaseWait();
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (archived) {
                    asyncToast("Archived conversation.");
                    removeSelectedConversation(InboxActivity.this);
                } else {
                    displayInfo("Could not archive conversation at this time.");
                }
            }
        });
    }

    @Override
    public void searchForFriendsResult(List<User> users) {

    }

    @Override
    public void sendFriendRequestResult(FriendRequest friendRequest) {

    }

    @Override
    public void removeMessageGroupResult(Long messageGroupId, boolean removed) {

    }

    @Override
    public void saveOrUpdateMessageGroupResult(User savedOrUpdatedMessageGroup) {

    }

    @Override
    public void sendNewMessageResult(Message inSendMessageBucket) {

    }

    @Override
    public void sendReplyMessageResult(Message inReplyBucket) {

    }

    @Override
    public void updateRemoteUserProfileResult(User remoteUser) {


    }

    @Override
    public void doResetUserPortraitResult(boolean isPortraitReset) {


    }

    @Override
    public void sendRegistrationTokenResult(DeviceToken deviceToken) {

        // A non-null reply clears the update flag and saves it, so sendGcmRegistrationId stops
        // resending the token; a null reply leaves the flag set, and the next load tries again.
        if (deviceToken != null) {
            settingsManager.setUpdateServerGcmRegistrationId(false);
            settingsManager.saveOftenChangedSettings();
        }

    }

    @Override
    public void confirmFriendRequestResult(Long friendRequestRecipientId,
            boolean confirmed) {

    }

    @Override
    public void ignoreFriendRequestResult(Long friendRequestRecipientId,
            boolean ignored) {

    }

    @Override
    public void removeFriendRequestResult(Long friendRequestRecipientId,
            boolean removed) {

    }

    @Override
    public void releaseAuthorizationKeyResult(boolean deleted) {


    }

    @Override
    public void getFriendInvitationsCountResult(final Long invitationCount) {

        // A null count leaves the label untouched.
        if (invitationCount != null) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The count can arrive before the side menu has been built, in which case it
                    // is dropped.
                    if (mMenuView != null) {
                        TextView requestCountRow = (TextView) mMenuView.findViewById(R.id.menu_option_friendrequests_text);

                        StringBuilder requestCount = new StringBuilder("");
                        requestCount.append(requestCountRow.getText());

                        String countStr = requestCount.toString();

                        // Strip a previously appended count before adding the new one
                        if (countStr.endsWith(")")) {
                            // Example: "Friend Requests (2)" is cut before "(" to "Friend Requests
                            // ", the trailing space is trimmed, and the next step appends " (3)"
                            // to give "Friend Requests (3)".
                            countStr = countStr.substring(0, countStr.indexOf("(")).replaceAll("\\s+$", "");
                        }

                        requestCountRow.setText(new StringBuilder().append(countStr).append(" (").append(invitationCount.toString()).append(")").toString());
                    }
                }
            });

        }

    }

    @Override
    public void setupSlidingMenu() {

        // The view is kept in mMenuView so the profile and friend-request replies can update it
        // later; setBehindContentView at the end installs it as the sliding menu's behind view.
        mMenuView = LayoutInflater.from(this).inflate(
                R.layout.inbox_list_menu, null);
        final TextView textActivity = (TextView) mMenuView
                .findViewById(R.id.menu_option_mdcoder_text);
        // This item leaves the inbox the same way as the back key.
        textActivity.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                closeWithResult(InboxActivity.this);
            }
        });

        LinearLayout headerProfileSection = (LinearLayout) mMenuView
                .findViewById(R.id.inbox_menu_header_profile);
        // The profile header and the profile item below both open the same profile screen.
        headerProfileSection.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideMenu();

                openProfileScreenFor(InboxActivity.this);
            }
        });

        TextView helpButton = (TextView) mMenuView.findViewById(R.id.menu_option_help_text);
        helpButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Help opens a popup through showViewMenu rather than a new screen.
                showViewMenu(InboxActivity.this, v);

            }
        });

        TextView profileButton = (TextView) mMenuView.findViewById(R.id.menu_option_profile_text);
        profileButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                hideMenu();

                openProfileScreenFor(InboxActivity.this);


            }
        });

		TextView showTipsButton = (TextView) mMenuView.findViewById(R.id.menu_option_show_tips_text);
		showTipsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideMenu();

				InboxActivity context = InboxActivity.this;

				// Re-enables every tutorial flag and saves them. showTips then shows the inbox tip
				// straight away and clears its flag again, while the other flags stay set for
				// their own screens. getSettingsManagerForTips returns this same settingsManager.
				getSettingsManagerForTips(context).setShowInboxMenuTip(true);

				InboxActivity.this.settingsManager.setShowInboxTip(true);
				InboxActivity.this.settingsManager.setShowConversationTip(true);
				InboxActivity.this.settingsManager.setShowComposeTip(true);
				InboxActivity.this.settingsManager.setShowContactsTip(true);
				InboxActivity.this.settingsManager.setShowInviteFriendTip(true);
				InboxActivity.this.settingsManager.setShowGroupTip(true);
				InboxActivity.this.settingsManager.setShowGroupsTip(true);
				InboxActivity.this.settingsManager.setShowFriendRequestsTip(true);
				InboxActivity.this.settingsManager.setShowEditProfileTip(true);

				InboxActivity.this.settingsManager.saveSettings();

				InboxActivity.this.showTips();

			}
		});

        Button button_user_status = (Button) mMenuView.findViewById(R.id.button_user_status);
        button_user_status.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Do nothing
            }
        });

        TextView show_addfriends_button = (TextView) mMenuView.findViewById(R.id.menu_option_addfriends_text);
        show_addfriends_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideMenu();
                showInviteFriend();
            }
        });

        TextView show_friendrequests_button = (TextView) mMenuView.findViewById(R.id.menu_option_friendrequests_text);
        show_friendrequests_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideMenu();
                showFriendRequests();
            }
        });

        TextView show_contacts_button = (TextView) mMenuView.findViewById(R.id.menu_option_contacts_text);
        show_contacts_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideMenu();
                showContacts();
            }
        });

        TextView show_newgroup_button = (TextView) mMenuView.findViewById(R.id.menu_option_newgroup_patients_text);
        show_newgroup_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideMenu();
                showAddNewPatientChat();
            }
        });

        TextView show_newgroup_w_b_button = (TextView) mMenuView.findViewById(R.id.menu_option_newgroup_text);
        show_newgroup_w_b_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideMenu();
                showGroup();
            }
        });

        TextView show_managegroup_button = (TextView) mMenuView.findViewById(R.id.menu_option_managegroup_text);
        show_managegroup_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideMenu();
                showGroups();
            }
        });

        TextView localoption4 = (TextView) mMenuView.findViewById(R.id.menu_option_show_faq_text);
        localoption4.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                hideMenu();
                // FAQ, terms and privacy open in the app's web view; the three link items further
                // down open the external browser through ACTION_VIEW instead.
                WebViewScreen.showWebViewWithUrlAndTitle(_this, "http://my.vendor.example/document/chat", "FAQ");
            }
        });

        TextView localoption5 = (TextView) mMenuView.findViewById(R.id.menu_option_show_terms_text);
        localoption5.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                hideMenu();
                WebViewScreen.showWebViewWithUrlAndTitle(_this, "http://my.vendor.example/legal/TermsOfService.html", "Terms of Service");
            }
        });

        TextView localoption6 = (TextView) mMenuView.findViewById(R.id.menu_option_show_privacy_security_text);
        localoption6.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                hideMenu();
                WebViewScreen.showWebViewWithUrlAndTitle(_this, "http://my.vendor.example/legal/PrivacyPolicy.html", "Privacy & Security");
            }
        });

        TextView loginLocal19Button = (TextView) mMenuView
                .findViewById(R.id.menu_login_mdmessage_web_url_text);
        loginLocal19Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideMenu();

                Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://www.chatportal.example"));
                startActivity(i);
            }
        });

        TextView loginLocal20Button = (TextView) mMenuView
                .findViewById(R.id.menu_login_meltenix_web_url_text);
        loginLocal20Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideMenu();

                Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://www.vendor.example"));
                startActivity(i);
            }
        });

        TextView loginLocal21Button = (TextView) mMenuView
                .findViewById(R.id.menu_login_mdcoder_web_url_text);
        loginLocal21Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideMenu();

                Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://www.codingapp.example"));
                startActivity(i);
            }
        });

        TextView show_feedback_text = (TextView) mMenuView.findViewById(R.id.menu_option_show_feedback_text);
        show_feedback_text.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideMenu();

                openSupportMessageFor(InboxActivity.this);

            }
        });

        ScrollView menuScroller = (ScrollView)mMenuView.findViewById(R.id.scroll_view_menu);

        // Every menu listener is wired before the view is installed as the behind view.
        setBehindContentView(mMenuView);

        setupActionBar(true);

        handleToolbarViewForQ(button_user_status);
    }

    /**
     * Each show method opens a screen for its result; onActivityResult acts on none of these
     * results except a completed group.
     */
    public void showFriendRequests() {
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(_this, FriendRequestsActivity.class);
        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_FRIEND_REQUESTS);
    }

    public void showContacts() {
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(_this, ContactsActivity.class);
        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_CONTACTS);
    }

    public void showInviteFriend() {
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(_this, InviteFriendScreen.class);
        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_INVITE_FRIEND);
    }

    /**
     * Opens the group editor with a new, empty User as the group. showGroup does the same with a
     * different title suffix, and a finished group returns through onActivityResult under
     * REQUEST_CODE_ADD_GROUP.
     */
    public void showAddNewPatientChat() {
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(_this, GroupActivity.class);

        i.putExtra("titlesuffix", "Patient Chat");

        User group = new User();

        i.putExtra("mGroup", group);

        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_ADD_GROUP);
    }

    public void showGroup() {
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(_this, GroupActivity.class);

        User group = new User();

        i.putExtra("mGroup", group);
        i.putExtra("titlesuffix", "Group");


        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_ADD_GROUP);
    }

    public void showGroups() {
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(_this, GroupsActivity.class);
        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_GROUPS);
    }

    /**
     * Shows the inbox tutorial only while its flag is set, clearing and saving the flag first so
     * it shows once; didLoadFirstTime and the show-tips menu item both call it.
     */
    public final void showTips() {
        final InboxActivity _this = (InboxActivity) InboxActivity.this;

        if (settingsManager.isShowInboxTip()) {
            settingsManager.setShowInboxTip(false);
            settingsManager.saveSettings();

            Utilities.showTutorialPopup(_this, R.drawable.tutorial_splash_inbox, new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Do nothing
                }
            });

        }
    }

    /**
     * Sets RESULT_CODE_INBOX_BACK before finishing so the caller receives that code. The static
     * helpers in this class take the activity and forward to one of its instance methods.
     */
    public static void closeWithResult(InboxActivity instance) {
        instance.setResult(ActivityDataManager.RESULT_CODE_INBOX_BACK);
        instance.finish();
    }

    public static void openProfileScreenFor(InboxActivity _this) {
        _this.openProfileScreen();
    }

    public final void openProfileScreen() {

        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(_this, ProfileScreen.class);
        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_SHOW_PROFILE);

    }

    /**
     * Addresses the new message to a support group built locally with a fixed id and name, rather
     * than a group fetched from the service.
     */
    public final void startNewMessageToSupport() {
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(_this, InboxNewMessage.class);

        User group = new User();
        group.setId(516l);
        group.setLastName("MDMessage Support");
        i.putExtra("theGroup", group);

        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_INBOX_NEW_MESSAGE);
    }

    public static void openSupportMessageFor(InboxActivity _this) {
        _this.startNewMessageToSupport();
    }

    @Override
    public void didLoadFirstTime() {
        showTips();

    }

	public static void sendGcmRegistrationIdFor(InboxActivity instance) {
        instance.sendGcmRegistrationId();
    }

	/**
	 * Sends only when the update flag is set and a token is stored; sendRegistrationTokenResult
	 * clears the flag once a token comes back.
	 */
	public final void sendGcmRegistrationId() {

        boolean haveGcmIDBackedUp = true;

        if (!settingsManager.isUpdateServerGcmRegistrationId() || StringUtil.isEmpty(settingsManager.getGcmRegistrationId())) {
            haveGcmIDBackedUp = false;
        }

        // Only send when the server copy needs updating and a token exists
        if (haveGcmIDBackedUp) {

            MessageServiceIntegration messageService = AppSingleton.getInstance().getMessageServiceIntegration();

            String authorizationKey = messageService.getTheAuthorizationKey();

            String gcmRegistrationToken = settingsManager.getGcmRegistrationId();

            messageService.sendRegistrationToken(authorizationKey, gcmRegistrationToken, this);
        }

    }

	public static void buildContextMenu(InboxActivity instance, ContextMenu menu) {
        instance.populateContextMenu(menu);
    }

    public static SettingsManager getSettingsManagerForTips(InboxActivity _this) {
        return _this.settingsManager;
    }

    public static SettingsManager getSettingsManagerForMenuTip(InboxActivity _this) {
        return _this.settingsManager;
    }


	/**
	 * Removing group 0 first means building the menu again does not add duplicate items; the call
	 * item is added only when the device has telephony.
	 */
	public final void populateContextMenu(ContextMenu menu) {

		menu.removeGroup(0);
        menu.add(0, CONTEXT_MENU_ITEM_SHOW_SITE, 0, "Support Site");
        menu.add(0, CONTEXT_MENU_ITEM_SHOW_DEMO, 0, "Schedule a Demo");
        menu.add(0, CONTEXT_MENU_ITEM_SHOW_EMAIL, 0, "Send Us an Email");
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            menu.add(0, CONTEXT_MENU_ITEM_SHOW_CALL, 0, "Give Us a Call");

	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        // Every handled item closes the side menu and returns true; any other id returns false
        // without being passed to the superclass.
        switch (menuItem.getItemId()) {
            case CONTEXT_MENU_ITEM_SHOW_SITE:
                WebViewScreen.showWebViewWithUrlAndTitleWithNavigation(this, "https://support.vendor.example", "Support site");
                hideMenu();
                return true;
            case CONTEXT_MENU_ITEM_SHOW_DEMO:
                WebViewScreen.showWebViewWithUrlAndTitle(_this, AppConstants.Schedule_Demo_URL, "Schedule a Demo");
                hideMenu();
                return true;
            case CONTEXT_MENU_ITEM_SHOW_EMAIL:
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ "support@vendor.example"});
                // With no mail app the chooser cannot start; that exception is swallowed and the
                // menu still closes.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (final android.content.ActivityNotFoundException e) {
                    // No email application installed.
                }
                hideMenu();
                return true;
            case CONTEXT_MENU_ITEM_SHOW_CALL:
                callSupportNumber();
                hideMenu();
                return true;
        }
        return false;
    }

    public static void showViewMenu(InboxActivity _this, View v) {
        _this.showViewPopup(v);
    }

    public final void showViewPopup(View v) {

        // Posting to a new Handler on the current thread defers the popup until the click that
        // opened it has finished being handled.
        final InboxContextMenuListener contextMenuListener = new InboxContextMenuListener(this);

        final Handler handler = new Handler();
        handler.post(new InboxContextMenuRunnable(this, v, contextMenuListener));

    }

    public final void callSupportNumber() {

        // The call permission has to be granted before calling
        if (!permissionUtil.hasPermissionToMakeCalls(this))
            return;

        try {

            // Uses the same telephony check and error toasts as didClickCallButton, but with a
            // fixed support number.
            String phoneNumber = "15555550100";

            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);

                callIntent.setData(Uri.parse(String.format("tel:%s",
                        phoneNumber)));

                startActivity(callIntent);
            }
            else {
                Toast.makeText(this, "Your device does not support phone features.", Toast.LENGTH_SHORT).show();
            }
        } catch (final android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to make phone call.", Toast.LENGTH_SHORT).show();
        } catch (SecurityException se) {
            Toast.makeText(this, "Unable to make phone call.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted CALL_PHONE result for this request code retries the support call; any
        // other request code goes to the superclass.
        if (requestCode == REQUEST_CALL_PHONE) {
            // Call support once the call permission has been granted
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && permissions != null && permissions.length > 0
                    && permissions[0].equals(Manifest.permission.CALL_PHONE)) {
                callSupportNumber();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Any swiped-open row is closed first, so the list has no opened item when a row is removed.
     */
    public static void removeSelectedConversation(InboxActivity instance) {
        instance.mListView.closeOpenedItems();

        if (instance.mPendingDeletePosition  != null) {
            // The item is looked up by index before the index-based removal. intValue selects
            // List.remove(int); passing the Integer itself would call remove(Object) and search
            // for an equal element instead.
            instance.mAdapter.remove(instance.mInboxMessages.get(instance.mPendingDeletePosition));
            instance.mInboxMessages.remove(instance.mPendingDeletePosition.intValue());

            // Cleared so a later delete or archive reply cannot remove a row a second time.
            instance.mPendingDeletePosition = null;
        }

    }

}
