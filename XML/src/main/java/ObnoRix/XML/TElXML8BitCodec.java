package ObnoRix.XML;

import ObnoRix.Base.TElStream;

/**
 * A codec for a named charset of the charset table, most often an 8-bit code page
 * (windows-1251, iso-8859-2...). Made from a stream alone, it reads and writes ISO 8859-1.
 */
public class TElXML8BitCodec extends TElXMLCodec
{
	public TElXML8BitCodec(String aCharsetName)
	{
		super(null);
		setCharsetName(aCharsetName);
	}

	public TElXML8BitCodec(TElStream aStream)
	{
		super(aStream);
		setCharsetName("iso-8859-1");
	}
}
