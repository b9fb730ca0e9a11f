package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElX509CertificateValidator.findCA shares with its nested routines
 * (copyCertificates, addCACertificates): the certificate whose CA is looked for and the list of
 * candidates being filled.
 */
final class TSBCertValidatorFindCAVars extends FpcBaseRecordType
{
	TElX509Certificate Certificate;
	TElX509CACertificateList Res;
}
