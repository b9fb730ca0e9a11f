package ObnoRix.XML;

/**
 * A URI (a namespace or an algorithm identifier) that has been published in more than one
 * version: the current one is written, and any of them is accepted when reading.
 */
public final class TElXMLVersionedURI
{
	private final String[] FVersions;

	/**
	 * The first version is the default one.
	 */
	public TElXMLVersionedURI(String... Versions)
	{
		FVersions = Versions;
	}

	public String getDefaultVersion()
	{
		return FVersions[0];
	}

	/**
	 * Whether Value is one of the versions, compared exactly.
	 */
	public boolean isEqual(String Value)
	{
		for (String v : FVersions)
			if (v.equals(Value))
				return true;
		return false;
	}
}
