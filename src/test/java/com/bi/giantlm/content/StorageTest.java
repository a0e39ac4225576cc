/*
 * Checks what Storage persists. Every dataset written through the shared instance must be read
 * back unchanged by a separate NewStorage over the same application. A one-bit change in the
 * profile file must make that reader throw InvalidSignatureException and delete the stored files
 * in both the files and cache directories. Host.start runs before each test to give it an
 * application.
 */
package com.bi.giantlm.content;

import android.app.Application;

import com.bi.giantlm.Host;
import com.bi.giantlm.content.model.GameAssets;
import com.bi.giantlm.content.model.Media;
import com.bi.giantlm.content.model.MurahGilaItem;
import com.bi.giantlm.content.model.News;
import com.bi.giantlm.content.model.PromoItem;
import com.bi.giantlm.content.model.User;
import com.bi.giantlm.content.model.WalletItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.start();
	}

	@Test
	public void everyDatasetSurvivesANewStorage() {
		Storage s = Storage.getInstance(app);
		s.setLoggedIn("7");
		User u = new User();
		u.setFullName("Budi");
		s.setProfile(u);
		WalletItem w = new WalletItem();
		w.setId("101");
		// A 60000 ms redemption duration leaves the verification limit set below about a minute of
		// margin, so the remaining time read back a moment later is still positive.
		w.setRedemptionDuration(60000);
		s.putWalletItem(w);
		s.setVerificationTimeLimit(w);
		News n = new News();
		n.setId("5");
		s.setNews(1, Collections.singletonList(n));
		PromoItem p = new PromoItem();
		p.setId("31");
		s.setPromoItems(PromoItem.TYPE_BANNER, Collections.singletonList(p));
		MurahGilaItem m = new MurahGilaItem();
		m.setId("102");
		s.setMurahGilaItems(Collections.singletonList(m));
		GameAssets g = new GameAssets();
		g.setBackground(Media.fromString("http://h/bg.png"));
		// 1234 is the time stored with the assets, and getGameAssetsTime must return it unchanged.
		s.setGameAssets(g, 1234);
		s.setSplashItem(Media.fromString("http://h/splash.png"));
		s.setFirstRun(false);

		// t is a different object from s, so every value it returns has to come from what s wrote
		// out.
		Storage t = new NewStorage(app);
		assertEquals("7", t.getUserId());
		assertEquals("Budi", t.getProfile().getFullName());
		assertEquals("101", t.getWalletItem("101").getId());
		assertTrue(t.getVerificationTimeRemaining(w) > 0);
		assertEquals("5", t.getNews(1, "5").getId());
		assertEquals("31", t.getPromoItems(PromoItem.TYPE_BANNER).get(0).getId());
		assertEquals("102", t.getMurahGilaItem("102").getId());
		assertEquals(1234, t.getGameAssetsTime());
		assertEquals("http://h/splash.png", t.getSplashItem().toString());
		assertFalse(t.isFirstRun());
	}

	@Test
	public void aTamperedSignedFileIsRefusedAndTheStoredFilesWiped() throws Exception {
		Storage s = Storage.getInstance(app);
		s.setLoggedIn("7");
		News n = new News();
		n.setId("5");
		s.setNews(1, Collections.singletonList(n));
		File profile = new File(app.getFilesDir(), "profile");
		try (RandomAccessFile f = new RandomAccessFile(profile, "rw")) {
			// Flips the lowest bit of the file's last byte, for example 0x41 becomes 0x40. The
			// file length does not change, so only the content check can notice.
			f.seek(f.length() - 1);
			int last = f.read();
			f.seek(f.length() - 1);
			f.write(last ^ 1);
		}

		Storage t = new NewStorage(app);
		try {
			// The first read must throw rather than hand back the altered data.
			t.getUserId();
			fail();
		} catch (Storage.InvalidSignatureException expected) {
		}
		assertFalse(profile.exists());
		// The news cache lives in another directory and is wiped too, so one bad file clears all
		// stored data.
		assertFalse(new File(app.getCacheDir(), "news_1").exists());
		// After the wipe a new storage starts empty: it reports no user id and throws nothing.
		assertNull(new NewStorage(app).getUserId());
	}
}
