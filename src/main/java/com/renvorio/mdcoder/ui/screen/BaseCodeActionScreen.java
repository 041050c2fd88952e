/*
 * Base screen for lists of selected codes that adds a context menu with three actions: duplicate
 * count, note, and charge units. Subclasses supply the count vector, the selected index, list
 * refresh, selection saving and whether counts may change. Count and units dialogs accept only
 * positive integers. Bad input shows a message whose OK button reopens the same entry dialog, so
 * the loop ends only on a valid number or Cancel. Notes and units are written to the current
 * CodeSelection.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.ui.handlers.ContextMenuRegisterRunnable;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.ui.dialog.TextAreaDialog;
import com.renvorio.mdcoder.util.CodeSelectionUtil;
import com.zentedor.mdcoder.util.BigVector;

public abstract class BaseCodeActionScreen extends RpcAwareScreen implements TextAreaDialog.TextAreaDialogListener {

	/**
	 * Menu item ids that onContextItemSelected matches on.
	 */
	public static final int CONTEXT_MENU_DUPLICATE_COUNT = 3;
	public static final int CONTEXT_MENU_ADD_NOTE = 2;
	public static final int CONTEXT_MENU_CHANGE_UNIT = 4;

	public abstract boolean allowToggleCodeCount();
	public abstract void refreshListView();	
	public abstract void saveCurrentScreenSelection();	
	public abstract BigVector getCodeCounts();
	public abstract int getSelectedIndex();
	
	/**
	 * Stores the count in the subclass's count vector at the selected row and redraws the list. It
	 * does nothing when the subclass disallows count changes.
	 */
	public void toggleCodeCount(Integer o) {
		if (!allowToggleCodeCount()) {
			return;
		}
		int index = getSelectedIndex();
		getCodeCounts().setElementAt(o, index);
		refreshListView();
	}
	
	/**
	 * Menu registration is posted to the handler. The listener fills the menu through
	 * addContextMenuItemsFor each time the menu is built.
	 */
	public void showMoreContextMenu(View view) {
		View.OnCreateContextMenuListener parentContextMenuListener = new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				addContextMenuItemsFor(BaseCodeActionScreen.this, menu);
			}
		};
		getHandler().post(new ContextMenuRegisterRunnable(this, view, parentContextMenuListener));
	}
	
	public static void addContextMenuItemsFor(BaseCodeActionScreen parent, ContextMenu menu) {
		parent.addContextMenuItems(menu);
	}

	public final void addContextMenuItems(ContextMenu menu) {
		// Clearing the default group first keeps each item single when the same menu is filled
		// again.
		menu.removeGroup(Menu.NONE);
		menu.add(Menu.NONE, CONTEXT_MENU_DUPLICATE_COUNT, Menu.NONE, "Duplicate Charge");
		menu.add(Menu.NONE, CONTEXT_MENU_ADD_NOTE, Menu.NONE, "Add Note");
		menu.add(Menu.NONE, CONTEXT_MENU_CHANGE_UNIT, Menu.NONE, "Change Units");
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem m) {
		switch(m.getItemId()) {
			case CONTEXT_MENU_DUPLICATE_COUNT:
				toggleCodeCountUpdate();
				return true;

			case CONTEXT_MENU_ADD_NOTE:
				// The screen's selection is saved before the shared selected codes are checked for
				// emptiness.
				saveCurrentScreenSelection();
				BigVector allCodes = codeManager.getSelectedCodes();
				if (allCodes.isEmpty()) {
			    	displayInfo("Please select a procedure code.");
				} else {
					CodeSelection s = CodeSelectionUtil.getCurrentSelection();
					TextAreaDialog notesDialog = new TextAreaDialog(this, this, "Enter Note");
					// An existing note is prefilled; the dialog's answer arrives in
					// textAreaDialogDone.
					if (s != null) {
						notesDialog.setValue(s.getNote());
					}
					notesDialog.show();
				}
				return true;

			case CONTEXT_MENU_CHANGE_UNIT:
				this.showChargeUnitsDialog();
				return true;
				
		}
		return false;
	}

	public void toggleCodeCountUpdate() {
		if (!allowToggleCodeCount()) {
			return;
		}
		showDuplicateCountDialog();
	}
	
	public static void reopenDuplicateCountDialog(BaseCodeActionScreen parent) {
		parent.showDuplicateCountDialog();
	}

	/**
	 * The phone input type brings up a numeric keypad, but the text is still parsed. "3" stores 3
	 * through toggleCodeCount. "0", "-2", "" or a value too large for an int all end at 0 or below
	 * and show the invalid-count message.
	 */
	public final void showDuplicateCountDialog() {
		LayoutInflater inflator = LayoutInflater.from(this);
		View dialogView = (View) inflator.inflate(R.layout.text_entry, null);
		EditText editText = (EditText)dialogView.findViewById(R.id.text_edit);

		editText.setInputType(InputType.TYPE_CLASS_PHONE);

	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(_this)
		.setTitle("Please enter duplication count:")
		.setCancelable(false)
		.setView(dialogView);

		alertDialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText editText = (EditText) ((Dialog) dialog).findViewById(R.id.text_edit);
				String value = editText.getText().toString();
				int result = 0;
				try {
					result = Integer.parseInt(value);
				} catch (Exception e) {
					// fall through to check result
				}
				if (result > 0) {
					toggleCodeCount(new Integer(result));
				} else {
					reopenInvalidCountMessage(BaseCodeActionScreen.this);
				}
				
			}
		});
		// Cancel only closes the dialog and leaves the counts unchanged.
		alertDialog.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
		AlertDialog d = alertDialog.create();
		d.show();
	}

	/**
	 * The message cannot be dismissed without OK, and OK reopens the count dialog.
	 */
	public final void showInvalidCountMessage() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(_this);
	    alertDialog.setMessage("Please enter a valid number.")
	    .setCancelable(false)
		.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				reopenDuplicateCountDialog(BaseCodeActionScreen.this);
			}
		});

	    AlertDialog d = alertDialog.create();
	    d.show();
	}
	
	/**
	 * Needs at least one selected code. The field starts with the current selection's units, or
	 * "1" when there is no current selection.
	 */
	public final void showChargeUnitsDialog() {
		this.saveCurrentScreenSelection();
		BigVector allCodes = codeManager.getSelectedCodes();
		if (allCodes.isEmpty()) {
	    	displayInfo("Please select a procedure code.");
	    	return;
		}
		

		LayoutInflater inflator = LayoutInflater.from(this);
		View dialogView = (View) inflator.inflate(R.layout.text_entry, null);
		final EditText editText = (EditText)dialogView.findViewById(R.id.text_edit);
		
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		
		
		final CodeSelection selection = CodeSelectionUtil.getCurrentSelection();
		if (selection != null){
			editText.setText(selection.getUnits().toString());
		}else{
			editText.setText("1");
		}
		
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(_this)
		.setTitle("Charge Units")
		.setCancelable(false)
		.setView(dialogView);

		alertDialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = editText.getText().toString();
				int result = 0;
				try {
					result = Integer.parseInt(value);
				} catch (Exception e) {
				}
				if (result > 0) {
					// Units above zero are stored as a Long on the current selection, if any, and the
					// list is redrawn to show them.
					if (selection != null) {
						selection.setUnits(new Long(result));
					}
					refreshListView();
				} else {
					// Non-positive or unparseable input leads to a message whose OK reopens this
					// dialog.
					reopenInvalidUnitsMessage(BaseCodeActionScreen.this);
				}
				
			}
		});
		alertDialog.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
		AlertDialog d = alertDialog.create();
		d.show();
	}

    public final void showInvalidUnitsMessage() {
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(_this);
		    alertDialog.setMessage("Please enter a valid number.")
		    .setCancelable(false)
			.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					reopenChargeUnitsDialog(BaseCodeActionScreen.this);
				}
			});

		    AlertDialog d = alertDialog.create();
		    d.show();
	}

	
	/**
	 * These static helpers let the anonymous listeners reopen dialogs on the enclosing screen.
	 */
	public static void reopenInvalidCountMessage(BaseCodeActionScreen theThis) {
		theThis.showInvalidCountMessage();
	}
	
	public static void reopenChargeUnitsDialog(BaseCodeActionScreen theThis) {
		theThis.showChargeUnitsDialog();
	}

	public static void reopenInvalidUnitsMessage(BaseCodeActionScreen theThis) {
		theThis.showInvalidUnitsMessage();
	}
	
	@Override
	public void textAreaDialogCanceled(TextAreaDialog dialog) {
		
	}

	/**
	 * The entered text replaces the current selection's note; with no current selection the text
	 * is dropped.
	 */
	@Override
	public void textAreaDialogDone(TextAreaDialog dialog) {
		CodeSelection s = CodeSelectionUtil.getCurrentSelection();
		if (s != null) {
			s.setNote(dialog.getValue());
		}
	}
}
