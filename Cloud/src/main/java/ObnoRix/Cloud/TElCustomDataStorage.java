/*
 * Moves objects between caller streams and a storage backend, and can protect them through a
 * security handler. The public methods (readObject, writeObject, readBlock, writeBlock,
 * copyObject, getProtectionInfo) forward to ds* methods, which pick one of three paths.
 * Passthrough mode calls the raw ds* primitives directly. External-metadata mode fetches security
 * metadata with dsGetSecMetadata and hands the work to a handler, taken from the caller, from the
 * OnSecurityHandlerNeeded event or from the handler factory. Embedded-metadata mode wraps streams
 * in protected-object upload and download streams, whose callbacks in this class supply trailers,
 * handlers and output streams. The raw primitives here throw "Unsupported operation", so a working
 * storage must override them. Read and copy calls keep the handler they resolve in the object's
 * FHandler and free the one it held before.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLong;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCustomDataStorage extends TSBBaseObject  {
	
	/**
	 * When true, every ds* read, write and copy path skips metadata and handlers and calls the raw
	 * primitives directly; it also lifts the ban on per-block access in embedded-metadata mode.
	 */
	protected boolean FPassthroughMode;
	
	/**
	 * Only stored and returned by the accessors in this class; nothing here reads it.
	 */
	protected boolean FOverwrite;
	
	/**
	 * Only set and returned by the accessors here; the read, write and copy paths use the handler
	 * passed per call or cached on the object instead.
	 */
	protected TElCustomDataStorageSecurityHandler FSecurityHandler;
	
	/**
	 * When true, security metadata travels inside the object data (header plus trailer) rather
	 * than through dsGetSecMetadata, and per-block reads and writes are refused unless passthrough
	 * mode is also on.
	 */
	protected boolean FEmbeddedMetadataMode;
	
	/**
	 * Passed to readObjectInfo when dsGetEmbSecMetadata parses the embedded header; defaults to
	 * orsMinimizeBlockReads.
	 */
	protected TSBProtectedObjectReadStrategy FObjectInfoReadStrategy;
	
	/**
	 * Each event field below is built empty in the constructor, and each caller checks method.code
	 * for null before invoking, so an unassigned handler is simply skipped.
	 */
	protected TSBDataStorageOperationStartEvent FOnOperationStart;
	
	protected TSBDataStorageOperationFinishEvent FOnOperationFinish;
	
	protected TSBDataStorageProgressEvent FOnProgress;
	
	protected TSBFDSSecurityHandlerCreatedEvent FOnSecurityHandlerCreated;
	
	protected TSBFDSSecurityHandlerNeededEvent FOnSecurityHandlerNeeded;
	
	protected TSBDataStorageCreateTemporaryStreamEvent FOnCreateTemporaryStream;

	
	/**
	 * The base reports every feature as unsupported; storages that support a feature must override
	 * this.
	 */
	protected boolean dsIsFeatureSupported(TSBDSDataStorageFeature Feat)
			 {
		boolean result = false;
		result = false;
		return result;
		
	}

	
	/**
	 * Backend primitive for writing part of an object. Out values come back in one-element arrays
	 * such as Written[0]. The base copies the progress callback and then always throws
	 * EElDataStorageError, so a storage that allows block writes must override it.
	 */
	protected void dsRawWriteBlock(TElStream Stream, long Count, long Offset, byte[] SecMetadata, boolean OverwriteMetadata, long[] Written, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
			 {
		final TSBDataStorageProgressFunc ProgressFunc;
		ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		throw new EElDataStorageError("Unsupported operation"
		);
	}

	
	/**
	 * Backend primitive for writing a whole object, called with Count 0 from the embedded path and
	 * from writeObject. The base always throws, as do the other raw primitives below.
	 */
	protected void dsRawWriteObject(TElStream Stream, long Count, byte[] SecMetadata, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
			 {
		final TSBDataStorageProgressFunc ProgressFunc;
		ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		throw new EElDataStorageError("Unsupported operation"
		);
	}

	
	/**
	 * Backend primitive for reading Size bytes at Offset into Stream. handleProtObjReaderReadBlock
	 * also calls it to serve the header reads of the protected-object reader.
	 */
	protected void dsRawReadBlock(long Offset, long Size, TElStream Stream, long[] Read, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
			 {
		final TSBDataStorageProgressFunc ProgressFunc;
		ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		throw new EElDataStorageError("Unsupported operation"
		);
	}

	
	protected void dsRawReadObject(TElStream Stream, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
			 {
		final TSBDataStorageProgressFunc ProgressFunc;
		ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		throw new EElDataStorageError("Unsupported operation"
		);
	}

	
	/**
	 * Backend primitive for a server-side copy. dsCopyObject calls it with empty metadata and
	 * PreserveMetadata true for unprotected objects and in passthrough or embedded mode.
	 */
	protected TElCustomDataStorageObject dsRawCopyObject(TElCustomDataStorageObject Obj, TObject Data, byte[] SecMetadata, boolean PreserveMetadata, TSBDataStorageProgressFunc func)
			 {
		final TSBDataStorageProgressFunc ProgressFunc;
		ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElCustomDataStorageObject result = null;
		throw new EElDataStorageError("Unsupported operation"
		);
		
	}

	
	/**
	 * Callers treat a false result as "Object does not exist", and a true result with empty
	 * SecMetadata[0] as an unprotected object.
	 */
	protected boolean dsGetSecMetadata(TElCustomDataStorageObject Obj, TObject Data, byte[][] SecMetadata)
			 {
		boolean result = false;
		throw new EElDataStorageError("Unsupported operation"
		);
		
	}

	
	protected void dsSetSecMetadata(byte[] SecMetadata, TElCustomDataStorageObject Obj, TObject Data)
			 {
		throw new EElDataStorageError("Unsupported operation"
		);
	}

	
	/**
	 * Reads the object's embedded header through a TElProtectedObjectReader. The reader has no
	 * stream of its own: each block it needs is fetched by handleProtObjReaderReadBlock, which
	 * finds the object and Data through the Props tag. Errors are swallowed into a false result
	 * unless the default exception handler asks for a rethrow.
	 */
	protected boolean dsGetEmbSecMetadata(TElCustomDataStorageObject Obj, TObject Data, byte[][] SecMetadata)
			 {
		boolean result = false;
		TElProtectedObjectReader Reader = null;
		TElDSReadObjectProps Props = null;
		if(!FEmbeddedMetadataMode) {
			throw new EElDataStorageError("Operation is unsupported in external metadata mode"
			);
		}
		try {
			try {
				Props = new TElDSReadObjectProps(null, Obj, Data, null);
				Reader = new TElProtectedObjectReader();
				Reader.setTag(Props);
				Reader.setOnReadBlock(new TSBProtectedObjectBlockReadEvent(this, "handleProtObjReaderReadBlock", new Class[] { TObject.class, long.class, Class.forName("[B"), int.class, int.class, TSBInteger.class, TSBBoolean.class }));
				Reader.readObjectInfo(FObjectInfoReadStrategy);
				if(Obj != null) {
					// only metadata locations with ordinals 2..5 mark the object as secured
					int location = Reader.getMetadataLocation().fpcOrdinal();
					Obj.FSecured = (location >= 2) && (location <= 5);
					Obj.FRawSize = Reader.getObjectSize();
				}
				// The metadata is cloned because the reader that owns it is freed in the finally
				// block below.
				SecMetadata[0] = SBUtils.cloneArray(Reader.getMetadata());
				result = true;
			}
			finally {
				// Both the reader and the props are freed on success and on failure; the holder
				// arrays let freeAndNil clear the local references.
				Object[] readerHolder = new Object[] { Reader };
				SBUtils.freeAndNil(readerHolder);
				Reader = (TElProtectedObjectReader)readerHolder[0];
				Object[] propsHolder = new Object[] { Props };
				SBUtils.freeAndNil(propsHolder);
				Props = (TElDSReadObjectProps)propsHolder[0];
			}
		}
		catch(Exception e) {
				// A true answer rethrows the original exception. Otherwise the method returns
				// false, which getProtectionInfo reports as "Bad security info".
				if(SBUtils.defaultExceptionHandler(e)) {
					throw rethrow(e);
				}
				result = false;
		}
		return result;
		
	}

	
	/**
	 * Lets the application configure a handler that createSecurityHandler has just built from
	 * metadata.
	 */
	protected void dsSecurityHandlerCreated(TElCustomDataStorageSecurityHandler Handler, TElCustomDataStorageObject Obj, TObject Data)
			 {
		if(FOnSecurityHandlerCreated.method.code != null) {
			FOnSecurityHandlerCreated.invoke(this, Obj, Data, Handler);
		}
	}

	
	protected void dsSecurityHandlerNeeded(TElCustomDataStorageObject Obj, TObject Data, TElCustomDataStorageSecurityHandler[] Handler)
			 {
		// The slot is cleared first, so without an assigned event the result is null and callers
		// fall back to the handler factory.
		Handler[0] = null;
		if(FOnSecurityHandlerNeeded.method.code != null) {
			Handler[0] = FOnSecurityHandlerNeeded.invoke(this, Obj, Data);
		}
	}

	
	/**
	 * Base creation of a storage object always throws; acquireObject reaches it with Data null.
	 */
	protected TElCustomDataStorageObject dsAcquireObject(TObject Data)
			 {
		TElCustomDataStorageObject result = null;
		throw new EElDataStorageError("Unsupported operation"
		);
		
	}

	
	/**
	 * The base only frees the in-memory object and clears the caller's slot; it does not touch the
	 * backend.
	 */
	protected void dsReleaseObject(TElCustomDataStorageObject[] Obj, TObject Data)
			 {
		Object[] objHolder = new Object[] { Obj[0] };
		SBUtils.freeAndNil(objHolder);
		Obj[0] = (TElCustomDataStorageObject)objHolder[0];
	}

	
	/**
	 * Like dsReleaseObject, the base only frees the object and nils the slot; storages that delete
	 * on the backend must override this.
	 */
	protected void dsDeleteObject(TElCustomDataStorageObject[] Obj, TObject Data)
			 {
		Object[] objHolder = new Object[] { Obj[0] };
		SBUtils.freeAndNil(objHolder);
		Obj[0] = (TElCustomDataStorageObject)objHolder[0];
	}

	
	protected void dsList(TObject Data, TElDataStorageObjectList ObjList)
			 {
		throw new EElDataStorageError("Unsupported operation"
		);
	}

	
	/**
	 * Guards block writes: embedded-metadata mode without passthrough throws before the raw
	 * primitive is reached.
	 */
	protected final void dsSafeRawWriteBlock(TElStream Stream, long Count, long Offset, byte[] SecMetadata, boolean OverwriteMetadata, long[] Written, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func)
			 {
		final TSBDataStorageProgressFunc ProgressFunc;
		ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		if(FEmbeddedMetadataMode && !FPassthroughMode) {
			throw new EElDataStorageError("Per block access is not supported in this mode"
			);
		}
		dsRawWriteBlock(Stream, Count, Offset, SecMetadata, OverwriteMetadata, Written, Obj, Data, ProgressFunc);
	}

	
	/**
	 * In external-metadata mode or passthrough mode, the data and metadata go straight to
	 * dsRawWriteObject. In embedded mode, Stream is wrapped in an upload stream whose header
	 * carries SecMetadata and which leaves room for the handler's trailer. The raw writer then
	 * gets that stream with Count 0 and empty metadata, because the metadata now travels inside
	 * the data.
	 */
	protected final void dsSafeRawWriteObject(TElStream Stream, long Count, byte[] SecMetadata, TElCustomDataStorageObject Obj, TElCustomDataStorageSecurityHandler Handler, TObject Data, TSBDataStorageProgressFunc func)
			 {
		final TSBDataStorageProgressFunc ProgressFunc;
		ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		TElProtectedObjectUploadStream UplStream = null;
		int MaxTrailerSize = 0;
		if(!FEmbeddedMetadataMode || FPassthroughMode) {
			dsRawWriteObject(Stream, Count, SecMetadata, Obj, Data, ProgressFunc);
		} else {
			// Without a handler no trailer space is reserved, and handleProtObjStmTrailerNeeded
			// returns an empty trailer.
			MaxTrailerSize = (Handler == null ? 0 : Handler.getMaxTrailerSize());
			UplStream = prepareProtObjWriteStream(Stream, SecMetadata, MaxTrailerSize);
			try {
				// The handler is stored as the stream's tag so handleProtObjStmTrailerNeeded can
				// ask it for the trailer when the upload stream needs one.
				UplStream.setTag(Handler);
				dsRawWriteObject(UplStream, 0, SBUtils.emptyArray(), Obj, Data, ProgressFunc);
			}
			finally {
				Object[] streamHolder = new Object[] { UplStream };
				SBUtils.freeAndNil(streamHolder);
				UplStream = (TElProtectedObjectUploadStream)streamHolder[0];
			}
		}
	}

	
	/**
	 * Handler is accepted but not used; like the write guard, this refuses block reads in
	 * embedded-metadata mode without passthrough.
	 */
	protected final void dsSafeRawReadBlock(long Offset, long Size, TElStream Stream, long[] Read, TElCustomDataStorageObject Obj, TElCustomDataStorageSecurityHandler Handler, TObject Data, TSBDataStorageProgressFunc func)
			 {
		final TSBDataStorageProgressFunc ProgressFunc;
		ProgressFunc = new TSBDataStorageProgressFunc();
		func.fpcDeepCopy(ProgressFunc);
		if(FEmbeddedMetadataMode && !FPassthroughMode) {
			throw new EElDataStorageError("Per block access is not supported in this mode"
			);
		}
		dsRawReadBlock(Offset, Size, Stream, Read, Obj, Data, ProgressFunc);
	}

	
	/**
	 * In embedded mode the raw reader writes into a download stream that parses the header and
	 * fires callbacks: header processed (sets FSecured and FRawSize), metadata received (resolves
	 * the handler into Props), trailer received (loads it into the handler) and output stream
	 * needed (the handler's processing stream over Stream, or Stream itself). All callbacks find
	 * their context through the Props tag.
	 */
	protected final void dsSafeRawReadObject(TElStream Stream, TElCustomDataStorageObject Obj, TElCustomDataStorageSecurityHandler Handler, TObject Data, TSBDataStorageProgressFunc func)
			 {
		try {
			final TSBDataStorageProgressFunc ProgressFunc;
			ProgressFunc = new TSBDataStorageProgressFunc();
			func.fpcDeepCopy(ProgressFunc);
			TElProtectedObjectDownloadStream DlStream = null;
			TElDSReadObjectProps Props = null;
			Props = null;
			if(!FEmbeddedMetadataMode || FPassthroughMode) {
				dsRawReadObject(Stream, Obj, Data, ProgressFunc);
			} else {
				DlStream = new TElProtectedObjectDownloadStream(null, false);
				try {
					DlStream.setOnHeaderProcessed(new TNotifyEvent(this, "handleUnprotObjStreamHeaderProcessed", new Class[] { TObject.class }));
					DlStream.setOnObjectReadBegin(new TNotifyEvent(this, "handleUnprotObjStreamReadBegin", new Class[] { TObject.class }));
					DlStream.setOnObjectReadEnd(new TNotifyEvent(this, "handleUnprotObjStreamReadEnd", new Class[] { TObject.class }));
					DlStream.setOnObjectRead(new TSBProtectedObjectReadEvent(this, "handleUnprotObjStreamRead", new Class[] { TObject.class, Class.forName("[B"), int.class, int.class }));
					DlStream.setOnMetadataReceived(new TSBProtectedObjectMetadataReceivedEvent(this, "handleUnprotObjStreamMDReceived", new Class[] { TObject.class, Class.forName("[B") }));
					DlStream.setOnTrailerReceived(new TSBProtectedObjectMetadataReceivedEvent(this, "handleUnprotObjStreamTrailerReceived", new Class[] { TObject.class, Class.forName("[B") }));
					DlStream.setOnOutputStreamNeeded(new TSBProtectedObjectOutputStreamNeededEvent(this, "handleUnprotObjStreamOutputStreamNeeded", new Class[] { TObject.class, Class.forName("[LObnoRix.Base.TElStream;") }));
					Props = new TElDSReadObjectProps(Stream, Obj, Data, Handler);
					DlStream.setTag(Props);
					dsRawReadObject(DlStream, Obj, Data, ProgressFunc);
					// Pushes any bytes still buffered in the download stream to the output before
					// it is freed.
					DlStream.flushCachedData();
				}
				finally {
					// A processing stream handed out by the handler is given back to it. It is
					// looked up on the download stream first, then on its reader, since either may
					// hold it.
					if(Props.getHandler() != null) {
						if(DlStream.getDestStream() == null) {
							if((DlStream.getReader() != null) && (DlStream.getReader().getDestStream() != null)) {
								Props.getHandler().releaseProcessingStream(DlStream.getReader().getDestStream());
							}
						} else {
							Props.getHandler().releaseProcessingStream(DlStream.getDestStream());
						}
					}
					Object[] propsHolder = new Object[] { Props };
					SBUtils.freeAndNil(propsHolder);
					Props = (TElDSReadObjectProps)propsHolder[0];
					Object[] streamHolder = new Object[] { DlStream };
					SBUtils.freeAndNil(streamHolder);
					DlStream = (TElProtectedObjectDownloadStream)streamHolder[0];
				}
			}
		}
		catch(Throwable e) {
			throw rethrow(e);
		}
	}

	
	/**
	 * Writes a block, deciding from the stored metadata and the given handler. Metadata present:
	 * resolve a handler, and refuse if the object exists and the handler cannot decrypt. Metadata
	 * empty: a given handler may only write if the object does not exist yet, else "stored in
	 * unencrypted form". With no handler, a raw write with empty metadata and OverwriteMetadata
	 * true.
	 */
	protected final void dsWriteBlock(TElStream Stream, long Count, long Offset, long[] Written, TElCustomDataStorageObject Obj, TObject Data, TElCustomDataStorageSecurityHandler Handler)
			 {
		byte[] SecMetadata = new byte[0];
		boolean ObjExists = false;
		if(FEmbeddedMetadataMode && !FPassthroughMode) {
			throw new EElDataStorageError("Per block access is not supported in this mode"
			);
		}
		if(!FPassthroughMode) {
			byte[][] keyArray_SecMetadata;
			keyArray_SecMetadata = new byte[1][];
			system.fpc_initialize_array_dynarr(keyArray_SecMetadata, 0);
			{
				keyArray_SecMetadata[0] = SecMetadata;
				// ObjExists is taken from dsGetSecMetadata; a false result does not stop the
				// write, it only affects the checks below.
				ObjExists = dsGetSecMetadata(Obj, Data, keyArray_SecMetadata);
				SecMetadata = keyArray_SecMetadata[0];
			}
			try {
				// A non-empty metadata array marks the object as protected.
				if(((SecMetadata != null) ? SecMetadata.length : 0) != 0) {
					if(Handler == null) {
						// Handler resolution order, repeated in every read and copy path: caller's
						// handler, then the OnSecurityHandlerNeeded event, then the factory built
						// from the metadata.
						Handler = requestExistingSecurityHandler(Obj, Data);
					}
					if(Handler == null) {
						Handler = createSecurityHandler(SecMetadata, Obj, Data);
					}
					if(Handler == null) {
						throw new EElDataStorageError("Failed to create security handler of the needed type"
						);
					}
					// Writing into an existing protected object needs its key. A new object, with
					// ObjExists false, can be written by a handler that cannot decrypt.
					if(ObjExists && !Handler.canDecrypt()) {
						throw new EElDataStorageError("Encryption key is not available"
						);
					}
					Handler.writeBlock(this, Stream, Count, Offset, Written, Obj, Data);
				} else {
					if(Handler != null) {
						if(ObjExists) {
							throw new EElDataStorageError("Object is stored in unencrypted form"
							);
						}
						Handler.writeBlock(this, Stream, Count, Offset, Written, Obj, Data);
					} else {
						dsSafeRawWriteBlock(Stream, Count, Offset, SBUtils.emptyArray(), true, Written, Obj, Data, new TSBDataStorageProgressFunc(this, "dsDefaultProgressFunc", new Class[] { TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class }));
					}
				}
			}
			finally {
				{
					// The finally block releases the metadata array through releaseArray, whether
					// the write succeeded or threw.
					keyArray_SecMetadata = new byte[1][];
					system.fpc_initialize_array_dynarr(keyArray_SecMetadata, 0);
					keyArray_SecMetadata[0] = SecMetadata;
					SBUtils.releaseArray(keyArray_SecMetadata);
					SecMetadata = keyArray_SecMetadata[0];
				}
			}
		} else {
			dsRawWriteBlock(Stream, Count, Offset, SBUtils.emptyArray(), true, Written, Obj, Data, new TSBDataStorageProgressFunc(this, "dsDefaultProgressFunc", new Class[] { TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class }));
		}
	}

	
	/**
	 * Writes a whole object: a handler writes it unless none is given or passthrough mode is on,
	 * in which case the raw primitive gets the stream with empty metadata. writeObject always
	 * passes Count 0.
	 */
	protected final void dsWriteObject(TElStream Stream, long Count, TElCustomDataStorageObject Obj, TObject Data, TElCustomDataStorageSecurityHandler Handler)
			 {
		// Runs before the write on every call.
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) SBDataStorage.tickCounter();
		if((Handler != null) && !FPassthroughMode) {
			Handler.writeObject(this, Stream, Count, Obj, Data);
		} else {
			dsRawWriteObject(Stream, Count, SBUtils.emptyArray(), Obj, Data, new TSBDataStorageProgressFunc(this, "dsDefaultProgressFunc", new Class[] { TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class }));
		}
	}

	
	/**
	 * Reads a block. A handler that can already decrypt is used without fetching metadata.
	 * Otherwise metadata is fetched, a missing object throws, protected objects get a resolved
	 * handler, and unprotected ones go through the raw read. Handler is an in/out slot so
	 * readBlock can cache what was resolved.
	 */
	protected final void dsReadBlock(long Offset, long Size, TElStream Dest, long[] Read, TElCustomDataStorageObject Obj, TObject Data, TElCustomDataStorageSecurityHandler[] Handler)
			 {
		byte[] SecMetadata = new byte[0];
		if(FEmbeddedMetadataMode && !FPassthroughMode) {
			throw new EElDataStorageError("Per block access is not supported in this mode"
			);
		}
		if(!FPassthroughMode) {
			// A cached handler without a key is treated like no handler, so the metadata is read
			// again and a fresh handler can be resolved.
			if((Handler[0] == null) || !Handler[0].canDecrypt()) {
				byte[][] keyArray_SecMetadata;
				keyArray_SecMetadata = new byte[1][];
				system.fpc_initialize_array_dynarr(keyArray_SecMetadata, 0);
				{
					keyArray_SecMetadata[0] = SecMetadata;
					boolean exists = dsGetSecMetadata(Obj, Data, keyArray_SecMetadata);
					SecMetadata = keyArray_SecMetadata[0];
					if(!exists) {
						throw new EElDataStorageError("Object does not exist"
						);
					}
				}
				try {
					if(((SecMetadata != null) ? SecMetadata.length : 0) != 0) {
						if(Handler[0] == null) {
							Handler[0] = requestExistingSecurityHandler(Obj, Data);
						}
						if(Handler[0] == null) {
							Handler[0] = createSecurityHandler(SecMetadata, Obj, Data);
						}
						if(Handler[0] == null) {
							throw new EElDataStorageError("Failed to create security handler of the needed type"
							);
						}
						Handler[0].readBlock(this, Offset, Size, Dest, Read, Obj, Data);
					} else {
						// Unprotected object: no handler is passed, and the guard in
						// dsSafeRawReadBlock already passed above.
						dsSafeRawReadBlock(Offset, Size, Dest, Read, Obj, null, Data, new TSBDataStorageProgressFunc(this, "dsDefaultProgressFunc", new Class[] { TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class }));
					}
				}
				finally {
					{
						keyArray_SecMetadata = new byte[1][];
						system.fpc_initialize_array_dynarr(keyArray_SecMetadata, 0);
						keyArray_SecMetadata[0] = SecMetadata;
						SBUtils.releaseArray(keyArray_SecMetadata);
						SecMetadata = keyArray_SecMetadata[0];
					}
				}
			} else {
				Handler[0].readBlock(this, Offset, Size, Dest, Read, Obj, Data);
			}
		} else {
			dsRawReadBlock(Offset, Size, Dest, Read, Obj, Data, new TSBDataStorageProgressFunc(this, "dsDefaultProgressFunc", new Class[] { TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class }));
		}
	}

	
	/**
	 * Reads a whole object. In external-metadata mode it follows the same metadata-then-handler
	 * path as dsReadBlock. In embedded mode no metadata is fetched here: handler resolution
	 * happens in the download stream callbacks of dsSafeRawReadObject, so it is called with a null
	 * handler.
	 */
	protected final void dsReadObject(TElStream Dest, TElCustomDataStorageObject Obj, TObject Data, TElCustomDataStorageSecurityHandler[] Handler)
			 {
		byte[] SecMetadata = new byte[0];
		// Runs before the read on every call.
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) SBDataStorage.tickCounter();
		if(!FPassthroughMode) {
			if((Handler[0] == null) || !Handler[0].canDecrypt()) {
				if(!FEmbeddedMetadataMode) {
					byte[][] keyArray_SecMetadata;
					keyArray_SecMetadata = new byte[1][];
					system.fpc_initialize_array_dynarr(keyArray_SecMetadata, 0);
					{
						keyArray_SecMetadata[0] = SecMetadata;
						boolean exists = dsGetSecMetadata(Obj, Data, keyArray_SecMetadata);
						SecMetadata = keyArray_SecMetadata[0];
						if(!exists) {
							throw new EElDataStorageError("Object does not exist"
							);
						}
					}
					try {
						if(((SecMetadata != null) ? SecMetadata.length : 0) != 0) {
							if(Handler[0] == null) {
								Handler[0] = requestExistingSecurityHandler(Obj, Data);
							}
							if(Handler[0] == null) {
								Handler[0] = createSecurityHandler(SecMetadata, Obj, Data);
							}
							if(Handler[0] == null) {
								throw new EElDataStorageError("Failed to create security handler of the needed type"
								);
							}
							Handler[0].readObject(this, Dest, Obj, Data);
						} else {
							dsSafeRawReadObject(Dest, Obj, null, Data, new TSBDataStorageProgressFunc(this, "dsDefaultProgressFunc", new Class[] { TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class }));
						}
					}
					finally {
						{
							keyArray_SecMetadata = new byte[1][];
							system.fpc_initialize_array_dynarr(keyArray_SecMetadata, 0);
							keyArray_SecMetadata[0] = SecMetadata;
							SBUtils.releaseArray(keyArray_SecMetadata);
							SecMetadata = keyArray_SecMetadata[0];
						}
					}
				} else {
					// Embedded mode: Handler[0] stays unchanged, because the handler resolved from
					// the embedded header lives only in the read's Props.
					dsSafeRawReadObject(Dest, Obj, null, Data, new TSBDataStorageProgressFunc(this, "dsDefaultProgressFunc", new Class[] { TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class }));
				}
			} else {
				Handler[0].readObject(this, Dest, Obj, Data);
			}
		} else {
			dsRawReadObject(Dest, Obj, Data, new TSBDataStorageProgressFunc(this, "dsDefaultProgressFunc", new Class[] { TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class }));
		}
	}

	
	/**
	 * Adapter given to the raw primitives as their progress callback. It forwards to OnProgress
	 * when assigned; the Data argument is not passed on.
	 */
	protected final void dsDefaultProgressFunc(TSBDataStorageOperation Operation, long Total, long Current, TObject Data, TSBBoolean Cancel)
			  {
		if(FOnProgress.method.code != null) {
			FOnProgress.invoke(this, Operation, Total, Current, Cancel);
		}
	}

	
	/**
	 * Copies an object. Passthrough or embedded mode uses a raw copy that keeps the metadata. In
	 * external-metadata mode, a protected source needs NewHandler: the source handler's data key
	 * and auth settings are given to it, and it performs the copy. An unprotected source with a
	 * NewHandler is refused; one without gets a raw copy.
	 */
	protected final TElCustomDataStorageObject dsCopyObject(TElCustomDataStorageObject Obj, TObject Data, TElCustomDataStorageSecurityHandler[] Handler, TElCustomDataStorageSecurityHandler NewHandler)
			  {
		byte[] SecMetadata = new byte[0];
		byte[] DataEncryptionKey = new byte[0];
		TElCustomDataStorageObject result = null;
		result = null;
		if(!FPassthroughMode && !FEmbeddedMetadataMode) {
			if((Handler[0] == null) || !Handler[0].canDecrypt()) {
				{
					byte[][] keyArray_SecMetadata;
					keyArray_SecMetadata = new byte[1][];
					system.fpc_initialize_array_dynarr(keyArray_SecMetadata, 0);
					{
						keyArray_SecMetadata[0] = SecMetadata;
						boolean exists = dsGetSecMetadata(Obj, Data, keyArray_SecMetadata);
						SecMetadata = keyArray_SecMetadata[0];
						if(!exists) {
							throw new EElDataStorageError("Object does not exist"
							);
						}
					}
					try {
						if(((SecMetadata != null) ? SecMetadata.length : 0) != 0) {
							if(Handler[0] == null) {
								Handler[0] = requestExistingSecurityHandler(Obj, Data);
							}
							if(Handler[0] == null) {
								Handler[0] = createSecurityHandler(SecMetadata, Obj, Data);
							}
							if(Handler[0] == null) {
								throw new EElDataStorageError("Failed to create security handler of the needed type"
								);
							}
							// The key is taken so the destination handler can protect the copy
							// with the same data key.
							DataEncryptionKey = Handler[0].getDataEncryptionKey();
						} else {
							if(NewHandler != null) {
								throw new EElDataStorageError("Cannot copy unprotected object to protected"
								);
							}
							result = dsRawCopyObject(Obj, Data, SBUtils.emptyArray(), true, new TSBDataStorageProgressFunc(this, "dsDefaultProgressFunc", new Class[] { TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class }));
							// The early return still runs the finally below, so the metadata array
							// is released on this path too.
							return result;
						}
					}
					finally {
						{
							keyArray_SecMetadata = new byte[1][];
							system.fpc_initialize_array_dynarr(keyArray_SecMetadata, 0);
							keyArray_SecMetadata[0] = SecMetadata;
							SBUtils.releaseArray(keyArray_SecMetadata);
							SecMetadata = keyArray_SecMetadata[0];
						}
					}
				}
			} else {
				DataEncryptionKey = Handler[0].getDataEncryptionKey();
			}
			// Reached only for protected sources: either metadata was non-empty or a decrypting
			// handler was supplied.
			try {
				if(NewHandler == null) {
					throw new EElDataStorageError("Cannot copy protected object to unprotected"
					);
				}
				// The source handler decides whether NewHandler and its settings can take over its
				// key.
				if(!Handler[0].canCopyWith(NewHandler)) {
					throw new EElDataStorageError("Incompatible destination security handler or its configuration"
					);
				}
				NewHandler.setDataEncryptionKey(DataEncryptionKey);
				NewHandler.assignAuthSettings(Handler[0]);
				result = NewHandler.copyObject(this, Obj, Data);
			}
			finally {
				{
					// The data key is released after the copy, including when a check above threw.
					final byte[][] keyArray_DataEncryptionKey;
					keyArray_DataEncryptionKey = new byte[1][];
					system.fpc_initialize_array_dynarr(keyArray_DataEncryptionKey, 0);
					keyArray_DataEncryptionKey[0] = DataEncryptionKey;
					SBUtils.releaseArray(keyArray_DataEncryptionKey);
					DataEncryptionKey = keyArray_DataEncryptionKey[0];
				}
			}
		} else {
			result = dsRawCopyObject(Obj, Data, SBUtils.emptyArray(), true, new TSBDataStorageProgressFunc(this, "dsDefaultProgressFunc", new Class[] { TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class }));
		}
		return result;
	}

	
	/**
	 * Cancel starts false; an OnOperationStart handler may set it to true, which aborts the
	 * operation with EElDataStorageError before any work is done.
	 */
	protected final void dsStartOperation(TSBDataStorageOperation Operation)
			 {
		final TSBBoolean Cancel;
		Cancel = new TSBBoolean();
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		if(FOnOperationStart.method.code != null) {
			FOnOperationStart.invoke(this, Operation, Cancel);
		}
		if(TSBBoolean.assign(Cancel)) {
			throw new EElDataStorageError("Synchronous operation has been cancelled"
			);
		}
	}

	
	/**
	 * Fires only when a finish handler is assigned; this class never calls it itself.
	 */
	protected final void dsFinishOperation(TSBDataStorageOperation Operation)
			  {
		if(FOnOperationFinish.method.code != null) {
			FOnOperationFinish.invoke(this, Operation);
		}
	}

	
	/**
	 * Asks the application for a handler through OnSecurityHandlerNeeded; null means none was
	 * supplied.
	 */
	protected final TElCustomDataStorageSecurityHandler requestExistingSecurityHandler(TElCustomDataStorageObject Obj, TObject Data)
			 {
		TElCustomDataStorageSecurityHandler result = null;
		result = null;
		TElCustomDataStorageSecurityHandler[] keyArray_result = new TElCustomDataStorageSecurityHandler[] { result };
		dsSecurityHandlerNeeded(Obj, Data, keyArray_result);
		result = keyArray_result[0];
		return result;
		
	}

	
	/**
	 * Builds a handler from the metadata with the global factory. OnSecurityHandlerCreated fires
	 * only when the factory returned one; a null result makes callers throw "Failed to create
	 * security handler".
	 */
	protected final TElCustomDataStorageSecurityHandler createSecurityHandler(byte[] SecMetadata, TElCustomDataStorageObject Obj, TObject Data)
			 {
		TElCustomDataStorageSecurityHandler result = null;
		result = SBDataStorage.dataStorageSecurityHandlersFactory().createInstanceFromMetadata(SecMetadata);
		if(result != null) {
			dsSecurityHandlerCreated(result, Obj, Data);
		}
		return result;
		
	}

	
	/**
	 * Called once the download stream has parsed the header; it records on the storage object
	 * whether it is secured and its raw size.
	 */
	protected final void handleUnprotObjStreamHeaderProcessed(TObject Sender)
			  {
		TElDSReadObjectProps Props = null;
		Props = (TElDSReadObjectProps)(((TElProtectedObjectDownloadStream)Sender).getTag());
		if((Props != null) && (Props.FObj != null)) {
			// only metadata locations with ordinals 2..5 mark the object as secured
			int location = ((TElProtectedObjectDownloadStream)Sender).getReader().getMetadataLocation().fpcOrdinal();
			Props.FObj.FSecured = (location >= 2) && (location <= 5);
			Props.FObj.FRawSize = ((TElProtectedObjectDownloadStream)Sender).getReader().getObjectSize();
		}
	}

	
	/**
	 * Empty metadata leaves Props.FHandler as it was, so the object is read without decryption.
	 * Non-empty metadata resolves a handler in the usual order and stores it in Props, where the
	 * trailer, output stream and cleanup code later look for it.
	 */
	protected final void handleUnprotObjStreamMDReceived(TObject Sender, byte[] Metadata)
			  {
		TElDSReadObjectProps Props = null;
		TElCustomDataStorageSecurityHandler Handler = null;
		Props = (TElDSReadObjectProps)(((TElProtectedObjectDownloadStream)Sender).getTag());
		if(((Metadata != null) ? Metadata.length : 0) != 0) {
			Handler = Props.getHandler();
			if(Handler == null) {
				Handler = requestExistingSecurityHandler(Props.getObj(), Props.getData());
			}
			if(Handler == null) {
				Handler = createSecurityHandler(Metadata, Props.getObj(), Props.getData());
			}
			if(Handler == null) {
				throw new EElDataStorageError("Failed to create security handler of the needed type"
				);
			}
			Props.FHandler = Handler;
		}
	}

	
	protected final void handleUnprotObjStreamReadBegin(TObject Sender)
			  {}

	
	protected final void handleUnprotObjStreamReadEnd(TObject Sender)
			  {}

	
	protected final void handleUnprotObjStreamRead(TObject Sender, byte[] Buffer, int StartIndex, int Size)
			  {}

	
	/**
	 * The trailer goes to the handler only if one was resolved; for unprotected objects it is
	 * ignored.
	 */
	protected final void handleUnprotObjStreamTrailerReceived(TObject Sender, byte[] Trailer)
			  {
		TElDSReadObjectProps Props = null;
		Props = (TElDSReadObjectProps)(((TElProtectedObjectDownloadStream)Sender).getTag());
		if((Props != null) && (Props.getHandler() != null)) {
			Props.getHandler().internalLoadTrailer(Trailer);
		}
	}

	
	/**
	 * With a handler, the download stream writes into the handler's processing stream, which wraps
	 * the caller's destination; without one, it writes to the destination directly. The processing
	 * stream is returned to the handler in dsSafeRawReadObject's finally block.
	 */
	protected final void handleUnprotObjStreamOutputStreamNeeded(TObject Sender, TElStream[] Stream)
			  {
		TElDSReadObjectProps Props = null;
		Props = (TElDSReadObjectProps)(((TElProtectedObjectDownloadStream)Sender).getTag());
		if(Props.getHandler() != null) {
			Stream[0] = Props.getHandler().getProcessingStream(this, Props.getDestStream(), Props.getObj(), Props.getData());
		} else {
			Stream[0] = ((TElDSReadObjectProps)(((TElProtectedObjectDownloadStream)Sender).getTag())).getDestStream();
		}
	}

	
	/**
	 * Builds the upload stream for embedded mode. It carries the metadata at the beginning, its
	 * length, the source length and the trailer reservation, and hooks the write and trailer
	 * callbacks of this class.
	 */
	protected final TElProtectedObjectUploadStream prepareProtObjWriteStream(TElStream SrcStream, byte[] Metadata, int MaxTrailerSize)
			  {
		try {
			TElProtectedObjectUploadStream result = null;
			// A stream of unknown length (an encoding stream) is copied to a temporary stream
			// first, so that the header gets the object's size. The upload stream frees the copy
			// when createTemporaryStreamCopy asks for its release.
			TSBBoolean Release = new TSBBoolean();
			// A negative length is treated as unknown. Count 0 copies the whole source, and the
			// upload stream then reads from the copy.
			if(SrcStream.getLength() < 0) {
				SrcStream = createTemporaryStreamCopy(SrcStream, 0, Release);
			}
			TElProtectedObjectUploadStream UplStream = new TElProtectedObjectUploadStream(SrcStream, TSBProtectedObjectMetadataLocation.omlBeginning, ((Metadata != null) ? Metadata.length : 0), SrcStream.getLength(), MaxTrailerSize, Metadata, "", 0, TSBBoolean.assign(Release));
			UplStream.setOnObjectWriteBegin(new TNotifyEvent(this, "handleProtObjStmWriteBegin", new Class[] { TObject.class }));
			UplStream.setOnObjectWriteEnd(new TNotifyEvent(this, "handleProtObjStmWriteEnd", new Class[] { TObject.class }));
			UplStream.setOnObjectWrite(new TSBProtectedObjectWriteEvent(this, "handleProtObjStmWrite", new Class[] { TObject.class, Class.forName("[B"), int.class, int.class }));
			UplStream.setOnTrailerNeeded(new TSBProtectedObjectMetadataNeededEvent(this, "handleProtObjStmTrailerNeeded", new Class[] { TObject.class }));
			result = UplStream;
			return result;
		}
		catch(Throwable e) {
			throw rethrow(e);
		}
		
	}

	
	protected final void handleProtObjStmWriteBegin(TObject Sender)
			  {}

	
	protected final void handleProtObjStmWriteEnd(TObject Sender)
			  {}

	
	protected final void handleProtObjStmWrite(TObject Sender, byte[] Buffer, int StartIndex, int Size)
			  {}

	
	/**
	 * Returns the trailer from the handler stored as the upload stream's tag. If the tag is not a
	 * handler, for example when no handler was given, the trailer is empty.
	 */
	protected final byte[] handleProtObjStmTrailerNeeded(TObject Sender)
			  {
		byte[] result = new byte[0];
		result = SBUtils.emptyArray();
		if((Sender instanceof TElProtectedObjectUploadStream) && (((TElProtectedObjectUploadStream)Sender).getTag() instanceof TElCustomDataStorageSecurityHandler)) {
			result = ((TElCustomDataStorageSecurityHandler)((TElProtectedObjectUploadStream)Sender).getTag()).internalSaveTrailer();
		}
		return result;
		
	}

	
	/**
	 * Serves one block read for the protected-object reader. Up to MaxSize bytes at Offset are
	 * read through dsRawReadBlock into a memory stream and then copied into Buffer at StartIndex.
	 * Last is set when fewer than MaxSize bytes, or none, came back. Example: MaxSize 4096 and a
	 * 1000-byte read give Read 1000 and Last true; a 4096-byte read gives Last false.
	 */
	protected final void handleProtObjReaderReadBlock(TObject Sender, long Offset, byte[] Buffer, int StartIndex, int MaxSize, TSBInteger Read, TSBBoolean Last)
			  {
		long Read64 = 0;
		TElDSReadObjectProps Props = null;
		TSBInteger.assign(0).fpcDeepCopy(Read);
		Read64 = 0;
		Props = (TElDSReadObjectProps)((TElProtectedObjectReader)Sender).getTag();
		if(Props != null) {
			TElMemoryStream MS;
			MS = new TElMemoryStream();
			try {
				long[] keyArray_Read64 = new long[] { Read64 };
				// An empty progress callback is passed, so these header reads report no progress.
				dsRawReadBlock(Offset, MaxSize, MS, keyArray_Read64, Props.getObj(), Props.getData(), new TSBDataStorageProgressFunc());
				Read64 = keyArray_Read64[0];
				TSBBoolean.assign((Read64 < MaxSize) || (Read64 == 0)).fpcDeepCopy(Last);
				// Read is capped at MaxSize, so Buffer is never overrun even if the raw read
				// delivered more.
				TSBInteger.assign((int)SBUtils.min(Read64, MaxSize)).fpcDeepCopy(Read);
				if(TSBInteger.not_equal(Read, 0)) {
					MS.setPosition(0);
					MS.read(Buffer, StartIndex, TSBInteger.assign(Read));
				}
			}
			finally {
				Object[] streamHolder = new Object[] { MS };
				SBUtils.freeAndNil(streamHolder);
				MS = (TElMemoryStream)streamHolder[0];
			}
		} else {
			// Reached only when the reader has no Props tag.
			throw new EElDataStorageError("Internal error"
			);
		}
	}

	
	public final void setSecurityHandler(TElCustomDataStorageSecurityHandler Value) {
		FSecurityHandler = Value;
	}

	
	protected boolean getEmbeddedMetadataMode() {
		boolean result = false;
		result = FEmbeddedMetadataMode;
		return result;
		
	}

	
	protected void setEmbeddedMetadataMode(boolean Value) {
		FEmbeddedMetadataMode = Value;
	}

	
	/**
	 * Without an OnCreateTemporaryStream handler, a memory stream is created and marked for
	 * release after use. With one, the flag starts false and the event supplies both the stream
	 * and the flag. A null stream makes createTemporaryStreamCopy throw SB_CLOUD_ERROR_BAD_STREAM.
	 */
	protected TElStream createTemporaryStream(TSBBoolean ReleaseStreamAfterUse)
			 {
		TElStream result = null;
		if(FOnCreateTemporaryStream.method.code == null) {
			result = new TElMemoryStream();
			TSBBoolean.assign(true).fpcDeepCopy(ReleaseStreamAfterUse);
		} else {
			result = null;
			TSBBoolean.assign(false).fpcDeepCopy(ReleaseStreamAfterUse);
			TElStream[] keyArray_result = new TElStream[] { result };
			FOnCreateTemporaryStream.invoke(this, keyArray_result, ReleaseStreamAfterUse);
			result = keyArray_result[0];
		}
		return result;
		
	}

	
	/**
	 * Copies Count bytes, or all bytes up to the end when Count is 0, in COPY_BUFFER_SIZE chunks.
	 * Example: Count 100000 reads 65536 and then 34464. A read that returns 0 ends the loop early,
	 * so a short source gives a shorter copy without an error.
	 */
	protected TElStream createTemporaryStreamCopy(TElStream SrcStream, long Count, TSBBoolean ReleaseStreamAfterUse)
			 {
		byte[] Buf = new byte[0];
		boolean ReadToEnd = false;
		long Processed = 0;
		long ToRead = 0;
		long Recvd = 0;
		TElStream result = createTemporaryStream(ReleaseStreamAfterUse);
		if(result == null) {
			throw new EElDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_STREAM, "Stream object is bad"
			);
		}
		ReadToEnd = (Count == 0);
		Processed = 0;
		Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, (new byte[COPY_BUFFER_SIZE]), false, true);
		try {
			while((Count > Processed) || ReadToEnd) {
				if(!ReadToEnd) {
					ToRead = SBUtils.min(COPY_BUFFER_SIZE, Count - Processed);
				} else {
					ToRead = COPY_BUFFER_SIZE;
				}
				Recvd = SrcStream.read(Buf, 0, (int)ToRead);
				if(Recvd == 0) {
					break;
				}
				result.write(Buf, 0, (int)Recvd);
				Processed += Recvd;
			}
		}
		finally {
			{
				final byte[][] keyArray_Buf;
				keyArray_Buf = new byte[1][];
				system.fpc_initialize_array_dynarr(keyArray_Buf, 0);
				{
					keyArray_Buf[0] = Buf;
					SBUtils.releaseArray(keyArray_Buf);
					Buf = keyArray_Buf[0];
				}
			}
		}
		// The copy is rewound so the consumer reads it from the start.
		result.setPosition(0);
		return result;
		
	}

	
	/**
	 * The event wrappers are created empty so the method.code null checks work before any handler
	 * is assigned. The modes start off and the read strategy starts at orsMinimizeBlockReads.
	 */
	public TElCustomDataStorage() {
		super();
		FOnOperationStart = new TSBDataStorageOperationStartEvent();
		FOnOperationFinish = new TSBDataStorageOperationFinishEvent();
		FOnProgress = new TSBDataStorageProgressEvent();
		FOnSecurityHandlerCreated = new TSBFDSSecurityHandlerCreatedEvent();
		FOnSecurityHandlerNeeded = new TSBFDSSecurityHandlerNeededEvent();
		FOnCreateTemporaryStream = new TSBDataStorageCreateTemporaryStreamEvent();
		FPassthroughMode = false;
		FOverwrite = false;
		FObjectInfoReadStrategy = TSBProtectedObjectReadStrategy.orsMinimizeBlockReads;
		FEmbeddedMetadataMode = false;
	}

	
	public final TElCustomDataStorageObject acquireObject()
			  {
		TElCustomDataStorageObject result = dsAcquireObject(null);
		return result;
		
	}

	
	public final void releaseObject(TElCustomDataStorageObject Obj)
			  {
		dsReleaseObject(new TElCustomDataStorageObject[] { Obj }, null);
	}

	
	/**
	 * Reads the whole object into Strm, starting from the object's cached handler. If the read
	 * resolves a different handler, the old one is freed and the new one is cached on the object
	 * for later calls.
	 */
	public final void readObject(TElCustomDataStorageObject Obj, TElStream Strm)
			  {
		TElCustomDataStorageSecurityHandler Handler = null;
		if(Obj.FHandler == null) {
			Handler = null;
		} else {
			Handler = Obj.FHandler;
		}
		TElCustomDataStorageSecurityHandler[] keyArray_Handler = new TElCustomDataStorageSecurityHandler[] { Handler };
		dsReadObject(Strm, Obj, null, keyArray_Handler);
		Handler = keyArray_Handler[0];
		if((Handler != null) && (Handler != Obj.FHandler)) {
			Object[] handlerHolder = new Object[] { Obj.FHandler };
			SBUtils.freeAndNil(handlerHolder);
			Obj.FHandler = (TElCustomDataStorageSecurityHandler)handlerHolder[0];
			Obj.FHandler = Handler;
		}
	}

	
	/**
	 * Count 0 is passed; with a handler, the handler writes the object, otherwise dsRawWriteObject
	 * does.
	 */
	public final void writeObject(TElCustomDataStorageObject Obj, TElStream Strm, TElCustomDataStorageSecurityHandler Handler)
			  {
		dsWriteObject(Strm, 0, Obj, null, Handler);
	}

	
	/**
	 * Same handler caching as readObject. Read is an in/out holder whose value is copied into a
	 * one-element array and back.
	 */
	public final void readBlock(TElCustomDataStorageObject Obj, TElStream Strm, long Offset, long Size, TSBLong Read)
			  {
		TElCustomDataStorageSecurityHandler Handler = null;
		if(Obj.FHandler == null) {
			Handler = null;
		} else {
			Handler = Obj.FHandler;
		}
		long[] keyArray_Read;
		keyArray_Read = new long[1];
		{
			keyArray_Read[0] = Read.value;
			TElCustomDataStorageSecurityHandler[] keyArray_Handler = new TElCustomDataStorageSecurityHandler[] { Handler };
			dsReadBlock(Offset, Size, Strm, keyArray_Read, Obj, null, keyArray_Handler);
			Read.value = keyArray_Read[0];
			Handler = keyArray_Handler[0];
		}
		if((Handler != null) && (Handler != Obj.FHandler)) {
			Object[] handlerHolder = new Object[] { Obj.FHandler };
			SBUtils.freeAndNil(handlerHolder);
			Obj.FHandler = (TElCustomDataStorageSecurityHandler)handlerHolder[0];
			Obj.FHandler = Handler;
		}
	}

	
	/**
	 * The whole stream length becomes the block size, so Strm must report its length.
	 */
	public final void writeBlock(TElCustomDataStorageObject Obj, TElStream Strm, TElCustomDataStorageSecurityHandler Handler, long Offset, TSBLong Written)
			  {
		long keyCount;
		keyCount = Strm.getLength();
		long[] keyArray_Written;
		keyArray_Written = new long[1];
		{
			keyArray_Written[0] = Written.value;
			dsWriteBlock(Strm, keyCount, Offset, keyArray_Written, Obj, null, Handler);
			Written.value = keyArray_Written[0];
		}
	}

	
	/**
	 * Delegates to dsDeleteObject, which in the base frees the object and nils Obj[0].
	 */
	public final void deleteObject(TElCustomDataStorageObject[] Obj)
			  {
		TElCustomDataStorageObject[] keyArray_Obj = new TElCustomDataStorageObject[] { Obj[0] };
		dsDeleteObject(keyArray_Obj, null);
		Obj[0] = keyArray_Obj[0];
	}

	
	/**
	 * Frees any cached handler first, then reads the metadata: through dsGetSecMetadata in
	 * external mode, or from the embedded header otherwise. The factory builds a handler without
	 * firing the events. With empty metadata the result is null and Obj.FHandler stays null.
	 * Otherwise the new handler is both returned and cached on Obj.
	 */
	public final TElCustomDataStorageSecurityHandler getProtectionInfo(TElCustomDataStorageObject Obj)
			  {
		byte[] MD = new byte[0];
		TElCustomDataStorageSecurityHandler result = null;
		if(Obj.FHandler != null) {
			Object[] handlerHolder = new Object[] { Obj.FHandler };
			SBUtils.freeAndNil(handlerHolder);
			Obj.FHandler = (TElCustomDataStorageSecurityHandler)handlerHolder[0];
		}
		result = null;
		if(!FEmbeddedMetadataMode) {
			final byte[][] keyArray_MD;
			keyArray_MD = new byte[1][];
			system.fpc_initialize_array_dynarr(keyArray_MD, 0);
			{
				keyArray_MD[0] = MD;
				if(!dsGetSecMetadata(Obj, null, keyArray_MD)) {
					throw new EElDataStorageError("Object does not exist"
					);
				}
				MD = keyArray_MD[0];
			}
		} else {
			final byte[][] keyArray_MD;
			keyArray_MD = new byte[1][];
			system.fpc_initialize_array_dynarr(keyArray_MD, 0);
			{
				keyArray_MD[0] = MD;
				if(!dsGetEmbSecMetadata(Obj, null, keyArray_MD)) {
					throw new EElDataStorageError("Bad security info"
					);
				}
				MD = keyArray_MD[0];
			}
		}
		if(((MD != null) ? MD.length : 0) > 0) {
			result = SBDataStorage.dataStorageSecurityHandlersFactory().createInstanceFromMetadata(MD);
			final byte[][] keyArray_MD;
			keyArray_MD = new byte[1][];
			system.fpc_initialize_array_dynarr(keyArray_MD, 0);
			{
				keyArray_MD[0] = MD;
				SBUtils.releaseArray(keyArray_MD);
				MD = keyArray_MD[0];
			}
			Obj.FHandler = result;
		}
		return result;
	}

	
	/**
	 * Data is passed as null; the base dsList always throws.
	 */
	public void list(TElDataStorageObjectList Objs)
			  {
		dsList(null, Objs);
	}

	
	/**
	 * A cached handler is passed on only if it can decrypt; otherwise dsCopyObject resolves one
	 * from the metadata, and a newly resolved handler replaces and frees the cached one.
	 */
	public final TElCustomDataStorageObject copyObject(TElCustomDataStorageObject Obj, TElCustomDataStorageSecurityHandler NewHandler)
			  {
		TElCustomDataStorageSecurityHandler Handler = null;
		TElCustomDataStorageObject result = null;
		if((Obj.FHandler == null) || !Obj.FHandler.canDecrypt()) {
			Handler = null;
		} else {
			Handler = Obj.FHandler;
		}
		TElCustomDataStorageSecurityHandler[] keyArray_Handler = new TElCustomDataStorageSecurityHandler[] { Handler };
		result = dsCopyObject(Obj, null, keyArray_Handler, NewHandler);
		Handler = keyArray_Handler[0];
		if((Handler != null) && (Handler != Obj.FHandler)) {
			Object[] handlerHolder = new Object[] { Obj.FHandler };
			SBUtils.freeAndNil(handlerHolder);
			Obj.FHandler = (TElCustomDataStorageSecurityHandler)handlerHolder[0];
			Obj.FHandler = Handler;
		}
		return result;
		
	}

	
	public boolean getPassthroughMode() {
		boolean result = false;
		result = FPassthroughMode;
		return result;
		
	}

	
	public void setPassthroughMode(boolean value) {
		FPassthroughMode = value;
	}

	
	public boolean getOverwrite() {
		boolean result = false;
		result = FOverwrite;
		return result;
		
	}

	
	public void setOverwrite(boolean value) {
		FOverwrite = value;
	}

	
	public TElCustomDataStorageSecurityHandler getSecurityHandler() {
		TElCustomDataStorageSecurityHandler result = null;
		result = FSecurityHandler;
		return result;
		
	}

	
	public TSBProtectedObjectReadStrategy getObjectInfoReadStrategy() {
		TSBProtectedObjectReadStrategy result = TSBProtectedObjectReadStrategy.orsMinimizeBlockReads;
		result = FObjectInfoReadStrategy;
		return result;
		
	}

	
	public void setObjectInfoReadStrategy(TSBProtectedObjectReadStrategy value) {
		FObjectInfoReadStrategy = value;
	}

	
	public TSBDataStorageProgressEvent getOnProgress() {
		TSBDataStorageProgressEvent result = new TSBDataStorageProgressEvent();
		FOnProgress.fpcDeepCopy(result);
		return result;
		
	}

	
	public void setOnProgress(TSBDataStorageProgressEvent value) {
		value.fpcDeepCopy(FOnProgress);
	}

	
	public TSBDataStorageOperationStartEvent getOnOperationStart() {
		TSBDataStorageOperationStartEvent result = new TSBDataStorageOperationStartEvent();
		FOnOperationStart.fpcDeepCopy(result);
		return result;
		
	}

	
	public void setOnOperationStart(TSBDataStorageOperationStartEvent value) {
		value.fpcDeepCopy(FOnOperationStart);
	}

	
	public TSBDataStorageOperationFinishEvent getOnOperationFinish() {
		TSBDataStorageOperationFinishEvent result = new TSBDataStorageOperationFinishEvent();
		FOnOperationFinish.fpcDeepCopy(result);
		return result;
		
	}

	
	public void setOnOperationFinish(TSBDataStorageOperationFinishEvent value) {
		value.fpcDeepCopy(FOnOperationFinish);
	}

	
	public TSBFDSSecurityHandlerNeededEvent getOnSecurityHandlerNeeded() {
		TSBFDSSecurityHandlerNeededEvent result = new TSBFDSSecurityHandlerNeededEvent();
		FOnSecurityHandlerNeeded.fpcDeepCopy(result);
		return result;
		
	}

	
	public void setOnSecurityHandlerNeeded(TSBFDSSecurityHandlerNeededEvent value) {
		value.fpcDeepCopy(FOnSecurityHandlerNeeded);
	}

	
	public TSBFDSSecurityHandlerCreatedEvent getOnSecurityHandlerCreated() {
		TSBFDSSecurityHandlerCreatedEvent result = new TSBFDSSecurityHandlerCreatedEvent();
		FOnSecurityHandlerCreated.fpcDeepCopy(result);
		return result;
		
	}

	
	public void setOnSecurityHandlerCreated(TSBFDSSecurityHandlerCreatedEvent value) {
		value.fpcDeepCopy(FOnSecurityHandlerCreated);
	}

	/**
	 * Chunk size in bytes used by createTemporaryStreamCopy.
	 */
	static int COPY_BUFFER_SIZE = 65536 ;
	

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
