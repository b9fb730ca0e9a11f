/*
 * Holds shared state for a PKCS#11 crypto provider: byte constants naming RSA schemes and a key
 * format, error message strings, and two lazily created singletons. The static block fills the
 * byte constants from strings when the class loads. pkcs11CryptoProvider builds and registers the
 * provider on its first call and returns that same instance afterwards. pkcs11ECParamsDirectory
 * does the same for the EC parameters directory, without registering it. Two helpers strip leading
 * zero bytes from byte arrays.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;

import org.freepascal.rtl.system;

public final class SBCryptoProvPKCS11
{
  /**
   * These scheme names stay empty until the static block at the end of the class copies the string
   * bytes into them.
   */
  public static TByteArrayConst SB_ALGSCHEME_PKCS1 = new TByteArrayConst();
  public static TByteArrayConst SB_ALGSCHEME_OAEP = new TByteArrayConst(); 
  public static TByteArrayConst SB_ALGSCHEME_PSS = new TByteArrayConst(); 
  
  public static TByteArrayConst SB_KEYPROP_RSA_KEYFORMAT_PKCS1 = new TByteArrayConst();

  /**
   * Null until the first pkcs11CryptoProvider call, after which it holds the single shared
   * provider.
   */
  static TElCustomCryptoProvider PKCS11CryptoProv;
  static final String SModuleNotFound = "PKCS#11 module not found";
  static final String SSessionNotFound = "PKCS#11 session not found";

  // TElPKCS11CryptoProvider error messages
  static final String SObjectAlreadyAcquired = "Object already acquired";
  static final String SObjectNotAcquired = "Object not acquired";
  static final String SObjectIsNotASecretKey = "Object is not a secret key";
  static final String SObjectIsNotAPrivateKey = "Object is not a private key";
  static final String SObjectIsNotAGenericSecret = "Object is not a generic secret key";
  static final String SCannotAccessValueForNonSymmetricKeyAlgorithm = "Cannot access value for a non-symmetric key algorithm";
  static final String SCannotImportPublicKeyToExistingObject = "Cannot import public key to an existing key object";
  static final String SCannotImportSecretKeyToExistingObject = "Cannot import secret key to an existing key object";
  static final String SObjectIsAlreadyPersistent = "Object is already persistent";
  static final String SKeyMaterialNotInitialized = "Key material has not been initialized";
  static final String SSignatureValueTooLong = "Signature value is too long";
  static final String SProviderRequiresElevatedPermissions = "TElPKCS11CryptoProvider requires elevated permissions";
  
  static TElPKCS11ECParamsDirectory G_PKCS11ECParamsDirectory;
  
  /**
   * Synchronized, so two threads making the first call at once still create and register only one
   * provider.
   */
  public final static synchronized TElCustomCryptoProvider pkcs11CryptoProvider()
  {
    TElCustomCryptoProvider result = null;
    if (PKCS11CryptoProv == null)
    {
      PKCS11CryptoProv = new TElPKCS11CryptoProvider();
      
      // Registration happens only when the instance is created, so repeated calls do not register
      // it again.
      SBUtils.registerGlobalObject(PKCS11CryptoProv);
    }
    
    result = PKCS11CryptoProv;
    
    return result;
  }
  
  final static TElPKCS11ECParamsDirectory pkcs11ECParamsDirectory()
  {
    TElPKCS11ECParamsDirectory result = null;
    if (G_PKCS11ECParamsDirectory == null)
    {
      G_PKCS11ECParamsDirectory = new TElPKCS11ECParamsDirectory();
    }
    
    result = G_PKCS11ECParamsDirectory;
    
    return result;
  }
  
  /**
   * Skips leading zero bytes among the first Size bytes and returns a copy of the rest of those
   * Size bytes. For example, {0,0,5,7} with Size 4 stops at Index 2 and gives {5,7}. If all Size
   * bytes are zero, the result is empty. Size must not exceed Buffer.length.
   */
  final static byte []truncateZeros(byte []Buffer, int Size)
  {
    byte []result = new byte[0];
    
    int Index;
    
    Index = 0;
    while ((Index <= Size - 1) && (Buffer[Index] == (byte)0))
      Index++;
    
    result = SBUtils.cloneArray(Buffer, Index, Size - Index);
    
    return result;
  }
  
  /**
   * Strips leading zero bytes from the whole array, treating null as empty, and never returns an
   * empty array. For example, {0,1,2} gives {1,2}, while {0,0}, {} or null gives {0}.
   */
  final static byte []trimParam(byte []Par)
  {
    byte []result = new byte[0];
    
    int Index;
    
    Index = 0;
    while ((Par != null ? Par.length : 0) > Index && Par[Index] == (byte)0)
      Index++;
    
    result = SBStrUtils.copy(Par, Index, (Par != null ? Par.length : 0) - Index);
    if ((result != null ? result.length : 0) == 0)
    {
      // Grows the empty result to one byte so the parameter keeps at least a single zero byte.
      result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[1], false, true);
      result[0] = (byte)0; 
    }
    
    return result;
  }
  
  private final static void finalizeImplicit()
  {
  }
  

  static
  {
    TByteArrayConst.assign(SBUtils.bytesOfString("pkcs#1")).fpcDeepCopy(SB_ALGSCHEME_PKCS1);
    TByteArrayConst.assign(SBUtils.bytesOfString("oaep")).fpcDeepCopy(SB_ALGSCHEME_OAEP);
    TByteArrayConst.assign(SBUtils.bytesOfString("pss")).fpcDeepCopy(SB_ALGSCHEME_PSS);
    TByteArrayConst.assign(SBUtils.bytesOfString("pkcs#1")).fpcDeepCopy(SB_KEYPROP_RSA_KEYFORMAT_PKCS1); 
  }

}
