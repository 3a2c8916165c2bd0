package com.fenvoro.zombiechanger.scareyourfriends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.fenvoro.zombiechanger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the scare picture and leads to PicActivity (make one) and ContactsList (remove saved
 * ones). The picture is the one PicActivity hands over, else the newest saved one.
 */
public class ScareYourFriendActivity extends Activity {
	/** Paths of the saved pictures, oldest first. */
	public static List<String> favo_list = new ArrayList<String>();
	/** Set by ContactsList after it removed pictures. */
	static boolean delete_flag = false;
	/** Set by PicActivity's "Use the image". */
	static Bitmap imageResBitmap;
	static boolean flag = false;

	private ImageView scareImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		scareImage = (ImageView) findViewById(R.id.selectedImage);
		findViewById(R.id.selectImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ScareYourFriendActivity.this, PicActivity.class));
			}
		});
		findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ScareYourFriendActivity.this, ContactsList.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (flag) {
			scareImage.setImageBitmap(imageResBitmap);
			flag = false;
		} else {
			delete_flag = false;
			scareImage.setImageBitmap(favo_list.isEmpty() ? null
					: BitmapFactory.decodeFile(favo_list.get(favo_list.size() - 1)));
		}
	}
}
