package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processCopyReq shares with its nested prepareDestURL: the
 * server.
 */
final class TSBWebDAVServerProcessCopyReqVars extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer self;
}
