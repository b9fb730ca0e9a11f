package ObnoRix.DC;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBDCOperation;
import ObnoRix.Base.TSBDCRequestedCertificatesOption;

/**
 * The base of the signing side's operation handlers: TElDCStandardServer gives each operation
 * request to the first handler that supports it (isOperationSupported), which signs the hash of
 * the request and reports the certificates it used in Keys. AcceptedOperationIDs lists the
 * operation IDs the handler takes.
 */
public abstract class TElDCSignOperationHandler extends TSBBaseObject
{
	protected TElStringList FAcceptedOperationIDs;

	public TElDCSignOperationHandler()
	{
		super();
		FAcceptedOperationIDs = new TElStringList();
	}

	/**
	 * Signs Data, the hash made with the algorithm of the OID HashAlg, and returns the result of
	 * the operation; InputPars are the request's parameters, SigningCertInfo the subject
	 * attributes the signing certificate must have.
	 */
	protected abstract byte[] sign(byte[] Data, byte[] HashAlg, TSBDCRequestedCertificatesOption RequestedCertificates,
		TElRelativeDistinguishedName SigningCertInfo, TElRelativeDistinguishedName InputPars, TElRelativeDistinguishedName Keys,
		TElRelativeDistinguishedName OutputPars);

	protected abstract boolean isOperationSupported(TSBDCOperation Operation, String OperationID);

	/**
	 * SigningCert[0] gets the first certificate of Storage that has a private key and whose
	 * subject holds every attribute of SigningCertInfo (any such certificate when SigningCertInfo
	 * is empty), or null. With rcoFullChain, OtherCerts gets its issuers found in Storage, up to
	 * the self-signed one.
	 */
	protected void prepareCertificates(TSBDCRequestedCertificatesOption RequestedCertificates, TElRelativeDistinguishedName SigningCertInfo,
		TElCustomCertStorage Storage, TElX509Certificate[] SigningCert, TElMemoryCertStorage OtherCerts)
	{
		SigningCert[0] = null;
		for (int I = 0; (I < Storage.getCount()) && (SigningCert[0] == null); I++)
			if (Storage.getCertificate(I).getPrivateKeyExists()
				&& ((SigningCertInfo == null) || Storage.getCertificate(I).getSubjectRDN().contains(SigningCertInfo, true)))
				SigningCert[0] = Storage.getCertificate(I);

		if ((SigningCert[0] == null) || (RequestedCertificates != TSBDCRequestedCertificatesOption.rcoFullChain))
			return;

		TElX509Certificate Cert = SigningCert[0];
		while (!Cert.getSelfSigned())
		{
			int K = Storage.getIssuerCertificate(Cert);
			if ((K < 0) || OtherCerts.isPresent(Storage.getCertificate(K)))
				break;
			Cert = Storage.getCertificate(K);
			OtherCerts.add(Cert, false);
		}
	}

	/**
	 * Adds the encoded certificate to RDN under OID (SBDCPKIConstants' certificate OIDs).
	 */
	protected static void addCertToRDN(TElX509Certificate Cert, TElRelativeDistinguishedName RDN, byte[] OID)
	{
		RDN.add(OID, Cert.getCertificateBinary());
	}

	public TElStringList getAcceptedOperationIDs()
	{
		return FAcceptedOperationIDs;
	}
}
