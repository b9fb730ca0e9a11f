/*
 * Creates and checks XML digital signatures over the entries of an OpenDocument package, and
 * stores each signature as a document-signatures XML part inside that package. Signing starts by
 * collecting signed entries through addDocument or addSignedEntry and can build XAdES properties
 * with generateXAdES. Each sign overload then runs internalSign, which makes one reference per
 * entry and one reference to a dc:date signature-time property, writes the XML into the package
 * and sets the calculated flag. The initiateAsyncSign overloads run the same path with the async
 * fields set and return a state, which completeAsyncSign later finishes and writes back.
 * Validation needs a loaded or calculated signature: loadFromXML rebuilds the verifier, the signed
 * entries and the certificate list, and the validate overloads try candidate keys through
 * internalValidate. Most mutators refuse to run once the signature is calculated, and reset
 * returns the handler to its empty state.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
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
import ObnoRix.XML.TSBXMLDateTimeFormat;
import ObnoRix.XMLSecurity.TElXAdESProcessor;
import ObnoRix.XMLSecurity.TElXAdESSigner;
import ObnoRix.XMLSecurity.TElXAdESVerifier;
import ObnoRix.XMLSecurity.TElXMLKeyInfoData;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;
import ObnoRix.XMLSecurity.TElXMLObject;
import ObnoRix.XMLSecurity.TElXMLProperty;
import ObnoRix.XMLSecurity.TElXMLReference;
import ObnoRix.XMLSecurity.TElXMLSigProcessor;
import ObnoRix.XMLSecurity.TElXMLSignatureProperties;
import ObnoRix.XMLSecurity.TElXMLSigner;
import ObnoRix.XMLSecurity.TElXMLVerifier;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElOpenOfficeSignatureHandler extends TElOpenOfficeCustomSignatureHandler
{
	/**
	 * Hook that internalSign calls after references and key data are set on the signer and before
	 * the signature is generated. It is skipped when no handler code is assigned.
	 */
	TSBOfficeXMLSignEvent FOnPrepareSignature;
	/**
	 * Hook called after the signature-time object is attached and before the signature is saved or
	 * the async sign is started.
	 */
	TSBOfficeXMLSignEvent FOnBeforeSign;
	/**
	 * Hook called after save or initiateAsyncSign and before the XML is written into the package.
	 */
	TSBOfficeXMLSignEvent FOnAfterSign;
	
	/**
	 * ID placed on the Signature element at signing. It is random for each instance, and
	 * loadFromXML replaces it with the ID of the loaded signature. reset leaves it unchanged.
	 */
	String FSignatureId;
	/**
	 * ID of the signature-time property found by loadFromXML. It is empty until then and after
	 * reset, and while it is empty internalValidate skips the check that some reference covers it.
	 */
	String FSignatureTimeId;
	/**
	 * Signed entries in reference order. The handler frees them in reset and in deleteSignedEntry.
	 */
	ArrayList FSignedEntries;
	/**
	 * dc:date value written into the signature-time property. If it is still empty at signing, it
	 * is filled with the current UTC time.
	 */
	TElOfficeXMLDCDate FSignatureTime;
	/**
	 * Verifier built by loadFromXML. It is null until a signature is loaded, and in that case the
	 * validate overloads call reloadSignature first.
	 */
	TElXMLVerifier FVerifier;
	/**
	 * Certificates gathered from the signature's X.509 key info by loadCertificates. The
	 * no-argument validate tries them as verification keys.
	 */
	TElCustomCertStorage FCertificates;
	/**
	 * Certificate that made a validate overload return a status whose ordinal is not 3. It is
	 * cleared at the start of every validate call.
	 */
	TElX509Certificate FSignerCertificate;
	/**
	 * Key data that made a validate overload return a status whose ordinal is not 3. It is cleared
	 * at the start of every validate call.
	 */
	TElXMLKeyInfoData FSignerKeyData;
	/**
	 * Digest method code used for the signature-time reference, for entries added by path and for
	 * the XAdES digests. loadFromXML restores it from the loaded signature, and reset sets it back
	 * to 1.
	 */
	short FDigestMethod;
	
	/**
	 * State returned by the signer's initiateAsyncSign and handed back to the caller by
	 * endAsyncOperation.
	 */
	TElDCAsyncState FAsyncState;
	/**
	 * True only between beginAsyncOperation and endAsyncOperation. While true, internalSign takes
	 * its async branches and sign(Certificate) accepts a null certificate.
	 */
	boolean FAsyncMode;
	/**
	 * Parameters passed to the signer's initiateAsyncSign. Null when an overload without Pars is
	 * used.
	 */
	TElDCParameters FAsyncPars;
	/**
	 * Extra data passed to the signer's initiateAsyncSign. It keeps its value after
	 * endAsyncOperation and is emptied only by the next begin or by reset.
	 */
	byte[] FAsyncData;
	/**
	 * XAdES processor. internalSign passes it to the signer only when it is a TElXAdESSigner,
	 * while loadFromXML replaces it with a verifier.
	 */
	TElXAdESProcessor FXAdESProcessor;
	/**
	 * When true, reset and generateXAdES free the current processor. When false, they only drop
	 * the reference to it.
	 */
	boolean FOwnXAdESProcessor;
	
	/**
	 * Arms async mode before a sign call. The state is cleared here, so a sign that fails before
	 * reaching the async step leaves endAsyncOperation returning null.
	 */
	final void beginAsyncOperation(TElDCParameters Pars, byte[] AdditionalData)
	{
		FAsyncMode = true;
		FAsyncPars = Pars;
		FAsyncState = null;
		FAsyncData = SBUtils.cloneArray(AdditionalData);
	}
	
	/**
	 * Leaves async mode and returns the collected state. Every caller runs it from a finally
	 * block, so the mode flag and parameters are reset even when sign throws.
	 */
	final TElDCAsyncState endAsyncOperation()
	{
		TElDCAsyncState result = null;
		FAsyncMode = false;
		FAsyncPars = null;
		result = FAsyncState;
		return result;
	}
	
	/**
	 * Builds the signature and writes it into the package; the public sign overloads have already
	 * checked the calculated flag, the package, the entry list and the key. The XML goes into the
	 * base class's document, which is created here on first use. FCalculated is set only when
	 * every step has succeeded, including writing the stream, because an exception skips the last
	 * statement.
	 */
	final void internalSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		final String OPENOFFICE_DC_NS = "http://purl.org/dc/elements/1.1/";
		final String OPENDOC_NS = "urn:oasis:names:tc:opendocument:xmlns:digitalsignature:1.0";
		
		TSBObject resultObj = new TSBObject();
		String sigName = "";
		TElXMLSigner Signer = null;
		TElStream stream = null;
		TElXMLReference Ref = null;
		TElXMLObject Obj = null;
		TElXMLSignatureProperties SigProps = null;
		TElXMLProperty Prop = null;
		TElXMLDOMNode SigNode = null;
		TElXMLDOMElement El = null;
		
		int i = 0;
		int c = 0;
		
		// The manifest is flushed first, so entry digests computed below read the manifest stream
		// as it is currently written.
		super.FPackage.flushManifest();
		
		// A preset signature time is kept, and only an empty value is replaced with the current
		// UTC time. This lets a caller fix the time through getSignatureTime before signing.
		String sTime = FSignatureTime.getValue();
		final int tLen = sTime == null ? 0 : sTime.length();		
		if (tLen == 0)
			FSignatureTime.setValueUTC(SBUtils.utcNow());
		
		// With no document yet, a new owned document with a document-signatures root is created
		// and a free part name is chosen. With an existing document, the element and
		// FSignaturePath from the earlier load are reused.
		if (super.FXMLDocument == null)
		{
			super.FXMLDocument = new TElXMLDOMDocument();
			super.FOwnXMLDocument = true;
			super.FXMLDocument.appendChild(super.FXMLDocument.createElementNS(OPENDOC_NS, "document-signatures"));
			sigName = "META-INF/documentsignatures";
			// Numbering starts at 1 and stops at the first unused name. For example, if
			// documentsignatures.xml and documentsignatures1.xml both exist, the path becomes
			// META-INF/documentsignatures2.xml.
			if (super.FPackage.streamExists("" + sigName + ".xml"))
			{
				for (i = 1; true; i++)
				{
					if (!(super.FPackage.streamExists("" + sigName + SBStrUtils.intToStr(i) + ".xml")))
					{
						sigName = "" + sigName + SBStrUtils.intToStr(i);
						break;
					}
				}
			}
			super.FSignaturePath = sigName + ".xml";
		}
		
		// The signer is freed in the finally block below, whether signing succeeds or fails.
		Signer = new TElXMLSigner(null);
		try
		{
			Signer.setCryptoProviderManager(getCryptoProviderManager());
			// Only a TElXAdESSigner is handed over, so a verifier left by loadFromXML is ignored.
			// Qualifying properties are generated here only when generateXAdES or the caller has
			// not already produced them.
			if (FXAdESProcessor instanceof TElXAdESSigner)
			{
				Signer.setXAdESProcessor((TElXAdESSigner)FXAdESProcessor);
				if (Signer.getXAdESProcessor().getQualifyingProperties() == null)
					Signer.getXAdESProcessor().generate();
			}
			
			// Signature type and canonicalization are fixed codes. The signature method comes from
			// the sign overload that was called.
			Signer.setSignatureType((short)4);
			Signer.setCanonicalizationMethod((short)1);
			Signer.setSignatureMethod(SignatureMethod);
			
			// One reference per signed entry, in list order. An entry whose reference has no
			// digest yet gets it computed now, while a preset digest is kept.
			for (i = 0, c = FSignedEntries.getCount() - 1; i <= c; i++)
			{
				Ref = ((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).createReference();
				
				final byte[] entryDigestVal = Ref.getDigestValue();
				int digestLen = entryDigestVal == null ? 0 : entryDigestVal.length;
				
				if (digestLen == 0)
					((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).calculateDigest(Ref);
				Signer.getReferences().add(Ref);
			}
			
			// Random ID that ties the extra reference to the signature-time property built after
			// generation. For example, a generated 4242 gives the URI #idSignatureTime-4242 and
			// the property ID idSignatureTime-4242. sigName can be reused here because the part
			// name is already stored in FSignaturePath.
			sigName = "idSignatureTime-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(0x7fffffff) & 0xffffffffL);
			Ref = new TElXMLReference();
			Ref.setURI("" + "#" + sigName);
			Ref.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
			// This reference takes FDigestMethod, so a setDigestMethod call made before signing
			// changes it.
			Ref.setDigestMethod(FDigestMethod);
			Signer.getReferences().add(Ref);
			
			// The key data stays owned by the caller. The sign overloads free their temporary
			// X509Data only after internalSign returns.
			Signer.setIncludeKey(IncludeKey);
			((TElXMLSigProcessor)Signer).setKeyData(KeyData);
			
			// The prepare hook receives the fully configured signer before anything is generated.
			doPrepareSignature(Signer);
			
			// The two branches differ only in the signer calls. Every later step runs in both
			// modes, except the save/initiate step further down.
			if (!FAsyncMode)
			{
				Signer.generateSignature();
			}
			else
			{
				Signer.generateSignatureAsync();
			}
			
			((TElXMLSigProcessor)Signer).getSignature().setSignaturePrefix("#default");
			((TElXMLSigProcessor)Signer).getSignature().setID(FSignatureId);
			
			// Signature-time object: a signature property with the same ID as the reference added
			// above and a target of the Signature's ID. It holds the dc:date element inside a
			// wrapper element that the property owns.
			Obj = new TElXMLObject();
			((TElXMLSigProcessor)Signer).getSignature().getObjects().add(Obj);
			
			Prop = new TElXMLProperty();
			Prop.setID(sigName);
			Prop.setTarget("" + "#" + ((TElXMLSigProcessor)Signer).getSignature().getID());
			Prop.setPropertyNode(super.FXMLDocument.createElement("dummy"));
			Prop.setOwnPropertyNode(true);
			
			// The date is serialized into the handler's document and given the dc prefix for the
			// Dublin Core namespace. This is the element loadFromXML later finds with
			// findChildElement.
			El = ((TElXMLCustomElement)FSignatureTime).saveToXML(super.FXMLDocument);
			SBXMLUtils.addPrefixes(El, "dc", OPENOFFICE_DC_NS);
			Prop.getPropertyNode().appendChild(El);
			
			SigProps = new TElXMLSignatureProperties();
			SigProps.add(Prop);
			
			Obj.getDataList().add(SigProps);
			
			// The before-sign hook sees the complete signature, including the time object, before
			// it is saved.
			doBeforeSign(Signer);
			
			// The document root is passed in a TSBObject holder. save or initiateAsyncSign places
			// the signature under it and may replace the node held in resultObj.
			SigNode = super.FXMLDocument.getDocumentElement();
			
			if (!FAsyncMode)
			{
				TSBObject.assign(SigNode).fpcDeepCopy(resultObj);
				Signer.save(resultObj);
				SigNode = (TElXMLDOMNode)resultObj.value;
			}
			else
			{
				TSBObject.assign(SigNode).fpcDeepCopy(resultObj);
				FAsyncState = Signer.initiateAsyncSign(FAsyncPars, resultObj, FAsyncData);
				SigNode = (TElXMLDOMNode)resultObj.value;
			}
			
			// The after-sign hook runs before the XML is written, so any change it makes to the
			// document is included in the stored part.
			doAfterSign(Signer);
			
			// The signature element is kept in the base class for later reloadSignature and for ID
			// lookups in internalValidate.
			super.FXMLElement = ((TElXMLCustomElement)((TElXMLSigProcessor)Signer).getSignature()).getXMLElement();
			
			// A new part is created when the path is unused, and otherwise the existing stream is
			// reused. Either way the stream is closed in the finally, even if saving fails.
			if (!super.FPackage.streamExists(super.FSignaturePath))
				stream = super.FPackage.createStream(super.FSignaturePath, 65536L);
			else
				stream = super.FPackage.getStream(super.FSignaturePath, false);
			
			try
			{
				super.FXMLDocument.saveToStream(stream);
			}
			finally
			{
				super.FPackage.closeStream(stream);
			}
		}
		finally
		{
			// The signer and the temporary string are released whether or not signing succeeded.
			Object[] os = new Object[] { Signer };
			SBUtils.freeAndNil(os);
			Signer = (TElXMLSigner) os[0];
			String[] ss = new String[] { sigName };
			SBUtils.releaseString(ss);
			sigName = ss[0];
		}
		
		// Reached only when no step threw. From here on, sign, addSignedEntry and the other
		// mutators refuse to run until reset.
		FCalculated = true;
	}
	
	/**
	 * Checks the loaded signature with whatever key data the caller has set on FVerifier and maps
	 * the outcome to a status. A failed signature becomes osvsNoCertificate when the verifier
	 * still wants key data, and osvsInvalidSignature otherwise. On success, each same-document
	 * reference is resolved and checked, and the entries are then validated or marked invalid as a
	 * group.
	 */
	final TSBOpenOfficeSignatureValidationStatus internalValidate()
	{
		String entryPath = "";
		TSBOpenOfficeSignatureValidationStatus result = TSBOpenOfficeSignatureValidationStatus.osvsUnknown;
		TElXMLReference Ref = null;
		int i = 0;
		int c = 0;
		boolean Found = false;
		
		if (!FVerifier.validateSignature())
		{
			if (!FVerifier.getKeyDataNeeded())
				result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidSignature;
			else
				result = TSBOpenOfficeSignatureValidationStatus.osvsNoCertificate;
		}
		else
		{
			result = TSBOpenOfficeSignatureValidationStatus.osvsValid;
			
			Found = false;
			// A '#id' URI is resolved with findElementById from the signature document's root, and
			// an empty URI means the whole document element. One failing digest sets
			// osvsInvalidReferenceDigest, but the loop still goes on through the remaining
			// references.
			for (i = 0, c = FVerifier.getReferences().getCount() - 1; i <= c; i++)
			{
				Ref = FVerifier.getReferences().getReference(i);
				
				final String refURI = Ref.getURI();
				int refUriLen = refURI == null ? 0 : refURI.length();
				
				// references to package entries are validated through the signed entries below
				if ((refUriLen > 0) && (Ref.getURI().charAt(0) != '#'))
					continue;
				
				if (refUriLen != 0)
				{
					// Found records that some reference targets the signature-time property; for
					// example, #idSignatureTime-4242 matches when FSignatureTimeId is
					// idSignatureTime-4242.
					if (Ref.getURI().compareTo("" + "#" + FSignatureTimeId) == 0)
					{
						Found = true;
					}
					
					String[] idHolder = new String[1];
					boolean hasId = SBXMLUtils.extractIdFromLocalURI(Ref.getURI(), idHolder);
					entryPath = idHolder[0];
					// The URI node is set only when a non-empty ID is extracted. Otherwise
					// validateReference runs with the reference as it is.
					if (hasId && entryPath != null && entryPath.length() > 0)
						Ref.setURINode(SBXMLUtils.findElementById(super.FXMLElement.getOwnerDocument().getDocumentElement(), entryPath));
					
					String[] ss = new String[] { entryPath };
					SBUtils.releaseString(ss);
					entryPath = ss[0];
				}
				else 
				{
					Ref.setURINode(super.FXMLElement.getOwnerDocument().getDocumentElement());
				}
				
				if (!FVerifier.validateReference(Ref))
					result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidReferenceDigest;
			}
			
			// A loaded signature-time property that no reference covers is reported as a bad
			// reference digest. With an empty FSignatureTimeId this check is skipped.
			if (!Found && (FSignatureTimeId != null && FSignatureTimeId.length() > 0))
				result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidReferenceDigest;
		}
		
		// For results with ordinal 1, 4 or 5, each entry's validate runs because it is the left
		// operand of &&, so every entry status is refreshed even when the overall result cannot
		// change. Only a result with ordinal 1 is downgraded to osvsValidButNotEntries, when some
		// entry's status ordinal is not 1. Any other result marks every entry
		// oevsInvalidSignature.
		if (result.fpcOrdinal() == 1 || result.fpcOrdinal() == 5 || result.fpcOrdinal() == 4)
		{
			for (i = 0, c = FSignedEntries.getCount() - 1; i <= c; i++)
			{
				if ((((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).validate().fpcOrdinal() != 1) && (result.fpcOrdinal() == 1))
				{
					result = TSBOpenOfficeSignatureValidationStatus.osvsValidButNotEntries;
				}
			}
		}
		else 
		{
			for (i = 0, c = FSignedEntries.getCount() - 1; i <= c; i++)
			{
				((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).FValidationStatus = TSBOpenOfficeEntryValidationStatus.oevsInvalidSignature;
			}
		}
		
		return result;
	}
	
	/**
	 * Copies the certificates carried by each X.509 key info item of the loaded signature into
	 * FCertificates. The single certificate is added when set, and the item's whole storage is
	 * exported when present. Other key info types are skipped.
	 */
	final void loadCertificates()
	{
		TElXMLKeyInfoX509Data X509Data = null;
		int i = 0;
		int c = 0;
		
		for (i = 0, c = FVerifier.getSignature().getKeyInfo().getCount() - 1; i <= c; i++)
		{
			if (FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data)
			{
				X509Data = (TElXMLKeyInfoX509Data)FVerifier.getSignature().getKeyInfo().getItem(i);
				if (X509Data.getCertificate() != null)
					FCertificates.add(X509Data.getCertificate(), true);
				
				if (X509Data.getCertStorage() != null)
					X509Data.getCertStorage().exportTo(FCertificates);
			}
		}
	}
	
	/**
	 * Rebuilds the verifier and entries from the stored signature element. The document ownership
	 * flag is saved and restored afterwards, even when loading throws, so the document created by
	 * internalSign keeps its ownership whatever the loader sets.
	 */
	final void reloadSignature()
	{
		boolean OwnDoc = false;

		OwnDoc = super.FOwnXMLDocument;

		try
		{
			loadFromXML(super.FXMLElement, super.FPackage, super.FSignaturePath);
		}
		finally
		{
			super.FOwnXMLDocument = OwnDoc;
		}
	}
	
	//-------------
	
	public final int getSignedEntryCount()
	{
		// Counts only the entries currently in the list, including those added by loadFromXML.
		int result = 0;
		result = FSignedEntries.getCount();
		return result;
	}
	
	/**
	 * Allowed only before the signature is calculated. Entries already added by path keep the
	 * method they got when they were created. The new value reaches later entries, the
	 * signature-time reference and the digests of a later generateXAdES.
	 */
	public final void setDigestMethod(short Value)
	{
		if (!getIsCalculated())
		{
			FDigestMethod = Value;
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)");
		}
	}
	
	public final TElOpenOfficeSignedEntry getSignedEntry(int Index)
	{
		TElOpenOfficeSignedEntry result = null;
		// The index must lie in 0..count-1. For example, with 3 entries an index of 3 or -1
		// throws, and the index is put into the message.
		if (Index < 0 || FSignedEntries.getCount() <= Index)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		
		result = (TElOpenOfficeSignedEntry)FSignedEntries.getItem(Index);
		return result;
	}
	
	protected void doPrepareSignature(TElXMLSigner Signer)
	{
		// Each event helper calls the handler only when code is assigned to the event, so an
		// unassigned event costs nothing.
		if (FOnPrepareSignature.method.code != null) FOnPrepareSignature.invoke(this, Signer);
	}
	
	protected void doBeforeSign(TElXMLSigner Signer)
	{
		if (FOnBeforeSign.method.code != null) FOnBeforeSign.invoke(this, Signer);
	}
	
	protected void doAfterSign(TElXMLSigner Signer)
	{
		if (FOnAfterSign.method.code != null) FOnAfterSign.invoke(this, Signer);
	}
	
	@Override
	protected void loadFromXML(TElXMLDOMElement AElement, TElOpenOfficePackage APackage, String ASignaturePath)
	{
		final String OPENOFFICE_DC_NS = "http://purl.org/dc/elements/1.1/";

		String propId = "";
		String entryPath = "";
		int i = 0;
		int j = 0;
		int c = 0;
		int cc = 0;
		TElXMLReference Ref = null;
		TElXMLSignatureProperties SigProps = null;
		TElXMLProperty Prop = null;
		TElOpenOfficeSignedEntry SignedEntry = null;
		TElXMLDOMElement El = null;
		
		super.loadFromXML(AElement, APackage, ASignaturePath);
		FVerifier = new TElXMLVerifier(null);
		FVerifier.setCryptoProviderManager(getCryptoProviderManager());
		FOwnXAdESProcessor = true;
		
		FXAdESProcessor = new TElXAdESVerifier(null);
		FVerifier.setXAdESProcessor((TElXAdESVerifier)FXAdESProcessor);
		
		FVerifier.load(AElement);
		
		Prop = null;
		
		// The search stops at the first non-empty TElXMLSignatureProperties in object order and
		// takes its first property. The inner break only leaves the data loop, so the check after
		// it ends the object loop.
		for (i = 0, c = FVerifier.getSignature().getObjects().getCount() - 1; i <= c; i++)
		{
			for (j = 0, cc = FVerifier.getSignature().getObjects().getObject(i).getDataList().getCount() - 1; j <= cc; j++)
			{
				if (FVerifier.getSignature().getObjects().getObject(i).getDataList().getItem(j) instanceof TElXMLSignatureProperties)
				{
					SigProps = (TElXMLSignatureProperties)FVerifier.getSignature().getObjects().getObject(i).getDataList().getItem(j);
					if (SigProps.getCount() > 0)
					{
						Prop = SigProps.getPropery(0);
						break;
					}
				}
			}
			if (Prop != null) break;
		}
		
		if (Prop != null)
		{
			propId = Prop.getID();
			// The digest method of the reference that points at that property becomes
			// FDigestMethod. With no such reference, the current value stays.
			for (i = 0, c = FVerifier.getReferences().getCount() - 1; i <= c; i++)
			{
				if (("" + "#" + propId).equals(FVerifier.getReferences().getReference(i).getURI()))
				{
					FDigestMethod = FVerifier.getReferences().getReference(i).getDigestMethod();
					break;
				}
			}
		}
		
		// Every reference whose URI is non-empty and does not start with '#' names a package part.
		// Its URI is resolved against the package root before the new entry loads from the
		// reference.
		for (i = 0, c = FVerifier.getReferences().getCount() - 1; i <= c; i++)
		{
			Ref = FVerifier.getReferences().getReference(i);
			
			final String refURI = Ref.getURI();
			int refURILen = refURI == null ? 0 : refURI.length();
			
			if ((refURILen > 0) && (Ref.getURI().charAt(0) != '#'))
			{
				entryPath = SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(Ref.getURI()));
				SignedEntry = new TElOpenOfficeSignedEntry(this);
				// If an entry fails to load, it is freed and the error is rethrown. Entries added
				// before it stay in the list.
				try
				{
					SignedEntry.loadFromReference(Ref, entryPath);
					FSignedEntries.add(SignedEntry);
				}
				catch (java.lang.Throwable fpcException)
				{
					Object[] os = new Object[] { SignedEntry };
					SBUtils.freeAndNil(os);
					SignedEntry = (TElOpenOfficeSignedEntry) os[0];
					throw fpcException;
				}
			}
		}
		
		FSignatureId = ((TElXMLSigProcessor)FVerifier).getSignature().getID();
		
		// The time property is accepted when it has no target or when it targets this signature's
		// ID. For example, with signature ID idSignature-77, the target #idSignature-77 matches
		// and #other does not, which leaves FSignatureTimeId empty.
		if (Prop != null)
		{
			final String propTarget = Prop.getTarget();
			int propTargLen = propTarget == null ? 0 : propTarget.length();
			
			if ((propTargLen == 0) || (Prop.getTarget().compareTo("" + "#" + FSignatureId) == 0))
			{
				FSignatureTimeId = Prop.getID();
				El = SBXMLUtils.findChildElement(Prop.getPropertyNode(), "date", OPENOFFICE_DC_NS, "dc");
				// Without a dc:date child, the ID is still recorded but FSignatureTime keeps its
				// previous value.
				if (El != null)
					FSignatureTime.loadFromXML(El);
			}
		}
		
		// Certificates are collected last, after the verifier has loaded the key info.
		loadCertificates();
		
		String[] ss = new String[] { entryPath };
		SBUtils.releaseString(ss);
		entryPath = ss[0];
		String[] ss1 = new String[] { propId };
		SBUtils.releaseString(ss1);
		propId = ss1[0];
	}
	
	/**
	 * True only for the document format with ordinal 4 together with a relationship type equal to
	 * the OpenDocument digital-signature namespace. Any other combination gives false.
	 */
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class cls, String RelType, TSBOfficeDocumentFormat DocumentFormat)
	{
		final String OPENDOC_NS = "urn:oasis:names:tc:opendocument:xmlns:digitalsignature:1.0";

		boolean result = false;

		if ((DocumentFormat.fpcOrdinal() != 4) || !OPENDOC_NS.equals(RelType))
			result = false;
		else
			result = true;
		
		return result;
	}
	
	public TElOpenOfficeSignatureHandler(TSBBaseObject Owner)
	{
		// Both constructors set the same defaults: empty events and entry list, a date format with
		// seconds and no time zone, digest method 1, a random signature ID, and no verifier or
		// XAdES processor.
		super(Owner);
		FOnPrepareSignature = new TSBOfficeXMLSignEvent();
		FOnBeforeSign = new TSBOfficeXMLSignEvent();
		FOnAfterSign = new TSBOfficeXMLSignEvent();
		FSignedEntries = new ArrayList();
		FSignatureTime = new TElOfficeXMLDCDate();
		FSignatureTime.setDateTimeFormat(TSBXMLDateTimeFormat.xdfDateTimeWithSeconds);
		FSignatureTime.setIncludeTimeZone(false);
		FCertificates = new TElMemoryCertStorage(null);
		FDigestMethod = 1;
		// Example: a generated value of 12345 gives idSignature-12345. The mask turns the value
		// into a long before it is formatted.
		FSignatureId = "idSignature-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(0x7fffffff) & 0xffffffffL);
		FSignatureTimeId = "";
		FVerifier = null;
		FSignerCertificate = null;
		FSignerKeyData = null;
		FAsyncMode = false;
		FAsyncState = null;
		FAsyncPars = null;
		FAsyncData = SBUtils.emptyArray();
		FXAdESProcessor = null;
		FOwnXAdESProcessor = false;
	}
	
	public TElOpenOfficeSignatureHandler()
	{
		// Same initialization as the owner constructor. The two bodies must be kept in step when
		// fields are added.
		super();
		FOnPrepareSignature = new TSBOfficeXMLSignEvent();
		FOnBeforeSign = new TSBOfficeXMLSignEvent();
		FOnAfterSign = new TSBOfficeXMLSignEvent();
		FSignedEntries = new ArrayList();
		FSignatureTime = new TElOfficeXMLDCDate();
		FSignatureTime.setDateTimeFormat(TSBXMLDateTimeFormat.xdfDateTimeWithSeconds);
		FSignatureTime.setIncludeTimeZone(false);
		FCertificates = new TElMemoryCertStorage(null);
		FDigestMethod = 1;
		FSignatureId = "idSignature-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(0x7fffffff) & 0xffffffffL);
		FSignatureTimeId = "";
		FVerifier = null;
		FSignerCertificate = null;
		FSignerKeyData = null;
		FAsyncMode = false;
		FAsyncState = null;
		FAsyncPars = null;
		FAsyncData = SBUtils.emptyArray();
		FXAdESProcessor = null;
		FOwnXAdESProcessor = false;
	}
	
	@Override
	public void Destroy()
	{
		// reset runs first because it still uses FSignedEntries, FSignatureTime and FCertificates,
		// which are freed after it. The base Destroy runs last.
		reset();
		Object[] os = new Object[] { FCertificates };
		SBUtils.freeAndNil(os);
		FCertificates = (TElCustomCertStorage) os[0];
		Object[] os1 = new Object[] { FSignatureTime };
		SBUtils.freeAndNil(os1);
		FSignatureTime = (TElOfficeXMLDCDate) os1[0];
		Object[] os2 = new Object[] { FSignedEntries };
		SBUtils.freeAndNil(os2);
		FSignedEntries = (ArrayList) os2[0];
		String[] ss = new String[] { FSignatureId };
		SBUtils.releaseString(ss);
		FSignatureId = ss[0];
		String[] ss1 = new String[] { FSignatureTimeId };
		SBUtils.releaseString(ss1);
		FSignatureTimeId = ss1[0];
		super.Destroy();
	}
	
	public static String getName__fpcvirtualclassmethod__(Class cls)
	{
		String result = "";
		result = "Open Document Signature";
		return result;
	}
	
	/**
	 * Returns the handler to its constructed state, except that FSignatureId and the XAdES
	 * ownership flag keep their values. The verifier is freed, so the next validate has to reload
	 * the signature.
	 */
	@Override
	public void reset()
	{
		int i = 0;
		int c = 0;
		
		super.reset();
		// Each entry is freed and its slot nulled before clear, so the list never holds a freed
		// entry.
		for (i = 0, c = FSignedEntries.getCount() - 1; i <= c; i++)
		{
			((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).Free();
			FSignedEntries.setItem(i, null);
		}
		FSignedEntries.clear();
		Object[] os = new Object[] { FVerifier };
		SBUtils.freeAndNil(os);
		FVerifier = (TElXMLVerifier) os[0];
		FSignatureTime.clear();
		FCertificates.clear();
		FSignerCertificate = null;
		FSignerKeyData = null;
		FDigestMethod = 1;
		FSignatureTimeId = "";
		FAsyncMode = false;
		FAsyncState = null;
		FAsyncPars = null;
		FAsyncData = SBUtils.emptyArray();
		
		// A processor that is not owned is only dropped, while an owned one is freed.
		if (!FOwnXAdESProcessor)
			FXAdESProcessor = null;
		else
		{
			Object[] os1 = new Object[] { FXAdESProcessor };
			SBUtils.freeAndNil(os1);
			FXAdESProcessor = (TElXAdESProcessor) os1[0];
		}
	}
	
	/**
	 * Checks run in this order: not calculated, package attached, at least one entry, then a
	 * certificate unless in async mode. The certificate goes into temporary X509 key data that is
	 * freed after signing. The signature method is chosen from the certificate's public-key
	 * algorithm and FDigestMethod.
	 */
	public final void sign(TElX509Certificate Certificate)
	{
		TElXMLKeyInfoX509Data X509Data = null;
		short SignatureMethod = 0;
		
		if (!getIsCalculated())
		{
			if (super.FPackage != null)
			{
				if (FSignedEntries.getCount() != 0)
				{
					if ((Certificate != null) || FAsyncMode)
					{
						// A null certificate is accepted only in async mode. In that case no key
						// data is attached and a fixed signature method code is used.
						if (Certificate == null)
							internalSign(null, (short)2, true);
						else
						{
							X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
							try
							{
								X509Data.setCertificate(Certificate);
								X509Data.setIncludeDataParams((short)8);
								X509Data.setIncludeKeyValue(false);
								
								SignatureMethod = SBOfficeSecurity.selectSignatureMethodByCertificateAlgorithm(Certificate.getPublicKeyAlgorithm(), FDigestMethod);
								internalSign(X509Data, SignatureMethod, true);
							}
							finally
							{
								Object[] os = new Object[] { X509Data };
								SBUtils.freeAndNil(os);
								X509Data = (TElXMLKeyInfoX509Data) os[0];
							}
						}
					}
					else
					{
						throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_CERTIFICATE, "No certificate");
					}
				}
				else
				{
					throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NOTHING_TO_SIGN, "Nothing to sign");
				}
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_SIGN, "Cannot sign (signature already calculated)");
		}
	}
	
	/**
	 * Same checks as the certificate overload. The whole storage goes into the key info, and the
	 * signature method follows the public-key algorithm of the storage's first certificate.
	 */
	public final void sign(TElCustomCertStorage CertStorage)
	{
		TElXMLKeyInfoX509Data X509Data = null;
		short SignatureMethod = 0;
		
		if (!getIsCalculated())
		{
			if (super.FPackage != null)
			{
				if (FSignedEntries.getCount() != 0)
				{
					if (CertStorage != null)
					{
						X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
						try
						{
							X509Data.setCertStorage(CertStorage);
							X509Data.setIncludeDataParams((short)8);
							X509Data.setIncludeKeyValue(false);
							
							// An empty storage is rejected inside the try, so the temporary key
							// data is still freed.
							if (CertStorage.getCount() <= 0)
								throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_CERTIFICATE_PUBLIC_KEY_ALGORITHM, "Unsupported certificate public key algorithm");
							
							SignatureMethod = SBOfficeSecurity.selectSignatureMethodByCertificateAlgorithm(CertStorage.getCertificate(0).getPublicKeyAlgorithm(), FDigestMethod);
							internalSign(X509Data, SignatureMethod, true);
						}
						finally
						{
							Object[] os = new Object[] { X509Data };
							SBUtils.freeAndNil(os);
							X509Data = (TElXMLKeyInfoX509Data) os[0];
						}
					}
					else
					{
						throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_CERTIFICATE, "No certificate");
					}
				}
				else
				{
					throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NOTHING_TO_SIGN, "Nothing to sign");
				}
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_SIGN, "Cannot sign (signature already calculated)");
		}
	}
	
	/**
	 * Signs with key data and a method supplied by the caller, after the same state checks. The
	 * key data is not freed here.
	 */
	public final void sign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		if (!getIsCalculated())
		{
			if (super.FPackage != null)
			{
				if (FSignedEntries.getCount() != 0)
				{
					if (KeyData != null)
					{
						internalSign(KeyData, SignatureMethod, IncludeKey);
					}
					else
					{
						throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_KEY_DATA, "No key data");
					}
				}
				else
				{
					throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NOTHING_TO_SIGN, "Nothing to sign");
				}
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_SIGN, "Cannot sign (signature already calculated)");
		}
	}
	
	/**
	 * Tries candidate keys until one gives a status whose ordinal is not 3. First comes the first
	 * certificate of the first chain, then every other stored certificate, then each non-X.509 key
	 * info item of the signature. The status of the last try is returned, and with no candidates
	 * at all the result stays osvsNoCertificate.
	 */
	public final TSBOpenOfficeSignatureValidationStatus validate()
	{
		TSBOpenOfficeSignatureValidationStatus result = TSBOpenOfficeSignatureValidationStatus.osvsUnknown;
		TElXMLKeyInfoX509Data X509Data = null;
		TElX509Certificate Cert = null;
		boolean certFound = false;
		int i = 0;
		int c = 0;
		
		// The license check runs before any state is touched.
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		
		FSignerCertificate = null;
		FSignerKeyData = null;
		
		if (super.FPackage != null)
		{
			if (getIsCalculated())
			{
				// A signature calculated in this instance has no verifier until it is reloaded. A
				// load failure that the default handler does not claim gives osvsInvalidSignature
				// instead of an exception.
				if (FVerifier == null)
				{
					try
					{
						reloadSignature();
					}
					catch (java.lang.Exception fpcExceptObject)
					{
						if (!SBUtils.defaultExceptionHandler(fpcExceptObject))
						{
							result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidSignature;
							return result;
						}
						else
							throw fpcExceptObject;
					}
				}
				
				result = TSBOpenOfficeSignatureValidationStatus.osvsNoCertificate;
				// One X509 key data object is reused for every certificate and freed in the
				// finally. The verifier's key data is cleared there too, so the verifier never
				// keeps the freed object.
				X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
				FVerifier.setKeyData(X509Data);
				try
				{
					if (FCertificates.getChainCount() <= 0)
						Cert = null;
					else
					{
						// getChain(0) gives the index of the first chain's certificate, which is
						// tried first. A status other than ordinal 3 returns at once, and the
						// finally still runs.
						Cert = FCertificates.getCertificate(FCertificates.getChain(0));
						X509Data.setCertificate(Cert);
						result = internalValidate();
						if (result.fpcOrdinal() != 3)
						{
							FSignerCertificate = Cert;
							return result;
						}
					}
					
					for (i = 0, c = FCertificates.getCount() - 1; i <= c; i++)
					{
						// The certificate already tried is skipped by identity, not by content.
						if (FCertificates.getCertificate(i) != Cert)
						{
							X509Data.setCertificate(FCertificates.getCertificate(i));
							result = internalValidate();
							if (result.fpcOrdinal() != 3)
							{
								FSignerCertificate = FCertificates.getCertificate(i);
								certFound = true;
								break;
							}
						}
					}
				}
				finally
				{
					Object[] os = new Object[] { X509Data };
					SBUtils.freeAndNil(os);
					X509Data = (TElXMLKeyInfoX509Data) os[0];
					FVerifier.setKeyData(null);
				}
				
				// no certificate matched: try the non-X.509 key data embedded in the signature
				if (!certFound)
				{
					// Key data items from the signature are set one at a time and cleared after
					// each try. The first one that gives a status other than ordinal 3 becomes
					// FSignerKeyData.
					for (i = 0, c = FVerifier.getSignature().getKeyInfo().getCount() - 1; i <= c; i++)
					{
						if ((FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoData) && !(FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data))
						{
							FVerifier.setKeyData((TElXMLKeyInfoData)FVerifier.getSignature().getKeyInfo().getItem(i));
							result = internalValidate();
							FVerifier.setKeyData(null);
							if (result.fpcOrdinal() != 3)
							{
								FSignerKeyData = (TElXMLKeyInfoData)FVerifier.getSignature().getKeyInfo().getItem(i);
								break;
							}
						}
					}
				}
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE, "Cannot validate (signature is not calculated)");
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
		}
		
		return result;
	}
	
	public final TSBOpenOfficeSignatureValidationStatus validate(TElX509Certificate Certificate)
	{
		// Validates with the one given certificate, held in temporary key data that is freed after
		// internalValidate. FSignerCertificate is set only when the status ordinal is not 3.
		TSBOpenOfficeSignatureValidationStatus result = TSBOpenOfficeSignatureValidationStatus.osvsUnknown;
		TElXMLKeyInfoX509Data X509Data = null;
		
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		
		FSignerCertificate = null;
		FSignerKeyData = null;
		
		if (super.FPackage != null)
		{
			if (Certificate != null)
			{
				if (getIsCalculated())
				{
					if (FVerifier == null)
					{
						try
						{
							reloadSignature();
						}
						catch (java.lang.Exception fpcExceptObject)
						{
							if (!SBUtils.defaultExceptionHandler(fpcExceptObject))
							{
								result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidSignature;
								return result;
							}
							else
								throw fpcExceptObject;
						}
					}
					
					X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
					X509Data.setCertificate(Certificate);
					FVerifier.setKeyData(X509Data);
					try
					{
						result = internalValidate();
					}
					finally
					{
						Object[] os = new Object[] { X509Data };
						SBUtils.freeAndNil(os);
						X509Data = (TElXMLKeyInfoX509Data) os[0];
					}
					if (result.fpcOrdinal() != 3)
					{
						FSignerCertificate = Certificate;
					}
				}
				else
				{
					throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE, "Cannot validate (signature is not calculated)");
				}
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_CERTIFICATE, "No certificate");
			}
		}
		else
		{
			throw new EElOfficeSecurityError(733205, "The signature handler is not attached to a document");
		}
		
		return result;
	}
	
	public final TSBOpenOfficeSignatureValidationStatus validate(TElXMLKeyInfoData KeyData)
	{
		// The caller's key data is set on the verifier and left there after return. The caller
		// keeps ownership of it.
		TSBOpenOfficeSignatureValidationStatus result = TSBOpenOfficeSignatureValidationStatus.osvsUnknown;
		
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		
		FSignerCertificate = null;
		FSignerKeyData = null;
		
		if (super.FPackage != null)
		{
			if (KeyData != null)
			{
				if (getIsCalculated())
				{
					if (FVerifier == null)
					{
						try
						{
							reloadSignature();
						}
						catch (java.lang.Exception fpcExceptObject)
						{
							if (!SBUtils.defaultExceptionHandler(fpcExceptObject))
							{
								result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidSignature;
								return result;
							}
							else
								throw fpcExceptObject;
						}
					}
					
					FVerifier.setKeyData(KeyData);
					result = internalValidate();
					
					if (result.fpcOrdinal() != 3)
						FSignerKeyData = KeyData;
				}
				else
				{
					throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE, "Cannot validate (signature is not calculated)");
				}
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_KEY_DATA, "No key data");
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
		}
		return result;
	}
	
	public final void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate)
	{
		// Replaces the XAdES processor with a new owned signer; an owned predecessor is freed and
		// an unowned one is only dropped. Its digest methods copy FDigestMethod at this point, so
		// setDigestMethod must come first to affect them. The signing time is the current UTC
		// time.
		TElXAdESSigner XAdESSigner = null;
		
		if (FOwnXAdESProcessor)
		{
			Object[] os = new Object[] { FXAdESProcessor };
			SBUtils.freeAndNil(os);
			FXAdESProcessor = (TElXAdESProcessor) os[0];
		}
		FOwnXAdESProcessor = true;
		FXAdESProcessor = XAdESSigner = new TElXAdESSigner(null);
		XAdESSigner.setXAdESVersion((short)3);
		XAdESSigner.setIgnoreTimestampFailure(false);
		XAdESSigner.setSignedPropertiesReferenceDigestMethod(FDigestMethod);
		XAdESSigner.setSigningCertificatesDigestMethod(FDigestMethod);
		// A given signing certificate goes into a new storage owned by the XAdES signer. With no
		// certificate, no signing certificates are set.
		if (SigningCertificate != null)
		{
			XAdESSigner.setSigningCertificates(new TElMemoryCertStorage(null));
			XAdESSigner.setOwnSigningCertificates(true);
			XAdESSigner.getSigningCertificates().add(SigningCertificate, false);
		}
		
		XAdESSigner.setSigningTime(SBUtils.utcNow());
		
		XAdESSigner.generate(XAdESForm);
	}
	
	public final void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate, TElCustomTSPClient TSPClient)
	{
		// The TSP client is set after generate and so is on the processor when internalSign passes
		// it to the signer. The cast holds because the overload above always stores a
		// TElXAdESSigner.
		generateXAdES(XAdESForm, SigningCertificate);
		((TElXAdESSigner)FXAdESProcessor).setTSPClient(TSPClient);
	}
	
	public final TElDCAsyncState initiateAsyncSign()
	{
		// Each initiateAsyncSign overload runs a sign overload in async mode and returns the
		// signer's state, or null if signing did not reach the async step. Overloads without Pars
		// pass null parameters, and overloads without AdditionalData pass an empty array.
		TElDCAsyncState result = null;
		
		beginAsyncOperation(null, SBUtils.emptyArray());
		try
		{
			sign((TElX509Certificate)null);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(null, SBUtils.emptyArray());
		try
		{
			sign(Certificate);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(null, SBUtils.emptyArray());
		try
		{
			sign(CertStorage);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(null, SBUtils.emptyArray());
		try
		{
			sign(KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars)
	{
		// Pars is stored by beginAsyncOperation and passed to the signer's initiateAsyncSign. It
		// is cleared again when the call ends.
		TElDCAsyncState result = null;
		
		beginAsyncOperation(Pars, SBUtils.emptyArray());
		try
		{
			sign((TElX509Certificate)null);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(Pars, SBUtils.emptyArray());
		try
		{
			sign(Certificate);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(Pars, SBUtils.emptyArray());
		try
		{
			sign(CertStorage);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(Pars, SBUtils.emptyArray());
		try
		{
			sign(KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(byte[] AdditionalData)
	{
		// AdditionalData is stored through cloneArray and passed to the signer's initiateAsyncSign
		// together with the state.
		TElDCAsyncState result = null;
		
		beginAsyncOperation(null, AdditionalData);
		try
		{
			sign((TElX509Certificate)null);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, byte[] AdditionalData)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(null, AdditionalData);
		try
		{
			sign(Certificate);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, byte[] AdditionalData)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(null, AdditionalData);
		try
		{
			sign(CertStorage);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey, byte[] AdditionalData)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(null, AdditionalData);
		try
		{
			sign(KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, byte[] AdditionalData)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(Pars, AdditionalData);
		try
		{
			sign((TElX509Certificate)null);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, byte[] AdditionalData)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(Pars, AdditionalData);
		try
		{
			sign(Certificate);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, byte[] AdditionalData)
	{
		TElDCAsyncState result = null;
		
		beginAsyncOperation(Pars, AdditionalData);
		try
		{
			sign(CertStorage);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey, byte[] AdditionalData)
	{
		// Both Pars and AdditionalData are supplied here, and the flow is otherwise the same as in
		// the other overloads.
		TElDCAsyncState result = null;
		
		beginAsyncOperation(Pars, AdditionalData);
		try
		{
			sign(KeyData, SignatureMethod, IncludeKey);
		}
		finally
		{
			result = endAsyncOperation();
		}
		return result;
	}
	
	@Override
	public void completeAsyncSign(TElDCAsyncState State)
	{
		// Takes the certificate out of the async state and completes with it embedded. The
		// extracted certificate is freed afterwards, also on failure.
		TElX509Certificate Cert = null;
		
		Cert = SBOfficeSecurity.extractCertificateFromAsyncState(State);
		try
		{
			completeAsyncSign(State, Cert, true);
		}
		finally
		{
			Object[] os = new Object[] { Cert };
			SBUtils.freeAndNil(os);
			Cert = (TElX509Certificate) os[0];
		}
	}
	
	public final void completeAsyncSign(TElDCAsyncState State, TElX509Certificate Certificate, boolean EmbedCertificate)
	{
		// Finishes a signature started by initiateAsyncSign on this handler, whose document must
		// still be present. A fresh signer, given the current XAdES signer, completes the
		// document. The result is written into the package and reloaded, so validate can run
		// without reloading again.
		TElXMLSigner Signer = null;
		TElXMLKeyInfoX509Data X509Data = null;
		
		if (super.FXMLDocument != null)
		{
			Signer = new TElXMLSigner(null);
			try
			{
				Signer.setCryptoProviderManager(getCryptoProviderManager());
				if (FXAdESProcessor instanceof TElXAdESSigner)
				{
					Signer.setXAdESProcessor((TElXAdESSigner)FXAdESProcessor);
				}
				// Key data carrying the key value is attached only when a certificate is supplied
				// and embedding is requested. Otherwise the document is completed with no key data
				// set here.
				if ((Certificate != null) && EmbedCertificate)
				{
					X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
					try
					{
						X509Data.setCertificate(Certificate);
						X509Data.setIncludeDataParams((short)8);
						X509Data.setIncludeKeyValue(true);
						
						((TElXMLSigProcessor)Signer).setKeyData(X509Data);
						Signer.setIncludeKey(true);
						
						Signer.completeAsyncSign(super.FXMLDocument, State);
					}
					finally
					{
						Object[] os = new Object[] { X509Data };
						SBUtils.freeAndNil(os);
						X509Data = (TElXMLKeyInfoX509Data) os[0];
					}
				}
				else
				{
					Signer.completeAsyncSign(super.FXMLDocument, State);
				}
				// updateSignature needs the calculated flag, which internalSign set during
				// initiation. reloadSignature then rebuilds the verifier, entries and certificates
				// from the completed element.
				updateSignature();
				reloadSignature();
			}
			finally
			{
				Object[] os = new Object[] { Signer };
				SBUtils.freeAndNil(os);
				Signer = (TElXMLSigner) os[0];
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_COMPLETE_ASYNC_SIGN_NO_SIGNATURE, "Cannot complete async sign (no signature)");
		}
	}
	
	public final void updateSignature()
	{
		// Rewrites the current document over the existing signature part from position 0 and
		// truncates the stream to the bytes just written. For example, 900 bytes written over a
		// 1000-byte part leave a 900-byte part with no trailing old content.
		TElStream stream = null;

		if (super.FPackage != null)
		{
			if (getIsCalculated())
			{
				stream = super.FPackage.getStream(super.FSignaturePath, false);
				try
				{
					stream.setPosition(0L);
					super.FXMLDocument.saveToStream(stream);
					stream.setLength(stream.getPosition());
				}
				finally
				{
					super.FPackage.closeStream(stream);
				}
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE, "Cannot validate (signature is not calculated)");
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
		}
	}
	
	public final int addSignedEntry(TElOpenOfficeSignedEntry Entry)
	{
		// Adds an existing entry object and returns its list index. Paths are compared with
		// comparePartURI, so an entry equal to a stored path is rejected.
		int result = 0;
		if (!getIsCalculated())
		{
			if (Entry != null)
			{
				if (getSignedEntryByPath(Entry.getPath()) == null)
				{
					result = FSignedEntries.add(Entry);
				}
				else
				{
					throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_ENTRY_EXISTS, "Signed entry already exists");
				}
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_SIGNED_ENTRY, "No signed entry available");
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_ENTRIES, "Cannot modify signed entries (signature already calculated)");
		}
		return result;
	}
	
	public final int addSignedEntry(String Path)
	{
		// Creates an entry for the path with the current FDigestMethod and returns its index. The
		// same path rule as the other overload applies.
		int result = 0;
		TElOpenOfficeSignedEntry Entry = null;

		if (!getIsCalculated())
		{
			if (getSignedEntryByPath(Path) == null)
			{
				Entry = new TElOpenOfficeSignedEntry(this, Path);
				Entry.FDigestMethod = FDigestMethod;
				result = FSignedEntries.add(Entry);
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_ENTRY_EXISTS, "Signed entry already exists");
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_ENTRIES, "Cannot modify signed entries (signature already calculated)");
		}
		return result;
	}
	
	public final void insertSignedEntry(int Index, TElOpenOfficeSignedEntry Entry)
	{
		// Inserts at Index with the same null and duplicate checks; the index range is left to the
		// list.
		if (!getIsCalculated())
		{
			if (Entry != null)
			{
				if (getSignedEntryByPath(Entry.getPath()) == null)
				{
					FSignedEntries.insert(Index, Entry);
				}
				else
					throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_ENTRY_EXISTS, "Signed entry already exists");
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_SIGNED_ENTRY, "No signed entry available");
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_ENTRIES, "Cannot modify signed entries (signature already calculated)");
		}
	}
	
	public final void deleteSignedEntry(int Index)
	{
		// Frees the entry before removing it, so a caller must not go on using a reference to it.
		if (!getIsCalculated())
		{
			((TElOpenOfficeSignedEntry)FSignedEntries.getItem(Index)).Free();
			FSignedEntries.removeAt(Index);
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_ENTRIES, "Cannot modify signed entries (signature already calculated)");
		}
	}
	
	public final TElOpenOfficeSignedEntry getSignedEntryByPath(String Path)
	{
		// Linear search that returns the first entry whose path compares equal, or null when there
		// is none.
		TElOpenOfficeSignedEntry result = null;
		int i = 0;
		int c = 0;
		
		result = null;
		for (i = 0, c = FSignedEntries.getCount() - 1; i <= c; i++)
		{
			if (SBOfficeXMLCore.comparePartURI(((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).getPath(), Path) == 0)
			{
				result = (TElOpenOfficeSignedEntry)FSignedEntries.getItem(i);
				break;
			}
		}
		return result;
	}
	
	//NOTE: in addition to these functions there are also overloaded
	//  AddSignedEntry funcs that can be used to manually add elements
	//  to sign
	
	public final void addDocument()
	{
		// Adds the manifest and mimetype entries first, then every manifest file except the root,
		// mimetype, the manifest itself, any documentsignatures part and directory entries ending
		// in '/'. For example, Pictures/ is skipped and Pictures/a.png is added. Since duplicates
		// throw, calling it after either fixed entry was added throws.
		String fullPath = "";
		int i = 0;
		int c = 0;
		
		if (!getIsCalculated())
		{
			if (super.FPackage != null)
			{
				addSignedEntry("/META-INF/manifest.xml");
				addSignedEntry("/mimetype");
				for (i = 0, c = super.FPackage.getManifest().getCount() - 1; i <= c; i++)
				{
					fullPath = super.FPackage.getManifest().getFileEntry(i).getFullPath();
					if (!"/".equals(fullPath) && !"mimetype".equals(fullPath) && !"META-INF/manifest.xml".equals(fullPath) && !SBStrUtils.stringStartsWith(fullPath, "META-INF/documentsignatures"))
					{
						final int fLen = fullPath == null ? 0 : fullPath.length(); 
						if ((fLen > 0) && (fullPath.charAt(fLen - 1) != '/'))
						{
							addSignedEntry(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(fullPath)));
						}
					}
				}
				String[] ss = new String[] { fullPath };
				SBUtils.releaseString(ss);
				fullPath = ss[0];
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_ENTRIES, "Cannot modify signed entries (signature already calculated)");
		}
	}
	
	public final boolean isDocumentSigned()
	{
		// True only when the entry set matches the package: every manifest file that is not the
		// root or a directory has an entry, both the manifest and mimetype entries exist, and
		// every other entry is listed in the manifest. For example, manifest {/, content.xml,
		// Pictures/} with entries for the manifest, mimetype and content.xml gives true, and
		// adding an entry not in the manifest makes it false.
		String fullPath = "";
		String entryPath = "";
		boolean result = false;
		int i = 0;
		int c = 0;
		
		if (super.FPackage != null)
		{
			result = false;
			try
			{
				for (i = 0, c = super.FPackage.getManifest().getCount() - 1; i <= c; i++)
				{
					fullPath = super.FPackage.getManifest().getFileEntry(i).getFullPath();
					if (!"/".equals(fullPath))
					{
						final int iLen = fullPath == null ? 0 : fullPath.length();
						
						if ((iLen > 0) && (fullPath.charAt(iLen - 1) != '/'))
						{
							// The first manifest file without an entry returns false at once, and
							// the finally still releases the strings.
							if (getSignedEntryByPath(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(fullPath))) == null)
								return result;
						}
					}
				}
				
				if ((getSignedEntryByPath("/META-INF/manifest.xml") != null) && (getSignedEntryByPath("/mimetype") != null))
				{
					for (i = 0, c = FSignedEntries.getCount() - 1; i <= c; i++)
					{
						entryPath = getSignedEntry(i).getPath();
						if (!"/META-INF/manifest.xml".equals(entryPath) && !"/mimetype".equals(entryPath) && (super.FPackage.getManifest().getFileEntryByFullPath(SBOfficeXMLCore.convertPartURIToIRI(entryPath)) == null))
							return result;
					}
					
					result = true;
				}
			}
			finally
			{
				String[] ss = new String[] { entryPath };
				SBUtils.releaseString(ss);
				entryPath = ss[0];
				String[] ss1 = new String[] { fullPath };
				SBUtils.releaseString(ss1);
				fullPath = ss1[0];
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
		}
		
		return result;
	}
	
	public short getDigestMethod()
	{
		short result = 0;
		result = FDigestMethod;
		return result;
	}
	
	/**
	 * The storage is owned by this handler and cleared by reset, so its contents change with each
	 * load.
	 */
	public TElCustomCertStorage getCertificates()
	{
		TElCustomCertStorage result = null;
		result = FCertificates;
		return result;
	}
	
	/**
	 * Set by the validate overloads, and null until a certificate gives a status whose ordinal is
	 * not 3.
	 */
	public TElX509Certificate getSignerCertificate()
	{
		TElX509Certificate result = null;
		result = FSignerCertificate;
		return result;
	}
	
	/**
	 * Set by the validate overloads when key data rather than a certificate gives a status whose
	 * ordinal is not 3.
	 */
	public TElXMLKeyInfoData getSignerKeyData()
	{
		TElXMLKeyInfoData result = null;
		result = FSignerKeyData;
		return result;
	}
	
	/**
	 * The live date object is returned, so setting a value on it before signing fixes the
	 * signature time.
	 */
	public TElOfficeXMLDCDate getSignatureTime()
	{
		TElOfficeXMLDCDate result = null;
		result = FSignatureTime;
		return result;
	}
	
	public TElXAdESProcessor getXAdESProcessor()
	{
		TElXAdESProcessor result = null;
		result = FXAdESProcessor;
		return result;
	}
	
	public void setXAdESProcessor(TElXAdESProcessor Value)
	{
		// Only swaps the reference. The previous processor is not freed and FOwnXAdESProcessor
		// keeps its value, so set the flag to match the new processor.
		FXAdESProcessor = Value;
	}
	
	public boolean getOwnXAdESProcessor()
	{
		boolean result = false;
		result = FOwnXAdESProcessor;
		return result;
	}
	
	public void setOwnXAdESProcessor(boolean Value)
	{
		FOwnXAdESProcessor = Value;
	}
	
	public TSBOfficeXMLSignEvent getOnPrepareSignature()
	{
		// The getter returns a new event object filled by fpcDeepCopy from the field. The setter
		// fills the field from the given value, so the field object itself is never replaced.
		TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
		FOnPrepareSignature.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnPrepareSignature(TSBOfficeXMLSignEvent Value)
	{
		Value.fpcDeepCopy(FOnPrepareSignature);
	}
	
	public TSBOfficeXMLSignEvent getOnBeforeSign()
	{
		TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
		FOnBeforeSign.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnBeforeSign(TSBOfficeXMLSignEvent Value)
	{
		Value.fpcDeepCopy(FOnBeforeSign);
	}
	
	public TSBOfficeXMLSignEvent getOnAfterSign()
	{
		TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
		FOnAfterSign.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnAfterSign(TSBOfficeXMLSignEvent Value)
	{
		Value.fpcDeepCopy(FOnAfterSign);
	}
	
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class cls, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		// These class-method forwarders go to the base class implementations.
		result = TElOpenOfficeCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(cls, Version, DocumentFormat);
		return result;
	}
	
	protected static boolean isSignatureTypeSupported(Class cls, String RelType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOpenOfficeCustomSignatureHandler.isSignatureTypeSupported(cls, RelType, DocumentFormat);
		return result;
	}
	
	public static TElOpenOfficeSignatureHandler create__fpcvirtualclassmethod__(Class cls)
	{
		// Class-method body reached through create(Class). It builds a handler with the
		// parameterless constructor.
		TElOpenOfficeSignatureHandler result = null;
		result = new TElOpenOfficeSignatureHandler();
		return result;
	}
	
	public static TElOpenOfficeSignatureHandler create(Class cls)
	{
		// dispatches to the create__fpcvirtualclassmethod__ of the given class through reflection
		VirtualCreateFunc pv = new VirtualCreateFunc();
		TElOpenOfficeSignatureHandler result = null;
		// The argument types list a single Class parameter, so the reflective lookup finds
		// create__fpcvirtualclassmethod__ with that signature on cls.
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		new VirtualCreateFunc(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	
	public static String getName(Class cls)
	{
		String result = "";
		result = TElOpenOfficeCustomSignatureHandler.getName(cls);
		return result;
	}
	
	protected static boolean isEncryptionVersionSupported(Class cls, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOpenOfficeCustomSignatureHandler.isEncryptionVersionSupported(cls, Version, DocumentFormat);
		return result;
	}
	
	/**
	 * Function-pointer wrapper whose invoke calls the bound method with no arguments and casts its
	 * result to this handler type.
	 */
	private static final class VirtualCreateFunc extends FpcBaseProcVarType
	{
		public VirtualCreateFunc(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public VirtualCreateFunc(TMethod meth)
		{
			super(meth);
		}
		
		public VirtualCreateFunc()
		{
		}
		
		public final TElOpenOfficeSignatureHandler invoke()
		{
			TElOpenOfficeSignatureHandler result = null;
			result = (TElOpenOfficeSignatureHandler) invokeObjectFunc(new Object[0]);
			return result;
		}
	}
	
}
