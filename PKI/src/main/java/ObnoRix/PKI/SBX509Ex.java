/*
 * Collects error message strings for X.509 work, covering private key lookup, algorithm checks,
 * request signatures, serial length and certificate generation state. They have no access
 * modifier, so only classes in ObnoRix.PKI can reach them.
 */
package ObnoRix.PKI;

public final class SBX509Ex
{
  static final String SPrivateKeyNotFound = "Private key not found";

  static final String SUnknownAlgorithm = "Unknown algorithm";
  static final String SInvalidPointer = "Invalid pointer";
  static final String SInvalidRequestSignature = "Invalid request signature";
  static final String SPublicKeyTooLong = "Public key is too long";
  static final String SInvalidPublicKeyAlgorithm = "Invalid public key algorithm";
  static final String SInternalError = "Internal Error. Please contact Contoso support for details.";
  /**
   * The message names its own limit of 20 bytes and the SetLongSerialNumber override, so it should
   * be kept in line with whatever check raises it.
   */
  static final String SSerialTooLong = "Serial number too long (longer than 20 bytes). Use SetLongSerialNumber method to override the check.";
  static final String SCertIsNotBeingGenerated = "Certificate is not being generated (use BeginGenerate() method)";
  static final String SInvalidSignatureAlgorithm = "Invalid signature algorithm";
  static final String SSignatureAlgorithmMismatch = "Signature algorithm mismatch";
  
}
