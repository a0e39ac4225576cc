/*
 * Runs the splash screen against the test server and checks the whole first launch: the device
 * check, the storage updates, the splash image downloaded from the server, and the timed hand-off
 * to MainActivity.
 */
package com.bi.giantlm;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bi.giantlm.activity.MainActivity;
import com.bi.giantlm.activity.SplashActivity;
import com.bi.giantlm.content.Storage;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import id.co.galbevel.lebihmurah.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.start();
	}

	@Test
	public void splashVerifiesDeviceShowsServerImageThenOpensMain() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Lets the splash's processors finish, so the first-run flag, the verified device id and
		// the splash item are in storage before they are checked.
		Host.settle();

		Storage storage = Storage.getInstance(app);
		assertFalse(storage.isFirstRun());
		assertTrue(Host.server.verifiedImeis.contains(Host.DEVICE_ID));
		assertEquals(Host.server.root() + "/media/orange.png", storage.getSplashItem().toString());
		ImageView image = (ImageView) splash.findViewById(R.id.image);
		Host.until(() -> image.getDrawable() instanceof BitmapDrawable);

		// The two idleFor steps bracket the splash delay. After 1900 ms the activity is still
		// open; after 100 ms more, 2000 in total, it has started MainActivity and is finishing.
		// The delay therefore lies in that last 100 ms.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(splash.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
