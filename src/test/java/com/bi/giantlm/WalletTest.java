/*
 * Exercises the wallet flow end to end under Robolectric: saving vouchers, listing them,
 * redeeming, verifying with or without a location fix, the time-limit alarm, and adding promos
 * from scanned QR codes. Each test starts with a fresh logged-in user. Vouchers are saved straight
 * on Host's server, and the returned server map is read or changed to steer what the next fetch
 * sees. Screens are reached through MainActivity's menu and buttons, so their intents are the ones
 * the app builds. RedemptionService runs from the intents the app started, and a QR code reaches
 * the scanner as a synthetic camera frame.
 */
package com.bi.giantlm;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.bi.giantlm.activity.MainActivity;
import com.bi.giantlm.activity.QrcodeScanActivity;
import com.bi.giantlm.activity.WalletActivity;
import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.LoginProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.WalletAddProcessor;
import com.bi.giantlm.content.WalletGetProcessor;
import com.bi.giantlm.service.RedemptionService;
import com.bi.giantlm.service.VerificationTimeOutReceiver;
import com.bi.util.TaskExecutor;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralvatec.barcode.frag.libv2.BarcodeFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import id.co.galbevel.lebihmurah.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
	private Application app;
	private String user;

	@Before
	public void setUp() throws Exception {
		app = Host.start();
		// A new user per test, named with System.nanoTime, keeps each test's wallet apart on the
		// server.
		String name = "wallet" + System.nanoTime();
		user = new JSONObject(Host.server.answer("register.php", Map.of("username", name, "password", "pw"))).getString("user_id");
		assertTrue(new LoginProcessor(app, name, "pw").execute());
	}

	/**
	 * Saves a voucher for this device and returns the server's own map for it, so a put on that
	 * map changes what later fetches return.
	 */
	private Map<String, String> save(String promoId) throws Exception {
		Host.server.answer("save_voucher.php", Map.of("user_id", user, "imei", Host.DEVICE_ID, "promo_id", promoId));
		return Host.server.wallets.get(user).get(promoId);
	}

	private ActivityController<WalletActivity> openWallet() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wallet intent comes from the menu click once the user manual intent has been taken
		// off the queue.
		shadowOf(main).getNextStartedActivity(); // the user manual of a fresh install
		shadowOf(main).clickMenuItem(R.id.menu_wallet);
		ActivityController<WalletActivity> c = Robolectric.buildActivity(WalletActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		Host.settle();
		return c;
	}

	/**
	 * Same lookup by the private position field as the pager helper in PromoTest, but returns null
	 * when the page is not attached.
	 */
	private static View page(WalletActivity a, int position) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if ((int) ReflectionHelpers.getField(pager.getChildAt(i).getLayoutParams(), "position") == position)
				return pager.getChildAt(i);
		return null;
	}

	private static String text(View page, int id) {
		View v = page.findViewById(id);
		// isShown also checks every ancestor, so a non-null result means the view is visible;
		// hidden views give null.
		return v.isShown() ? String.valueOf(((TextView) v).getText()) : null;
	}

	private void runStartedService() throws Exception {
		Intent i = shadowOf(app).getNextStartedService();
		Robolectric.buildService(RedemptionService.class, i).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Host.settle();
	}

	/**
	 * Data must be non-null; the time-limit alarm uses the bare item URI, without a redeem or
	 * verify suffix.
	 */
	private ScheduledAlarm alarm(String data) {
		for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (data.equals(shadowOf(a.operation).getSavedIntent().getDataString()))
				return a;
		return null;
	}

	@Test
	public void walletRedeemsAndVerifiesWithLocation() throws Exception {
		Map<String, String> voucher = save("101");
		save("102");
		WalletActivity wallet = openWallet().get();
		assertEquals("1/2", ((TextView) wallet.findViewById(R.id.text_pager_indicator)).getText().toString());

		page(wallet, 0).findViewById(R.id.button_redeem).performClick();
		// The redeem click itself schedules the time-limit alarm on elapsed realtime, before the
		// service has run.
		ScheduledAlarm limit = alarm("content://galbevel.co.id/murahgila/101");
		assertEquals(AlarmManager.ELAPSED_REALTIME, limit.type);
		runStartedService();
		// The service's redeem reached the server, and the page then shows the code the server
		// issued.
		assertEquals("Redeem", voucher.get("status"));
		View p = page(wallet, 0);
		assertEquals("Kode: " + voucher.get("verification_code"), text(p, R.id.text_code));
		// The remaining time is truncated to whole minutes. With the 30-minute limit set moments
		// ago it reads 29 or 30, and the label uses that count's plural form.
		int minutes = (int) ((limit.triggerAtTime - SystemClock.elapsedRealtime()) / 60000);
		assertTrue(minutes == 29 || minutes == 30);
		assertEquals(wallet.getResources().getQuantityString(R.plurals.time_out_n_minutes, minutes, minutes), text(p, R.id.text_time_out));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-6.25);
		fix.setLongitude(106.5);
		fix.setTime(1234L);
		// This GPS fix is what the verify reports.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		p.findViewById(R.id.button_verify).performClick();
		// The page shows verified as soon as the button is clicked, before the service runs.
		assertNotNull(text(page(wallet, 0), R.id.text_verified));
		RedemptionService service = Robolectric.buildService(RedemptionService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		// a second verify comes while the location client is still connected
		service.onStartCommand(RedemptionService.createVerifyIntent(app, Storage.getInstance(app).getWalletItem("102")), 0, 2);
		Host.settle();
		// Both verifies reach the server, and the fix is sent as latitude;longitude;time.
		assertEquals("Verified", voucher.get("status"));
		assertEquals("-6.25;106.5;1234", voucher.get("geolocation"));
		assertEquals("Verified", Host.server.wallets.get(user).get("102").get("status"));
	}

	@Test
	public void timeLimitAlarmVerifiesWithoutLocation() throws Exception {
		Map<String, String> voucher = save("103");
		WalletActivity wallet = openWallet().get();
		page(wallet, 0).findViewById(R.id.button_redeem).performClick();
		runStartedService();

		ScheduledAlarm limit = alarm("content://galbevel.co.id/murahgila/103");
		// Firing the time-limit alarm starts the verify path without any click.
		limit.operation.send();
		// Robolectric registers manifest receivers by action only, so the host delivers it there itself
		new VerificationTimeOutReceiver().onReceive(app, shadowOf(limit.operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(text(page(wallet, 0), R.id.text_verified));
		runStartedService();
		// The verify waits for a fix, so the status stays Redeem until five seconds of looper time
		// pass; the verify then goes out with no geolocation.
		assertEquals("Redeem", voucher.get("status"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Host.settle();
		assertEquals("Verified", voucher.get("status"));
		assertNull(voucher.get("geolocation"));
	}

	@Test
	public void walletListMergesLocalStatusAndShowsEmpty() throws Exception {
		ActivityController<WalletActivity> c = openWallet();
		WalletActivity wallet = c.get();
		assertEquals(View.VISIBLE, wallet.findViewById(android.R.id.empty).getVisibility());

		save("101");
		Map<String, String> b = save("102");
		// Each pause and resume refetches the wallet.
		c.pause().resume();
		Host.settle();
		page(wallet, 0).findViewById(R.id.button_redeem).performClick(); // local 2, server still "On Wallet"
		// The server reports 102 in upper case, and the list still shows it verified while 101
		// keeps its local redeem code.
		b.put("status", "VERIFIED");
		c.pause().resume();
		Host.settle();
		assertNotNull(text(page(wallet, 0), R.id.text_code));
		assertNotNull(text(page(wallet, 1), R.id.text_verified));

		// Removing 101 on the server drops it on the next fetch, leaving one page.
		Host.server.wallets.get(user).remove("101");
		c.pause().resume();
		Host.settle();
		assertEquals("1/1", ((TextView) wallet.findViewById(R.id.text_pager_indicator)).getText().toString());

		// leaving before a fetch reaches the screen keeps what the fetch stored
		save("103");
		c.pause().resume();
		// The latch opens when a task queued on ProcessorFragment's executor after the fetch runs
		// in the background. The activity is then paused without draining the main looper, and
		// Storage must already hold the new voucher.
		CountDownLatch fetched = new CountDownLatch(1);
		ProcessorFragment.getExecutor().execute(new TaskExecutor.Task() {
			@Override public void doInBackground() { fetched.countDown(); }
			@Override public void onPostExecute() { }
		});
		assertTrue(fetched.await(20, TimeUnit.SECONDS));
		c.pause();
		assertNotNull(Storage.getInstance(app).getWalletItem("103"));
	}

	@Test
	public void walletGetParsesStatusAndDuration() throws Exception {
		// The lower-case redeem gives status 2 with a 30-minute duration, and Lost gives status 4
		// with 3600000 ms.
		save("101").put("status", "redeem");
		save("102").put("status", "Lost");
		assertTrue(new WalletGetProcessor(app).execute());
		assertEquals(2, Storage.getInstance(app).getWalletItem("101").getStatus());
		assertEquals(30 * 60000, Storage.getInstance(app).getWalletItem("101").getRedemptionDuration());
		assertEquals(4, Storage.getInstance(app).getWalletItem("102").getStatus());
		assertEquals(3600000, Storage.getInstance(app).getWalletItem("102").getRedemptionDuration());
		// parseDuration reads h:m:s: 1:2:3 gives 3600000 + 120000 + 3000 = 3723000 ms.
		assertEquals(3723000L, (long) ReflectionHelpers.callStaticMethod(WalletGetProcessor.class, "parseDuration",
				ClassParameter.from(String.class, "1:2:3")));
	}

	private static byte[] frame(String text) throws Exception {
		// A 640x480 frame in a 4:2:0 YUV layout takes 640*480*3/2 = 460800 bytes, filled white.
		// The 300x300 code is drawn black into the luma plane at x 170, y 90, centring it since
		// (640-300)/2 = 170 and (480-300)/2 = 90.
		byte[] f = new byte[640 * 480 * 3 / 2];
		Arrays.fill(f, (byte) 255);
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				if (m.get(x, y))
					f[(y + 90) * 640 + x + 170] = 0;
		return f;
	}

	private QrcodeScanActivity scan(String code) throws Exception {
		// Opens the scanner from MainActivity's QR button and pushes the frame through the shadow
		// of the fragment's private camera. It waits until the scanner finishes itself, then
		// drives it through pause, stop and destroy.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity(); // the user manual of a fresh install
		main.findViewById(R.id.button_qrcode).performClick();
		ActivityController<QrcodeScanActivity> c = Robolectric.buildActivity(QrcodeScanActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		QrcodeScanActivity scan = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		BarcodeFragment f = (BarcodeFragment) scan.getSupportFragmentManager().findFragmentById(R.id.fragment_barcode);
		Camera cam = ReflectionHelpers.getField(f, "camera");
		shadowOf(cam).invokePreviewCallback(frame(code));
		Host.until(scan::isFinishing);
		c.pause().stop().destroy();
		return scan;
	}

	@Test
	public void qrCodeSavesPromoAndOpensWallet() throws Exception {
		// A code of the accepted shape saves promo 102 on the server and opens the wallet.
		QrcodeScanActivity scan = scan("giant:/lebihmurah/102");
		assertEquals("On Wallet", Host.server.wallets.get(user).get("102").get("status"));
		assertEquals(WalletActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void qrCodeOfAnotherShapeFailsAndCloses() throws Exception {
		// Any other shape shows the processing-failed toast and opens nothing.
		QrcodeScanActivity scan = scan("https://example.com/promo/102");
		assertEquals("Gagal memproses data", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	@Test
	public void qrShapeCheck() throws Exception {
		// Rejected shapes: a double slash, an extra path segment, another path, another scheme.
		// Each fails with an Invalid QR Code error and leaves the user with no wallet on the
		// server.
		for (String code : new String[] { "giant://lebihmurah/102", "giant:/lebihmurah/102/x", "giant:/other/102", "http:/lebihmurah/102" }) {
			WalletAddProcessor p = new WalletAddProcessor(app, code);
			assertFalse(p.execute());
			assertTrue(p.getError().getMessage().startsWith("Invalid QR Code"));
		}
		assertNull(Host.server.wallets.get(user));
		assertTrue(new WalletAddProcessor(app, "giant:/lebihmurah/101").execute());
		assertEquals("On Wallet", Host.server.wallets.get(user).get("101").get("status"));
	}
}
