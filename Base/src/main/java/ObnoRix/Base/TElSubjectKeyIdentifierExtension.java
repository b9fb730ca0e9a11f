/*
 * Keeps the key identifier of the subject key identifier extension: getValue wraps the bytes in an
 * OCTET STRING, and setValue parses one and takes its content.
 */
package ObnoRix.Base;

/**
 * The subject key identifier extension (RFC 5280, 4.2.1.2).
 */
public class TElSubjectKeyIdentifierExtension extends TElCustomExtension
{
	protected byte[] FKeyIdentifier = new byte[0];

	public TElSubjectKeyIdentifierExtension()
	{
		super();
		FOID = SBStrUtils.strToOID("2.5.29.14");
	}

	public byte[] getKeyIdentifier()
	{
		return FKeyIdentifier;
	}

	public void setKeyIdentifier(byte[] Value)
	{
		FKeyIdentifier = SBUtils.cloneArray(Value);
	}

	@Override
	public byte[] getValue()
	{
		return SBASN1.writeOctetString(FKeyIdentifier);
	}

	@Override
	public void setValue(byte[] Value)
	{
		TElASN1CustomTag t = SBX509Ext.parseValue(Value);
		// Anything but an OCTET STRING (universal tag 4), or a value that won't parse, goes to
		// raiseInvalidExtensionError and leaves the identifier unchanged.
		if (t == null || !t.checkType((byte) 4, false))
		{
			raiseInvalidExtensionError();
			return;
		}
		FKeyIdentifier = ((TElASN1SimpleTag) t).getContent();
	}
}
