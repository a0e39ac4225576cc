/*
 * Shows the game-over panel: the background, a trophy trolley image, a win or lose title, the
 * score, and buttons stacked at the bottom centre. The caller runs update each frame to place the
 * buttons and read touches, then draw to render. Public flags report which button was tapped
 * during that frame. totalScore doubles as a login marker: while it is -1, the "View high score"
 * button and the total-point lines are neither drawn nor clickable.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;

public class GameOverLayer {
	
	/**
	 * If score does not pass this score then player loses
	 */
	public static final int SCORE_MIN = 500;
	
	
	private TextureRegion buttonOrange;
	private TextureRegion buttonGreen;
	private TextureRegion buttonRed;
	private TextureRegion background;
	private BitmapFont font;

	private Rectangle playBounds;
	private Rectangle backBounds;
	private Rectangle scoreBounds;

	private TextureRegion trolley;

	public boolean isPlayAgainTouched;
	public boolean isBackTouched;
	/**
	 * -1 means unknown. The owning screen sets it from a score reply or a restored state, and any
	 * other value is shown as the total.
	 */
	public int totalScore = -1;
	public boolean isViewScoreTouched;

	
	public GameOverLayer(TextureAtlas atlas, BitmapFont font) {
		this.font = font;
		trolley = atlas.findRegion("overlay/trolley");
		buttonOrange = atlas.findRegion("overlay/btn_orange");
		buttonGreen = atlas.findRegion("overlay/btn_green");
		buttonRed = atlas.findRegion("overlay/btn_red");
		background = atlas.findRegion("overlay/bg");

		scoreBounds = new Rectangle(0,0,
				buttonOrange.getRegionWidth(),buttonOrange.getRegionHeight());
		playBounds = new Rectangle(0,0,
				buttonGreen.getRegionWidth(),buttonGreen.getRegionHeight());
		backBounds = new Rectangle(0,0,
				buttonRed.getRegionWidth(),buttonRed.getRegionHeight());
	}

	public void update(float delta, float width, float height, Vector3 touchPoint) {
		// Buttons stack upward from y=60 with 20-unit gaps. Example: if each button is 80 high,
		// back sits at 60, play at 160, and score at 260.
		backBounds.setPosition((width - backBounds.width)/2, 60);
		playBounds.setPosition((width - playBounds.width)/2, backBounds.y+backBounds.height+20);
		scoreBounds.setPosition((width - scoreBounds.width)/2, playBounds.y+playBounds.height+20);
		// Flags are cleared every call, so a tap stays true for exactly one update.
		isViewScoreTouched = false;
		isPlayAgainTouched = false;
		isBackTouched = false;

		if(Gdx.input.justTouched()) {
			if(backBounds.contains(touchPoint.x, touchPoint.y))
				isBackTouched = true;
			if(playBounds.contains(touchPoint.x, touchPoint.y))
				isPlayAgainTouched = true;
			// The high-score button is tappable only when it is drawn, that is, when totalScore is
			// known.
			if(isLoggedIn() && scoreBounds.contains(touchPoint.x, touchPoint.y))
			    isViewScoreTouched = true;
		}
	}

	public void draw(SpriteBatch batch, float width, float height, int score) {

		// The font is shared with the caller, so its scale and colour are saved here and restored
		// at the end of draw.
		final float originalFontScaleX = font.getScaleX();
		final float originalFontScaleY = font.getScaleY();
		final Color originalFontColor = new Color(font.getColor());
		
		batch.draw(background, 0, 0, width, height);
		if(isLoggedIn()) {
		    batch.draw(buttonOrange, scoreBounds.x, scoreBounds.y);
		}
		batch.draw(buttonGreen, playBounds.x, playBounds.y);
		batch.draw(buttonRed, backBounds.x, backBounds.y);

		font.setScale(0.45f);

		// Draw button texts
		if(isLoggedIn()) {
		    // Text is centred horizontally with (width - textWidth)/2. The y value y + (h +
		    // textHeight)/2 centres it vertically because BitmapFont draws from the top of the
		    // text.
		    BitmapFont.TextBounds tb = font.getBounds("View high score");
	        font.draw(batch, "View high score", 
	                        (width - tb.width)/2, scoreBounds.y + (scoreBounds.height + tb.height)/2);
		}
		BitmapFont.TextBounds tb = font.getBounds("Start again");
		font.draw(batch, "Start again", 
				(width - tb.width)/2, playBounds.y + (playBounds.height + tb.height)/2);
		tb = font.getBounds("Back to Menu");
		font.draw(batch, "Back to Menu", 
				(width - tb.width)/2, backBounds.y + (backBounds.height + tb.height)/2);

		// Draw the messages / score
		String messageTitle;
		// The threshold is inclusive. Example: a score of 500 shows "Congratulation!" and 499
		// shows "Sorry...".
		if(score >= SCORE_MIN)
			messageTitle = "Congratulation!";
		else
			messageTitle = "Sorry...";

		// y is the trolley's bottom edge, 40 units below the top minus the image height. All lines
		// below are offset from it.
		float y = height - trolley.getRegionHeight()-40;
		batch.draw(trolley, (width - trolley.getRegionWidth())/2, y);

		font.setScale(0.6f);
		tb = font.getBounds( messageTitle );
		// Draws the title with its top at the old y, while (y -= tb.height) lowers y by the title
		// height. The label at y-40, score at y-70, total label at y-150 and total at y-180 then
		// sit below the title.
		font.draw(batch, messageTitle, 
				(width - tb.width)/2, (y -=tb.height)+tb.height);
		font.setScale(1.2f);
		String s = String.valueOf(score);
		tb = font.getBounds(s);
		font.draw(batch, s, (width - tb.width)/2, y-70);

		if(isLoggedIn()) {

		    // "..." fills the slot while the total is still -1. With the login check above it,
		    // that happens only if this branch is reached with the marker value.
		    if(totalScore == -1)
		        s = "...";
		    else
		        s = String.valueOf(totalScore);

		    tb = font.getBounds(s);
		    font.draw(batch, s, (width - tb.width)/2, y-180);
		}

		// Draw passing features texts
		font.setScale(0.4f);
		font.setColor(Color.ORANGE);

		tb = font.getBounds("Your point");
		font.draw(batch, "Your point", (width-tb.width)/2, y-40);
		if(isLoggedIn()) {
		    tb = font.getBounds("Total point");
		    font.draw(batch, "Total point", (width - tb.width)/2, y-150);
		}
		if(score < SCORE_MIN) {
			tb = font.getBounds("does not reach the minimum score of " + String.valueOf(SCORE_MIN));
			font.draw(batch, "does not reach the minimum score of " + String.valueOf(SCORE_MIN), 
					(width - tb.width)/2, y-150);
		}

		// Restores the caller's font settings so later text drawn with the same font is
		// unaffected.
		font.setScale(originalFontScaleX, originalFontScaleY);
		font.setColor(originalFontColor);
	}

	private boolean isLoggedIn() {
	    return totalScore != -1;
	}
}
