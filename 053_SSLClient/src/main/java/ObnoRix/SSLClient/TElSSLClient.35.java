package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.SBSSLConstants;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;
import org.freepascal.rtl.system;

/**
 * Represents an SSL client.
 */
public class TElSSLClient extends TElSSLClass
{
    protected byte[] FByteHandshakeBuffer;
    /**
     * Number of valid bytes in FByteHandshakeBuffer; only this prefix is hashed for the Finished
     * digest.
     */
    protected int FByteHandshakeBufferIndex;

    protected TElSymmetricCrypto FInputCrypto;
    protected TElSymmetricKeyMaterial FInputKeyMaterial;
    /**
     * Holds the server write IV for use by AEAD suites.
     */
    protected byte[] FInputGCMNonce;

    protected TSSL3CipherSuite[] FTLS1CipherSuites;
    protected byte[] FTLS1MasterSecret;
    protected byte[] FTLS1ServerWriteMACSecret;
    protected byte[] FTLS1TempServerWriteMACSecret;
    protected byte[] FTLS1ServerWriteKey;
    protected byte[] FTLS1ServerWriteIV;
    protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
    protected TSSL3CipherSuite FTLS1PrevCipherSuite;
    protected TZlibContext FTLS1ZlibInputCtx;
    /**
     * When set, the input cipher is (re)created from the current cipher suite.
     */
    protected boolean FSecureHandshake;

    /**
     * Crypto provider manager used to create the cipher and key material.
     */
    protected TElCustomCryptoProviderManager FCryptoProviderManager;

    /**
     * Installs the server-to-client MAC secret and, during a secure handshake, a fresh decryption
     * cipher for the current cipher suite.
     */
    protected final void tls1SetInputKeys() {
        TElSymmetricCryptoFactory Fac = null;
        int Alg = 0;
        int MacAlg = 0;
        boolean GCMMode = false;
        boolean ChaChaMode = false;
        boolean keysInstalled = false;
        byte[][] tempBytes = new byte[1][];
        Object[] tempObj = new Object[1];

        system.fpc_initialize_array_dynarr(tempBytes, 0);
        tempBytes[0] = FTLS1ServerWriteMACSecret;
        SBUtils.setLength(tempBytes, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
        FTLS1ServerWriteMACSecret = tempBytes[0];
        // The MAC secret is always resized to the suite's HashSize. If the pending secret is
        // shorter than that, random bytes fill it instead, so the copy below never reads past the
        // end of FTLS1TempServerWriteMACSecret.
        if ((FTLS1TempServerWriteMACSecret != null ? FTLS1TempServerWriteMACSecret.length : 0) < ((FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF)) {
            SBRandom.sbRndGenerate(FTLS1ServerWriteMACSecret, 0, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
        } else {
            SBUtils.sbMove(FTLS1TempServerWriteMACSecret, 0, FTLS1ServerWriteMACSecret, 0, (FTLS1CurrentCipherSuite.HashSize & 0xFF) & 0xFF);
        }

        // Only when FSecureHandshake is set are the cipher and key material rebuilt; otherwise
        // only the MAC secret above is refreshed.
        if (FSecureHandshake) {
            GCMMode = false;
            ChaChaMode = false;
            // MacAlg is passed to the factory only on the ChaCha20-Poly1305 path; the other modes
            // ignore it.
            MacAlg = 32767;
            if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 1) {
                Alg = 28673;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 10) {
                Alg = 28704;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 5) {
                Alg = 28692;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 3) {
                Alg = 28674;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 4) {
                Alg = 28675;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 2) {
                Alg = 28676;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 6) {
                Alg = 28677;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 7) {
                Alg = 28679;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 11) {
                Alg = 28677;
                GCMMode = true;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 12) {
                Alg = 28679;
                GCMMode = true;
            } else if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 15) {
                Alg = 28708;
                MacAlg = 29462;
                ChaChaMode = true;
            } else if ((FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 8) || (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 9)) {
                Alg = 28690;
            } else if ((FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 13) || (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 14)) {
                Alg = 28690;
                GCMMode = true;
            } else {
                Alg = 28682;
            }
            // Without DTLS the old cipher and key material are freed here. With DTLS the current
            // cipher is passed to saveInputCrypto instead of being freed.
            if (!super.FUseDTLS) {
                if (FInputCrypto != null) {
                    tempObj[0] = FInputCrypto;
                    SBUtils.freeAndNil(tempObj);
                    FInputCrypto = (TElSymmetricCrypto)tempObj[0];
                }

                if (FInputKeyMaterial != null) {
                    tempObj[0] = FInputKeyMaterial;
                    SBUtils.freeAndNil(tempObj);
                    FInputKeyMaterial = (TElSymmetricKeyMaterial)tempObj[0];
                }
            } else {
                saveInputCrypto();
            }
			
            Fac = new TElSymmetricCryptoFactory();
            try{
                Fac.setCryptoProviderManager(FCryptoProviderManager);
                if (!ChaChaMode) {
                    if(!GCMMode){
                        FInputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmDefault);
                    }else{
                    FInputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmGCM);
                    }
                }
                else {
                    FInputCrypto = Fac.createInstance(Alg, MacAlg, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
                }

                // If the factory yields no cipher, an illegal-parameter alert is raised and the
                // connection closed. keysInstalled stays false, so decompression is not started
                // either.
                if (FInputCrypto != null) {
                    FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                    FInputKeyMaterial.setKey(FTLS1ServerWriteKey);

                    // An IV is set only for non-stream, non-AEAD ciphers. AEAD suites instead take
                    // the server write IV through FInputGCMNonce.
                    if (!FInputCrypto.getIsStreamCipher() && (!FTLS1CurrentCipherSuite.AEADCipher)) {
                        FInputKeyMaterial.setIV(FTLS1ServerWriteIV);
                    }
                    FInputGCMNonce = SBUtils.cloneArray(FTLS1ServerWriteIV);

                    FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                    FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    FInputCrypto.initializeDecryption();
                    // The current suite becomes the previous suite only after decryption has been
                    // initialised successfully.
                    FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1PrevCipherSuite);
                    keysInstalled = true;
                } else {
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                }
            }finally{
                tempObj[0] = Fac;
                SBUtils.freeAndNil(tempObj);
                Fac = (TElSymmetricCryptoFactory)tempObj[0];
            }
            // Zlib decompression is reset only after new keys are installed and compression
            // algorithm 1 is in use.
            if (keysInstalled && super.FCompressionAlgorithm == 1) {
                SBZlib.initializeDecompression(FTLS1ZlibInputCtx);
            }
        }
    }

    /**
     * Calculates "Finished" record contents.
     * @param Side Role of message sender.
     * @return the 12-byte verify data
     */
    protected final byte[] tls1CalculateFinishedDigest(TSBRole Side)
    {
        byte[] result = new byte[0];
        byte[] SideMixer = new byte[0];
        byte[] MS = new byte[0];
        byte[] Hashes = new byte[0];
        byte[] MD128 = new byte[0];
        byte[] MD160 = new byte[0];
        TElHashFunction HashFunc = null;
        byte[][] tempBytes = new byte[1][];
        Object[] tempObj = new Object[1];
        // Ordinal 0 selects the client label; any other role uses the server label.
        if (Side.fpcOrdinal() != 0) {
            SideMixer = TByteArrayConst.assign(SBSSLConstants.SB_SSL_SERVER_FINISHED);
        } else {
            SideMixer = TByteArrayConst.assign(SBSSLConstants.SB_SSL_CLIENT_FINISHED);
        }
        try {
            // Version 16 hashes the handshake buffer once with the suite's PRF hash. Other
            // versions concatenate two digests: 16 bytes from the first and 20 from the second, 36
            // bytes in all.
            if (super.FVersion == 16) {
                // Key exchange ordinal 0 feeds an empty secret to the PRF.
                if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 0) {
                    system.fpc_initialize_array_dynarr(tempBytes, 0);
                    tempBytes[0] = MS;
                    SBUtils.setLength(tempBytes, 0);
                    MS = tempBytes[0];
                } else {
                    system.fpc_initialize_array_dynarr(tempBytes, 0);
                    tempBytes[0] = MS;
                    SBUtils.setLength(tempBytes, 48);
                    MS = tempBytes[0];
                    // Copies the first 48 bytes, so FTLS1MasterSecret must hold at least 48.
                    SBUtils.sbMove(FTLS1MasterSecret, 0, MS, 0, 48);
                }
                try {
                    HashFunc = new TElHashFunction(FTLS1CurrentCipherSuite.PRFHashAlgorithm, (TElCustomCryptoProvider) null);
                    try {
                        // Only the first FByteHandshakeBufferIndex bytes of the buffer are part of
                        // the handshake transcript.
                        HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
                        MD128 = HashFunc.finish();
                    } finally {
                        tempObj[0] = HashFunc;
                        SBUtils.freeAndNil(tempObj);
                        HashFunc = (TElHashFunction)tempObj[0];
                    }
                    result = tls1PRF(MS, SideMixer, MD128, 12);
                } catch(Exception e) {
                    if(SBUtils.defaultExceptionHandler(e))
                        throw e;
                    else
                        result = SBUtils.emptyArray();
                }
            } else {
                HashFunc = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
                try {
                    HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
                    MD128 = HashFunc.finish();
                } finally {
                    tempObj[0] = HashFunc;
                    SBUtils.freeAndNil(tempObj);
                    HashFunc = (TElHashFunction)tempObj[0];
                }
                HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
                try {
                    HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
                    MD160 = HashFunc.finish();
                } finally {
                    tempObj[0] = HashFunc;
                    SBUtils.freeAndNil(tempObj);
                    HashFunc = (TElHashFunction)tempObj[0];
                }
                system.fpc_initialize_array_dynarr(tempBytes, 0);
                tempBytes[0] = Hashes;
                SBUtils.setLength(tempBytes, 36);
                Hashes = tempBytes[0];
                SBUtils.sbMove(MD128, 0, Hashes, 0, 16);
                SBUtils.sbMove(MD160, 0, Hashes, 16, 20);
                if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 0) {
                    system.fpc_initialize_array_dynarr(tempBytes, 0);
                    tempBytes[0] = MS;
                    SBUtils.setLength(tempBytes, 0);
                    MS = tempBytes[0];
                } else {
                    system.fpc_initialize_array_dynarr(tempBytes, 0);
                    tempBytes[0] = MS;
                    SBUtils.setLength(tempBytes, 48);
                    MS = tempBytes[0];
                    SBUtils.sbMove(FTLS1MasterSecret, 0, MS, 0, 48);
                }
                result = tls1PRF(MS, SideMixer, Hashes, 12);
            }
        } finally {
            system.fpc_initialize_array_dynarr(tempBytes, 0);
            tempBytes[0] = MS;
            SBUtils.releaseArray(tempBytes);
            MS = tempBytes[0];
            system.fpc_initialize_array_dynarr(tempBytes, 0);
            tempBytes[0] = Hashes;
            SBUtils.releaseArray(tempBytes);
            Hashes = tempBytes[0];
            system.fpc_initialize_array_dynarr(tempBytes, 0);
            tempBytes[0] = MD128;
            SBUtils.releaseArray(tempBytes);
            MD128 = tempBytes[0];
            system.fpc_initialize_array_dynarr(tempBytes, 0);
            tempBytes[0] = MD160;
            SBUtils.releaseArray(tempBytes);
            MD160 = tempBytes[0];
        }
        return result;
    }

    /**
     * Linear search over table entries 0 to 228 inclusive, since I1 starts at -1 and is
     * incremented before each test.
     */
    protected final TSSL3CipherSuite tls1GetCipherSuite(byte b, byte b1)
    {
        TSSL3CipherSuite result = new TSSL3CipherSuite();
        short Byte1 = (short)(b & 0xFF & 0xFF);
        short Byte2 = (short)(b1 & 0xFF & 0xFF);
        int I1 = 0;
        int Index = 0;
        Index = -1;
        I1 = 0;
        I1--;
        do {
            I1++;
            if ((Byte1 == (SBSSLClient.TLS1SuitesFirsts[I1] & 0xFF & 0xFF)) && (Byte2 == (SBSSLClient.TLS1SuitesSeconds[I1] & 0xFF & 0xFF))) {
                Index = I1;
                break;
            }
        } while (I1 < 228);
        // On a match, FTLS1CurrentCipherSuite is filled and a deep copy of it is returned. With no
        // match, an alert is raised, the connection is closed, and a fresh default suite is
        // returned.
        if (Index >= 0) {
            FTLS1CurrentCipherSuite.First = (byte)(SBSSLClient.TLS1SuitesFirsts[Index] & 0xFF & 0xFF);
            FTLS1CurrentCipherSuite.Second = (byte)(SBSSLClient.TLS1SuitesSeconds[Index] & 0xFF & 0xFF);
            FTLS1CurrentCipherSuite.EncryptAlgorithm = SBSSLClient.TLS1SuitesEncryptions[Index];
            FTLS1CurrentCipherSuite.DigestAlgorithm = SBSSLClient.TLS1SuitesDigests[Index];
            FTLS1CurrentCipherSuite.KeyExchangeAlgorithm = SBSSLClient.TLS1SuitesExchanges[Index];
            FTLS1CurrentCipherSuite.Exportable = SBSSLClient.TLS1SuitesExportables[Index];
            FTLS1CurrentCipherSuite.HashSize = (byte)(SBSSLClient.TLS1SuitesHashSizes[Index] & 0xFF);
            // RealHashSize starts equal to HashSize.
            FTLS1CurrentCipherSuite.RealHashSize = (byte)(FTLS1CurrentCipherSuite.HashSize & 0xFF & 0xFF);
            FTLS1CurrentCipherSuite.KeySize = (byte)(SBSSLClient.TLS1SuitesKeySizes[Index] & 0xFF);
            FTLS1CurrentCipherSuite.IVSize = (byte)(SBSSLClient.TLS1SuitesIVSizes[Index] & 0xFF);
            FTLS1CurrentCipherSuite.Index = SBSSLClient.TLS1Suites[Index];
            FTLS1CurrentCipherSuite.SignatureAlgorithm = SBSSLClient.TLS1SuitesSignatures[Index];
            FTLS1CurrentCipherSuite.PRFHashAlgorithm = SBSSLClient.TLS1SuitesPRFs[Index];
            // Unsigned range check: encryption ordinals 11..15 are AEAD ciphers
            if ((FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() - 11 ^ 0x80000000) >= -2147483643) {
                FTLS1CurrentCipherSuite.AEADCipher = false;
            } else {
                FTLS1CurrentCipherSuite.AEADCipher = true;
            }
            FTLS1CurrentCipherSuite.fpcDeepCopy(result);
        } else {
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
        }
        return result;
    }

    protected final void tls1GetCipherSuites()
    {
        int I = 0;
        int Count = 0;
        ArrayList List = null;
        TElCipherSuiteSortHelper Helper = null;
        TSSL3CipherSuite[][] tempRef0 = new TSSL3CipherSuite[1][];
        Object[] tempObj = new Object[1];
        // The first pass counts only enabled suites to size the array. The second pass also
        // filters by crypto provider support, so the final list can be shorter than Count.
        Count = 0;
        I = 0;
        I--;
        do {
            I++;
            if (getCipherSuite(SBSSLClient.TLS1Suites[I])) {
                Count++;
            }
        } while (I < 228);
        system.fpc_initialize_array_dynarr(tempRef0, 0);
        tempRef0[0] = FTLS1CipherSuites;
        SBSSLClient.setLength(tempRef0, Count);
        FTLS1CipherSuites = tempRef0[0];
        if (Count > 0) {
            List = new ArrayList();
            try {
                I = 0;
                I--;
                do {
                    I++;
                    if (getCipherSuite(SBSSLClient.TLS1Suites[I]) && isCipherSuiteSupportedByCryptoProvider(SBSSLClient.TLS1SuitesEncryptions[I], SBSSLClient.TLS1SuitesDigests[I], SBSSLClient.TLS1SuitesExchanges[I], SBSSLClient.TLS1SuitesSignatures[I])) {
                        // The helper keeps the table index I, so each entry can be mapped back to
                        // its bytes after sorting.
                        Helper = new TElCipherSuiteSortHelper(SBSSLClient.TLS1Suites[I], I, this);
                        List.add(Helper);
                    }
                } while (I < 228);
                List.sort(new TCipherSuiteSortFuncClass());
                I = 0;
                int upperBound = List.getCount() - 1;
                // An empty list skips the copy loop, and the array is then truncated to zero.
                if (upperBound >= 0) {
                    I--;
                    do {
                        I++;
                        // Only the First and Second bytes are filled; the other fields of each
                        // entry keep their defaults.
                        FTLS1CipherSuites[I].First = (byte)(SBSSLClient.TLS1SuitesFirsts[((TElCipherSuiteSortHelper)List.getItem(I)).FPrivateIndex] & 0xFF & 0xFF);
                        FTLS1CipherSuites[I].Second = (byte)(SBSSLClient.TLS1SuitesSeconds[((TElCipherSuiteSortHelper)List.getItem(I)).FPrivateIndex] & 0xFF & 0xFF);
                    } while (upperBound > I);
                }
                system.fpc_initialize_array_dynarr(tempRef0, 0);
                tempRef0[0] = FTLS1CipherSuites;
                // Shrinks the array to the number of suites that passed both filters.
                SBSSLClient.setLength(tempRef0, List.getCount());
                FTLS1CipherSuites = tempRef0[0];
            } finally {
                tempObj[0] = List;
                SBUtils.freeAndNil(tempObj);
                List = (ArrayList)tempObj[0];
            }
        }
    }
}
