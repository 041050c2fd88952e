/*
 * Runs the registration wizard's final step: the user builds a list of practice locations, and the
 * account creation request is then sent. onCreate copies the saved locations into the local
 * locations list, which LocationAdapter displays directly and which the hospital and office
 * buttons extend through NewLocationDialog callbacks. The delete button toggles deleteMode; while
 * it is on, row taps mark entries, and the next delete tap removes the marked ones. onNext
 * requires at least one location, writes the list back to settingsManager and sends every saved
 * registration field through loginHelper.registerNewAccount. rpcResultCallback handles the reply,
 * and on success it resets stored app state and saves the new credentials before posting
 * AccountCreatedRunnable.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.handlers.AccountCreatedRunnable;
import app.ui.handlers.RegistrationFailedTask;

import com.renvorio.mdcoder.R;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.net.RpcErrorStatus;

import java.util.ArrayList;
import java.util.Map;

public class Step4Dialog extends RpcAwareScreen implements NewLocationDialog.NewLocationDialogListener {
	/* UI Variables */
	public ListView locationListView;
	public TextView hospitalButton;
	public TextView officeButton;
	public TextView deleteButton;

	/* User Information */
	public ArrayList<Location> locations;



	/**
	 * Read by the delete button, by row taps and by LocationAdapter.getView. While it is true,
	 * rows show checkboxes and taps flip a location's deletion mark.
	 */
	public boolean deleteMode = false;



	/**
	 * The two add methods differ only in the office flag. Passing this as the listener routes the
	 * finished or canceled dialog back to the two listener methods below.
	 */
	public final void addHospitalLocation() {
		NewLocationDialog dlg = new NewLocationDialog();
		dlg.setInpatientOrAmbulatory(this.settingsManager.getRegInpatientOrAmbulatory());
		dlg.setOffice(false);
		dlg.queryForInfo(this, this);
	}

	public final void addOfficeLocation() {
		NewLocationDialog dlg = new NewLocationDialog();
		dlg.setInpatientOrAmbulatory(this.settingsManager.getRegInpatientOrAmbulatory());
		dlg.setOffice(true);
		dlg.queryForInfo(this, this);
	}

	@Override
	public void newLocationDialogListenerDialogDone(NewLocationDialog dialog) {
		// Only the local list grows here; settingsManager is not changed until onNext.
		locations.add(dialog.getLocation());
		this.refreshListViewData();
		// Adding a location always re-enables the delete button.
		deleteButton.setEnabled(!locations.isEmpty());
	}

	@Override
	public void newLocationDialogListenerDialogCanceled(NewLocationDialog dialog) {}

	public void onCancel() {
		// No damage has been done, no cleanup necessary.
		setResult(OKAY_CANCEL);
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.locations = new ArrayList<Location>();
		// The entries are copied into a new list, so additions and deletions stay local until
		// onNext replaces the saved list, and leaving through onCancel drops them.
		this.locations.addAll(this.settingsManager.getRegLocations());

		this.setTitle("Step 4 of 4");

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.step4, null);

		hospitalButton = (TextView) view.findViewById(R.id.infoHospitalButton);
		hospitalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Step4Dialog.this.addHospitalLocation();
			}
		});
		officeButton = (TextView) view.findViewById(R.id.infoOfficeButton);
		officeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Step4Dialog.this.addOfficeLocation();
			}
		});
		deleteButton = (TextView) view.findViewById(R.id.infoDeleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If we are in delete mode, commit any deletions
				if (Step4Dialog.this.deleteMode) {
					// On the first tap deleteMode is false, so nothing is removed and the tap only
					// turns delete mode on. On the second tap the loop walks from the end so that
					// a removal never shifts indexes still to visit: with three locations marked
					// at 0 and 2, x=2 is removed, x=1 is kept and x=0 is removed, leaving one.
					for (int x = Step4Dialog.this.locations.size(); --x >= 0;) {
						if (Step4Dialog.this.locations.get(x).isMarkForDeletion()) {
							Step4Dialog.this.locations.remove(x);
						}
					}
				}
				// Toggle delete mode
				Step4Dialog.this.deleteMode = !Step4Dialog.this.deleteMode;

				// This runs after the removals, so deleting every location disables the button.
				deleteButton.setEnabled(!locations.isEmpty());

				Step4Dialog.this.refreshListViewData();
			}
		});

		// A screen opened with no saved locations starts with delete disabled.
		deleteButton.setEnabled(!locations.isEmpty());

		locationListView = (ListView) view.findViewById(R.id.infoLocationListView);
		// The adapter holds no items of its own; it reads the outer locations list, so changes to
		// that list need only refreshListViewData.
		locationListView.setAdapter(new LocationAdapter(
			this, 
			R.layout.checkboxlistcell));
		locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// toggleSelectedItem acts on the position; the view argument is not used there.
				toggleSelectedItem(Step4Dialog.this.locationListView.getChildAt(position), position);
			}
		});

		setContentView(view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_action_next, menu);
        return true;
	}

	public void onNext() {
		boolean ok = true;
		// An empty list stops here with a message, and nothing is saved or sent.
		if (locations.isEmpty()) {
			this.displayInfo("You must specify at least one location.");
			ok = false;
		}

		if (ok == false) {
			return;
		}

		// Set the final return values.
		this.settingsManager.getRegLocations().clear();
		// Clearing first and then adding replaces the contents of the saved list with this
		// screen's entries, which registerNewAccount then receives.
		this.settingsManager.getRegLocations().addAll(locations);

		// The wait indicator stays up until rpcResultCallback hides it on one of its paths.
		this.showPleaseWait("Creating Account...");

		// The server's reply comes back through rpcResultCallback.
		loginHelper.registerNewAccount(
			this.settingsManager.getRegFirstName(),
			this.settingsManager.getRegLastName(),
			this.settingsManager.getRegPracticeName(),
			this.settingsManager.getRegEmail(),
			this.settingsManager.getRegZip(),
			this.settingsManager.getRegPhone(),
			this.settingsManager.getRegSpecialty(),
			this.settingsManager.isRegIsPqri(),
			this.settingsManager.getRegInpatientOrAmbulatory(),
			this.settingsManager.getRegLocations(),
			this.settingsManager.getRegPassword(),
			this.settingsManager.isSkipRegBiller(),
			this.settingsManager.getRegBillerFirstName(),
			this.settingsManager.getRegBillerLastName(),
			this.settingsManager.getRegBillerEmail(),
			this.settingsManager.getRegBillerPhone(),
			this.settingsManager.getRegBillerPassword());
	}

	public void onOkay() {
		setResult(OKAY);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        case R.id.action_next_action:
            showToast("Please wait...");
            onNext();
            return true;
	    case android.R.id.home:
	    	onCancel();
	    	return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Redraws the existing rows without asking the adapter for a new count; it is enough when only
	 * deletion marks change.
	 */
	public void refreshListView() {
		locationListView.invalidateViews();
	}

	/**
	 * Invalidating the data set makes the list query getCount and getView again, which is needed
	 * when entries are added, removed or shown with a different layout.
	 */
	public void refreshListViewData() {
		LocationAdapter adapter = (LocationAdapter) (this.locationListView.getAdapter());
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void rpcResultCallback(
			String actionName,
			String stringParam,
			RpcErrorStatus errstatus,
			Map bundle) throws Exception {
		boolean success = errstatus.isSuccess();
		if (success == false) {
			// Handle the failure (logout)
			asyncHidePleaseWait();

			// Only a failed "getNewAccountRequest" posts the failure task, but every failure marks
			// the user as logged out.
			if (actionName.equals("getNewAccountRequest")) {
				getHandler().post(new RegistrationFailedTask (
					this));
			}

			// Unknown error or likely failure.
			loginHelper.setLoggedOut();
		}
		else {
			if (bundle != null) {
				String resultStatus = (String)(bundle.get("ResultStatus"));
				// Only "S_OK" continues; any other status just hides the wait indicator.
				if (resultStatus.equals("S_OK")) {
					// Dismiss the dialog before performing any other action.
					asyncHidePleaseWait();

					if (actionName.equals("getNewAccountRequest")) {
						this.asyncShowPleaseWait("Please wait...");

						// Wipes each listed manager's stored state and the attachments, so the new
						// account starts without data left from an earlier login.
						picklistManager.resetPersistantState();
						patientManager.resetPersistantState();
						codeManager.resetPersistantState();
						settingsManager.resetPersistantState();
						bundleManager.resetPersistantState();
						udfManager.resetPersistantState();
						primaryKeyPoolManager.resetPersistantState();
						attachmentManager.deleteAttachments();
						
						// After the reset, these lines set the filter and location settings to
						// start values and then save them.
						this.settingsManager.setLoggedInOnce(false);
						this.settingsManager.setAskedToChangeLocationAfterLoginOnce(false);
						this.settingsManager.setDefaultLocation("Not assigned");
						this.settingsManager.setFilterByMultiLocation(false);
						this.settingsManager.setMultiLocationFilter("");
						this.settingsManager.setFilterByMultiLocation(false);
						this.settingsManager.setMultiProviderFilter("");
						this.settingsManager.setMultiTeamsFilter("");
						this.settingsManager.setFilterByProvider(false);
						this.settingsManager.savePersistantState();

						// Stores the registration email and password as the saved username and
						// password through the application instance's settings manager.
						this.appInstance.getSettingsManager().getSettings().m_username = this.settingsManager.getRegEmail();
						this.appInstance.getSettingsManager().getSettings().m_password = this.settingsManager.getRegPassword();
						this.appInstance.getSettingsManager().savePersistantState();

						asyncHidePleaseWait();

						// Posted through the handler, so the follow-up runs as a separate message.
						getHandler().post(new AccountCreatedRunnable (
							this));
					}
				}
				else {
					// The result status was invalid.
					asyncHidePleaseWait();
				}
			}
			else {
				// The results are invalid.
				asyncHidePleaseWait();
			}
		}
	}

	public void toggleSelectedItem(View v, int position) {
		// Marks change only in delete mode; outside it, a tap just redraws the rows.
		if (deleteMode) {
			Location location = locations.get(position);
			location.setMarkForDeletion(!location.isMarkForDeletion());
		}

		refreshListView();
	}





	/**
	 * Presents the outer locations list. The count, the items and isEmpty are all read live from
	 * that list rather than from ArrayAdapter's own storage.
	 */
	public class LocationAdapter extends ArrayAdapter {
		public LayoutInflater	inflater;

		public LocationAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			int count = locations.size();
			return (count);
		}

		@Override
		public Object getItem(int location) {
			return (locations.get(location));
		}

		@Override
		public long getItemId(int location) {
			// The position doubles as the row id.
			return location;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int arg0) {
			return true;
		}

		@Override
		public View getView(int location, View convertView, ViewGroup parent) {
			View retval = null;
			// A recycled row is reused, and its sizes, image and text are all set again below.
			if (convertView != null) {
				retval = convertView;
			}
			else {
				retval = inflater.inflate(
					R.layout.checkboxlistcell,
					null);
			}

			ImageView im = (ImageView) retval.findViewById(R.id.patientcheckbox);
			LinearLayout ll = (LinearLayout) retval.findViewById(R.id.patientInfoLayout);
			TextView tv1 = (TextView) retval.findViewById(R.id.patientInfoTopView);
			TextView tv2 = (TextView) retval.findViewById(R.id.patientInfoBottomView);

			tv1.setSingleLine();
			tv2.setSingleLine();

			// In delete mode the row gives 40 to the checkbox image and the rest to the text; for
			// example, a width of 480 leaves 440 for each 20-high text line. Outside delete mode
			// the image gets 0 by 0 and the text spans the full width.
			if (deleteMode) {
				MDCoderBaseScreen.setTableRowViewSize(ll, getWidth() - 40, 40);
				MDCoderBaseScreen.setTableRowViewSize(im, 40, 40);
				MDCoderBaseScreen.setLinearLayoutViewSize(tv1, getWidth() - 40, 20);
				MDCoderBaseScreen.setLinearLayoutViewSize(tv2, getWidth() - 40, 20);
				MDCoderBaseScreen.setAbsListLayoutViewSize(retval, getWidth(), 40);
			}
			else {
				MDCoderBaseScreen.setTableRowViewSize(ll, getWidth(), 40);
				MDCoderBaseScreen.setTableRowViewSize(im, 0, 0);
				MDCoderBaseScreen.setLinearLayoutViewSize(tv1, getWidth(), 20);
				MDCoderBaseScreen.setLinearLayoutViewSize(tv2, getWidth(), 20);
				MDCoderBaseScreen.setAbsListLayoutViewSize(retval, getWidth(), 40);
			}

			Location location2 = locations.get(location);
			if (location2 != null) {
				String sText = "";

				if (deleteMode) {
					im.setVisibility(View.VISIBLE);

					// The checkbox bitmap is decoded on each bind, choosing the on or off image
					// from the location's mark.
					Bitmap imBitmap = BitmapFactory.decodeResource(
						getResources(),
						(location2.isMarkForDeletion()) ?
							R.drawable.checkboxon : R.drawable.checkboxoff);
					im.setImageBitmap(imBitmap);
				}
				else {
					im.setVisibility(View.INVISIBLE);
				}

				// The top line shows the location's description and the bottom line its POS code.
				sText = location2.getDesc();
				tv1.setText(sText);

				sText = location2.getPosCode();
				tv2.setText(sText);
			}
			else {
				im.setVisibility(View.INVISIBLE);

				tv1.setTag("");
				tv2.setTag("");
			}

			return retval;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return locations.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver arg0) {
			super.registerDataSetObserver(arg0);
		}

		@Override 
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
		}
	}


	/**
	 * Result codes returned to Step3Dialog, which finishes itself only on OKAY.
	 */
	public final static int OKAY					=	156;
	public final static int OKAY_CANCEL				=	157;
}
