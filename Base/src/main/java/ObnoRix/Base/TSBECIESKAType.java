package ObnoRix.Base;

/**
 * What the ECIES key agreement hands to the KDF: the whole shared point, its X coordinate, the SHA-1
 * hash of the whole point, or the SHA-1 hash of the X coordinate (the ordinals TElECIESCrypto
 * switches on).
 */
public enum TSBECIESKAType
{
	katPoint,
	katCoordinate,
	katHashedPoint,
	katHashedCoordinate;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
