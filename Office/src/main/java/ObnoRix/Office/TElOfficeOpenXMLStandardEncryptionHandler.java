/*
 * Encrypts and decrypts an OPC package stream with AES in ECB mode, and keeps a salted, encrypted
 * verifier so a password can be checked before any data is decrypted. A SHA-1 based derivation
 * turns the password and a 16-byte salt into a key, which is cached in FEncryptionKey until a new
 * password, a new algorithm or reset clears it. When writing, saveToStream or encryptStream calls
 * generateEncryptionInfo if no salt exists yet. When reading, loadFromStream fills the salt and
 * verifier fields, isPasswordValid checks them and caches its answer, and decryptStream refuses to
 * run on a wrong password. Once a salt exists, the algorithm cannot be changed until reset.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
* The component performs document encryption for OPC Office documents. 
*/
public class TElOfficeOpenXMLStandardEncryptionHandler extends TElOfficeOpenXMLCustomEncryptionHandler
{
	/**
	 * Algorithm code passed to the AES crypto objects. This file pairs 28677, 28678 and 28679 with
	 * 128-, 192- and 256-bit keys, both in the header key sizes and in the key lengths cut in
	 * generateEncryptionKey. 28679 is the default here and after reset.
	 */
	int FEncryptionAlgorithm = 28679;

	// :  dynamic array of Byte
	byte[] FSalt = SBUtils.emptyArray();

	// :  dynamic array of Byte
	byte[] FEncryptedVerifier = SBUtils.emptyArray();

	// :  dynamic array of Byte
	byte[] FEncryptedVerifierHash = SBUtils.emptyArray();

	// :  Integer
	int FVerifierHashSize = 0;

	// : dynamic array of Byte
	byte[] FEncryptionKey = SBUtils.emptyArray();

	// :  UnicodeString
	String FPassword = "";

	// : Boolean
	boolean FPasswordValid = false;

	// :  Boolean
	boolean FPasswordChecked = false;

	// Resizes a dynamic array through the RTL's by-reference helper
	private static byte[] resizeBytes(byte[] Value, int NewLength)
	{
	  // The one-element holder lets SBUtils.setLength replace the array, so callers must store the
	  // returned element back, as every call here does.
	  byte[][] Holder = new byte[][] { Value };
	  SBUtils.setLength(Holder, NewLength);
	  return Holder[0];
	}

	/**
	 * Releases an array through the same holder pattern and returns whatever the helper leaves in
	 * the holder, so the caller's reference is overwritten with it.
	 */
	private static byte[] releaseBytes(byte[] Value)
	{
	  byte[][] Holder = new byte[][] { Value };
	  SBUtils.releaseArray(Holder);
	  return Holder[0];
	}

	/**
	 * Same as the overload above, but passes Wipe through; Destroy uses true for the cached key.
	 */
	private static byte[] releaseBytes(byte[] Value, boolean Wipe)
	{
	  byte[][] Holder = new byte[][] { Value };
	  SBUtils.releaseArray(Holder, Wipe);
	  return Holder[0];
	}

	/**
	 * Frees an object through SBUtils.freeAndNil and returns the holder's remaining element, so
	 * the caller's variable is overwritten. The cast is unchecked because the holder is typed
	 * Object[].
	 */
	@SuppressWarnings("unchecked")
	private static <T> T freeObject(T Obj)
	{
	  Object[] Holder = new Object[] { Obj };
	  SBUtils.freeAndNil(Holder);
	  return (T) Holder[0];
	}
	
	/**
	 * Generates document encryption info
	 */
	final void generateEncryptionInfo() 
	{
	  byte[] Verifier = null;
	  byte[] VerifierHash = null;
	  TElAESSymmetricCrypto Crypto = null;
	  TElSymmetricKeyMaterial KeyMaterial = null;
	  TElHashFunction HashFunc = null;
	  int OutSize = 0;
	
	  Verifier = null;
	  VerifierHash = null;
	
	  try
	  {
	    // Salt and verifier are each 16 random bytes. loadFromStream rejects a salt of any other
	    // length, so 16 must stay.
	    FSalt = resizeBytes(FSalt, 16);
	    Verifier = resizeBytes(Verifier, 16);
	
	    SBRandom.sbRndGenerate(FSalt,  (FSalt==null?0:FSalt.length));
	    SBRandom.sbRndGenerate(Verifier,  (Verifier==null?0:Verifier.length));
	
	    // SHA-1
	    HashFunc = new TElHashFunction(28929, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
	    try
	    {
	      // The plain verifier is hashed here. Its length, 20 bytes for SHA-1, goes into
	      // FVerifierHashSize so that isPasswordValid knows how many decrypted bytes to compare.
	      HashFunc.update(Verifier,  0, (Verifier==null?0:Verifier.length));
	      VerifierHash = HashFunc.finish();
	    }
	    finally
	    {
	      HashFunc = freeObject(HashFunc);
	    }
	
	    FVerifierHashSize = VerifierHash==null?0:VerifierHash.length;
	
	    KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
	    Crypto = new TElAESSymmetricCrypto(FEncryptionAlgorithm, TSBSymmetricCryptoMode.cmECB,  FCryptoProviderManager, null);
	    try
	    {
	      // When no key is cached, generateEncryptionKey hashes FSalt, so the salt must be filled
	      // above before this call. A key that is already cached is returned unchanged.
	      KeyMaterial.setKey(generateEncryptionKey());
	      Crypto.setKeyMaterial(KeyMaterial);
	      Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
	      // With no padding, the 16-byte verifier encrypts to exactly one 16-byte block.
	      Crypto.initializeEncryption();
	
	
	      FEncryptedVerifier = resizeBytes(FEncryptedVerifier, (Verifier==null?0:Verifier.length));
	      OutSize = (FEncryptedVerifier==null?0:FEncryptedVerifier.length);
	      byte[][] EncryptedVerifierOut = new byte[][] { FEncryptedVerifier };
	      OutSize = Crypto.encryptUpdate(Verifier, 0,  (Verifier==null?0:Verifier.length),  EncryptedVerifierOut, 0, OutSize);
	      FEncryptedVerifier = EncryptedVerifierOut[0];
	 
	      // round the hash up to a whole number of cipher blocks
	      VerifierHash = resizeBytes(VerifierHash, Crypto.getBlockSize() * (((VerifierHash==null?0:VerifierHash.length) - 1) / Crypto.getBlockSize() + 1));
	      // VerifierHash has just been rounded up. For a 20-byte hash and 16-byte blocks, 16 *
	      // ((20 - 1) / 16 + 1) = 32, which matches the 32 bytes loadFromStream tells the parser
	      // to expect. The encrypted copy gets the same size because no padding is added.
	      FEncryptedVerifierHash = resizeBytes(FEncryptedVerifierHash,  (VerifierHash==null?0:VerifierHash.length));
	      OutSize = (FEncryptedVerifierHash==null?0:FEncryptedVerifierHash.length);
	      byte[][] EncryptedVerifierHashOut = new byte[][] { FEncryptedVerifierHash };
	      OutSize = Crypto.encryptUpdate(VerifierHash, 0,  (VerifierHash==null?0:VerifierHash.length),  EncryptedVerifierHashOut, 0, OutSize);
	      FEncryptedVerifierHash = EncryptedVerifierHashOut[0];
	    }
	    finally
	    {
	      Crypto = freeObject(Crypto);
	      KeyMaterial = freeObject(KeyMaterial);
	    }
	  }
	  finally
	  {
	    // The plain verifier and its hash are released here even if key derivation or encryption
	    // throws.
	    Verifier = releaseBytes(Verifier);
	    VerifierHash = releaseBytes(VerifierHash);
	  }
	
	}
	
	
	/**
	 * Returns the cached key if there is one; otherwise it derives a new key. The derivation
	 * hashes the salt followed by the UTF-16LE password, then runs 50000 rounds that each rehash a
	 * 4-byte counter plus the previous digest, then does one more hash with a zero counter. Next
	 * it hashes two 64-byte constant-filled buffers, each XORed with the digest, and concatenates
	 * the two results. Finally it cuts the result to the key length and caches it.
	 */
	final byte[] generateEncryptionKey() {
		byte[] result = null;
	  byte[] Digest = null;
	  byte[] X1 = null;
	  byte[] X2 = null;
	  byte[] Buf = null;
	  TElHashFunction HashFunc = null;
	  int Iterator = 0;
	  int i = 0;
	
	  Digest = null;
	  X1 = null;
	  X2 = null;
	  Buf = null;
	
	  // A non-empty FEncryptionKey serves as the cache. setEncryptionAlgorithm, setPassword and
	  // reset empty it to force a new derivation.
	  if ((FEncryptionKey==null?0:FEncryptionKey.length) > 0)
	    result = FEncryptionKey;
	  else
	  {
	    // SHA-1
	    HashFunc = new TElHashFunction(28929, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
	    try
	    {
	      HashFunc.update(FSalt,  0, (FSalt==null?0:FSalt.length));
	      // The password is hashed after the salt as UTF-16 little-endian bytes; "ab", for
	      // example, gives 4 bytes.
	      Buf = SBUtils.getBytesUTF16LEStr(FPassword);
	      HashFunc.update(Buf, 0,  (Buf==null?0:Buf.length));
	      // Buf is reused as the 4-byte counter buffer. Whatever password bytes remain in it are
	      // overwritten by uInt32ToBuffer before each use.
	      Buf = resizeBytes(Buf, 4);
	
	      Digest = HashFunc.finish();
	
	      // 50000 rounds, iterator values 0..49999
	      Iterator = -1;
	      do
	      {
	        Iterator++;
	        // reset is needed because the same hash object is reused for every round.
	        HashFunc.reset();
	        byte[][] RoundBuf = new byte[][] { Buf };
	        SBOfficeBinaryCore.uInt32ToBuffer(RoundBuf, 0, Iterator);
	        Buf = RoundBuf[0];
	        HashFunc.update(Buf, 0,  (Buf==null?0:Buf.length));
	        // Each round hashes the counter first and the previous digest second, so round 0
	        // computes SHA-1(00 00 00 00 || H0), where H0 is the salt-and-password digest.
	        HashFunc.update(Digest);
	        Digest = HashFunc.finish();
	      }
	      while (Iterator < 49999);
	
	      HashFunc.reset();
	      // One extra hash of the final digest followed by a zero 32-bit value; this is the
	      // opposite order from the loop.
	      Iterator = 0;
	      HashFunc.update(Digest, 0,  (Digest==null?0:Digest.length));
	      byte[][] BlockBuf = new byte[][] { Buf };
	      SBOfficeBinaryCore.uInt32ToBuffer(BlockBuf, 0, Iterator);
	      Buf = BlockBuf[0];
	      HashFunc.update(Buf, 0,  (Buf==null?0:Buf.length));
	      Digest = HashFunc.finish();
	
	      // Buf grows to 64 bytes. With a 20-byte digest, bytes 0..19 hold digest XOR 0x36 and
	      // bytes 20..63 stay 0x36.
	      Buf = resizeBytes(Buf, 64);
	      system.fillchar(Buf, 64, (byte) 0x36);
	      for (i =0; i <= (Digest==null?0:Digest.length) - 1; i++)
	        Buf[i] = (byte)(( (((Digest[i]) & (0xff))) ^ 0x36 ) & (0xff));
	      HashFunc.reset();
	      HashFunc.update(Buf, 0,  (Buf==null?0:Buf.length));
	      X1 = HashFunc.finish();
	
	      // The same buffer is refilled completely, so nothing from the first pass leaks into X2.
	      system.fillchar(Buf, 64, (byte) 0x5c);
	      for (i =0; i <= (Digest==null?0:Digest.length) - 1; i++)
	        Buf[i] = (byte)(( (((Digest[i]) & (0xff))) ^ 0x5c ) & (0xff));
	      HashFunc.reset();
	      HashFunc.update(Buf, 0,  (Buf==null?0:Buf.length));
	      X2 = HashFunc.finish();
	
	      // X1 and X2 are 20 bytes each, giving 40 bytes, which is enough for the largest key of
	      // 32 bytes.
	      result = SBUtils.sbConcatArrays(X1, X2);
	
	      // The key length follows FEncryptionAlgorithm: 16, 24 or 32 bytes, with any unlisted
	      // code taking 32.
	      switch (FEncryptionAlgorithm)
	      {
	        case 28677:
	          result = resizeBytes(result, 16);
	          break;
	        case 28678:
	          result = resizeBytes(result, 24);
	          break;
	        default:
	          result = resizeBytes(result, 32);
	          break;
	      }
	      FEncryptionKey = result;
	    }
	    finally
	    {
	      // Intermediate digests and buffers are released even on failure. result is not released
	      // because it is now held in FEncryptionKey.
	      HashFunc = freeObject(HashFunc);
	      Buf = releaseBytes(Buf);
	      Digest = releaseBytes(Digest);
	      X1 = releaseBytes(X1);
	      X2 = releaseBytes(X2);
	    }
	  }
	  return result;
	}
	
	public final void  setEncryptionAlgorithm(int Value) {
		// A non-empty salt means encryption info was generated or loaded, and the stored verifier
		// was made with a key of the current length. So the algorithm cannot change until reset
		// clears the salt.
		if ( ((FSalt==null?0:FSalt.length) != 0) ) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES,"Cannot modify encryption handler properties (document already encrypted)");
	  
	  switch (Value)
	  {
	    case 28677:  
	    case 28678:
	    case 28679:
	      FEncryptionAlgorithm = Value;
	      // Clearing the cached key makes the next derivation produce a key of the new length.
	      FEncryptionKey = resizeBytes(FEncryptionKey, 0);
	      break;
	    default :
	      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_ALGORITHM, "Unsupported algorithm (%d)", Value);
	  
	  }
	}
	
	public final void  setPassword(String Value) {
		// Accepts 1 to 255 characters; null counts as length 0 and is rejected as too short.
		if ( ((Value==null?0:Value.length()) <= 0) ) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_SHORT,"Password is too short");
	  if ( ((Value==null?0:Value.length()) > 255) ) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_LONG,"Password is too long");
	  FPassword = Value;
	  // Clearing the check flag and the cached key makes both isPasswordValid and the next key
	  // derivation use the new password.
	  FPasswordChecked = false;
	  FEncryptionKey = resizeBytes(FEncryptionKey, 0);
	}
	
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class cls_,TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
	  result = false;
	  // Accepts only format ordinal 2 with major version 3 or 4 and minor version 2;
	  // getEncryptionVersionInfo writes 3.2.
	  if (DocumentFormat.fpcOrdinal() == 2){
	    if (
	        ((Version.Major & (0xffff)) & (0xffff)) == 3 || ((Version.Major & (0xffff)) & (0xffff)) == 4) if ((Version.Minor & (0xffff)) == 2) result = true;
	   }
	  return result;
	}
	
	protected void loadFromStream(TElStream Stream) {
		TElOfficeEncryptionInfoV2 EncInfo = null;
	
	  EncInfo = new TElOfficeEncryptionInfoV2();
	  try
	  {
	    // This is set before loading so that the parser reads a 32-byte encrypted verifier hash,
	    // the rounded size that generateEncryptionInfo produces.
	    EncInfo.getEncryptionVerifier().setExpectedEncryptedVerifierHashSize(32);
	    EncInfo.loadFromStream(Stream);
	
	    // Both the outer flags and the header's own flags must show exactly the 0x24 bits within
	    // the 0x2C mask. That is the same 0x24 value saveToStream writes, so saved streams pass
	    // this check.
	    if ((EncInfo.getEncryptionHeaderFlags() & 0x2C) != 0x24) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_HEADER_FLAGS,"Invalid EncryptionHeader flags");
	    if ((EncInfo.getEncryptionHeader().getFlags() & 0x2C) != 0x24) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_HEADER_FLAGS,"Invalid EncryptionHeader flags");
	    
	    // Maps the header algorithm ID to the internal code. An unknown ID throws before any
	    // verifier field is stored.
	    if (EncInfo.getEncryptionHeader().getAlgID() == SBOfficeSecurity.MS_ALGORITHM_AES128) FEncryptionAlgorithm = 28677;
	    else
	    if (EncInfo.getEncryptionHeader().getAlgID() == SBOfficeSecurity.MS_ALGORITHM_AES192) FEncryptionAlgorithm = 28678;
	    else
	    if (EncInfo.getEncryptionHeader().getAlgID() == SBOfficeSecurity.MS_ALGORITHM_AES256) FEncryptionAlgorithm = 28679;
	    else
	      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_ALGORITHM,"Invalid encryption algorithm");
	
	    // The hash algorithm ID must equal the value saveToStream writes.
	    if (EncInfo.getEncryptionHeader().getAlgIDHash() != 32772) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DIGEST_ALGORITHM,"Invalid hash algorithm");
	    // The key size in bits must fit the chosen algorithm; for example, an AES-192 ID with key
	    // size 256 is rejected.
	    if (
	        (FEncryptionAlgorithm == 28677 && EncInfo.getEncryptionHeader().getKeySize() != 128) || (FEncryptionAlgorithm == 28678 && EncInfo.getEncryptionHeader().getKeySize() != 192) || (FEncryptionAlgorithm == 28679 && EncInfo.getEncryptionHeader().getKeySize() != 256)) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_ALGORITHM_KEY_SIZE,"Invalid encryption algorithm key size");
	
	    if ((EncInfo.getEncryptionVerifier().getSalt()==null?0:EncInfo.getEncryptionVerifier().getSalt().length) != 16) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_VERIFIER_SALT_SIZE,"Invalid EncryptionVerifier salt size");
	    // The verifier fields are kept as the parser returns them. The FVerifierHashSize read from
	    // the file sets the comparison length in isPasswordValid.
	    FSalt = EncInfo.getEncryptionVerifier().getSalt();
	    FEncryptedVerifier = EncInfo.getEncryptionVerifier().getEncryptedVerifier();
	    FEncryptedVerifierHash = EncInfo.getEncryptionVerifier().getEncryptedVerifierHash();
	    FVerifierHashSize = EncInfo.getEncryptionVerifier().getVerifierHashSize();
	  }
	  finally
	  {
	    // The parsed info object is freed even when a check above throws.
	    EncInfo = freeObject(EncInfo);
	  }
	}
	
	protected void saveToStream(TElStream Stream) {
		TElOfficeEncryptionInfoV2 EncInfo = null;
	
	  // Salt and verifier are generated on first save, so saving works without an earlier call to
	  // encryptStream.
	  if (((FSalt==null?0:FSalt.length) == 0)) generateEncryptionInfo();
	
	  EncInfo = new TElOfficeEncryptionInfoV2();
	  try
	  {
	    // The flags, algorithm ID, hash ID and key size written below mirror what loadFromStream
	    // checks, so a saved header loads back.
	    EncInfo.setEncryptionHeaderFlags(0x24);
	    EncInfo.getEncryptionHeader().setFlags(0x24);
	
	    switch (FEncryptionAlgorithm)
	    {
	      case 28677: 
	        EncInfo.getEncryptionHeader().setAlgID(SBOfficeSecurity.MS_ALGORITHM_AES128);
	        break;
	      case 28678: 
	        EncInfo.getEncryptionHeader().setAlgID(SBOfficeSecurity.MS_ALGORITHM_AES192);
	        break;
	      case 28679: 
	         EncInfo.getEncryptionHeader().setAlgID(SBOfficeSecurity.MS_ALGORITHM_AES256);
	         break;
	      default :
	      // The default branch throws rather than writing a header with no algorithm ID.
	      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_ALGORITHM,"Unsupported algorithm (%d)", FEncryptionAlgorithm);
	
	    }
	    EncInfo.getEncryptionHeader().setAlgIDHash(32772);
	
	    // No error case is needed here because the switch above has already thrown for unknown
	    // codes.
	    switch (FEncryptionAlgorithm)
	    {
	      case 28677: 
	        EncInfo.getEncryptionHeader().setKeySize(128);
	        break;
	      case 28678: 
	        EncInfo.getEncryptionHeader().setKeySize(192);
	        break;
	      default  : 
	        EncInfo.getEncryptionHeader().setKeySize(256);
	        break;
	    }
	
	    EncInfo.getEncryptionHeader().setProviderType(SBOfficeSecurity.MS_PROVIDER_TYPE_AES);
	    EncInfo.getEncryptionHeader().setCSPName("Microsoft Enhanced RSA and AES Cryptographic Provider");
	
	    EncInfo.getEncryptionVerifier().setSalt(FSalt);
	    EncInfo.getEncryptionVerifier().setEncryptedVerifier(FEncryptedVerifier);
	    EncInfo.getEncryptionVerifier().setEncryptedVerifierHash(FEncryptedVerifierHash);
	    EncInfo.getEncryptionVerifier().setVerifierHashSize(FVerifierHashSize);
	
	    EncInfo.saveToStream(Stream);
	  }
	  finally
	  {
	    EncInfo = freeObject(EncInfo);
	  }
	}
	
	protected TSBOfficeVersion getEncryptionVersionInfo() {
		TSBOfficeVersion result = null;
	  result = new TSBOfficeVersion();
	  result.Major = 3;
	  result.Minor = 2;
	  return result;
	}
	
	protected void writeEncryptionTransformInfo(TElStream Stream) {
		TElOfficeEncryptionTransformInfo EncTransformInfo = null;
	
	  EncTransformInfo = new TElOfficeEncryptionTransformInfo();
	  try
	  {
	    // The name follows the algorithm code; any code other than 28677 and 28678 is written as
	    // AES-256, matching the key-length default.
	    switch (FEncryptionAlgorithm)
	    {
	      case 28677: 
	        EncTransformInfo.setEncryptionName("AES-128");
	        break;
	      case 28678: 
	        EncTransformInfo.setEncryptionName("AES-192");
	        break;
	      default  : 
	        EncTransformInfo.setEncryptionName("AES-256");
	        break;
	    }
	
	    EncTransformInfo.setEncryptionBlockSize(16);
	    EncTransformInfo.setCipherMode(0);
	
	    EncTransformInfo.saveToStream(Stream);
	  }
	  finally
	  {
	    EncTransformInfo = freeObject(EncTransformInfo);
	  }
	}
	
	protected void decryptStream(TElStream Source, TElStream Dest) {
		byte[] Buf = null;
	  TElAESSymmetricCrypto Crypto = null;
	  TElSymmetricKeyMaterial KeyMaterial = null;
	  long Size = 0;
	
	  // Stops before reading on a wrong password. Through isPasswordValid this also throws when no
	  // salt has been loaded.
	  if (!isPasswordValid()) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PASSWORD,"Invalid password");
	  
	  Buf = null;
	  try
	  {
	    Buf = resizeBytes(Buf, 8);
	
	    // The first 8 bytes hold the plaintext length that encryptStream wrote ahead of the
	    // ciphertext.
	    if (Source.read(Buf, 0, 8) != 8) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_ENCRYPTED_PACKAGE_DATA_SIZE_READ_FAILED,"Failed to read data size from EncryptedPackage");
	    Size = SBOfficeBinaryCore.bufferToInt64(Buf,  0);
	
	
	  long pos = 0;
	    pos = Source.getPosition();
	    // The bytes left after the prefix must number at least Size; for example, a Size of 100
	    // with only 96 bytes left is rejected.
	    if ((Source.getLength() - pos) < Size) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTED_PACKAGE_STREAM_SIZE_VALUE,"Invalid EncryptedPackage stream size value");
	  
	
	    KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
	    Crypto = new TElAESSymmetricCrypto(FEncryptionAlgorithm, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
	    try
	    {
	      KeyMaterial.setKey(generateEncryptionKey());
	      Crypto.setKeyMaterial(KeyMaterial);
	      Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
	
	
	      // Everything from the current position is decrypted without padding removal, so the
	      // output is a whole number of blocks.
	      Crypto.decrypt(Source, Dest, 0);
	
	      // Cuts the output to Size, dropping the trailing pad bytes. For example, 100 plaintext
	      // bytes stored as 112 encrypted bytes decrypt to 112 and are cut to 100. The position is
	      // pulled back first so it never lies past the new end.
	      if (Dest.getPosition() > Size) Dest.setPosition(Size);
	      Dest.setLength(Size);
	    }
	    finally
	    {
	      Crypto = freeObject(Crypto);
	      KeyMaterial = freeObject(KeyMaterial);
	    }
	  }
	  finally
	  {
	     Buf = releaseBytes(Buf);
	  }
	}
	
	protected void encryptStream(TElStream Source, TElStream Dest) {
		byte[] Buf = null;
	  long Size = 0;
	  TElAESSymmetricCrypto Crypto = null;
	  TElSymmetricKeyMaterial KeyMaterial = null;
	
	  // Same lazy generation as saveToStream; the key below depends on the salt it creates.
	  if ((FSalt==null?0:FSalt.length) == 0) generateEncryptionInfo();
	
	  Buf = null;
	  try
	  {
	   long pos = 0;
	    pos = Source.getPosition();
	    // Size counts only the bytes from the current position to the end, and that is all encrypt
	    // will consume.
	    Size = Source.getLength() - pos;
	
	    Buf = resizeBytes(Buf, 8);
	    byte[][] SizeBuf = new byte[][] { Buf };
	    SBOfficeBinaryCore.int64ToBuffer(SizeBuf,  0, Size);
	    Buf = SizeBuf[0];
	    // The 8-byte length prefix goes out before the ciphertext; decryptStream reads it to trim
	    // away padding.
	    Dest.write(Buf, 0, 8);
	
	    KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
	    Crypto = new TElAESSymmetricCrypto(FEncryptionAlgorithm, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
	    try
	    {
	      KeyMaterial.setKey(generateEncryptionKey());
	      Crypto.setKeyMaterial(KeyMaterial);
	      Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
	      // Padding is used only for a partial last block. With 16-byte blocks, 100 bytes gives
	      // 100 % 16 = 4, so PKCS5 pads it to 112, while 96 bytes stay at 96 with no padding.
	      if (Size % Crypto.getBlockSize() > 0) Crypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
	
	      Crypto.encrypt(Source, Dest);
	    }
	    finally
	    {
	      Crypto = freeObject(Crypto);
	      KeyMaterial = freeObject(KeyMaterial);
	    }
	  }
	  finally
	  {
	     Buf = releaseBytes(Buf);
	  }
	}
	
	
	 public  TElOfficeOpenXMLStandardEncryptionHandler(TSBBaseObject Owner) {
		 super(Owner);
	}
	
	 public TElOfficeOpenXMLStandardEncryptionHandler() {
		 super();
	}
	
	public void Destroy()  {
	  // Only the key and the password are released with the wipe flag set; salt and verifier are
	  // released plainly. The base Destroy then runs.
	  FSalt = releaseBytes(FSalt);
	  FEncryptedVerifier = releaseBytes(FEncryptedVerifier);
	  FEncryptedVerifierHash = releaseBytes(FEncryptedVerifierHash);
	  FEncryptionKey = releaseBytes(FEncryptionKey, true);
	  String[] PasswordHolder = new String[] { FPassword };
	  SBUtils.releaseString(PasswordHolder, true);
	  FPassword = PasswordHolder[0];
	  super.Destroy();
	}
	
	public static String getName__fpcvirtualclassmethod__(Class cls_) {
		String result = "";
	  result = "Open XML Standard Encryption";
	  return result;
	}
	
	/**
	 * Restores the field defaults. With the salt cleared, setEncryptionAlgorithm works again, the
	 * next save or encrypt generates fresh info, and isPasswordValid throws until new info is
	 * loaded.
	 */
	public void reset() {
	  FEncryptionAlgorithm = 28679;
	  FVerifierHashSize = 0;
	  FPassword = "";
	  FPasswordChecked = false;
	
	  FSalt = resizeBytes(FSalt, 0);
	  FEncryptedVerifier = resizeBytes(FEncryptedVerifier, 0);
	  FEncryptedVerifierHash = resizeBytes(FEncryptedVerifierHash, 0);
	  FEncryptionKey = resizeBytes(FEncryptionKey, 0);
	}
	
	public final boolean isPasswordValid() {
		
		byte[] Verifier = null;
	  byte[] VerifierHash = null;
	  byte[] Digest = null;
	  boolean result = false;
	  TElAESSymmetricCrypto Crypto = null;
	  TElSymmetricKeyMaterial KeyMaterial = null;
	  TElHashFunction HashFunc = null;
	  int OutSize = 0;
	
	  // Throws, rather than returning false, when there is no salt to check against.
	  if ((FSalt==null?0:FSalt.length) == 0) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_NOT_ENCRYPTED,"Document is not encrypted");
	
	  // The answer is cached until setPassword or reset clears FPasswordChecked.
	  if (!FPasswordChecked)
	  {
	    Verifier = null;
	    VerifierHash = null;
	    Digest = null;
	    try
	    {
	      KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
	      Crypto = new TElAESSymmetricCrypto(FEncryptionAlgorithm, TSBSymmetricCryptoMode.cmECB,  FCryptoProviderManager, null);
	      try
	      {
	        KeyMaterial.setKey(generateEncryptionKey());
	        Crypto.setKeyMaterial(KeyMaterial);
	        Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
	        // Uses the same key, mode and padding as generateEncryptionInfo, so the 16-byte
	        // verifier and the 32-byte hash decrypt block for block.
	        Crypto.initializeDecryption();
	
	        Verifier = resizeBytes(Verifier, (FEncryptedVerifier==null?0:FEncryptedVerifier.length));
	        OutSize = (Verifier==null?0:Verifier.length);
	        byte[][] VerifierOut = new byte[][] { Verifier };
	        OutSize = Crypto.decryptUpdate(FEncryptedVerifier, 0, (FEncryptedVerifier==null?0:FEncryptedVerifier.length), VerifierOut, 0, OutSize);
	        Verifier = VerifierOut[0];
	        VerifierHash = resizeBytes(VerifierHash, (FEncryptedVerifierHash==null?0:FEncryptedVerifierHash.length));
	        OutSize = (VerifierHash==null?0:VerifierHash.length);
	        byte[][] VerifierHashOut = new byte[][] { VerifierHash };
	        OutSize = Crypto.decryptUpdate(FEncryptedVerifierHash,0, (FEncryptedVerifierHash==null?0:FEncryptedVerifierHash.length), VerifierHashOut, 0, OutSize);
	        VerifierHash = VerifierHashOut[0];
	      }
	      finally
	      {
	        Crypto = freeObject(Crypto);
	        KeyMaterial = freeObject(KeyMaterial);
	      }
	
	      // SHA-1
	      HashFunc = new TElHashFunction(28929, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
	      try
	      {
	        // Hashes the decrypted verifier; with the right password this hash equals the start of
	        // the decrypted VerifierHash.
	        HashFunc.update(Verifier, 0,  (Verifier==null?0:Verifier.length));
	        Digest = HashFunc.finish();
	      }
	      finally
	      {
	        HashFunc = freeObject(HashFunc);
	      }
	
	      // Only the first FVerifierHashSize bytes are compared; with SHA-1 that is 20 of the 32
	      // decrypted bytes. A digest whose length differs from the stored size, or a decrypted
	      // hash shorter than it, counts as a wrong password.
	      if ( ((Digest==null?0:Digest.length) != FVerifierHashSize) || ((VerifierHash==null?0:VerifierHash.length) < FVerifierHashSize)) result = false;
	      else
	        result = SBUtils.compareMem(VerifierHash, 0, Digest, 0, (Digest==null?0:Digest.length));
	      // The result is stored so later calls, including each decryptStream, skip the decryption
	      // and hashing.
	      FPasswordValid = result;
	      FPasswordChecked = true;
	    }
	    finally
	    {
	      Verifier = releaseBytes(Verifier);
	      VerifierHash = releaseBytes(VerifierHash);
	      Digest = releaseBytes(Digest);
	    }
	  }
	  else
	    result = FPasswordValid;
	  return result;
	}
	
	public int getEncryptionAlgorithm() {
		int result = 0;
	  result = FEncryptionAlgorithm;
	  return result;
	}
	
	public String getPassword()  {
		String result = "";
	  result = FPassword;
	  return result;
	}
	
	
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class cls_,String SigType, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		// Delegates to the base class for the same arguments.
		result = TElOfficeOpenXMLCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(cls_, SigType, DocumentFormat);
		return result;
	}
	
	protected static boolean isEncryptionVersionSupported(Class cls_,TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeOpenXMLCustomEncryptionHandler.isEncryptionVersionSupported(cls_, Version, DocumentFormat);
		return result;
	}
	
	public static TElOfficeOpenXMLStandardEncryptionHandler create__fpcvirtualclassmethod__(Class cls_) {
		TElOfficeOpenXMLStandardEncryptionHandler result = null;
		result = new TElOfficeOpenXMLStandardEncryptionHandler();
		return result;
	}
	/**
	 * Builds a procedure-variable wrapper naming create__fpcvirtualclassmethod__ on cls_, copies
	 * it into procvar_0 and invokes it to obtain the new handler.
	 */
	public static TElOfficeOpenXMLStandardEncryptionHandler create(Class cls_) {
		CreateProcVar procvar_0 = new CreateProcVar();
		TElOfficeOpenXMLStandardEncryptionHandler result = null;
		(new CreateProcVar(cls_,"create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(procvar_0);
		result = procvar_0.invoke();
		return result;
	}
	public static  String getName(Class cls_) {
		String result = "";
		result = TElOfficeOpenXMLCustomEncryptionHandler.getName(cls_);
		return result;
	}
	protected static  boolean isSignatureTypeSupported(Class cls_,String SigType, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeOpenXMLCustomEncryptionHandler.isSignatureTypeSupported(cls_, SigType, DocumentFormat);
		return result;
	}
	
	
	private final static class CreateProcVar extends FpcBaseProcVarType {
	   public CreateProcVar(Object obj, String methodName, Class[] paramClasses) {
	      super(obj, methodName, paramClasses);
	   }
	   public CreateProcVar(TMethod method) {
	      super(method);
	   }
	   public CreateProcVar() {
	   }
	   /**
	    * Passes an empty parameter array and casts the returned object to this handler type.
	    */
	   public final TElOfficeOpenXMLStandardEncryptionHandler invoke() {
	      TElOfficeOpenXMLStandardEncryptionHandler result = null;
	      Object[] params =  new Object[0] ;
	      result = (TElOfficeOpenXMLStandardEncryptionHandler) super.invokeObjectFunc(params);
	      return result;
	   }
	}
}
