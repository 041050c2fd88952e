/*
 * Activity for composing a new inbox message or a reply: the user picks recipients from a
 * server-fetched user list, attaches up to two images from the camera or gallery, and sends.
 * Recipient data goes from delayedGetUsers through the service callback getReceivingUsersResult to
 * openRecipientPicker, and onActivityResult turns the returned ids into the field's label text.
 * Attached images live in the shared ImageLoader's working-file list, which onCreate clears and
 * refreshAttachmentViews renders. Sending goes through sendMessage, then a send-result callback,
 * then one upload per working file; the screen finishes once that list is empty.
 */
package com.renvorio.mdchatter.inbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import app.util.DataHelpers;

import inbox.listeners.NewMessageClickListener;
import inbox.listeners.NewMessageContextMenuRunnable;
import inbox.listeners.NewMessageProgressRunnable;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.ui.screen.ImageAttachmentScreen;
import com.renvorio.mdcoder.ui.screen.MultiSelectListScreen;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.User;
import com.meltenix.mdchatter.remotting.MessageServiceIntegration;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.meltenix.utils.ImageUtil;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as its own web-service and upload callback, so server replies and upload outcomes arrive on
 * these methods rather than through return values.
 */
public class InboxNewMessage extends BaseMenuActivity implements MessageWebServiceCallback, UploadHelper.UploadImageListener {

    /**
     * Item ids for the image context menu; addImageMenuItems adds them and onContextItemSelected
     * switches on them.
     */
    public static final int CONTEXT_MENU_VIEW_IMAGE = 2;
    public static final int CONTEXT_MENU_DELETE_IMAGE = 3;
    public Context context;
    public LabelledEditText recipientsField;
    public LabelledEditDynamic imagesContainer;
    /**
     * Holds recipient ids as strings: sendMessage converts each with Long.decode, and
     * onActivityResult matches them against each user's id via toString.
     */
    public BigVector selectedRecipientIds = new BigVector();
    /**
     * Cache of users fetched from the server; while it is null or empty, a tap on the recipients
     * field triggers a fresh fetch instead of opening the picker.
     */
    public BigVector recipientUsers = new BigVector();
    /**
     * Non-null means reply mode, which changes the title, body prefill, recipient handling and the
     * service calls chosen in sendMessage.
     */
    public Long replyMessageId;
    /**
     * Flipped by the flag image; sendMessage uses it to choose the urgent variant of the new or
     * reply call.
     */
    public boolean isUrgent;

    /**
     * Set to 1 when a camera launch lacks permission and 2 when a gallery pick does; 0 means
     * nothing pending, and a denied permission result resets it to 0.
     */
    public int pendingPermissionAction = 0;
    /**
     * Set from the tapped thumbnail's tag just before the context menu opens, then read by the
     * view and delete handlers.
     */
    public File selectedImageFile = null;

    /**
     * Static entry points that forward to the instance methods; the anonymous listeners and the
     * listener classes call through them.
     */
    public static void populateImageMenu(InboxNewMessage message, ContextMenu menu) {
        message.addImageMenuItems(menu);
    }

    public static void openImageSourceDialog(InboxNewMessage message) {
        message.showImageSourceDialog();
    }

    public static void openCamera(InboxNewMessage message) {
        message.launchCamera();
    }

    public static void openGallery(InboxNewMessage message) {
        message.pickImageFromGallery();
    }

    /**
     * Shows the wait indicator before the asynchronous request; the user list comes back later on
     * getReceivingUsersResult, because this activity is passed as the callback.
     */
    public static void fetchReceivingUsers(InboxNewMessage message) {
        message.asyncShowPleaseWait();
        MessageServiceIntegration integration = AppSingleton.getInstance().getMessageServiceIntegration();
        integration.getReceivingUsers(integration.getTheAuthorizationKey(), message);
    }

    public void delayedGetUsers() {
        // Posting to the handler runs the fetch later on the handler's thread instead of inside
        // the click handler.
        getHandler().post(new Runnable() {
            public void run() {
                InboxNewMessage.fetchReceivingUsers(InboxNewMessage.this);
            }
        });
    }

    /**
     * Runs on the handler after the server answers a send; a null message means the send failed,
     * so the error is shown and no images are uploaded.
     */
    public void delayedSendNewMessageResultWork(final Message theMessage) {
        getHandler().post(new Runnable() {
            public void run() {
                hidePleaseWait();

                if (theMessage != null) {
                    //now upload any attached images..
                    ImageLoader loader = AppSingleton.getInstance().getImageLoader();
                    // The working files are the attached images; with none, the message is
                    // complete and the screen finishes right away.
                    List<File> items = loader.getWorkingFiles();
                    if (items.isEmpty()) {
                        //all done..
                        finishWithSuccess(InboxNewMessage.this);
                    } else {
                        showPleaseWait("Sending Image(s)");
                        // Numbers the uploads in order, so two attachments go out as image_1.jpg
                        // and image_2.jpg to the URL built from the sent message; each result
                        // arrives on successFullyUploadedImage or failedToUploadImage.
                        Integer counter = 0;
                        for (File item : items) {
                            counter++;

                            String url = AttachmentUtil.buildImageUploadUrl(theMessage);

                            loader.SendImage(item.getPath(), DataHelpers.newBuilderFromString("image_").append(counter.toString()).append(".jpg").toString(), url, "image/jpeg", InboxNewMessage.this);
                        }
                    }
                } else {
                    displayInfo("Error sending your message.");
                }
            }
        });
    }

    /**
     * The compose tip is shown only while the setting is true; it is cleared and saved before the
     * popup appears, so the tip does not come back on a later first load.
     */
    public void didLoadFirstTime() {
        if (settingsManager.isShowComposeTip()) {
            settingsManager.setShowComposeTip(false);
            settingsManager.saveSettings();
            Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_compose, new NewMessageClickListener(this));
        }
    }

    /**
     * The failed file stays in the working list, so successFullyUploadedImage never sees the list
     * empty and the screen stays open with the error shown.
     */
    public void failedToUploadImage(UploadHelper.QueuedImageInfo theImageInfo) {
        asyncHidePleaseWait();
        asyncDisplayInfo("Failed to upload " + theImageInfo.getFileNameToUse());
    }

    public final void showImageSourceDialog() {
        // Enforces the two-attachment limit: with two working files already present, the dialog is
        // not shown and only the message appears.
        if (AppSingleton.getInstance().getImageLoader().getWorkingFiles().size() >= 2) {
            displayInfo("You can attach maximum 2 attachments.");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Select Image Source");

        CharSequence[] items = {"Camera", "Photo Gallery", "Cancel"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The index matches the order of the items array: 0 camera, 1 gallery, 2 cancel.
                switch (which) {
                    case 0:
                        InboxNewMessage.openCamera(InboxNewMessage.this);
                        break;
                    case 1:
                        InboxNewMessage.openGallery(InboxNewMessage.this);
                        break;
                    case 2:
                        //just dismiss..
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * The wait indicator is hidden through the async variant and the list handling is posted to
     * the handler, since this callback comes from the service rather than from a UI event.
     */
    public void getReceivingUsersResult(final List<User> theUsers) {
        asyncHidePleaseWait();
        getHandler().post(new Runnable() {
            public void run() {
                getReceivingUsersResultWork(theUsers);
            }
        });
    }

    public void getReceivingUsersResultWork(List<User> theUsers) {
        // A null or empty list is reported as an error; otherwise the users are copied into a new
        // BigVector that replaces the cache before the picker opens.
        if (theUsers != null && !theUsers.isEmpty()) {
            BigVector items = new BigVector();
            for (User u : theUsers) {
                items.add(u);
            }
            this.recipientUsers = items;
            openRecipientPicker();
        } else {
            this.displayInfo("Unable to retrieve recipients.");
        }
    }

    public final void launchCamera() {

        // If either the camera or the storage permission is missing, the method records action 1
        // and returns without launching; a later grant in onRequestPermissionsResult leads to
        // retryPendingAction.
        if (!permissionUtil.hasPermissionToAccessCamera(this)) {
            pendingPermissionAction = 1;
            return;
        }

        if (!permissionUtil.hasPermissionToReadExternalStorage(this)) {
            pendingPermissionAction = 1;
            return;
        }

        try {
            // The camera writes into this fixed temp path; deleting an earlier capture first means
            // the existence check in onActivityResult can only see a file from this launch.
            File tempCameraImageFile = new File(SettingsManager.getTempCameraImagePath(this));

            // Delete Previous Image
            if (tempCameraImageFile.exists()) {
                tempCameraImageFile.delete();
            }

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The authority is the package name plus ".provider" and must match the app's declared
            // FileProvider; the read and write grants let the camera app write to the content URI
            // passed as EXTRA_OUTPUT.
            Uri uriForFile = FileProvider.getUriForFile(this, this.getApplicationContext()
                            .getPackageName() + ".provider",
                    tempCameraImageFile);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);

            startActivityForResult(cameraIntent, ActivityDataManager.REQUEST_CODE_CAMERA);
        } catch (Exception ex) {
            // Any failure while preparing or starting the capture, such as a path the provider
            // cannot map, ends in this message and starts no activity.
            this.displayInfo("Unable to launch camera.");
        }
    }

    public final void pickImageFromGallery() {

        // The gallery only needs storage permission; without it the method records action 2 and
        // returns.
        if (!permissionUtil.hasPermissionToReadExternalStorage(this)) {
            pendingPermissionAction = 2;
            return;
        }

        // Picks a single image from the external image store through a chooser; the result comes
        // back under the gallery request code.
        Intent pickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickerIntent.setType("image/*");
        pickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(Intent.createChooser(pickerIntent, "Select Picture"), ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY);
    }

    public final void openRecipientPicker() {

        // Hands the current selection and the fetched user list to the shared picklist manager
        // before launching the multi-select screen, which receives mode 6 and the inbox-users
        // picklist type as extras.
        AppSingleton.getInstance().getPicklistManager().setSelectedChoices(selectedRecipientIds);
        AppSingleton.getInstance().getPicklistManager().setSelections(recipientUsers);

        Intent multiSelectIntent = new Intent(Intent.ACTION_EDIT, null);
        multiSelectIntent.putExtra("id", 0);
        multiSelectIntent.putExtra("label", "Recipients");

        multiSelectIntent.putExtra("showImages", true);

        multiSelectIntent.setClass(_this, MultiSelectListScreen.class);
        multiSelectIntent.putExtra("Mode", 6);
        multiSelectIntent.putExtra("picklistType", MultiSelectListScreen.PICKLIST_INBOX_USERS);
        startActivityForResult(multiSelectIntent, ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT);
    }

    /**
     * Dispatches on request code: gallery import, recipient picker return, or camera capture;
     * results with any other request code are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent callerIntent) {
        if (requestCode == ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY && resultCode == RESULT_OK && null != callerIntent) {
            try {
                Uri selectedImage = callerIntent.getData();
                //lets compress the image (to jpeg and reduced size)
                //get the real path
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                String filePath;
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                File f = new File(filePath);
                // The image is decoded, then rotated by the orientation ImageUtil reports; when
                // rotation yields a new bitmap, the original is recycled to free its memory.
                Bitmap thumbNail = ImageLoader.decodeFile(f, null);
                //rotate if required..
                int orientation = ImageUtil.imageOrientation(filePath);
                Bitmap rotatedImage = ImageUtil.rotateBitmap(thumbNail, orientation);
                if (thumbNail != rotatedImage) {
                    thumbNail.recycle();
                    thumbNail = rotatedImage;
                }

                // The result is re-encoded into the loader's temp upload file; if that file cannot
                // be opened, imageFile becomes null and the import is reported as failed.
                File imageFile = AppSingleton.getInstance().getImageLoader().getTempUploadFile();
                FileOutputStream fOut = null;

                try {
                    fOut = new FileOutputStream(imageFile);
                } catch (FileNotFoundException e) {
                    Log.error(e.toString());
                    fOut = null;
                }
                if (fOut != null) {
                    // the file is available.. now save it as jpeg..
                    try {
                        // JPEG at quality 70 keeps the upload smaller; the stream is closed in
                        // finally even if compression throws.
                        thumbNail.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, fOut);
                    } finally {
                        fOut.close();
                    }
                } else {
                    imageFile = null;
                }
                // The bitmap is no longer needed once written, so it is recycled before the file
                // is attached.
                thumbNail.recycle();
                if (imageFile != null) {
                    //ok - save path as current file to be uploaded..
                    AppSingleton.getInstance().getImageLoader().addWorkingFile(imageFile);
                    refreshAttachmentViews();

                } else {
                    this.displayInfo("Failed to import image.");
                }
            } catch (Exception ex) {
                //error occured - eject..
                this.displayInfo("Failed to import image.");
            }
        } else if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT) {
            //when returning from multi select..
            if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_MULTI_SELECT_DONE) {
                //set info in display..
                String choiceString = "";
                // Builds a comma-separated label list by scanning every user for each selected id,
                // so the order follows the selection: ids "5" and "9" matching users labelled Ann
                // and Bob give "Ann,Bob".
                if (selectedRecipientIds != null && !selectedRecipientIds.isEmpty()) {
                    for (String currentId : (Iterable<String>) selectedRecipientIds) {
                        for (User currentItem : (Iterable<User>) recipientUsers) {
                            if (currentItem.getId().toString().equals(currentId) == true) {
                                if (choiceString.length() > 0) {
                                    choiceString = DataHelpers.concatTwo(choiceString, ",");
                                }
                                choiceString = DataHelpers.newBuilderFromString(choiceString).append(currentItem.getLabel()).toString();
                            }
                        }
                    }
                }
                // Set even when nothing matched, which empties the field once all recipients are
                // deselected.
                recipientsField.setText(choiceString);
            }
        } else if (requestCode == ActivityDataManager.REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            String capturedImagePath = SettingsManager.getTempCameraImagePath(this);
            // The camera wrote straight to the temp path given as EXTRA_OUTPUT, so that file is
            // moved to its own name and attached without the gallery path's re-encoding.
            if (!StringUtils.isEmpty(capturedImagePath) && new File(capturedImagePath).exists()) {
                File newlyAddedFile = new File(capturedImagePath);
                // The millisecond timestamp gives each capture its own name so the next capture to
                // the temp path cannot overwrite it; if renameTo fails, the temp file itself is
                // attached, and a later launchCamera deletes it.
                File keptFile = new File(newlyAddedFile.getParentFile(), "camera_" + System.currentTimeMillis() + ".jpg");
                if (newlyAddedFile.renameTo(keptFile)) {
                    newlyAddedFile = keptFile;
                }
                AppSingleton.getInstance().getImageLoader().addWorkingFile(newlyAddedFile);
                refreshAttachmentViews();
            } else {
                // Also reached when the camera returns OK but no file was written at the temp
                // path.
                this.asyncDisplayInfo("Error retrieving image from camera.");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Handles only the two image menu ids; both act on selectedImageFile set by the thumbnail
        // click.
        int menuItemId = menuItem.getItemId();
        switch (menuItemId) {
            case CONTEXT_MENU_VIEW_IMAGE: {
                Intent viewImageIntent = new Intent(Intent.ACTION_EDIT, null);
                viewImageIntent.setClass(context, ImageAttachmentScreen.class);
                // The image screen receives the file's path as an extra and opens from it.
                viewImageIntent.putExtra("FilePathToImage", selectedImageFile.getPath());
                startActivity(viewImageIntent);
                return true;
            }
            case CONTEXT_MENU_DELETE_IMAGE: {
                // Removes the file from the loader's list so it is not uploaded, deletes it from
                // disk, clears the selection and rebuilds the thumbnails.
                AppSingleton.getInstance().getImageLoader().getWorkingFiles().remove(selectedImageFile);
                if (selectedImageFile.exists()) {
                    selectedImageFile.delete();
                }
                selectedImageFile = null;
                refreshAttachmentViews();
                return true;
            }
        }
        // Returning false for other ids leaves them to default menu handling.
        return false;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inbox_new_message);
        // Kept as a field because the image viewer intent and the keyboard helpers need a context
        // outside this method.
        context = this;

        Intent callerIntent = getIntent();

        // A plain "new message" intent carries no extras; callerInfo is read only for a reply.
        Bundle callerInfo = callerIntent.getExtras();
        //initialize group message, if exists
        User theGroup = (User) callerIntent.getSerializableExtra("theGroup");

        if (callerIntent.getStringExtra("MessageId") != null) {
            // Long.decode also accepts hex and octal forms, so "0x1F" gives 31 and "010" gives 8,
            // while "42" gives 42.
            replyMessageId = Long.decode(callerInfo.getString("MessageId"));
        }

        if (replyMessageId != null) {
            this.setTitle("Reply Message");

            final LabelledTextArea messageBody = (LabelledTextArea) findViewById(R.id.message_body);
            // In reply mode the body is prefilled from the MessageContent extra.
            messageBody.setText(callerInfo.getString("MessageContent"));

        } else {
            this.setTitle("New Message");
        }

        Button sendButton = (Button) findViewById(R.id.new_message_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InboxNewMessage.sendMessage(InboxNewMessage.this);
            }
        });

        ImageView urgentFlagImage = (ImageView) findViewById(R.id.message_flag_urgent);
        urgentFlagImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The flag is flipped first so the icon update below reflects the new state.
                isUrgent = !isUrgent;

                toggleUrgentMessageFlag((ImageView) view);
            }
        });

        recipientsField = (LabelledEditText) findViewById(R.id.message_subject);

        //only load users if required..
        if (replyMessageId == null) {
            // Only a new message gets the recipient picker; a reply shows the Recipients extra as
            // fixed text with no click handler.
            recipientsField.getEditText().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The first tap fetches users from the server; later taps reuse the cached
                    // list and open the picker directly.
                    if (recipientUsers == null || recipientUsers.isEmpty()) {
                        delayedGetUsers();
                    } else {
                        openRecipientPicker();
                    }
                }
            });
        }
        //fill the receiving user info..
        if (replyMessageId != null) {
            recipientsField.setText(callerInfo.getString("Recipients"));
        }

        imagesContainer = (LabelledEditDynamic) findViewById(R.id.add_images);
        imagesContainer.getContentView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InboxNewMessage.openImageSourceDialog(InboxNewMessage.this);
            }
        });

        // The loader is an app-wide singleton, so its upload cache and working files are cleared
        // here to keep attachments from an earlier compose out of this message.
        AppSingleton.getInstance().getImageLoader().clearUploadCache();
        AppSingleton.getInstance().getImageLoader().clearWorkingFiles();

        //if reply message  - allow message images
        if (replyMessageId != null) {
            // A reply opens the image source dialog straight away.
            showImageSourceDialog();
        }

        // A group passed by the caller is preselected by id and its label fills the field; in
        // reply mode this replaces the Recipients text set above.
        if (theGroup != null) {
            selectedRecipientIds.add(theGroup.getId().toString());
            recipientsField.setText(theGroup.getLabel());
        }
    }
    
    /**
     * These service callbacks have no work on this screen; only the send, user-list and upload
     * results are acted on.
     */
    public void getConversationsResult(List<Message> theMessages) {
        //nothing..
    }
    
    public void getUsersForMessageIdResult(List<User> theUsers) {
        //nothing..
    }
    
    public void getMessageGroupsResult(List<User> theGroups) {
        //nothing..
    }

    public void getUsersForMessageGroupResult(List<User> theUsers) {
        //nothing..
    }

    public void getContactsResult(List<User> theContacts) {
    }

    public void getFriendInvitationsCountResult(Long count) {
    }

    public void getFriendRequestsResult(List<FriendRequestRecipient> thePendingFriends) {
    }

    public void updateRemoteUserProfileResult(User theProfile) {
    }
    
    public void getRemoteUserProfileResult(com.meltenix.mdchatter.dao.model.User theProfile) {
    }
    
    public void archiveConversationResult(Long messageId, boolean result) {
    }
    
    public void searchForFriendsResult(List<User> theList) {
    }
    
    public void removeFriendRequestResult(Long senderId, boolean result) {
    }
    
    public void ignoreFriendRequestResult(Long senderId, boolean result) {
    }
    
    public void confirmFriendRequestResult(Long senderId, boolean result) {
    }
    
    public void sendFriendRequestResult(FriendRequest theRequest) {
    }
    
    public void removeMessageGroupResult(Long theGroupId, boolean result) {
    }
    
    public void saveOrUpdateMessageGroupResult(User theGroup) {
    }
    
    public void doResetUserPortraitResult(boolean result) {
    }
    
    public void getAuthorizationKeyResult(String theAuthorizationKey) {
    }
    
    public void deleteMessageResult(Long messageId, boolean result) {
    }
    
    public void deleteConversationResult(Long messageId, boolean result) {
    }
    
    public void archiveMessageResult(Long messageId, boolean result) {
    }
    
    public void sendRegistrationTokenResult(DeviceToken theToken) {
    }
    
    public void getExpirableSecurityTokenResult(final String theToken) {
    }
    
    public void releaseAuthorizationKeyResult(boolean isReleased) {
    }
    
    public void validAuthorizationKeyResult(boolean isValid) {
    }

    public void setReadMessageResult(boolean isRead, Long messageId) {
    }

    public void getConversationResult(List<Message> theMessages) {
        //nothing..
    }

    /**
     * Forwards to the shared posted handler so the image upload or finish runs on the handler's
     * thread.
     */
    public void sendNewMessageResult(final Message theMessage) {
        delayedSendNewMessageResultWork(theMessage);
    }

    /**
     * A reply result is first stored on the service integration, then handled the same way as a
     * new message.
     */
    public void sendReplyMessageResult(Message theMessage) {
        AppSingleton.getInstance().getMessageServiceIntegration().setReplyMessage(theMessage);
        delayedSendNewMessageResultWork(theMessage);
    }

    /**
     * Removes the uploaded file from the working list by path and deletes it; once the list is
     * empty, every attachment is done and the screen finishes with the same result code as
     * finishWithSuccess.
     */
    public void successFullyUploadedImage(UploadHelper.QueuedImageInfo theImageInfo) {
        theImageInfo.getPathAndFileName();
        List<File> workingFiles = AppSingleton.getInstance().getImageLoader().getWorkingFiles();
        for (File fileItem : workingFiles) {
            if (fileItem.getPath().equals(theImageInfo.getPathAndFileName())) {
                workingFiles.remove(fileItem);
                if (fileItem.exists()) {
                    fileItem.delete();
                }
                // Breaking right after the removal matters: continuing a for-each over a list
                // changed during iteration would throw ConcurrentModificationException.
                break;
            }
        }
        if (workingFiles.isEmpty()) {
            //all done..
            asyncHidePleaseWait();
            Utilities.hideKeyboard(context, (LabelledTextArea) findViewById(R.id.message_body));
            setResult(ActivityDataManager.RESULT_CODE_INBOX_NEW_MESSAGE_DONE);
            finish();
        }
    }

    /**
     * Shows the red flag while isUrgent is true and the grey one otherwise.
     */
    public void toggleUrgentMessageFlag(ImageView viewFlagImageView) {
        if (isUrgent) {
            viewFlagImageView.setImageResource(R.drawable.flag_urgent_message_red);
        } else {
            viewFlagImageView.setImageResource(R.drawable.flag_urgent_message_grey);
        }
    }

    /**
     * Used when a message has no attachments: hides the keyboard, sets the done result for the
     * caller and closes the screen.
     */
    public static void finishWithSuccess(InboxNewMessage instance) {
        Utilities.hideKeyboard(instance.context, (LabelledTextArea) instance.findViewById(R.id.message_body));
        instance.setResult(ActivityDataManager.RESULT_CODE_INBOX_NEW_MESSAGE_DONE);
        instance.finish();
    }

    /**
     * Upload progress is not shown; only completion and failure change the screen.
     */
    public void updateUploadStatus(UploadHelper.QueuedImageInfo theImageInfo, int perc) {
    }

    /**
     * Validates, then sends through one of four service calls; the result arrives on
     * sendNewMessageResult or sendReplyMessageResult.
     */
    public static void sendMessage(InboxNewMessage instance) {
        String message = ((LabelledTextArea) instance.findViewById(R.id.message_body)).getText().toString();
        // The body is converted to ASCII before both the emptiness check and the send.
        message = StringUtil.convertFromUnicodeToAscii2(message);

        List<Long> receiverIds = new ArrayList<Long>();
        if (instance.selectedRecipientIds != null && !instance.selectedRecipientIds.isEmpty()) {
            for (String id : (Iterable<String>) instance.selectedRecipientIds) {
                receiverIds.add(Long.decode(id));
            }
        }

        ImageLoader loader = AppSingleton.getInstance().getImageLoader();

        // A new message needs at least one recipient, while a reply always passes since its target
        // is the original message.
        if ((instance.replyMessageId == null && !receiverIds.isEmpty()) || instance.replyMessageId != null) {
            // Either text or an attachment is enough: a reply with an empty body and no images
            // gets the fill-up message, but one with an image is sent.
            if (!message.equals("") || !loader.getWorkingFiles().isEmpty()) {
                instance.showPleaseWait();

                MessageServiceIntegration service = AppSingleton.getInstance().getMessageServiceIntegration();
                String key = service.getTheAuthorizationKey();
                
                // New messages go to the decoded receiver ids; replies go to replyMessageId and
                // ignore the recipient list.
                if (instance.replyMessageId == null) {
                    if (instance.isUrgent) {
                        service.sendNewUrgentMessage(key, message, receiverIds, instance);
                    } else {
                        service.sendNewMessage(key, message, receiverIds, instance);
                    }
                } else {
                    if (instance.isUrgent) {
                        service.sendUrgentReplyMessage(key, message, instance.replyMessageId, instance);
                    } else {
                        service.sendReplyMessage(key, message, instance.replyMessageId, instance);
                    }
                }
            } else {
                instance.displayInfo("Please fill up all the fields.");
            }
        } else {
            instance.displayInfo("Please fill up all the fields.");
        }

    }

    //<editor-fold desc="Permission Retry Logic">
    public final void retryPendingAction() {
        // Posts a runnable built with this activity to the handler so the retry runs after the
        // permission callback returns.
        NewMessageProgressRunnable runnable = new NewMessageProgressRunnable(this);
        getHandler().post(runnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE: {
                // Only the first grant result is checked; a denial or an empty result drops the
                // pending action so nothing retries later.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    retryPendingAction();
                } else {
                    pendingPermissionAction = 0;
                }
                break;
            }
            default:
                // Request codes other than the common permission code go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
//</editor-fold>

    public final void refreshAttachmentViews() {
        // Rebuilds the thumbnail strip from scratch from the loader's working files, so adding and
        // deleting both call this to stay in sync.
        List<File> imagePaths = AppSingleton.getInstance().getImageLoader().getWorkingFiles();

        if (imagePaths.isEmpty() == true) {
            imagesContainer.clearContent();
        } else {
            imagesContainer.clearContent();

            final LinearLayout.LayoutParams imageDisplayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageDisplayParams.setMargins(1, 1, 1, 1);

            for (File imagePath : imagePaths) {

                ImageView image = new ImageView(this);
                image.setLayoutParams(imageDisplayParams);

                // Each file is decoded with the argument 40 for its thumbnail and laid out with
                // 1-pixel margins.
                Bitmap originalImage = ImageLoader.decodeFile(imagePath, 40);
                image.setImageBitmap(originalImage);

                imagesContainer.addContent(image);

                // The File is stored as the view's tag so the click handler knows which attachment
                // was tapped.
                image.setTag(imagePath);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedImageFile = (File) v.getTag();
                        //do context menu
                        showImageContextMenu(v);
                    }
                });
            }

        }
    }

    /**
     * Builds a listener that fills the menu with the image items and posts it with the view to the
     * handler through NewMessageContextMenuRunnable.
     */
    public final void showImageContextMenu(View v) {
        View.OnCreateContextMenuListener listener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                InboxNewMessage.populateImageMenu(InboxNewMessage.this, menu);
            }
        };
        NewMessageContextMenuRunnable runnable = new NewMessageContextMenuRunnable(this, v, listener);
        getHandler().post(runnable);
    }

    /**
     * Clears group 0 before adding the view and delete items, so opening the menu again does not
     * add duplicate entries.
     */
    public final void addImageMenuItems(ContextMenu menu) {
        //remove all first..
        menu.removeGroup(0);
        //add fresh items..
        //add view
        menu.add(0, CONTEXT_MENU_VIEW_IMAGE, 0, "View Image");
        //add remove
        menu.add(0, CONTEXT_MENU_DELETE_IMAGE, 0, "Delete Image");

    }
}
