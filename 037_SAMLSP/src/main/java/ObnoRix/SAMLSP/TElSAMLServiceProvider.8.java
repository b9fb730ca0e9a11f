package ObnoRix.SAMLSP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElSAMLArtifactResolveElement;
import ObnoRix.SAMLCommon.TElSAMLArtifactResponseElement;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLElement;
import ObnoRix.SAMLCommon.TElSAMLEndpoint;
import ObnoRix.SAMLCommon.TElSAMLRequestAbstractType;
import ObnoRix.SAMLCommon.TElSAMLSOAPBinding;
import ObnoRix.SAMLCommon.TElSAMLSecurityHandler;
import ObnoRix.SAMLCommon.TElSAMLSignatureHandler;
import ObnoRix.SAMLCommon.TElSAMLStatusResponseType;
import ObnoRix.SAMLCommon.TSBSAMLBeforeBindingUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBeforeHTTPSClientUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBindingXMLPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLRequestPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLResponderErrorEvent;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSAMLServiceProvider extends TSBBaseObject
{
	protected String FURL;
	protected ArrayList FIDPSingleSignOnServices;
	protected ArrayList FIDPSingleLogoutServices;
	protected ArrayList FIDPArtifactResolutionServices;
	protected ArrayList FIDPAttributeQueryServices;
	protected String FMetadataURL;
	protected TElX509Certificate FIDPSigningCertificate;
	protected int FMaxIssueInstantTimeDiff;
	protected byte[] FIDPSourceID;
	protected boolean FAutoIDPSourceID;
	protected byte[] FSourceID;
	protected String FIDPEntityID;
	protected TSBSAMLBeforeHTTPSClientUseEvent FOnBeforeHTTPSClientUse;
	protected TSBSAMLRequestPreparedEvent FOnRequestPrepared;
	protected TSBSAMLBindingXMLPreparedEvent FOnBindingXMLPreparedEvent;
	protected TSBSAMLBeforeBindingUseEvent FOnBeforeBindingUse;
	protected TSBSAMLResponderErrorEvent FOnResponderError;

	/**
	 * Resolves an artifact against the first artifact resolution endpoint registered with binding
	 * 2. The artifact is sent in a SOAP request, and the message embedded in a successful response
	 * is returned as XML. Any failure leaves the result as an empty string.
	 */
	protected final String resolveArtifact(String Artifact)
	{
		String result = "";
		TElSAMLEndpoint endpoint;
		String ArtifactXML = "";
		String Query = "";
		String Request = "";
		String RequestID = "";
		TElMemoryStream stream = null;
		TElHTTPSClient client;
		TElSAMLArtifactResolveElement el;
		int statusCode;
		TElSAMLBinding b1 = null;
		TElXMLDOMDocument doc;
		TSBInteger errorCode = new TSBInteger();
		TSBString errorLocation = new TSBString();
		TElSAMLArtifactResponseElement resp = null;
		TElSAMLSecurityHandler sh;
		long currTime;
		byte[] buf = new byte[0];
		boolean received = false;
		Object[] os;
		String[] ss;
		byte[][] bs;

		result = SBStrUtils.EmptyString;
		// With no endpoint for this binding, nothing is sent and the empty string is returned.
		endpoint = getIDPARS((short)2);
		if (endpoint != null)
		{
			el = createArtifactResolveRequest(Artifact, endpoint.getLocation());
			try
			{
				RequestID = SBStrUtils.stringSubstring(((TElSAMLRequestAbstractType)el).getID(), 1);
				if (((TSBSAMLRequestPreparedEvent)FOnRequestPrepared).method.code != null)
					((TSBSAMLRequestPreparedEvent)FOnRequestPrepared).invoke(this, el);
				doc = new TElXMLDOMDocument();
				try
				{
					((TElXMLDOMNode)doc).appendChild(((TElXMLCustomElement)el).saveToXML(doc));
					// The request DOM and the binding are freed before any network call, so only
					// the serialized SOAP text in Query outlives this block.
					b1 = new TElSAMLSOAPBinding();
					try
					{
						b1.setOnXMLPrepared((TSBSAMLBindingXMLPreparedEvent)FOnBindingXMLPreparedEvent);
						if (((TSBSAMLBeforeBindingUseEvent)FOnBeforeBindingUse).method.code != null)
							((TSBSAMLBeforeBindingUseEvent)FOnBeforeBindingUse).invoke(this, b1);
						Query = b1.saveRequest(doc);
					}
					finally
					{
						os = new Object[]{b1};
						SBUtils.freeAndNil(os);
						b1 = (TElSAMLBinding)os[0];
					}
				}
				finally
				{
					os = new Object[]{doc};
					SBUtils.freeAndNil(os);
					doc = (TElXMLDOMDocument)os[0];
				}
			}
			finally
			{
				if (((TElSAMLElement)el).getHandler() != null)
				{
					sh = ((TElSAMLElement)el).getHandler();
					os = new Object[]{sh};
					SBUtils.freeAndNil(os);
				}
				os = new Object[]{el};
				SBUtils.freeAndNil(os);
				el = (TElSAMLArtifactResolveElement)os[0];
			}
			client = new TElHTTPSClient();
			try
			{
				stream = new TElMemoryStream();
				try
				{
					((TElCustomSimpleSSLClient)client).setOnCertificateValidate(new TSBCertificateValidateEvent(this, "doCertificateValidate", new Class[]{TObject.class, TElX509Certificate.class, TSBBoolean.class}));
					client.setOutputStream(stream);
					client.getRequestHeaders().add("SOAPAction: http://www.oasis-open.org/committees/security");
					client.getRequestHeaders().add("Cache-Control: no-cache, no-store");
					client.getRequestHeaders().add("Pragma: no-cache");
					((TElHTTPParams)client.getRequestParameters()).setContentType("application/soap+xml; charset=utf-8");
					// The event fires after the default headers and content type are set, so a
					// handler can override any of them before the post.
					if (((TSBSAMLBeforeHTTPSClientUseEvent)FOnBeforeHTTPSClientUse).method.code != null)
						((TSBSAMLBeforeHTTPSClientUseEvent)FOnBeforeHTTPSClientUse).invoke(this, client);
					statusCode = client.post(endpoint.getLocation(), Query);
					ss = new String[]{Query};
					SBUtils.releaseString(ss);
					Query = ss[0];
					// Integer division accepts any status from 200 to 399 (for example, 302 / 200
					// = 1). Anything else leaves received false and returns the empty string.
					if ((statusCode / 200) == 1)
					{
						b1 = new TElSAMLSOAPBinding();
						try
						{
							b1.setOnXMLPrepared((TSBSAMLBindingXMLPreparedEvent)FOnBindingXMLPreparedEvent);
							if (((TSBSAMLBeforeBindingUseEvent)FOnBeforeBindingUse).method.code != null)
								((TSBSAMLBeforeBindingUseEvent)FOnBeforeBindingUse).invoke(this, b1);
							// The client has written the body into the stream, so it must be
							// rewound before reading.
							stream.setPosition(0L);
							ArtifactXML = SBXMLSAMLCore.streamToStr(stream);
							// The SOAP envelope is removed here. Request holds the inner message
							// that is parsed later.
							Request = b1.loadRequest(ArtifactXML);
							ss = new String[]{ArtifactXML};
							SBUtils.releaseString(ss);
							ArtifactXML = ss[0];
						}
						finally
						{
							os = new Object[]{b1};
							SBUtils.freeAndNil(os);
							b1 = (TElSAMLBinding)os[0];
						}
						received = true;
					}
				}
				finally
				{
					os = new Object[]{stream};
					SBUtils.freeAndNil(os);
					stream = (TElMemoryStream)os[0];
				}
			}
			finally
			{
				os = new Object[]{client};
				SBUtils.freeAndNil(os);
				client = (TElHTTPSClient)os[0];
			}
			// the response is parsed only after the HTTP client has been released
			if (received)
			{
				doc = new TElXMLDOMDocument();
				try
				{
					stream = new TElMemoryStream();
					try
					{
						// The unwrapped message goes through a fresh stream because the DOM loads
						// only from a stream.
						buf = SBUtils.bytesOfString(Request);
						stream.write(buf, 0, (buf != null) ? (buf.length) : (0));
						stream.setPosition(0L);
						bs = new byte[][]{buf};
						SBUtils.releaseArray(bs);
						buf = bs[0];
						ss = new String[]{Request};
						SBUtils.releaseString(ss);
						Request = ss[0];
						doc.loadFromStream(stream);
						resp = new TElSAMLArtifactResponseElement();
						try
						{
							// A signature handler is attached only when an IdP signing certificate
							// is set. Without one, the response loads with no signature handler.
							if (FIDPSigningCertificate != null)
							{
								((TElSAMLElement)resp).setHandler(new TElSAMLSignatureHandler());
								((TElSAMLSignatureHandler)((TElSAMLElement)resp).getHandler()).setCertificate(FIDPSigningCertificate);
								((TElSAMLSignatureHandler)((TElSAMLElement)resp).getHandler()).setValidateReferences(true);
							}
							resp.loadFromXML(doc.getDocumentElement());
							// Responses whose version is not "2.0" are ignored, and the result
							// stays empty.
							if (SBStrUtils.stringEquals(((TElSAMLStatusResponseType)resp).getVersion(), "2.0"))
							{
								currTime = SBUtils.dateTimeToUnixTime(SBXMLSAMLCore.currentDateTime());
								// This is the absolute gap in seconds between IssueInstant and
								// now, so clock skew in either direction counts. For example, an
								// instant 30 s ahead or 30 s behind both give 30.
								if (SBUtils.dateTimeToUnixTime(((TElSAMLStatusResponseType)resp).getIssueInstant()) - currTime >= 0)
									currTime = SBUtils.dateTimeToUnixTime(((TElSAMLStatusResponseType)resp).getIssueInstant()) - currTime;
								else
									currTime = -(SBUtils.dateTimeToUnixTime(((TElSAMLStatusResponseType)resp).getIssueInstant()) - currTime);
								// The gap may equal the limit. With a limit of 60, a gap of 60
								// passes and a gap of 61 fails.
								if (FMaxIssueInstantTimeDiff >= currTime)
								{
									// An empty InResponseTo is accepted. A non-empty one must
									// match the ID of the request sent above.
									if (((((TElSAMLStatusResponseType)resp).getInResponseTo() == null) ? (0) : (((TElSAMLStatusResponseType)resp).getInResponseTo().length())) <= 0 || SBStrUtils.stringEquals(((TElSAMLStatusResponseType)resp).getInResponseTo(), RequestID))
									{
										// On success, the message carried in the artifact response
										// is returned, not the response itself.
										if (SBStrUtils.stringEquals(((TElSAMLStatusResponseType)resp).getStatus().getStatusCode().getValue(), "urn:oasis:names:tc:SAML:2.0:status:Success"))
											result = ((TElXMLDOMNode)resp.getOptional()).getOuterXML();
										else
										{
											if (((TSBSAMLResponderErrorEvent)FOnResponderError).method.code != null)
											{
												// The out parameters are reset before each call.
												// Their values are not read afterwards, so the
												// result stays empty.
												TSBInteger.assign(0).fpcDeepCopy(errorCode);
												TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(errorLocation);
												((TSBSAMLResponderErrorEvent)FOnResponderError).invoke(this, ((TElSAMLStatusResponseType)resp).getStatus(), errorCode, errorLocation);
											}
										}
									}
								}
							}
						}
						finally
						{
							os = new Object[]{resp};
							SBUtils.freeAndNil(os);
							resp = (TElSAMLArtifactResponseElement)os[0];
						}
					}
					finally
					{
						os = new Object[]{stream};
						SBUtils.freeAndNil(os);
						stream = (TElMemoryStream)os[0];
					}
				}
				finally
				{
					os = new Object[]{doc};
					SBUtils.freeAndNil(os);
					doc = (TElXMLDOMDocument)os[0];
					ss = new String[]{RequestID};
					SBUtils.releaseString(ss);
					RequestID = ss[0];
				}
			}
		}
		return result;
	}

	/**
	 * An explicitly set value is returned as it is stored. Otherwise the value is derived from
	 * FURL followed by FMetadataURL and recomputed on every call, so it follows later changes to
	 * either URL.
	 */
	public final byte[] getSourceID()
	{
		byte[] result;
		String s;
		byte[] buf;
		String[] ss;
		byte[][] bs;

		result = new byte[0];
		buf = new byte[0];
		if (((FSourceID == null) ? (0) : (FSourceID.length)) != 0)
			result = FSourceID;
		else
		{
			s = "";
			ss = new String[]{s};
			system.fpc_unicodestr_concat(ss, FURL, FMetadataURL);
			s = ss[0];
			buf = SBStrUtils.strToUTF8(s);
			// 28929 selects the SHA-1 digest
			result = TElHashFunction.hash(TElHashFunction.class, 28929, buf, 0, (buf != null) ? (buf.length) : (0));
			bs = new byte[][]{buf};
			SBUtils.releaseArray(bs);
			buf = bs[0];
		}
		return result;
	}

	/**
	 * A copy is stored, so later changes to the caller's array do not affect this object.
	 */
	public final void setSourceID(byte[] Value)
	{
		FSourceID = SBStrUtils.sbCopy(Value);
	}

	/**
	 * The value is derived from the IdP entity ID only when automatic mode is on and no source ID
	 * exists yet.
	 */
	protected final void calculateIDPSourceID()
	{
		byte[] buf;
		byte[][] bs;

		buf = new byte[0];
		if (FAutoIDPSourceID)
		{
			// A source ID that is already present is kept, so changing FIDPEntityID afterwards
			// does not update it.
			if (((FIDPSourceID == null) ? (0) : (FIDPSourceID.length)) == 0)
			{
				buf = SBStrUtils.strToUTF8(FIDPEntityID);
				// 28929 selects the SHA-1 digest
				FIDPSourceID = TElHashFunction.hash(TElHashFunction.class, 28929, buf, 0, (buf != null) ? (buf.length) : (0));
				bs = new byte[][]{buf};
				SBUtils.releaseArray(bs);
				buf = bs[0];
			}
		}
	}

	/**
	 * The first endpoint with a matching binding wins. Null means none matches. The lookups below
	 * follow the same rule.
	 */
	protected final TElSAMLEndpoint getIDPSSO(short Binding)
	{
		TElSAMLEndpoint result;
		int i;
		int last;

		result = null;
		last = FIDPSingleSignOnServices.getCount() - 1;
		for (i = 0; i <= last; i++)
		{
			if (((TElSAMLEndpoint)FIDPSingleSignOnServices.getItem(i)).getBinding() == Binding)
			{
				result = (TElSAMLEndpoint)(FIDPSingleSignOnServices.getItem(i));
				break;
			}
		}
		return result;
	}

	protected final TElSAMLEndpoint getIDPSLO(short Binding)
	{
		TElSAMLEndpoint result;
		int i;
		int last;

		result = null;
		last = FIDPSingleLogoutServices.getCount() - 1;
		for (i = 0; i <= last; i++)
		{
			if (((TElSAMLEndpoint)FIDPSingleLogoutServices.getItem(i)).getBinding() == Binding)
			{
				result = (TElSAMLEndpoint)(FIDPSingleLogoutServices.getItem(i));
				break;
			}
		}
		return result;
	}

	protected final TElSAMLEndpoint getIDPARS(short Binding)
	{
		TElSAMLEndpoint result;
		int i;
		int last;

		result = null;
		last = FIDPArtifactResolutionServices.getCount() - 1;
		for (i = 0; i <= last; i++)
		{
			if (((TElSAMLEndpoint)FIDPArtifactResolutionServices.getItem(i)).getBinding() == Binding)
			{
				result = (TElSAMLEndpoint)(FIDPArtifactResolutionServices.getItem(i));
				break;
			}
		}
		return result;
	}

	protected final TElSAMLEndpoint getIDPAQS(short Binding)
	{
		TElSAMLEndpoint result;
		int i;
		int last;

		result = null;
		last = FIDPAttributeQueryServices.getCount() - 1;
		for (i = 0; i <= last; i++)
		{
			if (((TElSAMLEndpoint)FIDPAttributeQueryServices.getItem(i)).getBinding() == Binding)
			{
				result = (TElSAMLEndpoint)(FIDPAttributeQueryServices.getItem(i));
				break;
			}
		}
		return result;
	}

	/**
	 * An out-of-range index yields null instead of throwing. The other index getters behave the
	 * same way.
	 */
	protected final TElSAMLEndpoint getIDPSingleSignOnService(int Index)
	{
		TElSAMLEndpoint result;

		if ((Index < 0) || (FIDPSingleSignOnServices.getCount() <= Index))
			result = null;
		else
		{
			result = (TElSAMLEndpoint)(FIDPSingleSignOnServices.getItem(Index));
		}
		return result;
	}

	protected final TElSAMLEndpoint getIDPSingleLogoutService(int Index)
	{
		TElSAMLEndpoint result;

		if ((Index < 0) || (FIDPSingleLogoutServices.getCount() <= Index))
			result = null;
		else
		{
			result = (TElSAMLEndpoint)(FIDPSingleLogoutServices.getItem(Index));
		}
		return result;
	}

	protected final TElSAMLEndpoint getIDPArtifactResolutionService(int Index)
	{
		TElSAMLEndpoint result;

		if ((Index < 0) || (FIDPArtifactResolutionServices.getCount() <= Index))
			result = null;
		else
		{
			result = (TElSAMLEndpoint)(FIDPArtifactResolutionServices.getItem(Index));
		}
		return result;
	}

	protected final TElSAMLEndpoint getIDPAttributeQueryService(int Index)
	{
		TElSAMLEndpoint result;

		if ((Index < 0) || (FIDPAttributeQueryServices.getCount() <= Index))
			result = null;
		else
		{
			result = (TElSAMLEndpoint)(FIDPAttributeQueryServices.getItem(Index));
		}
		return result;
	}

	public final int getIDPSingleLogoutServiceCount()
	{
		int result;

		result = FIDPSingleLogoutServices.getCount();
		return result;
	}

	public final int getIDPArtifactResolutionServiceCount()
	{
		int result;

		result = FIDPArtifactResolutionServices.getCount();
		return result;
	}

	public final int getIDPAttributeQueryServiceCount()
	{
		int result;

		result = FIDPAttributeQueryServices.getCount();
		return result;
	}

	protected final int getIDPSingleSignOnServiceCount()
	{
		int result;

		result = FIDPSingleSignOnServices.getCount();
		return result;
	}

	/**
	 * The previous certificate is freed and a clone of Cert is stored, so the caller keeps
	 * ownership of Cert. Passing null clears the setting.
	 */
	public final void setIDPSigningCertificate(TElX509Certificate Cert)
	{
		if (FIDPSigningCertificate != null)
		{
			Object[] os = new Object[]{FIDPSigningCertificate};
			SBUtils.freeAndNil(os);
			FIDPSigningCertificate = (TElX509Certificate)os[0];
		}
		if (Cert == null)
		{
			FIDPSigningCertificate = null;
		}
		else
		{
			FIDPSigningCertificate = new TElX509Certificate();
			Cert.clone(FIDPSigningCertificate, true);
		}
	}
}
