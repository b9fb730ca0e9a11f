package ObnoRix.SMIME;

/**
 * What assembling a part does: nothing chosen yet, sign, encrypt, or sign and then encrypt.
 */
public enum TElSMimeType
{
	smtUnknown,
	smtSignOnly,
	smtCryptOnly,
	smtSignAndCrypt;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
