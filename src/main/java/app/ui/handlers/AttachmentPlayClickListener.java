package app.ui.handlers;

import android.view.View;
import android.widget.ImageButton;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.ui.screen.AttachmentsScreen;

public final class AttachmentPlayClickListener implements android.view.View.OnClickListener {
    public final ImageButton playButton;
    public final AttachmentsScreen.AttachmentListAdapter adapterItem;
    @Override
    public void onClick(View view) {
        AttachmentsScreen.AttachmentListAdapter adapter = adapterItem;
        ImageButton playButton = this.playButton;
        // The view's tag must be an Integer list position; a null or non-Integer tag throws.
        adapter.screen.playerManager.setPlayViewPosition((Integer) view.getTag());
        if (adapter.screen.playerManager.isPlaying()) {
            adapter.screen.playerManager.pause();
            // Pausing sets busy, so the next play skips reset and loads onto the paused player.
            AttachmentsScreen.setBusy(adapter.screen, true);
            playButton.setImageResource(R.drawable.player_play);
        } else {
            int position = (Integer) view.getTag();
            if (!adapter.screen.busy) {
                adapter.screen.playerManager.reset();
            }
            // The output stream is chosen from the speaker setting before the attachment is
            // loaded.
            if (AttachmentsScreen.isSpeakerOn(adapter.screen)) {
                adapter.screen.playerManager.setMediaAudioStreamToMusic();
            } else {
                adapter.screen.playerManager.setMediaAudioStreamToVoiceCall();
            }
            adapter.screen.playerManager.loadMediaAttachment((Attachment) adapter.getItem(position));
            adapter.screen.playerManager.play();
            AttachmentsScreen.setBusy(adapter.screen, false);
            // The button shows pause while playing and play while paused.
            playButton.setImageResource(R.drawable.player_pause);
        }
    }

    public AttachmentPlayClickListener(AttachmentsScreen.AttachmentListAdapter adapterItem, ImageButton playButton) {
        this.adapterItem = adapterItem;
        this.playButton = playButton;
    }
}
