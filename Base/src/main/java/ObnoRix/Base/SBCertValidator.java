package ObnoRix.Base;

/**
 * Routines of the certificate validator's unit: the cache of validated certificates that all
 * validators share, and the strings its log is made of.
 */
public final class SBCertValidator
{
	private static TElCacheCertStorage FCertificateCache;

	private SBCertValidator()
	{
	}

	/** The cache of validated certificates shared by all validators, made on first use. */
	public static synchronized TElCacheCertStorage getCertificateCache()
	{
		if (FCertificateCache == null)
			FCertificateCache = new TElCacheCertStorage();
		return FCertificateCache;
	}

	/** A short name of Certificate for the log: its subject and its serial number. */
	public static String getCertIdentifierForLogger(TElX509Certificate Certificate)
	{
		if (Certificate == null)
			return "none";
		StringBuilder sb = new StringBuilder();
		TElRelativeDistinguishedName rdn = Certificate.getSubjectRDN();
		for (int i = 0; (rdn != null) && (i < rdn.getCount()); i++)
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(SBStrUtils.oidToStr(rdn.getOID(i))).append('=').append(new String(rdn.getValue(i), java.nio.charset.StandardCharsets.UTF_8));
		}
		sb.append("; serial ").append(SBUtils.binaryToString(Certificate.getSerialNumber()));
		return sb.toString();
	}

	public static String crossCertificationValidationStrategyToStr(TSBX509CrossCertificationValidationStrategy Strategy)
	{
		switch (Strategy.fpcOrdinal())
		{
			case 0:
				return "Optimistic";
			case 1:
				return "Pessimistic";
			case 2:
				return "Smart";
			default:
				return "No cross certification";
		}
	}

	/** "True"/"False" when UseBoolStrs is set, else "-1"/"0". */
	public static String boolToStr(boolean B, boolean UseBoolStrs)
	{
		if (UseBoolStrs)
			return B ? "True" : "False";
		return B ? "-1" : "0";
	}
}
