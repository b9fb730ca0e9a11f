package ObnoRix.PKIPDF;

final class $SBPAdES$$_fpc_nestedvars$100 extends org.freepascal.rtl.FpcBaseRecordType
{
  /**
   * Stays null after construction until a caller assigns the handler.
   */
  public ObnoRix.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler owner;

  public $SBPAdES$$_fpc_nestedvars$100() {}
}
