package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElX509CertificateValidator.internalValidate shares with its nested routine
 * validateCAExtensions: the validator, the current path length and the alternative names of the
 * certificate being checked against the CA's name constraints.
 */
final class TSBCertValidatorInternalValidateVars extends FpcBaseRecordType
{
	TElX509CertificateValidator self;
	int CurrPathLen;
	TElGeneralNames AltName;
}
