/*
 * Sets up the NIO-based charset for little-endian UTF-16 named utf-16, with the FF FE byte order
 * mark.
 */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

/**
 * UTF-16, little endian.
 */
public class TPlUTF16 extends SBChSConv.TPlNIOCharset
{
	public TPlUTF16()
	{
		this("utf-16");
	}

	TPlUTF16(String Name)
	{
		super(Name, StandardCharsets.UTF_16LE, new byte[] {(byte) 0xFF, (byte) 0xFE});
	}
}
