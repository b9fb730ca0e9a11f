package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.doSupportedPrivilegeSetReadValue shares with its nested
 * createPrivilegeElem: the server.
 */
final class TSBWebDAVServerDoSupportedPrivilegeSetReadValueVars extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer self;
}
