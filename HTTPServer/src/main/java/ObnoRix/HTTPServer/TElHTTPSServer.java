/*
 * Runs one HTTP or HTTPS connection on top of an SSL server object. Decrypted bytes from the SSL
 * layer reach intDoData, which buffers them and feeds processRawData; that method routes them by
 * FConnStage to parseHeader for the request head, to the transfer and content decoders for a body,
 * or straight to OnData for a tunnel. parseHeader fills FCurrentRequestParams, resolves a session
 * by cookie or bearer token, applies Basic, Digest or web-form authorization, answers the OAuth2
 * authorization and consent URLs itself and may upgrade the connection to a WebSocket. Collected
 * login and token-endpoint bodies are handled in doRequestBodyReceived, which sends JSON, redirect
 * or page answers and decides whether the application body event fires. Replies go out through
 * sendResponseHeaders, then sendResponseData, then responseComplete, in that order: the first
 * stores the current response that the data path reads for compression and chunking, and the last
 * flushes the encoders and frees that response.
 */
package ObnoRix.HTTPServer;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBHTTPSConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElSRPCredentialStore;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBOAuth2GrantType;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.SBHTTPSCommon;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPCommon.TElWebSocketBase;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.HTTPCommon.TSBHTTPMethod;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;
import ObnoRix.SSLCommon.TElClientCertURLsSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;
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
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLCommon.TSBRenegotiationStartEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TElSSLServer;
import ObnoRix.SSLServer.TElSessionPool;
import ObnoRix.SSLServer.TSBAuthenticationLevel;
import ObnoRix.SSLServer.TSBCertificateURLsEvent;
import ObnoRix.SSLServer.TSBServerKeyNeededEvent;
import ObnoRix.SSLServer.TSBServerSSLPredefinedConfiguration;
import ObnoRix.SSLServer.TSBServerSrpDbNeededEvent;
import java.util.Date;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElHTTPSServer extends TSBBaseObject implements IElSSLCertificateHandlerContainer
{
	
	protected boolean FAllowKeepAlive;
	protected String FAuthRealm;
	protected boolean FAuthBasic;
	protected boolean FAuthDigest;
	/**
	 * Lifetime in seconds of a Digest nonce, as checked by validateDigestNonce; zero or a negative
	 * value turns the age check off.
	 */
	protected int FAuthDigestExpire;
	/**
	 * When true, an automatic 401, status page or login page sent for a request that carries a
	 * body (positive Content-Length or chunked) turns keep-alive off, so the connection is closed
	 * instead of the body being read.
	 */
	protected boolean FCloseConnectionOnUnauthorizedData;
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
    /**
     * Temporary buffer for internal use.
     */
	protected byte [] FInBuffer;
    /**
     * Current connection stage.
     */
	protected TSBHTTPServerConnStage FConnStage;
    /**
     * Underlying SSL server.
     */
	protected TElSSLServer FServer;
    /**
     * Processor for chunked request bodies.
     */
	protected TElHTTPChunkedProcessor FReqChunkedProcessor;
	/**
	 * Encodes response data into chunks when the current response is chunked;
	 * composeResponseHeader re-initializes it for each response, and responseComplete writes the
	 * final chunk through it.
	 */
	protected TElHTTPChunkedProcessor FRespChunkedProcessor;
    /**
     * Processor for compressed request bodies.
     */
	protected TElHTTPCompressedProcessor FReqCompressedProcessor;
	/**
	 * Compresses response data when the current response is compressed; sendResponseHeaders sets
	 * its level and its gzip or deflate mode for each response, and close resets it.
	 */
	protected TElHTTPCompressedProcessor FRespCompressedProcessor;
    /**
     * Current request parameters.
     */
	protected TElHTTPServerRequestParams FCurrentRequestParams;
	/**
	 * Set by sendResponseHeaders, and freed and set to null by responseComplete; while it is null
	 * the send path writes data with no compression or chunking.
	 */
	protected TElHTTPServerResponseParams FCurrentResponseParams;
	/**
	 * Created when parseHeader accepts a WebSocket upgrade and freed in Destroy; close shuts it
	 * down before the SSL server.
	 */
	protected TElWebSocketServer FWSServer;
	/**
	 * When true, a request rejected by OnRequestHeadersReceived or OnAfterAuthorization is
	 * answered with 403 automatically; when false nothing is sent and the application must answer.
	 */
	protected boolean FSendForbiddenAuto;
    // properties
	protected TElHTTPCustomSessionManager FSessionManager;
	/**
	 * A method-ordinal-1 request to exactly this URL has its body collected as a login form and
	 * checked in doRequestBodyReceived instead of going through checkAuthorization.
	 */
	protected String FLoginURL;
	/**
	 * A method-ordinal-0 request to this URL, once authorized, removes and frees the current
	 * session.
	 */
	protected String FLogoutURL;
	protected boolean FAuthWebForm;
	/**
	 * HTML sent by sendAuthRequiredPage after %URL%, %LOGIN% and %PASSWORD% are replaced, and also
	 * %CSRF% and %CSRF_TOKEN% when the CSRF check is on.
	 */
	protected String FAuthFormTemplate;
	/**
	 * Set for a request whose body is a login form or a token-endpoint request; while it is true,
	 * doData appends body chunks to FCollectedData, and doRequestBodyReceived clears both.
	 */
	protected boolean FCollectReceivedData;
	protected byte [] FCollectedData;
	/**
	 * Upper bound in bytes for FCollectedData; doData skips a chunk that would push the total over
	 * it.
	 */
	protected int FLoginRequestSizeLimit;
	/**
	 * Passed to each new session's generate call; a value above zero also adds an Expires
	 * attribute to the session cookie.
	 */
	protected int FSessionTTL;
	/**
	 * Access-token lifetime in seconds: multiplied by 1000 for the expiry timestamp and reported
	 * unchanged as expires_in.
	 */
	protected int FTokenTTL;
	protected String FSessionCookieName;
	/**
	 * Session attached to the current request by parseHeader or created by an OAuth2 grant; null
	 * when no session manager is set or when a bearer token has expired.
	 */
	protected TElHTTPSession FCurrentSession;
	/**
	 * Set-Cookie value for a session created during this request; the next page sent adds it to
	 * the response cookies and then releases it, so it goes out once.
	 */
	protected String FCurrentCookie;
	protected TSBHTTPSessionCreateEvent FOnSessionCreate;
	protected TSBHTTPSessionEvent FOnSessionDestroy;
	protected TSBHTTPSessionEvent FOnSessionUpdate;
	protected TSBHTTPSessionEvent FOnAuthorizationDenied;
	protected TSBHTTPSessionEvent FOnAuthenticationSucceed;
	protected TSBOAuth2GrantTypeRequestedEvent FOnOAuth2PasswordGrantTypeRequested;
	protected TSBOAuth2GrantTypeRequestedEvent FOnOAuth2ClientCredentialsGrantTypeRequested;
	protected String FAuthFormLoginFieldName;
	protected String FAuthFormPasswordFieldName;
	/**
	 * Name of the form field whose value must equal the session's CSRF value when the CSRF check
	 * is on.
	 */
	protected String FCSRFFieldName;
	/**
	 * When not empty, a successful logout rewrites the request URL to this page and marks it to
	 * skip authorization.
	 */
	protected String FAfterLogoutPage;
	/**
	 * When not empty, a visit to the deny link rewrites the request URL to this page with
	 * authorization skipped.
	 */
	protected String FAuthorizationDeniedPage;
	/**
	 * Prefix of the per-session deny link; the session's random confirm postfix is appended, so
	 * prefix /oauth/deny and postfix k1 give /oauth/denyk1.
	 */
	protected String FAuthDenyURL;
	/**
	 * Prefix of the per-session allow link, built the same way as the deny link; visiting it
	 * completes the pending OAuth2 grant with a redirect.
	 */
	protected String FAuthAllowURL;
	/**
	 * Scheme word that extractAccessToken expects before the token in the Authorization header;
	 * also reported as token_type in token responses.
	 */
	protected String FTokenType;
	/**
	 * Set to true at the start of each header parse and cleared when the server has answered the
	 * request itself, which suppresses OnRequestBodyReceived for that request.
	 */
	protected boolean FFireOnBodyEvent;
	/**
	 * Length of each random authorization code, access token and refresh token.
	 */
	protected int FTokenLength;
	/**
	 * Successful and failed form logins both count; once a session has this many attempts, its
	 * next login is answered with 403. Zero or less removes the limit.
	 */
	protected int FMaxLoginAttempts;
	/**
	 * Enables bearer-token session lookup and the token, authorization, allow and deny URLs; the
	 * URL handling also needs FApplicationInfoStorage.
	 */
	protected boolean FUseOAuth2;
	/**
	 * Registry of OAuth2 client applications looked up by client id; not created or freed here.
	 */
	protected TElHTTPOAuth2CustomApplicationStorage FApplicationInfoStorage;
	protected String FAuthorizationURL;
	protected String FTokenURL;
	/**
	 * HTML for the OAuth2 consent page: %APPNAME% and %SCOPE% are replaced HTML-encoded,
	 * %ALLOW_URL% and %DENY_URL% with the per-session links.
	 */
	protected String FConfirmPageTemplate;
	/**
	 * When true, the login page carries a fresh random token that the posted form must send back
	 * in the FCSRFFieldName field.
	 */
	protected boolean FUseCSRFAttacksProtection;
	
	/**
	 * Appends one WWW-Authenticate line to CustomHeaders for each enabled scheme. Basic carries
	 * only the realm; Digest also carries qop, a fresh nonce and a fresh opaque value, and Stale
	 * adds stale=TRUE.
	 */
	protected final void addAuthHeaders(TElStringList CustomHeaders, boolean Stale)
	{
		String DigestStr;
		byte [] NonceBuf;
		String NonceStr;
		byte [] OpaqueBuf;
		String OpaqueStr;
		String DateStr;
		DigestStr = "";
		NonceBuf = new byte[]{};
		NonceStr = "";
		OpaqueBuf = new byte[]{};
		OpaqueStr = "";
		DateStr = "";
		if (getAuthBasic())
		{
			CustomHeaders.add(("WWW-Authenticate: Basic realm=\"" + getAuthRealm()) + "\"");
		}
		if (getAuthDigest())
		{
			DigestStr = ("WWW-Authenticate: Digest realm=\"" + getAuthRealm()) + "\", qop=\"auth\", nonce=\"";
			// Five random bytes form the random tail of the nonce.
			NonceBuf = SBHTTPSServer.generateRandomArray(5);
			NonceStr = SBStrUtils.lowerCase(SBUtils.binaryToString(NonceBuf));
			// The current UTC time, base64-encoded, leads the nonce. validateDigestNonce cuts this
			// prefix back out by position to check its age, so its length and place must stay in
			// step with that method.
			DateStr = SBEncoding.base64EncodeString(SBUtils.dateTimeToUTCTime(SBUtils.dateTimeNow(), false), true);
			// the nonce is the encoded timestamp followed by the random part padded to 10 characters
			NonceStr = DateStr + SBStrUtils.suffixString(NonceStr, 10 - NonceStr.length(), (char) '0');
			DigestStr = DigestStr + NonceStr + "\", opaque=\"";
			// Helper calls that clear a variable take it wrapped in a one-element array, and the
			// possibly changed element is copied back; the same pattern recurs throughout this
			// class.
			byte tempconv0[][] = new byte[][]
				{
					NonceBuf
				};
			SBUtils.releaseArray(tempconv0);
			NonceBuf = tempconv0[0];
			String tempconv1[] = new String[]
				{
					NonceStr
				};
			SBUtils.releaseString(tempconv1);
			NonceStr = tempconv1[0];
			// Sixteen random bytes make the opaque value, left-padded with '0' to 32 characters;
			// when the text already has 32 characters the pad count is zero.
			OpaqueBuf = SBHTTPSServer.generateRandomArray(16);
			OpaqueStr = SBStrUtils.lowerCase(SBUtils.binaryToString(OpaqueBuf));
			OpaqueStr = SBStrUtils.prefixString(OpaqueStr, 32 - OpaqueStr.length(), (char) '0');
			DigestStr = DigestStr + OpaqueStr + "\"";
			// Tells the client that the nonce, not the credentials, was refused, so it may retry
			// with the same user name and password.
			if (Stale)
				DigestStr = DigestStr + ", stale=TRUE";
			CustomHeaders.add(DigestStr);
			byte tempconv2[][] = new byte[][]
				{
					OpaqueBuf
				};
			SBUtils.releaseArray(tempconv2);
			OpaqueBuf = tempconv2[0];
			String tempconv3[] = new String[]
				{
					OpaqueStr
				};
			SBUtils.releaseString(tempconv3);
			OpaqueStr = tempconv3[0];
		}
	}
	
	/**
	 * Returns true when the request needs no authorization or passes it. Header-based checks
	 * dispatch on the scheme word in the Authorization header; the web-form check only looks at
	 * whether the current session is marked authenticated.
	 */
	protected final boolean checkAuthorization()
	{
		boolean result;
		boolean SendAuthPage;
		result = false;
		SendAuthPage = false;
		if (!FCurrentRequestParams.getRequireAuth())
			result = true;
		else
		{
			result = false;
			if (!getAuthWebForm())
			{
				// A request with no Authorization header gets a 401 challenge that lists each
				// enabled scheme.
				if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization()))
				{
					// The scheme test is case-insensitive. stringSubstring counts from 1 here, so
					// start 7 skips the six characters of "Basic " and leaves only the base64
					// credentials.
					if (getAuthBasic() && SBStrUtils.stringStartsWith(SBStrUtils.stringToUpper(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization()), "BASIC"))
						result = TSBBoolean.assign(checkBasicAuth(SBStrUtils.stringSubstring(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization(), 7)));
					else
					{
						// Start 8 skips the seven characters of "Digest " and leaves the
						// comma-separated digest parameters.
						if (getAuthDigest() && SBStrUtils.stringStartsWith(SBStrUtils.stringToUpper(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization()), "DIGEST"))
							result = TSBBoolean.assign(checkDigestAuth(SBStrUtils.stringSubstring(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization(), 8)));
					}
				}
				else
					sendAuthRequired(false);
			}
			else
			{
				// A missing session, or one not yet logged in, gets the login form page instead of
				// a 401.
				SendAuthPage = FCurrentSession == null || !FCurrentSession.getAuthenticated();
				if (!SendAuthPage)
					result = true;
				else
					sendAuthRequiredPage();
			}
		}
		return result;
	}
	
	/**
	 * Decodes base64 "user:password", stores the user name in the request and asks
	 * OnGetUserPassword to accept or reject the received password. The handler sees the password
	 * the client sent, and Accept starts false, so the handler must set it to true to accept. A
	 * rejection sends a 401 before returning.
	 */
	protected final TSBBoolean checkBasicAuth(String UserParams)
	{
		TSBBoolean result;
		TSBString RecievedPass;
		String Str;
		String User;
		String Pass;
		result = new TSBBoolean();
		RecievedPass = new TSBString();
		Str = "";
		User = "";
		Pass = "";
		// For example, dTpw decodes to u:p, which gives user u and password p.
		Str = SBEncoding.base64DecodeString(UserParams);
		String tempconv2[] = new String[]
			{
				User
			};
		String tempconv3[] = new String[]
			{
				Pass
			};
		SBStrUtils.stringSplitPV(Str, tempconv2, tempconv3, ':');
		User = tempconv2[0];
		Pass = tempconv3[0];
		((TElHTTPCustomRequestParams) FCurrentRequestParams).setUsername(User);
		// Accept starts false, so a handler that leaves it unchanged rejects the user.
		TSBBoolean.assign(false).fpcDeepCopy(result);
		TSBString.assign(Pass).fpcDeepCopy(RecievedPass);
		doGetUserPassword(RecievedPass, result);
		if (TSBBoolean.not(result))
			sendAuthRequired(false);
		SBUtils.releaseString(RecievedPass);
		return result;
	}
	
	/**
	 * Checks a Digest response in this order: the uri parameter must equal the request URL, the
	 * password handler must accept, the recomputed hash must equal the client's response, and the
	 * nonce must be within FAuthDigestExpire. The first failing step sends a 401 and the result
	 * stays false.
	 */
	protected final TSBBoolean checkDigestAuth(String UserParams)
	{
		TSBBoolean result;
		TSBString Pass;
		String Hash;
		TElDigestAuth Digest;
		result = new TSBBoolean();
		Pass = new TSBString();
		Hash = "";
		Digest = null;
		Digest = new TElDigestAuth();
		try
		{
			Digest.setRequestMethod(FCurrentRequestParams.FMethodStr);
			Digest.init(UserParams);
			TSBBoolean.assign(false).fpcDeepCopy(result);
			if (system.fpc_unicodestr_compare_equal(Digest.getRequestURI(), FCurrentRequestParams.getURL()) != 0)
				sendAuthRequired(false);
			else
			{
				((TElHTTPCustomRequestParams) FCurrentRequestParams).setUsername(Digest.getUserName());
				// The handler receives the digest object's password value and may replace it;
				// whatever value it leaves is copied back into the digest before calcHash, so the
				// hash is computed with that value.
				Digest.FPassword.fpcDeepCopy(Pass);
				doGetUserPassword(Pass, result);
				Pass.fpcDeepCopy(Digest.FPassword);
				if (!TSBBoolean.assign(result))
					sendAuthRequired(false);
				else
				{
					Hash = Digest.calcHash();
					// The computed hash and the client's response must be exactly equal strings.
					TSBBoolean.assign(system.fpc_unicodestr_compare_equal(Hash, Digest.getResponse()) == 0).fpcDeepCopy(result);
					String tempconv4[] = new String[]
						{
							Hash
						};
					SBUtils.releaseString(tempconv4);
					Hash = tempconv4[0];
					// A stale nonce makes validateDigestNonce send its own 401 with stale=TRUE.
					if (!TSBBoolean.assign(result))
						sendAuthRequired(false);
					else
						TSBBoolean.assign(validateDigestNonce(Digest.getNonce())).fpcDeepCopy(result);
				}
			}
		}
		finally
		{
			Object tempconv5[] = new Object[]
				{
					Digest
				};
			SBUtils.freeAndNil(tempconv5);
			Digest = (TElDigestAuth) tempconv5[0];
		}
		return result;
	}
	
	/**
	 * Authenticates an OAuth2 client from a Basic Authorization header: it decodes the client id
	 * and secret, looks the id up in FApplicationInfoStorage and compares the secret exactly.
	 * ClientID receives the decoded id. With no Authorization header it returns true and leaves
	 * ClientID null, so callers that need a client id must check it themselves; a non-Basic header
	 * gives false.
	 */
	protected final boolean checkBasicAuthForOAuth2(String [] ClientID)
	{
		boolean result;
		String UserParams;
		String Str;
		String ClientSecret;
		ClientID[0] = null;
		UserParams = "";
		Str = "";
		ClientSecret = "";
		result = false;
		TElHTTPOAuth2ApplicationInfo AppInfo;
		AppInfo = null;
		if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization()))
		{
			if (!SBStrUtils.stringStartsWith(SBStrUtils.stringToUpper(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization()), "BASIC"))
				result = false;
			else
			{
				UserParams = SBStrUtils.stringSubstring(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization(), 7);
				Str = SBEncoding.base64DecodeString(UserParams);
				String tempconv6[] = new String[]
					{
						ClientID[0]
					};
				String tempconv7[] = new String[]
					{
						ClientSecret
					};
				SBStrUtils.stringSplitPV(Str, tempconv6, tempconv7, ':');
				ClientID[0] = tempconv6[0];
				ClientSecret = tempconv7[0];
				AppInfo = FApplicationInfoStorage.find(ClientID[0]);
				// An unknown client id and a wrong secret give the same false result.
				if (AppInfo == null || !SBStrUtils.stringEquals(ClientSecret, AppInfo.getClientSecret()))
					result = false;
				else
					result = true;
				String tempconv8[] = new String[]
					{
						UserParams
					};
				SBUtils.releaseString(tempconv8);
				UserParams = tempconv8[0];
				String tempconv9[] = new String[]
					{
						Str
					};
				SBUtils.releaseString(tempconv9);
				Str = tempconv9[0];
				String tempconv11[] = new String[]
					{
						ClientSecret
					};
				SBUtils.releaseString(tempconv11);
				ClientSecret = tempconv11[0];
			}
		}
		else
			result = true;
		return result;
	}
	
	/**
	 * Hands the request, the password holder and the accept flag to OnGetUserPassword. With no
	 * handler assigned no user can be authorized, so it throws error 100358 instead.
	 */
	protected void doGetUserPassword(TSBString Password, TSBBoolean Accept)
	{
		if (((TSBOnGetUserPasswordEvent) getOnGetUserPassword()).method.code != null)
			((TSBOnGetUserPasswordEvent) getOnGetUserPassword()).invoke(this, FCurrentRequestParams, Password,  Accept);
		else
			throw new EElHTTPSServerError("Unable to authorize the user: no OnGetUserPassword event handler available", 100358);
	}
	
	/**
	 * Passes request body bytes to OnData and, while a login or token body is being collected,
	 * also appends them to FCollectedData.
	 */
	protected final void doData(byte [] Buffer)
	{
		int CollectedDataSize;
		CollectedDataSize = 0;
		if (FCollectReceivedData)
		{
			CollectedDataSize = FCollectedData != null ? FCollectedData.length : 0;
			// For example, with the 10240-byte limit and 10000 bytes collected, a 500-byte chunk
			// would reach 10500, so it is not appended, though OnData still receives it.
			if (CollectedDataSize + (Buffer != null ? Buffer.length : 0) <= FLoginRequestSizeLimit)
				FCollectedData = SBUtils.sbConcatArrays(FCollectedData, Buffer);
		}
		if (((TSBDataEvent) FOnData).method.code != null)
		{
			((TSBDataEvent) FOnData).invoke(this, Buffer);
		}
	}
	
	/**
	 * Bound to the SSL server's data event in the constructor. It joins new decrypted bytes with
	 * any unconsumed tail from earlier calls and keeps handing the rest to processRawData. That
	 * method may change FConnStage between rounds, so one buffer can hold the end of a body and
	 * the start of the next request.
	 */
	protected void intDoData(TObject sender, byte[] buffer)
	{
		byte[] data = {};
		int ind = 0;
		int size = 0;
		int processed = 0;
		int left = 0;
		ind = 0;
		// unprocessed data from earlier calls is kept in FInBuffer and joined with the new data
		if ((FInBuffer != null ? FInBuffer.length : 0) <= 0)
		{
			// With nothing pending, the caller's array is read in place without a copy.
			data = buffer;
			size = buffer != null ? buffer.length : 0;
		}
		else
		{
			// New data is appended to the pending tail, so parsing resumes where the last call
			// stopped.
			FInBuffer = SBUtils.sbConcatArrays(FInBuffer, buffer);
			data = FInBuffer;
			size = FInBuffer != null ? FInBuffer.length : 0;
		}
		while (true)
		{
			// processRawData returns how many bytes it consumed from ind, or zero when it needs
			// more data.
			processed = processRawData(data, ind, size);
			// Completes a Content-Length body: for example, Content-Length 5 with 5 bytes received
			// fires the body event, frees the request and returns to header stage. Chunked and
			// transfer-compressed bodies have length -1 and are completed in
			// processTransferEncodedData instead. This check also fires with Content-Length 0
			// right after a 401 or status page has switched to body stage.
			if (FConnStage.fpcOrdinal() == 1 && FCurrentRequestParams.getContentLength() >= 0L
					&& FCurrentRequestParams.getContentLength() == FCurrentRequestParams.FContentReceived)
			{
				doRequestBodyReceived(FCurrentRequestParams);
				Object[] paramsHolder = { FCurrentRequestParams };
				SBUtils.freeAndNil(paramsHolder);
				FCurrentRequestParams = (TElHTTPServerRequestParams) paramsHolder[0];
				FConnStage = TSBHTTPServerConnStage.csHeader;
			}
			// left counts the bytes still unprocessed after this round; zero or less means the
			// buffer was used up.
			left = size - processed;
			if (left <= 0)
			{
				// A fully consumed pending buffer is emptied, so the next call starts from the new
				// data alone.
				if (FInBuffer == data)
				{
					byte[][] bufHolder = { FInBuffer };
					SBUtils.setLength(bufHolder, 0);
					FInBuffer = bufHolder[0];
				}
				return;
			}
			// Nothing consumed means an incomplete head or a body stage that takes no more bytes;
			// the loop stops and the rest is kept.
			if (processed == 0)
				break;
			ind += processed;
			size = left;
		}

		// keep the unprocessed tail for the next call
		if (buffer != data)
		{
			// Working from FInBuffer, the unconsumed tail is moved to the front and the array is
			// shortened; for example, with 100 bytes and 30 left, bytes 70 to 99 move down to 0 to
			// 29.
			SBUtils.sbMove(FInBuffer, (FInBuffer != null ? FInBuffer.length : 0) - left, FInBuffer, 0, left);
			byte[][] bufHolder = { FInBuffer };
			SBUtils.setLength(bufHolder, left);
			FInBuffer = bufHolder[0];
		}
		else
		{
			// Working from the caller's array, FInBuffer is sized to the tail and the last left
			// bytes of buffer are copied into it.
			byte[][] bufHolder = { FInBuffer };
			SBUtils.setLength(bufHolder, left);
			FInBuffer = bufHolder[0];
			SBUtils.sbMove(buffer, (buffer != null ? buffer.length : 0) - left, FInBuffer, 0, left);
		}
	}

	/**
	 * @param requestInfo Specifies the information about the current HTTP request.
	 * @param sessionID Receives the session ID.
	 * @return true if the session cookie was found.
	 */
	protected final boolean extractSessionID(TElHTTPServerRequestParams requestInfo, String[] sessionID)
	{
		// Returns the value of the first cookie named FSessionCookieName. Each stored cookie entry
		// is split at ';' or ',' with quotes left in place, then each token is split at '=' with
		// quotes trimmed; for example, with the name S, the entry a=1; S="x" yields x.
		String[] s = { "" };
		String[] rs = { "" };
		boolean result = false;
		TElStringTokenizer tk = null;
		TElStringTokenizer tk2 = null;
		TElStringList sl = null;
		int i = 0;
		int j = 0;
		
		result = false;
		sessionID[0] = SBStrUtils.EmptyString;
		tk = new TElStringTokenizer();
		try
		{
			tk.setDelimiters(";,");
			tk.setOpeningQuote('"');
			tk.setClosingQuote('"');
			tk.setTrimQuotes(false);
			tk.setTrimSpaces(true);
			tk.setReturnEmptyTokens(false);
			tk2 = new TElStringTokenizer();
			try
			{
				tk2.setDelimiters("=");
				tk2.setTrimQuotes(true);
				tk2.setReturnEmptyTokens(true);
				int cookieLast = requestInfo.getCookies().getCount() - 1;
				for (i = 0; i <= cookieLast; i++)
				{
					tk.setSourceString(requestInfo.getCookies().getString(i));
					sl = tk.getAll();
					try
					{
						int tokenLast = sl.getCount() - 1;
						for (j = 0; j <= tokenLast; j++)
						{
							tk2.setSourceString(sl.getString(j));

							// Both a name and a value must be read before the name is compared.
							// The early return still runs each finally block, which frees the
							// token list and both tokenizers.
							if (tk2.getNext(s) && tk2.getNext(rs) && SBStrUtils.stringEquals(FSessionCookieName, s[0]))
							{
								sessionID[0] = rs[0];
								result = true;
								return result;
							}
						}
					}
					finally
					{
						Object[] slHolder = { sl };
						SBUtils.freeAndNil(slHolder);
						sl = (TElStringList) slHolder[0];
					}
				}
			}
			finally
			{
				Object[] tk2Holder = { tk2 };
				SBUtils.freeAndNil(tk2Holder);
				tk2 = (TElStringTokenizer) tk2Holder[0];
			}
		}
		finally
		{
			Object[] tkHolder = { tk };
			SBUtils.freeAndNil(tkHolder);
			tk = (TElStringTokenizer) tkHolder[0];
		}
		return result;
	}

	/**
	 * These session and OAuth2 wrappers fire their handler only when one is assigned; without a
	 * handler the call does nothing, so any flag the caller preset keeps its value.
	 */
	protected final void doSessionCreate(TElHTTPServerRequestParams requestInfo, TElHTTPSession session, String cookie)
	{
		if (FOnSessionCreate.method.code != null)
			FOnSessionCreate.invoke(this, requestInfo, session, cookie);
	}

	protected final void doSessionUpdate(TElHTTPServerRequestParams requestInfo, TElHTTPSession session)
	{
		if (FOnSessionUpdate.method.code != null)
			FOnSessionUpdate.invoke(this, requestInfo, session);
	}

	protected final void doSessionDestroy(TElHTTPServerRequestParams requestInfo, TElHTTPSession session)
	{
		if (FOnSessionDestroy.method.code != null)
			FOnSessionDestroy.invoke(this, requestInfo, session);
	}

	protected final void doAuthorizationDenied(TElHTTPServerRequestParams requestInfo, TElHTTPSession session)
	{
		if (FOnAuthorizationDenied.method.code != null)
			FOnAuthorizationDenied.invoke(this, requestInfo, session);
	}

	protected final void doAuthenticationSucceed(TElHTTPServerRequestParams requestInfo, TElHTTPSession session)
	{
		if (FOnAuthenticationSucceed.method.code != null)
			FOnAuthenticationSucceed.invoke(this, requestInfo, session);
	}

	/**
	 * Callers preset allowAccess to true, so with no handler the grant is allowed.
	 */
	protected final void doOAuth2PasswordGrantTypeRequested(String login, String scope, TSBBoolean allowAccess)
	{
		if (FOnOAuth2PasswordGrantTypeRequested.method.code != null)
			FOnOAuth2PasswordGrantTypeRequested.invoke(this, login, scope, allowAccess);
	}

	protected final void doOAuth2ClientCredentialsGrantTypeRequested(String clientID, String scope, TSBBoolean allowAccess)
	{
		if (FOnOAuth2ClientCredentialsGrantTypeRequested.method.code != null)
			FOnOAuth2ClientCredentialsGrantTypeRequested.invoke(this, clientID, scope, allowAccess);
	}

	/**
	 * Returns the number of input bytes consumed, not the number produced. When the transfer
	 * encoding named gzip or deflate, the compressed processor decodes the slice and only
	 * non-empty output reaches doData. Otherwise the slice is passed on as is, copied first when
	 * it is not the whole array so that doData sees only body bytes; for example, index 10 and
	 * size 20 of a 100-byte array give a 20-byte copy.
	 */
	protected final int processContentEncodedData(byte[] inBuffer, int index, int size)
	{
		TSBBoolean endReached = new TSBBoolean();
		byte[] buf = {};
		int result = 0;
		TSBBoolean.assign(false).fpcDeepCopy(endReached);
		result = 0;
		// FGZipped and FDeflated come from the Transfer-Encoding header, set in
		// parseHeaderTransferEncoding.
		if (FCurrentRequestParams.FGZipped || FCurrentRequestParams.FDeflated)
		{
			int[] processed = { result };
			buf = FReqCompressedProcessor.decodeData(inBuffer, index, size, processed, endReached);
			result = processed[0];
			if ((buf != null ? buf.length : 0) > 0)
				doData(buf);
		}
		else
		{
			if (!(index == 0 && (inBuffer != null ? inBuffer.length : 0) == size))
			{
				byte[][] bufHolder = { buf };
				SBUtils.setLength(bufHolder, size);
				buf = bufHolder[0];
				SBUtils.sbMove(inBuffer, index, buf, 0, size);
				doData(buf);
			}
			else
				doData(inBuffer);
			result = size;
		}
		byte[][] releaseHolder = { buf };
		SBUtils.releaseArray(releaseHolder);
		return result;
	}
	
	/**
	 * Takes body bytes off the wire. Without chunking it never reads past Content-Length: for
	 * example, length 100 with 90 received and 30 bytes available consumes 10 and leaves 20 for
	 * the next request. Length -1 means unknown, and then the whole slice is taken. With chunking,
	 * the chunked decoder returns the consumed count and its payload goes through content
	 * decoding.
	 */
	protected final int processTransferEncodedData(byte[] inBuffer, int index, int size)
	{
		TSBBoolean endReached = new TSBBoolean();
		byte[] buf = {};
		int result = 0;
		int toRecv = 0;
		result = 0;
		TSBBoolean.assign(false).fpcDeepCopy(endReached);
		if (!FCurrentRequestParams.FChunked)
		{
			if (FCurrentRequestParams.getContentLength() == -1L)
				toRecv = size;
			else
				toRecv = (int) SBUtils.min(size, FCurrentRequestParams.getContentLength() - FCurrentRequestParams.FContentReceived);
			// A zero count consumes nothing, so intDoData keeps the rest for later.
			// FContentReceived grows by the consumed count, which intDoData compares with
			// Content-Length.
			if (toRecv != 0)
			{
				result = processContentEncodedData(inBuffer, index, toRecv);
				FCurrentRequestParams.FContentReceived += result;
			}
			else
				result = 0;
		}
		else
		{
			int[] processed = { result };
			// The consumed count can differ from the decoded length, because the chunk framing is
			// removed.
			buf = FReqChunkedProcessor.decodeData(inBuffer, index, size, processed, endReached);
			result = processed[0];
			if ((buf != null ? buf.length : 0) > 0)
				processContentEncodedData(buf, 0, buf != null ? buf.length : 0);

			// The end of the chunked stream finishes the request here, because the length check in
			// intDoData only applies to a non-negative Content-Length.
			if (TSBBoolean.assign(endReached))
			{
				doRequestBodyReceived(FCurrentRequestParams);
				Object[] paramsHolder = { FCurrentRequestParams };
				SBUtils.freeAndNil(paramsHolder);
				FCurrentRequestParams = (TElHTTPServerRequestParams) paramsHolder[0];
				FConnStage = TSBHTTPServerConnStage.csHeader;
			}
		}
		byte[][] releaseHolder = { buf };
		SBUtils.releaseArray(releaseHolder);
		return result;
	}

	/**
	 * Dispatches one slice by connection stage and returns the bytes consumed from index. In
	 * header stage the slice is copied to a fresh array starting at 0, so a positive offset
	 * returned by parseHeader equals the count consumed.
	 */
	protected final int processRawData(byte[] inBuffer, int index, int size)
	{
		byte[] locInBuffer = {};
		int result = 0;
		int tmp = 0;
		// stage 0: request header, stage 2: data passed through as is, stage 1: request body
		if (FConnStage.fpcOrdinal() == 0)
		{
			// One request object lives from its first header byte until its body completes or it
			// is freed after an early response.
			if (FCurrentRequestParams == null)
				FCurrentRequestParams = new TElHTTPServerRequestParams();
			byte[][] bufHolder = { locInBuffer };
			SBUtils.setLength(bufHolder, size);
			locInBuffer = bufHolder[0];
			SBUtils.sbMove(inBuffer, index, locInBuffer, 0, size);
			// A result of zero or less means the header is not complete yet and nothing is
			// consumed. A positive result is the end offset of the header in the copy.
			tmp = parseHeader(locInBuffer, 0, size);
			byte[][] releaseHolder = { locInBuffer };
			SBUtils.releaseArray(releaseHolder);
			if (tmp <= 0)
				result = 0;
			else
				result = tmp;
		}
		else if (FConnStage.fpcOrdinal() == 2)
		{
			// Tunnel stage passes each byte to doData, copying when the slice is not the whole
			// array; the whole size counts as consumed.
			if (index > 0 || (inBuffer != null ? inBuffer.length : 0) > index + size)
			{
				byte[][] bufHolder = { locInBuffer };
				SBUtils.setLength(bufHolder, size);
				locInBuffer = bufHolder[0];
				SBUtils.sbMove(inBuffer, index, locInBuffer, 0, size);
				doData(locInBuffer);
				byte[][] releaseHolder = { locInBuffer };
				SBUtils.releaseArray(releaseHolder);
			}
			else
				doData(inBuffer);

			result = size;
		}
		else if (FConnStage.fpcOrdinal() == 1)
			result = processTransferEncodedData(inBuffer, index, size);
		else
			result = 0;
		return result;
	}
	
	/**
	 * written is reset to 0 first, so with no OnReceive handler the SSL layer is told that no
	 * bytes were read.
	 */
	protected final void doReceive(TObject sender, byte[] buffer, int maxSize, TSBInteger written)
	{
		TSBInteger.assign(0).fpcDeepCopy(written);
		if (FOnReceive.method.code != null)
			FOnReceive.invoke(this, buffer, maxSize, written);
	}

	protected final void doSend(TObject sender, byte[] buffer)
	{
		if (FOnSend.method.code != null)
			FOnSend.invoke(this, buffer);
	}

	protected void doSSLError(TObject sender, int errorCode, boolean fatal, boolean remote)
	{
		if (FOnSSLError.method.code != null)
			FOnSSLError.invoke(this, errorCode, fatal, remote);
	}

	protected final void doOpenConnection(TObject sender)
	{
		if (FOnOpenConnection.method.code != null)
			FOnOpenConnection.invoke(this);
	}

	protected final void doExtensionsReceived(TObject sender)
	{
		if (FOnExtensionsReceived.method.code != null)
			FOnExtensionsReceived.invoke(this);
	}

	protected final void doExtensionsPrepared(TObject sender)
	{
		if (FOnExtensionsPrepared.method.code != null)
			FOnExtensionsPrepared.invoke(this);
	}

	/**
	 * Returns an empty array when no OnKeyNeeded handler is assigned.
	 */
	protected final byte[] doKeyNeeded(TObject sender, String identity)
	{
		byte[] result = {};
		result = SBUtils.emptyArray();
		if (FOnKeyNeeded.method.code != null)
			result = FOnKeyNeeded.invoke(this, identity);
		return result;
	}

	protected final void doCloseConnection(TObject sender, TSBCloseReason closeReason)
	{
		if (FOnCloseConnection.method.code != null)
			FOnCloseConnection.invoke(this, closeReason);
	}

	protected final void doRenegotiationStart(TObject sender, boolean safe, TSBBoolean allow)
	{
		if (FOnRenegotiationStart.method.code != null)
			FOnRenegotiationStart.invoke(this, safe, allow);
	}

	protected final void doCertificateURLs(TObject sender, TElClientCertURLsSSLExtension certificateURLsExtension, TElMemoryCertStorage certificateList)
	{
		if (FOnCertificateURLs.method.code != null)
			FOnCertificateURLs.invoke(this, certificateURLsExtension, certificateList);
	}

	protected final void doCiphersNegotiated(TObject Sender)
	{
		if (FOnCiphersNegotiated.method.code != null)
			FOnCiphersNegotiated.invoke(this);
	}

	/**
	 * validate starts false, so without an OnCertificateValidate handler each client certificate
	 * is reported as not valid.
	 */
	protected final void doCertificateValidate(TObject sender, TElX509Certificate certificate, TSBBoolean validate)
	{
		TSBBoolean.assign(false).fpcDeepCopy(validate);
		if (FOnCertificateValidate.method.code != null)
			FOnCertificateValidate.invoke(this, certificate, validate);
	}

  /**
   * Without a handler it returns false and leaves N, G, S and V untouched; a handler fills these
   * arrays for UserName.
   */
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

  /**
   * Accept is forced to true before the handler runs, so the request is accepted unless the
   * handler sets it to false.
   */
  protected final void doRequestHeadersReceived(TElHTTPServerRequestParams RequestInfo, TSBBoolean Accept) {

    TSBBoolean.assign(true).fpcDeepCopy(Accept);
    if (FOnRequestHeadersReceived.method.code!=null) FOnRequestHeadersReceived.invoke(this, RequestInfo, Accept);
  }

  /**
   * Unlike doRequestHeadersReceived, this does not preset Accept; parseHeader sets it to true
   * before calling.
   */
  protected final void doAfterAuthorization(TElHTTPServerRequestParams RequestInfo, TSBBoolean Accept) {

    if (FOnAfterAuthorization.method.code!=null) FOnAfterAuthorization.invoke(this, RequestInfo, Accept);
  }

  /**
   * Finishes a request body. When a session manager is set and the body was collected, the body is
   * parsed as URL-encoded parameters: without grant_type it is a login form, otherwise an OAuth2
   * token request answered with JSON. OAuth2 branches return before the body event, and a failed
   * login returns after sending the login page again. A successful login without a stored redirect
   * URL falls through, and OnRequestBodyReceived then fires if FFireOnBodyEvent is still true.
   */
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
      // The collected bytes become a string and collection is switched off before parsing starts,
      // so collection stays off even if parsing fails.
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
			    // For example, with the default limit of 3, a session that already has 3 attempts
			    // is refused with 403 before the password is checked.
			    sendStatusCode (403);
			    return;
			  }
			  if (FUseCSRFAttacksProtection) {
			    CSRFToken = SL.value(FCSRFFieldName);
			    // The posted token must equal the value stored by the last login page sent to this
			    // session; a mismatch or a missing field gives 400.
			    if (!SBStrUtils.stringEquals(CSRFToken, FCurrentSession.getCSRFValue())) {
			      sendStatusCode (400);
			      return;
			    }
			  }
			  Login = SL.value(FAuthFormLoginFieldName);
			  TSBString.assign(SL.value(FAuthFormPasswordFieldName)).fpcDeepCopy(ReceivedPass);
			  ((TElHTTPCustomRequestParams)FCurrentRequestParams).setUsername(Login);
			  TSBBoolean.assign(false).fpcDeepCopy(LoggedIn);
			  // The handler gets the posted password and decides through LoggedIn, which starts
			  // false.
			  doGetUserPassword(ReceivedPass, LoggedIn);
			  // The attempt counter grows on each checked login, successful or not.
			  FCurrentSession.setAuthAttempts((FCurrentSession.getAuthAttempts() + 1));
			  SBUtils.releaseString(ReceivedPass);
			  // A rejected login sends the login page again, with a new CSRF token when that check
			  // is on.
			  if (!TSBBoolean.assign(LoggedIn)) {
			    sendAuthRequiredPage();
			    return;
				} else {
					  FCurrentSession.setUsername(Login);
			    FCurrentSession.setAuthenticated(true);
			    doSessionUpdate(RequestInfo, FCurrentSession);
			    doAuthenticationSucceed(RequestInfo, FCurrentSession);
			    // The redirect URL was stored when parseHeader created the session and holds the
			    // URL first requested, so the user returns there after logging in.
			    String redirectURL = getCurrentSession().getRedirectURL();
			    if (redirectURL != null && redirectURL.length() > 0)  {
			      sendRedirectTo((String)(FCurrentSession.getRedirectURL()));
			      return;
					}
				}
			} else {
			
			// try use OAuth 2
			if (SBStrUtils.stringEquals(GrantType, "authorization_code")) {
			  // authorization_code: client_id and client_secret in the body must match a
			  // registered application; an empty id, an unknown id or a wrong secret each gives
			  // the JSON error.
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
			// The code was issued with the consent page for one session. The posted redirect_uri
			// must equal that session's stored redirect URL when one is stored.
			Sess = FSessionManager.findByAuthCode(Code);
			if (Sess!=null) {
			  if ( (Sess.getRedirectURL() != null && Sess.getRedirectURL().length() > 0)) {
			    if (!SBStrUtils.stringEquals(RedirectURI, Sess.getRedirectURL())) {
			      sendJsonError();
			      return;
				}
			}
			// The expiry restarts at exchange time: getTokenTTL seconds times 1000 milliseconds,
			// so 3600 gives now plus 3600000. The tokens made with the code are returned
			// unchanged.
			Sess.setTokenExpires(SBUtils.dateTimeAddMillis(SBUtils.utcNow(), (getTokenTTL() * 1000)));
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
			  // refresh_token: both tokens of the matching session are replaced by new random ones
			  // and the expiry restarts, so the old refresh token is no longer the one stored on
			  // the session.
			  if (SBStrUtils.stringEquals(GrantType, "refresh_token")) {
			  RefreshToken = SL.value("refresh_token");
			  Sess = FSessionManager.findByRefreshToken(RefreshToken);
			  if (Sess!=null) {
			    Sess.setAccessToken(SBRandom.sbRndString(FTokenLength));
			    Sess.setRefreshToken(SBRandom.sbRndString(FTokenLength));
			    Sess.setTokenExpires(SBUtils.dateTimeAddMillis(SBUtils.utcNow(), (getTokenTTL() * 1000)));
			    sendAccessToken(Sess.getAccessToken(), Sess.getRefreshToken(), FTokenTTL);
			    String[] _tempStr = new String[] {RefreshToken};
			    SBUtils.releaseString(_tempStr);
			    RefreshToken = _tempStr[0];
			  } else {
			    sendJsonError();
			      }
			}
			else  {
			  // password grant: client authentication is optional here because
			  // checkBasicAuthForOAuth2 passes when no Authorization header is sent. The OAuth2
			  // password event may refuse the grant, and then the user's password goes through
			  // OnGetUserPassword.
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
				// Allow starts true, so without a handler the grant goes on.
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
			// A successful password grant creates and registers a new authenticated session that
			// carries the tokens, and its cookie is sent with the JSON response.
			Sess = new TElHTTPSession();
			Sess.generate(FSessionTTL);
			Sess.setAccessToken(SBRandom.sbRndString(FTokenLength));
			Sess.setRefreshToken(SBRandom.sbRndString(FTokenLength));
			Sess.setTokenExpires(SBUtils.dateTimeAddMillis(SBUtils.utcNow(), (getTokenTTL() * 1000)));
				Sess.setAuthenticated(true);
			// The cookie has the form name=id; Path=/, with ; Expires=date appended when
			// FSessionTTL is above zero; this matches the session cookie built in parseHeader.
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
				// client_credentials: unlike the password grant, this needs a Basic header with a
				// non-empty client id and a matching secret. The client-credentials event may then
				// refuse, and otherwise a new authenticated session is created as for the password
				// grant.
				if (SBStrUtils.stringEquals(GrantType, "client_credentials")) {
			  Scope = SBEncoding.urlDecode(SL.value("scope"), false);
			  String[] _tempClientID = new String[] {ClientID};
			  boolean basicAuthPassed = checkBasicAuthForOAuth2(_tempClientID);
			  ClientID = _tempClientID[0];
			  if (!basicAuthPassed || ClientID == null || ClientID.length() == 0) {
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
			  Sess.setTokenExpires(SBUtils.dateTimeAddMillis(SBUtils.utcNow(), (getTokenTTL() * 1000)));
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
			  // Any other grant_type value gets the JSON error.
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
        catch (Exception e) {
          // defaultExceptionHandler decides whether the exception is rethrown; if it is not,
          // processing goes on to the body event.
          if (SBUtils.defaultExceptionHandler(e)) {
            throw e;
          }
        }
    }
    if ((FFireOnBodyEvent) && (FOnRequestBodyReceived.method.code!=null)) FOnRequestBodyReceived.invoke(this, RequestInfo);
  }

  /**
   * Lets the application configure the new WebSocket server before the handshake response is
   * composed from it.
   */
  protected final void doBeforeWebSocketServerUsed() {

    if (FOnBeforeWebSocketServerUsed.method.code!=null) FOnBeforeWebSocketServerUsed.invoke(this, FWSServer);
  }

  protected final void doWebSocketConnectionEstablished() {

    if (FOnWebSocketConnectionEstablished.method.code!=null) FOnWebSocketConnectionEstablished.invoke(this, FWSServer);
  }

/**
 * Secure HTTP server.<para>
 * This server can be used either to host normal HTTP sites (over HTTP), or secure ones (HTTPS).
 * </para>
 */
    
    /**
     * Determines whether a request is a WebSocket opening handshake request.
     * Returns true if the request matches the WebSocket's opening handshake request, returns false otherwise.
     * Internal method. Do not call.
     */
    protected final boolean checkIfWebSocketRequest(TElHTTPServerRequestParams RequestInfo) {
        boolean result = false;
  String Upgrade = "";
  String Connection = "";

  result = false;
  Upgrade = TElHTTPUtils.getHeaderByName(((TElHTTPParams)RequestInfo).getCustomHeaders(), 
  					"Upgrade");
  Connection = ((TElHTTPCustomRequestParams)RequestInfo).getConnection();

  // Needs method ordinal 0, version ordinal 1, a non-empty Host, an Upgrade header containing
  // WEBSOCKET and a Connection header containing UPGRADE (both case-insensitive substring tests),
  // a non-empty Sec-WebSocket-Key and a Sec-WebSocket-Version of exactly 13. For example,
  // Connection: keep-alive, Upgrade passes the Connection test.
  if (RequestInfo.getMethod().fpcOrdinal() == 0
	  && RequestInfo.getHTTPVersion().fpcOrdinal() == 1)
	{
	  // host present
	  String host = ((TElHTTPCustomRequestParams)RequestInfo).getHost();
	  // In this code, stringIndexOf results from 1 upward mean the text was found.
	  if (host != null && host.length() > 0
		  && SBStrUtils.stringIndexOf(SBStrUtils.upperCase(Upgrade), "WEBSOCKET") >= 1)
		{
		  // the "Upgrade" header must include the "WebSocket" keyword, the "Connection" header the "Upgrade" token
		  if (SBStrUtils.stringIndexOf(SBStrUtils.upperCase(Connection), "UPGRADE") >= 1)
			{
			  if (!SBStrUtils.stringEquals(TElHTTPUtils.getHeaderByName(((TElHTTPParams)RequestInfo).getCustomHeaders(), 
					  "Sec-WebSocket-Key"), "") &&
			  // Key is required
			  SBStrUtils.stringEquals(TElHTTPUtils.getHeaderByName(((TElHTTPParams)RequestInfo).getCustomHeaders(), 
					  "Sec-WebSocket-Version"), "13"))
				{
				  // version must be 13
				  result = true;
				}
			}
		}
	}
return result;	
}
    
    /**
     * Returns whether the underlying SSL server is active.
     */
    public final boolean getActive() {
        boolean result = false;
        result = ((TElSSLClass)FServer).getActive();
        return result;
    }

    /**
     * Whether SSL is enabled.
     */
    public final boolean getSSLMode() {
        // SSL mode is the SSL server's enabled flag; getResponseCookies reads it to decide whether
        // cookies marked secure may be sent.
        boolean result = false;
        result = FServer.getEnabled();
        return result;
    }

    /**
     * Whether SSL is enabled.
     */
    public final void setSSLMode(boolean Value) {
        FServer.setEnabled(Value);
    }

    /**
     * Protocol versions available for negotiation.
     */
    public final short getSSLVersions() {
        short result = 0;
        result = ((TElSSLClass)FServer).getVersions();
        return result;
    }

    /**
     * Protocol versions available for negotiation.
     */
    public final void setSSLVersions(short Value) {
        ((TElSSLClass)FServer).setVersions(Value);
    }

    /**
     * Whether client should send a certificate in order to be accepted.
     */
    protected final boolean getClientAuthentication() {
        // Protected; made public as getSSLClientAuthentication.
        boolean result = false;
        result = FServer.getClientAuthentication();
        return result;
    }

    /**
     * Whether client should send a certificate in order to be accepted.
     */
    protected final void setClientAuthentication(boolean Value) {
        FServer.setClientAuthentication(Value);
    }

    /**
     * Certificate storage containing the certificate and the key.
     */
    public final void setCertStorage(TElCustomCertStorage Value) {
        FServer.setCertStorage(Value);
    }

    /**
     * Session pool to be used for SSL session persistence.
     */
    public final void setSSLSessionPool(TElSessionPool Value) {
        FServer.setSessionPool(Value);
    }

    /**
     * Defines the client certificate storage, if any (optional).
     */
    public final void setClientCertStorage(TElCustomCertStorage Value) {
        FServer.setClientCertStorage(Value);
    }

    /**
     * Protected; made public as getSSLAuthenticationLevel.
     */
    protected final TSBAuthenticationLevel getAuthenticationLevel() {
        TSBAuthenticationLevel result = TSBAuthenticationLevel.alRequestCert;
        result = FServer.getAuthenticationLevel();
        return result;
    }

    /**
     * Certificate storage containing the certificate and the key.
     */
    public final TElCustomCertStorage getCertStorage() {
        TElCustomCertStorage result = null;
        result = FServer.getCertStorage();
        return result;
    }

    /**
     * Defines the client certificate storage, if any (optional).
     */
    public final TElCustomCertStorage getClientCertStorage() {
        TElCustomCertStorage result = null;
        result = FServer.getClientCertStorage();
        return result;
    }

    /**
     * Protected; made public as getSSLForceCertificateChain.
     */
    protected final boolean getForceCertificateChain() {
        boolean result = false;
        result = FServer.getForceCertificateChain();
        return result;
    }

    /**
     * SSL extensions of the server.
     */
    public final TElServerSSLExtensions getSSLExtensions() {
        TElServerSSLExtensions result = null;
        result = FServer.getExtensions();
        return result;
    }

    /**
     * Keeps remote peer's extensions during SSL handshake.
     */
    public final TElCustomSSLExtensions getSSLPeerExtensions() {
        TElCustomSSLExtensions result = null;
        result = FServer.getPeerExtensions();
        return result;
    }

    /**
     * Session pool to be used for SSL session persistence.
     */
    public final TElSessionPool getSSLSessionPool() {
        TElSessionPool result = null;
        result = FServer.getSessionPool();
        return result;
    }

    protected final void setAuthenticationLevel(TSBAuthenticationLevel Value) {
        FServer.setAuthenticationLevel(Value);
    }

    protected final void setForceCertificateChain(boolean Value) {
        FServer.setForceCertificateChain(Value);
    }

    /**
     * Credential store to be used during the SRP handshake.
     */
    public final TElSRPCredentialStore getSRPCredentialStore() {
        TElSRPCredentialStore result = null;
        result = FServer.getSRPCredentialStore();
        return result;
    }

    /**
     * Credential store to be used during the SRP handshake.
     */
    public final void setSRPCredentialStore(TElSRPCredentialStore Value) {
        FServer.setSRPCredentialStore(Value);
    }

    /**
     * Called by open before the SSL server starts. It returns to header stage and empties
     * FInBuffer, so no bytes left from an earlier connection are parsed, then resets the request
     * decoders.
     */
    protected final void initializeFields() {
        FConnStage = TSBHTTPServerConnStage.csHeader;
    byte[][] holder = new byte[1][];
    system.fpc_initialize_array_dynarr(holder,0);
    byte[][] buffer = holder;
    buffer[0] = FInBuffer;
     SBUtils.setLength(buffer, 0);;
    FInBuffer = buffer[0];
    initializeRequestFields();
}

    /**
     * Argument false is used for the request decoders here and in parseHeader;
     * composeResponseHeader passes true for the response encoders.
     */
    protected final void initializeRequestFields() {
        FReqChunkedProcessor.initialize(false);
        FReqCompressedProcessor.initialize(false);
}


    /**
     * Reads the Accept-Encoding list into the accept flags. Each comma-separated item is split at
     * its ';' into a name and a parameter part, both upper-cased, and only a parameter exactly
     * equal to Q=0 refuses an encoding. For example, deflate, gzip;q=0 accepts deflate and refuses
     * gzip, while gzip;q=0.5 accepts gzip. Names that are not listed keep their earlier flags.
     */
    protected final void parseHeaderAcceptEncoding(String HeaderValue) {
        
  String Encoding = "";
  String Rest = "";
  TElStringTokenizer Tok = null;
  TElStringList EncList = null;
  int N = 0;
  int i = 0;
  int p = 0;

  Tok = new TElStringTokenizer();
  try
	{
	  Tok.setReturnEmptyTokens(false);
	  Tok.setDelimiters(",");
	  Tok.setSourceString(HeaderValue);
	  Tok.setTrimSpaces(true);
	  EncList = Tok.getAll();
	  try
		{
		  N = EncList.getCount() - 1;
		  for (i = 0; i <= N; i++)
			{
			  Encoding = EncList.getString(i);
			  Rest = "";
			  // check if there's a rest
			  p = SBStrUtils.stringIndexOf(Encoding, (char)';');
			  // A ';' at position 1 leaves the whole token as the name, the same as a token with
			  // no ';'.
			  if (p <= 1)
				// no rest
				Encoding = SBStrUtils.stringToUpper(Encoding);
			  else
				{
				  // there's a rest
				  Rest = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(SBStrUtils.stringSubstring(Encoding, (1 + p))));
				  Encoding = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(SBStrUtils.stringSubstring(Encoding, 1, (p - 1))));
				}
			  // now parse and set the options
			  if ("GZIP".equals(Encoding))
				{
				  FCurrentRequestParams.FAcceptGZip = ("Q=0".equals(Rest) == false);
				  // gzip is preferred only when it is the first item, which matters to useGzip
				  // when both gzip and deflate are accepted.
				  if (i == 0)
					FCurrentRequestParams.FPreferGzip = true;
				}
			  else
				if ("DEFLATE".equals(Encoding))
				  FCurrentRequestParams.FAcceptDeflate = ("Q=0".equals(Rest) == false);
				else
				  if ("IDENTITY".equals(Encoding))
					FCurrentRequestParams.FAcceptIdentity = ("Q=0".equals(Rest) == false);
			  String[] holder = new String[1];
		system.fpc_initialize_array_unicodestring(holder,0);
		String[] buffer = holder;
		buffer[0] = Rest;
		 SBUtils.releaseString(buffer);;
		Rest = buffer[0];
			}
		  // Compression counts as accepted when either gzip or deflate is accepted; identity plays
		  // no part.
		  FCurrentRequestParams.FAcceptCompression = FCurrentRequestParams.FAcceptGZip || FCurrentRequestParams.FAcceptDeflate;
		}
	   finally
		{
		  Object[] wrapper = new Object[1];
		wrapper[0] = EncList;
		 SBUtils.freeAndNil(wrapper);;
		EncList = (TElStringList)wrapper[0];
		}
	  
	}
   finally
	{
	  Object[] wrapper1 = new Object[1];
		wrapper1[0] = Tok;
		 SBUtils.freeAndNil(wrapper1);;
		Tok = (TElStringTokenizer)wrapper1[0];
	  Rest = "";
	  Encoding = "";
	}
}


    
    /**
     * Parses the Transfer-Encoding header value into the current request parameters.
     */
    protected final void parseHeaderTransferEncoding(String HeaderValue) {
        
  // Each comma-separated item sets one flag, and an unknown item sets FInvalidTransferEnc; for
  // example, gzip, chunked sets FGZipped and FChunked. The caller has already upper-cased the
  // value.
  String Encoding = "";
  TElStringTokenizer Tok = null;
  TElStringList EncList = null;
  int N = 0;
  int i = 0;

  Tok = new TElStringTokenizer();
  try
	{
	  Tok.setReturnEmptyTokens(false);
	  Tok.setDelimiters(",");
	  Tok.setSourceString(HeaderValue);
	  Tok.setTrimSpaces(true);
	  EncList = Tok.getAll();
	  try
		{
		  N = EncList.getCount() - 1;
		  for (i = 0; i <= N; i++)
			{
			  Encoding = SBStrUtils.upperCase(EncList.getString(i));
			  if ("CHUNKED".equals(Encoding))
				FCurrentRequestParams.FChunked = true;
			  else
				if ("GZIP".equals(Encoding))
				  FCurrentRequestParams.FGZipped = true;
				else
				  if ("DEFLATE".equals(Encoding))
					FCurrentRequestParams.FDeflated = true;
				  else
					if ("IDENTITY".equals(Encoding))
					  FCurrentRequestParams.FIdentity = true;
					else
					  FCurrentRequestParams.FInvalidTransferEnc = true;
			}
		}
	   finally
		{
		  Object[] wrapper = new Object[1];
		wrapper[0] = EncList;
		 SBUtils.freeAndNil(wrapper);;
		EncList = (TElStringList)wrapper[0];
		}
	  
	}
   finally
	{
	  Object[] wrapper1 = new Object[1];
		wrapper1[0] = Tok;
		 SBUtils.freeAndNil(wrapper1);;
		Tok = (TElStringTokenizer)wrapper1[0];
	  Encoding = "";
	}
}

    
    /**
     * Reads a bytes= range list into the request's accept-ranges. It returns true also for another
     * unit, with no ranges stored. Each comma item is split at its '-', and a missing or
     * unparsable bound is stored as -2: for example, bytes=0-99,500- gives (0, 99) and (500, -2),
     * and bytes=-500 gives (-2, 500).
     */
    protected final boolean parseHeaderRange(String RangeValue) {
        boolean result = false;
  String ARangeStr = "";
  TElStringTokenizer Tok = null;
  TElStringList RangeList = null;
  long ARangeFrom = 0;
  long ARangeTo = 0;
  int i = 0;
  int p = 0;

  try
	{
	  result = true;
	  RangeValue = SBStrUtils.stringToUpper(RangeValue);
	  if (SBStrUtils.stringStartsWith(RangeValue, "BYTES="))
		{
		  Tok = new TElStringTokenizer();
		  try
			{
			  Tok.setReturnEmptyTokens(false);
			  Tok.setDelimiters(",");
			  // Start 7 skips the six characters of BYTES=.
			  Tok.setSourceString(SBStrUtils.stringSubstring(RangeValue, 1 + 6));
			  Tok.setTrimSpaces(true);
			  RangeList = Tok.getAll();
			  ((TElHTTPCustomRequestParams)FCurrentRequestParams).getAcceptRanges().setRangeCount(RangeList.getCount());
			  // The range count is the item count, so an item without '-' still takes a slot whose
			  // bounds are not set.
			  int _for_1 = RangeList.getCount() - 1;
			  for (i = 0; i <= _for_1; i++)
				{
				  ARangeStr = RangeList.getString(i);
				  p = SBStrUtils.stringIndexOf(ARangeStr, (char)'-');
				  if (p >= 1)
					{
					  ARangeFrom = -2;
					  ARangeTo = -2;
					  if (p > 1)
						ARangeFrom = SBStrUtils.strToInt64Def(SBStrUtils.stringSubstring(ARangeStr, 1, (p - 1)), -2);
					  if (ARangeStr != null && ARangeStr.length() > p)
						ARangeTo = SBStrUtils.strToInt64Def(SBStrUtils.stringSubstring(ARangeStr, 1 + p), -2);
					  ((TElHTTPCustomRequestParams)FCurrentRequestParams).getAcceptRanges().setRangeStart(i, ARangeFrom);
					  ((TElHTTPCustomRequestParams)FCurrentRequestParams).getAcceptRanges().setRangeEnd(i, ARangeTo);
					}
				}
			  Object[] wrapper = new Object[1];
		wrapper[0] = RangeList;
		 SBUtils.freeAndNil(wrapper);;
		RangeList = (TElStringList)wrapper[0];
			}
		   finally
			{
			  Object[] wrapper1 = new Object[1];
		wrapper1[0] = Tok;
		 SBUtils.freeAndNil(wrapper1);;
		Tok = (TElStringTokenizer)wrapper1[0];
			  String[] holder = new String[1];
		system.fpc_initialize_array_unicodestring(holder,0);
		String[] buffer = holder;
		buffer[0] = ARangeStr;
		 SBUtils.releaseString(buffer);;
		ARangeStr = buffer[0];
			}
		  
		}
	}
  catch(Exception e)
	{
	  // An exception becomes a false result unless defaultExceptionHandler asks for a rethrow;
	  // parseHeader then keeps the header among the custom headers.
	  if (SBUtils.defaultExceptionHandler(e))
        throw e;
      else {
	    result = false;	
      }    
	}
return result;	
}

    
    /**
     * Reads a Content-Range value of the form bytes start-end/size. For example, bytes 0-99/1000
     * splits on '-' and '/' into 0, 99 and 1000. A size that does not parse, such as *, is stored
     * as -2, while an unparsable start or end gives false. Fewer than three parts also give false,
     * and parseHeader then leaves the header in the custom header list.
     */
    protected final boolean parseHeaderContentRange(String RangeValue) {
        boolean result = false;
  TElStringTokenizer Tok = null;
  TElStringList RangeList = null;

  result = false;
  RangeValue = SBStrUtils.upperCase(RangeValue);
  if (SBStrUtils.stringStartsWith(RangeValue, "BYTES "))
	{
	  Tok = new TElStringTokenizer();
	  try
		{
		  Tok.setSourceString(SBStrUtils.stringSubstring(RangeValue, 1 + 6));
		  Tok.setReturnEmptyTokens(false);
		  Tok.setDelimiters("-/");
		  RangeList = Tok.getAll();
		  if (RangeList.getCount() >= 3)
			{
			  try
				{
				  ((TElHTTPParams)FCurrentRequestParams).setContentRangeStart(SBStrUtils.strToInt64(RangeList.getString(0)));
				  ((TElHTTPParams)FCurrentRequestParams).setContentRangeEnd(SBStrUtils.strToInt64(RangeList.getString(1)));
				  ((TElHTTPParams)FCurrentRequestParams).setContentRangeFullSize(SBStrUtils.strToInt64Def(RangeList.getString(2), -2));
				  result = true;
				}
			  catch(Exception e)
				{
				  if (SBUtils.defaultExceptionHandler(e))
					throw e;
				  else
				    result = false;	  
				  
				}
			}
		  else
			result = false;
		  Object[] wrapper = new Object[1];
		wrapper[0] = RangeList;
		 SBUtils.freeAndNil(wrapper);;
		RangeList = (TElStringList)wrapper[0];
		}
	   finally
		{
		  Object[] wrapper1 = new Object[1];
		wrapper1[0] = Tok;
		 SBUtils.freeAndNil(wrapper1);;
		Tok = (TElStringTokenizer)wrapper1[0];
		}
	  
	}
return result;	
}

    
    /**
     * Splits the Cookie header value into the cookie list of the current request.
     */
    protected final void parseHeaderCookie(String HeaderValue) {
        // Each ';'-separated piece is trimmed and stored as its own cookie entry, and empty pieces
        // are dropped; extractSessionID splits these entries again.
        TElStringTokenizer Tok = null;

  Tok = new TElStringTokenizer();
  try
	{
	  Tok.setReturnEmptyTokens(false);
	  Tok.setDelimiters(";");
	  Tok.setSourceString(HeaderValue);
	  Tok.setTrimSpaces(true);
	  Tok.getAll(((TElHTTPParams)FCurrentRequestParams).getCookies());
	}
   finally
	{
	  Object[] wrapper = new Object[1];
		wrapper[0] = Tok;
		 SBUtils.freeAndNil(wrapper);;
		Tok = (TElStringTokenizer)wrapper[0];
	}
}


    /**
     * Parses a complete request head and acts on it. It returns -1 while the head is incomplete,
     * and otherwise the bytes consumed: the end index plus two delimiters, so a two-byte delimiter
     * and an end index of 50 give 54. After storing the request line and the known headers, it
     * resolves the session, handles the login, logout and OAuth2 URLs, runs authorization and sets
     * the stage for a body, a tunnel or a WebSocket.
     */
    protected final int parseHeader(byte[] Header, int Index, int Size)
    {
      try{
        TSBBoolean Accept;
        String HeaderName;
        String HeaderValue;
        byte[] TmpS;
        String TempStr;
        String FCurHeader;
        String Key;
        String Option;
        byte[] Delimiter;
        String Cookie;
        String DTStr;
        String SessID;
        String Token;
        String TokenURL;
        int result = 0;
        int headerIndex = 0;
        int AIndex = 0;
        int EndHeaderIndex = 0;
        boolean HeaderKnown = false;
        TElHTTPServerResponseParams Resp = null;
        TElHTTPSession Sess = null;
        Accept = new TSBBoolean();
        HeaderName = "";
        HeaderValue = "";
        TmpS = new byte[0];
        TempStr = "";
        FCurHeader = "";
        Key = "";
        Option = "";
        Delimiter = new byte[0];
        Cookie = "";
        DTStr = "";
        SessID = "";
        Token = "";
        TokenURL = "";
        {
            byte[][] btmp = new byte[][]{TmpS};
            SBUtils.setLength(btmp, 0);
            TmpS = btmp[0];
        }
        // Reset for each request; later steps clear it when the server answers the request itself.
        FFireOnBodyEvent = true;
        EndHeaderIndex = 0;
        {
            byte[][] btmp = new byte[][]{Delimiter};
            SBUtils.setLength(btmp, 0);
            Delimiter = btmp[0];
        }
        {
            byte[][] btmp = new byte[][]{Delimiter};
            int[] itmp = new int[]{EndHeaderIndex};
            // Reports the delimiter bytes and the index where the head ends, or false when they
            // are not found; nothing is consumed then.
            boolean delimiterFound = SBHTTPSCommon.httpHeaderGetDelimiter(Header, Index, Size, btmp, itmp);
            Delimiter = btmp[0];
            EndHeaderIndex = itmp[0];
            if (!delimiterFound)
            {
                result = -1;
                return result;
            }
        }
        try{
            // From here Header holds only the head, starting at 0.
            Header = SBStrUtils.sbCopy(Header, Index, EndHeaderIndex - Index);
            result = EndHeaderIndex + ((Delimiter != null ? Delimiter.length : 0) << 1);
            AIndex = SBStrUtils.sbPos(Delimiter, Header, 0);
            // The first line, the request line, is isolated for the method, URL and version.
            if (AIndex != -1)
                TmpS = SBStrUtils.sbCopy(Header, 0, AIndex);
            else
                TmpS = Header;
            AIndex = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.SpaceByteArray), TmpS, 0);
            if (AIndex != -1)
            {
                // fetching method and the request string
                FCurrentRequestParams.FMethodStr = SBStrUtils.upperCase(SBUtils.stringOfBytes(SBStrUtils.sbCopy(TmpS, 0, AIndex)));
                // The method word is upper-cased first, so get and GET match alike; an unknown
                // word is kept as a custom method.
                if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "GET")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmGet);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "POST")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmPost);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "HEAD")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmHead);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "PUT")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmPut);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "DELETE")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmDelete);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "OPTIONS")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmOptions);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "CONNECT")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmConnect);
                else if ((system.fpc_unicodestr_compare_equal(FCurrentRequestParams.FMethodStr, "TRACE")) == 0)
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmTrace);
                else
                {
                    FCurrentRequestParams.setMethod(TSBHTTPMethod.hmCustom);
                    FCurrentRequestParams.setCustomMethod(FCurrentRequestParams.FMethodStr);
                }
                TmpS = SBStrUtils.sbCopy(TmpS, AIndex + 1, TmpS != null ? TmpS.length : 0);
                // The URL runs up to the second space; with no second space the request is refused
                // with error 100360.
                AIndex = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.SpaceByteArray), TmpS, 0);
                if (AIndex != -1)
                    FCurrentRequestParams.setURL(SBUtils.stringOfBytes(SBStrUtils.sbCopy(TmpS, 0, AIndex)));
                else
                    throw new EElHTTPSServerError("Invalid client request.", 100360);
                // The rest of the request line must equal one of the two version byte arrays
                // exactly, or error 100360 is thrown.
                TmpS = SBStrUtils.sbCopy(TmpS, AIndex + 1, TmpS != null ? TmpS.length : 0);
                // fetching the HTTP version
                if (SBUtils.compareContent(TmpS, TByteArrayConst.assign(SBHTTPSConstants.HTTP10ByteArray)))
                    FCurrentRequestParams.setHTTPVersion(TSBHTTPVersion.hvHTTP10);
                else if (SBUtils.compareContent(TmpS, TByteArrayConst.assign(SBHTTPSConstants.HTTP11ByteArray)))
                    FCurrentRequestParams.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
                else
                    throw new EElHTTPSServerError("Invalid client request.", 100360);
            }
            else
                throw new EElHTTPSServerError("Invalid client request.", 100360);
            // The head is split into lines with the request line first; removing entry 0 leaves
            // only header lines.
            splitHeaders(Header, Delimiter);
            FCurrentRequestParams.getCustomHeaders().removeAt(0);
            // Keep-alive starts true only for version ordinal 1; a Connection header may change
            // it.
            FCurrentRequestParams.setKeepAlive(FCurrentRequestParams.getHTTPVersion().fpcOrdinal() == 1);
            headerIndex = 0;
            // headerIndex advances only past headers kept as custom; a recognized header is
            // removed, which shifts the next one into the same index.
            while (headerIndex < FCurrentRequestParams.getCustomHeaders().getCount())
            {
                FCurHeader = FCurrentRequestParams.getCustomHeaders().getString(headerIndex);
                HeaderKnown = false;
                {
                    String[] stmp = new String[1];
                    String[] stmp1 = new String[1];
                    // A line without ':' is taken whole as the name. Names are compared
                    // upper-cased, and values are trimmed.
                    boolean btmp = SBStrUtils.stringSplitPV(FCurHeader, stmp, stmp1, ':');
                    HeaderName = stmp[0];
                    HeaderValue = stmp1[0];
                    if (!btmp)
                        HeaderName = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(FCurHeader));
                    else
                    {
                        HeaderName = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(HeaderName));
                        HeaderValue = SBStrUtils.stringTrim(HeaderValue);
                    }
                }
                // date field
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "DATE")) == 0)
                    try{
                        // An unparsable Date falls back to the current time unless
                        // defaultExceptionHandler rethrows; the other date headers below are
                        // simply left unset.
                        HeaderKnown = true;
                        FCurrentRequestParams.setDate(TElHTTPUtils.httpTimeToDateTime(HeaderValue));
                    }
                    catch(Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            // on Exception
                            FCurrentRequestParams.setDate(new Date());
                        }
                    }
                // user-agent field
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "USER-AGENT")) == 0)
                    try{
                        HeaderKnown = true;
                        FCurrentRequestParams.setUserAgent(HeaderValue);
                    }
                    catch(Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            // on Exception , do nothing
                        }
                    }
                // content-type field
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-TYPE")) == 0)
                    try{
                        HeaderKnown = true;
                        FCurrentRequestParams.setContentType(HeaderValue);
                    }
                    catch(Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            // on Exception , do nothing
                        }
                    }
                // if-modified-since field
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "IF-MODIFIED-SINCE")) == 0)
                    try{
                        HeaderKnown = true;
                        FCurrentRequestParams.setIfModifiedSince(TElHTTPUtils.httpTimeToDateTime(HeaderValue));
                    }
                    catch(Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            // on Exception , do nothing
                        }
                    }
                // if-unmodified-since field
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "IF-UNMODIFIED-SINCE")) == 0)
                    try{
                        HeaderKnown = true;
                        FCurrentRequestParams.setIfUnmodifiedSince(TElHTTPUtils.httpTimeToDateTime(HeaderValue));
                    }
                    catch(Exception e)
                    {
                        if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                        else
                        {
                            // on Exception , do nothing
                        }
                    }
                // Host and the headers after it form one if-else chain, so at most one of them
                // matches a line.
                if ((system.fpc_unicodestr_compare_equal(HeaderName, "HOST")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setHost(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "ACCEPT")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setAccept(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "ACCEPT-CHARSET")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setAcceptCharset(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "ACCEPT-ENCODING")) == 0)
                {
                    HeaderKnown = true;
                    parseHeaderAcceptEncoding(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "ACCEPT-LANGUAGE")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setAcceptLanguage(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "AUTHORIZATION")) == 0)
                {
                    HeaderKnown = true;
                    // The text before the first space, such as Basic or Bearer, is also stored as
                    // the auth method.
                    FCurrentRequestParams.setAuthorization(HeaderValue);
                    {
                        String[] stmp = new String[1];
                        String[] stmp1 = new String[1];
                        SBStrUtils.stringSplitPV(HeaderValue, stmp, stmp1, ' ');
                        FCurrentRequestParams.FAuthMethod = stmp[0];
                        TempStr = stmp1[0];
                        SBUtils.releaseString(stmp1);
                        TempStr = stmp1[0];
                    }
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "CONNECTION")) == 0)
                {
                    // For a version other than ordinal 1, only KEEP-ALIVE keeps the connection
                    // open; for ordinal 1, anything but CLOSE keeps it open. For example,
                    // Connection: keep-alive, Upgrade on ordinal 1 keeps the connection.
                    HeaderValue = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(HeaderValue));
                    if (FCurrentRequestParams.getHTTPVersion().fpcOrdinal() != 1)
                        FCurrentRequestParams.setKeepAlive((system.fpc_unicodestr_compare_equal(HeaderValue, "KEEP-ALIVE")) == 0);
                    else
                        FCurrentRequestParams.setKeepAlive((system.fpc_unicodestr_compare_equal(HeaderValue, "CLOSE")) != 0);
                    FCurrentRequestParams.setConnection(HeaderValue);
                    HeaderKnown = true;
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-LENGTH")) == 0)
                {
                    HeaderKnown = true;
                    // There is no local catch, so a non-numeric Content-Length ends parseHeader
                    // with an exception.
                    FCurrentRequestParams.setContentLength(SBStrUtils.strToInt64(HeaderValue));
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-RANGE")) == 0)
                {
                    // Only a well-formed value counts as known; otherwise the line stays in the
                    // custom headers.
                    if (parseHeaderContentRange(HeaderValue))
                        HeaderKnown = true;
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "COOKIE")) == 0)
                {
                    parseHeaderCookie(HeaderValue);
                    HeaderKnown = true;
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "EXPECT")) == 0)
                {
                    HeaderKnown = true;
                    if ((system.fpc_unicodestr_compare_equal(SBStrUtils.stringToUpper(SBStrUtils.stringTrim(HeaderValue)), "100-CONTINUE")) == 0)
                        FCurrentRequestParams.setExpects100Continue(true);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "RANGE")) == 0)
                {
                    if (parseHeaderRange(HeaderValue))
                        HeaderKnown = true;
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "REFERER")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setReferer(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "TRANSFER-ENCODING")) == 0)
                {
                    HeaderValue = SBStrUtils.stringToUpper(SBStrUtils.stringTrim(HeaderValue));
                    parseHeaderTransferEncoding(HeaderValue);
                    // Marks that Transfer-Encoding was present, which the length override below
                    // depends on.
                    FCurrentRequestParams.FTransferEncSet = true;
                    HeaderKnown = true;
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "IF-MATCH")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setIfMatch(HeaderValue);
                }
                else if ((system.fpc_unicodestr_compare_equal(HeaderName, "IF-NONE-MATCH")) == 0)
                {
                    HeaderKnown = true;
                    FCurrentRequestParams.setIfNoneMatch(HeaderValue);
                }
                // removing the recognized header
                if (HeaderKnown)
                    FCurrentRequestParams.getCustomHeaders().removeAt(headerIndex);
                else
                    headerIndex++;
            }
            // A chunked or compressed transfer has its Content-Length set to -1; intDoData then
            // ignores the length, and the decoders decide where the body ends.
            if (FCurrentRequestParams.FTransferEncSet && (FCurrentRequestParams.FChunked || FCurrentRequestParams.FGZipped || FCurrentRequestParams.FDeflated))
                FCurrentRequestParams.setContentLength(-1L);
            FCurrentRequestParams.FWebSocketRequest = checkIfWebSocketRequest(FCurrentRequestParams);
            // determining if authorization method is known
            FCurrentRequestParams.setRequireAuth(getAuthBasic() || getAuthDigest() || (getAuthWebForm() && FSessionManager != null));
            FCurrentRequestParams.setRequireOAuth2(FUseOAuth2);
            // The request decoders start fresh for each request body.
            FReqCompressedProcessor.initialize(false);
            FReqChunkedProcessor.initialize(false);
            TSBBoolean.assign(true).fpcDeepCopy(Accept);
            // The handler may reject the request, in which case all session, authorization and
            // stage handling below is skipped and the 403 branch at the end runs.
            doRequestHeadersReceived(FCurrentRequestParams, Accept);
            // Accept still true means the handler did not reject the request.
            if (!TSBBoolean.not(Accept))
            {
                // Body collection is off unless a login or token-endpoint request turns it on
                // below.
                FCollectReceivedData = false;
                FCollectedData = SBUtils.emptyArray();
                // checking authorization and session id
                if (FUseOAuth2 && FApplicationInfoStorage != null && SBStrUtils.stringEquals(FCurrentRequestParams.getURL(), FTokenURL) && FCurrentRequestParams.getMethod().fpcOrdinal() == 1)
                {
                    // A method-ordinal-1 request to the token URL skips session lookup and
                    // authorization; its collected body is answered in doRequestBodyReceived.
                    FConnStage = TSBHTTPServerConnStage.csBody;
                    FCollectReceivedData = true;
                }
                else
                {
                    // Session lookup order: the session cookie first, and only without one, with
                    // OAuth2 on, a bearer token from the Authorization header.
                    if (FSessionManager != null)
                    {
                        Sess = null;
                        String[] stmp = new String[1];
                        boolean sessionIDFound = extractSessionID(FCurrentRequestParams, stmp);
                        SessID = stmp[0];
                        if (!sessionIDFound)
                        {
                            if (FUseOAuth2)
                            {
                                stmp = new String[1];
                                boolean tokenFound = extractAccessToken(FCurrentRequestParams, stmp);
                                Token = stmp[0];
                                if (tokenFound)
                                {
                                    Sess = FSessionManager.findByAccessToken(Token);
                                    // A session found by access token is marked as
                                    // OAuth2-authenticated.
                                    if (Sess != null)
                                        Sess.setOAuth2Authenticated(true);
                                    String[] stmp1 = new String[]{Token};
                                    SBUtils.releaseString(stmp1);
                                    Token = stmp1[0];
                                }
                            }
                        }
                        else
                            Sess = FSessionManager.findBySessionID(SessID);
                        // An expired session is removed, reported through doSessionDestroy and
                        // freed, so the request gets a new session below.
                        if (Sess != null && Sess.isExpired())
                        {
                            FSessionManager.remove(Sess);
                            doSessionDestroy(FCurrentRequestParams, Sess);
                            Object[] otmp = new Object[]{Sess};
                            SBUtils.freeAndNil(otmp);
                            Sess = (TElHTTPSession) otmp[0];
                        }
                        // With no usable session, a new one is generated and registered, and its
                        // cookie is kept in FCurrentCookie for the next page sent.
                        if (Sess == null)
                        {
                            Sess = new TElHTTPSession();
                            Sess.generate(FSessionTTL);
                            {
                                String[] stmp1 = new String[]{Cookie};
                                String[] stmp2 = new String[4];
                                stmp2[0] = FSessionCookieName;
                                stmp2[1] = "=";
                                stmp2[2] = Sess.getSessionID();
                                stmp2[3] = "; Path=/";
                                system.fpc_unicodestr_concat_multi(stmp1, stmp2);
                                Cookie = stmp1[0];
                            }
                            if (FSessionTTL > 0)
                            {
                                DTStr = TElHTTPUtils.dateTimeToHTTPTime(Sess.getExpires());
                                {
                                    String[] stmp1 = new String[]{Cookie};
                                    String[] stmp2 = new String[3];
                                    stmp2[0] = Cookie;
                                    stmp2[1] = "; Expires=";
                                    stmp2[2] = DTStr;
                                    system.fpc_unicodestr_concat_multi(stmp1, stmp2);
                                    Cookie = stmp1[0];
                                }
                                {
                                    String[] stmp1 = new String[]{DTStr};
                                    SBUtils.releaseString(stmp1);
                                    DTStr = stmp1[0];
                                }
                            }
                            FSessionManager.add(Sess);
                            FCurrentSession = Sess;
                            // Stored so that a later successful form login redirects back to this
                            // URL.
                            FCurrentSession.setRedirectURL(FCurrentRequestParams.getURL());
                            FCurrentCookie = Cookie;
                            doSessionCreate(FCurrentRequestParams, FCurrentSession, Cookie);
                        }
                        else
                        {
                            // A live session whose OAuth2 access token has expired stays
                            // registered, but it is not attached to this request.
                            if (!FUseOAuth2 || !Sess.isAccessTokenExpired())
                            {
                                // The session's user name is copied into the request so handlers
                                // see who is logged in.
                                FCurrentRequestParams.setUsername(Sess.getUsername());
                                FCurrentSession = Sess;
                            }
                            else
                                FCurrentSession = null;
                        }
                    }
                    // The request records the session, which may be null.
                    FCurrentRequestParams.setSession(FCurrentSession);
                    // at this point we know the session is ok (might be a brand new or not)
                    // login attempt?
                    if (SBStrUtils.stringEquals(FCurrentRequestParams.getURL(), FLoginURL) && FCurrentRequestParams.getMethod().fpcOrdinal() == 1)
                    {
                        // The login form is checked when its body arrives, so no authorization
                        // runs for this request now.
                        FConnStage = TSBHTTPServerConnStage.csBody;
                        FCollectReceivedData = true;
                    }
                    else if (checkAuthorization())
                    {
                        // A logout takes effect only after authorization has passed, and only for
                        // method ordinal 0.
                        if (SBStrUtils.stringEquals(FCurrentRequestParams.getURL(), FLogoutURL) && FCurrentRequestParams.getMethod().fpcOrdinal() == 0)
                        // logout attempt?
                        {
                            if (FSessionManager != null && FCurrentSession != null)
                            {
                                // Only a session that the manager actually removed is reported and
                                // freed.
                                if (FSessionManager.remove(FCurrentSession))
                                {
                                    if ((FAfterLogoutPage != null ? FAfterLogoutPage.length() : 0) > 0)
                                    {
                                        // The application then serves the after-logout page, with
                                        // authorization skipped for it.
                                        FCurrentRequestParams.setURL(FAfterLogoutPage);
                                        FCurrentRequestParams.setSkipAuth(true);
                                    }
                                    doSessionDestroy(FCurrentRequestParams, FCurrentSession);
                                    Object[] otmp = new Object[]{FCurrentSession};
                                    SBUtils.freeAndNil(otmp);
                                    FCurrentSession = (TElHTTPSession) otmp[0];
                                }
                            }
                        }
                        else if (FUseOAuth2 && FApplicationInfoStorage != null)
                        {
                            // The query string is stripped before comparing, because authorization
                            // requests carry their parameters in the URL.
                            if (SBStrUtils.stringEquals(TElHTTPUtils.removeURLParams(TElHTTPUtils.class, FCurrentRequestParams.getURL()), FAuthorizationURL))
                            {
                                // processOAuth2Request sends the consent page or an error itself,
                                // so the body event is suppressed while the head is still counted
                                // as consumed.
                                this.processOAuth2Request();
                                FFireOnBodyEvent = false;
                                return result;
                            }
                            if (FCurrentSession != null)
                            {
                                String[] stmp = new String[]{""};
                                // The deny link is the deny prefix plus this session's random
                                // postfix, so it matches only the link on the consent page shown
                                // to this session.
                                system.fpc_unicodestr_concat(stmp, FAuthDenyURL, FCurrentSession.getConfirmPostfix());
                                if (SBStrUtils.stringEquals(FCurrentRequestParams.getURL(), stmp[0]))
                                {
                                    if ((FAuthorizationDeniedPage != null ? FAuthorizationDeniedPage.length() : 0) > 0)
                                    {
                                        FCurrentRequestParams.setURL(FAuthorizationDeniedPage);
                                        FCurrentRequestParams.setSkipAuth(true);
                                    }
                                    // Denial clears the session's pending OAuth2 state before
                                    // OnAuthorizationDenied fires.
                                    FCurrentSession.resetOAuth2();
                                    doAuthorizationDenied(FCurrentRequestParams, FCurrentSession);
                                }
                                else
                                {
                                    stmp = new String[]{""};
                                    system.fpc_unicodestr_concat(stmp, FAuthAllowURL, FCurrentSession.getConfirmPostfix());
                                    if (SBStrUtils.stringEquals(FCurrentRequestParams.getURL(), stmp[0]))
                                    {
                                        // The grant type stored by the consent request decides the
                                        // redirect: case 0 sends the code as a query parameter,
                                        // and case 1 sends the access token, token type, lifetime
                                        // in seconds and any state in the fragment.
                                        switch(FCurrentSession.getGrantType().fpcOrdinal())
                                        {
                                            case 0:
                                            {
                                                String[] stmp1 = new String[]{""};
                                                system.fpc_unicodestr_concat(stmp1, "?code=", FCurrentSession.getAuthCode());
                                                this.sendRedirectTo(TElHTTPUtils.urlConcat(TElHTTPUtils.class, FCurrentSession.getRedirectURL(), stmp1[0]), TSBOAUTH2ErrorReportType.oerParam);
                                                break;
                                            }
                                            case 1:
                                            {
                                                String[] stmp1 = new String[]{""};
                                                // For example, token T, type Bearer and TTL 3600
                                                // give the fragment
                                                // #access_token=T&token_type=Bearer&expires_in=3600,
                                                // followed by &state= and the URL-encoded state when
                                                // a state was sent.
                                                system.fpc_unicodestr_concat(stmp1, "#access_token=", FCurrentSession.getAccessToken());
                                                String[] stmp2 = new String[]{TokenURL};
                                                String[] stmp3 = new String[5];
                                                stmp3[0] = TElHTTPUtils.urlConcat(TElHTTPUtils.class, FCurrentSession.getRedirectURL(), stmp1[0]);
                                                stmp3[1] = "&token_type=";
                                                stmp3[2] = FTokenType;
                                                stmp3[3] = "&expires_in=";
                                                stmp3[4] = SBStrUtils.intToStr(FTokenTTL);
                                                system.fpc_unicodestr_concat_multi(stmp2, stmp3);
                                                TokenURL = stmp2[0];
                                                String state = FCurrentSession.getState();
                                                if ((state != null ? state.length() : 0) > 0)
                                                {
                                                    String[] stmp4 = new String[]{TokenURL};
                                                    String[] stmp5 = new String[3];
                                                    stmp5[0] = TokenURL;
                                                    stmp5[1] = "&state=";
                                                    stmp5[2] = SBEncoding.urlEncode(FCurrentSession.getState());
                                                    system.fpc_unicodestr_concat_multi(stmp4, stmp5);
                                                    TokenURL = stmp4[0];
                                                }
                                                this.sendRedirectTo(TokenURL, TSBOAUTH2ErrorReportType.oerFragment);
                                                String[] stmp6 = new String[]{TokenURL};
                                                SBUtils.releaseString(stmp6);
                                                TokenURL = stmp6[0];
                                                break;
                                            }
                                            default:
                                                throw new Exception("Error Message");
                                        }
                                        FFireOnBodyEvent = false;
                                        return result;
                                    }
                                }
                            }
                        }
                        // Reached after a passed authorization that none of the allow-link
                        // redirects above has finished; Accept is preset to true for
                        // OnAfterAuthorization.
                        TSBBoolean.assign(true).fpcDeepCopy(Accept);
                        doAfterAuthorization(FCurrentRequestParams, Accept);
                        if (!TSBBoolean.not(Accept))
                        {
                            if (!FCurrentRequestParams.FWebSocketRequest)
                            {
                                // Method ordinal 7 switches to tunnel stage, where each later byte
                                // goes to OnData unparsed.
                                if (FCurrentRequestParams.getMethod().fpcOrdinal() == 7)
                                {
                                    FConnStage = TSBHTTPServerConnStage.csTunnel;
                                }
                                else 
                                    if (FCurrentRequestParams.getContentLength() <= 0 && !FCurrentRequestParams.FChunked)
                                    {
                                        // With no body, the request is complete now: its object is
                                        // freed and the stage stays on header for the next
                                        // request.
                                        Object[] otmp = new Object[]{FCurrentRequestParams};
                                        SBUtils.freeAndNil(otmp);
                                        FCurrentRequestParams = (TElHTTPServerRequestParams) otmp[0];
                                    }
                                    else
                                        FConnStage = TSBHTTPServerConnStage.csBody;
                            }
                            else
                            {
                                // The WebSocket server shares the SSL server, and the 101 response
                                // is composed from what it negotiates.
                                FWSServer = new TElWebSocketServer(FServer);
                                doBeforeWebSocketServerUsed();
                                // composing websocket response
                                // processing protocols and extensions
                                FWSServer.setPeerSubProtocolStr(TElHTTPUtils.getHeaderByName(FCurrentRequestParams.getCustomHeaders(), "Sec-WebSocket-Protocol"));
                                // The client's offered subprotocols and extensions are handed over
                                // before the server's choice is read back.
                                FWSServer.setPeerExtensionsStr(TElHTTPUtils.getHeaderByName(FCurrentRequestParams.getCustomHeaders(), "Sec-WebSocket-Extensions"));
                                Resp = new TElHTTPServerResponseParams();
                                Resp.setStatusCode(101);
                                Resp.setReasonPhrase(SBHTTPSServer.getDefaultReasonPhrase(101));
                                Resp.setUseCompression(false);
                                Resp.setUseChunkedTransfer(false);
                                Resp.setWebSocketResponse(true);
                                // Sec-WebSocket-Accept is derived from the client's key by
                                // createWebSocketAccept.
                                Key = TElHTTPUtils.getHeaderByName(FCurrentRequestParams.getCustomHeaders(), "Sec-WebSocket-Key");
                                {
                                    String[] stmp = new String[]{""};
                                    system.fpc_unicodestr_concat(stmp, "Sec-WebSocket-Accept: ", TElWebSocketBase.createWebSocketAccept(TElWebSocketServer.class, Key));
                                    Resp.getCustomHeaders().add(stmp[0]);
                                }
                                Option = FWSServer.getProtocolStr();
                                if ((Option != null ? Option.length() : 0) > 0)
                                {
                                    String[] stmp = new String[]{""};
                                    system.fpc_unicodestr_concat(stmp, "Sec-WebSocket-Protocol: ", Option);
                                    Resp.getCustomHeaders().add(stmp[0]);
                                }
                                Option = FWSServer.getExtensionsStr();
                                if ((Option != null ? Option.length() : 0) > 0)
                                {
                                    String[] stmp = new String[]{""};
                                    system.fpc_unicodestr_concat(stmp, "Sec-WebSocket-Extensions: ", Option);
                                    Resp.getCustomHeaders().add(stmp[0]);
                                }
                                // The 101 response is sent and completed before the request object
                                // is freed and the established event fires.
                                sendResponseHeaders(FCurrentRequestParams, Resp);
                                responseComplete();
                                Object[] otmp = new Object[]{FCurrentRequestParams};
                                SBUtils.freeAndNil(otmp);
                                FCurrentRequestParams = (TElHTTPServerRequestParams) otmp[0];
                                doWebSocketConnectionEstablished();
                            }
                        }
                        else if (FSendForbiddenAuto)
                        {
                            // the 403 response could not be sent
                            if (!sendStatusCode(403))
                            {
                                // sendStatusCode returns false after closing the connection; -1
                                // then makes processRawData report that nothing was consumed.
                                FFireOnBodyEvent = false;
                                result = -1;
                            }
                        }
                    }
                }
            }
            else
            {
                // This is the path for a request rejected by OnRequestHeadersReceived.
                if (FSendForbiddenAuto)
                {
                    // the 403 response could not be sent
                    if (!sendStatusCode(403))
                    {
                        FFireOnBodyEvent = false;
                        result = -1;
                    }
                }
            }
        } finally{
            {
                byte[][] btmp = new byte[][]{TmpS};
                SBUtils.releaseArray(btmp);
                TmpS = btmp[0];
            }
            {
                byte[][] btmp = new byte[][]{Delimiter};
                SBUtils.releaseArray(btmp);
                Delimiter = btmp[0];
            }
            HeaderName = "";
            HeaderValue = "";
            FCurHeader = "";
        }
        // result is the consumed length computed before the actions above, unless a failed 403 set
        // it to -1.
        return result;
      } catch (Throwable undeclared) {
        // Checked exceptions raised by handlers are passed through without a throws clause.
        throw rethrow(undeclared);
      }
    }

    /**
     * Splits Headers at each Delimiter into the request's custom header list, which is cleared
     * first; the text after the last delimiter is added too. For example, A CRLF B gives A and B,
     * and a head with no delimiter gives one entry.
     */
    protected final void splitHeaders(byte[] Headers, byte[] Delimiter) {
	String TmpS = "";
	int Index = 0, StartIndex = 0, Len = 0, DLen = 0;

	FCurrentRequestParams.getCustomHeaders().clear();
	Len = Headers != null ? Headers.length : 0;
	DLen = Delimiter != null ? Delimiter.length : 0;
	Index = 0;
	do {
	    StartIndex = Index;
	    // sbPos searches from Index and gives -1 when no delimiter remains, which ends the loop
	    // after this last piece.
	    Index = SBStrUtils.sbPos(Delimiter, Headers, Index);
	    if (Index != -1) {
		TmpS = SBUtils.stringOfBytes(SBStrUtils.sbCopy(Headers, StartIndex, Index
			- StartIndex));
		// Index moves past the delimiter to the start of the next line.
		Index += DLen;
	    } else {
		TmpS = SBUtils.stringOfBytes(SBStrUtils.sbCopy(Headers, StartIndex, Len
			- StartIndex));
	    }
	    FCurrentRequestParams.getCustomHeaders().add(TmpS);
	} while (!(Index == -1));

	String[] tmpRef = new String[] { TmpS };
	SBUtils.releaseString(tmpRef);
	TmpS = tmpRef[0];
    }

    /**
     * Chooses between gzip and deflate for a compressed response: with both accepted, the client's
     * preference decides; otherwise gzip is chosen only when gzip is accepted. For example, both
     * accepted with gzip not listed first gives deflate.
     */
    private static boolean useGzip(TElHTTPServerResponseParams ResponseParameters) {
	return ResponseParameters.FGZipped && ResponseParameters.FDeflated
		? ResponseParameters.FPreferGzip : ResponseParameters.FGZipped;
    }

    /**
     * Builds the response head as bytes: the status line, connection headers, optional headers,
     * cookies and custom headers, after which OnPreparedHeaders may edit the list. It also resets
     * both response encoders, so each response starts a fresh compressed and chunked stream.
     */
    protected final byte[] composeResponseHeader(
	    TElHTTPServerResponseParams ResponseParameters) {
	byte[] result = new byte[0];
	String Cookies = "";
	String AReasonPhrase = "", ARange = "";
	TElStringList ResponseHeaders = null;
	boolean AGzip = false;
	int index = 0;

	ResponseHeaders = new TElStringList();
	try {
	    AReasonPhrase = ResponseParameters.getReasonPhrase();
	    // An empty reason phrase is replaced by the default phrase for the status code.
	    if ((AReasonPhrase == null ? 0 : AReasonPhrase.length()) == 0) {
		AReasonPhrase = SBHTTPSServer
			.getDefaultReasonPhrase(ResponseParameters
				.getStatusCode());
	    }
	    // The version text is indexed by the version ordinal that sendResponseHeaders copied from
	    // the request.
	    ResponseHeaders.add(SBHTTPSConstants.HTTPVersionStrings[ResponseParameters.FHTTPVersion
		    .fpcOrdinal()]
		    + " "
		    + SBStrUtils.intToStr(ResponseParameters.getStatusCode())
		    + " " + AReasonPhrase);
	    if (!ResponseParameters.getWebSocketResponse()) {
		if (!ResponseParameters.FRealKeepAlive) {
		    // A response that does not keep the connection states Connection: close, except on
		    // version ordinal 0.
		    if (ResponseParameters.FHTTPVersion.fpcOrdinal() != 0) {
			ResponseHeaders.add("Connection: close");
		    }
		} else {
		    ResponseHeaders.add("Connection: keep-alive");
		}
	    } else {
		ResponseHeaders.add("Connection: Upgrade");
		ResponseHeaders.add("Upgrade: websocket");
	    }
	    if ((ResponseParameters.getLocation() == null ? 0
		    : ResponseParameters.getLocation().length()) > 0) {
		ResponseHeaders.add("Location: "
			+ ResponseParameters.getLocation());
	    }
	    if ((ResponseParameters.getServer() == null ? 0
		    : ResponseParameters.getServer().length()) > 0) {
		ResponseHeaders.add("Server: "
			+ ResponseParameters.getServer());
	    }
	    // A date equal to the epoch, new Date(0), counts as unset, and its header is left out.
	    if (!ResponseParameters.getDate().equals(new Date(0)))
		ResponseHeaders.add("Date: "
			+ TElHTTPUtils.dateTimeToHTTPTime(ResponseParameters
				.getDate()));
	    if (!ResponseParameters.getLastModified().equals(new Date(0)))
		ResponseHeaders.add("Last-Modified: "
			+ TElHTTPUtils
				.dateTimeToHTTPTime(ResponseParameters
					.getLastModified()));
	    if (!ResponseParameters.getExpires().equals(new Date(0)))
		ResponseHeaders.add("Expires: "
			+ TElHTTPUtils.dateTimeToHTTPTime(ResponseParameters
				.getExpires()));
	    if ((ResponseParameters.getContentType() == null ? 0
		    : ResponseParameters.getContentType().length()) > 0) {
		ResponseHeaders.add("Content-Type: "
			+ ResponseParameters.getContentType());
	    }
	    // Content-Length is sent only when it is non-negative and the body is not chunked.
	    if (ResponseParameters.getContentLength() >= 0 && !(ResponseParameters.FRealChunked)) {
		ResponseHeaders.add("Content-Length: "
			+ SBStrUtils.intToStr(ResponseParameters
				.getContentLength()));
	    }
	    if (!ResponseParameters.getAcceptRanges()) {
		ResponseHeaders.add("Accept-Ranges: none");
	    } else {
		ResponseHeaders.add("Accept-Ranges: bytes");
	    }
	    if (ResponseParameters.FRealChunked) {
		ResponseHeaders.add("Transfer-Encoding: chunked");
	    }
	    if (ResponseParameters.FRealCompressed) {
		AGzip = useGzip(ResponseParameters);
		if (!AGzip)
		    ResponseHeaders.add("Content-Encoding: deflate");
		else {
		    ResponseHeaders.add("Content-Encoding: gzip");
		}
	    }
	    if (ResponseParameters.getContentRangeStart() >= 0
		    && ResponseParameters.getContentRangeEnd() > 0) {
		ARange += "Content-Range: bytes "
			+ SBStrUtils.intToStr(ResponseParameters
				.getContentRangeStart())
			+ "-"
			+ SBStrUtils.intToStr(ResponseParameters
				.getContentRangeEnd()) + "/";
		if (ResponseParameters.getContentRangeFullSize() != -1) {
		    ARange += SBStrUtils.intToStr(ResponseParameters
			    .getContentRangeFullSize());
		} else {
		    ARange += "*";
		}
		ResponseHeaders.add(ARange);
	    }
	    Cookies = getResponseCookies();

	    if ((Cookies == null ? 0 : Cookies.length()) > 0) {
		// All Set-Cookie lines go in as one entry right after the status line; that entry already
		// holds its own CRLF separators.
		ResponseHeaders.insert(1, Cookies);
	    }

	    for (index = 0; index <= ResponseParameters.getCustomHeaders()
		    .getCount() - 1; index++) {
		ResponseHeaders.add(ResponseParameters.getCustomHeaders()
			.getString(index));
	    }

	    // Handler exceptions go to defaultExceptionHandler, which decides whether they propagate.
	    if (FOnPreparedHeaders.method.code != null) {
		try {
		    FOnPreparedHeaders.invoke(this, ResponseHeaders);
		} catch (Exception e) {
		    if (SBUtils.defaultExceptionHandler(e)) {
			throw e;
		    }
		}
	    }

	    // The CRLF appended after the joined lines ends the header block.
	    result = SBUtils.bytesOfString(ResponseHeaders.getText() + "\r\n");
	    index = 0;

	} finally {
	    Object[] headersRef = new Object[] { ResponseHeaders };
	    SBUtils.freeAndNil(headersRef);
	    ResponseHeaders = (TElStringList) headersRef[0];
	    ARange = "";
	}

	FRespCompressedProcessor.initialize(true);
	FRespChunkedProcessor.initialize(true);

	return result;
    }

    /**
     * Joins the current response's cookies into Set-Cookie lines separated by CRLF, and returns an
     * empty string when there are none.
     */
    protected final String getResponseCookies() {
	String result = "";
	String strbuf = "";
	int index = 0;

	if (FCurrentResponseParams.getCookies().getCount() <= 0) {
	    result = strbuf;
	    return result;
	}
	strbuf = "";
	// For example, id=1; Secure is left out on a plain HTTP connection, because the test looks for
	// secure anywhere in the lower-cased text.
	for (index = 0; index <= FCurrentResponseParams.getCookies().getCount() - 1; index++) {
	    // Cookies marked "secure" are only sent over SSL
	    if (getSSLMode() || SBStrUtils.stringIndexOf(
		    SBStrUtils.lowerCase(FCurrentResponseParams.getCookies()
			    .getString(index)), "secure") < 1) {
		if (strbuf.length() > 0)
		    strbuf += "\r\n";
		strbuf += "Set-Cookie: "
			+ FCurrentResponseParams.getCookies().getString(index);
	    }
	}
	result = strbuf;

	return result;
    }

    /**
     * Sends a 401 with an empty body and the challenge headers from addAuthHeaders, then either
     * closes the connection or switches to body stage so that any request body is read before the
     * next request. It needs a non-empty realm and otherwise throws error 100358.
     */
    protected final void sendAuthRequired(boolean Stale) {
	TElHTTPServerResponseParams Resp = null;

	if (!SBStrUtils.stringIsEmpty(getAuthRealm())) {
	    Resp = new TElHTTPServerResponseParams();
	    try {
		Resp.setStatusCode(401);
		Resp.setReasonPhrase(SBHTTPSServer
			.getDefaultReasonPhrase(401));
		Resp.setContentLength(0L);
		Resp.setUseChunkedTransfer(false);
		// A request with a body is answered with keep-alive off when
		// FCloseConnectionOnUnauthorizedData is set.
		if (FCloseConnectionOnUnauthorizedData
			&& ((FCurrentRequestParams.getContentLength() > 0) || FCurrentRequestParams
				.getChunked())) {
		    Resp.setUseKeepAlive(false);
		} else {
		    Resp.setUseKeepAlive(FCurrentRequestParams.getKeepAlive());
		}
		addAuthHeaders(Resp.getCustomHeaders(), Stale);
	    } catch (Throwable e) {
		// Resp is freed here only when building it fails; once it has been sent, responseComplete
		// frees it as the current response.
		Object[] respRef = new Object[] { Resp };
		SBUtils.freeAndNil(respRef);
		Resp = (TElHTTPServerResponseParams) respRef[0];
		throw e;
	    }
	    sendResponseHeaders(FCurrentRequestParams, Resp);
	    responseComplete();

	    if (!Resp.getUseKeepAlive()) {
		close(true);
		Object[] reqRef = new Object[] { FCurrentRequestParams };
		SBUtils.freeAndNil(reqRef);
		FCurrentRequestParams = (TElHTTPServerRequestParams) reqRef[0];
	    } else {
		FConnStage = TSBHTTPServerConnStage.csBody;
		// A request with neither a length nor chunking gets length 0, so its body stage ends at
		// once in intDoData.
		if ((FCurrentRequestParams.getContentLength() < 0)
			&& !FCurrentRequestParams.getChunked()) {
		    FCurrentRequestParams.setContentLength(0L);
		}
	    }

	} else {
	    throw new EElHTTPSServerError(
		    "Unable to authorize the user: AuthRealm property value not set", 100358);
	}

    }

    /**
     * Checks the age of a Digest nonce when FAuthDigestExpire is above zero. The first 20
     * characters are base64-decoded to the UTC issue time, the expiry in seconds is added, and the
     * result must not be earlier than now; with 300 seconds, a nonce issued at 10:00:00 fails at
     * 10:06:00. A failed or unparsable check sends a 401 marked stale and returns false.
     */
    protected final boolean validateDigestNonce(String Nonce) {
	String DateStr = "";
	boolean result = false;
	Date nonceDate = null;

	result = true;
	if (FAuthDigestExpire > 0) {
	    try {
		DateStr = SBStrUtils.stringSubstring(Nonce, 1, 20);
		DateStr = SBEncoding.base64DecodeString(DateStr);
		nonceDate = SBUtils.utcTimeToDateTime(DateStr, false);
		nonceDate = SBUtils.dateTimeAddSeconds(nonceDate,
			FAuthDigestExpire);
		String[] dateRef = new String[] { DateStr };
		SBUtils.releaseString(dateRef);
		DateStr = dateRef[0];
		if ((SBUtils.dateTimeCompare(nonceDate, SBUtils.dateTimeNow()) == -1)) {
		    result = false;
		}
	    } catch (Throwable E) {
		result = false;
	    }
	    if (!result) {
		sendAuthRequired(true);
	    }
	}
	return result;
    }

    /**
     * Sends an empty page with the given status, and returns false when the connection was closed
     * afterwards.
     */
    protected final boolean sendStatusCode(int StatusCode) {
	boolean result = false;

	result = sendPageWithStatusCode(StatusCode, SBUtils.emptyArray());

	return result;
    }

    protected final boolean sendPageWithStatusCode(int StatusCode,
	    byte[] Content) {
	boolean result = false;

	result = sendPageWithStatusCode(StatusCode, Content,
		SBStrUtils.EmptyString, SBStrUtils.EmptyString,
		SBStrUtils.EmptyString, SBStrUtils.EmptyString,
		TSBOAUTH2ErrorReportType.oerNone);

	return result;
    }

	/**
	 * Sends response with the preset parameters.
	 */
	protected final boolean sendPageWithStatusCode(int StatusCode, byte[] Content,
		String RedirectURL, String ContentType, String Error, String State, TSBOAUTH2ErrorReportType ErrorType)
	{
		// Builds and sends a full response with Content as its body. It returns false when
		// keep-alive was off and the connection has been closed and the request freed; otherwise
		// the stage moves to body so that any remaining request body is consumed.
		boolean result = false;
		TElHTTPServerResponseParams Resp;
		
		Resp = null;
		result = true;
		Resp = new TElHTTPServerResponseParams();
		
		Resp.setStatusCode(StatusCode);
		Resp.setReasonPhrase(SBHTTPSServer.getDefaultReasonPhrase(StatusCode));
		
		Resp.setContentLength((Content != null) ? Content.length : 0);
		Resp.setUseChunkedTransfer(false);
		Resp.setContentType(ContentType);
		Resp.setLocation(RedirectURL);
		
		// JSON responses get headers that tell clients not to cache them.
		if (SBStrUtils.stringIndexOf(ContentType, "application/json") >= 1)
		{
			Resp.getCustomHeaders().add("Cache-Control: no-store");
			Resp.getCustomHeaders().add("Pragma: no-cache");
		}
		
		if (((RedirectURL == null) ? 0 : RedirectURL.length()) > 0 && ((Error == null) ? 0 : Error.length()) > 0)
		{
			// ordinal 1: error passed as a query parameter, ordinal 2: error passed in the fragment
			if (ErrorType.fpcOrdinal() == 1)
			{
				// For example, Location R?x=1 with error invalid_scope and state s becomes
				// R?x=1&error=invalid_scope&state=s.
				Resp.setLocation(Resp.getLocation() + "&error=" + Error);
				
				if (((State == null) ? 0 : State.length()) > 0)
				{
					Resp.setLocation(Resp.getLocation() + "&state=" + State);
				}
			}
			else if (ErrorType.fpcOrdinal() == 2)
			{
				// The fragment form carries no state.
				Resp.setLocation(Resp.getLocation() + "#error=" + Error);
			}
		}
		
		// A cookie for a session created during this request goes out once, with this page.
		if (((FCurrentCookie == null) ? 0 : FCurrentCookie.length()) > 0)
		{
			Resp.getCookies().add(FCurrentCookie);
			String[] TempString = new String[] { FCurrentCookie };
			SBUtils.releaseString(TempString);
			FCurrentCookie = TempString[0];
		}
		
		if (FCloseConnectionOnUnauthorizedData && (FCurrentRequestParams.getContentLength() > 0 || FCurrentRequestParams.getChunked()))
		{
			Resp.setUseKeepAlive(false);
		}
		else
		{
			Resp.setUseKeepAlive(FCurrentRequestParams.getKeepAlive());
		}
		
		sendResponseHeaders(FCurrentRequestParams, Resp);
		
		if (((Content != null) ? Content.length : 0) > 0)
		{
			sendResponseData(Content);
		}
		
		// Flushes any encoders and frees the response object before the keep-alive decision below.
		responseComplete();
		
		if (!Resp.getUseKeepAlive())
		{
			close(true);
			Object[] TempObject = new Object[] { FCurrentRequestParams };
			SBUtils.freeAndNil(TempObject);
			FCurrentRequestParams = (TElHTTPServerRequestParams)TempObject[0];
			result = false;
		}
		else
		{
			FConnStage = TSBHTTPServerConnStage.csBody;
			if (FCurrentRequestParams.getContentLength() < 0 && !FCurrentRequestParams.getChunked())
			{
				FCurrentRequestParams.setContentLength(0);
			}
		}
		return result;
	}

	/**
	 * Sends a page asking for a username and password to let a user view the requested page.
	 */
	protected final void sendAuthRequiredPage()
	{
		// Sends the login form as a 200 page filled from FAuthFormTemplate. With the CSRF check
		// on, it stores a new random 32-character token in the current session and writes it into
		// the form, so a token from an older page stops matching.
		byte [] Buf;
		String Form;
		TElHTTPServerResponseParams Resp;
		boolean FreeResp;
		
		Buf = new byte[0];
		Form = "";
		Resp = null;
		FreeResp = false;
		
		Resp = new TElHTTPServerResponseParams();
		
		try
		{
			FreeResp = true;
			
			Resp.setStatusCode(200);
			Resp.setReasonPhrase(SBHTTPSServer.getDefaultReasonPhrase(200));
			
			Resp.setUseChunkedTransfer(false);
			
			if (FCloseConnectionOnUnauthorizedData && (FCurrentRequestParams.getContentLength() > 0 || FCurrentRequestParams.getChunked()))
			{
				Resp.setUseKeepAlive(false);
			}
			else
			{
				Resp.setUseKeepAlive(FCurrentRequestParams.getKeepAlive());
			}
			
			if (((FCurrentCookie == null) ? 0 : FCurrentCookie.length()) > 0)
			{
				Resp.getCookies().add(FCurrentCookie);
				String[] TempString = new String[] { FCurrentCookie };
				SBUtils.releaseString(TempString);
				FCurrentCookie = TempString[0];
			}
			
			// The form posts to FLoginURL under the configured field names.
			Form = SBStrUtils.stringReplace(FAuthFormTemplate, "%URL%", FLoginURL);
			Form = SBStrUtils.stringReplace(Form, "%LOGIN%", FAuthFormLoginFieldName);
			Form = SBStrUtils.stringReplace(Form, "%PASSWORD%", FAuthFormPasswordFieldName);
			
			if (FUseCSRFAttacksProtection)
			{
				FCurrentSession.setCSRFValue(SBRandom.sbRndString(32));
				Form = SBStrUtils.stringReplace(Form, "%CSRF%", FCSRFFieldName);
				Form = SBStrUtils.stringReplace(Form, "%CSRF_TOKEN%", FCurrentSession.getCSRFValue());
			}
			
			Buf = SBStrUtils.strToUTF8(Form);
			Resp.setContentLength((Buf != null) ? Buf.length : 0);
			
			sendResponseHeaders(FCurrentRequestParams, Resp);
			sendResponseData(Buf);
			responseComplete();
			
			// From here Resp has been freed by responseComplete, so the finally block must not
			// free it again.
			FreeResp = false;

			{
				byte[][] TempArray = new byte[][] { Buf };
				SBUtils.releaseArray(TempArray);
				Buf = TempArray[0];
			}
			{
				String[] TempString = new String[] { Form };
				SBUtils.releaseString(TempString);
				Form = TempString[0];
			}
			
			if (!Resp.getUseKeepAlive())
			{
				close(true);
				Object[] TempObject = new Object[] { FCurrentRequestParams };
				SBUtils.freeAndNil(TempObject);
				FCurrentRequestParams = (TElHTTPServerRequestParams)TempObject[0];
			}
			else
			{
				FConnStage = TSBHTTPServerConnStage.csBody;
				// The body of this request is still read, but OnRequestBodyReceived will not fire
				// for it.
				FFireOnBodyEvent = false;
				if (FCurrentRequestParams.getContentLength() < 0 && !FCurrentRequestParams.getChunked())
				{
					FCurrentRequestParams.setContentLength(0);
				}
			}
		}
		finally
		{
			if (FreeResp)
			{
				Object[] TempObject = new Object[] { Resp };
				SBUtils.freeAndNil(TempObject);
				Resp = (TElHTTPServerResponseParams)TempObject[0];
			}
		}
	}

	/**
	 * Processes incoming OAuth2 request.
	 */
	protected final boolean processOAuth2Request()
	{
		// Handles a request to the authorization URL, which needs a current session or throws.
		// Parameters come from the URL query: response_type code or token dispatches to the
		// matching handler, another type with a redirect_uri is answered by a redirect carrying
		// unsupported_response_type, and a query with no parameters gets 400.
		String RespType;
		String Params;
		String RedirectURI;
		String State;
		boolean result = false;
		TElStringList SL;
		
		RespType = "";
		Params = "";
		RedirectURI = "";
		State = "";
		SL = null;
		result = true;
		
		if (FCurrentSession == null)
		{
			throw new EElHTTPSServerError("No session exists for current user to initialize OAuth2");
		}
		
		SL = new TElStringList();
		
		try
		{
			Params = TElHTTPUtils.extractURLParams(TElHTTPUtils.class, FCurrentRequestParams.getURL());
			
			TElHTTPUtils.parseHTTPParameters(TElHTTPUtils.class, Params, SL);

			{
				String[] TempString = new String[] { Params };
				SBUtils.releaseString(TempString);
				Params = TempString[0];
			}
			
			if (SL.getCount() != 0)
			{
				RespType = SL.value("response_type");
				RedirectURI = SBEncoding.urlDecode(SL.value("redirect_uri"), false);
				State = SL.value("state");
				
				if (SBStrUtils.stringEquals(RespType, "code"))
				{
					result = processOAuth2CodeRequest(SL);
				}
				else
				{
					if (SBStrUtils.stringEquals(RespType, "token"))
					{
						result = processOAuth2TokenRequest(SL);
					}
					else
					{
						if (((RedirectURI == null) ? 0 : RedirectURI.length()) > 0)
						{
							result = sendErrorViaRedirection(RedirectURI, "unsupported_response_type", State, TSBOAUTH2ErrorReportType.oerParam);
						}
					}
				}
				
				{
					String[] TempString = new String[] { RedirectURI };
					SBUtils.releaseString(TempString);
					RedirectURI = TempString[0];
				}
				{
					String[] TempString = new String[] { State };
					SBUtils.releaseString(TempString);
					State = TempString[0];
				}
			}
			else
			{
				result = sendStatusCode(400);
			}
		}
		finally
		{
			{
				Object[] TempObject = new Object[] { SL };
				SBUtils.freeAndNil(TempObject);
				SL = (TElStringList)TempObject[0];
			}
			{
				String[] TempString = new String[] { RespType };
				SBUtils.releaseString(TempString);
				RespType = TempString[0];
			}
		}
		return result;
	}

	/**
	 * Handles OAuth2 code request.
	 */
	protected final boolean processOAuth2CodeRequest(TElStringList SL)
	{
		// Starts an authorization-code grant. The client id must name a registered application,
		// and a missing redirect_uri falls back to the application's registered one. On success
		// the session gets a random code, both tokens, a 32-character confirm postfix, the state
		// and the grant type, and the consent page is sent. Errors are reported by a redirect with
		// query parameters.
		String ClientID;
		String RedirectURI;
		String Scope;
		String ScopeDesc;
		String State;
		byte [] Page;
		boolean result = false;
		TElHTTPOAuth2ApplicationInfo AppInfo;
		boolean RedirectURISet;
		
		ClientID = "";
		RedirectURI = "";
		Scope = "";
		ScopeDesc = "";
		State = "";
		Page = new byte[0];
		AppInfo = null;
		RedirectURISet = false;
		
		ClientID = SL.value("client_id");
		RedirectURI = SBEncoding.urlDecode(SL.value("redirect_uri"), false);
		Scope = SBEncoding.urlDecode(SL.value("scope"), false);
		State = SL.value("state");
		
		RedirectURISet = ((RedirectURI == null) ? 0 : RedirectURI.length()) > 0;
		AppInfo = FApplicationInfoStorage.find(ClientID);
		if (AppInfo != null)
		{
			if (!RedirectURISet)
			{
				RedirectURI = AppInfo.getRedirectURI();
				
				RedirectURISet = true;
			}
			
			if (!SBStrUtils.stringEquals(ClientID, SBStrUtils.EmptyString))
			{
				// An empty scope, an application with no scopes, or a scope the application lists
				// as a name is allowed. For example, read passes against a list that names read,
				// while write against the same list gets invalid_scope.
				if (!(SBStrUtils.stringEquals(Scope, SBStrUtils.EmptyString) || AppInfo.getScopes().getCount() < 1
					|| AppInfo.getScopes().indexOfName(Scope) >= 0))
				{
					result = sendErrorViaRedirection(RedirectURI, "invalid_scope", State, TSBOAUTH2ErrorReportType.oerParam);
				}
				else
				{
					// The scope's value in the application's list is the text shown on the consent
					// page; without one, the raw scope is shown.
					ScopeDesc = AppInfo.getScopes().value(Scope);
					
					if (((ScopeDesc == null) ? 0 : ScopeDesc.length()) == 0)
					{
						ScopeDesc = Scope;
					}
					
					FCurrentSession.setAuthCode(SBRandom.sbRndString(FTokenLength));
					FCurrentSession.setAccessToken(SBRandom.sbRndString(FTokenLength));
					FCurrentSession.setRefreshToken(SBRandom.sbRndString(FTokenLength));
					FCurrentSession.setConfirmPostfix(SBRandom.sbRndString(32));
					FCurrentSession.setState(State);
					FCurrentSession.setGrantType(TSBOAuth2GrantType.oauthAuthorizationCode);
					
					if (RedirectURISet)
					{
						FCurrentSession.setRedirectURL(RedirectURI);
					}
					
					Page = prepareConfirmationPage(AppInfo.getName(), ScopeDesc);
					
					result = sendPageWithStatusCode(200, Page);
					
					{
						byte[][] TempArray = new byte[][] { Page };
						SBUtils.releaseArray(TempArray);
						Page = TempArray[0];
					}
					{
						String[] TempString = new String[] { ClientID };
						SBUtils.releaseString(TempString);
						ClientID = TempString[0];
					}
					{
						String[] TempString = new String[] { RedirectURI };
						SBUtils.releaseString(TempString);
						RedirectURI = TempString[0];
					}
					{
						String[] TempString = new String[] { Scope };
						SBUtils.releaseString(TempString);
						Scope = TempString[0];
					}
					{
						String[] TempString = new String[] { ScopeDesc };
						SBUtils.releaseString(TempString);
						ScopeDesc = TempString[0];
					}
					{
						String[] TempString = new String[] { State };
						SBUtils.releaseString(TempString);
						State = TempString[0];
					}
				}
			}
			else
			{
				result = sendErrorViaRedirection(RedirectURI, "invalid_request", State, TSBOAUTH2ErrorReportType.oerParam);
			}
		}
		else
		{
			// An unknown client id is reported as unauthorized_client through the redirect URI
			// taken from the request.
			result = sendErrorViaRedirection(RedirectURI, "unauthorized_client", State, TSBOAUTH2ErrorReportType.oerParam);
		}
		
		return result;
	}

	/**
	 * Handles OAuth2 token request.
	 */
	protected final boolean processOAuth2TokenRequest(TElStringList SL)
	{
		// Same steps as processOAuth2CodeRequest, but for the implicit grant: the stored grant
		// type makes the allow link return the access token in the URL fragment, and errors are
		// reported in the fragment.
		String ClientID;
		String RedirectURI;
		String Scope;
		String ScopeDesc;
		String State;
		byte [] Page;
		boolean result = false;
		TElHTTPOAuth2ApplicationInfo AppInfo;
		boolean RedirectURISet;
		
		ClientID = "";
		RedirectURI = "";
		Scope = "";
		ScopeDesc = "";
		State = "";
		Page = new byte[0];
		AppInfo = null;
		RedirectURISet = false;
		
		ClientID = SL.value("client_id");
		RedirectURI = SBEncoding.urlDecode(SL.value("redirect_uri"), false);
		Scope = SBEncoding.urlDecode(SL.value("scope"), false);
		State = SL.value("state");
		
		RedirectURISet = ((RedirectURI == null) ? 0 : RedirectURI.length()) > 0;
		
		AppInfo = FApplicationInfoStorage.find(ClientID);
		if (AppInfo != null)
		{
			if (!RedirectURISet)
			{
				RedirectURI = AppInfo.getRedirectURI();
				
				RedirectURISet = true;
			}
			
			if (!SBStrUtils.stringEquals(ClientID, SBStrUtils.EmptyString))
			{
				if (!(SBStrUtils.stringEquals(Scope, SBStrUtils.EmptyString) || AppInfo.getScopes().getCount() < 1
					|| AppInfo.getScopes().indexOfName(Scope) >= 0))
				{
					result = sendErrorViaRedirection(RedirectURI, "invalid_scope", State, TSBOAUTH2ErrorReportType.oerFragment);
				}
				else
				{
					ScopeDesc = AppInfo.getScopes().value(Scope);
					
					if (((ScopeDesc == null) ? 0 : ScopeDesc.length()) == 0)
					{
						ScopeDesc = Scope;
					}
					
					FCurrentSession.setAuthCode(SBRandom.sbRndString(FTokenLength));
					FCurrentSession.setAccessToken(SBRandom.sbRndString(FTokenLength));
					FCurrentSession.setRefreshToken(SBRandom.sbRndString(FTokenLength));
					FCurrentSession.setConfirmPostfix(SBRandom.sbRndString(32));
					FCurrentSession.setState(State);
					FCurrentSession.setGrantType(TSBOAuth2GrantType.oauthImplicit);
					
					if (RedirectURISet)
					{
						FCurrentSession.setRedirectURL(RedirectURI);
					}
					
					Page = prepareConfirmationPage(AppInfo.getName(), ScopeDesc);
					
					result = sendPageWithStatusCode(200, Page);
					
					{
						byte[][] TempArray = new byte[][] { Page };
						SBUtils.releaseArray(TempArray);
						Page = TempArray[0];
					}
					{
						String[] TempString = new String[] { ClientID };
						SBUtils.releaseString(TempString);
						ClientID = TempString[0];
					}
					{
						String[] TempString = new String[] { RedirectURI };
						SBUtils.releaseString(TempString);
						RedirectURI = TempString[0];
					}
					{
						String[] TempString = new String[] { Scope };
						SBUtils.releaseString(TempString);
						Scope = TempString[0];
					}
					{
						String[] TempString = new String[] { ScopeDesc };
						SBUtils.releaseString(TempString);
						ScopeDesc = TempString[0];
					}
					{
						String[] TempString = new String[] { State };
						SBUtils.releaseString(TempString);
						State = TempString[0];
					}
				}
			}
			else
			{
				result = sendErrorViaRedirection(RedirectURI, "invalid_request", State, TSBOAUTH2ErrorReportType.oerFragment);
			}
		}
		else
		{
			result = sendErrorViaRedirection(RedirectURI, "unauthorized_client", State, TSBOAUTH2ErrorReportType.oerFragment);
		}
		
		return result;
	}


  /**
   * Fills FConfirmPageTemplate: the application name and scope text are HTML-encoded, and the
   * allow and deny links are the configured prefixes plus the session's confirm postfix. Returns
   * the page as UTF-8.
   */
  protected final byte[] prepareConfirmationPage(String AppName, String Scope) {
    byte[] result = new byte[0];
    String S = "";
    S = SBStrUtils.stringReplace(FConfirmPageTemplate, "%APPNAME%", htmlEncode(AppName));
    S = SBStrUtils.stringReplace(S, "%SCOPE%", htmlEncode(Scope));
    {
      String denyText = "";
      String[] denyBox = new String[1];
      system.fpc_initialize_array_unicodestring(denyBox, 0);
      String[] denyRef = denyBox;
      denyRef[0] = denyText;
      system.fpc_unicodestr_concat(denyRef, FAuthDenyURL, FCurrentSession.getConfirmPostfix());
      S = SBStrUtils.stringReplace(S, "%DENY_URL%", denyRef[0]);
    }
    {
      String allowText = "";
      String[] allowBox = new String[1];
      system.fpc_initialize_array_unicodestring(allowBox, 0);
      String[] allowRef = allowBox;
      allowRef[0] = allowText;
      system.fpc_unicodestr_concat(allowRef, FAuthAllowURL, FCurrentSession.getConfirmPostfix());
      S = SBStrUtils.stringReplace(S, "%ALLOW_URL%", allowRef[0]);
    }
    result = SBStrUtils.strToUTF8(S);
    String[] pageBox = new String[1];
    system.fpc_initialize_array_unicodestring(pageBox, 0);
    String[] pageRef = pageBox;
    pageRef[0] = S;
    SBUtils.releaseString(pageRef);
    S = pageRef[0];
    return result;
  }

  /**
   * Encodes in a single pass, so an ampersand produced by one replacement is never encoded again.
   * For example, a<b&c becomes a&lt;b&amp;c. Null gives an empty string.
   */
  private static String htmlEncode(String Value) {
    if (Value == null)
      return "";
    StringBuilder sb = new StringBuilder(Value.length());
    for (int i = 0; i < Value.length(); i++) {
      char c = Value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Sends 400 with the JSON body {"error":"invalid_request"}; the JSON content type also adds the
   * no-cache headers.
   */
  protected final boolean sendJsonError() {
    byte[] Json = new byte[0];
    boolean result = false;
    Json = SBStrUtils.strToUTF8("{\"error\":\"invalid_request\"}");
    result = sendPageWithStatusCode(400, Json, SBStrUtils.EmptyString, "application/json", SBStrUtils.EmptyString, SBStrUtils.EmptyString, TSBOAUTH2ErrorReportType.oerNone);
    byte[][] jsonBox = new byte[1][];
    system.fpc_initialize_array_dynarr(jsonBox, 0);
    byte[][] jsonRef = jsonBox;
    jsonRef[0] = Json;
    SBUtils.releaseArray(jsonRef);
    Json = jsonRef[0];
    return result;
  }

  /**
   * Sends the token JSON as a 200 response. For example, tokens A and R, 3600 and type Bearer give
   * {"access_token":"A", "expires_in":3600, "refresh_token":"R", "token_type":"Bearer"}.
   */
  protected final boolean sendAccessToken(String Token, String RefreshToken, int ExpiresIn) {
    byte[] Json = new byte[0];
    String S = "";
    boolean result = false;
    try
    {
      {
        Object[] argBox = new Object[4];
        Object[] argRef = argBox;
        argRef[0] = Token;
        argRef[1] = ExpiresIn;
        argRef[2] = RefreshToken;
        argRef[3] = FTokenType;
        S = SBStrUtils.format("{\"access_token\":\"%s\", \"expires_in\":%d, \"refresh_token\":\"%s\", \"token_type\":\"%s\"}", argBox);
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    Json = SBStrUtils.strToUTF8(S);
    result = sendPageWithStatusCode(200, Json, SBStrUtils.EmptyString, "application/json", SBStrUtils.EmptyString, SBStrUtils.EmptyString, TSBOAUTH2ErrorReportType.oerNone);
    byte[][] jsonBox = new byte[1][];
    system.fpc_initialize_array_dynarr(jsonBox, 0);
    byte[][] jsonRef = jsonBox;
    jsonRef[0] = Json;
    SBUtils.releaseArray(jsonRef);
    Json = jsonRef[0];
    String[] textBox = new String[1];
    system.fpc_initialize_array_unicodestring(textBox, 0);
    String[] textRef = textBox;
    textRef[0] = S;
    SBUtils.releaseString(textRef);
    S = textRef[0];
    return result;
  }

  /**
   * Sends a 302 with URL as the Location and an empty body.
   */
  protected final boolean sendRedirectTo(String URL) {
    boolean result = false;
    result = sendPageWithStatusCode(302, SBUtils.emptyArray(), URL, SBStrUtils.EmptyString, SBStrUtils.EmptyString, SBStrUtils.EmptyString, TSBOAUTH2ErrorReportType.oerNone);
    return result;
  }

  protected final boolean sendRedirectTo(String URL, TSBOAUTH2ErrorReportType ErrorType) {
    boolean result = false;
    result = sendPageWithStatusCode(302, SBUtils.emptyArray(), URL, SBStrUtils.EmptyString, SBStrUtils.EmptyString, SBStrUtils.EmptyString, ErrorType);
    return result;
  }

  /**
   * Sends a 302 to URL; sendPageWithStatusCode appends the error, and also the state when the
   * query form is used.
   */
  protected final boolean sendErrorViaRedirection(String URL, String Error, String State, TSBOAUTH2ErrorReportType ErrorType) {
    boolean result = false;
    result = sendPageWithStatusCode(302, SBUtils.emptyArray(), URL, SBStrUtils.EmptyString, Error, State, ErrorType);
    return result;
  }

  /**
   * Takes the token from an Authorization header made of exactly two space-separated parts whose
   * first part equals FTokenType. For example, Bearer abc gives abc, while Bearer a b has three
   * parts and gives false. The header is read from FCurrentRequestParams.
   */
  protected final boolean extractAccessToken(TElHTTPServerRequestParams RequestInfo, String[] Token) {
    Token[0] = null;
    String S = "";
    String[] initBox = new String[0];
    system.fpc_initialize_array_unicodestring(initBox, 0);
    String[] Arr = initBox;
    boolean result = false;
    result = false;
    S = ((TElHTTPCustomRequestParams)FCurrentRequestParams).getAuthorization();
    Arr = SBStrUtils.stringSplit(S, (char)32);
    if (((Arr != null) ? Arr.length : 0) == 2 && SBStrUtils.stringEquals(Arr[0], FTokenType))
    {
      Token[0] = Arr[1];
      result = true;
      String[] textBox = new String[1];
      system.fpc_initialize_array_unicodestring(textBox, 0);
      String[] textRef = textBox;
      textRef[0] = S;
      SBUtils.releaseString(textRef);
      S = textRef[0];
    }
    return result;
  }

  /**
   * Writes Count bytes from StartIndex to the SSL server, copying them to a new array unless they
   * are the whole buffer.
   */
  protected final void doSendData(byte[] Buffer, int StartIndex, int Count) {
    byte[] TmpBuf = new byte[0];
    if (StartIndex > 0 || ((Buffer != null) ? Buffer.length : 0) > Count)
    {
      {
        byte[][] tmpBox = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpBox, 0);
        byte[][] tmpRef = tmpBox;
        tmpRef[0] = TmpBuf;
        SBUtils.setLength(tmpRef, Count);
        TmpBuf = tmpRef[0];
      }
      SBUtils.sbMove(Buffer, StartIndex, TmpBuf, 0, Count);
      FServer.sendData(TmpBuf);
    }
    else
    {
      FServer.sendData(Buffer);
    }
    {
      byte[][] bufBox = new byte[1][];
      system.fpc_initialize_array_dynarr(bufBox, 0);
      byte[][] bufRef = bufBox;
      bufRef[0] = TmpBuf;
      SBUtils.releaseArray(bufRef);
      TmpBuf = bufRef[0];
    }
  }

  /**
   * First stage of the send path: compresses the data when the current response is compressed,
   * then hands the result to the transfer stage, so compression comes before chunking.
   */
  protected final void sendContentEncodedData(byte[] Buffer, int StartIndex, int Count) {
    byte[] TmpBuf = new byte[0];
    if (FCurrentResponseParams == null || FCurrentResponseParams.FRealCompressed == false)
      sendTransferEncodedData(Buffer, StartIndex, Count);
    else
    {
      FRespCompressedProcessor.setCompressionLevel(FCurrentResponseParams.getCompressionLevel());
      TmpBuf = FRespCompressedProcessor.encodeData(Buffer, StartIndex, Count);
      sendTransferEncodedData(TmpBuf, 0, ((TmpBuf != null) ? TmpBuf.length : 0));
    }
    {
      byte[][] bufBox = new byte[1][];
      system.fpc_initialize_array_dynarr(bufBox, 0);
      byte[][] bufRef = bufBox;
      bufRef[0] = TmpBuf;
      SBUtils.releaseArray(bufRef);
      TmpBuf = bufRef[0];
    }
  }

  /**
   * Second stage: wraps the data in chunks when the current response is chunked, then writes it
   * with doSendData.
   */
  protected final void sendTransferEncodedData(byte[] Buffer, int StartIndex, int Count) {
    byte[] TmpBuf = new byte[0];
    if (FCurrentResponseParams == null || FCurrentResponseParams.FRealChunked == false)
      doSendData(Buffer, StartIndex, Count);
    else
    {
      TmpBuf = FRespChunkedProcessor.encodeData(Buffer, StartIndex, Count);
      doSendData(TmpBuf, 0, ((TmpBuf != null) ? TmpBuf.length : 0));
    }
    {
      byte[][] bufBox = new byte[1][];
      system.fpc_initialize_array_dynarr(bufBox, 0);
      byte[][] bufRef = bufBox;
      bufRef[0] = TmpBuf;
      SBUtils.releaseArray(bufRef);
      TmpBuf = bufRef[0];
    }
  }

  /**
   * The cipher-suite, compression, version and option accessors below delegate to the underlying
   * SSL server.
   */
  public final boolean getSSLCipherSuite(short Index) 
  {
    boolean result = false;
    result = ((TElSSLClass)FServer).getCipherSuite(Index);
    return result;
  }

  public final void setSSLCipherSuite(short Index, boolean Value) 
  {
    ((TElSSLClass)FServer).setCipherSuite(Index,Value);
  }

  public final int getSSLCipherSuitePriority(short Index) 
  {
    int result = 0;
    result = ((TElSSLClass)FServer).getCipherSuitePriority(Index);
    return result;
  }

  public final void setSSLCipherSuitePriority(short Index, int Value) 
  {
    ((TElSSLClass)FServer).setCipherSuitePriority(Index,Value);
  }

  public final boolean getSSLCompressionAlgorithm(short Index) 
  {
    boolean result = false;
    result = ((TElSSLClass)FServer).getCompressionAlgorithm(Index);
    return result;
  }

  public final void setSSLCompressionAlgorithm(short Index, boolean Value) 
  {
    ((TElSSLClass)FServer).setCompressionAlgorithm(Index,Value);
  }

  public final short getCurrentSSLCompressionAlgorithm() 
  {
    short result = 0;
    result = ((TElSSLClass)FServer).getCompressionAlgorithm();
    return result;
  }

  public final short getCurrentSSLCipherSuite() 
  {
    short result = 0;
    result = FServer.getCipherSuite();
    return result;
  }

  public final short getSSLVersion() 
  {
    short result = 0;
    result = ((TElSSLClass)FServer).getCurrentVersion();
    return result;
  }

  public final TElSSLConnectionInfo getSSLConnectionInfo() 
  {
    TElSSLConnectionInfo result = null;
    result = ((TElSSLClass)FServer).getConnectionInfo();
    return result;
  }

  public final short getSSLOptions() 
  {
    short result = 0;
    result = ((TElSSLClass)FServer).getOptions();
    return result;
  }

  public final void setSSLOptions(short Value) 
  {
    ((TElSSLClass)FServer).setOptions(Value);
  }

  public final TSBRenegotiationAttackPreventionMode getSSLRenegotiationAttackPreventionMode() 
  {
    TSBRenegotiationAttackPreventionMode result = TSBRenegotiationAttackPreventionMode.rapmCompatible;
    result = ((TElSSLClass)FServer).getRenegotiationAttackPreventionMode();
    return result;
  }

  public final void setSSLRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode Value) 
  {
    ((TElSSLClass)FServer).setRenegotiationAttackPreventionMode(Value);
  }

	/**
	 * Creates empty event holders, the SSL server and the four body processors, binds the SSL
	 * server's callbacks to this object's handler methods, and sets the defaults for
	 * authentication, sessions and OAuth2.
	 */
	public TElHTTPSServer()
	{
	  // Class.forName throws the checked ClassNotFoundException. Catching Throwable and handing it
	  // to rethrow keeps the constructor free of a throws clause.
	  try {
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
		FServer = new TElSSLServer();
		FReqChunkedProcessor = new TElHTTPChunkedProcessor();
		FRespChunkedProcessor = new TElHTTPChunkedProcessor();
		FReqCompressedProcessor = new TElHTTPCompressedProcessor();
		FRespCompressedProcessor = new TElHTTPCompressedProcessor();

		// Each binding names a method of this class together with its parameter types, so renaming
		// a handler method or changing its parameters breaks the binding. Class.forName("[B")
		// gives the byte[] class.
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
		// The SRP callback takes four byte[] arrays after the user name.
		FServer.setOnGetSrpDb(new TSBServerSrpDbNeededEvent(this, "doGetSrpDb",new Class[] {TObject.class,String.class,Class.forName("[B"),Class.forName("[B"),Class.forName("[B"),Class.forName("[B")
			}));
		FWSServer = null;
		// By default rejected requests get 403 automatically, and a refused request that carries a
		// body closes the connection.
		FSendForbiddenAuto = true;
		FAuthRealm = "Secure Blackbox";
		FCloseConnectionOnUnauthorizedData = true;

		FAuthWebForm = false;
    	FLoginURL = "/sbb/login";
    	FLogoutURL = "/sbb/logout";
    	FAuthFormTemplate = "<html><head><title>Acme HTTP Login Page</title></head>"+
	    "<body><center><h1>Enter login credentials</h2><form action=\"%URL%\" method=\"POST\">Login:<br/>"+
	    "<input type=\"text\" name=\"%LOGIN%\"/><br/>Password:<br/>"+
	    "<input type=\"password\" name=\"%PASSWORD%\"/><br/>" +
	    "<input type=\"hidden\" name=\"%CSRF%\" value=\"%CSRF_TOKEN%\"/>"+
	    "<input type=\"submit\" value=\"Login\"/></form></center></body></html>";
	    FLoginRequestSizeLimit = 10240; // 10KB
	    FSessionTTL = 1800000;
	    // Seconds.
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
	    // Empty means no pending session cookie.
	    FCurrentCookie = SBStrUtils.EmptyString;
	    // Default scheme word for the Authorization header and for token responses.
	    FTokenType = "Bearer";
	    FAuthorizationDeniedPage = SBStrUtils.EmptyString;
	    FFireOnBodyEvent = true;
	    // Random codes and tokens have 40 characters by default.
	    FTokenLength = 40;
	    FUseCSRFAttacksProtection = true;
	    // Three checked logins per session are allowed before logins get 403.
	    FMaxLoginAttempts = 3;
	  } catch (Throwable undeclared) {
	    throw rethrow(undeclared);
	  }
	}

	/**
	 * Frees the objects this class created: the WebSocket server, the SSL server, the current
	 * request and response objects and the four processors; then it releases buffers and strings.
	 * The session manager and application storage are set from outside and are not freed here.
	 */
	@Override
	public void Destroy() {
		if (FWSServer != null) {
				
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
		super.Destroy();
	}

	
	/**
	 * Resets the stage and the input buffer before the SSL server starts, so the first bytes are
	 * parsed as a new request head.
	 */
	public final void open()
	{
		initializeFields();
		FServer.open();
	}
	
	/**
	 * Lets the SSL server read pending input; decrypted bytes arrive through intDoData, the data
	 * handler bound in the constructor.
	 */
	public final void dataAvailable()
	{
		FServer.dataAvailable();
	}
	
	/**
	 * The interim 100 Continue line goes through sendResponseData, so it is written unencoded only
	 * while no response is current; call it before sendResponseHeaders.
	 */
	public final void send100Continue()
	{
		byte[] Response = new byte[0];
		Response = SBUtils.bytesOfString("HTTP/1.1 100 Continue\r\n\r\n");
		sendResponseData(Response);
		byte[][] wrapper = new byte[1][];
		system.fpc_initialize_array_dynarr(wrapper, 0);
		wrapper[0] = Response;
		SBUtils.releaseArray(wrapper);
		Response = wrapper[0];
	}
	
	/**
	 * Starts a response: stores it as current, copies the request's version, works out the real
	 * keep-alive, chunking and compression, sends the head and sets the compressor to the encoding
	 * named in the head. Throws a license error when the HTTPS license type is not enabled.
	 */
	public final void sendResponseHeaders(TElHTTPServerRequestParams RequestParameters, TElHTTPServerResponseParams ResponseParameters)
	{
		byte[] Response = new byte[0];
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltHTTPS))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		FCurrentResponseParams = ResponseParameters;
		ResponseParameters.FHTTPVersion = RequestParameters.FHTTPVersion;
		TElHTTPServerResponseParams params =  ResponseParameters;
		// Keep-alive holds only when both the request and the response allow it; for example, a
		// persistent request with UseKeepAlive false gets Connection: close.
		if (!RequestParameters.getKeepAlive() || !ResponseParameters.getUseKeepAlive())
			params.FRealKeepAlive = false;
		else
			params.FRealKeepAlive = true;
		TElHTTPServerResponseParams params1 =  ResponseParameters;
		// Version ordinal 0 is never chunked, whatever the response asked for.
		if (ResponseParameters.FHTTPVersion.fpcOrdinal() == 0 || !ResponseParameters.getUseChunkedTransfer())
			params1.FRealChunked = false;
		else
			params1.FRealChunked = true;
		// Compression needs both the client's acceptance and UseCompression.
		ResponseParameters.FGZipped = RequestParameters.FAcceptGZip;
		ResponseParameters.FDeflated = RequestParameters.FAcceptDeflate;
		ResponseParameters.FPreferGzip = RequestParameters.FPreferGzip;
		TElHTTPServerResponseParams params2 = ResponseParameters;
		if (!RequestParameters.FAcceptCompression || !ResponseParameters.getUseCompression())
			params2.FRealCompressed = false;
		else
				params2.FRealCompressed = true;
		FRespCompressedProcessor.setCompressionLevel(ResponseParameters.getCompressionLevel());
		// composeResponseHeader re-initializes the encoders, so the compressor's mode is set after
		// it.
		Response = composeResponseHeader(ResponseParameters);
		TElHTTPServerResponseParams params3 = ResponseParameters;
		// The encoder follows the header choice made by useGzip. For example, FGZipped true with
		// FDeflated false gives gzip.
		if (!useGzip(params3))
			FRespCompressedProcessor.setDeflated(true);
		else
			FRespCompressedProcessor.setGzipped(true);
		doSendData(Response, 0, Response != null ? Response.length : 0);
		byte[][] wrapper = new byte[1][];
		system.fpc_initialize_array_dynarr(wrapper, 0);
		wrapper[0] = Response;
		SBUtils.releaseArray(wrapper);
		Response = wrapper[0];
	}
	
	/**
	 * Sends the whole array through the encoding path.
	 */
	public final void sendResponseData(byte[] Buffer)
	{
		sendContentEncodedData(Buffer, 0, Buffer != null ? Buffer.length : 0);
	}
	
	public final void sendResponseData(byte[] Buffer, int StartIndex, int Count)
	{
		sendContentEncodedData(Buffer, StartIndex, Count);
	}
	
	/**
	 * Sends the first Size bytes of Buffer.
	 */
	public final void sendResponseData(byte[] Buffer, int Size)
	{
		sendContentEncodedData(Buffer, 0, Size);
	}
	
	/**
	 * Streams in 102400-byte blocks until read returns zero or less or the server is no longer
	 * active.
	 */
	public final void sendResponseData(TElStream Strm)
	{
		byte[] TmpBuf = new byte[0];
		int Count = 0;
		byte[][] wrapper = new byte[1][];
		system.fpc_initialize_array_dynarr(wrapper, 0);
		wrapper[0] = TmpBuf;
		SBUtils.setLength(wrapper, 102400);
		TmpBuf = wrapper[0];
		try
		{
			do
			{
				Count = Strm.read(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
				if (Count > 0)
					sendContentEncodedData(TmpBuf, 0, Count);
			}
			while(!(Count <= 0 || !getActive()));
		}
		finally
		{
			byte[][] releaseWrapper = new byte[1][];
			system.fpc_initialize_array_dynarr(releaseWrapper, 0);
			releaseWrapper[0] = TmpBuf;
			SBUtils.releaseArray(releaseWrapper);
			TmpBuf = releaseWrapper[0];
		}
	}
	
	/**
	 * Ends the current response: flushes the compressor, writes the final zero-length chunk when
	 * the response is chunked, then frees the response object. Does nothing when no response is
	 * current.
	 */
	public final void responseComplete()
	{
		byte[] EmptyBuf = new byte[0];
		if (FCurrentResponseParams != null)
		{
			byte[][] bufWrapper = new byte[1][];
			system.fpc_initialize_array_dynarr(bufWrapper, 0);
			bufWrapper[0] = EmptyBuf;
			SBUtils.setLength(bufWrapper, 1);
			EmptyBuf = bufWrapper[0];
			// Without compression, only a chunked response needs a closing write.
			if (!FCurrentResponseParams.FRealCompressed)
			{
				if (FCurrentResponseParams.FRealChunked)
					sendTransferEncodedData(EmptyBuf, 0, 0);
			}
			else
			{
				// With compression, a zero-length content write goes through the compressor first.
				// For a chunked response, the last (zero-length) chunk follows.
				sendContentEncodedData(EmptyBuf, 0, 0);
				TElHTTPServerResponseParams params = FCurrentResponseParams;
				if (params.FRealChunked)
					sendTransferEncodedData(EmptyBuf, 0, 0);
			}
			byte[][] releaseWrapper = new byte[1][];
			system.fpc_initialize_array_dynarr(releaseWrapper, 0);
			releaseWrapper[0] = EmptyBuf;
			SBUtils.releaseArray(releaseWrapper);
			EmptyBuf = releaseWrapper[0];
			Object[] wrapper = new Object[1];
			wrapper[0] = FCurrentResponseParams;
			SBUtils.freeAndNil(wrapper);
			FCurrentResponseParams = (TElHTTPServerResponseParams) wrapper[0];
		}
	}
	
	/**
	 * Closes a WebSocket first and, when not silent, keeps calling dataAvailable until the
	 * WebSocket is no longer active; then it closes the SSL server and resets both compressors.
	 */
	public final void close(boolean Silent)
	{
		if (FWSServer != null)
		{
			((TElWebSocketBase) FWSServer).close(Silent);
			if (!Silent)
			{
				while(((TElWebSocketBase) FWSServer).getActive())
					FServer.dataAvailable();
			}
		}
		FServer.close(Silent);
		FReqCompressedProcessor.reset();
		FRespCompressedProcessor.reset();
	}
	
	/**
	 * The returned list belongs to the caller; on a parse failure it is freed and the exception is
	 * rethrown.
	 */
	public final TElMultipartFormList parseMultipartFormData(TElHTTPServerRequestParams RequestParameters, byte[] Buffer)
	{
		TElMultipartFormList result = null;
		result = new TElMultipartFormList();
		try
		{
			result.parse(RequestParameters, Buffer, 0, Buffer != null ? Buffer.length : 0);
		}
		catch(Throwable e)
		{
			Object[] wrapper = new Object[1];
			wrapper[0] = result;
			SBUtils.freeAndNil(wrapper);
			result = (TElMultipartFormList) wrapper[0];
			throw e;
		}
		return result;
	}
	
	public final TElMultipartFormList parseMultipartFormData(TElHTTPServerRequestParams RequestParameters, TElStream Strm)
	{
		byte[] Buf = new byte[0];
		TElMultipartFormList result = null;
		byte[][] bufWrapper = new byte[1][];
		system.fpc_initialize_array_dynarr(bufWrapper, 0);
		bufWrapper[0] = Buf;
		// The whole stream is read into memory, with its size cast to int.
		SBUtils.setLength(bufWrapper, (int)(Strm.getSize()));
		Buf = bufWrapper[0];
		Strm.read(Buf, 0, Buf != null ? Buf.length : 0);
		result = parseMultipartFormData(RequestParameters, Buf);
		byte[][] releaseWrapper = new byte[1][];
		system.fpc_initialize_array_dynarr(releaseWrapper, 0);
		releaseWrapper[0] = Buf;
		SBUtils.releaseArray(releaseWrapper);
		Buf = releaseWrapper[0];
		return result;
	}
	
	public final TElMultipartFormList parseMultipartFormData(TElHTTPServerRequestParams RequestParameters, TElStream Strm, boolean LoadData)
	{
		TElMultipartFormList result = null;
		// LoadData false parses straight from the stream without loading it all into an array.
		if (!LoadData)
		{
			result = new TElMultipartFormList();
			try
			{
				result.parseStream(RequestParameters, Strm);
			}
			catch(Throwable e)
			{
				Object[] wrapper = new Object[1];
				wrapper[0] = result;
				SBUtils.freeAndNil(wrapper);
				result = (TElMultipartFormList) wrapper[0];
				throw e;
			}
		}
		else
			result = parseMultipartFormData(RequestParameters, Strm);
		return result;
	}
	
	/**
	 * Returns the underlying SSL server.
	 */
	public final TElSSLClass getControl()
	{
		TElSSLClass result = null;
		result = FServer;
		return result;
	}
	
	public final void addCertTypeHandler(TElSSLCertificateTypeHandler Handler)
	{
		((IElSSLCertificateHandlerContainer) FServer).addCertTypeHandler(Handler);
	}
	
	public final void removeCertTypeHandler(TElSSLCertificateTypeHandler Handler)
	{
		((IElSSLCertificateHandlerContainer) FServer).removeCertTypeHandler(Handler);
	}
	
	public final TElSSLCertificateTypeHandler getCertTypeHandler(TElSSLCertificateType CertType)
	{
		TElSSLCertificateTypeHandler result = null;
		result = ((IElSSLCertificateHandlerContainer) FServer).getCertTypeHandler(CertType);
		return result;
	}
	
	public final void assignTLSParamsFromTemplate(TElSSLServer Tpl)
	{
		FServer.assignFromTemplate(Tpl);
	}
	
	public final void configureTLS(TSBServerSSLPredefinedConfiguration Configuration)
	{
		FServer.configure(Configuration);
	}
	
	public boolean getAllowKeepAlive()
	{
		boolean result = false;
		result = FAllowKeepAlive;
		return result;
	}
	
	public void setAllowKeepAlive(boolean value)
	{
		FAllowKeepAlive = value;
	}
	
	public String getAuthRealm()
	{
		String result = "";
		result = FAuthRealm;
		return result;
	}
	
	/**
	 * sendAuthRequired needs a non-empty realm and throws without one.
	 */
	public void setAuthRealm(String value)
	{
		FAuthRealm = value;
	}
	
	public boolean getAuthBasic()
	{
		boolean result = false;
		result = FAuthBasic;
		return result;
	}
	
	public void setAuthBasic(boolean value)
	{
		FAuthBasic = value;
	}
	
	public boolean getAuthDigest()
	{
		boolean result = false;
		result = FAuthDigest;
		return result;
	}
	
	public void setAuthDigest(boolean value)
	{
		FAuthDigest = value;
	}
	
	public int getAuthDigestExpire()
	{
		int result = 0;
		result = FAuthDigestExpire;
		return result;
	}
	
	/**
	 * Seconds; zero or less turns the nonce age check off.
	 */
	public void setAuthDigestExpire(int value)
	{
		FAuthDigestExpire = value;
	}
	
	public boolean getCloseConnectionOnUnauthorizedData()
	{
		boolean result = false;
		result = FCloseConnectionOnUnauthorizedData;
		return result;
	}
	
	public void setCloseConnectionOnUnauthorizedData(boolean value)
	{
		FCloseConnectionOnUnauthorizedData = value;
	}
	
	public boolean getSendForbiddenAuto()
	{
		boolean result = false;
		result = FSendForbiddenAuto;
		return result;
	}
	
	public void setSendForbiddenAuto(boolean value)
	{
		FSendForbiddenAuto = value;
	}
	
	public final boolean getSSLClientAuthentication()
	{
		boolean result = false;
		result = getClientAuthentication();
		return result;
	}
	
	public final void setSSLClientAuthentication(boolean Value)
	{
		setClientAuthentication(Value);
	}
	
	public final TSBAuthenticationLevel getSSLAuthenticationLevel()
	{
		TSBAuthenticationLevel result = TSBAuthenticationLevel.alRequestCert;
		result = getAuthenticationLevel();
		return result;
	}
	
	public final void setSSLAuthenticationLevel(TSBAuthenticationLevel Value)
	{
		setAuthenticationLevel(Value);
	}
	
	public final boolean getSSLForceCertificateChain()
	{
		boolean result = false;
		result = getForceCertificateChain();
		return result;
	}
	
	public final void setSSLForceCertificateChain(boolean Value)
	{
		setForceCertificateChain(Value);
	}
	
	public final TSBRenegotiationAttackPreventionMode getRenegotiationAttackPreventionMode()
	{
		TSBRenegotiationAttackPreventionMode result = TSBRenegotiationAttackPreventionMode.rapmCompatible;
		result = getSSLRenegotiationAttackPreventionMode();
		return result;
	}
	
	public final void setRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode Value)
	{
		setSSLRenegotiationAttackPreventionMode(Value);
	}
	
	/**
	 * Returns a copy of the stored handler, so changing the copy leaves the stored one as it was.
	 */
	public TSBServerSrpDbNeededEvent getOnGetSrpDb()
	{
		TSBServerSrpDbNeededEvent result = new TSBServerSrpDbNeededEvent();
		FSRPDbNeeded.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnGetSrpDb(TSBServerSrpDbNeededEvent value)
	{
		value.fpcDeepCopy(FSRPDbNeeded);
	}
	
	public boolean getAuthWebForm()
	{
		boolean result = false;
		result = FAuthWebForm;
		return result;
	}
	
	public void setAuthWebForm(boolean value)
	{
		FAuthWebForm = value;
	}
	
	public TElHTTPCustomSessionManager getSessionManager()
	{
		TElHTTPCustomSessionManager result = null;
		result = FSessionManager;
		return result;
	}
	
	/**
	 * The manager is referenced, not owned; null turns session handling off.
	 */
	public void setSessionManager(TElHTTPCustomSessionManager value)
	{
		FSessionManager = value;
	}
	
	public String getLoginURL()
	{
		String result = "";
		result = FLoginURL;
		return result;
	}
	
	public void setLoginURL(String value)
	{
		FLoginURL = value;
	}
	
	public String getLogoutURL()
	{
		String result = "";
		result = FLogoutURL;
		return result;
	}
	
	public void setLogoutURL(String value)
	{
		FLogoutURL = value;
	}
	
	public String getAuthFormTemplate()
	{
		String result = "";
		result = FAuthFormTemplate;
		return result;
	}
	
	public void setAuthFormTemplate(String value)
	{
		FAuthFormTemplate = value;
	}
	
	public int getLoginRequestSizeLimit()
	{
		int result = 0;
		result = FLoginRequestSizeLimit;
		return result;
	}
	
	/**
	 * Bytes; collected login and token bodies stop growing at this size.
	 */
	public void setLoginRequestSizeLimit(int value)
	{
		FLoginRequestSizeLimit = value;
	}
	
	public int getSessionTTL()
	{
		int result = 0;
		result = FSessionTTL;
		return result;
	}
	
	public void setSessionTTL(int value)
	{
		FSessionTTL = value;
	}
	
	public int getTokenTTL()
	{
		int result = 0;
		result = FTokenTTL;
		return result;
	}
	
	public void setTokenTTL(int value)
	{
		FTokenTTL = value;
	}
	
	public String getSessionCookieName()
	{
		String result = "";
		result = FSessionCookieName;
		return result;
	}
	
	public void setSessionCookieName(String value)
	{
		FSessionCookieName = value;
	}
	
	/**
	 * May be null; it refers to the session of the request being processed.
	 */
	public TElHTTPSession getCurrentSession()
	{
		TElHTTPSession result = null;
		result = FCurrentSession;
		return result;
	}
	
	public String getAfterLogoutPage()
	{
		String result = "";
		result = FAfterLogoutPage;
		return result;
	}
	
	public void setAfterLogoutPage(String value)
	{
		FAfterLogoutPage = value;
	}
	
	public boolean getUseCSRFAttacksProtection()
	{
		boolean result = false;
		result = FUseCSRFAttacksProtection;
		return result;
	}
	
	public void setUseCSRFAttacksProtection(boolean value)
	{
		FUseCSRFAttacksProtection = value;
	}
	
	public String getCSRFFieldName()
	{
		String result = "";
		result = FCSRFFieldName;
		return result;
	}
	
	public void setCSRFFieldName(String value)
	{
		FCSRFFieldName = value;
	}
	
	public String getAuthFormLoginFieldName()
	{
		String result = "";
		result = FAuthFormLoginFieldName;
		return result;
	}
	
	public void setAuthFormLoginFieldName(String value)
	{
		FAuthFormLoginFieldName = value;
	}
	
	public String getAuthFormPasswordFieldName()
	{
		String result = "";
		result = FAuthFormPasswordFieldName;
		return result;
	}
	
	public void setAuthFormPasswordFieldName(String value)
	{
		FAuthFormPasswordFieldName = value;
	}
	
	public int getMaxLoginAttempts()
	{
		int result = 0;
		result = FMaxLoginAttempts;
		return result;
	}
	
	/**
	 * Zero or less removes the login attempt limit.
	 */
	public void setMaxLoginAttempts(int value)
	{
		FMaxLoginAttempts = value;
	}
	
	public boolean getUseOAuth2()
	{
		boolean result = false;
		result = FUseOAuth2;
		return result;
	}
	
	public void setUseOAuth2(boolean value)
	{
		FUseOAuth2 = value;
	}
	
	public TElHTTPOAuth2CustomApplicationStorage getApplicationInfoStorage()
	{
		TElHTTPOAuth2CustomApplicationStorage result = null;
		result = FApplicationInfoStorage;
		return result;
	}
	
	public void setApplicationInfoStorage(TElHTTPOAuth2CustomApplicationStorage value)
	{
		FApplicationInfoStorage = value;
	}
	
	public String getAuthorizationURL()
	{
		String result = "";
		result = FAuthorizationURL;
		return result;
	}
	
	public void setAuthorizationURL(String value)
	{
		FAuthorizationURL = value;
	}
	
	public String getTokenURL()
	{
		String result = "";
		result = FTokenURL;
		return result;
	}
	
	public void setTokenURL(String value)
	{
		FTokenURL = value;
	}
	
	public String getConfirmPageTemplate()
	{
		String result = "";
		result = FConfirmPageTemplate;
		return result;
	}
	
	public void setConfirmPageTemplate(String value)
	{
		FConfirmPageTemplate = value;
	}
	
	public String getAuthDenyURL()
	{
		String result = "";
		result = FAuthDenyURL;
		return result;
	}
	
	public void setAuthDenyURL(String value)
	{
		FAuthDenyURL = value;
	}
	
	public String getAuthAllowURL()
	{
		String result = "";
		result = FAuthAllowURL;
		return result;
	}
	
	public void setAuthAllowURL(String value)
	{
		FAuthAllowURL = value;
	}
	
	public String getAuthorizationDeniedPage()
	{
		String result = "";
		result = FAuthorizationDeniedPage;
		return result;
	}
	
	public void setAuthorizationDeniedPage(String value)
	{
		FAuthorizationDeniedPage = value;
	}
	
	public String getTokenType()
	{
		String result = "";
		result = FTokenType;
		return result;
	}
	
	public void setTokenType(String value)
	{
		FTokenType = value;
	}
	
	public int getTokenLength()
	{
		int result = 0;
		result = FTokenLength;
		return result;
	}
	
	/**
	 * Sets the character count of each generated code and token.
	 */
	public void setTokenLength(int value)
	{
		FTokenLength = value;
	}
	
	public TSBSendEvent getOnSend()
	{
		TSBSendEvent result = new TSBSendEvent();
		FOnSend.fpcDeepCopy(result);
		return result;
	}

// Event properties: each getter returns a deep copy of a stored event handler and each
// setter copies a new handler into the stored field.

    public void setOnSend(TSBSendEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnSend);
    }
    public TSBReceiveEvent getOnReceive()
    {
        TSBReceiveEvent result = new TSBReceiveEvent();
        ((FpcBaseProcVarType)this.FOnReceive).fpcDeepCopy(result);
        return result;
    }

    public void setOnReceive(TSBReceiveEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnReceive);
    }
    public TSBDataEvent getOnData()
    {
        TSBDataEvent result = new TSBDataEvent();
        ((FpcBaseProcVarType)this.FOnData).fpcDeepCopy(result);
        return result;
    }

    public void setOnData(TSBDataEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnData);
    }
    public TSBOpenConnectionEvent getOnOpenConnection()
    {
        TSBOpenConnectionEvent result = new TSBOpenConnectionEvent();
        ((FpcBaseProcVarType)this.FOnOpenConnection).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenConnection(TSBOpenConnectionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnOpenConnection);
    }
    public TSBCertificateValidateEvent getOnCertificateValidate()
    {
        TSBCertificateValidateEvent result = new TSBCertificateValidateEvent();
        ((FpcBaseProcVarType)this.FOnCertificateValidate).fpcDeepCopy(result);
        return result;
    }

    public void setOnCertificateValidate(TSBCertificateValidateEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnCertificateValidate);
    }
    public TNotifyEvent getOnCiphersNegotiated()
    {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType)this.FOnCiphersNegotiated).fpcDeepCopy(result);
        return result;
    }

    public void setOnCiphersNegotiated(TNotifyEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnCiphersNegotiated);
    }
    public TSBErrorEvent getOnSSLError()
    {
        TSBErrorEvent result = new TSBErrorEvent();
        ((FpcBaseProcVarType)this.FOnSSLError).fpcDeepCopy(result);
        return result;
    }

    public void setOnSSLError(TSBErrorEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnSSLError);
    }
    public TSBExtensionsReceivedEvent getOnExtensionsReceived()
    {
        TSBExtensionsReceivedEvent result = new TSBExtensionsReceivedEvent();
        ((FpcBaseProcVarType)this.FOnExtensionsReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnExtensionsReceived(TSBExtensionsReceivedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnExtensionsReceived);
    }
    public TSBExtensionsPreparedEvent getOnExtensionsPrepared()
    {
        TSBExtensionsPreparedEvent result = new TSBExtensionsPreparedEvent();
        ((FpcBaseProcVarType)this.FOnExtensionsPrepared).fpcDeepCopy(result);
        return result;
    }

    public void setOnExtensionsPrepared(TSBExtensionsPreparedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnExtensionsPrepared);
    }
    public TSBCloseConnectionEvent getOnCloseConnection()
    {
        TSBCloseConnectionEvent result = new TSBCloseConnectionEvent();
        ((FpcBaseProcVarType)this.FOnCloseConnection).fpcDeepCopy(result);
        return result;
    }

    public void setOnCloseConnection(TSBCloseConnectionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnCloseConnection);
    }
    public TSBServerKeyNeededEvent getOnKeyNeeded()
    {
        TSBServerKeyNeededEvent result = new TSBServerKeyNeededEvent();
        ((FpcBaseProcVarType)this.FOnKeyNeeded).fpcDeepCopy(result);
        return result;
    }

    public void setOnKeyNeeded(TSBServerKeyNeededEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnKeyNeeded);
    }
    public TSBRenegotiationStartEvent getOnRenegotiationStart()
    {
        TSBRenegotiationStartEvent result = new TSBRenegotiationStartEvent();
        ((FpcBaseProcVarType)this.FOnRenegotiationStart).fpcDeepCopy(result);
        return result;
    }

    public void setOnRenegotiationStart(TSBRenegotiationStartEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnRenegotiationStart);
    }
    public TSBCertificateURLsEvent getOnCertificateURLs()
    {
        TSBCertificateURLsEvent result = new TSBCertificateURLsEvent();
        ((FpcBaseProcVarType)this.FOnCertificateURLs).fpcDeepCopy(result);
        return result;
    }

    public void setOnCertificateURLs(TSBCertificateURLsEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnCertificateURLs);
    }
    public TSBHTTPHeadersEvent getOnPreparedHeaders()
    {
        TSBHTTPHeadersEvent result = new TSBHTTPHeadersEvent();
        ((FpcBaseProcVarType)this.FOnPreparedHeaders).fpcDeepCopy(result);
        return result;
    }

    public void setOnPreparedHeaders(TSBHTTPHeadersEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnPreparedHeaders);
    }
    public TSBHTTPRequestHeadersEvent getOnRequestHeadersReceived()
    {
        TSBHTTPRequestHeadersEvent result = new TSBHTTPRequestHeadersEvent();
        ((FpcBaseProcVarType)this.FOnRequestHeadersReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnRequestHeadersReceived(TSBHTTPRequestHeadersEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnRequestHeadersReceived);
    }
    public TSBHTTPAfterAuthorizationEvent getOnAfterAuthorization()
    {
        TSBHTTPAfterAuthorizationEvent result = new TSBHTTPAfterAuthorizationEvent();
        ((FpcBaseProcVarType)this.FOnAfterAuthorization).fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterAuthorization(TSBHTTPAfterAuthorizationEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnAfterAuthorization);
    }
    public TSBHTTPRequestBodyEvent getOnRequestBodyReceived()
    {
        TSBHTTPRequestBodyEvent result = new TSBHTTPRequestBodyEvent();
        ((FpcBaseProcVarType)this.FOnRequestBodyReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnRequestBodyReceived(TSBHTTPRequestBodyEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnRequestBodyReceived);
    }
    public TSBOnGetUserPasswordEvent getOnGetUserPassword()
    {
        TSBOnGetUserPasswordEvent result = new TSBOnGetUserPasswordEvent();
        ((FpcBaseProcVarType)this.FOnGetUserPassword).fpcDeepCopy(result);
        return result;
    }

    public void setOnGetUserPassword(TSBOnGetUserPasswordEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnGetUserPassword);
    }
    public TSBHTTPBeforeWebSocketServerUsedEvent getOnBeforeWebSocketServerUsed()
    {
        TSBHTTPBeforeWebSocketServerUsedEvent result = new TSBHTTPBeforeWebSocketServerUsedEvent();
        ((FpcBaseProcVarType)this.FOnBeforeWebSocketServerUsed).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeWebSocketServerUsed(TSBHTTPBeforeWebSocketServerUsedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnBeforeWebSocketServerUsed);
    }
    public TSBHTTPWebSocketConnectionEstablishedEvent getOnWebSocketConnectionEstablished()
    {
        TSBHTTPWebSocketConnectionEstablishedEvent result = new TSBHTTPWebSocketConnectionEstablishedEvent();
        ((FpcBaseProcVarType)this.FOnWebSocketConnectionEstablished).fpcDeepCopy(result);
        return result;
    }

    public void setOnWebSocketConnectionEstablished(TSBHTTPWebSocketConnectionEstablishedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnWebSocketConnectionEstablished);
    }
    public TSBHTTPSessionCreateEvent getOnSessionCreate()
    {
        TSBHTTPSessionCreateEvent result = new TSBHTTPSessionCreateEvent();
        ((FpcBaseProcVarType)this.FOnSessionCreate).fpcDeepCopy(result);
        return result;
    }

    public void setOnSessionCreate(TSBHTTPSessionCreateEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnSessionCreate);
    }
    public TSBHTTPSessionEvent getOnSessionDestroy()
    {
        TSBHTTPSessionEvent result = new TSBHTTPSessionEvent();
        ((FpcBaseProcVarType)this.FOnSessionDestroy).fpcDeepCopy(result);
        return result;
    }

    public void setOnSessionDestroy(TSBHTTPSessionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnSessionDestroy);
    }
    public TSBHTTPSessionEvent getOnSessionUpdate()
    {
        TSBHTTPSessionEvent result = new TSBHTTPSessionEvent();
        ((FpcBaseProcVarType)this.FOnSessionUpdate).fpcDeepCopy(result);
        return result;
    }

    public void setOnSessionUpdate(TSBHTTPSessionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnSessionUpdate);
    }
    public TSBHTTPSessionEvent getOnAuthorizationDenied()
    {
        TSBHTTPSessionEvent result = new TSBHTTPSessionEvent();
        ((FpcBaseProcVarType)this.FOnAuthorizationDenied).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthorizationDenied(TSBHTTPSessionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnAuthorizationDenied);
    }
    public TSBHTTPSessionEvent getOnAuthenticationSucceed()
    {
        TSBHTTPSessionEvent result = new TSBHTTPSessionEvent();
        ((FpcBaseProcVarType)this.FOnAuthenticationSucceed).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthenticationSucceed(TSBHTTPSessionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnAuthenticationSucceed);
    }
    public TSBOAuth2GrantTypeRequestedEvent getOnOAuth2PasswordGrantTypeRequested()
    {
        TSBOAuth2GrantTypeRequestedEvent result = new TSBOAuth2GrantTypeRequestedEvent();
        ((FpcBaseProcVarType)this.FOnOAuth2PasswordGrantTypeRequested).fpcDeepCopy(result);
        return result;
    }

    public void setOnOAuth2PasswordGrantTypeRequested(TSBOAuth2GrantTypeRequestedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnOAuth2PasswordGrantTypeRequested);
    }
    public TSBOAuth2GrantTypeRequestedEvent getOnOAuth2ClientCredentialsGrantTypeRequested()
    {
        TSBOAuth2GrantTypeRequestedEvent result = new TSBOAuth2GrantTypeRequestedEvent();
        ((FpcBaseProcVarType)this.FOnOAuth2ClientCredentialsGrantTypeRequested).fpcDeepCopy(result);
        return result;
    }

    public void setOnOAuth2ClientCredentialsGrantTypeRequested(TSBOAuth2GrantTypeRequestedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnOAuth2ClientCredentialsGrantTypeRequested);
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged,
        // checked or not, and callers need not declare it. The RuntimeException return type only
        // lets a caller write "throw rethrow(e)" so the compiler treats the path as ending. This
        // method never returns normally.
        throw (T) thrown;
    }
}
