package app.ui.handlers;

import android.view.ContextMenu;
import android.view.View;

import com.renvorio.mdcoder.ui.screen.PatientsScreen;

/**
 * Passes the two strings captured at creation to populateMenuFor, so the menu uses the values
 * current when the listener was made.
 */
public class PatientsScreenContextMenuListener implements View.OnCreateContextMenuListener {
  public final PatientsScreen screen;
  public final String firstValue;
  public final String secondValue;

  public PatientsScreenContextMenuListener(PatientsScreen screen, String firstValue, String secondValue) {
    this.screen = screen;
    this.firstValue = firstValue;
    this.secondValue = secondValue;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    PatientsScreen.populateMenuFor(screen, menu, firstValue, secondValue);
  }
}
