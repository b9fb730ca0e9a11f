package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElSRPCredentialStore;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TElVFSOutputFileHandle;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileSeekOrigin;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBFileType;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBLong;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.EElVCardCalError;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.EElWebDAVError;
import ObnoRix.DAVCommon.EElWebDAVServerError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElCardDavParamFilter;
import ObnoRix.DAVCommon.TElCardDavPropFilter;
import ObnoRix.DAVCommon.TElDirInfo;
import ObnoRix.DAVCommon.TElDirInfoAttribute;
import ObnoRix.DAVCommon.TElDirInfoPropertiesList;
import ObnoRix.DAVCommon.TElDirInfoProperty;
import ObnoRix.DAVCommon.TElVCalendar;
import ObnoRix.DAVCommon.TElVCard;
import ObnoRix.DAVCommon.TElWebDAVACE;
import ObnoRix.DAVCommon.TElWebDAVACLRestrictions;
import ObnoRix.DAVCommon.TElWebDAVFilter;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TElWebDAVNamespacePrefixMap;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TElWebDAVTextMatchFilter;
import ObnoRix.DAVCommon.TSBWebDAVACLError;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.DAVCommon.TSBWebDAVLockScope;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.SBHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.HTTPServer.TSBHTTPAfterAuthorizationEvent;
import ObnoRix.HTTPServer.TSBHTTPRequestBodyEvent;
import ObnoRix.HTTPServer.TSBHTTPRequestHeadersEvent;
import ObnoRix.HTTPServer.TSBOnGetUserPasswordEvent;
import ObnoRix.SSLCommon.TElClientCertURLsSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationStartEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TElSessionPool;
import ObnoRix.SSLServer.TSBAuthenticationLevel;
import ObnoRix.SSLServer.TSBCertificateURLsEvent;
import ObnoRix.SSLServer.TSBServerKeyNeededEvent;
import ObnoRix.SSLServer.TSBServerSrpDbNeededEvent;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;
import ObnoRix.XML.TElXMLUTF8Codec;
import java.util.Date;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

@SuppressWarnings("unchecked")
public class TElWebDAVServer extends TSBBaseObject
{
	protected boolean FSendHeaders;
    /**
     * Adapter used for entry size, dates and date updates. A nonzero status from it is treated as
     * failure.
     */
	protected TElCustomFileSystemAdapter FFSAdapter;

	protected TElHTTPSServer FHTTPSServer;

    /**
     * May be null. In that case processCopyReq skips the If-header lock-token check entirely.
     */
	protected TElWebDAVCustomLockList FGlobalLockList;
	protected TElRandom FRandom;
	protected TElWebDAVNamespacePrefixMap FNSMap;
	protected TElStringList FMIMETypesMap; /* map the file extensions to MIME types */
	protected java.lang.String FResponseContentType;
	protected boolean FMSCompatible;
	/// servername to be used
	protected java.lang.String FServerName;


  /* Current request info */
    /**
     * Request being served. The group handlers read its URL instead of their URL argument.
     */
	protected TElHTTPServerRequestParams FCurrentRequest;
	protected TElHTTPServerResponseParams FCurrentResponse;


	protected TElWebDAVLock FCurrentLock;
	protected TObject FCurrentFile;


	protected TElHashFunction FCurrentHash;
  /**
   * Bytes of a plain PUT written to the file so far.
   */
	protected long FUploaded;
  /**
   * Remaining upload bytes; -1 means unlimited.
   */
	protected long FUploadLimit;
  /**
   * When set, the remaining body chunks of the current request are ignored.
   */
	protected boolean FSkipData;
 /* For processing the PUT requests */   
	protected boolean FPutStarted;
    /**
     * These are mutable boxes created once with the object, so they can be handed out and updated
     * in place instead of being reassigned.
     */
	protected TSBString FPutURL = new TSBString();
	protected TSBBoolean FPutVCard = new TSBBoolean(); /* whether or not the URL is under the CardDAV address book */
	protected TSBBoolean FPutCal = new TSBBoolean(); /* whether or not the URL is under CalDAV calendar */
	protected TElMemoryStream FData;
	protected TElMemoryStream FResponse;
    /**
     * Body of the response XML
     */
	protected java.lang.String FRespXML;
	/// send buffer size
	protected int FSendBufferSize;
	protected long FDefaultLockTimeout;
	protected boolean FAllowInfinity;
	/**
	 * Registered properties, unique by namespace and name. See addProperty.
	 */
    /**
     * Owns its TElWebDAVProperty entries. setupStandardProperties frees every entry before
     * clearing the list, so an entry must not be freed elsewhere or shared with another owner.
     */
	protected ArrayList FPropList;
	protected boolean FPublishExclusiveLocks;
	protected boolean FPublishSharedLocks;
	protected TObject FTag;
	protected TSBWebDAVBeforeRequestEvent FOnBeforeRequest = new TSBWebDAVBeforeRequestEvent();
	protected TSBWebDAVRequestEvent FOnRequest = new TSBWebDAVRequestEvent();
	protected TSBWebDAVResponseEvent FOnResponse = new TSBWebDAVResponseEvent();
	protected TSBWebDAVStatusCodeEvent FOnStatusCode = new TSBWebDAVStatusCodeEvent();
 /* Event handlers */
	protected TSBWebDAVBeforeUploadEvent FOnBeforeUpload = new TSBWebDAVBeforeUploadEvent();
  /**
   * Each event field is used as an owned holder. The accessors below copy handler values into or
   * out of it and never replace the reference, so every field must already hold an object before
   * its getter or setter runs.
   */
	protected TSBWebDAVBeforeDownloadEvent FOnBeforeDownload = new TSBWebDAVBeforeDownloadEvent();
	protected TSBWebDAVTransferFinishedEvent FOnTransferFinished  = new TSBWebDAVTransferFinishedEvent();
	protected TSBOnGetUserPasswordEvent FOnGetUserPassword = new TSBOnGetUserPasswordEvent();
    /**
     * setupStandardProperties only checks whether this event has handler code assigned. That
     * decides if the two quota properties are registered.
     */
	protected TSBWebDAVQueryQuotaEvent FOnQueryQuota = new TSBWebDAVQueryQuotaEvent();

	//server-side SRP callback
	protected TSBServerSrpDbNeededEvent FSRPDbNeeded = new TSBServerSrpDbNeededEvent();
	protected TSBSendEvent FOnSend = new TSBSendEvent();
	protected TSBReceiveEvent FOnReceive = new TSBReceiveEvent();
	protected TSBOpenConnectionEvent FOnOpenConnection = new TSBOpenConnectionEvent();
	protected TNotifyEvent FOnCiphersNegotiated = new TNotifyEvent();
	protected TSBErrorEvent FOnSSLError = new TSBErrorEvent();
	protected TSBCertificateValidateEvent FOnCertificateValidate = new TSBCertificateValidateEvent();
	protected TSBExtensionsReceivedEvent FOnExtensionsReceived = new TSBExtensionsReceivedEvent();
	protected TSBExtensionsPreparedEvent FOnExtensionsPrepared = new TSBExtensionsPreparedEvent();
	protected TSBServerKeyNeededEvent FOnKeyNeeded = new TSBServerKeyNeededEvent();
	protected TSBRenegotiationStartEvent FOnRenegotiationStart = new TSBRenegotiationStartEvent();
	protected TSBCertificateURLsEvent FOnCertificateURLs = new TSBCertificateURLsEvent();
	protected TSBCloseConnectionEvent FOnCloseConnection = new TSBCloseConnectionEvent();


    /**
     * Name used to find the principal for the alternate URI set and the principal URL.
     */
	protected java.lang.String FUsername;
    /**
     * Passed to the CardDAV and CalDAV UID-uniqueness handlers so they can judge conflicts per
     * principal.
     */
    /**
     * Authenticated principal, or null, which current-user-principal reports as unauthenticated.
     */
	/**
	 * Passed to every ACL handler together with the URL.
	 */
	protected TElWebDAVPrincipal FPrincipal;
	protected TElWebDAVACLOptions FACLOptions;
	protected TElCardDAVOptions FCardDAVOptions;
	protected TElCalDAVOptions FCalDAVOptions;
	protected boolean FUseWellKnownURIs;
	protected boolean FRedirectToCalendar;
	protected boolean FRedirectToAddressBook;

	protected final java.lang.String generateLockToken()
	{
		java.lang.String result;
		byte []Buf;
		int DW;
		int W1;
		int W2;
		int W3;
		short B1;
		short B2;
		short B3;
		short B4;
		short B5;
		short B6;
		Buf = new byte[16];
		result = "";
		DW = 0;
		W1 = 0;
		W2 = 0;
		W3 = 0;
		B1 = 0;
		B2 = 0;
		B3 = 0;
		B4 = 0;
		B5 = 0;
		B6 = 0;
		SBRandom.sbRndGenerate(Buf, 0, 16);
		DW = ((((Buf[0]) & 0xFF) << 24) |  (((Buf[1]) & 0xFF) << 16)) |  (((Buf[2]) & 0xFF) << 8) |  ((Buf[3]) & 0xFF);
		W1 = ((((Buf[4]) & 0xFF) << 8) |  ((Buf[5]) & 0xFF)) & 0xFFFF;
		W2 = ((((Buf[6]) & 0xFF) << 8) |  ((Buf[7]) & 0xFF)) & 0xFFFF;
		W3 = ((((Buf[8]) & 0xFF) << 8) |  ((Buf[9]) & 0xFF)) & 0xFFFF;
		B1 = (short)((Buf[10]) & 0xFF);
		B2 =  (short)((Buf[11]) & 0xFF);
		B3 =  (short)((Buf[12]) & 0xFF);
		B4 =  (short)((Buf[13]) & 0xFF);
		B5 =  (short)((Buf[14]) & 0xFF);
 		B6 =  (short)((Buf[15]) & 0xFF);
 		// The 16 random bytes are printed as 8-4-4-4-12 hex groups and lowercased: 32 hex digits
 		// plus 4 hyphens make a 36-character token. Bytes 0..3 become the first group, so 0x1A
 		// 0x2B 0x3C 0x4D gives "1a2b3c4d".
 		result = result + SBUtils.intToHex(DW, 8) + "-" + SBUtils.intToHex(W1, 4) + "-" + SBUtils.intToHex(W2, 4) + "-" + SBUtils.intToHex(W3, 4) + "-" + SBUtils.intToHex(B1, 2) + SBUtils.intToHex(B2, 2) +
				SBUtils.intToHex(B3, 2) + SBUtils.intToHex(B4, 2) + SBUtils.intToHex(B5, 2) + SBUtils.intToHex(B6, 2);
		result = SBStrUtils.lowerCase(result);
		return result;
	}

	// The If header holds as soon as one of its resources satisfies all of its state conditions.
	protected final boolean evaluateIfHeader(TElWebDAVIfHeader Header)
	{
		boolean result;
		TSBWebDAVServerEvaluateIfHeaderVars nestedVars= new TSBWebDAVServerEvaluateIfHeaderVars();
		int i;
		// A header with no resources yields false.
		result = false;
		nestedVars.Header = Header;
		nestedVars.self = this;
		result = false;
		for (i = 0; i<=nestedVars.Header.getCount() - 1; i++)
		{
			result = subEvaluate(nestedVars, nestedVars.Header.getResourceByIndex(i));

			// Stops at the first resource that evaluates true or after the last one.
			if (!( !result &&nestedVars.Header.getCount() - 1 >i))
				break;
		}
		return result;
	}

	// Checks the state conditions (lock tokens and entity tags) of one resource of an If header.
	public static final boolean subEvaluate(TSBWebDAVServerEvaluateIfHeaderVars ParentVars, TElWebDAVIfResource Resource)
	{
		boolean result;
		int i;
		TSBString Value = new TSBString();
		TSBBoolean Success = new TSBBoolean();
		TElWebDAVLock Lock;
		Lock = null;
		result = true;
		// All states of the resource must hold, and the loop stops at the first false one. A
		// resource with no states yields true.
		for (i = 0; i<=Resource.getCount() - 1; i++)
		{
			int fpcOrdinal=Resource.getStateByIndex(i).getAType().fpcOrdinal();
			// Lock-token state. A true Condition requires a lock that covers the URL; a false
			// Condition is met when the token is unknown or its lock does not cover the URL.
			if (fpcOrdinal==0)
			{
				Lock = ParentVars.self.FGlobalLockList.find(Resource.getStateByIndex(i).getValue());
				if (Lock == null)
					if (!Resource.getStateByIndex(i).getCondition())
						result = true;
					else
						result = false;
				else
					if (!Resource.getStateByIndex(i).getCondition())
					{
						// Coverage is tested against the header's URL, not this resource's own
						// URI.
						if (!Lock.locksURL(ParentVars.Header.getURL()))
							result = true;
						else
							result = false;
					}
					else
						result = Lock.locksURL(ParentVars.Header.getURL());
			}
			else if (fpcOrdinal==1)
			{
				ParentVars.self.doReadProperty(ParentVars.self, ParentVars.Header.getURL(), "DAV:", "getetag", Value, null, Success);
				if (!TSBBoolean.not(Success))
				{
					if (!Resource.getStateByIndex(i).getCondition())
						result = TSBString.not_equal(Value, Resource.getStateByIndex(i).getValue());
					else
						result = TSBString.equal(Value, Resource.getStateByIndex(i).getValue());
				}
				else
					result = false;
			}
			// A state of any other type leaves result unchanged, so it carries the previous
			// state's outcome, or true if it comes first.
			if (!( result && Resource.getCount() - 1 > i))
				break;
		}
		return result;
	}

	/**
	 * Returns the first lock whose token appears in a lock-token state of an If-header resource
	 * whose URI matches URL and which is also in LockList. Returns null if there is none.
	 */
	protected final TElWebDAVLock unlockTokenProvided(java.lang.String URL, TElWebDAVIfHeader IfHeader, ArrayList LockList)
	{
		TElWebDAVLock result;
		int i;
		int j;
		result = null;
		for (i = 0; i<=IfHeader.getCount() - 1; i++)
		{
			if (SBWebDAVCommon.urlComparePaths(IfHeader.getResourceByIndex(i).getURI(), URL))
				for (j = 0; j<=IfHeader.getResourceByIndex(i).getCount() - 1; j++)
					if (IfHeader.getResourceByIndex(i).getStateByIndex(j).getAType().fpcOrdinal()==0)
					{
						result = SBWebDAVServer.findLockInList(LockList, IfHeader.getResourceByIndex(i).getStateByIndex(j).getValue());
						if (result != null)
							break;
					}
			if (result != null)
				break;
		}
		return result;
	}

	protected final TElWebDAVLock urlLocked(java.lang.String URL)
	{
		TElWebDAVLock result;
		TObject Handle;
		result = null;
		Handle = null;
		if (FGlobalLockList == null)
			result = null;
		else
		{
			// The list stays held during the search. findClose and done run in finally, so it is
			// released even if findFirst throws; Handle is then still null.
			FGlobalLockList.enter(true);
			try
			{
				Handle = null;
				TObject []tempVar = new TObject[1];
				// Only the first lock found for URL is returned.
				result = FGlobalLockList.findFirst(tempVar, URL);
				Handle = tempVar[0];
			}
			finally
			{
				FGlobalLockList.findClose(Handle);
				FGlobalLockList.done();
			}
		}
		return result;
	}

	protected final boolean resourceExists(java.lang.String URL, TSBBoolean IsPrincipal)
	{
		boolean result;
		// IsPrincipal is cleared first, so it is true only when the principal lookup below is the
		// match.
		IsPrincipal.assign(false).fpcDeepCopy(IsPrincipal);
		if (((FFSAdapter.fileExists(URL) || FFSAdapter.directoryExists(URL)) || (getACLOptions().getUseACL() && getACLOptions().getPrincipalBackend().collectionExists(URL))))
			result = true;
		else
			result = false;
		// Principals are checked only when no file, directory or principal collection exists at
		// URL.
		if ((!result && getACLOptions().getUseACL()))
		{
			result = getACLOptions().getPrincipalBackend().principalExists(URL);
			if (result)
				IsPrincipal.assign(true).fpcDeepCopy(IsPrincipal);
		}
		return result;
	}
	protected final TSBFileType resourceType(java.lang.String URL)
	{
		TSBFileType result;
		result = TSBFileType.sftUnknown;
		if (!FFSAdapter.fileExists(URL))
			if (!FFSAdapter.directoryExists(URL))
				result = TSBFileType.sftUnknown;
			else
				result = TSBFileType.sftDirectory;
		else
			result = TSBFileType.sftFile;
		return result;
	}

	protected final TSBFileType resourceType(java.lang.String URL, TSBBoolean IsPrincipal)
	{
		TSBFileType result;
		TSBBoolean IsAddressBook;
		result = TSBFileType.sftUnknown;
		IsAddressBook = new TSBBoolean();
		result = resourceType(URL, IsPrincipal, IsAddressBook);
		return result;
	}

	protected final TSBFileType resourceType(java.lang.String URL, TSBBoolean IsPrincipal, TSBBoolean IsAddressBook)
	{
		TSBFileType result;
		TSBBoolean IsCalendar;
		result = TSBFileType.sftUnknown;
		IsCalendar = new TSBBoolean();
		result = resourceType(URL, IsPrincipal, IsAddressBook, IsCalendar);
		return result;
	}

	protected final TSBFileType resourceType(java.lang.String URL, TSBBoolean IsPrincipal, TSBBoolean IsAddressBook, TSBBoolean IsCalendar)
	{
		TSBFileType result;
		result = TSBFileType.sftUnknown;
		result = resourceType(URL);
		// All flags are reset, so callers always get defined values even when no check runs.
		IsPrincipal.assign(false).fpcDeepCopy(IsPrincipal);
		IsAddressBook.assign(false).fpcDeepCopy(IsAddressBook);
		IsCalendar.assign(false).fpcDeepCopy(IsCalendar);
		// Principals are looked up only for the type with ordinal 0. The address-book and calendar
		// checks below run only for ordinal 2, the type resourceCopy handles as a directory.
		if ((result.fpcOrdinal()==0 && getACLOptions().getUseACL()))
			IsPrincipal.assign(getACLOptions().getPrincipalBackend().principalExists(URL)).fpcDeepCopy(IsPrincipal);
		if (result.fpcOrdinal()==2 && (getCardDAVOptions().getUseCardDAV() || getCalDAVOptions().getUseCalDAV()))
		{
			if (getCardDAVOptions().getUseCardDAV())
			{
				// The static address-book URL list is consulted first. The event is raised only
				// when the list has no match and a handler is assigned.
				IsAddressBook.assign(getCardDAVOptions().getAddressBookURLs().indexOf(URL) >=0).fpcDeepCopy(IsAddressBook);
				if (TSBBoolean.not(IsAddressBook) && ((TSBWebDAVCheckIfAddressBookEvent)getCardDAVOptions().getOnCheckIfAddressBook()).method.code != null)
					(((TSBWebDAVCheckIfAddressBookEvent)getCardDAVOptions().getOnCheckIfAddressBook())).invoke(this, URL, IsAddressBook);
			}
			// The calendar check runs only for URLs not already marked as address books, so
			// IsCalendar and IsAddressBook are never both true.
			if (TSBBoolean.not(IsAddressBook))
				if (getCalDAVOptions().getUseCalDAV())
					if (((TSBWebDAVCheckIfCalendarEvent)getCalDAVOptions().getOnCheckIfCalendar()).method.code != null)
						(((TSBWebDAVCheckIfCalendarEvent)getCalDAVOptions().getOnCheckIfCalendar())).invoke(this, URL, IsCalendar);
		}
		return result;
	}

	protected final int resourceDelete(java.lang.String URL)
	{
		int result;
		result = 0;
		if (!FFSAdapter.fileExists(URL))
			if (!FFSAdapter.directoryExists(URL))
				result = SBCustomFSAdapter.SB_VFS_ERROR_GENERAL;
			else
				result = FFSAdapter.directoryRemove(URL);
		else
			result = FFSAdapter.fileDelete(URL);
		return result;
	}

	protected final int resourceCopy(java.lang.String SrcURL, java.lang.String DestURL, boolean MoveOp, TElStringList ToDelete, boolean Overwrite)
	{
		int result;
		result = 0;
		int fpcOrdinal=resourceType(SrcURL).fpcOrdinal();
		if (fpcOrdinal==1)
		{
			// With Overwrite, an existing destination file is removed first; if that fails, its
			// code is returned and nothing is copied or moved.
			if (Overwrite && FFSAdapter.fileExists(DestURL))
			{
				result = FFSAdapter.fileDelete(DestURL);
				if (result != 0)
					return result;
			}

			if (!MoveOp)
				result = FFSAdapter.fileCopy(SrcURL, DestURL);
			else
				result = FFSAdapter.fileMove(SrcURL, DestURL);
		}
		else if (fpcOrdinal==2)
		{
			// Directories are only created here; moved sources are deleted later by the caller.
			if (!FFSAdapter.directoryExists(DestURL))
				result = FFSAdapter.directoryMake(DestURL);
			else
				result = 0;
			if (MoveOp)
				ToDelete.add(SrcURL);
		}
		else
			result = SBCustomFSAdapter.SB_VFS_ERROR_GENERAL;
		return result;
	}

	protected final int createEmptyFile()
	{
		int result;
		java.lang.String ContentType;
		TElWebDAVProperty Prop;
		TObject Handle;
		TElVFSOutputFileHandle Ref;
		Handle = null;
		result = 0;
		Ref = new TElVFSOutputFileHandle();
		try
		{
			// Opening and closing at once leaves the file empty. If the open fails, Handle stays
			// null, fileClose still receives it, and 500 is returned before any property is
			// written.
			if (FFSAdapter.fileOpen(FCurrentRequest.getURL(), 4, TSBFileShareMode.ssmExclusive, Ref) ==0)
			{
				Handle = Ref.Handle;
			}
			else
			{
				result = 500;
			}
		}
		finally
		{
			FFSAdapter.fileClose(Handle);
		}
		if (result != 0)
			return result;
		// The content type comes from the extension map, with the request's Content-Type header as
		// fallback.
		ContentType = FMIMETypesMap.value(SBWebDAVCommon.urlExtractExtension(FCurrentRequest.getURL()));
		if ((ContentType== null ? 0 : ContentType.length())== 0)
			ContentType = TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(), "Content-Type");
		Prop = getProperty("DAV:", "getcontenttype");
		Prop.write(FCurrentRequest.getURL(), ContentType);
		Prop = getProperty("DAV:", "getetag");
		// A fresh random 20-character entity tag, so If-header etag conditions evaluated against
		// this resource see a new value.
		Prop.write(FCurrentRequest.getURL(), SBWebDAVCommon.generateRandomStr(20));
		Prop = getProperty("DAV:", "displayname");
		Prop.write(FCurrentRequest.getURL(), SBWebDAVCommon.urlExtractResourceName(FCurrentRequest.getURL()));
		Prop = getProperty("DAV:", "getcontentlanguage");
		Prop.write(FCurrentRequest.getURL(), TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(), "Content-Language"));
		// 201 is returned only after all four properties are written.
		result = 201;
		ContentType = "";
		return result;
	}


	/**
	 * Returns true when the resource can be treated as unlocked: no lock covers URL, or the token
	 * matched a lock and no other in-use, unreleased lock remains. A malformed If header gives
	 * 400, and a failed If condition gives 412. Every other false result gives a 207 body in
	 * XMLStr.
	 */
	protected final boolean unlockURL(String URL, String Token, ArrayList[] LockList, TElWebDAVLock[] Lock, int[] StatusCode, String[] XMLStr)
	{
		boolean result = false;
		TElWebDAVIfHeader IfHeader = null;
		int i = 0;
		result = false;
		// The outputs are reset first so that every early return leaves them defined.
		Lock[0] = null;
		StatusCode[0] = 0;
		XMLStr[0] = "";
		IfHeader = new TElWebDAVIfHeader(URL);
		try
		{
			// An empty token skips the If-header checks. The call then succeeds only when no lock
			// covers the URL.
			if (!SBWebDAVServer.emptyLockToken(Token))
			{
				if (!IfHeader.process(Token))
				{
					StatusCode[0] = 400;
					return result;
				}
				if (!evaluateIfHeader(IfHeader))
				{
					StatusCode[0] = 412;
					return result;
				}
			}
			// LockList is filled before the count check, so the caller receives it even on
			// success.
			LockList[0] = FGlobalLockList.findAll(URL);
			if (LockList[0].getCount() == 0)
			{
				result = true;
				return result;
			}
			if (!SBWebDAVServer.emptyLockToken(Token))
			{
				Lock[0] = unlockTokenProvided(URL, IfHeader, LockList[0]);
				result = !(Lock[0] == null);
				if (result)
				{
					// any other lock still in use and not released keeps the resource locked
					int stop = LockList[0].getCount() - 1;
					for (i = 0; i <= stop; ++i)
					{
						if (((TElWebDAVLock)LockList[0].getItem(i)).getInUse() && !((TElWebDAVLock)LockList[0].getItem(i)).getUnlocked())
						{
							result = false;
							break;
						}
					}
				}
			}
			// Reached with no token, an unmatched token, or another active lock. Every lock on the
			// URL is reported as 423 inside one multistatus.
			if (!result)
			{
				int stop = LockList[0].getCount() - 1;
				for (i = 0; i <= stop; ++i)
				{
					// The URL goes into element text, so an href containing & or < would otherwise
					// break the XML.
					XMLStr[0] += "<d:response><d:href>" + escapeXMLText(((TElWebDAVLock)LockList[0].getItem(i)).getURL()) + "</d:href>" + "<d:status>HTTP/1.1 423 Locked</d:status>" + "<d:error><d:lock-token-submitted/></d:error></d:response>";
				}
				XMLStr[0] = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><d:multistatus xmlns:d=\"DAV:\">" + XMLStr[0] + "</d:multistatus>";
				StatusCode[0] = 207;
			}
		}
		finally
		{
			// Runs on every early return too, so the If header is always freed.
			SBUtils.freeAndNil(new Object[] { IfHeader });
		}
		return result;
	}


	/**
	 * Null passes through unchanged. For example, "a&b<c" becomes "a&amp;b&lt;c". Quotes are also
	 * escaped, so the result fits attribute values as well.
	 */
	private static String escapeXMLText(String S)
	{
		if (S == null)
			return S;
		StringBuilder sb = new StringBuilder(S.length());
		for (int j = 0; j < S.length(); ++j)
		{
			char c = S.charAt(j);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * With no prefix mapped (null or empty) the bare Name is returned. Otherwise prefix "d" and
	 * "href" give "d:href".
	 */
	protected final String appendPrefix(String NS, String Name)
	{
		String result = "";
		String Prefix = "";
		Prefix = FNSMap.getPrefix(NS);
		int tmpStrLen = 0;
		if (Prefix == null)
			tmpStrLen = 0;
		else
			tmpStrLen = Prefix.length();
		if (tmpStrLen <= 0)
			result = Name;
		else
			result = result + (Prefix + ":" + Name);
		SBUtils.releaseString(new String[] { Prefix });
		return result;
	}


	/**
	 * Copies the file into Strm in 102400-byte chunks until a read returns 0. Returns false if
	 * opening fails or any read reports an error, in which case Strm may already hold part of the
	 * data.
	 */
	protected final boolean readAllFile(String URL, TElMemoryStream Strm)
	{
		boolean result = false;
		TSBInteger ErrCode = new TSBInteger();
		int Count = 0;
		byte[] Buf = new byte[0];
		TObject Handle = null;
		int bytesRead = 0;
		TElVFSOutputFileHandle Ref;
		result = false;
		Ref = new TElVFSOutputFileHandle();
		// A nonzero result means no handle was opened, so this returns before the try that closes
		// it.
		if (FFSAdapter.fileOpen(URL, 1, TSBFileShareMode.ssmDenyWrite, Ref) != 0)
		{
			return result;
		}
		Handle = Ref.Handle;
		try
		{
			Count = 100*1024;
			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.setLength(BufRef, Count);
			Buf = BufRef[0];
			do
			{
				bytesRead = FFSAdapter.fileRead(Handle, Buf, 0, (Buf != null?Buf.length:0), ErrCode);
				if (TSBInteger.not_equal(ErrCode,0))
				{
					return result;
				}
				if (bytesRead > 0)
				{
					Strm.write(Buf, 0, bytesRead);
				}
			}
			while(bytesRead > 0);
		}
		finally
		{
			FFSAdapter.fileClose(Handle);
			SBUtils.releaseArray(new byte[][] { Buf });
		}
		result = true;
		return result;
	}


	/**
	 * A property flagged for principals, address books or calendars is listed only when the
	 * resource has that type. Unflagged properties are always listed, in FPropList order.
	 */
	protected final void buildPropnameList(String URL, ArrayList List)
	{
		TSBBoolean IsPrincipal = new TSBBoolean();
		TSBBoolean IsAddressBook = new TSBBoolean();
		TSBBoolean IsCalendar = new TSBBoolean();
		int i = 0;
		TElWebDAVProperty Prop = null;
		resourceType(URL, IsPrincipal, IsAddressBook, IsCalendar);
		int stop = FPropList.getCount() - 1;
		for (i = 0; i <= stop; ++i)
		{
			Prop = (TElWebDAVProperty)FPropList.getItem(i);
			if (TSBBoolean.and(IsPrincipal, Prop.getPrincipal()))
			{
				List.add(Prop);
			}
			else
			{
				if (TSBBoolean.and(IsAddressBook, Prop.getAddressBook()))
				{
					List.add(Prop);
				}
				else
				{
					if (TSBBoolean.and(IsCalendar, Prop.getCalendar()))
					{
						List.add(Prop);
					}
					else
					{
						if (!Prop.getPrincipal() && !Prop.getAddressBook() && !Prop.getCalendar())
							List.add(Prop);
					}
				}
			}
		}
	}


	protected final void doWriteProperty(TObject Sender, String URL, String NS, String Name, String Value, TSBBoolean Success)
	{
		TSBBoolean IsPrincipal = new TSBBoolean();
		String XMLName = "";
		int Res = 0;
		resourceType(URL, IsPrincipal);
		if (!TSBBoolean.assign(IsPrincipal))
		{
			XMLName = XMLName + ("<ns>" + NS + "</ns>") + ("<name>" + Name + "</name>");
			// The tag key is "<ns>NS</ns><name>Name</name>". It must match the one built in
			// doReadProperty and doRemoveProperty, or stored values are not found.
			Res = FFSAdapter.writeFileTag(URL, XMLName, Value);
			TSBBoolean.assign(!(Res != 0)).fpcDeepCopy(Success);
			if (Res == SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED)
				throw new EElWebDAVServerError("FileSystemAdapter events are not set");
			SBUtils.releaseString(new String[] { XMLName });
		}
		else
		{
			// Principals cannot be written. Their properties come from the principal backend.
			TSBBoolean.assign(false).fpcDeepCopy(Success);
		}
	}


	protected final void doReadProperty(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TSBBoolean IsPrincipal = new TSBBoolean();
		String XMLName = "";
		int Res = 0;
		TElWebDAVPrincipal Principal = null;
		resourceType(URL, IsPrincipal);
		if (!TSBBoolean.assign(IsPrincipal))
		{
			XMLName = XMLName + ("<ns>" + NS + "</ns>") + ("<name>" + Name + "</name>");
			Res = FFSAdapter.readFileTag(URL, XMLName, Value);
			TSBBoolean.assign(!(Res != 0)).fpcDeepCopy(Success);
			if (Res == SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED)
				throw new EElWebDAVServerError("FileSystemAdapter events are not set");
			SBUtils.releaseString(new String[] { XMLName });
		}
		else
		{
			// Principals answer only the fixed DAV: names below. Any other name sets Success to
			// false.
			TSBBoolean.assign(true).fpcDeepCopy(Success);
			if (SBStrUtils.stringEquals(NS,"DAV:") && SBStrUtils.stringEquals(Name,"displayname"))
			{
				Principal = getACLOptions().getPrincipalBackend().findPrincipalByURL(URL);
				if (Principal == null)
				{
					TSBBoolean.assign(false).fpcDeepCopy(Success);
				}
				else
					TSBString.assign(Principal.getDisplayName()).fpcDeepCopy(Value);
			}
			else if (SBStrUtils.stringEquals(NS,"DAV:") && SBStrUtils.stringEquals(Name,"getcontentlanguage"))
			{
				// Principals have no body, so they report an empty language, an XML type and a
				// length of "0".
				TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(Value);
			}
			else if (SBStrUtils.stringEquals(NS,"DAV:") && SBStrUtils.stringEquals(Name,"getcontenttype"))
			{
				TSBString.assign("application/xml").fpcDeepCopy(Value);
			}
			else if (SBStrUtils.stringEquals(NS,"DAV:") && SBStrUtils.stringEquals(Name,"getcontentlength"))
			{
				TSBString.assign("0").fpcDeepCopy(Value);
			}
			else if (SBStrUtils.stringEquals(NS,"DAV:") && SBStrUtils.stringEquals(Name,"getetag"))
			{
				Principal = getACLOptions().getPrincipalBackend().findPrincipalByURL(URL);
				if (Principal == null)
				{
					TSBBoolean.assign(false).fpcDeepCopy(Success);
				}
				else
					TSBString.assign(Principal.getETag()).fpcDeepCopy(Value);
			}
			else
				TSBBoolean.assign(false).fpcDeepCopy(Success);
		}
	}


	protected final void doRemoveProperty(TObject Sender, String URL, String NS, String Name, TSBBoolean Success)
	{
		TSBBoolean IsPrincipal = new TSBBoolean();
		String XMLName = "";
		int Res = 0;
		resourceType(URL, IsPrincipal);
		if (!TSBBoolean.assign(IsPrincipal))
		{
			XMLName = XMLName + ("<ns>" + NS + "</ns>") + ("<name>" + Name + "</name>");
			Res = FFSAdapter.deleteFileTag(URL, XMLName);
			TSBBoolean.assign(!(Res != 0)).fpcDeepCopy(Success);
			if (Res == SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED)
				throw new EElWebDAVServerError("FileSystemAdapter events are not set");
			SBUtils.releaseString(new String[] { XMLName });
		}
		else
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
		}
	}


	/**
	 * These stubs report success without storing anything.
	 */
	protected final void doSuccessStubWriteValue(TObject Sender, String URL, String NS, String Name, String Value, TSBBoolean Success)
	{
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}


	protected final void doSuccessStubRemove(TObject Sender, String URL, String NS, String Name, TSBBoolean Success)
	{
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}


	protected final void doOwnerReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElWebDAVPrincipal Principal = null;
		TElXMLDOMElement Elem = null;
		TElWebDAVPrincipalParam Param = null;
		if (((TSBWebDAVReadOwnerEvent)getACLOptions().getOnReadOwner()).method.code == null)
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
			return;
		}
		Param = new TElWebDAVPrincipalParam();
		((TSBWebDAVReadOwnerEvent)getACLOptions().getOnReadOwner()).invoke(this, URL, Param);
		Principal = Param.getValue();
		// With an Element, the URL is added as an href child. Otherwise it is returned as text in
		// Value.
		if (Element == null)
			TSBString.assign(Principal.getURL()).fpcDeepCopy(Value);
		else
		{
			Elem = ((TElXMLDOMNode)Element).getOwnerDocument().createElementNS("DAV:", appendPrefix("DAV:", "href"));
			Elem.setTextContent(Principal.getURL());
			((TElXMLDOMNode)Element).appendChild(Elem);
		}
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}


	protected final void doGroupReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElWebDAVPrincipal Principal = null;
		TElXMLDOMElement Elem = null;
		TElWebDAVPrincipalParam Param = null;
		if (((TSBWebDAVReadOwnerEvent)getACLOptions().getOnReadOwner()).method.code == null)
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
			return;
		}
		Param = new TElWebDAVPrincipalParam();
		((TSBWebDAVReadOwnerEvent)getACLOptions().getOnReadOwner()).invoke(this, URL, Param);
		Principal = Param.getValue();
		// Only the first group is reported. With no groups, nothing is written but Success is
		// still true.
		if (Principal.getGroups().getCount() > 0)
			if (Element == null)
				TSBString.assign(Principal.getGroups().getString(0)).fpcDeepCopy(Value);
			else
			{
				Elem = ((TElXMLDOMNode)Element).getOwnerDocument().createElementNS("DAV:", appendPrefix("DAV:", "href"));
				Elem.setTextContent(Principal.getGroups().getString(0));
				((TElXMLDOMNode)Element).appendChild(Elem);
			}
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}

/**
 * TElWebDAVServer implements WebDAV server side functionality. 
 * 
 */
    
	/**
	 * Builds the current-user-privilege-set value: one privilege element per bit in the handler
	 * result, in a fixed order. For example, a result with only the read and
	 * read-current-user-privilege-set bits produces two privilege elements, read and then
	 * read-current-user-privilege-set.
	 */
	protected final void doCurrentUserPrivilegeSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
    {
        TSBInteger Res = new TSBInteger();
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Elem = null, Sub = null;
        // Without a handler the property is not reported.
        if (((TSBWebDAVReadPrivilegesEvent)getACLOptions().getOnReadCurrentUserPrivileges()).method.code == null) {
        	TSBBoolean.assign(false).fpcDeepCopy(Success);
        	return;
        }
        
        ((TSBWebDAVReadPrivilegesEvent)getACLOptions().getOnReadCurrentUserPrivileges()).invoke(this, URL, FPrincipal, Res);
        // The handler must grant read-current-user-privilege-set itself, or the property is not
        // reported at all, even if other bits are set.
        if (TSBInteger.not_equal(TSBInteger.and(Res, SBWebDAVServer.wdpReadCurrUserPrivilegeSet), SBWebDAVServer.wdpReadCurrUserPrivilegeSet)) {
            TSBBoolean.assign(false).fpcDeepCopy(Success);
            return;
        }
        
        // New elements must come from the document that owns Element so they can be appended to
        // it.
        Doc = ((TElXMLDOMNode)Element).getOwnerDocument();
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpRead), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "read"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpReadACL), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "read-acl"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        // Always true here because of the check above, so a reported set always lists
        // read-current-user-privilege-set.
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpReadCurrUserPrivilegeSet), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "read-current-user-privilege-set"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpWrite), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "write"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpWriteProps), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "write-properties"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpWriteContent), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "write-content"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpWriteACL), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "write-acl"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpBind), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "bind"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpUnbind), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "unbind"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        if (TSBInteger.greater(TSBInteger.and(Res, SBWebDAVServer.wdpUnlock), 0))
        {
            Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
            ((TElXMLDOMNode)Element).appendChild(Elem);
            Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "unlock"));
            ((TElXMLDOMNode)Elem).appendChild(Sub);
        }
        
        TSBBoolean.assign(true).fpcDeepCopy(Success);
    }
    
	/**
	 * Builds the supported-privilege-set tree. Top-level privileges are listed, and only read and
	 * write get nested sub-privilege entries.
	 */
	protected final void doSupportedPrivilegeSetReadValue(TObject Sender, String URL,          
	                                                      String NS,  String Name, TSBString Value, 
	                                                      TElXMLDOMElement Element, TSBBoolean Success)
    {
        TSBWebDAVServerDoSupportedPrivilegeSetReadValueVars nestedVars = new TSBWebDAVServerDoSupportedPrivilegeSetReadValueVars();
        TSBInteger Privileges = new TSBInteger();
        short[] ArrAll = new short[0];
        short[] ArrRead = new short[0];
        short[] ArrWrite = new short[0];
        short[] Arr = new short[0];
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Root = null, Sub = null, Sub1 = null;
        int stop, innerStop, J, I;

        // The nested frame carries this instance into the static createPrivilegeElem.
        nestedVars.self = this;
        J = 0;
        I = 0;
        // No supported privileges for the URL means the property is not reported.
        if (!nestedVars.self.doGetSupportedPrivileges(URL, Privileges)) {
            TSBBoolean.assign(false).fpcDeepCopy(Success);
            return;
        }
        
        Doc = ((TElXMLDOMNode)Element).getOwnerDocument(); 
        // If the all bit is not set, top-level privileges go directly under Element. Otherwise
        // they are nested inside a supported-privilege element for all.
        if (!TSBInteger.greater(TSBInteger.and(Privileges, SBWebDAVServer.wdpAll), 0)) {
            Root = Element;
        }
        else {
            Root = createPrivilegeElem(nestedVars, Doc, SBWebDAVServer.wdpAll);
            ((TElXMLDOMNode)Element).appendChild(Root);
        }
        // top-level privileges, then the sub-privileges of read and of write
        ArrAll = SBWebDAVServer.privilegesArray((short)Privileges.value, true, false, false);
        ArrRead = SBWebDAVServer.privilegesArray((short)Privileges.value, false, true, false);
        ArrWrite = SBWebDAVServer.privilegesArray((short)Privileges.value, false, false, true);
        stop = (ArrAll != null ? ArrAll.length : 0) - 1;
        J = 0;
        if (stop >= J) {
            do {
                Sub = createPrivilegeElem(nestedVars, Doc, ArrAll[J]);
                ((TElXMLDOMNode)Root).appendChild(Sub);
                if (ArrAll[J] == SBWebDAVServer.wdpRead) {
                    Arr = ArrRead;
                } else {
                    if (ArrAll[J] == SBWebDAVServer.wdpWrite) {
                        Arr = ArrWrite;
                    } else {
                        {
                            // Clears Arr for every privilege other than read and write; without
                            // this, the sub-list from an earlier read or write entry would be
                            // nested again under the wrong privilege.
                            short[][] holder = new short[1][];
                            system.fpc_initialize_array_dynarr(holder, 0);
                            short[][] ref = holder;
                            ref[0] = Arr;
                            SBUtils.setLength(ref, 0, false);
                            Arr = ref[0];
                        }
                    }
                }
                // An empty Arr, for example after the clearing above, adds no nested entries.
                if ((Arr != null ? Arr.length : 0) > 0) {
                    innerStop = (Arr != null ? Arr.length : 0) - 1;
                    I = 0;
                    if (innerStop >= I) {
                        do {
                            Sub1 = createPrivilegeElem(nestedVars, Doc, Arr[I]);
                            ((TElXMLDOMNode)Sub).appendChild(Sub1);
                            I++;
                        } while (innerStop >= I);
                    }
                }
                J++;
            } while (stop >= J);
        }
        TSBBoolean.assign(true).fpcDeepCopy(Success);
    }
    
    /**
     * Builds one supported-privilege entry with a privilege child, an optional abstract marker and
     * a description. The description is always emitted, even when the handler leaves Desc and Lang
     * empty.
     */
    public static final TElXMLDOMElement createPrivilegeElem(TSBWebDAVServerDoSupportedPrivilegeSetReadValueVars parentFrame, TElXMLDOMDocument Doc, short Privilege)
    {
        TElXMLDOMElement result = null;
        TSBString Desc = new TSBString();
        TSBString Lang = new TSBString();
        TElXMLDOMElement Sub1 = null;
        TElXMLDOMElement Sub2 = null;
        result = Doc.createElementNS("DAV:", parentFrame.self.appendPrefix("DAV:", "supported-privilege"));
        Sub1 = Doc.createElementNS("DAV:", parentFrame.self.appendPrefix("DAV:", "privilege"));
        ((TElXMLDOMNode)result).appendChild(Sub1);
        Sub2 = Doc.createElementNS("DAV:", parentFrame.self.appendPrefix("DAV:", SBWebDAVServer.privilegeToStr(Privilege)));
        ((TElXMLDOMNode)Sub1).appendChild(Sub2);
        if (parentFrame.self.isPrivilegeAbstract(Privilege)) {
            Sub1 = Doc.createElementNS("DAV:", parentFrame.self.appendPrefix("DAV:", "abstract"));
            ((TElXMLDOMNode)result).appendChild(Sub1);
        }
        
        parentFrame.self.doGetPrivilegeDescription(Privilege, Desc, Lang);
        Sub1 = Doc.createElementNS("DAV:", parentFrame.self.appendPrefix("DAV:", "description"));
        // The lang attribute is set in the XML namespace, so it serializes as xml:lang.
        Sub1.setAttributeNS("http://www.w3.org/XML/1998/namespace", "lang",TSBString.assign(Lang));
        Sub1.setTextContent(TSBString.assign(Desc));
        ((TElXMLDOMNode)result).appendChild(Sub1);
        return result;
    }

    /**
     * The restrictions handler is optional. Without it, a freshly created restrictions object is
     * saved, and Success is true in both cases.
     */
    protected final void doAclRestrictionsReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
    {
        TElWebDAVACLRestrictions Restr = null;
        Restr = new TElWebDAVACLRestrictions();
        try {
            if (((TSBWebDAVGetACLRestrictionsEvent)getACLOptions().getOnGetACLRestrictions()).method.code != null) {
            	((TSBWebDAVGetACLRestrictionsEvent)getACLOptions().getOnGetACLRestrictions()).invoke(this, URL, FPrincipal, Restr);
            }
            
            Restr.saveToXML(Element);
            TSBBoolean.assign(true).fpcDeepCopy(Success);
        } finally {
            Object[] os = new Object[1];
            os[0] = Restr;
            SBUtils.freeAndNil(os);
            Restr = (TElWebDAVACLRestrictions) os[0];
        }
    }

    /**
     * Builds one ace element per ACE returned by the handler, in list order. With no handler the
     * property is not reported. An empty list gives Success true and no ace elements.
     */
    protected final void doAclReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, 
    		                            TElXMLDOMElement Element, TSBBoolean Success) 
    {
        TSBBoolean OwnList = new TSBBoolean();
        short[] Arr = new short[0];
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Root = null, Elem = null, Sub = null, Sub1 = null, Sub2 = null;
        ArrayList List = null;
        TElWebDAVACE Ace = null;
        int stop, grantStop, denyStop, I, Q;

        I = 0;
        Q = 0;
        if (((TSBWebDAVGetACLEvent)getACLOptions().getOnGetACL()).method.code == null) {
            TSBBoolean.assign(false).fpcDeepCopy(Success);
            return;
        }
        
        List = new ArrayList();
        try {
            // Defaults to false so a handler that does not touch OwnList keeps its ACE objects
            // alive.
            TSBBoolean.assign(false).fpcDeepCopy(OwnList);
            ((TSBWebDAVGetACLEvent)getACLOptions().getOnGetACL()).invoke(this, URL, FPrincipal, List, OwnList);
            Doc = ((TElXMLDOMNode)Element).getOwnerDocument();
            stop = List.getCount() - 1;
            I = 0;
            if (stop >= I) {
                do {
                    Ace = (TElWebDAVACE)List.getItem(I);
                    Root = Doc.createElementNS("DAV:", appendPrefix("DAV:", "ace"));
                    ((TElXMLDOMNode)Element).appendChild(Root);
                    
                    // An ACE whose principal type has ordinal 0 is rejected, which aborts the
                    // whole property. Every other type gets a wrapper element, either principal or
                    // invert.
                    switch (Ace.getPrincipalType().fpcOrdinal()) {
                        case 0:
                            throw new EElWebDAVServerError("Internal error");
                        
                        default:
                                
                            if (!Ace.getInvert()) {
                                Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "principal"));
                                ((TElXMLDOMNode)Root).appendChild(Elem);
                            }
                            else {
                                Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "invert"));
                                ((TElXMLDOMNode)Root).appendChild(Elem);
                            }
                            break;
                    }
                    
                    // The principal descriptor goes into whichever wrapper was created above.
                    // Ordinal 0 cannot reach this point because the first switch throws for it.
                    switch (Ace.getPrincipalType().fpcOrdinal()) {
                        case 0:
                            break;
                        case 1:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "all"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                            }
                            break;
                        case 2:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "authenticated"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                            }
                            break;
                        case 3:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "unauthenticated"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                            }
                            break;
                        case 4:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "self"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                            }
                            break;
                        case 5:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "href"));
                                // The href text is taken from the ACE value.
                                Sub.setTextContent(Ace.getValue());
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                            }
                            break;
                        case 6:
                        	{
                                // The property name comes from the ACE value and is always placed
                                // in the DAV: namespace.
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "property"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                                Sub1 = Doc.createElementNS("DAV:", appendPrefix("DAV:", Ace.getValue()));
                                ((TElXMLDOMNode)Sub).appendChild(Sub1);
                            }
                            break;
                        case 7:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "property"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                                Sub1 = Doc.createElementNS("DAV:", appendPrefix("DAV:", "owner"));
                                ((TElXMLDOMNode)Sub).appendChild(Sub1);
                            }
                            break;
                        case 8:
                        	{
                                Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "property"));
                                ((TElXMLDOMNode)Elem).appendChild(Sub);
                                Sub1 = Doc.createElementNS("DAV:", appendPrefix("DAV:", "group"));
                                ((TElXMLDOMNode)Sub).appendChild(Sub1);
                            }
                            break;
                    }
                    
                    // Inherited and protected markers are placed before grant and deny within each
                    // ace element.
                    if (Ace.get_Inherited()) {
                        Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "inherited"));
                        ((TElXMLDOMNode)Root).appendChild(Sub);
                    }
                    
                    if (Ace.get_Protected()) {
                        Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "protected"));
                        ((TElXMLDOMNode)Root).appendChild(Sub);
                    }
                    
                    // All three flags are set, so top-level privileges and the sub-privileges of
                    // read and write are listed together.
                    Arr = SBWebDAVServer.privilegesArray(Ace.getGrant(), true, true, true);
                    // The grant element is created only for a non-empty array. The loop below runs
                    // only in that case, so Sub is always this grant element when privileges are
                    // appended. If every entry is abstract, the grant element stays empty.
                    if ((Arr != null ? Arr.length : 0) > 0) {
                        Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "grant"));
                        ((TElXMLDOMNode)Root).appendChild(Sub);
                    }
                    
                    grantStop = (Arr != null ? Arr.length : 0)-1;
                    Q = 0;
                    if (grantStop >= Q) {
                        do {
                            // Abstract privileges cannot be granted or denied on their own, so
                            // they are left out of grant and deny.
                            if (!isPrivilegeAbstract(Arr[Q])) {
                                Sub1 = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
                                ((TElXMLDOMNode)Sub).appendChild(Sub1);
                                Sub2 = Doc.createElementNS("DAV:", appendPrefix("DAV:", SBWebDAVServer.privilegeToStr(Arr[Q])));
                                ((TElXMLDOMNode)Sub1).appendChild(Sub2);
                            }
                            Q++;
                        } while (grantStop >= Q);
                    }
                    // Same rules as grant: the deny element appears only for a non-empty array,
                    // and abstract privileges are skipped.
                    Arr = SBWebDAVServer.privilegesArray(Ace.getDeny(), true, true, true);
                    if ((Arr != null ? Arr.length : 0) > 0) {
                        Sub = Doc.createElementNS("DAV:", appendPrefix("DAV:", "deny"));
                        ((TElXMLDOMNode)Root).appendChild(Sub);
                    }
                    denyStop = (Arr != null ? Arr.length : 0)-1;
                    Q = 0;
                    if (denyStop >= Q) {
                        do {
                            if (!isPrivilegeAbstract(Arr[Q])) {
                                Sub1 = Doc.createElementNS("DAV:", appendPrefix("DAV:", "privilege"));
                                ((TElXMLDOMNode)Sub).appendChild(Sub1);
                                Sub2 = Doc.createElementNS("DAV:", appendPrefix("DAV:", SBWebDAVServer.privilegeToStr(Arr[Q])));
                                ((TElXMLDOMNode)Sub1).appendChild(Sub2);
                            }
                            Q++;
                        } while (denyStop >= Q);
                    }
                    I++;
                } while (stop >= I);
            }
            
            TSBBoolean.assign(true).fpcDeepCopy(Success);
        } finally {
            // Items are freed only when the handler set OwnList; otherwise the handler keeps
            // ownership of the ACE objects. The list itself is always freed, even when building
            // the XML throws.
            if (TSBBoolean.assign(OwnList)) {
                for (int index = 0, last = List.getCount() - 1; index <= last; index++) {
                	((TElWebDAVACE)List.getItem(index)).Free();                
                }
            }
            Object[] os = new Object[1];
            os[0] = List;
            SBUtils.freeAndNil(os);
            List = (ArrayList) os[0];
        }
    }

    protected final void doAclWriteValue(TObject Sender, String URL, String NS, String Name, String Value, TSBBoolean Success)
    {
        TSBBoolean.assign(true).fpcDeepCopy(Success);
    }

    /**
     * Each URL from the handler becomes one href child, in list order. An empty list still gives
     * Success true.
     */
    protected final void doInheritedAclSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
    {
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Elem = null;
        TElStringList List = null;
        int stop, I;

        I = 0;
        if (((TSBWebDAVGetURLSetEvent)getACLOptions().getOnGetInheritedACLSet()).method.code == null) {
        	TSBBoolean.assign(false).fpcDeepCopy(Success);
        	return;
        }
            
        List = new TElStringList();
        try {
            (((TSBWebDAVGetURLSetEvent)getACLOptions().getOnGetInheritedACLSet())).invoke(this, URL, FPrincipal, List);
            Doc = ((TElXMLDOMNode)Element).getOwnerDocument();
            stop = List.getCount() - 1;
            I = 0;
            if (stop >= I) {
                do {
                    Elem = Doc.createElementNS("DAV:", appendPrefix("DAV:", "href"));
                    Elem.setTextContent(List.getString(I));
                    ((TElXMLDOMNode)Element).appendChild(Elem);
                    I++;
                } while (stop >= I);
            }
            TSBBoolean.assign(true).fpcDeepCopy(Success);
        } finally {
            Object[] os = new Object[1];
            os[0] = List;
            SBUtils.freeAndNil(os);
            List = (TElStringList) os[0];
        }
    }

/**
 * Property read and write handlers of the WebDAV server that fill or store DAV properties
 * such as principals, ACL sets, locks, resource types, sizes, dates and CardDAV/CalDAV
 * capabilities.
 */

  /**
   * Writes each address book home of URL as a DAV href child of Element. Success is always true.
   */
  protected final void doAddressBookHomeSetReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElStringList List;
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;

    List = new TElStringList();
    try
    {
      // The backend's result is not checked, so an empty list still succeeds with no href
      // children.
      getACLOptions().getPrincipalBackend().getPrincipalAddressBookHomeSet(URL, List);

      Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();

      int tempVar = List.getCount() - 1;
      for (int i = 0; i <= tempVar; i++)
      {
        Elem = Doc.createElementNS("DAV:",
          appendPrefix("DAV:", "href"));
        Elem.setTextContent(List.getString(i));
        ((TElXMLDOMNode)(Element)).appendChild(Elem);
      }
    }
    finally
    {
      // freeAndNil takes a one-element array so it can clear the slot. Copying it back leaves the
      // local reference null. This runs on every exit path, including exceptions from the XML
      // calls.
      Object[] os = new Object[1];
      os[0] = List;
      SBUtils.freeAndNil(os);
      List = (TElStringList) os[0];
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doAltURISetReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElWebDAVPrincipal Principal;
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    int i;

    Principal = getACLOptions().getPrincipalBackend()
        .findPrincipalByName(FUsername);

    // The set is read from the principal named by FUsername, not from URL. Groups and unknown
    // names give Success false.
    if (!(Principal != null) || Principal.getIsGroup())
    {
      TSBBoolean.assign(false).fpcDeepCopy(Success);
      return;
    }

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
    int tempVar = Principal.getAlternateURISet().getCount() - 1;
    for (i = 0; i <= tempVar; i++)
    {
      Elem = Doc.createElementNS("DAV:",
        appendPrefix("DAV:", "href"));
      Elem.setTextContent(Principal.getAlternateURISet().getString(i));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  /**
   * Reports the entry size as a decimal string in Value.
   */
  protected final void doContentLengthReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElVFSEntryInformation Info;

    Info = new TElVFSEntryInformation();
    try
    {
      // A nonzero status from the adapter means the entry could not be read; Value is left
      // untouched in that case.
      if (FFSAdapter.getEntryInformation(URL, Info) != 0)
        TSBBoolean.assign(false).fpcDeepCopy(Success);
      else
      {
        TSBString.assign(SBStrUtils.intToStr(Info.getSize()))
            .fpcDeepCopy(Value);
        TSBBoolean.assign(true).fpcDeepCopy(Success);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = Info;
      SBUtils.freeAndNil(os);
      Info = (TElVFSEntryInformation) os[0];
    }
  }

  /**
   * Reports the creation date of the entry at URL in ISO form.
   */
  protected final void doCreationDateReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElVFSEntryInformation Info;

    Info = new TElVFSEntryInformation();
    try
    {
      if (FFSAdapter.getEntryInformation(URL, Info) != 0)
        TSBBoolean.assign(false).fpcDeepCopy(Success);
      else
      {
        // Creation date is rendered in ISO form, while last-modified below uses the HTTP date
        // form. Each writer parses the same form its reader produces.
        TSBString.assign(SBWebDAVCommon.dateTimeToISOTime(Info.getDateCreated()))
            .fpcDeepCopy(Value);
        TSBBoolean.assign(true).fpcDeepCopy(Success);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = Info;
      SBUtils.freeAndNil(os);
      Info = (TElVFSEntryInformation) os[0];
    }
  }

  /**
   * Parses an ISO time and stores it as the creation date of URL.
   */
  protected final void doCreationDateWriteValue(TObject Sender, String URL, String NS,
      String Name, String Value, TSBBoolean Success)
  {
    boolean Res;
    TElVFSEntryInformation Info;

    Info = new TElVFSEntryInformation();
    try
    {
      // The value is parsed before the adapter call; if parsing throws, finally still frees Info
      // and Success is not assigned.
      Info.setDateCreated(SBWebDAVCommon.isoTimeToDateTime(Value));
      if (FFSAdapter.setEntryInformation(URL, Info, 4) != 0)
        Res = false;
      else
        Res = true;

      // Success mirrors the adapter status: zero means stored.
      TSBBoolean.assign(Res).fpcDeepCopy(Success);
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = Info;
      SBUtils.freeAndNil(os);
      Info = (TElVFSEntryInformation) os[0];
    }
  }

  protected final void doCurrentUserPrincipalReadValue(TObject Sender, String URL,
      String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
    // A null FPrincipal is reported as DAV unauthenticated instead of failing, so this property
    // always succeeds.
    if (FPrincipal == null)
      Elem = Doc.createElementNS("DAV:",
        appendPrefix("DAV:", "unauthenticated"));
    else
    {
      Elem = Doc.createElementNS("DAV:",
        appendPrefix("DAV:", "href"));
      Elem.setTextContent(FPrincipal.getURL());
    }

    ((TElXMLDOMNode)(Element)).appendChild(Elem);

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doGroupMemberSetReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElStringList SL;
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    int i;

    SL = new TElStringList();
    try
    {
      // The lookup uses the URL of the current request, not the URL argument. If the backend
      // returns false, Success is set to false and the return skips the true assignment after the
      // try block, while finally still frees SL.
      if (!getACLOptions().getPrincipalBackend().getGroupMemberSet(FCurrentRequest.getURL(), SL))
      {
        TSBBoolean.assign(false).fpcDeepCopy(Success);
        return;
      }

      Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();

      int tempVar = SL.getCount() - 1;
      for (i = 0; i <= tempVar; i++)
      {
        Elem = Doc.createElementNS("DAV:",
          appendPrefix("DAV:", "href"));
        Elem.setTextContent(SL.getString(i));
        ((TElXMLDOMNode)(Element)).appendChild(Elem);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = SL;
      SBUtils.freeAndNil(os);
      SL = (TElStringList) os[0];
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doGroupMembershipReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    TElStringList SL;
    int i;

    SL = new TElStringList();
    try
    {
      // Same pattern as the group member set: keyed by the current request URL, and a false result
      // returns early with Success false after SL is freed.
      if (!getACLOptions().getPrincipalBackend().getGroupMembership(FCurrentRequest.getURL(), SL))
      {
        TSBBoolean.assign(false).fpcDeepCopy(Success);
        return;
      }

      Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
      int tempVar = SL.getCount() - 1;
      for (i = 0; i <= tempVar; i++)
      {
        Elem = Doc.createElementNS("DAV:",
          appendPrefix("DAV:", "href"));
        Elem.setTextContent(SL.getString(i));
        ((TElXMLDOMNode)(Element)).appendChild(Elem);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = SL;
      SBUtils.freeAndNil(os);
      SL = (TElStringList) os[0];
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  /**
   * Reports the modification date in HTTP date form.
   */
  protected final void doLastModifiedReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElVFSEntryInformation Info;

    Info = new TElVFSEntryInformation();
    try
    {
      if (FFSAdapter.getEntryInformation(URL, Info) != 0)
        TSBBoolean.assign(false).fpcDeepCopy(Success);
      else
      {
        TSBString.assign(TElHTTPUtils.dateTimeToHTTPTime(Info.getDateModified()))
            .fpcDeepCopy(Value);
        TSBBoolean.assign(true).fpcDeepCopy(Success);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = Info;
      SBUtils.freeAndNil(os);
      Info = (TElVFSEntryInformation) os[0];
    }
  }

  /**
   * Stores an HTTP date as the modification date of URL.
   */
  protected final void doLastModifiedWriteValue(TObject Sender, String URL, String NS,
      String Name, String Value, TSBBoolean Success)
  {
    boolean Res;
    TElVFSEntryInformation Info;

    Info = new TElVFSEntryInformation();
    try
    {
      // Parses the HTTP date form that doLastModifiedReadValue emits, then stores it through the
      // adapter with its own flag value.
      Info.setDateModified(TElHTTPUtils.httpTimeToDateTime(Value));

      if (FFSAdapter.setEntryInformation(URL, Info, 2) != 0)
        Res = false;
      else
        Res = true;

      TSBBoolean.assign(Res).fpcDeepCopy(Success);
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = Info;
      SBUtils.freeAndNil(os);
      Info = (TElVFSEntryInformation) os[0];
    }
  }

  protected final void doMaxCalResourceSizeReadValue(TObject Sender, String URL,
      String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    int Limit;

    // A configured size of zero or less means no limit, which is reported as the largest int: 0
    // gives "2147483647".
    if (getCalDAVOptions().getMaxResourceSize() <= 0)
      Limit = Integer.MAX_VALUE;
    else
      Limit = getCalDAVOptions().getMaxResourceSize();

    TSBString.assign(SBStrUtils.intToStr(Limit)).fpcDeepCopy(Value);
    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doMaxCardResourceSizeReadValue(TObject Sender, String URL,
      String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    int Limit;

    // Same rule as the CalDAV limit: a non-positive setting is published as 2147483647.
    if (getCardDAVOptions().getMaxResourceSize() <= 0)
      Limit = Integer.MAX_VALUE;
    else
      Limit = getCardDAVOptions().getMaxResourceSize();

    TSBString.assign(SBStrUtils.intToStr(Limit)).fpcDeepCopy(Value);
    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doPrincipalCollectionSetReadValue(TObject Sender, String URL,
      String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElStringList List;
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    int i;

    List = new TElStringList();

    try
    {
      // As with the home set, an empty collection set yields an empty element with Success true.
      getACLOptions().getPrincipalBackend().getPrincipalCollectionSet(URL, List);
      Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();

      int tempVar = List.getCount() - 1;
      for (i = 0; i <= tempVar; i++)
      {
        Elem = Doc.createElementNS("DAV:",
          appendPrefix("DAV:", "href"));
        Elem.setTextContent(List.getString(i));
        ((TElXMLDOMNode)(Element)).appendChild(Elem);
      }
    }
    finally
    {
      Object[] os = new Object[1];
      os[0] = List;
      SBUtils.freeAndNil(os);
      List = (TElStringList) os[0];
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doPrincipalURLReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElWebDAVPrincipal Principal;
    TElXMLDOMElement Elem;

    Principal = getACLOptions().getPrincipalBackend()
        .findPrincipalByName(FUsername);

    // Unknown users and group principals make the property fail rather than return an empty value.
    if (!(Principal != null) || Principal.getIsGroup())
    {
      TSBBoolean.assign(false).fpcDeepCopy(Success);
      return;
    }

    // A null Element means the caller wants the URL as a plain string in Value. Otherwise it is
    // appended as a DAV href child.
    if (Element == null)
      TSBString.assign(Principal.getURL()).fpcDeepCopy(Value);
    else
    {
      Elem = ((TElXMLDOMNode)(Element)).getOwnerDocument().createElementNS(
          "DAV:",
        appendPrefix("DAV:", "href"));
      Elem.setTextContent(Principal.getURL());

      ((TElXMLDOMNode)(Element)).appendChild(Elem);
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  /**
   * Builds resourcetype children from the resource kind and the principal, address book and
   * calendar flags.
   */
  protected final void doResourceTypeReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TSBBoolean IsPrincipal = new TSBBoolean();
    TSBBoolean IsAddressBook = new TSBBoolean();
    TSBBoolean IsCalendar = new TSBBoolean();
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    TSBFileType FileType;

    FileType = TSBFileType.sftUnknown;
    // The sftUnknown assignment above is always overwritten here. resourceType also fills the
    // three flags read below.
    FileType = resourceType(URL, IsPrincipal, IsAddressBook, IsCalendar);

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
    // ordinal 2 denotes a directory (collection)
    if (FileType.fpcOrdinal() == 2)
    {
        Elem = Doc.createElementNS("DAV:",
          appendPrefix("DAV:", "collection"));
        ((TElXMLDOMNode)(Element)).appendChild(Elem);
        // An address book flag wins over a calendar flag, so at most one of the two markers
        // follows the collection element.
        if (TSBBoolean.assign(IsAddressBook))
        {
          Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav",
            appendPrefix("urn:ietf:params:xml:ns:carddav", "addressbook"));
          ((TElXMLDOMNode)(Element)).appendChild(Elem);
        }
        else if (TSBBoolean.assign(IsCalendar))
        {
          Elem = Doc.createElementNS("urn:ietf:params:xml:ns:caldav",
            appendPrefix("urn:ietf:params:xml:ns:caldav", "calendar"));
          ((TElXMLDOMNode)(Element)).appendChild(Elem);
        }
    }
    else
    {
        // A principal marker is only added to non-collection resources, so a directory flagged as
        // a principal reports just collection. An unknown type still succeeds with an empty value.
        if (TSBBoolean.assign(IsPrincipal))
        {
          Elem = Doc.createElementNS("DAV:",
            appendPrefix("DAV:", "principal"));
          ((TElXMLDOMNode)(Element)).appendChild(Elem);
        }
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doSupportedAddressDataReadValue(TObject Sender, String URL,
      String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();

    // Two address-data-type entries are published, vCard 3.0 and 4.0, both under content type
    // text/vcard.
    Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav",
      appendPrefix("urn:ietf:params:xml:ns:carddav", "address-data-type"));
    Elem.setAttributeNS("urn:ietf:params:xml:ns:carddav", "content-type",
      "text/vcard");
    Elem.setAttributeNS("urn:ietf:params:xml:ns:carddav", "version", "3.0");
    ((TElXMLDOMNode)(Element)).appendChild(Elem);

    Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav",
      appendPrefix("urn:ietf:params:xml:ns:carddav", "address-data-type"));
    Elem.setAttributeNS("urn:ietf:params:xml:ns:carddav", "content-type",
      "text/vcard");
    Elem.setAttributeNS("urn:ietf:params:xml:ns:carddav", "version", "4.0");
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  protected final void doSupportedlockReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;
    TElXMLDOMElement Sub1;
    TElXMLDOMElement Sub2;

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
    // Two lock entries are advertised, both for write locks: one exclusive and one shared. Sub1
    // and Sub2 are reused for each level.
    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "lockentry"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    Sub1 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "lockscope"));
    ((TElXMLDOMNode)(Elem)).appendChild(Sub1);
    Sub2 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "exclusive"));
    ((TElXMLDOMNode)(Sub1)).appendChild(Sub2);

    Sub1 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "locktype"));
    ((TElXMLDOMNode)(Elem)).appendChild(Sub1);
    Sub2 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "write"));
    ((TElXMLDOMNode)(Sub1)).appendChild(Sub2);

    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "lockentry"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    Sub1 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "lockscope"));
    ((TElXMLDOMNode)(Elem)).appendChild(Sub1);
    Sub2 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "shared"));
    ((TElXMLDOMNode)(Sub1)).appendChild(Sub2);

    Sub1 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "locktype"));
    ((TElXMLDOMNode)(Elem)).appendChild(Sub1);
    Sub2 = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "write"));
    ((TElXMLDOMNode)(Sub1)).appendChild(Sub2);

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  /**
   * Lists the REPORT methods supported for the resource.
   */
  protected final void doSupportedReportSetReadValue(TObject Sender, String URL, String NS,
      String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
  {
    TElXMLDOMDocument Doc;
    TElXMLDOMElement Elem;

    Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();

    // The four ACL reports are listed for every resource. CardDAV and CalDAV reports are added
    // only when those options are on.
    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "acl-principal-prop-set"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "principal-match"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "principal-property-search"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);
    Elem = Doc.createElementNS("DAV:",
      appendPrefix("DAV:", "principal-search-property-set"));
    ((TElXMLDOMNode)(Element)).appendChild(Elem);

    // Address book reports only appear when CardDAV is enabled.
    if (getCardDAVOptions().getUseCardDAV())
    {
      Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav",
        appendPrefix("urn:ietf:params:xml:ns:carddav", "addressbook-query"));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
      Elem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav",
        appendPrefix("urn:ietf:params:xml:ns:carddav", "addressbook-multiget"));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
    }
    // Calendar query, multiget and free-busy reports only appear when CalDAV is enabled.
    if (getCalDAVOptions().getUseCalDAV())
    {
      Elem = Doc.createElementNS("urn:ietf:params:xml:ns:caldav",
        appendPrefix("urn:ietf:params:xml:ns:caldav", "calendar-query"));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
      Elem = Doc.createElementNS("urn:ietf:params:xml:ns:caldav",
        appendPrefix("urn:ietf:params:xml:ns:caldav", "calendar-multiget"));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
      Elem = Doc.createElementNS("urn:ietf:params:xml:ns:caldav",
        appendPrefix("urn:ietf:params:xml:ns:caldav", "free-busy-query"));
      ((TElXMLDOMNode)(Element)).appendChild(Elem);
    }

    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }
	
	/**
	 * Writes the principal's address as a DAV href child. When no principal matches the URL,
	 * nothing is appended and Success is false.
	 */
	protected final void doPrincipalAddressReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElWebDAVPrincipal Principal;
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		
		Principal = null;
		Doc = null;
		Elem = null;
		Principal = getACLOptions().getPrincipalBackend().findPrincipalByURL(URL);
		if (Principal != null)
		{
			Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
			Elem = (TElXMLDOMElement)(Doc.createElementNS("DAV:", appendPrefix("DAV:", "href")));
			Elem.setTextContent(Principal.getAddress());
			((TElXMLDOMNode)(Element)).appendChild(Elem);
			TSBBoolean.assign(true).fpcDeepCopy(Success);
		}
		else
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
		}
	}
	
	/**
	 * Adds one supported-collation child per collation in a fixed order and always succeeds. The
	 * CalDAV handler below does the same in its own namespace.
	 */
	protected final void doCardSupportedCollationSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		
		Doc = null;
		Elem = null;
		Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:carddav", appendPrefix("urn:ietf:params:xml:ns:carddav", "supported-collation")));
		Elem.setTextContent("i;ascii-casemap");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:carddav", appendPrefix("urn:ietf:params:xml:ns:carddav", "supported-collation")));
		Elem.setTextContent("i;unicode-casemap");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:carddav", appendPrefix("urn:ietf:params:xml:ns:carddav", "supported-collation")));
		Elem.setTextContent("i;octet");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doCalSupportedCollationSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		
		Doc = null;
		Elem = null;
		Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "supported-collation")));
		Elem.setTextContent("i;ascii-casemap");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "supported-collation")));
		Elem.setTextContent("i;unicode-casemap");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "supported-collation")));
		Elem.setTextContent("i;octet");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	/**
	 * Fills a CardDAV address-data element with the stored vCard, trimmed to the requested
	 * properties. Param must be the TElWebDAVAddressBookRequest for this report, because the
	 * filter result is written back onto it.
	 */
	protected final void doAddressDataReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TObject Param, TSBBoolean Success)
	{
		TSBWebDAVServerDoAddressDataReadValueVars nestedVars = new TSBWebDAVServerDoAddressDataReadValueVars();
		TSBString ContentType;
		byte[] Buf;
		TElVCard VCard;
		TElWebDAVAddressBookRequest Request;
		TElMemoryStream MS;
		TElStringList SL;
		
		ContentType = new TSBString();
		Buf = new byte[0];
		VCard = null;
		Request = null;
		MS = null;
		SL = null;
		// Success is set by the content-type lookup. If that lookup fails, it stays false and the
		// resource is never read.
		doReadProperty(this, URL, "DAV:", "getcontenttype", ContentType, null, Success);

		if (TSBBoolean.not(Success))
		{
			return;
		}

		// Only resources stored as text/vcard are parsed. Anything else reports failure instead of
		// an empty element.
		if (!(SBStrUtils.stringEquals(TSBString.assign(ContentType), "text/vcard")))
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
			return;
		}

		VCard = new TElVCard();
		try
		{
			MS = new TElMemoryStream();
			try
			{
				readAllFile(URL, MS);
				((TElStream)(MS)).setPosition(0L);
				// A vCard that does not parse turns into Success = false. The stream is still
				// freed by the outer finally.
				try
				{
					((TElDirInfo)(VCard)).loadFromStream(MS);
				}
				catch (Throwable e)
				{
					TSBBoolean.assign(false).fpcDeepCopy(Success);
					return;
				}
			}
			finally
			{
				{
					// The one-slot array lets freeAndNil clear the variable, so MS is null again
					// before it is reused below.
					Object[] os = new Object[1];
					os[0] = MS;
					SBUtils.freeAndNil(os);
					MS = (TElMemoryStream)os[0];
				}
			}

			Request = ((TElWebDAVAddressBookRequest)(Param));
			((TElWebDAVExtendedRequest)(Request)).setEvaluationResult(evaluateFilter(VCard, Request));

			// A card that fails the filter still reports Success = true but writes no content.
			// Callers should tell matches apart by the evaluation result, not by Success.
			if (!(((TElWebDAVExtendedRequest)(Request)).getEvaluationResult()))
			{
				TSBBoolean.assign(true).fpcDeepCopy(Success);
				return;
			}

			// With allprop the include list is left alone and the whole card is written out.
			if (!(((TElWebDAVExtendedRequest)(Request)).getAllProp()))
			{
				SL = preparePropNames(nestedVars, Request.getNames());
				try
				{
					((TElDirInfo)(VCard)).getInclude().assign(SL);
				}
				finally
				{
					{
						Object[] os = new Object[1];
						os[0] = SL;
						SBUtils.freeAndNil(os);
						SL = (TElStringList)os[0];
					}
				}
			}

			MS = new TElMemoryStream();
			try
			{
				((TElDirInfo)(VCard)).saveToStream(MS);
				((TElStream)(MS)).setPosition(0L);
				{
					byte[][] holder = new byte[1][];
					system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holderRef = holder;
					holderRef[0] = Buf;
					// The buffer is sized to the serialized length, so the single read fills it.
					// The length is cast to int, so the output must stay under 2 GB.
					SBUtils.setLength(holderRef, (int)(MS.getLength()));
					Buf = holderRef[0];
				}
				MS.read(Buf, 0, Buf != null ? Buf.length : 0);
			}
			finally
			{
				{
					Object[] os = new Object[1];
					os[0] = MS;
					SBUtils.freeAndNil(os);
					MS = (TElMemoryStream)os[0];
				}
			}

			// The serialized card is decoded as UTF-8 before it becomes the element's text.
			Element.setTextContent(SBStrUtils.utf8ToStr(Buf));
			{
				byte[][] holder = new byte[1][];
				system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holderRef = holder;
				holderRef[0] = Buf;
				SBUtils.releaseArray(holderRef);
				Buf = holderRef[0];
			}
		}
		finally
		{
			{
				Object[] os = new Object[1];
				os[0] = VCard;
				SBUtils.freeAndNil(os);
				VCard = (TElVCard)os[0];
			}
		}
	}

	// Builds the vCard include list: the VCARD component followed by each requested property.
	public static final TElStringList preparePropNames(TSBWebDAVServerDoAddressDataReadValueVars parentFrame, TElStringList SL)
	{
		TElStringList result;
		int index = 0;

		result = (TElStringList)(new TElStringList());
		// An empty name list gives an empty result with no component entry. For names FN and EMAIL
		// the result is C:/VCARD, P:/VCARD/FN, P:/VCARD/EMAIL. The caller owns and frees the list.
		if (SL.getCount() != 0)
		{
			result.add("C:/VCARD");
			for (index = 0; index < SL.getCount(); index += 1)
			{
				{
					String empty = "";
					String[] strHolder = new String[1];
					system.fpc_initialize_array_unicodestring(strHolder, 0);
					String[] strHolderRef = strHolder;
					strHolderRef[0] = empty;
					system.fpc_unicodestr_concat(strHolderRef, "P:/VCARD/", SL.getString(index));
					result.add(strHolderRef[0]);
				}
			}
		}
		return result;
	}

	/**
	 * Same flow as the address-data handler, but for text/calendar resources. Param must be a
	 * TElWebDAVCalendarRequest.
	 */
	protected final void doCalendarDataReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TObject Param, TSBBoolean Success)
	{
		TSBString ContentType;
		byte[] Buf;
		TElVCalendar VCal;
		TElWebDAVCalendarRequest Request;
		TElMemoryStream MS;
		TElStringList Names;
		
		ContentType = new TSBString();
		Buf = new byte[0];
		VCal = null;
		Request = null;
		MS = null;
		Names = null;
		doReadProperty(this, URL, "DAV:", "getcontenttype", ContentType, null, Success);
		if (TSBBoolean.not(Success))
		{
			return;
		}

		if (!(SBStrUtils.stringEquals(TSBString.assign(ContentType), "text/calendar")))
		{
			TSBBoolean.assign(false).fpcDeepCopy(Success);
			return;
		}

		VCal = new TElVCalendar();
		try
		{
			MS = new TElMemoryStream();
			try
			{
				readAllFile(URL, MS);
				((TElStream)(MS)).setPosition(0L);
				try
				{
					((TElDirInfo)(VCal)).loadFromStream(MS);
				}
				catch (Throwable e)
				{
					TSBBoolean.assign(false).fpcDeepCopy(Success);
					return;
				}
			}
			finally
			{
				{
					Object[] os = new Object[1];
					os[0] = MS;
					SBUtils.freeAndNil(os);
					MS = (TElMemoryStream)os[0];
				}
			}

			Request = ((TElWebDAVCalendarRequest)(Param));
			((TElWebDAVExtendedRequest)(Request)).setEvaluationResult(evaluateFilter(VCal, Request));
			if (!(((TElWebDAVExtendedRequest)(Request)).getEvaluationResult()))
			{
				TSBBoolean.assign(true).fpcDeepCopy(Success);
				return;
			}

			// Names is created even when it goes unused, so the finally below can always free it.
			Names = (TElStringList)(new TElStringList());
			try
			{
				// The include list is applied only when a comp element is present and does not ask
				// for all components. Otherwise the whole calendar is written.
				if (Request.getComp() != null && !Request.getComp().getAllComp())
				{
					buildCompPropList(Request.getComp(), Names);
					((TElDirInfo)(VCal)).getInclude().assign(Names);
				}
				MS = new TElMemoryStream();
				try
				{
					((TElDirInfo)(VCal)).saveToStream(MS);
					((TElStream)(MS)).setPosition(0L);
					{
						byte[][] holder = new byte[1][];
						system.fpc_initialize_array_dynarr(holder, 0);
						byte[][] holderRef = holder;
						holderRef[0] = Buf;
						SBUtils.setLength(holderRef, (int)(MS.getLength()));
						Buf = holderRef[0];
					}
					MS.read(Buf, 0, Buf != null ? Buf.length : 0);
				}
				finally
				{
					{
						Object[] os = new Object[1];
						os[0] = MS;
						SBUtils.freeAndNil(os);
						MS = (TElMemoryStream)os[0];
					}
				}

				Element.setTextContent(SBStrUtils.utf8ToStr(Buf));
				{
					byte[][] holder = new byte[1][];
					system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holderRef = holder;
					holderRef[0] = Buf;
					SBUtils.releaseArray(holderRef);
					Buf = holderRef[0];
				}
			}
			finally
			{
				{
					Object[] os = new Object[1];
					os[0] = Names;
					SBUtils.freeAndNil(os);
					Names = (TElStringList)os[0];
				}
			}
		}
		finally
		{
			{
				Object[] os = new Object[1];
				os[0] = VCal;
				SBUtils.freeAndNil(os);
				VCal = (TElVCalendar)os[0];
			}
		}
	}

	protected final void doSupportedCalendarDataReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		// Both attributes are placed in the CalDAV namespace, not left unqualified.
		Element.setAttributeNS("urn:ietf:params:xml:ns:caldav", "content-type", "text/calendar");
		Element.setAttributeNS("urn:ietf:params:xml:ns:caldav", "version", "2.0");
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doSupportedCalendarComponentSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		
		Doc = null;
		Elem = null;
		Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
		// Five comp children are appended, one per component type. The handler always succeeds
		// whatever the URL.
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "comp")));
		Elem.setAttribute("name", "VEVENT");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "comp")));
		Elem.setAttribute("name", "VTODO");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "comp")));
		Elem.setAttribute("name", "VJOURNAL");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "comp")));
		Elem.setAttribute("name", "VFREEBUSY");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		Elem = (TElXMLDOMElement)(Doc.createElementNS("urn:ietf:params:xml:ns:caldav", appendPrefix("urn:ietf:params:xml:ns:caldav", "comp")));
		Elem.setAttribute("name", "VTIMEZONE");
		((TElXMLDOMNode)(Element)).appendChild(Elem);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doMinDataTimeReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		// The configured bound is formatted as an XML date-time string.
		TSBString.assign(SBXMLUtils.dateTimeToXMLString(getCalDAVOptions().getMinDateTime())).fpcDeepCopy(Value);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doMaxDataTimeReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TSBString.assign(SBXMLUtils.dateTimeToXMLString(getCalDAVOptions().getMaxDateTime())).fpcDeepCopy(Value);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	/** <p>Returns the maximum number of recurrence instances that the server will return.
	*/
	protected final void doMaxInstancesReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		int Limit;
		
		Limit = 0;
		// A zero or negative setting means no limit. It is published as Integer.MAX_VALUE, which
		// is 2147483647.
		if (getCalDAVOptions().getMaxRecurrenceInstances() <= 0)
		{
			Limit = Integer.MAX_VALUE;
		}
		else
		{
			Limit = getCalDAVOptions().getMaxRecurrenceInstances();
		}
		TSBString.assign(SBStrUtils.intToStr(Limit)).fpcDeepCopy(Value);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doMaxAttendeesPerInstanceReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		int Limit;
		
		Limit = 0;
		// Same rule as max-instances: a value of 0 or less is advertised as 2147483647.
		if (getCalDAVOptions().getMaxAttendeesPerInstance() <= 0)
		{
			Limit = Integer.MAX_VALUE;
		}
		else
		{
			Limit = getCalDAVOptions().getMaxAttendeesPerInstance();
		}
		TSBString.assign(SBStrUtils.intToStr(Limit)).fpcDeepCopy(Value);
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doLockdiscoveryReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		ArrayList LockList;
		int index = 0;
		
		LockList = null;
		// Success and an empty value are set up front. With no global lock list the property reads
		// as empty, not as failed.
		TSBBoolean.assign(true).fpcDeepCopy(Success);
		TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(Value);
		if (FGlobalLockList != null)
		{
			try
			{
				// The lock list is held from lookup until every lock is serialized, and released
				// in the finally together with the result list.
				FGlobalLockList.enter(true);
				try
				{
					LockList = FGlobalLockList.findAll(URL);
					for (index = 0; index < LockList.getCount(); index += 1)
					{
						// scope 0 is exclusive, scope 1 is shared
						switch (((TElWebDAVLock)(LockList.getItem(index))).getScope().fpcOrdinal())
						{
							case 0:
								// Locks of each scope are passed their own publish flag. Scope
								// values other than 0 and 1 are skipped.
								TSBString.plus(Value, ((TElWebDAVLock)(LockList.getItem(index))).toXML(FPublishExclusiveLocks, FNSMap.getPrefix(NS), FMSCompatible)).fpcDeepCopy(Value);
								break;
							case 1:
								TSBString.plus(Value, ((TElWebDAVLock)(LockList.getItem(index))).toXML(FPublishSharedLocks, FNSMap.getPrefix(NS), FMSCompatible)).fpcDeepCopy(Value);
								break;

						}
					}
				}
				finally
				{
					{
						FGlobalLockList.done();
						Object[] os = new Object[1];
						os[0] = LockList;
						SBUtils.freeAndNil(os);
						LockList = (ArrayList)os[0];
					}
				}
			}
			catch (Exception e)
			{
				// The default handler decides whether the exception propagates. If it does not,
				// the property is reported as failed.
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
				TSBBoolean.assign(false).fpcDeepCopy(Success);
			}
		}
	}
	
	protected final void doCalendarHomeSetReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		TElStringList List;
		int index = 0;
		
		Doc = null;
		Elem = null;
		List = null;
		List = (TElStringList)(new TElStringList());
		try
		{
			// The backend fills List with the home-set URLs, one href per entry. An empty list
			// still yields success with no children.
			getACLOptions().getPrincipalBackend().getPrincipalCalendarHomeSet(URL, List);
			Doc = ((TElXMLDOMNode)(Element)).getOwnerDocument();
			for (index = 0; index < List.getCount(); index += 1)
			{
				Elem = (TElXMLDOMElement)(Doc.createElementNS("DAV:", appendPrefix("DAV:", "href")));
				Elem.setTextContent(List.getString(index));
				((TElXMLDOMNode)(Element)).appendChild(Elem);
			}
		}
		finally
		{
			{
				Object[] os = new Object[1];
				os[0] = List;
				SBUtils.freeAndNil(os);
				List = (TElStringList)os[0];
			}
		}
		// This runs only after the finally block. An exception from the backend leaves Success
		// untouched.
		TSBBoolean.assign(true).fpcDeepCopy(Success);
	}
	
	protected final void doQuotaAvailableReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TSBLong Available;
		TSBLong Used;
		
		Available = new TSBLong();
		Used = new TSBLong();
		// With no quota handler assigned, the available space is reported as Long.MAX_VALUE.
		if (FOnQueryQuota.method.code == null)
		{
			TSBString.assign(SBStrUtils.intToStr(Long.MAX_VALUE)).fpcDeepCopy(Value);
		}
		else
		{
			// The handler is invoked again for every quota property read. Only Available is used
			// here.
			FOnQueryQuota.invoke(this, Available, Used);
			TSBString.assign(SBStrUtils.intToStr(TSBLong.assign(Available))).fpcDeepCopy(Value);
		}
	}
	
	protected final void doQuotaUsedReadValue(TObject Sender, String URL, String NS, String Name, TSBString Value, TElXMLDOMElement Element, TSBBoolean Success)
	{
		TSBLong Available;
		TSBLong Used;
		
		Available = new TSBLong();
		Used = new TSBLong();
		if (FOnQueryQuota.method.code == null)
		{
			// With no quota handler assigned, used space is reported as 0.
			TSBString.assign(SBStrUtils.intToStr(0)).fpcDeepCopy(Value);
		}
		else
		{
			FOnQueryQuota.invoke(this, Available, Used);
			TSBString.assign(SBStrUtils.intToStr(TSBLong.assign(Used))).fpcDeepCopy(Value);
		}
		
	}

    /**
     * Each do* method forwards an SSL-layer event to its assigned handler, passing this server as
     * the sender. It does nothing when no handler is set.
     */
    protected final void doReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written){
        // Written is zeroed before the handler check, so with no handler the caller sees 0 bytes
        // received.
        TSBInteger.assign(0).fpcDeepCopy(( Written));
        if (FOnReceive.method.code == null){
            return;
        }
        FOnReceive.invoke( this, Buffer, MaxSize, Written);

    }

    protected final void doSend(TObject Sender, byte[] Buffer){
        if (FOnSend.method.code == null){
            return;
        }
        FOnSend.invoke( this, Buffer);

    }

    protected void doSSLError(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote){
        if (FOnSSLError.method.code == null){
            return;
        }
        FOnSSLError.invoke( this, ErrorCode, Fatal, Remote);

    }

    protected final void doOpenConnection(TObject Sender){
        if (FOnOpenConnection.method.code == null){
            return;
        }
        FOnOpenConnection.invoke( this);

    }

    protected final void doExtensionsReceived(TObject Sender){
        if (FOnExtensionsReceived.method.code == null){
            return;
        }
        FOnExtensionsReceived.invoke( this);

    }

    protected final void doExtensionsPrepared(TObject Sender){
        if (FOnExtensionsPrepared.method.code == null){
            return;
        }
        FOnExtensionsPrepared.invoke( this);

    }

    protected final byte[] doKeyNeeded(TObject Sender,  String Identity){
        byte[] result = new byte[0];
        // With no handler an empty key is returned rather than null.
        result = SBUtils.emptyArray();
        if (FOnKeyNeeded.method.code == null){
            return result;
        }
        result = FOnKeyNeeded.invoke(this,  Identity);
        return result;
    }

    protected final void doCloseConnection(TObject Sender, TSBCloseReason CloseReason){
        if (FOnCloseConnection.method.code == null){
            return;
        }
        FOnCloseConnection.invoke( this, CloseReason);

    }

    protected final void doRenegotiationStart(TObject Sender, boolean Safe, TSBBoolean Allow){
        if (FOnRenegotiationStart.method.code == null){
            return;
        }
        FOnRenegotiationStart.invoke( this, Safe, Allow);

    }

    protected final void doCertificateURLs(TObject Sender, TElClientCertURLsSSLExtension URLs, TElMemoryCertStorage Certificates){
        if (FOnCertificateURLs.method.code == null){
            return;
        }
        FOnCertificateURLs.invoke( this, URLs, Certificates);

    }

    protected final void doCiphersNegotiated(TObject Sender){
        if (FOnCiphersNegotiated.method.code == null){
            return;
        }
        FOnCiphersNegotiated.invoke( this);

    }

    protected final void doCertificateValidate(TObject Sender, TElX509Certificate Certificate, TSBBoolean Validate){
        // Validate is reset to false first, so it stays false when no handler is assigned. A
        // handler must set it explicitly.
        TSBBoolean.assign(false).fpcDeepCopy(( Validate));
        if (FOnCertificateValidate.method.code == null){
            return;
        }
        FOnCertificateValidate.invoke( this, Certificate, Validate);

    }

    protected final boolean doGetSrpDb(TObject Sender,  String UserName, byte[] N, byte[] G, byte[] S, byte[] V){
        boolean result = false;
        // Without a handler no SRP data is supplied and the lookup reports false.
        if (FSRPDbNeeded.method.code == null){
            result = false;
        }
        else{
            result =  FSRPDbNeeded.invoke( this, UserName, N, G, S, V);
        }
        return result;
    }

    // Lists the component as "C:<path>", each of its properties as "P:<path>/<name>", then recurses into sub-components.
    protected final void buildCompPropList(TElWebDAVComp Comp,  TElStringList Names){
        String FP = "";
        int i = 0;
        FP = Comp.getFullPath();
        String entry = "";
        String[] holder = new String[1];
        system.fpc_initialize_array_unicodestring(holder, 0);
        holder[0] = entry;
        system.fpc_unicodestr_concat(holder,"C:", FP);
        Names.add(holder[0] );
        // The do-while loops run only when the count is at least 1. For a component "/a" with
        // properties x and y the list gains "C:/a", "P:/a/x" and "P:/a/y", before any
        // sub-component entries, depth first.
        final int lastProp = Comp.getProps().getCount()-1;
        i=-1;
        if (lastProp>=0) do {
            i++;
            String entry1 = "";
            String[] holder1 = new String[1];
            system.fpc_initialize_array_unicodestring(holder1, 0);
            holder1[0] = entry1;
            String[] entry2 = new String[4];
            system.fpc_initialize_array_unicodestring(entry2, 0);
            entry2[0] = "P:";
            entry2[1] = FP;
            entry2[2] = "/";
            entry2[3] = Comp.getProps().getString(i);
            system.fpc_unicodestr_concat_multi(holder1,entry2);
            Names.add(holder1[0] );
        } while (!(lastProp<=i));
        final int lastComp = Comp.getComps().getCount()-1;
        i=-1;
        if (lastComp>=0) do {
            i++;
            buildCompPropList(((TElWebDAVComp) (Comp.getComps().getItem(i))), Names);
        } while (!(lastComp<=i));
    }

    /**
     * Returns whether the vCard passes the request's property filters, combined by the request's
     * test ordinal.
     */
    protected final boolean evaluateFilter(TElVCard VCard, TElWebDAVAddressBookRequest Filter){
        boolean result = false;
        TElCardDavPropFilter F = null;
        int i = 0;
        // The ordinal is compared with 2 - 1 = 1. Test 1 requires all filters to match, so it
        // starts at true; any other test starts at false. With no filters, test 1 gives true and
        // test 0 gives false.
        if ((Filter.getTest().fpcOrdinal() != 1)){
            result = false;
        }
        else{
            result = true;
        }

        final int lastFilter = Filter.getFilters().getCount()-1;
        i=-1;
        if (lastFilter>=0) do {
            i++;
            F = ((TElCardDavPropFilter) (Filter.getFilters().getItem(i)));
            // Test 0 stops at the first matching filter and test 1 stops at the first failing one.
            // Any other ordinal leaves the result false.
            if ((Filter.getTest().fpcOrdinal() != 0)){
                if ((Filter.getTest().fpcOrdinal() == 1)){
                    if(!(evaluateSubFilter(VCard, F))){
                        result = false;
                        break;
                    }

                }

            }
            else if (evaluateSubFilter(VCard, F)){
                result = true;
                break;
            }

        } while (!(lastFilter<=i));
        return result;
    }

    protected final boolean evaluateFilter(TElVCalendar VCal, TElWebDAVCalendarRequest Filter){
        boolean result = false;
        // A request without a component filter matches every calendar.
        if ((Filter.getCompFilter() == (null))){
            result = true;
        }
        else{
            result = evaluateCompFilter(VCal, Filter.getCompFilter());
        }

        return result;
    }

    /**
     * Returns whether the named sub-section satisfies the component filter. The sub-section is
     * looked up by the filter's name within the given section.
     */
    protected final boolean evaluateCompFilter(TElDirInfo Section, TElCalDAVCompFilter CompFilter){
        boolean result = false;
        TElDirInfo SubSection = null;
        int i = 0;
        result = false;
        // The calendar itself is the VCALENDAR component that the outermost comp-filter names.
        SubSection = ((Section.getParent() == null) && SBStrUtils.stringEquals(Section.getName(), ((TElWebDAVFilter) (CompFilter)).getName())) ? Section : Section.sectionByName(((TElWebDAVFilter) (CompFilter)).getName());
        // A missing component matches only an is-not-defined filter, which matches nothing else.
        if ((SubSection == null) || CompFilter.getIsNotDefined())
            return (SubSection == null) && CompFilter.getIsNotDefined();
        // A section that exists, checked against an empty filter, matches without further checks.
        // In every other case the sub-filters are run against the looked-up section.
        if (!((SubSection != null) && ((TElWebDAVFilter) (CompFilter)).getEmpty())){
            final int lastSubFilter = CompFilter.getSubFilters().getCount()-1;
            i=-1;
            if (lastSubFilter>=0) do {
                i++;
                // Every prop and comp sub-filter must pass, and comp filters recurse. A sub-filter
                // of any other type is skipped. The first failure returns false at once.
                if (((CompFilter.getSubFilters().getItem(i)) instanceof TElCalDavPropFilter) ? !evaluatePropFilter(SubSection, ((TElCalDavPropFilter) (CompFilter.getSubFilters().getItem(i)))) : (((CompFilter.getSubFilters().getItem(i)) instanceof TElCalDAVCompFilter) && !evaluateCompFilter(SubSection, ((TElCalDAVCompFilter) (CompFilter.getSubFilters().getItem(i)))))){
                    result = false;
                    return result;
                }

            } while (!(lastSubFilter<=i));
            // The time range is checked only after all sub-filters have passed. With no time range
            // the component matches.
            if ((CompFilter.getTimeRange() == (null))){
                result = true;
            }
            else{
                result = evaluateTimeRange(SubSection, CompFilter.getTimeRange());
            }

        }
        else{
            result = true;
        }

        return result;
    }

    /**
     * Returns whether the named property list satisfies the property filter. Errors raised inside
     * are rethrown unchanged.
     */
    protected final boolean evaluatePropFilter(TElDirInfo Section, TElCalDavPropFilter PropFilter){
        try{
            boolean result = false;
            TElDirInfoPropertiesList PropList = null;
            TElDirInfoProperty Prop = null;
            TElCalDavParamFilter ParamFilter = null;
            int i = 0;
            int j = 0;
            result = false;
            PropList = Section.getProperty(((TElWebDAVFilter) (PropFilter)).getName());
            // A property that exists, checked against an empty filter, matches.
            if (!((PropList != null) && ((TElWebDAVFilter) (PropFilter)).getEmpty())){
                // A not-defined filter matches only when the property is absent.
                if(!( !PropFilter.getIsNotDefined())){
                    if (PropList != (null)){
                        result = false;
                    }
                    else{
                        result = true;
                    }

                }
                else{
                    // A missing property fails every other filter.
                    if (PropList == null)
                        return result;
                    // Every sub-property must satisfy every parameter filter. The first failure
                    // returns false before the time range or text match is looked at.
                    final int lastSubProperty = PropList.getSubPropertyCount()-1;
                    i=-1;
                    if (lastSubProperty>=0) do {
                        i++;
                        Prop = PropList.getSubProperty(i);
                        final int lastSubFilter = PropFilter.getSubFilters().getCount()-1;
                        j=-1;
                        if (lastSubFilter>=0) do {
                            j++;
                            ParamFilter = ((TElCalDavParamFilter) (PropFilter.getSubFilters().getItem(j)));
                            if(!(evaluateParamFilter(Prop, ParamFilter))){
                                result = false;
                                return result;
                            }

                        } while (!(lastSubFilter<=j));
                    } while (!(lastSubProperty<=i));
                    // A time range takes precedence over a text match. A filter with neither
                    // raises an error, and the outer catch rethrows it.
                    if ((PropFilter.getTimeRange() == (null))){
                        if (PropFilter.getTextMatch() != (null)){
                            result = evaluateTextMatch(PropList, PropFilter.getTextMatch());
                        }
                        else{
                            throw new Exception("Internal error!");
                        }

                    }
                    else{
                        result = evaluateTimeRange(PropList, PropFilter.getTimeRange());
                    }

                }

            }
            else{
                result = true;
            }

            return result;
        }
        catch(final Throwable thrown){
            throw rethrow(thrown);
        }
    }

    /**
     * Returns whether the property's named attribute satisfies the parameter filter.
     */
    protected final boolean evaluateParamFilter(TElDirInfoProperty Prop, TElCalDavParamFilter ParamFilter){
        boolean result = false;
        TElDirInfoAttribute Attr = null;
        result = false;
        Attr = Prop.attributeByName(((TElWebDAVFilter) (ParamFilter)).getName());
        if (!(((Attr != null)) && ((TElWebDAVFilter) (ParamFilter)).getEmpty())){
            // A not-defined parameter filter matches only when the attribute is absent. A defined
            // filter without a text match leaves the result false.
            if(!( !ParamFilter.getIsNotDefined())){
                if (Attr != (null)){
                    result = false;
                }
                else{
                    result = true;
                }

            }
            else{
                if (ParamFilter.getTextMatch() != (null)){
                    result = evaluateTextMatchSingle(Attr, ParamFilter.getTextMatch());
                }

            }

        }
        else{
            result = true;
        }

        return result;
    }

    /**
     * Returns whether the vCard property named by the sub-filter satisfies the sub-filter's
     * conditions.
     */
    protected final boolean evaluateSubFilter(TElVCard VCard, TElCardDavPropFilter SubFilter){
        boolean result = false;
        TElDirInfoPropertiesList PropList = null;
        TElWebDAVFilter Cond = null;
        TElWebDAVTextMatchFilter TextMatch = null;
        TElCardDavParamFilter ParamFilter = null;
        int i = 0;
        PropList = ((TElDirInfo) (VCard)).getProperty(((TElWebDAVFilter) (SubFilter)).getName());
        // An absent property matches exactly when the filter asks for it not to be defined. A
        // present property with no sub-filters always matches.
        if(!( PropList != (null))){
            result = SubFilter.getIsNotDefined();
        }
        else if (SubFilter.getSubFilterCount() != (0)){
            // The same all/any rule as the address-book filter applies: test 1 requires every
            // condition and test 0 requires any one.
            if ((SubFilter.getTest().fpcOrdinal() != 1)){
                result = false;
            }
            else{
                result = true;
            }

            final int lastSubFilter = SubFilter.getSubFilterCount()-1;
            i=-1;
            if (lastSubFilter>=0) do {
                i++;
                Cond = SubFilter.getSubFilterItem(i);
                if (((Object) (Cond) instanceof TElWebDAVTextMatchFilter)){
                    TextMatch = ((TElWebDAVTextMatchFilter) (Object) (Cond));
                    if ((SubFilter.getTest().fpcOrdinal() != 0)){
                        if ((SubFilter.getTest().fpcOrdinal() == 1)){
                            if(!(evaluateTextMatch(PropList, TextMatch))){
                                result = false;
                                break;
                            }

                        }

                    }
                    else if (evaluateTextMatch(PropList, TextMatch)){
                        result = true;
                        break;
                    }

                }
                else if ((Cond instanceof TElCardDavParamFilter)){
                    ParamFilter = ((TElCardDavParamFilter) (Cond));
                    if ((SubFilter.getTest().fpcOrdinal() != 0)){
                        if ((SubFilter.getTest().fpcOrdinal() == 1)){
                            if(!(evaluateParamFilter(PropList, ParamFilter))){
                                result = false;
                                break;
                            }

                        }

                    }
                    else if (evaluateParamFilter(PropList, ParamFilter)){
                        result = true;
                        break;
                    }

                }
                else throw new EElWebDAVError("Filter type is not supported");
            } while (!(lastSubFilter<=i));
        }
        else{
            result = true;
        }

        return result;
    }

    // Match types by ordinal: 0 equals, 1 contains, 2 starts with, 3 ends with.
    protected final boolean evaluateTextMatch(TElDirInfoPropertiesList PropList, TElWebDAVTextMatchFilter TextMatch){
        boolean result = false;
        TElWebDAVCollation Col = null;
        int i = 0;
        result = false;
        try{
            Col = (TElWebDAVCollation) TElWebDAVCollation.createInstance(TElWebDAVCollation.class,  TextMatch.getCollation());
            try{
                final int lastSubProperty = PropList.getSubPropertyCount()-1;
                i=-1;
                if (lastSubProperty>=0) do {
                    i++;
                    // An ordinal outside 0 to 3 matches nothing, so the result stays false unless
                    // negated.
                    switch (TextMatch.getMatchType().fpcOrdinal()) {
                        case 0:
                            // Once any sub-property has matched, the leading "not result" check
                            // keeps the result true. The loop condition then stops the scan.
                            if (!result && !(Col.equals(PropList.getSubProperty(i).getValue(), TextMatch.getValue()))){
                                result = false;
                            }
                            else{
                                result = true;
                            }
                            break;
                        case 1:
                            // A position below 1 counts as not found, so only results of 1 or more
                            // count as "contains".
                            if (!result && Col.indexOf(PropList.getSubProperty(i).getValue(), TextMatch.getValue()) < 1){
                                result = false;
                            }
                            else{
                                result = true;
                            }
                            break;
                        case 2:
                            if (!result && !(Col.startsWith(PropList.getSubProperty(i).getValue(), TextMatch.getValue()))){
                                result = false;
                            }
                            else{
                                result = true;
                            }
                            break;
                        case 3:
                            if (!result && !(Col.endsWith(PropList.getSubProperty(i).getValue(), TextMatch.getValue()))){
                                result = false;
                            }
                            else{
                                result = true;
                            }
                            break;
                    }
                } while (!(result || (lastSubProperty<=i)));
                // Negation is applied once, after all sub-properties are scanned. A negated match
                // is therefore true only when no sub-property matched, and true for an empty list.
                if (TextMatch.getNegateCondition()){
                    if(!( !result)){
                        result = false;
                    }
                    else{
                        result = true;
                    }

                }

            } finally {
                Object[] tempVar = new Object[1];
                // The collation is released in the finally block whether or not matching throws,
                // and the local reference is cleared.
                tempVar[0] =  Col;
                SBUtils.freeAndNil(tempVar);
                Col = (TElWebDAVCollation) tempVar[0];
            }
        }
        catch(final Throwable e){
            result = false;
        }

        return result;
    }

    protected final boolean evaluateTextMatchSingle(TElDirInfoProperty Prop, TElWebDAVTextMatchFilter TextMatch){
        boolean result = false;
        TElWebDAVCollation Col = null;
        result = false;
        try{
            Col = (TElWebDAVCollation) TElWebDAVCollation.createInstance(TElWebDAVCollation.class,  TextMatch.getCollation());
            try{
                // This is the same match rule as the list form, applied to a single property
                // value. A result below 1 from indexOf is a miss, and negation is applied
                // afterwards.
                switch (TextMatch.getMatchType().fpcOrdinal()) {
                    case 0:
                        if (!result && !(Col.equals(Prop.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 1:
                        if (!result && Col.indexOf(Prop.getValue(), TextMatch.getValue()) < 1){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 2:
                        if (!result && !(Col.startsWith(Prop.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 3:
                        if (!result && !(Col.endsWith(Prop.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                }
                if (TextMatch.getNegateCondition()){
                    if(!( !result)){
                        result = false;
                    }
                    else{
                        result = true;
                    }

                }

            } finally {
                Object[] tempVar = new Object[1];
                tempVar[0] =  Col;
                SBUtils.freeAndNil(tempVar);
                Col = (TElWebDAVCollation) tempVar[0];
            }
        }
        catch(final Throwable e){
            result = false;
        }

        return result;
    }

    protected final boolean evaluateTextMatchSingle(TElDirInfoAttribute Attr, TElWebDAVTextMatchFilter TextMatch){
        boolean result = false;
        TElWebDAVCollation Col = null;
        result = false;
        try{
            Col = (TElWebDAVCollation) TElWebDAVCollation.createInstance(TElWebDAVCollation.class,  TextMatch.getCollation());
            try{
                // This is the same match rule as the list form, applied to a single attribute
                // value. Failures give false.
                switch (TextMatch.getMatchType().fpcOrdinal()) {
                    case 0:
                        if (!result && !(Col.equals(Attr.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 1:
                        if (!result && Col.indexOf(Attr.getValue(), TextMatch.getValue()) < 1){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 2:
                        if (!result && !(Col.startsWith(Attr.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                    case 3:
                        if (!result && !(Col.endsWith(Attr.getValue(), TextMatch.getValue()))){
                            result = false;
                        }
                        else{
                            result = true;
                        }
                        break;
                }
                if (TextMatch.getNegateCondition()){
                    if(!( !result)){
                        result = false;
                    }
                    else{
                        result = true;
                    }

                }

            } finally {
                Object[] tempVar = new Object[1];
                tempVar[0] =  Col;
                SBUtils.freeAndNil(tempVar);
                Col = (TElWebDAVCollation) tempVar[0];
            }
        }
        catch(final Throwable e){
            result = false;
        }

        return result;
    }

    /**
     * Returns true when any sub-property's time falls inside the range.
     */
    protected final boolean evaluateTimeRange(TElDirInfoPropertiesList PropList, TElWebDAVTimeRangeBase TimeRange){
        String Value = "";
        boolean result = false;
        Date DT;
        int i = 0;
        result = false;
        final int lastSubProperty = PropList.getSubPropertyCount()-1;
        i=-1;
        if (lastSubProperty>=0) do {
            i++;
            Value = PropList.getSubProperty(i).getValue();
            DT =  SBUtils.utcTimeToDateTime(Value, false);
            // A value counts only when the start does not compare after it and the end compares
            // after it, so the range is start-inclusive and end-exclusive. Each value is parsed as
            // a UTC time. An empty property list gives false.
            if (!((SBUtils.dateTimeCompare(TimeRange.getStart(), DT) <= 0) && (SBUtils.dateTimeCompare(TimeRange.getEnd_(), DT) > 0))){
                result = false;
            }
            else{
                result = true;
            }

        } while (!(result || (lastSubProperty<=i)));
        return result;
    }


    /*
     * Checks whether a calendar or task component (VEVENT, VTODO, VJOURNAL, VFREEBUSY or VALARM)
     * falls inside the given time range.
     */
    protected final boolean evaluateTimeRange(TElDirInfo Section, TElWebDAVTimeRangeBase TimeRange) {
        // Shared state handed to every helper call in this method.
        TSBWebDAVServerEvaluateTimeRangeVars scope = new TSBWebDAVServerEvaluateTimeRangeVars();
        String Related = "";
        boolean result = false;
        TElDirInfoPropertiesList PropList = null;
        TElDirInfoProperty Prop = null;
        TElDirInfo Parent = null;
        TElDirInfoAttribute Attr = null;
        Date triggerDt = null;
        Date prevTriggerDt = null;
        int stepCmp = 0;
        Date dtEnd = null;
        Date dtStart = null;
        Date due = null;
        Date completed = null;
        Date created = null;
        Date fbStart = null;
        Date fbEnd = null;
        boolean hasDtEnd = false;
        boolean hasDtStart = false;
        boolean hasDuration = false;
        boolean posDuration = false;
        boolean isDateTime = false;
        boolean hasDue = false;
        boolean hasCompleted = false;
        boolean hasCreated = false;
        boolean hasFreeBusy = false;
        boolean hasVaDuration = false;
        boolean hasRelated = false;
        boolean parsed = false;
        int va_repeat = 0;
        int Weeks = 0;
        int Days = 0;
        int Hours = 0;
        int Mins = 0;
        int Secs = 0;
        int i = 0;
        int VaWeeks = 0;
        int VaDays = 0;
        int VaHours = 0;
        int VaMins = 0;
        int VaSecs = 0;
        int TrWeeks = 0;
        int TrDays = 0;
        int TrHours = 0;
        int TrMins = 0;
        int TrSecs = 0;
        boolean Negative = false;
        boolean VaNegative = false;
        boolean TrNegative = false;
        // Component names other than the five handled below return false.
        result = false;
        if (SBStrUtils.stringEquals(Section.getName(), "VEVENT")) {
            PropList = Section.getProperty("DTEND");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasDtEnd = false;
            } else {
                hasDtEnd = true;
            }
            if (hasDtEnd) {
                dtEnd = SBUtils.utcTimeToDateTime(PropList.getSingleProperty().getValue(), false);
            }
            PropList = Section.getProperty("DURATION");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasDuration = false;
            } else {
                hasDuration = true;
            }
            if (hasDuration) {
                try {
                    // The helper writes its results through these one-element arrays. They are
                    // copied back into the locals right after the call.
                    boolean[] negativeOut = { Negative };
                    int[] weeksOut = { Weeks };
                    int[] daysOut = { Days };
                    int[] hoursOut = { Hours };
                    int[] minsOut = { Mins };
                    int[] secsOut = { Secs };
                    parsed = parseDuration(scope, PropList.getSingleProperty().getValue(), negativeOut, weeksOut, daysOut, hoursOut, minsOut, secsOut);
                    Negative = negativeOut[0];
                    Weeks = weeksOut[0];
                    Days = daysOut[0];
                    Hours = hoursOut[0];
                    Mins = minsOut[0];
                    Secs = secsOut[0];
                    if (!parsed) {
                        // An unparsable DURATION makes the event not match.
                        return result;
                    }
                    // only a duration with a positive part gives the event a length
                    posDuration = hasDuration && (Weeks > 0 || Days > 0 || Hours > 0 || Mins > 0 || Secs > 0);
                } catch (Throwable e) {
                    // A failure while parsing leaves hasDuration true and posDuration false, so
                    // the event is treated as zero-length at DTSTART.
                    posDuration = false;
                }
            }
            isDateTime = false;
            try {
                PropList = Section.getProperty("DTSTART");
                if ((PropList != null) && (PropList.getIsSingle())) {
                    hasDtStart = true;
                } else {
                    hasDtStart = false;
                }
                if (hasDtStart) {
                    boolean[] isDateTimeOut = { isDateTime };
                    dtStart = parseDateTime(scope, PropList, isDateTimeOut);
                    isDateTime = isDateTimeOut[0];
                }
            } catch (Exception e) {
                // When the handler returns true the exception propagates. Otherwise the component
                // is treated as not matching.
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                } else {
                    result = false;
                    return result;
                }
            }
            // Without DTSTART a VEVENT never matches, whatever DTEND or DURATION hold.
            if (hasDtStart) {
                // DTEND alone gives a half-open overlap test. An event with both DTEND and
                // DURATION reaches none of the cases below and does not match.
                if ((hasDtEnd) && ((!hasDuration) && (!posDuration))) {
                    // Half-open overlap: an event 10:00-11:00 does not match a range 11:00-12:00,
                    // because 11:00 < 11:00 is false.
                    result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtEnd) < 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                } else {
                    if ((!hasDtEnd) && ((hasDuration) && (posDuration))) {
                        // The end is DTSTART plus DURATION. Example: 10:00 plus PT90M ends at
                        // 11:30, so a range starting 11:30 does not match.
                        result = SBUtils.dateTimeCompare(TimeRange.getStart(), addDuration(scope, dtStart, Negative, Weeks, Days, Hours, Mins, Secs)) < 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                    } else {
                        if ((!hasDtEnd) && ((hasDuration) && (!posDuration))) {
                            // A DURATION with no positive part makes the event an instant: range
                            // start <= DTSTART < range end.
                            result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtStart) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                        } else {
                            if ((!hasDtEnd) && ((!hasDuration) && (!posDuration) && (isDateTime))) {
                                result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtStart) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                            } else {
                                if ((!hasDtEnd) && ((!hasDuration) && (!posDuration) && (!isDateTime))) {
                                    // A date-only start with no end covers one whole day. A start
                                    // at day D 00:00 overlaps any range that begins before D+1
                                    // 00:00 and ends after D 00:00.
                                    result = SBUtils.dateTimeCompare(TimeRange.getStart(), SBUtils.dateTimeAddDays(dtStart, 1)) < 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                                } else {
                                    result = false;
                                }
                            }
                        }
                    }
                }
            }
        } else if (SBStrUtils.stringEquals(Section.getName(), "VTODO")) {
            PropList = Section.getProperty("DTSTART");
            if ((PropList != null) && (PropList.getIsSingle())) {
                hasDtStart = true;
            } else {
                hasDtStart = false;
            }
            if (hasDtStart) {
                dtStart = SBUtils.utcTimeToDateTime(PropList.getSingleProperty().getValue(), false);
            }
            PropList = Section.getProperty("DURATION");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasDuration = false;
            } else {
                hasDuration = true;
            }
            if (hasDuration) {
                boolean[] negativeOut = { Negative };
                int[] weeksOut = { Weeks };
                int[] daysOut = { Days };
                int[] hoursOut = { Hours };
                int[] minsOut = { Mins };
                int[] secsOut = { Secs };
                parsed = parseDuration(scope, PropList.getSingleProperty().getValue(), negativeOut, weeksOut, daysOut, hoursOut, minsOut, secsOut);
                Negative = negativeOut[0];
                Weeks = weeksOut[0];
                Days = daysOut[0];
                Hours = hoursOut[0];
                Mins = minsOut[0];
                Secs = secsOut[0];
                if (!parsed) {
                    result = false;
                    return result;
                }
            }
            PropList = Section.getProperty("DUE");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasDue = false;
            } else {
                hasDue = true;
            }
            if (hasDue) {
                try {
                    boolean[] isDateTimeOut = { isDateTime };
                    due = parseDateTime(scope, PropList, isDateTimeOut);
                    isDateTime = isDateTimeOut[0];
                } catch (Exception e) {
                    if (SBUtils.defaultExceptionHandler(e)) {
                        throw e;
                    } else {
                        result = false;
                        return result;
                    }
                }
            }
            PropList = Section.getProperty("COMPLETED");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasCompleted = false;
            } else {
                hasCompleted = true;
            }
            if (hasCompleted) {
                completed = SBUtils.utcTimeToDateTime(PropList.getSingleProperty().getValue(), false);
            }
            PropList = Section.getProperty("CREATED");
            if ((PropList == null) || (!PropList.getIsSingle())) {
                hasCreated = false;
            } else {
                hasCreated = true;
            }
            if (hasCreated) {
                created = SBUtils.utcTimeToDateTime(PropList.getSingleProperty().getValue(), false);
            }
            if ((hasDtStart) && ((hasDuration) && (!hasDue))) {
                result = SBUtils.dateTimeCompare(TimeRange.getStart(), addDuration(scope, dtStart, Negative, Weeks, Days, Hours, Mins, Secs)) <= 0 && (SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0 || SBUtils.dateTimeCompare(TimeRange.getEnd_(), addDuration(scope, dtStart, Negative, Weeks, Days, Hours, Mins, Secs)) >= 0);
            } else {
                if ((hasDtStart) && ((!hasDuration) && (hasDue))) {
                    // Matches when the range touches the DTSTART..DUE span, counting both ends.
                    result = (SBUtils.dateTimeCompare(TimeRange.getStart(), due) < 0 || SBUtils.dateTimeCompare(TimeRange.getStart(), dtStart) <= 0) && (SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0 || SBUtils.dateTimeCompare(TimeRange.getEnd_(), due) >= 0);
                } else {
                    if ((hasDtStart) && ((!hasDuration) && (!hasDue))) {
                        result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtStart) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                    } else {
                        // A DURATION without DTSTART matches none of these cases, so the result
                        // stays false.
                        if ((!hasDtStart) && ((!hasDuration) && (hasDue))) {
                            // Only DUE: the range must start before DUE and end at or after it.
                            result = SBUtils.dateTimeCompare(TimeRange.getStart(), due) < 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), due) >= 0;
                        } else {
                            if ((!hasDtStart) && ((!hasDuration) && (!hasDue))) {
                                if ((hasCompleted) && (hasCreated)) {
                                    // With CREATED and COMPLETED, a range matches when its start
                                    // is at or before either one and its end is at or after either
                                    // one.
                                    result = (SBUtils.dateTimeCompare(TimeRange.getStart(), created) <= 0 || SBUtils.dateTimeCompare(TimeRange.getStart(), completed) <= 0) && (SBUtils.dateTimeCompare(TimeRange.getEnd_(), created) >= 0 || SBUtils.dateTimeCompare(TimeRange.getEnd_(), completed) >= 0);
                                } else {
                                    if ((hasCompleted) && (!hasCreated)) {
                                        result = SBUtils.dateTimeCompare(TimeRange.getStart(), completed) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), completed) >= 0;
                                    } else {
                                        if ((!hasCompleted) && (hasCreated)) {
                                            // Only CREATED: any range ending after creation
                                            // matches, however late.
                                            result = SBUtils.dateTimeCompare(TimeRange.getEnd_(), created) > 0;
                                        } else {
                                            if ((!hasCompleted) && (!hasCreated)) {
                                                result = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (SBStrUtils.stringEquals(Section.getName(), "VJOURNAL")) {
            isDateTime = false;
            try {
                PropList = Section.getProperty("DTSTART");
                if ((PropList != null) && (PropList.getIsSingle())) {
                    hasDtStart = true;
                } else {
                    hasDtStart = false;
                }
                if (hasDtStart) {
                    boolean[] isDateTimeOut = { isDateTime };
                    dtStart = parseDateTime(scope, PropList, isDateTimeOut);
                    isDateTime = isDateTimeOut[0];
                }
            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                } else {
                    result = false;
                    return result;
                }
            }
            // A journal without DTSTART never matches. A date-only start covers one day. A
            // date-time start is an instant.
            if ((!hasDtStart) || (!isDateTime)) {
                if ((hasDtStart) && (!isDateTime)) {
                    result = SBUtils.dateTimeCompare(TimeRange.getStart(), SBUtils.dateTimeAddDays(dtStart, 1)) < 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
                } else {
                    if (!hasDtStart) {
                        result = false;
                    }
                }
            } else {
                result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtStart) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
            }
        } else if (SBStrUtils.stringEquals(Section.getName(), "VFREEBUSY")) {
            isDateTime = false;
            try {
                PropList = Section.getProperty("DTSTART");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDtStart = false;
                } else {
                    hasDtStart = true;
                }
                if (hasDtStart) {
                    boolean[] isDateTimeOut = { isDateTime };
                    dtStart = parseDateTime(scope, PropList, isDateTimeOut);
                    isDateTime = isDateTimeOut[0];
                }
                PropList = Section.getProperty("DTEND");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDtEnd = false;
                } else {
                    hasDtEnd = true;
                }
                if (hasDtEnd) {
                    boolean[] isDateTimeOut = { isDateTime };
                    dtEnd = parseDateTime(scope, PropList, isDateTimeOut);
                    isDateTime = isDateTimeOut[0];
                }
            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                } else {
                    result = false;
                    return result;
                }
            }
            // Only presence is checked here. Each sub-property below is one free/busy period.
            PropList = Section.getProperty("FREEBUSY");
            if (PropList == null) {
                hasFreeBusy = false;
            } else {
                hasFreeBusy = true;
            }
            if ((!hasDtStart) || (!hasDtEnd)) {
                if (!hasFreeBusy) {
                    result = false;
                } else {
                    // No periods means no pass through the loop, and result stays false. When both
                    // DTSTART and DTEND exist, FREEBUSY is not consulted at all.
                    for (i = 0; i <= (PropList.getSubPropertyCount() - 1); i++) {
                        Prop = PropList.getSubProperty(i);
                        Date[] fbStartOut = { fbStart };
                        Date[] fbEndOut = { fbEnd };
                        parsed = parseFreeBusy(scope, Prop.getValue(), fbStartOut, fbEndOut);
                        fbStart = fbStartOut[0];
                        fbEnd = fbEndOut[0];
                        if (!parsed) {
                            // Returns the outcome so far, which is false: no earlier period
                            // overlapped.
                            return result;
                        }
                        // Each period is tested with a half-open overlap against the range.
                        if ((SBUtils.dateTimeCompare(TimeRange.getStart(), fbEnd) < 0) && (SBUtils.dateTimeCompare(TimeRange.getEnd_(), fbStart) > 0)) {
                            result = true;
                        } else {
                            result = false;
                        }
                        // stops at the first period that overlaps the range
                        if (result) {
                            break;
                        }
                    }
                }
            } else {
                // With both bounds present the end is inclusive: a range starting exactly at DTEND
                // still matches.
                result = SBUtils.dateTimeCompare(TimeRange.getStart(), dtEnd) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), dtStart) > 0;
            }
        } else if (SBStrUtils.stringEquals(Section.getName(), "VALARM")) {
            Parent = Section.getParent();
            // Only alarms nested directly in a VEVENT or VTODO can match. Any other parent, or
            // none, gives false.
            if (!((Parent != null) && ((SBStrUtils.stringEquals(Parent.getName(), "VEVENT")) || (SBStrUtils.stringEquals(Parent.getName(), "VTODO"))))) {
                return result;
            }
            PropList = Section.getProperty("TRIGGER");
            if (!((PropList != null) && (PropList.getIsSingle()))) {
                return result;
            }
            try {
                boolean[] isDateTimeOut = { isDateTime };
                triggerDt = parseDateTime(scope, PropList, isDateTimeOut);
                isDateTime = isDateTimeOut[0];
                // a trigger that is no absolute date is a duration
                if (SBUtils.dateTimeEquals(triggerDt, SBUtils.emptyDateTime())) {
                    boolean[] negativeOut = { TrNegative };
                    int[] weeksOut = { TrWeeks };
                    int[] daysOut = { TrDays };
                    int[] hoursOut = { TrHours };
                    int[] minsOut = { TrMins };
                    int[] secsOut = { TrSecs };
                    parsed = parseDuration(scope, PropList.getSingleProperty().getValue(), negativeOut, weeksOut, daysOut, hoursOut, minsOut, secsOut);
                    TrNegative = negativeOut[0];
                    TrWeeks = weeksOut[0];
                    TrDays = daysOut[0];
                    TrHours = hoursOut[0];
                    TrMins = minsOut[0];
                    TrSecs = secsOut[0];
                    if (!parsed) {
                        return result;
                    }
                }
                Attr = PropList.getSingleProperty().attributeByName("RELATED");
                if (Attr == null) {
                    hasRelated = false;
                } else {
                    hasRelated = true;
                }
                if (!hasRelated) {
                    // RELATED defaults to START when the TRIGGER has no such attribute.
                    Related = "START";
                } else {
                    Related = Attr.getValue();
                }
                PropList = Section.getProperty("REPEAT");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    // -1 marks a missing or repeated REPEAT property. The repeat loop is then
                    // skipped.
                    va_repeat = -1;
                } else {
                    va_repeat = SBStrUtils.strToInt(PropList.getSingleProperty().getValue());
                }
                PropList = Section.getProperty("DURATION");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasVaDuration = false;
                } else {
                    hasVaDuration = true;
                }
                if (hasVaDuration) {
                    boolean[] negativeOut = { VaNegative };
                    int[] weeksOut = { VaWeeks };
                    int[] daysOut = { VaDays };
                    int[] hoursOut = { VaHours };
                    int[] minsOut = { VaMins };
                    int[] secsOut = { VaSecs };
                    parsed = parseDuration(scope, PropList.getSingleProperty().getValue(), negativeOut, weeksOut, daysOut, hoursOut, minsOut, secsOut);
                    VaNegative = negativeOut[0];
                    VaWeeks = weeksOut[0];
                    VaDays = daysOut[0];
                    VaHours = hoursOut[0];
                    VaMins = minsOut[0];
                    VaSecs = secsOut[0];
                    if (!parsed) {
                        return result;
                    }
                }
                // Reset so that the parent's date properties are not marked date-time because of
                // what TRIGGER parsed to.
                isDateTime = false;
                PropList = Parent.getProperty("DTSTART");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDtStart = false;
                } else {
                    hasDtStart = true;
                }
                if (hasDtStart) {
                    boolean[] startIsDateTimeOut = { isDateTime };
                    dtStart = parseDateTime(scope, PropList, startIsDateTimeOut);
                    isDateTime = startIsDateTimeOut[0];
                }
                PropList = Parent.getProperty("DTEND");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDtEnd = false;
                } else {
                    hasDtEnd = true;
                }
                if (hasDtEnd) {
                    boolean[] endIsDateTimeOut = { isDateTime };
                    dtEnd = parseDateTime(scope, PropList, endIsDateTimeOut);
                    isDateTime = endIsDateTimeOut[0];
                }
                PropList = Parent.getProperty("DURATION");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDuration = false;
                } else {
                    hasDuration = true;
                }
                if (hasDuration) {
                    boolean[] negativeOut = { Negative };
                    int[] weeksOut = { Weeks };
                    int[] daysOut = { Days };
                    int[] hoursOut = { Hours };
                    int[] minsOut = { Mins };
                    int[] secsOut = { Secs };
                    parsed = parseDuration(scope, PropList.getSingleProperty().getValue(), negativeOut, weeksOut, daysOut, hoursOut, minsOut, secsOut);
                    Negative = negativeOut[0];
                    Weeks = weeksOut[0];
                    Days = daysOut[0];
                    Hours = hoursOut[0];
                    Mins = minsOut[0];
                    Secs = secsOut[0];
                    if (!parsed) {
                        return result;
                    }
                }
                PropList = Parent.getProperty("DUE");
                if ((PropList == null) || (!PropList.getIsSingle())) {
                    hasDue = false;
                } else {
                    hasDue = true;
                }
                if (hasDue) {
                    boolean[] dueIsDateTimeOut = { isDateTime };
                    due = parseDateTime(scope, PropList, dueIsDateTimeOut);
                    isDateTime = dueIsDateTimeOut[0];
                }
            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                } else {
                    result = false;
                    return result;
                }
            }
            // An absolute trigger is matched as a single instant: range start <= trigger < range
            // end.
            if (!SBUtils.dateTimeEquals(triggerDt, SBUtils.emptyDateTime())) {
                result = SBUtils.dateTimeCompare(TimeRange.getStart(), triggerDt) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), triggerDt) > 0;
            } else {
                // A START-relative trigger is used only when the parent has DTSTART. Without it,
                // control reaches the final else and returns false.
                if ((SBStrUtils.stringEquals(Related, "START")) && (hasDtStart)) {
                    triggerDt = addDuration(scope, dtStart, TrNegative, TrWeeks, TrDays, TrHours, TrMins, TrSecs);
                } else {
                    if ((SBStrUtils.stringEquals(Parent.getName(), "VEVENT")) && (SBStrUtils.stringEquals(Related, "END"))) {
                        if (hasDtEnd) {
                            triggerDt = addDuration(scope, dtEnd, TrNegative, TrWeeks, TrDays, TrHours, TrMins, TrSecs);
                        } else {
                            if ((hasDtStart) && (hasDuration)) {
                                // A VEVENT with no DTEND gets its end from DTSTART plus its
                                // DURATION, and the trigger offset is applied to that end.
                                dtEnd = addDuration(scope, dtStart, Negative, Weeks, Days, Hours, Mins, Secs);
                                triggerDt = addDuration(scope, dtEnd, TrNegative, TrWeeks, TrDays, TrHours, TrMins, TrSecs);
                            } else {
                                return result;
                            }
                        }
                    } else {
                        if ((SBStrUtils.stringEquals(Parent.getName(), "VTODO")) && (SBStrUtils.stringEquals(Related, "END"))) {
                            if (hasDue) {
                                // For a VTODO, DUE takes the place of DTEND as the END reference.
                                triggerDt = addDuration(scope, due, TrNegative, TrWeeks, TrDays, TrHours, TrMins, TrSecs);
                            } else {
                                if ((hasDtStart) && (hasDuration)) {
                                    dtEnd = addDuration(scope, dtStart, Negative, Weeks, Days, Hours, Mins, Secs);
                                    triggerDt = addDuration(scope, dtEnd, TrNegative, TrWeeks, TrDays, TrHours, TrMins, TrSecs);
                                } else {
                                    return result;
                                }
                            }
                        } else {
                            // Any RELATED value other than START or END ends here with false, as
                            // does START when DTSTART is missing.
                            return result;
                        }
                    }
                }
                result = SBUtils.dateTimeCompare(TimeRange.getStart(), triggerDt) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), triggerDt) > 0;
                // repeated alarms fire again after each alarm duration
                if ((!result) && (hasVaDuration) && (va_repeat != -1)) {
                    // Runs at most va_repeat extra firings, each one alarm DURATION after the
                    // last. A REPEAT of 0 or below adds none. Example: trigger 09:00, DURATION
                    // PT15M, REPEAT 3 tests 09:15, 09:30 and 09:45 in turn.
                    for (i = 0; i <= (va_repeat - 1); i++) {
                        // The previous instant is kept only to tell which way the alarm duration
                        // moves the trigger.
                        prevTriggerDt = triggerDt;
                        triggerDt = addDuration(scope, triggerDt, VaNegative, VaWeeks, VaDays, VaHours, VaMins, VaSecs);
                        result = SBUtils.dateTimeCompare(TimeRange.getStart(), triggerDt) <= 0 && SBUtils.dateTimeCompare(TimeRange.getEnd_(), triggerDt) > 0;
                        if (result) {
                            break;
                        }
                        // later repetitions only move further away from the range
                        stepCmp = SBUtils.dateTimeCompare(triggerDt, prevTriggerDt);
                        // A zero-length alarm duration would test the same instant on every pass,
                        // so the loop stops after one step.
                        if (stepCmp == 0) {
                            break;
                        }
                        // Moving forward and already at or past the range end, no later firing can
                        // land inside the half-open range.
                        if ((stepCmp > 0) && (SBUtils.dateTimeCompare(triggerDt, TimeRange.getEnd_()) >= 0)) {
                            break;
                        }
                        // Moving backward and already before the range start, further steps only
                        // go earlier.
                        if ((stepCmp < 0) && (SBUtils.dateTimeCompare(triggerDt, TimeRange.getStart()) < 0)) {
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }


  // Reads the single property's value either as a UTC date-time or, when VALUE=DATE, as YYYYMMDD
  final public static Date parseDateTime(TSBWebDAVServerEvaluateTimeRangeVars parentVars,
      TElDirInfoPropertiesList Pl, boolean[] IsDateTime) {
    String S = "";
    String SY = "";
    String SM = "";
    String SD = "";
    Date result = null;
    TElDirInfoAttribute Attr = null;
    result = new Date(0L);
    S = Pl.getSingleProperty().getValue();
    Attr = Pl.getSingleProperty().attributeByName("VALUE");
    // A missing VALUE attribute counts as date-time. Only an exact "DATE" selects the date-only
    // form.
    if ((Attr == null)
        || !SBStrUtils.stringEquals(Attr.getValue(), "DATE")) {
      IsDateTime[0] = true;
      result = SBUtils.utcTimeToDateTime(S, false);
    } else {
      IsDateTime[0] = false;
      // Positions are 1-based here: characters 1-4 are the year, 5-6 the month and 7-8 the day.
      // Anything after character 8 is ignored.
      SY = SBStrUtils.stringSubstring(S, 1, 4);
      SM = SBStrUtils.stringSubstring(S, 5, 2);
      SD = SBStrUtils.stringSubstring(S, 7, 2);
      if ((((SY == null ? 0 : SY.length()) == 4)
          && ((SM == null ? 0 : SM.length()) == 2))
          && ((SD == null ? 0 : SD.length()) == 2)) {
        int Y = SBStrUtils.strToInt(SY);
        int Mo = SBStrUtils.strToInt(SM);
        int D = SBStrUtils.strToInt(SD);
        result = SBUtils.sbEncodeDateTime(Y, Mo, D, 0, 0, 0, 0);
      }
    }
    return result;
  }

  // Parses a duration of the form [+|-]P<n>W<n>D[T<n>H<n>M<n>S]
  final public static boolean parseDuration(TSBWebDAVServerEvaluateTimeRangeVars parentVars,
      String Duration, boolean[] Negative, int[] Weeks, int[] Days, int[] Hours, int[] Mins, int[] Secs) {
    String D = "";
    String T = "";
    boolean result = false;
    int Ch = 0;
    int index = 0;
    result = false;
    if ((Duration == null ? 0 : Duration.length()) != 0) {
      Weeks[0] = 0;
      Days[0] = 0;
      Hours[0] = 0;
      Mins[0] = 0;
      Secs[0] = 0;
      D = Duration;
      T = "";
      // The sign is recorded apart from the numbers, so every component is non-negative and
      // addDuration applies the sign to all of them.
      if (D.charAt(0) != '-') {
        Negative[0] = false;
      } else {
        Negative[0] = true;
      }
      if ((D.charAt(0) == '-')
          || (D.charAt(0) == '+')) {
        D = SBStrUtils.stringSubstring(D, 2);
      }

      if (D.charAt(0) == 'P') {

        // The loop starts at position 2 (1-based) to skip the leading 'P'.
        for (index = 2; index <= D.length(); index++) {
          Ch = D.charAt(index - 1);
          if ((Ch >= '0')
              && (Ch <= '9')) {
            T = T + D.charAt(index - 1);
          } else {
            try {
              switch (Ch) {
                case 'S':
                  Secs[0] = SBStrUtils.strToInt(T);
                  break;

                // M always means minutes here, never months. A repeated designator overwrites the
                // earlier value.
                case 'M':
                  Mins[0] = SBStrUtils.strToInt(T);
                  break;

                case 'H':
                  Hours[0] = SBStrUtils.strToInt(T);
                  break;

                case 'D':
                  Days[0] = SBStrUtils.strToInt(T);
                  break;

                case 'W':
                  Weeks[0] = SBStrUtils.strToInt(T);
                  break;

                // T only separates the date part from the time part.
                case 'T':
                  break;

                default:
                  return result;

              }
            } catch (Throwable stackException) {
              // A designator with no usable digits ends the parse with false.
              return result;
            }
            T = "";
          }
        }
        // Trailing digits with no designator, as in "P5", leave T non-empty, so the parse fails.
        if ((T == null ? 0 : T.length()) <= 0) {
          result = true;
        }

      }
    }
    return result;
  }

  /**
   * Weeks count as 7 days each. For example Weeks 1, Days 2, Hours 3 moves DT by 9 days and 3
   * hours, forward or backward depending on Negative.
   */
  final public static Date addDuration(TSBWebDAVServerEvaluateTimeRangeVars parentVars,
      Date DT, boolean Negative, int Weeks, int Days, int Hours, int Mins, int Secs) {
    Date result = null;
    if (!Negative) {
      result = SBUtils.dateTimeAddDays(DT, Weeks * 7);
      result = SBUtils.dateTimeAddDays(result, Days);
      result = SBUtils.dateTimeAddHours(result, Hours);
      result = SBUtils.dateTimeAddMinutes(result, Mins);
      result = SBUtils.dateTimeAddSeconds(result, Secs);
    } else {
      result = SBUtils.dateTimeAddDays(DT, -(Weeks * 7));
      result = SBUtils.dateTimeAddDays(result, -(Days));
      result = SBUtils.dateTimeAddHours(result, -(Hours));
      result = SBUtils.dateTimeAddMinutes(result, -(Mins));
      result = SBUtils.dateTimeAddSeconds(result, -(Secs));
    }

    return result;
  }

  /**
   * Splits a "start/end" or "start/duration" period at '/' and needs exactly two parts. Start and
   * End_ are written whenever there are two parts, even when the result is false because either
   * side fails to parse.
   */
  final public static boolean parseFreeBusy(TSBWebDAVServerEvaluateTimeRangeVars parentVars,
      String FB, Date[] Start, Date[] End_) {
    String[] Parts = new String[0];
    boolean result = false;
    boolean[] Negative = new boolean[1];
    int[] Weeks = new int[1], Days = new int[1], Hours = new int[1], Mins = new int[1], Secs = new int[1];
    result = false;
    Parts = SBStrUtils.stringSplit(FB, '/');
    if ((Parts != null ? Parts.length : 0) == 2) {
      Start[0] = SBUtils.utcTimeToDateTime(Parts[0], false);
      End_[0] = SBUtils.utcTimeToDateTime(Parts[1], false);
      // the end given as a duration after the start
      if (SBUtils.dateTimeEquals(End_[0], SBUtils.emptyDateTime()) && !SBUtils.dateTimeEquals(Start[0], SBUtils.emptyDateTime())
          && parseDuration(parentVars, Parts[1], Negative, Weeks, Days, Hours, Mins, Secs)) {
        End_[0] = addDuration(parentVars, Start[0], Negative[0], Weeks[0], Days[0], Hours[0], Mins[0], Secs[0]);
      }
      if (!SBUtils.dateTimeEquals(Start[0], SBUtils.emptyDateTime())
          && !SBUtils.dateTimeEquals(End_[0], SBUtils.emptyDateTime())) {
        result = true;
      } else {
        result = false;
      }
    }
    return result;
  }

  /**
   * Checks each sub-property for the parameter named by the filter. A list with no sub-properties
   * gives false.
   */
  final protected boolean evaluateParamFilter(TElDirInfoPropertiesList PropList,
      TElCardDavParamFilter ParamFilter) {
    boolean result = false;
    TElDirInfoProperty Prop = null;
    TElDirInfoAttribute Attr = null;
    int index = 0;
    result = false;
    for (index = 0; index <= PropList.getSubPropertyCount() - 1; index++) {
      Prop = PropList.getSubProperty(index);
      Attr = Prop.attributeByName(ParamFilter.getName());
      // The Empty flag matches on the parameter's presence alone, before any text match is tried.
      if ((Attr != null)
          && ParamFilter.getEmpty()) {
        result = true;
        return result;
      }
      // Without a text match, a defined filter can only match through the Empty rule above. A
      // failed match moves on to the next sub-property.
      if (!ParamFilter.getIsNotDefined()) {
        if (ParamFilter.getTextMatch() != null) {
          result = evaluateTextMatchSingle(Attr, ParamFilter.getTextMatch());
        }
        if (!result) {
          continue ;
        }
        result = true;
        return result;
      } else {
        if (Attr != null) {
          result = false;
          return result;
        }
        result = true;
        return result;
      }
    }
    return result;
  }

  /**
   * Builds a 207 multistatus with one response for each distinct principal value found in the ACL
   * of the current URL. Each response lists the properties requested in the prop element.
   */
  final protected void processACLPrincipalPropSetReport(TSBWebDAVDepth Depth, TElXMLDOMElement Base) {
    final TSBWebDAVServerProcessACLPrincipalPropSetReportVars nestedVars = new TSBWebDAVServerProcessACLPrincipalPropSetReportVars();
    TSBBoolean OwnList = new TSBBoolean();
    TSBString Value = new TSBString();
    TSBBoolean Success = new TSBBoolean();
    ArrayList List = null;
    TElStringList SL = null;
    TElXMLDOMDocument OutDoc = null;
    TElXMLCodec Codec = null;
    TElXMLDOMNode Child = null;
    TElXMLDOMNode RespBase = null;
    TElXMLDOMNode RespChild = null;
    ArrayList PropList = null;
    TSBObjectList NotFound = null;
    TElWebDAVProperty Prop = null;
    TElWebDAVPropertyInfo PropInfo = null;
    int index = 0;
    TElWebDAVACE Ace = null;
    nestedVars.self = this;
    SL = new TElStringList();
    try {
      List = new ArrayList();
      try {
        // The handler sets OwnList when the server must free the ACE objects it added to List.
        TSBBoolean.assign(false).fpcDeepCopy(OwnList);
        ((TSBWebDAVGetACLEvent) nestedVars.self.getACLOptions().getOnGetACL()).invoke(nestedVars.self, nestedVars.self.FCurrentRequest.getURL(), nestedVars.self.FPrincipal, List, OwnList);
        for (index = 0; index <= List.getCount() - 1; index++) {
          Ace = ((TElWebDAVACE) List.getItem(index));
          // An ACE with principal type ordinal 5 adds its own value. Ordinals 7 and 8 add the
          // value read through the owner or group reader. SL keeps the first occurrence only.
          if (Ace.getPrincipalType().fpcOrdinal() == 5) {
            if (SL.indexOf(Ace.getValue()) < 0) {
              SL.add(Ace.getValue());
            }

          } else if (Ace.getPrincipalType().fpcOrdinal() == 7) {
            nestedVars.self.doOwnerReadValue(nestedVars.self, nestedVars.self.FCurrentRequest.getURL(), "", "", Value, null, Success);
            if (TSBBoolean.not(Success)) {
              // A failed owner or group read ends the request with 500. The finally blocks still
              // free List and SL.
              nestedVars.self.doStatusCode(500);
              return ;
            }
            if (SL.indexOf(TSBString.assign(Value)) < 0) {
              SL.add(TSBString.assign(Value));
            }

          } else if (Ace.getPrincipalType().fpcOrdinal() == 8) {
            nestedVars.self.doGroupReadValue(nestedVars.self, nestedVars.self.FCurrentRequest.getURL(), "", "", Value, null, Success);
            if (TSBBoolean.not(Success)) {
              nestedVars.self.doStatusCode(500);
              return ;
            }
            if (SL.indexOf(TSBString.assign(Value)) < 0) {
              SL.add(TSBString.assign(Value));
            }

          }
        }
      } finally {
        if (TSBBoolean.assign(OwnList)) {
          for (index = 0; index <= List.getCount() - 1; index++) {
            ((TElWebDAVACE) List.getItem(index)).Free();
          }
        }
        Object[] listRef = new Object[] {List};
        SBUtils.freeAndNil(listRef);
        List = (ArrayList) listRef[0];
      }

      // The ACL list has already been released by this point. A request without a prop element
      // gets 400 and no body.
      if (SBXMLUtils.findChildElementByLocalName(Base, "prop") == null) {
        nestedVars.self.doStatusCode(400);
        return ;
      }
      OutDoc = new TElXMLDOMDocument();
      Codec = new TElXMLUTF8Codec();
      Codec.setWriteBOM(false);
      try {
        RespBase = OutDoc.createElementNS("DAV:", nestedVars.self.appendPrefix("DAV:", "multistatus"));
        OutDoc.appendChild(RespBase);
        for (index = 0; index <= SL.getCount() - 1; index++) {
          PropList = new ArrayList();
          NotFound = new TSBObjectList();
          try {
            // The prop element is looked up again for every principal. Unknown property names go
            // to NotFound instead of PropList.
            Child = SBXMLUtils.findChildElementByLocalName(Base, "prop");
            Child = Child.getFirstChild();
            while (Child != null) {
              if (Child.getNodeType() == 1) {
                Prop = nestedVars.self.getProperty(Child.getNamespaceURI(), Child.getLocalName());
                if (Prop == null) {
                  PropInfo = new TElWebDAVPropertyInfo(Child.getNamespaceURI(), Child.getLocalName(), "");
                  ((ArrayList) NotFound).add(PropInfo);
                } else {
                  PropList.add(Prop);
                }

              }
              Child = Child.getNextSibling();
            }
            RespChild = buildResponseElement(nestedVars, OutDoc, SL.getString(index), PropList, NotFound);
            RespBase.appendChild(RespChild);
          } finally {
            Object[] propListRef = new Object[] {PropList};
            SBUtils.freeAndNil(propListRef);
            PropList = (ArrayList) propListRef[0];
            Object[] notFoundRef = new Object[] {NotFound};
            SBUtils.freeAndNil(notFoundRef);
            NotFound = (TSBObjectList) notFoundRef[0];
          }
        }
        OutDoc.saveToStream(nestedVars.self.FResponse, (short)0,  Codec);
        // The status is set only after the whole body has been written to the response.
        nestedVars.self.doStatusCode(207);
      } finally {
        Object[] codecRef = new Object[] {Codec};
        SBUtils.freeAndNil(codecRef);
        Codec = (TElXMLCodec) codecRef[0];
        Object[] docRef = new Object[] {OutDoc};
        SBUtils.freeAndNil(docRef);
        OutDoc = (TElXMLDOMDocument) docRef[0];
      }
    } finally {
      Object[] slRef = new Object[] {SL};
      SBUtils.freeAndNil(slRef);
      SL = (TElStringList) slRef[0];
    }
  }

  /**
   * The first propstat always carries 200 OK. Properties whose read fails are also listed under
   * 403, and unknown names under 404. The 403 and 404 blocks are added only when they have
   * entries.
   */
  public static final TElXMLDOMElement buildResponseElement(final TSBWebDAVServerProcessACLPrincipalPropSetReportVars parentVars, TElXMLDOMDocument Doc, String URL,
      ArrayList List, ArrayList NotFound) {
    TSBString Value = new TSBString();
    TElXMLDOMElement result = null;
    ArrayList ErrorList = null;
    TElWebDAVProperty Prop = null;
    TElWebDAVPropertyInfo PropInfo = null;
    TElXMLDOMElement Base1 = null;
    TElXMLDOMElement Child1 = null;
    TElXMLDOMElement Child2 = null;
    int index = 0;
    ErrorList = new ArrayList();
    try {
      result = Doc.createElementNS("DAV:", parentVars.self.appendPrefix("DAV:", "response"));
      Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "href"));
      // The href carries the principal value URL-encoded.
      Base1.setInnerXML(SBWebDAVCommon.urlEncodeEx(URL));
      result.appendChild(Base1);
      Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "propstat"));
      result.appendChild(Base1);
      Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "prop"));
      Base1.appendChild(Child1);
      for (index = 0; index <= List.getCount() - 1; index++) {
        Prop = ((TElWebDAVProperty) List.getItem(index));
        Child2 = Doc.createElementNS(Prop.getNS(), parentVars.self.appendPrefix(Prop.getNS(), Prop.getName()));
        Child1.appendChild(Child2);
        // When a property is AsXML, read fills Child2 itself and Value is not used.
        if (!Prop.read(URL, Value, Child2,  null)) {
          ErrorList.add(Prop);
        } else if (!Prop.getAsXML()) {
          // displayname is added as text so its characters are escaped. Other properties take
          // Value as raw inner XML.
          if (!SBStrUtils.stringEquals(Prop.getNS(), "DAV:")
              || !SBStrUtils.stringEquals(Prop.getName(), "displayname")) {
            Child2.setInnerXML(TSBString.assign(Value));
          } else {
            SBXMLUtils.addTextToXMLElement(TSBString.assign(Value), Child2);
          }

        }
        // Clears Value so one property's text cannot carry over to the next.
        SBUtils.releaseString(Value);
      }
      Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "status"));
      Child1.setInnerXML("HTTP/1.1 200 OK");
      Base1.appendChild(Child1);
      if (ErrorList.getCount() > 0) {
        Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "propstat"));
        result.appendChild(Base1);
        Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "prop"));
        Base1.appendChild(Child1);
        for (index = 0; index <= ErrorList.getCount() - 1; index++) {
          Prop = ((TElWebDAVProperty) ErrorList.getItem(index));
          Child2 = Doc.createElementNS(Prop.getNS(), parentVars.self.appendPrefix(Prop.getNS(), Prop.getName()));
          Child1.appendChild(Child2);
        }
        Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "status"));
        Child1.setInnerXML("HTTP/1.1 403 Forbidden");
        Base1.appendChild(Child1);
      }

      if ((NotFound != null)
          && (NotFound.getCount() > 0)) {
        Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "propstat"));
        result.appendChild(Base1);
        Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "prop"));
        Base1.appendChild(Child1);
        for (index = 0; index <= NotFound.getCount() - 1; index++) {
          PropInfo = ((TElWebDAVPropertyInfo) NotFound.getItem(index));
          Child2 = Doc.createElementNS(PropInfo.getNS(), parentVars.self.appendPrefix(PropInfo.getNS(), PropInfo.getName()));
          Child1.appendChild(Child2);
        }
        Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "status"));
        Child1.setInnerXML("HTTP/1.1 404 Not Found");
        Base1.appendChild(Child1);
      }

    } finally {
      Object[] errorListRef = new Object[] {ErrorList};
      SBUtils.freeAndNil(errorListRef);
      ErrorList = (ArrayList) errorListRef[0];
    }
    return result;
  }

    protected final void processPrincipalMatchReport(ObnoRix.DAVCommon.TSBWebDAVDepth Depth, ObnoRix.XML.TElXMLDOMElement Base, int Privileges) {
        ObnoRix.Base.TSBBoolean IsPrincipal = new ObnoRix.Base.TSBBoolean();
        ObnoRix.Base.TSBString Value = new ObnoRix.Base.TSBString();
        ObnoRix.Base.TSBFileType ResType = ObnoRix.Base.TSBFileType.sftUnknown;
        ObnoRix.Base.TElVFSEntryInformationList EntryInfos = null;
        ObnoRix.XML.TElXMLDOMDocument OutDoc = null;
        ObnoRix.XML.TElXMLCodec Codec = null;
        ObnoRix.XML.TElXMLDOMNode Child = null;
        ObnoRix.XML.TElXMLDOMNode Child1 = null;
        ObnoRix.XML.TElXMLDOMNode RespBase = null;
        ObnoRix.XML.TElXMLDOMNode RespChild = null;
        ObnoRix.Base.TElStringList SL = null;
        ObnoRix.Base.ArrayList PropList = null;
        ObnoRix.Base.TSBObjectList NotFound = null;
        TElWebDAVProperty PrincipalProp = null;
        TElWebDAVProperty Prop = null;
        TElWebDAVPropertyInfo PropInfo = null;
        int ai = 0;
        ResType = ObnoRix.Base.TSBFileType.sftUnknown;
        // No authenticated principal means 401; Depth other than 0 or a body without
        // principal-property or self means 400.
        if (this.FPrincipal != null) {
            if (Depth.fpcOrdinal() == 0) {
                if ((ObnoRix.XML.SBXMLUtils.findChildElementByLocalName(Base, "principal-property") != null) || (ObnoRix.XML.SBXMLUtils.findChildElementByLocalName(Base, "self") != null)) {
                    if (!(getACLOptions().getPrincipalBackend().collectionExists(this.FCurrentRequest.getURL()))) {
                        ResType = resourceType(this.FCurrentRequest.getURL(),IsPrincipal);
                        // Ordinal 2 of the resource type is the only kind accepted when the URL is
                        // not a backend collection. ResType stays sftUnknown when it is one, which
                        // is what sends line 44 to the principal backend instead of the file
                        // system.
                        if (ResType.fpcOrdinal() != 2) {
                            doStatusCode(400);
                            return;
                        }
                    }
                    SL = new ObnoRix.Base.TElStringList();
                    try {
                        if (ResType.fpcOrdinal() != 2) getACLOptions().getPrincipalBackend().enumPrincipals(this.FCurrentRequest.getURL(),SL);
                        else {
                            // Every entry of the requested directory is a candidate
                            EntryInfos = new ObnoRix.Base.TElVFSEntryInformationList();
                            try {
                                // Any nonzero result is a failure and answers 500; the finally
                                // blocks still free EntryInfos and SL on this early return.
                                if (this.FFSAdapter.enumDirectoryEntries(this.FCurrentRequest.getURL(),"*",true,EntryInfos) != 0) {
                                    doStatusCode(500);
                                    return;
                                }
                                if (EntryInfos != null) {
                                    for (ai = 0; ai <= EntryInfos.getCount() - 1; ai++) {
                                        // Each candidate is the request URL with a trailing slash
                                        // followed by the entry's full name, so
                                        // buildResponseElement and PrincipalProp.read see URLs
                                        // under the requested directory.
                                        SL.add(ObnoRix.DAVCommon.SBWebDAVCommon.urlAddPostfixSlash(this.FCurrentRequest.getURL()) + ObnoRix.DAVCommon.SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(ai).getFullName()));
                                    }
                                }
                            }
                            finally {
                                ObnoRix.Base.SBUtils.freeAndNil(new Object[] { EntryInfos });
                            }
                        }
                        OutDoc = new ObnoRix.XML.TElXMLDOMDocument();
                        Codec = new ObnoRix.XML.TElXMLUTF8Codec();
                        // The UTF-8 response starts directly with the XML, without a byte order
                        // mark.
                        Codec.setWriteBOM(false);
                        try {
                            PropList = new ObnoRix.Base.ArrayList();
                            NotFound = new ObnoRix.Base.TSBObjectList();
                            try {
                                // Only principal-property is searched for here, by DAV: namespace,
                                // even though line 34 also lets a request with self get this far;
                                // without it the request is rejected with 400.
                                Child = ObnoRix.XML.SBXMLUtils.findElementByName(Base, "principal-property", "DAV:");
                                if (Child == null) {
                                    doStatusCode(400);
                                    return;
                                }
                                Child1 = ObnoRix.DAVCommon.SBWebDAVCommon.singleChildElement(Child);
                                if (Child1 == null) {
                                    doStatusCode(400);
                                    return;
                                }
                                PrincipalProp = getProperty(Child1.getNamespaceURI(),Child1.getLocalName());
                                // The named property must be registered and flagged for principal
                                // matching, since its value decides which candidates are reported.
                                if ((PrincipalProp == null) || (!PrincipalProp.getPrincipalMatch())) {
                                    doStatusCode(400);
                                    return;
                                }
                                Child = ObnoRix.XML.SBXMLUtils.findChildElementByLocalName(Base, "prop");
                                if (Child != null) {
                                    for (Child = Child.getFirstChild(); Child != null; Child = Child.getNextSibling()) {
                                        // Node type 1 is an element; text and whitespace between
                                        // the requested properties are skipped.
                                        if (Child.getNodeType() == 1) {
                                            Prop = getProperty(Child.getNamespaceURI(),Child.getLocalName());
                                            // Unknown properties are still echoed back, each under
                                            // a 404 propstat in every response; the empty third
                                            // argument carries no value.
                                            if (Prop == null) {
                                                PropInfo = new TElWebDAVPropertyInfo(Child.getNamespaceURI(), Child.getLocalName(), "");
                                                ((ArrayList) NotFound).add(PropInfo);
                                            } else PropList.add(Prop);
                                        }
                                    }
                                }
                                RespBase = OutDoc.createElementNS("DAV:",appendPrefix("DAV:", "multistatus"));
                                OutDoc.appendChild(RespBase);
                                // Only principals whose principal property points to the current principal are reported
                                for (ai = 0; ai <= SL.getCount() - 1; ai++) {
                                    // Value is the candidate's principal property, compared
                                    // against the current principal's URL; only an exact match
                                    // yields a response, so an empty SL or no matches gives an
                                    // empty multistatus with 207.
                                    PrincipalProp.read(SL.getString(ai),Value);
                                    if (ObnoRix.Base.SBStrUtils.stringEquals(ObnoRix.Base.TSBString.assign(Value),this.FPrincipal.getURL())) {
                                        RespChild = buildResponseElement(this, OutDoc, SL.getString(ai), Privileges, PropList, NotFound);
                                        RespBase.appendChild(RespChild);
                                    }
                                }
                            }
                            finally {
                                // The response elements are already in OutDoc, so the property
                                // lists can go before it is saved.
                                ObnoRix.Base.SBUtils.freeAndNil(new Object[] { PropList });
                                ObnoRix.Base.SBUtils.freeAndNil(new Object[] { NotFound });
                            }
                            // The body is written before the 207 status is set; the 400 returns
                            // above skip both, leaving FResponse untouched.
                            OutDoc.saveToStream(this.FResponse, (short) 0,Codec);
                            doStatusCode(207);
                        }
                        finally {
                            ObnoRix.Base.SBUtils.freeAndNil(new Object[] { Codec });
                            ObnoRix.Base.SBUtils.freeAndNil(new Object[] { OutDoc });
                        }
                    }
                    finally {
                        ObnoRix.Base.SBUtils.freeAndNil(new Object[] { SL });
                    }
                    // Without this return a successful report would fall through to the 400 below.
                    return;
                }
                doStatusCode(400);
                return;
            }
            doStatusCode(400);
            return;
        }
        doStatusCode(401);
    }

    // Builds a DAV:response for URL, grouping the requested properties by their status (200, 403, 404)
    public static final ObnoRix.XML.TElXMLDOMElement buildResponseElement(final TElWebDAVServer Server, ObnoRix.XML.TElXMLDOMDocument Doc, String URL, int Privileges, ObnoRix.Base.ArrayList List, ObnoRix.Base.ArrayList NotFound) {
        ObnoRix.Base.TSBString Value = new ObnoRix.Base.TSBString();
        ObnoRix.XML.TElXMLDOMElement result = null;
        ObnoRix.Base.ArrayList ErrorList = null;
        TElWebDAVProperty Prop = null;
        TElWebDAVPropertyInfo PropInfo = null;
        ObnoRix.XML.TElXMLDOMElement Base = null;
        ObnoRix.XML.TElXMLDOMElement Child1 = null;
        ObnoRix.XML.TElXMLDOMElement Child2 = null;
        int ai = 0;
        ErrorList = new ObnoRix.Base.ArrayList();
        try {
            result = Doc.createElementNS("DAV:",Server.appendPrefix("DAV:", "response"));
            Base = Doc.createElement(Server.appendPrefix("DAV:", "href"));
            // The href carries the URL encoded, while URL itself is passed unencoded to the
            // property reads.
            Base.setTextContent(ObnoRix.DAVCommon.SBWebDAVCommon.urlEncodeEx(URL));
            result.appendChild((ObnoRix.XML.TElXMLDOMNode)Base);
            Base = Doc.createElement(Server.appendPrefix("DAV:", "propstat"));
            result.appendChild((ObnoRix.XML.TElXMLDOMNode)Base);
            Child1 = Doc.createElement(Server.appendPrefix("DAV:", "prop"));
            Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
            for (ai = 0; ai <= List.getCount() - 1; ai++) {
                Prop = (TElWebDAVProperty)List.getItem(ai);
                Child2 = Doc.createElementNS(Prop.getNS(),Server.appendPrefix(Prop.getNS(), Prop.getName()));
                Child1.appendChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                // A negative Privileges value turns off both privilege checks below, so every
                // property goes straight to read; zero or more means the bits must match.
                if (Privileges >= 0) {
                    if ((ObnoRix.Base.SBStrUtils.stringEquals(Prop.getNS(),"DAV:") && ObnoRix.Base.SBStrUtils.stringEquals(Prop.getName(),"current-user-privilege-set")) && ((Privileges & SBWebDAVServer.wdpReadCurrUserPrivilegeSet) != SBWebDAVServer.wdpReadCurrUserPrivilegeSet)) {
                        ErrorList.add(Prop);
                        Child1.removeChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                        continue;
                    }
                    if ((ObnoRix.Base.SBStrUtils.stringEquals(Prop.getNS(),"DAV:") && ObnoRix.Base.SBStrUtils.stringEquals(Prop.getName(),"acl")) && ((Privileges & SBWebDAVServer.wdpReadACL) != SBWebDAVServer.wdpReadACL)) {
                        ErrorList.add(Prop);
                        Child1.removeChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                        continue;
                    }
                }
                // A property that cannot be read for this URL gets the same 403 group as one
                // denied by privileges; its empty element is taken back out of the 200 prop.
                if (!Prop.read(URL,Value,Child2,null)) {
                    ErrorList.add(Prop);
                    Child1.removeChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                }
                else {
                    // When AsXML is set, read has already filled Child2 itself, which is why the
                    // element is attached before reading. Otherwise Value is copied in:
                    // displayname as escaped text, everything else parsed as markup, so any other
                    // property's value must be well-formed XML.
                    if (!Prop.getAsXML()) {
                        if (ObnoRix.Base.SBStrUtils.stringEquals(Prop.getNS(),"DAV:") && ObnoRix.Base.SBStrUtils.stringEquals(Prop.getName(),"displayname")) ObnoRix.XML.SBXMLUtils.addTextToXMLElement(ObnoRix.Base.TSBString.assign(Value),Child2);
                        else Child2.setInnerXML(ObnoRix.Base.TSBString.assign(Value));
                    }
                }
            }
            // The 200 propstat is always written, even when every property ended up in the 403 or
            // 404 group and its prop is empty.
            Child1 = Doc.createElement(Server.appendPrefix("DAV:", "status"));
            Child1.setInnerXML("HTTP/1.1 200 OK");
            Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
            if (ErrorList.getCount() > 0) {
                Base = Doc.createElement(Server.appendPrefix("DAV:", "propstat"));
                result.appendChild((ObnoRix.XML.TElXMLDOMNode)Base);
                Child1 = Doc.createElement(Server.appendPrefix("DAV:", "prop"));
                Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
                for (ai = 0; ai <= ErrorList.getCount() - 1; ai++) {
                    Prop = (TElWebDAVProperty)ErrorList.getItem(ai);
                    Child2 = Doc.createElementNS(Prop.getNS(),Server.appendPrefix(Prop.getNS(), Prop.getName()));
                    Child1.appendChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                }
                Child1 = Doc.createElement(Server.appendPrefix("DAV:", "status"));
                Child1.setInnerXML("HTTP/1.1 403 Forbidden");
                Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
            }
            // NotFound may be null; then no 404 group is written.
            if ((NotFound != null) && (NotFound.getCount() > 0)) {
                Base = Doc.createElement(Server.appendPrefix("DAV:", "propstat"));
                result.appendChild((ObnoRix.XML.TElXMLDOMNode)Base);
                Child1 = Doc.createElement(Server.appendPrefix("DAV:", "prop"));
                Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
                for (ai = 0; ai <= NotFound.getCount() - 1; ai++) {
                    PropInfo = (TElWebDAVPropertyInfo)NotFound.getItem(ai);
                    Child2 = Doc.createElementNS(PropInfo.getNS(),Server.appendPrefix(PropInfo.getNS(), PropInfo.getName()));
                    Child1.appendChild((ObnoRix.XML.TElXMLDOMNode)Child2);
                }
                Child1 = Doc.createElement(Server.appendPrefix("DAV:", "status"));
                Child1.setInnerXML("HTTP/1.1 404 Not Found");
                Base.appendChild((ObnoRix.XML.TElXMLDOMNode)Child1);
            }
        }
        finally {
            ObnoRix.Base.SBUtils.freeAndNil(new Object[] { ErrorList });
        }
        return result;
    }

    protected final void processAddressBookQueryReport(ObnoRix.DAVCommon.TSBWebDAVDepth Depth, ObnoRix.XML.TElXMLDOMElement Base) {
        // Depth and Base are not used; the request is answered like a PROPFIND.
        processPropfindReq();
    }

    protected final void processPrincipalSearchPropertySetReport(ObnoRix.DAVCommon.TSBWebDAVDepth Depth, ObnoRix.XML.TElXMLDOMElement Base) {
        ObnoRix.XML.TElXMLDOMDocument OutDoc = null;
        ObnoRix.XML.TElXMLCodec Codec = null;
        ObnoRix.XML.TElXMLDOMElement Root = null;
        ObnoRix.XML.TElXMLDOMElement Sub = null;
        ObnoRix.XML.TElXMLDOMElement Sub1 = null;
        ObnoRix.XML.TElXMLDOMElement Sub2 = null;
        TElWebDAVProperty Prop = null;
        int ai = 0;
        // Only Depth 0 is accepted; anything else answers 400 with no body.
        if (Depth.fpcOrdinal() == 0) {
            OutDoc = new ObnoRix.XML.TElXMLDOMDocument();
            Codec = new ObnoRix.XML.TElXMLUTF8Codec();
            Codec.setWriteBOM(false);
            try {
                Root = OutDoc.createElementNS("DAV:",appendPrefix("DAV:", "principal-search-property-set"));
                OutDoc.appendChild((ObnoRix.XML.TElXMLDOMNode)Root);
                for (ai = 0; ai <= this.FPropList.getCount() - 1; ai++) {
                    Prop = getPropertyByIndex(ai);
                    // Only properties flagged as searchable are listed, each with its description,
                    // language and an empty element naming it; with none flagged the set is empty
                    // but still answered with 200.
                    if (Prop.getSearch()) {
                        Sub = OutDoc.createElementNS("DAV:",appendPrefix("DAV:", "principal-search-property"));
                        Root.appendChild((ObnoRix.XML.TElXMLDOMNode)Sub);
                        Sub1 = OutDoc.createElementNS("DAV:",appendPrefix("DAV:", "description"));
                        Sub1.setTextContent(Prop.getDescription());
                        // This namespace URI is the one reserved for the xml prefix, so the
                        // language is set as xml:lang.
                        Sub1.setAttributeNS("http://www.w3.org/XML/1998/namespace","lang",Prop.getDescLang());
                        Sub.appendChild((ObnoRix.XML.TElXMLDOMNode)Sub1);
                        Sub1 = OutDoc.createElementNS("DAV:",appendPrefix("DAV:", "prop"));
                        Sub.appendChild((ObnoRix.XML.TElXMLDOMNode)Sub1);
                        Sub2 = OutDoc.createElementNS(Prop.getNS(),appendPrefix(Prop.getNS(), Prop.getName()));
                        Sub1.appendChild((ObnoRix.XML.TElXMLDOMNode)Sub2);
                    }
                }
                OutDoc.saveToStream(this.FResponse, (short) 0,Codec);
                // This report answers 200 with a single document rather than 207 multistatus.
                doStatusCode(200);
            }
            finally {
                ObnoRix.Base.SBUtils.freeAndNil(new Object[] { Codec });
                ObnoRix.Base.SBUtils.freeAndNil(new Object[] { OutDoc });
            }
        }
        else doStatusCode(400);
    }

	/**
	 * Tests whether the value of Prop for the principal at URL contains S as a substring. Returns
	 * false when the property cannot be read, so principals without the property never match.
	 */
	public static final boolean propertySearchCheck(TSBWebDAVServerProcessPrincipalPropertySearchReportVars vars, 
	                                                String URL, 
                                                    TElWebDAVProperty Prop, 
                                                    String S)
	{
		boolean Result;
		TSBString Value = new TSBString();

		Result = false;
		if (Prop.read(URL, Value))
		{
			// Both the stored value and the search text are lower-cased, so the match ignores
			// case.
			TSBString.assign(SBStrUtils.stringToLower(TSBString.assign(Value))).fpcDeepCopy(Value);
			S = SBStrUtils.stringToLower(S);
			// stringIndexOf results below 1 mean no match, so a hit at any position from 1 upward
			// passes.
			if (SBStrUtils.stringIndexOf(TSBString.assign(Value), S) < 1)
				Result = false;
			else
				Result = true;
		}
		
		return Result;
	}
	
	/**
	 * Builds one DAV:response for a principal with up to three propstat groups: 200 for readable
	 * properties, 403 for denied or unreadable ones, and 404 for names the server does not know.
	 * The 200 group is always emitted, even when its prop is empty.
	 */
	public static final TElXMLDOMElement buildResponseElement(TSBWebDAVServerProcessPrincipalPropertySearchReportVars vars, 
                                                              TElXMLDOMDocument Doc, 
                                                              String URL, 
                                                              int Privileges, 
                                                              ArrayList List, 
                                                              ArrayList NotFound)
	{
		TSBString Value = new TSBString();
		TElXMLDOMElement Result;
		ArrayList ErrorList;
		TElWebDAVProperty Prop;
		TElWebDAVPropertyInfo PropInfo;
		TElXMLDOMElement Child, Elem, PropElem;
		int i;

		Result = null;
		ErrorList = new ArrayList();
		try
		{
			Prop = null;
            PropInfo = null;

			Elem = null;

			Result = Doc.createElementNS("DAV:", vars.self.appendPrefix("DAV:", "response"));
                    	
			Child = Doc.createElement(vars.self.appendPrefix("DAV:", "href"));
			Child.setTextContent(SBWebDAVCommon.urlEncodeEx(URL));
			Result.appendChild(Child);
			Child = Doc.createElement(vars.self.appendPrefix("DAV:", "propstat"));
			Result.appendChild(Child);
			Elem = Doc.createElement(vars.self.appendPrefix("DAV:", "prop"));
			Child.appendChild(Elem);

			for (i = 0; i <= List.getCount() - 1; i++)
			{
				Prop = (TElWebDAVProperty)List.getItem(i);
				PropElem = Doc.createElementNS(Prop.getNS(), 
                    	vars.self.appendPrefix(Prop.getNS(), Prop.getName()));
				Elem.appendChild(PropElem);

				// A negative Privileges value turns off the privilege checks entirely; only zero
				// or above enforces them.
				if (Privileges >= 0)
				{
					if (SBStrUtils.stringEquals(Prop.getNS(), "DAV:") && 
                        SBStrUtils.stringEquals(Prop.getName(), "current-user-privilege-set") && 
                        ((Privileges & SBWebDAVServer.wdpReadCurrUserPrivilegeSet) != 
                                SBWebDAVServer.wdpReadCurrUserPrivilegeSet))
					{
						ErrorList.add(Prop);
						// The element is detached before moving on so that a denied property
						// appears only under the 403 propstat, never under 200.
						Elem.removeChild(PropElem);
						continue;
					}
				
					if (SBStrUtils.stringEquals(Prop.getNS(), "DAV:")
                            && SBStrUtils.stringEquals(Prop.getName(), "acl")
                            && ((Privileges & SBWebDAVServer.wdpReadACL) 
                                    != SBWebDAVServer.wdpReadACL))
					{
						ErrorList.add(Prop);
						Elem.removeChild(PropElem);
						continue;
					}
				}

				// A read failure is reported as 403 with the denied properties rather than as 404;
				// 404 is only for properties the server does not know at all.
				if (!Prop.read(URL, Value, PropElem, null))
				{
					ErrorList.add(Prop);
					Elem.removeChild(PropElem);
					continue;
				}
				else if (!Prop.getAsXML())
				{
                    // Every property except DAV:displayname is inserted as raw XML. displayname
                    // goes in as text, so its value is escaped rather than parsed as markup.
                    if (!(SBStrUtils.stringEquals(Prop.getNS(), "DAV:")
                            && SBStrUtils.stringEquals(Prop.getName(), "displayname")))
					{
						PropElem.setInnerXML(TSBString.assign(Value));
					}
					else
					    SBXMLUtils.addTextToXMLElement(TSBString.assign(Value), PropElem);
				}
			}

			Elem = Doc.createElement(vars.self.appendPrefix("DAV:", "status"));
			Elem.setInnerXML("HTTP/1.1 200 OK");
			Child.appendChild(Elem);

			if (ErrorList.getCount() > 0) {
				Child = Doc.createElement(vars.self.appendPrefix("DAV:", "propstat"));
				Result.appendChild(Child);
				Elem = Doc.createElement(vars.self.appendPrefix("DAV:", "prop"));
				Child.appendChild(Elem);

				for (i = 0; i <= ErrorList.getCount() - 1; i++) {
					Prop = (TElWebDAVProperty)ErrorList.getItem(i);
					PropElem = Doc.createElementNS(Prop.getNS(), 
                    	vars.self.appendPrefix(Prop.getNS(), Prop.getName()));
					Elem.appendChild(PropElem);
				}

				Elem = Doc.createElement(vars.self.appendPrefix("DAV:", "status"));
				Elem.setInnerXML("HTTP/1.1 403 Forbidden");
				Child.appendChild(Elem);
			}

			if (NotFound != null && NotFound.getCount() > 0) {
				Child = Doc.createElement(vars.self.appendPrefix("DAV:", "propstat"));
				Result.appendChild(Child);
				Elem = Doc.createElement(vars.self.appendPrefix("DAV:", "prop"));
				Child.appendChild(Elem);

                for (i = 0; i <= NotFound.getCount() - 1; i++)
                {
                    PropInfo = (TElWebDAVPropertyInfo)NotFound.getItem(i);
                    PropElem = Doc.createElementNS(PropInfo.getNS(), 
                        vars.self.appendPrefix(PropInfo.getNS(), PropInfo.getName()));
                    Elem.appendChild(PropElem);
                }

				Elem = Doc.createElement(vars.self.appendPrefix("DAV:", "status"));
				Elem.setInnerXML("HTTP/1.1 404 Not Found");
				Child.appendChild(Elem);
			}
		} finally {
			Object[] os = new Object[] { ErrorList };
			SBUtils.freeAndNil(os);
			ErrorList = (ArrayList)os[0];
		}

		return Result;
	}
	
	/**
	 * Marks the multistatus as truncated. The href is the request URL, not a principal URL.
	 */
	public static final TElXMLDOMElement buildInsufficientStorageElement(TSBWebDAVServerProcessPrincipalPropertySearchReportVars vars, 
                                                                         TElXMLDOMDocument Doc, 
                                                                         String URL)
	{
		TElXMLDOMElement Result;
		TElXMLDOMElement Child, Elem;

		Result = Doc.createElementNS("DAV:", vars.self.appendPrefix("DAV:", "response"));
                    	
		Child = Doc.createElement(vars.self.appendPrefix("DAV:", "href"));
		Child.setTextContent(SBWebDAVCommon.urlEncodeEx(URL));
		Result.appendChild(Child);
		
		Child = Doc.createElement(vars.self.appendPrefix("DAV:", "status"));
		Child.setTextContent("HTTP/1.1 507 Insufficient Storage");
		Result.appendChild(Child);
		
		Child = Doc.createElement(vars.self.appendPrefix("DAV:", "error"));
		Result.appendChild(Child);
		
		Elem = Doc.createElement(vars.self.appendPrefix("DAV:", "number-of-matches-within-limits"));
		Child.appendChild(Elem);

		Child =  Doc.createElement(vars.self.appendPrefix("DAV:", "responsedescription"));
		Child.setTextContent("Only limited number of matching records were returned");
		Child.setAttributeNS("http://www.w3.org/XML/1998/namespace", "lang", "en");
		Result.appendChild(Child);

		return Result;
	}

	
	/**
	 * Handles a principal-property-search REPORT. Every property-search clause must match a
	 * principal (logical AND). The listed props of each matching principal go into a 207
	 * multistatus. Malformed requests get 400.
	 */
	protected final void processPrincipalPropertySearchReport(TSBWebDAVDepth Depth, TElXMLDOMElement Base, int Privileges) {
		int i, j;
		TElWebDAVProperty Prop;
		TElWebDAVPropertyInfo PropInfo;
		boolean ApplyToPrincipalCollectionSet;
		TElXMLDOMNode Child, Elem;
		TElXMLDOMElement RespBase, RespChild;
		TElStringList SL, Matches, PrCollSet, L;
		boolean flag;
		ArrayList ToSearch;
		ArrayList PropList;
		TSBObjectList NotFound;
		TElXMLNodeSet Nodes;
		TElXMLNamespaceMap NSMap;
		TElXMLDOMDocument Doc;
		TElXMLUTF8Codec Codec;
		TSBWebDAVServerProcessPrincipalPropertySearchReportVars vars = new TSBWebDAVServerProcessPrincipalPropertySearchReportVars();

		vars.self = this;

		// Only Depth 0 is accepted.
		if (Depth.fpcOrdinal() != 0) {
			vars.self.doStatusCode(400);
            return;
		}

		if ((SBXMLUtils.findElementByName(Base, "apply-to-principal-collection-set", "DAV:") == null)) {
			ApplyToPrincipalCollectionSet = false;
		} else {
			ApplyToPrincipalCollectionSet = true;
		}

		// Without apply-to-principal-collection-set, the request URL itself must be a principal
		// collection.
		if (!ApplyToPrincipalCollectionSet && !(vars.self.getACLOptions().getPrincipalBackend().collectionExists(vars.self.FCurrentRequest.getURL())))
		{
			vars.self.doStatusCode(400);
			return;
		}

		ToSearch = new ArrayList();
		Matches = new TElStringList();
		try {
			NSMap = new TElXMLNamespaceMap();
			try {
				NSMap.addNamespace("D", "DAV:");
				Nodes = ((TElXMLDOMNode)Base).selectNodes("D:property-search", NSMap);
				try {
					if (Nodes.getCount() == 0) {
						// Early returns inside these try blocks still run the finally blocks, so
						// Nodes, NSMap, Matches and ToSearch are freed.
						vars.self.doStatusCode(400);
						return;
					}

					for (i = 0; i <= Nodes.getCount() - 1; i++) {

						Child = SBXMLUtils.findElementByName((TElXMLDOMElement)Nodes.getNode(i), 
                                    "prop", 
                                    "DAV:");
						if (Child == null) {
							vars.self.doStatusCode(400);
							return;
						}

						Elem = SBWebDAVCommon.singleChildElement(Child);
						Prop = vars.self.getProperty(Elem.getNamespaceURI(), Elem.getLocalName());
						if (Prop == null) {
							vars.self.doStatusCode(400);
							return;
						}

						Child = SBXMLUtils.findElementByName((TElXMLDOMElement)Nodes.getNode(i), 
                                    "match", 
                                    "DAV:");
						if (Child == null) {
							vars.self.doStatusCode(400);
							return;
						}

						// ToSearch and Matches are filled together, so index j in one always pairs
						// with index j in the other.
						ToSearch.add(Prop);
						Matches.add(((TElXMLDOMElement)Child).getTextContent());
					}
				} finally {
					Object[] os = new Object[] { Nodes };
					SBUtils.freeAndNil(os);
					Nodes = (TElXMLNodeSet)os[0];
				}
			} finally {
				Object[] os = new Object[] { NSMap };
				SBUtils.freeAndNil(os);
				NSMap = (TElXMLNamespaceMap)os[0];
			}

			SL = new TElStringList();
			L = new TElStringList();
			try {
				if (!ApplyToPrincipalCollectionSet) {
					vars.self.getACLOptions().getPrincipalBackend().enumPrincipals(
                        vars.self.FCurrentRequest.getURL(), SL);
				} else {
					PrCollSet = new TElStringList();
					try {
						vars.self.getACLOptions().getPrincipalBackend().getPrincipalCollectionSet(
                            vars.self.FCurrentRequest.getURL(), PrCollSet);

						// Principals from every collection are appended to the same list, and
						// duplicates are not removed here.
						for (i = 0; i <= PrCollSet.getCount() - 1; i++)
							vars.self.getACLOptions().getPrincipalBackend().enumPrincipals(PrCollSet.getString(i), SL);
					} finally {
						Object[] os = new Object[] { PrCollSet };
						SBUtils.freeAndNil(os);
						PrCollSet = (TElStringList)os[0];
					}
				}

				for (i = 0; i <= SL.getCount() - 1; i++)
				{
					flag = true;
					for (j = 0; j <= ToSearch.getCount() - 1; j++)
					{
						if (!propertySearchCheck(vars, SL.getString(i), 
							(TElWebDAVProperty)ToSearch.getItem(j), 
                            Matches.getString(j)))
						{
							flag = false;
							break;
						}
					}

					if (flag)
						L.add(SL.getString(i));
				}

				Doc = new TElXMLDOMDocument();

				Codec = new TElXMLUTF8Codec();
				((TElXMLCodec)Codec).setWriteBOM(false);
				try {
					PropList = new ArrayList();
					NotFound = new TSBObjectList();
					try {
						Child = SBXMLUtils.findElementByName(Base, "prop", "DAV:");
						if (Child != null) {
							for (Elem = Child.getFirstChild(); Elem != null; Elem = Elem.getNextSibling()) {
								// Node type 1 is an element node, so text and comments inside
								// DAV:prop are skipped.
								if (Elem.getNodeType() == 1) {

									Prop = vars.self.getProperty(Elem.getNamespaceURI(), Elem.getLocalName());
									if (Prop == null) {
										PropInfo = new TElWebDAVPropertyInfo(Elem.getNamespaceURI(),
                                                Elem.getLocalName(), 
                                                "");
										NotFound.add(PropInfo);
									} else {
										PropList.add(Prop);
									}
								}
							}
						}

						RespBase = Doc.createElementNS("DAV:", vars.self.appendPrefix("DAV:", "multistatus"));
						((TElXMLDOMNode)Doc).appendChild(RespBase);

						for (i = 0; i <= L.getCount() - 1; i++)
						{
							// Once the limit of matching principals is reached, report 507 and stop adding responses
							if (vars.self.getACLOptions().getMatchingPrincipalsLimit() == i)
							{
								RespChild = buildInsufficientStorageElement(vars, 
                                        Doc, 
                                        vars.self.FCurrentRequest.getURL());
								RespBase.appendChild(RespChild);
                                break;
							}

							RespChild = buildResponseElement(vars, Doc, L.getString(i),
                                Privileges, PropList, NotFound);
						    RespBase.appendChild(RespChild);
						}
					} finally {
						Object[] os = new Object[] { PropList };
						SBUtils.freeAndNil(os);
						PropList = (ArrayList)os[0];
						Object[] os1 = new Object[] { NotFound };
						SBUtils.freeAndNil(os1);
						NotFound = (TSBObjectList)os1[0];
					}

					// The body is written first, and the 207 status is set after it.
					Doc.saveToStream(vars.self.FResponse, (short)0, Codec);
					vars.self.doStatusCode(207);
				} finally {
					Object[] os = new Object[] { Codec };
					SBUtils.freeAndNil(os);
					Codec = (TElXMLUTF8Codec)os[0];
					Object[] os1 = new Object[] { Doc };
					SBUtils.freeAndNil(os1);
					Doc = (TElXMLDOMDocument)os1[0];
				}
			} finally {
				Object[] os = new Object[] { L };
				SBUtils.freeAndNil(os);
				L = (TElStringList)os[0];
				Object[] os1 = new Object[] { SL };
				SBUtils.freeAndNil(os1);
				SL = (TElStringList)os1[0];
			}
		} finally {
			Object[] os = new Object[] { Matches };
			SBUtils.freeAndNil(os);
			Matches = (TElStringList)os[0];
			Object[] os1 = new Object[] { ToSearch };
			SBUtils.freeAndNil(os1);
			ToSearch = (ArrayList)os1[0];
		}
	}

	protected final void processCalendarQueryReport(TSBWebDAVDepth Depth, TElXMLDOMElement Base)
	{
		processPropfindReq();
	}
  
    	   
   /**
    * Validates a PUT request and opens the target for writing. Returns true only when the file is
    * open and its properties are written. Every rejection sets a status code and returns false.
    * FPutStarted is set first, so it stays true even when the request is rejected.
    */
   protected final boolean initProcessPutReq() {
        boolean result;
        TSBBoolean Allow;
        TSBBoolean IsPrincipal;
        TSBInteger Priv;
        ArrayList LockList;
        TElWebDAVProperty Prop;
        int StatusCode;
        int OpenMode;
        boolean Exists;
        TSBLong Available;
        TSBLong Used;
        TSBString Value;
        String BaseURL;
        String Token;
        String ContentType;
        TElVFSOutputFileHandle Ref;
        Allow = new TSBBoolean();
        IsPrincipal = new TSBBoolean();
        Priv = new TSBInteger();
        Value = new TSBString();
        Available = new TSBLong();
        Used = new TSBLong();
        BaseURL = "";
        Token = "";
        ContentType = "";
        result = false;
     
        FPutStarted = true;
        Ref = new TElVFSOutputFileHandle();
        LockList = null;
        StatusCode = 0;
        
        Allow = TSBBoolean.assign(true);
        TSBString.assign(FCurrentRequest.getURL()).fpcDeepCopy(FPutURL);
        // The handler may clear Allow to refuse the upload with 403.
        if (((TSBWebDAVBeforeUploadEvent)FOnBeforeUpload).method.code != null) ((TSBWebDAVBeforeUploadEvent)FOnBeforeUpload).invoke(this,FPutURL,Allow);
        if (TSBBoolean.not(Allow))
        {
           doStatusCode(403);
           return result;
        }
        /* Check if the resource exists */
        Exists = resourceExists(TSBString.assign(FPutURL),IsPrincipal);
        // Principal resources cannot be replaced by PUT.
        if (TSBBoolean.and(Exists, IsPrincipal))
        {
           doStatusCode(403);
           return result;
        }
        /* Verify if the collection can be overwritten */
        if ((Exists) && (resourceType(TSBString.assign(FPutURL)).fpcOrdinal() == 2))
        {
           doStatusCode(405);
           return result;
        }
        // If-None-Match: * forbids overwriting an existing resource.
        if ((Exists) && (SBStrUtils.stringEquals(((TElHTTPCustomRequestParams)FCurrentRequest).getIfNoneMatch(),"*")))
           /* Cannot overwrite existing resource */
        {
           doStatusCode(412);
           return result;
        }
        // Check if we have enough space for the upload to fit
        if (((TSBWebDAVQueryQuotaEvent)FOnQueryQuota).method.code != null) {
                if (((TElHTTPParams)FCurrentRequest).getContentLength() > 0) {
                        ((TSBWebDAVQueryQuotaEvent)FOnQueryQuota).invoke(this,Available,Used);
                        // Rejects when the upload would push usage past the quota. For example,
                        // Used 900 plus length 200 is 1100, which exceeds Available 1000 and gives
                        // 507. This runs only when a quota handler is set and the request declares
                        // a positive length.
                        if ((TSBLong.greater((TSBLong.plus(Used,((TElHTTPParams)FCurrentRequest).getContentLength())),Available)) 
                        ) {
                                doStatusCode(507);    
                        FRespXML = "<?xml version=\"1.0\"><error xmlns=\"DAV:\"><quota-not-exceeded/></error>";
                        return result;
                                
                        }
                }
        }
      
        /* Check user rights to access the URL */
        if (doGetUserPrivileges(FCurrentRequest.getURL(),Priv))
        {
           if ((Exists) && (TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpWriteContent), SBWebDAVServer.wdpWriteContent)))
           {
              reportNeedPrivileges(FCurrentRequest.getURL(),SBWebDAVServer.wdpWriteContent);
              return result;
           }
           if ((!Exists) && (TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind)))
           {
              reportNeedPrivileges(FCurrentRequest.getURL(),SBWebDAVServer.wdpBind);
              return result;
           }
        }
        /* Check for locks */
        if (FGlobalLockList != null)
        {
           // The If header is passed to unlockURL as the lock token.
           Token = TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(),"If");
           FGlobalLockList.enter(false);
           try
           {
              // unlockURL passes results back through these one-element arrays. Each value is
              // copied back right after the call, including FCurrentLock and FRespXML.
              ArrayList[] LockListRef = new ArrayList[]{ LockList};
              TElWebDAVLock[] LockRef = new TElWebDAVLock[]{ FCurrentLock};
              int[] StatusCodeRef = new int[]{ StatusCode};
              String[] RespXMLRef = new String[]{ FRespXML};
              boolean Unlocked = unlockURL(TSBString.assign(FPutURL),Token,LockListRef,LockRef,StatusCodeRef,RespXMLRef);
              LockList = LockListRef[0];
              FCurrentLock = LockRef[0];
              StatusCode = StatusCodeRef[0];
              FRespXML = RespXMLRef[0];
              if (! Unlocked)
              {
                 doStatusCode(StatusCode);
                 return result;
              }
              // A lock found by unlockURL must still be usable here, otherwise the request gets
              // 423.
              if ((FCurrentLock != null) && (! FCurrentLock.beginUse()))
              {
                 /* The lock has probably expired during unlockURL() call */
                 doStatusCode(423);
                 // Its use is another request's, so this one must not end it.
                 FCurrentLock = null;
                 return result;
              }
           }
           finally
           {
              // Runs on every exit from the try, including the early returns, so the lock list is
              // always left and LockList freed.
              FGlobalLockList.done();
              Object[] LockListObj = new Object[]{LockList};
              SBUtils.freeAndNil(LockListObj);  LockList =(ArrayList) LockListObj[0];
            }
        }
        /* Check for CardDAV.
           Proceed with uploading vCard files if allowed. */
        if (getCardDAVOptions().getUseCardDAV())
        {
           BaseURL = SBWebDAVCommon.urlExtractParent(TSBString.assign(FPutURL));
           // A parent listed among the address-book URLs marks the target as a vCard. The handler
           // is asked only for unlisted parents.
           TSBBoolean.assign(getCardDAVOptions().getAddressBookURLs().indexOf(BaseURL) >= 0).fpcDeepCopy(FPutVCard);
           if (TSBBoolean.not(FPutVCard))
           {
              if (((TSBWebDAVCheckIfAddressBookEvent)getCardDAVOptions().getOnCheckIfAddressBook()).method.code != null) ((TSBWebDAVCheckIfAddressBookEvent)getCardDAVOptions().getOnCheckIfAddressBook()).invoke(this,BaseURL,FPutVCard);
           }
           String[] BaseURLRef = new String[]{ BaseURL};
           SBUtils.releaseString(BaseURLRef);
           BaseURL = BaseURLRef[0];
        }
        
        if (getCalDAVOptions().getUseCalDAV())
        {
           BaseURL = SBWebDAVCommon.urlExtractParent(TSBString.assign(FPutURL));
           // Unlike CardDAV, calendar status starts false each time and is decided only by the
           // handler.
           TSBBoolean.assign(false).fpcDeepCopy(FPutCal);
           if (((TSBWebDAVCheckIfCalendarEvent)getCalDAVOptions().getOnCheckIfCalendar()).method.code != null) ((TSBWebDAVCheckIfCalendarEvent)getCalDAVOptions().getOnCheckIfCalendar()).invoke(this,BaseURL,FPutCal);
           String[] BaseURLRef = new String[]{ BaseURL};
           SBUtils.releaseString(BaseURLRef);
           BaseURL = BaseURLRef[0];
        }
        /* Now process it */
        if ((TSBBoolean.or(FPutVCard, FPutCal)) && (SBWebDAVServer.contentRangePresent(FCurrentRequest)))
        {
           doStatusCode(400);
           return result;
        }
        // A MIME type mapped from the extension takes precedence over the request's Content-Type
        // header.
        ContentType = FMIMETypesMap.value(SBWebDAVCommon.urlExtractExtension(TSBString.assign(FPutURL)));
        if ((ContentType == null) || (ContentType.length() == 0))
           /* Unknown extension, use content type from request */
        {
           ContentType = TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(),"Content-Type");
        }
        // With no content type at all, the vCard and calendar type checks are skipped.
        if ((ContentType != null) && (ContentType.length() > 0))
        {
           if (TSBBoolean.and(FPutVCard, !SBStrUtils.stringEquals(ContentType,"text/vcard")))
           {
              doStatusCode(415);
              return result;
           }
           if (TSBBoolean.and(FPutCal, !SBStrUtils.stringEquals(ContentType,"text/calendar")))
           {
              doStatusCode(415);
              return result;
           }
        }
        if (! SBWebDAVServer.contentRangePresent(FCurrentRequest))
        {
           if ((((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch() == null) || (((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch().length() <= 0))
              /* Overwrite unconditionally */
           {
              // Without If-Match, an existing file is deleted and recreated. If the delete fails,
              // the request gets 500. A card or calendar is kept and opened as it is, as its body
              // is checked only later; writeDataToFile empties it once the body has passed.
              if ((!TSBBoolean.or(FPutVCard, FPutCal)) && (FFSAdapter.fileExists(TSBString.assign(FPutURL))) && (FFSAdapter.fileDelete(TSBString.assign(FPutURL)) != 0))
              {
                 doStatusCode(500);
                 return result;
              }
              OpenMode = TSBBoolean.or(FPutVCard, FPutCal) ? 6 : 4; /* create */
           }
           else
              /* Overwrite only if the entity tag matches */
           {
              // A conditional overwrite needs an existing resource with a readable etag that
              // equals the unquoted If-Match value.
              if (! Exists)
              {
                 doStatusCode(412);
                 return result;
              }
              Prop = getProperty("DAV:","getetag");
              if ((Prop == null) || ( ! Prop.read(TSBString.assign(FPutURL),Value)))
              {
                 doStatusCode(412);
                 return result;
              }
              // Only reached when If-Match is non-empty, so charAt(0) has a character to read. The
              // length passed is two less than the header length, one for each quote: "abc" (5
              // chars) keeps 3. The request's If-Match is overwritten with the result.
              if (((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch().charAt(0) == '"')
              {
                 ((TElHTTPCustomRequestParams)FCurrentRequest).setIfMatch(SBStrUtils.stringSubstring(((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch(),2, (((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch() == null?0:((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch().length()) - 2));
              }
              if ( !  SBStrUtils.stringEquals(((TElHTTPCustomRequestParams)FCurrentRequest).getIfMatch(),TSBString.assign(Value)))
              {
                 doStatusCode(412);
                 return result;
              }
              // Emptied as it is opened, so a shorter body leaves none of the old one behind; a
              // card or calendar is emptied by writeDataToFile, once its body has passed.
              OpenMode = TSBBoolean.or(FPutVCard, FPutCal) ? 2 : 2 + 16; /* open for writing */
           }
        }
        else
        {
           // Partial uploads always open the existing file, without etag checks.
           OpenMode = 2; /* open for writing */
        }
        /* Open the resource for writing */
        if (FFSAdapter.fileOpen(TSBString.assign(FPutURL),OpenMode, TSBFileShareMode.ssmDenyWrite,Ref) != 0)
        {
           doStatusCode(500);
           return result;
        }
        // The open handle is kept in FCurrentFile for later writes, including when a range check
        // below rejects the request.
        FCurrentFile = Ref.Handle;
        /* If a part of the resource is uploaded, chop off the excess data */
        if (SBWebDAVServer.contentRangePresent(FCurrentRequest))
        {
           ((TElHTTPParams)FCurrentResponse).setContentRangeStart(((TElHTTPParams)FCurrentRequest).getContentRangeStart());
           ((TElHTTPParams)FCurrentResponse).setContentRangeEnd(((TElHTTPParams)FCurrentRequest).getContentRangeEnd());
           ((TElHTTPParams)FCurrentResponse).setContentRangeFullSize(-1);
           // The range is validated only after the file is open, and the seek offset is its start.
           if ( ! SBWebDAVServer.checkContentRange(FCurrentRequest))
           {
              doStatusCode(416);
              return result;
           }
          
           if (FFSAdapter.fileSeek(FCurrentFile,((TElHTTPParams)FCurrentRequest).getContentRangeStart(), TSBFileSeekOrigin.sfsoBegin) < 0)
           {
              doStatusCode(416);
              return result;
           }
         
           // Content ranges are inclusive, so bytes 100 to 199 give a limit of 100.
           FUploadLimit = ((TElHTTPParams)FCurrentResponse).getContentRangeEnd() - ((TElHTTPParams)FCurrentResponse).getContentRangeStart() + 1;
        }
        /* Update essential resource properties */
        Prop = getProperty("DAV:","getcontenttype");
        Prop.write(TSBString.assign(FPutURL),ContentType);
        Prop = getProperty("DAV:","getcontentlanguage");
        Prop.write(TSBString.assign(FPutURL),TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(),"Content-Language"));
        Prop = getProperty("DAV:","displayname");
        Prop.write(TSBString.assign(FPutURL),SBWebDAVCommon.urlExtractResourceName(TSBString.assign(FPutURL)));
        String[] TokenRef = new String[]{ Token};
        SBUtils.releaseString(TokenRef);
        Token = TokenRef[0];
        String[] ContentTypeRef = new String[]{ ContentType};
        SBUtils.releaseString(ContentTypeRef);
        ContentType = ContentTypeRef[0];
        result = true;
        
        return result;
  }


    protected final void processMkColReq()
    {
        MkColScope scope = new MkColScope();
        scope.server = this;
        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBBoolean IsAddressBook = new TSBBoolean();
        TSBInteger Priv = new TSBInteger();
        TSBBoolean Success = new TSBBoolean();
        String Parent;
        String CurrPath;
        String[] Dirs;
        TElWebDAVProperty Prop;
        int Res;
        boolean Extended;
        TElXMLDOMDocument InDoc;
        TElXMLDOMDocument OutDoc;
        TElXMLCodec Codec;
        TElXMLDOMNode Base;
        TElXMLDOMNode Child1;
        TElXMLDOMNode Child2;
        TElXMLDOMNode RespBase;
        TElXMLDOMNode RespChild;
        ArrayList PropList;
        TElStringList NewValues;
        boolean Rollback;
        TSBFileType ResType;
        int i;

        Parent = "";
        CurrPath = "";
        Dirs = new String[]{};
        Prop = null;
        Res = 0;
        Extended = false;
        InDoc = null;
        OutDoc = null;
        Codec = null;
        Base = null;
        Child1 = null;
        Child2 = null;
        RespBase = null;
        RespChild = null;
        PropList = null;
        NewValues = null;
        Rollback = false;
        ResType = TSBFileType.sftUnknown;
        i = 0;
        // An MKCOL with a request body is treated as an extended MKCOL.
        if (scope.server.FData.getLength() <= 0)
            Extended = false;
        else
            Extended = true;

        // A body without CardDAV enabled is rejected with 400; with CardDAV but extended MKCOL
        // disallowed it is 403.
        if (!scope.server.getCardDAVOptions().getUseCardDAV() && Extended)
            scope.server.doStatusCode(400);

        else
        if (scope.server.getCardDAVOptions().getUseCardDAV() && Extended && !scope.server.getCardDAVOptions().getAllowExtendedMkCol())
            scope.server.doStatusCode(403);
        else
        {
            // MKCOL on an existing resource is refused with 405.
            if (scope.server.resourceExists(scope.server.FCurrentRequest.getURL(), IsPrincipal))
                scope.server.doStatusCode(405);
            else
            {
                Parent = SBWebDAVCommon.urlExtractParent(scope.server.FCurrentRequest.getURL());
                try 
                {
                    // Creating a collection needs Bind on the parent; the check applies only when
                    // privileges could be obtained for it.
                    if (scope.server.doGetUserPrivileges(Parent, Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))
                    {
                        scope.server.reportNeedPrivileges(Parent, SBWebDAVServer.wdpBind);
                        return;
                    }

                }
                finally
                {
                    String[] parentRef1 = new String[1];
                    parentRef1[0] = Parent;
                    SBUtils.releaseString(parentRef1);
                    Parent = parentRef1[0];
                }

                if (Extended)
                {
                    // Split the URL on '/' so every path level can be checked in turn.
                    Dirs = SBStrUtils.stringSplit(scope.server.FCurrentRequest.getURL(), (char)47, true);
                    for (i = 0; i <= (Dirs != null ? Dirs.length : 0) - 1; i++)
                    {
                        CurrPath = scope.server.currentPath(Dirs, i + 1);
                        // Each level of the requested path is inspected, from the shortest up to
                        // the full URL.
                        ResType = scope.server.resourceType(CurrPath, IsPrincipal, IsAddressBook);
                        // no collection may be created below an existing address book
                        if (TSBBoolean.and(ResType.fpcOrdinal() == 2, IsAddressBook))
                        {
                            scope.server.doStatusCode(403);
                            return;
                        }

                        String[] currPathRef = new String[1];
                        currPathRef[0] = CurrPath;
                        SBUtils.releaseString(currPathRef);
                        CurrPath = currPathRef[0];
                    }

                }

                // Create the directory first; every later failure in the extended branch relies on
                // Rollback to remove it again.
                Res = scope.server.FFSAdapter.directoryMake(scope.server.FCurrentRequest.getURL());
                if (Res == 0)
                {
                    // From here on, leaving the try block while Rollback is still true makes the
                    // finally block remove the new directory, including the early 400 and 500
                    // returns below.
                    Rollback = true;
                    Prop = scope.server.getProperty("DAV:", "getcontenttype");
                    Prop.write(scope.server.FCurrentRequest.getURL(), "httpd/unix-directory");
                    Prop = scope.server.getProperty("DAV:", "getcontentlanguage");
                    Prop.write(scope.server.FCurrentRequest.getURL(), TElHTTPUtils.getHeaderByName(((TElHTTPParams)scope.server.FCurrentRequest).getCustomHeaders(), "Content-Language"));
                    Prop = scope.server.getProperty("DAV:", "getetag");
                    // The initial ETag is a random 20-character string.
                    Prop.write(scope.server.FCurrentRequest.getURL(), SBWebDAVCommon.generateRandomStr(20));
                    Prop = scope.server.getProperty("DAV:", "displayname");
                    Prop.write(scope.server.FCurrentRequest.getURL(), SBWebDAVCommon.urlExtractResourceName(scope.server.FCurrentRequest.getURL()));
                    // Set before the body is parsed; later 400 or 500 results overwrite it.
                    scope.server.doStatusCode(201);
                    // A plain MKCOL is complete here, so the directory is kept.
                    if (!Extended)
                        Rollback = false;
                    else
                    {
                        InDoc = new TElXMLDOMDocument();
                        OutDoc = new TElXMLDOMDocument();
                        Codec = new TElXMLUTF8Codec();
                        // The response XML is written without a byte order mark.
                        Codec.setWriteBOM(false);
                        PropList = new ArrayList();
                        NewValues = new TElStringList();
                        try
                        {
                            try 
                            {
                                InDoc.loadFromStream(scope.server.FData);
                            }
                            catch (Exception e)
                            {
                                // When the default handler declines the exception, the body is
                                // answered as malformed; otherwise it is rethrown.
                                if (!SBUtils.defaultExceptionHandler(e))
                                {
                                    scope.server.doStatusCode(400);
                                    return;
                                }
                                throw e;
                            }

                            Base = InDoc.getDocumentElement();
                            // The root element must be mkcol in the DAV: namespace.
                            if (Base == null || system.fpc_unicodestr_compare_equal(Base.getLocalName(), "mkcol") != 0 || system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "DAV:") != 0)
                                scope.server.doStatusCode(400);
                            else
                            {
                                RespBase = OutDoc.createElementNS("DAV:", scope.server.appendPrefix("DAV:", "mkcol-response"));
                                OutDoc.appendChild(RespBase);
                                Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "set");
                                if (Child1 == null)
                                    scope.server.doStatusCode(400);
                                else
                                {
                                    if (Child1 != null)
                                    {
                                        // Only the prop element inside set is used for the
                                        // property list.
                                        Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Child1, "prop");
                                        Child2 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Child1, "resourcetype");
                                        if (Child2 == null)
                                        {
                                            scope.server.doStatusCode(400);
                                            return;
                                        }
                                        else
                                        {
                                            // Both DAV:collection and CardDAV addressbook must be
                                            // present inside resourcetype; missing either gives
                                            // 400.
                                            if (SBXMLUtils.findChildElement((TElXMLDOMElement)Child2, "collection", "DAV:", "D") == null || SBXMLUtils.findChildElement((TElXMLDOMElement)Child2, "addressbook", "urn:ietf:params:xml:ns:carddav", "C") == null)
                                            {
                                                scope.server.doStatusCode(400);
                                                return;
                                            }
                                            else
                                            {
                                                Child1 = Child1.getFirstChild();
                                                while (Child1 != null)
                                                {
                                                    Prop = scope.server.getProperty(Child1.getNamespaceURI(), Child1.getLocalName());
                                                    // Nodes that name no known property (text between
                                                    // elements, an unknown property) and DAV: properties
                                                    // that are protected, or that were just set by the
                                                    // server above, are skipped without any response
                                                    // entry.
                                                    if (Prop == null || SBStrUtils.stringEquals(Prop.getNS(), "DAV:") && (Prop.getProtect() || SBStrUtils.stringEquals(Prop.getName(), "getcontentlanguage") || SBStrUtils.stringEquals(Prop.getName(), "getetag") || SBStrUtils.stringEquals(Prop.getName(), "displayname")))
                                                        Child1 = Child1.getNextSibling();
                                                    else
                                                    {
                                                        PropList.add(Prop);
                                                        NewValues.add(((TElXMLDOMElement)Child1).getInnerXML());
                                                        Child1 = Child1.getNextSibling();
                                                    }

                                                }

                                            }

                                        }

                                    }

                                    // The handler is called only when one is assigned; a false
                                    // Success turns the request into 500 and triggers the
                                    // rollback.
                                    if (((TSBWebDAVSetAsAddressBookEvent)scope.server.getCardDAVOptions().getOnSetAsAddressBook()).method.code != null)
                                    {
                                        ((TSBWebDAVSetAsAddressBookEvent)scope.server.getCardDAVOptions().getOnSetAsAddressBook()).invoke(scope.server, SBWebDAVCommon.urlAddPostfixSlash(scope.server.FCurrentRequest.getURL()), scope.server.FPrincipal, Success);
                                        if (TSBBoolean.not(Success))
                                        {
                                            scope.server.doStatusCode(500);
                                            return;
                                        }

                                    }

                                    // Property writes happen inside buildResponseElement, after
                                    // the address book handler has run.
                                    RespChild = buildResponseElement(scope, OutDoc, scope.server.FCurrentRequest.getURL(), PropList, NewValues);
                                    RespBase.appendChild(RespChild);
                                    OutDoc.saveToStream(scope.server.FResponse, (short)0, Codec);
                                    // Stays 201 even when some property writes failed; the
                                    // per-property outcome is carried in the response body.
                                    scope.server.doStatusCode(201);
                                    Rollback = false;
                                }

                            }

                        }
                        finally
                        {
                            // Reached on every exit from the extended branch; the directory is
                            // removed unless the request fully succeeded.
                            if (Rollback)
                                scope.server.FFSAdapter.directoryRemove(scope.server.FCurrentRequest.getURL());
                            Object[] inDocRef = new Object[1];
                            inDocRef[0] = InDoc;
                            SBUtils.freeAndNil(inDocRef);
                            InDoc = (TElXMLDOMDocument)inDocRef[0];
                            Object[] outDocRef = new Object[1];
                            outDocRef[0] = OutDoc;
                            SBUtils.freeAndNil(outDocRef);
                            OutDoc = (TElXMLDOMDocument)outDocRef[0];
                            Object[] codecRef = new Object[1];
                            codecRef[0] = Codec;
                            SBUtils.freeAndNil(codecRef);
                            Codec = (TElXMLCodec)codecRef[0];
                            Object[] propListRef = new Object[1];
                            propListRef[0] = PropList;
                            SBUtils.freeAndNil(propListRef);
                            PropList = (ArrayList)propListRef[0];
                            Object[] newValuesRef = new Object[1];
                            newValuesRef[0] = NewValues;
                            SBUtils.freeAndNil(newValuesRef);
                            NewValues = (TElStringList)newValuesRef[0];
                        }

                    }

                }
                else
                if (Res != SBCustomFSAdapter.SB_VFS_ERROR_PATH_NOT_FOUND)
                    scope.server.doStatusCode(500);
                else
                    scope.server.doStatusCode(409);

            }

        }

    }

    /**
     * Writes each requested property in list order and stops at the first failure, then builds one
     * propstat element describing the outcome. Writes made before a failure are not undone here.
     * List and NewValues are parallel: entry i of NewValues is the value for property i.
     */
    public static final TElXMLDOMElement buildResponseElement(TElWebDAVServer.MkColScope scope, TElXMLDOMDocument Doc, String URL, ArrayList List, TElStringList NewValues)
    {
        TElXMLDOMElement result = null;
        TElWebDAVProperty Prop;
        TElXMLDOMElement Base;
        TElXMLDOMElement Child;
        int ErrorIndex;
        int i;

        Prop = null;
        Base = null;
        Child = null;
        ErrorIndex = 0;
        i = 0;
        result = null;
        // -1 means every write succeeded; any other value is the index of the first failing
        // property.
        ErrorIndex = -1;
        try 
        {
            // A protected property counts as a failure without attempting the write.
            for (i = 0; i <= List.getCount() - 1; i++)
            {
                Prop = (TElWebDAVProperty)List.getItem(i);
                if (Prop.getProtect() || !Prop.write(URL, NewValues.getString(i)))
                {
                    ErrorIndex = i;
                    break;
                }

            }

        }
        finally
        {
            // Built in finally, so the element is produced even if a write throws; in that case
            // the exception still propagates and the element is not returned.
            result = Doc.createElementNS("DAV:", scope.server.appendPrefix("DAV:", "propstat"));
            if (ErrorIndex != -1)
            {
                for (i = 0; i <= List.getCount() - 1; i++)
                {
                    Base = Doc.createElement(scope.server.appendPrefix("DAV:", "prop"));
                    result.appendChild(Base);
                    Prop = (TElWebDAVProperty)List.getItem(i);
                    Child = Doc.createElementNS(Prop.getNS(), scope.server.appendPrefix(Prop.getNS(), Prop.getName()));
                    Base.appendChild(Child);
                    Child = Doc.createElement(scope.server.appendPrefix("DAV:", "status"));
                    Base.appendChild(Child);
                    // Only the failing property gets its own reason: 403 if protected, otherwise
                    // 409. All others get 424, including those already written before it.
                    if (ErrorIndex != i)
                        Child.setInnerXML("HTTP/1.1 424 Failed Dependency");
                    else
                    if (!((TElWebDAVProperty)List.getItem(ErrorIndex)).getProtect())
                        Child.setInnerXML("HTTP/1.1 409 Conflict");
                    else
                        Child.setInnerXML("HTTP/1.1 403 Forbidden");

                }

            }
            else
            {
                // On success all properties share one prop element followed by a single 200
                // status.
                Base = Doc.createElement(scope.server.appendPrefix("DAV:", "prop"));
                result.appendChild(Base);
                for (i = 0; i <= List.getCount() - 1; i++)
                {
                    Prop = (TElWebDAVProperty)List.getItem(i);
                    Child = Doc.createElementNS(Prop.getNS(), scope.server.appendPrefix(Prop.getNS(), Prop.getName()));
                    Base.appendChild(Child);
                }

                Base = Doc.createElement(scope.server.appendPrefix("DAV:", "status"));
                Base.setInnerXML("HTTP/1.1 200 OK");
                result.appendChild(Base);
            }

        }
        return result;
    }

    /**
     * Carries the server instance so that buildResponseElement, a static method, can reach
     * appendPrefix.
     */
    protected static class MkColScope
    {
        TElWebDAVServer server;
    }

/**
 * Serves GET, HEAD and OPTIONS for the current request. Status and headers are written to
 * FCurrentResponse, and file bodies are streamed through FHTTPSServer in chunks of at most
 * FSendBufferSize bytes.
 */

    protected final void processGetReq() {
        TSBString Value = new TSBString();
        TSBInteger ErrCode = new TSBInteger();
        TSBString URL = new TSBString();
        TSBBoolean Allow = new TSBBoolean();
        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBInteger Priv = new TSBInteger();
        byte[] Buf = new byte[0];
        TObject Handle = null;
        TElWebDAVProperty Prop = null;
        long Len = 0;
        int Read = 0;
        TElVFSOutputFileHandle Ref = null;
        Date DT = null;
        long ARangeFrom = 0;
        long ARangeTo = 0;
        boolean DoClose = false;
        // DoClose may still be changed by setResponseHeaders below. It is honoured only in the
        // finally block, so a privilege refusal, which returns before the try, never closes the
        // connection here.
        DoClose = SBStrUtils.stringEquals(((TElHTTPCustomRequestParams) (FCurrentRequest)).getConnection(), "CLOSE");
        if (doGetUserPrivileges(FCurrentRequest.getURL(), Priv)) {
            // True when the read bit is missing from Priv. If doGetUserPrivileges returns false,
            // no privilege check applies.
            if (!(!TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))) {
                reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpRead);
                return;

            }

        }

        // Handle stays null until fileOpen succeeds, so the finally block closes only a file that
        // was actually opened.
        Handle = null;
        Ref = new TElVFSOutputFileHandle();
        
        try {
            // Allow starts true, so the download proceeds unless the OnBeforeDownload handler
            // clears it. The handler may also rewrite URL, and every later step uses the rewritten
            // URL.
            TSBBoolean.assign(true).fpcDeepCopy(Allow);
            TSBString.assign(FCurrentRequest.getURL()).fpcDeepCopy(URL);
            if (FOnBeforeDownload.method.code != null)
                FOnBeforeDownload.invoke(this, URL, Allow);

            if (TSBBoolean.not(Allow)) {
                doStatusCode(403);
                sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                return;
            }

            if (!resourceExists(TSBString.assign(URL), IsPrincipal)) {
                doStatusCode(404);
                sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                return;
            }

            // Only resource type ordinal 1 has a body streamed. Any other type gets 204 with no
            // body.
            if (resourceType(TSBString.assign(URL)).fpcOrdinal() != 1) {
                doStatusCode(204);
                sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                return;
            }

            if (!SBUtils.isEmptyDateTime(((TElHTTPCustomRequestParams) (FCurrentRequest)).getIfModifiedSince())) {
                Prop = getProperty("DAV:", "getlastmodified");
                if (Prop == null || !Prop.read(TSBString.assign(URL), Value)) {
                    doStatusCode(500);
                    sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                    return;
                }

                DT = TElHTTPUtils.httpTimeToDateTime(TSBString.assign(Value));
                // 304 is sent only when the stored time is strictly earlier than
                // If-Modified-Since. An equal time still sends the full body.
                if (SBUtils.dateTimeCompare(DT, ((TElHTTPCustomRequestParams) (FCurrentRequest)).getIfModifiedSince()) < 0) {
                    doStatusCode(304);
                    sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                    return;
                }

            }

            Prop = getProperty("DAV:", "getcontenttype");
            if (Prop == null || !Prop.read(TSBString.assign(URL), Value))
                ((TElHTTPParams) (FCurrentResponse)).setContentType("text/plain");
            else
                ((TElHTTPParams) (FCurrentResponse)).setContentType(TSBString.assign(Value));
            Prop = getProperty("DAV:", "getcontentlength");
            if (Prop == null || !Prop.read(TSBString.assign(URL), Value)) {
                doStatusCode(500);
                sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                return;
            }

            // Len comes from the getcontentlength property, not from the opened file.
            Len = SBStrUtils.strToInt64(TSBString.assign(Value));
            if (!SBWebDAVServer.rangePresent(FCurrentRequest))
                doStatusCode(200);
            else {
                ARangeFrom = ((TElHTTPCustomRequestParams) (FCurrentRequest)).getAcceptRanges().getRangeStart(0);
                ARangeTo = ((TElHTTPCustomRequestParams) (FCurrentRequest)).getAcceptRanges().getRangeEnd(0);
                // A bound of -2 is treated as absent. With no end, the range runs to the last
                // byte. With no start, the end value is a suffix length: Len=1000 and end 200 give
                // 800..999.
                if (ARangeFrom != -2) {
                    if (ARangeTo == -2)
                        ARangeTo = Len - 1;
                } else {
                    ARangeFrom = Len - ARangeTo;
                    ARangeTo = Len - 1;
                }

                ((TElHTTPParams) (FCurrentResponse)).setContentRangeStart(ARangeFrom);
                ((TElHTTPParams) (FCurrentResponse)).setContentRangeEnd(ARangeTo);
                ((TElHTTPParams) (FCurrentResponse)).setContentRangeFullSize(-1);
                
                // Check the range for valid values
                if (!SBWebDAVServer.checkRange(FCurrentRequest, Len)) {
                    doStatusCode(416);
                    sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                    return;
                }

                ((TElHTTPParams) (FCurrentResponse)).setContentRangeFullSize(Len);
                // Len now counts only the bytes in the range: 800..999 gives 200.
                Len = ARangeTo - ARangeFrom + 1;
                doStatusCode(206);
            }

            // Any nonzero result from fileOpen is reported as 404. The file is opened deny-write
            // while it is sent.
            if (0 != FFSAdapter.fileOpen(TSBString.assign(URL), 1, TSBFileShareMode.ssmDenyWrite, Ref)) {
                doStatusCode(404);
                sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                return;
            }

            Handle = Ref.Handle;
            if (SBWebDAVServer.rangePresent(FCurrentRequest)) {
                // A failed seek also ends in 416 and clears the full size again.
                if (FFSAdapter.fileSeek(Handle, ARangeFrom, TSBFileSeekOrigin.sfsoBegin) < 0) {
                    ((TElHTTPParams) (FCurrentResponse)).setContentRangeFullSize(-1);
                    doStatusCode(416);
                    sendResponseHeaders(FCurrentRequest, FCurrentResponse);
                    return;
                }

            }

            // setResponseHeaders may change DoClose, so the array is copied back.
            boolean[] DoCloseRef = new boolean[]{DoClose};
            setResponseHeaders(DoCloseRef);
            DoClose = DoCloseRef[0];
            ((TElHTTPParams) (FCurrentResponse)).setContentLength(Len);
            sendResponseHeaders(FCurrentRequest, FCurrentResponse);
            byte[][] BufRef = new byte[][]{Buf};
            // The buffer is capped by the remaining byte count, so a read never takes more than
            // the range holds.
            SBUtils.setLength(BufRef, (int)SBUtils.min(Len, FSendBufferSize));
            Buf = BufRef[0];
            while (true) {
                // After the last range byte is sent, the buffer shrinks to zero length, and the
                // next read asks for no bytes.
                Read = FFSAdapter.fileRead(Handle, Buf, 0, Buf != null ? Buf.length : 0, ErrCode);
                if (TSBInteger.not_equal(ErrCode, 0)) {
                    // Headers are already sent at this point. The finally block still closes the
                    // file and completes the response.
                    doStatusCode(500);
                    return;
                }

                if (Read > 0) {
                    FHTTPSServer.sendResponseData(Buf, 0, Read);
                    Len -= Read;
                    byte[][] NewBufRef = new byte[][]{Buf};
                    SBUtils.setLength(NewBufRef, (int)SBUtils.min(Len, FSendBufferSize));
                    Buf = NewBufRef[0];
                }

                if (Read == 0)
                    break;

            }

            // Runs only after the read loop ends normally, never on an early return.
            if (FOnTransferFinished.method.code != null)
                FOnTransferFinished.invoke(this);

        }finally {
            if (Handle != null)
                FFSAdapter.fileClose(Handle);

            // Every path inside the try ends the response here, including the 403, 404, 304 and
            // 416 replies.
            FHTTPSServer.responseComplete();
            SBUtils.releaseArray(new byte[][]{Buf});
            if (DoClose)
                FHTTPSServer.close(false);

        }

    }

    protected final void processHeadReq() {
        TSBString Value = new TSBString();
        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBInteger Priv = new TSBInteger();
        TElWebDAVProperty Prop = null;
        // Unlike GET, existence is checked before privileges.
        if (!resourceExists(FCurrentRequest.getURL(), IsPrincipal)) {
            doStatusCode(404);
            return;
        }

        if (doGetUserPrivileges(FCurrentRequest.getURL(), Priv)) {
            if (!(!TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))) {
                reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpRead);
                return;

            }

        }

        doStatusCode(200);
        // Ordinal 2 is reported with the directory content type, and no length is set for it.
        if (resourceType(FCurrentRequest.getURL()).fpcOrdinal() != 2) {
            Prop = getProperty("DAV:", "getcontentlength");
            // When the length property cannot be read, no Content-Length is set, and 200 is still
            // returned.
            if (Prop != null && Prop.read(FCurrentRequest.getURL(), Value))
                ((TElHTTPParams) (FCurrentResponse)).setContentLength(SBStrUtils.strToInt64(TSBString.assign(Value)));

            Prop = getProperty("DAV:", "getcontenttype");
            if (Prop == null || !Prop.read(FCurrentRequest.getURL(), Value))
                ((TElHTTPParams) (FCurrentResponse)).setContentType("text/plain");
            else
                ((TElHTTPParams) (FCurrentResponse)).setContentType(TSBString.assign(Value));

        } else
            ((TElHTTPParams) (FCurrentResponse)).setContentType("httpd/unix-directory");
    }

    protected final void processOptionsReq() {
        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBInteger Priv = new TSBInteger();
        String S = "";
        if (!resourceExists(FCurrentRequest.getURL(), IsPrincipal)) {
            doStatusCode(404);
            return;
        }

        if (doGetUserPrivileges(FCurrentRequest.getURL(), Priv)) {
            if (!(!TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))) {
                reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpRead);
                return;

            }

        }

        if (FMSCompatible)
            ((TElHTTPParams) (FCurrentResponse)).getCustomHeaders().add("MS-Author-Via: DAV");

        // REPORT and ACL are listed only when ACL is on and a principal backend is set.
        S = "Allow: OPTIONS,PUT,POST,GET,HEAD,DELETE,PROPFIND,PROPPATCH,COPY,MOVE,LOCK,UNLOCK";
        if (getACLOptions().getUseACL()) {
            if (getACLOptions().getPrincipalBackend() != null)
                S += ",REPORT,ACL";

        }

        if (getCalDAVOptions().getUseCalDAV()) {
            S += ",MKCALENDAR";
        }

        ((TElHTTPParams) (FCurrentResponse)).getCustomHeaders().add(S);
        S = "";
        // Compliance class 2 is advertised only when a global lock list exists.
        if (FGlobalLockList == null)
            S = "DAV: 1,3";
        else
            S = "DAV: 1,2,3";

        if (getACLOptions().getUseACL()) {
            if (getACLOptions().getPrincipalBackend() != null)
                S += ",access-control";

        }

        if (getCalDAVOptions().getUseCalDAV()) {
            S += ",calendar-access";
        }

        // CardDAV adds its own separate DAV header ahead of the combined one.
        if (getCardDAVOptions().getUseCardDAV()) {
            ((TElHTTPParams) (FCurrentResponse)).getCustomHeaders().add("DAV: extended-mkcol");
            S += ",addressbook";
        }

        ((TElHTTPParams) (FCurrentResponse)).getCustomHeaders().add(S);
        S = "";
        doStatusCode(200);
    }


  // Handles a DELETE request: checks the target and the privileges on its parent,
  // collects the resources to delete, releases the request's locks, deletes the
  // resources and reports failures in a multi-status response.
  protected final void processDeleteReq() {
    TSBBoolean IsPrincipal = new TSBBoolean();
    TSBInteger Priv = new TSBInteger();
    String Parent = "";
    String Token = "";
    TElWebDAVLock Lock = null;
    TSBWebDAVDepth Depth = TSBWebDAVDepth.wddZero;
    ArrayList LockList = null;
    TElStringList Children = null;
    TElVFSEntryInformationList EntryInfos = null;
    int StatusCode = 0;
    int i = 0;
    EntryInfos = new TElVFSEntryInformationList();
    LockList = null;
    Lock = null;
    StatusCode = 0;
    // collect resources to be deleted
    Children = new TElStringList();
    try
    {
      // not found?
      if( !resourceExists(FCurrentRequest.getURL(), IsPrincipal) )
      {
        doStatusCode(404);
        return; //exit
      }
      // trying to delete principal?
      if(TSBBoolean.assign(IsPrincipal))
      {
        doStatusCode(403);
        return; //exit
      }

      // put parent URL
      Parent = SBWebDAVCommon.urlExtractParent(FCurrentRequest.getURL());
      // privileges?
      if(doGetUserPrivileges(Parent, Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind))
      {
        reportNeedPrivileges(Parent, SBWebDAVServer.wdpUnbind);
        return; //exit
      }
      // collection?
      if(resourceType(FCurrentRequest.getURL()).fpcOrdinal() == 2)
      {
        // get depth
        try
        {
          Depth = SBWebDAVCommon.strToDepth(TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "Depth"));
        }
        catch(Exception e)
        {
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
          // A missing or unparsable Depth header counts as infinity, which is the only depth a
          // collection DELETE accepts, unless the default handler asks for the exception to be
          // rethrown.
          Depth = TSBWebDAVDepth.wddInfinity;
        }
        // a collection is only deleted with infinite depth
        if(Depth.fpcOrdinal() != 2)
        {
          doStatusCode(400);
          return; //exit
        }
        // put current
        Children.add(SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL()));
        // put all children
        try
        {
          // A failed enumeration ends with 500 before any lock is touched or anything is deleted.
          if (FFSAdapter.enumDirectoryEntries(FCurrentRequest.getURL(), "*", true, EntryInfos) != 0)
          {
            doStatusCode(500);
            return; //exit
          }
          if(EntryInfos != null)
          {
            int lastEntry = EntryInfos.getCount() - 1;
            for(i = 0; i <= lastEntry; i++)
            {
              if(EntryInfos.getItem(i).getFileType().fpcOrdinal() != 2)
              { // file
                // The entry URL is the request URL with a trailing slash plus the entry name, for
                // example "/docs" and "x.txt" give "/docs/x.txt". Directories get an extra "/".
                Children.add(SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL()) + 
                SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName()));
              }
              else
              { // directory, add "/"
                Children.add(SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL()) + 
                SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName()) + "/");
              }
            }
          }
        }
        finally
        {
          SBUtils.freeAndNil(new Object[]{EntryInfos});
        }

        // sort children
        Children.sort(new TURLDeleteCompare());
      }
      else
      {
        // delete resource
        Children.add(FCurrentRequest.getURL());
      }
      // enter global lock
      if(FGlobalLockList != null)
      {
        Token = TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "If");
        // The global list is held only while unlocking and removing locks and is always released
        // in finally, even on early exit; the deletions run after it is released.
        FGlobalLockList.enter(false);
        try
        {
          // Single-element arrays act as out parameters for unlockURL; their contents are copied
          // back into the locals and FRespXML straight after the call.
          ArrayList[] lists = new ArrayList[]{LockList};
          TElWebDAVLock[] locks = new TElWebDAVLock[]{Lock};
          int[] codes = new int[]{StatusCode};
          String[] xml = new String[]{FRespXML};
          boolean unlocked = unlockURL(FCurrentRequest.getURL(), Token, lists, locks, codes, xml);
          LockList = lists[0];
          Lock = locks[0];
          StatusCode = codes[0];
          FRespXML = xml[0];
          if(!unlocked)
          {
            doStatusCode(StatusCode);
            return; //exit
          }
          int lastLock = LockList.getCount() - 1;
          for(i = 0; i <= lastLock; i++)
            if(system.fpc_unicodestr_compare_equal(((TElWebDAVLock)LockList.getItem(i)).getURL(), FCurrentRequest.getURL()) == 0)
            {
              FGlobalLockList.remove((TElWebDAVLock)LockList.getItem(i));
            }
        }
        finally
        {
          FGlobalLockList.done();
          SBUtils.freeAndNil(new Object[]{LockList});
        }
      }
      // delete each file one-by-one
      int lastChild = Children.getCount() - 1;
      for(i = 0; i <= lastChild; i++)
      {
        // if target resource locked?
        Lock = urlLocked(Children.getString(i));
        //be aware of possible conflict of locks
        if(Lock != null && !SBWebDAVCommon.urlChild(Lock.getURL(), FCurrentRequest.getURL()))
        {
          FRespXML = (FRespXML == null ? "" : FRespXML) + "<d:response><d:href>" + Lock.getURL() + "</d:href>" + "<d:status>HTTP/1.1 423 " + 
          "Locked" + "</d:status>" + "<d:error><d:lock-token-submitted/></d:error></d:response>";
          continue;
        }
        if(resourceDelete(Children.getString(i)) != 0)
        {
          FRespXML = (FRespXML == null ? "" : FRespXML) + "<d:response><d:href>" + Children.getString(i) + "</d:href>" + 
          "<d:status>HTTP/1.1 500 " + "Internal Server Error" + "</d:status></d:response>";
        }
      }
      // FRespXML may already hold entries written by unlockURL, so any of those, or any
      // per-resource failure, turns the reply into a 207 multi-status; an empty one gives 204.
      if((FRespXML == null ? 0 : FRespXML.length()) > 0)
      {
        FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + "<d:multistatus xmlns:d=\"DAV:\">" + 
        FRespXML + "</d:multistatus>";

        doStatusCode(207);
      }
      else
      {
        doStatusCode(204);
      }
    }
    finally
    {
      SBUtils.freeAndNil(new Object[]{Children});
      SBUtils.releaseString(new String[]{Token});
      SBUtils.releaseString(new String[]{Parent});
    }
  }

// PUT request handling: checks the body as vCard or calendar data, verifies UID uniqueness,
// writes the body to the file, stores the ETag property and adds the ETag header.

    protected final void processPutReq() {
        TSBWebDAVServerProcessPutReqVars frame = new TSBWebDAVServerProcessPutReqVars();
        frame.self = this;
        // The status is set to 201 first. Every failure below replaces it, so the check further
        // down that it is still 201 decides whether the ETag is stored.
        frame.self.doStatusCode(201);
        put: if (!FSkipData) {
            byte[] Hash = new byte[0];
            String HS = "";
            TElWebDAVProperty Prop = null;
            if (TSBBoolean.assign(FPutVCard)) {
                int maxSize = getCardDAVOptions().getMaxResourceSize();
                // A limit of 0 or less means no limit. With a limit of 1000, a 1001-byte body is
                // rejected and a 1000-byte body passes.
                if ((maxSize > 0) && (maxSize < FData.getLength())) {
                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:max-resource-size/></D:error>";
                    doStatusCode(423);
                    break put;
                }
                FData.setPosition(0L);
                // updateStream reads to the end of the stream, so the position is reset before and
                // after it for the parser.
                FCurrentHash.updateStream(FData, 0L);
                FData.setPosition(0L);
                TElVCard VCard = null;
                try {
                    VCard = new TElVCard();
                    try {
                        VCard.loadFromStream(FData);
                    } catch (EElVCardCalError e) {
                        // Error code 1 is reported as supported-address-data; every other parse
                        // error is reported as valid-address-data.
                        if (e.getErrorCode() != 1) {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:valid-address-data/></D:error>";
                        } else {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:supported-address-data/></D:error>";
                        }
                        doStatusCode(423);
                        break put;
                    }

                    TElDirInfoPropertiesList PropList = VCard.getProperty("UID");
                    // The uniqueness check runs only when the card has a UID property and a
                    // handler is assigned.
                    if ((PropList != null) && (getCardDAVOptions().getOnCheckUIDUniqueness().method.code != null)) {
                        TSBBoolean Unique = new TSBBoolean();
                        // Unique starts false, so a handler that leaves it untouched causes the
                        // upload to be rejected.
                        TSBBoolean.assign(false).fpcDeepCopy(Unique);
                        getCardDAVOptions().getOnCheckUIDUniqueness().invoke(this, TSBString.assign(FPutURL), FPrincipal, PropList, Unique);
                        if (TSBBoolean.not(Unique)) {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:no-uid-conflict/></D:error>";
                            doStatusCode(423);
                            break put;
                        }
                    }
                    // The parser consumed the stream, so it is rewound before copying to the file.
                    FData.setPosition(0L);
                    writeDataToFile(frame, FData);
                } finally {
                    // This runs on the early exits too, so the parsed object is freed on every
                    // path out of the try.
                    Object[] disposeRef = new Object[1];
                    disposeRef[0] = VCard;
                    SBUtils.freeAndNil(disposeRef);
                    VCard = (TElVCard) disposeRef[0];
                }
            } else if (TSBBoolean.assign(FPutCal)) {
                int maxSize = getCalDAVOptions().getMaxResourceSize();
                if ((maxSize > 0) && (maxSize < FData.getLength())) {
                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:max-resource-size/></D:error>";
                    doStatusCode(423);
                    break put;
                }
                FData.setPosition(0L);
                FCurrentHash.updateStream(FData, 0L);
                FData.setPosition(0L);
                TElVCalendar Cal = null;
                try {
                    Cal = new TElVCalendar();
                    try {
                        Cal.loadFromStream(FData);
                    } catch (EElVCardCalError e) {
                        // Error code 1 is reported as supported-address-data; every other parse
                        // error is reported as valid-address-data.
                        if (e.getErrorCode() != 1) {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:valid-address-data/></D:error>";
                        } else {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:supported-address-data/></D:error>";
                        }
                        doStatusCode(423);
                        break put;
                    }

                    TElDirInfoPropertiesList PropList = Cal.getProperty("UID");
                    // The uniqueness check runs only when the calendar has a UID property and a
                    // handler is assigned.
                    if ((PropList != null) && (getCalDAVOptions().getOnCheckUIDUniqueness().method.code != null)) {
                        TSBBoolean Unique = new TSBBoolean();
                        // Unique starts false, so a handler that leaves it untouched causes the
                        // upload to be rejected.
                        TSBBoolean.assign(false).fpcDeepCopy(Unique);
                        getCalDAVOptions().getOnCheckUIDUniqueness().invoke(this, TSBString.assign(FPutURL), FPrincipal, PropList, Unique);
                        if (TSBBoolean.not(Unique)) {
                            FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:no-uid-conflict/></D:error>";
                            doStatusCode(423);
                            break put;
                        }
                    }
                    FData.setPosition(0L);
                    writeDataToFile(frame, FData);
                } finally {
                    Object[] disposeRef1 = new Object[1];
                    disposeRef1[0] = Cal;
                    SBUtils.freeAndNil(disposeRef1);
                    Cal = (TElVCalendar) disposeRef1[0];
                }
            }

            // The status is still 201 only if validation and every file write succeeded.
            if (FCurrentResponse.getStatusCode() == 201) {
                Hash = FCurrentHash.finish();
                Prop = getProperty("DAV:", "getetag");
                HS = SBUtils.binaryToString(Hash);
                Prop.write(TSBString.assign(FPutURL), HS);
                if (FOnTransferFinished.method.code != null) {
                    FOnTransferFinished.invoke(this);
                }
                // The ETag header value is the hash string wrapped in double quotes.
                FCurrentResponse.getCustomHeaders().add("ETag: \"" + HS + "\"");
                String[] hsRef = new String[] {HS};
                SBUtils.releaseString(hsRef);
                HS = hsRef[0];
                byte[][] hashRef = new byte[][] {Hash};
                SBUtils.releaseArray(hashRef);
                Hash = hashRef[0];
            }
        }

        releaseCurrentFileAndLock();
    }

    /**
     * Closes the upload file, if one is open, and ends this request's use of its lock: at the end
     * of processPutReq, and for requests that leave before reaching it.
     */
    protected final void releaseCurrentFileAndLock() {
        // The file is closed before the lock's use is ended.
        if (FCurrentFile != null) {
            FFSAdapter.fileClose(FCurrentFile);
            FCurrentFile = null;
        }
        if ((FGlobalLockList != null) && (FCurrentLock != null)) {

            FGlobalLockList.enter(false);
            try {

                // endUse runs inside the list's enter/done pair, and done is in finally so it runs
                // even if endUse throws.
                FCurrentLock.endUse();
            } finally {
                FGlobalLockList.done();
            }
        }
    }

    // Empties the current file, which a card or calendar PUT opens as it is so that a body refused
    // by the checks leaves the stored one whole, then copies the stream into it in chunks and
    // feeds each chunk to the ETag hash.
    public static final void writeDataToFile(final TSBWebDAVServerProcessPutReqVars frame, TElStream Strm) {
        TSBInteger ErrCode = new TSBInteger();
        byte[] Buf = new byte[0];
        int R = 0;
        int Res = 0;
        TElVFSOutputFileHandle Ref = new TElVFSOutputFileHandle();
        frame.self.FFSAdapter.fileClose(frame.self.FCurrentFile);
        frame.self.FCurrentFile = null;
        if (frame.self.FFSAdapter.fileOpen(TSBString.assign(frame.self.FPutURL), 4, TSBFileShareMode.ssmDenyWrite, Ref) != 0) {
            frame.self.doStatusCode(500);
            return;
        }
        frame.self.FCurrentFile = Ref.Handle;
        // 10240-byte chunks: a 25000-byte body is written as 10240, 10240 and 4520 bytes.
        Buf = new byte[10 * 1024];
        do {
            R = Strm.read(Buf, 0, Buf != null ? Buf.length : 0);
            if (R > 0) {
                Res = frame.self.FFSAdapter.fileWrite(frame.self.FCurrentFile, Buf, 0, R, ErrCode);
                // This specific error code gives 507 with a quota body; the copy stops and later
                // chunks are not written.
                if (TSBInteger.equal(ErrCode, SBCustomFSAdapter.SB_VFS_ERROR_DISK_FULL)) {
                    frame.self.doStatusCode(507);
                    frame.self.FRespXML = "<?xml version=\"1.0\"><error xmlns=\"DAV:\"><quota-not-exceeded/></error>";
                    return;
                }
                // Any other nonzero error, or fewer bytes written than read, gives 500.
                if ((TSBInteger.not_equal(ErrCode, 0)) || (R != Res)) {
                    frame.self.doStatusCode(500);
                    return;
                }
                // A chunk is hashed only after it has been written in full.
                frame.self.FCurrentHash.update(Buf, 0, R);
            }
        } while (R > 0);
        byte[][] bufRef = new byte[][] {Buf};
        SBUtils.releaseArray(bufRef);
        Buf = bufRef[0];
    }

	
	protected final void processPropfindReq()
	{
		TSBWebDAVServerProcessPropfindReqVars vars = new TSBWebDAVServerProcessPropfindReqVars();
		TSBBoolean IsPrincipal;
		TSBInteger Priv;
		String NS;
		String TempURL;
		boolean Ext;
		TElXMLDOMDocument InDoc;
		TElXMLDOMDocument OutDoc;
		TElXMLCodec Codec;
		TElXMLDOMNode Base;
		TElXMLDOMNode Child;
		TElXMLDOMNode RespBase;
		TElXMLDOMNode RespChild;
		TElWebDAVExtendedRequest Request;
		boolean ExtCard;
		boolean ExtCal;
		TSBWebDAVPropfindMode Mode;
		TElVFSEntryInformationList EntryInfos;
		TElStringList URLList;
		ArrayList PropList;
		TSBObjectList NotFound;
		TElWebDAVProperty Prop;
		TElWebDAVPropertyInfo PropInfo;
		TSBWebDAVDepth Depth;
		TSBFileType ResType;
		int i;
		int j;
		
		
		IsPrincipal = new TSBBoolean();
		Priv = new TSBInteger();
		NS = "";
		TempURL = "";
		InDoc = null;
		OutDoc = null;
		Codec = null;
		Base = null;
		Child = null;
		RespBase = null;
		RespChild = null;
		Mode = TSBWebDAVPropfindMode.pfmProp;
		EntryInfos = null;
		URLList = null;
		PropList = null;
		NotFound = null;
		Prop = null;
		PropInfo = null;
		Depth = TSBWebDAVDepth.wddZero;
		ResType = TSBFileType.sftUnknown;
		i = 0;
		j = 0;
		Ext = false;
		ExtCard = false;
		ExtCal = false;
		Request = null;
		vars.self = this;
		Ext = false;
		ExtCard = false;
		ExtCal = false;
		if (!vars.self.resourceExists(vars.self.FCurrentRequest.getURL(), IsPrincipal))
		{
			vars.self.doStatusCode(404);
		}
		else
		{
			// Priv starts as -1 so that, if the privilege hook returns false without setting it,
			// the request still proceeds; only a hook that returns true with the wdpRead bits
			// missing leads to reportNeedPrivileges.
			TSBInteger.assign(-1).fpcDeepCopy(Priv);
			if (!(vars.self.doGetUserPrivileges(vars.self.FCurrentRequest.getURL(), Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))) {
				if (TSBBoolean.not(IsPrincipal)) {
					EntryInfos = new TElVFSEntryInformationList();
				}
				try
				{
					// A Depth header that strToDepth cannot parse falls back to wddInfinity,
					// unless defaultExceptionHandler asks for the exception to be rethrown.
					Depth = SBWebDAVCommon.strToDepth(TElHTTPUtils.getHeaderByName(((TElHTTPParams)vars.self.FCurrentRequest).getCustomHeaders(), "Depth"));
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e)) {
							throw e;
					}
					Depth = TSBWebDAVDepth.wddInfinity;
				}
				// A principal may only be queried at the zero depth ordinal; any other depth on a
				// principal gets the 403 propfind-finite-depth reply below.
				if ((!TSBBoolean.and(IsPrincipal, !(Depth.fpcOrdinal() == 0)))) {
					ResType = vars.self.resourceType(vars.self.FCurrentRequest.getURL());
					// Without FAllowInfinity, a resource of type ordinal 2 (the type that also
					// gets a trailing slash below) at depth ordinal 2 (the value later passed as
					// the recursive flag) is refused with 403.
					if ((!vars.self.FAllowInfinity && ResType.fpcOrdinal() == 2) && Depth.fpcOrdinal() == 2) {
						vars.self.FRespXML = vars.self.FRespXML
								+ "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:propfind-finite-depth><D:href>"
								+ encodeXMLText(vars.self.FCurrentRequest.getURL())
								+ "</D:href>"
								+ "</D:propfind-finite-depth>"
								+ "</D:error>";
						vars.self.doStatusCode(403);
					}
					else {
						InDoc = new TElXMLDOMDocument();
						OutDoc = new TElXMLDOMDocument();
						URLList = new TElStringList();
						Codec = new TElXMLUTF8Codec();
						Codec.setWriteBOM(false);
						try
						{
							// An empty body is handled as allprop, as WebDAV treats an empty
							// PROPFIND body; Base stays null on this path.
							if (vars.self.FData.getLength() <= 0) {
								Base = null;
								Mode = TSBWebDAVPropfindMode.pfmAllprop;
							}
							else {
								try
								{
									((TElStream)vars.self.FData).setPosition(0);
									InDoc.loadFromStream(vars.self.FData);
								}
								catch (Exception e)
								{
									if (!SBUtils.defaultExceptionHandler(e)) {
											vars.self.doStatusCode(400);
											return;
									}
									else {
											throw e;
									}
								}
								Base = InDoc.getDocumentElement();
								if (Base == null) {
									vars.self.doStatusCode(400);
									return;
								}
								// The root element chooses the request kind: a CardDAV or CalDAV
								// query or multiget report, or a plain DAV propfind. Any other
								// root gets 400.
								if (((system.fpc_unicodestr_compare_equal(Base.getLocalName(), "addressbook-query") == 0)
									 || (system.fpc_unicodestr_compare_equal(Base.getLocalName(), "addressbook-multiget") == 0))
									 && (system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav") == 0)) {
									ExtCard = true;
								}
								else if (((system.fpc_unicodestr_compare_equal(Base.getLocalName(), "calendar-query") == 0)
									 || (system.fpc_unicodestr_compare_equal(Base.getLocalName(), "calendar-multiget") == 0))
									 && (system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav") == 0)) {
									ExtCal = true;
								}
								else if (!((system.fpc_unicodestr_compare_equal(Base.getLocalName(), "propfind") == 0)
									 && (system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "DAV:") == 0))) {
									vars.self.doStatusCode(400);
									return;
								}
								if (ExtCard || ExtCal) {
									Ext = true;
								}
								else {
									Ext = false;
								}
								if (ExtCard) {
									Request = new TElWebDAVAddressBookRequest();
								}
								else if (ExtCal) {
									Request = new TElWebDAVCalendarRequest();
								}
								else {
									Request = null;
								}
								try
								{
									// Request is non-null only when Ext is set, so the
									// short-circuit keeps a plain propfind from dereferencing it.
									// Any exception while loading the report becomes 400.
									if (Ext && !Request.loadFromXML((TElXMLDOMElement)Base)) {
										vars.self.doStatusCode(400);
										return;
									}
								}
								catch (Exception e)
								{
									vars.self.doStatusCode(400);
									return;
								}
								// A root with no children is handled as allprop.
								if (Base.getFirstChild() != null) {
									if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "allprop")
										 != null) {
										Mode = TSBWebDAVPropfindMode.pfmAllprop;
									}
									else if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "propname")
										 != null) {
										Mode = TSBWebDAVPropfindMode.pfmPropname;
									}
									else if (SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "prop")
										 != null) {
										Mode = TSBWebDAVPropfindMode.pfmProp;
									}
									else {
										vars.self.doStatusCode(400);
										return;
									}
								}
								else {
									Mode = TSBWebDAVPropfindMode.pfmAllprop;
								}
							}
							// A plain propfind always continues. A report continues only on a
							// type-2 resource at a nonzero depth; otherwise the reply is 400.
							if ((!Ext)
								 || (ResType.fpcOrdinal() == 2 && Depth.fpcOrdinal() != 0)) {
								// Only a plain propfind lists the request URL itself; reports list
								// members or hrefs only.
								if (!Ext) {
									URLList.add(vars.self.FCurrentRequest.getURL());
								}
								// A propfind or a "-query" report enumerates the directory, while
								// a "-multiget" report answers exactly the hrefs it names.
								if ((!Ext) || (Ext && SBStrUtils.stringEndsWith(Request.getReportName(), "-query"))) {
									// EntryInfos exists only for non-principals, so principals
									// never reach enumeration.
									if (TSBBoolean.not(IsPrincipal) && ResType.fpcOrdinal() == 2 && Depth.fpcOrdinal() != 0) {
										
										try
										{
											if (vars.self.FFSAdapter.enumDirectoryEntries(vars.self.FCurrentRequest.getURL(), "*", Depth.fpcOrdinal() == 2, EntryInfos) != 0) {
												vars.self.doStatusCode(500);
												return;
											}
											else {
												if (EntryInfos != null) {
													for (i = 0; i<=EntryInfos.getCount() - 1; i++) {
														if (Depth.fpcOrdinal() != 2) {
															// Below depth ordinal 2, entry names are joined to
															// the request URL. At ordinal 2, the full names are
															// used as whole paths with only a leading slash
															// added.
															TempURL = SBWebDAVCommon.urlAddPostfixSlash(vars.self.FCurrentRequest.getURL())
																+ SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName());
														}
														else {
															TempURL = SBWebDAVCommon.urlAddPrefixSlash(SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName()));
														}
														// Entries of type ordinal 2 get a trailing slash,
														// matching the collection form of the URL.
														if (EntryInfos.getItem(i).getFileType().fpcOrdinal() == 2) {
															TempURL += "/";
														}
														URLList.add(TempURL);
														TempURL = "";
													}
												}
											}
										}
										finally
										{
											// EntryInfos is freed whether enumeration succeeded,
											// failed with 500, or threw an exception.
											Object[] os = new Object[] { EntryInfos };
											SBUtils.freeAndNil(os);
											EntryInfos = (TElVFSEntryInformationList)os[0];
										}
									}
								}
								else {
									for (i = 0; i<=Request.getHrefs().getCount() - 1; i++) {
										URLList.add(Request.getHrefs().getString(i));
									}
								}
								RespBase = OutDoc.createElementNS("DAV:", vars.self.appendPrefix("DAV:", "multistatus"));
								OutDoc.appendChild(RespBase);
								for (i = 0; i<=URLList.getCount() - 1; i++) {
									// once the address book query limit is reached, report 507 and stop
									if (Ext && SBStrUtils.stringEquals(Request.getReportName(), "addressbook-query")) {
										// A limit of 0 or less means no limit. With limit 3, URLs
										// 0 to 2 get answers, and at index 3 a single 507 element
										// is appended instead.
										if (((TElWebDAVAddressBookRequest)Request).getLimit() > 0) {
											if (((TElWebDAVAddressBookRequest)Request).getLimit() == i) {
												RespChild = buildInsufficientStorageElement(vars, OutDoc, vars.self.FCurrentRequest.getURL());
												RespBase.appendChild(RespChild);
												break;
											}
										}
									}
									switch (Mode.fpcOrdinal())
									{
										case 0 : 
											
											PropList = new ArrayList();
											NotFound = new TSBObjectList();
											try
											{
												// Prop mode is set only after a "prop" child was
												// found under a non-null Base, so neither lookup
												// here returns null.
												Child = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "prop");
												Child = Child.getFirstChild();
												while (Child != null) {
													if (Child.getNodeType() == 1) {
														Prop = vars.self.getProperty(Child.getNamespaceURI(), Child.getLocalName());
														if (Prop == null) {
															// Unknown names are collected with an empty value,
															// so they are reported apart from the found
															// properties.
															PropInfo = new TElWebDAVPropertyInfo(Child.getNamespaceURI(), Child.getLocalName(), "");
															NotFound.add(PropInfo);
														}
														else {
															PropList.add(Prop);
														}
													}
													Child = Child.getNextSibling();
												}
												RespChild = buildResponseElement(vars, OutDoc, URLList.getString(i), TSBInteger.assign(Priv), PropList, NotFound, true, (Request != null) && SBStrUtils.stringEndsWith(Request.getReportName(), "-multiget"), Request);
												if (RespChild != null) {
													RespBase.appendChild(RespChild);
												}
											}
											finally
											{
												Object[] os = new Object[] { PropList };
												SBUtils.freeAndNil(os);
												PropList = (ArrayList)os[0];
												Object[] os1 = new Object[] { NotFound };
												SBUtils.freeAndNil(os1);
												NotFound = (TSBObjectList)os1[0];
											}
											
											break;
										case 2 : 
											
											PropList = new ArrayList();
											try
											{
												// All ten standard DAV properties must be
												// registered. If one is missing, the reply is 500
												// and no multistatus body is written; the finally
												// blocks still free everything.
												for (j = 1; j<=10; j++) {
													Prop = vars.self.getProperty("DAV:", SBWebDAVCommon.WebDAVStandardProperties[j - 1]);
													if (Prop == null) {
														vars.self.doStatusCode(500);
														return;
													}
													PropList.add(Prop);
												}
												for (j = 0; j<=vars.self.getPropertiesCount() - 1; j++) {
													Prop = vars.self.getPropertyByIndex(j);
													// Dead properties follow the live standard ones.
													if (!Prop.getLive()) {
														PropList.add(Prop);
													}
												}
												if (ExtCard) {
													NS = "urn:ietf:params:xml:ns:carddav";
												}
												else if (ExtCal) {
													NS = "urn:ietf:params:xml:ns:caldav";
												}
												// A report also gets every registered property in
												// its own CardDAV or CalDAV namespace.
												if (Ext) {
													for (j = 0; j<=vars.self.getPropertiesCount() - 1; j++) {
														Prop = vars.self.getPropertyByIndex(j);
														if (SBStrUtils.stringEquals(Prop.getNS(), NS)) {
															PropList.add(Prop);
														}
													}
												}
												// Base is null when the body was empty, so "include"
												// is read only from a parsed body.
												if (Base != null && Base.getFirstChild() != null) {
													Child = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Base, "include");
													if (Child != null) {
														Child = Child.getFirstChild();
														while (Child != null) {
															if (Child.getNodeType() == 1) {
																Prop = vars.self.getProperty(Child.getNamespaceURI(), Child.getLocalName());
																if (Prop != null) {
																	// Names listed in "include" that are already present
																	// are not added twice. Unregistered names are
																	// dropped, since no NotFound list is passed for
																	// allprop.
																	if (((java.util.ArrayList)PropList).indexOf(Prop) < 0) {
																		PropList.add(Prop);
																	}
																}
															}
															Child = Child.getNextSibling();
														}
													}
												}
												RespChild = buildResponseElement(vars, OutDoc, URLList.getString(i), TSBInteger.assign(Priv), PropList, null, true, false, Request);
												if (RespChild != null) {
													RespBase.appendChild(RespChild);
												}
											}
											finally
											{
												Object[] os = new Object[] { PropList };
												SBUtils.freeAndNil(os);
												PropList = (ArrayList)os[0];
											}
											
											break;
										case 1 : 
											
											PropList = new ArrayList();
											try
											{
												vars.self.buildPropnameList(URLList.getString(i), PropList);
												RespChild = buildResponseElement(vars, OutDoc, URLList.getString(i), TSBInteger.assign(Priv), PropList, null, false, (Request != null) && SBStrUtils.stringEndsWith(Request.getReportName(), "-multiget"), Request);
												if (RespChild != null) {
													RespBase.appendChild(RespChild);
												}
											}
											finally
											{
												Object[] os = new Object[] { PropList };
												SBUtils.freeAndNil(os);
												PropList = (ArrayList)os[0];
											}
											break;
									}
								}
								// The multistatus document is written without a BOM before the 207
								// status is set.
								OutDoc.saveToStream(vars.self.FResponse, (short)0, Codec);
								vars.self.doStatusCode(207);
							}
							else {
								vars.self.doStatusCode(400);
							}
						}
						finally
						{
							// Request is created only for CardDAV or CalDAV reports, so for a
							// plain propfind it is still null here.
							if (Request != null)
							{
								Object[] os = new Object[] { Request };
								SBUtils.freeAndNil(os);
								Request = (TElWebDAVExtendedRequest)os[0];
							}
							Object[] os = new Object[] { URLList };
							SBUtils.freeAndNil(os);
							URLList = (TElStringList)os[0];
							Object[] os1 = new Object[] { InDoc };
							SBUtils.freeAndNil(os1);
							InDoc = (TElXMLDOMDocument)os1[0];
							Object[] os2 = new Object[] { OutDoc };
							SBUtils.freeAndNil(os2);
							OutDoc = (TElXMLDOMDocument)os2[0];
							Object[] os3 = new Object[] { Codec };
							SBUtils.freeAndNil(os3);
							Codec = (TElXMLCodec)os3[0];
						}
					}
				}
				else {
					vars.self.FRespXML = vars.self.FRespXML
							+ "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:propfind-finite-depth><D:href>"
							+ encodeXMLText(vars.self.FCurrentRequest.getURL())
							+ "</D:href>"
							+ "</D:propfind-finite-depth>"
							+ "</D:error>";
					vars.self.doStatusCode(403);
				}
			}
			else {
				vars.self.reportNeedPrivileges(vars.self.FCurrentRequest.getURL(), SBWebDAVServer.wdpRead);
			}
		}
	}
	
	/**
	 * Replaces the five XML special characters so the text can sit inside an element, for example
	 * "a&b" becomes "a&amp;b". Null is returned unchanged.
	 */
	private static String encodeXMLText(String s)
	{
		if (s == null) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c)
			{
				case '&' : sb.append("&amp;"); break;
				case '<' : sb.append("&lt;"); break;
				case '>' : sb.append("&gt;"); break;
				case '"' : sb.append("&quot;"); break;
				case '\'' : sb.append("&apos;"); break;
				default : sb.append(c); break;
			}
		}
		return sb.toString();
	}

  /**
   * Builds a 507 response entry for URL telling the client that only part of the matches were
   * returned.
   */
  public static final TElXMLDOMElement buildInsufficientStorageElement(TSBWebDAVServerProcessPropfindReqVars parentVars, TElXMLDOMDocument Doc, String URL) {
    TElXMLDOMElement result = null;
    TElXMLDOMElement Base1 = null;
    TElXMLDOMElement Child1 = null;
    result = Doc.createElementNS("DAV:", parentVars.self.appendPrefix("DAV:", "response"));
    Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "href"));
    Base1.setTextContent(SBWebDAVCommon.urlEncodeEx(URL));
    ((TElXMLDOMNode) (result)).appendChild(Base1);
    Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "status"));
    Base1.setTextContent("HTTP/1.1 507 Insufficient Storage");
    ((TElXMLDOMNode) (result)).appendChild(Base1);
    Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "error"));
    ((TElXMLDOMNode) (result)).appendChild(Base1);
    Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "number-of-matches-within-limits"));
    ((TElXMLDOMNode) (Base1)).appendChild(Child1);
    //-- responsedescription
    Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "responsedescription"));
    Base1.setTextContent("Only limited number of matching records were returned");
    // Sets xml:lang in the reserved XML namespace, which needs no prefix declaration.
    Base1.setAttributeNS("http://www.w3.org/XML/1998/namespace", "lang", "en");
    ((TElXMLDOMNode) (result)).appendChild(Base1);
    return result;
  }

  public static final TElXMLDOMElement buildResponseElement(TSBWebDAVServerProcessPropfindReqVars parentVars, TElXMLDOMDocument Doc, String URL, int Privileges, ArrayList List, ArrayList NotFound, boolean WithValues, boolean CheckExistence, TObject Param) {
    TSBString Value = new TSBString();
    TSBBoolean IsPrincipal = new TSBBoolean();
    TElXMLDOMElement result = null;
    ArrayList ErrorList = null;
    TElWebDAVProperty Prop = null;
    TElWebDAVPropertyInfo PropInfo = null;
    TElXMLDOMElement Base1 = null;
    TElXMLDOMElement Child1 = null;
    TElXMLDOMElement Child2 = null;
    boolean Skip = false;
    int index = 0;
    int Idx = 0;
    ErrorList = new ArrayList();
    build: try {
      result = Doc.createElementNS("DAV:", parentVars.self.appendPrefix("DAV:", "response"));
      Skip = false;
      Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "href"));
      Base1.setTextContent(SBWebDAVCommon.urlEncodeEx(URL));
      ((TElXMLDOMNode) (result)).appendChild(Base1);
      // With CheckExistence set, a missing resource or a principal gets a bare 404 status and no
      // propstat. resourceExists fills IsPrincipal, and Java evaluates arguments left to right, so
      // the flag is set before it is read.
      if ((CheckExistence) && (TSBBoolean.or(!parentVars.self.resourceExists(URL, IsPrincipal), IsPrincipal))) {
        Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "status"));
        Base1.setTextContent("HTTP/1.1 404 Resource Not Found");
        ((TElXMLDOMNode) (result)).appendChild(Base1);
      }
      else {
        Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "propstat"));
        ((TElXMLDOMNode) (result)).appendChild(Base1);
        Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "prop"));
        ((TElXMLDOMNode) (Base1)).appendChild(Child1);
        // Stays -1 when List has no address-data property, so the second loop then emits every
        // entry.
        Idx = -1;
        //-- first process props with a ns of "urn:ietf:params:xml:ns:carddav" and name of "address-data",
        //-- and then everything else;
        for (index = 0; index <= List.getCount() - 1; index++) {
          Prop = (TElWebDAVProperty) List.getItem(index);
          if ((SBStrUtils.stringEquals(Prop.getNS(), "urn:ietf:params:xml:ns:carddav")) && (SBStrUtils.stringEquals(Prop.getName(), "address-data"))) {
            Idx = index;
            Child2 = Doc.createElementNS(Prop.getNS(), parentVars.self.appendPrefix(Prop.getNS(), Prop.getName()));
            ((TElXMLDOMNode) (Child1)).appendChild(Child2);
            if (WithValues) {
              // The address-data property is read first because its read sets the evaluation
              // result that decides whether the whole response is dropped. Its read result is not
              // checked here.
              Prop.read(URL, Value, Child2, Param);
              if (Param != null) {
                // Param must be null or a TElWebDAVExtendedRequest; any other non-null object
                // fails this cast.
                if (!((TElWebDAVExtendedRequest) Param).getEvaluationResult()) {
                  Skip = true;
                  // Leaving the labelled block runs the finally, which frees result when Skip is
                  // set, so the caller gets null for a resource the extended request filtered out.
                  break build;
                }
              }
            }
          }
        }
        for (index = 0; index <= List.getCount() - 1; index++) {
          // Skips only the address-data entry already written by the first loop.
          if ((Idx < 0) || (Idx != index)) {
            //-- see above;
            Prop = (TElWebDAVProperty) List.getItem(index);
            Child2 = Doc.createElementNS(Prop.getNS(), parentVars.self.appendPrefix(Prop.getNS(), Prop.getName()));
            ((TElXMLDOMNode) (Child1)).appendChild(Child2);
            if (WithValues) {
              // A negative Privileges value turns off the privilege filtering below.
              if (Privileges >= 0) {
                // Every bit of the flag must be present; a partial mask counts as denied.
                if ((SBStrUtils.stringEquals(Prop.getNS(), "DAV:")) && (SBStrUtils.stringEquals(Prop.getName(), "current-user-privilege-set")) && ((Privileges & SBWebDAVServer.wdpReadCurrUserPrivilegeSet) != SBWebDAVServer.wdpReadCurrUserPrivilegeSet)) {
                  ErrorList.add(Prop);
                  ((TElXMLDOMNode) (Child1)).removeChild(Child2);
                  // A denied property is never read, so its value cannot leak into the response.
                  continue;
                }
                if ((SBStrUtils.stringEquals(Prop.getNS(), "DAV:")) && (SBStrUtils.stringEquals(Prop.getName(), "acl")) && ((Privileges & SBWebDAVServer.wdpReadACL) != SBWebDAVServer.wdpReadACL)) {
                  ErrorList.add(Prop);
                  ((TElXMLDOMNode) (Child1)).removeChild(Child2);
                  continue;
                }
              }
              // A failed read is reported under the same 403 propstat as a denied property.
              if (!Prop.read(URL, Value, Child2, Param)) {
                ErrorList.add(Prop);
                ((TElXMLDOMNode) (Child1)).removeChild(Child2);
              }
              else {
                // Value is copied in only when getAsXML is false; otherwise the element passed to
                // read carries the value.
                if (!Prop.getAsXML()) {
                  //-- displayname is added as plain text, other values as inner XML;
                  if ((SBStrUtils.stringEquals(Prop.getNS(), "DAV:")) && (SBStrUtils.stringEquals(Prop.getName(), "displayname"))) {
                    SBXMLUtils.addTextToXMLElement(TSBString.assign(Value), Child2);
                  }
                  else {
                    Child2.setInnerXML(TSBString.assign(Value));
                  }
                }
              }
            }
          }
        }
        //-- All successful props;
        Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "status"));
        // The 200 propstat is always added, even when every property ended up denied and its prop
        // element is empty.
        Child1.setInnerXML("HTTP/1.1 200 OK");
        ((TElXMLDOMNode) (Base1)).appendChild(Child1);
        //-- All denied props;
        if (ErrorList.getCount() > 0) {
          Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "propstat"));
          ((TElXMLDOMNode) (result)).appendChild(Base1);
          Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "prop"));
          ((TElXMLDOMNode) (Base1)).appendChild(Child1);
          for (index = 0; index <= ErrorList.getCount() - 1; index++) {
            Prop = (TElWebDAVProperty) ErrorList.getItem(index);
            Child2 = Doc.createElementNS(Prop.getNS(), parentVars.self.appendPrefix(Prop.getNS(), Prop.getName()));
            ((TElXMLDOMNode) (Child1)).appendChild(Child2);
          }
          Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "status"));
          Child1.setInnerXML("HTTP/1.1 403 Forbidden");
          ((TElXMLDOMNode) (Base1)).appendChild(Child1);
        }
        //-- All not found props;
        if ((NotFound != null) && (NotFound.getCount() > 0)) {
          Base1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "propstat"));
          ((TElXMLDOMNode) (result)).appendChild(Base1);
          Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "prop"));
          ((TElXMLDOMNode) (Base1)).appendChild(Child1);
          for (index = 0; index <= NotFound.getCount() - 1; index++) {
            PropInfo = (TElWebDAVPropertyInfo) NotFound.getItem(index);
            Child2 = Doc.createElementNS(PropInfo.getNS(), parentVars.self.appendPrefix(PropInfo.getNS(), PropInfo.getName()));
            ((TElXMLDOMNode) (Child1)).appendChild(Child2);
          }
          Child1 = Doc.createElement(parentVars.self.appendPrefix("DAV:", "status"));
          Child1.setInnerXML("HTTP/1.1 404 Not Found");
          ((TElXMLDOMNode) (Base1)).appendChild(Child1);
        }
      }
    }
    finally {
      // ErrorList is freed on every path, but result only when the resource was skipped.
      Object[] holder = new Object[]{ErrorList};
      SBUtils.freeAndNil(holder);
      ErrorList = (ArrayList) holder[0];
      if (Skip) {
        Object[] holder1 = new Object[]{result};
        SBUtils.freeAndNil(holder1);
        result = (TElXMLDOMElement) holder1[0];
      }
    }
    return result;
  }

  protected final void processProppatchReq() {
    TSBWebDAVServerProcessProppatchReqVars vars = new TSBWebDAVServerProcessProppatchReqVars();
    TSBBoolean IsPrincipal = new TSBBoolean();
    TSBInteger Priv = new TSBInteger();
    String Token = "";
    TElXMLDOMDocument InDoc = null;
    TElXMLDOMDocument OutDoc = null;
    TElXMLCodec Codec = null;
    TElXMLDOMNode Base = null;
    TElXMLDOMNode Child1 = null;
    TElXMLDOMNode Child2 = null;
    TElXMLDOMNode RespBase = null;
    TElXMLDOMNode RespChild = null;
    TElWebDAVLock Lock = null;
    ArrayList LockList = null;
    ArrayList PropList = null;
    TElStringList NewValues = null;
    TElWebDAVProperty Prop = null;
    int StatusCode = 0;
    vars.self = this;
    LockList = null;
    LockList = null;
    Lock = null;
    StatusCode = 0;
    if (!vars.self.resourceExists(vars.self.FCurrentRequest.getURL(), IsPrincipal)) {
      vars.self.doStatusCode(404);
    }
    else {
      // The privilege check applies only when doGetUserPrivileges reports privileges; if it
      // returns false the update proceeds.
      if ((vars.self.doGetUserPrivileges(vars.self.FCurrentRequest.getURL(), Priv)) && (TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpWriteProps), SBWebDAVServer.wdpWriteProps))) {
        vars.self.reportNeedPrivileges(vars.self.FCurrentRequest.getURL(), SBWebDAVServer.wdpWriteProps);
        return;
      }
      InDoc = new TElXMLDOMDocument();
      OutDoc = new TElXMLDOMDocument();
      Codec = new TElXMLUTF8Codec();
      Codec.setWriteBOM(false); //-- no BOM in the output
      PropList = new ArrayList();
      NewValues = new TElStringList();
      try {
        if (vars.self.FGlobalLockList != null) {
          // The If header carries the lock tokens the client submits for the target.
          Token = TElHTTPUtils.getHeaderByName((((TElHTTPParams) vars.self.FCurrentRequest)).getCustomHeaders(), "If");
          // The global lock list stays entered until the lock found for the URL has been taken
          // into use, and is released in the finally on every path.
          vars.self.FGlobalLockList.enter(false);
          try {
            // One-element arrays act as out parameters; the results are copied back on both
            // branches before anything else uses them.
            ArrayList[] tmpVar17 = new ArrayList[]{LockList};
            TElWebDAVLock[] tmpvar18 = new TElWebDAVLock[]{Lock};
            int[] tmpvar19 = new int[]{StatusCode};
            String[] tmpvar20 = new String[]{vars.self.FRespXML};
            if (!vars.self.unlockURL(vars.self.FCurrentRequest.getURL(), Token, tmpVar17, tmpvar18, tmpvar19, tmpvar20)) {
              vars.self.FRespXML = tmpvar20[0];
              StatusCode = tmpvar19[0];
              Lock = tmpvar18[0];
              LockList = tmpVar17[0];
              vars.self.doStatusCode(StatusCode);
              return;
            }
            else {
              vars.self.FRespXML = tmpvar20[0];
              StatusCode = tmpvar19[0];
              Lock = tmpvar18[0];
              LockList = tmpVar17[0];
              if (Lock != null) {
                // A lock that cannot be taken into use is answered with 423 Locked.
                if (!Lock.beginUse()) {
                  vars.self.doStatusCode(423);
                  return;
                }
              }
            }
          }
          finally {
            vars.self.FGlobalLockList.done();
            // Only Lock is needed after this point, so the list returned by unlockURL is freed on
            // every path.
            Object[] holder1 = new Object[]{LockList};
            SBUtils.freeAndNil(holder1);
            LockList = (ArrayList) holder1[0];
          }
        }
        try {
          InDoc.loadFromStream(vars.self.FData);
        }
        catch (Exception ee) {
          // Exceptions that defaultExceptionHandler marks for rethrow propagate; any other parse
          // failure becomes 400.
          if (SBUtils.defaultExceptionHandler(ee)) throw ee;
          vars.self.doStatusCode(400);
          return;
        }
        //-- find all props to set and to remove;
        Base = InDoc.getDocumentElement();
        // The root must be propertyupdate in the DAV: namespace; an empty body or any other root
        // is rejected with 400.
        if ((Base == null) || (system.fpc_unicodestr_compare_equal(Base.getLocalName(), "propertyupdate") != 0) || (system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "DAV:") != 0)) {
          vars.self.doStatusCode(400);
          return;
        } //if
        RespBase = OutDoc.createElementNS("DAV:", vars.self.appendPrefix("DAV:", "multistatus"));
        ((TElXMLDOMNode) (OutDoc)).appendChild(RespBase);
        // set and remove are matched by local name only, and only the first of each is used.
        Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Base, "set");
        Child2 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Base, "remove");
        if ((Child1 != null) || (Child2 != null)) {
          if (Child1 != null) {
            Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child1, "prop");
            Child1 = Child1.getFirstChild();
            while (Child1 != null) {
              Prop = vars.self.getProperty(Child1.getNamespaceURI(), Child1.getLocalName());
              if (Prop != null) {
                // Properties unknown to getProperty are dropped without any status entry.
                // NewValues only holds values for set entries. Because set entries are added
                // before remove entries, the i-th value belongs to the i-th entry of PropList.
                PropList.add(Prop);
                NewValues.add(((TElXMLDOMElement) Child1).getInnerXML());
              }
              Child1 = Child1.getNextSibling();
            } //while
          }
          if (Child2 != null) {
            Child2 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) Child2, "prop");
            Child2 = Child2.getFirstChild();
            while (Child2 != null) {
              Prop = vars.self.getProperty(Child2.getNamespaceURI(), Child2.getLocalName());
              if (Prop != null) {
                PropList.add(Prop);
              }
              Child2 = Child2.getNextSibling();
            } //while
          }
          //-- Set props;
          RespChild = buildResponseElement(vars, OutDoc, vars.self.FCurrentRequest.getURL(), PropList, NewValues);
          RespBase.appendChild(RespChild);
          // The multistatus body is written to FResponse before the 207 status is reported.
          OutDoc.saveToStream(vars.self.FResponse, (short) 0, Codec);
          vars.self.doStatusCode(207);
        }
        else {
          //-- No props!!;
          vars.self.doStatusCode(400);
        }
      }
      finally {
        // endUse runs under the global lock list, as beginUse did, and after the request body has
        // been handled.
        if ((vars.self.FGlobalLockList != null) && (Lock != null)) {
          vars.self.FGlobalLockList.enter(false);
          try {
            Lock.endUse();
          }
          finally {
            vars.self.FGlobalLockList.done();
          }
        }
        Object[] holder1 = new Object[]{InDoc};
        SBUtils.freeAndNil(holder1);
        InDoc = (TElXMLDOMDocument) holder1[0];
        Object[] holder2 = new Object[]{OutDoc};
        SBUtils.freeAndNil(holder2);
        OutDoc = (TElXMLDOMDocument) holder2[0];
        Object[] holder3 = new Object[]{Codec};
        SBUtils.freeAndNil(holder3);
        Codec = (TElXMLCodec) holder3[0];
        Object[] holder4 = new Object[]{PropList};
        SBUtils.freeAndNil(holder4);
        PropList = (ArrayList) holder4[0];
        Object[] holder5 = new Object[]{NewValues};
        SBUtils.freeAndNil(holder5);
        NewValues = (TElStringList) holder5[0];
        Token = "";
      }
    }
  }

    /**
     * Builds the DAV:response element for one URL of a PROPPATCH, applying all changes or none.
     * The first NewValues.getCount() entries of List are set from NewValues by index, and the rest
     * are removed.
     */
    public static final TElXMLDOMElement buildResponseElement(TSBWebDAVServerProcessProppatchReqVars frame, TElXMLDOMDocument Doc, String URL, ArrayList List, TElStringList NewValues)
    {
        TSBString Value = new TSBString();
        String[] OldValues = new String[]{};
        TElXMLDOMElement result = null;
        TElWebDAVProperty Prop = null;
        TElXMLDOMElement Base = null;
        TElXMLDOMElement Child1 = null;
        TElXMLDOMElement Child2 = null;
        int ErrorIndex = 0;
        int index = 0;
        int FirstRemove = 0;
        result = null;
        ErrorIndex = -1;
        FirstRemove = NewValues.getCount();
        String[][] OldValuesRef = new String[][]{OldValues};
        SBUtils.setLength(OldValuesRef, List.getCount());
        OldValues = OldValuesRef[0];
        try 
        {
            // The first failing step stops all further reads, writes and removals
            steps:
            {
                // Every current value is read before anything changes, so a later failure can roll
                // all properties back.
                for (index = 0; index <= (List.getCount() - 1); index++)
                {
                    if (!((TElWebDAVProperty)List.getItem(index)).read(URL, Value))
                    {
                        ErrorIndex = index;
                        break steps;
                    }
                    else
                    {
                        OldValues[index] = TSBString.assign(Value);
                    }
                }
                for (index = 0; index <= FirstRemove - 1; index++)
                {
                    Prop = (TElWebDAVProperty)List.getItem(index);
                    // A protected property is refused before any write is tried, and is later
                    // reported as 403.
                    if ((Prop.getProtect()) || (!Prop.write(URL, NewValues.getString(index))))
                    {
                        ErrorIndex = index;
                        break steps;
                    }
                }
                for (index = FirstRemove; index <= (List.getCount() - 1); index++)
                {
                    Prop = (TElWebDAVProperty)List.getItem(index);
                    if ((Prop.getProtect()) || (!((TElWebDAVProperty)List.getItem(index)).remove(URL)))
                    {
                        ErrorIndex = index;
                        break steps;
                    }
                }
            }

        }
        finally
        {
            // This runs in finally, so OldValues and Value are released even when a property call
            // throws.
            result = Doc.createElementNS("DAV:", frame.self.appendPrefix("DAV:", "response"));
            Base = Doc.createElement(frame.self.appendPrefix("DAV:", "href"));
            Base.setInnerXML(SBWebDAVCommon.urlEncodeEx(URL));
            result.appendChild(Base);
            if (ErrorIndex != -1)
            {
                // Restore the previous values of all properties
                for (index = 0; index <= (List.getCount() - 1); index++)
                {
                    // If a restore write fails, ErrorIndex moves to that property, and it gets the
                    // 409 or 403 status instead of the first failure.
                    if (!((TElWebDAVProperty) List.getItem(index)).write(URL, OldValues[index]))
                    {
                        ErrorIndex = index;
                        break;
                    }
                }
                for (index = 0; index <= (List.getCount() - 1); index++)
                {
                    Base = Doc.createElement(frame.self.appendPrefix("DAV:", "propstat"));
                    result.appendChild(Base);
                    Child1 = Doc.createElement(frame.self.appendPrefix("DAV:", "prop"));
                    Base.appendChild(Child1);
                    Prop = (TElWebDAVProperty)List.getItem(index);
                    Child2 = Doc.createElementNS(Prop.getNS(), frame.self.appendPrefix(Prop.getNS(), Prop.getName()));
                    Child1.appendChild(Child2);
                    Child2 = Doc.createElement(frame.self.appendPrefix("DAV:", "status"));
                    Child1.appendChild(Child2);
                    // As in WebDAV PROPPATCH, the failing property gets 403 if protected or 409
                    // otherwise, and every other property gets 424.
                    if (ErrorIndex != index)
                        Child2.setInnerXML("HTTP/1.1 424 Failed Dependency");
                    else
                        if (!((TElWebDAVProperty)List.getItem(ErrorIndex)).getProtect())
                            Child2.setInnerXML("HTTP/1.1 409 Conflict");
                        else
                            Child2.setInnerXML("HTTP/1.1 403 Forbidden");

                }
            }
            else
            {
                // On success each property gets its own propstat with 200 OK.
                for (index = 0; index <= (List.getCount() - 1); index++)
                {
                    Base = Doc.createElement(frame.self.appendPrefix("DAV:", "propstat"));
                    result.appendChild(Base);
                    Child1 = Doc.createElement(frame.self.appendPrefix("DAV:", "prop"));
                    Base.appendChild(Child1);
                    Prop = (TElWebDAVProperty)List.getItem(index);
                    Child2 = Doc.createElementNS(Prop.getNS(), frame.self.appendPrefix(Prop.getNS(), Prop.getName()));
                    Child1.appendChild(Child2);
                    Child2 = Doc.createElement(frame.self.appendPrefix("DAV:", "status"));
                    Child2.setInnerXML("HTTP/1.1 200 OK");
                    Child1.appendChild(Child2);
                }
            }

            OldValuesRef = new String[][]{OldValues};
            SBUtils.setLength(OldValuesRef, 0);
            OldValues = OldValuesRef[0];
            SBUtils.releaseString(Value);
        }


        return result;
    }

/**
 * WebDAV server object. It holds the file system adapter, the optional global lock list, the
 * request being served, the response XML built for it and the current principal.
 */

    /**
     * Copies the request URL to the URL of the Destination header, together with its properties.
     * With DeleteOnFinish set, the copied sources are deleted afterwards.
     */
    protected final void processCopyReq(boolean DeleteOnFinish)
    {
        // Shared state for the nested prepareDestURL helper used on the Destination header.
        TSBWebDAVServerProcessCopyReqVars nestedVars = new TSBWebDAVServerProcessCopyReqVars();
        TSBString Value = new TSBString();
        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBInteger SrcPriv = new TSBInteger();
        TSBInteger DstPriv = new TSBInteger();
        TSBInteger SrcParentPriv = new TSBInteger();
        TSBInteger DstParentPriv = new TSBInteger();
        TSBBoolean IsAddressBook = new TSBBoolean();
        TSBBoolean IsCalendar = new TSBBoolean();
        TSBString ContentType = new TSBString();
        TSBBoolean Success = new TSBBoolean();
        TSBBoolean Unique = new TSBBoolean();
        String Token = "";
        String DestURL = "";
        String NewURL = "";
        /**
         * Temporary variable storing URL-encoded Destination header value
         */
        String tURL = "";
        String SrcParent = "";
        String DstParent = "";
        /**
         * Array storing URLs needing privileges to complete request
         */
        String[] URLs = new String[0];
        /**
         * Array storing privileges needed to complete request
         */
        short[] Privs = new short[0];
        TElWebDAVProperty Prop = null;
        TElWebDAVLock Lock = null;
        ArrayList LockList = null;
        ArrayList PropCopyList = null;
        TElStringList Children = null;
        TElStringList ToDelete = null;
        TElVFSEntryInformationList EntryInfos = null;
        /**
         * Depth of the request
         */
        TSBWebDAVDepth Depth = TSBWebDAVDepth.wddZero;
        /**
         * False only when the Overwrite header of the request is F
         */
        boolean Overwrite = false;
        /**
         * True when destination resource exists
         */
        boolean Exists = false;
        boolean WriteProp = false;
        int StatusCode = 0;
        int i = 0;
        int j = 0;
        int Cnt = 0;
        TElVCard VCard = null;
        TElVCalendar Cal = null;
        TElDirInfoPropertiesList PropList = null;
        TElMemoryStream MS = null;
        // Single-pass block: every "break" below ends request handling after a status code has
        // been set. Outcomes are 404 for a missing source, 403 for principals, same path or copy
        // into own subtree, 400 for a bad Destination or Depth, 412 when Overwrite is F and the
        // target exists, 423 for locks or bad address data, 500 for storage failures, 207 for
        // partial collection results, and otherwise 201 or 204.
        do
        {
            // IsPrincipal is an out value filled by resourceExists. Principal resources are never
            // copied or moved.
            if (!(resourceExists(FCurrentRequest.getURL(), IsPrincipal)))
            {
                doStatusCode(404);
                break;
            }
            if (TSBBoolean.assign(IsPrincipal))
            {
                doStatusCode(403);
                break;
            }
            
            // Reset before the lock check so unlockURL always starts from null outputs and a zero
            // status.
            LockList = null;
            Lock = null;
            StatusCode = 0;
            EntryInfos = new TElVFSEntryInformationList();
            Children = new TElStringList();
            ToDelete = new TElStringList();
            try
            {
                // Labelled so that failures inside the per-child and per-property loops can
                // abandon the whole request with "break copyRequest". The outer finally still
                // runs.
                copyRequest:
                do
                {
                    try
                    {
                        // The Destination header arrives URL-encoded. It is decoded before being
                        // normalised by prepareDestURL.
                        tURL = TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "Destination");
                        DestURL = prepareDestURL(nestedVars, SBEncoding.urlDecode(tURL, false));
                    }
                    catch (java.lang.Exception e)
                    {
                        // defaultExceptionHandler decides whether the exception propagates. When
                        // it does not, the empty DestURL leads to a 400 just below.
                        if (SBUtils.defaultExceptionHandler(e))
                        {
                            throw e;
                        }
                        DestURL = "";
                    }

                    // A null Destination and an empty one are treated alike.
                    if ((DestURL == null ? 0 : DestURL.length()) == 0)
                    {
                        doStatusCode(400);
                        break;
                    }
                    // Copying or moving a resource onto its own path is refused.
                    if (SBWebDAVCommon.urlComparePaths(FCurrentRequest.getURL(), DestURL))
                    {
                        doStatusCode(403);
                        break;
                    }
                    // For a source whose resource type has ordinal 2, a destination inside the
                    // source's own subtree is refused. Otherwise the enumeration below would copy
                    // into the tree being walked.
                    if ((resourceType(FCurrentRequest.getURL()).fpcOrdinal() == 2) && SBWebDAVCommon.urlChild(FCurrentRequest.getURL(), DestURL))
                    {
                        doStatusCode(403);
                        break;
                    }
                    try
                    {
                        // An unparsable Depth header that is not rethrown falls back to
                        // wddInfinity.
                        Depth = SBWebDAVCommon.strToDepth(TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "Depth"));
                    }
                    catch (java.lang.Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                        {
                            throw e;
                        }
                        Depth = TSBWebDAVDepth.wddInfinity;
                    }

                    // A Depth value with ordinal 1 is rejected for this request.
                    if (Depth.fpcOrdinal() == 1)
                    {
                        doStatusCode(400);
                        break;
                    }
                    try
                    {
                        // A non-zero compare result means the header is not exactly "F". Any other
                        // value, including one in another case, keeps Overwrite true.
                        if (system.fpc_unicodestr_compare_equal((TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "Overwrite")), "F") != 0)
                        {
                            Overwrite = true;
                        }
                        else
                        {
                            Overwrite = false;
                        }

                    }
                    catch (java.lang.Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                        {
                            throw e;
                        }
                        // If reading the header fails without rethrowing, Overwrite defaults to
                        // true.
                        Overwrite = true;
                    }

                    // IsPrincipal is reused here for the destination. A principal URL is never a
                    // valid target.
                    Exists = resourceExists(DestURL, IsPrincipal);
                    if (TSBBoolean.assign(IsPrincipal))
                    {
                        doStatusCode(403);
                        break;
                    }
                    // Overwrite: F against an existing target fails before any privilege or lock
                    // work is done.
                    if ((!Overwrite) && Exists)
                    {
                        doStatusCode(412);
                        break;
                    }
                    SrcParent = SBWebDAVCommon.urlExtractParent(FCurrentRequest.getURL());
                    DstParent = SBWebDAVCommon.urlExtractParent(DestURL);
                    // CardDAV takes precedence. The CalDAV check runs only when CardDAV is off, so
                    // at most one of IsAddressBook and IsCalendar is ever set here.
                    if (getCardDAVOptions().getUseCardDAV())
                    {
                        // Only the destination's parent is tested. A parent listed in
                        // AddressBookURLs counts as an address book without consulting the
                        // handler.
                        if (getCardDAVOptions().getAddressBookURLs().indexOf(DstParent) < 0)
                        {
                            TSBBoolean.assign(false).fpcDeepCopy(IsAddressBook);
                        }
                        else
                        {
                            TSBBoolean.assign(true).fpcDeepCopy(IsAddressBook);
                        }

                        // The handler is invoked only if it is assigned (method.code non-null) and
                        // the URL list did not already match.
                        if (TSBBoolean.not(IsAddressBook) && (((TSBWebDAVCheckIfAddressBookEvent)(getCardDAVOptions().getOnCheckIfAddressBook())).method.code != null))
                        {
                            ((TSBWebDAVCheckIfAddressBookEvent)(getCardDAVOptions().getOnCheckIfAddressBook())).invoke(this, DstParent, IsAddressBook);
                        }

                    }
                    else if (getCalDAVOptions().getUseCalDAV())
                    {
                        // There is no CalDAV URL list. IsCalendar stays false unless an assigned
                        // handler sets it.
                        TSBBoolean.assign(false).fpcDeepCopy(IsCalendar);
                        if (((TSBWebDAVCheckIfCalendarEvent)(getCalDAVOptions().getOnCheckIfCalendar())).method.code != null)
                        {
                            ((TSBWebDAVCheckIfCalendarEvent)(getCalDAVOptions().getOnCheckIfCalendar())).invoke(this, DstParent, IsCalendar);
                        }

                    }

                    // Move path. It is taken only when both parent privilege lookups succeed. If
                    // either lookup returns false, the copy checks on the source below apply
                    // instead.
                    if (DeleteOnFinish && doGetUserPrivileges(SrcParent, SrcParentPriv) && doGetUserPrivileges(DstParent, DstParentPriv))
                    {
                        if (!Exists)
                        {
                            // Each test (priv AND mask) != mask requires every bit of the mask. A
                            // move into a new name needs Unbind on the source parent and Bind on
                            // the destination parent.
                            if ((TSBInteger.not_equal(TSBInteger.and(SrcParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind)) || (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind)))
                            {
                                String[][] urlsRef = new String[][]{URLs};
                                // Sized for the worst case of two missing privileges, then trimmed
                                // to Cnt. The enclosing condition guarantees Cnt is at least 1.
                                SBUtils.setLength(urlsRef, 2);
                                URLs = urlsRef[0];
                                short[][] privsRef = new short[][]{Privs};
                                SBUtils.setLength(privsRef, 2, false);
                                Privs = privsRef[0];
                                Cnt = 0;
                                if (TSBInteger.not_equal(TSBInteger.and(SrcParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind))
                                {
                                    // Example: the source parent lacks Unbind while the
                                    // destination parent has Bind. The result is URLs =
                                    // [SrcParent] and Privs = [wdpUnbind].
                                    URLs[Cnt] = SrcParent;
                                    Privs[Cnt] = SBWebDAVServer.wdpUnbind;
                                    Cnt++;
                                }

                                if (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))
                                {
                                    URLs[Cnt] = DstParent;
                                    Privs[Cnt] = SBWebDAVServer.wdpBind;
                                    Cnt++;
                                }

                                // Shrink both arrays to the entries actually filled so the two
                                // stay the same length for reportNeedPrivileges.
                                urlsRef[0] = URLs;
                                SBUtils.setLength(urlsRef, Cnt);
                                URLs = urlsRef[0];
                                privsRef[0] = Privs;
                                SBUtils.setLength(privsRef, Cnt, false);
                                Privs = privsRef[0];
                                reportNeedPrivileges(URLs, Privs);
                                break;
                            }
                        }
                        else if ((TSBInteger.not_equal(TSBInteger.and(SrcParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind)) || (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind)) || (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind)))
                        {
                            String[][] urlsRef = new String[][]{URLs};
                            SBUtils.setLength(urlsRef, 3);
                            URLs = urlsRef[0];
                            short[][] privsRef = new short[][]{Privs};
                            SBUtils.setLength(privsRef, 3, false);
                            Privs = privsRef[0];
                            Cnt = 0;
                            if (TSBInteger.not_equal(TSBInteger.and(SrcParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind))
                            {
                                URLs[Cnt] = SrcParent;
                                Privs[Cnt] = SBWebDAVServer.wdpUnbind;
                                Cnt++;
                            }

                            if (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))
                            {
                                URLs[Cnt] = DstParent;
                                Privs[Cnt] = SBWebDAVServer.wdpBind;
                                Cnt++;
                            }

                            if (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpUnbind), SBWebDAVServer.wdpUnbind))
                            {
                                URLs[Cnt] = DstParent;
                                Privs[Cnt] = SBWebDAVServer.wdpUnbind;
                                Cnt++;
                            }

                            urlsRef[0] = URLs;
                            SBUtils.setLength(urlsRef, Cnt);
                            URLs = urlsRef[0];
                            privsRef[0] = Privs;
                            SBUtils.setLength(privsRef, Cnt, false);
                            Privs = privsRef[0];
                            reportNeedPrivileges(URLs, Privs);
                            break;
                        }

                    }
                    else if (doGetUserPrivileges(FCurrentRequest.getURL(), SrcPriv))
                    {
                        if (!Exists)
                        {
                            // The result of this lookup is not tested. The mask check below runs
                            // on whatever DstParentPriv holds afterwards.
                            doGetUserPrivileges(DstParent, DstParentPriv);
                            if ((TSBInteger.not_equal(TSBInteger.and(SrcPriv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead)) || (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind)))
                            {
                                String[][] urlsRef = new String[][]{URLs};
                                SBUtils.setLength(urlsRef, 2);
                                URLs = urlsRef[0];
                                short[][] privsRef = new short[][]{Privs};
                                SBUtils.setLength(privsRef, 2, false);
                                Privs = privsRef[0];
                                Cnt = 0;
                                if (TSBInteger.not_equal(TSBInteger.and(SrcPriv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))
                                {
                                    URLs[Cnt] = FCurrentRequest.getURL();
                                    Privs[Cnt] = SBWebDAVServer.wdpRead;
                                    Cnt++;
                                }

                                if (TSBInteger.not_equal(TSBInteger.and(DstParentPriv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))
                                {
                                    URLs[Cnt] = DstParent;
                                    Privs[Cnt] = SBWebDAVServer.wdpBind;
                                    Cnt++;
                                }

                                urlsRef[0] = URLs;
                                SBUtils.setLength(urlsRef, Cnt);
                                URLs = urlsRef[0];
                                privsRef[0] = Privs;
                                SBUtils.setLength(privsRef, Cnt, false);
                                Privs = privsRef[0];
                                reportNeedPrivileges(URLs, Privs);
                                break;
                            }

                        }
                        else
                        {
                            // The result of this lookup is not tested. The mask check below runs
                            // on whatever DstPriv holds afterwards.
                            doGetUserPrivileges(DestURL, DstPriv);
                            if ((TSBInteger.not_equal(TSBInteger.and(SrcPriv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead)) || (TSBInteger.not_equal(TSBInteger.and(DstPriv, SBWebDAVServer.wdpWriteContent), SBWebDAVServer.wdpWriteContent)) || (TSBInteger.not_equal(TSBInteger.and(DstPriv, SBWebDAVServer.wdpWriteProps), SBWebDAVServer.wdpWriteProps)))
                            {
                                // Same worst-case sizing as above. Here there are three slots
                                // because the target can lack both write privileges as well as
                                // Read on the source.
                                String[][] urlsRef = new String[][]{URLs};
                                SBUtils.setLength(urlsRef, 3);
                                URLs = urlsRef[0];
                                short[][] privsRef = new short[][]{Privs};
                                SBUtils.setLength(privsRef, 3, false);
                                Privs = privsRef[0];
                                Cnt = 0;
                                if (TSBInteger.not_equal(TSBInteger.and(SrcPriv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))
                                {
                                    URLs[Cnt] = FCurrentRequest.getURL();
                                    Privs[Cnt] = SBWebDAVServer.wdpRead;
                                    Cnt++;
                                }

                                if (TSBInteger.not_equal(TSBInteger.and(DstPriv, SBWebDAVServer.wdpWriteContent), SBWebDAVServer.wdpWriteContent))
                                {
                                    URLs[Cnt] = DestURL;
                                    Privs[Cnt] = SBWebDAVServer.wdpWriteContent;
                                    Cnt++;
                                }

                                if (TSBInteger.not_equal(TSBInteger.and(DstPriv, SBWebDAVServer.wdpWriteProps), SBWebDAVServer.wdpWriteProps))
                                {
                                    URLs[Cnt] = DestURL;
                                    Privs[Cnt] = SBWebDAVServer.wdpWriteProps;
                                    Cnt++;
                                }

                                urlsRef[0] = URLs;
                                SBUtils.setLength(urlsRef, Cnt);
                                URLs = urlsRef[0];
                                privsRef[0] = Privs;
                                SBUtils.setLength(privsRef, Cnt, false);
                                Privs = privsRef[0];
                                reportNeedPrivileges(URLs, Privs);
                                break;
                            }

                        }

                    }

                    // The source must be unlocked by a token in the If header before it is copied
                    // or moved. The list is entered in its false mode here, and done() is always
                    // called in the finally, including on the break below.
                    if (FGlobalLockList != null)
                    {
                        Token = TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "If");
                        FGlobalLockList.enter(false);
                        try
                        {
                            {
                                // Single-element arrays act as by-reference out parameters.
                                // unlockURL may replace LockList, Lock, StatusCode and the
                                // response body.
                                ArrayList[] lockListRef = new ArrayList[]{LockList};
                                TElWebDAVLock[] lockRef = new TElWebDAVLock[]{Lock};
                                int[] statusCodeRef = new int[]{StatusCode};
                                String[] respXMLRef = new String[1];
                                respXMLRef[0] = FRespXML;
                                boolean unlocked = unlockURL(FCurrentRequest.getURL(), Token, lockListRef, lockRef, statusCodeRef, respXMLRef);
                                LockList = lockListRef[0];
                                Lock = lockRef[0];
                                StatusCode = statusCodeRef[0];
                                FRespXML = respXMLRef[0];
                                // The status code chosen by unlockURL is sent as is. Any error
                                // body it wrote is already in FRespXML.
                                if (!unlocked)
                                {
                                    doStatusCode(StatusCode);
                                    break;
                                }

                            }

                        }
                        finally
                        {
                            // LockList is an output of unlockURL and is freed here whether or not
                            // the unlock succeeded.
                            FGlobalLockList.done();
                            {
                                Object[] lockListHolder = new Object[1];
                                lockListHolder[0] = LockList;
                                SBUtils.freeAndNil(lockListHolder);
                                LockList = ((ArrayList)(lockListHolder[0]));
                            }

                        }

                    }

                    // Recursive branch: a source whose resource type has ordinal 2 together with a
                    // Depth whose ordinal is 2. Every other combination copies just the one
                    // resource in the else branch.
                    if ((resourceType(FCurrentRequest.getURL()).fpcOrdinal() == 2) && (Depth.fpcOrdinal() == 2))
                    {
                        // The source root is listed first, with a trailing slash, so it goes
                        // through the same copy, lock and property steps as its members.
                        Children.add(SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL()));
                        try
                        {
                            // The true argument asks the adapter to recurse. Any non-zero result
                            // aborts with 500 before anything is copied.
                            if (FFSAdapter.enumDirectoryEntries(FCurrentRequest.getURL(), "*", true, EntryInfos) != 0)
                            {
                                doStatusCode(500);
                                break;
                            }

                            if (EntryInfos != null)
                            {
                                // The upper bound is inclusive, so an empty list runs zero
                                // iterations.
                                for (i = 0; i <= ((EntryInfos.getCount() - 1) - 0); i++)
                                {
                                    if (EntryInfos.getItem(i).getFileType().fpcOrdinal() != 2)
                                    {
                                        // Example: a source of "/dav/a" and an entry named "x.vcf"
                                        // give "/dav/a/x.vcf", assuming urlFixSlashes leaves the
                                        // name as is.
                                        String[] childURL = new String[1];
                                        childURL[0] = "";
                                        system.fpc_unicodestr_concat(childURL, SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL()), SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName()));
                                        Children.add(childURL[0]);
                                    }
                                    else
                                    {
                                        // Entries whose file type has ordinal 2 get a trailing
                                        // slash. For example, "/dav/a" and "sub" give
                                        // "/dav/a/sub/".
                                        String[] childParts = new String[3];
                                        childParts[0] = SBWebDAVCommon.urlAddPostfixSlash(FCurrentRequest.getURL());
                                        childParts[1] = SBWebDAVCommon.urlFixSlashes(EntryInfos.getItem(i).getFullName());
                                        childParts[2] = "/";
                                        String[] childURL = new String[1];
                                        childURL[0] = "";
                                        system.fpc_unicodestr_concat_multi(childURL, childParts);
                                        Children.add(childURL[0]);
                                    }

                                }

                            }

                        }
                        finally
                        {
                            {
                                // EntryInfos is freed before copying starts. Only the URLs in
                                // Children are used from here on.
                                Object[] entryInfosHolder = new Object[1];
                                entryInfosHolder[0] = EntryInfos;
                                SBUtils.freeAndNil(entryInfosHolder);
                                EntryInfos = ((TElVFSEntryInformationList)(entryInfosHolder[0]));
                            }

                        }

                        // Children are processed in the order TURLCopyCompare defines, not in
                        // enumeration order.
                        Children.sort(new TURLCopyCompare());
                        for (i = 0; i <= ((Children.getCount() - 1) - 0); i++)
                        {
                            // NewURL is the child's path rebased from the source URL onto DestURL.
                            NewURL = SBWebDAVCommon.urlCalculateDestPath(FCurrentRequest.getURL(), DestURL, Children.getString(i));
                            if (getCardDAVOptions().getUseCardDAV())
                            {
                                if (TSBBoolean.assign(IsAddressBook))
                                {
                                    // Content-type checks apply only when the destination parent
                                    // is an address book. The stored value must equal "text/vcard"
                                    // exactly.
                                    doReadProperty(this, Children.getString(i), "DAV:", "getcontenttype", ContentType, null, Success);
                                    if (TSBBoolean.not(Success))
                                    {
                                        doStatusCode(500);
                                        // Aborting here still runs the outer finally. On a move,
                                        // sources already queued in ToDelete by earlier children
                                        // are therefore deleted even though later children were
                                        // not copied.
                                        break copyRequest;
                                    }

                                    if (!SBStrUtils.stringEquals(TSBString.assign(ContentType), "text/vcard"))
                                    {
                                        FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:supported-address-data/></D:error>";
                                        doStatusCode(423);
                                        break copyRequest;
                                    }

                                    VCard = new TElVCard();
                                    try
                                    {
                                        try
                                        {
                                            MS = new TElMemoryStream();
                                            try
                                            {
                                                readAllFile(Children.getString(i), MS);
                                                ((TElStream)(MS)).setPosition(0);
                                                ((TElDirInfo)(VCard)).loadFromStream(MS);
                                            }
                                            finally
                                            {
                                                {
                                                    Object[] streamHolder = new Object[1];
                                                    streamHolder[0] = MS;
                                                    SBUtils.freeAndNil(streamHolder);
                                                    MS = ((TElMemoryStream)(streamHolder[0]));
                                                }

                                            }

                                        }
                                        catch (EElVCardCalError error)
                                        {
                                            // Parse error code 1 is answered with
                                            // supported-address-data. Every other code is answered
                                            // with valid-address-data.
                                            if (error.getErrorCode() != 1)
                                            {
                                                FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:valid-address-data/></D:error>";
                                            }
                                            else
                                            {
                                                FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:supported-address-data/></D:error>";
                                            }

                                            doStatusCode(423);
                                            break copyRequest;
                                        }

                                        // Uniqueness is checked only when the card has a UID and a
                                        // handler is assigned. Unique starts false, so the handler
                                        // must set it true or the copy is refused.
                                        PropList = ((TElDirInfo)(VCard)).getProperty("UID");
                                        if (PropList != null)
                                        {
                                            if (((TSBCheckUIDUniquenessEvent)(getCardDAVOptions().getOnCheckUIDUniqueness())).method.code != null)
                                            {
                                                TSBBoolean.assign(false).fpcDeepCopy(Unique);
                                                ((TSBCheckUIDUniquenessEvent)(getCardDAVOptions().getOnCheckUIDUniqueness())).invoke(this, NewURL, FPrincipal, PropList, Unique);
                                                if (TSBBoolean.not(Unique))
                                                {
                                                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><C:no-uid-conflict/></D:error>";
                                                    doStatusCode(423);
                                                    break copyRequest;
                                                }

                                            }

                                        }

                                    }
                                    finally
                                    {
                                        {
                                            Object[] vCardHolder = new Object[1];
                                            vCardHolder[0] = VCard;
                                            SBUtils.freeAndNil(vCardHolder);
                                            VCard = ((TElVCard)(vCardHolder[0]));
                                        }

                                    }

                                }

                            }
                            else if (getCalDAVOptions().getUseCalDAV())
                            {
                                // Mirrors the CardDAV branch for calendars. It uses
                                // "text/calendar" and the caldav namespace.
                                if (TSBBoolean.assign(IsCalendar))
                                {
                                    doReadProperty(this, Children.getString(i), "DAV:", "getcontenttype", ContentType, null, Success);
                                    if (TSBBoolean.not(Success))
                                    {
                                        doStatusCode(500);
                                        break copyRequest;
                                    }

                                    if (!SBStrUtils.stringEquals(TSBString.assign(ContentType), "text/calendar"))
                                    {
                                        FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:supported-address-data/></D:error>";
                                        doStatusCode(423);
                                        break copyRequest;
                                    }

                                    Cal = new TElVCalendar();
                                    try
                                    {
                                        try
                                        {
                                            MS = new TElMemoryStream();
                                            try
                                            {
                                                readAllFile(Children.getString(i), MS);
                                                ((TElStream)(MS)).setPosition(0);
                                                ((TElDirInfo)(Cal)).loadFromStream(MS);
                                            }
                                            finally
                                            {
                                                {
                                                    Object[] streamHolder = new Object[1];
                                                    streamHolder[0] = MS;
                                                    SBUtils.freeAndNil(streamHolder);
                                                    MS = ((TElMemoryStream)(streamHolder[0]));
                                                }

                                            }

                                        }
                                        catch (EElVCardCalError error)
                                        {
                                            if (error.getErrorCode() != 1)
                                            {
                                                FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:valid-address-data/></D:error>";
                                            }
                                            else
                                            {
                                                FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:supported-address-data/></D:error>";
                                            }

                                            doStatusCode(423);
                                            break copyRequest;
                                        }

                                        PropList = ((TElDirInfo)(Cal)).getProperty("UID");
                                        if (PropList != null)
                                        {
                                            if (((TSBCheckUIDUniquenessEvent)(getCalDAVOptions().getOnCheckUIDUniqueness())).method.code != null)
                                            {
                                                TSBBoolean.assign(false).fpcDeepCopy(Unique);
                                                ((TSBCheckUIDUniquenessEvent)(getCalDAVOptions().getOnCheckUIDUniqueness())).invoke(this, NewURL, FPrincipal, PropList, Unique);
                                                if (TSBBoolean.not(Unique))
                                                {
                                                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><C:no-uid-conflict/></D:error>";
                                                    doStatusCode(423);
                                                    break copyRequest;
                                                }

                                            }

                                        }

                                    }
                                    finally
                                    {
                                        {
                                            Object[] calHolder = new Object[1];
                                            calHolder[0] = Cal;
                                            SBUtils.freeAndNil(calHolder);
                                            Cal = ((TElVCalendar)(calHolder[0]));
                                        }

                                    }

                                }

                            }

                            // A locked target does not stop the walk. It adds a 423 response entry
                            // naming the lock's URL and the loop moves on to the next child.
                            Lock = urlLocked(NewURL);
                            if (Lock == null)
                            {
                                // Zero means success. When DeleteOnFinish is set, ToDelete is
                                // passed to resourceCopy, which is the only place it can be filled
                                // in this method. Its entries are deleted in the outer finally.
                                if (resourceCopy(Children.getString(i), NewURL, DeleteOnFinish, ToDelete, Overwrite) == 0)
                                {
                                    // Every registered property is visited here, whereas the
                                    // single-resource branch only visits those listed by
                                    // buildPropnameList for the source.
                                    for (j = 0; j <= (getPropertiesCount() - 1) - 0; j++)
                                    {
                                        Prop = getPropertyByIndex(j);
                                        WriteProp = false;
                                        // compare_equal returns non-zero on mismatch, so this
                                        // branch covers everything except DAV:displayname.
                                        if (system.fpc_unicodestr_compare_equal(Prop.getNS(), "DAV:") != 0 || system.fpc_unicodestr_compare_equal(Prop.getName(), "displayname") != 0)
                                        {
                                            if (system.fpc_unicodestr_compare_equal(Prop.getNS(), "DAV:") != 0 || system.fpc_unicodestr_compare_equal(Prop.getName(), "getetag") != 0)
                                            {
                                                // Properties not marked Copy are skipped. A failed
                                                // read only records a 500 entry for this child.
                                                WriteProp = Prop.getCopy();
                                                if (Prop.getCopy())
                                                {
                                                    if (!Prop.read(Children.getString(i), Value))
                                                    {
                                                        String[] respParts = new String[5];
                                                        respParts[0] = FRespXML;
                                                        respParts[1] = "<d:response><d:href>";
                                                        respParts[2] = Children.getString(i);
                                                        respParts[3] = "</d:href>";
                                                        respParts[4] = "<d:status>HTTP/1.1 500 Internal Server Error</d:status></d:response>";
                                                        String[] respXML = new String[1];
                                                        respXML[0] = FRespXML;
                                                        system.fpc_unicodestr_concat_multi(respXML, respParts);
                                                        FRespXML = respXML[0];
                                                        // Leaves only the property loop. The child keeps the
                                                        // properties written so far, and the walk continues.
                                                        break;
                                                    }

                                                }

                                            }
                                            else
                                            {
                                                // The copy gets a new 20-character random getetag so
                                                // it never shares an ETag with its source.
                                                TSBString.assign(SBWebDAVCommon.generateRandomStr(20)).fpcDeepCopy(Value);
                                                WriteProp = true;
                                            }

                                        }
                                        else
                                        {
                                            // displayname is reset to the last segment of the
                                            // target URL rather than copied.
                                            TSBString.assign(SBWebDAVCommon.urlExtractResourceName(NewURL)).fpcDeepCopy(Value);
                                            WriteProp = true;
                                        }

                                        // Short-circuit: write is called only for properties that
                                        // were chosen above.
                                        if (WriteProp && !Prop.write(NewURL, TSBString.assign(Value)))
                                        {
                                            String[] respParts = new String[5];
                                            respParts[0] = FRespXML;
                                            respParts[1] = "<d:response><d:href>";
                                            respParts[2] = Children.getString(i);
                                            respParts[3] = "</d:href>";
                                            respParts[4] = "<d:status>HTTP/1.1 500 Internal Server Error</d:status></d:response>";
                                            String[] respXML = new String[1];
                                            respXML[0] = FRespXML;
                                            system.fpc_unicodestr_concat_multi(respXML, respParts);
                                            FRespXML = respXML[0];
                                            break;
                                        }

                                    }

                                }
                                else
                                {
                                    // A failed resourceCopy records a 500 entry for this child and
                                    // skips its properties.
                                    String[] respParts = new String[5];
                                    respParts[0] = FRespXML;
                                    respParts[1] = "<d:response><d:href>";
                                    respParts[2] = Children.getString(i);
                                    respParts[3] = "</d:href>";
                                    respParts[4] = "<d:status>HTTP/1.1 500 Internal Server Error</d:status></d:response>";
                                    String[] respXML = new String[1];
                                    respXML[0] = FRespXML;
                                    system.fpc_unicodestr_concat_multi(respXML, respParts);
                                    FRespXML = respXML[0];
                                }

                            }
                            else
                            {
                                // The href is the lock's URL, which may differ from NewURL.
                                String[] respParts = new String[6];
                                respParts[0] = FRespXML;
                                respParts[1] = "<d:response><d:href>";
                                respParts[2] = Lock.getURL();
                                respParts[3] = "</d:href>";
                                respParts[4] = "<d:status>HTTP/1.1 423 Locked</d:status>";
                                respParts[5] = "<d:error><d:lock-token-submitted/></d:error></d:response>";
                                String[] respXML = new String[1];
                                respXML[0] = FRespXML;
                                system.fpc_unicodestr_concat_multi(respXML, respParts);
                                FRespXML = respXML[0];
                            }

                        }

                        // Any text in FRespXML turns the result into a 207 multistatus, including
                        // entries left by earlier steps. When no entry was added, the request ends
                        // with 201 or 204 below.
                        if ((FRespXML == null ? 0 : FRespXML.length()) > 0)
                        {
                            String[] respParts = new String[3];
                            respParts[0] = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><d:multistatus xmlns:d=\"DAV:\">";
                            respParts[1] = FRespXML;
                            respParts[2] = "</d:multistatus>";
                            String[] respXML = new String[1];
                            respXML[0] = FRespXML;
                            system.fpc_unicodestr_concat_multi(respXML, respParts);
                            FRespXML = respXML[0];
                            doStatusCode(207);
                            break;
                        }

                    }
                    else
                    {
                        // Non-recursive branch: a locked destination stops the copy before
                        // anything is written.
                        Lock = urlLocked(DestURL);
                        if (Lock != null)
                        {
                            // The concatenated result is assigned to FRespXML, so earlier text is
                            // replaced by this error body.
                            String[] respParts = new String[4];
                            respParts[0] = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:lock-token-submitted><D:href>";
                            respParts[1] = Lock.getURL();
                            respParts[2] = "</D:href></D:lock-token-submitted>";
                            respParts[3] = "</D:error>";
                            String[] respXML = new String[1];
                            respXML[0] = FRespXML;
                            system.fpc_unicodestr_concat_multi(respXML, respParts);
                            FRespXML = respXML[0];
                            doStatusCode(423);
                            break;
                        }

                        // Unlike the recursive branch, a copy failure here fails the whole request
                        // with 500.
                        if (resourceCopy(FCurrentRequest.getURL(), DestURL, DeleteOnFinish, ToDelete, Overwrite) != 0)
                        {
                            doStatusCode(500);
                            break;
                        }

                        PropCopyList = new ArrayList();
                        try
                        {
                            buildPropnameList(FCurrentRequest.getURL(), PropCopyList);
                            for (j = 0; j <= ((PropCopyList.getCount() - 1) - 0); j++)
                            {
                                Prop = ((TElWebDAVProperty)(PropCopyList.getItem(j)));
                                WriteProp = false;
                                // Here compare_equal == 0 means equal. This mirrors the rules of
                                // the recursive branch: a new displayname, a fresh getetag, and
                                // other properties only if marked Copy.
                                if (system.fpc_unicodestr_compare_equal(Prop.getNS(), "DAV:") == 0 && system.fpc_unicodestr_compare_equal(Prop.getName(), "displayname") == 0)
                                {
                                    TSBString.assign(SBWebDAVCommon.urlExtractResourceName(DestURL)).fpcDeepCopy(Value);
                                    WriteProp = true;
                                }
                                else if (system.fpc_unicodestr_compare_equal(Prop.getNS(), "DAV:") == 0 && system.fpc_unicodestr_compare_equal(Prop.getName(), "getetag") == 0)
                                {
                                    TSBString.assign(SBWebDAVCommon.generateRandomStr(20)).fpcDeepCopy(Value);
                                    WriteProp = true;
                                }
                                else
                                {
                                    WriteProp = Prop.getCopy();
                                    if (Prop.getCopy())
                                    {
                                        // Any property read or write failure here aborts with 500.
                                        // The resource content has already been copied at that
                                        // point.
                                        if (!Prop.read(FCurrentRequest.getURL(), Value))
                                        {
                                            doStatusCode(500);
                                            break copyRequest;
                                        }

                                    }

                                }

                                if (WriteProp && !Prop.write(DestURL, TSBString.assign(Value)))
                                {
                                    doStatusCode(500);
                                    break copyRequest;
                                }

                            }

                        }
                        finally
                        {
                            {
                                Object[] propCopyListHolder = new Object[1];
                                propCopyListHolder[0] = PropCopyList;
                                SBUtils.freeAndNil(propCopyListHolder);
                                PropCopyList = ((ArrayList)(propCopyListHolder[0]));
                            }

                        }

                    }

                    // Overwrite being false with an existing target already returned 412. In
                    // practice this yields 201 for a new resource and 204 for a replaced one.
                    if ((!Overwrite) || (!Exists))
                    {
                        doStatusCode(201);
                    }
                    else
                    {
                        doStatusCode(204);
                    }

                }
                while (false);
            }
            finally
            {
                // Runs on every exit, including 207 and error breaks, so queued move sources are
                // always deleted. Deletion follows TURLDeleteCompare order, and the results of
                // resourceDelete are not examined.
                if (ToDelete != null && ToDelete.getCount() > 0)
                {
                    ToDelete.sort(new TURLDeleteCompare());
                    for (i = 0; i <= ((ToDelete.getCount() - 1) - 0); i++)
                    {
                        resourceDelete(ToDelete.getString(i));
                    }

                    {
                        Object[] toDeleteHolder = new Object[1];
                        toDeleteHolder[0] = ToDelete;
                        SBUtils.freeAndNil(toDeleteHolder);
                        ToDelete = ((TElStringList)(toDeleteHolder[0]));
                    }

                }

                {
                    Object[] childrenHolder = new Object[1];
                    childrenHolder[0] = Children;
                    SBUtils.freeAndNil(childrenHolder);
                    Children = ((TElStringList)(childrenHolder[0]));
                }

                {
                    // The string locals are released here through one-element holders so the
                    // released values are written back to the locals.
                    String[] srcParentRef = new String[1];
                    srcParentRef[0] = SrcParent;
                    SBUtils.releaseString(srcParentRef);
                    SrcParent = srcParentRef[0];
                }

                {
                    String[] dstParentRef = new String[1];
                    dstParentRef[0] = DstParent;
                    SBUtils.releaseString(dstParentRef);
                    DstParent = dstParentRef[0];
                }

                {
                    String[] tokenRef = new String[1];
                    tokenRef[0] = Token;
                    SBUtils.releaseString(tokenRef);
                    Token = tokenRef[0];
                }

                {
                    SBUtils.releaseString(Value);
                }

                {
                    String[] destURLRef = new String[1];
                    destURLRef[0] = DestURL;
                    SBUtils.releaseString(destURLRef);
                    DestURL = destURLRef[0];
                }

                {
                    String[] newURLRef = new String[1];
                    newURLRef[0] = NewURL;
                    SBUtils.releaseString(newURLRef);
                    NewURL = newURLRef[0];
                }

                {
                    String[] tURLRef = new String[1];
                    tURLRef[0] = tURL;
                    SBUtils.releaseString(tURLRef);
                    tURL = tURLRef[0];
                }

            }

        }
        while (false);
    }

	/*
	*  Helper functions
	*/

	// Extracts the path of the destination URL and strips all ".." segments from it
	public static final String prepareDestURL( TSBWebDAVServerProcessCopyReqVars parentFp, String URL)
	{
		String result = "";
		int pos = 0;
		int Cnt = 0;

		result = SBWebDAVCommon.urlExtractPath(SBWebDAVCommon.urlFixSlashes(URL));
		pos = SBStrUtils.stringIndexOf(result, "..");
		while (    (pos >= 1))
		{
			// stringIndexOf counts from 1 here, so charAt(pos + 1) is the character right after
			// "..". If that is '/', the slash is removed too: "/a/../b" becomes "/a/b". A ".." at
			// the end loses only its two characters. Each pass shortens the string, so the loop
			// ends.
			if ((pos + 2 > result.length()) || (result.charAt(pos + 1) != 47))
			{
				Cnt = 2;
			}
			else
			{
				Cnt = 3;
			}
			result = SBStrUtils.stringRemove(result, pos, Cnt);
			pos = SBStrUtils.stringIndexOf(result, "..");
		}

		return result;
	}

	/*
	*  Requests handlers
	*/

	protected final void processLockReq()
	{
		TSBString LockDiscoveryXML = new TSBString();
		TSBBoolean IsPrincipal = new TSBBoolean();
		TSBInteger Priv = new TSBInteger();
		String Owner = "";
		String Parent = "";
		TElXMLDOMDocument Doc;
		long Timeout = 0;
		TSBWebDAVDepth Depth = TSBWebDAVDepth.wddZero;
		TSBWebDAVLockScope Scope = TSBWebDAVLockScope.wlsExclusive;
		TElWebDAVProperty Prop;
		TElXMLDOMNode Base;
		TElXMLDOMNode Child;
		TElXMLDOMNode Tmp;
		TElWebDAVLock Lock;
		ArrayList LockList;
		boolean Exists;
		int i = 0;
		Prop = null;
		Base = null;
		Child = null;
		Tmp = null;
		Lock = null;
		LockList = null;
		Exists = false;
		Doc = null;
		i = 0;

		// Without a global lock list, LOCK is answered with 400.
		if ( FGlobalLockList != null)
		{
			Exists = resourceExists(FCurrentRequest.getURL(), IsPrincipal);
			// A missing resource whose resourceType has ordinal 2 gets 404 before any privilege
			// check.
			if ( !Exists && (resourceType(FCurrentRequest.getURL()).fpcOrdinal() == 2))
			{
				doStatusCode(404);
			}
			else
			{
				// Check whether user has enough privileges
				if ( !Exists)
				{
					Parent = SBWebDAVCommon.urlExtractParent(FCurrentRequest.getURL());
					// A missing resource needs bind on its parent; an existing one needs write
					// content on itself. When doGetUserPrivileges returns false, no privilege
					// check is made.
					if ( doGetUserPrivileges(Parent, Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))
					{
						reportNeedPrivileges(Parent, SBWebDAVServer.wdpBind);
						return;
					}
				}
				else if ( doGetUserPrivileges(FCurrentRequest.getURL(), Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpWriteContent), SBWebDAVServer.wdpWriteContent))
				{
					reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpWriteContent);
					return;
				}
				// Parse all parameters
				Scope = TSBWebDAVLockScope.wlsExclusive;
				Owner = SBStrUtils.EmptyString;
				try
				{
					Timeout = TElWebDAVLock.stringToTimeout(TElWebDAVLock.class, TElHTTPUtils.getHeaderByName(((TElHTTPParams) FCurrentRequest).getCustomHeaders(), "Timeout"));
				}
				catch (Exception e)
				{
					// A Timeout header that cannot be parsed falls back to FDefaultLockTimeout.
					if (SBUtils.defaultExceptionHandler(e))
						throw e;
					else
						Timeout = FDefaultLockTimeout;
				}
				try
				{
					Depth = SBWebDAVCommon.strToDepth(TElHTTPUtils.getHeaderByName(((TElHTTPParams) FCurrentRequest).getCustomHeaders(), "Depth"));
				}
				catch (Exception e)
				{
					// A Depth header that cannot be parsed falls back to infinity.
					if (SBUtils.defaultExceptionHandler(e))
						throw e;
					else
						Depth = TSBWebDAVDepth.wddInfinity;
				}
				Doc = new TElXMLDOMDocument();
				try
				{
					try
					{
						Doc.loadFromStream(FData);
					}
					catch (Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
						else
						{
							// Failed to parse
							doStatusCode(400);
							return;
						}
					}
					Base = Doc.getDocumentElement();
					// The root must be lockinfo and must contain locktype/write, lockscope and
					// owner. Otherwise the reply is 400.
					if (Base == null || system.fpc_unicodestr_compare_equal(Base.getLocalName(), "lockinfo") != 0)
					{
						// Bad XML
						doStatusCode(400);
						return;
					}
					// Process lock type, scope and owner
					Child = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Base)), "locktype");
					if (Child == null)
					{
						doStatusCode(400);
						return;
					}
					Child = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Child)), "write");
					if (Child == null)
					{
						doStatusCode(400);
						return;
					}
					Child = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Base)), "lockscope");
					if (Child == null)
					{
						doStatusCode(400);
						return;
					}
					// Exclusive is tested first, so a lockscope holding both exclusive and shared
					// yields an exclusive lock. Holding neither gives 400.
					if (SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Child)), "exclusive") == null)
					{
						if (SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Child)), "shared") == null)
						{
							doStatusCode(400);
							return;
						}
						else
						{
							Scope = SBWebDAVCommon.strToScope("shared");
						}
					}
					else
					{
						Scope = SBWebDAVCommon.strToScope("exclusive");
					}
					// An owner element is required. If its href text (or its own text) is empty,
					// the principal URL is used when a principal is set.
					Child = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Base)), "owner");
					if (Child != null)
					{
						// The owner is taken from the href element if present, otherwise from the owner element itself
						Tmp = SBXMLUtils.findChildElementByLocalName(((TElXMLDOMElement) (Child)), "href");
						if (Tmp != null)
						{
							Owner = ((TElXMLDOMElement) (Tmp)).getInnerXML();
						}
						else
						{
							Owner = ((TElXMLDOMElement) (Child)).getInnerXML();
						}
						if (Owner == null || Owner.length() == 0)
						{
							if ( FPrincipal != null)
							{
								Owner = FPrincipal.getURL();
							}
						}
					}
					else
					{
						doStatusCode(400);
						return;
					}
					try
					{
						// If the lock cannot be constructed from these values, the reply is 400.
						Lock = new TElWebDAVLock(FCurrentRequest.getURL(), Owner, Scope, Depth, Timeout, "opaquelocktoken:" + generateLockToken());
					}
					catch (Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
						else
						{
							doStatusCode(400);
							return;
						}
					}
					// Check for conflicting locks and add the new one
					FGlobalLockList.enter(false);
					try
					{
						LockList = FGlobalLockList.findAll(FCurrentRequest.getURL());
						if (LockList.getCount() > 0)
						{
							for (i = 0; i < LockList.getCount(); i++)
							{
								if (Lock.conflictsWith( ((TElWebDAVLock) (LockList.getItem(i)))))
								{
									// The resource is locked by a conflicting lock
									FRespXML = (FRespXML == null ? "" : FRespXML) + "<D:response>" +
									"<D:href>" +
									escapeXMLText(((TElWebDAVLock) (LockList.getItem(i))).getURL()) +
									"</D:href>" +
									"<D:status>HTTP/1.1 423 Locked</D:status></D:response>";
								}
							}
							// Any text in FRespXML counts as a conflict. The reply then also
							// reports the request URL with 424 and no lock is added.
							if (FRespXML != null && FRespXML.length() > 0)
							{
								// Conflicting locks found
								FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
								"<D:multistatus xmlns:D=\"DAV:\">" +
								FRespXML +
								"<D:response><D:href>" +
								escapeXMLText(FCurrentRequest.getURL()) +
								"</D:href>" +
								"<D:status>HTTP/1.1 424 Failed Dependency</D:status></D:response>" +
								"</D:multistatus>";
								doStatusCode(207);
								return;
							}
						}
						// For a missing resource the empty file is created before the lock is
						// added. Any status other than 201 is the final answer and no lock is
						// stored.
						if ( !Exists)
						{
							// A lock on a non-existent resource creates an empty file
							doStatusCode(createEmptyFile());
							if (FCurrentResponse.getStatusCode() != 201)
							{
								return;
							}
						}
						else
						{
							doStatusCode(200);
						}

						FGlobalLockList.add(Lock);
					}
					finally
					{
						FGlobalLockList.done();
					}
					// Now reply with the lockdiscovery property
					Prop = getProperty("DAV:", "lockdiscovery");
					Prop.read(FCurrentRequest.getURL(), LockDiscoveryXML);
					FRespXML = TSBString.assign(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus("<?xml version=\"1.0\" encoding=\"utf-8\" ?><" + FNSMap.getPrefix("DAV:") + ":prop xmlns:" + FNSMap.getPrefix("DAV:") + "=\"DAV:\"><" + FNSMap.getPrefix("DAV:") + ":lockdiscovery>", LockDiscoveryXML), "</"), FNSMap.getPrefix("DAV:")), ":lockdiscovery></"), FNSMap.getPrefix("DAV:")), ":prop>"));
					((TElHTTPParams) (FCurrentResponse)).getCustomHeaders().add("Lock-Token: " + Lock.toString());
				}
				finally
				{
					// Runs on every return inside the try and frees the parsed document.
					Object[] tempObjArray0= {Doc};
					SBUtils.freeAndNil(tempObjArray0);
					Doc = (TElXMLDOMDocument)tempObjArray0[0];
					String[] tempStrArray0= {Parent};
					SBUtils.releaseString(tempStrArray0);
					Parent = tempStrArray0[0];
					String[] tempStrArray1= {Owner};
					SBUtils.releaseString(tempStrArray1);
					Owner = tempStrArray1[0];
					SBUtils.releaseString(LockDiscoveryXML);
				}
			}
		}
		else
		{
			doStatusCode(400);
		}
	}

	/**
	 * Handles a LOCK refresh identified by the If header. It answers 404, privilege errors, 400 or
	 * 412 on failure, and 200 with lockdiscovery on success.
	 */
	protected final void processRefreshLockReq()
	{
		TSBString LockDiscoveryXML = new TSBString();
		TSBBoolean IsPrincipal = new TSBBoolean();
		TSBInteger Priv = new TSBInteger();
		String Token = "";
		TElWebDAVIfHeader IfHeader;
		TElWebDAVLock Lock;
		TElWebDAVProperty Prop;
		long Timeout = 0;
		Lock = null;
		Prop = null;
		IfHeader = null;
		Timeout = 0;

		// Do some preliminary checks - whether this resource exists,
		// whether we have enough rights for locking it and so on
		if ( FGlobalLockList != null)
		{
			if ( !resourceExists(FCurrentRequest.getURL(), IsPrincipal))
			{
				doStatusCode(404);
			}
			else if ( doGetUserPrivileges(FCurrentRequest.getURL(), Priv) && TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpWriteContent), SBWebDAVServer.wdpWriteContent))
			{
				reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpWriteContent);
				return;
			}
			else
			{
				IfHeader = new TElWebDAVIfHeader(FCurrentRequest.getURL());
				// The list is held across If evaluation, lookup and refresh, so the lock found
				// cannot be removed before it is refreshed.
				FGlobalLockList.enter(false);
				try
				{
					Token = TElHTTPUtils.getHeaderByName(((TElHTTPParams) FCurrentRequest).getCustomHeaders(), "If");
					if ( !IfHeader.process(Token))
					{
						doStatusCode(400);
					}
					else if ( !evaluateIfHeader(IfHeader))
					{
						doStatusCode(412);
					}
					else if (IfHeader.getCount() != 1 || IfHeader.getResourceByIndex(0).getCount() != 1 || (IfHeader.getResourceByIndex(0).getStateByIndex(0).getAType().fpcOrdinal() != 0))
					{
						doStatusCode(400);
					}
					else
					{
						// The state's value is looked up as a lock token. No match gives 412.
						Lock = FGlobalLockList.find(IfHeader.getResourceByIndex(0).getStateByIndex(0).getValue());
						if (Lock == null)
						{
							doStatusCode(412);
						}
						else
						{
							// Reset lock timeout
							try
							{
								Timeout = TElWebDAVLock.stringToTimeout(TElWebDAVLock.class, TElHTTPUtils.getHeaderByName(((TElHTTPParams) FCurrentRequest).getCustomHeaders(), "Timeout"));
							}
							catch (Exception e)
							{
								if (SBUtils.defaultExceptionHandler(e))
									throw e;
								else
									Timeout = 0;
							}
							// A Timeout that is missing, unparsable or zero keeps the lock's
							// existing timeout value.
							if (Timeout == 0)
							{
								Lock.refresh(Lock.getTimeout());
							}
							else
							{
								Lock.refresh(Timeout);
							}
							// Reply with response
							Prop = getProperty("DAV:", "lockdiscovery");
							Prop.read(FCurrentRequest.getURL(), LockDiscoveryXML);
							FRespXML = TSBString.assign(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus(TSBString.plus("<?xml version=\"1.0\" encoding=\"utf-8\" ?><" + FNSMap.getPrefix("DAV:") + ":prop xmlns:" + FNSMap.getPrefix("DAV:") + "=\"DAV:\"><" + FNSMap.getPrefix("DAV:") + ":lockdiscovery>", LockDiscoveryXML), "</"), FNSMap.getPrefix("DAV:")), ":lockdiscovery></"), FNSMap.getPrefix("DAV:")), ":prop>"));
							doStatusCode(200);
						}
					}
				}
				finally
				{
					Object[] tempObjArray0= {IfHeader};
					SBUtils.freeAndNil(tempObjArray0);
					IfHeader = (TElWebDAVIfHeader)tempObjArray0[0];
					FGlobalLockList.done();
					String[] tempStrArray0= {Token};
					SBUtils.releaseString(tempStrArray0);
					Token = tempStrArray0[0];
					SBUtils.releaseString(LockDiscoveryXML);
				}
			}
		}
		else
		{
			doStatusCode(400);
		}
	}

    //Processes UNLOCK requests
    protected final void processUnlockReq()
    {
        TSBBoolean isPrincipal = new TSBBoolean();
        TSBInteger priv = new TSBInteger();
        String token;

        TElWebDAVLock lock;

        token = ""; lock = null;

        // A missing resource is reported before the Lock-Token header is even read.
        if (!resourceExists(FCurrentRequest.getURL(), isPrincipal))
        {
            doStatusCode(404);
            return;
        }
        //lock token
        token = TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(), "Lock-Token");
        // found stays false when there is no lock list or the header is missing or not bracketed.
        // Both cases reach the 400 below.
        boolean found = false;
        if (FGlobalLockList != null)
        {
            //brackets required

            if ((token != null) && (token.length() != 0) && (token.charAt(0) == (char)(int)'<') && (token.charAt((token == null) ? 0 : token.length() - 1) == (char)(int)'>'))
            {
                found = true;

                token = SBWebDAVCommon.substring(token, 2, (token == null) ? 0 : token.length() - 1);

                // Every return inside the try still reaches done() in the finally, so the list is
                // always released.
                FGlobalLockList.enter(false);
                try
                {

                    lock = FGlobalLockList.find(token);
                    // A well-formed token that matches no lock gives 409, not 400.
                    if (lock != null)
                    {
                        // The token names a lock that does not cover this URL, so the answer is
                        // 412.
                        if (!lock.locksURL(FCurrentRequest.getURL()))
                        {
                            doStatusCode(412);
                            return;
                        }
                        // The lock owner may always unlock. Anyone else needs wdpUnlock. If
                        // doGetUserPrivileges returns false, the privilege check is skipped and
                        // the unlock goes ahead.
                        if ((FPrincipal != null) && (!SBStrUtils.stringEquals(lock.getOwner(), FPrincipal.getURL())) &&
                            doGetUserPrivileges(FCurrentRequest.getURL(), priv) && 
                            (TSBInteger.not_equal(TSBInteger.and(priv, SBWebDAVServer.wdpUnlock), SBWebDAVServer.wdpUnlock)))
                        {
                            reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpUnlock);
                            return;
                        }
                        // The lock is taken out of the global list before it is freed, so the list
                        // never holds a freed lock.
                        FGlobalLockList.remove(lock);
                        Object[] lockRef = new Object[]{lock};
                        SBUtils.freeAndNil(lockRef);
                        lock = (TElWebDAVLock)lockRef[0];

                        doStatusCode(204);
                    }
                    else
                        doStatusCode(409);
                }
                finally
                {
                    FGlobalLockList.done();
                    String[] tokenRef = new String[]{token};
                    SBUtils.releaseString(tokenRef);
                    token = tokenRef[0];
                }

            }
        }
        if (!found)
            doStatusCode(400);
    }

    //Processes ACL requests
    protected final void processACLReq()
    {
        TSBWebDAVServerProcessACLReqVars nestedVars = new TSBWebDAVServerProcessACLReqVars();
        TSBInteger priv, sc;
        TSBBoolean is_principal;
        String token;
        ArrayList lock_list;
        int status_code;

        TElWebDAVACLRestrictions restr;

        TElXMLDOMDocument in_doc;
        TElXMLDOMElement base;
        TElXMLNamespaceMap nsmap;
        TElXMLNodeSet nodes;
        ArrayList ace_list;
        TElWebDAVACE ace;
        int i;
        boolean p, p_found;
        TSBWebDAVACLError error_code;
        TElWebDAVACLErrorParam error_param;

        priv = new TSBInteger();
        is_principal = new TSBBoolean();
        sc = new TSBInteger();
        token = ""; lock_list = null;
        status_code = 0; restr = null; in_doc = null; base = null;
        nsmap = null; nodes = null; ace_list = null; ace = null; i = 0;
        p_found = false; error_code = TSBWebDAVACLError.waeNone; error_param = null;
        // ACL requests need ACL support on, a principal backend and a lock list. Otherwise they
        // are refused with 403.
        if ((!getACLOptions().getUseACL()) || (getACLOptions().getPrincipalBackend() == null) || (FGlobalLockList == null))
        {
            doStatusCode(403);
            return;
        }
        if (!resourceExists(FCurrentRequest.getURL(), is_principal))
        {
            doStatusCode(404);
            return;
        }
        // WriteACL is enforced only when doGetUserPrivileges reports privileges. A false result
        // lets the request continue.
        if (doGetUserPrivileges(FCurrentRequest.getURL(), priv) && 
                (TSBInteger.not_equal(TSBInteger.and(priv, SBWebDAVServer.wdpWriteACL), SBWebDAVServer.wdpWriteACL)))
        {
            reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpWriteACL);
            return;
        }
        
        //lock token
        token = TElHTTPUtils.getHeaderByName(((TElHTTPParams)FCurrentRequest).getCustomHeaders(), "If");

        FGlobalLockList.enter(false);
        try
        {
            // Single-element arrays stand in for out parameters. Their contents are copied back
            // into the locals and fields right after the call.
            ArrayList[] lock_lists = new ArrayList[]{lock_list};
            TElWebDAVLock[] locks = new TElWebDAVLock[]{FCurrentLock};
            int[] status_codes = new int[]{status_code};
            String[] resp_xmls = new String[]{FRespXML};
            // A false result means no usable lock or token matched, and status_code holds the
            // reply to send.
            p_found = unlockURL(FCurrentRequest.getURL(), token, lock_lists, locks, status_codes, resp_xmls);
            lock_list = lock_lists[0];
            FCurrentLock = locks[0];
            status_code = status_codes[0];
            FRespXML = resp_xmls[0];

            if (!p_found)
            {
                doStatusCode(status_code);
                return;
            } else if ((FCurrentLock != null) && (!FCurrentLock.beginUse()))
            {
                doStatusCode(423);
                return;
            }

        }
        finally
        {
            // The global lock list is released before the body is parsed, so XML parsing never
            // runs under it.
            FGlobalLockList.done();
            Object[] lock_list_ref = new Object[]{lock_list};
            SBUtils.freeAndNil(lock_list_ref);
            lock_list = (ArrayList)lock_list_ref[0];
        }
        // An empty body is rejected before any XML parsing.
        if (FData.getLength() == 0)
        {
            doStatusCode(400);
            releaseCurrentFileAndLock();
            return;
        }
        in_doc = new TElXMLDOMDocument();

        try
        {
            try
            {
                in_doc.loadFromStream(FData);
                base = in_doc.getDocumentElement();
            }
            catch(Exception e)
            {
                // When the default handler returns false, a parse failure becomes 400. Otherwise
                // the exception propagates.
                if (!SBUtils.defaultExceptionHandler(e))
                {
                    doStatusCode(400);
                    return;
                }
                throw e;
            }

            // The root must be the acl element in the DAV: namespace.
            if ((base == null) || (!SBStrUtils.stringEquals(base.getNodeName(), "acl")) || (!SBStrUtils.stringEquals(base.getNamespaceURI(), "DAV:")))
            {
                doStatusCode(400);
                return;
            }
            ace_list = new ArrayList();

            try
            {
                nsmap = new TElXMLNamespaceMap();
                try
                {
                    nsmap.addNamespace("D", "DAV:");
                    
                    // Only direct D:ace children are taken. The prefix D is mapped to DAV: just
                    // above.
                    nodes = base.selectNodes("D:ace", nsmap);
                    
                    for (int last = nodes.getCount() - 1, index = 0; index <= last; ++index)
                    {
                        i = index;
                        
                        ace = new TElWebDAVACE();

                        // One malformed ACE rejects the whole request with 400, so a partial ACL
                        // is never applied.
                        try
                        {
                            ace.loadFromXML((TElXMLDOMElement)nodes.getNode(i));
                            ace_list.add(ace);
                        }
                        catch(Throwable e1)
                        {
                            doStatusCode(400);
                            return;
                        }

                    }
                }
                finally
                {
                    Object[] nodes_ref = new Object[]{nodes};
                    SBUtils.freeAndNil(nodes_ref);
                    nodes = (TElXMLNodeSet)nodes_ref[0];
                    Object[] nsmap_ref = new Object[]{nsmap};
                    SBUtils.freeAndNil(nsmap_ref);
                    nsmap = (TElXMLNamespaceMap)nsmap_ref[0];
                }

                // Restrictions are checked in a fixed order: grant-only, no-invert,
                // deny-before-grant, then required principal. The first violation sets 403 and the
                // matching error body.
                restr = new TElWebDAVACLRestrictions();
                try
                {
                    // restrictions are only checked when a handler supplies them
                    if (((TSBWebDAVGetACLRestrictionsEvent)getACLOptions().getOnGetACLRestrictions()).method.code != null)
                    {
                        ((TSBWebDAVGetACLRestrictionsEvent)getACLOptions().getOnGetACLRestrictions()).invoke(this, FCurrentRequest.getURL(), FPrincipal, restr);
                        if (restr.getGrantOnly())
                        {
                            for (int last = ace_list.getCount() - 1, index = 0; index <= last; ++index)
                            {
                                i = index;
                                if (((TElWebDAVACE)ace_list.getItem(i)).getDeny() > 0)
                                {
                                    doStatusCode(403);
                                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:grant-only/></D:error>";
                                    return;
                                }
                            }
                        }
                        if (restr.getNoInvert())
                        {
                            for (int last = ace_list.getCount() - 1, index = 0; index <= last; ++index)
                            {
                                i = index;
                                if (((TElWebDAVACE)ace_list.getItem(i)).getInvert())
                                {
                                    doStatusCode(403);
                                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:no-invert/></D:error>";
                                    return;
                                }
                            }
                        }
                        if (restr.getDenyBeforeGrant())
                        {
                            p = false;
                            // A deny is rejected only once some earlier ACE has granted. For
                            // example, [deny, grant] passes and [grant, deny] fails. An ACE whose
                            // grant is above zero counts as a grant even if it also denies.
                            for (int last = ace_list.getCount() - 1, index = 0; index <= last; ++index)
                            {
                                i = index;
                                if (((TElWebDAVACE)ace_list.getItem(i)).getGrant() > 0)
                                    p = true;
                                else
                                  if (p && (((TElWebDAVACE)ace_list.getItem(i)).getDeny() > 0))
                                {
                                    doStatusCode(403);
                                    FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:deny-before-grant/></D:error>";
                                    return;
                                }
                            }
                        }
                        // Ordinal 0 means no principal is required. Types 1–4, 7 and 8 are
                        // satisfied by any ACE of the same principal type. Type 5 also needs the
                        // ACE value to equal the first restriction href. Any other ordinal never
                        // matches, so it always ends in 403.
                        if (restr.getRequiredPrincipal().fpcOrdinal() != 0)
                        {
                            p = false;
                            for (int last = ace_list.getCount() - 1, index = 0; index <= last; ++index)
                            {
                                i = index;
                                if (((restr.getRequiredPrincipal().fpcOrdinal() == 1) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 1)) ||
                                    ((restr.getRequiredPrincipal().fpcOrdinal() == 2) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 2)) ||
                                    ((restr.getRequiredPrincipal().fpcOrdinal() == 3) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 3)) ||
                                    ((restr.getRequiredPrincipal().fpcOrdinal() == 4) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 4)) ||
                                    ((restr.getRequiredPrincipal().fpcOrdinal() == 7) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 7)) ||
                                    ((restr.getRequiredPrincipal().fpcOrdinal() == 8) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 8)))
                                {
                                    p = true;
                                    break;
                                } else
                                  if ((restr.getRequiredPrincipal().fpcOrdinal() == 5) && (((TElWebDAVACE)ace_list.getItem(i)).getPrincipalType().fpcOrdinal() == 5) &&
                                    SBStrUtils.stringEquals(((TElWebDAVACE)ace_list.getItem(i)).getValue(), restr.getHrefs().getString(0)))
                                {
                                    p = true;
                                    break;
                                }
                            }
                            if (!p)
                            {
                                doStatusCode(403);
                                FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:missing-required-principal/></D:error>";
                                return;
                            }
                        }
                    }
                }
                finally
                {
                    Object[] restr_ref = new Object[]{restr};
                    SBUtils.freeAndNil(restr_ref);
                    restr = (TElWebDAVACLRestrictions)restr_ref[0];
                }
                // Without an OnSetACL handler the validated ACL is answered with 200 and not
                // stored anywhere.
                if (!(((TSBWebDAVSetACLEvent)getACLOptions().getOnSetACL()).method.code != null))
                {
                    doStatusCode(200);
                    return;
                }
                // The status is preset to 200, so a handler that leaves it untouched means
                // success.
                TSBInteger.assign(200).fpcDeepCopy(sc);
                error_param = new TElWebDAVACLErrorParam();
                ((TSBWebDAVSetACLEvent)getACLOptions().getOnSetACL()).invoke(this, FCurrentRequest.getURL(), FPrincipal, ace_list, error_param, sc);
                error_code = error_param.getValue();
                // A 200 from the handler returns without an error body, even if it set an error
                // code.
                if (!TSBInteger.not_equal(sc, 200))
                {
                    doStatusCode(200);
                    return;
                }
                doStatusCode(TSBInteger.assign(sc));
                // The DAV:error body is built only for a non-zero error ordinal. Otherwise only
                // the status is sent.
                if (error_code.fpcOrdinal() != 0)
                    FRespXML = ("<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:" + aclErrorToStr(nestedVars, error_code)) + "/></D:error>";
                return;
            }
            finally
            {
                // The ACEs in the list are freed one by one before the list itself.
                for (int last = ace_list.getCount() - 1, index = 0; index <= last; ++index)
                {
                    i = index;
                    ((TElWebDAVACE)ace_list.getItem(i)).Free();
                }
                Object[] ace_list_ref = new Object[]{ace_list};
                SBUtils.freeAndNil(ace_list_ref);
                ace_list = (ArrayList)ace_list_ref[0];
            }

        }
        finally
        {
            // The document is freed last, after every node taken from it is done with.
            Object[] in_doc_ref = new Object[]{in_doc};
            SBUtils.freeAndNil(in_doc_ref);
            in_doc = (TElXMLDOMDocument)in_doc_ref[0];
            // The lock use begun above ends with the request, as processPutReq ends it.
            releaseCurrentFileAndLock();
        }

    }

    public static final String aclErrorToStr(TSBWebDAVServerProcessACLReqVars parentFrame, TSBWebDAVACLError errorCode)
    {
        String result = "";
        // The ordinal is shifted down by one, so ordinal 1 gives "no-ace-conflict" and ordinal 12
        // gives "allowed-principal". For example, ordinal 5 hits case 4, "deny-before-grant".
        // Ordinal 0 or anything past 12 yields an empty string.
        switch (errorCode.fpcOrdinal() - 1)
        {
            case 0:
            {
                result = "no-ace-conflict";
                break;
            }
            case 1:
            {
                result = "no-protected-ace-conflict";
                break;
            }
            case 2:
            {
                result = "no-inherited-ace-conflict";
                break;
            }
            case 3:
            {
                result = "limited-number-of-aces";
                break;
            }
            case 4:
            {
                result = "deny-before-grant";
                break;
            }
            case 5:
            {
                result = "grant-only";
                break;
            }
            case 6:
            {
                result = "no-invert";
                break;
            }
            case 7:
            {
                result = "no-abstract";
                break;
            }
            case 8:
            {
                result = "not-supported-privilege";
                break;
            }
            case 9:
            {
                result = "missing-required-principal";
                break;
            }
            case 10:
            {
                result = "recognized-principal";
                break;
            }
            case 11:
            {
                result = "allowed-principal";
                break;
            }
        }
        return result;
    }

    // Holds the server instance for the response builder of processMkCalendarReq
    static final class MkCalendarFrame {

        TElWebDAVServer self;
    }


    /**
     * Handles REPORT. Empty body gives 400, missing resource 404, and an unknown or malformed
     * report root 400.
     */
    protected final void processReportReq() {
        TSBWebDAVDepth Depth;
        TElXMLDOMDocument InDoc;
        TElXMLDOMElement Root;

        InDoc = null;

        if (FData.getLength() != 0L) {
            TSBBoolean IsPrincipal = new TSBBoolean();
            TSBInteger Priv;
            if (resourceExists(FCurrentRequest.getURL(), IsPrincipal)) {
                // -1 sets every bit, so a provider that returns true without assigning Priv still
                // passes the read check.
                Priv = TSBInteger.assign(-1);
                // The read bit is enforced only when doGetUserPrivileges returns true; on false
                // the report runs without a privilege check.
                if ((doGetUserPrivileges(FCurrentRequest.getURL(), Priv)) && (TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpRead), SBWebDAVServer.wdpRead))) {
                    reportNeedPrivileges(FCurrentRequest.getURL(), SBWebDAVServer.wdpRead);
                } else {
                    try {
                        Depth = SBWebDAVCommon.strToDepth(TElHTTPUtils.getHeaderByName(FCurrentRequest.getCustomHeaders(), "Depth"));
                    } catch (Exception e) {
                        if (SBUtils.defaultExceptionHandler(e)) {
                            throw e;
                        }
                        // A Depth header that strToDepth rejects falls back to depth zero instead
                        // of failing the request.
                        Depth = TSBWebDAVDepth.wddZero;
                    }

                    InDoc = new TElXMLDOMDocument();
                    try {
                        try {
                            InDoc.loadFromStream(FData);
                        } catch (Exception e) {
                            if (SBUtils.defaultExceptionHandler(e)) {
                                throw e;
                            }
                            doStatusCode(400);
                            return;
                        }
                        Root = InDoc.getDocumentElement();

                        if ((SBStrUtils.stringEquals(Root.getLocalName(), "acl-principal-prop-set")) && (SBStrUtils.stringEquals(Root.getNamespaceURI(), "DAV:"))) {
                            processACLPrincipalPropSetReport(Depth, InDoc.getDocumentElement());
                        } else {
                            if ((SBStrUtils.stringEquals(Root.getLocalName(), "principal-match")) && (SBStrUtils.stringEquals(Root.getNamespaceURI(), "DAV:"))) {
                                processPrincipalMatchReport(Depth, InDoc.getDocumentElement(), TSBInteger.assign(Priv));
                            } else {
                                // These two reports are matched on local name alone, in any
                                // namespace.
                                if (SBStrUtils.stringEquals(Root.getLocalName(), "principal-property-search")) {
                                    processPrincipalPropertySearchReport(Depth, InDoc.getDocumentElement(), TSBInteger.assign(Priv));
                                } else {
                                    if (SBStrUtils.stringEquals(Root.getLocalName(), "principal-search-property-set")) {
                                        processPrincipalSearchPropertySetReport(Depth, InDoc.getDocumentElement());
                                    } else {
                                        // CardDAV and CalDAV reports are recognized only while the
                                        // matching option is enabled; otherwise they fall through
                                        // to 400.
                                        if ((FCardDAVOptions.getUseCardDAV()) && ((SBStrUtils.stringEquals(Root.getLocalName(), "addressbook-query")) || (SBStrUtils.stringEquals(Root.getLocalName(), "addressbook-multiget"))) && (SBStrUtils.stringEquals(Root.getNamespaceURI(), "urn:ietf:params:xml:ns:carddav"))) {
                                            processAddressBookQueryReport(Depth, InDoc.getDocumentElement());
                                        } else {
                                            if ((FCalDAVOptions.getUseCalDAV()) && ((SBStrUtils.stringEquals(Root.getLocalName(), "calendar-query")) || (SBStrUtils.stringEquals(Root.getLocalName(), "calendar-multiget"))) && (SBStrUtils.stringEquals(Root.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav"))) {
                                                processCalendarQueryReport(Depth, InDoc.getDocumentElement());
                                            } else {
                                                doStatusCode(400);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        {
                            // Runs on every exit, including the early 400 returns, so the document
                            // is always released.
                            Object[] InDocRef = new Object[] { InDoc };
                            SBUtils.freeAndNil(InDocRef);
                            InDoc = (TElXMLDOMDocument) InDocRef[0];
                        }
                    }
                }
            } else {
                doStatusCode(404);
            }
        } else {
            doStatusCode(400);
        }
    }


    /**
     * Handles MKCALENDAR. It creates the collection first, writes default properties, then applies
     * the properties requested in the body, removing the collection if a later step fails.
     */
    protected final void processMkCalendarReq() {
        MkCalendarFrame frame = new MkCalendarFrame();
        frame.self = this;

        TSBBoolean IsPrincipal = new TSBBoolean();
        TSBInteger Priv = new TSBInteger();
        TSBBoolean Success = new TSBBoolean();
        String Parent = "";
        TElWebDAVProperty Prop = null;
        int Res;
        TElXMLDOMDocument InDoc = null;
        TElXMLDOMDocument OutDoc = null;
        TElXMLCodec Codec = null;
        TElXMLDOMNode Base = null;
        TElXMLDOMNode Child1 = null;

        // response tree nodes
        TElXMLDOMNode RespBase = null;
        TElXMLDOMNode RespChild = null;

        // lists & related helper variables
        ArrayList PropList = null;
        TElStringList NewValues = null;
        boolean Rollback;

        Rollback = false;

        // The method is refused unless CalDAV is enabled, and a body is required.
        if ((!frame.self.getCalDAVOptions().getUseCalDAV()) || (frame.self.FData.getLength() == 0L)) {
            frame.self.doStatusCode(400);
            return;
        }

        if (frame.self.resourceExists(frame.self.FCurrentRequest.getURL(), IsPrincipal)) {
            // The error body is assigned before the status so it is sent together with the 423.
            frame.self.FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:resource-must-be-null/></D:error>";
            frame.self.doStatusCode(423);
            return;
        }

        Parent = SBWebDAVCommon.urlExtractParent(frame.self.FCurrentRequest.getURL());
        try {
            // Creating the collection needs the bind privilege on the parent, not on the target
            // URL.
            if ((frame.self.doGetUserPrivileges(Parent, Priv)) && (TSBInteger.not_equal(TSBInteger.and(Priv, SBWebDAVServer.wdpBind), SBWebDAVServer.wdpBind))) {
                frame.self.reportNeedPrivileges(Parent, SBWebDAVServer.wdpBind);
                return;
            }
        } finally {
            {
                String[] ParentRef = new String[] { Parent };
                SBUtils.releaseString(ParentRef);
                Parent = ParentRef[0];
            }
        }

        Res = frame.self.FFSAdapter.directoryMake(frame.self.FCurrentRequest.getURL());
        if (Res != 0) {
            // Only this adapter result maps to 409. Any other nonzero result gives 500, and
            // nothing has been created yet, so no rollback is needed.
            if (Res == SBCustomFSAdapter.SB_VFS_ERROR_PATH_NOT_FOUND) {
                frame.self.doStatusCode(409);
                return;
            } else {
                frame.self.doStatusCode(500);
                return;
            }
        }
        // From here on the collection exists, so every exit that leaves Rollback true, whether an
        // early return or an exception, removes it again in the finally block.
        Rollback = true;

        // handle after creation properties
        Prop = frame.self.getProperty("DAV:", "getcontenttype");
        Prop.write(frame.self.FCurrentRequest.getURL(), "httpd/unix-directory");

        Prop = frame.self.getProperty("DAV:", "getcontentlanguage");
        Prop.write(frame.self.FCurrentRequest.getURL(), TElHTTPUtils.getHeaderByName(frame.self.FCurrentRequest.getCustomHeaders(), "Content-Language"));

        Prop = frame.self.getProperty("DAV:", "getetag");
        Prop.write(frame.self.FCurrentRequest.getURL(), SBWebDAVCommon.generateRandomStr(20));

        Prop = frame.self.getProperty("DAV:", "displayname");
        Prop.write(frame.self.FCurrentRequest.getURL(), SBWebDAVCommon.urlExtractResourceName(frame.self.FCurrentRequest.getURL()));

        // Status is set to 201 before the body is read. Later steps may replace it with 207, 400
        // or 500.
        frame.self.doStatusCode(201);

        // handle provided properties
        InDoc = new TElXMLDOMDocument();
        OutDoc = new TElXMLDOMDocument();
        Codec = new TElXMLUTF8Codec();
        // The response is written as UTF-8 with no byte-order mark.
        Codec.setWriteBOM(false);

        PropList = new ArrayList();
        NewValues = new TElStringList();
        try {
            try {
                // A body that fails to parse gives 400, and the collection is rolled back because
                // Rollback is still true.
                InDoc.loadFromStream(frame.self.FData);
            } catch (Exception e) {
                if (SBUtils.defaultExceptionHandler(e)) {
                    throw e;
                }
                frame.self.doStatusCode(400);
                return;
            }
            Base = InDoc.getDocumentElement();
            // The root must be mkcalendar in the CalDAV namespace; an empty document or any other
            // root gives 400 and a rollback.
            if ((Base != null) && ((system.fpc_unicodestr_compare_equal(Base.getLocalName(), "mkcalendar") == 0) && (system.fpc_unicodestr_compare_equal(Base.getNamespaceURI(), "urn:ietf:params:xml:ns:caldav") == 0))) {
                RespBase = OutDoc.createElementNS("urn:ietf:params:xml:ns:caldav", frame.self.appendPrefix("urn:ietf:params:xml:ns:caldav", "mkcalendar-response"));
                OutDoc.appendChild(RespBase);

                Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) (Base), "set");
                if (Child1 != null) {
                    if (Child1 != null) {
                        Child1 = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) (Child1), "prop");
                        if (Child1 != null) {
                            Child1 = Child1.getFirstChild();
                        }
                        while (Child1 != null) {
                            Prop = frame.self.getProperty(Child1.getNamespaceURI(), Child1.getLocalName());
                            if ((Prop != null) && (SBStrUtils.stringEquals(Prop.getNS(), "DAV:"))) {
                                // Only these four DAV: properties are collected from the set
                                // block. Any other property is skipped silently and never
                                // reported.
                                if ((SBStrUtils.stringEquals(Prop.getName(), "getcontentlanguage")) || (SBStrUtils.stringEquals(Prop.getName(), "getetag")) || (SBStrUtils.stringEquals(Prop.getName(), "displayname")) || (SBStrUtils.stringEquals(Prop.getName(), "resourcetype"))) {
                                    PropList.add(Prop);
                                    NewValues.add(((TElXMLDOMElement) (Child1)).getInnerXML());
                                }
                            }
                            Child1 = Child1.getNextSibling();
                        }
                    }

                    // The handler runs only when one is assigned. A false Success aborts with 500
                    // and removes the collection.
                    if (frame.self.getCalDAVOptions().getOnSetAsCalendar().method.code != null) {
                        frame.self.getCalDAVOptions().getOnSetAsCalendar().invoke(frame.self, frame.self.FCurrentRequest.getURL(), frame.self.FPrincipal, Success);
                        if (TSBBoolean.not(Success)) {
                            frame.self.doStatusCode(500);
                            return;
                        }
                    }

                    // A null element means every property was written, so the 201 set earlier
                    // stands and no body is sent; otherwise the report is serialized and the
                    // status becomes 207.
                    RespChild = buildResponseElement(frame, OutDoc, frame.self.FCurrentRequest.getURL(), PropList, NewValues);
                    if (RespChild != null) {
                        RespBase.appendChild(RespChild);

                        OutDoc.saveToStream(frame.self.FResponse, (short) 0, Codec);
                        frame.self.doStatusCode(207);
                    }

                    // Reached both when every property was written and when a 207 reports a
                    // failure; either way the new collection is kept.
                    Rollback = false;
                } else {
                    frame.self.doStatusCode(400);
                }
            } else {
                frame.self.doStatusCode(400);
            }
        } finally {
            if (Rollback) {
                frame.self.FFSAdapter.directoryRemove(frame.self.FCurrentRequest.getURL());
            }
            {
                Object[] InDocRef = new Object[] { InDoc };
                SBUtils.freeAndNil(InDocRef);
                InDoc = (TElXMLDOMDocument) InDocRef[0];
            }
            {
                Object[] OutDocRef = new Object[] { OutDoc };
                SBUtils.freeAndNil(OutDocRef);
                OutDoc = (TElXMLDOMDocument) OutDocRef[0];
            }
            {
                Object[] CodecRef = new Object[] { Codec };
                SBUtils.freeAndNil(CodecRef);
                Codec = (TElXMLCodec) CodecRef[0];
            }
            {
                Object[] PropListRef = new Object[] { PropList };
                SBUtils.freeAndNil(PropListRef);
                PropList = (ArrayList) PropListRef[0];
            }
            {
                Object[] NewValuesRef = new Object[] { NewValues };
                SBUtils.freeAndNil(NewValuesRef);
                NewValues = (TElStringList) NewValuesRef[0];
            }
        }
    }

    /**
     * Applies the requested values in list order. NewValues must be index-aligned with List.
     * Returns null on full success, or a propstat reporting a status for every property.
     */
    public static final TElXMLDOMElement buildResponseElement(MkCalendarFrame parentFrame, TElXMLDOMDocument Doc, String URL, ArrayList List, TElStringList NewValues) {
        TElXMLDOMElement result = null;
        TElWebDAVProperty Prop = null;
        TElXMLDOMElement Base = null;
        TElXMLDOMElement Child = null;
        int ErrorIndex;
        int index;

        result = null;
        ErrorIndex = -1;

        try {
            for (index = 0; index <= List.getCount() - 1; index++) {
                Prop = (TElWebDAVProperty) (List.getItem(index));
                // Writes stop at the first protected property or failed write. Properties written
                // before it stay written.
                if ((Prop.getProtect()) || (!Prop.write(URL, NewValues.getString(index)))) {
                    ErrorIndex = index;
                    break;
                }
            }
        } finally {
            // Builds a report only when some write failed; a null result means every value was
            // stored. The report is also built when write throws, and the exception still
            // propagates.
            if (ErrorIndex >= 0) {
                result = Doc.createElementNS("DAV:", parentFrame.self.appendPrefix("DAV:", "propstat"));
                for (index = 0; index <= List.getCount() - 1; index++) {
                    // Each property gets its own prop element with its status inside the single
                    // propstat.
                    Base = Doc.createElement(parentFrame.self.appendPrefix("DAV:", "prop"));
                    result.appendChild(Base);

                    Prop = (TElWebDAVProperty) (List.getItem(index));
                    Child = Doc.createElementNS(Prop.getNS(), parentFrame.self.appendPrefix(Prop.getNS(), Prop.getName()));
                    Base.appendChild(Child);
                    Child = Doc.createElement(parentFrame.self.appendPrefix("DAV:", "status"));
                    Base.appendChild(Child);
                    // The failing entry gets 409 if writable or 403 if protected; all others get
                    // 424. Example: three properties with the second failing give 424, 409 or 403,
                    // 424.
                    if (ErrorIndex != index) {
                        Child.setInnerXML("HTTP/1.1 424 Failed Dependency");
                    } else if (!((TElWebDAVProperty) (List.getItem(ErrorIndex))).getProtect()) {
                        Child.setInnerXML("HTTP/1.1 409 Conflict");
                    } else {
                        Child.setInnerXML("HTTP/1.1 403 Forbidden");
                    }
                }
            }
        }
        return result;
    }

    protected final void processUnknownReq() {
        doStatusCode(501);
        // Status 501: Not implemented
    }

    /**
     * Fills in response headers just before sending. DoClose is a one-element out parameter that
     * tells the caller whether to close the connection.
     */
    protected final void setResponseHeaders(boolean[] DoClose) {
        if ((FServerName == null ? 0 : FServerName.length()) > 0) {
            FCurrentResponse.setServer(FServerName);
        }

        // The configured content type is only a default; a type already set on the response is
        // kept.
        if ((((FCurrentResponse.getContentType()) == null ? 0 : (FCurrentResponse.getContentType()).length())) == 0) {
            FCurrentResponse.setContentType(FResponseContentType);
        }

        // The handler runs after the defaults are applied, so it sees them and may override them.
        if (FOnResponse.method.code != null) {
            FOnResponse.invoke(this, FCurrentResponse, FResponse);
        }

        DoClose[0] = SBStrUtils.stringEquals(FCurrentRequest.getConnection(), "CLOSE");
        // Keep-alive is used only when the request sent a nonempty Connection value other than
        // "CLOSE".
        if ((DoClose[0]) || (((FCurrentRequest.getConnection()) == null ? 0 : (FCurrentRequest.getConnection()).length())) == 0) {
            FCurrentResponse.setUseKeepAlive(false);
        } else {
            FCurrentResponse.setUseKeepAlive(true);
        }
    }
	
protected final void sendResponse() {
	boolean DoClose;
	byte[] Tmp;
	TElStringList SL;
	Tmp = new byte[0];
	DoClose = false;
	SL = null;
	// GET requests (ordinal 0) are answered elsewhere, all but the redirect of a well-known URL
	if ((FCurrentRequest.getMethod().fpcOrdinal() == 0) && (!FRedirectToAddressBook) && (!FRedirectToCalendar)) {
		return;
	}
	if (((((!FRedirectToAddressBook)) && (!FRedirectToCalendar)))) {
		if ((((FRespXML == null) ? 0 : FRespXML.length()) > 0)) {
			Tmp = SBUtils.bytesOfString(FRespXML);
			FResponse.write(Tmp, 0,(((Tmp == null) ? 0 : Tmp.length)));
			{ byte[][] tmpHolder = new byte[1][]; system.fpc_initialize_array_dynarr(tmpHolder,0); tmpHolder[0] = Tmp; SBUtils.releaseArray(tmpHolder); Tmp = tmpHolder[0]; };
			// Cleared so a later call does not append the same XML again.
			FRespXML = "";
		}
		/// response data is in FResponse stream
		FResponse.setPosition(0);
		// Rewound so sendResponseData streams from the start, and the length covers everything
		// already written to FResponse.
		FCurrentResponse.setContentLength(FResponse.getLength());
	}
	else {
		SL = new TElStringList();
		try {
			// If both redirect flags are set, the address book home set wins.
			if ((!FRedirectToAddressBook)) {
				if (FRedirectToCalendar) {
					getACLOptions().getPrincipalBackend().getPrincipalCalendarHomeSet(FPrincipal.getURL(), SL);
				}
			}
			else {
				getACLOptions().getPrincipalBackend().getPrincipalAddressBookHomeSet(FPrincipal.getURL(), SL);
			}
			// No home set for the principal gives 404, otherwise 303 to the first entry.
			if (SL.getCount() <= 0) {
				FCurrentResponse.setStatusCode(404);
				FCurrentResponse.setReasonPhrase(SBHTTPSServer.getDefaultReasonPhrase(404));
			}
			else {
				FCurrentResponse.setStatusCode(303);
				FCurrentResponse.setReasonPhrase(SBHTTPSServer.getDefaultReasonPhrase(303));
				FCurrentResponse.setLocation(SL.getString(0));
			}
			// A zero length makes the body send below be skipped.
			FCurrentResponse.setContentLength(0);
		}
		finally {
			{ Object[] slHolder = new Object[1]; slHolder[0] = SL; SBUtils.freeAndNil(slHolder); SL = (TElStringList)slHolder[0]; };
		}
	}
	{ boolean[] closeHolder = new boolean[1]; closeHolder[0] = DoClose; setResponseHeaders(closeHolder); DoClose = (boolean)closeHolder[0]; };
	// Headers go out only after the status, location and length are final.
	sendResponseHeaders(FCurrentRequest, FCurrentResponse);
	if (FCurrentResponse.getContentLength() > 0) {
		FHTTPSServer.sendResponseData(FResponse);
	}
	FHTTPSServer.responseComplete();
	// The connection is closed only after responseComplete, when setResponseHeaders asked for it.
	if (DoClose) {
		FHTTPSServer.close(false);
	}
}

protected final void processRequest() {
	String CustomMethod;
	boolean CardDAVURL;
	boolean CalDAVURL;
	CustomMethod = "";
	CardDAVURL = false;
	CalDAVURL = false;
	boolean[] cardHolder = new boolean[]{ CardDAVURL };
	boolean[] calHolder = new boolean[]{ CalDAVURL };
	boolean wellKnown = isWellKnownURL(this, cardHolder, calHolder);
	CardDAVURL = cardHolder[0];
	CalDAVURL = calHolder[0];
	if (wellKnown && FUseWellKnownURIs && getACLOptions().getUseACL()) {
		// well-known URLs are redirected to the principal's home set
		if (getCardDAVOptions().getUseCardDAV() && CardDAVURL) {
			FRedirectToAddressBook = true;
		}
		else
			if (getCalDAVOptions().getUseCalDAV() && CalDAVURL) {
				FRedirectToCalendar = true;
			}
		// A well-known URL that is redirected skips method dispatch; one that isn't is handled as
		// any other URL, so that it is answered.
		if (FRedirectToAddressBook || FRedirectToCalendar)
			return;
	}
	// dispatch by the ordinal of the request method
	int method = FCurrentRequest.getMethod().fpcOrdinal();
	// Ordinals 5, 7 and above 8 fall through to processUnknownReq.
	if (method == 0) {
		processGetReq();
	}
	else
		if (method == 1) {
			processPutReq();
		}
		else
			if (method == 2) {
				processHeadReq();
			}
			else
				if (method == 3) {
					processOptionsReq();
				}
				else
					if (method == 4) {
						processDeleteReq();
					}
					else
						if (method == 6) {
							processPutReq();
						}
						else
							if (method == 8) {
								// The custom method is upper-cased first, so matching ignores
								// case.
								CustomMethod = SBStrUtils.stringToUpperInvariant(FCurrentRequest.getCustomMethod());
								switch (CustomMethod) {
									case "LOCK" : 
										// LOCK with a request body creates a new lock, and an
										// empty body is treated as a refresh of an existing lock.
										if (FData.getLength() > 0) {
											processLockReq();
										}
										else
											processRefreshLockReq();
										break;
									case "MKCOL" : 
										processMkColReq();
										break;
									case "MKCALENDAR" : 
										processMkCalendarReq();
										break;
									case "MOVE" : 
										processCopyReq(true);
										break;
									case "COPY" : 
										processCopyReq(false);
										break;
									case "UNLOCK" : 
										processUnlockReq();
										break;
									case "PROPFIND" : 
										processPropfindReq();
										break;
									case "PROPPATCH" : 
										processProppatchReq();
										break;
									case "ACL" : 
										processACLReq();
										break;
									case "REPORT" : 
										processReportReq();
										break;
									default : 
										processUnknownReq();
										break;
								}
							}
							else {
								processUnknownReq();
							}
}

public static final boolean isWellKnownURL(TElWebDAVServer server, boolean[] CardDAVURL, boolean[] CalDAVURL) {
	// Both flags are overwritten on every call, and the URL must match exactly, so a trailing
	// slash does not count.
	boolean result = false;
	{ boolean matches = false; matches = SBStrUtils.stringEquals(server.FCurrentRequest.getURL(), "/.well-known/carddav"); CardDAVURL[0] = (boolean)matches; };
	{ boolean matches = false; matches = SBStrUtils.stringEquals(server.FCurrentRequest.getURL(), "/.well-known/caldav"); CalDAVURL[0] = (boolean)matches; };
	if (((CardDAVURL[0]) || CalDAVURL[0])) {
		result = true;
	}
	else {
		result = false;
	}
	return result;
}

/**
 * Server object holding the WebDAV property definitions in FPropList. setupStandardProperties
 * rebuilds the standard set from the ACL, CardDAV and CalDAV options and from the quota event.
 */

    /*
     * Builds the standard WebDAV property list: frees and clears the existing properties and
     * registers the DAV:, CardDAV and CalDAV properties, with their read, write and remove
     * handlers, depending on the server options.
     */
    protected final void setupStandardProperties()
    {
        // Reused for each definition in turn. After the freeing loop it holds null, written back
        // from freeAndNil.
        TElWebDAVProperty Prop   = null;
        {
            // Frees every entry in the list, not only the ones this method registers. A property
            // added earlier by other code is lost when the list is rebuilt.
            int index=0;
            // index++==stop compares the old index, so the body runs for indexes 0 through stop
            // inclusive. For example, with 3 entries stop is 2, and items 0, 1 and 2 are freed.
            int stop=FPropList.getCount() - 1;
            // On an empty list stop is -1 and this guard skips the loop. Without it the do-while
            // body would run once with index 0.
            if(index<=stop)
            do
            {
                Prop = (TElWebDAVProperty) FPropList.getItem(index);
                // freeAndNil takes its target through a one-element array so it can set the
                // reference to null, and the result is copied back into Prop. The list slot still
                // points at the freed object until the clear below.
                Object[] tempVar = new Object[1];
                tempVar[0] = Prop;
                SBUtils.freeAndNil(tempVar);
                Prop = (TElWebDAVProperty) tempVar[0];
            } while(!(index++==stop));
        }
        ((java.util.ArrayList) FPropList).clear();
        // Entries built with true as the last flag get no read, write or remove handler from this
        // method. Every other entry gets all three.
        Prop = new TElWebDAVProperty(this, "DAV:", "displayname", true, false, false,
        false, false, false, false, true);
        // displayname is the only property this method marks as searchable.
        Prop.setSearch(true);
        Prop.setDescription("Full name");
        addProperty(Prop);
        Prop = new TElWebDAVProperty(this, "DAV:", "getcontentlanguage", true, false, false,
        false, false, false, false, true);
        addProperty(Prop);
        Prop = new TElWebDAVProperty(this, "DAV:", "getcontenttype", true, false, false,
        false, false, false, false, true);
        addProperty(Prop);
        Prop = new TElWebDAVProperty(this, "DAV:", "getetag", true, false, false,
        false, false, false, false, true);
        addProperty(Prop);
        // Each handler is bound by a method name string plus its exact parameter types. Renaming a
        // do* method or changing its parameters breaks the binding without any compile error. Read
        // handlers take TObject, three Strings, TSBString, TElXMLDOMElement and TSBBoolean. Write
        // handlers take TObject, four Strings and TSBBoolean. Remove handlers take TObject, three
        // Strings and TSBBoolean.
        Prop = new TElWebDAVProperty(null, "DAV:", "creationdate", true, true, false, false,
        false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doCreationDateReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        // creationdate and getlastmodified have their own write handlers. Apart from acl, every
        // other write handler in this method is doSuccessStubWriteValue.
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doCreationDateWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        // Every property in this method that gets handlers shares doSuccessStubRemove for removal.
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        Prop = new TElWebDAVProperty(null, "DAV:", "getlastmodified", true, true, false,
        false, false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doLastModifiedReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doLastModifiedWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        Prop = new TElWebDAVProperty(null, "DAV:", "getcontentlength", true, true, false,
        false, false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doContentLengthReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        // Unlike creationdate and getlastmodified, getcontentlength takes writes through the
        // shared stub.
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        Prop = new TElWebDAVProperty(null, "DAV:", "resourcetype", true, true, true, false,
        false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doResourceTypeReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        Prop = new TElWebDAVProperty(null, "DAV:", "lockdiscovery", true, true, true, false,
        false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doLockdiscoveryReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        Prop = new TElWebDAVProperty(null, "DAV:", "supportedlock", true, true, true, false,
        false, false, false, false);
        Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
        "doSupportedlockReadValue", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
        Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
        "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
        String.class, String.class, TSBBoolean.class }));
        Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
        "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
        String.class, TSBBoolean.class }));
        addProperty(Prop);
        // The quota properties are registered only when a quota handler has code assigned.
        // FOnQueryQuota is dereferenced here without a null test, so the field must hold an event
        // object even when no handler is set.
        if (((TSBWebDAVQueryQuotaEvent) this.FOnQueryQuota).method.code!= null)
        {
            Prop = new TElWebDAVProperty(null, "DAV:", "quota-available-bytes", true, true, false,
            false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doQuotaAvailableReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "quota-used-bytes", true, true, false,
            false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doQuotaUsedReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
        }
        // The ACL properties need both UseACL and a principal backend. If either is missing, none
        // of the entries in this block are registered, even with UseACL turned on.
        if ((getACLOptions().getUseACL()) && (getACLOptions().getPrincipalBackend()!= null))
        {
            Prop = new TElWebDAVProperty(null, "DAV:", "alternate-URI-set", true, true, true,
            false, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doAltURISetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "principal-URL", true, true, true, true,
            true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doPrincipalURLReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "group-member-set", true, true, true,
            false, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doGroupMemberSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "group-membership", true, true, true,
            false, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doGroupMembershipReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "owner", true, true, true, true, false,
            false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doOwnerReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "group", true, true, true, true,
            false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doGroupReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "current-user-privilege-set", true, true,
            true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doCurrentUserPrivilegeSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "supported-privilege-set", true, true,
            true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doSupportedPrivilegeSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "acl-restrictions", true, true, true, false,
            false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doAclRestrictionsReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "acl", true, true, true, false,
            false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doAclReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            // acl is the only property in the ACL block with its own write handler. All the others
            // in this block use the stub.
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doAclWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "inherited-acl-set", true, true, true,
            false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doInheritedAclSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "principal-collection-set", true, true,
            true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doPrincipalCollectionSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "supported-report-set", true, true,
            true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doSupportedReportSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "DAV:", "current-user-principal", true, true,
            true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doCurrentUserPrincipalReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
        }
        // The CardDAV properties use the urn:ietf:params:xml:ns:carddav namespace and are added
        // only when CardDAV is enabled.
        if (getCardDAVOptions().getUseCardDAV())
        {
            Prop = new TElWebDAVProperty(this, "urn:ietf:params:xml:ns:carddav", "addressbook-description",
            true, false, false, false, false, true, false, true);
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:carddav", "supported-address-data",
            true, true, true, false, false, true, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doSupportedAddressDataReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            // max-resource-size is also registered under the CalDAV namespace below, with
            // doMaxCalResourceSizeReadValue. The two entries share a local name and differ only by
            // namespace and handler.
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:carddav", "max-resource-size",
            true, true, false, false, false, true, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMaxCardResourceSizeReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:carddav", "addressbook-home-set",
            true, true, true, true, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doAddressBookHomeSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            // principal-address is the only entry built with the server as first argument that
            // still gets read, write and remove handlers.
            Prop = new TElWebDAVProperty(this, "urn:ietf:params:xml:ns:carddav", "principal-address",
            true, true, true, true, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doPrincipalAddressReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            // supported-collation-set also appears in both namespaces. It is read by
            // doCardSupportedCollationSetReadValue here and by doCalSupportedCollationSetReadValue
            // in the CalDAV block.
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:carddav", "supported-collation-set",
            true, true, true, false, false, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doCardSupportedCollationSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:carddav", "address-data",
            true, true, true, false, false, false, false, false);
            // address-data uses the ReadEx event, whose handler takes an extra TObject before the
            // TSBBoolean. doAddressDataReadValue must match that longer parameter list, not the
            // plain read one.
            Prop.setOnReadExValue(new TSBWebDAVPropertyReadExValueEvent(this,
            "doAddressDataReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TObject.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
        }
        // The CalDAV properties use the urn:ietf:params:xml:ns:caldav namespace. This block runs
        // after the CardDAV block, so with both enabled the CardDAV entries are added to FPropList
        // first.
        if (getCalDAVOptions().getUseCalDAV())
        {
            Prop = new TElWebDAVProperty(this, "urn:ietf:params:xml:ns:caldav", "calendar-description",
            true, false, false, false, false, false, true, true);
            addProperty(Prop);
            Prop = new TElWebDAVProperty(this, "urn:ietf:params:xml:ns:caldav", "calendar-timezone",
            true, false, false, false, false, false, true, true);
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "supported-calendar-data",
            true, true, true, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doSupportedCalendarDataReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav",
            "supported-calendar-component-set", true, true, true, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doSupportedCalendarComponentSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            // Same local name as the CardDAV max-resource-size above, but read through its own
            // CalDAV handler.
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "max-resource-size",
            true, true, false, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMaxCalResourceSizeReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "min-date-time",
            true, true, false, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMinDataTimeReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "max-date-time",
            true, true, false, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMaxDataTimeReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "max-instances",
            true, true, false, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMaxInstancesReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "max-attendees-per-instance",
            true, true, false, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doMaxAttendeesPerInstanceReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "calendar-home-set",
            true, true, true, false, true, false, false, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doCalendarHomeSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "supported-collation-set",
            true, true, true, false, false, false, true, false);
            Prop.setOnReadValue(new TSBWebDAVPropertyReadValueEvent(this,
            "doCalSupportedCollationSetReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
            Prop = new TElWebDAVProperty(null, "urn:ietf:params:xml:ns:caldav", "calendar-data",
            true, true, true, false, false, false, false, false);
            // calendar-data uses the ReadEx event like address-data, so doCalendarDataReadValue
            // must take the extra TObject parameter before the TSBBoolean.
            Prop.setOnReadExValue(new TSBWebDAVPropertyReadExValueEvent(this,
            "doCalendarDataReadValue", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBString.class, TElXMLDOMElement.class, TObject.class, TSBBoolean.class }));
            Prop.setOnWriteValue(new TSBWebDAVPropertyWriteValueEvent(this,
            "doSuccessStubWriteValue", new Class [] { TObject.class, String.class, String.class,
            String.class, String.class, TSBBoolean.class }));
            Prop.setOnRemove(new TSBWebDAVPropertyRemoveEvent(this,
            "doSuccessStubRemove", new Class [] { TObject.class, String.class, String.class,
            String.class, TSBBoolean.class }));
            addProperty(Prop);
        }
    }

/**
 * WebDAV server on top of TElHTTPSServer. It runs either through the do* handlers, which send
 * headers, or through processHeaders/processBody, which leave sending to the caller. All request
 * state lives in fields.
 */

  /**
   * Entries use "extension=mime type" form, with the extension given without a dot.
   */
  protected final void setupStandardMimeTypes() {
      // setup standard mime types map

      FMIMETypesMap.add("txt=text/plain");
      FMIMETypesMap.add("html=text/html");
      FMIMETypesMap.add("rtf=text/rtf");
      FMIMETypesMap.add("xml=text/xml");
      FMIMETypesMap.add("pdf=application/pdf");
      FMIMETypesMap.add("zip=application/zip");
      FMIMETypesMap.add("png=image/png");
      FMIMETypesMap.add("jpg=image/jpeg");
      FMIMETypesMap.add("vcf=text/vcard");
      FMIMETypesMap.add("ics=text/calendar");
  }


  /**
   * Resets all per-request state, so one instance serves one request at a time. The license check,
   * adapter check and standard-property check run before any state changes, so a failure leaves
   * the previous request's fields untouched.
   */
  protected final void intProcessHeaders(TElHTTPServerRequestParams RequestInfo, boolean SendHeaders, TSBBoolean Accepted) {
	  TSBInteger StatusCode = new TSBInteger();
      TSBString ReasonPhrase = new TSBString();
      int i = 0;

      SBUtils.checkLicenseKey();
      if (!SBUtils.getLicense().contains(TSBLicenseType.ltWebDAVSrv))
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

      // processHeaders passes false, which makes sendResponseHeaders do nothing in that mode.
      FSendHeaders = SendHeaders;

      // check whether file system adapter is set
      if (FFSAdapter == null)
        throw new EElWebDAVServerError("FileSystemAdapter property is not set");

      // check whether all standard properties are set
      for(i = 1;i <= 10; ++i)
        if (getProperty("DAV:", SBWebDAVCommon.WebDAVStandardProperties[i - 1]) == null)
          throw new EElWebDAVServerError("Not all standard WebDAV property classes set");

      // create objects
      FCurrentRequest = RequestInfo;
      FCurrentResponse = new TElHTTPServerResponseParams();
      // The URL is decoded and reduced to its path once here, so all later handling works on the
      // plain path.
      FCurrentRequest.setURL(SBWebDAVCommon.urlExtractPath(SBEncoding.urlDecode(FCurrentRequest.getURL(), false)));

      // clear fields
      FCurrentResponse.setContentLength(0);
      FCurrentResponse.setUseChunkedTransfer(false);
      FData.setLength(0);
      FResponse.setLength(0);
    
      FSkipData = false;
      FPutStarted = false;
      TSBString emptyStr = new TSBString();
      TSBString.assign("").fpcDeepCopy(emptyStr);
      emptyStr.fpcDeepCopy(FPutURL);
      TSBBoolean.assign(false).fpcDeepCopy(FPutVCard);
      TSBBoolean.assign(false).fpcDeepCopy(FPutCal);

      FUploaded = 0;
      // -1 means no upload limit. The limit must be reset for every request because
      // intProcessBodyPart counts it down.
      FUploadLimit = -1;

      FRespXML = SBStrUtils.EmptyString;
      FCurrentFile = null;
      FCurrentLock = null;

      FRedirectToCalendar = false;
      FRedirectToAddressBook = false;

      // Each request's hash must start fresh, so it covers only that request's body.
      FCurrentHash.reset();

      // fire event (if assigned)
      TSBBoolean.assign(true).fpcDeepCopy(Accepted);
      // Defaults handed to OnBeforeRequest. A rejection that does not set a status code is
      // answered with 403.
      TSBInteger.assign(403).fpcDeepCopy(StatusCode);
      TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(ReasonPhrase);

      // Applies only when authentication is required and no Authorization header was sent.
      // FUsername is handed to releaseString so isAuthorized goes by what it leaves there, not by
      // a name kept from an earlier request.
      if (FCurrentRequest.getRequireAuth() && SBStrUtils.stringIsEmpty(FCurrentRequest.getAuthorization()))
      {
          String[] userHolder = new String[1];
          system.fpc_initialize_array_unicodestring(userHolder, 0);
          String[] userRef = userHolder;
          userRef[0] = FUsername;
          SBUtils.releaseString(userRef);
          FUsername = userRef[0];
      }


      // The handler may reject the request and replace the status code and reason phrase. A
      // rejected request's body is skipped.
      if (FOnBeforeRequest.method.code != null)
          FOnBeforeRequest.invoke(this, FCurrentRequest, Accepted, StatusCode, ReasonPhrase);

      if (TSBBoolean.not(Accepted))
      {
          // request not accepted:
          // 1. fire status code event
          doStatusCode(TSBInteger.assign(StatusCode));
          // 2. set status code & reason phrase
          FCurrentResponse.setReasonPhrase(TSBString.assign(ReasonPhrase));
          // 3. send response
          sendResponse();
          // 4. skip incoming data
          FSkipData = true;
      }
      else if (FOnRequest.method.code != null)
      {
          // let the user to process the incoming request
          if (FCurrentRequest.getContentLength() <= 0 && !FCurrentRequest.getChunked())
              FOnRequest.invoke(this, FCurrentRequest, FData);
      }

  }
  /**
   * Non-plain PUT bodies, including vCard and calendar PUTs, are buffered in FData for later
   * processing. A plain PUT after initProcessPutReq is streamed into FCurrentFile, capped by
   * FUploadLimit. Bytes past the limit are dropped, not rejected.
   */
  protected final void intProcessBodyPart(byte[] Buffer) {
      TSBInteger ErrCode = new TSBInteger();

      int ToWrite = 0;
      int Res = 0;

      if (FSkipData)
        return;

      // everything except a plain PUT is collected in memory
      if (!FPutStarted || TSBBoolean.and(FPutStarted, FPutVCard) || TSBBoolean.and(FPutStarted, FPutCal))
      {
        // write buffer in memory stream

        FData.write(Buffer, 0, Buffer != null ? Buffer.length : 0);
      }
      else
      {
        // determine number of bytes to write
        if (FUploadLimit != -1)
        {
          // A limit of 0 stops the upload and ignores every later chunk. For example, a limit of
          // 100 with 64-byte chunks writes 64 (36 left), then 36 (0 left), then skips the rest.
          if (FUploadLimit == 0)
          {
            FSkipData = true;
            return;
          }
          else
            ToWrite = (int)SBUtils.min(FUploadLimit, (Buffer != null ? Buffer.length : 0));

          FUploadLimit -= ToWrite;
        }
        else
          ToWrite = (Buffer != null ? Buffer.length : 0);

        Res = FFSAdapter.fileWrite(FCurrentFile, Buffer, 0, ToWrite , ErrCode);

        if (TSBInteger.equal(ErrCode, SBCustomFSAdapter.SB_VFS_ERROR_DISK_FULL))
        {
          // not enough space
          doStatusCode(507);
          // FRespXML becomes the response body sent later. FSkipData stops further writes for this
          // request.
          FRespXML = "<?xml version=\"1.0\"?><error xmlns=\"DAV:\"><quota-not-exceeded/></error>";

          FSkipData = true;
          return;
        }

        // A short write counts as a failure just like a nonzero error code. Either way the request
        // gets 500 and the remaining body is ignored.
        if (TSBInteger.not_equal(ErrCode, 0) || ToWrite != Res)
        {
          doStatusCode(500);

          FSkipData = true;
          return;
        }
        else
        {
          // update hash
          FCurrentHash.update(Buffer, 0 , ToWrite);
          // FUploaded and the hash cover only bytes actually written to the file, not bytes
          // received.
          FUploaded = FUploaded + ToWrite;
        }
      }

  }
  /**
   * FData is rewound so the OnRequest handler reads the collected body from the start.
   */
  protected final void intBodyReceived() {
      // restore position in the stream
      FData.setPosition(0);

      // fire event (if assigned)
      if (FOnRequest.method.code != null)
          FOnRequest.invoke(this, FCurrentRequest, FData);

      // Only requests with a body are processed here; bodiless ones are handled right after
      // headers or authorization. A failed upload, a rejected request or a missing user name skips
      // processing.
      if ((FCurrentRequest.getContentLength() > 0 || FCurrentRequest.getChunked()) && isAuthorized() && !FSkipData)
      {
          // process request
          processRequest();
          // send response
          sendResponse();
      }

  }

  /**
   * Suppressed in caller-driven mode, where the caller sends the headers.
   */
  protected final void sendResponseHeaders(TElHTTPServerRequestParams RequestParameters, TElHTTPServerResponseParams ResponseParameters) {
      if (FSendHeaders)
        FHTTPSServer.sendResponseHeaders(RequestParameters, ResponseParameters);

  }




  protected final void doRequestHeadersReceived(TObject Sender, TElHTTPServerRequestParams RequestInfo, TSBBoolean Accepted) {
    intProcessHeaders(RequestInfo, true, Accepted);
  }


  protected final void doAfterAuthorization(TObject Sender, TElHTTPServerRequestParams RequestInfo, TSBBoolean Accepted) {
      // For the two method ordinals checked here, initProcessPutReq must succeed before any body
      // arrives. On failure the response is sent at once and the body is ignored.
      if ((FCurrentRequest.getMethod().fpcOrdinal() == 6 || FCurrentRequest.getMethod().fpcOrdinal() == 1) && !initProcessPutReq())
      {
          // these methods need additional preparation, which failed:
          // send response

          sendResponse();
          FSkipData = true;
          // processPutReq, which closes the upload file and ends the lock's use, is not reached.
          releaseCurrentFileAndLock();
      }
      else
      {
          // if there is no body -> process the request
          if (FCurrentRequest.getContentLength() <= 0 && !FCurrentRequest.getChunked())
          {
              processRequest();
              sendResponse();
          }
      }
  }

  protected final void doData(TObject Sender, byte[] Buffer) {
    intProcessBodyPart(Buffer);
  }

  protected final void doRequestBodyReceived(TObject Sender, TElHTTPServerRequestParams RequestInfo) {
    intBodyReceived();
  }
  /**
   * The handler may replace the code; whatever it leaves is what the response carries.
   */
  protected final void doStatusCode(int StatusCode)
  {
	  TSBInteger TS = new TSBInteger();
      TSBInteger.assign(StatusCode).fpcDeepCopy(TS);
      if (FOnStatusCode.method.code != null)
          FOnStatusCode.invoke(this, TS, FCurrentRequest, FCurrentResponse);

      FCurrentResponse.setStatusCode(TSBInteger.assign(TS));
    }
  /**
   * Caller-driven mode: the server sends no headers itself. The response is collected through
   * processBody.
   */
  protected final void processHeaders(TElHTTPServerRequestParams RequestInfo, TSBBoolean Accepted) {
      // process headers first
      intProcessHeaders(RequestInfo, false, Accepted);

      if ((FCurrentRequest.getMethod().fpcOrdinal() == 6 || FCurrentRequest.getMethod().fpcOrdinal() == 1) && !initProcessPutReq())
      {
        // send response
        sendResponse();
        FSkipData = true;
        // processPutReq, which closes the upload file and ends the lock's use, is not reached.
        releaseCurrentFileAndLock();
      }
      else
        if (FCurrentRequest.getContentLength() <= 0 && !FCurrentRequest.getChunked())
        {
          // if there is no body -> process & send response
          processRequest();
          sendResponse();
        }

  }
  /**
   * ResponseInfo[0] receives a clone of FCurrentResponse. The stream is fed through
   * intProcessBodyPart in FSendBufferSize pieces, exactly as data events are.
   */
  protected final void processBody(TElHTTPServerResponseParams[] ResponseInfo, TElStream Strm) {
      byte[] Tmp = new byte[0];
      int Read = 0;

      // fill out response info
      ResponseInfo[0] = (TElHTTPServerResponseParams)FCurrentResponse.clone_2();


      // An empty stream reads nothing and never reaches intBodyReceived.
      if (Strm.getLength() > 0)
      {
        byte[][] tmpHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpHolder, 0);
        byte[][] tmpRef = tmpHolder;
        tmpRef[0] = Tmp;
        SBUtils.setLength(tmpRef, FSendBufferSize);
        Tmp = tmpRef[0];
        try
        {
            while (Strm.getLength() > Strm.getPosition())
            {
              Read = Strm.read(Tmp, 0, Tmp != null ? Tmp.length : 0);

              // reallocate the buffer, if not all bytes read
              if ((Tmp != null ? Tmp.length : 0) > Read)
              {
            	byte[][] readHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(readHolder, 0);
                byte[][] readRef = readHolder;
                readRef[0] = Tmp;
                SBUtils.setLength(readRef, Read);
                Tmp = readRef[0];
              }

              // process buffer, the same way as it's done in data event
              intProcessBodyPart(Tmp);
            }
        }
        finally
        {
            byte[][] releaseHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(releaseHolder, 0);
            byte[][] releaseRef = releaseHolder;
            releaseRef[0] = Tmp;
            SBUtils.releaseArray(releaseRef);
            Tmp = releaseRef[0];
        }

         // body processed
         intBodyReceived();
      }

    }

	public final int getPropertiesCount(){
		int result = 0;

		result = FPropList.getCount();

		return result;
	}
  /**
   * FUsername is set only when the handler accepts. A principal is looked up only with ACL enabled
   * and a backend present.
   */
  protected final void doOnGetUserPassword(TObject Sender, TElHTTPServerRequestParams ReqParams, TSBString Password, TSBBoolean Accept) {
    if (FOnGetUserPassword.method.code != null)
    {
    	FOnGetUserPassword.invoke(Sender, ReqParams, Password, Accept);

        if (TSBBoolean.assign(Accept))
        {
          FUsername = ReqParams.getUsername();

          if (getACLOptions().getUseACL() && getACLOptions().getPrincipalBackend() != null)
            FPrincipal = getACLOptions().getPrincipalBackend().findPrincipalByName(FUsername);
        }
    }
  }
  /**
   * Returns true only when the read-privileges handler ran. Otherwise Privileges is left
   * untouched.
   */
  protected final boolean doGetUserPrivileges(String URL, TSBInteger Privileges) {
	  boolean result = false;

      if (getACLOptions().getUseACL() && getACLOptions().getPrincipalBackend() != null && getACLOptions().getOnReadCurrentUserPrivileges().method.code != null)
        result = true;
      else
        result = false;

      if (result)
        getACLOptions().getOnReadCurrentUserPrivileges().invoke(this, URL, FPrincipal, Privileges);

      return result;

    }
  /**
   * With ACL on but no handler assigned, every privilege is reported as supported.
   */
  protected final boolean doGetSupportedPrivileges(String URL, TSBInteger Privileges) {
    	boolean result = false;

        if (getACLOptions().getUseACL() && getACLOptions().getPrincipalBackend() != null)
          result = true;
        else
          result = false;

        // if the supported privileges event is assigned - trigger it
        if (result)
          if (getACLOptions().getOnReadSupportedPrivileges().method.code != null)
            getACLOptions().getOnReadSupportedPrivileges().invoke(this, URL, FPrincipal, Privileges);
          else
            // by default all privileges are supported
            TSBInteger.assign(SBWebDAVServer.wdpAll).fpcDeepCopy(Privileges);

        return result;

      }
  /**
   * Language is always "en" unless the user handler changes it. An unlisted privilege leaves
   * Description as it came in.
   */
  protected final void doGetPrivilegeDescription(short Privilege, TSBString Description, TSBString Language) {
      TSBString.assign("en").fpcDeepCopy(Language);

      if (SBWebDAVServer.wdpWriteProps == Privilege)
        TSBString.assign("Write properties").fpcDeepCopy(Description);
      else if (SBWebDAVServer.wdpWriteContent == Privilege)
        TSBString.assign("Write resource content").fpcDeepCopy(Description);
      else if (SBWebDAVServer.wdpWriteACL == Privilege)
        TSBString.assign("Write ACL").fpcDeepCopy(Description);
      else if (SBWebDAVServer.wdpBind == Privilege)
        TSBString.assign("Bind").fpcDeepCopy(Description);
      else if (SBWebDAVServer.wdpUnbind == Privilege)
        TSBString.assign("Unbind").fpcDeepCopy(Description);
      else if (SBWebDAVServer.wdpReadACL == Privilege)
        TSBString.assign("Read ACL").fpcDeepCopy(Description);
      else if (SBWebDAVServer.wdpReadCurrUserPrivilegeSet == Privilege)
        TSBString.assign("Read current user privilege set property").fpcDeepCopy(Description);
      else if (SBWebDAVServer.wdpUnlock == Privilege)
        TSBString.assign("Unlock resource").fpcDeepCopy(Description);
      else if (SBWebDAVServer.wdpRead == Privilege)
        TSBString.assign("Read any object").fpcDeepCopy(Description);
      else if (SBWebDAVServer.wdpWrite == Privilege)
        TSBString.assign("Write any object").fpcDeepCopy(Description);
      else if (SBWebDAVServer.wdpAll == Privilege)
        TSBString.assign("Any operation").fpcDeepCopy(Description);

      // fire user event
      if (getACLOptions().getOnGetPrivilegeDescription().method.code != null)
        getACLOptions().getOnGetPrivilegeDescription().invoke(this, Privilege, Description, Language);

    }

  /**
   * A null abstract-privileges list yields false.
   */
  protected final boolean isPrivilegeAbstract(short Privilege) {
	  boolean result = false;
      int i = 0;

      result = false;

      for(i = 0;i <= (getACLOptions().FAbstractPrivileges != null ? getACLOptions().FAbstractPrivileges.length : 0) - 1; ++i)
        if (getACLOptions().FAbstractPrivileges[i] == Privilege)
        {
          result = true;
          break;
        }

      return result;

    }

  protected final void reportNeedPrivileges(String URL, short Privilege) {
	  String[] xmlHolder = new String[1];
      system.fpc_initialize_array_unicodestring(xmlHolder, 0);
      String[] xmlRef = xmlHolder;
      xmlRef[0] = FRespXML;
      String[] pieces = new String[5];
      system.fpc_initialize_array_unicodestring(pieces, 0);
      String[] piecesRef = pieces;
      String[] piecesAlias = piecesRef;
      piecesAlias[0] = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:need-privileges><D:resource><D:href>";
      // escape XML markup characters in the href text
      piecesAlias[1] = URL == null ? null : URL.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      piecesAlias[2] = "</D:href><D:privilege><D:";
      // The privilege name becomes a DAV: element name, so it goes in unescaped.
      piecesAlias[3] = SBWebDAVServer.privilegeToStr(Privilege);
      piecesAlias[4] = "/></D:privilege></D:resource></D:need-privileges></D:error>";
      system.fpc_unicodestr_concat_multi( xmlRef, piecesRef);
      FRespXML = xmlRef[0];
      doStatusCode(403);

    }

  /**
   * URLs and Privileges are paired by index, so Privileges needs at least as many entries as URLs.
   * Null URLs still produce a valid error with an empty need-privileges element.
   */
  protected final void reportNeedPrivileges(String[] URLs, short[] Privileges) {
      FRespXML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:error xmlns:D=\"DAV:\"><D:need-privileges>";

	  for(int i1 = 0,i_p1 = URLs != null ? URLs.length - 1 : -1; i1 <= i_p1; i1++)
      {
    	int i = i1;

        {
        	String[] xmlHolder = new String[1];
            system.fpc_initialize_array_unicodestring(xmlHolder, 0);
            String[] xmlRef = xmlHolder;
            xmlRef[0] = FRespXML;
            String[] pieces = new String[6];
            system.fpc_initialize_array_unicodestring(pieces, 0);
            String[] piecesRef = pieces;
            String[] piecesAlias = piecesRef;
            piecesAlias[0] = FRespXML;
            piecesAlias[1] = "<D:resource><D:href>";
            // escape XML markup characters in the href text
            piecesAlias[2] = URLs[i] == null ? null : URLs[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            piecesAlias[3] = "</D:href><D:privilege><D:";
            piecesAlias[4] = SBWebDAVServer.privilegeToStr(Privileges[i]);
            piecesAlias[5] = "/></D:privilege></D:resource>";
            system.fpc_unicodestr_concat_multi( xmlRef, piecesRef);
            FRespXML = xmlRef[0];
        }
      }

      {
    	  String[] xmlHolder = new String[1];
          system.fpc_initialize_array_unicodestring(xmlHolder, 0);
          String[] xmlRef = xmlHolder;
          xmlRef[0] = FRespXML;
          system.fpc_unicodestr_concat(xmlRef, FRespXML, "</D:need-privileges></D:error>");
          FRespXML = xmlRef[0];
      }

      doStatusCode(403);

    }
  /**
   * Joins the first n entries of Dirs with "/", adding a leading and a trailing slash. Dirs
   * {"a","b","c"} with n=2 gives "/a/b/", and n=0 gives "/". n must not exceed Dirs.length.
   */
  protected final String currentPath(String[] Dirs,int n) {
	  String result = "";
      int i = 0;

      result = SBStrUtils.EmptyString;

      for(int i1 = 0,i_p1 = n - 1; i1 <= i_p1; i1++)
      {
    	i = i1;

    	{
    		String[] resultHolder = new String[1];
    	    system.fpc_initialize_array_unicodestring(resultHolder, 0);
    	    String[] resultRef = resultHolder;
    	    resultRef[0] = result;
    	    String[] pieces = new String[3];
    	    system.fpc_initialize_array_unicodestring(pieces, 0);
    	    String[] piecesRef = pieces;
    	    String[] piecesAlias = piecesRef;
    	    piecesAlias[0] = result;
    	    piecesAlias[1] = "/";
    	    piecesAlias[2] = Dirs[i];
    	    system.fpc_unicodestr_concat_multi( resultRef, piecesRef);
    	    result = resultRef[0];
    	}
      }

      {
    	  String[] resultHolder = new String[1];
    	  system.fpc_initialize_array_unicodestring(resultHolder, 0);
    	  String[] resultRef = resultHolder;
    	  resultRef[0] = result;
    	  system.fpc_unicodestr_concat(resultRef, result, "/");
    	  result = resultRef[0];
      }
      return result;

    }
  /**
   * Grants access when authentication is not required, or when a user name was accepted by
   * doOnGetUserPassword.
   */
  protected final boolean isAuthorized() {
	  boolean result = false;

      if (FCurrentRequest.getRequireAuth())
        if ((FUsername == null ? 0 : FUsername.length()) > 0)
        {
          result = true;
          return result;
        }
      if (FCurrentRequest.getRequireAuth())
        result = false;
      else
        result = true;

      return result;

    }
  public final boolean getActive(){
	  boolean result = false;

      result = FHTTPSServer.getActive();

      return result;
  }
  public final boolean getSSLMode(){
	  boolean result = false;

      result = FHTTPSServer.getSSLMode();

      return result;
  }
  public final void setSSLMode(boolean Value){

      FHTTPSServer.setSSLMode(Value);
  }
  public final short getSSLVersions(){
	  short result = 0;

      result = FHTTPSServer.getSSLVersions();

      return result;
  }
  public final void setSSLVersions(short Value){

      FHTTPSServer.setSSLVersions(Value);
  }

/**
 * Wraps one TElHTTPSServer: the SSL, certificate and session settings below are stored on that
 * server, and this class adds WebDAV state such as properties, MIME types, locks and transfer
 * buffers.
 */

    /**
     * Client authentication, authentication level and forced chain are protected here and read
     * from or written to the HTTPS server directly, so no copy is kept in this class.
     */
    protected final boolean getClientAuthentication()
    {
        boolean result = false;
        result = FHTTPSServer.getSSLClientAuthentication();
        
        return result;
    }

    protected final void setClientAuthentication(boolean Value)
    {
        FHTTPSServer.setSSLClientAuthentication(Value);
    }

    public final void setCertStorage(TElCustomCertStorage Value)
    {
        FHTTPSServer.setCertStorage( Value);
    }

    public final void setSSLSessionPool(TElSessionPool Value)
    {
        FHTTPSServer.setSSLSessionPool(Value);
    }

    public final void setClientCertStorage(TElCustomCertStorage Value)
    {
        FHTTPSServer.setClientCertStorage(Value);
    }

    protected final TSBAuthenticationLevel getAuthenticationLevel()
    {
        TSBAuthenticationLevel result = TSBAuthenticationLevel.alRequestCert;
        result = FHTTPSServer.getSSLAuthenticationLevel();
        
        return result;
    }

    public final TElCustomCertStorage getCertStorage()
    {
        TElCustomCertStorage result = null;
        result = FHTTPSServer.getCertStorage();
        return result;
    }

    public final TElCustomCertStorage getClientCertStorage()
    {
        TElCustomCertStorage result = null;
        result = FHTTPSServer.getClientCertStorage();
        return result;
    }

    protected final boolean getForceCertificateChain()
    {
        boolean result = false;
        result = FHTTPSServer.getSSLForceCertificateChain();
        
        return result;
    }

    public final TElSRPCredentialStore getSSLSRPCredentialStore() 
    {
        TElSRPCredentialStore result = null;
        result = FHTTPSServer.getSRPCredentialStore();
        return result;    
    }
    
    public final TElServerSSLExtensions getSSLExtensions()
    {
        TElServerSSLExtensions result = null;
        result = FHTTPSServer.getSSLExtensions();
        
        return result;
    }

    public final TElCustomSSLExtensions getSSLPeerExtensions()
    {
        TElCustomSSLExtensions result = null;
        result = FHTTPSServer.getSSLPeerExtensions();
        return result;
    }

    public final TElSessionPool getSSLSessionPool()
    {
        TElSessionPool result = null;
        result = FHTTPSServer.getSSLSessionPool();
        return result;
    }

    protected final void setAuthenticationLevel(TSBAuthenticationLevel Value)
    {
        FHTTPSServer.setSSLAuthenticationLevel(Value);
    }

    protected final void setForceCertificateChain(boolean Value)
    {
        FHTTPSServer.setSSLForceCertificateChain(Value);
    }

    public final void setSSLSRPCredentialStore(TElSRPCredentialStore Value)
    {
        FHTTPSServer.setSRPCredentialStore(Value);
    }
    
    /**
     * Only the reference is stored. Destroy never frees the adapter, so the caller keeps
     * ownership. Destroy does call it to close FCurrentFile, so it must still be alive then.
     */
    public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
    {
        FFSAdapter = Value;
    }

    /**
     * Only the reference is stored, and Destroy never frees the lock list, so the caller keeps
     * ownership.
     */
    public final void setGlobalLockList(TElWebDAVCustomLockList Value)
    {
        FGlobalLockList = Value;
    }

    /**
     * Idx must be in 0..count-1 of the property list. The returned property stays owned by this
     * server and is freed in Destroy, so callers must not free it or use it after Destroy.
     */
    public final TElWebDAVProperty getPropertyByIndex(int Idx)
    {
        TElWebDAVProperty result = null;
        result = (TElWebDAVProperty)FPropList.getItem(Idx);
        return result;    
    }

    /**
     * All exceptions from construction, checked or not, leave through rethrow, so the constructor
     * needs no throws clause.
     */
    public TElWebDAVServer()
    {
        try {
            FSendHeaders = true;

            FUsername = SBStrUtils.EmptyString;
            FRandom = new TElRandom();
            FData = new TElMemoryStream();
            FResponse = new TElMemoryStream();
            FPropList = new ArrayList();
            FHTTPSServer = new TElHTTPSServer();
            // Set before any handler is bound, so the HTTPS server is fully configured before the
            // first event can reach this object.
            FHTTPSServer.setSendForbiddenAuto( false );
            FNSMap = new TElWebDAVNamespacePrefixMap( false );
            FMIMETypesMap = new TElStringList();
            FCurrentHash = new TElHashFunction(28932, null);
            // 1024 * 1024 = 1,048,576 bytes.
            FSendBufferSize = 1024 * 1024;
            // This value is larger than the int maximum of 2,147,483,647, so the field is a long
            // and the literal needs the L suffix.
            FDefaultLockTimeout = 4100000000L;
            FAllowInfinity = false;
            // By default only shared locks are published, not exclusive ones.
            FPublishExclusiveLocks = false;
            FPublishSharedLocks = true;
            FResponseContentType = "application/xml";
            FMSCompatible = true;
            FServerName = "Example WebDAV Server";
            // HTTPS server events are bound to this object's handlers by method name and parameter types
            FHTTPSServer.setOnRequestHeadersReceived(new TSBHTTPRequestHeadersEvent(this, "doRequestHeadersReceived",
                    new Class[] { TObject.class, TElHTTPServerRequestParams.class, TSBBoolean.class }));
            FHTTPSServer.setOnAfterAuthorization(new  TSBHTTPAfterAuthorizationEvent(this, "doAfterAuthorization",
                    new Class[] { TObject.class, TElHTTPServerRequestParams.class, TSBBoolean.class }));
            FHTTPSServer.setOnData(new  TSBDataEvent(this, "doData",
                    new Class[] { TObject.class, byte[].class }));
            FHTTPSServer.setOnRequestBodyReceived(new TSBHTTPRequestBodyEvent(this, "doRequestBodyReceived",
                    new Class[] { TObject.class, TElHTTPServerRequestParams.class }));
            FHTTPSServer.setOnSend(new TSBSendEvent(this, "doSend",
                    new Class[] { TObject.class, byte[].class }));
            FHTTPSServer.setOnReceive(new  TSBReceiveEvent(this, "doReceive",
                    new Class[] { TObject.class, byte[].class, int.class, TSBInteger.class }));
            FHTTPSServer.setOnOpenConnection( new TSBOpenConnectionEvent(this, "doOpenConnection",
                    new Class[] { TObject.class }));
            FHTTPSServer.setOnCertificateValidate( new TSBCertificateValidateEvent(this, "doCertificateValidate",
                    new Class[] { TObject.class, TElX509Certificate.class, TSBBoolean.class }));
            FHTTPSServer.setOnCiphersNegotiated( new  TNotifyEvent(this, "doCiphersNegotiated",
                    new Class[] { TObject.class }));
            FHTTPSServer.setOnSSLError( new  TSBErrorEvent(this, "doSSLError",
                    new Class[] { TObject.class, int.class, boolean.class, boolean.class }));
            FHTTPSServer.setOnExtensionsReceived( new TSBExtensionsReceivedEvent(this, "doExtensionsReceived",
                    new Class[] { TObject.class }));
            FHTTPSServer.setOnExtensionsPrepared( new TSBExtensionsPreparedEvent(this, "doExtensionsPrepared",
                    new Class[] { TObject.class }));
            FHTTPSServer.setOnKeyNeeded( new TSBServerKeyNeededEvent(this, "doKeyNeeded",
                    new Class[] { TObject.class, String.class }));
            FHTTPSServer.setOnCloseConnection( new TSBCloseConnectionEvent(this, "doCloseConnection",
                    new Class[] { TObject.class, TSBCloseReason.class }));
            FHTTPSServer.setOnRenegotiationStart( new TSBRenegotiationStartEvent(this, "doRenegotiationStart",
                    new Class[] { TObject.class, boolean.class, TSBBoolean.class }));
            FHTTPSServer.setOnCertificateURLs( new TSBCertificateURLsEvent(this, "doCertificateURLs",
                    new Class[] { TObject.class, TElClientCertURLsSSLExtension.class, TElMemoryCertStorage.class }));
            FHTTPSServer.setOnGetSrpDb( new TSBServerSrpDbNeededEvent(this, "doGetSrpDb",
                    new Class[] { TObject.class, String.class, byte[].class, byte[].class, byte[].class, byte[].class }));
            FHTTPSServer.setOnGetUserPassword( new TSBOnGetUserPasswordEvent(this, "doOnGetUserPassword",
                    new Class[] { TObject.class, TElHTTPServerRequestParams.class, TSBString.class, TSBBoolean.class }));
            // SSL is off by default. It is switched off after the handlers are bound, so turning
            // it on later needs no rebinding.
            FHTTPSServer.setSSLMode( false);
            FACLOptions = new TElWebDAVACLOptions();
            FCardDAVOptions = new TElCardDAVOptions();
            FCalDAVOptions = new TElCalDAVOptions();
            FUseWellKnownURIs = true;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public void Destroy()
    {
        TElWebDAVProperty Prop = null;
        int i;

        // freeAndNil and releaseString take the reference in a one-element array and clear it there
        Object[] os = new Object[] { FHTTPSServer };
        // The HTTPS server, whose events call back into this object's handlers, is freed before
        // the streams, maps and options those handlers may use.
        SBUtils.freeAndNil(os);
        FHTTPSServer = (TElHTTPSServer) os[0];
        os = new Object[] { FRandom };
        SBUtils.freeAndNil(os);
        FRandom = (TElRandom) os[0];
        os = new Object[] { FData };
        SBUtils.freeAndNil(os);
        FData = (TElMemoryStream) os[0];
        os = new Object[] { FResponse };
        SBUtils.freeAndNil(os);
        FResponse = (TElMemoryStream) os[0];
        os = new Object[] { FNSMap };
        SBUtils.freeAndNil(os);
        FNSMap = (TElWebDAVNamespacePrefixMap) os[0];
        os = new Object[] { FMIMETypesMap };
        SBUtils.freeAndNil(os);
        FMIMETypesMap = (TElStringList) os[0];
        os = new Object[] { FCurrentHash };
        SBUtils.freeAndNil(os);
        FCurrentHash = (TElHashFunction) os[0];

        // The strings are released in the same one-element-array way as the objects above, and
        // each field takes back whatever the call leaves in the array.
        String[] ss = new String[] { FUsername };
        SBUtils.releaseString(ss);
        FUsername = ss[0];
        ss = new String[] { FResponseContentType };
        SBUtils.releaseString(ss);
        FResponseContentType = ss[0];
        ss = new String[] { FServerName };
        SBUtils.releaseString(ss);
        FServerName = ss[0];
        ss = new String[] { FRespXML };
        SBUtils.releaseString(ss);
        FRespXML = ss[0];
        os = new Object[] { FACLOptions };
        SBUtils.freeAndNil(os);
        FACLOptions = (TElWebDAVACLOptions) os[0];
        os = new Object[] { FCardDAVOptions };
        SBUtils.freeAndNil(os);
        FCardDAVOptions = (TElCardDAVOptions) os[0];
        os = new Object[] { FCalDAVOptions };
        SBUtils.freeAndNil(os);
        FCalDAVOptions = (TElCalDAVOptions) os[0];

        // Every property in the list is owned by this server, so each one is freed before the list
        // itself. Clearing the local Prop does not remove the entry from the list. The list is
        // dropped as a whole right after.
        for (i = 0; i <= FPropList.getCount() - 1; i++)
        {
            Prop = (TElWebDAVProperty)FPropList.getItem(i);
            os = new Object[] { Prop };
            SBUtils.freeAndNil(os);
            Prop = (TElWebDAVProperty) os[0];
        }
        os = new Object[] { FPropList };
        SBUtils.freeAndNil(os);
        FPropList = (ArrayList) os[0];

        // A non-null FCurrentFile is a file still held open. It is closed through FFSAdapter after
        // the other fields are freed, so the adapter must not be null whenever a file is open.
        if (FCurrentFile != null) {
          FFSAdapter.fileClose(FCurrentFile);
        }

        // The base destructor runs last, after every field of this class has been released.
        super.Destroy();
    }


	/**
	 * The standard properties and MIME types are set up before the HTTPS server opens, so they are
	 * already in place when the first request arrives.
	 */
	public final void open()
    {
        setupStandardProperties();
        setupStandardMimeTypes();
        FHTTPSServer.open();
    }

    /**
     * Passes the call straight to the HTTPS server. It receives the incoming data and fires the
     * events bound in the constructor.
     */
    public final void dataAvailable()
    {
        FHTTPSServer.dataAvailable();
    }

    /**
     * Only the HTTPS server is closed. Buffers, properties and an open FCurrentFile stay as they
     * are until Destroy.
     */
    public final void close(boolean Silent)
    {
        FHTTPSServer.close(Silent);
    }

/**
 * WebDAV server on top of an HTTPS server. It creates collections, address books and calendars,
 * and stores vCards through a file system adapter, describing each resource with registered
 * properties.
 */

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
						throw new EElWebDAVClientError(SBStrUtils.format("File system error: %s", args), SBWebDAVCommon.SB_WEBDAV_ERROR_FILESYSTEM);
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
						throw new EElWebDAVClientError(SBStrUtils.format("File system error: %s", args), SBWebDAVCommon.SB_WEBDAV_ERROR_FILESYSTEM);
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
					if (((Dirs != null ? Dirs.length : 0) - 1 == i) && ((TSBWebDAVSetAsAddressBookEvent) (getCardDAVOptions().getOnSetAsAddressBook())).method.code != null) {
						((TSBWebDAVSetAsAddressBookEvent) (getCardDAVOptions().getOnSetAsAddressBook())).invoke(this, SBWebDAVCommon.urlAddPostfixSlash(CurrPath), Owner, isPrincipal);
						// The handler reports success through isPrincipal. If it leaves the flag
						// false, the directories made in this call stay on disk and the method
						// throws.
						if (TSBBoolean.not(isPrincipal)) {
							throw new EElWebDAVError("Internal error", SBWebDAVCommon.SB_WEBDAV_ERROR_INTERNAL);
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
						throw new EElWebDAVClientError(SBStrUtils.format("File system error: %s", args), SBWebDAVCommon.SB_WEBDAV_ERROR_FILESYSTEM);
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
					if (((Dirs != null ? Dirs.length : 0) - 1 == i) && ((TSBWebDAVSetAsCalendarEvent) (getCalDAVOptions().getOnSetAsCalendar())).method.code != null) {
						((TSBWebDAVSetAsCalendarEvent) (getCalDAVOptions().getOnSetAsCalendar())).invoke(this, SBWebDAVCommon.urlAddPostfixSlash(CurrPath), Owner, isPrincipal);
						// The handler reports success through isPrincipal. If it leaves the flag
						// false, the directories made in this call stay on disk and the method
						// throws.
						if (TSBBoolean.not(isPrincipal)) {
							throw new EElWebDAVError("Internal error", SBWebDAVCommon.SB_WEBDAV_ERROR_INTERNAL);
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
		Ref = new TElVFSOutputFileHandle();
		//check if CardDAV is ON
		if (!getCardDAVOptions().getUseCardDAV()) {
			throw new EElWebDAVError("Internal error", SBWebDAVCommon.SB_WEBDAV_ERROR_INTERNAL);
		}
		Exists = resourceExists(URL, IsPrincipal);
		if (Exists) {
			// An existing resource may be overwritten only if it is neither a principal nor of
			// resource type ordinal 2.
			boolean protectedType = resourceType(URL).fpcOrdinal() == 2;
			if (TSBBoolean.or(IsPrincipal, protectedType)) {
				throw new EElWebDAVError("Resource already exists or is protected", SBWebDAVCommon.SB_WEBDAV_ERROR_RESOUCE_EXISTS_OR_PROTECTED);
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
			throw new EElWebDAVError("Resource already exists or is protected", SBWebDAVCommon.SB_WEBDAV_ERROR_RESOUCE_EXISTS_OR_PROTECTED);
		}
		//acquire an output stream from the vfs adapter; a card already there is emptied first
		Res = FFSAdapter.fileOpen(URL, 0x0016, TSBFileShareMode.ssmDenyWrite, Ref);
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
							throw new EElWebDAVClientError(SBStrUtils.format("File system error: %s", args), SBWebDAVCommon.SB_WEBDAV_ERROR_FILESYSTEM);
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
			throw new EElWebDAVClientError(SBStrUtils.format("File system error: %s", args), SBWebDAVCommon.SB_WEBDAV_ERROR_FILESYSTEM);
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
		FS = new TElFileStream(FileName, 0x0042 /* fmOpenReadWrite + fmShareDenyNone */);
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

	public TObject getTag() {
		TObject result;
		result = FTag;
		return result;
	}

	public void setTag(TObject Value) {
		FTag = Value;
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

	public void setOnGetSrpDb(TSBServerSrpDbNeededEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(FSRPDbNeeded);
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

	public void setSendBufferSize(int Value) {
		FSendBufferSize = Value;
	}

	/// Default lock timeout
	public long getDefaultLockTimeout() {
		long result;
		result = FDefaultLockTimeout;
		return result;
	}

	public void setDefaultLockTimeout(long Value) {
		FDefaultLockTimeout = Value;
	}

	/// determines whether infinity locks are allowed
	public boolean getAllowInfinity() {
		boolean result;
		result = FAllowInfinity;
		return result;
	}

	public void setAllowInfinity(boolean Value) {
		FAllowInfinity = Value;
	}

	/// determines whether exclusive locks of locked resources should be published
	public boolean getPublishExclusiveLocks() {
		boolean result;
		result = FPublishExclusiveLocks;
		return result;
	}

	public void setPublishExclusiveLocks(boolean Value) {
		FPublishExclusiveLocks = Value;
	}

	/// determines whether shared locks of locked resources should be published
	public boolean getPublishSharedLocks() {
		boolean result;
		result = FPublishSharedLocks;
		return result;
	}

	public void setPublishSharedLocks(boolean Value) {
		FPublishSharedLocks = Value;
	}

	/// Content of "Content-Type" header when a WebDAV response is returned
	public String getResponseContentType() {
		String result;
		result = FResponseContentType;
		return result;
	}

	public void setResponseContentType(String Value) {
		FResponseContentType = Value;
	}

	/// Set to true if you want the server to construct Microsoft-compatible responses
	public boolean getMicrosoftCompatible() {
		boolean result;
		result = FMSCompatible;
		return result;
	}

	public void setMicrosoftCompatible(boolean Value) {
		FMSCompatible = Value;
	}

	/// servername property exposed by the server
	public String getServerName() {
		String result;
		result = FServerName;
		return result;
	}

	public void setServerName(String Value) {
		FServerName = Value;
	}

	public boolean getUseWellKnownURIs() {
		boolean result;
		result = FUseWellKnownURIs;
		return result;
	}

	public void setUseWellKnownURIs(boolean Value) {
		FUseWellKnownURIs = Value;
	}

	public TSBWebDAVBeforeRequestEvent getOnBeforeRequest() {
		TSBWebDAVBeforeRequestEvent result = new TSBWebDAVBeforeRequestEvent();
		((FpcBaseProcVarType) FOnBeforeRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnBeforeRequest(TSBWebDAVBeforeRequestEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnBeforeRequest);
	}

	public TSBWebDAVRequestEvent getOnRequest() {
		TSBWebDAVRequestEvent result = new TSBWebDAVRequestEvent();
		((FpcBaseProcVarType) FOnRequest).fpcDeepCopy(result);
		return result;
	}

	public void setOnRequest(TSBWebDAVRequestEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnRequest);
	}

	public TSBWebDAVResponseEvent getOnResponse() {
		TSBWebDAVResponseEvent result = new TSBWebDAVResponseEvent();
		((FpcBaseProcVarType) FOnResponse).fpcDeepCopy(result);
		return result;
	}

	public void setOnResponse(TSBWebDAVResponseEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnResponse);
	}

	public TSBWebDAVStatusCodeEvent getOnStatusCode() {
		TSBWebDAVStatusCodeEvent result = new TSBWebDAVStatusCodeEvent();
		((FpcBaseProcVarType) FOnStatusCode).fpcDeepCopy(result);
		return result;
	}

	public void setOnStatusCode(TSBWebDAVStatusCodeEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnStatusCode);
	}

	public TSBWebDAVBeforeUploadEvent getOnBeforeUpload() {
		TSBWebDAVBeforeUploadEvent result = new TSBWebDAVBeforeUploadEvent();
		((FpcBaseProcVarType) FOnBeforeUpload).fpcDeepCopy(result);
		return result;
	}

	public void setOnBeforeUpload(TSBWebDAVBeforeUploadEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnBeforeUpload);
	}

/**
 * WebDAV server. Event handler values are copied to and from the stored
 * event references by the getter and setter accessors.
 */

  /**
   * Returns a copy rather than the stored holder, so changing the result does not alter the
   * handler the server keeps. A null FOnBeforeDownload throws NullPointerException at the copy
   * step.
   */
  public TSBWebDAVBeforeDownloadEvent getOnBeforeDownload() {
    // A fresh instance on every call, so two callers never share one result object.
    TSBWebDAVBeforeDownloadEvent result = new TSBWebDAVBeforeDownloadEvent();
    ((FpcBaseProcVarType)this.FOnBeforeDownload).fpcDeepCopy(result);
    return result;
  }

  /**
   * Copies newValue into the stored holder instead of keeping the caller's reference, so later
   * changes to newValue do not reach the server. A null newValue, or a null field, throws
   * NullPointerException.
   */
  public void setOnBeforeDownload(TSBWebDAVBeforeDownloadEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnBeforeDownload);
  }

  /**
   * Every remaining getter and setter follows the same copy-out and copy-in rules as the pair
   * above. Both the field and the argument must be non-null.
   */
  public TSBWebDAVTransferFinishedEvent getOnTransferFinished() {
    TSBWebDAVTransferFinishedEvent result = new TSBWebDAVTransferFinishedEvent();
    ((FpcBaseProcVarType)this.FOnTransferFinished).fpcDeepCopy(result);
    return result;
  }

  public void setOnTransferFinished(TSBWebDAVTransferFinishedEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnTransferFinished);
  }

  public TSBOnGetUserPasswordEvent getOnGetUserPassword() {
    TSBOnGetUserPasswordEvent result = new TSBOnGetUserPasswordEvent();
    ((FpcBaseProcVarType)this.FOnGetUserPassword).fpcDeepCopy(result);
    return result;
  }

  public void setOnGetUserPassword(TSBOnGetUserPasswordEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnGetUserPassword);
  }

  public TSBWebDAVQueryQuotaEvent getOnQueryQuota() {
    TSBWebDAVQueryQuotaEvent result = new TSBWebDAVQueryQuotaEvent();
    ((FpcBaseProcVarType)this.FOnQueryQuota).fpcDeepCopy(result);
    return result;
  }

  public void setOnQueryQuota(TSBWebDAVQueryQuotaEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnQueryQuota);
  }

  public TSBSendEvent getOnSend() {
    TSBSendEvent result = new TSBSendEvent();
    ((FpcBaseProcVarType)this.FOnSend).fpcDeepCopy(result);
    return result;
  }

  public void setOnSend(TSBSendEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnSend);
  }

  public TSBReceiveEvent getOnReceive() {
    TSBReceiveEvent result = new TSBReceiveEvent();
    ((FpcBaseProcVarType)this.FOnReceive).fpcDeepCopy(result);
    return result;
  }

  public void setOnReceive(TSBReceiveEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnReceive);
  }

  public TSBOpenConnectionEvent getOnOpenConnection() {
    TSBOpenConnectionEvent result = new TSBOpenConnectionEvent();
    ((FpcBaseProcVarType)this.FOnOpenConnection).fpcDeepCopy(result);
    return result;
  }

  public void setOnOpenConnection(TSBOpenConnectionEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnOpenConnection);
  }

  public TSBCertificateValidateEvent getOnCertificateValidate() {
    TSBCertificateValidateEvent result = new TSBCertificateValidateEvent();
    ((FpcBaseProcVarType)this.FOnCertificateValidate).fpcDeepCopy(result);
    return result;
  }

  public void setOnCertificateValidate(TSBCertificateValidateEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnCertificateValidate);
  }

  public TNotifyEvent getOnCiphersNegotiated() {
    TNotifyEvent result = new TNotifyEvent();
    ((FpcBaseProcVarType)this.FOnCiphersNegotiated).fpcDeepCopy(result);
    return result;
  }

  public void setOnCiphersNegotiated(TNotifyEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnCiphersNegotiated);
  }

  public TSBErrorEvent getOnSSLError() {
    TSBErrorEvent result = new TSBErrorEvent();
    ((FpcBaseProcVarType)this.FOnSSLError).fpcDeepCopy(result);
    return result;
  }

  public void setOnSSLError(TSBErrorEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnSSLError);
  }

  public TSBExtensionsReceivedEvent getOnExtensionsReceived() {
    TSBExtensionsReceivedEvent result = new TSBExtensionsReceivedEvent();
    ((FpcBaseProcVarType)this.FOnExtensionsReceived).fpcDeepCopy(result);
    return result;
  }

  public void setOnExtensionsReceived(TSBExtensionsReceivedEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnExtensionsReceived);
  }

  public TSBExtensionsPreparedEvent getOnExtensionsPrepared() {
    TSBExtensionsPreparedEvent result = new TSBExtensionsPreparedEvent();
    ((FpcBaseProcVarType)this.FOnExtensionsPrepared).fpcDeepCopy(result);
    return result;
  }

  public void setOnExtensionsPrepared(TSBExtensionsPreparedEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnExtensionsPrepared);
  }

  public TSBServerKeyNeededEvent getOnKeyNeeded() {
    TSBServerKeyNeededEvent result = new TSBServerKeyNeededEvent();
    ((FpcBaseProcVarType)this.FOnKeyNeeded).fpcDeepCopy(result);
    return result;
  }

  public void setOnKeyNeeded(TSBServerKeyNeededEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnKeyNeeded);
  }

  public TSBCloseConnectionEvent getOnCloseConnection() {
    TSBCloseConnectionEvent result = new TSBCloseConnectionEvent();
    ((FpcBaseProcVarType)this.FOnCloseConnection).fpcDeepCopy(result);
    return result;
  }

  public void setOnCloseConnection(TSBCloseConnectionEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnCloseConnection);
  }

  public TSBRenegotiationStartEvent getOnRenegotiationStart() {
    TSBRenegotiationStartEvent result = new TSBRenegotiationStartEvent();
    ((FpcBaseProcVarType)this.FOnRenegotiationStart).fpcDeepCopy(result);
    return result;
  }

  public void setOnRenegotiationStart(TSBRenegotiationStartEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnRenegotiationStart);
  }

  public TSBCertificateURLsEvent getOnCertificateURLs() {
    TSBCertificateURLsEvent result = new TSBCertificateURLsEvent();
    ((FpcBaseProcVarType)this.FOnCertificateURLs).fpcDeepCopy(result);
    return result;
  }

  public void setOnCertificateURLs(TSBCertificateURLsEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnCertificateURLs);
  }

  // Typed constant initialization hook; nothing to initialize here.

  // Rethrows any throwable without declaring it as checked.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at run time, so the original throwable, checked or
    // not, leaves unchanged. The method never returns normally; its RuntimeException return type
    // only lets callers write throw rethrow(e) so the compiler treats the branch as ending.
    throw (T) thrown;
  }
}
