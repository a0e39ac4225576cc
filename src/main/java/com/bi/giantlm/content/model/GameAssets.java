/*
 * Holds the single stored set of game assets: background, product images and info text as
 * GameAssetGetProcessor builds them, plus a timestamp.
 */
package com.bi.giantlm.content.model;

import java.util.ArrayList;

public class GameAssets extends Model {
	private Media background;
	/**
	 * Model.clone is shallow, so a clone shares this list, and changing it changes both.
	 */
	private ArrayList<Media> products;
	private String infoText;
	/**
	 * The server's time of these assets, in milliseconds since the epoch.
	 */
	private long timestamp;
	
	/**
	 * There is only one set of assets, so it has no id.
	 */
	@Override
	public String getId() {
		return null;
	}
	
	public Media getBackground() {
		return background;
	}
	
	public void setBackground(Media background) {
		this.background = background;
	}
	
	public ArrayList<Media> getProducts() {
		return products;
	}
	
	public void setProducts(ArrayList<Media> products) {
		this.products = products;
	}
	
	public String getInfoText() {
		return infoText;
	}
	
	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
