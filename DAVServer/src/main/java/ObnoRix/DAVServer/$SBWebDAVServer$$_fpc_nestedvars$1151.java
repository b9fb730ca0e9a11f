package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.processACLPrincipalPropSetReport shares with its nested
 * buildResponseElement: the server.
 */
final class $SBWebDAVServer$$_fpc_nestedvars$1151 extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer $self;
}
