/*
 * Callbacks from the game into the Android host: sending scores, opening high scores and loading
 * assets. Results come back through the nested listener interfaces.
 */
package com.bi.giantlm.game;

import com.bi.giantlm.content.model.GameAssets;

public interface AndroidDelegate {
	public void sendScore(ScoreSendingListener callback, int score);
	public void startHighScoreActivity();
	public void loadAssets(AssetsLoadListener listener);
	public static interface AssetsLoadListener {
		/**
		 * Values passed as the type argument of onAssetLoaded.
		 */
		public static final int TYPE_BG = 1, TYPE_PRODUCT = 2;
		
		public void onAssetsLoadStarted(GameAssets assets);
		public void onAssetLoaded(int type, String path);
		public void onAssetsLoadFinished(boolean success);
	}
	
	public static interface ScoreSendingListener {
		public void onScoreSendingReplied(int score, boolean isHighScore, int highestScore, int total);
		public void onScoreSendingFailed();
	}
}
