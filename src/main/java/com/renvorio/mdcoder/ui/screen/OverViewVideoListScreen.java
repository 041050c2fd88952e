/*
 * Lists video titles passed in the "titles" extra and opens the URL at the same index of "urls" in
 * an external viewer when a title is tapped.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renvorio.mdcoder.R;

public class OverViewVideoListScreen extends MDCoderBaseScreen {

	public ListView videoListView;
	public ArrayAdapter<String> videoAdapter;
	public String [] titles;
	public String [] urls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundleExtras = getIntent().getExtras();
		setTitle("Overview Videos");
		titles = (String []) bundleExtras.get("titles");
		urls = (String[]) bundleExtras.get("urls");
		setContentView(R.layout.activity_over_view_video_list_screen);
		videoListView = (ListView) findViewById(R.id.videoList);
		// Each row shows one title in video_row_item_title.
		videoAdapter = new ArrayAdapter<>(this,R.layout.video_list_item,R.id.video_row_item_title,titles);
		videoListView.setAdapter(videoAdapter);
		videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//open the video in an external activity
				Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls[position]));
				startActivity(videoIntent);
			}
		});
	}

}
