/*
 * Runs one account round trip against the server: it registers a user, logs in with the same
 * password, then fetches the profile, checking after each step what Storage holds. The order
 * matters, because UserGetProcessor is given only the application and so can only work after the
 * login has stored who is signed in.
 */
package com.bi.giantlm.content;

import android.app.Application;

import com.bi.giantlm.Host;
import com.bi.giantlm.content.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountProcessorsTest {
	@Test
	public void registrationLoginAndProfileReachTheServerAndLandInStorage() throws Exception {
		Application app = Host.start();
		User u = new User();
		// The nanoTime suffix gives every run a new username, so registration does not collide
		// with a name left on the server by an earlier run.
		u.setUsername("sari" + System.nanoTime());
		u.setFullName("Sari Dewi");
		u.setEmail("sari@example.com");
		u.setGender(2);
		u.setPhone("0812");
		u.setCity("Bandung");
		UserAddProcessor add = new UserAddProcessor(app, u, "rahasia");
		assertTrue(add.execute());

		assertTrue(new LoginProcessor(app, u.getUsername(), "rahasia").execute());
		Storage storage = Storage.getInstance(app);
		// The id that registration returns must be the one the login stores.
		assertEquals(add.getUserId(), storage.getUserId());

		assertTrue(new UserGetProcessor(app).execute());
		User profile = storage.getProfile();
		assertEquals("Sari Dewi", profile.getFullName());
		assertEquals("sari@example.com", profile.getEmail());
		assertEquals(2, profile.getGender());
		assertEquals("Bandung", profile.getCity());
		assertEquals(add.getUserId(), profile.getId());
	}
}
