package ObnoRix.Base;

/** Frame of the nested index routines of SBSHA3.blockSHA3; they share no variables. */
final class TSBSHA3BlockSHA3Vars extends org.freepascal.rtl.FpcBaseRecordType {
}
