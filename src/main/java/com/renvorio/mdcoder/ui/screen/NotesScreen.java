/*
 * Shows the current patient's notes in a swipe list and lets the user view, edit, create and
 * delete them. The first row is a header with tabs and a "Create Document" button. Tapping a row
 * or the button opens PatientDocumentScreen. Its result either updates selectedNote or creates a
 * new note, which is saved through patientManager and, when online, sent through patientHelper.
 * Deletion removes the note locally and queues its id as a soft delete; rpcResultCallback reports
 * a server delete that removed nothing. The charges tab opens ChargeGroupScreen unless the patient
 * needs a new image, in which case pendingImageAction tracks a camera or gallery flow through
 * ImagePreview.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.ui.handlers.NotesRefreshRunnable;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.model.Note;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.NotesUtil;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.BigVector;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NotesScreen extends GpsAwareScreen{

	/**
	 * The list shown by this screen; its adapter is the NotesAdapter set in onCreate.
	 */
	public SwipeListView attachmentList = null;
	/**
	 * The note being viewed or edited. While it is null, the next saved document becomes a new
	 * note. It is set on a row tap and cleared by "Create Document" and after an update is saved.
	 */
	public Note selectedNote = null;
	public Patient patient = null;
	public PatientHelper patientHelper = null;
	/**
	 * Backs the adapter. Index 0 is an empty placeholder Note drawn as the header, and real notes
	 * start at index 1. Creates and deletes change both this list and patient.getPatientNotes().
	 */
	public ArrayList<Note> notes = null;
	/**
	 * Image flow state: 0 none, 1 forced image prompt shown, 2 camera waiting for permission, 3
	 * gallery waiting for permission. Every cancel or failure path resets it to 0.
	 */
	public int pendingImageAction = 0;
	
	public final void postRefresh() {
		// Runs NotesRefreshRunnable later through the screen's handler instead of inline.
		getHandler().post(new NotesRefreshRunnable(this));
	}

	public final void showImageSourceDialog() {
		// The dialog is not cancelable, so the user must pick an item. Only "Cancel" ends the
		// flow.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Select Image Source").setCancelable(false);

		dialog.setItems(new CharSequence[]{ "Camera", "Photo Gallery", "Cancel" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// item is the index into the array above: 0 Camera, 1 Photo Gallery, 2 Cancel.
				switch (item) {
					case 0:
						invokeLaunchCamera(NotesScreen.this);
						break;
					case 1:
						invokePickGalleryImage(NotesScreen.this);
						break;
					case 2:
						pendingImageAction = 0;
						break;
				}
			}
		});
		dialog.create().show();
	}

	public final void launchCamera() {
		// Without permission it returns with state 2 and launches nothing.
		// onRequestPermissionsResult posts a refresh if the permission is granted.
		if (!permissionUtil.hasPermissionToAccessCamera(this)) {
			pendingImageAction = 2;
			return;
		}
		if (!permissionUtil.hasPermissionToReadExternalStorage(this)) {
			pendingImageAction = 2;
			return;
		}
		try {
			String cacheFile = SettingsManager.getTempCameraImagePath(this);
			File file = new File(cacheFile);
			// The old capture is deleted, so the existence check in onActivityResult only passes
			// for a file written by this capture.
			if (file.exists()) file.delete();

			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The authority is the package name plus ".provider". If no FileProvider matches it,
			// getUriForFile throws and the catch below reports the failure.
			String providerPath = this.getApplicationContext().getPackageName() + ".provider";
			Uri locationUri = FileProvider.getUriForFile(this, providerPath, file);
			// The camera app writes into this file through the content URI, so it needs the write
			// grant as well as the read grant.
			cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, locationUri);
			startActivityForResult(cameraIntent, ActivityDataManager.REQUEST_CODE_CAMERA);
		}
		catch (Exception ex) {
			// Any failure here, including the provider lookup, ends the image flow.
			displayInfo("Unable to launch camera.");
			pendingImageAction = 0;
		}
	}

	public final void handleNewImageRequirement() {
		// When a new image is required, the prompt is shown instead of the charge screen. Its
		// first listener abandons the flow and its second opens the image source dialog.
		if (PatientsScreen.currentPatientRequiresNewImage()) {
			pendingImageAction = 1;
			PatientsScreen.promptForForcedImage(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pendingImageAction = 0;
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					invokeShowImageSourceDialog(NotesScreen.this);
				}
			});
			refreshListView();
		}
		else {
			// The charge screen's result comes back as REQUEST_CODE_CHARGE_GROUP.
			Intent i = new Intent(Intent.ACTION_EDIT, null);
			i.setClass(_this, ChargeGroupScreen.class);
			startActivityForResult(i, ActivityDataManager.REQUEST_CODE_CHARGE_GROUP);
		}
	}

	public final void pickGalleryImage() {
		// Without read permission it records state 3 and returns.
		if (!permissionUtil.hasPermissionToReadExternalStorage(this)) {
			pendingImageAction = 3;
			return;
		}
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		// The chooser wraps the pick intent. The result still returns as
		// REQUEST_CODE_SHOW_IMAGE_GALLERY.
		startActivityForResult(Intent.createChooser(i, "Select Picture"), ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == ActivityDataManager.REQUEST_CODE_CHARGE_GROUP) {
			// RESULT_CODE_SHOW_PATIENT_LIST from the charge screen is passed on to this screen's
			// caller, so both screens close.
			if (resultCode == ActivityDataManager.RESULT_CODE_SHOW_PATIENT_LIST) {
				this.setResult(ActivityDataManager.RESULT_CODE_SHOW_PATIENT_LIST);
				this.finish();
			}
			else {
				refreshListView();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_DOCUMENT_EDIT) {
			// Cleared for every result, including back (RESULT_DOCUMENT_EDIT_CANCEL), which leaves
			// selectedNote as it was.
			ActivityDataManager.setSelectedObject(null);
			if (resultCode == ActivityDataManager.RESULT_DOCUMENT_EDIT_OK) {
				// An OK result from PatientDocumentScreen.onSave carries the edited text in
				// "noteString".
				Bundle bundle = data.getExtras();
				String note = bundle.getString("noteString");
				
				// A non-null selectedNote means the tapped note is being edited. It is updated in
				// place, flagged for cache and remote update, and stamped with the modifier.
				if (selectedNote != null) {
					selectedNote.setNote(note);
					selectedNote.setCacheChanged(true);
					selectedNote.setUpdateRemote(true);
					selectedNote.setModifiedBy(settingsManager.getOwnerPhysician());
					selectedNote.setModifiedOn(new Date());
					patientManager.saveNote(selectedNote, selectedNote.getUniqueId());
					
					// When offline, the note is only stored locally, with updateRemote set.
					if (this.isOnline()) {
						BigVector handoffs = new BigVector();
						handoffs.add(selectedNote);
						this.patientHelper.saveOrUpdateNotes(handoffs);
					}
					
					// Cleared so that a later save without a row tap creates a new note.
					selectedNote = null;
				}
				else {
					// A new note gets a fresh id, and its created and modified fields share the
					// one timestamp d.
					Note n = new Note();
					n.setUniqueId(Note.getNoteId());
					n.setNote(note);
					n.setCacheChanged(true);
					n.setUpdateRemote(true);
					Date d = new Date();
					n.setCreatedBy(settingsManager.getOwnerPhysician());
					n.setCreatedOn(d);
					n.setModifiedBy(settingsManager.getOwnerPhysician());
					n.setModifiedOn(d);
					n.setPatientId(patient.getPatientId());
					
					this.patientManager.saveNote(n, n.getUniqueId());
					this.patient.getPatientNotes().add(n);
					// Inserted at index 1, right below the header placeholder, so it shows as the
					// first note row.
					notes.add(1, n);
					
					if (this.isOnline()) {
						BigVector documents = new BigVector();
						documents.add(n);
						this.patientHelper.saveOrUpdateNotes(documents);
					}
				}
				refreshListViewData();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_CAMERA) {
			if (resultCode == RESULT_OK) {
				String cameraImagePath = SettingsManager.getTempCameraImagePath(this);
				// An empty path, or a camera that reports OK but wrote no file, ends the flow with
				// an error.
				if (!StringUtils.isEmpty(cameraImagePath) && (new File(cameraImagePath)).exists()) {
					// Camera images pass SkipConfirmation true. Gallery images pass Gallery true
					// with SkipConfirmation false.
					openImagePreview(cameraImagePath, false, false, true);
				}
				else {
					asyncDisplayInfo("Error retrieving image from camera.");
					pendingImageAction = 0;
				}
			}
			else {
				pendingImageAction = 0;
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY) {
			String imageFilePath = null;
			if (resultCode == RESULT_OK && data != null) {
				try {
					Uri selectedImage = data.getData();
					// The file path is read from the MediaStore DATA column of the picked URI.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					try {
						// A null cursor throws here; the finally block skips close and the catch
						// reports an import failure.
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						imageFilePath = cursor.getString(columnIndex);
						openImagePreview(imageFilePath, false, true, false);
					}
					finally {
						if (cursor != null) cursor.close();
					}
				}
				catch (Exception ex) {
					displayInfo("Failed to import image.");
					pendingImageAction = 0;
				}
			}
			else {
				pendingImageAction = 0;
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_IMAGE_PREVIEW) {
			if (resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_DONE) {
				// A refresh is posted only while an image flow is still open.
				if (pendingImageAction != 0) {
					postRefresh();
				}
			}
			else if (resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_RETAKE) {
				// A retake reopens the camera with the same permission checks. The gallery retake
				// below does the same for the gallery.
				launchCamera();
			}
			else if (resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_RETAKE_GALLERY) {
				pickGalleryImage();
			}
			else {
				// Any other preview result ends the flow.
				pendingImageAction = 0;
			}
		}
	}
	
	/**
	 * Reads the outer notes list directly, so changes to it show only after refreshListViewData or
	 * refreshListView. Position 0 is the header and every other position is a note row.
	 */
	public class NotesAdapter extends ArrayAdapter {

		public NotesAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = LayoutInflater.from(context);
		}

		public LayoutInflater inflater;

		@Override
		public int getCount() {
			return notes.size();
		}

		@Override
		public Object getItem(int position) {
			return notes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the row position.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// At position 0 this is the placeholder note, which the header branch never reads.
			final Note note = notes.get(position);

			if(position == 0) {
				// Every call inflates a fresh view; convertView is not reused.
				convertView = inflater.inflate(R.layout.patient_details_header, null);
				SegmentedRadioGroup segmentedItems = (SegmentedRadioGroup) convertView.findViewById(R.id.segmented_patient_action);
				RadioButton details = (RadioButton) convertView.findViewById(R.id.patient_view_details_button);
				RadioButton images = (RadioButton) convertView.findViewById(R.id.patient_view_images_button);
				RadioButton audio = (RadioButton) convertView.findViewById(R.id.patient_view_audio_button);
				RadioButton charges = (RadioButton) convertView.findViewById(R.id.patient_view_charges_button);
				// Inside this block, notes names this radio button and hides the list field.
				RadioButton notes = (RadioButton) convertView.findViewById(R.id.patient_view_notes_button);

				// Marks the notes tab as the current one.
				segmentedItems.check(R.id.patient_view_notes_button);
				View viewNotes = convertView.findViewById(R.id.patients_notes);
				viewNotes.setVisibility(View.INVISIBLE);
				viewNotes = convertView.findViewById(R.id.view_notes);
				viewNotes.setVisibility(View.GONE);
				TextView views = (TextView) convertView.findViewById(R.id.add_attachment);
				views.setText("Create Document");
				views.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cleared so that the save result creates a new note instead of updating
						// one.
						selectedNote = null;

						Intent i = new Intent(Intent.ACTION_EDIT, null);
						// Sent as the string "false" because PatientDocumentScreen compares it as
						// text.
						i.putExtra("ReadOnly", "false");
						i.setClass(_this, PatientDocumentScreen.class);
						i.putExtra("noteType", PatientDocumentScreen.NOTE_TYPE_DOCUMENT);
						startActivityForResult(i, ActivityDataManager.REQUEST_DOCUMENT_EDIT);
					}
				});
				details.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// Details, images and audio each finish this screen with
							// RESULT_CODE_EDIT_PATIENT_CANCEL and no animation, then start their
							// screen. They open EditPatientScreen in Mode 3, or AttachmentsScreen
							// in Mode 1 or Mode 2.
							setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_CANCEL);
							finish();
							overridePendingTransition(0, 0);
							Intent i = new Intent(Intent.ACTION_EDIT, null);
							i.putExtra("Mode", 3);
							i.setClass(_this, EditPatientScreen.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(i, ActivityDataManager.REQUEST_CODE_EDIT_PATIENT);
						}
					}
				});

				images.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_CANCEL);
							finish();
							overridePendingTransition(0, 0);
							Intent i = new Intent(Intent.ACTION_EDIT, null);
							i.setClass(_this, AttachmentsScreen.class);
							i.putExtra("Mode", 1);
							i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(i, ActivityDataManager.REQUEST_CODE_EDIT_PATIENT);
						}
					}
				});
				audio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_CANCEL);
							finish();
							overridePendingTransition(0, 0);
							Intent i = new Intent(Intent.ACTION_EDIT, null);
							i.setClass(_this, AttachmentsScreen.class);
							i.putExtra("Mode", 2);
							i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(i, ActivityDataManager.REQUEST_CODE_EDIT_PATIENT);
						}
					}
				});
				charges.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// The charges tab goes through handleNewImageRequirement, which may
							// prompt for an image first.
							invokeNewImageCheck(NotesScreen.this);
						}
					}
				});
				notes.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
					// The notes tab is the current screen, so checking it does nothing.
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					}
				});

			}
			else if(position > 0) {
				convertView = inflater.inflate(R.layout.attachment_details_item, null);

				TextView mainText = (TextView) convertView.findViewById(R.id.cellLeftView);
				mainText.setSingleLine();
				TextView hint = (TextView) convertView.findViewById(R.id.cellLeftBottomText);
				hint.setVisibility(View.VISIBLE);
				hint.setTextColor(getResources().getColor(R.color.parent_list_item_grey));
				hint.setSingleLine();

				String leftMain = note.getNote();
				// The hint reads as the creator, " : ", then the creation date in MM/dd/yyyy.
				String leftHint = note.getCreatedBy() + " : " + DateUtil.convertDateToString("MM/dd/yyyy", note.getCreatedOn());

				mainText.setText(leftMain);
				hint.setText(leftHint);

				RelativeLayout deleteNote = (RelativeLayout) convertView.findViewById(R.id.delete_attachment);
				// The row position is kept in the tag so the click handler can look up the note.
				deleteNote.setTag(position);
				deleteNote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final int pos = (Integer) v.getTag();
						final Note n = (Note) getItem(pos);
						if (n == null) {
							return;
						}

						// Open swipe rows are closed before the confirmation appears.
						attachmentList.closeOpenedItems();
						AlertDialog.Builder dialog = new AlertDialog.Builder(_this);
						dialog.setMessage("Please confirm, are you sure you want to remove the document?").setCancelable(false);
						dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface param1DialogInterface, int param1Int) {

								// The note is deleted locally, removed from both lists and the
								// view refreshed. Then its id is queued as a soft delete, which is
								// sent now only when online.
								patientManager.deleteNote(n);
								patient.getPatientNotes().remove(n);
								notes.remove(n);

								refreshListViewData();

								NotesUtil.queueSoftDeletedNotes(n.getUniqueId());
								if (isOnline()) {
									patientHelper.sendSoftDeletedNotes();
								}
							}
						}); dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface param1DialogInterface, int param1Int) {

							}
						}); dialog.show();
					}
				});
			}
			// Reapplies this row's swipe state to the freshly inflated view.
			attachmentList.restoreCellState(convertView, position);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}
	}

	public void refreshListView() {
		// Redraws the visible rows without signalling a data change. refreshListViewData sends
		// notifyDataSetInvalidated instead.
		attachmentList.invalidateViews();
	}

	public void refreshListViewData() {
		ArrayAdapter listAdapter = (NotesAdapter) attachmentList.getAdapter();
		if (listAdapter != null) listAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void rpcResultCallback(String methodName, String message, RpcErrorStatus errorStatus, Map results) {
		// A failed call shows its message and nothing else.
		if (!errorStatus.isSuccess()) {
			displayAsyncMessage(errorStatus.getMessage());
			return;
		}
		else {
			if (results != null) {
				String status = (String) results.get("ResultStatus");
				// Only the soft-delete call is checked. S_OK with an empty or missing ObjectIds
				// list means nothing was deleted, and the user is told so.
				if (status.equals("S_OK")) {
					if (methodName.equals("saveOrUpdateSoftDeletedObjectsByKeys")) {
						List ids = (List) results.get("ObjectIds");
						if (ids == null || ids.isEmpty()) {
							asyncDisplayInfo("Unable to delete document. Please try again later!");
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntent().getExtras();
		patientHelper = new PatientHelper(this, this, loginHelper);
		patient = this.patientManager.getCurrentPatient();

		notes = new ArrayList<Note>();
		// The placeholder at index 0 becomes the header row.
		notes.add(new Note());
		selectedNote = null;
		// getCurrentPatient must return a patient here, since its notes and name are read without
		// a check.
		notes.addAll(patient.getPatientNotes());

		View attachView = LayoutInflater.from(this).inflate(R.layout.patient_attachment_details_activity, null);

		attachmentList = (SwipeListView) attachView.findViewById(android.R.id.list);
		attachmentList.setItemsCanFocus(true);
		// The layout id passed to the adapter is not used by getView, which inflates its own
		// layouts.
		attachmentList.setAdapter(new NotesAdapter(this, R.layout.attachment_details_item));
		setTitle(patient.getFirstName() + " " + patient.getLastName());

		setContentView(attachView);

		attachmentList.setFocusable(true);
		attachmentList.setFocusableInTouchMode(true);
		attachmentList.setTextFilterEnabled(true);
		attachmentList.setFastScrollEnabled(true);
		attachmentList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// This overrides the earlier setItemsCanFocus(true), so rows end up not focusable.
		attachmentList.setItemsCanFocus(false);
		attachmentList.setSwipeListViewListener(new BaseSwipeListViewListener() {
			public void onClickFrontView(int position) {
				super.onClickFrontView(position);

				// The tapped note is also stored as the shared selected object, which
				// onActivityResult clears on every document result.
				activityDataManager.setSelectedObject(attachmentList.getItemAtPosition(position));
				selectedNote = (Note) attachmentList.getItemAtPosition(position);
				Intent i = new Intent(Intent.ACTION_EDIT, null);
				// The note opens read-only with its text; the document screen offers an edit
				// action.
				i.putExtra("ReadOnly", "true");
				i.putExtra("noteString", selectedNote.getNote());
				i.putExtra("noteType", PatientDocumentScreen.NOTE_TYPE_DOCUMENT);
				i.setClass(_this, PatientDocumentScreen.class);
				startActivityForResult(i, ActivityDataManager.REQUEST_DOCUMENT_EDIT);

			}

			public int onChangeSwipeMode(int position) {
				return 2;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_action_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes go to the base class. For the common code, a grant posts a refresh,
		// and a denial or empty result ends the image flow.
		if (requestCode != ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else {
			// An interrupted request delivers empty results
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				postRefresh();
			}
			else {
				pendingImageAction = 0;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public static void invokeNewImageCheck(NotesScreen instance) {
		// The static helpers below only forward to the given instance, for use from the anonymous
		// listeners.
		instance.handleNewImageRequirement();
	}

	public static void invokeLaunchCamera(NotesScreen instance) {
		instance.launchCamera();
	}

	public static void invokePickGalleryImage(NotesScreen instance) {
		instance.pickGalleryImage();
	}

	public static void invokeShowImageSourceDialog(NotesScreen instance) {
		instance.showImageSourceDialog();
	}
	
	/**
	 * Every preview result returns as request REQUEST_CODE_IMAGE_PREVIEW, handled in onActivityResult.
	 */
	public final void openImagePreview(String capturedImagePath, boolean isChatter, boolean isGallery, boolean ignoreCheckmark) {
		Intent i = new Intent(Intent.ACTION_EDIT, null);
		i.setClass(_this, ImagePreview.class);
		i.putExtra("image", capturedImagePath);
		i.putExtra("ChatterMode", isChatter);
		i.putExtra("Gallery", isGallery);
		i.putExtra("SkipConfirmation", ignoreCheckmark);
		startActivityForResult(i, ActivityDataManager.REQUEST_CODE_IMAGE_PREVIEW);
	}

}
