package ObnoRix.Office;

import ObnoRix.XMLSecurity.TElXMLSigner;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Lets the user see or change the XML signer of an Office signature before and after signing.
 */
public final class TSBOfficeXMLSignEvent extends FpcBaseProcVarType
{
	public TSBOfficeXMLSignEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBOfficeXMLSignEvent()
	{
	}

	public final void invoke(TObject Sender, TElXMLSigner Signer)
	{
		invokeObjectFunc(new Object[] { Sender, Signer });
	}
}
