/*
 * Binds a list of InboxMessage entries to the rows of a conversation thread, picking one of six
 * row layouts from three things: whether the message is the user's own, whether the device is a
 * tablet, and whether images are hidden. getItemViewType chooses the layout, and getView inflates
 * it when no recycled row is passed in. getView then fills the row with the sender image, name,
 * body, date, read receipts and attachment thumbnails. Taps on thumbnails go to the
 * ViewImageListener, while the more, delete and call buttons report the row position to the
 * SwipeButtonClickListener. Counts and items are read from the stored items list, not from
 * ArrayAdapter's own storage.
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
import com.meltenix.mdchatter.dao.model.Attachment;
import com.meltenix.mdchatter.dao.model.MessageRecipient;
import com.meltenix.utils.HardwareUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InboxConversationListAdapter extends ArrayAdapter<InboxMessage> {
	public List<InboxMessage> items;
	public Context context;
	/**
	 * When null, tapping an attachment thumbnail does nothing.
	 */
	public ViewImageListener viewImageListener;
	/**
	 * When null, the more, delete and call buttons ignore taps; it is read at click time, so
	 * replacing it later takes effect on rows already bound.
	 */
	public SwipeButtonClickListener swipeButtonClickListener;
	public boolean isTablet = false;
	/**
	 * Selects the no-image layouts for received messages, and makes read receipts show "Read"
	 * without the reader's name.
	 */
	public boolean hideImages = false;

	public static final String VALID_IMAGE_FORMAT_JPG = "image/jpeg";
	public static final String VALID_IMAGE_FORMAT_PNG = "image/png";
	/**
	 * Attachments whose content type matches this, ignoring case, open through
	 * showPdfForAttachmentUrl; any other type opens as an image by id.
	 */
	public static final String VALID_FORMAT_PDF = "application/pdf";
	
	public InboxConversationListAdapter(Context applicationContext,
			List<InboxMessage> items,
			ViewImageListener viewImageListener,
			SwipeButtonClickListener swipeButtonClickListener, 
			boolean hideImages) {
		// Only the layout is passed up, so ArrayAdapter's internal list stays empty and
		// getCount/getItem must serve everything from items.
		super(applicationContext, R.layout.inbox_conversation_list_item);
		this.items = items;
		this.context = applicationContext;
		this.context=applicationContext;
		this.viewImageListener=viewImageListener;
		this.swipeButtonClickListener=swipeButtonClickListener;
	    // Evaluated once here, so the tablet or phone layout choice is fixed for the adapter's
	    // lifetime.
	    this.isTablet = HardwareUtil.isTablet(this.context);
	    this.hideImages = hideImages;
	}

	@Override
	public int getCount() {
		// Requires items to be non-null, unlike getItem below.
		return this.items.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns (0 to 5), so ListView
		// keeps one recycle pool per layout.
		return 6;
	}
	
	@Override
	public int getItemViewType(int position) {
	    // Own messages map to 4 on a phone or 5 on a tablet. Received messages map to 1 or 3 when
	    // images are hidden, and to 0 or 2 otherwise; for example, a received message on a tablet
	    // with hideImages set returns 3.
	    if(this.items.get(position).getMessage().isMine()) {
	    	//"MINE" Sent
	    	if (isTablet) {
	    		return 5;
	    	}
	    	return 4;
	    }
	    else {
	    	// Received
	    	if (hideImages == true) {
		    	if (isTablet) {
		    		return 3;
		    	}
		    	return 1;
	    	}
	    	
	    	if (isTablet) {
	    		return 2;
	    	}
	    	// "OTHER" Received
	    	return 0;	
	    }
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		int type = getItemViewType(position);
		// With the view types above, a recycled convertView comes from the same type's pool, so
		// inflation is only needed when none is passed.
		if (view == null)
		{
			
			if (type == 0) {
				  LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  // Inflating with a null parent means the root's layout_ attributes from the XML
				  // are not applied.
				  view = vi.inflate(R.layout.inbox_conversation_list_item, null);
			}
			else if (type == 1) {
				  LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  view = vi.inflate(R.layout.inbox_conversation_list_item_no_img, null);
			}
			else if (type == 2) {
				  LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  view = vi.inflate(R.layout.inbox_conversation_list_item_tablet, null);
			}
			else if (type == 3) {
				  LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  view = vi.inflate(R.layout.inbox_conversation_list_item_no_img_tablet, null);
			}	
			else if (type == 4) {
				  LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  view = vi.inflate(R.layout.inbox_conversation_reply_list_item, null);
			}
			else if (type == 5) {
				  LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  view = vi.inflate(R.layout.inbox_conversation_reply_list_item_tablet, null);
			}	
		}
		final InboxMessage message = this.items.get(position);
		// user image
		ImageView userImage = (ImageView) view.findViewById(R.id.inbox_message_user_image);
		// Layouts without this image view skip the profile image.
		if (userImage != null) {
			String resourcePath = AttachmentUtil.buildProfileImageUrl(message.getMessage());
        	// Loads the sender's profile image from the URL AttachmentUtil builds, through the
        	// shared ImageLoader.
        	AppSingleton.getInstance().getImageLoader().DisplayImage(
            		resourcePath, 
            		userImage,
            		60, 				
            		ImageLoader.eImageType.PROFILE_IMAGE, 
            		true);
		}
		
		// user name
		TextView userNameTextView = (TextView) view.findViewById(R.id.inbox_message_user_name);
		String userName = message.getSenderName();
		// The name, body, date, images layout, more button and delete button are looked up without
		// null checks, so every one of the six layouts must contain them.
		userNameTextView.setText(userName);
		
		// body
		TextView bodyTextView = (TextView) view.findViewById(R.id.inbox_message_body);
		String body = StringUtil.convertFromAsciiToUnicode(message.getBody());
		bodyTextView.setText(body);
		Integer mFontSize =  new Integer(AppSingleton.getInstance().getSettingsManager().getMessageFontSize());
		// The font size is read from settings on every bind, so a changed setting shows once rows
		// are rebound.
		bodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,mFontSize);
		// date
		TextView dateTextView = (TextView) view.findViewById(R.id.inbox_message_date);
		dateTextView.setText(message.getDate());

		// images
		LinearLayout attachmentsLayout = (LinearLayout) view.findViewById(R.id.imagesLayout);
		// A recycled row may still hold another message's thumbnails; clearing them here stops
		// them from piling up.
		attachmentsLayout.removeAllViews();
		
	    // Delivered
	    TextView deliveredView=(TextView) view.findViewById(R.id.inbox_message_delivered);
	    // Only layouts that contain this view show delivery status.
	    if (deliveredView != null) {
	    	deliveredView.setText("Delivered");	
	    	if (message.getMessage().getRecipients() != null) {
	    		StringBuilder sb = new StringBuilder();
	    		for (MessageRecipient recipient : message.getMessage().getRecipients()) {
	    			// Each recipient whose status is not unread adds one line. For example, with A
	    			// read, B unread and C read, the text becomes "Read by A\nRead by C", or
	    			// "Read\nRead" when hideImages is set.
	    			if (!MessageRecipient.READ_STATUS_UNREAD.equals(recipient.getReadStatus())) {
	    				if (sb.length()!=0) {
	    					sb.append("\n");
	    				}
	    				if (hideImages) {
	    					sb.append("Read");
	    				}
	    				else {
	    					sb.append("Read by ");
	    					sb.append(recipient.getReceivingUserName());	
	    				}
	    			}
	    		}
	    		// If no recipient has read the message, the label stays "Delivered".
	    		if (sb.length()==0) {
	    			deliveredView.setText("Delivered");	
	    		}	
	    		else {
	    			deliveredView.setText(sb.toString());
	    		}
	    	}
	    }
	    
		if (message.getMessage().getAttachments() != null && !message.getMessage().getAttachments().isEmpty()) {
			// Each attachment gets a new wrap_content ImageView with margins given in pixels;
			// thumbnails come from the URL built with true, while the PDF link opened on tap is
			// built with false.
			for (final Attachment attachment : message.getMessage().getAttachments()) {
			    ImageView attachmentView= new ImageView(this.context);
		        attachmentsLayout.addView(attachmentView);
		        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		        params.setMargins(20, 5, 20, 2);
		        attachmentView.setLayoutParams(params);
		        String resourcePath = AttachmentUtil.buildAttachmentImageUrl(attachment, true);  		
	        	AppSingleton.getInstance().getImageLoader().DisplayImage(
	            		resourcePath, 
	            		attachmentView,
	            		128, 
	            		ImageLoader.eImageType.THUMBNAIL_IMAGE, 
	            		true);

	            attachmentView.setClickable(true);
			    // Captured as a final local so the anonymous click listener can use it.
			    final Long attachmentId = attachment.getId();
	            attachmentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (viewImageListener != null) {
							if (attachment.getContentType().equalsIgnoreCase(VALID_FORMAT_PDF)) {
								String attachmentImageUrl = AttachmentUtil.buildAttachmentImageUrl(attachment, false);
								viewImageListener.showPdfForAttachmentUrl(attachmentImageUrl);
							}
							else {
								viewImageListener.showImageForAttachmentId(attachmentId);
							}
						}				
					}
				});
			    
			}
		}

		// setup swipe/more button click events
		view.setTag(position);
		// The position is stored as a tag on the row and on each button, and the listeners are set
		// again on every bind, so a recycled row reports its current position.
		Button moreButton = (Button) view.findViewById(R.id.inbox_more_button);
		moreButton.setTag(position);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the tag set during the latest bind rather than a captured position.
				int position = (Integer) v.getTag();
				SwipeButtonClickListener swipeButtonClickListener = InboxConversationListAdapter.this.swipeButtonClickListener;
				if (swipeButtonClickListener != null) {
					swipeButtonClickListener.didClickMoreButton(position, v);	
				}
			}
		});

		// Every layout must have a delete button, as there is no null check.
		RelativeLayout deleteButton = (RelativeLayout) view.findViewById(R.id.inbox_delete_button);
		deleteButton.setTag(position);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				SwipeButtonClickListener swipeButtonClickListener = InboxConversationListAdapter.this.swipeButtonClickListener;
				if (swipeButtonClickListener != null) {
					swipeButtonClickListener.didClickDeleteButton(position, v);	
				}
			}
		});
		
		RelativeLayout callButton = (RelativeLayout) view.findViewById(R.id.inbox_call_button);
		// The call button is optional; layouts without it skip this block.
		if (callButton != null) {
			callButton.setTag(position);
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					SwipeButtonClickListener swipeButtonClickListener = InboxConversationListAdapter.this.swipeButtonClickListener;
					if (swipeButtonClickListener != null) {
						swipeButtonClickListener.didClickCallButton(position, v);	
					}
				}
			});
			
			// Hide the call button if the sender's phone is empty
			if (StringUtils.isEmpty(message.getMessage().getSendingUserPhone()))
			{
				// A null or empty sender phone hides the button; INVISIBLE keeps its space in the
				// layout so the row does not shift.
				callButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				callButton.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	@Override
	public InboxMessage getItem(int position) {
		// Returns null when no list is set, whereas getCount would throw in that case.
		if (this.items == null) {
			return null;
		}
		return this.items.get(position);
	}
	
}
