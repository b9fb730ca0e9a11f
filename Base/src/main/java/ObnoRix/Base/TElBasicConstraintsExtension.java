/*
 * Encodes and decodes the basic constraints value as a SEQUENCE of an optional BOOLEAN cA and an
 * optional INTEGER path length. FPathLenConstraint is -1 when there is no limit.
 */
package ObnoRix.Base;

/**
 * The basic constraints extension (RFC 5280, 4.2.1.9); PathLenConstraint is -1 when there is none.
 */
public class TElBasicConstraintsExtension extends TElCustomExtension
{
	protected boolean FCA;
	protected int FPathLenConstraint = -1;

	public TElBasicConstraintsExtension()
	{
		super();
		FOID = SBStrUtils.strToOID("2.5.29.19");
	}

	public boolean getCA()
	{
		return FCA;
	}

	public int getPathLenConstraint()
	{
		return FPathLenConstraint;
	}

	@Override
	public byte[] getValue()
	{
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		// This is DER TRUE (tag 1, length 1, 0xFF). FALSE is the default, so it is never written.
		if (FCA)
			items.add(new byte[] { 1, 1, (byte) 0xFF });
		// The path length is written only for a CA. For example, FCA false with a limit of 3
		// encodes as an empty SEQUENCE (30 00).
		if (FCA && FPathLenConstraint >= 0)
			items.add(SBASN1.writeInteger(FPathLenConstraint, (byte) 2));
		return SBASN1.writeArraySequence(items.toArray(new byte[0][]));
	}

	@Override
	public void setValue(byte[] Value)
	{
		// Resetting first means a SEQUENCE without these fields reads as not a CA with no limit.
		FCA = false;
		FPathLenConstraint = -1;
		TElASN1CustomTag t = SBX509Ext.parseValue(Value);
		if (t == null || !t.checkType((byte) 0x30, true))
		{
			raiseInvalidExtensionError();
			return;
		}
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) t;
		for (int i = 0; i < seq.getCount(); i++)
		{
			TElASN1CustomTag f = seq.getField(i);
			if (f.checkType((byte) 1, false))
			{
				byte[] c = ((TElASN1SimpleTag) f).getContent();
				// Any non-zero first content byte reads as true, and an empty BOOLEAN reads as
				// false.
				FCA = c.length > 0 && c[0] != 0;
			}
			else if (f.checkType((byte) 2, false))
				FPathLenConstraint = (int) SBX509Ext.readInteger(f);
		}
	}
}
