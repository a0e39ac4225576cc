/*
 * Tests the news feature against the test server: the two-tab news list with pull-up paging, the
 * detail screen and its share text, Processor's date parsing, and how NewsGetProcessor merges,
 * appends and purges stored news. UI tests build NewsActivity through news(), which settles so
 * that fetched lists are on screen. Processor tests call execute() directly on the test thread and
 * then inspect Storage, whose singleton Host.start() has cleared.
 */
package com.bi.giantlm;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.giantlm.activity.NewsActivity;
import com.bi.giantlm.activity.NewsDetailActivity;
import com.bi.giantlm.content.NewsGetProcessor;
import com.bi.giantlm.content.Processor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.News;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import id.co.galbevel.lebihmurah.R;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.start();
	}

	private NewsActivity news() throws Exception {
		NewsActivity a = Robolectric.buildActivity(NewsActivity.class).setup().get();
		Host.settle();
		return a;
	}

	/**
	 * Uses PromoTest.page to find the pager's page for a tab and casts that page to the
	 * pull-to-refresh list.
	 */
	private static PullToRefreshListView list(NewsActivity a, int tab) {
		return (PullToRefreshListView) PromoTest.page((ViewPager) a.findViewById(R.id.pager), tab);
	}

	/** The user's finger drags the list up from its bottom and lets go. */
	private static void pullUp(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() - 5, 0));
		for (int y = v.getHeight() - 25; y > 0; y -= 20)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void newsTabsListServerNewsPullUpLoadsNextPageTapOpensDetail() throws Exception {
		NewsActivity a = news();
		assertEquals(2, a.getSupportActionBar().getTabCount());
		ListView extra = list(a, 0).getRefreshableView(), express = list(a, 1).getRefreshableView();
		// Counts only data rows by subtracting the header and footer views. The first tab shows
		// three rows, and storage holds five items for type 1.
		assertEquals(3, extra.getAdapter().getCount() - extra.getHeaderViewsCount() - extra.getFooterViewsCount());
		assertEquals("Toko baru di Bandung", text(extra.getChildAt(extra.getHeaderViewsCount()), R.id.text_title));
		assertEquals(5, Storage.getInstance(app).getNews(1).size());

		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		// Scrolling near the end first puts the list at its bottom, where the pull-up loads more.
		// The request uses offset 5, the count already held, and the second tab then grows to
		// seven rows.
		express.setSelection(express.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idle();
		pullUp(list(a, 1));
		Host.settle();
		assertTrue(Host.server.calls.contains("GET /giant_api/index.php/news/express?offset=5"));
		assertFalse(list(a, 1).isRefreshing());
		assertEquals(7, express.getAdapter().getCount() - express.getHeaderViewsCount() - express.getFooterViewsCount());

		express.performItemClick(null, express.getHeaderViewsCount(), 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("custom:/1/1", next.getDataString());
	}

	@Test
	public void newsDetailShowsTitleLongDateHtmlAndSharesTitleAndUrl() throws Exception {
		NewsActivity a = news();
		ListView extra = list(a, 0).getRefreshableView();
		extra.performItemClick(null, extra.getHeaderViewsCount(), 0);
		NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		View v = d.getWindow().getDecorView();
		assertEquals("Toko baru di Bandung", text(v, R.id.text_title));
		assertEquals("June 9, 2024", text(v, R.id.text_date));
		assertEquals("<p>Gerai baru kini dibuka di <b>Bandung</b>.</p>",
				shadowOf((WebView) d.findViewById(R.id.text_content)).getLastLoadDataWithBaseURL().data);
		// The share text is the title, a newline, then the server root, /news/ and the item's
		// number.
		assertEquals("Toko baru di Bandung\n" + Host.server.root() + "/news/8", PromoTest.sharedText(d));

		// an item that storage does not hold leaves the views empty
		d = Robolectric.buildActivity(NewsDetailActivity.class, NewsDetailActivity.createIntent(app, 1, "404")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(d.getWindow().getDecorView(), R.id.text_title));
	}

	private static long parseDate(String s) {
		// Calls Processor's static parseDate through reflection.
		return ReflectionHelpers.callStaticMethod(Processor.class, "parseDate", ClassParameter.from(String.class, s));
	}

	@Test
	public void parseDateTakesDateTimeThenDateOnlyElseFails() {
		// GregorianCalendar months count from 0, so month 5 here corresponds to the 6 in the
		// string. The parser accepts unpadded month and hour values.
		assertEquals(new GregorianCalendar(2024, 5, 10, 9, 5).getTimeInMillis(), parseDate("2024-6-10 9:05"));
		assertEquals(new GregorianCalendar(2030, 11, 31).getTimeInMillis(), parseDate("2030-12-31"));
		try {
			// A slash-separated string matches neither accepted form; the failure surfaces as a
			// RuntimeException whose cause is a JSONException.
			parseDate("31/12/2030");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof JSONException);
		}
	}

	@Test
	public void newsPagesAppendByOffsetAndPurgeAfterSixHours() {
		Storage s = Storage.getInstance(app);
		// Two plain fetches leave five items, so repeating the first page adds nothing. The call
		// passing true appends the next page by offset, giving at least seven items.
		assertTrue(new NewsGetProcessor(app, 1, false).execute());
		assertTrue(new NewsGetProcessor(app, 1, false).execute());
		assertEquals(5, s.getNews(1).size());
		assertTrue(new NewsGetProcessor(app, 1, true).execute());
		assertEquals("Diskon minyak goreng", s.getNews(1).get(0).getTitle());
		assertEquals("Kopi bubuk promo", s.getNews(1).get(6).getTitle());

		// Storage is doubled to 14 entries by appending a copy of itself. Then lastUpdate is
		// backdated, first by 5 and then by 7 hours: at 5 hours all 14 entries stay, while at 7
		// hours, past the six-hour limit, the fetch leaves 10.
		ArrayList<News> many = s.getNews(1);
		many.addAll(s.getNews(1));
		s.setNews(1, many);
		String key = NewsGetProcessor.class.getName() + ".lastUpdate";
		for (long hours : new long[] { 5, 7 }) {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putLong(key, System.currentTimeMillis() - hours * 3600000).commit();
			assertTrue(new NewsGetProcessor(app, 1, false).execute());
			assertEquals(hours < 6 ? 14 : 10, s.getNews(1).size());
		}
	}

	private static List<String> titles(List<News> news) {
		return news.stream().map(News::getTitle).collect(Collectors.toList());
	}

	@Test
	public void firstPageFetchPutsNewerServerNewsBeforeStoredNews() throws Exception {
		Storage s = Storage.getInstance(app);
		assertTrue(new NewsGetProcessor(app, 1, false).execute());
		assertTrue(new NewsGetProcessor(app, 1, true).execute());
		List<String> stored = titles(s.getNews(1));
		// A second server holding one newer item takes over the roots. Two fetches in a row must
		// both give the stored titles with that item in front, so the new item is added once and
		// never duplicated. The roots are left on this server after it stops, and the next
		// Host.start() sets them back.
		StubServer own = StubServer.start();
		try {
			System.arraycopy(own.roots(), 0, Processor.SERVICE_ROOTS, 0, 2);
			own.addNews(new JSONObject().put("type", 1).put("news_title", "Minyak baru").put("news_short", "Baru.")
					.put("news_long", "<p>Baru.</p>").put("news_created_date", "2024-6-11 9:00"));
			stored.add(0, "Minyak baru");
			for (int i = 0; i < 2; i++) {
				assertTrue(new NewsGetProcessor(app, 1, false).execute());
				assertEquals(stored, titles(s.getNews(1)));
			}
		} finally {
			own.stop();
		}
	}
}
