/*
 * Shows a patient's image or audio attachments in a swipeable list and handles viewing, capturing,
 * importing, downloading, playing and deleting them. The list is backed by displayItems, whose
 * first entry is a placeholder for a header row of tab buttons and whose other entries are single
 * attachments or image sets built by filterAttachmentsForMode; every place that reloads the data
 * rebuilds it the same way. Row clicks go to showAttachment, which either opens the item or
 * downloads it through patientHelper, and the server's answers arrive in rpcResultCallback.
 * Camera, gallery, preview, audio-capture and charge screens report back through onActivityResult,
 * while imageRequestState records where an image request stands. Audio rows share one lazily
 * created player, whose output stream and proximity wake lock depend on speakerOn.
 */
package com.renvorio.mdcoder.ui.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import app.ui.handlers.AttachmentPlayClickListener;
import app.ui.handlers.AttachmentSeekListener;
import app.ui.handlers.AttachmentsRefreshRunnable;
import app.ui.handlers.PlayerProgressUpdater;
import app.util.DataHelpers;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.SpecialtyAttachment;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.AdapterUtil;
import com.renvorio.mdcoder.ui.screen.audiomanager.AttachmentMediaInfoManager;
import com.renvorio.mdcoder.ui.screen.audiomanager.AttachmentPlayerManager;
import com.renvorio.mdcoder.ui.screen.audiomanager.PlaybackInfoListener;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AttachmentsScreen extends GpsAwareScreen implements SensorEventListener {
    /**
     * Values for the "Mode" intent extra read in onCreate. They decide what
     * filterAttachmentsForMode keeps, which row layout is used and what the header's add button
     * does.
     */
    public static  final int ATTACHMENTS_IMAGES = 1;
    public static final  int ATTACHMENTS_AUDIO = 2;
    public static final int ATTACHMENTS_PATIENT_NOTES = 3;

    /**
     * Set once in onCreate from the launching intent and never changed, so switching between
     * images and audio finishes this screen and starts a new instance.
     */
    public int mode;

    public PatientHelper patientHelper;
    public SwipeListView listView;
    public Patient patient = null;

    /**
     * Index 0 always holds a placeholder Attachment that getView turns into the header, so real
     * entries start at position 1. Each later entry is either an Attachment or a List of
     * Attachment forming an image set, which is why callers test the type with instanceof before
     * use.
     */
    public ArrayList<Attachment> displayItems;

    /**
     * List positions of the row clicked most recently and the one before it; -1 means none.
     * showImage uses both to hide the old row's player and show the new one.
     */
    public int selectedPosition = -1;
    public int previousPosition = -1;
    /**
     * Progress of an image request. 0 is idle; the code sets 1 when a download starts, 2 when a
     * forced image is prompted, 3 when a camera permission check fails and 4 when a storage check
     * fails.
     */
    public int imageRequestState = 0;

    //Playback
    public AttachmentPlayerManager playerManager;

    public boolean isSyncing;

    public SensorManager sensorManager;
    public Sensor proximitySensor;
    public PowerManager.WakeLock wakeLock;
    /**
     * When false, playback goes to the voice-call stream and covering the proximity sensor turns
     * the screen off; when true, the music stream is used and the wake lock is never acquired.
     */
    public boolean speakerOn = false;

    public boolean busy = false;

    /**
     * Members of the image set being opened. downloadPendingAttachments walks this list and
     * showImages hands it to the image screen.
     */
    public List<Attachment> pendingDownloads = new ArrayList<>();
    /**
     * Uploaded members of an image set that is being removed. Only the first is sent to the
     * server, and a successful delete removes all of them locally.
     */
    public List<Attachment> pendingDeletes = new ArrayList<>();

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is not null-checked, so the launching intent must carry the "Mode" extra.
        this.mode = this.getIntent().getExtras().getInt("Mode");

        patientHelper = new PatientHelper(this, this, loginHelper);
        patient = patientManager.getCurrentPatient();

        displayItems = new ArrayList<>();
        // Header placeholder; it must come first because the adapter draws position 0 as the
        // header no matter what it holds.
        displayItems.add(new Attachment());

        // The double cast lets the List of Object from the filter, which mixes single attachments
        // and image-set lists, be added to the Attachment list.
        displayItems.addAll((Collection<? extends Attachment>) (Collection) this.filterAttachmentsForMode(this.patient.getAttachments()));

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.patient_attachment_details_activity, null);
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A proximity wake lock turns the screen off while held. onSensorChanged acquires it only
        // during earpiece playback, and it is released on pause, on playback completion or when
        // the sensor is uncovered.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MelteNix:");

        listView = (SwipeListView) v.findViewById(android.R.id.list);
        listView.setItemsCanFocus(true);

        // The row layout resource is chosen from the mode; the header row is inflated separately
        // in getView.
        listView.setAdapter(new AttachmentListAdapter(this, AttachmentsLayoutFactory.getLayout(this.mode)));

        String title = patient.getFirstName() + " " + patient.getLastName();
        setTitle(title);

        setContentView(v);

        this.listView.setFocusable(true);
        this.listView.setFocusableInTouchMode(true);
        this.listView.setTextFilterEnabled(true);
        this.listView.setFastScrollEnabled(true);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // This overrides the setItemsCanFocus(true) call above, so rows themselves don't take
        // focus and the buttons inside them still receive clicks.
        this.listView.setItemsCanFocus(false);


        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public int onChangeSwipeMode(int position) {
                return 2;
            }

            @Override
            public void onClickFrontView(int position) {
                super.onClickFrontView(position);

                // Before moving the selection, the old selection is kept as previousPosition only
                // while it is still a valid index. For example, if position 3 was selected and
                // deletions have shrunk the list to 3 rows, previousPosition becomes -1 so
                // showImage doesn't look up a row that is gone.
                if (selectedPosition != -1) {
                    if (selectedPosition < listView.getAdapter().getCount()) {
                        previousPosition = selectedPosition;
                    } else {
                        previousPosition = -1;
                    }
                }

                selectedPosition = position;

                // The item is either an Attachment or an image-set list; showAttachment handles
                // both.
                Object o = listView.getItemAtPosition(position);
                showAttachment(o);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_action_edit, menu);
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        // playerManager is only created once an audio row has been drawn, so it may still be null
        // here.
        if (this.playerManager != null) {
            this.playerManager.releasePlayerManager();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sensor updates stop while paused, and the wake lock is dropped so the screen isn't left
        // off once the user leaves.
        this.sensorManager.unregisterListener(this);
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if( requestCode == ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE) {
            // Only the first result is checked; when it is granted, the posted refresh carries on
            // with the pending request, and a denial resets the request state to idle.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                postRefresh();
            } else {
                imageRequestState = 0;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so proximity readings arrive only while the screen
        // is in the foreground.
        this.sensorManager.registerListener(this, this.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading of 4 or less counts as near. The screen is turned off only while audio
            // plays through the earpiece and the lock isn't already held, so acquire is never
            // called twice.
            if (event.values[0] <= 4) {
                if (this.playerManager != null) {
                    if (this.playerManager.isPlaying() && !this.speakerOn && !this.wakeLock.isHeld()) {
                        this.wakeLock.acquire();
                    }
                }
            } else {
                // When far, the lock is released whenever it is held, whether or not audio is
                // playing.
                if (this.playerManager != null) {
                    if (this.wakeLock.isHeld()) {
                        this.wakeLock.release();
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Only redraws the visible rows from the current displayItems; it doesn't tell the adapter
     * that the data changed.
     */
    public void refreshListView() {
        this.listView.invalidateViews();
    }

    /**
     * Posts through the screen's handler so that callers such as RPC callbacks and dialog handlers
     * can ask for a refresh without touching views directly.
     */
    public void asyncRefreshListViewData() {
        Handler h = this.getHandler();
        h.post(new Runnable() {
            @Override
            public void run() {
                refreshListViewData();
            }
        });
    }

    /**
     * Invalidates the adapter so the list rebuilds all rows from displayItems, then hides any wait
     * indicator left from a delete or download.
     */
    public void refreshListViewData() {
        AttachmentListAdapter adapter = (AttachmentListAdapter)this.listView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }
        this.hidePleaseWait();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // From the charge screen, a request to show the patient list is passed up and this screen
        // closes; any other result only redraws.
        if (requestCode == ActivityDataManager.REQUEST_CODE_CHARGE_GROUP) {
            if (resultCode == ActivityDataManager.RESULT_CODE_SHOW_PATIENT_LIST) {
                this.setResult(ActivityDataManager.RESULT_CODE_SHOW_PATIENT_LIST);
                this.finish();
            } else {
                this.refreshListView();
            }
        } else if (requestCode == ActivityDataManager.REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera wrote to a fixed temp path set up in launchCamera. launchCamera
                // deletes any old file first, so a file that exists here comes from this capture
                // and is sent to preview, which skips its confirmation step.
                String path = SettingsManager.getTempCameraImagePath(this);
                if (StringUtils.isEmpty(path)) {
                    asyncDisplayInfo("Error retrieving image from camera.");
                    this.imageRequestState = 0;
                } else {
                    File temp = new File(path);
                    if (temp.exists()) {
                        openImagePreview(path, false, false, true);
                    } else {
                        asyncDisplayInfo("Error retrieving image from camera.");
                        this.imageRequestState = 0;
                    }
                }

                // The list is rebuilt as the header placeholder plus the filtered attachments even
                // if the image failed; every branch below rebuilds it this same way.
                this.displayItems.clear();
                this.displayItems.add(new Attachment());
                this.displayItems.addAll((Collection<? extends Attachment>) (Collection) this.filterAttachmentsForMode(this.patient.getAttachments()));
                this.refreshListViewData();
            } else {
                this.imageRequestState = 0;
            }
        } else if (requestCode == ActivityDataManager.REQUEST_CODE_AUDIO) {
            // Both the done and the back result from audio capture ask the sync engine to send
            // attachments and reload the list.
            if (resultCode == ActivityDataManager.RESULT_CODE_AUDIO_DONE || resultCode == ActivityDataManager.RESULT_CODE_AUDIO_BACK) {
                SyncEngine.setSendAttachmentsNow(true, false, true) ;

                this.displayItems.clear();
                this.displayItems.add(new Attachment());
                this.displayItems.addAll((Collection<? extends Attachment>) (Collection) this.filterAttachmentsForMode(this.patient.getAttachments()));
                this.refreshListViewData();
            }
        } else if (requestCode == ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    Uri selectedImage = data.getData();
                    // Asks the content resolver for the picked image's file path through the
                    // MediaStore DATA column.
                    String[] filePath = {MediaStore.Images.Media.DATA};

                    Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                    try {
                        // The catch below also handles a null cursor or a missing column, since
                        // any exception shows "Failed to import image." and resets the request
                        // state.
                        c.moveToFirst();

                        int columnIndex = c.getColumnIndex(filePath[0]);
                        String picturePath = c.getString(columnIndex);
                        // Gallery images are previewed with the gallery flag set and the
                        // confirmation step kept.
                        this.openImagePreview(picturePath, false, true, false);
                    } finally {
                        c.close();
                    }
                } catch( Exception ex) {
                    displayInfo("Failed to import image.");
                    this.imageRequestState = 0;
                }

                this.displayItems.clear();
                this.displayItems.add(new Attachment());
                this.displayItems.addAll((Collection<? extends Attachment>) (Collection) this.filterAttachmentsForMode(this.patient.getAttachments()));
                this.refreshListViewData();
            } else {
                this.imageRequestState = 0;
            }
        } else if (requestCode == ActivityDataManager.REQUEST_CODE_IMAGE_PREVIEW){
            if (resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_DONE) {
                // A non-zero state means the image was requested as part of another flow, so a
                // refresh is posted to let it continue before the list reloads.
                if (this.imageRequestState != 0) {
                    this.postRefresh();
                }
                //Refresh image list
                this.displayItems.clear();
                this.displayItems.add(new Attachment());
                this.displayItems.addAll((Collection<? extends Attachment>) (Collection) this.filterAttachmentsForMode(this.patient.getAttachments()));
                this.refreshListViewData();
            } else if (resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_RETAKE) {
                this.launchCamera();
            } else if (resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_RETAKE_GALLERY) {
                this.launchImagePicker();
            } else {
                this.imageRequestState = 0;
            }
        }
    }

    /**
     * Adapter that draws displayItems directly rather than its own ArrayAdapter storage, so its
     * count and items always follow the outer list. Row 0 is the header with tab buttons; the
     * other rows show one attachment or image set and, in audio mode, its player controls.
     */
    public class AttachmentListAdapter extends ArrayAdapter {
        public LayoutInflater inflater;
        public int layoutResId;

        public AttachmentListAdapter(Context context, int layoutResId) {
            super(context, layoutResId);
            inflater = LayoutInflater.from(context);
            this.layoutResId = layoutResId;
        }

        @Override
        public int getCount() {
            return displayItems.size();
        }

        @Override
        public Object getItem(int position) {
            return displayItems.get(position);
        }

        public boolean hasStableIds() {
            return true;
        }

        public long getItemId(int position) {
            // Ids are simply positions, so they shift when entries are removed.
            return position;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public int getItemViewType(int position) {
            return 1;
        }

        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }

        /**
         * convertView is never reused: both branches inflate a fresh view, so no state carries
         * over between rows, and swipe state is put back afterwards by restoreCellState.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if( position == 0 ) {
                v = inflater.inflate(R.layout.patient_details_header, null);

                //Get only the segmented_patient_actions container view
                RadioGroup segmented = (SegmentedRadioGroup) v.findViewById(R.id.segmented_patient_action);

                RadioButton details = v.findViewById(R.id.patient_view_details_button);
                final RadioButton images = v.findViewById(R.id.patient_view_images_button);
                final RadioButton audio = v.findViewById(R.id.patient_view_audio_button);
                final RadioButton charges = v.findViewById(R.id.patient_view_charges_button);
                final RadioButton notes = v.findViewById(R.id.patient_view_notes_button);

                // The current mode's tab is checked before the listeners below are attached, so
                // this initial check doesn't trigger navigation.
                if( mode == ATTACHMENTS_AUDIO ) {
                    segmented.check(R.id.patient_view_audio_button);
                } else if( mode == ATTACHMENTS_IMAGES ) {
                    segmented.check(R.id.patient_view_images_button);
                }

                v.findViewById(R.id.patients_notes).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.view_notes).setVisibility(View.GONE);

                TextView addAttachment = v.findViewById(R.id.add_attachment);
                String btnTitle = "";
                // Outside image and audio modes the add button has an empty title and a click does
                // nothing.
                if (mode == ATTACHMENTS_AUDIO) {
                    btnTitle = "Capture Audio";
                } else if (mode == ATTACHMENTS_IMAGES) {
                    btnTitle = "Capture Image";
                }

                addAttachment.setText(btnTitle);

                addAttachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mode == ATTACHMENTS_AUDIO) {
                            startAudioCapture();
                        } else if (mode == ATTACHMENTS_IMAGES){
                            showImageSourceDialog();
                        }
                    }
                });

                details.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if( isChecked ) {
                            // Each tab finishes this screen without animation and then starts the
                            // target screen. The result given to the caller is the edit-cancel
                            // code, not the tab chosen.
                            setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_CANCEL);
                            finish();
                            overridePendingTransition(0, 0);

                            final Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null);
                            intent.putExtra("Mode", 3);
                            intent.setClass(_this, EditPatientScreen.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_PATIENT);
                        }
                    }
                });

                images.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if( isChecked ) {
                            // Rechecking the tab of the current mode does nothing; the audio tab
                            // below follows the same rule.
                            if( mode != ATTACHMENTS_IMAGES ) {
                                setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_CANCEL);
                                finish();
                                overridePendingTransition(0, 0);

                                final Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null);
                                intent.setClass(_this, AttachmentsScreen.class);
                                intent.putExtra("Mode", ATTACHMENTS_IMAGES);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_PATIENT);
                            }
                        }
                    }
                });

                audio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if( isChecked ) {
                            if( mode != ATTACHMENTS_AUDIO ) {
                                setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_CANCEL);
                                finish();
                                overridePendingTransition(0, 0);

                                final Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null);
                                intent.setClass(_this, AttachmentsScreen.class);
                                intent.putExtra("Mode", ATTACHMENTS_AUDIO);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_PATIENT);
                            }
                        }
                    }
                });

                charges.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if( isChecked ) {
                            // The charges tab stays on this screen; openChargeGroupOrImage decides
                            // whether to prompt for an image first or open the charge screen.
                            openChargeGroupOrImage();
                        }
                    }
                });

                notes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if( isChecked ) {
                            setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_CANCEL);
                            finish();
                            overridePendingTransition(0, 0);

                            final Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null);
                            intent.setClass(_this, NotesScreen.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_PATIENT);
                        }
                    }
                });

            } else if( position > 0 ) {
                v = inflater.inflate(layoutResId, null);

                TextView txt = v.findViewById(R.id.cellLeftView);
                //Do not wrap attaxhment descriptions
                txt.setSingleLine();

                // The label comes from the single attachment or from the first image of a set. For
                // a set of 3 whose first description is "Chest" the text is "Chest (3 Pages)"; a
                // set of 1 shows just "Chest".
                Object o = displayItems.get(position);
                String name = "";

                if (o != null) {
                    if (o instanceof Attachment) {
                        name = ((Attachment)o).getDescription();
                    } else if (o instanceof List) {
                        List attachments = (List) o;
                        if (!attachments.isEmpty()) {
                            Attachment a = (Attachment)attachments.get(0);
                            name = a.getDescription();
                            name += attachments.size() > 1 ? DataHelpers.newBuilderFromString(" (").append(Integer.toString(attachments.size())).append(" Pages)").toString() : "";
                        }
                    }
                }

                txt.setText(name);

                //The delete view Layout
                RelativeLayout delete = v.findViewById(R.id.delete_attachment);
                if( mode == ATTACHMENTS_IMAGES ) {
                    // In image mode the bottom text shows the image tag of the attachment, or of
                    // the first set member, with null shown as empty.
                    txt = v.findViewById(R.id.cellLeftBottomText);

                    Object ob = displayItems.get(position);

                    String tagName = "";

                    if (ob != null) {
                        if (ob instanceof Attachment) {
                            tagName = ((Attachment) ob).getImageTag();
                        } else if (ob instanceof List) {
                            List attachments = (List) ob;
                            if (!attachments.isEmpty()) {
                                Attachment a = (Attachment) attachments.get(0);
                                tagName = a.getImageTag();
                            }
                        }
                    }

                    tagName = tagName == null ? "" : tagName;
                    txt.setVisibility(View.VISIBLE);

                    txt.setText(tagName);
                } else if( mode == ATTACHMENTS_AUDIO ) {
                    // One player is shared by every audio row and created when the first one is
                    // drawn; its listener is set again on each draw, always to this adapter's
                    // callback.
                    if (playerManager == null) {
                        playerManager = new AttachmentPlayerManager();
                    }
                    ConstraintLayout cl = v.findViewById(R.id.player_row_view);

                    View b = cl.findViewById(R.id.trashBtn);
                    // Buttons keep their row position in the tag, so the click handler finds the
                    // item at click time rather than capturing it.
                    b.setTag(position);

                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int pos = (int)view.getTag();
                            confirmRemoveAttachment(getItem(pos));
                        }
                    });

                    TextView audioText = v.findViewById(R.id.cellLeftBottomText);
                    TextView timeText = v.findViewById(R.id.cellRightTextView);

                    //Populate duration and modified date of audio
                    AttachmentMediaInfoManager.Media mediaInfo = playerManager.getMediaInfo((Attachment)displayItems.get(position));
                    timeText.setText(mediaInfo.getDuration());
                    audioText.setText(mediaInfo.getDate());

                    ImageButton playerPlayPauseBtn = cl.findViewById(R.id.playerPlayPauseBtn);

                    SeekBar songProgressBar = cl.findViewById(R.id.songProgressBar);
                    songProgressBar.setProgress(0);
                    // The bar runs from 0 to 100 and starts empty on every redraw; the progress
                    // callback moves it as a percentage.
                    songProgressBar.setMax(100);

                    songProgressBar.setOnSeekBarChangeListener(new AttachmentSeekListener(this));
                    playerPlayPauseBtn.setTag(position);
                    playerPlayPauseBtn.setOnClickListener(new AttachmentPlayClickListener(this, playerPlayPauseBtn));

                    ImageButton playerSpeakerBtn = v.findViewById(R.id.playback_speaker);
                    playerSpeakerBtn.setImageResource(speakerOn ? R.drawable.playback_speaker_on : R.drawable.playback_speaker_off);
                    playerSpeakerBtn.setTag(position);
                    playerSpeakerBtn.setOnClickListener((View current) -> {
                        int sPos = (int) current.getTag();

                        if (speakerOn) {
                            playerSpeakerBtn.setImageResource(R.drawable.playback_speaker_off);
                            speakerOn = false;

                            // Changing the speaker while audio plays restarts playback on the new
                            // stream. The position is read first because resetPlayerRow resets the
                            // player, then the same attachment is reloaded, played and moved back
                            // to the saved position, so it resumes where it was.
                            if (playerManager.isPlaying()) {
                                int pausedSeek = playerManager.getCurrentSeekPosition();
                                resetPlayerRow(sPos);
                                playerManager.setMediaAudioStreamToVoiceCall();
                                playerManager.loadMediaAttachment((Attachment)getItem(sPos));
                                playerManager.play();
                                playerPlayPauseBtn.setImageResource(R.drawable.player_pause);
                                playerManager.seekTo(pausedSeek);
                            }
                        } else {
                            playerSpeakerBtn.setImageResource(R.drawable.playback_speaker_on);
                            speakerOn = true;

                            // Speaker on switches to the music stream using the same capture,
                            // reset, reload and seek steps as above.
                            if (playerManager.isPlaying()) {
                                int pausedSeek = playerManager.getCurrentSeekPosition();
                                resetPlayerRow(sPos);
                                playerManager.setMediaAudioStreamToMusic();
                                playerManager.loadMediaAttachment((Attachment)getItem(sPos));
                                playerManager.play();
                                playerPlayPauseBtn.setImageResource(R.drawable.player_pause);
                                playerManager.seekTo(pausedSeek);
                            }
                        }
                    });

                    playerManager.setPlaybackInfoListener(playerEventCallback);
                }

                // Tagged with its position for the same reason as the trash button; both lead to
                // confirmRemoveAttachment.
                delete.setTag(position);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = (int)view.getTag();
                        confirmRemoveAttachment(getItem(pos));
                    }
                });
            }

            if (v != null) {
                // Puts back the swipe open or closed state the list keeps for this position, since
                // the row view is always new.
                listView.restoreCellState(v, position);
            }
            return v;
        }

        public PlaybackInfoListener.PlayerEventCallback playerEventCallback = new PlaybackInfoListener.PlayerEventCallback() {
            @Override
            public void onProgressPercentageChange(String timeLeftText, String timeRightText, final int progress) {
                // Progress may arrive off the main thread, so the row update runs on the UI thread
                // through a runnable given this adapter and the texts.
                getOuterScreen().runOnUiThread(new PlayerProgressUpdater(AttachmentListAdapter.this, progress, timeLeftText, timeRightText));
            }

            @Override
            public void onDurationChanged(int durationInMS) {
            }

            @Override
            public void onPositionChanged(int positionInMS) {
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onPlaybackCompleted() {
                // When a clip ends, the selected row goes back to its play icon and an empty bar,
                // and the wake lock is released so the screen comes back on.
                resetPlayerRow(getOuterScreen().selectedPosition);
                if (getOuterScreen().wakeLock.isHeld()) {
                    getOuterScreen().wakeLock.release();
                }

            }
        };

        public void resetPlayerRow(int pos) {
            // The row is only found while it is on screen; if it has scrolled away only the player
            // is reset.
            View row = AdapterUtil.getViewByPosition(pos, getOuterScreen().listView);
            if (row != null) {
                ConstraintLayout cl = row.findViewById(R.id.player_row_view);
                ImageButton playerPlayPauseBtn = cl.findViewById(R.id.playerPlayPauseBtn);
                playerPlayPauseBtn.setImageResource(R.drawable.player_play);
                SeekBar progressBar = cl.findViewById(R.id.songProgressBar);
                progressBar.setProgress(0);
            }
            getOuterScreen().playerManager.reset();
        }

        public final AttachmentsScreen getOuterScreen() {
            return AttachmentsScreen.this;
        }

        /**
         * Handles both a single attachment and an image set, in which case the set's first member
         * stands for the set. The selection is stored in attachmentManager before the dialog opens
         * because rpcResultCallback reads it to check the server's delete answer.
         */
        public final void confirmRemoveAttachment(final Object o) {
            if (o == null) {
                return;
            }

            Attachment a = null;
            List attachments = null;

            if (o instanceof Attachment) {
                a = (Attachment) o;
            } else if (o instanceof List) {
                attachments = (List) o;
                if (!attachments.isEmpty()) {
                    a = (Attachment) attachments.get(0);
                }
            }

            attachmentManager.setSelectedAttachment(a);

            if (a != null) {
                final Attachment selectedAttachment = a;
                final List selectedList = attachments;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(_this);
                alertDialog.setMessage("Remove the attachment(s)?")
                        .setCancelable(false)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A single attachment, or an empty list, goes down one path: if
                                // uploaded it is deleted on the server and the outcome arrives in
                                // rpcResultCallback; otherwise it is removed from storage, the
                                // list and the patient at once.
                                if (selectedList == null || selectedList.isEmpty()) {
                                    if (selectedAttachment.isUploadComplete()) {
                                        //If uploaded to the server then delete on server
                                        //Result will be handled by rpcResultCallback
                                        showPleaseWait();
                                        patientHelper.deleteAttachment(selectedAttachment);
                                    } else {
                                        attachmentManager.deleteAttachment(selectedAttachment);
                                        removeFromDisplayItems(selectedAttachment);
                                        patient.getAttachments().remove(selectedAttachment);
                                        //Otherwise delete from device only
                                        asyncRefreshListViewData();
                                    }
                                } else {
                                    // For a set, local-only members are removed at once while
                                    // uploaded ones are queued. Only the first queued member is
                                    // sent to the server and made the selection; the callback
                                    // compares its id and then removes every queued member
                                    // locally.
                                    pendingDeletes.clear();
                                    boolean refreshNeeded = false;
                                    for (Object i : selectedList) {
                                        Attachment a = (Attachment)i;
                                        if (a.isUploadComplete()) {
                                            //If uploaded to the server then delete on server
                                            //Result will be handled by rpcResultCallback
                                            pendingDeletes.add(a);
                                        } else {
                                            //Otherwise delete from device only
                                            attachmentManager.deleteAttachment(a);
                                            removeFromDisplayItems(selectedAttachment);
                                            patient.getAttachments().remove(a);
                                            refreshNeeded = true;
                                        }
                                    }

                                    if (!pendingDeletes.isEmpty()) {
                                        showPleaseWait();
                                        Attachment a = pendingDeletes.get(0);
                                        attachmentManager.setSelectedAttachment(a);
                                        patientHelper.deleteAttachment(a);
                                    }

                                    if (refreshNeeded) {
                                        asyncRefreshListViewData();
                                    }
                                }
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                    alertDialog.show();
            }
            // Any row swiped open is closed whether or not the dialog was shown.
            listView.closeOpenedItems();
        }
    }

    /**
     * Builds the list shown below the header. Specialty attachments are skipped; in image mode
     * image files are kept, grouping those with an image-set tag into one list per tag sorted by
     * set index; in audio mode only audio files are kept; in any other mode the result is empty.
     * The list object for a tag goes into the result the first time the tag is seen, so later
     * members join it in place. Example: A(tag x, index 2), B(no tag), C(tag x, index 1) gives
     * [[C, A], B].
     */
    public List<Object> filterAttachmentsForMode(List<Attachment> attachments) {
        List<Object> filtered = new ArrayList<>();
        HashMap<String, List<Attachment>> imageSets = new HashMap<>();

        for (Attachment a : attachments) {
            if (a instanceof SpecialtyAttachment) {
                continue;
            }

            if (this.mode == ATTACHMENTS_IMAGES &&
                    (StringUtil.isSame(a.getFileSuffix(), Constants.DEFAULT_CAPTURE_IMAGE_FORMAT) ||
                            StringUtil.isSame(a.getFileSuffix(), Constants.ALTERNATIVE_CAPTURE_IMAGE_FORMAT))) {
                if (StringUtils.isNotBlank(a.getImageSetTag())) {
                    List<Attachment> imageSet = imageSets.get(a.getImageSetTag());
                    if (imageSet != null) {
                        imageSet.add(a);
                        // The set is resorted after every addition, so the order by index holds
                        // however the input is ordered.
                        Collections.sort(imageSet, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                Attachment a1 = (Attachment) o1;
                                Attachment a2 = (Attachment) o2;
                                return a1.getImageSetIndex().compareTo(a2.getImageSetIndex());
                            }
                        });
                    } else {
                        imageSet = new ArrayList<>();
                        imageSet.add(a);
                        imageSets.put(a.getImageSetTag(), imageSet);
                        filtered.add(imageSet);
                    }
                } else {
                    filtered.add(a);
                }
            } else if (this.mode == ATTACHMENTS_AUDIO &&
                    StringUtil.isSame(a.getFileSuffix(), Constants.DEFAULT_CAPTURE_AUDIO_FORMAT)) {
                filtered.add(a);
            }
        }

        return filtered;
    }

    public final void startAudioCapture() {
        final Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null);
        intent.setClass(_this, AudioCapture.class);
        intent.putExtra("Mode", AudioCapture.RECORD_MODE);
        // The result comes back as the audio request code, which onActivityResult uses to queue
        // upload and reload the list.
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_AUDIO);
    }

    public final void launchCamera() {
        // Without camera or storage permission the state is set to 3 and the method returns
        // without launching.
        if (!permissionUtil.hasPermissionToAccessCamera(this)) {
            this.imageRequestState = 3;
            return;
        }
        if (!permissionUtil.hasPermissionToReadExternalStorage(this)) {
            this.imageRequestState = 3;
            return;
        }

        try {
            File f = new File(SettingsManager.getTempCameraImagePath(this));
            // Removing the old temp file lets onActivityResult tell from the file's presence
            // whether this capture produced an image.
            if (f.exists()) {
                f.delete();
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes through a FileProvider content URI whose authority is the
            // package name plus ".provider"; the read and write flags grant it access to that URI.
            Uri uri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", f);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            // Any failure, from the path through to starting the activity, leaves the request idle
            // and tells the user.
            e.printStackTrace();
            displayInfo("Unable to launch camera.");
            this.imageRequestState = 0;
        }
    }

    public final void openChargeGroupOrImage() {
        // When the current patient needs a new image, state 2 is set and a prompt is shown: one
        // button returns the state to 0, the other opens the image source dialog. The list is
        // redrawn so the header is rebuilt with the mode's tab checked instead of charges.
        if (PatientsScreen.currentPatientRequiresNewImage()) {
            this.imageRequestState = 2;
            PatientsScreen.promptForForcedImage(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            imageRequestState = 0;
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showImageSourceDialog();
                        }
                    });
            this.refreshListView();
        } else {
            final Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null);
            intent.setClass(_this, ChargeGroupScreen.class);

            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_CHARGE_GROUP);
        }
    }

    public final void launchImagePicker() {
        if (!permissionUtil.hasPermissionToReadExternalStorage(this)) {
            // Without storage permission the state is set to 4 and nothing is launched.
            this.imageRequestState = 4;
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Only one image may be picked, since onActivityResult reads a single URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult( Intent.createChooser(intent, "Select Picture"), ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY);
    }

    /**
     * Starts at most one download per call: the first member that isn't complete is reset and
     * requested, then the method returns. Only when every member is complete does it open the
     * whole set. Example: for a set of 3 where only the second is missing, the call fetches the
     * second and opens nothing.
     */
    public final void downloadPendingAttachments() {
        for (Attachment a : pendingDownloads) {
            if (!a.isDownloadComplete()) {
                a.resetForDownload();
                loadRemoteAttachment(a);
                return;
            }
        }
        this.showImages();
    }

    public void loadRemoteAttachment(Attachment attachment) {
        if (this.isOnline()) {
            // Online, the download starts with a full-scale progress bar and state 1; offline, the
            // sync engine is told not to send now, the state goes back to idle and the user is
            // told to retry.
            SyncEngine.setSendAttachmentsNow(true);

            showProgressBar(Constants.PROGRESS_BAR_MAX_VALUE);
            this.patientHelper.getAttachment(attachment);
            this.imageRequestState = 1;
        } else {
            SyncEngine.setSendAttachmentsNow(false);
            this.imageRequestState = 0;

            this.hidePleaseWait();
            this.hideProgressBar();
            this.displayInfo("Could not load attachment from server at this time. Please try again later.");
        }
    }

    @Override
    public void rpcResultCallback(String method, String response, RpcErrorStatus errorStatus, Map result) {
        // On failure the error is shown, and a failed download also posts a refresh so the pending
        // request can react; other failures only show the message.
        if( ! errorStatus.isSuccess() ) {
            this.displayAsyncMessage(errorStatus.getMessage());

            if (method.equals("getBinaryObject")) {
                this.postRefresh();
            }
            return;
        }

        String status = "";
        if( result != null ) {
            // A missing result map ends the callback with no effect.
            status = (String)result.get("ResultStatus");
        } else {
            return;
        }

        if (status.equals("S_OK")) {
            if (method.equals("getBinaryObject")) {
                Attachment a = attachmentManager.getSelectedAttachment();

                // Downloads arrive in packets, so this callback can run many times for one
                // attachment; each time the bar moves to the attachment's packet progress, and the
                // remaining steps run only once the last packet is in.
                this.asyncIncrementProgressBar(a.getPacketProgress(), "Please wait...");

                if (a.isDownloadComplete()) {
                    // Ordinary attachments are saved, while specialty ones are decompressed and
                    // only their status is saved; either way the bar is filled and a refresh is
                    // posted.
                    if (!(a instanceof SpecialtyAttachment)) {
                        //No need to save Specialty Attachments
                        attachmentManager.saveOrUpdateAttachment(a);
                    } else {
                        //Still need to decompress the file
                        specialtyManager.decompressSpecialty((SpecialtyAttachment)a);
                        //Also, update the database
                        specialtyManager.saveSpecialtyAttachmentStatus((SpecialtyAttachment)a);
                    }
                    this.asyncIncrementProgressBar(Constants.PROGRESS_BAR_MAX_VALUE, "Please wait...");
                    this.postRefresh();
                }
            } else if (method.equals("deleteBinaryObject")) {
                this.asyncHidePleaseWait();
                Attachment a = attachmentManager.getSelectedAttachment();

                String objectId = (String) result.get("ObjectID");

                // The delete applies only if the returned ObjectID matches the selected
                // attachment's server key as a string; a missing or different id shows an error
                // and nothing is removed.
                if( objectId != null && objectId.equals(a.getServerAttachmentKey().toString())) {
                    attachmentManager.deleteAttachment(a);
                    removeFromDisplayItems(a);

                    patient.getAttachments().remove(a);

                    // Queued set members from confirmRemoveAttachment are removed locally along
                    // with the selected one, and the queue is cleared.
                    if (!this.pendingDeletes.isEmpty()) {
                        for (Attachment ap : this.pendingDeletes) {
                            attachmentManager.deleteAttachment(ap);
                            removeFromDisplayItems(a);
                            patient.getAttachments().remove(ap);
                        }
                        this.pendingDeletes.clear();
                    }

                    asyncRefreshListViewData();
                } else {
                    this.asyncDisplayInfo("Unable to delete Attachment. Please try again later!");
                }
            }
        }
    }

    /**
     * A single attachment, or a set of one, is opened directly when downloaded or else downloaded
     * first. A set of two or more goes to pendingDownloads and through downloadPendingAttachments.
     * Both paths store the first attachment as the selection and clear the multi-selection.
     */
    public void showAttachment(Object source) {
        if (source == null) {
            return;
        }

        Attachment a = null;
        List attachments = null;
        if (source instanceof Attachment) {
            a = (Attachment) source;
        } else if (source instanceof List) {
            List items = (List) source;
            if (!items.isEmpty()) {
                a = (Attachment) items.get(0);
                attachments = items.size() > 1 ? items : null;
            }
        }

        if (a == null && attachments == null) {
            return;
        }

        attachmentManager.setSelectedAttachment(a);
        attachmentManager.setSelectedAttachments(null);

        // Cleared on every open so members of an earlier set aren't mixed into this one.
        pendingDownloads.clear();
        if (attachments == null || attachments.size() <= 1) {
            if (!a.isDownloadComplete()) {
                a.resetForDownload();
                loadRemoteAttachment(a);
            } else {
                showImage();
            }
        } else {
            pendingDownloads.addAll(attachments);
            downloadPendingAttachments();
        }
    }

    /**
     * Dispatches on the file suffix of the stored selection: images open the image screen, audio
     * is loaded into the player and the selected row's player is shown, other formats show a
     * message, and specialty attachments do nothing.
     */
    public void showImage() {
        Attachment a = attachmentManager.getSelectedAttachment();
        attachmentManager.setSelectedAttachments(null);
        if (!(a instanceof SpecialtyAttachment)) {
            if (StringUtil.isSame(a.getFileSuffix(), Constants.DEFAULT_CAPTURE_IMAGE_FORMAT) ||
                    StringUtil.isSame(a.getFileSuffix(), Constants.ALTERNATIVE_CAPTURE_IMAGE_FORMAT)) {
                final Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null);
                intent.setClass(_this, ImageAttachmentScreen.class);

                startActivity(intent);
            } else if (StringUtil.isSame(a.getFileSuffix(), Constants.DEFAULT_CAPTURE_AUDIO_FORMAT)) {
                ((AttachmentListAdapter)this.listView.getAdapter()).resetPlayerRow(previousPosition);
                // The player is paused, released and loaded with the new clip before the row views
                // are switched.
                playerManager.pause();
                playerManager.release();
                playerManager.loadMediaAttachment(a);
                AttachmentListAdapter adapter = ((AttachmentListAdapter)this.listView.getAdapter());
                // The previous row's player is hidden only when it differs from the new one, so
                // clicking the same row twice leaves its player visible.
                if (adapter.getOuterScreen().previousPosition != -1 && adapter.getOuterScreen().selectedPosition != adapter.getOuterScreen().previousPosition) {
                    View row = AdapterUtil.getViewByPosition(adapter.getOuterScreen().previousPosition, adapter.getOuterScreen().listView);
                    if (row != null) {
                        ConstraintLayout cl = row.findViewById(R.id.player_row_view);
                        cl.setVisibility(View.GONE);
                    }
                }
                adapter = ((AttachmentListAdapter)this.listView.getAdapter());
                if (adapter.getOuterScreen().selectedPosition != -1) {
                    View row = AdapterUtil.getViewByPosition(adapter.getOuterScreen().selectedPosition, adapter.getOuterScreen().listView);
                    if (row != null) {
                        ConstraintLayout cl = row.findViewById(R.id.player_row_view);
                        cl.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                displayInfo("Attachment file format is unsupported.");
            }
        }
    }

    /**
     * Opens the whole set: the first member becomes the selection and the full list the
     * multi-selection. Only the first member's suffix is checked. The list must not be empty.
     */
    public void showImages() {
        Attachment a = pendingDownloads.get(0);

        attachmentManager.setSelectedAttachment(a);
        attachmentManager.setSelectedAttachments(pendingDownloads);

        if (StringUtil.isSame(a.getFileSuffix(), Constants.DEFAULT_CAPTURE_IMAGE_FORMAT)
                || StringUtil.isSame(a.getFileSuffix(), Constants.ALTERNATIVE_CAPTURE_IMAGE_FORMAT)) {
            final Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null);
            intent.setClass(_this, ImageAttachmentScreen.class);

            startActivity(intent);
        } else {
            displayInfo("Attachment file format is unsupported.");
        }
    }

    public final void postRefresh() {
        Handler h = this.getHandler();
        // The refresh runnable is posted to the handler rather than run at once, so it runs after
        // the current callback returns.
        h.post(new AttachmentsRefreshRunnable(this));
    }

    public final void showImageSourceDialog(){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Select Image Source").setCancelable(false);

        builder.setItems(new CharSequence[] {"Camera", "Photo Gallery", "Cancel"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Item indexes follow the array above: 0 is the camera, 1 the gallery, 2 cancels
                // and resets the request state.
                switch(which){
                    case 0:
                        launchCamera();
                        break;
                    case 1:
                        launchImagePicker();
                        break;
                    case 2:
                        imageRequestState = 0;
                        break;
                }
            }
        });

        builder.create().show();
    }

    /**
     * Every preview returns under the preview request code, so onActivityResult can reload, retake
     * from the camera or pick again from the gallery.
     */
    public final void openImagePreview(String image, boolean chatView, boolean gallery, boolean skipConfirmation) {
        final Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null);
        intent.setClass(_this, ImagePreview.class);
        intent.putExtra("image", image);
        intent.putExtra("ChatterMode", chatView);
        intent.putExtra("Gallery", gallery);
        intent.putExtra("SkipConfirmation", skipConfirmation);

        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_IMAGE_PREVIEW);
    }

    /**
     * Removes the attachment from the list, or the image set that contains it.
     */
    public final void removeFromDisplayItems(Attachment attachment) {
        // A single attachment is removed directly. Otherwise the first image set that contains it
        // is removed as a whole; for example, removing B from [[A, B], C] leaves [C]. Nothing
        // changes if it isn't found.
        if (this.displayItems.contains(attachment)) {
            this.displayItems.remove(attachment);
        } else {
            List matched = null;
            for (Object o : this.displayItems) {
                if (o instanceof List) {
                    List<Attachment> set = (List) o;
                    if (set.contains(attachment)) {
                       matched = set;
                       break;
                    }
                }
            }

            if (matched != null) {
                this.displayItems.remove(matched);
            }
        }
    }
}
