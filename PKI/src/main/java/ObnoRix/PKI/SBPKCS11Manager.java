/*
 * Holds error messages for the PKCS#11 manager and one helper that wraps a single byte in a new
 * one-element array.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.system;

public final class SBPKCS11Manager
{
  static final String SPKCS11ProviderNotOpened = "PKCS#11 storage is not opened";
  static final String SIndexOutOfBounds = "Index out of bounds";
  static final String SObjectOwnerMustBeSpecified = "An owning ElPKCS11Manager for the object must be specified";
  static final String SComponentRequiresElevatedPermissions = "The component requires elevated permissions";

  /**
   * Masking to 0..255 and casting back keeps the same bit pattern, so the result is always {b};
   * for example, -1 becomes 255 and then -1 again.
   */
  final static byte []bBoolToArray(byte b)
  {
    short shortValue = (short)(b & 0xff);
    
    byte []result = new byte[0]; 
    
    result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[1], false, true);
    result[0] = (byte)shortValue; 
    
    return result;
  }

}
