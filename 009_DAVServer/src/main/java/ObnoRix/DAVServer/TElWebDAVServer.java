package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElVFSOutputFileHandle;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBFileType;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TElWebDAVNamespacePrefixMap;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.HTTPServer.TSBOnGetUserPasswordEvent;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationStartEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TSBCertificateURLsEvent;
import ObnoRix.SSLServer.TSBServerKeyNeededEvent;
import ObnoRix.SSLServer.TSBServerSrpDbNeededEvent;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVServer extends TSBBaseObject
{
	protected boolean FSendHeaders;
	protected TElCustomFileSystemAdapter FFSAdapter;

	protected TElHTTPSServer FHTTPSServer;

	protected TElWebDAVCustomLockList FGlobalLockList;
	protected TElRandom FRandom;
	protected TElWebDAVNamespacePrefixMap FNSMap;
	protected TElStringList FMIMETypesMap;
	protected java.lang.String FResponseContentType;
	protected boolean FMSCompatible;
	protected java.lang.String FServerName;


	protected TElHTTPServerRequestParams FCurrentRequest;
	protected TElHTTPServerResponseParams FCurrentResponse;


	protected TElWebDAVLock FCurrentLock;
	protected TObject FCurrentFile;


	protected TElHashFunction FCurrentHash;
	protected long FUploaded;
	protected long FUploadLimit;
	protected boolean FSkipData;
	protected boolean FPutStarted;
	protected TSBString FPutURL;
	protected TSBBoolean FPutVCard;
	protected TSBBoolean FPutCal;
	protected TElMemoryStream FData;
	protected TElMemoryStream FResponse;
	protected java.lang.String FRespXML;
	protected int FSendBufferSize;
	protected long FDefaultLockTimeout;
	protected boolean FAllowInfinity;
	protected ArrayList FPropList;
	protected boolean FPublishExclusiveLocks;
	protected boolean FPublishSharedLocks;
	protected TObject FTag;
	protected TSBWebDAVBeforeRequestEvent FOnBeforeRequest;
	protected TSBWebDAVRequestEvent FOnRequest;
	protected TSBWebDAVResponseEvent FOnResponse;
	protected TSBWebDAVStatusCodeEvent FOnStatusCode;
	protected TSBWebDAVBeforeUploadEvent FOnBeforeUpload;
	protected TSBWebDAVBeforeDownloadEvent FOnBeforeDownload;
	protected TSBWebDAVTransferFinishedEvent FOnTransferFinished;
	protected TSBOnGetUserPasswordEvent FOnGetUserPassword;
	protected TSBWebDAVQueryQuotaEvent FOnQueryQuota;

	protected TSBServerSrpDbNeededEvent FSRPDbNeeded;
	protected TSBSendEvent FOnSend;
	protected TSBReceiveEvent FOnReceive;
	protected TSBOpenConnectionEvent FOnOpenConnection;
	protected TNotifyEvent FOnCiphersNegotiated;
	protected TSBErrorEvent FOnSSLError;
	protected TSBCertificateValidateEvent FOnCertificateValidate;
	protected TSBExtensionsReceivedEvent FOnExtensionsReceived;
	protected TSBExtensionsPreparedEvent FOnExtensionsPrepared;
	protected TSBServerKeyNeededEvent FOnKeyNeeded;
	protected TSBRenegotiationStartEvent FOnRenegotiationStart;
	protected TSBCertificateURLsEvent FOnCertificateURLs;
	protected TSBCloseConnectionEvent FOnCloseConnection;


	protected java.lang.String FUsername;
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
		DW = (((((int) Buf[0]) & 0xFF) << 24) |  ((((int) Buf[1]) & 0xFF) << 16)) |  ((((int) Buf[2]) & 0xFF) << 8) |  (((int) Buf[3]) & 0xFF);
		W1 = (((((int) Buf[4]) & 0xFF) << 8) |  (((int) Buf[5]) & 0xFF)) & 0xFFFF;
		W2 = (((((int) Buf[6]) & 0xFF) << 8) |  (((int) Buf[7]) & 0xFF)) & 0xFFFF;
		W3 = (((((int) Buf[8]) & 0xFF) << 8) |  (((int) Buf[9]) & 0xFF)) & 0xFFFF;
		B1 = (short)(((int) Buf[10]) & 0xFF);
		B2 =  (short)(((int) Buf[11]) & 0xFF);
		B3 =  (short)(((int) Buf[12]) & 0xFF);
		B4 =  (short)(((int) Buf[13]) & 0xFF);
		B5 =  (short)(((int) Buf[14]) & 0xFF);
 		B6 =  (short)(((int) Buf[15]) & 0xFF);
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
		$SBWebDAVServer$$_fpc_nestedvars$1064 _fpcVarSel= new $SBWebDAVServer$$_fpc_nestedvars$1064();
		int i;
		// A header with no resources yields false.
		result = false;
		_fpcVarSel.Header = Header;
		_fpcVarSel.$self = this;
		result = false;
		for (i = 0; i<=_fpcVarSel.Header.getCount() - 1; i++)
		{
			result = $evaluateIfHeader$2764$subEvaluate(_fpcVarSel, _fpcVarSel.Header.getResourceByIndex(i));

			// Stops at the first resource that evaluates true or after the last one.
			if (!( !result &&_fpcVarSel.Header.getCount() - 1 >i))
				break;
		}
		return result;
	}

	// Checks the state conditions (lock tokens and entity tags) of one resource of an If header.
	public static final boolean $evaluateIfHeader$2764$subEvaluate($SBWebDAVServer$$_fpc_nestedvars$1064 ParentVars, TElWebDAVIfResource Resource)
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
				Lock = ParentVars.$self.FGlobalLockList.find(Resource.getStateByIndex(i).getValue());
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
				ParentVars.$self.doReadProperty(ParentVars.$self, ParentVars.Header.getURL(), "DAV:", "getetag", Value, null, Success);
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
				result = 104448;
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
			result = 104448;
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

	static
	{
		fpc_init_typed_consts_helper();
	}
}
