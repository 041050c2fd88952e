package support.contact.menu;

import android.view.ContextMenu;
import android.view.View;

import com.meltenix.tutorial.TutorialActivity;

/**
 * Builds the tutorial's support context menu; the chosen item is handled in
 * TutorialActivity.onContextItemSelected.
 */
public class SupportMenuCreator implements View.OnCreateContextMenuListener {
    public final TutorialActivity activity;

    public SupportMenuCreator(TutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        TutorialActivity.populateContextMenu(this.activity, menu);
    }
}
