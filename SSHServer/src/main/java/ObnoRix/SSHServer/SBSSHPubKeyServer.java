/*
 * Holds four package-level message texts for unsupported version, unsupported feature, key parse
 * and invalid object type errors.
 */
package ObnoRix.SSHServer;

public final class SBSSHPubKeyServer {
  static final String SErrorUnsupportedVersion = "Unsupported version";
  static final String SUnsupportedFeature = "Unsupported feature";
  static final String SKeyParseError = "Key parse error";
  static final String SInvalidObjectType = "Invalid object type";
}
