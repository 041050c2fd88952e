/*
 * Collects a colleague's email address and name, which can be filled from an address-book contact
 * chosen in a picker, and sends a referral message through the patient helper. A contacts-button
 * tap passes a permission check and then runs the contact task once per screen instance;
 * loadContacts fills the contact list, asyncDisplayContact shows the picker, and onActivityResult
 * copies the pick into the form. The send action validates the form and builds a one-recipient
 * message. With a session it sends at once; without one it stores the message in pendingMessage
 * and logs in, and rpcResultCallback sends it after getLoginSession2 succeeds. A successful
 * saveTellAFriend logs out and blanks the shared session.
 */
package com.renvorio.mdcoder.ui.screen;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.ui.handlers.TellAFriendContactTask;
import app.util.DataHelpers;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Message;
import com.renvorio.mdcoder.dao.model.Recipient;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.helper.LoginHelper;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.TextUtil;

import java.util.Map;

// Lets the user refer a colleague by email.
public class TellAFriendScreen extends RpcAwareScreen implements View.OnClickListener,
    SingleItemPickerDialog.SingleItemPickerDialogListener
{
    public EditText emailControl;
    public EditText firstNameControl;
    public EditText lastNameControl;
    public EditText messageControl;

    /**
     * Rebuilt on each send so it holds exactly one recipient built from the form; its contents are
     * copied into the outgoing message.
     */
    public MDTVector recipients = new MDTVector();
    public PatientHelper patientHelper = null;
    /**
     * Message built while no session existed; rpcResultCallback sends it once the getLoginSession2
     * call succeeds, a session exists and the device is online.
     */
    public Message pendingMessage;
    public Message message = null;
    public ImageView gotoContactsButton;
    /**
     * Lets onResume show the referral notice only on the first resume of this screen instance.
     */
    public boolean showInfoOnResume = true;
    /**
     * Address-book recipients, one per email address, filled by loadContacts and handed to the
     * picker through ActivityDataManager.
     */
    public MDTVector contacts = new MDTVector();
    /**
     * Set before the contact task starts, so repeated taps or a later permission grant do not
     * start it again; nothing in this class clears it.
     */
    public boolean contactsRequested = false;

    // Loads the address book contacts of the given screen.
    public static void loadContactsFor(TellAFriendScreen screen)
    {
        screen.loadContacts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	final LayoutInflater f = LayoutInflater.from(this);
        final View contentView = f.inflate(R.layout.tell_a_friend_activity, null);

		String screenTitle;
		
	    screenTitle = "Refer a Colleague";
        setTitle(screenTitle);
        patientHelper = new PatientHelper(this, this, loginHelper);

		
        // LAYOUT CONTROLS
		gotoContactsButton = (ImageView) contentView.findViewById(R.id.goto_contacts);
		gotoContactsButton.setOnClickListener(this);

        emailControl = (EditText) contentView.findViewById(R.id.email_control);
        messageControl = (EditText) contentView.findViewById(R.id.message_content);
        firstNameControl = (EditText) contentView.findViewById(R.id.first_name_control);
        lastNameControl = (EditText) contentView.findViewById(R.id.last_name_control);

		setContentView(contentView);

	}


    public final void loadContacts()
    {
    // Any exception during the queries ends the load without a message and keeps the contacts
    // gathered so far; if none were gathered, asyncDisplayContact shows the no-contacts notice.
    try
    {

    // Cleared first so a reload does not add duplicate entries.
    contacts.clear();

	ContentResolver cr = getContentResolver();
	Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
	if (cursor.getCount() > 0)
	{
	    while (cursor.moveToNext())
	    {
		String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		String displayName = cursor .getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

		// Contacts with no email rows add nothing; a contact with two addresses yields two
		// recipients that share one display name.
		Cursor emails = cr .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
			ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
			new String[] { contactId }, null);
		while (emails.moveToNext())
		{
		    // One recipient per email address of the contact
		    String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		    String emailType = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

		    Recipient recipient = new Recipient();
		    recipient.setDeviceName(displayName);
		    recipient.setDeviceAddress(email);
		    recipient.setDeviceType(Recipient.RECIPIENT_EMAIL_TYPE);

		    contacts.add(recipient);
		}
		emails.close();
	    }

	}

	cursor.close();

    }
    catch (Exception ee)
    {
    }

    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful pick from the contact picker is handled; any other request or result
		// code is ignored.
		if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT && resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK)
		{
			// Contact chosen
			Recipient contact = ActivityDataManager.getSelectedRecipient();
	        if (contact != null)
	        {
		    	String x,n,f,l;


		    	n = contact.getDeviceName().toString();
		    	x = contact.getDeviceAddress().toString();

		    	emailControl.setText(x);

		    	// Name pieces are used by position: a single piece fills only the first name and
		    	// leaves the last-name field as it was, and pieces after the second are ignored.
		    	String [] names = StringUtil.splitName(n);
		    	if (names.length > 0)
		    	{
		  	    	f = names[0];
		  	    	firstNameControl.setText(f);
		    	}
		    	if (names.length > 1)
		    	{
		  	    	l = names[1];
		    		lastNameControl.setText(l);
		    	}
	        }

		}


	}


	@Override
	public void onActivityResultPicker(int requestCode, int resultCode, Intent data)
	{
		// Picker dialog results take the same path as activity results.
		onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onClick(View v)
	{
		if (v == gotoContactsButton)
		{
			{
				// Runtime permissions
				int currentAPIVersion = Build.VERSION.SDK_INT;
				// A failed check ends the click here; if READ_CONTACTS is later granted with the
				// common request code, onRequestPermissionsResult starts the same task.
				if (!permissionUtil.hasPermissionToAccessContacts(this))
				{
					// No permission
					return;
				}
			}

			if (contactsRequested == false)
			{
				contactsRequested = true;

				new TellAFriendContactTask(this).run();

			}

		}

	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                              String permissions[], int[] grantResults) {
        switch (requestCode) {
		case ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE:
			// Only the first permission and result pair is examined; it must be READ_CONTACTS and
			// granted.
			if (grantResults.length > 0 && permissions.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& permissions[0].equals(Manifest.permission.READ_CONTACTS))
			{
				if (contactsRequested == false)
				{
					contactsRequested = true;
					new TellAFriendContactTask(this).run();
				}
			}


			break;
        default:

	    	// Let the super handle the call
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
		}
    }


    public void asyncDisplayContact()
    {
    // Posts the work to the screen's handler, so the dialog is built and shown on the handler's
    // thread rather than the caller's.
    getHandler().post(new Runnable(){
	    @Override
	    public void run()
	    {
		if (contacts.size() > 0)
		{
		    // The old selection is cleared so onActivityResult sees only this pick; the contact
		    // list goes through ActivityDataManager, not through the intent.
		    ActivityDataManager.setSelectedRecipient(null);
		    ActivityDataManager.setContacts(contacts);
		    Intent newIntent = new Intent(Intent.ACTION_EDIT, null);
		    newIntent.putExtra("id", -1);
		    newIntent.putExtra("label", "Contact");
		    newIntent.putExtra("picklistType", 20);

		    newIntent.putExtra("Mode", 7);

		    newIntent.setClass(_this, com.renvorio.mdcoder.ui.screen.SingleItemPickerDialog.class);

		    SingleItemPickerDialog siped = new SingleItemPickerDialog(TellAFriendScreen.this, TellAFriendScreen.this,newIntent);
		    siped.show();
		}
		else
		{
		   displayInfo("Sorry there are no contacts in your address book that contain email addresses.");
		}
	    }
    		});

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	    getMenuInflater().inflate(R.menu.menu_action_send, menu);
	    return true;
    }


    @Override
    public void rpcResultCallback(String methodName, String callHandle, RpcErrorStatus errorStatus, Map callResult) throws Exception
    {
        // On failure the error text is shown. If it matches the invalid username or password
        // string, the settings mark the login invalid and not logged in once, then are saved.
        if (errorStatus.isSuccess() == false)
        {
		    displayAsyncMessage(errorStatus.getMessage());
		    if (methodName.equals("saveTellAFriend") == false)
		    {
		    	if (callResult != null)
		    	if (((String) callResult.get("ResultStatus")).equals("S_OK"))
		    	{
		    		methodName.equals("saveTellAFriend");
		    	}
		    }

		    String msg = errorStatus.getMessage();
			String msg1 = getResources().getString(R.string.DIALOG_PROMPT_USERNAME_PASSWORD_NOTVALID);

			if (msg.compareTo(msg1) == 0)
			{
			    settingsManager.setValidLogin(false);
			    settingsManager.setLoggedInOnce(false);
			    settingsManager.saveSettings();
			}
	}
	else
	{
	    if (methodName.equals("getLoginSession2"))
	    {

			// The session is written while holding the shared session object's lock.
			synchronized(LoginHelper.m_daoLoginSession)
			{
				LoginHelper.m_daoLoginSession.setSession((String)callResult.get("Session"));
			}

			// If unique token from remote is different, use it
			String rdut = TextUtil.NullBlank((String) callResult.get("remoteDeviceUniqueToken"));
			// The remote token replaces the stored one when the stored one is empty or differs;
			// for example, stored A and remote B leads to saving B, while equal tokens cause no
			// save.
			if (StringUtil.isEmpty(rdut) == false)
			{
			    if (StringUtil.isEmpty(appInstance.getSettingsManager().getDeviceUniqueToken()) || (StringUtil.isSame(rdut, appInstance.getSettingsManager().getDeviceUniqueToken()) == false))
			    {
				appInstance.getSettingsManager().setDeviceUniqueToken(rdut);
				appInstance.getSettingsManager().savePersistantState();
			    }
			}

			// If there is no session or no connection, the message stays in pendingMessage and is
			// not sent.
			if (StringUtil.isEmpty(loginHelper.getSession()) == false)
			{
			    if (getConnectionUtil().isConnected(this))
			    {
					patientHelper.sendTellAFriendMessage(pendingMessage);
			    }
			}

	    }
	    else
	    if (methodName.equals("saveTellAFriend"))
	    {
	    	// Message sent; log out and clear the session
	    	loginHelper.setLoggedOut();
			// After a successful referral the screen logs out and blanks the shared session
			// string.
			LoginHelper.m_daoLoginSession.setSession("");

	    }

	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
      switch(keyCode)
      {
	     case KeyEvent.KEYCODE_BACK:
		// Back sets the back result, closes the screen and consumes the key.
		setResult(ActivityDataManager.RESULT_CODE_TELL_A_FRIEND_BACK);
		this.finish();
		return true;
      }
      return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume()
    {
		super.onResume();

		if (showInfoOnResume == true)
		{
			showInfoOnResume = false;
			displayInfo("Refer a colleague to MDCoder and when they sign up you will get $100.00 off your next invoice as a small token of our appreciation! No limits, no catches!");
		}
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
			switch (item.getItemId())
			{
			case android.R.id.home:
				this.setResult(ActivityDataManager.RESULT_CODE_TELL_A_FRIEND_BACK);
				this.finish();
				return true;

			case R.id.action_send_action:
			    {
					String email, firstname, lastname;
					email = DataHelpers.getTrimmedText(emailControl);
					firstname = DataHelpers.getTrimmedText(firstNameControl);
					lastname = DataHelpers.getTrimmedText(lastNameControl);

					// Checks run in order email, first name, last name; the first empty field
					// shows its prompt and stops the send.
					if (StringUtil.isEmpty(email))
					{
						 displayInfo("Please enter an email address.");
						 return true;
					}

					if (StringUtil.isEmpty(firstname))
					{
						 displayInfo("Please enter a valid first name.");
						 return true;
					}

					if (StringUtil.isEmpty(lastname))
					{
						 displayInfo("Please enter a valid last name.");
						 return true;
					}

					email = DataHelpers.getTrimmedText(emailControl);
					firstname = DataHelpers.getTrimmedText(firstNameControl);
					lastname = DataHelpers.getTrimmedText(lastNameControl);

					// Put into a vector
					recipients.removeAll();

					Recipient theRecipient = new Recipient();
					theRecipient.setDeviceType(Recipient.RECIPIENT_EMAIL_TYPE);
					theRecipient.setDeviceAddress(email);
					theRecipient.setDeviceName(firstname + " " + lastname);

					// Format is checked only after the emptiness checks, so an empty email gets
					// the enter-address prompt instead of this one.
					if (StringUtil.isEmail(email) == false)
					{
						 displayInfo("Invalid email address. Please correct.");
						 return true;
					}
					recipients.add(theRecipient);

					String m = DataHelpers.getTrimmedText(messageControl);

					message = new Message();
					message.getRecipients().removeAll();
					message.getRecipients().addAll(recipients);
					message.setMessage(m);

					// Without a session it logs in with the stored username and password only when
					// online and login is allowed, and keeps the message for the callback; with a
					// session it sends directly when online.
					if (StringUtil.isEmpty(loginHelper.getSession()))
					{
					    if (getConnectionUtil().isConnected(this) && settingsManager.isAbleToLoginIn())
					    {
						pendingMessage = message; // Save
						loginHelper.executeLogin(AppSingleton.getInstance().getSettingsManager().getSettings().m_username,AppSingleton.getInstance().getSettingsManager().getSettings().m_password);
					    }
					    else
					    {
						displayInfo("Unable to send the invitation. Please check your connection and try again.");
						return true;
					    }
					}
					else
					{
					    if (StringUtil.isEmpty(loginHelper.getSession()) == false)
					    {
						if (getConnectionUtil().isConnected(this))
						{
							patientHelper.sendTellAFriendMessage(message);
						}
						else
						{
							displayInfo("Unable to send the invitation. Please check your connection and try again.");
							return true;
						}
					    }
					}

			    // Result 103 and the toast follow a request whose send started now or was deferred
			    // to login. Offline or unable to log in, a message shows and the screen stays open.
			    setResult(ActivityDataManager.RESULT_CODE_TELL_A_FRIEND_DONE);
				// The screen closes and the toast appears before any RPC result arrives, so the
				// toast does not reflect the server's answer.
				this.finish();

				String toastMsg = "Sent Invitation";

	    		// Toast the outcome
	    	    showToast(toastMsg);
				return true;
			    }

			default:
			    break;
			}

		return super.onOptionsItemSelected(item);
    }


}
