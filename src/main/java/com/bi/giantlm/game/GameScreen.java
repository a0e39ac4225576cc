/*
 * Runs one round of the catch game on a fixed 480x800 camera. Tilting the device moves a cart,
 * pooled product and bomb drops fall from the top, and LevelConfig scores catches and tracks
 * lives. Each frame, render first commits any pending state change, then updates the HUD and the
 * active state. It then draws the background, play field, explosions, HUD and the state's overlay.
 * States move from get-ready to play, to pause and back, and to game over. When lives run out,
 * scores at or above GameOverLayer.SCORE_MIN are sent through the Android delegate, and the reply
 * fills in the total on the game-over layer. getGameState and the constructor save and restore the
 * level, drops, state and total through libGDX Json.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Scaling;

import java.util.Iterator;

public class GameScreen extends AbstractScreen implements AndroidDelegate.ScoreSendingListener {

	/**
	 * Tells whether to draw debugging shapes
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * Width and height of orthographic camera
	 */
	public static final float WIDTH = 480, HEIGHT = 800;
	
	/**
	 * Game state
	 */
	private static final int STATE_PLAY = 2;
	/**
	 * Starts at 0, which matches no constant, so the first updateState always switches to the
	 * state chosen in the constructor.
	 */
	private static final int STATE_PAUSE = 3;
	private static final int STATE_GAME_OVER = 4;
	private static final int STATE_GET_READY = 1;
	private int state;
	
	private SpriteBatch batch;
	private Vector3 touchPoint;
	private OrthographicCamera camera;
	private TextureAtlas atlas;
	private AndroidDelegate androidDelegate;
	private ObjectMap<String, Sound> sounds;
	
	/**
	 * UI Layers
	 */
	private HudLayer hudLayer;
	private PauseLayer pauseLayer;
	private GetReadyLayer getReadyLayer;
	private GameOverLayer gameOverLayer;
	private ExplosionLayer explosionLayer;
	
	/**
	 * Region textures
	 */
	private Array<? extends TextureRegion> dropTextures;
	private Array<TextureRegion> bombTextures;
	private TextureRegion backgroundTexture;
	
	private Cart cart;
	private Array<DroppedObject> productDrops;
	private Pool<DroppedObject> productDropPool;
	
	private BitmapFont font;
	
	/**
	 * Impose game logic and rules associated
	 * with dropping of coupon & bombs.
	 */
	private LevelConfig levelConfig;
	/**
	 * Pending state written by setState. It takes effect only at the start of the next render, so
	 * a change made mid-frame leaves the current frame's drawing in the old state.
	 */
	private int nextState;

	private ShapeRenderer debugShaper;
	private BitmapFont debugFont;

	public GameScreen(Game game, String savedState) {
		androidDelegate = game.getAndroidDelegate();
		batch = game.getSpriteBatch();

		atlas = game.getTextureAtlas();
		sounds = game.getSounds();
		
		// A single font instance is shared with the HUD, pause and game-over layers and is
		// disposed in dispose().
		font = new BitmapFont(Gdx.files.internal("font.fnt"), atlas.findRegion("font"));
		font.setScale(0.45f);
		
		touchPoint = new Vector3();
		camera = new OrthographicCamera();

		hudLayer = new HudLayer(atlas, font);
		pauseLayer = new PauseLayer(atlas, font);
		explosionLayer = new ExplosionLayer(atlas, sounds);
		
		dropTextures = findRegionsStartsWith(atlas, "product_");
		backgroundTexture = atlas.findRegion("background");

		bombTextures = new Array<TextureRegion>();
		bombTextures.add(atlas.findRegion("bomb"));

		cart = new Cart(atlas.findRegion("trolley"));
		// Starts centred horizontally, 70 units above the bottom.
		cart.position.set(WIDTH/2, 70);
		productDropPool = new Pool<DroppedObject>(){
			@Override
			protected DroppedObject newObject() {
				return new DroppedObject();
			}};
		
		// Stays -1 unless a saved state supplies a total. -1 hides the total and high-score button
		// on the game-over layer.
		int totalScore = -1;
		
		if(savedState != null) {
		    Json json = new Json();
		    GameState s = json.fromJson(GameState.class, savedState);
		    
		    levelConfig = s.levelConfig;
		    nextState = s.nextState;
		    productDrops = s.productDrops;

		    // setState overwrites the nextState just restored with the saved current state. It
		    // also rebuilds the get-ready or game-over layer, which are not serialised.
		    setState(s.state);
		    
		    totalScore = s.totalScore;
		} else {
		    levelConfig = LevelConfig.newLevel();		  
		    productDrops = new Array<DroppedObject>();
		    setState(STATE_GET_READY);
		}
		
		// Only a restored game-over state has a layer at this point, so in that case the saved
		// total is applied to it.
		if(gameOverLayer != null)
		    gameOverLayer.totalScore = totalScore;
	}

	/**
	 * Runs only once
	 */
	@Override
	public void dispose() {
		font.dispose();
	}

	/**
	 * @see com.badlogic.gdx.Screen#pause()
	 */
	@Override
	public void pause() {		
	}

	/**
	 * @see com.badlogic.gdx.Screen#resume()
	 */
	@Override
	public void resume() {
	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
	}
	
	/**
	 * @see com.badlogic.gdx.Screen#resize(int, int)
	 */
	@Override
	public void resize(int width, int height) {
		camera.setToOrtho(false,WIDTH,HEIGHT);
		// Scaling.fit keeps the 480x800 aspect ratio, and the viewport is centred with bars.
		// Example: for a 720x1600 screen the scale is min(1.5, 2) = 1.5, giving 720x1200 offset
		// 200 pixels from the bottom.
		Vector2 viewport = Scaling.fit.apply (WIDTH, HEIGHT, width, height);
		Gdx.gl.glViewport ((int)((width - viewport.x)/2),
				(int)((height - viewport.y)/2), (int)viewport.x, (int)viewport.y);
	}

	@Override
	public void render(float delta) {
		
		/**
		 * Check the state, change input
		 */
		updateState();

		// Converts screen pixels into camera units so the layers can hit-test in the 480x800
		// space.
		touchPoint.set(Gdx.input.getX(),Gdx.input.getY(),0);
		camera.update();
		camera.unproject(touchPoint);
		
		/**
		 * Update the hud, handle pause 
		 */
		hudLayer.update(delta, WIDTH, HEIGHT, touchPoint.x, touchPoint.y);
		// The pause button has an effect only during play. In get-ready the inner check ignores
		// it.
		if((state == STATE_PLAY || state == STATE_GET_READY) && hudLayer.isPauseTouched) {
			if(state == STATE_PLAY)
				setState(STATE_PAUSE);
		}

		if(state == STATE_PLAY) {
			updatePlay(delta);
			explosionLayer.update(delta);
		} else if(state == STATE_GET_READY) {
			updateGetReady(delta);
		} else if(state == STATE_PAUSE) {
			updatePause(delta);
		} else if(state == STATE_GAME_OVER) {
			updateGameOver(delta);
		}
		
		// Copied every frame so the HUD reflects the latest catches even in non-play states.
		hudLayer.score = levelConfig.getScore();
		hudLayer.lives = levelConfig.getLives();

		/**
		 * Draw the game
		 */
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		batch.setProjectionMatrix(camera.combined);		
		batch.begin();

		// The background is centred at its native size, not stretched.
		if(backgroundTexture != null) { 
			batch.draw(backgroundTexture, 
					(WIDTH - backgroundTexture.getRegionWidth())*.5f, (HEIGHT - backgroundTexture.getRegionHeight())*.5f);
		}
		
		drawPlay();
		explosionLayer.draw(batch);
		hudLayer.draw(batch, WIDTH, HEIGHT);

		if(state == STATE_GET_READY) 
			drawGetReady();
		else if(state == STATE_PAUSE) 
			drawPause();
		else if(state == STATE_GAME_OVER) 
			drawGameOver();

		batch.end();
	}

	private void updatePlay(float delta) {

		/**
		 * Advance the level; tells which drop to spawn, if any
		 */
		int dropType = levelConfig.update(delta);

		/**
		 * Player Input handling, update the cart rendering and interaction
		 * If the cart exceed the borders, put back infront of the borders
		 */
		float accX = Gdx.input.getAccelerometerX();
		// Readings under 0.1 in magnitude count as zero to stop drift. Example: accX 0.5 gives a
		// velocity of -120 units per second, moving the cart left.
		if(Math.abs(accX) < 0.1f) accX = 0;
		cart.velocity.set(-240 * accX, 0);
		cart.update(Gdx.graphics.getDeltaTime());

		// Clamps the cart to x in [0, WIDTH] and stops it so it does not keep pushing past the
		// edge.
		if(cart.position.x < 0) { 
			cart.position.x = 0;
			cart.stop();
		}
		if(cart.position.x > WIDTH){
			cart.position.x = WIDTH;
			cart.stop();
		}

		// levelConfig.update returns other values when nothing should spawn this frame.
		if(dropType == LevelConfig.TYPE_PRODUCT || dropType == LevelConfig.TYPE_BOMB)
			spawnDrop(dropType);

		/**
		 * Falling coupon / bomb check, notify LevelConfig
		 */
		Iterator<DroppedObject> iter = productDrops.iterator();
		while(iter.hasNext()) {
			DroppedObject i = iter.next();
			i.update(Gdx.graphics.getDeltaTime());

			// A drop counts as missed only once it falls a full height below the screen. Otherwise
			// it is caught when it overlaps the cart.
			if(i.position.y < -i.bounds.height)
				destroyDrop(i, iter, false);
			else if(cart.overlaps(i)) 
				destroyDrop(i, iter, true);
		}

		// Game over is triggered during the frame the last life is lost. The score is sent only
		// when it reaches SCORE_MIN, and onScoreSendingReplied receives the reply.
		if(levelConfig.getLives() <= 0) {
			setState(STATE_GAME_OVER);
			if(levelConfig.getScore() >= GameOverLayer.SCORE_MIN)
				androidDelegate.sendScore(this, levelConfig.getScore());
		}
	}
	
	private void drawPlay() {
		cart.draw(batch);
		// Each drop picks its texture set by type: products use the atlas "product_" regions and
		// bombs use the single bomb region.
		for(DroppedObject i : productDrops)
			i.draw(batch, ((i.type == LevelConfig.TYPE_PRODUCT) ? dropTextures : bombTextures));
	}
	
	private void updateGetReady(float delta) {
		getReadyLayer.update(delta);
		// Once the get-ready layer reports ready, play starts on the next frame.
		if(getReadyLayer.isReady())
			setState(STATE_PLAY);
	}
	
	private void drawGetReady() {
		getReadyLayer.draw(batch, WIDTH, HEIGHT);
	}
	
	private void updatePause(float delta) {
		pauseLayer.update(delta, WIDTH, HEIGHT, touchPoint);
		if(pauseLayer.isResumeTouched)
			setState(STATE_PLAY);
		// Leaving from pause exits the whole application, not just this screen.
		if(pauseLayer.isBackTouched)
			Gdx.app.exit();
	}
	
	private void drawPause() {
		pauseLayer.draw(batch, WIDTH, HEIGHT);
	}

	// Concern with game over rules / conditions
	private void updateGameOver(float delta) {
		gameOverLayer.update(delta, WIDTH, HEIGHT, touchPoint);
		// Only one action is taken per frame, with back taking priority over play again and view
		// score.
		if(gameOverLayer.isBackTouched)
			Gdx.app.exit();
		else if(gameOverLayer.isPlayAgainTouched)
			setNextScreen(SCREEN_GAME);
		else if(gameOverLayer.isViewScoreTouched)
		    setNextScreen(SCREEN_HIGH_SCORE);    
	}
	
	private void drawGameOver() {
		gameOverLayer.draw(batch, WIDTH, HEIGHT, levelConfig.getScore());
	}
	
	/**
	 * Layers are created eagerly here, so gameOverLayer exists before the game-over frame begins
	 * and can receive a score reply.
	 */
	private void setState(int state) {
		this.nextState = state;
		if(state == STATE_GET_READY)
			getReadyLayer = new GetReadyLayer(atlas);
		else if(state == STATE_GAME_OVER)
			gameOverLayer = new GameOverLayer(atlas, font);
	}
	
	/**
	 * The old state's layer is dropped only when the state actually changes.
	 */
	private void updateState() {
		if(state != nextState) {
			if(state == STATE_GET_READY)
				getReadyLayer = null;
			else if(state == STATE_GAME_OVER)
				gameOverLayer = null;
			state = nextState;
		}
	}
	
	private void destroyDrop(DroppedObject drop, Iterator<DroppedObject> dropIter, boolean caught) {
		
		// levelConfig is notified before removal. For a caught product, FLAG_GOT_BONUS in the
		// returned flag selects the bonus effect instead of stars. Bombs always explode.
		int flag = levelConfig.notifyDropComplete(drop.type, caught);
		// The drop is removed through the iterator so the loop in updatePlay can continue, then
		// returned to the pool. Its position is still read below, after it has been freed.
		dropIter.remove();
		productDropPool.free(drop);
		
		// boom
		if(caught) {
			if(drop.type == LevelConfig.TYPE_BOMB)
				explosionLayer.add(drop.position, ExplosionLayer.TYPE_EXPLOSION);
			else if(drop.type == LevelConfig.TYPE_PRODUCT) {
				if((flag & LevelConfig.FLAG_GOT_BONUS) != 0)
					explosionLayer.add(drop.position, ExplosionLayer.TYPE_BONUS);
				else
					explosionLayer.add(drop.position, ExplosionLayer.TYPE_STARS);
			}
		}
	}
	
	/**
	 * Either drop a product or bomb based on the @param dropType
	 * 
	 * @param dropType TYPE_PRODUCT drops a product, any other value a bomb
	 */
	private void spawnDrop(int dropType) {
		DroppedObject p = productDropPool.obtain();
		
		if(dropType == LevelConfig.TYPE_PRODUCT) {	
			// A random product texture index from 0 to size-1 is chosen. Bombs always use index 0.
			p.init(dropType, dropTextures, MathUtils.random(dropTextures.size - 1));
		} else 
			p.init(dropType, bombTextures, 0);
		
		// "=-" assigns the negated speed, so drops move downward at the level's current initial
		// speed.
		p.velocity.y =- levelConfig.getDropInitVelocity();
		// Keeps half the drop width clear of each side edge, so a drop always spawns inside the
		// 480-unit width.
		p.position.x = MathUtils.random(0f + p.bounds.width /2, WIDTH - p.bounds.width/2);
		// Spawns a full drop height above the top edge so the drop slides into view.
		p.position.y = HEIGHT + p.bounds.height;
		productDrops.add(p);
	}

	/**
	 * Copies of all atlas regions whose name starts with the prefix
	 */
	private static Array<TextureAtlas.AtlasRegion> findRegionsStartsWith(
			TextureAtlas atlas, String namePrefix) {
		Array<TextureAtlas.AtlasRegion> matched = new Array<TextureAtlas.AtlasRegion>();
		Array<? extends TextureAtlas.AtlasRegion> regions = atlas.getRegions();
		for (int i = 0, n = regions.size; i < n; i++) {
			TextureAtlas.AtlasRegion region = regions.get(i);
			// Each match is copied with the AtlasRegion copy constructor rather than shared with
			// the atlas list.
			if (region.name.startsWith(namePrefix))
				matched.add(new TextureAtlas.AtlasRegion(region));
		}
		return matched;
	}

    @Override
    public void onScoreSendingReplied(int sent, boolean isSentHighest, int highest, int total) {
        // The reply is ignored if the game-over layer is already gone. Otherwise its total
        // replaces -1 and enables the high-score button and total display.
        if(gameOverLayer != null)
            gameOverLayer.totalScore = total;
    }

    @Override
    public void onScoreSendingFailed() {
   
    }
    
    /**
     * Helper to save game screen state
     */
    private static class GameState {
        public LevelConfig levelConfig;
        public int nextState;
        public Array<DroppedObject> productDrops;
        public int state;
        public int totalScore;
    }

    /**
     * Store game state
     * @return the state serialized as JSON
     */
    public String getGameState() {
        Json json = new Json();
        GameState s = new GameState();
        s.levelConfig = levelConfig;
        s.nextState = nextState;
        s.productDrops = productDrops;
        s.state = state;
        // Outside game over there is no layer, so -1 is saved, and the constructor later treats it
        // as no total.
        s.totalScore = (gameOverLayer == null) ? -1 : gameOverLayer.totalScore;
        return json.toJson(s);
    }
}
