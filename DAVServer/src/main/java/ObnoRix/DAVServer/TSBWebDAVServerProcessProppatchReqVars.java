package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processProppatchReq shares with its nested
 * buildResponseElement: the server.
 */
final class TSBWebDAVServerProcessProppatchReqVars extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer self;
}
