package ObnoRix.Base;

/** Frame of the nested index routines of SBSHA3.blockSHA3; they share no variables. */
final class $SBSHA3$$_fpc_nestedvars$32 extends org.freepascal.rtl.FpcBaseRecordType {
}
