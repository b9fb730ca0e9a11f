package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processProppatchReq shares with its nested
 * buildResponseElement: the server.
 */
final class $SBWebDAVServer$$_fpc_nestedvars$1165 extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer $self;
}
