package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processACLReq shares with its nested aclErrorToStr: the
 * server.
 */
final class TSBWebDAVServerProcessACLReqVars extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer self;
}
