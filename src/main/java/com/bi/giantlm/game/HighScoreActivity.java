/*
 * Shows a list of high scores fetched by a background processor and keeps them across activity
 * recreation. onCreate sets an optional game background image and, only on a fresh start, runs the
 * score request under request code 0. The result comes back through onActivityResult as a JSON
 * string. That string is the only state kept: it is saved to the bundle, restored, parsed into
 * GameScore objects and given to a new adapter whose first row uses a larger layout.
 */
package com.bi.giantlm.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.giantlm.activity.AbstractActivity;
import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.ImagesStorage;
import com.bi.giantlm.content.ScoreGetProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.GameScore;
import com.bi.giantlm.content.model.Media;
import com.bi.util.BitmapLoader;

import id.co.galbevel.lebihmurah.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighScoreActivity extends AbstractActivity implements ProcessorFragment.Adapter {

	private ListView list;
	private String scoresJson;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_high_score);
		
		// The list falls back to this empty view whenever the adapter has no rows, which includes
		// a failed parse.
		list = (ListView) findViewById(android.R.id.list);
		View emptyView = findViewById(android.R.id.empty);
		list.setEmptyView(emptyView);
		
		Storage storage = Storage.getInstance(this);
		Media background = storage.getGameAssets() == null ? null : storage.getGameAssets().getBackground();
		if (background != null) {
			// A bitmap already in memory is returned at once; otherwise it arrives through the
			// callback once ready.
			Bitmap cached = storage.getImages().getBitmap(background, 1, new BitmapLoader.PendingResult() {
				
				@Override
				public void onBitmapLoaded(Bitmap bmp) {
					BitmapDrawable bd = new BitmapDrawable(HighScoreActivity.this.getResources(), bmp);
					HighScoreActivity.this.findViewById(android.R.id.content).setBackgroundDrawable(bd);
				}
			});			
			if (cached != null)
				findViewById(android.R.id.content).setBackgroundDrawable(new BitmapDrawable(getResources(), cached));
		}
		
		// On recreation the request is not sent again; the scores come back through
		// onRestoreInstanceState instead.
		if (savedInstanceState == null) {
			ProcessorFragment.get(this).execute(
				0, new ScoreGetProcessor(this));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The raw JSON is saved rather than parsed objects; it is null if no result has arrived
		// yet.
		outState.putString("scoresJson", scoresJson);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		scoresJson = savedInstanceState.getString("scoresJson");
		// A null string gives an empty adapter rather than an error.
		updateListView();
	}

	@Override
	public void onActivityResult(int req, int result, Intent data) {
		// Request code 0 matches the one passed to execute in onCreate. A result other than
		// RESULT_OK leaves the current list as it is.
		if (req == 0) { // score get
			if (result == RESULT_OK) {
				scoresJson = data.getStringExtra(ScoreGetProcessor.EXTRA_SCORES);
				updateListView();
			}
		} else super.onActivityResult(req, result, data);
	}
	
	private void updateListView() {
		ArrayList<GameScore> scores = parseScores(scoresJson);
		if (scores == null) {
			// show the empty view instead of failing on a missing list
			scores = new ArrayList<GameScore>();
		}
		list.setAdapter(new ScoreAdapter(this, scores));		
	}

	/**
	 * Returns null for null input or for any malformed element, so one bad entry discards the
	 * whole array. Each element must be an object with string fullName, string photo and int score
	 * fields.
	 */
	private ArrayList<GameScore> parseScores(String scoresJson) {
		if (scoresJson == null) {
			return null;
		}
		try {
			JSONArray arr = new JSONArray(scoresJson);
			ArrayList<GameScore> list = new ArrayList<GameScore>(arr.length());
			for (int i = 0; i < arr.length(); i++) {
				JSONObject j = arr.getJSONObject(i);
				GameScore score = new GameScore();
				score.setFullName(j.getString("fullName"));
				score.setPhoto(Media.fromString(j.getString("photo")));
				score.setScore(j.getInt("score"));
				
				list.add(score);				
			}
			return list;
		} catch (JSONException e) {
			Log.e(HighScoreActivity.class.getSimpleName(), "Failed to parse: " 
					+ scoresJson);
		}
	
		return null;
	}
		
	/**
	 * Position 0 gets the top-row layout and every other position gets the standard one.
	 */
	private static class ScoreAdapter extends ArrayAdapter<GameScore> {

		private LayoutInflater inflater;
		private ImagesStorage images;
		
		public ScoreAdapter(Context ctx, ArrayList<GameScore> items) {
			super(ctx, 0, items);
			inflater = (LayoutInflater) 
					ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			images = Storage.getInstance(ctx).getImages();
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two values getItemViewType returns, so the list hands back only
			// recycled rows that were inflated from the same layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflated only when nothing is recycled; a recycled view already has the layout for
			// its view type.
			if (convertView == null) { // 1st, create
				if (getItemViewType(position) == 0) {
					convertView = inflater.inflate(R.layout.list_item_score_top, parent, false);
				} else {
					convertView = inflater.inflate(R.layout.list_item_score, parent, false);
				}
			}
			
			ImageView photo = (ImageView) convertView.findViewById(R.id.image_photo);
			TextView name = (TextView) convertView.findViewById(R.id.text_full_name);
			TextView score = (TextView) convertView.findViewById(R.id.text_score);
			TextView rank = (TextView) convertView.findViewById(R.id.text_position);
			
			GameScore item = getItem(position);
			
			// Resets to the default picture first, so a recycled row never shows the previous
			// photo while the new one loads.
			photo.setImageResource(R.drawable.photo_default_circle);
			images.setImage(photo, item.getPhoto(), 2);
			name.setText(item.getFullName());
			score.setText(item.getScore() + " point");
			// Rank is one-based list position, so the order is the order received.
			rank.setText("#" + (position + 1));
			
			return convertView;
		}
		
	}
}
