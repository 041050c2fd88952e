/*
 * Callback a list row uses to report a delete tap and its position.
 */
package com.renvorio.mdchatter.inbox;

import android.view.View;

public interface GroupSwipeButtonClickListener {

	void didClickDeleteButton(int position, View v);

}
