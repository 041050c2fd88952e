/*
 * Shared base for the app's screens. On creation it records the display density, restores the
 * previously-loaded flag, takes the data managers from the app singleton and reads the request
 * code that the launching screen put into the intent extras. Two seconds after each pause it
 * checks whether the app went to the background; if so, it pauses sync and records the time. On
 * the next resume it restarts sync and then either shows the unlock screen, after a minute or more
 * away, or asks the patients screen to submit charges. Dialogs, progress bars, keyboard control
 * and dp-based sizing helpers are shared here; the async variants post to the handler created in
 * onCreate, so they need onCreate to have run first.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.mdcoder.MDCoderApplication;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.UnlockScreen;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.AttachmentManager;
import com.renvorio.mdcoder.dao.BundleManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.PicklistManager;
import com.renvorio.mdcoder.dao.PrimaryKeyPoolManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.SpecialtyManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.PermissionUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class MDCoderBaseScreen extends BaseActivity {

	/**
	 * Manager references, filled in onCreate from the app singleton after it has been initialized
	 * with this screen.
	 */
	public AppSingleton appInstance;
	public SettingsManager settingsManager;
	public SyncEngine syncEngine;
	public PatientManager patientManager;
	public PrimaryKeyPoolManager primaryKeyPoolManager; 
	public ActivityDataManager activityDataManager; 	
	public PicklistManager picklistManager; 
	public UdfManager udfManager; 
	public BundleManager bundleManager; 
	public AttachmentManager attachmentManager;
	public CodeManager codeManager;
	public SpecialtyManager specialtyManager;
	public PermissionUtil permissionUtil;

	/**
	 * Created in onCreate on the thread running it, so Runnables posted by the async helpers run
	 * on that thread.
	 */
	public Handler handler;
	/**
	 * Screen that launched this one, read in onCreate from the value the launcher stored in
	 * ActivityDataManager.
	 */
	public Activity sourceScreen;
	/**
	 * Alias for this screen, used as the Context inside anonymous listeners and Runnables.
	 */
	public MDCoderBaseScreen _this = this;
	/**
	 * Each dialog has a paired flag that records whether its show() has been called, so repeated
	 * show or hide calls are ignored.
	 */
	public ProgressDialog pleaseWaitDialog = null;
	public boolean pleaseWaitShowing = false;
	public ProgressDialog progressDialog = null;
	public boolean progressBarShowing = false; 
	/**
	 * Request code the launcher put into the extras; it stays 0 when none was passed.
	 */
	public int requestCode;
	/**
	 * Cleared on the first onResume so that didLoadFirstTime runs only once for each instance.
	 */
	public boolean firstResume = true;

	/**
	 * Time the app was seen in the background; it is null when there is no pending background
	 * period.
	 */
	public Date backgroundTime = null;
	
	/**
	 * True when this instance was recreated from saved state, or once state has been saved.
	 */
	public boolean previouslyLoaded = false;
	/**
	 * Sizes in dp; the size setters below multiply them by scale to get pixels.
	 */
	public static final int TEXT_EDIT_HEIGHT = 40;
	public static final int TEXT_EDIT_HEIGHT2 = 50;
	public static final int TEXT_VIEW_HEIGHT = 20;
	public static final int TEXT_VIEW_HEIGHT2 = 25;
	public static final int BUTTON_SAVE_HEIGHT = 55;

	
	/* Display density of the current screen */
	public static float scale;
	
	public static int TEXT_SEARCH_LENGTH = 60;
	
	/**
	 * Hook that subclasses override; onResume calls it once, on the first resume after onCreate.
	 */
	public void didLoadFirstTime() {}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Density must be set before any size helper runs; for example, at density 2.0 a 40 dp
		// height becomes 80 px.
		DisplayMetrics metrics = MDCoderBaseScreen.this.getResources().getDisplayMetrics();
		scale = metrics.density;

		// A saved state is only present when the activity is recreated, and onSaveInstanceState
		// always stores the flag as true.
		if (savedInstanceState == null) {
		} else if (savedInstanceState.containsKey("PreviouslyLoaded")) {
			setPreviouslyLoaded(savedInstanceState.getBoolean("PreviouslyLoaded"));
		}
				
		appInstance = AppSingleton.getInstance();
		// The singleton is initialized with this screen before its manager getters are used.
		appInstance.initialize(this);
		
		settingsManager = AppSingleton.getInstance().getSettingsManager();
		syncEngine = AppSingleton.getInstance().getSyncEngine();
		patientManager = AppSingleton.getInstance().getPatientManager();
		primaryKeyPoolManager = AppSingleton.getInstance().getPrimaryKeyPoolManager();
		codeManager = AppSingleton.getInstance().getCodeManager();
		activityDataManager = AppSingleton.getInstance().getActivityDataManager();
		picklistManager = AppSingleton.getInstance().getPicklistManager();
		udfManager = AppSingleton.getInstance().getUdfManager();
		bundleManager = AppSingleton.getInstance().getBundleManager();
		attachmentManager = AppSingleton.getInstance().getAttachmentManager();
		specialtyManager = AppSingleton.getInstance().getSpecialtyManager();
		permissionUtil = AppSingleton.getInstance().getPermissionUtil();
		
		handler = new Handler();

		Bundle extras = getIntent().getExtras();
		// Extras are null when the intent carries none, so the request code keeps its default.
		if (extras != null) {
			if (extras.containsKey("RequestCode")) {
				requestCode = extras.getInt("RequestCode");
			}
		}
		
		// startActivity and startActivityForResult store the launching screen before starting this
		// one, so this reads that screen.
		setSourceScreen(ActivityDataManager.getSourceScreen());
	}

// **************		Background / Foreground Related 		*****************	 //	
	
	@Override
	public void onPause() {
		super.onPause();

		// Delay before checking whether the app went to the background.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (MDCoderBaseScreen.isScreenInBackground(MDCoderBaseScreen.this)) {
					// Marks the next onResume as a return from the background.
					resumeFromBackground = true;
					onLostFocusToBackground();
				}
			}
		}, 2 * 1000);
	}

	public boolean resumeFromBackground = false;

	@Override
	public void onResume() {
		super.onResume();

		// Runs after onCreate and onStart, so subclasses can use the views they built in onCreate.
		if (firstResume) {
			firstResume = false;
			didLoadFirstTime();
		}

		// The flag is cleared before the handler runs, so a single background period is handled
		// only once.
		if (resumeFromBackground) {
			resumeFromBackground = false;
			onResumeFocusFromBackground();
		}
	}

	public static boolean isScreenInBackground(MDCoderBaseScreen activity) {
		return activity.isAppInBackground();
	}

	/**
	 * Stops the sync thread through a static flag and records the time that decides on resume
	 * whether the screen lock applies.
	 */
	public void onLostFocusToBackground() {
		SyncEngine.setPauseThread(true);
		backgroundTime = new Date();
	}

	/**
	 * Restarts sync first, then picks one of two paths: the unlock screen or an immediate charge
	 * submission.
	 */
	public void onResumeFocusFromBackground() {
		boolean launchedUnlockScreen = false;
		SyncEngine.setPauseThread(false);
		// When the engine reports it is waiting after a pause, an entry is added to its pause
		// request collection.
		if (!SyncEngine.isPauseThread() && SyncEngine.isWaitingFromPause()) {
			SyncEngine.getPauseRequest().add("");
		}

		if (backgroundTime != null)	{

			Date d = new Date();
			long diff = d.getTime() - backgroundTime.getTime();

			// Cleared at once so a later resume does not reuse the same background time.
			backgroundTime = null;

			// The lock threshold is one minute; for example, 90,000 ms away takes the lock path,
			// while 30,000 ms away falls through to submitting charges.
			int inactiveMilliseconds = 1000 * 60;

			if (diff >= inactiveMilliseconds)	{
				PatientsScreen patientsScreen = AppSingleton.getInstance().getPatientsScreen();
				// The lock applies only while a patients screen is registered in the singleton and
				// screen lock is enabled in settings.
				if (patientsScreen != null &&settingsManager.isEnableScreenLock()) {
					// show unlock screen
					if (settingsManager.isShowingLockScreen() == false) {
						Intent intent = new Intent(Intent.ACTION_EDIT, null);
						intent.setClass(_this, UnlockScreen.class);
						// request code of the unlock screen
						startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_LOCK_SCREEN);
						settingsManager.setShowingLockScreen(true);
					}
					// Set even when an unlock screen is already showing, so charges are not
					// submitted while the app is locked.
					launchedUnlockScreen = true;
				} 
			}
		}
		
		// Runs after short absences, and also after long ones when no lock applies.
		if (!launchedUnlockScreen) {
			PatientsScreen patientsScreen = AppSingleton.getInstance().getPatientsScreen();
			if (patientsScreen != null) {
				patientsScreen.submitChargesNow(true, false);
			}
		}
	}

	public final boolean isAppInBackground() {
		return MDCoderApplication.isAppInBackground();
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setSourceScreen(Activity sourceScreen) {
		this.sourceScreen = sourceScreen;
	}

	public Activity getSourceScreen() {
		return sourceScreen;
	}
	
	
// 	***********		Notification methods		***************	//	

	public void asyncToast(final String message) {
		// Posting lets worker threads request UI work; the toast is shown later on the handler's
		// thread.
		getHandler().post(new Runnable() {
			public void run() {
				showToast(message);
			}
		});
	}
	
	public void asyncDisplayInfo(final String message) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				displayInfo(message);
			}
		});
	}


	public void asyncDisplayInfo(final String message, final DialogInterface.OnClickListener l) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				displayInfo(message, l);
			}
		});
	}

	public void asyncShowPleaseWait(final String message) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				showPleaseWait(message);
			}
		});
	}
	
	public void asyncShowPleaseWait() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				showPleaseWait();
			}
		});
	}
	
	public void asyncHidePleaseWait() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				hidePleaseWait();
			}
		});
	}
	
	public void asyncHideProgressBar() {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				hideProgressBar();
			}
		});
	}
	
	public void asyncIncrementProgressBar(final int value, final String title) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				incrementProgressBar(value, title);
			}
		});
	}
	
	/**
	 * Creates a non-cancelable horizontal dialog on demand; count only becomes the maximum when
	 * the dialog is not already showing, so a second call while it is up keeps the old maximum.
	 */
	public void showProgressBar(int count) {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle("Please wait...");

				progressBarShowing = false;
			}
		
			if (progressBarShowing == false) {
				if (progressDialog != null) { 
					progressDialog.setMax(count);
					progressDialog.show();
				}
				
				progressBarShowing = true;
			}
		} catch (Exception e) {
		}
	}
	
	public void incrementProgressBar(int value, String title) {
		try {
			// Does nothing when no dialog exists, either before showProgressBar or after
			// hideProgressBar.
			if (progressDialog != null) {
				// The value is an absolute position, and the dialog takes a delta: at progress 3,
				// a value of 7 increments by 4, and a smaller value gives a negative step.
				int len = value - progressDialog.getProgress();
				
				progressDialog.incrementProgressBy(len);
				
				if (title == null) {
					title = "Please wait...";
				}
				progressDialog.setTitle(title);
			}
		} catch (Exception e) {
		}		
	}
	
	public void hideProgressBar() {
		try {
			if (progressBarShowing == true) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The dialog is thrown away so the next showProgressBar builds a fresh one with
				// the new maximum.
				progressDialog = null;
				
				progressBarShowing = false;
			}
		} catch (Exception e) {
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Always stored as true, so any instance recreated from this state sees itself as
		// previously loaded.
		outState.putBoolean("PreviouslyLoaded", true);
		
		setPreviouslyLoaded(true);

		super.onSaveInstanceState(outState);
	}	

	@Override
	public void onStart() {
		super.onStart();
	}

	public int getWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Screen width in dp; for example, 1080 px at density 2.625 gives 411.
		return (int)(dm.widthPixels / scale);
	}
	
	public int getHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return (int)(dm.heightPixels / scale);
	}
	
	public int getWidthNoScale() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return dm.widthPixels;
	}
	
	public int getHeightNoScale() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return dm.heightPixels;
	}
	
	public float convertDpToPixel(float dp) {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Uses the physical horizontal dpi over 160 instead of density, so the result can differ
		// from scale-based sizes; for example, at 320 xdpi, 48 dp becomes 96 px.
		float px = Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}
	
	public float convertPixelsToDp(float px) {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Inverse of convertDpToPixel, rounded to whole dp.
		float dp = Math.round(px / (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return dp;
	}

	public void setPreviouslyLoaded(boolean previouslyLoaded) {
		this.previouslyLoaded = previouslyLoaded;
	}

	public boolean isPreviouslyLoaded() {
		return previouslyLoaded;
	}

	@Override
	public void finish() {
		super.finish();
	}

	public ImageButton buildImageButton(int resourceId, int buttonResId,
			View.OnClickListener clickListener, int width, int height) {
		// The layout is inflated without a parent, and the width and height, in dp, are applied as
		// LinearLayout parameters, so the button is sized for a LinearLayout parent.
		LayoutInflater minflater = LayoutInflater.from(this);
		View infView = minflater.inflate(resourceId, null);
		ImageButton button = (ImageButton) infView.findViewById(buttonResId);
		setLinearLayoutViewSize(button, width, height);
		button.setOnClickListener(clickListener);
		button.setPadding(0, 0, 0, 0);
		return button;
	}

	/**
	 * Shows a non-cancelable message dialog that only closes through its OK button.
	 */
	public void AlertDialog(String message) {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int which) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

    public void hideVirturalKeyboardOnActivityCreate(){

        Timer timer = new Timer();

        // The Timer runs the task on a background thread after 200 ms; the call toggles the
        // keyboard instead of forcing a state, so the result depends on whether the keyboard is up
        // at that moment.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if(inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }, 200);
    }
    
    public void showVirturalKeyboardOnActivityCreate(){

        Timer timer = new Timer();

        // Makes the same toggle call with the same flags as the hide variant, so it also flips the
        // keyboard's current state.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }, 200);
    }
	
	public void hideKeyboard(View editText) {
		// A null view is ignored; the view's window token picks the window whose keyboard is
		// hidden.
		if(editText != null){
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
	
	public void showKeyboard(View editText) {
		if(editText != null){
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard up until it is explicitly hidden.
			imm.toggleSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}
	}
	
	public void displayAsyncMessage(final String message) {
		getHandler().post(new Runnable() {
			public void run() {
				DialogInterface.OnClickListener ol = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppSingleton.getInstance().setShowingError(false);
					}
				};
				
				// Skipped while the singleton's showing-error flag is set; pressing OK clears that
				// flag, and any failure while showing is swallowed.
				if (AppSingleton.getInstance().isShowingError() == false) {
					if (_this != null) {
						try {
							new AlertDialog.Builder(_this)
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton("OK", ol)
							.show();

						} catch (Exception e) {
						}
					}
				}
			}
		});
	}
	
	public void sizeButtonsToFitScreen(LinearLayout layout) {
		int width = getWidth();
		// An empty layout uses a count of 1 to avoid dividing by zero, and the loop then does not
		// run.
		int count = layout.getChildCount() == 0 ? 1 : layout.getChildCount();
		
		int buttonWidth = width / count;
		
		int totalWidth = 0;
		
		for (int index = 0; index < layout.getChildCount(); index++) {
			// Every child must be a Button, or the cast throws.
			Button btn = (Button)layout.getChildAt(index);
			
			int w = buttonWidth;
			// The last button takes the remainder; for example, a width of 411 across 4 buttons
			// gives 102, 102, 102 and 105.
			if (index == layout.getChildCount() - 1) {
				// Correct rounding errors
				w = width - totalWidth; 
			} 
			
			setLinearLayoutViewSize(btn, w, BUTTON_SAVE_HEIGHT);
			
			totalWidth += w;
		}
	}


	public static void setLinearLayoutViewSize(View layout, int width, int height) {
		// Converts dp to px with rounding to the nearest pixel; for example, 55 dp at density
		// 2.625 gives 144. It relies on the static scale, so it must run after some screen's
		// onCreate.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int)(width * scale + 0.5f), (int)(height * scale + 0.5f));
		
		layout.setLayoutParams(params);
	}


	public static void setTableRowViewSize(View view, int width, int height) {
		// Same dp-to-px conversion, but TableRow parameters are used so the view fits a TableRow
		// parent.
		TableRow.LayoutParams params = new TableRow.LayoutParams(
                    (int)(width * scale + 0.5f), (int)(height * scale + 0.5f));
		
		view.setLayoutParams(params);
	}
	
	public static void setRelativeLinearLayoutViewSize(View layout, int width, int height) {
		// Same conversion for views inside a RelativeLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int)(width * scale + 0.5f), (int)(height * scale + 0.5f));
		
		layout.setLayoutParams(params);
	}
	
	public static void setAbsListLayoutViewSize(View layout, int width, int height) {
		// Same conversion for rows inside a list view.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    (int)(width * scale + 0.5f), (int)(height * scale + 0.5f));	
		layout.setLayoutParams(params);
	}
	
	public static void setFrameLayoutViewSize(View layout, int width, int height) {
		// Same conversion for children of a FrameLayout.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int)(width * scale + 0.5f), (int)(height * scale + 0.5f));	
		layout.setLayoutParams(params);
	}

    public void computeTextLines(TextView view){
        String text = view.getText().toString();
        Paint mTextPaint = new Paint();
        mTextPaint.setTextSize(view.getTextSize());
        mTextPaint.setTypeface(view.getTypeface());
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setStyle(Paint.Style.FILL);
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        // The available width is the screen width in px minus 70 dp, and the line count is text
        // width divided by that width, rounded up; for example, 2000 px of text with 940 px
        // available gives 2, and the remainder 120 raises it to 3.
        int totalLines = (bounds.width() / (getWidthNoScale() - (int) convertDpToPixel(70)));
        if (bounds.width() % (getWidthNoScale() - (int) convertDpToPixel(70)) > 0) {
            totalLines++;
        }
        // Empty text measures 0 wide and so sets 0 lines.
        view.setLines(totalLines);
    }
	
	@Override
	public void setContentView(View view) {
		// Only this View overload adds the bottom margin; layouts set by resource id are not
		// adjusted.
		super.setContentView(view);
		handleToolbarViewForQ(view);
	}
	
	public void handleToolbarViewForQ(View view) {
		// On API 29 and above, a 48 dp bottom margin is added, converted via xdpi. Views whose
		// parameters are not one of the four handled types, or are null, are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ViewGroup.LayoutParams prams = view.getLayoutParams();
			if (prams instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) prams;
				layoutParams.bottomMargin = (int)convertDpToPixel(48);
				view.setLayoutParams(layoutParams);
			}
			else if (prams instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams) prams;
				layoutParams.bottomMargin = (int)convertDpToPixel(48);
				view.setLayoutParams(layoutParams);
			}
			else if (prams instanceof TableRow.LayoutParams) {
				TableRow.LayoutParams  layoutParams = (TableRow.LayoutParams) prams;
				layoutParams.bottomMargin = (int)convertDpToPixel(48);
				view.setLayoutParams(layoutParams);
			}
			else if (prams instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams  layoutParams = (FrameLayout.LayoutParams) prams;
				layoutParams.bottomMargin = (int)convertDpToPixel(48);
				view.setLayoutParams(layoutParams);
			}
		}
	}
	
	public void warnExitToUser() {
    	// Both buttons share exitClickListener, which tells them apart by the button id.
    	new AlertDialog.Builder(_this)
		.setMessage(getResources().getString(R.string.DIALOG_PROMPT_CLOSE))
		.setCancelable(false)
		.setPositiveButton("Yes", exitClickListener)
		.setNegativeButton("No", exitClickListener)
		.show();
	}
	
	public void errorReporterResultWork(String error_reason){
		// A null or empty reason shows nothing; otherwise the reason is appended and the dialog is
		// posted to the handler.
		if (!StringUtils.isEmpty(error_reason)) {
			String reason = "";
			if (error_reason != null && error_reason.length() > 0)
				reason = " per the following reason.\n\n Reason: " + error_reason;
			else
				reason = ". Please contact Example Support for assistance.";
			
			asyncDisplayInfo("An error has occurred" + reason);
		}
	}

	// Extract links from text to create clickable links
	public static List<String> extractLinks(String text) {

		List<String> links = new ArrayList<String>();

		// The web URL pattern also matches bare domains, but only matches that start with http are
		// kept; duplicates are kept in the order found.
		Pattern p = Patterns.WEB_URL;
		Matcher m = p.matcher(text);
		while (m.find()) {
			String urlStr = m.group();

			if (urlStr.startsWith("http")) {
				links.add(urlStr);
			}

		}

		return links;

	}


	public static boolean isValid(String email)
	{
		// The local part allows word characters, dots and hyphens, and the domain has one or more
		// labels each ending in a dot, followed by a final label of 2 to 4 letters, matched
		// without regard to case; for example, a 5-letter final label is rejected.
		String pattern= "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(email).matches();
	}

	public static String makeLinks(String text, String htmlTag) {
		List<String> urls = extractLinks(text);

		if (!urls.isEmpty()) {
			// A LinkedHashSet removes duplicates, so each distinct URL is replaced once;
			// String.replace already covers every place it occurs.
			for (String url : new LinkedHashSet<String>(urls)) {

				String replacedUrl = "<a href=\"" + url + "\">";
				// An empty or null tag makes the URL itself the anchor text.
				if (StringUtils.isEmpty(htmlTag)) {
					replacedUrl += url; // just use the url
				} else {
					replacedUrl += htmlTag; // use custom string provided as anchor text
				}
				replacedUrl += "</a>";

				text = text.replace(url, replacedUrl);
			}
		}

		return text;
	}


	public void displayInfo(String message) {
		// Uses a listener that does nothing; the dialog still closes when the button is pressed.
		displayInfo(message, noOpClickListener);
	}
	
	public int systemAreaHeight()	{
		AppSingleton.getInstance();
		return AppSingleton.getSystemAreaHeight();				
	}
	
	public TextView messageView;
	public void displayInfo(String message, final DialogInterface.OnClickListener l) {
		displayInfo(message, l, null);		
	}
	
	public void displayInfo(String message, final DialogInterface.OnClickListener l, String negativeButtonText) {
		try {
			
			// Returns early when a visible dialog already shows the same rendered text, so
			// repeated calls do not stack copies of one message.
			if (messageView != null && messageView.isShown() && messageView.getText().toString().equals(Html.fromHtml(makeLinks(message, null).replace("\n", "<br/>")).toString()))
				return;
			
			// Links come from the raw message, before any markup is added.
			List<String> links = extractLinks(message);
		
			String newMessage = makeLinks(message, null);
			
			// Newlines become line breaks, because Html.fromHtml would otherwise collapse them.
			newMessage = newMessage.replace("\n", "<br/>");

			AlertDialog.Builder builder = new AlertDialog.Builder(_this)
			.setMessage(Html.fromHtml(newMessage))
			.setPositiveButton("OK", l).setCancelable(false);
			
			if (!links.isEmpty()) {
				// Only the first link gets an Open Browser button.
				final String url = links.get(0);
				
				if (!StringUtil.isEmpty(url))
					builder.setNeutralButton("Open Browser", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(target);
						}
					});
			}
			
			// The negative button shares listener l, so the caller tells the buttons apart by the
			// button id.
			if (!StringUtils.isEmpty(negativeButtonText))
				builder.setNegativeButton(negativeButtonText, l);
			
			AlertDialog dialog = builder.show();
			
			dialog.setCancelable(false);
			// Kept for the duplicate check above; LinkMovementMethod makes the anchors tappable,
			// and any failure here is swallowed.
			messageView = (TextView) dialog.findViewById(android.R.id.message);
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			messageView.setGravity(Gravity.CENTER);
		} catch (Exception e) {
		}
	}

	public void showPleaseWait() {
		setPleaseWaitMessage("Please wait...");
		showPleaseWaitDialog();
		
	}
	
	public void showPleaseWait(String message) {
		setPleaseWaitMessage(message);
		showPleaseWaitDialog();
		
	}
	
	public void hidePleaseWait() {
		try {
			if (pleaseWaitShowing == true) {
				if (pleaseWaitDialog != null) {
					// The dialog is cancelled but kept for reuse, unlike the progress dialog,
					// which hideProgressBar discards.
					pleaseWaitDialog.cancel();
				}
				
				pleaseWaitShowing = false;
			}
		} catch (Exception e) {
			
		}
	}
	
	public final void setPleaseWaitMessage(String message) {
		try {
			// Creates the dialog on demand; the message can be changed while the dialog is
			// showing.
			if (pleaseWaitDialog == null) {
				pleaseWaitDialog = new ProgressDialog(this);
				pleaseWaitDialog.setCancelable(false);
				pleaseWaitShowing = false;
			}
			
			if (pleaseWaitDialog != null) { 
				pleaseWaitDialog.setMessage(message);
			}			
			
		} catch (Exception e) {
		}
	}

	public final void showPleaseWaitDialog() {
		try {
			if (pleaseWaitDialog == null) {
				pleaseWaitDialog = new ProgressDialog(this);
				pleaseWaitDialog.setCancelable(false);
				pleaseWaitShowing = false;
			}
		
			// Calls made while the dialog is already showing do nothing.
			if (pleaseWaitShowing == false) {
				if (pleaseWaitDialog != null) { 
					pleaseWaitDialog.show();
				}
				
				pleaseWaitShowing = true;
			}
		} catch (Exception e) {
		}
	}
	
	public void showToast(String message) {
		showToast(this, message);
	}
	
	public static void showToast(Activity activity, String message) {
		// Short-duration toast attached to the given activity.
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	public void clearFocus() {
		// Clears focus from whichever view has it and hides the keyboard for that view's window.
		View view = this.getCurrentFocus();
		if (view != null) {
			view.clearFocus();
			
			hideKeyboard(view);
			
		}		
	}

	@Override
	public void startActivity(Intent intent) {
		// Records this screen as the source before launching, so the new screen's onCreate can
		// read it; focus is cleared first to drop the keyboard.
		ActivityDataManager.setSourceScreen(this);
		clearFocus();
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		ActivityDataManager.setSourceScreen(this);
		clearFocus();
		// The request code is also put into the extras, because the target's onCreate reads it
		// from there into its requestCode field.
		intent.putExtra("RequestCode", requestCode);
		super.startActivityForResult(intent, requestCode);
	}
	
	public void closeApplication() {
		// Asks for confirmation before exiting instead of closing at once.
		warnExitToUser();
	}

	//controls yes/ no dialog options
	public DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:

				// On Yes, it sets the exit result, clears the image loader cache and ends the
				// process with System.exit; No only lets the dialog close.
				setResult(ActivityDataManager.RESULT_CODE_VIEW_PATIENTS_EXIT);
				AppSingleton.getInstance().getImageLoader().clearCache();
				System.exit(0);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}

		}
	};
	
	/**
	 * Default listener for displayInfo; it leaves the button's normal close behaviour as the only
	 * effect.
	 */
	public DialogInterface.OnClickListener noOpClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // do nothing.
        }
    };
}
