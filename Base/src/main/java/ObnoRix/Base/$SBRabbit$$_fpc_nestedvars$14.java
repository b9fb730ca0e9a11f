package ObnoRix.Base;

/** Frame of the nested routines of one SBRabbit procedure; they share no variables. */
final class $SBRabbit$$_fpc_nestedvars$14 extends org.freepascal.rtl.FpcBaseRecordType {
}
