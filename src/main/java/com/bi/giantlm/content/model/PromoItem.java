/*
 * A promotion model holding an id and a Media image. It exposes the image through ImageItem.
 */
package com.bi.giantlm.content.model;

public class PromoItem extends Model implements ImageItem {
	public static final int TYPE_EXTRA = 1,
			TYPE_EXPRESS = 2,
			TYPE_BANNER = 3;
	
	private String id;
	private Media image;
	
	@Override
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public Media getImage() {
		return image;
	}
	
	public void setImage(Media image) {
		this.image = image;
	}
}
