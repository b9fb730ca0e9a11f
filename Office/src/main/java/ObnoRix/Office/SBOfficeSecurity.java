package ObnoRix.Office;

import ObnoRix.Base.SBDCPKIConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCBaseMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.XMLSecurity.SBXMLSec;

import org.freepascal.rtl.system;

public final class SBOfficeSecurity {
    /// <summary>
    /// Represents the name of the "Microsoft Base Cryptographic Provider v1.0" provider.
    /// </summary>
    public static final String MS_BASE_PROV = "Microsoft Base Cryptographic Provider v1.0";
    
    /// <summary>
    /// Represents the name of the "Microsoft Strong Cryptographic Provider" provider.
    /// </summary>
    public static final String MS_STRONG_PROV = "Microsoft Strong Cryptographic Provider";
    
    /// <summary>
    /// Represents the name of the "Microsoft Enhanced Cryptographic Provider v1.0" provider.
    /// </summary>
    public static final String MS_ENH_PROV = "Microsoft Enhanced Cryptographic Provider v1.0";
    
    /// <summary>
    /// Represents the name of the "Microsoft Enhanced RSA and AES Cryptographic Provider" provider.
    /// </summary>
    public static final String MS_ENH_RSA_AES_PROV = "Microsoft Enhanced RSA and AES Cryptographic Provider";
    
    /// <summary>
    /// Represents the name of the Windows XP version of the "Microsoft Enhanced RSA and AES Cryptographic Provider" provider.
    /// </summary>
    public static final String MS_ENH_RSA_AES_PROV_XP = "Microsoft Enhanced RSA and AES Cryptographic Provider (Prototype)";
    
    /// <summary>
    /// Represents the 128-bit AES Microsoft algorithm ID
    /// </summary>
    public static final short MS_ALGORITHM_AES128 = (short)0x660E;
    
    /// <summary>
    /// Represents the 192-bit AES Microsoft algorithm ID
    /// </summary>
    public static final short MS_ALGORITHM_AES192 = (short)0x660F;
    
    /// <summary>
    /// Represents the 256-bit AES Microsoft algorithm ID
    /// </summary>
    public static final short MS_ALGORITHM_AES256 = (short)0x6610;
    
    /// <summary>
    /// Represents the RC4 Microsoft algorithm ID
    /// </summary>
    public static final short MS_ALGORITHM_RC4 = (short)0x6801;
    
    public static final short MS_ALGORITHM_DGST_MD5 = (short)0x8003;
    
    public static final short MS_ALGORITHM_DGST_SHA1 = (short)0x8004;
    
    /// <summary>
    /// Represents the provider type 1 (MS RC4 and RC2)
    /// </summary>
    public static final byte MS_PROVIDER_TYPE_1 = (byte)0x01;
    
    public static final byte MS_PROVIDER_TYPE_AES = (byte)0x18;
    
    static final short AGILE_ENCRYPTION_BLOCK_SIZE = (short)0x1000;
    
    static byte[] AGILE_ENCRYPTED_VERIFIER_HASH_INPUT_BLOCK_KEY = new byte[8];
    
    static byte[] AGILE_ENCRYPTED_VERIFIER_HASH_VALUE_BLOCK_KEY = new byte[8];
    
    static byte[] AGILE_ENCRYPTED_KEY_VALUE_BLOCK_KEY = new byte[8];
    
    static byte[] AGILE_ENCRYPTED_HMAC_KEY_BLOCK_KEY = new byte[8];
    
    static byte[] AGILE_ENCRYPTED_HMAC_VALUE_BLOCK_KEY = new byte[8];
    
    static final short OPEN_OFFICE_BLOCK_SIZE = (short)0x4000;
    
    static final int DIGITAL_SIGNATURE_PART_MAX_SIZE = 65536;
    
    static final int DIGITAL_SIGNATURE_CERTIFICATE_PART_MAX_SIZE = 65536;
    
    static String[] EXCLUDE_CRYPTOAPI_SIG_STORAGE_ENTRIES;
    
    static String[] EXCLUDE_CRYPTOAPI_SIG_STREAM_ENTRIES;
    
    static String[] EXCLUDE_XML_DSIG_STORAGE_ENTRIES;
    
    static String[] EXCLUDE_XML_DSIG_STREAM_ENTRIES;
    
    static boolean Initialized = false;
    
    static {
        EXCLUDE_CRYPTOAPI_SIG_STORAGE_ENTRIES = new String[2];
        system.fpc_initialize_array_unicodestring(EXCLUDE_CRYPTOAPI_SIG_STORAGE_ENTRIES, 0);
        EXCLUDE_CRYPTOAPI_SIG_STREAM_ENTRIES = new String[2];
        system.fpc_initialize_array_unicodestring(EXCLUDE_CRYPTOAPI_SIG_STREAM_ENTRIES, 0);
        EXCLUDE_XML_DSIG_STORAGE_ENTRIES = new String[4];
        system.fpc_initialize_array_unicodestring(EXCLUDE_XML_DSIG_STORAGE_ENTRIES, 0);
        EXCLUDE_XML_DSIG_STREAM_ENTRIES = new String[4];
        system.fpc_initialize_array_unicodestring(EXCLUDE_XML_DSIG_STREAM_ENTRIES, 0);
        // Block keys used by the agile encryption key derivation
        system.fpc_tcon_byte_array_from_string("\ufea7\ud276\u3b4b\u9e79", AGILE_ENCRYPTED_VERIFIER_HASH_INPUT_BLOCK_KEY, 0, 8);
        system.fpc_tcon_byte_array_from_string("\ud7aa\u0f6d\u3061\u344e", AGILE_ENCRYPTED_VERIFIER_HASH_VALUE_BLOCK_KEY, 0, 8);
        system.fpc_tcon_byte_array_from_string("\u146e\u0be7\uabac\ud0d6", AGILE_ENCRYPTED_KEY_VALUE_BLOCK_KEY, 0, 8);
        system.fpc_tcon_byte_array_from_string("\u5fb2\uad01\u0cb9\ue1f6", AGILE_ENCRYPTED_HMAC_KEY_BLOCK_KEY, 0, 8);
        system.fpc_tcon_byte_array_from_string("\ua067\u7f02\ub22c\u8433", AGILE_ENCRYPTED_HMAC_VALUE_BLOCK_KEY, 0, 8);
        EXCLUDE_CRYPTOAPI_SIG_STORAGE_ENTRIES[0] = "\u0005Bagaaqy23kudbhchAaq5u2chNd";
        EXCLUDE_CRYPTOAPI_SIG_STORAGE_ENTRIES[1] = "\u0006DataSpaces";
        EXCLUDE_CRYPTOAPI_SIG_STREAM_ENTRIES[0] = "\tDRMContent";
        EXCLUDE_CRYPTOAPI_SIG_STREAM_ENTRIES[1] = "_signatures";
        EXCLUDE_XML_DSIG_STORAGE_ENTRIES[0] = "\u0005Bagaaqy23kudbhchAaq5u2chNd";
        EXCLUDE_XML_DSIG_STORAGE_ENTRIES[1] = "\u0006DataSpaces";
        EXCLUDE_XML_DSIG_STORAGE_ENTRIES[2] = "_xmlsignatures";
        EXCLUDE_XML_DSIG_STORAGE_ENTRIES[3] = "MsoDataStore";
        EXCLUDE_XML_DSIG_STREAM_ENTRIES[0] = "\tDRMContent";
        EXCLUDE_XML_DSIG_STREAM_ENTRIES[1] = "_signatures";
        EXCLUDE_XML_DSIG_STREAM_ENTRIES[2] = "\u0005SummaryInformation";
        EXCLUDE_XML_DSIG_STREAM_ENTRIES[3] = "\u0005DocumentSummaryInformation";
        initialize();
    }
    
    public static final void initialize(  ) {
        if (!(Initialized)) {
            Initialized = true;
            SBOffice.registerSecurityHandler(TElOfficeOpenXMLStandardEncryptionHandler.class);
            SBOffice.registerSecurityHandler(TElOfficeOpenXMLAgileEncryptionHandler.class);
            SBOffice.registerSecurityHandler(TElOpenOfficeEncryptionHandler.class);
            SBOffice.registerSecurityHandler(TElOfficeBinaryRC4EncryptionHandler.class);
            SBOffice.registerSecurityHandler(TElOfficeBinaryRC4CryptoAPIEncryptionHandler.class);
            SBOffice.registerSecurityHandler(TElOfficeBinaryCryptoAPISignatureHandler.class);
            SBOffice.registerSecurityHandler(TElOfficeBinaryXMLSignatureHandler.class);
            SBOffice.registerSecurityHandler(TElOfficeOpenXMLSignatureHandler.class);
            SBOffice.registerSecurityHandler(TElOfficeOpenXPSSignatureHandler.class);
            SBOffice.registerSecurityHandler(TElOpenOfficeSignatureHandler.class);
            SBOfficeXMLCore.initialize();
        }
    }
    
    static final String agileEncryptionCipherAlgorithmToString( int Algorithm ) {
        String result = "";
        switch (Algorithm) {
            case 28673:
                result = "RC4";
                break;
            case 28674:
                result = "DES";
                break;
            case 28675:
                result = "3DES";
                break;
            case 28676:
                result = "RC2";
                break;
            case 28677:
            case 28678:
            case 28679:
                result = "AES";
                break;
            default:
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_ALGORITHM, "Unsupported algorithm (%d)", Algorithm);
        }
        return result;
    }
    
    static final int agileEncryptionStringToCipherAlgorithm( String Algorithm ) {
        int result = 0;
        if (system.fpc_unicodestr_compare_equal(Algorithm, "AES") == 0) {
            result = 28677;
        }
        else {
            if (system.fpc_unicodestr_compare_equal(Algorithm, "RC2") == 0) {
                result = 28676;
            }
            else {
                if (system.fpc_unicodestr_compare_equal(Algorithm, "RC4") == 0) {
                    result = 28673;
                }
                else {
                    if (system.fpc_unicodestr_compare_equal(Algorithm, "DES") == 0) {
                        result = 28674;
                    }
                    else {
                        if (system.fpc_unicodestr_compare_equal(Algorithm, "3DES") == 0) {
                            result = 28675;
                        }
                        else {
                            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_ALGORITHM, "Unsupported algorithm (%s)", Algorithm);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    static final String agileEncryptionCipherChainingToString( TSBSymmetricCryptoMode Mode ) {
        String result = "";
        switch (Mode.fpcOrdinal()) {
            case 2:
                result = "ChainingModeCBC";
                break;
            case 4:
                result = "ChainingModeCFB";
                break;
            default:
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_CIPHER_MODE, "Invalid cipher mode");
        }
        return result;
    }
    
    static final TSBSymmetricCryptoMode agileEncryptionStringToCipherChaining( String Mode ) {
        TSBSymmetricCryptoMode result = TSBSymmetricCryptoMode.cmDefault;
        if (system.fpc_unicodestr_compare_equal(Mode, "ChainingModeCBC") == 0) {
            result = TSBSymmetricCryptoMode.cmCBC;
        }
        else {
            if (system.fpc_unicodestr_compare_equal(Mode, "ChainingModeCFB") == 0) {
                result = TSBSymmetricCryptoMode.cmCFB8;
            }
            else {
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_CIPHER_MODE, "Invalid cipher mode");
            }
        }
        return result;
    }
    
    static final String agileEncryptionHashAlgorithmToString( int Algorithm ) {
        String result = "";
        switch (Algorithm) {
            case 28929:
                result = "SHA1";
                break;
            case 28930:
                result = "MD5";
                break;
            case 28932:
                result = "SHA256";
                break;
            case 28933:
                result = "SHA384";
                break;
            case 28934:
                result = "SHA512";
                break;
            case 28936:
                result = "MD4";
                break;
            case 28937:
                result = "RIPEMD160";
                break;
            case 28944:
                result = "SHA3-384";
                break;
            case 28945:
                result = "SHA3-512";
                break;
            case 28946:
                result = "SHA3-256";
                break;
            case 28947:
                result = "BLAKE2S-128";
                break;
            case 28948:
                result = "BLAKE2S-160";
                break;
            case 28949:
                result = "BLAKE2S-224";
                break;
            case 28950:
                result = "BLAKE2S-256";
                break;
            case 28951:
                result = "BLAKE2B-160";
                break;
            case 28952:
                result = "BLAKE2B-256";
                break;
            case 28953:
                result = "BLAKE2B-384";
                break;
            case 28954:
                result = "BLAKE2B-512";
                break;
            default:
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_DIGEST_ALGORITHM, "Unsupported hash algorithm (%d)", Algorithm);
        }
        return result;
    }
    
    static final int agileEncryptionStringToHashAlgorithm( String Algorithm ) {
        int result = 0;
        if (system.fpc_unicodestr_compare_equal(Algorithm, "SHA1") == 0) {
            result = 28929;
        }
        else {
            if (system.fpc_unicodestr_compare_equal(Algorithm, "SHA256") == 0) {
                result = 28932;
            }
            else {
                if (system.fpc_unicodestr_compare_equal(Algorithm, "SHA384") == 0) {
                    result = 28933;
                }
                else {
                    if (system.fpc_unicodestr_compare_equal(Algorithm, "SHA512") == 0) {
                        result = 28934;
                    }
                    else {
                        if (system.fpc_unicodestr_compare_equal(Algorithm, "SHA3-256") == 0) {
                            result = 28946;
                        }
                        else {
                            if (system.fpc_unicodestr_compare_equal(Algorithm, "SHA3-384") == 0) {
                                result = 28944;
                            }
                            else {
                                if (system.fpc_unicodestr_compare_equal(Algorithm, "SHA3-512") == 0) {
                                    result = 28945;
                                }
                                else {
                                    if (system.fpc_unicodestr_compare_equal(Algorithm, "BLAKE2S-128") == 0) {
                                        result = 28947;
                                    }
                                    else {
                                        if (system.fpc_unicodestr_compare_equal(Algorithm, "BLAKE2S-160") == 0) {
                                            result = 28948;
                                        }
                                        else {
                                            if (system.fpc_unicodestr_compare_equal(Algorithm, "BLAKE2S-224") == 0) {
                                                result = 28949;
                                            }
                                            else {
                                                if (system.fpc_unicodestr_compare_equal(Algorithm, "BLAKE2S-256") == 0) {
                                                    result = 28950;
                                                }
                                                else {
                                                    if (system.fpc_unicodestr_compare_equal(Algorithm, "BLAKE2B-160") == 0) {
                                                        result = 28951;
                                                    }
                                                    else {
                                                        if (system.fpc_unicodestr_compare_equal(Algorithm, "BLAKE2B-256") == 0) {
                                                            result = 28952;
                                                        }
                                                        else {
                                                            if (system.fpc_unicodestr_compare_equal(Algorithm, "BLAKE2B-384") == 0) {
                                                                result = 28953;
                                                            }
                                                            else {
                                                                if (system.fpc_unicodestr_compare_equal(Algorithm, "BLAKE2B-512") == 0) {
                                                                    result = 28954;
                                                                }
                                                                else {
                                                                    if (system.fpc_unicodestr_compare_equal(Algorithm, "MD5") == 0) {
                                                                        result = 28930;
                                                                    }
                                                                    else {
                                                                        if (system.fpc_unicodestr_compare_equal(Algorithm, "MD4") == 0) {
                                                                            result = 28936;
                                                                        }
                                                                        else {
                                                                            if (system.fpc_unicodestr_compare_equal(Algorithm, "RIPEMD160") == 0) {
                                                                                result = 28937;
                                                                            }
                                                                            else {
                                                                                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_DIGEST_ALGORITHM, "Unsupported hash algorithm (%s)", Algorithm);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    
    static final String openOfficeEncryptionAlgorithmToString( int Algorithm ) {
        String result = "";
        switch (Algorithm) {
            case 28673:
                result = "http://www.w3.org/2001/04/xmldsig-more#arcfour";
                break;
            case 28674:
                result = "http://www.w3.org/2001/04/xmlenc#des-cbc";
                break;
            case 28675:
                result = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
                break;
            case 28677:
                result = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
                break;
            case 28678:
                result = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
                break;
            case 28679:
                result = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
                break;
            case 28688:
                result = "Blowfish CFB";
                break;
            case 28697:
                result = "http://www.w3.org/2001/04/xmldsig-more#camellia128-cbc";
                break;
            case 28698:
                result = "http://www.w3.org/2001/04/xmldsig-more#camellia192-cbc";
                break;
            case 28699:
                result = "http://www.w3.org/2001/04/xmldsig-more#camellia256-cbc";
                break;
            default:
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_ALGORITHM, "Unsupported algorithm (%d)", Algorithm);
        }
        return result;
    }
    
    static final int openOfficeEncryptionStringToAlgorithm( String Algorithm ) {
        int result = 0;
        if ((system.fpc_unicodestr_compare_equal(Algorithm, "Blowfish CFB") == 0)
        || (system.fpc_unicodestr_compare_equal(Algorithm, "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0#blowfish") == 0)) {
            result = 28688;
        }
        else {
            // the AES-CBC names of ODF 1.2, as openOfficeEncryptionAlgorithmToString writes them
            for (int Alg = 28677; Alg <= 28679; Alg++)
                if (system.fpc_unicodestr_compare_equal(Algorithm, openOfficeEncryptionAlgorithmToString(Alg)) == 0)
                    return Alg;
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_ALGORITHM, "Unsupported algorithm (%s)", Algorithm);
        }
        return result;
    }
    
    static final int openOfficeChecksumStringToAlgorithm( String Algorithm ) {
        int result = 0;
        if ((system.fpc_unicodestr_compare_equal(Algorithm, "SHA1/1K") == 0)
        || (system.fpc_unicodestr_compare_equal(Algorithm, "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0#sha1") == 0)) {
            result = 28929;
        }
        else if (system.fpc_unicodestr_compare_equal(Algorithm, "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0#sha256-1k") == 0) {
            result = 28932;
        }
        else {
            result = SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(Algorithm));
        }
        return result;
    }
    
    static final int openOfficeDigestStringToAlgorithm( String Algorithm ) {
        int result = 0;
        if (system.fpc_unicodestr_compare_equal(Algorithm, "SHA1") == 0) {
            result = 28929;
        }
        else if (system.fpc_unicodestr_compare_equal(Algorithm, "http://www.w3.org/2000/09/xmldsig#sha256") == 0) {
            result = 28932;
        }
        else {
            result = SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(Algorithm));
        }
        return result;
    }
    
    static final short selectSignatureMethodByCertificateAlgorithm( int PublicKeyAlgorithm , short DigestMethod ) {
        short result = 0;
        if (PublicKeyAlgorithm == 4) {
            result = 0;
        }
        else {
            if ((PublicKeyAlgorithm == 0) || (PublicKeyAlgorithm == 12) || (PublicKeyAlgorithm == 11)) {
                switch (DigestMethod) {
                    case 3:
                        result = 3;
                        break;
                    case 2:
                        result = 10;
                        break;
                    case 4:
                        result = 4;
                        break;
                    case 5:
                        result = 5;
                        break;
                    case 6:
                        result = 6;
                        break;
                    case 9:
                        result = 11;
                        break;
                    default:
                        result = 2;
                }
            }
            else {
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_CERTIFICATE_PUBLIC_KEY_ALGORITHM, "Unsupported certificate public key algorithm");
            }
        }
        return result;
    }
    
    static final void updateDigestForWorkbookStream( TElStream Stream , TElHashFunction HashFunc ) {
        TElOfficeWorkbookRecordInfo RecInfo = null;
        int RecSize = 0;
        long Pos = 0;
        long OrigPos = 0;
        RecSize = 0;
        Pos = 0;
        OrigPos = Stream.getPosition();
        RecInfo = new TElOfficeWorkbookRecordInfo();
        try {
            RecInfo.loadFromStream(Stream);
            if ((RecInfo.getRecordType()&(0xFFFF)) == 0x0809) {
                Stream.setPosition(Stream.getPosition()+(RecInfo.getRecordSize()&(0xFFFF)));
                // Look for the 0x5C record, stopping at the end-of-substream record (0x0A)
                while ((Stream.getPosition()+(4)) <= Stream.getLength()) {
                    if ((RecInfo.getRecordType()&(0xFFFF)) == 0x0A) {
                        break;
                    }
                    RecInfo.loadFromStream(Stream);
                    Pos = Stream.getPosition();
                    if ((RecInfo.getRecordType()&(0xFFFF)) == 0x5C) {
                        RecSize = RecInfo.getRecordSize()&(0xFFFF);
                        break;
                    }
                    Stream.setPosition(Stream.getPosition()+(RecInfo.getRecordSize()&(0xFFFF)));
                }
            }
        }
        finally {
            final Object[] recInfoRef = new Object[] { RecInfo };
            SBUtils.freeAndNil(recInfoRef);
            RecInfo = (TElOfficeWorkbookRecordInfo)recInfoRef[0];
        }
        Stream.setPosition(OrigPos);
        if (RecSize != 0) {
            // Hash everything except the body of the found record
            HashFunc.updateStream(Stream, Pos-(Stream.getPosition()));
            Stream.setPosition(RecSize+(Stream.getPosition()));
            HashFunc.updateStream(Stream, Stream.getLength()-(Stream.getPosition()));
        }
        else {
            HashFunc.updateStream(Stream, 0);
        }
    }
    
    static final byte[] calculateDigestForWorkbookStream( TElStream Stream , short DigestMethod , TElCustomCryptoProviderManager Manager , TElCustomCryptoProvider Prov ) {
        byte[] result = new byte[0];
        TElHashFunction HashFunc = null;
        HashFunc = new TElHashFunction(SBXMLSec.digestMethodToHashAlgorithm(DigestMethod), (TElCPParameters)null, Manager, Prov);
        try {
            updateDigestForWorkbookStream(Stream, HashFunc);
            result = HashFunc.finish();
        }
        finally {
            final Object[] hashFuncRef = new Object[] { HashFunc };
            SBUtils.freeAndNil(hashFuncRef);
            HashFunc = (TElHashFunction)hashFuncRef[0];
        }
        return result;
    }
    
    static final byte[] calculateDigestForPowerPointCurrentUserStream( TElStream Stream , short DigestMethod , TElCustomCryptoProviderManager Manager , TElCustomCryptoProvider Prov ) {
        byte[] result = new byte[0];
        TElHashFunction HashFunc = null;
        HashFunc = new TElHashFunction(SBXMLSec.digestMethodToHashAlgorithm(DigestMethod), (TElCPParameters)null, Manager, Prov);
        try {
            HashFunc.updateStream(Stream, Stream.getLength()-(Stream.getPosition()));
            result = HashFunc.finish();
        }
        finally {
            final Object[] hashFuncRef = new Object[] { HashFunc };
            SBUtils.freeAndNil(hashFuncRef);
            HashFunc = (TElHashFunction)hashFuncRef[0];
        }
        return result;
    }
    
    static final String getPrintableName( String Name ) {
        String result = "";
        int i = 0;
        result = "";
        i = 1;
        // Drops control characters
        for (int stop = (Name == null?0:Name.length()); i <= stop; ++i) {
            if (Name.charAt(i-(1)) >= ' ') {
                String[] concatBuffer = new String[1];
                system.fpc_initialize_array_unicodestring(concatBuffer, 0);
                concatBuffer[0] = result;
                system.fpc_unicodestr_concat(concatBuffer, result, system.fpc_uchar_to_unicodestr(Name.charAt(i-(1))));
                result = concatBuffer[0];
            }
        }
        return result;
    }
    
    static final TElX509Certificate extractCertificateFromAsyncState( TElDCAsyncState State ) {
        byte[] Buf = new byte[0];
        TElX509Certificate result = null;
        TElDCBaseMessage Msg = null;
        int LastError = 0;
        result = null;
        if (State == null) {
            result = null;
            return result;
        }
        Msg = State.findMessageByType(TElDCOperationResponseMessage.class);
        if (Msg == null) {
            result = null;
            return result;
        }
        try {
            Buf = ((TElDCOperationResponseMessage)Msg).getKeysRDN().getFirstValueByOID(TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE));
            if ((Buf != null ? Buf.length : 0) != (0)) {
                result = new TElX509Certificate(null);
                try {
                    LastError = result.loadFromBufferAuto(Buf, 0, Buf != null ? Buf.length : 0, "");
                    if (LastError != 0) {
                        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_ASYNC_STATE_CERTIFICATE_LOAD_FAILED, LastError, "Failed to load certificate from async state: %d", LastError);
                    }
                }
                catch (Throwable e) {
                    final Object[] __finalizerObjects = new Object[] { result };
                    SBUtils.freeAndNil(__finalizerObjects);
                    result = (TElX509Certificate)__finalizerObjects[0];
                    throw e;
                }
            }
        }
        finally {
            final byte[][] __finalizerObjects = new byte[][] { Buf };
            SBUtils.releaseArray(__finalizerObjects);
            Buf = __finalizerObjects[0];
        }
        return result;
    }
    
    /// <summary>
    /// Unregisters the Office security handlers.
    /// </summary>
    private static final void finalizeUnit(  ) {
        SBOffice.unregisterSecurityHandler(TElOpenOfficeSignatureHandler.class);
        SBOffice.unregisterSecurityHandler(TElOfficeOpenXPSSignatureHandler.class);
        SBOffice.unregisterSecurityHandler(TElOfficeOpenXMLSignatureHandler.class);
        SBOffice.unregisterSecurityHandler(TElOfficeBinaryXMLSignatureHandler.class);
        SBOffice.unregisterSecurityHandler(TElOfficeBinaryCryptoAPISignatureHandler.class);
        SBOffice.unregisterSecurityHandler(TElOfficeBinaryRC4CryptoAPIEncryptionHandler.class);
        SBOffice.unregisterSecurityHandler(TElOfficeBinaryRC4EncryptionHandler.class);
        SBOffice.unregisterSecurityHandler(TElOpenOfficeEncryptionHandler.class);
        SBOffice.unregisterSecurityHandler(TElOfficeOpenXMLAgileEncryptionHandler.class);
        SBOffice.unregisterSecurityHandler(TElOfficeOpenXMLStandardEncryptionHandler.class);
    }
    
}
