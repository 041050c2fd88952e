package app.ui.handlers;

import android.content.DialogInterface;

import com.renvorio.mdcoder.ui.screen.SearchICDScreen;

/**
 * No-op confirm listener for SearchICDScreen dialogs.
 */
public class SearchIcdNoOpListener implements DialogInterface.OnClickListener {

    /**
     * The screen argument is unused and no reference to it is kept.
     */
    public SearchIcdNoOpListener(SearchICDScreen s) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do.
    }
}
