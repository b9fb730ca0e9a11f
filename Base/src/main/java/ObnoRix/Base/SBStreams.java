package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Helpers for reading, writing and positioning streams.
 */
public class SBStreams
{
	/**
	 * Copies Count bytes of Source, from Offset on, to Dest at its position; stops early at the
	 * end of Source. Source is left after the copied bytes, or where it was if PreservePosition.
	 */
	public static void copyStream(TElStream Source, TElStream Dest, long Offset, long Count, boolean PreservePosition)
	{
		long OldPos = Source.getPosition();
		byte[] Buffer = new byte[(int)Math.max(1, Math.min(Count, 65536))];
		Source.setPosition(Offset);
		while (Count > 0)
		{
			int Read = Source.read(Buffer, 0, (int)Math.min(Count, Buffer.length));
			if (Read <= 0)
				break;
			Dest.write(Buffer, 0, Read);
			Count -= Read;
		}
		if (PreservePosition)
			Source.setPosition(OldPos);
	}

	/**
	 * Copies Count bytes of Source, from its position on, to Dest.
	 */
	public static void copyStream(TElStream Source, TElStream Dest, long Count)
	{
		copyStream(Source, Dest, Source.getPosition(), Count, false);
	}

	public static long streamPosition(TElStream Stream)
	{
		return Stream.getPosition();
	}

	public static void setStreamPosition(TElStream Stream, long Pos)
	{
		Stream.setPosition(Pos);
	}

	public static void streamSetPosition(TElStream Stream, long Pos)
	{
		Stream.setPosition(Pos);
	}

	public static void streamRewind(TElStream Stream)
	{
		Stream.setPosition(0);
	}

	public static void streamSkip(TElStream Stream, int Count)
	{
		Stream.seek(Count, TSBSeekOrigin.soFromCurrent);
	}

	public static long streamSize(TElStream Stream)
	{
		return Stream.getLength();
	}

	/**
	 * Empties the stream.
	 */
	public static void streamClear(TElStream Stream)
	{
		Stream.setLength(0);
		Stream.setPosition(0);
	}

	/**
	 * Reads Count bytes, or up to the end, into Buffer[0] from Offset on, making Buffer[0] long
	 * enough; returns how many were read.
	 */
	public static int streamRead(TElStream Stream, byte[][] Buffer, int Offset, int Count)
	{
		if (Buffer[0] == null)
			Buffer[0] = new byte[Offset + Count];
		else if (Buffer[0].length < Offset + Count)
			Buffer[0] = Arrays.copyOf(Buffer[0], Offset + Count);
		int result = 0;
		while (result < Count)
		{
			int Read = Stream.read(Buffer[0], Offset + result, Count - result);
			if (Read <= 0)
				break;
			result += Read;
		}
		return result;
	}

	/**
	 * The whole content of the stream, read from its start.
	 */
	public static byte[] streamReadAll(TElStream Stream)
	{
		Stream.setPosition(0);
		byte[][] Buffer = new byte[1][];
		int Read = streamRead(Stream, Buffer, 0, (int)Stream.getLength());
		return Read == Buffer[0].length ? Buffer[0] : Arrays.copyOf(Buffer[0], Read);
	}

	public static void streamWrite(TElStream Stream, byte[] Buffer)
	{
		if (Buffer != null)
			Stream.write(Buffer, 0, Buffer.length);
	}

	public static void streamWrite(TElStream Stream, byte[] Buffer, int Offset, int Count)
	{
		Stream.write(Buffer, Offset, Count);
	}

	/**
	 * Writes S in UTF-8 and a CRLF.
	 */
	public static void streamWriteLn(TElStream Stream, String S)
	{
		streamWrite(Stream, ((S == null ? "" : S) + "\r\n").getBytes(StandardCharsets.UTF_8));
	}
}
