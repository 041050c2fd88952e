/*
 * Declares the callbacks a friend request row fires when its confirm or ignore button is tapped.
 */
package com.renvorio.mdchatter.inbox;

import android.view.View;

public interface FriendRequestSwipeButtonClickListener
{
	void didClickConfirmButton(int position, View v);
	void didClickIgnoreButton(int position, View v);
}
