package ObnoRix.Base;

/**
 * A time-stamp client (RFC 3161): makes the TimeStampReq for a hash, hands it to the transport a
 * subclass provides (sendRequest: HTTP, files...), and reads the TimeStampResp, checking that the
 * token stamps the hash sent and carries the nonce sent.
 */
public abstract class TElCustomTSPClient extends TElTSPClass
{
	protected int FHashAlgorithm = 28932;
	protected boolean FIncludeCertificates = true;
	protected boolean FIncludeNonce = true;
	protected byte[] FReqPolicy = new byte[0];
	protected byte[] FLastHash = new byte[0];
	protected byte[] FLastNonce = new byte[0];
	protected TElClientTSPInfo FTSPInfo = new TElClientTSPInfo();

	public TElCustomTSPClient(TSBBaseObject Owner)
	{
		super(Owner);
	}

	public TElCustomTSPClient()
	{
		this(null);
	}

	@Override
	public void Destroy()
	{
		FTSPInfo.Free();
		super.Destroy();
	}

	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	/** Whether the TSA is asked to include its certificate (certReq). */
	public boolean getIncludeCertificates()
	{
		return FIncludeCertificates;
	}

	public void setIncludeCertificates(boolean Value)
	{
		FIncludeCertificates = Value;
	}

	/** The token read from the last reply. */
	public TElClientTSPInfo getTSPInfo()
	{
		return FTSPInfo;
	}

	/** Sends Request to the TSA; returns its reply, or null when there is none. */
	protected abstract byte[] sendRequest(byte[] Request);

	/** The TimeStampReq for HashedData (made with HashAlgorithm). */
	public byte[] createRequest(byte[] HashedData)
	{
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		items.add(SBASN1.writeInteger(1, (byte)2));
		items.add(SBPKCS7Utils.seq(SBPKCS7.encodeAlgorithm(SBConstants.getOIDByHashAlgorithm(FHashAlgorithm), null, true),
			SBASN1.writeOctetString(HashedData)));
		if (FReqPolicy.length > 0)
			items.add(SBASN1.writeOID(FReqPolicy));
		FLastNonce = new byte[0];
		if (FIncludeNonce)
		{
			FLastNonce = new byte[8];
			new java.security.SecureRandom().nextBytes(FLastNonce);
			FLastNonce[0] &= 0x7F;
			items.add(SBASN1.writeInteger(FLastNonce, (byte)2));
		}
		if (FIncludeCertificates)
			items.add(new byte[]{1, 1, (byte)0xFF});
		FLastHash = HashedData.clone();
		return SBPKCS7Utils.seq(items.toArray(new byte[0][]));
	}

	/**
	 * Time-stamps HashedData (a hash made with HashAlgorithm); Reply gets the status, the failure
	 * information and the token. Returns 0 or an SB_TSP_ERROR_* code.
	 */
	public int timestamp(byte[] HashedData, TElTSPReply Reply)
	{
		byte[] reply = sendRequest(createRequest(HashedData));
		if (reply == null)
			return SBTSPCommon.SB_TSP_ERROR_NO_REPLY;
		int[] serverResult = new int[1];
		int[] failureInfo = new int[1];
		byte[][] cms = new byte[1][];
		int r = processReply(reply, serverResult, failureInfo, cms);
		Reply.ServerResult = serverResult[0];
		Reply.FailureInfo = failureInfo[0];
		Reply.ReplyCMS = cms[0] == null ? new byte[0] : cms[0];
		return r;
	}

	/**
	 * Reads a TimeStampResp: ServerResult[0] gets its PKIStatus, FailureInfo[0] the failure bits,
	 * ReplyCMS[0] the token. Returns 0, or an SB_TSP_ERROR_* code.
	 */
	protected int processReply(byte[] Reply, int[] ServerResult, int[] FailureInfo, byte[][] ReplyCMS)
	{
		ServerResult[0] = 0;
		FailureInfo[0] = 0;
		ReplyCMS[0] = new byte[0];
		TElASN1CustomTag t = Reply == null ? null : SBPKCS7Utils.parseSingle(Reply);
		TElASN1ConstrainedTag resp = SBPKCS7Utils.cons(t);
		if (!SBPKCS7Utils.isSeq(t) || (resp.getCount() < 1) || !SBPKCS7Utils.isSeq(resp.getField(0)))
			return SBTSPCommon.SB_TSP_ERROR_UNRECOGNIZED_FORMAT;
		TElASN1ConstrainedTag status = (TElASN1ConstrainedTag)resp.getField(0);
		if ((status.getCount() < 1) || !status.getField(0).checkType((byte)2, false))
			return SBTSPCommon.SB_TSP_ERROR_UNRECOGNIZED_FORMAT;
		ServerResult[0] = SBPKCS7Utils.readInteger(status.getField(0));
		for (int i = 1; i < status.getCount(); i++)
			if (status.getField(i).checkType((byte)3, false))
				FailureInfo[0] = SBX509Ext.readBits(status.getField(i));
		if ((ServerResult[0] != 0) && (ServerResult[0] != 1))
			return SBTSPCommon.SB_TSP_ERROR_REQUEST_REJECTED;
		if (resp.getCount() < 2)
			return SBTSPCommon.SB_TSP_ERROR_NO_REPLY;
		ReplyCMS[0] = SBPKCS7Utils.raw(Reply, resp.getField(1));
		int r = FTSPInfo.parseCMS(ReplyCMS[0]);
		if (r != 0)
			return r;
		if ((FLastHash.length > 0) && (!java.util.Arrays.equals(FTSPInfo.getHashedData(), FLastHash) || (FTSPInfo.getHashAlgorithm() != FHashAlgorithm)))
			return SBTSPCommon.SB_TSP_ERROR_WRONG_IMPRINT;
		if ((FLastNonce.length > 0) && !SBPKCS7.sameSerial(FTSPInfo.getNonce(), FLastNonce))
			return SBTSPCommon.SB_TSP_ERROR_WRONG_NONCE;
		return 0;
	}
}
