/*
 * Converts the extended key usage extension between a bit set for the six usages in KNOWN and a
 * list of other OIDs. setValue clears both, then sets the flag at the KNOWN index of each OID in
 * the parsed SEQUENCE or appends the OID to FCustomUsages. getValue writes the flagged usages in
 * KNOWN order, then the custom OIDs. Because a flag is a single bit, a repeated known OID comes
 * back out only once, while a repeated custom OID is kept twice.
 */
package ObnoRix.Base;

import java.util.Arrays;

/**
 * The extended key usage extension (RFC 5280, 4.2.1.12): the usages of the RFC as flags, other
 * usages as OIDs.
 */
public class TElExtendedKeyUsageExtension extends TElCustomExtension
{
	/** The usages of RFC 5280 in flag order: server, client, code signing, e-mail, time stamping, OCSP. */
	static final String[] KNOWN = { "1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.3", "1.3.6.1.5.5.7.3.4",
		"1.3.6.1.5.5.7.3.8", "1.3.6.1.5.5.7.3.9" };

	/**
	 * Bit N set means KNOWN[N] is present.
	 */
	protected int FFlags;
	protected final TElByteArrayList FCustomUsages = new TElByteArrayList();

	public TElExtendedKeyUsageExtension()
	{
		super();
		FOID = SBStrUtils.strToOID("2.5.29.37");
	}

	protected boolean flag(int N)
	{
		// For example, flag(4) tests mask 16, the time stamping usage.
		return (FFlags & (1 << N)) != 0;
	}

	protected void setFlag(int N, boolean Value)
	{
		FFlags = Value ? FFlags | (1 << N) : FFlags & ~(1 << N);
	}

	public boolean getServerAuthentication() { return flag(0); }
	public boolean getClientAuthentication() { return flag(1); }
	public void setClientAuthentication(boolean Value) { setFlag(1, Value); }
	public boolean getEmailProtection() { return flag(3); }
	public boolean getTimeStamping() { return flag(4); }
	public boolean getOCSPSigning() { return flag(5); }

	/** The number of usages: flags set and other usages. */
	public int getTotalUsageCount()
	{
		// For example, FFlags 0b101 with two custom OIDs gives 2 + 2 = 4.
		return Integer.bitCount(FFlags) + FCustomUsages.getCount();
	}

	@Override
	public byte[] getValue()
	{
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		for (int i = 0; i < KNOWN.length; i++)
			if (flag(i))
				items.add(SBASN1.writeOID(SBStrUtils.strToOID(KNOWN[i])));
		for (int i = 0; i < FCustomUsages.getCount(); i++)
			items.add(SBASN1.writeOID(FCustomUsages.getItem(i)));
		return SBASN1.writeArraySequence(items.toArray(new byte[0][]));
	}

	@Override
	public void setValue(byte[] Value)
	{
		// Both are cleared before parsing, so nothing from an earlier value survives, even when
		// this value is rejected.
		FFlags = 0;
		FCustomUsages.clear();
		TElASN1CustomTag t = SBX509Ext.parseValue(Value);
		if (t == null || !t.checkType((byte) 0x30, true))
		{
			raiseInvalidExtensionError();
			return;
		}
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) t;
		for (int i = 0; i < seq.getCount(); i++)
		{
			// Elements that are not OIDs are skipped without an error.
			if (!seq.getField(i).checkType((byte) 6, false))
				continue;
			byte[] oid = ((TElASN1SimpleTag) seq.getField(i)).getContent();
			int k = 0;
			// Each KNOWN string is converted to bytes again on every comparison; the first match
			// gives the flag index.
			while (k < KNOWN.length && !Arrays.equals(oid, SBStrUtils.strToOID(KNOWN[k])))
				k++;
			if (k < KNOWN.length)
				setFlag(k, true);
			else
				FCustomUsages.add(oid);
		}
	}
}
