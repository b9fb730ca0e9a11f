package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.doSupportedPrivilegeSetReadValue shares with its nested
 * createPrivilegeElem: the server.
 */
final class $SBWebDAVServer$$_fpc_nestedvars$1087 extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer $self;
}
