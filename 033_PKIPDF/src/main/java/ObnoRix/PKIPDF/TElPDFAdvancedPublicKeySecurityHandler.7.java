package ObnoRix.PKIPDF;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TElX509CertificateValidatorResult;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBInteger;
import ObnoRix.PDF.TElPDFIndirect;
import ObnoRix.PDF.TElPDFObject;
import ObnoRix.PDF.TElPDFPublicKeyRevocationInfo;
import ObnoRix.PDF.TElPDFPublicKeySecurityHandler;
import ObnoRix.PKI.TElSignedCMSMessage;

import java.util.Date;

public class TElPDFAdvancedPublicKeySecurityHandler extends TElPDFPublicKeySecurityHandler {
  protected TElSignedCMSMessage FCMS;
  protected TElPDFPublicKeyRevocationInfo FDSSRevocationInfo;
  protected TElPDFPublicKeyRevocationInfo FCustomRevocationInfo;
  protected TElPDFPublicKeyRevocationInfo FCollectedRevocationInfo;
  protected boolean FIgnoreChainValidationErrors;
  protected boolean FForceCompleteChainValidation;
  protected Date FValidationMoment;
  protected TSBPDFSignEvent FOnBeforeSign;
  protected TSBPDFSignEvent FOnAfterSign;
  protected boolean FOfflineMode;
  
  
  /**
   * Rebuilds destRevInfo from scratch with collected and custom certificates, OCSP responses and
   * CRLs that are meant for the DSS.
   */
  protected final void pickMissingRevocationInfo(TElPDFPublicKeyRevocationInfo destRevInfo) {
	int index = 0;
	int idx = 0;
	int last = 0;
	boolean addAllToDSS = false;
	destRevInfo.clear();
	
	int pAdESOptions = getPAdESOptions();
	// With poIncludeAllRevInfoToDSS set, every collected item is copied, even one already held in
	// the CMS or the DSS.
	if ((SBPAdES.poIncludeAllRevInfoToDSS & pAdESOptions) != SBPAdES.poIncludeAllRevInfoToDSS)
		addAllToDSS = false;
	else
		addAllToDSS = true;
	
	
	//* first, synchronize certificates
	
	for (index = 0, last = ((TElCustomCertStorage) FCollectedRevocationInfo.getCertificates()).getCount() - 1; index <= last; index++)
		if (FCMS.getCertificates().indexOf(((TElCustomCertStorage) FCollectedRevocationInfo.getCertificates()).getCertificate(index)) < 0 && ((TElCustomCertStorage) FDSSRevocationInfo.getCertificates()).indexOf(((TElCustomCertStorage) FCollectedRevocationInfo.getCertificates()).getCertificate(index)) < 0 || addAllToDSS)
			destRevInfo.getCertificates().add(((TElCustomCertStorage) FCollectedRevocationInfo.getCertificates()).getCertificate(index), true);
	
	// Custom entries go in only when they are neither in the DSS nor already picked. This holds
	// even with poIncludeAllRevInfoToDSS. The collected loop must run first so that custom
	// duplicates of collected entries are skipped.
	for (index = 0, last = ((TElCustomCertStorage) FCustomRevocationInfo.getCertificates()).getCount() - 1; index <= last; index++)
		if (((TElCustomCertStorage) FDSSRevocationInfo.getCertificates()).indexOf(((TElCustomCertStorage) FCustomRevocationInfo.getCertificates()).getCertificate(index)) < 0 && ((TElCustomCertStorage) destRevInfo.getCertificates()).indexOf(((TElCustomCertStorage) FCustomRevocationInfo.getCertificates()).getCertificate(index)) < 0)
			destRevInfo.getCertificates().add(((TElCustomCertStorage) FCustomRevocationInfo.getCertificates()).getCertificate(index), true);
	
	//* now OCSP responses
	
	for (index = 0, last = FCollectedRevocationInfo.getOCSPResponseCount() - 1; index <= last; index++)
		if (!FDSSRevocationInfo.containsOCSPResponse(FCollectedRevocationInfo.getOCSPResponse(index)) || addAllToDSS) {
			idx = destRevInfo.addOCSPResponse();
			destRevInfo.setOCSPResponse(idx, FCollectedRevocationInfo.getOCSPResponse(index));
		}
	
	for (index = 0, last = FCustomRevocationInfo.getOCSPResponseCount() - 1; index <= last; index++)
		if (!FDSSRevocationInfo.containsOCSPResponse(FCustomRevocationInfo.getOCSPResponse(index)) && !destRevInfo.containsOCSPResponse(FCustomRevocationInfo.getOCSPResponse(index))) {
			idx = destRevInfo.addOCSPResponse();
			destRevInfo.setOCSPResponse(idx, FCustomRevocationInfo.getOCSPResponse(index));
		}
	
	//* now CRLs
	
	for (index = 0, last = FCollectedRevocationInfo.getCRLCount() - 1; index <= last; index++)
		if (!FDSSRevocationInfo.containsCRL(FCollectedRevocationInfo.getCRL(index)) || addAllToDSS) {
			idx = destRevInfo.addCRL();
			destRevInfo.getCRL(idx).assign(FCollectedRevocationInfo.getCRL(index));
		}
	
	for (index = 0, last = FCustomRevocationInfo.getCRLCount() - 1; index <= last; index++)
		if (!FDSSRevocationInfo.containsCRL(FCustomRevocationInfo.getCRL(index)) && !destRevInfo.containsCRL(FCustomRevocationInfo.getCRL(index))) {
			idx = destRevInfo.addCRL();
			destRevInfo.getCRL(idx).assign(FCustomRevocationInfo.getCRL(index));
		}
  }
  
  /**
   * Only the first signature is examined: its signing certificate, its timestamps' signing
   * certificates and its countersigners. SigningCert, when given, is checked first. A certificate
   * seen twice adds nothing new because collection skips duplicates.
   */
  protected final void validateChainAndCollectRevocationInfo(TElX509Certificate SigningCert) {
	PAdESNestedVars100 nestedVars = new PAdESNestedVars100();
	{
 		nestedVars.owner = this;
 		TElX509Certificate Cert = null;
	
	// The collected set is cleared before the signature-count check, so a CMS with no signatures
	// leaves it empty.
	nestedVars.owner.FCollectedRevocationInfo.clear();
	
	if (nestedVars.owner.FCMS.getSignatureCount() < 1)
		return;
	
	int index = 0;
	int last = 0;
	
	// first, validate chains for signing cert and TS
	
	if (SigningCert != null)
		collectSingleRevocationInfo(nestedVars, nestedVars.owner.FCMS, SigningCert);
	
	Cert = nestedVars.owner.getSigningCertificate(nestedVars.owner.FCMS.getSignature(0), nestedVars.owner.FCMS.getCertificates());
	if (Cert != null)
		collectSingleRevocationInfo(nestedVars, nestedVars.owner.FCMS, Cert);
	
	for (index = 0, last = nestedVars.owner.FCMS.getSignature(0).getTimestampCount() - 1; index <= last; index++)
		if (nestedVars.owner.FCMS.getSignature(0).getTimestamp(index).getSignatureCount() > 0) {
			// A timestamp's signer is looked up among the timestamp's own certificates.
			// Countersigners below use the outer CMS certificates.
			Cert = nestedVars.owner.getSigningCertificate(nestedVars.owner.FCMS.getSignature(0).getTimestamp(index).getSignature(0), nestedVars.owner.FCMS.getSignature(0).getTimestamp(index).getCertificates());
			if (Cert != null)
				collectSingleRevocationInfo(nestedVars, nestedVars.owner.FCMS, Cert);
		}
	
	for (index = 0, last = nestedVars.owner.FCMS.getSignature(0).getCountersignatureCount() - 1; index <= last; index++) {
		Cert = nestedVars.owner.getSigningCertificate(nestedVars.owner.FCMS.getSignature(0).getCountersignature(index), nestedVars.owner.FCMS.getCertificates());
		if (Cert != null)
			collectSingleRevocationInfo(nestedVars, nestedVars.owner.FCMS, Cert);
	}
	
	}
  }
  
  /**
   * Validates the chain of Cert, taking known certificates, CRLs and OCSP responses from CMS, the
   * handler and the DSS. It adds the certificates, CRLs and OCSP responses the validator used to
   * FCollectedRevocationInfo, skipping ones already there.
   */
  public static final void collectSingleRevocationInfo(PAdESNestedVars100 nestedVars, TElSignedCMSMessage CMS, TElX509Certificate Cert) {
	TSBBoolean releaseObj = new TSBBoolean();
	TSBInteger respSize = new TSBInteger();
	byte[] resp = new byte[0];
	TElX509CertificateValidator CertValidator = null;
	
	TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
	int Reason = 0;
	boolean Found = false;
	int index = 0;
	int k = 0;
	int idx = 0;
	int last = 0;
	int innerLast = 0;
	TElMemoryCertStorage KnownCerts = null;
	TElMemoryCRLStorage KnownCrls = null;
	TElOCSPResponse OcspResp = null;
	Date validationMoment = null;
	TElX509CertificateValidatorResult Params = null;
	
	try {
		Validity = TSBCertificateValidity.cvChainUnvalidated;
		Reason = 0;	
		TSBBoolean.assign(true).fpcDeepCopy(releaseObj);
		CertValidator = new TElX509CertificateValidator(null);
		KnownCerts = new TElMemoryCertStorage();
		KnownCrls = new TElMemoryCRLStorage();
		try {
			CertValidator.setCheckCRL(true);
			CertValidator.setCheckOCSP(true);
			CertValidator.setOfflineMode(nestedVars.owner.FOfflineMode);
			if (CMS != null) {
				CMS.extractAllCertificates(KnownCerts);
				CertValidator.addKnownCertificates(KnownCerts);
				CertValidator.addKnownCRLs(CMS.getCRLs());
				// CRLs from the signature's revocation values, the handler and the DSS are
				// gathered in KnownCrls and added in one call. The CMS's own CRLs are added
				// directly.
				for (index = 0, last = CMS.getSignature(0).getRevocationValues().getCRLCount() - 1; index <= last; index++)
					KnownCrls.add(CMS.getSignature(0).getRevocationValues().getCRL(index));
				for (index = 0, last = ((TElPDFPublicKeySecurityHandler) nestedVars.owner).FRevocationInfo.getCRLCount() - 1; index <= last; index++)
					KnownCrls.add(((TElPDFPublicKeySecurityHandler) nestedVars.owner).FRevocationInfo.getCRL(index));
				for (index = 0, last = nestedVars.owner.FDSSRevocationInfo.getCRLCount() - 1; index <= last; index++)
					KnownCrls.add(nestedVars.owner.FDSSRevocationInfo.getCRL(index));
				CertValidator.addKnownCertificates(nestedVars.owner.FDSSRevocationInfo.getCertificates());
				CertValidator.addKnownCRLs(KnownCrls);
				for (index = 0, last = CMS.getSignature(0).getRevocationValues().getOCSPResponseCount() - 1; index <= last; index++)
					CertValidator.addKnownOCSPResponses(CMS.getSignature(0).getRevocationValues().getOCSPResponse(index));
				OcspResp = new TElOCSPResponse();
				// Raw OCSP bytes from the handler and the DSS are parsed one at a time into a
				// single response object. A response that fails to load is skipped unless the
				// default handler asks to re-raise.
				try {
					for (index = 0, last = ((TElPDFPublicKeySecurityHandler) nestedVars.owner).FRevocationInfo.getOCSPResponseCount() - 1; index <= last; index++) {
						resp = ((TElPDFPublicKeySecurityHandler) nestedVars.owner).FRevocationInfo.getOCSPResponse(index);
						try {
							OcspResp.load(resp, 0, resp != null ? resp.length: 0);
							CertValidator.addKnownOCSPResponses(OcspResp);
						}
						catch(Exception e) {
							if (SBUtils.defaultExceptionHandler(e))
								throw e;
						}
					}
					for (index = 0, last = nestedVars.owner.FDSSRevocationInfo.getOCSPResponseCount() - 1; index <= last; index++) {
						resp = nestedVars.owner.FDSSRevocationInfo.getOCSPResponse(index);
						try {
							OcspResp.load(resp, 0, resp != null ? resp.length: 0);
							CertValidator.addKnownOCSPResponses(OcspResp);
						}
						catch(Exception e) {
							if (SBUtils.defaultExceptionHandler(e))
								throw e;
						}
					}
				}
				finally {
					Object[] ocspRef = new Object[] { OcspResp };
					SBUtils.freeAndNil(ocspRef);
					OcspResp = (TElOCSPResponse) ocspRef[0];
				}
			}
			if (((TElPDFPublicKeySecurityHandler) nestedVars.owner).getCertStorage() != null)
				CertValidator.addKnownCertificates(((TElPDFPublicKeySecurityHandler) nestedVars.owner).getCertStorage());
			CertValidator.setPromoteLongOCSPResponses(true);
			// The prepared handler may swap in another validator, so the one read back from the
			// array is the one used and released. It can also clear releaseObj to keep the
			// validator from being freed.
			TElX509CertificateValidator[] validators = new TElX509CertificateValidator[] { CertValidator };
			nestedVars.owner.doCertValidatorPrepared(validators, Cert, releaseObj);
			CertValidator = validators[0];
			try {
				CertValidator.setCacheValidationResults(false);
				// An empty FValidationMoment means the chain is validated at the current UTC time.
				if (!SBUtils.dateTimeEquals(nestedVars.owner.FValidationMoment, SBUtils.emptyDateTime()))
					validationMoment = nestedVars.owner.FValidationMoment;
				else
					validationMoment = SBUtils.utcNow();
				Params = new TElX509CertificateValidatorResult();
				try {
					CertValidator.validate(Cert, null, nestedVars.owner.FForceCompleteChainValidation, validationMoment, Params);
					Validity = Params.Validity;
					Reason = Params.Reason;
				}
				finally {
					Object[] paramsRef = new Object[] { Params };
					SBUtils.freeAndNil(paramsRef);
					Params = (TElX509CertificateValidatorResult) paramsRef[0];
				}
			}
			catch(Exception e) {
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				if (!nestedVars.owner.FIgnoreChainValidationErrors)
					throw e;
			}
			// Any validity other than the first ordinal (cvOk) fails here unless chain errors are
			// ignored. With FIgnoreChainValidationErrors set, revocation data is collected even
			// from a failed chain.
			if (!nestedVars.owner.FIgnoreChainValidationErrors && Validity.fpcOrdinal() != 0)
				throw new EElPDFAdvancedPublicKeySecurityHandlerError(721417, "Chain validation failed");
			for (index = 0, last = ((TElCustomCertStorage) CertValidator.getUsedCertificates()).getCount() - 1; index <= last; index++)
				if (((TElCustomCertStorage) nestedVars.owner.FCollectedRevocationInfo.getCertificates()).indexOf(((TElCustomCertStorage) CertValidator.getUsedCertificates()).getCertificate(index)) < 0)
					nestedVars.owner.FCollectedRevocationInfo.getCertificates().add(((TElCustomCertStorage) CertValidator.getUsedCertificates()).getCertificate(index), false);
			// CRLs are matched with sameCRL and stored as copies made by assign.
			for (index = 0, last = ((TElCustomCRLStorage) CertValidator.getUsedCRLs()).getCount() - 1; index <= last; index++) {
				Found = false;
				for (k = 0, innerLast = nestedVars.owner.FCollectedRevocationInfo.getCRLCount() - 1; k <= innerLast; k++)
					if (nestedVars.owner.FCollectedRevocationInfo.getCRL(k).sameCRL(((TElCustomCRLStorage) CertValidator.getUsedCRLs()).getCRL(index), true)) {
						Found = true;
						break;
					}
				if (!Found) {
					idx = nestedVars.owner.FCollectedRevocationInfo.addCRL();
					nestedVars.owner.FCollectedRevocationInfo.getCRL(idx).assign(((TElCustomCRLStorage) CertValidator.getUsedCRLs()).getCRL(index));
				}
			}
			for (index = 0, last = CertValidator.getUsedOCSPResponses().getCount() - 1; index <= last; index++) {
				// The first saveFull call reports the size the encoding needs. The buffer is grown
				// to that size, and after the second call it is cut to the count actually written,
				// so the byte comparison below sees the exact encoding.
				TSBInteger.assign(0).fpcDeepCopy(respSize);
				// first call only reports the required size
				((TElOCSPResponse) CertValidator.getUsedOCSPResponses().getItem(index)).saveFull(resp, 0, respSize);
				byte[][] respRef = new byte[][] { resp };
				SBUtils.setLength(respRef, TSBInteger.assign(respSize));
				resp = respRef[0];
				((TElOCSPResponse) CertValidator.getUsedOCSPResponses().getItem(index)).saveFull(resp, 0, respSize);
				byte[][] respRef1 = new byte[][] { resp };
				SBUtils.setLength(respRef1, TSBInteger.assign(respSize));
				resp = respRef1[0];
				Found = false;
				// OCSP responses are matched by length and then byte for byte, so two encodings of
				// one response that differ in any byte are both kept.
				for (k = 0, innerLast = nestedVars.owner.FCollectedRevocationInfo.getOCSPResponseCount() - 1; k <= innerLast; k++)
					if (TSBInteger.equal(respSize, nestedVars.owner.FCollectedRevocationInfo.getOCSPResponse(k) != null ? nestedVars.owner.FCollectedRevocationInfo.getOCSPResponse(k).length : 0) && SBUtils.compareMem(resp, 0, nestedVars.owner.FCollectedRevocationInfo.getOCSPResponse(k), 0, TSBInteger.assign(respSize))) {
						Found = true;
						break;
					}
				if (!Found) {
					idx = nestedVars.owner.FCollectedRevocationInfo.addOCSPResponse();
					nestedVars.owner.FCollectedRevocationInfo.setOCSPResponse(idx, resp);
				}
			}
		}
		finally {
			Object[] certsRef = new Object[] { KnownCerts };
			SBUtils.freeAndNil(certsRef);
			KnownCerts = (TElMemoryCertStorage) certsRef[0];
			Object[] crlsRef = new Object[] { KnownCrls };
			SBUtils.freeAndNil(crlsRef);
			KnownCrls = (TElMemoryCRLStorage) crlsRef[0];
			nestedVars.owner.doCertValidatorFinished(CertValidator, Cert, Validity, Reason);
			if (TSBBoolean.assign(releaseObj)) {
				Object[] validatorRef = new Object[] { CertValidator };
				SBUtils.freeAndNil(validatorRef);
				CertValidator = (TElX509CertificateValidator) validatorRef[0];
			}
		}
	}
	finally {
		// The response buffer is released on every path, including failures.
		byte[][] respRef = new byte[][] { resp };
		SBUtils.releaseArray(respRef);
		resp = respRef[0];
	}
  }
  
  protected final void doBeforeSign(TElSignedCMSMessage CMS) {
	// Events fire only when a handler is assigned.
	if (FOnBeforeSign.method.code != null)
		FOnBeforeSign.invoke(this, CMS);
  }
  
  protected final void doAfterSign(TElSignedCMSMessage CMS) {
	if (FOnAfterSign.method.code != null)
		FOnAfterSign.invoke(this, CMS);
  }
  
  public static final void updateUpperIndirect(PAdESNestedVars98 nestedVars, TElPDFObject Obj) {
	TElPDFObject CurrObj = null;
	CurrObj = Obj;
	// Climbs the parent chain to the nearest indirect object and adds it to the xref only once. An
	// object that is its own parent ends the climb so the loop cannot spin forever.
	while (CurrObj != null) {
		if (CurrObj instanceof TElPDFIndirect) {
			if (!((TElPDFIndirect)CurrObj).getXrefAdded())
				((TElPDFIndirect)CurrObj).xrefAdd();
			break;
		}
		else
			if (CurrObj.getParent() == CurrObj)
				break;
		CurrObj = CurrObj.getParent();
	}
  }
  
  public static final String getSignatureVRIKey(PAdESNestedVars98 nestedVars) {
	String result = "";
	byte[] HashRes = new byte[0];
	TElHashFunction HashFunc = null;
	HashFunc = new TElHashFunction(28929, null);
	try {
		// A null FSignature is hashed as zero bytes.
		HashFunc.update(((TElPDFPublicKeySecurityHandler) nestedVars.owner).FSignature, 0, ((TElPDFPublicKeySecurityHandler) nestedVars.owner).FSignature != null ? ((TElPDFPublicKeySecurityHandler) nestedVars.owner).FSignature.length: 0);
		HashRes = HashFunc.finish();
		// The key is the upper-cased string form of the digest of the signature bytes.
		result = SBStrUtils.upperCase(SBUtils.binaryToString(HashRes));
	}
	finally {
		Object[] hashFuncRef = new Object[] { HashFunc };
		SBUtils.freeAndNil(hashFuncRef);
		HashFunc = (TElHashFunction) hashFuncRef[0];
		byte[][] hashResRef = new byte[][] { HashRes };
		SBUtils.releaseArray(hashResRef);
		HashRes = hashResRef[0];
	}
	return result;
  }
}
