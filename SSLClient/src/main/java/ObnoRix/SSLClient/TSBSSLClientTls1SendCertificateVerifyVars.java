package ObnoRix.SSLClient;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElSSLClient.tls1SendCertificateVerify shares with its nested routines
 * (translateHashAlgorithm, translateHashAlgorithmRev, chooseHashAlgorithm): the client.
 */
final class TSBSSLClientTls1SendCertificateVerifyVars extends FpcBaseRecordType
{
	TElSSLClient self;
}
