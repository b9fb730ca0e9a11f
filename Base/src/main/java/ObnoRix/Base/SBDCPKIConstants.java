package ObnoRix.Base;

/**
 * Identifiers of distributed-signing data: the certificates that come back with a signature and
 * the PKCS#7 signing parameters of a request (TElDCPKCS7SignParameters), as DER contents of
 * OBJECT IDENTIFIERs. The originals are not known, so these are minted under a UUID arc
 * (2.25, ITU-T X.667) of this library's own; both sides of a signing here use the same ones.
 * SB_OID_DC_P7_CUSTOMOP_PFX starts the names of custom options, which append the option's OID.
 */
public final class SBDCPKIConstants
{
	static final String ARC = "2.25.61574276566466513644616128423958164190";

	public static final TByteArrayConst SB_OID_DC_CERTIFICATE = oid(ARC + ".1");
	public static final TByteArrayConst SB_OID_DC_SIGNING_CERTIFICATE = oid(ARC + ".2");
	public static final TByteArrayConst SB_OID_DC_P7_INSERT_SIGNING_TIME = oid(ARC + ".3.1");
	public static final TByteArrayConst SB_OID_DC_P7_INSERT_MESSAGE_DIGESTS = oid(ARC + ".3.2");
	public static final TByteArrayConst SB_OID_DC_P7_INSERT_CONTENT_TYPE = oid(ARC + ".3.3");
	public static final TByteArrayConst SB_OID_DC_P7_INSERT_SIGNINGCERT_ATTR = oid(ARC + ".3.4");
	public static final TByteArrayConst SB_OID_DC_P7_USE_GENERALIZED_TIME_FORMAT = oid(ARC + ".3.5");
	public static final TByteArrayConst SB_OID_DC_P7_FORCE_SIGNINGCERT_V2 = oid(ARC + ".3.6");
	public static final TByteArrayConst SB_OID_DC_P7_USE_UNDEF_SIZE = oid(ARC + ".3.7");
	public static final TByteArrayConst SB_OID_DC_P7_INCLUDE_CERTIFICATES = oid(ARC + ".3.8");
	public static final TByteArrayConst SB_OID_DC_P7_INCLUDE_CRLS = oid(ARC + ".3.9");
	public static final TByteArrayConst SB_OID_DC_P7_INCLUDE_REVINFO_TO_ATTRS = oid(ARC + ".3.10");
	public static final TByteArrayConst SB_OID_DC_P7_INCLUDE_CHAIN = oid(ARC + ".3.11");
	public static final TByteArrayConst SB_OID_DC_P7_SIGNED_ATTRIBUTES = oid(ARC + ".3.12");
	public static final TByteArrayConst SB_OID_DC_P7_UNSIGNED_ATTRIBUTES = oid(ARC + ".3.13");
	public static final TByteArrayConst SB_OID_DC_P7_SIGNING_TIME = oid(ARC + ".3.14");
	public static final TByteArrayConst SB_OID_DC_P7_CONTENT_TYPE = oid(ARC + ".3.15");
	public static final TByteArrayConst SB_OID_DC_P7_TIMESTAMP = oid(ARC + ".3.16");
	public static final TByteArrayConst SB_OID_DC_P7_TIMESTAMP_SERVICE_ID = oid(ARC + ".3.17");
	public static final TByteArrayConst SB_OID_DC_P7_SGNDATA_VERSION = oid(ARC + ".3.18");
	public static final TByteArrayConst SB_OID_DC_P7_TIMESTAMP_HASH_ALGORITHM = oid(ARC + ".3.19");
	public static final TByteArrayConst SB_OID_DC_P7_IGNORE_TIMESTAMP_FAILURE = oid(ARC + ".3.20");
	public static final TByteArrayConst SB_OID_DC_P7_CUSTOMOP_PFX = oid(ARC + ".3.21");

	static TByteArrayConst oid(String Dotted)
	{
		return TByteArrayConst.assign(SBStrUtils.strToOID(Dotted));
	}
}
