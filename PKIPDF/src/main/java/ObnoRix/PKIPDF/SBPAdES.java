package ObnoRix.PKIPDF;

/**
 * Options of the PAdES handler (TElPDFAdvancedPublicKeySecurityHandler.setPAdESOptions), a bit
 * set of the poXXX flags.
 */
public final class SBPAdES
{
	/** The certificates, CRLs and OCSP responses added to the DSS are written as compressed streams. */
	public static final int poCompressDSS = 1;
	/** The DSS gets a VRI entry for each signature naming the revocation data its chain used. */
	public static final int poCreateVRIDictionaries = 2;
	/** All collected revocation data goes to the DSS, also what the CMS or the DSS hold already. */
	public static final int poIncludeAllRevInfoToDSS = 4;
	/** A signing certificate attribute that doesn't match the signer doesn't stop validation. */
	public static final int poTolerateMissingSigningCertificate = 8;
	/** The signing certificate attribute is written in its v2 form, with a SHA-256 certificate hash. */
	public static final int poUseSigningCertificateV2 = 16;
	/** The CMS is written with BER indefinite lengths. */
	public static final int poUseUndefBEREncoding = 32;

	private SBPAdES()
	{
	}
}
