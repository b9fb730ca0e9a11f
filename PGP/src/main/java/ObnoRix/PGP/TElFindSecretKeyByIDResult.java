package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/** What a search of a keyring for a key ID found: a matching secret key or subkey, and how many matched. */
public final class TElFindSecretKeyByIDResult extends FpcBaseRecordType
{
	public TElPGPCustomSecretKey Key;
	public int Total;
}
