/*
 * A Screen that can ask for a change of screen. Game.render reads the requested code after each
 * frame.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.Screen;

public abstract class AbstractScreen implements Screen {
	public static final int SCREEN_GAME = 1;
	public static final int SCREEN_HIGH_SCORE = 2;
	
	/**
	 * 0 is the default and means no change.
	 */
	private int nextScreen;
	
	public void setNextScreen(int screen) {
		nextScreen = screen;
	}
	public int getNextScreen() {
		return nextScreen;
	}
}
