package app.ui.handlers;

import com.renvorio.mdcoder.ui.screen.NotesScreen;

public class NotesRefreshRunnable implements Runnable {
    public final NotesScreen screen;
    public NotesRefreshRunnable(NotesScreen f) {
        this.screen = f;
    }
    @Override
    public void run() {
        screen.hidePleaseWait();
        screen.hideProgressBar();
        // 1 rotates right, 2 rotates left, 3 attaches. Each is reset before running; other values
        // only reset.
        switch (screen.pendingImageAction) {
            case 1: {
                screen.pendingImageAction = 0;
                NotesScreen.rotateImageRight(screen);
            } break;
            case 2: {
                screen.pendingImageAction = 0;
                NotesScreen.rotateImageLeft(screen);
            } break;
            case 3: {
                screen.pendingImageAction = 0;
                NotesScreen.attachImage(screen);
            } break;
            default: {
                screen.pendingImageAction = 0;
            }
        }
    }
}
