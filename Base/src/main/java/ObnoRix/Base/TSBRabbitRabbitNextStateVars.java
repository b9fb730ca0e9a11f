package ObnoRix.Base;

/** Frame of the nested routines of one SBRabbit procedure; they share no variables. */
final class TSBRabbitRabbitNextStateVars extends org.freepascal.rtl.FpcBaseRecordType {
}
