package ObnoRix.PGP;

/**
 * The packets of a keyring do not follow the order of RFC 4880, 11.1 and 11.2.
 */
public class EElPGPInvalidPGPKeyringPacketSequence extends EElPGPInvalidPacketException
{
	public EElPGPInvalidPGPKeyringPacketSequence(String AMessage)
	{
		super(AMessage);
	}
}
