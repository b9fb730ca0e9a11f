package ObnoRix.PKIPDF;

final class $SBPAdES$$_fpc_nestedvars$98 extends org.freepascal.rtl.FpcBaseRecordType
{
  /**
   * Java leaves this null until a caller stores the handler.
   */
  public ObnoRix.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler $self;

  public $SBPAdES$$_fpc_nestedvars$98() {}
}
