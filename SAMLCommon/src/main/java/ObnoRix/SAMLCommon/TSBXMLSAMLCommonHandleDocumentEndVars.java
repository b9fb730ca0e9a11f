/*
 * Record pairing a SAML adapter with HTTPS client parameters as public mutable fields, which are
 * shared by reference.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.HTTPCommon.TElHTTPSClientParams;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBXMLSAMLCommonHandleDocumentEndVars extends FpcBaseRecordType {
  public TElSAMLAdapter adapter;
  public TElHTTPSClientParams Param;

  public TSBXMLSAMLCommonHandleDocumentEndVars() { }
}
