package ObnoRix.Base;

/**
 * OCSP (RFC 6960) identifiers and helpers shared by the OCSP client and responder.
 */
public final class SBOCSPCommon
{
	private SBOCSPCommon()
	{
	}

	private static TByteArrayConst oid(String Dotted)
	{
		TByteArrayConst r = new TByteArrayConst();
		r.Data = SBStrUtils.strToOID(Dotted);
		return r;
	}

	/** id-pkix-ocsp-basic */
	public static final TByteArrayConst SB_OCSP_OID_BASIC_RESPONSE = oid("1.3.6.1.5.5.7.48.1.1");
	/** id-pkix-ocsp-nonce */
	public static final TByteArrayConst SB_OCSP_OID_NONCE = oid("1.3.6.1.5.5.7.48.1.2");
	/** id-pkix-ocsp-nocheck */
	public static final TByteArrayConst SB_OCSP_OID_NOCHECK = oid("1.3.6.1.5.5.7.48.1.5");
	/** id-ri-ocsp-response (RFC 5940): an OCSP response among revocation information. */
	public static final TByteArrayConst SB_OID_OCSP_RESPONSE = oid("1.3.6.1.5.5.7.16.2");

	public static final int SB_OCSP_ERROR_INVALID_RESPONSE = 0x3001;
	public static final int SB_OCSP_ERROR_NO_CERTIFICATES = 0x3002;
	public static final int SB_OCSP_ERROR_NO_ISSUER_CERTIFICATES = 0x3003;
	public static final int SB_OCSP_ERROR_WRONG_NONCE = 0x3004;
	public static final int SB_OCSP_ERROR_NO_REPLY = 0x3005;

	/** The CRLReason value (RFC 5280) of a reason flag (1 shl CRLReason). */
	public static int reasonFlagToEnum(int Flag)
	{
		for (int i = 0; i < 31; i++)
			if ((Flag & (1 << i)) != 0)
				return i;
		return 0;
	}

	/** The reason flag (1 shl CRLReason) of a CRLReason value. */
	public static int enumToReasonFlag(int Value)
	{
		return ((Value >= 0) && (Value < 31)) ? 1 << Value : 0;
	}

	/** The magnitude of an INTEGER content: without the leading zero octets of its sign. */
	public static byte[] readAsnInteger(byte[] Content)
	{
		int i = 0;
		while ((Content != null) && (i < Content.length - 1) && (Content[i] == 0))
			i++;
		return Content == null ? new byte[0] : java.util.Arrays.copyOfRange(Content, i, Content.length);
	}
}
