/*
 * Draws the in-game heads-up display: two boards for score and lives plus a centered pause button,
 * and turns taps on that button into a one-frame flag. The caller sets score and lives, calls
 * update with touch coordinates in screen space, then calls draw, which uses the bounds update
 * computed.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;

public class HudLayer {

	public int score;
	public int lives;
	
	public boolean isPauseTouched;
	
	private TextureRegion boardTexture;
	private TextureRegion scoreTexture;
	private TextureRegion lifeTexture;
	
	private TextureRegion pauseNormal, pausePressed;
	private TextureRegion pause;
	private Rectangle pauseBounds;
	
	private BitmapFont font;

	public HudLayer(TextureAtlas atlas, BitmapFont font) {
		boardTexture = atlas.findRegion("hud_board");
		scoreTexture = atlas.findRegion("hud_point");
		lifeTexture = atlas.findRegion("hud_life");
		pauseNormal = atlas.findRegion("btn_pause_normal");
		pausePressed = atlas.findRegion("btn_pause_pressed");
		pause = pauseNormal;
		pauseBounds = new Rectangle();
		this.font = font;
	}
	
	public void update(float delta, float screenWidth, float screenHeight, 
			float touchX, float touchY) {
		// Placed top-centre using the normal image, while the current image supplies the size.
		pauseBounds.set((screenWidth - pauseNormal.getRegionWidth()) / 2, screenHeight - pauseNormal.getRegionHeight(), 
				pause.getRegionWidth(), pause.getRegionHeight());
		
		// Cleared every frame, so the flag is true only on the frame a touch begins inside the
		// button.
		isPauseTouched = false;
		
		// Holding a touch inside shows the pressed image, but only the first frame of the touch
		// counts as a tap.
		if (pauseBounds.contains(touchX, touchY) && Gdx.input.isTouched()) {
			pause = pausePressed;
			if (Gdx.input.justTouched()) {
				isPauseTouched = true;
			}
		} else pause = pauseNormal;		
	}
	
	public void draw(SpriteBatch batch, float screenWidth, float screenHeight) {
		float y = screenHeight - boardTexture.getRegionHeight();
		float minX = 10;
		float maxX = screenWidth - boardTexture.getRegionWidth() - 10; // minus margin
		
		batch.draw(boardTexture, minX, y);
		batch.draw(boardTexture, maxX, y);
		batch.draw(pause, pauseBounds.x, pauseBounds.y);
		
		batch.draw(scoreTexture, minX + 20, y + 11);		
		for (int i = 0; i < lives; i++) {
			// Icons fill from the right: with three lives, i = 0, 1, 2 are offset by two, one and
			// zero icon widths, so losing lives removes the leftmost icons first.
			batch.draw(lifeTexture, maxX + lifeTexture.getRegionWidth() * (2 - i) + 22, y + 11);
		}
		// Right-aligned inside the left board, with 20 pixels of inset on each side.
		font.drawMultiLine(batch, String.valueOf(score), minX + 20, y + 42, boardTexture.getRegionWidth() - 40, BitmapFont.HAlignment.RIGHT);		
	}
	
}
