package ObnoRix.SSLClient;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The variables that TElSSLClient.tls1WriteExtensions shares with its nested routines
 * (saveExtension, addExtension): the extensions written so far, after a 2-byte length.
 */
final class TSBSSLClientTls1WriteExtensionsVars extends FpcBaseRecordType
{
	byte[] Extensions;
	byte[] hiddenExtensions;
}
