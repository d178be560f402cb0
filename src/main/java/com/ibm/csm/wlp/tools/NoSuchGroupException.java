package com.ibm.csm.wlp.tools;

/**
 *
 * Signals the reference to a group that does not exist in the server's registry.
 */
public class NoSuchGroupException extends Exception {
	/**
	 * Thrown by addGroupMember when the named group is absent.
	 */
	private static final long serialVersionUID = 1L;

	public NoSuchGroupException(String message) {
		super(message);
	}

}
