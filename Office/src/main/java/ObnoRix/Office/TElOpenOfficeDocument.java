/*
 * Wraps an OpenDocument zip package so it can be opened, checked for encryption and signatures,
 * signed, have signatures removed, and be copied out as an encrypted or decrypted package. Each
 * open overload first calls close, routes the package's temporary-stream events to this object's
 * handlers and then runs extractDocumentInfo, which sets the document type, the encryption handler
 * and the list of signature handlers. encryptTo and decryptTo build a second package in a new
 * stream, recreate its entry names and manifest, and attach handleGetDataStream and
 * handleCloseDataStream to it; for each path listed in the manifest, handleGetDataStream runs the
 * data through the encryption handler into a temporary stream. close releases owned handlers,
 * parsed signature documents, the package and any temporary stream, and Destroy calls it.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;
import ObnoRix.ZIP.TElZipReader;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOpenOfficeDocument extends TObject
{
    /**
     * Package that is currently open; close frees it, including a package passed in through
     * open(TElOpenOfficePackage).
     */
    TElOpenOfficePackage FPackage;
    /**
     * User callbacks for temporary streams. doCreateTemporaryStream and doCloseTemporaryStream use
     * them, and the handle methods forward the package's own requests to them.
     */
    TSBOfficeCloseTemporaryStreamEvent FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
    TSBOfficeCreateTemporaryStreamEvent FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
    /**
     * Every parsed XML document whose root is document-signatures, plus any document created by
     * addSignature; close frees them all.
     */
    ArrayList FSignaturesDocuments;
    /**
     * First signatures document that was found or created. addSignature binds new handlers to it,
     * and FMainSignaturesPath is the package path it is saved under.
     */
    TElXMLDOMDocument FMainSignaturesDocument;
    String FMainSignaturesPath;
    /**
     * All handlers that getSignatureHandler exposes, in index order.
     */
    ArrayList FSignatureHandlers;
    /**
     * Subset of FSignatureHandlers that close and removeSignature free; handlers added with
     * OwnHandler false are only dropped from the lists.
     */
    ArrayList FOwnSignatureHandlers;
    TElOfficeCustomEncryptionHandler FEncryptionHandler;
    /**
     * When true, close frees FEncryptionHandler; otherwise close only clears the reference.
     */
    boolean FOwnEncryptionHandler = false;
    /**
     * Set by extractEncryptionInfo when any manifest entry is encrypted. It chooses between
     * encryptTo and decryptTo and picks the branch taken in handleGetDataStream.
     */
    boolean FEncrypted;
    TSBOpenOfficeDocumentType FDocumentType = TSBOpenOfficeDocumentType.odtUnknown;
    /**
     * Destination package. It is non-null only during encryptTo, so that handleGetDataStream can
     * look up the new manifest entry for a path.
     */
    TElOpenOfficePackage FTempPackage;
    /**
     * The single temporary stream handed out by handleGetDataStream. It is closed before a new one
     * is made, so at most one exists at a time.
     */
    TElStream FTempDataStream;
    /**
     * Whether FTempDataStream must be freed when it is closed, as decided by
     * doCreateTemporaryStream.
     */
    TSBBoolean FOwnTempDataStream = new TSBBoolean();

    // Frees the object through SBUtils.freeAndNil and returns the cleared reference
    @SuppressWarnings("unchecked")
    private <T> T freeAndNil(T obj)
    {
        Object[] os = new Object[1];
        os[0] = obj;
        SBUtils.freeAndNil(os);
        return (T) os[0];
    }

    /**
     * Must run after FPackage is set, because each of the three steps reads the package. The steps
     * run in order: the type from the mime type, then encryption, then signatures.
     */
    final void extractDocumentInfo()
    {
        this.FDocumentType = SBOfficeXMLCore.getOpenDocumentTypeFromMimeType(this.FPackage.getMimeType());
        this.extractEncryptionInfo();
        this.extractSignatureInfo();
    }

    /**
     * Scans the manifest for the first encrypted entry. Finding one marks the document encrypted
     * and loads a version 1.0 OpenDocument encryption handler from the manifest, which this object
     * then owns. If no handler is registered for that version, FEncrypted stays true while
     * FEncryptionHandler stays null; either way the scan stops at that entry.
     */
    final void extractEncryptionInfo()
    {
        TSBOfficeVersion Version = new TSBOfficeVersion();
        int i = 0;

        for (i = 0; i <= (this.FPackage.getManifest().getCount() - 1); i++)
        {
            if (this.FPackage.getManifest().getFileEntry(i).getIsEncrypted())
            {
                this.FEncrypted = true;
                // Version 1.0 is hard-coded, whatever the encrypted entry contains.
                Version.Major = 1;
                Version.Minor = 0;
                this.FEncryptionHandler = SBOffice.getOpenDocumentEncryptionHandler(Version);
                if (this.FEncryptionHandler == null)
                    return;
                // Marked as owned so that close frees it.
                this.FOwnEncryptionHandler = true;
                ((TElOpenOfficeCustomEncryptionHandler)(this.FEncryptionHandler)).FPackage = this.FPackage;
                ((TElOpenOfficeCustomEncryptionHandler)(this.FEncryptionHandler)).loadFromManifest(this.FPackage.getManifest());
                return;
            }
        }
    }

    /**
     * Looks in the META-INF directory for files whose name contains signature, parses each one as
     * XML and keeps those whose root local name is document-signatures. Each ds:Signature child
     * element of such a root gets a handler chosen by the root's namespace, and every handler
     * created here is owned and later freed by close.
     */
    final void extractSignatureInfo()
    {
        TElZipArchiveDirectoryEntry ArcEntry = null;
        TElStream Stream = null;
        TElXMLDOMDocument Doc = null;
        TElXMLDOMNode Node = null;
        TElOpenOfficeCustomSignatureHandler SigHandler = null;
        int i = 0;

        ArcEntry = (TElZipArchiveDirectoryEntry)(this.FPackage.getZipReader().getDirectory().entryWithPath("META-INF"));
        // A META-INF entry that is a file rather than a directory means there are no signature
        // files to read.
        if (!ArcEntry.getIsDirectory())
            return;
        for (i = 0; i <= (ArcEntry.getEntriesCount() - 1); i++)
        {
            // A result of at least 1 counts as a match, so a name such as documentsignatures.xml
            // qualifies.
            if (SBStrUtils.stringIndexOf(ArcEntry.getEntry(i).getFileName(), "signature") >= 1)
            {
                Stream = this.FPackage.getStream(ArcEntry.getEntry(i).getPath());
                if (Stream != null)
                {
                    try
                    {
                        Doc = new TElXMLDOMDocument();
                        try
                        {
                            // If parsing fails, the document is freed before the exception
                            // propagates, so one malformed file aborts the whole extraction.
                            Doc.loadFromStream(Stream);
                        }
                        catch (Throwable e)
                        {
                            Doc = this.<TElXMLDOMDocument>freeAndNil(Doc);
                            throw e;
                        }
                        // Any other root means the file is not a signatures list, and the parsed
                        // document is freed in the else branch.
                        if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(Doc.getDocumentElement())).getLocalName(), "document-signatures")) == 0)
                        {
                            this.FSignaturesDocuments.add(Doc);
                            // The first matching file becomes the main signatures document, so
                            // later addSignature calls append to it instead of creating a new
                            // file.
                            if (this.FMainSignaturesDocument == null)
                            {
                                this.FMainSignaturesDocument = Doc;
                                this.FMainSignaturesPath = ArcEntry.getEntry(i).getPath();
                            }

                            // Only element nodes (type 1) named Signature in the XML-DSig
                            // namespace become handlers; text, comments and other elements are
                            // skipped.
                            for (Node = ((TElXMLDOMNode)(Doc.getDocumentElement())).getFirstChild(); Node != null; Node = (TElXMLDOMNode)(Node.getNextSibling()))
                                if ((Node.getNodeType() == 1) && ((system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Signature")) == 0) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#")) == 0))
                                {
                                    // The handler class is looked up by the namespace of the
                                    // document-signatures root, not by the namespace of the
                                    // Signature element.
                                    SigHandler = SBOffice.getOpenDocumentSignatureHandler(((TElXMLDOMNode)(Doc.getDocumentElement())).getNamespaceURI());
                                    if (SigHandler == null)
                                    {
                                        // With no registered handler, the signature is still
                                        // listed, wrapped as unsupported. getSignatureHandlerCount
                                        // counts it, and getIsSigned reports true.
                                        SigHandler = new TElOpenOfficeUnsupportedSignatureHandler(null);
                                        SigHandler.loadFromXML((TElXMLDOMElement)(Node), this.FPackage, ArcEntry.getEntry(i).getPath());
                                    }
                                    else
                                    {
                                        try
                                        {
                                            SigHandler.loadFromXML((TElXMLDOMElement)(Node), this.FPackage, ArcEntry.getEntry(i).getPath());
                                        }
                                        catch (Exception e)
                                        {
                                            // If the default exception handler claims the error,
                                            // it is rethrown. Otherwise the half-loaded handler is
                                            // freed and replaced by an invalid-signature handler
                                            // that carries the error message.
                                            if (SBUtils.defaultExceptionHandler(e))
                                                throw e;
                                            SigHandler = this.<TElOpenOfficeCustomSignatureHandler>freeAndNil(SigHandler);
                                            SigHandler = new TElOpenOfficeInvalidSignatureHandler(null);
                                            SigHandler.loadFromXML((TElXMLDOMElement)(Node), this.FPackage, ArcEntry.getEntry(i).getPath());
                                            ((TElOpenOfficeInvalidSignatureHandler)(SigHandler)).FErrorMessage = e.getMessage();
                                        }
                                    }

                                    // Every handler found here is both listed and owned.
                                    this.FSignatureHandlers.add(SigHandler);
                                    this.FOwnSignatureHandlers.add(SigHandler);
                                }

                        }
                        else
                            Doc = this.<TElXMLDOMDocument>freeAndNil(Doc);

                    }
                    finally
                    {
                        // The source stream goes back to the package even when parsing throws.
                        this.FPackage.closeStream(Stream);
                    }
                }

            }

        }

    }

    /**
     * Obtains a temporary stream of about ExpectedSize bytes and returns it through the two
     * one-element outputs. The user callback may supply a stream and say whether to free it. If
     * there is no callback, or it leaves Stream null, a memory stream is created and FreeOnClose
     * is forced true, so the result is never null.
     */
    final void doCreateTemporaryStream(long ExpectedSize, TElStream [] Stream, TSBBoolean FreeOnClose)
    {
        TElOfficeCreateTemporaryStreamEventParams Params = null;

        Stream[0] = null;
        // Defaults to freeing, which holds if the callback does not change the flag.
        TSBBoolean.assign(true).fpcDeepCopy(FreeOnClose);
        if (this.FOnCreateTemporaryStream.method.code != null)
        {
            Params = new TElOfficeCreateTemporaryStreamEventParams();
            try
            {
                this.FOnCreateTemporaryStream.invoke(this, ExpectedSize, Params);
                Stream[0] = Params.Stream;
                TSBBoolean.assign(Params.FreeOnClose).fpcDeepCopy(FreeOnClose);
            }
            finally
            {
                // The parameter object is freed after its fields are read, also when the callback
                // throws.
                Params = this.<TElOfficeCreateTemporaryStreamEventParams>freeAndNil(Params);
            }
        }

        if (Stream[0] == null)
        {
            Stream[0] = new TElMemoryStream();
            TSBBoolean.assign(true).fpcDeepCopy(FreeOnClose);
        }

    }

    /**
     * Disposes of a stream made by doCreateTemporaryStream. Streams marked for freeing are freed
     * here; the others go to the user close callback, or are left alone if none is set. The flag
     * is copied into a local first and is only read.
     */
    final void doCloseTemporaryStream(TElStream Stream, TSBBoolean freeOnCloseFlag)
    {
        TSBBoolean FreeOnClose = new TSBBoolean();

        freeOnCloseFlag.fpcDeepCopy(FreeOnClose);
        if (TSBBoolean.assign(FreeOnClose))
        {
            // Only the local reference is cleared; callers reset their own field afterwards.
            Stream = this.<TElStream>freeAndNil(Stream);
        }
        else { if (this.FOnCloseTemporaryStream.method.code != null)
            this.FOnCloseTemporaryStream.invoke(this, Stream);
        }

    }

    /**
     * Forwards the package's temporary-stream requests to the user callback unchanged, keeping the
     * original Sender. With no callback set, nothing happens and Params is left as the package
     * filled it.
     */
    final void handleCreateTemporaryStream(TObject Sender, long ExpectedSize, TElOfficeCreateTemporaryStreamEventParams Params)
    {
        if (this.FOnCreateTemporaryStream.method.code != null)
            this.FOnCreateTemporaryStream.invoke(Sender, ExpectedSize, Params);

    }

    /**
     * Forwards the package's close requests to the user callback, and does nothing when none is
     * set.
     */
    final void handleCloseTemporaryStream(TObject Sender, TElStream Stream)
    {
        if (this.FOnCloseTemporaryStream.method.code != null)
            this.FOnCloseTemporaryStream.invoke(Sender, Stream);

    }

    /**
     * Supplies content for a path of the package being built by encryptTo or decryptTo, closing
     * any earlier temporary stream first. If the path has a manifest entry, the source data is
     * encrypted (plain document) or decrypted (encrypted document) into a fresh temporary stream,
     * which is rewound to 0 and returned. A path without a manifest entry gets the source stream
     * directly.
     */
    final TElStream handleGetDataStream(TObject Sender, String Path)
    {
        TElStream result = null;
        TElStream SrcStream = null;
        TElOpenOfficeXMLManifestFileEntry FileEntry = null;

        result = null;
        if (!this.FEncrypted)
        {
            if (this.FTempDataStream != null)
                this.doCloseTemporaryStream(this.FTempDataStream, this.FOwnTempDataStream);
            this.FTempDataStream = null;
            TSBBoolean.assign(false).fpcDeepCopy(this.FOwnTempDataStream);
            // When encrypting, the entry comes from FTempPackage, whose manifest encryptTo filled,
            // so encryptStream receives the destination's entry.
            FileEntry = this.FTempPackage.getManifest().getFileEntryByFullPath(Path);
            if (FileEntry != null)
            {
                SrcStream = this.FPackage.getStream(Path);
                try
                {
                    {
                        TElStream [] streams = new TElStream[1];
                        streams[0] = this.FTempDataStream;
                        this.doCreateTemporaryStream(SrcStream.getLength(), streams, this.FOwnTempDataStream);
                        this.FTempDataStream = streams[0];
                    }

                    ((TElOpenOfficeCustomEncryptionHandler)(this.FEncryptionHandler)).encryptStream(SrcStream, this.FTempDataStream, FileEntry);
                    // Rewound to 0 so the reader starts at the beginning of the written data.
                    this.FTempDataStream.setPosition(0);
                    result = this.FTempDataStream;
                }
                finally
                {
                    // The source stream is closed whether or not encryption succeeds.
                    this.FPackage.closeStream(SrcStream);
                }
            }
            else
                result = this.FPackage.getStream(Path);

        }
        else
        {
            if (this.FTempDataStream != null)
                this.doCloseTemporaryStream(this.FTempDataStream, this.FOwnTempDataStream);
            this.FTempDataStream = null;
            TSBBoolean.assign(false).fpcDeepCopy(this.FOwnTempDataStream);
            // When decrypting, the entry comes from the source manifest, the one where
            // extractEncryptionInfo found the encrypted entry; decryptTo never sets FTempPackage.
            FileEntry = this.FPackage.getManifest().getFileEntryByFullPath(Path);
            if (FileEntry != null)
            {
                SrcStream = this.FPackage.getStream(Path);
                try
                {
                    {
                        TElStream [] streams = new TElStream[1];
                        streams[0] = this.FTempDataStream;
                        this.doCreateTemporaryStream(SrcStream.getLength(), streams, this.FOwnTempDataStream);
                        this.FTempDataStream = streams[0];
                    }

                    ((TElOpenOfficeCustomEncryptionHandler)(this.FEncryptionHandler)).decryptStream(SrcStream, this.FTempDataStream, FileEntry);
                    this.FTempDataStream.setPosition(0);
                    result = this.FTempDataStream;
                }
                finally
                {
                    this.FPackage.closeStream(SrcStream);
                }
            }
            else
                result = this.FPackage.getStream(Path);

        }

        return result;
    }

    /**
     * Undoes handleGetDataStream. The temporary stream it produced is disposed through
     * doCloseTemporaryStream and the field is cleared, while any other stream came from FPackage
     * and is returned to it.
     */
    final void handleCloseDataStream(TObject Sender, TElStream Stream)
    {
        if (this.FTempDataStream != Stream)
            this.FPackage.closeStream(Stream);
        else
        {
            if (this.FTempDataStream != null)
                this.doCloseTemporaryStream(this.FTempDataStream, this.FOwnTempDataStream);
            this.FTempDataStream = null;
            TSBBoolean.assign(false).fpcDeepCopy(this.FOwnTempDataStream);
        }

    }

    /**
     * Encryption is allowed only for a document that is neither encrypted nor signed; for example,
     * a plain document with one signature handler gives false.
     */
    public final boolean getEncryptable()
    {
        boolean result = false;
        if (!this.FEncrypted && !this.getIsSigned())
            result = true;
        else
            result = false;
        return result;
    }

    public final boolean getIsSigned()
    {
        boolean result = false;
        if (this.getSignatureHandlerCount() <= 0)
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * Depends only on encryption: an encrypted document gives false, and a plain one gives true
     * even if it is already signed.
     */
    public final boolean getSignable()
    {
        boolean result = false;
        if (!this.FEncrypted)
            result = true;
        else
            result = false;
        return result;
    }

    public final int getSignatureHandlerCount()
    {
        int result = 0;
        result = this.FSignatureHandlers.getCount();
        return result;
    }

    /**
     * Allowed only while the document is not encrypted. The ownership flag is left unchanged, so
     * setOwnEncryptionHandler decides whether close frees the new handler.
     */
    public final void setEncryptionHandler(TElOfficeCustomEncryptionHandler Value)
    {
        if (!this.FEncrypted)
            this.FEncryptionHandler = Value;
        else
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_ENCRYPTION_HANDLER_CHANGE_FAILED, "Cannot change encryption handler");

    }

    /**
     * Valid indexes run from 0 to count minus 1; with three handlers, index 3 or -1 raises the
     * index-out-of-bounds error.
     */
    public final TElOpenOfficeCustomSignatureHandler getSignatureHandler(int Index)
    {
        TElOpenOfficeCustomSignatureHandler result = null;
        if ((Index < 0) || (this.FSignatureHandlers.getCount() <= Index))
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
        result = (TElOpenOfficeCustomSignatureHandler)(this.FSignatureHandlers.getItem(Index));
        return result;
    }

    /**
     * Creates only the three lists; the package and the handlers come from a later open call.
     */
    public TElOpenOfficeDocument()
    {
        super();
        this.FSignaturesDocuments = new ArrayList();
        this.FSignatureHandlers = new ArrayList();
        this.FOwnSignatureHandlers = new ArrayList();
    }

    /**
     * close runs first because it frees the items held in the lists that are freed next.
     */
    public void Destroy()
    {
        this.close();
        this.FSignaturesDocuments = this.<ArrayList>freeAndNil(this.FSignaturesDocuments);
        this.FSignatureHandlers = this.<ArrayList>freeAndNil(this.FSignatureHandlers);
        this.FOwnSignatureHandlers = this.<ArrayList>freeAndNil(this.FOwnSignatureHandlers);
        super.Destroy();
    }

    /**
     * Takes over the given package, which close frees later. The package's temporary-stream events
     * are redirected to this object before extractDocumentInfo reads it.
     */
    public final void open(TElOpenOfficePackage APackage)
    {
        this.close();
        this.FPackage = APackage;
        this.FPackage.setOnCreateTemporaryStream((TSBOfficeCreateTemporaryStreamEvent)new TSBOfficeCreateTemporaryStreamEvent   (this, "handleCreateTemporaryStream", new Class[]{TObject.class,long.class,TElOfficeCreateTemporaryStreamEventParams.class}));
        this.FPackage.setOnCloseTemporaryStream((TSBOfficeCloseTemporaryStreamEvent)new TSBOfficeCloseTemporaryStreamEvent   (this, "handleCloseTemporaryStream", new Class[]{TObject.class,TElStream.class}));
        this.extractDocumentInfo();
    }

    /**
     * Same as the three-argument form with OwnStream and ReadOnly both false.
     */
    public final void open(TElStream Stream)
    {
        this.open(Stream, false, false);
    }

    public final void open(TElStream Stream, boolean OwnStream)
    {
        this.open(Stream, OwnStream, false);
    }

    /**
     * Builds a new package over the stream. The events are attached before the package opens the
     * stream and before extractDocumentInfo reads it.
     */
    public final void open(TElStream Stream, boolean OwnStream, boolean ReadOnly)
    {
        this.close();
        this.FPackage = new TElOpenOfficePackage();
        this.FPackage.setOnCreateTemporaryStream((TSBOfficeCreateTemporaryStreamEvent)new TSBOfficeCreateTemporaryStreamEvent   (this, "handleCreateTemporaryStream", new Class[]{TObject.class,long.class,TElOfficeCreateTemporaryStreamEventParams.class}));
        this.FPackage.setOnCloseTemporaryStream((TSBOfficeCloseTemporaryStreamEvent)new TSBOfficeCloseTemporaryStreamEvent   (this, "handleCloseTemporaryStream", new Class[]{TObject.class,TElStream.class}));
        this.FPackage.open(Stream, OwnStream, ReadOnly);
        this.extractDocumentInfo();
    }

    /**
     * Like the three-argument form, but also passes a start offset and an existing zip reader to
     * the package.
     */
    public final void open(TElStream Stream, long StreamOffset, boolean OwnStream, boolean ReadOnly, TElZipReader ZipReader)
    {
        this.close();
        this.FPackage = new TElOpenOfficePackage();
        this.FPackage.setOnCreateTemporaryStream((TSBOfficeCreateTemporaryStreamEvent)new TSBOfficeCreateTemporaryStreamEvent   (this, "handleCreateTemporaryStream", new Class[]{TObject.class,long.class,TElOfficeCreateTemporaryStreamEventParams.class}));
        this.FPackage.setOnCloseTemporaryStream((TSBOfficeCloseTemporaryStreamEvent)new TSBOfficeCloseTemporaryStreamEvent   (this, "handleCloseTemporaryStream", new Class[]{TObject.class,TElStream.class}));
        this.FPackage.open(Stream, StreamOffset, OwnStream, ReadOnly, ZipReader);
        this.extractDocumentInfo();
    }

    /**
     * Returns this object to its just-constructed state. Owned signature handlers are freed before
     * both handler lists are cleared, so a handler that was not owned is only forgotten. Every
     * signatures document is freed, and the package, the temporary stream and the encryption
     * handler (when owned) are released.
     */
    public final void close()
    {
        int i = 0;

        for (i = 0; i <= (this.FOwnSignatureHandlers.getCount() - 1); i++)
        {
            ((TElOpenOfficeCustomSignatureHandler)(this.FOwnSignatureHandlers.getItem(i))).Free();
            // Each slot is nulled as its handler is freed, before the list itself is cleared.
            this.FOwnSignatureHandlers.setItem(i, null);
        }

        ((java.util.ArrayList)(this.FOwnSignatureHandlers)).clear();
        ((java.util.ArrayList)(this.FSignatureHandlers)).clear();
        for (i = 0; i <= (this.FSignaturesDocuments.getCount() - 1); i++)
        {
            ((TElXMLDOMDocument)(this.FSignaturesDocuments.getItem(i))).Free();
            this.FSignaturesDocuments.setItem(i, null);
        }

        ((java.util.ArrayList)(this.FSignaturesDocuments)).clear();
        this.FMainSignaturesDocument = null;
        this.FMainSignaturesPath = "";
        if (!this.FOwnEncryptionHandler)
            this.FEncryptionHandler = null;
        else
            this.FEncryptionHandler = this.<TElOfficeCustomEncryptionHandler>freeAndNil(this.FEncryptionHandler);
        this.FOwnEncryptionHandler = false;
        this.FEncrypted = false;
        this.FPackage = this.<TElOpenOfficePackage>freeAndNil(this.FPackage);
        if (this.FTempDataStream != null)
            this.doCloseTemporaryStream(this.FTempDataStream, this.FOwnTempDataStream);
        this.FTempDataStream = null;
        TSBBoolean.assign(false).fpcDeepCopy(this.FOwnTempDataStream);
        this.FDocumentType = TSBOpenOfficeDocumentType.odtUnknown;
    }

    /**
     * Writes pending package changes. Raises the document-not-opened error when no package is
     * open, for example after close.
     */
    public final void flush()
    {
        if (this.FPackage != null)
            this.FPackage.flush();
        else
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_NOT_OPENED, "Document is not opened");

    }

    /**
     * Writes a decrypted copy of the open encrypted document to NewStream. After the license
     * check, it requires an encrypted document with an OpenDocument encryption handler. It then
     * sets the mimetype, recreates every other entry name, attaches the data handlers and copies
     * each manifest entry except the root "/" before closing the new package.
     */
    public final void decryptTo(TElStream NewStream)
    {
        TSBOfficeSecurityDecryptToEncryptToVars nestedVars = new TSBOfficeSecurityDecryptToEncryptToVars();
        TElOpenOfficePackage NewPackage = null;
        TElOpenOfficeXMLManifestFileEntry FileEntry = null;
        TElOpenOfficeXMLManifestFileEntry NewFileEntry = null;
        int i = 0;

        // The license must enable the Office component, or a license error is raised before any
        // work is done.
        SBUtils.checkLicenseKey();
        if (!(SBUtils.getLicense().contains(TSBLicenseType.ltOffice))) throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        if ((SBUtils.getVersion() != 0) || ((system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName())) != 0))
            SBOffice.tickCounter();
        // Checked before the handler type, so a plain document always gets the not-encrypted
        // error.
        if (!this.FEncrypted)
            throw new EElOfficeDocumentError(733196, "Document is not encrypted");
        if (!(this.FEncryptionHandler instanceof TElOpenOfficeCustomEncryptionHandler))
            throw new EElOfficeDocumentError(733202, "Invalid encryption handler");

        // The new package is freed in the finally block even if building it fails.
        NewPackage = new TElOpenOfficePackage();
        try
        {
            // The mimetype is set directly, and the manifest is rebuilt below. That is why
            // decryptToProcessEntries skips both files.
            NewPackage.createNew(NewStream, false);
            NewPackage.setMimeType(this.FPackage.getMimeType());
            decryptToProcessEntries(nestedVars, this.FPackage.getZipReader().getDirectory(), NewPackage);
            // FEncrypted is true here, so handleGetDataStream takes its decrypting branch and
            // looks paths up in the source manifest.
            NewPackage.setOnGetDataStream((TSBOfficeGetDataStreamEvent)new TSBOfficeGetDataStreamEvent   (this, "handleGetDataStream", new Class[]{TObject.class,String.class}));
            NewPackage.setOnCloseDataStream((TSBOfficeCloseDataStreamEvent)new TSBOfficeCloseDataStreamEvent   (this, "handleCloseDataStream", new Class[]{TObject.class,TElStream.class}));
            for (i = 0; i <= (this.FPackage.getManifest().getCount() - 1); i++)
            {
                FileEntry = this.FPackage.getManifest().getFileEntry(i);
                // The root entry "/" is skipped. Every other entry is rebuilt from only its path,
                // media type, preferred view mode, size and version.
                if ((system.fpc_unicodestr_compare_equal(FileEntry.getFullPath(), "/")) != 0)
                {
                    NewFileEntry = new TElOpenOfficeXMLManifestFileEntry();
                    NewFileEntry.setFullPath(FileEntry.getFullPath());
                    NewFileEntry.setMediaType(FileEntry.getMediaType());
                    NewFileEntry.setPreferredViewMode(FileEntry.getPreferredViewMode());
                    NewFileEntry.setSize(FileEntry.getSize());
                    NewFileEntry.setVersion(FileEntry.getVersion());
                    NewPackage.getManifest().add(NewFileEntry);
                }

            }

            NewPackage.close();
        }
        finally
        {
            NewPackage = this.<TElOpenOfficePackage>freeAndNil(NewPackage);
        }
    }

    // Creates an entry in the new package for every file except the mimetype and the manifest
    public static final void decryptToProcessEntries(TSBOfficeSecurityDecryptToEncryptToVars vars, TElZipArchiveDirectoryEntry ArcEntry, TElOpenOfficePackage NewPackage)
    {
        int i = 0;

        for (i = 0; i <= (ArcEntry.getEntriesCount() - 1); i++)
        {
            if (!(ArcEntry.getEntry(i).getIsDirectory()))
            {
                if (((system.fpc_unicodestr_compare_equal(ArcEntry.getEntry(i).getPath(), "mimetype")) != 0 && (system.fpc_unicodestr_compare_equal(ArcEntry.getEntry(i).getPath(), SBStrUtils.pathNormalizeSlashes("META-INF\\manifest.xml"))) != 0))
                    NewPackage.createEntry(ArcEntry.getEntry(i).getPath());
            }
            else
            {
                // Directories are walked recursively so files in subfolders get entries too. The
                // skip test compares whole paths, so only the top-level mimetype and
                // META-INF/manifest.xml are left out.
                decryptToProcessEntries(vars, ArcEntry.getEntry(i), NewPackage);
            }
        }

    }

    /**
     * Writes an encrypted copy of a plain document to NewStream, using the handler set through
     * setEncryptionHandler, which must be an OpenDocument encryption handler. FTempPackage points
     * at the new package for the whole build so handleGetDataStream can find each path's new
     * manifest entry, and the finally block clears it again. An already encrypted document raises
     * the encryption-failed error.
     */
    public final void encryptTo(TElStream NewStream)
    {
        TSBOfficeSecurityDecryptToEncryptToVars nestedVars = new TSBOfficeSecurityDecryptToEncryptToVars();
        TElOpenOfficePackage NewPackage = null;
        TElOpenOfficeXMLManifestFileEntry FileEntry = null;
        TElOpenOfficeXMLManifestFileEntry NewFileEntry = null;
        int i = 0;

        SBUtils.checkLicenseKey();
        if (!(SBUtils.getLicense().contains(TSBLicenseType.ltOffice))) throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        if ((SBUtils.getVersion() != 0) || ((system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName())) != 0))
            SBOffice.tickCounter();
        if (!this.getIsEncrypted())
        {
            if (!(this.FEncryptionHandler instanceof TElOpenOfficeCustomEncryptionHandler))
                throw new EElOfficeDocumentError(733202, "Invalid encryption handler");

            NewPackage = new TElOpenOfficePackage();
            // Set before the build starts, so every data request during it sees the destination
            // manifest.
            this.FTempPackage = NewPackage;
            try
            {
                NewPackage.createNew(NewStream, false);
                NewPackage.setMimeType(this.FPackage.getMimeType());
                encryptToProcessEntries(nestedVars, this.FPackage.getZipReader().getDirectory(), NewPackage);
                NewPackage.setOnGetDataStream((TSBOfficeGetDataStreamEvent)new TSBOfficeGetDataStreamEvent   (this, "handleGetDataStream", new Class[]{TObject.class,String.class}));
                NewPackage.setOnCloseDataStream((TSBOfficeCloseDataStreamEvent)new TSBOfficeCloseDataStreamEvent   (this, "handleCloseDataStream", new Class[]{TObject.class,TElStream.class}));
                // handleGetDataStream only encrypts paths found in this manifest, so an entry
                // missing from the source manifest is handed over unencrypted.
                for (i = 0; i <= (this.FPackage.getManifest().getCount() - 1); i++)
                {
                    FileEntry = this.FPackage.getManifest().getFileEntry(i);
                    if ((system.fpc_unicodestr_compare_equal(FileEntry.getFullPath(), "/")) != 0)
                    {
                        NewFileEntry = new TElOpenOfficeXMLManifestFileEntry();
                        NewFileEntry.setFullPath(FileEntry.getFullPath());
                        NewFileEntry.setMediaType(FileEntry.getMediaType());
                        NewFileEntry.setPreferredViewMode(FileEntry.getPreferredViewMode());
                        NewFileEntry.setSize(FileEntry.getSize());
                        NewFileEntry.setVersion(FileEntry.getVersion());
                        NewPackage.getManifest().add(NewFileEntry);
                    }

                }

                // Flushed and then closed while FTempPackage and the data handlers are still in
                // place.
                NewPackage.flush();
                NewPackage.close();
            }
            finally
            {
                this.FTempPackage = null;
                NewPackage = this.<TElOpenOfficePackage>freeAndNil(NewPackage);
            }
        }
        else
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_ENCRYPTION_FAILED_DOCUMENT_ENCRYPTED, "Cannot encrypt encrypted document");

    }

    // Creates an entry in the new package for every file except the mimetype and the manifest
    public static final void encryptToProcessEntries(TSBOfficeSecurityDecryptToEncryptToVars vars, TElZipArchiveDirectoryEntry ArcEntry, TElOpenOfficePackage NewPackage)
    {
        int i = 0;

        for (i = 0; i <= (ArcEntry.getEntriesCount() - 1); i++)
        {
            if (!(ArcEntry.getEntry(i).getIsDirectory()))
            {
                if (((system.fpc_unicodestr_compare_equal(ArcEntry.getEntry(i).getPath(), "mimetype")) != 0 && (system.fpc_unicodestr_compare_equal(ArcEntry.getEntry(i).getPath(), SBStrUtils.pathNormalizeSlashes("META-INF\\manifest.xml"))) != 0))
                    NewPackage.createEntry(ArcEntry.getEntry(i).getPath());
            }
            else
            {
                // Recurses into subdirectories with the same whole-path skip test as
                // decryptToProcessEntries.
                encryptToProcessEntries(vars, ArcEntry.getEntry(i), NewPackage);
            }
        }

    }

    /**
     * Adds a handler whose ownership stays with the caller.
     */
    public final int addSignature(TElOpenOfficeCustomSignatureHandler Handler)
    {
        int result = 0;
        result = this.addSignature(Handler, false);
        return result;
    }

    /**
     * Binds a signature handler to the main signatures document and returns its index in the
     * handler list. If no signatures document exists yet, one is created with an empty
     * document-signatures root, written to a free META-INF path and recorded as the main one. With
     * OwnHandler true, close or removeSignature frees the handler later.
     */
    public final int addSignature(TElOpenOfficeCustomSignatureHandler Handler, boolean OwnHandler)
    {
        String s = "";
        int result = 0;
        TElStream Stream = null;
        int k = 0;

        SBUtils.checkLicenseKey();
        if (!(SBUtils.getLicense().contains(TSBLicenseType.ltOffice))) throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        if ((SBUtils.getVersion() != 0) || ((system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName())) != 0))
            SBOffice.tickCounter();
        if (this.FMainSignaturesDocument == null)
        {
            s = "META-INF/documentsignatures";

            // Pick the first signatures file name that is not taken yet
            if (this.FPackage.streamExists(s + ".xml"))
            {
                // Tries numbered names from 1 upwards. If documentsignatures.xml and
                // documentsignatures1.xml both exist, the loop stops at k = 2 and the path becomes
                // META-INF/documentsignatures2.xml.
                for (k = 1; ; k++)
                    if (!this.FPackage.streamExists(s + SBStrUtils.intToStr(k) + ".xml"))
                    {
                        s = s + SBStrUtils.intToStr(k);
                        break;
                    }

            }

            this.FMainSignaturesPath = s + ".xml";

            {
                String[] released = new String[1];
                released[0] = s;
                SBUtils.releaseString(released);
                s = released[0];
            }

            // The new document joins FSignaturesDocuments, so close frees it like a parsed one.
            this.FMainSignaturesDocument = new TElXMLDOMDocument();
            this.FSignaturesDocuments.add(this.FMainSignaturesDocument);
            ((TElXMLDOMNode)(this.FMainSignaturesDocument)).appendChild(this.FMainSignaturesDocument.createElementNS("urn:oasis:names:tc:opendocument:xmlns:digitalsignature:1.0", "document-signatures"));
            Stream = this.FPackage.createStream(this.FMainSignaturesPath, 65536);
            try
            {
                this.FMainSignaturesDocument.saveToStream(Stream);
            }
            finally
            {
                this.FPackage.closeStream(Stream);
            }

        }

        // The handler is reset, then bound to this package, the main signatures document and its
        // path.
        Handler.reset();
        Handler.FPackage = this.getPackage();
        Handler.FXMLDocument = this.FMainSignaturesDocument;
        Handler.FSignaturePath = this.FMainSignaturesPath;
        result = this.FSignatureHandlers.add(Handler);
        if (OwnHandler)
            this.FOwnSignatureHandlers.add(Handler);

        return result;
    }

    /**
     * Removes the handler at Index. If the handler has an XML element, that element is first
     * detached from its parent, the signatures file at the handler's path is rewritten and the
     * handler is reset. An invalid index raises the out-of-bounds error from getSignatureHandler
     * before anything changes. An owned handler is freed afterwards; others are only dropped from
     * the list.
     */
    public final void removeSignature(int Index)
    {
        TElOpenOfficeCustomSignatureHandler SigHandler = null;
        TElStream Stream = null;
        int k = 0;

        SBUtils.checkLicenseKey();
        if (!(SBUtils.getLicense().contains(TSBLicenseType.ltOffice))) throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        if ((SBUtils.getVersion() != 0) || ((system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName())) != 0))
            SBOffice.tickCounter();
        SigHandler = this.getSignatureHandler(Index);
        if (SigHandler.getXMLElement() != null)
        {
            ((TElXMLDOMNode)(SigHandler.getXMLElement())).getParentNode().removeChild((TElXMLDOMNode)(SigHandler.getXMLElement()));
            SigHandler.FXMLElement = null;
            // The whole signatures document, minus the removed element, is saved into the stream
            // obtained for the handler's signature path.
            Stream = this.FPackage.getStream(SigHandler.FSignaturePath, false);
            try
            {
                SigHandler.FXMLDocument.saveToStream(Stream);
            }
            finally
            {
                this.FPackage.closeStream(Stream);
            }

            SigHandler.reset();
        }

        this.FSignatureHandlers.removeAt(Index);
        // Ownership is checked separately because the owned list keeps its own order, so Index
        // cannot be reused here.
        k = ((java.util.ArrayList)(this.FOwnSignatureHandlers)).indexOf(SigHandler);
        if (k >= 0)
            {
                this.FOwnSignatureHandlers.removeAt(k);
                SigHandler = this.<TElOpenOfficeCustomSignatureHandler>freeAndNil(SigHandler);
            }

    }

    /**
     * Passes the asynchronous signing state to the handler, which completes the signature itself.
     */
    public final void completeAsyncSign(TElOpenOfficeCustomSignatureHandler Handler, TElDCAsyncState State)
    {
        Handler.completeAsyncSign(State);
    }

    public TSBOpenOfficeDocumentType getDocumentType()
    {
        return this.FDocumentType;
    }

    public boolean getIsEncrypted()
    {
        return this.FEncrypted;
    }

    public TElOfficeCustomEncryptionHandler getEncryptionHandler()
    {
        return this.FEncryptionHandler;
    }

    /**
     * Reports whether close will free the encryption handler.
     */
    public boolean getOwnEncryptionHandler()
    {
        return this.FOwnEncryptionHandler;
    }

    /**
     * Controls whether close frees the encryption handler; extractEncryptionInfo sets it true for
     * the handlers it creates.
     */
    public void setOwnEncryptionHandler(boolean Value)
    {
        this.FOwnEncryptionHandler = Value;
    }

    public TElOpenOfficePackage getPackage()
    {
        return this.FPackage;
    }

    /**
     * Returns a copy of the callback, so changing the result does not alter the stored one.
     */
    public TSBOfficeCreateTemporaryStreamEvent getOnCreateTemporaryStream()
    {
        TSBOfficeCreateTemporaryStreamEvent result = new TSBOfficeCreateTemporaryStreamEvent();
        this.FOnCreateTemporaryStream.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the given callback into the field instead of keeping Value itself.
     */
    public void setOnCreateTemporaryStream(TSBOfficeCreateTemporaryStreamEvent Value)
    {
        Value.fpcDeepCopy(this.FOnCreateTemporaryStream);
    }

    /**
     * Returns a copy of the close callback, like getOnCreateTemporaryStream.
     */
    public TSBOfficeCloseTemporaryStreamEvent getOnCloseTemporaryStream()
    {
        TSBOfficeCloseTemporaryStreamEvent result = new TSBOfficeCloseTemporaryStreamEvent();
        this.FOnCloseTemporaryStream.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the given close callback into the field instead of keeping Value itself.
     */
    public void setOnCloseTemporaryStream(TSBOfficeCloseTemporaryStreamEvent Value)
    {
        Value.fpcDeepCopy(this.FOnCloseTemporaryStream);
    }

}
