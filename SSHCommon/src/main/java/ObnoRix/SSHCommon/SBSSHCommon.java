/*
 * Holds SSH protocol constants and shared helpers. The helpers convert between Java strings and
 * the byte form carried on the wire, and provide a lazily created, process-wide byte array
 * manager. Encoding and decoding choose among the default encoding, UTF-8, or a caller-supplied
 * converter, and empty input returns an empty result before any converter runs. The memory manager
 * is created once under the global lock and then returned to every caller.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayManager;
import ObnoRix.Base.TPlConverter;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public final class SBSSHCommon {
    public static final short sbSSH1 = 1;
    public static final short sbSSH2 = 2;
    public static final int OBFUSCATE_MAGIC_VALUE = 200657534;
    public static final short OBFUSCATE_MAX_PADDING = 8192;
    public static final byte OBFUSCATE_SEED_LENGTH = 16;
    public static final short OBFUSCATE_HASH_ITERATIONS = 6000;
    public static final byte OBFUSCATE_KEY_LENGTH = 16;
    public static final byte CURVE25519_SIZE = 32;
    public static final String SNewPasswordRequest = "New password needed";
    public static final String SSessionRequestintTunnelsAreOnlyAllowed = "Session-requesting tunnel objects are only allowed";
    /**
     * Public and mutable, so reassigning it changes the default for all later readers.
     */
    public static TSSHStandardAlgorithmPriorityTemplate G_DefaultAlgorithmPriorityTemplate = TSSHStandardAlgorithmPriorityTemplate.sapDefault;
    /**
     * Volatile so the unlocked null check in sshMemoryManager sees a fully published instance set
     * by another thread.
     */
    static volatile TElByteArrayManager G_SSHMemoryManager = null;

    /*
     * Encoding from String to byte[]; with a converter, the input is passed
     * in the string's UTF16LE representation
    */
    public static final byte[] sshEncodeString(String S, boolean UseUTF8, TPlConverter Converter) {
        byte[] result = new byte[0];
        AnsistringClass InBuf = null;
        AnsistringClass OutBuf = null;
        // Null is treated as empty, so both null and "" produce an empty array rather than an
        // exception.
        int S_Length_ = (S == null) ? 0 : S.length();
        if (S_Length_ != 0) {
            if (Converter == null) {

                if (!UseUTF8)
                    result = SBStrUtils.strToDefEncoding(S);
                else
                    result = SBStrUtils.strToUTF8(S);
            } else {

                // The converter gets the UTF-16LE bytes of S wrapped as an AnsistringClass, and
                // its output bytes become the result as they are.
                InBuf = SBUtils.ansiStringOfBytes(SBUtils.getBytesUTF16LEStr(S));
                AnsistringClass convertedArray[] = new AnsistringClass[1];
                // The one-element array acts as an out-parameter: slot zero is initialised here
                // and then filled by convert.
                system.fpc_initialize_array_ansistring(convertedArray, 0);
                AnsistringClass[] convertedRef = convertedArray;

                Converter.convert(InBuf, convertedRef, (short) 0);

                OutBuf = convertedRef[0];
                result = SBUtils.bytesOfAnsiString(OutBuf);
            }
        } else
            result = SBUtils.emptyArray();
        return result;
    }

    /*
     * Decoding from byte[] to String; with a converter, the output is read
     * as the string's UTF16LE representation
    */

    public static final String sshDecodeString(byte[] Buf, boolean UseUTF8, TPlConverter Converter) {
        String result = "";

        AnsistringClass InBuf = null;
        AnsistringClass OutBuf = null;

        // A null buffer counts as empty and yields "", so the converter never sees null input.
        int Buf_Length_ = (Buf != null) ? Buf.length : 0;

        if (Buf_Length_ != 0) {

            if (Converter == null) {
                if (!UseUTF8)
                    result = SBStrUtils.defEncodingToStr(Buf);
                else
                    result = SBStrUtils.utf8ToStr(Buf);

            } else {

                InBuf = SBUtils.ansiStringOfBytes(Buf);
                AnsistringClass convertedArray[] = new AnsistringClass[1];
                system.fpc_initialize_array_ansistring(convertedArray, 0);
                AnsistringClass[] convertedRef = convertedArray;

                Converter.convert(InBuf, convertedRef, (short) 0);

                OutBuf = convertedRef[0];

                byte[] outBytes = SBUtils.bytesOfAnsiString(OutBuf);
                // A null converter output gives length zero, so the result becomes an empty string
                // instead of a failed read.
                int OutBuf_Length = (OutBuf == null) ? 0 : OutBuf.length();

                result = SBUtils.getStringUTF16LE(outBytes, 0, OutBuf_Length);
            }

        } else
            result = "";
        return result;
    }

    public static final TElByteArrayManager sshMemoryManager() {
        TElByteArrayManager result = null;

        // Double-checked locking: this first check skips the lock once the manager exists, and the
        // second check, under the lock, stops two threads that both saw null from creating two
        // instances.
        if (G_SSHMemoryManager == null) {

            SBUtils.acquireGlobalLock();

            try {

                if (G_SSHMemoryManager == null) {
                    G_SSHMemoryManager = new TElByteArrayManager();

                    SBUtils.registerGlobalObject(G_SSHMemoryManager);
                }

            } finally {
                // Released in finally so an exception from construction or registration does not
                // leave the global lock held.
                SBUtils.releaseGlobalLock();
            }
        }
        result = G_SSHMemoryManager;

        return result;
    }
}
