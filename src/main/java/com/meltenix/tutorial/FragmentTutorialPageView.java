/*
 * Shows one tutorial page. onCreateView inflates the page layout, binds the logo, image, title and
 * body views, then fills them from the TutorialPage passed in earlier through setTutorialPage. The
 * page is read only while the view is created, so it must be set before that; a page set later
 * does not appear until the view is rebuilt. With no page, the image and logo are hidden and the
 * texts keep the layout's defaults.
 */
package com.meltenix.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvorio.mdcoder.R;
import com.textjustify.TextViewEx;

public class FragmentTutorialPageView extends Fragment {	
	public TutorialPage tutorialPage;
	public TextViewEx mBodyTextView;
	public ImageView mImageView;
	public ImageView mLogoView;
	public TextView mTitleTextView;

	public FragmentTutorialPageView() {		
	}

	public static FragmentTutorialPageView newInstance() {
		return new FragmentTutorialPageView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tutorial_page_fragment, container, false);
		mLogoView = rootView.findViewById(R.id.meltenix_logo);
		mImageView = rootView.findViewById(R.id.image);
		mTitleTextView = rootView.findViewById(R.id.title);
		mBodyTextView = rootView.findViewById(R.id.text);

		if (tutorialPage != null) {
			mImageView.setImageResource(tutorialPage.getImage());
			mTitleTextView.setText(tutorialPage.getTitle());
			// getText is a string resource id, resolved through getResources and passed to
			// TextViewEx as a String.
			mBodyTextView.setText(getResources().getText(tutorialPage.getText()).toString(), true);
			mImageView.setVisibility(tutorialPage.isHideImage()?View.GONE:View.VISIBLE);
			mLogoView.setVisibility(tutorialPage.isHideLogo() ? View.GONE : View.VISIBLE);
		} else {			
			mImageView.setVisibility(View.GONE);
			mLogoView.setVisibility(View.GONE);
		}		

		return rootView;
	}

	public void setTutorialPage(TutorialPage page, int pageNumber, int totalPages) {
		tutorialPage = page;
	}
}
