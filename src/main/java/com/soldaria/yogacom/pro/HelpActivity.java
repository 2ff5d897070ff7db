/*
 * Lists help topics read from a plist asset chosen by the "lang" preference, which defaults to
 * "en", and opens the tapped topic in YogaWebViewActivity. The asset is read into one string and
 * parsed with PListXMLParser. Each dictionary in the root array then becomes a HelpItem whose
 * title goes into the list. mHelpItems and the titles are filled in the same order, so a clicked
 * position indexes both.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedListActivity;
import com.soldaria.yogacom.pro.beans.HelpItem;
import com.soldaria.yogacom.pro.parsers.plist.PListXMLHandler;
import com.soldaria.yogacom.pro.parsers.plist.PListXMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Help activity which loads all data from plist and shows table view of available help topics
 *
 */
public class HelpActivity extends TrackedListActivity {
	
	private List<HelpItem> mHelpItems = new ArrayList<HelpItem>();
	private static final String HTML_TO_DISPLAY = "html_to_display";
	private static final String ACTIVITY_TITLE = "activity_title";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("lang", "en");
			bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open(
					String.format("help/YogaHelp-%s.plist", lang))));
			String tempBuffer ;
			while ((tempBuffer = bufferedReader.readLine()) != null) {
				// readLine strips line terminators, so the lines are joined with no newlines
				// between them.
				stringBuilder.append(tempBuffer);
			}
		} catch (IOException e) {
			// On a read failure the builder keeps whatever was read, possibly nothing, and parsing
			// still runs below.
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		
		List<String> titles = new ArrayList<String>();
		PListXMLParser parser = new PListXMLParser();
		PListXMLHandler handler = new PListXMLHandler();
		parser.setHandler(handler);
		parser.parse(stringBuilder.toString());
		for (Object obj : handler.getPlist().getRootDictionary().getConfigurationArray("root")) {
			PListXMLHandler.PList.Dict rootDict = (PListXMLHandler.PList.Dict) obj;
			// A null entry leaves onCreate before the adapter and click listener are set, so no
			// topics are shown.
			if (rootDict == null) return;
			HelpItem item = HelpItem.initWithDict(rootDict);
			mHelpItems.add(item);
			titles.add(item.getTitle());
		}
		ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(this, R.layout.options_list_row, R.id.optionTitle, titles);
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(HelpActivity.this, YogaWebViewActivity.class);
				// The topic text and title go out under the keys YogaWebViewActivity is given to
				// display.
				intent.putExtra(HTML_TO_DISPLAY, mHelpItems.get(pos).getText());
				intent.putExtra(ACTIVITY_TITLE, mHelpItems.get(pos).getTitle());
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
