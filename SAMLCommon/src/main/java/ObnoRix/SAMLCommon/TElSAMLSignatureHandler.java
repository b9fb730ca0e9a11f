/*
 * Signs and verifies SAML XML elements with an enveloped XML signature, using the certificate and
 * certificate storage held on the handler. protect builds a signer with one reference to the
 * element, attaches X.509 key data, saves the signature, and can move it to follow the Issuer
 * child. unprotect finds a Signature or AuthSignature and checks the signature. It then optionally
 * checks the references and the signing certificate, and records any exception message for
 * getVerificationResult. Three prepared-event hooks can inspect or replace the signer, verifier or
 * certificate validator before use, and a replacement returned by a hook is not freed here.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TElX509CertificateValidatorResult;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBObject;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.TElXMLEnvelopedSignatureTransform;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;
import ObnoRix.XMLSecurity.TElXMLReference;
import ObnoRix.XMLSecurity.TElXMLReferenceList;
import ObnoRix.XMLSecurity.TElXMLSigner;
import ObnoRix.XMLSecurity.TElXMLVerifier;

import org.freepascal.rtl.system;

public class TElSAMLSignatureHandler extends TElSAMLSecurityHandler
{
	protected TElCustomCertStorage FCertStorage;
	/**
	 * When null, unprotect validates without supplying key data of its own; when set, it becomes
	 * the X.509 key data for both signing and verifying, together with FCertStorage.
	 */
	protected TElX509Certificate FCertificate;
	/**
	 * Reset to empty at the start of every unprotect and set to the message of any exception
	 * caught there, so a false result without an exception leaves it empty.
	 */
	protected String FVerificationResult;
	protected boolean FValidateCertificate;
	protected boolean FValidateReferences;
	protected boolean FSignatureAfterIssuer;
	/**
	 * Given both to the signer and to the reference's canonicalization transform, so one value
	 * governs both.
	 */
	protected short FCanonicalizationMethod;
	protected short FSignatureMethod;
	protected short FDigestMethod;
	/**
	 * Hooks called with the newly created validator, signer or verifier; the object a hook returns
	 * is the one actually used.
	 */
	protected TSBSAMLCertValidatorPreparedEvent FOnValidatorPrepared;
	protected TSBSAMLXMLSignerPreparedEvent FOnXMLSignerPrepared;
	protected TSBSAMLXMLVerifierPreparedEvent FOnXMLVerifierPrepared;
	
	/**
	 * Defaults: certificate validation off, reference validation on, and signature placed after
	 * Issuer; the three method codes are passed to the signer and reference unchanged.
	 */
	public TElSAMLSignatureHandler()
	{
		super();
		FOnValidatorPrepared = new TSBSAMLCertValidatorPreparedEvent();
		FOnXMLSignerPrepared = new TSBSAMLXMLSignerPreparedEvent();
		FOnXMLVerifierPrepared = new TSBSAMLXMLVerifierPreparedEvent();
		FValidateCertificate = false;
		FValidateReferences = true;
		FCanonicalizationMethod = 3;
		FSignatureAfterIssuer = true;
		FSignatureMethod = 2;
		FDigestMethod = 1;
	}
	
	@Override
	public void Destroy()
	{
		super.Destroy();
	}

	/**
	 * Returns the element read from Tmp after the signer saved into it; on an exception the
	 * finally blocks still free the key data, the reference list and, if owned, the signer, and
	 * the exception propagates.
	 */
	@Override
	public TElXMLDOMElement protect(TElXMLDOMDocument Document, TElXMLDOMElement Elem)
	{
		TElXMLDOMElement result = null;
		TSBObject Tmp = new TSBObject();
		String Id = "";
		TElXMLSigner SG = null;
		TElXMLReferenceList Refs;
		TElXMLReference Ref;
		TElXMLKeyInfoX509Data KeyData;
		boolean ReleaseSG = false;
		TElXMLDOMNode El;
		// Stays true unless a signer hook substitutes its own signer; that signer belongs to the
		// hook's owner and is not freed below.
		ReleaseSG = true;
		TElXMLSigner Signer = new TElXMLSigner();
		try
		{
			Signer.setCanonicalizationMethod(FCanonicalizationMethod);
			Signer.setSignatureMethod(FSignatureMethod);
			Refs = new TElXMLReferenceList();
			try
			{
				Ref = new TElXMLReference();
				// The enveloped transform comes first so the signature placed inside Elem is left
				// out of its own digest, and only then is the content canonicalized.
				Ref.getTransformChain().add(new TElXMLEnvelopedSignatureTransform());
				Ref.getTransformChain().addCanonicalizationTransform(FCanonicalizationMethod);
				Ref.setURINode(Elem);
				Ref.setDigestMethod(FDigestMethod);
				Id = SBXMLUtils.getElementId(Elem);
				// URI choice: an existing ID gives "#ID", a document root element gives the empty
				// URI for the whole document, and any other element gets a new random ID
				// attribute.
				if (Id != null && Id.length() > 0)
				{
					Ref.setURI("#" + Id);
				}
				else
				{
					if (Elem.getParentNode() instanceof TElXMLDOMDocument)
					{
						Ref.setURI("");
					}
					else
					{
						// For example, if the generator returns 12345, the element gets
						// ID="id-12345" and the reference URI becomes "#id-12345".
						Elem.setAttribStrings("ID", "id-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xFFFFFFFFL));
						Ref.setURI("#" + Elem.getAttribStrings("ID"));
					}
				}
				final String[] idBox = new String[]{Id};
				SBUtils.releaseString(idBox);
				Id = idBox[0];

				Refs.add(Ref);
				Signer.setReferences(Refs);
				KeyData = new TElXMLKeyInfoX509Data(false);
				try
				{
					KeyData.setIncludeDataParams((short)8);
					KeyData.setIncludeKeyValue(false);
					KeyData.setCertStorage(FCertStorage);
					KeyData.setCertificate(FCertificate);
					Signer.setKeyData(KeyData);
					SG = Signer;
					// If the hook returns a different signer, the one created here is freed, and
					// the returned one is used and left alive for the hook's owner.
					if (FOnXMLSignerPrepared.method.code != null)
					{
						SG = FOnXMLSignerPrepared.invoke(this, SG);
						if (Signer != SG)
						{
							final Object[] signerBox = new Object[]{Signer};
							SBUtils.freeAndNil(signerBox);
							Signer = SG;
							ReleaseSG = false;
						}
					}

					// Signer.save works on the holder Tmp, and the element read back from
					// Tmp.value afterwards becomes the result.
					TSBObject.assign(Elem).fpcDeepCopy(Tmp);

					Signer.save(Tmp);

					result = (TElXMLDOMElement)Tmp.value;
					if (FSignatureAfterIssuer)
					{
						// move the signature right after the Issuer element
						El = SBXMLUtils.findChildElement(Elem, "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion", "saml");
						// The signature moves only when an Issuer child in the SAML 2.0 assertion
						// namespace exists: a deep clone is inserted after Issuer first, and the
						// original signature element is removed after that.
						if (El != null)
						{
							Elem.insertBefore(((TElXMLCustomElement)Signer.getSignature()).getXMLElement().cloneNode(true), El.getNextSibling());
							Elem.removeChild(((TElXMLCustomElement)Signer.getSignature()).getXMLElement());
						}
					}
				}
				finally
				{
					final Object[] keyDataBox = new Object[]{KeyData};
					SBUtils.freeAndNil(keyDataBox);
					KeyData = (TElXMLKeyInfoX509Data)keyDataBox[0];
					// Detaches the freed key data so the signer no longer refers to it.
					Signer.setKeyData(null);
				}
			}
			finally
			{
				final Object[] refsBox = new Object[]{Refs};
				SBUtils.freeAndNil(refsBox);
				Refs = (TElXMLReferenceList)refsBox[0];
			}
		}
		finally
		{
			if (ReleaseSG)
			{
				final Object[] signerBox = new Object[]{Signer};
				SBUtils.freeAndNil(signerBox);
				Signer = (TElXMLSigner)signerBox[0];
			}
		}
		return result;
	}
	
	/**
	 * Returns true only when every enabled check passes, and only then sets Output[0] to Input. A
	 * missing signature returns false with an empty verification result, and exceptions are
	 * recorded and turned into false.
	 */
	@Override
	public boolean unprotect(TElXMLDOMDocument Document, TElXMLDOMElement Input, TElXMLDOMElement[] Output)
	{
		Output[0] = null;
		boolean result = false;
		TElXMLVerifier VF;
		TElXMLDOMNode Node;
		TElXMLDOMNode T;
		TElXMLKeyInfoX509Data KeyData;
		TElX509Certificate Cert;
		TElCustomCertStorage CertStorage;
		TElX509CertificateValidator CertValidator;
		TElX509CertificateValidator CV;
		boolean ReleaseVF;
		boolean ReleaseCV;
		TSBCertificateValidity Validity;
		int Reason;
		TElX509CertificateValidatorResult Params;
		FVerificationResult = SBStrUtils.EmptyString;
		Node = Input;
		Output[0] = null;
		ReleaseVF = true;
		ReleaseCV = true;
		TElXMLVerifier Verifier = new TElXMLVerifier();
		try
		{
			ReleaseVF = true;
			VF = Verifier;
			if (FOnXMLVerifierPrepared.method.code != null)
			{
				VF = FOnXMLVerifierPrepared.invoke(this, VF);
				if (Verifier != VF)
				{
					final Object[] verifierBox = new Object[]{Verifier};
					SBUtils.freeAndNil(verifierBox);
					Verifier = VF;
					ReleaseVF = false;
				}
			}

			try
			{
				T = Node;
				// Walks up from Input until it meets a non-element, a Signature or AuthSignature
				// element, or a node without a parent. For example, an Assertion inside a Response
				// under the document climbs to the document and stops, so Node stays Input, while
				// an element inside a Signature stops at that Signature, which becomes Node.
				while (true)
				{
					if (!(T instanceof TElXMLDOMElement)
							|| system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)T).getLocalName(), "Signature") == 0
							|| system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)T).getLocalName(), "AuthSignature") == 0
							|| T.getParentNode() == null)
						break;

					T = T.getParentNode();
				}

				if (!(T instanceof TElXMLDOMDocument))
					Node = T;

				// If Node is a document, its root element is checked instead.
				if (!(Node instanceof TElXMLDOMDocument))
					T = Node;
				else
					T = ((TElXMLDOMDocument)Node).getDocumentElement();

				// T is accepted if it is itself a Signature or AuthSignature element, or if
				// findElementByName locates a Signature in the XML-DSig namespace from it.
				if (!(T instanceof TElXMLDOMElement)
						|| system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)T).getLocalName(), "Signature") != 0
						&& system.fpc_unicodestr_compare_equal(((TElXMLDOMElement)T).getLocalName(), "AuthSignature") != 0
						&& SBXMLUtils.findElementByName((TElXMLDOMElement)T, "Signature", "http://www.w3.org/2000/09/xmldsig#") == null)
				{
					// Returning inside try still runs the outer finally, which frees the verifier
					// when owned.
					result = false;
					return result;
				}

				Verifier.load((TElXMLDOMElement)T);
				if (FCertificate == null)
				{
					// With no configured certificate, the verifier relies only on what it loaded.
					result = Verifier.validateSignature();
					if (!result)
						return result;
				}
				else
				{
					KeyData = new TElXMLKeyInfoX509Data(false);
					try
					{
						KeyData.setCertificate(FCertificate);
						KeyData.setCertStorage(FCertStorage);
						Verifier.setKeyData(KeyData);

						result = Verifier.validateSignature();
						if (!result)
							return result;

					}
					finally
					{
						final Object[] keyDataBox = new Object[]{KeyData};
						SBUtils.freeAndNil(keyDataBox);
						KeyData = (TElXMLKeyInfoX509Data)keyDataBox[0];
						Verifier.setKeyData(null);
					}
				}

				// Checks run in the order signature, references, certificate, and the first
				// failure returns false at once.
				if (FValidateReferences)
				{
					result = Verifier.validateReferences();
					if (!result)
						return result;
				}

				// Certificate validation needs X.509 key data on the verifier and takes the
				// certificate and storage from it, not from the handler fields.
				if (FValidateCertificate && Verifier.getKeyData() != null
						&& Verifier.getKeyData() instanceof TElXMLKeyInfoX509Data)
				{
					CertValidator = new TElX509CertificateValidator();
					try
					{
						Cert = ((TElXMLKeyInfoX509Data)Verifier.getKeyData()).getCertificate();
						CertStorage = ((TElXMLKeyInfoX509Data)Verifier.getKeyData()).getCertStorage();
						CV = CertValidator;
						// As with the signer, a validator returned by the hook frees and replaces
						// the one created here, and is not freed afterwards.
						if (FOnValidatorPrepared.method.code != null)
						{
							CV = FOnValidatorPrepared.invoke(this, CV, Cert);
							if (CertValidator != CV)
							{
								final Object[] validatorBox = new Object[]{CertValidator};
								SBUtils.freeAndNil(validatorBox);
								CertValidator = CV;
								ReleaseCV = false;
							}
						}

						Params = new TElX509CertificateValidatorResult();
						try
						{
							CertValidator.validate(Cert, CertStorage, false, SBUtils.utcNow(), Params);
							Validity = Params.Validity;
							Reason = Params.Reason;
						}
						finally
						{
							final Object[] paramsBox = new Object[]{Params};
							SBUtils.freeAndNil(paramsBox);
							Params = (TElX509CertificateValidatorResult)paramsBox[0];
						}
						// Only a validity whose ordinal is zero counts as success; Reason is read
						// but does not affect the result.
						if (Validity.fpcOrdinal() != 0)
							result = false;
						else
							result = true;

					}
					finally
					{
						if (ReleaseCV)
						{
							final Object[] validatorBox = new Object[]{CertValidator};
							SBUtils.freeAndNil(validatorBox);
							CertValidator = (TElX509CertificateValidator)validatorBox[0];
						}
					}
				}
			}
			catch (Exception e)
			{
				// An exception from loading or checking becomes a false result, and its message is
				// kept for getVerificationResult.
				FVerificationResult = e.getMessage();
				result = false;
			}
		}
		finally
		{
			if (ReleaseVF)
			{
				final Object[] verifierBox = new Object[]{Verifier};
				SBUtils.freeAndNil(verifierBox);
				Verifier = (TElXMLVerifier)verifierBox[0];
			}
		}
		if (result)
			Output[0] = Input;
		return result;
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
	
	public TElX509Certificate getCertificate()
    {
        TElX509Certificate result = null;
        result = FCertificate;
        return result;
    }
	
	public void setCertificate(TElX509Certificate value)
	{
		FCertificate = value;
	}

	public String getVerificationResult()
    {
        String result = "";
        result = FVerificationResult;
        return result;
    }
	public boolean getValidateCertificate()
    {
        boolean result = false;
        result = FValidateCertificate;
        return result;
    }
	
	public void setValidateCertificate(boolean value)
	{
		FValidateCertificate = value;
	}
	
	public boolean getValidateReferences()
    {
        boolean result = false;
        result = FValidateReferences;
        return result;
    }
	
	public void setValidateReferences( boolean value)
	{
		FValidateReferences = value;
	}
	
	public short getCanonicalizationMethod()
    {
        short result = 0;
        result = FCanonicalizationMethod;
        return result;
    }

	public void setCanonicalizationMethod( short value)
	{
		FCanonicalizationMethod = value;
	}
	
	public boolean getSignatureAfterIssuer()
    {
        boolean result = false;
        result = FSignatureAfterIssuer;
        return result;
    }
	
	public void setSignatureAfterIssuer(boolean value)
	{
		FSignatureAfterIssuer = value;
	}
	
	public short getSignatureMethod()
    {
        short result = 0;
        result = FSignatureMethod;
        return result;
    }
	
	public void setSignatureMethod(short value)
	{
		FSignatureMethod = value;
	}
	
	public short getDigestMethod()
    {
        short result = 0;
        result = FDigestMethod;
        return result;
    }

	public void setDigestMethod(short value)
	{
		FDigestMethod = value;
	}
	
	/**
	 * Returns a new event object filled by fpcDeepCopy from the stored one, not the stored field
	 * itself.
	 */
	public TSBSAMLCertValidatorPreparedEvent getOnValidatorPrepared()
    {
        TSBSAMLCertValidatorPreparedEvent result = new TSBSAMLCertValidatorPreparedEvent();
        FOnValidatorPrepared.fpcDeepCopy(result);
        return result;
    }
	
	/**
	 * Fills the existing field from value rather than storing value, so a null value throws
	 * NullPointerException.
	 */
	public void setOnValidatorPrepared(TSBSAMLCertValidatorPreparedEvent value)
	{
		value.fpcDeepCopy(FOnValidatorPrepared);
	}
	
	/**
	 * Same copy-out and copy-in pattern as the validator event, here for the signer hook used by
	 * protect.
	 */
	public TSBSAMLXMLSignerPreparedEvent getOnSignerPrepared()
	{
		TSBSAMLXMLSignerPreparedEvent result = new TSBSAMLXMLSignerPreparedEvent();
		FOnXMLSignerPrepared.fpcDeepCopy(result);
		return result;
	}
    
	public void setOnSignerPrepared(TSBSAMLXMLSignerPreparedEvent value)
	{
		value.fpcDeepCopy(FOnXMLSignerPrepared);
	}
    
	/**
	 * Same pattern for the verifier hook used by unprotect.
	 */
	public TSBSAMLXMLVerifierPreparedEvent getOnVerifierPrepared()
    {
        TSBSAMLXMLVerifierPreparedEvent result = new TSBSAMLXMLVerifierPreparedEvent();
        FOnXMLVerifierPrepared.fpcDeepCopy(result);
        return result;
    }
	
	public void setOnVerifierPrepared(TSBSAMLXMLVerifierPreparedEvent value)
	{
		value.fpcDeepCopy(FOnXMLVerifierPrepared);
	}
	
}
