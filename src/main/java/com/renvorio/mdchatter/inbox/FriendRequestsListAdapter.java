/*
 * Builds each friend request row, showing the sender's picture, the sender's name, how long ago
 * the request was created, and confirm and ignore buttons. The buttons report their row position
 * to the listener. Rows come from the requests list passed in, not from ArrayAdapter's own
 * storage, so the count, item and view methods are all overridden to read that list. Any change
 * the owner makes to the list shows up after notifyDataSetChanged.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.DateUtil;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;

import java.util.List;

public class FriendRequestsListAdapter extends ArrayAdapter<FriendRequestRecipient>
{
    public List<FriendRequestRecipient> requests;
    public Context context;
    public int layoutResId;
    public FriendRequestSwipeButtonClickListener listener;
    
    public FriendRequestsListAdapter(Context context, int textViewResourceId, List<FriendRequestRecipient> allRequests, FriendRequestSwipeButtonClickListener listener)
    {
        // The superclass gets no items, so its built-in storage stays empty; every lookup goes
        // through the requests field instead.
        super(context, textViewResourceId);
        this.requests = allRequests;
        this.context = context;
        layoutResId = textViewResourceId;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        // Unlike getItem, this does not check for null, so the adapter must be built with a
        // non-null list; the activity only creates it for a non-empty one.
        return requests.size();
    }

    @Override
    public FriendRequestRecipient getItem(int position)
    {
        return (requests == null)? null : requests.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so it changes for the rows below a removed request.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg)
    {
        // Recycled rows are reused as they are, so every view below is rebound on each call to
        // avoid showing the previous row's data.
        if (convertView == null)
        {
        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResId, null);
        }
        
        FriendRequestRecipient item = requests.get(position);
        // image
        ImageView userImage = (ImageView)convertView.findViewById(R.id.inbox_message_user_image);
        String imageUrl = AttachmentUtil.buildFriendRequestRecipientImageUrl(item);
        AppSingleton.getInstance().getImageLoader().DisplayImage(imageUrl, userImage, 60, ImageLoader.eImageType.PROFILE_IMAGE, true);
    
        TextView nameText = (TextView)convertView.findViewById(R.id.inbox_message_user_name);
        nameText.setText(item.getSendingUserName());
        
        // date
        TextView date = (TextView)convertView.findViewById(R.id.inbox_message_date);
        date.setText(DateUtil.getRelativeDisplayTimeFromCreatedDate(item.getDateCreated()));
        
        LinearLayout libraryImagesHolder = (LinearLayout)convertView.findViewById(R.id.imagesLayout); 
        // Clears any children left in the images holder from an earlier use of a recycled row.
        libraryImagesHolder.removeAllViews();
                
        convertView.setTag(Integer.valueOf(position));
        
        Button confirmButton = (Button)convertView.findViewById(R.id.friend_confirm_button);
        // The position is stored on the button at bind time, and the click handler reads it back
        // from the tag. A recycled button therefore reports the row it is showing now, not the one
        // it showed first.
        confirmButton.setTag(Integer.valueOf(position));
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				int position = (Integer)v.getTag();
				// With no listener, taps are simply ignored.
				if (listener != null)
				{
					listener.didClickConfirmButton(position, v);
				}
			}
        });
        
        Button ignoreButton = (Button)convertView.findViewById(R.id.friend_ignore_button);
        ignoreButton.setTag(Integer.valueOf(position));
        ignoreButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				int position = (Integer)v.getTag();
				if (listener != null)
				{
					listener.didClickIgnoreButton(position, v);
				}
			}
        });
        
        return convertView;
    }
}
