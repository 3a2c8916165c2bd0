/*
 * Looks up a path in the shared MyGallery.photo list by the "position" extra, which defaults to 0.
 * It decodes the file named by that Uri's path and shows it. OK returns RESULT_OK to the caller.
 */
package com.fenvoro.zombiechanger.gallery;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.fenvoro.zombiechanger.R;

/** Shows the picture at the extra "position" of MyGallery.photo; OK closes it and the gallery. */
public class ViewOnePic extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_viewone);
		String picture = MyGallery.photo.get(getIntent().getIntExtra("position", 0));
		ImageView image = (ImageView) findViewById(R.id.image);
		image.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(picture).getPath()));
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
