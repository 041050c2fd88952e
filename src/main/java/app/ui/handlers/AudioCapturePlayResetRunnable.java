package app.ui.handlers;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.ui.screen.AudioCapture;

// Runnable to reset the play button to default and stop any playback.
public class AudioCapturePlayResetRunnable implements Runnable {
  public final AudioCapture audioCapture;
  public AudioCapturePlayResetRunnable(AudioCapture audioCapture) {
    this.audioCapture = audioCapture;
  }

  /**
   * Changes an image button, so post this to the UI thread, because views may only be touched
   * there.
   */
  @Override
  public void run() {
    audioCapture.playButton.setImageResource(R.drawable.button_play); // our play has been interrupted. so reset it.
    audioCapture.stopPlayback();
  }
}
