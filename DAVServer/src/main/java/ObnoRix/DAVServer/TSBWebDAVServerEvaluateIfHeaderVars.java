package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.evaluateIfHeader shares with its nested subEvaluate: the
 * server and the If header whose URL the lock-token and entity-tag states are checked against.
 */
final class TSBWebDAVServerEvaluateIfHeaderVars extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer self;
	TElWebDAVIfHeader Header;
}
