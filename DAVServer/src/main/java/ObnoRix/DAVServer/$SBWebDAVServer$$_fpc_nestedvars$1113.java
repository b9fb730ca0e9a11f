package ObnoRix.DAVServer;

/**
 * The variables that TElWebDAVServer.doAddressDataReadValue shares with its nested
 * preparePropNames: the server.
 */
final class $SBWebDAVServer$$_fpc_nestedvars$1113 extends org.freepascal.rtl.FpcBaseRecordType
{
	TElWebDAVServer $self;
}
