/*
 * Decodes a stream of BER-encoded ASN.1 elements pulled through the onRead hook, and reports each
 * one through the onTagHeader and onTag hooks; onSkip passes over bodies that are not read. parse
 * resets the nesting depth and calls decodeField until it returns a negative value, which means
 * the first tag byte could not be read. decodeField reads the identifier and length octets, reads
 * or skips the body, and recurses into constructed elements. asn1Read, asn1Skip, readRevertBytes
 * and readRepackedBits add every byte they consume to the shared FReadSize counter. Because
 * decodeField resets that counter on entry, each call captures its own total before descending
 * into children.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElASN1Parser extends TObject
{
	/**
	 * Bytes consumed for the element being decoded. decodeField sets it to 1 for the identifier
	 * byte read through doRead, and asn1Read and asn1Skip add to it.
	 */
	long FReadSize;
	boolean FRaiseOnEOC;
	/**
	 * Upper bound on an element's declared length; a larger length raises a read error before the
	 * header is reported.
	 */
	long FMaxDataLength;
	/**
	 * When nonzero, primitive bodies longer than this are skipped instead of read, except when the
	 * first tag byte is 2.
	 */
	int FMaxSimpleTagLength;
	/**
	 * Nesting level of the element being decoded. It is raised around each recursive decodeField
	 * call and checked against SBASN1.SB_MAX_ASN1_DEPTH.
	 */
	int FCurrDepth;

	/**
	 * Reads exactly Size bytes into Data[0] through doRead, so callers never see a partial read.
	 * If onRead reports any other count, EElASN1ReadError is raised. For example, asking for 3
	 * bytes when onRead reports 2 throws; on success the 3 bytes are added to FReadSize.
	 */
	protected final void asn1Read(byte[][] Data, int Size, int FromIndex)
	{
		int readCount = 0;
		readCount = Size;
		byte[][] dataHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(dataHolder, 0);
		byte[][] dataRef = dataHolder;
		dataRef[0] = Data[0];
		int[] sizeRef = new int[1];
		sizeRef[0] = readCount;
		doRead(dataRef, sizeRef);
		Data[0] = dataRef[0];
		readCount = sizeRef[0];
		if (Size == readCount)
		{
			FReadSize += (long)readCount;
			return;
		}
		throw new EElASN1ReadError(0x201, "Invalid ASN1 sequence");
	}
	/**
	 * Reads Size bytes one at a time and stores them from index Size-1 down to 0, turning
	 * big-endian input into little-endian order. Data[0] must already hold at least Size bytes.
	 * Input 01 00 with Size 2 leaves Data[0][0]=00 and Data[0][1]=01.
	 */
	protected final void readRevertBytes(byte[][] Data, int Size)
	{
		byte[] LTemp = new byte[0];
		int pData = 0;
		try
		{
			pData = Size - 1;
			byte[][] tempHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(tempHolder, 0);
			byte[][] tempRef = tempHolder;
			tempRef[0] = LTemp;
			SBUtils.setLength(tempRef, 1);
			LTemp = tempRef[0];
			// bytes are stored from the end of the buffer towards its start
			while (Size > 0)
			{
				byte[][] tempHolder2 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempHolder2, 0);
				byte[][] tempRef2 = tempHolder2;
				tempRef2[0] = LTemp;
				asn1Read(tempRef2, 1, pData);
				LTemp = tempRef2[0];
				Data[0][pData] = (byte)((LTemp[0] & 0xFF) & 0xFF);
				Size--;
				pData--;
			}
			int ignored = 0;
		}
		finally
		{
			LTemp = new byte[0];
		}
	}
	/**
	 * Reads a base-128 tag number, in which each byte carries 7 bits and a set high bit means more
	 * bytes follow. It repacks the value into 8-bit bytes in Tag, least significant first, and
	 * sets TagSize to the count left after trailing zero bytes are trimmed. With Revert set, the
	 * result is written straight into Tag; otherwise it goes through a scratch buffer that is then
	 * copied. Input 81 00 (value 128) gives Tag {80} and TagSize 1.
	 */
	protected final void readRepackedBits(byte[] Tag, int[] TagSize, int MaxTagSize, boolean Revert)
	{
		byte[] lTag = new byte[0];
		byte[] zTag = new byte[0];
		byte[] LTemp = new byte[0];
		int lfTag = 0;
		int pTag = 0;
		short BitsLeft = 0;
		short curByte = 0;
		int x = 0;
		int InTags = 0;
		zTag = new byte[0];
		InTags = 1;
		byte[][] tagHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(tagHolder, 0);
		byte[][] tagRef = tagHolder;
		tagRef[0] = lTag;
		SBUtils.setLength(tagRef, MaxTagSize);
		lTag = tagRef[0];
		lfTag = 0;
		BitsLeft = 8;
		// collect 7-bit groups until a byte without the continuation bit
		do
		{
			byte[][] tempHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(tempHolder, 0);
			byte[][] tempRef = tempHolder;
			tempRef[0] = LTemp;
			SBUtils.setLength(tempRef, 1);
			LTemp = tempRef[0];
			byte[][] tempHolder2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempHolder2, 0);
			byte[][] tempRef2 = tempHolder2;
			tempRef2[0] = LTemp;
			asn1Read(tempRef2, 1, 0);
			LTemp = tempRef2[0];
			curByte = (short)((LTemp[0] & 0xFF) & 0xFF);
			// BitsLeft counts the free low bits in the current lTag byte. A 7-bit group that does
			// not fit spills its top bits into the current byte, then moves on to the next byte,
			// where one more bit is free.
			if (BitsLeft >= 7)
				BitsLeft = (short)(((BitsLeft - 7)) & 0xFF);
			else
			{
				int bits = ((curByte) & 0x7F) >>> (7 - BitsLeft);
				byte[] tagArr = lTag;
				byte[] tagArr2 = tagArr;
				int idx = lfTag;
				tagArr[idx] = (byte)(((((tagArr2[idx] & 0xFF) & 0xFF) | bits)) & 0xFF);
				InTags++;
				lfTag++;
				if (MaxTagSize < InTags)
					throw new EElASN1Error(0x202, "Tag size too large");
				BitsLeft = (short)(((BitsLeft + 1)) & 0xFF);
			}
			// The group's remaining bits are shifted up by BitsLeft, so each lTag byte is
			// left-aligned; the second loop shifts them back down.
			lTag[lfTag] = (byte)(((((curByte) & 0x7F) << BitsLeft) & 0xFF));
		}
		while (!(!(((curByte & 0x80) & 0xFF) != 0)));
		if (!(Revert))
		{
			byte[][] zHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(zHolder, 0);
			byte[][] zRef = zHolder;
			zRef[0] = zTag;
			SBUtils.setLength(zRef, MaxTagSize);
			zTag = zRef[0];
		}
		else
			zTag = Tag;
		// Walks lTag from its last byte backwards. Each byte is shifted right by BitsLeft and ORed
		// with the low bits of the byte before it, so zTag ends up least significant byte first.
		// For 81 00, lTag is {02,00} with BitsLeft 2, giving zTag[0]=00|(02<<6)=80 and
		// zTag[1]=02>>>2=00.
		pTag = 0;
		TagSize[0] = 1;
		int tagCount = InTags;
		x = 1;
		if (tagCount >= x)
		{
			x--;
			do
			{
				x++;
				if (TagSize[0] > MaxTagSize)
					throw new EElASN1Error(0x202, "Tag size too large");
				zTag[pTag] = (byte)(((((lTag[lfTag] & 0xFF) & 0xFF)) >>> BitsLeft) & 0xFF);
				if (InTags > x)
				{
					lfTag--;
					int prevPart = (((lTag[lfTag] & 0xFF) & 0xFF)) << (8 - BitsLeft);
					byte[] zArr = zTag;
					byte[] zArr2 = zArr;
					int idx2 = pTag;
					zArr[idx2] = (byte)(((((zArr2[idx2] & 0xFF) & 0xFF) | prevPart)) & 0xFF);
				}
				TagSize[0]++;
				pTag++;
			}
			while (!(tagCount <= x));
		}
		// drop trailing zero bytes
		while ((((zTag[pTag] & 0xFF) & 0xFF)) == 0)
		{
			// TagSize starts one past the bytes written, and each pass drops one trailing zero; in
			// the 81 00 example it falls from 3 to 1.
			pTag--;
			TagSize[0]--;
		}
		if (!(Revert))
			SBUtils.sbMove(zTag, 0, Tag, 0, TagSize[0]);
		byte[][] tagHolder2 = new byte[1][];
		system.fpc_initialize_array_dynarr(tagHolder2, 0);
		byte[][] tagRef2 = tagHolder2;
		tagRef2[0] = lTag;
		SBUtils.releaseArray(tagRef2);
		lTag = tagRef2[0];
		byte[][] tempHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(tempHolder, 0);
		byte[][] tempRef = tempHolder;
		tempRef[0] = LTemp;
		SBUtils.releaseArray(tempRef);
		LTemp = tempRef[0];
	}
	/**
	 * Passes the requested count to onRead in Size[0], then takes back the buffer and the count
	 * actually delivered. Unlike asn1Read, it neither checks the count nor touches FReadSize,
	 * which lets decodeField detect end of input on the first tag byte.
	 */
	protected final void doRead(byte[][] Buffer, int[] Size)
	{
		byte[][] bufferHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(bufferHolder, 0);
		byte[][] bufferRef = bufferHolder;
		bufferRef[0] = Buffer[0];
		int[] sizeRef = new int[1];
		sizeRef[0] = Size[0];
		onRead(this, bufferRef, sizeRef);
		Buffer[0] = bufferRef[0];
		Size[0] = sizeRef[0];
	}
	/**
	 * Forwards one decoded element to onTag; Valid carries decodeField's callback flag for this
	 * element.
	 */
	protected final void doTag(short TagType, boolean TagConstrained, byte[] Tag, int TagSize, long Size, byte[] Data, int BitRest, TSBBoolean Valid)
	{
		onTag(this, TagType, TagConstrained, Tag, TagSize, Size, Data, BitRest, Valid);
	}
	/**
	 * Asks onSkip to pass over Count[0] bytes. The handler signals success by leaving Count[0] at
	 * the requested value, which is then added to FReadSize; any other value raises
	 * EElASN1ReadError.
	 */
	protected final void asn1Skip(long[] Count)
	{
		long R = 0;
		R = Count[0];
		long[] countRef = new long[1];
		countRef[0] = Count[0];
		onSkip(this, countRef);
		Count[0] = countRef[0];
		if (Count[0] == R)
			FReadSize += R;
		else
			throw new EElASN1ReadError(0x201, "Invalid ASN1 sequence");
	}
	/**
	 * Decodes one element and its children, returning the bytes consumed, 0 for an end-of-contents
	 * marker, or -1 when no tag byte could be read. The incoming callback flag is copied, so a
	 * change a handler makes affects only this element and its descendants. Nesting deeper than
	 * SBASN1.SB_MAX_ASN1_DEPTH raises an error.
	 */
	protected final long decodeField(TSBBoolean tsbb)
	{
		byte[] lTagBufLarge = new byte[100];
		TSBBoolean lInvokeCallBack = new TSBBoolean();
		TSBBoolean InvokeCallBack = new TSBBoolean();
		tsbb.fpcDeepCopy(InvokeCallBack);
		byte[] lTag = new byte[0];
		byte[] lTemp = new byte[0];
		byte[] lData = new byte[0];
		long result = 0;
		short llTag = 0;
		short llLen = 0;
		boolean lRevert = false;
		long lSubSize = 0;
		long lSubResult = 0;
		boolean lTagConstrained = false;
		short lTagType = 0;
		int lTagSize = 0;
		long lSize = 0;
		short lBitRest = 0;
		int Len = 0;
		short lTagID = 0;
		boolean lUndefSize = false;
		int lHeaderSize = 0;
		result = -1;
		if (FCurrDepth <= SBASN1.SB_MAX_ASN1_DEPTH)
		{
			lRevert = false;
			InvokeCallBack.fpcDeepCopy(lInvokeCallBack);
			lTagSize = 0;
			lSize = 0;
			lData = new byte[0];
			lBitRest = 0;
			// Counts the identifier byte, since the doRead below does not add to FReadSize.
			FReadSize = 1;
			try
			{
				Len = 1;
				byte[][] tempHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(tempHolder, 0);
				byte[][] tempRef = tempHolder;
				tempRef[0] = lTemp;
				SBUtils.setLength(tempRef, Len);
				lTemp = tempRef[0];
				byte[][] tempHolder2 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempHolder2, 0);
				byte[][] tempRef2 = tempHolder2;
				tempRef2[0] = lTemp;
				int[] lenRef = new int[1];
				lenRef[0] = Len;
				doRead(tempRef2, lenRef);
				lTemp = tempRef2[0];
				Len = lenRef[0];
				llTag = (short)((lTemp[0] & 0xFF) & 0xFF);
				// A count other than 1 means the input ended, so the result stays -1 and parse
				// stops.
				if (Len == 1)
				{
					if (llTag != 0)
					{
						lTagID = llTag;
						// Bit 0x20 marks a constructed element and the top two bits give the
						// class; 0x30 yields constructed, class 0, number 0x10.
						if ((short)(((((short)(llTag)) & 0x20)) & 0xFF) == 0)
							lTagConstrained = false;
						else
							lTagConstrained = true;
						lTagType = (short)(llTag >>> 6);
						llTag = (short)(((((short)(llTag)) & 0x1F)) & 0xFF);
						lHeaderSize = 1;
						// Number 0x1F means the real tag number follows in base-128 form; it is
						// unpacked into the 100-byte buffer.
						if (llTag >= 0x1F)
						{
							lTag = (byte[])lTagBufLarge;
							int[] tagSizeRef = new int[1];
							tagSizeRef[0] = lTagSize;
							readRepackedBits(lTag, tagSizeRef, 100, SBASN1.asn1RevertTagBytes);
							lTagSize = tagSizeRef[0];
						}
						else
						{
							lTagSize = 1;
							byte[][] tagHolder = new byte[1][];
							system.fpc_initialize_array_dynarr(tagHolder, 0);
							byte[][] tagRef = tagHolder;
							tagRef[0] = lTag;
							SBUtils.setLength(tagRef, 1);
							lTag = tagRef[0];
							lTag[0] = (byte)(llTag);
						}
						lUndefSize = false;
						byte[][] tempHolder3 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempHolder3, 0);
						byte[][] tempRef3 = tempHolder3;
						tempRef3[0] = lTemp;
						asn1Read(tempRef3, 1, 0);
						lTemp = tempRef3[0];
						llLen = (short)((lTemp[0] & 0xFF) & 0xFF);
						// A length byte below 0x80 is a short-form length. 0x80 is an indefinite
						// length, allowed only for constructed elements and ended by an
						// end-of-contents marker.
						if (llLen <= 0x80)
						{
							if (llLen != 0x80)
							{
								lSize = llLen;
								lHeaderSize++;
							}
							else
							{
								if (!(lTagConstrained))
								{
									throw new EElASN1Error(0x201, "Invalid ASN1 sequence");
								}
								else
								{
									lSize = 0;
									lUndefSize = true;
									lHeaderSize++;
								}
							}
						}
						else
						{
							// In the long form, the low 7 bits give how many length bytes follow;
							// at most 8 are allowed, so the value fits a long.
							llLen = (short)(((((short)(llLen)) & 0x7F)) & 0xFF);
							if (llLen > 8)
								throw new EElASN1Error(0x202, "Block size too large");
							byte[][] tempHolder4 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempHolder4, 0);
							byte[][] tempRef4 = tempHolder4;
							tempRef4[0] = lTemp;
							SBUtils.setLength(tempRef4, 8);
							lTemp = tempRef4[0];
							system.fillchar(lTemp, lTemp != null ? lTemp.length : 0, (byte)0);
							byte[][] tempHolder5 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempHolder5, 0);
							byte[][] tempRef5 = tempHolder5;
							tempRef5[0] = lTemp;
							// The zeroed 8-byte buffer is filled little-endian. For example, 82 01
							// 00 gives lTemp {00,01,0,...}, lSize 256 and lHeaderSize 1+2+1=4.
							readRevertBytes(tempRef5, llLen);
							lTemp = tempRef5[0];
							// the length bytes were read in reverse, so the buffer is little-endian
							byte[] sizeBytes = lTemp;
							long partA = (long)(((sizeBytes[6] & 0xFF) & 0xFF)) << 48;
							long partB = (long)(((sizeBytes[7] & 0xFF) & 0xFF)) << 56 | partA;
							long partC = (long)(((sizeBytes[5] & 0xFF) & 0xFF)) << 40 | partB;
							long partD = (long)(((sizeBytes[4] & 0xFF) & 0xFF)) << 32 | partC;
							long partE = (long)(((sizeBytes[3] & 0xFF) & 0xFF)) << 24 | partD;
							long partF = (long)(((sizeBytes[2] & 0xFF) & 0xFF)) << 16 | partE;
							long partG = (long)(((sizeBytes[1] & 0xFF) & 0xFF)) << 8 | partF;
							lSize = (long)(((sizeBytes[0] & 0xFF) & 0xFF)) | partG;
							// A set top bit in the eighth byte makes the long negative, so it is
							// rejected as too large.
							if (lSize < 0)
								throw new EElASN1Error(0x202, "Block size too large");
							lHeaderSize += llLen + 1;
						}
						// For a primitive universal type 3 (BIT STRING), the first content byte is
						// the unused-bit count. It is kept in lBitRest and excluded from lSize, so
						// contents 02 AB C0 give lBitRest 2 and lSize 2.
						if (SBASN1.isUniType(lTagType, lTag, lTagSize, (byte)3) && !(lTagConstrained))
						{
							if (lSize < 1)
								throw new EElASN1Error(0x201, "Invalid ASN1 sequence");
							lSize -= 1;
							byte[][] tempHolder6 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempHolder6, 0);
							byte[][] tempRef6 = tempHolder6;
							tempRef6[0] = lTemp;
							SBUtils.setLength(tempRef6, 1);
							lTemp = tempRef6[0];
							byte[][] tempHolder7 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempHolder7, 0);
							byte[][] tempRef7 = tempHolder7;
							tempRef7[0] = lTemp;
							asn1Read(tempRef7, 1, 0);
							lTemp = tempRef7[0];
							lBitRest = (short)((lTemp[0] & 0xFF) & 0xFF);
						}
						if (FMaxDataLength < lSize)
							throw new EElASN1ReadError(0x202, "Invalid size");
						onTagHeader(this, (byte)(lTagID), lSize, lHeaderSize, lUndefSize);
						// For universal type 2 with SBASN1.asn1RevertReadInts set, the body is
						// stored byte-reversed through readRevertBytes.
						if (SBASN1.isUniType(lTagType, lTag, lTagSize, (byte)2) && SBASN1.asn1RevertReadInts)
							lRevert = true;
						if ((lSize > 0) && !(lTagConstrained))
						{
							int maxSimple = FMaxSimpleTagLength;
							// A skipped body reaches onTag with empty data but its real size.
							if ((maxSimple != 0) && (maxSimple < lSize) && (((lTag[0] & 0xFF) & 0xFF) != 2))
							{
								lData = new byte[0];
								long[] countRef = new long[1];
								countRef[0] = lSize;
								asn1Skip(countRef);
								lSize = countRef[0];
							}
							else
							{
								// A body read into memory must fit an int-sized array.
								if (lSize > Integer.MAX_VALUE)
									throw new EElASN1ReadError(0x202, "Invalid size");
								byte[][] dataHolder = new byte[1][];
								system.fpc_initialize_array_dynarr(dataHolder, 0);
								byte[][] dataRef = dataHolder;
								dataRef[0] = lData;
								SBUtils.setLength(dataRef, (int)(lSize));
								lData = dataRef[0];
								if (!(lRevert))
								{
									byte[][] dataHolder2 = new byte[1][];
									system.fpc_initialize_array_dynarr(dataHolder2, 0);
									byte[][] dataRef2 = dataHolder2;
									dataRef2[0] = lData;
									asn1Read(dataRef2, (int)(lSize), 0);
									lData = dataRef2[0];
								}
								else
								{
									byte[][] dataHolder3 = new byte[1][];
									system.fpc_initialize_array_dynarr(dataHolder3, 0);
									byte[][] dataRef3 = dataHolder3;
									dataRef3[0] = lData;
									readRevertBytes(dataRef3, (int)(lSize));
									lData = dataRef3[0];
								}
							}
						}
						if (TSBBoolean.assign(lInvokeCallBack))
							doTag(lTagType, lTagConstrained, lTag, lTagSize, lSize, lData, lBitRest, lInvokeCallBack);
						// Taken now because each nested decodeField resets FReadSize; for 02 01 05
						// this is 3.
						result = FReadSize;
						lSubSize = 0;
						lSubResult = -1;
						if (lTagConstrained && ((lSize > 0) || lUndefSize))
						{
							// Children are decoded when callbacks are on, and always for an
							// indefinite length, whose end can only be found by parsing. Otherwise
							// a definite body is skipped whole.
							if (TSBBoolean.assign(lInvokeCallBack) || lUndefSize)
							{
								while (true)
								{
									l2:
									{
										// A definite body ends when the children's sizes add up
										// exactly to lSize; overshooting means a child crossed the
										// parent's boundary.
										if (lSize > 0)
										{
											if (lSize == lSubSize)
												break l2;
											if (lSize < lSubSize)
												throw new EElASN1Error(0x204, "Invalid stream data");
										}
										FCurrDepth++;
										try
										{
											lSubResult = decodeField(lInvokeCallBack);
											int ignored = 0;
										}
										finally
										{
											FCurrDepth--;
										}
										// A child finding no input is always an error here: a
										// definite body still has bytes owed, and an indefinite
										// one lacks its end-of-contents.
										if ((lSubResult < 0) && ((lSize != lSubSize) || lUndefSize))
											throw new EElASN1Error(0x205, "Unexpected stream end");
										// an end-of-contents gives 0, and its two octets belong to this element
										lSubSize += (lSubResult > 0) ? lSubResult : 2;
										// Only an end-of-contents marker closes an indefinite
										// body; a definite body loops until the sizes match.
										if (!((lSubResult == 0) && (lSize <= 0)))
											continue;
									}
									// Signals the end of the constructed element with tag type 0
									// and no tag or data.
									if (TSBBoolean.assign(lInvokeCallBack))
										doTag((short)(0), false, null, 0, 0, null, 0, lInvokeCallBack);
									break;
								}
							}
							else
							{
								long[] countRef2 = new long[1];
								countRef2[0] = lSize;
								asn1Skip(countRef2);
								lSize = countRef2[0];
								lSubSize = lSize;
							}
						}
						// The total is header plus body. For 30 03 02 01 05, the header gives 2
						// and the child 3, so 5 is returned.
						result += lSubSize;
						int ignored = 0;
					}
					else
					{
						// A zero tag byte starts an end-of-contents marker, whose length byte must
						// also be zero.
						byte[][] tempHolder8 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempHolder8, 0);
						byte[][] tempRef8 = tempHolder8;
						tempRef8[0] = lTemp;
						asn1Read(tempRef8, 1, 0);
						lTemp = tempRef8[0];
						llLen = (short)((lTemp[0] & 0xFF) & 0xFF);
						if (llLen != 0)
							throw new EElASN1Error(0x201, "Invalid ASN1 Sequence");
						else
						{
							// When enabled, the marker is reported as tag type 4 with a one-byte
							// tag holding 0.
							if (FRaiseOnEOC)
							{
								lTemp[0] = (byte)(llTag);
								doTag((short)(4), false, lTemp, 1, 0, null, 0, lInvokeCallBack);
							}
							// Returns 0 rather than 2 so the parent loop can recognise the marker;
							// the parent adds the two bytes itself.
							result = 0;
							int ignored = 2;
						}
					}
				}
						else
				{
					int ignored = 2;
				}
			}
			finally
			{
				// Runs on every exit, including exceptions, releasing the work arrays.
				byte[][] tagHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(tagHolder, 0);
				byte[][] tagRef = tagHolder;
				tagRef[0] = lTag;
				SBUtils.releaseArray(tagRef);
				lTag = tagRef[0];
				byte[][] tempHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(tempHolder, 0);
				byte[][] tempRef = tempHolder;
				tempRef[0] = lTemp;
				SBUtils.releaseArray(tempRef);
				lTemp = tempRef[0];
				byte[][] dataHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(dataHolder, 0);
				byte[][] dataRef = dataHolder;
				dataRef[0] = lData;
				SBUtils.releaseArray(dataRef);
				lData = dataRef[0];
			}
		}
			else
			throw new EElASN1Error(0x203, "Maximal ASN.1 tag depth exceeded");
		return result;
	}
	/**
	 * Decodes top-level elements one after another until decodeField reports end of input; errors
	 * propagate as exceptions. The callback flag starts true, so elements are reported unless a
	 * handler changes it.
	 */
	public final void parse()
	{
		FCurrDepth = 0;
		while (decodeField(TSBBoolean.assign(true)) >= 0);
	}
	/**
	 * Decides whether end-of-contents markers are passed to onTag.
	 */
	public boolean getRaiseOnEOC()
	{
		boolean result = false;
		result = FRaiseOnEOC;
		return result;
	}

	public void setRaiseOnEOC(boolean Value)
	{
		FRaiseOnEOC = Value;
	}

	public long getMaxDataLength()
	{
		long result = 0;
		result = FMaxDataLength;
		return result;
	}

	public void setMaxDataLength(long Value)
	{
		FMaxDataLength = Value;
	}

	public int getMaxSimpleTagLength()
	{
		int result = 0;
		result = FMaxSimpleTagLength;
		return result;
	}

	public void setMaxSimpleTagLength(int Value)
	{
		FMaxSimpleTagLength = Value;
	}

	/**
	 * These hooks have empty bodies and are overridden to supply input and receive results. onRead
	 * sets Size[0] to the count actually delivered, and onSkip leaves Count[0] unchanged to report
	 * a full skip.
	 */
	public void onTag(TObject Sender, short TagType, boolean TagConstrained, byte[] Tag, int TagSize, long Size, byte[] Data, int BitRest, TSBBoolean Valid)
	{
	}
	/**
	 * Called before the body is read, with the raw identifier byte, declared body length, header
	 * length and whether the length is indefinite.
	 */
	public void onTagHeader(TObject Sender, byte tagByte, long TagLen, int HeaderLen, boolean UndefLen)
	{
		short TagID = (short)((tagByte & 0xFF) & 0xFF);
	}
	public void onRead(TObject Sender, byte[][] Buffer, int[] Size)
	{
	}
	public void onSkip(TObject Sender, long[] Count)
	{
	}
}
