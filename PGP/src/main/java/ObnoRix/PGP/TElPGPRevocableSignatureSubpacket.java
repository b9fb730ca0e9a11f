/*
 * Holds the one-octet flag of a revocable subpacket: loading treats any nonzero first octet as
 * true, and saving writes it back as 1 or 0.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.TObject;

/**
 * Revocable subpacket (RFC 4880, 5.2.3.12): one octet, 0 when the signature cannot be revoked.
 */
public class TElPGPRevocableSignatureSubpacket extends TElPGPSignatureSubpacket
{
	/**
	 * True until a body is loaded or the value is set.
	 */
	protected boolean FRevocable = true;

	@Override
	byte getPacketType()
	{
		return 7;
	}

	@Override
	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		if (Size < 1)
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		FRevocable = Buffer[0] != 0;
	}

	@Override
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		// A null or empty buffer, or Size below 1, is a size query: only 1 is reported and nothing
		// is written.
		if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || Size[0] < 1)
		{
			Size[0] = 1;
			return;
		}
		Buffer[0][0] = (byte) (FRevocable ? 1 : 0);
		Size[0] = 1;
	}

	@Override
	public void assign(TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPRevocableSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FRevocable = ((TElPGPRevocableSignatureSubpacket) Source).FRevocable;
	}

	public boolean getRevocable()
	{
		return FRevocable;
	}

	public void setRevocable(boolean Value)
	{
		FRevocable = Value;
	}
}
