/*
 * Wraps a native PKCS#11 module for Java: loadExternalModule returns a library handle, and each
 * c_* method passes that handle and its arguments to the matching JNI call and returns the raw
 * PKCS#11 result code. pkcs11CheckError turns a nonzero code into an EElPKCS11Error whose message
 * names the code through getPKCS11ErrorNameByCode and the failing function through
 * getPKCS11FunctionNameByCode. Helpers read blank-padded token text fields, grow attribute
 * templates one entry at a time and parse error details encoded as ASN.1. Class-level state is
 * shared by all callers and set up when the class loads: the module list, one notification
 * callback and a converter that is created on first use. finalizeUnit frees the module list at
 * teardown.
 */
package ObnoRix.PKI;

import ObnoRix.Base.JNI;
import ObnoRix.Base.JNI$CK_C_INITIALIZE_ARGS;
import ObnoRix.Base.JNI$PKCS11NotifyProc;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElRelativeDistinguishedName;

import org.freepascal.rtl.system;

public final class SBPKCS11Base {
  public static final long nfNone = 0L;
  public static final long nfSurrender = 1L;
  /**
   * User types 0 and 1 match the PKCS#11 CKU_SO and CKU_USER values taken by C_Login.
   */
  public static final long utSecurityOfficer = 0L;
  public static final long utUser = 1L;
  /**
   * Key types 0 to 3 match the PKCS#11 values CKK_RSA, CKK_DSA, CKK_DH and CKK_EC.
   */
  public static final long ktRSA = 0L;
  public static final long ktDSA = 1L;
  public static final long ktDH = 2L;
  public static final long ktEC = 3L;
  /**
   * Session states 0 to 4 match the PKCS#11 CKS_* values reported for a session.
   */
  public static final long stROPublicSession = 0L;
  public static final long stROUserFunctions = 1L;
  public static final long stRWPublicSession = 2L;
  public static final long stRWUserFunctions = 3L;
  public static final long stRWSOFunctions = 4L;
  /**
   * Token properties form the closed range SB_TOKEN_PROP_FIRST to SB_TOKEN_PROP_LAST, so adding
   * one means raising SB_TOKEN_PROP_LAST too.
   */
  public static final byte SB_TOKEN_PROP_FIRST = 0;
  public static final byte SB_TOKEN_PROP_TOKEN_ATTR_UNSUPPORTED = 0;
  public static final byte SB_TOKEN_PROP_REQUIRES_KEYS_TO_BE_ADDED_PRIOR_TO_CERTS = 1;
  public static final byte SB_TOKEN_PROP_REQUIRES_SENSITIVE_FLAG_FOR_PRIVATE_KEY = 2;
  public static final byte SB_TOKEN_PROP_REQUIRES_EXTRACTABLE_FLAG_FOR_PRIVATE_KEY = 3;
  public static final byte SB_TOKEN_PROP_SUPPORTS_MODIFIABLE_FLAG_FOR_OBJECTS = 4;
  public static final byte SB_TOKEN_PROP_LAST = 4;
  public static final byte SB_PROCACCESS_FLG_AUTO = 0;
  public static final byte SB_PROCACCESS_FLG_AUTO_RELAXED = 1;
  public static final byte SB_PROCACCESS_FLG_GETFUNCTIONLIST = 2;
  public static final byte SB_PROCACCESS_FLG_GETPROCADDRESS = 3;
  public static final int SB_PKCS11_ON_DEMAND_SESSION_HANDLE_START = 251658241;
  /**
   * Option bits. Each is a distinct power of two, so several can be OR-ed into one set without
   * overlap. Unlike the constants above, these fields are not final.
   */
  public static short pcsoAutoRefreshSlotInfo = 1;
  public static short pcsoCreatePublicKeyObjects = 2;
  public static short pcsoOnDemandMode = 4;
  public static short pcsoUniqueIDs = 8;
  public static short pcsoNoSessionLevelNotifications = 16;
  public static short pcsoWeakenedKeySearchCriteria = 32;
  public static short pcsoNoImplicitSlotInfoUpdates = 64;
  public static short pcsoInitTemplateForFind = 128;
  public static short pcsoUseSystemProcAddresses = 256;
  /**
   * The largest bit in use is 512, and a short holds bits up to 16384. A new option would take
   * 1024, the next free bit, so that no set built from earlier options changes meaning.
   */
  public static short pcsoAutoDetectStructAlignment = 512;
  public static final String SPKCS11ProviderNotOpened = "PKCS#11 storage is not opened";
  public static final String SNoPKCS11ProviderSpecified = "No PKCS#11 provider DLL has been specified";
  public static final String SPKCS11ProviderNoFunctions = "PKCS#11 provider DLL doesn\'t export all required functions";
  public static final String SPKCS11ProviderNotFound = "PKCS#11 provider DLL could not be found or loaded";
  public static final String SPKCS11ProviderError = "PKCS#11 provider DLL function returned fatal error";
  public static final String SIndexOutOfBounds = "Index out of bounds";
  public static final String SPKCS11Error = "PKCS#11 error";
  /**
   * Placeholders are filled by SBStrUtils.format: %d takes a number, %s a name.
   */
  public static final String SPKCS11FunctionError = "PKCS#11 error in function #%d";
  public static final String SPKCS11FunctionErrorStr = "PKCS#11 error %s in function %s";
  public static final String SAlgorithmDoesNotSupportEncryption = "Certificate algorithm (%d) does not support encryption";
  public static final String SAlgorithmDoesNotSupportSigning = "Certificate algorithm (%d) does not support signing";
  public static final String SInternalError = "Internal error";
  public static final String SNotPKCS11Certificate = "Not a PKCS#11 certificate";
  public static final String SObjectDoesNotBelongToSession = "Object does not belong to any PKCS #11 session";
  public static final String SUnsupportedObjectType = "Unsupported object type";
  public static final String SBufferTooSmall = "Buffer is too small";
  public static final String SObjectNotFound = "Object not found";
  public static final String SNumberOfSlotsChanged = "Number of available slots changed";
  public static final String SNotInOnDemandMode = "The session is running in non on-demand mode";
  public static final String SOnlyOneSessionAllowedInOnDemandMode = "Only one session is allowed in on-demand mode";
  public static final String SAlreadyLoggedIn = "Already logged in";
  public static final String SNotLoggedIn = "Not logged in";
  public static final String SReadOnlySessionsOnlyAllowedInOnDemandMode = "Read-only sessions are only allowed in on-demand mode";
  public static final String SUpdateFailedObjectsChanged = "Update failed (one or more objects have been modified outside the application)";
  public static final String SNotImplemented = "Not implemented";
  public static final String SPKCS11AutoDetectFailed = "PKCS#11 structures alignment autodetection failed";
  public static TByteArrayConst SB_OID_PKCS11_LASTERRORMTD = new TByteArrayConst();
  public static TByteArrayConst SB_OID_PKCS11_LASTERRORSTR = new TByteArrayConst();
  public static TByteArrayConst SB_OID_PKCS11_LASTERRORCLASS = new TByteArrayConst();
  /**
   * Created when the class loads and shared by every caller. getPKCS11ModuleList hands out this
   * same object, and finalizeUnit frees it and stores back whatever freeAndNil leaves in its box.
   */
  public static TElPKCS11ModuleList ModuleList = new TElPKCS11ModuleList();
  static JNI$PKCS11NotifyProc PKCS11NotifyCallbackEvent;
  static TByteArrayConst SB_LOADEXTMODULEPAR_NSS_PARAMS = new TByteArrayConst();
  static TByteArrayConst SB_LOADEXTMODULEPAR_NO_IMPLICIT_SLOTINFOUPDATES = new TByteArrayConst();
  static TByteArrayConst SB_LOADEXTMODULEPAR_USE_SYSTEM_PROC_ADDRESSES = new TByteArrayConst();
  static TByteArrayConst SB_LOADEXTMODULEPAR_ALIGNMENT = new TByteArrayConst();
  static TByteArrayConst SB_LOADEXTMODULEPAR_PTR_SIZE = new TByteArrayConst();
  static TByteArrayConst SB_LOADEXTMODULEPAR_LONGINT_SIZE = new TByteArrayConst();
  /**
   * Stays null until the first call to pkcs11AlgorithmConverter. Only that method assigns it, so
   * it changes at most once.
   */
  static TElPKCS11AlgorithmConverter GlobalPKCS11AlgorithmConverter;

  static {
    // These three identifiers are the keys decodeErrorInfo uses to pick the method name, error
    // text and error class.
    TByteArrayConst.assign(SBUtils.bytesOfString("lastpkcs11drverrormtd@eldos.com")).fpcDeepCopy(SB_OID_PKCS11_LASTERRORMTD);
    TByteArrayConst.assign(SBUtils.bytesOfString("lastpkcs11drverror@eldos.com")).fpcDeepCopy(SB_OID_PKCS11_LASTERRORSTR);
    TByteArrayConst.assign(SBUtils.bytesOfString("lastpkcs11drverrorcls@eldos.com")).fpcDeepCopy(SB_OID_PKCS11_LASTERRORCLASS);
    // Keys naming optional parameters when loading an external module.
    TByteArrayConst.assign(SBUtils.bytesOfString("nss-params@eldos.com")).fpcDeepCopy(SB_LOADEXTMODULEPAR_NSS_PARAMS);
    TByteArrayConst.assign(SBUtils.bytesOfString("no-implicit-slotinfoupdates@eldos.com")).fpcDeepCopy(SB_LOADEXTMODULEPAR_NO_IMPLICIT_SLOTINFOUPDATES);
    TByteArrayConst.assign(SBUtils.bytesOfString("use-system-proc-addresses@eldos.com")).fpcDeepCopy(SB_LOADEXTMODULEPAR_USE_SYSTEM_PROC_ADDRESSES);
    // A single notification callback is created at class load and shared by every caller.
    PKCS11NotifyCallbackEvent = new PKCS11NotifyCallback();
  }

  /**
   * Creates the shared converter on the first call and registers it as a global object. Every
   * later call returns that same instance.
   */
  public static final synchronized TElPKCS11AlgorithmConverter pkcs11AlgorithmConverter() {
    TElPKCS11AlgorithmConverter result = null;
    // Because the method is synchronized, two threads cannot both see null here and build two
    // converters. Only one instance is ever registered as a global object.
    if (GlobalPKCS11AlgorithmConverter == null) {
      GlobalPKCS11AlgorithmConverter = new TElPKCS11AlgorithmConverter();
      SBUtils.registerGlobalObject(GlobalPKCS11AlgorithmConverter);
    }
    result = GlobalPKCS11AlgorithmConverter;
    return result;
  }

  /**
   * Converts a fixed-width PKCS#11 text field of MaxLength bytes into a string. Trailing blanks
   * (32) and NUL bytes (0) are dropped and the rest is decoded as UTF-8. MaxLength must not exceed
   * the buffer length, or the first read goes past the end. A null buffer is treated as empty, so
   * it only works with a MaxLength of zero or less.
   */
  public static final String getPKCS11String(byte[] Buffer, int MaxLength) {
    // The method reads only from this local copy of the same length. A null Buffer becomes a
    // zero-length array here, so any later index into it fails unless MaxLength is zero or less.
    byte[] bs = new byte[Buffer != null ? Buffer.length : 0];
    system.fpc_copy_shallow_array(Buffer, bs, -1, -1);
    Buffer = bs;
    String result = "";
    byte[] Buf = new byte[0];
    int i = 0;
    // i counts the bytes kept. The loop below tests Buffer[i - 1] and shrinks i while that byte is
    // blank or NUL. Example: MaxLength 5 over "ab" plus three blanks tests indexes 4, 3, 2 and 1,
    // stops with i = 2 and keeps "ab".
    i = MaxLength;
    if (i >= 1) {
      // Raising i by one before the loop lets the first pass lower it back to MaxLength. That pass
      // therefore tests Buffer[MaxLength - 1], the last byte of the field.
      i++;
      int i1;
      // The loop never lowers i below 1, so a blank or NUL first byte is dropped after the loop.
      do {
        i--;
        // Masking reads the byte as a value from 0 to 255. Only 32 and 0 count as padding, and
        // bytes such as 0xA0 are kept.
        i1 = (Buffer[i - 1]  & 0xFF) & 0xFF;
      } while ((i1 == (32) || i1 == (0)) && i > 1);
      // This is true at i = 1 only when every tested byte was padding. For MaxLength 3 over three
      // blanks, the loop tests indexes 2, 1 and 0, stops at i = 1, and i then becomes 0. Leading
      // padding before kept text stays: for the bytes 0 and 'a' the loop stops at once with i = 2,
      // and both bytes are decoded.
      if (i1 == (32) || i1 == (0))
        i = 0;
    }
    // Reached when MaxLength is zero or negative or every byte is blank or NUL, and the result is
    // then the empty string.
    if (i <= 0) {
      String[] holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      String[] holder1 = holder;
      holder1[0] = result;
      SBUtils.setLength(holder1, 0);
      result = holder1[0];
    } else {
      // Only the first i bytes are decoded, and bytes at or beyond MaxLength are never looked at.
      Buf = SBUtils.cloneArray(Buffer, 0, i);
      // Cutting only at bytes 32 and 0 cannot split a UTF-8 sequence, because every byte of a
      // multibyte sequence is 128 or more.
      result = SBStrUtils.utf8ToStr(Buf);
    }
    return result;
  }

  /**
   * Returns the native library handle that every c_* wrapper here takes as libHandle. The same
   * handle is what unloadExternalModule expects.
   */
  public static final long loadExternalModule(String moduleName, boolean option, int flags) {
    long result = 0L;
    result = JNI.loadExternalModule(moduleName, option, flags);
    return result;
  }

  public static final void unloadExternalModule(long libHandle) {
    // The handle comes from loadExternalModule. The c_* wrappers take the same handle as
    // libHandle.
    JNI.unloadExternalModule(libHandle);
  }

  /**
   * C_CancelFunction is a legacy PKCS#11 call from the parallel-function model. Under the standard
   * it reports CKR_FUNCTION_NOT_PARALLEL (81), which getPKCS11ErrorNameByCode can name.
   */
  public static final long c_CancelFunction(long libHandle, long hSession) {
    long result = 0L;
    result = JNI.c_CancelFunction(libHandle, hSession);
    return result;
  }

  /**
   * This closes every session that the application holds on slotId, not on a session handle. Those
   * handles are no longer valid afterwards.
   */
  public static final long c_CloseAllSessions(long libHandle, long slotId) {
    long result = 0L;
    result = JNI.c_CloseAllSessions(libHandle, slotId);
    return result;
  }

  /**
   * After a successful close, hSession must not be passed to any other wrapper. PKCS#11 reports a
   * stale handle as CKR_SESSION_HANDLE_INVALID (179).
   */
  public static final long c_CloseSession(long libHandle, long hSession) {
    long result = 0L;
    result = JNI.c_CloseSession(libHandle, hSession);
    return result;
  }

  /**
   * Every wrapper with an array parameter follows one pattern. Element 0 of the caller's array
   * goes in through a fresh one-element array, and whatever the native call leaves there is
   * written back. The caller must pass a non-null array of at least one element. Element 0 is
   * overwritten whenever the native call returns, whatever the result code. The returned long is
   * the PKCS#11 result code, zero on success.
   */
  public static final long c_CopyObject(long libHandle, long hSession, long hObject, JNI$Pointer pTemplate, long ulCount, long[] phNewObject) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = phNewObject[0];
    long c_CopyObject = JNI.c_CopyObject(libHandle, hSession, hObject, pTemplate, ulCount, outValue);
    // The handle is written back even when the returned code is nonzero, so check that code before
    // using phNewObject[0].
    phNewObject[0] = outValue[0];
    result = c_CopyObject;
    return result;
  }

  /**
   * The template describes the object to create. PKCS#11 rejects a template that is missing a
   * needed attribute with CKR_TEMPLATE_INCOMPLETE (208), and one with conflicting values with
   * CKR_TEMPLATE_INCONSISTENT (209).
   */
  public static final long c_CreateObject(long libHandle, long hSession, JNI$Pointer pTemplate, long ulCount, long[] phObject) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = phObject[0];
    long c_CreateObject = JNI.c_CreateObject(libHandle, hSession, pTemplate, ulCount, outValue);
    phObject[0] = outValue[0];
    result = c_CreateObject;
    return result;
  }

  /**
   * pulDataLen is both input and output. Its value on entry is passed to the native call as the
   * size of pData, and the value left by the call replaces it. It must therefore hold the capacity
   * of pData before the call.
   */
  public static final long c_Decrypt(long libHandle, long hSession, JNI$Pointer pEncryptedData, long ulEncryptedDataLen, JNI$Pointer pData, long[] pulDataLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulDataLen[0];
    // When the buffer is too small, PKCS#11 returns CKR_BUFFER_TOO_SMALL (336) and puts the size
    // it needs into the length. That size is copied back into pulDataLen[0], so a caller can grow
    // pData and call again.
    long c_Decrypt = JNI.c_Decrypt(libHandle, hSession, pEncryptedData, ulEncryptedDataLen, pData, outValue);
    pulDataLen[0] = outValue[0];
    result = c_Decrypt;
    return result;
  }

  /**
   * This is a PKCS#11 dual-function call, so both a decryption and a digest must already be active
   * in the session. It decrypts pEncryptedPart and feeds the resulting plaintext to the digest.
   */
  public static final long c_DecryptDigestUpdate(long libHandle, long hSession, JNI$Pointer pEncryptedPart, long ulEncryptedPartLen, JNI$Pointer pPart, long[] pulPartLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulPartLen[0];
    long c_DecryptDigestUpdate = JNI.c_DecryptDigestUpdate(libHandle, hSession, pEncryptedPart, ulEncryptedPartLen, pPart, outValue);
    pulPartLen[0] = outValue[0];
    result = c_DecryptDigestUpdate;
    return result;
  }

  /**
   * Ends a multi-part decryption that c_DecryptInit began and c_DecryptUpdate continued.
   * pulLastPartLen carries the room in pLastPart in and the bytes written out.
   */
  public static final long c_DecryptFinal(long libHandle, long hSession, JNI$Pointer pLastPart, long[] pulLastPartLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulLastPartLen[0];
    long c_DecryptFinal = JNI.c_DecryptFinal(libHandle, hSession, pLastPart, outValue);
    pulLastPartLen[0] = outValue[0];
    result = c_DecryptFinal;
    return result;
  }

  /**
   * Starts a decryption in the session. c_Decrypt, or c_DecryptUpdate calls followed by
   * c_DecryptFinal, must then complete it. Starting again while one is active gives
   * CKR_OPERATION_ACTIVE (144).
   */
  public static final long c_DecryptInit(long libHandle, long hSession, JNI$Pointer pMechanism, long hKey) {
    long result = 0L;
    result = JNI.c_DecryptInit(libHandle, hSession, pMechanism, hKey);
    return result;
  }

  /**
   * Handles one chunk of a multi-part decryption. The output length can differ from
   * ulEncryptedPartLen, because block modes may hold data back until c_DecryptFinal.
   */
  public static final long c_DecryptUpdate(long libHandle, long hSession, JNI$Pointer pEncryptedPart, long ulEncryptedPartLen, JNI$Pointer pPart, long[] pulPartLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulPartLen[0];
    long c_DecryptUpdate = JNI.c_DecryptUpdate(libHandle, hSession, pEncryptedPart, ulEncryptedPartLen, pPart, outValue);
    pulPartLen[0] = outValue[0];
    result = c_DecryptUpdate;
    return result;
  }

  /**
   * This is a dual-function call: the decrypted part is also fed to an active verification in the
   * same session.
   */
  public static final long c_DecryptVerifyUpdate(long libHandle, long hSession, JNI$Pointer pEncryptedPart, long ulEncryptedPartLen, JNI$Pointer pPart, long[] pulPartLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulPartLen[0];
    long c_DecryptVerifyUpdate = JNI.c_DecryptVerifyUpdate(libHandle, hSession, pEncryptedPart, ulEncryptedPartLen, pPart, outValue);
    pulPartLen[0] = outValue[0];
    result = c_DecryptVerifyUpdate;
    return result;
  }

  /**
   * Derives a new key from hBaseKey with the given mechanism. The template sets the attributes of
   * the new key, and its handle comes back in phKey[0].
   */
  public static final long c_DeriveKey(long libHandle, long hSession, JNI$Pointer pMechanism, long hBaseKey, JNI$Pointer pTemplate, long ulAttributeCount, long[] phKey) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = phKey[0];
    long c_DeriveKey = JNI.c_DeriveKey(libHandle, hSession, pMechanism, hBaseKey, pTemplate, ulAttributeCount, outValue);
    phKey[0] = outValue[0];
    result = c_DeriveKey;
    return result;
  }

  /**
   * Once the object is destroyed, its handle is invalid. Later use gives CKR_OBJECT_HANDLE_INVALID
   * (130).
   */
  public static final long c_DestroyObject(long libHandle, long hSession, long hObject) {
    long result = 0L;
    result = JNI.c_DestroyObject(libHandle, hSession, hObject);
    return result;
  }

  /**
   * Single-part digest after c_DigestInit, which ends the operation. A too-small pDigest gives
   * code 336 and reports the needed length.
   */
  public static final long c_Digest(long libHandle, long hSession, JNI$Pointer pData, long ulDataLen, JNI$Pointer pDigest, long[] pulDigestLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulDigestLen[0];
    long c_Digest = JNI.c_Digest(libHandle, hSession, pData, ulDataLen, pDigest, outValue);
    pulDigestLen[0] = outValue[0];
    result = c_Digest;
    return result;
  }

  /**
   * This is a dual-function call: the part is fed to an active digest and also encrypted by an
   * active encryption in one step.
   */
  public static final long c_DigestEncryptUpdate(long libHandle, long hSession, JNI$Pointer pPart, long ulPartLen, JNI$Pointer pEncryptedPart, long[] pulEncryptedPartLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulEncryptedPartLen[0];
    long c_DigestEncryptUpdate = JNI.c_DigestEncryptUpdate(libHandle, hSession, pPart, ulPartLen, pEncryptedPart, outValue);
    pulEncryptedPartLen[0] = outValue[0];
    result = c_DigestEncryptUpdate;
    return result;
  }

  /**
   * Finishes a multi-part digest built up with c_DigestUpdate or c_DigestKey. The final digest
   * length comes back in pulDigestLen[0].
   */
  public static final long c_DigestFinal(long libHandle, long hSession, JNI$Pointer pDigest, long[] pulDigestLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulDigestLen[0];
    long c_DigestFinal = JNI.c_DigestFinal(libHandle, hSession, pDigest, outValue);
    pulDigestLen[0] = outValue[0];
    result = c_DigestFinal;
    return result;
  }

  /**
   * Starts a digest in the session. It is completed either by c_Digest or by updates followed by
   * c_DigestFinal.
   */
  public static final long c_DigestInit(long libHandle, long hSession, JNI$Pointer pMechanism) {
    long result = 0L;
    result = JNI.c_DigestInit(libHandle, hSession, pMechanism);
    return result;
  }

  /**
   * Feeds the value of a secret key into the active digest without exposing that value. A module
   * that cannot do this reports CKR_KEY_INDIGESTIBLE (103).
   */
  public static final long c_DigestKey(long libHandle, long hSession, long hKey) {
    long result = 0L;
    result = JNI.c_DigestKey(libHandle, hSession, hKey);
    return result;
  }

  /**
   * Adds pPart to a digest started by c_DigestInit. No output is produced until c_DigestFinal.
   */
  public static final long c_DigestUpdate(long libHandle, long hSession, JNI$Pointer pPart, long ulPartLen) {
    long result = 0L;
    result = JNI.c_DigestUpdate(libHandle, hSession, pPart, ulPartLen);
    return result;
  }

  /**
   * Single-part encryption that ends the operation started by c_EncryptInit. pulEncryptedDataLen
   * carries the room in and the produced length out.
   */
  public static final long c_Encrypt(long libHandle, long hSession, JNI$Pointer pData, long ulDataLen, JNI$Pointer pEncryptedData, long[] pulEncryptedDataLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulEncryptedDataLen[0];
    long c_Encrypt = JNI.c_Encrypt(libHandle, hSession, pData, ulDataLen, pEncryptedData, outValue);
    pulEncryptedDataLen[0] = outValue[0];
    result = c_Encrypt;
    return result;
  }

  /**
   * Ends a multi-part encryption. Any bytes held back by earlier c_EncryptUpdate calls are written
   * to pLastEncryptedPart.
   */
  public static final long c_EncryptFinal(long libHandle, long hSession, JNI$Pointer pLastEncryptedPart, long[] pulLastEncryptedPartLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulLastEncryptedPartLen[0];
    long c_EncryptFinal = JNI.c_EncryptFinal(libHandle, hSession, pLastEncryptedPart, outValue);
    pulLastEncryptedPartLen[0] = outValue[0];
    result = c_EncryptFinal;
    return result;
  }

  /**
   * Starts an encryption with the given mechanism and key. While it is active, a second
   * c_EncryptInit in the same session fails with code 144.
   */
  public static final long c_EncryptInit(long libHandle, long hSession, JNI$Pointer pMechanism, long hKey) {
    long result = 0L;
    result = JNI.c_EncryptInit(libHandle, hSession, pMechanism, hKey);
    return result;
  }

  public static final long c_EncryptUpdate(long libHandle, long hSession, JNI$Pointer pPart, long ulPartLen, JNI$Pointer pEncryptedPart, long[] pulEncryptedPartLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulEncryptedPartLen[0];
    long c_EncryptUpdate = JNI.c_EncryptUpdate(libHandle, hSession, pPart, ulPartLen, pEncryptedPart, outValue);
    pulEncryptedPartLen[0] = outValue[0];
    result = c_EncryptUpdate;
    return result;
  }

  /**
   * PKCS#11 requires this reserved argument to be null. After finalization, other calls report
   * CKR_CRYPTOKI_NOT_INITIALIZED (400) until c_Initialize runs again.
   */
  public static final long c_Finalize(long libHandle, long pReserved) {
    long result = 0L;
    result = JNI.c_Finalize(libHandle, pReserved);
    return result;
  }

  /**
   * pulObjectCount receives how many handles were placed in phObject, which is limited by
   * ulMaxObjectCount.
   */
  public static final long c_FindObjects(long libHandle, long hSession, JNI$Pointer phObject, long ulMaxObjectCount, long[] pulObjectCount) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulObjectCount[0];
    // The search started by c_FindObjectsInit is exhausted when the count that comes back is 0.
    // Each call continues from where the last one stopped.
    long c_FindObjects = JNI.c_FindObjects(libHandle, hSession, phObject, ulMaxObjectCount, outValue);
    pulObjectCount[0] = outValue[0];
    result = c_FindObjects;
    return result;
  }

  /**
   * Ends the search. Until this runs, PKCS#11 keeps the find operation active in the session, and
   * a new c_FindObjectsInit there gives code 144.
   */
  public static final long c_FindObjectsFinal(long libHandle, long hSession) {
    long result = 0L;
    result = JNI.c_FindObjectsFinal(libHandle, hSession);
    return result;
  }

  /**
   * Sets the search criteria used by later c_FindObjects calls. In PKCS#11 an empty template with
   * ulCount 0 matches every object the session can see.
   */
  public static final long c_FindObjectsInit(long libHandle, long hSession, JNI$Pointer pTemplate, long ulCount) {
    long result = 0L;
    result = JNI.c_FindObjectsInit(libHandle, hSession, pTemplate, ulCount);
    return result;
  }

  /**
   * Generates a secret key whose attributes come from the template. The new handle is copied back
   * into phKey[0] whatever the result code.
   */
  public static final long c_GenerateKey(long libHandle, long hSession, JNI$Pointer pMechanism, JNI$Pointer pTemplate, long ulCount, long[] phKey) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = phKey[0];
    long c_GenerateKey = JNI.c_GenerateKey(libHandle, hSession, pMechanism, pTemplate, ulCount, outValue);
    phKey[0] = outValue[0];
    result = c_GenerateKey;
    return result;
  }

  /**
   * Two separate holders keep the public and private key handles apart, and both are copied back
   * after the call.
   */
  public static final long c_GenerateKeyPair(long libHandle, long hSession, JNI$Pointer pMechanism, JNI$Pointer pPublicKeyTemplate, long ulPublicKeyAttributeCount, JNI$Pointer pPrivateKeyTemplate, long ulPrivateKeyAttributeCount, long[] phPublicKey, long[] phPrivateKey) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = phPublicKey[0];
    long[] outValue1 = new long[1];
    outValue1[0] = phPrivateKey[0];
    long c_GenerateKeyPair = JNI.c_GenerateKeyPair(libHandle, hSession, pMechanism, pPublicKeyTemplate, ulPublicKeyAttributeCount, pPrivateKeyTemplate, ulPrivateKeyAttributeCount, outValue, outValue1);
    // Both handles are copied back even on failure, so the result code decides whether either of
    // them is valid.
    phPublicKey[0] = outValue[0];
    phPrivateKey[0] = outValue1[0];
    result = c_GenerateKeyPair;
    return result;
  }

  /**
   * Fills ulRandomLen bytes at pRandomData. A token without a generator reports CKR_RANDOM_NO_RNG
   * (289).
   */
  public static final long c_GenerateRandom(long libHandle, long hSession, JNI$Pointer pRandomData, long ulRandomLen) {
    long result = 0L;
    result = JNI.c_GenerateRandom(libHandle, hSession, pRandomData, ulRandomLen);
    return result;
  }

  /**
   * In PKCS#11 the module fills each attribute's value and length inside the template at
   * pTemplate. A hidden value gives CKR_ATTRIBUTE_SENSITIVE (17), and an unknown type gives
   * CKR_ATTRIBUTE_TYPE_INVALID (18).
   */
  public static final long c_GetAttributeValue(long libHandle, long hSession, long hObject, JNI$Pointer pTemplate, long ulCount) {
    long result = 0L;
    result = JNI.c_GetAttributeValue(libHandle, hSession, hObject, pTemplate, ulCount);
    return result;
  }

  /**
   * Legacy parallel-function call, like c_CancelFunction. The standard answer is code 81.
   */
  public static final long c_GetFunctionStatus(long libHandle, long hSession) {
    long result = 0L;
    result = JNI.c_GetFunctionStatus(libHandle, hSession);
    return result;
  }

  /**
   * Fills a general-information structure about the module at pInfo. Its text fields are
   * blank-padded, which is the format getPKCS11String reads.
   */
  public static final long c_GetInfo(long libHandle, JNI$Pointer pInfo) {
    long result = 0L;
    result = JNI.c_GetInfo(libHandle, pInfo);
    return result;
  }

  /**
   * Reports the key sizes and flags of one mechanism on one slot. An unsupported mechanismType
   * gives CKR_MECHANISM_INVALID (112).
   */
  public static final long c_GetMechanismInfo(long libHandle, long slotId, long mechanismType, JNI$Pointer pInfo) {
    long result = 0L;
    result = JNI.c_GetMechanismInfo(libHandle, slotId, mechanismType, pInfo);
    return result;
  }

  /**
   * pulCount is both input and output, like the length arguments: on entry it holds the room in
   * pMechanismList.
   */
  public static final long c_GetMechanismList(long libHandle, long slotId, JNI$Pointer pMechanismList, long[] pulCount) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulCount[0];
    // Under the PKCS#11 convention a caller can first learn the count and then allocate. A list
    // that is too short gives code 336, with the needed count left in pulCount[0].
    long c_GetMechanismList = JNI.c_GetMechanismList(libHandle, slotId, pMechanismList, outValue);
    pulCount[0] = outValue[0];
    result = c_GetMechanismList;
    return result;
  }

  /**
   * The size is reported in bytes. Where it cannot be disclosed, PKCS#11 uses
   * CKR_INFORMATION_SENSITIVE (368).
   */
  public static final long c_GetObjectSize(long libHandle, long hSession, long hObject, long[] pulSize) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulSize[0];
    long c_GetObjectSize = JNI.c_GetObjectSize(libHandle, hSession, hObject, outValue);
    pulSize[0] = outValue[0];
    result = c_GetObjectSize;
    return result;
  }

  /**
   * Saves the cryptographic state of the session so that c_SetOperationState can restore it. A
   * state that cannot be saved gives CKR_STATE_UNSAVEABLE (384).
   */
  public static final long c_GetOperationState(long libHandle, long hSession, JNI$Pointer pOperationState, long[] pulOperationStateLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulOperationStateLen[0];
    long c_GetOperationState = JNI.c_GetOperationState(libHandle, hSession, pOperationState, outValue);
    pulOperationStateLen[0] = outValue[0];
    result = c_GetOperationState;
    return result;
  }

  /**
   * The state written to pInfo is one of the PKCS#11 session states, numbered as the st* constants
   * above from 0 to 4.
   */
  public static final long c_GetSessionInfo(long libHandle, long hSession, JNI$Pointer pInfo) {
    long result = 0L;
    result = JNI.c_GetSessionInfo(libHandle, hSession, pInfo);
    return result;
  }

  /**
   * The slot description and manufacturer fields in the filled structure are fixed-width and
   * blank-padded, and getPKCS11String strips that padding.
   */
  public static final long c_GetSlotInfo(long libHandle, long slotId, JNI$Pointer pInfo) {
    long result = 0L;
    result = JNI.c_GetSlotInfo(libHandle, slotId, pInfo);
    return result;
  }

  /**
   * pulCount is both input and output: on entry it holds the room in pSlotList.
   */
  public static final long c_GetSlotList(long libHandle, boolean tokenPresent, JNI$Pointer pSlotList, long[] pulCount) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulCount[0];
    // With tokenPresent true, PKCS#11 lists only slots that currently hold a token. A second call
    // with false can return more slots than the first.
    long c_GetSlotList = JNI.c_GetSlotList(libHandle, tokenPresent, pSlotList, outValue);
    pulCount[0] = outValue[0];
    result = c_GetSlotList;
    return result;
  }

  /**
   * The token label in the filled structure is a blank-padded 32-byte field. Reading it with
   * getPKCS11String and MaxLength 32 drops the trailing blanks.
   */
  public static final long c_GetTokenInfo(long libHandle, long slotId, JNI$Pointer pInfo) {
    long result = 0L;
    result = JNI.c_GetTokenInfo(libHandle, slotId, pInfo);
    return result;
  }

  /**
   * PKCS#11 requires this to succeed before the other calls, and a repeat call gives
   * CKR_CRYPTOKI_ALREADY_INITIALIZED (401). pInitArgs may carry locking and threading settings.
   */
  public static final long c_Initialize(long libHandle, JNI$CK_C_INITIALIZE_ARGS pInitArgs) {
    long result = 0L;
    result = JNI.c_Initialize(libHandle, pInitArgs);
    return result;
  }

  /**
   * Sets the normal user's PIN. In PKCS#11 this is allowed only in a read/write session where the
   * security officer is logged in, the state stRWSOFunctions (4).
   */
  public static final long c_InitPIN(long libHandle, long hSession, JNI$Pointer pPin, long ulPinLen) {
    long result = 0L;
    result = JNI.c_InitPIN(libHandle, hSession, pPin, ulPinLen);
    return result;
  }

  /**
   * Initializes the token in slotId with the security officer's PIN and a 32-byte blank-padded
   * label. PKCS#11 fails this with CKR_SESSION_EXISTS (182) while any session on that token is
   * open.
   */
  public static final long c_InitToken(long libHandle, long slotId, JNI$Pointer pPin, long ulPinLen, JNI$Pointer pLabel) {
    long result = 0L;
    result = JNI.c_InitToken(libHandle, slotId, pPin, ulPinLen, pLabel);
    return result;
  }

  /**
   * userType takes utSecurityOfficer (0) or utUser (1). A wrong PIN gives CKR_PIN_INCORRECT (160),
   * and a second login gives CKR_USER_ALREADY_LOGGED_IN (256).
   */
  public static final long c_Login(long libHandle, long hSession, long userType, JNI$Pointer pPin, long ulPinLen) {
    long result = 0L;
    result = JNI.c_Login(libHandle, hSession, userType, pPin, ulPinLen);
    return result;
  }

  /**
   * A login applies to all sessions of the application on the token, so logging out through one
   * session affects all of them.
   */
  public static final long c_Logout(long libHandle, long hSession) {
    long result = 0L;
    result = JNI.c_Logout(libHandle, hSession);
    return result;
  }

  /**
   * The new session handle comes back in phSession[0]. notify and pApplication are handed
   * unchanged to the native layer. PKCS11NotifyCallbackEvent is the shared callback instance for
   * this argument.
   */
  public static final long c_OpenSession(long libHandle, long slotId, long flags, Object pApplication, JNI$PKCS11NotifyProc notify, long[] phSession) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = phSession[0];
    // PKCS#11 requires the serial-session flag in flags; without it the call fails with
    // CKR_SESSION_PARALLEL_NOT_SUPPORTED (180). Adding the read/write flag opens an RW session.
    long c_OpenSession = JNI.c_OpenSession(libHandle, slotId, flags, pApplication, notify, outValue);
    phSession[0] = outValue[0];
    result = c_OpenSession;
    return result;
  }

  /**
   * Mixes pSeed into the token's generator. Tokens that refuse seeding report
   * CKR_RANDOM_SEED_NOT_SUPPORTED (288).
   */
  public static final long c_SeedRandom(long libHandle, long hSession, JNI$Pointer pSeed, long ulSeedLen) {
    long result = 0L;
    result = JNI.c_SeedRandom(libHandle, hSession, pSeed, ulSeedLen);
    return result;
  }

  /**
   * Changes attributes of an existing object. PKCS#11 refuses attributes that cannot change with
   * CKR_ATTRIBUTE_READ_ONLY (16).
   */
  public static final long c_SetAttributeValue(long libHandle, long hSession, long hObject, JNI$Pointer pTemplate, long ulCount) {
    long result = 0L;
    result = JNI.c_SetAttributeValue(libHandle, hSession, hObject, pTemplate, ulCount);
    return result;
  }

  /**
   * Restores a state saved by c_GetOperationState. The two key handles supply keys that the saved
   * state does not include, and bad state data gives CKR_SAVED_STATE_INVALID (352).
   */
  public static final long c_SetOperationState(long libHandle, long hSession, JNI$Pointer pOperationState, long ulOperationStateLen, long hEncryptionKey, long hAuthenticationKey) {
    long result = 0L;
    result = JNI.c_SetOperationState(libHandle, hSession, pOperationState, ulOperationStateLen, hEncryptionKey, hAuthenticationKey);
    return result;
  }

  /**
   * Changes the PIN of the user who is logged in on this session. The old and new PINs are passed
   * with their own lengths.
   */
  public static final long c_SetPIN(long libHandle, long hSession, JNI$Pointer pOldPin, long ulOldLen, JNI$Pointer pNewPin, long ulNewLen) {
    long result = 0L;
    result = JNI.c_SetPIN(libHandle, hSession, pOldPin, ulOldLen, pNewPin, ulNewLen);
    return result;
  }

  /**
   * Single-part signature after c_SignInit. A too-small pSignature gives code 336 with the needed
   * size copied back into pulSignatureLen[0].
   */
  public static final long c_Sign(long libHandle, long hSession, JNI$Pointer pData, long ulDataLen, JNI$Pointer pSignature, long[] pulSignatureLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulSignatureLen[0];
    long c_Sign = JNI.c_Sign(libHandle, hSession, pData, ulDataLen, pSignature, outValue);
    pulSignatureLen[0] = outValue[0];
    result = c_Sign;
    return result;
  }

  /**
   * This is a dual-function call: the part is fed to an active signing operation and also
   * encrypted, and the encrypted output lands in pEncryptedPart.
   */
  public static final long c_SignEncryptUpdate(long libHandle, long hSession, JNI$Pointer pPart, long ulPartLen, JNI$Pointer pEncryptedPart, long[] pulEncryptedPartLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulEncryptedPartLen[0];
    long c_SignEncryptUpdate = JNI.c_SignEncryptUpdate(libHandle, hSession, pPart, ulPartLen, pEncryptedPart, outValue);
    pulEncryptedPartLen[0] = outValue[0];
    result = c_SignEncryptUpdate;
    return result;
  }

  /**
   * Ends a multi-part signature built with c_SignUpdate and writes the signature to pSignature.
   */
  public static final long c_SignFinal(long libHandle, long hSession, JNI$Pointer pSignature, long[] pulSignatureLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulSignatureLen[0];
    long c_SignFinal = JNI.c_SignFinal(libHandle, hSession, pSignature, outValue);
    pulSignatureLen[0] = outValue[0];
    result = c_SignFinal;
    return result;
  }

  /**
   * Starts a signing operation with hKey. Keys whose attributes forbid signing fail with
   * CKR_KEY_FUNCTION_NOT_PERMITTED (104).
   */
  public static final long c_SignInit(long libHandle, long hSession, JNI$Pointer pMechanism, long hKey) {
    long result = 0L;
    result = JNI.c_SignInit(libHandle, hSession, pMechanism, hKey);
    return result;
  }

  /**
   * Signs in a form from which c_VerifyRecover can later get the data back. It needs a prior
   * c_SignRecoverInit.
   */
  public static final long c_SignRecover(long libHandle, long hSession, JNI$Pointer pData, long ulDataLen, JNI$Pointer pSignature, long[] pulSignatureLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulSignatureLen[0];
    long c_SignRecover = JNI.c_SignRecover(libHandle, hSession, pData, ulDataLen, pSignature, outValue);
    pulSignatureLen[0] = outValue[0];
    result = c_SignRecover;
    return result;
  }

  public static final long c_SignRecoverInit(long libHandle, long hSession, JNI$Pointer pMechanism, long hKey) {
    long result = 0L;
    result = JNI.c_SignRecoverInit(libHandle, hSession, pMechanism, hKey);
    return result;
  }

  /**
   * Adds one chunk to a signature started by c_SignInit. Output comes only from c_SignFinal.
   */
  public static final long c_SignUpdate(long libHandle, long hSession, JNI$Pointer pPart, long ulPartLen) {
    long result = 0L;
    result = JNI.c_SignUpdate(libHandle, hSession, pPart, ulPartLen);
    return result;
  }

  /**
   * Imports a wrapped key by decrypting it with hUnwrappingKey. Bad wrapped bytes give
   * CKR_WRAPPED_KEY_INVALID (272), and a bad unwrapping key handle gives
   * CKR_UNWRAPPING_KEY_HANDLE_INVALID (240).
   */
  public static final long c_UnwrapKey(long libHandle, long hSession, JNI$Pointer pMechanism, long hUnwrappingKey, JNI$Pointer pWrappedKey, long ulWrappedKeyLen, JNI$Pointer pTemplate, long ulAttributeCount, long[] phKey) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = phKey[0];
    long c_UnwrapKey = JNI.c_UnwrapKey(libHandle, hSession, pMechanism, hUnwrappingKey, pWrappedKey, ulWrappedKeyLen, pTemplate, ulAttributeCount, outValue);
    phKey[0] = outValue[0];
    result = c_UnwrapKey;
    return result;
  }

  /**
   * The signature length goes in by value, so nothing is copied back. A mismatch comes back as
   * CKR_SIGNATURE_INVALID (192) and a wrong length as CKR_SIGNATURE_LEN_RANGE (193).
   */
  public static final long c_Verify(long libHandle, long hSession, JNI$Pointer pData, long ulDataLen, JNI$Pointer pSignature, long ulSignatureLen) {
    long result = 0L;
    result = JNI.c_Verify(libHandle, hSession, pData, ulDataLen, pSignature, ulSignatureLen);
    return result;
  }

  /**
   * Ends a multi-part verification. Like c_Verify, the outcome is only in the result code.
   */
  public static final long c_VerifyFinal(long libHandle, long hSession, JNI$Pointer pSignature, long ulSignatureLen) {
    long result = 0L;
    result = JNI.c_VerifyFinal(libHandle, hSession, pSignature, ulSignatureLen);
    return result;
  }

  /**
   * Starts a verification with hKey. c_Verify, or c_VerifyUpdate calls followed by c_VerifyFinal,
   * must follow.
   */
  public static final long c_VerifyInit(long libHandle, long hSession, JNI$Pointer pMechanism, long hKey) {
    long result = 0L;
    result = JNI.c_VerifyInit(libHandle, hSession, pMechanism, hKey);
    return result;
  }

  /**
   * Recovers the data embedded in a signature made by c_SignRecover. pulDataLen holds the room in
   * pData on entry.
   */
  public static final long c_VerifyRecover(long libHandle, long hSession, JNI$Pointer pSignature, long ulSignatureLen, JNI$Pointer pData, long[] pulDataLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulDataLen[0];
    long c_VerifyRecover = JNI.c_VerifyRecover(libHandle, hSession, pSignature, ulSignatureLen, pData, outValue);
    pulDataLen[0] = outValue[0];
    result = c_VerifyRecover;
    return result;
  }

  public static final long c_VerifyRecoverInit(long libHandle, long hSession, JNI$Pointer pMechanism, long hKey) {
    long result = 0L;
    result = JNI.c_VerifyRecoverInit(libHandle, hSession, pMechanism, hKey);
    return result;
  }

  public static final long c_VerifyUpdate(long libHandle, long hSession, JNI$Pointer pPart, long ulPartLen) {
    long result = 0L;
    result = JNI.c_VerifyUpdate(libHandle, hSession, pPart, ulPartLen);
    return result;
  }

  /**
   * pSlot carries the slot ID out, and its value on entry is passed in as well.
   */
  public static final long c_WaitForSlotEvent(long libHandle, long flags, long[] pSlot, long pReserved) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pSlot[0];
    // With the PKCS#11 non-blocking flag set, the call returns CKR_NO_EVENT (8) when no slot
    // changed. In that case the value in pSlot[0] is not a slot that had an event.
    long c_WaitForSlotEvent = JNI.c_WaitForSlotEvent(libHandle, flags, outValue, pReserved);
    pSlot[0] = outValue[0];
    result = c_WaitForSlotEvent;
    return result;
  }

  /**
   * Encrypts the key hKey under hWrappingKey. Keys that may not leave the token give
   * CKR_KEY_NOT_WRAPPABLE (105) or CKR_KEY_UNEXTRACTABLE (106).
   */
  public static final long c_WrapKey(long libHandle, long hSession, JNI$Pointer pMechanism, long hWrappingKey, long hKey, JNI$Pointer pWrappedKey, long[] pulWrappedKeyLen) {
    long result = 0L;
    long[] outValue = new long[1];
    outValue[0] = pulWrappedKeyLen[0];
    long c_WrapKey = JNI.c_WrapKey(libHandle, hSession, pMechanism, hWrappingKey, hKey, pWrappedKey, outValue);
    pulWrappedKeyLen[0] = outValue[0];
    result = c_WrapKey;
    return result;
  }

  public static final void pkcs11CheckError(long HLib, int FunctionCode, long ResultCode) {
    // Zero is the success code, so only zero returns quietly. Every other value raises
    // EElPKCS11Error, including codes with no known name.
    if (ResultCode == (0L))
      return;
    Object[] args = new Object[2];
    Object[] args1 = args;
    // Both names are looked up before the exception is built. Example: ResultCode 160 with
    // FunctionCode 99 gives "PKCS#11 error CKR_PIN_INCORRECT in function UNKNOWN", because 99 is
    // past the last valid function code 67.
    args1[0] = getPKCS11ErrorNameByCode(ResultCode);
    args1[1] = getPKCS11FunctionNameByCode(FunctionCode);
    // The format text repeats SPKCS11FunctionErrorStr inline, so editing that constant does not
    // change this message. The result code is narrowed to int for the exception, so codes above
    // 2147483647 arrive negative. For example, 2147483649 becomes -2147483647. The name in the
    // message still comes from the full long value.
    throw new EElPKCS11Error(SBStrUtils.format("PKCS#11 error %s in function %s", args), (int)ResultCode, false);
  }

  // Each step subtracts the gap to the next CKR_* code, so the checks follow the codes in ascending order.
  public static final String getPKCS11ErrorNameByCode(long Code) {
    String result = "";
    long code = Code;
    // Negative codes skip every check and fall through to the "#" form. Example: for 48 the
    // earlier steps have removed 33 by the time cur16 is tested, leaving 15, so it maps to
    // CKR_DEVICE_ERROR.
    if (code >= 0) {
      if (code == (0L)) {
        result = "CKR_OK";
        return result;
      }
      // Each curN is what is left of the code after the earlier gaps are removed. A match means
      // the code equals the running total of gaps so far, as with 5, the total of 1, 1, 1 and 2
      // when cur4 is tested.
      long cur1 = code;
      long rem1 = code - 1L;
      if (cur1 == (1L)) {
        result = "CKR_CANCEL";
        return result;
      }
      long cur2 = rem1;
      long rem2 = rem1 - 1L;
      if (cur2 == (1L)) {
        result = "CKR_HOST_MEMORY";
        return result;
      }
      long cur3 = rem2;
      long rem3 = rem2 - 1L;
      if (cur3 == (1L)) {
        result = "CKR_SLOT_ID_INVALID";
        return result;
      }
      long cur4 = rem3;
      long rem4 = rem3 - 2L;
      if (cur4 == (2L)) {
        result = "CKR_GENERAL_ERROR";
        return result;
      }
      long cur5 = rem4;
      long rem5 = rem4 - 1L;
      if (cur5 == (1L)) {
        result = "CKR_FUNCTION_FAILED";
        return result;
      }
      long cur6 = rem5;
      long rem6 = rem5 - 1L;
      if (cur6 == (1L)) {
        result = "CKR_ARGUMENTS_BAD";
        return result;
      }
      long cur7 = rem6;
      long rem7 = rem6 - 1L;
      if (cur7 == (1L)) {
        result = "CKR_NO_EVENT";
        return result;
      }
      long cur8 = rem7;
      long rem8 = rem7 - 1L;
      if (cur8 == (1L)) {
        result = "CKR_NEED_TO_CREATE_THREADS";
        return result;
      }
      long cur9 = rem8;
      long rem9 = rem8 - 1L;
      if (cur9 == (1L)) {
        result = "CKR_CANT_LOCK";
        return result;
      }
      long cur10 = rem9;
      long rem10 = rem9 - 6L;
      if (cur10 == (6L)) {
        result = "CKR_ATTRIBUTE_READ_ONLY";
        return result;
      }
      long cur11 = rem10;
      long rem11 = rem10 - 1L;
      if (cur11 == (1L)) {
        result = "CKR_ATTRIBUTE_SENSITIVE";
        return result;
      }
      long cur12 = rem11;
      long rem12 = rem11 - 1L;
      if (cur12 == (1L)) {
        result = "CKR_ATTRIBUTE_TYPE_INVALID";
        return result;
      }
      long cur13 = rem12;
      long rem13 = rem12 - 1L;
      if (cur13 == (1L)) {
        result = "CKR_ATTRIBUTE_VALUE_INVALID";
        return result;
      }
      long cur14 = rem13;
      long rem14 = rem13 - 13L;
      if (cur14 == (13L)) {
        result = "CKR_DATA_INVALID";
        return result;
      }
      long cur15 = rem14;
      long rem15 = rem14 - 1L;
      if (cur15 == (1L)) {
        result = "CKR_DATA_LEN_RANGE";
        return result;
      }
      long cur16 = rem15;
      long rem16 = rem15 - 15L;
      if (cur16 == (15L)) {
        result = "CKR_DEVICE_ERROR";
        return result;
      }
      long cur17 = rem16;
      long rem17 = rem16 - 1L;
      if (cur17 == (1L)) {
        result = "CKR_DEVICE_MEMORY";
        return result;
      }
      long cur18 = rem17;
      long rem18 = rem17 - 1L;
      if (cur18 == (1L)) {
        result = "CKR_DEVICE_REMOVED";
        return result;
      }
      long cur19 = rem18;
      long rem19 = rem18 - 14L;
      if (cur19 == (14L)) {
        result = "CKR_ENCRYPTED_DATA_INVALID";
        return result;
      }
      long cur20 = rem19;
      long rem20 = rem19 - 1L;
      if (cur20 == (1L)) {
        result = "CKR_ENCRYPTED_DATA_LEN_RANGE";
        return result;
      }
      long cur21 = rem20;
      long rem21 = rem20 - 15L;
      if (cur21 == (15L)) {
        result = "CKR_FUNCTION_CANCELED";
        return result;
      }
      long cur22 = rem21;
      long rem22 = rem21 - 1L;
      if (cur22 == (1L)) {
        result = "CKR_FUNCTION_NOT_PARALLEL";
        return result;
      }
      long cur23 = rem22;
      long rem23 = rem22 - 3L;
      if (cur23 == (3L)) {
        result = "CKR_FUNCTION_NOT_SUPPORTED";
        return result;
      }
      long cur24 = rem23;
      long rem24 = rem23 - 12L;
      if (cur24 == (12L)) {
        result = "CKR_KEY_HANDLE_INVALID";
        return result;
      }
      // A code that lands in a gap goes negative and can no longer match, because every later gap
      // is positive. Example: for 97 the steps so far remove 96, so cur25 is 1, not 2, and rem25
      // is -1; every later check then fails, and the result is "#97".
      long cur25 = rem24;
      long rem25 = rem24 - 2L;
      if (cur25 == (2L)) {
        result = "CKR_KEY_SIZE_RANGE";
        return result;
      }
      long cur26 = rem25;
      long rem26 = rem25 - 1L;
      if (cur26 == (1L)) {
        result = "CKR_KEY_TYPE_INCONSISTENT";
        return result;
      }
      long cur27 = rem26;
      long rem27 = rem26 - 1L;
      if (cur27 == (1L)) {
        result = "CKR_KEY_NOT_NEEDED";
        return result;
      }
      long cur28 = rem27;
      long rem28 = rem27 - 1L;
      if (cur28 == (1L)) {
        result = "CKR_KEY_CHANGED";
        return result;
      }
      long cur29 = rem28;
      long rem29 = rem28 - 1L;
      if (cur29 == (1L)) {
        result = "CKR_KEY_NEEDED";
        return result;
      }
      long cur30 = rem29;
      long rem30 = rem29 - 1L;
      if (cur30 == (1L)) {
        result = "CKR_KEY_INDIGESTIBLE";
        return result;
      }
      long cur31 = rem30;
      long rem31 = rem30 - 1L;
      if (cur31 == (1L)) {
        result = "CKR_KEY_FUNCTION_NOT_PERMITTED";
        return result;
      }
      long cur32 = rem31;
      long rem32 = rem31 - 1L;
      if (cur32 == (1L)) {
        result = "CKR_KEY_NOT_WRAPPABLE";
        return result;
      }
      long cur33 = rem32;
      long rem33 = rem32 - 1L;
      if (cur33 == (1L)) {
        result = "CKR_KEY_UNEXTRACTABLE";
        return result;
      }
      long cur34 = rem33;
      long rem34 = rem33 - 6L;
      if (cur34 == (6L)) {
        result = "CKR_MECHANISM_INVALID";
        return result;
      }
      long cur35 = rem34;
      long rem35 = rem34 - 1L;
      if (cur35 == (1L)) {
        result = "CKR_MECHANISM_PARAM_INVALID";
        return result;
      }
      long cur36 = rem35;
      long rem36 = rem35 - 17L;
      if (cur36 == (17L)) {
        result = "CKR_OBJECT_HANDLE_INVALID";
        return result;
      }
      long cur37 = rem36;
      long rem37 = rem36 - 14L;
      if (cur37 == (14L)) {
        result = "CKR_OPERATION_ACTIVE";
        return result;
      }
      long cur38 = rem37;
      long rem38 = rem37 - 1L;
      if (cur38 == (1L)) {
        result = "CKR_OPERATION_NOT_INITIALIZED";
        return result;
      }
      long cur39 = rem38;
      long rem39 = rem38 - 15L;
      if (cur39 == (15L)) {
        result = "CKR_PIN_INCORRECT";
        return result;
      }
      long cur40 = rem39;
      long rem40 = rem39 - 1L;
      if (cur40 == (1L)) {
        result = "CKR_PIN_INVALID";
        return result;
      }
      long cur41 = rem40;
      long rem41 = rem40 - 1L;
      if (cur41 == (1L)) {
        result = "CKR_PIN_LEN_RANGE";
        return result;
      }
      long cur42 = rem41;
      long rem42 = rem41 - 1L;
      if (cur42 == (1L)) {
        result = "CKR_PIN_EXPIRED";
        return result;
      }
      long cur43 = rem42;
      long rem43 = rem42 - 1L;
      if (cur43 == (1L)) {
        result = "CKR_PIN_LOCKED";
        return result;
      }
      long cur44 = rem43;
      long rem44 = rem43 - 12L;
      if (cur44 == (12L)) {
        result = "CKR_SESSION_CLOSED";
        return result;
      }
      long cur45 = rem44;
      long rem45 = rem44 - 1L;
      if (cur45 == (1L)) {
        result = "CKR_SESSION_COUNT";
        return result;
      }
      long cur46 = rem45;
      long rem46 = rem45 - 2L;
      if (cur46 == (2L)) {
        result = "CKR_SESSION_HANDLE_INVALID";
        return result;
      }
      long cur47 = rem46;
      long rem47 = rem46 - 1L;
      if (cur47 == (1L)) {
        result = "CKR_SESSION_PARALLEL_NOT_SUPPORTED";
        return result;
      }
      long cur48 = rem47;
      long rem48 = rem47 - 1L;
      if (cur48 == (1L)) {
        result = "CKR_SESSION_READ_ONLY";
        return result;
      }
      long cur49 = rem48;
      long rem49 = rem48 - 1L;
      if (cur49 == (1L)) {
        result = "CKR_SESSION_EXISTS";
        return result;
      }
      long cur50 = rem49;
      long rem50 = rem49 - 1L;
      if (cur50 == (1L)) {
        result = "CKR_SESSION_READ_ONLY_EXISTS";
        return result;
      }
      long cur51 = rem50;
      long rem51 = rem50 - 1L;
      if (cur51 == (1L)) {
        result = "CKR_SESSION_READ_WRITE_SO_EXISTS";
        return result;
      }
      long cur52 = rem51;
      long rem52 = rem51 - 8L;
      if (cur52 == (8L)) {
        result = "CKR_SIGNATURE_INVALID";
        return result;
      }
      long cur53 = rem52;
      long rem53 = rem52 - 1L;
      if (cur53 == (1L)) {
        result = "CKR_SIGNATURE_LEN_RANGE";
        return result;
      }
      long cur54 = rem53;
      long rem54 = rem53 - 15L;
      if (cur54 == (15L)) {
        result = "CKR_TEMPLATE_INCOMPLETE";
        return result;
      }
      long cur55 = rem54;
      long rem55 = rem54 - 1L;
      if (cur55 == (1L)) {
        result = "CKR_TEMPLATE_INCONSISTENT";
        return result;
      }
      long cur56 = rem55;
      long rem56 = rem55 - 15L;
      if (cur56 == (15L)) {
        result = "CKR_TOKEN_NOT_PRESENT";
        return result;
      }
      long cur57 = rem56;
      long rem57 = rem56 - 1L;
      if (cur57 == (1L)) {
        result = "CKR_TOKEN_NOT_RECOGNIZED";
        return result;
      }
      long cur58 = rem57;
      long rem58 = rem57 - 1L;
      if (cur58 == (1L)) {
        result = "CKR_TOKEN_WRITE_PROTECTED";
        return result;
      }
      long cur59 = rem58;
      long rem59 = rem58 - 14L;
      if (cur59 == (14L)) {
        result = "CKR_UNWRAPPING_KEY_HANDLE_INVALID";
        return result;
      }
      long cur60 = rem59;
      long rem60 = rem59 - 1L;
      if (cur60 == (1L)) {
        result = "CKR_UNWRAPPING_KEY_SIZE_RANGE";
        return result;
      }
      long cur61 = rem60;
      long rem61 = rem60 - 1L;
      if (cur61 == (1L)) {
        result = "CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT";
        return result;
      }
      long cur62 = rem61;
      long rem62 = rem61 - 14L;
      if (cur62 == (14L)) {
        result = "CKR_USER_ALREADY_LOGGED_IN";
        return result;
      }
      long cur63 = rem62;
      long rem63 = rem62 - 1L;
      if (cur63 == (1L)) {
        result = "CKR_USER_NOT_LOGGED_IN";
        return result;
      }
      long cur64 = rem63;
      long rem64 = rem63 - 1L;
      if (cur64 == (1L)) {
        result = "CKR_USER_PIN_NOT_INITIALIZED";
        return result;
      }
      long cur65 = rem64;
      long rem65 = rem64 - 1L;
      if (cur65 == (1L)) {
        result = "CKR_USER_TYPE_INVALID";
        return result;
      }
      long cur66 = rem65;
      long rem66 = rem65 - 1L;
      if (cur66 == (1L)) {
        result = "CKR_USER_ANOTHER_ALREADY_LOGGED_IN";
        return result;
      }
      long cur67 = rem66;
      long rem67 = rem66 - 1L;
      if (cur67 == (1L)) {
        result = "CKR_USER_TOO_MANY_TYPES";
        return result;
      }
      long cur68 = rem67;
      long rem68 = rem67 - 11L;
      if (cur68 == (11L)) {
        result = "CKR_WRAPPED_KEY_INVALID";
        return result;
      }
      long cur69 = rem68;
      long rem69 = rem68 - 2L;
      if (cur69 == (2L)) {
        result = "CKR_WRAPPED_KEY_LEN_RANGE";
        return result;
      }
      long cur70 = rem69;
      long rem70 = rem69 - 1L;
      if (cur70 == (1L)) {
        result = "CKR_WRAPPING_KEY_HANDLE_INVALID";
        return result;
      }
      long cur71 = rem70;
      long rem71 = rem70 - 1L;
      if (cur71 == (1L)) {
        result = "CKR_WRAPPING_KEY_SIZE_RANGE";
        return result;
      }
      long cur72 = rem71;
      long rem72 = rem71 - 1L;
      if (cur72 == (1L)) {
        result = "CKR_WRAPPING_KEY_TYPE_INCONSISTENT";
        return result;
      }
      long cur73 = rem72;
      long rem73 = rem72 - 11L;
      if (cur73 == (11L)) {
        result = "CKR_RANDOM_SEED_NOT_SUPPORTED";
        return result;
      }
      long cur74 = rem73;
      long rem74 = rem73 - 1L;
      if (cur74 == (1L)) {
        result = "CKR_RANDOM_NO_RNG";
        return result;
      }
      long cur75 = rem74;
      // The gap of 47 goes from 289 (CKR_RANDOM_NO_RNG) to 336. The four steps of 16 after it
      // reach 352, 368, 384 and 400.
      long rem75 = rem74 - 47L;
      if (cur75 == (47L)) {
        result = "CKR_BUFFER_TOO_SMALL";
        return result;
      }
      long cur76 = rem75;
      long rem76 = rem75 - 16L;
      if (cur76 == (16L)) {
        result = "CKR_SAVED_STATE_INVALID";
        return result;
      }
      long cur77 = rem76;
      long rem77 = rem76 - 16L;
      if (cur77 == (16L)) {
        result = "CKR_INFORMATION_SENSITIVE";
        return result;
      }
      long cur78 = rem77;
      long rem78 = rem77 - 16L;
      if (cur78 == (16L)) {
        result = "CKR_STATE_UNSAVEABLE";
        return result;
      }
      long cur79 = rem78;
      long rem79 = rem78 - 16L;
      if (cur79 == (16L)) {
        result = "CKR_CRYPTOKI_NOT_INITIALIZED";
        return result;
      }
      long cur80 = rem79;
      long rem80 = rem79 - 1L;
      if (cur80 == (1L)) {
        result = "CKR_CRYPTOKI_ALREADY_INITIALIZED";
        return result;
      }
      long cur81 = rem80;
      long rem81 = rem80 - 15L;
      if (cur81 == (15L)) {
        result = "CKR_MUTEX_BAD";
        return result;
      }
      long cur82 = rem81;
      long rem82 = rem81 - 1L;
      if (cur82 == (1L)) {
        result = "CKR_MUTEX_NOT_LOCKED";
        return result;
      }
      long cur83 = rem82;
      // This gap of 2147483232 carries the remainder from 417 (CKR_MUTEX_NOT_LOCKED) up to
      // 2147483649. That is the only code above the standard range that gets a name here.
      long rem83 = rem82 - 2147483232L;
      if (cur83 == (2147483232L)) {
        result = "CKR_SBPKCS11PROXY_UNHANDLED_EXCEPTION";
        return result;
      }
    }
    // Any code without a name, including gaps in the sequence such as 4, yields "#" followed by
    // the decimal code.
    String[] holder = new String[1];
    system.fpc_initialize_array_unicodestring(holder, 0);
    String[] holder1 = holder;
    holder1[0] = result;
    system.fpc_unicodestr_concat(holder1, "#", SBStrUtils.intToStr(Code));
    result = holder1[0];
    return result;
  }

  /**
   * Appends one attribute to the template held in Attributes[0], growing the array by exactly one
   * element per call. A null template is treated as empty. Attributes keep the order in which they
   * were added. Building a template of n attributes this way reallocates it n times.
   */
  public static final void pkcs11AddAttribute(TPKCS11Attribute[][] Attributes, long _type, JNI$Pointer pValue, long ulValueLen, int Alignment, int PointerSize, int LongIntSize) {
    int OldLen = 0;
    // Attributes must be a non-null holder with at least one element. Only element 0 is read and
    // replaced.
    TPKCS11Attribute[] attributes = Attributes[0];
    OldLen = attributes != null ? attributes.length : 0;
    // For an empty template, OldLen is 0, the new array has length 1 and the attribute lands at
    // index 0. A third call finds OldLen 2 and fills index 2.
    Attributes[0] = (TPKCS11Attribute[])system.fpc_setlength_dynarr_generic(Attributes[0], new TPKCS11Attribute[OldLen + 1], false, true);
    // Alignment, PointerSize and LongIntSize go to every attribute, so its layout can match the
    // structure sizes the loaded module expects.
    TPKCS11Attribute attribute = new TPKCS11Attribute(Alignment, PointerSize, LongIntSize);
    Attributes[0][OldLen] = attribute;
    // The type, value pointer and length are set on the new element only after it is placed, so
    // earlier elements keep their values.
    Attributes[0][OldLen]._type = _type;
    Attributes[0][OldLen].pValue = pValue;
    Attributes[0][OldLen].ulValueLen = ulValueLen;
  }

  /**
   * Reads error details encoded as one ASN.1 element, which is parsed as a relative distinguished
   * name. The method name, error text and error class are looked up by the three
   * SB_OID_PKCS11_LASTERROR* identifiers. Returns true only when the buffer holds exactly one
   * top-level element and that element is a constructed SEQUENCE (tag 48).
   */
  public static final boolean decodeErrorInfo(byte[] Buffer, int StartIndex, int Size, String[] MethodName, String[] ErrorStr, String[] ErrorClassName) {
    boolean result = false;
    TElASN1ConstrainedTag Tag = null;
    TElRelativeDistinguishedName Rdn = null;
    // Outputs are cleared first, so a false result never leaves values from an earlier call in the
    // caller's holders.
    MethodName[0] = "";
    ErrorStr[0] = "";
    ErrorClassName[0] = "";
    result = false;
    Tag = TElASN1ConstrainedTag.createInstance();
    try {
      // The && order matters: getField(0) runs only after loading succeeded and exactly one
      // element was found. A buffer holding two elements, or one element that is not a SEQUENCE,
      // returns false with empty outputs.
      if (Tag.loadFromBuffer(Buffer, StartIndex, Size) && Tag.getCount() == 1 && Tag.getField(0).checkType( (byte)48, true)) {
        Rdn = new TElRelativeDistinguishedName();
        try {
          // The cast relies on the check above, which accepted only a constructed element with tag
          // 48.
          Rdn.loadFromTag((TElASN1ConstrainedTag)Tag.getField(0), false);
          // Each identifier is looked up on its own, so the method name, text and class are
          // independent of one another.
          MethodName[0] = SBStrUtils.utf8ToStr(Rdn.getFirstValueByOID(TByteArrayConst.assign(SB_OID_PKCS11_LASTERRORMTD)));
          ErrorStr[0] = SBStrUtils.utf8ToStr(Rdn.getFirstValueByOID(TByteArrayConst.assign(SB_OID_PKCS11_LASTERRORSTR)));
          ErrorClassName[0] = SBStrUtils.utf8ToStr(Rdn.getFirstValueByOID(TByteArrayConst.assign(SB_OID_PKCS11_LASTERRORCLASS)));
          // Set only after all three lookups succeed. If a lookup throws, the exception propagates
          // after both finally blocks have freed their objects.
          result = true;
        } finally {
          // Frees Rdn on every path out of the inner block, including exceptions from loadFromTag.
          Object[] box = new Object[1];
          box[0] = Rdn;
          // freeAndNil takes a one-element box so that it can replace the reference. Reading the
          // box back updates the local variable to match.
          SBUtils.freeAndNil(box);
          Rdn = (TElRelativeDistinguishedName)box[0];
        }
      }
    } finally {
      // Frees Tag on every path, whether parsing succeeded, failed or threw.
      Object[] box = new Object[1];
      box[0] = Tag;
      SBUtils.freeAndNil(box);
      Tag = (TElASN1ConstrainedTag)box[0];
    }
    return result;
  }

  /**
   * Returns the shared ModuleList object itself, so changes made through it are seen by every
   * user.
   */
  public static final TElPKCS11ModuleList getPKCS11ModuleList() {
    TElPKCS11ModuleList result = null;
    result = ModuleList;
    return result;
  }

  static final long getNextInternalSessionHandle() {
    long result = 0L;
    result = 1L;
    return result;
  }

  /**
   * Valid codes are 0 to 67 inclusive, which requires SBPKCS11Common.PKCS11_FuncNames to hold at
   * least 68 entries. Any other value, including a negative one, gives "UNKNOWN".
   */
  static final String getPKCS11FunctionNameByCode(int Code) {
    String result = "";
    int i = Code;
    // Codes are checked against the fixed bound 67 rather than against the array length, so the
    // array must have at least 68 names. For example, 68 and -1 both give "UNKNOWN".
    if (i >= 0 && i <= 67)
      result = SBPKCS11Common.PKCS11_FuncNames[Code];
    else
      result = "UNKNOWN";
    return result;
  }

  /**
   * Releases the shared module list at teardown. Any Throwable is swallowed so that teardown
   * always runs to the end.
   */
  private static final void finalizeUnit() {
    try {
      // The same box pattern as in decodeErrorInfo. ModuleList takes whatever freeAndNil leaves in
      // the box.
      Object[] box = new Object[1];
      box[0] = ModuleList;
      SBUtils.freeAndNil(box);
      ModuleList = (TElPKCS11ModuleList)box[0];
    } catch (Throwable e) {}
  }

  /**
   * Every field and method shown here is static, so an instance carries no state of its own.
   */
  public SBPKCS11Base() {
  }
}
