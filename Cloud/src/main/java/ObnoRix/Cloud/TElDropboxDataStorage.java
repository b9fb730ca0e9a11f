/*
 * Stores and retrieves objects in Dropbox through its version 1 REST endpoints. Each operation
 * builds a resource URL with composeResourceURL and fills a query list. It passes the list to
 * prepareHTTPRequest, which signs it with OAuth 1 HMAC-SHA1 unless the HTTP client is in OAuth2
 * bearer mode, and sends the request on the shared FHTTPClient. Replies land in the shared
 * FOutputStream unless a caller stream is given, so each reply must be consumed before the next
 * request is prepared. Outside embedded metadata mode, each object's secured metadata lives in a
 * separate file whose path follows FMetadataLocation, and writes, copies, renames, deletes and
 * listings keep that file in step.
 */
package ObnoRix.Cloud;
import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElJsonValue;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOAuth2Client;
import ObnoRix.Base.TElOAuth2Request;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBOAuth2GrantType;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPClient.TSBHTTPKeepAlivePolicy;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;

import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Holds three groups of state: authentication (the OAuth 1 token pair, the OAuth2 access token and
 * its expiry, and any pending TElOAuth2Client), the metadata settings, and the HTTP client. The
 * HTTP client is assigned from outside and Destroy does not free it. FOutputStream and FOAuth are
 * owned and freed here.
 */
public class TElDropboxDataStorage extends TElCustomDataStorage {

	/**
	 * Receives the body of every request that was prepared without an explicit output stream.
	 * prepareHTTPRequest clears it first, and callers rewind it before parsing.
	 */
	protected TElMemoryStream FOutputStream;
	/**
	 * Assigned through setHTTPClient; checkTransport rejects requests while it is null. Its OAuth2
	 * flag decides whether prepareHTTPRequest signs with OAuth 1.
	 */
	protected TElHTTPSClient FHTTPClient;
	/**
	 * Invoked by prepareHTTPRequest after the default OAuth fields are added and before the
	 * signature is computed. This happens only when OAuth2 is off and a query list is given.
	 */
	protected TSBDropboxBeforeRequestSigningEvent FOnBeforeRequestSigning;
	/**
	 * Read and written only through getRoot and setRoot; resource URLs here pass the literal root
	 * 'auto' instead.
	 */
	protected String FRoot;
	/**
	 * Sent URL-encoded as oauth_consumer_key, and used as the OAuth2 client ID.
	 */
	protected String FAppKey;
	/**
	 * First half of the HMAC-SHA1 key, joined to FAuthTokenSecret with '&', and also the OAuth2
	 * client secret.
	 */
	protected String FAppSecret;
	/**
	 * Holds the request token after startAuthorization and the access token after
	 * requestAccessToken. It is sent as oauth_token when non-empty, and getAuthorizationURL
	 * requires it.
	 */
	protected String FAuthToken;
	/**
	 * Second half of the HMAC key; while it is empty the key ends in a lone '&'.
	 */
	protected String FAuthTokenSecret;
	/**
	 * Picks the metadata path scheme by ordinal. 0 puts a file with FMetadataExtension next to the
	 * object, 1 uses a FMetadataDirName subfolder inside the object's folder, and 2 mirrors the
	 * tree under a top-level FMetadataDirName folder. Any other ordinal makes path building raise.
	 */
	protected TSBDropboxMetadataLocation FMetadataLocation;
	/**
	 * Only ordinal 0 maps to a name ('HMAC-SHA1'); any other value yields an empty name, which
	 * calculateOauthSignature rejects.
	 */
	protected TSBDropboxSignatureMethod FSignatureMethod;
	/**
	 * Bytes counted so far by the active proxy stream. createProxyStream resets it, so only one
	 * proxied transfer can be tracked at a time.
	 */
	protected long FProxyProcessed;
	/**
	 * Expected byte count of the active proxied transfer, or -1 when unknown. On download the
	 * first write replaces -1 with the reply's content length.
	 */
	protected long FProxyTotal;
	/**
	 * Copy of the progress callback belonging to the operation that created the current proxy
	 * stream.
	 */
	protected TSBDataStorageProgressFunc FProxyCurrProgressFunc;
	protected String FMetadataExtension; /*
										 * especially for metadata, which will be
										 * stored as a file
										 */
	protected String FMetadataDirName; /*
										 * especially for metadata, which will be
										 * stored as a separate folder inside
										 * parent's folder
										 */
	protected long FChunkedUploadThreshold;
	/**
	 * Size limit handed to each chunk's proxy stream; the default 4194304 is 4 × 1024 × 1024.
	 */
	protected long FChunkedUploadChunkSize;
	/**
	 * Added as a locale parameter by the public helpers when non-empty.
	 */
	protected String FDefaultLocale;
	/**
	 * When set, metadata files and metadata folders are taken out of listings, and metadata files
	 * are taken out of searches.
	 */
	protected boolean FHideMetadataObjects;
	/**
	 * When set together with a folder-based location (ordinal 1 or 2), dsList also lists the
	 * metadata folder so that objects can be flagged as secured.
	 */
	protected boolean FPickMetadataOnList;
	/**
	 * OAuth2 bearer value placed into the HTTP client's password. startAuthorization2 reuses it
	 * without a new flow while it has not expired.
	 */
	protected String FAccessToken;
	/**
	 * An empty date means no known expiry, which startAuthorization2 treats as still valid.
	 */
	protected Date FAccessTokenExpiresAt;
	/**
	 * Redirect target handed to the OAuth2 client by startAuthorization2.
	 */
	protected String FRedirectURL;
	/**
	 * Exists only between startAuthorization2 and completeAuthorization2 or cancelAuthorization2;
	 * completeAuthorization2 raises when it is null.
	 */
	protected TElOAuth2Client FOAuth;

	@Override
	protected boolean dsIsFeatureSupported(TSBDSDataStorageFeature Feat) {
		boolean result;

		result = false;
		int fpcOrdinal = Feat.fpcOrdinal();
		// Supported features are those with ordinals 0, 1 and 4..7
		if (fpcOrdinal == 0 || fpcOrdinal == 1 || (fpcOrdinal >= 4 && fpcOrdinal <= 7))
			result = true;

		return result;
	}

	@Override
	protected void dsRawWriteBlock(TElStream Stream, long Count, long Offset, byte[] SecMetadata, boolean OverwriteMetadata, long[] Written, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func) {
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		func .fpcDeepCopy(ProgressFunc);
		throw new EElDropboxDataStorageError(0x1F802, "Unsupported operation");
	}

	@Override
	protected void dsRawWriteObject(TElStream Stream, long Count, byte[] SecMetadata, TElCustomDataStorageObject Obj, TObject Data, TSBDataStorageProgressFunc func) {
		TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
		func .fpcDeepCopy(ProgressFunc);
		String ObjPath = "";
		String Locale = "";
		String ParentRev = "";
		String URL = "";
		String ContentType = "";
		String MDPath = "";
		String UploadID = "";
		TElDropboxObjectWriteParams Pars = null;
		TElStringList QueryPars = null;
		boolean UseChunkedUpload = false;
		boolean Overwrite = false;
		long StreamLen = 0;
		TElStream ProxyStream = null;
		TElStream ChunkProxyStream = null;
		int Status = 0;
		TElMemoryStream MDStream = null;
		long CurrOffset = 0;
		long ReportedChunkOffset = 0;
		Date Expires = null;
		ReportedChunkOffset = 0;
		Expires = null;
		// In embedded mode, secured metadata cannot be given here because storing it would need a
		// separate metadata file.
		if (FEmbeddedMetadataMode && (SecMetadata != null ? SecMetadata.length : 0) > 0)
			throw new EElDropboxDataStorageError(0x1F803, "An attempt to access external metadata objects was performed while in embedded metadata mode");

		// Marks the start of the write for the base class before any parameter check or request.
		dsStartOperation(TSBDataStorageOperation.dsoWrite);
		// A cast, not a test: a non-null Data of another type raises ClassCastException here.
		Pars = (TElDropboxObjectWriteParams) Data;
		if (Pars == null) {
			if (!(Obj instanceof TElDropboxDataStorageObject))
				throw new EElDropboxDataStorageError(0x1F806, "Bad parameters");

			ObjPath = ((TElDropboxDataStorageObject) Obj).getPath();
			Locale = ((TElDropboxDataStorageObject) Obj).getLocale();
			ParentRev = SBStrUtils.EmptyString;
			// FOverwrite comes from the base class and is the storage-wide default.
			Overwrite = FOverwrite;

		} else {
			ObjPath = Pars.getPath();
			Locale = Pars.getLocale();
			ParentRev = Pars.getParentRev();
			Overwrite = Pars.getOverwrite();
			ContentType = Pars.getContentType();

		}

		// Default content type
		if (SBStrUtils.stringIsEmpty(ContentType))
			ContentType = "binary/octet-stream";

		// tryGetStreamSize gives -1 when the size cannot be read, and that value forces chunked
		// mode below.
		StreamLen = SBDataStorageUtils.tryGetStreamSize(Stream);
		// The mode is chosen from the full stream size before Count trims it. With the default 150
		// MiB threshold, a 200 MiB stream written with Count = 1 MiB still goes through chunked
		// upload.
		if ((getChunkedUploadThreshold() <= StreamLen) || (StreamLen == -1)) // Use chunked mode
			UseChunkedUpload = true;
		else
			UseChunkedUpload = false;
		// Protected upload streams are refused only in chunked mode; below the threshold they go
		// out through a single PUT.
		if (UseChunkedUpload) {
			// Validate stream type
			if (Stream instanceof TElProtectedObjectUploadStream)
				throw new EElDropboxDataStorageError(0x1F802, "Cannot write protected objects in chunked mode.");

		}

		// Determine count limit for the stream
		if ((Count > 0) && (Count < StreamLen))
			StreamLen = Count;
		// Prepare a proxy stream for counting
		ProxyStream = createProxyStream(Stream, StreamLen, true, ProgressFunc);
		try {
			// do upload
			if (UseChunkedUpload) {
				// CurrOffset counts the bytes sent so far. UploadID stays empty until the first
				// chunk reply assigns one.
				CurrOffset = 0;
				// Each pass sends one chunk and expects the server to echo the new offset. For a
				// 10,000,000-byte stream with 4 MiB chunks, the offsets go 4194304, 8388608,
				// 10000000. A fourth PUT then reads nothing and breaks out before its reply is
				// parsed, which leaves the reported and local offsets equal for the commit.
				do {
					// The chunk endpoint takes no path, yet composeResourceURL still appends '/',
					// so this URL ends in 'chunked_upload/'.
					URL = composeResourceURL("https://api-content.dropbox.com/1/chunked_upload", SBStrUtils.EmptyString, SBStrUtils.EmptyString, null);
					QueryPars = new TElStringList();
					try {
						// The first chunk carries neither offset nor upload_id; later chunks send
						// both so that the server appends to the same session.
						if (CurrOffset > 0)
							QueryPars.add("offset=" + SBStrUtils.intToStr(CurrOffset));
						if (!SBStrUtils.stringIsEmpty(UploadID))
							QueryPars.add("upload_id=" + UploadID);
						// Signing runs on each pass, so every chunk gets a fresh timestamp and
						// nonce. The parameters move into the URL only after signing, because the
						// signature base uses the URL without its query.
						prepareHTTPRequest("PUT", URL, QueryPars, null, null);
						URL = appendQueryPars(URL, QueryPars);
						((TElHTTPParams) FHTTPClient.getRequestParameters()).setContentType(ContentType);
					} finally {
						Object[] ref = new Object[1];
						ref[0] = QueryPars;
						SBUtils.freeAndNil(ref);
						QueryPars = (TElStringList) ref[0];
					}

					// Built from ProxyStream, CurrOffset and the chunk size; its getTotalRead
					// later tells how many bytes this PUT consumed.
					ChunkProxyStream = new TElProxyStream(ProxyStream, CurrOffset, getChunkedUploadChunkSize(), true);
					try {
						Status = FHTTPClient.put(URL, ChunkProxyStream, false);
						// Any status other than 200 aborts the write before the commit is
						// attempted.
						if (Status != 200)
							throw new EElDropboxDataStorageError(0x1F805, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());

						// A chunk of zero bytes means the source is exhausted; breaking here skips
						// the parse of that last reply.
						if (((TElProxyStream) ChunkProxyStream).getTotalRead() != 0)
							CurrOffset += ((TElProxyStream) ChunkProxyStream).getTotalRead();
						else
							break;

					} finally {
						Object[] ref = new Object[1];
						ref[0] = ChunkProxyStream;
						SBUtils.freeAndNil(ref);
						ChunkProxyStream = (TElStream) ref[0];
						String[] urlRef = new String[1];
						urlRef[0] = URL;
						SBUtils.releaseString(urlRef);
						URL = urlRef[0];
					}
					// FOutputStream holds this chunk's JSON reply, because prepareHTTPRequest
					// cleared it before the PUT, so it is rewound before parsing.
					SBStreams.streamRewind(FOutputStream);
					{
						// The one-slot arrays carry the three outputs of processChunkedPutResponse
						// back into the local variables.
						TElMemoryStream stream = FOutputStream;
						String[] strRef = new String[1];
						system.fpc_initialize_array_unicodestring(strRef, 0);
						String[] strRefAlias = strRef;
						strRefAlias[0] = UploadID;
						long[] reportedOffsetRef = new long[1];
						reportedOffsetRef[0] = ReportedChunkOffset;
						Date[] expiresRef = new Date[1];
						expiresRef[0] = Expires;
						processChunkedPutResponse(stream, strRefAlias, reportedOffsetRef, expiresRef);
						UploadID = strRefAlias[0];
						ReportedChunkOffset = reportedOffsetRef[0];
						Expires = expiresRef[0];
					}
				} while (ReportedChunkOffset == CurrOffset);

				// Leaving the loop any way other than the zero-byte break means the server's
				// offset disagreed with the bytes sent.
				if (ReportedChunkOffset != CurrOffset)
					throw new EElDropboxDataStorageError(0x1F801, "Internal error");

				// Commit file upload
				URL = composeResourceURL("https://api-content.dropbox.com/1/commit_chunked_upload/", "auto", SBDropboxDataStorage.urlEncodePath(ObjPath), null);
				// The commit names the target path and repeats the locale, overwrite and
				// parent-revision options, together with the upload_id gathered in the loop.
				QueryPars = new TElStringList();
				try {
					if (!SBStrUtils.stringIsEmpty(Locale))
						QueryPars.add("locale=" + Locale);
					if (!Overwrite)
						QueryPars.add("overwrite=false");
					if (!SBStrUtils.stringIsEmpty(ParentRev))
						QueryPars.add("parent_rev=" + ParentRev);
					QueryPars.add("upload_id=" + UploadID);
					prepareHTTPRequest("POST", URL, QueryPars, null, null);
					// Here the signed parameters travel as a form body rather than in the URL.
					Status = FHTTPClient.postWebForm(URL, QueryPars, SBStrUtils.EmptyString, SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
				} finally {
					Object[] ref = new Object[1];
					ref[0] = QueryPars;
					SBUtils.freeAndNil(ref);
					QueryPars = (TElStringList) ref[0];
					String[] urlRef = new String[1];
					urlRef[0] = URL;
					SBUtils.releaseString(urlRef);
					URL = urlRef[0];
				}

				if (Status != 200)
					throw new EElDropboxDataStorageError(0x1F805, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());

			} else {
				// Non-chunked mode
				URL = composeResourceURL("https://api-content.dropbox.com/1/files_put/", "auto", SBDropboxDataStorage.urlEncodePath(ObjPath), null);
				// autorename=false is always sent; overwrite=false is sent only when overwriting
				// is off, and parent_rev only when a revision is known.
				QueryPars = new TElStringList();
				try {
					QueryPars.add("autorename=false");
					if (!SBStrUtils.stringIsEmpty(Locale))
						QueryPars.add("locale=" + Locale);
					if (!Overwrite)
						QueryPars.add("overwrite=false");
					if (!SBStrUtils.stringIsEmpty(ParentRev))
						QueryPars.add("parent_rev=" + ParentRev);
					prepareHTTPRequest("PUT", URL, QueryPars, null, null);
					URL = appendQueryPars(URL, QueryPars);
				} finally {
					Object[] ref = new Object[1];
					ref[0] = QueryPars;
					SBUtils.freeAndNil(ref);
					QueryPars = (TElStringList) ref[0];
				}
				((TElHTTPParams) FHTTPClient.getRequestParameters()).setContentType(ContentType);

				// Execute put
				Status = FHTTPClient.put(URL, ProxyStream, false);
				String[] urlRef = new String[1];
				urlRef[0] = URL;
				SBUtils.releaseString(urlRef);
				URL = urlRef[0];
				if (Status != 200)
					throw new EElDropboxDataStorageError(0x1F805, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());

			}
		} finally {
			// The proxy stream is freed whether the upload succeeded or threw.
			Object[] ref = new Object[1];
			ref[0] = ProxyStream;
			SBUtils.freeAndNil(ref);
			ProxyStream = (TElStream) ref[0];

		}
		// FOutputStream now holds the JSON of the last request: the files_put reply or the commit
		// reply, which describes the stored file.
		SBStreams.streamRewind(FOutputStream);
		// Obj is cast without a check, so a non-null Obj must be a TElDropboxDataStorageObject.
		if (Obj != null)
			((TElDropboxDataStorageObject) Obj).loadFromStream(FOutputStream);

		// Metadata is synchronised only after the data upload succeeds. Empty SecMetadata deletes
		// any old metadata file, ignoring errors; otherwise the bytes are PUT with overwrite=true.
		if (!FEmbeddedMetadataMode) {
			// With ordinal 0 locations, a path ending in '/' makes this raise after the data is
			// already stored.
			MDPath = constructMetadataPath(ObjPath);
			if ((SecMetadata != null ? SecMetadata.length : 0) <= 0)
				deleteDropboxObject(MDPath, true);
			else {
				URL = composeResourceURL("https://api-content.dropbox.com/1/files_put/", "auto", SBDropboxDataStorage.urlEncodePath(MDPath), null);
				QueryPars = new TElStringList();
				try {
					QueryPars.add("overwrite=true");
					prepareHTTPRequest("PUT", URL, QueryPars, null, null);
					URL = appendQueryPars(URL, QueryPars);
				} finally {
					Object[] ref = new Object[1];
					ref[0] = QueryPars;
					SBUtils.freeAndNil(ref);
					QueryPars = (TElStringList) ref[0];
				}

				// The metadata bytes are staged in a memory stream and rewound so the PUT sends
				// them from the start.
				MDStream = new TElMemoryStream();
				try {
					SBStreams.streamWrite(MDStream, SecMetadata);
					SBStreams.streamRewind(MDStream);
					Status = FHTTPClient.put(URL, MDStream, false);
				} finally {
					Object[] ref = new Object[1];
					ref[0] = MDStream;
					SBUtils.freeAndNil(ref);
					MDStream = (TElMemoryStream) ref[0];
					String[] urlRef = new String[1];
					urlRef[0] = URL;
					SBUtils.releaseString(urlRef);
					URL = urlRef[0];
				}
				if (Status != 200)
					throw new EElDropboxDataStorageError(0x1F805, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());

			}
		}
	}
 @Override
 protected void dsRawReadBlock(long Offset,long Size,TElStream Stream, long[] Read,
  TElCustomDataStorageObject Obj, TObject Data,
  TSBDataStorageProgressFunc func)
 {
  TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
  func.fpcDeepCopy(ProgressFunc);
  String URL;
  String Path;
  String Rev;
  String S;
  byte[] Buf = new byte[0];
  TElStringList QueryPars;
  TElDropboxObjectReadParams Pars;
  boolean ReportProgress;
  TElStream ProxyStream;
  int Status;
  int I;
  TElDropboxDataStorageObject WorkObj;
  TElStringList Headers;
  URL = "";
  Path = "";
  Rev = "";
  S = "";
  WorkObj = null;
  QueryPars = null;
  Pars = null;
  ProxyStream = null;
  Headers = null;
  Buf = SBUtils.emptyArray();
  // Cast without a check: only null or TElDropboxObjectReadParams is accepted.
  Pars = (TElDropboxObjectReadParams)Data;
  if (Pars == null)
  {
   if (Obj instanceof TElDropboxDataStorageObject)
   {
    Path = ((TElDropboxDataStorageObject)Obj).getPath();
    Rev = ((TElDropboxDataStorageObject)Obj).getRev();
    // Reads addressed through an object always report progress.
    ReportProgress = true;
   }
   else
   {
    throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
   }
  }
  else
  {
   Path = ((TElDropboxBaseParams)Pars).getPath();
   Rev = Pars.getRev();
   ReportProgress = Pars.getReportOperationProgress();
  }
  // Without progress the body goes straight into Stream, and no operation is started or finished
  // for the base class.
  if (!ReportProgress)
  {
   ProxyStream = Stream;
  }
  else
  {
   dsStartOperation(TSBDataStorageOperation.dsoRead);
   // Size is the expected total. When it is -1, handleProxyAfterWrite takes the reply's content
   // length instead.
   ProxyStream = createProxyStream(Stream,Size,false,ProgressFunc);
  }
  try
  {
   Headers = new TElStringList();
   QueryPars = new TElStringList();
   try
   {
    // Offset 100 with Size 50 gives 'bytes=100-149'; Offset -1 with Size 50 gives 'bytes=0-49';
    // Offset 100 with Size -1 gives 'bytes=100-'. When both are -1 no Range header is sent and the
    // whole object is fetched.
    if ((Offset!=-1)||(Size!=-1))
    {
     S = "bytes=";
     if (Offset==-1)
     {
      Offset = 0;
     }
     S+= SBStrUtils.intToStr(Offset) + "-";
     if (Size!=-1)
     {
      S+= SBStrUtils.intToStr((Offset+Size)-1);
     }
     Headers.add("Range:"+S);
    }
    URL = composeResourceURL("https://api-content.dropbox.com/1/files/","auto",SBDropboxDataStorage.urlEncodePath(Path),null);
    if (!SBStrUtils.stringIsEmpty(Rev))
    {
     QueryPars.add("rev="+Rev);
    }
    // The output is the proxy or Stream, so the body bypasses FOutputStream; the Range line
    // reaches the client as a custom header.
    prepareHTTPRequest("GET",URL,QueryPars,Headers,ProxyStream);
    URL = appendQueryPars(URL,QueryPars);
   }
   finally
   {
    Object[] os = new Object[] {QueryPars};
    SBUtils.freeAndNil(os);
    QueryPars = (TElStringList)os[0];
    Object[] os1 = new Object[] {Headers};
    SBUtils.freeAndNil(os1);
    Headers = (TElStringList)os1[0];
   }
   // The GET runs inside the outer try so that a proxy created here is freed even when the request
   // throws.
   Status = FHTTPClient.get(URL);
  }
  finally
  {
   String[] ss = new String[] {URL};
   SBUtils.releaseString(ss);
   URL = ss[0];
   // Only a proxy created here is freed; the caller's Stream is left alone.
   if (Stream!=ProxyStream)
   {
    Object[] os = new Object[] {ProxyStream};
    SBUtils.freeAndNil(os);
    ProxyStream = (TElStream)os[0];
   }
  }
  switch (Status)
  {
   // A full (200) and a partial (206) reply both count as success; any other status raises.
   case 200:
   case 206:
   {
    // An empty body never triggers the proxy's write callback, so a single (0, 0) progress report
    // is sent instead.
    if (FHTTPClient.getContentLength()==0)
    {
     if (ReportProgress)
     {
      reportProgress(ProgressFunc,TSBDataStorageOperation.dsoRead,0,0);
     }
    }
    // Read gets the total size of Stream, so it equals the bytes received only when Stream was
    // empty beforehand.
    Read[0] = SBStreams.streamSize(Stream);
    // Without a caller object, a temporary one parses the metadata header and is freed right
    // after.
    if (Obj == null)
    {
     WorkObj = new TElDropboxDataStorageObject(this);
    }
    else
    {
     WorkObj = (TElDropboxDataStorageObject)Obj;
    }
    try
    {
     // object metadata comes back in the x-dropbox-metadata response header
     for (I=0; I<= FHTTPClient.getResponseHeaders().getCount()-1; I++)
     {
      if (SBStrUtils.stringStartsWith(FHTTPClient.getResponseHeaders().getString(I),"x-dropbox-metadata: ",true))
      {
       // Position 21 (1-based) is the first character after the 20-character header prefix. The
       // rest of the header is turned into UTF-8 bytes and loaded into WorkObj.
       Buf = SBStrUtils.strToUTF8(SBStrUtils.stringSubstring(FHTTPClient.getResponseHeaders().getString(I),21));
       WorkObj.loadFromBuffer(Buf,0,Buf!=null?Buf.length:0);
       // Only the first matching header is used.
       break ;
      }
     }
    }
    finally
    {
     // WorkObj is freed only when it was created in this method.
     if (Obj != WorkObj)
     {
      Object[] os = new Object[] {WorkObj};
      SBUtils.freeAndNil(os);
      WorkObj = (TElDropboxDataStorageObject)os[0];
     }
    }
    if (ReportProgress)
    {
     dsFinishOperation(TSBDataStorageOperation.dsoRead);
    }
    break ;
   }
   default:
   {
    throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED,"HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
   }
  }
 }
 @Override
 protected void dsRawReadObject(TElStream Stream, TElCustomDataStorageObject Obj, TObject Data,
  TSBDataStorageProgressFunc func)
 {
  TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
  func.fpcDeepCopy(ProgressFunc);
  long Read;
  Read = 0;
  dsRawReadBlock(-1,-1,Stream,new long[]{Read},Obj,Data,ProgressFunc);
 }
 @Override
 protected TElCustomDataStorageObject dsRawCopyObject(TElCustomDataStorageObject Obj, TObject Data,
  /*const*/ byte[] SecMetadata, boolean PreserveMetadata,
  TSBDataStorageProgressFunc func)
 {
  TSBDropboxDataStorageDsRawCopyObjectVars nestedVars = new TSBDropboxDataStorageDsRawCopyObjectVars();
  TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
  func.fpcDeepCopy(ProgressFunc);
  String SourcePath;
  String DestPath;
  String CopyRef;
  String SourceMDPath;
  String DestMDPath;
  TElDropboxDataStorageObject o;
  TElDropboxObjectCopyParams Pars;
  boolean Succ;
  int I;
  SourcePath = "";
  DestPath = "";
  CopyRef = "";
  SourceMDPath = "";
  DestMDPath = "";
  o = null;
  Pars = null;
  if ((FEmbeddedMetadataMode)&&((SecMetadata!=null?SecMetadata.length:0)>0))
  {
   throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, "An attempt to access external metadata objects was performed while in embedded metadata mode");
  }
  dsStartOperation(TSBDataStorageOperation.dsoCopy);
  if (!(Data instanceof TElDropboxObjectCopyParams))
  {
   if (Obj instanceof TElDropboxDataStorageObject)
   {
    SourcePath = ((TElDropboxDataStorageObject)Obj).getPath();
    CopyRef = "";
    Succ = false;
    I = 0;
    // Probes candidate names with objectExists, one metadata request each: 'a.txt.copy', then
    // 'a.txt.copy.1', 'a.txt.copy.2' and so on, until a name is free.
    do
    {
     DestPath = getNextKeyName(nestedVars,SourcePath,I);
     if (!objectExists(DestPath))
     {
      Succ = true;
     }
     else
     {
      I++;
     }
    } while (!(Succ));
   }
   else
   {
    throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
   }
  }
  else
  {
   Pars = (TElDropboxObjectCopyParams)Data;
   SourcePath = ((TElDropboxBaseParams)Pars).getPath();
   DestPath = Pars.getDestPath();
   CopyRef = Pars.getCopyRef();
  }
  // An empty source path means the copy comes from a copy reference, which has no metadata file to
  // copy. Preserving metadata is therefore refused outside embedded mode.
  if ((SourcePath==null?0:SourcePath.length())==0&&(!FEmbeddedMetadataMode)&&(PreserveMetadata))
  {
   throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_CANT_PRESERVE_METADATA, "Cannot preserve metadata when copying object by reference");
  }
  o = new TElDropboxDataStorageObject(this);
  try
  {
   // On failure the new object is freed before the exception propagates, so no half-built object
   // reaches the caller.
   copyDropboxObject(SourcePath,DestPath,CopyRef,o,false);
  }
  catch (Exception ee)
  {
   Object[] os = new Object[] {o};
   SBUtils.freeAndNil(os);
   o = (TElDropboxDataStorageObject)os[0];
   throw ee;
  }
  if (!FEmbeddedMetadataMode)
  {
   DestMDPath = constructMetadataPath(DestPath);
   // Without preservation, the given SecMetadata is written for the copy, and an empty value
   // deletes any metadata file at the destination. With preservation, the source's metadata file
   // is copied and errors are ignored.
   if (!PreserveMetadata)
   {
    dsSetSecMetadata(SecMetadata,o,null);
   }
   else
   {
    SourceMDPath = constructMetadataPath(SourcePath);
    copyDropboxObject(SourceMDPath,DestMDPath,"",null,true);
   }
  }
  return o;
 }
 // Builds the candidate name for a copy: "<name>.copy", then "<name>.copy.<n>"
 public final static String getNextKeyName(TSBDropboxDataStorageDsRawCopyObjectVars parentVars, String OrigName, int NameIdx)
 {
  String result;
  result = "";
  // Index 0 gets no numeric suffix, so 'report.pdf' becomes 'report.pdf.copy'; index 2 gives
  // 'report.pdf.copy.2'.
  if (NameIdx!=0)
  {
   result = OrigName + ".copy."+SBStrUtils.intToStr(NameIdx);
  }
  else
  {
   result = OrigName + ".copy";
  }
  return result;
 }
 @Override
 protected boolean dsGetSecMetadata(TElCustomDataStorageObject Obj, TObject Data,byte[][] SecMetadata)
 {
  String MDPath;
  boolean result;
  TElDropboxObjectReadParams ReadPars;
  TElMemoryStream MDStream;
  boolean GetRes;
  TElDropboxDataStorageObject DObj;
  MDPath = "";
  ReadPars = null;
  MDStream = null;
  GetRes = false;
  DObj = null;
  result = false;
  if (FEmbeddedMetadataMode)
  {
   throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, "An attempt to access external metadata objects was performed while in embedded metadata mode");
  }
  GetRes = false;
  if (!(Obj instanceof TElDropboxDataStorageObject))
  {
   if (Data instanceof TElDropboxBaseParams)
   {
    // An empty path yields true while SecMetadata[0] is left as it was.
    if ((((TElDropboxBaseParams)Data).getPath()==null?0:((TElDropboxBaseParams)Data).getPath().length())==0)
    {
     result = true;
    }
    else
    {
     MDPath = constructMetadataPath(((TElDropboxBaseParams)Data).getPath());
     MDStream = new TElMemoryStream();
     try
     {
      ReadPars = new TElDropboxObjectReadParams(MDPath,"",null,false);
      try
      {
       try
       {
        dsRawReadObject(MDStream,null,ReadPars,new TSBDataStorageProgressFunc());
        GetRes = true;
       }
       catch (Exception ee)
       {
        // A failed read, such as a non-200 reply for an absent file, leaves GetRes false. The
        // method still returns true, with SecMetadata untouched.
        if (SBUtils.defaultExceptionHandler(ee))
         throw ee;
        GetRes = false;
       }
      }
      finally
      {
       Object[] os = new Object[] {ReadPars};
       SBUtils.freeAndNil(os);
       ReadPars = (TElDropboxObjectReadParams)os[0];
      }
      if (GetRes)
      {
       MDStream.setPosition(0);
       // SecMetadata[0] is resized to the stream's length and filled from position 0.
       SecMetadata[0] = (byte[])system.fpc_setlength_dynarr_generic(SecMetadata[0],new byte[(int)MDStream.getLength()],false,true);
       MDStream.read(SecMetadata[0],0,(SecMetadata[0]!=null?SecMetadata[0].length:0));
      }
      result = true;
     }
     finally
     {
      Object[] os = new Object[] {MDStream};
      SBUtils.freeAndNil(os);
      MDStream = (TElMemoryStream)os[0];
     }
    }
   }
   else
   {
    throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
   }
  }
  else
  {
   DObj = (TElDropboxDataStorageObject)Obj;
   // Objects not marked secured skip the fetch and return their cached bytes.
   if (DObj.FSecured)
   {
    if ((DObj.FSecMetadata!=null?DObj.FSecMetadata.length:0)==0)
    {
     byte[][] md = new byte[][]{DObj.FSecMetadata};
     getObjectMetadata(DObj.FPath,md);
     DObj.FSecMetadata = md[0];
    }
   }
   // A copy is returned, so the caller cannot change the cached array.
   SecMetadata[0] = SBUtils.cloneArray(((TElDropboxDataStorageObject)Obj).FSecMetadata);
   result = true;
  }
  return result;
 }
 @Override
 protected void dsSetSecMetadata(/*const*/ byte[] SecMetadata,
  TElCustomDataStorageObject Obj, TObject Data)
 {
  String MDPath;
  String ObjPath;
  String URL;
  TElMemoryStream MDStream;
  TElStringList QueryPars;
  int Status;
  MDPath = "";
  ObjPath = "";
  URL = "";
  MDStream = null;
  QueryPars = null;
  Status = 0;
  if (FEmbeddedMetadataMode)
  {
   throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, "An attempt to access external metadata objects was performed while in embedded metadata mode");
  }
  if (Obj instanceof TElDropboxDataStorageObject)
  {
   ObjPath = ((TElDropboxDataStorageObject)Obj).getPath();
  }
  else
  {
   if (Data instanceof TElDropboxObjectWriteParams)
   {
    ObjPath = ((TElDropboxObjectWriteParams)Data).getPath();
   }
   else
   {
    throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
   }
  }
  MDPath = constructMetadataPath(ObjPath);
  // Empty metadata means deletion. An absent metadata file is not an error, because
  // deleteDropboxObject ignores failures here.
  if ((SecMetadata!=null?SecMetadata.length:0)<=0)
  {
   deleteDropboxObject(MDPath,true);
   if (Obj!=null)
   {
    ((TElDropboxDataStorageObject)Obj).FSecMetadata = new byte[0];
   }
  }
  else
  {
   URL = composeResourceURL("https://api-content.dropbox.com/1/files_put/","auto",SBDropboxDataStorage.urlEncodePath(MDPath),null);
   QueryPars = new TElStringList();
   try
   {
    // overwrite=true lets the new metadata replace an existing file.
    QueryPars.add("overwrite=true");
    prepareHTTPRequest("PUT",URL,QueryPars,null,null);
    URL = appendQueryPars(URL,QueryPars);
   }
   finally
   {
    Object[] os = new Object[] {QueryPars};
    SBUtils.freeAndNil(os);
    QueryPars = (TElStringList)os[0];
   }
   MDStream = new TElMemoryStream();
   try
   {
    SBStreams.streamWrite(MDStream,SecMetadata);
    SBStreams.streamRewind(MDStream);
    Status = FHTTPClient.put(URL,MDStream,false);
   }
   finally
   {
    Object[] os = new Object[] {MDStream};
    SBUtils.freeAndNil(os);
    MDStream = (TElMemoryStream)os[0];
    String[] ss = new String[] {URL};
    SBUtils.releaseString(ss);
    URL = ss[0];
   }
   switch (Status)
   {
    case 200:
    {
     break ;
    }
    default:
    {
     throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED,"HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
    }
   }
   // The cache is updated only after a 200 reply, so a failed upload leaves the old cached bytes
   // in place.
   if (Obj!=null)
   {
    // The old cached array is released before a private copy of the new bytes replaces it.
    SBUtils.releaseArray(new byte[][]{/*var*/ ((TElDropboxDataStorageObject)Obj).FSecMetadata});
    ((TElDropboxDataStorageObject)Obj).FSecMetadata = SBUtils.cloneArray(SecMetadata);
   }
  }
 }
 @Override
 protected void dsDeleteObject(TElCustomDataStorageObject[] Obj, TObject Data)
 {
  String Path;
  String MDPath;
  TElDropboxBaseParams Pars;
  Path = "";
  MDPath = "";
  Pars = null;
  // Cast without a check: Data must be null or TElDropboxBaseParams.
  Pars = (TElDropboxBaseParams)Data;
  if (Pars == null)
  {
   if (Obj[0] instanceof TElDropboxDataStorageObject)
   {
    Path = ((TElDropboxDataStorageObject)Obj[0]).getPath();
   }
   else
   {
    throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
   }
  }
  else
  {
   Path = Pars.getPath();
  }
  // The metadata path is built before anything is deleted, so a path that has none (a path ending
  // in '/' with ordinal 0) raises before the object is touched. In embedded mode this yields an
  // empty string.
  MDPath = constructMetadataPath(Path);
  dsStartOperation(TSBDataStorageOperation.dsoDelete);
  // The object delete must succeed; the metadata delete below ignores errors because an object may
  // have no metadata file.
  deleteDropboxObject(Path,false);
  if (!FEmbeddedMetadataMode)
  {
   deleteDropboxObject(MDPath,true);
  }
  dsFinishOperation(TSBDataStorageOperation.dsoDelete);
  if (Obj[0]!=null)
  {
   Object[] os = new Object[] {Obj[0]};
   SBUtils.freeAndNil(os);
   Obj[0] = (TElCustomDataStorageObject)os[0];
  }
 }
 @Override
 protected TElCustomDataStorageObject dsAcquireObject(TObject Data)
 {
  String Locale;
  String Rev;
  String Path;
  TElCustomDataStorageObject result;
  Locale = "";
  Rev = "";
  Path = "";
  TElDropboxDataStorageObject o;
  result = null;
  o = null;
  if (!(Data instanceof TElDropboxObjectAcquireParams))
  {
   Locale = "";
   Rev = "";
   Path = "/";
  }
  else
  {
   Locale = ((TElDropboxObjectAcquireParams)Data).getLocale();
   Rev = ((TElDropboxObjectAcquireParams)Data).getRev();
   Path = ((TElDropboxObjectAcquireParams)Data).getPath();
  }
  o = new TElDropboxDataStorageObject(this);
  try
  {
   // For non-folder objects getObjectInfo also reads the metadata, which outside embedded mode is
   // a second GET.
   getObjectInfo(Path,Rev,Locale,o);
   result = o;
  }
  catch (Throwable ee)
  {
   Object[] os = new Object[] {o};
   SBUtils.freeAndNil(os);
   o = (TElDropboxDataStorageObject)os[0];
   throw ee;
  }
  return result;
 }
 @Override
 protected void dsReleaseObject(TElCustomDataStorageObject[] Obj, TObject Data)
 {
  if (Obj[0] instanceof TElDropboxDataStorageObject)
  {
   Object[] os = new Object[] {Obj[0]};
   SBUtils.freeAndNil(os);
   Obj[0] = (TElCustomDataStorageObject)os[0];
  }
  else
  {
   throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Bad parameters");
  }
 }

    @Override
    protected void dsList(TObject Data, TElDataStorageObjectList ObjList)
    {
        String Hash = "";
        String Rev = "";
        String Path = "";
        String MDPath = "";
        int FileLimit = 0;
        boolean List = false;
        boolean IncludeDeleted = false;
        TElStream StreamObjects = null;
        TElStream StreamMD = null;
        dsStartOperation(TSBDataStorageOperation.dsoList);
        // Without list params, the root '/' is listed with no file limit, no hash and no revision,
        // and deleted entries are included.
        if (!(Data instanceof TElDropboxListParams)) 
        {
            FileLimit = -1;
            Hash = "";
            List = true;
            IncludeDeleted = true;
            Rev = "";
            Path = "/";
        }
        else 
        {
            FileLimit = ((TElDropboxListParams)(Data)).getFileLimit();
            Hash = ((TElDropboxListParams)(Data)).getHash();
            List = ((TElDropboxListParams)(Data)).getList();
            IncludeDeleted = ((TElDropboxListParams)(Data)).getIncludeDeleted();
            Rev = ((TElDropboxListParams)(Data)).getRev();
            Path = ((TElDropboxListParams)(Data)).getPath();
        }
        StreamObjects = new TElMemoryStream();
        try {
            listDropboxFolder(Path, FileLimit, Hash, List, IncludeDeleted, Rev, false, StreamObjects);
            // metadata locations with ordinals 1 and 2 keep metadata in a separate folder
            if (!super.FEmbeddedMetadataMode && ((FMetadataLocation.fpcOrdinal() >= 1 && FMetadataLocation.fpcOrdinal() <= 2) && FPickMetadataOnList))
            {
                MDPath = constructMetadataFolder(Path);
                StreamMD = new TElMemoryStream();
                try {
                    // This request ignores errors and sends no file limit, hash or revision; its
                    // body is still handed to processJSONList.
                    listDropboxFolder(MDPath, -1, "", true, IncludeDeleted, "", true, StreamMD);
                    processJSONList(StreamObjects, StreamMD, ObjList);
                } finally {
                    Object[] os = new Object[] { StreamMD };
                    SBUtils.freeAndNil(os);
                    StreamMD = (TElStream) os[0];
                }
            }
            else
            {
                processJSONList(StreamObjects, null, ObjList);
            }
        } finally {
            Object[] os = new Object[] { StreamObjects };
            SBUtils.freeAndNil(os);
            StreamObjects = (TElStream) os[0];
        }
        // Finished only when both listing and merging succeed.
        dsFinishOperation(TSBDataStorageOperation.dsoList);
    }

    /**
     * Common setup for every request. It checks the license and transport, fixes connection
     * settings, sets the date and custom headers, signs Pars with OAuth 1 when OAuth2 is off, and
     * chooses where the reply body goes. Callers must run it before appending Pars to a URL or
     * posting them, since signing adds entries to the list.
     */
    protected final void prepareHTTPRequest(String Meth, String CanonResourceURL, TElStringList Pars, TElStringList Headers, TElStream OutputStream)
    {
        String SignatureMethod = "";
        String Signature = "";
        int i = 0;
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltCloud))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        checkTransport();

        // Up to 3 redirects, HTTP/1.1 and keep-alive are set again on every request.
        FHTTPClient.setMaxRedirections(3);
        FHTTPClient.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
        FHTTPClient.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);

        ((TElHTTPParams)(FHTTPClient.getRequestParameters())).setDate(SBUtils.utcNow());
        ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().clear();
        // Custom headers from the previous request were cleared just above, so each call sends
        // only the headers given now.
        if (Headers != null) 
        {
            for (i = 0; i <= (Headers.getCount() - 1); i++)
                ((TElHTTPParams)(FHTTPClient.getRequestParameters())).getCustomHeaders().add(Headers.getString(i));
        }
        // A null Pars skips signing entirely. In OAuth2 mode requests rely on the bearer token
        // that was set as the client password.
        if (!FHTTPClient.getUseOAuth2() && (Pars != null))
        {
            addDefaultQueryPars(Pars);
            // The hook may still change the client before the signature is computed.
            if (FOnBeforeRequestSigning.method.code != null)
                FOnBeforeRequestSigning.invoke(this, FHTTPClient);
            SignatureMethod = getSignatureMethodStr(FSignatureMethod);
            // The signature covers the caller's parameters, the default OAuth fields just added
            // and the signature method.
            Signature = calculateOauthSignature(SignatureMethod, Meth, CanonResourceURL, Pars);
            Pars.add("oauth_signature_method=" + SignatureMethod);
            SignatureMethod = "";
            // Non-POST parameters go into the URL through appendQueryPars, so the signature is
            // URL-encoded for them. POST parameters are posted as form fields and keep the raw
            // Base64 value.
            if (!SBStrUtils.stringEquals(Meth, "POST", true))
                Pars.add("oauth_signature=" + SBEncoding.urlEncode(Signature));
            else
                Pars.add("oauth_signature=" + Signature);
            Signature = "";
        }
        // A caller stream receives the body directly; otherwise the shared FOutputStream is
        // emptied so that it holds only this reply.
        if (OutputStream != null)
            FHTTPClient.setOutputStream(OutputStream);
        else {
            SBStreams.streamClear(FOutputStream);
            FHTTPClient.setOutputStream(FOutputStream);
        }
    }

    protected final String generateOauthTimestamp()
    {
        String result = "";
        double Delta = 0;
        // new Date(70, 0, 1) is year 1900 + 70, month index 0, day 1, interpreted by
        // java.util.Date in the local time zone.
        double Start = SBUtils.dateTimeToOADate(new Date(70, 0, 1));
        Delta = SBUtils.dateTimeToOADate(new Date()) - Start;
        long Cnt = system.fpc_round_real(86400 * Delta);
        result = SBStrUtils.intToStr(Cnt);
        return result;
    }

    protected final String generateOauthNonce()
    {
        String result = "";
        int i = 0;
        int token = 0;
        result = "";
        for (i = 0; i <= 3; i++) 
        {
            token = SBRandom.sbRndGenerate(-1);
            result = result + SBUtils.intToHex(token, 8);
        }
        return result;
    }

    protected final String calculateOauthSignature(String SigMeth, String HttpMethod, String CanonResourceURL, TElStringList Pars)
    {
        String result = "";
        String paramName = "";
        String paramValue = "";
        String ParString = "";
        String tbs = "";
        int i = 0;
        TObject Param = null;
        ArrayList ParList = new ArrayList();
        try {
            for (i = 0; i <= (Pars.getCount() - 1); i++) 
            {
                String pair = Pars.getString(i);
                String[] nameOut = new String[] { paramName };
                String[] valueOut = new String[] { paramValue };
                SBStrUtils.stringSplitPV(pair, nameOut, valueOut);
                paramName = nameOut[0];
                paramValue = valueOut[0];
                ParList.add(new TElOauthReqParam(paramName, paramValue));
            }
            // The method name joins the signed set here because prepareHTTPRequest adds it to Pars
            // only after signing.
            ParList.add(new TElOauthReqParam("oauth_signature_method", SigMeth));
            ParList.sort(new TElOauthReqParamsComparer());
            // sorted parameters joined as name%3Dvalue pairs separated by %26
            ParString = "";
            for (i = 0; i <= (ParList.getCount() - 1); i++) 
            {
                ParString = ParString + ((TElOauthReqParam)(ParList.getItem(i))).FParName + "%3D" + SBEncoding.urlEncode(((TElOauthReqParam)(ParList.getItem(i))).FParValue);
                // Compares i with the last index; XOR with 0x80000000 on both sides leaves
                // equality unchanged. '%26' therefore goes between entries but not after the last,
                // so entries a=1 and b=2 give 'a%3D1%26b%3D2'.
                if ((ParList.getCount() - 1 ^ 0x80000000) != (i ^ 0x80000000))
                    ParString = ParString + "%26";
            }
            // A GET to resource URL U yields 'GET&' + urlEncode(U) + '&' + the joined parameters.
            tbs = HttpMethod + "&" + SBEncoding.urlEncode(CanonResourceURL) + "&" + ParString;
            // Only HMAC-SHA1 is accepted; an empty name from getSignatureMethodStr ends here with
            // an error.
            if (!"HMAC-SHA1".equals(SigMeth))
                throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_SIG_METHOD, "Unsupported signature method");
            result = calculateOauthSignatureHMACSHA1(tbs);
        } finally {
            // Each parameter object is freed and its slot cleared before the list itself is freed,
            // on success or failure.
            for (i = 0; i <= (ParList.getCount() - 1); i++) 
            {
                Param = (TElOauthReqParam)(ParList.getItem(i));
                ParList.setItem(i, null);
                Object[] os = new Object[] { Param };
                SBUtils.freeAndNil(os);
                Param = (TObject) os[0];
            }
            Object[] os = new Object[] { ParList };
            SBUtils.freeAndNil(os);
            ParList = (ArrayList) os[0];
        }
        return result;
    }

    protected final String calculateOauthSignatureHMACSHA1(String tbs)
    {
        String result = "";
        byte [] Input = new byte[0];
        byte [] HashRes = new byte[0];
        String b64 = "";
        String HmacKey = "";
        TElHashFunction HF = null;
        TElHMACKeyMaterial KM = new TElHMACKeyMaterial(null);
        try {
            // Before a token secret exists, the key is the app secret followed by a lone '&'.
            HmacKey = FAppSecret + "&" + FAuthTokenSecret;
            KM.setKey(SBUtils.bytesOfString(HmacKey));
            // 29441 is the HMAC-SHA1 algorithm id
            HF = new TElHashFunction(29441, KM);
            try {
                Input = SBUtils.bytesOfString(tbs);
                // The input bytes are released as soon as they are hashed, and the digest as soon
                // as it is encoded.
                HF.update(Input, 0, ((Input != null) ? Input.length : 0));
                byte[][] inputRef = new byte[][] { Input };
                SBUtils.releaseArray(inputRef);
                Input = inputRef[0];
                HashRes = HF.finish();
            } finally {
                Object[] os = new Object[] { HF };
                SBUtils.freeAndNil(os);
                HF = (TElHashFunction) os[0];
            }
            b64 = SBEncoding.base64EncodeArray(HashRes, false);
            byte[][] hashRef = new byte[][] { HashRes };
            SBUtils.releaseArray(hashRef);
            HashRes = hashRef[0];
            result = b64;
        } finally {
            Object[] os = new Object[] { KM };
            SBUtils.freeAndNil(os);
            KM = (TElHMACKeyMaterial) os[0];
        }
        return result;
    }

    protected final String getSignatureMethodStr(TSBDropboxSignatureMethod Meth)
    {
        String result = "";
        switch (Meth.fpcOrdinal())
        {
            case 0:  result = "HMAC-SHA1"; break;
            default: result = ""; break;
        }
        return result;
    }

    protected final TElStream createProxyStream(TElStream BaseStream, long TotalBytes, boolean UploadMode, TSBDataStorageProgressFunc func)
    {
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        func.fpcDeepCopy(ProgressFunc);
        TElStream result = null;
        Object Event = null;
        TElProxyStream ProxyStream = new TElProxyStream(BaseStream);
        if (!UploadMode)
        {
            Class[] types = new Class[2];
            types[0] = TObject.class;
            types[1] = long.class;
            // The handler is bound by method name and parameter types, so renaming
            // handleProxyAfterWrite or handleProxyAfterRead, or changing their parameters, breaks
            // this binding.
            Event = new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterWrite", types);
            ProxyStream.setOnAfterWrite((TSBProxyStreamReadWriteEvent)Event);
        }
        else
        {
            Class[] types = new Class[2];
            types[0] = TObject.class;
            types[1] = long.class;
            Event = new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterRead", types);
            ProxyStream.setOnAfterRead((TSBProxyStreamReadWriteEvent)Event);
        }
        result = ProxyStream;
        // These counters are shared fields, so creating a second proxy before the first transfer
        // ends resets the first one's progress.
        FProxyProcessed = 0;
        FProxyTotal = TotalBytes;
        ProgressFunc.fpcDeepCopy(FProxyCurrProgressFunc);
        return result;
    }

    protected final String composeResourceURL(String BaseURL, String Root, String PercentEncodedPath, TElStringList PercentEncodedGETPars)
    {
        String result = "";
        String FmtPath = "";
        int i = 0;
        if (!SBStrUtils.stringStartsWith(PercentEncodedPath, "/"))
            FmtPath = "/" + PercentEncodedPath;
        else
            FmtPath = PercentEncodedPath;
        result = BaseURL + Root + FmtPath;
        FmtPath = "";
        if ((PercentEncodedGETPars != null) && (PercentEncodedGETPars.getCount() > 0)) 
        {
            result = result + "?";
            for (i = 0; i <= (PercentEncodedGETPars.getCount() - 1); i++) 
            {
                result = result + PercentEncodedGETPars.getString(i);
                // '&' separates parameters, with none after the last.
                if ((PercentEncodedGETPars.getCount() - 1 ^ 0x80000000) != (i ^ 0x80000000))
                    result = result + "&";
            }
        }
        return result;
    }

    protected final void handleProxyAfterRead(TObject Sender, long Count)
    {
        // Progress is reported after Count is added, so the last report shows the total.
        FProxyProcessed += Count;
        reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoWrite, FProxyTotal, FProxyProcessed);
    }

    protected final void handleProxyAfterWrite(TObject Sender, long Count)
    {
        if (FProxyTotal == -1)
        {
            FProxyTotal = FHTTPClient.getContentLength();
            if (FProxyProcessed == 0)
                reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal, 0);
        }
        FProxyProcessed += Count;
        reportProgress(FProxyCurrProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal, FProxyProcessed);
    }

    protected final void reportProgress(TSBDataStorageProgressFunc func, TSBDataStorageOperation Operation, long Total, long Current)
    {
        TSBBoolean Cancel = new TSBBoolean();
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        func.fpcDeepCopy(ProgressFunc);
        if (ProgressFunc.method.code != null)
        {
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            ProgressFunc.invoke(Operation, Total, Current, null, Cancel);
            if (TSBBoolean.assign(Cancel))
                throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INTERRUPTED_BY_USER, "Operation interrupted by user");
        }
    }

	/**
	 * Parses a folder metadata reply and appends to List one new TElDropboxDataStorageObject per
	 * JSON object in its 'contents' array; List then holds them. The root must be a JSON object
	 * with is_dir true, so a file or non-object reply raises.
	 */
	protected final void buildObjectListFromJSONStream(TElStream JsonStream, ArrayList List) {
		int I;
		byte[] JsonBuf = new byte[0];
		TElJsonEntity Root;
		TElJsonEntity Ent;
		TElJsonObject Obj = null;
		TElDropboxDataStorageObject CurrObj = null;

		JsonBuf = SBStreams.streamReadAll(JsonStream);
		Root = TElJsonEntity.read(TElJsonEntity.class, JsonBuf);

		/* wipe the raw response buffer */
		byte[][] bufRef = new byte[][] { JsonBuf };
		SBUtils.releaseArray(bufRef);
		JsonBuf = bufRef[0];

		try {
			if (!(Root instanceof TElJsonObject)) {
				throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_JSON_RESPONSE, "Invalid JSON response");
			}

			Obj = ((TElJsonObject) Root);
			Ent = Obj.getValueIfExists("is_dir");
			if ((Ent instanceof TElJsonValue) && (((TElJsonValue) Ent).getIsBoolean() && ((TElJsonValue) Ent).getAsBoolean())) {
				Ent = Obj.getValueIfExists("contents");
				if (Ent instanceof TElJsonArray) {
					// Array items that are not objects are skipped. Items that fail to load are
					// freed and dropped unless the default handler asks to rethrow.
					for (I = 0; I <= ((TElJsonArray) Ent).getLength() - 1; I++) {
						if (((TElJsonArray) Ent).getItem(I) instanceof TElJsonObject) {
							CurrObj = new TElDropboxDataStorageObject(this);
							try {
								CurrObj.loadFromJsonObject(((TElJsonObject) ((TElJsonArray) Ent).getItem(I)));
								List.add(CurrObj);
							} catch (Exception e) {
								if (SBUtils.defaultExceptionHandler(e)) {
									throw e;
								}
								Object[] os = new Object[] { CurrObj };
								SBUtils.freeAndNil(os);
								CurrObj = (TElDropboxDataStorageObject) os[0];
							}
						}
					}
				}
			} else {
				throw new EElDropboxDataStorageError("Object is not a folder");
			}
		} finally {
			Object[] os = new Object[] { Root };
			SBUtils.freeAndNil(os);
			Root = (TElJsonEntity) os[0];
		}
	}

	/**
	 * Merges an object listing with an optional metadata-folder listing, sets each object's
	 * FSecured flag and hands the surviving objects to ObjList. Metadata objects from either
	 * listing are gathered in MDList, and those not kept in List are freed at the end.
	 */
	protected final void processJSONList(TElStream JSONObjStream, TElStream JSONMDStream, TElDataStorageObjectList ObjList) {
		ArrayList List = new ArrayList();
		ArrayList MDList = null;
		int I;
		int K;
		String MDPath = "";
		boolean Secured;
		TElDropboxDataStorageObject Obj = null;
		int Idx;
		try {
			MDList = new ArrayList();
			try {
				buildObjectListFromJSONStream(JSONObjStream, List);
				if (!super.FEmbeddedMetadataMode) {
					if (JSONMDStream != null) {
						buildObjectListFromJSONStream(JSONMDStream, MDList);
					}
					// Metadata files in the same listing as the data are collected from it here,
					// and metadata folders are hidden in the folder-based locations.
					Idx = 0;
					// Idx advances only when the current item stays, since removeAt shifts the
					// next item into the same index.
					while (List.getCount() > Idx) {
						if (((TElDropboxDataStorageObject) List.getItem(Idx)).isMetadataObject()) {
							MDList.add(List.getItem(Idx));
							if (FHideMetadataObjects) {
								List.removeAt(Idx);
							} else {
								Idx++;
							}
						} else if ((((FMetadataLocation.fpcOrdinal() - 1) ^ 0x80000000) < -2147483646) && (((TElDropboxDataStorageObject) List.getItem(Idx)).isMetadataDirectory()) && FHideMetadataObjects) {
							// Metadata folders are removed from the listing but are not added to
							// MDList.
							List.removeAt(Idx);
						} else {
							Idx++;
						}
					}
					// An object counts as secured when some metadata entry's path equals
					// constructMetadataPath of the object's path.
					for (I = 0; I <= List.getCount() - 1; I++) {
						Secured = false;
						MDPath = constructMetadataPath(((TElDropboxDataStorageObject) List.getItem(I)).getPath());
						for (K = 0; K <= MDList.getCount() - 1; K++) {
							if (SBUtils.compareStr(((TElDropboxDataStorageObject) MDList.getItem(K)).getPath(), MDPath) == 0) {
								Secured = true;
								break;
							}
						}
						((TElDropboxDataStorageObject) List.getItem(I)).FSecured = Secured;
					}

					/* free metadata objects */
					while (MDList.getCount() > 0) {
						Obj = (TElDropboxDataStorageObject) MDList.getItem(0);
						MDList.removeAt(0);
						// Objects still present in List (metadata shown because hiding is off)
						// belong to the listing, so they are skipped here rather than freed.
						if (((java.util.ArrayList) List).indexOf(Obj) >= 0) {
							continue;
						}
						Object[] os = new Object[] { Obj };
						SBUtils.freeAndNil(os);
						Obj = (TElDropboxDataStorageObject) os[0];
					}
				}
				// This runs after the merge, so outside embedded mode ObjList receives objects
				// whose FSecured is already set.
				for (I = 0; I <= List.getCount() - 1; I++) {
					((TElDropboxDataStorageObject) List.getItem(I)).addToList(ObjList);
				}
			} finally {
				Object[] os = new Object[] { MDList };
				SBUtils.freeAndNil(os);
				MDList = (ArrayList) os[0];
			}
		} finally {
			Object[] os = new Object[] { List };
			SBUtils.freeAndNil(os);
			List = (ArrayList) os[0];
		}
	}

	/**
	 * Parses a JSON array reply, as returned by search and revisions, into new objects added to
	 * ObjList. When IncludeMetadataObjects is false, entries whose paths are metadata paths are
	 * freed instead.
	 */
	protected final void processJSONObjectArray(TElStream JSONStream, TElDataStorageObjectList ObjList, boolean IncludeMetadataObjects) {
		int I;
		byte[] JsonBuf = new byte[0];
		TElJsonEntity Root;
		TElJsonArray Arr = null;
		TElDropboxDataStorageObject CurrObj = null;

		JsonBuf = SBStreams.streamReadAll(JSONStream);
		Root = TElJsonEntity.read(TElJsonEntity.class, JsonBuf);

		/* wipe the raw response buffer */
		byte[][] bufRef = new byte[][] { JsonBuf };
		SBUtils.releaseArray(bufRef);
		JsonBuf = bufRef[0];

		try {
			if (!(Root instanceof TElJsonArray)) {
				throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_JSON_RESPONSE, "Invalid JSON response");
			}
			Arr = ((TElJsonArray) Root);
			for (I = 0; I <= Arr.getLength() - 1; I++) {
				{
					if (Arr.getItem(I) instanceof TElJsonObject) {
						CurrObj = new TElDropboxDataStorageObject(this);
						try {
							CurrObj.loadFromJsonObject(((TElJsonObject) Arr.getItem(I)));
							if (IncludeMetadataObjects || !isMetadataObject(CurrObj.getPath())) {
								CurrObj.addToList(ObjList);
							} else {
								Object[] os = new Object[] { CurrObj };
								SBUtils.freeAndNil(os);
								CurrObj = (TElDropboxDataStorageObject) os[0];
							}
						} catch (Exception e) {
							if (SBUtils.defaultExceptionHandler(e)) {
								throw e;
							}
							Object[] os = new Object[] { CurrObj };
							SBUtils.freeAndNil(os);
							CurrObj = (TElDropboxDataStorageObject) os[0];
						}
					}
				}
			}
		} finally {
			Object[] os = new Object[] { Root };
			SBUtils.freeAndNil(os);
			Root = (TElJsonEntity) os[0];
		}
	}

	/**
	 * Reads the chunk reply and returns its upload_id, offset and expires fields through the
	 * one-slot arrays; missing upload_id and offset default to '' and 0.
	 */
	protected final void processChunkedPutResponse(TElStream JSONStream, String[] UploadID, long[] ReportedChunkOffset, Date[] Expires) {
		String S = "";
		byte[] JsonBuf = new byte[0];
		TElJsonEntity Root;

		// The buffer is sized to the stream's whole length, so the stream must sit at position 0
		// for a complete read; the write loop rewinds it first.
		JsonBuf = (new byte[(int) JSONStream.getLength()]);
		JSONStream.read(JsonBuf, 0, (JsonBuf != null ? JsonBuf.length : 0));

		Root = TElJsonEntity.read(TElJsonEntity.class, JsonBuf);

		/* wipe the raw response buffer */
		byte[][] bufRef = new byte[][] { JsonBuf };
		SBUtils.releaseArray(bufRef);
		JsonBuf = bufRef[0];

		// A non-object reply frees the parsed tree before raising.
		if (!(Root instanceof TElJsonObject)) {
			Object[] os = new Object[] { Root };
			SBUtils.freeAndNil(os);
			Root = (TElJsonEntity) os[0];
			throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_JSON_RESPONSE, "Invalid JSON response");
		}
		UploadID[0] = ((TElJsonObject) Root).getStringValue("upload_id", "");
		ReportedChunkOffset[0] = (long) ((TElJsonObject) Root).getIntegerValue("offset", 0L);
		S = ((TElJsonObject) Root).getStringValue("expires", "");
		Expires[0] = TElHTTPUtils.httpTimeToDateTime(S);
	}

	/**
	 * Tells whether a path names a metadata file under the current scheme; it is always false in
	 * embedded mode. With the defaults, ordinal 0 matches '/docs/a.txt.mdo' by its '.mdo'
	 * extension. Ordinal 1 matches files whose parent folder is named '.sbbmeta'. Ordinal 2
	 * matches paths starting with '/.sbbmeta/'.
	 */
	protected final boolean isMetadataObject(String Path) {
		String Prefix = "";
		String Name = "";
		boolean result = false;
		if (!super.FEmbeddedMetadataMode) {
			switch (FMetadataLocation.fpcOrdinal()) {
			case 0:
				/* metadata stored as a file with a dedicated extension */
				result = SBUtils.compareStr(SBStrUtils.sbExtractFileExt(Path), ("." + FMetadataExtension)) == 0;
				break;
			case 1:
				/* metadata stored in a subfolder of the object's folder */
				Prefix = canonicalizeFolderPath(SBStrUtils.sbExtractFilePath(Path));
				if (Prefix != null && Prefix.length() > 0) {
					// The trailing '/' is cut so that sbExtractFileName returns the parent
					// folder's name: '/docs/.sbbmeta/' becomes '/docs/.sbbmeta', which yields
					// '.sbbmeta'.
					Prefix = Prefix.substring(0, Prefix.length() - 1);
				}
				Name = SBStrUtils.sbExtractFileName(Prefix);
				result = SBUtils.compareStr(Name, FMetadataDirName) == 0;
				break;
			case 2:
				/* metadata stored under a top-level folder */
				Prefix = ("" + "/" + FMetadataDirName + "/");
				// Index 1 means the prefix sits at the very start of the path, positions being
				// 1-based.
				result = SBStrUtils.stringIndexOf(Path, Prefix) == 1;
				break;
			default:
				throw new EElDropboxDataStorageError("Unsupported metadata location");
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Tells whether a path is a metadata folder. For ordinal 1 its canonical form must end with
	 * '/<dir>/', and for ordinal 2 it must start with '/<dir>/'. Ordinal 0 and embedded mode have
	 * no metadata folders.
	 */
	protected final boolean isMetadataDirectory(String Path) {
		String DirName = "";
		String Prefix = "";
		String Postfix = "";
		String Trailer = "";
		boolean result = false;
		if (!super.FEmbeddedMetadataMode) {
			switch (FMetadataLocation.fpcOrdinal()) {
			case 1:
				DirName = canonicalizeFolderPath(Path);
				Postfix = ("" + "/" + FMetadataDirName + "/");
				// A path shorter than '/<dir>/' cannot end with it, so the trailer stays empty and
				// the comparison fails.
				if ((Postfix == null ? 0 : Postfix.length()) > (DirName == null ? 0 : DirName.length())) {
					Trailer = "";
				} else {
					// Takes the last characters matching the postfix's length. For
					// '/docs/.sbbmeta/' (15 characters) and '/.sbbmeta/' (10 characters), the
					// substring starts at 1-based position 6 and equals the postfix.
					Trailer = SBStrUtils.stringSubstring(DirName, ((DirName == null ? 0 : DirName.length()) - (Postfix == null ? 0 : Postfix.length())) + 1);
				}
				result = SBUtils.compareStr(Postfix, Trailer) == 0;
				break;
			case 2:
				DirName = canonicalizeFolderPath(Path);
				Prefix = ("" + "/" + FMetadataDirName + "/");
				result = SBStrUtils.stringStartsWith(DirName, Prefix);
				break;
			default:
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Requests metadata with list=false for one path. When Obj is given, it loads the JSON reply
	 * and, for files, the secured metadata; a null Obj tests existence only. Any status other than
	 * 200 raises.
	 */
	protected final void getObjectInfo(String Path, String Rev, String Locale, TElDropboxDataStorageObject Obj) {
		byte[] MDBuf = new byte[0];
		int Status;
		TElStringList QueryPars = new TElStringList();
		String URL = "";

		dsStartOperation(TSBDataStorageOperation.dsoReadInfo);

		URL = composeResourceURL("https://api.dropbox.com/1/metadata/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);

		try {
			if (!SBStrUtils.stringIsEmpty(Locale)) {
				String Parameter = "" + "locale=";
				Parameter = Parameter + Locale;
				QueryPars.add(Parameter);
			}
			QueryPars.add("list=false");

			if (!SBStrUtils.stringIsEmpty(Rev)) {
				String Parameter = "" + "rev=";
				Parameter = Parameter + Rev;
				QueryPars.add(Parameter);
			}

			prepareHTTPRequest("GET", URL, QueryPars, null, null);

			/* append the query if needed */
			URL = appendQueryPars(URL, QueryPars);
		} finally {
			Object[] os = new Object[] { QueryPars };
			SBUtils.freeAndNil(os);
			QueryPars = (TElStringList) os[0];
		}

		Status = FHTTPClient.get(URL);

		if (Status == 200) {
			if (Obj != null) {
				SBStreams.streamRewind(FOutputStream);
				Obj.loadFromStream(FOutputStream);
				// Folders skip the metadata fetch. For files, unreadable metadata clears FSecured
				// and the cache instead of failing.
				if (!Obj.getDirectory()) {
					byte[][] bufBox = new byte[1][];
					system.fpc_initialize_array_dynarr(bufBox, 0);
					byte[][] bufRef = bufBox;
					bufRef[0] = MDBuf;
					boolean objectMetadata = getObjectMetadata(Path, bufRef);
					MDBuf = bufRef[0];
					if (!objectMetadata) {
						Obj.FSecured = false;
						Obj.FSecMetadata = SBUtils.emptyArray();
					} else {
						Obj.FSecured = true;
						Obj.FSecMetadata = MDBuf;
					}
				}
			}
			// The operation is finished only after a 200 reply.
			dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
		} else {
			throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
		}
	}
	
	/**
	 * Reads an object's secured metadata: outside embedded mode from its metadata file, in
	 * embedded mode through dsGetEmbSecMetadata. When reading fails and the default handler does
	 * not rethrow, it returns false rather than throwing. Metadata[0] is reset to an empty array
	 * first, so it is empty on that path.
	 */
	protected final boolean getObjectMetadata(String Path, byte[][] Metadata)
	{
		boolean result = false;
		String MDPath = "";
		TElDropboxObjectReadParams Pars = null;
		TElMemoryStream MDStream = null;
		Metadata[0] = new byte[0];
		try 
		{
			if (!super.FEmbeddedMetadataMode)
			{
				MDPath = constructMetadataPath(Path);
				MDStream = new TElMemoryStream();
				try
				{
					Pars = new TElDropboxObjectReadParams(MDPath, "", null, false);
					try
					{
						dsRawReadObject(MDStream, null, Pars, new TSBDataStorageProgressFunc());
					}
					finally
					{
						Object __TempObj0 = Pars;
						Pars = null;
						Object[] tempArrayOfObj_0 = {__TempObj0};
						SBUtils.freeAndNil(tempArrayOfObj_0);
						Pars = (TElDropboxObjectReadParams)(tempArrayOfObj_0[0]);
					}
					// Outside embedded mode, a readable metadata file means true even when the
					// file is empty.
					Metadata[0] = (byte[])system.fpc_setlength_dynarr_generic(Metadata[0], new byte[(int)MDStream.getLength()], false, true);
					MDStream.setPosition(0L);
					MDStream.read(Metadata[0], 0, Metadata[0] != null ? Metadata[0].length : 0);
					result = true;
				}
				finally
				{
					Object __TempObj1 = MDStream;
					MDStream = null;
					Object[] tempArrayOfObj_1 = {__TempObj1};
					SBUtils.freeAndNil(tempArrayOfObj_1);
					MDStream = (TElMemoryStream)(tempArrayOfObj_1[0]);
				}
			}
			else
			{
				Pars = new TElDropboxObjectReadParams(Path, "", null, false);
				try
				{
					byte[][] __refArg0 = {Metadata[0]};
					dsGetEmbSecMetadata(null, Pars, __refArg0);
					 Metadata[0] = __refArg0[0];
					// In embedded mode, only non-empty metadata counts as present.
					result = (Metadata[0] != null ? Metadata[0].length : 0) > 0;
				}
				finally
				{
					Object __TempObj2 = Pars;
					Pars = null;
					Object[] tempArrayOfObj_2 = {__TempObj2};
					SBUtils.freeAndNil(tempArrayOfObj_2);
					Pars = (TElDropboxObjectReadParams)(tempArrayOfObj_2[0]);
				}
			}

			return result;
		} catch(Exception e) {
			if(SBUtils.defaultExceptionHandler(e))
				throw e;
			
			result = false;
			

		}

		return result;
	}
	
	protected final String canonicalizeFolderPath(String P)
	{
		String result = "";
		if (!SBStrUtils.stringIsEmpty(P))
		{
			if (!SBStrUtils.stringEndsWith(P, "/"))
			{
				{
					final String[] __s1 = {""};
					String[] __s1Ref = __s1;
					__s1Ref[0] =result;
					system.fpc_unicodestr_concat(__s1Ref, P, "/");
					result = __s1Ref[0];
				}
			}
			else
			{
				result = P;
			}

		}
		else
		{
			result = "/";
		}

		return result;
	}
	
	protected final String constructMetadataPath(String Path)
	{
		String result = "";
		if (!super.FEmbeddedMetadataMode)
		{
			switch (FMetadataLocation.fpcOrdinal())
			{
				case 0 : 
				{
					result = Path;
					if (!SBStrUtils.stringEndsWith(result, "/"))
					{
						{
							final String[] __s1 = {""};
							String[] __s1Ref = __s1;
							__s1Ref[0] =result;
							final String[] __s2 = {"", ".", ""};
							String[] __s2Ref = __s2;
							__s2Ref[0] = result;
							__s2Ref[1] = ".";
							__s2Ref[2] = FMetadataExtension;
							system.fpc_unicodestr_concat_multi(__s1Ref, __s2Ref);
							result = __s1Ref[0];
						}
					}
					else
					{
						throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_CANT_CONSTRUCT_MDPATH, "Cannot construct metadata path for directory");
					}

					break;
				}
				case 1 : 
				{
					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						final String[] __s2 = {"", "", ""};
						String[] __s2Ref = __s2;
						__s2Ref[0] = canonicalizeFolderPath(SBStrUtils.sbExtractFilePath(Path));
						__s2Ref[1] = FMetadataDirName;
						__s2Ref[2] = SBStrUtils.sbExtractFileName(Path);
						system.fpc_unicodestr_concat_multi(__s1Ref, __s2Ref);
						result = __s1Ref[0];
					}
					// With an empty FMetadataExtension, ordinals 1 and 2 add no suffix, while
					// ordinal 0 still appends a bare '.'.
					if ((FMetadataExtension == null ? 0 : FMetadataExtension.length()) > 0)
					{
						{
							final String[] __s1 = {""};
							String[] __s1Ref = __s1;
							__s1Ref[0] =result;
							final String[] __s2 = {"", ".", ""};
							String[] __s2Ref = __s2;
							__s2Ref[0] = result;
							__s2Ref[1] = ".";
							__s2Ref[2] = FMetadataExtension;
							system.fpc_unicodestr_concat_multi(__s1Ref, __s2Ref);
							result = __s1Ref[0];
						}
					}

					break;
				}
				case 2 : 
				{
					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						system.fpc_unicodestr_concat(__s1Ref, "/", FMetadataDirName);
						result = __s1Ref[0];
					}
					// A path without a leading '/' gets one, so 'docs/a.txt' still lands under
					// '/.sbbmeta/docs/'.
					if (!SBStrUtils.stringStartsWith(Path, "/"))
					{
						{
							final String[] __s1 = {""};
							String[] __s1Ref = __s1;
							__s1Ref[0] =result;
							system.fpc_unicodestr_concat(__s1Ref, result, "/");
							result = __s1Ref[0];
						}
					}

					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						system.fpc_unicodestr_concat(__s1Ref, result, Path);
						result = __s1Ref[0];
					}
					if ((FMetadataExtension == null ? 0 : FMetadataExtension.length()) > 0)
					{
						{
							final String[] __s1 = {""};
							String[] __s1Ref = __s1;
							__s1Ref[0] =result;
							final String[] __s2 = {"", ".", ""};
							String[] __s2Ref = __s2;
							__s2Ref[0] = result;
							__s2Ref[1] = ".";
							__s2Ref[2] = FMetadataExtension;
							system.fpc_unicodestr_concat_multi(__s1Ref, __s2Ref);
							result = __s1Ref[0];
						}
					}

					break;
				}
				default : 
				{
					throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_MD_LOCATION, "Unsupported metadata location");
				}
			}

		}
		else
		{
			result = "";
		}

		return result;
	}
	
	protected final String constructMetadataFolder(String Folder)
	{
		String result = "";
		if (!super.FEmbeddedMetadataMode)
		{
			switch (FMetadataLocation.fpcOrdinal())
			{
				case 0 : 
				{
					result = Folder;
					break;
				}
				case 1 : 
				{
					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						system.fpc_unicodestr_concat(__s1Ref, canonicalizeFolderPath(Folder), FMetadataDirName);
						result = __s1Ref[0];
					}
					break;
				}
				case 2 : 
				{
					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						system.fpc_unicodestr_concat(__s1Ref, "/", FMetadataDirName);
						result = __s1Ref[0];
					}
					if (!SBStrUtils.stringStartsWith(Folder, "/"))
					{
						{
							final String[] __s1 = {""};
							String[] __s1Ref = __s1;
							__s1Ref[0] =result;
							system.fpc_unicodestr_concat(__s1Ref, result, "/");
							result = __s1Ref[0];
						}
					}

					{
						final String[] __s1 = {""};
						String[] __s1Ref = __s1;
						__s1Ref[0] =result;
						system.fpc_unicodestr_concat(__s1Ref, result, Folder);
						result = __s1Ref[0];
					}
					break;
				}
				default : 
				{
					throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_MD_LOCATION, "Unsupported metadata location");
				}
			}

		}
		else
		{
			throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_METADATA_MODE, "An attempt to access external metadata objects was performed while in embedded metadata mode");
		}

		return result;
	}
	
	protected final void addDefaultQueryPars(TElStringList QueryPars)
	{
		{
			final String[] __s1 = {""};
			String[] __s1Ref = __s1;
			__s1Ref[0] =SBStrUtils.EmptyString;
			system.fpc_unicodestr_concat(__s1Ref, "oauth_timestamp=", generateOauthTimestamp());
			QueryPars.add(__s1Ref[0]);
		}

		{
			final String[] __s2 = {""};
			String[] __s2Ref = __s2;
			__s2Ref[0] =SBStrUtils.EmptyString;
			system.fpc_unicodestr_concat(__s2Ref, "oauth_nonce=", generateOauthNonce());
			QueryPars.add(__s2Ref[0]);
		}


		QueryPars.add("oauth_version=1.0");

		if (!SBStrUtils.stringIsEmpty(FAuthToken))
		{
			{
				final String[] __s3 = {""};
				String[] __s3Ref = __s3;
				__s3Ref[0] =SBStrUtils.EmptyString;
				system.fpc_unicodestr_concat(__s3Ref, "oauth_token=", FAuthToken);
				QueryPars.add(__s3Ref[0]);
			}

		}

		{
			final String[] __s4 = {""};
			String[] __s4Ref = __s4;
			__s4Ref[0] =SBStrUtils.EmptyString;
			system.fpc_unicodestr_concat(__s4Ref, "oauth_consumer_key=", SBEncoding.urlEncode(FAppKey));
			QueryPars.add(__s4Ref[0]);
		}

	}
	
	protected final String appendQueryPars(String Url, TElStringList QueryPars)
	{
		String result = "";
		int I = 0;
		StringBuilder SB = null;
		if ((QueryPars == null) || QueryPars.getCount() == 0)
		{
			result = Url;
			return result;
		}

		SB = new StringBuilder(Url);
		if (SBStrUtils.stringLastIndexOf(Url, '?') >= 1)
			{
				SB.append('&');
			}
		else
			{
				SB.append('?');
			}

		int LastIdx = QueryPars.getCount() - 1;
		for (I = 0; I <= LastIdx; I++)
		{
			if (I != 0)
				{
					SB.append('&');
				}

			SB.append(QueryPars.getString(I));
		}
		result = SB.toString();

		Object __TempObj0 = SB;
		SB = null;
		Object[] tempArrayOfObj_0 = {__TempObj0};
		SBUtils.freeAndNil(tempArrayOfObj_0);
		SB = (StringBuilder)(tempArrayOfObj_0[0]);

		return result;
	}
	
	protected final void deleteDropboxObject(String Path, boolean IgnoreError)
	{
		String URL = "";
		int Status = 0;
		URL = composeResourceURL("https://api.dropbox.com/1/fileops/delete", SBStrUtils.EmptyString, SBStrUtils.EmptyString, null);
		TElStringList QueryPars = new TElStringList();
		try
		{
			{
				final String[] __s1 = {""};
				String[] __s1Ref = __s1;
				__s1Ref[0] =SBStrUtils.EmptyString;
				system.fpc_unicodestr_concat(__s1Ref, "path=", SBEncoding.urlEncode(Path));
				QueryPars.add(__s1Ref[0]);
			}

			QueryPars.add("root=auto");
			prepareHTTPRequest("POST", URL, QueryPars, null, null);
			// the request is prepared with the encoded path; the form itself is posted with the plain one
			{
				final String[] __s2 = {""};
				String[] __s2Ref = __s2;
				__s2Ref[0] =SBStrUtils.EmptyString;
				system.fpc_unicodestr_concat(__s2Ref, "path=", Path);
				QueryPars.setString(0, __s2Ref[0]);
			}

			Status = FHTTPClient.postWebForm(URL, QueryPars, SBStrUtils.EmptyString, SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
			if (Status == 200 || IgnoreError)
			{
			}
			else
			{
				throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
			}

		}
		finally
		{
			Object __TempObj0 = QueryPars;
			QueryPars = null;
			Object[] tempArrayOfObj_0 = {__TempObj0};
			SBUtils.freeAndNil(tempArrayOfObj_0);
			QueryPars = (TElStringList)(tempArrayOfObj_0[0]);
			{
				final String[] __s3 = {""};
				String[] __s3Ref = __s3;
				__s3Ref[0] =URL;
				SBUtils.releaseString(__s3Ref);
				URL = __s3Ref[0];
			}

		}

	}
	
	protected final void renameDropboxObject(String SourcePath, String DestPath, TElDropboxDataStorageObject Obj, boolean IgnoreFailure)
	{
		String URL = "";
		int FromIdx = 0;
		int ToIdx = 0;
		int Status = 0;
		URL = composeResourceURL("https://api.dropbox.com/1/fileops/move", SBStrUtils.EmptyString, SBStrUtils.EmptyString, null);
		TElStringList QueryPars = new TElStringList();
		try
		{
			if (!SBStrUtils.stringIsEmpty(SourcePath))
			{
				{
					final String[] __s1 = {""};
					String[] __s1Ref = __s1;
					__s1Ref[0] =SBStrUtils.EmptyString;
					system.fpc_unicodestr_concat(__s1Ref, "from_path=", SBEncoding.urlEncode(SourcePath));
					// add returns the new entry's index, which is kept so that the raw path can
					// replace the encoded one after signing.
					FromIdx = QueryPars.add(__s1Ref[0]);
				}

			}
			else
			{
				FromIdx = -1;
			}

			{
				final String[] __s2 = {""};
				String[] __s2Ref = __s2;
				__s2Ref[0] =SBStrUtils.EmptyString;
				system.fpc_unicodestr_concat(__s2Ref, "to_path=", SBEncoding.urlEncode(DestPath));
				ToIdx = QueryPars.add(__s2Ref[0]);
			}

			QueryPars.add("root=auto");
			if (!SBStrUtils.stringIsEmpty(FDefaultLocale))
			{
				{
					final String[] __s3 = {""};
					String[] __s3Ref = __s3;
					__s3Ref[0] =SBStrUtils.EmptyString;
					system.fpc_unicodestr_concat(__s3Ref, "locale=", FDefaultLocale);
					QueryPars.add(__s3Ref[0]);
				}

			}

			prepareHTTPRequest("POST", URL, QueryPars, null, null);
			// the request is prepared with the encoded paths; the form itself is posted with the plain ones
			if (FromIdx >= 0)
				{
					{
						final String[] __s4 = {""};
						String[] __s4Ref = __s4;
						__s4Ref[0] =SBStrUtils.EmptyString;
						system.fpc_unicodestr_concat(__s4Ref, "from_path=", SourcePath);
						QueryPars.setString(FromIdx, __s4Ref[0]);
					}

				}

			{
				final String[] __s5 = {""};
				String[] __s5Ref = __s5;
				__s5Ref[0] =SBStrUtils.EmptyString;
				system.fpc_unicodestr_concat(__s5Ref, "to_path=", DestPath);
				QueryPars.setString(ToIdx, __s5Ref[0]);
			}

			Status = FHTTPClient.postWebForm(URL, QueryPars, SBStrUtils.EmptyString, SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
			if (Status == 200 || IgnoreFailure)
			{
				SBStreams.streamRewind(FOutputStream);
				if (Obj != null)
				{
					Obj.loadFromStream(FOutputStream);
				}

			}
			else
			{
				throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
			}

		}
		finally
		{
			Object __TempObj0 = QueryPars;
			QueryPars = null;
			Object[] tempArrayOfObj_0 = {__TempObj0};
			SBUtils.freeAndNil(tempArrayOfObj_0);
			QueryPars = (TElStringList)(tempArrayOfObj_0[0]);
			{
				final String[] __s6 = {""};
				String[] __s6Ref = __s6;
				__s6Ref[0] =URL;
				SBUtils.releaseString(__s6Ref);
				URL = __s6Ref[0];
			}

		}

	}
    /**
     * OAuth 1 endpoint for the request token used by startAuthorization.
     */
    static String requestTokenUrl = "https://api.dropbox.com/1/oauth/request_token";

    /**
     * Posts fileops/copy. A non-empty CopyRef adds from_copy_ref, and an empty SourcePath leaves
     * from_path out. On a 200 reply, or any status when IgnoreError is set, the reply is loaded
     * into Obj when one is given.
     */
    protected final void copyDropboxObject(String SourcePath, String DestPath, String CopyRef, TElDropboxDataStorageObject Obj, boolean IgnoreError) {
        String URL = "";
        int Status = 0;
        int FromIdx = 0;
        int ToIdx = 0;
        URL = composeResourceURL("https://api.dropbox.com/1/fileops/copy", SBStrUtils.EmptyString, 
                SBStrUtils.EmptyString, null);
        TElStringList QueryPars = new TElStringList();
        try
        {
            if (!SBStrUtils.stringIsEmpty(SourcePath))
            {
                FromIdx = QueryPars.add("from_path=" + SBEncoding.urlEncode(SourcePath));
            }
            else
            {
                FromIdx = -1;
            }
            ToIdx = QueryPars.add("to_path=" + SBEncoding.urlEncode(DestPath));
            QueryPars.add("root=auto");
            if (!SBStrUtils.stringIsEmpty(FDefaultLocale))
            {
                QueryPars.add("locale=" + FDefaultLocale);
            }
            if (!SBStrUtils.stringIsEmpty(CopyRef))
            {
                QueryPars.add("from_copy_ref=" + CopyRef);
            }
            prepareHTTPRequest("POST", URL, QueryPars, null, null);
            // The request is signed with encoded paths; the form itself is posted with the raw ones
            if (FromIdx >= 0)
            {
                QueryPars.setString(FromIdx, "from_path=" + SourcePath);
            }
            // A null DestPath is posted as an empty to_path.
            QueryPars.setString(ToIdx, "to_path=" + (DestPath == null ? "" : DestPath));
            Status = FHTTPClient.postWebForm(URL, QueryPars, "", "", null, 
                    "", false);
        }
        finally
        {
            Object[] os = {QueryPars};
            SBUtils.freeAndNil(os);
            QueryPars = (TElStringList) os[0];
            String[] ss = {URL};
            SBUtils.releaseString(ss);
            URL = ss[0];
        }
        if ((Status == 200) || IgnoreError)
        {
            SBStreams.streamRewind(FOutputStream);
            if (Obj != null)
            {
                Obj.loadFromStream(FOutputStream);
            }
        }
        else
        {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", 
                    Status, FHTTPClient.getServerReasonPhrase());
        }
    }
    
    /**
     * Gets folder metadata into Stream and rewinds it. A negative FileLimit and an empty Hash, Rev
     * or default locale are left out. List=false sends list=false and skips include_deleted;
     * otherwise include_deleted is sent explicitly either way.
     */
    protected final void listDropboxFolder(String Path, int FileLimit, String Hash, boolean List, boolean IncludeDeleted, String Rev, boolean IgnoreError, TElStream Stream) {
        String URL = "";
        URL = composeResourceURL("https://api.dropbox.com/1/metadata/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
        TElStringList QueryPars = new TElStringList();
        try
        {
            if (!SBStrUtils.stringIsEmpty(FDefaultLocale))
            {
                QueryPars.add("locale=" + FDefaultLocale);
            }
            if (FileLimit >= 0)
            {
                QueryPars.add("file_limit=" + SBStrUtils.intToStr(FileLimit));
            }
            if (!SBStrUtils.stringIsEmpty(Hash))
            {
                QueryPars.add("hash=" + Hash);
            }
            if (!List)
            {
                QueryPars.add("list=false");
            }
            else
            {
                if (!IncludeDeleted)
                {
                    QueryPars.add("include_deleted=false");
                }
                else
                {
                    QueryPars.add("include_deleted=true");
                }
            }
            if (!SBStrUtils.stringIsEmpty(Rev))
            {
                QueryPars.add("rev=" + Rev);
            }
            prepareHTTPRequest("GET", URL, QueryPars, null, Stream);
            URL = appendQueryPars(URL, QueryPars);
        }
        finally
        {
            Object[] os = {QueryPars};
            SBUtils.freeAndNil(os);
            QueryPars = (TElStringList) os[0];
        }
        int Status = FHTTPClient.get(URL);
        String[] ss = {URL};
        SBUtils.releaseString(ss);
        URL = ss[0];
        // With IgnoreError, an error reply is also rewound and left in Stream for the caller to
        // parse.
        if ((Status == 200) || IgnoreError)
        {
            SBStreams.streamRewind(Stream);
        }
        else
        {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", 
                    Status, FHTTPClient.getServerReasonPhrase());
        }
    }
    
    /**
     * Returns the raw account/info reply bytes and empties FOutputStream; a non-200 reply raises.
     */
    protected final byte[] intGetAccountInfo(String Locale) {
        byte[] result = new byte[0];
        String URL = "";
        TElStringList Pars = null;
        checkTransport();
        URL = "https://api.dropbox.com/1/account/info";
        // Without OAuth2 the signing step may add parameters that must travel in the query string;
        // with OAuth2 the list is not signed and only the locale, if any, is appended.
        Pars = new TElStringList();
        try
        {
            if (!SBStrUtils.stringIsEmpty(Locale))
                Pars.add("locale=" + Locale);
            prepareHTTPRequest("GET", URL, Pars, null, null);
            URL = appendQueryPars(URL, Pars);
        }
        finally
        {
            Object[] os = {Pars};
            SBUtils.freeAndNil(os);
            Pars = (TElStringList) os[0];
        }
        int status = FHTTPClient.get(URL);
        String[] ss = {URL};
        SBUtils.releaseString(ss);
        URL = ss[0];
        if (status == 200)
        {
            result = SBStreams.streamReadAll(FOutputStream);
            SBStreams.streamClear(FOutputStream);
        }
        else
        {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", 
                    status, FHTTPClient.getServerReasonPhrase());
        }
        return result;
    }
    
    /**
     * Turns the account JSON into TElDropboxAccountInfo. Missing fields default to empty strings
     * or 0, and quota_info is optional; a root or quota_info that is not a JSON object raises.
     */
    protected final TElDropboxAccountInfo parseAccountInfo(byte[] Data) {
        TElDropboxAccountInfo result = null;
        TElJsonEntity Obj = null;
        TElJsonEntity entity;
        try
        {
            entity = TElJsonEntity.read(TElJsonEntity.class, Data);
        }
        catch (Exception e)
        {
            // A parse failure becomes an invalid-account-info error unless the default handler
            // asks to rethrow the caught exception.
            if (!SBUtils.defaultExceptionHandler(e))
            {
                throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_ACCOUNT_INFO, "Invalid account info data");
            }
            throw e;
        }
        if (!(entity instanceof TElJsonObject))
        {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_ACCOUNT_INFO, "Invalid account info data");
        }
        result = new TElDropboxAccountInfo();
        result.FDisplayName = ((TElJsonObject)entity).getStringValue("display_name", SBStrUtils.EmptyString);
        result.FUID = ((TElJsonObject)entity).getIntegerValue("uid", 0L);
        result.FCountry = ((TElJsonObject)entity).getStringValue("country", SBStrUtils.EmptyString);
        result.FReferralLink = ((TElJsonObject)entity).getStringValue("referral_link", SBStrUtils.EmptyString);
        Obj = ((TElJsonObject)entity).getValueIfExists("quota_info");
        if (Obj != null)
        {
            if (!(Obj instanceof TElJsonObject))
            {
                throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_ACCOUNT_INFO, "Invalid account info data");
            }
            result.FQuotaAvailable = ((TElJsonObject)Obj).getIntegerValue("quota", 0L);
            result.FRegularFiles = ((TElJsonObject)Obj).getIntegerValue("normal", 0L);
            result.FSharedFiles = ((TElJsonObject)Obj).getIntegerValue("shared", 0L);
        }
        return result;
    }
    
    /**
     * Every request path runs this first, so a missing HTTP client gives a storage error.
     */
    protected final void checkTransport() {
        if (FHTTPClient != null)
        {
            return;
        }
        else
        {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_NO_HTTP_CLIENT, "HTTP client object not found");
        }
    }
    
    /**
     * The client is only referenced; Destroy does not free it, so the caller keeps ownership.
     */
    public final void setHTTPClient(TElHTTPSClient Value) {
        FHTTPClient = Value;
    }
    
    /**
     * Embedded metadata mode starts on, so no separate metadata files are used until it is turned
     * off. Other defaults are ordinal-0 colocated files with extension 'mdo', metadata folder
     * '.sbbmeta', and HMAC-SHA1 signing. Metadata is hidden from listings but picked up on list.
     */
    public TElDropboxDataStorage() {
        FOnBeforeRequestSigning = new TSBDropboxBeforeRequestSigningEvent();
        FProxyCurrProgressFunc = new TSBDataStorageProgressFunc();
        FOutputStream = new TElMemoryStream();
        FAppKey = SBStrUtils.EmptyString;
        FAppSecret = SBStrUtils.EmptyString;
        FAuthToken = SBStrUtils.EmptyString;
        FAuthTokenSecret = SBStrUtils.EmptyString;
        FEmbeddedMetadataMode = true;
        FMetadataLocation = TSBDropboxMetadataLocation.dmlColocatedObjects;
        FMetadataExtension = "mdo";
        FMetadataDirName = ".sbbmeta";
        FRoot = SBStrUtils.EmptyString;
        FSignatureMethod = TSBDropboxSignatureMethod.dsmHMACSHA1;
        FChunkedUploadThreshold = 157286400L;
        FChunkedUploadChunkSize = 4194304L;
        FDefaultLocale = SBStrUtils.EmptyString;
        FHideMetadataObjects = true;
        FPickMetadataOnList = true;
        FAccessToken = SBStrUtils.EmptyString;
        FAccessTokenExpiresAt = SBUtils.emptyDateTime();
        FRedirectURL = SBStrUtils.EmptyString;
    }
    
    @Override
    public void Destroy() {
        Object[] os = {FOAuth};
        SBUtils.freeAndNil(os);
        FOAuth = (TElOAuth2Client) os[0];
        Object[] os1 = {FOutputStream};
        SBUtils.freeAndNil(os1);
        FOutputStream = (TElMemoryStream) os1[0];
        String[] ss = {FAppKey};
        SBUtils.releaseString(ss);
        FAppKey = ss[0];
        String[] ss1 = {FAppSecret};
        SBUtils.releaseString(ss1);
        FAppSecret = ss1[0];
        String[] ss2 = {FAuthToken};
        SBUtils.releaseString(ss2);
        FAuthToken = ss2[0];
        String[] ss3 = {FAuthTokenSecret};
        SBUtils.releaseString(ss3);
        FAuthTokenSecret = ss3[0];
        String[] ss4 = {FAccessToken};
        SBUtils.releaseString(ss4);
        FAccessToken = ss4[0];
        String[] ss5 = {FRedirectURL};
        SBUtils.releaseString(ss5);
        FRedirectURL = ss5[0];
        super.Destroy();
    }
    
    /**
     * First step of the OAuth 1 flow. It clears all tokens and any pending OAuth2 client, switches
     * the client to OAuth 1 with no password, and posts a signed request to the request-token
     * endpoint. It stores the returned oauth_token and oauth_token_secret, which
     * getAuthorizationURL needs and requestAccessToken exchanges.
     */
    public final void startAuthorization() {
        TSBDropboxDataStorageStartAuthorizationVars context = new TSBDropboxDataStorageStartAuthorizationVars();
        byte[] Response = new byte[0];
        int Status = 0;
        context.self = this;
        context.self.checkTransport();
        String[] ss = {context.self.FAuthToken};
        SBUtils.releaseString(ss);
        context.self.FAuthToken = ss[0];
        String[] ss1 = {context.self.FAuthTokenSecret};
        SBUtils.releaseString(ss1);
        context.self.FAuthTokenSecret = ss1[0];
        String[] ss2 = {context.self.FAccessToken};
        SBUtils.releaseString(ss2);
        context.self.FAccessToken = ss2[0];
        Object[] os = {context.self.FOAuth};
        SBUtils.freeAndNil(os);
        context.self.FOAuth = (TElOAuth2Client) os[0];
        // OAuth2 is switched off first so that prepareHTTPRequest signs this request; with the
        // tokens cleared, the key is the app secret plus '&'.
        context.self.FHTTPClient.setUseOAuth2(false);
        ((TElHTTPCustomRequestParams)context.self.FHTTPClient.getRequestParameters()).setPassword(SBStrUtils.EmptyString);
        TElStringList Pars = new TElStringList();
        try
        {
            // Pars starts empty; signing fills it with the OAuth fields, which then go out as the
            // form body.
            context.self.prepareHTTPRequest("POST", requestTokenUrl, Pars, null, null);
            Status = context.self.FHTTPClient.postWebForm(requestTokenUrl, Pars, SBStrUtils.EmptyString, 
                    SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
        }
        finally
        {
            Object[] os1 = {Pars};
            SBUtils.freeAndNil(os1);
            Pars = (TElStringList) os1[0];
        }
        if (Status == 200)
        {
            Response = SBStreams.streamReadAll(context.self.FOutputStream);
            SBStreams.streamClear(context.self.FOutputStream);
            // The body is read as UTF-8 text of the form name=value&name=value.
            extractTokenData(context, SBStrUtils.utf8ToStr(Response));
            byte[][] bs = {Response};
            SBUtils.releaseArray(bs);
            Response = bs[0];
        }
        else
        {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", 
                    Status, context.self.FHTTPClient.getServerReasonPhrase());
        }
    }
    
    // Parses an '&'-separated list of name=value pairs and picks the OAuth token and its secret
    public static final void extractTokenData(TSBDropboxDataStorageStartAuthorizationVars context, String S) {
        String remaining = "";
        String previous = "";
        String token = "";
        String value = "";
        int index = 0;
        TElStringList parts = new TElStringList();
        try
        {
            remaining = S;
            // Each pass cuts the text at the first '&'. 'oauth_token_secret=s&oauth_token=t'
            // yields parts 'oauth_token_secret=s' and 'oauth_token=t', after which
            // FAuthTokenSecret is s and FAuthToken is t. Without a separator, the whole remainder
            // becomes the last part.
            while ((remaining == null ? 0 : remaining.length()) > 0)
            {
                previous = remaining;
                String[] tokenOut = new String[1];
                String[] valueOut = new String[1];
                boolean split = SBStrUtils.stringSplitPV(remaining, tokenOut, valueOut, (char)38);
                token = tokenOut[0];
                value = valueOut[0];
                if (!split)
                {
                    parts.add(previous);
                }
                else
                {
                    parts.add(token);
                }
                remaining = value;
            }
            // Names other than the two token fields are ignored, and for a repeated name the last
            // occurrence wins.
            for (index = 0; index <= parts.getCount() - 1; index++)
            {
                if (system.fpc_unicodestr_compare_equal(parts.name(index), "oauth_token_secret") == 0)
                {
                    context.self.FAuthTokenSecret = parts.value(index);
                }
                else
                {
                    if (system.fpc_unicodestr_compare_equal(parts.name(index), "oauth_token") == 0)
                    {
                        context.self.FAuthToken = parts.value(index);
                    }
                }
            }
        }
        finally
        {
            Object[] os = {parts};
            SBUtils.freeAndNil(os);
            parts = (TElStringList) os[0];
        }
    }
    
    public final String getAuthorizationURL() {
        String result = "";
        result = getAuthorizationURL("", "");
        return result;
    }
    
    public final String getAuthorizationURL(String Callback) {
        String result = "";
        result = getAuthorizationURL(Callback, "");
        return result;
    }


// AUTHORIZATION HELPERS

    static String authorizationBaseUrl = "https://www.dropbox.com/1/oauth/authorize";
    /**
     * Endpoint where requestAccessToken trades the authorized request token for an access token
     * pair.
     */
    static String accessTokenUrl = "https://api.dropbox.com/1/oauth/access_token";

    /**
     * Builds the OAuth 1 authorize URL: the base, '?oauth_token=<token>', then
     * '&oauth_callback=<URL-encoded callback>' and '&locale=<locale>' when each is non-empty. It
     * raises when startAuthorization has not produced a token.
     */
    public final String getAuthorizationURL(String Callback, String Locale) {
        String Result;
        Result = new String("");
        if ( ((FAuthToken == null) ? 0 : FAuthToken.length()) != 0 )    {
        Result = authorizationBaseUrl + "?oauth_token=" + FAuthToken;
        if ( ((Callback == null) ? 0 : Callback.length()) > 0 )    {
        Result = Result + "&oauth_callback=" + SBEncoding.urlEncode(Callback);
        };
        if ( ((Locale == null) ? 0 : Locale.length()) > 0 )    {
        Result = Result + "&locale=" + Locale;
        };
        }   else    {
        throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_AUTH_NOT_STARTED,
                "Authorization has not been started; call StartAuthorization or StartAuthorization2 method first");
        };
        return Result;
    }

    /**
     * Second step of OAuth 1. It posts a request signed with the request token and its secret to
     * the access-token endpoint, and replaces both with the access token pair from the reply.
     */
    public final void requestAccessToken() {
        int statusCode;
        byte[] data;

        data = new byte[0];
        statusCode = 0;
        // carries this instance into the nested token parser
        TSBDropboxDataStorageRequestAccessTokenVars nestedVars = new TSBDropboxDataStorageRequestAccessTokenVars();
        nestedVars.self = this;
            if (FHTTPClient != null)
            {
                TElStringList pars = new TElStringList();
                try
                {
                    prepareHTTPRequest("POST", accessTokenUrl, pars, null, null);
                    statusCode = FHTTPClient.postWebForm(accessTokenUrl, pars, SBStrUtils.EmptyString, SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
                }
                finally {
                    SBUtils.freeAndNil(new Object[] { pars });
                }
                //
                if (statusCode == 200)
                {
                    data = SBStreams.streamReadAll(FOutputStream);

                    SBStreams.streamClear(FOutputStream);

                    extractTokenData(nestedVars, SBStrUtils.utf8ToStr(data));
                    SBUtils.releaseArray(new byte[][] { data });
                }
                else
                    throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", statusCode, FHTTPClient.getServerReasonPhrase());
            }
            else
                throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_NO_HTTP_CLIENT, "HTTP client object not found");
    }

    /**
     * Parses the same way as the other overload, writing into the instance carried by the
     * access-token context.
     */
    public static final void extractTokenData(TSBDropboxDataStorageRequestAccessTokenVars parent, String S) {
        String tmp, tmpCopy, token, value;
        int n, i;
        TElStringList parts;
        parts = new TElStringList();

        try {
            tmp = S;
            while (true)
            {
                if (((tmp == null) ? 0 : tmp.length()) > 0)
                {
                    tmpCopy = tmp;
                    String[] tokenOut = new String[] { "" };
                    String[] valueOut = new String[] { "" };
                    boolean split = SBStrUtils.stringSplitPV(tmp, tokenOut, valueOut, (char)('&'));
                    token = tokenOut[0];
                    value = valueOut[0];
                    if (!split)
                        parts.add(tmpCopy);
                    else
                        parts.add(token);

                    tmp = value;
                }
                else
                    break;
            }

            // n becomes the last index; the do-while visits 0..n, and an empty list skips it.
            n = parts.getCount();

            n = n - 1;
            if (n >= 0)
            {
                i = -1;
                do
                {
                    i = i + 1;
                    if (system.fpc_unicodestr_compare_equal(parts.name(i), "oauth_token_secret") == 0)
                        parent.self.FAuthTokenSecret = parts.value(i);
                    else if (system.fpc_unicodestr_compare_equal(parts.name(i), "oauth_token") == 0)
                        parent.self.FAuthToken = parts.value(i);
                }
                while (n > i);
            };
        } 
        finally
        {
          SBUtils.freeAndNil(new Object[] { parts });
        };
    }

    

    /**
     * Starts the OAuth2 code flow, or confirms a stored access token. When FAccessToken is set and
     * has no expiry or a later one, it is installed as the bearer and probed with acquireObject.
     * Success returns an empty string, meaning no browser step is needed. Otherwise OAuth 1 tokens
     * are cleared and a new TElOAuth2Client produces the authorization URL the caller must open.
     */
    public final String startAuthorization2() {
        String Result;
        TElDropboxDataStorageObject obj;

            Result = SBStrUtils.EmptyString;

            // Any pending OAuth2 client is freed first, so a repeated call restarts the flow.
            Object[] oauthHolder = new Object[] { FOAuth };
            SBUtils.freeAndNil(oauthHolder);
            FOAuth = (TElOAuth2Client) oauthHolder[0];
            checkTransport();
            String[] authToken = new String[] { FAuthToken };
            SBUtils.releaseString(authToken);
            FAuthToken = authToken[0];
            String[] authTokenSecret = new String[] { FAuthTokenSecret };
            SBUtils.releaseString(authTokenSecret);
            FAuthTokenSecret = authTokenSecret[0];

            if (!SBStrUtils.stringIsEmpty(FAccessToken) && (SBUtils.isEmptyDateTime(FAccessTokenExpiresAt) || SBUtils.dateTimeBefore(SBUtils.dateTimeUtcNow(), FAccessTokenExpiresAt)))
            {
                ((TElHTTPCustomRequestParams)FHTTPClient.getRequestParameters()).setPassword(FAccessToken);
                FHTTPClient.setUseOAuth2(true);
                try
                {
                    // Only an EElDropboxDataStorageError from the probe leads to a new flow; other
                    // exceptions propagate.
                    obj = (TElDropboxDataStorageObject) acquireObject();
                    obj.release();
                    return Result;
                }
                catch (EElDropboxDataStorageError e) {
                    // the stored access token is not accepted; start a new authorization
                    cancelAuthorization2();
                }
            };

            // Bearer mode and the password are cleared before the new flow starts.
            FHTTPClient.setUseOAuth2(false);
            ((TElHTTPCustomRequestParams)FHTTPClient.getRequestParameters()).setPassword(SBStrUtils.EmptyString);

            FHTTPClient.setMaxRedirections(3);
            FHTTPClient.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
            FHTTPClient.setHTTPVersion(TSBHTTPVersion.hvHTTP11);


            FOAuth = new TElOAuth2Client();
            FOAuth.setAuthURL("https://www.dropbox.com/1/oauth2/authorize");
            FOAuth.setClientID(FAppKey);
            FOAuth.setClientSecret(FAppSecret);
            FOAuth.setGrantType(TSBOAuth2GrantType.oauthAuthorizationCode);
            FOAuth.setRedirectURL(FRedirectURL);
            FOAuth.setTokenURL("https://api.dropbox.com/1/oauth2/token");
            FOAuth.setUseURLParams(false);


            // start returns the request whose URL the user must visit; only that URL is kept, and
            // the request is freed.
            TElOAuth2Request request = FOAuth.start();
            Result = request.getURL();
            SBUtils.freeAndNil(new Object[] { request });

            return Result;
    }

    /**
     * Finishes the OAuth2 flow with the code the user obtained. The code is wrapped into a
     * synthetic request line that the OAuth2 client can process, the resulting token request is
     * posted, and the reply is processed; a null result means the token was obtained. The access
     * token and expiry are then stored, bearer mode is enabled and the OAuth2 client is freed.
     */
    public final void completeAuthorization2(String AuthorizationCode) {
        TElOAuth2Request request;
        TElStringList header;
        byte[] buffer;


            if (FOAuth != null)
            {
                buffer = new byte[0];
                request = null;
                if (!SBStrUtils.stringIsEmpty(AuthorizationCode))
                {
                    try
                    {
                        header = new TElStringList();
                        try
                        {
                            String line;
                            line = "";
                            // The code 'abc' becomes 'GET /?code=abc HTTP/1.1'.
                            line += "GET /?code=" + SBEncoding.urlEncode(AuthorizationCode) + " HTTP/1.1";
                            header.add(line);
                            request = FOAuth.process(header, SBUtils.emptyArray());
                        }
                        finally {
                            SBUtils.freeAndNil(new Object[] { header });
                        }
                        //
                        ((TElHTTPParams)FHTTPClient.getRequestParameters()).getCustomHeaders().assign(request.getHeader());

                        // The token request's headers were copied in as custom headers for this
                        // single post and are cleared right after it.
                        SBStreams.streamClear(FOutputStream);
                        FHTTPClient.setOutputStream(FOutputStream);
                        FHTTPClient.post(request.getURL(), request.getBody());
                        ((TElHTTPParams)FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
                        //
                        if (FHTTPClient.getServerStatusCode() == 200)
                        {
                            // The reply is copied into buffer, sized to the stream; an empty reply
                            // leaves buffer empty.
                            buffer = (byte[])system.fpc_setlength_dynarr_generic(buffer, new byte[(int)SBStreams.streamSize(FOutputStream)], false, true);
                            if (((buffer != null) ? buffer.length : 0) > 0)
                            {
                                ((TElStream)FOutputStream).setPosition(0);
                                byte[][] bufferHolder = new byte[][] { buffer };
                                SBStreams.streamRead(FOutputStream, bufferHolder, 0, ((buffer != null) ? buffer.length : 0));
                                buffer = bufferHolder[0];
                                SBStreams.streamClear(FOutputStream);
                            };
                            //
                            Object[] requestHolder = new Object[] { request };
                            SBUtils.freeAndNil(requestHolder);
                            request = (TElOAuth2Request) requestHolder[0];
                            // A further request coming out of process means the exchange did not
                            // complete, which is reported as failure.
                            request = FOAuth.process(FHTTPClient.getResponseHeaders(), buffer);
                            if (request != null)
                                throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_AUTH_FAILED, "Authorization failed");
                            SBUtils.releaseArray(new byte[][] { buffer });
                        }
                        else
                            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", FHTTPClient.getServerStatusCode(), FHTTPClient.getServerReasonPhrase());
                    }
                    finally {
                        SBUtils.freeAndNil(new Object[] { request });
                    }
                }
                else
                    throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_AUTH_CODE, "Authorization code could not be empty");

                // Reached only after a successful exchange, since every failure above has already
                // thrown.
                FAccessToken = FOAuth.getAccessToken();
                FAccessTokenExpiresAt = FOAuth.getExpiresAt();

                ((TElHTTPCustomRequestParams)FHTTPClient.getRequestParameters()).setPassword(FAccessToken);
                FHTTPClient.setUseOAuth2(true);

                Object[] oauthHolder = new Object[] { FOAuth };
                SBUtils.freeAndNil(oauthHolder);
                FOAuth = (TElOAuth2Client) oauthHolder[0];
            }
            else
                throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_AUTH_NOT_STARTED,
                        "Authorization has not been started; call StartAuthorization or StartAuthorization2 method first");
    }

    /**
     * Drops the OAuth2 client and the stored access token, marks the expiry empty and closes the
     * HTTP connection when a client is set.
     */
    public final void cancelAuthorization2() {
        Object[] oauthHolder = new Object[] { FOAuth };
        SBUtils.freeAndNil(oauthHolder);
        FOAuth = (TElOAuth2Client) oauthHolder[0];
        String[] accessToken = new String[] { FAccessToken };
        SBUtils.releaseString(accessToken);
        FAccessToken = accessToken[0];
        FAccessTokenExpiresAt = SBUtils.emptyDateTime();

        if (FHTTPClient != null)
            ((TElCustomSimpleSSLClient)FHTTPClient).close(false);
    }


    public final String getAccountInfoStr() {
        String Result;

        // Raw account JSON as text, using the default locale.
        Result = getAccountInfoStr(FDefaultLocale);

        return Result;
    }

    public final String getAccountInfoStr(String Locale) {
        String Result;
        byte[] buf;

            buf = new byte[0];
            buf = intGetAccountInfo(Locale);
            Result = SBStrUtils.utf8ToStr(buf);
            SBUtils.releaseArray(new byte[][] { buf });

            return Result;
    }

    public final TElDropboxAccountInfo getAccountInfo() {
        TElDropboxAccountInfo Result;

            Result = getAccountInfo(FDefaultLocale);

            return Result;
    }

    public final TElDropboxAccountInfo getAccountInfo(String Locale) {
        TElDropboxAccountInfo Result;
        byte[] buf;

            buf = new byte[0];

            // The raw bytes are released once parsed.
            buf = intGetAccountInfo(Locale);
            Result = parseAccountInfo(buf);
            SBUtils.releaseArray(new byte[][] { buf });

            return Result;
    }



// OBJECTS

    public final TElDropboxDataStorageObject acquireObject(String Path) {
        TElDropboxDataStorageObject Result;

            Result = acquireObject(Path, SBStrUtils.EmptyString);

            return Result;
    }

    /**
     * Fetches an object by path and optional revision with the default locale; the returned object
     * belongs to the caller.
     */
    public final TElDropboxDataStorageObject acquireObject(String Path, String Rev) {
        TElDropboxDataStorageObject Result;
        TElDropboxBaseParams params;

            Result = null;

        params = new TElDropboxObjectAcquireParams(Path, FDefaultLocale, Rev, null);

        try
        {
            Result = (TElDropboxDataStorageObject)dsAcquireObject(params);
        }
        finally {
            SBUtils.freeAndNil(new Object[] { params });
        }

        return Result;
    }

    public final void list(String Path, TElDataStorageObjectList Objects) {
        TElDropboxListParams pars;

        // The list params are built here and freed after dsList, whether it succeeds or throws.
        pars = new TElDropboxListParams(Path, SBStrUtils.EmptyString, -1, SBStrUtils.EmptyString, true, false, SBStrUtils.EmptyString, null);

        try
        {
            dsList(pars, Objects);
        }
        finally
        {
          SBUtils.freeAndNil(new Object[] { pars });
        };
    }

    public final void list(TElDropboxDataStorageObject Dir, TElDataStorageObjectList Objects) {
            // Only folder objects can be listed; a file raises.
            if (!Dir.getDirectory())
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, "Cannot perform List on a file");
            list(Dir.getPath(), Objects);
    }

    /**
     * Lists Path and returns only the object paths; the temporary object list is freed afterwards.
     */
    public final String[] list(String Path) {
        String[] Result;
        TElDropboxListParams pars;
        TElDataStorageObjectList objs;
        int i;

            Result = new String[0];

            pars = null;

            objs = new TElDataStorageObjectList();

            try
            {
                pars = new TElDropboxListParams(Path, SBStrUtils.EmptyString, -1, SBStrUtils.EmptyString, true, false, SBStrUtils.EmptyString, null);

                try
                {
                    dsList(pars, objs);
                }
                finally
                {
                  SBUtils.freeAndNil(new Object[] { pars });
                };

                Result = (String[])system.fpc_setlength_dynarr_generic(Result, new String[objs.getCount()], false, true);
                if (objs.getCount() - 1 >= 0)
                {
                    i = -1;
                    do
                    {
                        i = i + 1;
                        Result[i] = ((TElDropboxDataStorageObject)objs.getObject(i)).getPath();
                    }
                    while (objs.getCount() - 1 > i);
                };
            }
            finally
            {
                SBUtils.freeAndNil(new Object[] { objs });
            };

            return Result;
    }

    public final String[] list(TElDropboxDataStorageObject Dir) {
        String[] Result;
            Result = new String[0];

            if (!Dir.getDirectory())
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, "Cannot perform List on a file");
            Result = list(Dir.getPath());

            return Result;
    }

    public final TElDropboxDataStorageObject createObject(String Path) {
        TElDropboxDataStorageObject Result;

            Result = createObject(Path, null);

            return Result;
    }

    /**
     * Creates an object by writing an empty stream with the storage-wide overwrite flag, then
     * fetches its info with acquireObject; the caller owns the result.
     */
    public final TElDropboxDataStorageObject createObject(String Path, TElCustomDataStorageSecurityHandler Handler) {
        TElDropboxDataStorageObject Result;
        TElMemoryStream emptyStream;

            Result = null;
            emptyStream = new TElMemoryStream();
            try
            {
                writeObject(Path, super.FOverwrite, SBStrUtils.EmptyString, emptyStream, Handler);
                Result = acquireObject(Path);
            }
            finally
            {
              SBUtils.freeAndNil(new Object[] { emptyStream });
            };

            return Result;
    }

/**
 * Data storage that keeps its objects in Dropbox and talks to the Dropbox REST API.
 */

	public final void deleteObject(String Path) {
		// Deletes by path with a null object slot, so dsDeleteObject frees nothing but the params
		// freed here.
		TElDropboxBaseParams FOpPars = new TElDropboxBaseParams(Path, null);
		try {
			dsDeleteObject(new TElCustomDataStorageObject[]{null}, FOpPars);
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
	}

	/**
	 * Deletes the object and its metadata file. dsDeleteObject frees Obj, so the caller must drop
	 * its reference.
	 */
	public final void deleteObject(TElDropboxDataStorageObject Obj) {
		dsDeleteObject(new TElCustomDataStorageObject[]{Obj}, null);
	}

	public final boolean objectExists(String Path) {
		return objectExists(Path, "");
	}

	/**
	 * Returns false when the info request fails with an exception the default handler does not
	 * rethrow, such as a non-200 reply; other exceptions propagate.
	 */
	public final boolean objectExists(String Path, String Rev) {
		try {
			getObjectInfo(Path, Rev, "", null);
			return true;
		} catch (Exception E) {
			if (SBUtils.defaultExceptionHandler(E)) throw E;
			return false;
		}
	}

	public final boolean objectExists(TElDropboxDataStorageObject Obj) {
		return objectExists(Obj.getPath(), Obj.getRev());
	}

	/**
	 * Reloads Obj's fields from the server, including the secured metadata for files.
	 */
	public final void refreshObject(TElDropboxDataStorageObject Obj) {
		getObjectInfo(Obj.getPath(), Obj.getRev(), "", Obj);
	}

	/**
	 * Path must be non-empty, since charAt(0) throws StringIndexOutOfBoundsException on an empty
	 * string.
	 */
	public final void writeObject(String Path, boolean Overwrite, String ParentRev, TElStream Data, TElCustomDataStorageSecurityHandler Handler) {
		String FmtPath = "";
		// Dropbox paths are absolute, so a leading slash is added when missing
		if (Path.charAt(0) == '/') {
			FmtPath = Path;
		} else {
			FmtPath = "/" + Path;
		}
		TElDropboxObjectWriteParams FOpPars = new TElDropboxObjectWriteParams(FmtPath, FDefaultLocale, Overwrite, ParentRev, "", null);
		try {
			dsWriteObject(Data, 0L, null, FOpPars, Handler);
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
	}

	public final void writeObject(String Path, TElStream Data, TElCustomDataStorageSecurityHandler Handler) {
		writeObject(Path, true, "", Data, Handler);
	}

	public final void writeObject(TElDropboxDataStorageObject Obj, TElStream Data, TElCustomDataStorageSecurityHandler Handler) {
		writeObject(Obj.getPath(), true, "", Data, Handler);
	}

	/**
	 * A security handler handed back by the read is freed, since no object keeps it.
	 */
	public final void readObject(String Path, TElStream Strm) {
		readObject(Path, "", Strm);
	}

	public final void readObject(String Path, String Rev, TElStream Strm) {
		TElCustomDataStorageSecurityHandler Handler = null;
		TElDropboxObjectReadParams FOpPars = new TElDropboxObjectReadParams(Path, Rev, null, true);
		try {
			TElCustomDataStorageSecurityHandler[] Handlers = new TElCustomDataStorageSecurityHandler[]{Handler};
			dsReadObject(Strm, null, FOpPars, Handlers);
			Handler = Handlers[0];
			if (Handler != null) {
				SBUtils.freeAndNil(new Object[]{Handler});
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
	}

	public final void readObject(TElDropboxDataStorageObject Obj, TElStream Strm) {
		readObject(Obj, SBStrUtils.EmptyString, Strm);
	}

	public final void readObject(TElDropboxDataStorageObject Obj, String Rev, TElStream Strm) {
		TElCustomDataStorageSecurityHandler Handler = null;
		if (((TElCustomDataStorageObject) Obj).FHandler == null) {
			Handler = null;
		} else {
			Handler = ((TElCustomDataStorageObject) Obj).FHandler;
		}
		TElDropboxObjectReadParams FOpPars = new TElDropboxObjectReadParams(Obj.getPath(), Rev, null, true);
		try {
			TElCustomDataStorageSecurityHandler[] Handlers = new TElCustomDataStorageSecurityHandler[]{Handler};
			dsReadObject(Strm, Obj, FOpPars, Handlers);
			Handler = Handlers[0];
			// the object takes ownership of a handler it did not have before
			if (Handler != null && Handler != ((TElCustomDataStorageObject) Obj).FHandler) {
				if (((TElCustomDataStorageObject) Obj).FHandler != null) {
					SBUtils.freeAndNil(new Object[]{((TElCustomDataStorageObject) Obj).FHandler});
				}
				((TElCustomDataStorageObject) Obj).FHandler = Handler;
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
	}

	/**
	 * Offset and Size pass through dsReadBlock, and Read[0] receives the count; a handler handed
	 * back is freed.
	 */
	public final void readBlock(String Path, TElStream Strm, long Offset, long Size, long[] Read) {
		readBlock(Path, Strm, Offset, Size, Read, "");
	}

	public final void readBlock(String Path, TElStream Strm, long Offset, long Size, long[] Read, String Rev) {
		TElCustomDataStorageSecurityHandler Handler = null;
		TElDropboxObjectReadParams FOpPars = new TElDropboxObjectReadParams(Path, Rev, null, true);
		try {
			Handler = null;
			TElCustomDataStorageSecurityHandler[] Handlers = new TElCustomDataStorageSecurityHandler[]{Handler};
			dsReadBlock(Offset, Size, Strm, Read, null, FOpPars, Handlers);
			Handler = Handlers[0];
			if (Handler != null) {
				SBUtils.freeAndNil(new Object[]{Handler});
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
	}

	/**
	 * Runs a server-side search under Path and adds the matches to Objects. Metadata files are
	 * included only when FHideMetadataObjects is off, and the query text is URL-encoded before
	 * signing.
	 */
	public final void search(String Path, String Query, boolean IncludeDeleted, TElDataStorageObjectList Objects) {
		String QueryURL = "";
		QueryURL = composeResourceURL("https://api.dropbox.com/1/search/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
		TElStringList QueryPars = new TElStringList();
		try {
			if (!SBStrUtils.stringIsEmpty(FDefaultLocale)) {
				QueryPars.add("locale=" + FDefaultLocale);
			}
			QueryPars.add("query=" + SBEncoding.urlEncode(Query));
			if (!IncludeDeleted) {
				QueryPars.add("include_deleted=false");
			} else {
				QueryPars.add("include_deleted=true");
			}
			prepareHTTPRequest("GET", QueryURL, QueryPars, null, null);
			QueryURL = appendQueryPars(QueryURL, QueryPars);
		} finally {
			SBUtils.freeAndNil(new Object[]{QueryPars});
		}
		int StatusCode = FHTTPClient.get(QueryURL);
		SBUtils.releaseString(new String[]{QueryURL});
		if (StatusCode == 200) {
			SBStreams.streamRewind(FOutputStream);
			processJSONObjectArray(FOutputStream, Objects, !FHideMetadataObjects);
		} else {
			throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", Integer.valueOf(StatusCode), FHTTPClient.getServerReasonPhrase());
		}
	}

	public final void search(String Path, String Query, TElDataStorageObjectList Objects) {
		search(Path, Query, false, Objects);
	}

	/**
	 * Returns only the paths of the matches; the temporary list is freed.
	 */
	public final String[] search(String Path, String Query, boolean IncludeDeleted) {
		String[] paths = new String[0];
		TElDataStorageObjectList Objects = new TElDataStorageObjectList();
		try {
			search(Path, Query, IncludeDeleted, Objects);
			paths = new String[Objects.getCount()];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = ((TElDropboxDataStorageObject)Objects.getObject(i)).getPath();
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{Objects});
		}
		return paths;
	}

	public final String[] search(String Path, String Query) {
		return search(Path, Query, false);
	}

	/**
	 * Acquires the copy by default.
	 */
	public final TElCustomDataStorageObject copyObject(String SourcePath, String DestPath, TElCustomDataStorageSecurityHandler NewHandler) {
		return copyObject(SourcePath, DestPath, NewHandler, true);
	}

	public final TElCustomDataStorageObject copyObject(TElDropboxDataStorageObject Obj, String DestPath, TElCustomDataStorageSecurityHandler NewHandler) {
		return copyObject(Obj, DestPath, NewHandler, true);
	}

	public final TElCustomDataStorageObject copyObjectFromRef(String CopyRef, String DestPath, TElCustomDataStorageSecurityHandler NewHandler) {
		return copyObjectFromRef(CopyRef, DestPath, NewHandler, true);
	}

	/**
	 * Copies by path through dsCopyObject with the default locale, and frees any handler handed
	 * back for the source.
	 */
	public final TElCustomDataStorageObject copyObject(String SourcePath, String DestPath, TElCustomDataStorageSecurityHandler NewHandler, boolean AcquireObject) {
		TElCustomDataStorageObject result = null;
		TElCustomDataStorageSecurityHandler HandlerReference = null;
		TElDropboxObjectCopyParams FOpPars = new TElDropboxObjectCopyParams(SourcePath, DestPath, FDefaultLocale, "", null);
		try {
			HandlerReference = null;
			TElCustomDataStorageSecurityHandler[] Handlers = new TElCustomDataStorageSecurityHandler[]{HandlerReference};
			result = dsCopyObject(null, FOpPars, Handlers, NewHandler);
			HandlerReference = Handlers[0];
			if (HandlerReference != null) {
				SBUtils.freeAndNil(new Object[]{HandlerReference});
			}
			// the caller does not want the copied object, so it is released here
			if (!AcquireObject) {
				SBUtils.freeAndNil(new Object[]{result});
				result = null;
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
		return result;
	}

	public final TElCustomDataStorageObject copyObject(TElDropboxDataStorageObject Obj, String DestPath, TElCustomDataStorageSecurityHandler NewHandler, boolean AcquireObject) {
		return copyObject(Obj.getPath(), DestPath, NewHandler, AcquireObject);
	}

	/**
	 * The copy params carry an empty source path together with the copy reference; the handler and
	 * AcquireObject rules match the path form.
	 */
	public final TElCustomDataStorageObject copyObjectFromRef(String CopyRef, String DestPath, TElCustomDataStorageSecurityHandler NewHandler, boolean AcquireObject) {
		TElCustomDataStorageObject result = null;
		TElCustomDataStorageSecurityHandler HandlerReference = null;
		TElDropboxObjectCopyParams FOpPars = new TElDropboxObjectCopyParams("", DestPath, FDefaultLocale, CopyRef, null);
		try {
			HandlerReference = null;
			TElCustomDataStorageSecurityHandler[] Handlers = new TElCustomDataStorageSecurityHandler[]{HandlerReference};
			result = dsCopyObject(null, FOpPars, Handlers, NewHandler);
			HandlerReference = Handlers[0];
			if (HandlerReference != null) {
				SBUtils.freeAndNil(new Object[]{HandlerReference});
			}
			// the caller does not want the copied object, so it is released here
			if (!AcquireObject) {
				SBUtils.freeAndNil(new Object[]{result});
				result = null;
			}
		} finally {
			SBUtils.freeAndNil(new Object[]{FOpPars});
		}
		return result;
	}

	/**
	 * Asks the server for a copy reference to Path and returns its 'copy_ref' field. A reply that
	 * is not a JSON object, or an empty field, raises.
	 */
	public final String createCopyReference(String Path) {
		String result = "";
		String URL = "";
		byte[] JSONBuffer = new byte[0];
		URL = composeResourceURL("https://api.dropbox.com/1/copy_ref/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
		TElStringList QueryPars = new TElStringList();
		try {
			// The list starts empty but signing adds the OAuth fields, which then go into the URL.
			prepareHTTPRequest("GET", URL, QueryPars, null, null);
			URL = appendQueryPars(URL, QueryPars);
		} finally {
			SBUtils.freeAndNil(new Object[]{QueryPars});
		}
		int StatusCode = FHTTPClient.get(URL);
		SBUtils.releaseString(new String[]{URL});
		if (StatusCode == 200) {
			JSONBuffer = SBStreams.streamReadAll(FOutputStream);
			SBStreams.streamClear(FOutputStream);
			TElJsonEntity Root = TElJsonEntity.read(TElJsonEntity.class, JSONBuffer);
			SBUtils.releaseArray(new byte[][]{JSONBuffer});
			if (!(Root instanceof TElJsonObject)) {
				SBUtils.freeAndNil(new Object[]{Root});
				throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_JSON_RESPONSE, "Invalid JSON response");
			}
			result = ((TElJsonObject)Root).getStringValue("copy_ref", "");
			SBUtils.freeAndNil(new Object[]{Root});
			if (SBStrUtils.stringIsEmpty(result)) {
				throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_FAILED_GET_COPY_REF, "Failed to retrieve copy reference");
			}
		} else {
			throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", Integer.valueOf(StatusCode), FHTTPClient.getServerReasonPhrase());
		}
		return result;
	}

	public final String createCopyReference(TElDropboxDataStorageObject Obj) {
		return createCopyReference(Obj.getPath());
	}

	/**
	 * Returns the 'url' field of the media reply. Empty or non-object replies raise with the same
	 * error code and message as createCopyReference.
	 */
	public final String getDirectLink(String Path) {
		String result = "";
		String URL = "";
		byte[] JSONBuffer = new byte[0];
		URL = composeResourceURL("https://api.dropbox.com/1/media/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
		TElStringList QueryPars = new TElStringList();
		try {
			prepareHTTPRequest("GET", URL, QueryPars, null, null);
			URL = appendQueryPars(URL, QueryPars);
		} finally {
			SBUtils.freeAndNil(new Object[]{QueryPars});
		}
		int StatusCode = FHTTPClient.get(URL);
		SBUtils.releaseString(new String[]{URL});
		if (StatusCode == 200) {
			JSONBuffer = SBStreams.streamReadAll(FOutputStream);
			SBStreams.streamClear(FOutputStream);
			TElJsonEntity Root = TElJsonEntity.read(TElJsonEntity.class, JSONBuffer);
			SBUtils.releaseArray(new byte[][]{JSONBuffer});
			if (!(Root instanceof TElJsonObject)) {
				SBUtils.freeAndNil(new Object[]{Root});
				throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_JSON_RESPONSE, "Invalid JSON response");
			}
			result = ((TElJsonObject)Root).getStringValue("url", SBStrUtils.EmptyString);
			SBUtils.freeAndNil(new Object[]{Root});
			if (SBStrUtils.stringIsEmpty(result)) {
				throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_FAILED_GET_COPY_REF, "Failed to retrieve copy reference");
			}
		} else {
			throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", Integer.valueOf(StatusCode), FHTTPClient.getServerReasonPhrase());
		}
		return result;
	}


    public final String getDirectLink(TElDropboxDataStorageObject Obj) {
        String result = "";
        result = getDirectLink(Obj.getPath());
        return result;
    }

    /**
     * Returns the share link from the 'url' field, asking for a short form when Short is set.
     */
    public final String getPreviewLink(String Path, boolean Short) {
        String result = "";
        String URL = "";
        byte[] JsonBuf = new byte[0];
        int Status = 0;
        URL = composeResourceURL("https://api.dropbox.com/1/shares/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
        TElStringList QueryPars = new TElStringList();
        try {
            if (!Short) {
                QueryPars.add("short_url=false");
            }
            else {
                QueryPars.add("short_url=true");
            }
            prepareHTTPRequest("GET", URL, QueryPars, null, null);
            URL = appendQueryPars(URL, QueryPars);
        } finally {
            {
                Object[] holder = new Object[1];
                holder[0] = QueryPars;
                SBUtils.freeAndNil(holder);
                QueryPars = (TElStringList) holder[0];
            }
        }
        Status = FHTTPClient.get(URL);
        {
            String[] tmpArr = new String[1];
            system.fpc_initialize_array_unicodestring(tmpArr, 0);
            String[] tmp = tmpArr;
            tmp[0] = URL;
            SBUtils.releaseString(tmp);
            URL = tmp[0];
        }
        if (Status == 200) {
            JsonBuf = SBStreams.streamReadAll(FOutputStream);
            SBStreams.streamClear(FOutputStream);
            TElJsonEntity Root = TElJsonEntity.read(TElJsonEntity.class, JsonBuf);
            {
                byte[][] bytesArr = new byte[1][];
                system.fpc_initialize_array_dynarr(bytesArr, 0);
                byte[][] bytesTmp = bytesArr;
                bytesTmp[0] = JsonBuf;
                SBUtils.releaseArray(bytesTmp);
                JsonBuf = bytesTmp[0];
            }
            if (!(Root instanceof TElJsonObject)) {
                {
                    Object[] holder = new Object[1];
                    holder[0] = Root;
                    SBUtils.freeAndNil(holder);
                    Root = (TElJsonEntity) holder[0];
                }
                throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_JSON_RESPONSE, "Invalid JSON response");
            }
            result = ((TElJsonObject) Root).getStringValue("url", SBStrUtils.EmptyString);
            {
                Object[] holder = new Object[1];
                holder[0] = Root;
                SBUtils.freeAndNil(holder);
                Root = (TElJsonEntity) holder[0];
            }
            if (SBStrUtils.stringIsEmpty(result)) {
                throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_FAILED_GET_COPY_REF, "Failed to retrieve copy reference");
            }
            return result;
        }
        else {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
        }
    }

    public final String getPreviewLink(TElDropboxDataStorageObject Obj, boolean Short) {
        String result = "";
        result = getPreviewLink(Obj.getPath(), Short);
        return result;
    }

    /**
     * Downloads a thumbnail into Stream. The format is sent only when given; size ordinals 1 to 5
     * map to xs, s, m, l and xl, and any other ordinal sends no size.
     */
    public final void getThumbnail(String Path, String ImageFormat, TSBDropboxImageSize Size, TElStream Stream) {
        String URL = "";
        int Status = 0;
        URL = composeResourceURL("https://api-content.dropbox.com/1/thumbnails/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
        TElStringList QueryPars = new TElStringList();
        try {
            if (!SBStrUtils.stringIsEmpty(ImageFormat)) {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                system.fpc_unicodestr_concat(tmp, "format=", ImageFormat);
                QueryPars.add(tmp[0]);
            }
            switch (Size.fpcOrdinal()) {
                case 1 :
                    QueryPars.add("size=xs");
                break;
                case 2 :
                    QueryPars.add("size=s");
                break;
                case 3 :
                    QueryPars.add("size=m");
                break;
                case 4 :
                    QueryPars.add("size=l");
                break;
                case 5 :
                    QueryPars.add("size=xl");
                break;
            }
            // Stream is the output here, so the image bypasses FOutputStream.
            prepareHTTPRequest("GET", URL, QueryPars, null, Stream);
            URL = appendQueryPars(URL, QueryPars);
        } finally {
            {
                Object[] holder = new Object[1];
                holder[0] = QueryPars;
                SBUtils.freeAndNil(holder);
                QueryPars = (TElStringList) holder[0];
            }
        }
        Status = FHTTPClient.get(URL);
        {
            String[] tmpArr = new String[1];
            system.fpc_initialize_array_unicodestring(tmpArr, 0);
            String[] tmp = tmpArr;
            tmp[0] = URL;
            SBUtils.releaseString(tmp);
            URL = tmp[0];
        }
        if (Status != 200) {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
        }
    }

    public final void getThumbnail(TElDropboxDataStorageObject Obj, String Format, TSBDropboxImageSize Size, TElStream Stream) {
        getThumbnail(Obj.getPath(), Format, Size, Stream);
    }

    /**
     * Creates a folder with fileops/create_folder; any status other than 200 raises.
     */
    public final void createFolder(String Path) {
        String URL = "";
        int Status = 0;
        URL = composeResourceURL("https://api.dropbox.com/1/fileops/create_folder", SBStrUtils.EmptyString, SBStrUtils.EmptyString, null);
        TElStringList QueryPars = new TElStringList();
        try {
            {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                system.fpc_unicodestr_concat(tmp, "path=", SBEncoding.urlEncode(Path));
                QueryPars.add(tmp[0]);
            }
            QueryPars.add("root=auto");
            prepareHTTPRequest("POST", URL, QueryPars, null, null);
            // the request is prepared with the encoded path, the form is posted with the raw one
            {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                system.fpc_unicodestr_concat(tmp, "path=", Path);
                QueryPars.setString(0, tmp[0]);
            }
            Status = FHTTPClient.postWebForm(URL, QueryPars, SBStrUtils.EmptyString, SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
        } finally {
            {
                Object[] holder = new Object[1];
                holder[0] = QueryPars;
                SBUtils.freeAndNil(holder);
                QueryPars = (TElStringList) holder[0];
            }
            {
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = URL;
                SBUtils.releaseString(tmp);
                URL = tmp[0];
            }
        }
        if (Status == 200) {
            ;
        }
        else {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
        }
    }

    /**
     * Moves an object, then its metadata file. Both metadata paths are built first, so a path that
     * cannot have one raises before anything moves; the metadata move ignores failures.
     */
    public final void renameObject(String SourcePath, String DestPath) {
        String MDPathSource = "";
        String MDPathDest = "";
        dsStartOperation(TSBDataStorageOperation.dsoRename);
        MDPathSource = constructMetadataPath(SourcePath);
        MDPathDest = constructMetadataPath(DestPath);
        renameDropboxObject(SourcePath, DestPath, null, false);
        if (!super.FEmbeddedMetadataMode) {
            renameDropboxObject(MDPathSource, MDPathDest, null, true);
        }
        dsFinishOperation(TSBDataStorageOperation.dsoRename);
    }

    /**
     * Same steps as the path form, but Obj is reloaded from the move reply.
     */
    public final void renameObject(TElDropboxDataStorageObject Obj, String DestPath) {
        String MDPathSource = "";
        String MDPathDest = "";
        dsStartOperation(TSBDataStorageOperation.dsoRename);
        MDPathSource = constructMetadataPath(Obj.getPath());
        MDPathDest = constructMetadataPath(DestPath);
        renameDropboxObject(Obj.getPath(), DestPath, Obj, false);
        if (!super.FEmbeddedMetadataMode) {
            renameDropboxObject(MDPathSource, MDPathDest, null, true);
        }
        dsFinishOperation(TSBDataStorageOperation.dsoRename);
    }

    public final TElDropboxDataStorageObject restoreObject(String Path, String Rev) {
        TElDropboxDataStorageObject result = null;
        result = restoreObject(Path, Rev, true);
        return result;
    }

    /**
     * Posts a restore of Path to revision Rev. On success it optionally acquires the restored
     * object, which the caller then owns.
     */
    public final TElDropboxDataStorageObject restoreObject(String Path, String Rev, boolean AcquireObject) {
        String URL = "";
        TElDropboxDataStorageObject result = null;
        int Status = 0;
        URL = composeResourceURL("https://api.dropbox.com/1/restore/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
        TElStringList QueryPars = new TElStringList();
        try {
            if (!SBStrUtils.stringIsEmpty(FDefaultLocale)) {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                system.fpc_unicodestr_concat(tmp, "locale=", FDefaultLocale);
                QueryPars.add(tmp[0]);
            }
            {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                system.fpc_unicodestr_concat(tmp, "rev=", Rev);
                QueryPars.add(tmp[0]);
            }
            prepareHTTPRequest("POST", URL, QueryPars, null, null);
            Status = FHTTPClient.postWebForm(URL, QueryPars, SBStrUtils.EmptyString, SBStrUtils.EmptyString, null, SBStrUtils.EmptyString, false);
        } finally {
            {
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = URL;
                SBUtils.releaseString(tmp);
                URL = tmp[0];
            }
            {
                Object[] holder = new Object[1];
                holder[0] = QueryPars;
                SBUtils.freeAndNil(holder);
                QueryPars = (TElStringList) holder[0];
            }
        }
        if (Status == 200) {
            if (!AcquireObject) {
                result = null;
            }
            else {
                result = acquireObject(Path, SBStrUtils.EmptyString);
            }
        }
        else {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
        }
        return result;
    }

    /**
     * Lists up to 1000 revisions of Path into Objects; metadata entries are never filtered here.
     */
    public final void listRevisions(String Path, TElDataStorageObjectList Objects) {
        String URL = "";
        int Status = 0;
        URL = composeResourceURL("https://api.dropbox.com/1/revisions/", "auto", SBDropboxDataStorage.urlEncodePath(Path), null);
        TElStringList QueryPars = new TElStringList();
        try {
            if (!SBStrUtils.stringIsEmpty(FDefaultLocale)) {
                String buf = "";
                String[] tmpArr = new String[1];
                system.fpc_initialize_array_unicodestring(tmpArr, 0);
                String[] tmp = tmpArr;
                tmp[0] = buf;
                system.fpc_unicodestr_concat(tmp, "locale=", FDefaultLocale);
                QueryPars.add(tmp[0]);
            }
            QueryPars.add("rev_limit=1000");
            prepareHTTPRequest("GET", URL, QueryPars, null, null);
            URL = appendQueryPars(URL, QueryPars);
        } finally {
            {
                Object[] holder = new Object[1];
                holder[0] = QueryPars;
                SBUtils.freeAndNil(holder);
                QueryPars = (TElStringList) holder[0];
            }
        }
        Status = FHTTPClient.get(URL);
        {
            String[] tmpArr = new String[1];
            system.fpc_initialize_array_unicodestring(tmpArr, 0);
            String[] tmp = tmpArr;
            tmp[0] = URL;
            SBUtils.releaseString(tmp);
            URL = tmp[0];
        }
        if (Status == 200) {
            SBStreams.streamRewind(FOutputStream);
            processJSONObjectArray(FOutputStream, Objects, true);
        }
        else {
            throw new EElDropboxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());
        }
    }

    public final void listRevisions(TElDropboxDataStorageObject Obj, TElDataStorageObjectList Objects) {
        listRevisions(Obj.getPath(), Objects);
    }

    public TElHTTPSClient getHTTPClient() {
        TElHTTPSClient result = null;
        result = FHTTPClient;
        return result;
    }

    public String getAccessToken() {
        String result = "";
        result = FAccessToken;
        return result;
    }

    /**
     * A token set before startAuthorization2 lets that call skip the browser step when the server
     * accepts it.
     */
    public void setAccessToken(String Value) {
        FAccessToken = Value;
    }

    public Date getAccessTokenExpiration() {
        Date result = null;
        result = FAccessTokenExpiresAt;
        return result;
    }

    /**
     * An empty date marks the token as not expiring for startAuthorization2.
     */
    public void setAccessTokenExpiration(Date Value) {
        FAccessTokenExpiresAt = Value;
    }

    public String getRedirectURL() {
        String result = "";
        result = FRedirectURL;
        return result;
    }

    public void setRedirectURL(String Value) {
        FRedirectURL = Value;
    }

    public String getAppKey() {
        String result = "";
        result = FAppKey;
        return result;
    }

    public void setAppKey(String Value) {
        FAppKey = Value;
    }

    public String getAppSecret() {
        String result = "";
        result = FAppSecret;
        return result;
    }

    public void setAppSecret(String Value) {
        FAppSecret = Value;
    }

    public String getAuthToken() {
        String result = "";
        result = FAuthToken;
        return result;
    }

    public void setAuthToken(String Value) {
        FAuthToken = Value;
    }

    public String getAuthTokenSecret() {
        String result = "";
        result = FAuthTokenSecret;
        return result;
    }

    public void setAuthTokenSecret(String Value) {
        FAuthTokenSecret = Value;
    }

    public String getRoot() {
        String result = "";
        result = FRoot;
        return result;
    }

    public void setRoot(String Value) {
        FRoot = Value;
    }

    public TSBDropboxMetadataLocation getMetadataLocation() {
        TSBDropboxMetadataLocation result = TSBDropboxMetadataLocation.dmlColocatedObjects;
        result = FMetadataLocation;
        return result;
    }

    /**
     * Only changes where metadata is looked for; files written under another scheme stay where
     * they are.
     */
    public void setMetadataLocation(TSBDropboxMetadataLocation Value) {
        FMetadataLocation = Value;
    }

    public String getMetadataExtension() {
        String result = "";
        result = FMetadataExtension;
        return result;
    }

    public void setMetadataExtension(String Value) {
        FMetadataExtension = Value;
    }

    public String getMetadataDirName() {
        String result = "";
        result = FMetadataDirName;
        return result;
    }

    public void setMetadataDirName(String Value) {
        FMetadataDirName = Value;
    }

    public TSBDropboxSignatureMethod getSignatureMethod() {
        TSBDropboxSignatureMethod result = TSBDropboxSignatureMethod.dsmHMACSHA1;
        result = FSignatureMethod;
        return result;
    }

    public void setSignatureMethod(TSBDropboxSignatureMethod Value) {
        FSignatureMethod = Value;
    }

    public long getChunkedUploadThreshold() {
        long result = 0;
        result = FChunkedUploadThreshold;
        return result;
    }

    /**
     * Compared with the stream size on each write; 0 sends every write of a readable size through
     * chunked upload.
     */
    public void setChunkedUploadThreshold(long Value) {
        FChunkedUploadThreshold = Value;
    }

    public long getChunkedUploadChunkSize() {
        long result = 0;
        result = FChunkedUploadChunkSize;
        return result;
    }

    /**
     * Passed to each chunk's proxy stream as its size limit.
     */
    public void setChunkedUploadChunkSize(long Value) {
        FChunkedUploadChunkSize = Value;
    }

    public String getDefaultLocale() {
        String result = "";
        result = FDefaultLocale;
        return result;
    }

    public void setDefaultLocale(String Value) {
        FDefaultLocale = Value;
    }

    public boolean getHideMetadataObjects() {
        boolean result = false;
        result = FHideMetadataObjects;
        return result;
    }

    public void setHideMetadataObjects(boolean Value) {
        FHideMetadataObjects = Value;
    }

    public boolean getPickMetadataOnList() {
        boolean result = false;
        result = FPickMetadataOnList;
        return result;
    }

    public void setPickMetadataOnList(boolean Value) {
        FPickMetadataOnList = Value;
    }

    @Override
    public boolean getEmbeddedMetadataMode() {
        boolean result = false;
        result = super.getEmbeddedMetadataMode();
        return result;
    }

    @Override
    public void setEmbeddedMetadataMode(boolean Value) {
        super.setEmbeddedMetadataMode(Value);
    }

    /**
     * Returns a deep copy, so changing it does not change the stored hook.
     */
    public TSBDropboxBeforeRequestSigningEvent getOnBeforeRequestSigning() {
        TSBDropboxBeforeRequestSigningEvent result = new TSBDropboxBeforeRequestSigningEvent();
        ((FpcBaseProcVarType) FOnBeforeRequestSigning).fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies Value into the stored event, so later changes to Value are not seen.
     */
    public void setOnBeforeRequestSigning(TSBDropboxBeforeRequestSigningEvent Value) {
        ((FpcBaseProcVarType) Value).fpcDeepCopy(FOnBeforeRequestSigning);
    }

}
