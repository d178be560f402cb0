// Stand-in for the application server's class of this name, which is not served by a registry.
package com.ibm.websphere.crypto;

/**
 * Signals a password that is already encoded where a clear text one is expected.
 */
public class InvalidPasswordEncodingException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidPasswordEncodingException(String message) {
		super(message);
	}

}
