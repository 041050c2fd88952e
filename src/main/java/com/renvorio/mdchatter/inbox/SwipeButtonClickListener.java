/*
 * Callbacks for the delete, more and call buttons on a swiped row, each given the row position and
 * a view.
 */
package com.renvorio.mdchatter.inbox;

import android.view.View;

public interface SwipeButtonClickListener {
   public abstract void didClickDeleteButton(int position, View deferredView);
   public abstract void didClickMoreButton(int position, View deferredView);
   public abstract void didClickCallButton(int position, View deferredView);
}
