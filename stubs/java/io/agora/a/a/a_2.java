package io.agora.a.a;

/** Stand-in for Agora sample code's video profile table (obfuscated name): one entry per profile index. */
public class a_2 {
	public static final int[] a = { 0, 10, 20, 30, 40, 50 };
}
