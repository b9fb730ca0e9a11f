package ObnoRix.HTTPServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;
import ObnoRix.SSLCommon.TElClientCertURLsSSLExtension;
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
import ObnoRix.SSLServer.TElSSLServer;
import ObnoRix.SSLServer.TSBCertificateURLsEvent;
import ObnoRix.SSLServer.TSBServerKeyNeededEvent;
import ObnoRix.SSLServer.TSBServerSrpDbNeededEvent;
import org.freepascal.rtl.TObject;

/**
 * HTTPS server built on an owned TElSSLServer. The SSL layer's callbacks are routed to methods on
 * this object, and the public event fields are what callers attach to. It also holds settings for
 * form login, sessions, the CSRF field and OAuth2 endpoints.
 */
public class TElHTTPSServer extends TSBBaseObject implements IElSSLCertificateHandlerContainer 
{


	protected boolean FUseCSRFAttacksProtection;
	protected int FMaxLoginAttempts;
	protected TSBServerSrpDbNeededEvent FSRPDbNeeded;
	protected TSBDataEvent FOnData;
	protected TSBOnGetUserPasswordEvent FOnGetUserPassword;
	protected TSBReceiveEvent FOnReceive;
	protected TSBSendEvent FOnSend;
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
	protected TSBHTTPRequestHeadersEvent FOnRequestHeadersReceived;
	protected TSBHTTPAfterAuthorizationEvent FOnAfterAuthorization;
	protected TSBHTTPRequestBodyEvent FOnRequestBodyReceived;
	protected TSBHTTPBeforeWebSocketServerUsedEvent FOnBeforeWebSocketServerUsed;
	protected TSBHTTPWebSocketConnectionEstablishedEvent FOnWebSocketConnectionEstablished;
	protected TSBHTTPHeadersEvent FOnPreparedHeaders;

	protected byte[] FInBuffer;
	protected TElSSLServer FServer;
	protected TElHTTPChunkedProcessor FReqChunkedProcessor;
	protected TElHTTPChunkedProcessor FRespChunkedProcessor;
	protected TElHTTPCompressedProcessor FReqCompressedProcessor;
	protected TElHTTPCompressedProcessor FRespCompressedProcessor;
	protected TElHTTPServerRequestParams FCurrentRequestParams;
	protected TElHTTPServerResponseParams FCurrentResponseParams;
	protected TElWebSocketServer FWSServer;

	/**
	 * A single current session and cookie are held per instance, starting as null and empty.
	 */
	protected TElHTTPSession FCurrentSession;
	protected String FCurrentCookie;

	protected TSBHTTPSessionCreateEvent FOnSessionCreate;
	protected TSBHTTPSessionEvent FOnSessionDestroy;
	protected TSBHTTPSessionEvent FOnSessionUpdate;
	protected TSBHTTPSessionEvent FOnAuthorizationDenied;
	protected TSBHTTPSessionEvent FOnAuthenticationSucceed;

	protected TSBOAuth2GrantTypeRequestedEvent FOnOAuth2PasswordGrantTypeRequested;
	protected TSBOAuth2GrantTypeRequestedEvent FOnOAuth2ClientCredentialsGrantTypeRequested;

    protected String FAuthRealm;
    protected boolean FSendForbiddenAuto;
    protected boolean FCloseConnectionOnUnauthorizedData;
    protected boolean FAuthWebForm;
    protected int FLoginRequestSizeLimit;
    protected int FSessionTTL;
    protected int FTokenTTL;

    protected String FSessionCookieName;
    protected String FLoginURL;
    protected String FLogoutURL;
    protected String FAuthFormTemplate;
    protected String FAuthorizationURL;

    protected String FAuthFormLoginFieldName;
    protected String FAuthFormPasswordFieldName;
    protected String FCSRFFieldName;
    protected String FAfterLogoutPage;
    protected String FAuthDenyURL;
    protected String FAuthAllowURL;
    protected String FTokenURL;
    protected String FTokenType;
    protected String FConfirmPageTemplate;
    protected String FAuthorizationDeniedPage;
    protected boolean FFireOnBodyEvent;
    protected int FTokenLength;
    protected boolean FUseOAuth2;
	public TElHTTPSServer()
	{
	  // Class.forName throws the checked ClassNotFoundException. Catching Throwable and handing it
	  // to rethrow$ keeps the constructor free of a throws clause.
	  try {
	    // Every event holder is created empty up front, so these fields are non-null even before a
	    // handler is attached.
	    FSRPDbNeeded = new TSBServerSrpDbNeededEvent();
	    FOnData = new TSBDataEvent();
	    FOnGetUserPassword = new TSBOnGetUserPasswordEvent();
	    FOnReceive = new TSBReceiveEvent();
	    FOnSend = new TSBSendEvent();
	    FOnOpenConnection = new TSBOpenConnectionEvent();
	    FOnCiphersNegotiated = new TNotifyEvent();
	    FOnSSLError = new TSBErrorEvent();
	    FOnCertificateValidate = new TSBCertificateValidateEvent();
	    FOnExtensionsReceived = new TSBExtensionsReceivedEvent();
	    FOnExtensionsPrepared = new TSBExtensionsPreparedEvent();
	    FOnKeyNeeded = new TSBServerKeyNeededEvent();
	    FOnRenegotiationStart = new TSBRenegotiationStartEvent();
	    FOnCertificateURLs = new TSBCertificateURLsEvent();
	    FOnCloseConnection = new TSBCloseConnectionEvent();
	    FOnRequestHeadersReceived = new TSBHTTPRequestHeadersEvent();
	    FOnAfterAuthorization = new TSBHTTPAfterAuthorizationEvent();
	    FOnRequestBodyReceived = new TSBHTTPRequestBodyEvent();
	    FOnBeforeWebSocketServerUsed = new TSBHTTPBeforeWebSocketServerUsedEvent();
	    FOnWebSocketConnectionEstablished = new TSBHTTPWebSocketConnectionEstablishedEvent();
	    FOnPreparedHeaders = new TSBHTTPHeadersEvent();
	    FOnSessionCreate = new TSBHTTPSessionCreateEvent();
	    FOnSessionDestroy = new TSBHTTPSessionEvent();
	    FOnSessionUpdate = new TSBHTTPSessionEvent();
	    FOnAuthorizationDenied = new TSBHTTPSessionEvent();
	    FOnAuthenticationSucceed = new TSBHTTPSessionEvent();
	    FOnOAuth2PasswordGrantTypeRequested = new TSBOAuth2GrantTypeRequestedEvent();
	    FOnOAuth2ClientCredentialsGrantTypeRequested = new TSBOAuth2GrantTypeRequestedEvent();
		// The SSL server and the four request/response processors belong to this object and are
		// freed in Destroy.
		FServer = new TElSSLServer();
		FReqChunkedProcessor = new TElHTTPChunkedProcessor();
		FRespChunkedProcessor = new TElHTTPChunkedProcessor();
		FReqCompressedProcessor = new TElHTTPCompressedProcessor();
		FRespCompressedProcessor = new TElHTTPCompressedProcessor();

		// Each handler is bound by method name plus an exact parameter-type list. Renaming doSend
		// or any handler below, or changing its parameters, must be mirrored in these strings and
		// Class arrays. Class.forName("[B") is the class of byte[].
		FServer.setOnSend(new TSBSendEvent(this, "doSend",new Class[] {TObject.class,Class.forName("[B")}));
		FServer.setOnReceive(new TSBReceiveEvent(this, "doReceive",new Class[] {TObject.class,Class.forName("[B"),int.class,TSBInteger.class}));
		FServer.setOnData(new TSBDataEvent(this, "intDoData",new Class[] {TObject.class,Class.forName("[B")}));
		FServer.setOnOpenConnection(new TSBOpenConnectionEvent(this, "doOpenConnection",new Class[] {TObject.class}));
		FServer.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "doCertificateValidate",new Class[] {TObject.class,TElX509Certificate.class,TSBBoolean.class}));
		FServer.setOnCiphersNegotiated(new TNotifyEvent(this, "doCiphersNegotiated",new Class[] {TObject.class}));
		FServer.setOnError(new TSBErrorEvent(this, "doSSLError",new Class[] {TObject.class,int.class,boolean.class,boolean.class}));
		FServer.setOnExtensionsReceived(new TSBExtensionsReceivedEvent(this, "doExtensionsReceived",new Class[] {TObject.class}));
		FServer.setOnExtensionsPrepared(new TSBExtensionsPreparedEvent(this, "doExtensionsPrepared",new Class[] {TObject.class}));
		FServer.setOnKeyNeeded(new TSBServerKeyNeededEvent(this, "doKeyNeeded",new Class[] {TObject.class,String.class}));
		FServer.setOnCloseConnection(new TSBCloseConnectionEvent(this, "doCloseConnection",new Class[] {TObject.class,TSBCloseReason.class}));
		FServer.setOnRenegotiationStart(new TSBRenegotiationStartEvent(this, "doRenegotiationStart",new Class[] {TObject.class,boolean.class,TSBBoolean.class}));
		FServer.setOnCertificateURLs(new TSBCertificateURLsEvent(this, "doCertificateURLs",new Class[] {TObject.class,TElClientCertURLsSSLExtension.class,TElMemoryCertStorage.class}));
		FServer.setOnGetSrpDb(new TSBServerSrpDbNeededEvent(this, "doGetSrpDb",new Class[] {TObject.class,String.class,Class.forName("[B"),Class.forName("[B"),Class.forName("[B"),Class.forName("[B")
			}));
		FWSServer = null;
		FSendForbiddenAuto = true;
		FAuthRealm = "Secure Blackbox";
		FCloseConnectionOnUnauthorizedData = true;

		FAuthWebForm = false;
    	FLoginURL = "/sbb/login";
    	FLogoutURL = "/sbb/logout";
    	// The %URL%, %LOGIN%, %PASSWORD%, %CSRF% and %CSRF_TOKEN% tokens mark placeholders. A
    	// replacement template should keep the same token names.
    	FAuthFormTemplate = "<html><head><title>Acme HTTP Login Page</title></head>"+
	    "<body><center><h1>Enter login credentials</h2><form action=\"%URL%\" method=\"POST\">Login:<br/>"+
	    "<input type=\"text\" name=\"%LOGIN%\"/><br/>Password:<br/>"+
	    "<input type=\"password\" name=\"%PASSWORD%\"/><br/>" +
	    "<input type=\"hidden\" name=\"%CSRF%\" value=\"%CSRF_TOKEN%\"/>"+
	    "<input type=\"submit\" value=\"Login\"/></form></center></body></html>";
	    FLoginRequestSizeLimit = 10240; // 10KB
	    // The session and token lifetimes are given on different scales (1800000 and 3600). Check
	    // the unit each one is read in before changing either.
	    FSessionTTL = 1800000;
	    FTokenTTL = 3600;
	    FSessionCookieName = "ELDOSSESSION";
	    FCurrentSession = null;
	    FAuthFormLoginFieldName = "login";
	    FAuthFormPasswordFieldName = "password";
	    FCSRFFieldName = "_csrf";
	    FAfterLogoutPage = "/";
	    FUseOAuth2 = false;
	    FAuthorizationURL = "/oauth";
	    FTokenURL = "/token";
	    FAuthDenyURL = "/oauth/deny";
	    FAuthAllowURL = "/oauth/allow";
	    // Same placeholder convention, with %APPNAME%, %SCOPE%, %ALLOW_URL% and %DENY_URL%. The
	    // Yes and No buttons only navigate by script, so the allow and deny URLs must be reachable
	    // with a plain page load.
	    FConfirmPageTemplate = "<html><head><title>Acme OAuth2 Confirmation Page</title></head>"+
	    		"<body><center><h1>An application would like to connect to your account!</h1>"+
	    		"<h2>The application %APPNAME% would like the ability to access:</h2>"+
	    		"<h3>%SCOPE%</h3>"+
	    		"<button type=\"button\" id=\"yes\">Yes</button>"+
	    		"<button type=\"button\" id=\"no\">No</button>"+
	    		"</center><script>"+
	    		"document.getElementById('yes').onclick = function() {window.location = \"%ALLOW_URL%\";};"+
	    		"document.getElementById('no').onclick = function() {window.location = \"%DENY_URL%\";};"+
	    		"</script></body></html>";
	    // These start as empty strings rather than null.
	    FCurrentCookie = SBStrUtils.EmptyString;
	    FTokenType = "Bearer";
	    FAuthorizationDeniedPage = SBStrUtils.EmptyString;
	    FFireOnBodyEvent = true;
	    FTokenLength = 40;
	    FUseCSRFAttacksProtection = true;
	    FMaxLoginAttempts = 3;
	  } catch (Throwable undeclared$) {
	    throw rethrow$(undeclared$);
	  }
	}

	@Override
	public void Destroy() {
		// The constructor leaves the WebSocket server null, so this is the one owned object that
		// may never have been created.
		if (FWSServer != null) {
				
			// freeAndNil receives the reference in a one-element array so it can clear it in
			// place. Copying slot 0 back leaves the field as the helper left it, and every owned
			// object below follows the same pattern.
			Object[] tempVar = new Object[]{FWSServer};
			SBUtils.freeAndNil(tempVar);
			FWSServer = (TElWebSocketServer)tempVar[0];
		}
		{
			
			Object[] tempVar2 = new Object[]{FServer};
			SBUtils.freeAndNil(tempVar2);
			FServer = (TElSSLServer)tempVar2[0];
		}
		{
			
			Object[] tempVar3 = new Object[]{FCurrentRequestParams};
			SBUtils.freeAndNil(tempVar3);
			FCurrentRequestParams = (TElHTTPServerRequestParams)tempVar3[0];
		}
		{
			
			Object[] tempVar4 = new Object[]{FCurrentResponseParams};
			SBUtils.freeAndNil(tempVar4);
			FCurrentResponseParams = (TElHTTPServerResponseParams)tempVar4[0];
		}
		{
			
			Object[] tempVar5 = new Object[]{FReqChunkedProcessor};
			SBUtils.freeAndNil(tempVar5);
			FReqChunkedProcessor = (TElHTTPChunkedProcessor)tempVar5[0];
		}
		{
			
			Object[] tempVar6 = new Object[]{FRespChunkedProcessor};
			SBUtils.freeAndNil(tempVar6);
			FRespChunkedProcessor = (TElHTTPChunkedProcessor)tempVar6[0];
		}
		{
			
			Object[] tempVar7 = new Object[]{FReqCompressedProcessor};
			SBUtils.freeAndNil(tempVar7);
			FReqCompressedProcessor = (TElHTTPCompressedProcessor)tempVar7[0];
		}
		{
			
			Object[] tempVar8 = new Object[]{FRespCompressedProcessor};
			SBUtils.freeAndNil(tempVar8);
			FRespCompressedProcessor = (TElHTTPCompressedProcessor)tempVar8[0];
		}
		// The input buffer and the strings below are released through the same array-slot pattern,
		// using releaseArray and releaseString.
		byte[][] tempVar9 = new byte[][] {
			FInBuffer};
		SBUtils.releaseArray(tempVar9);
		FInBuffer = tempVar9[0];
		String[] tempVar10 = new String[] {
			FLoginURL};
		SBUtils.releaseString(tempVar10);
		FLoginURL = tempVar10[0];
		String[] tempVar11 = new String[] {
			FLogoutURL};
		SBUtils.releaseString(tempVar11);
		FLogoutURL = tempVar11[0];
		String[] tempVar12 = new String[] {
			FAuthFormTemplate};
		SBUtils.releaseString(tempVar12);
		FAuthFormTemplate = tempVar12[0];
		String[] tempVar13 = new String[] {
			FSessionCookieName};
		SBUtils.releaseString(tempVar13);
		FSessionCookieName = tempVar13[0];
		String[] tempVar14 = new String[] {
			FAuthFormLoginFieldName};
		SBUtils.releaseString(tempVar14);
		FAuthFormLoginFieldName = tempVar14[0];
		String[] tempVar15 = new String[] {
			FAuthFormPasswordFieldName};
		SBUtils.releaseString(tempVar15);
		FAuthFormPasswordFieldName = tempVar15[0];
		String[] tempVar16 = new String[] {
			FAfterLogoutPage};
		SBUtils.releaseString(tempVar16);
		FAfterLogoutPage = tempVar16[0];
		String[] tempVar17 = new String[] {
			FAuthorizationURL};
		SBUtils.releaseString(tempVar17);
		FAuthorizationURL = tempVar17[0];
		String[] tempVar18 = new String[] {
			FConfirmPageTemplate};
		SBUtils.releaseString(tempVar18);
		FConfirmPageTemplate = tempVar18[0];
		String[] tempVar19 = new String[] {
			FAuthDenyURL};
		SBUtils.releaseString(tempVar19);
		FAuthDenyURL = tempVar19[0];
		String[] tempVar20 = new String[] {
			FAuthAllowURL};
		SBUtils.releaseString(tempVar20);
		FAuthAllowURL = tempVar20[0];
		String[] tempVar21 = new String[] {
			FCurrentCookie};
		SBUtils.releaseString(tempVar21);
		FCurrentCookie = tempVar21[0];
		String[] tempVar22 = new String[] {
			FTokenURL};
		SBUtils.releaseString(tempVar22);
		FTokenURL = tempVar22[0];
		String[] tempVar23 = new String[] {
			FTokenType};
		SBUtils.releaseString(tempVar23);
		FTokenType = tempVar23[0];
		String[] tempVar24 = new String[] {
			FAuthorizationDeniedPage};
		SBUtils.releaseString(tempVar24);
		FAuthorizationDeniedPage = tempVar24[0];
		String[] tempVar25 = new String[] {
			FCSRFFieldName};
		SBUtils.releaseString(tempVar25);
		FCSRFFieldName = tempVar25[0];
		// Base-class teardown runs last, after the owned objects, the buffer and the strings have
		// been released.
		super.Destroy();
	}
}
