package ObnoRix.SSLCommon;

/**
 * The certificate status request: status_request (type 5, RFC 6066 section 8) for cstOCSP, or
 * status_request_v2 (type 17, RFC 6961) for cstMultiOCSP. The client asks for an OCSP response
 * without naming responders or request extensions; the server answers with empty data.
 */
public class TElCertificateStatusSSLExtension extends TElCustomSSLExtension
{
	protected TSBCertificateStatusType FStatusType = TSBCertificateStatusType.cstOCSP;

	public TElCertificateStatusSSLExtension()
	{
		super(5);
	}

	public void setStatusType(TSBCertificateStatusType Value)
	{
		FStatusType = Value;
	}

	@Override
	public int getExtensionType()
	{
		return FStatusType == TSBCertificateStatusType.cstMultiOCSP ? 17 : 5;
	}

	@Override
	public byte[] getExtensionData()
	{
		if (FServer)
			return new byte[0];
		if (FStatusType == TSBCertificateStatusType.cstOCSP)
			// status_type ocsp(1), responder_id_list <0>, request_extensions <0>
			return new byte[] { 1, 0, 0, 0, 0 };
		// certificate_status_req_list of one item: status_type ocsp_multi(2), request_length 4,
		// responder_id_list <0>, request_extensions <0>
		return new byte[] { 0, 7, 2, 0, 4, 0, 0, 0, 0 };
	}
}
