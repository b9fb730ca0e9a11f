package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processACLPrincipalPropSetReport shares with its nested
 * buildResponseElement: the server.
 */
final class TSBWebDAVServerProcessACLPrincipalPropSetReportVars extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer self;
}
