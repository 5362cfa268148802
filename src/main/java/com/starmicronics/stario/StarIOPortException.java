/*
 * Public checked exception carrying only a message; callers and tests rely on the exact message
 * text to tell failures apart.
 */
package com.starmicronics.stario;

/**
 * Thrown when a port cannot be found, opened, read, written or released, and by
 * searchPrinter("StarIOVer:"), whose message holds the version.
 */
public class StarIOPortException extends Exception {
	private static final long serialVersionUID = 1L;

	public StarIOPortException(String message) {
		super(message);
	}
}
