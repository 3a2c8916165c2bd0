/*
 * Brings PicActivity to the point where a photo has been picked from the albums. The service
 * intent that the activity asked for is captured and started through a ServiceController. The
 * upload tip is then clicked, and Albums is chosen in its popup. A generated 1920x1080 JPEG is
 * registered under a content Uri and returned as the GET_CONTENT result. The controller is kept in
 * a static field so that stopService(), called in a test's tearDown, can destroy the service.
 */
package com.fenvoro.zombiechanger.scareyourfriends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.fenvoro.zombiechanger.Card;
import com.fenvoro.zombiechanger.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

/**
 * PicActivity as a person starts it: the upload service that it asks for is started as the phone
 * would, and a 1920x1080 photo (its lower half noise) is picked from the albums.
 */
final class PicFlow {
	/**
	 * Holds only one controller, so calling pickFromAlbums twice without stopService leaves the
	 * first service undestroyed.
	 */
	private static ServiceController<UploadFileService> service;

	static PicActivity pickFromAlbums() {
		PicActivity pic = Robolectric.buildActivity(PicActivity.class).setup().get();
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Flags 0 and start id 1, as for a first start.
		service = Robolectric.buildService(UploadFileService.class, asked).create().startCommand(0, 1);
		pic.findViewById(R.id.upload_tip).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.select_albums).performClick();
		ShadowActivity.IntentForResult albums = shadowOf(pic).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, albums.intent.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/9");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap photo = Card.solid(1920, 1080, 0xFF8844AA);
		Random noise = new Random(7);
		// 480x135 blocks of 4x4 pixels exactly cover the 1920x540 lower half; 4 is also the ratio
		// between 1920 and the 480-pixel width the saved copy has in ScareTest.
		int[] blocks = new int[480 * 135];
		for (int i = 0; i < blocks.length; i++) {
			// The alpha is forced to opaque so that only the colour bits come from the noise.
			blocks[i] = 0xFF000000 | noise.nextInt();
		}
		int[] lower = new int[1920 * 540];
		for (int i = 0; i < lower.length; i++) {
			// Maps each pixel to its block, for example i = 1920*5 + 9 is row 5, column 9, so
			// block row 1, column 2, index 1*480 + 2 = 482.
			lower[i] = blocks[i / 1920 / 4 * 480 + i % 1920 / 4];
		}
		// Only rows 540 to 1079 get noise, so the upper half stays solid for colour checks such as
		// the one at (5,5).
		photo.setPixels(lower, 0, 1920, 0, 540, 1920, 540);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The content resolver will return these JPEG bytes when the activity opens the Uri.
		shadowOf(pic.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(pic).receiveResult(albums.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Runs queued main-thread work so that the picked photo is handled before the activity is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return pic;
	}

	/**
	 * The null check lets every tearDown call this even when no test picked a photo, and clearing
	 * the field stops a second destroy.
	 */
	static void stopService() {
		if (service != null) {
			service.destroy();
			service = null;
		}
	}
}
