/*
 * Shows two promo lists, one per promo type, as action-bar tabs. Both fragments live in the
 * content view, and switching tabs attaches the selected one and detaches the other. onCreate
 * either creates the fragments or finds them again by tag after recreation, then detaches both and
 * adds the tabs; adding the first tab selects it, which attaches its fragment. The selected tab
 * index is saved and restored across recreation. UpdateService.setPromoNotification is called with
 * false on resume and true on pause.
 */
package com.bi.giantlm.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.bi.giantlm.activity.frag.PromoFragment;
import com.bi.giantlm.content.model.PromoItem;
import com.bi.giantlm.service.UpdateService;

import id.co.galbevel.lebihmurah.R;

public class PromoActivity extends AbstractActivity implements ActionBar.TabListener {

	/**
	 * Indexed by tab position: 0 holds the extra-type fragment and 1 the express-type one,
	 * matching the order the tabs are added below.
	 */
	private Fragment[] fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragments = new Fragment[2];

		// On first creation the fragments are added under tags "tab.0" and "tab.1". After
		// recreation the fragment manager has already restored them, so they are only looked up by
		// tag; adding them again would duplicate them.
		if (savedInstanceState == null) {
			fragments[0] = PromoFragment.instantiate(PromoItem.TYPE_EXTRA);
			fragments[1] = PromoFragment.instantiate(PromoItem.TYPE_EXPRESS);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragments[0], "tab.0")
					.add(android.R.id.content, fragments[1], "tab.1")
					.commit();
		} else {
			fragments[0] = getSupportFragmentManager().findFragmentByTag("tab.0");
			fragments[1] = getSupportFragmentManager().findFragmentByTag("tab.1");
		}

		// Runs in both branches so neither fragment shows until a tab selection attaches one.
		getSupportFragmentManager().beginTransaction()
			.detach(fragments[0])
			.detach(fragments[1])
			.commit();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(
				actionBar.newTab()
					.setText(R.string.giant_type_extra)
					.setTabListener(this));
		actionBar.addTab(
				actionBar.newTab()
					.setText(R.string.giant_type_express)
					.setTabListener(this));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onRestoreInstanceState.
		outState.putInt("actionBar.selectedNavigationIndex", 
				getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate has added the tabs, so the saved index replaces the default
		// first-tab selection.
		getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("actionBar.selectedNavigationIndex"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		UpdateService.setPromoNotification(this, false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UpdateService.setPromoNotification(this, true);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Queued on the transaction the action bar hands in, together with the detach from
		// onTabUnselected, so no commit is made here.
		ft.attach(fragments[tab.getPosition()]);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.detach(fragments[tab.getPosition()]);
	}

}
