package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * One entry of a name tree (ISO 32000-1, 7.9.6): its key string and its value.
 */
public class TElPDFNameValuePair extends TObject
{
	protected TElPDFString FName;
	protected TElPDFObject FValue;

	public TElPDFNameValuePair(TElPDFString Name, TElPDFObject Value)
	{
		super();
		FName = Name;
		FValue = Value;
	}
}
