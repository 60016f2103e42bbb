/*
 * Stand-in for a speaker's NFC/FeliCa tag, for hosting this app on this machine (nothing here can
 * touch a real tag). It holds a tag image, a file of 16-byte blocks whose byte offset is the
 * block's address, and answers what the app sends: in NFC mode the FeliCa Read and Write Without
 * Encryption command frames that reach it through the host's android.nfc tag (see Touch), in
 * FeliCa mode the block reads and writes of the FeliCa SDK stand-in (Felica.Target).
 */
package host.nfc;

import com.felicanetworks.mfc.Felica;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A FeliCa tag with one service, 0x0009 (read/write without encryption). Its blocks are those of
 * the image file (a short last block is zero-filled) plus block 0x400 (address 0x4000), through
 * which the speaker's chip takes the app's writes: it is always there, zero until written. Reading
 * or writing any other block fails with status flag 2 = 0xA8 (illegal block number).
 */
public class TagImage implements Felica.Target {
	/**
	 * The tag's IDm, which every command and response carries
	 */
	public static final byte[] IDM = { 0x01, 0x2E, 0x4C, 0x5A, 0x11, 0x22, 0x33, 0x44 };

	private static final int BLOCK_SIZE = 16;
	private static final int TUNNEL_BLOCK = 0x400;
	private static final int SERVICE_CODE = 0x0009;
	private static final int COMMAND_READ = 0x06;
	private static final int COMMAND_WRITE = 0x08;
	private static final int ERROR_SERVICE = 0xA6;
	private static final int ERROR_BLOCK = 0xA8;

	/**
	 * Blocks by block number
	 */
	private final Map<Integer, byte[]> mBlocks = new HashMap<Integer, byte[]>();

	/**
	 * Load a tag image
	 *
	 * @param file The file of 16-byte blocks; byte offset = address
	 * @throws IOException The file cannot be read
	 */
	public TagImage(final File file) throws IOException {
		byte[] image = Files.readAllBytes(file.toPath());
		for (int addr = 0; addr < image.length; addr += BLOCK_SIZE) {
			this.mBlocks.put(addr / BLOCK_SIZE, Arrays.copyOfRange(image, addr, addr + BLOCK_SIZE));
		}
		if (!this.mBlocks.containsKey(TUNNEL_BLOCK)) {
			this.mBlocks.put(TUNNEL_BLOCK, new byte[BLOCK_SIZE]);
		}
	}

	@Override
	public synchronized byte[] readBlock(final int block) {
		byte[] data = this.mBlocks.get(block);
		return (data == null) ? null : data.clone();
	}

	@Override
	public synchronized boolean writeBlock(final int block, final byte[] data) {
		if (!this.mBlocks.containsKey(block)) {
			return false;
		}
		this.mBlocks.put(block, data.clone());
		return true;
	}

	/**
	 * Answer a command frame as the tag does over the air: Read Without Encryption (0x06) and
	 * Write Without Encryption (0x08) for this tag's IDm, with 2- or 3-byte block list elements.
	 *
	 * @param command The frame, its length byte first
	 * @return The response frame, or null when the tag does not answer (another command, another
	 *         IDm, or a frame that does not parse)
	 */
	public synchronized byte[] answer(final byte[] command) {
		if (command.length < 14 || (command[0] & 0xFF) != command.length
				|| (command[1] != COMMAND_READ && command[1] != COMMAND_WRITE)
				|| !Arrays.equals(Arrays.copyOfRange(command, 2, 10), IDM)) {
			return null;
		}
		int services = command[10] & 0xFF;
		int pos = 11 + 2 * services;
		if (services < 1 || pos >= command.length) {
			return null;
		}
		int count = command[pos++] & 0xFF;
		int[] blocks = new int[count];
		int status1 = 0;
		int status2 = 0;
		for (int i = 0; i < count; i++) {
			if (pos + 1 >= command.length) {
				return null;
			}
			int head = command[pos] & 0xFF;
			int order = head & 0x0F;
			if ((head & 0x80) != 0) {
				blocks[i] = command[pos + 1] & 0xFF;
				pos += 2;
			} else {
				if (pos + 2 >= command.length) {
					return null;
				}
				blocks[i] = (command[pos + 1] & 0xFF) | ((command[pos + 2] & 0xFF) << 8);
				pos += 3;
			}
			if (status1 == 0 && (order >= services || (command[11 + 2 * order] & 0xFF
					| (command[12 + 2 * order] & 0xFF) << 8) != SERVICE_CODE)) {
				status1 = i + 1;
				status2 = ERROR_SERVICE;
			} else if (status1 == 0 && !this.mBlocks.containsKey(blocks[i])) {
				status1 = i + 1;
				status2 = ERROR_BLOCK;
			}
		}
		boolean write = command[1] == COMMAND_WRITE;
		if (command.length != pos + (write ? count * BLOCK_SIZE : 0)) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(command[1] + 1);
		out.write(IDM, 0, IDM.length);
		out.write(status1);
		out.write(status2);
		if (status1 == 0 && !write) {
			out.write(count);
		}
		for (int i = 0; status1 == 0 && i < count; i++) {
			if (write) {
				this.mBlocks.put(blocks[i], Arrays.copyOfRange(command, pos + i * BLOCK_SIZE, pos + (i + 1) * BLOCK_SIZE));
			} else {
				out.write(this.mBlocks.get(blocks[i]), 0, BLOCK_SIZE);
			}
		}
		byte[] response = out.toByteArray();
		response[0] = (byte) response.length;
		return response;
	}

	/**
	 * The image of a speaker's tag that passes the app's checks (blocks 0 to 11): scheme text at
	 * 0x0010, check block at 0x0040 (category "SC-0001", map version 0), MAC at 0x00B0.
	 *
	 * @param mac The speaker's Bluetooth MAC, "00:1A:2B:3C:4D:5E"
	 * @param type The type byte at 0x0070 (the app accepts 12 and 13)
	 * @return The image, 0xC0 bytes
	 */
	public static byte[] speakerImage(final String mac, final int type) {
		byte[] image = new byte[0xC0];
		// NDEF Smart Poster header, then the URI (https://) the app compares from the 10th byte
		byte[] scheme = "\u00D1\u0002+Sp\u00D1\u0001'U\u0004audio-tag.example/pss/avc/audio/?ac=00"
				.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(scheme, 0, image, 0x10, scheme.length);
		byte[] check = ("AVC-TAG-HEADER00" + "SC-0001-00000000" + "000000000000000").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(check, 0, image, 0x40, check.length);
		// 0x6F: the check sum of 0x40 to 0x6E (the app computes it and does not compare it)
		for (int i = 0x40; i < 0x6F; i++) {
			image[0x6F] += image[i];
		}
		image[0x70] = (byte) type;
		String[] octets = mac.split(":");
		for (int i = 0; i < 6; i++) {
			image[0xB0 + i] = (byte) Integer.parseInt(octets[i], 16);
		}
		return image;
	}

	/**
	 * Write a speaker's tag image: TagImage FILE MAC [TYPE]
	 *
	 * @param args The file, the MAC ("00:1A:2B:3C:4D:5E") and the type (default 12)
	 * @throws IOException The file cannot be written
	 */
	public static void main(final String[] args) throws IOException {
		OutputStream out = new FileOutputStream(args[0]);
		try {
			out.write(speakerImage(args[1], (args.length > 2) ? Integer.parseInt(args[2]) : 12));
		} finally {
			out.close();
		}
	}
}
