package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * owner is a public field with no accessor, so any code in the package may replace it.
 */
final class OfficeSecurityNestedVars448 extends FpcBaseRecordType {
  // Enclosing instance shared with nested routines
  public TElOfficeBinaryXMLSignatureHandler owner;

  /**
   * Sets nothing: owner stays null until a caller assigns the handler.
   */
  public OfficeSecurityNestedVars448() {}
}
