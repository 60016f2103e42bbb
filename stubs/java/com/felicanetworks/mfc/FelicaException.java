/*
 * Stand-in for the FeliCa SDK, for building and hosting this app on this machine (no machine here
 * has a FeliCa chip). Only what NfcWrapper and SmartGemini use is here.
 */
package com.felicanetworks.mfc;

/**
 * Checked exception thrown by the FeliCa chip stand-in (Felica). It carries an error ID and a
 * type that details it, and no message, so getMessage returns null.
 */
public class FelicaException extends Exception {
	/**
	 * ID: the chip is absent, so it cannot poll
	 */
	public static final int ID_NOT_AVAILABLE_ERROR = 1;

	/**
	 * ID: I/O error: no caught target, or the target refused a block
	 */
	public static final int ID_IO_ERROR = 3;

	/**
	 * Type: the chip is absent
	 */
	public static final int TYPE_CHIP_ABSENT = 1;

	/**
	 * Type: no target has been caught, or it has been released
	 */
	public static final int TYPE_NO_TARGET = 2;

	/**
	 * Type: the target has no such block, or the block cannot be written
	 */
	public static final int TYPE_BLOCK_ERROR = 3;

	/**
	 * Error ID
	 */
	private int mId;

	/**
	 * Error type
	 */
	private int mType;

	/**
	 * Constructor
	 *
	 * @param id The error ID
	 * @param type The error type
	 */
	public FelicaException(final int id, final int type) {
		this.mId = id;
		this.mType = type;
	}

	/**
	 * Get the error ID
	 *
	 * @return The error ID
	 */
	public int getID() {
		return this.mId;
	}

	/**
	 * Get the error type
	 *
	 * @return The error type
	 */
	public int getType() {
		return this.mType;
	}

	/**
	 * Keep this fixed so serialized instances stay readable.
	 */
	private static final long serialVersionUID = 4385163701956225530L;
}
