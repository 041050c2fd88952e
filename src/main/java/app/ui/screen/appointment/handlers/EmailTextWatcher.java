package app.ui.screen.appointment.handlers;

import android.text.Editable;
import android.text.TextWatcher;

import com.renvorio.mdcoder.ui.screen.AppointmentScreen;

/**
 * Keeps AppointmentScreen.email in step with its field. A typed change marks the patient for
 * saving at send; updateViews writing the same value back does not.
 */
public class EmailTextWatcher implements TextWatcher {
    public final AppointmentScreen screen;

    public EmailTextWatcher(AppointmentScreen screen) {
        this.screen = screen;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String value = s.toString().trim();
        if (!value.equals(screen.email == null ? "" : screen.email)) {
            screen.email = value;
            screen.savePatient = true;
        }
    }
}
