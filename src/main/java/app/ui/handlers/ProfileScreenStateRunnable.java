package app.ui.handlers;

import com.renvorio.mdcoder.ui.screen.ProfileScreen;

public class ProfileScreenStateRunnable implements Runnable {
  public final ProfileScreen screen;

  public ProfileScreenStateRunnable(ProfileScreen screen) {
    this.screen = screen;
  }

  @Override
  public void run() {
      // Hides both wait indicators first. Action 1 opens the camera and action 2 the gallery.
      screen.hidePleaseWait();
      screen.hideProgressBar();
      // Clear the pending action, then run it
      switch (screen.pendingPermissionAction) {
        case 1:
          screen.pendingPermissionAction = 0;
          ProfileScreen.onCameraChosen(screen);
          break;
        case 2:
          screen.pendingPermissionAction = 0;
          ProfileScreen.onGalleryChosen(screen);
          break;
        // Any other value is reset to 0 and nothing runs.
        case 0:
        default:
          screen.pendingPermissionAction = 0;
          break;
      }
  }
}
