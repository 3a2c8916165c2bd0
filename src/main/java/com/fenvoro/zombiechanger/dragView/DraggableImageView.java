package com.fenvoro.zombiechanger.dragView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo with overlays drawn over it, so the drawing cache holds both. An overlay's id is its
 * index; a finger put on an overlay drags the topmost one under it.
 */
public class DraggableImageView extends ImageView {
	private final List<DraggableBitmap> overlays = new ArrayList<DraggableBitmap>();
	private DraggableBitmap dragged;
	private float offsetX, offsetY;

	public DraggableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Lays the bitmap centred over the view and returns its id. */
	public int addOverlayBitmap(DraggableBitmap overlay) {
		overlay.x = (getWidth() - overlay.bitmap.getWidth()) / 2f;
		overlay.y = (getHeight() - overlay.bitmap.getHeight()) / 2f;
		overlays.add(overlay);
		invalidate();
		return overlays.size() - 1;
	}

	/** Puts the bitmap where overlay id lies, in its place. */
	public void replaceOverlayBitmap(DraggableBitmap overlay, int id) {
		DraggableBitmap old = overlays.get(id);
		overlay.x = old.x;
		overlay.y = old.y;
		overlays.set(id, overlay);
		invalidate();
	}

	public void removeAll() {
		overlays.clear();
		dragged = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (DraggableBitmap overlay : overlays) {
			canvas.drawBitmap(overlay.bitmap, overlay.x, overlay.y, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragged = null;
			for (int i = overlays.size() - 1; i >= 0 && dragged == null; i--) {
				if (overlays.get(i).contains(event.getX(), event.getY())) {
					dragged = overlays.get(i);
					offsetX = event.getX() - dragged.x;
					offsetY = event.getY() - dragged.y;
				}
			}
			return dragged != null;
		case MotionEvent.ACTION_MOVE:
			if (dragged != null) {
				dragged.x = event.getX() - offsetX;
				dragged.y = event.getY() - offsetY;
				invalidate();
			}
			return true;
		default:
			dragged = null;
			return true;
		}
	}
}
