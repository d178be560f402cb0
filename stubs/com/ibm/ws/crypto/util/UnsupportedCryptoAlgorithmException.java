// Stand-in for the application server's class of this name, which is not served by a registry.
package com.ibm.ws.crypto.util;

/**
 * Signals a password encoding that is not known.
 */
public class UnsupportedCryptoAlgorithmException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedCryptoAlgorithmException(String message) {
		super(message);
	}

}
