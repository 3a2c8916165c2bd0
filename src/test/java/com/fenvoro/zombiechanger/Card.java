package com.fenvoro.zombiechanger;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The phone's card in the tests: mounted, one folder for the whole run (the app keeps the card's
 * path in static fields), emptied for each test. Also picture makers, a snapshot and a wait.
 */
public final class Card {
	public static final File DIR = new File(System.getProperty("java.io.tmpdir"),
			"zombie-card-" + ProcessHandle.current().pid());

	public static File mount() {
		wipe(DIR);
		DIR.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(DIR.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return DIR;
	}

	private static void wipe(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			wipe(children[i]);
		}
		file.delete();
	}

	public static Bitmap solid(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	public static File jpeg(File file, int width, int height, int color) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		solid(width, height, color).compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/** Runs the main looper until done, for up to 20 seconds. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What the view draws, as a bitmap of its size. */
	public static Bitmap shot(View view) {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	/** Near the colour, as JPEG and filtering leave it. */
	public static boolean near(int expected, int actual) {
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) > 12) {
				return false;
			}
		}
		return true;
	}
}
