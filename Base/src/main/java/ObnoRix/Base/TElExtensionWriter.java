package ObnoRix.Base;

/**
 * Writes the extensions of a TElCertificateExtensions (those of Included, then the others) as the
 * Extensions SEQUENCE; for a certificate (CertificateExtensions) inside the [3] EXPLICIT tag.
 */
public class TElExtensionWriter extends TSBBaseObject
{
	protected TElCertificateExtensions FExtensions;
	protected boolean FCertificateExtensions;

	public TElExtensionWriter(TElCertificateExtensions Exts, boolean CertificateExtensions)
	{
		super();
		FExtensions = Exts;
		FCertificateExtensions = CertificateExtensions;
	}

	static byte[] writeExtension(TElCustomExtension Ext)
	{
		TElASN1ConstrainedTag tag = new TElASN1ConstrainedTag();
		try
		{
			Ext.saveToTag(tag);
			return tag.encode();
		}
		finally
		{
			tag.Free();
		}
	}

	/** The Extensions SEQUENCE of the Known extensions of Included and the Others; empty when there are none. */
	static byte[] writeExtensions(TElCustomExtension[] Known, int Included, java.util.List<TElCustomExtension> Others)
	{
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		for (int i = 0; i < Known.length; i++)
			if ((Included & (1 << i)) != 0)
				items.add(writeExtension(Known[i]));
		for (TElCustomExtension e : Others)
			items.add(writeExtension(e));
		return items.isEmpty() ? new byte[0] : SBASN1.writeArraySequence(items.toArray(new byte[0][]));
	}

	public byte[] writeExtensions()
	{
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		TElCustomExtension[] known = FExtensions.known();
		for (int i = 0; i < known.length; i++)
			if (known[i] != null && (FExtensions.getIncluded() & (1 << i)) != 0)
				items.add(writeExtension(known[i]));
		for (int i = 0; i < FExtensions.getOtherCount(); i++)
			items.add(writeExtension(FExtensions.getOtherExtension(i)));
		byte[] seq = SBASN1.writeArraySequence(items.toArray(new byte[0][]));
		return FCertificateExtensions ? SBASN1.writePrimitive((byte) 0xA3, seq) : seq;
	}
}
