/*
 * Drives the promo screens under Robolectric against the test server that Host starts. It covers
 * the paged list of promos that can be saved to the user's wallet, its detail screen, the tabbed
 * promo browser with its share and go-to menu, and the full-image view. Each test builds an
 * activity and waits for its loading through Host.settle. It then reads views, dialogs, toasts and
 * the server's wallets map. Helpers find pager pages by adapter position, read the share intent
 * and drain the main looper, and Media string parsing is checked on its own.
 */
package com.bi.giantlm;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bi.giantlm.activity.MurahGilaActivity;
import com.bi.giantlm.activity.MurahGilaDetailActivity;
import com.bi.giantlm.activity.PromoActivity;
import com.bi.giantlm.activity.PromoDetailActivity;
import com.bi.giantlm.content.model.Media;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import id.co.galbevel.lebihmurah.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.start();
	}

	/**
	 * Finds the attached ViewPager child that holds the given adapter position, read from the
	 * private position field of ViewPager.LayoutParams, because child order need not follow page
	 * order. Only attached pages are found; any other position fails the test with an
	 * AssertionError.
	 */
	static View page(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if ((int) ReflectionHelpers.getField(pager.getChildAt(i).getLayoutParams(), "position") == position)
				return pager.getChildAt(i);
		throw new AssertionError("no page " + position);
	}

	/** The text the share menu item (a ShareActionProvider) would send. */
	static String sharedText(Context c) throws Exception {
		// The chooser model that ShareActionProvider keeps under its default history file name is
		// reached through reflection; its intent is the one the activity last set for sharing, and
		// it must be an ACTION_SEND intent.
		Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, c), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void idle() {
		// Runs only the tasks already queued on the main looper, such as dialog and toast work
		// posted by a click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MurahGilaActivity murahGila() throws Exception {
		// Each call builds a fresh, fully set-up list activity; Host.settle then lets its loading
		// finish so the pager holds the server's promos.
		MurahGilaActivity a = Robolectric.buildActivity(MurahGilaActivity.class).setup().get();
		Host.settle();
		return a;
	}

	@Test
	public void murahGilaPagesServerPromosAndSavesToWallet() throws Exception {
		// Saving needs a logged-in user; its id keys the server's wallets map checked below.
		String id = ProfileEditTest.logIn(app, "mg").getId();
		MurahGilaActivity a = murahGila();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(3, pager.getAdapter().getCount());
		ImageView image = (ImageView) page(pager, 0).findViewById(R.id.image);
		// Host.until is given the condition that the page image holds a bitmap, so the save click
		// comes after the image load.
		Host.until(() -> image.getDrawable() instanceof BitmapDrawable);

		// Saving the first page stores promo 101 on the server, and that page then swaps its save
		// button for the saved label.
		page(pager, 0).findViewById(R.id.button_save).performClick();
		Host.settle();
		assertTrue(Host.server.wallets.get(id).containsKey("101"));
		assertEquals(View.VISIBLE, page(pager, 0).findViewById(R.id.text_saved).getVisibility());
		assertEquals(View.GONE, page(pager, 0).findViewById(R.id.button_save).getVisibility());
	}

	@Test
	public void murahGilaAsksLoggedOutUserToLogInAndReportsNoPromos() throws Exception {
		MurahGilaActivity a = murahGila();
		// With nobody logged in, a save click only posts a toast and a login dialog fragment, so
		// draining the main looper is enough.
		page((ViewPager) a.findViewById(R.id.pager), 0).findViewById(R.id.button_save).performClick();
		idle();
		assertEquals(app.getString(R.string.msg_please_login), ShadowToast.getTextOfLatestToast());
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("login_dialog"));

		// The server's seed JSON is private and is reached by reflection; emptying its murah_gila
		// array makes the next list load return no promos.
		JSONObject seed = ReflectionHelpers.getField(Host.server, "seed");
		JSONArray promos = seed.getJSONArray("murah_gila");
		seed.put("murah_gila", new JSONArray());
		try {
			a = murahGila();
			// An empty list hides the pager and shows an empty-state dialog fragment whose alert
			// carries the no-promo message.
			assertEquals(View.GONE, a.findViewById(R.id.pager).getVisibility());
			assertNotNull(a.getSupportFragmentManager().findFragmentByTag("emptyViewDialog"));
			assertEquals("Promo Murah Gila tidak ada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		} finally {
			// Restoring the array in finally keeps the seed whole for later loads even when an
			// assertion above fails.
			seed.put("murah_gila", promos);
		}
	}

	@Test
	public void murahGilaDetailShowsPromoAndSaveMarksListItem() throws Exception {
		String id = ProfileEditTest.logIn(app, "mgd").getId();
		MurahGilaActivity list = murahGila();
		ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
		// Tapping the second page's image starts the detail screen for a result; that same intent
		// is handed to the detail activity built next.
		page(pager, 1).findViewById(R.id.image).performClick();
		ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		MurahGilaDetailActivity d = Robolectric.buildActivity(MurahGilaDetailActivity.class, open.intent).setup().get();
		assertEquals("Beras 5 kg", ((TextView) d.findViewById(R.id.text_title)).getText().toString());
		// The promo body goes into a WebView as HTML, so the check reads the last loaded data.
		assertEquals("<p>Beras premium 5 kg <b>Rp 50.000</b>.</p>",
				shadowOf((WebView) d.findViewById(R.id.text_content)).getLastLoadData().data);
		ImageView image = (ImageView) d.findViewById(R.id.image);
		Host.until(() -> image.getDrawable() instanceof BitmapDrawable);

		d.findViewById(R.id.button_save).performClick();
		Host.settle();
		assertTrue(d.isFinishing());
		assertTrue(Host.server.wallets.get(id).containsKey("102"));
		// The detail's result code and intent are delivered back to the list by hand; this
		// delivery is what makes page 1 show its saved label.
		shadowOf(list).receiveResult(open.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertEquals(View.VISIBLE, page(pager, 1).findViewById(R.id.text_saved).getVisibility());
	}

	@Test
	public void promoTabsShareCurrentImageAndGoToClampedPage() throws Exception {
		PromoActivity a = Robolectric.buildActivity(PromoActivity.class).setup().get();
		Host.settle();
		assertEquals(2, a.getSupportActionBar().getTabCount());
		assertEquals(app.getString(R.string.giant_type_extra), a.getSupportActionBar().getTabAt(0).getText());
		Fragment extra = a.getSupportFragmentManager().findFragmentByTag("tab.0");
		TextView indicator = (TextView) extra.getView().findViewById(R.id.text_pager_indicator);
		// The indicator is 1-based: page 1 of 3.
		assertEquals("1/3", indicator.getText().toString());

		((ViewPager) extra.getView().findViewById(R.id.pager)).setCurrentItem(1);
		// Moving the extra pager to page 1 changes the shared text to the title line plus that
		// page's image URL under the server root.
		assertEquals("Promo Giant\n" + Host.server.root() + "/media/green.png", sharedText(a));

		// Each pair is the number typed into the go-to dialog and the indicator expected after it.
		// 9 is past the three pages and lands on 3/3, and 0 lands on 1/3, so out-of-range input is
		// clamped.
		for (String[] go : new String[][] { { "9", "3/3" }, { "0", "1/3" } }) {
			shadowOf(a).clickMenuItem(R.id.menu_goto);
			idle();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText(go[0]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(go[1], indicator.getText().toString());
		}

		// Selecting the second tab gives its fragment its own indicator, starting at 1 of its 2
		// pages.
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(1));
		idle();
		Fragment express = a.getSupportFragmentManager().findFragmentByTag("tab.1");
		assertEquals("1/2", ((TextView) express.getView().findViewById(R.id.text_pager_indicator)).getText().toString());
	}

	@Test
	public void promoPageTapShowsFullImageZoomable() throws Exception {
		PromoActivity a = Robolectric.buildActivity(PromoActivity.class).setup().get();
		Host.settle();
		ViewPager pager = (ViewPager) a.getSupportFragmentManager().findFragmentByTag("tab.0").getView().findViewById(R.id.pager);
		// Tapping a page starts the full-image screen with an intent whose data carries that
		// page's media string.
		page(pager, 0).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		PromoDetailActivity d = Robolectric.buildActivity(PromoDetailActivity.class, next).setup().get();
		ImageView image = (ImageView) d.findViewById(R.id.image);
		Host.until(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
		// Parsing and then printing the data's scheme-specific part must give the first page's
		// image URL under the server root.
		assertEquals(Host.server.root() + "/media/red.png", Media.toString(Media.fromString(next.getData().getSchemeSpecificPart())));
	}

	@Test
	public void mediaParsesRemoteAndLocalAndPrintsBack() {
		// A remote string keeps the port inside the host and drops the slash before the path; the
		// space in the path survives both ways.
		Media remote = Media.fromString("http://store.example:8080/media/a b.png");
		assertEquals("http", remote.getRemoteScheme());
		assertEquals("store.example:8080", remote.getRemoteHost());
		assertEquals("media/a b.png", remote.getPath());
		assertEquals("http://store.example:8080/media/a b.png", remote.toString());
		assertEquals(remote, Media.fromString(Media.toString(remote)));

		// A local path has no scheme or host. The leading slash is dropped but the inner double
		// slash is kept, and forms with and without the leading slash parse to equal values.
		Media local = Media.fromString("/images//x.png");
		assertNull(local.getRemoteScheme());
		assertNull(local.getRemoteHost());
		assertEquals("images//x.png", local.toString());
		assertEquals(local, Media.fromString("images//x.png"));
		// Empty input parses to null, and printing null gives null.
		assertNull(Media.fromString(""));
		assertNull(Media.toString(null));
	}
}
