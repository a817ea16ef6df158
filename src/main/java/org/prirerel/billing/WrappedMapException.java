/*
 * Checked exception that carries an IabResult; each constructor chains to the last one, which
 * takes its message from that result.
 */
package org.prirerel.billing;

public class WrappedMapException extends Exception {
	IabResult error;
	
	public WrappedMapException(int response, String message) {
		this(new IabResult(response, message));
	}
	public WrappedMapException(int response, String message, Exception e) {
		this(new IabResult(response, message), e);
	}
	public WrappedMapException(IabResult e) {
		this(e, null);
	}
	public WrappedMapException(IabResult e, Exception exception) {
		// A null cause, as passed by the one-argument form, leaves getCause returning null.
		super(e.getMessage(), exception);
		this.error = e;
	}

	public IabResult getError() {
		return this.error;
	}
 
}
