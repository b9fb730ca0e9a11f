package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processPrincipalPropertySearchReport shares with its nested
 * propertySearchCheck, buildResponseElement and buildInsufficientStorageElement: the server.
 */
final class TSBWebDAVServerProcessPrincipalPropertySearchReportVars extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer self;
}
