/*
 * Lets the user send a friend invitation with a short message to either a chosen user or an email
 * address. The recipient comes from one of three places. It can be text typed into the email
 * field, tracked in emailAddress through the TextWatcher methods. It can be a user picked in the
 * search picker, or a contact picked from the device address book; both of these set selectedUser
 * and clear emailAddress. The send action builds either a user-id list or an email list and calls
 * the message service. The service's callback is posted to the screen's handler, and a non-null
 * result finishes the screen with the invite-done result code.
 */
package com.renvorio.mdchatter.inbox;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import inbox.listeners.InviteClickListener;
import inbox.listeners.InviteFriendDialogListener;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.ui.screen.MDCoderBaseScreen;
import com.renvorio.mdcoder.ui.screen.SingleItemWithSearchPicker;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.StringUtil;
import app.util.DataHelpers;
import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.User;
import com.meltenix.mdchatter.remotting.MessageServiceIntegration;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A screen for sending a friend invitation.
 * 
 * Needs a user or email address
 */
public class InviteFriendScreen extends MDCoderBaseScreen implements
		MessageWebServiceCallback, View.OnClickListener, TextWatcher {
	/**
	 * Recipient email input; this screen is its text watcher, and the watcher must be detached
	 * whenever the code writes a chosen recipient's label into it.
	 */
	public EditText emailField;
	public EditText messageField;
	public ImageView contactsButton;
	/**
	 * Trimmed text of emailField, refreshed after each user edit; set to null whenever a picker or
	 * contact supplies selectedUser, so the send action then goes by selectedUser.
	 */
	public String emailAddress;
	/**
	 * Recipient picked from the user directory or built from an address-book contact; any user
	 * edit of emailField clears it in beforeTextChanged.
	 */
	public User selectedUser;

	@Override
	public void afterTextChanged(Editable theField) {
		// Runs after each edit, so emailAddress tracks the field's current trimmed text except
		// while the watcher is detached.
		emailAddress = DataHelpers.getTrimmedText(emailField);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Any keystroke means the shown text is no longer the picked recipient's label, so the
		// pick is dropped and sending falls back to the typed address.
		if (selectedUser != null) {
			selectedUser = null;
		}
	}

	public void delayedSendFriendRequestResult(final FriendRequest result) {
		// The service reports through this callback; posting to the screen's handler moves the
		// toast, dialog and finish calls onto that handler's thread.
		getHandler().post(new Runnable() {
			public void run() {
				delayedSendFriendRequestResultWork(result);
			}
		});
	}

	public void delayedSendFriendRequestResultWork(FriendRequest result) {
		// A null result is treated as no server response; the screen stays open so the user can
		// try again.
		if (result != null) {

			// RESULT_CODE_INVITE_FRIEND_DONE tells the launching screen that the invitation went
			// out; the back paths use RESULT_CODE_INVITE_FRIEND_BACK instead.
			setResult(ActivityDataManager.RESULT_CODE_INVITE_FRIEND_DONE);
			finish();

			this.showToast("Sent Invitation");
		} else {
			this
					.displayInfo("Couldn't get response from the server. Please try again later.");
		}
	}

	@Override
	public void didLoadFirstTime() {

		// The flag is cleared and saved before the popup is shown, so the tip is not shown again
		// on later loads even if this popup is dismissed.
		if (settingsManager.isShowInviteFriendTip()) {
			// mark as seen
			settingsManager.setShowInviteFriendTip(false);
			settingsManager.saveSettings();

			Utilities.showTutorialPopup(this,
					R.drawable.tutorial_invite_friend,
					new InviteClickListener(this));

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT) {
			if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK) {
				// The picker returns its choice through ActivityDataManager's static selected
				// object rather than through the Intent.
				this.selectedUser = (User) ActivityDataManager
						.getSelectedObject();
				this.emailAddress = null;

				// update email field
				this.emailField.removeTextChangedListener(this);
				this.emailField.setText(this.selectedUser.getLabel());
				this.emailField.addTextChangedListener(this);
			}
		} else {
			if (requestCode == ActivityDataManager.REQUEST_CODE_SHOW_CONTACTS_ADDRESSBOOK) {
				if (resultCode == RESULT_OK) {
					List<String> emails = new ArrayList<String>();

					String fullName = StringUtils.EMPTY;

					Cursor c = null;
					try {
						Uri result = data.getData();
						Log.debug("Got a contact result: " + result.toString());

						// get the contact id from the Uri
						String id = result.getLastPathSegment();

						// query for every email of the contact
						c = this.getContentResolver().query(
								Email.CONTENT_URI,
								null,
								Email.CONTACT_ID + "=?",
								new String[] { id },
								null);

						// Column indexes are looked up once and reused for every row of the
						// cursor.
						int emailIdx = c.getColumnIndex(Email.DATA);

						int nameIdx = c.getColumnIndex(Email.DISPLAY_NAME);

						// The loop reads the current row before testing isLast, so a contact with
						// three email rows gives three reads and stops once the third row is the
						// last.
						c.moveToFirst();

						boolean hasMoreElements = true;

						do {
							String email = c.getString(emailIdx);
							// fullName ends up holding the display name from the last row read;
							// every row matches the same contact id.
							fullName = c.getString(nameIdx);

							Log.debug("Got email: " + email);
							Log.debug("Got name: " + fullName);

							// Rows with an empty or null address are skipped, so emails can hold
							// fewer entries than the cursor has rows.
							if (StringUtils.isNotEmpty(email)) {
								emails.add(email);
							}

							if (c.isLast()) {
								hasMoreElements = false;
							} else {
								c.moveToNext();
							}

						} while (hasMoreElements);
					} catch (Exception e) {
						// Any exception while querying or reading is logged; addresses collected
						// before it are kept, and the branch below decides from them.
						Log.debug("Failed to get email data" + e.toString());
					} finally {
						// The cursor is closed on both the normal path and the exception path.
						if (c != null) {
							c.close();
						}
					}

					// With no usable address the user is asked to pick again; one address is used
					// directly; several open a chooser.
					if (emails.isEmpty()) {
						this
								.displayInfo("The selected contact has no email address. Please choose another.");
					} else if (emails.size() == 1) {
						setInviteeContact(fullName, emails.get(0));
					} else {

						// One slot per address plus a trailing Cancel entry. With two addresses
						// the items are [first, second, Cancel], and Cancel sits at index 2, which
						// equals emails.size().
						CharSequence[] dialogOptions = new CharSequence[emails
								.size() + 1];

						dialogOptions[emails.size()] = "Cancel";

						for (int i = 0; i < emails.size(); i++) {
							dialogOptions[i] = emails.get(i);
						}

						// let the user decide which address to use
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);

						// Not cancelable, so the dialog closes only through one of its items.
						builder.setCancelable(false);

						builder.setTitle("Please select email for '"
								+ fullName + "'.");
						// The address list and the contact's name go to
						// InviteFriendDialogListener, which receives the index of the tapped item.
						builder.setItems(dialogOptions,
								new InviteFriendDialogListener(this, emails,
										fullName));

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				}
			}
		}
	}

	/**
	 * Forwards to onActivityResult, so picker results routed here get the same handling.
	 */
	public void onActivityResultPicker(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View theField) {
		if (theField == this.contactsButton) {
			// The option dialog appears when the field holds a valid email, a picked user, or
			// nothing. Any other text, such as a partial name "smi", goes straight to the user
			// picker with that text prefilled.
			if (StringUtil.isEmail(emailAddress) ||
					this.selectedUser != null ||
					StringUtils.isBlank(emailAddress)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setCancelable(false);

				builder.setTitle("Select Option");

				builder.setItems(new CharSequence[] { "User Directory",
						"Address Book", "Cancel" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AppSingleton.getInstance().getMessageServiceIntegration();

								switch (which) {
								case 0:
									launchUserPicker(null);
									break;
								case 1:
									// Without contact access this choice just returns; if a
									// READ_CONTACTS grant arrives later,
									// onRequestPermissionsResult opens the contact picker.
									if (!permissionUtil.
											hasPermissionToAccessContacts(InviteFriendScreen.this)) {
										return;
									}

									startContactPicker();
									break;
								default:
									// Do nothing
								}
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				launchUserPicker(this.emailAddress);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_friend_activity);
		setTitle("Invite Friend");

		this.contactsButton = (ImageView) findViewById(R.id.goto_contacts);
		this.contactsButton.setOnClickListener(this);

		this.emailField = (EditText) findViewById(R.id.email_control);
		// Focus is requested now, and again after 500 ms through the handler.
		this.emailField.requestFocus();

		this.messageField = (EditText) findViewById(R.id.message_content);

		this.emailField.addTextChangedListener(this);

		this.getHandler().postDelayed(new Runnable() {
			public void run() {
				emailField.requestFocus();
			}
		}, 500);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_action_send, menu);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back and the home button both finish with RESULT_CODE_INVITE_FRIEND_BACK, so the
			// caller can tell an abandoned invite from a sent one.
			setResult(ActivityDataManager.RESULT_CODE_INVITE_FRIEND_BACK);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.action_send_action: {
			// The trimmed message passes through StringUtil.convertFromUnicodeToAscii2 first, so
			// the empty check applies to the converted text.
			String message = StringUtil.convertFromUnicodeToAscii2(messageField
					.getText().toString().trim());

			if (StringUtil.isEmpty(message)) {
				this.displayInfo("Please enter a short message to send.");
			} else {

				// see which is set, an email address or a user
				if (this.selectedUser != null) {
					// Recipient priority: a picked user with a server id, then a picked user or
					// contact with only an email, then the typed address. In each case exactly one
					// of the two lists passed to sendFriendRequest is non-null.
					if (this.selectedUser.getId() != null) {
						List<Long> receivingUserIds = new ArrayList<Long>();
						receivingUserIds.add(this.selectedUser.getId());

						sendFriendRequest(message, receivingUserIds, null);
					} else if (!StringUtils.isEmpty(this.selectedUser
							.getEmailAddress())) {
						List<String> receivingEmails = new ArrayList<String>();
						receivingEmails.add(this.selectedUser.getEmailAddress());

						sendFriendRequest(message, null, receivingEmails);
					} else {
						this.displayInfo("Invalid contact selected.");
					}
				} else if (StringUtil.isEmail(this.emailAddress)) {
					List<String> receivingEmails = new ArrayList<String>();
					receivingEmails.add(this.emailAddress);

					sendFriendRequest(message, null, receivingEmails);
				} else {
					this
							.displayInfo("Please enter an email address or search for a user.");
				}
			}

			return true;
		}
		case android.R.id.home: {
			this.setResult(ActivityDataManager.RESULT_CODE_INVITE_FRIEND_BACK);
			this.finish();

			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			// Only the first permission and grant are inspected; a granted READ_CONTACTS resumes
			// the address-book flow.
			case ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0 && permissions.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (permissions[0].equals(
							Manifest.permission.READ_CONTACTS)) {
						startContactPicker();
					}
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Of the MessageWebServiceCallback methods in this class, only sendFriendRequestResult has a
	 * body; every other result is ignored by this screen.
	 */
	@Override
	public void releaseAuthorizationKeyResult(boolean result) // ignore
	{
	}

	@Override
	public void sendNewMessageResult(Message result) // ignore
	{
	}

	@Override
	public void sendFriendRequestResult(FriendRequest result)
	{
		delayedSendFriendRequestResult(result);
	}


	@Override
	public void doResetUserPortraitResult(boolean result) {
		
	}

	@Override
	public void getAuthorizationKeyResult(String result) {
		
	}

	@Override
	public void getConversationsResult(List<Message> result) {
		
	}

	@Override
	public void getContactsResult(List<User> result) {
		
	}

	@Override
	public void archiveMessageResult(Long result1, boolean result2) {

	}
    
    
    @Override
    public void getConversationResult(List<Message> result) {
        
    }

	@Override
	public void setReadMessageResult(boolean result, Long value) {
		
	}

    @Override
    public void getUsersForMessageGroupResult(List<User> result) // ignore
    {
	}
    
    @Override
    public void saveOrUpdateMessageGroupResult(User result) // ignore
    {
	}
	
	@Override
	public void confirmFriendRequestResult(Long result1, boolean result2) // ignore
	{
	}

	@Override
	public void ignoreFriendRequestResult(Long result1, boolean result2) // ignore
	{
	}
	
	@Override
	public void validAuthorizationKeyResult(boolean result) // ignore
	{
		
	}

	@Override
	public void deleteMessageResult(Long result1, boolean result2) {
		
	}

	@Override
	public void getFriendRequestsResult(List<FriendRequestRecipient> result) {
		
	}

	@Override
	public void getFriendInvitationsCountResult(Long result) {
		
	}

	@Override
	public void searchForFriendsResult(List<User> result) {
		
	}


	@Override
	public void removeFriendRequestResult(Long requestFriendId, boolean result) {
		
	}

	@Override
	public void getExpirableSecurityTokenResult(String result) { }

	@Override
	public void getRemoteUserProfileResult(User user) {
		
	}

	@Override
	public void updateRemoteUserProfileResult(User user) {
		
	}
	
	@Override
	public void getMessageGroupsResult(List<User> result) // ignore
	{
	}
	
	@Override
	public void sendReplyMessageResult(Message result) // ignore
	{
	}

	@Override
	public void getUsersForMessageIdResult(List<User> result) // ignore
	{
	}
	
	@Override
	public void getReceivingUsersResult(List<User> result) // ignore
	{
	}

	@Override
	public void removeMessageGroupResult(Long result1, boolean result2) // ignore
	{
	}

	@Override
	public void archiveConversationResult(Long messageId, boolean result) {
		
	}

	@Override
	public void deleteConversationResult(Long result1, boolean result2) {
		
	}

	@Override
	public void sendRegistrationTokenResult(DeviceToken result) {
		
	}

	public final void sendFriendRequest(String message, List<Long> receivingUserIds, List<String> receivingEmails) {
		final MessageServiceIntegration serverProxy = AppSingleton
				.getInstance().getMessageServiceIntegration();

		// The proxy's current authorization key is sent with the request, and this screen is the
		// callback that receives sendFriendRequestResult.
		serverProxy.sendFriendRequest(
				serverProxy.getTheAuthorizationKey(),
				message,
				receivingUserIds,
				receivingEmails,
				this);
	}

	public final void setInviteeContact(String fullName, String email) {
		// The built user has no id, so the send action takes its email branch for it; the
		// contact's full name is stored in the last-name field.
		this.selectedUser = new User();
		this.selectedUser.setLastName(fullName);
		this.selectedUser.setEmailAddress(email);
		this.emailAddress = null;

		// update email field
		this.emailField.removeTextChangedListener(this);
		this.emailField.setText(this.selectedUser.getLabel());
		this.emailField.addTextChangedListener(this);
	}

	public final void startContactPicker() {
		Intent intent = new Intent(
				Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		// The picked contact's Uri comes back to onActivityResult under
		// REQUEST_CODE_SHOW_CONTACTS_ADDRESSBOOK, where its last path segment serves as the
		// contact id.
		this.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_SHOW_CONTACTS_ADDRESSBOOK);
	}

	public final void launchUserPicker(String prepopulateValue) {
		// The prefill value is passed through ActivityDataManager's static storage, not as an
		// Intent extra.
		ActivityDataManager.setSelectedValue(prepopulateValue);
		Intent i = new Intent("android.intent.action.EDIT", null);
		i.putExtra("id", -1);
		i.putExtra("label", "User");
		i.putExtra("picklistType", 25);
		i.putExtra("Mode", 9);
		i.setClass(_this, SingleItemWithSearchPicker.class);
		// The choice returns under REQUEST_CODE_PICKLIST_SELECT and is read back in
		// onActivityResult.
		startActivityForResult(i, ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT);
	}
}
