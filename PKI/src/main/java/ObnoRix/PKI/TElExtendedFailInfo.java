package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * The extendedFailInfo of a CMC status v2 (RFC 5272): the OID of the failure (its content bytes)
 * and its value (a complete encoded element).
 */
public class TElExtendedFailInfo extends TObject
{
	protected byte[] FFailInfoOID = SBUtils.emptyArray();
	protected byte[] FFailInfoValue = SBUtils.emptyArray();

	public final byte[] getFailInfoOID()
	{
		return FFailInfoOID;
	}

	public final void setFailInfoOID(byte[] Value)
	{
		FFailInfoOID = SBUtils.cloneArray(Value);
	}

	public final byte[] getFailInfoValue()
	{
		return FFailInfoValue;
	}

	public final void setFailInfoValue(byte[] Value)
	{
		FFailInfoValue = SBUtils.cloneArray(Value);
	}
}
