/*
 * Implements a cloud data-storage backend that drives a JSON REST API through a shared HTTPS
 * client, turning its replies into typed storage objects for files, folders and media. Every
 * request helper first calls checkTransport and checkAccessToken, has the client write the reply
 * into the shared memory buffer FHttpOutput, parses it with parseServerResponse, and passes any
 * unexpected status to raiseServerError, which always throws. startAuthorization either renews the
 * token from a stored refresh token or returns a login URL, and completeAuthorization then
 * exchanges the user's code. Large overwrites of an existing file go through a chunked session
 * protocol whose session id and byte count live on the file object. Progress for transfers runs
 * through proxy streams whose callbacks share FProxyTotal, FProxyProcessed and FProxyProgressFunc,
 * which hold the state of the current transfer.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.EElOAuth2ServerError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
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
 * Overrides the base storage class's ds* hooks with calls to the remote API and adds public
 * helpers (folders, copy, move, rename, search, quota, user info) that reuse the same request
 * helpers.
 */
public class TElOneDriveDataStorage extends TElCustomDataStorage {
   /**
    * Bearer token sent as the client's OAuth2 password; empty means startAuthorization runs its
    * full flow, and closeSession empties it again.
    */
   protected String FAccessToken;
   /**
    * Expiry of FAccessToken; while it holds the empty date-time, checkAccessToken never tries to
    * renew the token.
    */
   protected Date FAccessTokenExpiresAt;
   protected String FClientID;
   protected String FClientSecret;
   /**
    * Byte count that an overwrite of an existing file must exceed (strictly) before
    * dsRawWriteObject switches to chunked upload.
    */
   protected long FChunkedUploadThreshold;
   /**
    * Bytes sent per chunk in chunkUpload; a value of zero or less turns chunked upload off
    * entirely, because dsRawWriteObject tests it before choosing that path.
    */
   protected long FChunkedUploadChunkSize;
   protected TElHTTPSClient FHTTPClient;
   /**
    * Buffer the HTTP client writes reply bodies into; checkTransport creates it on demand, and
    * closeSession, setHTTPClient and Destroy free it.
    */
   protected TElMemoryStream FHttpOutput;
   /**
    * Page size applied by dsList when the list parameters carry a limit of 0 or when no list
    * parameters are given; zero or less means no limit is sent.
    */
   protected int FListLimit;
   /**
    * Locale sent as a query parameter on most requests when not empty; it is URL-encoded in every
    * builder except objectList, which appends the value as passed.
    */
   protected String FLocale;
   /**
    * OAuth client that exists only between startAuthorization and the end of the token exchange;
    * completeAuthorization refuses to run while it is null.
    */
   protected TElOAuth2Client FOAuth;
   /**
    * Selects the narrower permission scope requested in startAuthorization; it has no effect on
    * requests once a token is held.
    */
   protected boolean FReadOnly;
   protected String FRedirectURL;
   protected String FRefreshToken;
   /**
    * Cached id of the root folder, filled by dsAcquireObject when the root is acquired with no id
    * and cleared by closeSession.
    */
   protected String FRootId;
   /**
    * Bytes counted so far by the proxy-stream callbacks for the current transfer.
    */
   protected long FProxyProcessed;
   /**
    * Expected byte total for the current transfer; -1 tells handleProxyAfterWrite to take the
    * reply's content length on the first write.
    */
   protected long FProxyTotal;
   /**
    * Copy of the progress callback that the proxy-stream handlers report to, set by
    * createProxyStream and fullUpload.
    */
   protected TSBDataStorageProgressFunc FProxyProgressFunc = new TSBDataStorageProgressFunc();
   /**
    * Cached id of the signed-in user, set by the no-argument getUserInfo and used by getBitsURL to
    * build upload addresses.
    */
   protected String FUserId;

   // State shared between dsList and nextLink.
   public static final class TSBOneDriveDataStorageDsListVars {
      /**
       * Current page of the listing; nextLink reads its paging data, and dsList frees it after
       * each page is turned into objects.
       */
      public TElJsonObject Content;
   }

   /**
    * Sends Info as a JSON body with the custom COPY verb and returns the HTTP status; the parsed
    * reply, which the caller then owns, goes to Response[0], and an empty reply body throws
    * instead.
    */
   protected final int performCopy(String URL, TElJsonObject Info, TElJsonObject[] Response) {
      Response[0] = null;
      int result = 0;
      this.checkTransport();
      this.checkAccessToken();
      Response[0] = null;
      // Empties the shared buffer first so that bytes left by an earlier reply are never parsed as
      // this reply.
      SBStreams.streamClear(this.FHttpOutput);
      TElMemoryStream Data = new TElMemoryStream();

      try {
         ((TElJsonEntity)Info).write(Data);
         // Rewinds after writing the JSON, otherwise the client would read from the end and send
         // an empty body.
         SBStreams.setStreamPosition(Data, 0L);
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).setContentType("application/json");
         result = this.FHTTPClient.customRequest(URL, "COPY", Data, false);
      } finally {
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).setContentType(SBStrUtils.EmptyString);
         TElMemoryStream[] toFree = new TElMemoryStream[]{Data};
         SBUtils.freeAndNil(toFree);
         Data = toFree[0];
      }

      // Unlike performDelete, a copy must return a body; the new object's description is what
      // objectCopy hands back.
      if(SBStreams.streamSize(this.FHttpOutput) != 0L) {
         Response[0] = this.parseServerResponse();
         return result;
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response");
      }
   }

   /**
    * Issues a DELETE; an empty reply body is accepted and leaves Response[0] null, which is the
    * normal success case checked by objectDelete.
    */
   protected final int performDelete(String URL, TElJsonObject[] Response) {
      Response[0] = null;
      this.checkTransport();
      this.checkAccessToken();
      Response[0] = null;
      SBStreams.streamClear(this.FHttpOutput);
      int result = this.FHTTPClient.delete(URL);
      if(SBStreams.streamSize(this.FHttpOutput) != 0L) {
         Response[0] = this.parseServerResponse();
      }

      return result;
   }

   /**
    * Issues a GET and parses any reply body into Response[0]; with AllowEmptyResponse false, an
    * empty body throws, so a returned status always comes with a JSON object.
    */
   protected final int performGet(String URL, boolean AllowEmptyResponse, TElJsonObject[] Response) {
      Response[0] = null;
      this.checkTransport();
      this.checkAccessToken();
      Response[0] = null;
      SBStreams.streamClear(this.FHttpOutput);
      // The client writes the reply into FHttpOutput because checkTransport attached it as the
      // output stream when none was set.
      int result = this.FHTTPClient.get(URL);
      if(SBStreams.streamSize(this.FHttpOutput) != 0L) {
         Response[0] = this.parseServerResponse();
      } else if(!AllowEmptyResponse) {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response");
      }

      return result;
   }

   /**
    * Same flow as performCopy but with the custom MOVE verb; the parsed reply describes the object
    * at its new place and an empty body throws.
    */
   protected final int performMove(String URL, TElJsonObject Info, TElJsonObject[] Response) {
      Response[0] = null;
      int result = 0;
      this.checkTransport();
      this.checkAccessToken();
      Response[0] = null;
      SBStreams.streamClear(this.FHttpOutput);
      TElMemoryStream Data = new TElMemoryStream();

      try {
         ((TElJsonEntity)Info).write(Data);
         SBStreams.setStreamPosition(Data, 0L);
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).setContentType("application/json");
         result = this.FHTTPClient.customRequest(URL, "MOVE", Data, false);
      } finally {
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).setContentType(SBStrUtils.EmptyString);
         TElMemoryStream[] toFree = new TElMemoryStream[]{Data};
         SBUtils.freeAndNil(toFree);
         Data = toFree[0];
      }

      if(SBStreams.streamSize(this.FHttpOutput) != 0L) {
         Response[0] = this.parseServerResponse();
         return result;
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response");
      }
   }

   /**
    * Posts Data as JSON and returns the status; the reply is parsed when present, and an empty
    * body throws only when AllowEmptyResponse is false.
    */
   protected final int performPost(String URL, TElJsonObject Data, boolean AllowEmptyResponse, TElJsonObject[] Response) {
      Response[0] = null;
      int result = 0;
      this.checkTransport();
      this.checkAccessToken();
      Response[0] = null;
      SBStreams.streamClear(this.FHttpOutput);
      TElMemoryStream Stream = new TElMemoryStream();

      try {
         ((TElJsonEntity)Data).write(Stream);
         SBStreams.setStreamPosition(Stream, 0L);
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).setContentType("application/json");
         result = this.FHTTPClient.post(URL, Stream, false);
      } finally {
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).setContentType(SBStrUtils.EmptyString);
         TElMemoryStream[] toFree = new TElMemoryStream[]{Stream};
         SBUtils.freeAndNil(toFree);
         Stream = toFree[0];
      }

      if(SBStreams.streamSize(this.FHttpOutput) != 0L) {
         Response[0] = this.parseServerResponse();
      } else if(!AllowEmptyResponse) {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response");
      }

      return result;
   }

   /**
    * Creates a folder under ParentId, or under the root path when ParentId is empty, and returns
    * the new folder's JSON, which the caller must free; any status but 201 throws through
    * raiseServerError.
    */
   protected final TElJsonObject folderCreate(String ParentId, String Name, String Description) {
      String Url = "";
      TElJsonObject result = null;
      int ServerRes = 0;
      if(!SBStrUtils.stringIsEmpty(ParentId)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Url;
         system.fpc_unicodestr_concat(dest, "https://apis.live.net/v5.0/", ParentId);
         Url = dest[0];
      } else {
         Url = "https://apis.live.net/v5.0/me/skydrive";
      }

      // Adds the locale as the first query parameter, for example locale "en" gives the base path
      // followed by "?locale=en".
      if(!SBStrUtils.stringIsEmpty(this.FLocale)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Url;
         String[] parts = new String[]{Url, "?", "locale", "=", SBEncoding.urlEncode(this.FLocale)};
         system.fpc_unicodestr_concat_multi(dest, parts);
         Url = dest[0];
      }

      TElJsonObject Envelope = new TElJsonObject();

      try {
         Envelope.setStringValue("name", Name);
         // The description key is sent only when given, so an empty description leaves the
         // server's default in place.
         if(!SBStrUtils.stringIsEmpty(Description)) {
            Envelope.setStringValue("description", Description);
         }

         TElJsonObject[] responseRef = new TElJsonObject[1];
         ServerRes = this.performPost(Url, Envelope, false, responseRef);
         result = responseRef[0];
         // raiseServerError frees the reply it is given, so after a failed status result must not
         // be used or freed again.
         if(ServerRes != 201) {
            this.raiseServerError(ServerRes, result);
         }
      } finally {
         // Only the request envelope is freed here; the reply in result passes to the caller.
         TElJsonObject[] toFree = new TElJsonObject[]{Envelope};
         SBUtils.freeAndNil(toFree);
         Envelope = toFree[0];
      }

      return result;
   }

   /**
    * Copies ObjectId into the folder DestinationId and returns the JSON of the copy, which the
    * caller owns; 201 is the only accepted status.
    */
   protected final TElJsonObject objectCopy(String ObjectId, String DestinationId) {
      String Url = "";
      TElJsonObject result = null;
      int ServerRes = 0;
      String[] urlRef = new String[1];
      system.fpc_initialize_array_unicodestring(urlRef, 0);
      urlRef[0] = Url;
      // The URL always ends in "?" here, which is why the locale below is joined with "&" rather
      // than starting a new query.
      String[] urlParts = new String[]{"https://apis.live.net/v5.0/", ObjectId, "?"};
      system.fpc_unicodestr_concat_multi(urlRef, urlParts);
      Url = urlRef[0];
      if(!SBStrUtils.stringIsEmpty(this.FLocale)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Url;
         String[] parts = new String[]{Url, "&", "locale", "=", SBEncoding.urlEncode(this.FLocale)};
         system.fpc_unicodestr_concat_multi(dest, parts);
         Url = dest[0];
      }

      TElJsonObject Envelope = new TElJsonObject();

      try {
         Envelope.setStringValue("destination", DestinationId);
         TElJsonObject[] responseRef = new TElJsonObject[1];
         ServerRes = this.performCopy(Url, Envelope, responseRef);
         result = responseRef[0];
         if(ServerRes != 201) {
            this.raiseServerError(ServerRes, result);
         }
      } finally {
         TElJsonObject[] toFree = new TElJsonObject[]{Envelope};
         SBUtils.freeAndNil(toFree);
         Envelope = toFree[0];
      }

      return result;
   }

   /**
    * Deletes by id and expects 204; an empty id throws before any request, and any reply body,
    * normally absent, is freed afterwards.
    */
   protected final void objectDelete(String ObjectId) {
      TElJsonObject Response = null;
      if(!SBStrUtils.stringIsEmpty(ObjectId)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = "";
         system.fpc_unicodestr_concat(dest, "https://apis.live.net/v5.0/", ObjectId);
         String s = dest[0];
         TElJsonObject[] responseRef = new TElJsonObject[1];
         int Status = this.performDelete(s, responseRef);
         Response = responseRef[0];
         if(Status != 204) {
            this.raiseServerError(Status, Response);
         }

         TElJsonObject[] toFree = new TElJsonObject[]{Response};
         SBUtils.freeAndNil(toFree);
         Response = toFree[0];
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
      }
   }

   /**
    * Builds a query string from the optional list settings, fetches URL plus that query and
    * returns the parsed page in Data[0]; the values are inserted as passed, so callers supply them
    * ready for a query string.
    */
   protected final void objectList(String URL, String Filter, int Limit, int Offset, String SortBy, String SortOrder, String Locale, TElJsonObject[] Data) {
      String Query = "";
      Data[0] = null;
      // Every added parameter ends with "&". With Limit 50 and Offset 100 and nothing else, the
      // query is "?limit=50&offset=100&"; with nothing set it stays "?".
      Query = "?";
      if(!SBStrUtils.stringIsEmpty(Filter)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Query;
         String[] parts = new String[]{Query, "filter=", Filter, "&"};
         system.fpc_unicodestr_concat_multi(dest, parts);
         Query = dest[0];
      }

      // A zero or negative Limit or Offset is left out, so the server applies its own defaults.
      if(Limit > 0) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Query;
         String[] parts = new String[]{Query, "limit=", SBStrUtils.intToStr(Limit), "&"};
         system.fpc_unicodestr_concat_multi(dest, parts);
         Query = dest[0];
      }

      if(Offset > 0) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Query;
         String[] parts = new String[]{Query, "offset=", SBStrUtils.intToStr(Offset), "&"};
         system.fpc_unicodestr_concat_multi(dest, parts);
         Query = dest[0];
      }

      if(!SBStrUtils.stringIsEmpty(SortBy)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Query;
         String[] parts = new String[]{Query, "sortby=", SortBy, "&"};
         system.fpc_unicodestr_concat_multi(dest, parts);
         Query = dest[0];
      }

      if(!SBStrUtils.stringIsEmpty(SortOrder)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Query;
         String[] parts = new String[]{Query, "sortorder=", SortOrder, "&"};
         system.fpc_unicodestr_concat_multi(dest, parts);
         Query = dest[0];
      }

      if(!SBStrUtils.stringIsEmpty(Locale)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Query;
         String[] parts = new String[]{Query, "locale=", Locale, "&"};
         system.fpc_unicodestr_concat_multi(dest, parts);
         Query = dest[0];
      }

      String[] urlRef = new String[1];
      system.fpc_initialize_array_unicodestring(urlRef, 0);
      urlRef[0] = "";
      system.fpc_unicodestr_concat(urlRef, URL, Query);
      String s = urlRef[0];
      TElJsonObject[] responseRef = new TElJsonObject[1];
      int ServerRes = this.performGet(s, false, responseRef);
      Data[0] = responseRef[0];
      // Any status but 200 throws, and Data[0] is freed by raiseServerError along the way.
      if(ServerRes != 200) {
         this.raiseServerError(ServerRes, Data[0]);
      }

   }

   /**
    * Moves ObjectId into DestinationId and returns the JSON of the moved object, which the caller
    * owns; 201 is the only accepted status.
    */
   protected final TElJsonObject objectMove(String ObjectId, String DestinationId) {
      String Url = "";
      TElJsonObject result = null;
      int ServerRes = 0;
      String[] urlRef = new String[1];
      system.fpc_initialize_array_unicodestring(urlRef, 0);
      urlRef[0] = Url;
      system.fpc_unicodestr_concat(urlRef, "https://apis.live.net/v5.0/", ObjectId);
      Url = urlRef[0];
      if(!SBStrUtils.stringIsEmpty(this.FLocale)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Url;
         String[] parts = new String[]{Url, "?", "locale", "=", SBEncoding.urlEncode(this.FLocale)};
         system.fpc_unicodestr_concat_multi(dest, parts);
         Url = dest[0];
      }

      TElJsonObject Envelope = new TElJsonObject();

      try {
         Envelope.setStringValue("destination", DestinationId);
         TElJsonObject[] responseRef = new TElJsonObject[1];
         ServerRes = this.performMove(Url, Envelope, responseRef);
         result = responseRef[0];
         if(ServerRes != 201) {
            this.raiseServerError(ServerRes, result);
         }
      } finally {
         TElJsonObject[] toFree = new TElJsonObject[]{Envelope};
         SBUtils.freeAndNil(toFree);
         Envelope = toFree[0];
      }

      return result;
   }

   /**
    * Fetches a user by id, or the signed-in user when UserId is empty. With Info null the caller
    * gets and owns the JSON; with Info given the JSON is loaded into Info, freed, and null is
    * returned.
    */
   protected final TElJsonObject userGet(String UserId, TElOneDriveUserInfo Info) {
      TElJsonObject result = null;
      int Status = 0;
      if(!SBStrUtils.stringIsEmpty(UserId)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = "";
         // The user id is URL-encoded here, unlike object ids elsewhere, which are appended as
         // they are.
         system.fpc_unicodestr_concat(dest, "https://apis.live.net/v5.0/", SBEncoding.urlEncode(UserId));
         String s = dest[0];
         TElJsonObject[] responseRef = new TElJsonObject[1];
         Status = this.performGet(s, false, responseRef);
         result = responseRef[0];
      } else {
         TElJsonObject[] responseRef = new TElJsonObject[1];
         Status = this.performGet("https://apis.live.net/v5.0/me", false, responseRef);
         result = responseRef[0];
      }

      if(Status != 200) {
         this.raiseServerError(Status, result);
      }

      // The JSON is freed in finally even when load fails, and freeAndNil sets result to null, so
      // callers passing Info always receive null.
      if(Info != null) {
         try {
            Info.load(result);
         } finally {
            TElJsonObject[] toFree = new TElJsonObject[]{result};
            SBUtils.freeAndNil(toFree);
            result = toFree[0];
         }
      }

      return result;
   }

   /**
    * Reads one object's description, or the root folder when no id is given, and turns it into a
    * typed storage object; the result is null when the reply's type is not one createDataObject
    * knows.
    */
   @Override
   protected TElCustomDataStorageObject dsAcquireObject(TObject Params) {
      String Url = "";
      String ObjID = "";
      String Locale = "";
      TElCustomDataStorageObject result = null;
      int Status = 0;
      TElJsonObject Data = null;
      // Without operation parameters the root is read using the storage's own locale.
      if(Params != null && Params instanceof TElOneDriveOperationParams) {
         ObjID = ((TElOneDriveOperationParams)Params).getObjectID();
         Locale = ((TElOneDriveOperationParams)Params).getLocale();
      } else {
         ObjID = SBStrUtils.EmptyString;
         Locale = this.FLocale;
      }

      if(!SBStrUtils.stringIsEmpty(ObjID)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Url;
         system.fpc_unicodestr_concat(dest, "https://apis.live.net/v5.0/", ObjID);
         Url = dest[0];
      } else {
         Url = "https://apis.live.net/v5.0/me/skydrive";
      }

      if(!SBStrUtils.stringIsEmpty(Locale)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = Url;
         String[] parts = new String[]{Url, "?", "locale", "=", SBEncoding.urlEncode(Locale)};
         system.fpc_unicodestr_concat_multi(dest, parts);
         Url = dest[0];
      }

      this.dsStartOperation(TSBDataStorageOperation.dsoReadInfo);
      TElJsonObject[] responseRef = new TElJsonObject[1];
      Status = this.performGet(Url, false, responseRef);
      Data = responseRef[0];
      this.dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
      if(Status != 200) {
         this.raiseServerError(Status, Data);
      }

      // Set only when createDataObject recognised the reply's type, so the root id is cached only
      // from a real object.
      boolean Created;

      try {
         result = this.createDataObject(Data);
         if(result != null) {
            try {
               ((TElOneDriveDataStorageObject)result).load(Data, false);
               Created = true;
            } catch (Throwable e) {
               TElCustomDataStorageObject[] toFree = new TElCustomDataStorageObject[]{result};
               SBUtils.freeAndNil(toFree);
               result = toFree[0];
               throw e;
            }
         } else {
            Created = false;
         }
      } catch (Throwable e) {
         TElJsonObject[] toFree = new TElJsonObject[]{Data};
         SBUtils.freeAndNil(toFree);
         Data = toFree[0];
         throw e;
      }

      // On success the JSON is freed too, so the caller receives only the loaded object.
      TElJsonObject[] dataRef = new TElJsonObject[]{Data};
      SBUtils.freeAndNil(dataRef);
      Data = dataRef[0];

      // The root id is cached only when the root itself was acquired (no id) and nothing is cached
      // yet; getRootID relies on this side effect.
      if(Created && SBStrUtils.stringIsEmpty(this.FRootId) && SBStrUtils.stringIsEmpty(ObjID)) {
         this.FRootId = ((TElOneDriveDataStorageObject)result).getID();
      }

      return result;
   }

   /**
    * Deletes the object on the server, then lets the base class do its own removal; a null object
    * is ignored, and an object of another storage type throws.
    */
   @Override
   protected void dsDeleteObject(TElCustomDataStorageObject[] Obj, TObject Params) {
      if(Obj[0] != null) {
         if(!(Obj[0] instanceof TElOneDriveDataStorageObject)) {
            throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
         }

         this.dsStartOperation(TSBDataStorageOperation.dsoDelete);
         this.objectDelete(((TElOneDriveDataStorageObject)Obj[0]).getID());
         this.dsFinishOperation(TSBDataStorageOperation.dsoDelete);
         TElCustomDataStorageObject[] s = new TElCustomDataStorageObject[]{Obj[0]};
         // The base class may replace the reference, so the updated value is copied back to the
         // caller's slot.
         super.dsDeleteObject(s, Params);
         Obj[0] = s[0];
      }

   }

   /**
    * Always throws; this storage keeps no separate security metadata on the server.
    */
   @Override
   protected boolean dsGetSecMetadata(TElCustomDataStorageObject Obj, TObject Params, byte[][] Metadata) {
      boolean result = false;
      throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OPERATION, "Invalid operation; this operation must not be executed");
   }

   /**
    * Reports support by feature ordinal: 0, 1, 2 and 4 to 7 are supported; 3 and every higher
    * ordinal are not.
    */
   @Override
   protected boolean dsIsFeatureSupported(TSBDSDataStorageFeature Feature) {
      boolean result = false;
      switch(Feature.fpcOrdinal()) {
      case 0:
      case 1:
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
         result = true;
         break;
      default:
         result = false;
      }

      return result;
   }

   /**
    * Lists objects page by page into Objects. The first page is fetched with objectList using
    * settings from TElOneDriveListParams, or from the storage's defaults; every further page
    * follows the paging link until none is left.
    */
   @Override
   protected void dsList(TObject Params, TElDataStorageObjectList Objects) {
      TSBOneDriveDataStorageDsListVars nestedVars = new TSBOneDriveDataStorageDsListVars();
      int Offset = 0;
      nestedVars.Content = null;
      String Folder = "";
      String Filter = "";
      String SortBy = "";
      String SortOrder = "";
      String Locale = "";
      String Next = "";
      int Limit = 0;
      if(Params != null && Params instanceof TElOneDriveListParams) {
         // Each listing kind picks a path: by object id, the root folder, shared items, recent
         // documents, or a name under the root path. An unknown kind leaves Folder empty.
         switch(((TElOneDriveListParams)Params).getWhere().fpcOrdinal()) {
         case 0: {
            String[] dest = new String[1];
            system.fpc_initialize_array_unicodestring(dest, 0);
            dest[0] = Folder;
            String[] parts = new String[]{"https://apis.live.net/v5.0/", ((TElOneDriveListParams)Params).getObjectID(), "/files"};
            system.fpc_unicodestr_concat_multi(dest, parts);
            Folder = dest[0];
            break;
         }
         case 1:
            Folder = "https://apis.live.net/v5.0/me/skydrive/files";
            break;
         case 2:
            Folder = "https://apis.live.net/v5.0/me/skydrive/shared";
            break;
         case 3:
            Folder = "https://apis.live.net/v5.0/me/skydrive/recent_docs";
            break;
         case 4: {
            String[] dest = new String[1];
            system.fpc_initialize_array_unicodestring(dest, 0);
            dest[0] = Folder;
            String[] parts = new String[]{"https://apis.live.net/v5.0/me/skydrive/", ((TElOneDriveListParams)Params).getObjectID(), "/files"};
            system.fpc_unicodestr_concat_multi(dest, parts);
            Folder = dest[0];
            break;
         }
         default:
            break;
         }

         Filter = ((TElOneDriveListParams)Params).getFilter();
         Limit = ((TElOneDriveListParams)Params).getLimit();
         // A limit of 0 in the parameters falls back to FListLimit; for example ListLimit 100 with
         // a parameter limit of 0 fetches pages of 100.
         if(Limit == 0 && this.FListLimit > 0) {
            Limit = this.FListLimit;
         }

         Offset = ((TElOneDriveListParams)Params).getOffset();
         SortBy = ((TElOneDriveListParams)Params).getSortBy();
         SortOrder = ((TElOneDriveListParams)Params).getSortOrder();
         Locale = ((TElOneDriveListParams)Params).getLocale();
      } else {
         Folder = "https://apis.live.net/v5.0/me/skydrive/files";
         Filter = SBStrUtils.EmptyString;
         if(this.FListLimit > 0) {
            Limit = this.FListLimit;
         } else {
            Limit = 0;
         }

         Offset = 0;
         SortBy = SBStrUtils.EmptyString;
         SortOrder = SBStrUtils.EmptyString;
         Locale = this.FLocale;
      }

      // The operation is opened before the first request and closed only after the last page, so
      // one list call reports as a single operation.
      this.dsStartOperation(TSBDataStorageOperation.dsoList);
      TElJsonObject[] contentRef = new TElJsonObject[1];
      objectList(Folder, Filter, Limit, Offset, SortBy, SortOrder, Locale, contentRef);
      nestedVars.Content = contentRef[0];

      try {
         this.buildDataObjectList(nestedVars.Content, Objects);
         Next = nextLink(nestedVars);
      } finally {
         TElJsonObject[] toFree = new TElJsonObject[]{nestedVars.Content};
         SBUtils.freeAndNil(toFree);
         nestedVars.Content = toFree[0];
      }

      // The paging link is a path relative to the API root; for example a next value of
      // "/me/skydrive/files?offset=100" is appended to the root address without a slash in
      // between.
      while(!SBStrUtils.stringIsEmpty(Next)) {
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = "";
         system.fpc_unicodestr_concat(dest, "https://apis.live.net/v5.0", Next);
         String s = dest[0];
         TElJsonObject[] pageRef = new TElJsonObject[1];
         int Status = this.performGet(s, false, pageRef);
         nestedVars.Content = pageRef[0];
         if(Status != 200) {
            this.raiseServerError(this.FHTTPClient.getServerStatusCode(), nestedVars.Content);
         }

         try {
            this.buildDataObjectList(nestedVars.Content, Objects);
            Next = nextLink(nestedVars);
         } finally {
            TElJsonObject[] toFree = new TElJsonObject[]{nestedVars.Content};
            SBUtils.freeAndNil(toFree);
            nestedVars.Content = toFree[0];
         }
      }

      this.dsFinishOperation(TSBDataStorageOperation.dsoList);
   }

   /**
    * Returns the "next" string from the "paging" object of the current page, or an empty string
    * when either is missing, which ends dsList's loop; Content must not be null.
    */
   public static final String nextLink(TSBOneDriveDataStorageDsListVars nestedVars) {
      String result = "";
      result = SBStrUtils.EmptyString;
      TElJsonObject Obj = nestedVars.Content.getObjectIfExists("paging");
      if(Obj != null) {
         result = Obj.getStringValue("next", SBStrUtils.EmptyString);
      }

      return result;
   }

   /**
    * Copies the object named in the copy parameters into their destination and returns a typed
    * object for the copy; without TElOneDriveCopyParams it throws, and the result is null when the
    * reply's type is unknown.
    */
   @Override
   protected TElCustomDataStorageObject dsRawCopyObject(TElCustomDataStorageObject Obj, TObject Params, byte[] SecMetadata, boolean PreserveMetadata, TSBDataStorageProgressFunc func) {
      TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
      ((FpcBaseProcVarType)func).fpcDeepCopy(ProgressFunc);
      String ObjID = "";
      String DestID = "";
      TElCustomDataStorageObject result = null;
      if(Params != null && Params instanceof TElOneDriveCopyParams) {
         ObjID = ((TElOneDriveCopyParams)Params).getObjectID();
         DestID = ((TElOneDriveCopyParams)Params).getDestinationObjID();
         this.dsStartOperation(TSBDataStorageOperation.dsoCopy);
         TElJsonObject Response = this.objectCopy(ObjID, DestID);

         try {
            this.dsFinishOperation(TSBDataStorageOperation.dsoCopy);
            // The reply JSON is freed in finally after the object is created from it, so it is
            // freed even if creation fails.
            result = this.createDataObject(Response);
         } finally {
            TElJsonObject[] toFree = new TElJsonObject[]{Response};
            SBUtils.freeAndNil(toFree);
            Response = toFree[0];
         }

         return result;
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
      }
   }

   /**
    * Downloads bytes of an object into Stream and sets Read[0]. The source address is the file's
    * own source link when known, or otherwise comes from a content request; an optional Range
    * header limits the bytes, and an optional proxy stream reports progress.
    */
   @Override
   protected void dsRawReadBlock(long Offset, long Size, TElStream Stream, long[] Read, TElCustomDataStorageObject Obj, TObject Params, TSBDataStorageProgressFunc func) {
      TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
      ((FpcBaseProcVarType)func).fpcDeepCopy(ProgressFunc);
      String ObjID = "";
      String Locale = "";
      String S = "";
      String Url = "";
      boolean ReportProgress = false;
      int Status = 0;
      int Index = 0;
      TElJsonObject Response = null;
      Read[0] = 0L;
      // A Size of 0 returns at once with Read[0] = 0 and sends no request.
      if(Size != 0L) {
         this.checkTransport();
         this.checkAccessToken();
         Url = SBStrUtils.EmptyString;
         if(Params == null || !(Params instanceof TElOneDriveReadParams)) {
            if(Obj == null || !(Obj instanceof TElOneDriveDataStorageObject)) {
               throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
            }

            ObjID = ((TElOneDriveDataStorageObject)Obj).getID();
            // Only file objects carry a direct source link; other object types and read parameters
            // go through the content request below.
            if(Obj instanceof TElOneDriveFile) {
               Url = ((TElOneDriveFile)Obj).getSource();
            }

            Locale = this.FLocale;
            // Without read parameters, progress is reported exactly when a callback was passed;
            // with parameters, their own flag decides.
            if(ProgressFunc.method.code == null) {
               ReportProgress = false;
            } else {
               ReportProgress = true;
            }
         } else {
            ObjID = ((TElOneDriveReadParams)Params).getObjectID();
            Locale = ((TElOneDriveReadParams)Params).getLocale();
            ReportProgress = ((TElOneDriveReadParams)Params).getReportProgress();
         }

         if(SBStrUtils.stringIsEmpty(Url)) {
            String[] urlRef = new String[1];
            system.fpc_initialize_array_unicodestring(urlRef, 0);
            urlRef[0] = Url;
            // suppress_redirects=true makes the server answer with JSON naming the download
            // address in "location" instead of redirecting, and that address is then fetched.
            String[] urlParts = new String[]{"https://apis.live.net/v5.0/", ObjID, "/content", "?", "suppress_redirects", "=true"};
            system.fpc_unicodestr_concat_multi(urlRef, urlParts);
            Url = urlRef[0];
            if(!SBStrUtils.stringIsEmpty(Locale)) {
               String[] dest = new String[1];
               system.fpc_initialize_array_unicodestring(dest, 0);
               dest[0] = Url;
               String[] parts = new String[]{Url, "&", "locale", "=", SBEncoding.urlEncode(Locale)};
               system.fpc_unicodestr_concat_multi(dest, parts);
               Url = dest[0];
            }

            TElJsonObject[] responseRef = new TElJsonObject[1];
            Status = this.performGet(Url, false, responseRef);
            Response = responseRef[0];
            if(Status != 200) {
               this.raiseServerError(Status, Response);
            }

            try {
               Url = Response.getStringValue("location");
            } finally {
               TElJsonObject[] toFree = new TElJsonObject[]{Response};
               SBUtils.freeAndNil(toFree);
               Response = toFree[0];
            }
         }

         Index = -1;
         // A header is added only if an offset or a positive size is given. Offset 100 and Size 50
         // give "Range: bytes=100-149"; Offset 100 with Size -1 gives "bytes=100-"; Offset -1 with
         // Size 50 is moved to 0 and gives "bytes=0-49".
         if(Offset >= 0L || Size > 0L) {
            if(Offset < 0L) {
               Offset = 0L;
            }

            String[] rangeRef = new String[1];
            system.fpc_initialize_array_unicodestring(rangeRef, 0);
            rangeRef[0] = S;
            String[] rangeParts = new String[]{"Range: bytes=", SBStrUtils.intToStr(Offset), "-"};
            system.fpc_unicodestr_concat_multi(rangeRef, rangeParts);
            S = rangeRef[0];
            if(Size > 0L) {
               String[] dest = new String[1];
               system.fpc_initialize_array_unicodestring(dest, 0);
               dest[0] = S;
               system.fpc_unicodestr_concat(dest, S, SBStrUtils.intToStr(Offset + Size - 1L));
               S = dest[0];
            }

            // The header's index is kept so that finally removes exactly this entry and leaves
            // other custom headers alone.
            Index = ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().add(S);
         }

         if(!ReportProgress) {
            this.FHTTPClient.setOutputStream(Stream);
         } else {
            // The proxy counters are reset for this transfer; a Size of -1 makes
            // handleProxyAfterWrite take the total from the reply's content length.
            this.FProxyTotal = Size;
            this.FProxyProcessed = 0L;
            this.FHTTPClient.setOutputStream(this.createProxyStream(Stream, 0L, Size, false, ProgressFunc));
         }

         if(ReportProgress) {
            this.dsStartOperation(TSBDataStorageOperation.dsoRead);
         }

         try {
            Status = this.FHTTPClient.get(Url);
            // 206 is accepted beside 200 because a Range request answers with partial content.
            if(Status != 200 && Status != 206) {
               throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_HTTP_REQUEST_FAILED, Status, "HTTP request to OneDriver server failed. Status: %d. Message: %s.", Status, this.FHTTPClient.getServerReasonPhrase());
            }

            // An empty body causes no writes, so no proxy callback would fire; this reports 0 of 0
            // once so the caller still sees progress.
            if(ReportProgress && this.FHTTPClient.getContentLength() == 0L) {
               this.reportProgress(ProgressFunc, TSBDataStorageOperation.dsoRead, 0L, 0L);
            }

            // Read is the stream's whole length after the download, so it equals the bytes
            // received only when Stream started empty.
            Read[0] = Stream.getLength();
            if(ReportProgress) {
               this.dsFinishOperation(TSBDataStorageOperation.dsoRead);
            }
         } finally {
            if(Index >= 0) {
               ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().removeAt(Index);
            }

            // If the output is not the caller's stream it is the proxy created above, which this
            // method owns and frees; in both cases the output is detached, so checkTransport
            // reattaches FHttpOutput for the next request.
            if(this.FHTTPClient.getOutputStream() != Stream) {
               TElStream Proxy = this.FHTTPClient.getOutputStream();
               this.FHTTPClient.setOutputStream((TElStream)null);
               TElStream[] toFree = new TElStream[]{Proxy};
               SBUtils.freeAndNil(toFree);
               Proxy = toFree[0];
            } else {
               this.FHTTPClient.setOutputStream((TElStream)null);
            }
         }
      }

   }

   /**
    * Reads the whole object by passing -1 for both offset and size, which sends no Range header
    * and lets the progress total come from the reply's content length.
    */
   @Override
   protected void dsRawReadObject(TElStream Stream, TElCustomDataStorageObject Obj, TObject Params, TSBDataStorageProgressFunc func) {
      TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
      ((FpcBaseProcVarType)func).fpcDeepCopy(ProgressFunc);
      long Read = 0L;
      Read = 0L;
      long[] readRef = new long[]{Read};
      this.dsRawReadBlock(-1L, -1L, Stream, readRef, Obj, Params, ProgressFunc);
      Read = readRef[0];
   }

   /**
    * Frees the object and sets the caller's reference to null; objects of another storage type
    * throw instead.
    */
   @Override
   protected void dsReleaseObject(TElCustomDataStorageObject[] Obj, TObject Params) {
      if(!(Obj[0] instanceof TElOneDriveDataStorageObject)) {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
      } else {
         TElCustomDataStorageObject[] toFree = new TElCustomDataStorageObject[]{Obj[0]};
         SBUtils.freeAndNil(toFree);
         Obj[0] = toFree[0];
      }
   }

   /**
    * Always throws; partial writes at an offset are not offered by this storage.
    */
   @Override
   protected void dsRawWriteBlock(TElStream Stream, long Count, long Offset, byte[] Metadata, boolean OverwriteMetadata, long[] Written, TElCustomDataStorageObject Obj, TObject Params, TSBDataStorageProgressFunc func) {
      TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
      ((FpcBaseProcVarType)func).fpcDeepCopy(ProgressFunc);
      throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, "OneDrive data storage does not support this operation");
   }

   /**
    * Uploads Stream, with empty Metadata only. Without parameters it overwrites the content of the
    * existing file Obj; with TElOneDriveCreateParams it uploads a named file under the given
    * parent or the root. Large overwrites go through chunkUpload, all other uploads through one
    * fullUpload.
    */
   @Override
   protected void dsRawWriteObject(TElStream Stream, long Count, byte[] Metadata, TElCustomDataStorageObject Obj, TObject Params, TSBDataStorageProgressFunc func) {
      TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
      ((FpcBaseProcVarType)func).fpcDeepCopy(ProgressFunc);
      String Locale = "";
      String Url = "";
      boolean Overwrite = false;
      boolean ReportProgress = false;
      long ToWrite = 0L;
      int Status = 0;
      TElJsonObject Response = null;
      TElOneDriveFile ODFile = null;
      if((Metadata != null ? Metadata.length : 0) == 0) {
         ODFile = null;
         this.checkTransport();
         this.checkAccessToken();
         if(Params == null) {
            if(Obj == null || !(Obj instanceof TElOneDriveFile)) {
               throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
            }

            ODFile = (TElOneDriveFile)Obj;
            String[] dest = new String[1];
            system.fpc_initialize_array_unicodestring(dest, 0);
            dest[0] = Url;
            String[] parts = new String[]{"https://apis.live.net/v5.0/", ((TElOneDriveFile)Obj).getID(), "/content"};
            system.fpc_unicodestr_concat_multi(dest, parts);
            Url = dest[0];
            Locale = this.FLocale;
            // Overwriting content in place always overwrites, so no overwrite=false parameter is
            // added on this path.
            Overwrite = true;
            if(ProgressFunc.method.code == null) {
               ReportProgress = false;
            } else {
               ReportProgress = true;
            }
         } else {
            if(!(Params instanceof TElOneDriveCreateParams)) {
               throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
            }

            if(!SBStrUtils.stringIsEmpty(((TElOneDriveCreateParams)Params).getParentObjID())) {
               String[] dest = new String[1];
               system.fpc_initialize_array_unicodestring(dest, 0);
               dest[0] = Url;
               // The file name is URL-encoded and placed after the parent's files path; an empty
               // parent id uses the root files path instead.
               String[] parts = new String[]{"https://apis.live.net/v5.0/", ((TElOneDriveCreateParams)Params).getParentObjID(), "/files", "/", SBEncoding.urlEncode(((TElOneDriveCreateParams)Params).getName())};
               system.fpc_unicodestr_concat_multi(dest, parts);
               Url = dest[0];
            } else {
               String[] dest = new String[1];
               system.fpc_initialize_array_unicodestring(dest, 0);
               dest[0] = Url;
               system.fpc_unicodestr_concat(dest, "https://apis.live.net/v5.0/me/skydrive/files/", SBEncoding.urlEncode(((TElOneDriveCreateParams)Params).getName()));
               Url = dest[0];
            }

            Locale = ((TElOneDriveCreateParams)Params).getLocale();
            Overwrite = ((TElOneDriveCreateParams)Params).getOverwrite();
            ReportProgress = ((TElOneDriveCreateParams)Params).getReportProgress();
         }

         // Count caps the size only when positive and smaller; a 1000-byte stream with Count 300
         // gives 300, and with Count 0 gives 1000.
         ToWrite = SBDataStorageUtils.tryGetStreamSize(Stream);
         if(Count > 0L && Count < ToWrite) {
            ToWrite = Count;
         }

         // overwrite=false starts the query string, so the locale that follows is joined with "&"
         // in that case.
         if(!Overwrite) {
            String[] dest = new String[1];
            system.fpc_initialize_array_unicodestring(dest, 0);
            dest[0] = Url;
            String[] parts = new String[]{Url, "?", "overwrite", "=false"};
            system.fpc_unicodestr_concat_multi(dest, parts);
            Url = dest[0];
         }

         if(!SBStrUtils.stringIsEmpty(Locale)) {
            String[] dest = new String[1];
            system.fpc_initialize_array_unicodestring(dest, 0);
            dest[0] = Url;
            // The query string is only started above when overwriting is off.
            String[] parts = new String[]{Url, Overwrite ? "?" : "&", "locale", "=", SBEncoding.urlEncode(Locale)};
            system.fpc_unicodestr_concat_multi(dest, parts);
            Url = dest[0];
         }

         // Chunking needs an existing file, a size above the threshold and a positive chunk size.
         // With the defaults, a 200000000-byte overwrite exceeds 157286400 and goes in chunks of
         // 4194304 bytes, while a create upload of any size is sent whole.
         if(ODFile != null && this.FChunkedUploadThreshold < ToWrite && this.FChunkedUploadChunkSize > 0L) {
            // A protected upload stream cannot be split into chunks, so it throws rather than
            // falling back to a full upload.
            if(!(Stream instanceof TElProtectedObjectUploadStream)) {
               // Without progress reporting the callback is replaced by an empty one, so the
               // proxy's reports reach nothing and cannot cancel.
               if(!ReportProgress) {
                  ((FpcBaseProcVarType)new TSBDataStorageProgressFunc()).fpcDeepCopy(ProgressFunc);
               } else {
                  this.dsStartOperation(TSBDataStorageOperation.dsoWrite);
               }

               this.chunkUpload(Stream, ToWrite, ODFile, ProgressFunc);
               // The chunked path parses no reply; closeBitsSession has already set the file's new
               // id, and the following refresh reloads its other properties from the server.
               if(ReportProgress) {
                  this.dsFinishOperation(TSBDataStorageOperation.dsoWrite);
               }

               ((TElOneDriveDataStorageObject)ODFile).refresh();
               return;
            }

            throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNSUPPORTED_OPERATION, "Cannot write protected objects in chunked mode.");
         } else {
            if(!ReportProgress) {
               ((FpcBaseProcVarType)new TSBDataStorageProgressFunc()).fpcDeepCopy(ProgressFunc);
            } else {
               this.dsStartOperation(TSBDataStorageOperation.dsoWrite);
            }

            // fullUpload guarantees a non-empty reply, so parseServerResponse below always has a
            // body to read.
            Status = this.fullUpload(Url, Stream, ProgressFunc);
            if(ReportProgress) {
               this.dsFinishOperation(TSBDataStorageOperation.dsoWrite);
            }

            Response = this.parseServerResponse();
            // 200 and 201 are both accepted as success of the PUT.
            if(Status != 200 && Status != 201) {
               this.raiseServerError(Status, Response);
            }

            try {
               // A create call stores the new id in the parameters so createObject can acquire the
               // file afterwards; an overwrite reloads the given object from the reply.
               if(Params != null && Params instanceof TElOneDriveCreateParams) {
                  ((TElOneDriveCreateParams)Params).FObjectID = Response.getStringValue("id");
               } else if(Obj != null) {
                  ((TElOneDriveDataStorageObject)Obj).load(Response, true);
                  ((TElOneDriveDataStorageObject)Obj).refresh();
               }
            } finally {
               TElJsonObject[] toFree = new TElJsonObject[]{Response};
               SBUtils.freeAndNil(toFree);
               Response = toFree[0];
            }
         }
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
      }
   }

   /**
    * Always throws; security metadata cannot be stored with this storage.
    */
   @Override
   protected void dsSetSecMetadata(byte[] Metadata, TElCustomDataStorageObject Obj, TObject Params) {
      throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OPERATION, "Invalid operation; this operation must not be executed");
   }

   /**
    * Cancels an open chunked-upload session of ODFile; with no session id nothing is sent.
    */
   protected final void cancelUploadSession(TElOneDriveFile ODFile) {
      if(!SBStrUtils.stringIsEmpty(ODFile.FUploadSessionID)) {
         try {
            ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
            ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().add("X-Http-Method-Override: BITS_POST");
            ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().add("BITS-Packet-Type: Cancel-Session");
            TElStringList customHeaders = ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders();
            String[] dest = new String[1];
            system.fpc_initialize_array_unicodestring(dest, 0);
            dest[0] = "";
            system.fpc_unicodestr_concat(dest, "BITS-Session-Id: ", ODFile.FUploadSessionID);
            customHeaders.add(dest[0]);
            this.FHTTPClient.post(this.getBitsURL(ODFile), SBUtils.emptyArray());
         } finally {
            ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
            ODFile.FUploadSessionID = SBStrUtils.EmptyString;
            ODFile.FUploaded = 0L;
         }

      }
   }

   /**
    * Builds the chunked-upload address for ODFile from the user id, the short form of the parent
    * folder id and the URL-encoded name; a parent that is empty or equal to the root uses the
    * user's root path instead of the folder path.
    */
   protected final String getBitsURL(TElOneDriveFile ODFile) {
      String result = "";
      String UserId = "";
      String FolderID = "";
      String FileName = "";
      FileName = SBEncoding.urlEncode(ODFile.getName());
      FolderID = ((TElOneDriveDataStorageObject)ODFile).getParentID();
      // The buffer is reattached first because getUserId and getRootID may issue requests that
      // need FHttpOutput as output.
      SBStreams.streamClear(this.FHttpOutput);
      this.FHTTPClient.setOutputStream(this.FHttpOutput);
      UserId = this.getUserId();
      // compare_equal gives a non-zero value when the two ids differ, so the folder form is used
      // only for a folder below the root.
      if(!SBStrUtils.stringIsEmpty(FolderID) && system.fpc_unicodestr_compare_equal(FolderID, this.getRootID()) != 0) {
         FolderID = this.getShortFolderID(FolderID);
         Object[] args = new Object[]{UserId, FolderID, FileName};
         result = SBStrUtils.format("https://cid-%s.users.storage.live.com/items/%s/%s", args);
      } else {
         Object[] args = new Object[]{UserId, UserId, FileName};
         result = SBStrUtils.format("https://cid-%s.users.storage.live.com/users/0x%s/LiveFolders/%s", args);
      }

      return result;
   }

   /**
    * Opens an upload session at AUrl with a create-session packet and returns the session id from
    * the reply header; any status but 201 throws.
    */
   protected final String openBitsSession(String AUrl) {
      String result = "";
      int Status = 0;
      ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
      ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().add("X-Http-Method-Override: BITS_POST");
      ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().add("BITS-Packet-Type: Create-Session");
      ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().add("BITS-Supported-Protocols: {7df0354d-249b-430f-820d-3d2a9bef4931}");

      try {
         Status = this.FHTTPClient.post(AUrl, SBUtils.emptyArray());
      } finally {
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
      }

      if(Status == 201) {
         result = this.FHTTPClient.getHeaderByName(this.FHTTPClient.getResponseHeaders(), "BITS-Session-Id");
         return result;
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_FAILED_BITS_SESSION, Status, "Failed to open BITS session");
      }
   }

   /**
    * Closes the upload session for AFile; on 200 it clears the session id and sets the file's id
    * from the resource-id reply header, expanded by getLongFileID; other statuses throw and keep
    * the session id.
    */
   protected final void closeBitsSession(String AUrl, TElOneDriveFile AFile) {
      int Status = 0;
      ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
      ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().add("X-Http-Method-Override: BITS_POST");
      ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().add("BITS-Packet-Type: Close-Session");
      TElStringList customHeaders = ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders();
      String[] dest = new String[1];
      system.fpc_initialize_array_unicodestring(dest, 0);
      dest[0] = "";
      system.fpc_unicodestr_concat(dest, "BITS-Session-Id: ", AFile.FUploadSessionID);
      customHeaders.add(dest[0]);

      try {
         Status = this.FHTTPClient.post(AUrl, SBUtils.emptyArray());
      } finally {
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
      }

      if(Status == 200) {
         AFile.FUploadSessionID = SBStrUtils.EmptyString;
         ((TElOneDriveDataStorageObject)AFile).FID = this.getLongFileID(this.FHTTPClient.getHeaderByName(this.FHTTPClient.getResponseHeaders(), "X-Resource-Id"));
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_FAILED_BITS_SESSION, Status, "Failed to close BITS session");
      }
   }

   /**
    * Renews the token only when an expiry is set and has passed. The old token is released so
    * startAuthorization takes its refresh branch; an empty result means the refresh worked, and a
    * returned login URL means it failed and is turned into an error.
    */
   protected final void checkAccessToken() {
      String Url = "";
      if(!SBUtils.isEmptyDateTime(this.FAccessTokenExpiresAt) && SBUtils.dateTimeAfter(SBUtils.dateTimeUtcNow(), this.FAccessTokenExpiresAt)) {
         // Without a refresh token nothing can renew the access, so the expiry time is reported in
         // the error.
         if(SBStrUtils.stringIsEmpty(this.FRefreshToken)) {
            throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_ACCESS_TOKEN_EXPIRED, "Access token has expired at %s but no required refresh token available to renew it", SBUtils.dateTimeToString(this.FAccessTokenExpiresAt));
         }

         String[] tokenRef = new String[1];
         system.fpc_initialize_array_unicodestring(tokenRef, 0);
         tokenRef[0] = this.FAccessToken;
         SBUtils.releaseString(tokenRef);
         this.FAccessToken = tokenRef[0];
         Url = this.startAuthorization();
         if(!SBStrUtils.stringIsEmpty(Url)) {
            throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_ACCESS_TOKEN_EXPIRED, "Access token has expired at %s but token refreshing process failed", SBUtils.dateTimeToString(this.FAccessTokenExpiresAt));
         }

         String[] urlRef = new String[1];
         system.fpc_initialize_array_unicodestring(urlRef, 0);
         urlRef[0] = Url;
         SBUtils.releaseString(urlRef);
         Url = urlRef[0];
      }

   }

   /**
    * Ensures requests have a client and that reply bodies land in FHttpOutput; an output stream
    * set by another method is left in place, and a missing client throws.
    */
   protected final void checkTransport() {
      if(this.FHTTPClient != null) {
         if(this.FHTTPClient.getOutputStream() == null) {
            if(this.FHttpOutput == null) {
               this.FHttpOutput = new TElMemoryStream();
            }

            this.FHTTPClient.setOutputStream(this.FHttpOutput);
         }

      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_NO_HTTP_CLIENT, "The property TElOneDriveDataStorage.HTTPClient does not point to a transport component");
      }
   }

   /**
    * Sends ToWrite bytes of Stream to ODFile in pieces through an upload session, resuming from
    * ODFile.FUploaded when a session is already open. For ToWrite 10000000 and chunk size 4194304,
    * the ranges are 0-4194303, 4194304-8388607 and 8388608-9999999, then the session is closed.
    */
   protected final void chunkUpload(TElStream Stream, long ToWrite, TElOneDriveFile ODFile, TSBDataStorageProgressFunc func) {
      TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
      ((FpcBaseProcVarType)func).fpcDeepCopy(ProgressFunc);
      String Url = "";
      TElProxyStream Proxy = null;
      int Status = 0;
      long ToUpload = 0L;
      Url = this.getBitsURL(ODFile);
      // A file without a session starts from byte 0 and opens a new one; a file that still has a
      // session continues after the bytes already confirmed.
      if(SBStrUtils.stringIsEmpty(ODFile.FUploadSessionID)) {
         ODFile.FUploaded = 0L;
         ODFile.FUploadSessionID = this.openBitsSession(Url);
      }

      // Progress starts at the bytes already sent, so a resumed upload keeps counting from there.
      this.FProxyProcessed = ODFile.FUploaded;
      this.FProxyTotal = ToWrite;

      while(true) {
         if(ToWrite - ODFile.FUploaded <= this.FChunkedUploadChunkSize) {
            ToUpload = ToWrite - ODFile.FUploaded;
         } else {
            ToUpload = this.FChunkedUploadChunkSize;
         }

         // The token is checked before every chunk because a long upload may outlast it.
         this.checkAccessToken();
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().add("X-Http-Method-Override: BITS_POST");
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().add("BITS-Packet-Type: Fragment");
         TElStringList customHeaders = ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders();
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = "";
         system.fpc_unicodestr_concat(dest, "BITS-Session-Id: ", ODFile.FUploadSessionID);
         customHeaders.add(dest[0]);
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).setContentRangeStart(ODFile.FUploaded);
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).setContentRangeEnd(ToUpload + ODFile.FUploaded - 1L);
         ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).setContentRangeFullSize(ToWrite);
         Proxy = this.createProxyStream(Stream, ODFile.FUploaded, ToUpload, true, ProgressFunc);

         try {
            Status = this.FHTTPClient.post(Url, Proxy, false);
            if(Status != 202 && Status != 200) {
               throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_FAILED_BITS_SESSION, Status, "Failed to upload chunk");
            }

            // The confirmed count advances only after an accepted chunk, so a failed chunk leaves
            // the session ready to resend the same range.
            ODFile.FUploaded += ToUpload;
         } finally {
            ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
            TElProxyStream[] toFree = new TElProxyStream[]{Proxy};
            SBUtils.freeAndNil(toFree);
            Proxy = toFree[0];
         }

         // Once all bytes are confirmed the session is closed, which also updates the file's id.
         if(ODFile.FUploaded >= ToWrite) {
            this.closeBitsSession(Url, ODFile);
            return;
         }
      }
   }

   /**
    * PUTs the whole Stream to Url through a proxy whose reads report progress, and returns the
    * status without parsing; the reply stays in FHttpOutput for the caller, and an empty reply
    * throws.
    */
   protected final int fullUpload(String Url, TElStream Stream, TSBDataStorageProgressFunc func) {
      TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
      ((FpcBaseProcVarType)func).fpcDeepCopy(ProgressFunc);
      int result = 0;
      // The progress total is the stream's full size and the callback is stored for
      // handleProxyAfterRead.
      this.FProxyTotal = SBStreams.streamSize(Stream);
      this.FProxyProcessed = 0L;
      ((FpcBaseProcVarType)ProgressFunc).fpcDeepCopy(this.FProxyProgressFunc);
      TElProxyStream Proxy = new TElProxyStream(Stream);

      try {
         TSBProxyStreamReadWriteEvent handler = new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterRead", new Class[]{TObject.class, long.class});
         Proxy.setOnAfterRead(handler);
         SBStreams.streamClear(this.FHttpOutput);
         this.FHTTPClient.setOutputStream(this.FHttpOutput);
         result = this.FHTTPClient.put(Url, Proxy, false);
      } finally {
         TElProxyStream[] toFree = new TElProxyStream[]{Proxy};
         SBUtils.freeAndNil(toFree);
         Proxy = toFree[0];
      }

      if(SBStreams.streamSize(this.FHttpOutput) != 0L) {
         return result;
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response");
      }
   }

   /**
    * Returns the root folder id, acquiring and releasing the root once when it is not cached;
    * dsAcquireObject fills FRootId as a side effect of that call.
    */
   protected final String getRootID() {
      String result = "";
      TElCustomDataStorageObject Obj = null;
      if(SBStrUtils.stringIsEmpty(this.FRootId)) {
         Obj = this.acquireObject(SBStrUtils.EmptyString);
         this.releaseObject(Obj);
      }

      result = this.FRootId;
      return result;
   }

   /**
    * Returns the text after the last dot, or the id unchanged when no dot is found past the first
    * position; for example "folder.abc.DEF" gives "DEF".
    */
   protected final String getShortFolderID(String AFolderID) {
      String result = "";
      int I = SBStrUtils.stringLastIndexOf(AFolderID, '.');
      if(I < 1) {
         result = AFolderID;
      } else {
         result = SBStrUtils.stringSubstring(AFolderID, I + 1);
      }

      return result;
   }

   /**
    * Expands a resource id into the long file form: the part before the last "!" is lower-cased
    * and placed between "file." and a dot in front of the whole id, so "ABC!12" gives
    * "file.abc.ABC!12"; an id without such a "!" is returned unchanged.
    */
   protected final String getLongFileID(String AFileID) {
      String result = "";
      String Ident = "";
      int I = SBStrUtils.stringLastIndexOf(AFileID, '!');
      if(I < 1) {
         result = AFileID;
      } else {
         Ident = SBStrUtils.stringToLower(SBStrUtils.stringSubstring(AFileID, 1, I - 1));
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = result;
         String[] parts = new String[]{"file.", Ident, ".", AFileID};
         system.fpc_unicodestr_concat_multi(dest, parts);
         result = dest[0];
         String[] identRef = new String[1];
         system.fpc_initialize_array_unicodestring(identRef, 0);
         identRef[0] = Ident;
         SBUtils.releaseString(identRef);
         Ident = identRef[0];
      }

      return result;
   }

   /**
    * Returns the cached user id, fetching the signed-in user once when the cache is empty; the
    * fetched info object is only needed for its side effect on FUserId and is freed at once.
    */
   protected final String getUserId() {
      String result = "";
      TElOneDriveUserInfo UserInfo = null;
      if(SBStrUtils.stringIsEmpty(this.FUserId)) {
         UserInfo = this.getUserInfo();
         TElOneDriveUserInfo[] toFree = new TElOneDriveUserInfo[]{UserInfo};
         SBUtils.freeAndNil(toFree);
         UserInfo = toFree[0];
      }

      result = this.FUserId;
      return result;
   }

   /**
    * Reads the whole reply from FHttpOutput, empties the buffer, and parses it as JSON; the caller
    * owns the returned object. An empty buffer, a parse error or a JSON value that is not an
    * object all throw.
    */
   protected final TElJsonObject parseServerResponse() {
      byte[] Buffer = new byte[0];
      TElJsonObject result = null;
      TElJsonEntity Entity = null;
      if(SBStreams.streamSize(this.FHttpOutput) != 0L) {
         Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(int)SBStreams.streamSize(this.FHttpOutput)], false, true);

         try {
            ((TElStream)this.FHttpOutput).setPosition(0L);
            TElMemoryStream stream = this.FHttpOutput;
            byte[][] bufferRef = new byte[1][];
            system.fpc_initialize_array_dynarr(bufferRef, 0);
            bufferRef[0] = Buffer;
            SBStreams.streamRead(stream, bufferRef, 0, Buffer != null ? Buffer.length : 0);
            Buffer = bufferRef[0];
            // Emptying the buffer right after reading keeps the next request from seeing this
            // reply.
            SBStreams.streamClear(this.FHttpOutput);

            try {
               Entity = TElJsonEntity.read(TElJsonEntity.class, Buffer);
            } catch (Exception e) {
               // When the default handler returns false, the parse error is wrapped as an invalid
               // response carrying the parser's message; otherwise the original exception moves
               // on.
               if(!SBUtils.defaultExceptionHandler(e)) {
                  String[] dest = new String[1];
                  system.fpc_initialize_array_unicodestring(dest, 0);
                  dest[0] = "";
                  system.fpc_unicodestr_concat(dest, "Invalid server response\r\n", e.getMessage());
                  throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, dest[0]);
               }

               throw e;
            }
         } finally {
            byte[][] bufferRef = new byte[1][];
            system.fpc_initialize_array_dynarr(bufferRef, 0);
            bufferRef[0] = Buffer;
            SBUtils.releaseArray(bufferRef);
            Buffer = bufferRef[0];
         }

         // A reply that parses to an array or plain value is freed before the error is thrown.
         if(Entity != null && Entity instanceof TElJsonObject) {
            result = (TElJsonObject)Entity;
            return result;
         } else {
            TElJsonEntity[] toFree = new TElJsonEntity[]{Entity};
            SBUtils.freeAndNil(toFree);
            Entity = toFree[0];
            throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response");
         }
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Empty server response");
      }
   }

   /**
    * Always throws: a server error built from the reply's "error" object, or an invalid-response
    * error when the reply is null or has no such object. Response is freed on the way out, so
    * callers must not touch it afterwards.
    */
   protected final void raiseServerError(int ResponseCode, TElJsonObject Response) {
      TElJsonEntity Entity = null;
      if(Response != null) {
         try {
            Entity = Response.getValueIfExists("error");
            if(Entity == null || !(Entity instanceof TElJsonObject)) {
               throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response");
            }

            throw new EElOneDriveServerError(SBDataStorage.SB_CLOUD_ERROR_SERVER_REPORTED_ERROR, ResponseCode, (TElJsonObject)Entity);
         } finally {
            TElJsonObject[] toFree = new TElJsonObject[]{Response};
            SBUtils.freeAndNil(toFree);
            Response = toFree[0];
         }
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response");
      }
   }

   /**
    * Calls the callback with the operation and byte counts when one is set; the callback may set
    * Cancel, which starts false and turns into an interrupted-by-user error.
    */
   protected final void reportProgress(TSBDataStorageProgressFunc func, TSBDataStorageOperation Operation, long Total, long Current) {
      TSBBoolean Cancel = new TSBBoolean();
      TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
      ((FpcBaseProcVarType)func).fpcDeepCopy(ProgressFunc);
      if(ProgressFunc.method.code != null) {
         TSBBoolean.assign(false).fpcDeepCopy(Cancel);
         ProgressFunc.invoke(Operation, Total, Current, null, Cancel);
         if(TSBBoolean.assign(Cancel)) {
            throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INTERRUPTED_BY_USER, "Operation interrupted by user");
         }
      }

   }

   /**
    * Detaches and frees the buffer tied to the old client before switching; checkTransport creates
    * a new buffer for the new client on the next request.
    */
   public final void setHTTPClient(TElHTTPSClient Value) {
      if(this.FHTTPClient != null) {
         if(this.FHTTPClient.getOutputStream() == this.FHttpOutput) {
            this.FHTTPClient.setOutputStream((TElStream)null);
         }

         TElMemoryStream[] toFree = new TElMemoryStream[]{this.FHttpOutput};
         SBUtils.freeAndNil(toFree);
         this.FHttpOutput = toFree[0];
      }

      this.FHTTPClient = Value;
      if(this.FHTTPClient == null) {
      }

   }

   /**
    * Adds a typed object for each entry of the reply's "data" array to List. Entries that are not
    * objects or have an unknown type are skipped, and a missing array adds nothing.
    */
   protected final void buildDataObjectList(TElJsonObject Content, TElDataStorageObjectList List) {
      TElJsonObject Obj = null;
      TElOneDriveDataStorageObject DataObj = null;
      TElJsonArray Arr = Content.getArrayIfExists("data");
      if(Arr != null) {
         int Last = Arr.getLength() - 1;

         for(int I = 0; I <= Last; I++) {
            Obj = Arr.getObjectIfExists(I);
            if(Obj != null) {
               DataObj = this.createDataObject(Obj);
               if(DataObj != null) {
                  try {
                     DataObj.load(Obj, false);
                  } catch (Exception e) {
                     // An entry that fails to load is freed and skipped when the default handler
                     // returns false; otherwise the error ends the whole listing.
                     if(!SBUtils.defaultExceptionHandler(e)) {
                        TElOneDriveDataStorageObject[] toFree = new TElOneDriveDataStorageObject[]{DataObj};
                        SBUtils.freeAndNil(toFree);
                        DataObj = toFree[0];
                        continue;
                     }

                     throw e;
                  }

                  DataObj.addToList(List);
               }
            }
         }
      }
   }

   /**
    * Picks the object class from the "type" string: folder, album, file, notebook, audio, photo or
    * video. A missing or other type returns null, which every caller treats as "skip" or "no
    * object".
    */
   protected final TElOneDriveDataStorageObject createDataObject(TElJsonObject Json) {
      String S = "";
      TElOneDriveDataStorageObject result = null;
      result = null;
      S = Json.getStringValue("type", SBStrUtils.EmptyString);
      if(!SBStrUtils.stringIsEmpty(S)) {
         if(SBStrUtils.stringEquals(S, "folder")) {
            result = new TElOneDriveFolder(this);
         } else if(SBStrUtils.stringEquals(S, "album")) {
            result = new TElOneDriveAlbum(this);
         } else if(SBStrUtils.stringEquals(S, "file")) {
            result = new TElOneDriveFile(this);
         } else if(SBStrUtils.stringEquals(S, "notebook")) {
            result = new TElOneDriveNotebook(this);
         } else if(SBStrUtils.stringEquals(S, "audio")) {
            result = new TElOneDriveAudio(this);
         } else if(SBStrUtils.stringEquals(S, "photo")) {
            result = new TElOneDrivePhoto(this);
         } else if(SBStrUtils.stringEquals(S, "video")) {
            result = new TElOneDriveVideo(this);
         }
      }

      return result;
   }

   /**
    * Wraps BaseStream in a proxy limited to TotalBytes from StartOffset and hooks the progress
    * handler: downloads count bytes written into the target, uploads count bytes read for sending.
    * The callback copy goes to FProxyProgressFunc for those handlers.
    */
   protected final TElProxyStream createProxyStream(TElStream BaseStream, long StartOffset, long TotalBytes, boolean UploadMode, TSBDataStorageProgressFunc func) {
      TSBDataStorageProgressFunc ProgressFunc = new TSBDataStorageProgressFunc();
      ((FpcBaseProcVarType)func).fpcDeepCopy(ProgressFunc);
      TElProxyStream result = new TElProxyStream(BaseStream, StartOffset, TotalBytes, true);
      TSBProxyStreamReadWriteEvent handler;
      if(!UploadMode) {
         handler = new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterWrite", new Class[]{TObject.class, long.class});
         result.setOnAfterWrite(handler);
      } else {
         handler = new TSBProxyStreamReadWriteEvent(this, "handleProxyAfterRead", new Class[]{TObject.class, long.class});
         result.setOnAfterRead(handler);
      }

      ((FpcBaseProcVarType)ProgressFunc).fpcDeepCopy(this.FProxyProgressFunc);
      return result;
   }

   /**
    * Progress is reported after Count is added. Example: three reads of 100 bytes with a total of
    * 300 report 100, 200 and 300.
    */
   protected final void handleProxyAfterRead(TObject Sender, long Count) {
      this.FProxyProcessed += Count;
      this.reportProgress(this.FProxyProgressFunc, TSBDataStorageOperation.dsoWrite, this.FProxyTotal, this.FProxyProcessed);
   }

   /**
    * Counts downloaded bytes. When the total is -1, the first write takes the reply's content
    * length and reports 0 first; with a content length of 500 and writes of 200 and 300, the
    * reports are 0, 200 and 500 of 500.
    */
   protected final void handleProxyAfterWrite(TObject Sender, long Count) {
      if(this.FProxyTotal == -1L) {
         this.FProxyTotal = this.FHTTPClient.getContentLength();
         if(this.FProxyProcessed == 0L) {
            this.reportProgress(this.FProxyProgressFunc, TSBDataStorageOperation.dsoRead, this.FProxyTotal, 0L);
         }
      }

      this.FProxyProcessed += Count;
      this.reportProgress(this.FProxyProgressFunc, TSBDataStorageOperation.dsoRead, this.FProxyTotal, this.FProxyProcessed);
   }

   /**
    * Uses the object's id; see the string overload.
    */
   protected final void setObjectProperties(TElOneDriveDataStorageObject Obj, TElJsonObject Properties) {
      this.setObjectProperties(Obj.getID(), Properties);
   }

   /**
    * PUTs Properties as JSON to the object's address and, on 200, replaces Properties with the
    * server's full reply so the caller can reload the object from it. A missing or non-object
    * reply, or another status, throws.
    */
   protected final void setObjectProperties(String ObjectID, TElJsonObject Properties) {
      byte[] Buffer = new byte[0];
      int Status = 0;
      TElJsonEntity Response = null;
      this.checkTransport();
      this.checkAccessToken();
      Buffer = new byte[0];
      byte[][] bufferRef = new byte[1][];
      system.fpc_initialize_array_dynarr(bufferRef, 0);
      bufferRef[0] = Buffer;
      ((TElJsonEntity)Properties).write(bufferRef, 0);
      Buffer = bufferRef[0];

      try {
         SBStreams.streamClear(this.FHttpOutput);
         this.FHTTPClient.setOutputStream(this.FHttpOutput);
         // The operation is closed only after a successful PUT returns, before the reply is
         // checked.
         this.dsStartOperation(TSBDataStorageOperation.dsoWriteInfo);
         TElHTTPSClient client = this.FHTTPClient;
         String[] dest = new String[1];
         system.fpc_initialize_array_unicodestring(dest, 0);
         dest[0] = "";
         system.fpc_unicodestr_concat(dest, "https://apis.live.net/v5.0/", ObjectID);
         Status = client.put(dest[0], Buffer);
         this.dsFinishOperation(TSBDataStorageOperation.dsoWriteInfo);
      } finally {
         byte[][] releaseRef = new byte[1][];
         system.fpc_initialize_array_dynarr(releaseRef, 0);
         releaseRef[0] = Buffer;
         SBUtils.releaseArray(releaseRef);
         Buffer = releaseRef[0];
      }

      // The reply body is read and parsed here, not through parseServerResponse, with the same
      // empty, parse and non-object checks.
      if(SBStreams.streamSize(this.FHttpOutput) != 0L) {
         Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(int)SBStreams.streamSize(this.FHttpOutput)], false, true);
         ((TElStream)this.FHttpOutput).setPosition(0L);
         TElMemoryStream stream = this.FHttpOutput;
         byte[][] readRef = new byte[1][];
         system.fpc_initialize_array_dynarr(readRef, 0);
         readRef[0] = Buffer;
         SBStreams.streamRead(stream, readRef, 0, Buffer != null ? Buffer.length : 0);
         Buffer = readRef[0];
         SBStreams.streamClear(this.FHttpOutput);

         try {
            Response = TElJsonEntity.read(TElJsonEntity.class, Buffer);
            byte[][] releaseRef = new byte[1][];
            system.fpc_initialize_array_dynarr(releaseRef, 0);
            releaseRef[0] = Buffer;
            SBUtils.releaseArray(releaseRef);
            Buffer = releaseRef[0];
         } catch (Exception e) {
            if(!SBUtils.defaultExceptionHandler(e)) {
               byte[][] releaseRef = new byte[1][];
               system.fpc_initialize_array_dynarr(releaseRef, 0);
               releaseRef[0] = Buffer;
               SBUtils.releaseArray(releaseRef);
               Buffer = releaseRef[0];
               throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response");
            }

            throw e;
         }

         if(!(Response instanceof TElJsonObject)) {
            TElJsonEntity[] toFree = new TElJsonEntity[]{Response};
            SBUtils.freeAndNil(toFree);
            Response = toFree[0];
            throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response");
         } else {
            if(Status != 200) {
               this.raiseServerError(Status, (TElJsonObject)Response);
            }

            try {
               // Assign copies the reply into the caller's object, so the reply itself can be
               // freed right after.
               Properties.assign(Response);
            } finally {
               TElJsonEntity[] toFree = new TElJsonEntity[]{Response};
               SBUtils.freeAndNil(toFree);
               Response = toFree[0];
            }

         }
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response");
      }
   }

   /**
    * Sets defaults: no client or buffer, empty credentials and locale, and chunked uploads for
    * overwrites above 157286400 bytes in chunks of 4194304 bytes.
    */
   public TElOneDriveDataStorage() {
      this.FAccessToken = SBStrUtils.EmptyString;
      this.FClientID = SBStrUtils.EmptyString;
      this.FClientSecret = SBStrUtils.EmptyString;
      this.FEmbeddedMetadataMode = true;
      this.FHTTPClient = null;
      this.FHttpOutput = null;
      this.FLocale = SBStrUtils.EmptyString;
      this.FOAuth = null;
      this.FReadOnly = false;
      this.FRedirectURL = SBStrUtils.EmptyString;
      this.FRefreshToken = SBStrUtils.EmptyString;
      this.FChunkedUploadThreshold = 157286400L;
      this.FChunkedUploadChunkSize = 4194304L;
      this.FUserId = SBStrUtils.EmptyString;
   }

   /**
    * closeSession runs first so the connection is closed and the OAuth client and buffer are freed
    * while the client is still set; the credential strings are released next, and the base class
    * is destroyed last.
    */
   @Override
   public void Destroy() {
      this.closeSession();
      if(this.FHTTPClient != null) {
         this.FHTTPClient.setOutputStream((TElStream)null);
      }

      TElMemoryStream[] outputRef = new TElMemoryStream[]{this.FHttpOutput};
      SBUtils.freeAndNil(outputRef);
      this.FHttpOutput = outputRef[0];
      TElOAuth2Client[] oauthRef = new TElOAuth2Client[]{this.FOAuth};
      SBUtils.freeAndNil(oauthRef);
      this.FOAuth = oauthRef[0];
      String[] accessTokenRef = new String[1];
      system.fpc_initialize_array_unicodestring(accessTokenRef, 0);
      accessTokenRef[0] = this.FAccessToken;
      SBUtils.releaseString(accessTokenRef);
      this.FAccessToken = accessTokenRef[0];
      String[] clientIdRef = new String[1];
      system.fpc_initialize_array_unicodestring(clientIdRef, 0);
      clientIdRef[0] = this.FClientID;
      SBUtils.releaseString(clientIdRef);
      this.FClientID = clientIdRef[0];
      String[] clientSecretRef = new String[1];
      system.fpc_initialize_array_unicodestring(clientSecretRef, 0);
      clientSecretRef[0] = this.FClientSecret;
      SBUtils.releaseString(clientSecretRef);
      this.FClientSecret = clientSecretRef[0];
      String[] localeRef = new String[1];
      system.fpc_initialize_array_unicodestring(localeRef, 0);
      localeRef[0] = this.FLocale;
      SBUtils.releaseString(localeRef);
      this.FLocale = localeRef[0];
      String[] redirectRef = new String[1];
      system.fpc_initialize_array_unicodestring(redirectRef, 0);
      redirectRef[0] = this.FRedirectURL;
      SBUtils.releaseString(redirectRef);
      this.FRedirectURL = redirectRef[0];
      String[] refreshTokenRef = new String[1];
      system.fpc_initialize_array_unicodestring(refreshTokenRef, 0);
      refreshTokenRef[0] = this.FRefreshToken;
      SBUtils.releaseString(refreshTokenRef);
      this.FRefreshToken = refreshTokenRef[0];
      String[] userIdRef = new String[1];
      system.fpc_initialize_array_unicodestring(userIdRef, 0);
      userIdRef[0] = this.FUserId;
      SBUtils.releaseString(userIdRef);
      this.FUserId = userIdRef[0];
      super.Destroy();
   }

   /**
    * Returns an empty string when a usable token exists or was just renewed from the refresh
    * token; otherwise returns a login URL that the user must open, after which
    * completeAuthorization takes the code.
    */
   public final String startAuthorization() {
      String result = "";
      byte[] Buffer = new byte[0];
      result = SBStrUtils.EmptyString;
      // Any half-finished earlier authorization is discarded, so only the latest call's OAuth
      // client is live.
      TElOAuth2Client[] oauthRef = new TElOAuth2Client[]{this.FOAuth};
      SBUtils.freeAndNil(oauthRef);
      this.FOAuth = oauthRef[0];
      // With a token already held nothing else runs, and the empty result tells checkAccessToken
      // or the caller that no login is needed.
      if(SBStrUtils.stringIsEmpty(this.FAccessToken)) {
         this.closeSession();
         this.checkTransport();
         // The client is reset to plain requests so the token request is not sent with an old
         // bearer token.
         this.FHTTPClient.setUseCompression(false);
         this.FHTTPClient.setUseOAuth2(false);
         ((TElHTTPCustomRequestParams)this.FHTTPClient.getRequestParameters()).setPassword(SBStrUtils.EmptyString);
         this.FHTTPClient.setMaxRedirections(3);
         this.FHTTPClient.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
         this.FHTTPClient.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
         this.FOAuth = new TElOAuth2Client();
         this.FOAuth.setAuthURL("https://login.live.com/oauth20_authorize.srf");
         this.FOAuth.setClientID(this.FClientID);
         this.FOAuth.setClientSecret(this.FClientSecret);
         this.FOAuth.setGrantType(TSBOAuth2GrantType.oauthAuthorizationCode);
         if(!SBStrUtils.stringIsEmpty(this.FRedirectURL)) {
            this.FOAuth.setRedirectURL(this.FRedirectURL);
         } else {
            this.FOAuth.setRedirectURL("https://login.live.com/oauth20_desktop.srf");
         }

         // For the desktop and out-of-band redirect addresses the client secret is dropped, so
         // public-client apps sign in without one.
         if(SBStrUtils.stringEquals(this.FOAuth.getRedirectURL(), "https://login.live.com/oauth20_desktop.srf", true) || SBStrUtils.stringEquals(this.FOAuth.getRedirectURL(), "urn:ietf:wg:oauth:2.0:oob", true)) {
            this.FOAuth.setClientSecret(SBStrUtils.EmptyString);
         }

         // Read-only mode asks for a scope without update rights; both scopes include offline
         // access so that a refresh token is issued.
         if(!this.FReadOnly) {
            this.FOAuth.setScope("wl.offline_access wl.skydrive_update wl.contacts_skydrive wl.contacts_photos");
         } else {
            this.FOAuth.setScope("wl.offline_access wl.skydrive wl.contacts_skydrive wl.contacts_photos");
         }

         this.FOAuth.setTokenURL("https://login.live.com/oauth20_token.srf");
         this.FOAuth.setUseURLParams(false);
         if(!SBStrUtils.stringIsEmpty(this.FRefreshToken)) {
            this.FOAuth.setRefreshToken(this.FRefreshToken);
            TElOAuth2Request Request = this.FOAuth.refresh();
            boolean Refreshed;

            try {
               ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().assign(Request.getHeader());
               SBStreams.streamClear(this.FHttpOutput);

               try {
                  this.FHTTPClient.post(Request.getURL(), Request.getBody());
               } finally {
                  ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
               }

               // The buffer takes the reply's full size, which may be 0, in which case an empty
               // array goes to process.
               Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(int)SBStreams.streamSize(this.FHttpOutput)], false, true);
               if((Buffer != null ? Buffer.length : 0) > 0) {
                  ((TElStream)this.FHttpOutput).setPosition(0L);
                  TElMemoryStream stream = this.FHttpOutput;
                  byte[][] bufferRef = new byte[1][];
                  system.fpc_initialize_array_dynarr(bufferRef, 0);
                  bufferRef[0] = Buffer;
                  SBStreams.streamRead(stream, bufferRef, 0, Buffer != null ? Buffer.length : 0);
                  Buffer = bufferRef[0];
                  SBStreams.streamClear(this.FHttpOutput);
               }

               try {
                  TElOAuth2Request[] requestRef = new TElOAuth2Request[]{Request};
                  SBUtils.freeAndNil(requestRef);
                  Request = requestRef[0];
                  Request = this.FOAuth.process(this.FHTTPClient.getResponseHeaders(), Buffer);
                  // A null request from process is treated as completion: the new token and expiry
                  // are stored, a new refresh token replaces the old one only when one was
                  // returned, and later requests use the token.
                  if(Request == null) {
                     this.FAccessToken = this.FOAuth.getAccessToken();
                     this.FAccessTokenExpiresAt = this.FOAuth.getExpiresAt();
                     if(!SBStrUtils.stringIsEmpty(this.FOAuth.getRefreshToken())) {
                        this.FRefreshToken = this.FOAuth.getRefreshToken();
                     }

                     ((TElHTTPCustomRequestParams)this.FHTTPClient.getRequestParameters()).setPassword(this.FAccessToken);
                     this.FHTTPClient.setUseOAuth2(true);
                     ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
                     TElOAuth2Client[] clientRef = new TElOAuth2Client[]{this.FOAuth};
                     SBUtils.freeAndNil(clientRef);
                     this.FOAuth = clientRef[0];
                     Refreshed = true;
                  } else {
                     Refreshed = false;
                  }
               } catch (EElOAuth2ServerError e) {
                  if(system.fpc_unicodestr_compare_equal(e.getError(), "invalid_grant") != 0) {
                     throw e;
                  }

                  // The refresh token was rejected; fall back to a new authorization.
                  String[] refreshTokenRef = new String[1];
                  system.fpc_initialize_array_unicodestring(refreshTokenRef, 0);
                  refreshTokenRef[0] = this.FRefreshToken;
                  SBUtils.releaseString(refreshTokenRef);
                  this.FRefreshToken = refreshTokenRef[0];
                  Refreshed = false;
               }
            } finally {
               TElOAuth2Request[] requestRef = new TElOAuth2Request[]{Request};
               SBUtils.freeAndNil(requestRef);
               Request = requestRef[0];
            }

            // Only a completed refresh ends here with an empty result; any other outcome continues
            // to a fresh login URL.
            if(Refreshed) {
               return result;
            }
         }

         // The returned request's URL is the login address the user must visit.
         TElOAuth2Request Request = this.FOAuth.start();

         try {
            result = Request.getURL();
         } finally {
            TElOAuth2Request[] requestRef = new TElOAuth2Request[]{Request};
            SBUtils.freeAndNil(requestRef);
            Request = requestRef[0];
         }
      }

      return result;
   }

   /**
    * Finishes the login begun by startAuthorization. The code is wrapped as a request line such as
    * "GET /?code=abc HTTP/1.1" and handed to the OAuth client, which yields the token request;
    * that request is sent and its reply processed, and a non-null result means failure.
    */
   public final void completeAuthorization(String AuthorizationCode) {
      byte[] Buffer = new byte[0];
      TElStringList Header = null;
      if(this.FOAuth != null) {
         if(!SBStrUtils.stringIsEmpty(AuthorizationCode)) {
            TElOAuth2Request Request = new TElOAuth2Request();

            try {
               Header = new TElStringList();

               try {
                  String[] dest = new String[1];
                  system.fpc_initialize_array_unicodestring(dest, 0);
                  dest[0] = "";
                  String[] parts = new String[]{"GET /?code=", SBEncoding.urlEncode(AuthorizationCode), " HTTP/1.1"};
                  system.fpc_unicodestr_concat_multi(dest, parts);
                  Header.add(dest[0]);
                  TElOAuth2Request[] requestRef = new TElOAuth2Request[]{Request};
                  SBUtils.freeAndNil(requestRef);
                  Request = requestRef[0];
                  Request = this.FOAuth.process(Header, SBUtils.emptyArray());
               } finally {
                  TElStringList[] headerRef = new TElStringList[]{Header};
                  SBUtils.freeAndNil(headerRef);
                  Header = headerRef[0];
               }

               ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().assign(Request.getHeader());
               SBStreams.streamClear(this.FHttpOutput);

               try {
                  this.FHTTPClient.post(Request.getURL(), Request.getBody());
               } finally {
                  ((TElHTTPParams)this.FHTTPClient.getRequestParameters()).getCustomHeaders().clear();
               }

               Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(int)SBStreams.streamSize(this.FHttpOutput)], false, true);
               if((Buffer != null ? Buffer.length : 0) > 0) {
                  ((TElStream)this.FHttpOutput).setPosition(0L);
                  TElMemoryStream stream = this.FHttpOutput;
                  byte[][] bufferRef = new byte[1][];
                  system.fpc_initialize_array_dynarr(bufferRef, 0);
                  bufferRef[0] = Buffer;
                  SBStreams.streamRead(stream, bufferRef, 0, Buffer != null ? Buffer.length : 0);
                  Buffer = bufferRef[0];
                  SBStreams.streamClear(this.FHttpOutput);
               }

               TElOAuth2Request[] requestRef = new TElOAuth2Request[]{Request};
               SBUtils.freeAndNil(requestRef);
               Request = requestRef[0];
               Request = this.FOAuth.process(this.FHTTPClient.getResponseHeaders(), Buffer);
               if(Request != null) {
                  throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_AUTH_FAILED, "Authorization failed");
               }

               byte[][] releaseRef = new byte[1][];
               system.fpc_initialize_array_dynarr(releaseRef, 0);
               releaseRef[0] = Buffer;
               SBUtils.releaseArray(releaseRef);
               Buffer = releaseRef[0];
            } finally {
               TElOAuth2Request[] requestRef = new TElOAuth2Request[]{Request};
               SBUtils.freeAndNil(requestRef);
               Request = requestRef[0];
            }

            // Unlike the refresh path, the refresh token is replaced by whatever the server
            // returned, even an empty value.
            this.FAccessToken = this.FOAuth.getAccessToken();
            this.FAccessTokenExpiresAt = this.FOAuth.getExpiresAt();
            this.FRefreshToken = this.FOAuth.getRefreshToken();
            ((TElHTTPCustomRequestParams)this.FHTTPClient.getRequestParameters()).setPassword(this.FAccessToken);
            this.FHTTPClient.setUseOAuth2(true);
            TElOAuth2Client[] clientRef = new TElOAuth2Client[]{this.FOAuth};
            SBUtils.freeAndNil(clientRef);
            // The OAuth client is freed after success, so a second completeAuthorization call
            // fails until startAuthorization runs again.
            this.FOAuth = clientRef[0];
         } else {
            // An empty code fails before any request is sent.
            throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_AUTH_CODE, "Authorization code could not be empty");
         }
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_AUTH_NOT_STARTED, "Authorization not started; call StartAuthorization() method first");
      }
   }

   /**
    * Closes the connection and discards the OAuth client, buffer, token, expiry and cached root
    * and user ids. Client id, secret and refresh token are kept, so the next startAuthorization
    * can renew access without a login.
    */
   public final void closeSession() {
      if(this.FHTTPClient != null) {
         this.FHTTPClient.setOutputStream((TElStream)null);
         ((TElCustomSimpleSSLClient)this.FHTTPClient).close(false);
      }

      TElOAuth2Client[] oauthRef = new TElOAuth2Client[]{this.FOAuth};
      SBUtils.freeAndNil(oauthRef);
      this.FOAuth = oauthRef[0];
      TElMemoryStream[] outputRef = new TElMemoryStream[]{this.FHttpOutput};
      SBUtils.freeAndNil(outputRef);
      this.FHttpOutput = outputRef[0];
      this.FAccessToken = SBStrUtils.EmptyString;
      this.FAccessTokenExpiresAt = SBUtils.emptyDateTime();
      this.FRootId = SBStrUtils.EmptyString;
      this.FUserId = SBStrUtils.EmptyString;
   }

   /**
    * Acquires an object by id, or the root when the id is empty, using the storage's locale; the
    * temporary parameters are freed afterwards.
    */
   public final TElOneDriveDataStorageObject acquireObject(String ObjectID) {
      TElOneDriveDataStorageObject result = null;
      TElOneDriveOperationParams Params = new TElOneDriveOperationParams(ObjectID, this.FLocale);

      try {
         result = (TElOneDriveDataStorageObject)this.dsAcquireObject(Params);
      } finally {
         TElOneDriveOperationParams[] toFree = new TElOneDriveOperationParams[]{Params};
         SBUtils.freeAndNil(toFree);
         Params = toFree[0];
      }

      return result;
   }

   /**
    * Copies Obj into Destination through the base class's copy path, which ends in
    * dsRawCopyObject; both arguments are required.
    */
   public final TElOneDriveDataStorageObject copyObject(TElOneDriveDataStorageObject Obj, TElOneDriveFolder Destination) {
      TElOneDriveDataStorageObject result = null;
      TElCustomDataStorageSecurityHandler FakeOldHandler = null;
      if(Obj != null && Destination != null) {
         TElOneDriveCopyParams Params = new TElOneDriveCopyParams(Obj.getID(), ((TElOneDriveDataStorageObject)Destination).getID(), this.FLocale, Obj instanceof TElOneDriveFolder, false);

         try {
            FakeOldHandler = null;
            TElCustomDataStorageSecurityHandler[] handlerRef = new TElCustomDataStorageSecurityHandler[]{FakeOldHandler};
            TElCustomDataStorageObject copied = this.dsCopyObject(Obj, Params, handlerRef, null);
            FakeOldHandler = handlerRef[0];
            result = (TElOneDriveDataStorageObject)copied;
         } finally {
            TElOneDriveCopyParams[] toFree = new TElOneDriveCopyParams[]{Params};
            SBUtils.freeAndNil(toFree);
            Params = toFree[0];
         }

         return result;
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
      }
   }

   /**
    * Creates a folder named Name under Parent, or under the root when Parent is null, and returns
    * it loaded from the server's reply; an empty name throws.
    */
   public final TElOneDriveFolder createFolder(TElOneDriveFolder Parent, String Name, String Description) {
      TElOneDriveFolder result = null;
      TElJsonObject Response = null;
      if(!SBStrUtils.stringIsEmpty(Name)) {
         if(Parent != null) {
            Response = this.folderCreate(((TElOneDriveDataStorageObject)Parent).getID(), Name, Description);
         } else {
            Response = this.folderCreate(SBStrUtils.EmptyString, Name, Description);
         }

         try {
            result = new TElOneDriveFolder(this);

            try {
               result.load(Response, false);
            } catch (Throwable e) {
               TElOneDriveFolder[] toFree = new TElOneDriveFolder[]{result};
               SBUtils.freeAndNil(toFree);
               result = toFree[0];
               throw e;
            }
         } finally {
            TElJsonObject[] toFree = new TElJsonObject[]{Response};
            SBUtils.freeAndNil(toFree);
            Response = toFree[0];
         }

         return result;
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
      }
   }

   public final TElOneDriveFile createObject(TElOneDriveFolder Parent, String Name, boolean OverwriteIfExists) {
      TElOneDriveFile result = this.createObject(Parent, Name, OverwriteIfExists, null);
      return result;
   }

   /**
    * Creates a file by uploading an empty stream with create parameters, then acquires the new
    * file by the id that dsRawWriteObject stored in those parameters; an empty name throws.
    */
   public final TElOneDriveFile createObject(TElOneDriveFolder Parent, String Name, boolean OverwriteIfExists, TElCustomDataStorageSecurityHandler Handler) {
      TElOneDriveFile result = null;
      TElOneDriveCreateParams Params = null;
      result = null;
      if(!SBStrUtils.stringIsEmpty(Name)) {
         if(Parent != null) {
            Params = new TElOneDriveCreateParams(((TElOneDriveDataStorageObject)Parent).getID(), Name, this.FLocale, OverwriteIfExists, false);
         } else {
            Params = new TElOneDriveCreateParams(SBStrUtils.EmptyString, Name, this.FLocale, OverwriteIfExists, false);
         }

         TElMemoryStream Empty = new TElMemoryStream();

         try {
            if(!this.getPassthroughMode() && Handler != null) {
            }

            // result is still null here, so dsRawWriteObject takes its create path from the
            // parameters rather than from an object.
            this.dsWriteObject(Empty, 0L, result, Params, Handler);
            result = (TElOneDriveFile)this.acquireObject(((TElOneDriveOperationParams)Params).getObjectID());
         } finally {
            TElMemoryStream[] streamRef = new TElMemoryStream[]{Empty};
            SBUtils.freeAndNil(streamRef);
            Empty = streamRef[0];
            TElOneDriveCreateParams[] paramsRef = new TElOneDriveCreateParams[]{Params};
            SBUtils.freeAndNil(paramsRef);
            Params = paramsRef[0];
         }

         return result;
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
      }
   }

   /**
    * Sets Total from the reply's "quota" and Free from its "available"; either stays 0 when the
    * key is missing or not a number.
    */
   public final void getQuota(long[] Total, long[] Free) {
      Total[0] = 0L;
      Free[0] = 0L;
      TElJsonObject Response = null;
      TElJsonEntity Entity = null;
      TElJsonObject[] responseRef = new TElJsonObject[1];
      int Status = this.performGet("https://apis.live.net/v5.0/me/skydrive/quota", false, responseRef);
      Response = responseRef[0];
      // A failed status or missing reply throws before either value is read.
      if(Status != 200 || Response == null) {
         this.raiseServerError(Status, Response);
      }

      Total[0] = 0L;
      Free[0] = 0L;

      try {
         Entity = Response.getValueIfExists("quota");
         if(Entity != null && ((TElJsonValue)Entity).getIsNumber()) {
            Total[0] = ((TElJsonValue)Entity).getAsInteger();
         }

         Entity = Response.getValueIfExists("available");
         if(Entity != null && ((TElJsonValue)Entity).getIsNumber()) {
            Free[0] = ((TElJsonValue)Entity).getAsInteger();
         }
      } finally {
         TElJsonObject[] toFree = new TElJsonObject[]{Response};
         SBUtils.freeAndNil(toFree);
         Response = toFree[0];
      }

   }

   /**
    * Returns the signed-in user's info, which the caller owns, and caches that user's id for
    * getBitsURL.
    */
   public final TElOneDriveUserInfo getUserInfo() {
      TElOneDriveUserInfo result = this.getUserInfo(SBStrUtils.EmptyString);
      this.FUserId = result.getID();
      return result;
   }

   /**
    * Fetches the user named by UserID, or the signed-in user when it is empty; if loading fails
    * both the info object and the reply are freed before the error moves on.
    */
   public final TElOneDriveUserInfo getUserInfo(String UserID) {
      TElOneDriveUserInfo result = null;
      TElJsonObject Response = this.userGet(UserID, null);
      result = new TElOneDriveUserInfo(this);

      try {
         result.load(Response);
         TElJsonObject[] toFree = new TElJsonObject[]{Response};
         SBUtils.freeAndNil(toFree);
         Response = toFree[0];
      } catch (Throwable e) {
         TElOneDriveUserInfo[] resultRef = new TElOneDriveUserInfo[]{result};
         SBUtils.freeAndNil(resultRef);
         result = resultRef[0];
         TElJsonObject[] toFree = new TElJsonObject[]{Response};
         SBUtils.freeAndNil(toFree);
         Response = toFree[0];
         throw e;
      }

      return result;
   }

   /**
    * Lists the contents of Dir by id, using FListLimit as page size; a null Dir falls back to the
    * one-argument list overload.
    */
   public final void list(TElOneDriveFolder Dir, TElDataStorageObjectList Objects) {
      TElOneDriveListParams Params = null;
      if(Dir != null) {
         Params = new TElOneDriveListParams(((TElOneDriveDataStorageObject)Dir).getID(), TSBOneDriveListWhere.sdlwID, SBStrUtils.EmptyString, 0, 0, SBStrUtils.EmptyString, SBStrUtils.EmptyString, this.FLocale);

         try {
            this.dsList(Params, Objects);
         } finally {
            TElOneDriveListParams[] toFree = new TElOneDriveListParams[]{Params};
            SBUtils.freeAndNil(toFree);
            Params = toFree[0];
         }

      } else {
         this.list(Objects);
      }
   }

   /**
    * Lists by a name placed under the root path rather than by object id.
    */
   public final void listFriendly(String FriendlyName, TElDataStorageObjectList Objects) {
      TElOneDriveListParams Params = new TElOneDriveListParams(FriendlyName, TSBOneDriveListWhere.sdlwFriendly, SBStrUtils.EmptyString, 0, 0, SBStrUtils.EmptyString, SBStrUtils.EmptyString, this.FLocale);

      try {
         this.dsList(Params, Objects);
      } finally {
         TElOneDriveListParams[] toFree = new TElOneDriveListParams[]{Params};
         SBUtils.freeAndNil(toFree);
         Params = toFree[0];
      }

   }

   /**
    * Lists recently used documents of the signed-in user.
    */
   public final void listRecent(TElDataStorageObjectList Objects) {
      TElOneDriveListParams Params = new TElOneDriveListParams(SBStrUtils.EmptyString, TSBOneDriveListWhere.sdlwRecent, SBStrUtils.EmptyString, 0, 0, SBStrUtils.EmptyString, SBStrUtils.EmptyString, this.FLocale);

      try {
         this.dsList(Params, Objects);
      } finally {
         TElOneDriveListParams[] toFree = new TElOneDriveListParams[]{Params};
         SBUtils.freeAndNil(toFree);
         Params = toFree[0];
      }

   }

   /**
    * Lists items shared with the signed-in user.
    */
   public final void listShared(TElDataStorageObjectList Objects) {
      TElOneDriveListParams Params = new TElOneDriveListParams(SBStrUtils.EmptyString, TSBOneDriveListWhere.sdlwShared, SBStrUtils.EmptyString, 0, 0, SBStrUtils.EmptyString, SBStrUtils.EmptyString, this.FLocale);

      try {
         this.dsList(Params, Objects);
      } finally {
         TElOneDriveListParams[] toFree = new TElOneDriveListParams[]{Params};
         SBUtils.freeAndNil(toFree);
         Params = toFree[0];
      }

   }

   /**
    * Moves Obj into Destination and reloads Obj from the reply, so its parent and other properties
    * reflect the new place.
    */
   public final void moveObject(TElOneDriveDataStorageObject Obj, TElOneDriveFolder Destination) {
      if(Obj != null && Destination != null) {
         TElJsonObject Data = this.objectMove(Obj.getID(), ((TElOneDriveDataStorageObject)Destination).getID());

         try {
            Obj.load(Data, true);
         } finally {
            TElJsonObject[] toFree = new TElJsonObject[]{Data};
            SBUtils.freeAndNil(toFree);
            Data = toFree[0];
         }

      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
      }
   }

   /**
    * Reloads Obj from the server by its id; a null object or an empty id throws before any
    * request.
    */
   public final void refreshObject(TElOneDriveDataStorageObject Obj) {
      TElJsonObject Response = null;
      if(Obj != null) {
         if(!SBStrUtils.stringIsEmpty(Obj.getID())) {
            this.dsStartOperation(TSBDataStorageOperation.dsoReadInfo);
            String[] dest = new String[1];
            system.fpc_initialize_array_unicodestring(dest, 0);
            dest[0] = "";
            system.fpc_unicodestr_concat(dest, "https://apis.live.net/v5.0/", Obj.getID());
            String s = dest[0];
            TElJsonObject[] responseRef = new TElJsonObject[1];
            int Status = this.performGet(s, false, responseRef);
            Response = responseRef[0];
            if(Status != 200) {
               this.raiseServerError(Status, Response);
            }

            try {
               this.dsFinishOperation(TSBDataStorageOperation.dsoReadInfo);
               Obj.load(Response, false);
            } finally {
               TElJsonObject[] toFree = new TElJsonObject[]{Response};
               SBUtils.freeAndNil(toFree);
               Response = toFree[0];
            }

         } else {
            throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_ID, "No object ID specified");
         }
      } else {
         throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_BAD_PARAMETERS, "Invalid operation parameter specified");
      }
   }

   /**
    * Renames via setObjectProperties, which fills Json with the server's full reply, reloads Obj
    * from it, and then sets the name to NewName directly.
    */
   public final void renameObject(TElOneDriveDataStorageObject Obj, String NewName) {
      TElJsonObject Json = new TElJsonObject();

      try {
         Json.setStringValue("name", NewName);
         this.setObjectProperties(Obj.getID(), Json);
         Obj.load(Json, true);
         Obj.FName = NewName;
      } finally {
         TElJsonObject[] toFree = new TElJsonObject[]{Json};
         SBUtils.freeAndNil(toFree);
         Json = toFree[0];
      }

   }

   /**
    * Searches with the URL-encoded Query and adds the matches to Objects; only the first page of
    * results is read, since paging links are not followed here.
    */
   public final void search(String Query, TElDataStorageObjectList Objects) {
      String Params = "";
      TElJsonObject Response = null;
      int ServerRes = 0;
      String[] paramsRef = new String[1];
      system.fpc_initialize_array_unicodestring(paramsRef, 0);
      paramsRef[0] = Params;
      system.fpc_unicodestr_concat(paramsRef, "?q=", SBEncoding.urlEncode(Query));
      Params = paramsRef[0];
      String[] urlRef = new String[1];
      system.fpc_initialize_array_unicodestring(urlRef, 0);
      urlRef[0] = "";
      system.fpc_unicodestr_concat(urlRef, "https://apis.live.net/v5.0/me/skydrive/search", Params);
      String s = urlRef[0];
      TElJsonObject[] responseRef = new TElJsonObject[1];
      ServerRes = this.performGet(s, false, responseRef);
      Response = responseRef[0];
      if(ServerRes != 200) {
         this.raiseServerError(ServerRes, Response);
      }

      String[] releaseRef = new String[1];
      system.fpc_initialize_array_unicodestring(releaseRef, 0);
      releaseRef[0] = Params;
      SBUtils.releaseString(releaseRef);
      Params = releaseRef[0];

      try {
         this.buildDataObjectList(Response, Objects);
      } finally {
         TElJsonObject[] toFree = new TElJsonObject[]{Response};
         SBUtils.freeAndNil(toFree);
         Response = toFree[0];
      }

   }

   public String getAccessToken() {
      String result = "";
      result = this.FAccessToken;
      return result;
   }

   public Date getAccessTokenExpiration() {
      Date result = null;
      result = this.FAccessTokenExpiresAt;
      return result;
   }

   public String getClientID() {
      String result = "";
      result = this.FClientID;
      return result;
   }

   public void setClientID(String Value) {
      this.FClientID = Value;
   }

   public String getClientSecret() {
      String result = "";
      result = this.FClientSecret;
      return result;
   }

   public void setClientSecret(String Value) {
      this.FClientSecret = Value;
   }

   public TElHTTPSClient getHTTPClient() {
      TElHTTPSClient result = null;
      result = this.FHTTPClient;
      return result;
   }

   public int getListLimit() {
      int result = 0;
      result = this.FListLimit;
      return result;
   }

   /**
    * Changes the page size used only when list parameters carry a limit of 0.
    */
   public void setListLimit(int Value) {
      this.FListLimit = Value;
   }

   public String getLocale() {
      String result = "";
      result = this.FLocale;
      return result;
   }

   /**
    * Read at request time, so a new value applies to the next call.
    */
   public void setLocale(String Value) {
      this.FLocale = Value;
   }

   public boolean getReadOnly() {
      boolean result = false;
      result = this.FReadOnly;
      return result;
   }

   /**
    * Affects only the scope asked for by the next startAuthorization.
    */
   public void setReadOnly(boolean Value) {
      this.FReadOnly = Value;
   }

   public String getRedirectURL() {
      String result = "";
      result = this.FRedirectURL;
      return result;
   }

   public void setRedirectURL(String Value) {
      this.FRedirectURL = Value;
   }

   public String getRefreshToken() {
      String result = "";
      result = this.FRefreshToken;
      return result;
   }

   /**
    * Setting a stored refresh token before startAuthorization lets it renew access without a
    * login.
    */
   public void setRefreshToken(String Value) {
      this.FRefreshToken = Value;
   }

   public long getChunkedUploadChunkSize() {
      long result = 0L;
      result = this.FChunkedUploadChunkSize;
      return result;
   }

   /**
    * A value of zero or less turns chunked uploads off.
    */
   public void setChunkedUploadChunkSize(long Value) {
      this.FChunkedUploadChunkSize = Value;
   }

   public long getChunkedUploadThreshold() {
      long result = 0L;
      result = this.FChunkedUploadThreshold;
      return result;
   }

   /**
    * Only overwrites strictly larger than this many bytes use chunked upload.
    */
   public void setChunkedUploadThreshold(long Value) {
      this.FChunkedUploadThreshold = Value;
   }
}
