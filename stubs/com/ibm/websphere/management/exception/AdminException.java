/*
 * Stand-in for WebSphere's admin and mapping API, which no registry serves.
 */
package com.ibm.websphere.management.exception;

public class AdminException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdminException(String message) {
		super(message);
	}
}
