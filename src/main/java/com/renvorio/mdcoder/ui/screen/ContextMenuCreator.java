/*
 * Passes context-menu creation to PatientsScreen.dispatchContextMenu with the stored screen, which
 * fills the menu; the clicked view and menu info are not passed on.
 */
package com.renvorio.mdcoder.ui.screen;

import android.view.ContextMenu;
import android.view.View;

public class ContextMenuCreator implements View.OnCreateContextMenuListener
{
	public final PatientsScreen screen;

	public ContextMenuCreator(PatientsScreen screen)
	{
		this.screen = screen;
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		PatientsScreen.dispatchContextMenu(screen, contextMenu);
	}
}
