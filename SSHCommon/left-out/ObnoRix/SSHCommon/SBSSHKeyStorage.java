/*
 * Turns passphrases into symmetric keys, builds private-key blobs and handles byte-level text and
 * integer encoding for SSH key storage. sshcomDeriveKey and puTTYDeriveKey stretch a passphrase
 * into a 24- or 32-byte key by joining two hash outputs. puTTYHMACSimple computes an HMAC-SHA-1
 * whose key is a hash of a fixed prefix plus the passphrase. buildPKCSRSABlob and buildPKCSDSSBlob
 * pass key components to key-material encoders, each calling the encoder once to learn the size
 * and again to fill the buffer. skipEOL, getLine and writeInt handle line-oriented input and
 * length-prefixed output; every method is static and keeps no shared state.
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

/**
 * Has only static members and is final, so it cannot be subclassed.
 */
public final class SBSSHKeyStorage
{
    /**
     * Algorithm selector values; ALGORITHM_NOT_SPECIFIED sits at 0xffff, outside the 0 to 2 range
     * of the others.
     */
    public static final int ALGORITHM_RSA = 0;
    public static final int ALGORITHM_DSS = 1;
    public static final int ALGORITHM_ECDSA = 2;
    public static final int ALGORITHM_NOT_SPECIFIED = 0xffff;
    /**
     * Error codes fill the contiguous range 3329 to 3339.
     */
    public static final int 
            SB_ERROR_SSH_KEYS_INVALID_PUBLIC_KEY = 3329,
            SB_ERROR_SSH_KEYS_INVALID_PRIVATE_KEY = 3330,
            SB_ERROR_SSH_KEYS_FILE_READ_ERROR = 3331,
            SB_ERROR_SSH_KEYS_FILE_WRITE_ERROR = 3332,
            SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM = 3333,
            SB_ERROR_SSH_KEYS_INTERNAL_ERROR = 3334,
            SB_ERROR_SSH_KEYS_BUFFER_TOO_SMALL = 3335,
            SB_ERROR_SSH_KEYS_NO_PRIVATE_KEY = 3336,
            SB_ERROR_SSH_KEYS_INVALID_PASSPHRASE = 3337,
            SB_ERROR_SSH_KEYS_UNSUPPORTED_PEM_ALGORITHM = 3338,
            SB_ERROR_SSH_KEYS_UNSUPPORTED_CURVE = 3339;

    /**
     * Returns 24 bytes: MD5(p) followed by the first 8 bytes of MD5(p || MD5(p)); a null
     * passphrase is hashed as zero bytes.
     */
    static final byte[] sshcomDeriveKey(byte[] Passphrase)
    {
        byte[] result = new byte[0];
        byte[] Tmp  = new byte[0];
        TElHashFunction HashFunc  = null;

        // 28930: MD5
        HashFunc = new TElHashFunction(28930, null);
        try
        {
            HashFunc.update(Passphrase, 0, Passphrase != null ? Passphrase.length : 0);
            // The first digest is 16 bytes; widening to 24 leaves result[16..23] for bytes from
            // the second round.
            result = HashFunc.finish();
            byte[][] resultRef_0 = new byte[][] { result };
            SBUtils.setLength(resultRef_0, 24);
            result = resultRef_0[0];
            HashFunc.reset();
            // The second round hashes the passphrase again followed by the 16-byte first digest,
            // so the tail depends on both.
            HashFunc.update(Passphrase, 0, Passphrase != null ? Passphrase.length : 0);
			HashFunc.update(result, 0, 16);
			Tmp = HashFunc.finish();
            byte[][] resultRef_2 = new byte[][] { result };
            SBUtils.setLength(resultRef_2, 24);
            result = resultRef_2[0];
			// Only 8 of the second digest's bytes are kept, at result offsets 16 to 23, giving 16
			// + 8 = 24.
			SBUtils.sbMove(Tmp, 0, result, 16, 8);
        }
        finally
        {
        	// Runs even if hashing throws; result is not released because it is returned.
        	Object[] HashFuncRef_4 = new Object[] { HashFunc };
            SBUtils.freeAndNil(HashFuncRef_4);
            HashFunc = (TElHashFunction) HashFuncRef_4[0];
            byte[][] TmpRef_5 = new byte[][] { Tmp };
            SBUtils.releaseArray(TmpRef_5);
            Tmp = TmpRef_5[0];
        }
        return result;
    }

    /**
     * Encodes an RSA private key from byte-array components and derives the CRT exponents d mod
     * (p-1) and d mod (q-1) itself.
     */
    static final byte[] buildPKCSRSABlob(byte[] PublicModulus, byte[] PublicExponent,
            byte[] PrivateExponent, byte[] P, byte[] Q, byte[] U, boolean CheckU)
    {
    	TSBInteger Len = new TSBInteger();
        byte[] result = new byte[0];
        byte[] DMP1  = new byte[0];
        byte[] DMQ1  = new byte[0];
        byte[] RealP  = new byte[0];
        byte[] RealQ  = new byte[0];
        TLInt LP  = null;
        TLInt LQ  = null;
        TLInt LD  = null;
        TLInt LU  = null;
        TLInt LRes  = null;
        int LenBytes = 0;
        TElRSAKeyMaterial RSAKey  = null;

        result = new byte[0];

        // All five big integers are created before the try, so the finally can destroy each of
        // them.
        TLInt[] LPRef_0 = new TLInt[1];
        SBMath.lCreate(LPRef_0);
        LP = LPRef_0[0];
        TLInt[] LQRef_0 = new TLInt[1];
        SBMath.lCreate(LQRef_0);
        LQ = LQRef_0[0];
        TLInt[] LDRef_0 = new TLInt[1];
        SBMath.lCreate(LDRef_0);
        LD = LDRef_0[0];
        TLInt[] LURef_0 = new TLInt[1];
        SBMath.lCreate(LURef_0);
        LU = LURef_0[0];
        TLInt[] LResRef_0 = new TLInt[1];
        SBMath.lCreate(LResRef_0);
        LRes = LResRef_0[0];
        try
        {
        	TLInt[] LPRef_1 = new TLInt[] { LP };
            SBUtils.pointerToLInt(LPRef_1, P);
            LP = LPRef_1[0];
            TLInt[] LQRef_1 = new TLInt[] { LQ };
            SBUtils.pointerToLInt(LQRef_1, Q);
            LQ = LQRef_1[0];
            // Without CheckU the primes keep their given order and U is not examined.
            if (!CheckU)
            {
                RealP = P;
                RealQ = Q;
            }
            else
            {
            	TLInt[] LURef_1 = new TLInt[] { LU };
                SBUtils.pointerToLInt(LURef_1, U);
                LU = LURef_1[0];
                TLInt[] LResRef_1 = new TLInt[] { LRes };
                // LD briefly holds Q*U mod P; it is overwritten with the private exponent further
                // down.
                SBMath.lMult(LQ, LU, LResRef_1);
                LRes = LResRef_1[0];
                TLInt[] LDRef_1 = new TLInt[] { LD };
                SBMath.lMod(LRes, LP, LDRef_1);
                LD = LDRef_1[0];
                // P and Q are swapped when U is not the inverse of Q modulo P
                if ((LD.Length != 1) || ((LD.Digits[0]) != 1))
                {
                    // Swapping both the byte arrays and LP/LQ keeps the encoded primes and the CRT
                    // exponents below in matching order. If Q*U mod P is exactly 1 nothing
                    // changes; any other value, such as 0 or 5, swaps them.
                    RealP = Q;
                    RealQ = P;
                    TLInt[] LPRef_2 = new TLInt[] { LP };
                    TLInt[] LQRef_2 = new TLInt[] { LQ };
                    SBMath.lSwap(LPRef_2, LQRef_2);
                    LP = LPRef_2[0];
                    LQ = LQRef_2[0];
                }
                else
                {
                    RealP = P;
                    RealQ = Q;
                }
            }

            // p and q become p-1 and q-1 in place, the moduli for the two CRT exponents.
            TLInt[] LPRef_3 = new TLInt[] { LP };
            SBMath.lDec(LPRef_3);
            LP = LPRef_3[0];
            TLInt[] LQRef_3 = new TLInt[] { LQ };
            SBMath.lDec(LQRef_3);
            LQ = LQRef_3[0];
    		TLInt[] LDRef_3 = new TLInt[] { LD };
            SBUtils.pointerToLInt(LDRef_3, PrivateExponent);
            LD = LDRef_3[0];
            TLInt[] LResRef_3 = new TLInt[] { LRes };
            SBMath.lMod(LD, LP, LResRef_3);
            LRes = LResRef_3[0];
            // Length counts digits and the shift multiplies by four, so 32 digits give 128 bytes;
            // lIntToPointer may update LenBytes through its reference.
            LenBytes = LRes.Length << 2;
            byte[][] DMP1Ref_7 = new byte[][] { DMP1 };
            SBUtils.setLength(DMP1Ref_7, LenBytes);
            DMP1 = DMP1Ref_7[0];
            byte[][] DMP1Ref_11 = new byte[][] { DMP1 };
            int[] LenBytesRef_11 = new int[] { LenBytes };
            SBUtils.lIntToPointer(LRes, DMP1Ref_11, LenBytesRef_11);
            DMP1 = DMP1Ref_11[0];
            LenBytes = LenBytesRef_11[0];
            TLInt[] LResRef_4 = new TLInt[] { LRes };
            // LD still holds the private exponent, so the same value is now reduced modulo q-1.
            SBMath.lMod(LD, LQ, LResRef_4);
            LRes = LResRef_4[0];
            LenBytes = LRes.Length << 2;
            byte[][] DMQ1Ref_14 = new byte[][] { DMQ1 };
            SBUtils.setLength(DMQ1Ref_14, LenBytes);
            DMQ1 = DMQ1Ref_14[0];
            byte[][] DMQ1Ref_18 = new byte[][] { DMQ1 };
            int[] LenBytesRef_18 = new int[] { LenBytes };
            SBUtils.lIntToPointer(LRes, DMQ1Ref_18, LenBytesRef_18);
            DMQ1 = DMQ1Ref_18[0];
            LenBytes = LenBytesRef_18[0];
        }
        finally
        {
        	// Big integers are destroyed before encoding; only the byte arrays carry the derived
        	// values forward.
        	TLInt[] LPRef_5 = new TLInt[] { LP };
            SBMath.lDestroy(LPRef_5);
            LP = LPRef_5[0];
            TLInt[] LQRef_5 = new TLInt[] { LQ };
            SBMath.lDestroy(LQRef_5);
            LQ = LQRef_5[0];
            TLInt[] LDRef_5 = new TLInt[] { LD };
            SBMath.lDestroy(LDRef_5);
            LD = LDRef_5[0];
            TLInt[] LURef_5 = new TLInt[] { LU };
            SBMath.lDestroy(LURef_5);
            LU = LURef_5[0];
            TLInt[] LResRef_5 = new TLInt[] { LRes };
            SBMath.lDestroy(LResRef_5);
            LRes = LResRef_5[0];
        }

        // Len starts at zero, so the first encodePrivateKey call gets an empty output buffer and
        // length zero.
        TSBInteger.assign(0).fpcDeepCopy(Len);
        RSAKey = new TElRSAKeyMaterial();
        try
        {
            RSAKey.encodePrivateKey(PublicModulus, 0, PublicModulus != null ? PublicModulus.length : 0, PublicExponent,
                    0, PublicExponent != null ? PublicExponent.length : 0,  PrivateExponent, 0, PrivateExponent != null ? PrivateExponent.length : 0, RealP, 0, RealP != null ? RealP.length : 0,
                    RealQ, 0, RealQ != null ? RealQ.length : 0, DMP1, 0, DMP1 != null ? DMP1.length : 0, DMQ1, 0, DMQ1 != null ? DMQ1.length : 0,
                    U, 0, U != null ? U.length : 0, result, 0, Len);
            // The length left in Len sizes result for the second call, and the setLength after it
            // cuts result to the length the encoder reports.
            byte[][] resultRef_28 = new byte[][] { result };
            SBUtils.setLength(resultRef_28, TSBInteger.assign(Len));
            result = resultRef_28[0];
            RSAKey.encodePrivateKey(PublicModulus, 0, PublicModulus != null ? PublicModulus.length : 0, PublicExponent,
                    0, PublicExponent != null ? PublicExponent.length : 0,  PrivateExponent, 0, PrivateExponent != null ? PrivateExponent.length : 0, RealP, 0, RealP != null ? RealP.length : 0,
                    RealQ, 0, RealQ != null ? RealQ.length : 0, DMP1, 0, DMP1 != null ? DMP1.length : 0, DMQ1, 0, DMQ1 != null ? DMQ1.length : 0,
                    U, 0, U != null ? U.length : 0, result, 0, Len);
            byte[][] resultRef_38 = new byte[][] { result };
            SBUtils.setLength(resultRef_38, TSBInteger.assign(Len));
            result = resultRef_38[0];
        }
        finally
        {
            // The key object is freed and the chosen prime arrays are released even if encoding
            // throws.
            Object[] RSAKeyRef_40 = new Object[] { RSAKey };
            SBUtils.freeAndNil(RSAKeyRef_40);
            RSAKey = (TElRSAKeyMaterial) RSAKeyRef_40[0];
            byte[][] RealPRef_42 = new byte[][] { RealP };
            SBUtils.releaseArray(RealPRef_42);
            RealP = RealPRef_42[0];
            byte[][] RealQRef_43 = new byte[][] { RealQ };
            SBUtils.releaseArray(RealQRef_43);
            RealQ = RealQRef_43[0];
        }
        return result;
    }

    /**
     * Encodes DSA parameters P, Q, G, public Y and private X with the same two-call pattern as the
     * RSA builder, but with buffer and length passed by reference.
     */
    static final byte[] buildPKCSDSSBlob(byte[] P, byte[] Q, byte[] G, byte[] Y, byte[] X)
    {
        byte[] result = new byte[0];
        int Len = 0;
        TElDSAKeyMaterial DSAKey  = null;

        result = new byte[0];

        DSAKey = new TElDSAKeyMaterial();
        try
        {
            // The first call, with an empty buffer and Len 0, only reports the size needed.
            Len = 0;
            int[] Len_ref_45 = new int[] { Len };
            byte[][] resultRef_46 = new byte[][] { result };
            DSAKey.encodePrivateKey(P, 0, P != null ? P.length : 0, Q,
                    0, Q != null ? Q.length : 0, G, 0, G != null ? G.length : 0,
                    Y, 0, Y != null ? Y.length : 0, X, 0, X != null ? X.length : 0,
                    resultRef_46, 0, Len_ref_45);
            Len = Len_ref_45[0];
            result = resultRef_46[0];
            // The buffer is grown to the reported size before the second call fills it; the later
            // setLength keeps only the Len bytes reported.
            byte[][] resultRef_47 = new byte[][] { result };
            SBUtils.setLength(resultRef_47, Len);
            result = resultRef_47[0];
            int[] Len_ref_50 = new int[] { Len };
            byte[][] resultRef_51 = new byte[][] { result };
            DSAKey.encodePrivateKey(P, 0, P != null ? P.length : 0, Q,
                    0, Q != null ? Q.length : 0, G, 0, G != null ? G.length : 0,
                    Y, 0, Y != null ? Y.length : 0, X, 0, X != null ? X.length : 0,
                    resultRef_51, 0, Len_ref_50);
            Len = Len_ref_50[0];
            result = resultRef_51[0];
            byte[][] resultRef_52 = new byte[][] { result };
            SBUtils.setLength(resultRef_52, Len);
            result = resultRef_52[0];
        }
        finally
        {
            // Frees the key object even when encoding throws.
            Object[] DSAKeyRef_58 = new Object[] { DSAKey };
            SBUtils.freeAndNil(DSAKeyRef_58);
            DSAKey = (TElDSAKeyMaterial) DSAKeyRef_58[0];
        }
        return result;
    }

    /**
     * Builds a 32-byte key from two SHA-1 digests whose inputs differ only in a 4-byte big-endian
     * counter prefix, 0 then 1.
     */
    static final byte[] puTTYDeriveKey(String Passphrase)
    {
        byte[] result = new byte[0];
        byte[] Buf  = new byte[0];

		byte[] PwdBuf  = new byte[0];

		TElHashFunction HashFunc  = null;

        // 28929: SHA-1
        HashFunc = new TElHashFunction(28929, null);
        try
        {
            PwdBuf = SBUtils.bytesOfString(Passphrase);

            byte[][] bufRef_60 = new byte[][] { Buf };
            SBUtils.setLength(bufRef_60, 4);
            Buf = bufRef_60[0];
	        // Counter 0: four zero bytes precede the passphrase bytes.
	        SBUtils.fillChar(Buf, 4, (byte)0, 0);
	        HashFunc.update(Buf, 0, 4);
	        HashFunc.update(PwdBuf, 0, PwdBuf != null ? PwdBuf.length : 0);
	        result = HashFunc.finish();

            HashFunc.reset();
        	// Setting the last byte makes the counter 1; Buf is then reused to hold the second
        	// digest.
        	Buf[3] = 1;
            HashFunc.update(Buf, 0, 4);
            HashFunc.update(PwdBuf, 0, PwdBuf != null ? PwdBuf.length : 0);
            Buf = HashFunc.finish();

            byte[][] resultRef_64 = new byte[][] { result };
            SBUtils.setLength(resultRef_64, 32);
            result = resultRef_64[0];
            // result keeps the whole 20-byte first digest and the first 12 bytes of the second at
            // offsets 20 to 31, giving 20 + 12 = 32.
            SBUtils.sbMove(Buf, 0, result, 20, 12);
        }
        finally
        {
        	Object[] HashFuncRef_66 = new Object[] { HashFunc };
            SBUtils.freeAndNil(HashFuncRef_66);
            HashFunc = (TElHashFunction) HashFuncRef_66[0];
            byte[][] BufRef_67 = new byte[][] { Buf };
            byte[][] PwdBufRef_68 = new byte[][] { PwdBuf };
            SBUtils.releaseArrays(BufRef_67, PwdBufRef_68);
            Buf = BufRef_67[0];
            PwdBuf = PwdBufRef_68[0];
        } 
        return result;
    }

    /**
     * Returns SHA1(K^opad || SHA1(K^ipad || Data)) over a 64-byte block, where K is the SHA-1 hash
     * computed first.
     */
    static final TMessageDigest160 puTTYHMACSimple(String Passphrase, byte[] Data)
    {
        TMessageDigest160 result = new TMessageDigest160();
        byte[] Tmp  = new byte[0];
		byte[] Tmp2  = new byte[0];
		byte[] Foo  = new byte[0];

		byte[] Value  = new byte[0];

		byte[] Key  = new byte[0];

		TElHashFunction HashFunc  = null;
		TElHashFunction HashFunc2  = null;
		int Index = 0, Len = 0;

		// The key is SHA-1 of the PUTTYKEY_MAC_BEGIN bytes followed by the passphrase bytes, so
		// Len below is 20.
		Value = SBUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.PUTTYKEY_MAC_BEGIN), SBUtils.bytesOfString(Passphrase));

        HashFunc = new TElHashFunction(28929, null);
        try
        {
            HashFunc.update(Value, 0, Value != null ? Value.length : 0);
        	Key = HashFunc.finish();
        }
        finally
        {
        	Object[] HashFuncRef_69 = new Object[] { HashFunc };
            SBUtils.freeAndNil(HashFuncRef_69);
            HashFunc = (TElHashFunction) HashFuncRef_69[0];
        }

        // Foo holds one 64-byte block, reused for the inner and then the outer pad.
        byte[][] FooRef_71 = new byte[][] { Foo };
        SBUtils.setLength(FooRef_71, 64);
        Foo = FooRef_71[0];

        // inner pad
        Len = Key != null ? Key.length : 0;
		for (Index = 0; Index < Len; Index++)
		{
			Foo[Index] = (byte)((Key[Index] & 0xff & 0xff) ^ 0x36);
		}
		// Bytes after the key (64 - 20 = 44 for a SHA-1 key) take the pad value itself, the same
		// as XORing zero bytes with 0x36.
		SBUtils.fillChar(Foo, 64 - Len, (byte)(0x36), Len);

        HashFunc = new TElHashFunction(28929, null);
        HashFunc2 = new TElHashFunction(28929, null);
        try
        {
			// The inner hash absorbs key XOR ipad before Foo is overwritten with the outer pad.
			HashFunc.update(Foo, 0, 64);

			// outer pad
			for (Index = 0; Index < Len; Index++)
			{
				Foo[Index] = (byte)((Key[Index] & 0xff &
                    0xff) ^ 0x5C);
			}
			SBUtils.fillChar(Foo, 64 - Len, (byte)(0x5C), Len);

            // HashFunc2 is primed with the outer pad block so the last step only needs the inner
            // digest.
            HashFunc2.update(Foo, 0, 64);
			// The pad block is wiped once both hashes have absorbed it.
			system.fillchar(Foo, 64, (byte)0);

            HashFunc.update(Data, 0, Data != null ? Data.length : 0);
        	Tmp = HashFunc.finish();

        	// The inner SHA-1 digest is always 20 bytes, so a fixed length is fed to the outer
        	// hash.
        	HashFunc2.update(Tmp, 0, 20);
        	Tmp2 = HashFunc2.finish();

        	SBUtils.binaryToDigest(Tmp2, result);
        }
        finally
        {
        	// Frees both hash objects and releases the temporary buffers even if hashing throws.
        	Object[] HashFuncRef_73 = new Object[] { HashFunc };
            SBUtils.freeAndNil(HashFuncRef_73);
            HashFunc = (TElHashFunction) HashFuncRef_73[0];
        	Object[] HashFunc2Ref_74 = new Object[] { HashFunc2 };
            SBUtils.freeAndNil(HashFunc2Ref_74);
            HashFunc2 = (TElHashFunction) HashFunc2Ref_74[0];
            byte[][] TmpRef_75 = new byte[][] { Tmp };
            SBUtils.releaseArray(TmpRef_75);
            Tmp = TmpRef_75[0];
            byte[][] Tmp2Ref_76 = new byte[][] { Tmp2 };
            SBUtils.releaseArray(Tmp2Ref_76);
            Tmp2 = Tmp2Ref_76[0];
            byte[][] FooRef_77 = new byte[][] { Foo };
            SBUtils.releaseArray(FooRef_77);
            Foo = FooRef_77[0];
            byte[][] ValueRef_78 = new byte[][] { Value };
            SBUtils.releaseArray(ValueRef_78);
            Value = ValueRef_78[0];
        }
        return result;
    }

    /**
     * Moves the caller's position past a run of CR and LF bytes; Index and Size are one-element
     * arrays so the new position and remaining count reach the caller. Example: on "\r\n\r\nA"
     * with Size 5, Index rises by 4 and Size falls to 1, stopping at 'A'. With Size 0 nothing is
     * read.
     */
    static final void skipEOL(byte[] P, int[] Index, int[] Size)
    {
        while (true)
        {
	        if (Size[0] > 0)
            {
                switch (P[Index[0]] & 0xff & 0xff)
                {
                    case 0x0D:
                    case 0x0A:
                        Index[0]++;
                        Size[0]--;
                        break;
                    default:
                        return;
                }
            }
            else
	        	return;
        }
    }

    /**
     * Returns how many bytes come before the first CR or LF, or all of Size if none occurs, and
     * reports through ColonFound whether a ':' (0x3A) appears in them. Index and Size are plain
     * values, so the caller's position stays put. Example: "Name: a\r\n" gives 7 with ColonFound
     * true.
     */
    static final int getLine(byte[] P, int Index, int Size, TSBBoolean ColonFound)
    {
        int result = 0;
        result = 0;
        // ColonFound is cleared first so a value from an earlier call cannot carry over.
        TSBBoolean.assign(false).fpcDeepCopy(ColonFound);
        while (true)
	        if (Size > 0)
            {
                switch (P[Index] & 0xff & 0xff)
                {
                    case 0x0D:
                    case 0x0A:
                        return result;
                    default:
                      if ((P[Index] & 0xff & 0xff) == 0x3A)
                            TSBBoolean.assign(true).fpcDeepCopy(ColonFound);
                        Index++;
                        Size--;
                        result++;
                        break;
                }
            }
            else 
                return result;
    }

    /**
     * Writes S as a 4-byte big-endian length followed by its bytes, inserting a 0x00 byte when the
     * first byte has its high bit set.
     */
    static final byte[] writeInt(byte[] S)
    {
        byte[] result = new byte[0];
        int Size = 0;
        boolean F = false;
        Size = S != null ? S.length : 0;
        F = false;
        // a leading zero byte keeps the value positive
        if (((S != null ? S.length : 0) > 0) && ((S[0] & 0xff & 0xff) >= 0x80))
        {
            // The length also counts the inserted zero byte.
            Size = Size + 1;
            F = true;
        }

        byte[][] resultRef_79 = new byte[][] { result };
        SBUtils.setLength(resultRef_79, 4);
        result = resultRef_79[0];
        // Big-endian length, most significant byte first: Size 300 gives 00 00 01 2C.
        result[0] = (byte)((Size >>> 0x18) & 0xff);
        result[1] = (byte)((Size >>> 0x10) & 0xff  & 0xff);
        result[2] = (byte)((Size >>> 8) & 0xff  & 0xff);
        result[3] = (byte)(Size & 0xff  & 0xff);

        // Example: S = {0x80, 0x01} yields 00 00 00 03 00 80 01; S = {0x7F} yields 00 00 00 01 7F;
        // an empty S gets no zero byte, since the high-bit check needs a first byte.
        if (!F)
        	result = SBUtils.sbConcatArrays(result, S);
        else
            result = SBUtils.sbConcatMultipleArrays(new byte[][] { result, SBUtils.getByteArrayFromByte((byte)0), S } );
        return result;
    }
}
