package ObnoRix.SAMLSP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElCustomSessionManager;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLEndpoint;
import ObnoRix.SAMLCommon.TElSAMLRequestAbstractType;
import ObnoRix.SAMLCommon.TElSAMLSOAPBinding;
import ObnoRix.SAMLCommon.TElSAMLStatusResponseType;
import ObnoRix.SAMLCommon.TSBSAMLAccessLevel;
import ObnoRix.SAMLCommon.TSBSAMLBeforeBindingUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBeforeHTTPSClientUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBindingXMLPreparedEvent;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.XML.TElXMLDOMDocument;
import org.freepascal.rtl.TObject;

public class TElSAMLServiceProvider extends TSBBaseObject 
{
	protected TElHTTPSServer FHTTPSServer;
	protected String FServerName;
	protected int FSendBufferSize;
	protected short FSPToIDPBinding;
	protected short FPrefferedIDPToSPBinding;
	protected TElCustomSessionManager FSessionMgr;
	protected TElSAMLCustomOneTimeUseCache FAssertionsOneTimeUseCache;
	protected String FURL;
	protected TElStringList FProtectedResources;
	protected String FIssuer;
	protected ArrayList FIDPSingleSignOnServices;
	protected ArrayList FIDPSingleLogoutServices;
	protected ArrayList FIDPArtifactResolutionServices;
	protected ArrayList FIDPAttributeQueryServices;
	protected String FACS;
	protected String FSLS;
	protected String FARS;
	protected String FMetadataURL;
	protected short FSLSBindings;
	protected short FACSBindings;
	protected short FARSBindings;
	protected String FLogoutPage;
	protected String FSessionCookieName;
	protected String FSAMLSessionCookieName;
	protected TElX509Certificate FIDPSigningCertificate;
	protected TElX509Certificate FIDPEncryptionCertificate;
	protected TElX509Certificate FIDPMetaSigningCertificate;
	protected TElStringList FIDPNameIDFormats;
	protected int FIDPNameIDFormatIndex;
	protected String FIDPPrefferedNameIDFormat;
	protected TSBSAMLAccessLevel FAccessLevel;
	protected int FSessionTTL;
	protected int FMaxIssueInstantTimeDiff;
	protected boolean FSignAuthnRequests;
	protected boolean FSignLogoutRequests;
	protected boolean FSignArtifactResolveRequests;
	protected TElCustomCertStorage FCertStorage;
	protected TElX509Certificate FSigningCertificate;
	protected TElX509Certificate FEncryptionCertificate;
	protected TElX509Certificate FMetaSigningCertificate;
	protected boolean FIDPAllowCreateIdentifier;
	protected String FRedirectOnLogoutPage;
	protected byte[] FIDPSourceID;
	protected boolean FAutoIDPSourceID;
	protected TSBSAMLBeforeHTTPSClientUseEvent FOnBeforeHTTPSClientUse;
	protected TSBSAMLBindingXMLPreparedEvent FOnBindingXMLPreparedEvent;
	protected TSBSAMLBeforeBindingUseEvent FOnBeforeBindingUse;

	/**
	 * Sends Request to the IDP endpoint over SOAP and parses the reply as a status response. It
	 * returns null when there is no endpoint or the HTTP status is outside 200..399. On success
	 * the returned result owns the parsed document and response.
	 */
	public final TElSAMLRequestResult sendRequest(TElSAMLRequestAbstractType Request)
	{
		TElSAMLRequestResult result = null;
		TElSAMLEndpoint Endpoint;
		TElXMLDOMDocument Doc;
		TElHTTPSClient Cli;
		TElMemoryStream MS;
		int StatusCode;
		String PostData;
		String Resp;
		byte[] Temp;
		TElSAMLStatusResponseType Response;
		TElSAMLBinding Binding;
		String TS;
		boolean Res;

		PostData = "";
		Resp = "";
		TS = "";
		Temp = new byte[0];
		result = null;
		Binding = null;
		Response = null;
		StatusCode = 0;
		Doc = null;
		MS = null;
		result = null;
		// When no endpoint comes back, nothing is sent and the method returns null.
		Endpoint = getIDPAQS((short) 2);
		if (Endpoint != null)
		{
			Doc = new TElXMLDOMDocument();
			try
			{
				Doc.appendChild(Request.saveToXML(Doc));
				Binding = new TElSAMLSOAPBinding();
				try
				{
					Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
					// The handler fires only when one is assigned. It is also called for the
					// second binding that reads the reply, so it can run twice per request.
					if (FOnBeforeBindingUse.method.code != null)
						FOnBeforeBindingUse.invoke(this, Binding);
					PostData = Binding.saveRequest(Doc);
				}
				finally
				{
					Object[] TempObjects1 = new Object[1];
					TempObjects1[0] = Binding;
					SBUtils.freeAndNil(TempObjects1);
					Binding = (TElSAMLBinding)TempObjects1[0];
				}
			}
			finally
			{
				// The document is freed once serialized; PostData is the only copy of the request
				// from here on.
				Object[] TempObjects2 = new Object[1];
				TempObjects2[0] = Doc;
				SBUtils.freeAndNil(TempObjects2);
				Doc = (TElXMLDOMDocument)TempObjects2[0];
			}
			Cli = new TElHTTPSClient();
			try
			{
				MS = new TElMemoryStream();
				try
				{
					Class<?>[] TempArgs1 = new Class<?>[]{TObject.class, TElX509Certificate.class, TSBBoolean.class};
					((TElCustomSimpleSSLClient)Cli).setOnCertificateValidate((TSBCertificateValidateEvent)new TSBCertificateValidateEvent(this, "doCertificateValidate", TempArgs1));
					Cli.setOutputStream(MS);
					Cli.getRequestHeaders().add("SOAPAction: http://www.oasis-open.org/committees/security");
					Cli.getRequestHeaders().add("Cache-Control: no-cache, no-store");
					Cli.getRequestHeaders().add("Pragma: no-cache");
					((TElHTTPParams)Cli.getRequestParameters()).setContentType("application/soap+xml; charset=utf-8");
					// Runs after the default headers and content type are set, so a handler can
					// override or add to them before the post.
					if (FOnBeforeHTTPSClientUse.method.code != null)
						FOnBeforeHTTPSClientUse.invoke(this, Cli);
					StatusCode = Cli.post(Endpoint.getLocation(), PostData);
					// The request text is released once the post returns, whatever the status.
					String[] TempStrings1 = new String[]{PostData};
					SBUtils.releaseString(TempStrings1);
					PostData = TempStrings1[0];
					// Integer division makes this true for any status from 200 through 399 (204 /
					// 200 = 1, 302 / 200 = 1), while 199 / 200 = 0 and 404 / 200 = 2 fall to the
					// else branch.
					if (StatusCode / 200 == 1)
					{
						Binding = new TElSAMLSOAPBinding();
						try
						{
							Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
							if (FOnBeforeBindingUse.method.code != null)
								FOnBeforeBindingUse.invoke(this, Binding);
							// The client has written the body into MS, leaving the position at the
							// end; without rewinding, the read would return nothing.
							MS.setPosition(0);
							TS = SBXMLSAMLCore.streamToStr(MS);
							Resp = Binding.loadRequest(TS);
							String[] TempStrings2 = new String[]{TS};
							SBUtils.releaseString(TempStrings2);
							TS = TempStrings2[0];
						}
						finally
						{
							Object[] TempObjects3 = new Object[1];
							TempObjects3[0] = Binding;
							SBUtils.freeAndNil(TempObjects3);
							Binding = (TElSAMLBinding)TempObjects3[0];
						}
						// Res is assigned on both branches; if anything above throws, the finally
						// blocks run and the exception propagates, so Res is never read unset.
						Res = false;
					}
					else
						Res = true;
				}
				finally
				{
					Object[] TempObjects4 = new Object[1];
					TempObjects4[0] = MS;
					SBUtils.freeAndNil(TempObjects4);
					MS = (TElMemoryStream)TempObjects4[0];
				}
				// StatusCode is reused here as a flag and the HTTP code is lost: 2 means the post
				// was rejected and null is returned, 0 means Resp holds a body to parse.
				if (Res)
					StatusCode = 2;
				else
					StatusCode = 0;
			}
			finally
			{
				Object[] TempObjects5 = new Object[1];
				TempObjects5[0] = Cli;
				SBUtils.freeAndNil(TempObjects5);
				Cli = (TElHTTPSClient)TempObjects5[0];
			}
			if (StatusCode == 0)
			{
				Doc = new TElXMLDOMDocument();
				try
				{
					MS = new TElMemoryStream();
					try
					{
						// Resp is copied into a fresh stream for the XML parser; Temp and Resp are
						// released before parsing, so only MS holds the reply text.
						Temp = SBUtils.bytesOfString(Resp);
						MS.write(Temp, 0, Temp != null ? Temp.length : 0);
						MS.setPosition(0);
						byte[][] TempArrays1 = new byte[][]{Temp};
						SBUtils.releaseArray(TempArrays1);
						Temp = TempArrays1[0];
						String[] TempStrings3 = new String[]{Resp};
						SBUtils.releaseString(TempStrings3);
						Resp = TempStrings3[0];
						Doc.loadFromStream(MS);
						Response = (TElSAMLStatusResponseType)TElSAMLStatusResponseType.createByRequest(TElSAMLStatusResponseType.class, Request);
						Response.loadFromXML(Doc.getDocumentElement());
						// Ownership of Doc and Response passes to result here and must not be
						// freed afterwards.
						result = new TElSAMLRequestResult(Doc, Response);
					}
					finally
					{
						Object[] TempObjects7 = new Object[1];
						TempObjects7[0] = MS;
						SBUtils.freeAndNil(TempObjects7);
						MS = (TElMemoryStream)TempObjects7[0];
					}
				}
				catch (java.lang.Throwable __exception)
				{
					Object[] TempObjects8 = new Object[1];
					TempObjects8[0] = Response;
					SBUtils.freeAndNil(TempObjects8);
					Response = (TElSAMLStatusResponseType)TempObjects8[0];
					Object[] TempObjects9 = new Object[1];
					TempObjects9[0] = Doc;
					SBUtils.freeAndNil(TempObjects9);
					Doc = (TElXMLDOMDocument)TempObjects9[0];
					Object[] TempObjects10 = new Object[1];
					TempObjects10[0] = result;
					SBUtils.freeAndNil(TempObjects10);
					result = (TElSAMLRequestResult)TempObjects10[0];
					throw(__exception);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the value reported by the list's add for the new endpoint.
	 */
	public final int addIDPSingleSignOnService(TElSAMLEndpoint Endpoint)
	{
		int result;

		result = 0;
		result = FIDPSingleSignOnServices.add(Endpoint);
		return result;
	}
	
	public final int addIDPSingleLogoutService(TElSAMLEndpoint Endpoint)
	{
		int result;

		result = 0;
		result = FIDPSingleLogoutServices.add(Endpoint);
		return result;
	}
	
	public final int addIDPArtifactResolutionService(TElSAMLEndpoint Endpoint)
	{
		int result;

		result = 0;
		result = FIDPArtifactResolutionServices.add(Endpoint);
		return result;
	}
	
	public final int addIDPAttributeQueryService(TElSAMLEndpoint Endpoint)
	{
		int result;

		result = 0;
		result = FIDPAttributeQueryServices.add(Endpoint);
		return result;
	}
	
	/**
	 * Indexes below 0 or at or past the count are ignored silently, with no exception.
	 */
	public final void removeIDPSingleSignOnService(int Index)
	{
		if (Index >= 0 && FIDPSingleSignOnServices.getCount() > Index)
		{
			FIDPSingleSignOnServices.removeAt(Index);
		}
	}
	
	/**
	 * Indexes below 0 or at or past the count are ignored silently, with no exception.
	 */
	public final void removeIDPSingleLogoutService(int Index)
	{
		if (Index >= 0 && FIDPSingleLogoutServices.getCount() > Index)
		{
			FIDPSingleLogoutServices.removeAt(Index);
		}
	}
	
	/**
	 * Indexes below 0 or at or past the count are ignored silently, with no exception.
	 */
	public final void removeIDPArtifactResolutionService(int Index)
	{
		if (Index >= 0 && FIDPArtifactResolutionServices.getCount() > Index)
		{
			FIDPArtifactResolutionServices.removeAt(Index);
		}
	}
	
	/**
	 * Indexes below 0 or at or past the count are ignored silently, with no exception.
	 */
	public final void removeIDPAttributeQueryService(int Index)
	{
		if (Index >= 0 && FIDPAttributeQueryServices.getCount() > Index)
		{
			FIDPAttributeQueryServices.removeAt(Index);
		}
	}
	
	public TElHTTPSServer getControl()
	{
		TElHTTPSServer result = null;

		result = FHTTPSServer;
		return result;
	}
	
	/**
	 * Returns the stored list itself, so changes made through it affect this provider directly.
	 */
	public TElStringList getProtectedResources()
	{
		TElStringList result = null;
		
		result = FProtectedResources;
		return result;
	}
	
	/**
	 * Forwards to getIDPSingleSignOnService with the same index.
	 */
	public final TElSAMLEndpoint getIDPSingleSignOnServices(int Index)
	{
		TElSAMLEndpoint result = null;
		result = getIDPSingleSignOnService(Index);
		return result;
	}
	
	public final TElSAMLEndpoint getIDPSingleLogoutServices(int Index)
	{
		TElSAMLEndpoint result = null;
		result = getIDPSingleLogoutService(Index);
		return result;
	}
	
	public final TElSAMLEndpoint getIDPArtifactResolutionServices(int Index)
	{
		TElSAMLEndpoint result = null;
		result = getIDPArtifactResolutionService(Index);
		return result;
	}
	
	public final TElSAMLEndpoint getIDPAttributeQueryServices(int Index)
	{
		TElSAMLEndpoint result = null;
		result = getIDPAttributeQueryService(Index);
		return result;
	}
	
	/**
	 * Forwards to getIDPSingleSignOnServiceCount; both names give the same count.
	 */
	public final int getIDPSignleSignOnServiceCount()
	{
		int result;
		result = 0;
		result = getIDPSingleSignOnServiceCount();
		return result;
	}
	
	public String getMetadataURL()
	{
		String result = "";
		result = FMetadataURL;
		return result;
	}
	
	public void setMetadataURL(String value)
	{
		FMetadataURL = value;
	}
	
	public String getAssertionConsumerService()
	{
		String result = "";
		result = FACS;
		return result;
	}
	
	public void setAssertionConsumerService(String value)
	{
		FACS = value;
	}
	
	public String getSingleLogoutService()
	{
		String result = "";
		result = FSLS;
		return result;
	}
	
	public void setSingleLogoutService(String value)
	{
		FSLS = value;
	}
	
	public String getArtifactResolutionService()
	{
		String result = "";
		result = FARS;
		return result;
	}
	
	public void setArtifactResolutionService(String value)
	{
		FARS = value;
	}
	
	/*
		Resource S-SLO is requested at
	*/
	
	public String getLogoutPage()
	{
		String result = "";
		result = FLogoutPage;
		return result;
	}
	
	public void setLogoutPage(String value)
	{
		FLogoutPage = value;
	}
	
	public String getIssuer()
	{
		String result = "";
		result = FIssuer;
		return result;
	}
	
	public void setIssuer(String value)
	{
		FIssuer = value;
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

	public String getSAMLSessionCookieName()
	{
		String result = "";
		result = FSAMLSessionCookieName;
		return result;
	}
	
	public void setSAMLSessionCookieName(String value)
	{
		FSAMLSessionCookieName = value;
	}
	
	public TElX509Certificate getIDPSigningCertificate()
	{
		TElX509Certificate result = null;
		result = FIDPSigningCertificate;
		return result;
	}
	
	public TElX509Certificate getIDPEncryptionCertificate()
	{
		TElX509Certificate result = null;
		result = FIDPEncryptionCertificate;
		return result;
	}
	
	public TElX509Certificate getIDPMetaSigningCertificate()
	{
		TElX509Certificate result = null;
		result = FIDPMetaSigningCertificate;
		return result;
	}
	
	public boolean getIDPAllowCreateIdentifier()
	{
		boolean result = false;
		result = FIDPAllowCreateIdentifier;
		return result;
	}

	public void setIDPAllowCreateIdentifier(boolean value)
	{
		FIDPAllowCreateIdentifier = value;
	}
	
	/**
	 * Returns the stored list itself, not a copy.
	 */
	public TElStringList getIDPNameIDFormats()
	{
		TElStringList result = null;
		result = FIDPNameIDFormats;
		return result;
	}
	
	public int getIDPNameIDFormatIndex()
	{
		int result;
		result = 0;
		result = FIDPNameIDFormatIndex;
		return result;
	}
	
	public void setIDPNameIDFormatIndex(int value)
	{
		FIDPNameIDFormatIndex = value;
	}
	
	public String getIDPPrefferedNameIDFormat()
	{
		String result = "";

		result = FIDPPrefferedNameIDFormat;
		return result;
	}

	public void setIDPPrefferedNameIDFormat(String value)
	{
		FIDPPrefferedNameIDFormat = value;
	}
	
	public TSBSAMLAccessLevel getAccessLevel()
	{
		TSBSAMLAccessLevel result = TSBSAMLAccessLevel.salDomain;

		result = FAccessLevel;
		return result;
	}

	public void setAccessLevel(TSBSAMLAccessLevel value)
	{
		FAccessLevel = value;
	}

	public int getSessionTTL()
	{
		int result;
		result = 0;
		result = FSessionTTL;
		return result;
	}
	
	public void setSessionTTL(int value)
	{
		FSessionTTL = value;
	}
	
	public int getMaxIssueInstantTimeDiff()
	{
		int result;
		result = 0;
		result = FMaxIssueInstantTimeDiff;
		return result;
	}
	
	public void setMaxIssueInstantTimeDiff(int value)
	{
		FMaxIssueInstantTimeDiff = value;
	}
	
	public boolean getSignAuthnRequests()
	{
		boolean result = false;
		result = FSignAuthnRequests;
		return result;
	}

	public void setSignAuthnRequests(boolean value)
	{
		FSignAuthnRequests = value;
	}
	
	public boolean getSignLogoutRequests()
	{
		boolean result = false;
		result = FSignLogoutRequests;
		return result;
	}

	public void setSignLogoutRequests(boolean value)
	{
		FSignLogoutRequests = value;
	}
	
	public boolean getSignArtifactResolveRequests()
	{
		boolean result = false;
		result = FSignArtifactResolveRequests;
		return result;
	}

	public void setSignArtifactResolveRequests(boolean value)
	{
		FSignArtifactResolveRequests = value;
	}
	
	public TElCustomCertStorage getCertStorage()
	{
		TElCustomCertStorage result = null;
		result = FCertStorage;
		return result;
	}
	
	public void setCertStorage(TElCustomCertStorage value)
	{
		FCertStorage = value;
	}
	
	public TElX509Certificate getSigningCertificate()
	{
		TElX509Certificate result = null;
		result = FSigningCertificate;
		return result;
	}
	
	public TElX509Certificate getEncryptionCertificate()
	{
		TElX509Certificate result = null;
		result = FEncryptionCertificate;
		return result;
	}
	
	public TElX509Certificate getMetaSigningCertificate()
	{
		TElX509Certificate result = null;
		result = FMetaSigningCertificate;
		return result;
	}
	
	/*
		Resource we redirect user to after the S-SLO completed
	*/
	
	public String getRedirectOnLogoutPage()
	{
		String result = "";
		result = FRedirectOnLogoutPage;
		return result;
	}
	
	public void setRedirectOnLogoutPage(String value)
	{
		FRedirectOnLogoutPage = value;
	}
	
	/**
	 * Returns the stored array itself, so writing into it changes the provider's value.
	 */
	public byte[] getIDPSourceID()
	{
		byte[] result = new byte[0];
		result = FIDPSourceID;
		return result;
	}

	public boolean getAutoIDPSourceID()
	{
		boolean result = false;
		result = FAutoIDPSourceID;
		return result;
	}

	public void setAutoIDPSourceID(boolean value)
	{
		FAutoIDPSourceID = value;
	}

	public int getSendBufferSize()
	{
		int result;
		result = 0;
		result = FSendBufferSize;
		return result;
	}

	public void setSendBufferSize(int value)
	{
		FSendBufferSize = value;
	}
	
	public String getServerName()
	{
		String result = "";
		result = FServerName;
		return result;
	}

	public void setServerName(String value)
	{
		FServerName = value;
	}

	public TElCustomSessionManager getSessionManager()
	{
		TElCustomSessionManager result = null;
		result = FSessionMgr;
		return result;
	}

	public void setSessionManager(TElCustomSessionManager value)
	{
		FSessionMgr = value;
	}	
	
	public TElSAMLCustomOneTimeUseCache getAssertionsOneTimeUseCache()
	{
		TElSAMLCustomOneTimeUseCache result = null;
		result = FAssertionsOneTimeUseCache;
		return result;
	}
	
	public void setAssertionsOneTimeUseCache(TElSAMLCustomOneTimeUseCache value)
	{
		FAssertionsOneTimeUseCache = value;
	}
	
	public String getURL()
	{
		String result = "";
		result = FURL;
		return result;
	}

	public void setURL(String value)
	{
		FURL = value;
	}

	public short getSPToIDPBinding()
	{
		short result;
		result = (short) 0;
		result = FSPToIDPBinding;
		return result;
	}

	public void setSPToIDPBinding(short value)
	{
		FSPToIDPBinding = value;
	}
	
	public short getPrefferedIDPToSPBinding()
	{
		short result;
		result = (short) 0;
		result = FPrefferedIDPToSPBinding;
		return result;
	}

	public void setPrefferedIDPToSPBinding(short value)
	{
		FPrefferedIDPToSPBinding = value;
	}	
	
	public short getSingleLogoutServiceBindings()
	{
		short result;
		result = (short) 0;
		result = FSLSBindings;
		return result;
	}

	public void setSingleLogoutServiceBindings(short value)
	{
		FSLSBindings = value;
	}
	
	public short getAssertionConsumerServiceBindings()
	{
		short result;
		result = (short) 0;
		result = FACSBindings;
		return result;
	}

	public void setAssertionConsumerServiceBindings(short value)
	{
		FACSBindings = value;
	}
	
	public short getArtifactResolutionServiceBindings()
	{
		short result;
		result = (short) 0;
		result = FARSBindings;
		return result;
	}
}
