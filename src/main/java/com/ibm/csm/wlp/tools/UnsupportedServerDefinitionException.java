package com.ibm.csm.wlp.tools;

/**
 *
 * Signals that the server.xml lacks a definition that is
 * needed for the requested operation.
 */
public class UnsupportedServerDefinitionException extends Exception {
	/**
	 * Thrown when server.xml lacks the basicRegistry or keyStore element.
	 */
	private static final long serialVersionUID = 1L;

	public UnsupportedServerDefinitionException(String message) {
		super(message);
	}

}
