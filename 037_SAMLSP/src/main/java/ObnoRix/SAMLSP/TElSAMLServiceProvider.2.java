package ObnoRix.SAMLSP;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.SAMLCommon.TSBSAMLAccessLevel;
import ObnoRix.SAMLCommon.TSBSAMLResourceCloseEvent;
import ObnoRix.SAMLCommon.TSBSAMLResourceOpenEvent;
import ObnoRix.SAMLCommon.TSBSAMLResourceReadEvent;
import org.freepascal.rtl.system;

public class TElSAMLServiceProvider extends TSBBaseObject
{
  //Send response: session and SAML cookies, then either the error redirect,
  //the supplied resource, or the stored response body.
  protected final void sendResponse()
  {
    TSBObject Handle = new TSBObject();
    TSBInteger Read = new TSBInteger();
    String Cookie = "";
    String DTStr = "";
    String URL = "";
    byte[] Buf = new byte[0];
    if ( FServerName != null && FServerName.length() > 0 ) { 
      FCurrentResponse.setServer(FServerName);
    } 
    if ( FErrorRedirectLocation.value != null && FErrorRedirectLocation.value.length() > 0 ) { 
      FCurrentResponse.setLocation(TSBString.assign(FErrorRedirectLocation));
      setResponseStatus(301);
      destroySession();
      FHTTPSServer.sendResponseHeaders(FCurrentRequest, FCurrentResponse);
      return;
    } 
    if ( !FDestroySession && FCurrentSession != null ) { 
      if ( !FCurrentSession.getCookieSet() ) { 
        FCurrentSession.setCookieSet(true);
        if ( FCurrentSession.getSession() != null && FCurrentSession.getSession().length() > 0 ) { 
          Cookie = "";
          Cookie = Cookie + FSessionCookieName + "=" + FCurrentSession.getSession() + "; Path=/";
          if ( FSessionTTL > 0 ) { 
            DTStr = TElHTTPUtils.dateTimeToHTTPTime(FCurrentSession.getExpires());
            Cookie = Cookie + "; Expires=" + DTStr;
          } 
          FCurrentResponse.getCookies().add(Cookie);
        } 
      } 
      // stage ordinal 3: the SAML session has been established
      if ( FCurrentSession.getStage().fpcOrdinal() == 3 && !FCurrentSession.getSAMLCookieSet() && FCurrentSession.getSAMLSession() != null && FCurrentSession.getSAMLSession().length() > 0 ) { 
        FCurrentSession.setSAMLCookieSet(true);
        Cookie = "";
        Cookie = Cookie + FSAMLSessionCookieName + "=" + FCurrentSession.getSAMLSession();
        if ( FAccessLevel.fpcOrdinal() != 0 ) { 
          Cookie = Cookie + "; Path=" + FCurrentSession.getURL();
        }  else { 
          Cookie = Cookie + "; Path=/";
        } 
        if ( FSessionTTL > 0 ) { 
          DTStr = TElHTTPUtils.dateTimeToHTTPTime(FCurrentSession.getExpires());
          Cookie = Cookie + "; Expires=" + DTStr;
        } 
        FCurrentResponse.getCookies().add(Cookie);
      } 
    } 
    try {
      if ( FSupplyResource ) { 
        if ( !FRedirectToSuppliedResource || FCurrentSession.getRedirected() ) { 
          if ( FOnResourceOpen.method.code == null ) { 
            setResponseStatus(404);
            FCurrentResponse.setContentLength(0L);
            if ( FDestroySession || FCurrentResponse.getStatusCode() != 200 && FCurrentResponse.getStatusCode() / 300 != 1 && FCurrentResponse.getStatusCode() != 404 ) { 
              destroySession();
            } 
            FHTTPSServer.sendResponseHeaders(FCurrentRequest, FCurrentResponse);
            return;
          } 
          URL = getRequestedResourceURL();
          FOnResourceOpen.invoke(this, URL, Handle);
          if ( !TSBObject.equal(Handle, null) ) { 
            setResponseStatus(200);
          }  else { 
            setResponseStatus(404);
          } 
          if ( FDestroySession || FCurrentResponse.getStatusCode() != 200 && FCurrentResponse.getStatusCode() / 300 != 1 && FCurrentResponse.getStatusCode() != 404 ) { 
            destroySession();
          } 
          FCurrentResponse.setUseChunkedTransfer(true);
          FHTTPSServer.sendResponseHeaders(FCurrentRequest, FCurrentResponse);
          if ( TSBObject.equal(Handle, null) ) { 
            return;
          } 
          Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[FSendBufferSize], false, true);
          try { 
            do { 
              TSBInteger.assign(FSendBufferSize).fpcDeepCopy(Read);
              FOnResourceRead.invoke(this, Handle.value, Buf, Read);
              if ( TSBInteger.greater(Read, 0) ) { 
                FHTTPSServer.sendResponseData(Buf, 0, TSBInteger.assign(Read));
              } 
            }
            while (!TSBInteger.equal(Read, 0));
          }
          finally { 
            FOnResourceClose.invoke(this, Handle.value);
            byte[][] BufRef = new byte[][] { Buf };
            SBUtils.releaseArray(BufRef);
            Buf = BufRef[0];
          }
        }  else { 
          if ( FRelayState == null || FRelayState.length() <= 0 ) { 
            URL = FCurrentRequest.getURL();
          }  else { 
            URL = FRelayState;
          } 
          setResponseStatus(301);
          FCurrentResponse.setLocation(SBEncoding.urlDecode(URL, false));
          FCurrentSession.setRedirected(true);
          if ( FDestroySession || FCurrentResponse.getStatusCode() != 200 && FCurrentResponse.getStatusCode() / 300 != 1 && FCurrentResponse.getStatusCode() != 404 ) { 
            destroySession();
          } 
          FHTTPSServer.sendResponseHeaders(FCurrentRequest, FCurrentResponse);
        } 
      }  else { 
        FResponse.setPosition(0L);
        FCurrentResponse.setContentLength(FResponse.getLength());
        if ( FDestroySession || FCurrentResponse.getStatusCode() != 200 && FCurrentResponse.getStatusCode() / 300 != 1 && FCurrentResponse.getStatusCode() != 404 ) { 
          destroySession();
        } 
        FHTTPSServer.sendResponseHeaders(FCurrentRequest, FCurrentResponse);
        if ( FCurrentResponse.getContentLength() > 0L ) { 
          FHTTPSServer.sendResponseData(FResponse);
        } 
      }
    }
    finally { 
      FResponse.setLength(0L);
      FHTTPSServer.responseComplete();
    }
  } /* sendResponse */

protected TElHTTPSServer FHTTPSServer;
protected String FServerName;
protected TElHTTPServerRequestParams FCurrentRequest;
protected TElHTTPServerResponseParams FCurrentResponse;
protected TElMemoryStream FResponse;
protected int FSendBufferSize;
protected TElSAMLSPSession FCurrentSession;
protected String FSessionCookieName;
protected String FSAMLSessionCookieName;
protected TSBSAMLAccessLevel FAccessLevel;
protected int FSessionTTL;
protected boolean FSupplyResource;
protected boolean FRedirectToSuppliedResource;
protected String FRelayState;
protected boolean FDestroySession;
protected TSBString FErrorRedirectLocation;
protected TSBSAMLResourceOpenEvent FOnResourceOpen;
protected TSBSAMLResourceReadEvent FOnResourceRead;
protected TSBSAMLResourceCloseEvent FOnResourceClose;

}
