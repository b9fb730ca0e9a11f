package ObnoRix.Base;

/** Frame of the nested routines of one SBRabbit procedure; they share no variables. */
final class TSBRabbitRabbitIVInitVars extends org.freepascal.rtl.FpcBaseRecordType {
}
