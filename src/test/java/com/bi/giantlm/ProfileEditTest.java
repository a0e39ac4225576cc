/*
 * Tests the signed-in profile screens against the test server: editing profile fields and
 * uploading a cropped photo, changing the password, and sending feedback from the contact screen.
 * logIn registers and signs in a fresh user directly through processors. openFromProfile then
 * reaches each screen through the profile menu, the way a user would. The FdImageDecoder shadow
 * lets ImageView decode the picked photo from a file descriptor.
 */
package com.bi.giantlm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bi.giantlm.activity.ContactActivity;
import com.bi.giantlm.activity.MainActivity;
import com.bi.giantlm.activity.PasswordEditActivity;
import com.bi.giantlm.activity.ProfileActivity;
import com.bi.giantlm.activity.ProfileEditActivity;
import com.bi.giantlm.content.LoginProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.UserAddProcessor;
import com.bi.giantlm.content.UserGetProcessor;
import com.bi.giantlm.content.model.User;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import id.co.galbevel.lebihmurah.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileEditTest.FdImageDecoder.class)
public class ProfileEditTest {
	/** The host's decoder: Robolectric's has none for a file descriptor (ImageView.setImageURI) on sdk 35. */
	@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
	public static class FdImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
			// Wraps the descriptor in a stream with an 8192-byte buffer and hands it to the stream
			// form of nCreate, which the base shadow already handles.
			return nCreate(new FileInputStream(fd), new byte[8192], animated, src);
		}
	}

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.start();
	}

	/** Registers and logs in a new user through the app's processors. */
	static User logIn(Application app, String name) {
		// Both processors must succeed. The id is then read from storage, which the login fills
		// in.
		User u = new User();
		u.setUsername(name + System.nanoTime());
		u.setEmail(u.getUsername() + "@mail.test");
		u.setFullName("Budi " + name);
		u.setPhone("0812345");
		u.setCity("Bandung");
		u.setGender(1);
		assertTrue(new UserAddProcessor(app, u, "secret").execute());
		assertTrue(new LoginProcessor(app, u.getUsername(), "secret").execute());
		u.setId(Storage.getInstance(app).getUserId());
		return u;
	}

	private <T extends Activity> T openFromProfile(int menuId, Class<T> cls) throws Exception {
		// Settles after building the profile so its data is loaded before the menu item is chosen,
		// and settles again after opening the target so that screen's processors finish too.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		Host.settle();
		profile.onOptionsItemSelected(new RoboMenuItem(menuId));
		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, next).setup().get();
		Host.settle();
		return a;
	}

	private static int photoWidth(Activity a) {
		Drawable d = ((ImageView) a.findViewById(R.id.image_photo)).getDrawable();
		// Returns -1 for any drawable that is not a bitmap, so waiting for a width of 12 cannot
		// pass early.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void editProfileSavesFieldsAndUploadsPickedPhoto() throws Exception {
		String id = logIn(app, "edit").getId();
		Activity edit = openFromProfile(R.id.menu_edit_profile, ProfileEditActivity.class);
		assertEquals("Budi edit", text(edit, R.id.text_full_name));
		assertEquals("0812345", text(edit, R.id.text_phone));
		Spinner city = (Spinner) edit.findViewById(R.id.spinner_city);
		// The spinner holds eight cities, with the stored one selected. Selection 2 is later
		// expected to be saved as Surabaya, both on the server and in storage.
		assertEquals(8, city.getCount());
		assertEquals("Bandung", city.getSelectedItem());

		// The photo button starts a crop activity for a result. The test plays that activity's
		// part: it writes a 12x12 JPEG to the EXTRA_OUTPUT uri and returns RESULT_OK, after which
		// the edit screen shows the 12-pixel-wide bitmap.
		edit.findViewById(R.id.button_photo).performClick();
		ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
			Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertEquals(12, photoWidth(edit));

		((TextView) edit.findViewById(R.id.text_full_name)).setText("Budi Baru");
		city.setSelection(2);
		edit.findViewById(R.id.button_ok).performClick();
		Host.settle();
		assertTrue(edit.isFinishing());
		// The server keys users by id. Its photo field holds the uploaded file name, and the
		// stored profile builds its photo URL from that name under /media/.
		Map<String, String> onServer = Host.server.users.get(id);
		assertEquals("Budi Baru", onServer.get("fullname"));
		assertEquals("Surabaya", onServer.get("city"));
		assertEquals("Surabaya", Storage.getInstance(app).getProfile().getCity());
		assertNotNull(onServer.get("photo"));

		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		Host.settle();
		// The profile photo loads on another thread, so the test waits for it rather than
		// settling.
		Host.until(() -> photoWidth(profile) == 12);
		assertEquals(Host.server.root() + "/media/" + onServer.get("photo"), Storage.getInstance(app).getProfile().getPhoto().toString());

		// recreated with no new photo picked, the screen shows the stored one
		ActivityController<ProfileEditActivity> again = Robolectric.buildActivity(ProfileEditActivity.class).setup();
		Host.settle();
		// recreate replaces the activity instance without a new pick, so the stored photo has to
		// be shown again.
		again.recreate();
		Host.until(() -> photoWidth(again.get()) == 12);
	}

	@Test
	public void changePasswordRefusesOnScreenAndChecksOldOne() throws Exception {
		String username = logIn(app, "pass").getUsername();
		Activity a = openFromProfile(R.id.menu_change_password, PasswordEditActivity.class);
		TextView old = (TextView) a.findViewById(R.id.text_password_old), p1 = (TextView) a.findViewById(R.id.text_password1),
				p2 = (TextView) a.findViewById(R.id.text_password2);
		// Validation errors appear on screen: empty new passwords set an error on the first field,
		// and mismatched ones set an error on the second.
		a.findViewById(R.id.button_ok).performClick();
		assertNotNull(p1.getError());
		p1.setText("baru");
		p2.setText("lain");
		a.findViewById(R.id.button_ok).performClick();
		assertNotNull(p2.getError());

		// A wrong old password fails with a toast and the screen stays open. The right one
		// finishes the screen, and logging in with the new password then succeeds.
		old.setText("wrong");
		p1.setText("baru");
		p2.setText("baru");
		a.findViewById(R.id.button_ok).performClick();
		Host.settle();
		assertEquals("Gagal", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		old.setText("secret");
		p1.setText("baru");
		p2.setText("baru");
		a.findViewById(R.id.button_ok).performClick();
		Host.settle();
		assertTrue(a.isFinishing());
		assertTrue(new LoginProcessor(app, username, "baru").execute());
	}

	@Test
	public void contactPrefillsAndSendsFeedback() throws Exception {
		String id = logIn(app, "contact").getId();
		// Runs UserGetProcessor first so the stored profile holds the email and phone that the
		// contact screen fills in.
		new UserGetProcessor(app).execute();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contact));
		Intent next = shadowOf(main).getNextStartedActivity();
		ContactActivity a = Robolectric.buildActivity(ContactActivity.class, next).setup().get();
		assertEquals(Storage.getInstance(app).getProfile().getEmail(), text(a, R.id.text_email));
		assertEquals("0812345", text(a, R.id.text_phone));
		((TextView) a.findViewById(R.id.text_title)).setText("Saran");
		((TextView) a.findViewById(R.id.text_content)).setText("Tambah kasir");
		a.findViewById(R.id.button_ok).performClick();
		Host.settle();
		assertTrue(a.isFinishing());
		// The feedback list lives on the shared server, so the last entry is this test's; it
		// carries the content and the signed-in user's id.
		Map<String, String> f = Host.server.feedback.get(Host.server.feedback.size() - 1);
		assertEquals("Tambah kasir", f.get("content"));
		assertEquals(id, f.get("user_id"));
	}
}
