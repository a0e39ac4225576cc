/*
 * Shows the pager's current page as one-based text such as "3/7", or empty text when the adapter
 * has no pages. The constructor fills the text at once but does not register itself with the
 * pager.
 */
package com.bi.giantlm.view;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

public class TextPageIndicator implements ViewPager.OnPageChangeListener {
	
	private ViewPager pager;
	private TextView text;
	
	public TextPageIndicator(ViewPager pager, TextView text) {
		this.pager = pager;
		this.text = text;
		onPageSelected(pager.getCurrentItem());
	}
	
	@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override public void onPageScrollStateChanged(int state) { }

	@Override
	public void onPageSelected(int position) {
		int current = position+1;
		int count = pager.getAdapter().getCount();
		
		text.setText(count == 0 ? "" : current + "/" + count);
	}
}
