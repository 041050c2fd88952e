package app.ui.handlers;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.ui.AdapterUtil;
import com.renvorio.mdcoder.ui.screen.AttachmentsScreen;

/**
 * Updates the seek bar and the time labels of the row the player manager last played (its view position).
 */
public final class PlayerProgressUpdater implements Runnable {
	public final AttachmentsScreen.AttachmentListAdapter holder;
	public final int position;
	public final String currentTimeStr;
	public final String durationStr;

	@Override
	public void run() {
		AttachmentsScreen screen = this.holder.getOuterScreen();
		// The row is found by the player's view position. The position field is only the seek bar progress
		// value.
		View viewByPosition = AdapterUtil.getViewByPosition(screen.playerManager.getViewPosition(), screen.listView);
		// A null row view skips the whole update.
		if (viewByPosition != null) {
			ViewGroup group = (ConstraintLayout) viewByPosition.findViewById(R.id.player_row_view);
			TextView progressText = (TextView) group.findViewById(R.id.progressTimeSecText);
			TextView remainingText = (TextView) group.findViewById(R.id.remainingTimeSecText);
			((SeekBar) group.findViewById(R.id.songProgressBar)).setProgress(position);
			Log.v("TIME", "  Current:: " + currentTimeStr + " Total: " + durationStr);
			progressText.setText(currentTimeStr);
			// remainingText receives the total duration string.
			remainingText.setText(durationStr);
		}
	}

	public PlayerProgressUpdater(AttachmentsScreen.AttachmentListAdapter holder, final int position, final String currentTimeStr, final String durationStr) {
		this.holder = holder;
		this.position = position;
		this.currentTimeStr = currentTimeStr;
		this.durationStr = durationStr;
	}
}
