/*
 * Shows the title of the latest stored news item and refetches news at most once per day.
 * onCreateView compares a timestamp in the default shared preferences with the current time. If a
 * day has passed, it runs two NewsGetProcessor requests; otherwise it fills the text from Storage
 * at once. Only the REQ_CODE_CONTENT result is handled here: it records the time of a non-local
 * success and fills the text from Storage.
 */
package com.bi.giantlm.activity.frag;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bi.giantlm.activity.AbstractActivity;
import com.bi.giantlm.content.NewsGetProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.News;

import id.co.galbevel.lebihmurah.R;

public class HeadlineNewsFragment extends Fragment {

	private static final int REQ_CODE_CONTENT = 1;
	/**
	 * 24 hours in milliseconds, 86,400,000.
	 */
	private static final long UPDATE_INTERVAL = 24 * 60 * 60 * 1000;

	private TextView text1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = ((AbstractActivity) getActivity()).getContentLayoutInflater()
				.inflate(R.layout.fragment_headline_news, container, false);

		text1 = (TextView) v.findViewById(android.R.id.text1);

		// check update interval
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// A missing key reads as 0, so the first run always fetches.
		long lastUpdate = prefs.getLong(HeadlineNewsFragment.class.getName()
				+ ".lastUpdate", 0);
		// Example: with the last update at time T, a fetch starts only once now exceeds T +
		// 86,400,000.
		if (UPDATE_INTERVAL + lastUpdate < System.currentTimeMillis()) {
			// get latest data
			ProcessorFragment.get(getActivity()).execute(
					0,
					new NewsGetProcessor(getActivity(), 1,
							false), getId(), getTag());
			// The first request uses code 0, which falls to the default branch of
			// onActivityResult, so only this second request updates the timestamp and the text.
			ProcessorFragment.get(getActivity()).execute(
					REQ_CODE_CONTENT,
					new NewsGetProcessor(getActivity(), 2,
							false), getId(), getTag());
		} else {
			// fill it from local
			fillHeadlineNews();
		}

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_CONTENT:
			// mark update timestamp if fetched, not from local
			if (resultCode == Activity.RESULT_OK && !data.getBooleanExtra(
					ProcessorFragment.EXTRA_IS_FROM_LOCAL, false)) {
				// Only a successful fetch makes the next one wait a full interval; after a failure
				// the next start tries again.
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				prefs.edit()
						.putLong(
								HeadlineNewsFragment.class.getName()
										+ ".lastUpdate",
								System.currentTimeMillis()).commit();
			}

			if (resultCode == Activity.RESULT_OK) {
				fillHeadlineNews();
			}

			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void fillHeadlineNews() {
		News news = getLatestNews();
		// If no news is stored, the text keeps whatever the layout set.
		if (news != null) {
			text1.setText(news.getTitle());
		}
	}

	private News getLatestNews() {
		return Storage.getInstance(getActivity()).getLatestNews();
	}
}
