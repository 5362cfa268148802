/*
 * Package-private checked exception whose mutable readCount field lets the thrower report how far
 * the failed read got.
 */
package com.starmicronics.stario;

/**
 * Raised by TCPPort.readAbsBlock when a status block is incomplete; readCount holds the bytes of
 * the last read.
 */
class NoReturnException extends Exception {
	private static final long serialVersionUID = 1L;

	int readCount;

	NoReturnException(String message) {
		super(message);
	}
}
