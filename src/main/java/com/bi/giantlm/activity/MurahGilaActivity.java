/*
 * Shows Murah Gila items as pager pages, with a save-to-wallet control on each. Every resume asks
 * MurahGilaGetProcessor for content. On RESULT_OK the items are reloaded from Storage; on pause
 * they are written back. itemInProgress holds the ids of items whose save is running, and bindView
 * uses it to choose what each page shows. Results from this screen's wallet saves and from the
 * detail screen both mark an item as in the wallet.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.bi.giantlm.activity.frag.LoginDialog;
import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.activity.frag.SimpleDialog;
import com.bi.giantlm.content.ImagesStorage;
import com.bi.giantlm.content.MurahGilaGetProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.WalletAddProcessor;
import com.bi.giantlm.content.model.MurahGilaItem;
import com.bi.giantlm.view.ArrayPagerAdapter;
import com.bi.util.ImageUtil;
import com.viewpagerindicator.PageIndicator;

import id.co.galbevel.lebihmurah.R;

import java.util.ArrayList;
import java.util.HashSet;

public class MurahGilaActivity extends AbstractActivity implements ProcessorFragment.Adapter {
	
	/**
	 * Each request code matches one branch in onActivityResult.
	 */
	private static final int REQ_CODE_CONTENT = 1;
	private static final int REQ_CODE_SAVE = 2;
	private static final int REQ_CODE_DETAIL = 3;
	
	private ViewPager pager;
	private PageIndicator pageIndicator;
	
	private ItemAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.activity_murah_gila);
		
		pager = (ViewPager)findViewById(R.id.pager);
		pageIndicator = (PageIndicator)findViewById(R.id.pager_indicator);
		
		showEmptyView(true, false); // hide pager until items are loaded
		
		adapter = new ItemAdapter();
		pager.setAdapter(adapter);
		pageIndicator.setViewPager(pager);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the list is refreshed after returning from the detail screen or
		// from logging in.
		ProcessorFragment.get(this).execute(REQ_CODE_CONTENT, new MurahGilaGetProcessor(this));
		setSupportProgressBarIndeterminateVisibility(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Writes the current items back, including in-wallet flags set on this screen. An empty list
		// means nothing is loaded yet, and the stored items stay.
		if( !adapter.getItems().isEmpty() )
			Storage.getInstance(this).setMurahGilaItems(adapter.getItems());
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		
		if( request == REQ_CODE_CONTENT ){
			
			// A missing extra counts as not local, so the spinner is hidden.
			boolean isFromLocal = data.getBooleanExtra(ProcessorFragment.EXTRA_IS_FROM_LOCAL, false);
			// For a result flagged as local, the spinner stays on and only a non-local result
			// turns it off.
			if( !isFromLocal )
				setSupportProgressBarIndeterminateVisibility(false);
			
			if( result == RESULT_OK ){
				
				ArrayList<MurahGilaItem> newItems = Storage.getInstance(this).getMurahGilaItems();
				// The adapter's own list is cleared and refilled in place, then the adapter is
				// notified.
				adapter.getItems().clear();
				adapter.getItems().addAll(newItems);
				adapter.notifyDataSetChanged();
				// The empty message appears only for a non-local result. An empty local result
				// just hides the pager without a dialog.
				showEmptyView(newItems.isEmpty(), !isFromLocal);
				
			}
			
		} else if( request == REQ_CODE_SAVE ){
			
			String itemId = data.getStringExtra(WalletAddProcessor.EXTRA_ITEM_ID);
			// The id is cleared from the in-progress set whatever the result. After a failure the
			// page shows its save button again; after RESULT_OK it shows the saved mark.
			adapter.itemInProgress.remove(itemId);
			if( result == RESULT_OK )
				setVoucherSaved(itemId);
			adapter.notifyDataSetChanged();
			
		} else if( request == REQ_CODE_DETAIL ){
			
			if( result == RESULT_OK ){
				// The detail screen returns its launching intent, so the id put in at launch comes
				// back in this extra.
				String itemId = data.getStringExtra(MurahGilaDetailActivity.EXTRA_ITEM_ID);
				setVoucherSaved(itemId);
				adapter.notifyDataSetChanged();
			}
			
		} else
			super.onActivityResult(request, result, data);
		
	}
	
	/**
	 * Marks the first item with a matching id; an unknown id changes nothing.
	 */
	private void setVoucherSaved(String itemId) {
		for( MurahGilaItem item : adapter.getItems() ){
			if( item.getId().equals(itemId) ){
				item.setInWallet(true);
				break;
			}
		}
	}
	
	private void showEmptyView(boolean isEmpty, boolean showMessage) {
		
		if( isEmpty ){
			pager.setVisibility(View.GONE);
			
			if( showMessage ){
				SimpleDialog.instantiate(this, SimpleDialog.BUTTONS_OK, "Promo Murah Gila tidak ada")
					.show(getSupportFragmentManager(), "emptyViewDialog");
			}
		} else
			pager.setVisibility(View.VISIBLE);
		
	}
	
	private void doSaveVoucher(MurahGilaItem item) {
		
		if( Storage.getInstance(this).isLoggedIn() ){
			
			// Marked before the request starts, so the redraw shows a spinner in place of the save
			// button until REQ_CODE_SAVE returns.
			adapter.itemInProgress.add(item.getId());
			adapter.notifyDataSetChanged();
			
			ProcessorFragment.get(this).execute(REQ_CODE_SAVE, new WalletAddProcessor(this, item));
			
		} else {
			
			Toast toast = Toast.makeText(this, R.string.msg_please_login, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			LoginDialog.instantiate().show(getSupportFragmentManager(), "login_dialog");
			
		}
		
	}
	
	/**
	 * Binds pages from a list that starts empty, using the activity's themed context. It shares
	 * itemInProgress with the activity.
	 */
	private class ItemAdapter extends ArrayPagerAdapter<MurahGilaItem> {
		
		private ImagesStorage images;
		private HashSet<String> itemInProgress;
		
		public ItemAdapter() {
			super(getContextTheme(), R.layout.pager_item_murah_gila, new ArrayList<MurahGilaItem>());
			
			images = Storage.getInstance(MurahGilaActivity.this).getImages();
			itemInProgress = new HashSet<String>();
		}
		
		@Override
		public void bindView(View view, final MurahGilaItem item, int position) {
			
			ImageView image = (ImageView)view.findViewById(R.id.image);
			View saveButton = view.findViewById(R.id.button_save);
			View progress = view.findViewById(R.id.progress);
			View saved = view.findViewById(R.id.text_saved);
			
			ImageUtil.postStartAnimation(image);
			// All three are hidden first so that the branch below shows exactly one of them.
			saveButton.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			saved.setVisibility(View.GONE);
			
			images.setImage(image, item.getImage(), 1);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String itemId = item.getId();
					startActivityForResult(new Intent(
							MurahGilaActivity.this,
							MurahGilaDetailActivity.class
					).putExtra(MurahGilaDetailActivity.EXTRA_ITEM_ID, itemId), REQ_CODE_DETAIL);
				}
			});
			
			// Precedence: a running save shows the spinner, an item already in the wallet shows
			// the saved mark, and any other item gets a working save button.
			if( itemInProgress.contains(item.getId()) ){
				progress.setVisibility(View.VISIBLE);
			} else if( item.isInWallet() ){
				saved.setVisibility(View.VISIBLE);
			} else {
				saveButton.setVisibility(View.VISIBLE);
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doSaveVoucher(item);
					}
				});
			}
			
		}
		
	}
	
}
