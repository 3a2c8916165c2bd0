package com.fenvoro.zombiechanger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * A parts row: row n is the given layout (an ImageView) showing drawable n. The eye, glass and
 * mouth rows behave the same and extend this class.
 */
public class HairAdapter extends ArrayAdapter<Integer> {
	private final int layout;

	public HairAdapter(Context context, int layout, Integer[] drawables) {
		super(context, layout, drawables);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) (convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false));
		view.setImageResource(getItem(position));
		return view;
	}
}
