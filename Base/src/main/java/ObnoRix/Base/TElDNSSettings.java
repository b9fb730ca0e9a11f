package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * How a socket looks up host names. When enabled, the socket resolves the names itself (through
 * the platform resolver), reports each answer to its OnDNSResolve handler and raises
 * EElDNSSECError when a name can't be resolved; otherwise names are resolved silently and a failed
 * lookup is a socket error.
 */
public class TElDNSSettings extends TObject
{
	protected boolean FEnabled;

	public TElDNSSettings()
	{
		super();
		FEnabled = false;
	}

	public void assign(TElDNSSettings Source)
	{
		if (Source != null)
			FEnabled = Source.FEnabled;
	}

	public void setEnabled(boolean Value)
	{
		FEnabled = Value;
	}
}
