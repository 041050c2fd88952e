/*
 * Opens a context menu for one view on demand: it registers the view with the screen, sets the
 * given listener to build the menu, opens the menu, then unregisters the view so it stays
 * registered only while the menu is being opened.
 */
package com.renvorio.mdcoder.ui.screen;

import android.view.View;

public class ContextMenuOpener implements Runnable
{
	public final View view;
	public final PatientsScreen screen;
	public final View.OnCreateContextMenuListener listener;

	public ContextMenuOpener(PatientsScreen screen, View view, View.OnCreateContextMenuListener listener)
	{
		this.screen = screen;
		this.view = view;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		screen.registerForContextMenu(view);
		view.setOnCreateContextMenuListener(listener);
		screen.openContextMenu(view);
		screen.unregisterForContextMenu(view);
	}
}
