/*
 * Keeps the certificate's key usage flags as an integer bit set. setValue parses the DER value
 * into FBits, and getValue encodes FBits back as a BIT STRING (tag 3). Each getter tests one fixed
 * bit.
 */
package ObnoRix.Base;

/**
 * The key usage extension (RFC 5280, 4.2.1.3).
 */
public class TElKeyUsageExtension extends TElCustomExtension
{
	/** The KeyUsage bits: bit 0 digitalSignature ... bit 8 decipherOnly. */
	protected int FBits;

	public TElKeyUsageExtension()
	{
		super();
		FOID = SBStrUtils.strToOID("2.5.29.15");
	}

	protected boolean bit(int N)
	{
		// Bit N is tested with the mask 1 << N. For example, N = 5 gives mask 32, which
		// getKeyCertSign reads.
		return (FBits & (1 << N)) != 0;
	}

	public boolean getDigitalSignature() { return bit(0); }
	public boolean getNonRepudiation() { return bit(1); }
	public boolean getKeyEncipherment() { return bit(2); }
	public boolean getDataEncipherment() { return bit(3); }
	public boolean getKeyAgreement() { return bit(4); }
	public boolean getKeyCertSign() { return bit(5); }
	public boolean getCRLSign() { return bit(6); }

	@Override
	public byte[] getValue()
	{
		return SBASN1.writePrimitive((byte) 3, SBX509Ext.writeBits(FBits));
	}

	@Override
	public void setValue(byte[] Value)
	{
		TElASN1CustomTag t = SBX509Ext.parseValue(Value);
		// A tag that is absent or is not a BIT STRING maps to -1. FBits is left unchanged on that
		// path.
		int bits = t != null && t.checkType((byte) 3, false) ? SBX509Ext.readBits(t) : -1;
		if (bits < 0)
		{
			raiseInvalidExtensionError();
			return;
		}
		FBits = bits;
	}
}
