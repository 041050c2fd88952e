/*
 * Runs a profile editor whose list rows come from a Vector of integer field ids, and writes each
 * edit straight into a shared User object through ActivityDataUtil. On create it asks the message
 * service for the remote profile; the answer replaces the user, and the list is then invalidated
 * so every row is rebuilt. Saving first checks the required fields, then sends the user to the
 * server, and a successful reply finishes the activity with an OK result code. Tapping the
 * portrait offers camera or gallery. The image becomes a working file in the shared image loader
 * and is uploaded, and each success callback removes its file until none remain. Adapter
 * listeners, dialogs and service callbacks all mutate the same selectedIndex and user fields.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.ui.handlers.ProfileScreenClickListener;
import app.ui.handlers.ProfileScreenStateRunnable;
import app.util.DataHelpers;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdchatter.inbox.AttachmentUtil;
import com.renvorio.mdchatter.inbox.ImageLoader;
import com.renvorio.mdchatter.inbox.UploadHelper;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.BusyDialog;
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
import com.zentedor.mdcoder.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives profile, archive, delete and portrait-reset replies as a MessageWebServiceCallback,
 * upload outcomes as an UploadImageListener, and picker choices as a
 * SingleItemPickerDialogListener; most other service callbacks here have empty bodies.
 */
public class ProfileScreen extends GpsAwareScreen implements MessageWebServiceCallback, UploadHelper.UploadImageListener, SingleItemPickerDialog.SingleItemPickerDialogListener {
    /**
     * The profile being edited. Adapter listeners write into it directly, and it is replaced as a
     * whole when the remote profile arrives.
     */
    public User user;
    /**
     * Initials from the server copy of the profile. After a successful save they are compared with
     * the edited user's initials to decide whether the cached portrait is cleared.
     */
    public String initials;
	public ListView listView;
	/**
	 * A position in fieldIds, not a field id, naming the row being edited or acted on; -1 means
	 * none. The text watcher ignores changes while it is out of range.
	 */
	public int selectedIndex = -1;
    /**
     * 0 means nothing is pending. launchCamera sets 1 and pickImageFromGallery sets 2 when a
     * permission is missing, and a denied or empty permission result sets it back to 0.
     */
    public int pendingPermissionAction = 0;
    /**
     * List position to focus once getView renders it as the last visible row; -1 means no focus
     * request is waiting.
     */
    public int pendingFocusIndex = -1;
    /**
     * Ordered field ids shown by the list. Index 0 holds PROFILE_UNKNOWN for the header row, so a
     * list position and a vector index always refer to the same entry.
     */
    public Vector fieldIds;

    public static final int PROFILE_UNKNOWN = -1;
    /**
     * PROFILE_FIRST shares the value 0 with PROFILE_LASTNAME and serves only as the start of the
     * loops in buildFields.
     */
    public static final int PROFILE_FIRST = 0;
	/**
	 * Field ids 0 to 15. Each one picks a label in fieldLabel and a user value through
	 * ActivityDataUtil.
	 */
	public static final int PROFILE_LASTNAME = 0;
	public static final int PROFILE_FIRSTNAME = 1;
	public static final int PROFILE_PHONE = 2;
	public static final int PROFILE_EMAIL = 3;
	public static final int PROFILE_NPI = 4;
	public static final int PROFILE_CITY = 5;
	public static final int PROFILE_STATE = 6;
	public static final int PROFILE_SUBSCRIBE_USER_DIR = 7;
	public static final int PROFILE_MESSAGES_FONT_SIZE = 8;
	public static final int PROFILE_REMOVE_ALL_MESSAGES = 9;
	public static final int PROFILE_ARCHIVE_ALL_MESSAGES = 10;
	public static final int PROFILE_RESET_PORTRAIT = 11;
 	public static final int PLAY_SOUND_ON_PUSH_NOTIFICATION = 12;
 	public static final int VIBRATE_ON_PUSH_NOTIFICATION = 13;
 	public static final int SELECT_PUSH_NOTIFICATION_SOUND = 14;
 	public static final int SELECT_URGENT_PUSH_NOTIFICATION_SOUND = 15;
	/**
	 * Exclusive upper bound for the loops in buildFields, so any new field id must be below 16 to
	 * appear in the list.
	 */
	public static final int PROFILE_LAST = 16;
	
    /**
     * Builds the list and starts the remote profile fetch. The list first shows whatever user is
     * available locally and is rebuilt when the server answer arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusyDialog busyDialog = new BusyDialog(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The screen reuses the patient details layout and finds its ListView under the platform
        // id android.R.id.list.
        View frame = inflater.inflate(R.layout.patient_details_activity, null);

        fieldIds = new Vector();

        this.listView = (ListView)frame.findViewById(android.R.id.list);
        // Lets the EditText inside each row take focus instead of the row itself swallowing it.
        listView.setItemsCanFocus(true);

        // The adapter is attached while fieldIds is still empty. getCount reads fieldIds.size()
        // live, so rows appear only after buildFields fills the vector.
        this.listView.setAdapter(new ProfileAdapter(this, R.layout.patient_details_item, this));
        
        final Bundle b = this.getIntent().getExtras();
        setTitle("My Profile");

        this.initials = StringUtils.EMPTY;
        // On the isPreviouslyLoaded path the user stashed in onSaveInstanceState is restored from
        // ActivityDataManager; otherwise a blank user stands in until the server responds.
        if (!this.isPreviouslyLoaded()) {
        	this.user = new com.meltenix.mdchatter.dao.model.User();
        } else {
        	this.user = ActivityDataManager.getWorkingUser();
        }
 
        setContentView(frame);
        buildFields();
        // A touch scroll clears focus from the row being edited, so the focused EditText does not
        // stay tied to a row that scrolls away.
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		         if(SCROLL_STATE_TOUCH_SCROLL == scrollState) {
		        	 clearFocus();
		         }
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}});
        // Empties the loader's upload cache and working-file list, so uploadWorkingImages never
        // resends files left over from an earlier visit.
        AppSingleton.getInstance().getImageLoader().clearUploadCache();
        AppSingleton.getInstance().getImageLoader().clearWorkingFiles();
        showPleaseWait();
        MessageServiceIntegration svc = AppSingleton.getInstance().getMessageServiceIntegration();
        // Asynchronous fetch. getRemoteUserProfileResult receives the reply and hides the
        // please-wait indicator shown just above.
        svc.getRemoteUserProfile(svc.getTheAuthorizationKey(), this);
        // Queues a redraw so the list shows the blank or restored user while the fetch is running.
        asyncRefreshListViewData();
    }

    /**
     * Rebuilds fieldIds as the header, then the required fields, then every remaining known field,
     * and invalidates the adapter. With the current constants the result is [-1, 0, 1, 2, 3, 4, 5,
     * ..., 15]: ids 0 to 3 come first because they are required, then 4 to 15 in ascending order.
     */
    public void buildFields() {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        this.fieldIds.removeAllElements();
        // Position 0 is the profile header row.
        DataHelpers.addIntegerToVector(PROFILE_UNKNOWN, fieldIds);
        for (int nI=PROFILE_FIRST; nI<PROFILE_LAST; nI++) {
            if (this.isRequiredField(nI)) {
                DataHelpers.addIntegerToVector(nI, fieldIds);
            }
        }
		// The second pass appends known, non-required ids. The contains check keeps an id from
		// being listed twice.
		for (int nI=PROFILE_FIRST; nI<PROFILE_LAST; nI++) {
            boolean isKnownField = true;
            // The switch works as a whitelist: an id below PROFILE_LAST that has no case here is
            // skipped.
            switch (nI) {
                case PROFILE_LASTNAME: // Last Name
                case PROFILE_FIRSTNAME: // First Name
                case PROFILE_PHONE: // Phone
                case PROFILE_EMAIL: // Email
                case PROFILE_NPI: // NPI
                case PROFILE_CITY: // City
                case PROFILE_STATE: // State
                case PROFILE_SUBSCRIBE_USER_DIR:
                case PROFILE_MESSAGES_FONT_SIZE:
                case PROFILE_REMOVE_ALL_MESSAGES:
                case PROFILE_ARCHIVE_ALL_MESSAGES:
                case PROFILE_RESET_PORTRAIT:
                case PLAY_SOUND_ON_PUSH_NOTIFICATION:
                case VIBRATE_ON_PUSH_NOTIFICATION:
                case SELECT_PUSH_NOTIFICATION_SOUND:
                case SELECT_URGENT_PUSH_NOTIFICATION_SOUND:
                    break;
                default:
                    isKnownField = false;
                    break;
            }
            if (isKnownField) {
                if (!this.isRequiredField(nI) && !this.fieldIds.contains(nI)) { // Only add non-required field items one time.
                    DataHelpers.addIntegerToVector(nI, fieldIds);
                }
            }
		}  
        this.refreshListViewData();
    }

    /**
     * Posts buildFields to the screen's handler, so the rebuild runs after the current event
     * instead of inside it.
     */
    public void delayedBuildFields() {
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                buildFields();
            }
        });
    }

    /**
     * Defers fieldChanged through the handler in the same way as delayedBuildFields.
     */
    public void delayedFieldChanged(final Integer fieldId) {
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                fieldChanged(fieldId);
            }
        });
    }

    /**
     * Called from the save reply. The finish is posted through the handler rather than run inside
     * the service callback.
     */
    public void asyncCompletedSave() {
		this.getHandler().post(new Runnable() {
			public void run() {
				// NOTE: This will cause the popped up activity to be destroyed!
				finishWithProfileUpdated(ProfileScreen.this);
			}
		});
    }

    /**
     * The result code is set before finish, so the caller receives RESULT_CODE_EDIT_PROFILE_OK in
     * its onActivityResult.
     */
    public static void finishWithProfileUpdated(ProfileScreen screen) {
        screen.setResult(ActivityDataManager.RESULT_CODE_EDIT_PROFILE_OK);
        screen.finish();
        screen.showToast("Profile Updated");
    }

    /**
     * Back and home both end up here. Closing counts as a cancel, and edits are lost because the
     * user is sent to the server only on save.
     */
    public void onClose() {
        this.onCancel();
    }

    public void onCancel() {
        this.setResult(ActivityDataManager.RESULT_CODE_EDIT_PROFILE_CANCEL);
        this.finish();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key is consumed so that the cancel result code is set instead of the default
		// finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onClose();
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the working user is kept, and it goes into ActivityDataManager rather than the
        // bundle; onCreate reads it back on the isPreviouslyLoaded path.
        ActivityDataManager.setWorkingUser(this.user);
    }
    /**
     * Called after each text, switch, radio or button change with the affected field id; the body
     * here is empty.
     */
    public void fieldChanged(int fieldId) {}

    /**
     * Handles taps on non-editable rows. The index is a list position, and the field id found at
     * that position chooses a picker or a confirmation dialog. The working user and the position
     * are stored in ActivityDataManager first, so the picklist branch of onActivityResult can find
     * the row again.
     */
    public void toggleSelectedItem(View view, int index) {
        this.selectedIndex = index;
    	this.clearFocus();
        ActivityDataManager.setWorkingUser(this.user);
        ActivityDataManager.setSelectedPosition(selectedIndex);
        // Position 0 is the header, whose PROFILE_UNKNOWN id falls through to default and does
        // nothing.
        Integer key = (Integer)fieldIds.get(selectedIndex);
        switch (key) {
            case PROFILE_MESSAGES_FONT_SIZE:  
                // The picker type 26 travels as the picklistType extra. The sizes are listed from
                // largest to smallest, and dontSort keeps that order.
                showItemPicker(26,
                        "Message Font Size",
                        this,
                        "26",
                        "25",
                        "24",
                        "23",
                        "22",
                        "21",
                        "20",
                        "19",
                        "18",
                        "17",
                        "16",
                        "15",
                        "14",
                        "13",
                        "12",
                        "11",
                        "10",
                        "9",
                        "8");
                break;
            // The dialog cannot be cancelled, so the user must answer. Yes reaches
            // removeAllMessagesConfirmed through deleteClickListener; No does nothing.
            case ProfileScreen.PROFILE_REMOVE_ALL_MESSAGES:  
            	new AlertDialog.Builder(_this)
            		.setMessage(this.getResources().getString(R.string.DIALOG_PROMPT_REMOVE_ALL_MESSAGES))
            		.setCancelable(false)
            		.setPositiveButton("Yes", deleteClickListener)
            		.setNegativeButton("No", deleteClickListener).show();
                break;
            case ProfileScreen.PROFILE_ARCHIVE_ALL_MESSAGES:  
            	new AlertDialog.Builder(_this)
        		.setMessage(this.getResources().getString(R.string.DIALOG_PROMPT_ARCHIVE_ALL_MESSAGES))
        		.setCancelable(false)
        		.setPositiveButton("Yes", archiveClickListener)
        		.setNegativeButton("No", archiveClickListener).show();
                break;
            // No goes to cancelClickListener, which ignores every button; Yes starts the server
            // reset through resetPortraitClickListener.
            case ProfileScreen.PROFILE_RESET_PORTRAIT:
            	new AlertDialog.Builder(_this)
        		.setMessage("Are you sure you want to reset your portrait image?")
        		.setCancelable(false)
        		.setPositiveButton("Yes", resetPortraitClickListener)
        		.setNegativeButton("No", cancelClickListener).show();
                break;
        // Both sound rows share one picker. The chosen name is later written into whichever of the
        // two fields sits at the stored position.
        case ProfileScreen.SELECT_PUSH_NOTIFICATION_SOUND:
        case ProfileScreen.SELECT_URGENT_PUSH_NOTIFICATION_SOUND:
         	showItemPicker(34,
                    "Select notification sound",
                    this,
                    "Default",
                    "Capisci",
                    "Communication Channel",
                    "Here I Am",
                    "Office 1",
                    "Office 2",
                    "Oringz w426",
                    "Oringz w427",
                    "Oringz w428",
                    "Oringz w436",
                    "Oringz w437",
                    "Ringo",
                    "Solemn",
                    "System Fault",
                    "The Calling",
                    "Who Are you",
                    "Alarma",
                    "Alarm Frenzy",
                    "No Trespassing",
                    "Open Your Eyes And See",
                    "Oringz w435",
                    "Professionals");
            break;
            default:break;
        }
    }
    /**
     * Packs the caption, picker type, a fixed Mode extra of 8, a no-sort flag and the items as a
     * String array into an edit intent. The intent goes to a SingleItemPickerDialog that is shown
     * in place rather than started as an activity.
     */
    public final void showItemPicker(int pickerType, String caption, SingleItemPickerDialog.SingleItemPickerDialogListener listener, String...xtraItems) {
        Intent intent = new Intent(Intent.ACTION_EDIT,  null);
        intent.putExtra("label", caption);
        intent.putExtra("picklistType", pickerType);
        intent.putExtra("Mode", 8);
        intent.putExtra("dontSort", Boolean.TRUE);
        intent.putExtra("userchoice", xtraItems);
        intent.setClass(_this, SingleItemPickerDialog.class);
        SingleItemPickerDialog dialog = new SingleItemPickerDialog(this, listener, intent);
        dialog.show();
    }
    /**
     * Only ids 0 to 3 are required. These rows get red labels, come first in buildFields, and are
     * the only ones validateUser inspects.
     */
    public final boolean isRequiredField(int fieldId) {
        return fieldId == PROFILE_LASTNAME || fieldId == PROFILE_FIRSTNAME || fieldId == PROFILE_PHONE || fieldId == PROFILE_EMAIL;
    }
    /**
     * Required fields plus city, state and NPI are typed into directly. Every other text row gets
     * a non-focusable EditText, and taps on it go to toggleSelectedItem.
     */
    public final boolean isEditableField(int fieldId) {
        return this.isRequiredField(fieldId) || fieldId == PROFILE_CITY || fieldId == PROFILE_STATE || fieldId == PROFILE_NPI;
    }
    /**
     * Switch rows keep their state as the strings "true" and "false" in the user.
     */
    public final boolean isSwitchField(int fieldId) {
        return fieldId == PROFILE_SUBSCRIBE_USER_DIR ||
               fieldId == PLAY_SOUND_ON_PUSH_NOTIFICATION ||
               fieldId == VIBRATE_ON_PUSH_NOTIFICATION;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_action_save, menu);
        return true;
    }

    /**
     * Handles home and the save action; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retcode = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            	this.onClose();
                break;
            case R.id.action_save_action:
                this.showToast("Please wait...");
                this.clearFocus();
                // An empty result means every required field has a value; otherwise it lists the
                // failing labels separated by commas.
                final String ErrMsg = this.validateUser();
                if (StringUtil.isEmpty(ErrMsg)) {
                    // On every save the device token from settings and the opt-in search update
                    // flag are written into the user before it is sent.
                    this.user.setDeviceToken(settingsManager.getGcmRegistrationId());
                    this.user.setUpdateOptinSearch(true);
                    this.showPleaseWait();
                    MessageServiceIntegration svc = AppSingleton.getInstance().getMessageServiceIntegration();
                    // The reply arrives in updateRemoteUserProfileResult, which hides the
                    // please-wait indicator and either finishes or shows an error.
                    svc.updateRemoteUserProfile(svc.getTheAuthorizationKey(), this.user, this);
                }
                else {
                    // For example, if both first name and email are blank, the message lists their
                    // cleaned labels joined by a comma.
                    this.displayAsyncMessage("Please enter valid value(s) for: " + ErrMsg);
                }
            	break;
            default:
            	retcode = super.onOptionsItemSelected(item);
        }
        return retcode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the common permission request code is handled here. A grant
        // posts ProfileScreenStateRunnable; a denial or an empty result resets
        // pendingPermissionAction to 0.
        if (requestCode != ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            postPendingPermissionAction();
        } else {
            pendingPermissionAction = 0;
        }
    }

    /**
     * Posting defers the follow-up work until after the permission callback has returned.
     */
    public final void postPendingPermissionAction() {
        this.getHandler().post(new ProfileScreenStateRunnable(this));
    }

    /**
     * A non-null user means the server accepted the update, so the screen finishes with the OK
     * code. A null reply leaves the screen open and shows a retry message.
     */
    @Override
    public void updateRemoteUserProfileResult(com.meltenix.mdchatter.dao.model.User user) {
        this.asyncHidePleaseWait();
        if (null != user) {
            this.asyncCompletedSave();
            // The comparison ignores case. For example, loaded "AB" and saved "AC" clears the
            // cached portrait, while "ab" against "AB" keeps it.
            if (!this.user.getInitials().equalsIgnoreCase(this.initials)) {
                clearProfileImage();
            }
        }
        else {
            this.displayAsyncMessage("Unable to update server at this time. Please try again later.");
        }
    }

    /**
     * A non-null reply becomes the working user and its initials become the baseline for the save
     * check. A null reply leaves a blank user, and initials stay empty.
     */
    @Override
    public void getRemoteUserProfileResult(com.meltenix.mdchatter.dao.model.User user) {
        this.asyncHidePleaseWait();
    	if (user != null) {
	        this.user = user;
	        this.initials = this.user.getInitials();
    	}
    	else {
    		this.user = new com.meltenix.mdchatter.dao.model.User();
    	}
        this.asyncRefreshListViewData();
    }
    /**
     * Posts refreshListViewData so callbacks that arrive outside the UI flow rebuild the list
     * through the handler.
     */
    public void asyncRefreshListViewData() {
    	this.getHandler().post(new Runnable() {
            public void run() {
            	refreshListViewData();
            }
        });    	
    }
	/**
	 * notifyDataSetInvalidated makes the ListView rebuild every row through getView. This is
	 * needed after fieldIds or user is replaced, because rows copy their values only when they are
	 * built.
	 */
	public void refreshListViewData() {
		ProfileAdapter adapter = (ProfileAdapter)listView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}
	/**
	 * Redraws only the rows on screen and does not notify data set observers; it is used after a
	 * single value changes.
	 */
	public void refreshListView() {
		listView.invalidateViews();
	}
	/**
	 * Waits briefly inside the posted runnable, then focuses the EditText of the child at
	 * fieldIndex and puts the cursor at the end. getChildAt counts currently laid-out children, so
	 * fieldIndex must name a visible field row, since the header has no cellRightView.
	 */
	public void delayedSetFocus(final int fieldIndex) {
		this.getHandler().post(new Runnable() {
            public void run() {
    			try {
    				Thread.sleep(100);
    			}
    			catch (InterruptedException ioe) {}
            	View view = listView.getChildAt(fieldIndex);
            	EditText editText = (EditText)view.findViewById(R.id.cellRightView);
            	editText.requestFocus();
            	editText.setSelection(editText.getText().toString().length(), editText.getText().toString().length());
            }
        });    	
	}
	/**
	 * Draws from the outer fieldIds vector rather than ArrayAdapter's own storage. Position 0 gets
	 * the header layout and every other position gets a field row, and both are inflated fresh on
	 * each call.
	 */
	public class ProfileAdapter extends ArrayAdapter {
        /**
         * One watcher is shared by all rows. It relies on selectedIndex to know which field is
         * being typed into.
         */
        public FieldTextWatcher textWatcher = new FieldTextWatcher();

        public class FieldTextWatcher implements TextWatcher {
			/**
			 * Writes each text change into the user for the field at selectedIndex, which the
			 * touch and focus listeners set before typing begins.
			 */
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The range check stops writes while no row is selected (-1) or after fieldIds has
				// shrunk.
				if (selectedIndex >= 0 && selectedIndex < fieldIds.size()) {
                    Integer fieldId = (Integer)fieldIds.elementAt(selectedIndex);
					ActivityDataUtil.setFieldValue(user, fieldId, s.toString());
	                fieldChanged(fieldId);
				}
			}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        }
        public LayoutInflater inflater;
        public Context context = null;
        public Activity activity = null;
        /**
         * The listeners are created once per adapter and shared by all rows; each one finds its
         * row from the position stored in the view's tag.
         */
        public RadioCheckListener radioListener = null;
        public SwitchCheckListener switchListener = null;
        public StartStopClickListener buttonListener = null;

		public ProfileAdapter(Context context, int textViewResourceId, Activity activity) {
			super(context, textViewResourceId);
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.activity = activity;
            this.radioListener = new RadioCheckListener();
            this.switchListener = new SwitchCheckListener();
            this.buttonListener = new StartStopClickListener();
		}

	    /**
	     * The count includes the header, so 16 field ids give 17 rows.
	     */
	    @Override
	    public int getCount() {
	        return fieldIds.size();
	    }

	    /**
	     * The item is the field id at that position, not the user's value.
	     */
	    @Override
	    public Object getItem(int position) {
	        return fieldIds.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Position 0 shows the username and the portrait; every other position shows one field
	     * according to its id.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        // Both branches assign a newly inflated view, so a recycled convertView is never
	        // carried into the result.
	        if (position == 0) {
            	LayoutInflater inflater = LayoutInflater.from(context);
	            view = inflater.inflate(R.layout.profile_edit_header, null);
	            LinearLayout.LayoutParams radioLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
	            TextView profileNote = (TextView) view.findViewById(R.id.profile_notes);
	            // An empty username shows a notice instead of a blank label.
	            if (StringUtil.isEmpty(user.getUsername())) {
	                profileNote.setText("Missing username.");
	            }
	            else {
	                profileNote.setText(DataHelpers.newBuilderFromString("Username: ").append(user.getUsername()).toString());
	            }
	            ImageView profileImage = (ImageView) view.findViewById(R.id.profile_image);
	            profileImage.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    onProfileImageClicked(ProfileScreen.this);
	                }
	            });
	            // The portrait is requested only once the user has an id, which in practice means
	            // after the server profile has been loaded.
	            if (user != null && user.getId() != null) {
	                String imageUrl = AttachmentUtil.buildProfileImageUrl(user);
	                AppSingleton.getInstance().getImageLoader().DisplayImage(imageUrl, profileImage, 60, ImageLoader.eImageType.PROFILE_IMAGE, true);
	            }
	        }
	        else if (position > 0) {
	            view = inflater.inflate(R.layout.patient_details_item, null);
	            TextView labelView = (TextView) view.findViewById(R.id.cellLeftView);
		        EditText editView = (EditText) view.findViewById(R.id.cellRightView);
		        TextView readonlyView = (TextView) view.findViewById(R.id.cellRightViewReadonly);
		        Switch switchView = (Switch) view.findViewById(R.id.cellRightSwitchButton);
		        SegmentedRadioGroup curRadioGroup = (SegmentedRadioGroup) view.findViewById(R.id.segmentedRightView);
	            Button buttonView = (Button) view.findViewById(R.id.buttonRightView);
	
		        labelView.setSingleLine();
		        editView.setSingleLine();
		        
		        // Touch-down records the row position so the shared text watcher writes into this
		        // row's field. Returning false lets the EditText still handle the touch.
		        editView.setOnTouchListener(new View.OnTouchListener() {
		            @Override
		            public boolean onTouch(View view, MotionEvent motionEvent) {
		                if (MotionEvent.ACTION_DOWN == motionEvent.getAction()) {
		                    int position = (Integer)(view.getTag());
		                    selectedIndex = position;
		                }
		                return false;
		            }
		        });
		        // For fields that cannot be typed into, this click opens their picker or dialog
		        // through onRowClicked.
		        editView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		                onRowClicked(view);
		            }
		        });
		        
		        // When the field gains focus it becomes the selected row, and the cursor moves to
		        // the end of its text.
		        editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	                @Override
	                public void onFocusChange(View view, boolean hasFocus) {
	                    int position = (Integer)(view.getTag());
	                    Integer fieldId = (Integer)fieldIds.get(position);
	                    if (hasFocus) {
	                        selectedIndex = position;
	                        EditText editText = (EditText) view;
	                        editText.setSelection(editText.getText().length());
						}
					}
	            });
		        
		        Integer fieldId = (Integer)fieldIds.get(position);
		        boolean isEditableField = isEditableField(fieldId);
		        boolean isSwitchField = isSwitchField(fieldId);
		
		        // Radio buttons are cleared from the group, which stays hidden for every field.
		        curRadioGroup.removeAllViews();
		        // Switch rows hide the text views. All other rows show the EditText, and its
		        // focusability decides whether it can be edited.
		        if (isSwitchField) {
		            editView.setVisibility(View.INVISIBLE);
		            readonlyView.setVisibility(View.INVISIBLE);
		            switchView.setVisibility(View.VISIBLE);
		            curRadioGroup.setVisibility(View.INVISIBLE);
		            buttonView.setVisibility(View.INVISIBLE);
		        }
		        else {
		            editView.setVisibility(View.VISIBLE);
		            readonlyView.setVisibility(View.INVISIBLE);
		            switchView.setVisibility(View.INVISIBLE);
		            curRadioGroup.setVisibility(View.INVISIBLE);
		            buttonView.setVisibility(View.INVISIBLE);
		        }
		
		        labelView.setText(fieldLabel(fieldId));
		        // Required fields get red labels and all others black, matching the checks in
		        // validateUser.
		        if (isRequiredField(fieldId)) {
		            labelView.setTextColor(Color.RED);
		        }
		        else {
		            labelView.setTextColor(Color.BLACK);
		        }
	
		        editView.setFocusable(isEditableField);
		        // Each control carries its list position as a tag; the listeners read the tag back
		        // to find fieldIds[position].
		        editView.setTag(new Integer(position));
		        readonlyView.setTag(new Integer(position));
		        switchView.setTag(new Integer(position));
		        buttonView.setTag(new Integer(position));
		        curRadioGroup.setTag(new Integer(position));
	
		        if (isSwitchField) {
		            // The switch is on when the stored string matches "true" according to
		            // StringUtil.isSame.
		            boolean onoff = StringUtil.isSame("true", (String) ActivityDataUtil.getFieldValue(user, fieldId));
		            switchView.setChecked(onoff);
		            // The listener is attached after setChecked, so setting the initial state does
		            // not write back into the user.
		            switchView.setOnCheckedChangeListener(switchListener);
		        }
		        else {
		            // The watcher is removed before setText, so filling a row does not write its
		            // value into whatever field selectedIndex currently names.
		            editView.removeTextChangedListener(textWatcher);
		            editView.setText((String) ActivityDataUtil.getFieldValue(user, fieldId));
		            readonlyView.setText((String) ActivityDataUtil.getFieldValue(user, fieldId));
		            editView.addTextChangedListener(textWatcher);
		        }
		        // readonlyView is made invisible in both branches above, so every field row gets a
		        // click listener: editable rows focus their EditText, and the others go through
		        // onRowClicked.
		        if (readonlyView.getVisibility() == View.INVISIBLE) {
		            if (isEditableField) {
		                view.setOnClickListener(new EditFocusClickListener(editView));
		            }
		            else {
		                view.setOnClickListener(new RowClickListener(editView));
		            }
		        }
		        // A waiting focus request is used up when the last visible row is drawn, then
		        // applied after a delay through delayedSetFocus.
		        if (pendingFocusIndex != -1 && listView.getLastVisiblePosition() == position) {
		            selectedIndex = pendingFocusIndex;
		            pendingFocusIndex = -1;
		            delayedSetFocus(selectedIndex);
		        }
	        }
	        return view;
	    }

	    /**
	     * Stores "true" or "false" for the switch's field and redraws the visible rows.
	     */
	    public class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            Switch switchView = (Switch) buttonView;
	            Integer position = (Integer)(switchView.getTag());
	            selectedIndex = position.intValue();
	            Integer fieldId = (Integer)fieldIds.get(selectedIndex);
	            ActivityDataUtil.setFieldValue(user, fieldId, isChecked ? "true" : "false");
	            fieldChanged(fieldId);
	            refreshListView();
	        }
	    }
	    /**
	     * Stores the checked radio button's text as the field value.
	     */
	    public class RadioCheckListener implements CompoundButton.OnCheckedChangeListener {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            RadioButton radioButton = (RadioButton) buttonView;
	            Integer position = (Integer)(radioButton.getTag());
                String text = radioButton.getText().toString();
	            selectedIndex = position.intValue();
	            Integer fieldId = (Integer)fieldIds.get(selectedIndex);
	            ActivityDataUtil.setFieldValue(user, fieldId, text);
	            fieldChanged(fieldId);
	            refreshListView();
	        }
	    }
	    public class StartStopClickListener implements View.OnClickListener {
	        @Override
	        public void onClick(View view) {
	            Button button = (Button) view;
	            Integer position = (Integer)(button.getTag());
	            // The button counts as a start button unless its text matches "stop" under
	            // StringUtil.isSame. Pressing Start stores "Stop" and turns the button red;
	            // pressing Stop stores "Start" and turns it blue.
	            boolean isStartButton = !StringUtil.isSame("stop", button.getText().toString());
	            selectedIndex = position.intValue();
	            Integer fieldId = (Integer)fieldIds.get(selectedIndex);
	            button.setText(isStartButton ? "Stop" : "Start");
	            button.setBackgroundColor(isStartButton ? Color.RED : Color.BLUE);
	            ActivityDataUtil.setFieldValue(user, fieldId, !isStartButton ? "Start" : "Stop");
	            fieldChanged(fieldId);
	            refreshListView();
	        }
	    }
	    /**
	     * The view must carry a position tag. Editable fields are ignored here because their
	     * EditText takes focus instead.
	     */
	    public void onRowClicked(View view) {
            int position = (Integer)(view.getTag());
            selectedIndex = position;
            Integer fieldId = (Integer)fieldIds.get(selectedIndex);
            boolean isEditableField = isEditableField(fieldId);
            if (isEditableField == false) {
                toggleSelectedItem(listView.getChildAt(position), position);
            }
        }
	    /**
	     * Used for editable rows: a tap anywhere on the row focuses its EditText and opens the
	     * keyboard.
	     */
	    public class EditFocusClickListener implements View.OnClickListener {
	        public EditText editText = null;
	        public EditFocusClickListener(EditText aEditText) {
	            this.editText = aEditText;
	        }
	        @Override
	        public void onClick(View view) {
	            int position = (Integer)(editText.getTag());
	            selectedIndex = position;
	            editText.requestFocus();
	            showKeyboard(editText);
	        }
	    }
	
	    /**
	     * Used for rows that cannot be typed into. It clears focus, sends the tap through
	     * onRowClicked using the EditText's tag, and then focuses the row itself.
	     */
	    public class RowClickListener implements View.OnClickListener {
	        public EditText editText = null;
	        public RowClickListener(EditText aEditText) {
	            this.editText = aEditText;
	        }
	        @Override
	        public void onClick(View view) {
	        	clearFocus();
	            onRowClicked(this.editText);
	            view.requestFocus();
	        }
	    }
	
		/**
		 * Every row reports itself enabled, including the header, so row clicks are always
		 * delivered.
		 */
		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
		@Override
	    public boolean isEmpty() {
	        return (fieldIds.size() == 0);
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
	    public int getViewTypeCount() {
	        return super.getViewTypeCount();
	    }
	
		@Override
	    public int getItemViewType(int position) {
	        return 1;
	    }
	
		@Override
	    public boolean hasStableIds() {
	        return true;
	    }
	    
	}

    /**
     * Walks fieldIds and checks only ids that are both required and known, which in practice are
     * last name, first name, cell phone and email. The labels of empty fields are collected in
     * list order; a blank phone alone, for example, returns just the cleaned "Cell Phone" label.
     */
    protected String validateUser() {
        String invalidFields = StringUtils.EMPTY;
        for (int index = 0; index < fieldIds.size(); ++index) {
            if (isRequiredField(((Integer)(fieldIds.elementAt(index))).intValue()) &&
                    isKnownField(((Integer)(fieldIds.elementAt(index))).intValue())) {
                boolean isValueValid = true;
                switch ((Integer)(fieldIds.elementAt(index))) { // REQUIRED FIELDS!
                    case ProfileScreen.PROFILE_LASTNAME:
                        isValueValid = !StringUtil.isEmpty(this.user.getLastName());
                        break;
                    case ProfileScreen.PROFILE_FIRSTNAME:
                        isValueValid = !StringUtil.isEmpty(this.user.getFirstName());
                        break;
                    case ProfileScreen.PROFILE_PHONE:
                        isValueValid = !StringUtil.isEmpty(this.user.getCellPhone());
                        break;
                    case ProfileScreen.PROFILE_EMAIL:
                        isValueValid = !StringUtil.isEmpty(this.user.getEmailAddress());
                        break;
                    case PROFILE_NPI: // NPI
                        isValueValid = !StringUtil.isEmpty(this.user.getNpi());
                        break;
                    case PROFILE_CITY: // City
                        isValueValid = !StringUtil.isEmpty(this.user.getCity());
                        break;
                    case PROFILE_STATE: // State
                        isValueValid = !StringUtil.isEmpty(this.user.getState());
                        break;
                    case PROFILE_SUBSCRIBE_USER_DIR:
                    case PROFILE_MESSAGES_FONT_SIZE:
                    case PROFILE_REMOVE_ALL_MESSAGES:
                    case PROFILE_ARCHIVE_ALL_MESSAGES:
                    case PROFILE_RESET_PORTRAIT:
                    case PLAY_SOUND_ON_PUSH_NOTIFICATION:
                    case VIBRATE_ON_PUSH_NOTIFICATION:
                    case SELECT_PUSH_NOTIFICATION_SOUND:
                    case SELECT_URGENT_PUSH_NOTIFICATION_SOUND:
                        break;
                  default: {
                        isValueValid = false;
                        break;
                    }
                }
                // The first failing label is stored alone; each later one is appended after a ", "
                // separator.
                if (!isValueValid) {
                    String theLabel = fieldLabel(((Integer)(fieldIds.elementAt(index))).intValue());
                    if (StringUtil.isEmpty(invalidFields)) {
                        invalidFields = StringUtil.cleanLabel(theLabel);
                    }
                    else {
                        invalidFields = DataHelpers.appendCleanLabel(theLabel, DataHelpers.newBuilderTwo(invalidFields, ", "));
                    }
                }
            }
            
        }
        return invalidFields;
    }

    /**
     * Returns true for ids 0 through 15 and false for anything else, such as the header's -1.
     */
    public final boolean isKnownField(int fieldId) {
        boolean isKnownField = true;
        switch (fieldId) {
            case PROFILE_LASTNAME: // Last Name
            case PROFILE_FIRSTNAME: // First Name
            case PROFILE_PHONE: // Phone
            case PROFILE_EMAIL: // Email
            case PROFILE_NPI: // NPI
            case PROFILE_CITY: // City
            case PROFILE_STATE: // State
            case PROFILE_SUBSCRIBE_USER_DIR:
            case PROFILE_MESSAGES_FONT_SIZE:
            case PROFILE_REMOVE_ALL_MESSAGES:
            case PROFILE_ARCHIVE_ALL_MESSAGES:
            case PROFILE_RESET_PORTRAIT:
            case PLAY_SOUND_ON_PUSH_NOTIFICATION:
            case VIBRATE_ON_PUSH_NOTIFICATION:
            case SELECT_PUSH_NOTIFICATION_SOUND:
            case SELECT_URGENT_PUSH_NOTIFICATION_SOUND:
                isKnownField = true;
                break;
            default:
                isKnownField = false;
                break;
            }

        return isKnownField;
    }
    /**
     * Returns an empty string for any id without a case, including the header's -1.
     */
    public final String fieldLabel(int fieldId) {
        String retcode = "";
        switch (fieldId) {
            case ProfileScreen.PROFILE_LASTNAME:
                retcode = "Last Name";
                break;
            case ProfileScreen.PROFILE_FIRSTNAME:
                retcode = "First Name";
                break;
            case ProfileScreen.PROFILE_PHONE:
                retcode = "Cell Phone";
                break;
            case ProfileScreen.PROFILE_EMAIL:
                retcode = "Email";
                break;
            case PROFILE_NPI: // NPI
                retcode = "NPI";
                break;
            case PROFILE_CITY: // City
                retcode = "City";
                break;
            case PROFILE_STATE: // State
                retcode = "State";
                break;
            case PROFILE_SUBSCRIBE_USER_DIR:
                retcode = "Subscribe to user directory";
                break;
            case PROFILE_MESSAGES_FONT_SIZE:
                retcode = "Message font size";
                break;
            case PROFILE_REMOVE_ALL_MESSAGES:
                retcode = "Delete all my messages";
                break;
            case PROFILE_ARCHIVE_ALL_MESSAGES:
                retcode = "Archive all my messages";
                break;
            case PROFILE_RESET_PORTRAIT:
                retcode = "Reset Portrait Image";
                break;
            case PLAY_SOUND_ON_PUSH_NOTIFICATION:
                retcode = "Play sound on push notification";
                break;
            case VIBRATE_ON_PUSH_NOTIFICATION:
                retcode = "Vibrate on Push Notification";
                break;
            case SELECT_PUSH_NOTIFICATION_SOUND:
                retcode = "Select Push Notification Sound";
                break;
            case SELECT_URGENT_PUSH_NOTIFICATION_SOUND:
                retcode = "Select Urgent Push Notification Sound";
                break;
        }
        return retcode;
    }
    public static void onProfileImageClicked(ProfileScreen screen) {
        screen.showImageSourceDialog();
    }

    /**
     * The dialog cannot be cancelled. Index 0 opens the camera, 1 opens the gallery, and 2
     * (Cancel) falls to default and does nothing.
     */
    public final void showImageSourceDialog() {
        final ProfileScreen _this = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Image Source").setCancelable(false);
        final CharSequence[] options = {"Camera", "Photo Gallery", "Cancel"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                switch (index) {
                    case 0: // Camera
                        onCameraChosen(_this);
                        break;
                    case 1:
                        onGalleryChosen(_this);
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void onCameraChosen(ProfileScreen screen) {
        screen.launchCamera();
    }

    /**
     * Launches camera passing file path where to save it.
     */
    public final void launchCamera() {
        // A missing camera or storage permission records action 1 and returns without launching.
        // On a grant, onRequestPermissionsResult posts ProfileScreenStateRunnable.
        if (!permissionUtil.hasPermissionToAccessCamera(this)) {
            pendingPermissionAction = 1;
            return;
        }
        if (!permissionUtil.hasPermissionToReadExternalStorage(this)) {
            pendingPermissionAction = 1;
            return;
        }
        try {
            // Any old temp file is deleted first, so the existence check in onActivityResult only
            // passes if the camera wrote a new image.
            File imgFile = new File(SettingsManager.getTempCameraImagePath(this));
            if (imgFile != null) {
                if (imgFile.exists()) {
                    imgFile.delete();
                }
            }
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera receives a FileProvider URI under the authority packageName +
            // ".provider", together with read and write grants, so it can write to the app's file.
            Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imgFile);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(cameraIntent, ActivityDataManager.REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            // Any failure, such as FileProvider rejecting the path, shows this message instead of
            // starting the camera.
            this.displayInfo("Unable to launch camera.");
        }
    }

    public static void onGalleryChosen(ProfileScreen screen) {
        screen.pickImageFromGallery();
    }

    /**
     * Pick an image from the gallery.
     */
    public final void pickImageFromGallery() {
        // A missing storage permission records action 2 and returns without opening the gallery.
        if (!permissionUtil.hasPermissionToReadExternalStorage(this)) {
            pendingPermissionAction = 2;
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Asks for a single image, because the result handler reads only data.getData().
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        this.startActivityForResult(Intent.createChooser(intent, "Select Picture"), ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY);
    }

    /**
     * Sends each working file to the user's upload URL under the names image_1.jpg, image_2.jpg
     * and so on, in list order. The please-wait indicator shown here is hidden by
     * successFullyUploadedImage once the list is empty; an empty list does nothing.
     */
    public final void uploadWorkingImages() {
        ImageLoader imageLoader = AppSingleton.getInstance().getImageLoader();
        List<File> files = imageLoader.getWorkingFiles();
        if (!files.isEmpty()) {
            showPleaseWait("Uploading Image");
            Integer index = 0;
            for (File file : files) {
                ++index;
                String url = AttachmentUtil.buildImageUploadUrl(this.user);
                imageLoader.SendImage(file.getPath(),
                        DataHelpers.newBuilderFromString("image_").append(index.toString()).append(".jpg").toString(),
                        url,
                        "image/jpeg",
                        this);
            }
        }
    }

    /**
     * Picker dialog results are passed into the same handler as activity results.
     */
    @Override
    public void onActivityResultPicker(int requestCode, int resultCode, Intent data) {
        this.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Three flows end here: a gallery pick, a camera capture, and a picklist choice. The first two
     * end by uploading a working file; the third updates settings or the user.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The gallery path requires RESULT_OK and non-null data. It finds the file path through
        // the DATA column, decodes and rotates the image, saves it as JPEG, and queues it for
        // upload.
        if (requestCode == ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY && resultCode == RESULT_OK && data != null) {
            try {
                Uri selectedImageUri = data.getData();
                String[] projection = {MediaStore.MediaColumns.DATA};
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null,
                        null);
                String picturePath;
                try {
                    // A null cursor throws inside this block, and the outer catch turns that into
                    // the failure message.
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                Bitmap scaledBitmap = BitmapFactory.decodeFile(picturePath);
                int orientation = ImageUtil.imageOrientation(picturePath);
                Bitmap rotatedBitmap = ImageUtil.rotateBitmap(scaledBitmap, orientation);
                // The original bitmap is recycled only when rotation produced a new one, so a
                // bitmap still in use is never freed.
                if (scaledBitmap != rotatedBitmap) {
                    // Free up the memory
                    scaledBitmap.recycle();
                }
                scaledBitmap = rotatedBitmap;
                File tempFile = null;
                FileOutputStream fos = null;
                tempFile = AppSingleton.getInstance().getImageLoader().getTempUploadFile();
                try {
                    fos = new FileOutputStream(tempFile);
                } catch (FileNotFoundException e) {
                    Log.error(e.toString());
                    // Nulling the file makes the code below report a failure instead of queuing a
                    // file that was never written.
                    tempFile = null;
                }
                if (fos != null) {
                    try {
                        // Compresses at JPEG quality 70; the stream is closed even if compress
                        // throws.
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                    } finally {
                        fos.close();
                    }
                }
                scaledBitmap.recycle();
                if (tempFile != null) { // Start upload image thread.
                    AppSingleton.getInstance().getImageLoader().addWorkingFile(tempFile);
                    uploadWorkingImages();
                } else {
                    displayInfo("Failed to import image.");
                }
            } catch (Exception e) {
                displayInfo("Failed to import image.");
            }
        } else if (requestCode == ActivityDataManager.REQUEST_CODE_CAMERA) {
            // A cancelled capture does nothing. On OK, the temp path is queued only if the camera
            // actually created the file there.
            if (resultCode == RESULT_OK) {
                String imagePath = SettingsManager.getTempCameraImagePath(this);
                if (!StringUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    File tempCameraFile = new File(imagePath);
                    AppSingleton.getInstance().getImageLoader().addWorkingFile(tempCameraFile);
                    uploadWorkingImages();
                } else {
                    asyncDisplayInfo("Error retrieving image from camera.");
                }
            }
        } else if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT) {
            // The position comes back from ActivityDataManager, where toggleSelectedItem stored it
            // before the picker opened.
            if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK) {
                selectedIndex = ActivityDataManager.getSelectedPosition();
                String value = ActivityDataManager.getSelectedValue();
                final Integer key = (Integer)(fieldIds.get(selectedIndex));
                // Font size goes to settings and is saved at once, apart from the profile. The
                // sound and switch ids are written into the user and reach the server only on
                // save; any other id is ignored.
                switch (key) {
                    case PROFILE_MESSAGES_FONT_SIZE:
                        AppSingleton.getInstance().getSettingsManager().setMessageFontSize(value);
                        AppSingleton.getInstance().getSettingsManager().saveSettings();
                        break;
                    case PROFILE_SUBSCRIBE_USER_DIR:
                    case PLAY_SOUND_ON_PUSH_NOTIFICATION:
                    case VIBRATE_ON_PUSH_NOTIFICATION:
                    case SELECT_PUSH_NOTIFICATION_SOUND:
                    case SELECT_URGENT_PUSH_NOTIFICATION_SOUND:
                        ActivityDataUtil.setFieldValue(user, key, value);
                        break;
                }
                this.refreshListView();
            }
        }
    }
    public static void onPortraitReset(ProfileScreen screen) {
        screen.clearProfileImage();
    }
    /**
     * Removes the cached image for this user's profile image URL from the loader, so the next
     * display fetches it again.
     */
    public final void clearProfileImage() {
        String url = AttachmentUtil.buildProfileImageUrlForUserId(user.getId());
        AppSingleton.getInstance().getImageLoader().clearImage(url);
    }
    /**
     * Yes starts the server-side archive; No and any other button do nothing.
     */
    public DialogInterface.OnClickListener archiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                archiveAllMessagesConfirmed(ProfileScreen.this);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
            }
        }
    };
    public DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                removeAllMessagesConfirmed(ProfileScreen.this);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
            }
        }
    };
    public DialogInterface.OnClickListener resetPortraitClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                resetPortraitConfirmed(ProfileScreen.this);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
            }
        }
    };
    /**
     * Ignores every button, so choosing No simply dismisses the dialog.
     */
    public DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                break;

            default:
                break;
            }
        }
    };
    /**
     * Shows please-wait and asks the service to archive all messages; the reply arrives in
     * archiveConversationResult.
     */
    public static void archiveAllMessagesConfirmed(ProfileScreen screen) {
        screen.asyncShowPleaseWait();
        MessageServiceIntegration messageServiceIntegration = AppSingleton.getInstance().getMessageServiceIntegration();
        messageServiceIntegration.archiveAllMessagesForUserOrUsers(messageServiceIntegration.getTheAuthorizationKey(), false, screen);
    }
    public static void removeAllMessagesConfirmed(ProfileScreen screen) {
        screen.asyncShowPleaseWait();
        MessageServiceIntegration messageServiceIntegration = AppSingleton.getInstance().getMessageServiceIntegration();
        messageServiceIntegration.removeAllMessagesForUserOrUsers(messageServiceIntegration.getTheAuthorizationKey(), false, screen);
    }
    /**
     * The reply arrives in doResetUserPortraitResult, which hides the indicator shown here.
     */
    public static void resetPortraitConfirmed(ProfileScreen screen) {
        screen.showPleaseWait();
        MessageServiceIntegration messageServiceIntegration = AppSingleton.getInstance().getMessageServiceIntegration();
        messageServiceIntegration.doResetUserPortrait(messageServiceIntegration.getTheAuthorizationKey(), screen);
    }
    @Override
    public void archiveConversationResult(Long messageId, boolean success) {
        asyncHidePleaseWait();
        if (success) {
            asyncToast("Archived all conversations.");
            // On success, a clear-all-messages flag is set in settings for other screens to act
            // on.
            settingsManager.setClearAllMessages(true);
        }
        else {
            displayAsyncMessage("Could not archive conversations at this time.");
        }
    }
    /**
     * This and the other empty callbacks below are service replies this screen never requests.
     */
    @Override public void archiveMessageResult(Long messageId, boolean success) {}

    /**
     * The profile tip is shown once: its flag is cleared and saved before the popup appears.
     */
    @Override public void didLoadFirstTime() {
        if (settingsManager.isShowEditProfileTip()) {
            settingsManager.setShowEditProfileTip(false);
            settingsManager.saveSettings();
            Utilities.showTutorialPopup(this, R.drawable.tutorial_profile, new ProfileScreenClickListener(this));
        }
    }
    @Override
    public void deleteConversationResult(Long messageId, boolean success) {
        asyncHidePleaseWait();
        if (success) {
            asyncToast("Deleted all conversations.");
            settingsManager.setClearAllMessages(true);
        }
        else {
            displayAsyncMessage("Could not delete conversations at this time.");
        }
    }
    @Override
    public void deleteMessageResult(Long messageId, boolean success) {}

    @Override
    public void getAuthorizationKeyResult(String authKey) {}

    @Override
    public void validAuthorizationKeyResult(boolean isValid) {}

    @Override
    public void getConversationResult(List<Message> messages) {}

    @Override
    public void getConversationsResult(List<Message> conversations) {}

    @Override
    public void getFriendRequestsResult(List<FriendRequestRecipient> friendRequests) {}

    @Override
    public void sendFriendRequestResult(FriendRequest friendRequest) {}

    @Override
    public void confirmFriendRequestResult(Long friendId, boolean isConfirmed) {}

    @Override
    public void ignoreFriendRequestResult(Long friendId, boolean success) {}

    @Override
    public void removeFriendRequestResult(Long friendId, boolean success) {}

    @Override
    public void removeMessageGroupResult(Long messageReciepientId, boolean success) {}

    @Override
    public void searchForFriendsResult(List<User> similarUsers) {}

    @Override
    public void sendRegistrationTokenResult(DeviceToken deviceToken) {}

    @Override
    public void getUsersForMessageIdResult(List<User> usersForMessageIdResult) {}

    @Override
    public void getMessageGroupsResult(List<User> messageGroups) {}

    @Override
    public void getContactsResult(List<User> contacts) {}

    @Override
    public void getReceivingUsersResult(List<User> receivingUsers) {}

    @Override
    public void getUsersForMessageGroupResult(List<User> usersForMessageGroupResult) {}

    @Override
    public void releaseAuthorizationKeyResult(boolean success) {}

    @Override
    public void getFriendInvitationsCountResult(Long invitationsCount) {}

    @Override
    public void sendReplyMessageResult(Message messageReturn) {}

    @Override
    public void sendNewMessageResult(Message messageSentInfo) {}

    @Override
    public void saveOrUpdateMessageGroupResult(User messageGroupReturn) {}

    /**
     * The success flag is not checked; the cached portrait is cleared and the list rebuilt
     * whatever the server replied.
     */
    @Override
    public void doResetUserPortraitResult(boolean success) {
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                asyncHidePleaseWait();
                onPortraitReset(ProfileScreen.this);
                asyncRefreshListViewData();
            }
        });
    }
    @Override
    public void setReadMessageResult(boolean success, Long messageId) {}

    @Override
    public void getExpirableSecurityTokenResult(String securityToken) {}

    @Override
    public void updateUploadStatus(UploadHelper.QueuedImageInfo imageInfo, int uploadCount) {

    }

    /**
     * Reports the failed file by name.
     */
    @Override
    public void failedToUploadImage(UploadHelper.QueuedImageInfo imageInfo) {
        asyncDisplayInfo(DataHelpers.newBuilderFromString("Failed to upload ").append(imageInfo.getFileNameToUse()).toString());
    }

    /**
     * Finds the working file whose path matches the uploaded image, removes it from the list
     * returned by getWorkingFiles, and deletes it from disk. The loop breaks right after the
     * removal, so the for-each does not advance over the changed list.
     */
    @Override
    public void successFullyUploadedImage(UploadHelper.QueuedImageInfo imageInfo) {
        List<File> files = null;
        String imagePathAndFileName = imageInfo.getPathAndFileName();
        files = AppSingleton.getInstance().getImageLoader().getWorkingFiles();
        for (File workingFile : files) {
            String workingPath = workingFile.getPath();
            if (workingPath.equals(imageInfo.getPathAndFileName())) {
                files.remove(workingFile);
                if (workingFile.exists()) {
                    workingFile.delete();
                }
                break;
            }
        }
        // Once no working files remain, the indicator is hidden, the image cache is cleared and
        // the list rebuilt, so the header loads the new portrait from the server.
        if (files.isEmpty()) {
            asyncHidePleaseWait();
            AppSingleton.getInstance().getImageLoader().clearCache();
            asyncRefreshListViewData();
        }
    }
}
