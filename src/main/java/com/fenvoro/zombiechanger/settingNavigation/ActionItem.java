package com.fenvoro.zombiechanger.settingNavigation;

import android.graphics.drawable.Drawable;

/** One icon of a QuickAction menu and the action id that its tap reports. */
public class ActionItem {
	private final int actionId;
	private final Drawable icon;

	public ActionItem(int actionId, Drawable icon) {
		this.actionId = actionId;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public Drawable getIcon() {
		return icon;
	}
}
