/*
 * Empty record type on the runtime's base record class; it carries no fields.
 */
package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBXMLSAMLBindEncodeDataVars extends FpcBaseRecordType {
  public TSBXMLSAMLBindEncodeDataVars() { }
}
