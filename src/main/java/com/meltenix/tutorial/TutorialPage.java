/*
 * Holds one tutorial screen as three Android resource ids (image, title, text) plus two
 * independent flags for hiding the image and the logo, and builds the fixed page sequences a pager
 * shows. Each static factory returns a newly built mutable list in display order, so list index
 * equals page position. Callers read a page through the getters, and the setters or the public
 * fields let a page be changed after it is built.
 */
package com.meltenix.tutorial;

import com.renvorio.mdcoder.R;

import java.util.ArrayList;

public class TutorialPage {
	/**
	 * Public like the other fields, so callers may read or write it directly as well as through
	 * the accessors; holds a drawable resource id.
	 */
	public int imageId;
	public int titleId;
	public int textId;
	public boolean hideImage;
	public boolean hideLogo;
	
	/**
	 * Stores the ids and flags exactly as given; no id is checked against the resources here.
	 */
	public TutorialPage(int imageId, int titleId, int textId, boolean hideImage, boolean hideLogo){
		this.imageId = imageId;
		this.titleId = titleId;
		this.textId = textId;
		this.hideImage = hideImage;
		this.hideLogo = hideLogo;
	}
	
	public int getImage(){
		return imageId;
	}
	
	public int getText(){
		return textId;
	}
	
	public int getTitle(){
		return titleId;
	}
	
	public boolean isHideImage() {
		return hideImage;
	}

	public boolean isHideLogo() {
		return hideLogo;
	}

	public void setHideImage(boolean hideImage) {
		this.hideImage = hideImage;
	}

	public void setHideLogo(boolean hideLogo) {
		this.hideLogo = hideLogo;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	/**
	 * Takes a string resource id, not text, matching getText, which also returns an id.
	 */
	public void setText(int textId) {
		this.textId = textId;
	}

	public void setTitle(int titleId) {
		this.titleId = titleId;
	}

	/**
	 * Builds the main sequence of 21 pages. The first page shows the logo with its image hidden,
	 * the middle pages show an image with the logo hidden, and the last two hide both and share
	 * one drawable. Title and text ids are not in numeric order: the 6_x group and 10 to 15 come
	 * before 7 and 8.
	 */
	public static ArrayList<TutorialPage> createTutorialPagesList1(){
		ArrayList<TutorialPage> pages = new ArrayList<TutorialPage>();
		pages.add(new TutorialPage(R.drawable.meltenix_logo, R.string.tutorial_title_1, R.string.tutorial_text_1, true, false));
		pages.add(new TutorialPage(R.drawable.swipe_for_additional_features, R.string.tutorial_title_2, R.string.tutorial_text_2, false, true));
		pages.add(new TutorialPage(R.drawable.streamlined_navigation, R.string.tutorial_title_3, R.string.tutorial_text_3, false, true));
		pages.add(new TutorialPage(R.drawable.customize_patient_list, R.string.tutorial_title_4, R.string.tutorial_text_4, false, true));
		pages.add(new TutorialPage(R.drawable.engage_with_team, R.string.tutorial_title_5, R.string.tutorial_text_5, false, true));
		pages.add(new TutorialPage(R.drawable.conversation, R.string.tutorial_title_6_1, R.string.tutorial_text_6_1, false, true));
		pages.add(new TutorialPage(R.drawable.colorflags, R.string.tutorial_title_6_2, R.string.tutorial_text_6_2, false, true));
		pages.add(new TutorialPage(R.drawable.dashboards, R.string.tutorial_title_6_3, R.string.tutorial_text_6_3, false, true));
		pages.add(new TutorialPage(R.drawable.invitefriends, R.string.tutorial_title_6_4, R.string.tutorial_text_6_4, false, true));
		pages.add(new TutorialPage(R.drawable.messagechats, R.string.tutorial_title_6_5, R.string.tutorial_text_6_5, false, true));
		pages.add(new TutorialPage(R.drawable.multiclone, R.string.tutorial_title_6_6, R.string.tutorial_text_6_6, false, true));
		pages.add(new TutorialPage(R.drawable.smartclone, R.string.tutorial_title_6_7, R.string.tutorial_text_6_7, false, true));
		pages.add(new TutorialPage(R.drawable.scanbarcode, R.string.tutorial_title_6_8, R.string.tutorial_text_6_8, false, true));
		pages.add(new TutorialPage(R.drawable.handoffnote, R.string.tutorial_title_10, R.string.tutorial_text_10, false, true));
		pages.add(new TutorialPage(R.drawable.handoffnotification, R.string.tutorial_title_11, R.string.tutorial_text_11, false, true));
		pages.add(new TutorialPage(R.drawable.mips_status, R.string.tutorial_title_12, R.string.tutorial_text_12, false, true));
		pages.add(new TutorialPage(R.drawable.mips_more, R.string.tutorial_title_13, R.string.tutorial_text_13, false, true));
		pages.add(new TutorialPage(R.drawable.mips_menu, R.string.tutorial_title_14, R.string.tutorial_text_14, false, true));
		pages.add(new TutorialPage(R.drawable.telehealth, R.string.tutorial_title_15, R.string.tutorial_text_15, false, true));
		pages.add(new TutorialPage(R.drawable.plane, R.string.tutorial_title_7, R.string.tutorial_text_7, true, true));
		pages.add(new TutorialPage(R.drawable.plane, R.string.tutorial_title_8, R.string.tutorial_text_8, true, true));
		return pages;
	}
	
	/**
	 * A one-page sequence, built fresh on each call, so edits a caller makes to the list reach no
	 * other caller.
	 */
	public static ArrayList<TutorialPage> createTutorialPagesList2(){
		ArrayList<TutorialPage> pages = new ArrayList<TutorialPage>();
		pages.add(new TutorialPage(R.drawable.mdcoderpro, R.string.tutorial_title_16, R.string.tutorial_text_16, false, true));
		return pages;
	}

}
