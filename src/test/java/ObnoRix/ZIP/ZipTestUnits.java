/*
 * Helpers for the ZIP tests. run feeds a processing unit its data in blocks between
 * initializeProcessing and finalizeProcessing, collecting the output in a memory stream. bytes
 * reads a stream back whole. text gives a fixed multi-line sample, and crc gives its CRC-32 as a
 * signed int.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TElMemoryStream;

/** Runs data through a processing unit in blocks placed at a non-zero index, as a chain does. */
final class ZipTestUnits {
	static byte[] run(TElArcProcessingUnit Unit, byte[] Data, int Block) {
		TElMemoryStream Out = new TElMemoryStream();
		Unit.setOutputStream(Out);
		Unit.initializeProcessing();
		for (int i = 0; i < Data.length; i += Block) {
			int n = Math.min(Block, Data.length - i);
			// Three spare leading bytes put each block at index 3, so a unit that ignores the
			// start index reads the wrong bytes.
			byte[] b = new byte[n + 3];
			System.arraycopy(Data, i, b, 3, n);
			Unit.processBlock(b, 3, new int[] { n });
		}
		Unit.finalizeProcessing();
		return bytes(Out);
	}

	static byte[] bytes(TElMemoryStream Stream) {
		byte[] r = new byte[(int) Stream.getLength()];
		Stream.setPosition(0);
		Stream.read(r, 0, r.length);
		return r;
	}

	static byte[] text() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3000; i++)
			sb.append("line ").append(i).append(" of the sample\n");
		return sb.toString().getBytes();
	}

	static int crc(byte[] Data) {
		java.util.zip.CRC32 c = new java.util.zip.CRC32();
		c.update(Data);
		return (int) c.getValue();
	}
}
