/*
 * Pages a list of drawables: it hands the image layout to the base adapter and sets the drawable
 * at each bound position on the view, cast to ImageView.
 */
package com.bi.giantlm.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import id.co.galbevel.lebihmurah.R;

import java.util.ArrayList;

public class DrawablePagerAdapter extends ArrayPagerAdapter<Drawable> {

	public DrawablePagerAdapter(Context context, ArrayList<Drawable> list) {
		super(context, R.layout.image, list);
	}

	@Override
	public void bindView(View view, Drawable item, int position) {
		((ImageView) view).setImageDrawable(getItem(position));
	}
}
