/*
 * Represents a MIME multipart body as an ordered list of child message parts that it parses from
 * and writes back to streams. parse reads the boundary from the supplied header and walks the
 * source stream, building one child per delimited section through createPartForHeader and each
 * child's own parse. assemble either rebuilds the body (header, optional preamble, boundary lines,
 * each child's assemble) while reporting each stage to an optional message part handler, or copies
 * the retained raw bytes back out. Child parts live in fParts and are owned by this list: clear
 * and deletePart free them. The single-value data accessors return empty results, and the setData
 * overloads append new plain child parts.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * Multipart container part; the type tests below return false except isMultipart, which assign
 * relies on to choose its copy path.
 */
public class TElMultiPartList extends ObnoRix.MIME.TElMessagePart
{
	/**
	 * Child parts in body order; the list owns them, so clear and Destroy free each entry.
	 */
	protected ObnoRix.Base.ArrayList fParts = new ObnoRix.Base.ArrayList();
	/**
	 * Gives Part the base fields through super.copyParam, then appends a clone of each of this
	 * list's children to Part.fParts. Returns false on the first clone that comes back null;
	 * clones already appended before that point stay in Part.
	 */
	protected final boolean copyParam(TElMultiPartList Part)
	{
		boolean result = false;
		int i = 0;
		TElMessagePart PartNew = null;
		result = super.copyParam(Part);
		if (result)
		{
			for (i = 0; i <= (fParts.getCount()-1); i++)
			{
				PartNew = ((TElMessagePart)(fParts.getItem(i))).clone_2();
				if (PartNew == null)
				{
					result = false;
					return result;
				}
				Part.fParts.add(PartNew);
			}
		}
		return result;
	}
	
	/**
	 * A new list starts as multipart/mixed; the true flag is passed through unchanged to both
	 * setters.
	 */
	public TElMultiPartList()
	{
		setContentType(ObnoRix.MIME.SBMIME.cwsMultipart, true);
		setContentSubtype(ObnoRix.MIME.SBMIME.cwsMixed, true);
	}
	
	/**
	 * Same multipart/mixed defaults, then ties the part to its message and parent.
	 */
	public TElMultiPartList(ObnoRix.MIME.TElMessage AMessage, ObnoRix.MIME.TElMessagePart AParent)
	{
		setContentType(ObnoRix.MIME.SBMIME.cwsMultipart, true);
		setContentSubtype(ObnoRix.MIME.SBMIME.cwsMixed, true);
		initMessageAndParent(AMessage, AParent);
	}
	
	/**
	 * clear frees every child before the list object itself is released, so no child outlives the
	 * list.
	 */
	@Override public void Destroy()
	{
		clear();
		Object[] partsRef = new Object[]{fParts};
		ObnoRix.Base.SBUtils.freeAndNil(partsRef);
		fParts = (ObnoRix.Base.ArrayList)(partsRef[0]);
		super.Destroy();
	}
	
	/**
	 * A non-multipart source goes to the base assign; otherwise the children are dropped and
	 * copyParam runs with the source as its target.
	 */
	@Override public void assign(ObnoRix.MIME.TElMessagePart Source)
	{
		if (!Source.isMultipart())
			super.assign(Source);
		else
		{
			clear();
			copyParam((TElMultiPartList)Source);
		}
	}
	
	/**
	 * Each slot is set to null before its part is freed, so the list never holds a freed part
	 * while the loop runs; the base fields are reset last.
	 */
	@Override public void clear()
	{
		int i = 0;
		TElMessagePart mp = null;
		if (fParts != null)
		{
			for (i = 0; i <= (fParts.getCount()-1); i++)
			{
				mp = (TElMessagePart)(fParts.getItem(i));
				fParts.setItem(i, null);
				Object[] mpRef = new Object[]{mp};
				ObnoRix.Base.SBUtils.freeAndNil(mpRef);
				mp = (TElMessagePart)(mpRef[0]);
			}
			((java.util.ArrayList)(fParts)).clear();
		}
		super.clear();
	}

	/**
	 * The new list shares this part's message and parent. If copying fails, the result is passed
	 * through freeAndNil and whatever that leaves is returned; addPart treats a null here as
	 * failure.
	 */
	@Override public ObnoRix.MIME.TElMessagePart clone_2()
	{
		ObnoRix.MIME.TElMessagePart result = null;
		result = new TElMultiPartList(super.fMessage, super.fParent);
		if (!copyParam((TElMultiPartList)result))
		{
			Object[] resultRef = new Object[]{result};
			ObnoRix.Base.SBUtils.freeAndNil(resultRef);
			result = (TElMessagePart)(resultRef[0]);
		}
		return result;
	}
	
	/**
	 * Parses one multipart body from Source, starting at its current position. AHeader becomes
	 * this part's header (the previous one is freed). Boundary is the enclosing list's delimiter
	 * and may be empty at top level. Returns the last child or handler result and stores it in
	 * fParsingResult if none is set yet.
	 */
	@Override public int parse(ObnoRix.MIME.TElMessageHeader AHeader, ObnoRix.Base.TElStream Source, String Boundary, String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers)
	{
		int result = 0;
		ObnoRix.Base.TSBBoolean bIsHandled = new ObnoRix.Base.TSBBoolean();
		ObnoRix.Base.TSBBoolean bStopParse = new ObnoRix.Base.TSBBoolean();
		int iBoundLen = 0;
		int iPos = 0;
		ObnoRix.MIME.TElMessagePart mp = null;
		ObnoRix.MIME.TElMessagePart PrevPart = null;
		int iPrevPartPos = 0;
		ObnoRix.MIME.TElMessageHeader hNew = null;
		String sCurBoundary = "";
		AnsistringClass headerText = null;
		String ACharset = "";
		long iStreamPosBegin = 0;
		result = 0;
		// Old children and header are discarded first, so parsing twice never mixes results.
		clear();
		setOptions(AOptions);
		Object[] headerRef = new Object[]{super.fHeader};
		ObnoRix.Base.SBUtils.freeAndNil(headerRef);
		super.fHeader = (ObnoRix.MIME.TElMessageHeader)(headerRef[0]);
		super.fHeader = AHeader;
		ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bStopParse);
		super.fHeaderCharset = HeaderCharset;
		super.fBodyCharset = BodyCharset;
		super.fIgnoreHeaderNativeCharset = IgnoreHeaderNativeCharset;
		super.fIgnoreBodyNativeCharset = IgnoreBodyNativeCharset;
		// The delimiter searched for between children comes from this part's own Content-Type, not
		// from the Boundary argument.
		sCurBoundary = ObnoRix.MIME.SBMIME.getBoundaryFromHeader(AHeader);
		mp = null;
		hNew = null;
		iBoundLen = 0;
		// Start of this body in the caller's stream; it is used as fStreamPosBegin when that
		// stream is kept.
		iStreamPosBegin = Source.getPosition();
		if (super.FDisposeStream)
		{
			Object[] streamRef = new Object[]{super.fStream};
			ObnoRix.Base.SBUtils.freeAndNil(streamRef);
			super.fStream = (ObnoRix.Base.TElStream)(streamRef[0]);
		}
		// The caller's stream is referenced directly when there is no handler, the handler does
		// not ask for stored source data, or option bit 1 is already set. Otherwise the remaining
		// bytes are copied into an owned memory stream, bit 1 is set, and parsing continues on the
		// copy from offset 0.
		if ((getMessagePartHandler() == null) || (!getMessagePartHandler().mustStoreMultiPartSourceData()) || (((short)(super.fOptions & 1)) != 0))
		{
			super.fStream = Source;
			super.fStreamPosBegin = ((int)iStreamPosBegin);
			super.fBodyLen = (-1);
			super.FDisposeStream = false;
		}
		else
		{
			super.fStream = new TElMemoryMIMEStream();
			super.FDisposeStream = true;
			super.fOptions |= 1;
			long position;
			((ObnoRix.MIME.TElMemoryMIMEStream)(super.fStream)).copyFrom(Source, Source.getLength() - (position = Source.getPosition()));
			super.fStreamPosBegin = 0;
			super.fStream.setPosition(0);
			// Everything below, including children, reads from the memory copy, so their recorded
			// offsets refer to it.
			Source = super.fStream;
		}
		// Position reached after the last parsed child; it is used to close the previous child's
		// length.
		iPrevPartPos = (int)(Source.getPosition());
		PrevPart = null;
		try
		{
			// Each pass looks for the next delimiter, then reads one child's header and body,
			// until the stream is exhausted or the search returns true.
			while (ObnoRix.Base.SBStreams.streamSize(Source) > ObnoRix.Base.SBStreams.streamPosition(Source))
			{
				int[] boundLen = new int[1];
				boolean boundaryFound = ObnoRix.MIME.TElMessagePart.findBoundaryValue(Source, sCurBoundary, boundLen);
				iBoundLen = boundLen[0];
				if (boundaryFound)
					break;
				// A false search with zero delimiter length means no further delimiter was
				// matched. The rest is parsed as one plain part without a boundary, starting where
				// the last child's body ended, or at this list's own start if no child exists yet.
				if (iBoundLen == 0)
				{
					mp = new TElMessagePart(super.fMessage, this);
					if (fParts.getCount() != 0)
					{
						// Example: last child starts at 300 with body length 120, so parsing
						// resumes at 420.
						ObnoRix.Base.SBStreams.streamSetPosition(Source, getPart((fParts.getCount() - 1)).fStreamPosBegin + getPart((fParts.getCount() - 1)).fBodyLen);
					}
					else
					{
						ObnoRix.Base.SBStreams.streamSetPosition(Source, super.fStreamPosBegin);
					}
					result = mp.parse(null, Source, SBStrUtils.EmptyString, HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers);
					fParts.add(mp);
					mp = null;
					break;
				}
				// The previous child's length is recomputed to run up to where its parse stopped;
				// for example, start 200 and stop 650 give 450. This only happens when source data
				// is retained.
				if (PrevPart != null)
				{
					if (((short)(fOptions & 1) == 1) || FDisposeStream)
					{
						PrevPart.fBodyLen = (iPrevPartPos - PrevPart.fStreamPosBegin);
					}
				}
				// Each child gets a fresh header that takes the message's long-line (bit 2) and
				// parameter-combining (bit 4) options.
				hNew = new TElMessageHeader();
				try
				{
					if (super.fMessage != null)
					{
						hNew.setAllowLongLines(((short)(super.fMessage.FExtendedOptions & 2)) == 2);
						hNew.setCombineParameters(((short)(super.fMessage.FExtendedOptions & 4)) == 4);
					}
					// The header's own start and byte length are recorded so that assemble in
					// source mode can copy header and body together.
					hNew.fStreamPosBegin = (int)(Source.getPosition());
					headerText = SBMIME.getHeaderFromStream(Source);
					hNew.fBodyLen = (int)(Source.getPosition() - hNew.fStreamPosBegin);
					ACharset = HeaderCharset;
					String[] charsetRef = new String[]{ACharset};
					hNew.parse(headerText, charsetRef, IgnoreHeaderNativeCharset);
					ACharset = charsetRef[0];
					AnsistringClass[] headerTextRef = new AnsistringClass[]{headerText};
					ObnoRix.Base.SBUtils.releaseString(headerTextRef);
					headerText = headerTextRef[0];
					// The concrete child type is chosen from the parsed header. The child then
					// parses its body up to sCurBoundary using this list's options, which may now
					// include bit 1.
					mp = TElMessagePart.createPartForHeader(hNew, super.fMessage, this);
					result = mp.parse(hNew, Source, sCurBoundary, HeaderCharset, BodyCharset, super.fOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers);
					// Once the child holds the header, hNew is cleared so the catch below does not
					// free a header the child owns.
					hNew = null;
				}
				catch (Throwable e)
				{
					Object[] hNewRef = new Object[]{hNew};
					ObnoRix.Base.SBUtils.freeAndNil(hNewRef);
					hNew = (ObnoRix.MIME.TElMessageHeader)(hNewRef[0]);
					throw e;
				}
				// Positions are tracked only when source data is kept, since only then is the
				// previous child's length rewritten.
				if (((short)(super.fOptions & 1) == 1))
				{
					iPrevPartPos = (int)(Source.getPosition());
					PrevPart = mp;
				}
				fParts.add(mp);
				mp = null;
			}
			// Body length of this list spans from its start to wherever the loop stopped.
			super.fBodyLen = (int)(Source.getPosition() - super.fStreamPosBegin);
		}
		catch (java.lang.Exception e)
		{
			if (!ObnoRix.Base.SBUtils.defaultExceptionHandler(e))
			{
				// When the unfinished child already owns hNew as its header, hNew is cleared so
				// the same header is not freed a second time.
				if ((mp != null) && (hNew == mp.fHeader))
					hNew = null;
				Object[] mpRef = new Object[]{mp};
				ObnoRix.Base.SBUtils.freeAndNil(mpRef);
				mp = (ObnoRix.MIME.TElMessagePart)(mpRef[0]);
				Object[] hNewRef = new Object[]{hNew};
				ObnoRix.Base.SBUtils.freeAndNil(hNewRef);
				hNew = (ObnoRix.MIME.TElMessageHeader)(hNewRef[0]);
				// An owned memory copy is freed, and the stream reference is dropped in both
				// cases, leaving no stream attached after a failed parse.
				if (super.FDisposeStream)
				{
					Object[] streamRef = new Object[]{super.fStream};
					ObnoRix.Base.SBUtils.freeAndNil(streamRef);
					super.fStream = (ObnoRix.Base.TElStream)(streamRef[0]);
				}
				super.fStream = null;
				throw e;
			}
			else
				throw e;
		}
		// For a nested list, the enclosing delimiter is searched for and the position is stepped
		// back by its length, leaving it for the parent to consume. Example: stopped at 120 with a
		// length of 10 gives 110.
		if (((Boundary == null) ? 0 : Boundary.length()) > 0)
		{
			int[] boundLen = new int[1];
			ObnoRix.MIME.TElMessagePart.findBoundaryValue(Source, Boundary, boundLen);
			iBoundLen = boundLen[0];
			iPos = (int)(Source.getPosition());
			Source.setPosition(iPos - iBoundLen);
		}
		// The handler's decode result replaces the parse result when handlers are active.
		if ((getMessagePartHandler() != null) && bActivatePartHandlers)
		{
			ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
			result = getMessagePartHandler().decode(Source, Boundary, HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, bIsHandled, bStopParse);
		}
		// An owned copy is cut down to the bytes actually consumed, so a later raw copy does not
		// carry the rest of the outer message.
		if ((super.FDisposeStream && (Source.getPosition() < Source.getLength())))
			Source.setLength(Source.getPosition());
		// Without retention the stream reference and offsets are cleared; a later assemble in
		// source mode then returns 3.
		if (((short)(super.fOptions & 1) == 0) && !super.FDisposeStream)
		{
			super.fStream = null;
			super.fStreamPosBegin = (-1);
			super.fBodyLen = (-1);
		}
		if (super.fParsingResult == 0)
			super.fParsingResult = result;
		return result;
	}
	
	/**
	 * Writes this multipart to Destination. In source mode it copies the retained raw bytes;
	 * otherwise it rebuilds the body into a memory buffer and flushes that buffer only when no
	 * error was reported. With a handler, each stage is reported through onAssemble, and the
	 * handler may take over a stage (bIsHandled) or stop (bStopAssemble).
	 */
	@Override public int assemble(ObnoRix.Base.TElStream Destination, String Charset, ObnoRix.MIME.TElHeaderEncoding HeaderEncoding, String BodyEncoding, String AttachEncoding, boolean bAssembleSource)
	{
		int result = 0;
		ObnoRix.Base.TSBBoolean bIsHandled = new ObnoRix.Base.TSBBoolean();
		ObnoRix.Base.TSBBoolean bStopAssemble = new ObnoRix.Base.TSBBoolean();
		AnsistringClass sTmp = null;
		String wBoundary = "";
		AnsistringClass Tmp = null;
		byte[] vBuf = new byte[0];
		int i = 0;
		int rTmp = 0;
		ObnoRix.MIME.TElMessagePart mp = null;
		long iPrevPos = 0;
		long iAdded = 0;
		String ActualCharset = "";
		ObnoRix.MIME.TAnsiStringMIMEStream smDestination = null;
		ObnoRix.MIME.TElMessageHeaderField field = null;
		boolean bIsError = false;
		boolean bCompleted = false;
		result = 0;
		sTmp = ObnoRix.Base.SBUtils.emptyAnsiString();
		if (!bAssembleSource)
		{
			// Null entries are removed first, so the loop below can call assemble on every
			// remaining item.
			if (fParts != null)
			{
				i = 0;
				while (fParts.getCount() > i)
				{
					if (fParts.getItem(i) != null)
						i++;
					else
						fParts.removeAt(i);
				}
			}
			bIsError = false;
			ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bStopAssemble);
			// This part's own charset wins; the argument is used only when it is empty.
			if (!ObnoRix.Base.SBStrUtils.stringIsEmpty(getCharset()))
				ActualCharset = getCharset();
			else
				ActualCharset = Charset;
			smDestination = new ObnoRix.MIME.TAnsiStringMIMEStream();
			try
			{
				// a stop request leaves the body early; the astAfter notification below still runs
				assembleBody:
				try
				{
					if (super.fMessagePartHandler != null)
					{
						ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
						result = super.fMessagePartHandler.onAssemble(smDestination, ActualCharset, HeaderEncoding, BodyEncoding, AttachEncoding, ObnoRix.MIME.TElOnAssembleState.astBefore, (-1), SBStrUtils.EmptyString, bIsHandled, bStopAssemble);
						if (ObnoRix.Base.TSBBoolean.assign(bStopAssemble))
							break assembleBody;
					}
					// A missing boundary is generated and stored in the header before the header
					// is written, so the header and the delimiter lines agree.
					wBoundary = getBoundary();
					if (((wBoundary == null) ? 0 : wBoundary.length()) == 0)
					{
						wBoundary = generateBoundary();
						setBoundary(wBoundary);
					}
					// The chosen charset is written into the Content-Type parameters when that
					// field exists.
					if ((!ObnoRix.Base.SBStrUtils.stringIsEmpty(ActualCharset)) && (!bAssembleSource))
					{
						field = getHeader().getField("Content-Type", 0);
						if (field != null)
							field.setParamValue("charset", ActualCharset);
					}
					ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
					// With a handler present, any Content-Transfer-Encoding field is removed and
					// freed before the header is written.
					if (super.fMessagePartHandler != null)
					{
						field = super.fHeader.getField(ObnoRix.MIME.SBMIME.cwsContentTransferEncoding, 0);
						if (field != null)
						{
							((java.util.ArrayList)(super.fHeader.getHeaderFields())).remove(field);
							Object[] fieldRef = new Object[]{field};
							ObnoRix.Base.SBUtils.freeAndNil(fieldRef);
							field = (ObnoRix.MIME.TElMessageHeaderField)(fieldRef[0]);
						}
						result = super.fMessagePartHandler.onAssemble(smDestination, ActualCharset, HeaderEncoding, BodyEncoding, AttachEncoding, ObnoRix.MIME.TElOnAssembleState.astHeaderBefore, (-1), wBoundary, bIsHandled, bStopAssemble);
						if (ObnoRix.Base.TSBBoolean.assign(bStopAssemble))
							break assembleBody;
					}
					// Unless the handler wrote it, the header is written followed by an extra
					// CRLF, which leaves the blank line that ends the header.
					if (ObnoRix.Base.TSBBoolean.not(bIsHandled))
					{
						AnsistringClass[] headerRef = new AnsistringClass[]{sTmp};
						int headerResult = super.fHeader.assemble(headerRef, ActualCharset, HeaderEncoding, super.fMessagePartHandler);
						sTmp = headerRef[0];
						result = headerResult;
						Tmp = sTmp;
						sTmp = ObnoRix.Base.SBStrUtils.sbConcatAnsiStrings(Tmp, AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short)0));
						AnsistringClass[] tmpRef = new AnsistringClass[]{Tmp};
						ObnoRix.Base.SBUtils.releaseString(tmpRef);
						Tmp = tmpRef[0];
						SBMIMEStream.writeStringToStream(sTmp, smDestination, 1, (-1));
						AnsistringClass[] sTmpRef = new AnsistringClass[]{sTmp};
						ObnoRix.Base.SBUtils.releaseString(sTmpRef);
						sTmp = sTmpRef[0];
					}
					if (super.fMessagePartHandler != null)
					{
						ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
						result = super.fMessagePartHandler.onAssemble(smDestination, ActualCharset, HeaderEncoding, BodyEncoding, AttachEncoding, ObnoRix.MIME.TElOnAssembleState.astHeaderAfter, (-1), wBoundary, bIsHandled, bStopAssemble);
						if (ObnoRix.Base.TSBBoolean.assign(bStopAssemble))
							break assembleBody;
					}
					ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
					if (super.fMessagePartHandler != null)
					{
						result = super.fMessagePartHandler.onAssemble(smDestination, ActualCharset, HeaderEncoding, BodyEncoding, AttachEncoding, ObnoRix.MIME.TElOnAssembleState.astBodyBefore, (-1), wBoundary, bIsHandled, bStopAssemble);
						if (ObnoRix.Base.TSBBoolean.assign(bStopAssemble))
							break assembleBody;
					}
					if (ObnoRix.Base.TSBBoolean.not(bIsHandled))
					{
						// Only a top-level list without a handler gets a preamble line: the
						// message's FMIMEPrefix if one is set, otherwise cCapMultiPart.
						if ((fParent == null) && (super.fMessagePartHandler == null))
						{
							if ((super.fMessage == null) || ObnoRix.Base.SBStrUtils.stringIsEmpty(super.fMessage.FMIMEPrefix))
							{
								SBMIMEStream.writeStringToStream(ObnoRix.Base.TByteArrayConst.assign(ObnoRix.MIME.SBMIME.cCapMultiPart), smDestination, 0, (-1));
							}
							else
							{
								sTmp = ObnoRix.Base.SBUtils.ansiStringOfString(super.fMessage.FMIMEPrefix);
								SBMIMEStream.writeStringToStream(sTmp, smDestination, 1, (-1));
								AnsistringClass[] prefixRef = new AnsistringClass[]{sTmp};
								ObnoRix.Base.SBUtils.releaseString(prefixRef);
								sTmp = prefixRef[0];
							}
							SBMIMEStream.writeStringToStream(AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short)0), smDestination, 1, (-1));
						}
						// With two parts and boundary b, the output reads --b CRLF, part 1, CRLF
						// --b CRLF, part 2, CRLF --b-- CRLF.
						SBMIMEStream.writeStringToStream(AnsistringClass.CreateFromLiteralStringBytes("--", (short)0), smDestination, 1, (-1));
						sTmp = ObnoRix.Base.SBUtils.ansiStringOfString(wBoundary);
						SBMIMEStream.writeStringToStream(sTmp, smDestination, 1, (-1));
						AnsistringClass[] firstBoundaryRef = new AnsistringClass[]{sTmp};
						ObnoRix.Base.SBUtils.releaseString(firstBoundaryRef);
						sTmp = firstBoundaryRef[0];
						SBMIMEStream.writeStringToStream(AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short)0), smDestination, 1, (-1));
						if (super.fMessagePartHandler != null)
						{
							ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
							result = super.fMessagePartHandler.onAssemble(smDestination, ActualCharset, HeaderEncoding, BodyEncoding, AttachEncoding, ObnoRix.MIME.TElOnAssembleState.astBodyAfterFirstBoundary, (-1), wBoundary, bIsHandled, bStopAssemble);
							if (ObnoRix.Base.TSBBoolean.assign(bStopAssemble))
								break assembleBody;
						}
						iAdded = 0;
						if ((fParts != null) && (fParts.getCount() > 0))
						{
							i = -1;
							while ((fParts.getCount() - 1) > i)
							{
								i++;
								if (((i + 1) % 3 == 0) || (iAdded > 500 * 1024))
								{
									iAdded = 0;
								}
								iPrevPos = smDestination.getPosition();
								mp = (ObnoRix.MIME.TElMessagePart)(fParts.getItem(i));
								ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
								if (super.fMessagePartHandler != null)
								{
									result = super.fMessagePartHandler.onAssemble(smDestination, ActualCharset, HeaderEncoding, BodyEncoding, AttachEncoding, ObnoRix.MIME.TElOnAssembleState.astBodyPartBefore, i, wBoundary, bIsHandled, bStopAssemble);
									if (ObnoRix.Base.TSBBoolean.assign(bStopAssemble))
										break assembleBody;
								}
								if (ObnoRix.Base.TSBBoolean.not(bIsHandled))
								{
									// Children are assembled with the Charset argument rather than
									// ActualCharset. The first nonzero child result is kept unless
									// a later handler call overwrites result.
									rTmp = mp.assemble(smDestination, Charset, HeaderEncoding, BodyEncoding, AttachEncoding, bAssembleSource);
									if (result == 0)
										result = rTmp;
								}
								SBMIMEStream.writeStringToStream(AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short)0), smDestination, 1, (-1));
								ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
								if (super.fMessagePartHandler != null)
								{
									result = super.fMessagePartHandler.onAssemble(smDestination, ActualCharset, HeaderEncoding, BodyEncoding, AttachEncoding, ObnoRix.MIME.TElOnAssembleState.astBodyPartAfter, i, wBoundary, bIsHandled, bStopAssemble);
									if (ObnoRix.Base.TSBBoolean.assign(bStopAssemble))
										break assembleBody;
								}
								if (ObnoRix.Base.TSBBoolean.not(bIsHandled))
								{
									SBMIMEStream.writeStringToStream(AnsistringClass.CreateFromLiteralStringBytes("--", (short)0), smDestination, 1, (-1));
									sTmp = ObnoRix.Base.SBUtils.ansiStringOfString(wBoundary);
									SBMIMEStream.writeStringToStream(sTmp, smDestination, 1, (-1));
									AnsistringClass[] partBoundaryRef = new AnsistringClass[]{sTmp};
									ObnoRix.Base.SBUtils.releaseString(partBoundaryRef);
									sTmp = partBoundaryRef[0];
									// Only the delimiter after the last child gets the closing
									// "--".
									if ((fParts.getCount() - 1) == i)
										SBMIMEStream.writeStringToStream(AnsistringClass.CreateFromLiteralStringBytes("--", (short)0), smDestination, 1, (-1));
									SBMIMEStream.writeStringToStream(AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short)0), smDestination, 1, (-1));
								}
								iAdded += smDestination.getPosition() - iPrevPos;
							}
						}
					}
					if (super.fMessagePartHandler != null)
					{
						ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
						result = super.fMessagePartHandler.onAssemble(smDestination, ActualCharset, HeaderEncoding, BodyEncoding, AttachEncoding, ObnoRix.MIME.TElOnAssembleState.astBodyAfter, (-1), wBoundary, bIsHandled, bStopAssemble);
						if (ObnoRix.Base.TSBBoolean.assign(bStopAssemble))
							break assembleBody;
					}
					bCompleted = true;
				}
				catch (Throwable e)
				{
					bIsError = true;
					throw e;
				}
			}
			finally
			{
				try
				{
					// On error, both flags are forced true before the final astAfter call. A
					// result above 1 from that call counts as an error, and 0 or 1 clears it.
					if (super.fMessagePartHandler != null)
					{
						ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
						if (bIsError)
						{
							ObnoRix.Base.TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
							ObnoRix.Base.TSBBoolean.assign(true).fpcDeepCopy(bStopAssemble);
						}
						try
						{
							result = super.fMessagePartHandler.onAssemble(smDestination, ActualCharset, HeaderEncoding, BodyEncoding, AttachEncoding, ObnoRix.MIME.TElOnAssembleState.astAfter, (-1), wBoundary, bIsHandled, bStopAssemble);
						}
						catch (Throwable e)
						{
							bIsError = true;
							throw e;
						}
						if (result <= 1)
							bIsError = false;
						else
							bIsError = true;
					}
				}
				finally
				{
					// The buffer reaches Destination only on success and when it is non-empty. On
					// failure the handler is asked to set an error, unless it already has error
					// text.
					if (!bIsError && smDestination.getSize() > 0)
					{
						Destination.write(smDestination.getMemory(), 0, (int)(smDestination.getLength()));
					}
					else
						if ((super.fMessagePartHandler != null) && bIsError)
					{
						if (((super.fMessagePartHandler.fErrorText == null) ? 0 : super.fMessagePartHandler.fErrorText.length()) == 0)
							super.fMessagePartHandler.setError();
					}
					Object[] destinationRef = new Object[]{smDestination};
					ObnoRix.Base.SBUtils.freeAndNil(destinationRef);
					smDestination = (TAnsiStringMIMEStream)(destinationRef[0]);
				}
			}
			if (bCompleted)
			{
				byte[][] vBufRef = new byte[][]{vBuf};
				ObnoRix.Base.SBUtils.releaseArray(vBufRef);
				vBuf = vBufRef[0];
				AnsistringClass[] sTmpRef = new AnsistringClass[]{sTmp};
				ObnoRix.Base.SBUtils.releaseString(sTmpRef);
				sTmp = sTmpRef[0];
				String[] wBoundaryRef = new String[]{wBoundary};
				ObnoRix.Base.SBUtils.releaseString(wBoundaryRef);
				wBoundary = wBoundaryRef[0];
			}
		}
		else
			if (super.fStream == null)
				result = 3;
			else
			{
				// The copy starts at the header when its position is known and includes its
				// length. Otherwise it starts at the body. Example: header at 100 with 40 bytes
				// and body 360 copies 400 bytes from 100.
				if ((super.fHeader == null) || (super.fHeader.fStreamPosBegin < 0))
				{
					iPrevPos = (-1);
					iAdded = 0;
				}
				else
				{
					iPrevPos = super.fHeader.fStreamPosBegin;
					iAdded = super.fHeader.fBodyLen;
				}
				if (iPrevPos < 0)
					iPrevPos = super.fStreamPosBegin;
				iAdded += super.fBodyLen;
				if ((iPrevPos >= 0) && (iAdded > 0))
				{
					super.fStream.setPosition(iPrevPos);
					byte[][] vBufRef = new byte[][]{vBuf};
					ObnoRix.Base.SBUtils.setLength(vBufRef, (int)(iAdded));
					vBuf = vBufRef[0];
					super.fStream.read(vBuf, 0, ((int)iAdded));
					Destination.write(vBuf, 0, ((int)iAdded));
				}
			}
		return result;
	}

	/**
	 * A list with no fParts object reports zero children.
	 */
	@Override public int getPartsCount()
	{
		int result = 0;
		if (fParts == null)
			result = 0;
		else
			result = fParts.getCount();
		return result;
	}
	
	/**
	 * Out-of-range indexes, negative or at least the count, give null rather than an exception.
	 */
	@Override public TElMessagePart getPart(int Index)
	{
		TElMessagePart result = null;
		if ((Index < 0) || (fParts.getCount() <= Index))
			result = null;
		else
			result = (TElMessagePart)(fParts.getItem(Index));
		return result;
	}

	/**
	 * Returns the part actually stored, either Part itself or its clone, or null when Part is null
	 * or cloning fails. An index inside the list inserts there; any other value appends. With 3
	 * children, index 1 inserts and index 3 or -1 appends.
	 */
	@Override public TElMessagePart addPart(TElMessagePart Part, boolean bMakeCopy, int PartIndex)
	{
		TElMessagePart result = null;
		if (Part == null)
			result = null;
		else
		{
			if (!bMakeCopy)
				result = Part;
			else
			{
				result = Part.clone_2();
				if (result == null)
					return result;
			}
			setParent(result);
			if ((PartIndex >= 0) && (fParts.getCount() > PartIndex))
				fParts.insert(PartIndex, result);
			else
				fParts.add(result);
		}
		return result;
	}
	
	/**
	 * An index with no part is ignored. Otherwise the entry is removed, and the part is freed only
	 * when bDestroy is true.
	 */
	@Override public void deletePart(int Index, boolean bDestroy)
	{
		TElMessagePart Part = null;
		Part = getPart(Index);
		if (Part != null)
		{
			fParts.removeAt(Index);
			if (bDestroy)
			{
				Object[] partRef = new Object[]{Part};
				ObnoRix.Base.SBUtils.freeAndNil(partRef);
				Part = (TElMessagePart)(partRef[0]);
			}
		}
	}
	
	/**
	 * Removes the first matching entry; with bDestroy the part is freed even if it was not in this
	 * list.
	 */
	@Override public void deletePart(TElMessagePart Part, boolean bDestroy)
	{
		if (Part != null)
		{
			((java.util.ArrayList)(fParts)).remove(Part);
			if (bDestroy)
			{
				Object[] partRef = new Object[]{Part};
				ObnoRix.Base.SBUtils.freeAndNil(partRef);
				Part = (TElMessagePart)(partRef[0]);
			}
		}
	}
	
	@Override public boolean isText()
	{
		boolean result = false;
		result = false;
		return result;
	}

	@Override public boolean isTextPlain()
	{
		boolean result = false;
		result = false;
		return result;
	}

	@Override public boolean isMessage()
	{
		boolean result = false;
		result = false;
		return result;
	}

	@Override public boolean isImage()
	{
		boolean result = false;
		result = false;
		return result;
	}

	@Override public boolean isAudio()
	{
		boolean result = false;
		result = false;
		return result;
	}

	@Override public boolean isVideo()
	{
		boolean result = false;
		result = false;
		return result;
	}
	
	/**
	 * The only type test that answers true; assign uses it to pick the multipart copy path.
	 */
	@Override public boolean isMultipart()
	{
		boolean result = false;
		result = true;
		return result;
	}
	
	@Override public String getContentType()
	{
		String result = "";
		result = super.getContentType();
		return result;
	}

	/**
	 * A multipart has no single body of its own, so the size is always reported as 0 and the
	 * stored parsing result is returned.
	 */
	@Override public int getDataSize(ObnoRix.Base.TSBInteger Size)
	{
		int result = 0;
		ObnoRix.Base.TSBInteger.assign(0).fpcDeepCopy(Size);
		result = super.fParsingResult;
		return result;
	}

	/**
	 * Gives an empty string plus the stored parsing result.
	 */
	@Override public int getData(ObnoRix.Base.TSBString wsData)
	{
		int result = 0;
		ObnoRix.Base.TSBString.assign("").fpcDeepCopy(wsData);
		result = super.fParsingResult;
		return result;
	}

	/**
	 * Empties the buffer and sets its size to 0; the return value is the stored parsing result.
	 */
	@Override public int getData(ObnoRix.Base.TByteArrayConst Buffer, ObnoRix.Base.TSBInteger BufferSize)
	{
		int result = 0;
		byte[][] dataRef = new byte[][]{Buffer.Data};
		ObnoRix.Base.SBUtils.setLength(dataRef, 0);
		Buffer.Data = dataRef[0];
		ObnoRix.Base.TSBInteger.assign(0).fpcDeepCopy(BufferSize);
		result = super.fParsingResult;
		return result;
	}
	
	/**
	 * Each call appends a new plain child holding the data and leaves existing children unchanged.
	 */
	@Override public void setData(ObnoRix.Base.TElStream Stream, int DataSize, boolean bMakeCopy)
	{
		TElMessagePart PartNew = null;
		PartNew = new TElMessagePart(super.fMessage, this);
		fParts.add(PartNew);
		PartNew.setData(Stream, DataSize, bMakeCopy);
	}
	
	@Override public void setData(String wsData)
	{
		TElMessagePart PartNew = null;
		PartNew = new TElMessagePart(super.fMessage, this);
		fParts.add(PartNew);
		PartNew.setData(wsData);
	}
	
	@Override public void setData(byte[] Buffer, int Offset, int Count)
	{
		TElMessagePart PartNew = null;
		PartNew = new TElMessagePart(super.fMessage, this);
		fParts.add(PartNew);
		PartNew.setData(Buffer, Offset, Count);
	}
	
	/**
	 * Counts attachments depth-first: plain children count when isAttachment is true, and nested
	 * multiparts add their own totals.
	 */
	@Override public int getAttachmentsCount()
	{
		int result = 0;
		int idx = 0;
		int Count = 0;
		TElMessagePart Part = null;
		result = 0;
		Count = getPartsCount();
		for (idx = 0; idx <= (Count-1); idx++)
		{
			Part = getPart(idx);
			if (Part != null)
			{
				if (!Part.isMultipart())
				{
					if (Part.isAttachment())
						result++;
				}
				else
					result += Part.getAttachmentsCount();
			}
		}
		return result;
	}
	/**
	 * Finds the attachment at Index in the same depth-first order, subtracting each skipped count
	 * from Index. Example: children [attachment A, multipart with 2, attachment D]: Index 2 enters
	 * the multipart as 1, and Index 3 leaves 0 and returns D. A negative or too large index gives
	 * null.
	 */
	@Override public ObnoRix.MIME.TElMessagePart getAttachment(int Index)
	{
		TElMessagePart result = null;
		int iAttachCount = 0;
		int i = 0;
		int iMultipartAttachCount = 0;
		result = null;
		if (Index >= 0)
		{
			iAttachCount = fParts.getCount();
			for (i = 0; i <= (iAttachCount-1); i++)
			{
				result = getPart(i);
				if (!result.isMultipart())
				{
					if (result.isAttachment())
					{
						if (Index == 0)
							return result;
						Index--;
					}
				}
				else
				{
					// multipart
					iMultipartAttachCount = result.getAttachmentsCount();
					if (iMultipartAttachCount > Index)
					{
						result = result.getAttachment(Index);
						return result;
					}
					else
						Index -= iMultipartAttachCount;
				}
			}
			// no attachment with this index
			result = null;
		}
		return result;
	}
	
	// Generates MIME-compliant boundary string
	// This is used to generate multicomponent boundaries
	private static class TSBMIMEGenerateBoundaryVars
	{
	}
	/**
	 * Example: random values 7 and 42 with a timestamp string 12.5 give
	 * ----=_NextPart_007_0042_1205.
	 */
	public static String generateBoundary()
	{
		TSBMIMEGenerateBoundaryVars nestedVars = new TSBMIMEGenerateBoundaryVars();
		String result = "";
		result = "----=_NextPart_" + SBStrUtils.intToStrPadLeft(system.Random(1000), 3, (char)48) + "_" + SBStrUtils.intToStrPadLeft(system.Random(10000), 4, (char)48) + "_" + replaceNonNumber(nestedVars, Double.toString(ObnoRix.Base.SBUtils.dateTimeToOADate(ObnoRix.Base.SBUtils.now())));
		return result;
	}
	/**
	 * parentFrame is not read; the string is scanned by its 1-based positions.
	 */
	public static final String replaceNonNumber(TSBMIMEGenerateBoundaryVars parentFrame, String S)
	{
		String result = "";
		int i = 0;
		result = S;
		for (i = 1; i <= ((S == null) ? 0 : S.length()); i++)
		{
			int digit = (system.fpc_uchar_to_char(result.charAt(i - 1)) & 0xff) - 48;
			// characters other than '0'..'9' become '0'
			if ((digit < 0) || (digit > 9))
				result = system.fpc_unicodestr_setchar(result, i, (char)48);
		}
		return result;
	}
	/**
	 * Returns the boundary parameter of the first Content-Type field, or an empty string when
	 * there is no such field.
	 */
	public String getBoundary()
	{
		String result = "";
		TElMessageHeaderField contentType = null;
		contentType = super.fHeader.getField(ObnoRix.MIME.SBMIME.cwsContentType, 0);
		if (contentType == null)
			result = "";
		else
			result = contentType.getParamValue(ObnoRix.MIME.SBMIME.cwsBoundary);
		return result;
	}
	
	/**
	 * Any existing boundary parameter is deleted first, so at most one remains. An empty value
	 * just removes it, and with no Content-Type field nothing changes.
	 */
	public void setBoundary(String Boundary)
	{
		String wsBoundary = "";
		TElMessageHeaderField contentType = null;
		contentType = super.fHeader.getField(ObnoRix.MIME.SBMIME.cwsContentType, 0);
		if (contentType != null)
		{
			contentType.deleteParam(ObnoRix.MIME.SBMIME.cwsBoundary);
			if (((Boundary == null) ? 0 : Boundary.length()) > 0)
			{
				wsBoundary = Boundary;
				// A value starting with a line feed has its start cut by stringRemove before it is
				// stored.
				if (wsBoundary.charAt(0) == '\n')
					wsBoundary = SBStrUtils.stringRemove(wsBoundary, 1, 2);
				contentType.addParam(ObnoRix.MIME.SBMIME.cwsBoundary, wsBoundary);
				String[] boundaryRef = new String[]{wsBoundary};
				ObnoRix.Base.SBUtils.releaseString(boundaryRef);
				wsBoundary = boundaryRef[0];
			}
		}
	}
	
	/**
	 * Target that create looks up by name; it builds a list with the default constructor.
	 */
	public static TElMultiPartList create__fpcvirtualclassmethod__(Class c)
	{
		TElMultiPartList result = null;
		result = new TElMultiPartList();
		return result;
	}

	/**
	 * Calls create__fpcvirtualclassmethod__ by name on class c through a procedure wrapper and
	 * casts the result, so the class passed in chooses which static method runs.
	 */
	public static TElMultiPartList create(Class c)
	{
		VirtualCreateNoArgs proc = new VirtualCreateNoArgs();
		TElMultiPartList result = null;
		new VirtualCreateNoArgs(c, "create__fpcvirtualclassmethod__", new Class[]{java.lang.Class.class}).fpcDeepCopy(proc);
		result = proc.invoke();
		return result;
	}

	/**
	 * Wrapper binding a named method on an instance or class and typing its result as
	 * TElMultiPartList.
	 */
	private static final class VirtualCreateNoArgs extends FpcBaseProcVarType
	{
		public VirtualCreateNoArgs(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateNoArgs(TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateNoArgs()
		{
		}

		public final TElMultiPartList invoke()
		{
			TElMultiPartList result = null;
			result = (TElMultiPartList)(invokeObjectFunc(new Object[]{}));
			return result;
		}
	}

	public static TElMultiPartList create__fpcvirtualclassmethod__(Class c, TElMessage AMessage, TElMessagePart AParent)
	{
		TElMultiPartList result = null;
		result = new TElMultiPartList(AMessage, AParent);
		return result;
	}

	/**
	 * As the other create, but resolves the overload that takes a message and a parent and
	 * forwards both.
	 */
	public static TElMultiPartList create(Class c, TElMessage AMessage, TElMessagePart AParent)
	{
		VirtualCreateWithArgs proc = new VirtualCreateWithArgs();
		TElMultiPartList result = null;
		new VirtualCreateWithArgs(c, "create__fpcvirtualclassmethod__", new Class[]{java.lang.Class.class, ObnoRix.MIME.TElMessage.class, ObnoRix.MIME.TElMessagePart.class}).fpcDeepCopy(proc);
		result = proc.invoke(AMessage, AParent);
		return result;
	}

	/**
	 * Like VirtualCreateNoArgs, but invoke forwards the message and the parent.
	 */
	private static final class VirtualCreateWithArgs extends FpcBaseProcVarType
	{
		public VirtualCreateWithArgs(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateWithArgs(TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateWithArgs()
		{
		}

		public final TElMultiPartList invoke(TElMessage AMessage, TElMessagePart AParent)
		{
			TElMultiPartList result = null;
			result = (TElMultiPartList)(invokeObjectFunc(new Object[]{AMessage, AParent}));
			return result;
		}
	}
}
