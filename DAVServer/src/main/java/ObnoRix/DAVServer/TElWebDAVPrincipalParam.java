package ObnoRix.DAVServer;

import org.freepascal.rtl.TObject;

/**
 * The principal that an OnReadOwner handler hands back to the server: the handler stores the
 * owner (or group) principal of the URL with setValue, and the server reads it with getValue.
 */
public class TElWebDAVPrincipalParam extends TObject
{
	protected TElWebDAVPrincipal FValue;

	public TElWebDAVPrincipalParam()
	{
		super();
	}

	public TElWebDAVPrincipal getValue()
	{
		return FValue;
	}

	public void setValue(TElWebDAVPrincipal Value)
	{
		FValue = Value;
	}
}
