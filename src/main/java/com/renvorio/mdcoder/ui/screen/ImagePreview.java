/*
 * Shows a full-screen preview of a camera or gallery image, saves it, uploads it, and offers to
 * capture another. In normal mode the image becomes a patient attachment. In chatter mode it
 * becomes a temp upload file instead. onCreate decodes the path from the intent into imageBytes
 * and the preview. Saving leads to persistCapturedImage, either directly or through the tag dialog
 * callbacks; that method writes the JPEG, then uploadAttachment either starts a send through
 * patientHelper or defers it. rpcResultCallback finishes the send and shows the "Capture another?"
 * prompt, whose Yes starts another capture that onActivityResult loads. The shared state is
 * imageBytes, attachment, imageSetIndex and the static SyncEngine flags.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.AttachmentManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.Note;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TextWithSpinnerDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.SaveUtil;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ImagePreview extends RpcAwareScreen implements TextWithSpinnerDialog.TextWithSpinnerDialogListener {

	public PatientHelper patientHelper;
	/**
	 * JPEG bytes, at quality 70, re-encoded from the last decoded bitmap rather than the file's
	 * own bytes; null when no load has succeeded.
	 */
	public byte[] imageBytes;
	/**
	 * Attachment whose upload is in progress; set after a successful normal-mode save and reset to
	 * null when the upload finishes, fails or is deferred.
	 */
	public Attachment attachment;

	/**
	 * Read from the "ChatterMode" extra; when true, no attachment row is made, no tag dialog is
	 * shown and the image is not downscaled.
	 */
	public boolean chatterMode;
	public boolean galleryMode;
	/**
	 * One-shot flag: onResume saves once, then clears it so later resumes don't save again.
	 */
	public boolean skipConfirmation;

	public ImageView previewView;
	public File tempUploadFile;
	public String noteId;
	/**
	 * Position of the next image within the set tagged by noteId; while it is 0 a save first asks
	 * for a tag.
	 */
	public Long imageSetIndex;
	public String imageDescription;
	public String imageTag;

	/**
	 * Yes starts another capture; No removes any leftover temp camera file (camera mode only) and
	 * finishes with the done result.
	 */
	public DialogInterface.OnClickListener captureDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					launchCaptureFor(ImagePreview.this);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					if(!galleryMode) {
                        final File tmpFile = new File(SettingsManager
                                .getTempCameraImagePath(_this));
                        if(tmpFile.exists()) {
                            tmpFile.delete();
                        }
                    }
					setResult(ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_DONE);
					finish();
					break;
			}
		}
	};

	public static void launchCaptureFor(ImagePreview preview) {
		preview.launchCapture();
	}

	/**
	 * Decodes twice: the first pass reads only the bounds, and the second pass decodes with a
	 * power-of-two sample size. On an IO error or OutOfMemoryError, imageBytes and the preview
	 * keep their previous values.
	 */
	public final void loadImage(String imgPath) {
		Bitmap bitmap = null;

		File imgFile = new File(imgPath);
		InputStream is = null;
		try {
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			boundsOptions.inJustDecodeBounds = true;
			is  = new FileInputStream(imgFile);
			BitmapFactory.decodeStream(is, null, boundsOptions);
			// The bounds pass consumes the stream, so a fresh stream is opened for the real
			// decode.
			is.close();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = calculateInSampleSize(boundsOptions, 3072, 3072);
			is  = new FileInputStream(imgFile);
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		}
		catch (IOException | OutOfMemoryError e) {
			bitmap = null;
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}

		if (bitmap != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
			previewView.setImageBitmap(bitmap);
			imageBytes = bos.toByteArray();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A camera result is used only if the temp file at the configured path exists, and it is
		// saved at once.
		if (requestCode == ActivityDataManager.REQUEST_CODE_CAMERA) {
			if (resultCode == RESULT_OK) {
				String tmpCapturePath = SettingsManager.getTempCameraImagePath(this);

				boolean proceed = false;
				if (!StringUtils.isEmpty(tmpCapturePath)) {
					final File tmpFile = new File(tmpCapturePath);
					if (tmpFile.exists()) {
						loadImage(tmpCapturePath);
						proceed = true;
					}
				}

				if (proceed) {
					// each captured image is persisted when captured as well.
					saveImageClicked(null);
				} else {
					asyncDisplayInfo("Error retrieving image from camera.");
				}
			}
		} else if(requestCode == ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY && resultCode == RESULT_OK && data != null){
			try {
				Uri selectedImage = data.getData();
				String[] filePath = {MediaStore.Images.Media.DATA};
				Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
				String picturePath;
				try {
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePath[0]);
					picturePath = c.getString(columnIndex);
				} finally {
					c.close();
				}
			this.loadImage(picturePath);
			}catch (Exception e){
				this.displayInfo("Failed to import image.");
			}
		}
	}

	@Override
	public void requestedFeatures() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Doubles the sample size while both halved sides divided by it still exceed the request.
	 * Example: 12800x9600 halves to 6400x4800; at size 1 both exceed 3072, so it becomes 2; at 2,
	 * 2400 is not above 3072, so 2 is returned.
	 */
	public final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults for a new set: index 0, the set tag from Note.getNoteId(), description
		// "Facesheet" and an empty tag.
		imageSetIndex = 0L;
		noteId = Note.getNoteId();
		imageDescription = "Facesheet";
		imageTag = "";

		// Inflate the layout
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.image_preview, null);

		previewView = (ImageView) v.findViewById(R.id.image_preview);

		RelativeLayout saveButton = (RelativeLayout) v.findViewById(R.id.save_image);
		RelativeLayout deleteButton = (RelativeLayout) v.findViewById(R.id.delete_image);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getExtras() returns null for an intent without extras, so the launching intent must
		// carry extras.
		chatterMode = extras.getBoolean("ChatterMode", false);
		galleryMode = extras.getBoolean("Gallery", false);
		skipConfirmation = extras.getBoolean("SkipConfirmation", false);

		String fimage = intent.getStringExtra("image");
		// previewView already comes from the inflated view, so the bitmap can be set before
		// setContentView.
		loadImage(fimage);

		new Preview(this);

		patientHelper = new PatientHelper(this, this, loginHelper);
		this.setContentView(v);
	}

	/**
	 * Finishes with a retake result code chosen by mode, so the caller can tell a gallery retake
	 * from a camera retake.
	 */
	public void deleteImageClicked(View v) {
		if(galleryMode){
			setResult(ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_RETAKE_GALLERY);
		}
		else {
			setResult(ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_RETAKE);
		}
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (imageBytes == null) {
			displayInfo("Failed to load image.");
		}
		// Clearing the flag before saving keeps a later resume from saving the same image twice.
		if(skipConfirmation){
			skipConfirmation = false;
			saveImageClicked(null);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		switch (requestCode){
			case ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE:
 			// Only a grant of the first requested permission retries the capture; a denial does
 			// nothing.
 			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
 					launchCapture();
 			}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	public final void scheduleCapturePrompt() {
		// Posts to the screen's handler instead of building the dialog on the caller's thread.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				askCaptureAnotherImageToUser();
			}
		});
	}

	public final void launchCapture() {
		// Returns silently when camera or storage-read permission is missing.
		if(!permissionUtil.hasPermissionToAccessCamera(this)){
			return;
		}

		if(!permissionUtil.hasPermissionToReadExternalStorage(this)){
			return;
		}

		if(!galleryMode) {
			// The old temp file is deleted first, so onActivityResult only finds a file the camera
			// wrote this time.
			final File tmpFile = new File(SettingsManager
					.getTempCameraImagePath(this));
			if (tmpFile.exists()) {
				tmpFile.delete();
			}

			final Intent takePhotoIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			// The FileProvider authority is the package name plus ".provider". The camera writes
			// the full image to this URI, which is the same path onActivityResult reads.
			Uri photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tmpFile);
			takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(takePhotoIntent,
					ActivityDataManager.REQUEST_CODE_CAMERA);
		}else {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			photoPickerIntent.setType("image/*");
			photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY);
		}
	}

	public void askCaptureAnotherImageToUser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_this);
		// Not cancelable, so the user must answer Yes or No and the screen cannot be left in
		// between.
		builder.setMessage("Capture another?")
				.setCancelable(false)
				.setPositiveButton("Yes", captureDialogListener)
				.setNegativeButton("No", captureDialogListener)
				.show();
	}

	public final void persistCapturedImage() {
		// if nothing captured, raise alert
		try {
			// Nothing to save when loading failed.
			if (imageBytes == null) {
				displayInfo("Failed to export image.");
				return ;
			}

			Attachment a = null;
			boolean saveSuccess = false;
			Patient p = null;

			if (!chatterMode) { // not chatterMode, save it on the disk.
				p = patientManager.getCurrentPatient();
				a = AttachmentManager.createAttachmentForPatient(p);
				a.setFileSuffix(Constants.DEFAULT_CAPTURE_IMAGE_FORMAT);
				a.setDownloadComplete(true);
				// The upload flags set here are reset to false by uploadAttachment when the upload
				// cannot start, or by rpcResultCallback on failure.
				a.setUploading(true); // indication that the file should be uploaded to the server
				a.setUploadComplete(true);
				a.setTranscribe(true);
				a.setImageSetTag(noteId);
				a.setImageSetIndex(imageSetIndex);
				a.setImageTag(imageTag);
				// The index advances before the save result is known, so even a failed save skips
				// the tag dialog next time.
				imageSetIndex++;
				if (StringUtils.isNotBlank(imageDescription)) {
					a.setDescription(imageDescription);
				} else {
					// With no description, for example blank dialog text, a timestamped "Untitled
					// Document" title is used.
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					a.setDescription("Untitled Document - " + sdf.format(new Date()));
				}
			}

			// In chatter mode a stays null, so no database row is written.
			if (a != null) {
				saveSuccess = attachmentManager.saveOrUpdateAttachment(a); // save immediately
			}

			if ((a != null) && !saveSuccess) {
				displayInfo("Failed to save image.");
				return;
			}

			String errorMsg = null;
			FileOutputStream fos = null;
			boolean success = false;
			try {
				Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
				final int maxDimensionSize = 3072;

				// resize if necessary; chatter mode images are not resized
				if ( !chatterMode ) {
					Bitmap newBM = null;
					// Scales the longer side down to 3072 and keeps the aspect ratio: 6400x4800
					// gives 3072x2304. A square image fails both tests and keeps its size.
					if (bm.getWidth() > bm.getHeight()) {
						if (bm.getWidth() > maxDimensionSize) {    // landscape
							int newHeight = (int) ((((float) bm.getHeight()) / bm.getWidth()) * maxDimensionSize);
							newBM = Bitmap.createScaledBitmap(bm, maxDimensionSize, newHeight, false);
						}
					} else {
						if (bm.getHeight() > bm.getWidth() && bm.getHeight() > maxDimensionSize) {
							int newWidth = (int) ((((float) bm.getWidth()) / bm.getHeight()) * maxDimensionSize);
							newBM = Bitmap.createScaledBitmap(bm, newWidth, maxDimensionSize, false);
						}
					}

					if (newBM != null) {
						// createScaledBitmap can return its input, so the source is recycled only
						// when a new bitmap came back.
						if (newBM != bm) {
							bm.recycle();
						}
						bm = newBM;
					}
				}

				// if in chatter mode, write the bytes into a temp location and will be sent accordingly
				if (!chatterMode) {
					fos = new FileOutputStream(AttachmentManager.getAttachmentFilePath(a));
				} else {
					// write to a temp file
					tempUploadFile = AppSingleton.getInstance().getImageLoader().getTempUploadFile();
					fos = new FileOutputStream(tempUploadFile);
				}

				bm.compress(Bitmap.CompressFormat.JPEG, 70, fos);
				bm.recycle();
				success = true;
			} catch (FileNotFoundException e) {
				errorMsg = "File Not Found";
			} catch (OutOfMemoryError e) {
				errorMsg = "Out of Memory";
			} catch (RuntimeException e) {
				errorMsg = "Invalid Image";
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						// ignore the close
						e.printStackTrace();
					}
				}
			}

			// okay, we have an out of memory issue, so, we try directly save to the output file
			if ("Out of Memory".equals(errorMsg) && (imageBytes != null)) {
				fos = null;
				try {
					// if in chatter mode, write the bytes into a temp location and will be sent accordingly
					if (!chatterMode) {
						fos = new FileOutputStream(AttachmentManager.getAttachmentFilePath(a));
					} else {
						// write to a temp file
						tempUploadFile = AppSingleton.getInstance().getImageLoader().getTempUploadFile();
						fos = new FileOutputStream(tempUploadFile);
					}

					fos.write(imageBytes);
					success = true;
				} catch (IOException e) {
					errorMsg = "Write Failed";
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							// ignore the close
							e.printStackTrace();
						}
					}
				}
			}

			if (success) { // proceed
				// proceed on to upload
				if (!chatterMode) {
					if (p != null && a != null) {
						p.getAttachments().add(a);
						attachment = a;
						// Each patient flag is changed and saved only if it is not already in the
						// target state.
						if (settingsManager.isAskToAddImageForNewPatients()) {
							if (p.isMarkedAsNew()) {
								p.setMarkedAsNew(false);
								p.setCacheChanged(true);
								SaveUtil.savePatient(p);
							}
						}
						if (settingsManager.isCaptureFacesheetForAllPatients()) {
							if (!p.isCapturedFacesheet()) {
								p.setCapturedFacesheet(true);
								p.setCacheChanged(true);
								SaveUtil.savePatient(p);
							}
						}

						uploadAttachment();
					}
				} else {
					// we're done
					if (tempUploadFile != null) {
						// mark the file as not rotated
						try {
							// The re-encoded JPEG is tagged with orientation "0" before it joins
							// the image loader's working files.
							ExifInterface exif = new ExifInterface(tempUploadFile.getPath());
							exif.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
							exif.saveAttributes();
						} catch (IOException e) {
							e.printStackTrace();
						}
						AppSingleton.getInstance().getImageLoader().addWorkingFile(tempUploadFile);
						askCaptureAnotherImageToUser();
					}
				}
			} else { // failed to saved the image into the disk
				// Rolls back on failure: the saved attachment row in normal mode, or the partial
				// temp file in chatter mode.
				if (!chatterMode) {
					attachmentManager.deleteAttachment(a); // remove the attachment if have been saved to the database
				} else {
					if ((tempUploadFile != null) && tempUploadFile.exists()) {
						tempUploadFile.delete(); // delete the temp file
					}
				}
				displayInfo("Failed to save image." + ((errorMsg != null) ? errorMsg : ""));
			}

		} catch (Exception e) {
			// Any other exception is only logged; the user sees no message.
			Log.e("Exception", "" + e.toString());
		}
	}

	public final void uploadAttachment() {
		Patient p = patientManager.getCurrentPatient();
		// Sends now only if there is an attachment, the patient is not flagged for remote update,
		// the device is online and no other attachment is sending. The SyncEngine flags set here
		// are cleared by rpcResultCallback.
		if (attachment != null && !p.isUpdateRemote() && isOnline() && !SyncEngine.isSendingAttachment()) {
			showPleaseWait("Uploading...");
			SyncEngine.setShowUploadStatus(false);
			SyncEngine.setSendingAttachment(true);
			SyncEngine.setWorkingAttachment(attachment);
			patientHelper.sendPendingAttachment(attachment);
		} else {
			// Deferred: marks the attachment not uploading and incomplete, saves it, drops the
			// reference and still offers another capture.
			if (attachment != null) {
				attachment.setUploading(false);
				attachment.setUploadComplete(false);
				attachmentManager.saveOrUpdateAttachment(attachment);
				attachment = null;
			}
			scheduleCapturePrompt();
		}
	}

	public void saveImageClicked(View v) {
		if (!chatterMode) {
			// The first entry is blank. Both dialog outcomes end in persistCapturedImage via the
			// listener methods.
			if (imageSetIndex <= 0L) { // asks and requires user to enter a tag
				List<String> imageTagList = new ArrayList<String>();
				imageTagList.clear();
				imageTagList.add("");
				imageTagList.add("Facesheet");
				imageTagList.add("Notes");
				imageTagList.add("Insurance");
				imageTagList.add("Lab Results");
				TextWithSpinnerDialog dlg = new TextWithSpinnerDialog(this, this, "New Capture (s)",
						"Facesheet", imageTagList, "");
				dlg.show();
			} else {
				// we proceed with default options
				persistCapturedImage();
			}
		} else {
			persistCapturedImage();
		}
	}

	@Override
	public void rpcResultCallback(final String methodName, final String result, final RpcErrorStatus error, final Map data)
			throws Exception {
		try {
			// Failures are acted on only for "saveOrUpdateBinaryObject". That path resets the
			// upload flags, releases SyncEngine and still prompts for another capture.
			if (!error.isSuccess()) {
				asyncHidePleaseWait();
				final String errorMessage = error.getMessage();
				if (methodName.equals("saveOrUpdateBinaryObject")) {
					// cancel any upload thoughts
					if (attachment != null) {
						attachment.setUploadComplete(false);
						attachment.setUploading(false);
						attachmentManager.saveOrUpdateAttachment(attachment);
						attachment = null;
						SyncEngine.setSendingAttachment(false);
						SyncEngine.setWorkingAttachment(null);
					}
					asyncHidePleaseWait();
					scheduleCapturePrompt();
				}
			} else {
				if (data != null) {
					String resultStatus = (String) data.get("ResultStatus");
					// A missing ResultStatus throws here and is rethrown to the caller.
					if (resultStatus.equals("S_OK")) {
						if (methodName.equals("saveOrUpdateBinaryObject") && attachment != null) {
							// handle the remote
							final String attachKey = (String) data.get("ObjectID");
							if (attachKey != null) {
								// Long.decode accepts decimal, "0x" hex or leading-zero octal
								// text, so "0x1F" becomes 31.
								Long attachmentRemoteKey = Long.decode(attachKey);
								if (attachment != null) {
									if (!attachment.getServerAttachmentKey().equals(attachmentRemoteKey)) {
										attachment.setServerAttachmentKey(attachmentRemoteKey);

										// save the new server key to the database
										attachmentManager.saveOrUpdateAttachment(attachment);
									}
								}
							}

							if (attachment != null) {
								// Only the end-of-file response completes the upload. Until then,
								// attachment stays set and the wait indicator stays shown.
								if (attachment.isEndOfFileForUpload()) {
									attachment.setUploadComplete(true);

									// mark as complete and save to the database
									attachmentManager.saveOrUpdateAttachment(attachment);
									attachment = null; // consider it fully uploaded.

									SyncEngine.setSendingAttachment(false);
									SyncEngine.setWorkingAttachment(null);

									// keep hiding
									asyncHidePleaseWait();

									scheduleCapturePrompt();
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Cancelling saves with the current description and tag, which at first are "Facesheet" and an
	 * empty tag.
	 */
	@Override
	public void textWithSpinnerDialogCanceled(TextWithSpinnerDialog dlg) {
		// use a default value
		persistCapturedImage();
	}

	@Override
	public void textWithSpinnerDialogDone(TextWithSpinnerDialog dlg, String text, String tag) {
		// Blank text becomes null, which makes persistCapturedImage use the timestamped untitled
		// description.
		if (StringUtils.isBlank(text)) {
			text = null;
		} else {
			text = text.trim();
		}

		imageDescription = text;
		imageTag = tag;
		persistCapturedImage();
	}
}
