package com.fenvoro.zombiechanger;

/**
 * Constants used for push registration.
 */
public final class CommonUtilities {
	
	/** Tag used on log messages. */
    static final String TAG = "GCMDemo";

	/**
	 * google API project id registered to use GCM.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * URL of the server where the device is registered.
	 */
	final static String SERVER_URL = "http://push.example/reg.php?send_id=";	
	
	/**
	 * Package-private like SERVER_URL, so only classes in com.fenvoro.zombiechanger can read this
	 * application name.
	 */
	final static String APP_NAME = "m_scare_two";

	/**
	 * Intent extra key for the message.
	 */	
    final static String EXTRA_MESSAGE = "message";

	
}
