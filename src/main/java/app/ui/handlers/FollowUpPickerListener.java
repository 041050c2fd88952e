package app.ui.handlers;

import com.bruce.pickerview.popwindow.FieldPickerPopWin;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.ui.screen.FollowUpAppointmentScreen;

/**
 * Writes a picker result into the follow-up appointment field at fieldIndex, then refreshes the
 * list.
 */
public class FollowUpPickerListener implements FieldPickerPopWin.OnDataPickedListener {
  public final FollowUpAppointmentScreen screen;
  public final int pickerType;
  public final Integer fieldIndex;

  public FollowUpPickerListener(FollowUpAppointmentScreen screen, int pickerType, Integer fieldIndex) {
    this.screen = screen;
    this.pickerType = pickerType;
    this.fieldIndex = fieldIndex;
  }

  @Override
  public void onDataPickClear() {
    // fieldIndex is an ordinal into EFollowUpAppointmentField, and an out-of-range value throws.
    ActivityDataUtil.setFieldValue(screen.appointment, FollowUpAppointmentScreen.EFollowUpAppointmentField.values()[fieldIndex], "");
    screen.fieldChanged(FollowUpAppointmentScreen.EFollowUpAppointmentField.values()[fieldIndex]);
    screen.refreshListView();
  }

  @Override
  public void onDataPickCompleted(String field1, String field2, String field3) {
    StringBuffer sb = new StringBuffer();

    // For the "when" picker, these status values drop field1. ("2","weeks","later") gives "2 weeks
    // later", and ("2","PRN","") gives "PRN".
    if (pickerType == FieldPickerPopWin.AppointmentTypeWhen) {
      if (!field2.equals("No Date") &&
          !field2.equals("Pending Pre-cert") &&
          !field2.equals("PRN") &&
          !field2.equals("D/C from care")) {
        sb.append(field1);
      }
    } else {
      sb.append(field1);
    }
    // The parts are joined with spaces and the value trimmed, so an omitted field1 or an empty wheel
    // (a disposition has one wheel: "Procedure", "", "") leaves no space.
    sb.append(" ").append(field2).append(" ").append(field3);
    ActivityDataUtil.setFieldValue(screen.appointment, FollowUpAppointmentScreen.EFollowUpAppointmentField.values()[fieldIndex], sb.toString().trim());
    screen.fieldChanged(FollowUpAppointmentScreen.EFollowUpAppointmentField.values()[fieldIndex]);
    screen.refreshListView();
  }
}
