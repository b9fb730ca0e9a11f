package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBBaseObject;

/**
 * Base of the values handed with one tunnel open (TElCustomSSHTunnel.internalOpen) to the SSH
 * class; each tunnel kind that needs some derives its own.
 */
public class TElCustomSSHTunnelParams extends TSBBaseObject
{
	public TElCustomSSHTunnelParams()
	{
		super();
	}
}
