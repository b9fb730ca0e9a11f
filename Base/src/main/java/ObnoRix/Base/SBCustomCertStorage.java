package ObnoRix.Base;

import java.util.Arrays;

/**
 * Helpers of the certificate storages: whether one certificate issued another.
 */
public final class SBCustomCertStorage
{
	private SBCustomCertStorage()
	{
	}

	/**
	 * True when Issuer's subject is Certificate's issuer and, with CheckKeyIDs, when both key identifiers
	 * are present, Certificate's authority key identifier is Issuer's subject key identifier.
	 */
	public static boolean isIssuerCertificate(TElX509Certificate Certificate, TElX509Certificate Issuer, boolean CheckKeyIDs)
	{
		if (Certificate == null || Issuer == null || !SBRDN.compareRDN(Certificate.getIssuerRDN(), Issuer.getSubjectRDN()))
			return false;
		if (CheckKeyIDs && (Certificate.getExtensions().getIncluded() & 1) != 0 && (Issuer.getExtensions().getIncluded() & 2) != 0)
		{
			byte[] aki = Certificate.getExtensions().getAuthorityKeyIdentifier().getKeyIdentifier();
			if (aki.length > 0 && !Arrays.equals(aki, Issuer.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier()))
				return false;
		}
		return true;
	}
}
