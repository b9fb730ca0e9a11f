package ObnoRix.PKI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TByteArrayConst;

/**
 * Constants of the CMS classes (TElSignedCMSMessage, TElCMSSignature): the signing options and the
 * OIDs of the CMS and CAdES attributes (RFC 5652, RFC 5035, ETSI TS 101 733).
 */
public final class SBCMS
{
	/** Signing option: the message-digest attribute is signed along with the content type. */
	public static final int csoInsertMessageDigests = 1;
	/** Signing option: the signing-time attribute is signed. */
	public static final int csoInsertSigningTime = 2;
	/** Signing option: the signing certificate attribute (ESS signingCertificate) names the signer's certificate. */
	public static final int csoIncludeCertToAttributes = 4;
	/** Signing option: the signing certificate attribute is written in its v2 form even for SHA-1. */
	public static final int csoForceSigningCertificateV2Usage = 8;

	private static TByteArrayConst oid(String Dotted)
	{
		return TByteArrayConst.assign(SBStrUtils.strToOID(Dotted));
	}

	/** Commitment types (ETSI TS 101 733, 5.11.1). */
	public static final TByteArrayConst SB_OID_CTI_PROOF_OF_ORIGIN = oid("1.2.840.113549.1.9.16.6.1");
	public static final TByteArrayConst SB_OID_CTI_PROOF_OF_RECEIPT = oid("1.2.840.113549.1.9.16.6.2");
	public static final TByteArrayConst SB_OID_CTI_PROOF_OF_DELIVERY = oid("1.2.840.113549.1.9.16.6.3");
	public static final TByteArrayConst SB_OID_CTI_PROOF_OF_SENDER = oid("1.2.840.113549.1.9.16.6.4");
	public static final TByteArrayConst SB_OID_CTI_PROOF_OF_APPROVAL = oid("1.2.840.113549.1.9.16.6.5");
	public static final TByteArrayConst SB_OID_CTI_PROOF_OF_CREATION = oid("1.2.840.113549.1.9.16.6.6");

	/** ESS signingCertificate (RFC 2634) and signingCertificateV2 (RFC 5035). */
	static final TByteArrayConst SB_OID_SIGNING_CERTIFICATE = oid("1.2.840.113549.1.9.16.2.12");
	static final TByteArrayConst SB_OID_SIGNING_CERTIFICATE_V2 = oid("1.2.840.113549.1.9.16.2.47");
	/** CAdES-C-time-stamp and time-stamped-certs-crls-references (ETSI TS 101 733, 6.3.5, 6.3.6). */
	static final TByteArrayConst SB_OID_ESC_TIMESTAMP = oid("1.2.840.113549.1.9.16.2.25");
	static final TByteArrayConst SB_OID_CERT_CRL_TIMESTAMP = oid("1.2.840.113549.1.9.16.2.26");
	/** complete-certificate-references and complete-revocation-references (6.2.1, 6.2.2). */
	static final TByteArrayConst SB_OID_COMPLETE_CERT_REFS = oid("1.2.840.113549.1.9.16.2.21");
	static final TByteArrayConst SB_OID_COMPLETE_REVOCATION_REFS = oid("1.2.840.113549.1.9.16.2.22");
}
