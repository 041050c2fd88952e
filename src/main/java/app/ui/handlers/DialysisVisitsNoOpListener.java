package app.ui.handlers;

import android.content.DialogInterface;

import com.renvorio.mdcoder.ui.screen.DialysisVisitsScreen;

/**
 * No-op confirm listener for DialysisVisitsScreen dialogs.
 */
public class DialysisVisitsNoOpListener implements DialogInterface.OnClickListener {

    /**
     * The screen argument is unused and no reference to it is kept.
     */
    public DialysisVisitsNoOpListener(DialysisVisitsScreen s) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do.
    }
}
