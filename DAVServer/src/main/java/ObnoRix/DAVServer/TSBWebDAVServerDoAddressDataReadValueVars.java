package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.doAddressDataReadValue shares with its nested
 * preparePropNames: the server.
 */
final class TSBWebDAVServerDoAddressDataReadValueVars extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer self;
}
