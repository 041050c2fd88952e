package app.ui.handlers;

import android.content.DialogInterface;

import com.renvorio.mdcoder.ui.screen.PatientsScreen;
import com.zentedor.mdcoder.dao.model.Patient;

public class PatientSelectListener implements DialogInterface.OnClickListener {
    public final PatientsScreen screen;
    public final Patient patient;

    public PatientSelectListener(PatientsScreen patientsScreen, Patient patient) {
        this.screen = patientsScreen;
        this.patient = patient;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Any button removes this patient without asking again; which button was pressed is not
        // checked.
        PatientsScreen.confirmPatientRemovalFor(this.screen, this.patient, true, false);
    }
}
