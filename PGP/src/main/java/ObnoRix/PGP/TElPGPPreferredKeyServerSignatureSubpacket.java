package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Preferred key server subpacket (RFC 4880, 5.2.3.18): the URI of the key server the key holder
 * wants updates to the key taken from, as UTF-8 text.
 */
public class TElPGPPreferredKeyServerSignatureSubpacket extends TElPGPSignatureSubpacket
{
	protected String FKeyServer = "";

	@Override
	byte getPacketType()
	{
		return 24;
	}

	@Override
	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		FKeyServer = SBStrUtils.utf8ToStr(SBStrUtils.sbCopy(Buffer, 0, Size));
	}

	@Override
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		byte[] Buf = SBStrUtils.strToUTF8(FKeyServer);
		int Len = (Buf != null) ? Buf.length : 0;
		if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || Size[0] < Len)
		{
			Size[0] = Len;
			return;
		}
		SBUtils.sbMove(Buf, 0, Buffer[0], 0, Len);
		Size[0] = Len;
	}

	@Override
	public void assign(TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPPreferredKeyServerSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FKeyServer = ((TElPGPPreferredKeyServerSignatureSubpacket) Source).FKeyServer;
	}
}
