package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Tells of an item (signature, timestamp, certificate) validated while a CMS signature is checked.
 */
public final class TSBCMSItemValidatedEvent extends FpcBaseProcVarType
{
	public TSBCMSItemValidatedEvent()
	{
		super();
	}
}
