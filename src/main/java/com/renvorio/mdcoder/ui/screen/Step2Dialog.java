/*
 * Second registration step, collecting an optional biller's name, email, phone and password. Next
 * validates the fields, asks loginHelper whether the biller email is already registered, and
 * rpcResultCallback posts EmailInUseDialogTask or Step2NextRunnable. onNext2 stores the biller
 * details in settingsManager, clears the skip flag and starts Step3Dialog. The skip link sets the
 * flag and starts step 3 without validating or saving anything. Both paths use
 * REQUEST_REG_WIZARD_STEP_3, so onActivityResult handles step 3's reply the same way.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.handlers.EmailInUseDialogTask;
import app.ui.handlers.Step2EmailErrorRunnable;
import app.ui.handlers.Step2NextRunnable;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.net.RpcErrorStatus;

import java.util.Map;

/**
 * Second registration step, for a biller account, and it can be skipped. Finishes with
 * RESULT_REG_WIZARD_STEP_2_DONE when the later steps complete and with RESULT_REG_WIZARD_STEP_2_BACK
 * when cancelled.
 */
public class Step2Dialog extends RpcAwareScreen
{
	public EditText firstNameField;
	public EditText lastNameField;
	public EditText emailField;
	public EditText passwordField;
	public EditText confirmPasswordField;
	public EditText phoneField;
	public TextView skipButton;

	@Override
	public void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );

		setTitle( "Step 2 of 4" );

		View contentView = LayoutInflater.from( this ).inflate( R.layout.step2, null );

		// The fields start empty, because no saved biller values are loaded into them here.
		firstNameField = (EditText)contentView.findViewById( R.id.txtFirstName );
		lastNameField = (EditText)contentView.findViewById( R.id.txtLastName );
		emailField = (EditText)contentView.findViewById( R.id.txtEmail );
		passwordField = (EditText)contentView.findViewById( R.id.txtPassword );
		confirmPasswordField = (EditText)contentView.findViewById( R.id.txtConfirmPassword );
		phoneField = (EditText)contentView.findViewById( R.id.txtPhone );
		skipButton = (TextView)contentView.findViewById( R.id.txtSkip );

		skipButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// The skip flag is set before step 3 starts. On this path the biller fields are
				// neither validated nor stored.
				settingsManager.setSkipRegBiller( true );

				Intent intent = new Intent( Intent.ACTION_EDIT, null );
				intent.setClass( _this, Step3Dialog.class );

				startActivityForResult( intent, ActivityDataManager.REQUEST_REG_WIZARD_STEP_3 );
			}
		} );

		setContentView( contentView );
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
				getHandler().post(new Step2EmailErrorRunnable(this));

			loginHelper.setLoggedOut();
		}
		else if ((null != resultMap) && ((String)resultMap.get("ResultStatus")).equals("S_OK"))
		{
			asyncHidePleaseWait();

			if (methodName.equals("getExistingAccountRequest"))
			{
				boolean bRes = true;

				// AccountExists is read as in step 1: missing or empty means in use, and only
				// "true" in any case counts as true.
				String tmp = (String)resultMap.get( "AccountExists" );

				if (!StringUtil.isEmpty(tmp))
					bRes = (Boolean.valueOf( tmp )).booleanValue();

				if (bRes)
					getHandler().post(new EmailInUseDialogTask(this));
				else
					getHandler().post(new Step2NextRunnable(this));
			}
		}
		else
		{
			// Unlike a failed call, a reply without S_OK only hides the wait indicator and shows
			// no message, so the user stays on this step.
			asyncHidePleaseWait();
		}
	}

	public void onOkay()
	{
		setResult(ActivityDataManager.RESULT_REG_WIZARD_STEP_2_DONE);
		finish();
	}

	public void onCancel()
	{
		setResult(ActivityDataManager.RESULT_REG_WIZARD_STEP_2_BACK);
		finish();
	}

	public void onNext()
	{
		if (!validateFields())
			return;

		showPleaseWait("Please wait...");

		// The check uses the biller's email, and the answer arrives in rpcResultCallback.
		loginHelper.usernameExists(emailField.getText().toString());
	}

	public void onNext2()
	{
		// Validating again at save time means the stored biller values are the ones checked now.
		if (!validateFields())
			return;

		settingsManager.setRegBillerFirstName(firstNameField.getText().toString());
		settingsManager.setRegBillerLastName(lastNameField.getText().toString());
		settingsManager.setRegBillerEmail(emailField.getText().toString());
		settingsManager.setRegBillerPassword(passwordField.getText().toString());
		settingsManager.setRegBillerPhone(phoneField.getText().toString());
		// Clearing the flag undoes a skip taken earlier once biller details are saved.
		settingsManager.setSkipRegBiller(false);

		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, Step3Dialog.class);

		startActivityForResult(intent, ActivityDataManager.REQUEST_REG_WIZARD_STEP_3);
	}

	public final boolean validateFields()
	{
		String firstName = firstNameField.getText().toString();
		String lastName = lastNameField.getText().toString();
		String email = emailField.getText().toString();
		String phone = phoneField.getText().toString();
		String password = passwordField.getText().toString();
		String confirmPassword = confirmPasswordField.getText().toString();

		boolean emailBool = !StringUtil.isEmpty(email);
		boolean firstNameBool = !StringUtil.isEmpty(firstName);
		boolean lastNameBool = !StringUtil.isEmpty(lastName);
		boolean phoneBool = !StringUtil.isEmpty(phone);
		boolean passBool = !StringUtil.isEmpty(password);
		boolean cPassBool = !StringUtil.isEmpty(confirmPassword);

		// The order matches step 1 without the zip code, and the first failure stops the checks.
		// Password "abcdefgh" with confirmation "abcdefgH" passes every check except the final
		// match.
		if (!firstNameBool)
		{
			displayInfo("Please enter a valid first name.");
			return false;
		}
		else if (!lastNameBool)
		{
			displayInfo("Please enter a valid last name.");
			return false;
		}
		else if (!emailBool)
		{
			displayInfo("Please enter a valid email.");
			return false;
		}
		else if (!phoneBool)
		{
			displayInfo("Please enter a valid phone.");
			return false;
		}
		else if (!passBool)
		{
			displayInfo("Please enter a password with 8 characters or more.");
			return false;
		}
		else if (!cPassBool)
		{
			displayInfo("Please confirm the password.");
			return false;
		}
		else if (password.length() < 8)
		{
			displayInfo("Please enter a password with 8 characters or more.");
			return false;
		}
		else if (!password.equals(confirmPassword))
		{
			displayInfo("The passwords do not match.");
			return false;
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// RESULT_REG_WIZARD_STEP_3_DONE from step 3 finishes this step with
		// RESULT_REG_WIZARD_STEP_2_DONE, which in turn completes step 1.
		if ((requestCode == ActivityDataManager.REQUEST_REG_WIZARD_STEP_3) && (resultCode == ActivityDataManager.RESULT_REG_WIZARD_STEP_3_DONE))
			onOkay();
	}
}
