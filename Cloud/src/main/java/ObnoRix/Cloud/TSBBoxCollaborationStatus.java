package ObnoRix.Cloud;

/**
 * The state of a Box collaboration invitation.
 */
public enum TSBBoxCollaborationStatus
{
	bcsUnknown,
	bcsAccepted,
	bcsPending,
	bcsRejected;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
