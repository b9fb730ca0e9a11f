package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {
    protected byte[] FSSL3ClientRandom;
    protected byte[] FSSL3ServerRandom;
    protected byte[] FSSL3MasterSecret;
    protected byte[] FSSL3ClientWriteMACSecret;
    protected byte[] FSSL3ServerWriteMACSecret;
    protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
    protected TSSL3CipherSuite FSSL3PrevCipherSuite;
    protected long FSSL3ClientSeqNum;
    protected long FSSL3ServerSeqNum;
    protected boolean FSecureHandshake;

    protected final boolean ssl3VerifyMAC(byte[] Buffer, TSSL3ContentType ContentType) {
        byte[] TmpBuf = new byte[0];
        byte[] RealMAC = new byte[0];
        boolean result = false;
        int padlen = 0;
        int RealMACSize = 0;
        TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
        TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
        int HashSize = 0;
        try {
            // During a secure renegotiation the previous cipher suite still protects incoming records
            if (FSecureHandshake) {
                DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                EncryptAlgorithm = FSSL3PrevCipherSuite.EncryptAlgorithm;
                HashSize = ((FSSL3PrevCipherSuite.HashSize & 0xFF) & 0xFF);
            } else {
                DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
                EncryptAlgorithm = FSSL3CurrentCipherSuite.EncryptAlgorithm;
                HashSize = ((FSSL3CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            }
            if (DigestAlgorithm.fpcOrdinal() == 0) {
                result = true;
                return result;
            }
            int i;
            if ((Buffer != null ? Buffer.length : 0) < 1) {
                result = false;
                return result;
            }
            if (EncryptAlgorithm.fpcOrdinal() == 1 || EncryptAlgorithm.fpcOrdinal() == 0) {
                padlen = 0;
            } else {
                // Block ciphers: the last byte holds the padding length
                i = (Buffer != null ? Buffer.length : 0) - 1;
                padlen = ((Buffer[i] & 0xFF) & 0xFF) + 1;
            }
            RealMACSize = 20;
            byte[][] realMacCell = new byte[1][];
            system.fpc_initialize_array_dynarr(realMacCell, 0);
            byte[][] realMacRef = realMacCell;
            realMacRef[0] = RealMAC;
            SBUtils.setLength(realMacRef, 20);
            RealMAC = realMacRef[0];
            if (((Buffer != null ? Buffer.length : 0) - HashSize - padlen >= 0) && (Buffer != null ? Buffer.length : 0) > ((Buffer != null ? Buffer.length : 0) - HashSize - padlen)) {
                byte[][] tmpBufCell = new byte[1][];
                system.fpc_initialize_array_dynarr(tmpBufCell, 0);
                byte[][] tmpBufRef = tmpBufCell;
                tmpBufRef[0] = TmpBuf;
                SBUtils.setLength(tmpBufRef, (Buffer != null ? Buffer.length : 0) - HashSize - padlen);
                TmpBuf = tmpBufRef[0];
                SBUtils.sbMove(Buffer, 0, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
                TSBRole role = TSBRole.sServer;
                byte[][] realMacCell2 = new byte[1][];
                system.fpc_initialize_array_dynarr(realMacCell2, 0);
                byte[][] realMacRef2 = realMacCell2;
                realMacRef2[0] = RealMAC;
                int[] macSizeCell = new int[1];
                macSizeCell[0] = RealMACSize;
                ssl3CalculateMACData(TmpBuf, ContentType, role, realMacRef2, macSizeCell);
                RealMAC = realMacRef2[0];
                RealMACSize = macSizeCell[0];
                if (!(RealMACSize == HashSize && SBUtils.compareMem(Buffer, (Buffer != null ? Buffer.length : 0) - HashSize - padlen, RealMAC, 0, RealMACSize))) {
                    result = false;
                    return result;
                }
                result = true;
                return result;
            } else {
                byte[][] tmpBufCell = new byte[1][];
                system.fpc_initialize_array_dynarr(tmpBufCell, 0);
                byte[][] tmpBufRef = tmpBufCell;
                tmpBufRef[0] = TmpBuf;
                long resultMax = SBUtils.max((Buffer != null ? Buffer.length : 0) - HashSize, 0L);
                int resultMaxInt = (int)resultMax;
                SBUtils.setLength(tmpBufRef, resultMaxInt);
                TmpBuf = tmpBufRef[0];
                SBUtils.sbMove(Buffer, 0, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
                TSBRole role2 = TSBRole.sServer;
                byte[][] realMacCell2 = new byte[1][];
                system.fpc_initialize_array_dynarr(realMacCell2, 0);
                byte[][] realMacRef2 = realMacCell2;
                realMacRef2[0] = RealMAC;
                int[] macSizeCell = new int[1];
                macSizeCell[0] = RealMACSize;
                ssl3CalculateMACData(TmpBuf, ContentType, role2, realMacRef2, macSizeCell);
                RealMAC = realMacRef2[0];
                RealMACSize = macSizeCell[0];
                SBUtils.compareMem(RealMAC, 0, RealMAC, 0, RealMACSize);
                result = false;
                return result;
            }
        } finally {
            byte[][] tmpBufCell = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpBufCell, 0);
            byte[][] tmpBufRef = tmpBufCell;
            tmpBufRef[0] = TmpBuf;
            SBUtils.releaseArray(tmpBufRef);
            TmpBuf = tmpBufRef[0];
            byte[][] realMacCell = new byte[1][];
            system.fpc_initialize_array_dynarr(realMacCell, 0);
            byte[][] realMacRef = realMacCell;
            realMacRef[0] = RealMAC;
            SBUtils.releaseArray(realMacRef);
            RealMAC = realMacRef[0];
        }
    }

    protected final void ssl3CalculateSingleKeyBlock(byte[] Buffer, byte[][] OutputBuffer) {
        byte[] MD160 = new byte[0];
        byte[] MD128 = new byte[0];
        TElHashFunction SHACtx = null;
        TElHashFunction MD5Ctx = null;
        try {
            // 28929: SHA-1, 28930: MD5
            SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
            MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
            try {
                SHACtx.update(Buffer, 0, (Buffer != null ? Buffer.length : 0));
                SHACtx.update(FSSL3MasterSecret, 0, 48);
                SHACtx.update(FSSL3ServerRandom, 0, 32);
                SHACtx.update(FSSL3ClientRandom, 0, 32);
                MD160 = SHACtx.finish();
                MD5Ctx.update(FSSL3MasterSecret, 0, 48);
                MD5Ctx.update(MD160, 0, 20);
                MD128 = MD5Ctx.finish();
            } finally {
                Object[] shaObjCell = new Object[1];
                shaObjCell[0] = SHACtx;
                SBUtils.freeAndNil(shaObjCell);
                SHACtx = (TElHashFunction)shaObjCell[0];
                Object[] md5ObjCell = new Object[1];
                md5ObjCell[0] = MD5Ctx;
                SBUtils.freeAndNil(md5ObjCell);
                MD5Ctx = (TElHashFunction)md5ObjCell[0];
            }
            byte[][] outputCell = new byte[1][];
            system.fpc_initialize_array_dynarr(outputCell, 0);
            byte[][] outputRef = outputCell;
            outputRef[0] = OutputBuffer[0];
            SBUtils.setLength(outputRef, 16);
            OutputBuffer[0] = outputRef[0];
            SBUtils.sbMove(MD128, 0, OutputBuffer[0], 0, 16);
        } finally {
            byte[][] md160Cell = new byte[1][];
            system.fpc_initialize_array_dynarr(md160Cell, 0);
            byte[][] md160Ref = md160Cell;
            md160Ref[0] = MD160;
            SBUtils.releaseArray(md160Ref);
            MD160 = md160Ref[0];
            byte[][] md128Cell = new byte[1][];
            system.fpc_initialize_array_dynarr(md128Cell, 0);
            byte[][] md128Ref = md128Cell;
            md128Ref[0] = MD128;
            SBUtils.releaseArray(md128Ref);
            MD128 = md128Ref[0];
        }
    }

    protected final void ssl3CalculateMACData(byte[] Buffer, TSSL3ContentType ContentType, TSBRole Side, byte[][] MacBuffer, int[] MACSize) {
        byte[] CT = new byte[0];
        byte[] MD128 = new byte[0];
        byte[] MD160 = new byte[0];
        byte[] tmpS = new byte[0];
        byte[] StrSN = new byte[0];
        byte[] TmpBuf = new byte[0];
        TElHashFunction MD5Ctx = null;
        TElHashFunction SHACtx = null;
        long SN = 0;
        int i = 0;
        int Len = 0;
        TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
        int HashSize = 0;
        try {
            byte[][] ctCell = new byte[1][];
            system.fpc_initialize_array_dynarr(ctCell, 0);
            byte[][] ctRef = ctCell;
            ctRef[0] = CT;
            SBUtils.setLength(ctRef, 1);
            CT = ctRef[0];
            byte[][] tmpSCell = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpSCell, 0);
            byte[][] tmpSRef = tmpSCell;
            tmpSRef[0] = tmpS;
            SBUtils.setLength(tmpSRef, 48);
            tmpS = tmpSRef[0];
            byte[][] strSnCell = new byte[1][];
            system.fpc_initialize_array_dynarr(strSnCell, 0);
            byte[][] strSnRef = strSnCell;
            strSnRef[0] = StrSN;
            SBUtils.setLength(strSnRef, 8);
            StrSN = strSnRef[0];
            if (!FSecureHandshake || (ContentType.fpcOrdinal() == 2 && ((Buffer[0] & 0xFF) & 0xFF) == 20 && Side.fpcOrdinal() == 0)) {
                DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
                HashSize = ((FSSL3CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            } else {
                DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                HashSize = ((FSSL3PrevCipherSuite.HashSize & 0xFF) & 0xFF);
            }
            Len = (Buffer != null ? Buffer.length : 0);
            if (DigestAlgorithm.fpcOrdinal() == 1) {
                // MD5 MAC with 48-byte pads
                MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
                try {
                    if (Side.fpcOrdinal() != 0) {
                        MD5Ctx.update(FSSL3ServerWriteMACSecret, 0, HashSize);
                    } else {
                        MD5Ctx.update(FSSL3ClientWriteMACSecret, 0, HashSize);
                    }
                    i = 0;
                    i--;
                    do {
                        i++;
                        tmpS[i] = (byte)0x36;
                    } while (!(i >= 47));
                    MD5Ctx.update(tmpS, 0, 48);
                    if (Side.fpcOrdinal() != 1) {
                        SN = FSSL3ClientSeqNum;
                    } else {
                        SN = FSSL3ServerSeqNum;
                    }
                    TmpBuf = SBUtils.getByteArrayFromInt64LE(SN);
                    // Sequence number in big-endian order
                    i = 0;
                    i--;
                    do {
                        i++;
                        int seqIdx = i;
                        StrSN[seqIdx] = (byte)((TmpBuf[7 - seqIdx] & 0xFF) & 0xFF);
                    } while (!(i >= 7));
                    MD5Ctx.update(StrSN, 0, (StrSN != null ? StrSN.length : 0));
                    switch (ContentType.fpcOrdinal()) {
                        case 0:
                            CT[0] = (byte)0x14;
                            break;
                        case 1:
                            CT[0] = (byte)0x15;
                            break;
                        case 2:
                            CT[0] = (byte)0x16;
                            break;
                        case 3:
                            CT[0] = (byte)0x17;
                            break;
                        case 4:
                            CT[0] = (byte)0x18;
                            break;
                    }
                    MD5Ctx.update(CT, 0, 1);
                    CT[0] = (byte)(((Len >>> 8) & 0xFF) & 0xFF);
                    MD5Ctx.update(CT, 0, 1);
                    CT[0] = (byte)((Len & 0xFF) & 0xFF);
                    MD5Ctx.update(CT, 0, 1);
                    MD5Ctx.update(Buffer, 0, (Buffer != null ? Buffer.length : 0));
                    MD128 = MD5Ctx.finish();
                    MD5Ctx.reset();
                    if (Side.fpcOrdinal() != 0) {
                        MD5Ctx.update(FSSL3ServerWriteMACSecret, 0, HashSize);
                    } else {
                        MD5Ctx.update(FSSL3ClientWriteMACSecret, 0, HashSize);
                    }
                    i = 0;
                    i--;
                    do {
                        i++;
                        tmpS[i] = (byte)0x5C;
                    } while (!(i >= 47));
                    MD5Ctx.update(tmpS, 0, 48);
                    MD5Ctx.update(MD128, 0, (MD128 != null ? MD128.length : 0));
                    MD128 = MD5Ctx.finish();
                } finally {
                    Object[] md5ObjCell = new Object[1];
                    md5ObjCell[0] = MD5Ctx;
                    SBUtils.freeAndNil(md5ObjCell);
                    MD5Ctx = (TElHashFunction)md5ObjCell[0];
                }
                SBUtils.sbMove(MD128, 0, MacBuffer[0], 0, (MD128 != null ? MD128.length : 0));
                MACSize[0] = (MD128 != null ? MD128.length : 0);
            } else if (DigestAlgorithm.fpcOrdinal() == 2) {
                // SHA-1 MAC with 40-byte pads
                SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
                try {
                    if (Side.fpcOrdinal() != 0) {
                        SHACtx.update(FSSL3ServerWriteMACSecret, 0, HashSize);
                    } else {
                        SHACtx.update(FSSL3ClientWriteMACSecret, 0, HashSize);
                    }
                    i = 0;
                    i--;
                    do {
                        i++;
                        tmpS[i] = (byte)0x36;
                    } while (!(i >= 39));
                    SHACtx.update(tmpS, 0, 40);
                    if (Side.fpcOrdinal() != 1) {
                        SN = FSSL3ClientSeqNum;
                    } else {
                        SN = FSSL3ServerSeqNum;
                    }
                    TmpBuf = SBUtils.getByteArrayFromInt64LE(SN);
                    // Sequence number in big-endian order
                    i = 0;
                    i--;
                    do {
                        i++;
                        int seqIdx = i;
                        StrSN[seqIdx] = (byte)((TmpBuf[7 - seqIdx] & 0xFF) & 0xFF);
                    } while (!(i >= 7));
                    SHACtx.update(StrSN, 0, (StrSN != null ? StrSN.length : 0));
                    switch (ContentType.fpcOrdinal()) {
                        case 0:
                            CT[0] = (byte)0x14;
                            break;
                        case 1:
                            CT[0] = (byte)0x15;
                            break;
                        case 2:
                            CT[0] = (byte)0x16;
                            break;
                        case 3:
                            CT[0] = (byte)0x17;
                            break;
                        case 4:
                            CT[0] = (byte)0x18;
                            break;
                    }
                    SHACtx.update(CT, 0, 1);
                    CT[0] = (byte)(((Len >>> 8) & 0xFF) & 0xFF);
                    SHACtx.update(CT, 0, 1);
                    CT[0] = (byte)((Len & 0xFF) & 0xFF);
                    SHACtx.update(CT, 0, 1);
                    SHACtx.update(Buffer, 0, (Buffer != null ? Buffer.length : 0));
                    MD160 = SHACtx.finish();
                    SHACtx.reset();
                    if (Side.fpcOrdinal() != 0) {
                        SHACtx.update(FSSL3ServerWriteMACSecret, 0, HashSize);
                    } else {
                        SHACtx.update(FSSL3ClientWriteMACSecret, 0, HashSize);
                    }
                    i = 0;
                    i--;
                    do {
                        i++;
                        tmpS[i] = (byte)0x5C;
                    } while (!(i >= 39));
                    SHACtx.update(tmpS, 0, 40);
                    SHACtx.update(MD160, 0, (MD160 != null ? MD160.length : 0));
                    MD160 = SHACtx.finish();
                } finally {
                    Object[] shaObjCell = new Object[1];
                    shaObjCell[0] = SHACtx;
                    SBUtils.freeAndNil(shaObjCell);
                    SHACtx = (TElHashFunction)shaObjCell[0];
                }
                SBUtils.sbMove(MD160, 0, MacBuffer[0], 0, (MD160 != null ? MD160.length : 0));
                MACSize[0] = (MD160 != null ? MD160.length : 0);
            } else {
                MACSize[0] = 0;
            }
        } finally {
            byte[][] md128Cell = new byte[1][];
            system.fpc_initialize_array_dynarr(md128Cell, 0);
            byte[][] md128Ref = md128Cell;
            md128Ref[0] = MD128;
            SBUtils.releaseArray(md128Ref);
            MD128 = md128Ref[0];
            byte[][] md160Cell = new byte[1][];
            system.fpc_initialize_array_dynarr(md160Cell, 0);
            byte[][] md160Ref = md160Cell;
            md160Ref[0] = MD160;
            SBUtils.releaseArray(md160Ref);
            MD160 = md160Ref[0];
            byte[][] tmpBufCell = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpBufCell, 0);
            byte[][] tmpBufRef = tmpBufCell;
            tmpBufRef[0] = TmpBuf;
            SBUtils.releaseArray(tmpBufRef);
            TmpBuf = tmpBufRef[0];
        }
    }
}
