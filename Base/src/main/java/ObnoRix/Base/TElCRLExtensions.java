package ObnoRix.Base;

/**
 * The extensions of a CRL. Included: bit 0 authority key identifier, 1 issuer alternative name, 2 CRL
 * number, 3 delta CRL indicator, 4 issuing distribution point; the others are kept as they are.
 */
public class TElCRLExtensions extends TSBBaseObject
{
	static final String[] KNOWN = { "2.5.29.35", "2.5.29.18", "2.5.29.20", "2.5.29.27", "2.5.29.28" };

	protected int FIncluded;
	protected TElAuthorityKeyIdentifierExtension FAuthorityKeyIdentifier = new TElAuthorityKeyIdentifierExtension();
	protected TElAlternativeNameExtension FIssuerAlternativeName = new TElAlternativeNameExtension(true);
	protected TElCustomExtension[] FKnown = { FAuthorityKeyIdentifier, FIssuerAlternativeName, new TElCustomExtension(),
		new TElCustomExtension(), new TElCustomExtension() };
	protected final java.util.ArrayList<TElCustomExtension> FOtherExtensions = new java.util.ArrayList<TElCustomExtension>();

	public TElCRLExtensions()
	{
		super();
		for (int i = 2; i < KNOWN.length; i++)
			FKnown[i].setOID(SBStrUtils.strToOID(KNOWN[i]));
	}

	public int getIncluded()
	{
		return FIncluded;
	}

	public TElAuthorityKeyIdentifierExtension getAuthorityKeyIdentifier()
	{
		return FAuthorityKeyIdentifier;
	}

	public TElAlternativeNameExtension getIssuerAlternativeName()
	{
		return FIssuerAlternativeName;
	}

	/** The CRL number (the content of its INTEGER); empty when absent. */
	public byte[] getCRLNumber()
	{
		if ((FIncluded & 4) == 0)
			return new byte[0];
		return SBX509Ext.content(SBX509Ext.parseValue(FKnown[2].getValue()));
	}

	public int getOtherCount()
	{
		return FOtherExtensions.size();
	}

	public TElCustomExtension getOtherExtension(int Index)
	{
		return FOtherExtensions.get(Index);
	}

	void load(TElASN1ConstrainedTag Seq)
	{
		FIncluded |= TElExtensionReader.readExtensions(Seq, KNOWN, FKnown, FOtherExtensions);
	}

	byte[] encode()
	{
		return TElExtensionWriter.writeExtensions(FKnown, FIncluded, FOtherExtensions);
	}
}
