package com.renvorio.mdcoder.ui.screen.audiomanager;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import app.ui.handlers.screen.audio.player.CompletionListener;
import app.ui.handlers.screen.audio.player.ProgressUpdater;

import com.renvorio.mdcoder.dao.AttachmentManager;
import com.renvorio.mdcoder.dao.model.Attachment;

import java.io.FileInputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one MediaPlayer and reports state, duration and position to eventCallback. Progress is
 * pushed from a single scheduled thread while playing.
 */
public class AttachmentPlayerManager implements PlayerAdapter {

    /**
     * Ten progress updates per second.
     */
    public static final int PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 100;

    /**The media player**/
    public MediaPlayer mediaPlayer;
    /**Handles timing for progress**/
    public ScheduledExecutorService executor;
    /**The current progress callback listener for this class**/
    public PlaybackInfoListener.PlayerEventCallback eventCallback;
    /**the runnable for the progression updater.**/
    public Runnable progressRunnable;

    /**Attachment information media manager.**/
    public AttachmentMediaInfoManager mediaInfoManager;


    /**The users current view position within the context of this adapter.**/
    public int playViewPosition;


    //Configurations
    public int forwardSeekMs = 5000;
    /**
     * Seek steps in milliseconds for forwardMedia and rewindMedia.
     */
    public int rewindSeekMs = 5000;

    /**
     * reset() reloads from this field. loadMediaAttachment does not assign it, so it must be set
     * before reset is used.
     */
    public Attachment attachment;


    /**
     *
     * Creates the manager together with its {@link AttachmentMediaInfoManager}.
     *
     * */
    public AttachmentPlayerManager() {


        mediaInfoManager = new AttachmentMediaInfoManager();

    }

    /**
     *
     * Allows for the player adapter to give an init progress after the media is initialized.
     *
     * */
    @Override
    public void initializeProgressCallback() {

        // Runs after prepare(), so getDuration returns the length of the loaded media in ms.
        final int duration = mediaPlayer.getDuration();

        if(eventCallback != null) {
            eventCallback.onDurationChanged(duration);
            eventCallback.onPositionChanged(0);
        }

    }

    /**
     * Release the MediaPlayer resources
     */
    @Override
    public void release() {

        // Nulling after release makes every null guard below skip, and lets loadMediaAttachment
        // build a new player.
        stopProgressUpdates(false);

        if(null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     *
     *
     * Release attachment references
     *
     * */

    public void releasePlayerManager() {

        release();

        // After this call, getMediaInfo can no longer be used on this instance.
        this.mediaInfoManager = null;
        this.attachment = null;
    }


    /**
     *
     * @return true if MediaPlayer is playing, false otherwise
     */
    @Override
    public boolean isPlaying() {

        if(null != mediaPlayer) {

            return mediaPlayer.isPlaying();
        }

        return false;
    }


    /**
     *
     * @return return the current position of the player
     */
    public int getCurrentSeekPosition() {

        int currentMediaPosition = 0;

        if (null != mediaPlayer) {
           currentMediaPosition = mediaPlayer.getCurrentPosition();
        }

        return currentMediaPosition;
    }


    /**
     *
     * @param position to allow the view to track a single seekBar and
     *                 corresponding play action, independent of this attachment
     *                 information.
     *
     * */
    public void setPlayViewPosition(int position) {

        this.playViewPosition = position;
    }


    /**
     * position saving for play pause.
     * */

    public int getViewPosition() {

        return this.playViewPosition;
    }


    /**
     *
     * @param attachment the attachment to inspect
     * @return get mediainfo for the given attachment
     */
    public AttachmentMediaInfoManager.Media getMediaInfo(Attachment attachment) {

        return mediaInfoManager.getMediaInfo(attachment);
    }


    /**
     * Creates the media player if needed and prepares it with the given attachment.
     *
     * */

    @Override
    public void loadMediaAttachment(Attachment attachment) {


        // The player is built once and reused. The completion listener is attached only when it is
        // built.
        if(mediaPlayer == null) {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new CompletionListener(AttachmentPlayerManager.this));
        }

        // Failures while opening, setting the source or preparing are ignored. The player stays
        // unprepared and no duration is published.
        try {

            //get the path
            String path = AttachmentManager.getAttachmentFilePath(attachment);
            //open a stream
            try (FileInputStream inputStream = new FileInputStream(path)) {
                //attempt to set the source
                mediaPlayer.setDataSource(inputStream.getFD());
            }
            //prepare the player
            mediaPlayer.prepare();



            initializeProgressCallback();

        } catch (Exception e) {}
    }


    @Override
    public void play() {

        // Skips when already playing, so a repeated play() does not schedule another fixed-rate
        // task.
        if(null != mediaPlayer && !(mediaPlayer.isPlaying())) {

            mediaPlayer.start();

            if(eventCallback != null) {
                eventCallback.onStateChanged(PlaybackInfoListener.State.PLAYING);
            }

            // The executor and runnable are created lazily. stopProgressUpdates clears both, so
            // the next play() recreates them.
            if(executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor();
            }

            if(progressRunnable == null) {
                progressRunnable = new ProgressUpdater(this);
            }

            // progress updates run on a separate thread
            executor.scheduleAtFixedRate(
                    progressRunnable,
                    0,
                    PLAYBACK_POSITION_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Pause media player
     */
    @Override
    public void pause() {

        if(null != mediaPlayer && mediaPlayer.isPlaying()) {

            mediaPlayer.pause();

            if(eventCallback != null) {
                eventCallback.onStateChanged(PlaybackInfoListener.State.PAUSED);
            }

        }
    }

    @Override
    public void reset() {

        if(mediaPlayer != null) {

            // reset() returns the player to idle, which setDataSource needs before the attachment
            // can be loaded and prepared again.
            mediaPlayer.reset();

            loadMediaAttachment(this.attachment);

            if(eventCallback != null) {
                eventCallback.onStateChanged(PlaybackInfoListener.State.RESET);
            }

            // Runs after the reload, so listeners end with RESET and position 0.
            stopProgressUpdates(true);
        }
    }

    /**
     * @param hasReset reset when stopping, otherwise keep the position.
     *
     * Shuts down the progress updates. The connection to the attachment is not
     * shutdown and so the manager will be able to pick up where left of if need be.
     *
     * */
    public final void stopProgressUpdates(boolean hasReset) {

        // Does nothing when no updates were scheduled, so position 0 is published only if an
        // executor existed. shutdownNow also interrupts a task that is running.
        if(executor != null) {
            executor.shutdownNow();

            executor = null;
            progressRunnable = null;

            //publish a initialised position.
            if(hasReset) {
                if(eventCallback != null) {
                    eventCallback.onPositionChanged(0);
                }
            }
        }
    }

    /**
     * Seek to media position
     * @param position the position to seek to
     */
    @Override
    public void seekTo(int position) {

        if(null != mediaPlayer) {
            mediaPlayer.seekTo(position);
        }
    }



    /**
     * Forward the Media Playback
     */
    @Override
    public void forwardMedia() {

        if(null != mediaPlayer) {

            int mediaPosition = mediaPlayer.getCurrentPosition();

            // Clamps to the end. For example, position 58000 with a step of 5000 and duration
            // 60000 seeks to 60000.
            if((mediaPosition + forwardSeekMs) <= mediaPlayer.getDuration())
            {
                mediaPlayer.seekTo(mediaPosition + forwardSeekMs);
            }
            else
            {
                mediaPlayer.seekTo(mediaPlayer.getDuration());
            }
        }
    }

    /**
     * Rewind the Media Playback
     */
    @Override
    public void rewindMedia() {

        if(null != mediaPlayer) {

            int mediaPosition = mediaPlayer.getCurrentPosition();

            // Clamps to the start. For example, position 3000 with a step of 5000 seeks to 0.
            if((mediaPosition - rewindSeekMs) >= 0)
            {
                mediaPlayer.seekTo(mediaPosition - rewindSeekMs);
            }
            else
            {
                mediaPlayer.seekTo(0);
            }
        }
    }

    /**
     *
     * ListenerSupport
     *
     * */

    public void setPlaybackInfoListener(PlaybackInfoListener.PlayerEventCallback listener) {

        //assign the listener
        this.eventCallback = listener;
    }


    /**
     * Set stream to music Player
     */
    public void setMediaAudioStreamToMusic()
    {
        if(null != mediaPlayer)
        {
            // Media usage together with the music stream type. Stream type changes must happen
            // before the player is prepared.
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Set stream to Voice Call
     */
    public void setMediaAudioStreamToVoiceCall()
    {
        if(null != mediaPlayer)
        {
            // Voice communication usage together with the voice call stream type. This must also
            // be set before prepare.
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .build());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
    }

}
