package ObnoRix.HTTPServer;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElWebSocketBase;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TElSSLServer;
import ObnoRix.SSLServer.TSBAuthenticationLevel;
import ObnoRix.SSLServer.TSBServerSSLPredefinedConfiguration;
import ObnoRix.SSLServer.TSBServerSrpDbNeededEvent;

import org.freepascal.rtl.system;

/**
 * HTTPS server on top of the TLS server in FServer. The certificate-handler container methods and
 * the TLS configuration calls all forward to FServer.
 */
public class TElHTTPSServer extends TSBBaseObject implements IElSSLCertificateHandlerContainer
{
	protected boolean FAllowKeepAlive;
	protected String FAuthRealm;
	protected boolean FAuthBasic;
	protected boolean FAuthDigest;
	protected int FAuthDigestExpire;
	protected boolean FCloseConnectionOnUnauthorizedData;
	protected TSBServerSrpDbNeededEvent FSRPDbNeeded;
	protected TSBSendEvent FOnSend;
	protected TElSSLServer FServer;
	protected TElHTTPCompressedProcessor FReqCompressedProcessor;
	protected TElHTTPCompressedProcessor FRespCompressedProcessor;
	protected TElHTTPServerResponseParams FCurrentResponseParams;
	protected TElWebSocketServer FWSServer;
	protected boolean FSendForbiddenAuto;
	protected TElHTTPCustomSessionManager FSessionManager;
	protected String FLoginURL;
	protected String FLogoutURL;
	protected boolean FAuthWebForm;
	protected String FAuthFormTemplate;
	protected int FLoginRequestSizeLimit;
	protected int FSessionTTL;
	protected int FTokenTTL;
	protected String FSessionCookieName;
	protected TElHTTPSession FCurrentSession;
	protected String FAuthFormLoginFieldName;
	protected String FAuthFormPasswordFieldName;
	protected String FCSRFFieldName;
	protected String FAfterLogoutPage;
	protected String FAuthorizationDeniedPage;
	protected String FAuthDenyURL;
	protected String FAuthAllowURL;
	protected String FTokenType;
	protected int FTokenLength;
	protected int FMaxLoginAttempts;
	protected boolean FUseOAuth2;
	protected TElHTTPOAuth2CustomApplicationStorage FApplicationInfoStorage;
	protected String FAuthorizationURL;
	protected String FTokenURL;
	protected String FConfirmPageTemplate;
	protected boolean FUseCSRFAttacksProtection;
	
	/**
	 * initializeFields runs before FServer.open, so the fields are set up before the TLS layer
	 * starts.
	 */
	public final void open()
	{
		initializeFields();
		FServer.open();
	}
	
	public final void dataAvailable()
	{
		FServer.dataAvailable();
	}
	
	public final void send100Continue()
	{
		byte[] Response = new byte[0];
		Response = SBUtils.bytesOfString("HTTP/1.1 100 Continue\r\n\r\n");
		sendResponseData(Response);
		// releaseArray receives a one-slot wrapper so it can replace the reference, and Response
		// is read back from wrapper[0]. The same pattern appears wherever a buffer is released
		// below.
		byte[][] wrapper = new byte[1][];
		system.fpc_initialize_array_dynarr(wrapper, 0);
		wrapper[0] = Response;
		SBUtils.releaseArray(wrapper);
		Response = wrapper[0];
	}
	
	public final void sendResponseHeaders(TElHTTPServerRequestParams RequestParameters, TElHTTPServerResponseParams ResponseParameters)
	{
		byte[] Response = new byte[0];
		// The license check runs before anything is changed, so a missing ltHTTPS throws
		// EElLicenseError with FCurrentResponseParams left untouched.
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltHTTPS))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		// Kept so responseComplete can end this response. responseComplete frees this object, so
		// the caller must not use ResponseParameters after that.
		FCurrentResponseParams = ResponseParameters;
		// The version is copied from the request before the chunked decision because that decision
		// reads it.
		ResponseParameters.FHTTPVersion = RequestParameters.FHTTPVersion;
		TElHTTPServerResponseParams params =  ResponseParameters;
		// Keep-alive is used only when both the request and the response parameters allow it.
		if (!RequestParameters.getKeepAlive() || !ResponseParameters.getUseKeepAlive())
			params.FRealKeepAlive = false;
		else
			params.FRealKeepAlive = true;
		TElHTTPServerResponseParams params1 =  ResponseParameters;
		// Chunking is used only when the version ordinal is not 0 and UseChunkedTransfer is set.
		if (ResponseParameters.FHTTPVersion.fpcOrdinal() == 0 || !ResponseParameters.getUseChunkedTransfer())
			params1.FRealChunked = false;
		else
			params1.FRealChunked = true;
		ResponseParameters.FGZipped = RequestParameters.FAcceptGZip;
		ResponseParameters.FDeflated = RequestParameters.FAcceptDeflate;
		ResponseParameters.FPreferGzip = RequestParameters.FPreferGzip;
		TElHTTPServerResponseParams params2 = ResponseParameters;
		// Compression is used only when the request accepts it and the response enables it.
		if (!RequestParameters.FAcceptCompression || !ResponseParameters.getUseCompression())
			params2.FRealCompressed = false;
		else
				params2.FRealCompressed = true;
		FRespCompressedProcessor.setCompressionLevel(ResponseParameters.getCompressionLevel());
		// The header is built only after the Real* flags and the compression level are settled on
		// ResponseParameters.
		Response = composeResponseHeader(ResponseParameters);
		TElHTTPServerResponseParams params3 = ResponseParameters;
		// Gzip is chosen only when the client both prefers and accepts it. Any other case selects
		// deflate. For example, FGZipped true with FPreferGzip false gives deflate.
		if (!params3.FPreferGzip || !params3.FGZipped)
			FRespCompressedProcessor.setDeflated(true);
		else
			FRespCompressedProcessor.setGzipped(true);
		// Header bytes go straight to doSendData and skip content encoding. A null header sends 0
		// bytes.
		doSendData(Response, 0, Response != null ? Response.length : 0);
		byte[][] wrapper = new byte[1][];
		system.fpc_initialize_array_dynarr(wrapper, 0);
		wrapper[0] = Response;
		SBUtils.releaseArray(wrapper);
		Response = wrapper[0];
	}
	
	public final void sendResponseData(byte[] Buffer)
	{
		// A null Buffer becomes a send of 0 bytes.
		sendContentEncodedData(Buffer, 0, Buffer != null ? Buffer.length : 0);
	}
	
	public final void sendResponseData(byte[] Buffer, int StartIndex, int Count)
	{
		sendContentEncodedData(Buffer, StartIndex, Count);
	}
	
	public final void sendResponseData(byte[] Buffer, int Size)
	{
		sendContentEncodedData(Buffer, 0, Size);
	}
	
	public final void sendResponseData(TElStream Strm)
	{
		byte[] TmpBuf = new byte[0];
		int Count = 0;
		byte[][] wrapper = new byte[1][];
		system.fpc_initialize_array_dynarr(wrapper, 0);
		wrapper[0] = TmpBuf;
		// The stream is copied in chunks of 102400 bytes (100 KiB).
		SBUtils.setLength(wrapper, 102400);
		TmpBuf = wrapper[0];
		try
		{
			do
			{
				// The loop ends on a read result of 0 or less. It also ends as soon as getActive()
				// turns false, and any stream data not yet read is then left unsent.
				Count = Strm.read(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
				if (Count > 0)
					sendContentEncodedData(TmpBuf, 0, Count);
			}
			while(!(Count <= 0 || !getActive()));
		}
		finally
		{
			// The chunk buffer is released even if a read or a send throws.
			byte[][] releaseWrapper = new byte[1][];
			system.fpc_initialize_array_dynarr(releaseWrapper, 0);
			releaseWrapper[0] = TmpBuf;
			SBUtils.releaseArray(releaseWrapper);
			TmpBuf = releaseWrapper[0];
		}
	}
	
	/**
	 * Ends the current response. It does nothing when no response is pending, for example before
	 * sendResponseHeaders or on a second call, because the params are freed at the end.
	 */
	public final void responseComplete()
	{
		byte[] EmptyBuf = new byte[0];
		if (FCurrentResponseParams != null)
		{
			byte[][] bufWrapper = new byte[1][];
			system.fpc_initialize_array_dynarr(bufWrapper, 0);
			bufWrapper[0] = EmptyBuf;
			// Length 1 gives a non-empty array, but every call below passes a count of 0.
			SBUtils.setLength(bufWrapper, 1);
			EmptyBuf = bufWrapper[0];
			// Without compression, only a chunked response needs a final zero-length transfer
			// write.
			if (!FCurrentResponseParams.FRealCompressed)
			{
				if (FCurrentResponseParams.FRealChunked)
					sendTransferEncodedData(EmptyBuf, 0, 0);
			}
			else
			{
				// With compression, a zero-length content write goes through the compressor first.
				// For a chunked gzip response, a zero-length transfer write follows.
				sendContentEncodedData(EmptyBuf, 0, 0);
				TElHTTPServerResponseParams params = FCurrentResponseParams;
				if (params.FRealChunked && params.FPreferGzip && params.FGZipped)
					sendTransferEncodedData(EmptyBuf, 0, 0);
			}
			byte[][] releaseWrapper = new byte[1][];
			system.fpc_initialize_array_dynarr(releaseWrapper, 0);
			releaseWrapper[0] = EmptyBuf;
			SBUtils.releaseArray(releaseWrapper);
			EmptyBuf = releaseWrapper[0];
			Object[] wrapper = new Object[1];
			wrapper[0] = FCurrentResponseParams;
			// freeAndNil leaves null in wrapper[0], so FCurrentResponseParams becomes null and
			// later calls skip this block.
			SBUtils.freeAndNil(wrapper);
			FCurrentResponseParams = (TElHTTPServerResponseParams) wrapper[0];
		}
	}
	
	/**
	 * The WebSocket layer is closed before the TLS layer.
	 */
	public final void close(boolean Silent)
	{
		if (FWSServer != null)
		{
			((TElWebSocketBase) FWSServer).close(Silent);
			// A non-silent close keeps feeding FServer.dataAvailable until the WebSocket reports
			// inactive, so its closing exchange can finish over the still-open TLS link.
			if (!Silent)
			{
				while(((TElWebSocketBase) FWSServer).getActive())
					FServer.dataAvailable();
			}
		}
		FServer.close(Silent);
		// Both compression processors are reset so a later response starts from a clean state.
		FReqCompressedProcessor.reset();
		FRespCompressedProcessor.reset();
	}
	
	/**
	 * Parses the whole Buffer. A null Buffer is parsed with length 0. On failure the partial list
	 * is freed before the exception is rethrown; on success the caller owns the result.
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
		// The buffer is sized from Strm.getSize() narrowed to int, and a single read is made into
		// it.
		SBUtils.setLength(bufWrapper, (int)(Strm.getSize()));
		Buf = bufWrapper[0];
		Strm.read(Buf, 0, Buf != null ? Buf.length : 0);
		result = parseMultipartFormData(RequestParameters, Buf);
		// The buffer is released after parsing; the returned list is owned by the caller.
		byte[][] releaseWrapper = new byte[1][];
		system.fpc_initialize_array_dynarr(releaseWrapper, 0);
		releaseWrapper[0] = Buf;
		SBUtils.releaseArray(releaseWrapper);
		Buf = releaseWrapper[0];
		return result;
	}
	
	/**
	 * With LoadData false the list parses directly from Strm. With LoadData true the stream is
	 * first loaded into memory by the overload above.
	 */
	public final TElMultipartFormList parseMultipartFormData(TElHTTPServerRequestParams RequestParameters, TElStream Strm, boolean LoadData)
	{
		TElMultipartFormList result = null;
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
	 * Returns the underlying TLS server, the same object all TLS settings act on.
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
	
	/**
	 * The SSL-prefixed accessors from here to setRenegotiationAttackPreventionMode only forward to
	 * the matching inherited accessors.
	 */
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
	 * Returns a deep copy, so changing the result does not change the stored handler.
	 */
	public TSBServerSrpDbNeededEvent getOnGetSrpDb()
	{
		TSBServerSrpDbNeededEvent result = new TSBServerSrpDbNeededEvent();
		FSRPDbNeeded.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Copies value into the existing field rather than keeping the reference, so value must not be
	 * null.
	 */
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
	
	public void setTokenLength(int value)
	{
		FTokenLength = value;
	}
	
	/**
	 * Returns a deep copy of FOnSend; changes to the result are not seen by the server.
	 */
	public TSBSendEvent getOnSend()
	{
		TSBSendEvent result = new TSBSendEvent();
		FOnSend.fpcDeepCopy(result);
		return result;
	}
	
}
