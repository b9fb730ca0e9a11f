package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.SBSSLConstants;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;

public class TElSSLClient
    extends
        TElSSLClass
{

    /**
     * The master secret is derived on the initial handshake and reused when renegotiating. The
     * method then expands the key block, fills the MAC secrets, keys and IVs, and rebuilds the
     * ciphers. The output side is always rebuilt; the input side is rebuilt only when
     * FSecureHandshake is false.
     */
    protected final void tls1CalculateKeys()
    {
        int alg;
        int macAlg = 0;
        boolean gcmMode = false;
        boolean chaChaMode = false;
        byte[] md5 = null;
        byte[] sha1 = null;
        byte[] seed = null;
        byte[] doublemastersecret = null, key = null;
        byte[] label;
        byte[] FTLS1PreMasterSecretCopy;
        byte[] data = null;
        byte[][] ref;
        Object[] obj;
        TElHashFunction localizedmd5context;
        TElHashFunction localizedsha1context;
        TElHashFunction hashFunc;
        TElSymmetricCryptoFactory factory = null;
        // Every buffer starts as an empty array, so the outer finally can release all of them even
        // if an exception occurs early.
        label = new byte[0];
        FTLS1PreMasterSecretCopy = new byte[0];
        doublemastersecret = new byte[0];
        seed = new byte[0];
        data = new byte[0];
        key = new byte[0];
        md5 = new byte[0];
        sha1 = new byte[0];
        try 
        {
            // on initial handshake we need to generate keys, otherwise the stored master secret is reused
            if (!FRenegotiating) 
            {
                ref = new byte[][] { seed };
                SBUtils.setLength(ref, 0);
                seed = ref[0];
                // first, calculate the pre master secret
                switch (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal())
                {
                    case 1:
                    {
                        ref = new byte[][] { FTLS1PreMasterSecretCopy };
                        // This branch always takes exactly 48 bytes from FTLS1PreMasterSecret. The
                        // source must hold at least that many.
                        SBUtils.setLength(ref, 48);
                        FTLS1PreMasterSecretCopy = ref[0];
                        SBUtils.sbMove(
                        FTLS1PreMasterSecret,
                        0,
                        FTLS1PreMasterSecretCopy,
                        0,
                        48);
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    {
                        ref = new byte[][] { FTLS1PreMasterSecretCopy };
                        SBUtils.setLength(ref,
                        (FTLS1DHPreMasterSecret != null ? FTLS1DHPreMasterSecret.length : 0));
                        FTLS1PreMasterSecretCopy = ref[0];
                        SBUtils.sbMove(
                        FTLS1DHPreMasterSecret,
                        0,
                        FTLS1PreMasterSecretCopy,
                        0,
                        (FTLS1DHPreMasterSecret != null ? FTLS1DHPreMasterSecret.length : 0));
                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 14:
                    {
                        ref = new byte[][] { FTLS1PreMasterSecretCopy };
                        SBUtils.setLength(ref,
                        (FTLS1PSKPreMasterSecret != null ? FTLS1PSKPreMasterSecret.length : 0));
                        FTLS1PreMasterSecretCopy = ref[0];
                        // The copy's length was just set from the source, so copying by it moves
                        // the whole PSK pre-master secret. An absent secret gives an empty copy.
                        SBUtils.sbMove(
                        FTLS1PSKPreMasterSecret,
                        0,
                        FTLS1PreMasterSecretCopy,
                        0,
                        (FTLS1PreMasterSecretCopy != null ? FTLS1PreMasterSecretCopy.length : 0));
                        break;
                    }
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    {
                        ref = new byte[][] { FTLS1PreMasterSecretCopy };
                        SBUtils.setLength(ref,
                        (FTLS1ECPreMasterSecret != null ? FTLS1ECPreMasterSecret.length : 0));
                        FTLS1PreMasterSecretCopy = ref[0];
                        SBUtils.sbMove(
                        FTLS1ECPreMasterSecret,
                        0,
                        FTLS1PreMasterSecretCopy,
                        0,
                        (FTLS1PreMasterSecretCopy != null ? FTLS1PreMasterSecretCopy.length : 0));
                        break;
                    }
                    case 8:
                    {
                        // The SRP shared value is cloned, so the finally block releases only the
                        // copy and not FSRPParams' data.
                        FTLS1PreMasterSecretCopy = SBUtils.cloneArray(FSRPParams.getS());
                        break;
                    }
                    default:
                    {
                        // Unlisted exchange algorithms feed an empty pre-master secret to the PRF.
                        ref = new byte[][] { FTLS1PreMasterSecretCopy };
                        SBUtils.setLength(ref, 0);
                        FTLS1PreMasterSecretCopy = ref[0];
                        break;
                    }
                }

                // The extended master secret is used only when both our extension and the peer's
                // are enabled. In that case the seed is a hash of the first
                // FHandshakeBufferToSecretIndex bytes of the handshake buffer rather than the two
                // randoms.
                if ((((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getExtendedMasterSecret()).getEnabled()) && (((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getExtendedMasterSecret()).getEnabled()))

                {
                    // preparing label cell
                    label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_EXTENDED_MASTER_SECRET);
                    // Version 16 hashes with the suite's PRF hash. Other versions build a 36-byte
                    // seed, which is a 16-byte MD5 digest followed by a 20-byte SHA-1 digest.
                    if (super.FVersion == 16) 
                    {
                        hashFunc = new TElHashFunction(FTLS1CurrentCipherSuite.PRFHashAlgorithm, (TElCustomCryptoProvider)null);
                        try 
                        {
                            hashFunc.update(FHandshakeBufferToSecret, 0, FHandshakeBufferToSecretIndex);
                            seed = hashFunc.finish();
                        }
                        finally
                        {
                            obj = new Object[] { hashFunc };
                            SBUtils.freeAndNil(obj);
                            hashFunc = (TElHashFunction)obj[0];
                        }
                    }
                    else
                    {
                        // preparing seed cell: MD5 and SHA-1 of the handshake messages
                        localizedmd5context = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                        localizedsha1context = new TElHashFunction(28929, (TElCustomCryptoProvider)null);
                        try {
                            localizedmd5context.update(FHandshakeBufferToSecret, 0, FHandshakeBufferToSecretIndex);
                            localizedsha1context.update(FHandshakeBufferToSecret, 0, FHandshakeBufferToSecretIndex);
                            md5 = localizedmd5context.finish();
                            sha1 = localizedsha1context.finish();
                        }
                        finally
                        {
                            obj = new Object[] { localizedmd5context };
                            SBUtils.freeAndNil(obj);
                            localizedmd5context = (TElHashFunction)obj[0];
                            obj = new Object[] { localizedsha1context };
                            SBUtils.freeAndNil(obj);
                            localizedsha1context = (TElHashFunction)obj[0];
                        }
                        ref = new byte[][] { seed };
                        SBUtils.setLength(ref, 36);
                        seed = ref[0];
                        SBUtils.sbMove(md5, 0, seed, 0, 16);
                        SBUtils.sbMove(sha1, 0, seed, 16, 20);
                    }

                }
                else
                {
                    // preparing label cell
                    label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_MASTER_SECRET);

                    // preparing seed cell
                    ref = new byte[][] { seed };
                    SBUtils.setLength(ref, 64);
                    seed = ref[0];
                    // The master-secret seed is client random followed by server random, 64 bytes
                    // in all.
                    SBUtils.sbMove(FTLS1ClientRandom, 0, seed, 0, 32);
                    SBUtils.sbMove(FTLS1ServerRandom, 0, seed, 32, 32);
                }

                // obtain master secret
                doublemastersecret = tls1PRF(FTLS1PreMasterSecretCopy, label, seed, 48);
                // Only the first 48 bytes are copied, so FTLS1MasterSecret must already be at
                // least 48 bytes long. A renegotiation reuses it as the PRF secret.
                SBUtils.sbMove(doublemastersecret, 0, FTLS1MasterSecret, 0, 48);
                ref = new byte[][] { label };
                SBUtils.releaseArray(ref);
                label = ref[0];
            }
            else
                doublemastersecret = SBUtils.cloneArray(FTLS1MasterSecret);

            // preparing seed cell
            ref = new byte[][] { seed };
            SBUtils.setLength(ref, 64);
            seed = ref[0];
            // preparing label cell
            label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_KEY_EXPANSION);
            // Key expansion seeds with server random first and then client random. This is the
            // reverse of the master-secret seed above and of the export seed below, so do not
            // unify the three.
            SBUtils.sbMove(FTLS1ServerRandom, 0, seed, 0, 32);
            SBUtils.sbMove(FTLS1ClientRandom, 0, seed, 32, 32);

            // generate key_block
            data = tls1PRF(doublemastersecret, label, seed, (((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF) << 1) + (((FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF) << 1) + (((FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF) << 1));
            ref = new byte[][] { label };
            SBUtils.releaseArray(ref);
            label = ref[0];

            // save the previous mac keys in case of DTLS
            if (super.FUseDTLS)
            {
                // Under DTLS the current MAC secrets are cloned before the fields are resized and
                // overwritten below. The older epoch's secrets stay reachable this way.
                FTLS1PrevClientWriteMACSecret = SBUtils.cloneArray(FTLS1ClientWriteMACSecret);
                FTLS1PrevServerWriteMACSecret = SBUtils.cloneArray(FTLS1ServerWriteMACSecret);
            }


            // and now unpack the data into elements
            ref = new byte[][] { FTLS1ClientWriteMACSecret };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            FTLS1ClientWriteMACSecret = ref[0];
            ref = new byte[][] { FTLS1ServerWriteMACSecret };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            FTLS1ServerWriteMACSecret = ref[0];
            SBUtils.sbMove(data, 0, FTLS1ClientWriteMACSecret, 0, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            // Under a secure handshake the server MAC secret is only staged in the temp field.
            // This matches the input cipher, zlib input and previous-suite updates, which are all
            // skipped under the same flag.
            if (!FSecureHandshake)
                SBUtils.sbMove(data, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF, FTLS1ServerWriteMACSecret, 0, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            else
            {
                ref = new byte[][] { FTLS1TempServerWriteMACSecret };
                SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
                FTLS1TempServerWriteMACSecret = ref[0];
                SBUtils.sbMove(data, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF, FTLS1TempServerWriteMACSecret, 0, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
            }
            ref = new byte[][] { FTLS1ClientWriteKey };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
            FTLS1ClientWriteKey = ref[0];
            ref = new byte[][] { FTLS1ServerWriteKey };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
            FTLS1ServerWriteKey = ref[0];
            // for exportable suites these keys are overwritten below
            SBUtils.sbMove(data, (((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF) << 1), FTLS1ClientWriteKey, 0, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
            SBUtils.sbMove(data, (((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF) << 1) + ((FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF), FTLS1ServerWriteKey, 0, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
            ref = new byte[][] { FTLS1ClientWriteIV };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
            FTLS1ClientWriteIV = ref[0];
            ref = new byte[][] { FTLS1ServerWriteIV };
            SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
            FTLS1ServerWriteIV = ref[0];
            // for exportable suites these ivs are overwritten below
            SBUtils.sbMove(data, (((FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF) << 1) + (((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF) << 1), FTLS1ClientWriteIV, 0, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
            SBUtils.sbMove(data, (((FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF) << 1) + (((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF) << 1) + ((FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF), FTLS1ServerWriteIV, 0, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
            // compute keys
            if (FTLS1CurrentCipherSuite.Exportable)
            {
                // derive exportable key first
                // preparing key cell
                ref = new byte[][] { key };
                SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                key = ref[0];
                // preparing seed cell
                ref = new byte[][] { seed };
                SBUtils.setLength(ref, 64);
                seed = ref[0];
                // preparing label cell
                label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_CLIENT_WRITE_KEY);

                // The export seed is again client random followed by server random.
                SBUtils.sbMove(FTLS1ClientWriteKey, 0, key, 0, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                SBUtils.sbMove(FTLS1ClientRandom, 0, seed, 0, 32);
                SBUtils.sbMove(FTLS1ServerRandom, 0, seed, 32, 32);
                data = tls1PRF(key, label, seed, 16);
                ref = new byte[][] { label };
                SBUtils.releaseArray(ref);
                label = ref[0];
                // This writes the expanded key size back into the shared suite object. Everything
                // after this point, including the setLength calls below, sees 8 or 16 instead of
                // the negotiated size. The local key buffer keeps the old length, so the server
                // key is still fed through the PRF at its original size.
                if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 3)
                    FTLS1CurrentCipherSuite.KeySize = 8;
                else
                    FTLS1CurrentCipherSuite.KeySize = 16;

                ref = new byte[][] { FTLS1ClientWriteKey };
                SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                FTLS1ClientWriteKey = ref[0];
                // preparing label cell
                label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_SERVER_WRITE_KEY);

                SBUtils.sbMove(data, 0, FTLS1ClientWriteKey, 0, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                // key.length is still the pre-export KeySize, so exactly the negotiated number of
                // server key bytes is used.
                SBUtils.sbMove(FTLS1ServerWriteKey, 0, key, 0, (key != null ? key.length : 0));
                data = tls1PRF(key, label, seed, 16);
                ref = new byte[][] { label };
                SBUtils.releaseArray(ref);
                label = ref[0];
                ref = new byte[][] { FTLS1ServerWriteKey };
                SBUtils.setLength(ref, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                FTLS1ServerWriteKey = ref[0];
                // preparing label cell
                label = TByteArrayConst.assign(SBSSLConstants.SB_SSL_IV_BLOCK);
                SBUtils.sbMove(data, 0, FTLS1ServerWriteKey, 0, (FTLS1CurrentCipherSuite.KeySize & 0xFF) & 0xFF);
                // The IV block uses an empty secret and a 2*IVSize output. The client IV takes the
                // first IVSize bytes and the server IV the next; for example, an IVSize of 8 gives
                // 16 bytes.
                data = tls1PRF(SBUtils.emptyArray(), label, seed, (((FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF) << 1));
                SBUtils.sbMove(data, 0, FTLS1ClientWriteIV, 0, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
                SBUtils.sbMove(data, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF, FTLS1ServerWriteIV, 0, (FTLS1CurrentCipherSuite.IVSize & 0xFF) & 0xFF);
                ref = new byte[][] { label };
                SBUtils.releaseArray(ref);
                label = ref[0];
            }

            gcmMode = false;
            chaChaMode = false;
            // The MAC algorithm is only passed to the factory in ChaCha20-Poly1305 mode.
            macAlg = 32767;
            // map the suite's cipher to a symmetric algorithm and mode
            switch (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal())
            {
                case 1:
                    alg = 28673;
                    break;

                case 5:
                    alg = 28692;
                    break;

                case 3:
                    alg = 28674;
                    break;

                case 4:
                    alg = 28675;
                    break;

                case 2:
                    alg = 28676;
                    break;

                case 10:
                    alg = 28704;
                    break;

                case 6:
                    alg = 28677;
                    break;

                case 7:
                    alg = 28679;
                    break;

                case 11:
                    alg = 28677;
                    gcmMode = true;
                    break;

                case 12:
                    alg = 28679;
                    gcmMode = true;
                    break;

                case 15:
                    alg = 28708;
                    macAlg = 29462;
                    chaChaMode = true;
                    break;

                case 8:
                case 9:
                    alg = 28690;
                    break;

                case 13:
                case 14:
                    alg = 28690;
                    gcmMode = true;
                    break;

                default:
                    // Cipher ordinals not listed above fall back to this algorithm id.
                    alg = 28682;
                    break;
            }

            // Compression algorithm 1 restarts both zlib contexts for the new keys. Decompression
            // is set up again only when the input side is switched now.
            if (super.FCompressionAlgorithm == 1)
            {
                if (FZlibInputInitialized || FZlibOutputInitialized)
                    finalizeZlib();
                SBZlib.initializeCompression(FTLS1ZlibOutputCtx, 9);
                FZlibOutputInitialized = true;
                if (!FSecureHandshake)
                {
                    SBZlib.initializeDecompression(FTLS1ZlibInputCtx);
                    FZlibInputInitialized = true;
                }
            }
            // initialize output crypto
            if (!super.FUseDTLS)
            {
                if (FOutputCrypto != null)
                {
                    obj = new Object[] { FOutputCrypto };
                    SBUtils.freeAndNil(obj);
                    FOutputCrypto = (TElSymmetricCrypto)obj[0];
                }
                if (FOutputKeyMaterial != null)
                {
                    obj = new Object[] { FOutputKeyMaterial };
                    SBUtils.freeAndNil(obj);
                    FOutputKeyMaterial = (TElSymmetricKeyMaterial)obj[0];
                }
            }
            else
                saveOutputCrypto();
            FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            factory = new TElSymmetricCryptoFactory();
            try {
                factory.setCryptoProviderManager(FCryptoProviderManager);
                if (!chaChaMode)
                {
                    if (!gcmMode)
                    {
                        FOutputCrypto = factory.createInstance(alg, TSBSymmetricCryptoMode.cmDefault);
                    }
                    else
                        FOutputCrypto = factory.createInstance(alg, TSBSymmetricCryptoMode.cmGCM);
                }
                else
                    FOutputCrypto = factory.createInstance(alg, macAlg, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
                // If the factory gives no cipher, an illegal_parameter error is raised, the
                // connection is closed and the method returns. The finally blocks still free the
                // factory and release the local secret copies.
                if (FOutputCrypto == null)
                {
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
                }

                FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                FOutputKeyMaterial.setKey(FTLS1ClientWriteKey);
                // An IV is set only for block ciphers in default mode. Stream ciphers get none,
                // and GCM gets none because it works from the nonce kept separately.
                if ((!FOutputCrypto.getIsStreamCipher()) && (!gcmMode))
                    FOutputKeyMaterial.setIV(FTLS1ClientWriteIV);
                // The cipher adds and strips no padding of its own.
                FOutputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                FOutputCrypto.initializeEncryption();
                if (!FSecureHandshake)
                {
                    if (!super.FUseDTLS)
                    {
                        if (FInputCrypto != null)
                        {
                            obj = new Object[] { FInputCrypto };
                            SBUtils.freeAndNil(obj);
                            FInputCrypto = (TElSymmetricCrypto)obj[0];
                        }
                        if (FInputKeyMaterial != null)
                        {
                            obj = new Object[] { FInputKeyMaterial };
                            SBUtils.freeAndNil(obj);
                            FInputKeyMaterial = (TElSymmetricKeyMaterial)obj[0];
                        }
                    }
                    else
                        saveInputCrypto();
                    FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                    if (!chaChaMode)
                    {
                        if (!gcmMode)
                        {
                            FInputCrypto = factory.createInstance(alg, TSBSymmetricCryptoMode.cmDefault);
                        }
                        else
                            FInputCrypto = factory.createInstance(alg, TSBSymmetricCryptoMode.cmGCM);
                    }
                    else
                        FInputCrypto = factory.createInstance(alg, macAlg, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
                    if (FInputCrypto == null)
                    {
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                    else
                    {
                        FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                        FInputKeyMaterial.setKey(FTLS1ServerWriteKey);
                        if ((!FInputCrypto.getIsStreamCipher()) && (!gcmMode))
                            FInputKeyMaterial.setIV(FTLS1ServerWriteIV);
                        FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                        FInputCrypto.initializeDecryption();
                        // The GCM nonce starts as a copy of the server write IV, so later changes
                        // to it do not alter FTLS1ServerWriteIV.
                        FInputGCMNonce = SBUtils.cloneArray(FTLS1ServerWriteIV);
                        // FTLS1PrevCipherSuite is updated from the current suite only here, after
                        // the input side has switched.
                        FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1PrevCipherSuite);
                    }
                }
            }

            finally
            {
                obj = new Object[] { factory };
                SBUtils.freeAndNil(obj);
                factory = (TElSymmetricCryptoFactory)obj[0];
            }

        } finally
        {
            // Local copies of the pre-master secret, master secret, seed, key block and export key
            // are released on every exit. The stored FTLS1* fields are left as they are.
            ref = new byte[][] { FTLS1PreMasterSecretCopy };
            SBUtils.releaseArray(ref);
            FTLS1PreMasterSecretCopy = ref[0];
            ref = new byte[][] { doublemastersecret };
            SBUtils.releaseArray(ref);
            doublemastersecret = ref[0];
            ref = new byte[][] { seed };
            SBUtils.releaseArray(ref);
            seed = ref[0];
            ref = new byte[][] { data };
            SBUtils.releaseArray(ref);
            data = ref[0];
            ref = new byte[][] { key };
            SBUtils.releaseArray(ref);
            key = ref[0];
        }
    }

    protected TElSRPKeyMaterial FSRPParams;

    /**
     * Only the first FHandshakeBufferToSecretIndex bytes are hashed for the extended master
     * secret.
     */
    protected byte[] FHandshakeBufferToSecret;

    protected int FHandshakeBufferToSecretIndex;

    protected TElSymmetricCrypto FInputCrypto;

    protected TElSymmetricCrypto FOutputCrypto;

    protected byte[] FInputGCMNonce;

    protected TElSymmetricKeyMaterial FInputKeyMaterial;

    protected TElSymmetricKeyMaterial FOutputKeyMaterial;

    protected byte[] FTLS1ClientRandom;

    protected byte[] FTLS1ServerRandom;

    protected byte[] FTLS1PreMasterSecret;

    protected byte[] FTLS1DHPreMasterSecret;

    protected byte[] FTLS1ECPreMasterSecret;

    protected byte[] FTLS1PSKPreMasterSecret;

    /**
     * This holds the 48-byte master secret, which is reused as is on renegotiation.
     */
    protected byte[] FTLS1MasterSecret;

    protected byte[] FTLS1ClientWriteMACSecret;

    protected byte[] FTLS1ServerWriteMACSecret;

    /**
     * This holds the server write MAC secret staged during a secure handshake.
     */
    protected byte[] FTLS1TempServerWriteMACSecret;

    /**
     * These are the MAC secrets of the previous DTLS epoch, captured before new keys are
     * installed.
     */
    protected byte[] FTLS1PrevClientWriteMACSecret;

    protected byte[] FTLS1PrevServerWriteMACSecret;

    protected byte[] FTLS1ClientWriteKey;

    protected byte[] FTLS1ServerWriteKey;

    protected byte[] FTLS1ClientWriteIV;

    protected byte[] FTLS1ServerWriteIV;

    protected TSSL3CipherSuite FTLS1CurrentCipherSuite;

    protected TSSL3CipherSuite FTLS1PrevCipherSuite;

    protected TZlibContext FTLS1ZlibInputCtx;

    protected TZlibContext FTLS1ZlibOutputCtx;

    protected boolean FZlibInputInitialized;

    protected boolean FZlibOutputInitialized;

    protected boolean FSecureHandshake;

    protected boolean FRenegotiating;

    protected TElClientSSLExtensions FExtensions;

    protected TElServerSSLExtensions FPeerExtensions;

    protected TElCustomCryptoProviderManager FCryptoProviderManager;


}
