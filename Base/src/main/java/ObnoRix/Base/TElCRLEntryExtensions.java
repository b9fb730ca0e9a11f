package ObnoRix.Base;

/**
 * The extensions of a CRL entry. Included: bit 0 reason code, 1 hold instruction code, 2 invalidity
 * date, 3 certificate issuer; the others are kept as they are.
 */
public class TElCRLEntryExtensions extends TSBBaseObject
{
	static final String[] KNOWN = { "2.5.29.21", "2.5.29.23", "2.5.29.24", "2.5.29.29" };

	protected int FIncluded;
	protected TElReasonCodeExtension FReasonCode = new TElReasonCodeExtension();
	protected TElCustomExtension[] FKnown = { FReasonCode, new TElCustomExtension(), new TElCustomExtension(),
		new TElCustomExtension() };
	protected final java.util.ArrayList<TElCustomExtension> FOtherExtensions = new java.util.ArrayList<TElCustomExtension>();

	public TElCRLEntryExtensions()
	{
		super();
		for (int i = 1; i < KNOWN.length; i++)
			FKnown[i].setOID(SBStrUtils.strToOID(KNOWN[i]));
	}

	public int getIncluded()
	{
		return FIncluded;
	}

	public TElReasonCodeExtension getReasonCode()
	{
		return FReasonCode;
	}

	public int getOtherCount()
	{
		return FOtherExtensions.size();
	}

	public TElCustomExtension getOtherExtension(int Index)
	{
		return FOtherExtensions.get(Index);
	}

	/** Reads the Extensions SEQUENCE of the entry. */
	void load(TElASN1ConstrainedTag Seq)
	{
		FIncluded |= TElExtensionReader.readExtensions(Seq, KNOWN, FKnown, FOtherExtensions);
	}

	/** The Extensions SEQUENCE; empty when there are none. */
	byte[] encode()
	{
		return TElExtensionWriter.writeExtensions(FKnown, FIncluded, FOtherExtensions);
	}
}
