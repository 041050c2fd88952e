package app.ui.handlers;

import android.view.View;

import com.renvorio.mdcoder.ui.screen.SearchICDScreen;

/**
 * No-op OnClickListener for SearchICDScreen.
 */
public class SearchIcdClickNoOpListener implements View.OnClickListener {

    /**
     * The screen argument is unused; clicks do nothing.
     */
    public SearchIcdClickNoOpListener(SearchICDScreen s) {}

    @Override
    public void onClick(View v) {
        // Nothing to do.
    }
}
