package com.ibm.csm.wlp.tools;

/**
 *
 * Signals the reference to a user that does not exist in the server's registry.
 */
public class NoSuchUserException extends Exception {
	/**
	 * Thrown by addGroupMember when the user is not registered.
	 */
	private static final long serialVersionUID = 1L;

	public NoSuchUserException(String message) {
		super(message);
	}

}
