/*
 * Plain record carrying one security handler reference in its owner field, null until assigned.
 */
package ObnoRix.PKIPDF;

final class TSBPAdESValidateChainAndCollectRevocationInfoVars extends org.freepascal.rtl.FpcBaseRecordType
{
  public ObnoRix.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler owner;

  public TSBPAdESValidateChainAndCollectRevocationInfoVars() {}
}
