/*
 * The libGDX entry point. It owns the sprite batch, the texture atlas and the sounds that screens
 * share, and it starts on a LoadingScreen. After each render it checks the current AbstractScreen
 * for a requested change. A game request disposes that screen and starts a GameScreen, which
 * receives the saved state only the first time. A high-score request is cleared and handed to the
 * Android delegate.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.ObjectMap;

public class Game extends com.badlogic.gdx.Game {
	private TextureAtlas atlas;
	private SpriteBatch batch;
	private ObjectMap<String, Sound> sounds;
	private AndroidDelegate androidDelegate;
	private String savedState;
	
	public Game(AndroidDelegate androidDelegate, String savedState) {
		this.androidDelegate = androidDelegate;
		this.savedState = savedState;
	}
	
	@Override
	public void create() {
		batch = new SpriteBatch();
		atlas = new TextureAtlas(Gdx.files.internal("pack.atlas"));
		sounds = new ObjectMap<String, Sound>(2);
		
		sounds.put("grenade", Gdx.audio.newSound(Gdx.files.internal("grenade.mp3")));
		sounds.put("hooray", Gdx.audio.newSound(Gdx.files.internal("hooray.mp3")));
		sounds.put("sparkle", Gdx.audio.newSound(Gdx.files.internal("sparkle.mp3")));
		
		// Catches the back key so pressing back does not go straight to the Android system.
		Gdx.input.setCatchBackKey(true);
		setScreen(new LoadingScreen(this));
	}
	
	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
	}
	
	@Override
	public void render() {
		super.render();
		
		Screen currentScreen = getScreen();
		if (currentScreen instanceof AbstractScreen) {
			int nextScreen = ((AbstractScreen) currentScreen).getNextScreen();
			if (nextScreen == AbstractScreen.SCREEN_GAME) {
				// setScreen only hides the old screen, so it is disposed here.
				currentScreen.dispose();
				setScreen(new GameScreen(this, savedState));
				// The saved state is used only by the first GameScreen.
				savedState = null;
			} else if (nextScreen == AbstractScreen.SCREEN_HIGH_SCORE) {
				((AbstractScreen) currentScreen).setNextScreen(0);
				androidDelegate.startHighScoreActivity();
			}
		}
	}
	
	@Override
	public void pause() {
		super.pause();
	}
	
	@Override
	public void resume() {
		super.resume();
	}
	
	@Override
	public void dispose() {
		getSpriteBatch().dispose();
		getTextureAtlas().dispose();
		for (Sound i : sounds.values()) {
			i.dispose();
		}
		super.dispose();
		// super.dispose only hides the current screen.
		if (getScreen() != null)
			getScreen().dispose();
	}
	
	public SpriteBatch getSpriteBatch() {
		return batch;
	}
	
	public TextureAtlas getTextureAtlas() {
		return atlas;
	}

	public ObjectMap<String, Sound> getSounds() {
		return sounds;
	}
	
	public AndroidDelegate getAndroidDelegate() {
		return androidDelegate;
	}
	
	public String getGameState() {
		// Returns null when the current screen is not a GameScreen.
		return getScreen() instanceof GameScreen ? ((GameScreen) getScreen()).getGameState() : null;
	}
}
