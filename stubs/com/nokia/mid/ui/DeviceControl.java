package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control. The vibrator is a device, so this plain
 * stand-in accepts the request and returns normally.
 */
public class DeviceControl {

	/**
	 * The empty body gives no vibration, unlike Nokia phones.
	 */
	public static void startVibra(int freq, long duration) {
	}
}
