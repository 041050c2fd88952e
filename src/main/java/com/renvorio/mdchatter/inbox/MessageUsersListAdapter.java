/*
 * Binds a list of users to rows that show a profile image, a name and a city/state line. The list
 * is kept in its own field rather than handed to ArrayAdapter, so getCount, getItem and getView
 * all read that field.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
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

import org.apache.commons.lang3.StringUtils;

public class MessageUsersListAdapter extends ArrayAdapter<User> {

   // list values
   public List<User> users;

   public int layoutResId;
   public Context context;

   // List constructor
   public MessageUsersListAdapter(Context context, int layoutResourceId, List<User> users) {
      super(context, layoutResourceId);
      this.users = users;
      this.context = context;
      this.layoutResId = layoutResourceId;
   }

   /**
    * The count comes from users, because the superclass was given no items.
    */
   @Override public int getCount() {
      return users.size();
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;

      // A recycled row is reused; a new one is inflated only when none is passed in.
      if (row == null) {
         LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         row = layoutInflater.inflate(layoutResId, null);
      }

      User user = users.get(position);

      // set the profile images
      ImageView imageView = (ImageView) row.findViewById(R.id.contact_user_image);
      String url = AttachmentUtil.buildProfileImageUrl(user);
      AppSingleton.getInstance().getImageLoader().DisplayImage(url, imageView, 60, ImageLoader.eImageType.PROFILE_IMAGE, true);

      // set the user name
      TextView tv = (TextView) row.findViewById(R.id.contact_user_name);
      tv.setText(user.getLabel());

      // set the body text
      tv = (TextView) row.findViewById(R.id.contact_body);
      // Null and empty parts are treated alike. City Austin with state TX gives "Austin, TX", only
      // TX gives "TX", and neither gives an empty string.
      String cityState = !StringUtils.isEmpty(user.getCity()) ? user.getCity() : "";
      cityState += !StringUtils.isEmpty(user.getState()) ? (!StringUtils.isEmpty(user.getCity()) ? ", " : "") + user.getState(): "";
      tv.setText(!StringUtils.isEmpty(cityState) ? cityState:"");
      row.setTag(position);

      return row;
   }

   @Override
   public User getItem(int position) {
      // Returns null when no list is set; otherwise it indexes the list directly.
      return (this.users == null ? null:this.users.get(position));
   }

   @Override
      public long getItemId(int position) {
         return position;
      }
}
