/*
 * Models an OpenXML package as a list of parts plus the package-level relationships, the content
 * types table and the core properties. Subclasses supply the storage through the abstract stream
 * and path methods. extractPackageInfo loads everything in a fixed order: root relationships,
 * content types, parts, then core properties. Core properties come last because finding them needs
 * both the relationships and the part list. Writing goes the other way: the flush methods turn
 * each modified XML element into a document and write it to its stream through flushXMLElement.
 * close flushes, then frees every part and empties the shared tables.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * <p>Abstract class that represents an OpenXML package.</p>
 */
public abstract class TElOfficePackage extends TObject
{
    
    /**
     * A subclass fills FParts here; extractPackageInfo calls it after relationships and content
     * types are loaded and before readCoreProperties searches FParts.
     */
    protected abstract void readParts();
    
    /**
     * flushXMLElement passes 65536 as ExpectedSize, and the two-argument createPart passes -1.
     */
    protected abstract TElStream createStream(final String Path, final long ExpectedSize);
    /**
     * Shorthand that passes Create as true; readContentTypes and readRelationships still treat a
     * null result as a missing stream.
     */
    protected final TElStream getStream(final String Path)
    {
        return getStream(Path, true);
    }
    /**
     * flushXMLElement calls this with Create false and falls back to createStream when it returns
     * null.
     */
    protected abstract TElStream getStream(final String Path, final boolean Create);
    protected abstract void deleteStream(final String Path);
    protected abstract void closeStream(final TElStream Stream);
    protected abstract void closeStream(final String Path);
    
    protected abstract String getPathFromURI(final String URI);
    protected abstract String getRelationshipsPath(final String PartPath);
    
    /**
     * Writes the content types only when they are marked modified, then clears the flag so a
     * repeated flush writes nothing.
     */
    protected final void flushContentTypes()
    {
        if (((TElOfficeOpenXMLElement)FContentTypes).getIsModified())
        {
            flushXMLElement(FContentTypes, "[Content_Types].xml");
            ((TElOfficeOpenXMLElement)FContentTypes).setIsModified(false);
        }
    }
    
    /**
     * Writes the package-level relationships, whose path comes from getRelationshipsPath with an
     * empty part path; an empty list deletes the stream instead of writing an empty element.
     */
    protected final void flushPackageRelationships()
    {
        String Path = "";
        
        if (((TElOfficeOpenXMLElement)FRelationships).getIsModified())
        {
            Path = getRelationshipsPath("");
            if (FRelationships.getCount() <= 0)
                deleteStream(Path);
            else
                flushXMLElement(FRelationships, Path);
            ((TElOfficeOpenXMLElement)FRelationships).setIsModified(false);
            // Strings are cleared through a one-element array, the by-reference convention used
            // throughout this class.
            String[] RefParam1 = {Path};
            SBUtils.releaseString(RefParam1);
            Path = RefParam1[0];
        }
    }
    
    /**
     * Walks every part and writes only relationship sets that exist and are modified; a part whose
     * FRelationships field is still null is skipped without calling the getter.
     */
    protected final void flushRelationships()
    {
        String Path = "";
        
        int Intermediate1;
        int i = 0;
        Intermediate1 = FParts.getCount()-1;
        for (i = 0; i <= Intermediate1; i++)
        {
            if (((TElOfficePackagePart)FParts.getItem(i)).FRelationships != null)
            {
                if (((TElOfficeOpenXMLElement)((TElOfficePackagePart)FParts.getItem(i)).getRelationships()).getIsModified())
                {
                    Path = getRelationshipsPath(((TElOfficePackagePart)FParts.getItem(i)).FPath);
                    // An emptied set removes its stream; a non-empty one is written and its
                    // relationship URI is registered with the relationships content type through
                    // setContentType.
                    if (((TElOfficePackagePart)FParts.getItem(i)).getRelationships().getCount() <= 0)
                        deleteStream(Path);
                    else
                    {
                        flushXMLElement(((TElOfficePackagePart)FParts.getItem(i)).getRelationships(), Path);
                        setContentType(SBOfficeXMLCore.getRelationshipURI(((TElOfficePackagePart)FParts.getItem(i)).getURI()), "application/vnd.openxmlformats-package.relationships+xml");
                    }
                    
                    ((TElOfficeOpenXMLElement)((TElOfficePackagePart)FParts.getItem(i)).getRelationships()).setIsModified(false);
                }
                
            }
            
        }
        String[] RefParam1 = {Path};
        SBUtils.releaseString(RefParam1);
        Path = RefParam1[0];
    }
    
    /**
     * Serialises Element into a new DOM document and writes it to the stream at Path, reusing an
     * existing stream or creating one with an expected size of 65536.
     */
    protected final void flushXMLElement(final TElXMLCustomElement Element, final String Path)
    {
        TElStream Stream = null;
        TElXMLDOMDocument Doc = null;
        
        Doc = new TElXMLDOMDocument();
        try
        {
            Doc.appendChild(Element.saveToXML(Doc));
            Stream = getStream(Path, false);
            if (Stream == null)
                Stream = createStream(Path, 65536);
            
            try
            {
                Doc.saveToStream(Stream);
                // Truncates at the write position so a reused stream keeps no tail of older,
                // longer content: 1000 old bytes overwritten by 800 new ones leave a length of
                // 800.
                Stream.setLength(Stream.getPosition());
            }
            finally
            {
                // The stream is closed even if saving fails, and the outer finally frees Doc in
                // either case.
                closeStream(Stream);
            }
            
        }
        finally
        {
            Object[] RefParam1 = {Doc};
            SBUtils.freeAndNil(RefParam1);
            Doc = (TElXMLDOMDocument)RefParam1[0];
        }
        
    }
    
    /**
     * Same lookup as the two-argument form with the Found flag discarded, so an unknown part
     * yields an empty string.
     */
    protected final String getContentType(final String URI)
    {
        String Result = "";
        TSBBoolean Found = new TSBBoolean();
        TSBBoolean.assign(false).fpcDeepCopy(Found);
        Result = getContentType(URI, Found);
        return Result;
    }
    
    /**
     * Resolves a content type the OpenXML way: an override naming the part wins, otherwise the
     * default for the URI's extension applies.
     */
    protected final String getContentType(final String URI, final TSBBoolean /* out  */ Found)
    {
        String Result = "";
        String Ext = "";
        int i = 0;
        TSBBoolean.assign(false).fpcDeepCopy(Found);
        
        int Intermediate1;
        Intermediate1 = FContentTypes.getOverrides().getCount()-1;
        // Each override part name is turned from IRI to URI and normalised before comparison,
        // while the caller's URI is compared as passed; the first match returns at once.
        for (i = 0; i <= Intermediate1; i++)
            if (SBOfficeXMLCore.comparePartURI(SBOfficeXMLCore.normalizePartURI(SBOfficeXMLCore.convertPartIRIToURI(FContentTypes.getOverrides().getOverride(i).getPartName())), URI) == 0)
            {
                Result = FContentTypes.getOverrides().getOverride(i).getContentType();
                TSBBoolean.assign(true).fpcDeepCopy(Found);
                return Result;
            }
        
        // With no override and no extension, the loop below is skipped, leaving Result empty and
        // Found false.
        Ext = SBOfficeXMLCore.getPartURIExtension(URI);
        if ((Ext != null?Ext.length(): 0) != 0)
        {
            
            int Intermediate2;
            Intermediate2 = FContentTypes.getDefaults().getCount()-1;
            for (i = 0; i <= Intermediate2; i++)
                if (SBOfficeXMLCore.comparePartURI(SBOfficeXMLCore.convertPartIRIToURI(FContentTypes.getDefaults().getDefault(i).getExtension()), Ext) == 0)
                {
                    Result = FContentTypes.getDefaults().getDefault(i).getContentType();
                    TSBBoolean.assign(true).fpcDeepCopy(Found);
                    break;
                }
            String[] RefParam1 = {Ext};
            SBUtils.releaseString(RefParam1);
            Ext = RefParam1[0];
        }
        
        return Result;
    }
    
    /**
     * Registers ContentType for URI using a default entry where possible and an override only
     * where needed. Example: setting /a.xml to T1 adds a default xml→T1; then /b.xml to T2 adds an
     * override for /b.xml; then /c.xml to T1 adds nothing.
     */
    protected final void setContentType(final String URI, final String ContentType)
    {
        String Ext = "";
        int i = 0;
        boolean Found = false;
        TElOfficeOpenXMLDefault DefaultItem = null;
        TElOfficeOpenXMLOverride OverrideItem = null;
        Ext = SBOfficeXMLCore.getPartURIExtension(URI);
        try
        {
            if ((Ext != null?Ext.length(): 0) > 0)
            {
                Found = false;
                
                int Intermediate1;
                Intermediate1 = FContentTypes.getDefaults().getCount()-1;
                for (i = 0; i <= Intermediate1; i++)
                    if (SBOfficeXMLCore.comparePartURI(SBOfficeXMLCore.convertPartIRIToURI(FContentTypes.getDefaults().getDefault(i).getExtension()), Ext) == 0)
                    {
                        // A default with another content type exists, so an override is needed
                        if (system.fpc_unicodestr_compare_equal(ContentType, FContentTypes.getDefaults().getDefault(i).getContentType()) != 0)
                        {
                            Found = true;
                            break;
                        }
                        // The matching default already gives this content type, so neither a
                        // default nor an override is added.
                        return;
                    }
                // No default for this extension yet, so the first part with a given extension
                // defines the default instead of getting an override.
                if (!Found)
                {
                    DefaultItem = new TElOfficeOpenXMLDefault();
                    DefaultItem.setExtension(Ext);
                    DefaultItem.setContentType(ContentType);
                    FContentTypes.getDefaults().add(DefaultItem);
                    return;
                }
                
            }
            
            
            // Reached when the URI has no extension or its extension's default disagrees; an
            // existing override is updated in place, otherwise a new one is added with the URI
            // converted to IRI form.
            int Intermediate2;
            Intermediate2 = FContentTypes.getOverrides().getCount()-1;
            for (i = 0; i <= Intermediate2; i++)
                if (SBOfficeXMLCore.comparePartURI(SBOfficeXMLCore.normalizePartURI(SBOfficeXMLCore.convertPartIRIToURI(FContentTypes.getOverrides().getOverride(i).getPartName())), URI) == 0)
                {
                    FContentTypes.getOverrides().getOverride(i).setContentType(ContentType);
                    return;
                }
            OverrideItem = new TElOfficeOpenXMLOverride();
            OverrideItem.setPartName(SBOfficeXMLCore.convertPartURIToIRI(URI));
            OverrideItem.setContentType(ContentType);
            FContentTypes.getOverrides().add(OverrideItem);
        }
        finally
        {
            // Runs on every return path above, including the early returns.
            String[] RefParam1 = {Ext};
            SBUtils.releaseString(RefParam1);
            Ext = RefParam1[0];
        }
        
    }
    
    /**
     * Throws EElLicenseError before touching any stream unless the license includes ltOffice, then
     * loads the package in dependency order.
     */
    protected void extractPackageInfo()
    {
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        
        // Root relationships come first because readCoreProperties looks up the core-properties
        // relationship in FRelationships.
        readRelationships("/", FRelationships);
        readContentTypes();
        readParts();
        readCoreProperties();
    }
    
    /**
     * Unlike relationships, a missing content types stream is an error, raised as
     * EElOfficePackageError.
     */
    protected final void readContentTypes()
    {
        TElStream Stream = null;
        TElXMLDOMDocument Doc = null;
        
        Stream = getStream("[Content_Types].xml");
        if (Stream != null)
        {
            Doc = null;
            try
            {
                Doc = new TElXMLDOMDocument();
                try
                {
                    Doc.loadFromStream(Stream);
                    FContentTypes.loadFromXML(Doc.getDocumentElement());
                }
                finally
                {
                    Object[] RefParam1 = {Doc};
                    SBUtils.freeAndNil(RefParam1);
                    Doc = (TElXMLDOMDocument)RefParam1[0];
                    // The loaded element belongs to Doc, which is freed just above, so the
                    // reference to it is cleared.
                    FContentTypes.setXMLElement(null);
                }
                
            }
            finally
            {
                closeStream(Stream);
            }
            
            
        }
        else
            throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_CONTENT_TYPES_STREAM_NOT_FOUND, "Content Types stream not found");
    }
    
    /**
     * Rels is cleared first, so a part with no relationships stream ends up with an empty set
     * instead of stale entries.
     */
    protected final void readRelationships(final String PartPath, final TElOfficeOpenXMLRelationships Rels)
    {
        TElStream Stream = null;
        TElXMLDOMDocument Doc = null;
        
        Rels.clear();
        Stream = getStream(getRelationshipsPath(PartPath));
        if (Stream != null)
        {
            Doc = null;
            try
            {
                Doc = new TElXMLDOMDocument();
                try
                {
                    Doc.loadFromStream(Stream);
                    Rels.loadFromXML(Doc.getDocumentElement());
                }
                finally
                {
                    Object[] RefParam1 = {Doc};
                    SBUtils.freeAndNil(RefParam1);
                    Doc = (TElXMLDOMDocument)RefParam1[0];
                    Rels.setXMLElement(null);
                }
                
            }
            finally
            {
                closeStream(Stream);
            }
            
            
        }
    }
    
    /**
     * Finds the core properties part and loads it into FCoreProperties, recording the part in
     * FCorePropertiesPart for flushCoreProperties.
     */
    protected final void readCoreProperties()
    {
        TElStream Stream = null;
        TElXMLDOMDocument Doc = null;
        TElOfficeOpenXMLRelationship Rel = null;
        TElOfficePackagePart Part = null;
        int i = 0;
        String TargetURI = "";
        
        FCoreProperties.clear();
        Part = null;
        Rel = FRelationships.getRelationshipByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
        // The relationship is used only when its target mode has ordinal 0 and its target is
        // non-empty; the target is resolved against the root, and the part is kept only if its
        // content type is exactly the core-properties type.
        if (Rel != null)
            if (Rel.getTargetMode().fpcOrdinal() == 0)
                if ((Rel.getTarget() != null?Rel.getTarget().length(): 0) > 0)
                {
                    TargetURI = SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget());
                    Part = getPart(SBOfficeXMLCore.resolveRelativePartURI("/", TargetURI));
                    if (Part != null)
                        if (system.fpc_unicodestr_compare_equal(Part.getContentType(), "application/vnd.openxmlformats-package.core-properties+xml") != 0)
                            Part = null;
                    
                }
        
        // Fall back to the first part with the core properties content type
        if (Part == null)
        {
            
            int Intermediate2;
            Intermediate2 = FParts.getCount()-1;
            for (i = 0; i <= Intermediate2; i++)
                if (system.fpc_unicodestr_compare_equal(((TElOfficePackagePart)FParts.getItem(i)).getContentType(), "application/vnd.openxmlformats-package.core-properties+xml") == 0)
                {
                    Part = (TElOfficePackagePart)FParts.getItem(i);
                    break;
                }
        }
        
        if (Part != null)
        {
            Stream = Part.getStream();
            if (Stream != null)
            {
                Doc = null;
                try
                {
                    Doc = new TElXMLDOMDocument();
                    try
                    {
                        Doc.loadFromStream(Stream);
                        FCoreProperties.loadFromXML(Doc.getDocumentElement());
                    }
                    finally
                    {
                        Object[] RefParam1 = {Doc};
                        SBUtils.freeAndNil(RefParam1);
                        Doc = (TElXMLDOMDocument)RefParam1[0];
                        FCoreProperties.setXMLElement(null);
                    }
                    
                }
                finally
                {
                    Part.closeStream();
                }
                
                
                
                // Set only when the part's stream could be opened, so flushCoreProperties writes
                // nothing if loading never happened.
                FCorePropertiesPart = Part;
            }
            
        }
        
    }
    
    /**
     * Supplies a scratch stream: a handler assigned to OnCreateTemporaryStream may provide one and
     * decide FreeOnClose, copied out before the params object is freed.
     */
    protected final void doCreateTemporaryStream(long ExpectedSize, TElStream[] /* out  */ Stream, TSBBoolean FreeOnClose)
    {
        TElOfficeCreateTemporaryStreamEventParams Params = null;
        
        Stream[0] = null;
        TSBBoolean.assign(true).fpcDeepCopy(FreeOnClose);
        if (FOnCreateTemporaryStream.method.code != null)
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
                Object[] RefParam1 = {Params};
                SBUtils.freeAndNil(RefParam1);
                Params = (TElOfficeCreateTemporaryStreamEventParams)RefParam1[0];
            }
            
        }
        
        // With no handler, or a handler that left Stream null, a memory stream is used and is
        // always marked to be freed on close.
        if (Stream[0] == null)
        {
            Stream[0] = new TElMemoryStream();
            TSBBoolean.assign(true).fpcDeepCopy(FreeOnClose);
        }
        
    }
    
    /**
     * Counterpart of doCreateTemporaryStream: an owned stream is freed here, while a stream from
     * the create handler is handed to OnCloseTemporaryStream if one is assigned. Only the local
     * copy is set to null.
     */
    protected final void doCloseTemporaryStream(final TElStream Stream, final boolean FreeOnClose)
    {
        TElStream _Stream = Stream;
        if (!FreeOnClose)
        {
            if (FOnCloseTemporaryStream.method.code != null)
                FOnCloseTemporaryStream.invoke(this, _Stream);
        }
        else
        {
            {
                Object[] RefParam1 = {_Stream};
                SBUtils.freeAndNil(RefParam1);
                _Stream = (TElStream)RefParam1[0];
            }
        }
        
    }
    
    TSBOfficeCloseTemporaryStreamEvent FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
    TSBOfficeCreateTemporaryStreamEvent FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
    /**
     * Holds TElOfficePackagePart objects owned by the package; close and deletePart free them.
     */
    protected ArrayList FParts;
    /**
     * createPart and deletePart throw while this is true, and the constructor starts it as true.
     */
    protected boolean FIsReadOnly;
    /**
     * close and Destroy act only when this is true; close sets it back to false.
     */
    protected boolean FOpened;
    TElOfficeOpenXMLRelationships FRelationships;
    TElOfficeOpenXMLContentTypes FContentTypes;
    TElOfficeOpenXMLCoreProperties FCoreProperties;
    /**
     * A reference into FParts, not a separate owner; it is only cleared, never freed, on close and
     * Destroy.
     */
    TElOfficePackagePart FCorePropertiesPart;
    
    public final int getPartCount()
    {
        int Result = 0;
        Result = FParts.getCount();
        return Result;
    }
    
    /**
     * Valid indexes run from 0 to getPartCount()-1; anything else raises an index error carrying
     * the index.
     */
    public final TElOfficePackagePart getPartByIndex(final int Index)
    {
        TElOfficePackagePart Result = null;
        
        if ((Index < 0) || (FParts.getCount() <= Index))
            throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
        
        Result = (TElOfficePackagePart)FParts.getItem(Index);
        return Result;
    }
    
    /**
     * A new package starts closed and read-only with empty tables.
     */
    public TElOfficePackage()
    {
        FParts = new ArrayList();
        FRelationships = new TElOfficeOpenXMLRelationships();
        FContentTypes = new TElOfficeOpenXMLContentTypes();
        FCoreProperties = new TElOfficeOpenXMLCoreProperties();
        FCorePropertiesPart = null;
        FOpened = false;
        FIsReadOnly = true;
    }
    
    /**
     * Closes first so pending changes are flushed while the tables still exist, then frees them in
     * reverse order of creation.
     */
    public void Destroy()
    {
        if (FOpened)
            close();
        
        Object[] RefParam1 = {FCoreProperties};
        SBUtils.freeAndNil(RefParam1);
        FCoreProperties = (TElOfficeOpenXMLCoreProperties)RefParam1[0];
        Object[] RefParam2 = {FContentTypes};
        SBUtils.freeAndNil(RefParam2);
        FContentTypes = (TElOfficeOpenXMLContentTypes)RefParam2[0];
        Object[] RefParam3 = {FRelationships};
        SBUtils.freeAndNil(RefParam3);
        FRelationships = (TElOfficeOpenXMLRelationships)RefParam3[0];
        Object[] RefParam4 = {FParts};
        SBUtils.freeAndNil(RefParam4);
        FParts = (ArrayList)RefParam4[0];
        FCorePropertiesPart = null;
        super.Destroy();
    }
    
    /**
     * flush runs before FOpened is cleared and before any part is freed, so subclasses can still
     * write every part's data.
     */
    public void close()
    {
        int i = 0;
        
        if (FOpened)
        {
            flush();
            FOpened = false;
            
            int Intermediate1;
            Intermediate1 = FParts.getCount()-1;
            for (i = 0; i <= Intermediate1; i++)
            {
                ((TElOfficePackagePart)FParts.getItem(i)).Free();
                FParts.setItem(i, null);
            }
            FParts.clear();
            FRelationships.clear();
            FContentTypes.clear();
            FCoreProperties.clear();
            FCorePropertiesPart = null;
        }
        
    }
    
    public abstract void flush();
    
    /**
     * Writes to the stored core part's path only when properties are modified and such a part was
     * found on load.
     */
    public final void flushCoreProperties()
    {
        if (((TElOfficeOpenXMLElement)FCoreProperties).getIsModified() && FCorePropertiesPart != null)
            flushXMLElement(FCoreProperties, FCorePropertiesPart.FPath);
        
    }
    
    /**
     * Uses -1 as the expected stream size.
     */
    public final TElOfficePackagePart createPart(final String URI, final String ContentType)
    {
        TElOfficePackagePart Result = null;
        Result = createPart(URI, ContentType, -1L);
        return Result;
    }
    
    /**
     * Adds a part on a writable package: normalises the URI, rejects clashes, creates its stream,
     * registers its content type through setContentType, then appends the new part to FParts.
     */
    public final TElOfficePackagePart createPart(final String URI, final String ContentType, final long ExpectedStreamSize)
    {
        String Path = "";
        String URI1 = "";
        String FolderURI = "";
        TElOfficePackagePart Result = null;
        TElOfficePackagePart Part = null;
        int i = 0;
        
        if (FIsReadOnly)
            throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_PART_CREATE_FAILED_READONLY, "Failed to create part (package is read-only)");
        
        try
        {
            URI1 = SBOfficeXMLCore.normalizePartURI(URI);
            FolderURI = URI1+"/";
            
            // Reject the URI if it clashes with an existing part or lies on the path of one
            int Intermediate2;
            Intermediate2 = FParts.getCount()-1;
            for (i = 0; i <= Intermediate2; i++)
            {
                Part = (TElOfficePackagePart)FParts.getItem(i);
                // Three clashes are tested: same URI; the new URI is a folder of an existing one
                // (new /word vs existing /word/document.xml, whose first 6 characters equal
                // /word/); or an existing part is a folder of the new one (existing
                // /word/document.xml vs new /word/document.xml/x). stringSubstring counts from 1.
                if (((URI1 != null?URI1.length(): 0) == (Part.getURI() != null?Part.getURI().length(): 0)) && (SBOfficeXMLCore.comparePartURI(URI1, Part.getURI()) == 0) || (URI1 != null?URI1.length(): 0) < (Part.getURI() != null?Part.getURI().length(): 0) && SBOfficeXMLCore.comparePartURI(FolderURI, SBStrUtils.stringSubstring(Part.getURI(), 1, FolderURI.length())) == 0 || (URI1 != null?URI1.length(): 0) > (Part.getURI() != null?Part.getURI().length(): 0) && SBOfficeXMLCore.comparePartURI(Part.getURI()+"/", SBStrUtils.stringSubstring(URI1, 1, (Part.getURI() != null ? Part.getURI().length() : 0)+1)) == 0)
                    throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_PART_CREATE_FAILED_EXISTS, "Cannot create part (%s) the part {%s} already exists", URI1, ((TElOfficePackagePart)FParts.getItem(i)).getURI());
            }
            Path = getPathFromURI(URI1);
            createStream(Path, ExpectedStreamSize);
            setContentType(URI1, ContentType);
            Result = new TElOfficePackagePart(this, Path, URI1, ContentType, 0);
            FParts.add(Result);
        }
        finally
        {
            // The finally releases the local strings even when the clash check throws.
            String[] RefParam1 = {URI1};
            SBUtils.releaseString(RefParam1);
            URI1 = RefParam1[0];
            String[] RefParam2 = {Path};
            SBUtils.releaseString(RefParam2);
            Path = RefParam2[0];
        }
        
        return Result;
    }
    
    /**
     * Removes a part from a writable package: closes its stream, deletes its data and
     * relationships streams, then drops it from FParts and frees it.
     */
    public final void deletePart(final String URI)
    {
        TElOfficePackagePart Part = null;
        int i = 0;
        
        if (FIsReadOnly)
            throw new EElOfficePackageError(SBOfficeConstants.SB_OFFICE_ERROR_PART_DELETE_FAILED_READONLY, "Failed to delete part (package is read-only)");
        
        Part = getPart(URI);
        if (Part == null)
            throw new EElOfficePackageError(733699, "Failed to delete part (part %s not found)", URI);
        Part.closeStream();
        deleteStream(Part.FPath);
        deleteStream(getRelationshipsPath(Part.FPath));
        i = FParts.indexOf(Part);
        FParts.removeAt(i);
        Object[] RefParam1 = {Part};
        SBUtils.freeAndNil(RefParam1);
        Part = (TElOfficePackagePart)RefParam1[0];
    }
    
    /**
     * Linear search using comparePartURI; returns the first matching part, or null when none
     * matches.
     */
    public final TElOfficePackagePart getPart(final String URI)
    {
        TElOfficePackagePart Result = null;
        int i = 0;
        Result = null;
        
        int Intermediate1;
        Intermediate1 = FParts.getCount()-1;
        for (i = 0; i <= Intermediate1; i++)
            if (SBOfficeXMLCore.comparePartURI(((TElOfficePackagePart)FParts.getItem(i)).getURI(), URI) == 0)
            {
                Result = (TElOfficePackagePart)FParts.getItem(i);
                return Result;
            }
        return Result;
    }
    
    /**
     * Follows the package relationship returned by getRelationshipByType for RelType, accepting
     * only a target-mode ordinal of 0 and a non-empty target resolved against the root; otherwise
     * returns null.
     */
    public final TElOfficePackagePart getPackageRelatedPartByType(final String RelType)
    {
        TElOfficePackagePart Result = null;
        TElOfficeOpenXMLRelationship Rel = null;
        String TargetURI = "";
        
        Result = null;
        if (FRelationships != null)
        {
            Rel = FRelationships.getRelationshipByType(RelType);
            if (Rel != null)
                if (Rel.getTargetMode().fpcOrdinal() == 0)
                    if ((Rel.getTarget() != null?Rel.getTarget().length(): 0) != 0)
                    {
                        TargetURI = SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget());
                        Result = getPart(SBOfficeXMLCore.resolveRelativePartURI("/", TargetURI));
                    }
        }
        
        return Result;
    }
    
    /**
     * Like getPackageRelatedPartByType, but it reads the given part's relationships and resolves
     * the target against getPartURIPath of that part's URI instead of the root; a null Part yields
     * null.
     */
    public final TElOfficePackagePart getRelatedPartByType(final TElOfficePackagePart Part, final String RelType)
    {
        TElOfficePackagePart Result = null;
        TElOfficeOpenXMLRelationship Rel = null;
        String TargetURI = "";
        
        Result = null;
        if (Part != null)
        {
            Rel = Part.getRelationships().getRelationshipByType(RelType);
            if (Rel != null)
                if (Rel.getTargetMode().fpcOrdinal() == 0)
                    if ((Rel.getTarget() != null?Rel.getTarget().length(): 0) != 0)
                    {
                        TargetURI = SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget());
                        Result = getPart(SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()), TargetURI));
                    }
        }
        
        return Result;
    }
    
    public abstract TElStream getZipPackageStream();
    
    public abstract void closeZipPackageStream();
    
    /**
     * Flushes modified package relationships first, so the stream returned reflects the current
     * list, then opens it with Create true; pair it with closePackageRelationshipsStream.
     */
    public final TElStream getPackageRelationshipsStream()
    {
        TElStream Result = null;
        String Path = "";
        
        if (FRelationships != null)
            if (((TElOfficeOpenXMLElement)FRelationships).getIsModified())
            {
                Path = getRelationshipsPath("");
                if (FRelationships.getCount() <= 0)
                    deleteStream(Path);
                else
                    flushXMLElement(FRelationships, Path);
                ((TElOfficeOpenXMLElement)FRelationships).setIsModified(false);
            }
        
        Result = getStream(getRelationshipsPath(""));
        String[] RefParam1 = {Path};
        SBUtils.releaseString(RefParam1);
        Path = RefParam1[0];
        return Result;
    }
    
    public final void closePackageRelationshipsStream()
    {
        closeStream(getRelationshipsPath(""));
    }
    
    public boolean getIsReadOnly()
    {
        boolean Result = false;
        Result = FIsReadOnly;
        return Result;
    }
    
    public TElOfficeOpenXMLContentTypes getContentTypes()
    {
        TElOfficeOpenXMLContentTypes Result = null;
        Result = FContentTypes;
        return Result;
    }
    
    public TElOfficeOpenXMLCoreProperties getCoreProperties()
    {
        TElOfficeOpenXMLCoreProperties Result = null;
        Result = FCoreProperties;
        return Result;
    }
    
    public TElOfficeOpenXMLRelationships getRelationships()
    {
        TElOfficeOpenXMLRelationships Result = null;
        Result = FRelationships;
        return Result;
    }
    
    /**
     * Returns a deep copy, so changing the returned event does not change the stored handler.
     */
    public TSBOfficeCreateTemporaryStreamEvent getOnCreateTemporaryStream()
    {
        TSBOfficeCreateTemporaryStreamEvent Result = new TSBOfficeCreateTemporaryStreamEvent();
        FOnCreateTemporaryStream.fpcDeepCopy(Result);
        return Result;
    }
    
    /**
     * Copies Value into the stored handler, which doCreateTemporaryStream reads.
     */
    public void setOnCreateTemporaryStream(TSBOfficeCreateTemporaryStreamEvent Value)
    {
        Value.fpcDeepCopy(FOnCreateTemporaryStream);
    }
    
    public TSBOfficeCloseTemporaryStreamEvent getOnCloseTemporaryStream()
    {
        TSBOfficeCloseTemporaryStreamEvent Result = new TSBOfficeCloseTemporaryStreamEvent();
        FOnCloseTemporaryStream.fpcDeepCopy(Result);
        return Result;
    }
    
    /**
     * Copies Value into the stored handler that doCloseTemporaryStream calls for streams it does
     * not free.
     */
    public void setOnCloseTemporaryStream(TSBOfficeCloseTemporaryStreamEvent Value)
    {
        Value.fpcDeepCopy(FOnCloseTemporaryStream);
    }
    
    public static TElOfficePackage create__fpcvirtualclassmethod__(Class<? extends TElOfficePackage> ClassType)
    {
        TElOfficePackage Result = null;
        return Result;
    }
    
    public  static TElOfficePackage create(final Class<? extends TElOfficePackage> ClassType)
    {
        TElOfficePackage Result = null;
        CreateMethodProcVar Create = new CreateMethodProcVar();
        // Bind the class method by name so that the override of the given class is called
        new CreateMethodProcVar(ClassType, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(Create);
        Result = Create.invoke(); // No arguments
        
        return Result;
    }
    
    /**
     * Wraps a method bound by name through FpcBaseProcVarType and casts its object result to
     * TElOfficePackage.
     */
    private static final class CreateMethodProcVar extends FpcBaseProcVarType
    {
        public CreateMethodProcVar(Object Instance, String MethodName, Class[] ArgTypes)
        {
            super(Instance, MethodName, ArgTypes);
        }
        
        public CreateMethodProcVar()
        {
        }
        
        public final TElOfficePackage invoke()
        {
            TElOfficePackage Result = null;
            Result = (TElOfficePackage)invokeObjectFunc(new Object[0]);
            return Result;
        }
    }
    
}
