package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * An OCSP client (RFC 6960): makes the request for the certificates of CertStorage (their issuers
 * in IssuerCertStorage), hands it to the transport that a subclass provides (sendRequest: HTTP,
 * a file...), and reads the reply into Response, checking its nonce.
 */
public abstract class TElOCSPClient extends TElOCSPClass
{
	protected TElCustomCertStorage FCertStorage;
	protected TElCustomCertStorage FIssuerCertStorage;
	protected String FURL = "";
	protected boolean FIncludeNonce = true;
	protected byte[] FNonce = new byte[0];
	protected TElOCSPResponse FResponse = new TElOCSPResponse();

	public TElOCSPClient(TObject Owner)
	{
		super(Owner);
	}

	public TElOCSPClient()
	{
		this(null);
	}

	@Override
	public void Destroy()
	{
		FResponse.Free();
		FCertStorage = null;
		FIssuerCertStorage = null;
		super.Destroy();
	}

	public TElCustomCertStorage getCertStorage()
	{
		return FCertStorage;
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	public void setIssuerCertStorage(TElCustomCertStorage Value)
	{
		FIssuerCertStorage = Value;
	}

	public String getURL()
	{
		return FURL;
	}

	public void setURL(String Value)
	{
		FURL = Value == null ? "" : Value;
	}

	/** The response read by the last request. */
	public TElOCSPResponse getResponse()
	{
		return FResponse;
	}

	/** True when this client can reach the responder at Location. */
	public abstract boolean supportsLocation(String Location);

	/** Sends Request to the responder at URL; returns its reply, or null when there is none. */
	protected abstract byte[] sendRequest(byte[] Request);

	/**
	 * Makes the OCSPRequest for the certificates of CertStorage into Request[0]. Returns 0, or
	 * SB_OCSP_ERROR_NO_CERTIFICATES / SB_OCSP_ERROR_NO_ISSUER_CERTIFICATES.
	 */
	public int createRequest(byte[][] Request)
	{
		if ((FCertStorage == null) || (FCertStorage.getCount() == 0))
			return SBOCSPCommon.SB_OCSP_ERROR_NO_CERTIFICATES;
		java.util.List<byte[]> requests = new java.util.ArrayList<byte[]>();
		byte[] sha1 = SBConstants.getOIDByHashAlgorithm(28929);
		for (int i = 0; i < FCertStorage.getCount(); i++)
		{
			TElX509Certificate cert = FCertStorage.getCertificate(i);
			TElX509Certificate issuer = null;
			for (int j = 0; (FIssuerCertStorage != null) && (j < FIssuerCertStorage.getCount()); j++)
				if (SBRDN.compareRDN(FIssuerCertStorage.getCertificate(j).getSubjectRDN(), cert.getIssuerRDN()))
					issuer = FIssuerCertStorage.getCertificate(j);
			if (issuer == null)
				return SBOCSPCommon.SB_OCSP_ERROR_NO_ISSUER_CERTIFICATES;
			byte[] name = cert.writeIssuer();
			byte[][] key = new byte[1][];
			issuer.getPublicKeyBlob(key);
			byte[] certID = SBPKCS7Utils.seq(SBPKCS7.encodeAlgorithm(sha1, null, true),
				SBASN1.writeOctetString(TElHashFunction.hash(TElHashFunction.class, 28929, name, 0, name.length)),
				SBASN1.writeOctetString(TElHashFunction.hash(TElHashFunction.class, 28929, key[0], 0, SBUtils.getArraySize(key[0]))),
				SBASN1.writeInteger(cert.getSerialNumber(), (byte)2));
			requests.add(SBPKCS7Utils.seq(certID));
		}
		java.util.List<byte[]> tbs = new java.util.ArrayList<byte[]>();
		tbs.add(SBPKCS7Utils.seq(requests.toArray(new byte[0][])));
		FNonce = new byte[0];
		if (FIncludeNonce)
		{
			FNonce = new byte[16];
			new java.security.SecureRandom().nextBytes(FNonce);
			byte[] ext = SBPKCS7Utils.seq(SBASN1.writeOID(TByteArrayConst.assign(SBOCSPCommon.SB_OCSP_OID_NONCE)),
				SBASN1.writeOctetString(SBASN1.writeOctetString(FNonce)));
			tbs.add(SBPKCS7Utils.tlv(0xA2, SBPKCS7Utils.seq(ext)));
		}
		Request[0] = SBPKCS7Utils.seq(SBPKCS7Utils.seq(tbs.toArray(new byte[0][])));
		return 0;
	}

	/**
	 * Reads Reply into Response; ServerResult[0] gets the responder's status. Returns 0, or
	 * SB_OCSP_ERROR_INVALID_RESPONSE / SB_OCSP_ERROR_WRONG_NONCE.
	 */
	public int processReply(byte[] Reply, int[] ServerResult)
	{
		try
		{
			FResponse.load(Reply, 0, SBUtils.getArraySize(Reply));
		}
		catch (EElOCSPError e)
		{
			FErrorText = e.getMessage();
			return SBOCSPCommon.SB_OCSP_ERROR_INVALID_RESPONSE;
		}
		ServerResult[0] = FResponse.getResponseStatus();
		if ((ServerResult[0] == 0) && (FNonce.length > 0) && (FResponse.getNonce().length > 0) && !java.util.Arrays.equals(FNonce, FResponse.getNonce()))
			return SBOCSPCommon.SB_OCSP_ERROR_WRONG_NONCE;
		return 0;
	}

	protected String FErrorText = "";

	/**
	 * Asks the responder about the certificates of CertStorage: Result gets the responder's status
	 * and the reply, Response the reply read. Returns 0 or an SB_OCSP_ERROR_* code.
	 */
	public int performRequest(TElOCSPServerResultWithReply Result)
	{
		byte[][] request = new byte[1][];
		int r = createRequest(request);
		if (r != 0)
			return r;
		byte[] reply = sendRequest(request[0]);
		if (reply == null)
			return SBOCSPCommon.SB_OCSP_ERROR_NO_REPLY;
		Result.Reply = reply;
		int[] status = new int[1];
		r = processReply(reply, status);
		Result.Result = (short)status[0];
		return r;
	}
}
