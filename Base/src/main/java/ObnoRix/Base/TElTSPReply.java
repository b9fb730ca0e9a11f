package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The outcome of a time-stamp request (RFC 3161): the PKIStatus of the reply, its failure
 * information bits, and the time-stamp token (a CMS SignedData).
 */
public class TElTSPReply extends FpcBaseRecordType
{
	public int ServerResult;
	public int FailureInfo;
	public byte[] ReplyCMS = new byte[0];

	public TElTSPReply()
	{
		super();
	}
}
