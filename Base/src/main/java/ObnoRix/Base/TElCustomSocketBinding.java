package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The local end a socket binds to: the address of a local interface ("" for any) and a port (0
 * for any).
 */
public class TElCustomSocketBinding extends TObject
{
	protected String FLocalIntfAddress = "";
	protected int FPort;

	public TElCustomSocketBinding()
	{
		super();
	}

	public void assign(TElCustomSocketBinding Source)
	{
		if (Source == null)
			return;
		FLocalIntfAddress = Source.FLocalIntfAddress;
		FPort = Source.FPort;
	}

	public String getLocalIntfAddress()
	{
		return FLocalIntfAddress;
	}

	public void setLocalIntfAddress(String Value)
	{
		FLocalIntfAddress = Value == null ? "" : Value;
	}

	public int getPort()
	{
		return FPort;
	}

	public void setPort(int Value)
	{
		FPort = Value;
	}
}
