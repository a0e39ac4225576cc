/*
 * Runs account flows end to end under Robolectric against Host's server: login with wrong, empty
 * and right credentials, password reset, registration with its form checks, logout, and profile
 * loading. Each test makes a fresh user directly on the server, builds MainActivity, and works
 * dialogs found by fragment tag, calling Host.settle after each action. hold blocks the
 * processors' background thread so a test can see the in-progress state, such as the
 * ProgressDialog, before the answer arrives. Host.server's calls, users and sessions are what the
 * tests inspect.
 */
package com.bi.giantlm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bi.giantlm.activity.MainActivity;
import com.bi.giantlm.activity.ProfileActivity;
import com.bi.giantlm.activity.RegistrationActivity;
import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.Storage;
import com.bi.util.TaskExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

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
public class AccountTest {
	/**
	 * The toast a failed login is expected to show.
	 */
	private static final String WRONG = "Username atau password yang Anda masukkan salah";
	/**
	 * Appended to the time, so two users made in the same nanosecond still get different names.
	 */
	private static int n;
	private String user;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// Unique per test, so earlier tests' users cannot collide.
		user = "user" + System.nanoTime() + (n++);
	}

	/**
	 * Registers straight through the server's answer to register.php, without the app, and returns
	 * the user_id in its JSON reply. The password "rahasia", the full name "Budi" and the city
	 * "Medan" are what later asserts rely on.
	 */
	private String register() throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("username", user);
		p.put("password", "rahasia");
		p.put("email", user + "@mail.example");
		p.put("fullname", "Budi");
		p.put("city", "Medan");
		return new org.json.JSONObject(Host.server.answer("register.php", p)).getString("user_id");
	}

	private static MainActivity main() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Takes whatever intent setup started, so later getNextStartedActivity calls see only what
		// the test's own actions start.
		shadowOf(main).getNextStartedActivity();
		Host.settle();
		return main;
	}

	private static Dialog dialog(MainActivity main, String tag) {
		// Idling runs pending fragment transactions, so a dialog that was just shown can be found
		// by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static Dialog loginDialog(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_login);
		return dialog(main, "login_dialog");
	}

	/** Holds the processors' background thread until the latch is counted down. */
	private static CountDownLatch hold() {
		CountDownLatch hold = new CountDownLatch(1);
		// Queued ahead of the test's action, so processors started after it wait until countDown.
		ProcessorFragment.getExecutor().execute(new TaskExecutor.Task() {
			// An interrupt just ends the task.
			@Override public void doInBackground() { try { hold.await(); } catch (InterruptedException e) { } }
			@Override public void onPostExecute() { }
		});
		return hold;
	}

	private static void type(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	/** Logs in through the login dialog; returns the MainActivity the app restarts. */
	private static MainActivity login(String username, String password) throws Exception {
		MainActivity main = main();
		Dialog d = loginDialog(main);
		type(d, R.id.text_username, username);
		type(d, R.id.text_password, password);
		d.findViewById(R.id.button_login).performClick();
		Host.settle();
		// A successful login restarts MainActivity; the new one is built from that intent.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	@Test
	public void loginRightAndWrongPasswordAndEmptyFields() throws Exception {
		String id = register();
		MainActivity main = main();
		Dialog d = loginDialog(main);
		type(d, R.id.text_username, user);
		type(d, R.id.text_password, "salah");
		// Held before the click, so the ProgressDialog can be seen while the request waits.
		CountDownLatch hold = hold();
		d.findViewById(R.id.button_login).performClick();
		assertNotNull(dialog(main, "ProgressDialog"));
		hold.countDown();
		Host.settle();
		assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
		// A failed login empties the password field.
		assertEquals("", ((TextView) d.findViewById(R.id.text_password)).getText().toString());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));

		// An empty username is still sent: the first call after the click must be login.php.
		type(d, R.id.text_username, "");
		// The call count before the click, so get(calls) is the first request this click made.
		int calls = Host.server.calls.size();
		d.findViewById(R.id.button_login).performClick();
		Host.settle();
		assertTrue(Host.server.calls.get(calls).contains("login.php"));
		assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
		assertFalse(Storage.getInstance(main).isLoggedIn());

		// The right password logs in with the registered id, and the restarted activity shows
		// logout instead of login.
		MainActivity again = login(user, "rahasia");
		assertEquals(id, Storage.getInstance(main).getUserId());
		assertEquals(main.getString(R.string.msg_login_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.menu_logout).isVisible());
		assertFalse(shadowOf(again).getOptionsMenu().findItem(R.id.menu_login).isVisible());
	}

	@Test
	public void forgotPasswordSendsEmailUnknownOneFails() throws Exception {
		register();
		MainActivity main = main();
		loginDialog(main).findViewById(R.id.button_forgot_password).performClick();
		AlertDialog d = (AlertDialog) dialog(main, "PasswordResetDialog");
		// Opening the reset dialog removes the login dialog.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("login_dialog"));
		type(d, R.id.email, "nobody@mail.example");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		// An unknown email fails, and the reset dialog stays up.
		assertEquals("Gagal", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());

		type(d, R.id.email, user + "@mail.example");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		// The last request made is fgt_password.php.
		assertTrue(Host.server.calls.get(Host.server.calls.size() - 1).contains("fgt_password.php"));
		assertEquals(main.getString(R.string.password_reset_sent), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());
	}

	@Test
	public void registrationChecksFormThenRegistersAndLogsIn() throws Exception {
		register();
		MainActivity main = main();
		loginDialog(main).findViewById(R.id.button_register).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
		Host.settle();
		Spinner city = (Spinner) reg.findViewById(R.id.spinner_city);
		// The city spinner is filled from the server with 8 entries starting with Jakarta; the
		// final assert expects index 3 to be Medan.
		assertEquals(8, city.getCount());
		assertEquals("Jakarta", city.getItemAtPosition(0));
		city.setSelection(3);

		((TextView) reg.findViewById(R.id.text_username)).setText(user);
		((TextView) reg.findViewById(R.id.text_email)).setText("x@mail.example");
		TextView pw1 = (TextView) reg.findViewById(R.id.text_password1), pw2 = (TextView) reg.findViewById(R.id.text_password2);
		// Call count before the form checks, compared later to show that invalid forms reach no
		// server.
		int calls = Host.server.calls.size();
		reg.findViewById(R.id.button_ok).performClick();
		// Each invalid click fails on its first unmet check: terms not agreed, then password
		// empty, then the two passwords differing.
		assertEquals(reg.getString(R.string.msg_please_agree_terms_conditions), ShadowToast.getTextOfLatestToast());
		reg.findViewById(R.id.check_agree).performClick();
		reg.findViewById(R.id.button_ok).performClick();
		assertEquals(reg.getString(R.string.msg_password_please), pw1.getError().toString());
		pw1.setText("baru");
		pw2.setText("lain");
		reg.findViewById(R.id.button_ok).performClick();
		assertEquals(reg.getString(R.string.msg_password_mismatch), pw2.getError().toString());
		Host.settle();
		assertEquals(calls, Host.server.calls.size());

		pw2.setText("baru");
		reg.findViewById(R.id.button_ok).performClick();
		Host.settle();
		// The username registered at the start of this test is refused by the server, and the
		// activity stays open.
		assertEquals("Username atau password tidak dapat digunakan", ShadowToast.getTextOfLatestToast());
		assertFalse(reg.isFinishing());

		((TextView) reg.findViewById(R.id.text_username)).setText(user + "b");
		reg.findViewById(R.id.button_ok).performClick();
		Host.settle();
		assertTrue(reg.isFinishing());
		login(user + "b", "baru");
		assertEquals("Medan", Host.server.users.get(Storage.getInstance(main).getUserId()).get("city"));
	}

	@Test
	public void logoutClearsSessionAndStorage() throws Exception {
		String id = register();
		MainActivity main = login(user, "rahasia");
		// Login creates a server session for the user, and logout must remove it.
		assertTrue(Host.server.sessions.containsKey(id));
		CountDownLatch hold = hold();
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		// Seen while the background thread is held.
		assertNotNull(dialog(main, "ProgressDialog"));
		hold.countDown();
		Host.settle();
		assertFalse(Host.server.sessions.containsKey(id));
		assertFalse(Storage.getInstance(main).isLoggedIn());
		assertEquals(main.getString(R.string.msg_logout_successful), ShadowToast.getTextOfLatestToast());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
		// Logout restarts MainActivity, which shows login and hides profile.
		Intent next = shadowOf(main).getNextStartedActivity();
		MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.menu_login).isVisible());
		assertFalse(shadowOf(again).getOptionsMenu().findItem(R.id.menu_profile).isVisible());
	}

	@Test
	public void profileShowsStoredThenServerProfileWithPhoto() throws Exception {
		String id = register();
		MainActivity main = login(user, "rahasia");
		shadowOf(main).clickMenuItem(R.id.menu_profile);
		Intent profile = shadowOf(main).getNextStartedActivity();
		// The first ProfileActivity lets the profile be fetched and stored before the server copy
		// changes.
		Robolectric.buildActivity(ProfileActivity.class, profile).setup();
		Host.settle();

		Host.server.users.get(id).put("fullname", "Budi Santoso");
		Host.server.users.get(id).put("photo", "sky.png");
		// the held background thread lets the stored profile show first
		CountDownLatch hold = hold();
		// Built while held, so it shows the stored full name "Budi" before the server answer.
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
		TextView name = (TextView) p.findViewById(R.id.text_full_name);
		assertEquals("Budi", name.getText().toString());
		assertEquals(user, ((TextView) p.findViewById(R.id.text_username)).getText().toString());
		hold.countDown();
		Host.settle();
		assertEquals("Budi Santoso", name.getText().toString());
		ImageView photo = (ImageView) p.findViewById(R.id.image_photo);
		// The photo arrives asynchronously, so the test waits until the view holds a bitmap.
		Host.until(() -> photo.getDrawable() instanceof BitmapDrawable);
	}
}
