/*
 * Collects support routines for reading and writing ZIP archives: numeric codes for record
 * signatures, compression methods, general-purpose flags, host systems, extra-field ids, hash and
 * cipher ids, plus little-endian integer packing, the traditional PKWARE stream cipher, id and
 * size lookups, display names, copying a region between or within streams, and Cp850 text
 * conversion. The cipher routines share one TSBZIPEncryptionContext whose keys K0, K1 and K2 carry
 * the state from call to call. zipInitializeEncryption must set them first; zipUpdateKeys,
 * zipEncrypt and zipDecrypt then advance them byte by byte, so a stream can be handled in chunks
 * across calls. Routines that write into a caller's array take a byte[][] and write into element
 * 0.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.system;

final public class SBZipUtils
{
    /**
     * Record signatures held as the int that a little-endian read of the four marker bytes yields,
     * so they compare directly with bufferToUINT32 results.
     */
    public static int ZIP_SIGNATURE_LOCAL_FILE_HEADER = 67324752;
    public static int ZIP_SIGNATURE_DATA_DESCRIPTOR = 134695760;
    public static int ZIP_SIGNATURE_ARCHIVE_EXTRA_DATA = 134630224;
    public static int ZIP_SIGNATURE_CENTRAL_FILE_HEADER = 33639248;
    public static int ZIP_SIGNATURE_DIGITAL_SIGNATURE = 84233040;
    public static int ZIP_SIGNATURE_END_OF_CENTRAL_DIR = 101010256;
    public static int ZIP64_SIGNATURE_END_OF_CENTRAL_DIR = 101075792;
    public static int ZIP64_SIGNATURE_END_OF_CENTRAL_DIR_LOCATOR = 117853008;
    public static final byte ZIP_COMPRESSION_STORED = 0;
    public static final byte ZIP_COMPRESSION_SHRUNK = 1;
    public static final byte ZIP_COMPRESSION_REDUCE_1 = 2;
    public static final byte ZIP_COMPRESSION_REDUCE_2 = 3;
    public static final byte ZIP_COMPRESSION_REDUCE_3 = 4;
    public static final byte ZIP_COMPRESSION_REDUCE_4 = 5;
    public static final byte ZIP_COMPRESSION_IMPLODE = 6;
    public static final byte ZIP_COMPRESSION_TOKENIZING = 7;
    public static final byte ZIP_COMPRESSION_DEFLATE = 8;
    public static final byte ZIP_COMPRESSION_DEFLATE64 = 9;
    public static final byte ZIP_COMPRESSION_TERSE_OLD = 10;
    public static final byte ZIP_COMPRESSION_BZIP2 = 12;
    public static final byte ZIP_COMPRESSION_LZMA = 14;
    public static final byte ZIP_COMPRESSION_TERSE_NEW = 18;
    public static final byte ZIP_COMPRESSION_LZ77 = 19;
    public static final byte ZIP_COMPRESSION_WAVPACK = 97;
    public static final byte ZIP_COMPRESSION_PPMD_V1 = 98;
    public static final byte ZIP_COMPRESSION_WINZIP_AES = 99;
    /**
     * Sentinel for an unrecognised method; as a short it is -1.
     */
    public static final short ZIP_COMPRESSION_UNKNOWN = -1;
    /**
     * Bit values of the general-purpose flag word; test one by masking the flag word with it.
     */
    public static int ZIP_GENERAL_FLAG_ENCRYPTED = 1;
    public static int ZIP_GENERAL_FLAG_IMPLODE_8K_DICTIONARY = 2;
    public static int ZIP_GENERAL_FLAG_IMPLODE_3_TREES = 4;
    /**
     * Selects bits 1 and 2; compare (flags & mask) with the four DEFLATE_ settings below, e.g.
     * flags 0x0C masked give 4, the fast setting. The same bits reappear as the IMPLODE_ and
     * LZMA_EOS values, so their meaning depends on the compression method.
     */
    public static int ZIP_GENERAL_FLAG_DEFLATE_MASK = 6;
    public static int ZIP_GENERAL_FLAG_DEFLATE_NORMAL = 0;
    public static int ZIP_GENERAL_FLAG_DEFLATE_MAXIMUM = 2;
    public static int ZIP_GENERAL_FLAG_DEFLATE_FAST = 4;
    public static int ZIP_GENERAL_FLAG_DEFLATE_SUPER_FAST = 6;
    public static int ZIP_GENERAL_FLAG_LZMA_EOS_USED = 2;
    public static int ZIP_GENERAL_FLAG_PATCHED_DATA = 32;
    public static int ZIP_GENERAL_FLAG_STRONG_ENCRYPTION = 64;
    public static int ZIP_GENERAL_FLAG_UTF8_FILENAMES = 2048;
    public static int ZIP_GENERAL_FLAG_MASK_LOCAL_HEADER = 8192;
    public static int ZIP_GENERAL_FLAG_DATA_DESCRIPTOR = 8;
    /**
     * Host-system codes for the file-attribute compatibility byte.
     */
    public static final byte ZIP_FILEATTR_MSDOS = 0;
    public static final byte ZIP_FILEATTR_AMIGA = 1;
    public static final byte ZIP_FILEATTR_OpenVMS = 2;
    public static final byte ZIP_FILEATTR_UNIX = 3;
    public static final byte ZIP_FILEATTR_VM_CMS = 4;
    public static final byte ZIP_FILEATTR_ATARI_ST = 5;
    public static final byte ZIP_FILEATTR_OS2_HPFS = 6;
    public static final byte ZIP_FILEATTR_MACINTOSH = 7;
    public static final byte ZIP_FILEATTR_ZSYSTEM = 8;
    public static final byte ZIP_FILEATTR_CP_M = 9;
    public static final byte ZIP_FILEATTR_WIN_NTFS = 10;
    public static final byte ZIP_FILEATTR_MVS = 11;
    public static final byte ZIP_FILEATTR_VSE = 12;
    public static final byte ZIP_FILEATTR_ACORN_RISC = 13;
    public static final byte ZIP_FILEATTR_VFAT = 14;
    public static final byte ZIP_FILEATTR_ALT_MVS = 15;
    public static final byte ZIP_FILEATTR_BEOS = 16;
    public static final byte ZIP_FILEATTR_TANDEM = 17;
    public static final byte ZIP_FILEATTR_OS400 = 18;
    public static final byte ZIP_FILEATTR_OSX = 19;
    /**
     * Versions stored as major times ten plus minor, e.g. 45 is shown as "4.5" by zipVersionStr.
     */
    public static final byte ZIP_VERSION_1_0 = 10;
    public static final byte ZIP_VERSION_1_1 = 11;
    public static final byte ZIP_VERSION_2_0 = 20;
    public static final byte ZIP_VERSION_2_1 = 21;
    public static final byte ZIP_VERSION_2_5 = 25;
    public static final byte ZIP_VERSION_2_7 = 27;
    public static final byte ZIP_VERSION_4_5 = 45;
    public static final byte ZIP_VERSION_4_6 = 46;
    public static final byte ZIP_VERSION_5_0 = 50;
    public static final byte ZIP_VERSION_5_1 = 51;
    public static final byte ZIP_VERSION_5_2 = 52;
    public static final byte ZIP_VERSION_6_1 = 61;
    public static final byte ZIP_VERSION_6_2 = 62;
    public static final byte ZIP_VERSION_6_3 = 63;
    /**
     * Extra-field header ids.
     */
    public static final byte ZIP_EXTENSION_ZIP64 = 1;
    public static final byte ZIP_EXTENSION_AV_INFO = 7;
    public static final byte ZIP_EXTENSION_PFS = 8;
    public static final byte ZIP_EXTENSION_OS2 = 9;
    public static final byte ZIP_EXTENSION_NTFS = 10;
    public static final byte ZIP_EXTENSION_OPENVMS = 12;
    public static final byte ZIP_EXTENSION_UNIX = 13;
    public static final byte ZIP_EXTENSION_DESCRIPTORS = 14;
    public static final byte ZIP_EXTENSION_PATCH = 15;
    public static final byte ZIP_EXTENSION_PKCS7_STORE = 20;
    public static final byte ZIP_EXTENSION_FILE_SIGNATURE = 21;
    public static final byte ZIP_EXTENSION_CDIR_SIGNATURE = 22;
    public static final byte ZIP_EXTENSION_STRONG_ENCRYPTION = 23;
    public static final byte ZIP_EXTENSION_RECORD_MANAGEMENT = 24;
    public static final byte ZIP_EXTENSION_PKCS7_RECIPIENTS = 25;
    public static final byte ZIP_EXTENSION_IBM_ATTRIBUTES = 101;
    public static final byte ZIP_EXTENSION_IBM_ATTRIBUTES_CMP = 102;
    public static final short ZIP_EXTENSION_POSZIP_4690 = 18064;
    public static final short ZIP_EXTENSION_EXTENDED_TIMESTAMP = 21589;
    public static final short ZIP_EXTENSION_UNIX1 = 22613;
    public static final short ZIP_EXTENSION_UNIX2 = 30805;
    public static final short ZIP_EXTENSION_UID_GID = 30837;
    /**
     * Held as a signed short; its unsigned 16-bit value is 65536 - 26367 = 39169.
     */
    public static final short ZIP_EXTENSION_WINZIP_AES = -26367;
    public static final short ZIP_EXTENSION_UTF8_FILE_NAME = 28789;
    public static final byte ZIP_HASH_NONE = 0;
    public static final byte ZIP_HASH_CRC32 = 1;
    /**
     * Negative as shorts; their unsigned 16-bit values are what zipHashAlgorithmToSBB matches,
     * e.g. -32765 + 65536 = 32771.
     */
    public static final short ZIP_HASH_MD5 = -32765;
    public static final short ZIP_HASH_SHA1 = -32764;
    public static final short ZIP_HASH_RIPEMD160 = -32761;
    public static final short ZIP_HASH_SHA256 = -32756;
    public static final short ZIP_HASH_SHA384 = -32755;
    public static final short ZIP_HASH_SHA512 = -32754;
    /**
     * Cipher ids; all named ones are positive shorts from 26113 upward, which the lookup methods
     * below rely on.
     */
    public static final byte ZIP_ENCRYPTION_NONE = 0;
    public static final short ZIP_ENCRYPTION_DES = 26113;
    public static final short ZIP_ENCRYPTION_RC2_OLD = 26114;
    public static final short ZIP_ENCRYPTION_3DES168 = 26115;
    public static final short ZIP_ENCRYPTION_3DES112 = 26121;
    public static final short ZIP_ENCRYPTION_AES128 = 26126;
    public static final short ZIP_ENCRYPTION_AES192 = 26127;
    public static final short ZIP_ENCRYPTION_AES256 = 26128;
    public static final short ZIP_ENCRYPTION_RC2_NEW = 26370;
    public static final short ZIP_ENCRYPTION_BLOWFISH = 26400;
    public static final short ZIP_ENCRYPTION_TWOFISH = 26401;
    public static final short ZIP_ENCRYPTION_RC4 = 26625;
    /**
     * Its unsigned 16-bit form, 65535, is the value zipEncryptionAlgorithmName names "unknown".
     */
    public static final short ZIP_ENCRYPTION_UNKNOWN = -1;
    public static final byte ZIP_STRONG_ENCR_PASSWORD_NEEDED = 1;
    public static final byte ZIP_STRONG_ENCR_CERTIFICATE_NEEDED = 2;
    public static final short ZIP_STRONG_ENCR_NO_OAEP = 256;
    public static final short ZIP_STRONG_ENCR_USE_3DES = 16384;

    /**
     * Reads a little-endian 16-bit value: the byte at Index is low, Index+1 high, e.g. 0x34, 0x12
     * gives 0x1234 = 4660. Each byte is masked with 0xff so sign extension cannot leak in, keeping
     * the result in 0..65535; Index+1 must lie inside the array.
     */
    public static final int bufferToUINT16( byte[] Buffer, int Index)
    {
        int result = 0;
        result = (((Buffer[(Index + 1)] & 0xff) << 8) | (Buffer[Index] & 0xff));
        return result;
    }

    /**
     * Writes the low 16 bits of Value into Buffer[0], low byte first; higher bits are dropped, so
     * 0x12345 is stored as 0x45, 0x23.
     */
    public static final void uint16ToBuffer(byte[][] Buffer, int Index, int Value)
    {
        Buffer[0][Index] = (byte)(Value & 255);
        Buffer[0][(Index + 1)] = (byte)((Value >>> 8) & 255);
    }

    /**
     * Little-endian 32-bit read from Index..Index+3. The result is a Java int, so a top byte of
     * 0x80 or more makes it negative, e.g. FF FF FF FF reads as -1; callers needing the unsigned
     * value must widen with & 0xffffffffL.
     */
    public static final int bufferToUINT32( byte[] Buffer, int Index)
    {
        int result = 0;
        result = (((Buffer[(Index + 1)] & 0xff) << 8) | (Buffer[Index] & 0xff) | ((Buffer[(Index + 2)] & 0xff) << 16) | ((Buffer[(Index + 3)] & 0xff) << 24));
        return result;
    }

    /**
     * Stores Value low byte first into Buffer[0] at Index..Index+3; >>> keeps sign bits out, so -1
     * writes four 0xFF bytes.
     */
    public static final void uint32ToBuffer(byte[][] Buffer, int Index, int Value)
    {
        Buffer[0][Index] = (byte)(Value & 255);
        Buffer[0][(Index + 1)] = (byte)((Value >>> 8) & 255);
        Buffer[0][(Index + 2)] = (byte)((Value >>> 16) & 255);
        Buffer[0][(Index + 3)] = (byte)((Value >>> 24) & 255);
    }

    /**
     * Little-endian 64-bit read from Index..Index+7; bytes from Index+3 upward are widened to long
     * before shifting so shifts of 24 or more are not done in int arithmetic. A top byte of 0x80
     * or more gives a negative long.
     */
    public static final long bufferToUINT64( byte[] Buffer, int Index)
    {
        long result = 0L;
        result = ((long) 0L | ((Buffer[(Index + 1)] & 0xff) << 8) | ((long)(Buffer[Index] & 0xff)) | ((Buffer[(Index + 2)] & 0xff) << 16) | ((long)(Buffer[(Index + 3)] & 0xff) << 24) | ((long)(Buffer[(Index + 4)] & 0xff) << 32) | ((long)(Buffer[(Index + 5)] & 0xff) << 40) | ((long)(Buffer[(Index + 6)] & 0xff) << 48) | ((long)(Buffer[(Index + 7)] & 0xff) << 56));
        return result;
    }

    /**
     * Each shift runs on the long before the cast to int, so the cast keeps the byte wanted; eight
     * bytes, low first, go to Index..Index+7 of Buffer[0].
     */
    public static final void uint64ToBuffer(byte[][] Buffer, int Index, long Value)
    {
        Buffer[0][Index] = (byte)((int)Value & 255);
        Buffer[0][(Index + 1)] = (byte)((int)(Value >>> 8) & 255);
        Buffer[0][(Index + 2)] = (byte)((int)(Value >>> 16) & 255);
        Buffer[0][(Index + 3)] = (byte)((int)(Value >>> 24) & 255);
        Buffer[0][(Index + 4)] = (byte)((int)(Value >>> 32) & 255);
        Buffer[0][(Index + 5)] = (byte)((int)(Value >>> 40) & 255);
        Buffer[0][(Index + 6)] = (byte)((int)(Value >>> 48) & 255);
        Buffer[0][(Index + 7)] = (byte)((int)(Value >>> 56) & 255);
    }

    /**
     * Returns a new array with the bytes in reverse order, e.g. {1, 2, 3} gives {3, 2, 1}; the
     * input is left untouched. A null input is treated as length 0 and yields an empty array.
     */
    public static final byte[] reverseBuffer( byte[] Buffer)
    {
        byte[] result = {};
        int i = 0;
        int len = 0;
        if (Buffer != null)
            len = Buffer.length;
        byte[][] tempRef0 = new byte[1][];
        system.fpc_initialize_array_dynarr(tempRef0,0);
        byte[][] tempRef1 = tempRef0;
        tempRef1[0] = result;
        SBUtils.setLength(tempRef1, len);
        result = tempRef1[0];
        int tempVar0 = 0;
        tempVar0 = (len - 1);
        // Starting i at -1 and incrementing before the body makes i run 0..len-1; with len 0 the
        // guard fails and no element is read.
        i = 0;
        if (tempVar0 >= i)
            for(i--; i < tempVar0; )
            {
                i++;
                result[i] = (byte)(Buffer[(len - i) - 1] & 0xff);
            }
        return result;
    }

    // Initial key values of the traditional PKWARE encryption
    public static final void zipInitializeEncryption(TSBZIPEncryptionContext Context)
    {
        // Every cipher routine below only advances these keys, so this must run before any of them
        // on a fresh context.
        Context.K0 = 305419896;
        Context.K1 = 591751049;
        Context.K2 = 878082192;
    }

    /**
     * Folds bytes Index..Index+Size-1 into the keys with the same per-byte step zipEncrypt and
     * zipDecrypt use, but produces no output. Size 0 or less leaves the context unchanged; calls
     * are cumulative, so feeding bytes in two calls equals one call with all of them.
     */
    public static final void zipUpdateKeys(TSBZIPEncryptionContext Context,  byte[] Buffer, int Index, int Size)
    {
        int tempVar0 = 0;
        tempVar0 = (Index + Size - 1);
        for (int i = Index - 1; i < tempVar0; ) {
            i++;
            // K0 advances one CRC-32 table step over the byte; >>> shifts in zeros so the value
            // behaves as unsigned.
            Context.K0 = SBCRC.CRC32Table[(Context.K0 ^ (Buffer[i] & 0xff)) & 255] ^ (Context.K0 >>> 8);
            Context.K1 += Context.K0 & 255;
            // K1 adds K0's low byte, then takes a linear congruential step; int overflow wraps
            // modulo 2^32, which is the intended arithmetic.
            Context.K1 = Context.K1 * 134775813 + 1;
            // K2 advances one CRC-32 step over K1's top byte, taken with >>> 24 so it is always
            // 0..255.
            Context.K2 = SBCRC.CRC32Table[(Context.K2 ^ (Context.K1 >>> 24)) & 255] ^ (Context.K2 >>> 8);
        }
    }

    /**
     * XORs Size bytes from Buffer at Index with a keystream drawn from K2 and writes them to
     * OutBuffer[0] at OutIndex, updating the keys after each byte. The key update reads the
     * plaintext byte from Buffer after the output byte is written, so output must not overlap
     * input at the same position, or the keys would absorb ciphertext and decryption would fall
     * out of step.
     */
    public static final void zipEncrypt(TSBZIPEncryptionContext Context,  byte[] Buffer, int Index, int Size, byte[][] OutBuffer, int OutIndex)
    {
        int tmp = 0;
        int tempVar0 = 0;
        tempVar0 = (Size - 1);
        for (int i = -1; i < tempVar0; ) {
            i++;
            // Keystream byte: tmp is K2's low 16 bits with bit 1 set; the product can exceed the
            // int range, but >>> 8 and the final & 255 keep only bits 8..15, which overflow does
            // not disturb. E.g. K2 low bits 0 give tmp 2, 2 * 3 = 6, 6 >>> 8 = 0, so the byte
            // passes unchanged.
            tmp = (Context.K2 & 65535) | 2;
            tmp = (tmp * (tmp ^ 1)) >>> 8;
            OutBuffer[0][OutIndex + i] = (byte)(((Buffer[Index + i] & 0xff) ^ (int)tmp) & 255);
            //Update keys
            Context.K0 = SBCRC.CRC32Table[(Context.K0 ^ (Buffer[Index + i] & 0xff)) & 255] ^ (Context.K0 >>> 8);
            Context.K1 += Context.K0 & 255;
            Context.K1 = Context.K1 * 134775813 + 1;
            Context.K2 = SBCRC.CRC32Table[(Context.K2 ^ (Context.K1 >>> 24)) & 255] ^ (Context.K2 >>> 8);
        }
    }

    /**
     * Reverses zipEncrypt: the keystream is produced the same way and XORed in, then the keys are
     * updated with the recovered plaintext byte, so both sides feed the same bytes and stay in
     * step. The update reads back from OutBuffer, so decrypting in place is fine.
     */
    public static final void zipDecrypt(TSBZIPEncryptionContext Context,  byte[] Buffer, int Index, int Size, byte[][] OutBuffer, int OutIndex)
    {
        int tmp = 0;
        int tempVar0 = 0;
        tempVar0 = (Size - 1);
        for (int i = -1; i < tempVar0; ) {
            i++;
            tmp = (Context.K2 & 65535) | 2;
            tmp = (tmp * (tmp ^ 1)) >>> 8;
            OutBuffer[0][OutIndex + i] = (byte)(((Buffer[Index + i] & 0xff) ^ (int)tmp) & 255);
            // Keys are updated with the decrypted byte
            Context.K0 = SBCRC.CRC32Table[(Context.K0 ^ (OutBuffer[0][OutIndex + i] & 0xff)) & 255] ^ (Context.K0 >>> 8);
            Context.K1 += Context.K0 & 255;
            Context.K1 = Context.K1 * 134775813 + 1;
            Context.K2 = SBCRC.CRC32Table[(Context.K2 ^ (Context.K1 >>> 24)) & 255] ^ (Context.K2 >>> 8);
        }
    }

    /**
     * Maps a ZIP hash id, given as its unsigned 16-bit value (32771..32782), to the other numeric
     * id set; any other input, including the negative short constants passed as they are, falls
     * through to 32767.
     */
    public static final int zipHashAlgorithmToSBB(int Algorithm)
    {
        int result = 0;
        if (Algorithm >= 32771) {
            switch (Algorithm) {
                case 32771:
                    result = 28930;
                    break;
                case 32772:
                    result = 28929;
                    break;
                case 32775:
                    result = 28937;
                    break;
                case 32780:
                    result = 28932;
                    break;
                case 32781:
                    result = 28933;
                    break;
                case 32782:
                    result = 28934;
                    break;
                default:
                    result = 32767;
                    break;
            }
        }
        else
            result = 32767;
        return result;
    }

    /**
     * Inverse of zipHashAlgorithmToSBB, returning the unsigned 16-bit ZIP id, e.g. 28930 gives
     * 32771, the unsigned form of ZIP_HASH_MD5. Inputs outside the six pairs give 0, the same
     * value as ZIP_HASH_NONE.
     */
    public static final int sbbHashAlgorithmToZip(int Algorithm)
    {
        int result = 0;
        if (Algorithm >= 28929) {
            switch (Algorithm) {
                case 28929:
                    result = 32772;
                    break;
                case 28930:
                    result = 32771;
                    break;
                case 28932:
                    result = 32780;
                    break;
                case 28933:
                    result = 32781;
                    break;
                case 28934:
                    result = 32782;
                    break;
                case 28937:
                    result = 32775;
                    break;
                default:
                    result = 0;
                    break;
            }
        }
        else
            result = 0;
        return result;
    }

    /**
     * Maps a ZIP cipher id to the other numeric id set. Both 3DES variants give 28675 and both RC2
     * variants give 28676, so this mapping cannot be inverted uniquely; unknown ids, including
     * ZIP_ENCRYPTION_NONE, give 32767.
     */
    public static final int zipSymmetricAlgorithmToSBB(int Algorithm)
    {
        int result = 0;
        if (Algorithm >= 26113) {
            switch (Algorithm) {
                case ZIP_ENCRYPTION_DES:
                    result = 28674;
                    break;
                case ZIP_ENCRYPTION_RC2_OLD:
                    result = 28676;
                    break;
                case ZIP_ENCRYPTION_3DES168:
                    result = 28675;
                    break;
                case ZIP_ENCRYPTION_3DES112:
                    result = 28675;
                    break;
                case ZIP_ENCRYPTION_AES128:
                    result = 28677;
                    break;
                case ZIP_ENCRYPTION_AES192:
                    result = 28678;
                    break;
                case ZIP_ENCRYPTION_AES256:
                    result = 28679;
                    break;
                case ZIP_ENCRYPTION_RC2_NEW:
                    result = 28676;
                    break;
                case ZIP_ENCRYPTION_BLOWFISH:
                    result = 28688;
                    break;
                case ZIP_ENCRYPTION_TWOFISH:
                    result = 28689;
                    break;
                case ZIP_ENCRYPTION_RC4:
                    result = 28673;
                    break;
                default:
                    result = 32767;
                    break;
            }
        }
        else
            result = 32767;
        return result;
    }

    /**
     * Default key length in bits for a ZIP cipher id, e.g. 168 for 3DES168 and 256 for AES256;
     * unknown ids return 32767 rather than a size.
     */
    public static final int zipCipherDefaultKeySize(int Algorithm)
    {
        int result = 0;
        if (Algorithm >= 26113) {
            switch (Algorithm) {
                case ZIP_ENCRYPTION_DES:
                    result = 64;
                    break;
                case ZIP_ENCRYPTION_RC2_OLD:
                    result = 40;
                    break;
                case ZIP_ENCRYPTION_3DES168:
                    result = 168;
                    break;
                case ZIP_ENCRYPTION_3DES112:
                    result = 112;
                    break;
                case ZIP_ENCRYPTION_AES128:
                    result = 128;
                    break;
                case ZIP_ENCRYPTION_AES192:
                    result = 192;
                    break;
                case ZIP_ENCRYPTION_AES256:
                    result = 256;
                    break;
                case ZIP_ENCRYPTION_RC2_NEW:
                    result = 40;
                    break;
                case ZIP_ENCRYPTION_BLOWFISH:
                    result = 128;
                    break;
                case ZIP_ENCRYPTION_TWOFISH:
                    result = 128;
                    break;
                case ZIP_ENCRYPTION_RC4:
                    result = 128;
                    break;
                default:
                    result = 32767;
                    break;
            }
        }
        else
            result = 32767;
        return result;
    }

    /**
     * IV length in bytes: 16 for the AES variants and Twofish, 8 for the other block ciphers, and
     * 0 for RC4 and any unknown id.
     */
    public static final int zipCipherIVSize(int Algorithm)
    {
        int result = 0;
        if (Algorithm >= 26113) {
            switch (Algorithm) {
                case ZIP_ENCRYPTION_DES:
                    result = 8;
                    break;
                case ZIP_ENCRYPTION_RC2_OLD:
                    result = 8;
                    break;
                case ZIP_ENCRYPTION_3DES168:
                    result = 8;
                    break;
                case ZIP_ENCRYPTION_3DES112:
                    result = 8;
                    break;
                case ZIP_ENCRYPTION_AES128:
                    result = 16;
                    break;
                case ZIP_ENCRYPTION_AES192:
                    result = 16;
                    break;
                case ZIP_ENCRYPTION_AES256:
                    result = 16;
                    break;
                case ZIP_ENCRYPTION_RC2_NEW:
                    result = 8;
                    break;
                case ZIP_ENCRYPTION_BLOWFISH:
                    result = 8;
                    break;
                case ZIP_ENCRYPTION_TWOFISH:
                    result = 16;
                    break;
                case ZIP_ENCRYPTION_RC4:
                    result = 0;
                    break;
                default:
                    result = 0;
                    break;
            }
        }
        else
            result = 0;
        return result;
    }

    /**
     * Names a compression method; ids outside the listed cases, such as 99, come back as "Unknown
     * (n)".
     */
    public static final String zipCompressionMethodName(int CompressionMethod)
    {
        String result = "";
        switch (CompressionMethod) {
            case ZIP_COMPRESSION_STORED:
                result = "Stored";
                break;
            case ZIP_COMPRESSION_SHRUNK:
                result = "Shrunk";
                break;
            case ZIP_COMPRESSION_REDUCE_1:
                result = "Reduce (1)";
                break;
            case ZIP_COMPRESSION_REDUCE_2:
                result = "Reduce (2)";
                break;
            case ZIP_COMPRESSION_REDUCE_3:
                result = "Reduce (3)";
                break;
            case ZIP_COMPRESSION_REDUCE_4:
                result = "Reduce (4)";
                break;
            case ZIP_COMPRESSION_IMPLODE:
                result = "Implode";
                break;
            case ZIP_COMPRESSION_TOKENIZING:
                result = "Tokenizing";
                break;
            case ZIP_COMPRESSION_DEFLATE:
                result = "Deflate";
                break;
            case ZIP_COMPRESSION_DEFLATE64:
                result = "Deflate64";
                break;
            case ZIP_COMPRESSION_TERSE_OLD:
                result = "Terse (old)";
                break;
            case ZIP_COMPRESSION_BZIP2:
                result = "BZip2";
                break;
            case ZIP_COMPRESSION_LZMA:
                result = "LZMA";
                break;
            case ZIP_COMPRESSION_TERSE_NEW:
                result = "Terse (new)";
                break;
            case ZIP_COMPRESSION_LZ77:
                result = "LZ77";
                break;
            case ZIP_COMPRESSION_WAVPACK:
                result = "WavPack";
                break;
            case ZIP_COMPRESSION_PPMD_V1:
                result = "PPMD v1";
                break;
            default:
                // The id is widened with & 0xffffffffL, so a negative input prints as its unsigned
                // 32-bit value, e.g. -1 gives "Unknown (4294967295)".
                String[] tempRef0 = new String[1];
                system.fpc_initialize_array_unicodestring(tempRef0,0);
                String[] tempRef1 = tempRef0;
                tempRef1[0] = result;
                String[] tempSet0 = new String[3];
                system.fpc_initialize_array_unicodestring(tempSet0,0);
                String[] tempSet1 = tempSet0;
                tempSet1[0] = "Unknown (";
                tempSet1[1] = SBStrUtils.intToStr(CompressionMethod & 0xffffffffL);
                tempSet1[2] = ")";
                system.fpc_unicodestr_concat_multi(tempRef1,tempSet1);
                result = tempRef1[0];
                break;
        }
        return result;
    }

    /**
     * Names a cipher id. Since ZIP_ENCRYPTION_UNKNOWN is -1 as a short, only its unsigned form
     * 65535 matches the "unknown" case; -1 itself reaches the default branch.
     */
    public static final String zipEncryptionAlgorithmName(int EncryptionAlgorithm)
    {
        String result = "";
        switch (EncryptionAlgorithm) {
            case ZIP_ENCRYPTION_NONE:
                result = "none";
                break;
            case ZIP_ENCRYPTION_DES:
                result = "DES";
                break;
            case ZIP_ENCRYPTION_RC2_OLD:
                result = "RC2 (old)";
                break;
            case ZIP_ENCRYPTION_3DES168:
                result = "3DES-168 (192)";
                break;
            case ZIP_ENCRYPTION_3DES112:
                result = "3DES-112 (128)";
                break;
            case ZIP_ENCRYPTION_AES128:
                result = "AES128";
                break;
            case ZIP_ENCRYPTION_AES192:
                result = "AES192";
                break;
            case ZIP_ENCRYPTION_AES256:
                result = "AES256";
                break;
            case ZIP_ENCRYPTION_RC2_NEW:
                result = "RC2 (new)";
                break;
            case ZIP_ENCRYPTION_BLOWFISH:
                result = "Blowfish";
                break;
            case ZIP_ENCRYPTION_TWOFISH:
                result = "Twofish";
                break;
            case ZIP_ENCRYPTION_RC4:
                result = "RC4";
                break;
            case 65535:
                result = "unknown";
                break;
            default:
                String[] tempRef0 = new String[1];
                system.fpc_initialize_array_unicodestring(tempRef0,0);
                String[] tempRef1 = tempRef0;
                tempRef1[0] = result;
                String[] tempSet0 = new String[3];
                system.fpc_initialize_array_unicodestring(tempSet0,0);
                String[] tempSet1 = tempSet0;
                tempSet1[0] = "Unknown (";
                // Widened the same way as in zipCompressionMethodName, so negative ids print as
                // unsigned 32-bit numbers.
                tempSet1[1] = SBStrUtils.intToStr(EncryptionAlgorithm & 0xffffffffL);
                tempSet1[2] = ")";
                system.fpc_unicodestr_concat_multi(tempRef1,tempSet1);
                result = tempRef1[0];
                break;
        }
        return result;
    }

    /**
     * Major is the low byte divided by 10 and minor the low byte modulo 10, e.g. 20 gives "2.0" and
     * 63 gives "6.3".
     */
    public static final String zipVersionStr(int Version)
    {
        String result = "";
        String[] tempRef0 = new String[1];
        system.fpc_initialize_array_unicodestring(tempRef0,0);
        String[] tempRef1 = tempRef0;
        tempRef1[0] = result;
        String[] tempSet0 = new String[3];
        system.fpc_initialize_array_unicodestring(tempSet0,0);
        String[] tempSet1 = tempSet0;
        // Only the low byte is used, so a value carrying a high byte such as 0x0314 (788) still
        // yields "2.0" from its low byte 20.
        tempSet1[0] = SBStrUtils.intToStr((((Version & 255) & 0xffffffffL) / (10 & 0xffffffffL)));
        tempSet1[1] = ".";
        tempSet1[2] = SBStrUtils.intToStr(((Version & 255) & 0xffffffffL) % 10L);
        system.fpc_unicodestr_concat_multi(tempRef1,tempSet1);
        result = tempRef1[0];
        return result;
    }

    /**
     * Returns the fixed name "utf-8"; it does not reflect the Cp850 charset that strToOEM and
     * strFromOEM use.
     */
    public static final String oemEncodingName()
    {
        String result = "";
        
        result = "utf-8";
        
                return result;
    }

    /**
     * Returns the fixed name "utf-8" for every call.
     */
    public static final String ansiEncodingName()
    {
        String result = "";
        
        result = "utf-8";
        
                return result;
    }

    /**
     * Copies Size bytes from SourcePosition in Source to DestPosition in Dest through a 256 KiB
     * buffer. Distinct streams are seeked once and copied front to back. For one stream used as
     * both ends, positions are re-seeked before each read and write because they share one
     * position; equal positions copy nothing. A read returning 0 ends the copy early, so a source
     * shorter than Size leaves the rest unwritten.
     */
    public static final void copyStreamPart(TElStream Source, long SourcePosition, TElStream Dest, long DestPosition, long Size)
    {
        byte[] Buffer = {};
        int count = 0;
        byte[][] tmpArray90 = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpArray90,0);
        byte[][] tmpArray91 = tmpArray90;
        tmpArray91[0] = Buffer;
        SBUtils.setLength(tmpArray91, 256 * 1024);
        Buffer = tmpArray91[0];
        // Separate streams keep their own positions, so one seek each is enough and reads and
        // writes can simply alternate.
        if (Dest != Source) {
            Source.seek(SourcePosition, TSBSeekOrigin.soFromBeginning);
            Dest.seek(DestPosition, TSBSeekOrigin.soFromBeginning);
            while (Size > 0) {
                // Each chunk is at most 256 KiB, and the cast to int is safe because min already
                // bounds it.
                count = (int)SBUtils.min(Size, (long)(256 * 1024));
                count = Source.read(Buffer,  0, count );
                Dest.write(Buffer, 0, count) ;
                Size = Size - count;
                // Stops when the source is exhausted; without it a zero-length read would leave
                // Size unchanged and loop forever.
                if (count == 0)
                    break;
            }
        }
        else if (DestPosition < SourcePosition) {
            // Moving data toward the start of one stream: copying front to back is fine because
            // each chunk is read before the write position reaches it.
            while (Size > 0) {
                count = (int)SBUtils.min(Size, (long)(256 * 1024));
                Source.seek(SourcePosition, TSBSeekOrigin.soFromBeginning);
                count = Source.read(Buffer,  0, count );
                Dest.seek(DestPosition, TSBSeekOrigin.soFromBeginning);
                Dest.write(Buffer, 0, count) ;
                Size = Size - count;
                SourcePosition = SourcePosition + count;
                DestPosition = DestPosition + count;
                if (count == 0)
                    break;
            }
        }
        else if (DestPosition > SourcePosition) {
            // Overlapping regions within one stream: copy from the end backwards
            SourcePosition = SourcePosition + Size;
            // Both positions now point just past their regions, e.g. moving 600 KiB from 0 to 100
            // KiB starts at 600 KiB and 700 KiB; the chunks then go 344K to 444K, 88K to 188K and
            // 0 to 100K, so no source byte is overwritten before it is read.
            DestPosition = DestPosition + Size;
            // Each pass reads the chunk ending at SourcePosition, writes it to the chunk ending at
            // DestPosition, then moves both ends back by the bytes read.
            while (Size > 0) {
                count = (int)SBUtils.min(Size, (long)(256 * 1024));
                Source.seek(SourcePosition - count, TSBSeekOrigin.soFromBeginning);
                count = Source.read(Buffer,  0, count );
                Dest.seek(DestPosition - count, TSBSeekOrigin.soFromBeginning);
                Dest.write(Buffer, 0, count) ;
                SourcePosition = SourcePosition - count;
                DestPosition = DestPosition - count;
                Size = Size - count;
                if (count == 0)
                    break;
            }
        }
    }

   /**
    * Encodes the string with Java's Cp850 charset; any failure, including an unsupported charset
    * or a null string, is rethrown unchanged through sneakyThrow without a throws clause.
    */
   static final byte[] strToOEM( String st )
    {
        try
        {
            byte[] ret = {};

            // getBytes(String) declares the checked UnsupportedEncodingException, which is why the
            // call sits inside the catch-all.
            ret = SBUtils.jByteArrayToByteArray( st.getBytes( "Cp850" ) );
            return ret;
        }
        catch( Throwable ex )
        {
            throw sneakyThrow( ex );
        }
    }

   /**
    * Decodes the bytes as Cp850 text; bytes that do not map to a character are replaced by the
    * charset decoder rather than rejected. Errors propagate unchanged through sneakyThrow.
    */
   static final String strFromOEM( byte[] bt )
    {
        try
        {
            String ret = "";

            ret = new String( SBUtils.byteArrayToJByteArray( bt ), "Cp850" );
            return ret;
        }
        catch( Throwable ex )
        {
            throw sneakyThrow( ex );
        }
    }

    // Rethrows the given exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The cast to T is erased at run time, so the original checked exception is thrown
        // unchanged without being declared; the RuntimeException return type only lets callers
        // write "throw sneakyThrow(ex)" so the compiler sees that control ends there.
        throw (T) thrown;
    }
}
