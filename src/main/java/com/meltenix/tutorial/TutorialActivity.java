/*
 * Runs the welcome or what's-new tutorial as a pager of fragments with two buttons. onCreate picks
 * one of two page lists from the settings flags or the WhatsNew extra, sets guideType and
 * lastPage, and clears both flags. onClick, onPageSelected and updateButtonsForPage then keep
 * currentPage in step with the pager and relabel the buttons. onClick picks its action by
 * comparing a button's label with fixed words, so the labels set here decide what a click does.
 * Every exit goes through onClose.
 */
package com.meltenix.tutorial;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.ui.screen.WebViewScreen;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.PermissionUtil;
import com.meltenix.custom.NonSwipeableViewPager;

import app.ui.handlers.ContextMenuRegisterRunnable;

import support.contact.menu.SupportMenuCreator;

import java.util.ArrayList;

public class TutorialActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	/**
	 * Item ids used both when adding context menu entries and when matching them in
	 * onContextItemSelected.
	 */
	public static final int CONTEXT_MENU_ITEM_SHOW_CALL = 4;
	public static final int CONTEXT_MENU_ITEM_SHOW_EMAIL = 3;
	public static final int CONTEXT_MENU_ITEM_SHOW_SITE = 2;
	/**
	 * Index of the shown page, advanced by button clicks and overwritten by onPageSelected so that
	 * both routes agree.
	 */
	public int currentPage = 0;
	/**
	 * 0 for the first page list and 1 for the second; decides which button layouts the first,
	 * second-to-last and last pages get.
	 */
	public int guideType = 0;
	public Button mNextImageButton;
	public PermissionUtil permissionUtil;
	public TutorialPageAdapter pagerAdapter;
	public Button mSkipTutorialButton;
	public ArrayList<TutorialPage> tutorialPages;
	/**
	 * Index of the final page; a single-page guide gives 0, which several checks treat specially.
	 */
	public int lastPage;
	public NonSwipeableViewPager viewPager;
	
	public static void populateContextMenu(TutorialActivity tutorialActivity, ContextMenu menu) {
		tutorialActivity.addContextMenuItems(menu);
	}

	/**
	 * Makes the last page an exit page: next reads as continue, skip turns into download only for
	 * guide type 1, and the pager stops moving by touch, so only the buttons or back leave it.
	 */
	public final void showFinalPageButtons() {
		mNextImageButton.setVisibility(View.VISIBLE);
		mNextImageButton.setText(R.string.tutorial_continue_button);
		
		if (guideType == 1) {
			mSkipTutorialButton.setVisibility(View.VISIBLE);
			mSkipTutorialButton.setText(R.string.tutorial_download_button);
		} else {
			mSkipTutorialButton.setVisibility(View.GONE);
		}
		viewPager.setSwipe(false);
	}

	@Override
	public void onClick(View v) {
		if (v == mSkipTutorialButton) {
			// The label is compared to literal words, so this works only while the string
			// resources produce exactly this text; any label that matches none of them closes the
			// tutorial.
			if (mSkipTutorialButton.getText().equals("No Thanks!")) {
				currentPage++;
				viewPager.setCurrentItem(currentPage);
				showFinalPageButtons();
			} else if (mSkipTutorialButton.getText().equals("Download")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
				startActivity(marketIntent);
			} else {
				onClose();
			}
		} else if (v == mNextImageButton) {
			if (mNextImageButton.getText().equals("Live Setup")) {
				int sdkVersion = Build.VERSION.SDK_INT;
				// Without the call permission the click ends here; a later grant reaches
				// onRequestPermissionsResult, which repeats the telephony check below.
				if (!permissionUtil.hasPermissionToMakeCalls(this)) {
					return;
				}

				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
					final SupportMenuCreator menuCreator = new SupportMenuCreator(this);
					new Handler().post(new ContextMenuRegisterRunnable(this, v, menuCreator));
				} else {
					//click and call
					dialSupport();
				}
			} else if (mNextImageButton.getText().equals("Continue")) {
				onClose();
			} else {
				currentPage++;
				viewPager.setCurrentItem(currentPage);
				// lastPage > 0 keeps a single-page guide out. With 3 pages in guide 1, the second
				// click sets currentPage to 2, which equals lastPage, so the final buttons appear.
				if (currentPage == lastPage && lastPage > 0 && guideType == 1) {
					showFinalPageButtons();
				}
			}
		}
	}

	public void onClose() {
		// Back, skip, continue and the context menu picks all report this same result code before
		// finishing.
		setResult(ActivityDataManager.RESULT_CODE_TUTORIAL_DONE);
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CONTEXT_MENU_ITEM_SHOW_SITE:
				WebViewScreen.showWebViewWithUrlAndTitleWithNavigation(this, "https://support.example", "Support site");
				onClose();
				return true;
			case CONTEXT_MENU_ITEM_SHOW_EMAIL:
				Intent email = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type makes the chooser offer mail apps; the tutorial closes
				// whether or not one was found.
				email.setType("message/rfc822");
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});

				try {
					startActivity(Intent.createChooser(email, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
				onClose();
				return true;
			case CONTEXT_MENU_ITEM_SHOW_CALL:
				dialSupport();
				onClose();
				return true;
		}
		
		return false;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		getActionBar().hide();
		// The welcome guide is started with no extras at all; only "What's new" carries one.
		boolean isWhatsNew = getIntent().getBooleanExtra("WhatsNew", false);
		
		viewPager = findViewById(R.id.viewPager);
		viewPager.setSwipe(true);
		mSkipTutorialButton = findViewById(R.id.button_skip);
		mNextImageButton = findViewById(R.id.button_next);
		permissionUtil = new PermissionUtil();
		
		SettingsManager settingsManager = AppSingleton.getInstance().getSettingsManager();
		
		// Each branch clears both welcome flags so the guide shows once; when neither flag is set,
		// the first list is used anyway.
		if (settingsManager.isShowWelcomeGuide()) {
			settingsManager.setShowWelcomeGuide2(false);
			settingsManager.setShowWelcomeGuide(false);
			tutorialPages = TutorialPage.createTutorialPagesList1();
			guideType = 0;
		} else if (settingsManager.isShowWelcomeGuide2()) {
			settingsManager.setShowWelcomeGuide2(false);
			settingsManager.setShowWelcomeGuide(false);
			tutorialPages = TutorialPage.createTutorialPagesList2();
			guideType = 1;
		} else {
			settingsManager.setShowWelcomeGuide2(false);
			settingsManager.setShowWelcomeGuide(false);
			tutorialPages = TutorialPage.createTutorialPagesList1();
			guideType = 0;
		}
		
		// Saved before the WhatsNew override, so that extra never changes the stored flags.
		settingsManager.saveSettings();
		
		if (isWhatsNew) {
			tutorialPages = TutorialPage.createTutorialPagesList2();
			guideType = 1;
		}
		
		// For example, four pages give 3. An empty list gives -1, and page 0 then falls to the
		// default skip and next layout.
		lastPage = tutorialPages.size() - 1;
		// Labels the buttons for page 0 here, because the page listener is attached only below.
		updateButtonsForPage(currentPage);
		
		pagerAdapter = new TutorialPageAdapter(getSupportFragmentManager(), tutorialPages);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		mSkipTutorialButton.setOnClickListener(this);
		mNextImageButton.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always leaves with the tutorial-done result instead of going to an earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClose();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int pageNum) {
		// Only a forward move onto the last page of a multi-page guide 1 gets the final buttons;
		// any other selection relabels through updateButtonsForPage.
		if (pageNum > currentPage && pageNum == lastPage && lastPage > 0 && guideType == 1) {
			showFinalPageButtons();
			currentPage = pageNum;
		} else {
			currentPage = pageNum;
			updateButtonsForPage(pageNum);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE) {
			if (grantResults != null) {
				if (grantResults.length > 0) {
					// Only the first permission and result are checked, and only a granted
					// CALL_PHONE goes on to repeat the Live Setup telephony branch from onClick.
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						if (permissions != null) {
							if (permissions.length > 0) {
								if (permissions[0].equals(Manifest.permission.CALL_PHONE)) {
									if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
										final Button button = mNextImageButton;
										final SupportMenuCreator menuCreator = new SupportMenuCreator(this);
										new Handler().post(new ContextMenuRegisterRunnable(this, button, menuCreator));
									} else {
										dialSupport();
									}
								}
							}
						}
					}
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	public final void updateButtonsForPage(int pageNum) {
		// Branch order matters. With two pages in guide 0 (lastPage 1), page 0 matches this first
		// branch, so the live-setup layout for lastPage - 1 never appears.
		if (pageNum == 0 && lastPage > 0) {
			mNextImageButton.setVisibility(View.VISIBLE);
			mSkipTutorialButton.setText(R.string.tutorial_skip_button);
			mSkipTutorialButton.setVisibility(View.VISIBLE);
			mNextImageButton.setText(R.string.tutorial_next_button);
			viewPager.setSwipeLeft(true);
		} else if (pageNum == lastPage - 1 && lastPage > 0 && guideType == 0) {
			mNextImageButton.setVisibility(View.VISIBLE);
			mSkipTutorialButton.setVisibility(View.VISIBLE);
			mSkipTutorialButton.setText(R.string.tutorial_not_thanks_button);
			mNextImageButton.setText(R.string.tutorial_live_setup_button);
			viewPager.setSwipeLeft(false);
		} else if (pageNum == lastPage && lastPage == 0 && guideType == 1) {
			mNextImageButton.setVisibility(View.VISIBLE);
			mSkipTutorialButton.setVisibility(View.VISIBLE);
			mSkipTutorialButton.setText(R.string.tutorial_download_button);
			mNextImageButton.setText(R.string.tutorial_continue_button);
			viewPager.setSwipeLeft(false);
		} else {// normal or last page
			mNextImageButton.setVisibility(View.VISIBLE);
			mSkipTutorialButton.setVisibility(View.VISIBLE);
			mSkipTutorialButton.setText(R.string.tutorial_skip_button);
			mNextImageButton.setText(R.string.tutorial_next_button);
			viewPager.setSwipeLeft(true);
		}
	}
	
	/**
	 * ACTION_CALL needs the call permission; a SecurityException from a denied permission, or a
	 * missing dialer, is caught and shown as a toast.
	 */
	public final void dialSupport() {
		try {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse(String.format("tel:%s", "15555550100")));
				startActivity(callIntent);
			} else {
				Toast.makeText(this, "Your device does not support phone features.", Toast.LENGTH_SHORT).show();
			}
		} catch (android.content.ActivityNotFoundException | SecurityException ex) {
			Toast.makeText(this, "Unable to make phone call.", Toast.LENGTH_SHORT).show();
		}
	}
	
	public final void addContextMenuItems(ContextMenu menu) {
		// Clearing group 0 first keeps a menu built more than once from getting duplicate entries.
		menu.removeGroup(0);
		menu.add(0, CONTEXT_MENU_ITEM_SHOW_SITE, 0, "Support Site");
		menu.add(0, CONTEXT_MENU_ITEM_SHOW_EMAIL, 0, "Send Us an Email");
    }
}
