package ObnoRix.Base;

/**
 * A charset that converts between its bytes and Unicode code points one character at a time.
 * Decoding returns the number of bytes taken and puts the code point in Char[0]: 0 bytes with
 * Char 65533 means no character can be decoded there, and Char 65535 means the bytes taken
 * hold no character. Encoding writes to the buffer given with setBuffer.
 */
public interface IPlCharset
{
	String getName();

	void setBuffer(IPlConvBuffer Buffer);

	/**
	 * Back to the initial state, for a new text.
	 */
	void reset();

	/**
	 * Writes the byte order mark of the charset, if it has one.
	 */
	void writeFileHeader();

	void writeLineBegin();

	/**
	 * Writes the character used for those the charset can't encode.
	 */
	void writeDefaultChar();

	/**
	 * Encodes the code point Char; the number of bytes written, or -1 when the charset can't
	 * encode it (nothing is written then).
	 */
	int convertFromUCS(int Char);

	/**
	 * Decodes the character at the position of Stream, and moves the position past the bytes
	 * taken.
	 */
	int convertToUCS(TElStream Stream, int[] Char);

	/**
	 * Decodes the character at Buf[Offset], of Count bytes at hand; IsLastChunk tells that no
	 * more bytes follow them.
	 */
	int convertBufferToUCS(byte[] Buf, int Offset, int Count, boolean IsLastChunk, int[] Char);

	/**
	 * Writes what the charset still holds back at the end of a text (an open shift sequence).
	 */
	void finish();
}
