package ObnoRix.HTTPServer;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBOAuth2GrantType;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;

public class TElHTTPSServer extends TSBBaseObject implements IElSSLCertificateHandlerContainer
{
	protected boolean FCloseConnectionOnUnauthorizedData;

	protected TSBHTTPServerConnStage FConnStage;
	protected TElHTTPServerRequestParams FCurrentRequestParams;
	protected String FCurrentCookie;
	protected String FLoginURL;
	protected String FAuthFormTemplate;
	protected TElHTTPSession FCurrentSession;
	protected String FAuthFormLoginFieldName;
	protected String FAuthFormPasswordFieldName;
	protected String FCSRFFieldName;
	protected boolean FFireOnBodyEvent;
	protected int FTokenLength;

	protected TElHTTPOAuth2CustomApplicationStorage FApplicationInfoStorage;
	protected boolean FUseCSRFAttacksProtection;

	/**
	 * Sends response with the preset parameters.
	 */
	protected final boolean sendPageWithStatusCode(int StatusCode, byte[] Content,
		String RedirectURL, String ContentType, String Error, String State, TSBOAUTH2ErrorReportType ErrorType)
	{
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
				Resp.setLocation(Resp.getLocation() + "&error=" + Error);
				
				if (((State == null) ? 0 : State.length()) > 0)
				{
					Resp.setLocation(Resp.getLocation() + "&state=" + State);
				}
			}
			else if (ErrorType.fpcOrdinal() == 2)
			{
				Resp.setLocation(Resp.getLocation() + "#error=" + Error);
			}
		}
		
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
					result = sendErrorViaRedirection(RedirectURI, "invalid_scope", State, TSBOAUTH2ErrorReportType.oerParam);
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
			result = sendErrorViaRedirection(RedirectURI, "unauthorized_client", State, TSBOAUTH2ErrorReportType.oerParam);
		}
		
		return result;
	}

	/**
	 * Handles OAuth2 token request.
	 */
	protected final boolean processOAuth2TokenRequest(TElStringList SL)
	{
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
}
