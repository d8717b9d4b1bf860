/*
 * Starts the stored intent from the stored activity when run; the overlay's gallery tap posts it
 * on a Handler 100 ms later.
 */
package com.gmail.apps.appforyou.xraycamhand;

import android.app.Activity;
import android.content.Intent;

class OpenGalleryTask implements Runnable {
	
	final CameraOverlay 	owner;
	final Activity 			act;
	final Intent 			intent;
	
	OpenGalleryTask(CameraOverlay owner, Activity activity, Intent intent) {
		this.owner = owner;
		act = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		act.startActivity(intent);
	}

}
