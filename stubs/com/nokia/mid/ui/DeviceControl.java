package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the phone's vibrator is a device, so this only
 * keeps what was asked (how often, and the last frequency and duration) for a run or a test to see.
 */
public class DeviceControl {
	public static int vibraCount;
	public static int lastFrequency;
	public static long lastDuration;

	public static void startVibra(int frequency, long duration) {
		vibraCount++;
		lastFrequency = frequency;
		lastDuration = duration;
	}
}
