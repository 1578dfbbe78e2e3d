package io.agora.propeller;

/** Stand-in for Agora sample code's settings (obfuscated name): e = show video stats (off). */
public class a_2 {
	public static boolean e = false;
}
