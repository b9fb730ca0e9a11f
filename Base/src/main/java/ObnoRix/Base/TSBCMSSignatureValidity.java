package ObnoRix.Base;

/**
 * The outcome of checking one CMS signature.
 */
public enum TSBCMSSignatureValidity
{
	csvValid,
	csvInvalid,
	csvSignerNotFound,
	csvGeneralFailure;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
