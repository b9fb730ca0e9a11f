package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;

public class TElSSLClient extends TElSSLClass {
protected TSBCertificateNeededExEvent FOnCertificateNeededEx = null;
protected boolean FCertificateRequestReceived;
protected int FByteHandshakeBufferIndex;
protected TElSymmetricCrypto FInputCrypto;
protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
protected TSSL3State FSSL3State;
protected boolean FNegotiationFailed;
protected boolean FSecureHandshake;
protected boolean FRenegotiating;
protected TElCustomCertStorage FClientCertStorage;
protected TElMemoryCertStorage FClientCertificates;
protected TElX509CertificateChain FChain;

protected final void ssl3ParseCertificate(byte[] Buffer) {
    TSBBoolean Validity = new TSBBoolean();
    int TotalLen = 0;
    int CertLen = 0;
    int ParsedLen = 0;
    int NextP = 0;
    TElMemoryCertStorage Lst = null;
    byte[] TmpBuf = new byte[0];
    TElX509Certificate Cert = null;
    byte[] BIB = new byte[0];
    int I = 0;
    
    BIB = Buffer;
    FSSL3State = TSSL3State.st3CertificateReceived;
    if ((Buffer == null ? 0 : Buffer.length) < 3) {
        ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
    }
    Lst = new TElMemoryCertStorage(null);
    try {
        Lst.setCloneCertificates(false);
        // cert list length
        {
            // Three-byte big-endian length of the whole certificate list, e.g. bytes 00 01 02 give
            // 258.
            TotalLen = (((((BIB[0] & 0xFF) & 0xFF) << 16) | (((BIB[1] & 0xFF) & 0xFF) << 8)) | ((BIB[2] & 0xFF) & 0xFF));
            // parse certificates
            ParsedLen = 0;
            NextP = 3;
            while (true) {
                if (!(TotalLen > ParsedLen)) break;
                // Each list entry starts with its own three-byte length, so those three bytes must
                // be present before they are read.
                if ((Buffer == null ? 0 : Buffer.length) < NextP + 3) {
                    sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
                }
                // cert length
                CertLen = (((((BIB[NextP + 0] & 0xFF) & 0xFF) << 16) | (((BIB[NextP + 1] & 0xFF) & 0xFF) << 8)) | ((BIB[NextP + 2] & 0xFF) & 0xFF));
                // The certificate body must fit in the buffer after its three-byte length prefix.
                if ((Buffer == null ? 0 : Buffer.length) < NextP + 3 + CertLen) {
                    sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
                }
                try {
                    // raw certificate
                    {
                        byte[][] TmpBufRef = new byte[][] { TmpBuf };
                        SBUtils.setLength(TmpBufRef, CertLen);
                        TmpBuf = TmpBufRef[0];
                        SBUtils.sbMove(BIB, NextP + 3, TmpBuf, 0, CertLen);
                    }
                    Cert = SBX509.certificateFromBuffer(TmpBuf);
                    Lst.add(Cert, true);
                    // NextP starts at 3 and both counters grow by the same step, so NextP always
                    // equals ParsedLen + 3; certificates of 500 and 300 bytes leave ParsedLen at
                    // 806 and NextP at 809.
                    NextP += CertLen + 3;
                    ParsedLen += CertLen + 3;
                } catch (Exception e) {
                    // A false result turns any parse failure into a bad_certificate alert; a true
                    // result rethrows the exception to the caller.
                    if (!SBUtils.defaultExceptionHandler(e)) {
                        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    } else 
                        throw e;
                     
                } 
            }
            // Any chain from an earlier handshake is freed before it is replaced.
            if (FChain != null) {
                Object[] ChainRef = new Object[] { FChain };
                SBUtils.freeAndNil(ChainRef);
                FChain = (TElX509CertificateChain) ChainRef[0];
            }
             
            FChain = Lst.buildChain(0, false);
            // With no chain built, the method returns without validating anything or loading a
            // key.
            if (getChain() == null) 
                return;
             
            // validating certificate
            for (I = getChain().getCount() - 1; I >= 0; I--) {
                // Validity is reset to true before each callback, so a handler must clear it to
                // reject a certificate.
                TSBBoolean.assign(true).fpcDeepCopy(Validity);
                doCertificateValidate(getChain().getCertificate(I), Validity);
                 
                if (!TSBBoolean.not(Validity)) 
                    continue;
                 
                // certificate was not acceptable, quitting with error
                sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                // The failure flag is set before doError runs, so error handlers already see it.
                FNegotiationFailed = true;
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
            // The server key is taken from chain entry 0, and only after every entry has passed
            // validation.
            getKeyFromCertificate(getChain().getCertificate(0).getCertificateBinary(), false);
        } 
    } finally {
        // Runs on the early returns as well, so the temporary storage and buffer are always
        // released.
        Object[] LstRef = new Object[] { Lst };
        SBUtils.freeAndNil(LstRef);
        Lst = (TElMemoryCertStorage) LstRef[0];
        byte[][] TmpBufRef = new byte[][] { TmpBuf };
        SBUtils.releaseArray(TmpBufRef);
        TmpBuf = TmpBufRef[0];
    }
}

protected final void ssl3ParseCertificateRequest(byte[] Buffer) {
    int I1 = 0;
    byte[] CBuf = new byte[0];
    byte[] PKBuf = new byte[0];
    int CSize = 0;
    int PKSize = 0;
    TClientCertificateType CT = TClientCertificateType.ccRSA;
    byte[] BIB = new byte[0];
    TElX509Certificate NewCert = null;
    int CurrIndex = 0;
    
    BIB = Buffer;
    if ((Buffer == null ? 0 : Buffer.length) < 1) {
        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
    }
    // BIB[0] counts the certificate type bytes that follow it, so a count of 2 needs at least 3
    // bytes.
    if ((Buffer == null ? 0 : Buffer.length) < ((BIB[0] & 0xFF) & 0xFF) + 1) {
        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
    }
    CurrIndex = 0;
    // Skips the count byte and the type bytes; whatever remains is handed over as the CA list.
    CurrIndex += ((BIB[0] & 0xFF) & 0xFF) + 1;
    if (!processAcceptableCAs(BIB, CurrIndex, (BIB == null ? 0 : BIB.length) - CurrIndex)) {
        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
    }
    // Set only after the CA list is accepted; the ServerHelloDone handler reads this flag.
    FCertificateRequestReceived = true;
    // Certificates from the configured storage take priority over both certificate callbacks.
    if ((FClientCertStorage != null) && (FClientCertStorage.getCount() > 0)) 
        copyClientCertificates();
     else 
        if (FOnCertificateNeededEx.method.code == null) {
            // the last listed certificate type wins: 1 RSA, 2 DSS, 3 RSA DH, 4 DSS DH, others RSA
            CT = TClientCertificateType.ccRSA;
            for (I1 = 0; I1 <= (BIB[0] & 0xFF) - 1; I1++) {
                if ((BIB[I1 + 1] & 0xFF) >= 1) {
                    if ((BIB[I1 + 1] & 0xFF) == 1) {
                        CT = TClientCertificateType.ccRSA;
                        continue;
                    } 
                     
                    if ((BIB[I1 + 1] & 0xFF) - 1 == 1) {
                        CT = TClientCertificateType.ccDSS;
                        continue;
                    } 
                     
                    if ((BIB[I1 + 1] & 0xFF) - 1 - 1 == 1) {
                        CT = TClientCertificateType.ccRSADH;
                        continue;
                    } 
                     
                    if ((BIB[I1 + 1] & 0xFF) - 1 - 1 - 1 == 1) {
                        CT = TClientCertificateType.ccDSSDH;
                        continue;
                    } 
                     
                } 
                
                CT = TClientCertificateType.ccRSA;
            }
            // The handler gets 4096-byte buffers and reports the bytes it used through the size
            // references.
            CSize = 4096;
            PKSize = 4096;
            // reserving memory for certificate and key buffers
            {
                byte[][] CBufRef = new byte[][] { CBuf };
                SBUtils.setLength(CBufRef, 4096);
                CBuf = CBufRef[0];
                byte[][] PKBufRef = new byte[][] { PKBuf };
                SBUtils.setLength(PKBufRef, 4096);
                PKBuf = PKBufRef[0];
            }
            try {
                byte[][] CBufRef = new byte[][] { CBuf };
                int[] CSizeRef = new int[] { CSize };
                byte[][] PKBufRef = new byte[][] { PKBuf };
                int[] PKSizeRef = new int[] { PKSize };
                doCertificateNeeded(CBufRef, CSizeRef, PKBufRef, PKSizeRef, CT);
                CBuf = CBufRef[0];
                CSize = CSizeRef[0];
                PKBuf = PKBufRef[0];
                PKSize = PKSizeRef[0];
                // A size of 0 means no certificate was supplied, and the handshake goes on without
                // one.
                if (CSize > 0) {
                    if (PKSize > 0) {
                        try {
                            NewCert = SBX509.certificateFromBuffer(CBuf);
                            NewCert.loadKeyFromBuffer(PKBuf);
                            FClientCertificates.add(NewCert, true);
                        } catch (Exception e) {
                            // When the handler returns false the exception is swallowed and the
                            // certificate is not added.
                            if (SBUtils.defaultExceptionHandler(e)) 
                                throw e;
                             
                        } 
                    } else {
                        // A certificate without a private key closes the connection without
                        // sending an alert.
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                }
            } finally {
                byte[][] CBufRef = new byte[][] { CBuf };
                SBUtils.releaseArray(CBufRef);
                CBuf = CBufRef[0];
                byte[][] PKBufRef = new byte[][] { PKBuf };
                SBUtils.releaseArray(PKBufRef);
                PKBuf = PKBufRef[0];
            }
        } else 
            requestCertificateChain();
         
}

protected final void ssl3ParseServerKeyExchange(byte[] Buffer) {
    // key exchange algorithms 3 and 4 use DHE parameters, 1 uses RSA parameters
    if ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 3) {
        sslParseDHEKeyExchange(Buffer);
    } else 
        if ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 4) {
            sslParseDHEKeyExchange(Buffer);
        } else 
            if ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 1) {
                sslParseRSAKeyExchange(Buffer);
            }
         
    FSSL3State = TSSL3State.st3ServerKeyExchangeReceived;
}

protected final void ssl3ParseServerHelloDone() {
    FSSL3State = TSSL3State.st3ServerHelloDoneReceived;
    if (FCertificateRequestReceived) {
        // For key exchange ordinals 0 and 4, no Certificate message is sent even when one was
        // requested.
        if (((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 0) || ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 4)) 
            ;
        else 
            ssl3SendClientCertificate();
         
    }
    // Ordinal 0 also skips ClientKeyExchange.
    if (!((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 0)) 
        ssl3SendClientKeyExchange();
     
    // CertificateVerify is sent only when a client certificate exists, with the same exclusions as
    // the Certificate message.
    if (FCertificateRequestReceived && (FClientCertificates.getCount() > 0)) {
        if (((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 0) || ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) == 4)) 
            ;
        else 
            ssl3SendCertificateVerify();
         
    }
    // ChangeCipherSpec must come before Finished, so Finished is the first message under the new
    // keys and covers every message before it.
    ssl3SendChangeCipherSpec();
    ssl3SendClientFinished();
}

protected final void ssl3ParseServerHelloRequest() {
    // A refusal is a warning alert and a non-fatal error, so the connection stays open.
    if (!doRenegotiationRequest()) {
        ssl3SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adNoRenegotiation);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adNoRenegotiation), false, false);
    } else {
        FSecureHandshake = true;
        // The handshake buffer index is reset before the new ClientHello.
        FByteHandshakeBufferIndex = 0;
        ssl3SendClientHello();
    }
}

protected final void ssl3ParseServerFinished(byte[] Buffer) {
    byte[] RealDigest = new byte[0];
    byte[] Header = new byte[0];
    
    try {
        byte[][] HeaderRef = new byte[][] { Header };
        SBUtils.setLength(HeaderRef, 4);
        Header = HeaderRef[0];
        byte[][] RealDigestRef = new byte[][] { RealDigest };
        SBUtils.setLength(RealDigestRef, 36);
        RealDigest = RealDigestRef[0];
        ssl3CalculateFinishedDigest(TSBRole.sServer, RealDigestRef);
        RealDigest = RealDigestRef[0];
        // An SSL 3.0 Finished body is an MD5 digest (16 bytes) plus a SHA-1 digest (20 bytes), 36
        // in all. The length is checked first so the comparison never reads past a shorter buffer.
        if (((Buffer == null ? 0 : Buffer.length) != 36) || !SBUtils.compareMem(RealDigest, 0, Buffer, 0, 36)) {
            ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }
        FSSL3State = TSSL3State.st3ServerFinishedReceived;
        FSSL3State = TSSL3State.st3EncryptedDataTransfer;
        super.FActive = true;
        // On a first handshake the client's Finished was already sent from the ServerHelloDone
        // handler.
        if (!FRenegotiating) {
            doOpenConnectionInternal();
        } else {
            // Handshake header: type 0x14 followed by a 24-bit length. For 36 bytes this is 14 00
            // 00 24, and it is hashed so the client's Finished covers the server's.
            Header[0] = 0x14;
            Header[1] = 0;
            Header[2] = 0;
            Header[3] = (byte)((Buffer == null ? 0 : Buffer.length) & 0xFF);
            ssl3AddToHash(Header);
            ssl3AddToHash(Buffer);
            ssl3SendChangeCipherSpec();
            ssl3SendClientFinished();
            doOpenConnectionInternal();
        }
    } finally {
        byte[][] RealDigestRef = new byte[][] { RealDigest };
        SBUtils.releaseArray(RealDigestRef);
        RealDigest = RealDigestRef[0];
    }
}

protected final void ssl3ParseApplicationData(byte[] Buffer) {
    doData(Buffer);
}

protected final void ssl3DecryptRecord(byte[] P, byte[][] DestP) {
    int Len = 0;
    byte[] Buf = new byte[0];
    
    try {
        // decrypting record
        Len = (P == null ? 0 : P.length);
        byte[][] BufRef = new byte[][] { Buf };
        SBUtils.setLength(BufRef, Len);
        Buf = BufRef[0];
        // Decryption may return fewer bytes than it was given, so only the returned count is
        // copied. DestP[0] must already hold at least that many bytes.
        Len = FInputCrypto.decryptUpdate(P, 0, Len, BufRef, 0, Len);
        Buf = BufRef[0];
        SBUtils.sbMove(Buf, 0, DestP[0], 0, Len);
    } finally {
        byte[][] BufRef = new byte[][] { Buf };
        SBUtils.releaseArray(BufRef);
        Buf = BufRef[0];
    }
}

}
