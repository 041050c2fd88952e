/*
 * Callback for a swiped row's unfriend button, given its position and a view.
 */
package com.renvorio.mdchatter.inbox;

import android.view.View;

public interface UnfriendSwipeButtonClickListener {
   public abstract void didClickUnfriendButton(int position, View deferredView);
}
