/*
 * Passes its arguments straight to HairAdapter and adds no behaviour.
 */
package com.fenvoro.zombiechanger.adapter;

import android.content.Context;

public class EyeAdapter extends HairAdapter {
	public EyeAdapter(Context context, int layout, Integer[] drawables) {
		super(context, layout, drawables);
	}
}
