package ObnoRix.PGP;

/**
 * The signature subpackets a signature may carry (RFC 4880, 5.2.3.1); seUndefined stands for any type.
 */
public enum TSBPGPSignatureExtension
{
	seUndefined,
	seCreationTime,
	seExpirationTime,
	seExportable,
	seTrust,
	seRegExp,
	seRevocable,
	seKeyExpirationTime,
	sePreferredSymAlgs,
	seRevocationKey,
	seIssuerKeyID,
	seNotationData,
	sePreferredHashAlgs,
	sePreferredComprAlgs,
	seKeyServerPrefs,
	sePreferredKeyServer,
	sePrimaryUserID,
	sePolicyURL,
	seKeyFlags,
	seSignerUserID,
	seReasonForRevocation,
	seFeatures,
	seTarget,
	seEmbeddedSig,
	seX509Certificate;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
