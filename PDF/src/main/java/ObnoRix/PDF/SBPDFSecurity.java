package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElRelativeDistinguishedName;

/**
 * Helpers and constants of the PDF security handlers.
 */
public final class SBPDFSecurity
{
	/**
	 * adbe-revocationInfoArchival (ISO 32000-1, 12.8.3.3.2), the signed attribute that carries
	 * CRLs and OCSP responses in a PKCS#7 signature.
	 */
	public static final TByteArrayConst SB_OID_ADBE_REVOCATION_INFO_ARCHIVAL = TByteArrayConst.assign(SBStrUtils.strToOID("1.2.840.113583.1.1.8"));

	/**
	 * True when both names hold the same attributes, whatever string types they were written
	 * with: some signers write a certificate's issuer in a recipient or signer identifier with
	 * other string types than the certificate has.
	 */
	public static final boolean compareRDNARBug(TElRelativeDistinguishedName A, TElRelativeDistinguishedName B)
	{
		if ((A == null) || (B == null))
			return A == B;
		return (A.getCount() == B.getCount()) && A.contains(B, true) && B.contains(A, true);
	}
}
