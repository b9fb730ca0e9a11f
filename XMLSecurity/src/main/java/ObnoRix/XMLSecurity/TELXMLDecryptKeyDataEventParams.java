package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

/**
 * What a TSBXMLDecryptKeyDataEvent handler answers: the key data to try (it stays the caller's) and whether to try again.
 */
public class TELXMLDecryptKeyDataEventParams extends TObject
{
	public TElXMLKeyInfoData KeyData;
	public boolean Result;
}
