/*
 * Records a voice note into a new attachment file for the current patient, plays it back through
 * the earpiece or the loudspeaker, and lets the user title, keep or delete it. In record mode,
 * toggleRecording creates and persists an attachment and starts a MediaRecorder on its file path.
 * Stopping moves that attachment into savedAttachment and the patient's attachment list, then
 * opens a title dialog whose callbacks write the description. Playback reads recordingAttachment
 * in record mode or the attachment manager's selected attachment otherwise. The recording and
 * playing flags block each other's toggles. A proximity sensor, registered in onResume, drives a
 * screen-off wake lock, and onPause ends any running capture or playback and detaches all
 * listeners.
 */
package com.renvorio.mdcoder.ui.screen;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.handlers.AudioCompletionListener;
import app.ui.handlers.AudioPlaybackWaiter;

import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.AttachmentManager;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.ui.dialog.TextDialog;
import com.renvorio.mdcoder.ui.screen.customviews.WaveFormView;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.ThreadHelperUtil;
import com.zentedor.mdcoder.dao.model.Patient;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioCapture extends MDCoderBaseScreen implements View.OnClickListener, TextDialog.TextDialogListener, SensorEventListener {
	
	/**
	 * Compared with the "Mode" extra read in onCreate to pick the starting controls and the
	 * playback source.
	 */
	public static int RECORD_MODE = 0;
	public static int PLAY_MODE = 1;
	
	public Chronometer timer;
	public ImageView recordButton;
	public ImageView playButton;
	public LinearLayout playPauseLayout;
	public TextView descriptionText;
	public ImageButton cancelButton;
	public ImageButton saveButton;
	public ImageButton speakerToggleButton;
	/**
	 * Finished recording the screen is working with; cleared by discardAttachment, the cancel
	 * button, the delete menu item, or a failed recording.
	 */
	public Attachment savedAttachment = null;
	/**
	 * Attachment created by the latest recording start; in record mode it is also the file that
	 * startPlayback opens.
	 */
	public Attachment recordingAttachment = null;
	
	public WaveFormView waveForm;
	
	public MediaRecorder recorder;
	public MediaPlayer player;
	public boolean recording = false;
	public boolean playing = false;
	public boolean speakerOn = false;
	/**
	 * Set by the speaker toggle just before playback restarts, and reset to false at the top of
	 * startPlayback, so it is true only between those two steps.
	 */
	public boolean resumePlaybackAfterSwitch = false;

	public int mode = RECORD_MODE;
	
	public SensorManager sensorManager;
	public PowerManager.WakeLock wakeLock;
	public Sensor proximitySensor;
	
	/**
	 * Assigned a new AudioPlaybackWaiter on each successful startPlayback.
	 */
	public ThreadHelperUtil playbackThread = null;
	
	/**
	 * With _record true, only the record button shows and cancel/save are left as they are; with
	 * _record false, the playback controls and speaker toggle show, and cancel/save are hidden
	 * unless finished is true.
	 */
	public final void setControlsVisibility(boolean _record, boolean finished) {
		if (_record) {
			playPauseLayout.setVisibility(View.GONE);
			recordButton.setVisibility(View.VISIBLE);	
			speakerToggleButton.setVisibility(View.GONE);
		} else {
			recordButton.setVisibility(View.GONE);
			playPauseLayout.setVisibility(View.VISIBLE);	
			speakerToggleButton.setVisibility(View.VISIBLE);
			if (!finished) {
				cancelButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Clears the upload flags of the current attachment, saves it and releases it.
	public final void discardAttachment() {
		if (savedAttachment != null) {
			// Both flags were set true when the recording started; they are reset to false before
			// the attachment is persisted and dropped from this screen.
			savedAttachment.setUploadComplete(false);
			savedAttachment.setUploading(false);
			attachmentManager.saveOrUpdateAttachment(savedAttachment);
			savedAttachment = null;
		}
	}
	
	/**
	 * Passing true adds att to the current patient's list and makes it savedAttachment, with no
	 * duplicate check and no persist. Passing false unlinks it if present, deletes it through
	 * attachmentManager, and clears savedAttachment when it is the same object.
	 */
	public final void updateAttachmentSelection(Attachment att, boolean addToList) {
		if (addToList) {
			patientManager.getCurrentPatient().getAttachments().add(att);
			savedAttachment = att;
		} else {
			Patient patient = patientManager.getCurrentPatient();
			if (patient.getAttachments().contains(att)) {
				patient.getAttachments().remove(att);
			}
			attachmentManager.deleteAttachment(att);
			
			if (att == savedAttachment) {
				savedAttachment = null;
			}
		}
	}
	
	/**
	 * Both branches reset the base to the current elapsed time, so the chronometer reads zero at
	 * each start and again after each stop.
	 */
	public final void setTimerRunning(boolean run) {
		if (run) {
			timer.setBase(SystemClock.elapsedRealtime());
			timer.start();
		} else {
			timer.stop();
			timer.setBase(SystemClock.elapsedRealtime());
		}
	}
	
	/**
	 * Does nothing while playing. Without record permission it returns early;
	 * onRequestPermissionsResult calls it again once RECORD_AUDIO is granted.
	 */
	public final void toggleRecording() {
		if (!playing) {
			if (!permissionUtil.hasPermissionToRecordAudio(this)) {
				return;
			}
			if (!recording) {
		    	Patient patient = patientManager.getCurrentPatient();
		    	// These flags stay true while the recording is active; discardAttachment later
		    	// resets the two upload flags to false.
		    	Attachment att = AttachmentManager.createAttachmentForPatient(patient);
		    	att.setDownloadComplete(true);
		    	att.setUploading(true);
		    	att.setUploadComplete(true);
		    	att.setFileSuffix(Constants.DEFAULT_CAPTURE_AUDIO_FORMAT);
		    	att.setTranscribe(true);
		    	
		    	// Default title is "Untitled Audio - " plus month/day/year and 24-hour time; the
		    	// dialog callbacks may replace it.
		    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		    	att.setDescription("Untitled Audio - " + sdf.format(new Date()));
		    	// Any earlier recording still held is released first, so savedAttachment no longer
		    	// points at it when the new one starts.
		    	discardAttachment();
		    	// The attachment is persisted before the recorder exists, so a failed prepare has
		    	// to delete it again in the else branch below.
		    	attachmentManager.saveOrUpdateAttachment(att);
		    	
		    	recordingAttachment = att;
		    	String filename = AttachmentManager.getAttachmentFilePath(recordingAttachment);
		    	
		    	// MediaRecorder requires this order: source, then output format, then encoder and
		    	// its parameters, then output file, then prepare and start. It records stereo AAC
		    	// at 44100 Hz and 128000 bit/s into an MPEG-4 container.
		    	recorder = new MediaRecorder();
		    	recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		    	recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		    	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		    	recorder.setAudioChannels(2);
		    	recorder.setAudioSamplingRate(44100);
		    	recorder.setAudioEncodingBitRate(128000);
		    	recorder.setOutputFile(filename);
		    	boolean success = true;
		    	try {
			    	recorder.prepare();
		    	} catch (IllegalStateException e) {
		    		e.printStackTrace();
		    		success = false;
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    		success = false;
		    	}
		    	
		    	// On failure the recorder is released, the new attachment is unlinked and deleted,
		    	// and recording stays false, so the next press starts over.
		    	if (success) {
		    		recorder.start();
		    		recording = true;
		    		// Recording and playback drive the waveform with (0.4f, true); both stop paths
		    		// set it back to (0.02f, false).
		    		waveForm.updateAmplitude(0.4f, true);
			        recordButton.setImageResource(R.drawable.button_record);
			        setTimerRunning(true);
		    	} else {
		    		recorder.release();
		    		updateAttachmentSelection(recordingAttachment, false);
		    	}
			} else {
			        // Second press while recording. stopRecording has just set savedAttachment, so
			        // it is normally non-null and the playback controls appear; finished is true,
			        // so cancel and save keep their visibility.
			        recordButton.setImageResource(R.drawable.button_record_inactive);
					stopRecording();
					setControlsVisibility(savedAttachment == null, true);
					
					// The dialog answers through textDialogDone or textDialogCanceled, which both
					// write the description on savedAttachment.
					TextDialog dialog = new TextDialog(this, this, "Title / Description:");
					dialog.show();
			}
		}
	}

	
	public final void stopTimerDisplay() {
		setTimerRunning(false);
	}
	
	/**
	 * Builds a fresh MediaPlayer on every call; each start plays the file from its beginning.
	 */
	public final void startPlayback() {
		boolean success = true;
		resumePlaybackAfterSwitch = false;
		
		String filename = null;
		if (mode == RECORD_MODE) {
			filename = AttachmentManager.getAttachmentFilePath(recordingAttachment);
		} else {
			filename = AttachmentManager.getAttachmentFilePath(attachmentManager.getSelectedAttachment());
		}
	    
    	player = new MediaPlayer();
		// The speaker branch uses media attributes and the music stream. The other branch uses
		// voice-communication attributes and the voice-call stream, which Android routes to the
		// earpiece by default.
		if (speakerOn) {
	        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
	                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
	                .setUsage(AudioAttributes.USAGE_MEDIA)
	                .build();
	        player.setAudioAttributes(playbackAttributes);
	        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	} else {
	        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
	        		.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
	                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
	                .build();
	        player.setAudioAttributes(playbackAttributes);
	        player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
    	}
    	
    	try {
	    	// MediaPlayer keeps its own handle to the descriptor once setDataSource returns, so
	    	// the stream can be closed straight away.
	    	FileInputStream fis = new FileInputStream(filename);
	    	try {
	    		player.setDataSource(fis.getFD());
	    	} finally {
	    		fis.close();
	    	}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			success = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
    	
    	// prepare is attempted even if the data source step failed; any failure in either step
    	// leaves success false, and the player is released instead of started.
    	try {
			player.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
    	
    	if (success) {
	    	player.start();
	    	playing = true;
	    	setTimerRunning(true);
	    	waveForm.updateAmplitude(0.4f, true);
	        playButton.setImageResource(R.drawable.button_pause);
	        
	        // The completion listener and the waiter thread both get this screen; a new waiter
	        // thread starts on each successful playback.
	        MediaPlayer.OnCompletionListener listener = new AudioCompletionListener(this);
	        if (playing && player != null) {
	        	player.setOnCompletionListener(listener);
	        } 
	        playbackThread = new AudioPlaybackWaiter(this);
	        playbackThread.start();
		} else {
			player.release();
		}
	}
	
	/**
	 * The playing check makes a repeated call a no-op, so the player is never stopped or released
	 * twice. It is synchronized on this screen, as is stopRecording.
	 */
	public final synchronized void stopPlayback() {
		if (playing) {
			playing = false;
			player.stop();
			player.release();
			setTimerRunning(false);
	    	waveForm.updateAmplitude(0.02f, false);
		}
		
	}
	
	/**
	 * Guarded by the recording flag in the same way. The finished recording becomes
	 * savedAttachment and is added to the current patient's attachment list.
	 */
	public final synchronized void stopRecording() {
		if (recording) {
			recording = false;
			recorder.stop();
			recorder.release();
			
			savedAttachment = recordingAttachment;

			setTimerRunning(false);
	    	waveForm.updateAmplitude(0.02f, false);
	    	updateAttachmentSelection(recordingAttachment, true);
		}
	
	}
	
	/**
	 * Does nothing while recording. startPlayback sets the pause image; this branch restores the
	 * play image on stop.
	 */
	public final void togglePlayback() {
		if (!recording) {
			if (!playing) {
		        startPlayback();
			} else {
				playButton.setImageResource(R.drawable.button_play);				
				stopPlayback();
			}
		}
	}
	
	/**
	 * An active recording is ended through toggleRecording, which also opens the title dialog,
	 * before the screen closes. discardAttachment keeps the recording persisted with cleared
	 * upload flags rather than deleting it.
	 */
	public final void onCancel() {
		if (recording) {
			toggleRecording();
		} else if (playing) {
			togglePlayback();
		}
		
		discardAttachment();
        setResult(ActivityDataManager.RESULT_CODE_AUDIO_BACK);
        finish();
	}
	
	
	public void onClick(View v) {
		if (v == recordButton) {
			toggleRecording();
		} else if (v == playButton) {
			togglePlayback();

		} else if (v == cancelButton) {
			// Cancel deletes savedAttachment from the patient and from storage, then resets the
			// screen for a new recording.
			showToast("Deleted");
			playButton.setImageResource(R.drawable.button_play);
			stopPlayback();
	    	updateAttachmentSelection(savedAttachment, false); // should delete if exists
	        setControlsVisibility(true, false);
	        descriptionText.setText("");
		} else if (v == saveButton) {
			// Save keeps the attachment; discardAttachment only persists it with cleared upload
			// flags and releases it from the screen.
			showToast("Saved");
			playButton.setImageResource(R.drawable.button_play);
			stopPlayback();
			discardAttachment();
	        setControlsVisibility(true, false);
	        descriptionText.setText("");
	    } else if (v == speakerToggleButton) {
	    	// Ignored while recording. While playing, the player is torn down and rebuilt so the
	    	// new routing applies, which restarts the audio from the beginning.
	    	if (!recording) {
			    if (speakerOn) {
			    	((ImageButton)v).setImageResource(R.drawable.playback_speaker_off);
			    	if (playing) {
			    		resumePlaybackAfterSwitch = true;
			    		stopPlayback();
			    		// speakerOn has to change between stopPlayback and startPlayback, because
			    		// startPlayback picks its attributes from it.
			    		speakerOn = false;
		    			startPlayback();
			    	} else {
			    		speakerOn = false;
			    	}
				} else {
			    	((ImageButton)v).setImageResource(R.drawable.playback_speaker_on);
			    	if (playing) {
			    		resumePlaybackAfterSwitch = true;
			    		stopPlayback();
			    		speakerOn = true;
		    			startPlayback();
			    	} else {
			    		speakerOn = true;
			    	}
				}
	    	}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requires an intent with extras holding "Mode"; a mode other than the two constants
		// leaves control visibility as the layout defines it.
		super.onCreate(savedInstanceState);

		
	    LayoutInflater inflator = LayoutInflater.from(this);
		View topContentView = inflator.inflate(R.layout.audio_activity, 
				null);
		mode = getIntent().getExtras().getInt("Mode");
	
	    timer = (Chronometer)topContentView.findViewById(R.id.chronometerTimer);
	    recordButton = (ImageView)topContentView.findViewById(R.id.attachment_audio_record);
        
        playPauseLayout = (LinearLayout) topContentView.findViewById(R.id.playPauseSet);
        playButton = (ImageView)topContentView.findViewById(R.id.attachment_audio_play);
        playButton.setImageResource(R.drawable.button_play);
        cancelButton = (ImageButton)topContentView.findViewById(R.id.attachment_check_cancel);
        saveButton = (ImageButton)topContentView.findViewById(R.id.attachment_check_save);
        speakerToggleButton = (ImageButton)topContentView.findViewById(R.id.audio_mode_toggle);
        speakerToggleButton.setImageResource(R.drawable.playback_speaker_off);
        speakerOn = false;
        waveForm = (WaveFormView) topContentView.findViewById(R.id.waveView);
        descriptionText = (TextView)topContentView.findViewById(R.id.voiceNumberTxt);
        waveForm.updateAmplitude(0.02f, false);
        
        if (mode == RECORD_MODE) {
            setControlsVisibility(true, false);
        } else if (mode == PLAY_MODE) {
            setControlsVisibility(false, false);
        }
    	setTitle("Done");
	    
	    this.setContentView(topContentView);
	

		timer.setBase(SystemClock.elapsedRealtime());
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// getDefaultSensor returns null on a device with no proximity sensor.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A proximity wake lock turns the screen off while it is held and the sensor is covered;
		// onSensorChanged decides when to hold it.
		wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MelteNix:");
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onCancel sets the result code and finishes before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	onCancel();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	
    @Override
	public void onPause() {
		super.onPause();
	
		// An active recording is stopped through toggleRecording, which also shows the title
		// dialog; playback is stopped through togglePlayback.
		if (recording) {
			toggleRecording();
		} else if (playing) {
			togglePlayback();
		}
		// Click listeners are detached while paused and reattached in onResume, so no tap reaches
		// a paused screen.
		recordButton.setOnClickListener(null);
		playButton.setOnClickListener(null);
		cancelButton.setOnClickListener(null);
		saveButton.setOnClickListener(null);
		speakerToggleButton.setOnClickListener(null);
		sensorManager.unregisterListener(this);
		// Releasing here keeps the screen-off lock from outliving the visible screen.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
    

    @Override
    public void onResume() {
        super.onResume();
        recordButton.setOnClickListener(this);
    	playButton.setOnClickListener(this);
    	cancelButton.setOnClickListener(this);
    	saveButton.setOnClickListener(this);
    	speakerToggleButton.setOnClickListener(this);
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		
	}
    

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Only the shared request code is handled. Recording is retried only when the first
        // permission is RECORD_AUDIO and it was granted.
        switch (requestCode) {
            case ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE:
	            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
	            		toggleRecording();
	            	}
            	break;
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The home arrow behaves like back.
	        case android.R.id.home:
	        	onCancel();
	            return true;
	        case R.id.action_delete_audio:
	        	// Deletes the saved recording from storage and the patient list; the item is
	        	// consumed even when there is nothing to delete.
	        	if (savedAttachment != null) {
	        		attachmentManager.deleteAttachment(savedAttachment);
	        		patientManager.getCurrentPatient().getAttachments().remove(savedAttachment);
                    savedAttachment = null;
	        		
	                displayAsyncMessage("Successfully deleted audio.");
	                setControlsVisibility(true, false);
	        	}
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	// Turns the screen off while the device is held close during earpiece playback.
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			float distance = event.values[0];
			// The lock is held only while something is near, audio is playing, and the speaker is
			// off. For example, a reading of 0 during earpiece playback acquires it; a reading of
			// 5, a stop, or switching to the speaker releases it.
			if (distance > 4f || !playing || speakerOn) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			} else {
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void textDialogCanceled(TextDialog dialog) {
    	// Cancelling the dialog still writes a fresh timestamped default title, shows it, and
    	// persists the attachment.
    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    	savedAttachment.setDescription("Untitled Audio - " + sdf.format(new Date()));
    	descriptionText.setText(savedAttachment.getDescription());
    	attachmentManager.saveOrUpdateAttachment(savedAttachment);
	}

	@Override
	public void textDialogDone(TextDialog dialog) {
		String description = dialog.getValue();
		
		// An empty entry gets the timestamped default; any other entry is trimmed, so "  Follow-up
		// " becomes "Follow-up".
		if (StringUtil.isEmpty(description)) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			savedAttachment.setDescription("Untitled Audio - " + sdf.format(new Date()));
		} else {
			savedAttachment.setDescription(description.trim());
		}
		
		descriptionText.setText(savedAttachment.getDescription());
		attachmentManager.saveOrUpdateAttachment(savedAttachment);
	}
}
