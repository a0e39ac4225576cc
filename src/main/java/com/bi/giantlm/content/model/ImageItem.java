/*
 * Implemented by models that expose one Media image, such as PromoItem.
 */
package com.bi.giantlm.content.model;

public interface ImageItem {
	public Media getImage();
}
