/*
 * Checked exception with an optional detail message and no other state.
 */
package org.prirerel.billing;

public class MapException extends Exception {
	private static final long serialVersionUID = 1L;

	public MapException() {
	}

	public MapException(String detailMessage) {
		super(detailMessage);
	}

}
