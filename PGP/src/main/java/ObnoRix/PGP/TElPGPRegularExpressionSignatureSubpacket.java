package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Regular expression subpacket (RFC 4880, 5.2.3.14): a regular expression limiting the user IDs a
 * trust signature applies to, written as text ended by a zero octet.
 */
public class TElPGPRegularExpressionSignatureSubpacket extends TElPGPSignatureSubpacket
{
	protected String FExpression = "";

	@Override
	byte getPacketType()
	{
		return 6;
	}

	/** The text ends at the first zero octet, or at the end of the body if there is none. */
	@Override
	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		int Len = 0;
		while ((Len < Size) && (Buffer[Len] != 0))
			Len++;
		FExpression = SBStrUtils.utf8ToStr(SBStrUtils.sbCopy(Buffer, 0, Len));
	}

	@Override
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		byte[] Buf = SBStrUtils.strToUTF8(FExpression);
		int Len = ((Buf != null) ? Buf.length : 0) + 1;
		if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || Size[0] < Len)
		{
			Size[0] = Len;
			return;
		}
		SBUtils.sbMove(Buf, 0, Buffer[0], 0, Len - 1);
		Buffer[0][Len - 1] = 0;
		Size[0] = Len;
	}

	@Override
	public void assign(TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPRegularExpressionSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FExpression = ((TElPGPRegularExpressionSignatureSubpacket) Source).FExpression;
	}

	public String getExpression()
	{
		return FExpression;
	}

	public void setExpression(String Value)
	{
		FExpression = Value;
	}
}
