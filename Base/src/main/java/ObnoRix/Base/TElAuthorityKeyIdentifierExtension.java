/*
 * Encodes and decodes the value of the authority key identifier extension. getValue writes a
 * SEQUENCE that holds only the non-empty parts, under context tags [0] key identifier, [1] issuer
 * names and [2] serial. setValue parses such a SEQUENCE back into the three fields. setValue first
 * resets all three, so any part the value lacks stays empty, and fields with other tags are
 * skipped.
 */
package ObnoRix.Base;

/**
 * The authority key identifier extension (RFC 5280, 4.2.1.1): the key identifier and/or the issuer
 * and serial number of the issuer's certificate.
 */
public class TElAuthorityKeyIdentifierExtension extends TElCustomExtension
{
	protected byte[] FKeyIdentifier = new byte[0];
	protected TElGeneralNames FAuthorityCertIssuer = new TElGeneralNames();
	protected byte[] FAuthorityCertSerial = new byte[0];

	public TElAuthorityKeyIdentifierExtension()
	{
		super();
		// The OID is set only here, because setValue changes the three parts and not FOID.
		FOID = SBStrUtils.strToOID("2.5.29.35");
	}

	@Override
	public void Destroy()
	{
		// FAuthorityCertIssuer belongs to this object, so it is freed before the base class is
		// destroyed.
		FAuthorityCertIssuer.Free();
		super.Destroy();
	}

	public byte[] getKeyIdentifier()
	{
		return FKeyIdentifier;
	}

	public void setKeyIdentifier(byte[] Value)
	{
		// getKeyIdentifier hands back the stored array itself, not a copy of it.
		FKeyIdentifier = SBUtils.cloneArray(Value);
	}

	@Override
	public byte[] getValue()
	{
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		// Empty parts are left out, so when all three are empty the result is an empty SEQUENCE.
		if (FKeyIdentifier.length > 0)
			items.add(SBASN1.writePrimitive((byte) 0x80, FKeyIdentifier));
		if (FAuthorityCertIssuer.getCount() > 0)
			items.add(SBASN1.writePrimitive((byte) 0xA1, FAuthorityCertIssuer.encodeContent()));
		if (FAuthorityCertSerial.length > 0)
			items.add(SBASN1.writePrimitive((byte) 0x82, FAuthorityCertSerial));
		return SBASN1.writeArraySequence(items.toArray(new byte[0][]));
	}

	@Override
	public void setValue(byte[] Value)
	{
		FKeyIdentifier = new byte[0];
		FAuthorityCertIssuer.clear();
		FAuthorityCertSerial = new byte[0];
		TElASN1CustomTag t = SBX509Ext.parseValue(Value);
		// Anything other than a constructed SEQUENCE is rejected, and the fields stay empty after
		// the reset above.
		if (t == null || !t.checkType((byte) 0x30, true))
		{
			raiseInvalidExtensionError();
			return;
		}
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) t;
		for (int i = 0; i < seq.getCount(); i++)
		{
			TElASN1CustomTag f = seq.getField(i);
			// The fields may come in any order, and a repeated tag keeps its last value.
			if (f.checkType((byte) 0x80, false))
				FKeyIdentifier = ((TElASN1SimpleTag) f).getContent();
			else if (f.checkType((byte) 0xA1, true))
				FAuthorityCertIssuer.loadFromTag((TElASN1ConstrainedTag) f);
			else if (f.checkType((byte) 0x82, false))
				FAuthorityCertSerial = ((TElASN1SimpleTag) f).getContent();
		}
	}
}
