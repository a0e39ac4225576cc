/*
 * Pages promo images and keeps one ImageView per position behind a weak reference, so a page
 * re-created while its view is still alive reuses that view. Each page shows a spinner until the
 * image storage loads the item's image into it, and tapping a page opens the detail screen for
 * that image. notifyDataSetChanged rebinds every position that still has a live view.
 */
package com.bi.giantlm.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bi.giantlm.activity.PromoDetailActivity;
import com.bi.giantlm.content.ImagesStorage;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.PromoItem;

import id.co.galbevel.lebihmurah.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class PromoPagerAdapter extends PagerAdapter {

	private List<PromoItem> items;
	/**
	 * Keyed by position; the references are weak so dropped pages can be collected, and a cleared
	 * reference makes instantiateItem inflate a new view.
	 */
	private SparseArray<WeakReference<ImageView>> views = new SparseArray<WeakReference<ImageView>>();
	private LayoutInflater inflater;
	private ImagesStorage storage;
	private Context context;
	
	public PromoPagerAdapter(Context ctx) {
		this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.storage = Storage.getInstance(ctx).getImages();
		this.context = ctx;
	}

	public List<PromoItem> getItems() {
		return items;
	}

	public void setItems(List<PromoItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView view;
		WeakReference<ImageView> ref = views.get(position);
		if (ref != null && ref.get() != null){
			view = ref.get();
		} else {
			view = (ImageView) inflater.inflate(R.layout.image, container, false);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener reads items when the click happens, so it uses the current list
					// at the position it was created for.
					context.startActivity(PromoDetailActivity.getIntent(context, items.get(position).getImage()));
				}
			});
			views.put(position, new WeakReference<ImageView>(view));
		}
		container.addView(view);

		// Puts up the spinner as a placeholder and starts it; the cast requires the spin drawable
		// to be an AnimationDrawable.
		view.setImageResource(R.drawable.spin);
		((AnimationDrawable) view.getDrawable()).start();
		
		bindView(position);
		
		return view;
	}

	public void bindView(int position) {
		PromoItem item = items.get(position);
		WeakReference<ImageView> ref = views.get(position);
		if (ref != null && ref.get() != null){
			storage.setImage(ref.get(), item.getImage(), 1);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ImageView view = (ImageView) object;
		container.removeView(view);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Requires items to be set; bindView skips positions that have no live view.
		for(int i=0; i<items.size(); i++)
			bindView(i);
	}
}
