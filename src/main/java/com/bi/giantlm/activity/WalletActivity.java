/*
 * Shows wallet items in a swipeable pager and lets the user redeem an item, then verify it before
 * its verification time runs out. onResume runs a WalletGetProcessor through ProcessorFragment,
 * and its result comes back to onActivityResult under REQ_CODE_CONTENT. There the items are
 * reloaded from Storage and merged with on-screen statuses by loadWalletItems. While the activity
 * is resumed, a handler re-binds every page each 15 seconds so the minutes-left text stays
 * current, and a broadcast receiver marks an item verified when a time-out broadcast carries its
 * id. onPause writes the merged list back to Storage and stops both the handler and the receiver.
 */
package com.bi.giantlm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PatternMatcher;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.WalletGetProcessor;
import com.bi.giantlm.content.model.WalletItem;
import com.bi.giantlm.service.RedemptionService;
import com.bi.giantlm.service.VerificationTimeOutReceiver;
import com.bi.giantlm.view.ArrayPagerAdapter;
import com.bi.giantlm.view.TextPageIndicator;
import com.bi.util.ImageUtil;

import id.co.galbevel.lebihmurah.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WalletActivity extends AbstractActivity implements ProcessorFragment.Adapter {

	private static final int REQ_CODE_CONTENT = 1;
	/**
	 * Milliseconds between page re-binds (15 s); this only refreshes displayed values such as the
	 * minutes left, it does not reload data.
	 */
	private static final long TIMEOUT_UPDATE_INTERVAL = 15000;

	private ViewPager pager;
	private TextView pagerIndicatorText;
	private TextPageIndicator textPageIndicator;
	private View emptyView;
	private ItemAdapter adapter;
	private Handler handler;
	private BroadcastReceiver verificationTimeOutReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_wallet);

		pager = (ViewPager) findViewById(R.id.pager);
		pagerIndicatorText = (TextView) findViewById(R.id.text_pager_indicator);
		emptyView = findViewById(android.R.id.empty);
		// The empty view stays up until a successful load reports at least one item.
		showEmptyView(true);

		adapter = new ItemAdapter();
		pager.setAdapter(adapter);
		textPageIndicator = new TextPageIndicator(pager, pagerIndicatorText);
		pager.setOnPageChangeListener(textPageIndicator);

		// Each message re-binds all pages and then queues the next one, so once started the
		// refresh repeats every interval until onPause removes the what-0 messages.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				adapter.notifyDataSetChanged();
				handler.sendEmptyMessageDelayed(0, TIMEOUT_UPDATE_INTERVAL);
				return true;
			}
		});
		verificationTimeOutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The item id is the last path segment of the broadcast data URI; if no loaded
				// item has that id, the broadcast changes nothing.
				String itemId = intent.getData().getLastPathSegment();
				for (WalletItem i : adapter.getItems()) {
					if (i.getId().equals(itemId)) {
						// This changes only the in-memory item; onPause merges it into the stored
						// list.
						i.setStatus(WalletItem.STATUS_VERIFIED);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();

		// get latest data
		ProcessorFragment.get(this).execute(REQ_CODE_CONTENT,
				new WalletGetProcessor(this));
		// The spinner is turned off in onActivityResult, but only by a result not flagged as
		// local.
		setSupportProgressBarIndeterminateVisibility(true);

		// update time out timer
		handler.sendEmptyMessageDelayed(0, TIMEOUT_UPDATE_INTERVAL);

		// register verification time out receiver
		IntentFilter f = new IntentFilter(
				VerificationTimeOutReceiver.ACTION);
		f.addDataScheme(VerificationTimeOutReceiver.DATA_SCHEME);
		f.addDataAuthority(VerificationTimeOutReceiver.DATA_HOST, null);
		f.addDataPath(VerificationTimeOutReceiver.DATA_PATH_PREFIX, PatternMatcher.PATTERN_PREFIX);
		// Registered here and unregistered in onPause, so broadcasts sent while the activity is
		// paused do not reach this receiver.
		registerReceiver(verificationTimeOutReceiver, f);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Merges local status changes into the stored items before leaving, so an on-screen list
		// that is still empty or stale loses no stored item.
		Storage.getInstance(this).setWalletItems(loadWalletItems());

		// remove time out timer
		handler.removeMessages(0);

		// unregister verification time out receiver
		unregisterReceiver(verificationTimeOutReceiver);
	}

	/**
	 * Exactly one of the empty view and the pager is visible after each call.
	 */
	private void showEmptyView(boolean empty) {
		if (empty) {
			emptyView.setVisibility(View.VISIBLE);
			pager.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			pager.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the item to STATUS_REDEEM, stores its verification time limit, re-binds so its page
	 * switches to the code and time-out layout, then starts RedemptionService. The new status
	 * lives only in the adapter's item until onPause or the next load merges it into storage.
	 */
	private void doRedeem(WalletItem item) {
		// mark redemption in progress
		item.setStatus(WalletItem.STATUS_REDEEM);

		// save the verification time-out limit
		Storage.getInstance(this).setVerificationTimeLimit(item);

		adapter.notifyDataSetChanged();

		// redeem this item
		startService(RedemptionService.createRedeemIntent(this, item));
	}

	/**
	 * verify is called before the in-memory item is marked verified; its page then shows only the
	 * verified text.
	 */
	private void doVerify(WalletItem item) {
		VerificationTimeOutReceiver.verify(this, item);

		// mark verified
		item.setStatus(WalletItem.STATUS_VERIFIED);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_CONTENT:
			// data must not be null here, since it is read unconditionally; a result flagged as
			// local leaves the spinner showing.
			if (!data
					.getBooleanExtra(ProcessorFragment.EXTRA_IS_FROM_LOCAL, false)) {
				setSupportProgressBarIndeterminateVisibility(false);
			}

			if (resultCode == RESULT_OK) {
				// The adapter's own list is cleared and refilled rather than replaced, so the
				// adapter keeps the same list object.
				ArrayList<WalletItem> items = loadWalletItems();
				adapter.getItems().clear();
				adapter.getItems().addAll(items);
				adapter.notifyDataSetChanged();

				// update page indicator
				textPageIndicator.onPageSelected(pager.getCurrentItem());

				// show/hide empty view
				showEmptyView(items.isEmpty());
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reads the stored items and, for each one whose id matches an on-screen item, keeps the
	 * higher of the two status values. Example: stored status 1 with on-screen status 2 returns 2;
	 * stored 2 with on-screen 1 stays 2. Stored items with no on-screen match keep their stored
	 * status, and on-screen items missing from storage are dropped. If two on-screen items share
	 * an id, the later one in the list wins.
	 */
	private ArrayList<WalletItem> loadWalletItems() {
		ArrayList<WalletItem> newItems = Storage.getInstance(this)
				.getWalletItems();

		// collect latest local status
		HashMap<String, WalletItem> oldItems = new HashMap<String, WalletItem>(
				adapter.getItems().size());
		for (WalletItem i : adapter.getItems()) {
			oldItems.put(i.getId(), i);
		}

		// copy the status from local if it has a higher value
		for (WalletItem i : newItems) {
			WalletItem old = oldItems.get(i.getId());
			if (old != null && old.getStatus() > i.getStatus()) {
				i.setStatus(old.getStatus());
			}
		}

		return newItems;
	}

	private class ItemAdapter extends ArrayPagerAdapter<WalletItem> {

		/**
		 * Used for loading item images and for the verification time remaining.
		 */
		private Storage storage = Storage.getInstance(WalletActivity.this);

		public ItemAdapter() {
			super(WalletActivity.this.getContextTheme(),
					R.layout.pager_item_wallet, new ArrayList<WalletItem>());
		}

		@Override
		public void bindView(View view, final WalletItem item, int position) {
			ImageView image = (ImageView) view.findViewById(R.id.image);
			View buttonRedeem = view.findViewById(R.id.button_redeem);
			View verificationLayout = view.findViewById(R.id.wrapper_verify);
			View buttonVerify = view.findViewById(R.id.button_verify);
			TextView textCode = (TextView) view.findViewById(R.id.text_code);
			TextView textTimeOut = (TextView) view
					.findViewById(R.id.text_time_out);
			View textVerified = view.findViewById(R.id.text_verified);

			// start image animation
			ImageUtil.postStartAnimation(image);

			// request image
			storage.getImages().setImage(image, item.getImage(), 1);

			// hide components
			verificationLayout.setVisibility(View.GONE);
			buttonRedeem.setVisibility(View.GONE);
			textVerified.setVisibility(View.GONE);

			// update components based on status
			if (item.getStatus() == WalletItem.STATUS_ON_WALLET) {
				// show redeem button and set click behavior
				buttonRedeem.setVisibility(View.VISIBLE);
				buttonRedeem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doRedeem(item);
					}
				});
			} else if (item.getStatus() == WalletItem.STATUS_REDEEM) {
				// get time remaining
				long remaining = storage.getVerificationTimeRemaining(item);
				// Integer division truncates: 179,999 ms left gives 2 minutes, and anything under
				// 60,000 ms gives 0.
				int minutesLeft = (int) (remaining / 60000);

				// show verification layout
				verificationLayout.setVisibility(View.VISIBLE);

				// set text and set click behavior
				textCode.setText(getString(R.string.code_n, item.getCode()));
				// minutesLeft both picks the plural form and fills the number into it.
				textTimeOut
						.setText(getResources()
								.getQuantityString(
										R.plurals.time_out_n_minutes, minutesLeft,
										minutesLeft));
				buttonVerify.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doVerify(item);
					}
				});
			} else if (item.getStatus() == WalletItem.STATUS_VERIFIED) {
				textVerified.setVisibility(View.VISIBLE);
			}
		}
	}
}
