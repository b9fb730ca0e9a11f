package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * A signature subpacket of a type this library does not interpret, kept as read so that the
 * hashed subpacket area is written back, and hashed, byte for byte (RFC 4880, 5.2.3.1 and 5.2.4).
 */
class TElPGPUnknownSignatureSubpacket extends TElPGPSignatureSubpacket
{
	protected byte FType;
	protected byte[] FBody = new byte[0];

	TElPGPUnknownSignatureSubpacket(byte AType)
	{
		super();
		FType = AType;
	}

	@Override
	byte getPacketType()
	{
		return FType;
	}

	@Override
	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		FBody = new byte[Size];
		SBUtils.sbMove(Buffer, 0, FBody, 0, Size);
	}

	@Override
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || Size[0] < FBody.length)
		{
			Size[0] = FBody.length;
			return;
		}
		SBUtils.sbMove(FBody, 0, Buffer[0], 0, FBody.length);
		Size[0] = FBody.length;
	}

	@Override
	public void assign(TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPUnknownSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FType = ((TElPGPUnknownSignatureSubpacket) Source).FType;
		FBody = ((TElPGPUnknownSignatureSubpacket) Source).FBody.clone();
	}
}
