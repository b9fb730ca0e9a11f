package ObnoRix.SSLClient;
import org.freepascal.rtl.system;

/**
 * Client side of the SSL/TLS handshake. The key-material fields receive copies of the server's
 * public key through assign, and FChain holds the last chain built from the server's certificate
 * list.
 */
public class TElSSLClient extends ObnoRix.SSLCommon.TElSSLClass
{
    protected ObnoRix.Base.TElRSAKeyMaterial FRSAParams;

    protected ObnoRix.Base.TElDHKeyMaterial FDHParams;

    protected ObnoRix.Base.TElDSAKeyMaterial FDSSParams;

    protected ObnoRix.Base.TElECKeyMaterial FECParams;

    protected TSSL3State FTLS1State;

    protected boolean FNegotiationFailed;

    protected boolean FRenegotiating;

    protected ObnoRix.SSLCommon.TElServerSSLExtensions FPeerExtensions;

    protected ObnoRix.Base.TElX509CertificateChain FChain;

    /**
     * Parses the server's Certificate message body. The negotiated server certificate type picks
     * one of three layouts: an X.509 list, a handler-specific certificate, or a single ASN.1 key
     * structure. Every malformed or rejected input sends a fatal alert, reports the error, closes
     * the connection and returns normally. An exception escapes only when the default exception
     * handler asks for it to be rethrown.
     */
    protected final void tls1ParseCertificate(byte[] Buffer)
    {
        ObnoRix.Base.TSBBoolean Validity = new ObnoRix.Base.TSBBoolean();
        byte[] TmpBuf = new byte[0];
        byte[] bufCopy = new byte[0];
        ObnoRix.Base.TElMemoryCertStorage certStorage = null;
        int TotalLen = 0;
        int ParsedLen = 0;
        int CertLen = 0;
        int KeyLen = 0;
        int NextP = 0;
        ObnoRix.Base.TElX509Certificate Cert = null;
        int i = 0;
        int AlgSize = 0;
        int KeyType = 0;
        ObnoRix.SSLCommon.TElSSLCertificateTypeHandler FCertHandler = null;
        int FPGPCertType = 0;
        int FPGPKeyAlg = 0;
        ObnoRix.Base.TElKeyMaterial FPGPKeyMaterial = null;
        ObnoRix.Base.TElASN1ConstrainedTag CTag = null;
        ObnoRix.Base.TElASN1ConstrainedTag Tag = null;
        boolean KeyError = false;
        ObnoRix.Base.TElAlgorithmIdentifier AlgorithmIdentifier = null;
        ObnoRix.Base.TElRSAKeyMaterial RSAKey = null;
        ObnoRix.Base.TElDSAKeyMaterial DSAKey = null;
        ObnoRix.Base.TElECKeyMaterial ECKey = null;
        ObnoRix.Base.TElDHKeyMaterial DHKey = null;
        FPGPKeyAlg = 0;
        FPGPCertType = 0;
        FPGPKeyMaterial = null;
        try
        {
            bufCopy = Buffer;
            if (FRenegotiating)
                FRenegotiating = false;
            // All three layouts begin with a 3-byte length, and bytes 0..2 are read without
            // further checks in two branches, so anything shorter is refused here.
            if ((Buffer != null ? Buffer.length : 0) < 3)
            {
                sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter);
                doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter), true, false);
                doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                return;
            }
            // The X.509 list is used when the certificate-type extension is off or its type has
            // ordinal 0.
            if (!((ObnoRix.SSLCommon.TElCustomSSLExtension) FPeerExtensions.getServerCertificateType()).getEnabled() || FPeerExtensions.getServerCertificateType().getCertType().fpcOrdinal() == 0)
            {
                FTLS1State = TSSL3State.st3CertificateReceived;
                // The storage is told not to clone, so it holds the very certificate objects
                // parsed below.
                certStorage = new ObnoRix.Base.TElMemoryCertStorage(null);
                certStorage.setCloneCertificates(false);
                // 24-bit big-endian length of the certificate list
                TotalLen = ((bufCopy[1] & 0xff & 0xff) << 8 | (bufCopy[0] & 0xff & 0xff) << 16 | bufCopy[2] & 0xff & 0xff);
                ParsedLen = 0;
                // The declared list must fit after its own 3-byte header. For example, bytes 00 01
                // 2C give TotalLen 300, so at least 303 bytes are needed.
                if (TotalLen + 3 > (Buffer != null ? Buffer.length : 0))
                {
                    sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter);
                    doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter), true, false);
                    doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                    return;
                }
                NextP = 3;

                // Each entry is a 3-byte length followed by that many DER bytes. Every pass either
                // advances ParsedLen by at least 3 or leaves the loop, so the loop always ends. An
                // empty list (TotalLen 0) goes straight to chain building.
                do
                {
                    if (TotalLen > ParsedLen)
                    {
                        // Bounds are checked against the whole buffer rather than TotalLen, so
                        // each entry header must lie inside the received bytes.
                        if ((Buffer != null ? Buffer.length : 0) < NextP + 3)
                        {
                            sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                            doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                            doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                            return;
                        }
                        // With NextP = 3 the entry length comes from bytes 3..5, and the
                        // certificate body starts at byte 6.
                        CertLen = ((bufCopy[NextP + 1] & 0xff & 0xff) << 8 | (bufCopy[NextP] & 0xff & 0xff) << 16 | bufCopy[NextP + 2] & 0xff & 0xff);
                        if ((Buffer != null ? Buffer.length : 0) < CertLen + NextP + 3)
                        {
                            sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                            doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                            doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                            return;
                        }
                        try
                        {
                            byte[][] certBufRef = new byte[1][];
                            system.fpc_initialize_array_dynarr(certBufRef, (int)(0));
                            certBufRef[0] = TmpBuf;
                            ObnoRix.Base.SBUtils.setLength(certBufRef, CertLen);
                            TmpBuf = certBufRef[0];
                            ObnoRix.Base.SBUtils.sbMove(bufCopy, NextP + 3, TmpBuf, 0, CertLen);
                            Cert = ObnoRix.Base.SBX509.certificateFromBuffer(TmpBuf);
                            certStorage.add(Cert, true);
                            // NextP and ParsedLen advance together, so NextP always equals
                            // ParsedLen + 3.
                            NextP += CertLen + 3;
                            ParsedLen += CertLen + 3;
                        }
                        catch (Exception e)
                        {
                            // An exception the default handler does not claim is reported as a bad
                            // certificate. A claimed one is rethrown.
                            if (!ObnoRix.Base.SBUtils.defaultExceptionHandler(e))
                            {
                                sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                                doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                                doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                                return;
                            }
                            else
                                throw e;
                        }
                    }
                    else
                    {
                        // Any chain from an earlier message is released before it is replaced.
                        if (FChain != null)
                        {
                            Object[] chainRef = new Object[1];
                            chainRef[0] = FChain;
                            ObnoRix.Base.SBUtils.freeAndNil(chainRef);
                            FChain = (ObnoRix.Base.TElX509CertificateChain) chainRef[0];
                        }
                        FChain = ((ObnoRix.Base.TElCustomCertStorage) certStorage).buildChain(0, false);
                        if (getChain() == null)
                            break;
                        // Validation runs from the last chain entry down to index 0 and stops at
                        // the first rejection.
                        i = getChain().getCount() - 1;
                        if (i >= 0)
                        {
                            i++;

                            do
                            {
                                i--;
                                // Validity is reset to true before each callback, so a handler
                                // only has to clear it to reject a certificate.
                                ObnoRix.Base.TSBBoolean.assign(true).fpcDeepCopy(Validity);
                                doCertificateValidate(getChain().getCertificate(i), Validity);
                                if (ObnoRix.Base.TSBBoolean.not(Validity))
                                {
                                    sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                                    // Only a rejection by the validation callback marks the
                                    // negotiation as failed. Parse errors above do not.
                                    FNegotiationFailed = true;
                                    doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                                    doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                                    return;
                                }
                            } while(i > 0);
                        }

                        // The server key is taken from the certificate at index 0, and only after
                        // every chain entry has been accepted.
                        getKeyFromCertificate(getChain().getCertificate(0).getCertificateBinary(), false);
                        break;
                    }
                } while(true);
            }
            else
                if (FPeerExtensions.getServerCertificateType().getCertType().fpcOrdinal() != 2)
                {
                    // The handler is looked up by the negotiated certificate type. If none is
                    // registered, the message is treated as a bad certificate.
                    FCertHandler = getCertTypeHandler(FPeerExtensions.getServerCertificateType().getCertType());
                    if (FCertHandler == null)
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    // This layout needs 7 header bytes: a 3-byte total, a 1-byte certificate
                    // subtype at offset 3, and a 3-byte certificate length at offsets 4..6.
                    if ((Buffer != null ? Buffer.length : 0) < 7)
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    FPGPCertType = bufCopy[3] & 0xff & 0xff;
                    CertLen = ((bufCopy[5] & 0xff & 0xff) << 8 | (bufCopy[4] & 0xff & 0xff) << 16 | bufCopy[6] & 0xff & 0xff);
                    // The certificate body starts at byte 7. For example, CertLen 100 needs a
                    // buffer of at least 107 bytes.
                    if (CertLen + 7 > (Buffer != null ? Buffer.length : 0))
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    byte[][] remoteCertRef = new byte[1][];
                    system.fpc_initialize_array_dynarr(remoteCertRef, (int)(0));
                    remoteCertRef[0] = TmpBuf;
                    ObnoRix.Base.SBUtils.setLength(remoteCertRef, CertLen);
                    TmpBuf = remoteCertRef[0];
                    ObnoRix.Base.SBUtils.sbMove(bufCopy, 7, TmpBuf, 0, CertLen);
                    if (!FCertHandler.validateRemoteCert(TmpBuf, FPGPCertType))
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    // The one-element arrays act as out parameters, and their values are copied
                    // back after the call.
                    KeyType = 0;
                    int[] keyTypeRef = new int[1];
                    keyTypeRef[0] = KeyType;
                    int[] keyAlgRef = new int[1];
                    keyAlgRef[0] = FPGPKeyAlg;
                    ObnoRix.Base.TElKeyMaterial[] keyMaterialRef = new ObnoRix.Base.TElKeyMaterial[1];
                    keyMaterialRef[0] = FPGPKeyMaterial;
                    FCertHandler.getRemoteKeyMaterial(TmpBuf, FPGPCertType, keyTypeRef, keyAlgRef, keyMaterialRef);
                    KeyType = keyTypeRef[0];
                    FPGPKeyAlg = keyAlgRef[0];
                    FPGPKeyMaterial = keyMaterialRef[0];
                    // If the handler returns no key material, every parameter set stays unchanged.
                    // So does a KeyType outside the listed cases.
                    if (FPGPKeyMaterial != null)
                    {
                        // copy the remote key into the parameter set matching its algorithm
                        if (KeyType >= 29697)
                            switch (KeyType - 29697)
                            {
                                case 0:
                                    FRSAParams.assign(FPGPKeyMaterial);
                                    break;
                                case 1:
                                    FDSSParams.assign(FPGPKeyMaterial);
                                    break;
                                case 6:
                                    FDHParams.assign(FPGPKeyMaterial);
                                    break;
                            }
                    }

                }
                else
                {
                    // This layout is a 3-byte total, a 3-byte key length at offsets 3..5, and the
                    // DER key from offset 6.
                    TotalLen = ((bufCopy[1] & 0xff & 0xff) << 8 | (bufCopy[0] & 0xff & 0xff) << 16 | bufCopy[2] & 0xff & 0xff);
                    if (TotalLen + 3 > (Buffer != null ? Buffer.length : 0))
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adIllegalParameter), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    // The check at line 60 already guarantees 3 bytes, and this check extends the
                    // requirement to the 6-byte header.
                    if ((Buffer != null ? Buffer.length : 0) < 6)
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    KeyLen = ((bufCopy[4] & 0xff & 0xff) << 8 | (bufCopy[3] & 0xff & 0xff) << 16 | bufCopy[5] & 0xff & 0xff);
                    // For example, KeyLen 294 needs a buffer of at least 300 bytes.
                    if (KeyLen + 6 > (Buffer != null ? Buffer.length : 0))
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }
                    // Structural and validation failures only set KeyError. The alert goes out
                    // after the ASN.1 tree has been freed.
                    KeyError = false;
                    Tag = ObnoRix.Base.TElASN1ConstrainedTag.createInstance();
                    try
                    {
                        // expected layout: SEQUENCE { SEQUENCE (algorithm), BIT STRING (key) }
                        if (!Tag.loadFromBuffer(bufCopy, 6, KeyLen))
                        {
                            KeyError = true;
                        }
                        else if ((Tag.getCount() != 1) || !Tag.getField(0).checkType((byte)(48), true))
                        {
                            KeyError = true;
                        }
                        else
                        {
                            CTag = (ObnoRix.Base.TElASN1ConstrainedTag) Tag.getField(0);
                            if ((CTag.getCount() != 2) || !CTag.getField(0).checkType((byte)(48), true) || !CTag.getField(1).checkType((byte)(3), false))
                            {
                                KeyError = true;
                            }
                            else if (((ObnoRix.Base.TElASN1ConstrainedTag) CTag.getField(0)).getField(0).checkType((byte)(6), false))
                            {
                                KeyType = ObnoRix.Base.SBConstants.getPKAlgorithmByOID(((ObnoRix.Base.TElASN1SimpleTag) ((ObnoRix.Base.TElASN1ConstrainedTag) CTag.getField(0)).getField(0)).getContent());
                                // The same value is treated as a key error by the switch below, so
                                // no algorithm identifier is built for it.
                                if (KeyType != 32767)
                                {
                                    AlgorithmIdentifier = ObnoRix.Base.TElAlgorithmIdentifier.createByAlgorithm(ObnoRix.Base.TElAlgorithmIdentifier.class, KeyType);
                                    AlgSize = 0;
                                    ObnoRix.Base.TElASN1ConstrainedTag TempTag = (ObnoRix.Base.TElASN1ConstrainedTag) CTag.getField(0);
                                    // first call only reports the required size
                                    byte[][] algBufRef = new byte[1][];
                                    system.fpc_initialize_array_dynarr(algBufRef, (int)(0));
                                    algBufRef[0] = TmpBuf;
                                    int[] algSizeRef = new int[1];
                                    algSizeRef[0] = AlgSize;
                                    // saveToBuffer is called twice. The first call yields the
                                    // size, the buffer is then sized, the second call writes the
                                    // data, and the buffer is trimmed to the length actually
                                    // written.
                                    TempTag.saveToBuffer(algBufRef, 0, algSizeRef);
                                    TmpBuf = algBufRef[0];
                                    AlgSize = algSizeRef[0];
                                    byte[][] algLenRef = new byte[1][];
                                    system.fpc_initialize_array_dynarr(algLenRef, (int)(0));
                                    algLenRef[0] = TmpBuf;
                                    ObnoRix.Base.SBUtils.setLength(algLenRef, AlgSize);
                                    TmpBuf = algLenRef[0];
                                    // TempTag is re-read from CTag so both saveToBuffer calls act
                                    // on the same algorithm field.
                                    TempTag = (ObnoRix.Base.TElASN1ConstrainedTag) CTag.getField(0);
                                    byte[][] algDataRef = new byte[1][];
                                    system.fpc_initialize_array_dynarr(algDataRef, (int)(0));
                                    algDataRef[0] = TmpBuf;
                                    int[] algDataSizeRef = new int[1];
                                    algDataSizeRef[0] = AlgSize;
                                    TempTag.saveToBuffer(algDataRef, 0, algDataSizeRef);
                                    TmpBuf = algDataRef[0];
                                    AlgSize = algDataSizeRef[0];
                                    byte[][] algTrimRef = new byte[1][];
                                    system.fpc_initialize_array_dynarr(algTrimRef, (int)(0));
                                    algTrimRef[0] = TmpBuf;
                                    ObnoRix.Base.SBUtils.setLength(algTrimRef, AlgSize);
                                    TmpBuf = algTrimRef[0];
                                    // The algorithm parameters must be loaded before the key,
                                    // because each key type below reads them through
                                    // loadParameters.
                                    AlgorithmIdentifier.loadFromBuffer(TmpBuf);
                                }

                                TmpBuf = ((ObnoRix.Base.TElASN1SimpleTag) CTag.getField(1)).getContent();
                                // skip the leading unused-bits byte of the BIT STRING
                                TmpBuf = ObnoRix.Base.SBStrUtils.copy(TmpBuf, 1, (TmpBuf != null ? TmpBuf.length : 0) - 1);
                                // Validity is reset to true before the raw-key callback, so the
                                // handler only has to clear it to reject the key.
                                ObnoRix.Base.TSBBoolean.assign(true).fpcDeepCopy(Validity);
                                try
                                {
                                    // The case value selects RSA, DSA, DH or EC key material.
                                    // Other values load nothing and leave KeyError as it stands.
                                    if (KeyType >= 0)
                                        switch (KeyType)
                                        {
                                            case 0:
                                                RSAKey = new ObnoRix.Base.TElRSAKeyMaterial(null);
                                                // This flag is set only for RSA keys loaded from
                                                // this layout.
                                                RSAKey.setRawPublicKey(true);
                                                RSAKey.loadParameters(AlgorithmIdentifier);
                                                RSAKey.loadPublic(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
                                                doRawPublicKeyValidate(RSAKey, Validity);
                                                // Only an accepted key is copied into the long-lived
                                                // parameter set. The temporary object is freed in
                                                // both outcomes.
                                                if (!ObnoRix.Base.TSBBoolean.not(Validity))
                                                    FRSAParams.assign(RSAKey);
                                                else
                                                {
                                                    // A rejected key sets both flags, so the alert is
                                                    // sent after the tag is released and the negotiation
                                                    // is recorded as failed.
                                                    FNegotiationFailed = true;
                                                    KeyError = true;
                                                }

                                                {
                                                    Object[] keyRef = new Object[1];
                                                    keyRef[0] = RSAKey;
                                                    ObnoRix.Base.SBUtils.freeAndNil(keyRef);
                                                    RSAKey = (ObnoRix.Base.TElRSAKeyMaterial) keyRef[0];
                                                }
                                                break;
                                            case 4:
                                                DSAKey = new ObnoRix.Base.TElDSAKeyMaterial(null);

                                                DSAKey.loadParameters(AlgorithmIdentifier);
                                                DSAKey.loadPublic(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
                                                doRawPublicKeyValidate(DSAKey, Validity);
                                                if (!ObnoRix.Base.TSBBoolean.not(Validity))
                                                    FDSSParams.assign(DSAKey);
                                                else
                                                {
                                                    FNegotiationFailed = true;
                                                    KeyError = true;
                                                }

                                                {
                                                    Object[] keyRef = new Object[1];
                                                    keyRef[0] = DSAKey;
                                                    ObnoRix.Base.SBUtils.freeAndNil(keyRef);
                                                    DSAKey = (ObnoRix.Base.TElDSAKeyMaterial) keyRef[0];
                                                }
                                                break;
                                            case 6:
                                                DHKey = new ObnoRix.Base.TElDHKeyMaterial(null);

                                                DHKey.loadParameters(AlgorithmIdentifier);
                                                ((ObnoRix.Base.TElPublicKeyMaterial) DHKey).loadPublic(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
                                                doRawPublicKeyValidate(DHKey, Validity);
                                                if (!ObnoRix.Base.TSBBoolean.not(Validity))
                                                    FDHParams.assign(DHKey);
                                                else
                                                {
                                                    FNegotiationFailed = true;
                                                    KeyError = true;
                                                }

                                                {
                                                    Object[] keyRef = new Object[1];
                                                    keyRef[0] = DHKey;
                                                    ObnoRix.Base.SBUtils.freeAndNil(keyRef);
                                                    DHKey = (ObnoRix.Base.TElDHKeyMaterial) keyRef[0];
                                                }
                                                break;
                                            case 21:
                                                ECKey = new ObnoRix.Base.TElECKeyMaterial(null);

                                                ECKey.loadParameters(AlgorithmIdentifier);
                                                ECKey.loadPublic(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
                                                doRawPublicKeyValidate(ECKey, Validity);
                                                if (!ObnoRix.Base.TSBBoolean.not(Validity))
                                                    FECParams.assign(ECKey);
                                                else
                                                {
                                                    FNegotiationFailed = true;
                                                    KeyError = true;
                                                }

                                                {
                                                    Object[] keyRef = new Object[1];
                                                    keyRef[0] = ECKey;
                                                    ObnoRix.Base.SBUtils.freeAndNil(keyRef);
                                                    ECKey = (ObnoRix.Base.TElECKeyMaterial) keyRef[0];
                                                }
                                                break;
                                            case 32767:
                                                KeyError = true;
                                                break;
                                        }

                                }
                                catch (Exception e)
                                {
                                    // Errors while loading the key become a bad-certificate alert
                                    // unless the default handler claims the exception.
                                    if (ObnoRix.Base.SBUtils.defaultExceptionHandler(e))
                                        throw e;
                                    else
                                    {
                                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                                        return;
                                    }
                                }

                            }
                        }

                    }
                    finally
                    {
                        // Freeing happens in finally, so the early return inside the catch block
                        // still releases the tag tree.
                        Object[] tagRef = new Object[1];
                        tagRef[0] = Tag;
                        ObnoRix.Base.SBUtils.freeAndNil(tagRef);
                        Tag = (ObnoRix.Base.TElASN1ConstrainedTag) tagRef[0];
                    }

                    // The fatal alert is sent once here, covering every structural or validation
                    // failure recorded above.
                    if (KeyError)
                    {
                        sslSendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate);
                        doError(ObnoRix.SSLCommon.SBSSLCommon.convertToErrorCode(ObnoRix.SSLCommon.TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(ObnoRix.SSLCommon.TSBCloseReason.crError);
                        return;
                    }

                }

        }
        finally
        {
            // TmpBuf is released on every exit path, including each early return after an alert.
            byte[][] releaseRef = new byte[1][];
            system.fpc_initialize_array_dynarr(releaseRef, (int)(0));
            releaseRef[0] = TmpBuf;
            ObnoRix.Base.SBUtils.releaseArray(releaseRef);
            TmpBuf = releaseRef[0];
        }

    }

}
