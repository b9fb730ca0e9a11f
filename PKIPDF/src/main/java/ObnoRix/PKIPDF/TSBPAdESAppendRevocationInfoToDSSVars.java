/*
 * Plain record carrying one security handler reference in its self field, null until assigned.
 */
package ObnoRix.PKIPDF;

final class TSBPAdESAppendRevocationInfoToDSSVars extends org.freepascal.rtl.FpcBaseRecordType
{
  public ObnoRix.PKIPDF.TElPDFAdvancedPublicKeySecurityHandler self;

  public TSBPAdESAppendRevocationInfoToDSSVars() {}
}
