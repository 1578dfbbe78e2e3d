package io.agora.propeller;

/** Stand-in for Agora sample code's video user entry (obfuscated name): its uid in a. */
public class b {
	public int a;

	public b(int uid) {
		a = uid;
	}
}
