/*
 * Shows a full-screen photo decoded from the file path in the "path" extra's URI; without the
 * extra the ImageView stays empty.
 */
package com.gmail.apps.appforyou.xraycamhand;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Preview screen: shows the photo whose file URI string is the intent's "path" extra.
 */
public class ActivityView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView photo = new ImageView(this);
		String path = getIntent().getStringExtra("path");
		if (path != null) {
			photo.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(path).getPath()));
		}
		setContentView(photo);
	}
}
