/*
 * Serves the parts of an Office package from a ZIP archive that sits in a stream, and writes
 * edited parts back as a new archive. Parts are extracted through the ZIP reader into temporary
 * streams, which are tracked in FStreamList together with their path and writability. Deletions
 * wait in FDeletedPathes until the next rebuild. getZipPackageStream builds a fresh archive only
 * when something changed, and the writer's callbacks pull each entry's data back through
 * getStream. flush copies that archive over the original stream at its offset and reopens the
 * reader on it, so an open call must come before any part access, and close or flush discards
 * every tracked temporary stream.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.ZIP.TElArchiveDirectoryEntry;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;
import ObnoRix.ZIP.TElZipReader;
import ObnoRix.ZIP.TElZipWriter;
import ObnoRix.ZIP.TSBZipCompressionFinishedEvent;
import ObnoRix.ZIP.TSBZipCompressionStreamNeededEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeZipPackage extends TElOfficePackage
{
    /**
     * Stream that holds the archive. It is overwritten by flush and released by close only when
     * FOwnStream is set.
     */
    protected TElStream FStream;
    /**
     * Position in FStream where the archive begins. open takes it from the stream's position at
     * that moment, and flush both rewrites and reopens the archive from here.
     */
    protected long FStreamOffset;
    protected boolean FOwnStream;
    /**
     * Reader over the archive in FStream. Every lookup of a part that is not already tracked in
     * FStreamList goes through its directory.
     */
    protected TElZipReader FZipReader;
    /**
     * Holds one TElOfficeZipStreamInfo per part stream that is open or was created. The entries
     * are matched by exact path or by stream identity.
     */
    protected ArrayList FStreamList;
    /**
     * Archive paths marked as deleted. getStream ignores them and the rebuild leaves them out;
     * createStream removes a path from this list again when it is re-created.
     */
    protected TElStringList FDeletedPathes;
    /**
     * Cached rebuilt archive. It stays null until getZipPackageStream has to write a modified
     * package, and closeZipPackageStream resets it.
     */
    protected TElStream FZipPackageStream;
    protected int FCompressionLevel;
    /**
     * A mutable holder, so that doCreateTemporaryStream can report whether the package stream must
     * be freed when it is closed.
     */
    protected TSBBoolean FOwnZipPackageStream = new TSBBoolean();
    /**
     * Writer callback for each entry being compressed. It supplies the part data for the entry's
     * path, rewound to the start, and records it on the entry so that handleCompressionFinished
     * can release it afterwards. The dispatch finds this method by its name and parameter types,
     * so renaming it or changing its signature breaks the rebuild.
     */
    final TElStream handleCompressionStreamNeeded(TObject Sender,
                TElZipArchiveDirectoryEntry Entry)
    {
        TElStream result = null;
        result = getStream(Entry.getPath());
        if (result != null)
        result.setPosition(0);;
        Entry.setInputStream(result);
        return result;
    }

    /**
     * Writer callback that runs once an entry has been compressed. It hands the input stream to
     * closeStream(TElStream), which frees read-only streams but keeps writable ones until flush or
     * close. Clearing the entry's reference stops it from pointing at a freed stream.
     */
    final void handleCompressionFinished(TObject Sender,
                TElZipArchiveDirectoryEntry Entry)
    {
        if (Entry.getInputStream() != null)
        {
            closeStream(Entry.getInputStream());
            Entry.setInputStream(null);;
        }
    }

    /**
     * Creates a new, empty, writable part stream at Path and starts tracking it. Creating the part
     * also undoes an earlier deleteStream of the same path, so the part is written again on
     * rebuild. Only the streams already in FStreamList are checked for duplicates. Passing the
     * same Path twice throws, while a read-only package always throws. When
     * doCreateTemporaryStream yields null, nothing is tracked and null is returned.
     */
    protected TElStream createStream(String Path,
                long ExpectedStreamSize)
    {
        TSBBoolean FreeOnClose = new TSBBoolean();
        TElStream result = null;
        TElOfficeZipStreamInfo StreamInfo = null;
        int i = 0;
        // FreeOnClose starts as false, and doCreateTemporaryStream may set it to say who owns the
        // new stream.
        TSBBoolean.assign(false).fpcDeepCopy(FreeOnClose);;
        result = null;
        if (!((Boolean)(super.FIsReadOnly)).booleanValue())
        {
            i = FDeletedPathes.indexOf(Path);
            if (i >= 0)
            FDeletedPathes.removeAt(i);
            for (i = 0;i <= FStreamList.getCount() - 1;i ++ )
            {
                if (system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo)(FStreamList.getItem(i))).getPath(), Path) == 0)
                throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_STREAM_EXISTS, "The stream already exists (%s)", Path);
            }
            // The one-element array acts as an out parameter, so that doCreateTemporaryStream can
            // replace the stream reference.
            TElStream[] streams = new TElStream[1];
            streams[0] = result;
            doCreateTemporaryStream(ExpectedStreamSize, streams, FreeOnClose);
            result = streams[0];
            if (result != null)
            {
                StreamInfo = new TElOfficeZipStreamInfo();
                StreamInfo.setStream(result);
                StreamInfo.setFreeOnClose(TSBBoolean.assign(FreeOnClose));
                StreamInfo.setCustomData(false);
                StreamInfo.setArchiveEntry(null);
                StreamInfo.setPath(Path);
                StreamInfo.setIsReadOnly(false);
                FStreamList.add(StreamInfo);;
            }
        }
        else
        throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_PART_STREAM_CREATE_FAILED_READONLY, "Failed to create part stream (package is read-only)");
        return result;
    }

    /**
     * Returns the stream for a part, looking in the tracked streams first and extracting from the
     * archive otherwise. A read-only package accepts only read-only requests. Deleted paths, and
     * paths the archive lacks, give null. Asking for a writable stream turns an already tracked
     * read-only stream into a writable one, which then survives closeStream and marks the package
     * as modified. Every stream returned is rewound to position 0.
     */
    protected TElStream getStream(String Path,
                boolean ReadOnly)
    {
        TSBBoolean FreeOnClose = new TSBBoolean();
        TElStream result = null;
        TElZipArchiveDirectoryEntry ArcEntry = null;
        TElZipArchiveDirectoryEntry PieceEntry = null;
        TElOfficeZipStreamInfo StreamInfo = null;
        long Size = 0L;
        int i = 0;
        if (!((Boolean)(super.FIsReadOnly)).booleanValue() || ReadOnly)
        {
            result = null;
            if (FDeletedPathes.indexOf(Path) < 0)
            {
                result = null;
                TSBBoolean.assign(false).fpcDeepCopy(FreeOnClose);;
                for (i = 0;i <= FStreamList.getCount() - 1;i ++ )
                {
                    if (system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo)(FStreamList.getItem(i))).getPath(), Path) == 0)
                    {
                        result = ((TElOfficeZipStreamInfo)(FStreamList.getItem(i))).getStream();
                        result.setPosition(0);;
                        if (!ReadOnly && ((TElOfficeZipStreamInfo)(FStreamList.getItem(i))).getIsReadOnly())
                        ((TElOfficeZipStreamInfo)(FStreamList.getItem(i))).setIsReadOnly(false);;
                        return result;
                    }
                }
                // An untracked part is looked up in the archive directory and extracted once into
                // a new temporary stream. Later calls are then served from FStreamList.
                ArcEntry = FZipReader.getDirectory().entryWithPath(Path);
                if (ArcEntry != null)
                {
                    if (((Boolean)(((TElZipArchiveDirectoryEntry)(ArcEntry)).getIsDirectory())).booleanValue())
                    {
                        // An interleaved part is stored as a folder of numbered pieces followed by a final piece
                        Size = 0;
                        // The first pass only adds up the piece sizes to size the temporary
                        // stream. For example, pieces of 100 and 50 bytes plus a final piece of 30
                        // bytes reserve 180 bytes. Counting stops at the first missing index or at
                        // a directory.
                        for (i = 0, PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, false, true)); (PieceEntry != null) && !((Boolean)(((TElZipArchiveDirectoryEntry)(PieceEntry)).getIsDirectory())).booleanValue(); PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, false, true)))
                        {
                            Size += ((TElZipArchiveDirectoryEntry)(PieceEntry)).getFileSize();
                            i ++ ;
                        }
                        PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, true, true));
                        // A folder without a readable final piece is not a complete part, so the
                        // method returns null and nothing has been tracked yet.
                        if ((PieceEntry == null) || ((Boolean)(((TElZipArchiveDirectoryEntry)(PieceEntry)).getIsDirectory())).booleanValue())
                        return result;
                        Size += ((TElZipArchiveDirectoryEntry)(PieceEntry)).getFileSize();
                        TElStream[] streams = new TElStream[1];
                        streams[0] = result;
                        doCreateTemporaryStream(Size, streams, FreeOnClose);
                        result = streams[0];
                        if (result == null)
                        return result;
                        // The stream is tracked before extraction starts, so it is already in
                        // FStreamList if an extract call throws.
                        StreamInfo = new TElOfficeZipStreamInfo();
                        StreamInfo.setStream(result);
                        StreamInfo.setFreeOnClose(TSBBoolean.assign(FreeOnClose));
                        StreamInfo.setCustomData(false);
                        StreamInfo.setArchiveEntry(ArcEntry);
                        StreamInfo.setPath(Path);
                        StreamInfo.setIsReadOnly(ReadOnly);
                        FStreamList.add(StreamInfo);;
                        // The second pass extracts the pieces in index order into the same stream,
                        // which places their data one after another and ends with the final piece.
                        for (i = 0, PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, false, true)); (PieceEntry != null) && !((Boolean)(((TElZipArchiveDirectoryEntry)(PieceEntry)).getIsDirectory())).booleanValue(); PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, false, true)))
                        {
                            // The extraction stream is set on each entry only for its own extract
                            // call, and the finally block clears it even when extraction fails.
                            PieceEntry.setExtractionStream(result);
                            try
                            {
                                FZipReader.extract(PieceEntry, "");
                            }
                            finally
                            {
                                PieceEntry.setExtractionStream(null);;
                            }
                            i ++ ;
                        }
                        PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(i, true, true));
                        if ((PieceEntry != null) && !((Boolean)(((TElZipArchiveDirectoryEntry)(PieceEntry)).getIsDirectory())).booleanValue())
                        {
                            PieceEntry.setExtractionStream(result);
                            try
                            {
                                FZipReader.extract(PieceEntry, "");
                            }
                            finally
                            {
                                PieceEntry.setExtractionStream(null);;
                            }
                        }
                    }
                    else
                    {
                        long fileSize = ((TElZipArchiveDirectoryEntry)(ArcEntry)).getFileSize();
                        TElStream[] streams = new TElStream[1];
                        streams[0] = result;
                        doCreateTemporaryStream(fileSize, streams, FreeOnClose);
                        result = streams[0];
                        if (result == null)
                        return result;
                        StreamInfo = new TElOfficeZipStreamInfo();
                        StreamInfo.setStream(result);
                        StreamInfo.setFreeOnClose(TSBBoolean.assign(FreeOnClose));
                        StreamInfo.setCustomData(false);
                        StreamInfo.setArchiveEntry(ArcEntry);
                        StreamInfo.setPath(Path);
                        StreamInfo.setIsReadOnly(ReadOnly);
                        FStreamList.add(StreamInfo);;
                        ArcEntry.setExtractionStream(result);
                        try
                        {
                            FZipReader.extract(ArcEntry, "");
                        }
                        finally
                        {
                            ArcEntry.setExtractionStream(null);;
                        }
                    }
                    result.setPosition(0);;
                }
            }
        }
        else
        throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_STREAM_OPEN_FOR_WRITING_FAILED, "Failed to open part stream for writing");
        return result;
    }

    /**
     * Releases a tracked read-only stream that is matched by reference, and removes its entry from
     * FStreamList. A writable stream, or one that is not tracked, is left alone, and a null
     * argument does nothing.
     */
    protected void closeStream(TElStream Stream)
    {
        TElOfficeZipStreamInfo StreamInfo = null;
        int i = 0;
        if (Stream != null)
        {
            for (i = 0;i <= FStreamList.getCount() - 1;i ++ )
            {
                if (((TElOfficeZipStreamInfo)(FStreamList.getItem(i))).getStream() == Stream)
                {
                    StreamInfo = (TElOfficeZipStreamInfo)(FStreamList.getItem(i));
                    // Writable streams are kept until the package is flushed or closed
                    if (!((Boolean)(StreamInfo.getIsReadOnly())).booleanValue())
                    return;
                    StreamInfo.setStream(null);;
                    doCloseTemporaryStream(Stream, StreamInfo.getFreeOnClose());
                    FStreamList.removeAt(i);;
                    {
                        Object[] holder = new Object[1];
                        holder[0] = StreamInfo;
                        SBUtils.freeAndNil(holder);
                        StreamInfo = (TElOfficeZipStreamInfo)(holder[0]);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Same as the stream overload, except that the entry is matched by path. Only the first entry
     * with that path is considered, and it is released only if it is read-only.
     */
    protected void closeStream(String Path)
    {
        TElOfficeZipStreamInfo StreamInfo = null;
        int i = 0;
        for (i = 0;i <= FStreamList.getCount() - 1;i ++ )
        {
            if (system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo)(FStreamList.getItem(i))).getPath(), Path) == 0)
            {
                StreamInfo = (TElOfficeZipStreamInfo)(FStreamList.getItem(i));
                // Writable streams are kept until the package is flushed or closed
                if (!((Boolean)(StreamInfo.getIsReadOnly())).booleanValue())
                return;
                doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
                StreamInfo.setStream(null);;
                FStreamList.removeAt(i);;
                {
                    Object[] holder = new Object[1];
                    holder[0] = StreamInfo;
                    SBUtils.freeAndNil(holder);
                    StreamInfo = (TElOfficeZipStreamInfo)(holder[0]);
                }
                return;
            }
        }
    }

    /**
     * Drops any tracked stream for Path, whether it is writable or not. The path is recorded as
     * deleted only when the archive actually contains it, so a part that was created but never
     * flushed simply disappears. A repeated delete does not add the path twice. A read-only
     * package throws.
     */
    protected void deleteStream(String Path)
    {
        TElOfficeZipStreamInfo StreamInfo = null;
        TElZipArchiveDirectoryEntry ArcEntry = null;
        int i = 0;
        if (!((Boolean)(super.FIsReadOnly)).booleanValue())
        {
            for (i = 0;i <= FStreamList.getCount() - 1;i ++ )
            {
                if (system.fpc_unicodestr_compare_equal(((TElOfficeZipStreamInfo)(FStreamList.getItem(i))).getPath(), Path) == 0)
                {
                    StreamInfo = (TElOfficeZipStreamInfo)(FStreamList.getItem(i));
                    doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
                    StreamInfo.setStream(null);;
                    FStreamList.removeAt(i);;
                    {
                        Object[] holder = new Object[1];
                        holder[0] = StreamInfo;
                        SBUtils.freeAndNil(holder);
                        StreamInfo = (TElOfficeZipStreamInfo)(holder[0]);
                    }
                    break;
                }
            }
            if (FDeletedPathes.indexOf(Path) < 0)
            {
                ArcEntry = FZipReader.getDirectory().entryWithPath(Path);
                if (ArcEntry != null)
                FDeletedPathes.add(Path);;
            }
        }
        else
        throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_PART_STREAM_DELETE_FAILED_READONLY, "Failed to delete part stream (package is read-only)");
    }

    /**
     * Turns a part URI into an archive path by normalising the slashes and removing one leading
     * slash or backslash (character 47 or 92). For example, "/word/document.xml" becomes
     * "word/document.xml". The stringRemove call removes the first character, since its index is
     * 1-based.
     */
    protected String getPathFromURI(String URI)
    {
        String result = "";
        result = SBStrUtils.pathNormalizeSlashes(URI);
        if (((result == null ? 0 : result.length()) > 0) && ((result.charAt(0) == (char)(92)) || (result.charAt(0) == (char)(47))))
        result = SBStrUtils.stringRemove(result, 1, 1);
        return result;
    }

    /**
     * Builds the path of the relationships part for a part: a file named after the part with
     * ".rels" appended, inside a "_rels" folder next to it. For example, "word/document.xml" gives
     * "word/_rels/document.xml.rels". An empty last component, as with the root, gives
     * "_rels/.rels".
     */
    protected String getRelationshipsPath(String PartPath)
    {
        String result = "";
        result = SBStrUtils.pathLastComponent(PartPath);
        if ((result == null ? 0 : result.length()) != 0)
        result = SBStrUtils.pathConcatenate(SBStrUtils.pathConcatenate(SBStrUtils.pathCutLastComponent(PartPath), "_rels"), result + ".rels");
        else
        result = "_rels" + "/" + ".rels";
        return result;
    }

    /**
     * After the base class has read the package information, the compression level of the
     * [Content_Types].xml entry is copied, so a rebuilt archive keeps the original level. The
     * default of 6 applies when that entry is missing.
     */
    protected void extractPackageInfo()
    {
        TElZipArchiveDirectoryEntry ArcEntry = null;
        super.extractPackageInfo();
        ArcEntry = FZipReader.getDirectory().entryWithName("[Content_Types].xml");
        if (ArcEntry == null)
        FCompressionLevel = 6;
        else
        FCompressionLevel = ArcEntry.getCompressionLevel();;
    }

    /**
     * Fills FParts by walking the archive directory recursively from its root.
     */
    protected void readParts()
    {
        TSBOfficePackageReadPartsVars nested = new TSBOfficePackageReadPartsVars();
        nested.self = this;
        enumerateEntries(nested, nested.self.FZipReader.getDirectory());
    }

    /**
     * Registers one package part for each archive entry that has a content type, recursing into
     * folders that are not parts themselves. Entries whose name starts with '[' (character 91) are
     * skipped. A folder counts as a single interleaved part only when its numbered pieces end in a
     * final piece, and k carries the piece count (0 for a plain file) into the part. Relationship
     * parts are not added to FParts. A second part with the same normalised URI throws.
     */
    public static final void enumerateEntries(TSBOfficePackageReadPartsVars vars, TElZipArchiveDirectoryEntry DirEntry)
    {
        TSBBoolean Found = new TSBBoolean();
        String lastComponent = "";
        String URI = "";
        String ContentType = "";
        TElZipArchiveDirectoryEntry ArcEntry = null;
        TElZipArchiveDirectoryEntry PieceEntry = null;
        TElOfficePackagePart Part = null;
        int i = 0;
        int k = 0;
        try
        {
            TSBBoolean.assign(false).fpcDeepCopy(Found);;
            for (i = 0;i <= ((TElArchiveDirectoryEntry)(DirEntry)).getEntriesCount() - 1;i ++ )
            {
                ArcEntry = DirEntry.getEntry(i);
                lastComponent = SBStrUtils.pathLastComponent(ArcEntry.getPath());
                // Names starting with '[' (such as [Content_Types].xml) are not parts
                if (((lastComponent == null ? 0 : lastComponent.length()) <= 0) || (lastComponent.charAt(0) != (char)(91)))
                {
                    URI = SBOfficeXMLCore.normalizePartURI(SBOfficeXMLCore.convertPartIRIToURI(ArcEntry.getPath()));
                    // getContentType reports through Found whether the URI has any content type at
                    // all. A file without one is skipped, and a folder without one is only
                    // searched for parts inside it.
                    ContentType = vars.self.getContentType(URI, Found);
                    if (!TSBBoolean.assign(Found))
                    {
                        if (((Boolean)(((TElZipArchiveDirectoryEntry)(ArcEntry)).getIsDirectory())).booleanValue())
                        enumerateEntries(vars, ArcEntry);;
                        continue;
                    }
                    k = 0;
                    if (((Boolean)(((TElZipArchiveDirectoryEntry)(ArcEntry)).getIsDirectory())).booleanValue())
                    {
                        // A folder is an interleaved part only if it holds the pieces and a final piece
                        for (PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(k, false, true)); (PieceEntry != null) && !((Boolean)(((TElZipArchiveDirectoryEntry)(PieceEntry)).getIsDirectory())).booleanValue(); PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(k, false, true)))
                        {
                            k ++ ;
                        }
                        PieceEntry = ArcEntry.entryWithPath(SBOfficeXMLCore.formatLogicalItemSuffixName(k, true, true));
                        if ((PieceEntry == null) || ((Boolean)(((TElZipArchiveDirectoryEntry)(PieceEntry)).getIsDirectory())).booleanValue())
                        {
                            // A folder that has a content type but does not form a complete
                            // interleaved part is treated as an ordinary folder and searched for
                            // parts.
                            enumerateEntries(vars, ArcEntry);
                            continue;
                        }
                    }
                    // Relationship parts are handled by the relationship objects, so they are
                    // never registered as parts.
                    if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-package.relationships+xml") != 0)
                    {
                        if (vars.self.getPart(URI) != null)
                        throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_DUPLICATE_PART, "Duplicate part (%s)", URI);
                        Part = new TElOfficePackagePart(vars.self, ArcEntry.getPath(), URI, ContentType, k);;
                        vars.self.FParts.add(Part);;
                    }
                }
            }
        }
        finally
        {
            {
                // Each local string is released in the finally block, so this also happens when a
                // duplicate part throws.
                String[] holder = new String[1];
                system.fpc_initialize_array_unicodestring(holder, 0);
                String[] tmp = holder;
                tmp[0] = lastComponent;
                SBUtils.releaseString(tmp);
                lastComponent = tmp[0];
            }
            {
                String[] holder = new String[1];
                system.fpc_initialize_array_unicodestring(holder, 0);
                String[] tmp = holder;
                tmp[0] = URI;
                SBUtils.releaseString(tmp);
                URI = tmp[0];
            }
            {
                String[] holder = new String[1];
                system.fpc_initialize_array_unicodestring(holder, 0);
                String[] tmp = holder;
                tmp[0] = ContentType;
                SBUtils.releaseString(tmp);
                ContentType = tmp[0];
            }
        }
    }

    /**
     * Leaves the package closed, with its own empty ZIP reader, no stream and compression level 6.
     */
    public  TElOfficeZipPackage()
    {
        super();
        FZipReader = new TElZipReader(null);
        FStreamList = new ArrayList();
        FDeletedPathes = new TElStringList();
        FStream = null;
        FStreamOffset = 0L;
        FOwnStream = false;
        FCompressionLevel = 6;
        FZipPackageStream = null;
        TSBBoolean.assign(false).fpcDeepCopy(FOwnZipPackageStream);;
    }

    /**
     * Closes the package first if it is open, so that tracked streams and an owned FStream are
     * released before the lists and the reader are freed.
     */
    public void Destroy()
    {
        if (super.FOpened)
        close();;
        {
            Object[] holder = new Object[1];
            holder[0] = FDeletedPathes;
            SBUtils.freeAndNil(holder);
            FDeletedPathes = (TElStringList)(holder[0]);
        }
        {
            Object[] holder = new Object[1];
            holder[0] = FStreamList;
            SBUtils.freeAndNil(holder);
            FStreamList = (ArrayList)(holder[0]);
        }
        {
            Object[] holder = new Object[1];
            holder[0] = FZipReader;
            SBUtils.freeAndNil(holder);
            FZipReader = (TElZipReader)(holder[0]);
        }
        super.Destroy();
    }

    public final void open(TElStream Stream)
    {
        open(Stream, false, false);
    }

    public final void open(TElStream Stream,
                boolean OwnStream)
    {
        open(Stream, OwnStream, false);
    }

    /**
     * Closes any previous package, then reads the archive that starts at the stream's current
     * position. FOpened is set before reading, so close can undo a partial open. When reading
     * fails, the package is closed and the error is rethrown.
     */
    public final void open(TElStream Stream,
                boolean OwnStream,
                boolean ReadOnly)
    {
        close();
        FStream = Stream;
        FStreamOffset = Stream.getPosition();
        FOwnStream = OwnStream;
        super.FIsReadOnly = (ReadOnly);
        super.FOpened = (true);
        try
        {
            FZipReader.open(FStream);
            extractPackageInfo();
        }
        catch (java.lang.Throwable e)
        {
            close();
            throw e;
        }
    }

    /**
     * Like the other open overload, but it adopts an existing reader in place of the package's own
     * and takes the archive offset as a parameter. This overload does not call FZipReader.open, so
     * the supplied reader must already have read the archive directory. The package then owns the
     * reader, and Destroy frees it.
     */
    public final void open(TElStream Stream,
                long StreamOffset,
                boolean OwnStream,
                boolean ReadOnly,
                TElZipReader ZipReader)
    {
        close();
        {
            Object[] holder = new Object[1];
            holder[0] = FZipReader;
            SBUtils.freeAndNil(holder);
            FZipReader = (TElZipReader)(holder[0]);
        }
        FZipReader = ZipReader;;
        FStream = Stream;
        FStreamOffset = StreamOffset;
        FOwnStream = OwnStream;
        super.FIsReadOnly = (ReadOnly);
        super.FOpened = (true);
        try
        {
            extractPackageInfo();
        }
        catch (java.lang.Throwable e)
        {
            close();
            throw e;
        }
    }

    /**
     * Writes the pending changes back into FStream. Nothing happens for a read-only package, or
     * when getZipPackageStream returns FStream itself because nothing changed. Otherwise the new
     * archive replaces the bytes from FStreamOffset onward, and FStream is truncated to its end.
     * The reader is closed first because its source is being overwritten, and it is reopened
     * afterwards on the new content.
     */
    public void flush()
    {
        TElOfficeZipStreamInfo StreamInfo = null;
        TElStream TmpStream = null;
        int i = 0;
        if (!((Boolean)(getIsReadOnly())).booleanValue())
        {
            TmpStream = getZipPackageStream();
            if (FStream != TmpStream)
            {
                FZipReader.close();
                try
                {
                    // The copy starts at the package offset, and setLength truncates whatever
                    // remained of a longer archive.
                    FStream.setPosition(FStreamOffset);;
                    SBStreams.copyStream(TmpStream, FStream, 0, TmpStream.getLength(), true);
                    FStream.setLength(FStream.getPosition());;
                }
                finally
                {
                    closeZipPackageStream();
                }
                // Every tracked stream is released, including writable ones, because all of their
                // data is now in FStream. Later reads extract fresh copies from the rewritten
                // archive.
                for (i = 0;i <= FStreamList.getCount() - 1;i ++ )
                {
                    StreamInfo = (TElOfficeZipStreamInfo)(FStreamList.getItem(i));
                    doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
                    StreamInfo.setStream(null);;
                    {
                        Object[] holder = new Object[1];
                        holder[0] = StreamInfo;
                        SBUtils.freeAndNil(holder);
                        StreamInfo = (TElOfficeZipStreamInfo)(holder[0]);
                    }
                }
                ((java.util.ArrayList)(FStreamList)).clear();;
                FDeletedPathes.clear();;
                FStream.setPosition(FStreamOffset);;
                FZipReader.open(FStream);
            }
        }
    }

    /**
     * Shuts the package down and returns it to its initial state. Every tracked part stream and
     * the cached package stream are released, the reader is closed, and FStream is freed only when
     * it is owned. A second call while the package is closed does nothing.
     */
    public void close()
    {
        TElOfficeZipStreamInfo StreamInfo = null;
        int i = 0;
        if (super.FOpened)
        {
            super.close();
            for (i = 0;i <= FStreamList.getCount() - 1;i ++ )
            {
                StreamInfo = (TElOfficeZipStreamInfo)(FStreamList.getItem(i));
                // The slot is cleared before its info is freed. The whole list is then emptied
                // once the loop ends.
                FStreamList.setItem(i, null);;
                doCloseTemporaryStream(StreamInfo.getStream(), StreamInfo.getFreeOnClose());
                StreamInfo.setStream(null);;
                {
                    Object[] holder = new Object[1];
                    holder[0] = StreamInfo;
                    SBUtils.freeAndNil(holder);
                    StreamInfo = (TElOfficeZipStreamInfo)(holder[0]);
                }
            }
            ((java.util.ArrayList)(FStreamList)).clear();;
            FDeletedPathes.clear();;
            closeZipPackageStream();
            FZipReader.close();
            if (!FOwnStream)
            FStream = null;
            else
            {
                Object[] holder = new Object[1];
                holder[0] = FStream;
                SBUtils.freeAndNil(holder);
                FStream = (TElStream)(holder[0]);
            }
            FStreamOffset = 0;;
            FOwnStream = false;;
            FCompressionLevel = 6;;
        }
    }

    /**
     * Returns the archive that represents the current package state, and caches it in
     * FZipPackageStream. An unmodified package returns FStream positioned at its offset. Anything
     * else is rebuilt into a temporary stream. The package counts as modified when the content
     * types, the package relationships, the core properties or any part's relationships are
     * modified, or when there is a deletion or a writable tracked stream.
     */
    public TElStream getZipPackageStream()
    {
        TSBOfficePackageGetZipPackageStreamVars nested = new TSBOfficePackageGetZipPackageStreamVars();
        String relsPath = "";
        TElStream result = null;
        TElZipWriter ZipWriter = null;
        int i = 0;
        boolean Modified = false;
        nested.self = this;
        if (nested.self.FZipPackageStream == null)
        {
            if (((Boolean)(((TElOfficeOpenXMLElement)(getContentTypes())).getIsModified())).booleanValue() || ((Boolean)(((TElOfficeOpenXMLElement)(getRelationships())).getIsModified())).booleanValue() || ((Boolean)(((TElOfficeOpenXMLElement)(getCoreProperties())).getIsModified())).booleanValue() || (nested.self.FDeletedPathes.getCount() > 0))
            Modified = true;;
            if (!Modified)
            {
                for (i = 0;i <= nested.self.FStreamList.getCount() - 1;i ++ )
                {
                    if (!((Boolean)(((TElOfficeZipStreamInfo)(nested.self.FStreamList.getItem(i))).getIsReadOnly())).booleanValue())
                    {
                        Modified = true;
                        break;
                    }
                }
            }
            if (!Modified)
            {
                for (i = 0;i <= nested.self.FParts.getCount() - 1;i ++ )
                {
                    if ((((TElOfficePackagePart)(nested.self.FParts.getItem(i))).FRelationships != null) && ((Boolean)(((TElOfficeOpenXMLElement)(((TElOfficePackagePart)(nested.self.FParts.getItem(i))).FRelationships)).getIsModified())).booleanValue())
                    {
                        Modified = true;
                        break;
                    }
                }
            }
            if (!Modified)
            {
                // Nothing changed: the original stream is the package stream
                nested.self.FStream.setPosition(nested.self.FStreamOffset);;
                result = nested.self.FStream;
            }
            else
            {
                // Before any entry is written, the core properties, the relationships, the package
                // relationships and the content types are flushed in this order.
                nested.self.flushCoreProperties();;
                nested.self.flushRelationships();;
                nested.self.flushPackageRelationships();;
                nested.self.flushContentTypes();;
                TElOfficePackage teop = nested.self;
                long position = nested.self.FStream.getPosition();
                // The temporary stream is sized at twice the archive data after the current
                // position, plus 4096 bytes. For example, a length of 10000 at position 2000 gives
                // (8000 << 1) + 4096 = 20096.
                long l = ((nested.self.FStream.getLength() - position << 1) + 4096);
                TElStream[] streams = new TElStream[1];
                streams[0] = nested.self.FZipPackageStream;
                teop.doCreateTemporaryStream(l, streams, nested.self.FOwnZipPackageStream);
                nested.self.FZipPackageStream = streams[0];
                ZipWriter = new TElZipWriter(null);
                try
                {
                    ZipWriter.createArchive();;
                    // Method 8 is the ZIP format's Deflate method.
                    ZipWriter.setCompressionAlgorithm(8);;
                    ZipWriter.setCompressionLevel(nested.self.FCompressionLevel);;
                    // Each part is preceded by its relationships part when one exists, and deleted
                    // paths are skipped. The getStream call used for this check also extracts the
                    // relationships part into FStreamList as a side effect.
                    for (i = 0;i <= nested.self.FParts.getCount() - 1;i ++ )
                    {
                        relsPath = nested.self.getRelationshipsPath(((TElOfficePackagePart)(nested.self.FParts.getItem(i))).FPath);
                        if ((nested.self.FDeletedPathes.indexOf(relsPath) < 0) && (nested.self.getStream(relsPath) != null))
                        setupZipEntry(nested, ZipWriter.getDirectory().addEntry(relsPath));;
                        if (nested.self.FDeletedPathes.indexOf(((TElOfficePackagePart)(nested.self.FParts.getItem(i))).FPath) < 0)
                        setupZipEntry(nested, ZipWriter.getDirectory().addEntry(((TElOfficePackagePart)(nested.self.FParts.getItem(i))).FPath));;
                    }
                    // The package-level relationships and [Content_Types].xml are added after all
                    // the parts. The content types entry is written even when no stream for it is
                    // found.
                    relsPath = nested.self.getRelationshipsPath("");
                    if (nested.self.getStream(relsPath) != null)
                    setupZipEntry(nested, ZipWriter.getDirectory().addEntry(relsPath));;
                    setupZipEntry(nested, ZipWriter.getDirectory().addEntry("[Content_Types].xml"));
                    TElOfficeZipPackage teozp = nested.self;
                    Class[] cs = new Class[2];
                    Class[] csRef = cs;
                    csRef[0] = TObject.class;
                    csRef[1] = TElZipArchiveDirectoryEntry.class;
                    // These events bind handleCompressionStreamNeeded and
                    // handleCompressionFinished by name, so during compress every entry's data is
                    // fetched, and then released, through this package's stream tracking.
                    ZipWriter.setOnCompressionStreamNeeded((TSBZipCompressionStreamNeededEvent)(new TSBZipCompressionStreamNeededEvent(teozp, "handleCompressionStreamNeeded", cs)));;
                    TElOfficeZipPackage teozp1 = nested.self;
                    Class[] cs2 = new Class[2];
                    Class[] cs2Ref = cs2;
                    cs2Ref[0] = TObject.class;
                    cs2Ref[1] = TElZipArchiveDirectoryEntry.class;
                    ZipWriter.setOnCompressionFinished((TSBZipCompressionFinishedEvent)(new TSBZipCompressionFinishedEvent(teozp1, "handleCompressionFinished", cs2)));;
                    nested.self.FZipPackageStream.setPosition(0);;
                    ZipWriter.compress(nested.self.FZipPackageStream);
                    // The stream is truncated to the written size, which drops any unused space
                    // left from the size estimate.
                    nested.self.FZipPackageStream.setLength(nested.self.FZipPackageStream.getPosition());;
                }
                finally
                {
                    {
                        Object[] holder = new Object[1];
                        holder[0] = ZipWriter;
                        SBUtils.freeAndNil(holder);
                        ZipWriter = (TElZipWriter)(holder[0]);
                    }
                    {
                        String[] holder = new String[1];
                        system.fpc_initialize_array_unicodestring(holder, 0);
                        String[] tmp = holder;
                        tmp[0] = relsPath;
                        SBUtils.releaseString(tmp);
                        relsPath = tmp[0];
                    }
                }
                nested.self.FZipPackageStream.setPosition(0);;
                result = nested.self.FZipPackageStream;
            }
        }
        else
        result = nested.self.FZipPackageStream;;
        return result;
    }

    /**
     * Applies Deflate and the package's compression level to one entry that has been added to the
     * writer.
     */
    public static final void setupZipEntry(TSBOfficePackageGetZipPackageStreamVars vars, TElZipArchiveDirectoryEntry ZipEntry)
    {
        ZipEntry.setCompressionMethod(8);;
        ZipEntry.setCompressionLevel(vars.self.FCompressionLevel);;
    }

    /**
     * Releases the cached rebuilt archive, and frees it only if doCreateTemporaryStream marked it
     * as owned. The field is cleared even when closing throws, so the next getZipPackageStream
     * call builds a new archive.
     */
    public void closeZipPackageStream()
    {
        if (FZipPackageStream != null)
        {
            try
            {
                doCloseTemporaryStream(FZipPackageStream, TSBBoolean.assign(FOwnZipPackageStream));
            }
            finally
            {
                FZipPackageStream = null;;
            }
        }
    }

    public int getCompressionLevel()
    {
        return FCompressionLevel;
    }

    /**
     * The value is used for the next rebuild. Opening a package replaces it with the level read
     * from the archive, and close resets it to 6.
     */
    public void setCompressionLevel(int value)
    {
        FCompressionLevel = value;;
    }

    /**
     * Returns the reader the package currently uses. It may be the one passed to the five-argument
     * open.
     */
    public TElZipReader getZipReader()
    {
        return FZipReader;
    }

    /**
     * Factory that create reaches by name through a class reference.
     */
    public static TElOfficeZipPackage create__fpcvirtualclassmethod__(Class c)
    {
        TElOfficeZipPackage result = null;
        result = new TElOfficeZipPackage();;
        return result;
    }

    /**
     * Looks up create__fpcvirtualclassmethod__ by name through the class c and calls it through
     * VirtualCreateProcVar. The package returned is therefore whatever that method yields for c.
     */
    public static TElOfficeZipPackage create(Class c)
    {
        VirtualCreateProcVar pv = new VirtualCreateProcVar();
        TElOfficeZipPackage result = null;
        Class[] cs = new Class[1];
        cs[0] = Class.class;
        ((VirtualCreateProcVar)(new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", cs))).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    /**
     * Wraps a method that is looked up by name, so that it can be called as a function returning
     * TElOfficeZipPackage.
     */
    private static final class VirtualCreateProcVar extends FpcBaseProcVarType
    {
        public  VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public  VirtualCreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public  VirtualCreateProcVar()
        {
            super();
        }

        /**
         * Calls the bound method without arguments and casts its result to TElOfficeZipPackage.
         */
        public final TElOfficeZipPackage invoke()
        {
            TElOfficeZipPackage result = null;
            Object[] os = new Object[0];
            result = ((TElOfficeZipPackage)(invokeObjectFunc(os)));
            return result;
        }

    }

}
