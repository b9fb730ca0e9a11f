package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The header of a PVK private key file: the magic 0xB0B5F11E, a reserved word, the key type
 * (1 exchange, 2 signature), whether the key blob is encrypted, and the salt and key blob lengths.
 */
public final class TPVKHeader extends FpcBaseRecordType
{
	public int magic;
	public int reserved;
	public int keytype;
	public int encrypted;
	public int saltlen;
	public int keylen;
}
