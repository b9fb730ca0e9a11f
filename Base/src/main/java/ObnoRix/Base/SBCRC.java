package ObnoRix.Base;

/**
 * CRC-32 (ISO 3309, the polynomial of ZIP, gzip and PNG). crc32 with a start value runs the bare
 * register, so callers chain calls from 0xFFFFFFFF and invert at the end; crc32 without one gives
 * the finished checksum of the bytes.
 */
public final class SBCRC {
	/** The byte-wise table of the reflected polynomial 0xEDB88320. */
	public static final int[] CRC32Table = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			CRC32Table[n] = c;
		}
	}

	/** Runs the register Crc over Size bytes of Buffer from Index and returns the new register. */
	public static final int crc32(byte[] Buffer, int Index, int Size, int Crc) {
		for (int i = 0; i < Size; i++)
			Crc = CRC32Table[(Crc ^ Buffer[Index + i]) & 0xff] ^ (Crc >>> 8);
		return Crc;
	}

	/** The CRC-32 of Size bytes of Buffer from Index. */
	public static final int crc32(byte[] Buffer, int Index, int Size) {
		return ~crc32(Buffer, Index, Size, 0xFFFFFFFF);
	}
}
