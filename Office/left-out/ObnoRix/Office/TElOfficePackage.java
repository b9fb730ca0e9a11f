/*
 * Serves as the common base for an Office Open XML package whose storage is reached only through
 * abstract stream, path and part-reading methods that each subclass supplies. extractPackageInfo
 * loads the package relationships, the content types, the parts and the core properties, in that
 * order, into fields shared by every other method. Edits to these objects are held in memory until
 * the flush methods serialize each modified object to its stream through flushXMLElement. close
 * flushes, frees every part and clears the shared state, and Destroy calls it first if the package
 * is still open.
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
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public abstract class TElOfficePackage extends TObject 
{
	
	
	/**
	 * Holds the default (by extension) and override (by part name) entries that getContentType
	 * looks up and setContentType edits; it is written back to "[Content_Types].xml" when
	 * modified.
	 */
	TElOfficeOpenXMLContentTypes FContentTypes;
	TElOfficeOpenXMLCoreProperties FCoreProperties;
	TElOfficeOpenXMLRelationships FRelationships;
	/**
	 * Points to the part that readCoreProperties loaded the core properties from, and is null when
	 * none was found; flushCoreProperties writes only when this is set.
	 */
	TElOfficePackagePart FCorePropertiesPart;
	/**
	 * Both handlers are held as copies; the setters copy the value in and the getters return a new
	 * copy, so the caller's object and the field never share state.
	 */
	TSBOfficeCloseTemporaryStreamEvent FOnCloseTemporaryStream;
	TSBOfficeCreateTemporaryStreamEvent FOnCreateTemporaryStream;
	/**
	 * Owns its parts: close and deletePart free them, so a part reference taken from here must not
	 * be used after either call.
	 */
	protected ArrayList FParts; // Array of TElOfficePackagePart
	/**
	 * Starts true in the constructor, so createPart and deletePart throw until something clears
	 * it.
	 */
	protected boolean FIsReadOnly;
	/**
	 * Gates close, so a second close (or Destroy after close) skips the flush and cleanup.
	 */
	protected boolean FOpened;
	
	public final int getPartCount() {
		int result = 0;
		result = FParts.getCount();
		return result;
	}
	
	/**
	 * Valid indexes run from 0 to getPartCount() - 1; for example, with 3 parts an index of 3 or
	 * -1 throws instead of reaching the list.
	 */
	public final TElOfficePackagePart getPartByIndex(int Index) {
		TElOfficePackagePart result = null;
		if ((Index < 0) || (FParts.getCount() <= Index))
			throw new EElOfficePackageError(733187, "Index out of bounds (%d)", Index);
		/* Always of TElOfficePackagePart type */
		result = ((TElOfficePackagePart) (FParts.getItem(Index)));
		return result;
	}
	
	/**
	 * Creates a new stream at the given path; flushXMLElement falls back to it when getStream
	 * finds none, and createPart passes the caller's expected size straight through.
	 */
	protected abstract TElStream createStream(String path, long expectedStreamLength) ;
	
	//return TElStream
	protected final TElStream getStream(String Path) {
		// Opens the stream for reading; callers must test for null, since readRelationships treats
		// a missing stream as "no relationships".
		TElStream result = null;
		result = getStream(Path, true);
		return result;
	}
	
	protected abstract TElStream getStream(String path, boolean isRead) ;
	
	protected abstract void deleteStream(String path);
	
	protected abstract void closeStream(TElStream Stream);
	
	protected abstract void closeStream(String Path);
	
	protected abstract String getPathFromURI(String URI);
	
	protected abstract String getRelationshipsPath(String URI);
	
	/**
	 * Skips the write when nothing changed, and clears the modified flag afterwards so the next
	 * flush does not write again.
	 */
	protected final void flushContentTypes() {
		if (((TElOfficeOpenXMLElement)  FContentTypes).getIsModified()) {
			flushXMLElement(FContentTypes, "[Content_Types].xml");
			((TElOfficeOpenXMLElement)  FContentTypes).setIsModified(false);
		}
	}
	
	/**
	 * An empty relationship set deletes the stream rather than writing an empty document; passing
	 * "" to getRelationshipsPath selects the package-level relationships.
	 */
	protected final void flushPackageRelationships() {
		String path = "";
		if (((TElOfficeOpenXMLElement)  FRelationships).getIsModified()) {
			path = getRelationshipsPath("");
			if (FRelationships.getCount() <= 0)
				deleteStream(path);
			else
				flushXMLElement(FRelationships, path);
			((TElOfficeOpenXMLElement)  FRelationships).setIsModified(false);
		}
	}
	
	/**
	 * Only parts whose relationships object already exists are checked, so parts that never
	 * created one cost no I/O. Each modified set is deleted when empty or written when not, and
	 * its flag is cleared either way.
	 */
	protected final void flushRelationships() {
		String path = "";
		int i = 0;
		
		for (i=0;i<=FParts.getCount() - 1;i++) {
			
			if (((TElOfficePackagePart) FParts.getItem(i)).FRelationships != null)
				if (((TElOfficeOpenXMLElement) ((TElOfficePackagePart) FParts.getItem(i)).getRelationships()).getIsModified()) {
					path = getRelationshipsPath(((TElOfficePackagePart) FParts.getItem(i)).FPath);
					if (((TElOfficePackagePart) FParts.getItem(i)).getRelationships().getCount() <= 0)
						deleteStream(path);
					else {
						flushXMLElement(((TElOfficePackagePart) FParts.getItem(i)).getRelationships(), path);
						// A written relationships stream also gets the relationships content type
						// registered for its URI, so the content types must be flushed after this
						// method for the entry to be saved.
						setContentType(SBOfficeXMLCore.getRelationshipURI(((TElOfficePackagePart) FParts.getItem(i)).getURI()), "application/vnd.openxmlformats-package.relationships+xml");
					}
					((TElOfficeOpenXMLElement) ((TElOfficePackagePart) FParts.getItem(i)).getRelationships()).setIsModified(false);
				}
		}
	}
	
	/**
	 * Builds a temporary DOM from the element, writes it to the existing stream at Path or a newly
	 * created one, and frees the DOM even when writing fails.
	 */
	protected final void flushXMLElement(TElXMLCustomElement Element, String Path) {
		TElXMLDOMDocument Doc = null;
		TElStream Stream = null;
		Doc = new TElXMLDOMDocument();
		try 
		{
			Doc.appendChild(Element.saveToXML(Doc));
			Stream = getStream(Path, false);
			if (Stream == null)
				Stream = createStream(Path, 0x10000);
			try 
			{
				Doc.saveToStream(Stream);
				// Truncates at the current position so that bytes left from longer earlier content
				// do not follow the new document.
				Stream.setLength(Stream.getPosition());
			}
			finally
			{
				closeStream(Stream);
			}
		}
		finally
		{
			// freeAndNil takes a one-element array so it can both free the object and store null
			// back into the variable.
			Object[] docRef = { Doc };
			SBUtils.freeAndNil(docRef);
			Doc = (TElXMLDOMDocument) docRef[0];
		}
	}
	
	//return string 
	protected final String getContentType(String URI) {
		// The found flag is filled but thrown away, so an empty result here can mean either no
		// match or a matching entry whose content type is empty.
		TSBBoolean Found = new TSBBoolean();
		String result = "";
		TSBBoolean.assign(false).fpcDeepCopy(Found);
		result = getContentType(URI, Found);
		return result;
	}
	
	//return string 
	protected final String getContentType(String URI, TSBBoolean Found) {
		String result = "";
		String ext = "";
		int i = 0;
		result = "";
		// Found is an out parameter: it is reset to false first and set true only when a match is
		// taken.
		TSBBoolean.assign(false).fpcDeepCopy(Found);
		/* We look inside override for the specified part name */
		
		for (i=0;i<=FContentTypes.getOverrides().getCount() - 1;i++) {
			
			// Overrides win over defaults, and the first matching override returns at once; each
			// part name is converted and normalized before being compared with the URI as given.
			if (SBOfficeXMLCore.comparePartURI(SBOfficeXMLCore.normalizePartURI(SBOfficeXMLCore.convertPartIRIToURI(FContentTypes.getOverrides().getOverride((int) i).getPartName())), URI) == 0) {
				result = FContentTypes.getOverrides().getOverride((int) i).getContentType();
				TSBBoolean.assign(true).fpcDeepCopy(Found);
				return result;
			}
		}
		/* We look inside defaults for the specified part name's extension */
		ext = SBOfficeXMLCore.getPartURIExtension(URI);
		// A URI with no extension can match only an override, so it skips the default table and
		// returns "".
		if ((ext == null?0:ext.length()) != 0) {
			for (i=0;i<=FContentTypes.getDefaults().getCount() - 1;i++) {
				
				// The first default whose extension matches is used, and the loop stops there.
				if (SBOfficeXMLCore.comparePartURI(SBOfficeXMLCore.convertPartIRIToURI(FContentTypes.getDefaults().getDefault(i).getExtension()), ext) == 0) {
					result = FContentTypes.getDefaults().getDefault(i).getContentType();
					TSBBoolean.assign(true).fpcDeepCopy(Found);
					break;
				}
			}
			ext = "";
		}
		return result;
	}
	
	/**
	 * Prefers a shared default entry for the extension and adds a per-part override only when
	 * needed. For "/a/b.xml": no "xml" default adds one and returns; an "xml" default with the
	 * same type returns unchanged; one with another type falls through to the override table.
	 */
	protected final void setContentType(String URI, String ContentType) {
		String ext = "";
		TElOfficeOpenXMLDefault DefaultItem = null;
		TElOfficeOpenXMLOverride OverrideItem = null;
		int i = 0;
		boolean Found = false;
		ext = SBOfficeXMLCore.getPartURIExtension(URI);
		try 
		{
			// When the extension is empty there is no default to use, so only the override table
			// is touched.
			if ((ext == null?0:ext.length()) > 0) {
				Found = false;
				/* We look inside defaults for the specified part name's extension */
				
				for (i=0;i<=FContentTypes.getDefaults().getCount() - 1;i++) {
					
					if (SBOfficeXMLCore.comparePartURI(SBOfficeXMLCore.convertPartIRIToURI(FContentTypes.getDefaults().getDefault(i).getExtension()), ext) == 0) {
						// A nonzero result means the strings differ; it marks that the default
						// cannot serve this part, so the override step below runs.
						if (system.fpc_unicodestr_compare_equal(ContentType, FContentTypes.getDefaults().getDefault(i).getContentType()) != 0) {
							Found = true;
							break;
						}
						else
							return;
					}
				}
				// A new extension is registered as a default, not an override, so later parts with
				// the same extension resolve without their own entry.
				if (!Found) {
					DefaultItem = new TElOfficeOpenXMLDefault();
					DefaultItem.setExtension(ext);
					DefaultItem.setContentType(ContentType);
					FContentTypes.getDefaults().add(DefaultItem);
					DefaultItem = null;
					return;
				}
			}
			/* We look inside overrides for the specified part name */
			
			for (i=0;i<=FContentTypes.getOverrides().getCount() - 1;i++) {
				
				// An existing override for the same part is updated in place, which keeps at most
				// one override per part from this method.
				if (SBOfficeXMLCore.comparePartURI(SBOfficeXMLCore.normalizePartURI(SBOfficeXMLCore.convertPartIRIToURI(FContentTypes.getOverrides().getOverride((int) i).getPartName())), URI) == 0) {
					FContentTypes.getOverrides().getOverride((int) i).setContentType(ContentType);
					return;
				}
			}
			// The part name is stored in IRI form, the inverse of the conversion used when the
			// entries are read back.
			OverrideItem = new TElOfficeOpenXMLOverride();
			OverrideItem.setPartName(SBOfficeXMLCore.convertPartURIToIRI(URI));
			OverrideItem.setContentType(ContentType);
			FContentTypes.getOverrides().add(OverrideItem);
			OverrideItem = null;
		}
		finally
		{
			ext = "";
		}
	}
	
	/**
	 * Requires the Office license type before any stream is read; otherwise it throws a license
	 * error.
	 */
	protected void extractPackageInfo() {
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		// Order matters: readCoreProperties looks up the package relationships and scans the part
		// list, so both must be loaded first.
		readRelationships("/", FRelationships);
		readContentTypes();
		readParts();
		readCoreProperties();
	}
	
	/**
	 * Unlike relationships, a missing content types stream is an error and throws instead of
	 * leaving the table empty.
	 */
	protected final void readContentTypes() {
		TElStream Stream = null;
		TElXMLDOMDocument Doc = null;
		Stream = getStream("[Content_Types].xml");
		if (Stream != null) {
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
					Object[] docRef = { Doc };
					SBUtils.freeAndNil(docRef);
					Doc = (TElXMLDOMDocument) docRef[0];
					((TElXMLCustomElement)  FContentTypes).setXMLElement(null);
				}
			}
			finally
			{
				closeStream(Stream);
			}
		}
		else
			throw new EElOfficePackageError(733703, "Content Types stream not found");
	}
	
	/**
	 * Clears Rels first, so a part without a relationships stream ends with an empty set rather
	 * than stale entries.
	 */
	protected final void readRelationships(String PartPath, TElOfficeOpenXMLRelationships Rels) {
		TElStream Stream = null;
		TElXMLDOMDocument Doc = null;
		// The DOM is freed after loading, and the element pointer is set to null so Rels keeps no
		// reference into the freed document.
		Rels.clear();
		/* Load stream (if exists) */
		Stream = getStream(getRelationshipsPath(PartPath));
		if (Stream != null) {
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
					Object[] docRef = { Doc };
					SBUtils.freeAndNil(docRef);
					Doc = (TElXMLDOMDocument) docRef[0];
					((TElXMLCustomElement)  Rels).setXMLElement(null);
				}
			}
			finally
			{
				closeStream(Stream);
			}
		}
	}
	
	protected abstract void readParts() ;
	
	/**
	 * Clears the properties, then finds their part through the package relationship of the
	 * core-properties type, and falls back to the first part whose content type is core
	 * properties.
	 */
	protected final void readCoreProperties() {
		TElStream Stream = null;
		TElXMLDOMDocument Doc = null;
		TElOfficeOpenXMLRelationship Rel = null;
		TElOfficePackagePart Part = null;
		int i = 0;
		FCoreProperties.clear();
		/* Look for the core properties part */
		Part = null;
		Rel = FRelationships.getRelationshipByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
		// Only relationships whose target mode has ordinal 0 and whose target is non-empty are
		// followed; package targets resolve against "/".
		if ((Rel != null) && (Rel.getTargetMode().fpcOrdinal() == 0)) {
			if ((Rel.getTarget() == null?0:Rel.getTarget().length()) > 0) {
				Part = getPart(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
				// A target part with any other content type is rejected, so the fallback scan runs
				// instead.
				if ((Part != null) && (system.fpc_unicodestr_compare_equal(Part.getContentType(), "application/vnd.openxmlformats-package.core-properties+xml") != 0))
					Part = null;
			}
		}
		/* Fall back to the first part with the core properties content type */
		if (Part == null) {
			// The fallback takes the first matching part in list order.
			for (i=0;i<=FParts.getCount() - 1;i++) {
				
				if (system.fpc_unicodestr_compare_equal(((TElOfficePackagePart) (FParts.getItem(i))).getContentType(), "application/vnd.openxmlformats-package.core-properties+xml") == 0) {
					Part = ((TElOfficePackagePart) (FParts.getItem(i)));
					break;
				}
			}
		}
		
		if (Part != null) {
			Stream = Part.getStream();
			if (Stream != null) {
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
						Object[] docRef = { Doc };
						SBUtils.freeAndNil(docRef);
						Doc = (TElXMLDOMDocument) docRef[0];
						((TElXMLCustomElement)  FCoreProperties).setXMLElement(null);
					}
				}
				finally
				{
					Part.closeStream();
				}
				// Set only when the part's stream opened; if it is null, flushCoreProperties has
				// nowhere to write.
				FCorePropertiesPart = Part;
			}
		}
	}
	
	/**
	 * Stream is an out parameter in a one-element array. FreeOnClose starts true; a handler may
	 * supply its own stream and choose the flag.
	 */
	protected final void doCreateTemporaryStream(long ExpectedSize, TElStream[] Stream, TSBBoolean FreeOnClose) {
		TElOfficeCreateTemporaryStreamEventParams Params = null;
		Stream[0] = null;
		TSBBoolean.assign(true).fpcDeepCopy(FreeOnClose);
		// A handler counts as assigned when its method code is non-null; a null code means no
		// event is raised.
		if (FOnCreateTemporaryStream.method.code != null) {
			Params = new TElOfficeCreateTemporaryStreamEventParams();
			try 
			{
				FOnCreateTemporaryStream.invoke(this, ExpectedSize, Params);
				Stream[0] = Params.Stream;
				TSBBoolean.assign(Params.FreeOnClose).fpcDeepCopy(FreeOnClose);
			}
			finally
			{
				Object[] paramsRef = { Params };
				SBUtils.freeAndNil(paramsRef);
				Params = (TElOfficeCreateTemporaryStreamEventParams) paramsRef[0];
			}
		}
		// If no handler ran or it returned no stream, a memory stream is used and FreeOnClose is
		// forced true so that stream is always freed by doCloseTemporaryStream.
		if (Stream[0] == null) {
			Stream[0] = new TElMemoryStream();
			TSBBoolean.assign(true).fpcDeepCopy(FreeOnClose);
		}
	}
	
	/**
	 * Pair this with doCreateTemporaryStream, passing the flag it returned. When FreeOnClose is
	 * true the stream is freed here; otherwise it is passed to the close handler, if one is
	 * assigned, and left alive.
	 */
	protected final void doCloseTemporaryStream(TElStream Stream, boolean FreeOnClose) {
		if (!FreeOnClose) {
			if (FOnCloseTemporaryStream.method.code != null)
				FOnCloseTemporaryStream.invoke(this, Stream);
		}
		else {
			Object[] streamRef = { Stream };
			SBUtils.freeAndNil(streamRef);
			Stream = (TElStream) streamRef[0];
		}
	}
	
	/**
	 * Creates every shared object up front so the read and flush methods can use them without null
	 * checks; the package starts closed and read-only.
	 */
	public TElOfficePackage() {
		FOnCloseTemporaryStream = new TSBOfficeCloseTemporaryStreamEvent();
		FOnCreateTemporaryStream = new TSBOfficeCreateTemporaryStreamEvent();
		FParts = new ArrayList();
		FRelationships = new TElOfficeOpenXMLRelationships();
		FContentTypes = new TElOfficeOpenXMLContentTypes();
		FCoreProperties = new TElOfficeOpenXMLCoreProperties();
		FCorePropertiesPart = null;
		FOpened = false;
		FIsReadOnly = true;
	}
	
	/**
	 * Closing first lets close flush and free the parts while the content types, relationships and
	 * core properties still exist.
	 */
	@Override
	public void Destroy() {
		if (FOpened)
			close();
		Object[] corePropertiesRef = { FCoreProperties };
		SBUtils.freeAndNil(corePropertiesRef);
		FCoreProperties = (TElOfficeOpenXMLCoreProperties) corePropertiesRef[0];
		Object[] contentTypesRef = { FContentTypes };
		SBUtils.freeAndNil(contentTypesRef);
		FContentTypes = (TElOfficeOpenXMLContentTypes) contentTypesRef[0];
		Object[] relationshipsRef = { FRelationships };
		SBUtils.freeAndNil(relationshipsRef);
		FRelationships = (TElOfficeOpenXMLRelationships) relationshipsRef[0];
		Object[] partsRef = { FParts };
		SBUtils.freeAndNil(partsRef);
		FParts = (ArrayList) partsRef[0];
		FCorePropertiesPart = null;
		super.Destroy();
	}
	
	public void close() {
		int i = 0;
		if (FOpened) {
			// Flush runs while FOpened is still true; the flag is cleared before the parts are
			// freed.
			flush();
			FOpened = false;
			/* Free every part before clearing the list */
			
			for (i=0;i<=FParts.getCount() - 1;i++) {
				((TElOfficePackagePart) (FParts.getItem(i))).Free();
				FParts.setItem(i, null);
			}
			// Clearing the shared objects and FCorePropertiesPart keeps a later flush from using
			// data or a part that no longer exists.
			FParts.clear();
			FRelationships.clear();
			FContentTypes.clear();
			FCoreProperties.clear();
			FCorePropertiesPart = null;
		}
	}
	
	public abstract void flush() ;
	
	/**
	 * Writes to the path of the part the properties were read from; unlike the other flush methods
	 * it does not clear the modified flag.
	 */
	public final void flushCoreProperties() {
		if (((TElOfficeOpenXMLElement)  FCoreProperties).getIsModified() && (FCorePropertiesPart != null)) {
			flushXMLElement(FCoreProperties, FCorePropertiesPart.FPath);
		}
	}
	
	//return TElOfficePackagePart, parameters: string, string
	public final TElOfficePackagePart createPart(String URI, String ContentType) {
		TElOfficePackagePart result = null;
		// -1 is passed on unchanged as the expected size to createStream.
		result = createPart(URI, ContentType, -1);
		return result;
	}
	
	//return TElOfficePackagePart, parameters: string, string, int64
	public final TElOfficePackagePart createPart(String URI, String ContentType, long ExpectedStreamSize) {
		// Throws on a read-only package. Otherwise it normalizes the URI, rejects names that
		// collide with an existing part, creates the stream, registers the content type and adds
		// the new part to the list.
		String normalizedUri = "";
		String path = "";
		TElOfficePackagePart result = null;
		TElOfficePackagePart Part = null;
		int i = 0;
		result = null;
		if (!FIsReadOnly) {
			normalizedUri = "";
			path = "";
			try 
			{
				normalizedUri = SBOfficeXMLCore.normalizePartURI(URI);
				path = normalizedUri + "/";
				// A collision is an equal name, or one name being a folder prefix of the other.
				for (i=0;i<=FParts.getCount() - 1;i++) {
					Part = ((TElOfficePackagePart) (FParts.getItem(i)));
					// With equal lengths only a direct comparison can match.
					if ((normalizedUri == null?0:normalizedUri.length()) == (Part.getURI() == null?0:Part.getURI().length())) {
						if (SBOfficeXMLCore.comparePartURI(normalizedUri, Part.getURI()) == 0)
							throw new EElOfficePackageError(733697, "Cannot create part (%s) the part {%s} already exists", normalizedUri, ((TElOfficePackagePart) (FParts.getItem(i))).getURI());
					}
					else
						if ((normalizedUri == null?0:normalizedUri.length()) < (Part.getURI() == null?0:Part.getURI().length())) {
							// A shorter new URI collides when an existing part lies under it:
							// "/word" gives "/word/", which matches the start of
							// "/word/document.xml".
							if (SBOfficeXMLCore.comparePartURI(path, SBStrUtils.stringSubstring(Part.getURI(), 1, (path == null?0:path.length()))) == 0)
								throw new EElOfficePackageError(733697, "Cannot create part (%s) the part {%s} already exists", normalizedUri, ((TElOfficePackagePart) (FParts.getItem(i))).getURI());
						}
						else
							if ((normalizedUri == null?0:normalizedUri.length()) > (Part.getURI() == null?0:Part.getURI().length())) {
								String partPath = Part.getURI() + "/";
								// A longer new URI collides when it lies under an existing part:
								// existing "/a.xml" plus "/" matches the start of "/a.xml/b".
								if (SBOfficeXMLCore.comparePartURI(partPath, SBStrUtils.stringSubstring(normalizedUri, 1, (Part.getURI() == null?0:Part.getURI().length()) + 1)) == 0)
									throw new EElOfficePackageError(733697, "Cannot create part (%s) the part {%s} already exists", normalizedUri, ((TElOfficePackagePart) (FParts.getItem(i))).getURI());
							}
				}
				// The URI is only needed for the checks; from here on the storage path is used,
				// and both path and URI are stored in the new part.
				path = getPathFromURI(normalizedUri);
				createStream(path, ExpectedStreamSize);
				setContentType(normalizedUri, ContentType);
				result = new TElOfficePackagePart(this, path, normalizedUri, ContentType, 0);
				FParts.add(result);
			}
			finally
			{
				normalizedUri = "";
				path = "";
			}
		}
		else
			throw new EElOfficePackageError(733698, "Failed to create part (package is read-only)");
		return result;
	}
	
	/**
	 * Throws when read-only or when no part matches the URI.
	 */
	public final void deletePart(String URI) {
		TElOfficePackagePart Part = null;
		int i = 0;
		if (!FIsReadOnly) {
			Part = getPart(URI);
			if (Part == null)
				throw new EElOfficePackageError(733699, "Failed to delete part (part %s not found)", URI);
			// The part's stream is closed before its storage is deleted, and its relationships
			// stream is deleted as well.
			Part.closeStream();
			deleteStream(Part.FPath);
			deleteStream(getRelationshipsPath(Part.FPath));
			// The part is removed from the list before it is freed, so the list never holds a
			// freed part.
			i = FParts.indexOf(Part);
			FParts.removeAt(i);
			Object[] partRef = { Part };
			SBUtils.freeAndNil(partRef);
			Part = (TElOfficePackagePart) partRef[0];
		}
		else
			throw new EElOfficePackageError(733699, "Failed to delete part (package is read-only)");
	}
	
	//return TElOfficePackagePart
	public final TElOfficePackagePart getPart(String URI) {
		// Returns the first part whose URI compares equal, or null if none does.
		TElOfficePackagePart result = null;
		int i = 0;
		result = null;
		for (i=0;i<=FParts.getCount() - 1;i++) {
			
			if (SBOfficeXMLCore.comparePartURI(((TElOfficePackagePart) (FParts.getItem(i))).getURI(), URI) == 0) {
				result = ((TElOfficePackagePart) (FParts.getItem(i)));
				return result;
			}
		}
		return result;
	}
	
	//return TElOfficePackagePart
	public final TElOfficePackagePart getPackageRelatedPartByType(String RelType) {
		TElOfficePackagePart result = null;
		TElOfficeOpenXMLRelationship Rel = null;
		result = null;
		// Returns null when no relationship of that type exists, when its target mode ordinal is
		// not 0, or when its target is empty; the target resolves against the package root.
		if (FRelationships != null) {
			Rel = FRelationships.getRelationshipByType(RelType);
			if ((Rel != null) && (Rel.getTargetMode().fpcOrdinal() == 0))
				if ((Rel.getTarget() == null?0:Rel.getTarget().length()) != 0)
					result = getPart(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
		}
		return result;
	}
	
	//return TElOfficePackagePart
	public final TElOfficePackagePart getRelatedPartByType(TElOfficePackagePart Part, String RelType) {
		TElOfficePackagePart result = null;
		TElOfficeOpenXMLRelationship Rel = null;
		result = null;
		if (Part != null) {
			Rel = Part.getRelationships().getRelationshipByType(RelType);
			// Same rules as for package relationships, except the target resolves against the
			// folder of the source part's URI; a null part returns null.
			if ((Rel != null) && (Rel.getTargetMode().fpcOrdinal() == 0))
				if ((Rel.getTarget() == null?0:Rel.getTarget().length()) != 0)
					result = getPart(SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()), SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
		}
		return result;
	}
	
	public abstract TElStream getZipPackageStream() ;
	
	public abstract void closeZipPackageStream() ;
	
	//return TElStream
	public final TElStream getPackageRelationshipsStream() {
		String path = "";
		TElStream result = null;
		/* We flush package relationships ONLY if they were modified */
		if (FRelationships != null) {
			// Writes pending edits to the relationships before the stream is opened, so the
			// returned stream matches the in-memory set.
			if (((TElOfficeOpenXMLElement)  FRelationships).getIsModified()) {
				path = getRelationshipsPath("");
				if (FRelationships.getCount() <= 0)
					deleteStream(path);
				else
					flushXMLElement(FRelationships, path);
				((TElOfficeOpenXMLElement)  FRelationships).setIsModified(false);
			}
		}
		// The result can be null when the relationship set was empty and its stream was deleted
		// above.
		result = getStream(getRelationshipsPath(""));
		return result;
	}
	
	/**
	 * Closes the stream by path, matching the path getPackageRelationshipsStream opened.
	 */
	public final void closePackageRelationshipsStream() {
		closeStream(getRelationshipsPath(""));
	}
	
	public boolean getIsReadOnly() {
		boolean result = false;
		result = FIsReadOnly;
		return result;
	}
	
	//return TElOfficeOpenXMLContentTypes
	public TElOfficeOpenXMLContentTypes getContentTypes() {
		TElOfficeOpenXMLContentTypes result = null;
		result = FContentTypes;
		return result;
	}
	
	//return TElOfficeOpenXMLCoreProperties
	public TElOfficeOpenXMLCoreProperties getCoreProperties() {
		TElOfficeOpenXMLCoreProperties result = null;
		result = FCoreProperties;
		return result;
	}
	
	//return TElOfficeOpenXMLRelationships
	public TElOfficeOpenXMLRelationships getRelationships() {
		TElOfficeOpenXMLRelationships result = null;
		result = FRelationships;
		return result;
	}
	
	//return TSBOfficeCreateTemporaryStreamEvent
	public TSBOfficeCreateTemporaryStreamEvent getOnCreateTemporaryStream() {
		// A new copy is returned, so changing it does not change the package's handler.
		TSBOfficeCreateTemporaryStreamEvent result = new TSBOfficeCreateTemporaryStreamEvent();
		((FpcBaseProcVarType)  FOnCreateTemporaryStream).fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Copies the value into the existing field object instead of keeping the caller's reference.
	 */
	public void setOnCreateTemporaryStream(TSBOfficeCreateTemporaryStreamEvent value) {
		((FpcBaseProcVarType)  value).fpcDeepCopy(FOnCreateTemporaryStream);
	}
	
	//return TSBOfficeCloseTemporaryStreamEvent
	public TSBOfficeCloseTemporaryStreamEvent getOnCloseTemporaryStream() {
		TSBOfficeCloseTemporaryStreamEvent result = new TSBOfficeCloseTemporaryStreamEvent();
		((FpcBaseProcVarType)  FOnCloseTemporaryStream).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCloseTemporaryStream(TSBOfficeCloseTemporaryStreamEvent value) {
		((FpcBaseProcVarType)  value).fpcDeepCopy(FOnCloseTemporaryStream);
	}
	
	/**
	 * Looked up by name through reflection in create; as written here it returns null.
	 */
	public static TElOfficePackage create__fpcvirtualclassmethod__(Class<? extends TElOfficePackage> c) {
		TElOfficePackage result = null;
		return result;
	}
	
	// Calls virtual class method on the passed class reference
	//return TElOfficePackage, parameters: TClass(subtype of TElOfficePackage)
	public static TElOfficePackage create(Class<? extends TElOfficePackage> c) { 
		// Binds a procedure variable to class c and the method name
		// create__fpcvirtualclassmethod__ with a single Class argument, then invokes it, so the
		// method found for c is the one called.
		VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
		TElOfficePackage result = null;
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = ((VirtualClassMethodProcVar) pv).invoke();
		return result;
	}
	
	/**
	 * Wraps a reflected class method as a callable whose result is cast to TElOfficePackage.
	 */
	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public VirtualClassMethodProcVar(TMethod meth) { super(meth); }
		public VirtualClassMethodProcVar() {}
		
		public final TElOfficePackage invoke()
		{
			TElOfficePackage result = null;
			Object [] args = new Object [0];
			// The arguments are passed as an empty array.
			result = (TElOfficePackage)invokeObjectFunc(args);
			return result;
		}
	}
	
	/**
	 * Empty here; the static initializer below still calls it once when the class loads.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
	static
	{
		fpc_init_typed_consts_helper();
	}	
	
}
