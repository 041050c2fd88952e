package app.ui.handlers;

import android.view.View;

import com.renvorio.mdcoder.ui.screen.BaseCodeActionScreen;

public class ContextMenuRegisterRunnable implements Runnable {
  public final BaseCodeActionScreen screen;
  public final View view;
  public final View.OnCreateContextMenuListener listener;

  public ContextMenuRegisterRunnable(BaseCodeActionScreen screen, View view, View.OnCreateContextMenuListener listener) {
    this.screen = screen;
    this.view = view;
    this.listener = listener;
  }

  @Override
  public void run() {
    // The listener is set after registering, because registerForContextMenu makes the activity the
    // view's menu listener. Unregistering stops later long presses from opening it.
    screen.registerForContextMenu(view);
    view.setOnCreateContextMenuListener(listener);
    screen.openContextMenu(view);
    screen.unregisterForContextMenu(view);
  }
}
