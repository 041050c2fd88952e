package app.ui.handlers;

import com.renvorio.mdcoder.ui.screen.PatientsScreen;

/**
 * Shows the schedule view on the given patients screen when run.
 */
public class PatientsShowScheduleViewTask implements Runnable{
    public final PatientsScreen screen;

    public PatientsShowScheduleViewTask(PatientsScreen screen){
        this.screen = screen;
    }

    @Override
    public void run() {
        PatientsScreen.showScheduleViewFor(screen);
    }
}
