package ObnoRix.HTTPServer;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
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
import org.freepascal.rtl.system;

public class TElHTTPSServer extends TSBBaseObject implements IElSSLCertificateHandlerContainer
{
	
	protected boolean FAllowKeepAlive;
	protected String FAuthRealm;
	protected boolean FAuthBasic;
	protected boolean FAuthDigest;
	protected int FAuthDigestExpire;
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
	protected byte [] FInBuffer;
	protected TSBHTTPServerConnStage FConnStage;
	protected TElSSLServer FServer;
	protected TElHTTPChunkedProcessor FReqChunkedProcessor;
	protected TElHTTPChunkedProcessor FRespChunkedProcessor;
	protected TElHTTPCompressedProcessor FReqCompressedProcessor;
	protected TElHTTPCompressedProcessor FRespCompressedProcessor;
	protected TElHTTPServerRequestParams FCurrentRequestParams;
	protected TElHTTPServerResponseParams FCurrentResponseParams;
	protected TElWebSocketServer FWSServer;
	protected boolean FSendForbiddenAuto;
	protected TElHTTPCustomSessionManager FSessionManager;
	protected String FLoginURL;
	protected String FLogoutURL;
	protected boolean FAuthWebForm;
	protected String FAuthFormTemplate;
	protected boolean FCollectReceivedData;
	protected byte [] FCollectedData;
	protected int FLoginRequestSizeLimit;
	protected int FSessionTTL;
	protected int FTokenTTL;
	protected String FSessionCookieName;
	protected TElHTTPSession FCurrentSession;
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
	protected String FCSRFFieldName;
	protected String FAfterLogoutPage;
	protected String FAuthorizationDeniedPage;
	protected String FAuthDenyURL;
	protected String FAuthAllowURL;
	protected String FTokenType;
	protected boolean FFireOnBodyEvent;
	protected int FTokenLength;
	protected int FMaxLoginAttempts;
	protected boolean FUseOAuth2;
	protected TElHTTPOAuth2CustomApplicationStorage FApplicationInfoStorage;
	protected String FAuthorizationURL;
	protected String FTokenURL;
	protected String FConfirmPageTemplate;
	protected boolean FUseCSRFAttacksProtection;

	static
	{
		fpc_init_typed_consts_helper();
	}
	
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
			NonceBuf = SBHTTPSServer.generateRandomArray(5);
			NonceStr = SBStrUtils.lowerCase(SBUtils.binaryToString(NonceBuf));
			DateStr = SBEncoding.base64EncodeString(SBUtils.dateTimeToUTCTime(SBUtils.dateTimeNow(), false), true);
			// the nonce is the encoded timestamp followed by the random part padded to 10 characters
			NonceStr = DateStr + SBStrUtils.suffixString(NonceStr, 10 - NonceStr.length(), (char) '0');
			DigestStr = DigestStr + NonceStr + "\", opaque=\"";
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
			OpaqueBuf = SBHTTPSServer.generateRandomArray(16);
			OpaqueStr = SBStrUtils.lowerCase(SBUtils.binaryToString(OpaqueBuf));
			OpaqueStr = SBStrUtils.prefixString(OpaqueStr, 32 - OpaqueStr.length(), (char) '0');
			DigestStr = DigestStr + OpaqueStr + "\"";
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
				if (!SBStrUtils.stringIsEmpty(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization()))
				{
					if (getAuthBasic() && SBStrUtils.stringStartsWith(SBStrUtils.stringToUpper(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization()), "BASIC"))
						result = TSBBoolean.assign(checkBasicAuth(SBStrUtils.stringSubstring(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization(), 7)));
					else
					{
						if (getAuthDigest() && SBStrUtils.stringStartsWith(SBStrUtils.stringToUpper(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization()), "DIGEST"))
							result = TSBBoolean.assign(checkDigestAuth(SBStrUtils.stringSubstring(((TElHTTPCustomRequestParams) FCurrentRequestParams).getAuthorization(), 8)));
					}
				}
				else
					sendAuthRequired(false);
			}
			else
			{
				SendAuthPage = FCurrentSession == null || !FCurrentSession.getAuthenticated();
				if (!SendAuthPage)
					result = true;
				else
					sendAuthRequiredPage();
			}
		}
		return result;
	}
	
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
		TSBBoolean.assign(false).fpcDeepCopy(result);
		TSBString.assign(Pass).fpcDeepCopy(RecievedPass);
		doGetUserPassword(RecievedPass, result);
		if (TSBBoolean.not(result))
			sendAuthRequired(false);
		SBUtils.releaseString(RecievedPass);
		return result;
	}
	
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
				Digest.FPassword.fpcDeepCopy(Pass);
				doGetUserPassword(Pass, result);
				Pass.fpcDeepCopy(Digest.FPassword);
				if (!TSBBoolean.assign(result))
					sendAuthRequired(false);
				else
				{
					Hash = Digest.calcHash();
					TSBBoolean.assign(system.fpc_unicodestr_compare_equal(Hash, Digest.getResponse()) == 0).fpcDeepCopy(result);
					String tempconv4[] = new String[]
						{
							Hash
						};
					SBUtils.releaseString(tempconv4);
					Hash = tempconv4[0];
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
				String tempconv10[] = new String[]
					{
						ClientID[0]
					};
				SBUtils.releaseString(tempconv10);
				ClientID[0] = tempconv10[0];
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
	
	protected void doGetUserPassword(TSBString Password, TSBBoolean Accept)
	{
		if (((TSBOnGetUserPasswordEvent) getOnGetUserPassword()).method.code != null)
			((TSBOnGetUserPasswordEvent) getOnGetUserPassword()).invoke(this, FCurrentRequestParams, Password,  Accept);
		else
			throw new EElHTTPSServerError("Unable to authorize the user: no OnGetUserPassword event handler available", 100358);
	}
	
	protected final void doData(byte [] Buffer)
	{
		int CollectedDataSize;
		CollectedDataSize = 0;
		if (FCollectReceivedData)
		{
			CollectedDataSize = FCollectedData != null ? FCollectedData.length : 0;
			if (CollectedDataSize + (Buffer != null ? Buffer.length : 0) <= FLoginRequestSizeLimit)
				FCollectedData = SBUtils.sbConcatArrays(FCollectedData, Buffer);
		}
		if (((TSBDataEvent) FOnData).method.code != null)
		{
			((TSBDataEvent) FOnData).invoke(this, Buffer);
		}
	}
}
