package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Asks for the CRLs needed while a CMS signature's chain is validated.
 */
public final class TSBCMSCRLNeededEvent extends FpcBaseProcVarType
{
	public TSBCMSCRLNeededEvent()
	{
		super();
	}
}
