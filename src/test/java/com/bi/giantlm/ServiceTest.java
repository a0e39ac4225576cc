/*
 * Checks the background services through Robolectric shadows: the weekly update alarm and its
 * notifications, the redemption service's retry schedule and its rearming after boot, and a
 * session the server rejects. Tests log in against Host's server and point
 * Processor.SERVICE_ROOTS[0] at a dead loopback port to make calls fail. They then read the
 * scheduled alarms, the started service intents and the schedule JSON the redemption service keeps
 * in shared preferences. A service runs from the next intent the application shadow recorded,
 * through create and startCommand, followed by draining the main looper and Host.settle.
 */
package com.bi.giantlm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.bi.giantlm.activity.MainActivity;
import com.bi.giantlm.activity.NewsActivity;
import com.bi.giantlm.activity.PromoActivity;
import com.bi.giantlm.activity.WalletActivity;
import com.bi.giantlm.content.LoginProcessor;
import com.bi.giantlm.content.Processor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.WalletGetProcessor;
import com.bi.giantlm.content.model.PromoItem;
import com.bi.giantlm.content.model.WalletItem;
import com.bi.giantlm.service.RedemptionService;
import com.bi.giantlm.service.UpdateService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import id.co.galbevel.lebihmurah.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * Data URI of the redeem retry alarm for promo 101; the same string keys that retry's entry in
	 * the saved schedule.
	 */
	private static final String REDEEM_101 = "content://galbevel.co.id/murahgila/101/redeem";
	private Application app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notes;
	private String name, user;

	@Before
	public void setUp() throws Exception {
		app = Host.start();
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		notes = shadowOf(app.getSystemService(NotificationManager.class));
	}

	private void login() throws Exception {
		// The user name gets System.nanoTime so each call registers a new user. Promo 101 is then
		// saved on the server for this device, and the wallet is pulled into Storage so item101
		// finds it.
		name = "svc" + System.nanoTime();
		user = new JSONObject(Host.server.answer("register.php", Map.of("username", name, "password", "pw"))).getString("user_id");
		assertTrue(new LoginProcessor(app, name, "pw").execute());
		Host.server.answer("save_voucher.php", Map.of("user_id", user, "imei", Host.DEVICE_ID, "promo_id", "101"));
		assertTrue(new WalletGetProcessor(app).execute());
	}

	static String deadRoot() throws Exception {
		// Binds an ephemeral loopback port and returns its URL; the socket closes when the try
		// block ends, so nothing listens there and calls to it fail.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://" + s.getInetAddress().getHostAddress() + ":" + s.getLocalPort() + "/";
		}
	}

	/**
	 * Matches by the data string of the alarm's saved intent, or by the target service class when
	 * data is null; returns null if nothing matches.
	 */
	private ScheduledAlarm alarm(String data, Class<?> service) {
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (data != null ? data.equals(i.getDataString()) : i.getComponent().getClassName().equals(service.getName()))
				return a;
		}
		return null;
	}

	private void runStartedService(Class<? extends android.app.Service> cls) throws Exception {
		// Takes the next started intent not yet consumed and runs it with start id 1.
		Robolectric.buildService(cls, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Host.settle();
	}

	private JSONObject schedule() throws Exception {
		// Pending retries are one JSON object under schedule, keyed by alarm data URI, each value
		// being [delay, triggerAt] as checked below; a missing value reads as an empty object.
		return new JSONObject(app.getSharedPreferences("RedemptionService", 0).getString("schedule", "{}"));
	}

	@Test
	public void weeklyAlarmRunsUpdateThatNotifies() throws Exception {
		// The weekly update alarm exists right after start. It repeats every 7 days and first
		// fires Friday at 09:00 in GMT+07, within the coming week.
		ScheduledAlarm weekly = alarm(null, UpdateService.class);
		assertEquals(AlarmManager.INTERVAL_DAY * 7, weekly.interval);
		GregorianCalendar at = new GregorianCalendar(TimeZone.getTimeZone("GMT+07"));
		at.setTimeInMillis(weekly.triggerAtTime);
		assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		long ahead = weekly.triggerAtTime - System.currentTimeMillis();
		assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY * 7);

		// Firing the alarm starts UpdateService; with a fresh store both lists are new, so both
		// notifications appear.
		weekly.operation.send();
		runStartedService(UpdateService.class);
		assertEquals(PromoActivity.class.getName(), opens(R.string.stat_notify_new_promo));
		assertEquals(NewsActivity.class.getName(), opens(R.string.stat_notify_new_news));
	}

	private String opens(int id) {
		// Returns the class the notification's content intent opens; of several saved intents the
		// last is the screen that comes up on top.
		PendingIntent p = notes.getNotification(id).contentIntent;
		Intent[] i = shadowOf(p).getSavedIntents();
		return i[i.length - 1].getComponent().getClassName();
	}

	private void update() throws Exception {
		app.startService(new Intent(app, UpdateService.class));
		runStartedService(UpdateService.class);
	}

	@Test
	public void updateNotifiesChangedListsOnlyAndNotWhileShowing() throws Exception {
		update();
		update(); // the lists of the other type: a change found in one skips the other
		// After the notifications are cleared, a third run finds nothing changed and posts none.
		app.getSystemService(NotificationManager.class).cancelAll();
		update();
		assertEquals(0, notes.size());

		ActivityController<PromoActivity> promo = Robolectric.buildActivity(PromoActivity.class).setup();
		Host.settle();
		Storage s = Storage.getInstance(app);
		// Reversing the stored promo list (type 2) and emptying the news (type 1) make both differ
		// from the server's on the next run.
		ArrayList<PromoItem> older = s.getPromoItems(2);
		Collections.reverse(older);
		s.setPromoItems(2, older);
		s.setNews(1, new ArrayList<>());
		update();
		// While the promo screen is resumed, a promo change posts no notification, but the news
		// change still does.
		assertNull(notes.getNotification(R.string.stat_notify_new_promo));
		assertNotNull(notes.getNotification(R.string.stat_notify_new_news));

		promo.pause();
		// The last run replaced the stored promos, so they are made stale again; with the screen
		// paused the promo notification now appears.
		s.setPromoItems(2, older);
		update();
		assertNotNull(notes.getNotification(R.string.stat_notify_new_promo));
	}

	@Test
	public void bootRearmsRetriesForcesPendingVerifyAndWeeklyAlarm() throws Exception {
		login();
		ActivityController<WalletActivity> wallet = Robolectric.buildActivity(WalletActivity.class).setup();
		Host.settle();
		// The dead root makes the redeem fail, so the service schedules a retry whose trigger time
		// is kept for comparison.
		Processor.SERVICE_ROOTS[0] = deadRoot();
		wallet.get().findViewById(R.id.button_redeem).performClick();
		runStartedService(RedemptionService.class);
		long retryAt = alarm(REDEEM_101, null).triggerAtTime;

		for (ScheduledAlarm a : alarms.getScheduledAlarms()) // the reboot drops every alarm
			app.getSystemService(AlarmManager.class).cancel(a.operation);
		// Host.start and a boot broadcast bring the app up as after a reboot. The receiver must
		// rearm the retry at the same time and rearm the weekly alarm. It must also start a verify
		// for item 101, whose verification time has run out.
		Host.start();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(retryAt, alarm(REDEEM_101, null).triggerAtTime);
		assertNotNull(alarm(null, UpdateService.class));
		Intent verify = shadowOf(app).getNextStartedService();
		assertEquals("content://galbevel.co.id/murahgila/101/verify", verify.getDataString());
		assertTrue(Storage.getInstance(app).getVerificationTimeRemaining(item101()) < 0);

		app.startService(verify); // the verify runs before the redeem's retry
		runStartedService(RedemptionService.class);
		// Five seconds of main-looper time pass with no location fix, so the verify completes
		// without one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // no location fix
		Host.settle();
		// The redeem retry fires next; afterwards the server and the local item are verified and
		// the retry is gone from the schedule.
		alarm(REDEEM_101, null).operation.send();
		runStartedService(RedemptionService.class);
		assertEquals("Verified", Host.server.wallets.get(user).get("101").get("status"));
		assertEquals(WalletItem.STATUS_VERIFIED, item101().getStatus());
		assertFalse(schedule().has(REDEEM_101));
	}

	private WalletItem item101() {
		return Storage.getInstance(app).getWalletItem("101");
	}

	@Test
	public void failedRedeemRetriesWithDoublingDelayUntilSuccess() throws Exception {
		login();
		String root = Processor.SERVICE_ROOTS[0];
		Processor.SERVICE_ROOTS[0] = deadRoot();
		app.startService(RedemptionService.createRedeemIntent(app, item101()));
		runStartedService(RedemptionService.class);
		ScheduledAlarm retry = alarm(REDEEM_101, null);
		// The first retry is 4000 ms from now, within a second of slack, and the schedule stores
		// [4000, triggerAt].
		assertEquals(System.currentTimeMillis() + 4000, retry.triggerAtTime, 1000);
		assertEquals(new JSONArray().put(4000L).put(retry.triggerAtTime).toString(), schedule().getJSONArray(REDEEM_101).toString());

		retry.operation.send();
		runStartedService(RedemptionService.class);
		// A second failure doubles the delay to 8000.
		assertEquals(8000, schedule().getJSONArray(REDEEM_101).getLong(0));

		// With the working root back, the next retry redeems on the server and drops the schedule
		// entry.
		Processor.SERVICE_ROOTS[0] = root;
		alarm(REDEEM_101, null).operation.send();
		runStartedService(RedemptionService.class);
		assertEquals("Redeem", Host.server.wallets.get(user).get("101").get("status"));
		assertFalse(schedule().has(REDEEM_101));
	}

	@Test
	public void retryDelayStopsAtItsCap() throws Exception {
		login();
		Processor.SERVICE_ROOTS[0] = deadRoot();
		// The .INVOCATION_DELAY extra gives the previous delay. Failing with 131072000 ms stores
		// the doubled 262144000 ms, which is 4000 doubled 16 times, and failing again with
		// 262144000 ms stores no further retry.
		app.startService(RedemptionService.createRedeemIntent(app, item101()).putExtra(".INVOCATION_DELAY", 131072000L));
		runStartedService(RedemptionService.class);
		assertEquals(262144000L, schedule().getJSONArray(REDEEM_101).getLong(0));
		app.startService(RedemptionService.createRedeemIntent(app, item101()).putExtra(".INVOCATION_DELAY", 262144000L));
		runStartedService(RedemptionService.class);
		assertFalse(schedule().has(REDEEM_101));
	}

	@Test
	public void unauthorizedCallClearsDataAndReturnsToMain() throws Exception {
		login();
		// Logging the same user in on the server with another device id makes this device's next
		// wallet call rejected.
		Host.server.answer("login.php", Map.of("username", name, "password", "pw", "imei", "490154203237518"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity(); // the user manual of a fresh install
		shadowOf(main).clickMenuItem(R.id.menu_wallet);
		Robolectric.buildActivity(WalletActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		Host.settle();

		// The rejected fetch shows the other-device toast and returns to MainActivity with
		// FLAG_ACTIVITY_CLEAR_TOP. It also clears both the login and the stored wallet.
		assertEquals("Anda telah login pada device lain", ShadowToast.getTextOfLatestToast());
		Intent back = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertFalse(Storage.getInstance(app).isLoggedIn());
		assertTrue(Storage.getInstance(app).getWalletItems().isEmpty());
	}
}
