package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Embedded signature subpacket (RFC 4880, 5.2.3.26): the body of a complete signature packet,
 * usually the primary key binding signature a signing subkey makes over its primary key.
 */
public class TElPGPEmbeddedSignatureSignatureSubpacket extends TElPGPSignatureSubpacket
{
	protected TElPGPSignatureEntity FSignature = new TElPGPSignatureEntity();

	@Override
	byte getPacketType()
	{
		return 32;
	}

	/** The body is parsed as the body of a signature packet. */
	@Override
	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		FSignature.getSubpackets().clear();
		FSignature.FBuffer = new byte[Size];
		SBUtils.sbMove(Buffer, 0, FSignature.FBuffer, 0, Size);
		FSignature.bodyLoaded();
	}

	@Override
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		FSignature.beforeSave();
		byte[] Body = FSignature.FInternalBuffer;
		int Len = (Body != null) ? Body.length : 0;
		if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || Size[0] < Len)
		{
			Size[0] = Len;
			return;
		}
		SBUtils.sbMove(Body, 0, Buffer[0], 0, Len);
		Size[0] = Len;
	}

	@Override
	public void Destroy()
	{
		Object[] Ref = new Object[] { FSignature };
		SBUtils.freeAndNil(Ref);
		FSignature = (TElPGPSignatureEntity) Ref[0];
		super.Destroy();
	}

	@Override
	public void assign(TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPEmbeddedSignatureSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FSignature.assign(((TElPGPEmbeddedSignatureSignatureSubpacket) Source).FSignature);
	}

	/** The embedded signature. */
	public TElPGPSignatureEntity getSignature()
	{
		return FSignature;
	}
}
