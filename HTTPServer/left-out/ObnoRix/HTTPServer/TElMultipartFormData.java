/*
 * Parses one part of a multipart/form-data body, its header lines and its content, either from a
 * byte array through parse or from a stream through parseStream. Both paths split the raw header
 * block into entries in FHeaders via splitHeaders. processHeader then reads the CONTENT-TYPE and
 * CONTENT-DISPOSITION entries to set FIsMultipart, FBoundary, FName and FFileName. parse copies
 * the content bytes into FContent, while parseStream only records where the content starts and how
 * long it is, finds its end with findNextBoundary and leaves the stream there. Malformed input
 * raises EElHTTPSServerError.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.HTTPCommon.SBHTTPSCommon;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Holds the results of the latest parse call; the getters expose them and Destroy frees the header
 * list and content.
 */
public class TElMultipartFormData extends TObject
{
	protected byte[] FContent = SBUtils.emptyArray();
	/**
	 * Each entry is NAME=value, with the name trimmed and uppercased, or just the uppercased line
	 * when the line has no colon; processHeader reads it through name(i) and value(i).
	 */
	protected TElStringList FHeaders = new TElStringList();
	protected boolean FIsMultipart = false;
	
	/*  The following is used for parsing via stream and is the position where FContent would begin */
	protected long FContentStartPos;
	/**
	 * Set only by parseStream, and excludes the line break that precedes the next boundary.
	 */
	protected long FContentSize;
	/**
	 * Length of the header line break that readHeaderFromStream found: CRLF or a bare LF.
	 */
	protected int FHeaderDelimLen;
	protected String FName = "";
	protected String FFileName = "";
	/**
	 * Taken from the boundary= parameter of a multipart CONTENT-TYPE header of this part;
	 * otherwise left as it was.
	 */
	protected String FBoundary = "";

	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Returns the absolute stream offset of the first Boundary match at or after the current
	 * position, reading in chunks, and throws when the rest of the stream does not contain it.
	 */
	protected final long findNextBoundary(TElStream Stream, String Boundary)
	{
		long result;
		byte[] byteBoundary = new byte[0];
		byte[] Buffer = new byte[0];
		long LSize;
		int toRead;
		int FoundIndex;
		int BufLen;
		int Carried = 0;

		result = -1;

		byteBoundary = SBUtils.bytesOfString(Boundary);
		// BufLen starts at 512, doubles until it is at least the boundary length, then doubles
		// once more, so a 40-byte boundary gives 1024 and a buffer of 1064 bytes.
		BufLen = 512;
		while ((byteBoundary != null ? byteBoundary.length : 0) > BufLen)		
			BufLen <<= 1;
		
		// the double size to avoid processing the boundary divided between read calls
		BufLen <<= 1;

		// The extra boundary-length tail holds bytes carried over from the previous chunk in front
		// of each new read.
		Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[BufLen + (byteBoundary != null ? byteBoundary.length : 0)], false, true);

		long streamPosition = SBStreams.streamPosition(Stream);
		LSize = SBStreams.streamSize(Stream) - streamPosition;
		toRead = (int) SBUtils.min(LSize, Buffer != null ? Buffer.length : 0);
		byte[][] bufHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(bufHolder, 0);
		byte[][] bufRef = bufHolder;
		bufRef[0] = Buffer;
		SBStreams.streamRead(Stream, bufRef, 0, toRead);
		Buffer = bufRef[0];
		do
		{
			// The buffer offset becomes a stream offset by subtracting the buffered bytes from the
			// stream position: starting at 1000 with toRead 1064 and a match at 20, the position
			// is 2064 and the result is 2064 - 1064 - 0 + 20 = 1020.
			FoundIndex = SBStrUtils.sbPos(byteBoundary, Buffer, 0);
			// A match past toRead lies in stale bytes from an earlier read, so it counts as no
			// match.
			if (FoundIndex < 0 || FoundIndex > toRead)
			{
				// Once the remaining byte count LSize no longer exceeds BufLen, the search has
				// covered the rest of the stream.
				if (BufLen >= LSize)
				{
					throw new EElHTTPSServerError("Error parsing multipart/form-data content.");
				}
				else
				{
					// Copies the last boundary-length bytes, from offset BufLen, to the front so
					// that a boundary split across two reads is matched in the next pass; the new
					// chunk is read right after them.
					SBUtils.sbMove(Buffer, BufLen, Buffer, 0, byteBoundary != null ? byteBoundary.length : 0);
					LSize -= toRead;
					toRead = (int) SBUtils.min(LSize, BufLen);
					byte[][] bufHolder2 = new byte[1][];
					system.fpc_initialize_array_dynarr(bufHolder2, 0);
					byte[][] bufRef2 = bufHolder2;
					bufRef2[0] = Buffer;
					SBStreams.streamRead(Stream, bufRef2, byteBoundary != null ? byteBoundary.length : 0, toRead);
					Buffer = bufRef2[0];
					// Carried makes the offset formula subtract those front bytes, and it stays
					// set for every later pass.
					Carried = byteBoundary != null ? byteBoundary.length : 0;
				}
			}
			else
				result = FoundIndex + (SBStreams.streamPosition(Stream) - toRead - Carried);
		}
		while (FoundIndex < 0 || FoundIndex > toRead);

		// Both work arrays are released before the offset is returned.
		byte[][] bufHolder3 = new byte[1][];
		system.fpc_initialize_array_dynarr(bufHolder3, 0);
		byte[][] bufRef3 = bufHolder3;
		bufRef3[0] = byteBoundary;
		SBUtils.releaseArray(bufRef3);
		byteBoundary = bufRef3[0];
		byte[][] bufHolder4 = new byte[1][];
		system.fpc_initialize_array_dynarr(bufHolder4, 0);
		byte[][] bufRef4 = bufHolder4;
		bufRef4[0] = Buffer;
		SBUtils.releaseArray(bufRef4);
		Buffer = bufRef4[0];

		return result;
	}

	/**
	 * Rebuilds FHeaders from raw header bytes, cutting at each Delimiter and splitting each line
	 * at a colon via stringSplitPV.
	 */
	protected final void splitHeaders(byte[] Hdrs, byte[] Delimiter)
	{
		String TmpS = "";
		String HeaderName = "";
		String HeaderValue = "";
		int Index;
		int StartIndex;
		int Len;
		int DLen;

		// Clearing first makes each call replace the previous header list instead of appending to
		// it.
		FHeaders.clear();
		Len = Hdrs != null ? Hdrs.length : 0;
		DLen = Delimiter != null ? Delimiter.length : 0;

		Index = 0;
		do
		{
			StartIndex = Index;
			Index = SBStrUtils.sbPos(Delimiter, Hdrs, Index);
			if (Index != -1)
			{
				TmpS = SBUtils.stringOfBytes(SBStrUtils.sbCopy(Hdrs, StartIndex, Index - StartIndex));
				// Skips the delimiter so the next search starts on the following line; the loop
				// ends after the segment that has no delimiter after it.
				Index += DLen;
			}
			else
				TmpS = SBUtils.stringOfBytes(SBStrUtils.sbCopy(Hdrs, StartIndex, Len - StartIndex));

			String[] nameParts = new String[1];
			system.fpc_initialize_array_unicodestring(nameParts, 0);
			String[] nameRef = nameParts;
			String[] valueParts = new String[1];
			system.fpc_initialize_array_unicodestring(valueParts, 0);
			String[] valueRef = valueParts;
			boolean stringSplitPV = SBStrUtils.stringSplitPV(TmpS, nameRef, valueRef, ':');
			HeaderName = nameRef[0];
			HeaderValue = valueRef[0];
			if (!stringSplitPV)
			{
				HeaderName = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(TmpS));
				FHeaders.add(HeaderName);
			}
			else
			{
				// For example, 'Content-Type : text/plain' is stored as 'CONTENT-TYPE=text/plain'.
				HeaderName = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(HeaderName));
				HeaderValue = SBStrUtils.stringTrim(HeaderValue);
				FHeaders.add(HeaderName + "=" + HeaderValue);
			}
		}
		while (Index != -1);

		String[] tmpHolder = new String[1];
		system.fpc_initialize_array_unicodestring(tmpHolder, 0);
		String[] tmpRef = tmpHolder;
		tmpRef[0] = TmpS;
		SBUtils.releaseString(tmpRef);
		TmpS = tmpRef[0];
		String[] nameHolder = new String[1];
		system.fpc_initialize_array_unicodestring(nameHolder, 0);
		String[] nameRef2 = nameHolder;
		nameRef2[0] = HeaderName;
		SBUtils.releaseString(nameRef2);
		HeaderName = nameRef2[0];
		String[] valueHolder = new String[1];
		system.fpc_initialize_array_unicodestring(valueHolder, 0);
		String[] valueRef2 = valueHolder;
		valueRef2[0] = HeaderValue;
		SBUtils.releaseString(valueRef2);
		HeaderValue = valueRef2[0];
	}

	/**
	 * Scans every header entry; FHeaders must already be filled by splitHeaders.
	 */
	protected final void processHeader()
	{
		String S = "";
		String SN = "";
		int i;
		int j;
		int p;
		boolean HasQMark;
		TElStringTokenizer Tok = null;
		TElStringList Tokens = null;

		int stop = FHeaders.getCount() - 1;
		for (i = 0; i <= stop; i++)
		{
			{
				if (system.fpc_unicodestr_compare_equal( FHeaders.name(i), "CONTENT-TYPE") == 0)
				{
					S =  FHeaders.value(i);
					// stringIndexOf results are used as 1-based positions here, with values below
					// 1 meaning not found, which matches the charAt(p - 1) indexing below.
					if (SBStrUtils.stringIndexOf(S, "multipart/") >= 1)
					{
						FIsMultipart = true;
						p = SBStrUtils.stringIndexOf(S, " boundary=");
						if (p >= 1)
						{
							// Skips the 10 characters of ' boundary=', and the match needs a space
							// before 'boundary='. For 'multipart/form-data; boundary=xyz' the
							// match is at 21, p becomes 31 and 'xyz' is collected.
							p +=  10;
							if (S.length() < p)
								throw new EElHTTPSServerError("Error parsing multipart/form-data content.");
							// An opening double quote (34) is skipped, and collection stops at the
							// first character isBoundaryChar rejects.
							if (S.charAt(p - 1) ==  34)
								p++;
							SN = "";
							while (S.length() >= p && SBHTTPSServer.isBoundaryChar(S.charAt(p - 1)))
							{
								String[] snRef = new String[1];
								system.fpc_initialize_array_unicodestring(snRef, 0);
								snRef[0] = SN;
								system.fpc_unicodestr_concat(snRef, SN, system.fpc_uchar_to_unicodestr(S.charAt(p - 1)));
								SN = snRef[0];
								p++;
							}
							FBoundary = SN;
						}
					}
				}
				
				if (system.fpc_unicodestr_compare_equal( FHeaders.name(i), "CONTENT-DISPOSITION") == 0)
				{
					S =  FHeaders.value(i);
					// Splits the header value at semicolons, trimming spaces and treating double
					// quotes as quoting, so 'form-data; name="f"; filename="a.txt"' yields three
					// tokens.
					Tok = new TElStringTokenizer();
					try
					{
						Tok.setSourceString( S);
						Tok.setReturnEmptyTokens( false);
						Tok.setDelimiters( ";");
						Tok.setTrimSpaces( true);
						Tok.setOpeningQuote( (char)34);
						Tok.setClosingQuote( (char)34);
						Tokens = Tok.getAll();
						int tokenStop = Tokens.getCount() - 1;
						for (j = 0; j <= tokenStop; ++j)
						{
							SN = Tokens.getString(j);
							if (SBStrUtils.stringStartsWith(SN, "name="))
							{
								// p = 6 is the 1-based position just after 'name='. A quote there
								// is skipped and a trailing quote removed, so 'name="field1"'
								// yields field1.
								p =  6;
								if (SN.length() >= p && SN.charAt(p - 1) == (char)34)
									HasQMark = true;
								else
									HasQMark = false;
								if (HasQMark)
									p++;
								SN = SBStrUtils.stringSubstring( SN, p);
								if (HasQMark)
									if (SN.charAt(SN.length() - 1) == (char)34)
										SN = SBStrUtils.stringRemove( SN, SN.length(), 1);
								FName = SN;
							}
							if (SBStrUtils.stringStartsWith(SN, "filename="))
							{
								// Same handling, with p = 10 just after the nine characters of
								// 'filename='.
								p =  10;
								if (SN.length() >= p && SN.charAt(p - 1) == (char)34)
									HasQMark = true;
								else
									HasQMark = false;
								if (HasQMark)
									p++;
								SN = SBStrUtils.stringSubstring( SN, p);
								if (HasQMark)
									if (SN.charAt(SN.length() - 1) == (char)34)
										SN = SBStrUtils.stringRemove( SN, SN.length(), 1);
								FFileName = SN;
							}
						}
						Object[] tokensHolder = new Object[1];
						tokensHolder[0] = Tokens;
						// Tokens is freed inside the try and the tokenizer in finally, so the
						// tokenizer is released even when parsing throws.
						SBUtils.freeAndNil(tokensHolder);
						Tokens = (TElStringList)tokensHolder[0];
					}
					finally
					{
						Object[] tokHolder = new Object[1];
						tokHolder[0] = Tok;
						SBUtils.freeAndNil(tokHolder);
						Tok = (TElStringTokenizer)tokHolder[0];
					}
				}
			}
		}
	}

	/**
	 * Reads from the current stream position up to the blank line that ends the part header, fills
	 * FHeaders and moves the stream to the first content byte.
	 */
	protected final void readHeaderFromStream(TElStream Stream)
	{
		byte[] Delimiter = new byte[0];
		byte[] Buffer = new byte[0];
		byte[] Header = new byte[0];
		long Start;
		long EndHeaderIndex;
		long LSize;
		int toRead;
		long Pos2;

		Delimiter = SBUtils.emptyArray();

		// try to read the header from the stream
		Start = SBStreams.streamPosition(Stream);
		LSize = SBStreams.streamSize(Stream) - Start;
		int block = 1024;
		// The 4 bytes beyond the 1024-byte block hold the tail that the loop moves to the front.
		Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[block + 4], false, true);
		toRead = (int) SBUtils.min(LSize, Buffer != null ? Buffer.length : 0);
		
		byte[][] bufHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(bufHolder, 0);
		byte[][] bufRef = bufHolder;
		bufRef[0] = Buffer;
		SBStreams.streamRead(Stream, bufRef, 0, toRead);
		Buffer = bufRef[0];
		
		do
		{
			// CRLFCRLF is tried first and LFLF only when it is absent; the matching single line
			// break becomes Delimiter for splitHeaders.
			EndHeaderIndex = SBStrUtils.sbPos(TByteArrayConst.assign( SBConstants.CRLFCRLFByteArray), Buffer, 0);
			if (EndHeaderIndex < 0 || EndHeaderIndex > toRead)
			{
				EndHeaderIndex = SBStrUtils.sbPos(TByteArrayConst.assign( SBConstants.LFLFByteArray), Buffer, 0);
				if (EndHeaderIndex >= 0 && EndHeaderIndex <= toRead)
					Delimiter = TByteArrayConst.assign( SBConstants.LFByteArray);
			}
			else
				Delimiter = TByteArrayConst.assign( SBConstants.CRLFByteArray);
			
			if (EndHeaderIndex < 0 || EndHeaderIndex > toRead)
			{
				// Throws when the remaining data fits in one block yet held no terminator.
				if (LSize <= (block))
					throw new EElHTTPSServerError("Error parsing multipart/form-data content.");
				// Appends the first 1024 buffer bytes to Header before the next read.
				Header = (byte[]) system.fpc_setlength_dynarr_generic(Header, new byte[(Header != null ? Header.length : 0) + block], false, true);
				SBUtils.sbMove(Buffer, 0, Header, (Header != null ? Header.length : 0) - block, block);
				// keep the last 4 bytes so a delimiter split between reads is still found
				Buffer[0] = (byte) (Buffer[block] & 0xFF);
				Buffer[1] = (byte) (Buffer[block + 1] & 0xFF);
				Buffer[2] = (byte) (Buffer[block + 2] & 0xFF);
				Buffer[3] = (byte) (Buffer[block + 3] & 0xFF);
				LSize -= toRead;
				toRead = (int) SBUtils.min(LSize, (Buffer != null ? Buffer.length : 0) - 4);
				byte[][] bufHolder2 = new byte[1][];
				system.fpc_initialize_array_dynarr(bufHolder2, 0);
				byte[][] bufRef2 = bufHolder2;
				bufRef2[0] = Buffer;
				SBStreams.streamRead(Stream, bufRef2, 4, toRead);
				Buffer = bufRef2[0];
			}
			else
			{
				// Header receives the bytes before the blank line plus one line break, so it ends
				// with Delimiter.
				Pos2 = EndHeaderIndex + (Header != null ? Header.length : 0);
				Header = (byte[]) system.fpc_setlength_dynarr_generic(Header, new byte[(int) (Pos2 + (Delimiter != null ? Delimiter.length : 0))], false, true);
				SBUtils.sbMove(Buffer, 0, Header, (int) ((Header != null ? Header.length : 0) - EndHeaderIndex - (Delimiter != null ? Delimiter.length : 0)), (int) (EndHeaderIndex + (Delimiter != null ? Delimiter.length : 0)));
			}
		}
		while (EndHeaderIndex < 0 || EndHeaderIndex > toRead);

		FHeaderDelimLen = Delimiter != null ? Delimiter.length : 0;
		splitHeaders(Header, Delimiter);
		// Here the second line break is added: with 'A: b' and then CRLFCRLF at Start, Header is 6
		// bytes long and the content starts at Start + 8.
		FContentStartPos = Start + (Header != null ? Header.length : 0) + (Delimiter != null ? Delimiter.length : 0);

		// findNextBoundary in parseStream uses this position as the start of its search.
		SBStreams.streamSetPosition(Stream, FContentStartPos);
	}

	/**
	 * Returns this object's own list, which Destroy frees.
	 */
	public final TElStringList getHeaders()
	{
		TElStringList result;
		result = FHeaders;
		return result;
	}

	/**
	 * Only parse fills this; parseStream leaves it as it was and reports the content through
	 * getContentStartPos and getContentSize.
	 */
	public final byte[] getContent()
	{
		byte[] result = null;
		result = FContent;
		return result;
	}

	public final boolean getIsMultipart()
	{
		boolean result = false;
		result = FIsMultipart;
		return result;
	}

	public final String getName()
	{
		String result = "";
		result = FName;
		return result;
	}

	public final String getFileName()
	{
		String result = "";
		result = FFileName;
		return result;
	}

	/**
	 * Frees the header list and the content array and clears the strings before the inherited
	 * destructor runs.
	 */
	@Override
	public void Destroy()
	{
		Object[] headersHolder = new Object[1];
		headersHolder[0] = FHeaders;
		SBUtils.freeAndNil(headersHolder);
		FHeaders = (TElStringList)headersHolder[0];
		byte[][] contentHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(contentHolder, 0);
		byte[][] contentRef = contentHolder;
		contentRef[0] = FContent;
		SBUtils.releaseArray(contentRef);
		FContent = contentRef[0];
		FName = "";
		FFileName = "";
		FBoundary = "";
		super.Destroy();
	}

	/**
	 * Parses one part held in Buffer from Index over Size bytes. If httpHeaderGetDelimiter cannot
	 * find the header end and the line break, the call throws.
	 */
	public final void parse(byte[] Buffer, int Index, int Size)
	{
		byte[] Header = new byte[0];
		byte[] Delimiter = new byte[0];
		int EndHeaderIndex;

		EndHeaderIndex = 0;
		Delimiter = SBUtils.emptyArray();
		byte[][] delimHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(delimHolder, 0);
		byte[][] delimRef = delimHolder;
		delimRef[0] = Delimiter;
		int[] endIndexRef = new int[1];
		endIndexRef[0] = EndHeaderIndex;
		boolean httpHeaderGetDelimiter = SBHTTPSCommon.httpHeaderGetDelimiter(Buffer, Index, Size, delimRef, endIndexRef);
		Delimiter = delimRef[0];
		EndHeaderIndex = endIndexRef[0];
		if (!httpHeaderGetDelimiter)
			throw new EElHTTPSServerError("Error parsing multipart/form-data content.");

		Header = SBStrUtils.sbCopy(Buffer, Index, EndHeaderIndex - Index);
		splitHeaders(Header, Delimiter);
		EndHeaderIndex += (Delimiter != null ? Delimiter.length : 0) << 1; // length of CRLFCRLF
		// The length removes the header and three line breaks, the two of the blank line and one
		// before the next boundary: with Index 0, Size 20, an 8-byte header and CRLF, the content
		// is bytes 12 to 17.
		FContent = SBStrUtils.sbCopy(Buffer, EndHeaderIndex, Size - (Header != null ? Header.length : 0) - ((Delimiter != null ? Delimiter.length : 0) * 3));

		// Runs after the content is copied and reads only FHeaders, not the buffer.
		processHeader();
		byte[][] headerHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(headerHolder, 0);
		byte[][] headerRef = headerHolder;
		headerRef[0] = Header;
		SBUtils.releaseArray(headerRef);
		Header = headerRef[0];
		byte[][] delimHolder2 = new byte[1][];
		system.fpc_initialize_array_dynarr(delimHolder2, 0);
		byte[][] delimRef2 = delimHolder2;
		delimRef2[0] = Delimiter;
		SBUtils.releaseArray(delimRef2);
		Delimiter = delimRef2[0];
	}

	/**
	 * Reads one part from the current stream position, first the header and then the content up to
	 * the next Boundary, which must occur later in the stream or findNextBoundary throws.
	 */
	public final void parseStream(TElStream Stream, String Boundary)
	{
		readHeaderFromStream(Stream);
		processHeader();
		// FHeaderDelimLen is taken off the distance from the content start to the offset
		// findNextBoundary returns.
		FContentSize = findNextBoundary(Stream, Boundary) - FContentStartPos - FHeaderDelimLen;
		{
			// The stream is left at FContentStartPos + FContentSize, the line break before the
			// boundary, for the caller's next read.
			SBStreams.streamSetPosition(Stream, FContentStartPos + FContentSize);
		}
	}

	/**
	 * Absolute stream offset of the first content byte, set by readHeaderFromStream.
	 */
	public long getContentStartPos()
	{
		long result;
		result = FContentStartPos;
		return result;
	}

	/**
	 * With the content starting at offset 100, the boundary at 150 and CRLF, parseStream stores 48
	 * here.
	 */
	public long getContentSize()
	{
		long result;
		result = FContentSize;
		return result;
	}

	/**
	 * Has an empty body; the static initializer calls it once when the class loads.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}

}
