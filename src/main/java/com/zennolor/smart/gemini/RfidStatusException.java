package com.zennolor.smart.gemini;

/**
 * Checked exception that carries an integer status code and no message, so getMessage returns
 * null.
 */
public class RfidStatusException extends Exception {
	/**
	 * Status Code Values
	 */
	private int mStatusCode;

	/**
	 * Constructor
	 *
	 * @param statusCode The Status Code
	 */
	public RfidStatusException(final int statusCode) {
		this.mStatusCode = statusCode;
	}

	/**
	 * Get the Status Code
	 *
	 * @return The Status Code
	 */
	public int getStatusCode() {
		return this.mStatusCode;
	}

	/**
	 * Keep this fixed so serialized instances stay readable.
	 */
	private static final long serialVersionUID = -5594079668353258849L;
}
