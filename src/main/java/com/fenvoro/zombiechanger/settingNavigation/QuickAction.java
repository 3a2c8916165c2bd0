package com.fenvoro.zombiechanger.settingNavigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.fenvoro.zombiechanger.R;

/**
 * A popup of icons, in the order added, anchored to a view. A tap on an icon closes the popup and
 * calls the listener set at that moment with the icon's position and action id.
 */
public class QuickAction {
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final LinearLayout mTrack;
	private final PopupWindow mWindow;
	private OnActionItemClickListener mListener;

	/** orientation is LinearLayout's: 0 horizontal, 1 vertical. */
	public QuickAction(Context context, int orientation) {
		this.context = context;
		mTrack = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.popup_vertical, null);
		mTrack.setOrientation(orientation);
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public void addActionItem(final ActionItem action) {
		final int pos = mTrack.getChildCount();
		ImageView item = (ImageView) LayoutInflater.from(context).inflate(
				R.layout.action_item_vertical, mTrack, false);
		item.setImageDrawable(action.getIcon());
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
			}
		});
		mTrack.addView(item);
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	/** 0 shows the popup without animation; any other style fades it as a dialog does. */
	public void setAnimStyle(int animStyle) {
		mWindow.setAnimationStyle(animStyle == 0 ? 0 : android.R.style.Animation_Dialog);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}
}
