/*
 * Shows one media image full-screen with pinch-zoom through PhotoViewAttacher, with an animated
 * spinner until the bitmap arrives. The Media travels in the launching intent's data URI:
 * getIntent(Context, Media) encodes it and getMedia decodes it. The bitmap is fetched from the
 * shared Storage image loader and shown either from the direct return value or from the
 * PendingResult callback.
 */
package com.bi.giantlm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.Media;
import com.bi.util.BitmapLoader;

import id.co.galbevel.lebihmurah.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PromoDetailActivity extends Activity {
	
	private ImageView image;
	private PhotoViewAttacher attacher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);
		
		image = (ImageView) findViewById(R.id.image);
		image.setImageResource(R.drawable.spin);
		// start the loading animation once the view is attached, then refresh the attacher
		image.post(new Runnable() {
			// Runs after onCreate returns, so attacher is already assigned on the line below. The
			// instanceof check skips starting the animation if a bitmap has already replaced the
			// spinner.
			@Override
			public void run() {
				if (image.getDrawable() instanceof AnimationDrawable) {
					((AnimationDrawable) image.getDrawable()).start();
					attacher.update();
				}
			}
		});
		attacher = new PhotoViewAttacher(image);

		Media media = getMedia();
		Bitmap b = Storage.getInstance(this).getImages()
			.getBitmap(media, 0, new BitmapLoader.PendingResult() {
				@Override
				public void onBitmapLoaded(Bitmap result) {
					setImage(result);
				}
			});
		// A null return leaves the spinner showing until onBitmapLoaded delivers the image.
		if (b != null) setImage(b);
	}
	
	private void setImage(Bitmap bitmap) {
		image.setImageBitmap(bitmap);
		// The attacher is refreshed after each drawable change so its zoom state fits the new
		// image size.
		attacher.update();
	}

	private Media getMedia() {
		Uri uri = getIntent().getData();
		return Media.fromString(uri.getSchemeSpecificPart());
	}
	
	/**
	 * Media is carried as the scheme-specific part of a "custom:" URI, which getMedia reads back
	 * with Media.fromString.
	 */
	public static Intent getIntent(Context context, Media media) {
		return new Intent(context, PromoDetailActivity.class)
				.setData(Uri.fromParts("custom", Media.toString(media), null));
	}
}
