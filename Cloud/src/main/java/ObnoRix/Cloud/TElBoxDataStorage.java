/*
 * Connects the generic data storage layer to the Box REST API. It builds endpoint URLs, sends
 * JSON, multipart or raw requests through one HTTPS client supplied by the caller, and turns the
 * JSON replies into storage objects or errors. The API methods send through a perform* method,
 * which clears the shared capture stream, sets the per-request headers, sends, resets those
 * headers and hands the captured body to parseServerResponse. The endpoint methods then check for
 * one expected status and call raiseServerError on any other. Downloads and uploads go through a
 * proxy that reports progress instead of the capture stream. The bearer token is placed on the
 * client by startAuthorization (on the refresh path) or by completeAuthorization.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EElOAuth2ServerError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBJSON;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOAuth2Client;
import ObnoRix.Base.TElOAuth2Request;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBOAuth2GrantType;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPClient.TSBHTTPKeepAlivePolicy;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Data storage backed by the Box REST API over a caller-supplied TElHTTPSClient. Every request's
 * body is captured in FHttpOutput and parsed as JSON. Access uses an OAuth2 authorization-code
 * flow, with silent renewal through a stored refresh token.
 */
public class TElBoxDataStorage extends TElCustomDataStorage 
{
	/**
	 * Current bearer token. It is set after a successful refresh or code exchange and is also put
	 * on the HTTP client as its password with OAuth2 switched on. An empty value makes
	 * startAuthorization begin a new sign-in, and closeSession clears it.
	 */
	protected String FAccessToken;
	
	/**
	 * Expiry that the OAuth client reported with the token, or the empty date when there is no
	 * token. It is kept for callers through getAccessTokenExpiration, and the request methods in
	 * this class do not read it.
	 */
	protected Date FAccessTokenExpiresAt;
	
	/**
	 * Client ID of the application. startAuthorization copies it into each OAuth client it builds,
	 * so a change takes effect on the next call.
	 */
	protected String FClientID;
	
	/**
	 * Client secret of the application. Like the client ID, it is copied into the OAuth client
	 * only when startAuthorization builds one, and Destroy releases it.
	 */
	protected String FClientSecret;
	
	/**
	 * Transport set by the caller through setHttpClient. This class changes its output stream,
	 * OAuth2 flag, password, custom headers, redirect, keep-alive and HTTP version settings, but
	 * never frees it.
	 */
	protected TElHTTPSClient FHttpClient;
	
	/**
	 * The capture stream is owned by this class. closeSession, setHttpClient and Destroy free it,
	 * and checkTransport recreates it.
	 */
	protected TElMemoryStream FHttpOutput;
	
	/**
	 * OAuth client that exists only while a token exchange is in progress. After the interactive
	 * path of startAuthorization it stays non-null, which is the condition completeAuthorization
	 * checks. It is freed after a successful exchange, by closeSession, or at the start of the
	 * next startAuthorization.
	 */
	protected TElOAuth2Client FOAuth;
	
	/**
	 * Redirect URL for the interactive authorization-code flow. startAuthorization throws when it
	 * is empty and no silent refresh has succeeded.
	 */
	protected String FRedirectURL;
	
	/**
	 * Refresh token used by startAuthorization for silent renewal. It survives closeSession, the
	 * caller can set it, completeAuthorization overwrites it, and it is released when the server
	 * answers invalid_grant.
	 */
	protected String FRefreshToken;
	
	/**
	 * Group helper. The constructor creates it with a back reference to this storage, and Destroy
	 * frees it.
	 */
	protected TElBoxGroups FGroups;
	
	/**
	 * User helper. It is created and freed together with FGroups and is exposed through getUsers.
	 */
	protected TElBoxUsers FUsers;
	
	/**
	 * Bytes passed through the current proxy stream so far. createProxyStream resets this to 0.
	 */
	protected long FProxyProcessed;
	
	/**
	 * Expected size of the current proxied transfer. It is -1 when unknown, and a download then
	 * replaces it with the Content-Length.
	 */
	protected long FProxyTotal;
	
	/**
	 * When on, writes and deletes send If-Match. Reads send If-None-Match whenever an ETag is
	 * given, whatever this flag says.
	 */
	protected boolean FUseETags;
	
	/**
	 * Progress callback for the transfer in progress. createProxyStream copies it in, and both
	 * proxy handlers pass it to reportProgress, which skips the call when no code is assigned.
	 */
	protected TSBDataStorageProgressFunc FProxyProgressFunc;
	

	
	 /**
	  * Gives the client the shared capture stream unless it already has an output stream. Throws
	  * when no client is set, so every request path fails early without one.
	  */
	 protected final void checkTransport() {
        if (FHttpClient != null) {
            // A stream that the caller or dsRawReadBlock has already put on the client is left in
            // place. The shared buffer is attached only when the client has no output stream.
            if (FHttpClient.getOutputStream() == null) {
                // The capture stream is created lazily and reused across requests until
                // closeSession, setHttpClient or Destroy frees it.
                if (FHttpOutput == null) {
                    FHttpOutput = new TElMemoryStream();
                }

                FHttpClient.setOutputStream(FHttpOutput);
            }
        } else
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_NO_HTTP_CLIENT,
                    "The property TElBoxDataStorage.HTTPClient does not point to a transport component");
    }
    
     /**
      * Returns null for any "type" other than "file" or "folder", including a missing type, and
      * callers decide whether that is an error. The new object is bound to this storage but is not
      * loaded yet.
      */
     protected final TElBoxDataStorageObject createDataObject(TElJsonObject Data) {
        String S = "";
        TElBoxDataStorageObject result = null;
        // A missing "type" reads as the empty string, which matches neither kind, so the method
        // returns null.
        S = (String) ((String) (Data.getStringValue("type", (String)"")));
        if (!SBStrUtils.stringEquals((String) S, (String) "folder")) {
            if (!SBStrUtils.stringEquals((String) S, (String) "file")) {
                result = null;
            } else {
                result = new TElBoxFile(this);
            }

        } else {
            result = new TElBoxFolder(this);
        }

        return result;
    }
    
     /**
      * Wraps the caller's stream so that each chunk the HTTP client reads or writes is counted and
      * reported. UploadMode chooses which side is hooked, TotalBytes seeds the progress total (-1
      * when unknown), and ProgressFunc is copied into FProxyProgressFunc. The callers free the
      * returned proxy in a finally block after the request.
      */
     protected final TElProxyStream createProxyStream(TElStream Stream, long TotalBytes, boolean UploadMode, TSBDataStorageProgressFunc
            ProgressFunc) {
        TElProxyStream result = null;
        TSBProxyStreamReadWriteEvent Handler = null;
        TElProxyStream Proxy = new TElProxyStream((TElStream) Stream);
        // Download mode hooks writes, because the HTTP client writes the response into the proxy.
        // Upload mode hooks reads, because the client reads the request body from it. The handler
        // names its target method by string with a (TObject, long) signature, so renaming
        // handleProxyAfterWrite or handleProxyAfterRead, or changing their parameters, breaks the
        // binding at run time rather than at compile time.
        if (!UploadMode) {
            {
                Class[] cs= new Class[2]; 
                Class[] cs1= cs;
                cs1[0]= TObject.class; 
                cs1[1]= long.class; 
                Handler = new TSBProxyStreamReadWriteEvent((Object) this, "handleProxyAfterWrite", cs);
            }

            Proxy.setOnAfterWrite((TSBProxyStreamReadWriteEvent) Handler);
        } else {
            {
                Class[] cs= new Class[2]; 
                Class[] cs1= cs;
                cs1[0]= TObject.class; 
                cs1[1]= long.class; 
                Handler = new TSBProxyStreamReadWriteEvent((Object) this, "handleProxyAfterRead", cs);
            }

            Proxy.setOnAfterRead((TSBProxyStreamReadWriteEvent) Handler);
        }

        result = Proxy;
        // The counters are fields of the storage, so only one proxied transfer is tracked at a
        // time, and each new proxy resets them.
        FProxyProcessed = 0L;
        FProxyTotal = TotalBytes;
        ((FpcBaseProcVarType) ProgressFunc).fpcDeepCopy(FProxyProgressFunc);
        return result;
    }
    
     /**
      * Called by the proxy after the HTTP client reads Count bytes of the upload body. A 300-byte
      * upload read in chunks of 200 and 100 reports 200 of 300 and then 300 of 300. If the
      * callback cancels, the exception leaves the read and ends the request.
      */
     protected final void handleProxyAfterRead(TObject Sender, long Count) {
        // Upload progress is reported after this chunk is added, so the last call shows the total.
        FProxyProcessed += Count;
        reportProgress((TSBDataStorageProgressFunc) FProxyProgressFunc, TSBDataStorageOperation.dsoWrite, FProxyTotal, FProxyProcessed);
    }
    
     /**
      * Called by the proxy after the HTTP client writes Count bytes of a download into the
      * caller's stream. It counts the bytes and reports a read operation through reportProgress.
      */
     protected final void handleProxyAfterWrite(TObject Sender, long Count) {
        // A total of -1 means the size was unknown when the download started. It is then taken
        // from the HTTP client's Content-Length once the first bytes arrive. A progress report of
        // 0 goes out first, so the callback sees the real total before any data is counted.
        if (FProxyTotal == -1L) {
            // For a download of unknown size that arrives as 600 and then 400 bytes with a
            // Content-Length of 1000, the callback sees 0 of 1000, 600 of 1000 and then 1000 of
            // 1000.
            FProxyTotal = (long) ((long) FHttpClient.getContentLength());
            // The report of 0 can come only on the first write, because FProxyProcessed is
            // non-zero after any chunk.
            if (FProxyProcessed == 0L) {
                reportProgress((TSBDataStorageProgressFunc) FProxyProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal
                        , 0L);
            }

        }

        // Download progress is reported after this chunk is added, so Current includes the bytes
        // just written.
        FProxyProcessed += Count;
        reportProgress((TSBDataStorageProgressFunc) FProxyProgressFunc, TSBDataStorageOperation.dsoRead, FProxyTotal, FProxyProcessed
                );
    }
    
     /**
      * Reads the whole captured body from FHttpOutput and parses it as JSON. The stream is emptied
      * after reading, so the next request starts from zero. An empty body, unparseable text, or
      * JSON that is not an object (such as an array) all raise an error. The caller owns the
      * returned object.
      */
     protected final TElJsonObject parseServerResponse() {
        byte[] Buffer = new byte[0];
        TElJsonObject result = null;
        TElJsonEntity Entity = null;
        // The size is checked before allocating, so an empty capture never reaches the JSON
        // parser.
        if (SBStreams.streamSize((TElStream) FHttpOutput) != 0L) {
            Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer,
                    new byte[(int) SBStreams.streamSize((TElStream) FHttpOutput)], false, true);
            try {
                ((TElStream) FHttpOutput).setPosition(0L);
                {
                    byte[][] bs= new byte[1][];
                    bs[0]=Buffer;
                    // The buffer is sized to the whole stream and the position is rewound, so one
                    // read takes the complete body from the first byte.
                    SBStreams.streamRead(FHttpOutput, bs, 0, Buffer != null ? Buffer.length : 0);
                    Buffer= bs[0];
                }
                SBStreams.streamClear((TElStream) FHttpOutput);
                try {
                    // The parser may return any JSON entity. The check after the try block decides
                    // whether the result is usable as an object.
                    Entity = TElJsonEntity.read(TElJsonEntity.class, (byte[]) (byte[]) Buffer);
                } catch (Exception E2) {
                    // Parse failures are wrapped in a storage error with the parser's message
                    // appended. If the default handler returns true, the original exception
                    // propagates unchanged.
                    if (!SBUtils.defaultExceptionHandler(E2))
                        throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, ("Invalid server response received" + "\r\n")
                                + E2.getMessage());
                    else
                        throw E2;
                }

            } finally {
                {
                    byte[][] bs= new byte[1][];
                    bs[0]=Buffer;
                    // The temporary buffer is released whether or not parsing succeeds.
                    SBUtils.releaseArray(bs);
                    Buffer= bs[0];
                }
            }
        } else {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
        }

        // A null result from the parser gets the same invalid-response error as an entity that is
        // not an object.
        if (Entity != null) {
            // An entity that is not an object is freed before the error is raised, so nothing
            // parsed is left behind.
            if ((Object) Entity instanceof TElJsonObject) {
                result = (TElJsonObject) (TElJsonObject) ((TElJsonObject) Entity);
            } else {
                {
                    Object[] of= new Object[1];
                    of[0]=Entity;
                    SBUtils.freeAndNil(of);
                    Entity=(TElJsonEntity)((Object)of[0]);
                }
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
            }

        } else {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
        }

        
        return result;
    }
    
     /**
      * This method never returns normally; every path throws. The response object is freed in the
      * finally block, so callers must not touch it afterwards. A body with a non-empty "type"
      * becomes an EElBoxServerError that carries the whole JSON. Any other body, or a null one,
      * becomes a generic invalid-response error with the status code.
      */
     protected final void raiseServerError(int ResponseCode, TElJsonObject Response) {
        if (Response != null) {
            try {
                // For example, a 404 reply whose body has a non-empty "type" becomes
                // EElBoxServerError with status 404, while a 404 body without "type" becomes the
                // generic invalid-response error carrying 404.
                if (!SBStrUtils.stringIsEmpty((String)((String) Response.getStringValue("type", (String)"")))) {
                    throw new EElBoxServerError(SBDataStorage.SB_CLOUD_ERROR_SERVER_REPORTED_ERROR, ResponseCode, (TElJsonObject) Response);
                } else {
                    throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, ResponseCode, "Invalid server response received");
                }

            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Response;
                    SBUtils.freeAndNil(of);
                    Response=(TElJsonObject)((Object)of[0]);
                }
            }
        } else {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, ResponseCode, "Invalid server response received");
        }

        
    }
    
     /**
      * The callback is invoked only when one is assigned. Cancel is reset to false before each
      * call, and if the callback sets it, the running transfer is aborted with an "interrupted by
      * user" error.
      */
     protected final void reportProgress(TSBDataStorageProgressFunc func , TSBDataStorageOperation Operation, long Total
            , long Current) {
        TSBBoolean Cancel = new TSBBoolean();
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        ((FpcBaseProcVarType) func).fpcDeepCopy(ProgressFunc);
        if (ProgressFunc.method.code != null) {
        	TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            ProgressFunc.invoke(Operation, Total, Current, null, (TSBBoolean) Cancel);
            // The exception is thrown inside a proxy handler, so it passes back through the HTTP
            // client's read or write and stops the transfer in progress.
            if (TSBBoolean.assign(Cancel))
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INTERRUPTED_BY_USER, "Operation interrupted by user");
        }

    }
    
    /**
     * FHttpOutput is detached only if the old client still writes into it. A stream the caller put
     * on the client stays where it is. The new client gets a capture stream on first use, through
     * checkTransport.
     */
    public final void setHttpClient(TElHTTPSClient Value) {
        if (FHttpClient != null) {
            if (FHttpClient.getOutputStream() == FHttpOutput) {
                FHttpClient.setOutputStream(null);
            }

            {
                Object[] of= new Object[1];
                of[0]=FHttpOutput;
                // The capture stream is freed even when the old client was not writing into it.
                // The next request on the new client then gets a fresh buffer from checkTransport.
                SBUtils.freeAndNil(of);
                FHttpOutput=(TElMemoryStream)((Object)of[0]);
            }
        }

        // A null value is accepted. Any request after that fails in checkTransport with the "no
        // HTTP client" error.
        FHttpClient = (TElHTTPSClient) Value;
        if (FHttpClient == null) {
        }

    }
    
    /**
     * Returns the raw HTTP status without checking it; the caller decides what counts as success.
     * The ETag goes out as If-Match only while FUseETags is on. With AllowEmptyResponse, a reply
     * without a body leaves Response null; otherwise an empty body is an error.
     */
    protected final int performDelete(String Url, String ETag, boolean AllowEmptyResponse, TElJsonObject[]  Response) {
        Response[0] = null;
        int result = 0;
        checkTransport();
        Response[0] = null;
        // Clearing the capture stream before the request keeps an earlier reply from being parsed
        // as this one.
        SBStreams.streamClear((TElStream) FHttpOutput);
        if (FUseETags) {
            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfMatch((String) ETag);
        }

        try {
            // The status is returned without interpretation. Even when the client throws, the
            // finally block clears If-Match so that the header does not leak into later requests
            // on the shared client.
            result = FHttpClient.delete((String) Url);
        } finally {
            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfMatch((String) "")
                    ;
        }

        // Every delete caller in this class passes AllowEmptyResponse true, because a 204 reply
        // has no body. A body that does arrive is still parsed, so raiseServerError can report the
        // server's error details.
        if (SBStreams.streamSize((TElStream) FHttpOutput) != 0L) {
            Response[0] = parseServerResponse();
        } else if (!AllowEmptyResponse) {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
        }

        return result;
    }
    
    /**
     * ETag is sent as If-None-Match whenever it is non-empty, whatever FUseETags says. If an ETag
     * was given and the server answers 304, the body is not parsed and Response stays null.
     * Callers that require 200 then report this through raiseServerError as an invalid response.
     */
    protected final int performGet(String Url, String ETag, boolean AllowEmptyResponse, TElJsonObject[]  Response) {
        Response[0] = null;
        int result = 0;
        checkTransport();
        Response[0] = null;
        // A 304 reply skips parsing and leaves the capture stream as it is. The clear at the start
        // of the next request removes whatever was left.
        SBStreams.streamClear((TElStream) FHttpOutput);
        if (!SBStrUtils.stringIsEmpty((String) ETag)) {
            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfNoneMatch((String)
                    ETag);
        }

        try {
            // If-None-Match is cleared in finally, so a conditional header never stays on the
            // shared client for an unrelated request.
            result = FHttpClient.get((String) Url);
        } finally {
            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfNoneMatch((String)
                    "");
        }

        // The 304 check applies only when an ETag was sent. Without one, every status goes through
        // the usual body handling.
        if (SBStrUtils.stringIsEmpty((String) ETag) || (result != 304)) {
            if (SBStreams.streamSize((TElStream) FHttpOutput) != 0L) {
                Response[0] = parseServerResponse();
            } else if (!AllowEmptyResponse) {
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
            }

        }

        return result;
    }
    
    /**
     * Sends a POST with no body. The order is the same as in performDelete: clear the capture
     * stream, set If-Match only while FUseETags is on, send, clear If-Match, then parse any body.
     * An empty body is accepted only with AllowEmptyResponse, and the raw status is returned for
     * the caller to check.
     */
    protected final int performPost(String Url, String ETag, boolean AllowEmptyResponse, TElJsonObject[]  Response) {
        Response[0] = null;
        int result = 0;
        checkTransport();
        Response[0] = null;
        SBStreams.streamClear((TElStream) FHttpOutput);
        if (FUseETags) {
            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfMatch((String) ETag);
        }

        try {
            result = FHttpClient.post((String) Url);
        } finally {
            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfMatch((String) "")
                    ;
        }

        if (SBStreams.streamSize((TElStream) FHttpOutput) != 0L) {
            Response[0] = parseServerResponse();
        } else if (!AllowEmptyResponse) {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
        }

        return result;
    }
    
    /**
     * This variant sends a JSON body. A null Info falls back to the body-less POST with the same
     * ETag and empty-body rule. Content-Type is set to JSON only for this request and is reset in
     * finally together with If-Match.
     */
    protected final int performPost(String Url, String ETag, TElJsonObject Info, boolean AllowEmptyResponse, TElJsonObject[]  Response
            ) {
        Response[0] = null;
        int result = 0;
        TElMemoryStream Stream = null;
        if (Info != null) {
            checkTransport();
            Response[0] = null;
            SBStreams.streamClear((TElStream) FHttpOutput);
            Stream = new TElMemoryStream();
            try {
                ((TElJsonEntity) Info).write((TElStream) Stream);
                SBStreams.setStreamPosition((TElStream) Stream, 0L);
                ((TElHTTPParams) FHttpClient.getRequestParameters()).setContentType((String) SBJSON
                        .CJsonMimeType);
                if (FUseETags) {
                    ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfMatch((String
                            ) ETag);
                }

                // The temporary body stream belongs to this method and is freed in the finally
                // block after the POST, whether or not the POST succeeds.
                result = FHttpClient.post((String) Url, (TElStream) Stream, false);
            } finally {
                ((TElHTTPParams) FHttpClient.getRequestParameters()).setContentType((String) "")
                        ;
                ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfMatch((String) "")
                        ;
                {
                    Object[] of= new Object[1];
                    of[0]=Stream;
                    SBUtils.freeAndNil(of);
                    Stream=(TElMemoryStream)((Object)of[0]);
                }
            }

            if (SBStreams.streamSize((TElStream) FHttpOutput) != 0L) {
                Response[0] = parseServerResponse();
            } else if (!AllowEmptyResponse) {
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
            }

        } else {
        	TElJsonObject[] objects= new TElJsonObject[1];
            // This fallback sends a restore that has no new name or parent, because objectRestore
            // passes a null Info in that case.
            result = performPost((String) Url, (String) ETag, (boolean) AllowEmptyResponse, objects);
            Response[0]= objects[0];
            
        }

        
        return result;
    }
    
     /**
      * This variant sends a multipart upload. Unlike the other perform methods, an empty reply is
      * always an error, because upload callers read the created entry from the body.
      */
     protected final int performPost(String Url, String ETag, String FileName, TElStringList Form, TElStream Data, TElJsonObject[]  Response
            ) {
        Response[0] = null;
        int result = 0;
        checkTransport();
        Response[0] = null;
        SBStreams.streamClear((TElStream) FHttpOutput);
        if (FUseETags) {
            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfMatch((String) ETag);
        }

        try {
            // When dsRawWriteObject is the caller, Data is the upload proxy, so the client's reads
            // of it drive the progress reports. FileName is used both as the form part name
            // argument and as the file name argument.
            result = ((TElHTTPSClient) FHttpClient).postWebForm((String) Url, (TElStringList) Form, (String) FileName
                    , (String) FileName, (TElStream) Data, (String) "", false);
        } finally {
            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfMatch((String) "")
                    ;
        }

        // fileInsert and fileUpdate expect a list of entries in this body, so a missing body is
        // rejected here instead of later.
        if (SBStreams.streamSize((TElStream) FHttpOutput) != 0L) {
            Response[0] = parseServerResponse();
        } else {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
        }

        return result;
    }
    
     /**
      * Sends Data as the PUT body with the given MIME type, adds If-Match while FUseETags is on,
      * and parses any reply body into Response. The status is returned unchecked. The JSON callers
      * rewind their temporary streams to position 0 before passing them in.
      */
     protected final int performPut(String Url, String ETag, TElStream Data, String DataMimeType, boolean AllowEmptyResponse
            , TElJsonObject[]  Response) {
        Response[0] = null;
        int result = 0;
        checkTransport();
        Response[0] = null;
        // Clearing before the request keeps an earlier reply from being parsed as this one.
        SBStreams.streamClear((TElStream) FHttpOutput);
        // Without a MIME type the body is sent as application/octet-stream. The finally block
        // resets the content type and If-Match.
        if (!SBStrUtils.stringIsEmpty((String) DataMimeType)) {
            ((TElHTTPParams) FHttpClient.getRequestParameters()).setContentType((String) DataMimeType);
        } else {
            ((TElHTTPParams) FHttpClient.getRequestParameters()).setContentType((String) "application/octet-stream");
        }

        if (FUseETags) {
            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfMatch((String) ETag);
        }

        try {
            result = ((TElHTTPSClient) FHttpClient).put((String) Url, (TElStream) Data, false);
        } finally {
            ((TElHTTPParams) FHttpClient.getRequestParameters()).setContentType((String) "");
            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setIfMatch((String) "")
                    ;
        }

        if (SBStreams.streamSize((TElStream) FHttpOutput) != 0L) {
            Response[0] = parseServerResponse();
        } else if (!AllowEmptyResponse) {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response received");
        }

        return result;
    }
    
     /**
      * Info must not be null, because it is serialized with no body-less fallback as in
      * performPost. The temporary stream is freed after the request whatever the outcome.
      */
     protected final int performPut(String Url, String ETag, TElJsonObject Info, boolean AllowEmptyResponse, TElJsonObject[] Response) {
        Response[0] = null;
       
        int result = 0;
        TElMemoryStream Stream;
		// The stream is created before the try block, so the finally block always has an object to
		// free.
		Stream = new TElMemoryStream();
        try {
            ((TElJsonEntity) Info).write((TElStream) Stream);
            SBStreams.setStreamPosition((TElStream) Stream, 0L);
            {
            	String s=(String) SBJSON.CJsonMimeType;
            	TElJsonObject[] el=new TElJsonObject[1];
            	el[0]=Response[0];
            	// Delegates to the stream overload, which handles the ETag, the headers, sending
            	// and parsing. Only serialization and freeing the stream are done here.
            	int retorno=performPut((String) Url, (String) ETag,(TElStream) Stream, s, AllowEmptyResponse , el);
            	Response[0]=el[0];
            	result =retorno;
            }
        } finally {
            {
                Object[] of= new Object[1];
                of[0]=Stream;
                SBUtils.freeAndNil(of);
                Stream=(TElMemoryStream)((Object)of[0]);
            }
        }

        
        return result;
    }
    
     /**
      * Builds a collaborations URL that always ends in '?' or '&', so callers can append query
      * pairs directly. ID "11" with some fields gives ".../collaborations/11?fields=<encoded
      * list>&", and no ID with no fields gives ".../collaborations?".
      */
     protected final String collaborationComposeUrl(String CollaborationId, String Fields) {
        String result = "";
        StringBuilder SB = null;
        SB = new StringBuilder("https://api.box.com/2.0/collaborations");
        if (!SBStrUtils.stringIsEmpty((String) CollaborationId)) {
            SB.append('/');
            SB.append((String) CollaborationId);
        }

        SB.append('?');
        if (!SBStrUtils.stringIsEmpty((String) Fields)) {
            SB.append((String) "fields");
            SB.append('=');
            SB.append((String) SBEncoding.urlEncode(Fields));
            SB.append('&');
        }

        result =(String) SB.toString();
        {
            Object[] of= new Object[1];
            of[0]=SB;
            SBUtils.freeAndNil(of);
            SB=(StringBuilder)((Object)of[0]);
        }
        return result;
    }
    
     /**
      * Creates a collaboration from the caller's Props JSON, which is sent but not freed here. The
      * notify flag is always written to the query, and on 201 the reply belongs to the caller.
      */
     protected final TElJsonObject collaborationCreate(TElJsonObject Props, boolean Notify, String Fields) {
        String Url = "";
        TElJsonObject result = null;
        TElJsonObject[] objects = null;
        int ServerRes = 0;
        StringBuilder SB = null;
        // The trailing separator from the compose step lets "notify" follow directly: with no
        // fields this yields ".../collaborations?notify=false".
        Url = (String) collaborationComposeUrl((String) "", (String) Fields);
        SB = new StringBuilder((String) Url);
        SB.append((String) "notify");
        SB.append('=');
        if (!Notify) {
            SB.append((String) "false");
        } else {
            SB.append((String) "true");
        }

        Url =(String) SB.toString();
        {
            Object[] of= new Object[1];
            of[0]=SB;
            SBUtils.freeAndNil(of);
            SB=(StringBuilder)((Object)of[0]);
        }
        {
        	objects=new TElJsonObject[1];
        	objects[0]=result;
            ServerRes = performPost((String) Url, (String) "", (TElJsonObject) Props, false, objects);
            result=objects[0];
        }
        // Creation counts as success only with 201. Any other status, including 200, goes to
        // raiseServerError.
        if (ServerRes != 201) {
            // raiseServerError frees the reply and throws, so the return below is reached only
            // after a 201.
            raiseServerError(ServerRes, (TElJsonObject) result);
        }

        Url = "";
        return result;
    }
    
     /**
      * Deletes a collaboration and expects 204. ETag is sent as If-Match while ETags are on. A
      * reply body, if any, is parsed only for error reporting.
      */
     protected final void collaborationDelete(String CollaborationId, String ETag) {
        String Url = "";
        int ServerRes = 0;
        TElJsonObject Response = null;
        TElJsonObject[] objects =null;
        Url = (String) collaborationComposeUrl((String) CollaborationId, (String) "");
        {
        	objects=new TElJsonObject[1];
        	objects[0]=Response;
            ServerRes = performDelete((String) Url, (String) ETag, true, objects);
            Response=objects[0];
        }
        if (ServerRes != 204) {
            // On a failure the reply is freed inside raiseServerError, so the freeAndNil below
            // runs only on the success path.
            raiseServerError(ServerRes, (TElJsonObject) Response);
        }

        Url = "";
        {
            Object[] of= new Object[1];
            of[0]=Response;
            SBUtils.freeAndNil(of);
            Response=(TElJsonObject)((Object)of[0]);
        }
    }
    
     /**
      * Fetches one collaboration by ID and expects 200. Fields narrow the properties in the reply,
      * and Obj, when given, receives them.
      */
     protected final TElJsonObject collaborationGet(String CollaborationId, String ETag, String Fields, TElBoxCollaboration Obj
	    ) {
	   String Url = "";
	   TElJsonObject result = null;
	   TElJsonObject[] el=null;
	   int ServerRes = 0;
	   Url = (String) collaborationComposeUrl((String) CollaborationId, (String) Fields);
	   {
	  	  el=new TElJsonObject[1];
	   	  el[0]=result;
	       ServerRes = performGet((String) Url, (String) "", false, el);
	       result=el[0];
	   }
	   if (ServerRes != 200) {
	       raiseServerError(ServerRes, (TElJsonObject) result);
	   }
	
	   Url = "";
	   // With Obj given, the response only feeds Obj.load and is then released through freeAndNil,
	   // even when load throws. The returned value is not meant to be used in that case. Without
	   // Obj, the caller owns the returned JSON.
	   if (Obj != null) {
	       try {
	           Obj.load((TElJsonObject) result, true);
	       } finally {
	           {
	               Object[] of= new Object[1];
	               of[0]=result;
	               SBUtils.freeAndNil(of);
	               result=(TElJsonObject)((Object)of[0]);
	           }
	       }
	   }
	
	   
	   return result;
    }
    
     /**
      * Lists collaborations from the top-level collection URL and expects 200. The caller owns the
      * reply and frees it.
      */
     protected final TElJsonObject collaborationList(String Fields) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        Url = (String) collaborationComposeUrl((String) "", (String) Fields);
        {
        	TElJsonObject[] objects=new TElJsonObject[1];
        	objects[0]=result;
            ServerRes = performGet((String) Url, (String) "", false, objects);
            result=objects[0];
        }
        if (ServerRes != 200) {
            raiseServerError(ServerRes, (TElJsonObject) result);
        }

        Url = "";
        return result;
        
    }
    
     /**
      * Lists the collaborations on one folder. They live under /folders/{id}/collaborations, so
      * the URL comes from folderComposeUrl and not from the collaboration builder.
      */
     protected final TElJsonObject collaborationList(String FolderId, String Fields) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        Url = (String) folderComposeUrl((String) FolderId, (String) "/collaborations", (String) Fields);
        {
        	TElJsonObject[] objects=new TElJsonObject[1];
        	objects[0]=result;
            ServerRes = performGet((String) Url, (String) "", false, objects );
            result=objects[0];
        }
        if (ServerRes != 200) {
            raiseServerError(ServerRes, (TElJsonObject) result);
        }
        Url = "";
        return result;
    }
    
     /**
      * Sends Changes as a JSON PUT to the collaboration and expects 200, with ETag as If-Match
      * while ETags are on. Changes stays with the caller; only the temporary stream inside
      * performPut is freed.
      */
     protected final TElJsonObject collaborationUpdate(String CollaborationId, String ETag, String Fields, TElJsonObject Changes
	    , TElBoxCollaboration Obj) {
	   String Url = "";
	   TElJsonObject result = null;
	   TElJsonObject[] objects=null;
	   int ServerRes = 0;
	   Url = (String) collaborationComposeUrl((String) CollaborationId, (String) Fields);
	   {
		   objects=new TElJsonObject[1];
	   	   objects[0]=result;
	       ServerRes = performPut((String) Url, (String) ETag, (TElJsonObject) Changes, false, objects);
	       result=objects[0];
	   }
	   if (ServerRes != 200) {
	       raiseServerError(ServerRes, (TElJsonObject) result);
	   }
	
	   Url = "";
	   // Same ownership rule as collaborationGet: with Obj given, the response is released after
	   // loading.
	   if (Obj != null) {
	       try {
	           Obj.load((TElJsonObject) result, true);
	       } finally {
	           {
	               Object[] of= new Object[1];
	               of[0]=result;
	               SBUtils.freeAndNil(of);
	               result=(TElJsonObject)((Object)of[0]);
	           }
	       }
	   }
	
	   
	   return result;
    }
    
     /**
      * Builds a comments URL of the same shape as the other builders. ID "5" with no fields gives
      * ".../comments/5?", and no ID gives ".../comments?".
      */
     protected final String commentComposeUrl(String CommentId, String Fields) {
        String result = "";
        StringBuilder SB = null;
        SB = new StringBuilder("https://api.box.com/2.0/comments");
        if (!SBStrUtils.stringIsEmpty((String) CommentId)) {
            SB.append('/');
            SB.append((String) CommentId);
        }

        SB.append('?');
        if (!SBStrUtils.stringIsEmpty((String) Fields)) {
            SB.append((String) "fields");
            SB.append('=');
            SB.append((String) SBEncoding.urlEncode(Fields));
            SB.append('&');
        }

        result =(String) SB.toString();
        {
            Object[] of= new Object[1];
            of[0]=SB;
            SBUtils.freeAndNil(of);
            SB=(StringBuilder)((Object)of[0]);
        }
        return result;
    }
    
     /**
      * Posts a new comment or a reply and expects 201. The body has the form
      * {"item":{"id":OwnerId,"type":...},"message":Message}. The envelope is freed in finally, and
      * Item is not freed separately once it is placed inside it.
      */
     protected final TElJsonObject commentAdd(String OwnerId, String Message, boolean Reply) {
        String Url = "";
        TElJsonObject result = null;
        TElJsonObject Envelope = null;
        TElJsonObject Item = null;
        int ServerRes = 0;

        // The returned comment fields are fixed here. Callers cannot choose them.
        Url = (String) commentComposeUrl((String) "", (String) "type,id,is_reply_comment,message,created_by,created_at,modified_at,tagged_message"
                );
        Envelope = new TElJsonObject();
        {
        TElJsonObject[] objects=null;	
        try {
            Item = new TElJsonObject();
            Envelope.setValue((String) "item", (TElJsonEntity) Item);
            Item.setStringValue((String) "id", (String) OwnerId);
            // A reply is attached to the comment named by OwnerId, and a new comment to the file
            // with that ID. The "type" in the item tells the server which one is meant.
            if (!Reply) {
                Item.setStringValue((String) "type", (String) "file");
            } else {
                Item.setStringValue((String) "type", (String) "comment");
            }

            Envelope.setStringValue((String) "message", (String) Message);
            objects= new TElJsonObject[1];
            objects[0]=result;
            ServerRes = performPost((String) Url, (String) "", (TElJsonObject) Envelope, false, objects);
            result=objects[0];
            // On any status other than 201, the reply is freed by raiseServerError, and the
            // finally block still frees the envelope.
            if (ServerRes != 201) {
                raiseServerError(ServerRes, (TElJsonObject) result);
            }

        } finally {
            {
                Object[] of= new Object[1];
                of[0]=Envelope;
                SBUtils.freeAndNil(of);
                Envelope=(TElJsonObject)((Object)of[0]);
            }
            Url = "";
        }
        }

        
        return result;
    }
    
     /**
      * Deletes a comment, sending ETag as If-Match while ETags are on, and expects 204.
      */
     protected final void commentDelete(String CommentId, String ETag) {
        String Url = "";
        int ServerRes = 0;
        TElJsonObject Response = null;
        TElJsonObject[] objects=null;
        Url = (String) commentComposeUrl((String) CommentId, (String) "");
        {
        	objects=new TElJsonObject[1];
        	objects[0]=Response;
            ServerRes = performDelete((String) Url, (String) ETag, true, objects);
            Response=objects[0];
        }
        if (ServerRes != 204) {
            raiseServerError(ServerRes, (TElJsonObject) Response);
        }

        Url = "";
        {
            Object[] of= new Object[1];
            of[0]=Response;
            SBUtils.freeAndNil(of);
            Response=(TElJsonObject)((Object)of[0]);
        }
    }
    
     /**
      * Fetches one comment and expects 200. Fields choose the properties in the reply, and Obj,
      * when given, receives them.
      */
     protected final TElJsonObject commentGet(String CommentId, String ETag, String Fields, TElBoxComment Obj) {
        String Url = "";
        TElJsonObject result = null;
        TElJsonObject[] objects=null;
        int ServerRes = 0;

        Url = (String) commentComposeUrl((String) CommentId, (String) Fields);
        {
        	objects=new TElJsonObject[1];
        	objects[0]=result;
            ServerRes = performGet((String) Url, (String) "", false, objects);
            result=objects[0];
        }
        if (ServerRes != 200) {
            raiseServerError(ServerRes, (TElJsonObject) result);
        }

        Url = "";
        // With Obj given, the response is released after loading, even on failure.
        if (Obj != null) {
            try {
                Obj.load((TElJsonObject) result, true);
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=result;
                    SBUtils.freeAndNil(of);
                    result=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        
        return result;
    }
    
     /**
      * Lists the comments of a file with the server's default fields.
      */
     protected final TElJsonObject commentList(String FileId) {
        TElJsonObject result = null;
        result = commentList((String) FileId, (String) "");
        
        return result;
    }
    
     /**
      * The comments of a file sit under /files/{id}/comments on the API host, so the file URL
      * builder is used with isUpload false.
      */
     protected final TElJsonObject commentList(String FileId, String Fields) {
        String Url = "";
        TElJsonObject result = null;
        TElJsonObject[] objects=null;
        int ServerRes = 0;
        objects=new TElJsonObject[1];
    	objects[0]=result;
        Url = (String) fileComposeUrl((String) FileId, (String) "/comments", (String) Fields, false);
        ServerRes = performGet((String) Url, (String) "", false, objects);
        result= objects[0];
        if (ServerRes != 200) {
            raiseServerError(ServerRes, (TElJsonObject) result);
        }

        Url = "";
        return result;
    }
    
     /**
      * Replaces a comment's text with a PUT of {"message":Text} and expects 200. The Changes
      * object is built and freed here; the reply goes to Obj or back to the caller.
      */
     protected final TElJsonObject commentUpdate(String CommendId, String ETag, String Fields, String Text, TElBoxComment Obj) 
	            {
        String Url = "";
        TElJsonObject result = null;
        TElJsonObject Changes = null;
        int ServerRes = 0;
        TElJsonObject[] objects= null;
        Url = (String) commentComposeUrl((String) CommendId, (String) Fields);
        Changes = new TElJsonObject();
        {
            try {
                Changes.setStringValue((String) "message", (String) Text);
                {
                 	objects=new TElJsonObject[1];
                	objects[0]=result;
                    ServerRes = performPut((String) Url, (String) ETag, (TElJsonObject) Changes, false, objects);
                    result=objects[0];
                }
                if (ServerRes != 200) {
                    raiseServerError(ServerRes, (TElJsonObject) result);
                }

            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Changes;
                    SBUtils.freeAndNil(of);
                    Changes=(TElJsonObject)((Object)of[0]);
                }
                Url = "";
            }
        }

        
        // The response is loaded into Obj and then released, as in commentGet.
        if (Obj != null) {
            try {
                Obj.load((TElJsonObject) result, true);
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=result;
                    SBUtils.freeAndNil(of);
                    result=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        
        return result;
    }
    
     /**
      * Builds a file URL on the API host or the upload host. isUpload true selects the upload
      * host, which new files and new versions need. AdditionalPath is appended as given, so it
      * starts with '/'. FileId "5" with "/content", no fields and isUpload false gives
      * ".../2.0/files/5/content?".
      */
     protected final String fileComposeUrl(String FileId, String AdditionalPath, String Fields, boolean isUpload) {
        String result = "";
        StringBuilder SB = null;
        if (!isUpload) {
            SB = new StringBuilder("https://api.box.com/2.0/files");
        } else {
            SB = new StringBuilder("https://upload.box.com/api/2.0/files");
        }

        if (!SBStrUtils.stringIsEmpty((String) FileId)) {
            SB.append('/');
            SB.append((String) FileId);
        }

        if (!SBStrUtils.stringIsEmpty((String) AdditionalPath)) {
            SB.append((String) AdditionalPath);
        }

        SB.append('?');
        if (!SBStrUtils.stringIsEmpty((String) Fields)) {
            SB.append((String) "fields");
            SB.append('=');
            SB.append((String) SBEncoding.urlEncode(Fields));
            SB.append('&');
        }

        result =(String) SB.toString();
        {
            Object[] of= new Object[1];
            of[0]=SB;
            SBUtils.freeAndNil(of);
            SB=(StringBuilder)((Object)of[0]);
        }
        return result;
    }
    
     /**
      * Copies a file through the shared copy path with ObjectIsFolder false. The reply belongs to
      * the caller.
      */
     protected final TElJsonObject fileCopy(String FileId, String ETag, String NewParentId, String NewName, String Fields) {
        TElJsonObject result = null;
        result = objectCopy((String) FileId, (String) ETag, (String) NewParentId, (String) NewName, (String) Fields,
                false);
        
        return result;
    }
    
     protected final void fileDelete(String FileId, String ETag) {
        String Url = "";
        int Status = 0;
        TElJsonObject Response = null;
        TElJsonObject[] objects = null;
        // An empty ID is rejected before any request is made; otherwise the URL would address the
        // files collection itself.
        if (!SBStrUtils.stringIsEmpty((String) FileId)) {
            // No fields are requested, because a successful delete returns no body to read.
            Url = (String) fileComposeUrl((String) FileId, (String) "", (String) "", false);
            {
            	objects=new TElJsonObject[1];
            	objects[0]=Response;
                Status = performDelete((String) Url, (String) ETag, true, objects);
                Response=objects[0];
            }
            {
                String[] ss= new String[1];
                ss[0]=Url;
                SBUtils.releaseString(ss);
                Url=ss[0];
            }
            // The URL string is released before the status check, so an error path leaves nothing
            // behind except the reply, which raiseServerError frees.
            if (Status != 204) {
                raiseServerError(Status, (TElJsonObject) Response);
            }

            {
                Object[] of= new Object[1];
                of[0]=Response;
                SBUtils.freeAndNil(of);
                Response=(TElJsonObject)((Object)of[0]);
            }
        } else {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
        }

    }
    
     /**
      * Reads a file's metadata, or the trashed copy when Trashed is set, through the shared
      * objectGet path.
      */
     protected final TElJsonObject fileGet(String FileId, String ETag, String Fields, boolean Trashed, TElBoxDataStorageObject
            Obj) {
        TElJsonObject result = null;
        result = objectGet((String) FileId, (String) ETag, (String) Fields, false, (boolean) Trashed, (TElBoxDataStorageObject
                ) Obj);
       
        return result;
    }
    
     /**
      * Uploads a new file as a multipart POST to /files/content on the upload host. The URL
      * carries no file ID. The parent and the name travel as form fields, and the reply is
      * returned for the caller to check and free.
      */
     protected final TElJsonObject fileInsert(String ParentId, String Name, Date ContentCreatedAt, Date ContentModifiedAt
            , TElStream Data, String Fields) {
        String Url = "";
        TElJsonObject result = null;
        TElStringList FormFields = null;
        boolean EmptyData = false;
        int ServerRes = 0;
        
        TElJsonObject[] objects = null;

        Url = (String) fileComposeUrl((String) "", (String) "/content", (String) Fields, true);
        FormFields = new TElStringList();
        // A null Data is replaced by an empty memory stream so that a zero-byte file can still be
        // created. Only that stream is freed here; a caller's stream is left alone.
        if (Data != null) {
            EmptyData = false;
        } else {
            EmptyData = true;
        }

        if (EmptyData) {
            Data = new TElMemoryStream();
        }

        {
            
            try {
                // Form values are added as "name=value" lines without encoding. Dates are included
                // only when set, and are written as ISO 8601.
                FormFields.add((String) ("parent_id=" + ParentId));
                FormFields.add((String) ("filename=" + Name));
                if (!SBUtils.isEmptyDateTime((Date) ContentCreatedAt)) {
                    FormFields.add((String) ("content_created_at=" + SBUtils.dateTimeToISO8601Time((Date) ContentCreatedAt
                            , false)));
                }

                if (!SBUtils.isEmptyDateTime((Date) ContentModifiedAt)) {
                	FormFields.add((String) ("content_modified_at=" + (String) SBUtils.dateTimeToISO8601Time((Date) ContentModifiedAt
                    	 , false)));
                }

                {
                	objects=new TElJsonObject[1];
                	objects[0]=result;
                    // Name is used both as the form file name and as the upload's name inside the
                    // multipart body.
                    ServerRes = performPost((String) Url, (String) "", (String) Name, (TElStringList) FormFields, Data, objects
                            );
                    result=objects[0];
                }
                // Only 201 is accepted. The body is returned as is, and its entries are not
                // checked here.
                if (ServerRes != 201) {
                    raiseServerError(ServerRes, (TElJsonObject) result);
                }

            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=FormFields;
                    SBUtils.freeAndNil(of);
                    FormFields=(TElStringList)((Object)of[0]);
                }
                Url = "";
                if (EmptyData) {
                    {
                        Object[] of= new Object[1];
                        of[0]=Data;
                        SBUtils.freeAndNil(of);
                        Data=(TElStream)((Object)of[0]);
                    }
                }

            }
        }

        return result;
    }
    
     /**
      * Inserts with no content dates. Both dates are the empty value, so neither date form field
      * is sent.
      */
     protected final TElJsonObject fileInsert(String ParentId, String Name, TElStream Data, String Fields) {
        TElJsonObject result = null;
        result = fileInsert((String) ParentId, (String) Name, (Date) SBUtils.emptyDateTime(), (Date) SBUtils.emptyDateTime
                (), (TElStream) Data, (String) Fields);
        
        return result;
    }
    
     /**
      * Permanently deletes a trashed file through objectPurge.
      */
     protected final void filePurge(String FileId, String ETag) {
        objectPurge((String) FileId, (String) ETag, false);
    }
    
     /**
      * Restores a trashed file, optionally under a new parent or name, and loads the reply into
      * Obj when one is given.
      */
     protected final TElJsonObject fileRestore(String FileId, String NewParentId, String NewName, TElBoxDataStorageObject Obj
            ) {
        TElJsonObject result = null;
        result = objectRestore((String) FileId, (String) NewParentId, (String) NewName, false, (TElBoxDataStorageObject
                ) Obj);
        
        return result;
    }
    
     /**
      * Updates file metadata with a JSON PUT through the shared objectUpdate path.
      */
     protected final TElJsonObject fileUpdate(String FileId, String ETag, String Fields, TElJsonObject Data, TElBoxDataStorageObject
            Obj) {
        TElJsonObject result = null;
       result = objectUpdate((String) FileId, (String) ETag, (String) Fields, false, (TElJsonObject) Data, (TElBoxDataStorageObject
                ) Obj);
        
        return result;
    }
    
     /**
      * Uploads a new version without a content modification date, so that form field is left out.
      */
     protected final TElJsonObject fileUpdate(String FileId, String ETag, String Name, TElStream Data, String Fields, TElBoxFile
            Obj) {
        TElJsonObject result = null;
        result = fileUpdate((String) FileId, (String) ETag, (String) Name, (Date) SBUtils.emptyDateTime(), (TElStream
        		) Data, (String) Fields, Obj);
        
        return result;
    }
    
     /**
      * Uploads a new version: a multipart POST to /files/{id}/content on the upload host. The ETag
      * is sent as If-Match when FUseETags is on, and only 201 is accepted.
      */
     protected final TElJsonObject fileUpdate(String FileId, String ETag, String Name, Date ContentModifiedAt, TElStream Data
            , String Fields, TElBoxFile Obj) {
        String Url = "";
        TElJsonObject result = null;
        TElStringList FormFields = null;
        int ServerRes = 0;

        // The file ID goes into the upload-host URL. fileInsert instead names the parent in the
        // form.
        Url = (String) fileComposeUrl((String) FileId, (String) "/content", (String) Fields, true);
        FormFields = new TElStringList();
        {
        	TElJsonObject[] objects =null;
            try {
                FormFields.add((String) ("filename=" + Name));
                if (!SBUtils.isEmptyDateTime((Date) ContentModifiedAt)) {
                    FormFields.add((String) ("content_modified_at=" + SBUtils.dateTimeToISO8601Time((Date) ContentModifiedAt
                            , false)));
                }

                objects=new TElJsonObject[1];
                objects[0]=result;
                ServerRes = performPost((String) Url, (String) ETag, (String) Name, (TElStringList) FormFields, Data, objects
                        );
                result=objects[0];
                if (ServerRes != 201) {
                    raiseServerError(ServerRes, (TElJsonObject) result);
                }

            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=FormFields;
                    SBUtils.freeAndNil(of);
                    FormFields=(TElStringList)((Object)of[0]);
                }
                Url = "";
            }
        }

        // An upload reply wraps the file in a list. Exactly one entry is required, total_count 1
        // with an object at entries[0], before Obj is loaded from it. Without Obj, the reply is
        // returned unchecked.
        if (Obj != null) {
            try {
                // getIntegerValue defaults to 0 here, so a missing total_count also fails this
                // check.
                if (result.getIntegerValue((String) "total_count", 0L) != 1L) {
                    throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
                }

                if (result.getArrayIfExists((String) "entries") == null) {
                    throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
                }

                TElJsonObject JObj = result.getArrayIfExists((String) "entries").getObjectIfExists(0);
                if (JObj == null) {
                    throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
                }

                Obj.load((TElJsonObject) JObj, true);
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=result;
                    SBUtils.freeAndNil(of);
                    result=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        return result;
    }
    
     /**
      * Deletes one version of a file and expects 204. ETag is sent as If-Match while ETags are on.
      */
     protected final void fileVersionDelete(String FileId, String VersionId, String ETag) {
        String Url = "";
        String Path = "";
        int ServerRes = 0;
        TElJsonObject Response = null;

        // For example, VersionId "9" on file "5" gives ".../files/5/versions/9?".
        Path = (String) ("/versions/" + VersionId);
        Url = (String) fileComposeUrl((String) FileId, (String) Path, (String) "", false);
        Path = "";
        TElJsonObject[] objects= null;
        {
        	objects=new TElJsonObject[1];
        	objects[0]=Response;
            ServerRes = performDelete((String) Url, (String) ETag, true, objects);
            Response=objects[0];
        }
        Url = "";
        if (ServerRes != 204) {
            raiseServerError(ServerRes, (TElJsonObject) Response);
        }

        {
            Object[] of= new Object[1];
            of[0]=Response;
            SBUtils.freeAndNil(of);
            Response=(TElJsonObject)((Object)of[0]);
        }
    }
    
     /**
      * Lists the versions of a file and expects 200. The caller owns the reply.
      */
     protected final TElJsonObject fileVersionList(String FileId) {
        String Url = "";
        TElJsonObject result = null;
        TElJsonObject[] objects= null;
        int ServerRes = 0;

        Url = (String) fileComposeUrl((String) FileId, (String) "/versions", (String) "", false);
        {
        	objects=new TElJsonObject[1];
        	objects[0]=result;
            ServerRes = performGet((String) Url, (String) "", false, objects);
            result=objects[0];
        }
        if (ServerRes != 200) {
            raiseServerError(ServerRes, (TElJsonObject) result);
        }

        Url = "";

        return result;
    }
    
     /**
      * Makes an older version the current one. The body is {"type":"file_version","id":VersionId},
      * and it is freed in finally.
      */
     protected final TElJsonObject fileVersionPromote(String FileId, String VersionId) {
        String Url = "";
        String Path = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        // Promotion is a POST to /versions/current that names the version as a "file_version"
        // object, and 201 is expected.
        Path = "/versions/current";
        Url = (String) fileComposeUrl((String) FileId, (String) Path, (String) "", false);
        Path = "";
        {
        	TElJsonObject[] objects=null;
        	TElJsonObject Data= new TElJsonObject();
            try {
                Data.setStringValue((String) "type", (String) "file_version");
                Data.setStringValue((String) "id", (String) VersionId);
                objects=new TElJsonObject[1];
            	objects[0]=result;
                ServerRes = performPost((String) Url, (String) "", (TElJsonObject) Data, false, objects);
                result=objects[0];
                if (ServerRes != 201) {
                    raiseServerError(ServerRes, (TElJsonObject) result);
                }

            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Data;
                    SBUtils.freeAndNil(of);
                    Data=(TElJsonObject)((Object)of[0]);
                }
                Url = "";
            }
        }

        return result;
    }
    
     /**
      * Builds a folder URL. FolderId "0" with "/items" and no fields gives ".../folders/0/items?".
      * An empty FolderId addresses the folders collection itself, which folderCreate uses.
      */
     protected final String folderComposeUrl(String FolderId, String AdditionalPath, String Fields) {
        String result = "";
        StringBuilder SB = null;
        SB = new StringBuilder("https://api.box.com/2.0/folders");
        if (!SBStrUtils.stringIsEmpty((String) FolderId)) {
            SB.append('/');
            SB.append((String) FolderId);
        }

        if (!SBStrUtils.stringIsEmpty((String) AdditionalPath)) {
            SB.append((String) AdditionalPath);
        }

        SB.append('?');
        if (!SBStrUtils.stringIsEmpty((String) Fields)) {
            SB.append((String) "fields");
            SB.append('=');
            SB.append((String) SBEncoding.urlEncode(Fields));
            SB.append('&');
        }

        result =(String) SB.toString();
        {
            Object[] of= new Object[1];
            of[0]=SB;
            SBUtils.freeAndNil(of);
            SB=(StringBuilder)((Object)of[0]);
        }
        return result;
    }
    
     /**
      * Copies a folder through the shared copy path with ObjectIsFolder true.
      */
     protected final TElJsonObject folderCopy(String FolderId, String ETag, String NewParentId, String NewName, String Fields
            ) {
        TElJsonObject result = null;
        result = objectCopy((String) FolderId, (String) ETag, (String) NewParentId, (String) NewName, (String) Fields
                , true);
        
        return result;
    }
    
     /**
      * Creates a folder by posting {"name":Name,"parent":{"id":ParentId}} to the folders
      * collection and expects 201. The parent object is placed in the envelope and is not freed on
      * its own. The envelope is freed in finally.
      */
     protected final TElJsonObject folderCreate(String ParentId, String Name) {
        String Url = "";
        TElJsonObject result = null;
        TElJsonObject Envelope = null;
        TElJsonObject Obj = null;
        int ServerRes = 0;

        Envelope = new TElJsonObject();
        {
        	TElJsonObject[] objects= null;
            
            try {
                Envelope.setStringValue((String) "name", (String) Name);
                Obj = new TElJsonObject();
                Obj.setStringValue((String) "id", (String) ParentId);
                Envelope.setValue((String) "parent", (TElJsonEntity) Obj);
                Url = (String) folderComposeUrl((String) "", (String) "", (String) "");
                objects=new TElJsonObject[1];
                objects[0]=result;
                ServerRes = performPost((String) Url, (String) "", (TElJsonObject) Envelope, false, objects);
                result=objects[0];
                if (ServerRes != 201) {
                    raiseServerError(ServerRes, (TElJsonObject) result);
                }

                Url = "";
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Envelope;
                    SBUtils.freeAndNil(of);
                    Envelope=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        return result;
    }
    
     /**
      * Deletes a folder and expects 204. ETag is sent as If-Match while ETags are on, and
      * Recursive adds the query flag.
      */
     protected final void folderDelete(String FolderId, String ETag, boolean Recursive) {
        String Url = "";
        int Status = 0;
        TElJsonObject Response = null;
        TElJsonObject[] objects= null;
        Url = (String) folderComposeUrl((String) FolderId, (String) "", (String) "");
        // This relies on the trailing '?' from folderComposeUrl, giving
        // ".../folders/3?recursive=true".
        if (Recursive) {
            Url = Url + "recursive" + "=" + "true";
        }

        {
        	objects=new TElJsonObject[1];
        	objects[0]=Response;
            Status = performDelete((String) Url, (String) ETag, true, objects);
            Response=objects[0];
        }
        {
            String[] ss= new String[1];
            ss[0]=Url;
            SBUtils.releaseString(ss);
            Url=ss[0];
        }
        if (Status != 204) {
            raiseServerError(Status, (TElJsonObject) Response);
        }

        {
            Object[] of= new Object[1];
            of[0]=Response;
            SBUtils.freeAndNil(of);
            Response=(TElJsonObject)((Object)of[0]);
        }
    }
    
     /**
      * Reads a folder's metadata, or the trashed copy when Trashed is set, through the shared
      * objectGet path.
      */
     protected final TElJsonObject folderGet(String FolderId, String ETag, String Fields, boolean Trashed, TElBoxDataStorageObject
            Obj) {
        TElJsonObject result = null;
        result = objectGet((String) FolderId, (String) ETag, (String) Fields, true, (boolean) Trashed, (TElBoxDataStorageObject
                ) Obj);
        
        return result;
    }
    
     /**
      * Fetches one page of a folder's items and expects 200. dsList calls this in a loop and frees
      * each reply.
      */
     protected final TElJsonObject folderList(String FolderId, String Fields, int Offset, int Limit ) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        result = null;
        Url = (String) folderComposeUrl((String) FolderId, (String) "/items", (String) Fields);
        {
            StringBuilder SB = new StringBuilder((String) Url);

            try {
                // A zero offset or limit is left out, so the server default applies. Offset 100
                // and Limit 50 with no fields give ".../folders/0/items?offset=100&limit=50". The
                // limit comes last with no separator after it, so nothing more can be appended.
                if (Offset != 0) {
                    SB.append((String) "offset");
                    SB.append('=');
                    SB.append((String) Integer.valueOf(Offset).toString());
                    SB.append('&');
                }

                if (Limit != 0) {
                    SB.append((String) "limit");
                    SB.append('=');
                    SB.append((String) Integer.valueOf(Limit).toString());
                }

                Url =(String) SB.toString();
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=SB;
                    SBUtils.freeAndNil(of);
                    SB=(StringBuilder)((Object)of[0]);
                }
            }
        }

        {
        	 TElJsonObject[] objects= null;
            objects=new TElJsonObject[1];
            objects[0]=result;
            ServerRes = performGet((String) Url, (String) "", false, objects);
            result=objects[0];
        }
        if (ServerRes != 200) {
            raiseServerError(ServerRes, (TElJsonObject) result);
        }

        {
            String[] ss= new String[1];
            ss[0]=Url;
            SBUtils.releaseString(ss);
            Url=ss[0];
        }
        return result;
    }
    
     /**
      * Permanently deletes a trashed folder through objectPurge.
      */
     protected final void folderPurge(String FolderId, String ETag) {
        objectPurge((String) FolderId, (String) ETag, true);
    }
    
     /**
      * Restores a trashed folder, optionally under a new parent or name.
      */
     protected final TElJsonObject folderRestore(String FolderId, String NewParentId, String NewName, TElBoxDataStorageObject
            Obj) {
        TElJsonObject result = null;
        result = objectRestore((String) FolderId, (String) NewParentId, (String) NewName, true, (TElBoxDataStorageObject
                ) Obj);
        
        return result;
    }
    
     /**
      * Updates folder metadata with a JSON PUT through the shared objectUpdate path.
      */
     protected final TElJsonObject folderUpdate(String FolderId, String ETag, String Fields, TElJsonObject Data, TElBoxDataStorageObject
            Obj) {
        TElJsonObject result = null;
        result = objectUpdate((String) FolderId, (String) ETag, (String) Fields, true, (TElJsonObject) Data, (TElBoxDataStorageObject
                ) Obj);
        
        return result;
    }
    
     /**
      * Builds a groups URL. GroupId "3" with "/memberships" gives ".../groups/3/memberships?", and
      * an empty GroupId gives the collection URL ".../groups?".
      */
     protected final String groupComposeUrl(String GroupId, String AdditionalPath, String Fields) {
        String result = "";
        StringBuilder SB = null;
        SB = new StringBuilder("https://api.box.com/2.0/groups");
        if (!SBStrUtils.stringIsEmpty((String) GroupId)) {
            SB.append('/');
            SB.append((String) GroupId);
        }

        if (!SBStrUtils.stringIsEmpty((String) AdditionalPath)) {
            SB.append((String) AdditionalPath);
        }

        SB.append('?');
        if (!SBStrUtils.stringIsEmpty((String) Fields)) {
            SB.append((String) "fields");
            SB.append('=');
            SB.append((String) SBEncoding.urlEncode(Fields));
            SB.append('&');
        }

        result =(String) SB.toString();
        {
            Object[] of= new Object[1];
            of[0]=SB;
            SBUtils.freeAndNil(of);
            SB=(StringBuilder)((Object)of[0]);
        }
        return result;
    }
    
     /**
      * Creates a group from caller-supplied Props, which are not freed here, and expects 201.
      */
     protected final TElJsonObject groupCreate(TElJsonObject Props, String Fields) {
        TElJsonObject result = null;
        String Url = "";
        int ServerRes = 0;

        Url = (String) groupComposeUrl((String) "", (String) "", (String) Fields);
        {
        	TElJsonObject[] objects = null;
            objects=new TElJsonObject[1];
            objects[0]=result;
            ServerRes = performPost((String) Url, (String) "", (TElJsonObject) Props, false, objects);
            result=objects[0];
            if (ServerRes != 201) {
                raiseServerError(ServerRes, (TElJsonObject) result);
            }

        }

        {
            String[] ss= new String[1];
            ss[0]=Url;
            SBUtils.releaseString(ss);
            Url=ss[0];
        }
        return result;
    }
    
     /**
      * Deletes a group with no ETag and expects 204.
      */
     protected final void groupDelete(String GroupId) {
        String Url = "";
        int ServerRes = 0;
        TElJsonObject Response = null;
        Url = (String) groupComposeUrl((String) GroupId, (String) "", (String) "");
        {
        	TElJsonObject[] objects=null;
            objects=new TElJsonObject[1];
            objects[0]=Response;
            ServerRes = performDelete((String) Url, (String) "", true, objects);
            Response=objects[0];
            if (ServerRes != 204) {
                raiseServerError(ServerRes, (TElJsonObject) Response);
            }

        }

        {
            String[] ss= new String[1];
            ss[0]=Url;
            SBUtils.releaseString(ss);
            Url=ss[0];
        }
    }
    
     /**
      * Fetches one group and expects 200. When Obj is given, the reply is loaded into it and then
      * freed.
      */
     protected final TElJsonObject groupGet(String GroupId, String Fields, TElBoxGroup Obj) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;

        Url = (String) groupComposeUrl((String) GroupId, (String) "", (String) Fields);
        {
        	TElJsonObject[] objects=null;
        	objects=new TElJsonObject[1];
            objects[0]=result;
            ServerRes = performGet((String) Url, (String) "", false, objects);
            result=objects[0];
            if (ServerRes != 200) {
                raiseServerError(ServerRes, (TElJsonObject) result);
            }

        }

        {
            String[] ss= new String[1];
            ss[0]=Url;
            SBUtils.releaseString(ss);
            Url=ss[0];
        }
        // With Obj given, the response is released after loading.
        if (Obj != null) {
            try {
                Obj.load((TElJsonObject) result, true);
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=result;
                    SBUtils.freeAndNil(of);
                    result=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        
        return result;
    }
    
     /**
      * Lists groups from the collection URL ".../groups?" plus any fields, and expects 200.
      */
     protected final TElJsonObject groupList(String Fields) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        Url = (String) groupComposeUrl((String) "", (String) "", (String) Fields);
        {
        	TElJsonObject[] objects=null;
        	objects=new TElJsonObject[1];
            objects[0]=result;
            ServerRes = performGet((String) Url, (String) "", false, objects);
            result=objects[0];
            
            if (ServerRes != 200) {
                raiseServerError(ServerRes, (TElJsonObject) result);
            }

        }

        {
            String[] ss= new String[1];
            ss[0]=Url;
            SBUtils.releaseString(ss);
            Url=ss[0];
        }
        
        return result;
    }
    
     /**
      * Updates a group. Changes is serialized here and passed to the stream overload of
      * performPut, not to the JSON overload, and Changes stays with the caller.
      */
     protected final TElJsonObject groupUpdate(String GroupId, TElJsonObject Changes, TElBoxGroup Obj) {
        String Url = "";
        TElJsonObject result = null;
        TElMemoryStream Stream = null;
        int ServerRes = 0;

        Url = (String) groupComposeUrl((String) GroupId, (String) "", (String) "");
        Stream = new TElMemoryStream();
        {
        	 TElJsonObject[] objects =null;
        	try {
                ((TElJsonEntity) Changes).write((TElStream) Stream);
                SBStreams.setStreamPosition((TElStream) Stream, 0L);
                {
                	objects=new TElJsonObject[1];
                    objects[0]=result;
                    // The JSON is serialized here and sent as a stream with an empty ETag. A group
                    // update therefore carries no object ETag.
                    ServerRes = performPut((String) Url, "", (TElStream) Stream , "application/json", false,  objects
                            );
                    result=objects[0];
                }
                if (ServerRes != 200) {
                    raiseServerError(ServerRes, (TElJsonObject) result);
                }

            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Stream;
                    SBUtils.freeAndNil(of);
                    Stream=(TElMemoryStream)((Object)of[0]);
                }
                {
                    String[] ss= new String[1];
                    ss[0]=Url;
                    SBUtils.releaseString(ss);
                    Url=ss[0];
                }
            }
        }

        
        // With Obj given, the response is released after loading.
        if (Obj != null) {
            try {
                Obj.load((TElJsonObject) result, true);
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=result;
                    SBUtils.freeAndNil(of);
                    result=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        
        return result;
    }
    
     /**
      * Builds a group memberships URL. An empty ID gives the collection URL, which
      * membershipCreate posts to.
      */
     protected final String membershipComposeUrl(String MembershipId, String Fields) {
        String result = "";
        StringBuilder SB = null;
        SB = new StringBuilder("https://api.box.com/2.0/group_memberships");
        if (!SBStrUtils.stringIsEmpty((String) MembershipId)) {
            SB.append('/');
            SB.append((String) MembershipId);
        }

        SB.append('?');
        if (!SBStrUtils.stringIsEmpty((String) Fields)) {
            SB.append((String) "fields");
            SB.append('=');
            SB.append((String) SBEncoding.urlEncode(Fields));
            SB.append('&');
        }

        result =(String) SB.toString();
        {
            Object[] of= new Object[1];
            of[0]=SB;
            SBUtils.freeAndNil(of);
            SB=(StringBuilder)((Object)of[0]);
        }
        return result;
    }
    
     /**
      * Creates a group membership from caller-supplied Props and expects 201.
      */
     protected final TElJsonObject membershipCreate(TElJsonObject Props, String Fields) {
        TElJsonObject result = null;
        String Url = "";
        int ServerRes = 0;
        Url = (String) membershipComposeUrl((String) "", (String) Fields);
        {
            TElJsonObject[] objects = null;
            objects=new TElJsonObject[1];
            objects[0]=result;
            ServerRes = performPost((String) Url, (String) "", (TElJsonObject) Props, false, objects );
            result=objects[0];
            if (ServerRes != 201) {
                raiseServerError(ServerRes, (TElJsonObject) result);
            }

        }

        Url =(String) "";
        return result;
    }
    
     /**
      * Deletes a membership with no ETag and expects 204.
      */
     protected final void membershipDelete(String MembershipId) {
        String Url = "";
        int ServerRes = 0;
        TElJsonObject Response = null;
        Url = (String) membershipComposeUrl((String) MembershipId, (String) "");
        {
        	TElJsonObject[] objects = null;
        	objects=new TElJsonObject[1];
            objects[0]=Response;
            ServerRes = performDelete((String) Url, (String) "", true, objects);
            Response=objects[0];
            if (ServerRes != 204) {
                raiseServerError(ServerRes, (TElJsonObject) Response);
            }

        }

        Url =(String) "";
    }
    
     /**
      * Fetches one membership and expects 200. The caller owns the reply.
      */
     protected final TElJsonObject membershipGet(String MembershipId, String Fields) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        Url = (String) membershipComposeUrl((String) MembershipId, (String) Fields);
        {
        	TElJsonObject[] objects = null;
            objects=new TElJsonObject[1];
            objects[0]=result;
            ServerRes = performGet((String) Url, (String) "", false, objects);
            result=objects[0];
            if (ServerRes != 200) {
                raiseServerError(ServerRes, (TElJsonObject) result);
            }

        }

        Url =(String) "";
        return result;
    }
    
     /**
      * Lists the memberships of a group under /groups/{id}/memberships.
      */
     protected final TElJsonObject membershipListByGroup(String GroupId, String Fields) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        Url = (String) groupComposeUrl((String) GroupId, (String) "/memberships", (String) Fields);
        {
        	TElJsonObject[] objects = null;
            objects=new TElJsonObject[1];
            objects[0]=result;
            ServerRes = performGet((String) Url, (String) "", false, objects);
            result=objects[0];
            if (ServerRes != 200) {
                raiseServerError(ServerRes, (TElJsonObject) result);
            }

        }

        Url =(String) "";
        return result;
    }
    
     /**
      * Lists the group memberships of a user under /users/{id}/memberships, so the URL comes from
      * the user builder.
      */
     protected final TElJsonObject membershipListByUser(String UserId, String Fields) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;

        Url = (String) userComposeUrl((String) UserId, (String) "/memberships", (String) Fields);
        {
        	TElJsonObject[] objects = null;
            objects=new TElJsonObject[1];
            objects[0]=result;
            ServerRes = performGet((String) Url, (String) "", false, objects);
            result=objects[0];
            if (ServerRes != 200) {
                raiseServerError(ServerRes, (TElJsonObject) result);
            }

        }

        Url =(String) "";
        return result;
    }
    
     /**
      * Updates a membership. The JSON is serialized into a temporary stream, which the finally
      * block frees together with the URL.
      */
     protected final TElJsonObject membershipUpdate(String MembershipId, TElJsonObject Changes) {
        String Url = "";
        TElJsonObject result = null;
        TElMemoryStream Stream = null;
        int ServerRes = 0;

        Url = (String) membershipComposeUrl((String) MembershipId, (String) "");
        Stream = new TElMemoryStream();
        {
        	TElJsonObject[] objects = null;
            try {
                ((TElJsonEntity) Changes).write((TElStream) Stream);
                SBStreams.setStreamPosition((TElStream) Stream, 0L);
                objects=new TElJsonObject[1];
                objects[0]=result;
                // The membership changes are sent as a JSON stream with an empty ETag.
                ServerRes = performPut((String) Url, (String) "", (TElStream) Stream, "application/json", false, objects
                        );
                result=objects[0];
                if (ServerRes != 200) {
                    raiseServerError(ServerRes, (TElJsonObject) result);
                }

            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Stream;
                    SBUtils.freeAndNil(of);
                    Stream=(TElMemoryStream)((Object)of[0]);
                }
                {
                    String[] ss= new String[1];
                    ss[0]=Url;
                    SBUtils.releaseString(ss);
                    Url=ss[0];
                }
            }
        }

        return result;
    }
    
     /**
      * Shared copy for files and folders. It POSTs {"parent":{"id":NewParentId}}, plus an optional
      * "name", to /copy on the object's URL and expects 201. For file "5" with no fields, the URL
      * is ".../files/5/copy?". ETag is sent as If-Match while ETags are on.
      */
     protected final TElJsonObject objectCopy(String ObjectId, String ETag, String NewParentId, String NewName, String Fields,
            boolean ObjectIsFolder) {
        String Url = "";
        TElJsonObject result = null;
        TElJsonObject Envelope = null;
        int ServerRes = 0;
        if (! ObjectIsFolder) {
            Url = (String) fileComposeUrl((String) ObjectId, (String) "/copy", (String) Fields, false);
        } else {
            Url = (String) folderComposeUrl((String) ObjectId, (String) "/copy", (String) Fields);
        }

        Envelope = new TElJsonObject();
        {
        	TElJsonObject[] objects = null;
            try {
                // The "parent" object with its "id" is always included, while "name" is added only
                // when a new name is given.
                Envelope.setValue((String) "parent", (TElJsonEntity) (new TElJsonObject()));
                (( TElJsonObject) Envelope.getValue((String) "parent")).setStringValue((String) "id", (String) NewParentId
                        );
                if (!SBStrUtils.stringIsEmpty((String) NewName)) {
                    Envelope.setStringValue((String) "name", (String) NewName);
                }

                objects=new TElJsonObject[1];
                objects[0]=result;
                ServerRes = performPost((String) Url, (String) ETag, (TElJsonObject) Envelope, false,
                		objects);
                result=objects[0];
                if (ServerRes != 201) {
                    raiseServerError(ServerRes, (TElJsonObject) result);
                }

            } finally {
                {
                    String[] ss= new String[1];
                    ss[0]=Url;
                    SBUtils.releaseString(ss);
                    Url=ss[0];
                }
                {
                    Object[] of= new Object[1];
                    of[0]=Envelope;
                    SBUtils.freeAndNil(of);
                    Envelope=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        
        return result;
    }
    
     /**
      * Shared read for files and folders. Trashed adds "/trash" after the ID, so file "5" is read
      * from ".../files/5/trash?" plus any fields.
      */
     protected final TElJsonObject objectGet(String ObjectId, String ETag, String Fields, boolean ObjectIsFolder, boolean
            Trashed, TElBoxDataStorageObject Obj) {
       String Url = "";
       String SubPath = "";
       TElJsonObject result = null;
       int ServerRes = 0;
       if (! Trashed) {
           SubPath = (String) "";
       } else {
           SubPath = "/trash";
       }

       if (! ObjectIsFolder) {
           Url = (String) fileComposeUrl((String) ObjectId, (String) SubPath, (String) Fields, false);
       } else {
           Url = (String) folderComposeUrl((String) ObjectId, (String) SubPath, (String) Fields);
       }
       
       {
    	   TElJsonObject[] objects = null;
           objects=new TElJsonObject[1];
           objects[0]=result;
           // This is the only read in this class that passes the caller's ETag to performGet, so
           // only file and folder reads can be answered with 304.
           ServerRes = performGet((String) Url, (String) ETag, false, objects);
           result=objects[0];
           if (ServerRes != 200) {
               raiseServerError(ServerRes,(TElJsonObject) result);
           }

       }

       // The second load argument is true only when the caller asked for specific fields. With Obj
       // given, the response is released afterwards, even when load throws.
       if (Obj != null) {
           try {
               Obj.load((TElJsonObject) result, !SBStrUtils.stringIsEmpty((String) Fields));
           } finally {
               {
                   Object[] of= new Object[1];
                   of[0]=result;
                   SBUtils.freeAndNil(of);
                   result=(TElJsonObject)((Object)of[0]);
               }
           }
       }

       
       return result;
    }
    
     /**
      * Shared permanent delete for trashed items. It sends DELETE to the object's /trash URL and
      * expects 204.
      */
     protected final void objectPurge(String ObjectId, String ETag, boolean ObjectIsFolder) {
        String Url = "";
        int ServerRes = 0;
        TElJsonObject Response =null;
        if (!ObjectIsFolder) {
            Url = (String) fileComposeUrl((String) ObjectId, (String) "/trash", (String) "", false);
        } else {
            Url = (String) folderComposeUrl((String) ObjectId, (String) "/trash", (String) "");
        }
        TElJsonObject[] objects =null;
	    {
	        objects=new TElJsonObject[1];
	        objects[0]=Response;
	        ServerRes = performDelete((String) Url, (String) ETag, true , objects);
	        Response=objects[0];
	    }
        if (ServerRes != 204) {
            raiseServerError(ServerRes, (TElJsonObject) Response);
        }

        {
            Object[] of= new Object[1];
            of[0]=Response;
            SBUtils.freeAndNil(of);
            Response=(TElJsonObject)((Object)of[0]);
        }
    }
    
     /**
      * Shared restore for trashed files and folders. It POSTs to the object's plain URL with a
      * fixed field list and expects 201.
      */
     protected final TElJsonObject objectRestore(String ObjectId, String NewParentId, String NewName, boolean ObjectIsFolder
            , TElBoxDataStorageObject Obj) {
        String Url = "";
        TElJsonObject result = null;
        TElJsonObject Envelope = null;
        int ServerRes = 0;
        
        TElJsonObject[] objects = null;
        String Fields ="";
        if (! ObjectIsFolder) {
            // Restores always request this fixed field list, whatever the caller wants.
            Fields = "sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations";
            Url = (String) fileComposeUrl((String) ObjectId, (String) "", (String) Fields, false);
        } else {
        	Fields ="sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations";
            Url = (String) folderComposeUrl((String) ObjectId, (String) "", (String) Fields);

        }

        result = null;
        // A body is built only when a new name or a new parent is given. Otherwise Envelope stays
        // null, and performPost sends a POST with no body, which restores the item in place.
        if (!SBStrUtils.stringIsEmpty((String) NewParentId) || !SBStrUtils.stringIsEmpty((String) NewName)) {
            Envelope = new TElJsonObject();
            if (!SBStrUtils.stringIsEmpty((String) NewName)) {
                Envelope.setStringValue((String) "name", (String) NewName);
            }

            if (!SBStrUtils.stringIsEmpty((String) NewParentId)) {
                Envelope.setValue((String) "parent", (TElJsonEntity) (new TElJsonObject()));
                (( TElJsonObject) Envelope.getValue((String) "parent")).setStringValue((String) "id", (String) NewParentId
                        );
            }

        } else {
            Envelope = null;
        }

        try {
	            
	            objects=new TElJsonObject[1];
                objects[0]=result;
	            // A restore always passes an empty ETag, so any If-Match value set here is empty.
	            ServerRes = performPost((String) Url, (String) "", (TElJsonObject) Envelope, false, objects);
	            result=objects[0];
	            
            
        } finally {
            {
                
                {
                    String[] ss= new String[1];
                    ss[0]=Url;
                    SBUtils.releaseString(ss);
                    Url=ss[0];
                }
                {
                	Object[] of= new Object[1];
                    of[0]=Envelope;
                    SBUtils.freeAndNil(of);
                    Envelope=(TElJsonObject)((Object)of[0]);

                }
            }
        }

        // The status is checked after the finally block, so the envelope and the URL are released
        // before raiseServerError throws.
        if (ServerRes != 201) {
            raiseServerError(ServerRes, (TElJsonObject) result);
        }

        // Unlike the get and update methods, the response is kept and returned after a successful
        // load. It is freed only when loading throws.
        if (Obj != null) {
            try {
                Obj.load((TElJsonObject) result, true);
            } catch (Throwable VException) {
            	Object[] of= new Object[1];
                    of[0]=result;
                    SBUtils.freeAndNil(of);
                    result=(TElJsonObject)((Object) of[0]);
                    throw VException;
            }
        }

        
        return result;
    }
    
     /**
      * Shared metadata update for files and folders. It PUTs Data as JSON to the object's URL and
      * expects 200, with ETag as If-Match while ETags are on. Data stays with the caller.
      */
     protected final TElJsonObject objectUpdate(String ObjectId, String ETag, String Fields, boolean ObjectIsFolder, TElJsonObject
            Data, TElBoxDataStorageObject Obj) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        if (! ObjectIsFolder) {
            Url = (String) fileComposeUrl((String) ObjectId, (String) "", (String) Fields, false);
        } else {
            Url = (String) folderComposeUrl((String) ObjectId, (String) "", (String) Fields);
        }

        TElJsonObject[] objects = null;
        objects=new TElJsonObject[1];
        objects[0]=result;
        ServerRes = performPut((String) Url, (String) ETag, (TElJsonObject) Data, false, objects );
        result=objects[0];
        if (ServerRes != 200) {
            raiseServerError(ServerRes, (TElJsonObject) result);
        }

        Url = "";
        // With Obj given, the response is released after loading, even when load throws.
        if (Obj != null) {
            try {
                Obj.load((TElJsonObject) result, true);
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=result;
                    SBUtils.freeAndNil(of);
                    result=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        
        return result;
    }
    
     /**
      * Builds a users URL. UserId "me" with no path and no fields gives ".../users/me?".
      */
     protected final String userComposeUrl(String UserId, String AdditionalPath, String Fields) {
        String result = "";
        StringBuilder SB = null;
        SB = new StringBuilder("https://api.box.com/2.0/users");
        if (!SBStrUtils.stringIsEmpty((String) UserId)) {
            SB.append('/');
            SB.append((String) UserId);
        }

        if (!SBStrUtils.stringIsEmpty((String) AdditionalPath)) {
            SB.append((String) AdditionalPath);
        }

        SB.append('?');
        if (!SBStrUtils.stringIsEmpty((String) Fields)) {
            SB.append((String) "fields");
            SB.append('=');
            SB.append((String) SBEncoding.urlEncode(Fields));
            SB.append('&');
        }

        result =(String) SB.toString();
        {
            Object[] of= new Object[1];
            of[0]=SB;
            SBUtils.freeAndNil(of);
            SB=(StringBuilder)((Object)of[0]);
        }

        
        return result;
    }
    
     /**
      * Creates a user from caller-supplied Props and expects 201. The caller owns the reply.
      */
     protected final TElJsonObject userCreate(TElJsonObject Props, String Fields) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        result = null;
        Url = (String) userComposeUrl((String) "", (String) "", (String) Fields);
        TElJsonObject[] objects =null;
	    {
	    	objects=new TElJsonObject[1];
	    	objects[0]=result;
	        ServerRes = performPost((String) Url, (String) "", (TElJsonObject) Props, false, objects);
	        result=objects[0];
	        if (ServerRes != 201) {
	            raiseServerError(ServerRes, (TElJsonObject) result);
	        }
	
	    }

        Url =(String) "";
        return result;
    }
    
     /**
      * Deletes a user with no ETag and expects 204.
      */
     protected final void userDelete(String UserId) {
        String Url = "";
        int ServerRes = 0;
        TElJsonObject Response = null;
        Url = (String) userComposeUrl((String) UserId, (String) "", (String) "");
        TElJsonObject[] objects=null;
        {
            objects=new TElJsonObject[1];
            objects[0]=Response;
            ServerRes = performDelete((String) Url, (String) "", true,  objects);
            Response=objects[0];
            if (ServerRes != 204) {
                raiseServerError(ServerRes, (TElJsonObject) Response);
            }

        }

        Url =(String) "";
    }
    
     /**
      * Fetches one user and expects 200. getAccountInfo passes "me" to read the account the token
      * belongs to.
      */
     protected final TElJsonObject userGet(String UserId, String Fields, TElBoxUser Obj) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        Url = (String) userComposeUrl((String) UserId, (String) "", (String) Fields);
        TElJsonObject[] objects=null;
        {
            objects=new TElJsonObject[1];
            objects[0]=result;
        	ServerRes = performGet((String) Url, (String) "", false, objects);
        	result=objects[0];
            if (ServerRes != 200) {
                raiseServerError(ServerRes, (TElJsonObject) result);
            }

        }

        Url = "";
        // With Obj given, the response is released after loading.
        if (Obj != null) {
            try {
                Obj.load((TElJsonObject) result, true);
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=result;
                    SBUtils.freeAndNil(of);
                    result=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        
        return result;
    }
    
     /**
      * Lists users from ".../users?" plus any fields, and expects 200.
      */
     protected final TElJsonObject userList(String Fields) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        Url = (String) userComposeUrl((String) "", (String) "", (String) Fields);
        TElJsonObject[] objects=null;
        {
            objects=new TElJsonObject[1];
            objects[0]=result;
        	ServerRes = performGet((String) Url, (String) "", false, objects);
        	result=objects[0];
            if (ServerRes != 200) {
                raiseServerError(ServerRes, (TElJsonObject) result);
            }

        }

        Url = "";
        return result;
    }
    
     /**
      * Updates a user. Changes is serialized into a temporary stream, which the finally block
      * frees; Changes itself stays with the caller.
      */
     protected final TElJsonObject userUpdate(String UserId, TElJsonObject Changes, TElBoxUser Obj) {
        String Url = "";
        TElJsonObject result = null;
        TElMemoryStream Stream = null;
        int ServerRes = 0;

        Url = (String) userComposeUrl((String) UserId, (String) "", (String) "");
        Stream = new TElMemoryStream();
        {
            TElJsonObject[] objects=null;
        	try {
                ((TElJsonEntity) Changes).write((TElStream) Stream);
                SBStreams.setStreamPosition((TElStream) Stream, 0L);
                objects=new TElJsonObject[1];
                objects[0]=result;
                // The user changes are sent as a JSON stream with an empty ETag.
                ServerRes = performPut((String) Url, (String) "", (TElStream) Stream , "application/json", false, objects
                        );
                result=objects[0];
                if (ServerRes != 200) {
                    raiseServerError(ServerRes, (TElJsonObject) result);
                }

            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Stream;
                    SBUtils.freeAndNil(of);
                    Stream=(TElMemoryStream)((Object)of[0]);
                }
                Url = "";
            }
        }

        // With Obj given, the response is released after loading.
        if (Obj != null) {
            try {
                Obj.load((TElJsonObject) result, true);
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=result;
                    SBUtils.freeAndNil(of);
                    result=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        
        return result;
    }
    
     /**
      * With an empty AliasId it gives the collection URL, such as ".../users/42/email_aliases?",
      * which is used for listing and adding aliases.
      */
     protected final String userEmailAliasComposeUrl(String UserId, String AliasId, String Fields) {
        String result = "";
        StringBuilder SB = null;
        // The alias path is built first and passed as the additional path. UserId "42" with
        // AliasId "7" gives ".../users/42/email_aliases/7?".
        SB = new StringBuilder("/email_aliases");
        if (!SBStrUtils.stringIsEmpty((String) AliasId)) {
            SB.append('/');
            SB.append((String) AliasId);
        }

        result =(String) SB.toString();
        {
            Object[] of= new Object[1];
            of[0]=SB;
            SBUtils.freeAndNil(of);
            SB=(StringBuilder)((Object)of[0]);
        }
        result = (String) userComposeUrl((String) UserId, (String) result, (String) Fields);
        
        return result;
    }
    
     /**
      * Adds an email alias to a user by posting {"email":Email}, and expects 201.
      */
     protected final TElJsonObject userEmailAliasAdd(String UserId, String Email, String Fields) {
        String Url = "";
        TElJsonObject result = null;
        TElJsonObject Envelope = null;
        int ServerRes = 0;
        Url = (String) userEmailAliasComposeUrl((String) UserId, (String) "", (String) Fields);
        Envelope = new TElJsonObject();
        {
            TElJsonObject[] objects =null;
        	try {
                Envelope.setStringValue((String) "email", (String) Email);
                objects=new TElJsonObject[1];
                objects[0]=result;
                ServerRes = performPost((String) Url, (String) "", (TElJsonObject) Envelope, false,  objects);
                result=objects[0];
                if (ServerRes != 201) {
                    raiseServerError(ServerRes, (TElJsonObject) result);
                }

            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Envelope;
                    SBUtils.freeAndNil(of);
                    Envelope=(TElJsonObject)((Object)of[0]);
                }
                {
                    String[] ss= new String[1];
                    ss[0]=Url;
                    SBUtils.releaseString(ss);
                    Url=ss[0];
                }
            }
        }

        
        return result;
    }
    
     /**
      * Deletes one email alias of a user and expects 204.
      */
     protected final void userEmailAliasDelete(String UserId, String AliasId) {
        String Url = "";
        int ServerRes = 0;
        TElJsonObject Response = null;
        Url = (String) userEmailAliasComposeUrl((String) UserId, (String) AliasId, (String) "");
        TElJsonObject[] objects=null;
        {
        	objects=new TElJsonObject[1];
        	objects[0]=Response;
            ServerRes = performDelete((String) Url, (String) "", true, objects);
            Response=objects[0];
            if (ServerRes != 204) {
                raiseServerError(ServerRes, (TElJsonObject) Response);
            }

        }

        Url =(String) "";
    }
    
     /**
      * Lists a user's email aliases and expects 200.
      */
     protected final TElJsonObject userEmailAliasList(String UserId, String Fields) {
        String Url = "";
        TElJsonObject result = null;
        int ServerRes = 0;
        Url = (String) userEmailAliasComposeUrl((String) UserId, (String) "", (String) Fields);
        TElJsonObject[] objects=null;
        {
            objects=new TElJsonObject[1];
            objects[0]=result;
            ServerRes = performGet((String) Url, (String) "", false, objects);
            result=objects[0];
            if (ServerRes != 200) {
                raiseServerError(ServerRes, (TElJsonObject) result);
            }

        }

        Url =(String) "";
        return result;
    }
    
     /**
      * Reads one file or folder and returns a new object that the caller must release. Params must
      * be TElBoxAcquireParams or null, and anything else is a bad-parameter error.
      */
     @Override
     protected TElCustomDataStorageObject dsAcquireObject(TObject Params ) {
        String ID = "";
        String ETag = "";
        String Fields = "";
        boolean Folder = false;
        boolean Trashed = false;
        TElJsonObject Response = null;
        TElBoxDataStorageObject Obj = null;
        // With no Params, the root folder "0" is acquired with the default folder field set. A
        // folder request with an empty ID also means the root.
        if (Params != null) {
            if ((Object) Params instanceof TElBoxAcquireParams) {
                ID = ((TElBoxAcquireParams) Params).getID();
                ETag = ((TElBoxAcquireParams) Params).getETag();
                Fields = ((TElBoxAcquireParams) Params).getFields();
                Folder = ((TElBoxAcquireParams) Params).getFolder();
                Trashed = ((TElBoxAcquireParams) Params).getTrashed();
                if (Folder && SBStrUtils.stringIsEmpty((String) ID)) {
                    ID = "0";
                }

            } else {
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
            }

        } else {
            ID = "0";
            ETag = "";
            Fields = "sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations";
            Folder = true;
            Trashed = false;
        }

        // The start of the operation is reported before the request. dsFinishOperation runs only
        // after the object has loaded, so any error skips it.
        dsStartOperation(TSBDataStorageOperation.dsoReadInfo);
        if (!Folder) {
            Response = fileGet((String) ID, (String) ETag, (String) Fields, (boolean) Trashed, (TElBoxDataStorageObject
                    ) null);
        } else {
            Response = folderGet((String) ID, (String) ETag, (String) Fields, (boolean) Trashed, (TElBoxDataStorageObject
                    ) null);
        }

        {
            try {
                // The object's class comes from the "type" in the reply, not from the Folder flag.
                // An unknown type is reported as an invalid response. The reply is freed in every
                // case, and the object only when its load fails.
                Obj = createDataObject((TElJsonObject) Response);
                if (Obj != null) {
                    try {
                        // The reply is passed with false as the second load argument, while
                        // objectGet passes true when specific fields were requested.
                        Obj.load((TElJsonObject) Response, false);
                    } catch (Throwable VException22) {
                        {
                            Object[] of= new Object[1];
                            of[0]=Obj;
                            SBUtils.freeAndNil(of);
                            Obj=(TElBoxDataStorageObject)((Object)of[0]);
                        }
                        throw VException22;
                    }
                } else {
                    throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
                }

            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Response;
                    SBUtils.freeAndNil(of);
                    Response=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
        
        return Obj;
    }
    
     @Override
     protected void dsDeleteObject(TElCustomDataStorageObject[] Obj, TObject Params ) {
        boolean Recursive = false;
        // A null object is ignored and nothing is sent. Params, when given, must be a Boolean: the
        // recursive flag, which is used only for folders. Any Box object that is not a folder is
        // deleted as a file. The base class handling runs only after the server delete has
        // succeeded.
        if (Obj[0] != null) {
            if ((Object) Obj[0] instanceof TElBoxDataStorageObject) {
                if (Params != null) {
                    // Any Params that is not a Boolean makes this cast throw ClassCastException
                    // before a request is made.
                    Recursive = (Boolean) (Object) Params;
                } else {
                    Recursive = false;
                }

                dsStartOperation(TSBDataStorageOperation.dsoDelete);
                if (!(Obj[0] instanceof TElBoxFolder)) {
                    fileDelete((String) ((TElBoxFile) Obj[0]).getID(), (String) ((TElBoxFile) Obj[0]).getETag());
                } else {
                    folderDelete(((TElBoxFolder) Obj[0]).getID(), ((TElBoxFolder) Obj[0]).getETag(), (boolean) Recursive);
                }

                dsFinishOperation(TSBDataStorageOperation.dsoDelete);
            } else {
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
            }

            // The base class is also called when the server delete succeeds for a file, so its
            // handling covers both kinds.
            super.dsDeleteObject((TElCustomDataStorageObject[]) Obj,  Params);
        }
    }
    
     @Override
     protected boolean dsGetSecMetadata(TElCustomDataStorageObject Obj, TObject Params, byte[][] Metadata ) {
        // Security metadata is not supported by this storage, so this always throws.
        throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OPERATION, "This operation must not be executed");
    }
    
     @Override
     protected boolean dsIsFeatureSupported(TSBDSDataStorageFeature Feature ) {
        boolean result = false;
        {
            int Ordinal = Feature.fpcOrdinal();
            // Features 0, 1 and 4..7 are supported
            if ((Ordinal >= 2) && ((Ordinal <= 3) || (Ordinal >= 8))) {
                result = false;
            } else {
                result = true;
            }

        }

        
        return result;
    }
    
     /**
      * Lists a folder into Objects, requesting pages until the target count is reached. Each built
      * item is handed to Objects through addToList, and each page's reply is freed before the next
      * request.
      */
     @Override
     protected void dsList(TObject Params, TElDataStorageObjectList Objects) {
        String Id = "";
        String Fields = "";
        int Offset = 0;
        int Limit = 0;
        int Done = 0;
        int Total = 0;
        TElJsonObject Response = null;
        TElJsonObject Entity = null;
        TElJsonArray Entries = null;
        int I = 0;
        TElBoxDataStorageObject Obj = null;
        // With no Params, the root folder "0" is listed with a default field set, from offset 0
        // and with the server's own page size.
        if (Params == null) {
            Id = "0";
            Fields = "sequence_id,etag,sha1,name,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,created_by,modified_by,owned_by,shared_link,parent,item_status,folder_upload_email,version_number,comment_count,sync_state,has_collaborations";
            Offset = 0;
            Limit = 0;
        } else if ((Object) Params instanceof TElBoxListParams) {
            Id = ((TElBoxListParams) Params).getID();
            Fields = ((TElBoxListParams) Params).getFields();
            Offset = ((TElBoxListParams) Params).getOffset();
            Limit = ((TElBoxListParams) Params).getLimit();
        } else {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
        }

        Done = 0;
        // Total is the number of entries to collect: Limit when one is given, otherwise the
        // total_count from the first page. The loop ends when Done reaches that number or a page
        // comes back with no entries.
        Total = Limit;
        dsStartOperation(TSBDataStorageOperation.dsoList);
        do {
            // Limit is sent as the page size on every request. With Limit 0 the server's own page
            // size applies.
            Response = folderList((String) Id, (String) Fields, Offset, Limit);
            {
                try {
                    if (Total == 0) {
                        // total_count is read only from the first page, and later pages do not
                        // change the target.
                        Total = (int) (Response.getIntegerValue((String) "total_count"));
                    }

                    Entries = (TElJsonArray) (TElJsonArray) Response.getArrayIfExists((String) "entries");
                    if (Entries != null) {
                        {
                            I = 0;
                            // ForEndI is -1 for an empty array, and the loop body is then skipped.
                            int ForEndI = Entries.getLength() - 1;
                            if (I <= ForEndI) {
                                I--;
                                do {
                                    I++;
                                    Entity = (TElJsonObject) (TElJsonObject) Entries.getObjectIfExists(I);
                                    if (Entity != null) {
                                        Obj = createDataObject((TElJsonObject) Entity);
                                        if (Obj != null) {
                                            try {
                                                Obj.load((TElJsonObject) Entity, false);
                                                Obj.addToList((TElDataStorageObjectList) Objects);
                                            } catch (Exception E39) {
                                                // A failed load drops and frees only that entry. If
                                                // the default handler returns true, the original
                                                // exception ends the listing instead.
                                                if (SBUtils.defaultExceptionHandler(E39))
                                                    throw E39;
                                                else {
                                                    {
                                                        Object[] of= new Object[1];
                                                        of[0]=Obj;
                                                        SBUtils.freeAndNil(of);
                                                        Obj=(TElBoxDataStorageObject)((Object)of[0]);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Done counts every entry, including entries that are not
                                    // objects, entries whose type yields no object and entries
                                    // whose load failed. Skipped items therefore still move the
                                    // loop toward Total.
                                    Done++;
                                } while (!(I == ForEndI));
                            }
                        }
                    } else {
                        // A reply without an "entries" array ends the listing with an error, and
                        // the finally block still frees the reply.
                        throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
                    }

                    // An empty page ends the loop by setting the target to the number already
                    // counted, which also covers a total_count larger than the items actually
                    // served.
                    if (Entries.getLength() == 0) {
                        Total = Done;
                    }

                    // With Limit set, the next page starts Limit further on; otherwise it advances
                    // by the number of entries returned. For example, total_count 250 served in
                    // pages of 100, 100 and 50 is requested at offsets 0, 100 and 200.
                    if (Limit != 0) {
                        Offset += Limit;
                    } else {
                        Offset += Entries.getLength();
                    }

                } finally {
                    {
                        Object[] of= new Object[1];
                        of[0]=Response;
                        SBUtils.freeAndNil(of);
                        Response=(TElJsonObject)((Object)of[0]);
                    }
                }
            }

            
        } while (!(Total == Done));
        dsFinishOperation(TSBDataStorageOperation.dsoList);
    }
    
     /**
      * Copies a Box file or folder and returns a new object for the copy. The source object is not
      * loaded or changed.
      */
     @Override
     protected TElCustomDataStorageObject dsRawCopyObject(TElCustomDataStorageObject Obj, TObject Params, byte[] Metadata,
            boolean PreserveMetadata, TSBDataStorageProgressFunc func) {
        TElCustomDataStorageObject result = null;
        String DestId = "";
        String NewName = "";
        String Fields = "";
        TElJsonObject Response = null;
        boolean IsFolder = false;
        TElBoxDataStorageObject BoxObj = null;
       
        // Only Box objects can be copied here. Whether it is a folder copy or a file copy follows
        // the object's class.
        if (Obj == null || (!((Object) Obj instanceof TElBoxDataStorageObject))) {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
        }

        BoxObj = (TElBoxDataStorageObject) (TElBoxDataStorageObject) ((TElBoxDataStorageObject) Obj);
        IsFolder = ((Object) BoxObj instanceof TElBoxFolder);
        // Params, when given, must be TElBoxCopyParams. Without them, the destination and new name
        // are empty and the field set is chosen by object kind.
        if (Params != null) {
            if ((Object) Params instanceof TElBoxCopyParams) {
                DestId = ((TElBoxCopyParams) Params).getDestID();
                NewName = ((TElBoxCopyParams) Params).getNewName();
                Fields = ((TElBoxCopyParams) Params).getFields();
            } else {
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
            }

        } else {
            DestId = "";
            NewName = "";
            if (!IsFolder) {
                Fields = "sequence_id,etag,sha1,name,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,created_by,modified_by," +"owned_by,shared_link,parent,item_status,version_number,comment_count";
            } else {
                Fields = "sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations";
            }

        }

        // The operation start is reported before the request, and dsFinishOperation runs only
        // after the copy's object has loaded.
        dsStartOperation(TSBDataStorageOperation.dsoCopy);
        if (!IsFolder) {
            Response = fileCopy(((TElBoxDataStorageObject) BoxObj).getID(), ((TElBoxDataStorageObject) BoxObj).getETag(), (String
                    ) DestId, (String) NewName, (String) Fields);
        } else {
            Response = folderCopy(((TElBoxDataStorageObject) BoxObj).getID(), ((TElBoxDataStorageObject) BoxObj).getETag(), (String
            		) DestId, (String) NewName, (String) Fields);
        }

        {
            try {
                // The result's class follows the reply's "type". The result is freed if loading
                // fails, and the reply is always freed.
                result =  createDataObject(Response);
                try {
                    ((TElBoxDataStorageObject)result).load(Response, false);
                } catch (Throwable VException37) {
                	
	                    {
	                        Object[] of= new Object[1];
	                        of[0]=result;
	                        SBUtils.freeAndNil(of);
	                        result=(TElCustomDataStorageObject)((Object)of[0]);
	                    }
	                    throw VException37;
                }
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Response;
                    SBUtils.freeAndNil(of);
                    Response=(TElJsonObject)((Object)of[0]);
                }
            }
        }

        dsFinishOperation(TSBDataStorageOperation.dsoCopy);
        
        return result;
    }
    
     /**
      * Downloads a file's content, or a byte range of it, into Stream and returns the number of
      * bytes written in Read[0]. Null objects, objects that are not Box objects and folders are
      * rejected before any request.
      */
     @Override
     protected void dsRawReadBlock(
            long Offset,
            long Size,
            TElStream Stream,
            long[] Read,
            TElCustomDataStorageObject Obj,
            TObject Params,
            TSBDataStorageProgressFunc func) {
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        ((FpcBaseProcVarType) func).fpcDeepCopy(ProgressFunc);
        String S = "";
        TElProxyStream Proxy = null;
        int Status = 0;
        int Index = 0;
        long StartPosition = 0L;
        if ((Obj != null) && (((Object) Obj instanceof TElBoxDataStorageObject))) {
            if (!(Obj instanceof TElBoxFolder)) {
                checkTransport();
                dsStartOperation(TSBDataStorageOperation.dsoRead);
                // The start position is saved so that Read can be computed from how far the stream
                // advanced during this request alone.
                StartPosition = SBStreams.streamPosition((TElStream) Stream);
                Index = -1;
                // Size becomes the progress total. When it is -1, handleProxyAfterWrite fills in
                // the total from the response's Content-Length on the first write.
                Proxy = this.createProxyStream((TElStream) Stream, (long) Size, (boolean) false, (TSBDataStorageProgressFunc
                        ) ProgressFunc);
                try {
                    // The download goes straight into the caller's stream through the proxy, not
                    // into FHttpOutput. The finally block puts FHttpOutput back because every
                    // perform* method reads responses from there.
                    FHttpClient.setOutputStream((TElStream) Proxy);
                    // A Range header is sent only when a start or a length is given. Offset and
                    // Size both -1, as dsRawReadObject passes them, fetch the whole file with no
                    // header. A negative Offset with a positive Size reads from the start: Offset
                    // -1 and Size 50 give "Range: bytes=0-49".
                    if (Offset >= 0L || Size > 0L) {
                        if (Offset < 0L) {
                            Offset = 0L;
                        }

                        {
                        	String s = "Range: bytes=";
                            StringBuilder strBd = new StringBuilder();
                            strBd.append(s);
                            strBd.append(SBStrUtils.intToStr(Offset));
                            strBd.append("-");
                            S= strBd.toString();
                            
                            if (Size > 0L) {
                            	// The end byte is inclusive, so it is Offset + Size - 1. For
                            	// example, Offset 100 and Size 50 give "bytes=100-149". When Size
                            	// is zero or less the range stays open-ended, as in "bytes=100-",
                            	// and runs to the end of the file.
                            	S = S + SBStrUtils.intToStr(((long) Offset + (long) Size) - 1L);

                            }

                            // The header's position in the custom header list is kept so that the
                            // finally block removes exactly this entry. Index stays -1 when no
                            // header was added, and then the removal is skipped.
                            Index = ((TElHTTPParams) FHttpClient.getRequestParameters())
                                .getCustomHeaders().add((String) S);
                        }
                    }

                    S = (String) fileComposeUrl((String) ((TElBoxFile) Obj).getID(), (String) "/content", (String) "", false);
                    // The download uses a plain GET on /files/{id}/content and not performGet,
                    // because the body is file data and not JSON.
                    Status = ((TElHTTPSClient) FHttpClient).get((String) S);
                } finally {
                    {
                        String[] ss= new String[1];
                        ss[0]=S;
                        SBUtils.releaseString(ss);
                        S=ss[0];
                    }
                    ((TElCustomSimpleSSLClient) FHttpClient).close(true);
                    FHttpClient.setOutputStream((TElStream) FHttpOutput);
                    {
                        Object[] of= new Object[1];
                        of[0]=Proxy;
                        SBUtils.freeAndNil(of);
                        Proxy=(TElProxyStream)((Object)of[0]);
                    }
                    if (Index >= 0) {
                        ((TElHTTPParams) FHttpClient.getRequestParameters()).getCustomHeaders()
                            .removeAt(Index);
                    }

                }
                // Both 200 and 206 count as success, because a ranged request may be answered with
                // either status. A 202 means the content is not ready yet and becomes an error
                // that carries the Retry-After value. Any other status raises an error with the
                // status and the reason phrase. The read operation is finished only on the success
                // path.
                switch (Status) {
                    case 200 
                        : 
                    case 206 
                        : 
                        Read[0] = SBStreams.streamPosition((TElStream) Stream) - (long) StartPosition;
                        dsFinishOperation(TSBDataStorageOperation.dsoRead);
                        break;
                    default 
                        : 
                        if (Status != 202) {
                            // The message is a format string that receives the status and the
                            // server's reason phrase as arguments.
                            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, Status, ("HTTP request to Box server failed." + " Status: %d." + " Message: %s.") + "", Status
                                , FHttpClient.getServerReasonPhrase());
                        } else {
                            {
                                Index = 0;
                                int ForEndIndex = FHttpClient.getResponseHeaders().getCount() - 1;
                                if (Index <= ForEndIndex) {
                                    Index--;
                                    do {
                                        Index++;
                                        // Only the first Retry-After header is used. Its trimmed
                                        // value goes into the error message so the caller can tell
                                        // how long to wait.
                                        if (SBStrUtils.stringStartsWith((String) FHttpClient.getResponseHeaders().getString(Index), 
                                            (String) "Retry-After:", (boolean) true)) {
                                            S = (String) SBStrUtils.stringTrim((String) SBStrUtils.stringSubstring((String) FHttpClient.getResponseHeaders()
                                                    .getString(Index), 12));
                                            break;
                                        }
                                    } while (!(Index == ForEndIndex));
                                }

                            }

                            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_CONTENT_NOT_READY, "File content is not ready yet. Please try again in %s seconds", S
                                );
                        }

                }
            } else {
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_WRONG_OBJECT_TYPE, "Cannot read from a folder object");
            }

        } else {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
        }

        
    }
    
     @Override
     protected void dsRawReadObject(TElStream Stream, TElCustomDataStorageObject Obj, TObject Params, TSBDataStorageProgressFunc func ) {
        long Read = 0L;
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        ((FpcBaseProcVarType) func).fpcDeepCopy(ProgressFunc);
        Read = 0L;
        long[] read=new long[1];
        read[0]=Read;
        // -1 for both offset and size means the whole content with no Range header. The byte count
        // is not passed on to the caller.
        dsRawReadBlock( -1L,  -1L, (TElStream) Stream, read, (TElCustomDataStorageObject) Obj, (TObject) 
                Params, (TSBDataStorageProgressFunc) ProgressFunc);
        Read=read[0];
        
    }
    
     @Override
     protected void dsRawWriteBlock(TElStream Stream, long Count, long Offset, byte[] Metadata, boolean OverwriteMetadata, long
            [] Written, TElCustomDataStorageObject Obj, TObject Params, TSBDataStorageProgressFunc func) {
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        ((FpcBaseProcVarType) func).fpcDeepCopy(ProgressFunc);
        // Block writes are not supported; content can only be written as a whole object through
        // dsRawWriteObject.
        throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, "Unsupported operation");
    }
    
     /**
      * Uploads Stream as a whole file, either as a new version of an existing file or as a new
      * file, and reports progress through an upload proxy.
      */
     @Override
     protected void dsRawWriteObject(TElStream Stream, long Count, byte[] Metadata, TElCustomDataStorageObject Obj, TObject Params, 
            TSBDataStorageProgressFunc func) {
        TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
        ((FpcBaseProcVarType) func).fpcDeepCopy(ProgressFunc);
        String ID = "";
        String ParentID = "";
        String FileName = "";
        String ETag = "";
        Date CreatedAt = null;
        Date ModifiedAt = null;
        long Total = 0L;
        TElJsonObject Response = null;
        TElJsonObject JObj= null;
        // Only writes without metadata are accepted; any non-empty Metadata is rejected before a
        // request is made.
        if ((Metadata != null?  Metadata.length: 0) == 0) {
            // There are three modes. No Params overwrites the given file under its own ID, name
            // and ETag. TElBoxCreateParams creates a new file in ParentID. TElBoxWriteParams
            // uploads a new version of the ID it names. An empty ID always leads to an insert.
            if (Params == null) {
                if ((Obj == null) || (!((Object)Obj instanceof TElBoxFile))) {
                    throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
                }

                ID = ((TElBoxFile) Obj).getID();
                FileName = ((TElBoxFile) Obj).getName();
                ETag = ((TElBoxFile) Obj).getETag();
                ParentID = "";
                CreatedAt = SBUtils.emptyDateTime();
                ModifiedAt = SBUtils.emptyDateTime();
            } else if ((Object) Params instanceof TElBoxCreateParams) {
                ID = "";
                FileName = ((TElBoxCreateParams) Params).getName();
                ETag = "";
                ParentID = ((TElBoxCreateParams) Params).getParentID();
                CreatedAt = ((TElBoxCreateParams) Params).getCreatedAt();
                ModifiedAt = ((TElBoxCreateParams) Params).getModifiedAt();
            } else if ((Object) Params instanceof TElBoxWriteParams) {
                ID = ((TElBoxWriteParams) Params).getID();
                FileName = ((TElBoxWriteParams) Params).getName();
                ETag = ((TElBoxWriteParams) Params).getETag();
                ParentID = "";
                CreatedAt = SBUtils.emptyDateTime();
                ModifiedAt = ((TElBoxWriteParams) Params).getModifiedAt();
            } else {
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
            }

            dsStartOperation(TSBDataStorageOperation.dsoWrite);
            // Total is the unread remainder of the stream, cut to Count when 0 < Count <
            // remainder. A 1000-byte stream at position 200 gives 300 with Count 300, and 800 with
            // Count 0. It is passed to the proxy as the progress total.
            Total = (SBDataStorageUtils.tryGetStreamSize((TElStream) Stream) - SBStreams.streamPosition((TElStream) Stream)
                    );
            // A Count of 0, a negative Count, or a Count at least as large as the remainder leaves
            // the remainder as the total.
            if (Count > 0 && Count < Total) {
                Total = (long) Count;
            }

            {
                TElProxyStream Proxy = createProxyStream((TElStream) Stream, (long) Total, (boolean) true, (TSBDataStorageProgressFunc
                		) ProgressFunc );
                try {
                    // Updates load the reply into Obj inside fileUpdate. Inserts must build the
                    // object here from the reply.
                    if (!SBStrUtils.stringIsEmpty((String) ID)) {
                        // With a file object, fileUpdate loads the reply into Obj and frees it, so
                        // no reply is kept here.
                        fileUpdate((String) ID, (String) ETag, (String) FileName, (Date) ModifiedAt, (TElStream) Proxy, (String) ("sequence_id,etag,sha1,name,description,size,created_at" + "," + "modified_at," + "trashed_at," + "purged_at," + "content_created_at," + "content_modified_at," + "created_by," + "modified_by," + "owned_by" + "," + "shared_link," + "parent," + "item_status," + "version_number," + "comment_count" + "")
                                , (TElBoxFile) Obj);
                    } else {
                        Response = fileInsert((String) ParentID, (String) FileName, (Date) CreatedAt, (Date) ModifiedAt, (TElStream
                                ) Proxy, (String) ("sequence_id,etag,sha1,name,description,size,created_at" + "," + "modified_at," + "trashed_at," + "purged_at," + "content_created_at," + "content_modified_at," + "created_by," + "modified_by," + "owned_by" + "," + "shared_link," + "parent," + "item_status," + "version_number," + "comment_count" + ""
                                ));
                        try {
                            // An insert reply wraps the new file in a list. Exactly one entry is
                            // required, total_count 1 with an object at entries[0], before any
                            // object is built.
                            if (Response.getIntegerValue((String) "total_count", 0L) != 1L) {
                                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
                            }

                            if (Response.getArrayIfExists((String) "entries") == null) {
                                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
                            }

                            // The reply has already passed the total_count and "entries" checks,
                            // so only the object at index 0 remains to be checked.
                            JObj = Response.getArrayIfExists((String) "entries").getObjectIfExists((int) 0);
                            if (JObj == null) {
                                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
                            }

                            Obj = createDataObject((TElJsonObject) JObj);
                            try {
                                ((TElBoxDataStorageObject) Obj).load((TElJsonObject) JObj, false);
                                // With create params, the new object is handed back to the caller
                                // through FResult.
                                if ((Object) Params instanceof TElBoxCreateParams) {
                                    ((TElBoxCreateParams) Params).FResult = ((TElBoxDataStorageObject) Obj);
                                }

                            } catch (Throwable VException36) {
                                {
                                    {
                                        Object[] of= new Object[1];
                                        of[0]=Obj;
                                        SBUtils.freeAndNil(of);
                                        Obj=(TElCustomDataStorageObject)((Object)of[0]);
                                    }
                                }
                                throw VException36;
                            }
                        } finally {
                            {
                                Object[] of= new Object[1];
                                of[0]=Response;
                                SBUtils.freeAndNil(of);
                                Response=(TElJsonObject)((Object)of[0]);
                            }
                        }
                    }

                } finally {
                    {
                        // The proxy is freed after both update and insert, but the caller's stream
                        // is not.
                        Object[] of= new Object[1];
                        of[0]=Proxy;
                        SBUtils.freeAndNil(of);
                        Proxy=(TElProxyStream)((Object)of[0]);
                    }
                }
            }

            // dsFinishOperation runs only when the upload and the handling of its reply have both
            // succeeded.
            dsFinishOperation(TSBDataStorageOperation.dsoWrite);
        } else {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
        }

        
    }
    
     @Override
     protected void dsReleaseObject(TElCustomDataStorageObject[] Obj, TObject Params ) {
        // Only Box objects are accepted. The object is freed and the caller's slot is cleared.
        if (!((Object) Obj[0] instanceof TElBoxDataStorageObject)) {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
        }
        
        {
        	Object[] obj = new Object[1];
        	obj[0] = Obj[0];
            SBUtils.freeAndNil(obj);
            // Writing the cleared value back into the caller's array is what makes the caller's
            // reference null.
            Obj[0] =(TElCustomDataStorageObject) obj[0];
        }
    }
    
     /**
      * Like dsGetSecMetadata, setting security metadata always throws.
      */
     @Override
     protected void dsSetSecMetadata(byte[] Metadata, TElCustomDataStorageObject Obj, TObject Params ) {
        throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OPERATION, "This operation must not be executed");
    }
    
    /**
     * ETags are on by default, so updates, copies and deletes send the object's ETag as If-Match.
     * No request can run until an HTTP client has been set.
     */
    public TElBoxDataStorage() 
   {
        FAccessToken = "";
        FAccessTokenExpiresAt = SBUtils.emptyDateTime();
        FClientID = "";
        FClientSecret = "";
        // Embedded metadata mode and overwrite are base-class settings, and this storage switches
        // both on.
        super.FEmbeddedMetadataMode = true;
        FHttpClient = null;
        FHttpOutput = null;
        FOAuth = null;
        super.FOverwrite = true;
        FRedirectURL = "";
        FRefreshToken = "";
        FUseETags = true;
        // An empty callback holder, so reportProgress finds no code until createProxyStream copies
        // a callback in.
        FProxyProgressFunc= new TSBDataStorageProgressFunc();
        FGroups = new TElBoxGroups((TElBoxDataStorage) this);
        FUsers = new TElBoxUsers((TElBoxDataStorage) this);
    }
    
    @Override
    public void Destroy() {
        // This only detaches the HTTP client and frees the capture stream. The client itself
        // belongs to whoever set it and is not freed here.
        setHttpClient(null);
        {
            // This free covers the case where no client was set, in which setHttpClient(null)
            // frees nothing.
            Object[] of= new Object[1];
            of[0]=FHttpOutput;
            SBUtils.freeAndNil(of);
            FHttpOutput=(TElMemoryStream)((Object)of[0]);
        }
        {
            Object[] of= new Object[1];
            of[0]=FOAuth;
            SBUtils.freeAndNil(of);
            FOAuth=(TElOAuth2Client)((Object)of[0]);
        }
        {
            Object[] of= new Object[1];
            of[0]=FGroups;
            SBUtils.freeAndNil(of);
            FGroups=(TElBoxGroups)((Object)of[0]);
        }
        {
            Object[] of= new Object[1];
            of[0]=FUsers;
            SBUtils.freeAndNil(of);
            FUsers=(TElBoxUsers)((Object)of[0]);
        }
        {
            // Token, secret and URL strings are released before the base class runs its own
            // cleanup.
            String[] ss= new String[1];
            ss[0]=FAccessToken;
            SBUtils.releaseString(ss);
            FAccessToken=ss[0];
        }
        {
            String[] ss= new String[1];
            ss[0]=FClientID;
            SBUtils.releaseString(ss);
            FClientID=ss[0];
        }
        {
            String[] ss= new String[1];
            ss[0]=FClientSecret;
            SBUtils.releaseString(ss);
            FClientSecret=ss[0];
        }
        {
            String[] ss= new String[1];
            ss[0]=FRedirectURL;
            SBUtils.releaseString(ss);
            FRedirectURL=ss[0];
        }
        {
            String[] ss= new String[1];
            ss[0]=FRefreshToken;
            SBUtils.releaseString(ss);
            FRefreshToken=ss[0];
        }
        // The base Destroy runs last, after every field owned here has been released.
        super.Destroy();
    }
    
    /**
     * Returns "" when an access token already exists, or when a stored refresh token produces a
     * new one. Otherwise it returns the authorization URL the user must open, and
     * completeAuthorization must follow with the code from the redirect. Any earlier FOAuth is
     * discarded first, even when a token is already present.
     */
    public final String startAuthorization() {
        String result = "";
        byte[] Buffer = new byte[0];
        TElOAuth2Request Request = null;
        int Status = 0;
        result = "";
        {
        	Object of[] = new Object[1];
        	of[0] = FOAuth;
            SBUtils.freeAndNil(of);
            FOAuth = (TElOAuth2Client)of[0];
        }
        // Only emptiness is tested here; the stored expiry time is not consulted.
        if (SBStrUtils.stringIsEmpty((String) FAccessToken)) {
            // closeSession frees and detaches FHttpOutput, so checkTransport must run after it to
            // attach a fresh capture stream.
            closeSession();
            checkTransport();
            // The token request must not carry an old bearer token. OAuth2 stays off and the
            // password is cleared until a new token has been obtained.
            FHttpClient.setUseOAuth2(false);
            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setPassword((String)
                    "");
            // These redirect, keep-alive and HTTP version settings are applied for the token
            // exchange and stay on the client afterwards.
            FHttpClient.setMaxRedirections(3);
            FHttpClient.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
            FHttpClient.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
            // A new OAuth client is built on every call from the current client ID, secret and
            // redirect URL, so changes to those properties take effect here.
            FOAuth = new TElOAuth2Client( );
            FOAuth.setAuthURL((String) "https://www.box.com/api/oauth2/authorize");
            FOAuth.setClientID((String) FClientID);
            FOAuth.setClientSecret((String) FClientSecret);
            FOAuth.setGrantType(TSBOAuth2GrantType.oauthAuthorizationCode);
            FOAuth.setRedirectURL((String) FRedirectURL);
            FOAuth.setTokenURL((String) "https://www.box.com/api/oauth2/token");
            FOAuth.setUseURLParams((boolean) false);
            if (!SBStrUtils.stringIsEmpty((String) FRefreshToken)) {
                FOAuth.setRefreshToken((String) FRefreshToken);
                // refresh only builds the token request. The POST below sends it, and process
                // parses the reply.
                Request = FOAuth.refresh();
                try {
                    ((TElHTTPParams) FHttpClient.getRequestParameters()).getCustomHeaders()
                        .assign(Request.getHeader());
                    // The capture stream is cleared so that only the token reply is read back into
                    // the buffer.
                    SBStreams.streamClear((TElStream) FHttpOutput);
                    try {
                        FHttpClient.post((String) Request.getURL(), (byte[]) Request
                            .getBody());
                    } finally {
                        ((TElHTTPParams) FHttpClient.getRequestParameters()).getCustomHeaders()
                            .clear();
                    }

                    // The buffer is sized to the captured reply. An empty reply gives a
                    // zero-length buffer, which is still passed to process.
                    Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer,
                            new byte[(int) SBStreams.streamSize((TElStream) FHttpOutput)], false, true);
                    if ((Buffer != null ? Buffer.length : 0) > 0) {
                        ((TElStream) FHttpOutput).setPosition(0L);
                        {
                            byte[][] bs= new byte[1][];
                            bs[0]=Buffer;
                            SBStreams.streamRead(FHttpOutput, bs, 0, Buffer != null ? Buffer.length : 0);
                            Buffer= bs[0];
                        }
                        SBStreams.streamClear((TElStream) FHttpOutput);
                    }

                    try {
                        {
                        	Object[] of1= new Object[1];
                            of1[0]=Request;
                            SBUtils.freeAndNil(of1);
                            Request=(TElOAuth2Request)((Object)of1[0]);
                        }
                        // A null request from process means the token exchange finished. A
                        // non-null one leaves Status at 0, and the code falls through to the
                        // interactive flow.
                        Request = FOAuth.process(FHttpClient.getResponseHeaders(), (byte[]) 
                            Buffer);
                        if (Request == null) {
                            FAccessToken = (String) FOAuth.getAccessToken();
                            FAccessTokenExpiresAt = FOAuth.getExpiresAt();
                            // The stored refresh token is replaced only when the server issued a
                            // new one; otherwise the old one is kept.
                            if (!SBStrUtils.stringIsEmpty((String) FOAuth.getRefreshToken())) {
                                FRefreshToken = (String) FOAuth.getRefreshToken();
                            }
                            ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setPassword((String) FAccessToken
                                );
                            FHttpClient.setUseOAuth2((boolean) true);
                            ((TElHTTPParams) FHttpClient.getRequestParameters()).getCustomHeaders()
                                .clear();
                            {
                            	Object[] of1= new Object[1];
                                of1[0]=FOAuth;
                                SBUtils.freeAndNil(of1);
                                FOAuth=(TElOAuth2Client)((Object)of1[0]);
                            }
                            // Status 2 marks a successful refresh and makes the method return ""
                            // without starting the interactive flow.
                            Status = 2;
                        }

                    } catch (EElOAuth2ServerError E13) {
                        // invalid_grant discards the stored refresh token and falls through to the
                        // interactive flow. Any other OAuth server error propagates to the caller.
                        if (SBStrUtils.stringEquals((String) E13.getError(), (String) "invalid_grant")) {
                            {
                                String[] ss = new String[1];
                                ss[0]= FRefreshToken;
                                SBUtils.releaseString(ss);
                                FRefreshToken=ss[0];
                            }
                        } else {
                            throw E13;
                        }

                    }

                } finally {
                    {
                        Object of[] = new Object[1];
                        of[0]= Request;
                        SBUtils.freeAndNil(of);
                        Request=(TElOAuth2Request)((Object)of[0]);
                    }
                    
                }

                // Status is still 0 when the refresh did not complete, either because process
                // returned a request or because invalid_grant cleared the stored token.
                if (Status != 0) {
                    return result;
                }

            }

            // The redirect URL is required only on the interactive path; a successful refresh
            // never checks it.
            if (SBStrUtils.stringIsEmpty((String) FRedirectURL)) {
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Redirect URL must not be empty");
            }

            // FOAuth is kept alive after start() because completeAuthorization continues with the
            // same client.
            Request = FOAuth.start();
            // The request object is freed in finally once its URL has been copied, while FOAuth
            // stays for completeAuthorization.
            try {
                result = (String) Request.getURL();
            } finally {
                {
                    Object of[] = new Object[1];
                    of[0]= Request;
                    SBUtils.freeAndNil(of);
                    Request=(TElOAuth2Request)((Object)of[0]);
                }
            }
        }

       
        return result;
    }
    
    /**
     * This must follow the interactive path of startAuthorization, since it needs the FOAuth left
     * there. FOAuth is freed on success, so a second call needs a new startAuthorization.
     */
    public final void completeAuthorization(String AuthorizationCode) {
        byte[] Buffer = new byte[0];
        TElOAuth2Request Request = null;
        TElStringList Header = null;
        if (FOAuth != null) {
            if (!SBStrUtils.stringIsEmpty((String) AuthorizationCode)) {
                // checkTransport is needed here because closeSession in startAuthorization freed
                // the capture stream and detached it from the client.
                checkTransport();
                Request = new TElOAuth2Request();
                try {
                    Header = new TElStringList();
                    try {
                    	// Synthetic redirect request line carrying the authorization code
                    	String s = "GET /?code=" + SBEncoding.urlEncode(AuthorizationCode) + " HTTP/1.1";
                        
                        Header.add((String) s);
                        {
                        	Object of[] = new Object[1];
                            of[0]=Request;
                            SBUtils.freeAndNil(of);
                            Request=(TElOAuth2Request)((Object)of[0]);
                        }
                        // process turns the redirect line into the token request that the POST
                        // below sends.
                        Request = FOAuth.process((TElStringList) Header, SBUtils.emptyArray());
                    } finally {
                        {
                            Object of[] = new Object[1];
                            of[0] = Header;
                            SBUtils.freeAndNil(of);
                            Header=(TElStringList)((Object)of[0]);
                        }
                    }
                    ((TElHTTPParams) FHttpClient.getRequestParameters()).getCustomHeaders()
                        .assign(Request.getHeader());
                    // The capture stream is cleared so that the buffer holds only the token
                    // endpoint's reply.
                    SBStreams.streamClear((TElStream) FHttpOutput);
                    try {
                        FHttpClient.post((String) Request.getURL(), (byte[]) Request
                            .getBody());
                    } finally {
                        ((TElHTTPParams) FHttpClient.getRequestParameters()).getCustomHeaders()
                            .clear();
                    }

                    // Same read-back as in the refresh path: the buffer is sized to the reply and
                    // the stream is emptied after reading.
                    Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer,
                            new byte[(int) SBStreams.streamSize((TElStream) FHttpOutput)], false, true);
                    if ((Buffer != null ? Buffer.length : 0) > 0) {
                        ((TElStream) FHttpOutput).setPosition(0L);
                        {
                            byte[][] bs= new byte[1][];
                            bs[0]=Buffer;
                            SBStreams.streamRead(FHttpOutput, bs, 0, Buffer != null ? Buffer.length : 0);
                            Buffer= bs[0];
                        }
                        SBStreams.streamClear((TElStream) FHttpOutput);
                    }

                    {
                    	Object[] of1= new Object[1];
                        of1[0]=Request;
                        SBUtils.freeAndNil(of1);
                        Request=(TElOAuth2Request)((Object)of1[0]);
                    }

                    Request = FOAuth.process(FHttpClient.getResponseHeaders(), (byte[]) Buffer
                        );
                    // A non-null request after the token response means the exchange did not
                    // complete, and this is reported as an authorization failure.
                    if (Request != null) {
                        throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_AUTH_FAILED, "Authorization failed");
                    }

                    {
                        byte[][] bs= new byte[1][];
                        bs[0]=Buffer;
                        SBUtils.releaseArray(bs);
                        Buffer= bs[0];
                    }
                } finally {
                    {
                        Object of[] = new Object[1];
                        of[0] = Request;
                        SBUtils.freeAndNil(of);
                        Request=(TElOAuth2Request)((Object)of[0]);
                    }
                }
                // The token values are read from the OAuth client only after process returned
                // null, which means the exchange completed.
                FAccessToken = (String) FOAuth.getAccessToken();
                FAccessTokenExpiresAt = FOAuth.getExpiresAt();
                // Unlike the refresh path, this overwrites the refresh token with whatever the
                // server returned, even an empty value.
                FRefreshToken = (String) FOAuth.getRefreshToken();
                ((TElHTTPCustomRequestParams) FHttpClient.getRequestParameters()).setPassword((String)
                        FAccessToken);
                FHttpClient.setUseOAuth2((boolean) true);
                {
                	Object[] of2= new Object[1];
                    of2[0]=FOAuth;
                    SBUtils.freeAndNil(of2);
                    FOAuth=(TElOAuth2Client)((Object)of2[0]);
                }
            } else {
                throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_AUTH_CODE, "Authorization code must not be empty");
            }

        } else {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_AUTH_NOT_STARTED, "Authorization not started; call StartAuthorization() method"+ " first");
        }

        
    }
    
    /**
     * The refresh token is kept, so a later startAuthorization can renew the session without user
     * interaction. The access token, the OAuth client and the capture stream are dropped. A null
     * HTTP client is allowed.
     */
    public final void closeSession() {
        if (FHttpClient != null) {
            // The client's output stream is detached before the capture stream is freed, so the
            // client is never left holding a freed stream.
            FHttpClient.setOutputStream(null);
            ((TElCustomSimpleSSLClient) FHttpClient).close((boolean) false);
        }

        {
            Object of3[] = new Object[1];
            of3[0]= FOAuth;
            SBUtils.freeAndNil(of3);
            FOAuth=(TElOAuth2Client)((Object)of3[0]);
        }
        {
            Object of3[] = new Object[1];
            of3[0]= FHttpOutput;
            SBUtils.freeAndNil(of3);
            FHttpOutput=(TElMemoryStream)((Object)of3[0]);
        }
        
        // The access token is cleared, so the next startAuthorization goes to the refresh or
        // interactive path instead of returning at once.
        FAccessToken = "";
        FAccessTokenExpiresAt = SBUtils.emptyDateTime();
    }
    
    /**
     * The returned class follows the server's "type", so the cast throws ClassCastException if the
     * ID names a folder. Params are freed whatever happens.
     */
    public final TElBoxFile acquireFile(String ID) {
        {
            TElBoxAcquireParams Params = new TElBoxAcquireParams((String) ID, "", "sequence_id,etag,sha1,name,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,created_by,modified_by,owned_by,shared_link,parent,item_status,version_number,comment_count" + "",false,false);
            try {
                return (TElBoxFile) dsAcquireObject((TObject) Params );
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Params;
                    SBUtils.freeAndNil(of);
                    Params=(TElBoxAcquireParams)((Object)of[0]);
                }
            }
        }
    }
    
    /**
     * The cast throws ClassCastException if the ID names a file.
     */
    public final TElBoxFolder acquireFolder(String ID) {
        {
            TElBoxAcquireParams Params = new TElBoxAcquireParams((String) ID, "", "sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations" , true,false);
            try {
                return (TElBoxFolder) dsAcquireObject((TObject) Params);
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Params;
                    SBUtils.freeAndNil(of);
                    Params=(TElBoxAcquireParams)((Object)of[0]);
                }
            }
        }
    }
    
    /**
     * Acquires a file from the trash with the default file field set. The cast throws
     * ClassCastException if the trashed ID names a folder.
     */
    public final TElBoxFile acquireTrashedFile(String ID) {
        {
            TElBoxAcquireParams Params = new TElBoxAcquireParams((String) ID, "", "sequence_id,etag,sha1,name,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,created_by,modified_by,owned_by,shared_link,parent,item_status,version_number,comment_count",false,true);
            try {
                return (TElBoxFile) dsAcquireObject((TObject) Params);
            } finally {
                {
                    TElBoxAcquireParams[] objects= new TElBoxAcquireParams[1];
                    objects[0]=Params;
                    SBUtils.freeAndNil(objects);
                    Params=(TElBoxAcquireParams)((Object)objects[0]);
                }
            }
        }
    }
    
    /**
     * Acquires a folder from the trash with the default folder field set. The cast throws
     * ClassCastException if the trashed ID names a file.
     */
    public final TElBoxFolder acquireTrashedFolder(String ID) {
        {
            TElBoxAcquireParams Params = new TElBoxAcquireParams((String) ID, "", "sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations" , true,true);
            try {
                return (TElBoxFolder) dsAcquireObject((TObject) Params);
            } finally {
                {
                    TElBoxAcquireParams[] objects= new TElBoxAcquireParams[1];
                    objects[0]=Params;
                    SBUtils.freeAndNil(objects);
                    Params=(TElBoxAcquireParams)((Object)objects[0]);
                }
            }
        }
    }
    
    /**
     * Copies Obj into Destination under its current name, because an empty NewName leaves "name"
     * out of the copy request.
     */
    public final TElBoxDataStorageObject copyObject(TElBoxDataStorageObject Obj, TElBoxFolder Destination) {
        return copyObject((TElBoxDataStorageObject) Obj, (TElBoxFolder) Destination, (String) "");
    }
    
    public final TElBoxDataStorageObject copyObject(TElBoxDataStorageObject Obj, TElBoxFolder Destination, String NewName
            ) {
        TElBoxDataStorageObject result = null;
        TElBoxCopyParams Params = null;
        TElCustomDataStorageSecurityHandler FakeOldHandler = null;
        // Both the object and the destination are required. The field set depends on whether a
        // file or a folder is copied.
        if (Obj == null || Destination == null) {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter(s)");
        }

        if (!(Obj instanceof TElBoxFolder)) {
            Params = new TElBoxCopyParams((String) ((TElBoxDataStorageObject) Destination).getID(), (String) NewName, "sequence_id,etag,sha1,name,description,size,created_at," + "modified_at," + "trashed_at," + "purged_at," + "content_created_at," + "content_modified_at," + "created_by," + "modified_by," + "owned_by," + "shared_link,"	 + "parent," + "item_status," + "version_number"+",comment_count" + "");
        } else {
            Params = new TElBoxCopyParams((String) ((TElBoxDataStorageObject) Destination).getID(), (String) NewName, "sequence_id,etag,name,created_at,modified_at,description,size,created_by,modified_by,trashed_at,purged_at,content_created_at,content_modified_at,owned_by,shared_link,folder_upload_email,parent,item_status,sync_state,has_collaborations" + "");
        }

        {
            try {
            	TElCustomDataStorageSecurityHandler[] handlers = new TElCustomDataStorageSecurityHandler[1];
                handlers[0] = FakeOldHandler;
                // The copy goes through the base class dsCopyObject with these parameters, and the
                // copy parameters are freed in finally.
                result = (TElBoxDataStorageObject) dsCopyObject((TElCustomDataStorageObject) Obj, (TObject) Params, 
                		 handlers, (TElCustomDataStorageSecurityHandler) null );
                FakeOldHandler = handlers[0];
            } finally {
                {
                    Object[] of= new Object[1];
                    of[0]=Params;
                    SBUtils.freeAndNil(of);
                    Params=(TElBoxCopyParams)((Object)of[0]);
                }
            }
        }

        
        return result;
    }
    
    /**
     * Returns a new user object for the account the current token belongs to. The caller owns it.
     */
    public final TElBoxUser getAccountInfo() {
        TElBoxUser result = null;
        TElJsonObject Response = null;
        result = null;
        // "me" addresses the account the current token was issued for. If loading fails, both the
        // user object and the response are freed before the error propagates.
        Response = userGet((String) "me", (String) "", (TElBoxUser) null);
        if (Response != null) {
            result = new TElBoxUser((TElBoxDataStorage) this);
            try {
                result.load((TElJsonObject) Response, false);
                {
                    Object[] of= new Object[1];
                    of[0]=Response;
                    SBUtils.freeAndNil(of);
                    Response=(TElJsonObject)((Object)of[0]);
                }

            } catch (Throwable VException16) {
                {
                    Object[] of= new Object[1];
                    of[0]=result;
                    SBUtils.freeAndNil(of);
                    result=(TElBoxUser)((Object)of[0]);
                }
                {
                    Object[] of= new Object[1];
                    of[0]=Response;
                    SBUtils.freeAndNil(of);
                    Response=(TElJsonObject)((Object)of[0]);
                }
                throw VException16;
            }
        } else {
            result = null;
        }

        
        return result;
    }
    
    /**
     * Lists the trash into Objects through dsList, starting at offset 0 with the server's page
     * size, and frees the list parameters afterwards.
     */
    public final void listTrashed(TElDataStorageObjectList Objects) {
        // "trash" is used as a folder ID, giving ".../folders/trash/items?fields=<encoded list>&".
        TElBoxListParams Params = new TElBoxListParams((String) "trash", "sequence_id,etag,sha1,name,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,created_by,modified_by,owned_by,shared_link,parent,item_status,folder_upload_email,version_number,comment_count,sync_state,has_collaborations" + "", 0, 0);
        try {
            dsList(Params, (TElDataStorageObjectList) Objects);
        } finally {
            {
                Object[] of= new Object[1];
                of[0]=Params;
                SBUtils.freeAndNil(of);
                Params=(TElBoxListParams)((Object)of[0]);
            }
        }
    }
    
    /**
     * Permanently removes a trashed item with a DELETE on its /trash URL, expecting 204. Obj[0] is
     * neither freed nor cleared.
     */
    public final void purgeObject(TElBoxDataStorageObject[] Obj) {
        if (!(Obj[0] instanceof TElBoxFolder)) {
            // The object's ID and ETag select the item, and ETag is sent as If-Match while ETags
            // are on.
            filePurge((String) Obj[0].getID(), (String) Obj[0].getETag());
        } else {
            folderPurge((String) Obj[0].getID(), (String) Obj[0].getETag());
        }
    }
    
    /**
     * Restores Obj to its original place under its original name.
     */
    public final void restoreObject(TElBoxDataStorageObject Obj) {
        restoreObject((TElBoxDataStorageObject) Obj, (TElBoxFolder) null, (String) "");
    }
    
    /**
     * With no new parent and an empty name, the restore request has no body and the item returns
     * to where it was.
     */
    public final void restoreObject(TElBoxDataStorageObject Obj, TElBoxFolder NewParent, String NewName) {
        String NewParentID = "";
        if (NewParent != null) {
            NewParentID = ((TElBoxDataStorageObject) NewParent).getID();
        } else {
            NewParentID = "";
        }

        if (!(Obj instanceof TElBoxFolder)) {
            // Obj is loaded from the restore reply, so its properties match the restored item.
            fileRestore((String) Obj.getID(), (String) NewParentID, (String) NewName, (TElBoxDataStorageObject) Obj);
        } else {
            folderRestore((String) Obj.getID(), (String) NewParentID, (String) NewName, (TElBoxDataStorageObject) Obj);
        }

    }
    
     /**
      * Returns the current bearer token, or "" when none has been obtained or the session was
      * closed.
      */
     public String getAccessToken() {
        String result = "";
        result = FAccessToken;
        
        return result;
    }
    
     /**
      * Returns the expiry stored with the token, or the empty date after closeSession.
      */
     public Date getAccessTokenExpiration() {
        Date result = null;
        result = (Date) FAccessTokenExpiresAt;
        
        return result;
    }
    
     /**
      * Returns the group helper that the storage owns; callers must not free it.
      */
     public TElBoxGroups getGroups() {
        TElBoxGroups result = null;
        result = FGroups;
        
        return result;
    }
    
     /**
      * Returns the user helper that the storage owns; callers must not free it.
      */
     public TElBoxUsers getUsers() {
        TElBoxUsers result = null;
        result = FUsers;
        
        return result;
    }
    
     public String getClientID() {
        String result = "";
        result = FClientID;
        
        return result;
    }
    
     /**
      * Takes effect on the next startAuthorization, which copies the value into a new OAuth
      * client.
      */
     public void setClientID(String value) {
        FClientID = (String) value;
    }
    
     public String getClientSecret() {
        String result = "";
        result = FClientSecret;
        
        return result;
    }
    
     /**
      * Like the client ID, it is read only when startAuthorization builds the OAuth client.
      */
     public void setClientSecret(String value) {
        FClientSecret = (String) value;
    }
    
     /**
      * Returns the client set through setHttpClient, or null when none is set.
      */
     public TElHTTPSClient getHTTPClient() {
        TElHTTPSClient result = null;
        result = FHttpClient;
        
        return result;
    }
    
     public String getRedirectURL() {
        String result = "";
        result = FRedirectURL;
        
        return result;
    }
    
     /**
      * Needed only on the interactive path of startAuthorization, which throws when it is empty.
      */
     public void setRedirectURL(String value) {
        FRedirectURL = (String) value;
    }
    
     public String getRefreshToken() {
        String result = "";
        result = FRefreshToken;
        
        return result;
    }
    
     /**
      * A refresh token set here lets the next startAuthorization renew the session silently while
      * no access token is held.
      */
     public void setRefreshToken(String value) {
        FRefreshToken = (String) value;
    }
    
     public boolean getUseETags() {
        boolean result = false;
        result = FUseETags;
        
        return result;
    }
    
     /**
      * Takes effect on the next request. It changes only If-Match on writes, copies and deletes.
      */
     public void setUseETags(boolean value) {
        FUseETags = (boolean) value;
    }
	
}
