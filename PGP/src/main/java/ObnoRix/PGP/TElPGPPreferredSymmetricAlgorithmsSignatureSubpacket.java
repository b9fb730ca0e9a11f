/*
 * Keeps the preferred symmetric algorithms as raw octets. loadFromBuffer copies them from a
 * subpacket body, saveToBuffer writes them back, and assign copies them from another subpacket of
 * this class.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Preferred symmetric algorithms subpacket (RFC 4880, 5.2.3): a list of algorithm numbers, one octet each, in order of preference.
 */
public class TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket extends TElPGPSignatureSubpacket
{
	protected byte[] FAlgorithms = new byte[0];

	@Override
	byte getPacketType()
	{
		return 11;
	}

	@Override
	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		FAlgorithms = new byte[Size];
		SBUtils.sbMove(Buffer, 0, FAlgorithms, 0, Size);
	}

	@Override
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		// Length query: with no buffer, or Size[0] below the list length (say 2 against 3),
		// Size[0] is set to 3 and nothing is copied.
		if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || Size[0] < FAlgorithms.length)
		{
			Size[0] = FAlgorithms.length;
			return;
		}
		SBUtils.sbMove(FAlgorithms, 0, Buffer[0], 0, FAlgorithms.length);
		Size[0] = FAlgorithms.length;
	}

	@Override
	public void assign(TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		// super.assign runs before the type check; the clone keeps the two lists independent.
		FAlgorithms = ((TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket) Source).FAlgorithms.clone();
	}
}
