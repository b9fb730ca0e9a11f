/*
 * Signs a hash the requester already computed. sign checks the license, picks the signing
 * certificate from FCertStorage through prepareCertificates, builds a public key crypto object for
 * that certificate's key algorithm, and signs Data as a digest under the hash algorithm named by
 * the OID HashAlg. It then adds the signing certificate and any chain certificates to Keys.
 * isOperationSupported limits the handler to dcoPKCS1Sign and to the accepted operation IDs.
 * FCertStorage must be set before sign runs, or sign raises EElDCServerError.
 */
package ObnoRix.DC;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBDCPKIConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBDCOperation;
import ObnoRix.Base.TSBDCRequestedCertificatesOption;
import ObnoRix.Base.TSBLicenseType;

import java.util.Arrays;

/**
 * Makes the PKCS#1 signature value of a hash the requester computed (the PKCS#1 sign operation),
 * with the signing certificate of FCertStorage and its private key, and reports the certificates
 * it used through the Keys list.
 */
public class TElDCX509SignOperationHandler extends TElDCSignOperationHandler
{
	protected TElCustomCertStorage FCertStorage;

	public TElDCX509SignOperationHandler()
	{
		super();
	}

	@Override
	protected byte[] sign(byte[] Data, byte[] HashAlg, TSBDCRequestedCertificatesOption RequestedCertificates,
		TElRelativeDistinguishedName SigningCertInfo, TElRelativeDistinguishedName InputPars, TElRelativeDistinguishedName Keys,
		TElRelativeDistinguishedName OutputPars)
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltDC))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

		if (FCertStorage == null)
			throw new EElDCServerError("No signing certificate");

		// This holds the issuers that prepareCertificates finds, which happens only for
		// rcoFullChain. The outer finally frees it on every path, errors included.
		TElMemoryCertStorage OtherCerts = new TElMemoryCertStorage(null);
		try
		{
			TElX509Certificate[] Certificates = new TElX509Certificate[1];
			// The one-element array serves as an out parameter for the chosen certificate.
			prepareCertificates(RequestedCertificates, SigningCertInfo, FCertStorage, Certificates, OtherCerts);
			TElX509Certificate SigningCert = Certificates[0];
			if (SigningCert == null)
				throw new EElDCServerError("No signing certificate");

			TElPublicKeyCrypto Crypto;
			// The factory is freed as soon as the instance exists. Crypto has its own lifetime and
			// is freed after signing.
			TElPublicKeyCryptoFactory Factory = new TElPublicKeyCryptoFactory(null);
			try
			{
				Crypto = Factory.createInstance(SigningCert.getPublicKeyAlgorithm());
			}
			finally
			{
				Factory.Free();
			}
			// createInstance gives null when the factory has no crypto class for the certificate's
			// key algorithm.
			if (Crypto == null)
				throw new EElDCServerError("Unsupported signing key");

			byte[] Result;
			try
			{
				Crypto.setKeyMaterial(SigningCert.getKeyMaterial());
				// Data is signed as an existing digest and is not hashed again.
				Crypto.setInputIsHash(true);
				Crypto.setHashAlgorithm(SBConstants.getHashAlgorithmByOID(HashAlg));
				// Null Data is passed on with a length of 0.
				int Len = (Data == null) ? 0 : Data.length;
				// the first call reports the size, the second writes the signature
				Result = new byte[Crypto.signDetached(Data, 0, Len, null, 0, 0)];
				// The second call returns the count of bytes it wrote, and copyOf trims the buffer
				// to that count.
				Result = Arrays.copyOf(Result, Crypto.signDetached(Data, 0, Len, Result, 0, Result.length));
			}
			finally
			{
				Crypto.Free();
			}

			// The signing certificate is added to Keys only when the requested option's ordinal is
			// not 0.
			if (RequestedCertificates.fpcOrdinal() != 0)
				addCertToRDN(SigningCert, Keys, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE));
			// OtherCerts is empty unless a full chain was asked for and issuers were found in
			// FCertStorage.
			for (int I = 0; I < OtherCerts.getCount(); I++)
				addCertToRDN(OtherCerts.getCertificate(I), Keys, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_CERTIFICATE));
			return Result;
		}
		finally
		{
			OtherCerts.Free();
		}
	}

	/**
	 * The PKCS#1 sign operation, with the operation IDs taken as TElDCPKCS7SignOperationHandler
	 * takes them.
	 */
	@Override
	protected boolean isOperationSupported(TSBDCOperation Operation, String OperationID)
	{
		if (Operation != TSBDCOperation.dcoPKCS1Sign)
			return false;
		// An empty or null ID is accepted when no IDs are configured. Otherwise the list itself
		// must contain it.
		if ((OperationID == null) || (OperationID.length() == 0))
			return (FAcceptedOperationIDs.getCount() == 0) || (FAcceptedOperationIDs.indexOf(OperationID) >= 0);
		// A non-empty ID must be listed. For example, with an empty list "" is accepted but "x" is
		// refused.
		return FAcceptedOperationIDs.indexOf(OperationID) >= 0;
	}

	public TElCustomCertStorage getCertStorage()
	{
		return FCertStorage;
	}

	/**
	 * The storage is kept by reference, and each later sign call reads it as it stands then.
	 */
	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}
}
