package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound: the phone's tone player is a device, so this only keeps
 * what was asked (the tone data, the gain, whether it plays and how many loops) for a run or a test
 * to see. No sound is made.
 */
public class Sound {
	public static Sound lastPlayed;
	public byte[] data;
	public int type;
	public int gain = 255;
	public int loops;
	public boolean playing;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loops) {
		this.loops = loops;
		playing = true;
		lastPlayed = this;
	}

	public void stop() {
		playing = false;
	}
}
