package ObnoRix.PKIPDF;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRDN;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCMSAdvancedSignatureValidity;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.Base.TSBGeneralName;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.PDF.SBPDFSecurity;
import ObnoRix.PDF.TElPDFDictionary;
import ObnoRix.PDF.TElPDFPublicKeyRevocationInfo;
import ObnoRix.PDF.TElPDFPublicKeySecurityHandler;
import ObnoRix.PDF.TElPDFSecurityHandler;
import ObnoRix.PKI.TElCMSMessage;
import ObnoRix.PKI.TElCMSSignature;
import ObnoRix.PKI.TElCMSSignerIdentifier;

/**
 * Handler for PDF public-key signatures that maps the subfilter to a PAdES signature type and
 * gathers revocation info from the CMS, the signature attributes and the DSS.
 */
public class TElPDFAdvancedPublicKeySecurityHandler extends TElPDFPublicKeySecurityHandler
{
	/**
	 * PAdES signature type, derived from the signature subfilter.
	 */
	protected TSBPAdESSignatureType FPAdESSignatureType;
	
	/**
	 * Revocation info taken from the document's DSS dictionary.
	 */
	protected TElPDFPublicKeyRevocationInfo FDSSRevocationInfo;

	/**
	 * Revocation info collected when validating the chain for the signature.
	 */
	protected TElPDFPublicKeyRevocationInfo FCollectedRevocationInfo;

	/**
	 * If set to true, the chain is validated and its revocation info collected
	 * when the signature is updated.
	 */
	protected boolean FAutoCollectRevocationInfo;

	/**
	 * When false, updateSignature loads the CMS before reading revocation info.
	 */
	protected boolean FCMSLoaded;
	
	/**
	 * Set to true if the legacy adbe.pkcs7.sha1 filter is used.
	 */
	protected boolean FLegacyNonDetachedSig;
	
	/**
	 * State shared between validateHash and its helper routines.
	 */
	static final class SBPAdESValidationVars
	{
		TElPDFAdvancedPublicKeySecurityHandler self;
		/**
		 * Signature 0 of FCMS; validateHash sets it before any helper that reads it.
		 */
		TElCMSSignature Sig;
	}
	
	/**
	 * Returns true only for a valid signature whose chain also validates when deep validation is
	 * on; otherwise FValidationDetails holds the reason.
	 */
	protected boolean validateHash(byte[] Hash, int StartIndex, int Count)
	{
		boolean result = false;
		SBPAdESValidationVars vars = new SBPAdESValidationVars();
		byte[] Imprint = new byte[0];
		byte[] CMSContent = new byte[0];
		TSBCMSSignatureValidity SigValidity = TSBCMSSignatureValidity.csvValid;
		vars.self = this;
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltPDF)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltPKI)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		try
		{
			result = false;
			// Reset first so an early return or exception never leaves the previous call's
			// verdict.
			vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvUnknown;
			vars.self.FValidationMessage = "";
			byte[][] ImprintRef = new byte[][] { Imprint };
			SBUtils.setLength(ImprintRef, 0);
			Imprint = ImprintRef[0];
			vars.self.loadCMS(Hash, StartIndex, Count);
			extractSigningCertsInfoAndTimestamps(vars);
			// Must be set before the revocation helpers run, since
			// extractRevocationInfoFromBasicSignature reads vars.Sig.
			vars.Sig = vars.self.FCMS.getSignature(0);
			// Cleared so revocation info from an earlier validation does not mix with this
			// signature's.
			vars.self.FRevocationInfo.clear();
			if (vars.self.FPAdESSignatureType != TSBPAdESSignatureType.pastBasic)
			{
				extractRevocationInfoFromAdvancedSignature(vars);
				// An advanced signature may also carry the Adobe archival attribute; it is read
				// only when this option asks for it.
				if (vars.self.FIncludeRevocationInfoToAdbeAttribute)
				{
					extractRevocationInfoFromBasicSignature(vars);
				}
			}
			else
			{
				extractRevocationInfoFromBasicSignature(vars);
			}
			if (vars.self.FPAdESSignatureType == TSBPAdESSignatureType.pastDocumentTimestamp)
			{
				// A document timestamp covers the byte-range hash itself, so its imprint must
				// equal Hash exactly in both length and content.
				Imprint = vars.self.FDocTimestamp.getHashedData();
				if ((((Imprint != null) ? Imprint.length : 0) != Count) || (!(SBUtils.compareMem(Imprint, 0, Hash, StartIndex, Count))))
				{
					vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
					return result;
				}
			}
			else
			{
				if (vars.self.FPAdESSignatureType == TSBPAdESSignatureType.pastEnhanced)
				{
					if (!(checkSigningCertificate(vars)))
					{
						// Without this option, a signing certificate attribute that does not match
						// aborts validation with an exception instead of reporting a status.
						if ((vars.self.FPAdESOptions & SBPAdES.poTolerateMissingSigningCertificate) == 0)
						{
							throw new EElPDFAdvancedPublicKeySecurityHandlerError(721416, "Bad signing certificate attribute");
						}
					}
				}
				if (!(vars.self.FLegacyNonDetachedSig))
				{
					byte[] messageDigest = vars.Sig.getMessageDigest();
					if ((((messageDigest != null) ? messageDigest.length : 0) > 0) && (!(SBUtils.compareContent(vars.Sig.getMessageDigest(), SBUtils.cloneArray(Hash, StartIndex, Count)))))
					{
						vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
						return result;
					}
				}
				else
				{
					// Legacy adbe.pkcs7.sha1 signatures embed the digest as CMS content; content
					// of 2048 bytes or more is rejected as corrupted before it is read into
					// memory.
					if (((TElCMSMessage)(vars.self.FCMS)).getContent().getSize() >= 2048)
					{
						vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
						return result;
					}
					byte[][] CMSContentRef = new byte[][] { CMSContent };
					SBUtils.setLength(CMSContentRef, (int) ((TElCMSMessage)(vars.self.FCMS)).getContent().getSize());
					CMSContent = CMSContentRef[0];
					((TElCMSMessage)(vars.self.FCMS)).getContent().read(CMSContent, 0, (CMSContent != null) ? CMSContent.length : 0, 0);
					if (!(SBUtils.compareContent(CMSContent, SBUtils.cloneArray(Hash, StartIndex, Count))))
					{
						vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
						return result;
					}
				}
			}
			SigValidity = vars.Sig.validate();
			// Ordinals 0 to 3 map to valid, corrupted, signer not found and failure; every
			// non-zero case falls through to return false.
			switch (SigValidity.fpcOrdinal())
			{
				case 0:
					if (!(vars.self.FDeepValidation))
					{
						result = true;
						vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvValid;
					}
					else
					{
						try
						{
							// A chain failure is recorded as a status with its message rather than
							// thrown, unless the default exception handler asks to rethrow.
							vars.self.validateChainAndCollectRevocationInfo(null);
							result = true;
							vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvValid;
						}
						catch (Exception _E1)
						{
							if (SBUtils.defaultExceptionHandler(_E1))
								throw _E1;
							vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvChainValidationFailed;
							String message = _E1.getMessage();
							vars.self.FValidationMessage = message;
						}
					}
					return result;
				case 1:
					vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignatureCorrupted;
					break;
				case 2:
					vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvSignerNotFound;
					break;
				case 3:
					vars.self.FValidationDetails = TSBCMSAdvancedSignatureValidity.casvFailure;
					break;
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { Imprint });
			SBUtils.releaseArray(new byte[][] { CMSContent });
		}
		return result;
	}

	

	/**
	 * Checks the first cert ID of the signing certificate attribute against the actual signing
	 * certificate; false when either is absent.
	 */
	public static final boolean checkSigningCertificate(SBPAdESValidationVars parent)
	{
		boolean result = false;
		byte[] ActualHash = new byte[0];
		TElX509Certificate Cert = null;
	    TElCMSSignerIdentifier ID = null;
		TElHashFunction HF = null;
		int Idx = 0;
		try
		{
			result = false;
			Cert = parent.self.getSigningCertificate(parent.self.FCMS.getSignature(0), parent.self.FCMS.getCertificates());
			if (Cert != null && (parent.self.FCMS.getSignature(0).getSigningCertificate().getCertIDCount() > 0))
			{
				ID = parent.self.FCMS.getSignature(0).getSigningCertificate().getCertID(0);
				// Serial number and issuer are compared only when the cert ID names an issuer;
				// otherwise only the certificate hash decides.
				if (ID.getIssuer().getCount() > 0)
				{
					if (!(SBUtils.compareContent(Cert.getSerialNumber(), ID.getSerialNumber())))
					{
						return result;
					}
					// The issuer must contain a directory name; any other general-name form fails
					// the check.
					Idx = ID.getIssuer().findNameByType(TSBGeneralName.gnDirectoryName, 0);
					if ((Idx < 0) || (!(SBRDN.compareRDN(ID.getIssuer().getName(Idx).getDirectoryName(), Cert.getIssuerRDN()))))
					{
						return result;
					}
				}
				HF = new TElHashFunction(ID.getHash().getHashAlgorithm(), null);
				try
				{
					// The hash covers the whole DER certificate, using the algorithm named in the
					// cert ID.
					HF.update(Cert.getCertificateBinary(), 0, Cert.getCertificateSize());
					ActualHash = HF.finish();
				}
				finally
				{
					Object[] TempObjectArray_HF = new Object[1];
					TempObjectArray_HF[0] = HF;
					SBUtils.freeAndNil(TempObjectArray_HF);
					HF = (TElHashFunction)TempObjectArray_HF[0];
				}
				result = SBUtils.compareContent(ID.getHash().getHashValue(), ActualHash);
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { ActualHash });
		}
		return result;
	}

	
	/**
	 * Rebuilds FCertIDs and adds to FTimestamps for every signature; entries that fail to parse
	 * are dropped silently unless the default handler rethrows.
	 */
	public static final void extractSigningCertsInfoAndTimestamps(SBPAdESValidationVars parent)
	{
		TElPKCS7Issuer CertID = null;
		TElClientTSPInfo Info = null;
		int I = 0;
		int K = 0;
		parent.self.clearCertIDs();
		{
			I = 0;
			int stop = parent.self.FCMS.getSignatureCount() - 1;
			// A count of zero makes stop -1, so the do-while body never runs.
			if (I <= stop)
				do
				{
					CertID = new TElPKCS7Issuer();
					try
					{
						CertID.assign(parent.self.FCMS.getSignature(I).getSigner());
						parent.self.FCertIDs.add(CertID);
					}
					catch (Exception _E1)
					{
						if (SBUtils.defaultExceptionHandler(_E1))
							throw _E1;
						Object[] TempObjectArray_CertID = new Object[1];
						TempObjectArray_CertID[0] = CertID;
						SBUtils.freeAndNil(TempObjectArray_CertID);
						CertID = (TElPKCS7Issuer)TempObjectArray_CertID[0];
					}
					{
						K = 0;
						// Timestamps are still read for a signature whose signer could not be
						// copied.
						int stop1 = parent.self.FCMS.getSignature(I).getTimestampCount() - 1;
						if (K <= stop1)
							do
							{
								Info = new TElClientTSPInfo();
								try
								{
									Info.parseCMS(parent.self.FCMS.getSignature(I).getTimestamp(K).getCMS(), false);
									parent.self.FTimestamps.add(Info);
								}
								catch (Exception _E2)
								{
									if (SBUtils.defaultExceptionHandler(_E2))
										throw _E2;
									Object[] TempObjectArray_Info = new Object[1];
									TempObjectArray_Info[0] = Info;
									SBUtils.freeAndNil(TempObjectArray_Info);
									Info = (TElClientTSPInfo)TempObjectArray_Info[0];
								}
							}
							while (!(K++ == stop1));
					}
				}
				while (!(I++ == stop));
		}
	}

	
	/**
	 * Decodes only the first value of the first Adobe revocation archival attribute; a signed
	 * attribute wins, and unsigned attributes are searched only when none is found.
	 */
	public static final void extractRevocationInfoFromBasicSignature(SBPAdESValidationVars parent)
	{
		byte[] Cnt = new byte[0];
		int I = 0;
		try
		{
			{
				I = 0;
				int stop = parent.Sig.getCustomSignedAttributes().getCount() - 1;
				if (I <= stop)
					do
					{
						if (SBUtils.compareContent(parent.Sig.getCustomSignedAttributes().getAttribute(I), TByteArrayConst.assign(SBPDFSecurity.SB_OID_ADBE_REVOCATION_INFO_ARCHIVAL)) && (parent.Sig.getCustomSignedAttributes().getValue(I).getCount() > 0))
						{
							Cnt = parent.Sig.getCustomSignedAttributes().getValue(I).getItem(0);
							parent.self.decodeRevocationInfo(Cnt);
							return;
						}
					}
					while (!(I++ == stop));
			}
			{
				I = 0;
				int stop1 = parent.Sig.getCustomUnsignedAttributes().getCount() - 1;
				if (I <= stop1)
					do
					{
						if (SBUtils.compareContent(parent.Sig.getCustomUnsignedAttributes()
								.getAttribute(I), TByteArrayConst.assign(SBPDFSecurity.SB_OID_ADBE_REVOCATION_INFO_ARCHIVAL)) && (parent.Sig.getCustomUnsignedAttributes().getValue(I).getCount() > 0))
						{
							Cnt = parent.Sig.getCustomUnsignedAttributes().getValue(I).getItem(0);
							parent.self.decodeRevocationInfo(Cnt);
							break;
						}
					}
					while (!(I++ == stop1));
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { Cnt });
		}
	}


	/**
	 * Copies certificates and CRLs from the whole CMS, plus CRLs and OCSP responses from signature
	 * 0's revocation values, into FRevocationInfo.
	 */
	public static final void extractRevocationInfoFromAdvancedSignature(SBPAdESValidationVars parent)
	{
		TSBInteger RespSize = new TSBInteger();
		byte[] RespBuf = new byte[0];
		int I = 0;
		int Idx = 0;
		try
		{
			parent.self.FCMS.extractAllCertificates(parent.self.FRevocationInfo.getCertificates());
			{
				I = 0;
				int stop = ((TElCustomCRLStorage)(parent.self.FCMS.getCRLs())).getCount() - 1;
				if (I <= stop)
					do
					{
						Idx = parent.self.FRevocationInfo.addCRL();
						parent.self.FRevocationInfo.getCRL(Idx).assign(((TElCustomCRLStorage)(parent.self.FCMS.getCRLs())).getCRL(I));
					}
					while (!(I++ == stop));
			}
			{
				I = 0;
				int stop1 = parent.self.FCMS.getSignature(0).getRevocationValues().getCRLCount() - 1;
				if (I <= stop1)
					do
					{
						Idx = parent.self.FRevocationInfo.addCRL();
						parent.self.FRevocationInfo.getCRL(Idx).assign(parent.self.FCMS.getSignature(0).getRevocationValues().getCRL(I));
					}
					while (!(I++ == stop1));
			}
			{
				I = 0;
				int stop2 = parent.self.FCMS.getSignature(0).getRevocationValues().getOCSPResponseCount() - 1;
				if (I <= stop2)
					do
					{
						// RespSize must be zero before the size query, otherwise a stale size from
						// the previous response would be used.
						TSBInteger.assign(0).fpcDeepCopy(RespSize);
						// first call only reports the required buffer size
						parent.self.getCMS().getSignature(0).getRevocationValues().getOCSPResponse(I).save(RespBuf, 0, RespSize);
						byte[][] RespBufRef = new byte[][] { RespBuf };
						SBUtils.setLength(RespBufRef, TSBInteger.assign(RespSize));
						RespBuf = RespBufRef[0];
						parent.self.getCMS().getSignature(0).getRevocationValues().getOCSPResponse(I).save(RespBuf, 0, RespSize);
						// Trims the buffer to the size actually written by the second save.
						RespBufRef = new byte[][] { RespBuf };
						SBUtils.setLength(RespBufRef, TSBInteger.assign(RespSize));
						RespBuf = RespBufRef[0];
						Idx = parent.self.FRevocationInfo.addOCSPResponse();
						parent.self.FRevocationInfo.setOCSPResponse(Idx, RespBuf);
					}
					while (!(I++ == stop2));
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { RespBuf });
		}
	}
	
	
	/**
	 * Always returns an empty array; only DocumentChanged can become true, and only when new
	 * revocation info was appended to the DSS.
	 */
	protected byte[] updateSignature(TSBBoolean SignatureValueChanged, TSBBoolean DocumentChanged)
	{
		byte[] result = new byte[0];
		TElPDFPublicKeyRevocationInfo RevInfo = null;
		FPDFFile = ((TElPDFSecurityHandler) this).FDocument.getPDFFile();
		TSBBoolean.assign(false).fpcDeepCopy(SignatureValueChanged);
		TSBBoolean.assign(false).fpcDeepCopy(DocumentChanged);
		if (!(FCMSLoaded))
		{
			loadCMS(null, 0, 0);
		}
		// DSS contents are read first so pickMissingRevocationInfo can compare against what the
		// document already holds.
		extractRevocationInfoFromDSS(FDSSRevocationInfo);
		if (FAutoCollectRevocationInfo)
		{
			validateChainAndCollectRevocationInfo(null);
		}
		RevInfo = new TElPDFPublicKeyRevocationInfo();
		try
		{
			pickMissingRevocationInfo(RevInfo);
			if (appendRevocationInfoToDSS(RevInfo, FCollectedRevocationInfo))
			{
				TSBBoolean.assign(true).fpcDeepCopy(DocumentChanged);
			}
		}
		finally
		{
			Object[] TempObjectArray_RevInfo = new Object[1];
			TempObjectArray_RevInfo[0] = RevInfo;
			SBUtils.freeAndNil(TempObjectArray_RevInfo);
			RevInfo = (TElPDFPublicKeyRevocationInfo)TempObjectArray_RevInfo[0];
		}
		return result;
	}
	
	
    @Override
	protected void loadCustomSignatureProps(TElPDFDictionary Dict, short SignatureType)
	{
		super.loadCustomSignatureProps(Dict, SignatureType);
		// Subfilters map to basic, enhanced or document-timestamp types; any other subfilter
		// throws.
		if (SBUtils.compareStr(super.FSubfilter, "adbe.pkcs7.detached") == 0)
		{
			FPAdESSignatureType = TSBPAdESSignatureType.pastBasic;
			FLegacyNonDetachedSig = false;
		}
		else
		{
			if (SBUtils.compareStr(super.FSubfilter, "adbe.pkcs7.sha1") == 0)
			{
				FPAdESSignatureType = TSBPAdESSignatureType.pastBasic;
				FLegacyNonDetachedSig = true;
			}
			else
			{
				if (SBUtils.compareStr(super.FSubfilter, "ETSI.CAdES.detached") == 0)
				{
					FPAdESSignatureType = TSBPAdESSignatureType.pastEnhanced;
				}
				else
				{
					if (SBUtils.compareStr(super.FSubfilter, "ETSI.RFC3161") == 0)
					{
						FPAdESSignatureType = TSBPAdESSignatureType.pastDocumentTimestamp;
						// The timestamp is loaded here because validateHash reads its hashed data
						// for this type.
						loadTimestamp();
					}
					else
					{
						throw new EElPDFAdvancedPublicKeySecurityHandlerError(721197, "Unsupported security handler subfilter (%s)", super.FSubfilter);
					}
				}
			}
		}
		extractRevocationInfoFromDSS(FDSSRevocationInfo);
		loadCMS(null, 0, 0);
	}

}
