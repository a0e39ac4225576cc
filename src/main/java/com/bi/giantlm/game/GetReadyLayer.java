/*
 * Shows a "get ready" overlay: a 100-pixel band across the vertical middle and one text frame
 * chosen by elapsed whole seconds. The caller advances the timer with update, draws each frame and
 * polls isReady, which turns true one second after the last frame first appears.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

public class GetReadyLayer {

	/**
	 * Starts below zero so frame 0 stays up for 1.25 seconds, because the int cast truncates
	 * toward zero.
	 */
	private float timer = -0.25f;
	
	private final TextureRegion background;
	private final Array<? extends TextureRegion> textTextures;											

	public GetReadyLayer(TextureAtlas atlas) {
		background = atlas.findRegion("get_ready/bg");
		textTextures = atlas.findRegions("get_ready/text");
	}
		
	public void update(float delta) {
		timer += delta;
	}
	
	public void draw(SpriteBatch batch, float screenWidth, float screenHeight) {
		batch.draw(background, 0, (screenHeight - 100) / 2, screenWidth, 100);
		
		int number = (int) timer;
		// After the last frame the index stays clamped, so that frame remains on screen until the
		// caller stops drawing.
		if (number >= textTextures.size) {
			number = textTextures.size - 1;
		} else if (number < 0) {
			number = 0;
		}
		
		TextureRegion texture = textTextures.get(number);
		batch.draw(texture, (screenWidth - texture.getRegionWidth()) / 2, (screenHeight - texture.getRegionHeight()) / 2);
	}
	
	public boolean isReady() {
		return timer > textTextures.size;
	}
}
