package ObnoRix.HTTPServer;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;
import ObnoRix.SSLServer.TSBServerSrpDbNeededEvent;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

// These members of TElHTTPSServer handle incoming request data, OAuth2 grant types,
// session creation and login, and the hooks for WebSocket events.
// Members used below and declared elsewhere in the class:
//   protected final boolean checkBasicAuthForOAuth2(String[] ClientID)
//   protected void doGetUserPassword(TSBString Password, TSBBoolean Accept)
//   protected final void doSessionCreate(TElHTTPServerRequestParams RequestInfo, TElHTTPSession Session, String Cookie)
//   protected final void doSessionUpdate(TElHTTPServerRequestParams RequestInfo, TElHTTPSession Session)
//   protected final void doAuthenticationSucceed(TElHTTPServerRequestParams RequestInfo, TElHTTPSession Session)
//   protected final void doOAuth2PasswordGrantTypeRequested(String Login, String Scope, TSBBoolean Allow)
//   protected final void doOAuth2ClientCredentialsGrantTypeRequested(String ClientID, String Scope, TSBBoolean Allow)
//   protected final boolean sendStatusCode(int StatusCode)
//   protected final void sendAuthRequiredPage()
//   protected final boolean sendJsonError()
//   protected final boolean sendAccessToken(String Token, String RefreshToken, int ExpiresIn)
//   protected final boolean sendRedirectTo(String URL)
//   public int getTokenTTL()
//   public TElHTTPSession getCurrentSession()
public class TElHTTPSServer extends TSBBaseObject implements IElSSLCertificateHandlerContainer {
  protected TSBServerSrpDbNeededEvent FSRPDbNeeded;
  protected TSBHTTPRequestHeadersEvent FOnRequestHeadersReceived;
  protected TSBHTTPAfterAuthorizationEvent FOnAfterAuthorization;
  protected TSBHTTPRequestBodyEvent FOnRequestBodyReceived;
  protected TSBHTTPBeforeWebSocketServerUsedEvent FOnBeforeWebSocketServerUsed;
  protected TSBHTTPWebSocketConnectionEstablishedEvent FOnWebSocketConnectionEstablished;
  protected TElHTTPServerRequestParams FCurrentRequestParams;
  protected TElWebSocketServer FWSServer;
  protected TElHTTPCustomSessionManager FSessionManager;
  protected boolean FCollectReceivedData;
  protected byte  FCollectedData[];
  protected int FSessionTTL;
  protected int FTokenTTL;
  protected String FSessionCookieName;
  protected TElHTTPSession FCurrentSession;
  protected String FCurrentCookie;
  protected String FAuthFormLoginFieldName;
  protected String FAuthFormPasswordFieldName;
  protected String FCSRFFieldName;
  protected boolean FFireOnBodyEvent;
  protected int FTokenLength;
  protected int FMaxLoginAttempts;
  protected TElHTTPOAuth2CustomApplicationStorage FApplicationInfoStorage;
  protected boolean FUseCSRFAttacksProtection;

  protected final  boolean doGetSrpDb(TObject Sender, String UserName, byte  N[], byte  G[], byte  S[], byte  V[]) {

     boolean result = false;

    if (FSRPDbNeeded.method.code==null) {
      result = false;
    }
    else {
      result = FSRPDbNeeded.invoke(this, UserName, N, G, S, V);
    }
     
    return result;
  }

  protected final void doRequestHeadersReceived(TElHTTPServerRequestParams RequestInfo, TSBBoolean Accept) {

    TSBBoolean.assign(true).fpcDeepCopy(Accept);
    if (FOnRequestHeadersReceived.method.code!=null) FOnRequestHeadersReceived.invoke(this, RequestInfo, Accept);
  }

  protected final void doAfterAuthorization(TElHTTPServerRequestParams RequestInfo, TSBBoolean Accept) {

    if (FOnAfterAuthorization.method.code!=null) FOnAfterAuthorization.invoke(this, RequestInfo, Accept);
  }

  protected final void doRequestBodyReceived(TElHTTPServerRequestParams RequestInfo) {

	TSBString ReceivedPass = new TSBString();
	TSBBoolean LoggedIn = new TSBBoolean();
	TSBBoolean Allow = new TSBBoolean();
	String S  = "";
    String Login  = "";
    String CSRFToken  = "";
    TElStringList SL = null;
    String GrantType  = "";
    TElHTTPOAuth2ApplicationInfo AppInfo = null;
    String Code  = "";
    String RedirectURI  = "";
    String ClientID  = "";
    String ClientSecret  = "";
    String RefreshToken  = "";
    TElHTTPSession Sess = null;
    String Scope  = "";
    String Cookie  = "";
    String DTStr  = "";
    if ((FSessionManager!=null) && (FCollectReceivedData)) {
      S = SBUtils.stringOfBytes(FCollectedData);
      byte  _tempData[][] = new byte[][] {FCollectedData};
      SBUtils.releaseArray(_tempData);
      FCollectedData = _tempData[0];
      FCollectReceivedData = false;
      try {
        SL = new TElStringList();
        try {
                        TElHTTPUtils.parseHTTPParameters(TElHTTPUtils.class, S, SL);
			String[] _tempS = new String[] {S};
			SBUtils.releaseString(_tempS);
			S = _tempS[0];
			GrantType = SL.value("grant_type");
			if (SBStrUtils.stringIsEmpty(GrantType)) {
			  // try use server parameters
			  if ((FMaxLoginAttempts > 0) && (FCurrentSession.getAuthAttempts() >= FMaxLoginAttempts)) {
			    sendStatusCode (403);
			    return;
			  }
			  if (FUseCSRFAttacksProtection) {
			    CSRFToken = SL.value(FCSRFFieldName);
			    if (!SBStrUtils.stringEquals(CSRFToken, FCurrentSession.getCSRFValue())) {
			      sendStatusCode (400);
			      return;
			    }
			  }
			  Login = SL.value(FAuthFormLoginFieldName);
			  TSBString.assign(SL.value(FAuthFormPasswordFieldName)).fpcDeepCopy(ReceivedPass);
			  ((TElHTTPCustomRequestParams)FCurrentRequestParams).setUsername(Login);
			  TSBBoolean.assign(false).fpcDeepCopy(LoggedIn);
			  doGetUserPassword(ReceivedPass, LoggedIn);
			  FCurrentSession.setAuthAttempts((int)(FCurrentSession.getAuthAttempts() + 1));
			  SBUtils.releaseString(ReceivedPass);
			  if (!TSBBoolean.assign(LoggedIn)) {
			    sendAuthRequiredPage();
			    return;
				} else {
					  FCurrentSession.setUsername(Login);
			    FCurrentSession.setAuthenticated(true);
			    doSessionUpdate(RequestInfo, FCurrentSession);
			    doAuthenticationSucceed(RequestInfo, FCurrentSession);
			    String redirectURL = getCurrentSession().getRedirectURL();
			    if (redirectURL != null && redirectURL.length() > 0)  {
			      sendRedirectTo((String)(FCurrentSession.getRedirectURL()));
			      return;
					}
				}
			} else {
			
			// try use OAuth 2
			if (SBStrUtils.stringEquals(GrantType, "authorization_code")) {
			  Code = SL.value("code");
			  RedirectURI = SBEncoding.urlDecode(SL.value("redirect_uri"), false);
			  ClientID = SL.value("client_id");
			  ClientSecret = SL.value("client_secret");
			  if (!SBStrUtils.stringEquals(ClientID, SBStrUtils.EmptyString)) {
			    AppInfo = FApplicationInfoStorage.find(ClientID);
			    if (AppInfo!=null) {
			      if (!SBStrUtils.stringEquals(ClientSecret, AppInfo.getClientSecret())) {
			        sendJsonError();
			        return;
					}
				} else  {
				  sendJsonError();
				  return;
				}
			} else  {
			  sendJsonError();
			  return;
			}
			Sess = FSessionManager.findByAuthCode(Code);
			if (Sess!=null) {
			  if ( (Sess.getRedirectURL() != null && Sess.getRedirectURL().length() > 0)) {
			    if (!SBStrUtils.stringEquals(RedirectURI, Sess.getRedirectURL())) {
			      sendJsonError();
			      return;
				}
			}
			Sess.setTokenExpires(SBUtils.dateTimeAddMillis(SBUtils.utcNow(), (int)(getTokenTTL() * 1000)));
				sendAccessToken(Sess.getAccessToken(), Sess.getRefreshToken(), FTokenTTL);
			} else  {
			  sendJsonError();
			  return;
			}
			String[] _tempStr = new String[] {GrantType};
			SBUtils.releaseString(_tempStr);
			GrantType = _tempStr[0];
			_tempStr[0] = Code;
			SBUtils.releaseString(_tempStr);
			Code = _tempStr[0];
			_tempStr[0] = RedirectURI;
			SBUtils.releaseString(_tempStr);
			RedirectURI = _tempStr[0];
			_tempStr[0] = ClientID;
			SBUtils.releaseString(_tempStr);
			ClientID = _tempStr[0];
			_tempStr[0] = ClientSecret;
			SBUtils.releaseString(_tempStr);
			ClientSecret = _tempStr[0];
			} else  {
			  if (SBStrUtils.stringEquals(GrantType, "refresh_token")) {
			  RefreshToken = SL.value("refresh_token");
			  Sess = FSessionManager.findByRefreshToken(RefreshToken);
			  if (Sess!=null) {
			    Sess.setAccessToken(SBRandom.sbRndString(FTokenLength));
			    Sess.setRefreshToken(SBRandom.sbRndString(FTokenLength));
			    Sess.setTokenExpires(SBUtils.dateTimeAddMillis(SBUtils.utcNow(), (int)(getTokenTTL() * 1000)));
			    sendAccessToken(Sess.getAccessToken(), Sess.getRefreshToken(), FTokenTTL);
			    String[] _tempStr = new String[] {RefreshToken};
			    SBUtils.releaseString(_tempStr);
			    RefreshToken = _tempStr[0];
			  } else {
			    sendJsonError();
			      }
			}
			else  {
			  if (SBStrUtils.stringEquals(GrantType, "password")) {
			  Login = SL.value("username");
			  TSBString.assign(SBEncoding.urlDecode(SL.value("password"), false)).fpcDeepCopy(ReceivedPass);
			  Scope = SBEncoding.urlDecode(SL.value("scope"), false);
			  String[] _tempClientID = new String[] {ClientID};
			  boolean basicAuthPassed = checkBasicAuthForOAuth2(_tempClientID);
			  ClientID = _tempClientID[0];
			  if (!basicAuthPassed) {
			    sendJsonError();    
			    return;
					}
				TSBBoolean.assign(true).fpcDeepCopy(Allow);
				doOAuth2PasswordGrantTypeRequested(Login, Scope, Allow);
				if (TSBBoolean.not(Allow)) {
				  sendJsonError();
				  return;
				}
				TSBBoolean.assign(false).fpcDeepCopy(LoggedIn);
					((TElHTTPCustomRequestParams)FCurrentRequestParams).setUsername(Login);
				doGetUserPassword(ReceivedPass, LoggedIn);
					if (!TSBBoolean.assign(LoggedIn)) {
			    sendJsonError();    
			} else {
			Sess = new TElHTTPSession();
			Sess.generate(FSessionTTL);
			Sess.setAccessToken(SBRandom.sbRndString(FTokenLength));
			Sess.setRefreshToken(SBRandom.sbRndString(FTokenLength));
			Sess.setTokenExpires(SBUtils.dateTimeAddMillis(SBUtils.utcNow(), (int)(getTokenTTL() * 1000)));
				Sess.setAuthenticated(true);
			Cookie = FSessionCookieName + new String (new char[] {'=',})+Sess.getSessionID() +new String (new char[] {';',' ','P','a','t','h','=','/'});
			if (FSessionTTL > 0) {
			  DTStr = TElHTTPUtils.dateTimeToHTTPTime(Sess.getExpires());
			  Cookie = Cookie + new String (new char[] {';',' ','E','x','p','i','r','e','s','=',})+DTStr;
			  String[] _tempDTStr = new String[] {DTStr};
			  SBUtils.releaseString(_tempDTStr);
			  DTStr = _tempDTStr[0];
			}
			FSessionManager.add(Sess);
			FCurrentSession = Sess;
			FCurrentCookie = Cookie;
			doSessionCreate(FCurrentRequestParams, FCurrentSession, Cookie);
			sendAccessToken(Sess.getAccessToken(), Sess.getRefreshToken(), FTokenTTL);
			}
			String[] _tempStr = new String[] {Login};
			SBUtils.releaseString(_tempStr);
			Login = _tempStr[0];
			_tempStr[0] = Scope;
			SBUtils.releaseString(_tempStr);
			Scope = _tempStr[0];
			SBUtils.releaseString(ReceivedPass);
			_tempStr[0] = ClientID;
			SBUtils.releaseString(_tempStr);
			ClientID = _tempStr[0];
		}
		else  {
				if (SBStrUtils.stringEquals(GrantType, "client_credentials")) {
			  Scope = SBEncoding.urlDecode(SL.value("scope"), false);
			  String[] _tempClientID = new String[] {ClientID};
			  boolean basicAuthPassed = checkBasicAuthForOAuth2(_tempClientID);
			  ClientID = _tempClientID[0];
			  if (!basicAuthPassed) {
			      sendJsonError();
			      return;
					}
					TSBBoolean.assign(true).fpcDeepCopy(Allow);
			  doOAuth2ClientCredentialsGrantTypeRequested(ClientID, Scope, Allow);
			  if (TSBBoolean.not(Allow)) {
			    sendJsonError();
			    return;
					}
			  Sess = new TElHTTPSession();
			  Sess.generate(FSessionTTL);
			  Sess.setAccessToken(SBRandom.sbRndString(FTokenLength));
			  Sess.setRefreshToken(SBRandom.sbRndString(FTokenLength));
			  Sess.setTokenExpires(SBUtils.dateTimeAddMillis(SBUtils.utcNow(), (int)(getTokenTTL() * 1000)));
				Sess.setAuthenticated(true);
			  Cookie = FSessionCookieName + new String (new char[] {'=',})+Sess.getSessionID() +new String (new char[] {';',' ','P','a','t','h','=','/'});
			  if (FSessionTTL > 0) {
				  DTStr = TElHTTPUtils.dateTimeToHTTPTime(Sess.getExpires());
			    Cookie = Cookie + new String (new char[] {';',' ','E','x','p','i','r','e','s','=',})+DTStr;
			    String[] _tempDTStr = new String[] {DTStr};
			    SBUtils.releaseString(_tempDTStr);
			    DTStr = _tempDTStr[0];
					}
			  FSessionManager.add(Sess);
			  FCurrentSession = Sess;
			  FCurrentCookie = Cookie;
			  doSessionCreate(FCurrentRequestParams, FCurrentSession, Cookie);
			  sendAccessToken(Sess.getAccessToken(), Sess.getRefreshToken(), FTokenTTL);
			  String[] _tempStr = new String[] {Scope};
			  SBUtils.releaseString(_tempStr);
			  Scope = _tempStr[0];
			  _tempStr[0] = ClientID;
			  SBUtils.releaseString(_tempStr);
			  ClientID = _tempStr[0];
			}
			else  {
			  sendJsonError();
		} //client_creds
			}// password
			}//refresh
			}//authcode
			// an OAuth2 request is fully answered here, the body event is not fired
			return;
			}
			}
          finally {
            Object[] _tempSL = new Object[] {SL};
            SBUtils.freeAndNil(_tempSL);
            SL = (TElStringList)_tempSL[0];
          }        
        }
        catch (Exception __ex) {
          if (SBUtils.defaultExceptionHandler(__ex)) {
            throw __ex;
          }
        }
    }
    if ((FFireOnBodyEvent) && (FOnRequestBodyReceived.method.code!=null)) FOnRequestBodyReceived.invoke(this, RequestInfo);
  }

  protected final void doBeforeWebSocketServerUsed() {

    if (FOnBeforeWebSocketServerUsed.method.code!=null) FOnBeforeWebSocketServerUsed.invoke(this, FWSServer);
  }

  protected final void doWebSocketConnectionEstablished() {

    if (FOnWebSocketConnectionEstablished.method.code!=null) FOnWebSocketConnectionEstablished.invoke(this, FWSServer);
  }

}
