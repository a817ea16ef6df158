/*
 * Server status values whose toString returns the label text; the numeric code is stored but read
 * nowhere in this enum.
 */
package org.prirerel.smartmapsoffline.data;

/**
 * Status code from server
 *
 */
public enum ServerStatus {
	OK ("OK", 0), NOT_FOUND ("NOT_FOUND", 1), NO_LONGER_AVAILABLE("NO_LONGER_AVAILABLE", 2), INVALID("INVALID", 3);
	private String label;
	@SuppressWarnings("unused")
	private int code;

	ServerStatus(String label, int code) {
		this.label = label;
		this.code = code;
	}

	@Override
	public String toString() {
		return label;
	}
}
