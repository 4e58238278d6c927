/*
 * Holds three package-private static boolean flags, all initially true.
 */
package com.symbol.mxmf.csp.personaldictionary;

public class MXDebug {
	/**
	 * Not final, so code in this package can reassign them.
	 */
	static boolean D = true; // Debug
	static boolean I = true; // Info
	static boolean E = true; // Error
}
