/*
 * Tests MainActivity's home screen: the fan-out menu of five buttons and where each one leads, the
 * promo banner and headline news fetched from the server, and the user manual shown on first
 * launch. Each test starts from Host.start(). main() builds the activity, drops the first started
 * intent and settles background work, so server data is on screen before any assertion.
 */
package com.bi.giantlm;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bi.giantlm.activity.MainActivity;
import com.bi.giantlm.activity.MurahGilaActivity;
import com.bi.giantlm.activity.NewsActivity;
import com.bi.giantlm.activity.PromoActivity;
import com.bi.giantlm.activity.UserManualActivity;
import com.bi.giantlm.content.Processor;
import com.bi.giantlm.game.GameActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import id.co.galbevel.lebihmurah.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/**
	 * Reads the title of every page the pager currently holds as a child, so only pages it has
	 * already created are included.
	 */
	private static java.util.List<String> titles(ViewGroup pager) {
		java.util.List<String> l = new java.util.ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++)
			l.add(((TextView) pager.getChildAt(i).findViewById(R.id.text_title)).getText().toString());
		return l;
	}

	/**
	 * Discards the first started activity, which on a fresh install is the user manual, so later
	 * getNextStartedActivity checks see only what the test itself triggered.
	 */
	private static MainActivity main() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity();
		Host.settle();
		return main;
	}

	/**
	 * The order matches the screens array in the first test, where the third entry, the QR code
	 * button, opens no screen while logged out.
	 */
	private static final int[] BUTTONS = {R.id.button_murah_gila, R.id.button_news, R.id.button_qrcode, R.id.button_game, R.id.button_promo};

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void menuButtonFansOutOpensScreensAndQrAsksForLogin() throws Exception {
		MainActivity main = main();
		Menu options = shadowOf(main).getOptionsMenu();
		assertTrue(options.findItem(R.id.menu_login).isVisible());
		assertFalse(options.findItem(R.id.menu_logout).isVisible());

		View menu = main.findViewById(R.id.button_menu);
		ViewGroup parent = (ViewGroup) menu.getParent();
		menu.performClick();
		idle(400);
		// The menu button's centre must sit at half the parent's width and 40% of its height, each
		// within 1%.
		float cx = menu.getLeft() + menu.getWidth() / 2f, cy = menu.getTop() + menu.getHeight() / 2f;
		assertEquals(0.5, cx / parent.getWidth(), 0.01);
		assertEquals(0.4, cy / parent.getHeight(), 0.01);
		for (int id : BUTTONS) {
			// on the arc around the menu button, the fan-in animation over
			View b = main.findViewById(id);
			// Offsets are taken as fractions of the parent's width and height, so the arc holds
			// for any screen size. For example, dx 0.35 and dy 0 give a hypot of 0.35, which
			// passes.
			double dx = (b.getLeft() + b.getWidth() / 2f - cx) / parent.getWidth(), dy = (b.getTop() + b.getHeight() / 2f - cy) / parent.getHeight();
			assertEquals(0.35, Math.hypot(dx, dy), 0.01);
			assertEquals(View.VISIBLE, b.getVisibility());
			assertNull(b.getAnimation());
		}
		// After the fan-out the menu button keeps its final animated state through fillAfter,
		// while the buttons' own animations have been cleared.
		assertTrue(menu.getAnimation().getFillAfter());

		// A null entry means no activity is expected. For the QR button, idle(0) then shows the
		// login toast and the login dialog fragment, and nothing is started.
		Class<?>[] screens = {MurahGilaActivity.class, NewsActivity.class, null, GameActivity.class, PromoActivity.class};
		for (int i = 0; i < BUTTONS.length; i++) {
			main.findViewById(BUTTONS[i]).performClick();
			if (screens[i] != null)
				assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		idle(0);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.msg_please_login), ShadowToast.getTextOfLatestToast());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("login_dialog"));

		// A second click folds the menu back: after 400 ms every button is invisible and no view
		// keeps an animation.
		menu.performClick();
		idle(400);
		for (int id : BUTTONS) {
			assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
			assertNull(main.findViewById(id).getAnimation());
		}
		assertNull(menu.getAnimation());
	}

	@Test
	public void bannerShowsServerPromosAndHeadlineTheNewestNews() throws Exception {
		// a start that cannot reach the server leaves the headline to the next start
		String[] roots = Processor.SERVICE_ROOTS.clone();
		// With every root pointing at an unreachable address, the first main() call cannot fetch
		// anything. The roots are copied back before the second call.
		Arrays.fill(Processor.SERVICE_ROOTS, ServiceTest.deadRoot());
		main();
		System.arraycopy(roots, 0, Processor.SERVICE_ROOTS, 0, roots.length);

		MainActivity main = main();
		ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_banner).findViewById(R.id.pager);
		// Two banner pages, then a wait for the first page's image, which loads off the main
		// thread.
		assertEquals(2, pager.getAdapter().getCount());
		Host.until(() -> ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		TextView headline = (TextView) main.findViewById(R.id.fragment_headline_news).findViewById(android.R.id.text1);
		assertEquals("Diskon minyak goreng", headline.getText().toString());

		// the headline is fetched at most once a day; a second start shows it from storage
		long newsCalls = Host.server.calls.stream().filter(c -> c.contains("/news/")).count();
		main = main();
		headline = (TextView) main.findViewById(R.id.fragment_headline_news).findViewById(android.R.id.text1);
		assertEquals("Diskon minyak goreng", headline.getText().toString());
		assertEquals(newsCalls, Host.server.calls.stream().filter(c -> c.contains("/news/")).count());
	}

	@Test
	public void userManualOnFreshInstallKeepsDontShow() throws Exception {
		// Built without main() so the first started intent can be checked: on a fresh install it
		// is UserManualActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent manual = shadowOf(main).getNextStartedActivity();
		assertEquals(UserManualActivity.class.getName(), manual.getComponent().getClassName());

		UserManualActivity um = Robolectric.buildActivity(UserManualActivity.class, manual).setup().get();
		ViewPager pager = (ViewPager) um.findViewById(R.id.pager);
		assertEquals(7, pager.getAdapter().getCount());
		// Moving to the last of the seven pages and idling lets the pager create that page, so its
		// title can be read.
		pager.setCurrentItem(6);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(titles(pager).contains("Wallet"));
		((CheckBox) um.findViewById(R.id.check_dont_show)).performClick();
		um.findViewById(R.id.button_ok).performClick();
		assertTrue(um.isFinishing());

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
		shadowOf(again).clickMenuItem(R.id.menu_user_manual);
		um = Robolectric.buildActivity(UserManualActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
		assertTrue(((CheckBox) um.findViewById(R.id.check_dont_show)).isChecked());
	}
}
