/*
 * Maintains an OpenDocument-style ZIP package as a set of named part streams, reading parts from
 * an existing archive and writing changes back on flush. Opening attaches a ZIP reader to the
 * caller's stream and loads the manifest and mimetype parts. Parts handed out by getStream or
 * createStream are cached as stream-info records in a shared list, and deleted archive paths are
 * kept in a separate list. flush rebuilds the whole archive into a temporary stream, then copies
 * it over the original and reopens the reader. Temporary and custom-data streams come from
 * optional event handlers, with an in-memory stream as the fallback.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.ZIP.TElArchiveDirectoryEntry;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;
import ObnoRix.ZIP.TElZipReader;
import ObnoRix.ZIP.TElZipWriter;
import ObnoRix.ZIP.TSBZipCompressionFinishedEvent;
import ObnoRix.ZIP.TSBZipCompressionStreamNeededEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Callers must open the package with open or createNew before using any part methods, and must end
 * with close or Destroy so pending changes are flushed.
 */
public class TElOpenOfficePackage extends TObject 
{
    
    TElStream FStream;
    
    /**
     * Position of the package within FStream when it was opened; flush writes the rebuilt archive
     * from here and reopens the reader at the same place.
     */
    long FStreamOffset;
    
    boolean FOwnStream;
    
    TElZipReader FZipReader;
    
    /**
     * Holds the TElOfficeZipStreamInfo records for every part currently cached, created or
     * registered; a record with IsReadOnly false marks content that flush must write.
     */
    ArrayList FStreamList;
    
    /**
     * Normalized paths of parts that exist in the source archive but were deleted; getStream,
     * streamExists and flush treat these parts as absent.
     */
    TElStringList FDeletedPathes;
    
    TSBOfficeCloseTemporaryStreamEvent FOnCloseTemporaryStream;
    
    TSBOfficeCreateTemporaryStreamEvent FOnCreateTemporaryStream;
    
    TSBOfficeGetDataStreamEvent FOnGetDataStream;
    
    TSBOfficeCloseDataStreamEvent FOnCloseDataStream;
    
    String FMimeType;
    
    TElOpenOfficeXMLManifest FManifest;
    
    int FCompressionLevel;
    
    boolean FIsReadOnly;
    
    /**
     * Guards close and Destroy so that a package that was never opened is neither flushed nor torn
     * down.
     */
    boolean FOpened;
    
    /**
     * Hands the result back through one-element holders: Stream[0] receives the stream and
     * FreeOnClose records who releases it. When no handler is set, or the handler leaves Stream
     * null, a TElMemoryStream is used with FreeOnClose true, so the caller always gets a stream.
     */
    final void doCreateTemporaryStream(long ExpectedSize, TElStream[] Stream, TSBBoolean FreeOnClose)
    {
        TElOfficeCreateTemporaryStreamEventParams Params;
        Params = null;
        Stream[0] = null;
        // The default is true, so a handler that supplies a stream but leaves the flag untouched
        // still has it freed by this class.
        TSBBoolean.assign(true).fpcDeepCopy(FreeOnClose);
        if ( FOnCreateTemporaryStream.method.code != null )
        {
            Params = new TElOfficeCreateTemporaryStreamEventParams();
            try
            {
                FOnCreateTemporaryStream.invoke(this, ExpectedSize, Params);
                Stream[0] = Params.Stream;
                TSBBoolean.assign(Params.FreeOnClose).fpcDeepCopy(FreeOnClose);
            }
            finally
            {
                Object [] copyHolder0 = new Object[1];
 copyHolder0[0] = Params;
 // The params object is freed even if the handler throws; the exception still propagates to the
 // caller.
 SBUtils.freeAndNil(copyHolder0); Params = (TElOfficeCreateTemporaryStreamEventParams) copyHolder0[0];
            }
        }
        if ( Stream[0] == null )
        {
            Stream[0] = new TElMemoryStream();
            TSBBoolean.assign(true).fpcDeepCopy(FreeOnClose);
        }
    }
    
    /**
     * Counterpart of doCreateTemporaryStream: a stream this class owns is freed here, while a
     * handler-owned stream is only passed to OnCloseTemporaryStream, and silently dropped if no
     * handler is set.
     */
    final void doCloseTemporaryStream(TElStream Stream, boolean FreeOnClose)
    {
        if ( !FreeOnClose )
        {
            if ( FOnCloseTemporaryStream.method.code != null )
            {
                FOnCloseTemporaryStream.invoke(this, Stream);
            }
        }
        else
        {
            Object [] copyHolder0 = new Object[1];
 copyHolder0[0] = Stream;
 SBUtils.freeAndNil(copyHolder0); Stream = (TElStream) copyHolder0[0];
        }
    }
    
    /**
     * Called by the ZIP writer during flush for each entry it compresses. It fetches the part
     * read-only through getStream, which either returns a cached stream or extracts the entry from
     * the source archive, rewinds it, and sets it as the entry's input.
     */
    final TElStream handleCompressionStreamNeeded(TObject Sender, TElZipArchiveDirectoryEntry Entry)
    {
        TElStream result;
        
        result = null;
        result = getStream(Entry.getPath());
        if ( result != null )
        {
            result.setPosition(0);
        }
        Entry.setInputStream(result);
        return result;
    }
    
    /**
     * Releases the input stream right after the writer finishes an entry. closeStream only
     * discards read-only records, so parts extracted just for this pass are freed one at a time,
     * while written parts stay cached until flush ends.
     */
    final void handleCompressionFinished(TObject Sender, TElZipArchiveDirectoryEntry Entry)
    {
        if ( Entry.getInputStream() != null )
        {
            closeStream(Entry.getInputStream());
            Entry.setInputStream(null);
        }
    }
    
    /**
     * Runs right after a reader is attached. It takes the compression level from the manifest
     * entry, loads the manifest XML into FManifest, then reads the whole mimetype part as bytes
     * into FMimeType. Either part being absent raises an error, which the open methods turn into a
     * close.
     */
    final void extractPackageInfo()
    {
        byte[] Buf;
        TElZipArchiveDirectoryEntry ArcEntry;
        TElStream Stream;
        TElXMLDOMDocument Doc;
        
        Buf = new byte[0];
        ArcEntry = null;
        Stream = null;
        Doc = null;
        ArcEntry = FZipReader.getDirectory().entryWithPath("META-INF/manifest.xml");
        if ( ArcEntry == null )
        {
            // A package without a manifest entry falls back to level 6, the same default createNew
            // uses.
            FCompressionLevel = 6;
        }
        else
        {
            FCompressionLevel = ArcEntry.getCompressionLevel();
        }
        try
        {
            Stream = getStream("META-INF/manifest.xml");
            if ( Stream == null )
            {
                throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_MANIFEST_STREAM_NOT_FOUND, "Manifest stream not found");
            }
            try
            {
                Doc = new TElXMLDOMDocument();
                try
                {
                    Doc.loadFromStream(Stream);
                    FManifest.loadFromXML(Doc.getDocumentElement());
                }
                finally
                {
                    Object [] copyHolder0 = new Object[1];
 copyHolder0[0] = Doc;
 SBUtils.freeAndNil(copyHolder0); Doc = (TElXMLDOMDocument) copyHolder0[0];
                    // The DOM document has just been freed, so the manifest's reference to its XML
                    // element is cleared to avoid a dangling pointer.
                    FManifest.setXMLElement(null);
                }
            }
            finally
            {
                closeStream(Stream);
            }
            Stream = getStream("mimetype");
            if ( Stream == null )
            {
                throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_MIMETYPE_STREAM_NOT_FOUND, "MIME Media Type stream not found");
            }
            try
            {
                byte[][] copyHolder0 = new byte[1][];
 copyHolder0[0] = Buf;
 // The buffer is sized to the full part length, so the whole mimetype stream is read in one call;
 // an empty part gives an empty string.
 SBUtils.setLength(copyHolder0, (int)(Stream.getLength())); Buf = copyHolder0[0];
                Stream.read(Buf, 0, Buf != null ? Buf.length : 0);
                FMimeType = SBUtils.stringOfBytes(Buf);
            }
            finally
            {
                closeStream(Stream);
            }
        }
        finally
        {
            byte[][] copyHolder0 = new byte[1][];
 copyHolder0[0] = Buf;
 SBUtils.releaseArray(copyHolder0); Buf = copyHolder0[0];
        }
    }
    
    /**
     * Produces the key used for every path lookup in the stream list, the deleted list and the
     * reader directory. A single leading '/' or '\' is dropped, so "/content.xml" and
     * "content.xml" name the same part; only the first character is checked, so "//a" becomes
     * "/a".
     */
    final String normalizePath(String Path)
    {
        String result;
        
        result = "";
        result = SBStrUtils.pathNormalizeSlashes(Path);
        if ( result != null && result.length() > 0 )
        {
            if ( (char)result.charAt(0) == (char) 92 || (char)result.charAt(0) == (char) 47 )
            {
                result = SBStrUtils.stringRemove(result, 1, 1);
            }
        }
        return result;
    }
    
    /**
     * Writes the new value into the mimetype part and records it as the media type of the
     * manifest's root entry "/". The part is opened writable, so its record stays in the list with
     * IsReadOnly false and the next flush writes it.
     */
    public final void setMimeType(String Value)
    {
        byte[] Buf;
        TElOpenOfficeXMLManifestFileEntry FileEntry;
        TElStream Stream;
        
        Buf = new byte[0];
        FileEntry = null;
        Stream = null;
        FMimeType = Value;
        try
        {
            Buf = SBUtils.bytesOfString(Value);
            Stream = getStream("mimetype", false);
            if ( Stream == null )
            {
                // The expected size passed to the temporary-stream handler is the byte length of
                // the new value.
                Stream = createStream("mimetype", Buf != null ? Buf.length : 0);
            }
            try
            {
                Stream.write(Buf, 0, Buf != null ? Buf.length : 0);
                // Truncating at the write position removes any leftover bytes when the new value
                // is shorter than the old one.
                Stream.setLength(Stream.getPosition());
            }
            finally
            {
                // Because the stream was opened writable, closeStream leaves it cached rather than
                // freeing it.
                closeStream(Stream);
            }
            // Adds a root entry when the manifest has none, so the manifest and the mimetype part
            // agree after a flush.
            FileEntry = FManifest.getFileEntryByFullPath("/");
            if ( FileEntry != null )
            {
                FileEntry.setMediaType(FMimeType);
            }
            else
            {
                FManifest.add("/", FMimeType);
            }
        }
        finally
        {
            byte[][] copyHolder0 = new byte[1][];
 copyHolder0[0] = Buf;
 SBUtils.releaseArray(copyHolder0); Buf = copyHolder0[0];
        }
    }
    
    /**
     * Only allocates helpers; the package is unusable until open or createNew attaches a stream.
     */
    public TElOpenOfficePackage()
    {
        super();
        FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
        FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
        FOnGetDataStream = new TSBOfficeGetDataStreamEvent();
        FOnCloseDataStream = new TSBOfficeCloseDataStreamEvent();
        FZipReader = new TElZipReader(null);
        FStreamList = new ArrayList();
        FDeletedPathes = new TElStringList();
        FManifest = new TElOpenOfficeXMLManifest();
        FMimeType = "";
    }
    
    /**
     * Closes first so pending changes are written before the manifest, lists and reader they
     * depend on are freed.
     */
    @Override
    public void Destroy()
    {
        if ( FOpened )
        {
            close();
        }
        Object [] copyHolder0 = new Object[1];
 copyHolder0[0] = FManifest;
 SBUtils.freeAndNil(copyHolder0); FManifest = (TElOpenOfficeXMLManifest) copyHolder0[0];
        Object [] copyHolder1 = new Object[1];
 copyHolder1[0] = FDeletedPathes;
 SBUtils.freeAndNil(copyHolder1); FDeletedPathes = (TElStringList) copyHolder1[0];
        Object [] copyHolder2 = new Object[1];
 copyHolder2[0] = FStreamList;
 SBUtils.freeAndNil(copyHolder2); FStreamList = (ArrayList) copyHolder2[0];
        Object [] copyHolder3 = new Object[1];
 copyHolder3[0] = FZipReader;
 SBUtils.freeAndNil(copyHolder3); FZipReader = (TElZipReader) copyHolder3[0];
        super.Destroy();
    }
    
    /**
     * Starts an empty writable package on the given stream without reading anything from it; the
     * reader stays closed, so only parts created here end up in the first flushed archive.
     */
    public final void createNew(TElStream Stream, boolean OwnStream)
    {
        close();
        FStream = Stream;
        FStreamOffset = Stream.getPosition();
        FOwnStream = OwnStream;
        FIsReadOnly = false;
        FOpened = true;
        FCompressionLevel = 6;
    }
    
    public final void open(TElStream Stream)
    {
        open(Stream, false);
    }
    
    public final void open(TElStream Stream, boolean OwnStream)
    {
        open(Stream, OwnStream, false);
    }
    
    /**
     * Any earlier package is closed, and so flushed, first. If the reader or extractPackageInfo
     * throws, close resets the state and frees the stream when OwnStream is true, then the
     * exception is rethrown.
     */
    public final void open(TElStream Stream, boolean OwnStream, boolean ReadOnly)
    {
        close();
        FStream = Stream;
        FStreamOffset = Stream.getPosition();
        FOwnStream = OwnStream;
        FIsReadOnly = ReadOnly;
        FOpened = true;
        try
        {
            FZipReader.open(FStream);
            extractPackageInfo();
        }
        catch (Throwable e)
        {
            close();
            throw e;
        } 
    }
    
    /**
     * Adopts a reader the caller has already opened, since open is not called on it here; the
     * package's own reader is freed and the given one is freed later by Destroy. StreamOffset is
     * taken as given rather than read from the stream position.
     */
    public final void open(TElStream Stream, long StreamOffset, boolean OwnStream, boolean ReadOnly, TElZipReader ZipReader)
    {
        close();
        Object [] copyHolder0 = new Object[1];
 copyHolder0[0] = FZipReader;
 SBUtils.freeAndNil(copyHolder0); FZipReader = (TElZipReader) copyHolder0[0];
        FZipReader = ZipReader;
        FStream = Stream;
        FStreamOffset = StreamOffset;
        FOwnStream = OwnStream;
        FIsReadOnly = ReadOnly;
        FOpened = true;
        try
        {
            extractPackageInfo();
        }
        catch (Throwable e)
        {
            close();
            throw e;
        } 
    }
    
    /**
     * Rewrites the archive only when something changed: the manifest is flagged modified, a path
     * was deleted, or some cached part was opened for writing. The new archive is assembled in a
     * temporary stream, copied over FStream from FStreamOffset, and then every cached part is
     * released and the reader reopened. A read-only package is never written.
     */
    public final void flush()
    {
        // The nested-vars holder gives the static helpers setupZipEntry and addEntries access to
        // this instance.
        TSBOfficePackageFlushVars nested = new TSBOfficePackageFlushVars();
        
        TSBBoolean OwnTmpStream;
        TElZipWriter ZipWriter;
        TElZipArchiveDirectoryEntry ArcEntry;
        TElStream TmpStream;
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        boolean Modified;
        boolean HasCustomData;
        
        OwnTmpStream = new TSBBoolean();
        ZipWriter = null;
        ArcEntry = null;
        TmpStream = null;
        StreamInfo = null;
        i = 0;
        Modified = false;
        HasCustomData = false;
        nested.self = this; // set context to self
        if ( !nested.self.getIsReadOnly() )
        {
            TmpStream = null;
            TSBBoolean.assign(false).fpcDeepCopy(OwnTmpStream);
            if ( nested.self.FManifest.getIsModified() || nested.self.FDeletedPathes.getCount() > 0 )
            {
                Modified = true;
            }
            else
            {
                Modified = false;
            }
            HasCustomData = false;
            if ( !Modified )
            {
                // The list is scanned only when the manifest and deletions showed no change; any
                // writable record means there is content to save.
                for (i = 0; i <= nested.self.FStreamList.getCount() - 1; i++)
                {
                    if ( !((TElOfficeZipStreamInfo) nested.self.FStreamList.getItem(i)).getIsReadOnly() )
                    {
                        Modified = true;
                        break;
                    }
                }
                // HasCustomData is set only on this path, so when the manifest or a deletion
                // already marked the package modified, the manifest is written in the main pass
                // like any other part.
                for (i = 0; i <= nested.self.FStreamList.getCount() - 1; i++)
                {
                    if ( ((TElOfficeZipStreamInfo) nested.self.FStreamList.getItem(i)).getCustomData() )
                    {
                        HasCustomData = true;
                        break;
                    }
                }
            }
            if ( Modified )
            {
                // Writes the manifest into its part first, so the writer picks up the current XML.
                nested.self.flushManifest();
                // twice the data after the current position, plus some slack
                long ExpectedSize = ((nested.self.FStream.getLength() - nested.self.FStream.getPosition()) << 1) + 4096L;
                TElStream[] tmpHolder = new TElStream[1];
                tmpHolder[0] = TmpStream;
                nested.self.doCreateTemporaryStream(ExpectedSize, tmpHolder, OwnTmpStream);
                TmpStream = tmpHolder[0];
                try
                {
                    ZipWriter = new TElZipWriter(null);
                    try
                    {
                        ZipWriter.createArchive();
                        ZipWriter.setCompressionAlgorithm(8);
                        ZipWriter.setCompressionLevel(nested.self.FCompressionLevel);
                        // The first pass writes an archive holding only the mimetype entry, stored
                        // with method 0, so it is the first, uncompressed entry of the package.
                        ArcEntry = ZipWriter.getDirectory().addEntry("mimetype");
                        ArcEntry.setCompressionMethod(0);
                        ZipWriter.setOnCompressionStreamNeeded((TSBZipCompressionStreamNeededEvent) new TSBZipCompressionStreamNeededEvent(nested.self, "handleCompressionStreamNeeded", new Class [] {TObject.class, TElZipArchiveDirectoryEntry.class}));
                        ZipWriter.setOnCompressionFinished((TSBZipCompressionFinishedEvent) new TSBZipCompressionFinishedEvent(nested.self, "handleCompressionFinished", new Class [] {TObject.class, TElZipArchiveDirectoryEntry.class}));
                        TmpStream.setPosition(0);
                        ZipWriter.compress(TmpStream);
                        ZipWriter.close();
                        // The writer is reopened on the same temporary stream so the following
                        // entries are appended after mimetype.
                        ZipWriter.open(TmpStream);
                        for (i = 0; i <= nested.self.FStreamList.getCount() - 1; i++)
                        {
                            // Cached and created parts are added first, then the remaining entries
                            // of the source archive; during compression each entry's data is
                            // pulled through handleCompressionStreamNeeded.
                            setupZipEntry(nested, ZipWriter.getDirectory().addEntry(((TElOfficeZipStreamInfo) nested.self.FStreamList.getItem(i)).getPath()));
                        }
                        addEntries(nested, ZipWriter, nested.self.getZipReader().getDirectory());
                        if ( HasCustomData )
                        {
                            // With custom-data parts the manifest is left out of this pass and
                            // appended in its own pass below.
                            ZipWriter.getDirectory().removeEntry("META-INF/manifest.xml");
                        }
                        TmpStream.setPosition(0);
                        ZipWriter.compress(TmpStream);
                        ZipWriter.close();
                        if ( HasCustomData )
                        {
                            // flushManifest writes again only if the manifest was flagged modified
                            // since the first call, and the manifest entry is then appended as the
                            // last entry.
                            nested.self.flushManifest();
                            ZipWriter.open(TmpStream);
                            setupZipEntry(nested, ZipWriter.getDirectory().addEntry("META-INF/manifest.xml"));
                            TmpStream.setPosition(0);
                            ZipWriter.compress(TmpStream);
                            ZipWriter.close();
                        }
                    }
                    finally
                    {
                        Object [] copyHolder0 = new Object[1];
 copyHolder0[0] = ZipWriter;
 SBUtils.freeAndNil(copyHolder0); ZipWriter = (TElZipWriter) copyHolder0[0];
                    }
                    TmpStream.setPosition(0);
                    // The reader is closed before the original stream is overwritten, since its
                    // directory refers to the old layout.
                    nested.self.FZipReader.close();
                    nested.self.FStream.setPosition(nested.self.FStreamOffset);
                    SBStreams.copyStream(TmpStream, nested.self.FStream, 0, TmpStream.getLength() , true);
                    // Truncating removes the tail of the old archive when the rebuilt one is
                    // shorter.
                    nested.self.FStream.setLength(nested.self.FStream.getPosition());
                }
                finally
                {
                    // The temporary stream is released even if writing fails, using the ownership
                    // flag the create handler returned.
                    nested.self.doCloseTemporaryStream(TmpStream, TSBBoolean.assign(OwnTmpStream));
                }
                // Every cached part is released and its record freed because its content is now in
                // the rewritten archive; a later getStream extracts a fresh copy.
                for (i = 0; i <= nested.self.FStreamList.getCount() - 1; i++)
                {
                    StreamInfo = (TElOfficeZipStreamInfo) nested.self.FStreamList.getItem(i);
                    if ( !StreamInfo.getCustomData() )
                    {
                        nested.self.doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
                    }
                    else
                    {
                        if ( StreamInfo.getStream() != null )
                        {
                            if ( nested.self.FOnCloseDataStream.method.code != null )
                            {
                                nested.self.FOnCloseDataStream.invoke(nested.self, StreamInfo.getStream());
                            }
                        }
                    }
                    StreamInfo.setStream(null);
                    Object [] copyHolder1 = new Object[1];
 copyHolder1[0] = StreamInfo;
 SBUtils.freeAndNil(copyHolder1); StreamInfo = (TElOfficeZipStreamInfo) copyHolder1[0];
                }
                nested.self.FStreamList.clear();
                nested.self.FDeletedPathes.clear();
                nested.self.FStream.setPosition(nested.self.FStreamOffset);
                // Reopening the reader at the original offset makes the directory reflect the
                // archive just written.
                nested.self.FZipReader.open(nested.self.FStream);
            }
        }
    }
    
    /**
     * Chooses how each new entry is written: mimetype and any entry the manifest marks as
     * encrypted use method 0 (stored), and every other entry, including those with no manifest
     * entry, uses method 8 (deflate) at the package compression level.
     */
    public static final void setupZipEntry(TSBOfficePackageFlushVars parent, TElZipArchiveDirectoryEntry ZipEntry   )
    {
        TElOpenOfficeXMLManifestFileEntry FileEntry;
        
        FileEntry = null;
        if ( system.fpc_unicodestr_compare_equal(ZipEntry.getPath(), "mimetype") != 0 )
        {
            // Manifest paths are looked up in their own slash form, so the ZIP path is converted
            // first.
            FileEntry = parent.self.FManifest.getFileEntryByFullPath(SBStrUtils.zipPathReverseSlashes(ZipEntry.getPath()));
            if ( FileEntry == null || !FileEntry.getIsEncrypted() )
            {
                ZipEntry.setCompressionMethod(8);
                ZipEntry.setCompressionLevel(parent.self.FCompressionLevel);
            }
            else
            {
                ZipEntry.setCompressionMethod(0);
            }
        }
        else
        {
            ZipEntry.setCompressionMethod(0);
        }
    }
    
    /**
     * Copies the source archive's directory tree into the writer, recursing into subdirectories.
     * Directory entries are always recreated, while file entries listed in FDeletedPathes are
     * skipped; the file data itself is fetched later through handleCompressionStreamNeeded.
     */
    public static final void addEntries(TSBOfficePackageFlushVars parent, TElZipWriter ZipWriter, TElZipArchiveDirectoryEntry DirEntry   )
    {
        TElZipArchiveDirectoryEntry ArcEntry;
        int i;
        
        ArcEntry = null;
        for (i = 0; i <= ((TElArchiveDirectoryEntry) DirEntry).getEntriesCount() - 1; i++)
        {
            ArcEntry = DirEntry.getEntry(i);
            if ( !((TElArchiveDirectoryEntry) ArcEntry).getIsDirectory() )
            {
                if ( parent.self.FDeletedPathes.indexOf(ArcEntry.getPath()) < 0 )
                {
                    setupZipEntry(parent, ZipWriter.getDirectory().addEntry(ArcEntry.getPath()));
                }
            }
            else
            {
                ((TElArchiveDirectoryEntry) ZipWriter.getDirectory().addEntry(ArcEntry.getPath()) ).setIsDirectory(true);
                addEntries(parent, ZipWriter, ArcEntry);
            }
        }
    }
    
    /**
     * Serializes FManifest into the META-INF/manifest.xml part only when it is flagged modified,
     * then clears the flag, so repeated calls write once per change. The part is opened writable
     * and so stays cached for the next flush.
     */
    public final void flushManifest()
    {
        TElXMLDOMDocument Doc;
        TElStream Stream;
        
        Doc = null;
        Stream = null;
        if ( FManifest.getIsModified() )
        {
            Doc = new TElXMLDOMDocument();
            try
            {
                Doc.appendChild(FManifest.saveToXML(Doc));
                Stream = getStream("META-INF/manifest.xml", false);
                if ( Stream == null )
                {
                    // 65536 is only the size hint passed to the temporary-stream handler.
                    Stream = createStream("META-INF/manifest.xml", 65536);
                }
                try
                {
                    Doc.saveToStream(Stream);
                    Stream.setLength(Stream.getPosition());
                }
                finally
                {
                    closeStream(Stream);
                }
            }
            finally
            {
                Object [] copyHolder0 = new Object[1];
 copyHolder0[0] = Doc;
 SBUtils.freeAndNil(copyHolder0); Doc = (TElXMLDOMDocument) copyHolder0[0];
            }
            // The flag is cleared only after a successful write; if saving throws, the manifest
            // still counts as modified.
            FManifest.setIsModified(false);
        }
    }
    
    /**
     * Flushes pending changes, then releases every cached part, clears the manifest, the mime type
     * and the deleted list, and closes the reader. FStream is freed only when the package owns it.
     * Calling close on a package that is not open does nothing.
     */
    public final void close()
    {
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        
        StreamInfo = null;
        i = 0;
        if ( FOpened )
        {
            flush();
            FManifest.clear();
            FMimeType = "";
            for (i = 0; i <= FStreamList.getCount() - 1; i++)
            {
                StreamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
                // Custom-data parts were supplied by OnGetDataStream, so they go back through
                // OnCloseDataStream instead of the temporary-stream path.
                if ( !StreamInfo.getCustomData() )
                {
                    doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
                }
                else
                {
                    if ( StreamInfo.getStream() != null )
                    {
                        if ( FOnCloseDataStream.method.code != null )
                        {
                            FOnCloseDataStream.invoke(this, StreamInfo.getStream());
                        }
                    }
                }
                StreamInfo.setStream(null);
                Object [] copyHolder0 = new Object[1];
 copyHolder0[0] = StreamInfo;
 SBUtils.freeAndNil(copyHolder0); StreamInfo = (TElOfficeZipStreamInfo) copyHolder0[0];
            }
            FStreamList.clear();
            FDeletedPathes.clear();
            FZipReader.close();
            if ( !FOwnStream )
            {
                FStream = null;
            }
            else
            {
                Object [] copyHolder1 = new Object[1];
 copyHolder1[0] = FStream;
 SBUtils.freeAndNil(copyHolder1); FStream = (TElStream) copyHolder1[0];
            }
            FStreamOffset = 0;
            FOwnStream = false;
            FOpened = false;
        }
    }
    
    /**
     * Registers a part whose content is supplied on demand by OnGetDataStream rather than stored
     * here. The record starts with no stream and IsReadOnly true; a path previously deleted is
     * revived, and a path already in the list raises an error.
     */
    public final void createEntry(String Path)
    {
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        
        StreamInfo = null;
        i = 0;
        if ( !FIsReadOnly )
        {
            Path = normalizePath(Path);
            i = FDeletedPathes.indexOf(Path);
            if ( i >= 0 )
            {
                FDeletedPathes.removeAt(i);
            }
            for (i = 0; i <= FStreamList.getCount() - 1; i++)
            {
                if ( system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(), Path) == 0 )
                {
                    throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_STREAM_EXISTS, "The stream already exists (%s)", Path);
                }
            }
            StreamInfo = new TElOfficeZipStreamInfo();
            StreamInfo.setStream(null);
            StreamInfo.setFreeOnClose(false);
            StreamInfo.setCustomData(true);
            StreamInfo.setArchiveEntry(null);
            StreamInfo.setPath(Path);
            StreamInfo.setIsReadOnly(true);
            FStreamList.add(StreamInfo);
        }
        else
        {
            throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_PART_STREAM_CREATE_FAILED_READONLY, "Failed to create part stream (package is read-only)");
        }
    }
    
    /**
     * Creates a new writable part backed by a temporary stream and registers it so the next flush
     * writes it. A previously deleted path is revived, a path already cached or registered raises
     * an error, and ExpectedStreamSize is only a hint for the create handler. A path that exists
     * only in the source archive is not checked here.
     */
    public final TElStream createStream(String Path, long ExpectedStreamSize)
    {
        TSBBoolean FreeOnClose;
        TElStream result;
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        
        FreeOnClose = new TSBBoolean();
        result = null;
        StreamInfo = null;
        i = 0;
        result = null;
        TSBBoolean.assign(false).fpcDeepCopy(FreeOnClose);
        if ( !FIsReadOnly )
        {
            Path = normalizePath(Path);
            i = FDeletedPathes.indexOf(Path);
            if ( i >= 0 )
            {
                FDeletedPathes.removeAt(i);
            }
            for (i = 0; i <= FStreamList.getCount() - 1; i++)
            {
                if ( system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(), Path) == 0 )
                {
                    throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_STREAM_EXISTS, "The stream already exists (%s)", Path);
                }
            }
            TElStream[] streamHolder = new TElStream[1];
            streamHolder[0] = result;
            doCreateTemporaryStream(ExpectedStreamSize, streamHolder, FreeOnClose);
            result = streamHolder[0];
            if ( result != null )
            {
                StreamInfo = new TElOfficeZipStreamInfo();
                StreamInfo.setStream(result);
                StreamInfo.setFreeOnClose(TSBBoolean.assign(FreeOnClose));
                StreamInfo.setCustomData(false);
                StreamInfo.setArchiveEntry(null);
                StreamInfo.setPath(Path);
                StreamInfo.setIsReadOnly(false);
                FStreamList.add(StreamInfo);
            }
        }
        else
        {
            throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_PART_STREAM_CREATE_FAILED_READONLY, "Failed to create part stream (package is read-only)");
        }
        return result;
    }
    
    public final TElStream getStream(String Path)
    {
        TElStream result;
        
        result = null;
        result = getStream(Path, true);
        return result;
    }
    
    /**
     * Looks a part up in order: deleted paths give null, then a cached record returns its stream
     * rewound to 0, then the source archive entry is extracted into a new temporary stream and
     * cached. Opening an existing record for writing turns its IsReadOnly off, which makes flush
     * treat the package as modified. Missing paths and directories give null.
     */
    public final TElStream getStream(String Path, boolean ReadOnly)
    {
        TSBBoolean FreeOnClose;
        TElStream result;
        TElZipArchiveDirectoryEntry ArcEntry;
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        
        FreeOnClose = new TSBBoolean();
        result = null;
        ArcEntry = null;
        StreamInfo = null;
        i = 0;
        // A read-only package refuses any writable open, even for parts that do not exist.
        if ( FIsReadOnly && !ReadOnly )
        {
            throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_STREAM_OPEN_FOR_WRITING_FAILED, "Failed to open part stream for writing");
        }
        else
        {
            TSBBoolean.assign(false).fpcDeepCopy(FreeOnClose);
            result = null;
            Path = normalizePath(Path);
            if ( FDeletedPathes.indexOf(Path) < 0 )
            {
                for (i = 0; i <= FStreamList.getCount() - 1; i++)
                {
                    if ( system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(), Path) == 0 )
                    {
                        result = ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getStream();
                        if ( result == null )
                        {
                            if ( !ReadOnly )
                            {
                                // A record without a stream is a custom-data part, and those
                                // cannot be opened for writing.
                                throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_STREAM_OPEN_FOR_WRITING_FAILED, "Failed to open part stream for writing");
                            }
                            else
                            {
                                if ( ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getCustomData() )
                                {
                                    if ( FOnGetDataStream.method.code != null )
                                    {
                                        // The handler's stream is cached on the record, so later
                                        // calls reuse it until the part is closed.
                                        result = FOnGetDataStream.invoke(this, Path);
                                        ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).setStream(result);
                                    }
                                }
                            }
                            if ( result == null )
                            {
                                return result;
                            }
                        }
                        result.setPosition(0);
                        if ( !ReadOnly )
                        {
                            if ( ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getIsReadOnly() )
                            {
                                ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).setIsReadOnly(false);
                            }
                        }
                        return result;
                    }
                }
                ArcEntry = FZipReader.getDirectory().entryWithPath(Path);
                if ( ArcEntry != null )
                {
                    if ( !ArcEntry.getIsDirectory() )
                    {
                        TElStream[] streamHolder = new TElStream[1];
                        streamHolder[0] = result;
                        // The entry's uncompressed size is passed as the size hint, and the entry
                        // is extracted straight into the new stream.
                        doCreateTemporaryStream(ArcEntry.getFileSize(), streamHolder, FreeOnClose);
                        result = streamHolder[0];
                        if ( result != null )
                        {
                            StreamInfo = new TElOfficeZipStreamInfo();
                            StreamInfo.setStream(result);
                            StreamInfo.setFreeOnClose(TSBBoolean.assign(FreeOnClose));
                            StreamInfo.setCustomData(false);
                            StreamInfo.setArchiveEntry(ArcEntry);
                            StreamInfo.setPath(Path);
                            // A part extracted for reading is freed again by closeStream, while
                            // one extracted for writing stays cached until flush.
                            StreamInfo.setIsReadOnly(ReadOnly);
                            FStreamList.add(StreamInfo);
                            ArcEntry.setExtractionStream(result);
                            try
                            {
                                FZipReader.extract(ArcEntry, "");
                            }
                            finally
                            {
                                ArcEntry.setExtractionStream(null);
                            }
                            result.setPosition(0);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Only read-only records are released; streams opened for writing are deliberately kept cached
     * so flush can still write their content. A read-only temporary part is freed and its record
     * removed, while a custom-data part keeps its record, so the entry remains in the package and
     * is fetched again on demand.
     */
    public final void closeStream(TElStream Stream)
    {
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        
        StreamInfo = null;
        i = 0;
        if ( Stream != null )
        {
            for (i = 0; i <= FStreamList.getCount() - 1; i++)
            {
                if ( ((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getStream() == Stream )
                {
                    StreamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
                    if ( StreamInfo.getIsReadOnly() )
                    {
                        StreamInfo.setStream(null);
                        if ( !StreamInfo.getCustomData() )
                        {
                            doCloseTemporaryStream(Stream, StreamInfo.getFreeOnClose());
                            FStreamList.removeAt(i);
                            Object [] copyHolder0 = new Object[1];
 copyHolder0[0] = StreamInfo;
 SBUtils.freeAndNil(copyHolder0); StreamInfo = (TElOfficeZipStreamInfo) copyHolder0[0];
                        }
                        else
                        {
                            if ( Stream != null )
                            {
                                if ( FOnCloseDataStream.method.code != null )
                                {
                                    FOnCloseDataStream.invoke(this, Stream);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Same release rules as closeStream(TElStream), but the record is found by normalized path,
     * and nothing happens when the path is not cached.
     */
    public final void closeStream(String Path)
    {
        TElOfficeZipStreamInfo StreamInfo;
        int i;
        
        StreamInfo = null;
        i = 0;
        Path = normalizePath(Path);
        for (i = 0; i <= FStreamList.getCount() - 1; i++)
        {
            if ( system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(), Path) == 0 )
            {
                StreamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
                if ( StreamInfo.getIsReadOnly() )
                {
                    if ( !StreamInfo.getCustomData() )
                    {
                        doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
                        StreamInfo.setStream(null);
                        FStreamList.removeAt(i);
                        Object [] copyHolder0 = new Object[1];
 copyHolder0[0] = StreamInfo;
 SBUtils.freeAndNil(copyHolder0); StreamInfo = (TElOfficeZipStreamInfo) copyHolder0[0];
                    }
                    else
                    {
                        if ( StreamInfo.getStream() != null )
                        {
                            if ( FOnCloseDataStream.method.code != null )
                            {
                                FOnCloseDataStream.invoke(this, StreamInfo.getStream());
                            }
                        }
                        StreamInfo.setStream(null);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Releases any cached stream for the path, then records the path as deleted only if the source
     * archive contains it. A part that existed only in the list therefore disappears without a
     * deleted record, and deleting a path twice adds it once.
     */
    public final void deleteStream(String Path)
    {
        TElOfficeZipStreamInfo StreamInfo;
        TElZipArchiveDirectoryEntry ArcEntry;
        int i;
        
        StreamInfo = null;
        ArcEntry = null;
        i = 0;
        if ( !FIsReadOnly )
        {
            Path = normalizePath(Path);
            for (i = 0; i <= FStreamList.getCount() - 1; i++)
            {
                if ( system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(), Path) == 0 )
                {
                    StreamInfo = (TElOfficeZipStreamInfo) FStreamList.getItem(i);
                    if ( !StreamInfo.getCustomData() )
                    {
                        doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
                    }
                    else
                    {
                        if ( StreamInfo.getStream() != null )
                        {
                            if ( FOnCloseDataStream.method.code != null )
                            {
                                FOnCloseDataStream.invoke(this, StreamInfo.getStream());
                            }
                        }
                    }
                    StreamInfo.setStream(null);
                    FStreamList.removeAt(i);
                    Object [] copyHolder0 = new Object[1];
 copyHolder0[0] = StreamInfo;
 SBUtils.freeAndNil(copyHolder0); StreamInfo = (TElOfficeZipStreamInfo) copyHolder0[0];
                    break;
                }
            }
            if ( FDeletedPathes.indexOf(Path) < 0 )
            {
                ArcEntry = FZipReader.getDirectory().entryWithPath(Path);
                if ( ArcEntry != null )
                {
                    FDeletedPathes.add(Path);
                }
            }
        }
        else
        {
            throw new EElOfficePackageError(733699, "Failed to delete part stream (package is read-only)");
        }
    }
    
    /**
     * A path exists when it is not deleted and is either cached or registered in the list, or is a
     * non-directory entry of the source archive; this mirrors the lookup order of getStream
     * without extracting anything.
     */
    public final boolean streamExists(String Path)
    {
        boolean result;
        TElZipArchiveDirectoryEntry ArcEntry;
        int i;
        
        result = false;
        ArcEntry = null;
        i = 0;
        result = false;
        Path = normalizePath(Path);
        if ( FDeletedPathes.indexOf(Path) < 0 )
        {
            for (i = 0; i <= FStreamList.getCount() - 1; i++)
            {
                if ( system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo) FStreamList.getItem(i)).getPath(), Path) == 0 )
                {
                    result = true;
                    return result;
                }
            }
            ArcEntry = FZipReader.getDirectory().entryWithPath(Path);
            if ( ArcEntry != null )
            {
                if ( !ArcEntry.getIsDirectory() )
                {
                    result = true;
                }
            }
        }
        return result;
    }
    
    public boolean getIsReadOnly()
    {
        boolean result;
        
        result = false;
        result = FIsReadOnly;
        return result;
    }
    
    public String getMimeType()
    {
        String result;
        
        result = "";
        result = FMimeType;
        return result;
    }
    
    public TElOpenOfficeXMLManifest getManifest()
    {
        TElOpenOfficeXMLManifest result;
        
        result = null;
        result = FManifest;
        return result;
    }
    
    public int getCompressionLevel()
    {
        int result;
        
        result = 0;
        result = FCompressionLevel;
        return result;
    }
    
    /**
     * The level applies only to entries written by later flushes; stored entries ignore it.
     */
    public void setCompressionLevel(int value)
    {
        FCompressionLevel = value;
    }
    
    public TElZipReader getZipReader()
    {
        TElZipReader result;
        
        result = null;
        result = FZipReader;
        return result;
    }
    
    /**
     * The event accessors copy the handler in and out rather than sharing the object, so changing
     * a returned value does not change the package's handler.
     */
    public TSBOfficeCreateTemporaryStreamEvent getOnCreateTemporaryStream()
    {
        TSBOfficeCreateTemporaryStreamEvent result;
        
        result = new TSBOfficeCreateTemporaryStreamEvent();
        ((FpcBaseProcVarType) FOnCreateTemporaryStream).fpcDeepCopy(result);
        return result;
    }
    
    public void setOnCreateTemporaryStream(TSBOfficeCreateTemporaryStreamEvent value)
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnCreateTemporaryStream);
    }
    
    public TSBOfficeCloseTemporaryStreamEvent getOnCloseTemporaryStream()
    {
        TSBOfficeCloseTemporaryStreamEvent result;
        
        result = new TSBOfficeCloseTemporaryStreamEvent();
        ((FpcBaseProcVarType) FOnCloseTemporaryStream).fpcDeepCopy(result);
        return result;
    }
    
    public void setOnCloseTemporaryStream(TSBOfficeCloseTemporaryStreamEvent value)
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnCloseTemporaryStream);
    }
    
    public TSBOfficeGetDataStreamEvent getOnGetDataStream()
    {
        TSBOfficeGetDataStreamEvent result;
        
        result = new TSBOfficeGetDataStreamEvent();
        ((FpcBaseProcVarType) FOnGetDataStream).fpcDeepCopy(result);
        return result;
    }
    
    public void setOnGetDataStream(TSBOfficeGetDataStreamEvent value)
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnGetDataStream);
    }
    
    public TSBOfficeCloseDataStreamEvent getOnCloseDataStream()
    {
        TSBOfficeCloseDataStreamEvent result;
        
        result = new TSBOfficeCloseDataStreamEvent();
        ((FpcBaseProcVarType) FOnCloseDataStream).fpcDeepCopy(result);
        return result;
    }
    
    public void setOnCloseDataStream(TSBOfficeCloseDataStreamEvent value)
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnCloseDataStream);
    }
}
