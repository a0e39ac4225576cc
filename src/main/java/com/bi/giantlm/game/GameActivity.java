/*
 * Hosts the libGDX game in an Android activity and supplies the platform services the game calls
 * back for: opening the high-score screen, sending a score, and preparing image files. The
 * activity passes any saved game-state string into a new Game and restores it on recreation. Asset
 * preparation runs on a plain worker thread that reads or copies the asset list and downloads or
 * checks each image. That thread reports progress as messages to a handler on a separate
 * "pixmap-packer" looper thread. The handler forwards them to the listener in a fixed order:
 * started, one per image, then finished.
 */
package com.bi.giantlm.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.GameAssetGetProcessor;
import com.bi.giantlm.content.ImagesStorage;
import com.bi.giantlm.content.ScoreAddProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.GameAssets;
import com.bi.giantlm.content.model.Media;
import com.bi.util.HttpRequest;
import com.bi.util.StreamUtil;
import com.bi.util.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Activity hosting the game.
 * 
 */
public class GameActivity extends AndroidApplication implements AndroidDelegate {

    /**
     * Message Handling
     */
    private static final int MSG_LOAD_FINISHED = -1;
    /**
     * Message codes for the packer handler: MSG_LOAD_STARTED carries the GameAssets, MSG_LOADED
     * carries the image type in arg1 and the absolute file path in obj, and MSG_LOAD_FINISHED
     * carries a Boolean success flag.
     */
    private static final int MSG_LOADED = 0;
    private static final int MSG_LOAD_STARTED = 1;

    /**
     * True only when the activity was rebuilt from a saved bundle; loadAssets then loads without
     * downloading.
     */
    private boolean isRecreated;
    /**
     * Both fields are non-null only between a loadAssets call and the handling of its
     * MSG_LOAD_FINISHED message.
     */
    private Handler packerHandler;
    private HandlerThread packerThread;
    private Game game;
    
    /**
     * Called on first creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String gameState = null;
        // A null bundle means a fresh start, so Game receives a null state and isRecreated stays
        // false.
        if(savedInstanceState != null) {
            gameState = savedInstanceState.getString("gameState");
            isRecreated = true;
        }
        
        game = new Game(this, gameState);

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useAccelerometer = true;
        config.useCompass = false;
        // With this flag false the backend does not request an OpenGL ES 2.0 context.
        config.useGL20 = false;
        config.useWakelock = true;
        initialize(game, config);
        Gdx.app.setLogLevel(Application.LOG_DEBUG);        
    }

    /**
     * Keep the state of the game
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state string comes from the game itself, is logged at debug level, and is read back
        // under the same "gameState" key in onCreate.
        String gameState = game.getGameState();
        Log.d("ganteng", "Saving game state:\n" + gameState);
        outState.putString("gameState", gameState);
    }

    /**
     * @see AndroidDelegate#startHighScoreActivity()
     */
    @Override
    public void startHighScoreActivity() {
        startActivity(new Intent(this, HighScoreActivity.class));
    }

    /**
     * @see AndroidDelegate#sendScore(AndroidDelegate.ScoreSendingListener, int)
     */
    @Override
    public void sendScore(final ScoreSendingListener receiver, final int score) {
        ProcessorFragment.getExecutor().execute(new TaskExecutor.Task() {
            @Override
            public void doInBackground() {
                ScoreAddProcessor p = new ScoreAddProcessor(GameActivity.this, score);
                // When the user is not logged in, the && short-circuits, so no request is executed
                // and the failure callback fires. The listener is called from doInBackground, not
                // onPostExecute, so it runs on the executor's background side.
                if(Storage.getInstance(GameActivity.this).isLoggedIn() && p.execute()) {
                    receiver.onScoreSendingReplied(p.getSentScore(), p.isSentScoreHighest(), p.getHighestScore(), p.getTotalScore());
                } else {
                    receiver.onScoreSendingFailed();
                }
            }

            @Override
            public void onPostExecute() {
            }
        });
    }

    /**
     * Starts a thread to pull assets needed:
     * 
     * Product drops
     * Background
     * 
     * @param screen listener notified of the loading progress
     */
    @Override
    public void loadAssets(final AssetsLoadListener screen) {
        // A second call while loading is still running is rejected. After MSG_LOAD_FINISHED clears
        // the thread, a later call is accepted again.
        if(packerThread != null)
            throw new IllegalStateException("The thread has been created; won't be re-executed");

        packerThread = new HandlerThread("pixmap-packer");
        packerThread.start();

        // Listener callbacks run on the packer thread's looper, not on the UI or render thread.
        packerHandler = new Handler(packerThread.getLooper(), (new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // Executed when a single asset has been loaded
                if(msg.what == MSG_LOADED) {
                    screen.onAssetLoaded(msg.arg1, (String)msg.obj);

                    // Executed when the thread ends whole job
                } else if(msg.what == MSG_LOAD_FINISHED) {
                    screen.onAssetsLoadFinished((Boolean)msg.obj);
                    // Ends the looper after the last message and clears both fields so loadAssets
                    // can start over.
                    packerThread.quit();
                    packerThread = null;
                    packerHandler = null;

                    // Executed when thread starts whole job
                } else if(msg.what == MSG_LOAD_STARTED) {
                    screen.onAssetsLoadStarted((GameAssets)msg.obj);
                }
                return true;
            }
        }));

        // Load Images
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GameAssetGetProcessor p = new GameAssetGetProcessor(GameActivity.this);
                    // On recreation, p.execute() is skipped by the short-circuit and only existing
                    // files are used. Otherwise the download flag depends on whether the remote
                    // fetch succeeded.
                    if(isRecreated || !p.execute())
                        loadImages(false);
                    else {
                        loadImages(true);
                    }

                    packerHandler.sendMessage(packerHandler.obtainMessage(MSG_LOAD_FINISHED, true));
                } catch(IOException e) {
                    // Any IOException from loading, such as a missing image, ends the job with
                    // false instead of true.
                    packerHandler.sendMessage(packerHandler.obtainMessage(MSG_LOAD_FINISHED, false));
                }
            }
        }).start();
    }

    /**
     * Sequence of loading Assets:
     * 
     * Product Images
     * Background
     * 
     */
    private void loadImages(boolean download) throws IOException {
        Storage storage = Storage.getInstance(this);
        ImagesStorage img = storage.getImages();

        // Source of file image
        GameAssets assets = storage.getGameAssets();
        // With no stored asset list, the bundled images become the list: one background and three
        // products.
        if(assets == null) // We need to use from default
            assets = copyDefaultAssets(this, img);

        // Sent before any MSG_LOADED so the listener knows the full asset set before files arrive.
        packerHandler.sendMessage(packerHandler.obtainMessage(MSG_LOAD_STARTED, assets));

        // Get Products Image
        for(Media i : assets.getProducts()) {
            File file = img.getFile(i);
            // Products are reported first, with TYPE_PRODUCT. The background comes last, with TYPE_BG.
            loadImage(AssetsLoadListener.TYPE_PRODUCT, i, file, download);
        }

        // Get Background
        File bgFile = img.getFile(assets.getBackground());
        loadImage(AssetsLoadListener.TYPE_BG, assets.getBackground(), bgFile, download);
    }

    /**
     * Load the image
     * 
     * @param type TYPE_BG: background; TYPE_PRODUCT: products data
     * @param m media to download from
     * @param file local file of the image
     * @param download whether a missing file is downloaded
     * @throws IOException if the image is not available
     */
    private void loadImage(int type, Media m, File file, boolean download) throws IOException {
        // A download happens only when downloading is allowed and the file is missing, so files
        // already present are never fetched again. The request is closed in finally even if
        // writing the response fails.
        if(download && !(file.exists())) {
            HttpRequest r = new HttpRequest(m.toString());
            try {
                r.responseFile(file, null);
            } finally {
                r.close();
            }
        }

        // Whether or not a download was tried, a missing file at this point aborts the whole load.
        if(!file.exists())
            throw new IOException();

        // Return to screen
        packerHandler.sendMessage(packerHandler.obtainMessage(MSG_LOADED, type, 0, file.getAbsolutePath()));
    }

    /**
     * Copies the images from the Assets Directory that has been bundled with
     * apk package
     */
    private static GameAssets copyDefaultAssets(Context ctx, ImagesStorage img) throws IOException {
        Media background = copyAsset(ctx.getAssets(), img, "offline_init/background.jpg");
        ArrayList<Media> products = new ArrayList<Media>();
        // Copies product_0.png through product_2.png from the bundled offline_init folder.
        for(int i = 0; i < 3; ++i)
            products.add(copyAsset(ctx.getAssets(), img, "offline_init/product_" + i + ".png"));

        GameAssets assets = new GameAssets();
        assets.setBackground(background);
        assets.setProducts(products);
        return assets;
    }

    private static Media copyAsset(AssetManager manager, ImagesStorage storage, String filename) throws IOException {
        Media media;
        InputStream s = null;
        try {
            // The Media is built first so storage.getFile can map it to its local destination
            // before the bundled stream is copied there.
            media = new Media("file", "", filename);
            s = manager.open(filename);
            StreamUtil.copy(s, storage.getFile(media), null, -1);
        } finally {
            // s stays null if manager.open throws, so only a stream that was actually opened is
            // closed.
            if(s != null)
                s.close();
        }
        return media;
    }
}
