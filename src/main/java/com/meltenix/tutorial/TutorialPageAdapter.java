/*
 * Feeds a list of TutorialPage objects to a view pager, creating a new FragmentTutorialPageView
 * for each requested position.
 */
package com.meltenix.tutorial;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class TutorialPageAdapter extends FragmentStatePagerAdapter {
	public ArrayList<TutorialPage> pages;
	
	/**
	 * Leaves pages null, and getCount reads pages.size(), so pages must be assigned before the
	 * pager uses this adapter.
	 */
	public TutorialPageAdapter(FragmentManager fm) {
		super(fm);
	}
	public TutorialPageAdapter(FragmentManager fm, ArrayList<TutorialPage> pages) {
		super(fm);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		FragmentTutorialPageView fragment = FragmentTutorialPageView.newInstance();
		// Passes the page, its index and the last index: in a 21-page list, position 0 gets last
		// index 20.
		fragment.setTutorialPage(pages.get(position), position, getCount() - 1);
		return fragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	 super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}
