/*
 * Binds User groups to swipeable list rows, each showing a label, a profile image and a delete
 * button. The list passed in is kept by reference and not handed to ArrayAdapter, so getCount,
 * getItem and getView all read the shared items list. The row position is stored as a tag, so a
 * delete tap can be reported to the GroupSwipeButtonClickListener.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.util.AppSingleton;
import com.meltenix.mdchatter.dao.model.User;

import java.util.List;

public class GroupsListAdapter extends ArrayAdapter<User> {

	public Context context;

	public int layoutResId;

	public List<User> items;

	public GroupSwipeButtonClickListener mGroupSwipeButtonClickListener;

	/**
	 * ArrayAdapter's own storage stays empty because the constructor passes no list, so the count
	 * must come from items.
	 */
	@Override
	public int getCount() {
		return (items.size());
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are removed.
		return position;
	}

	public GroupsListAdapter(Context context, int layoutResourceId,
			List<User> items,
			GroupSwipeButtonClickListener mGroupSwipeButtonClickListener) {

		// No list is given to the superclass; items is the only data source.
		super(context, layoutResourceId);

		this.items = items;
		this.context = context;
		layoutResId = layoutResourceId;
		this.mGroupSwipeButtonClickListener = mGroupSwipeButtonClickListener;
	}

	@Override
	public User getItem(int position) {
		// A null items list gives a null item instead of throwing.
		if (items == null) {
			return null;
		}

		return items.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated only when there is no recycled view; recycled rows are rebound
			// below.
			row = inflater.inflate(layoutResId, null);
		}

		User item = items.get(position);

		TextView nameTextView = (TextView) row
				.findViewById(R.id.group_user_name);
		// The image is requested at size 60, which ImageLoader uses as the decode target, and is
		// cached in memory.
		nameTextView.setText(item.getLabel());

		ImageView imageView = (ImageView) row
				.findViewById(R.id.group_user_image);

		String imageUrl = AttachmentUtil.buildProfileImageUrl(item);

		AppSingleton.getInstance().getImageLoader()
				.DisplayImage(imageUrl, imageView, 60, ImageLoader.eImageType.PROFILE_IMAGE, true);

		row.setTag(position);

		RelativeLayout deletButton = (RelativeLayout) row
				.findViewById(R.id.group_delete_button);
		// The tag is reset on every bind, so a recycled row reports its current position and not
		// the one it was first built for.
		deletButton.setTag(position);
		deletButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = (Integer) v.getTag();

				GroupSwipeButtonClickListener listener = mGroupSwipeButtonClickListener;
				// A null listener makes the tap do nothing.
				if (listener != null) {
					listener.didClickDeleteButton(i, v);
				}
			}
		});
		return (row);

	}

}
