/*
 * First registration step. onCreate fills the fields from registration values saved in
 * settingsManager and falls back to the device's first Google account for the email. Next
 * validates the fields, shows a wait indicator and asks loginHelper whether the email is already
 * registered. rpcResultCallback then posts Step1EmailInUseRunnable, Step1NextRunner or
 * Step1EmailErrorRunnable depending on the reply. Nothing is written to settings until onNext2,
 * which validates again before storing the details and starting Step2Dialog with
 * REQUEST_REG_WIZARD_STEP_2.
 */
package com.renvorio.mdcoder.ui.screen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.ui.handlers.Step1EmailErrorRunnable;
import app.ui.handlers.Step1EmailInUseRunnable;
import app.ui.handlers.Step1NextRunner;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.net.RpcErrorStatus;

import java.util.Map;

/**
 * First of four registration steps. It collects the user's details and asks the server whether the
 * email is already taken. onNext2 then saves the details and opens step 2. Finishes with
 * RESULT_REG_WIZARD_STEP_1_DONE when the later steps complete and with RESULT_REG_WIZARD_STEP_1_BACK
 * when cancelled.
 */
public class Step1Dialog extends RpcAwareScreen
{
	public EditText firstNameField;
	public EditText lastNameField;
	public EditText emailField;
	public EditText passwordField;
	public EditText confirmPasswordField;
	public EditText zipCodeField;
	public EditText phoneField;
	/**
	 * Practice name is saved with the other details, but validateFields does not require it.
	 */
	public EditText practiceNameField;

	@Override
	public void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );

		setTitle("Step 1 of 4");

		View contentView = LayoutInflater.from(this).inflate(R.layout.step1, null);

		firstNameField = (EditText)contentView.findViewById(R.id.txtFirstName);
		lastNameField = (EditText)contentView.findViewById(R.id.txtLastName);
		emailField = (EditText)contentView.findViewById(R.id.txtEmail);
		passwordField = (EditText)contentView.findViewById(R.id.txtPassword);
		confirmPasswordField = (EditText)contentView.findViewById(R.id.txtConfirmPassword);
		zipCodeField = (EditText)contentView.findViewById(R.id.txtZipCode);
		phoneField = (EditText)contentView.findViewById(R.id.txtPhone);
		practiceNameField = (EditText)contentView.findViewById(R.id.txtPracticeName);

		firstNameField.setText(settingsManager.getRegFirstName());
		lastNameField.setText(settingsManager.getRegLastName());
		emailField.setText(settingsManager.getRegEmail());
		passwordField.setText(settingsManager.getRegPassword());
		// The confirm field is filled with the saved password, so a returning user passes the
		// match check without retyping.
		confirmPasswordField.setText(settingsManager.getRegPassword());
		zipCodeField.setText(settingsManager.getRegZip());
		phoneField.setText(settingsManager.getRegPhone());
		practiceNameField.setText(settingsManager.getRegPracticeName());
		
		// The Google account lookup runs only when no email was saved. Any exception from it is
		// swallowed and leaves the field empty.
		if (StringUtil.isEmpty(emailField.getText().toString()))
		{
			try
			{
				Account[] googleAccounts = AccountManager.get(this).getAccountsByType( "com.google" );
				
				if (googleAccounts.length > 0)
				{
					// When there are several Google accounts, only the first one returned is used.
					Account googleAccount = googleAccounts[0];
					String email = googleAccount.name;
					emailField.setText(email);
				}
			}
			catch (Exception e)
			{
				// prefilling the email is optional
			}
		}
		
		setContentView(contentView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_action_next, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.action_next_action:
				// The toast appears before validation, so it shows even when validateFields
				// rejects the input.
				showToast( "Please wait..." );
				onNext();
				return true;
			case android.R.id.home:
				onCancel();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void rpcResultCallback( String methodName, String callId, RpcErrorStatus status, Map resultMap ) throws Exception
	{
		// A failed call shows the email error for getExistingAccountRequest and marks loginHelper
		// as logged out for any method.
		if (!status.isSuccess())
		{
			asyncHidePleaseWait();

			if (methodName.equals("getExistingAccountRequest"))
				getHandler().post(new Step1EmailErrorRunnable(this));

			loginHelper.setLoggedOut();
		}
		else if ((null != resultMap) && ((String)resultMap.get("ResultStatus")).equals("S_OK"))
		{
			asyncHidePleaseWait();

			if (methodName.equals("getExistingAccountRequest"))
			{
				boolean bRes = true;

				// AccountExists defaults to true when it is missing or empty, so an unclear reply
				// is treated as the email being in use. Boolean.valueOf gives true only for "true"
				// in any case, so "false" or any other text lets the wizard continue.
				String tmp = (String)resultMap.get("AccountExists");

				if (!StringUtil.isEmpty(tmp))
					bRes = (Boolean.valueOf(tmp)).booleanValue();

				// Each outcome is posted as a runnable so the dialog or next step runs on the
				// handler's thread rather than inside the RPC callback.
				if (bRes)
					getHandler().post(new Step1EmailInUseRunnable(this));
				else
					getHandler().post(new Step1NextRunner(this));
			}
		}
		else
		{
			// A reply whose ResultStatus is not S_OK gets the same email error as a failed call,
			// but does not log out.
			asyncHidePleaseWait();

			if (methodName.equals("getExistingAccountRequest"))
				getHandler().post(new Step1EmailErrorRunnable(this));
		}
	}

	public void onCancel()
	{
		setResult(ActivityDataManager.RESULT_REG_WIZARD_STEP_1_BACK);
		finish();
	}

	public void onOkay()
	{
		setResult(ActivityDataManager.RESULT_REG_WIZARD_STEP_1_DONE);
		finish();
	}

	public void onNext()
	{
		if (!validateFields())
			return;

		showPleaseWait("Please wait...");

		// The answer arrives later in rpcResultCallback, and until then nothing is saved.
		loginHelper.usernameExists(emailField.getText().toString());

	}

	public void onNext2()
	{
		// Validating again at save time means the stored values are the ones checked now, even if
		// fields changed while the email check was pending.
		if (!validateFields())
			return;

		// The confirmation field is not stored. onCreate fills it from the saved password instead.
		settingsManager.setRegFirstName(firstNameField.getText().toString());
		settingsManager.setRegLastName(lastNameField.getText().toString());
		settingsManager.setRegEmail(emailField.getText().toString());
		settingsManager.setRegPassword(passwordField.getText().toString());
		settingsManager.setRegZip(zipCodeField.getText().toString());
		settingsManager.setRegPhone(phoneField.getText().toString());
		settingsManager.setRegPracticeName(practiceNameField.getText().toString());

		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, Step2Dialog.class);

		// This request code is what onActivityResult matches to recognise step 2's reply.
		startActivityForResult(intent, ActivityDataManager.REQUEST_REG_WIZARD_STEP_2);
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// RESULT_REG_WIZARD_STEP_2_DONE from step 2 means the remaining steps finished, so this step
		// finishes with RESULT_REG_WIZARD_STEP_1_DONE and the chain unwinds. Any other result leaves
		// this step open.
		if ((requestCode == ActivityDataManager.REQUEST_REG_WIZARD_STEP_2) && (resultCode == ActivityDataManager.RESULT_REG_WIZARD_STEP_2_DONE))
		{
			onOkay();
		}
	}

	public final boolean validateFields()
	{
		String firstName = firstNameField.getText().toString();
		String lastName = lastNameField.getText().toString();
		String email = emailField.getText().toString();
		String zipCode = zipCodeField.getText().toString();
		String phone = phoneField.getText().toString();
		String password = passwordField.getText().toString();
		String confirmPassword = confirmPasswordField.getText().toString();

		boolean emailBool = !StringUtil.isEmpty(email);
		boolean firstNameBool = !StringUtil.isEmpty(firstName);
		boolean lastNameBool = !StringUtil.isEmpty(lastName);
		boolean zipBool = !StringUtil.isEmpty(zipCode);
		boolean phoneBool = !StringUtil.isEmpty(phone);
		boolean passBool = !StringUtil.isEmpty(password);
		boolean cPassBool = !StringUtil.isEmpty(confirmPassword);

		// Checks run in screen order and stop at the first failure, so one message is shown per
		// attempt. A 7-character password such as "abc1234" passes the empty check but fails the
		// length check, while "abc12345" passes.
		if (!firstNameBool)
		{
			displayInfo("Please enter a valid first name.");
			return false;
		}

		if (!lastNameBool)
		{
			displayInfo("Please enter a valid last name.");
			return false;
		}

		if (!emailBool)
		{
			displayInfo("Please enter a valid email.");
			return false;
		}
		else if (!zipBool)
		{
			displayInfo("Please enter a valid zip code.");
			return false;
		}
		else if (!phoneBool)
		{
			displayInfo("Please enter a valid phone.");
			return false;
		}
		else if (!passBool)
		{
			// The empty-password message already states the length rule and uses the same text as
			// the length check below.
			displayInfo("Please enter a password with 8 characters or more.");
			return false;
		}
		else if (!cPassBool)
		{
			displayInfo("Please confirm your password.");
			return false;
		}
		else if (password.length() < 8)
		{
			displayInfo("Please enter a password with 8 characters or more.");
			return false;
		}
		else if (!password.equals(confirmPassword))
		{
			displayInfo("Your passwords do not match.");
			return false;
		}

		return true;
	}
}
