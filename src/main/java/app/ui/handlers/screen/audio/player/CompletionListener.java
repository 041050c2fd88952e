package app.ui.handlers.screen.audio.player;

import android.media.MediaPlayer;

import com.renvorio.mdcoder.ui.screen.audiomanager.AttachmentPlayerManager;
import com.renvorio.mdcoder.ui.screen.audiomanager.PlaybackInfoListener;

/**
 * At the end of a clip the progress updates stop and the manager's listener hears COMPLETED.
 */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final AttachmentPlayerManager manager;

    public CompletionListener(AttachmentPlayerManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        manager.stopProgressUpdates(true);
        if (manager.eventCallback != null) {
            manager.eventCallback.onStateChanged(PlaybackInfoListener.State.COMPLETED);
            manager.eventCallback.onPlaybackCompleted();
        }
    }
}
