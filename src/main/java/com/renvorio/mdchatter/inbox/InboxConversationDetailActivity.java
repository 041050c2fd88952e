/*
 * Shows one conversation thread as a swipe list and lets the user reply with text, an urgent flag
 * and up to two image attachments. loadConversation asks the message service only for changes
 * newer than the latest known timestamp, getConversationResult releases the load lock and posts
 * applyMessages, and applyMessages merges the result into conversationMessages, refreshes the
 * adapter and sets newMessagesPending so pollRunnable fetches again. A reply goes out through
 * sendReply, and its result either triggers a reload or uploads the image loader's working files;
 * successFullyUploadedImage reloads once the last file is gone. A web socket subscribes to the
 * conversation for typing notices, and countdownRunnable ages both the indicator and the user's
 * own notice throttle. onResume starts the poll and countdown loops and connects the socket;
 * onPause removes both loops and disconnects.
 */
package com.renvorio.mdchatter.inbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import inbox.listeners.ConversationContextMenuRunnable;
import inbox.listeners.ConversationDetailClickListener;
import inbox.listeners.MessageArchiveClickListener;
import inbox.listeners.MessageOptionsClickListener;
import inbox.listeners.MessageRemoveClickListener;
import inbox.listeners.ProgressFinishRunnable;
import inbox.listeners.RemoveMessageRunnable;
import inbox.listeners.ReplyFocusListener;
import inbox.listeners.ReplyTypingWatcher;
import inbox.listeners.SendReplyClickListener;
import inbox.listeners.UrgentToggleClickListener;

import com.codebutler.android_websockets.WebSocketClient;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.ui.screen.ImageAttachmentScreen;
import com.renvorio.mdcoder.ui.screen.MDCoderBaseScreen;
import com.renvorio.mdcoder.util.AppSingleton;
import com.meltenix.mdchatter.dao.model.Attachment;
import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.MessageRecipient;
import com.meltenix.mdchatter.dao.model.User;
import com.meltenix.mdchatter.dao.model.UserTypingInfo;
import com.meltenix.mdchatter.remotting.MessageServiceIntegration;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.meltenix.utils.ImageUtil;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.NotYetConnectedException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.ParseException;
import org.apache.http.client.utils.URIUtils;

public class InboxConversationDetailActivity extends BaseMenuListActivity 
implements MessageWebServiceCallback, ViewImageListener, SwipeButtonClickListener,UploadHelper.UploadImageListener  {
	
	/**
	 * Static, so it is shared by every instance. applyMessages sets it after each applied result
	 * and pollRunnable clears it when it starts a fetch, so polling keeps at most one fetch cycle
	 * going at a time.
	 */
	public static volatile boolean newMessagesPending;
	
	/**
	 * Item ids for the thumbnail context menu, added in addImageMenuItems and dispatched in
	 * onContextItemSelected.
	 */
	public static final int CONTEXT_MENU_VIEW_IMAGE = 2;
	public static final int CONTEXT_MENU_DELETE_IMAGE = 3;
	
	public Context context;
	/**
	 * Computed once in onCreate by isSingleUserChat and handed to the adapter when it is built.
	 */
	public boolean singleUserChat;
	
	public SwipeListView mListView;
	/**
	 * Starts as the "message" intent extra; after a successful reply it is replaced by the message
	 * the server returned. Its id keys fetches, typing notices and the socket subscription.
	 */
	public InboxMessage conversationMessage;
	public WebSocketClient webSocketClient;
	public EditText replyField;
	public InboxConversationListAdapter adapter;
	/**
	 * Stays null until the first non-null result is applied; applyMessages treats null as the
	 * first load.
	 */
	public List<InboxMessage> conversationMessages;
	public ScrollView imageReplyScroll;
	public Integer savedId;
	public boolean urgentMessage;
	/**
	 * 1 means camera, 2 means gallery and 0 means nothing is pending; a denied permission resets
	 * it to 0.
	 */
	public int pendingPermissionAction = 0;
	public TextView typingIndicator;
	/**
	 * Counts 2-second countdown ticks; notifyTyping sets it to 4 and sends nothing while it is
	 * above 0, which allows about one notice every 8 seconds.
	 */
	public int typingCooldown;
	/**
	 * Set to 4 when a typing notice arrives, so the indicator stays visible for about 8 seconds
	 * after the last notice.
	 */
	public int typingDisplayTicks;
	/**
	 * Limits socket rebuilds after errors to 5. Only onCreate sets it back to 0.
	 */
	public int reconnectAttempts;
	/**
	 * Guarded by loadingMonitor. It is true from the moment loadConversation starts a request
	 * until getConversationResult arrives, so overlapping loads return early.
	 */
	public Boolean loadingLock;
	private final Object loadingMonitor = new Object();
	/**
	 * When true, loadConversation shows a wait dialog and the next result hides it and clears the
	 * flag.
	 */
	public boolean showingLoading = false;
	/**
	 * lastUpdateDate is when a result was last applied; lastPollDate is when pollRunnable last
	 * started a fetch.
	 */
	public volatile Date lastUpdateDate = new Date();
	public volatile Date lastPollDate = new Date();
	
	/**
	 * Reschedules itself on every run until onPause removes it. If a fetch is due, the next check
	 * waits max(5000, lastPollDate - lastUpdateDate) ms: a gap of 12000 ms between the last
	 * applied result and this poll gives a 12000 ms delay, and a gap of 2000 ms gives 5000 ms.
	 */
	public final Runnable pollRunnable = new Runnable() {
		@Override
	    public void run() {
	    	if(newMessagesPending) {
	    		newMessagesPending = false;
	    	
	    		lastPollDate = new Date();
	    		
	    		// immediate get on messages.
	    		delayedGetRemoteMessages();
	    		
	    		// delayed until required inteval.
	    		long timeDifference = lastPollDate.getTime() - lastUpdateDate.getTime();
	    		long delayToUse = 5000;
	    		
	    		if(timeDifference> delayToUse) {
	    			delayToUse = timeDifference;
	    		}
	    		
	    		getHandler().postDelayed(pollRunnable, delayToUse);
	    	} else {
	    		getHandler().postDelayed(pollRunnable, 5000);
	    	}
	    }
	};
	
	/**
	 * Runs every 2 seconds while the activity is resumed. It lowers both counters by one and stops
	 * at 0, then hides the indicator once its ticks have run out.
	 */
	public final Runnable countdownRunnable = new Runnable() {
	    public void run() {
	    	if(typingDisplayTicks>0) typingDisplayTicks--;
	    	if(typingDisplayTicks<=0) {
	    		if(typingIndicator != null && typingIndicator.getVisibility() == View.VISIBLE) {
	    			typingIndicator.setVisibility(View.INVISIBLE);
	    		}
	    	}
	    	if(typingCooldown>0) typingCooldown--;
	    	getHandler().postDelayed(countdownRunnable, 2000);
	    }
	};
	
	/**
	 * Orders messages by the latest of three timestamps: the message's own dateModified, its
	 * newest recipient's and its newest attachment's. It never returns 0, so on a tie the side
	 * already ahead wins. The message-level dateModified must be non-null because compareTo is
	 * called on it directly.
	 */
	public Comparator<InboxMessage> messageDateComparator = new Comparator<InboxMessage>() {
	    @Override
	    public int compare(InboxMessage lhs, InboxMessage rhs) {
	    	MessageRecipient lhsMax = null;
	    	Date lhsDate = null;

	    	if(lhs.getMessage().getRecipients() != null && !lhs.getMessage().getRecipients().isEmpty()) {
	    		// Collections.max throws on an empty collection, hence the isEmpty guard before
	    		// each of these calls.
	    		lhsMax = Collections.max(lhs.getMessage().getRecipients(), InboxConversationDetailActivity.this.getRecipientComparator());
	    		if(lhsMax != null) {
	    			lhsDate = lhsMax.getDateModified();
	    		}
	    	}

	    	MessageRecipient rhsMax = null;
	    	Date rhsDate = null;
	    	
	    	if(rhs.getMessage().getRecipients() != null && !rhs.getMessage().getRecipients().isEmpty()) {
	    		rhsMax = Collections.max(rhs.getMessage().getRecipients(), InboxConversationDetailActivity.this.getRecipientComparator());
	    		if(rhsMax != null) {
	    			rhsDate = rhsMax.getDateModified();
	    		}
	    	}
	    	
	    	Attachment lhsMaxAtt = null;
	    	Date lhsDateAtt = null;

	    	if(lhs.getMessage().getAttachments() != null && !lhs.getMessage().getAttachments().isEmpty()) {
	    		lhsMaxAtt = Collections.max(lhs.getMessage().getAttachments(), InboxConversationDetailActivity.this.getAttachmentComparator());
	    		if(lhsMaxAtt != null) {
	    			lhsDateAtt = lhsMaxAtt.getDateModified();
	    		}
	    	}

	    	Attachment rhsMaxAtt = null;
	    	Date rhsDateAtt = null;
	    	
	    	if(rhs.getMessage().getAttachments() != null && !rhs.getMessage().getAttachments().isEmpty()) {
	    		rhsMaxAtt = Collections.max(rhs.getMessage().getAttachments(), InboxConversationDetailActivity.this.getAttachmentComparator());
	    		if(rhsMaxAtt != null) {
	    			rhsDateAtt = rhsMaxAtt.getDateModified();
	    		}
	    	}	    	
	    	
	    	
			// Keeps a running winner: istatus is 1 while an lhs timestamp is the latest and -1
			// while an rhs one is. Example: lhs message at t=100, rhs message at t=105, lhs
			// attachment at t=107. After the message check dateToUse is 105 with -1, and the lhs
			// attachment (107 > 105) flips the result to 1.
			int istatus = 1;
			Date dateToUse = null;
			dateToUse = lhs.getMessage().getDateModified();
			
			if(dateToUse.compareTo(rhs.getMessage().getDateModified()) < 0) {
				dateToUse = rhs.getMessage().getDateModified();
				istatus = -1;
			} 
			if(lhsDate != null) {
				if(dateToUse.compareTo(lhsDate) < 0) {
					dateToUse = lhsDate;
					istatus = 1;
				}
			}
			if(rhsDate != null) {
				if(dateToUse.compareTo(rhsDate) < 0) {
					dateToUse = rhsDate;
					istatus = -1;
				}
			}
			if(lhsDateAtt != null) {
				if(dateToUse.compareTo(lhsDateAtt) < 0) {
					dateToUse = lhsDateAtt;
					istatus = 1;
				}
			}
			if(rhsDateAtt != null) {
				if(dateToUse.compareTo(rhsDateAtt) < 0) {
					dateToUse = rhsDateAtt;
					istatus = -1;
				}
			}
	    	return istatus;
	    }
	};
	
	/**
	 * Natural order of recipient dateModified. Both dates must be non-null.
	 */
	public Comparator<MessageRecipient> recipientDateComparator = new Comparator<MessageRecipient>() {
	    @Override
	    public int compare(MessageRecipient lhs, MessageRecipient rhs) {
	    	return lhs.getDateModified().compareTo(rhs.getDateModified());
	    }
	};
	
	/**
	 * Natural order of attachment dateModified. Both dates must be non-null.
	 */
	public Comparator<Attachment> attachmentDateComparator = new Comparator<Attachment>() {
	    @Override
	    public int compare(Attachment lhs, Attachment rhs) {
	    	return lhs.getDateModified().compareTo(rhs.getDateModified());
	    }
	};	
	
	/**
	 * Set when a thumbnail is tapped and read by onContextItemSelected; cleared after a delete.
	 */
	public File selectedImageFile = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		typingCooldown = 0;
		typingDisplayTicks = 0;
		loadingLock = false;
		setContentView(R.layout.inbox_message_detail);
		savedId = null;
		
		context = this;
		
		mListView = (SwipeListView)this.findViewById(android.R.id.list);

	    mListView.setFocusable(true);
		mListView.setFocusableInTouchMode(true);
		// No row selection mode, and rows don't take focus, so swipe buttons and clicks reach the
		// row contents instead.
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListView.setItemsCanFocus(false);
		
		imageReplyScroll = (ScrollView)findViewById(R.id.image_reply);
		
		typingIndicator = (TextView)findViewById(R.id.someone_typing_field);
		
		// Taps on the front view do nothing, and every row reports the same swipe mode value, so
		// all rows swipe alike.
		mListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
            }
            
            @Override
            public int onChangeSwipeMode(int position) {
            	
                return 1;
            }
		});
		
		// The launching intent must carry an InboxMessage under "message"; without it the next
		// line fails on null.
		conversationMessage = (InboxMessage)getIntent().getSerializableExtra("message");
		singleUserChat = isSingleUserChat(conversationMessage.getMessage());
		setTitle( buildReplyRecipients(conversationMessage.getMessage()));
		replyField = (EditText)findViewById(R.id.message_reply);
		// The reply text size comes from the user's message font setting, in scaled pixels.
		replyField.setTextSize(TypedValue.COMPLEX_UNIT_SP, new Integer(AppSingleton.getInstance().getSettingsManager().getMessageFontSize()));
		replyField.addTextChangedListener(new ReplyTypingWatcher(this));
		
		Button addImageButton = (Button)findViewById(R.id.add_images_reply);
		addImageButton.setOnClickListener(new MessageOptionsClickListener(this));
		ImageView flagUrgentImageView = (ImageView)findViewById(R.id.message_flag_urgent);
		flagUrgentImageView.setOnClickListener(new UrgentToggleClickListener(this));
		Button sendReplyButton = (Button)findViewById(R.id.send_reply);
		sendReplyButton.setOnClickListener(new SendReplyClickListener(this));
		replyField.setOnFocusChangeListener(new ReplyFocusListener(this));
		
		reconnectAttempts = 0;
		// Only builds the client; onResume performs the actual connect.
		connectWebSocket();
		
		// Clears leftover upload state and working files so a new screen starts with no attached
		// images, and then draws the empty preview.
		AppSingleton.getInstance().getImageLoader().clearUploadCache();
		AppSingleton.getInstance().getImageLoader().clearWorkingFiles();
		updateImagePreview();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_action_show_users, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_show_users_action) {
			
			// Opens the user list for this conversation. The result comes back under
			// REQUEST_CODE_MSG_CONTACTS, which onActivityResult below does not act on.
			Intent intent = new Intent(Intent.ACTION_EDIT, null);
			intent.setClass(_this, MessageUsersActivity.class);
			intent.putExtra("messageId", conversationMessage.getId());
			startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_MSG_CONTACTS);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through onCancel so the caller receives the detail-back result code rather
		// than the default.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onCancel();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}	
	
	/**
	 * True only for exactly one recipient that is not a message group. One group recipient gives
	 * false, and so do two user recipients.
	 */
	public static boolean isSingleUserChat(Message message) {
		if(message.getRecipients().size() == 1) {
			if(message.getRecipients().get(0).isMessageGroup()) {
				return false;
			}
			else return true;
		}
		else return false;
	}
	
	public static void reloadConversation(  InboxConversationDetailActivity instance  ) {
		instance.loadConversation();
	}

	public Comparator<MessageRecipient> getRecipientComparator(){
		return recipientDateComparator;
	}
	
	public Comparator<Attachment> getAttachmentComparator(){
		return attachmentDateComparator;
	}	
	
	/**
	 * Builds the comma-separated title from every recipient other than the receiving user, then
	 * appends the sender's name unless the sender is a recipient, a member of a recipient group,
	 * or the receiving user. Example: sender 7, receiver 3, recipients 3 and 5. Only 5's name is
	 * added in the loop, 7 is never matched and 3 != 7, so the result is "<name of 5>, <sender
	 * name>".
	 */
	public static String buildReplyRecipients(Message message) {
		StringBuilder replyBuilder = new StringBuilder("");
		boolean alreadyAccountedFor = false;
		Long receivingId = message.getReceivingUserId();
		Long sendingId = message.getSendingUserId();
		// With no receiving user, the sender stands in, so recipients equal to the sender are left
		// out and the sender is never appended.
		if(receivingId == null)  receivingId = sendingId ;
		for(MessageRecipient recipient: message.getRecipients()) {
			if(recipient.getReceivingUserId().longValue() != receivingId.longValue()) {
				if(replyBuilder.length() > 0)replyBuilder.append(", ");
				replyBuilder.append(recipient.getReceivingUserName());
			}
			if(recipient.getReceivingUserId().longValue() == sendingId.longValue()) {
				alreadyAccountedFor = true;
			}

			// Once the sender is found, the flag stays true for the remaining recipients, so the
			// group scans are skipped.
			if(!alreadyAccountedFor) {
				if(recipient.isMessageGroup()) {
					for(Long groupMemberId: recipient.getMessageGroupMemberIds()) {
						if(groupMemberId == sendingId.longValue()) {
							alreadyAccountedFor = true;
							break;
						}
					}
				}
			}
		}
		
		if(!alreadyAccountedFor && receivingId.longValue() != sendingId ){
			if(replyBuilder.length() > 0)replyBuilder.append(", ");
			replyBuilder.append(message.getSendingUserName());
		}		
		
		
		return replyBuilder.toString();
	}
	
	/**
	 * Reports the back result code to the caller and closes the screen.
	 */
	public final void onCancel() {
		setResult(ActivityDataManager.RESULT_CODE_INBOX_CONVERSATION_DETAIL_BACK);
		finish();
	}
	
	public final void loadConversation() {
		// Only one conversation request may be in flight; a second call while the lock is held
		// returns without doing anything.
		synchronized (loadingMonitor) {
			if(loadingLock.booleanValue()) return;
			else {
				loadingLock = true;
			}
		}
		
		MessageServiceIntegration msi = AppSingleton.getInstance().getMessageServiceIntegration();
		
		String theSecurityToken = msi.getTheAuthorizationKey();
		String timeToPass = null;
		
		// For an incremental fetch, the newest timestamp is found across the newest message, its
		// newest recipient and its newest attachment, and 1000 ms is added. With a newest change
		// at 50000 ms, "51000" is passed. With nothing loaded yet, null is passed instead.
		if(this.conversationMessages != null && this.conversationMessages.size() > 0) {
			InboxMessage mostRecentMessage = null;
			// Uses messageDateComparator, so the message picked is the one whose latest timestamp
			// of any kind is newest.
			mostRecentMessage = Collections.max(conversationMessages,messageDateComparator);
			// Get most recent Date
			if(mostRecentMessage != null && mostRecentMessage.getMessage() != null) {
				Message currentMessage = mostRecentMessage.getMessage();
				Date messageToUse = null;
				MessageRecipient recipientWithMostRecentDate = null;
		    	Date recipientWithMostRecentDateDate = null;
		    	if(currentMessage.getRecipients() != null && !currentMessage.getRecipients().isEmpty()) {
		    		recipientWithMostRecentDate = Collections.max(currentMessage.getRecipients(), getRecipientComparator());
		    		if(recipientWithMostRecentDate != null) {
		    			recipientWithMostRecentDateDate = recipientWithMostRecentDate.getDateModified();
		    		}
		    	}
		    	Attachment attachmentWithMostRecentDate = null;
		    	Date attachmentWithMostRecentDateDate = null;
		    	if(currentMessage.getAttachments() != null && !currentMessage.getAttachments().isEmpty()) {
		    		attachmentWithMostRecentDate = Collections.max(currentMessage.getAttachments(), getAttachmentComparator());
		    		if(attachmentWithMostRecentDate != null) {
		    			attachmentWithMostRecentDateDate = attachmentWithMostRecentDate.getDateModified();
		    		}
		    	}
		    	
	        	messageToUse = currentMessage.getDateModified();
		    	if(recipientWithMostRecentDateDate != null) {
		    		if(messageToUse.compareTo(recipientWithMostRecentDateDate) < 0 ) messageToUse = recipientWithMostRecentDateDate;
		    	}
		    	if(attachmentWithMostRecentDateDate != null) {
		    		if(messageToUse.compareTo(attachmentWithMostRecentDateDate) < 0 )  messageToUse = attachmentWithMostRecentDateDate;
		    	}	
		    	if(messageToUse != null) {
		        	StringBuilder timeBuilder = new StringBuilder("");
		        	timeBuilder.append((messageToUse.getTime() + 1000));
		        	timeToPass = timeBuilder.toString();
		        	Log.debug(" messages to retrieve after time MS " + timeToPass);
		    	}
			}
		}
		
		if(showingLoading) {
			asyncShowPleaseWait("Loading...");
		}		
			
		// The reply arrives through getConversationResult; the lock stays set until then.
		msi.getConversation(theSecurityToken, conversationMessage.getMessage().getId(), timeToPass, this);
	}
	
	@Override
	public void getConversationResult(final List<Message> messages) {
		
		// Hides the wait dialog only if this load showed it.
		if(this.showingLoading ) {
			asyncHidePleaseWait();
			showingLoading = false;
		}
		
		synchronized (loadingMonitor) {
			loadingLock = false;
		}
		
		// Posts the merge to the handler so that list and adapter changes happen there.
		getHandler().post(new Runnable() {
			public void run() {
				onMessagesReceived(InboxConversationDetailActivity.this, messages);
			}
		});
	}
	
	public static void onMessagesReceived(InboxConversationDetailActivity activity, List<Message> messages) {
		activity.applyMessages(messages);
	}
	
	/**
	 * A null result is ignored entirely. An empty list still counts as an applied result, so the
	 * poll flag and lastUpdateDate are updated.
	 */
	public final void applyMessages(List<Message> messages) {
		
		boolean needToScroll = false;
		boolean refreshNeeded = false;
		boolean flushAdapter = false;
		boolean firstLoad = false;
		
		if(messages == null) {
			return;
		}
		
		if(this.conversationMessages == null) {
			firstLoad = true;
		}
		
		if(this.conversationMessages != null && this.conversationMessages.size() > 0) {
			// no need to re-scroll unless bottom is visible.
			
			Log.debug("New available messages: " + messages.size());
			
			// Merges by InboxMessage equality: a known message is replaced in place, and an
			// unknown one is appended at the end without re-sorting.
			List<InboxMessage> inboxMessages = Message.getObjectsFromMessages(messages);
			for(InboxMessage message: inboxMessages) {
				int index = this.conversationMessages.indexOf(message);
				if(index >= 0) {
					this.conversationMessages.set(index, message);
					// existing message/
					refreshNeeded = true;
				} else {
					// new message.
					this.conversationMessages.add(message);
					flushAdapter = true;
				}
			}
			
			// When new rows arrived, the replaced-rows flag is dropped so the notify choice below
			// depends only on whether the list follows the bottom.
			if(flushAdapter) {
				// force the adapter to activate the new content.
				refreshNeeded = false;
			}
			
		} else {
			this.conversationMessages = Message.getObjectsFromMessages(messages);
		}
		
		Log.debug("mConversationMessages: " + this.conversationMessages.size());
		if(conversationMessages.size()>0) {
			
			// Scrolls after an update only if the last row was already visible; the first load
			// always scrolls to the end.
			if(!firstLoad && this.adapter != null) {
				// last position index.
				int finalVisibleItem = mListView.getCount() -1;
				if(mListView.getLastVisiblePosition() == finalVisibleItem) {
					// please scroll to it- listview is sitting there waiting for new content..
					needToScroll = true;
				} 
			} else {
				if(firstLoad) {
					needToScroll = true;
				}
			}
			
			// on no change to the conversation, there is nothing to do.
			if(firstLoad || !messages.isEmpty()) {
				if(adapter == null) {
					this.adapter = new InboxConversationListAdapter(context, conversationMessages, this, this, singleUserChat);
					mListView.setAdapter(adapter);
				} else {
					// there was a change.
					// the adapter is always notified; it is also invalidated only if the content was not already visible.
					if(!needToScroll || refreshNeeded) {
						adapter.notifyDataSetChanged();
						adapter.notifyDataSetInvalidated();
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			} 
			
			if(needToScroll) {
				// Posted so the selection uses the row count after the adapter change has reached
				// the list.
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						int count = mListView.getCount(); 
						mListView.setSelection(count - 1);
					}
				});
			}
		}
		
		// now that we surely have a conversation - please monitor for changes in the background
		newMessagesPending = true;
		lastUpdateDate = new Date();
	}
	
	/**
	 * Rebinds each visible row by passing its current child to getView as the view to reuse. The
	 * returned view is discarded, so this only works if the adapter updates the given view in
	 * place.
	 */
	public void refreshVisibleViews() {
		ListView listView = this.mListView;
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int lastVisiblePosition = listView.getLastVisiblePosition();
		for(int position = firstVisiblePosition; position <= lastVisiblePosition; position++) {
			View childView = listView.getChildAt(position - firstVisiblePosition);
			listView.getAdapter().getView(position, childView, listView);
		}
	}
	
	@Override
	public void getFriendRequestsResult(List<FriendRequestRecipient> pagedList) {
	}

	@Override
	public void getFriendInvitationsCountResult(Long count) {
	}
	
	/**
	 * The sent message, or null on failure, is handed to the handler for
	 * delayedSendReplyMessageWork.
	 */
	@Override
	public void sendReplyMessageResult(Message message) {
		final Message replyMessage = message;
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				InboxConversationDetailActivity.this.delayedSendReplyMessageWork(replyMessage);
			}
		});
	}	
	
	public void delayedSendReplyMessage(final String msgBody, final Long msgId) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				sendReply(InboxConversationDetailActivity.this, msgBody, msgId);
			}
		});		
	}
	
	/**
	 * The urgent flag picks the urgent endpoint; both report back through sendReplyMessageResult
	 * on this activity.
	 */
	public static void sendReply(InboxConversationDetailActivity instance, String msgBody, Long msgId) {
		instance.asyncToast("Sending Message" );
		MessageServiceIntegration msi = AppSingleton.getInstance().getMessageServiceIntegration();	
		String theSecurityToken = msi.getTheAuthorizationKey();
		if(instance.urgentMessage) {
			msi.sendUrgentReplyMessage(theSecurityToken, msgBody, msgId, (MessageWebServiceCallback)instance);
		} else {
			msi.sendReplyMessage(theSecurityToken, msgBody, msgId, (MessageWebServiceCallback)instance);
		}
	}
	
	/**
	 * A null message means the send failed. On success the returned message becomes the
	 * conversation anchor, the text box is cleared and the attachment step runs.
	 */
	public void delayedSendReplyMessageWork(Message message) {
		
		// clear out text field
		
		if(message != null) {
			conversationMessage = new InboxMessage(message) ;
			replyField.setText("");
			delayedSendNewMessageResultWork(message);
		} else {
			this.displayInfo("An error occurred while sending your reply.");
		}
	
	}
	
	@Override
	public void validAuthorizationKeyResult(boolean valid) {
	}

	@Override
	public void getAuthorizationKeyResult(String key) {
	}

	@Override
	public void releaseAuthorizationKeyResult(boolean successful) {
	}

	@Override
	public void sendNewMessageResult(Message message) {
		delayedSendNewMessageResultWork(message);
	}
	
	public static void refreshRemoteMessages(    InboxConversationDetailActivity activity ) {
		activity.delayedGetRemoteMessages();
	}
	
	/**
	 * Fetches only while online, via reloadConversation, whose lock drops calls that overlap a
	 * pending load.
	 */
	public void delayedGetRemoteMessages() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if(isOnline() ) {
					reloadConversation(InboxConversationDetailActivity.this);
				}
			}
		});
	}
	
	/**
	 * With no working images this simply reloads and clears the preview. Otherwise each file is
	 * uploaded as image_1.jpg, image_2.jpg and so on to a URL built from the new message, and the
	 * reload waits for successFullyUploadedImage.
	 */
	public void delayedSendNewMessageResultWork(final Message newMessage) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if(newMessage != null ) {
					
					ImageLoader imageLoader = AppSingleton.getInstance().getImageLoader();
					List<File> imagesToUpload = imageLoader.getWorkingFiles();
					
					if(imagesToUpload.isEmpty()) {
						InboxConversationDetailActivity.refreshRemoteMessages(    InboxConversationDetailActivity.this );
						InboxConversationDetailActivity.this.updateImagePreview();
					} else {
						
						InboxConversationDetailActivity.this.asyncToast("Uploading Image(s)");
						Integer imageCount = 0;
						String serverUrl = "";
						for(File toUp: imagesToUpload) {
							imageCount++;
							serverUrl = AttachmentUtil.buildImageUploadUrl(newMessage);
							imageLoader.SendImage(toUp.getPath(), new StringBuilder("image_").append(imageCount.toString()).append(".jpg").toString(), serverUrl, "image/jpeg", InboxConversationDetailActivity.this);
						}
							
					}
				} else {
					InboxConversationDetailActivity.this.displayInfo("Error sending your message.");
				}
			}
		});
	}	
	
	@Override
	public void getMessageGroupsResult(List<User> groups) {
	}

	@Override
	public void removeMessageGroupResult(Long messageGroupId, boolean isSuccess) {
	}

	@Override
	public void saveOrUpdateMessageGroupResult(User user) {
	}

	@Override
	public void getReceivingUsersResult(List<User> receivingUsers) {
	}

	@Override
	public void sendRegistrationTokenResult(DeviceToken token) {
	}

	@Override
	public void getUsersForMessageIdResult(List<User> results) {
	}

	@Override
	public void removeFriendRequestResult(Long requestId, boolean isSuccess) {
	}

	@Override
	public void sendFriendRequestResult(FriendRequest friendRequest) {
	}

	@Override
	public void setReadMessageResult(final boolean successful, final Long messageId) {
	}

	@Override
	public void getContactsResult(List<User> users) {
	}

	@Override
	public void searchForFriendsResult(List<User> users) {
	}

	@Override
	public void confirmFriendRequestResult(Long requestId, boolean isSuccess) {
	}

	@Override
	public void ignoreFriendRequestResult(Long requestId, boolean isSuccess) {
	}

	@Override
	public void getUsersForMessageGroupResult(List<User> results) {
	}

	@Override
	public void archiveConversationResult(Long messageId, boolean isSuccess) {
	}

	@Override
	public void deleteConversationResult(Long messageId, boolean isSuccess) {
	}

	@Override
	public void getConversationsResult(List<Message> name) {
	}

	@Override
	public void getRemoteUserProfileResult(User results) {
	}

	@Override
	public void updateRemoteUserProfileResult(User results) {
	}

	@Override
	public void doResetUserPortraitResult(boolean success) {
	}
	
	/**
	 * On success the row is removed by RemoveMessageRunnable on the handler; on failure only a
	 * message is shown.
	 */
	@Override
	public void archiveMessageResult(final Long messageId, final boolean isSuccess) {
		asyncHidePleaseWait();
		if(isSuccess) {
			asyncToast("Archived message.");
			getHandler().post( new RemoveMessageRunnable(this));
		} else {
			displayAsyncMessage("Could not archive message at this time.");
		}
	}
	
	@Override
	public void deleteMessageResult(final Long messageId, final boolean isSuccess) {
		asyncHidePleaseWait();
		if(isSuccess) {
			asyncToast("Deleted message.");
			getHandler().post( new RemoveMessageRunnable(this));
		} else {
			displayAsyncMessage("Could not delete message at this time.");
		}
	}

	/**
	 * Offers three choices; the listener receives the row position to act on.
	 */
	@Override
	public void didClickDeleteButton(int position, View view) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Delete Conversation");
		builder.setItems(new CharSequence[] {"Me Only", "For All", "Cancel" }, new MessageRemoveClickListener(this, position, this));
		builder.create().show();
		
	}

	@Override
	public void didClickMoreButton(int position, View view) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Archive Conversation");
		builder.setItems(new CharSequence[] {"Me Only", "For All", "Cancel" }, new MessageArchiveClickListener(this, position, this));
		builder.create().show();
	}

	/**
	 * Strips parentheses, dashes and spaces from the sender's phone, so "(12) 34-56" becomes
	 * "tel:123456"; a null phone gives "tel:". ACTION_CALL places the call directly, and a missing
	 * handler produces a toast.
	 */
	@Override
	public void didClickCallButton(int position, View view) {
		InboxMessage selectedMessage = this.conversationMessages.get(position);
		
		try {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				String phoneNumber = selectedMessage.getMessage().getSendingUserPhone();
				if(phoneNumber == null) phoneNumber = "";
				phoneNumber = phoneNumber.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
				callIntent.setData(Uri.parse(String.format("tel:%s", phoneNumber)));
				startActivity(callIntent);
			} else {
				Toast.makeText(this, "Your device does not support phone features.", Toast.LENGTH_SHORT).show();
			}
        } catch (ActivityNotFoundException activityException) {
        	Toast.makeText(this, "Unable to make phone call.", Toast.LENGTH_SHORT).show();
       	}
	}

	/**
	 * Fetches right away, reconnects the socket, and starts the poll loop at 5 seconds and the
	 * countdown loop at 2 seconds.
	 */
	@Override
	public void onResume() {
		super.onResume();
		delayedGetRemoteMessages();
		if(webSocketClient != null) webSocketClient.connect();
		getHandler().postDelayed(pollRunnable, 5000);
		getHandler().postDelayed(countdownRunnable, 2000);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Both runnables reschedule themselves, so they have to be removed here or they would keep
		// running while the screen is hidden.
		getHandler().removeCallbacks(pollRunnable);
		getHandler().removeCallbacks(countdownRunnable);
		
		if(webSocketClient != null) webSocketClient.disconnect();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      // Gallery pick: the chosen image's file path is read from the DATA column, the image is
      // decoded, rotated by the orientation read from the file, re-encoded as JPEG at quality 70
      // into the temp upload file, and added to the working files. Any exception ends with "Failed
      // to import image."
      if ((requestCode == ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY) && (resultCode == Activity.RESULT_OK) && (data != null))        
      {
        try
        {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaColumns.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String filePath;
            try {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
    		Bitmap largeBitmap = ImageLoader.decodeFile(new File(filePath), null);        
    		Integer imageOrientation = ImageUtil.imageOrientation(filePath);
    		Bitmap rotatedBitmap = null;
    		rotatedBitmap = ImageUtil.rotateBitmap(largeBitmap, imageOrientation);
    		
    		// The original is recycled only when rotation produced a new bitmap; recycling a
    		// shared one would break the compress step below.
    		if(largeBitmap != rotatedBitmap) {
    			largeBitmap.recycle();
    		} else {
    			rotatedBitmap = largeBitmap;
    		}
    		
            File uploadImageFile = AppSingleton.getInstance().getImageLoader().getTempUploadFile();
            FileOutputStream out = null;
            try {
                 out = new FileOutputStream(uploadImageFile);
            } catch (FileNotFoundException e) {
              Log.error(e.toString());
            }       
            // If the output stream could not be opened, the file is dropped so the failure message
            // is shown instead of attaching an empty file.
            if(out != null) {
                    try {
                        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    } finally {
                        out.close();
                    }
            } else {
            	uploadImageFile = null;
            }
            rotatedBitmap.recycle();
    		if(uploadImageFile != null) {
    			AppSingleton.getInstance().getImageLoader().addWorkingFile(uploadImageFile);
    			updateImagePreview();
    		} else {
    	  		displayInfo("Failed to import image.");
    		}
        }
        catch (Exception e) {
      		displayInfo("Failed to import image.");
          }
      }
	  else if (requestCode == ActivityDataManager.REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK)
	  {						
          // Camera result: the photo is read from the fixed temp path that launchCamera passed as
          // the capture output. A missing or empty path reports an error.
          String uploadImageFilePath = SettingsManager.getTempCameraImagePath(this);
          if ((!StringUtils.isEmpty(uploadImageFilePath)) && (new File(uploadImageFilePath).exists()))    
	          {
	  			File uploadImageFile = new File(uploadImageFilePath);
	  			// Moved to its own name, so a second photo does not overwrite the first one still attached.
	  			File keptFile = new File(uploadImageFile.getParentFile(), "camera_" + System.currentTimeMillis() + ".jpg");
	  			// If the rename fails, the file is attached under the temp path itself.
	  			if (uploadImageFile.renameTo(keptFile)) {
	  				uploadImageFile = keptFile;
	  			}
    			AppSingleton.getInstance().getImageLoader().addWorkingFile(uploadImageFile);
    			updateImagePreview();
	          }
	          else
	          {
	        	  this.asyncDisplayInfo("Error retrieving image from camera.");
	          }
	  }

    }	
  
	@Override
	public void updateUploadStatus(UploadHelper.QueuedImageInfo imageInfo, int percentageDone) {
	}
	
	/**
	 * Only a notice is shown; the file stays in the working list.
	 */
	@Override
	public void failedToUploadImage(UploadHelper.QueuedImageInfo imageInfo) {
		final String notice = new StringBuilder("Failed to upload ").append(imageInfo.getFileNameToUse()).toString();
		asyncDisplayInfo(notice);
	}

	/**
	 * Removes the uploaded file from the working list by path and deletes it from disk. Once the
	 * list is empty, the upload state is cleared, the conversation is reloaded and the preview is
	 * emptied.
	 */
	@Override
	public void successFullyUploadedImage(UploadHelper.QueuedImageInfo imageInfo) {
		String pathToRemove = imageInfo.getPathAndFileName();
		
		List<File> allFiles = AppSingleton.getInstance().getImageLoader().getWorkingFiles();
		for(File f: allFiles) {
			if(f.getPath().equals(imageInfo.getPathAndFileName())) {
				allFiles.remove(f);
				if(f.exists()) {
					f.delete();
				}
				// Stops right after removing, because continuing a for-each over a list changed in
				// the loop would throw ConcurrentModificationException.
				break;
			}
		}
		
		if(allFiles.isEmpty()) {
			
			AppSingleton.getInstance().getImageLoader().clearUploadCache();
			AppSingleton.getInstance().getImageLoader().clearWorkingFiles();
			
			delayedGetRemoteMessages();
			updateImagePreview();
		} else {
			asyncToast("Uploading Image(s)");
		}
	}	
	
	 /**
	  * Rebuilds the thumbnail strip from the working files at 40 units high, each tagged with its
	  * File so a tap can find it. The reply box background switches between a full box and a
	  * top-joined shape depending on whether images are attached.
	  */
	 public final void updateImagePreview() {
		 List<File> allFiles = AppSingleton.getInstance().getImageLoader().getWorkingFiles();
		 if(allFiles.isEmpty()) {
			 imageReplyScroll.removeAllViews();
			 replyField.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_white));
		 } else {
			 
			 final int ITEM_HEIGHT = 40;
			 LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			 imageViewLayoutParams.setMargins(1, 1, 1, 1);
			 imageReplyScroll.removeAllViews();
			 LinearLayout container = new LinearLayout(this);
			 for(File imageFile: allFiles) {
				ImageView imgView = new ImageView(this);
				imgView.setLayoutParams(imageViewLayoutParams );
				Bitmap imgBit = ImageLoader.decodeFile(imageFile, ITEM_HEIGHT);
				imgView.setImageBitmap(imgBit); 
				container.addView(imgView);
				imgView.setTag(imageFile);
				imgView.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						// Records which file the menu will act on before the menu is shown.
						selectedImageFile = (File)v.getTag();
						showImageContextMenu(v);
					}
				});
			 }
			 replyField.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_white_top));
			 imageReplyScroll.addView(container);
			 int usefulWidth = getWidth();
			 MDCoderBaseScreen.setFrameLayoutViewSize(container, usefulWidth, ITEM_HEIGHT);
		 }
	 }	  
	
	/**
	 * "View" opens the full image by file path; "Delete" removes the file from the working list
	 * and from disk, then redraws the preview. Other ids return false so normal menu handling
	 * continues.
	 */
	@Override  
	public boolean onContextItemSelected(MenuItem item) {
      switch(item.getItemId()) {
      case CONTEXT_MENU_VIEW_IMAGE:
          Intent intent = new Intent( Intent.ACTION_EDIT, null);
          intent.setClass( this.context, ImageAttachmentScreen.class);
          intent.putExtra("FilePathToImage", selectedImageFile.getPath());                       
          startActivity(intent);
          return true;
      case CONTEXT_MENU_DELETE_IMAGE:
          AppSingleton.getInstance().getImageLoader().getWorkingFiles().remove(this.selectedImageFile);
          
          if(selectedImageFile.exists()) {
        	  selectedImageFile.delete();
          }
          this.selectedImageFile = null;
          updateImagePreview();
          return true;
      }
      return false;
	}	
	
	public final void addImageMenuItems(ContextMenu menu) {
		// Clears group 0 first so a menu built again for another thumbnail does not repeat the
		// items.
		menu.removeGroup(0);
		menu.add(0, CONTEXT_MENU_VIEW_IMAGE, 0, "View Image");
		menu.add(0, CONTEXT_MENU_DELETE_IMAGE, 0, "Delete Image");
	}
	
	public final void showImageContextMenu(View view) {
		View.OnCreateContextMenuListener listener = new android.view.View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				addImageMenuItems(menu);
			}
		};
		// Posted to the handler together with the listener that fills in the menu items.
		getHandler().post(new ConversationContextMenuRunnable(this, view, listener));
	}	
	
	@Override
	public void showImageForAttachmentId(Long attachmentId) {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(context, ImageAttachmentScreen.class);
        // The attachment id is passed as a string extra.
        intent.putExtra("attachmentId", attachmentId.toString());                       
        startActivity(intent);
	}
	
	public String pdfUrl; 
	
	/**
	 * Keeps the URL in pdfUrl and asks for a short-lived grant token with expiry value 10. The
	 * viewer opens only when getExpirableSecurityTokenResult arrives.
	 */
	@Override
	public void showPdfForAttachmentUrl(String attachmentUrl) {
		
		showPleaseWait("Fetching Attachment..");
		
		pdfUrl = attachmentUrl;
		
		final long EXPIRE_VALUE = 10L;
		final MessageServiceIntegration msi = AppSingleton.getInstance().getMessageServiceIntegration();
    	String theKey = msi.getTheAuthorizationKey();
    	msi.getExpirableSecurityToken(theKey, EXPIRE_VALUE, InboxConversationDetailActivity.this);
	}
	
	@Override
	public void getExpirableSecurityTokenResult(final String grant) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				hidePleaseWait();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// The grant is appended with "&", so the attachment URL is expected to already
				// carry a query string.
				Uri uri = Uri.parse(InboxConversationDetailActivity.this.pdfUrl + "&grant=" + grant);
				
				intent.setDataAndType(uri, "application/pdf");
				InboxConversationDetailActivity.this.context.startActivity(intent);
			}
		});
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
	    	case ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE:
        		// Only the first grant result is checked. On a grant the pending action is retried
        		// through the handler; on a denial it is forgotten.
        		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        			retryPendingAction();
        		} else {
        			this.pendingPermissionAction = 0;
        		}
        		break;
            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
	}	
	
	public final void retryPendingAction() {
		getHandler().post(new ProgressFinishRunnable( InboxConversationDetailActivity.this));
	}

	/**
	 * From API 21 on, a missing camera or storage permission records pending action 1 and stops
	 * here. Any failure while preparing the capture shows a message.
	 */
	public final void launchCamera() {
		
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	    	if(!this.permissionUtil.hasPermissionToAccessCamera( this)) {
	    		this.pendingPermissionAction = 1;
	    		return;
	    	}
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	    	if(!this.permissionUtil.hasPermissionToReadExternalStorage( this)) {
	    		this.pendingPermissionAction = 1;
	    		return;
	    	}
        }        
        
        try
        {
        	 File picturePath = new File( SettingsManager.getTempCameraImagePath(this));
        	 // Deleting a stale photo first means the file exists in onActivityResult only if this
        	 // capture wrote it.
        	 if(picturePath.exists()) {
        		 picturePath.delete();
        	 }
             Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
             
             // The authority is the package name plus ".provider", which must match a FileProvider
             // declared for the app.
             Uri outputFileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", picturePath);
             
             // These flags let the camera app write to and read from the provider URI.
             cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
             cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
             cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
             
             startActivityForResult(cameraIntent, ActivityDataManager.REQUEST_CODE_CAMERA );
        }
        catch (Exception e) {
        	displayInfo("Unable to launch camera.");
        }		
	}
	
	/**
	 * From API 21 on, a missing storage permission records pending action 2 and returns.
	 */
	public final void pickImage() {
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	    	if(!this.permissionUtil.hasPermissionToReadExternalStorage( this)) {
	    		this.pendingPermissionAction = 2;
	    		return;
	    	}
	    }    
	    
        Intent gallery_intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        gallery_intent.setType("image/*");
        // Only one image per pick, matching onActivityResult, which reads only data.getData().
        gallery_intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        
        startActivityForResult(Intent.createChooser(gallery_intent, "Select Picture"), ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY);		
	}
	
	/**
	 * Only redraws the icon from the current urgentMessage value: red when set, grey when not. It
	 * does not change the flag.
	 */
	public void toggleUrgentMessageFlag(ImageView flagUrgentImageView) {
		if(urgentMessage) {
			flagUrgentImageView.setImageResource(R.drawable.flag_urgent_message_red);
		} else {
			flagUrgentImageView.setImageResource(R.drawable.flag_urgent_message_grey);
		}
	}
	
	/**
	 * Throttled by typingCooldown and skipped when there is no socket client. It sends a BROADCAST
	 * notice for this conversation with user id -1 and the auth token, and any send or JSON error
	 * is printed and dropped.
	 */
	public void notifyTyping() {
		if(typingCooldown > 0 ) return;
		
		if(webSocketClient == null) return;
		
		// The cooldown is set before sending, so a failed send still waits out the full throttle
		// period.
		typingCooldown = 4;
		
		MessageServiceIntegration msi = AppSingleton.getInstance().getMessageServiceIntegration();	
		String theSecurityToken = msi.getTheAuthorizationKey();
		
		UserTypingInfo userTyping = new UserTypingInfo();
		userTyping.setUserId(-1l);
		userTyping.setMessageId(this.conversationMessage.getMessage().getId());
		userTyping.setSecurityToken(theSecurityToken);
		userTyping.setAction("BROADCAST");
		
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			webSocketClient.send( mapper.writeValueAsString(userTyping));
		} catch (NotYetConnectedException nyce) {
			nyce.printStackTrace();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception y) {
			y.printStackTrace();
		}
	}
	
	/**
	 * Refuses a third image. Index 2 ("Cancel") matches no case and simply closes the dialog.
	 */
	public final void showImageSourceDialog() {
		
		List<File> workingImages = AppSingleton.getInstance().getImageLoader().getWorkingFiles();
		if(workingImages.size() >= 2 ) {
			this.displayInfo("You can attach maximum 2 images.");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Select Image Source");
		builder.setItems(new CharSequence[] {"Camera", "Photo Gallery", "Cancel" }, 
	    new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	switch(which) {
	        	case 0:
	        		launchCamera();
	        		break;
	        	case 1:
	        		pickImage();
	        		break;
	        	}
	    	}				
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void didLoadFirstTime() {
		// A one-time tip: the flag is cleared and saved before the popup is shown, so it never
		// appears again.
		if(this.settingsManager.isShowConversationTip()) {
			this.settingsManager.setShowConversationTip(false);
			this.settingsManager.saveSettings();
			Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_thread, new ConversationDetailClickListener(this));
		}
	}
	
	
	public final void connectWebSocket() {
		
		 // On that emulator product, IPv4 is forced for the socket connection.
		 String emulator = "google_sdk";
		if (emulator.equals(android.os.Build.PRODUCT)) {
			System.setProperty("java.net.preferIPv6Addresses", "false");
			System.setProperty("java.net.preferIPv4Stack", "true");
		} 
		
		// swap the http(s) scheme of the chatter server for ws(s)
		String chatterServerUrl = AppSingleton.getInstance().getSettingsManager().getChatterServerUrl();
		final String host = "ws" 
				+ chatterServerUrl.substring( chatterServerUrl.indexOf("http") + 4, chatterServerUrl.length()) 
				+ "/remoting/MessageStatusService";
		
		URI httpUri;
		try {
			httpUri = new URI(host);
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
			return;
	   }

		URI httpUrl;
		try {
			// The port in the server URL is replaced: 6443 for wss, 6080 for anything else. If
			// parsing fails, this returns and keeps the previous client.
			int port = 6080;
			if(host.indexOf("wss://") >= 0 ) {
				port = 6443;
			}
			
			httpUrl = URIUtils.createURI(httpUri.getScheme(), httpUri.getHost(), port, httpUri.getPath(), httpUri.getQuery(), httpUri.getFragment());
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			return;
		}
		
		
	    // The client is built here without connecting; onResume or delayedReconnectOnError calls
	    // connect.
	    webSocketClient = new WebSocketClient(httpUrl, new WebSocketClient.Listener() {
        @Override
        public void onConnect() {
        	
        	Log.debug("Connected!");
        	// On connect, a SUBSCRIBE notice with the same fields as notifyTyping registers this
        	// conversation.
        	MessageServiceIntegration msi = AppSingleton.getInstance().getMessageServiceIntegration();	
    		String theSecurityToken = msi.getTheAuthorizationKey();
    		
    		UserTypingInfo userTyping = new UserTypingInfo();
    		userTyping.setUserId(-1l);
    		userTyping.setMessageId(InboxConversationDetailActivity.this.conversationMessage.getMessage().getId());
    		userTyping.setSecurityToken(theSecurityToken);
    		userTyping.setAction("SUBSCRIBE");
    		
    		ObjectMapper mapper = new ObjectMapper();
    		
    		try {
				webSocketClient.send( mapper.writeValueAsString(userTyping));
			} catch (NotYetConnectedException e) {
				e.printStackTrace();
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception y) {
				y.printStackTrace();
			}
        }

        @Override
        public void onMessage(String message) {
        	Log.debug("Message Received: " +  message);
        	
        	ObjectMapper mapper = new ObjectMapper();
        	
        	UserTypingInfo user = null;
        	try {
				// Any text frame that parses as UserTypingInfo counts as a typing notice; frames
				// that fail to parse are printed and ignored.
				user = mapper.readValue(message, UserTypingInfo.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        	if(user != null) {
        		if( typingIndicator != null) {
        			final UserTypingInfo theUser = user;
        			// The indicator is updated through runOnUiThread because view changes must
        			// happen on the UI thread. Its ticks are refreshed so it stays up for about 8
        			// seconds.
        			runOnUiThread(new Runnable() {
        				public void run() {
        					typingIndicator.setVisibility(View.VISIBLE);
        					typingDisplayTicks = 4;
        					typingIndicator.setText((theUser.getFirstName() != null ? theUser.getFirstName() : "") + " " + (theUser.getLastName() != null ? theUser.getLastName() : "") + " is typing...");
        				}
        			});
        		}
        	}
        }

        @Override
        public void onMessage(byte[] data) {
            Log.debug(String.format("Got binary message! %s", data.toString()));
        }

        @Override
        public void onDisconnect(int code, String reason) {
        	Log.debug( String.format("Disconnected! Code: %d Reason: %s", code, reason));
        }

        @Override
        public void onError(Exception error) {
        	Log.debug("Error!" + error);
        	// Only these two error types drop the client and schedule a rebuild; any other error
        	// is only logged.
        	if(error instanceof ParseException || error instanceof IllegalStateException) {
        		if(webSocketClient != null) {
        			webSocketClient = null;
        		}
    			if(reconnectAttempts < 5) {
    				delayedReconnectOnError();
    			}
        	}
        }
    }, null);

    }
	
	/**
	 * Rebuilds and connects the socket after 1 second. The limit is checked again inside the
	 * runnable because several retries may already be queued, and the count is raised before each
	 * attempt.
	 */
	public void delayedReconnectOnError( ) {
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(reconnectAttempts < 5) {
					reconnectAttempts++;
					connectWebSocket();
					if(webSocketClient != null) {
						webSocketClient.connect();
					}
				}
			}
        } , 1000);
	}

}
