package ObnoRix.PKI;

/**
 * The status attribute that TElCMCStatusInfoAttribute.loadFromBuffer shares with the routines that
 * read its parts.
 */
final class CMCStatusFrame
{
	public TElCMCStatusInfoAttribute attribute;
}
