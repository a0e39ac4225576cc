/*
 * Base activity for the app's screens. It adds Up navigation when a parent activity is declared,
 * locks portrait orientation, and inflates layouts passed by resource id through an inflater
 * themed from application meta-data. It also holds a ProcessorFragment reference that others can
 * set and read.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;

import com.bi.giantlm.activity.frag.ProcessorFragment;

public class AbstractActivity extends ActionBarActivity {
	
	private LayoutInflater contentInflater;
	private ContextThemeWrapper contextTheme;
	
	/**
	 * Stored only through setProcessorFragment; nothing in this class assigns it, so it stays null
	 * until a caller sets it.
	 */
	private ProcessorFragment processorFragment;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// The Up arrow is shown only when the manifest names a parent, which matches the check in
		// onOptionsItemSelected.
		if( NavUtils.getParentActivityName(this) != null ){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Up is handled here only when a parent exists; otherwise the item falls through to the
		// superclass.
		if( item.getItemId() == android.R.id.home && NavUtils.getParentActivityName(this) != null ){
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// If the parent would open in another task, a synthetic back stack is built. Otherwise
			// the existing parent is reused: SINGLE_TOP keeps its instance instead of recreating
			// it.
			if( NavUtils.shouldUpRecreateTask(this, upIntent) ){
				TaskStackBuilder.create(this)
						.addNextIntentWithParentStack(upIntent)
						.startActivities();
			} else {
				NavUtils.navigateUpTo(this, upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Calls the View overload, not itself, so the content view is built with the content theme
		// instead of the activity's own.
		setContentView(getContentLayoutInflater().inflate(layoutResID, null));
	}
	
	protected ContextThemeWrapper getContextTheme() {
		if( contextTheme == null ){
			try {
				// Reads the int meta-data ".CONTENT_THEME" once and caches the result. A missing
				// key gives 0, so the activity itself serves as the context and no wrapper is
				// made.
				int theme = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
						.metaData.getInt(".CONTENT_THEME", 0);
				contextTheme = (theme == 0 ? this : new ContextThemeWrapper(this, theme));
			} catch( PackageManager.NameNotFoundException e ){
				// impossible
				throw new RuntimeException(e); 
			}
		}
		return contextTheme;
	}
	
	public LayoutInflater getContentLayoutInflater() {
		// The clone is made once and reused. It must be made after getContextTheme, whose theme it
		// carries.
		if( contentInflater == null )
			contentInflater = getLayoutInflater().cloneInContext(getContextTheme());
		return contentInflater;
	}
	
	public ProcessorFragment getProcessorFragment() {
		return processorFragment;
	}
	
	public void setProcessorFragment(ProcessorFragment f) {
		this.processorFragment = f;
	}
	
	
}
