package ObnoRix.FTPSServer;

/** Frame of the nested routine of handleFTPSServerFileListRequest; they share no variables. */
final class TSBSimpleFTPSServerHandleFTPSServerFileListRequestVars extends org.freepascal.rtl.FpcBaseRecordType {
}
