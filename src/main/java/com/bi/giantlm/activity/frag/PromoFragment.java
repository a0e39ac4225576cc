/*
 * Shows promotions of one type in a ViewPager. onCreate starts a PromoGetProcessor through
 * ProcessorFragment, addressed by this fragment's tag. On success, items are reloaded from Storage
 * in reverse order and the pager is refreshed. The share action follows the current page's image,
 * and a menu item opens PageSelectorDialog, whose chosen page comes back through onActivityResult.
 */
package com.bi.giantlm.activity.frag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bi.giantlm.content.PromoGetProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.Media;
import com.bi.giantlm.content.model.PromoItem;
import com.bi.giantlm.view.PromoPagerAdapter;
import com.bi.giantlm.view.TextPageIndicator;

import id.co.galbevel.lebihmurah.R;

import java.util.Collections;
import java.util.List;

public class PromoFragment extends Fragment
{
	/**
	 * Request codes tell apart the content-load result and the page-picker result in
	 * onActivityResult.
	 */
	private static final int REQ_CODE_CONTENT = 1;
	private static final int REQ_CODE_GOTO_PAGE = 2;
	
	private int promoType;
	private ViewPager pager;
	private TextView pagerIndicatorText;
	private TextPageIndicator pagerIndicator;
	private PromoPagerAdapter adapter;
	
	private ShareActionProvider shareActionProvider;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The argument comes from instantiate; a fragment created without it has no arguments
		// bundle to read.
		this.promoType = this.getArguments().getInt("type");
		this.adapter   = new PromoPagerAdapter(getActivity());
		
		this.setHasOptionsMenu(true);
		
		
		// Results are routed by this fragment's tag, so it must be added with a tag; with a null
		// tag the result goes to the host activity instead.
		ProcessorFragment
			.get(getActivity())
			.execute(REQ_CODE_CONTENT, 
					 new PromoGetProcessor(getActivity(), promoType), this.getTag());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.activity_promo, container, false);
		
		this.pager = (ViewPager) view.findViewById(R.id.pager);
		this.pagerIndicatorText = 	(TextView) view.findViewById(R.id.text_pager_indicator);
		
		this.pager.setAdapter(this.adapter);
		// The indicator is subclassed so the share intent is rebuilt whenever the page changes.
		this.pagerIndicator = new TextPageIndicator(this.pager, this.pagerIndicatorText)
		{
			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);
				
				updateShareIntent();
			}
		};
		this.pager.setOnPageChangeListener(this.pagerIndicator);
		
		return view;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_CODE_CONTENT)
		{
			// This is also reached by the early local-first delivery, and each success reloads the
			// full list from Storage.
			if (resultCode == ProcessorFragment.RESULT_OK)
			{
				List<PromoItem> items = Storage.getInstance(getActivity()).getPromoItems(this.promoType);
				Collections.reverse(items);
				this.adapter.setItems(items);
				this.adapter.notifyDataSetChanged();
				// Called by hand because changing the data may not fire a page change, and the
				// indicator text and share intent need refreshing.
				this.pagerIndicator.onPageSelected(this.pager.getCurrentItem());
			}
		}
		else if (requestCode == REQ_CODE_GOTO_PAGE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The dialog reports a 1-based page: 3 gives index 2, and a missing extra defaults
				// to 1, which gives index 0.
				int index = data.getIntExtra(PageSelectorDialog.EXTRA_RESULT_PAGE, 1) - 1;
				this.pager.setCurrentItem(index);
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	public static PromoFragment instantiate(int type)
	{
		PromoFragment fragment = new PromoFragment();
		
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.activity_promo, menu);
		
		this.shareActionProvider 
			= (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_share));
		this.updateShareIntent();
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	private void updateShareIntent()
	{
		// The menu can be created before any items load, so an empty adapter or a missing provider
		// leaves the share intent unset.
		if (    this.shareActionProvider != null
			&&  this.adapter.getCount() > 0
			&& 	this.pager.getCurrentItem() >= 0)
		{
			PromoItem item = this.adapter.getItems().get(this.pager.getCurrentItem());
			Media media = item.getImage();
			if (media != null)
			{
				// The share text is a fixed heading line followed by the media's toString.
				String content = "Promo Giant\n" + media.toString();
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND)
									 	.setType("text/plain")
									 	.putExtra(Intent.EXTRA_TEXT, content);
				
				this.shareActionProvider.setShareIntent(shareIntent);
			}
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled;
		if (item.getItemId() == R.id.menu_goto)
		{
			// The picker gets the current page count and targets this fragment with
			// REQ_CODE_GOTO_PAGE.
			PageSelectorDialog.instantiate(this.adapter.getCount(), this, REQ_CODE_GOTO_PAGE)
						      .show(this.getFragmentManager(), "PageSelectorDialog");
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
}
