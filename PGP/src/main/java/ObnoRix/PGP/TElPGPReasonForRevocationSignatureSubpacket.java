/*
 * Reads and writes the body of a reason-for-revocation subpacket as a code octet followed by UTF-8
 * text. saveToBuffer answers a size query when given no room and otherwise writes both parts;
 * assign copies both from another subpacket of this class.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Reason for revocation subpacket (RFC 4880, 5.2.3.23): a reason code octet (0 none given, 1 key
 * superseded, 2 key compromised, 3 key retired, 32 user ID no longer valid), then UTF-8 text.
 */
public class TElPGPReasonForRevocationSignatureSubpacket extends TElPGPSignatureSubpacket
{
	protected int FReason;
	protected String FComment = "";

	@Override
	byte getPacketType()
	{
		return 29;
	}

	@Override
	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		if (Size < 1)
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		// Masked so that codes above 127 read as 128..255 rather than negative values.
		FReason = Buffer[0] & 0xff;
		FComment = SBStrUtils.utf8ToStr(SBStrUtils.sbCopy(Buffer, 1, Size - 1));
	}

	@Override
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		byte[] Buf = SBStrUtils.strToUTF8(FComment);
		int Len = ((Buf != null) ? Buf.length : 0) + 1;
		// With a null or empty buffer, or one too small, only the needed size is reported; e.g.
		// comment "ok" needs 2 UTF-8 bytes plus the code octet, so 3.
		if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || Size[0] < Len)
		{
			Size[0] = Len;
			return;
		}
		Buffer[0][0] = (byte) FReason;
		SBUtils.sbMove(Buf, 0, Buffer[0], 1, Len - 1);
		Size[0] = Len;
	}

	@Override
	public void assign(TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPReasonForRevocationSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FReason = ((TElPGPReasonForRevocationSignatureSubpacket) Source).FReason;
		FComment = ((TElPGPReasonForRevocationSignatureSubpacket) Source).FComment;
	}

	public void setReason(int Value)
	{
		FReason = Value;
	}

	public String getComment()
	{
		return FComment;
	}

	public void setComment(String Value)
	{
		FComment = Value;
	}
}
