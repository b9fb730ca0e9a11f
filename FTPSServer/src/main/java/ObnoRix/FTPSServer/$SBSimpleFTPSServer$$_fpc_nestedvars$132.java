package ObnoRix.FTPSServer;

/** Frame of the nested routine of handleFTPSServerFileListRequest; they share no variables. */
final class $SBSimpleFTPSServer$$_fpc_nestedvars$132 extends org.freepascal.rtl.FpcBaseRecordType {
}
