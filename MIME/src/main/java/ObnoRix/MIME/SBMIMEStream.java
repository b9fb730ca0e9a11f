package ObnoRix.MIME;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.AnsistringClass;

/**
 * Static helpers for moving bytes between TElStream instances and strings. Byte counts are
 * measured from the change in the destination's position, not taken from the requested count.
 */
final public class SBMIMEStream
{
	public final static String 
			rsStreamReadError = "Stream read error",
			rsCannotOpenFile = "Cannot open file \"%s\"";
	final static String rsCannotCreateFile = "Cannot create file \"%s\"";
	final static String rsStreamWriteError = "Stream write error";
	/**
	 * Chunk size in bytes for stream-to-stream copies and for scanning lines.
	 */
	final static short cMemoryDelta = 8192;


	/** 
	 * Writes the contents of a string to a stream.  
	 * @param S Source string. 
	 * @param Stream Destination stream. 
	 * @param LPos Starting position in the source string. 
	 * @param Count Number of elements to write; can be -1 to write all contents. 
	 * @return Number of bytes written. 
	 */
	public final static long writeStringToStream(byte[]  S, TElStream Stream, long LPos, long Count)
	{
		long Result;
		byte[]  B1 = new byte[0];
		long Len;

		Result = 0;
		// A null array is treated as empty, so nothing is written.
		Len = S != null ? S.length : 0;

		if (Len == 0 || Stream == null || Count == 0 || LPos < 0)
		{
			return Result;
		}

		// LPos is zero-based here. A negative Count, or one that runs past the end, is clamped to
		// the rest of the array. For example, Len 10, LPos 4, Count 20 gives Count 6, which is
		// bytes 4..9.
		if (Count >= 0)
		{
			if (LPos + Count > Len)
			{
				Count = Len - LPos;
			}
		}
		else
		{
			Count = Len - LPos;
		}

		B1 = SBStrUtils.sbCopy( S, ((int)LPos), ((int)(int)(Count)));
		// Len now holds the start position so that the result is the distance the stream actually
		// moved.
		Len = Stream.getPosition();
		Stream.write(B1, 0, ((int)Count));
		byte [][]refB1 = new byte [][]{B1}; 
		SBUtils.releaseArray(refB1);
		B1 = refB1[0];
		Result = Stream.getPosition() - Len;
		return Result;

	}



	/** 
	 * Writes the contents of a string to a stream.  
	 * @param S Source string. 
	 * @param Stream Destination stream. 
	 * @param LPos Starting position in the source string; should be greater than 
	 *  0. 
	 * @param Count Number of elements to write; can be -1 to write all contents. 
	 * @return Number of bytes written. 
	 */
	public final static long writeStringToStream(AnsistringClass S, TElStream Stream, long LPos, long Count)
	{
		long Result;
		byte[]  B1 = new byte[0];
		long Len;

		Result = 0;
		Len = S == null ? 0 : S.length();

		// LPos is one-based in this overload, so values below 1 write nothing.
		if (Len == 0 || Stream == null || Count == 0 || LPos < 1)
		{
			return Result;
		}

		// For example, Len 10, LPos 4, Count -1 gives Count 7, which is characters 4..10.
		if (Count >= 0)
		{
			if (LPos + Count - 1 > Len)
			{
				Count = Len - LPos + 1;
			}
		}
		else
		{
			Count = Len - LPos + 1;
		}

		B1 = SBStrUtils.bytesOfEx(S, LPos, Count);
		Len = Stream.getPosition();
		Stream.write(B1, 0, ((int)Count));
		byte [][]refB1 = new byte [][]{B1}; 
		SBUtils.releaseArray(refB1);
		B1 = refB1[0];
		Result = Stream.getPosition() - Len;
		return Result;

	}



	/** 
	 * Writes the contents of a wide string to a stream.  
	 * @param S Source string. 
	 * @param Stream Destination stream. 
	 * @return Number of bytes written. 
	 */
	public final static long writeWideStringToStream(String S, TElStream Stream)
	{
		long Result;
		byte[]  B1 = new byte[0];

		Result = 0;

		// A null or empty string writes nothing and returns 0.
		if ((S == null ? 0 : S.length()) == 0 || Stream == null)
		{
			return Result;
		}

		B1 = SBUtils.bytesOfString(S);
		Result = Stream.getPosition();
		Stream.write(B1, 0, B1 != null ? B1.length : 0);
		Result = Stream.getPosition() - Result;
		return Result;

	}



	/** 
	 * Copies a number of bytes from the source stream to the destination one. 
	 * This method can be used to simplify copying to/from streams. 
	 * @param Source Source stream to read the data from. 
	 * @param Dest Destination stream to read the data to. 
	 * @param Count Amount of data to copy; set it to a negative value to copy a whole stream. 
	 * @return Number of bytes copied. 
	 */
	public final static long writeStreamToStream(TElStream Source, TElStream Dest, long Count)
	{
		long Result;
		byte[]  Buff = new byte[0];
		long iReadCount;
		long iReadedCount;
		long iWrittenCount;

		Result = 0;

		if (Source == null || Dest == null)
		{
			return Result;
		}

		// iWrittenCount briefly holds the source length. An empty source, or one already at its
		// end, copies nothing.
		iWrittenCount = Source.getLength();

		if (iWrittenCount == 0 || iWrittenCount - Source.getPosition() == 0)
		{
			return Result;
		}

		// A negative Count means no limit, so the loop ends only on a short or empty read.
		if (Count < 0)
		{
			Count = Long.MAX_VALUE;
		}

		byte [][]refBuff = new byte [][]{Buff}; 
		SBUtils.setLength(refBuff, cMemoryDelta);
		Buff = refBuff[0];

		while (Count > Result)
		{
			// Each pass reads at most cMemoryDelta bytes. For example, Count 20000 reads 8192,
			// 8192, then 3616.
			iReadCount = Count - Result;

			if (iReadCount > cMemoryDelta)
			{
				iReadCount = cMemoryDelta;
			}

			iReadedCount = Source.read(Buff, 0, ((int)iReadCount));

			if (iReadedCount == 0)
			{
				break;
			}

			iWrittenCount = Dest.getPosition();
			Dest.write(Buff, 0, ((int)iReadedCount));
			// Counts the bytes the destination accepted, which may differ from the bytes read.
			iWrittenCount = Dest.getPosition() - iWrittenCount;
			Result += iWrittenCount;

			// A read shorter than requested means the source is exhausted, so no further read is
			// attempted.
			if (iReadCount > iReadedCount)
			{
				break;
			}

		}

		byte [][]refBuff2 = new byte [][]{Buff}; 
		SBUtils.releaseArray(refBuff2);
		Buff = refBuff2[0];

		return Result;

	}



	/** 
	 * Tries to read a single line from stream beginning at current position
	 * up to the MaxLineLength position. If found, the line is copied to the current
	 * position of Dest. If found, Source is positioned on the line end.
	 * The line is produced by only filtering CR and CR+LF, no other comparison
	 * takes place.
	 * iLineLength contains line length which has been found, if function returns
	 * -1 then line wasn't found in MaxLineLength boundaries until the line end. 
	 * @param MaxLineLength Do not set MaxLineLength to 0 
	 * @return True if the string was found, otherwise false. 
	 */
	public final static boolean readLineFromStream(TElStream Source, TElStream smDest, int[] iLineLength, int MaxLineLength, boolean bReadLongLine, boolean bSeekLongToEOL)
	{
		boolean Result;
		int iMemoryDelta;
		int iLFOffset;
		byte[]  B1 = new byte[1];
		AnsistringClass Buff;
		byte[]  Tmp = new byte[0];
		int iBufSize;
		int iStringLen;
		int iResultLen;
		long iSrcPosSave;
		long iSrcPos;
		long iSrcSize;
		boolean bIsCR;
		boolean bTwoSeekLongToEOL;

		Result = false;
		Buff = null;
		// Stays -1 unless a line is returned.
		iLineLength[0] = -1;

		iResultLen = 0;

		if (Source == null)
		{
			return Result;
		}

		// A zero limit skips the current line and returns that call's result. The length is
		// written to a temporary array, so iLineLength[0] stays -1.
		if (MaxLineLength == 0)
		{
			// skip the current line without a length limit
			return readLineFromStream(Source, null, new int[] {iResultLen}, -1, false, false);
		}

		if (MaxLineLength < 0)
		{
			MaxLineLength = Integer.MAX_VALUE;
		}

		// The size is found by seeking to the end, so the original position must be restored
		// before reading.
		iSrcPosSave = Source.getPosition();
		iSrcSize = seekStreamToEnd(Source);
		Source.setPosition(iSrcPosSave);

		if (iSrcSize == iSrcPosSave)
		{
			return Result;
		}

		iSrcPos = iSrcPosSave;
		iMemoryDelta = cMemoryDelta;

		// The chunk size is the smallest of 8192, MaxLineLength and the bytes left in the stream.
		if (MaxLineLength < iMemoryDelta)
		{
			iMemoryDelta = MaxLineLength;
		}

		iBufSize = ((int)(iSrcSize - iSrcPosSave));

		if (iBufSize < iMemoryDelta)
		{
			iMemoryDelta = iBufSize;
		}

		AnsistringClass []refBuff = new AnsistringClass []{Buff}; 
		SBUtils.setLength(refBuff, iMemoryDelta);
		Buff = refBuff[0];
		bIsCR = false;
		iLFOffset = 0;
		iResultLen = 0;
		bTwoSeekLongToEOL = false;

		// Scans chunk by chunk for CR. Reaching the end of the stream without a CR still yields a
		// line.
		while (!bIsCR && iSrcSize > iSrcPos)
		{
			iBufSize = ((int)(iSrcSize - iSrcPos));

			if (iMemoryDelta < iBufSize)
			{
				iBufSize = iMemoryDelta;
			}

			byte [][]refTmp = new byte [][]{Tmp}; 
			SBUtils.setLength(refTmp, Buff == null ? 0 : Buff.length());
			Tmp = refTmp[0];
			Source.read(Tmp, 0, iBufSize);
			AnsistringClass []refBuff2 = new AnsistringClass []{Buff}; 
			SBUtils.sbMove(Tmp, 0, refBuff2, 0, Tmp != null ? Tmp.length : 0);
			Buff = refBuff2[0];
			// When a CR is found, iStringLen is its offset in the chunk, that is, the number of
			// this chunk's bytes that belong to the line.
			iStringLen = SBStrUtils.posExSafe(AnsistringClass.CreateFromLiteralStringBytes("\r", ((short)0)), Buff, 1, iBufSize) - 1;

			if (iStringLen < 0)
			{
				bIsCR = false;
			}
			else
			{
				bIsCR = true;
			}

			// Without a CR, the whole chunk belongs to the line.
			if (!bIsCR)
			{
				iSrcPos = iSrcPos + iBufSize;
				iStringLen = iBufSize;
			}
			else
			{
				iSrcPos = iSrcPos + iStringLen;
			}

			// Over the limit, the line is cut at exactly MaxLineLength and iSrcPos is moved back
			// to the cut. For example, with limit 100, the first chunk adds 100 bytes and the
			// second exceeds the limit, so iStringLen becomes 0 and iSrcPos points to byte 100.
			if (iResultLen + iStringLen > MaxLineLength)
			{
				// Returns false without restoring the source position.
				if (!bReadLongLine)
				{
					return Result;
				}

				iSrcPos = iSrcPos - iStringLen;
				iStringLen = MaxLineLength - iResultLen;
				bIsCR = true;
				iSrcPos = iSrcPos + iStringLen;

				if (bSeekLongToEOL)
				{
					bTwoSeekLongToEOL = true;
				}

			}
			else
			{
				if (bIsCR)
				{
					// A CR alone is skipped as 1 byte; CR followed by LF is skipped as 2.
					iLFOffset = 1;

					// The CR is the last byte of the chunk, so the next byte is peeked from the
					// stream. iBufSize only confirms that a byte was actually read before EOF.
					if (iStringLen + 2 > iBufSize)
					{
						iBufSize = ((int)Source.getPosition());
						Source.read(B1, 0, 1);
						iBufSize = ((int)(Source.getPosition() - iBufSize));

						if (iBufSize == 1)
						{
							if ((((short)((B1[0] & 0xFF) & 0xFF))) == 10)
							{
								iLFOffset = 2;
							}
						}

					}
					else
					{
						if ((((short)((Buff.charAt(iStringLen + 1) & 0xFF)))) == 10)
						{
							iLFOffset = 2;
						}
					}

				}
			}

			iResultLen += iStringLen;
		}

		AnsistringClass []refBuff3 = new AnsistringClass []{Buff}; 
		SBUtils.releaseString(refBuff3);
		Buff = refBuff3[0];
		// A zero-length line, with the CR first, still counts as found.
		Result = true;

		if (smDest != null)
		{
			// The scan moved past the line, so the source is rewound to copy exactly iResultLen
			// bytes.
			Source.setPosition(iSrcPosSave);
			writeStreamToStream(Source, smDest, iResultLen);
		}

		iLineLength[0] = iResultLen;

		// The source ends up after the CR or CR LF, or at the cut point of a truncated line. With
		// bSeekLongToEOL it is moved instead to the end of the truncated line.
		if (!bTwoSeekLongToEOL)
		{
			Source.setPosition(iSrcPos + iLFOffset);
		}
		else
		{
			readLineFromStream(Source, null, new int[] {iResultLen}, -1, false, false);
		}

		return Result;

	}



	/** 
	 * Tries to read the current line (until MaxLineLength expires). 
	 * @return True if the line was successfully read; false otherwise. 
	 */
	public final static boolean readLineFromStream(TElStream Source, AnsistringClass[] sDest, int MaxLineLength, boolean bReadLongLine, boolean bSeekLongToEOL)
	{
		boolean Result;
		TAnsiStringMIMEStream smDest;
		int iLineLength;

		Result = true;
		iLineLength = 0;
		smDest = new TAnsiStringMIMEStream();
		try
		{
			// The line length is not needed here and goes to a temporary array.
			Result = readLineFromStream(Source, smDest, new int[] {iLineLength}, MaxLineLength, bReadLongLine, bSeekLongToEOL);

			if (!Result)
			{
				sDest[0] = SBUtils.emptyAnsiString();
			}
			else
			{
				sDest[0] = smDest.getAnsiData();
			}

		}
		finally
		{
			// Runs in finally so the temporary stream is freed even if reading throws.
			TElStream [] refSmDest = new TElStream[] {smDest}; 
			SBUtils.freeAndNil( refSmDest );
			smDest = ((TAnsiStringMIMEStream)refSmDest[0]);
		}
		return Result;

	}



	/**
	 * Leaves the stream at its end and returns that position, which equals the size. Returns -1
	 * for null.
	 */
	public final static long seekStreamToEnd(TElStream Stream)
	{
		long Result;
		Result = 0;

		if (Stream != null)
		{
			Result = Stream.seek(0, TSBSeekOrigin.soFromEnd);
		}
		else
		{
			Result = -1;
		}

		return Result;

	}



	/**
	 * Replaces Buffer[0] only when all Count bytes were read; otherwise throws.
	 */
	public final static void readBuffer(TElStream Stream, AnsistringClass[] Buffer, int Count)
	{
		byte[]  Tmp = new byte[0];

		byte [][]refTmp = new byte [][]{Tmp}; 
		SBUtils.setLength(refTmp, Count);
		Tmp = refTmp[0];

		if ((Stream.read(Tmp, 0, Count)) == Count)
		{
			AnsistringClass []refBuffer = new AnsistringClass []{Buffer[0]}; 
			SBUtils.sbMove(Tmp, 0, refBuffer, 0, Count);
			Buffer[0] = refBuffer[0];
		}
		else
		{
			throw new ElStreamException(rsStreamReadError);
		}

	}



	public final static void readBuffer(TElStream Stream, byte[]  Buffer, int Offset, int Count)
	{
		// A Count of 0 or less reads nothing and does not throw.
		if (Count > 0)
		{
			if ((Stream.read(Buffer, Offset, Count)) != Count)
			{
				throw new ElStreamException(rsStreamReadError);
			}
		}

	}



	public final static void readBuffer(TElStream Stream, byte[]  Buffer, int Count)
	{
		readBuffer(Stream, Buffer, 0, Count);
	}



	/**
	 * Returns the number of bytes actually read. A Count of 0 or less reads nothing.
	 */
	public final static int readAnsi(TElStream Stream, AnsistringClass[] Buffer, int Count)
	{
		int Result;
		byte[]  Tmp = new byte[0];

		Result = 0;

		byte [][]refTmp = new byte [][]{Tmp}; 
		SBUtils.setLength(refTmp, Count);
		Tmp = refTmp[0];

		if (Count <= 0)
		{
			Result = 0;
		}
		else
		{
			Result = (Stream.read(Tmp, 0, Count));
			AnsistringClass []refBuffer = new AnsistringClass []{Buffer[0]}; 
			SBUtils.sbMove(Tmp, 0, refBuffer, 0, Count);
			Buffer[0] = refBuffer[0];
		}

		return Result;

	}



	public final static void writeBuffer(TElStream Stream, byte[]  Buffer, int Offset, int Count)
	{
		long iCount;
		iCount = 0;

		// Unlike readBuffer, a Count of 0 or less throws. Success means the position advanced by
		// exactly Count.
		if (Count > 0)
		{
			iCount = Stream.getPosition();
			Stream.write(Buffer, Offset, Count);
			iCount = Stream.getPosition() - iCount;

			if (Count != iCount)
			{
				throw new ElStreamException(rsStreamWriteError);
			}

		}
		else
		{
			throw new ElStreamException(rsStreamWriteError);
		}

	}



	public final static void writeBuffer(TElStream Stream, byte[]  Buffer, int Count)
	{
		writeBuffer(Stream, Buffer, 0, Count);
	}



}
