/*
 * Reads and writes 32-bit integers as four little-endian bytes through the virtual stream's
 * byte-level read and write, for sequential table access.
 */
package ObnoRix.Office;

import org.freepascal.rtl.system;

// Sequential stream-based read/write access to compound file tables

public class TElCompoundFileTableStream extends TElCompoundFileVirtualStream {

	public final int read(int []Value) {
		int result = 0;
		byte[] buf;
		buf = new byte[0];
		buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[4], false, true);
		// Returns the underlying read's byte count; Value is passed as a one-element array so the
		// decoded integer can be handed back.
		result = read(buf, 0, 4);
		// Little-endian assembly: bytes 01 02 03 04 produce 0x04030201.
		Value[0] = ((buf[1] & 0xff) << 8) | (buf[0] & 0xff);
		Value[0] = ((buf[2] & 0xff) << 16) | Value[0];
		Value[0] = ((buf[3] & 0xff) << 24) | Value[0];
		return result;
	}

	public final int write(int Value) {
		int result = 0;
		byte[] buf;
		buf = new byte[0];
		buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[4], false, true);
		// Splits Value low byte first, the inverse of read(int[]).
		buf[0] = (byte)(Value & 0xff);
		buf[1] = (byte)((Value >>> 8) & 0xff);
		buf[2] = (byte)((Value >>> 16) & 0xff);
		buf[3] = (byte)((Value >>> 24) & 0xff);
		result = write(buf, 4);		
		return result;
	}

	public TElCompoundFileTableStream(TElCompoundFileStorage Storage) {
		super(Storage);
	}

	public TElCompoundFileTableStream(TElCompoundFileStorage Storage, TElCompoundFileStreamEntry StreamEntry) {
		super(Storage, StreamEntry);
	}

	public TElCompoundFileTableStream() {
		super();
	}
}
