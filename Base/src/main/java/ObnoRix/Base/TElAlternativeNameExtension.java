/*
 * Holds the general names of a subject or issuer alternative name extension and converts them to
 * and from the extension value, a SEQUENCE of those names.
 */
package ObnoRix.Base;

/**
 * The subject or issuer alternative name extension (RFC 5280, 4.2.1.6 and 4.2.1.7).
 */
public class TElAlternativeNameExtension extends TElCustomExtension
{
	protected TElGeneralNames FContent = new TElGeneralNames();
	protected boolean FIssuerAltName;

	public TElAlternativeNameExtension(boolean IssuerAltName)
	{
		super();
		FIssuerAltName = IssuerAltName;
		FOID = SBStrUtils.strToOID(IssuerAltName ? "2.5.29.18" : "2.5.29.17");
	}

	@Override
	public void Destroy()
	{
		FContent.Free();
		super.Destroy();
	}

	public TElGeneralNames getContent()
	{
		return FContent;
	}

	@Override
	public byte[] getValue()
	{
		return SBASN1.writePrimitive((byte) 0x30, FContent.encodeContent());
	}

	@Override
	public void setValue(byte[] Value)
	{
		// Names are cleared first, so a value that fails to parse leaves the list empty when the
		// error is raised.
		FContent.clear();
		TElASN1CustomTag t = SBX509Ext.parseValue(Value);
		if (t == null || !t.checkType((byte) 0x30, true) || !FContent.loadFromTag((TElASN1ConstrainedTag) t))
			raiseInvalidExtensionError();
	}
}
