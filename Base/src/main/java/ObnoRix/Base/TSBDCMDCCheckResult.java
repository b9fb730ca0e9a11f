package ObnoRix.Base;

/**
 * The outcome of TElDCRequestFactory.verifyResponseMDC: every response echoes a request of the
 * state unchanged, the state holds no response, or a response echoes something else.
 */
public enum TSBDCMDCCheckResult
{
	mdcValid,
	mdcNoResponse,
	mdcMismatch;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
