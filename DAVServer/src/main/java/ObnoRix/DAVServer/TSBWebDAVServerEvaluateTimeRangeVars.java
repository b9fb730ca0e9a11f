package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.evaluateTimeRange shares with its nested parseDateTime,
 * parseDuration, addDuration and parseFreeBusy: the server.
 */
final class TSBWebDAVServerEvaluateTimeRangeVars extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer self;
}
