/*
 * Converts a revocation key subpacket body to and from its class octet, algorithm octet and
 * fingerprint. saveToBuffer first answers a size query, then writes the three fields in that
 * order.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * Revocation key subpacket (RFC 4880, 5.2.3.15): a class octet (0x80, with 0x40 for sensitive),
 * the public key algorithm of the key allowed to revoke this one, and that key's 20-octet
 * fingerprint.
 */
public class TElPGPRevocationKeySignatureSubpacket extends TElPGPSignatureSubpacket
{
	protected byte FRevocationClass = (byte) 0x80;
	protected byte FAlgorithm;
	protected byte[] FFingerprint = new byte[20];

	@Override
	byte getPacketType()
	{
		return 12;
	}

	@Override
	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		// Bodies under 22 bytes are rejected; the fingerprint takes all bytes after the first two,
		// so a 22-byte body gives 20 and a longer one keeps the extra bytes.
		if (Size < 22)
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		FRevocationClass = Buffer[0];
		FAlgorithm = Buffer[1];
		FFingerprint = new byte[Size - 2];
		SBUtils.sbMove(Buffer, 2, FFingerprint, 0, Size - 2);
	}

	@Override
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		// For example, a 20-byte fingerprint gives 22.
		int Len = 2 + FFingerprint.length;
		if (((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || Size[0] < Len)
		{
			Size[0] = Len;
			return;
		}
		Buffer[0][0] = FRevocationClass;
		Buffer[0][1] = FAlgorithm;
		SBUtils.sbMove(FFingerprint, 0, Buffer[0], 2, FFingerprint.length);
		Size[0] = Len;
	}

	@Override
	public void assign(TObject Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPRevocationKeySignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FRevocationClass = ((TElPGPRevocationKeySignatureSubpacket) Source).FRevocationClass;
		FAlgorithm = ((TElPGPRevocationKeySignatureSubpacket) Source).FAlgorithm;
		// Cloned so the two subpackets do not share one fingerprint array.
		FFingerprint = ((TElPGPRevocationKeySignatureSubpacket) Source).FFingerprint.clone();
	}
}
