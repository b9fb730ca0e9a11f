/*
 * Static helpers for SSH key storage. Two passphrase-to-key derivations each chain two digest
 * passes, and a keyed digest is built over passphrase-derived material. Two builders encode RSA
 * and DSS private keys through the key-material classes, and byte-level helpers parse text lines
 * and write length-prefixed integers. Both blob builders call the encoder twice: the first call
 * reports the size needed, the buffer is resized, and the second call fills it. getLine measures a
 * line without moving the caller's position, while skipEOL moves a shared index and size past line
 * breaks. The class keeps no instance state; its methods are static and share nothing but the
 * constants.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TMessageDigest160;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.system;

public final class SBSSHKeyStorage {
    /**
     * Algorithm selectors; ALGORITHM_NOT_SPECIFIED lies well outside 0..2, so it cannot match a
     * real algorithm value.
     */
    public static final int ALGORITHM_RSA = 0;
    public static final int ALGORITHM_DSS = 1;
    public static final int ALGORITHM_ECDSA = 2;
    public static final int ALGORITHM_NOT_SPECIFIED = 65535;

    /**
     * Error codes form one consecutive block, 3329 through 3339.
     */
    public static final int SB_ERROR_SSH_KEYS_INVALID_PUBLIC_KEY = 3329;
    public static final int SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY = 3330;
    public static final int SB_ERROR_SSH_KEYS_FILE_READ_ERROR = 3331;
    public static final int SB_ERROR_SSH_KEYS_FILE_WRITE_ERROR = 3332;
    public static final int SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM = 3333;
    public static final int SB_ERROR_SSH_KEYS_INTERNAL_ERROR = 3334;
    public static final int SB_ERROR_SSH_KEYS_BUFFER_TOO_SMALL = 3335;
    public static final int SB_ERROR_SSH_KEYS_NO_PRIVATE_KEY = 3336;
    public static final int SB_ERROR_SSH_KEYS_INVALID_PASSPHRASE = 3337;
    public static final int SB_ERROR_SSH_KEYS_UNSUPPORTED_PEM_ALGORITHM = 3338;
    public static final int SB_ERROR_SSH_KEYS_UNSUPPORTED_CURVE = 3339;

    /**
     * Builds a 24-byte key in two digest passes. The first digest of the passphrase, cut or
     * zero-extended to 24 bytes, supplies bytes 0..15. Hashing the passphrase again, followed by
     * those 16 bytes, supplies bytes 16..23 from the first 8 bytes of that second digest. A null
     * passphrase is hashed as zero bytes.
     */
    static final byte[] sshcomDeriveKey(byte[] Passphrase) {
        byte[] Result = new byte[0];
        byte[] Tmp = new byte[0];
        TElHashFunction HashFunc = new TElHashFunction(28930, null);

        try {
            HashFunc.update(Passphrase, 0, Passphrase != null ? Passphrase.length : 0);
            Result = HashFunc.finish();
            Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, (Object) (new byte[24]), false, true);
            HashFunc.reset();
            HashFunc.update(Passphrase, 0, Passphrase != null ? Passphrase.length : 0);
            // Only the first 16 bytes of the first digest are fed back, the part that stays in the
            // final key.
            HashFunc.update(Result, 0, 16);
            Tmp = HashFunc.finish();
            Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, (Object) (new byte[24]), false, true);
            SBUtils.sbMove(Tmp, 0, Result, 16, 8);
            return Result;
        } finally {
            // The hash object is freed and Tmp released even when hashing throws; the returned
            // Result is not touched here.
            Object[] Freed = new Object[]{HashFunc};
            SBUtils.freeAndNil(Freed);
            HashFunc = (TElHashFunction) Freed[0];

            byte[][] Init = new byte[1][];
            system.fpc_initialize_array_dynarr(Init, 0);
            byte[][] Holder = Init;
            Holder[0] = Tmp;
            SBUtils.releaseArray(Holder);
            Tmp = Holder[0];
        }
    }

    /**
     * Encodes an RSA private key blob. It first computes the CRT exponents d mod (p-1) and d mod
     * (q-1) with TLInt arithmetic. When CheckU is set, it also orders P and Q so that U is the
     * inverse of the chosen Q modulo the chosen P. With CheckU false, P and Q are used as given
     * and U is passed through unchecked.
     */
    static final byte[] buildPKCSRSABlob(byte[] PublicModulus, byte[] PublicExponent, byte[] PrivateExponent, byte[] P, byte[] Q, byte[] U, boolean CheckU) {
        TSBInteger Len = new TSBInteger();
        byte[] Result = new byte[0];
        byte[] DMP1 = new byte[0];
        byte[] DMQ1 = new byte[0];
        byte[] RealP = new byte[0];
        byte[] RealQ = new byte[0];
        TLInt LP = (TLInt) null;
        TLInt LQ = (TLInt) null;
        TLInt LD = (TLInt) null;
        TLInt LU = (TLInt) null;
        TLInt LRes = (TLInt) null;
        int L = 0;
        TLInt[] Created = new TLInt[1];
        SBMath.lCreate(Created);
        LP = Created[0];

        TLInt[] Ref;
        Created = new TLInt[1];
        SBMath.lCreate(Created);
        LQ = Created[0];
        Created = new TLInt[1];
        SBMath.lCreate(Created);
        LD = Created[0];
        Created = new TLInt[1];
        SBMath.lCreate(Created);
        LU = Created[0];
        Created = new TLInt[1];
        SBMath.lCreate(Created);
        LRes = Created[0];

        try {
            Ref = new TLInt[]{LP};
            SBUtils.pointerToLInt(Ref, P);
            LP = Ref[0];
            Ref = new TLInt[]{LQ};
            SBUtils.pointerToLInt(Ref, Q);
            LQ = Ref[0];
            if (!CheckU) {
                RealP = P;
                RealQ = Q;
            } else {
                // U must be the inverse of Q modulo P; otherwise P and Q are swapped
                Ref = new TLInt[]{LU};
                SBUtils.pointerToLInt(Ref, U);
                LU = Ref[0];
                Ref = new TLInt[]{LRes};
                SBMath.lMult(LQ, LU, Ref);
                LRes = Ref[0];
                Ref = new TLInt[]{LD};
                SBMath.lMod(LRes, LP, Ref);
                LD = Ref[0];
                // The product mod P must be exactly one digit equal to 1. Example: P=11, Q=7, U=2
                // gives 14 mod 11 = 3, so the else branch swaps to RealP=7 and RealQ=11, for which
                // 11*2 mod 7 = 1.
                if (LD.Length == 1 && LD.Digits[0] == 1) {
                    RealP = P;
                    RealQ = Q;
                } else {
                    // The swap covers both the byte arrays given to the encoder and LP/LQ, which
                    // the CRT exponents below are computed from.
                    RealP = Q;
                    RealQ = P;
                    TLInt[] SwapP = new TLInt[]{LP};
                    TLInt[] SwapQ = new TLInt[]{LQ};
                    SBMath.lSwap(SwapP, SwapQ);
                    LP = SwapP[0];
                    LQ = SwapQ[0];
                }
            }

            // LP and LQ become p-1 and q-1. LD, used as scratch for the check above, is then
            // reloaded with the private exponent.
            Ref = new TLInt[]{LP};
            SBMath.lDec(Ref);
            LP = Ref[0];
            Ref = new TLInt[]{LQ};
            SBMath.lDec(Ref);
            LQ = Ref[0];
            Ref = new TLInt[]{LD};
            SBUtils.pointerToLInt(Ref, PrivateExponent);
            LD = Ref[0];
            Ref = new TLInt[]{LRes};
            // DMP1 = d mod (p-1); for example, d=23 and p=11 give 23 mod 10 = 3.
            SBMath.lMod(LD, LP, Ref);
            LRes = Ref[0];
            // Length counts TLInt digits, so the buffer gets four bytes per digit.
            L = LRes.Length << 2;
            DMP1 = (byte[]) system.fpc_setlength_dynarr_generic(DMP1, (Object) (new byte[L]), false, true);
            byte[][] DMP1Init = new byte[1][];
            system.fpc_initialize_array_dynarr(DMP1Init, 0);
            byte[][] DMP1Holder = DMP1Init;
            DMP1Holder[0] = DMP1;
            int[] DMP1Len = new int[]{L};
            SBUtils.lIntToPointer(LRes, DMP1Holder, DMP1Len);
            DMP1 = DMP1Holder[0];
            L = DMP1Len[0];
            Ref = new TLInt[]{LRes};
            // DMQ1 = d mod (q-1), reusing LRes and computed the same way as DMP1.
            SBMath.lMod(LD, LQ, Ref);
            LRes = Ref[0];
            L = LRes.Length << 2;
            DMQ1 = (byte[]) system.fpc_setlength_dynarr_generic(DMQ1, (Object) (new byte[L]), false, true);
            byte[][] DMQ1Init = new byte[1][];
            system.fpc_initialize_array_dynarr(DMQ1Init, 0);
            byte[][] DMQ1Holder = DMQ1Init;
            DMQ1Holder[0] = DMQ1;
            int[] DMQ1Len = new int[]{L};
            SBUtils.lIntToPointer(LRes, DMQ1Holder, DMQ1Len);
            DMQ1 = DMQ1Holder[0];
            L = DMQ1Len[0];
        } finally {
            // All five big integers are destroyed whether or not the arithmetic above throws.
            Ref = new TLInt[]{LP};
            SBMath.lDestroy(Ref);
            LP = Ref[0];
            Ref = new TLInt[]{LQ};
            SBMath.lDestroy(Ref);
            LQ = Ref[0];
            Ref = new TLInt[]{LD};
            SBMath.lDestroy(Ref);
            LD = Ref[0];
            Ref = new TLInt[]{LU};
            SBMath.lDestroy(Ref);
            LU = Ref[0];
            Ref = new TLInt[]{LRes};
            SBMath.lDestroy(Ref);
            LRes = Ref[0];
        }

        // Len starts at zero with an empty Result, so the first encode has no room and only
        // reports the size it needs.
        TSBInteger.assign(0).fpcDeepCopy(Len);
        TElRSAKeyMaterial RSAKey = new TElRSAKeyMaterial();

        byte[] Encoded;
        try {
            // First call obtains the required size, second one encodes
            RSAKey.encodePrivateKey(PublicModulus, 0, PublicModulus != null ? PublicModulus.length : 0, PublicExponent, 0, PublicExponent != null ? PublicExponent.length : 0, PrivateExponent, 0, PrivateExponent != null ? PrivateExponent.length : 0, RealP, 0, RealP != null ? RealP.length : 0, RealQ, 0, RealQ != null ? RealQ.length : 0, DMP1, 0, DMP1 != null ? DMP1.length : 0, DMQ1, 0, DMQ1 != null ? DMQ1.length : 0, U, 0, U != null ? U.length : 0, Result, 0, Len);
            Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, (Object) (new byte[TSBInteger.assign(Len)]), false, true);
            RSAKey.encodePrivateKey(PublicModulus, 0, PublicModulus != null ? PublicModulus.length : 0, PublicExponent, 0, PublicExponent != null ? PublicExponent.length : 0, PrivateExponent, 0, PrivateExponent != null ? PrivateExponent.length : 0, RealP, 0, RealP != null ? RealP.length : 0, RealQ, 0, RealQ != null ? RealQ.length : 0, DMP1, 0, DMP1 != null ? DMP1.length : 0, DMQ1, 0, DMQ1 != null ? DMQ1.length : 0, U, 0, U != null ? U.length : 0, Result, 0, Len);
            // Trims Result to the length the second call reports as written.
            Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, (Object) (new byte[TSBInteger.assign(Len)]), false, true);
            Encoded = Result;
        } finally {
            Object[] Freed = new Object[]{RSAKey};
            SBUtils.freeAndNil(Freed);
            RSAKey = (TElRSAKeyMaterial) Freed[0];
            // RealP and RealQ are references to the caller's P and Q arrays, in either order, not
            // copies, and they are handed to releaseArray here.
            byte[][] Init = new byte[1][];
            system.fpc_initialize_array_dynarr(Init, 0);
            byte[][] PHolder = Init;
            PHolder[0] = RealP;
            SBUtils.releaseArray(PHolder);
            RealP = PHolder[0];
            Init = new byte[1][];
            system.fpc_initialize_array_dynarr(Init, 0);
            byte[][] QHolder = Init;
            QHolder[0] = RealQ;
            SBUtils.releaseArray(QHolder);
            RealQ = QHolder[0];
        }

        return Encoded;
    }

    /**
     * Encodes DSA parameters P, Q, G, public Y and private X into a private key blob. An empty
     * buffer and Len 0 let the first encodePrivateKey report the size. The buffer is then resized,
     * and the second call fills it and reports the final length. Null inputs are passed with
     * length 0.
     */
    static final byte[] buildPKCSDSSBlob(byte[] P, byte[] Q, byte[] G, byte[] Y, byte[] X) {
        byte[] Result = new byte[0];
        int Len = 0;
        Result = new byte[0];
        TElDSAKeyMaterial DSAKey = new TElDSAKeyMaterial();

        try {
            Len = 0;
            int PLen = P != null ? P.length : 0;
            int QLen = Q != null ? Q.length : 0;
            int GLen = G != null ? G.length : 0;
            int YLen = Y != null ? Y.length : 0;
            int XLen = X != null ? X.length : 0;
            byte[][] Init = new byte[1][];
            system.fpc_initialize_array_dynarr(Init, 0);
            byte[][] Buffer = Init;
            Buffer[0] = Result;
            int[] LenRef = new int[]{Len};
            DSAKey.encodePrivateKey(P, 0, PLen, Q, 0, QLen, G, 0, GLen, Y, 0, YLen, X, 0, XLen, Buffer, 0, LenRef);
            Result = Buffer[0];
            Len = LenRef[0];
            Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, (Object) (new byte[Len]), false, true);
            PLen = P != null ? P.length : 0;
            QLen = Q != null ? Q.length : 0;
            GLen = G != null ? G.length : 0;
            YLen = Y != null ? Y.length : 0;
            XLen = X != null ? X.length : 0;
            Init = new byte[1][];
            system.fpc_initialize_array_dynarr(Init, 0);
            Buffer = Init;
            Buffer[0] = Result;
            LenRef = new int[]{Len};
            DSAKey.encodePrivateKey(P, 0, PLen, Q, 0, QLen, G, 0, GLen, Y, 0, YLen, X, 0, XLen, Buffer, 0, LenRef);
            Result = Buffer[0];
            Len = LenRef[0];
            // Cut to the length written by the second call.
            Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, (Object) (new byte[Len]), false, true);
            return Result;
        } finally {
            // DSAKey is freed on both the normal and the exceptional path.
            Object[] Freed = new Object[]{DSAKey};
            SBUtils.freeAndNil(Freed);
            DSAKey = (TElDSAKeyMaterial) Freed[0];
        }
    }

    /**
     * Derives a 32-byte key. The digest of a four-byte big-endian counter 0 followed by the
     * passphrase bytes is extended to 32 bytes and keeps its leading 20 bytes. The digest with
     * counter 1 then supplies its first 12 bytes at offsets 20..31.
     */
    static final byte[] puTTYDeriveKey(String Passphrase) {
        byte[] Result = new byte[0];
        byte[] Buf = new byte[0];
        byte[] PwdBuf = new byte[0];
        TElHashFunction HashFunc = new TElHashFunction(28929, null);

        try {
            PwdBuf = SBUtils.bytesOfString(Passphrase);
            Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, (Object) (new byte[4]), false, true);
            SBUtils.fillChar(Buf, 4, (byte) 0, 0);
            HashFunc.update(Buf, 0, 4);
            HashFunc.update(PwdBuf, 0, PwdBuf != null ? PwdBuf.length : 0);
            Result = HashFunc.finish();
            HashFunc.reset();
            // The zero-filled counter becomes 00 00 00 01 by setting only its last byte.
            Buf[3] = 1;
            HashFunc.update(Buf, 0, 4);
            HashFunc.update(PwdBuf, 0, PwdBuf != null ? PwdBuf.length : 0);
            // Buf now holds the second digest in place of the counter, which is no longer needed.
            Buf = HashFunc.finish();
            Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, (Object) (new byte[32]), false, true);
            SBUtils.sbMove(Buf, 0, Result, 20, 12);
            return Result;
        } finally {
            Object[] Freed = new Object[]{HashFunc};
            SBUtils.freeAndNil(Freed);
            HashFunc = (TElHashFunction) Freed[0];
            byte[][] BufInit = new byte[1][];
            system.fpc_initialize_array_dynarr(BufInit, 0);
            byte[][] BufHolder = BufInit;
            BufHolder[0] = Buf;
            byte[][] PwdInit = new byte[1][];
            system.fpc_initialize_array_dynarr(PwdInit, 0);
            byte[][] PwdHolder = PwdInit;
            PwdHolder[0] = PwdBuf;
            SBUtils.releaseArrays(BufHolder, PwdHolder);
            Buf = BufHolder[0];
            PwdBuf = PwdHolder[0];
        }
    }

    /**
     * Computes a keyed digest of Data in HMAC form with a 64-byte block. The key is the digest of
     * PUTTYKEY_MAC_BEGIN followed by the passphrase bytes. The result is H(outer pad || H(inner
     * pad || Data)), converted into a TMessageDigest160.
     */
    static final TMessageDigest160 puTTYHMACSimple(String Passphrase, byte[] Data) {
        TMessageDigest160 Result = new TMessageDigest160();
        byte[] Tmp = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Foo = new byte[0];
        byte[] Value = new byte[0];
        byte[] Key = new byte[0];
        TElHashFunction HashFunc = (TElHashFunction) null;
        int Index = 0;
        int Len = 0;
        Value = SBUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.PUTTYKEY_MAC_BEGIN), SBUtils.bytesOfString(Passphrase));
        TElHashFunction HashFunc2 = new TElHashFunction(28929, null);

        try {
            HashFunc2.update(Value, 0, Value != null ? Value.length : 0);
            Key = HashFunc2.finish();
        } finally {
            Object[] Freed = new Object[]{HashFunc2};
            SBUtils.freeAndNil(Freed);
            HashFunc2 = (TElHashFunction) Freed[0];
        }

        // Inner pad (0x36)
        Foo = (byte[]) system.fpc_setlength_dynarr_generic(Foo, (Object) (new byte[64]), false, true);
        // The key must be at most 64 bytes; a longer key would overrun Foo and give fillChar a
        // negative count.
        Len = Key != null ? Key.length : 0;
        int Last = Len - 1;
        Index = 0;
        // The pre-decrement followed by do-while visits indices 0..Last. An empty key skips the
        // loop and leaves an all-0x36 pad. Example: key byte 0x01 becomes 0x37.
        if (Last >= Index) {
            --Index;

            do {
                ++Index;
                Foo[Index] = (byte) ((Key[Index] & 255 ^ 54) & 255);
            } while (Last > Index);
        }

        // Bytes from Len up to 63 take the bare pad value.
        SBUtils.fillChar(Foo, 64 - Len, (byte) 54, Len);
        HashFunc = new TElHashFunction(28929, null);
        HashFunc2 = new TElHashFunction(28929, null);

        try {
            // The inner pad is absorbed now because Foo is overwritten with the outer pad next, so
            // the order of these steps matters.
            HashFunc.update(Foo, 0, 64);
            // Outer pad (0x5C)
            Last = Len - 1;
            Index = 0;
            if (Last >= Index) {
                --Index;

                do {
                    ++Index;
                    // Same walk as the inner pad; key byte 0x01 becomes 0x5D here.
                    Foo[Index] = (byte) ((Key[Index] & 255 ^ 92) & 255);
                } while (Last > Index);
            }

            SBUtils.fillChar(Foo, 64 - Len, (byte) 92, Len);
            HashFunc2.update(Foo, 0, 64);
            // Both pads have been absorbed, so Foo is zeroed before the data is hashed.
            system.fillchar(Foo, 64, (byte) 0);
            HashFunc.update(Data, 0, Data != null ? Data.length : 0);
            Tmp = HashFunc.finish();
            // Only the first 20 bytes of the inner digest enter the outer hash, matching the
            // 160-bit digest type returned.
            HashFunc2.update(Tmp, 0, 20);
            Tmp2 = HashFunc2.finish();
            SBUtils.binaryToDigest(Tmp2, Result);
        } finally {
            Object[] Freed = new Object[]{HashFunc};
            SBUtils.freeAndNil(Freed);
            HashFunc = (TElHashFunction) Freed[0];
            Freed = new Object[]{HashFunc2};
            SBUtils.freeAndNil(Freed);
            HashFunc2 = (TElHashFunction) Freed[0];
            byte[][] Init = new byte[1][];
            system.fpc_initialize_array_dynarr(Init, 0);
            byte[][] Holder = Init;
            Holder[0] = Tmp;
            SBUtils.releaseArray(Holder);
            Tmp = Holder[0];
            Init = new byte[1][];
            system.fpc_initialize_array_dynarr(Init, 0);
            Holder = Init;
            Holder[0] = Tmp2;
            SBUtils.releaseArray(Holder);
            Tmp2 = Holder[0];
            Init = new byte[1][];
            system.fpc_initialize_array_dynarr(Init, 0);
            Holder = Init;
            Holder[0] = Foo;
            SBUtils.releaseArray(Holder);
            Foo = Holder[0];
            Init = new byte[1][];
            system.fpc_initialize_array_dynarr(Init, 0);
            Holder = Init;
            Holder[0] = Value;
            SBUtils.releaseArray(Holder);
            Value = Holder[0];
        }

        return Result;
    }

    /**
     * Advances Index and decrements Size past any run of CR (13) and LF (10) bytes, both passed as
     * one-element arrays so the caller sees the new values. It stops at the first other byte or
     * when Size reaches 0. Example: "\r\nA" with Size 3 moves Index by 2 and leaves Size 1.
     */
    static final void skipEOL(byte[] P, int[] Index, int[] Size) {
        while (true) {
            if (Size[0] > 0) {
                int C = P[Index[0]] & 255;
                if (C == 13 || C == 10) {
                    ++Index[0];
                    --Size[0];
                    continue;
                }
            }

            return;
        }
    }

    /**
     * Returns the number of bytes before the next CR or LF, or before Size runs out. ColonFound is
     * set when a ':' (58) occurs among those bytes. Index and Size are copies, so the caller's
     * position does not move. Example: "Key: v\r\n" returns 6 with ColonFound true.
     */
    static final int getLine(byte[] P, int Index, int Size, TSBBoolean ColonFound) {
        int Result = 0;
        Result = 0;
        TSBBoolean.assign(false).fpcDeepCopy(ColonFound);

        while (Size > 0) {
            int C = P[Index] & 255;
            if (C == 13 || C == 10) {
                break;
            }

            if ((P[Index] & 255) == 58) {
                TSBBoolean.assign(true).fpcDeepCopy(ColonFound);
            }

            ++Index;
            --Size;
            ++Result;
        }

        return Result;
    }

    /**
     * Writes S as a four-byte big-endian length followed by the bytes. If the first byte is 0x80
     * or higher, a zero byte is inserted and counted in the length. Example: {0x80, 0x01} becomes
     * 00 00 00 03 00 80 01.
     */
    static final byte[] writeInt(byte[] S) {
        byte[] Result = new byte[0];
        int Size = 0;
        boolean F = false;
        Size = S != null ? S.length : 0;
        F = false;
        // A leading zero byte keeps values with the high bit set positive
        if ((S != null ? S.length : 0) > 0 && (S[0] & 255) >= 128) {
            ++Size;
            F = true;
        }

        // The length is written big-endian; for example, Size 300 gives 00 00 01 2C.
        Result = (byte[]) system.fpc_setlength_dynarr_generic(Result, (Object) (new byte[4]), false, true);
        Result[0] = (byte) (Size >>> 24 & 255);
        Result[1] = (byte) ((Size >>> 16 & 255) & 255);
        Result[2] = (byte) ((Size >>> 8 & 255) & 255);
        Result[3] = (byte) (Size & 255);
        if (!F) {
            Result = SBUtils.sbConcatArrays(Result, S);
        } else {
            byte[][] Init = new byte[3][];
            system.fpc_initialize_array_dynarr(Init, 0);
            byte[][] Parts = Init;
            Parts[0] = Result;
            Parts[1] = SBUtils.getByteArrayFromByte((byte) 0);
            Parts[2] = S;
            Result = SBUtils.sbConcatMultipleArrays(Parts);
        }

        return Result;
    }

    public SBSSHKeyStorage() {
    }
}
