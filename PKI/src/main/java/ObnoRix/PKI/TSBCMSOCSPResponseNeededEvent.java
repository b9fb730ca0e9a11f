package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Asks for the OCSP responses needed while a CMS signature's chain is validated.
 */
public final class TSBCMSOCSPResponseNeededEvent extends FpcBaseProcVarType
{
	public TSBCMSOCSPResponseNeededEvent()
	{
		super();
	}
}
