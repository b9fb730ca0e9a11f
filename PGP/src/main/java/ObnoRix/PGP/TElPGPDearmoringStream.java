/*
 * Turns PGP ASCII armor back into binary data. dataAvailable reads input, converts it to UTF-8
 * when another input encoding is set, and passes it to processBlock, which acts on the state held
 * in FState. State 0 buffers text until processHeaders finds the blank line that ends the header
 * block. State 2 base64-decodes data to the output while updating a CRC-24, state 3 decodes and
 * checks the CRC line after '=', and state 4 spools the footer until processFooterBlock sees both
 * dash runs. State 255 means finished; in multipart mode the bytes after a footer go back through
 * initialize and processBlock, and FProcessedLength counts consumed input scaled by bytes per
 * character.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBase64Context;
import ObnoRix.Base.TSBBoolean;

// Represents a stream allowing to decode/parse armored data.
//
// When data in armored form is passed to this stream, it is transparently dearmored and used for further processing.
// Specify TElPGPDearmoringStream.InputEncoding to control the way data is interpreted.
public class TElPGPDearmoringStream extends TElPGPStream
{
	/**
	 * Byte before the current position, carried across blocks so that an '=' at the start of a new
	 * block can still be checked for preceding whitespace.
	 */
	protected byte FLastChar;
	/**
	 * Base64 decoder state, reset by initialize and again when the CRC line starts, so data and
	 * checksum decode independently.
	 */
	protected TSBBase64Context FContext;
	/**
	 * Armor header line text left after the BEGIN marker is removed; getBoundary returns it.
	 */
	protected String FHeader;
	protected TElStringList FHeaders;
	/**
	 * Footer bytes collected across calls while in state 4; in multipart mode the bytes past the
	 * footer become the next part's input.
	 */
	protected byte[] FSpool;
	/**
	 * Raw input in a non-default encoding that unicodeMessageToUtf8 has not yet consumed, kept for
	 * the next dataAvailable call.
	 */
	protected byte[] FUnicodeSpool;
	/**
	 * Running CRC-24 over decoded bytes, compared with the value on the CRC line.
	 */
	protected int FCRC;
	/**
	 * Bytes dataAvailable asks for next: 65536 after initialize, the missing count while a footer
	 * is incomplete, and 0 once finished.
	 */
	protected int FBytesNeeded;
	protected TNotifyEvent FOnInfo;
	protected boolean FMultiPart;
	protected int FInputEncoding;
	/**
	 * Bytes per character of FInputEncoding; it multiplies character counts so FProcessedLength
	 * tracks raw input bytes.
	 */
	protected int FASCIICharSize;

	// Carries the stream instance into the static helpers of processBlock.
	public static final class TSBPGPStreamsDearmoringProcessBlockVars
	{
		public TElPGPDearmoringStream self;
	}

	// TAB, LF, CR and space
	private static boolean isWhiteSpace(byte Value)
	{
		int c = Value & 0xff;
		return c == 0x09 || c == 0x0A || c == 0x0D || c == 0x20;
	}

	/**
	 * Appends Size bytes from Buffer to FSpool: after the resize, the new length minus Size equals
	 * the old length, so the copy lands right after the existing content.
	 */
	protected final void writeToSpoolBuffer(byte[] Buffer, int Index, int Size)
	{
		byte[][] spoolRef = new byte[][]{FSpool};
		SBUtils.setLength(spoolRef, Size + ( (FSpool != null) ? FSpool.length : 0 ));
		FSpool = spoolRef[0];
		SBUtils .<Byte>sbMove(Buffer, Index, FSpool, ( (FSpool != null) ? FSpool.length : 0 ) - Size, Size);
	}

	/**
	 * Resets everything one armored part needs, for the start of a stream or the next part of a
	 * multipart input; FBuffer is left untouched, which the multipart path relies on to keep bytes
	 * it has already moved there.
	 */
	protected void initialize()
	{
		byte[][] spoolRef = new byte[][]{FSpool};
		SBUtils.setLength(spoolRef, 0);
		FSpool = spoolRef[0];
		byte[][] unicodeSpoolRef = new byte[][]{FUnicodeSpool};
		SBUtils.setLength(unicodeSpoolRef, 0);
		FUnicodeSpool = unicodeSpoolRef[0];
		// CRC-24 initial value
		FCRC = 0xB704CE;
		FState = 0;
		String[] headerRef = new String[]{FHeader};
		SBUtils.setLength(headerRef, 0);
		FHeader = headerRef[0];
		FHeaders.clear();
		// Recomputed from the current FInputEncoding, so an encoding set after construction takes
		// effect at the next reset.
		FASCIICharSize = SBPGPUtils.bytesInEncoding(FInputEncoding);
		FBytesNeeded = 65536;
		SBEncoding.b64InitializeDecoding(FContext);
	}

	/**
	 * Routes a block by FState; in state 0 input goes to FBuffer first because the header block
	 * may span several blocks, and once headers parse, the whole buffered remainder is decoded as
	 * armored data.
	 */
	protected void processBlock(byte[] Buffer, int Index, int Size)
	{
		TSBPGPStreamsDearmoringProcessBlockVars nestedVars = new TSBPGPStreamsDearmoringProcessBlockVars();
		nestedVars .self  = this;
		if (FState != 0)
		{
			switch (FState)
			{
				// armored data and the CRC line
				case 2:
				case 3:
					processArmoredBlock(nestedVars, Buffer, Index, Size);
				break;

				// footer line
				case 4:
					// The footer can arrive split over calls, so bytes accumulate in FSpool until
					// processFooterBlock sees the complete line; until then FBytesNeeded holds how
					// many more bytes it wants.
					writeToSpoolBuffer(Buffer, Index, Size);
					if (processFooterBlock(nestedVars, FSpool))
					{
						if (!FMultiPart)
						{
							nFinalize();
							// Without MultiPart the first complete footer ends the stream;
							// OnFinish fires only if a handler is set.
							if (FOnFinish.method.code != null)
							{
								FOnFinish.<Object>invoke(this);
							}

						}
						else
						{
							// Multipart: drop the old buffer, move whatever follows the footer
							// into FBuffer, then reset and re-enter with no new data so the next
							// part's headers are parsed from those bytes. FSpool must be read
							// here, before initialize empties it.
							byte[][] bufferRef = new byte[][]{FBuffer};
							SBUtils.setLength(bufferRef, 0);
							FBuffer = bufferRef[0];
							Size = getFooterLength(nestedVars, FSpool);
							writeToInternalBuffer(FSpool, Size, ( (FSpool != null) ? FSpool.length : 0 ) - Size);
							initialize();
							processBlock(null, 0, 0);
						}

					}

				break;

			}
		}
		else
		{
			writeToInternalBuffer(Buffer, Index, Size);
			if (processHeaders(nestedVars))
			{
				FState = 2;
				FLastChar = 0;
				processArmoredBlock(nestedVars, FBuffer, 0, ( (FBuffer != null) ? FBuffer.length : 0 ));
			}

		}

	}

	/**
	 * Strips leading whitespace, then looks for the blank line ending the header block by trying
	 * CR CR LF triplets, then CR LF or LF CR pairs, then single CR or LF. A line end counts as the
	 * end of the block when only whitespace lies between it and the previous line end. J marks the
	 * first of those two line ends, so bytes 0 to J-1 hold the armor header line and any header
	 * lines. Returns true once they are parsed and removed from FBuffer, and false while more
	 * input is needed.
	 */
	public static final boolean processHeaders(TSBPGPStreamsDearmoringProcessBlockVars nestedVars)
	{
		boolean result = false;
		byte[] S = new byte[0];
		byte[] Head = new byte[0];
		try
		{
			int I = 0;
			int J = 0;
			boolean Found =  false;
			boolean LastIsCRLF =  false;
			boolean EOL3Used =  false;
			int BufSize = 0;
			int Ptr = 0;
			int StartPtr = 0;
			int PtrSize = 0;
			result = false;
			Found = false;
			J = 0;
			EOL3Used = false;
			I = 0;
			while ((nestedVars .self  .FBuffer != null ? nestedVars .self  .FBuffer.length : 0) > I && isWhiteSpace(nestedVars .self  .FBuffer[I]))
			{
				I++;
			}
			if (I > 0)
			{
				SBUtils .<Byte>sbMove(nestedVars .self  .FBuffer, I, nestedVars .self  .FBuffer, 0, ( (nestedVars .self  .FBuffer != null) ? nestedVars .self  .FBuffer.length : 0 ) - I);
				byte[][] bufferRef = new byte[][]{nestedVars .self  .FBuffer};
				SBUtils.setLength(bufferRef, ( (nestedVars .self  .FBuffer != null) ? nestedVars .self  .FBuffer.length : 0 ) - I);
				nestedVars .self  .FBuffer = bufferRef[0];
				// Skipped whitespace still counts as consumed input.
				nestedVars .self  .FProcessedLength += I * nestedVars .self  .FASCIICharSize;
			}

			BufSize = ( (nestedVars .self  .FBuffer != null) ? nestedVars .self  .FBuffer.length : 0 );
			// Fewer than 5 bytes cannot hold even the leading dashes, so nothing is decided until
			// more arrives.
			if (BufSize >= 5)
			{
				// the empty line ending the header block may be written as CR CR LF
				LastIsCRLF = false;
				for (I = 0; I < BufSize - 2; I++)
				{
					if (!isWhiteSpace(nestedVars .self  .FBuffer[I]))
					{
						LastIsCRLF = false;
					}

					{
						byte[] a = nestedVars .self  .FBuffer;
						if ((a[I] & 0xff) == 0x0D && (a[I + 1] & 0xff) == 0x0D && (a[I + 2] & 0xff) == 0x0A)
						{
							if (!LastIsCRLF)
							{
								EOL3Used = true;
								LastIsCRLF = true;
								J = I;
								I += 2;
							}
							else
							{
								Found = true;
								break;
							}

						}

					}

				}

				// CR LF or LF CR line ends
				if (!Found)
				{
					LastIsCRLF = false;
					for (I = 0; I < BufSize - 1; I++)
					{
						if (!isWhiteSpace(nestedVars .self  .FBuffer[I]))
						{
							LastIsCRLF = false;
						}

						{
							byte[] a = nestedVars .self  .FBuffer;
							// Two adjacent line-end bytes that differ form one CR LF or LF CR
							// pair; equal bytes such as LF LF are left for the single-character
							// pass.
							if ((a[I] & 0xff) == 0x0D || (a[I] & 0xff) == 0x0A)
							if ( ((a[I + 1] & 0xff) == 0x0D || (a[I + 1] & 0xff) == 0x0A) && (a[I] & 0xff) != (a[I + 1] & 0xff) )
							{
								if (!LastIsCRLF)
								{
									LastIsCRLF = true;
									J = I;
									I++;
								}
								else
								{
									Found = true;
									break;
								}

							}

						}

					}
				}

				// single CR or LF line ends
				if (!Found && !EOL3Used)
				{
					// Skipped once CR CR LF was seen, so such input is not split at its CR pairs;
					// a match here needs a second line end equal to the one at J, for example LF
					// LF or LF space LF.
					I = 0;
					LastIsCRLF = false;
					for (; I < BufSize; I++)
					{
						if (!isWhiteSpace(nestedVars .self  .FBuffer[I]))
						{
							LastIsCRLF = false;
						}

						if ((nestedVars .self  .FBuffer[I] & 0xff) == 0x0D || (nestedVars .self  .FBuffer[I] & 0xff) == 0x0A)
						{
							if (LastIsCRLF && (nestedVars .self  .FBuffer[I] & 0xff) == (nestedVars .self  .FBuffer[J] & 0xff))
							{
								Found = true;
								break;
							}

							LastIsCRLF = true;
							J = I;
						}

					}
				}

				// S takes the first J bytes and drops the first five, the leading dashes. The text
				// before the next five dashes must start with BEGIN_LINE, and what follows
				// BEGIN_LINE and one more character becomes FHeader.
				if (Found)
				{
					byte[][] sRef = new byte[][]{S};
					SBUtils.setLength(sRef, J);
					S = sRef[0];
					SBUtils .<Byte>sbMove(nestedVars .self  .FBuffer, 0, S, 0, J);
					SBUtils .<Byte>sbMove(S, 5, S, 0, ( (S != null) ? S.length : 0 ) - 5);
					sRef[0] = S;
					SBUtils.setLength(sRef, ( (S != null) ? S.length : 0 ) - 5);
					S = sRef[0];
					I = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.FiveDashesByteArray), S, 0);
					if (I >= 0)
					{
						nestedVars .self  .FHeader = SBUtils.stringOfBytes(SBStrUtils.sbCopy(S, 0, I));
						S = SBStrUtils.sbCopy(S, I + 5, ( (S != null) ? S.length : 0 ));
						if (!SBStrUtils.stringStartsWith(nestedVars .self  .FHeader, SBUtils.stringOfBytes(SBPGPConstants.BEGIN_LINE)))
						{
							throw new EElPGPDearmoringStreamException("Invalid header line");
						}

						nestedVars .self  .FHeader = SBStrUtils.stringSubstring(nestedVars .self  .FHeader, SBUtils.constLength(SBPGPConstants.BEGIN_LINE) + 1);
						Ptr = 0;
						PtrSize = ( (S != null) ? S.length : 0 );
						// Splits the rest of the header block into lines at CR or LF, skipping
						// runs of line ends, and adds each line as a UTF-8 string; the body runs
						// at least once, so an empty remainder still adds one entry.
						do
						{
							while (PtrSize > 0 && ( (S[Ptr] & 0xff) == 0x0A || (S[Ptr] & 0xff) == 0x0D))
							{
								Ptr++;
								PtrSize--;
							}

							StartPtr = Ptr;
							while (PtrSize > 0 && (S[Ptr] & 0xff) != 0x0A && (S[Ptr] & 0xff) != 0x0D)
							{
								Ptr++;
								PtrSize--;
							}

							Head = SBStrUtils.sbCopy(S, StartPtr, Ptr - StartPtr);
							nestedVars .self  .FHeaders.add(SBStrUtils.utf8ToStr(Head));
						}
						while (PtrSize > 0);

						// Only the J bytes before the blank line are removed; the line ends after
						// them stay in FBuffer and reach the decoder together with the data.
						nestedVars .self  .FProcessedLength += SBPGPUtils.sizeOfMessageInEncoding(nestedVars .self  .FInputEncoding, nestedVars .self  .FBuffer, 0, J);
						SBUtils .<Byte>sbMove(nestedVars .self  .FBuffer, J, nestedVars .self  .FBuffer, 0, ( (nestedVars .self  .FBuffer != null) ? nestedVars .self  .FBuffer.length : 0 ) - J);
						byte[][] bufferRef = new byte[][]{nestedVars .self  .FBuffer};
						SBUtils.setLength(bufferRef, ( (nestedVars .self  .FBuffer != null) ? nestedVars .self  .FBuffer.length : 0 ) - J);
						nestedVars .self  .FBuffer = bufferRef[0];
						if (nestedVars .self  .FOnInfo.method.code != null)
						{
							nestedVars .self  .FOnInfo.<Object>invoke(nestedVars .self);
						}

						result = true;
					}
					else
					{
						throw new EElPGPDearmoringStreamException("Invalid header line");
					}

				}
				else
				if ((BufSize > 5 && !SBUtils.compareMem(nestedVars .self  .FBuffer, 0, TByteArrayConst.assign(SBConstants.FiveDashesByteArray), 0, 5)) || BufSize > 4096)
				{
					throw new EElPGPDearmoringStreamException("Invalid header line");
				}

			}

			return result;
		}
		finally
		{
			SBUtils.releaseArray(new byte[][]{S});
			SBUtils.releaseArray(new byte[][]{Head});
		}

	}

	/**
	 * Checks whether Buf holds a complete footer: five dashes, text up to the next '-', then five
	 * more dashes. If so it returns true and counts the footer in FProcessedLength; otherwise it
	 * sets FBytesNeeded and returns false. For the 13 bytes of '-----END X---', the scan stops at
	 * index 10 with 3 bytes left, so FBytesNeeded becomes 2.
	 */
	public static final boolean processFooterBlock(TSBPGPStreamsDearmoringProcessBlockVars nestedVars, byte[] Buf)
	{
		boolean result = false;
		int OrigBufSize = 0;
		int BufSize = 0;
		int Ptr = 0;
		BufSize = ( (Buf != null) ? Buf.length : 0 );
		OrigBufSize = BufSize;
		result = false;
		if (BufSize >= 5)
		{
			if (!SBUtils.compareMem(Buf, 0, SBConstants.FiveDashesByteArray, 0, 5))
			{
				throw new EElPGPDearmoringStreamException("Unexpected character");
			}

			Ptr = 0;
			Ptr += 5;
			BufSize -= 5;
			while (BufSize > 0 && (Buf[Ptr] & 0xff) != 0x2D)
			{
				Ptr++;
				BufSize--;
			}

			if (BufSize != 0)
			{
				if (BufSize >= 5)
				{
					if (!SBUtils.compareMem(Buf, Ptr, SBConstants.FiveDashesByteArray, 0, 5))
					{
						throw new EElPGPDearmoringStreamException("Unexpected character");
					}

					result = true;
					// OrigBufSize minus BufSize is the length up to the closing dashes; adding 5
					// covers the dashes themselves.
					nestedVars .self  .FProcessedLength += (OrigBufSize - BufSize + 5) * nestedVars .self  .FASCIICharSize;
				}
				else
				{
					nestedVars .self  .FBytesNeeded = 5 - BufSize;
				}

			}
			else
			{

				// No second dash run has started yet, so at least five more bytes are requested.
				nestedVars .self  .FBytesNeeded = 5;
			}

		}
		else
		{

			nestedVars .self  .FBytesNeeded = 5 - BufSize;
		}

		return result;
	}

	/**
	 * Returns the byte length of the complete footer at the start of Buf, 5 plus the text plus 5,
	 * for example 15 for '-----END X-----'. Unlike processFooterBlock it throws instead of waiting
	 * on incomplete input, and both callers reach it only after processFooterBlock returned true.
	 */
	public static final int getFooterLength(TSBPGPStreamsDearmoringProcessBlockVars nestedVars, byte[] Buf)
	{
		int result = 0;
		int Ptr = 0;
		int BufSize = 0;
		result = 0;
		BufSize = ( (Buf != null) ? Buf.length : 0 );
		if (BufSize >= 5)
		{
			if (!SBUtils.compareMem(Buf, 0, SBConstants.FiveDashesByteArray, 0, 5))
			{
				throw new EElPGPDearmoringStreamException("Unexpected character");
			}

			Ptr = 0;
			Ptr += 5;
			BufSize -= 5;
			result += 5;
			while (BufSize > 0 && (Buf[Ptr] & 0xff) != 0x2D)
			{
				Ptr++;
				BufSize--;
				result++;
			}

			if (BufSize != 0)
			{
				if (BufSize >= 5)
				{
					if (!SBUtils.compareMem(Buf, 0, SBConstants.FiveDashesByteArray, 0, 5))
					{
						throw new EElPGPDearmoringStreamException("Unexpected character");
					}

					result += 5;
				}
				else
				{
					throw new EElPGPDearmoringStreamException("Unexpected character");
				}

			}
			else
			{
				throw new EElPGPDearmoringStreamException("Unexpected character");
			}

		}
		else
		{
			throw new EElPGPDearmoringStreamException("Unexpected character");
		}

		return result;
	}

	/**
	 * Decodes Size bytes of Buf from Index according to FState. In state 2, base64 data goes to
	 * the output and into the CRC, and the '=' that opens the CRC line moves the stream to state
	 * 3. In state 3 the checksum is decoded and checked, and a '-' hands the rest of the block to
	 * the footer logic in state 4. Each decode uses Count from a first b64Decode call to size
	 * OutBuf, then calls again to fill it.
	 */
	public static final void processArmoredBlock(TSBPGPStreamsDearmoringProcessBlockVars nestedVars, byte[] Buf, int Index, int Size)
	{
		byte[] OutBuf = new byte[0];
		int I = 0;
		int Count = 0;
		int ProcessSize = 0;
		int MessageCRC = 0;
		boolean Res =  false;
		int Len = 0;
		byte[][] OutBufRef = new byte[1][];
		int[] CountRef = new int[1];
		try
		{
			// CRC line following the armored data
			if (nestedVars .self  .FState == 3)
			{
				ProcessSize = Size;
				for (I = 0; I < Size; I++)
				{
					nestedVars .self  .FLastChar = (byte) (Buf[Index + I] & 0xff);
					// The CRC text ends at whitespace or at the '-' that starts the footer.
					if ((nestedVars .self  .FLastChar & 0xff) == 0x0D || (nestedVars .self  .FLastChar & 0xff) == 0x0A || (nestedVars .self  .FLastChar & 0xff) == 0x20 || (nestedVars .self  .FLastChar & 0xff) == 0x09 || (nestedVars .self  .FLastChar & 0xff) == 0x2D)
					{
						ProcessSize = I;
						break;
					}

				}

				if (ProcessSize > 0)
				{
					Count = 0;
					OutBufRef[0] = OutBuf;
					CountRef[0] = Count;
					Res = SBEncoding.b64Decode(nestedVars .self  .FContext, Buf, Index, ProcessSize, OutBufRef, 0, CountRef);
					OutBuf = OutBufRef[0];
					Count = CountRef[0];
					if (Count > 0)
					{
						OutBufRef[0] = OutBuf;
						SBUtils.setLength(OutBufRef, Count);
						OutBuf = OutBufRef[0];
						CountRef[0] = Count;
						Res = SBEncoding.b64Decode(nestedVars .self  .FContext, Buf, Index, ProcessSize, OutBufRef, 0, CountRef);
						OutBuf = OutBufRef[0];
						Count = CountRef[0];
						if (Res)
						{
							// The three decoded bytes form a big-endian 24-bit value compared with
							// the running CRC; for example 0x12 0x34 0x56 gives 0x123456.
							MessageCRC = (((OutBuf[1] & 0xff) << 8) + ((OutBuf[0] & 0xff) << 16)) + (OutBuf[2] & 0xff);
							if (nestedVars .self  .FCRC != MessageCRC)
							{
								throw new EElPGPInvalidCRCException("Invalid CRC");
							}

						}
						else
						{
							throw new EElPGPDearmoringStreamException("Invalid armor");
						}

					}
					else
					if (!Res)
					{

						throw new EElPGPDearmoringStreamException("Invalid armor");
					}

					nestedVars .self  .FProcessedLength += ProcessSize * nestedVars .self  .FASCIICharSize;
				}

				// Bytes between the CRC and the footer are only counted; from the first '-' on,
				// the rest of the block goes to FSpool and the footer path runs as in state 4 of
				// processBlock.
				for (I = ProcessSize; I < Size; I++)
				{
					nestedVars .self  .FLastChar = (byte) (Buf[Index + I] & 0xff);
					if ((nestedVars .self  .FLastChar & 0xff) == 0x2D)
					{
						nestedVars .self  .FProcessedLength += (I - ProcessSize) * nestedVars .self  .FASCIICharSize;
						nestedVars .self  .writeToSpoolBuffer(Buf, Index + I, Size - I);
						nestedVars .self  .FState = 4;
						if (!processFooterBlock(nestedVars, nestedVars .self  .FSpool))
						{
							return;
						}

						if (!nestedVars .self  .FMultiPart)
						{
							nestedVars .self  .nFinalize();
							if (nestedVars .self  .FOnFinish.method.code == null)
							{
								return;
							}

							nestedVars .self  .FOnFinish.<Object>invoke(nestedVars .self);
						}
						else
						{
							byte[][] bufferRef = new byte[][]{nestedVars .self  .FBuffer};
							SBUtils.setLength(bufferRef, 0);
							nestedVars .self  .FBuffer = bufferRef[0];
							Len = getFooterLength(nestedVars, nestedVars .self  .FSpool);
							nestedVars .self  .writeToInternalBuffer(nestedVars .self  .FSpool, Len, ( (nestedVars .self  .FSpool != null) ? nestedVars .self  .FSpool.length : 0 ) - Len);
							nestedVars .self  .initialize();
							nestedVars .self  .processBlock(null, 0, 0);
						}

						return;
					}

				}

				return;
			}

			// armored data, up to the '=' that starts the CRC line
			if (nestedVars .self  .FState == 2)
			{
				ProcessSize = Size;
				for (I = Index; I < Index + Size; I++)
				{
					// An '=' opens the CRC line only when it follows whitespace, so base64 padding
					// as in 'ab==' follows data characters and is decoded normally; at position 0
					// the check uses FLastChar from the previous block.
					if ((Buf[I] & 0xff) == 0x3D)
					{
						if (I > 0)
						{
							nestedVars .self  .FLastChar = (byte) (Buf[I-1] & 0xff);
						}

						if ((nestedVars .self  .FLastChar & 0xff) == 0x0D || (nestedVars .self  .FLastChar & 0xff) == 0x0A || (nestedVars .self  .FLastChar & 0xff) == 0x20 || (nestedVars .self  .FLastChar & 0xff) == 0x09)
						{
							ProcessSize = I;
							break;
						}

					}

				}

				if (ProcessSize > 0)
				{
					// Remembers the last byte fed to the decoder for the whitespace check on the
					// next block.
					nestedVars .self  .FLastChar = (byte) (Buf[Index + ProcessSize - 1] & 0xff);
				}

				Count = 0;
				OutBufRef[0] = OutBuf;
				CountRef[0] = Count;
				Res = SBEncoding.b64Decode(nestedVars .self  .FContext, Buf, Index, ProcessSize, OutBufRef, 0, CountRef);
				OutBuf = OutBufRef[0];
				Count = CountRef[0];
				if (Count > 0)
				{
					OutBufRef[0] = OutBuf;
					SBUtils.setLength(OutBufRef, Count);
					OutBuf = OutBufRef[0];
					CountRef[0] = Count;
					Res = SBEncoding.b64Decode(nestedVars .self  .FContext, Buf, Index, ProcessSize, OutBufRef, 0, CountRef);
					OutBuf = OutBufRef[0];
					Count = CountRef[0];
					if (Res)
					{
						nestedVars .self  .writeToOutput(OutBuf, 0, Count);
						// The CRC-24 covers only decoded bytes, so state 3 compares it against the
						// binary data and not the armored text.
						nestedVars .self  .FCRC = SBPGPUtils.crc24(OutBuf, 0, Count, nestedVars .self  .FCRC);
					}
					else
					{
						throw new EElPGPDearmoringStreamException("Invalid armor");
					}

				}
				else
				if (!Res)
				{

					throw new EElPGPDearmoringStreamException("Invalid armor");
				}

				nestedVars .self  .FProcessedLength += ProcessSize * nestedVars .self  .FASCIICharSize;
				// An '=' was found, so the decoder is flushed and its final bytes are written and
				// added to the CRC before switching to state 3 with a fresh context.
				if (Size > ProcessSize)
				{
					Count = 0;
					OutBufRef[0] = OutBuf;
					CountRef[0] = Count;
					Res = SBEncoding.b64FinalizeDecoding(nestedVars .self  .FContext, OutBufRef, 0, CountRef);
					OutBuf = OutBufRef[0];
					Count = CountRef[0];
					if (Count > 0)
					{
						OutBufRef[0] = OutBuf;
						SBUtils.setLength(OutBufRef, Count);
						OutBuf = OutBufRef[0];
						CountRef[0] = Count;
						Res = SBEncoding.b64FinalizeDecoding(nestedVars .self  .FContext, OutBufRef, 0, CountRef);
						OutBuf = OutBufRef[0];
						Count = CountRef[0];
						if (Res)
						{
							nestedVars .self  .writeToOutput(OutBuf, 0, Count);
							nestedVars .self  .FCRC = SBPGPUtils.crc24(OutBuf, 0, Count, nestedVars .self  .FCRC);
						}
						else
						{
							throw new EElPGPException("Invalid armor");
						}

					}
					else
					if (!Res)
					{

						throw new EElPGPDearmoringStreamException("Invalid armor");
					}

					nestedVars .self  .FState = 3;
					SBEncoding.b64InitializeDecoding(nestedVars .self  .FContext);
					// The '=' counts as one consumed character; any bytes after it in this block
					// are handled right away in state 3.
					if (Size - ProcessSize > 1)
					{
						nestedVars .self  .FProcessedLength += nestedVars .self  .FASCIICharSize;
						processArmoredBlock(nestedVars, Buf, Index + ProcessSize + 1, Size - ProcessSize - 1);
					}

				}

			}

		}
		finally
		{
			SBUtils.releaseArray(new byte[][]{OutBuf});
		}

	}

	/**
	 * Marks the stream finished; setting FBytesNeeded to 0 makes later dataAvailable calls request
	 * no input.
	 */
	protected void nFinalize()
	{
		FState = 255;
		FBytesNeeded = 0;
	}

	/**
	 * Default encoding 2 takes the branch in dataAvailable that passes input to processBlock
	 * without conversion.
	 */
	public  TElPGPDearmoringStream()
	{
		super();
		FContext = new TSBBase64Context();
		FOnInfo = new TNotifyEvent();
		FHeaders = new TElStringList();
		FMultiPart = false;
		FInputEncoding = 2;
		FASCIICharSize = 1;
	}

	public void Destroy()
	{
		Object[] a = new Object[]{FHeaders};
		SBUtils.freeAndNil(a);
		FHeaders = (TElStringList) a[0];
		byte[][] spoolRef = new byte[][]{FSpool};
		SBUtils.releaseArray(spoolRef);
		FSpool = spoolRef[0];
		byte[][] unicodeSpoolRef = new byte[][]{FUnicodeSpool};
		SBUtils.releaseArray(unicodeSpoolRef);
		FUnicodeSpool = unicodeSpoolRef[0];
		String[] headerRef = new String[]{FHeader};
		SBUtils.releaseString(headerRef);
		FHeader = headerRef[0];
		super.Destroy();
	}

	/**
	 * Reads up to FBytesNeeded bytes, converts them to UTF-8 when FInputEncoding is not 2, and
	 * passes them to processBlock. When the input reports its last block the stream must already
	 * be finished; the only exception is a multipart stream that stops in state 0 between parts.
	 */
	public void dataAvailable()
	{
		TSBBoolean Last = new TSBBoolean();
		byte[] Buffer = new byte[0];
		int Read = 0;
		int Sz = 0;
		byte[][] BufferRef = new byte[1][];
		try
		{
			TSBBoolean.assign(false).fpcDeepCopy(Last);
			TSBBoolean.assign(false).fpcDeepCopy(Last);
			BufferRef[0] = Buffer;
			SBUtils.setLength(BufferRef, FBytesNeeded);
			Buffer = BufferRef[0];
			BufferRef[0] = Buffer;
			Read = readFromInput(BufferRef, FBytesNeeded, Last);
			Buffer = BufferRef[0];
			BufferRef[0] = Buffer;
			SBUtils.setLength(BufferRef, Read);
			Buffer = BufferRef[0];
			if (FInputEncoding != 2)
			{
				// Appends the new bytes to any unconverted remainder and converts in two calls,
				// the first to size Buffer and the second to fill it; the spool bytes past the
				// returned Sz are kept for the next call.
				Sz = ( (FUnicodeSpool != null) ? FUnicodeSpool.length : 0 );
				byte[][] unicodeSpoolRef = new byte[][]{FUnicodeSpool};
				SBUtils.setLength(unicodeSpoolRef, Sz + Read);
				FUnicodeSpool = unicodeSpoolRef[0];
				SBUtils .<Byte>sbMove(Buffer, 0, FUnicodeSpool, Sz, Read);
				Sz = ( (FUnicodeSpool != null) ? FUnicodeSpool.length : 0 );
				Read = 0;
				int[] SzRef = new int[]{Sz};
				int[] ReadRef = new int[]{Read};
				SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, SzRef, Buffer, 0, ReadRef);
				Sz = SzRef[0];
				Read = ReadRef[0];
				BufferRef[0] = Buffer;
				SBUtils.setLength(BufferRef, Read);
				Buffer = BufferRef[0];
				SzRef[0] = Sz;
				ReadRef[0] = Read;
				SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, SzRef, Buffer, 0, ReadRef);
				Sz = SzRef[0];
				Read = ReadRef[0];
				BufferRef[0] = Buffer;
				SBUtils.setLength(BufferRef, Read);
				Buffer = BufferRef[0];
				if (( (FUnicodeSpool != null) ? FUnicodeSpool.length : 0 ) > Sz)
				{
					SBUtils .<Byte>sbMove(FUnicodeSpool, Sz, FUnicodeSpool, 0, ( (FUnicodeSpool != null) ? FUnicodeSpool.length : 0 ) - Sz);
				}

				unicodeSpoolRef[0] = FUnicodeSpool;
				SBUtils.setLength(unicodeSpoolRef, ( (FUnicodeSpool != null) ? FUnicodeSpool.length : 0 ) - Sz);
				FUnicodeSpool = unicodeSpoolRef[0];
				processBlock(Buffer, 0, Read);
			}
			else
			{

				processBlock(Buffer, 0, Read);
			}

			if (TSBBoolean.assign(Last) && FState != 255)
			{
				if (FState != 255 && (FState != 0 || !FMultiPart))
				{
					throw new EElPGPDearmoringStreamException("Unexpected end of data");
				}

				nFinalize();
				if (FOnFinish.method.code != null)
				{
					FOnFinish.<Object>invoke(this);
				}

			}

		}
		finally
		{
			SBUtils.releaseArray(new byte[][]{Buffer});
		}

	}

	// Gets the last multipart boundary.
	public String getBoundary()
	{
		String result = "";
		result = FHeader;
		return result;
	}

	// Stores the headers of the armored data (if any are present).
	public TElStringList getHeaders()
	{
		TElStringList result = null;
		result = FHeaders;
		return result;
	}

	// Indicates whether the data contains several parts separated by boundaries.
	//
	// To get the last boundary, use the Boundary property.
	//
	// Default value is False.
	public boolean getMultiPart()
	{
		boolean result = false;
		result = FMultiPart;
		return result;
	}

	public void setMultiPart(boolean Value)
	{
		FMultiPart = Value;
	}

	// Input encoding.
	// This property defines the way input data is interpreted.
	public int getInputEncoding()
	{
		int result = 0;
		result = FInputEncoding;
		return result;
	}

	public void setInputEncoding(int Value)
	{
		FInputEncoding = Value;
	}

	// Occurs when the armor header line and its headers have been read.
	public TNotifyEvent getOnInfo()
	{
		// The caller gets a separate TNotifyEvent filled from FOnInfo, and setOnInfo fills the
		// existing FOnInfo from Value, so the field object itself is never replaced.
		TNotifyEvent result = new TNotifyEvent();
		FOnInfo.fpcDeepCopy(result);
		return result;
	}

	public void setOnInfo(TNotifyEvent Value)
	{
		(Value).fpcDeepCopy(FOnInfo);
	}

}
