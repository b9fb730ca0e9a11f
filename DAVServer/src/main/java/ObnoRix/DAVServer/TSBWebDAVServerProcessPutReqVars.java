package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processPutReq shares with its nested writeDataToFile: the
 * server.
 */
final class TSBWebDAVServerProcessPutReqVars extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer self;
}
