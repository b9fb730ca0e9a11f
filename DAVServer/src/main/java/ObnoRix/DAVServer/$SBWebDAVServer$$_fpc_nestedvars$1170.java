package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processACLReq shares with its nested aclErrorToStr: the
 * server.
 */
final class $SBWebDAVServer$$_fpc_nestedvars$1170 extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer $self;
}
