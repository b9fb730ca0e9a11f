package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/** What a search of a keyring for a key ID found: a matching public key or subkey, and how many matched. */
public final class TElFindPublicKeyByIDResult extends FpcBaseRecordType
{
	public TElPGPCustomPublicKey Key;
	public int Total;
}
