package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processPutReq shares with its nested writeDataToFile: the
 * server.
 */
final class $SBWebDAVServer$$_fpc_nestedvars$1163 extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer $self;
}
