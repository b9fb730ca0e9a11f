/*
 * Parses a multipart/form-data body, from either a byte buffer or a stream, into an ordered list
 * of parts that can be looked up by name, file name or index. Each part is first parsed as a
 * TElMultipartFormData. A part that reports itself as multipart is copied into a nested
 * TElMultipartFormList with assign and parsed again with its own boundary, so lists can nest. The
 * boundary comes from the request's Content-Type through getBoundary. The public parse and
 * parseStream methods find the first boundary before they hand off to the internal loops, and
 * Destroy frees every part the list holds.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.HTTPCommon.SBHTTPSCommon;

public class TElMultipartFormList extends TElMultipartFormData
{
	/**
	 * Parsed parts in body order. Each entry is a plain TElMultipartFormData or a nested
	 * TElMultipartFormList, and this list frees them in Destroy.
	 */
	protected ArrayList FList = new ArrayList();

	/**
	 * Splits Buffer at each occurrence of the boundary and parses the bytes between two boundaries
	 * as one part. Boundary arrives without leading dashes and gets "--" added here, so the
	 * recursive call passes a nested part's raw FBoundary.
	 */
	protected final void intParse(byte[] Buffer, int Index, int Size, String Boundary)
	{
		byte[] Delimiter = SBUtils.emptyArray();
		TElMultipartFormData Data = null;
		TElMultipartFormList List = null;
		int pb = 0;
		int EndHeaderIndex = 0;

		byte[][] DelimiterRef = new byte[][] { Delimiter };
		int[] EndHeaderIndexRef = new int[] { EndHeaderIndex };
		// Fails with EElHTTPSServerError when no header delimiter is found. The delimiter's length
		// is later used to step past the bytes that follow each boundary.
		boolean found = SBHTTPSCommon.httpHeaderGetDelimiter(Buffer, Index, Size, DelimiterRef, EndHeaderIndexRef);
		Delimiter = DelimiterRef[0];
		EndHeaderIndex = EndHeaderIndexRef[0];
		if (!found)
			throw new EElHTTPSServerError("Error parsing multipart/form-data content.");
		if (Boundary != null)
			pb = Boundary.length();
		else
			pb = 0;
		if (pb > 0)
			Boundary = ("--" + Boundary);
		do
		{
			pb = SBStrUtils.sbPos(Boundary,Buffer,Index);
			if (pb >= 0)
			if ((pb - Index) > 0)
			{
				Data = new TElMultipartFormData();
				Data.parse(Buffer, Index, (pb - Index));
				if (!Data.getIsMultipart())
				{
					FList.add(Data);
				}
				else
				{
					// The part's fields are copied into a new list and its own content is parsed
					// with its own boundary. The temporary Data is freed, so only List goes into
					// FList.
					List = new TElMultipartFormList();
					List.assign(Data);
					Object[] DataRef = new Object[] { Data };
					SBUtils.freeAndNil(DataRef);
					Data = (TElMultipartFormData) DataRef[0];
					List.intParse(List.FContent, 0, (List.FContent != null ? List.FContent.length : 0), List.FBoundary);
					FList.add(List);
				}
			}
			// Steps past the boundary text and the delimiter after it. For example, "--abc" found
			// at pb 10 with a 2-byte delimiter gives a next search start of 17. When pb is
			// negative this value is unused, because the loop exits; the loop also ends once Index
			// reaches Size.
			Index = pb + (Boundary != null ? Boundary.length() : 0) + ((Delimiter != null ? Delimiter.length : 0));
		}
		while (!(pb < 0 || Size <= Index));
		
		DelimiterRef[0] = Delimiter;
		SBUtils.releaseArray(DelimiterRef);
		Delimiter = DelimiterRef[0];
	}
	
	/**
	 * Stream counterpart of intParse, where Boundary already includes the leading "--". Each part
	 * is parsed in place by parseStream, which records the content start, content size and header
	 * delimiter length used to find where the next part begins.
	 */
	protected final void internalParseStream(TElStream Stream, String Boundary)
	{
		TElMultipartFormData Data;
		TElMultipartFormList List;
		long LastPos;
		long NextPos;

		List = null;
		// With no known content size the whole stream is scanned; otherwise scanning stops at the
		// end of this part's own content.
		if (getContentSize() <= 0)
			LastPos = SBStreams.streamSize(Stream);
		else
			LastPos = (getContentSize() + getContentStartPos());
		NextPos = Stream.getPosition();
		do
		{
			SBStreams.streamSetPosition(Stream, NextPos);
			Data = new TElMultipartFormData();
			try
			{
				Data.parseStream(Stream, Boundary);
			}
			catch (Throwable parseError)
			{
				Object[] DataRef = new Object[] { Data };
				SBUtils.freeAndNil(DataRef);
				Data = (TElMultipartFormData) DataRef[0];
				throw parseError;
			}
			if (!Data.getIsMultipart())
			{
				FList.add(Data);
			}
			else
			{
				List = new TElMultipartFormList();
				try
				{
					List.assign(Data);
					Object[] DataRef = new Object[] { Data };
					SBUtils.freeAndNil(DataRef);
					Data = (TElMultipartFormData) DataRef[0];
					// Nested parsing starts at the nested part's content and uses that part's
					// boundary with "--" prepended.
					Stream.setPosition(List.getContentStartPos());
					List.internalParseStream(Stream, "--" + List.FBoundary);
				}
				catch (Throwable nestedParseError)
				{
					Object[] ListRef = new Object[] { List };
					SBUtils.freeAndNil(ListRef);
					List = (TElMultipartFormList) ListRef[0];
					throw nestedParseError;
				}
				FList.add(List);
			}
			// Reads back the entry just added, plain or nested, because its offsets give the start
			// of the next part.
			Data = (TElMultipartFormData)FList.getItem((FList.getCount() - 1));
			if (Boundary != null)
				NextPos = Boundary.length();
			else
				NextPos = 0;
			// The next part begins after this part's content, the boundary and two header
			// delimiters. For example, content at 100 with size 50, boundary "--abc" and delimiter
			// length 2 give 100+50+5+4 = 159. The loop continues only while that position plus the
			// boundary length stays within LastPos.
			NextPos = Data.getContentSize() + Data.getContentStartPos() + NextPos + (Data.FHeaderDelimLen << 1);
		}
		while (!((NextPos + (Boundary != null ? Boundary.length() : 0)) > LastPos));
		
	}
	
	/**
	 * Extracts the boundary value from the request's Content-Type, treating positions as 1-based,
	 * as the charAt(pos - 1) reads show. It throws EElHTTPSServerError when "multipart/form-data"
	 * or " boundary=" (with its leading space) is not found, or when nothing follows " boundary=".
	 */
	protected final String getBoundary(TElHTTPServerRequestParams RequestInfo)
	{
		String result;
		int pos = 0;

		result = "";
		pos = SBStrUtils.stringIndexOf(RequestInfo.getContentType(), "multipart/form-data");
		if (pos < 1)
			throw new EElHTTPSServerError("Error parsing multipart/form-data content.");
		pos = SBStrUtils.stringIndexOf(RequestInfo.getContentType(), " boundary=");
		if (pos < 1)
			throw new EElHTTPSServerError("Error parsing multipart/form-data content.");
		// 10 is the length of " boundary=", so pos now points at the first character of the value.
		pos = pos + 10;
		if (RequestInfo.getContentType().length() < pos)
			throw new EElHTTPSServerError("Error parsing multipart/form-data content.");
		// An opening double quote is skipped.
		if (RequestInfo.getContentType().charAt(pos - 1) == '\"')
			pos = pos + 1;
		// Characters are collected until isBoundaryChar rejects one or the string ends, so the
		// result can be empty.
		while ((RequestInfo.getContentType() != null ? RequestInfo.getContentType().length() : 0) >= pos && (SBHTTPSServer.isBoundaryChar(RequestInfo.getContentType().charAt(pos - 1))))
		{
			result = result + RequestInfo.getContentType().charAt(pos - 1);
			pos = pos + 1;
		}
		return result;
	}
	
	/**
	 * Returns the first top-level part whose name equals Name exactly, or null if none does. Parts
	 * with a null or empty name never match, and nested lists are matched only by their own copied
	 * name.
	 */
	protected final TElMultipartFormData getValueByName(String Name)
	{
		TElMultipartFormData result;
		int i = 0;
		TElMultipartFormData D;

		result = null;
		for (i = 0; i <= FList.getCount() - 1; i++)
		{
			D = (TElMultipartFormData)FList.getItem(i);
			if ((D.getName() != null ? D.getName().length() : 0) > 0)
			if (D.getName().equals(Name))
			{
				result = D;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Same first-match rule as getValueByName, applied to file names.
	 */
	protected final TElMultipartFormData getValueByFileName(String Name)
	{
		TElMultipartFormData result;
		int i = 0;
		TElMultipartFormData D;

		result = null;
		for (i = 0; i <= FList.getCount() - 1; i++)
		{
			D = (TElMultipartFormData)FList.getItem(i);
			if ((D.getFileName() != null ? D.getFileName().length() : 0) > 0)
			if (D.getFileName().equals(Name))
			{
				result = D;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns null instead of throwing when the index is outside 0 to count - 1.
	 */
	protected final TElMultipartFormData getValueByIndex(int Idx)
	{
		TElMultipartFormData result;

		result = null;
		if ((Idx >= 0) && (FList.getCount() > Idx))
			result = (TElMultipartFormData)FList.getItem(Idx);
		return result;
	}
	
	public final int getCount()
	{
		int result;

		result = FList.getCount();
		return result;
	}

	/**
	 * Frees every part, including nested lists, then the list itself, and only then runs the
	 * inherited cleanup.
	 */
	public void Destroy()
	{
		TElMultipartFormData N;
		int i = 0;

		N = null;
		for (i = 0; i <= FList.getCount() - 1; i++)
		{
			Object[] ItemRef = new Object[] { FList.getItem(i) };
			SBUtils.freeAndNil(ItemRef);
			N = (TElMultipartFormData) ItemRef[0];
		}
		Object[] ListRef = new Object[] { FList };
		SBUtils.freeAndNil(ListRef);
		FList = (ArrayList) ListRef[0];
		super.Destroy();
	}

	/**
	 * Copies every parsed field of Src, with the content bytes copied through sbCopy. This lets a
	 * part parsed as plain data become a list and be parsed again from its own content.
	 */
	public final void assign(TElMultipartFormData Src)
	{
		this.FContent = SBStrUtils.sbCopy(Src.FContent);
		this.FHeaders.assign(Src.FHeaders);
		this.FIsMultipart = Src.FIsMultipart;
		this.FBoundary = Src.FBoundary;
		this.FName = Src.FName;
		this.FFileName = Src.FFileName;
		this.FContentStartPos = Src.FContentStartPos;
		this.FContentSize = Src.FContentSize;
		this.FHeaderDelimLen = Src.FHeaderDelimLen;
	}
	
	/**
	* Parses the multipart/form-data payload of an HTTP request provided as a byte buffer.
	* @param RequestInfo TElHTTPServerRequestParams that is used to get the boundary from the HTTP request's Content-Type field of the header.
	* @param Buffer a byte array reference. It is a buffer that contains the multipart payload of the HTTP request.
	* @param Index a byte offset at which parsing should begin.
	* @param Size an amount of data that the method may analyse while searching for the boundary
	*/
	public final void parse(TElHTTPServerRequestParams RequestInfo, byte[] Buffer, int Index, int Size)
	{
		String Boundary = "";

		Boundary = getBoundary(RequestInfo);
		// Index moves only when "--" plus the boundary is found at position 1 or later; otherwise
		// parsing starts at the caller's Index. Size is passed unchanged either way.
		if ((SBStrUtils.sbPos("--" + Boundary,Buffer, Index)) >= 1)
			Index = SBStrUtils.sbPos("--" + Boundary,Buffer, Index);
		intParse(Buffer, Index, Size, Boundary);
		String[] BoundaryRef = new String[] { Boundary };
		SBUtils.releaseString(BoundaryRef);
		Boundary = BoundaryRef[0];
	}
	
	/**
	* Parses the multipart/form-data payload of an HTTP request provided as a stream.
	* @param RequestInfo TElHTTPServerRequestParams that is used to get the
	* boundary from the HTTP request's Content-Type field of the header.
	* @param Stream The stream that contains the multipart payload of the request.
	* Parsing starts at the first boundary found from the stream's current position.
	*/
	public final void parseStream(TElHTTPServerRequestParams RequestInfo, TElStream Stream)
	{
		String Boundary = "";
		long P;

		Boundary = ("--" + getBoundary(RequestInfo));
		// The stream is moved to the first boundary so that internalParseStream begins reading at
		// the first part.
		P = findNextBoundary(Stream, Boundary);
		SBStreams.streamSetPosition(Stream, P);
		internalParseStream(Stream, Boundary);
		String[] BoundaryRef = new String[] { Boundary };
		SBUtils.releaseString(BoundaryRef);
		Boundary = BoundaryRef[0];
	}

	public final TElMultipartFormData getValuesByName(String Name)
	{
		TElMultipartFormData result;

		result = getValueByName(Name);
		return result;
	}

	public final TElMultipartFormData getValuesByFileName(String Name)
	{
		TElMultipartFormData result;

		result = getValueByFileName(Name);
		return result;
	}

	public final TElMultipartFormData getValuesByIndex(int Idx)
	{
		TElMultipartFormData result;

		result = getValueByIndex(Idx);
		return result;
	}


}
