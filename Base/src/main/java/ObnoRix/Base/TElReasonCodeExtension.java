package ObnoRix.Base;

/**
 * The reason code of a CRL entry (RFC 5280, 5.3.1). Reason is a set: bit n for CRLReason n (e.g.
 * 2 keyCompromise, 256 removeFromCRL).
 */
public class TElReasonCodeExtension extends TElCustomExtension
{
	protected int FCode;

	public TElReasonCodeExtension()
	{
		super();
		FOID = SBStrUtils.strToOID("2.5.29.21");
	}

	public int getReason()
	{
		return 1 << FCode;
	}

	/** Sets the reason from its set; the lowest bit set counts. */
	public void setReason(int Value)
	{
		FCode = Value == 0 ? 0 : Integer.numberOfTrailingZeros(Value);
	}

	public boolean getRemoveFromCRL()
	{
		return FCode == 8;
	}

	@Override
	public byte[] getValue()
	{
		return SBASN1.writePrimitive((byte) 10, new byte[] { (byte) FCode });
	}

	@Override
	public void setValue(byte[] Value)
	{
		TElASN1CustomTag t = SBX509Ext.parseValue(Value);
		if (t == null || !t.checkType((byte) 10, false))
		{
			raiseInvalidExtensionError();
			return;
		}
		FCode = (int) SBX509Ext.readInteger(t);
	}
}
