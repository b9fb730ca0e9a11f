package ObnoRix.HTTPCommon;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import java.io.ByteArrayOutputStream;

/**
 * The chunked transfer coding (RFC 7230 4.1) of a message body: encodeData frames each piece of
 * the body as one chunk (a piece of 0 bytes gives the last chunk), decodeData takes the coded body
 * in pieces of any size and gives back the data, skipping chunk extensions and the trailer.
 */
public class TElHTTPChunkedProcessor extends TSBBaseObject
{
	private static final int stSize = 0;
	private static final int stData = 1;
	private static final int stDataEnd = 2;
	private static final int stTrailer = 3;
	private static final int stDone = 4;

	protected boolean FEncoding;
	protected int FState = stSize;
	protected long FChunkLeft;
	/** The line read so far (chunk size line or trailer line), without its end. */
	protected StringBuilder FLine = new StringBuilder();

	public TElHTTPChunkedProcessor()
	{
		super();
	}

	/** Starts a new body: for coding with Encoding, for decoding without. */
	public void initialize(boolean Encoding)
	{
		FEncoding = Encoding;
		FState = stSize;
		FChunkLeft = 0;
		FLine.setLength(0);
	}

	/** Buffer[StartIndex, StartIndex + Count) as one chunk; Count 0 gives the last chunk (and an empty trailer). */
	public byte[] encodeData(byte[] Buffer, int StartIndex, int Count)
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream(Count + 16);
		byte[] Head = (Integer.toHexString(Count) + "\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		Out.write(Head, 0, Head.length);
		if (Count > 0)
			Out.write(Buffer, StartIndex, Count);
		Out.write('\r');
		Out.write('\n');
		if (Count == 0)
			FState = stDone;
		return Out.toByteArray();
	}

	/**
	 * Decodes Buffer[StartIndex, StartIndex + Count). Gives the data found; Processed[0] is the count
	 * of coded bytes used, which is Count unless the body ended inside the piece (what follows is
	 * the next message's), and EndReached is set once the last chunk and the trailer are read.
	 * Raises EObnoRixError for a chunk size line that isn't hexadecimal.
	 */
	public byte[] decodeData(byte[] Buffer, int StartIndex, int Count, int[] Processed, TSBBoolean EndReached)
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream(Count);
		int i = StartIndex;
		int End = StartIndex + Count;
		while ((i < End) && (FState != stDone))
		{
			switch (FState)
			{
				case stSize:
				case stTrailer:
				{
					byte b = Buffer[i++];
					if (b != '\n')
					{
						if (b != '\r')
							FLine.append((char) (b & 0xFF));
						break;
					}
					String Line = FLine.toString();
					FLine.setLength(0);
					if (FState == stTrailer)
					{
						if (Line.length() == 0)
							FState = stDone;
						break;
					}
					int Ext = Line.indexOf(';');
					String Hex = (Ext < 0 ? Line : Line.substring(0, Ext)).trim();
					try
					{
						FChunkLeft = Long.parseLong(Hex, 16);
					}
					catch (NumberFormatException e)
					{
						throw new EObnoRixError("Invalid chunk size: " + Line);
					}
					if (FChunkLeft < 0)
						throw new EObnoRixError("Invalid chunk size: " + Line);
					FState = FChunkLeft == 0 ? stTrailer : stData;
					break;
				}
				case stData:
				{
					int n = (int) Math.min(FChunkLeft, End - i);
					Out.write(Buffer, i, n);
					i += n;
					FChunkLeft -= n;
					if (FChunkLeft == 0)
						FState = stDataEnd;
					break;
				}
				case stDataEnd:
				{
					// the CRLF after the chunk data
					if (Buffer[i++] == '\n')
						FState = stSize;
					break;
				}
				default:
					break;
			}
		}
		Processed[0] = i - StartIndex;
		EndReached.value = FState == stDone;
		return Out.toByteArray();
	}
}
