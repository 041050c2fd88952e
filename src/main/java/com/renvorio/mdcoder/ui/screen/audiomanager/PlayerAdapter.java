package com.renvorio.mdcoder.ui.screen.audiomanager;

import com.renvorio.mdcoder.dao.model.Attachment;

/**
 * Playback contract for one attachment. Positions and seek values are in milliseconds.
 */
public interface PlayerAdapter {
    void loadMediaAttachment(Attachment attachment);
    void reset();
    void release();
    boolean isPlaying();
    void play();
    void rewindMedia();
    void forwardMedia();
    void seekTo(int position);
    void pause();



    /**
     *
     * Allows for the player adapter to give an init progress after the media is initialized.
     *
     * */
    void initializeProgressCallback();
}
