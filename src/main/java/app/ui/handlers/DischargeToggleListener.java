package app.ui.handlers;

import android.content.DialogInterface;

import com.renvorio.mdcoder.ui.screen.DischargeScreen;

import java.util.Iterator;

/**
 * Dialog button handler that toggles the discharge list row whose field id is 7.
 */
public class DischargeToggleListener implements DialogInterface.OnClickListener {

    public final DischargeScreen screen;

    public DischargeToggleListener(DischargeScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Find the row index of field id 7 and toggle that row
        int index = -1;
        boolean found = false;
        // index counts the rows walked, so it holds the position of id 7 when the loop breaks.
        for (Iterator it = this.screen.fieldIds.iterator(); it.hasNext(); ) {
            index++;
            if (((Integer) it.next()).intValue() == 7) {
                found = true;
                break;
            }
        }
        // If no row has field id 7, no row is toggled.
        if (found) {
            this.screen.toggleSelectedItem(this.screen.listView.getChildAt(index), index);
        }
    }
}
