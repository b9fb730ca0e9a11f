package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBReceiveState;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {
    protected int FByteBufferIndex;
    protected int FByteBufferNeeded;
    protected byte[] FSSL2Challenge;
    protected TSSL2CipherSuite[] FSSL2ClientCipherSuites;
    protected byte[] FSSL2ClientReadKey;
    protected int FSSL2ClientSequenceNumber;
    protected byte[] FSSL2ClientWriteKey;
    protected byte[] FSSL2ConnectionID;
    protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
    protected byte[] FSSL2MasterKey;
    protected TSBReceiveState FSSL2ReceiveState;
    protected int FSSL2ServerSequenceNumber;
    protected TSSL2State FSSL2State;
    protected TElSymmetricCrypto FInputCrypto;
    protected TElSymmetricCrypto FOutputCrypto;
    protected TElSymmetricKeyMaterial FInputKeyMaterial;
    protected TElSymmetricKeyMaterial FOutputKeyMaterial;
    protected TSSL3State FSSL3State;
    protected TSSL3State FTLS1State;
    protected boolean FKeyAvailable;
    protected TElCustomCryptoProviderManager FCryptoProviderManager;

    protected final void ssl2GenerateKeys() {
        byte[] Digest = new byte[0];
        byte[] TmpBuf = new byte[0];
        byte[] IV = new byte[0];
        TElHashFunction DigestContext = null;
        TElSymmetricCryptoFactory Fac = null;
        try {
            if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 1)
                IV = SBUtils.emptyArray();
            else {
                byte[][] ivHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(ivHolder, 0);
                byte[][] ivHolder1 = ivHolder;
                ivHolder1[0] = IV;
                SBUtils.setLength(ivHolder1, 8);
                IV = ivHolder1[0];
                system.fillchar(IV, IV != null ? IV.length : 0, (byte)0);
            }
            Fac = new TElSymmetricCryptoFactory();
            // leaving this block still frees the factory and initializes the ciphers below
            cipherSetup:
            try {
                Fac.setCryptoProviderManager(FCryptoProviderManager);
                int ordinal = FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal();
                if (ordinal >= 1) {
                    int ordinalCopy = ordinal;
                    int ordinalMinusOne = ordinal - 1;
                    int ordinalMinusOneCopy = ordinalMinusOne;
                    int ordinalMinusTwo = ordinalMinusOne - 1;
                    if (ordinalMinusOneCopy > 1) {
                        int ordinalMinusTwoCopy = ordinalMinusTwo;
                        int ordinalMinusThree = ordinalMinusTwo - 1;
                        if (ordinalMinusTwoCopy == 1) {
                            byte[][] readKeyHolder = new byte[1][];
                            system.fpc_initialize_array_dynarr(readKeyHolder, 0);
                            byte[][] readKeyHolder1 = readKeyHolder;
                            readKeyHolder1[0] = FSSL2ClientReadKey;
                            SBUtils.setLength(readKeyHolder1, 8);
                            FSSL2ClientReadKey = readKeyHolder1[0];
                            byte[][] writeKeyHolder = new byte[1][];
                            system.fpc_initialize_array_dynarr(writeKeyHolder, 0);
                            byte[][] writeKeyHolder1 = writeKeyHolder;
                            writeKeyHolder1[0] = FSSL2ClientWriteKey;
                            SBUtils.setLength(writeKeyHolder1, 8);
                            FSSL2ClientWriteKey = writeKeyHolder1[0];
                            DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                            try {
                                byte[] masterKey = FSSL2MasterKey;
                                byte[] masterKeyAgain = FSSL2MasterKey;
                                DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                                DigestContext.update(SBUtils.getByteArrayFromByte((byte)48), 0, 1);
                                byte[] challenge = FSSL2Challenge;
                                byte[] challengeAgain = FSSL2Challenge;
                                DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                                byte[] connectionId = FSSL2ConnectionID;
                                byte[] connectionIdAgain = FSSL2ConnectionID;
                                DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                                Digest = DigestContext.finish();
                                int unusedA = 0;
                            } finally {
                                Object[] holder = new Object[1];
                                holder[0] = DigestContext;
                                SBUtils.freeAndNil(holder);
                                DigestContext = (TElHashFunction)holder[0];
                            }
                            SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 0, 8);
                            SBUtils.sbMove(Digest, 8, FSSL2ClientWriteKey, 0, 8);
                            FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                            FOutputKeyMaterial.setKey(FSSL2ClientWriteKey);
                            FOutputKeyMaterial.setIV(IV);
                            FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                            FInputKeyMaterial.setKey(FSSL2ClientReadKey);
                            FInputKeyMaterial.setIV(IV);
                            FOutputCrypto = Fac.createInstance(28674, TSBSymmetricCryptoMode.cmCBC);
                            FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                            FInputCrypto = Fac.createInstance(28674, TSBSymmetricCryptoMode.cmCBC);
                            FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                            break cipherSetup;
                        }
                        int ordinalMinusSixCopy = ordinalMinusThree;
                        int ordinalMinusFour = ordinalMinusThree - 1;
                        if (ordinalMinusSixCopy == 1) {
                            byte[][] readKeyHolder = new byte[1][];
                            system.fpc_initialize_array_dynarr(readKeyHolder, 0);
                            byte[][] readKeyHolder1 = readKeyHolder;
                            readKeyHolder1[0] = FSSL2ClientReadKey;
                            SBUtils.setLength(readKeyHolder1, 24);
                            FSSL2ClientReadKey = readKeyHolder1[0];
                            byte[][] writeKeyHolder = new byte[1][];
                            system.fpc_initialize_array_dynarr(writeKeyHolder, 0);
                            byte[][] writeKeyHolder1 = writeKeyHolder;
                            writeKeyHolder1[0] = FSSL2ClientWriteKey;
                            SBUtils.setLength(writeKeyHolder1, 24);
                            FSSL2ClientWriteKey = writeKeyHolder1[0];
                            DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                            try {
                                byte[] masterKey = FSSL2MasterKey;
                                byte[] masterKeyAgain = FSSL2MasterKey;
                                DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                                DigestContext.update(SBUtils.getByteArrayFromByte((byte)48), 0, 1);
                                byte[] challenge = FSSL2Challenge;
                                byte[] challengeAgain = FSSL2Challenge;
                                DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                                byte[] connectionId = FSSL2ConnectionID;
                                byte[] connectionIdAgain = FSSL2ConnectionID;
                                DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                                Digest = DigestContext.finish();
                                int unusedB = 0;
                            } finally {
                                Object[] holder = new Object[1];
                                holder[0] = DigestContext;
                                SBUtils.freeAndNil(holder);
                                DigestContext = (TElHashFunction)holder[0];
                            }
                            SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 0, 16);
                            DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                            try {
                                byte[] masterKey = FSSL2MasterKey;
                                byte[] masterKeyAgain = FSSL2MasterKey;
                                DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                                DigestContext.update(SBUtils.getByteArrayFromByte((byte)49), 0, 1);
                                byte[] challenge = FSSL2Challenge;
                                byte[] challengeAgain = FSSL2Challenge;
                                DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                                byte[] connectionId = FSSL2ConnectionID;
                                byte[] connectionIdAgain = FSSL2ConnectionID;
                                DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                                Digest = DigestContext.finish();
                                int unusedC = 0;
                            } finally {
                                Object[] holder = new Object[1];
                                holder[0] = DigestContext;
                                SBUtils.freeAndNil(holder);
                                DigestContext = (TElHashFunction)holder[0];
                            }
                            SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 16, 8);
                            SBUtils.sbMove(Digest, 8, FSSL2ClientWriteKey, 0, 8);
                            DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                            try {
                                byte[] masterKey = FSSL2MasterKey;
                                byte[] masterKeyAgain = FSSL2MasterKey;
                                DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                                DigestContext.update(SBUtils.getByteArrayFromByte((byte)50), 0, 1);
                                byte[] challenge = FSSL2Challenge;
                                byte[] challengeAgain = FSSL2Challenge;
                                DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                                byte[] connectionId = FSSL2ConnectionID;
                                byte[] connectionIdAgain = FSSL2ConnectionID;
                                DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                                Digest = DigestContext.finish();
                                int unusedD = 0;
                            } finally {
                                Object[] holder = new Object[1];
                                holder[0] = DigestContext;
                                SBUtils.freeAndNil(holder);
                                DigestContext = (TElHashFunction)holder[0];
                            }
                            SBUtils.sbMove(Digest, 0, FSSL2ClientWriteKey, 8, 16);
                            FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                            FOutputKeyMaterial.setKey(FSSL2ClientWriteKey);
                            FOutputKeyMaterial.setIV(IV);
                            FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                            FInputKeyMaterial.setKey(FSSL2ClientReadKey);
                            FInputKeyMaterial.setIV(IV);
                            FOutputCrypto = Fac.createInstance(28675, TSBSymmetricCryptoMode.cmCBC);
                            FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                            FInputCrypto = Fac.createInstance(28675, TSBSymmetricCryptoMode.cmCBC);
                            FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                            break cipherSetup;
                        }
                        int ordinalMinusSevenCopy = ordinalMinusFour;
                        int ordinalMinusEight = ordinalMinusFour - 1;
                        if (ordinalMinusSevenCopy != 1) {
                            break cipherSetup;
                        }
                    }
                    DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                    try {
                        byte[] masterKey = FSSL2MasterKey;
                        byte[] masterKeyAgain = FSSL2MasterKey;
                        DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                        DigestContext.update(SBUtils.getByteArrayFromByte((byte)48), 0, 1);
                        byte[] challenge = FSSL2Challenge;
                        byte[] challengeAgain = FSSL2Challenge;
                        DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                        byte[] connectionId = FSSL2ConnectionID;
                        byte[] connectionIdAgain = FSSL2ConnectionID;
                        DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                        Digest = DigestContext.finish();
                        int unusedE = 0;
                    } finally {
                        Object[] holder = new Object[1];
                        holder[0] = DigestContext;
                        SBUtils.freeAndNil(holder);
                        DigestContext = (TElHashFunction)holder[0];
                    }
                    byte[][] readKeyHolder = new byte[1][];
                    system.fpc_initialize_array_dynarr(readKeyHolder, 0);
                    byte[][] readKeyHolder1 = readKeyHolder;
                    readKeyHolder1[0] = FSSL2ClientReadKey;
                    SBUtils.setLength(readKeyHolder1, Digest != null ? Digest.length : 0);
                    FSSL2ClientReadKey = readKeyHolder1[0];
                    SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 0, Digest != null ? Digest.length : 0);
                    DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
                    try {
                        byte[] masterKey = FSSL2MasterKey;
                        byte[] masterKeyAgain = FSSL2MasterKey;
                        DigestContext.update(masterKey, 0, masterKeyAgain != null ? masterKeyAgain.length : 0);
                        DigestContext.update(SBUtils.getByteArrayFromByte((byte)49), 0, 1);
                        byte[] challenge = FSSL2Challenge;
                        byte[] challengeAgain = FSSL2Challenge;
                        DigestContext.update(challenge, 0, challengeAgain != null ? challengeAgain.length : 0);
                        byte[] connectionId = FSSL2ConnectionID;
                        byte[] connectionIdAgain = FSSL2ConnectionID;
                        DigestContext.update(connectionId, 0, connectionIdAgain != null ? connectionIdAgain.length : 0);
                        Digest = DigestContext.finish();
                        int unusedF = 0;
                    } finally {
                        Object[] holder = new Object[1];
                        holder[0] = DigestContext;
                        SBUtils.freeAndNil(holder);
                        DigestContext = (TElHashFunction)holder[0];
                    }
                    byte[][] writeKeyHolder = new byte[1][];
                    system.fpc_initialize_array_dynarr(writeKeyHolder, 0);
                    byte[][] writeKeyHolder1 = writeKeyHolder;
                    writeKeyHolder1[0] = FSSL2ClientWriteKey;
                    SBUtils.setLength(writeKeyHolder1, Digest != null ? Digest.length : 0);
                    FSSL2ClientWriteKey = writeKeyHolder1[0];
                    SBUtils.sbMove(Digest, 0, FSSL2ClientWriteKey, 0, Digest != null ? Digest.length : 0);
                    FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                    FOutputKeyMaterial.setKey(FSSL2ClientWriteKey);
                    FOutputKeyMaterial.setIV(IV);
                    FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                    FInputKeyMaterial.setKey(FSSL2ClientReadKey);
                    FInputKeyMaterial.setIV(IV);
                    int cipherOrdinal = FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal();
                    if (cipherOrdinal >= 1) {
                        int cipherOrdinalCopy = cipherOrdinal;
                        int cipherOrdinalMinusOne = cipherOrdinal - 1;
                        if (cipherOrdinalCopy == 1) {
                            FOutputCrypto = Fac.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
                            FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                            FInputCrypto = Fac.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
                            FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                        } else {
                            int cipherOrdinalMinusOneCopy = cipherOrdinalMinusOne;
                            int cipherOrdinalMinusTwo = cipherOrdinalMinusOne - 1;
                            if (cipherOrdinalMinusOneCopy == 1) {
                                FOutputCrypto = Fac.createInstance(28676, TSBSymmetricCryptoMode.cmCBC);
                                FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                                FInputCrypto = Fac.createInstance(28676, TSBSymmetricCryptoMode.cmCBC);
                                FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                            } else {
                                int cipherOrdinalMinusTwoCopy = cipherOrdinalMinusTwo;
                                int cipherOrdinalMinusFive = cipherOrdinalMinusTwo - 3;
                                if (cipherOrdinalMinusTwoCopy == 3) {
                                    FOutputCrypto = Fac.createInstance(28692, TSBSymmetricCryptoMode.cmCBC);
                                    FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                                    FInputCrypto = Fac.createInstance(28692, TSBSymmetricCryptoMode.cmCBC);
                                    FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                                }
                            }
                        }
                    }
                }
            } finally {
                Object[] holder = new Object[1];
                holder[0] = Fac;
                SBUtils.freeAndNil(holder);
                Fac = (TElSymmetricCryptoFactory)holder[0];
            }
            if (FOutputCrypto != null) {
                FOutputCrypto.initializeEncryption();
                FOutputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
            }
            if (FInputCrypto != null) {
                FInputCrypto.initializeDecryption();
                FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
            }
            FSSL2ServerSequenceNumber = 0;
            FSSL2ClientSequenceNumber = 1;
        } finally {
            byte[][] digestHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(digestHolder, 0);
            byte[][] digestHolder1 = digestHolder;
            digestHolder1[0] = Digest;
            SBUtils.releaseArray(digestHolder1);
            Digest = digestHolder1[0];
            byte[][] tmpBufHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpBufHolder, 0);
            byte[][] tmpBufHolder1 = tmpBufHolder;
            tmpBufHolder1[0] = TmpBuf;
            SBUtils.releaseArray(tmpBufHolder1);
            TmpBuf = tmpBufHolder1[0];
            byte[][] ivReleaseHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(ivReleaseHolder, 0);
            byte[][] ivReleaseHolder1 = ivReleaseHolder;
            ivReleaseHolder1[0] = IV;
            SBUtils.releaseArray(ivReleaseHolder1);
            IV = ivReleaseHolder1[0];
        }
    }

    protected final void ssl2GetCipherSuites() {
        int index = 0;
        int count = 0;
        ArrayList suiteList = null;
        TElCipherSuiteSortHelper helper = null;
        count = 0;
        index = 0;
        index--;
        do {
            index++;
            if (getCipherSuite(ObnoRix.SSLClient.SBSSLClient.SSL2Suites[index]))
                count++;
        } while (index < 6);
        TSSL2CipherSuite[][] suitesRef = new TSSL2CipherSuite[1][];
        system.fpc_initialize_array_dynarr(suitesRef, 0);
        TSSL2CipherSuite[][] suitesRef1 = suitesRef;
        suitesRef1[0] = FSSL2ClientCipherSuites;
        ObnoRix.SSLClient.SBSSLClient.setLength(suitesRef1, count);
        FSSL2ClientCipherSuites = suitesRef1[0];
        if (count > 0) {
            suiteList = new ArrayList();
            try {
                index = 0;
                index--;
                do {
                    index++;
                    if (getCipherSuite(ObnoRix.SSLClient.SBSSLClient.SSL2Suites[index]) && isCipherSuiteSupportedByCryptoProvider(ObnoRix.SSLClient.SBSSLClient.SSL2SuitesEncryptions[index], TSBDigestAlgorithm.daMD5, TSBKeyExchangeAlgorithm.kaNULL, TSBSignatureAlgorithm.saRSA)) {
                        helper = new TElCipherSuiteSortHelper(ObnoRix.SSLClient.SBSSLClient.SSL2Suites[index], index, this);
                        suiteList.add(helper);
                    }
                } while (index < 6);
                suiteList.sort(new TCipherSuiteSortFuncClass());
                int lastIndex = suiteList.getCount() - 1;
                index = 0;
                if (lastIndex >= index) {
                    index--;
                    do {
                        index++;
                        byte[] firsts = ObnoRix.SSLClient.SBSSLClient.SSL2SuitesFirsts;
                        int firstIdx = ((TElCipherSuiteSortHelper)suiteList.getItem(index)).FPrivateIndex;
                        FSSL2ClientCipherSuites[index].First = (byte)(firsts[firstIdx] & 255 & 255);
                        byte[] seconds = ObnoRix.SSLClient.SBSSLClient.SSL2SuitesSeconds;
                        int secondIdx = ((TElCipherSuiteSortHelper)suiteList.getItem(index)).FPrivateIndex;
                        FSSL2ClientCipherSuites[index].Second = (byte)(seconds[secondIdx] & 255 & 255);
                        byte[] thirds = ObnoRix.SSLClient.SBSSLClient.SSL2SuitesThirds;
                        int thirdIdx = ((TElCipherSuiteSortHelper)suiteList.getItem(index)).FPrivateIndex;
                        FSSL2ClientCipherSuites[index].Third = (byte)(thirds[thirdIdx] & 255 & 255);
                    } while (lastIndex > index);
                }
                TSSL2CipherSuite[][] suitesRef2 = new TSSL2CipherSuite[1][];
                system.fpc_initialize_array_dynarr(suitesRef2, 0);
                TSSL2CipherSuite[][] suitesRef3 = suitesRef2;
                suitesRef3[0] = FSSL2ClientCipherSuites;
                ObnoRix.SSLClient.SBSSLClient.setLength(suitesRef3, suiteList.getCount());
                FSSL2ClientCipherSuites = suitesRef3[0];
            } finally {
                Object[] holder = new Object[1];
                holder[0] = suiteList;
                SBUtils.freeAndNil(holder);
                suiteList = (ArrayList)holder[0];
            }
        }
    }

    protected final void ssl2Initialize() {
        super.FSSLVersion.Major = 2;
        super.FSSLVersion.Minor = 0;
        FSSL2ClientSequenceNumber = 0;
        FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
        FSSL2ServerSequenceNumber = 0;
        FSSL2State = TSSL2State.stAlone;
        FSSL3State = TSSL3State.st3Alone;
        FTLS1State = TSSL3State.st3Alone;
        ssl2GetCipherSuites();
        FByteBufferIndex = 0;
        FByteBufferNeeded = 2;
        super.FVersion = 1;
        FKeyAvailable = false;
    }
}
