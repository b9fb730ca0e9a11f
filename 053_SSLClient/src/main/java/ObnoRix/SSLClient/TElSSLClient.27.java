package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;

/**
 * TLS/DTLS client receive path: checks and unwraps incoming records, then sends their contents to
 * the change-cipher-spec, alert, handshake, data or heartbeat handlers.
 */
public class TElSSLClient extends TElSSLClass {
    /**
     * Set to -1 on ChangeCipherSpec. The per-record increment then makes the first record under
     * new keys number 0.
     */
    protected long FTLS1ServerSeqNum;

    protected int FTLS1ServerEpoch;

    protected TSSL3CipherSuite FTLS1CurrentCipherSuite;

    /**
     * Used in place of the current suite to unwrap records while FSecureHandshake is set.
     */
    protected TSSL3CipherSuite FTLS1PrevCipherSuite;

    protected TSSL3State FTLS1State;

    protected boolean FNegotiationFailed;

    protected boolean FSecureHandshake;

    protected boolean FRenegotiating;

    /**
     * Holds handshake bytes across records until a whole message is present. Unparsed tail bytes
     * stay here between calls.
     */
    protected byte[] FHandshakeSpool;

    protected byte[] FDTLSHandshakeCache;

    /**
     * Handles one record. Works on a copy of Buffer, strips explicit IV, MAC and padding when keys
     * are active, decompresses, dispatches, then increments FTLS1ServerSeqNum. Early returns skip
     * the increment.
     */
    protected final void tls1ParseOnRecordLayer(byte[] Buffer, int Size, TSSL3ContentType ContentType, int DTLSEpoch, long DTLSSeqNum) {
        byte[] TmpBuf = new byte[0];
        byte[] OutBuf = new byte[0];
        byte[] Ptr = new byte[0];
        int PadLen = 0;
        int Len = 0;
        int RealLen = 0;
        TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
        int IVSize = 0;
        int RealHashSize = 0;
        boolean AEADCipher = false;
        boolean DecRes = false;
        boolean MacRes = false;
        boolean PadRes = false;

        try {
            // After a negotiation failure every later record is refused, so no handler runs on a
            // broken session.
            if ((FNegotiationFailed) || (ContentType.fpcOrdinal() == 5)) {
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }

            Len = Size;
            byte[][] TmpBufRef = new byte[][] { TmpBuf };
            SBUtils.setLength(TmpBufRef, Size);
            TmpBuf = TmpBufRef[0];
            SBUtils.sbMove(Buffer, 0, TmpBuf, 0, Size);
            RealLen = Len;

            // records taken as they are, without decryption; DTLS epoch 0 records are always taken so
            if (((FTLS1State.fpcOrdinal() != 12) && (FTLS1State.fpcOrdinal() != 10) && (!FSecureHandshake)) || (super.FUseDTLS && (DTLSEpoch == 0))) {
                Ptr = TmpBuf;
                if (super.FUseDTLS) {
                    dtlsUpdatePacketWindow(DTLSSeqNum, FTLS1ServerEpoch - 1 == DTLSEpoch);
                }
            } else {
                if (!FSecureHandshake) {
                    EncryptAlgorithm = FTLS1CurrentCipherSuite.EncryptAlgorithm;
                    IVSize = (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF;
                    RealHashSize = (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF;
                    AEADCipher = FTLS1CurrentCipherSuite.AEADCipher;
                } else {
                    EncryptAlgorithm = FTLS1PrevCipherSuite.EncryptAlgorithm;
                    IVSize = (FTLS1PrevCipherSuite.IVSize & 0xFF) & 0xFF;
                    RealHashSize = (FTLS1PrevCipherSuite.HashSize & 0xFF) & 0xFF;
                    AEADCipher = FTLS1PrevCipherSuite.AEADCipher;
                }

                // Decryption counts as succeeded here, so only the MAC and padding checks can
                // reject the record.
                if (EncryptAlgorithm.fpcOrdinal() == 0) {
                    DecRes = true;
                } else {
                    byte[][] OutBufRef = new byte[][] { OutBuf };
                    SBUtils.setLength(OutBufRef, Len);
                    int[] LenRef = new int[] { Len };

                    DecRes = tls1DecryptRecord(ContentType, TmpBuf, OutBufRef, LenRef);
                    OutBuf = OutBufRef[0];
                    Len = LenRef[0];
                    // The decrypt call may report a length larger than OutBuf, so it is grown
                    // before copying back. The plaintext then overwrites the head of TmpBuf, and
                    // later steps read TmpBuf up to Len.
                    if ((OutBuf != null ? OutBuf.length : 0) < Len) {
                        OutBufRef[0] = OutBuf;
                        SBUtils.setLength(OutBufRef, Len);
                        OutBuf = OutBufRef[0];
                    }

                    SBUtils.sbMove(OutBuf, 0, TmpBuf, 0, Len);
                }

                MacRes = false;
                PadRes = false;

                if (super.FVersion != 4) {
                    switch (super.FVersion) {
                        case 8:
                        case 16:
                            // Versions 8 and 16 carry an explicit IV at the start, which is
                            // skipped. A record shorter than the IV leaves nothing.
                            if (!AEADCipher && (Len >= IVSize)) {
                                Ptr = SBUtils.cloneArray(TmpBuf, IVSize, ((TmpBuf != null) ? TmpBuf.length : 0) - IVSize);
                                RealLen = Len - IVSize;
                            } else if (!AEADCipher) {
                                Ptr = new byte[0];
                                RealLen = 0;
                            } else {
                                Ptr = SBUtils.cloneArray(TmpBuf);
                                RealLen = Len;
                                // With AEAD the tag is checked by decryption, so the MAC and
                                // padding checks are marked passed.
                                MacRes = true;
                                PadRes = true;
                            }
                            break;
                        default:
                            Ptr = SBUtils.emptyArray();
                            RealLen = Len;
                            break;
                    }
                } else {
                    Ptr = SBUtils.cloneArray(TmpBuf);
                    RealLen = Len;
                    if (AEADCipher) {
                        MacRes = true;
                        PadRes = true;
                    }
                }

                byte[][] PtrRef = new byte[][] { Ptr };
                SBUtils.setLength(PtrRef, RealLen);
                Ptr = PtrRef[0];

                if (!AEADCipher) {
                    MacRes = tls1VerifyMAC(Ptr, ContentType, DTLSEpoch, DTLSSeqNum);

                    // The DTLS replay window moves only after the MAC passes, so a failing record
                    // does not advance it.
                    if (super.FUseDTLS && MacRes) {
                        dtlsUpdatePacketWindow(DTLSSeqNum, FTLS1ServerEpoch - 1 == DTLSEpoch);
                    }

                    PadLen = -1;
                    // With no IV (stream cipher) there is no padding. PadLen stays -1, so the
                    // subtraction below removes only the MAC. Example: 64 - 20 - (-1) - 1 = 44.
                    if (IVSize <= 0 || Len <= 0) {
                        PadRes = true;
                    } else {
                        // The last byte gives the pad length, and each pad byte must equal it. The
                        // loop checks every byte with no early exit. Example: Len 48, PadLen 3
                        // checks indexes 46, 45 and 44.
                        PadLen = (TmpBuf[Len - 1] & 0xFF & 0xFF);
                        if (Len <= PadLen) {
                            PadRes = false;
                        } else {
                            PadRes = true;
                            int I1 = 0;
                            for (I1 = 0; I1 <= PadLen - 1; I1++) {
                                if (((TmpBuf[Len - I1 - 2] & 0xFF & 0xFF)) != PadLen) {
                                    PadRes = false;
                                }
                            }
                        }
                    }

                    // Example: Len 64, hash 20, PadLen 11 gives 32. For versions 8/16 with a
                    // 16-byte IV, RealLen is 32 - 16 = 16 content bytes.
                    Len = Len - RealHashSize - PadLen - 1;

                    switch ((super.FVersion)) {
                        case 8:
                        case 16:
                            RealLen = Len - IVSize;
                            break;
                        case 4:
                            RealLen = Len;
                            break;
                        default:
                            RealLen = 0;
                            break;
                    }

                    // Negative lengths come from records shorter than their overhead. They are
                    // clamped so the resize stays valid.
                    if (RealLen < 0) {
                        RealLen = 0;
                    }
                    PtrRef[0] = Ptr;
                    SBUtils.setLength(PtrRef, RealLen);
                    Ptr = PtrRef[0];
                } else if (super.FUseDTLS) {
                    dtlsUpdatePacketWindow(DTLSSeqNum, FTLS1ServerEpoch - 1 == DTLSEpoch);
                }

                // A decryption, MAC or padding failure gives the same bad_record_mac alert. DTLS
                // drops the record silently and keeps the connection.
                if (!DecRes || !MacRes || !PadRes) {
                    if (!super.FUseDTLS) {
                        tls1SendAlert(TSBAlertLevel.alFatal,TSBAlertDescription.adBadRecordMac);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadRecordMac), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                    }
                    return;
                }
                if ((super.FCompressionAlgorithm == 1)) {
                    // The previous output is cleared first so this record's result is not appended
                    // to it.
                    byte[][] DecompressionRef = new byte[][] { super.FDecompressionResult };
                    SBUtils.setLength(DecompressionRef, 0);
                    super.FDecompressionResult = DecompressionRef[0];

                    if (!tls1Decompress(Ptr)) {
                        tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecompressionFailure);
                        // Setting this makes every later record fail the check at the top.
                        FNegotiationFailed = true;
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecompressionFailure), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    } else {
                        Ptr = super.FDecompressionResult;
                    }
                }
            }

            switch (ContentType.fpcOrdinal()) {
                case 0:
                    if (!super.FUseDTLS) {
                        tls1ParseOnChangeCipherSpecLayer();
                    } else if (FTLS1ServerEpoch == DTLSEpoch) {
                        dtlsParseOnChangeCipherSpecLayer(Ptr, 0, RealLen);
                    }
                    break;
                case 1:
                    tls1ParseOnAlertLayer(Ptr);
                    break;
                case 2:
                    if (!super.FUseDTLS) {
                        tls1ParseOnHandshakeLayer(Ptr);
                    } else {
                        dtlsParseOnHandshakeLayer(Ptr, 0, RealLen);
                    }
                    break;
                case 3:
                    if (super.FUseDTLS) {
                        // Receiving application data stops the DTLS retransmission timer.
                        dtlsStopRetransmissionTimer();
                    }
                    doData(Ptr);
                    break;
                case 4:
                    if (!super.FUseDTLS) {
                        tls1ParseOnHeartbeatLayer(Ptr);
                    } else {
                        dtlsParseOnHeartbeatLayer(Ptr);
                    }
                    break;
                case 5:
                    tls1SendAlert(TSBAlertLevel.alFatal,TSBAlertDescription.adUnexpectedMessage);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    break;
            }

            // Counts every record that reaches here, including unencrypted ones.
            FTLS1ServerSeqNum += 1;
        } finally {
            // Runs on early returns and exceptions too.
            byte[][] ReleaseRef = new byte[][] { TmpBuf };
            SBUtils.releaseArray(ReleaseRef);
            TmpBuf = ReleaseRef[0];
            ReleaseRef[0] = Ptr;
            SBUtils.releaseArray(ReleaseRef);
            Ptr = ReleaseRef[0];
            ReleaseRef[0] = OutBuf;
            SBUtils.releaseArray(ReleaseRef);
            OutBuf = ReleaseRef[0];
        }
    }

    /**
     * Appends Buffer to FHandshakeSpool and handles every complete message in it. The header is 4
     * bytes for TLS and 12 for DTLS.
     */
    protected final void tls1ParseOnHandshakeLayer(byte[] Buffer) {
        byte[] TmpBuf = new byte[0];
        byte[] BIB = new byte[0];
        int HandshakeLen = 0;
        int PrefixLen = 0;
        int OldLen = 0;
        int Len = 0;
        int HashPrefixLen = 0;
        short msgType = 0;

        try {
            if (!super.FUseDTLS) {
                PrefixLen = 4;
            } else {
                PrefixLen = 12;
            }

            OldLen = (FHandshakeSpool != null ? FHandshakeSpool.length : 0);

            Len = (Buffer != null ? Buffer.length : 0);
            byte[][] SpoolRef = new byte[][] { FHandshakeSpool };
            SBUtils.setLength(SpoolRef, OldLen + Len);
            FHandshakeSpool = SpoolRef[0];
            SBUtils.sbMove(Buffer, 0, FHandshakeSpool, OldLen, Len);

            while (true) {
                if (((FHandshakeSpool != null ? FHandshakeSpool.length : 0)) < PrefixLen) {
                    break;
                }

                Len = (FHandshakeSpool != null ? FHandshakeSpool.length : 0);
                // Bytes 1..3 are a big-endian 24-bit length. Example: 00 01 02 gives 258.
                HandshakeLen = (((FHandshakeSpool[2] & 0xFF & 0xFF) << 8 | ((FHandshakeSpool[1] & 0xFF & 0xFF)) << 16) | (FHandshakeSpool[3] & 0xFF & 0xFF));

                // An incomplete message stays in the spool for the next record.
                if (HandshakeLen + PrefixLen > Len) {
                    break;
                }

                if (!super.FUseDTLS) {
                    // A Finished message (type 0x14) is not added to the hash here.
                    if (((FHandshakeSpool[0] & 0xFF & 0xFF)) != 0x14) {
                        byte[][] TmpBufRef = new byte[][] { TmpBuf };
                        SBUtils.setLength(TmpBufRef, HandshakeLen + PrefixLen);
                        TmpBuf = TmpBufRef[0];
                        SBUtils.sbMove(FHandshakeSpool, 0, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));

                        tls1AddToHash(TmpBuf);
                    }
                } else {
                    // With option bit 2 set, the 12-byte DTLS header is left out of the hash;
                    // otherwise the whole message is hashed.
                    if (((short) (getOptions() & 2)) == 2) {
                        HashPrefixLen = PrefixLen;
                    } else {
                        HashPrefixLen = 0;
                    }

                    // Finished, and HelloVerifyRequest when option bit 2 is clear, go to
                    // FDTLSHandshakeCache instead of the hash.
                    if (((FHandshakeSpool[0] & 0xFF & 0xFF) == 0x14) || ((FHandshakeSpool[0] & 0xFF & 0xFF) == 0x03 && (((short) (getOptions() & 2)) != 2))) {
                        byte[][] CacheRef = new byte[][] { FDTLSHandshakeCache };
                        SBUtils.setLength(CacheRef, HandshakeLen + PrefixLen);
                        FDTLSHandshakeCache = CacheRef[0];
                        SBUtils.sbMove(FHandshakeSpool, 0, FDTLSHandshakeCache, 0, (FDTLSHandshakeCache != null ? FDTLSHandshakeCache.length : 0));
                    } else {
                        byte[][] TmpBufRef = new byte[][] { TmpBuf };
                        SBUtils.setLength(TmpBufRef, HandshakeLen + PrefixLen - HashPrefixLen);
                        TmpBuf = TmpBufRef[0];
                        SBUtils.sbMove(FHandshakeSpool, HashPrefixLen, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));

                        tls1AddToHash(TmpBuf);
                    }
                }

                msgType = (short) (FHandshakeSpool[0] & 0xFF & 0xFF);
                // BIB is the message body without its header.
                BIB = SBUtils.cloneArray(FHandshakeSpool, PrefixLen, HandshakeLen);

                // dispatch on the handshake message type
                switch (msgType) {
                    case 0:
                        tls1ParseServerHelloRequest();
                        break;
                    case 2:
                        tls1ParseServerHello(BIB);
                        break;
                    case 3:
                        dtlsParseHelloVerifyRequest(BIB, 0, HandshakeLen);
                        break;
                    case 4:
                        tls1ParseNewSessionTicket(BIB);
                        break;
                    case 11:
                        tls1ParseCertificate(BIB);
                        break;
                    case 12:
                        tls1ParseServerKeyExchange(BIB);
                        break;
                    case 13:
                        tls1ParseCertificateRequest(BIB);
                        break;
                    case 14:
                        tls1ParseServerHelloDone();
                        break;
                    case 20:
                        tls1ParseServerFinished(BIB);
                        break;
                    case 22:
                        tls1ParseCertificateStatus(BIB);
                        break;
                    default:
                        tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        // The rejected message is left in the spool.
                        return;
                }

                // Drops the consumed message and shifts any remaining bytes to the front.
                SBUtils.sbMove(FHandshakeSpool, HandshakeLen + PrefixLen, FHandshakeSpool, 0, Len - HandshakeLen - PrefixLen);
                SpoolRef[0] = FHandshakeSpool;
                SBUtils.setLength(SpoolRef, Len - HandshakeLen - PrefixLen);
                FHandshakeSpool = SpoolRef[0];

                if (FNegotiationFailed) {
                    break;
                }
                // Parsing stops after Finished. Bytes after it stay spooled until the next call.
                if (msgType == 20) {
                    break;
                }
            }
        } finally {
            byte[][] ReleaseRef = new byte[][] { TmpBuf };
            SBUtils.releaseArray(ReleaseRef);
            TmpBuf = ReleaseRef[0];
        }
    }

    /**
     * Outside renegotiation, input keys are installed only when FSecureHandshake is set; during
     * renegotiation keys are recalculated. The -1 becomes 0 when tls1ParseOnRecordLayer increments
     * after this record.
     */
    protected final void tls1ParseOnChangeCipherSpecLayer() {
        FTLS1State = TSSL3State.st3ServerChangeCipherSpecReceived;
        
        if (FRenegotiating == false) {
            if (FSecureHandshake) {
                tls1SetInputKeys();
            }        
            FTLS1ServerSeqNum = -1;
        } else {
            tls1CalculateKeys();
            FTLS1ServerSeqNum = -1;
        }
    }

}
