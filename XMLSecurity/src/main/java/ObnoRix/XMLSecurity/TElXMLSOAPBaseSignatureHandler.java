/*
 * Signs chosen parts of a SOAP message with an XML signature and validates such signatures, with
 * both roles held in one handler object. Elements and streams are first registered as references
 * through addReference, which assigns Id attributes where needed. A sign overload then checks its
 * inputs, runs internalSign to build and place the signature with a TElXMLSigner, and finally
 * calls loadFromXML on the produced element. loadFromXML resets the handler and reloads it in
 * verifier mode, so afterwards references, key name and certificates come from the TElXMLVerifier
 * and the calculated flag is set. The validate overloads try candidate keys against that verifier,
 * and the initiateAsyncSign overloads wrap the same sign path in async mode, finished later by
 * completeAsyncSign.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObject;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLSOAPBaseSignatureHandler extends TElXMLSOAPCustomSignatureHandler
{
	
	/**
	 * Created only by loadFromXML and freed by reset; while it is set and the handler is
	 * calculated, getReferences and getKeyName read from it instead of the local fields.
	 */
	protected TElXMLVerifier FVerifier;
	
	/**
	 * Reference list built up before signing; getReferences creates it on first use and reset
	 * frees it, and loadFromXML calls reset, so it lives only until the signature is produced.
	 */
	protected TElXMLReferenceList FReferences;
	
	/**
	 * Owned storage created in both constructors and freed only in Destroy; reset empties it,
	 * loadCertificates fills it from the loaded signature, and validate() tries each entry as a
	 * key.
	 */
	protected TElCustomCertStorage FCertificates;
	
	/**
	 * Set by the validate overloads to the certificate that gave a status whose ordinal is not 2;
	 * cleared at the start of every validate call and by reset.
	 */
	protected TElX509Certificate FSignerCertificate;
	
	/**
	 * Set by validate() or validate(KeyData) to the key data that gave a status whose ordinal is
	 * not 2; cleared at the start of every validate call and by reset.
	 */
	protected TElXMLKeyInfoData FSignerKeyData;
	
	/**
	 * Written onto the generated signature as its ID by internalSign, after generation and before
	 * the before-sign event fires.
	 */
	protected String FSignatureId;
	
	/**
	 * Key name handed to the signer in internalSign; setKeyName accepts changes only before the
	 * signature is calculated.
	 */
	protected String FKeyName;
	
	/**
	 * Digest method given to each new reference, both in createStandardReference and in the stream
	 * overload of addReference; both constructors set it to 1.
	 */
	protected short FReferencesDigestMethod;
	
	/**
	 * The three events are fired by internalSign in the order prepare, before-sign, after-sign;
	 * they are held by value, copied in and out by the accessors, and skipped when no code is
	 * assigned.
	 */
	protected TSBXMLSOAPSignEvent FOnPrepareSignature = new TSBXMLSOAPSignEvent();
	
	protected TSBXMLSOAPSignEvent FOnBeforeSign = new TSBXMLSOAPSignEvent();
	
	protected TSBXMLSOAPSignEvent FOnAfterSign = new TSBXMLSOAPSignEvent();
	
	/**
	 * Either supplied through setXAdESProcessor or created by loadFromXML as a TElXAdESVerifier;
	 * internalSign uses it only when it is a TElXAdESSigner.
	 */
	protected TElXAdESProcessor FXAdESProcessor;
	
	/**
	 * Decides what reset does with FXAdESProcessor: free it when true, only drop the reference
	 * when false. loadFromXML sets it true because it creates its own verifier.
	 */
	protected boolean FOwnXAdESProcessor;
	
	/**
	 * State returned by the signer's initiateAsyncSign in internalSign. beginAsyncOperation clears
	 * it and endAsyncOperation hands it out; reset leaves it alone, so it survives the loadFromXML
	 * that sign runs before endAsyncOperation.
	 */
	protected TElDCAsyncState FAsyncState;
	
	/**
	 * When true, internalSign starts an async signature instead of computing it, and the
	 * certificate overload of sign accepts a null certificate.
	 */
	protected boolean FAsyncMode;
	
	/**
	 * FAsyncPars and FAsyncData are set together by beginAsyncOperation and passed to the signer's
	 * initiateAsyncSign in internalSign.
	 */
	protected TElDCParameters FAsyncPars;
	
	protected byte /* bytes */ [] FAsyncData;
	
	
	protected TElXMLReference createStandardReference()
	{
		TElXMLReference result = null;
		result = new TElXMLReference();
		result.setDigestMethod(FReferencesDigestMethod);
		return result;
	}
	
	protected String getStandardElementId(TElXMLDOMElement Element)
	{
		String result = "";
		result = SBXMLUtils.getElementId(Element);
		return result;
	}
	
	/**
	 * A null element throws error 725003, the same code the addReference overloads use for a
	 * missing element.
	 */
	protected void setStandardElementId(TElXMLDOMElement Element, String /* unicodestring */ Value)
	{
		if (Element != null)
			Element.setAttribute("Id", Value);
		else throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
	}
	
	
	/**
	 * Copies every certificate carried in the loaded signature's X.509 key infos into
	 * FCertificates, both single certificates and whole storages, so validate() can try them.
	 * Other key info types are skipped here and tried later by validate(). FVerifier must already
	 * be loaded, which loadFromXML guarantees by calling this right after load.
	 */
	protected void loadCertificates()
	{
		TElXMLKeyInfoX509Data X509Data = null;
		
		int i = 0;
		for (int stop = ((TElXMLSigProcessor)(FVerifier)).getSignature().getKeyInfo().getCount() - 1; i <= stop; i++)
		{
			if (!(((TElXMLSigProcessor)(FVerifier)).getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data))
				continue;
			
			X509Data = (TElXMLKeyInfoX509Data)(((TElXMLSigProcessor)(FVerifier)).getSignature().getKeyInfo().getItem(i));
			
			if (X509Data.getCertificate() != null)
				FCertificates.add(X509Data.getCertificate(), true);
			
			if (X509Data.getCertStorage() != null)
				X509Data.getCertStorage().exportTo(FCertificates);
		}
	}
	
	/**
	 * Last step of loadFromXML; empty in this class, so it does nothing unless overridden.
	 */
	protected void resolveReferences()
	{
		
	}
	
	/**
	 * Fired by internalSign after the signer is fully configured but before the signature is
	 * generated, so a handler can still change signer settings here.
	 */
	protected void doPrepareSignature(TElXMLSigner Signer)
	{
		if (FOnPrepareSignature.method.code != null)
			FOnPrepareSignature.invoke(this, Signer);
	}
	
	protected void doBeforeSign(TElXMLSigner Signer)
	{
		if (FOnBeforeSign.method.code != null)
			FOnBeforeSign.invoke(this, Signer);
	}
	
	protected void doAfterSign(TElXMLSigner Signer)
	{
		if (FOnAfterSign.method.code != null)
			FOnAfterSign.invoke(this, Signer);
	}
	
	/**
	 * Registers Element as a reference and returns its index in getReferences(). A root element
	 * (parent is the document) gets an empty URI; otherwise an Id already on the element wins,
	 * then CustomId, then a generated Id when AutoGenerateId is set, and otherwise it throws
	 * 729606. For example, an element with no Id, an empty CustomId and AutoGenerateId true gets
	 * the attribute id-4711 (for a random 4711) and the URI #id-4711.
	 */
	protected final int internalAddReference(TElXMLDOMElement Element, String /* unicodestring */ CustomId, boolean AutoGenerateId)
	{
		String /* unicodestring */ id = "";
		int result = 0;
		TElXMLReference Ref = null;
		if (getIsCalculated())
			throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
		
		if (Element != null)
		{
			if (!(Element.getParentNode() instanceof TElXMLDOMDocument))
			{
				id = getStandardElementId(Element);
				// An existing Id is kept even when CustomId is given; CustomId is written only
				// onto elements that have none.
				if (((id == null) ? 0 : id.length()) <= 0)
				{
					if (((CustomId == null) ? 0 : CustomId.length()) <= 0)
					{
						if (!AutoGenerateId)
							throw new EElXMLSOAPSecurityError(729606, "The target element doesn't have an Id");
						
						String /* unicodestring */[] fpctemp64 = new String /* unicodestring */ [1];
						fpctemp64[0] = id;
						// The random value is masked to its low 32 bits before formatting, so the
						// generated number is never negative.
						system.fpc_unicodestr_concat(fpctemp64, "id-", SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
						id = fpctemp64[0];
					}
					else
						id = CustomId;
					
					setStandardElementId(Element, id);
				}
				
				// The '#' prefix makes a same-document reference to the Id, so id-4711 becomes
				// #id-4711.
				String /* unicodestring */[] fpctemp65 = new String /* unicodestring */ [1];
				fpctemp65[0] = id;
				system.fpc_unicodestr_concat(fpctemp65, "#", id);
				id = fpctemp65[0];
			}
			else
				id = "";
			
			// A root element ends here with an empty URI, which in XML signature denotes the whole
			// document that holds the signature.
			Ref = createStandardReference();
			Ref.setURI(id);
			Ref.setURINode(Element);
			result = getReferences().add(Ref);
		}
		else throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
		
		return result;
	}
	
	/**
	 * Builds the signature over the handler's current references and returns the signature's XML
	 * element. The steps run in a fixed order: configure the signer, fire the prepare event,
	 * generate or start generating the signature, set its ID, fire the before-sign event, write it
	 * under ParentElement, then fire the after-sign event. The signer is created and freed here;
	 * sign passes the result on to loadFromXML.
	 */
	protected final TElXMLDOMElement internalSign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		TSBObject target = new TSBObject();
		TElXMLDOMElement result = null;
		TElXMLSigner Signer = null;
		TElXMLDOMNode SigNode = null;
		Signer = new TElXMLSigner(null);
		try
		{
			Signer.setCryptoProviderManager(getCryptoProviderManager());
			if (FXAdESProcessor instanceof TElXAdESSigner)
			{
				Signer.setXAdESProcessor((TElXAdESSigner)(FXAdESProcessor));
				// Qualifying properties are generated only when the caller has not already
				// supplied them on the XAdES signer.
				if (Signer.getXAdESProcessor().getQualifyingProperties() == null)
					Signer.getXAdESProcessor().generate();
			}
			
			// The signer gets the handler's own list, so every reference added through
			// addReference is signed.
			Signer.setReferences(getReferences());
			// Signature type and canonicalization method are fixed codes here; every signature
			// this handler builds uses these two values.
			Signer.setSignatureType((short)4);
			Signer.setCanonicalizationMethod((short)1);
			Signer.setSignatureMethod(SignatureMethod);
			Signer.setIncludeKey(IncludeKey);
			((TElXMLSigProcessor)(Signer)).setKeyData(KeyData);
			Signer.setKeyName(FKeyName);
			doPrepareSignature(Signer);
			if (!FAsyncMode)
				Signer.generateSignature();
			else
				Signer.generateSignatureAsync();
			
			((TElXMLSigProcessor)(Signer)).getSignature().setID(FSignatureId);
			doBeforeSign(Signer);
			// ParentElement is boxed in a TSBObject because save and initiateAsyncSign take it
			// through target, and the code reads target.value back afterwards.
			SigNode = (TElXMLDOMNode)(ParentElement);
			if (!FAsyncMode)
			{
				TSBObject.assign(SigNode).fpcDeepCopy(target);
				Signer.save(target);
				SigNode = (TElXMLDOMNode)(target.value);
			}
			else
			{
				TSBObject.assign(SigNode).fpcDeepCopy(target);
				// In async mode the signer returns a state object instead of writing a finished
				// signature; it is stored for endAsyncOperation to hand back.
				FAsyncState = Signer.initiateAsyncSign(FAsyncPars, target, FAsyncData);
				SigNode = (TElXMLDOMNode)(target.value);
			}
			
			doAfterSign(Signer);
			// The result is the signature's own element, not SigNode.
			result = ((TElXMLCustomElement)(((TElXMLSigProcessor)(Signer)).getSignature())).getXMLElement();
		}
		finally
		{final Object[] tempArr_ = new Object[1];
			// The signer is freed even when a step or an event handler throws.
			tempArr_[0] = Signer;
			SBUtils.freeAndNil(tempArr_);Signer = (TElXMLSigner)(tempArr_[0]); }
		
		return result;
	}
	
	/**
	 * Checks the signature with whatever key data is currently set on FVerifier. A failed
	 * signature check maps to ssvsNoKey when the verifier reports that key data is needed, else to
	 * ssvsInvalidSignature. A good signature becomes ssvsInvalidReferenceDigest at the first
	 * reference whose digest fails, and ssvsValid only if all pass; with zero references a good
	 * signature is ssvsValid.
	 */
	protected final TSBXMLSOAPSignatureValidationStatus internalValidate()
	{
		TSBXMLSOAPSignatureValidationStatus result = TSBXMLSOAPSignatureValidationStatus.ssvsUnknown;
		
		int i = 0;
		if (!FVerifier.validateSignature())
		{
			if (!FVerifier.getKeyDataNeeded())
				result = TSBXMLSOAPSignatureValidationStatus.ssvsInvalidSignature;
			else result = TSBXMLSOAPSignatureValidationStatus.ssvsNoKey;
		}
		else
		{
			result = TSBXMLSOAPSignatureValidationStatus.ssvsValid;
			for (int stop = FVerifier.getReferences().getCount() - 1,_i = 0; _i <= stop; _i++)
			{
				i = _i;
				if (!FVerifier.validateReference(FVerifier.getReferences().getReference(i)))
				{
					result = TSBXMLSOAPSignatureValidationStatus.ssvsInvalidReferenceDigest;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Before calculation this is the value from setKeyName; afterwards it is the key name the
	 * verifier read from the loaded signature.
	 */
	public final /* unicodestring */ String getKeyName()
	{
		String /* unicodestring */ result = "";
		if (!getIsCalculated() || FVerifier == null)
			result = FKeyName;
		else
			result = FVerifier.getKeyName();
		
		return result;
	}
	
	/**
	 * Before calculation, the list that addReference fills, created on first use; once loadFromXML
	 * has run, the verifier's list from the loaded signature. The local list is freed by that same
	 * reset, so a list fetched before signing is gone afterwards.
	 */
	public final TElXMLReferenceList getReferences()
	{
		TElXMLReferenceList result = null;
		if (!FCalculated || FVerifier == null)
		{
			if (FReferences == null)
				FReferences = new TElXMLReferenceList();
			
			result = FReferences;
		}
		else
			result = FVerifier.getReferences();
		
		return result;
	}
	
	public final void setKeyName(String /* unicodestring */ Value)
	{
		if (!getIsCalculated())
			FKeyName = Value;
		else throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
	}
	
	/**
	 * Puts the handler into async mode for the sign call that follows. FAsyncMode is cleared again
	 * by endAsyncOperation, and by reset(), which loadFromXML calls at the end of each sign path.
	 * AdditionalData is stored as a copy.
	 */
	protected final void beginAsyncOperation(TElDCParameters Pars, byte /* bytes */ [] AdditionalData)
	{
		// Each initiateAsyncSign overload calls this right before its sign call and
		// endAsyncOperation in finally, so async mode never outlasts one sign call.
		FAsyncMode = true;
		FAsyncPars = (TElDCParameters)(Pars);
		FAsyncState = null;
		FAsyncData = SBUtils.cloneArray(AdditionalData);
	}
	
	/**
	 * Returns the state that internalSign stored during the async sign call. The parameters are
	 * dropped and async mode ends, but FAsyncState is kept.
	 */
	protected final TElDCAsyncState endAsyncOperation()
	{
		TElDCAsyncState result = null;
		FAsyncMode = false;
		FAsyncPars = null;
		result = FAsyncState;
		return result;
	}
	
	/**
	 * Both constructors set the same defaults: an owned in-memory certificate storage, digest
	 * method 1 and synchronous mode.
	 */
	public TElXMLSOAPBaseSignatureHandler(TSBBaseObject Owner)
	{
		super(Owner);
		FCertificates = new TElMemoryCertStorage(null);
		FReferencesDigestMethod = 1;
		FAsyncMode = false;
	}
	
	public TElXMLSOAPBaseSignatureHandler()
	{
		super();
		FCertificates = new TElMemoryCertStorage(null);
		FReferencesDigestMethod = 1;
		FAsyncMode = false;
	}
	
	public void Destroy()
	{
		// reset runs first, while FCertificates still exists for its clear call, and frees
		// references, verifier and an owned XAdES processor.
		reset();
		Object[] tempObjArr_ = new Object[1];
		tempObjArr_[0] = FCertificates;
		SBUtils.freeAndNil(tempObjArr_); FCertificates = (TElCustomCertStorage)tempObjArr_[0];
		String /* unicodestring */[] fpctemp66 = new String /* unicodestring */ [1];
		fpctemp66[0] = FSignatureId;
		SBUtils.releaseString(fpctemp66); FSignatureId = fpctemp66[0];
		String /* unicodestring */[] fpctemp67 = new String /* unicodestring */ [1];
		fpctemp67[0] = FKeyName;
		SBUtils.releaseString(fpctemp67); FKeyName = fpctemp67[0];
		
		super.Destroy();
	}
	
	public static String getName__fpcvirtualclassmethod__(Class c)
	{
		String result = "";
		result = "XML-DSIG Signature Handler";
		return result;
	}
	
	/**
	 * Puts the handler into verifier mode for SignatureElement. reset comes first so any previous
	 * verifier, references, certificates and signer results are dropped; FCalculated is then set,
	 * which switches getReferences and getKeyName to the verifier. A fresh XAdES verifier is
	 * created and marked owned, replacing whatever processor was set. sign calls this on the
	 * signature it just produced, and completeAsyncSign calls it again after finishing.
	 */
	public void loadFromXML(TElXMLDOMElement SignatureElement, TElXMLSOAPMessage Msg)
	{
		reset();
		super.FSOAPMessage = Msg;
		super.FXMLElement = SignatureElement;
		super.FCalculated = true;
		FVerifier = new TElXMLVerifier(null);
		FOwnXAdESProcessor = true;
		FXAdESProcessor = new TElXAdESVerifier(null);
		FVerifier.setXAdESProcessor((TElXAdESVerifier)(FXAdESProcessor));
		FVerifier.load(SignatureElement);
		loadCertificates();
		resolveReferences();
	}
	
	public void reset()
	{
		// Also clears FAsyncMode, so during async signing the mode is already off when sign's
		// loadFromXML returns; FAsyncState and FAsyncPars are left untouched.
		super.reset();
		Object[] tempObjArr_ = new Object[1];
		tempObjArr_[0] = FReferences;
		SBUtils.freeAndNil(tempObjArr_); FReferences = (TElXMLReferenceList)tempObjArr_[0];
		Object[] tempObjArr_2 = new Object[1];
		tempObjArr_2[0] = FVerifier;
		SBUtils.freeAndNil(tempObjArr_2); FVerifier = (TElXMLVerifier)tempObjArr_2[0];
		FCertificates.clear();
		FSignerCertificate = null;
		FSignerKeyData = null;
		FAsyncMode = false;
		// A processor set by the caller with FOwnXAdESProcessor false is only forgotten here, not
		// freed.
		if (!FOwnXAdESProcessor)
			FXAdESProcessor = null;
		else
		{
			Object[] tempObjArr_3 = new Object[1];
			tempObjArr_3[0] = FXAdESProcessor;
			SBUtils.freeAndNil(tempObjArr_3); FXAdESProcessor = (TElXAdESProcessor)tempObjArr_3[0];
		}
	}
	
	/**
	 * Shortest async overload: no certificate, no key, no key value and data params 0. It relies
	 * on sign accepting a null certificate in async mode, which signs with method 2 and no key
	 * data.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement)
	{
		TElDCAsyncState result = null;
		result = initiateAsyncSign(ParentElement, (TElX509Certificate) null, false, false, (short)0);
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate)
	{
		TElDCAsyncState result = null;
		result = initiateAsyncSign(ParentElement, Certificate, true);
		return result;
	}
	
	/**
	 * Defaults IncludeKeyValue to true and IncludeDataParams to 8, matching the synchronous sign
	 * overloads.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey)
	{
		TElDCAsyncState result = null;
		result = initiateAsyncSign(ParentElement, Certificate, IncludeKey, true, (short)8);
		return result;
	}
	
	/**
	 * Async pattern shared by all initiateAsyncSign overloads: enter async mode, run the matching
	 * sign overload, and leave async mode in finally, returning the state internalSign stored. If
	 * sign throws, the exception propagates and no state is returned.
	 */
	public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		TElDCAsyncState result = null;
		// Overloads without Pars and AdditionalData pass null parameters and an empty byte array.
		beginAsyncOperation(null, SBUtils.emptyArray());
		try
		{
			sign(ParentElement, Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage)
	{
		TElDCAsyncState result = null;
		result = initiateAsyncSign(ParentElement, CertStorage, true);
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey)
	{
		TElDCAsyncState result = null;
		result = initiateAsyncSign(ParentElement, CertStorage, IncludeKey, true, (short)8);
		return result;
	}
	
	/**
	 * This function starts asynchronous signing of XML signature using a
	 * certificate storage as a source of keys.
	 * 
	 * ParentElement is where the signature should be in resulting XML.
	 * 
	 * CertStorage is the source from which the private key to sign the XML
	 * should be taken.
	 * 
	 * IncludeKey indicates if the certificate should be included
	 * in resulting XML.
	 * 
	 * IncludeKeyValue indicates if public key value should be included in
	 * resulting XML.
	 * 
	 * 
	 */
	public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		// Unlike the certificate variant, a null or empty storage still throws 729608 here,
		// because this sign overload has no async exception for it.
		TElDCAsyncState result = null;
		beginAsyncOperation(null, SBUtils.emptyArray());
		try
		{
			sign(ParentElement, CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		TElDCAsyncState result = null;
		// KeyData must not be null even in async mode, since the four-argument sign checks it.
		beginAsyncOperation(null, SBUtils.emptyArray());
		try
		{
			sign(ParentElement, KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	/**
	 * The Pars overloads differ only in passing Pars through beginAsyncOperation to the signer's
	 * initiateAsyncSign.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement)
	{
		TElDCAsyncState result = null;
		result = initiateAsyncSign(Pars, ParentElement, (TElX509Certificate) null, false, false, (short)0);
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElX509Certificate Certificate)
	{
		TElDCAsyncState result = null;
		result = initiateAsyncSign(Pars, ParentElement, Certificate, true);
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey)
	{
		TElDCAsyncState result = null;
		result = initiateAsyncSign(Pars, ParentElement, Certificate, IncludeKey, true, (short)8);
		return result;
	}
	
	/**
	 * This function starts asynchronous signing of XML signature with provided
	 * parameters using a certificate as a source of a signing key.
	 * 
	 * Pars contain parameters for async signing operation.
	 * 
	 * ParentElement is where the signature should be in resulting XML.
	 * 
	 * Certificate is the source from which the private key to sign the XML
	 * should be taken.
	 * 
	 * IncludeKey indicates if the certificate should be included
	 * in resulting XML.
	 * 
	 * IncludeKeyValue indicates if public key value should be included in
	 * resulting XML.
	 * 
	 * 
	 */
	public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		TElDCAsyncState result = null;
		beginAsyncOperation(Pars, SBUtils.emptyArray());
		try
		{
			sign(ParentElement, Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage)
	{
		TElDCAsyncState result = null;
		result = initiateAsyncSign(Pars, ParentElement, CertStorage, true);
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey)
	{
		TElDCAsyncState result = null;
		result = initiateAsyncSign(Pars, ParentElement, CertStorage, IncludeKey, true, (short)8);
		return result;
	}
	
	/**
	 * This function starts asynchronous XML signing with provided parameters using
	 * a certificate storage as a source of keys.
	 * 
	 * Pars contain parameters for async signing operation.
	 * 
	 * ParentElement is where the signature should be in resulting XML.
	 * 
	 * CertStorage is the source from which the private key to sign the XML
	 * should be taken.
	 * 
	 * IncludeKey indicates if the certificate should be included
	 * in resulting XML.
	 * 
	 * IncludeKeyValue indicates if public key value should be included in
	 * resulting XML.
	 * 
	 * 
	 */
	public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		TElDCAsyncState result = null;
		beginAsyncOperation(Pars, SBUtils.emptyArray());
		try
		{
			sign(ParentElement, CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		TElDCAsyncState result = null;
		beginAsyncOperation(Pars, SBUtils.emptyArray());
		try
		{
			sign(ParentElement, KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	/**
	 * The AdditionalData overloads copy the given bytes in beginAsyncOperation and hand them to
	 * the signer along with the parameters.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte /* bytes */ [] AdditionalData)
	{
		TElDCAsyncState result = null;
		beginAsyncOperation(null, AdditionalData);
		try
		{
			sign(ParentElement, Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte /* bytes */ [] AdditionalData)
	{
		TElDCAsyncState result = null;
		beginAsyncOperation(null, AdditionalData);
		try
		{
			sign(ParentElement, CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey, byte /* bytes */ [] AdditionalData)
	{
		TElDCAsyncState result = null;
		beginAsyncOperation(null, AdditionalData);
		try
		{
			sign(ParentElement, KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte /* bytes */ [] AdditionalData)
	{
		TElDCAsyncState result = null;
		beginAsyncOperation(Pars, AdditionalData);
		try
		{
			sign(ParentElement, Certificate, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams, byte /* bytes */ [] AdditionalData)
	{
		TElDCAsyncState result = null;
		beginAsyncOperation(Pars, AdditionalData);
		try
		{
			sign(ParentElement, CertStorage, IncludeKey, IncludeKeyValue, IncludeDataParams);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey, byte /* bytes */ [] AdditionalData)
	{
		TElDCAsyncState result = null;
		beginAsyncOperation(Pars, AdditionalData);
		try
		{
			sign(ParentElement, KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	/**
	 * Finishes a signature started by an initiateAsyncSign call on this handler. It needs
	 * FXMLElement, which that call's loadFromXML set to the pending signature element; a new
	 * signer completes it on the owner document with State, and loadFromXML then reloads the
	 * finished signature so validate and getReferences see the final values. Without a stored
	 * element that belongs to a document it throws 729605.
	 */
	public void completeAsyncSign(TElDCAsyncState State)
	{
		TElXMLSigner Signer = null;
		if (super.FXMLElement != null && ((TElXMLDOMNode)(super.FXMLElement)).getOwnerDocument() != null)
		{
			Signer = new TElXMLSigner(null);
			try
			{
				Signer.setCryptoProviderManager(getCryptoProviderManager());
				Signer.completeAsyncSign(((TElXMLDOMNode)(super.FXMLElement)).getOwnerDocument(), State);
				// Reloading resets the handler, replacing the verifier built from the unfinished
				// signature.
				loadFromXML(super.FXMLElement, super.FSOAPMessage);
			}
			finally
			{
				final Object[] tempArr_ = new Object[1];
				tempArr_[0] = Signer;
				SBUtils.freeAndNil(tempArr_);Signer = (TElXMLSigner)(tempArr_[0]); }
		}
		else throw new EElXMLSOAPSecurityError(729605, "Cannot complete async sign (no signature)");
	}
	
	/**
	 * Defaults chain: IncludeKey becomes true, then IncludeKeyValue true and IncludeDataParams 8.
	 */
	public final void sign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate)
	{
		sign(ParentElement, Certificate, true);
	}
	
	public final void sign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey)
	{
		sign(ParentElement, Certificate, IncludeKey, true, (short)8);
	}
	
	/**
	 * This function signs XML using a certificate as a source of a signing key.
	 * 
	 * ParentElement is where the signature should be in resulting XML.
	 * 
	 * Certificate is the source from which the private key to sign the XML
	 * should be taken.
	 * 
	 * IncludeKey indicates if the certificate should be included
	 * in resulting XML.
	 * 
	 * IncludeKeyValue indicates if public key value should be included in
	 * resulting XML.
	 * 
	 * 
	 */
	public void sign(TElXMLDOMElement ParentElement, TElX509Certificate Certificate, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		// Checks run in order: not yet calculated, attached to a SOAP message, at least one
		// reference, and a certificate unless in async mode. The signature method comes from the
		// certificate's public key algorithm code: 4 gives method 0; 0, 11 and 12 give method 2;
		// any other code throws 729610 before anything is signed.
		TElXMLKeyInfoX509Data X509Data = null;
		short SignatureMethod = 0;
		TElXMLDOMElement SignatureElement = null;
		if (getIsCalculated())
			throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
		
		if (super.FSOAPMessage == null)
			throw new EElXMLSOAPSecurityError(729602, "The signature handler is not attached to the envelope");
		
		if (getReferences().getCount() == 0)
			throw new EElXMLSOAPSecurityError(729607, "Nothing to sign");
		
		if (Certificate == null && !FAsyncMode)
			throw new EElXMLSOAPSecurityError(729608, "No certificate");
		
		SignatureElement = null;
		// Reached only in async mode: no key info is attached and method 2 is used.
		if (Certificate == null)
			SignatureElement = internalSign(ParentElement, null, (short)2, IncludeKey);
		else
		{
			// The temporary key info wraps the certificate and is freed right after internalSign,
			// before loadFromXML reloads the signature from XML.
			X509Data = new TElXMLKeyInfoX509Data(false, super.FCryptoProviderManager, null);
			try
			{
				X509Data.setCertificate(Certificate);
				X509Data.setIncludeDataParams(IncludeDataParams);
				X509Data.setIncludeKeyValue(IncludeKeyValue);
				if (Certificate.getPublicKeyAlgorithm() == 4)
					SignatureMethod = 0;
				else
				if (Certificate.getPublicKeyAlgorithm() == 0 || Certificate.getPublicKeyAlgorithm() == 12 || Certificate.getPublicKeyAlgorithm() == 11)
					SignatureMethod = 2;
				else
					throw new EElXMLSOAPSecurityError(729610, "Unsupported certificate public key algorithm");
				
				SignatureElement = internalSign(ParentElement, X509Data, SignatureMethod, IncludeKey);
			}
			finally
			{
				final Object[] tempArr_ = new Object[1];
				tempArr_[0] = X509Data;
				SBUtils.freeAndNil(tempArr_);X509Data = (TElXMLKeyInfoX509Data)(tempArr_[0]); }
		}
		
		// Switches the handler to verifier mode on the new signature, clearing async mode and the
		// local reference list.
		loadFromXML(SignatureElement, super.FSOAPMessage);
	}
	
	public final void sign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage)
	{
		sign(ParentElement, CertStorage, true);
	}
	
	public final void sign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey)
	{
		sign(ParentElement, CertStorage, IncludeKey, true, (short)8);
	}
	
	/**
	 * This function signs XML using a certificate storage as a source of
	 * keys.
	 * 
	 * ParentElement is where the signature should be in resulting XML.
	 * 
	 * CertStorage is the source from which the private key to sign the XML
	 * should be taken.
	 * 
	 * IncludeKey indicates if the certificate should be included
	 * in resulting XML.
	 * 
	 * IncludeKeyValue indicates if public key value should be included in
	 * resulting XML.
	 * 
	 * 
	 */
	public void sign(TElXMLDOMElement ParentElement, TElCustomCertStorage CertStorage, boolean IncludeKey, boolean IncludeKeyValue, short IncludeDataParams)
	{
		// Same checks as the certificate overload, except that the storage must hold at least one
		// certificate even in async mode. Only the first certificate's public key algorithm picks
		// the signature method, with the same mapping (4 to 0; 0, 11, 12 to 2); the whole storage
		// is attached as key info.
		TElXMLKeyInfoX509Data X509Data = null;
		short SignatureMethod = 0;
		TElXMLDOMElement SignatureElement = null;
		if (getIsCalculated())
			throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
		
		if (super.FSOAPMessage == null)
			throw new EElXMLSOAPSecurityError(729602, "The signature handler is not attached to the envelope");
		
		if (getReferences().getCount() == 0)
			throw new EElXMLSOAPSecurityError(729607, "Nothing to sign");
		
		if (CertStorage == null || CertStorage.getCount() == 0)
			throw new EElXMLSOAPSecurityError(729608, "No certificate");
		
		X509Data = new TElXMLKeyInfoX509Data(false, super.FCryptoProviderManager, null);
		try
		{
			X509Data.setCertStorage(CertStorage);
			X509Data.setIncludeDataParams(IncludeDataParams);
			X509Data.setIncludeKeyValue(IncludeKeyValue);
			if (CertStorage.getCount() > 0 && CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 4)
				SignatureMethod = 0;
			else
			if (CertStorage.getCount() > 0 && (CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 0 || CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 12 || CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 11))
				SignatureMethod = 2;
			else
				throw new EElXMLSOAPSecurityError(729610, "Unsupported certificate public key algorithm");
			
			SignatureElement = internalSign(ParentElement, X509Data, SignatureMethod, IncludeKey);
			// Here loadFromXML runs inside the try, so the key info is freed only after the
			// reload.
			loadFromXML(SignatureElement, super.FSOAPMessage);
		}
		finally
		{
			final Object[] tempArr_ = new Object[1];
			tempArr_[0] = X509Data;
			SBUtils.freeAndNil(tempArr_);X509Data = (TElXMLKeyInfoX509Data)(tempArr_[0]); }
	}
	
	/**
	 * Uses SignatureMethod exactly as given, with no mapping from a key algorithm. KeyData is
	 * required even in async mode, and this method does not free it.
	 */
	public void sign(TElXMLDOMElement ParentElement, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		TElXMLDOMElement SignatureElement = null;
		if (getIsCalculated())
			throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
		
		if (super.FSOAPMessage == null)
			throw new EElXMLSOAPSecurityError(729602, "The signature handler is not attached to the envelope");
		
		if (getReferences().getCount() == 0)
			throw new EElXMLSOAPSecurityError(729607, "Nothing to sign");
		
		if (KeyData == null)
			throw new EElXMLSOAPSecurityError(729609, "No key data");
		
		SignatureElement = internalSign(ParentElement, KeyData, SignatureMethod, IncludeKey);
		loadFromXML(SignatureElement, super.FSOAPMessage);
	}
	
	/**
	 * Tries keys one at a time against the loaded signature and stops at the first status whose
	 * ordinal is not 2, recording that key as the signer. The order is the certificate at the
	 * first chain in FCertificates, then every other stored certificate, then every non-X.509 key
	 * info in the signature. If none qualifies, the status of the last attempt is returned, or
	 * ssvsNoKey when no key was tried. The license check comes first and throws when XML is not
	 * licensed.
	 */
	public final TSBXMLSOAPSignatureValidationStatus validate()
	{
		TSBXMLSOAPSignatureValidationStatus result = TSBXMLSOAPSignatureValidationStatus.ssvsUnknown;
		TElXMLKeyInfoX509Data X509Data = null;
		TElX509Certificate Cert = null;
		int i = 0;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltXML))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		
		FSignerCertificate = null;
		FSignerKeyData = null;
		if (getIsCalculated() && FVerifier != null)
		{
			result = TSBXMLSOAPSignatureValidationStatus.ssvsNoKey;
			X509Data = new TElXMLKeyInfoX509Data(false, ((TElXMLSOAPCustomSignatureHandler)this).getCryptoProviderManager(), null);
			((TElXMLSigProcessor)(FVerifier)).setKeyData(X509Data);
			try
			{
				// the first key whose status is other than ordinal 2 is taken as the signer
				if (FCertificates.getChainCount() <= 0)
					Cert = null;
				else
				{
					// getChain(0) yields an index into the storage; that certificate is tried
					// first and then skipped by identity in the loop below.
					Cert = FCertificates.getCertificate(FCertificates.getChain(0));
					X509Data.setCertificate(Cert);
					result = internalValidate();
					if (result.fpcOrdinal() != 2)
					{
						FSignerCertificate = Cert;
						// Returning from inside try still runs finally, which frees the temporary
						// key info and clears the verifier's key data.
						return result;
					}
				}
				
				// Each certificate is set into the same key info object in turn, so the verifier
				// sees one candidate at a time.
				for (int stop = FCertificates.getCount() - 1,_i = 0; _i <= stop; _i++)
				{
					i = _i;
					if (FCertificates.getCertificate(i) != Cert)
					{
						X509Data.setCertificate(FCertificates.getCertificate(i));
						result = internalValidate();
						if (result.fpcOrdinal() != 2)
						{
							FSignerCertificate = FCertificates.getCertificate(i);
							return result;
						}
					}
				}
			}
			finally
			{
				final Object[] tempArr_ = new Object[1];
				tempArr_[0] = X509Data;
				SBUtils.freeAndNil(tempArr_);X509Data = (TElXMLKeyInfoX509Data)(tempArr_[0]); ((TElXMLSigProcessor)(FVerifier)).setKeyData(null);
			}
			
			// no certificate matched: try the non-X.509 key infos of the signature
			for (int stop2 = ((TElXMLSigProcessor)(FVerifier)).getSignature().getKeyInfo().getCount() - 1,_i = 0; _i <= stop2; _i++)
			{
				i = _i;
				// X.509 key infos are excluded because their certificates already reached
				// FCertificates through loadCertificates and were tried above.
				if (((TElXMLSigProcessor)(FVerifier)).getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoData && !(((TElXMLSigProcessor)(FVerifier)).getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data))
				{
					((TElXMLSigProcessor)(FVerifier)).setKeyData(((TElXMLKeyInfoData)(((TElXMLSigProcessor)(FVerifier)).getSignature().getKeyInfo().getItem(i))));
					result = internalValidate();
					((TElXMLSigProcessor)(FVerifier)).setKeyData(null);
					// Key data is cleared right after each attempt, so a failed candidate is not
					// left on the verifier.
					if (result.fpcOrdinal() != 2)
					{
						FSignerKeyData = ((TElXMLKeyInfoData)(((TElXMLSigProcessor)(FVerifier)).getSignature().getKeyInfo().getItem(i)));
						return result;
					}
				}
			}
		}
		else throw new EElXMLSOAPSecurityError(729604, "Cannot validate (signature is not calculated)");
		
		return result;
	}
	
	/**
	 * Validates with only the given certificate. The checks run license, null certificate, then
	 * calculated state, and the certificate is recorded as signer only for a status whose ordinal
	 * is not 2.
	 */
	public final TSBXMLSOAPSignatureValidationStatus validate(TElX509Certificate Certificate)
	{
		TSBXMLSOAPSignatureValidationStatus result = TSBXMLSOAPSignatureValidationStatus.ssvsUnknown;
		TElXMLKeyInfoX509Data X509Data = null;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltXML))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		
		FSignerCertificate = null;
		FSignerKeyData = null;
		if (!(Certificate != null))
			throw new EElXMLSOAPSecurityError(729608, "No certificate");
		
		if (!getIsCalculated() || FVerifier == null)
			throw new EElXMLSOAPSecurityError(729604, "Cannot validate (signature is not calculated)");
		
		X509Data = new TElXMLKeyInfoX509Data(false, ((TElXMLSOAPCustomSignatureHandler)this).getCryptoProviderManager(), null);
		X509Data.setCertificate(Certificate);
		((TElXMLSigProcessor)(FVerifier)).setKeyData(X509Data);
		try
		{
			result = internalValidate();
		}
		finally
		{
			final Object[] tempArr_ = new Object[1];
			tempArr_[0] = X509Data;
			SBUtils.freeAndNil(tempArr_);X509Data = (TElXMLKeyInfoX509Data)(tempArr_[0]); }
		
		if (result.fpcOrdinal() != 2)
			FSignerCertificate = Certificate;
		
		return result;
	}
	
	/**
	 * Like the certificate overload but uses KeyData directly; here the key data stays set on the
	 * verifier after the call.
	 */
	public final TSBXMLSOAPSignatureValidationStatus validate(TElXMLKeyInfoData KeyData)
	{
		TSBXMLSOAPSignatureValidationStatus result = TSBXMLSOAPSignatureValidationStatus.ssvsUnknown;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltXML))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		
		FSignerCertificate = null;
		FSignerKeyData = null;
		if (!(KeyData != null))
			throw new EElXMLSOAPSecurityError(729609, "No key data");
		
		if (!getIsCalculated() || FVerifier == null)
			throw new EElXMLSOAPSecurityError(729604, "Cannot validate (signature is not calculated)");
		
		((TElXMLSigProcessor)(FVerifier)).setKeyData(KeyData);
		result = internalValidate();
		if (result.fpcOrdinal() != 2)
			FSignerKeyData = KeyData;
		
		return result;
	}
	
	/**
	 * Without AutoGenerateId, an element that has no Id and gets no CustomId makes
	 * internalAddReference throw 729606.
	 */
	public final int addReference(TElXMLDOMElement Element)
	{
		int result = 0;
		result = internalAddReference(Element, "", false);
		return result;
	}
	
	public final int addReference(TElXMLDOMElement Element, boolean AutoGenerateId)
	{
		int result = 0;
		result = internalAddReference(Element, "", AutoGenerateId);
		return result;
	}
	
	public final int addReference(TElXMLDOMElement Element, String /* unicodestring */ CustomId)
	{
		int result = 0;
		result = internalAddReference(Element, CustomId, false);
		return result;
	}
	
	/**
	 * The TElXMLCustomElement overloads reference the wrapped DOM element; a null wrapper throws
	 * 725003 before internalAddReference runs.
	 */
	public final int addReference(TElXMLCustomElement Element)
	{
		int result = 0;
		if (Element != null)
			result = internalAddReference(Element.getXMLElement(), "", false);
		else throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
		
		return result;
	}
	
	public final int addReference(TElXMLCustomElement Element, boolean AutoGenerateId)
	{
		int result = 0;
		if (Element != null)
			result = internalAddReference(Element.getXMLElement(), "", AutoGenerateId);
		else throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
		
		return result;
	}
	
	public final int addReference(TElXMLCustomElement Element, String /* unicodestring */ CustomId)
	{
		int result = 0;
		if (Element != null)
			result = internalAddReference(Element.getXMLElement(), CustomId, false);
		else throw new EElXMLSOAPSecurityError(725003, "No XML element available.");
		
		return result;
	}
	
	/**
	 * Adds a reference whose content comes from Stream under the URI FileNameURI, with no Id
	 * handling, and returns its index in the list. The digest method is the same one
	 * createStandardReference uses.
	 */
	public final int addReference(TElStream Stream, String /* unicodestring */ FileNameURI)
	{
		int result = 0;
		TElXMLReference Ref = null;
		if (getIsCalculated())
			throw new EElXMLSOAPSecurityError(729603, "Cannot sign (signature already calculated)");
		
		Ref = new TElXMLReference();
		Ref.setDigestMethod(FReferencesDigestMethod);
		Ref.setURI(FileNameURI);
		Ref.setURIStream(Stream);
		result = getReferences().add(Ref);
		return result;
	}
	
	/**
	 * Returns the associated verifier object.
	 * 
	 * 
	 */
	public TElXMLVerifier getVerifier()
	{
		TElXMLVerifier result = null;
		result = FVerifier;
		return result;
	}
	
	/**
	 * Returns a storage with loaded certificates.
	 * 
	 * 
	 */
	public TElCustomCertStorage getCertificates()
	{
		TElCustomCertStorage result = null;
		result = FCertificates;
		return result;
	}
	
	/**
	 * Returns the signer's certificate.
	 * 
	 * 
	 */
	public TElX509Certificate getSignerCertificate()
	{
		TElX509Certificate result = null;
		result = FSignerCertificate;
		return result;
	}
	
	/**
	 * Returns signer's key data.
	 * 
	 * 
	 */
	public TElXMLKeyInfoData getSignerKeyData()
	{
		TElXMLKeyInfoData result = null;
		result = FSignerKeyData;
		return result;
	}
	
	/**
	 * Specifies the digest method.
	 * 
	 * 
	 */
	public short getReferencesDigestMethod()
	{
		short result = 0;
		result = FReferencesDigestMethod;
		return result;
	}
	
	/**
	 * Specifies the digest method.
	 * 
	 * 
	 */
	public void setReferencesDigestMethod(short newValue)
	{
		// Only references created after the change use the new value; ones already in the list
		// keep theirs.
		FReferencesDigestMethod = newValue;
	}
	
	/**
	 * Specifies the associated [@link TElXAdESProcessor] component.
	 * 
	 * 
	 */
	public TElXAdESProcessor getXAdESProcessor()
	{
		TElXAdESProcessor result = null;
		result = FXAdESProcessor;
		return result;
	}
	
	/**
	 * Specifies the associated [@link TElXAdESProcessor] component.
	 * 
	 * 
	 */
	public void setXAdESProcessor(TElXAdESProcessor newValue)
	{
		// Leaves FOwnXAdESProcessor unchanged; set that separately to decide whether reset frees
		// the processor.
		FXAdESProcessor = (TElXAdESProcessor)(newValue);
	}
	
	/**
	 * True if we control the XAdES processor instance.
	 * 
	 * 
	 */
	public boolean getOwnXAdESProcessor()
	{
		boolean result = false;
		result = FOwnXAdESProcessor;
		return result;
	}
	
	/**
	 * True if we control the XAdES processor instance.
	 * 
	 * 
	 */
	public void setOwnXAdESProcessor(boolean newValue)
	{
		FOwnXAdESProcessor = newValue;
	}
	
	/**
	 * Set up the signing parameters here.
	 * 
	 * 
	 */
	public TSBXMLSOAPSignEvent getOnPrepareSignature()
	{
		// Returns a copy, so changing the result has no effect until it is passed to the setter.
		TSBXMLSOAPSignEvent result = new TSBXMLSOAPSignEvent();
		FOnPrepareSignature.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Set up the signing parameters here.
	 * 
	 * 
	 */
	public void setOnPrepareSignature(TSBXMLSOAPSignEvent newValue)
	{
		// Copies the value into the stored event instead of keeping newValue itself.
		newValue.fpcDeepCopy(FOnPrepareSignature);
	}
	
	/**
	 * Coming before signing (after signer is initialized).
	 * 
	 * 
	 */
	public TSBXMLSOAPSignEvent getOnBeforeSign()
	{
		TSBXMLSOAPSignEvent result = new TSBXMLSOAPSignEvent();
		FOnBeforeSign.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Coming before signing (after signer is initialized).
	 * 
	 * 
	 */
	public void setOnBeforeSign(TSBXMLSOAPSignEvent newValue)
	{
		newValue.fpcDeepCopy(FOnBeforeSign);
	}
	
	/**
	 * Coming after signing.
	 * 
	 * 
	 */
	public TSBXMLSOAPSignEvent getOnAfterSign()
	{
		TSBXMLSOAPSignEvent result = new TSBXMLSOAPSignEvent();
		FOnAfterSign.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Coming after signing.
	 * 
	 * 
	 */
	public void setOnAfterSign(TSBXMLSOAPSignEvent newValue)
	{
		newValue.fpcDeepCopy(FOnAfterSign);
	}
	
	
	protected static boolean isSignatureSupported__fpcvirtualclassmethod__(Class c, TElXMLDOMElement SignatureElement)
	{
		boolean result = false;
		result = TElXMLSOAPCustomSignatureHandler.isSignatureSupported__fpcvirtualclassmethod__(c, SignatureElement);
		return result;
	}
	
	/**
	 * Target that create looks up by name; it builds a handler with the parameterless constructor.
	 */
	public static TElXMLSOAPBaseSignatureHandler create__fpcvirtualclassmethod__(Class c)
	{
		TElXMLSOAPBaseSignatureHandler result = null;
		result = new TElXMLSOAPBaseSignatureHandler();
		return result;
	}
	
	
	/**
	 * Looks up create__fpcvirtualclassmethod__ by name on class c through a procedure variable and
	 * calls it, so the lookup is made on c rather than fixed to this class.
	 */
	public static TElXMLSOAPBaseSignatureHandler create(Class c)
	{
		ClassMethodProcVar pv = new ClassMethodProcVar();
		
		TElXMLSOAPBaseSignatureHandler result = null;
		((ClassMethodProcVar)(new ClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}))).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	
	public static String getName(Class c)
	{
		String result = "";
		result = TElXMLSOAPCustomSignatureHandler.getName(c);
		return result;
	}
	
	protected static boolean isSignatureSupported(Class c, TElXMLDOMElement SignatureElement)
	{
		boolean result = false;
		result = TElXMLSOAPCustomSignatureHandler.isSignatureSupported(c, SignatureElement);
		return result;
	}
	

	/**
	 * Typed procedure variable whose invoke casts the call's result to this handler type; create
	 * is its only user.
	 */
	private static final class ClassMethodProcVar extends FpcBaseProcVarType
	{
		public ClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public ClassMethodProcVar(TMethod meth)
		{
			super(meth);
		}
		
		public ClassMethodProcVar()
		{
			super();
		}
		
		public final TElXMLSOAPBaseSignatureHandler invoke()
		{
			TElXMLSOAPBaseSignatureHandler result = null;
			result = (TElXMLSOAPBaseSignatureHandler)invokeObjectFunc(new Object[]{});
			return result;
		}
		
	}

	
}
