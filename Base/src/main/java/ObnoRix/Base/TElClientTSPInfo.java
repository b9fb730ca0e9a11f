package ObnoRix.Base;

/**
 * A time-stamp token as a client reads it (RFC 3161): the TSTInfo, the certificates of the token,
 * the TSA's signing certificate and whether the token's signature is valid.
 */
public class TElClientTSPInfo extends TElTSPInfo
{
	protected byte[] FCMS = new byte[0];
	protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();
	protected TElX509Certificate FSignerCertificate;
	protected int FSignatureValidity = -1;

	public TElClientTSPInfo()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		FCertificates.Free();
		super.Destroy();
	}

	@Override
	public void reset()
	{
		super.reset();
		FCMS = new byte[0];
		FCertificates.clear();
		FSignerCertificate = null;
		FSignatureValidity = -1;
	}

	/** The token (the CMS SignedData) as it was read. */
	public byte[] getCMS()
	{
		return FCMS;
	}

	public TElMemoryCertStorage getCertificates()
	{
		return FCertificates;
	}

	/** The TSA certificate that signed the token, when the token includes it. */
	public TElX509Certificate getSignerCertificate()
	{
		return FSignerCertificate;
	}

	public int parseCMS(byte[] CMS)
	{
		return parseCMS(CMS, false);
	}

	/**
	 * Reads a time-stamp token (a ContentInfo with SignedData over a TSTInfo; the SignedData alone
	 * with NoOuterContentInfo) and checks its signature when the signing certificate is included.
	 * Returns 0, or SB_TSP_ERROR_UNRECOGNIZED_FORMAT, SB_TSP_ERROR_WRONG_DATA or
	 * SB_TSP_ERROR_INVALID_SIGNATURE.
	 */
	public int parseCMS(byte[] CMS, boolean NoOuterContentInfo)
	{
		reset();
		TElPKCS7Message msg = new TElPKCS7Message();
		try
		{
			msg.setContentType(TSBPKCS7ContentType.ctSignedData);
			msg.setNoOuterContentInfo(NoOuterContentInfo);
			if ((msg.loadFromBuffer(CMS) != 0) || (msg.getContentType() != TSBPKCS7ContentType.ctSignedData))
				return SBTSPCommon.SB_TSP_ERROR_UNRECOGNIZED_FORMAT;
			TElPKCS7SignedData sd = msg.getSignedData();
			if (!java.util.Arrays.equals(sd.getContentType(), TByteArrayConst.assign(SBTSPCommon.SB_TSP_OID_TSTINFO)) || (sd.getSignerCount() != 1))
				return SBTSPCommon.SB_TSP_ERROR_UNRECOGNIZED_FORMAT;
			byte[] content = sd.getContent();
			if (!parseTSTInfo(content))
				return SBTSPCommon.SB_TSP_ERROR_WRONG_DATA;
			FCMS = CMS.clone();
			sd.getCertificates().exportTo(FCertificates);
			TElPKCS7Signer signer = sd.getSigner(0);
			FSignerCertificate = SBPKCS7.findSignerCertificate(signer.getIssuer(), FCertificates);
			if (FSignerCertificate != null)
			{
				int hashAlg = SBConstants.getHashAlgorithmByOID(signer.getDigestAlgorithm());
				if (hashAlg == 32767)
					return SBTSPCommon.SB_TSP_ERROR_WRONG_DATA;
				byte[] digest = TElHashFunction.hash(TElHashFunction.class, hashAlg, content, 0, content.length);
				FSignatureValidity = SBPKCS7.checkSigner(signer, FSignerCertificate, digest, sd.getContentType());
				if (FSignatureValidity != 0)
					return SBTSPCommon.SB_TSP_ERROR_INVALID_SIGNATURE;
			}
			return 0;
		}
		finally
		{
			msg.Free();
		}
	}
}
