package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processPrincipalPropertySearchReport shares with its nested
 * propertySearchCheck, buildResponseElement and buildInsufficientStorageElement: the server.
 */
final class $SBWebDAVServer$$_fpc_nestedvars$1155 extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer $self;
}
