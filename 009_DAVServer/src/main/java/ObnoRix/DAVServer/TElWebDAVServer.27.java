package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElVFSOutputFileHandle;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.EElWebDAVError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElVCard;
import ObnoRix.DAVCommon.TElWebDAVNamespacePrefixMap;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLServer.TSBAuthenticationLevel;
import ObnoRix.SSLServer.TSBServerSrpDbNeededEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * WebDAV server on top of an HTTPS server. It creates collections, address books and calendars,
 * and stores vCards through a file system adapter, describing each resource with registered
 * properties.
 */
public class TElWebDAVServer extends TSBBaseObject
{


	protected TElCustomFileSystemAdapter FFSAdapter;
	protected TElHTTPSServer FHTTPSServer;
	protected TElWebDAVCustomLockList FGlobalLockList;
	protected TElWebDAVNamespacePrefixMap FNSMap;
	protected TElStringList FMIMETypesMap;
	protected String FResponseContentType;
	protected boolean FMSCompatible;
	/// servername to be used
	protected String FServerName;
	/// send buffer size
	protected int FSendBufferSize;
	protected long FDefaultLockTimeout;
	protected boolean FAllowInfinity;
	/**
	 * Registered properties, unique by namespace and name. See addProperty.
	 */
	protected ArrayList FPropList;
	protected boolean FPublishExclusiveLocks;
	protected boolean FPublishSharedLocks;
	protected boolean FUseWellKnownURIs;
	protected TSBWebDAVBeforeRequestEvent FOnBeforeRequest;
	protected TSBWebDAVRequestEvent FOnRequest;
	protected TSBWebDAVResponseEvent FOnResponse;
	protected TSBWebDAVStatusCodeEvent FOnStatusCode;
	protected TSBWebDAVBeforeUploadEvent FOnBeforeUpload;
	//server-side SRP callback
	protected TSBServerSrpDbNeededEvent FSRPDbNeeded;
	protected TElWebDAVACLOptions FACLOptions;
	protected TElCardDAVOptions FCardDAVOptions;
	protected TElCalDAVOptions FCalDAVOptions;

	/// adds a property to the list; returns false if such property has already been added
	/// @param Prop a non-duplicated property must be passed here
	/// @return true on success; false if a property with the Name/NS already exists
	
	public final boolean addProperty(TElWebDAVProperty Prop) {
		boolean result;
		result = false;
		// Properties are keyed by the pair (NS, Name). A duplicate is rejected, and its namespace
		// is then not added to the prefix map.
		if (getProperty(Prop.getNS(), Prop.getName()) != null) {
			result = false;
		} else {
			FPropList.add(Prop);
			// The namespace is registered so that responses can give it a prefix.
			FNSMap.addNS(Prop.getNS());
			result = true;
		}
		return result;
	}

	
	public final TElWebDAVProperty getProperty(String NS, String Name) {
		TElWebDAVProperty result;
		int i = 0;
		result = null;
		// This is a linear scan over indices 0..last that returns the first property with the same
		// NS and Name. An empty list gives null.
		int last = FPropList.getCount() - 1;
		i = 0;
		if (last >= i) {
			i--;
			while (true) {
				i++;
				if (system.fpc_unicodestr_compare_equal(((TElWebDAVProperty) (FPropList.getItem(i))).getNS(), NS)==0 && system.fpc_unicodestr_compare_equal(((TElWebDAVProperty) (FPropList.getItem(i))).getName(), Name)==0) {
					result = ((TElWebDAVProperty) (FPropList.getItem(i)));
					break;
				}
				if (!(last > i)) {
					break;
				}
			}
		}
		return result;
	}

	/// delete property
	/// @param Prop property to remove
	/// @return true on success
	
	public final boolean removeProperty(TElWebDAVProperty Prop) {
		boolean result;
		result = false;

        // The result is false only when removal throws and the default handler does not rethrow
        // it. A property that was never in the list still yields true.
        result = true;
        try {
            ((java.util.ArrayList)FPropList).remove(Prop);
        } catch (Exception e) {
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
            result = false;
        }

		return result;
	}

	/// Creates a new collection on an URL specified
	/// @param URL an URL of resource to be created
	
	public final void createCollection(String URL) {
		TSBBoolean isPrincipal = new TSBBoolean();
		// Split result of the URL on '/'. It is replaced before use.
		String[] emptyDirs = new String[0];
		system.fpc_initialize_array_unicodestring(emptyDirs, 0);
		String[] Dirs = emptyDirs;
		String CurrPath = "";
		TElWebDAVProperty Prop;
		int Res;
		int i = 0;
		Prop = null;
		Res = 0;
		Dirs = SBStrUtils.stringSplit(URL, (char)0x2f /* '/' */, true);
		//create all the necessary directories
		int last = (Dirs != null ? Dirs.length : 0) - 1;
		i = 0;
		if (last >= i) {
			i--;
			while (true) {
				i++;
				// currentPath is called with counts 1 up to Dirs.length, so each iteration
				// addresses a longer path and parents are made before children.
				CurrPath = currentPath(Dirs, i + 1);
				// Segments that already exist are skipped, so an existing target gets no new
				// properties, and in the address book and calendar variants no owner event either.
				// Directories made before a failing directoryMake are not removed.
				if (!resourceExists(CurrPath, isPrincipal)) {
					Res = FFSAdapter.directoryMake(CurrPath);
					if (Res != 0) {
						final Object[] args = new Object[1];
						args[0] = Res;
						throw new EElWebDAVClientError(SBStrUtils.format("File system error: %s", args), 0x0007);
					}
					//getcontenttype
					Prop = getProperty("DAV:", "getcontenttype");
					Prop.write(CurrPath, "httpd/unix-directory");
					//getcontentlanguage
					Prop = getProperty("DAV:", "getcontentlanguage");
					Prop.write(CurrPath, "en");
					//getetag
					Prop = getProperty("DAV:", "getetag");
					Prop.write(CurrPath, SBWebDAVCommon.generateRandomStr(20));
					//displayname
					Prop = getProperty("DAV:", "displayname");
					Prop.write(CurrPath, SBWebDAVCommon.urlExtractResourceName(CurrPath));
				}
				if (!(last > i)) {
					break;
				}
			}
		}
	}

	/// Creates a new address book and sets the owner
	/// @param URL an URL of the book to be created
	/// @param Description address book description
	/// @param Owner address book owner
	
	public final void createAddressBook(String URL, String Description, TElWebDAVPrincipal Owner) {
		TSBBoolean isPrincipal = new TSBBoolean();
		String[] emptyDirs = new String[0];
		system.fpc_initialize_array_unicodestring(emptyDirs, 0);
		String[] Dirs = emptyDirs;
		String CurrPath = "";
		TElWebDAVProperty Prop;
		int Res;
		int i = 0;
		Prop = null;
		Res = 0;
		Dirs = SBStrUtils.stringSplit(URL, (char)0x2f /* '/' */, true);
		//create all the necessary directories
		int last = (Dirs != null ? Dirs.length : 0) - 1;
		i = 0;
		if (last >= i) {
			i--;
			while (true) {
				i++;
				CurrPath = currentPath(Dirs, i + 1);
				if (!resourceExists(CurrPath, isPrincipal)) {
					Res = FFSAdapter.directoryMake(CurrPath);
					if (Res != 0) {
						final Object[] args = new Object[1];
						args[0] = Res;
						throw new EElWebDAVClientError(SBStrUtils.format("File system error: %s", args), 0x0007);
					}
					//getcontenttype
					Prop = getProperty("DAV:", "getcontenttype");
					Prop.write(CurrPath, "httpd/unix-directory");
					//getcontentlanguage
					Prop = getProperty("DAV:", "getcontentlanguage");
					Prop.write(CurrPath, "en");
					//getetag
					Prop = getProperty("DAV:", "getetag");
					Prop.write(CurrPath, SBWebDAVCommon.generateRandomStr(20));
					//displayname
					Prop = getProperty("DAV:", "displayname");
					Prop.write(CurrPath, SBWebDAVCommon.urlExtractResourceName(CurrPath));
					// Only the last segment, which is the target itself, becomes an address book,
					// and only when an OnSetAsAddressBook handler is assigned. Without a handler
					// the directory is still created, but no owner is set and no description is
					// written.
					if (((Dirs != null ? Dirs.length : 0) - 1 == (int) (i)) && ((TSBWebDAVSetAsAddressBookEvent) (getCardDAVOptions().getOnSetAsAddressBook())).method.code != null) {
						((TSBWebDAVSetAsAddressBookEvent) (getCardDAVOptions().getOnSetAsAddressBook())).invoke(this, SBWebDAVCommon.urlAddPostfixSlash(CurrPath), Owner, isPrincipal);
						// The handler reports success through isPrincipal. If it leaves the flag
						// false, the directories made in this call stay on disk and the method
						// throws.
						if (TSBBoolean.not(isPrincipal)) {
							throw new EElWebDAVError("Internal error", 0x0008);
						}
						Prop = getProperty("urn:ietf:params:xml:ns:carddav", "addressbook-description");
						Prop.write(CurrPath, Description);
					}
				}
				if (!(last > i)) {
					break;
				}
			}
		}
	}

	/// Creates a new calendar and sets the owner
	/// @param URL an URL of the calendar to be created
	/// @param Description calendar description
	/// @param Owner calendar owner
	
	public final void createCalendar(String URL, String Description, TElWebDAVPrincipal Owner) {
		TSBBoolean isPrincipal = new TSBBoolean();
		String[] emptyDirs = new String[0];
		system.fpc_initialize_array_unicodestring(emptyDirs, 0);
		String[] Dirs = emptyDirs;
		String CurrPath = "";
		TElWebDAVProperty Prop;
		int Res;
		int i = 0;
		Prop = null;
		Res = 0;
		Dirs = SBStrUtils.stringSplit(URL, (char)0x2f /* '/' */, true);
		//create all the necessary directories
		int last = (Dirs != null ? Dirs.length : 0) - 1;
		i = 0;
		if (last >= i) {
			i--;
			while (true) {
				i++;
				CurrPath = currentPath(Dirs, i + 1);
				if (!resourceExists(CurrPath, isPrincipal)) {
					Res = FFSAdapter.directoryMake(CurrPath);
					if (Res != 0) {
						final Object[] args = new Object[1];
						args[0] = Res;
						throw new EElWebDAVClientError(SBStrUtils.format("File system error: %s", args), 0x0007);
					}
					//getcontenttype
					Prop = getProperty("DAV:", "getcontenttype");
					Prop.write(CurrPath, "httpd/unix-directory");
					//getcontentlanguage
					Prop = getProperty("DAV:", "getcontentlanguage");
					Prop.write(CurrPath, "en");
					//getetag
					Prop = getProperty("DAV:", "getetag");
					Prop.write(CurrPath, SBWebDAVCommon.generateRandomStr(20));
					//displayname
					Prop = getProperty("DAV:", "displayname");
					Prop.write(CurrPath, SBWebDAVCommon.urlExtractResourceName(CurrPath));
					// Only the last segment, which is the target itself, becomes a calendar, and
					// only when an OnSetAsCalendar handler is assigned. Without a handler the
					// directory is still created, but no owner is set and no description is
					// written.
					if (((Dirs != null ? Dirs.length : 0) - 1 == (int) (i)) && ((TSBWebDAVSetAsCalendarEvent) (getCalDAVOptions().getOnSetAsCalendar())).method.code != null) {
						((TSBWebDAVSetAsCalendarEvent) (getCalDAVOptions().getOnSetAsCalendar())).invoke(this, SBWebDAVCommon.urlAddPostfixSlash(CurrPath), Owner, isPrincipal);
						// The handler reports success through isPrincipal. If it leaves the flag
						// false, the directories made in this call stay on disk and the method
						// throws.
						if (TSBBoolean.not(isPrincipal)) {
							throw new EElWebDAVError("Internal error", 0x0008);
						}
						Prop = getProperty("urn:ietf:params:xml:ns:caldav", "calendar-description");
						Prop.write(CurrPath, Description);
					}
				}
				if (!(last > i)) {
					break;
				}
			}
		}
	}

	/// Saves a vCard in the given stream to the target URL
	/// @param URL target URL
	/// @param Strm a stream to read the vCard from
	
	public final void putVCard(String URL, TElStream Strm) {
		// Set by resourceExists to tell whether the URL is a principal.
		TSBBoolean IsPrincipal = new TSBBoolean();
		TSBBoolean AddressBookDest = new TSBBoolean();
		TSBInteger ErrCode = new TSBInteger();
		String BaseURL = "";
		byte[] Buf = new byte[0];
		boolean Exists = false;
		TElWebDAVProperty Prop;
		TObject CardFile;
		int Res;
		int R = 0;
		TElVFSOutputFileHandle Ref;
		Prop = null;
		CardFile = null;
		Res = 0;
		R = 0;
		Ref = null;
		//check if CardDAV is ON
		if (!getCardDAVOptions().getUseCardDAV()) {
			throw new EElWebDAVError("Internal error", 0x0008);
		}
		Exists = resourceExists(URL, IsPrincipal);
		if (Exists) {
			// An existing resource may be overwritten only if it is neither a principal nor of
			// resource type ordinal 2.
			boolean protectedType = resourceType(URL).fpcOrdinal() == 2;
			if (TSBBoolean.or(IsPrincipal, protectedType)) {
				throw new EElWebDAVError("Resource already exists or is protected", 0x0006);
			}
		}
		// The parent URL is what must be an address book, not the target itself.
		BaseURL = SBWebDAVCommon.urlExtractParent(URL);
		// The parent collection qualifies if it is listed in AddressBookURLs. Otherwise the
		// OnCheckIfAddressBook handler, when assigned, gets to decide.
		TSBBoolean.assign(getCardDAVOptions().getAddressBookURLs().indexOf(BaseURL) >= 0).fpcDeepCopy(AddressBookDest);
		if (TSBBoolean.not(AddressBookDest)) {
			//try to obtain the address book
			if (((TSBWebDAVCheckIfAddressBookEvent) (getCardDAVOptions().getOnCheckIfAddressBook())).method.code != null) {
				//event handler exists
				((TSBWebDAVCheckIfAddressBookEvent) (getCardDAVOptions().getOnCheckIfAddressBook())).invoke(this, BaseURL, AddressBookDest);
			}
		}
		final String[] baseURLHolder = new String[1];
		baseURLHolder[0] = BaseURL;
		SBUtils.releaseString(baseURLHolder);
		BaseURL = baseURLHolder[0];
		// A vCard may only be stored directly inside an address book. This case reuses error code
		// 0x0006 and its message.
		if (TSBBoolean.not(AddressBookDest)) {
			//the URL must reside inside the Address Book
			throw new EElWebDAVError("Resource already exists or is protected", 0x0006);
		}
		//acquire an output stream from the vfs adapter
		Res = FFSAdapter.fileOpen(URL, 0x0006, TSBFileShareMode.ssmDenyWrite, Ref);
		if (Res == 0) {
			CardFile = Ref.Handle;
			//actually obtain the file contents
			try {
				final byte[][] bufHolder = new byte[1][];
				bufHolder[0] = Buf;
				SBUtils.setLength(bufHolder, 2048);
				Buf = bufHolder[0];
				// The stream is copied in 2048-byte chunks from its current position until read
				// returns 0 or less. A short write or a nonzero ErrCode aborts the copy, and the
				// partly written file is left behind.
				while (true) {
					R = Strm.read(Buf, 0, Buf != null ? Buf.length : 0);
					if (R > 0) {
						Res = FFSAdapter.fileWrite(CardFile, Buf, 0, R, ErrCode);
						if (R != Res || TSBInteger.not_equal(ErrCode, 0)) {
							final Object[] args = new Object[1];
							args[0] = TSBInteger.assign(ErrCode);
							throw new EElWebDAVClientError(SBStrUtils.format("File system error: %s", args), 0x0007);
						}
					}
					if (!(R > 0)) {
						break;
					}
				}
			} finally {
				// The handle is closed even when the copy throws. Properties below are written
				// only after a complete copy.
				FFSAdapter.fileClose(CardFile);
			}
			// apply properties: DAV:getcontenttype
			Prop = getProperty("DAV:", "getcontenttype");
			Prop.write(URL, "text/vcard");
			// apply properties: DAV:getcontentlanguage
			Prop = getProperty("DAV:", "getcontentlanguage");
			Prop.write(URL, "en");
			// apply properties: DAV:displayname
			Prop = getProperty("DAV:", "displayname");
			Prop.write(URL, SBWebDAVCommon.urlExtractResourceName(URL));
			// apply properties: DAV:getetag
			Prop = getProperty("DAV:", "getetag");
			// Every upload gets a fresh random 20-character etag, so clients see a changed
			// resource even when the content is identical.
			Prop.write(URL, SBWebDAVCommon.generateRandomStr(20));
		} else {
			final Object[] args = new Object[1];
			args[0] = Res;
			throw new EElWebDAVClientError(SBStrUtils.format("File system error: %s", args), 0x0007);
		}
	}

	/// Saves the given vCard to the target URL
	/// @param URL target URL
	/// @param VCard a vCard object
	
	public final void putVCard(String URL, TElVCard VCard) {
		TElMemoryStream MS = null;
		MS = new TElMemoryStream();
		try {
			VCard.saveToStream(MS);
			// The stream overload reads from the current position, so it must be rewound to send
			// the whole serialized card.
			MS.setPosition(0L);
			putVCard(URL, MS);
		} finally {
			// The memory stream is freed on both success and failure.
			final Object[] args = new Object[1];
			args[0] = MS;
			SBUtils.freeAndNil(args);
			MS = (TElMemoryStream) (args[0]);
		}
	}

	/// Saves the given vCard to the target URL
	/// @param URL target URL
	/// @param FileName name of a file containing a vCard
	
	public final void putVCard(String URL, String FileName) {
		TElFileStream FS = null;
		// The mode already names its flags. The file is only read from here.
		FS = new TElFileStream(FileName, (int) (0x0042) /* fmOpenReadWrite + fmShareDenyNone */);
		try {
			putVCard(URL, FS);
		} finally {
			// The file stream is freed on both success and failure.
			final Object[] args = new Object[1];
			args[0] = FS;
			SBUtils.freeAndNil(args);
			FS = (TElFileStream) (args[0]);
		}
	}

	public final void addCertTypeHandler(TElSSLCertificateTypeHandler Handler) {
		FHTTPSServer.addCertTypeHandler(Handler);
	}

	public final void removeCertTypeHandler(TElSSLCertificateTypeHandler Handler) {
		FHTTPSServer.removeCertTypeHandler(Handler);
	}

	public final TElSSLCertificateTypeHandler getCertTypeHandler(TElSSLCertificateType CertType) {
		TElSSLCertificateTypeHandler result;
		result = FHTTPSServer.getCertTypeHandler(CertType);
		return result;
	}

	public TElStringList getMIMETypesMap() {
		TElStringList result;
		result = FMIMETypesMap;
		return result;
	}

	@Override
	public TObject getTag() {
		TObject result;
		result = super.getTag();
		return result;
	}

	@Override
	public void setTag(TObject __fpc_newval__) {
		super.setTag(__fpc_newval__);
	}

	public TElHTTPSServer getControl() {
		TElHTTPSServer result;
		result = FHTTPSServer;
		return result;
	}

	public TElWebDAVACLOptions getACLOptions() {
		TElWebDAVACLOptions result;
		result = FACLOptions;
		return result;
	}

	public TElCardDAVOptions getCardDAVOptions() {
		TElCardDAVOptions result;
		result = FCardDAVOptions;
		return result;
	}

	public TElCalDAVOptions getCalDAVOptions() {
		TElCalDAVOptions result;
		result = FCalDAVOptions;
		return result;
	}

	public final boolean getSSLClientAuthentication() {
		boolean result;
		result = getClientAuthentication();
		return result;
	}

	public final void setSSLClientAuthentication(boolean Value) {
		setClientAuthentication(Value);
	}

	public final TSBAuthenticationLevel getSSLAuthenticationLevel() {
		TSBAuthenticationLevel result = TSBAuthenticationLevel.alRequestCert;
		result = getAuthenticationLevel();
		return result;
	}

	public final void setSSLAuthenticationLevel(TSBAuthenticationLevel Value) {
		setAuthenticationLevel(Value);
	}

	public final boolean getSSLForceCertificateChain() {
		boolean result;
		result = getForceCertificateChain();
		return result;
	}

	public final void setSSLForceCertificateChain(boolean Value) {
		setForceCertificateChain(Value);
	}

	public TSBServerSrpDbNeededEvent getOnGetSrpDb() {
		TSBServerSrpDbNeededEvent result = new TSBServerSrpDbNeededEvent();
		((FpcBaseProcVarType) FSRPDbNeeded).fpcDeepCopy(result);
		return result;
	}

	public void setOnGetSrpDb(TSBServerSrpDbNeededEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FSRPDbNeeded);
	}

	public TElCustomFileSystemAdapter getFileSystemAdapter() {
		TElCustomFileSystemAdapter result;
		result = FFSAdapter;
		return result;
	}

	/// Global lock list
	public TElWebDAVCustomLockList getGlobalLockList() {
		TElWebDAVCustomLockList result;
		result = FGlobalLockList;
		return result;
	}

	/// send buffer size
	public int getSendBufferSize() {
		int result;
		result = FSendBufferSize;
		return result;
	}

	public void setSendBufferSize(int __fpc_newval__) {
		FSendBufferSize = __fpc_newval__;
	}

	/// Default lock timeout
	public long getDefaultLockTimeout() {
		long result;
		result = FDefaultLockTimeout;
		return result;
	}

	public void setDefaultLockTimeout(long __fpc_newval__) {
		FDefaultLockTimeout = __fpc_newval__;
	}

	/// determines whether infinity locks are allowed
	public boolean getAllowInfinity() {
		boolean result;
		result = FAllowInfinity;
		return result;
	}

	public void setAllowInfinity(boolean __fpc_newval__) {
		FAllowInfinity = __fpc_newval__;
	}

	/// determines whether exclusive locks of locked resources should be published
	public boolean getPublishExclusiveLocks() {
		boolean result;
		result = FPublishExclusiveLocks;
		return result;
	}

	public void setPublishExclusiveLocks(boolean __fpc_newval__) {
		FPublishExclusiveLocks = __fpc_newval__;
	}

	/// determines whether shared locks of locked resources should be published
	public boolean getPublishSharedLocks() {
		boolean result;
		result = FPublishSharedLocks;
		return result;
	}

	public void setPublishSharedLocks(boolean __fpc_newval__) {
		FPublishSharedLocks = __fpc_newval__;
	}

	/// Content of "Content-Type" header when a WebDAV response is returned
	public String getResponseContentType() {
		String result;
		result = FResponseContentType;
		return result;
	}

	public void setResponseContentType(String __fpc_newval__) {
		FResponseContentType = __fpc_newval__;
	}

	/// Set to true if you want the server to construct Microsoft-compatible responses
	public boolean getMicrosoftCompatible() {
		boolean result;
		result = FMSCompatible;
		return result;
	}

	public void setMicrosoftCompatible(boolean __fpc_newval__) {
		FMSCompatible = __fpc_newval__;
	}

	/// servername property exposed by the server
	public String getServerName() {
		String result;
		result = FServerName;
		return result;
	}

	public void setServerName(String __fpc_newval__) {
		FServerName = __fpc_newval__;
	}

	public boolean getUseWellKnownURIs() {
		boolean result;
		result = FUseWellKnownURIs;
		return result;
	}

	public void setUseWellKnownURIs(boolean __fpc_newval__) {
		FUseWellKnownURIs = __fpc_newval__;
	}

	public TSBWebDAVBeforeRequestEvent getOnBeforeRequest() {
		TSBWebDAVBeforeRequestEvent result = new TSBWebDAVBeforeRequestEvent();
		((FpcBaseProcVarType) FOnBeforeRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnBeforeRequest(TSBWebDAVBeforeRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnBeforeRequest);
	}

	public TSBWebDAVRequestEvent getOnRequest() {
		TSBWebDAVRequestEvent result = new TSBWebDAVRequestEvent();
		((FpcBaseProcVarType) FOnRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnRequest(TSBWebDAVRequestEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnRequest);
	}

	public TSBWebDAVResponseEvent getOnResponse() {
		TSBWebDAVResponseEvent result = new TSBWebDAVResponseEvent();
		((FpcBaseProcVarType) FOnResponse).fpcDeepCopy(result);
		return result;
	}

	public void setOnResponse(TSBWebDAVResponseEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnResponse);
	}

	public TSBWebDAVStatusCodeEvent getOnStatusCode() {
		TSBWebDAVStatusCodeEvent result = new TSBWebDAVStatusCodeEvent();
		((FpcBaseProcVarType) FOnStatusCode).fpcDeepCopy(result);
		return result;
	}

	public void setOnStatusCode(TSBWebDAVStatusCodeEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnStatusCode);
	}

	public TSBWebDAVBeforeUploadEvent getOnBeforeUpload() {
		TSBWebDAVBeforeUploadEvent result = new TSBWebDAVBeforeUploadEvent();
		((FpcBaseProcVarType) FOnBeforeUpload).fpcDeepCopy(result);
		return result;
	}

	public void setOnBeforeUpload(TSBWebDAVBeforeUploadEvent __fpc_newval__) {
		((FpcBaseProcVarType) __fpc_newval__).fpcDeepCopy(FOnBeforeUpload);
	}
}
