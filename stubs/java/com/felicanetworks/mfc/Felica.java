/*
 * Stand-in for the FeliCa SDK, for building and hosting this app on this machine (no machine here
 * has a FeliCa chip). Only what NfcWrapper's FeliCa mode calls is here, plus the two entry points
 * a host uses to play the phone: setChipPresent and touch.
 */
package com.felicanetworks.mfc;

/**
 * The phone's FeliCa chip. The chip has no tag of its own: while it polls, a host hands it a
 * Target with touch(Target), and the chip then reads and writes that target's 16-byte blocks.
 *
 * Host use: setChipPresent(true) before the app checks the chip (the default is absent); once the
 * app polls, touch(target) presents a tag image. The app's polling listener is called on the
 * thread that calls touch.
 */
public final class Felica {
	/**
	 * A tag that the host touches to the chip, as 16-byte blocks by block number.
	 */
	public interface Target {
		/**
		 * Read one block
		 *
		 * @param block The block number
		 * @return The 16 bytes of the block, or null if the tag has no such block
		 */
		byte[] readBlock(int block);

		/**
		 * Write one block
		 *
		 * @param block The block number
		 * @param data The 16 bytes to write
		 * @return false if the tag has no such block or the block cannot be written
		 */
		boolean writeBlock(int block, byte[] data);
	}

	/**
	 * Told when polling catches a target.
	 */
	public interface PollingListener {
		/**
		 * A target was caught; polling has ended and the target can be read and written.
		 */
		void onTargetCaught();
	}

	/**
	 * Bytes in one block
	 */
	private static final int BLOCK_SIZE = 16;

	/**
	 * Whether the phone has the chip (set by the host)
	 */
	private static boolean sChipPresent = false;

	/**
	 * The listener while polling, otherwise null
	 */
	private static PollingListener sPollingListener = null;

	/**
	 * The caught target, or null
	 */
	private static Target sTarget = null;

	private Felica() {
	}

	/**
	 * Host: say whether the phone has the chip. The default is absent.
	 *
	 * @param present true if the chip is present
	 */
	public static synchronized void setChipPresent(final boolean present) {
		sChipPresent = present;
	}

	/**
	 * Host: touch a tag to the phone. It is caught only while the chip is present and polling;
	 * polling then ends and the polling listener is called on this thread.
	 *
	 * @param target The tag
	 * @return true if the chip caught it, false if the touch went unnoticed
	 */
	public static boolean touch(final Target target) {
		PollingListener listener;
		synchronized (Felica.class) {
			if (!sChipPresent || sPollingListener == null || target == null) {
				return false;
			}
			listener = sPollingListener;
			sPollingListener = null;
			sTarget = target;
		}
		listener.onTargetCaught();
		return true;
	}

	/**
	 * Whether the chip can be used
	 *
	 * @return true if the chip is present
	 */
	public static synchronized boolean isChipPresent() {
		return sChipPresent;
	}

	/**
	 * Start polling for a target. A target caught earlier is released; a listener already
	 * polling is replaced.
	 *
	 * @param listener Told when a target is caught
	 * @throws FelicaException ID_NOT_AVAILABLE_ERROR if the chip is absent
	 */
	public static synchronized void startPolling(final PollingListener listener) throws FelicaException {
		if (!sChipPresent) {
			throw new FelicaException(FelicaException.ID_NOT_AVAILABLE_ERROR, FelicaException.TYPE_CHIP_ABSENT);
		}
		sTarget = null;
		sPollingListener = listener;
	}

	/**
	 * Stop polling if it is running and release the caught target.
	 */
	public static synchronized void close() {
		sPollingListener = null;
		sTarget = null;
	}

	/**
	 * Read one block of the caught target
	 *
	 * @param block The block number
	 * @return The 16 bytes of the block
	 * @throws FelicaException ID_IO_ERROR if no target is caught or it has no such block
	 */
	public static synchronized byte[] readBlock(final int block) throws FelicaException {
		byte[] data = target().readBlock(block);
		if (data == null || data.length != BLOCK_SIZE) {
			throw new FelicaException(FelicaException.ID_IO_ERROR, FelicaException.TYPE_BLOCK_ERROR);
		}
		return data;
	}

	/**
	 * Write one block of the caught target
	 *
	 * @param block The block number
	 * @param data The 16 bytes to write
	 * @throws FelicaException ID_IO_ERROR if no target is caught or it refuses the block
	 */
	public static synchronized void writeBlock(final int block, final byte[] data) throws FelicaException {
		if (data == null || data.length != BLOCK_SIZE || !target().writeBlock(block, data)) {
			throw new FelicaException(FelicaException.ID_IO_ERROR, FelicaException.TYPE_BLOCK_ERROR);
		}
	}

	/**
	 * The caught target
	 *
	 * @return The target
	 * @throws FelicaException ID_IO_ERROR if no target is caught
	 */
	private static Target target() throws FelicaException {
		if (sTarget == null) {
			throw new FelicaException(FelicaException.ID_IO_ERROR, FelicaException.TYPE_NO_TARGET);
		}
		return sTarget;
	}
}
