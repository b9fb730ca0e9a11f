package ObnoRix.SSLClient;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3ContentType;

/**
 * Client side of the SSL/TLS record and handshake layer. It holds the TLS PRF and its P_hash
 * expansions, the handshake-message buffer, the offered cipher suite list, and alert sending.
 */
public class TElSSLClient extends TElSSLClass
{

    // P_MD5 expansion of the TLS 1.0/1.1 PRF (HMAC-MD5)
    protected final byte[] tls1PMD5(byte[] Secret, byte[] Seed, int Bytes) {
        TElHashFunction HF = null;
        TElHMACKeyMaterial KM = null;
        int Cnt = 0, i = 0;
        byte[] TmpD = new byte[0], A1 = new byte[0], result = new byte[0];
        try
        {
            // Cnt is ceil(Bytes / 16) for Bytes >= 1, so the result can run past Bytes. For
            // example, 40 gives 3 blocks, or 48 bytes. Callers use only the first Bytes.
            Cnt = ((Bytes - 1) >>> 4) + 1;
            byte[][] TempByteArray = new byte[][] { result };
            SBUtils.setLength(TempByteArray, Cnt << 4);
            result = TempByteArray[0];
            KM = new TElHMACKeyMaterial(null);
            KM.setKey(Secret);
            HF = new TElHashFunction(29446, KM);
            HF.update(Seed);
            // A1 starts as HMAC(Secret, Seed). Each pass emits HMAC(A1 + Seed) and then replaces
            // A1 with HMAC(A1). The reset before each sequence keeps earlier input out of the next
            // digest.
            A1 = HF.finish();
            int stop = Cnt - 1;
            i = 0;
			if ((i <= stop)) {
                i--;
				do {
                    i++;
                    HF.reset();
                    HF.update(A1);
                    HF.update(Seed);
                    TmpD = HF.finish();
                    // Each block is 16 bytes, the MD5 digest length, and is written at offset i *
                    // 16.
                    SBUtils.sbMove(TmpD, 0, result, i << 4, 16);
                    HF.reset();
                    HF.update(A1);
                    A1 = HF.finish();
                } while (!((stop <= i)));
            }
            Object[] TempObjectArray = new Object[1];
            TempObjectArray[0] = HF;
            SBUtils.freeAndNil(TempObjectArray);
            HF = (TElHashFunction)TempObjectArray[0];
            TempObjectArray = new Object[1];
            TempObjectArray[0] = KM;
            SBUtils.freeAndNil(TempObjectArray);
            KM = (TElHMACKeyMaterial)TempObjectArray[0];
        }
        finally
        {
            byte[][] TempByteArray = new byte[][] { A1 };
            SBUtils.releaseArray(TempByteArray);
            A1 = TempByteArray[0];
            TempByteArray = new byte[][] { TmpD };
            SBUtils.releaseArray(TempByteArray);
            TmpD = TempByteArray[0];
        }
        return result;
    }

    // P_SHA1 expansion of the TLS 1.0/1.1 PRF (HMAC-SHA1)
    protected final byte[] tls1PSHA(byte[] Secret, byte[] Seed, int Bytes) {
        TElHashFunction HF = null;
        TElHMACKeyMaterial KM = null;
        int Cnt = 0, i = 0;
        byte[] TmpD = new byte[0], A1 = new byte[0], result = new byte[0];
        try
        {
            // Signed division, so Bytes 0 still gives one 20-byte block. For example, Bytes 48
            // gives Cnt 3, or 60 bytes.
            Cnt = ((Bytes - 1) / 20) + 1;
            byte[][] TempByteArray = new byte[][] { result };
            SBUtils.setLength(TempByteArray, Cnt * 20);
            result = TempByteArray[0];
            KM = new TElHMACKeyMaterial(null);
            KM.setKey(Secret);
            HF = new TElHashFunction(29441, KM);
            HF.update(Seed);
            A1 = HF.finish();
            int stop = Cnt - 1;
            i = 0;
			if ((i <= stop)) {
                i--;
				do {
                    i++;
                    HF.reset();
                    HF.update(A1);
                    HF.update(Seed);
                    TmpD = HF.finish();
                    SBUtils.sbMove(TmpD, 0, result, i * 20, 20);
                    HF.reset();
                    HF.update(A1);
                    A1 = HF.finish();
                } while (!((stop <= i)));
            }
            Object[] TempObjectArray = new Object[1];
            TempObjectArray[0] = HF;
            SBUtils.freeAndNil(TempObjectArray);
            HF = (TElHashFunction)TempObjectArray[0];
            TempObjectArray = new Object[1];
            TempObjectArray[0] = KM;
            SBUtils.freeAndNil(TempObjectArray);
            KM = (TElHMACKeyMaterial)TempObjectArray[0];
        }
        finally
        {
            byte[][] TempByteArray = new byte[][] { A1 };
            SBUtils.releaseArray(TempByteArray);
            A1 = TempByteArray[0];
            TempByteArray = new byte[][] { TmpD };
            SBUtils.releaseArray(TempByteArray);
            TmpD = TempByteArray[0];
        }
        return result;
    }

    // P_hash expansion with the HMAC matching the given hash algorithm
    protected final byte[] tls1PHash(int Alg, byte[] Secret, byte[] Seed, int Bytes) {
        TElHashFunction HF = null;
        TElHMACKeyMaterial KM = null;
        int Cnt = 0, i = 0;
        int HmacAlg = 0, DigestLen = 0;
        byte[] TmpD = new byte[0], A1 = new byte[0], result = new byte[0];
        try
        {
            HmacAlg = SBConstants.getHMACAlgorithmByHashAlgorithm(Alg);
            // When the lookup returns 32767, an error is raised and the connection closed. An
            // empty array is then returned.
            if (HmacAlg != 32767) {
                // Bits are converted to bytes, e.g. 256 bits gives 32. Bytes 40 would then give
                // Cnt 2, or 64 bytes.
                DigestLen = TElHashFunction.getDigestSizeBits(TElHashFunction.class, Alg, null) >>> 3;
                Cnt = ((Bytes - 1) / DigestLen) + 1;
                byte[][] TempByteArray = new byte[][] { result };
                SBUtils.setLength(TempByteArray, DigestLen * Cnt);
                result = TempByteArray[0];
                KM = new TElHMACKeyMaterial(null);
                KM.setKey(Secret);
                HF = new TElHashFunction(HmacAlg, KM);
                HF.update(Seed);
                A1 = HF.finish();
                int stop = Cnt - 1;
                i = 0;
				if ((i <= stop)) {
                    i--;
					do {
                        i++;
                        HF.reset();
                        HF.update(A1);
                        HF.update(Seed);
                        TmpD = HF.finish();
                        SBUtils.sbMove(TmpD, 0, result, i * DigestLen, DigestLen);
                        HF.reset();
                        HF.update(A1);
                        A1 = HF.finish();
                    } while (!((stop <= i)));
                }
                Object[] TempObjectArray = new Object[1];
                TempObjectArray[0] = HF;
                SBUtils.freeAndNil(TempObjectArray);
                HF = (TElHashFunction)TempObjectArray[0];
                TempObjectArray = new Object[1];
                TempObjectArray[0] = KM;
                SBUtils.freeAndNil(TempObjectArray);
                KM = (TElHMACKeyMaterial)TempObjectArray[0];
            }
            else {
                doError(73731, true, false);
                doCloseConnection(TSBCloseReason.crError);
            }
        }
        finally
        {
            byte[][] TempByteArray = new byte[][] { A1 };
            SBUtils.releaseArray(TempByteArray);
            A1 = TempByteArray[0];
            TempByteArray = new byte[][] { TmpD };
            SBUtils.releaseArray(TempByteArray);
            TmpD = TempByteArray[0];
        }
        return result;
    }

    protected final byte[] tls1PRF(byte[] Secret, byte[] Lab, byte[] Seed, int Bytes) {
        byte[] S1 = new byte[0], S2 = new byte[0], H1 = new byte[0], H2 = new byte[0];
        byte[] TmpBuf = new byte[0];
        int i = 0, Cnt = 0;
        byte[] result = new byte[0];
        try
        {
            // This early return is required: tls1PMD5 computes its block count with an unsigned
            // shift, so Bytes 0 would give ((-1 >>> 4) + 1) = 268435456 blocks of 16 bytes.
            if (Bytes == 0) {
                result = SBUtils.emptyArray();
                return result;
            }
            // In this branch one P_hash runs over Lab + Seed with the suite's PRF hash. Its
            // block-rounded output is then cut to exactly Bytes.
            if (super.FVersion == 16) {
                TmpBuf = SBUtils.sbConcatArrays(Lab, Seed);
				result = tls1PHash(FTLS1CurrentCipherSuite.PRFHashAlgorithm, Secret, TmpBuf, Bytes);
                // P_hash output is a whole number of digests, so it is trimmed here to the
                // requested length.
                result = SBUtils.cloneArray(result, 0, Bytes);
            }
            else {
                // split the secret into two halves: MD5 half and SHA1 half
                Cnt = new Double(Math.ceil((Secret != null ? Secret.length : 0) * 0.5F)).intValue();
                byte[][] TempByteArray = new byte[][] { S1 };
                SBUtils.setLength(TempByteArray, Cnt);
                S1 = TempByteArray[0];
                SBUtils.sbMove(Secret, 0, S1, 0, Cnt);
                TempByteArray = new byte[][] { S2 };
                SBUtils.setLength(TempByteArray, Cnt);
                S2 = TempByteArray[0];
                SBUtils.sbMove(Secret, (Secret != null ? Secret.length : 0) - Cnt, S2, 0, Cnt);
                TmpBuf = SBUtils.sbConcatArrays(Lab, Seed);
				H1 = tls1PMD5(S1, TmpBuf, Bytes);
				H2 = tls1PSHA(S2, TmpBuf, Bytes);
                TempByteArray = new byte[][] { result };
				SBUtils.setLength(TempByteArray, Bytes);
                result = TempByteArray[0];
                // H1 and H2 are rounded up to whole 16- and 20-byte blocks, so both are at least
                // Bytes long, and only the first Bytes are XORed. For Bytes 13, H1 has 16 bytes
                // and H2 has 20.
                int stop = Bytes - 1;
                i = 0;
                if ((i <= stop))
                {
                    i--;
                    do
                    {
                        i++;
                        result[i] = (byte)((H2[i] & 0xff & 0xFF) ^ (H1[i] & 0xff & 0xFF) );
                    }
                    while (!((stop <= i)));
                }
            }
            return result;
        }
        finally
        {
            // Intermediate halves, hashes and the concatenated seed are released on every exit
            // path, including the early returns. The result is not released.
            byte[][] TempByteArray = new byte[][] { S1 };
            SBUtils.releaseArray(TempByteArray);
            S1 = TempByteArray[0];
            TempByteArray = new byte[][] { S2 };
            SBUtils.releaseArray(TempByteArray);
            S2 = TempByteArray[0];
            TempByteArray = new byte[][] { H1 };
            SBUtils.releaseArray(TempByteArray);
            H1 = TempByteArray[0];
            TempByteArray = new byte[][] { H2 };
            SBUtils.releaseArray(TempByteArray);
            H2 = TempByteArray[0];
            TempByteArray = new byte[][] { TmpBuf };
            SBUtils.releaseArray(TempByteArray);
            TmpBuf = TempByteArray[0];
        }
    }

    protected final void tls1AddToHash(byte[] Header, byte[] Buffer) {
        int HLen, Len, i = 0;
        HLen = Header != null ? Header.length : 0;
        Len = Buffer != null ? Buffer.length : 0;
        // Header and Buffer are appended only if both fit in the fixed buffer. Otherwise nothing
        // is written, the index stays unchanged, and no error is reported.
        if ((Len + HLen + FByteHandshakeBufferIndex) <= (FByteHandshakeBuffer != null ? FByteHandshakeBuffer.length : 0)) {
            int stop = HLen - 1;
            i = 0;
            if ((i <= stop))
            {
                i--;
                do
                {
                    i++;
                    FByteHandshakeBuffer[FByteHandshakeBufferIndex + i] = (byte)(Header[i] & 0xff & 0xFF);
                }
                while (!((stop <= i)));
            }
            stop = Len - 1;
            i = 0;
            if ((i <= stop))
            {
                i--;
                do
                {
                    i++;
                    // Buffer goes right after Header, so the offset includes HLen.
                    FByteHandshakeBuffer[FByteHandshakeBufferIndex + i + HLen] = (byte)(Buffer[i] & 0xff & 0xFF);
                }
                while (!((stop <= i)));
            }
            FByteHandshakeBufferIndex += HLen + Len;
            return;
        }
    }

    protected final void tls1AddToHash(byte[] Buffer) {
        // Same all-or-nothing rule as the two-argument overload: data that does not fit is dropped
        // without notice.
        if (((Buffer != null ? Buffer.length : 0) + FByteHandshakeBufferIndex) <= (FByteHandshakeBuffer != null ? FByteHandshakeBuffer.length : 0)) {
            SBUtils.sbMove(Buffer, 0, FByteHandshakeBuffer, FByteHandshakeBufferIndex, Buffer != null ? Buffer.length : 0);
            FByteHandshakeBufferIndex += Buffer != null ? Buffer.length : 0;
        }
    }

    protected final void tls1AddCipherSuite(byte b, byte b1) {
        short Byte1 = 0;
        short Byte2 = 0;
        Byte1 = (short)(b & 0xff & 0xFF);
        Byte2 = (short)(b1 & 0xff & 0xFF);
        TSSL3CipherSuite[][] TempSuiteArray = new TSSL3CipherSuite[][] { FTLS1CipherSuites };
        // The array grows by one slot per call, and a repeated suite is stored again. The
        // looked-up suite is written into the new last slot through fpcDeepCopy.
        SBSSLClient.setLength(TempSuiteArray, (FTLS1CipherSuites != null ? FTLS1CipherSuites.length : 0) + 1);
        FTLS1CipherSuites = TempSuiteArray[0];
        tls1GetCipherSuite((byte)Byte1, (byte)Byte2).fpcDeepCopy(FTLS1CipherSuites[(FTLS1CipherSuites != null ? FTLS1CipherSuites.length : 0) - 1]);
    }

    protected final void tls1SendAlert(TSBAlertLevel AlertLevel, TSBAlertDescription AlertDescription) {
        // Any non-zero level ordinal is sent as level byte 2, and ordinal 0 as byte 1.
        if (AlertLevel.fpcOrdinal() != 0) {
            FOutBuffer[5] = 2;
        }
        else {
            FOutBuffer[5] = 1;
        }
        // The description ordinals are mapped to the alert codes sent on the wire. Ordinal 25 and
        // any unlisted ordinal fall back to 80.
        switch (AlertDescription.fpcOrdinal())
        {
            case 0:
                FOutBuffer[6] = 0;
                break;
            case 1:
                FOutBuffer[6] = 10;
                break;
            case 2:
                FOutBuffer[6] = 20;
                break;
            case 3:
                FOutBuffer[6] = 21;
                break;
            case 4:
                FOutBuffer[6] = 22;
                break;
            case 5:
                FOutBuffer[6] = 30;
                break;
            case 6:
                FOutBuffer[6] = 40;
                break;
            case 7:
                FOutBuffer[6] = 41;
                break;
            case 8:
                FOutBuffer[6] = 42;
                break;
            case 9:
                FOutBuffer[6] = 43;
                break;
            case 10:
                FOutBuffer[6] = 44;
                break;
            case 11:
                FOutBuffer[6] = 45;
                break;
            case 12:
                FOutBuffer[6] = 46;
                break;
            case 13:
                FOutBuffer[6] = 47;
                break;
            case 14:
                FOutBuffer[6] = 48;
                break;
            case 15:
                FOutBuffer[6] = 49;
                break;
            case 16:
                FOutBuffer[6] = 50;
                break;
            case 17:
                FOutBuffer[6] = 51;
                break;
            case 18:
                FOutBuffer[6] = 60;
                break;
            case 19:
                FOutBuffer[6] = 70;
                break;
            case 20:
                FOutBuffer[6] = 71;
                break;
            case 21:
                FOutBuffer[6] = 80;
                break;
            case 22:
                FOutBuffer[6] = 90;
                break;
            case 23:
                FOutBuffer[6] = 100;
                break;
            case 24:
                FOutBuffer[6] = 110;
                break;
            case 26:
                FOutBuffer[6] = 86;
                break;
            default:
                FOutBuffer[6] = 80;
                break;
        }
        // The alert body is two bytes: the level at FOutBuffer[5] and the description at
        // FOutBuffer[6].
        tls1SendEncrypted(TSSL3ContentType.ctAlert, 2, 0);
        // The connection is closed here only when option bit 1 is clear and both the level and
        // description ordinals are 0.
        if (((short)(getOptions() & 1) == 0) && (AlertLevel.fpcOrdinal() == 0) && (AlertDescription.fpcOrdinal() == 0))
            doCloseConnection(TSBCloseReason.crClose);
    }

    protected byte[] FOutBuffer;
    protected byte[] FByteHandshakeBuffer;
    protected int FByteHandshakeBufferIndex;
    protected TSSL3CipherSuite[] FTLS1CipherSuites;
    protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
}
