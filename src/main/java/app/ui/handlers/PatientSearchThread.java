package app.ui.handlers;

import com.renvorio.mdcoder.ui.screen.PatientsScreen;
import com.renvorio.mdcoder.util.ThreadHelperUtil;

/**
 * Debounced patient search fed by screen.syncQueue; entries are the {first, last} name parts
 * that feed the last-name search.
 */
public class PatientSearchThread extends ThreadHelperUtil {
    public final PatientsScreen screen;

    public PatientSearchThread(PatientsScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        String[] query;

        while(isKeepRunning()) {
            try {
                query = (String[]) screen.syncQueue.take();

                if(!isKeepRunning()){
                    return;
                }
                Thread.sleep(500);

                // only the latest query queued during the pause is searched
                String[] temp = (String[]) screen.syncQueue.takeLastInsertAndFlush();
                if(temp != null) query = temp;

                // With a date filter or offline, mode 1 runs the local search; otherwise mode 0
                // uses the last-name search.
                screen.searchState = 0;
                if (screen.dateFilterActive || !screen.isOnline()) {
                    screen.searchState = 1;
                    screen.asyncSearch(true);
                } else {
                    screen.getPatientHelper().searchPatientsByLastName(query[1], query[0]);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
