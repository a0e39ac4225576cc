/*
 * Shows loading progress while the Android side supplies game assets, and packs each received
 * image into the shared texture atlas. The constructor starts loading with itself as listener.
 * onAssetsLoadStarted sets the expected count and optional info text, each onAssetLoaded packs one
 * image and moves the progress bar, and onAssetsLoadFinished sets the flags that render polls. On
 * success render merges the packed pages into the atlas and switches to the game screen, keeping
 * any info text up for at least MIN_READING_TIME seconds. On failure it exits the app.
 */
package com.bi.giantlm.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.bi.giantlm.content.model.GameAssets;

public class LoadingScreen extends AbstractScreen implements AndroidDelegate.AssetsLoadListener {

	/**
	 * Seconds the info text must stay visible, counted only once the text exists.
	 */
	private static final float MIN_READING_TIME = 3;
	/**
	 * Larger images are scaled to fit within this square before packing, which keeps them smaller
	 * than a page.
	 */
	private static final int MAX_REGION_DIM = 1016;
	private static final int PAGE_DIM = 1024;
	
	private boolean loadingDone = false;
	private boolean loadingSuccessful = false;
	private float readingTime = 0;
	private boolean wasKeyPressedBACK;
	private CharSequence infoText;
	
	private SpriteBatch batch;
	private TextureAtlas atlas;
	private BitmapFont font;
	private PixmapPacker packer;
	private ShapeRenderer shaper;
	private OrthographicCamera camera;
	
	private int assetsLoaded;
	private int assetsCount;
	private int productPixmapLoaded;
	
	public LoadingScreen(Game game) {
		super();
		
		atlas = game.getTextureAtlas();
		batch = game.getSpriteBatch();
		shaper = new ShapeRenderer();
		camera = new OrthographicCamera();
		font = new BitmapFont(Gdx.files.internal("font.fnt"), atlas.findRegion("font"));
		font.setScale(0.45f);		
		// Pages are 1024-pixel squares in RGBA8888 with 2 pixels of padding and duplicated
		// borders.
		packer = new PixmapPacker(PAGE_DIM, PAGE_DIM, Pixmap.Format.RGBA8888, 2, true);		
		loadingDone = false;
		productPixmapLoaded = 0;
		assetsLoaded = 0;
		
		game.getAndroidDelegate().loadAssets(this);		
	}

	@Override
	public void resize(int width, int height) {
		// Every coordinate drawn below is in this fixed 480x800 space.
		camera.setToOrtho(false, 480, 800);

		// Keeps the aspect ratio and centres the viewport. For example, a 1080x1920 window fits to
		// 1080x1800, giving a vertical offset of 60.
		Vector2 viewport = Scaling.fit.apply(480, 800, width, height); // fitInside
		Gdx.gl.glViewport((int) ((width - viewport.x) / 2), (int) ((height - viewport.y) / 2), 
				(int) viewport.x, (int) viewport.y);
	}

	@Override
	public void show() {}

	@Override
	public void hide() {}

	@Override
	public void pause() {}

	@Override
	public void resume() {}

	@Override
	public void dispose() {
		shaper.dispose();
		font.dispose();
		// After updateAtlas the packed pages belong to the atlas textures, which dispose them.
		if (packer != null && getNextScreen() == 0)
			packer.dispose();
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		camera.update();
		
		if (infoText != null) {
			readingTime += delta;
		}
		
		if (Gdx.input.isKeyPressed(Keys.BACK)) {
			// The flag makes a held key exit once, not on every frame it stays down.
			if (!wasKeyPressedBACK) {
				wasKeyPressedBACK = true;
				Gdx.app.debug("ganteng", "BACK is pressed, cancel the game");
				Gdx.app.exit();
			}			
		} else wasKeyPressedBACK = false;
		
		if (loadingDone) {
			if (loadingSuccessful) {
				// With no info text the switch happens at once; otherwise it waits until
				// readingTime passes three seconds.
				if (infoText == null || readingTime > MIN_READING_TIME) {
					updateAtlas();
					setNextScreen(SCREEN_GAME);
				}				
			} else {
				// Nulling the packer makes this branch run only once, so exit is requested only on
				// the first frame after a failed load.
				if (packer != null) {
					packer.dispose();
					packer = null;
					Gdx.app.exit();
				}
			}
		}
		
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		
		font.setColor(Color.WHITE);
		
		if (loadingDone) {
			font.drawMultiLine(batch, "Loaded", 0, 60, 480, BitmapFont.HAlignment.CENTER);			
		} else {
			font.drawMultiLine(batch, "Loading...", 0, 60, 480, BitmapFont.HAlignment.CENTER);			
		}
		if (infoText != null) {
			font.setColor(Color.ORANGE);
			font.drawWrapped(batch, infoText, 10, 760, 460, BitmapFont.HAlignment.CENTER);
		}
		
		batch.end();
			
		shaper.setProjectionMatrix(camera.combined);
		shaper.begin(ShapeRenderer.ShapeType.Line);
		shaper.rect(10, 10, 460, 5);
		shaper.end();
		
		// The fill is the loaded fraction of 460, so 3 of 6 assets give 230. It is skipped while
		// the count is still 0.
		if (assetsCount != 0) {
			shaper.begin(ShapeRenderer.ShapeType.Filled);
			shaper.rect(10, 10, assetsLoaded * 460f / assetsCount, 5);
			shaper.end();
		}
	}

	private void updateAtlas() {
		// Copies the filters of the first existing region's texture so the new pages match.
		// Mipmaps are built when that min filter uses them. This needs at least one region in the
		// atlas.
		Texture sampleTexture = atlas.getRegions().get(0).getTexture();
		final Texture.TextureFilter minFilter = sampleTexture.getMinFilter();
		final Texture.TextureFilter magFilter = sampleTexture.getMagFilter();
		final boolean mipMap = minFilter.isMipMap();
		packer.updateTextureAtlas(atlas, minFilter, magFilter, mipMap);		
		Gdx.app.debug("ganteng", "Final atlas pages count: " + atlas.getTextures().size());
	}
	
	@Override
	public void onAssetLoaded(int type, String path) {
		// TYPE_BG is the background. Others become product_0, product_1, ... in arrival order.
		String name = type == TYPE_BG ? 
				"background" : "product_" + productPixmapLoaded++;
		
		Pixmap p = new Pixmap(Gdx.files.absolute(path));
		// Scaling keeps the aspect ratio, so a 2032x1016 image becomes 1016x508.
		if (p.getWidth() > MAX_REGION_DIM || p.getHeight() > MAX_REGION_DIM) {
			long startTime = TimeUtils.millis();
			p = scalePixmapAndDispose(p, MAX_REGION_DIM, MAX_REGION_DIM);
			Gdx.app.debug("ganteng", "Scaling " + name + " in "
					+ (TimeUtils.millis() - startTime) + " ms");
		}
		
		long startTime = TimeUtils.millis();
		packer.pack(name, p);		
		Gdx.app.debug("ganteng", "Packing " + name + " in " 
				+(TimeUtils.millis() - startTime) + " ms");
		// pack copies the pixels into its page, so the source pixmap can be freed here.
		p.dispose();
		assetsLoaded++;
	}

	@Override
	public void onAssetsLoadStarted(GameAssets assets) {
		// Until this call assetsCount is 0, so render draws no fill.
		this.assetsCount = assets.getProducts().size() + 1; // +1 for background
		this.infoText = assets.getInfoText();
	}

	@Override
	public void onAssetsLoadFinished(boolean successful) {
		loadingSuccessful = successful;
		loadingDone = true;
	}
	
	private Pixmap scalePixmapAndDispose(Pixmap src, int maxWidth, int maxHeight) {
	    Rectangle r =  new Rectangle(0, 0, src.getWidth(), src.getHeight()).fitInside
	            (new Rectangle(0, 0, maxWidth, maxHeight));
	    // The target size comes from fitInside, truncated to ints; drawPixmap stretches the whole
	    // source into it.
	    Pixmap dst = new Pixmap((int) r.width, (int) r.height, src.getFormat());
	    dst.drawPixmap(src, 0, 0, src.getWidth(), src.getHeight(), 0, 0, dst.getWidth(),dst.getHeight());
	    src.dispose();
	    
	    return dst;
	}
}
