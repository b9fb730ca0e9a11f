package ObnoRix.Cloud;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOAuth2Client;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPParams;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElDropboxDataStorage extends TElCustomDataStorage {

	protected TElMemoryStream FOutputStream;
	protected TElHTTPSClient FHTTPClient;
	protected TSBDropboxBeforeRequestSigningEvent FOnBeforeRequestSigning;
	protected String FRoot;
	protected String FAppKey;
	protected String FAppSecret;
	protected String FAuthToken;
	protected String FAuthTokenSecret;
	protected TSBDropboxMetadataLocation FMetadataLocation;
	protected TSBDropboxSignatureMethod FSignatureMethod;
	protected long FProxyProcessed;
	protected long FProxyTotal;
	protected TSBDataStorageProgressFunc FProxyCurrProgressFunc;
	protected String FMetadataExtension;
	protected String FMetadataDirName;
	protected long FChunkedUploadThreshold;
	protected long FChunkedUploadChunkSize;
	protected String FDefaultLocale;
	protected boolean FHideMetadataObjects;
	protected boolean FPickMetadataOnList;
	protected String FAccessToken;
	protected Date FAccessTokenExpiresAt;
	protected String FRedirectURL;
	protected TElOAuth2Client FOAuth;

	static String startAuthorization$$206$ReqTokenUrl = "https://api.dropbox.com/1/oauth/request_token";

	static String getAuthorizationURL$$209$BaseUrl = "https://www.dropbox.com/1/oauth/authorize";

	static String requestAccessToken$$210$ReqTokenUrl = "https://api.dropbox.com/1/oauth/access_token";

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
		// Rejected before dsStartOperation, so no request is made.
		if (FEmbeddedMetadataMode && (SecMetadata != null ? SecMetadata.length : 0) > 0)
			throw new EElDropboxDataStorageError(0x1F803, "An attempt to access external metadata objects was performed while in embedded metadata mode");

		dsStartOperation(TSBDataStorageOperation.dsoWrite);
		// Data may be null; a non-null value must be a TElDropboxObjectWriteParams or the cast
		// fails.
		Pars = (TElDropboxObjectWriteParams) Data;
		// Without write params, path and locale come from Obj, which must then be a Dropbox
		// object; no parent revision is sent and the storage-wide overwrite flag applies.
		if (Pars == null) {
			if (!(Obj instanceof TElDropboxDataStorageObject))
				throw new EElDropboxDataStorageError(0x1F806, "Bad parameters");

			ObjPath = ((TElDropboxDataStorageObject) Obj).getPath();
			Locale = ((TElDropboxDataStorageObject) Obj).getLocale();
			ParentRev = SBStrUtils.EmptyString;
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

		StreamLen = SBDataStorageUtils.tryGetStreamSize(Stream);
		// A stream of unknown size (-1) always goes chunked, as does one at or above the
		// threshold.
		if ((getChunkedUploadThreshold() <= StreamLen) || (StreamLen == -1)) // Use chunked mode
			UseChunkedUpload = true;
		else
			UseChunkedUpload = false;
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
				// Each pass sends one chunk starting at CurrOffset. For 10 MB with 4 MB chunks,
				// PUTs carry 4, 4 and 2 MB at offsets 0, 4 and 8 MB. A fourth PUT at offset 10 MB
				// reads nothing and ends the loop.
				CurrOffset = 0;
				do {
					URL = composeResourceURL("https://api-content.dropbox.com/1/chunked_upload", SBStrUtils.EmptyString, SBStrUtils.EmptyString, null);
					QueryPars = new TElStringList();
					try {
						// The first chunk sends neither offset nor upload_id; the ID is only known
						// after the first response.
						if (CurrOffset > 0)
							QueryPars.add("offset=" + SBStrUtils.intToStr(CurrOffset));
						if (!SBStrUtils.stringIsEmpty(UploadID))
							QueryPars.add("upload_id=" + UploadID);
						// The same parameter list is passed to prepareHTTPRequest and then
						// appended to the URL, so both see identical parameters.
						prepareHTTPRequest("PUT", URL, QueryPars, null, null);
						URL = appendQueryPars(URL, QueryPars);
						((TElHTTPParams) FHTTPClient.getRequestParameters()).setContentType(ContentType);
					} finally {
						Object[] ref = new Object[1];
						ref[0] = QueryPars;
						SBUtils.freeAndNil(ref);
						QueryPars = (TElStringList) ref[0];
					}

					ChunkProxyStream = new TElProxyStream(ProxyStream, CurrOffset, getChunkedUploadChunkSize(), true);
					try {
						Status = FHTTPClient.put(URL, ChunkProxyStream, false);
						if (Status != 200)
							throw new EElDropboxDataStorageError(0x1F805, "HTTP request failed with code %d, message is %s", Status, FHTTPClient.getServerReasonPhrase());

						// The empty chunk has already been sent when this breaks, and its response
						// is not parsed.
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
					// Each chunk's response is parsed from FOutputStream for the upload ID, the
					// server's offset and expiry.
					SBStreams.streamRewind(FOutputStream);
					{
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

				if (ReportedChunkOffset != CurrOffset)
					throw new EElDropboxDataStorageError(0x1F801, "Internal error");

				// Commit file upload
				URL = composeResourceURL("https://api-content.dropbox.com/1/commit_chunked_upload/", "auto", SBDropboxDataStorage.urlEncodePath(ObjPath), null);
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
					// The commit sends its parameters as a form body rather than in the URL, and
					// it omits autorename.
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
			// Frees the counting stream on every path, including failed requests.
			Object[] ref = new Object[1];
			ref[0] = ProxyStream;
			SBUtils.freeAndNil(ref);
			ProxyStream = (TElStream) ref[0];

		}
		// After either mode, FOutputStream holds the last server response, which describes the
		// uploaded file; Obj is refreshed from it.
		SBStreams.streamRewind(FOutputStream);
		// A non-null Obj must be a Dropbox object here even when write params were given.
		if (Obj != null)
			((TElDropboxDataStorageObject) Obj).loadFromStream(FOutputStream);

		// External metadata is a separate file at the metadata path. It is written only after the
		// content upload succeeded, so a failure here leaves the new content in place.
		if (!FEmbeddedMetadataMode) {
			MDPath = constructMetadataPath(ObjPath);
			// Empty metadata deletes any existing metadata file instead of writing an empty one.
			if ((SecMetadata != null ? SecMetadata.length : 0) <= 0)
				deleteDropboxObject(MDPath, true);
			else {
				URL = composeResourceURL("https://api-content.dropbox.com/1/files_put/", "auto", SBDropboxDataStorage.urlEncodePath(MDPath), null);
				QueryPars = new TElStringList();
				try {
					// Metadata is always overwritten, whatever the overwrite setting for the
					// content.
					QueryPars.add("overwrite=true");
					prepareHTTPRequest("PUT", URL, QueryPars, null, null);
					URL = appendQueryPars(URL, QueryPars);
				} finally {
					Object[] ref = new Object[1];
					ref[0] = QueryPars;
					SBUtils.freeAndNil(ref);
					QueryPars = (TElStringList) ref[0];
				}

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

	static {
		fpc_init_typed_consts_helper();
	}

}
