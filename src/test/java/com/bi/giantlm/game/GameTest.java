/*
 * Drives GameActivity and HighScoreActivity under Robolectric against Host's server, and records
 * what the asset loader and score sender report through a Recorder. Assets fetched from the server
 * are stored, and after recreation they are served again without any new request. When the server
 * cannot be reached, the bundled offline_init images are reported instead. Scores go out only for
 * a logged-in user. The high-score list shows the server's ranking on the stored background and
 * survives recreation. Tests wait with Host.until or Host.settle before checking results.
 */
package com.bi.giantlm.game;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.badlogic.gdx.utils.GdxNativesLoader;
import com.bi.giantlm.Host;
import com.bi.giantlm.content.ImagesStorage;
import com.bi.giantlm.content.LoginProcessor;
import com.bi.giantlm.content.Processor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.GameAssets;
import com.bi.giantlm.content.model.Media;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import id.co.galbevel.lebihmurah.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * No GL here: the backend's render thread never gets a surface, so Game.create never runs. The test
 * calls the AndroidDelegate methods the game's screens call, with a recording listener.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Makes GdxNativesLoader.load do nothing, so no libGDX native library is loaded on the
		// test JVM.
		GdxNativesLoader.disableNativesLoading = true;
		app = Host.start();
	}

	private static class Recorder implements AndroidDelegate.AssetsLoadListener, AndroidDelegate.ScoreSendingListener {
		/**
		 * The list is synchronized because the test thread reads it inside Host.until while the
		 * callbacks add to it.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public void onAssetsLoadStarted(GameAssets a) { events.add("started " + a.getProducts().size()); }
		/**
		 * Each event is recorded as "type path". The tests expect type 2 for a product image and
		 * type 1 for the background.
		 */
		public void onAssetLoaded(int type, String path) { events.add(type + " " + path); }
		public void onAssetsLoadFinished(boolean ok) { events.add("finished " + ok); }
		public void onScoreSendingReplied(int score, boolean high, int best, int total) { events.add(score + " " + high + " " + best + " " + total); }
		public void onScoreSendingFailed() { events.add("failed"); }
	}

	/**
	 * Starts loading, then blocks until a finished event of either outcome arrives, and returns
	 * the live event list.
	 */
	private static List<String> load(GameActivity game) throws Exception {
		Recorder r = new Recorder();
		game.loadAssets(r);
		Host.until(() -> r.events.contains("finished true") || r.events.contains("finished false"));
		return r.events;
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	/**
	 * Registers directly through Host.server.answer rather than through the app, and returns the
	 * new user_id. When score is not null, set_score.php then gives that user the score.
	 */
	private static String register(String name, String score) throws Exception {
		Map<String, String> u = new HashMap<>(Map.of("username", name, "password", "pw", "fullname", name));
		String id = new JSONObject(Host.server.answer("register.php", u)).getString("user_id");
		if (score != null)
			Host.server.answer("set_score.php", Map.of("user_id", id, "score", score));
		return id;
	}

	/**
	 * Counts recorded server calls whose text contains the service name. It loops over a copy, so
	 * calls recorded during the loop cannot disturb it.
	 */
	private static int calls(String service) {
		int n = 0;
		for (String c : new ArrayList<>(Host.server.calls))
			if (c.contains(service))
				n++;
		return n;
	}

	@Test
	public void gameLoadsServerAssetsThenNothingIsFetchedAfterRecreation() throws Exception {
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
		List<String> events = load(c.get());

		GameAssets a = Storage.getInstance(app).getGameAssets();
		ImagesStorage img = Storage.getInstance(app).getImages();
		assertEquals(Host.server.root() + "/media/sky.png", a.getBackground().toString());
		// The expected order is the start with 3 products, then each product's stored file, then
		// the background, then success.
		List<String> expected = new ArrayList<>(List.of("started 3"));
		for (Media m : a.getProducts())
			expected.add("2 " + img.getFile(m).getAbsolutePath());
		expected.add("1 " + img.getFile(a.getBackground()).getAbsolutePath());
		expected.add("finished true");
		assertEquals(expected, events);
		// events.get(1) is "2 <path>", so substring(2) is the first product's stored file. It must
		// match the server's red.png byte for byte.
		assertArrayEquals(read("stubs/server/media/red.png"), read(events.get(1).substring(2)));

		// The recreated activity must report the same events without any server call, so the
		// second load comes entirely from storage.
		int calls = Host.server.calls.size();
		assertEquals(expected, load(c.recreate().get()));
		assertEquals(calls, Host.server.calls.size());
	}

	@Test
	public void withServerDownTheBundledDefaultsLoadAndHighScoresOpenWithoutBackground() throws Exception {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		String[] roots = Processor.SERVICE_ROOTS.clone();
		// A loopback socket on a free port is opened and closed at once, so every service root
		// then points at a port nothing listens on. SERVICE_ROOTS is shared static state, so the
		// original roots are copied back in finally.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		Arrays.fill(Processor.SERVICE_ROOTS, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort() + "/");
		List<String> events;
		try {
			events = load(game);
		} finally {
			System.arraycopy(roots, 0, Processor.SERVICE_ROOTS, 0, roots.length);
		}

		// Nothing is stored after the failed fetch. Even so, the events still report 3 products
		// and a background, read from the bundled files.
		assertNull(Storage.getInstance(app).getGameAssets());
		String[] bundled = { "product_0.png", "product_1.png", "product_2.png", "background.jpg" };
		// The 6 events are the start, three products, the background and the finish.
		assertEquals(6, events.size());
		assertEquals("started 3", events.get(0));
		for (int i = 0; i < 4; i++) {
			// The split limit of 2 keeps a path that contains spaces in one piece.
			String[] e = events.get(i + 1).split(" ", 2);
			assertEquals(i < 3 ? "2" : "1", e[0]);
			assertArrayEquals(read("src/main/assets/offline_init/" + bundled[i]), read(e[1]));
		}
		assertEquals("finished true", events.get(5));

		// nothing stored: the high scores still open, on no background
		game.startHighScoreActivity();
		// The intent that GameActivity started is taken from its shadow and used to build the
		// high-score screen.
		HighScoreActivity h = Robolectric.buildActivity(HighScoreActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		Host.settle();
		assertNull(h.findViewById(android.R.id.content).getBackground());
	}

	@Test
	public void scoreIsSentOnlyWhenLoggedIn() throws Exception {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		Recorder r = new Recorder();
		// The count taken now is the baseline, since the server's call list may already hold calls
		// made earlier.
		int sent = calls("set_score.php");
		// With no login, the sender reports failed and set_score.php is never reached.
		game.sendScore(r, 700);
		Host.settle();
		assertEquals(List.of("failed"), r.events);
		assertEquals(sent, calls("set_score.php"));

		String name = "sender" + System.nanoTime();
		register(name, null);
		assertTrue(new LoginProcessor(app, name, "pw").execute());
		game.sendScore(r, 700);
		game.sendScore(r, 600);
		Host.settle();
		// Each reply is score, high, best, total. 700 is the first and best score, with total 700.
		// 600 is not a high score, so best stays 700 and the total becomes 700 + 600 = 1300.
		assertEquals(List.of("failed", "700 true 700 700", "600 false 700 1300"), r.events);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> rows(HighScoreActivity h) {
		ListView list = (ListView) h.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			rows.add(text(v, R.id.text_position) + " " + text(v, R.id.text_full_name) + " " + text(v, R.id.text_score));
		}
		return rows;
	}

	/**
	 * Takes the number before the trailing " point", so "#2 x 980000 point" gives 980000.
	 */
	private static int points(String row) {
		return Integer.parseInt(row.replaceAll(".* (\\d+) point$", "$1"));
	}

	private static void assertSkyBackground(HighScoreActivity h) throws Exception {
		View content = h.findViewById(android.R.id.content);
		// Waits until a bitmap background is set. A height of 160 is what identifies the stored
		// sky image.
		Host.until(() -> content.getBackground() instanceof BitmapDrawable);
		assertEquals(160, ((BitmapDrawable) content.getBackground()).getBitmap().getHeight());
	}

	@Test
	public void highScoresListTheServersBestFirstOnTheGameBackground() throws Exception {
		String n = String.valueOf(System.nanoTime());
		// Ranks 1 and 2 are asserted for these two users, which holds only while no other user on
		// the server scores above 980000. The top user also gets pink.png as a photo.
		Host.server.users.get(register("top" + n, "990000")).put("photo", "pink.png");
		register("second" + n, "980000");
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		load(game);
		game.startHighScoreActivity();
		ActivityController<HighScoreActivity> c = Robolectric.buildActivity(HighScoreActivity.class,
				shadowOf(game).getNextStartedActivity()).setup();
		Host.settle();

		assertSkyBackground(c.get());
		List<String> rows = rows(c.get());
		assertEquals("#1 top" + n + " 990000 point", rows.get(0));
		assertEquals("#2 second" + n + " 980000 point", rows.get(1));
		// Every later row must carry the next rank and a score no higher than the row above it.
		for (int i = 1; i < rows.size(); i++) {
			assertTrue(rows.get(i).startsWith("#" + (i + 1) + " "));
			assertTrue(points(rows.get(i)) <= points(rows.get(i - 1)));
		}
		ListView list = (ListView) c.get().findViewById(android.R.id.list);
		// Waits for the first row's photo. The color at (32, 32) ties the image to the pink.png
		// set for the top user.
		Host.until(() -> {
			Drawable d = ((ImageView) list.getChildAt(0).findViewById(R.id.image_photo)).getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(32, 32) == Color.rgb(0xf0, 0x78, 0xb4);
		});

		// After recreation the same rows must appear without another get_highscore.php call, still
		// on the sky background.
		int fetched = calls("get_highscore.php");
		c.recreate();
		Host.settle();
		assertEquals(rows, rows(c.get()));
		assertEquals(fetched, calls("get_highscore.php"));
		assertSkyBackground(c.get());
	}
}
