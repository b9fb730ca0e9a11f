package ObnoRix.SSLClient;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SSLCommon.EElSecureClientError;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCertificateTypeExtension;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

/**
 * Client side of the SSL/TLS connection. Each doXxx method forwards to its event when a handler is
 * assigned, and otherwise falls back to the default chosen in that method.
 */
public class TElSSLClient extends TElSSLClass {

    protected boolean FConnectionOpened;
    protected boolean FIsShuttingDown;
    protected TSBCloseConnectionEvent FOnCloseConnection = null;
    protected TSBChooseCertificateEvent FOnCertificateChoose = null;
    protected TSBCertificateNeededEvent FOnCertificateNeeded = null;
    protected TSBCertificateNeededExEvent FOnCertificateNeededEx = null;
    protected TSBRawPublicKeyNeededEvent FOnRawPublicKeyNeeded = null;
    protected TSBClientKeyNeededEvent FOnKeyNeeded = null;
    protected TSBRenegotiationRequestEvent FOnRenegotiationRequest = null;

    protected TElRSAKeyMaterial FRSAParams;
    protected TElDHKeyMaterial FDHParams;
    protected TElDSAKeyMaterial FDSSParams;

    protected TElECKeyMaterial FECParams;
    protected byte[] FECKey;
    protected int FECCurve;

    protected TSBCertificateTypeExtension FUsedCertificateTypeExtension;
    protected int FByteBufferIndex;
    protected boolean FKeyAvailable;
    protected boolean FSecureHandshake;
    protected TElCustomCertStorage FClientCertStorage;
    protected TElMemoryCertStorage FClientCertificates;
    protected TElKeyMaterialStorage FClientRawKeyStorage;
    protected TElKeyMaterialStorage FClientRawKeys;
    protected TElClientSSLExtensions FExtensions;
    protected int FCertHashAlgorithm;
    protected TElX509CertificateChain FChain;

    /**
     * Parses the server certificate and loads its public key into the parameter object for its
     * algorithm. With Validate set, the certificate must pass doCertificateValidate before any key
     * is loaded.
     */
    protected final void getKeyFromCertificate(byte[] Buffer, boolean Validate) {
        TSBBoolean Validity = new TSBBoolean();
        TSBInteger Len = new TSBInteger();
        TElX509Certificate x509 = null;
        x509 = null;
        try {
            x509 = SBX509.certificateFromBuffer(Buffer);
        } catch (Exception e) {
            // Only an exception the default handler does not take produces the fatal alert and
            // error, and the method returns with no key loaded. Otherwise the exception is
            // rethrown.
            if (!SBUtils.defaultExceptionHandler(e)) {
                sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                return;
            }
            throw e;
        }

        // The hash algorithm is recorded before validation, so it is set even when validation then
        // fails.
        FCertHashAlgorithm = SBConstants.getHashAlgorithmBySigAlgorithm(x509.getSignatureAlgorithm());
        if (Validate) {
            // Any chain from an earlier call is freed first, so FChain only ever holds the
            // certificate being checked now.
            if (FChain != null) {
                Object[] holder = new Object[1];
                holder[0] = FChain;
                SBUtils.freeAndNil(holder);
                FChain = (TElX509CertificateChain) holder[0];
            }
            FChain = new TElX509CertificateChain(null);
            // Without cloning, the chain holds the same x509 object that is validated and whose
            // key is read below.
            FChain.setCloneCertificates(false);
            FChain.add(x509);
            // This true is only a starting value, because doCertificateValidate resets it to false
            // before calling the handler.
            TSBBoolean.assign(true).fpcDeepCopy(Validity);
            doCertificateValidate(x509, Validity);
            if (TSBBoolean.not(Validity)) {
                sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                // On rejection the connection is closed as well as alerted, and no key material is
                // loaded.
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
        }
        if (x509.getSignatureAlgorithm() == 15 || x509.getSignatureAlgorithm() == 16 || x509.getSignatureAlgorithm() == 17 || x509.getSignatureAlgorithm() == 18 || x509.getSignatureAlgorithm() == 17 || x509.getSignatureAlgorithm() == 19 || x509.getSignatureAlgorithm() == 20 || x509.getPublicKeyAlgorithm() == 21) {
            // Unlike the RSA branch, this branch always overwrites earlier EC parameters and sets
            // FKeyAvailable.
            FECParams.assign(x509.getKeyMaterial());
            // Two-pass sizing. The first savePublic runs with Len 0 to learn the needed size, the
            // buffer is resized to Len, and the second call writes the key.
            TSBInteger.assign(0).fpcDeepCopy(Len);
            FECParams.savePublic(FECKey, 0, Len);
            byte[][] FECKeyref = new byte[1][];
            system.fpc_initialize_array_dynarr(FECKeyref, 0);
            FECKeyref[0] = FECKey;
            SBUtils.setLength(FECKeyref, TSBInteger.assign(Len));
            FECKey = FECKeyref[0];
            FECParams.savePublic(FECKey, 0, Len);
            FECCurve = FECParams.getCurve();
            FKeyAvailable = true;
        } else {
            if (x509.getSignatureAlgorithm() == 1 || x509.getSignatureAlgorithm() == 2 || x509.getSignatureAlgorithm() == 3 || x509.getPublicKeyAlgorithm() == 0) {
                // The first key loaded wins, because RSA parameters are not replaced once
                // FKeyAvailable is set.
                if (!FKeyAvailable) {
                    FRSAParams.assign(x509.getKeyMaterial());
                    FKeyAvailable = true;
                }
            } else {
                if (x509.getPublicKeyAlgorithm() == 4) {
                    FDSSParams.assign(x509.getKeyMaterial());
                } else {
                    if (x509.getPublicKeyAlgorithm() == 6) {
                        FDHParams.assign(x509.getKeyMaterial());
                    }
                }
            }
        }
    }

    /**
     * Opens or closes the secure session, and does nothing when Value already equals FActive.
     */
    protected final void sslNegotiate(boolean Value) {
        if (super.FActive != Value) {
            if (super.FVersions == 0) {
                throw new EElSecureClientError("Invalid SSL version");
            }
            // Ordinal 1 is the old-style certificate type extension, which cannot carry a request
            // for a raw public key server certificate.
            if ((FUsedCertificateTypeExtension.fpcOrdinal() == 1)
                    && FExtensions.getServerCertificateType().checkCertType(TElSSLCertificateType.ctRawKey)) {
                throw new EElSecureClientError("Old style certificate type extension does not support raw public keys");
            }
            if (!Value) {
                // This flag stays true only while the version-specific teardown runs. The finally
                // block clears it even if teardown throws.
                FIsShuttingDown = true;
                try {
                    // Version values: 1 = SSL 2.0, 2 = SSL 3.0, 4 = TLS 1.0, 8 = TLS 1.1, 16 = later TLS
                    switch (super.FVersion) {
                        case 1:
                            ssl2Finalize();
                            break;
                        case 2:
                            ssl3DeInit();
                            break;
                        case 4:
                        case 8:
                        case 16:
                            tls1DeInit();
                            break;
                    }
                } finally {
                    FIsShuttingDown = false;
                    // FActive is left true when option bit 0x00000001 is set.
                    if ((getOptions() & 0x00000001) == 0) {
                        super.FActive = false;
                    }
                }
            } else {
                // Checking for a combination of bad protocol versions.
                if ((FVersions & 1) == 1) {
                    if (((FVersions & 4) == 4) || ((FVersions & 8) == 8) || ((FVersions & 16) == 16)) {
                        if ((FVersions & 2) == 0) {
                            throw new EElSecureClientError("Cannot support SSL 2.0 and TLS 1.0 and not support SSL 3.0");
                        }
                    }
                }
                if ((FVersions & 2) == 2) {
                    if (((FVersions & 8) == 8)) {
                        if ((FVersions & 4) == 0) {
                            throw new EElSecureClientError("Cannot support SSL 3.0 and TLS 1.1 and not support TLS 1.0");
                        }
                    }
                }
                // DTLS always takes the TLS path, whatever SSL bits are set in FVersions.
                if (!FUseDTLS) {
                    // The oldest enabled protocol version is negotiated first
                    if ((FVersions & 1) == 1) {
                        ssl2Initialize();
                        ssl2Negotiate();
                    } else if ((FVersions & 2) == 2) {
                        ssl3Init();
                        ssl3Negotiate();
                    } else if (((FVersions & 4) == 4) || ((FVersions & 8) == 8) || ((FVersions & 16) == 16)) {
                        tls1Init();
                        tls1Negotiate();
                    }
                } else {
                    tls1Init();
                    tls1Negotiate();
                }

            }
        }
    }


    protected void doReceive(byte[][] Buffer, int MaxSize,
                             TSBInteger Written) {
        // Written starts at 0, so a missing handler reads as zero bytes received.
        TSBInteger.assign(0).fpcDeepCopy(Written);
        if (FOnReceive.method.code != null) {
            FOnReceive.invoke(this, Buffer[0], MaxSize, Written);
            // Only positive counts are added to the running total.
            if (TSBInteger.greater(Written, 0)) {
                FTotalBytesReceived = TSBInteger.assign(TSBInteger.plus((int)FTotalBytesReceived, Written));
            }
        }
    }

    protected void doSend(byte[] Buffer) {
        if (FOnSend.method.code != null) {
            // An empty or null buffer is not passed to the handler, but FTotalBytesSent is still
            // updated (by 0) even when no handler is assigned.
            if ((Buffer != null ? Buffer.length : 0) > 0) {
                FOnSend.invoke(this, Buffer);
            }
        }
        FTotalBytesSent += (Buffer != null ? Buffer.length : 0);
    }

    protected void doData(byte[] Buffer) {
        if (((FpcBaseProcVarType) (Object) FOnData).method.code != null) {
            FOnData.invoke(this, Buffer);
        }
    }

    protected void doCloseConnection(TSBCloseReason
                                             CloseReason) {
        // The retransmission timer is stopped before the handler runs, so no retransmit fires
        // after close. The handler already sees FActive as false.
        dtlsStopRetransmissionTimer();

        super.FActive = false;
        if (FOnCloseConnection.method.code != null) {
            FOnCloseConnection.invoke(this, CloseReason);
        }
    }

    protected void doOpenConnection() {
        FByteBufferIndex = 0;
        // When FSecureHandshake is set, OnCiphersNegotiated is raised instead of OnOpenConnection.
        if (!FSecureHandshake) {
            if (((FpcBaseProcVarType) (Object) FOnOpenConnection).method.code != null) {
                FOnOpenConnection.invoke(this);
            }
        } else {
            if (FOnCiphersNegotiated.method.code != null) {
                FOnCiphersNegotiated.invoke(this);
            }
        }

    }

    protected final void doOpenConnectionInternal() {
        FConnectionOpened = true;
    }

    protected void doCertificateValidate(TElX509Certificate
                                                 Certificate, TSBBoolean Validate) {
        // Validation fails by default, and a missing handler throws rather than accepting the
        // certificate.
        TSBBoolean.assign(false).fpcDeepCopy(Validate);
        if (FOnCertificateValidate.method.code == null) {
            throw new EElSecureClientError("Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
        } else {
            FOnCertificateValidate.invoke(this, Certificate, Validate);
        }
    }

    protected void doRawPublicKeyValidate(TElPublicKeyMaterial
                                                  PublicKey, TSBBoolean Validate) {
        // Same rule as certificate validation: false by default, and an exception when no handler
        // is assigned.
        TSBBoolean.assign(false).fpcDeepCopy(Validate);
        if (((FpcBaseProcVarType) (Object) FOnRawPublicKeyValidate).method.code == null) {
            throw new EElSecureClientError("Raw Public Key validation handler is not assigned. Please handle the OnRawPublicKeyValidate event and implement proper certificate validation code there.");
        } else {
            FOnRawPublicKeyValidate.invoke(this, PublicKey, Validate);
        }
    }

    protected void doCertificateChoose(TElX509Certificate[]
                                               Certificates, int[] CertificateIndex) {
        // -1 means no certificate was chosen. It stays -1 when no handler is assigned.
        CertificateIndex[0] = -1;
        if (FOnCertificateChoose.method.code != null) {
            int[] CertificateIndexReference = new int[1];
            CertificateIndexReference[0] = CertificateIndex[0];
            FOnCertificateChoose.invoke(this, Certificates, CertificateIndexReference);
            CertificateIndex[0] = CertificateIndexReference[0];
        }
    }

    protected void doCertificateNeeded(byte[][] CertificateBuffer,
                                       int[] CertificateSize, byte[][] PrivateKeyBuffer, int[] PrivateKeySize,
                                       TClientCertificateType CertificateType) {
        TElCertificateNeededEventParams Params = null;

        if (FOnCertificateNeeded.method.code == null) {
            // With no handler, both outputs are emptied with zero sizes, which means no client
            // certificate.
            CertificateSize[0] = 0;
            PrivateKeySize[0] = 0;
            byte[][] CertificateBufferReference = new byte[1][];
            system.fpc_initialize_array_dynarr(CertificateBufferReference, 0);
            CertificateBufferReference[0] = CertificateBuffer[0];
            SBUtils.setLength(CertificateBufferReference, 0);
            CertificateBuffer[0] = CertificateBufferReference[0];
            byte[][] PrivateKeyBufferReference = new byte[1][];
            system.fpc_initialize_array_dynarr(PrivateKeyBufferReference, 0);
            PrivateKeyBufferReference[0] = PrivateKeyBuffer[0];
            SBUtils.setLength(PrivateKeyBufferReference, 0);
            PrivateKeyBuffer[0] = PrivateKeyBufferReference[0];
        } else {
            Params = new TElCertificateNeededEventParams();
            FOnCertificateNeeded.invoke(this, Params, CertificateType);
            CertificateSize[0] = Params.CertificateSize;
            PrivateKeySize[0] = Params.PrivateKeySize;
            byte[][] CertificateBufferReference = new byte[1][];
            system.fpc_initialize_array_dynarr(CertificateBufferReference, 0);
            CertificateBufferReference[0] = CertificateBuffer[0];
            // The outputs are sized from the sizes the handler reports. Those sizes must not
            // exceed the lengths of the handler's own buffers, or the copy below overruns them.
            SBUtils.setLength(CertificateBufferReference, Params.CertificateSize);
            CertificateBuffer[0] = CertificateBufferReference[0];
            byte[][] PrivateKeyBufferReference = new byte[1][];
            system.fpc_initialize_array_dynarr(PrivateKeyBufferReference, 0);
            PrivateKeyBufferReference[0] = PrivateKeyBuffer[0];
            SBUtils.setLength(PrivateKeyBufferReference, Params.PrivateKeySize);
            PrivateKeyBuffer[0] = PrivateKeyBufferReference[0];
            SBUtils.sbMove(Params.CertificateBuffer, 0, CertificateBuffer[0], 0, CertificateSize[0]);
            SBUtils.sbMove(Params.PrivateKeyBuffer, 0, PrivateKeyBuffer[0], 0,PrivateKeySize[0]);
            // The handler's buffers are emptied after copying, so the certificate and key bytes do
            // not stay in Params.
            byte[][] ParamsWarnRef = new byte[1][];
            system.fpc_initialize_array_dynarr(ParamsWarnRef, 0);
            ParamsWarnRef[0] = Params.CertificateBuffer;
            SBUtils.setLength(ParamsWarnRef, 0);
            Params.CertificateBuffer = ParamsWarnRef[0];
            byte[][] ParamsWarnRef1 = new byte[1][];
            system.fpc_initialize_array_dynarr(ParamsWarnRef1, 0);
            ParamsWarnRef1[0] = Params.PrivateKeyBuffer;
            SBUtils.setLength(ParamsWarnRef1, 0);
            Params.PrivateKeyBuffer = ParamsWarnRef1[0];
            Params.CertificateBuffer = new byte[0]; Params.PrivateKeyBuffer = new byte[0]; Params = null;
        }
    }

    protected void doCertificateNeededEx(TElX509Certificate[]
                                                 Certificate) {
        if (FOnCertificateNeededEx.method.code != null) {
            Certificate[0] = FOnCertificateNeededEx.invoke(this);
        }
    }

    protected void doRawPublicKeyNeeded(TElPublicKeyMaterial[]
                                                RawPublicKey) {
        if (FOnRawPublicKeyNeeded.method.code != null) {
            RawPublicKey[0] = FOnRawPublicKeyNeeded.invoke(this);
        }
    }

    protected final void doError(int ErrorCode, boolean
            Fatal, boolean Remote) {
        if (FOnError.method.code != null) {
            FOnError.invoke(this, ErrorCode, Fatal, Remote);
        }
    }

    /**
     * Asks the handler for a key by hint. Hint is decoded from UTF-8, and the identity the handler
     * returns is encoded back to UTF-8. Identity is written only when a handler is assigned.
     */
    protected final byte[] requestKey(byte[] Hint,
                                      byte[][] Identity) {
        TSBString IdentityStr = new TSBString();
        byte[] result;
        result = new byte[0];
        byte[] Key = null;
        Key = new byte[0];
        try {
            byte[][] Keyref = new byte[1][];
            system.fpc_initialize_array_dynarr(Keyref, 0);
            Keyref[0] = Key;
            SBUtils.setLength(Keyref, 0);
            Key = Keyref[0];
            if (FOnKeyNeeded.method.code != null) {
                TSBString.assign("").fpcDeepCopy(IdentityStr);
                Key =
                        FOnKeyNeeded.invoke(this, SBStrUtils.utf8ToStr(Hint),
                                IdentityStr);
                Identity[0] = SBStrUtils.strToUTF8(TSBString.assign(IdentityStr));
            }
            // A null or empty key yields an empty result, never null.
            if ((Key != null ? Key.length : 0) <= 0) {
                result = SBUtils.emptyArray();
            } else {
                byte[][] resultReference = new byte[1][];
                system.fpc_initialize_array_dynarr(resultReference, 0);
                resultReference[0] = result;
                SBUtils.setLength(resultReference, (Key != null ? Key.length : 0));
                result = resultReference[0];
                SBUtils.sbMove(Key, 0, result, 0, (result != null ? result.length : 0));
            }
        } finally {
            // The handler's key array is released even if the handler throws. Only the copy in
            // result is returned.
            byte[][] Keyref1 = new byte[1][];
            system.fpc_initialize_array_dynarr(Keyref1, 0);
            Keyref1[0] = Key;
            SBUtils.releaseArray(Keyref1);
            Key = Keyref1[0];
        }
        return result;
    }

    protected final boolean doRenegotiationRequest() {
        TSBBoolean Res = new TSBBoolean();
        boolean result = false;
        // Renegotiation is allowed unless a handler sets Res to false.
        TSBBoolean.assign(true).fpcDeepCopy(Res);
        if (FOnRenegotiationRequest.method.code != null) {
            FOnRenegotiationRequest.invoke(this, Res);
        }
        result = TSBBoolean.assign(Res);
        return result;
    }

    protected final void copyClientCertificates() {
        TElX509CertificateChain Chain = null;
        FClientCertificates.clear();
        Chain = null;
        // Only the chain at index 0 is used, and the temporary chain is freed once it has been
        // imported.
        if (FClientCertStorage.getChainCount() > 0) {
            Chain = FClientCertStorage.buildChain(0);
            FClientCertificates.importFrom(Chain);
            Object[] holder = new Object[1];
            holder[0] = Chain;
            SBUtils.freeAndNil(holder);
            Chain = (TElX509CertificateChain) holder[0];
        }
        // Index 0 must be the certificate that has a private key. Without it the whole list is
        // dropped, since a client cannot authenticate without the key.
        if (FClientCertificates.getCount() > 0) {
            if (!FClientCertificates.getCertificate(0).getPrivateKeyExists()) {
                FClientCertificates.clear();
            }
        }
    }

    protected final void copyClientRawKeys() {
        FClientRawKeys.clear();
        if (FClientRawKeyStorage.getCount() > 0) {
            FClientRawKeys.importFrom(FClientRawKeyStorage);
        }
    }

    /**
     * Collects the client chain through OnCertificateNeededEx and returns how many certificates
     * are usable. The result is 0 when none is supplied or the first certificate has no private
     * key.
     */
    protected final int requestCertificateChain() {
        int result;
        TElX509Certificate Cert = null;
        FClientCertificates.clear();
        Cert = null;
        TElX509Certificate[] CertReference = new TElX509Certificate[1];
        CertReference[0] = Cert;
        doCertificateNeededEx(CertReference);
        Cert = CertReference[0];
        // A certificate that brings its own chain supplies the whole chain, so the handler is not
        // asked again.
        if ((Cert != null) && (Cert.getChain() != null)) {
            FClientCertificates.importFrom(Cert.getChain());
            Cert = null;
        }
        // Otherwise the handler is called again until it returns null, and certificates are stored
        // in the order returned. Example: leaf, then intermediate, then null gives a count of 2.
        while (Cert != null) {
            FClientCertificates.add(Cert, true);
            Cert = null;
            TElX509Certificate[] CertReference1 = new TElX509Certificate[1];
            CertReference1[0] = Cert;
            doCertificateNeededEx(CertReference1);
            Cert = CertReference1[0];
        }
        if (FClientCertificates.getCount() > 0) {
            if (!FClientCertificates.getCertificate(0).getPrivateKeyExists()) {
                FClientCertificates.clear();
            }
        }
        result = FClientCertificates.getCount();
        return result;
    }
}
