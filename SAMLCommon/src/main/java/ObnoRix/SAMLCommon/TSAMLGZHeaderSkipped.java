package ObnoRix.SAMLCommon;

/**
 * How far the gzip header (RFC 1952) has been read: the magic bytes, method, flags,
 * time/extra flags/OS code, then the optional extra field, name, comment and header CRC; gzAll
 * (ordinal 9) when the whole header is behind.
 */
public enum TSAMLGZHeaderSkipped
{
	gzNone,
	gzMagic,
	gzMethod,
	gzFlags,
	gzTimeXFlagsOSCode,
	gzExtra,
	gzName,
	gzComment,
	gzCRC,
	gzAll;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSAMLGZHeaderSkipped fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
