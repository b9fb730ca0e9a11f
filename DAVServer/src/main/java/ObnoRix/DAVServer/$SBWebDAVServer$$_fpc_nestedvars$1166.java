package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processCopyReq shares with its nested prepareDestURL: the
 * server.
 */
final class $SBWebDAVServer$$_fpc_nestedvars$1166 extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer $self;
}
