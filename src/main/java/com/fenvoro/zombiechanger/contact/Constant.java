package com.fenvoro.zombiechanger.contact;

public class Constant {
	/** The app's store page, which the e-mail text links to. */
	public static final String AppUrl = "https://play.google.com/store/apps/details?id=com.fenvoro.zombiechanger";
}
