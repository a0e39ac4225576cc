/*
 * Shows a splash image for two seconds and then opens MainActivity, unless the activity was
 * destroyed first. Meanwhile it starts a SplashItemGetProcessor under request 0 and at once calls
 * its own onActivityResult with RESULT_OK. That shows whatever splash Media Storage already holds,
 * and a later result for request 0 sets the image again.
 */
package com.bi.giantlm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.SplashItemGetProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.Media;
import com.bi.util.ImageUtil;

import id.co.galbevel.lebihmurah.R;

public class SplashActivity extends AbstractActivity implements ProcessorFragment.Adapter {
	
	private static final long SPLASH_TIMEOUT = 2000; // in millis
	
	private ImageView image;
	/**
	 * Set in onDestroy so the delayed launch does not open MainActivity from a splash that has
	 * already closed, for example through Back.
	 */
	private boolean canceled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);
		
		image = (ImageView) findViewById(R.id.image);
		ImageUtil.postStartAnimation(image);
		
		image.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!canceled) {
					startActivity(new Intent(SplashActivity.this, MainActivity.class));
					finish();
				}
			}
		}, SPLASH_TIMEOUT);
		
		ProcessorFragment.get(this)
			.execute(0, new SplashItemGetProcessor(this));
		// A null intent is safe here because the request-0 branch never reads data.
		onActivityResult(0, RESULT_OK, null);
	}
	
	@Override
	protected void onDestroy() {
		canceled = true;
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int req, int result, Intent data) {
		if (req == 0) {
			if (result == RESULT_OK) {
				Media media = Storage.getInstance(this).getSplashItem();
				Storage.getInstance(this).getImages().setImage(
						image, 
						media, 
						1);
			}
		} else {
			super.onActivityResult(req, result, data);
		}
	}
}
