/*
 * Stored promo item that MurahGilaGetProcessor fills from one JSON element: id, title, HTML
 * description, image, wallet flag and expiration. getImage serves ImageItem.
 */
package com.bi.giantlm.content.model;

public class MurahGilaItem extends Model implements ImageItem {
	private String id;
	private String title;
	/**
	 * HTML.
	 */
	private String description;
	private Media image;
	/**
	 * Set from the response's on_wallet field.
	 */
	private boolean inWallet;
	/**
	 * In milliseconds since the epoch.
	 */
	private long expiration;
	
	@Override
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public Media getImage() {
		return image;
	}
	
	public void setImage(Media image) {
		this.image = image;
	}
	
	public boolean isInWallet() {
		return inWallet;
	}
	
	public void setInWallet(boolean inWallet) {
		this.inWallet = inWallet;
	}
	
	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}
}
