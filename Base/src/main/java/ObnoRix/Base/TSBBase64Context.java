package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * State of a base64 encoding or decoding that runs over several calls (SBEncoding.b64...): the
 * input bytes or characters not yet making a whole group, and the line layout of the output.
 */
public class TSBBase64Context extends FpcBaseRecordType {
	/** Encoding: up to two input bytes waiting for a third, high byte first. */
	public int Tail;
	public int TailBytes;
	/** Encoding: characters per line (0: one line), the line ending, and whether the last line gets one too. */
	public int LineLength;
	public int Column;
	public TSBEOLMarker EOLMarker = TSBEOLMarker.emNone;
	public boolean TrailingEOL;
	/** Decoding: up to three 6-bit values waiting for a fourth, and whether padding ended the data. */
	public int Quad;
	public int QuadCount;
	public boolean PadSeen;
	/** Decoding: characters outside the base64 alphabet are skipped instead of failing the decode. */
	public boolean LiberalMode;
}
