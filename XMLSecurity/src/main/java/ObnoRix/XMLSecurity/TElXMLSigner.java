/*
 * Builds XML digital signatures over a DOM document and writes them out as detached, enveloped or
 * enveloping signatures. internalGenerateSignature first fills the shared FSignature model with
 * algorithm identifiers, references, key info and XAdES Ids, and checks the key.
 * internalSaveSignature then places that model in the DOM and refreshes reference digests. save
 * canonicalizes SignedInfo into FSignedInfo, calculateSignatureValue dispatches to the HMAC, DSA,
 * GOST, ECDSA or RSA signer, and replaceSignatureValue and internalTimestamp finish the element.
 * The async pair splits this flow: initiateAsyncSign saves a signature with an empty value and
 * emits a hash request, and completeAsyncSign later fills that empty SignatureValue in a document;
 * a remote-sign handler, when set, receives the digest in place of local key operations.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCBaseMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElGOST2001KeyMaterial;
import ObnoRix.Base.TElGOST2001PublicKeyCrypto;
import ObnoRix.Base.TElGOST94KeyMaterial;
import ObnoRix.Base.TElGOST94PublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRemoteSigningParams;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBPublicKeyCryptoEncoding;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBString;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElXMLSigner extends TElXMLSigProcessor 
{
	
	/**
	 * XAdES helper that this class does not own: Destroy drops the reference without freeing it.
	 * When set, generation copies its qualifying properties into the signature, and saving asks it
	 * to timestamp data objects.
	 */
	protected TElXAdESSigner FXAdESProcessor;
	/**
	 * Placement mode read by internalSaveSignature. saveDetached sets 1, saveEnveloping sets 2,
	 * and saveEnveloped and the constructor set 4. Modes 2 and 4 require a target node.
	 */
	protected short          FSignatureType;
	/**
	 * When true and key data exists, the key data is written into KeyInfo, both at generation and
	 * when an async signature is completed.
	 */
	protected boolean        FIncludeKey;
	
	/**
	 * Formatting handlers; createFormatter builds a formatter only if at least one of the two has
	 * code assigned.
	 */
	protected TSBXMLFormatElementEvent FOnFormatElement;
	protected TSBXMLFormatTextEvent    FOnFormatText;
	/**
	 * Remote-sign handler. When its method code is set, the sign methods pass it the digest
	 * instead of using local key material, and the key-type checks in calculateSignatureValue
	 * accept missing key material.
	 */
	protected TSBXMLRemoteSignEvent    FOnRemoteSign;
	
	/**
	 * Created lazily by getRemoteSigningParams and freed in Destroy. It supplies the Q or field
	 * bit size when a remote DSA or ECDSA signature must be reformatted without local key
	 * material.
	 */
	protected TElRemoteSigningParams  FRemoteSigningParams; 
	/**
	 * Id given to the Object element that wraps the signed node in enveloping mode.
	 */
	protected String                  FEnvelopingObjectID;
	
	/**
	 * Computes the SignatureValue bytes over buf, which save passes as the UTF-8 canonical
	 * SignedInfo, and stores them in the signature model. HMAC is chosen by FSignatureMethodType
	 * alone; otherwise FSignatureMethod picks the family. For example, 14 falls in the 13..18
	 * ECDSA range, and 21 falls through to RSA. Each branch checks that the key material matches
	 * the family before casting it.
	 */
	protected final void calculateSignatureValue(byte[] buf) {
		byte[] signature = new byte[0];
		if (FSignatureMethodType == 1) // HMAC
		{
			if (!(getKeyData() instanceof TElXMLKeyInfoHMACData))
				throw new EElXMLSecurityError(725771, "HMAC key data expected.");
			signature = calculateHMAC(buf, ((TElXMLKeyInfoHMACData) getKeyData()).getKey(), 
			    FMACMethod);
			getSignature().getSignatureValue().setValue(signature);
		}
		else if (FSignatureMethod == 0 || FSignatureMethod == 12) // DSA-SHA1, DSA-SHA256
		{
			// Without a remote handler the key material must be DSA; null fails too, because
			// instanceof is false for null. With a handler, null key material is allowed, but any
			// key material that is present must still be DSA.
			if (FOnRemoteSign.method.code == null && 
			   !(FKeyMaterial instanceof TElDSAKeyMaterial) ||
			   FOnRemoteSign.method.code != null && FKeyMaterial != null && 
			   !(FKeyMaterial instanceof TElDSAKeyMaterial))
				throw new EElXMLSecurityError(725772, "DSA key data expected.");
			signature = signDSA(buf, (TElDSAKeyMaterial) FKeyMaterial, FSignatureMethod);
			getSignature().getSignatureValue().setValue(signature);
		} 
		else if (FSignatureMethod == 8 || FSignatureMethod == 9) // GOST R 34.10-94, GOST R 34.10-2001
		{
			// With a remote handler the GOST key material may be null; without one it must be the
			// 94 or 2001 type matching method 8 or 9.
			if (FOnRemoteSign.method.code != null)
			{
				if (FSignatureMethod == 8 && 
				    FKeyMaterial != null && !((Object) FKeyMaterial instanceof TElGOST94KeyMaterial))
					throw new EElXMLSecurityError(725775, "GOST R 34.10-94 key data expected.");
				if (FSignatureMethod == 9 && 
					FKeyMaterial != null && !(FKeyMaterial instanceof TElGOST2001KeyMaterial))
					throw new EElXMLSecurityError(725776, "GOST R 34.10-2001 key data expected.");
			}
			else
			{
				if (FSignatureMethod == 8 && 
				    !((Object) FKeyMaterial instanceof TElGOST94KeyMaterial))
					throw new EElXMLSecurityError(725775, "GOST R 34.10-94 key data expected.");
				if (FSignatureMethod == 9 && 
					!(FKeyMaterial instanceof TElGOST2001KeyMaterial))
					throw new EElXMLSecurityError(725776, "GOST R 34.10-2001 key data expected.");
			}
			signature = signGOST(buf, FKeyMaterial, FSignatureMethod, FSignatureMethodParameters);
			getSignature().getSignatureValue().setValue(signature);
		}
		else if (FSignatureMethod == 7 || (FSignatureMethod >= 13 && FSignatureMethod <= 18)) // ECDSA
		{
			// Same rule as the DSA branch, applied to elliptic curve key material.
			if (FOnRemoteSign.method.code == null && 
				!(FKeyMaterial instanceof TElECKeyMaterial) ||
				FOnRemoteSign.method.code != null && FKeyMaterial != null && 
				!(FKeyMaterial instanceof TElECKeyMaterial))
				throw new EElXMLSecurityError(725774, "ECDSA key data expected");
			signature = signECDSA(buf, (TElECKeyMaterial) FKeyMaterial, FSignatureMethod);
			getSignature().getSignatureValue().setValue(signature);
		}
		else // all remaining methods are RSA based
		{
			// Any method not matched above is treated as RSA here; signRSA itself rejects codes
			// outside its supported ranges.
			if (FOnRemoteSign.method.code == null && 
			   !(FKeyMaterial instanceof TElRSAKeyMaterial) ||
			   FOnRemoteSign.method.code != null && FKeyMaterial != null && 
			   !(FKeyMaterial instanceof TElRSAKeyMaterial))
				throw new EElXMLSecurityError(725773, "RSA key data expected.");
			signature = signRSA(buf, (TElRSAKeyMaterial) FKeyMaterial, FSignatureMethod);
			getSignature().getSignatureValue().setValue(signature);
		}
	}
	
	/**
	 * Stricter pre-flight check, used only on the local signing path of internalGenerateSignature.
	 * Unlike calculateSignatureValue, it requires key material to be present for every asymmetric
	 * family, and it also validates the method code range. It returns nothing and throws on the
	 * first rule that fails.
	 */
	protected final void canSign() {
		if (FSignatureMethodType == 1) // HMAC
		{
			if (!(getKeyData() instanceof TElXMLKeyInfoHMACData))
				throw new EElXMLSecurityError(725771, "HMAC key data expected.");
			// HMAC codes 0 to 6 are exactly the ones internalGenerateSignature can map to an
			// algorithm identifier.
			if (!(FMACMethod >= 0 && FMACMethod <= 6))
				throw new EElXMLSecurityError(725778, "HMAC method not supported.");
		} 
		else if (FSignatureMethod == 0 || FSignatureMethod == 12) // DSA-SHA1, DSA-SHA256
		{
			if (FKeyMaterial == null || !(FKeyMaterial instanceof TElDSAKeyMaterial))
				throw new EElXMLSecurityError(725772, "DSA key data expected.");
		} 
		else if (FSignatureMethod == 8) // GOST R 34.10-94
		{
			if (FKeyMaterial == null || !((Object) FKeyMaterial instanceof TElGOST94KeyMaterial))
				throw new EElXMLSecurityError(725775, "GOST R 34.10-94 key data expected.");
		} 
		else if (FSignatureMethod == 9) // GOST R 34.10-2001
		{
			if (FKeyMaterial == null || !(FKeyMaterial instanceof TElGOST2001KeyMaterial))
				throw new EElXMLSecurityError(725776, "GOST R 34.10-2001 key data expected.");
		} 
		else if (FSignatureMethod == 7 || (FSignatureMethod >= 13 && FSignatureMethod <= 18)) // ECDSA
		{
			if (FKeyMaterial == null || !(FKeyMaterial instanceof TElECKeyMaterial))
				throw new EElXMLSecurityError(725774, "ECDSA key data expected");
		} 
		else // RSA
		{
			if (FKeyMaterial == null || !(FKeyMaterial instanceof TElRSAKeyMaterial))
				throw new EElXMLSecurityError(725773, "RSA key data expected.");
			// A signer certificate whose public key algorithm reads 11 narrows RSA to codes
			// 19..27. Any other certificate, or none, allows 1..6, 10, 11 and 19..27. Code 3, for
			// example, passes with an ordinary certificate but fails with an algorithm-11 one.
			if (FSignerCertificate != null && 
				FSignerCertificate.getPublicKeyAlgorithm() == 11)
			{
				// RSA-PSS certificates allow only the PSS and MGF1 methods
				if (!(FSignatureMethod >= 19 && FSignatureMethod <= 27))
					throw new EElXMLSecurityError(725779,
					"Signature method not supported for this type of the certificate.");
			} else
			if (!((FSignatureMethod >= 1 && FSignatureMethod <= 6) ||
				  FSignatureMethod == 10 ||
				  FSignatureMethod == 11 ||
				  (FSignatureMethod >= 19 && FSignatureMethod <= 27)
			))
				throw new EElXMLSecurityError(725779,
				"Signature method not supported for this type of the certificate.");
		} 
	}
	
	/**
	 * Drops the generated signature model and empties the cached canonical SignedInfo bytes, so
	 * the next generation starts from nothing. The fields are reassigned from one-element holders
	 * because freeAndNil and setLength work through them.
	 */
	protected final void clear() {
		Object[] sigRef = {FSignature};
		SBUtils.freeAndNil(sigRef);
		FSignature = (TElXMLSignature) sigRef[0];
		byte[][] signedInfoRef = {FSignedInfo};
		SBUtils.setLength(signedInfoRef, 0);
		FSignedInfo = signedInfoRef[0];
	}
	
	/**
	 * Returns null when neither formatting handler is set, which makes callers fall back to plain
	 * saveToXML. Otherwise it returns a formatter carrying both handlers. Callers own the result
	 * and free it in their finally blocks.
	 */
	protected final TElXMLCustomFormatter createFormatter() {
		TElXMLCustomFormatter result;
		if (FOnFormatText.method.code == null && FOnFormatElement.method.code == null)
			result = null;
		else
		{
			result = new TElXMLFormatter();
			((TElXMLFormatter) result).setOnFormatElement(FOnFormatElement);
			((TElXMLFormatter) result).setOnFormatText(FOnFormatText);
		}
		return result;
	}
	
	/**
	 * Prepares the in-memory signature for saving; it does not compute a signature value.
	 * asyncMode selects the path used by generateSignatureAsync, where no local key is needed but
	 * only some methods are allowed.
	 */
	protected final void internalGenerateSignature(boolean asyncMode) {
		TElXMLSignedInfo vSignedInfo;
		TElXMLReference vReference = null;
		int vTimeStampIndex = 0;
		String vUsedID = "";
		
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltXML))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. " +
				"Please check if you have a license for the components that you are trying to use.");
		if (SBUtils.getVersion() != 0 || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(),SBUtils.getCompanyName()) != 0))
			SBXMLSec.tickCounter();
		// Frees any previous model first, so every call rebuilds the signature from the current
		// settings.
		clear();
		// async signing is only possible for asymmetric methods other than DSA and GOST
		if (asyncMode && (FSignatureMethodType != 0 || 
			FSignatureMethod == 8 || 
			FSignatureMethod == 9 || 
			FSignatureMethod == 0 || 
			FSignatureMethod == 12))
			throw new EElXMLSecurityError(725783, "Async mode is not supported for this signature method type.");
		// Synchronous generation needs either a remote handler or key data. Async mode needs
		// neither at this point, because the value is produced elsewhere.
		if (!asyncMode && FOnRemoteSign.method.code == null && FKeyData == null)
			throw new EElXMLSecurityError(725770, "No key data available.");
		getSignature().getSignedInfo().setCanonicalizationMethod(
		    SBXMLUtils.canonicalizationMethodToURI(FCanonicalizationMethod));
		getSignature().getSignedInfo().setInclusiveNamespacesPrefixList(FInclNSPrefixList);
		getSignature().setSignatureCompliance(FSignatureCompliance);
		// With compliance value 1 the signature elements get an empty namespace prefix.
		if (FSignatureCompliance == 1)
			getSignature().setSignaturePrefix("");
		try
		{
			// Maps the MAC or signature method code to its algorithm identifier URI. A code with
			// no mapping raises an error before any key work, so a new method needs a case here as
			// well as in the sign dispatch.
			if (FSignatureMethodType == 1) // HMAC
			{
				switch (FMACMethod)
				{
				case 0 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#hmac-md5";
					break;
				case 1 :
					vUsedID = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
					break;
				case 2 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha224";
					break;
				case 3 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";
					break;
				case 4 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384";
					break;
				case 5 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512";
					break;
				case 6 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160";
					break;
				default             : throw new EElXMLSecurityError(725778, "HMAC method not supported.");
				}
				getSignature().getSignedInfo().getSignatureMethod().setAlgorithm(vUsedID);
				// The output length table is indexed by the MAC code masked to one byte; the
				// switch above has already limited the code to 0..6.
				getSignature().getSignedInfo().getSignatureMethod().setHMACOutputLength(SBXMLSig.HMACOutputLengthes[FMACMethod & 255]);
			}
			else
			{
				switch (FSignatureMethod)
				{
				case 0 :
					vUsedID = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
					break;
				case 1 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#rsa-md5";
					break;
				case 2 :
					vUsedID = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
					break;
				case 3 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
					break;
				case 4 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
					break;
				case 5 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
					break;
				case 6 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160";
					break;
				case 7 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";
					break;
				case 8 :
					vUsedID = SBXMLDefs.xmlSignatureAlgorithmGOSTR341094_GOSTR3411.getDefaultVersion();
					break;
				case 9 :
					vUsedID = SBXMLDefs.xmlSignatureAlgorithmGOSTR34102001_GOSTR3411.getDefaultVersion();
					break;
				case 10 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224";
					break;
				case 11 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#rsa-whirlpool";
					break;
				case 12 :
					vUsedID = "http://www.w3.org/2009/xmldsig11#dsa-sha256";
					break;
				case 13 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224";
					break;
				case 14 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
					break;
				case 15 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384";
					break;
				case 16 :
					vUsedID = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512";
					break;
				case 17 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160";
					break;
				case 18 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#ecdsa-whirlpool";
					break;
				case 19 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#rsa-pss";
					break;
				case 20 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#md5-rsa-MGF1";
					break;
				case 21 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1";
					break;
				case 22 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1";
					break;
				case 23 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";
					break;
				case 24 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1";
					break;
				case 25 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1";
					break;
				case 26 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1";
					break;
				case 27 :
					vUsedID = "http://www.w3.org/2007/05/xmldsig-more#whirlpool-rsa-MGF1";
					break;
				default :
					throw new EElXMLSecurityError(725779, "Signature method not supported.");
				}
				getSignature().getSignedInfo().getSignatureMethod().setAlgorithm(vUsedID);
			}
			// A clone of the parameters is stored, so later changes to the signer's parameter
			// object do not reach this model.
			if (FSignatureMethodParameters != null)
				getSignature().getSignedInfo().getSignatureMethod().setParameters(FSignatureMethodParameters.clone_2());
			vSignedInfo = getSignature().getSignedInfo();
			// SignedInfo is handed FReferences; internalSaveSignature and updateReferencesDigest
			// later update digests through that same list.
			vSignedInfo.setReferences(FReferences);
			// The qualifying properties and their references come from the XAdES processor. A
			// signed-properties reference is then added to SignedInfo and, if one was created,
			// given the processor's digest method.
			if (FXAdESProcessor != null)
			{
				getSignature().setQualifyingProperties(FXAdESProcessor.getQualifyingProperties());
				getSignature().setQualifyingPropertiesReferences(FXAdESProcessor.getQualifyingPropertiesReferences());
				getSignature().setSignaturePropertiesReference(true, FCryptoProviderManager, null);
				if (getSignature().getSignedInfo().getSigPropRef() != null)
					getSignature().getSignedInfo().getSigPropRef().setDigestMethod(FXAdESProcessor.getSignedPropertiesReferenceDigestMethod());
			}
			// Key material is refreshed from the key data in both modes. The remote or async path
			// passes the remote parameters and skips canSign, since no local key may exist. The
			// local path runs canSign afterwards, so it checks the freshly updated key material.
			if (asyncMode || (FOnRemoteSign.method.code != null))
			{
				if (FSignatureMethodType == 0)
					updateKeyMaterial(false, FRemoteSigningParams);
			}
			else
			{
				if (FSignatureMethodType == 0)
					updateKeyMaterial(true, null);
				canSign();
			}
			if (FIncludeKey && getKeyData() != null)
				getSignature().getKeyInfo().setKeyData(getKeyData());
			getSignature().getKeyInfo().setKeyName(FKeyName);
			// For XAdES versions 1 and 2, SignedInfo, each reference and the signed-properties
			// reference get an Id only when theirs is null or empty. The Id is a prefix plus a
			// random number, for example "Ref-" followed by digits; existing Ids are kept.
			if (FSignature.FQualifyingProperties != null
				&& (((TElXMLAdESElement) FSignature.FQualifyingProperties).getXAdESVersion() == 1 
				 || ((TElXMLAdESElement) FSignature.FQualifyingProperties).getXAdESVersion() == 2)
				)
			{
				String id = FSignature.getSignedInfo().getID();
				if (id == null? true : id.length()==0)
					FSignature.getSignedInfo().setID("SignedInfo-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
				if (FReferences != null)
					for( vTimeStampIndex = 0; vTimeStampIndex <= (FReferences.getCount()-1); vTimeStampIndex++ )
					{
						vReference = FReferences.getReference(vTimeStampIndex);
						String refId = vReference.getID();
						if (refId == null? true : refId.length() == 0)
							vReference.setID("Ref-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
					}
				if (!FSignature.getQualifyingProperties().getSignedProperties().isEmpty())
				{
					String sigPropId = FSignature.getSignedInfo().FSigPropRef.getID();
					if (sigPropId==null? true : sigPropId.length()==0)
						FSignature.getSignedInfo().FSigPropRef.setID("Ref-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
				}
			}
			// Both checks below test version 1 only, so version 2 properties keep whatever Ids
			// these two elements already have.
			if (FSignature.FQualifyingProperties != null)
				if (!FSignature.getQualifyingProperties().getSignedProperties().isEmpty())
				{
					if (((TElXMLAdESElement) FSignature.FQualifyingProperties).getXAdESVersion() == 1)
					{
						if (!FSignature.FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().isEmpty())
						{
							String id2 = FSignature.FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().getID();
							if (id2==null? true : id2.length()==0)
								FSignature.FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().
									setID("SignedSignatureProperties-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
						}
					}
					if (((TElXMLAdESElement) FSignature.FQualifyingProperties).getXAdESVersion() == 1)
					{
						if (!FSignature.FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().isEmpty())
						{
							String id3 = FSignature.FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getID();
							if (id3==null? true : id3.length()==0)
								FSignature.FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().
									setID("SignedDataObjectProperties-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
						}
					}
				}
			// When a timestamp client is configured, the SignatureValue element gets an Id if it
			// has none.
			if (FXAdESProcessor != null && FXAdESProcessor.getTSPClient() != null)
			{
				String id4 = FSignature.getSignatureValue().getID();
				if (id4==null? true : id4.length()==0)
					FSignature.getSignatureValue().setID("SignatureValue-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
			}
		}
		finally
		{
			// The algorithm string is released even when a switch default has thrown.
			String[] usedIDRef = {vUsedID};
			SBUtils.releaseString(usedIDRef);
			vUsedID = usedIDRef[0];
		}
	}
	
	/**
	 * Places the signature model into the DOM according to FSignatureType, then brings reference
	 * digests and the signed-properties digest up to date inside the written SignedInfo. node is
	 * both input and output: it holds the target node or nothing, and when a new root or wrapper
	 * is produced, the Signature element is copied back into it. No SignatureValue is computed
	 * here; callers canonicalize SignedInfo afterwards.
	 */
	protected final void internalSaveSignature(TSBObject node, TElXMLCustomFormatter formatter) {
		TElXMLDOMDocument Doc = null;
		TElXMLDOMElement SignedInfo = null;
		TElXMLDOMElement Reference = null;
		TElXMLDOMElement sgnNode = null;
		TElXMLObject enveloping = null;
		int idx = 0, i = 0;
		String id = "";
		byte[] prevHashData = new byte[0];
		TElXMLReference vReference = null;
		try
		{
			// A missing holder or an empty value gets a fresh document. A node inside a document
			// uses its owner document, so the new elements belong to the same tree.
			if (!TSBObject.not_equal(node,null) || node.value == null)
				Doc = new TElXMLDOMDocument();
			else
			{
				if (!(node.value instanceof TElXMLDOMDocument))
					Doc = ((TElXMLDOMNode) node.value).getOwnerDocument();
				else
					Doc = (TElXMLDOMDocument) node.value;
			}
			// With no target node, types 2 and 4 fail. Every other type makes the Signature the
			// document root and returns it through node.
			if (node.value == null)
			{
				if (getSignatureType() == 2 
						|| getSignatureType() == 4)
					throw new EElXMLSecurityError(725006, "No XML element available.");
				else
				{
					if (formatter == null)
						sgnNode = getSignature().saveToXML(Doc);
					else
						sgnNode = formatter.appendElement(null, getSignature(), Doc);
					Doc.appendChild(sgnNode);
					TSBObject.assign(sgnNode).fpcDeepCopy(node);
				}
			} else
			if (getSignatureType() == 2) // enveloping
			{
				// Enveloping: the target is wrapped in an Object element carrying
				// FEnvelopingObjectID. A node that already has a parent is cloned for the wrapper,
				// and the original is then replaced in its parent by the new Signature element.
				if (node.value instanceof TElXMLDOMDocument)
					throw new EElXMLSecurityError(725009, "Invalid XML element.");
				enveloping = new TElXMLObject();
				enveloping.setID(FEnvelopingObjectID);
				if (((TElXMLDOMNode)node.value).getParentNode() == null)
					enveloping.getDataList().add((TElXMLDOMNode) node.value);
				else
					enveloping.getDataList().add(((TElXMLDOMNode)node.value).cloneNode(true));
				idx = getSignature().getObjects().add(enveloping);
				if (formatter == null)
					sgnNode = getSignature().saveToXML(Doc);
				else
					sgnNode = formatter.appendElement(null, getSignature(), Doc);
				if (((TElXMLDOMNode)node.value).getParentNode() != null)
					((TElXMLDOMNode)node.value).getParentNode().replaceChild(sgnNode, (TElXMLDOMNode)node.value);
				TSBObject.assign(sgnNode).fpcDeepCopy(node);
				// The temporary Object is removed from the model after serialization, so repeated
				// saves do not pile up wrappers. The written DOM keeps it.
				getSignature().getObjects().delete(idx);
			} else
			{
				// All other types with a target append the Signature as the last child of that
				// target.
				if (formatter == null)
					sgnNode = getSignature().saveToXML(Doc);
				else
					sgnNode = formatter.appendElement(null, getSignature(), Doc);
				// Example: if the target's last child is a newline-only text node, the Signature
				// is inserted before that text node rather than after it.
				if (((TElXMLDOMNode)node.value).getLastChild() != null &&
					((TElXMLDOMNode)node.value).getLastChild().getNodeType() == 3)
				{
					// keep a trailing whitespace-only text node after the signature
					String trailing = SBStrUtils.stringTrim(((TElXMLDOMNode)node.value).getLastChild().getNodeValue());
					if (trailing == null || trailing.length() == 0)
						((TElXMLDOMNode)node.value).insertBefore(sgnNode, ((TElXMLDOMNode)node.value).getLastChild());
					else
						((TElXMLDOMNode)node.value).appendChild(sgnNode);
				}
				else
					((TElXMLDOMNode)node.value).appendChild(sgnNode);
			}
			
			// SignedInfo is looked up in the element just written. If it is absent, serialization
			// did not produce the expected structure.
			SignedInfo = SBXMLSec.findChildElementSig(sgnNode, "SignedInfo");
			if (SignedInfo == null)
				throw new EElXMLSecurityError(724993, "Internal error");
			// Recomputes digests for references whose digest is still empty, or whose local URI
			// points to an element inside the new Signature, such as content that exists only now.
			// Such a reference is bound to the found element and re-digested. Its XML in
			// SignedInfo is then replaced with a fresh serialization.
			if (FReferences != null)
			{
				for(i = 0 ; i<= FReferences.getCount()-1; i++ )
				{
					vReference = FReferences.getReference(i);
					String[] idRef = {""};
					// Only same-document URIs yield an id. Any other URI leaves Reference null,
					// and that reference is re-digested only when its digest is empty.
					boolean extracted = SBXMLUtils.extractIdFromLocalURI(vReference.getURI(), idRef);
					id = idRef[0];
					if (extracted)
					{
						if (id != null && id.length() > 0)
							Reference = SBXMLUtils.findElementById(sgnNode, id);
						else
							Reference = null;
					} else
						Reference = null;
					byte[] digestValue = vReference.getDigestValue();
					if ((digestValue == null ? 0 : digestValue.length) == 0 || Reference != null)
					{
						if (Reference != null)
							vReference.setURINode(Reference);
						vReference.updateDigestValue(FCryptoProviderManager, null);
						Reference = vReference.getXMLElement();
						if (formatter == null)
							SignedInfo.replaceChild(vReference.saveToXML(Doc), Reference);
						else
						{
							// The formatter is given the ancestors Signature and SignedInfo as
							// context for the replacement reference element, and it is cleared
							// afterwards.
							formatter.push(sgnNode);
							formatter.push(SignedInfo);
							SignedInfo.replaceChild(formatter.appendElement(null, vReference, Doc), Reference);
							formatter.clear();
						}
					}
				}
			}
			// XAdES data-object timestamps are taken once the qualifying properties are in the
			// DOM. The context pushed first is Signature, the parent of QualifyingProperties,
			// QualifyingProperties, and the unsigned property containers when present. A non-zero
			// result code aborts the save.
			if (FXAdESProcessor != null)
			{
				if (FSignature.getQualifyingProperties() != null && FSignature.getQualifyingProperties().getXMLElement() != null)
				{
					if (formatter != null)
					{
						formatter.push(FSignature.getXMLElement());
						formatter.push((TElXMLDOMElement) FSignature.getQualifyingProperties().getXMLElement().getParentNode());
						formatter.push(FSignature.getQualifyingProperties().getXMLElement());
						if (FSignature.getQualifyingProperties().getUnsignedProperties().getXMLElement() != null)
							formatter.push(FSignature.getQualifyingProperties().getUnsignedProperties().getXMLElement());
						if (FSignature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getXMLElement() != null)
							formatter.push(FSignature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getXMLElement());
					}
					idx = FXAdESProcessor.timestampDataObjects(FReferences, formatter);
					if (idx != 0)
						throw new EElXMLSecurityError(725784, 
						    idx, "Timestamp failed (%d).", idx);
					if (formatter != null)
						formatter.clear();
				}
			}
			if (FSignature.FQualifyingProperties != null && !FSignature.getQualifyingProperties().getSignedProperties().isEmpty())
			{
				// the SignedProperties digest may have changed, so refresh its DigestValue in SignedInfo
				prevHashData = FSignature.getSignedInfo().FSigPropRef.getDigestValue();
				FSignature.getSignedInfo().FSigPropRef.updateDigestValue(FCryptoProviderManager, null);
				// Only when the new digest differs are the DigestValue element's children removed
				// and replaced with the Base64 text. An unchanged digest leaves the DOM untouched.
				if (!SBUtils.compareMem(prevHashData, FSignature.getSignedInfo().FSigPropRef.getDigestValue()))
				{
					Reference = FSignature.getSignedInfo().FSigPropRefDigestElement;
					while (Reference.getLastChild() != null )
						Reference.removeChild(Reference.getLastChild());
					id = SBXMLUtils.convertToBase64String(FSignature.getSignedInfo().FSigPropRef.getDigestValue());
					if (formatter == null)
						SBXMLUtils.addTextToXMLElement(id, Reference);
					else
					{
						// Context for the formatter here starts with a null entry, followed by
						// Signature, SignedInfo, the reference element and the DigestValue element
						// itself.
						formatter.push(null);
						formatter.push(sgnNode);
						formatter.push(SignedInfo);
						formatter.push((TElXMLDOMElement) Reference.getParentNode());
						formatter.push(Reference);
						formatter.appendText(Reference, id, (short) 1);
						formatter.clear();
					}
				}
			}
		}
		finally
		{
			// Temporary digest and id strings are released whether or not saving failed.
			byte[][] prevHashDataRef = {prevHashData};
			SBUtils.releaseArray(prevHashDataRef);
			prevHashData = prevHashDataRef[0];
			String[] idRef = {id};
			SBUtils.releaseString(idRef);
			id = idRef[0];
		}
	}
	
	/**
	 * Adds XAdES unsigned properties, such as timestamps, once the SignatureValue exists. save
	 * calls it last, and completeAsyncSign calls it after filling in the value. With no XAdES
	 * processor, or no written QualifyingProperties, it does nothing beyond the initial check.
	 */
	protected final void internalTimestamp(TElXMLCustomFormatter formatter) {
		int idx;
		// A signature not yet written to XML is reported as a timestamp failure with code 0.
		if (FSignature == null || FSignature.getXMLElement() == null)
			throw new EElXMLSecurityError(725784, "Timestamp failed (%d).", 0);
		if (FXAdESProcessor != null &&
		  FSignature.getQualifyingProperties() != null && FSignature.getQualifyingProperties().getXMLElement() != null)
		{
			if (formatter != null)
			{
				formatter.push(FSignature.getXMLElement());
				formatter.push((TElXMLDOMElement) FSignature.getQualifyingProperties().getXMLElement().getParentNode());
				formatter.push(FSignature.getQualifyingProperties().getXMLElement());
				if (FSignature.getQualifyingProperties().getUnsignedProperties().getXMLElement() != null)
					formatter.push(FSignature.getQualifyingProperties().getUnsignedProperties().getXMLElement());
				if (FSignature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getXMLElement() != null)
					formatter.push(FSignature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getXMLElement());
			}
			// A copy of the signed-properties reference is appended to FReferences only while
			// addUnsignedObjects runs. The finally block removes the last entry, so the caller's
			// list is restored even if the call throws.
			if (FSignature.getSignedInfo().FSigPropRef != null)
				FReferences.add(FSignature.getSignedInfo().FSigPropRef.clone_2());
			try
			{
				idx = FXAdESProcessor.addUnsignedObjects(getSignature().getSignedInfo().getXMLElement(), 
			         	getSignature().getSignatureValue().getXMLElement(), getSignature().getKeyInfo(), FReferences, 
				     	getSignature().getObjects(), formatter);
			}
			finally
			{
				if (FSignature.getSignedInfo().FSigPropRef != null)
					FReferences.delete(FReferences.getCount() - 1);
			}
			// A non-zero code from the processor is reported in the message; code 3, for example,
			// gives "Timestamp failed (3)".
			if (idx != 0)
				throw new EElXMLSecurityError(725784, 
				    idx, "Timestamp failed (%d).", idx);
			if (formatter != null)
				formatter.clear();
		}
	}
	
	/**
	 * Swaps the DOM SignatureValue element for a fresh serialization of the model's
	 * SignatureValue, which by now holds the computed bytes. It requires internalSaveSignature to
	 * have written the element first; otherwise it reports an internal error.
	 */
	protected final void replaceSignatureValue(TElXMLCustomFormatter formatter) {
		TElXMLDOMElement sigVal = null;
		sigVal = ( (TElXMLCustomElement)FSignature.getSignatureValue() ).getXMLElement();
		if (sigVal != null)
		{
			if (formatter == null)
				((TElXMLDOMNode)( (TElXMLCustomElement)FSignature ).getXMLElement()).replaceChild(( (TElXMLCustomElement)
				    FSignature.getSignatureValue() ).saveToXML(sigVal.getOwnerDocument()), sigVal);
			else
			{
				formatter.push(null);
				formatter.push( ( (TElXMLCustomElement)FSignature ).getXMLElement());
				((TElXMLDOMNode)( (TElXMLCustomElement)FSignature ).getXMLElement()).replaceChild(
				    FSignature.getSignatureValue().saveToXML(sigVal.getOwnerDocument(), formatter), sigVal);
				formatter.clear();
			}
		}
		else
			throw new EElXMLSecurityError(724993, "Internal error");
	}
	
	/**
	 * Produces the DSA value. The digest of buf is signed locally or by the remote handler. The
	 * resulting encoded signature is then split into R and S, which are written back as two
	 * fixed-width halves. Method 0 pairs with hash method 1 and method 12 with hash method 3; any
	 * other method throws.
	 */
	protected final byte[] signDSA(byte[] buf, TElDSAKeyMaterial FKeyMaterial, short sm) {
		byte[] result = new byte[0];
		byte[] hash = new byte[0];
		byte[] RVal = new byte[0];
		byte[] SVal = new byte[0];
		TElDSAPublicKeyCrypto obj = null;
		int sigLen = 0, RLen = 0, sLen = 0, offset = 0, hashAlg = 0;
		short HashMethod = 0;
		byte[][] arrRef = new byte[1][];
		
		switch (sm)
		{
		case 12 : // DSA-SHA256
			hashAlg = 28932;
			HashMethod = 3;
			break;
		case 0 : // DSA-SHA1
			hashAlg = 28929;
			HashMethod = 1;
			break;
		default:
			throw new EElXMLSecurityError(725779, "Signature method not supported for this type of the certificate.");
		}
		hash = SBXMLSec.calculateDigest(buf, HashMethod, FCryptoProviderManager, null);
		try
		{
			// Local path: a DSA crypto object is built for this call only and freed in the inner
			// finally block.
			if (FOnRemoteSign.method.code == null)
			{
				obj = new TElDSAPublicKeyCrypto(4, FCryptoProviderManager, null);
				try
				{
					obj.setKeyMaterial(FKeyMaterial);
					obj.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					obj.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					obj.setInputIsHash(true);
					obj.setHashAlgorithm(hashAlg);
					// the first call only reports the required signature size
					sigLen = 0;
					sigLen = obj.signDetached(hash, 0, hash != null ? hash.length : 0, result, 0, sigLen);
					arrRef[0] = result;
					SBUtils.setLength(arrRef, sigLen);
					result = arrRef[0];
					// The second call writes into the sized buffer and may return fewer bytes, so
					// the array is trimmed again.
					sigLen = obj.signDetached(hash, 0, hash != null ? hash.length : 0, result, 0, sigLen);
					arrRef[0] = result;
					SBUtils.setLength(arrRef, sigLen);
					result = arrRef[0];
				}
				finally
				{
					Object[] objRef = {obj};
					SBUtils.freeAndNil(objRef);
					obj = (TElDSAPublicKeyCrypto) objRef[0];
				}
			}
			else
			{
				// Remote path: the handler receives the digest, not buf, and its return value goes
				// through the same R and S reformatting.
				result = FOnRemoteSign.invoke(this, hash);
				sigLen = result != null ? result.length : 0;
			}
			RLen = 0;
			sLen = 0;
			byte[][] RValref = {RVal};
			int[] RLenref = {RLen};
			byte[][] SValref = {SVal};
			int[] sLenref = {sLen};
			SBUtils.decodeDSASignature(result, RValref, RLenref, SValref, sLenref);
			RVal = RValref[0]; RLen = RLenref[0];
			SVal = SValref[0]; sLen = sLenref[0];
			arrRef[0] = RVal;
			SBUtils.setLength(arrRef, RLen);
			RVal = arrRef[0];
			arrRef[0] = SVal;
			SBUtils.setLength(arrRef, sLen);
			SVal = arrRef[0];
			byte[][] RValref1 = {RVal};
			int[] RLenref1 = {RLen};
			byte[][] SValref1 = {SVal};
			int[] sLenref1 = {sLen};
			boolean decoded = SBUtils.decodeDSASignature(result, RValref1, RLenref1, SValref1, sLenref1);
			RVal = RValref1[0]; RLen = RLenref1[0];
			SVal = SValref1[0]; sLen = sLenref1[0];
			// If the signature cannot be decoded, result is returned exactly as it was produced.
			if (decoded)
			{
				arrRef[0] = RVal;
				SBUtils.setLength(arrRef, RLen);
				RVal = arrRef[0];
				arrRef[0] = SVal;
				SBUtils.setLength(arrRef, sLen);
				SVal = arrRef[0];
				RVal = SBXMLSec.toCryptoBinary(RVal, false);
				SVal = SBXMLSec.toCryptoBinary(SVal, false);
				// The half width comes from Q: RLen = ceil(QBits / 8). For example, 160 bits give
				// 20 and 256 bits give 32, so the value is 40 or 64 bytes. Local key material is
				// preferred, then the remote parameters.
				if (FKeyMaterial != null && FKeyMaterial.getQBits() > 0)
					RLen = (FKeyMaterial.getQBits() + 7) >>> 3;
				else if (FRemoteSigningParams != null && FRemoteSigningParams.getDSAQBits() > 0)
					RLen = (FRemoteSigningParams.getDSAQBits() + 7) >>> 3;
				else
					throw new EElXMLSecurityError(724993, "Unknown Q prime size for DSA signature method. Use RemoteSigningParams.DSAQBits property.");
				// Filling a new signature: R and S, each left-padded to RLen bytes.
				system.fillchar(result, RLen << 1, (byte) 0);
				// R is right-aligned in the first half; a 19-byte R with RLen 20 starts at offset
				// 1.
				offset = RLen - (RVal == null ? 0 : RVal.length);
				if (offset < 0)
					throw new EElXMLSecurityError(724993, "Internal error: TElXMLSigner.SignDSA.1");
				SBUtils.sbMove(RVal, 0, result, offset, RVal == null ? 0 : RVal.length);
				if ((SVal == null ? 0 : SVal.length) > RLen)
					throw new EElXMLSecurityError(724993, "Internal error: TElXMLSigner.SignDSA.2");
				// offset plus R's length always equals RLen here, so S starts at 2*RLen minus its
				// length and ends exactly at 2*RLen. With RLen 20 and a 20-byte S, it starts at
				// 20.
				offset = RLen + (offset + (RVal == null ? 0 : RVal.length)) - (SVal == null ? 0 : SVal.length);
				SBUtils.sbMove(SVal, 0, result, offset, SVal == null ? 0 : SVal.length);
				arrRef[0] = result;
				// Trimming to the end of S yields exactly 2*RLen bytes.
				SBUtils.setLength(arrRef, offset + (SVal == null ? 0 : SVal.length));
				result = arrRef[0];
			}
		}
		finally
		{
			arrRef[0] = hash;
			SBUtils.releaseArray(arrRef);
			hash = arrRef[0];
			arrRef[0] = RVal;
			SBUtils.releaseArray(arrRef);
			RVal = arrRef[0];
			arrRef[0] = SVal;
			SBUtils.releaseArray(arrRef);
			SVal = arrRef[0];
		}
		return result;
	}
	
	/**
	 * Hashes buf with digest method 8 and the method's algorithm parameters. It signs with the 94
	 * crypto object for method 8 and the 2001 object for any other method. Unlike DSA and ECDSA,
	 * the produced bytes, local or remote, are returned without splitting into components.
	 */
	protected final byte[] signGOST(byte[] buf, TElPublicKeyMaterial FKeyMaterial, short SignatureMethod, TElXMLAlgorithmParameters parameters) {
		byte[] result = new byte[0];
		byte[] hash = new byte[0];
		TElPublicKeyCrypto obj = null;
		int sigLen = 0;
		byte[][] arrRef = new byte[1][];

		hash = SBXMLSec.calculateDigest(buf, (short) 8, parameters, FCryptoProviderManager, null);
		try
		{
			if (FOnRemoteSign.method.code == null)
			{
				if (SignatureMethod != 8)
					obj = new TElGOST2001PublicKeyCrypto(FCryptoProviderManager, null);
				else
					obj = new TElGOST94PublicKeyCrypto(FCryptoProviderManager, null);
				try
				{
					obj.setKeyMaterial(FKeyMaterial);
					obj.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					obj.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					obj.setInputIsHash(true);
					obj.setHashAlgorithm(28940);
					// the first call only reports the required signature size
					sigLen = 0;
					sigLen = obj.signDetached(hash, 0, hash != null ? hash.length : 0, result, 0, sigLen);
					arrRef[0] = result;
					SBUtils.setLength(arrRef, sigLen);
					result = arrRef[0];
					// The second call fills the buffer; the trim keeps only the bytes actually
					// written.
					sigLen = obj.signDetached(hash, 0, hash != null ? hash.length : 0, result, 0, sigLen);
					arrRef[0] = result;
					SBUtils.setLength(arrRef, sigLen);
					result = arrRef[0];
				}
				finally
				{
					Object[] objRef = {obj};
					SBUtils.freeAndNil(objRef);
					obj = (TElPublicKeyCrypto) objRef[0];
				}
			}
			else
				result = FOnRemoteSign.invoke(this, hash);
		}
		finally
		{
			arrRef[0] = hash;
			SBUtils.releaseArray(arrRef);
			hash = arrRef[0];
		}
		return result;
	}
	
	/**
	 * RSA signing: the digest method is derived from the signature method code, and buf is hashed.
	 * The hash is then signed as PKCS#1 or PSS by the local key, or handed to the remote handler,
	 * whose bytes are returned unchanged.
	 */
	protected final byte[] signRSA(byte[] buf, TElRSAKeyMaterial FKeyMaterial, short sm) {
		byte[] result = new byte[0];
		byte[] hash = new byte[0];
		TElRSAPublicKeyCrypto obj = null;
		short HashMethod = 0;
		int asymAlgId = 0, hashAlg = 0, sigLen = 0;
		byte[][] arrRef = new byte[1][];
		
		HashMethod = SBXMLSec.getDigestMethodFromSignatureMethod(sm);
		hashAlg = SBXMLSec.digestMethodToHashAlgorithm(HashMethod);
		// PKCS#1 methods keep the hash derived from the method. Method 19 takes its hash from the
		// key when key material is present, so hashAlg and HashMethod are replaced.
		if ((sm >= 1 && sm <= 6) || sm == 10 || sm == 11) // RSA PKCS#1
			asymAlgId = 0;
		else if (sm == 19) // RSA-PSS, hash taken from the key
		{
			asymAlgId = 11;
			if (FKeyMaterial != null)
			{
				hashAlg = FKeyMaterial.getHashAlgorithm();
				HashMethod = SBXMLSec.hashAlgorithmToDigestMethod(hashAlg);
			}
		}
		else if (sm >= 20 && sm <= 27) // RSA MGF1
			asymAlgId = 11;
		else
			throw new EElXMLSecurityError(725779, "Signature method not supported for this type of the certificate.");
		// The digest is computed after the method-19 override, so a key's own hash algorithm
		// decides both the digest and the value passed to setHashAlgorithm.
		hash = SBXMLSec.calculateDigest(buf, HashMethod, FCryptoProviderManager, null);
		try
		{
			if (FOnRemoteSign.method.code == null)
			{
				obj = new TElRSAPublicKeyCrypto(asymAlgId, FCryptoProviderManager, null);
				try
				{
					obj.setKeyMaterial(FKeyMaterial);
					obj.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					obj.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
					obj.setInputIsHash(true);
					obj.setHashAlgorithm(hashAlg);
					obj.setUseAlgorithmPrefix(true);
					// asymAlgId 11 covers both the PSS code and the MGF1 codes, and all of them
					// use the PSS crypto type.
					if (asymAlgId != 11)
						obj.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
					else
						obj.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPSS);
					// the first call only reports the required signature size
					sigLen = 0;
					sigLen = obj.signDetached(hash, 0, hash != null ? hash.length : 0, result, 0, sigLen);
					arrRef[0] = result;
					SBUtils.setLength(arrRef, sigLen);
					result = arrRef[0];
					// The second call fills the buffer; the trim keeps only the bytes actually
					// written.
					sigLen = obj.signDetached(hash, 0, hash != null ? hash.length : 0, result, 0, sigLen);
					arrRef[0] = result;
					SBUtils.setLength(arrRef, sigLen);
					result = arrRef[0];
				}
				finally
				{
					Object[] objRef = {obj};
					SBUtils.freeAndNil(objRef);
					obj = (TElRSAPublicKeyCrypto) objRef[0];
				}
			}
			else
			{
				result = FOnRemoteSign.invoke(this, hash);
			}
		}
		finally
		{
			arrRef[0] = hash;
			SBUtils.releaseArray(arrRef);
			hash = arrRef[0];
		}
		return result;
	}
	
	/**
	 * Follows the same flow as signDSA, except that the crypto object is always created. Its
	 * decodeSignature is needed to split R and S even when the remote handler produced the bytes.
	 * The hash algorithm follows the signature method code.
	 */
	protected final byte[] signECDSA(byte[] buf, TElECKeyMaterial FKeyMaterial, short sm) {
		byte[] result = new byte[0];
		byte[] hash = new byte[0];
		byte[] RVal = new byte[0];
		byte[] SVal = new byte[0];
		short HashMethod = 0;
		TElECDSAPublicKeyCrypto obj = null;
		int sigLen = 0, RLen = 0, sLen = 0, offset = 0;
		byte[][] arrRef = new byte[1][];
		
		HashMethod = SBXMLSec.getDigestMethodFromSignatureMethod(sm);
		hash = SBXMLSec.calculateDigest(buf, HashMethod, FCryptoProviderManager, null);
		obj = new TElECDSAPublicKeyCrypto(21, FCryptoProviderManager, null);
		try
		{
			if (FOnRemoteSign.method.code == null)
			{
				obj.setKeyMaterial(FKeyMaterial);
				obj.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
				obj.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
				obj.setInputIsHash(true);
				obj.setHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(HashMethod));
				// the first call only reports the required signature size
				sigLen = 0;
				sigLen = obj.signDetached(hash, 0, hash != null ? hash.length : 0, result, 0, sigLen);
				arrRef[0] = result;
				SBUtils.setLength(arrRef, sigLen);
				result = arrRef[0];
				// The second call fills the buffer; the trim keeps only the bytes actually
				// written.
				sigLen = obj.signDetached(hash, 0, hash != null ? hash.length : 0, result, 0, sigLen);
				arrRef[0] = result;
				SBUtils.setLength(arrRef, sigLen);
				result = arrRef[0];
			}
			else
			{
				result = FOnRemoteSign.invoke(this, hash);
				sigLen = result != null ? result.length : 0;
			}
			RLen = 0;
			sLen = 0;
			byte[][] RValref = {RVal};
			int[] RLenref = {RLen};
			byte[][] SValref = {SVal};
			int[] sLenref = {sLen};
			obj.decodeSignature(result, 0, result != null ? result.length : 0, RValref, 0, RLenref, SValref, 0, sLenref);
			RVal = RValref[0]; RLen = RLenref[0];
			SVal = SValref[0]; sLen = sLenref[0];
			arrRef[0] = RVal;
			SBUtils.setLength(arrRef, RLen);
			RVal = arrRef[0];
			arrRef[0] = SVal;
			SBUtils.setLength(arrRef, sLen);
			SVal = arrRef[0];
			byte[][] RValref1 = {RVal};
			int[] RLenref1 = {RLen};
			byte[][] SValref1 = {SVal};
			int[] sLenref1 = {sLen};
			obj.decodeSignature(result, 0, result != null ? result.length : 0, RValref1, 0, RLenref1, SValref1, 0, sLenref1);
			RVal = RValref1[0]; RLen = RLenref1[0];
			SVal = SValref1[0]; sLen = sLenref1[0];
			// Reformatting runs only when both R and S decoded to non-empty values; otherwise
			// result is returned as produced.
			if (RLen > 0 && sLen > 0)
			{
				arrRef[0] = RVal;
				SBUtils.setLength(arrRef, RLen);
				RVal = arrRef[0];
				arrRef[0] = SVal;
				SBUtils.setLength(arrRef, sLen);
				SVal = arrRef[0];
				RVal = SBXMLSec.toCryptoBinary(RVal, false);
				SVal = SBXMLSec.toCryptoBinary(SVal, false);
				// The half width is the curve field size in bytes. 256 bits give 32, a 64-byte
				// value, and 521 bits give (521+7)>>>3 = 66, a 132-byte value. Local key material
				// is preferred, then the remote parameters.
				if (FKeyMaterial != null && FKeyMaterial.getFieldBits() > 0)
					RLen = (FKeyMaterial.getFieldBits() + 7) >>> 3;
				else if (FRemoteSigningParams != null && FRemoteSigningParams.getECDSAFieldBits() > 0)
					RLen = (FRemoteSigningParams.getECDSAFieldBits() + 7) >>> 3;
				else
				  throw new EElXMLSecurityError(724993, 
				      "Unknown elliptic curve field size for ECDSA signature method. Use RemoteSigningParams.ECDSAFieldBits property.");
				// R and S, each left-padded to RLen bytes
				system.fillchar(result, RLen << 1, (byte) 0);
				// R is right-aligned in the first half and S in the second. For example, a 31-byte
				// R with RLen 32 starts at offset 1, and S then ends at byte 64.
				offset = RLen - (RVal == null ? 0 : RVal.length);
				SBUtils.sbMove(RVal, 0, result, offset, RVal == null ? 0 : RVal.length);
				offset = RLen + (offset + (RVal == null ? 0 : RVal.length)) - (SVal == null ? 0 : SVal.length);
				SBUtils.sbMove(SVal, 0, result, offset, SVal == null ? 0 : SVal.length);
				arrRef[0] = result;
				SBUtils.setLength(arrRef, offset + (SVal == null ? 0 : SVal.length));
				result = arrRef[0];
			}
		}
		finally
		{
			// The crypto object and temporary buffers are released on both the local and the
			// remote path.
			Object[] objRef = {obj};
			SBUtils.freeAndNil(objRef);
			obj = (TElECDSAPublicKeyCrypto) objRef[0];
			arrRef[0] = hash;
			SBUtils.releaseArray(arrRef);
			hash = arrRef[0];
			arrRef[0] = RVal;
			SBUtils.releaseArray(arrRef);
			RVal = arrRef[0];
			arrRef[0] = SVal;
			SBUtils.releaseArray(arrRef);
			SVal = arrRef[0];
		}
	  return result;
	}
	
	/**
	 * Created on first access, so callers can fill in DSA Q bits or ECDSA field bits before a
	 * remote or async signing run.
	 */
	public final TElRemoteSigningParams getRemoteSigningParams() {
		if (FRemoteSigningParams == null)
			FRemoteSigningParams = new TElRemoteSigningParams();
		return FRemoteSigningParams;
	}
	
	/**
	 * Takes the caller's list by reference, without taking ownership. A previously owned list,
	 * such as the one from the constructor, is freed, and FOwnReferences then stays false. Passing
	 * the current list is a no-op, which avoids freeing the very list being assigned.
	 */
	public final void setReferences(TElXMLReferenceList value) {
		if (FReferences != value)
		{
			if (FOwnReferences)
			{
				Object[] referencesRef = {FReferences};
				SBUtils.freeAndNil(referencesRef);
				FReferences = (TElXMLReferenceList) referencesRef[0];
			}
			FOwnReferences = false;
			FReferences = value;
		}
	}
	
	/**
	 * Zero is refused. Switching to a method other than 3 or 4 discards any prefix list, so set
	 * the method before setInclusiveNamespacesPrefixList.
	 */
	public final void setCanonicalizationMethod(short value) {
		if (value == 0)
			throw new EElXMLSecurityError(725058, "No canonicalization method used.");
		FCanonicalizationMethod = value;
		// only exclusive canonicalization (3, 4) supports a prefix list
		if (FCanonicalizationMethod != 3 &&
		  FCanonicalizationMethod != 4)
			FInclNSPrefixList = "";
	}
	
	/**
	 * Accepted only while the canonicalization method is 3 or 4; with any other method it throws,
	 * so the method must be chosen first.
	 */
	public final void setInclusiveNamespacesPrefixList(String value) {
		if (!(getCanonicalizationMethod() == 3 ||
		  getCanonicalizationMethod() == 4))
			throw new EElXMLError(724996, "Canonicalization method doesn't support InclusiveNamespaces PrefixList.");
		FInclNSPrefixList = value;
	}
	
	public TElXMLSigner() {
		this(null);
	}
	
	/**
	 * Defaults are enveloped placement (type 4), key included, an empty owned reference list and
	 * an empty enveloping Object Id. The three event holders are created empty, so the checks on
	 * method.code never see a null holder.
	 */
	public TElXMLSigner(TObject AOwner) {
		super(AOwner);
	  FOnFormatElement = new TSBXMLFormatElementEvent();
	  FOnFormatText = new TSBXMLFormatTextEvent();
	  FOnRemoteSign = new TSBXMLRemoteSignEvent();
	  
	  FSignatureType = 4;
	  FIncludeKey = true;
	  FReferences = new TElXMLReferenceList();
	  FOwnReferences = true;
	  FRemoteSigningParams = null;
	  FEnvelopingObjectID = SBXMLDefs.EmptyXMLString;
	  FXAdESProcessor = null;
	}
	
	/**
	 * Frees the signature model, the remote parameters and the Id string, but only forgets the
	 * XAdES processor, which setXAdESProcessor merely stores.
	 */
	@Override
	public void Destroy() {
		clear();
		String[] envelopingObjectIDRef = {FEnvelopingObjectID};
		SBUtils.releaseString(envelopingObjectIDRef);
		FEnvelopingObjectID = envelopingObjectIDRef[0];
		Object[] remoteSigningParamsRef = {FRemoteSigningParams};
		SBUtils.freeAndNil(remoteSigningParamsRef);
		FRemoteSigningParams = (TElRemoteSigningParams) remoteSigningParamsRef[0];
		FXAdESProcessor = null;
		super.Destroy();
	}
	
	/**
	 * Finishes a signature started by initiateAsyncSign. The operation result in the async state
	 * becomes the SignatureValue bytes of the first ds:Signature element in the document whose
	 * value is still empty. Each candidate is loaded into the signature model in turn, so the
	 * model ends up describing the element that was filled.
	 */
	public final void completeAsyncSign(TElXMLDOMDocument document, TElDCAsyncState state) {
		TElDCBaseMessage msg = null;
		byte[] operationResult = new byte[0];
		TElXMLCustomFormatter formatter = null;
		TElXMLNodeSet nodes = null;
		TElXMLNamespaceMap Map = null;
		TElXMLDOMNode node = null;
		int i = 0;
		boolean searcheddone = false;
		
		// The state must carry an operation response; without one it is rejected.
		msg = state.findMessageByType(TElDCOperationResponseMessage.class);
		if (msg == null)
			throw new EElXMLSecurityError(725781, "Bad asynchronous operation state");
		operationResult = ((TElDCOperationResponseMessage) (Object) msg).getOperationResult();
		nodes = null;
		formatter = createFormatter();
		try
		{
			Map = new TElXMLNamespaceMap();
			Map.addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
			try
			{
				// The ds prefix is bound to the XML Signature namespace just for this query, so
				// XPath matches Signature elements by namespace whatever prefix the document uses.
				nodes = document.selectNodes("//ds:Signature", Map);
			}
			finally
			{
				Object[] mapRef = {Map};
				SBUtils.freeAndNil(mapRef);
				Map = (TElXMLNamespaceMap) mapRef[0];
			}
			searcheddone = false;
			for(i = 0 ; i<= nodes.getCount()-1; i++ )
			{
				if (nodes.getNode(i) instanceof TElXMLDOMElement)
				{
					getSignature().loadFromXML((TElXMLDOMElement) nodes.getNode(i));
					byte[] value = getSignature().getSignatureValue().getValue();
					// the pre-signed element is the one without a signature value yet
					if ((value != null ? value.length : 0) <= 0)
					{
						searcheddone = true;
						getSignature().getSignatureValue().setValue(operationResult);
						replaceSignatureValue(formatter);
						// KeyInfo is added only when IncludeKey is on, key data exists and the
						// loaded element has no KeyInfo yet.
						if (getIncludeKey() && getKeyData() != null && getSignature().getKeyInfo().isEmpty())
						{
							getSignature().getKeyInfo().setKeyData(getKeyData());
							if (!getSignature().getKeyInfo().isEmpty())
							{
								// The new KeyInfo goes right after SignatureValue. The walk skips
								// siblings that are not elements (nodeType 1), such as whitespace
								// text, and inserts before the next element; it appends when no
								// element follows.
								node = ( (TElXMLCustomElement)FSignature.getSignatureValue() ).getXMLElement();
								while (node.getNextSibling() != null && 
								  node.getNextSibling().getNodeType() != 1 )
									node = node.getNextSibling();
								node = node.getNextSibling();
								if (formatter == null)
								{
									if (node == null)
										((TElXMLDOMNode)( (TElXMLCustomElement)FSignature ).getXMLElement()).appendChild(
											( (TElXMLCustomElement)FSignature.getKeyInfo() ).saveToXML(document));
									else
										((TElXMLDOMNode)( (TElXMLCustomElement)FSignature ).getXMLElement()).insertBefore(
											( (TElXMLCustomElement)FSignature.getKeyInfo() ).saveToXML(document), node);
								}
								else
								{
									formatter.push(null);
									if (node == null)
										formatter.appendElement(( (TElXMLCustomElement)FSignature ).getXMLElement(), 
												FSignature.getKeyInfo(), document);
									else
									{
										formatter.push(( (TElXMLCustomElement)FSignature ).getXMLElement());
										((TElXMLDOMNode)( (TElXMLCustomElement)FSignature ).getXMLElement()).insertBefore(
												FSignature.getKeyInfo().saveToXML(document, formatter),node);
									}
									formatter.clear();
								}
							}
						}
						// The XAdES processor is pointed at the loaded qualifying properties and
						// their version, so unsigned timestamps can be added now that the value
						// exists.
						if (getXAdESProcessor() != null && getSignature().getQualifyingProperties() != null)
						{
							getXAdESProcessor().setQualifyingProperties(getSignature().getQualifyingProperties());
							getXAdESProcessor().setXAdESVersion(((TElXMLAdESElement) getSignature().getQualifyingProperties()).getXAdESVersion());
							internalTimestamp(formatter);
						}
						// Only the first signature with an empty value is completed.
						break;
					}
				}
			}
			// If no Signature matched, or every match already has a value, the call fails.
			if (!searcheddone)
				throw new EElXMLSecurityError(725782, "Pre-signed Signature element not found");
		}
		finally
		{
			Object[] formatterRef = {formatter};
			SBUtils.freeAndNil(formatterRef);
			formatter = (TElXMLCustomFormatter) formatterRef[0];
			Object[] nodesRef = {nodes};
			SBUtils.freeAndNil(nodesRef);
			nodes = (TElXMLNodeSet) nodesRef[0];
			byte[][] operationResultRef = {operationResult};
			SBUtils.releaseArray(operationResultRef);
			operationResult = operationResultRef[0];
		}
	}
	
	/**
	 * Convenience overloads: a missing parameter set becomes null, and missing additional data
	 * becomes an empty array.
	 */
	public final TElDCAsyncState initiateAsyncSign(TSBObject node) {
		return initiateAsyncSign(null, node, SBUtils.emptyArray());
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters pars, TSBObject node) {
		return initiateAsyncSign(pars, node, SBUtils.emptyArray());
	}
	
	public final TElDCAsyncState initiateAsyncSign(TSBObject node, byte[] additionalData) {
		return initiateAsyncSign(null, node, additionalData);
	}
	
	/**
	 * First half of async signing. It generates the model in async mode if none exists; an
	 * existing model is reused as is. It then saves the model into node with an empty
	 * SignatureValue and canonicalizes SignedInfo into FSignedInfo. Finally it hashes that with
	 * the signature method's digest and wraps the hash in a PKCS#1 sign request named
	 * MainOperation. The returned state goes to the remote signer, whose answer is fed back
	 * through completeAsyncSign on the saved document.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters pars, TSBObject node, byte[] additionalData) {
		TSBString transactionID = new TSBString();
		byte[] buf = new byte[0];
		byte[] hashData = new byte[0];
		TElXMLCustomFormatter formatter = null;
		String signedInfo = "";
		TElDCAsyncState result = null;
		short HashMethod = 0;
		
		if (FSignature == null)
			generateSignatureAsync();
		formatter = createFormatter();
		try
		{
			internalSaveSignature(node, formatter);
			signedInfo = ((TElXMLCustomElement) FSignature.getSignedInfo()).getXMLElement().
				getOuterXMLCanonical(FCanonicalizationMethod, FInclNSPrefixList);
			buf = SBStrUtils.strToUTF8(signedInfo);
			FSignedInfo = buf;
			HashMethod = SBXMLSec.getDigestMethodFromSignatureMethod(FSignatureMethod);
			hashData = SBXMLSec.calculateDigest(buf, HashMethod, FCryptoProviderManager, null);
			result = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", hashData, SBXMLSec.
				digestMethodToHashAlgorithm(HashMethod), FIncludeKey, additionalData, pars, transactionID);
		}
		finally
		{
			Object[] formatterRef = {formatter};
			SBUtils.freeAndNil(formatterRef);
			formatter = (TElXMLCustomFormatter) formatterRef[0];
			byte[][] bufRef = {buf};
			SBUtils.releaseArray(bufRef);
			buf = bufRef[0];
			byte[][] hashDataRef = {hashData};
			SBUtils.releaseArray(hashDataRef);
			hashData = hashDataRef[0];
			String[] signedInfoRef = {signedInfo};
			SBUtils.releaseString(signedInfoRef);
			signedInfo = signedInfoRef[0];
		}
		return result;
	}
	
	/**
	 * Generates the model only, without writing or signing; sign does exactly the same.
	 */
	public final void generateSignature() {
		internalGenerateSignature(false);
	}
	
	public final void generateSignatureAsync() {
		internalGenerateSignature(true);
	}
	
	public final void sign() {
		internalGenerateSignature(false);
	}
	
	/**
	 * Full synchronous signing into node. The order matters: the signature must be in the DOM with
	 * final reference digests before SignedInfo is canonicalized. The value is computed over those
	 * exact UTF-8 bytes, and the timestamp is added only after the value is in place. A model from
	 * an earlier generateSignature call is reused as is.
	 */
	public final void save(TSBObject node) {
		byte[] buf = new byte[0];
		TElXMLCustomFormatter formatter = null;
		String signedInfo = "";
		
		if (FSignature == null)
			generateSignature();
		formatter = createFormatter();
		try
		{
			internalSaveSignature(node, formatter);
			signedInfo = ((TElXMLCustomElement) FSignature.getSignedInfo()).getXMLElement().
				getOuterXMLCanonical(FCanonicalizationMethod, FInclNSPrefixList);
			buf = SBStrUtils.strToUTF8(signedInfo);
			FSignedInfo = buf;
			calculateSignatureValue(FSignedInfo);
			replaceSignatureValue(formatter);
			internalTimestamp(formatter);
		}
		finally
		{
			Object[] formatterRef = {formatter};
			SBUtils.freeAndNil(formatterRef);
			formatter = (TElXMLCustomFormatter) formatterRef[0];
			String[] signedInfoRef = {signedInfo};
			SBUtils.releaseString(signedInfoRef);
			signedInfo = signedInfoRef[0];
		}
	}
	
	/**
	 * Detached signature in a new document: type 1 is set, and the empty document is passed as the
	 * target, so internalSaveSignature appends the Signature to it. If anything throws, the
	 * document is freed and the error rethrown.
	 */
	public final TElXMLDOMDocument saveDetached() {
		TSBObject node = new TSBObject();
		TElXMLDOMDocument result = null;
		
		result = new TElXMLDOMDocument();
		try
		{
			TSBObject.assign(result).fpcDeepCopy(node);
			FSignatureType = 1;
			save(node);
			return result;
		}
		catch (Throwable e)
		{
			Object[] resultRef = {result};
			SBUtils.freeAndNil(resultRef);
			result = (TElXMLDOMDocument) resultRef[0];
			throw e;
		}
	}
	
	/**
	 * Enveloped: the Signature is appended inside parentElement, and the written Signature element
	 * is returned. A null parentElement fails with "No XML element available".
	 */
	public final TElXMLDOMElement saveEnveloped(TElXMLDOMElement parentElement) {
		TSBObject node = new TSBObject();
		TElXMLDOMElement result = null;
		
		TSBObject.assign(parentElement).fpcDeepCopy(node);
		FSignatureType = 4;
		save(node);
		result = ((TElXMLCustomElement) FSignature).getXMLElement();
		return result;
	}
	
	/**
	 * Enveloping: envelopingNode is placed in an Object inside the new Signature, which takes its
	 * place in the parent if it had one. A document node or null is refused.
	 */
	public final TElXMLDOMElement saveEnveloping(TElXMLDOMNode envelopingNode) {
		TSBObject node = new TSBObject();
		TElXMLDOMElement result = null;
		FSignatureType = 2;
		TSBObject.assign(envelopingNode).fpcDeepCopy(node);
		save(node);
		result = ((TElXMLCustomElement) FSignature).getXMLElement();
		return result;
	}
	
	/**
	 * Every reference of a type not listed below is re-digested, whether resolved or not; only the
	 * listed types wait for resolution.
	 */
	public final void updateReferencesDigest() {
		int i = 0;
		TElXMLReference vReference = null;
		if (FReferences != null)
			for( i = 0; i <= (FReferences.getCount()-1); i++ )
			{
				vReference = FReferences.getReference(i);
				// references to Object, Manifest and signature properties are digested only once resolved
		    if (vReference.isURIResolved() || 
		    	    system.fpc_unicodestr_compare_equal(vReference.getRefType(), "http://www.w3.org/2000/09/xmldsig#Object")!=0 && 
		    	    system.fpc_unicodestr_compare_equal(vReference.getRefType(), "http://www.w3.org/2000/09/xmldsig#Manifest")!=0 && 
		    	    system.fpc_unicodestr_compare_equal(vReference.getRefType(), "http://www.w3.org/2000/09/xmldsig#SignatureProperties")!=0 && 
		    	    system.fpc_unicodestr_compare_equal(vReference.getRefType(), "http://www.w3.org/2000/02/xmldsig#SignatureProperty")!=0)
		    	vReference.updateDigestValue(FCryptoProviderManager, null);
			}
	}
	
	public TElXMLReferenceList getReferences() {
		return FReferences;
	}
	
	public TElXAdESSigner getXAdESProcessor() {
		return FXAdESProcessor;
	}
	
	public void setXAdESProcessor(TElXAdESSigner value) {
		FXAdESProcessor = value;
	}
	
	public short getCanonicalizationMethod() {
		return FCanonicalizationMethod;
	}
	
	public String getInclusiveNamespacesPrefixList() {
		return FInclNSPrefixList;
	}
	
	public short getSignatureType() {
		return FSignatureType;
	}
	
	public void setSignatureType(short value) {
		FSignatureType = value;
	}
	
	public short getSignatureCompliance() {
		return FSignatureCompliance;
	}
	
	public void setSignatureCompliance(short newValue) {
		FSignatureCompliance = newValue;
	}
	
	public short getSignatureMethodType() {
		return FSignatureMethodType;
	}
	
	public void setSignatureMethodType(short value) {
		FSignatureMethodType = value;
	}
	
	public short getMACMethod() {
		return FMACMethod;
	}
	
	public void setMACMethod(short value) {
		FMACMethod = value;
	}
	
	public short getSignatureMethod() {
		return FSignatureMethod;
	}
	
	public void setSignatureMethod(short value) {
		FSignatureMethod = value;
	}
	
	public boolean getIncludeKey() {
		return FIncludeKey;
	}
	
	public void setIncludeKey(boolean value) {
		FIncludeKey = value;
	}
	
	public String getKeyName() {
		return FKeyName;
	}
	
	public void setKeyName(String value) {
		FKeyName = value;
	}
	
	public String getEnvelopingObjectID() {
		return FEnvelopingObjectID;
	}
	
	public void setEnvelopingObjectID(String value) {
		FEnvelopingObjectID = value;
	}
	
	/**
	 * Event getters return a copy of the holder, so changing the copy does not affect the signer;
	 * use the setter instead.
	 */
	public TSBXMLFormatElementEvent getOnFormatElement() {
		TSBXMLFormatElementEvent result = new TSBXMLFormatElementEvent();
		FOnFormatElement.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Setters copy into the holder created by the constructor rather than replacing it, so the
	 * field is never null.
	 */
	public void setOnFormatElement( TSBXMLFormatElementEvent pvalue)  {
		pvalue.fpcDeepCopy(FOnFormatElement);
	}
	
	public TSBXMLFormatTextEvent getOnFormatText() {
		TSBXMLFormatTextEvent result = new TSBXMLFormatTextEvent();
		FOnFormatText.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnFormatText( TSBXMLFormatTextEvent pvalue)  {
		pvalue.fpcDeepCopy(FOnFormatText);
	}
	
	public TSBXMLRemoteSignEvent getOnRemoteSign() {
		TSBXMLRemoteSignEvent result = new TSBXMLRemoteSignEvent();
		FOnRemoteSign.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Setting a remote handler switches every sign method and the key checks in
	 * calculateSignatureValue to the remote path.
	 */
	public void setOnRemoteSign( TSBXMLRemoteSignEvent pvalue)  {
		pvalue.fpcDeepCopy(FOnRemoteSign);
	}

}
