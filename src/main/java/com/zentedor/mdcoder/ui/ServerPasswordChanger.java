/*
 * Walks the user through changing the server password with a chain of modal dialogs: current
 * password, then new, then confirmation. Each OK press reads the text field and opens the next
 * step by calling changeServerPassword again, keeping entries in currentPassword and newPassword
 * between dialogs. A new password too short after trimming, or a confirmation that differs, shows
 * a retry prompt that restarts at the new-password step. When the confirmation matches, a
 * LoginHelper sends the change, and the activity receives the reply as its RpcResultCallback.
 */
package com.zentedor.mdcoder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.helper.LoginHelper;
import com.zentedor.mdcoder.net.RpcResultCallback;

public class ServerPasswordChanger {
	public Activity activity;

	public String newPassword ="";
	public String currentPassword ="";
	
	
	/**
	 * Steps in the order the dialogs appear; the flow starts at eCurrentPassword.
	 */
	public enum eChangePasswordState {
		eCurrentPassword,
		eNewPassword,
		eConfirmPassword
	}

	
	public ServerPasswordChanger(Activity activity) {
		this.activity = activity;
	}
	
	
	/**
	 * Builds and shows one dialog for the given step; the step is captured so the OK handler knows
	 * which field to fill and what to open next.
	 */
	public void changeServerPassword(final eChangePasswordState passwordState) {

				LayoutInflater factory = LayoutInflater.from(activity);
				// The inflated layout must hold R.id.password_edit, which the OK handler looks up.
				final View textEntryView = factory.inflate(R.layout.password_entry, null);
				String labelText = "Current Password:";
				if (passwordState == eChangePasswordState.eNewPassword) {
					labelText = "New Password:";
				}else if (passwordState == eChangePasswordState.eConfirmPassword) {
					labelText = "Confirm Password:";
				}

				new AlertDialog.Builder(activity).setIcon(R.drawable.alert_dialog_icon).setCancelable(false)
				        .setTitle(labelText).setView(textEntryView)
				        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
						        Dialog popupDialog = (Dialog) dialog;
						        popupDialog.setCancelable(false);

						        EditText passwordEdit = (EditText) popupDialog.findViewById(R.id.password_edit);

						        if (passwordState == eChangePasswordState.eCurrentPassword) {
						        	
						        	currentPassword = passwordEdit.getText().toString();
						        	
						        	changeServerPassword(eChangePasswordState.eNewPassword);
						        	
						        }else if (passwordState == eChangePasswordState.eNewPassword) {
						        	
						        	newPassword = passwordEdit.getText().toString();


						        	// "  abcdefg " trims to 7 characters and is rejected, while
						        	// "abcd efgh" has 9 and passes; the stored value keeps its
						        	// spaces.
						        	if(StringUtil.isEmpty(newPassword) || newPassword.trim().length() < 8) {

				        		    	AlertDialog.Builder alertBox = new AlertDialog.Builder(activity);
				        		    	alertBox.setCancelable(false);
				        		    	alertBox.setMessage("Invalid New Password. Minimum 8 characters. Try Again?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
				        		    		public void onClick(DialogInterface dialog, int which) {

				        		    			changeServerPassword(eChangePasswordState.eNewPassword);
				        		    		}
				        		    	}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
				        		    		public void onClick(DialogInterface dialog, int which) {
				        		    		}
				        		    	}).show();
				        		    	
						        	}else{

						        		changeServerPassword(eChangePasswordState.eConfirmPassword);
						        	}
						        	
						        }else if (passwordState == eChangePasswordState.eConfirmPassword) {
						        	
						        	String testString = passwordEdit.getText().toString();

						        	// Exact, case-sensitive comparison, so "Secret12" and
						        	// "secret12" do not match.
						        	if(newPassword.equals(testString)) {
						        		
										LoginHelper loginHelper = new LoginHelper(activity);
										// The activity must implement RpcResultCallback, or this
										// cast throws.
										loginHelper.setRpcResultCallback((RpcResultCallback) activity);
										loginHelper.executeChangePassword(currentPassword, newPassword);
										
						        	
						        	}else{
						        		
						        		AlertDialog.Builder alertBox = new AlertDialog.Builder(activity);
						        		alertBox.setCancelable(false);
				        		    	alertBox.setMessage("New Password did not match. Try again.").setPositiveButton("YES", new DialogInterface.OnClickListener() {
				        		    		public void onClick(DialogInterface dialog, int which) {

				        		    			// A mismatch restarts at the new-password step,
				        		    			// keeping the current password already entered.
				        		    			changeServerPassword(eChangePasswordState.eNewPassword);
				        		    		}
				        		    	}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
				        		    		// Choosing NO closes the prompt and ends the flow with
				        		    		// no further dialog.
				        		    		public void onClick(DialogInterface dialog, int which) {
				        		    		}
				        		    	}).show();
						        	}
						        	
						        	
						        }
					        }
				        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					        // Cancel ends the flow at any step; entered values stay in the fields.
					        public void onClick(DialogInterface dialog, int whichButton) {
					        }
				        }).create().show();

	
	}

}
