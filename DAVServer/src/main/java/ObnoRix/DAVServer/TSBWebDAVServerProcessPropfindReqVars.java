package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processPropfindReq shares with its nested
 * buildResponseElement and buildInsufficientStorageElement: the server.
 */
final class TSBWebDAVServerProcessPropfindReqVars extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer self;
}
