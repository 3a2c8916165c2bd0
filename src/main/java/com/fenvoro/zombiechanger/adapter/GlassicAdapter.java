/*
 * Passes its arguments straight to HairAdapter and adds no behaviour.
 */
package com.fenvoro.zombiechanger.adapter;

import android.content.Context;

public class GlassicAdapter extends HairAdapter {
	public GlassicAdapter(Context context, int layout, Integer[] drawables) {
		super(context, layout, drawables);
	}
}
