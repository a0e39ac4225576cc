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
import com.bi.giantlm.game.GameActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.time.Duration;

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

	@Test
	public void userManualOnFreshInstallKeepsDontShow() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent manual = shadowOf(main).getNextStartedActivity();
		assertEquals(UserManualActivity.class.getName(), manual.getComponent().getClassName());

		UserManualActivity um = Robolectric.buildActivity(UserManualActivity.class, manual).setup().get();
		ViewPager pager = (ViewPager) um.findViewById(R.id.pager);
		assertEquals(7, pager.getAdapter().getCount());
		pager.setCurrentItem(6);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Wallet", ((TextView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.text_title)).getText().toString());
		((CheckBox) um.findViewById(R.id.check_dont_show)).performClick();
		um.findViewById(R.id.button_ok).performClick();
		assertTrue(um.isFinishing());

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
