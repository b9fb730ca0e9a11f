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
import ObnoRix.SAMLCommon.TElSAMLArtifact;
import ObnoRix.SAMLCommon.TElSAMLAssertionElement;
import ObnoRix.SAMLCommon.TElSAMLAuthnRequestElement;
import ObnoRix.SAMLCommon.TElSAMLAuthnStatementElement;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLElement;
import ObnoRix.SAMLCommon.TElSAMLEncryptedAssertionElement;
import ObnoRix.SAMLCommon.TElSAMLEncryptedIDElement;
import ObnoRix.SAMLCommon.TElSAMLEncryptionHandler;
import ObnoRix.SAMLCommon.TElSAMLEndpoint;
import ObnoRix.SAMLCommon.TElSAMLIssuerElement;
import ObnoRix.SAMLCommon.TElSAMLNameIDElement;
import ObnoRix.SAMLCommon.TElSAMLNameIDPolicyElement;
import ObnoRix.SAMLCommon.TElSAMLPOSTBinding;
import ObnoRix.SAMLCommon.TElSAMLRedirectBinding;
import ObnoRix.SAMLCommon.TElSAMLRequestAbstractType;
import ObnoRix.SAMLCommon.TElSAMLRequestedAuthnContextElement;
import ObnoRix.SAMLCommon.TElSAMLResponseElement;
import ObnoRix.SAMLCommon.TElSAMLSignatureHandler;
import ObnoRix.SAMLCommon.TElSAMLStatusResponseType;
import ObnoRix.SAMLCommon.TSBSAMLBeforeBindingUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBindingXMLPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLPOSTBindingMode;
import ObnoRix.SAMLCommon.TSBSAMLRequestPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLResponseReceivedEvent;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSAMLServiceProvider extends TSBBaseObject  
{
	protected TElHTTPServerRequestParams FCurrentRequest;

	protected TElHTTPServerResponseParams FCurrentResponse;

	protected TElMemoryStream FResponse;
	 
	
	protected short FSPToIDPBinding;
	 
	
	protected short FPrefferedIDPToSPBinding;

	protected TElSAMLCustomOneTimeUseCache FAssertionsOneTimeUseCache;

	protected TElSAMLSPSession FCurrentSession;

	protected String FURL;

	protected String FIssuer;

	protected String FACS;

	protected String FMetadataURL;

	protected boolean FSignAuthnRequests;

	protected TElCustomCertStorage FCertStorage;

	protected TElX509Certificate FSigningCertificate;

	protected TElX509Certificate FEncryptionCertificate;

	protected boolean FIDPAllowCreateIdentifier;

	protected String FRequireAuthnContextClass;

	protected TElCustomArtifactStorage FArtifactStorage;

	protected byte[] FSourceID;

	protected TSBSAMLRequestPreparedEvent FOnRequestPrepared;
	 
	
	protected TSBSAMLResponseReceivedEvent FOnResponseReceived;
	 
	
	protected TSBSAMLBindingXMLPreparedEvent FOnBindingXMLPreparedEvent;
	 
	
	protected TSBSAMLBeforeBindingUseEvent FOnBeforeBindingUse;
	
	protected final void processResponse()
	{
		TElSAMLResponseElement Response;
		TElSAMLEncryptedAssertionElement EncAssertion;
		TElSAMLAssertionElement Assertion;
		TElSAMLAuthnStatementElement AuthnStatement;
		TElSAMLNameIDElement NameID;
		TElSAMLEncryptionHandler EncHandler;
		String URL, AuthnRequestID, Dest;
		TObject Tag;
		int I;
		int StatusCode;
		boolean Accepted;
		TSBBoolean Accept = new TSBBoolean();
		TElSAMLStatusResponseType StatusResponseType;
		
		StatusCode = 0;
		Accepted = false;
		Response = null;
		Assertion = null;
		AuthnStatement = null;
		EncAssertion = null;
		EncHandler = null;
		NameID = null;
		Tag = null;
		int queryIndex = SBStrUtils.stringIndexOf(FCurrentRequest.getURL(), '?');
		if (queryIndex < 1)
		{
			URL = FCurrentRequest.getURL();
		}
		else
		{
			URL = SBStrUtils.stringSubstring(FCurrentRequest.getURL(), 1, queryIndex - 1);
		}
		
		if (!SBStrUtils.stringEquals(FACS, URL))
		{
			setResponseStatus(400);
			return;
		}
		
		changeSessionStage(TSBSAMLSPStage.spsResponseReceived);
		
		AuthnRequestID = FCurrentSession.getAuthnRequestID();
		
		String[] DestRef = new String[] { "" };
		system.fpc_unicodestr_concat(DestRef, FURL, FACS);
		Dest = DestRef[0];
		
		int[] StatusCodeRef = new int[1];
		
		StatusCodeRef[0] = StatusCode;
		
		StatusResponseType = loadResponse(AuthnRequestID, Dest, StatusCodeRef);

		StatusCode = StatusCodeRef[0];
		if (StatusResponseType == null || (!(StatusResponseType instanceof TElSAMLResponseElement)))
		{
			if (StatusCode > 0)
			{
				setResponseStatus(StatusCode);
			}
			else
			{
				setResponseStatus(400);
			}
			
			return;
		}
		
		Response = (TElSAMLResponseElement)(StatusResponseType);
		
		try
		{
			if (Response.getAssertionCount() == 0)
			{
				setResponseStatus(400);
				return;
			}
			
			if (Response.getAssertionCount() == 1)
			{
				if ((Object)Response.getAssertions(0) instanceof TElSAMLEncryptedAssertionElement)
				{
					EncAssertion = (TElSAMLEncryptedAssertionElement)(Object)(Response.getAssertions(0));
					EncHandler = new TElSAMLEncryptionHandler();
					
					try
					{
						EncHandler.setCertificate(FEncryptionCertificate);
						((TElSAMLElement)(EncAssertion)).setHandler((TElSAMLEncryptionHandler)EncHandler);
						EncAssertion.decrypt();

						if (!EncAssertion.getDecrypted())
						{
							throw new EElSAMLSPError("Decryption error %d");
						}
						Assertion = (TElSAMLAssertionElement)(Object)(EncAssertion);
					}
					finally
					{
						Object[] EncHandlerRef = new Object[] { EncHandler };
						SBUtils.freeAndNil(EncHandlerRef);
						EncHandler = (TElSAMLEncryptionHandler)EncHandlerRef[0];
						((TElSAMLElement)(EncAssertion)).setHandler(null);
					}
				}
				else
				{
					Assertion = (TElSAMLAssertionElement)(Object)(Response.getAssertions(0));
				}
				
				if (FAssertionsOneTimeUseCache != null)
				{
					if (FAssertionsOneTimeUseCache.find(Assertion))
					{
						setResponseStatus(400);
						return;
					}
					else
					{
						FAssertionsOneTimeUseCache.add(Assertion);
					}
				}
				
				if (Assertion.getSubject().getID() instanceof TElSAMLNameIDElement)
				{
					NameID = new TElSAMLNameIDElement();

					NameID.assign(Assertion.getSubject().getID());

					FCurrentSession.setNameID((TElSAMLNameIDElement)NameID);
				}
				else if ((Object)Assertion.getSubject().getID() instanceof TElSAMLEncryptedIDElement)
				{
					// encrypted subject identifiers are left as they are
				}
				
				int LastIndex = Assertion.getStatementCount() - 1;
				for (I = 0; I <= LastIndex; I++)
				{
					if ((Object)Assertion.getStatements(I) instanceof TElSAMLAuthnStatementElement)
					{
						AuthnStatement = (TElSAMLAuthnStatementElement)(Object)(Assertion.getStatements(I));
						FCurrentSession.getSessionIndexes().add(AuthnStatement.getSessionIndex());
					}
				}
			}
			
			TSBBoolean.assign(true).fpcDeepCopy(Accept);
			if (FOnResponseReceived.method.code != null)
			{
				FOnResponseReceived.invoke(this, Response, Accept);
			}
			
			if (TSBBoolean.not(Accept))
			{
				setResponseStatus(400);
				return;
			}
			
			Accepted = true;
		}
		finally
		{
			if (((TElSAMLElement)(Response)).getTag() != null)
			{
				Tag = ((TElSAMLElement)(Response)).getTag();
				Object[] TagRef = new Object[] { Tag };
				SBUtils.freeAndNil(TagRef);
				Tag = (TObject)TagRef[0];
			}
			Object[] ResponseRef = new Object[] { Response };
			SBUtils.freeAndNil(ResponseRef);
			Response = (TElSAMLResponseElement)ResponseRef[0];
		}
		
		// the resource is supplied only after the response has been released
		if (Accepted)
		{
			changeSessionStage(TSBSAMLSPStage.spsResourceSupplied);
			supplyResource();
		}
	}

	protected final void sendAuthnRequest()
	{
		String Res, BodyS;
		byte[] ResBytes, Tmp;
		TElSAMLAuthnRequestElement AuthnRequest;
		TElSAMLEndpoint Endpoint;
		TElSAMLBinding Binding;
		TElSAMLSignatureHandler SigHandler;
		TElSAMLArtifact Artifact;
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		TSBInteger Size = new TSBInteger();
		
		Res = "";
		BodyS = "";
		ResBytes = new byte[0];
		Tmp = new byte[0];
		Doc = null;
		Elem = null;
		Binding = null;
		SigHandler = null;
		AuthnRequest = null;
		Artifact = null;
		Endpoint = getIDPSSO(FSPToIDPBinding);
		if (Endpoint == null)
		{
			setResponseStatus(500);
			return;
		}
		
		AuthnRequest = new TElSAMLAuthnRequestElement();
		try
		{
			FCurrentSession.setAuthnRequestID(SBXMLSAMLCore.generateID());
			((TElSAMLRequestAbstractType)(AuthnRequest)).setID((String)FCurrentSession.getAuthnRequestID());
			((TElSAMLRequestAbstractType)(AuthnRequest)).setIssueInstant(SBXMLSAMLCore.currentDateTime());
			((TElSAMLRequestAbstractType)(AuthnRequest)).setDestination(Endpoint.getLocation());

			String[] AcsURLRef = new String[] { "" };
			system.fpc_unicodestr_concat(AcsURLRef, FURL, FACS);
			AuthnRequest.setAssertionConsumerServiceURL(AcsURLRef[0]);

			AuthnRequest.setProtocolBinding(TElSAMLBinding.bindingToStr(FPrefferedIDPToSPBinding));
			((TElSAMLRequestAbstractType)(AuthnRequest)).setIssuer(new TElSAMLIssuerElement());
			if ((FIssuer == null ? 0 : FIssuer.length()) <= 0)
			{
				String[] IssuerRef = new String[] { "" };
				system.fpc_unicodestr_concat(IssuerRef, FURL, FMetadataURL);
				((TElSAMLNameIDElement)(((TElSAMLRequestAbstractType)(AuthnRequest)).getIssuer())).setValue(IssuerRef[0]);
			}
			else
			{
				((TElSAMLNameIDElement)(((TElSAMLRequestAbstractType)(AuthnRequest)).getIssuer())).setValue(FIssuer);
			}
			
			AuthnRequest.setNameIDPolicy(new TElSAMLNameIDPolicyElement());
			AuthnRequest.getNameIDPolicy().setAllowCreate(FIDPAllowCreateIdentifier);
			AuthnRequest.getNameIDPolicy().setUseAllowCreate(true);
			chooseNameIDFormat(AuthnRequest.getNameIDPolicy());
			if ((FRequireAuthnContextClass == null ? 0 : FRequireAuthnContextClass.length()) > 0)
			{
				AuthnRequest.setRequestedAuthnContext(new TElSAMLRequestedAuthnContextElement());
				AuthnRequest.getRequestedAuthnContext().setRefType((short) 1);
				AuthnRequest.getRequestedAuthnContext().setComparison((short) 1);
				AuthnRequest.getRequestedAuthnContext().getList().add(FRequireAuthnContextClass);
			}
			
			if (FSignAuthnRequests)
			{
				SigHandler = new TElSAMLSignatureHandler();
				SigHandler.setCertificate(FSigningCertificate);
				SigHandler.setCertStorage(FCertStorage);
				((TElSAMLElement)(AuthnRequest)).setHandler(SigHandler);
				((TElSAMLRequestAbstractType)(AuthnRequest)).setSigned(true);
			}
			
			if (FOnRequestPrepared.method.code != null)
			{
				FOnRequestPrepared.invoke(this, AuthnRequest);
			}
			
			Doc = new TElXMLDOMDocument();
			try
			{
				Elem = ((TElXMLCustomElement)(AuthnRequest)).saveToXML(Doc);
				((TElXMLDOMNode)(Doc)).appendChild(Elem);
				if (FSPToIDPBinding == (short) 8)
				{
					Binding = new TElSAMLRedirectBinding();
					try
					{
						Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
						((TElSAMLRedirectBinding)(Binding)).setURL(Endpoint.getLocation());

						String[] RelayStateRef = new String[] { "" };
						system.fpc_unicodestr_concat(RelayStateRef, FURL, FCurrentRequest.getURL());
						((TElSAMLRedirectBinding)(Binding)).setRelayState(RelayStateRef[0]);

						if (FOnBeforeBindingUse.method.code != null)
						{
							FOnBeforeBindingUse.invoke(this, Binding);
						}
						
						Res = Binding.saveRequest(Doc);
						setResponseStatus(302);
						FCurrentResponse.setLocation(Res);
					}
					finally
					{
						Object[] BindingRef = new Object[] { Binding };
						SBUtils.freeAndNil(BindingRef);
						Binding = (TElSAMLBinding)BindingRef[0];
					}
				}
				else
				{
					if (FSPToIDPBinding == (short) 16)
					{
						Binding = new TElSAMLPOSTBinding();
						try
						{
							Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
							((TElSAMLPOSTBinding)(Binding)).setURL(Endpoint.getLocation());
							((TElSAMLPOSTBinding)(Binding)).setMode(TSBSAMLPOSTBindingMode.spmServer);

							String[] RelayStateRef = new String[] { "" };
							system.fpc_unicodestr_concat(RelayStateRef, FURL, FCurrentRequest.getURL());
							((TElSAMLPOSTBinding)(Binding)).setRelayState(RelayStateRef[0]);

							if (FOnBeforeBindingUse.method.code != null)
							{
								FOnBeforeBindingUse.invoke(this, Binding);
							}
							
							Res = Binding.saveRequest(Doc);
							ResBytes = SBStrUtils.strToUTF8(Res);
							FResponse.write(ResBytes, 0, ResBytes != null ? ResBytes.length : 0);
							((TElHTTPParams)(FCurrentResponse)).setContentType("text/html");
							setResponseStatus(200);
						}
						finally
						{
							Object[] BindingRef = new Object[] { Binding };
							SBUtils.freeAndNil(BindingRef);
							Binding = (TElSAMLBinding)BindingRef[0];
						}
					}
					else
					{
						if (FSPToIDPBinding == (short) 32)
						{
							if (FArtifactStorage == null)
							{
								throw new EElSAMLSPError("ArtifactStorage property is not assigned");
							}
							
							Artifact = new TElSAMLArtifact();
							try
							{
								String[] ArtifactURLRef = new String[] { "" };
								system.fpc_unicodestr_concat(ArtifactURLRef, FURL, FMetadataURL);
								Artifact.initialize(ArtifactURLRef[0]);

								Artifact.setEndPointIndex((short) 1);
								
								if ((FSourceID!= null ? FSourceID.length : 0) > 0)
								{
									Artifact.setSourceID(FSourceID);
								}
								
								// the first call only reports the needed buffer size
								TSBInteger.assign(0).fpcDeepCopy(Size);
								Tmp = SBUtils.emptyArray();
								Artifact.saveToBuffer(Tmp, Size);

								Tmp = (byte[])system.fpc_setlength_dynarr_generic(Tmp, new byte[TSBInteger.assign(Size)], false, true);
								Artifact.saveToBuffer(Tmp, Size);
								Binding = new TElSAMLRedirectBinding();
								try
								{
									Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
									((TElSAMLRedirectBinding)(Binding)).setURL(Endpoint.getLocation());
									String[] RelayStateRef = new String[] { "" };
									system.fpc_unicodestr_concat(RelayStateRef, FURL, FCurrentRequest.getURL());
									((TElSAMLRedirectBinding)(Binding)).setRelayState(RelayStateRef[0]);

									if (FOnBeforeBindingUse.method.code != null)
									{
										FOnBeforeBindingUse.invoke(this, Binding);
									}
									
									Res = Binding.saveArtifact(Tmp);
									byte[][] TmpRef = new byte[][] { Tmp };
									SBUtils.releaseArray(TmpRef);
									Tmp = TmpRef[0];
									BodyS = SBXMLSAMLCommon.xmlDocToStr(Doc);
									FArtifactStorage.add(Artifact.getMessageHandle(), BodyS);
									String[] BodySRef = new String[] { BodyS };
									SBUtils.releaseString(BodySRef);
									BodyS = BodySRef[0];
									setResponseStatus(302);
									FCurrentResponse.setLocation(Res);
								}
								finally
								{
									Object[] BindingRef = new Object[] { Binding };
									SBUtils.freeAndNil(BindingRef);
									Binding = (TElSAMLBinding)BindingRef[0];
								}
							}
							finally
							{
								Object[] ArtifactRef = new Object[] { Artifact };
								SBUtils.freeAndNil(ArtifactRef);
								Artifact = (TElSAMLArtifact)ArtifactRef[0];
							}
						}
					}
				}
				
				String[] ResRef = new String[] { Res };
				SBUtils.releaseString(ResRef);
				Res = ResRef[0];
				byte[][] ResBytesRef = new byte[][] { ResBytes };
				SBUtils.releaseArray(ResBytesRef);
				ResBytes = ResBytesRef[0];
			}
			finally
			{
				Object[] DocRef = new Object[] { Doc };
				SBUtils.freeAndNil(DocRef);
				Doc = (TElXMLDOMDocument)DocRef[0];
			}
		}
		finally
		{
			if (((TElSAMLElement)(AuthnRequest)).getHandler() != null)
			{
				Object[] SigHandlerRef = new Object[] { SigHandler };
				SBUtils.freeAndNil(SigHandlerRef);
				SigHandler = (TElSAMLSignatureHandler)SigHandlerRef[0];
			}
			
			Object[] AuthnRequestRef = new Object[] { AuthnRequest };
			SBUtils.freeAndNil(AuthnRequestRef);
			AuthnRequest = (TElSAMLAuthnRequestElement)AuthnRequestRef[0];
		}
		
		changeSessionStage(TSBSAMLSPStage.spsAuthnRequestSent);
	}

	
}
