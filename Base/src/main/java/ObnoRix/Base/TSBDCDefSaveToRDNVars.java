package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElDCPKCS7SignParameters.saveToRDN shares with its helpers: the RDN the
 * parameters are written to.
 */
final class TSBDCDefSaveToRDNVars extends FpcBaseRecordType
{
	TElRelativeDistinguishedName Rdn;
}
