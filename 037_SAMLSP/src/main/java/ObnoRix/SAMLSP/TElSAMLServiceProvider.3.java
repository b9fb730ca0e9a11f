package ObnoRix.SAMLSP;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.SAMLCommon.SBXMLSAMLCommon;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElCustomArtifactStorage;
import ObnoRix.SAMLCommon.TElCustomSessionManager;
import ObnoRix.SAMLCommon.TElSAMLArtifact;
import ObnoRix.SAMLCommon.TElSAMLArtifactResolveElement;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLElement;
import ObnoRix.SAMLCommon.TElSAMLEncryptedIDElement;
import ObnoRix.SAMLCommon.TElSAMLEncryptionHandler;
import ObnoRix.SAMLCommon.TElSAMLEndpoint;
import ObnoRix.SAMLCommon.TElSAMLIssuerElement;
import ObnoRix.SAMLCommon.TElSAMLLogoutRequestElement;
import ObnoRix.SAMLCommon.TElSAMLLogoutResponseElement;
import ObnoRix.SAMLCommon.TElSAMLNameIDElement;
import ObnoRix.SAMLCommon.TElSAMLPOSTBinding;
import ObnoRix.SAMLCommon.TElSAMLRedirectBinding;
import ObnoRix.SAMLCommon.TElSAMLRequestAbstractType;
import ObnoRix.SAMLCommon.TElSAMLSession;
import ObnoRix.SAMLCommon.TElSAMLSignatureHandler;
import ObnoRix.SAMLCommon.TElSAMLStatusResponseType;
import ObnoRix.SAMLCommon.TSBSAMLBeforeBindingUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBindingXMLPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLPOSTBindingMode;
import ObnoRix.SAMLCommon.TSBSAMLRequestPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLResponseReceivedEvent;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import org.freepascal.rtl.system;

public class TElSAMLServiceProvider extends TSBBaseObject
{
	protected TElHTTPServerRequestParams FCurrentRequest;

	protected TElHTTPServerResponseParams FCurrentResponse;

	protected TElMemoryStream FResponse;

	protected short FSPToIDPBinding;

	protected TElCustomSessionManager FSessionMgr;

	protected TElSAMLSPSession FCurrentSession;

	protected String FURL;

	protected String FIssuer;

	protected String FACS;

	protected String FSLS;

	protected String FARS;

	protected String FMetadataURL;

	protected String FLogoutPage;

	protected boolean FProtected;

	protected boolean FSignLogoutRequests;

	protected TElCustomCertStorage FCertStorage;

	protected TElX509Certificate FSigningCertificate;

	protected String FRedirectOnLogoutPage;

	protected TElCustomArtifactStorage FArtifactStorage;

	protected String FArtifact;

	protected TSBSAMLSessionEvent FOnSessionDestroy;

	protected TSBSAMLRequestPreparedEvent FOnRequestPrepared;

	protected TSBSAMLResponseReceivedEvent FOnResponseReceived;

	protected TSBSAMLLogoutEvent FOnLogout;

	protected TSBSAMLBindingXMLPreparedEvent FOnBindingXMLPreparedEvent;

	protected TSBSAMLBeforeBindingUseEvent FOnBeforeBindingUse;

	// Dispatches the current HTTP request by its URL and the stage of the current session.
	protected final void processRequest()
	{
		int LoggedOutSessionCount;
		int i;
		String Res;
		String URL;
		int Idx;
		String[] Destinations;
		int StatusCode;
		byte[] ResBytes;
		TElSAMLRequestAbstractType Request;
		TElSAMLElement SAMLElement;
		TElSAMLStatusResponseType StatusResponseType;
		TElSAMLLogoutRequestElement LogoutRequest;
		TElSAMLLogoutResponseElement LogoutResponse;
		TElSAMLArtifactResolveElement ArtifactResolve;
		TElSAMLSession Session;
		TElSAMLNameIDElement NameID;
		TElSAMLBinding Binding;
		TElSAMLSignatureHandler SigHandler;
		TElSAMLEncryptionHandler EncHandler;
		TElSAMLEndpoint Endpoint;
		TElSAMLArtifact Artifact;
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		TSBBoolean Accept;
		TSBInteger Size;
		byte[] Tmp;
		Accept = new TSBBoolean();

		Size = new TSBInteger();

		Res = "";

		URL = "";

		String[] tempvar1;
		String[] tempvar2;
		String[] concatRef;
		byte[][] tempvar3;
		int[] statusRef;
		Object[] freeRef;
		Destinations = new String[0];
		system.fpc_initialize_array_unicodestring(Destinations, 0);
		ResBytes = new byte[0];
		Tmp = new byte[0];

		Doc = null;

		Elem = null;

		LogoutRequest = null;

		StatusResponseType = null;

		LogoutResponse = null;

		ArtifactResolve = null;

		Session = null;

		NameID = null;

		Binding = null;

		SigHandler = null;

		EncHandler = null;

		Endpoint = null;

		StatusCode = 0;

		Request = null;

		Artifact = null;

		EncHandler = null;

		SigHandler = null;

		// Unprotected resources are served without any SAML exchange. The metadata URL is checked
		// before the session stage, so metadata is served in every stage.
		if (!FProtected && !isResourceSpecial(FCurrentRequest.getURL()))
			supplyResource();
		else if (SBStrUtils.stringEquals(FMetadataURL, FCurrentRequest.getURL()))
			supplyMetadata();
		else if (FCurrentSession.getStage().fpcOrdinal() == 0)
		{
			if (SBStrUtils.stringEquals(FACS, FCurrentRequest.getURL()))
				processResponse();
			else if (SBStrUtils.stringEquals(FARS, FCurrentRequest.getURL()))
			{
				if (FArtifactStorage == null)
					throw new EElSAMLSPError("ArtifactStorage property is not assigned");
				tempvar2 = new String[1];
				system.fpc_initialize_array_unicodestring(tempvar2, 0);
				Destinations = (String[]) system.fpc_setlength_dynarr_generic(Destinations, tempvar2, false, true);
				concatRef = new String[1];
				system.fpc_initialize_array_unicodestring(concatRef, 0);
				concatRef[0] = Destinations[0];
				system.fpc_unicodestr_concat(concatRef, FURL, FARS);
				Destinations[0] = concatRef[0];
				statusRef = new int[1];
				statusRef[0] = StatusCode;
				// The expected destination is FURL + FARS. StatusCode comes back through a
				// one-element array; when no request is returned, a value of zero or less falls
				// back to 400.
				SAMLElement = this.loadRequest(Destinations, statusRef);
				StatusCode = statusRef[0];
				Request = (TElSAMLRequestAbstractType) SAMLElement;
				if (Request != null)
				{
					try
					{
						if (!(Request instanceof TElSAMLArtifactResolveElement))
							setResponseStatus(400);
						else
						{
							changeSessionStage(TSBSAMLSPStage.spsArtifactResolveRecv);
							ArtifactResolve = (TElSAMLArtifactResolveElement) Request;
							Artifact = new TElSAMLArtifact();
							boolean ArtifactAccepted = false;
							try
							{
								Tmp = SBUtils.bytesOfString(ArtifactResolve.getArtifact());
								Artifact.loadFromBuffer(Tmp);
								tempvar3 = new byte[1][];
								system.fpc_initialize_array_dynarr(tempvar3, 0);
								tempvar3[0] = Tmp;
								SBUtils.releaseArray(tempvar3);
								Tmp = tempvar3[0];
								// If the artifact's source ID is not ours, the status is
								// Requester/UnknownPrincipal. ArtifactAccepted stays false, so no
								// Success response follows.
								if (!SBUtils.compareContent(Artifact.getSourceID(), getSourceID()))
									createResponse("urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML" + "" + ":2.0:status:UnknownPrincipal");
								else
								{
									// The message comes from the storage entry that the artifact
									// binding branch below adds under the same message handle.
									FArtifact = FArtifactStorage.get(Artifact.getMessageHandle());
									ArtifactAccepted = true;
								}
							}
							finally
							{
								freeRef = new Object[1];
								freeRef[0] = Artifact;
								SBUtils.freeAndNil(freeRef);
								Artifact = (TElSAMLArtifact) freeRef[0];
							}
							if (ArtifactAccepted)
							{
								createResponse("urn:oasis:names:tc:SAML:2.0:status:Success");
								changeSessionStage(TSBSAMLSPStage.spsArtifactResponseSent);
							}
						}
					}
					finally
					{
						// Runs on every path, including the 400 path, so the signature handler
						// attached while loading is always freed.
						SigHandler = (TElSAMLSignatureHandler) ((TElSAMLElement) Request).getHandler();
						if (SigHandler != null)
						{
							freeRef = new Object[1];
							freeRef[0] = SigHandler;
							SBUtils.freeAndNil(freeRef);
							SigHandler = (TElSAMLSignatureHandler) freeRef[0];
						}
					}
				}
				else
				{
					if (StatusCode <= 0)
						setResponseStatus(400);
					else
						setResponseStatus(StatusCode);
				}
			}
			else if (SBStrUtils.stringEquals(FSLS, FCurrentRequest.getURL()))
			{
				tempvar1 = new String[1];
				system.fpc_initialize_array_unicodestring(tempvar1, 0);
				Destinations = (String[]) system.fpc_setlength_dynarr_generic(Destinations, tempvar1, false, true);
				concatRef = new String[1];
				system.fpc_initialize_array_unicodestring(concatRef, 0);
				concatRef[0] = Destinations[0];
				system.fpc_unicodestr_concat(concatRef, FURL, FSLS);
				Destinations[0] = concatRef[0];
				statusRef = new int[1];
				statusRef[0] = StatusCode;
				SAMLElement = this.loadRequest(Destinations, statusRef);
				StatusCode = statusRef[0];
				Request = (TElSAMLRequestAbstractType) SAMLElement;
				if (Request != null)
				{
					try
					{
						if (!(Request instanceof TElSAMLLogoutRequestElement))
							setResponseStatus(400);
						else
						{
							changeSessionStage(TSBSAMLSPStage.spsLogoutRequestRecv);
							LogoutRequest = (TElSAMLLogoutRequestElement) Request;
							LoggedOutSessionCount = 0;
							// Each session index is removed from the manager and freed. Only
							// indexes that were actually found are counted.
							for (i = 0; i <= (LogoutRequest.getSessionIndexes()).getCount() - 1; i++)
							{
								Session = FSessionMgr.remove(LogoutRequest.getSessionIndexes().getString(i));
								if (Session != null)
								{
									freeRef = new Object[1];
									freeRef[0] = Session;
									SBUtils.freeAndNil(freeRef);
									Session = (TElSAMLSession) freeRef[0];
									LoggedOutSessionCount++;
								}
							}

							// Success only when every listed index was removed; otherwise the
							// status is Responder/PartialLogout. An empty index list counts as
							// full success (0 = 0).
							if (LogoutRequest.getSessionIndexes().getCount() != LoggedOutSessionCount)
							{
								if (LogoutRequest.getSessionIndexes().getCount() > LoggedOutSessionCount)
									createResponse("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML" + "" + ":2.0:status:PartialLogout");
							}
							else
								createResponse("urn:oasis:names:tc:SAML:2.0:status:Success");
							// The stage advances even when no response was created.
							changeSessionStage(TSBSAMLSPStage.spsLogoutResponseSent);
						}
					}
					finally
					{
						SigHandler = (TElSAMLSignatureHandler) ((TElSAMLElement) Request).getHandler();
						if (SigHandler != null)
						{
							freeRef = new Object[1];
							freeRef[0] = SigHandler;
							SBUtils.freeAndNil(freeRef);
							SigHandler = (TElSAMLSignatureHandler) freeRef[0];
						}
					}
				}
				else
				{
					if (StatusCode <= 0)
						setResponseStatus(400);
					else
						setResponseStatus(StatusCode);
				}
			}
			else
				sendAuthnRequest();
		}
		else if (FProtected && (FCurrentSession.getStage().fpcOrdinal() == 1))
			sendAuthnRequest();
		else if (FCurrentSession.getStage().fpcOrdinal() == 1)
			processResponse();
		else if (FCurrentSession.getStage().fpcOrdinal() == 3)
		{
			if (!SBStrUtils.stringEquals(FLogoutPage, FCurrentRequest.getURL()))
				supplyResource();
			else
			{
				Endpoint = this.getIDPSLO(FSPToIDPBinding);
				if (Endpoint != null)
				{
					LogoutRequest = new TElSAMLLogoutRequestElement();
					try
					{
						FCurrentSession.setLogoutRequestID(SBXMLSAMLCore.generateID());
						LogoutRequest.setVersion("2.0");
						LogoutRequest.setID(FCurrentSession.getLogoutRequestID());
						LogoutRequest.setIssueInstant(SBXMLSAMLCore.currentDateTime());
						LogoutRequest.setDestination(Endpoint.getLocation());
						LogoutRequest.setIssuer(new TElSAMLIssuerElement());
						// An empty or null FIssuer falls back to FURL + FMetadataURL as the issuer
						// value.
						if (!((FIssuer == null ? 0 : FIssuer.length()) > 0))
						{
							concatRef = new String[1];
							system.fpc_initialize_array_unicodestring(concatRef, 0);
							concatRef[0] = "";
							system.fpc_unicodestr_concat(concatRef, FURL, FMetadataURL);
							((LogoutRequest.getIssuer())).setValue(concatRef[0]);
						}
						else
							((LogoutRequest.getIssuer())).setValue(FIssuer);
						// Only a plain NameID is copied into the request.
						if (FCurrentSession.getNameID() instanceof TElSAMLNameIDElement)
						{
							NameID = new TElSAMLNameIDElement();
							NameID.assign(FCurrentSession.getNameID());
							LogoutRequest.setNameID(NameID);
						}
						else if ((Object) FCurrentSession.getNameID() instanceof TElSAMLEncryptedIDElement)
						{
							// an encrypted NameID is not copied into the request
						}
						for (i = 0; i <= (FCurrentSession.getSessionIndexes()).getCount() - 1; i++)
						{
							LogoutRequest.getSessionIndexes().add(FCurrentSession.getSessionIndexes().getString(i));
						}

						if (FSignLogoutRequests)
						{
							SigHandler = new TElSAMLSignatureHandler();
							SigHandler.setCertificate(FSigningCertificate);
							SigHandler.setCertStorage(FCertStorage);
							LogoutRequest.setHandler(SigHandler);
							LogoutRequest.setSigned(true);
						}

						// Events are invoked only when a handler is assigned (method.code is
						// non-null). This lets the handler alter the request before it is
						// serialized.
						if (((TSBSAMLRequestPreparedEvent) FOnRequestPrepared).method.code != null)
							((TSBSAMLRequestPreparedEvent) FOnRequestPrepared).invoke(this, LogoutRequest);

						Doc = new TElXMLDOMDocument();
						try
						{
							Elem = LogoutRequest.saveToXML(Doc);
							Doc.appendChild(Elem);
							// 8 uses the Redirect binding, 16 the POST binding and 32 the artifact
							// binding. Any other value writes no response, but the stage still
							// moves to spsLogoutRequestSent.
							switch (FSPToIDPBinding) {
								case 8 :
								{
									Binding = new TElSAMLRedirectBinding();
									try
									{
										Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
										((TElSAMLRedirectBinding) Binding).setURL(Endpoint.getLocation());
										if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null)
											((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
										Res = Binding.saveRequest(Doc);
										// A 302 redirect carries the encoded request in the
										// Location header.
										setResponseStatus(302);
										FCurrentResponse.setLocation(Res);
									}
									finally
									{
										freeRef = new Object[1];
										freeRef[0] = Binding;
										SBUtils.freeAndNil(freeRef);
										Binding = (TElSAMLBinding) freeRef[0];
									}
								}
								break;
								case 16 :
								{
									Binding = new TElSAMLPOSTBinding();
									try
									{
										Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
										((TElSAMLPOSTBinding) Binding).setURL(Endpoint.getLocation());
										((TElSAMLPOSTBinding) Binding).setMode(TSBSAMLPOSTBindingMode.spmServer);
										if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null)
											((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
										Res = Binding.saveRequest(Doc);

										// In server mode the binding produces an HTML page,
										// written as UTF-8 into the response body.
										ResBytes = SBStrUtils.strToUTF8(Res);
										FResponse.write(ResBytes, 0,
											ResBytes != null ? ResBytes.length : 0);
										((TElHTTPParams) FCurrentResponse).setContentType("text/html");
									}
									finally
									{
										freeRef = new Object[1];
										freeRef[0] = Binding;
										SBUtils.freeAndNil(freeRef);
										Binding = (TElSAMLBinding) freeRef[0];
									}
								}
								break;
								case 32 :
								{
									if (FArtifactStorage == null)
										throw new EElSAMLSPError("ArtifactStorage property is not assigned");
									Artifact = new TElSAMLArtifact();
									try
									{
										concatRef = new String[1];
										system.fpc_initialize_array_unicodestring(concatRef, 0);
										concatRef[0] = "";
										system.fpc_unicodestr_concat(concatRef, FURL, FMetadataURL);
										Artifact.initialize(concatRef[0]);
										Artifact.setEndPointIndex((short) 1);
										// Two-pass sizing. The first saveToBuffer call, with an
										// empty buffer and Size 0, reports the needed length. The
										// buffer is then sized to it (for example 44 bytes if Size
										// becomes 44), and the second call fills it.
										TSBInteger.assign(0).fpcDeepCopy(Size);
										Tmp = SBUtils.emptyArray();
										Artifact.saveToBuffer(Tmp, Size);
										Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[TSBInteger.assign(Size)], false, true);
										Artifact.saveToBuffer(Tmp, Size);
										Binding = new TElSAMLRedirectBinding();
										try
										{
											Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
											((TElSAMLRedirectBinding) Binding).setURL(Endpoint.getLocation());
											concatRef = new String[1];
											system.fpc_initialize_array_unicodestring(concatRef, 0);
											concatRef[0] = "";
											// RelayState is the full URL of the current request.
											system.fpc_unicodestr_concat(concatRef, FURL, FCurrentRequest.getURL());
											((TElSAMLRedirectBinding) Binding).setRelayState(concatRef[0]);
											if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null)
												((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
											Res = Binding.saveArtifact(Tmp);
											tempvar3 = new byte[1][];
											system.fpc_initialize_array_dynarr(tempvar3, 0);
											tempvar3[0] = Tmp;
											SBUtils.releaseArray(tempvar3);
											Tmp = tempvar3[0];

											// The serialized logout request is kept under the
											// artifact's message handle, so a later
											// ArtifactResolve for that handle can return it.
											FArtifactStorage.add(Artifact.getMessageHandle(), SBXMLSAMLCommon.xmlDocToStr(Doc));
											setResponseStatus(302);
											FCurrentResponse.setLocation(Res);
										}
										finally
										{
											freeRef = new Object[1];
											freeRef[0] = Binding;
											SBUtils.freeAndNil(freeRef);
											Binding = (TElSAMLBinding) freeRef[0];
										}
									}
									finally
									{
										freeRef = new Object[1];
										freeRef[0] = Artifact;
										SBUtils.freeAndNil(freeRef);
										Artifact = (TElSAMLArtifact) freeRef[0];
									}
								}
								break;
							}
							// The encoded output strings are released once the response has been
							// built.
							concatRef = new String[1];
							system.fpc_initialize_array_unicodestring(concatRef, 0);
							concatRef[0] = Res;
							SBUtils.releaseString(concatRef);
							Res = concatRef[0];
							tempvar3 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempvar3, 0);
							tempvar3[0] = ResBytes;
							SBUtils.releaseArray(tempvar3);
							ResBytes = tempvar3[0];
						}
						finally
						{
							freeRef = new Object[1];
							freeRef[0] = Doc;
							SBUtils.freeAndNil(freeRef);
							Doc = (TElXMLDOMDocument) freeRef[0];
						}
					}
					finally
					{
						// A handler is attached only when FSignLogoutRequests was set. In that
						// case it is the SigHandler created above.
						if (((TElSAMLElement) LogoutRequest).getHandler() != null)
						{
							freeRef = new Object[1];
							freeRef[0] = SigHandler;
							SBUtils.freeAndNil(freeRef);
							SigHandler = (TElSAMLSignatureHandler) freeRef[0];
						}
						freeRef = new Object[1];
						freeRef[0] = LogoutRequest;
						SBUtils.freeAndNil(freeRef);
						LogoutRequest = (TElSAMLLogoutRequestElement) freeRef[0];
					}
					// Reached only after the request and its handler are freed. A missing IDP
					// single logout endpoint answers 500 instead and leaves the stage unchanged.
					changeSessionStage(TSBSAMLSPStage.spsLogoutRequestSent);
				}
				else
					setResponseStatus(500);
			}
		}
		else if (FCurrentSession.getStage().fpcOrdinal() == 4)
		{
			URL = FCurrentRequest.getURL();
			// 63 is '?'. When a '?' is found (Idx >= 1), only the part before it is compared with
			// FSLS, so query parameters do not affect the match.
			Idx = SBStrUtils.stringIndexOf(URL, (char) 63);
			if (Idx >= 1)
			{
				URL = SBStrUtils.stringSubstring(URL, 1, Idx - 1);
			}
			if (!SBStrUtils.stringEquals(FSLS, URL))
				setResponseStatus(400);
			else
			{
				// The stage changes before the response is parsed, so it has already moved even if
				// loading fails below.
				changeSessionStage(TSBSAMLSPStage.spsLogoutResponseReceived);
				String logoutRequestID = FCurrentSession.getLogoutRequestID();
				concatRef = new String[1];
				system.fpc_initialize_array_unicodestring(concatRef, 0);
				concatRef[0] = "";
				system.fpc_unicodestr_concat(concatRef, FURL, FSLS);
				statusRef = new int[1];
				statusRef[0] = StatusCode;
				// The response is matched against the stored logout request ID and the expected
				// destination FURL + FSLS.
				StatusResponseType = this.loadResponse(logoutRequestID, concatRef[0], statusRef);
				StatusCode = statusRef[0];
				// A response that is not a logout response is handled like a failed load.
				if (StatusResponseType != null && StatusResponseType instanceof TElSAMLLogoutResponseElement)
				{
					LogoutResponse = (TElSAMLLogoutResponseElement) StatusResponseType;
					boolean Accepted;
					try
					{
						// Accept defaults to true, so the response is accepted when no handler is
						// assigned.
						TSBBoolean.assign(true).fpcDeepCopy(Accept);
						if (((TSBSAMLResponseReceivedEvent) FOnResponseReceived).method.code != null)
							((TSBSAMLResponseReceivedEvent) FOnResponseReceived).invoke(this, LogoutResponse, Accept);
						if (TSBBoolean.not(Accept))
						{
							setResponseStatus(400);
							Accepted = false;
						}
						else
							Accepted = true;
					}
					finally
					{
						// The response is freed before the outcome is acted on. Only Accepted
						// carries the result past this point.
						freeRef = new Object[1];
						freeRef[0] = LogoutResponse;
						SBUtils.freeAndNil(freeRef);
						LogoutResponse = (TElSAMLLogoutResponseElement) freeRef[0];
					}
					if (Accepted)
					{
						// A configured redirect page gives a 302 to it; otherwise a plain 200.
						if ((FRedirectOnLogoutPage == null ? 0 : FRedirectOnLogoutPage.length()) != 0)
						{
							FCurrentResponse.setLocation(FRedirectOnLogoutPage);
							setResponseStatus(302);
						}
						else
							setResponseStatus(200);

						// Both events fire before the session is removed, so handlers still see a
						// live FCurrentSession.
						if (((TSBSAMLLogoutEvent) FOnLogout).method.code != null)
							((TSBSAMLLogoutEvent) FOnLogout).invoke(this, FCurrentSession, FCurrentResponse);

						if (((TSBSAMLSessionEvent) FOnSessionDestroy).method.code != null)
							((TSBSAMLSessionEvent) FOnSessionDestroy).invoke(this, FCurrentSession);
						// FCurrentSession is freed only if the manager held it. Otherwise the
						// answer becomes 500 and the session object stays.
						Session = FSessionMgr.remove(((TElSAMLSession) FCurrentSession).getSession());
						if (Session != null)
						{
							freeRef = new Object[1];
							freeRef[0] = FCurrentSession;
							SBUtils.freeAndNil(freeRef);
							FCurrentSession = (TElSAMLSPSession) freeRef[0];
						}
						else
							setResponseStatus(500);
					}
				}
				else
				{
					if (StatusCode <= 0)
						setResponseStatus(400);
					else
						setResponseStatus(StatusCode);
				}
			}
		}
		else
			setResponseStatus(400);
	}
}
