/*
 * Loads banner promos through ProcessorFragment as soon as the fragment is created and shows them
 * in a pager with a circle indicator. The result comes back to onActivityResult, which reads the
 * banner items from Storage and gives them to the adapter. The adapter is created in onCreate and
 * attached in onCreateView, so items that arrive before or after the view exists are shown either
 * way.
 */
package com.bi.giantlm.activity.frag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bi.giantlm.content.PromoGetProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.PromoItem;
import com.bi.giantlm.view.PromoPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import id.co.galbevel.lebihmurah.R;

import java.util.List;

/**
 * Pager of promo banners. The processor and getPromoItems both take TYPE_BANNER, so they must be
 * changed together.
 */
public class BannerFragment extends Fragment {

	private static final int REQ_CODE_CONTENT = 1;
	
	private PromoPagerAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created once per fragment instance, so a recreated view reattaches the same adapter with
		// its items.
		adapter = new PromoPagerAdapter(getActivity());
		
		// get latest data
		ProcessorFragment.get(getActivity()).execute(
				REQ_CODE_CONTENT, 
				new PromoGetProcessor(getActivity(), PromoItem.TYPE_BANNER), 
				getId(), 
				null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_banner, container, false);
		
		ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
		CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.pager_indicator);

		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		
		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CODE_CONTENT:
			// On failure the adapter keeps the items it already had, which is none on the first
			// load.
			if (resultCode == Activity.RESULT_OK) {
				List<PromoItem> items = Storage.getInstance(getActivity()).getPromoItems(PromoItem.TYPE_BANNER);
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
