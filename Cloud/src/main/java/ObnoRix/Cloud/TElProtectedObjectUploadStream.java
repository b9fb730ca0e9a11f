package ObnoRix.Cloud;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * <p>
 * Implements the binary wrapper format for protected objects.
 * </p>
 * <p>
 * The wrapper format is used to keep the protected data and its metadata
 * together, so that it can be stored on cloud storage etc.
 * </p>
 * <p>
 * This class is a stream that assembles the protected data from the metadata
 * and the payload. Any TElStream descendant may be used as the original data
 * source.
 * </p>
 */
public class TElProtectedObjectUploadStream extends TElStream {

	protected TElStream FSourceStream;

	protected boolean FReleaseSourceStream;

	protected byte[] FPrefix;

	protected byte[] FPostfix;

	protected long FDocLen;

	protected long FTotalOut;

	protected long FWritten;

	protected long FDocWindowLen;

	protected TSBProtectedObjectMetadataLocation FMetadataLocation;

	protected TNotifyEvent FOnObjectWriteBegin = new TNotifyEvent();

	protected TNotifyEvent FOnObjectWriteEnd = new TNotifyEvent();

	protected TSBProtectedObjectWriteEvent FOnObjectWrite = new TSBProtectedObjectWriteEvent();

	protected TSBProtectedObjectMetadataNeededEvent FOnMetadataNeeded = new TSBProtectedObjectMetadataNeededEvent();

	protected TSBProtectedObjectMetadataNeededEvent FOnTrailerNeeded = new TSBProtectedObjectMetadataNeededEvent();

	protected boolean FWriteBeginFired;

	protected boolean FWriteEndFired;

	protected TObject FTag;

	static int createPrefixLength = 38;

	static int createObjLenPrefixLength = 8;

	static int createMDLenPrefixLength = 4;

	static int readMDLenPrefixLength = 4;

	/**
	 * <p>
	 * Helper routine, generates the object header
	 * </p>
	 */
	protected final byte[] generateObjectHeader(TSBProtectedObjectMetadataLocation MetadataLocation, long ObjectSize,
			long WinASize, long WinObjSize, long WinBSize) {
		byte[] Result = new byte[0];
		short Loc = 0;
		// 38 bytes: 6 fixed or location bytes, then four 8-byte fields at offsets 6, 14, 22 and
		// 30.
		Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, new byte[createPrefixLength], false, true);
		Result[0] = (byte) 253;
		Result[1] = 32;
		Result[2] = 110;
		Result[3] = 98;
		Result[4] = 1;
		// Location ordinals 1 to 5 map to codes 0 to 4. Any other ordinal is stored as 255.
		switch (MetadataLocation.fpcOrdinal()) {
		case 1:
			Loc = 0;
			break;
		case 2:
			Loc = 1;
			break;
		case 3:
			Loc = 2;
			break;
		case 4:
			Loc = 3;
			break;
		case 5:
			Loc = 4;
			break;
		default:
			Loc = (short) 255;
			break;
		}
		Result[5] = (byte) Loc;
		byte[][] headerRef0;
		headerRef0 = new byte[1][];
		system.fpc_initialize_array_dynarr(headerRef0, 0);
		byte[][] headerAlias0 = headerRef0;
		headerAlias0[0] = Result;
		// Field order is prefix window size, object window size, postfix window size, then the
		// real object size, even though ObjectSize is the second parameter.
		SBUtils.getBytes64(WinASize, headerRef0, 6);
		Result = headerRef0[0];
		byte[][] headerRef1;
		headerRef1 = new byte[1][];
		system.fpc_initialize_array_dynarr(headerRef1, 0);
		byte[][] headerAlias1 = headerRef1;
		headerAlias1[0] = Result;
		SBUtils.getBytes64(WinObjSize, headerRef1, 14);
		Result = headerRef1[0];
		byte[][] headerRef2;
		headerRef2 = new byte[1][];
		system.fpc_initialize_array_dynarr(headerRef2, 0);
		byte[][] headerAlias2 = headerRef2;
		headerAlias2[0] = Result;
		SBUtils.getBytes64(WinBSize, headerRef2, 22);
		Result = headerRef2[0];
		byte[][] headerRef3;
		headerRef3 = new byte[1][];
		system.fpc_initialize_array_dynarr(headerRef3, 0);
		byte[][] headerAlias3 = headerRef3;
		headerAlias3[0] = Result;
		SBUtils.getBytes64(ObjectSize, headerRef3, 30);
		Result = headerRef3[0];
		return Result;
	}

	/**
	 * <p>
	 * Creates the stream
	 * </p> <b><i>MetadataLocation</i></b> specifies, whether the metadata is to
	 * be written before the protected data (in the prefix) or after the
	 * protected data (in the postfix)
	 * <p>
	 * <b><i>MaxPrefixSize</i></b> and <b><i>MaxPostfixSize</i></b> define the
	 * length of the respective windows. If the metadata source does not fit in
	 * the window, the error will be raised.
	 * </p> <b><i>MaxObjectSize</i></b> is the length of the protected object
	 * window. If you specify a number less than the payload's length, it will
	 * be ignored
	 * </p>
	 * <p>
	 * <b><i>Count</i></b> specifies how much data to read out from the data
	 * source stream. If it is 0, all data to the source stream end is read out
	 * </p>
	 * <p>
	 * <b><i>ReleaseSourceStream</i></b> defines, whether the data source stream
	 * should be destroyed when this stream is destroyed
	 * </p>
	 */
	public TElProtectedObjectUploadStream(TElStream SourceStream, TSBProtectedObjectMetadataLocation MetadataLocation,
			int MaxPrefixSize, long MaxObjectSize, int MaxPostfixSize, byte[] Metadata,
			String ExternalMetadataObjectName, long Count, boolean ReleaseSourceStream) {
		super();
		byte[] WinABuf = new byte[0];
		byte[] WinBBuf = new byte[0];
		byte[] EncObjName = new byte[0];
		long WinALen = 0;
		long WinBLen = 0;
		long Len = 0;
		EncObjName = SBUtils.emptyArray();
		// Ordinal 0 is rejected before any field is set.
		if (MetadataLocation.fpcOrdinal() == 0) {
			throw new EElProtectedObjectUploadStreamError("Unsupported metadata location");
		} else {
			FSourceStream = SourceStream;
			FReleaseSourceStream = ReleaseSourceStream;
			// A nonzero Count is capped at the bytes left after the source's current position.
			// Zero means everything from that position to the end.
			if (Count != 0) {
				FDocLen = SBUtils
						.min(Count, FSourceStream.getLength() - FSourceStream.getPosition());
			} else {
				FDocLen = FSourceStream.getLength() - FSourceStream.getPosition();
			}
			// The object window is never smaller than the document, so a MaxObjectSize below the
			// payload length has no effect. For example, 1000 bytes with MaxObjectSize 4096 give a
			// 4096-byte window.
			FDocWindowLen = SBUtils.max(FDocLen, MaxObjectSize);
			WinALen = MaxPrefixSize;
			WinBLen = MaxPostfixSize;
			// The window that will hold data at construction is widened to fit a 4-byte length
			// plus the data, so a small MaxPrefixSize or MaxPostfixSize cannot truncate it.
			switch (MetadataLocation.fpcOrdinal()) {
			case 3:
				// 12 is the ASN.1 UTF8String tag
				EncObjName = SBASN1Tree.formatAttributeValue(
						12, SBStrUtils.strToUTF8(ExternalMetadataObjectName));
				WinALen = SBUtils.max(WinALen,
						createMDLenPrefixLength + (EncObjName != null ? EncObjName.length : 0));
				break;
			case 4:
				WinALen = SBUtils.max(WinALen,
						createMDLenPrefixLength + (Metadata != null ? Metadata.length : 0));
				break;
			case 5:
				WinBLen = SBUtils.max(WinBLen,
						createMDLenPrefixLength + (Metadata != null ? Metadata.length : 0));
				break;
			}
			FMetadataLocation = MetadataLocation;
			// The header is built after the windows are widened, so it records the final sizes.
			FPrefix = generateObjectHeader(MetadataLocation, FDocLen, WinALen, FDocWindowLen, WinBLen);
			WinABuf = (byte[]) system.fpc_setlength_dynarr_generic(WinABuf, new byte[(int) WinALen], false, true);
			SBUtils.fillChar(WinABuf, 0, (byte) ((int) WinALen & 0xFF), 0);
			if (MetadataLocation.fpcOrdinal() == 4) {
				if ((Metadata != null ? Metadata.length : 0) > 0) {
					Len = (Metadata != null ? Metadata.length : 0);
					byte[][] bufRef;
					bufRef = new byte[1][];
					system.fpc_initialize_array_dynarr(bufRef, 0);
					byte[][] bufAlias = bufRef;
					bufAlias[0] = WinABuf;
					// Window layout is a 4-byte length at offset 0, then the data at offset 4.
					// Empty metadata leaves the window as allocated.
					SBUtils.getBytes32((int) Len, bufRef, 0);
					WinABuf = bufRef[0];
					SBUtils.sbMove(Metadata, 0, WinABuf, createMDLenPrefixLength, (int) Len);
				}
			} else {
				if (MetadataLocation.fpcOrdinal() == 3) {
					Len = (EncObjName != null ? EncObjName.length : 0);
					byte[][] bufRef;
					bufRef = new byte[1][];
					system.fpc_initialize_array_dynarr(bufRef, 0);
					byte[][] bufAlias = bufRef;
					bufAlias[0] = WinABuf;
					SBUtils.getBytes32((int) Len, bufRef, 0);
					WinABuf = bufRef[0];
					SBUtils.sbMove(EncObjName, 0, WinABuf, createMDLenPrefixLength,
							(EncObjName != null ? EncObjName.length : 0));
				}
			}
			// The prefix is the 38-byte header followed by the whole prefix window.
			FPrefix = SBUtils.sbConcatArrays(FPrefix, WinABuf);
			WinBBuf = (byte[]) system.fpc_setlength_dynarr_generic(WinBBuf, new byte[(int) WinBLen], false, true);
			SBUtils.fillChar(WinBBuf, 0, (byte) ((int) WinBLen & 0xFF), 0);
			if (MetadataLocation.fpcOrdinal() == 5) {
				if ((Metadata != null ? Metadata.length : 0) > 0) {
					Len = (Metadata != null ? Metadata.length : 0);
					byte[][] bufRef;
					bufRef = new byte[1][];
					system.fpc_initialize_array_dynarr(bufRef, 0);
					byte[][] bufAlias = bufRef;
					bufAlias[0] = WinBBuf;
					SBUtils.getBytes32((int) Len, bufRef, 0);
					WinBBuf = bufRef[0];
					SBUtils.sbMove(Metadata, 0, WinBBuf, createMDLenPrefixLength,
							(Metadata != null ? Metadata.length : 0));
				}
			}
			FPostfix = WinBBuf;
			// For example, window 4096, prefix window 256 and postfix window 128 give 4096 + (38 +
			// 256) + 128 = 4518 bytes.
			FTotalOut = FDocWindowLen + ((FPrefix != null ? FPrefix.length : 0)
					+ (FPostfix != null ? FPostfix.length : 0));
			FWritten = 0;
			FWriteBeginFired = false;
			FWriteEndFired = false;
		}
	}

	/**
	 * <p>
	 * Destroy this component, release all used resources and system objects
	 * </p>
	 */
	@Override
	public void Destroy() {
		// The source stream is freed only when ownership was passed in. freeAndNil also clears the
		// field.
		if (FReleaseSourceStream) {
			Object[] tempVar = new Object[1];
			tempVar[0] = FSourceStream;
			SBUtils.freeAndNil(tempVar);
			FSourceStream = (TElStream) tempVar[0];
		}
		super.Destroy();
	}

	@Override
	public int read(byte[] Buffer, int Offset, int Count) {
		byte[] NewMD = new byte[0];
		byte[] Buf = new byte[0];
		int Result = 0;
		int Ptr = 0;
		int ToWrite = 0;
		int LenPrefix = 0;
		int LenPostfix = 0;
		int Len = 0;
		Result = 0;
		// read emits four regions in fixed order: prefix, document, padding, postfix. FWritten is
		// the only cursor, and each region picks up where the last one stopped within one call.
		Ptr = Offset;
		LenPrefix = (FPrefix != null ? FPrefix.length : 0);
		LenPostfix = (FPostfix != null ? FPostfix.length : 0);
		if (Count > 0) {
			if (LenPrefix > FWritten) {
				ToWrite = (int) SBUtils.min(LenPrefix - FWritten, Count);
				SBUtils.sbMove(FPrefix, (int) FWritten, Buffer, Ptr, ToWrite);
				Result += ToWrite;
				FWritten += ToWrite;
				Ptr += ToWrite;
				Count -= ToWrite;
			}
		}

		// Document bytes come from the source stream only while FWritten is below prefix plus
		// FDocLen. The begin handler fires once, before the first document byte.
		if (Count > 0) {
			if (LenPrefix + FDocLen > FWritten) {
				if (!FWriteBeginFired) {
					try {
						if (FOnObjectWriteBegin.method.code != null) {
							FOnObjectWriteBegin.invoke(this);
						}
					} finally {
						FWriteBeginFired = true;
					}
				}
				ToWrite = (int) SBUtils.min((LenPrefix + FDocLen) - FWritten, Count);
				ToWrite = FSourceStream.read(Buffer, Ptr, ToWrite);
				if (ToWrite > 0) {
					if (FOnObjectWrite.method.code != null) {
						// The handler gets a copy of just the bytes placed in Buffer by this call,
						// starting at its index 0.
						FOnObjectWrite.invoke(this, SBUtils.cloneArray(Buffer, Ptr, ToWrite), 0, ToWrite);
					}
				}
				Result += ToWrite;
				FWritten += ToWrite;
				Ptr += ToWrite;
				Count -= ToWrite;
				if (LenPrefix + FDocLen > FWritten) {
					Count = 0;
				}
			}
		}

		// Zero padding fills the object window from the real document length up to FDocWindowLen.
		// It is skipped when the document already fills the window.
		if (Count > 0) {
			if (LenPrefix + FDocWindowLen > FWritten) {
				ToWrite = (int) SBUtils.min((LenPrefix + FDocWindowLen) - FWritten, Count);
				Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[ToWrite], false, true);
				SBUtils.fillChar(Buf, (Buf != null ? Buf.length : 0), (byte) 0, 0);
				SBUtils.sbMove(Buf, 0, Buffer, Ptr, (Buf != null ? Buf.length : 0));
				Result += ToWrite;
				FWritten += ToWrite;
				Ptr += ToWrite;
				Count -= ToWrite;
			}
		}

		// The postfix is emitted last. On first entry the write-end handler fires, then the
		// postfix is rebuilt from handler data: metadata for location 5, trailer for location 4,
		// otherwise empty. The flag is set in finally, so a handler exception or oversize data
		// still marks this step done and it is never retried.
		if (Count > 0) {
			if (LenPrefix + LenPostfix + FDocWindowLen > FWritten) {
				if (!FWriteEndFired) {
					try {
						if (FOnObjectWriteEnd.method.code != null) {
							FOnObjectWriteEnd.invoke(this);
						}
						if (FMetadataLocation.fpcOrdinal() == 5) {
							if (FOnMetadataNeeded.method.code != null) {
								NewMD = FOnMetadataNeeded.invoke(this);
							} else {
								NewMD = SBUtils.emptyArray();
							}
						} else if (FMetadataLocation.fpcOrdinal() == 4) {
							if (FOnTrailerNeeded.method.code != null) {
								NewMD = FOnTrailerNeeded.invoke(this);
							} else {
								NewMD = SBUtils.emptyArray();
							}
						} else {
							NewMD = SBUtils.emptyArray();
						}
						Len = (NewMD != null ? NewMD.length : 0);
						// The postfix size was fixed when the stream was built and is already
						// counted in getLength, so new data plus its 4-byte length must fit the
						// existing window rather than grow it.
						if (Len + readMDLenPrefixLength > LenPostfix) {
							throw new EElProtectedObjectUploadStreamError(
									"Metadata is too large to fit in allocated window");
						} else {
							byte[][] postfixRef;
							postfixRef = new byte[1][];
							system.fpc_initialize_array_dynarr(postfixRef, 0);
							byte[][] postfixAlias = postfixRef;
							postfixAlias[0] = FPostfix;
							SBUtils.getBytes32(Len, postfixRef, 0);
							FPostfix = postfixRef[0];
							SBUtils.sbMove(NewMD, 0, FPostfix, readMDLenPrefixLength, (NewMD != null ? NewMD.length : 0));
						}
					} finally {
						FWriteEndFired = true;
					}
				}
				ToWrite = (int) SBUtils.min((LenPrefix + LenPostfix + FDocWindowLen) - FWritten, Count);
				// Offset into the postfix is the position past the prefix and the whole object
				// window. For example, FWritten 4400, prefix 294 and window 4096 give offset 10.
				SBUtils.sbMove(FPostfix, (int) (FWritten - LenPrefix - FDocWindowLen), Buffer, Ptr, ToWrite);
				Result += ToWrite;
				FWritten += ToWrite;
			}
		}
		return Result;
	}

	@Override
	public void write(byte[] Buffer, int Offset, int Count) {
	}

	@Override
	public long seek(long Offset, TSBSeekOrigin Origin) {
		long Result = 0;
		// Only zero-offset queries are answered: ordinal 2 gives the total length and ordinal 1
		// gives the current position. Any other request returns 0, and seek never moves FWritten.
		if (Origin.fpcOrdinal() == 2 && Offset == 0) {
			Result = FTotalOut;
		} else if (Origin.fpcOrdinal() == 1 && Offset == 0) {
			Result = FWritten;
		} else {
			Result = 0;
		}
		return Result;
	}

	@Override
	public long getPosition() {
		long Result = 0;
		Result = FWritten;
		return Result;
	}

	@Override
	public void setPosition(long Pos) {
	}

	@Override
	public long getLength() {
		long Result = 0;
		Result = FTotalOut;
		return Result;
	}

	@Override
	public void setLength(long NewSize) {
	}

	/**
	 * Holds an arbitrary object which can be used for any purpose.
	 */
	public TObject getTag() {
		TObject Result = null;
		Result = FTag;
		return Result;
	}

	/**
	 * Holds an arbitrary object which can be used for any purpose.
	 */
	public void setTag(TObject value) {
		FTag = value;
	}

	/**
	 * Fires before the protected object writing has been started
	 */
	public TNotifyEvent getOnObjectWriteBegin() {
		TNotifyEvent Result = new TNotifyEvent();
		FOnObjectWriteBegin.fpcDeepCopy(Result);
		return Result;
	}

	/**
	 * Fires before the protected object writing has been started
	 */
	public void setOnObjectWriteBegin(TNotifyEvent value) {
		value.fpcDeepCopy(FOnObjectWriteBegin);
	}

	/**
	 * Fires after the protected object has been written
	 */
	public TNotifyEvent getOnObjectWriteEnd() {
		TNotifyEvent Result = new TNotifyEvent();
		FOnObjectWriteEnd.fpcDeepCopy(Result);
		return Result;
	}

	/**
	 * Fires after the protected object has been written
	 */
	public void setOnObjectWriteEnd(TNotifyEvent value) {
		value.fpcDeepCopy(FOnObjectWriteEnd);
	}

	/**
	 * Fires when the protected object data are being written. Aggregate the
	 * buffer contents to get the binary object.
	 */
	public TSBProtectedObjectWriteEvent getOnObjectWrite() {
		TSBProtectedObjectWriteEvent Result = new TSBProtectedObjectWriteEvent();
		FOnObjectWrite.fpcDeepCopy(Result);
		return Result;
	}

	/**
	 * Fires when the protected object data are being written. Aggregate the
	 * buffer contents to get the binary object.
	 */
	public void setOnObjectWrite(TSBProtectedObjectWriteEvent value) {
		value.fpcDeepCopy(FOnObjectWrite);
	}

	/**
	 * Fires when the metadata is needed, i. e. in the moment, when the metadata
	 * is to be written after the protected object
	 */
	public TSBProtectedObjectMetadataNeededEvent getOnMetadataNeeded() {
		TSBProtectedObjectMetadataNeededEvent Result = new TSBProtectedObjectMetadataNeededEvent();
		FOnMetadataNeeded.fpcDeepCopy(Result);
		return Result;
	}

	/**
	 * Fires when the metadata is needed, i. e. in the moment, when the metadata
	 * is to be written after the protected object
	 */
	public void setOnMetadataNeeded(TSBProtectedObjectMetadataNeededEvent value) {
		value.fpcDeepCopy(FOnMetadataNeeded);
	}

	/**
	 * Fires when the metadata is needed, i. e. in the moment, when the trailer
	 * is to be written after the protected object
	 */
	public TSBProtectedObjectMetadataNeededEvent getOnTrailerNeeded() {
		TSBProtectedObjectMetadataNeededEvent Result = new TSBProtectedObjectMetadataNeededEvent();
		FOnTrailerNeeded.fpcDeepCopy(Result);
		return Result;
	}

	/**
	 * Fires when the metadata is needed, i. e. in the moment, when the trailer
	 * is to be written after the protected object
	 */
	public void setOnTrailerNeeded(TSBProtectedObjectMetadataNeededEvent value) {
		value.fpcDeepCopy(FOnTrailerNeeded);
	}

	/**
	 * <p>
	 * Creates an uninitialized stream
	 * </p>
	 */
	public TElProtectedObjectUploadStream() {
		super();
	}
}
