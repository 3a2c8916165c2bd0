package com.fenvoro.zombiechanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: Robolectric hosts the app. Launches every launcher activity of the manifest, with
 * the card mounted, and writes its screen to target/screens/<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Card.mount();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		assertTrue(entries.size() >= 3);
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		for (ResolveInfo entry : entries) {
			Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type).setup().get();
			if (activity instanceof FaceDetectActivity) {
				// The editor's work is saved, so My Work has a picture to show.
				FaceDetectActivity.saveImage(activity);
			}
			// A second for the screen's background work (My Work's loader) to show.
			for (int i = 0; i < 50; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			Bitmap screen = Card.shot(activity.getWindow().getDecorView());
			File png = new File(dir, type.getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(png);
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screen: " + png);
			boolean shows = false;
			for (int x = 0; x < screen.getWidth(); x += 8) {
				for (int y = 0; y < screen.getHeight(); y += 8) {
					shows |= screen.getPixel(x, y) != screen.getPixel(0, screen.getHeight() - 1);
				}
			}
			assertTrue(type.getSimpleName() + " shows nothing", shows);
		}
	}
}
