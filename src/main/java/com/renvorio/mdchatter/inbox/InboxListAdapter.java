/*
 * Binds inbox overview rows, one InboxMessage per row, all inflated from a single layout resource
 * chosen by the caller. For each row, getView picks whose profile image to show from the message's
 * direction and recipients. It then fills in names built by InboxConversationDetailActivity, a
 * shortened body, the date and the unread indicator. The more, delete and call buttons report the
 * row position to the SwipeButtonClickListener. The call button is shown only for single-user
 * chats that have a phone number.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.MessageRecipient;
import com.meltenix.utils.Utilities;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InboxListAdapter extends ArrayAdapter<InboxMessage> {
	public List<InboxMessage> items;
	public Context context;
	/**
	 * Every row uses this resource, so it must contain the user image, name, body, date, unread
	 * indicator, more button and delete button; the call button is optional.
	 */
	public int layoutResId;
	public SwipeButtonClickListener swipeButtonClickListener;

	public InboxListAdapter(Context applicationContext, int layoutResId,
			List<InboxMessage> items,
			SwipeButtonClickListener swipeButtonClickListener) {
		// No list is passed up, so counts and items come from the items field.
		super(applicationContext, layoutResId);
		this.items = items;
		this.context = applicationContext;
		this.layoutResId = layoutResId;
		this.swipeButtonClickListener = swipeButtonClickListener;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null)
		{
			  LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  // Inflation happens only when no recycled view is supplied; with a null parent, the
			  // root's layout_ attributes are ignored.
			  view = vi.inflate(this.layoutResId, null);
		}
		InboxMessage inboxMessage = this.items.get(position);
		
		// user image
		ImageView userImage = (ImageView) view
				.findViewById(R.id.inbox_message_user_image);
		
		Message m = inboxMessage.getMessage();
		// The sender is the default, and it is kept whenever no rule below overrides it.
		Long userIdForProfileImage =  m.getSendingUserId();
		// For an own message, a single recipient's user is shown; otherwise the first recipient
		// flagged as a message group is used. For example, with recipients [user 7, group 12] the
		// image is for 12; if there is no group, the image stays the sender's own.
		if (m.isMine()) {
			// getRecipients() must be non-null here and in the received branch.
			if(m.getRecipients().size()==1)
			{
				userIdForProfileImage= m.getRecipients().get(0).getReceivingUserId();
			}
			else
			{
				for (MessageRecipient mr : m.getRecipients()) {
					if (mr.isMessageGroup()) {
						userIdForProfileImage= mr.getReceivingUserId();
						break;
					}
				}
			}
		
		} else {
			// For a received message with one recipient, the group's id is used if that recipient
			// is a group; otherwise the sender's id. With several recipients, the first group
			// wins, and the sender is the fallback.
			if (m.getRecipients().size()==1)
			{
				MessageRecipient mr = m.getRecipients().get(0);
				userIdForProfileImage = (mr.isMessageGroup()) ? mr.getReceivingUserId() : m.getSendingUserId();
			}
			else
			{
				for (MessageRecipient mr : m.getRecipients()) {
					if (mr.isMessageGroup()) {
						userIdForProfileImage= mr.getReceivingUserId();
						break;
					}
				}
			
			}
		}
			
		
		
		String resourcePath = AttachmentUtil.buildProfileImageUrlForUserId(userIdForProfileImage);  		
		AppSingleton.getInstance().getImageLoader().DisplayImage(
				resourcePath, 
				userImage,
				60, 				
				ImageLoader.eImageType.PROFILE_IMAGE,
				true);

		// user name	
		TextView userNameTextView = (TextView) view
				.findViewById(R.id.inbox_message_user_name);
		// The row title lists the conversation's participants as built for replies, not just the
		// sender.
		String userName = InboxConversationDetailActivity.buildReplyRecipients(inboxMessage.getMessage());
		userNameTextView.setText(userName);

		// body
		TextView bodyTextView = (TextView) view
				.findViewById(R.id.inbox_message_body);
		String body = StringUtil.convertFromAsciiToUnicode(inboxMessage.getBody());
		// The preview is shortened by Utilities.trimString with a limit of 40.
		body = Utilities.trimString(body, 40);
		bodyTextView.setText(body);
		Integer mFontSize =  new Integer(AppSingleton.getInstance().getSettingsManager().getMessageFontSize());
		bodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,mFontSize);
		
		// date
		TextView dateTextView = (TextView) view
				.findViewById(R.id.inbox_message_date);
		dateTextView.setText(inboxMessage.getDate());

		// indicator

		LinearLayout indicator = (LinearLayout) view
				.findViewById(R.id.inbox_message_is_new);
		// INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether new or
		// read.
		if (inboxMessage.isNew()) {
			indicator.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.INVISIBLE);
		}

		// setup swipe/more button click events
		view.setTag(position);
		// The position is kept in tags and the listeners are set again on each bind, so recycled
		// rows report their current position.
		Button moreButton = (Button) view.findViewById(R.id.inbox_more_button);
		moreButton.setTag(position);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the tag from the latest bind rather than a captured value.
				int position = (Integer) v.getTag();
				// The listener is read at click time; when it is null, the tap is ignored.
				SwipeButtonClickListener swipeButtonClickListener = InboxListAdapter.this.swipeButtonClickListener;
				if (swipeButtonClickListener != null) {
					swipeButtonClickListener.didClickMoreButton(position, v);
				}
			}
		});

		RelativeLayout deleteButton = (RelativeLayout) view
				.findViewById(R.id.inbox_delete_button);
		deleteButton.setTag(position);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				SwipeButtonClickListener swipeButtonClickListener = InboxListAdapter.this.swipeButtonClickListener;
				if (swipeButtonClickListener != null) {
					swipeButtonClickListener.didClickDeleteButton(position, v);
				}
			}
		});
		
		RelativeLayout callButton = (RelativeLayout) view
				.findViewById(R.id.inbox_call_button);
		if (callButton != null)
		{
			callButton.setTag(position);
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					SwipeButtonClickListener swipeButtonClickListener = InboxListAdapter.this.swipeButtonClickListener;
					if (swipeButtonClickListener != null) {
						swipeButtonClickListener.didClickCallButton(position, v);
					}
				}
			});
			
			// Hide the call button if it's empty or we're in a group chat
			if (InboxConversationDetailActivity.isSingleUserChat(inboxMessage.getMessage()))
			{
				String phoneNumber = "";
				if(inboxMessage.getMessage().isMine()) {
					phoneNumber =  inboxMessage.getMessage().getRecipients().get(0).getReceivingUserPhone();
				}
				else{
					phoneNumber = inboxMessage.getMessage().getSendingUserPhone();
				}
				
				// A null or empty number hides the button while keeping its space.
				if (StringUtils.isEmpty(phoneNumber)) {
					callButton.setVisibility(View.INVISIBLE);
				}
				else {
					callButton.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				callButton.setVisibility(View.INVISIBLE);
			}
		}
		return view;
		
	}

	@Override
	public InboxMessage getItem(int position) {
		// Returns null when no list is set; getCount has no such guard.
		if (this.items == null) {
			return null;
		}
		return this.items.get(position);
	}

}
