package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLDOMElement;
import java.util.Date;
import org.freepascal.rtl.TObject;

public abstract class TElXAdESProcessor extends TSBBaseObject
{
	protected TSBXAdESBeforeSaveUnsignedPropertyEvent FOnBeforeSaveUnsignedProperty;
	protected TSBXAdESBeforeCertificateValidateEvent FOnBeforeCertificateValidate;
	protected TSBXAdESAfterCertificateValidateEvent FOnAfterCertificateValidate;
	protected TSBXAdESCertificateNeededEvent FOnCertificateNeeded;
	protected TSBXAdESStoreCertificateEvent FOnStoreCertificate;
	protected TSBXAdESStoreCRLEvent FOnStoreCRL;
	protected TSBXAdESStoreOCSPResponseEvent FOnStoreOCSPResponse;
	protected TSBXAdESRetrieveCertificateEvent FOnRetrieveCertificate;
	protected TSBXAdESRetrieveCertificateV2Event FOnRetrieveCertificateV2;
	protected TSBXAdESRetrieveCRLEvent FOnRetrieveCRL;
	protected TSBXAdESRetrieveOCSPResponseEvent FOnRetrieveOCSPResponse;

	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	protected TElCustomCertStorage FTrustedCertificates;

	protected boolean FOfflineMode;
	protected int FGracePeriod;
	protected short FTimestampCanonicalizationMethod;


	protected int FIncluded;
	protected int FXAdESOptions;
	protected TElXMLSignaturePolicyId FPolicyId;
	protected TElXMLSignatureProductionPlace FProductionPlace;
	protected TElXMLSignatureProductionPlaceV2 FProductionPlaceV2;
	protected TElXMLSignerRole FSignerRole;
	protected TElXMLSignerRoleV2 FSignerRoleV2;
	protected Date FSigningTime;
	protected TElCustomCertStorage FSigningCertificates;
	protected boolean FOwnSigningCertificates;
	protected TElXMLQualifyingProperties FQualifyingProperties;
	protected TElXMLQualifyingPropertiesReferenceList FQualifyingPropertiesReferences;
	protected boolean FOwnQualifyingProperties;
	protected short FXAdESForm;
	protected short FXAdESVersion;
	protected TElXMLDOMElement FSignedInfoElement;
	protected TElXMLDOMElement FSignatureValueElement;
	protected TElXMLKeyInfo FKeyInfo;
	protected TElXMLReferenceList FReferences;
	protected Object FObjects;

	protected TElX509Certificate FCachedSignerCertificate;
	protected TElMemoryCertStorage FCachedCertificates;
	protected TElMemoryCRLStorage FCachedCRLs;
	protected ArrayList FCachedOCSPResponses;
	protected boolean FCacheLoaded;
	protected Date FValidationMoment;
	protected boolean FForceCompleteChainValidation;
	protected boolean FIgnoreChainValidationErrors;

	protected TElX509CertificateValidator FCertificateValidator;

	protected final void doStoreCertificate(TElX509Certificate Cert, String[] URI)
	{
		URI[0] = SBXMLDefs.EmptyXMLString;
		if (FOnStoreCertificate.method.code != null)
			URI[0] = FOnStoreCertificate.invoke(this, Cert);
	}

	protected final void doStoreCRL(TElCertificateRevocationList CRL, String[] URI)
	{
		URI[0] = SBXMLDefs.EmptyXMLString;
		if (FOnStoreCRL.method.code != null)
			URI[0] = FOnStoreCRL.invoke(this, CRL);
	}

	protected final void doStoreOCSPResponse(TElOCSPResponse OCSPResponse, String[] URI)
	{
		URI[0] = SBXMLDefs.EmptyXMLString;
		if (FOnStoreOCSPResponse.method.code != null)
			URI[0] = FOnStoreOCSPResponse.invoke(this, OCSPResponse);
	}

	/**
	 * Looks up a certificate by CertID in the PKI cache first and, on a miss, asks the
	 * OnRetrieveCertificate handler and then doCertificateNeeded. On return Cert[0] is a cache
	 * entry or whatever doCertificateNeeded left there, and may be null.
	 */
	protected final void doRetrieveCertificate(String URI, TElXMLCertID CertID,
		TElX509Certificate[] Cert)
	{
		Cert[0] = null;

		loadPKICache();

		TElCertificateLookup Lookup = new TElCertificateLookup(null);
		try
		{
			// Lookup matches on the CertID digest, issuer RDN and serial number.
			Lookup.setCriteria(5121);
			Lookup.setOptions((short)7);
			Lookup.setCertificateHash(CertID.getCertDigest().getDigestValue());
			Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertID.getCertDigest().getDigestMethod())));
			Lookup.getIssuerRDN().assign(CertID.getIssuerSerial().getIssuerRDN());
			Lookup.setSerialNumber(CertID.getIssuerSerial().getSerialNumber());
			int k = ((TElCustomCertStorage)FCachedCertificates).findFirst(Lookup);

			if (k < 0)
			{
				TElX509Certificate tmp_cert = null;
				TElXAdESRetrieveCertificateEventParams Params = null;
				TSBBoolean ReleaseObj = new TSBBoolean();
				try
				{
					if (FOnRetrieveCertificate.method.code != null)
					{
						Params = new TElXAdESRetrieveCertificateEventParams();
						Params.Certificate = null;
						Params.ReleaseObj = false;
						FOnRetrieveCertificate.invoke(this, URI, CertID, Params);
						tmp_cert = Params.Certificate;
						// ReleaseObj is copied out here because Params is freed in the finally
						// block below.
						TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
					}
				}
				finally
				{
					Object[] tempObject_ = new Object[1];;
					tempObject_[0] = Params;
					// Params is freed even when the handler throws, and is still null when no
					// handler is assigned.
					SBUtils.freeAndNil(tempObject_);
					Params = (TElXAdESRetrieveCertificateEventParams)tempObject_[0];
				}

				if (tmp_cert != null)
				{
					// A handler result is never cached or returned unless it matches the CertID; a
					// mismatch raises error 726288.
					if (!CertID.isMatch(tmp_cert))
						throw new EElXMLAdESError(726288, "Retrieved certificate does not match specified CertID.");

					k = ((TElCustomCertStorage)FCachedCertificates).indexOf(tmp_cert);
					if (k < 0)
					{
						// The count is taken before add, so k is the index of the entry about to
						// be appended.
						k = ((TElCustomCertStorage)FCachedCertificates).getCount();
						FCachedCertificates.add(tmp_cert, true);
					}
					Cert[0] = ((TElCustomCertStorage)FCachedCertificates).getCertificate(k);

					// With ReleaseObj set, the handler's object is freed here; Cert[0] refers to
					// the cache entry at k.
					if (TSBBoolean.assign(ReleaseObj))
					{
						Object[] tempObject_1 = new Object[1];;
						tempObject_1[0] = tmp_cert;
						SBUtils.freeAndNil(tempObject_1);
						tmp_cert = (TElX509Certificate)tempObject_1[0];
					}
				}

				TElX509Certificate[] cert_retr = new TElX509Certificate[1];
				cert_retr[0] = Cert[0];
				// Runs on every cache miss, even when the retrieve handler supplied a certificate,
				// so it sees the current result and may replace it.
				doCertificateNeeded(Lookup, cert_retr);
				Cert[0] = cert_retr[0];
			}
			else
				Cert[0] = ((TElCustomCertStorage)FCachedCertificates).getCertificate(k);
		}
		finally
		{
			Object[] tempObject_2 = new Object[1];;
			tempObject_2[0] = Lookup;
			SBUtils.freeAndNil(tempObject_2);
			Lookup = (TElCertificateLookup)tempObject_2[0];
		}
	}

	/**
	 * Same flow as doRetrieveCertificate for the V2 CertID. The lookup here sets only the
	 * certificate digest, with no issuer or serial number.
	 */
	protected final void doRetrieveCertificateV2(String URI, TElXMLCertIDV2 CertID,
		TElX509Certificate[] Cert)
	{
		Cert[0] = null;

		loadPKICache();

		TElCertificateLookup Lookup = new TElCertificateLookup(null);
		try
		{
			Lookup.setCriteria(4096);
			Lookup.setOptions((short)7);
			Lookup.setCertificateHash(CertID.getCertDigest().getDigestValue());
			Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertID.getCertDigest().getDigestMethod())));
			int k = ((TElCustomCertStorage)FCachedCertificates).findFirst(Lookup);

			if (k < 0)
			{
				TElX509Certificate tmp_cert = null;
				TElXAdESRetrieveCertificateEventParams Params = null;
				TSBBoolean ReleaseObj = new TSBBoolean();
				try
				{
					if (FOnRetrieveCertificateV2.method.code != null)
					{
						Params = new TElXAdESRetrieveCertificateEventParams();
						Params.Certificate = null;
						Params.ReleaseObj = false;
						FOnRetrieveCertificateV2.invoke(this, URI, CertID, Params);
						tmp_cert = Params.Certificate;
						TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
					}
				}
				finally
				{
					Object[] tempObject_ = new Object[1];;
					tempObject_[0] = Params;
					SBUtils.freeAndNil(tempObject_);
					Params = (TElXAdESRetrieveCertificateEventParams)tempObject_[0];
				}

				if (tmp_cert != null)
				{
					if (!CertID.isMatch(tmp_cert))
						throw new EElXMLAdESError(726288, "Retrieved certificate does not match specified CertID.");

					k = ((TElCustomCertStorage)FCachedCertificates).indexOf(tmp_cert);
					if (k < 0)
					{
						k = ((TElCustomCertStorage)FCachedCertificates).getCount();
						FCachedCertificates.add(tmp_cert, true);
					}
					Cert[0] = ((TElCustomCertStorage)FCachedCertificates).getCertificate(k);

					if (TSBBoolean.assign(ReleaseObj))
					{
						Object[] tempObject_1 = new Object[1];;
						tempObject_1[0] = tmp_cert;
						SBUtils.freeAndNil(tempObject_1);
						tmp_cert = (TElX509Certificate)tempObject_1[0];
					}
				}

				TElX509Certificate[] cert_retr = new TElX509Certificate[1];
				cert_retr[0] = Cert[0];
				doCertificateNeeded(Lookup, cert_retr);
				Cert[0] = cert_retr[0];
			}
			else
				Cert[0] = ((TElCustomCertStorage)FCachedCertificates).getCertificate(k);
		}
		finally
		{
			Object[] tempObject_2 = new Object[1];;
			tempObject_2[0] = Lookup;
			SBUtils.freeAndNil(tempObject_2);
			Lookup = (TElCertificateLookup)tempObject_2[0];
		}
	}

	/**
	 * Unlike certificate retrieval, there is no cache lookup before the handler and no fallback.
	 * CRL[0] stays null when there is no handler or it returns nothing.
	 */
	protected final void doRetrieveCRL(String URI, TElXMLCRLRef CRLRef,
		TElCertificateRevocationList[] CRL)
	{
		CRL[0] = null;

		loadPKICache();

		TElCertificateRevocationList tmp_crl = null;
		TElXAdESRetrieveCRLEventParams Params = null;
		TSBBoolean ReleaseObj = new TSBBoolean();
		try
		{
			if (FOnRetrieveCRL.method.code != null)
			{
				Params = new TElXAdESRetrieveCRLEventParams();
				Params.CRL = null;
				Params.ReleaseObj = false;
				FOnRetrieveCRL.invoke(this, URI, CRLRef, Params);
				tmp_crl = Params.CRL;
				TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
			}
		}
		finally
		{
			Object[] tempObject_ = new Object[1];;
			tempObject_[0] = Params;
			SBUtils.freeAndNil(tempObject_);
			Params = (TElXAdESRetrieveCRLEventParams)tempObject_[0];
		}

		if (tmp_crl != null)
		{
			// A CRL that does not match CRLRef raises error 726289 and is never cached.
			if (!CRLRef.isMatch(tmp_crl))
				throw new EElXMLAdESError(726289, "Retrieved CRL does not match specified CRLRef.");

			// look for the same CRL among the cached ones
			int k = -1;
			int last = ((TElCustomCRLStorage)FCachedCRLs).getCount() - 1;
			int i = 0;
			// Scans indexes 0..last, with i pre-decremented so the first pass checks index 0. An
			// empty cache skips the scan.
			if (last >= i)
			{
				i--;
				do
				{
					i++;
					if (((TElCustomCRLStorage)FCachedCRLs).getCRL(i).sameCRL(tmp_crl, true))
					{
						k = i;
						break;
					}
				}
				while (last > i);
			}
			// The cache keeps one entry per sameCRL match. A new CRL is appended, with its index
			// taken before add.
			if (k < 0)
			{
				k = ((TElCustomCRLStorage)FCachedCRLs).getCount();
				FCachedCRLs.add(tmp_crl);
			}
			CRL[0] = ((TElCustomCRLStorage)FCachedCRLs).getCRL(k);

			if (TSBBoolean.assign(ReleaseObj))
			{
				Object[] tempObject_1 = new Object[1];;
				tempObject_1[0] = tmp_crl;
				SBUtils.freeAndNil(tempObject_1);
				tmp_crl = (TElCertificateRevocationList)tempObject_1[0];
			}
		}
	}

	/**
	 * Same flow as doRetrieveCRL for OCSP responses. A mismatch raises error 726290.
	 */
	protected final void doRetrieveOCSPResponse(String URI, TElXMLOCSPRef OCSPRef,
		TElOCSPResponse[] OCSPResponse)
	{
		OCSPResponse[0] = null;

		loadPKICache();

		TElOCSPResponse tmp_resp = null;
		TElXAdESRetrieveOCSPResponseEventParams Params = null;
		TSBBoolean ReleaseObj = new TSBBoolean();
		try
		{
			if (FOnRetrieveOCSPResponse.method.code != null)
			{
				Params = new TElXAdESRetrieveOCSPResponseEventParams();
				Params.OCSPResponse = null;
				Params.ReleaseObj = false;
				FOnRetrieveOCSPResponse.invoke(this, URI, OCSPRef, Params);
				tmp_resp = Params.OCSPResponse;
				TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
			}
		}
		finally
		{
			Object[] tempObject_ = new Object[1];;
			tempObject_[0] = Params;
			SBUtils.freeAndNil(tempObject_);
			Params = (TElXAdESRetrieveOCSPResponseEventParams)tempObject_[0];
		}

		if (tmp_resp != null)
		{
			if (!OCSPRef.isMatch(tmp_resp))
				throw new EElXMLAdESError(726290, "Retrieved OCSP response does not match specified OCSPRef.");

			// look for an equal response among the cached ones
			int k = -1;
			int last = FCachedOCSPResponses.getCount() - 1;
			int i = 0;
			if (last >= i)
			{
				i--;
				do
				{
					i++;
					if (tmp_resp.equalsTo((TElOCSPResponse) FCachedOCSPResponses.getItem(i)))
					{
						k = i;
						break;
					}
				}
				while (last > i);
			}
			// An equal cached response is reused. Otherwise a new TElOCSPResponse is cached and
			// filled with assign, so the cache entry is a separate object from tmp_resp.
			if (k >= 0)
			{
				OCSPResponse[0] = (TElOCSPResponse) FCachedOCSPResponses.getItem(k);
			}
			else
			{
				OCSPResponse[0] = new TElOCSPResponse();
				FCachedOCSPResponses.add(OCSPResponse[0]);
				OCSPResponse[0].assign(tmp_resp);
			}

			// Freeing tmp_resp here leaves the returned cache entry untouched.
			if (TSBBoolean.assign(ReleaseObj))
			{
				Object[] tempObject_1 = new Object[1];;
				tempObject_1[0] = tmp_resp;
				SBUtils.freeAndNil(tempObject_1);
				tmp_resp = (TElOCSPResponse)tempObject_1[0];
			}
		}
	}

	/**
	 * Returns null when no qualifying properties are set. Otherwise the chain expects unsigned
	 * signature properties to be present.
	 */
	protected TElXMLTimeStampValidationDataList getTimeStampValidationDataList()
	{
		TElXMLTimeStampValidationDataList result = null;

		if (FQualifyingProperties == null)
			result = null;
		else
			result = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getTimeStampValidationDataList();

		return result;
	}

	/**
	 * The validator, crypto provider manager and trusted storage are stored by reference. Destroy
	 * never frees them.
	 */
	public final void setCertificateValidator(TElX509CertificateValidator Value)
	{
		FCertificateValidator = Value;
	}

	public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	public final void setTrustedCertificates(TElCustomCertStorage Value)
	{
		FTrustedCertificates = Value;
	}

	/**
	 * All event holders are created up front so the method.code checks never meet a null holder.
	 * Caches start empty and unloaded, and complete chain validation is on by default.
	 */
	public TElXAdESProcessor(TObject AOwner)
	{
		super();
		FOnBeforeSaveUnsignedProperty = new TSBXAdESBeforeSaveUnsignedPropertyEvent();
		FOnBeforeCertificateValidate = new TSBXAdESBeforeCertificateValidateEvent();
		FOnAfterCertificateValidate = new TSBXAdESAfterCertificateValidateEvent();
		FOnCertificateNeeded = new TSBXAdESCertificateNeededEvent();
		FOnStoreCertificate = new TSBXAdESStoreCertificateEvent();FOnStoreCRL = new TSBXAdESStoreCRLEvent();FOnStoreOCSPResponse = new TSBXAdESStoreOCSPResponseEvent();FOnRetrieveCertificate = new TSBXAdESRetrieveCertificateEvent();FOnRetrieveCertificateV2 = new TSBXAdESRetrieveCertificateV2Event();FOnRetrieveCRL = new TSBXAdESRetrieveCRLEvent();FOnRetrieveOCSPResponse = new TSBXAdESRetrieveOCSPResponseEvent();

		FTrustedCertificates = null;
		FCachedSignerCertificate = null;
		FCachedCertificates = new TElMemoryCertStorage(null);
		FCachedCRLs = new TElMemoryCRLStorage();
		FCachedOCSPResponses = new ArrayList();
		FCacheLoaded = false;
		// An empty date marks the validation moment as not set.
		FValidationMoment = SBUtils.emptyDateTime();
		FForceCompleteChainValidation = true;
		FIgnoreChainValidationErrors = false;
		FOfflineMode = false;
		FGracePeriod = 0;
		FTimestampCanonicalizationMethod = 1;

		FIncluded = 0;
		FXAdESOptions = 0;
		FSigningTime = SBUtils.emptyDateTime();
		FXAdESVersion = 1;
		FXAdESForm = 1;

		FCertificateValidator = null;
		FPolicyId = null;
		FProductionPlace = null;
		FProductionPlaceV2 = null;
		FSignerRole = null;
		FSignerRoleV2 = null;
		FSigningCertificates = null;
		FOwnSigningCertificates = false;
		FQualifyingProperties = null;
		FOwnQualifyingProperties = false;
		FQualifyingPropertiesReferences = null;

		FSignedInfoElement = null;
		FSignatureValueElement = null;

		FKeyInfo = null;
		FReferences = null;
		FObjects = null;
	}

	public TElXAdESProcessor()
	{
		this(null);
	}

	@Override
	public void Destroy()
	{
		// The cache is cleared while its storages still exist, before they are freed below.
		clearPKICache();
		Object[] tempObject_ = new Object[1];;
		tempObject_[0] = FCachedOCSPResponses;
		SBUtils.freeAndNil(tempObject_);
		FCachedOCSPResponses = (ArrayList)tempObject_[0];
		Object[] tempObject_1 = new Object[1];;
		tempObject_1[0] = FCachedCRLs;
		SBUtils.freeAndNil(tempObject_1);
		FCachedCRLs = (TElMemoryCRLStorage)tempObject_1[0];
		Object[] tempObject_2 = new Object[1];;
		tempObject_2[0] = FCachedCertificates;
		SBUtils.freeAndNil(tempObject_2);
		FCachedCertificates = (TElMemoryCertStorage)tempObject_2[0];

		// The signing certificates and qualifying properties are freed only when this object owns
		// them. Otherwise the reference is simply dropped.
		if (!FOwnSigningCertificates)
			FSigningCertificates = null;
		else
		{
			Object[] tempObject_3 = new Object[1];;
			tempObject_3[0] = FSigningCertificates;
			SBUtils.freeAndNil(tempObject_3);
			FSigningCertificates = (TElCustomCertStorage)tempObject_3[0];
		}

		if (!FOwnQualifyingProperties)
			FQualifyingProperties = null;
		else
		{
			Object[] tempObject_4 = new Object[1];;
			tempObject_4[0] = FQualifyingProperties;
			SBUtils.freeAndNil(tempObject_4);
			FQualifyingProperties = (TElXMLQualifyingProperties)tempObject_4[0];
		}

		super.Destroy();
	}

	/**
	 * Adds a counter signature with the second argument of the two-argument overload passed as
	 * null.
	 */
	public final void addCounterSignature(TElXMLProcessor Signer)
	{
		addCounterSignature(Signer, null);
	}

}
