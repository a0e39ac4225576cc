/*
 * Adapts an ArrayList to a ViewPager. Each page is a fresh inflation of layoutId that bindView
 * fills; it is added to the container when created and removed when destroyed. The page view
 * itself is the key object, so isViewFromObject compares by identity. The list is held, not
 * copied, so changes made through getItems show after notifyDataSetChanged.
 */
package com.bi.giantlm.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * One page per item of the list, each inflated from the layout and filled by bindView.
 */
public abstract class ArrayPagerAdapter<T> extends PagerAdapter {

	private final LayoutInflater inflater;
	private final int layoutId;
	/**
	 * The caller's own list; the adapter never changes it.
	 */
	private final ArrayList<T> items;

	public ArrayPagerAdapter(Context context, int layoutId, ArrayList<T> items) {
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
		this.items = items;
	}

	public abstract void bindView(View view, T item, int position);

	public ArrayList<T> getItems() {
		return items;
	}

	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With attachToRoot false, inflate returns the page itself rather than the container, and
		// it is then added by hand.
		View view = inflater.inflate(layoutId, container, false);
		bindView(view, items.get(position), position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same view that instantiateItem returned for this page.
		container.removeView((View) object);
	}

	/**
	 * Every page is rebuilt on notifyDataSetChanged, so pages on screen show the items' new state.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
