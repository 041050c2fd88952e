package app.ui.handlers;

import com.renvorio.mdcoder.ui.screen.SearchICDScreen;
import com.renvorio.mdcoder.util.ThreadHelperUtil;

/**
 * Background worker that runs ICD searches for text queued by the screen.
 */
public class IcdSearchThread extends ThreadHelperUtil {

    public final SearchICDScreen screen;

    public IcdSearchThread(SearchICDScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        String val;

        while (this.isKeepRunning()) {
            try {
                // Waits for the next queued search text.
                val = (String) screen.searchQueue.take();

                // Checked again after waking, so a stop request made while waiting ends the thread
                // without running a search.
                if (!this.isKeepRunning()) {
                    return;
                }

                // Debounce: wait, then search only for the latest queued text.
                Thread.sleep(500);

                // Null means nothing else arrived during the 500 ms wait, so the first text is
                // used.
                String tmp = (String) screen.searchQueue.takeLastInsertAndFlush();
                if (tmp != null) {
                    val = tmp;
                }

                screen.startSearch(val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
