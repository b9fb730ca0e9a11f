/*
 * Gathers the cloud storage layer's shared constants and lazily created singletons: public numeric
 * error codes, package-visible message texts (some with format placeholders), byte-array OID
 * values filled in when the class loads, and three small byte codes. Each of the three static
 * factory accessors creates its factory on the first call, registers it through
 * SBUtils.registerGlobalObject, and returns that same instance on every later call. The static
 * initializer runs once, after the field initializers, so each OID field object already exists
 * when the block fills it. A static long tick counter is changed in this class only by
 * tickCounter.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

import org.freepascal.rtl.AnsistringClass;

/**
 * Declared final and holds only static members, which callers reach through the class name.
 */
public final class SBDataStorage {
  /**
   * These are compile-time constants, so classes that use them get the literal value copied in at
   * compile time; changing one here means rebuilding those classes as well.
   */
  public static final String SB_DEFSECHANDLER_MD_NAME = "eldosdefsecinfo";
  public static final String SB_CONTENTLENGTH_MD_NAME = "eldoscontentlength";
  /**
   * The cloud code space: SB_CLOUD_ERROR_BASE equals ERROR_FACILITY_CLOUD plus
   * ERROR_CLOUD_ERROR_FLAG, 126976 + 2048 = 129024.
   */
  public static final int ERROR_FACILITY_CLOUD = 126976;
  public static final short ERROR_CLOUD_ERROR_FLAG = 2048;
  /**
   * Every specific code below is this base plus an offset from 1 to 62, and each offset is used
   * exactly once. The declarations are not in numeric order, for example UNSUPPORTED_MD_LOCATION
   * (129063) sits between 129026 and 129027. The highest taken value is 129086 (BAD_STREAM), so a
   * new code must not reuse any value from 129025 to 129086.
   */
  public static final int SB_CLOUD_ERROR_BASE = 129024;
  public static final int SB_CLOUD_ERROR_INTERNAL_ERROR = 129025;
  public static final int SB_CLOUD_ERROR_UNSUPPORTED_OPERATION = 129026;
  public static final int SB_CLOUD_ERROR_UNSUPPORTED_MD_LOCATION = 129063;
  public static final int SB_CLOUD_ERROR_UNSUPPORTED_SIG_METHOD = 129064;
  public static final int SB_CLOUD_ERROR_WRONG_METADATA_MODE = 129027;
  public static final int SB_CLOUD_ERROR_CRC_CHECK_IN_PT_ONLY = 129028;
  public static final int SB_CLOUD_ERROR_HTTP_REQUEST_FAILED = 129029;
  public static final int SB_CLOUD_ERROR_BAD_PARAMETERS = 129030;
  public static final int SB_CLOUD_ERROR_LISTING_COMPLETED = 129031;
  public static final int SB_CLOUD_ERROR_OBJECT_EXISTS = 129032;
  public static final int SB_CLOUD_ERROR_NOT_IMPLEMENTED = 129033;
  public static final int SB_CLOUD_ERROR_NO_BUCKET = 129034;
  public static final int SB_CLOUD_ERROR_UNEXPECTED_MESSAGE = 129035;
  public static final int SB_CLOUD_ERROR_VERSIONING_DISABLED = 129036;
  public static final int SB_CLOUD_ERROR_BAD_NOTIFY_CONFIG = 129037;
  public static final int SB_CLOUD_ERROR_OPERATION_FAILED = 129038;
  public static final int SB_CLOUD_ERROR_NO_HTTP_CLIENT = 129039;
  public static final int SB_CLOUD_ERROR_INVALID_OBJECT_NAME = 129040;
  public static final int SB_CLOUD_ERROR_INVALID_JSON_RESPONSE = 129060;
  public static final int SB_CLOUD_ERROR_INVALID_ACCOUNT_INFO = 129065;
  public static final int SB_CLOUD_ERROR_INVALID_OBJECT_KIND = 129067;
  public static final int SB_CLOUD_ERROR_INVALID_OPERATION = 129041;
  public static final int SB_CLOUD_ERROR_INVALID_RESPONSE = 129069;
  public static final int SB_CLOUD_ERROR_INVALID_OBJECT_ID = 129078;
  public static final int SB_CLOUD_ERROR_INVALID_AUTH_CODE = 129058;
  public static final int SB_CLOUD_ERROR_INTERRUPTED_BY_USER = 129042;
  public static final int SB_CLOUD_ERROR_STORAGE_NOT_FOUND = 129043;
  public static final int SB_CLOUD_ERROR_STREAM_NOT_READABLE = 129044;
  public static final int SB_CLOUD_ERROR_STREAM_NOT_WRITEABLE = 129045;
  public static final int SB_CLOUD_ERROR_EDIT_MEDIA_URL_NOT_FOUND = 129046;
  public static final int SB_CLOUD_ERROR_UNSUPPORTED_FEATURE = 129047;
  public static final int SB_CLOUD_ERROR_CANT_MODIFY_METADATA = 129048;
  public static final int SB_CLOUD_ERROR_CANT_COPY_FOLDERS = 129049;
  public static final int SB_CLOUD_ERROR_EDIT_URL_NOT_FOUND = 129050;
  public static final int SB_CLOUD_ERROR_OBJECT_NOT_FOUND = 129051;
  public static final int SB_CLOUD_ERROR_AUTH_FAILED = 129052;
  public static final int SB_CLOUD_ERROR_OBJECT_NOT_FOLDER = 129053;
  public static final int SB_CLOUD_ERROR_OBJECT_URL_NOT_AVAIL = 129054;
  public static final int SB_CLOUD_ERROR_FILE_INACCESSIBLE = 129055;
  public static final int SB_CLOUD_ERROR_AUTH_NOT_STARTED = 129056;
  public static final int SB_CLOUD_ERROR_UPLOAD_NOT_STARTED = 129057;
  public static final int SB_CLOUD_ERROR_UPLOAD_NOT_COMPLETED = 129075;
  public static final int SB_CLOUD_ERROR_CANT_PRESERVE_METADATA = 129059;
  public static final int SB_CLOUD_ERROR_FAILED_GET_COPY_REF = 129061;
  public static final int SB_CLOUD_ERROR_CANT_CONSTRUCT_MDPATH = 129062;
  public static final int SB_CLOUD_ERROR_BAD_JSON_OBJ = 129066;
  public static final int SB_CLOUD_ERROR_PROPERTY_NOT_FOUND = 129068;
  public static final int SB_CLOUD_ERROR_RESUME_UPLOAD_FAILED = 129070;
  public static final int SB_CLOUD_ERROR_RESUME_INVALID_RANGE = 129071;
  public static final int SB_CLOUD_ERROR_SERVER_REPORTED_ERROR = 129072;
  public static final int SB_CLOUD_ERROR_NO_RESUME_ID = 129073;
  public static final int SB_CLOUD_ERROR_WRONG_OBJECT_TYPE = 129074;
  public static final int SB_CLOUD_ERROR_COMMENTS_NOT_ENABLED = 129076;
  public static final int SB_CLOUD_ERROR_TAGS_NOT_ENABLED = 129077;
  public static final int SB_CLOUD_ERROR_NO_AUTH_EVENT_HANDLER = 129079;
  public static final int SB_CLOUD_ERROR_COPY_FAILED = 129080;
  public static final int SB_CLOUD_ERROR_COPY_TIMEOUT = 129081;
  public static final int SB_CLOUD_ERROR_ACCESS_DENIED = 129082;
  public static final int SB_CLOUD_ERROR_CONTENT_NOT_READY = 129083;
  public static final int SB_CLOUD_ERROR_FAILED_BITS_SESSION = 129084;
  public static final int SB_CLOUD_ERROR_ACCESS_TOKEN_EXPIRED = 129085;
  public static final int SB_CLOUD_ERROR_BAD_STREAM = 129086;
  /**
   * The message texts are package-private, so only classes in ObnoRix.Cloud can use them; as
   * String constants they are inlined into those classes.
   */
  static final String SBadSecurityInfo = "Bad security info";
  static final String SBadContentType = "Bad content type";
  static final String SBadKeyInfo = "Bad key info record";
  static final String SBadEnvelopedData = "Bad enveloped data";
  static final String SBadAuthInfo = "Bad data authentication info";
  static final String SInternalError = "Internal error";
  static final String SUnsupportedOperation = "Unsupported operation";
  static final String SNoEncryptionCertificatesFound = "No encryption certificates found";
  static final String SNoEncryptionKeyMaterialFound = "No encryption key material found";
  static final String SBadKeyMaterial = "Bad key material";
  static final String SFailedToCreateSecurityHandler = "Failed to create security handler of the needed type";
  static final String SFailedToExtractKeyMaterial = "Failed to extract key material";
  static final String SObjectIsStoredInUnencryptedForm = "Object is stored in unencrypted form";
  static final String SEncryptionKeyNotAvailable = "Encryption key is not available";
  static final String SObjectDoesNotExist = "Object does not exist";
  static final String SBadBlockSize = "Bad block size";
  static final String SOffsetShouldBeAMultipleOfBlockSize = "Offset should be a multiple of block size";
  static final String SSizeShouldBeAMultipleOfBlockSize = "Size should be a multiple of block size";
  static final String SDataAuthenticationFailed = "Data authentication failed";
  static final String SCannotCopyUnprotectedObjectToProtected = "Cannot copy unprotected object to protected";
  static final String SCannotCopyProtectedObjectToUnprotected = "Cannot copy protected object to unprotected";
  static final String SUnsupportedSecurityHandlerType = "Unsupported security handler type";
  static final String SRandomAccessNotSupported = "Random access to encoded objects is not supported";
  static final String SExtAuthNotSupportedByHandler = "Extended authentication information is not supported by the selected encoding handler";
  static final String SKeyEncryptionAlgorithmNotSet = "Key encryption algorithm is not set";
  static final String SUnsupportedHMACAlgorithm = "Unsupported HMAC algorithm";
  static final String SBadUserDataChecksum = "Bad user data checksum";
  static final String SUnsupportedDataEncryptionAlgorithm = "Unsupported data encryption algorithm";
  static final String SUnsupportedKeyEncryptionAlgorithm = "Unsupported key encryption algorithm";
  static final String SUnsupportedAuthInfoType = "Unsupported auth info type";
  static final String SPerBlockAccessUnsupported = "Per block access is not supported in this mode";
  static final String SOperationUnsupportedInExtMDMode = "Operation is unsupported in external metadata mode";
  static final String SNoSigningCertificate = "No signing-capable certificate found";
  static final String SMetadataDigestMismatch = "Metadata digest mismatch";
  static final String SIncompatibleDestinationSecurityHandler = "Incompatible destination security handler or its configuration";
  static final String SStreamObjectIsBad = "Stream object is bad";
  /**
   * These four texts carry one %s placeholder each, and the four below carry one %d each. Whatever
   * formats them must supply exactly one argument of the matching kind, or the placeholder is left
   * in the text.
   */
  static final String SHandlerAlreadyRegisteredStr = "The handler (%s) already registered";
  static final String SHandlerNotFoundStr = "The handler (%s) not found";
  static final String SEncodingHandlerAlreadyRegisteredStr = "The encoding handler (%s) already registered";
  static final String SEncodingHandlerNotFoundStr = "The encoding handler (%s) not found";
  static final String SBadSecurityInfoInt = "Bad security info, error %d";
  static final String SDecryptionErrorInt = "Decryption error (%d)";
  static final String SEncryptionErrorInt = "Encryption error (%d)";
  static final String SSignatureValidationFailed = "Signature validation failed (%d)";
  /**
   * Starts at zero and grows by one on each tickCounter call; as a long it has room for about
   * 9.2e18 increments before it wraps.
   */
  static long G_TickCounter = ((long)0);
  static int tickCounterMax = 24;
  /**
   * Each OID field object is created here with the no-argument constructor and only gets its value
   * in the static block below. These fields are static and not final, so any class in the package
   * can replace them.
   */
  static TByteArrayConst SB_OID_ELDOS_AUTHINFO = new TByteArrayConst();
  static TByteArrayConst SB_OID_ELDOS_AUTHINFO_NONE = new TByteArrayConst();
  static TByteArrayConst SB_OID_ELDOS_AUTHINFO_BASIC = new TByteArrayConst();
  static TByteArrayConst SB_OID_ELDOS_AUTHINFO_EXTENDED = new TByteArrayConst();
  static TByteArrayConst SB_OID_ELDOS_SECINFO = new TByteArrayConst();
  static TByteArrayConst SB_OID_ELDOS_SECINFO_DEFAULT = new TByteArrayConst();
  /**
   * Three distinct codes, 1, 2 and 3. They are not final, so any class in the package can
   * overwrite them.
   */
  static byte SB_DIGEST_LOCATION_LOCAL = ((byte)(1));
  static byte SB_DIGEST_LOCATION_APPENDED_TO_DATA = ((byte)(2));
  static byte SB_DIGEST_LOCATION_EMBEDDED_TO_DATA = ((byte)(3));
  static TByteArrayConst SB_OID_ELDOS_ENCINFO = new TByteArrayConst();
  static TByteArrayConst SB_OID_ELDOS_DATAINFO = new TByteArrayConst();
  static TByteArrayConst SB_OID_ELDOS_TRAILER = new TByteArrayConst();
  static TByteArrayConst SB_OID_ELDOS_TRAILER_PROPERTY = new TByteArrayConst();
  static TByteArrayConst SB_OID_ELDOS_TRAILER_PROPERTY_DATA_HASH = new TByteArrayConst();
  static TByteArrayConst SB_OID_ELDOS_TRAILER_PROPERTY_METADATA_HASH = new TByteArrayConst();
  /**
   * Singleton slots that stay null until the matching accessor first runs; in this class only that
   * accessor writes its slot.
   */
  static TElDSKeyProtectionHandlersFactory G_KeyProtectionHandlersFactory = null;
  static TElDataStorageSecurityHandlersFactory G_DataStorageSecurityHandlersFactory = null;
  static TElDataStorageEncodingHandlersFactory G_DataStorageEncodingHandlersFactory = null;
  
  // Function dataStorageSecurityHandlersFactory(): TElDataStorageSecurityHandlersFactory;
  public static final TElDataStorageSecurityHandlersFactory dataStorageSecurityHandlersFactory(
  )
  {
    TElDataStorageSecurityHandlersFactory result = null;
    // Only the first call builds and registers the factory; later calls go straight to returning
    // the stored instance, so all callers share one object.
    if (SBDataStorage.G_DataStorageSecurityHandlersFactory == null)
    {
      SBDataStorage.G_DataStorageSecurityHandlersFactory = new TElDataStorageSecurityHandlersFactory();
      // Registration happens right after creation and before the instance is returned, so the
      // object is registered before any caller receives it.
      SBUtils.registerGlobalObject(SBDataStorage.G_DataStorageSecurityHandlersFactory );
    }
    // The value is read back from the static field rather than taken from the new object, so the
    // first call and later calls end on the same path.
    result = SBDataStorage.G_DataStorageSecurityHandlersFactory;
    return result;
  }
  
  // Function dataStorageEncodingHandlersFactory(): TElDataStorageEncodingHandlersFactory;
  public static final TElDataStorageEncodingHandlersFactory dataStorageEncodingHandlersFactory(
  )
  {
    TElDataStorageEncodingHandlersFactory result = null;
    // Uses the same lazy pattern as the security handlers accessor but has its own slot, so
    // creating one factory never creates the other.
    if (SBDataStorage.G_DataStorageEncodingHandlersFactory == null)
    {
      SBDataStorage.G_DataStorageEncodingHandlersFactory = new TElDataStorageEncodingHandlersFactory();
      SBUtils.registerGlobalObject(SBDataStorage.G_DataStorageEncodingHandlersFactory);
    }
    result = SBDataStorage.G_DataStorageEncodingHandlersFactory;
    return result;
  }
  
  // Procedure tickCounter;
  static final void tickCounter(
  )
  {
    // Adds one per call; this method checks no upper bound.
    SBDataStorage.G_TickCounter += 1;
  }
  
  // Function keyProtectionHandlersFactory(): TElDSKeyProtectionHandlersFactory;
  static final TElDSKeyProtectionHandlersFactory keyProtectionHandlersFactory(
  )
  {
    TElDSKeyProtectionHandlersFactory result = null;
    // Unlike the two public accessors this one is package-private, so only ObnoRix.Cloud code can
    // reach the key protection factory; otherwise it follows the same create, register and return
    // sequence.
    if (SBDataStorage.G_KeyProtectionHandlersFactory == null)
    {
      SBDataStorage.G_KeyProtectionHandlersFactory = new TElDSKeyProtectionHandlersFactory();
      SBUtils.registerGlobalObject(SBDataStorage.G_KeyProtectionHandlersFactory );
    }
    result = SBDataStorage.G_KeyProtectionHandlersFactory;
    return result;
  }
  
  private static final void finalizeImplicit(
  )
  {
  }

  static {
    // Static initializers run in textual order, so this block runs after the field declarations
    // above and each field object passed to fpcDeepCopy already exists. Each line turns a source
    // value through assign and hands that result, together with the field object, to fpcDeepCopy.
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_ELDOS_AUTHINFO);
    // The maker's identifiers are not known. The auth info kinds and the trailer's two hash records
    // are told apart by these, so they are minted under a UUID arc (2.25, ITU-T X.667) of this
    // library's own. The others name one thing each and stay empty.
    TByteArrayConst.assign(SBStrUtils.strToOID("2.25.333932544420637765661225526015711052565.1.1")).fpcDeepCopy(SB_OID_ELDOS_AUTHINFO_NONE);
    // Sibling values share a long prefix and differ only in their last two arcs (1.1, 1.2 and 1.3
    // here; 2.1 and 2.2 below). Any comparison between them must therefore look at the whole
    // value, not a prefix.
    TByteArrayConst.assign(SBStrUtils.strToOID("2.25.333932544420637765661225526015711052565.1.2")).fpcDeepCopy(SB_OID_ELDOS_AUTHINFO_BASIC);
    TByteArrayConst.assign(SBStrUtils.strToOID("2.25.333932544420637765661225526015711052565.1.3")).fpcDeepCopy(SB_OID_ELDOS_AUTHINFO_EXTENDED);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_ELDOS_SECINFO);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_ELDOS_SECINFO_DEFAULT);
    // These assignments repeat the values given at declaration, so after loading the three codes
    // are still 1, 2 and 3.
    SB_DIGEST_LOCATION_LOCAL = (1);
    SB_DIGEST_LOCATION_APPENDED_TO_DATA = (2);
    SB_DIGEST_LOCATION_EMBEDDED_TO_DATA = (3);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_ELDOS_ENCINFO);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_ELDOS_DATAINFO);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_ELDOS_TRAILER);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short)(0)))).fpcDeepCopy(SB_OID_ELDOS_TRAILER_PROPERTY);
    // strToOID parses the dotted text, and its result then goes through assign and fpcDeepCopy
    // like every other line here.
    TByteArrayConst.assign(SBStrUtils.strToOID("2.25.333932544420637765661225526015711052565.2.1")).fpcDeepCopy(SB_OID_ELDOS_TRAILER_PROPERTY_DATA_HASH);
    TByteArrayConst.assign(SBStrUtils.strToOID("2.25.333932544420637765661225526015711052565.2.2")).fpcDeepCopy(SB_OID_ELDOS_TRAILER_PROPERTY_METADATA_HASH);
  }
}
