/*
 * Wraps one opened office document behind a single facade and routes each operation to whichever
 * format-specific object is currently set. Opening first clears any earlier document. It then
 * sniffs the stream's first eight bytes and, for ZIP content, inspects the archive entries and
 * package relationships to choose the binary, Open XML, XPS or OpenDocument handler. At most one
 * of the four sub-document fields is non-null at a time, and each query tests them in a fixed
 * order: binary, Open XML, XPS, OpenDocument. The sub-documents' temporary-stream events are
 * redirected through this object, so handlers set here reach the format-specific code.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.ZIP.SBZipUtils;
import ObnoRix.ZIP.TElZipReader;

import java.io.InputStream;
import java.io.OutputStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeDocument extends TSBBaseObject
{
	TElOfficeBinaryDocument FBinaryDocument;
	TElOfficeOpenXMLDocument FOpenXMLDocument;
	TElOfficeOpenXPSDocument FOpenXPSDocument;
	TElOpenOfficeDocument FOpenDocument;
	TSBOfficeCloseTemporaryStreamEvent FOnCloseTemporaryStream;
	TSBOfficeCreateTemporaryStreamEvent FOnCreateTemporaryStream;

	/**
	 * Forwards a sub-document's temporary-stream request only when a handler is assigned. The
	 * wiring in open builds events from this method's name and parameter types, so renaming it or
	 * changing its signature breaks that link.
	 */
	final void handleCreateTemporaryStream(TObject Sender, long ExpectedSize, TElOfficeCreateTemporaryStreamEventParams Params)
	{
		// The field is never null, because both constructors create an empty event, so only its
		// code pointer needs checking.
		if (((TSBOfficeCreateTemporaryStreamEvent) FOnCreateTemporaryStream).method.code != null)
		{
			((TSBOfficeCreateTemporaryStreamEvent) FOnCreateTemporaryStream).invoke(Sender, ExpectedSize, Params);
		}

	}

	/**
	 * Counterpart of handleCreateTemporaryStream for releasing a temporary stream. It is wired by
	 * name in the same way and forwards only when a handler is assigned.
	 */
	final void handleCloseTemporaryStream(TObject Sender, TElStream Stream)
	{
		if (((TSBOfficeCloseTemporaryStreamEvent) FOnCloseTemporaryStream).method.code != null)
		{
			((TSBOfficeCloseTemporaryStreamEvent) FOnCloseTemporaryStream).invoke(Sender, Stream);
		}

	}

	/**
	 * Sniffs the format without consuming input. It reads up to eight bytes and restores the
	 * original position in all cases, so open can read the stream from the same place afterwards.
	 * Any ZIP archive is reported as dfOpenXML; open later separates Open XML, XPS and
	 * OpenDocument by looking inside the archive.
	 */
	final TSBOfficeDocumentFormat detectDocumentFormat(TElStream Stream)
	{
		byte[] Buf = new byte[0];
		TSBOfficeDocumentFormat result = TSBOfficeDocumentFormat.dfUnknown;
		long Pos = 0;
		
		result = TSBOfficeDocumentFormat.dfUnknown;
		
{
			byte[][] bufHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(bufHolder, 0);
			byte[][] bufHolderRef = bufHolder;
			bufHolderRef[0] = Buf;
			// Sizes the probe buffer to eight bytes, enough for the compound-file signatures and
			// for the four-byte ZIP header check.
			SBUtils.setLength(bufHolderRef, 8);
			Buf = bufHolderRef[0];
		}
		
		Pos = Stream.getPosition();
		try
		{
			// a short read leaves the format unknown
			if ((Buf != null ? Buf.length : 0) == Stream.read(Buf, 0, Buf != null ? Buf.length : 0))
			{
				// Either compound-file signature variant marks a binary document.
				if (SBUtils.compareMem(Buf, SBCompoundFile.CompoundFileSignature) || SBUtils.compareMem(Buf, SBCompoundFile.CompoundFileSignatureBeta))
				{
					result = TSBOfficeDocumentFormat.dfBinary;
				}
				else
				{
					// Only the first four bytes are read as a 32-bit value and compared with the
					// ZIP local-file-header signature.
					if (SBZipUtils.bufferToUINT32(Buf, 0) != SBZipUtils.ZIP_SIGNATURE_LOCAL_FILE_HEADER)
					{
						result = TSBOfficeDocumentFormat.dfUnknown;
					}
					else
					{
						result = TSBOfficeDocumentFormat.dfOpenXML;
					}
				}
			}
		}
		finally
		{
			// Restoring the position in finally keeps the stream usable even if the read throws.
			Stream.setPosition(Pos);
			
{
				byte[][] bufHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(bufHolder, 0);
				byte[][] bufHolderRef = bufHolder;
				bufHolderRef[0] = Buf;
				SBUtils.releaseArray(bufHolderRef);
				Buf = bufHolderRef[0];
			}
			
		}
		return result;
	}

	/**
	 * Derives the format from whichever sub-document is set. A binary document reports its own
	 * format value rather than a fixed one. After close, or before any open, the result is
	 * dfUnknown.
	 */
	public final TSBOfficeDocumentFormat getDocumentFormat()
	{
		TSBOfficeDocumentFormat result = TSBOfficeDocumentFormat.dfUnknown;
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
					{
						result = TSBOfficeDocumentFormat.dfUnknown;
					}
					else
					{
						result = TSBOfficeDocumentFormat.dfOpenDocument;
					}
				}
				else
				{
					result = TSBOfficeDocumentFormat.dfOpenXPS;
				}
			}
			else
			{
				result = TSBOfficeDocumentFormat.dfOpenXML;
			}
		}
		else
		{
			result = FBinaryDocument.getDocumentFormat();
		}
		return result;
	}

	/**
	 * Only binary and OpenDocument documents can report encryption. Open XML and XPS documents
	 * always yield false here.
	 */
	public final boolean getIsEncrypted()
	{
		boolean result = false;
		if (FBinaryDocument == null)
		{
			if (FOpenDocument == null)
			{
				result = false;
			}
			else
			{
				result = FOpenDocument.getIsEncrypted();
			}
		}
		else
		{
			result = FBinaryDocument.getIsEncrypted();
		}
		return result;
	}

	/**
	 * A document counts as signed exactly when its current handler reports at least one signature
	 * handler. With nothing open the count is 0, giving false.
	 */
	public final boolean getIsSigned()
	{
		boolean result = false;
		if (getSignatureHandlerCount() <= 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * Returns false when nothing is open. Otherwise it delegates to the active sub-document; Open
	 * XML and XPS are queried through their package type.
	 */
	public final boolean getEncryptable()
	{
		boolean result = false;
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
					{
						result = false;
					}
					else
					{
						result = FOpenDocument.getEncryptable();
					}
				}
				else
				{
					result = ((TElOfficeOpenXMLPackage) FOpenXPSDocument).getEncryptable();
				}
			}
			else
			{
				result = ((TElOfficeOpenXMLPackage) FOpenXMLDocument).getEncryptable();
			}
		}
		else
		{
			result = FBinaryDocument.getEncryptable();
		}
		return result;
	}

	public final boolean getSignable()
	{
		boolean result = false;
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
					{
						result = false;
					}
					else
					{
						result = FOpenDocument.getSignable();
					}
				}
				else
				{
					result = ((TElOfficeOpenXMLPackage) FOpenXPSDocument).getSignable();
				}
			}
			else
			{
				result = ((TElOfficeOpenXMLPackage) FOpenXMLDocument).getSignable();
			}
		}
		else
		{
			result = FBinaryDocument.getSignable();
		}
		return result;
	}

	/**
	 * XPS is not consulted, so an open XPS document yields null here, as does an unopened one.
	 */
	public final TElOfficeCustomEncryptionHandler getEncryptionHandler()
	{
		TElOfficeCustomEncryptionHandler result = null;
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenDocument == null)
				{
					result = null;
				}
				else
				{
					result = FOpenDocument.getEncryptionHandler();
				}
			}
			else
			{
				result = FOpenXMLDocument.getEncryptionHandler();
			}
		}
		else
		{
			result = FBinaryDocument.getEncryptionHandler();
		}
		return result;
	}

	/**
	 * Throws the unsupported-operation error for XPS documents and when nothing is open.
	 */
	public final void setEncryptionHandler(TElOfficeCustomEncryptionHandler Value)
	{
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenDocument == null)
				{
					throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_FORMAT_UNSUPPORTED_OPERATION, "Operation is not supported for this document format");
				}
				else
				{
					FOpenDocument.setEncryptionHandler(Value);
				}
			}
			else
			{
				FOpenXMLDocument.setEncryptionHandler(Value);
			}
		}
		else
		{
			FBinaryDocument.setEncryptionHandler(Value);
		}
	}

	/**
	 * Gives 0 when nothing is open, which is what getIsSigned relies on.
	 */
	public final int getSignatureHandlerCount()
	{
		int result = 0;
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
					{
						result = 0;
					}
					else
					{
						result = FOpenDocument.getSignatureHandlerCount();
					}
				}
				else
				{
					result = ((TElOfficeOpenXMLPackage) FOpenXPSDocument).getSignatureHandlerCount();
				}
			}
			else
			{
				result = ((TElOfficeOpenXMLPackage) FOpenXMLDocument).getSignatureHandlerCount();
			}
		}
		else
		{
			result = FBinaryDocument.getSignatureHandlerCount();
		}
		return result;
	}

	/**
	 * With nothing open, any Index raises the out-of-bounds error, since the count is 0. Otherwise
	 * range checking is left to the sub-document.
	 */
	public final TElOfficeCustomSignatureHandler getSignatureHandler(int Index)
	{
		TElOfficeCustomSignatureHandler result = null;
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
					{
						throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
					}
					else
					{
						result = FOpenDocument.getSignatureHandler(Index);
					}
				}
				else
				{
					result = ((TElOfficeOpenXMLPackage) FOpenXPSDocument).getSignatureHandlers(Index);
				}
			}
			else
			{
				result = ((TElOfficeOpenXMLPackage) FOpenXMLDocument).getSignatureHandlers(Index);
			}
		}
		else
		{
			result = FBinaryDocument.getSignatureHandler(Index);
		}
		return result;
	}

	/**
	 * The class argument does not affect the result. The data comes from the default DC request
	 * factory applied to State.
	 */
	public static byte[] extractAdditionalDataFromAsyncState(Class<? extends TElOfficeDocument> documentClass, TElDCAsyncState State)
	{
		byte[] result = new byte[0];
		result = SBDCDef.defaultDCRequestFactory().extractAdditionalData(State);
		return result;
	}

	/**
	 * Both constructors create empty event objects so that the event fields are never null. The
	 * handle methods and the property setters, which copy into these objects, depend on that.
	 */
	public TElOfficeDocument(TSBBaseObject AOwner)
	{
		super();
		
		FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
		FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
	}

	public TElOfficeDocument()
	{
		super();
		
		FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
		FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
	}

	/**
	 * Closing first frees whichever sub-document is set before the base cleanup runs.
	 */
	@Override
	public void Destroy()
	{
		close();
		super.Destroy();
	}

	public final void open(String FileName)
	{
		open(FileName,false);
	}

	/**
	 * Opens the file for read-write unless ReadOnly is set. The new file stream is passed with
	 * OwnStream true, so the document side takes charge of it.
	 */
	public final void open(String FileName, boolean ReadOnly)
	{
		TElFileStream Stream = null;
		
		close();
		if (!ReadOnly)
		{
			Stream = new TElFileStream(FileName,"rw",false);
		}
		else
		{
			Stream = new TElFileStream(FileName,"r",false);
		}
		open(Stream, true, ReadOnly);
	}

	public final void open(TElStream Stream)
	{
		open(Stream,false,false);
	}

	public final void open(TElStream Stream, boolean OwnStream)
	{
		open(Stream,OwnStream,false);
	}

	/**
	 * Drops any current document, detects the format, then builds exactly one sub-document.
	 * Ownership rule: when OwnStream is true and the format is rejected, the stream is freed here
	 * before the error is thrown. Each sub-document receives the same OwnStream flag.
	 */
	public final void open(TElStream Stream, boolean OwnStream, boolean ReadOnly)
	{
		TSBOfficeDocumentFormat DocFormat = TSBOfficeDocumentFormat.dfUnknown;
		TElOfficeZipPackage ZipPackage = null;
		TElZipReader ZipReader = null;
		long StreamOffset = 0;
		
		close();
		DocFormat = detectDocumentFormat(Stream);
		switch ((DocFormat))
		{
			case dfOpenXML:
				// The position is where the caller's document begins, because detection restored
				// it. For example, a stream positioned at 100 gives offset 100, not 0.
				StreamOffset = Stream.getPosition();
				ZipReader = new TElZipReader(null);
				try
				{
					// A failure while reading the ZIP directory frees the reader, frees the stream
					// if owned, and rethrows the original exception.
					ZipReader.open(Stream);
				}
				catch (Throwable e)
				{
					Object[] readerHolder = new Object[1];
					readerHolder[0] = ZipReader;
					SBUtils.freeAndNil(readerHolder);
					ZipReader = (TElZipReader) readerHolder[0];
					if (OwnStream)
					{
						Object[] streamHolder = new Object[1];
						streamHolder[0] = Stream;
						SBUtils.freeAndNil(streamHolder);
						Stream = (TElStream) streamHolder[0];
					}
					throw e;
				}
				// The archive kind is decided by its entries: a content-types part means an Open
				// XML package, and otherwise a manifest means an OpenDocument file. An archive
				// with neither is rejected.
				if (ZipReader.getDirectory().entryWithPath("[Content_Types].xml") == null)
				{
					if (ZipReader.getDirectory().entryWithPath("/META-INF/manifest.xml") == null)
					{
						Object[] readerHolder = new Object[1];
						readerHolder[0] = ZipReader;
						SBUtils.freeAndNil(readerHolder);
						ZipReader = (TElZipReader) readerHolder[0];
						if (OwnStream)
						{
							Object[] streamHolder = new Object[1];
							streamHolder[0] = Stream;
							SBUtils.freeAndNil(streamHolder);
							Stream = (TElStream) streamHolder[0];
						}
						throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DOCUMENT_FORMAT, "Invalid document format");
					}
					else
					{
						FOpenDocument = new TElOpenOfficeDocument();
						// The OpenDocument object raises its temporary-stream events through this
						// object's handlers, so user handlers set here apply to it.
						FOpenDocument.setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class<?>[]{TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
						FOpenDocument.setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class<?>[]{TObject.class, TElStream.class}));
						FOpenDocument.open(Stream,StreamOffset,OwnStream,ReadOnly,ZipReader);
					}
				}
				else
				{
					// Parsing the package before choosing Open XML or XPS lets its relationships
					// be inspected. The temporary-stream events are routed here only while the
					// package opens.
					ZipPackage = new TElOfficeZipPackage();
					((TElOfficePackage) ZipPackage).setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class<?>[]{TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
					((TElOfficePackage) ZipPackage).setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class<?>[]{TObject.class, TElStream.class}));
					try
					{
						// If the package fails to open it is freed and the exception rethrown. The
						// stream is not freed in this branch.
						ZipPackage.open(Stream,StreamOffset,OwnStream,ReadOnly,ZipReader);
					}
					catch (Throwable e)
					{
						Object[] packageHolder = new Object[1];
						packageHolder[0] = ZipPackage;
						SBUtils.freeAndNil(packageHolder);
						ZipPackage = (TElOfficeZipPackage) packageHolder[0];
						throw e;
					}
					((TElOfficePackage) ZipPackage).setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent());
					((TElOfficePackage) ZipPackage).setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent());
					// Packages lacking this particular relationship type are treated as Open XML
					// documents, and those that have it as XPS.
					if (((TElOfficePackage) ZipPackage).getRelationships().getRelationshipByType("http://schemas.microsoft.com/xps/2005/06/fixedrepresentation") == null)
					{
						FOpenXMLDocument = new TElOfficeOpenXMLDocument();
						FOpenXMLDocument.setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class<?>[]{TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
						FOpenXMLDocument.setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class<?>[]{TObject.class, TElStream.class}));
						// The already-parsed package is handed over, so the archive is not read a
						// second time.
						FOpenXMLDocument.open(ZipPackage);
					}
					else
					{
						FOpenXPSDocument = new TElOfficeOpenXPSDocument();
						FOpenXPSDocument.setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent(this, "handleCreateTemporaryStream", new Class<?>[]{TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class}));
						FOpenXPSDocument.setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent(this, "handleCloseTemporaryStream", new Class<?>[]{TObject.class, TElStream.class}));
						FOpenXPSDocument.open(ZipPackage);
					}
				}
				break;
			case dfBinary:
				// Compound-file documents take the stream directly. No ZIP reader is created for
				// them.
				FBinaryDocument = new TElOfficeBinaryDocument();
				FBinaryDocument.open(Stream,OwnStream,ReadOnly);
				break;
			default:
				// Reached for dfUnknown, including short reads. An owned stream is freed so that
				// it is not left open when the error is thrown.
				if (OwnStream)
				{
					Object[] streamHolder = new Object[1];
					streamHolder[0] = Stream;
					SBUtils.freeAndNil(streamHolder);
					Stream = (TElStream) streamHolder[0];
				}
				throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DOCUMENT_FORMAT, "Invalid document format");
		}
		
	}

	/**
	 * Wraps the input in an owned memory stream and opens it read-only, since there is nowhere to
	 * write changes.
	 */
	public final void open(InputStream Stream)
	{
		open(new TElMemoryStream(Stream),true,true);
	}

	/**
	 * Pairs input and output streams in one owned memory stream, opened writable so that changes
	 * can reach OutStream.
	 */
	public final void open(InputStream InStream, OutputStream OutStream)
	{
		open(new TElMemoryStream(InStream,OutStream),true,false);
	}

	/**
	 * Frees every sub-document and nulls each field. This puts the object back in the unopened
	 * state, where getDocumentFormat gives dfUnknown and most operations throw.
	 */
	public final void close()
	{
		Object[] binaryHolder = new Object[1];
		binaryHolder[0] = FBinaryDocument;
		SBUtils.freeAndNil(binaryHolder);
		FBinaryDocument = (TElOfficeBinaryDocument) binaryHolder[0];
		Object[] openXMLHolder = new Object[1];
		openXMLHolder[0] = FOpenXMLDocument;
		SBUtils.freeAndNil(openXMLHolder);
		FOpenXMLDocument = (TElOfficeOpenXMLDocument) openXMLHolder[0];
		Object[] openXPSHolder = new Object[1];
		openXPSHolder[0] = FOpenXPSDocument;
		SBUtils.freeAndNil(openXPSHolder);
		FOpenXPSDocument = (TElOfficeOpenXPSDocument) openXPSHolder[0];
		Object[] openDocumentHolder = new Object[1];
		openDocumentHolder[0] = FOpenDocument;
		SBUtils.freeAndNil(openDocumentHolder);
		FOpenDocument = (TElOpenOfficeDocument) openDocumentHolder[0];
	}

	/**
	 * Delegates to the active sub-document and throws the unsupported-operation error when nothing
	 * is open.
	 */
	public final void flush()
	{
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
					{
						throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_FORMAT_UNSUPPORTED_OPERATION, "Operation is not supported for this document format");
					}
					else
					{
						FOpenDocument.flush();
					}
				}
				else
				{
					((TElOfficeOpenXMLPackage) FOpenXPSDocument).flush();
				}
			}
			else
			{
				((TElOfficeOpenXMLPackage) FOpenXMLDocument).flush();
			}
		}
		else
		{
			FBinaryDocument.flush();
		}
	}

	/**
	 * The encryption check runs first. An Open XML or XPS document therefore fails with the
	 * not-encrypted error, never the unsupported one, because getIsEncrypted is false for both.
	 */
	public final void decryptTo(TElStream NewStream)
	{
		if (!getIsEncrypted())
		{
			throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_NOT_ENCRYPTED, "Document is not encrypted");
		}
		if (FBinaryDocument == null)
		{
			if (FOpenDocument == null)
			{
				throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_FORMAT_UNSUPPORTED_OPERATION, "Operation is not supported for this document format");
			}
			else
			{
				FOpenDocument.decryptTo(NewStream);
			}
		}
		else
		{
			FBinaryDocument.decryptTo(NewStream);
		}
	}

	/**
	 * Supported for binary, Open XML and OpenDocument. XPS and unopened documents throw.
	 */
	public final void encryptTo(TElStream NewStream)
	{
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenDocument == null)
				{
					throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_FORMAT_UNSUPPORTED_OPERATION, "Operation is not supported for this document format");
				}
				else
				{
					FOpenDocument.encryptTo(NewStream);
				}
			}
			else
			{
				FOpenXMLDocument.encryptTo(NewStream);
			}
		}
		else
		{
			FBinaryDocument.encryptTo(NewStream);
		}
	}

	/**
	 * Same as the two-argument form with OwnHandler false, which leaves the handler's lifetime
	 * with the caller.
	 */
	public final int addSignature(TElOfficeCustomSignatureHandler Handler)
	{
		int result = 0;
		result = addSignature(Handler,false);
		return result;
	}

	/**
	 * The handler's class must match the active format: binary, Open XML (used by both Open XML
	 * and XPS) or OpenDocument. A null handler fails the instanceof test and gets the
	 * invalid-handler error. Returns the index the sub-document assigns.
	 */
	public final int addSignature(TElOfficeCustomSignatureHandler Handler, boolean OwnHandler)
	{
		int result = 0;
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
					{
						throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_FORMAT_UNSUPPORTED_OPERATION, "Operation is not supported for this document format");
					}
					else
					{
						if (!(Handler instanceof TElOpenOfficeCustomSignatureHandler))
						{
							throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SIGNATURE_HANDLER, "Invalid signature handler");
						}
						else
						{
							result = FOpenDocument.addSignature((TElOpenOfficeCustomSignatureHandler) Handler,OwnHandler);
						}
					}
				}
				else
				{
					if (!(Handler instanceof TElOfficeOpenXMLCustomSignatureHandler))
					{
						throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SIGNATURE_HANDLER, "Invalid signature handler");
					}
					else
					{
						result = ((TElOfficeOpenXMLPackage) FOpenXPSDocument).addSignature((TElOfficeOpenXMLCustomSignatureHandler) Handler,OwnHandler);
					}
				}
			}
			else
			{
				if (!(Handler instanceof TElOfficeOpenXMLCustomSignatureHandler))
				{
					throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SIGNATURE_HANDLER, "Invalid signature handler");
				}
				else
				{
					result = ((TElOfficeOpenXMLPackage) FOpenXMLDocument).addSignature((TElOfficeOpenXMLCustomSignatureHandler) Handler,OwnHandler);
				}
			}
		}
		else
		{
			if (!(Handler instanceof TElOfficeBinaryCustomSignatureHandler))
			{
				throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SIGNATURE_HANDLER, "Invalid signature handler");
			}
			else
			{
				result = FBinaryDocument.addSignature((TElOfficeBinaryCustomSignatureHandler) Handler,OwnHandler);
			}
		}
		return result;
	}

	/**
	 * Index checking is left to the sub-document. Throws unsupported-operation when nothing is
	 * open.
	 */
	public final void removeSignature(int Index)
	{
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
					{
						throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_FORMAT_UNSUPPORTED_OPERATION, "Operation is not supported for this document format");
					}
					else
					{
						FOpenDocument.removeSignature(Index);
					}
				}
				else
				{
					((TElOfficeOpenXMLPackage) FOpenXPSDocument).removeSignature(Index);
				}
			}
			else
			{
				((TElOfficeOpenXMLPackage) FOpenXMLDocument).removeSignature(Index);
			}
		}
		else
		{
			FBinaryDocument.removeSignature(Index);
		}
	}

	/**
	 * Applies the same handler-type check as addSignature before passing the asynchronous state to
	 * the active sub-document.
	 */
	public final void completeAsyncSign(TElOfficeCustomSignatureHandler Handler, TElDCAsyncState State)
	{
		if (FBinaryDocument == null)
		{
			if (FOpenXMLDocument == null)
			{
				if (FOpenXPSDocument == null)
				{
					if (FOpenDocument == null)
					{
						throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_FORMAT_UNSUPPORTED_OPERATION, "Operation is not supported for this document format");
					}
					else
					{
						if (!(Handler instanceof TElOpenOfficeCustomSignatureHandler))
						{
							throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SIGNATURE_HANDLER, "Invalid signature handler");
						}
						else
						{
							FOpenDocument.completeAsyncSign((TElOpenOfficeCustomSignatureHandler) Handler,State);
						}
					}
				}
				else
				{
					if (!(Handler instanceof TElOfficeOpenXMLCustomSignatureHandler))
					{
						throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SIGNATURE_HANDLER, "Invalid signature handler");
					}
					else
					{
						((TElOfficeOpenXMLPackage) FOpenXPSDocument).completeAsyncSign((TElOfficeOpenXMLCustomSignatureHandler) Handler,State);
					}
				}
			}
			else
			{
				if (!(Handler instanceof TElOfficeOpenXMLCustomSignatureHandler))
				{
					throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SIGNATURE_HANDLER, "Invalid signature handler");
				}
				else
				{
					((TElOfficeOpenXMLPackage) FOpenXMLDocument).completeAsyncSign((TElOfficeOpenXMLCustomSignatureHandler) Handler,State);
				}
			}
		}
		else
		{
			if (!(Handler instanceof TElOfficeBinaryCustomSignatureHandler))
			{
				throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SIGNATURE_HANDLER, "Invalid signature handler");
			}
			else
			{
				FBinaryDocument.completeAsyncSign((TElOfficeBinaryCustomSignatureHandler) Handler,State);
			}
		}
	}

	/**
	 * Returns the live sub-document, or null when another format or nothing is open. The same
	 * holds for the three getters below.
	 */
	public TElOfficeBinaryDocument getBinaryDocument()
	{
		TElOfficeBinaryDocument result = null;
		result = FBinaryDocument;
		return result;
	}

	public TElOfficeOpenXMLDocument getOpenXMLDocument()
	{
		TElOfficeOpenXMLDocument result = null;
		result = FOpenXMLDocument;
		return result;
	}

	public TElOfficeOpenXPSDocument getOpenXPSDocument()
	{
		TElOfficeOpenXPSDocument result = null;
		result = FOpenXPSDocument;
		return result;
	}

	public TElOpenOfficeDocument getOpenDocument()
	{
		TElOpenOfficeDocument result = null;
		result = FOpenDocument;
		return result;
	}

	/**
	 * Returns a copy, so changing the returned event does not change the stored handler.
	 */
	public TSBOfficeCreateTemporaryStreamEvent getOnCreateTemporaryStream()
	{
		TSBOfficeCreateTemporaryStreamEvent result = new TSBOfficeCreateTemporaryStreamEvent();
		((FpcBaseProcVarType) FOnCreateTemporaryStream).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies into the existing field object rather than replacing it. The handle methods read the
	 * field on each call, so a handler set after open still takes effect.
	 */
	public void setOnCreateTemporaryStream(TSBOfficeCreateTemporaryStreamEvent newValue)
	{
		((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnCreateTemporaryStream);
	}

	/**
	 * Returns a copy of the stored close handler, so edits to the result do not affect it.
	 */
	public TSBOfficeCloseTemporaryStreamEvent getOnCloseTemporaryStream()
	{
		TSBOfficeCloseTemporaryStreamEvent result = new TSBOfficeCloseTemporaryStreamEvent();
		((FpcBaseProcVarType) FOnCloseTemporaryStream).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies into the existing field object, so sub-documents opened earlier pick up the new
	 * handler through handleCloseTemporaryStream.
	 */
	public void setOnCloseTemporaryStream(TSBOfficeCloseTemporaryStreamEvent newValue)
	{
		((FpcBaseProcVarType) newValue).fpcDeepCopy(FOnCloseTemporaryStream);
	}

}
