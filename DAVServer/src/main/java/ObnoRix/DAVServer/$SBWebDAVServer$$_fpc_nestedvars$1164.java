package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processPropfindReq shares with its nested
 * buildResponseElement and buildInsufficientStorageElement: the server.
 */
final class $SBWebDAVServer$$_fpc_nestedvars$1164 extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer $self;
}
