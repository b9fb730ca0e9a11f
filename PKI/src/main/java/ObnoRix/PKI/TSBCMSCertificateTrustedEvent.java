package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Asks whether a certificate met while a CMS signature's chain is validated is trusted.
 */
public final class TSBCMSCertificateTrustedEvent extends FpcBaseProcVarType
{
	public TSBCMSCertificateTrustedEvent()
	{
		super();
	}
}
