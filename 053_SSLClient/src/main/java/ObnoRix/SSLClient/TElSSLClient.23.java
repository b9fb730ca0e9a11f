package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3HandshakeType;

/**
 * Client side of the connection; the method below builds and sends the CertificateVerify handshake
 * message.
 */
public class TElSSLClient extends TElSSLClass {

    /**
     * Signs a digest of every handshake byte sent or received so far,
     * FByteHandshakeBuffer[0..FByteHandshakeBufferIndex), with the client's private key. The body
     * is staged in FOutBuffer from index 9 and then copied out and sent. When FVersion is 16 the
     * layout is [hash id][signature kind][2-byte big-endian length][signature]. Otherwise it is
     * [2-byte length][signature]. Lookup or hashing failures send a fatal alert and close the
     * connection before anything is sent.
     */
    protected final void tls1SendCertificateVerify() {
        $SBSSLClient$$_fpc_nestedvars$346 nestedVars = new $SBSSLClient$$_fpc_nestedvars$346();
        byte[] Digest;
        byte[] MD128;
        byte[] MD160;
        byte[] TmpBuf;
        byte[] Sig;
        int J;
        TElX509Certificate Cert;
        TElKeyMaterial Key = null;
        boolean CertURLUsed;
        TElRSAPublicKeyCrypto Crypto;
        TElDSAPublicKeyCrypto DSACrypto;
        int SigLen = 0;
        TElRSAKeyMaterial KeyMaterial;
        TElDSAKeyMaterial DSAKeyMaterial;
        TElECKeyMaterial ECKeyMaterial;
        TElECDSAPublicKeyCrypto ECCrypto;
        TElSSLCertificateTypeHandler FCertHandler;
        boolean FX509;
        boolean FRawKey;
        int HashAlg;
        TElHashFunction HashFunc;
        int DigestOfs;
        int DigestLen;
        int SigOfs;
        nestedVars.$self = this;
        SigOfs = 0;
        Digest = new byte[0];
        MD128 = new byte[0];
        MD160 = new byte[0];
        TmpBuf = new byte[0];
        Sig = new byte[0];
        try {
            // Replaced only when FVersion is 16. The other path keeps this initial value, and the
            // EC branch still passes it to setHashAlgorithm.
            HashAlg = 32767;
            Sig = SBUtils.emptyArray();
            // we send hash + sign of all messages up to CertificateVerify
            if (nestedVars.$self.FVersion == 16) {
                // When the signature algorithm ordinal is 2, the hash is fixed to the same id the
                // DSA branches write at index 9.
                if (nestedVars.$self.FClientCertSigAlgorithm.fpcOrdinal() != 2) {
                    HashAlg = $tls1SendCertificateVerify$1440$chooseHashAlgorithm(nestedVars, nestedVars.$self.FClientCertHashAlgorithm);
                } else {
                    HashAlg = 28929;
                }
                try {
                    HashFunc = new TElHashFunction(HashAlg, (TElCustomCryptoProvider) null);
                    try {
                        HashFunc.update(nestedVars.$self.FByteHandshakeBuffer, 0, nestedVars.$self.FByteHandshakeBufferIndex);
                        Digest = HashFunc.finish();
                    } finally {
                        // freeAndNil takes a one-element array so it can clear the reference, and
                        // the cleared value is copied back. The same holder-array pattern wraps
                        // setLength and releaseArray below.
                        Object[] tmpObjects3 = new Object[1];;
                        tmpObjects3[0] = HashFunc;
                        SBUtils.freeAndNil(tmpObjects3);
                        HashFunc = (TElHashFunction) tmpObjects3[0];
                    }
                } catch (Exception tmpException0) {
                    // Unlike the signing catch further down, here a false result from the handler
                    // is what ends the handshake. A true result rethrows.
                    if (!SBUtils.defaultExceptionHandler(tmpException0)) {
                        nestedVars.$self.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                        nestedVars.$self.doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                        nestedVars.$self.doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                    throw tmpException0;
                }
            } else {
                // MD5 digest followed by SHA-1 digest
                byte[][] tmpArrays0 = new byte[][] { Digest };
                // 36 = 16 bytes of the first digest plus 20 of the second. They are copied at
                // offsets 0 and 16 below, and the DSA and EC branches read the 20 bytes at offset
                // 16 when FVersion is not 16.
                SBUtils.setLength(tmpArrays0, 36);
                Digest = tmpArrays0[0];
                HashFunc = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
                try {
                    HashFunc.update(nestedVars.$self.FByteHandshakeBuffer, 0, nestedVars.$self.FByteHandshakeBufferIndex);
                    MD128 = HashFunc.finish();
                } finally {
                    Object[] tmpObjects1 = new Object[1];;
                    tmpObjects1[0] = HashFunc;
                    SBUtils.freeAndNil(tmpObjects1);
                    HashFunc = (TElHashFunction) tmpObjects1[0];
                }
                HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
                try {
                    HashFunc.update(nestedVars.$self.FByteHandshakeBuffer, 0, nestedVars.$self.FByteHandshakeBufferIndex);
                    MD160 = HashFunc.finish();
                } finally {
                    Object[] tmpObjects2 = new Object[1];;
                    tmpObjects2[0] = HashFunc;
                    SBUtils.freeAndNil(tmpObjects2);
                    HashFunc = (TElHashFunction) tmpObjects2[0];
                }
                SBUtils.sbMove(MD128, 0, Digest, 0, 16);
                SBUtils.sbMove(MD160, 0, Digest, 16, 20);
            }
            // digest is ready
            if ((!((TElCustomSSLExtension) nestedVars.$self.FExtensions.getClientCertURLs()).getEnabled() || !((TElCustomSSLExtension) nestedVars.$self.FPeerExtensions.getClientCertURLs()).getEnabled())) {
                CertURLUsed = false;
            } else {
                CertURLUsed = true;
            }
            // X.509 is the default. It is switched off only when the peer enabled the
            // client-certificate-type extension with a nonzero type.
            if (!(((TElCustomSSLExtension) nestedVars.$self.FPeerExtensions.getClientCertificateType()).getEnabled() && nestedVars.$self.FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() != 0)) {
                FX509 = true;
            } else {
                FX509 = false;
            }
            // Type ordinal 2 selects a raw key from FClientRawKeys. Any other non-X.509 type goes
            // through a registered certificate-type handler.
            if (((TElCustomSSLExtension) nestedVars.$self.FPeerExtensions.getClientCertificateType()).getEnabled() && nestedVars.$self.FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() == 2) {
                FRawKey = true;
            } else {
                FRawKey = false;
            }
            FCertHandler = null;
            Cert = null;
            if (!CertURLUsed) {
                if (!FX509) {
                    if (!FRawKey) {
                        FCertHandler = getCertTypeHandler(nestedVars.$self.FPeerExtensions.getClientCertificateType().getCertType());
                        if (FCertHandler == null) {
                            nestedVars.$self.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                            nestedVars.$self.doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                            nestedVars.$self.doCloseConnection(TSBCloseReason.crError);
                            return;
                        }
                    } else {
                        // -1 means no raw key was selected, so there is nothing to sign with.
                        if (nestedVars.$self.FClientRawKeyIndex == -1) {
                            nestedVars.$self.sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                            nestedVars.$self.doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                            nestedVars.$self.doCloseConnection(TSBCloseReason.crError);
                            return;
                        }
                        Key = nestedVars.$self.FClientRawKeys.getKeys(nestedVars.$self.FClientRawKeyIndex);
                    }
                } else {
                    // The key in the first client certificate is the one used to sign.
                    Cert = nestedVars.$self.FClientCertificates.getCertificate(0);
                }
                try {
                    // Picks the branch from the key kind in whichever source the flags above
                    // chose: certificate, raw key or handler. A key of any other kind falls
                    // through to an empty signature.
                    if (FX509 && Cert.getKeyMaterial() instanceof TElRSAKeyMaterial || !FX509 && FRawKey && Key instanceof TElRSAKeyMaterial || !FX509 && !FRawKey && FCertHandler.getKeyMaterial() instanceof TElRSAKeyMaterial) {
                        // The key is copied into a local material of its own kind, which is
                        // released in the finally block. The chosen source is not handed to the
                        // crypto object.
                        KeyMaterial = new TElRSAKeyMaterial(null);
                        try {
                            if (!FX509) {
                                if (!FRawKey) {
                                    KeyMaterial.assign(FCertHandler.getKeyMaterial());
                                } else {
                                    KeyMaterial.assign(Key);
                                }
                            } else {
                                KeyMaterial.assign(Cert.getKeyMaterial());
                            }
                            Crypto = new TElRSAPublicKeyCrypto();
                            try {
                                if (nestedVars.$self.FVersion == 16) {
                                    Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                                    Crypto.setUseAlgorithmPrefix(true);
                                    Crypto.setHashAlgorithm(HashAlg);
                                    // Two bytes are reserved at 9 and 10 for the hash id and the
                                    // signature kind. The kind is 1 for RSA, 2 for DSA and 3 for
                                    // EC.
                                    SigOfs = 2;
                                    nestedVars.$self.FOutBuffer[9] = (byte)($tls1SendCertificateVerify$1440$translateHashAlgorithm(nestedVars, HashAlg) & 0xFF);
                                    nestedVars.$self.FOutBuffer[10] = (byte) 1;
                                } else {
                                    Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
                                    Crypto.setUseAlgorithmPrefix(false);
                                    SigOfs = 0;
                                }
                                Crypto.setInputIsHash(true);
                                Crypto.setKeyMaterial(KeyMaterial);
                                // Caps the signature so that SigOfs, the 2 length bytes and the
                                // signature fit in 16375 bytes from index 9. With SigOfs 2 the
                                // capacity is 16371.
                                SigLen = 16375 - SigOfs - 2;
                                byte[][] tmpArrays1 = new byte[][] { Sig };
                                SBUtils.setLength(tmpArrays1, SigLen);
                                Sig = tmpArrays1[0];
                                // signDetached returns the real signature length, which then
                                // drives both the copy and the length prefix.
                                SigLen = Crypto.signDetached(Digest, 0, Digest != null ? Digest.length : 0, Sig, 0, SigLen);
                                SBUtils.sbMove(Sig, 0, nestedVars.$self.FOutBuffer, 9 + SigOfs + 2, SigLen);
                                // Big-endian length ahead of the signature. For example, a
                                // 256-byte signature gives 0x01 0x00.
                                nestedVars.$self.FOutBuffer[9 + SigOfs] = (byte)((SigLen >>> 8) & 0xFF & 0xFF);
                                nestedVars.$self.FOutBuffer[9 + SigOfs + 1] = (byte)(SigLen & 0xFF & 0xFF);
                            } finally {
                                Object[] tmpObjects4 = new Object[1];;
                                tmpObjects4[0] = Crypto;
                                SBUtils.freeAndNil(tmpObjects4);
                                Crypto = (TElRSAPublicKeyCrypto) tmpObjects4[0];
                            }
                        } finally {
                            Object[] tmpObjects5 = new Object[1];;
                            tmpObjects5[0] = KeyMaterial;
                            SBUtils.freeAndNil(tmpObjects5);
                            KeyMaterial = (TElRSAKeyMaterial) tmpObjects5[0];
                        }
                    } else if (FX509 && Cert.getKeyMaterial() instanceof TElDSAKeyMaterial || !FX509 && FRawKey && Key instanceof TElDSAKeyMaterial || !FX509 && !FRawKey && FCertHandler.getKeyMaterial() instanceof TElDSAKeyMaterial) {
                        DSAKeyMaterial = new TElDSAKeyMaterial(null);
                        try {
                            if (!FX509) {
                                if (!FRawKey) {
                                    DSAKeyMaterial.assign(FCertHandler.getKeyMaterial());
                                } else {
                                    DSAKeyMaterial.assign(Key);
                                }
                            } else {
                                DSAKeyMaterial.assign(Cert.getKeyMaterial());
                            }
                            if (nestedVars.$self.FVersion != 16) {
                                SigOfs = 0;
                            } else {
                                SigOfs = 2;
                                // The DSA hash id written here is fixed and does not follow
                                // HashAlg.
                                nestedVars.$self.FOutBuffer[9] = (byte)($tls1SendCertificateVerify$1440$translateHashAlgorithm(nestedVars, 28929) & 0xFF);
                                nestedVars.$self.FOutBuffer[10] = (byte) 2;
                            }
                            DSACrypto = new TElDSAPublicKeyCrypto();
                            try {
                                DSACrypto.setInputIsHash(true);
                                DSACrypto.setKeyMaterial(DSAKeyMaterial);
                                SigLen = 16375 - SigOfs - 2;
                                if (nestedVars.$self.FVersion == 16) {
                                    DigestOfs = 0;
                                } else {
                                    DigestOfs = 16;
                                }
                                byte[][] tmpArrays2 = new byte[][] { Sig };
                                SBUtils.setLength(tmpArrays2, SigLen);
                                Sig = tmpArrays2[0];
                                // DSA always signs exactly 20 bytes from DigestOfs. When FVersion
                                // is not 16 that is the second digest at offset 16, so Digest must
                                // hold at least DigestOfs + 20 bytes.
                                SigLen = DSACrypto.signDetached(Digest, DigestOfs, 20, Sig, 0, SigLen);
                                SBUtils.sbMove(Sig, 0, nestedVars.$self.FOutBuffer, 9 + SigOfs + 2, SigLen);
                                nestedVars.$self.FOutBuffer[9 + SigOfs] = (byte)((SigLen >>> 8) & 0xFF & 0xFF);
                                nestedVars.$self.FOutBuffer[9 + SigOfs + 1] = (byte)(SigLen & 0xFF & 0xFF);
                            } finally {
                                Object[] tmpObjects6 = new Object[1];;
                                tmpObjects6[0] = DSACrypto;
                                SBUtils.freeAndNil(tmpObjects6);
                                DSACrypto = (TElDSAPublicKeyCrypto) tmpObjects6[0];
                            }
                        } finally {
                            Object[] tmpObjects7 = new Object[1];;
                            tmpObjects7[0] = DSAKeyMaterial;
                            SBUtils.freeAndNil(tmpObjects7);
                            DSAKeyMaterial = (TElDSAKeyMaterial) tmpObjects7[0];
                        }
                    } else if (FX509 && Cert.getKeyMaterial() instanceof TElECKeyMaterial || !FX509 && FRawKey && Key instanceof TElECKeyMaterial || !FX509 && !FRawKey && FCertHandler.getKeyMaterial() instanceof TElECKeyMaterial) {
                        ECKeyMaterial = new TElECKeyMaterial(null);
                        try {
                            if (!FX509) {
                                if (!FRawKey) {
                                    ECKeyMaterial.assign(FCertHandler.getKeyMaterial());
                                } else {
                                    ECKeyMaterial.assign(Key);
                                }
                            } else {
                                ECKeyMaterial.assign(Cert.getKeyMaterial());
                            }
                            if (nestedVars.$self.FVersion != 16) {
                                SigOfs = 0;
                            } else {
                                SigOfs = 2;
                                nestedVars.$self.FOutBuffer[9] = (byte)($tls1SendCertificateVerify$1440$translateHashAlgorithm(nestedVars, HashAlg) & 0xFF);
                                nestedVars.$self.FOutBuffer[10] = (byte) 3;
                            }
                            ECCrypto = new TElECDSAPublicKeyCrypto();
                            try {
                                ECCrypto.setInputIsHash(true);
                                ECCrypto.setKeyMaterial(ECKeyMaterial);
                                ECCrypto.setHashAlgorithm(HashAlg);
                                SigLen = 16375 - SigOfs - 2;
                                if (nestedVars.$self.FVersion == 16) {
                                    DigestOfs = 0;
                                    // When FVersion is 16 the whole digest is signed. Otherwise
                                    // only the 20-byte second digest is signed, as in the DSA
                                    // branch.
                                    DigestLen = Digest != null ? Digest.length : 0;
                                } else {
                                    DigestOfs = 16;
                                    DigestLen = 20;
                                }
                                byte[][] tmpArrays3 = new byte[][] { Sig };
                                SBUtils.setLength(tmpArrays3, SigLen);
                                Sig = tmpArrays3[0];
                                SigLen = ECCrypto.signDetached(Digest, DigestOfs, DigestLen, Sig, 0, SigLen);
                                SBUtils.sbMove(Sig, 0, nestedVars.$self.FOutBuffer, 9 + SigOfs + 2, SigLen);
                                nestedVars.$self.FOutBuffer[9 + SigOfs] = (byte)((SigLen >>> 8) & 0xFF & 0xFF);
                                nestedVars.$self.FOutBuffer[9 + SigOfs + 1] = (byte)(SigLen & 0xFF & 0xFF);
                            } finally {
                                Object[] tmpObjects8 = new Object[1];;
                                tmpObjects8[0] = ECCrypto;
                                SBUtils.freeAndNil(tmpObjects8);
                                ECCrypto = (TElECDSAPublicKeyCrypto) tmpObjects8[0];
                            }
                        } finally {
                            Object[] tmpObjects9 = new Object[1];;
                            tmpObjects9[0] = ECKeyMaterial;
                            SBUtils.freeAndNil(tmpObjects9);
                            ECKeyMaterial = (TElECKeyMaterial) tmpObjects9[0];
                        }
                    } else {
                        SigLen = 0;
                    }
                } catch (Exception tmpException1) {
                    // Here a true result rethrows. Otherwise the message is still sent with an
                    // empty signature and zeroed hash and kind bytes, so J becomes SigOfs + 2.
                    if (SBUtils.defaultExceptionHandler(tmpException1)) {
                        throw tmpException1;
                    }
                    SigLen = 0;
                    nestedVars.$self.FOutBuffer[9] = (byte) 0;
                    nestedVars.$self.FOutBuffer[10] = (byte) 0;
                }
                // Body length counted from index 9. For example, a 256-byte RSA signature with
                // SigOfs 2 gives J = 260.
                J = SigLen + SigOfs + 2;
            } else {
                if (((TElCustomSSLExtensions) nestedVars.$self.FExtensions).getClientCertURLs().getCount() > 0) {
                    // The key inside the first certificate URL entry is used. Without one, J stays
                    // 0 and an empty body is sent.
                    if (((TElCustomSSLExtensions) nestedVars.$self.FExtensions).getClientCertURLs().getURL(0).getPrivateKey().getSecretKey() && ((TElCustomSSLExtensions) nestedVars.$self.FExtensions).getClientCertURLs().getURL(0).getPrivateKey() instanceof TElRSAKeyMaterial) {
                        // RSA
                        try {
                            if (((TElCustomSSLExtensions) nestedVars.$self.FExtensions).getClientCertURLs().getURL(0).getPrivateKey() instanceof TElRSAKeyMaterial) {
                                Crypto = new TElRSAPublicKeyCrypto();
                                try {
                                    Crypto.setKeyMaterial(((TElCustomSSLExtensions) nestedVars.$self.FExtensions).getClientCertURLs().getURL(0).getPrivateKey());
                                    Crypto.setInputIsHash(true);
                                    if (nestedVars.$self.FVersion == 16) {
                                        Crypto.setUseAlgorithmPrefix(true);
                                        Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                                        Crypto.setHashAlgorithm(HashAlg);
                                        SigOfs = 2;
                                        nestedVars.$self.FOutBuffer[9] = (byte)($tls1SendCertificateVerify$1440$translateHashAlgorithm(nestedVars, HashAlg) & 0xFF);
                                        nestedVars.$self.FOutBuffer[10] = (byte) 1;
                                    } else {
                                        Crypto.setUseAlgorithmPrefix(false);
                                        Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
                                    }
                                    // The first call uses zero capacity, and only its returned
                                    // length is kept. That length sizes Sig for the real second
                                    // call.
                                    SigLen = 0;
                                    SigLen = Crypto.signDetached(Digest, 0, Digest != null ? Digest.length : 0, Sig, 0, SigLen);
                                    byte[][] tmpArrays4 = new byte[][] { Sig };
                                    SBUtils.setLength(tmpArrays4, SigLen);
                                    Sig = tmpArrays4[0];
                                    SigLen = Crypto.signDetached(Digest, 0, Digest != null ? Digest.length : 0, Sig, 0, SigLen);
                                } finally {
                                    Object[] tmpObjects10 = new Object[1];;
                                    tmpObjects10[0] = Crypto;
                                    SBUtils.freeAndNil(tmpObjects10);
                                    Crypto = (TElRSAPublicKeyCrypto) tmpObjects10[0];
                                }
                            } else if (((TElCustomSSLExtensions) nestedVars.$self.FExtensions).getClientCertURLs().getURL(0).getPrivateKey() instanceof TElDSAKeyMaterial) {
                                if (nestedVars.$self.FVersion != 16) {
                                    SigOfs = 0;
                                } else {
                                    SigOfs = 2;
                                    nestedVars.$self.FOutBuffer[9] = (byte)($tls1SendCertificateVerify$1440$translateHashAlgorithm(nestedVars, 28929) & 0xFF);
                                    nestedVars.$self.FOutBuffer[10] = (byte) 2;
                                }
                                DSAKeyMaterial = new TElDSAKeyMaterial(null);
                                try {
                                    DSAKeyMaterial.assign(((TElCustomSSLExtensions) nestedVars.$self.FExtensions).getClientCertURLs().getURL(0).getPrivateKey());
                                    DSACrypto = new TElDSAPublicKeyCrypto();
                                    try {
                                        DSACrypto.setInputIsHash(true);
                                        DSACrypto.setKeyMaterial(DSAKeyMaterial);
                                        SigLen = 16375 - SigOfs - 2;
                                        if (nestedVars.$self.FVersion == 16) {
                                            DigestOfs = 0;
                                        } else {
                                            DigestOfs = 16;
                                        }
                                        byte[][] tmpArrays5 = new byte[][] { Sig };
                                        SBUtils.setLength(tmpArrays5, SigLen);
                                        Sig = tmpArrays5[0];
                                        SigLen = DSACrypto.signDetached(Digest, DigestOfs, 20, Sig, 0, SigLen);
                                    } finally {
                                        Object[] tmpObjects11 = new Object[1];;
                                        tmpObjects11[0] = DSACrypto;
                                        SBUtils.freeAndNil(tmpObjects11);
                                        DSACrypto = (TElDSAPublicKeyCrypto) tmpObjects11[0];
                                    }
                                } finally {
                                    Object[] tmpObjects12 = new Object[1];;
                                    tmpObjects12[0] = DSAKeyMaterial;
                                    SBUtils.freeAndNil(tmpObjects12);
                                    DSAKeyMaterial = (TElDSAKeyMaterial) tmpObjects12[0];
                                }
                            } else {
                                SigLen = 0;
                            }
                        } catch (Exception tmpException2) {
                            if (SBUtils.defaultExceptionHandler(tmpException2)) {
                                throw tmpException2;
                            }
                            SigLen = 0;
                        }
                        // Here the length prefix is written before the signature is copied in. The
                        // two regions don't overlap, so the order doesn't matter.
                        nestedVars.$self.FOutBuffer[9 + SigOfs] = (byte)((SigLen >>> 8) & 0xFF & 0xFF);
                        nestedVars.$self.FOutBuffer[9 + SigOfs + 1] = (byte)(SigLen & 0xFF & 0xFF);
                        SBUtils.sbMove(Sig, 0, nestedVars.$self.FOutBuffer, 9 + SigOfs + 2, SigLen);
                        // SigOfs is still 0 here unless a branch above set it to 2.
                        J = SigLen + SigOfs + 2;
                    } else {
                        J = 0;
                    }
                } else {
                    J = 0;
                }
            }
            // Copies exactly J bytes starting at FOutBuffer[9] into the message body. J = 0 sends
            // an empty CertificateVerify.
            byte[][] tmpArrays6 = new byte[][] { TmpBuf };
            SBUtils.setLength(tmpArrays6, J);
            TmpBuf = tmpArrays6[0];
            SBUtils.sbMove(nestedVars.$self.FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
            nestedVars.$self.tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificateVerify, TmpBuf);
        } finally {
            // The digests and the body copy are released on every exit, including the early alert
            // returns.
            byte[][] tmpArrays7 = new byte[][] { Digest };
            SBUtils.releaseArray(tmpArrays7);
            Digest = tmpArrays7[0];
            byte[][] tmpArrays8 = new byte[][] { MD128 };
            SBUtils.releaseArray(tmpArrays8);
            MD128 = tmpArrays8[0];
            byte[][] tmpArrays9 = new byte[][] { MD160 };
            SBUtils.releaseArray(tmpArrays9);
            MD160 = tmpArrays9[0];
            byte[][] tmpArrays10 = new byte[][] { TmpBuf };
            SBUtils.releaseArray(tmpArrays10);
            TmpBuf = tmpArrays10[0];
        }
    }
}
