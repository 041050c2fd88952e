/*
 * Draws each contact row in the group editor with the user's label, a check icon and a profile
 * picture. The icon depends on whether selectedUsers contains the user. The adapter reads the same
 * users and selectedUsers lists the activity holds, so a toggle made in the activity changes the
 * icon on the next redraw.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.util.AppSingleton;
import com.meltenix.mdchatter.dao.model.User;

import java.util.List;

public class GroupListAdapter extends ArrayAdapter<User>
{
    public List<User> users;
    public List<User> selectedUsers;
    public int layoutResId;
    public Context context;

    public GroupListAdapter(Context context, int textViewResourceId, List<User> allUsers, List<User> selectedUsers)
    {
        // The superclass gets no items; the overridden count, item and view methods read the users
        // field instead.
        super(context, textViewResourceId);
        this.users = allUsers;
        this.context = context;
        this.layoutResId = textViewResourceId;
        this.selectedUsers = selectedUsers;
    }

    @Override
    public int getCount()
    {
        // The users list must be non-null; the activity only builds this adapter once contacts is
        // non-empty.
        return users.size();
    }

    @Override
    public User getItem(int position)
    {
        return (users == null)? null : users.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg)
    {
        if (convertView == null)
        {
        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResId, null);
        }
        
        User item = users.get(position);
        
        // name
        TextView nameText = (TextView)convertView.findViewById(R.id.group_user_name);
        nameText.setText(item.getLabel());
        
        // The check depends on contains, and so on User's equals; a null selection draws every row
        // unchecked.
        int drawResourceId = (selectedUsers != null && selectedUsers.contains(item)) ?  R.drawable.icon_check_active : R.drawable.icon_check;
        
        ImageView userActiveImage = (ImageView)convertView.findViewById(R.id.group_user_item_check);
        // The icon bitmap is decoded from resources again on every bind instead of being cached.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawResourceId);
        userActiveImage.setImageBitmap(bm);
        
        // image
        ImageView userImage = (ImageView)convertView.findViewById(R.id.group_user_image);
        String imageUrl = AttachmentUtil.buildProfileImageUrl(item);
        AppSingleton.getInstance().getImageLoader().DisplayImage(imageUrl, userImage, 60, ImageLoader.eImageType.PROFILE_IMAGE, true);
                        
        convertView.setTag(Integer.valueOf(position));
        
        return convertView;
    }
}
