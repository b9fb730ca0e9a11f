package ObnoRix.SAMLSP;

/**
 * Stage of an SP session, in the order of the exchange: start, AuthnRequest sent,
 * Response received, resource supplied (session established), then logout and artifact
 * resolution.
 */
public enum TSBSAMLSPStage
{
	spsStart,
	spsAuthnRequestSent,
	spsResponseReceived,
	spsResourceSupplied,
	spsLogoutRequestSent,
	spsLogoutResponseReceived,
	spsLogoutRequestRecv,
	spsLogoutResponseSent,
	spsArtifactResolveRecv,
	spsArtifactResponseSent;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBSAMLSPStage fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
