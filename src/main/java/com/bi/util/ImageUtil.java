/*
 * Static helpers for images: starting an ImageView's frame animation after attach, building a
 * pick-and-crop gallery intent, and finding a uri's mime type and extension.
 */
package com.bi.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

public class ImageUtil {

	/**
	 * Starts the view's animation once it is attached; an animation cannot start before that.
	 */
	public static void postStartAnimation(final ImageView view) {
		// Runs on the UI thread once the view is attached; only an AnimationDrawable is started,
		// and any other drawable is left alone.
		view.post(new Runnable() {
			@Override
			public void run() {
				Drawable d = view.getDrawable();
				if (d instanceof AnimationDrawable) {
					((AnimationDrawable) d).start();
				}
			}
		});
	}

	/**
	 * Picks an image from the gallery and crops it into output. An output size of 0 keeps the
	 * cropped size.
	 */
	public static Intent createCropIntent(int aspectX, int aspectY, int outputX, int outputY,
			Uri output, Bitmap.CompressFormat format) {
		return new Intent(Intent.ACTION_GET_CONTENT)
				.setType("image/*")
				.putExtra("crop", "true")
				.putExtra("aspectX", aspectX)
				.putExtra("aspectY", aspectY)
				.putExtra("outputX", outputX)
				.putExtra("outputY", outputY)
				.putExtra("return-data", false)
				.putExtra(MediaStore.EXTRA_OUTPUT, output)
				.putExtra("outputFormat", format.toString());
	}

	/**
	 * Returns {mime type, file extension}; for a uri the content resolver does not know, such as a
	 * file: uri, both come from the extension of its path. Either may be null.
	 */
	public static String[] getType(Context context, Uri uri) {
		MimeTypeMap map = MimeTypeMap.getSingleton();
		// Example: content: uri that the resolver types as image/jpeg gives the extension
		// MimeTypeMap maps to that type.
		String mime = context.getContentResolver().getType(uri);
		String ext;
		if (mime != null) {
			ext = map.getExtensionFromMimeType(mime);
		} else {
			ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			mime = map.getMimeTypeFromExtension(ext);
		}
		return new String[] { mime, ext };
	}
}
