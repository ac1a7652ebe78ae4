/*
 * Shows an exercise's description text and, when a video id is given, plays that video in an
 * embedded YouTube player inside a WebView. Both values come from the fragment arguments under
 * "video_id" and "description".
 */
package com.ixraria.brirelor.ui.information;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.brirelor.R;

public class ExerciseInformationFragment extends BrireLorFragment {
	public static Fragment newInstance() {
		return new ExerciseInformationFragment();
	}

	@Override
	public void onResume() {
		
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.exercise_information, container, false);

		Bundle args = getArguments();
		final String video_id = args.getString("video_id");
		final String description = args.getString("description");
		WebView webView = (WebView) view.findViewById(R.id.webView);
		TextView descriptionText = (TextView) view.findViewById(R.id.description);
		
		// A null or empty description falls back to the No_description_text string, so the text
		// view is never left blank.
		if(description !=null &&  !description.equals("")){
			descriptionText.setText(description);
		}else
		{
			descriptionText.setText(getString(R.string.No_description_text));
		}
		
		String url = "https://www.youtube.com/embed/";
		WebSettings webSettings = webView.getSettings();

		// The id is appended to the embed URL with autoplay, looping, no controls and no related
		// videos, and JavaScript is turned on for the player. An empty id hides the WebView
		// instead.
		if(!video_id.equals("")){
				url+= video_id;
				url += "?autoplay=1&loop=1&controls=0&rel=0";
				webSettings.setJavaScriptEnabled(true);
				webView.loadUrl(url);
		}else 
		{
			webView.setVisibility(View.GONE);
		}

		return view;
	}
}
