package com.fenvoro.zombiechanger.dragView;

import android.graphics.Bitmap;

/** A bitmap laid over the photo at (x, y), the top-left corner in the view's pixels. */
public class DraggableBitmap {
	final Bitmap bitmap;
	float x, y;

	public DraggableBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	boolean contains(float px, float py) {
		return px >= x && py >= y && px < x + bitmap.getWidth() && py < y + bitmap.getHeight();
	}
}
