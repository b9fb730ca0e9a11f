/*
 * Checks a CMS signature that arrives with a DC request on the server. validateSignature opens the
 * signature as a signed message whose detached content is the supplied hash and demands exactly
 * one signer. It checks that signer cryptographically, then hands the signing certificate and all
 * embedded certificates to an application event for acceptance. A second event supplies the
 * signing certificate when the message does not carry it. Acceptance defaults to false, so without
 * a validate handler every call ends in an error. Every failure is thrown as an exception, and a
 * normal return means the signature passed.
 */
package ObnoRix.DC;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.PKI.TElSignedCMSMessage;

public class TElDCServerCMSRequestSignatureHandler extends TElDCServerRequestSignatureHandler 
{
	/**
	 * Decides whether the originator's certificate is accepted; it is consulted only after the
	 * signature itself has validated.
	 */
	protected TSBDCServerCertificateValidateEvent FOnCertificateValidate;
	/**
	 * Consulted only when the message carries no usable signing certificate.
	 */
	protected TSBDCServerCertificateNeededEvent FOnCertificateNeeded;

	/**
	 * With no handler, Cert[0] becomes null and FreeOnFinish false, which makes validateSignature
	 * throw a missing-certificate error.
	 */
	protected final void doCertificateNeeded(TElX509Certificate[] Cert, TSBBoolean FreeOnFinish)
	{
		if (FOnCertificateNeeded.method.code == null)
		{
			Cert[0] = null;
			TSBBoolean.assign(false).fpcDeepCopy(FreeOnFinish);
		}
		else
			FOnCertificateNeeded.invoke(this, null, Cert, FreeOnFinish);
	}

	/**
	 * Valid starts false, so an absent handler or one that leaves Valid unset rejects the
	 * certificate.
	 */
	protected final boolean doCertificateValidate(TElX509Certificate SigningCert, TElMemoryCertStorage OtherCerts)
	{
		boolean Result = false;

		TSBBoolean Valid = new TSBBoolean();
		TSBBoolean.assign(false).fpcDeepCopy(Valid);
		if (FOnCertificateValidate.method.code != null)
			FOnCertificateValidate.invoke(this, SigningCert, OtherCerts, Valid);
		Result = TSBBoolean.assign(Valid);
		return Result;
	}

	public void validateSignature(byte[] Signature, byte[] Hash, int HashAlgorithm, TElStringList SigParams)
	{
        TSBBoolean ReleaseSigningCert = new TSBBoolean();
        TElSignedCMSMessage CMS = null;
        TElMemoryStream DataStream = null;
        TElMemoryStream CMSStream = null;
        TSBCMSSignatureValidity VR = TSBCMSSignatureValidity.csvValid;
        TElX509Certificate SigningCert = null;
        TElMemoryCertStorage CertStorage = null;
        TElMemoryCertStorage OtherCerts = null;

        TSBBoolean.assign(false).fpcDeepCopy(ReleaseSigningCert);
        CMS = new TElSignedCMSMessage();
        try
        {
        	DataStream = new TElMemoryStream();
        	try
        	{
        		CMSStream = new TElMemoryStream();
        		try
        		{
        			// The hash is the detached content the signature covers. Both streams are
        			// rewound before opening so the message reads them from the start.
        			DataStream.write(Hash, 0, (Hash == null) ? 0 : Hash.length);
        			CMSStream.write(Signature, 0, (Signature == null) ? 0 : Signature.length);
        			DataStream.setPosition(0);
        			CMSStream.setPosition(0);
        			CMS.open(CMSStream, DataStream, 0, 0);
        			// Zero signatures or several signatures are both rejected.
        			if (CMS.getSignatureCount() != 1)
        				throw new EElDCServerError("Unsupported signature form");
        			CertStorage = new TElMemoryCertStorage(null);
        			try
        			{
        				// A certificate found inside the message is used directly and is never
        				// released here, because ReleaseSigningCert stays false in that case.
        				SigningCert = CMS.getSignature(0).findSigningCertificate();
        				if (SigningCert == null)
        				{
        					TElX509Certificate[] Certificates = new TElX509Certificate[] {SigningCert};
        					doCertificateNeeded(Certificates, ReleaseSigningCert);
        					SigningCert = Certificates[0];
        					if (SigningCert == null)
        						throw new EElDCServerError("Originator's certificate was not found");
        					// The supplied certificate is placed in a temporary storage attached
        					// to the message so validation can find it.
        					CertStorage.add(SigningCert, true);
        					CMS.setCertStorage(CertStorage);
        				}
        				try
        				{
        					// Any result whose ordinal is not 0 is treated as an invalid
        					// signature.
        					VR = CMS.getSignature(0).validate();
        					if (VR.fpcOrdinal() != 0)
        						throw new EElDCServerError("Invalid signature");
        					OtherCerts = new TElMemoryCertStorage(null);
        					try
        					{
        						// Every certificate embedded in the message is passed along, so
        						// the handler can build or check a chain.
        						CMS.extractAllCertificates(OtherCerts);
        						if (!doCertificateValidate(SigningCert, OtherCerts))
        							throw new EElDCServerError("Failed to validate the originator's certificate");
        					}
        					finally
        					{
        						SBUtils.freeAndNil(new Object[] {OtherCerts});
        						OtherCerts = null;
        					}
        				}
        				finally
        				{
        					// The certificate is freed only when the event asked for that through
        					// FreeOnFinish.
        					if (TSBBoolean.assign(ReleaseSigningCert))
        					{
        						SBUtils.freeAndNil(new Object[] {SigningCert});
        						SigningCert = null;
        					}
        				}
        			}
        			finally
        			{
        				SBUtils.freeAndNil(new Object[] {CertStorage});
        				CertStorage = null;
        			}
        		}
        		finally
        		{
        			// Each resource is released in its own finally, in reverse order of creation,
        			// so an exception at any step still frees everything already made.
        			SBUtils.freeAndNil(new Object[] {CMSStream});
        			CMSStream = null;
        		}
        	}
        	finally
        	{
        		SBUtils.freeAndNil(new Object[] {DataStream});
        		DataStream = null;
        	}
        }
        finally
        {
        	SBUtils.freeAndNil(new Object[] {CMS});
        	CMS = null;
        }
	}

	/**
	 * Fixed identifier of this handler.
	 */
	public String getName()
	{
		String result = "";

		result = "pkcs7";
		return result;
	}

	public TSBDCServerCertificateValidateEvent getOnCertificateValidate()
	{
		TSBDCServerCertificateValidateEvent result = new TSBDCServerCertificateValidateEvent();

		FOnCertificateValidate.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateValidate(TSBDCServerCertificateValidateEvent Value)
	{
		Value.fpcDeepCopy(FOnCertificateValidate);
	}

	public TSBDCServerCertificateNeededEvent getOnCertificateNeeded()
	{
		TSBDCServerCertificateNeededEvent result = new TSBDCServerCertificateNeededEvent();

		FOnCertificateNeeded.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateNeeded(TSBDCServerCertificateNeededEvent Value)
	{
		Value.fpcDeepCopy(FOnCertificateNeeded);
	}

	/**
	 * The event holders are created once here; the setters copy into them, so the method.code
	 * checks never see null holders.
	 */
	public TElDCServerCMSRequestSignatureHandler()
	{
		super();
		FOnCertificateValidate = new TSBDCServerCertificateValidateEvent();
		FOnCertificateNeeded = new TSBDCServerCertificateNeededEvent();
	}

}
