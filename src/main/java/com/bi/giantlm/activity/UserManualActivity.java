/*
 * Shows a paged walkthrough of the app's sections with a page indicator, a "don't show again"
 * checkbox and an OK button that closes the screen. The pages are fixed HowtoItem entries, bound
 * to a pager item layout by HowtoAdapter. The checkbox reads and writes one boolean in default
 * shared preferences. isShowUserManual is public so other code can decide whether to open this
 * screen, and it returns true until the box is first changed.
 */
package com.bi.giantlm.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bi.giantlm.view.ArrayPagerAdapter;
import com.viewpagerindicator.PageIndicator;

import id.co.galbevel.lebihmurah.R;

import java.util.ArrayList;

public class UserManualActivity extends ActionBarActivity {
	
	/**
	 * Preference key where true means the manual should be shown; the checkbox displays the
	 * inverse.
	 */
	private static final String PREF_SHOW_USER_MANUAL = "UserManualActivity.SHOW_USER_MANUAL";

	private ViewPager pager;
	private PageIndicator pageIndicator;
	private CheckBox checkDontShow;
	private View buttonOk;
	private HowtoAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_manual);
		
		pager = (ViewPager) findViewById(R.id.pager);
		pageIndicator = (PageIndicator) findViewById(R.id.pager_indicator);
		checkDontShow = (CheckBox) findViewById(R.id.check_dont_show);
		buttonOk = findViewById(R.id.button_ok);
		
		initPagerAdapter();
		
		pager.setAdapter(pagerAdapter);
		pageIndicator.setViewPager(pager);
		// Set before the listener is attached, so initializing the box does not write the
		// preference.
		checkDontShow.setChecked(!isShowUserManual(this));
		checkDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking stores false and unchecking stores true, written on every toggle rather
				// than when OK is pressed.
				setShowUserManual(UserManualActivity.this, !isChecked);
			}
		});
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Builds the seven pages in display order. A null description shows as empty text.
	 */
	private void initPagerAdapter() {
		ArrayList<HowtoItem> items = new ArrayList<UserManualActivity.HowtoItem>();
		
		items.add(new HowtoItem("Halaman Utama", "(Setelah Anda login)", R.drawable.howto_main));
		items.add(new HowtoItem("Murah Gila", "Terdapat promo-promo Giant Murah Gila, dimana voucher promo dapat disimpan", R.drawable.howto_murah_gila));
		items.add(new HowtoItem("News", "Berita-berita terkait dengan Giant Extra dan Giant Express", R.drawable.howto_news));
		items.add(new HowtoItem("QR Code", null, R.drawable.howto_qrcode_scan));
		items.add(new HowtoItem("Games", null, R.drawable.howto_game));
		items.add(new HowtoItem("Promo", "Katalog promo-promo Giant Extra dan Giant Express", R.drawable.howto_promo));
		items.add(new HowtoItem("Wallet", "Terdapat voucher-voucher promo Murah Gila yang sudah tersimpan", R.drawable.howto_wallet));
		
		pagerAdapter = new HowtoAdapter(
				this, 
				R.layout.pager_item_user_manual,
				items);
	}
	
	public static boolean isShowUserManual(Context context) {
		// The application context gives the same default preferences file as any other context of
		// this app.
		return PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext())
					.getBoolean(PREF_SHOW_USER_MANUAL, true);
	}
	
	private static void setShowUserManual(Context context, boolean show) {
		PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext())
					.edit()
					.putBoolean(PREF_SHOW_USER_MANUAL, show)
					.commit();
	}

	/**
	 * Holds one page: a title, a description that may be null, and a drawable resource id.
	 */
	private static class HowtoItem {
		public String title, description;
		public int imageRes;
		public HowtoItem(String title, String description, int imageRes) {
			this.title = title;
			this.description = description;
			this.imageRes = imageRes;
		}
	}
	
	private static class HowtoAdapter extends ArrayPagerAdapter<HowtoItem> {

		public HowtoAdapter(Context context, int resId, ArrayList<HowtoItem> items) {
			super(context, resId, items);
		}

		@Override
		public void bindView(View view, HowtoItem item, int position) {
			TextView titleText = (TextView) view.findViewById(R.id.text_title);
			TextView descriptionText = (TextView) view.findViewById(R.id.text_description);
			ImageView image = (ImageView) view.findViewById(R.id.image);

			titleText.setText(item.title);
			descriptionText.setText(item.description);
			image.setImageResource(item.imageRes);
		}
		
	}
}
