/*
 * Draws the pause overlay with Resume and Quit game buttons around the vertical centre, and
 * reports taps on them through two public flags. update must run before draw each frame, because
 * it computes the button bounds that draw uses. It also clears both flags, so each is true only on
 * the frame a touch begins inside its button.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;

public class PauseLayer {

	public boolean isResumeTouched;
	public boolean isBackTouched;
	
	private TextureRegion button, background;
	private Rectangle resumeBounds, backBounds;
	
	private BitmapFont font;

	public PauseLayer(TextureAtlas atlas, BitmapFont mediumFont) {
		button = atlas.findRegion("overlay/btn_green");
		background = atlas.findRegion("overlay/bg");
		
		resumeBounds = new Rectangle();
		backBounds = new Rectangle();
		font = mediumFont;
	}
	
	public void update(float delta, float screenWidth, float screenHeight, 
			Vector3 touchPoint) {
		float w = button.getRegionWidth();
		float h = button.getRegionHeight();
		
		// Resume sits 10 pixels above the centre line and Quit 10 below it, leaving a 20-pixel
		// gap.
		resumeBounds.set((screenWidth - w) / 2, 
				screenHeight / 2 + 10, w, h);
		backBounds.set((screenWidth - w) / 2, 
				screenHeight / 2 - h - 10, w, h);
		
		isResumeTouched = false;
		isBackTouched = false;
		
		// touchPoint must already be in the same coordinate space as screenWidth and screenHeight.
		if (Gdx.input.justTouched()) {
			if (resumeBounds.contains(touchPoint.x, touchPoint.y)) {
				isResumeTouched = true;
			}
			if (backBounds.contains(touchPoint.x, touchPoint.y)) {
				isBackTouched = true;
			}
		}
	}
	
	public void draw(SpriteBatch batch, float screenWidth, float screenHeight) {
		batch.draw(background, 0, 0, screenWidth, screenHeight);
				
		batch.draw(button, resumeBounds.x, resumeBounds.y, 
				resumeBounds.width, resumeBounds.height);
		batch.draw(button, backBounds.x, backBounds.y,
				backBounds.width, backBounds.height);
		
		BitmapFont.TextBounds bounds = font.getBounds("Resume");
		// Half the spare width centres the label horizontally. Half the text height is added
		// because the y given to draw is the top of the text.
		font.draw(batch, "Resume", resumeBounds.x + (resumeBounds.width - bounds.width) / 2, 
				resumeBounds.y + (resumeBounds.height + bounds.height) / 2);

		bounds = font.getBounds("Quit game");
		font.draw(batch, "Quit game", backBounds.x + (backBounds.width - bounds.width) / 2, 
				backBounds.y + (backBounds.height + bounds.height) / 2);		
	}
	
}
