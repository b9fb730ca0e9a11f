package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElX509CertificateValidator.findCA shares with its nested routines
 * (copyCertificates, addCACertificates): the certificate whose CA is looked for and the list of
 * candidates being filled.
 */
final class $SBCertValidator$$_fpc_nestedvars$478 extends FpcBaseRecordType
{
	TElX509Certificate Certificate;
	TElX509CACertificateList Res;
}
