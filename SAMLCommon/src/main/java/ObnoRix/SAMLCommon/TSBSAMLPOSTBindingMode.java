package ObnoRix.SAMLCommon;

/**
 * Whether the HTTP-POST binding works on the client side (the form a browser
 * posts) or on the server side (the posted form data).
 */
public enum TSBSAMLPOSTBindingMode
{
	spmClient,
	spmServer;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSAMLPOSTBindingMode fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
