package ObnoRix.SSLCommon;

/**
 * The description of a TLS alert. The order is the order of the alert codes of RFC 5246 (close_notify 0,
 * unexpected_message 10 ... unsupported_extension 110); adUnknown stands for a code that has no entry, and
 * adInappropriateFallback is the RFC 7507 alert 86.
 */
public enum TSBAlertDescription
{
	adCloseNotify,
	adUnexpectedMessage,
	adBadRecordMac,
	adDecryptionFailed,
	adRecordOverflow,
	adDecompressionFailure,
	adHandshakeFailure,
	adNoCertificate,
	adBadCertificate,
	adUnsupportedCertificate,
	adCertificateRevoked,
	adCertificateExpired,
	adCertificateUnknown,
	adIllegalParameter,
	adUnknownCA,
	adAccessDenied,
	adDecodeError,
	adDecryptError,
	adExportRestriction,
	adProtocolVersion,
	adInsufficientSecurity,
	adInternalError,
	adUserCanceled,
	adNoRenegotiation,
	adUnsupportedExtension,
	adUnknown,
	adInappropriateFallback;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBAlertDescription fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
