package app.ui.handlers;

import android.content.DialogInterface;

import com.renvorio.mdcoder.ui.screen.ChargeDateScreen;

/**
 * No-op confirm listener for ChargeDateScreen dialogs.
 */
public class ChargeDateNoOpListener implements DialogInterface.OnClickListener {

    /**
     * The screen argument is unused and no reference to it is kept.
     */
    public ChargeDateNoOpListener(ChargeDateScreen s) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do.
    }
}
