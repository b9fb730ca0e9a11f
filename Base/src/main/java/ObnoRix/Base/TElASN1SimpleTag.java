package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

/**
 * A primitive ASN.1 element: the identifier octet and the content octets as they are encoded (a BIT
 * STRING keeps its leading unused-bits octet, an INTEGER its sign octet).
 */
public class TElASN1SimpleTag extends TElASN1CustomTag
{
	protected byte[] FContent = new byte[0];

	public TElASN1SimpleTag()
	{
		super();
	}

	public static TElASN1SimpleTag createInstance()
	{
		return new TElASN1SimpleTag();
	}

	@Override
	public boolean getIsConstrained()
	{
		return false;
	}

	public byte[] getContent()
	{
		return FContent;
	}

	public void setContent(byte[] Value)
	{
		FContent = Value == null ? new byte[0] : Value.clone();
	}

	@Override
	protected void writeContent(ByteArrayOutputStream Out)
	{
		Out.write(FContent, 0, FContent.length);
	}
}
