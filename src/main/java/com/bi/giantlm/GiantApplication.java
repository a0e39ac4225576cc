/*
 * Registers the update alarm once per process start, when the application object is created.
 */
package com.bi.giantlm;

import android.app.Application;

import com.bi.giantlm.service.UpdateService;

public class GiantApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		// init alarm
		UpdateService.registerAlarm(this);
	}
	
}
