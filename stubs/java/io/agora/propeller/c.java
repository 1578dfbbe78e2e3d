package io.agora.propeller;

/** Stand-in for Agora sample code's video stats entry (obfuscated name): width, height, delay, frame rate, bit rate. */
public class c {
	public final int width, height, delay, frameRate, bitRate;

	public c(int width, int height, int delay, int frameRate, int bitRate) {
		this.width = width;
		this.height = height;
		this.delay = delay;
		this.frameRate = frameRate;
		this.bitRate = bitRate;
	}
}
