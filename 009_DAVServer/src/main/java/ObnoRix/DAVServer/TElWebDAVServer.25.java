package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.EElWebDAVServerError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.HTTPServer.TSBOnGetUserPasswordEvent;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * WebDAV server on top of TElHTTPSServer. It runs either through the do* handlers, which send
 * headers, or through processHeaders/processBody, which leave sending to the caller. All request
 * state lives in fields.
 */
public class TElWebDAVServer extends TSBBaseObject  {
  protected boolean FSendHeaders;
  protected TElCustomFileSystemAdapter FFSAdapter;
  protected TElHTTPSServer FHTTPSServer;
  protected TElStringList FMIMETypesMap;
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
  protected boolean FPutStarted;
  protected TSBString FPutURL;
  protected TSBBoolean FPutVCard;
  protected TSBBoolean FPutCal;
  protected TElMemoryStream FData;
  protected TElMemoryStream FResponse;
  protected String FRespXML;
  protected int FSendBufferSize;
  protected ArrayList FPropList;
  protected TSBWebDAVBeforeRequestEvent FOnBeforeRequest;
  protected TSBWebDAVRequestEvent FOnRequest;
  protected TSBWebDAVStatusCodeEvent FOnStatusCode;
  protected TSBOnGetUserPasswordEvent FOnGetUserPassword;
  protected String FUsername;
  protected TElWebDAVPrincipal FPrincipal;

  protected boolean FRedirectToCalendar;

  protected boolean FRedirectToAddressBook;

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

        if (TSBInteger.equal(ErrCode, 103456))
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
      ResponseInfo[0] = (TElHTTPServerResponseParams)FCurrentResponse.clone();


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
}
