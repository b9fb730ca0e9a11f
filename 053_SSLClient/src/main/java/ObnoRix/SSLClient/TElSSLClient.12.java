package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {
    protected byte[] FOutBuffer;
    protected TElSymmetricCrypto FOutputCrypto;
    protected byte[] FSSL3ServerRandom;
    protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
    protected TSSL3CipherSuite FSSL3PrevCipherSuite;
    protected TSSL3State FSSL3State;
    protected long FSSL3ServerSeqNum;
    protected boolean FNegotiationFailed;
    protected boolean FSecureHandshake;
    protected boolean FSessionClosed;
    protected boolean FRenegotiating;
    protected byte[] FSSL3SessionID;

    protected final void ssl3SendEncrypted(TSSL3ContentType ContentType, byte[] Buffer) {
        byte[] macData = new byte[0];
        byte[] record = new byte[0];
        byte[] padding = new byte[0];
        int macSize = 0, Len = 0, paddingSize = 0,
                totalLen = 0, outIndex = 0, outLen = 0, padIndex = 0;
        TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;

        try {
            Len = Buffer != null ? Buffer.length : 0;

            byte[][] macRef = {macData};
            SBUtils.setLength(macRef, (int) 20);
            macData = macRef[0];
            if (FSecureHandshake) {
                if (ContentType == TSSL3ContentType.ctHandshake) {
                    if ((FOutBuffer[5]) == SBSSLClient.SSL3HandshakeTypes[9]) {
                        DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
                    } else {
                        DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                    }
                } else {
                    DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                }
            } else {
                DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
            }
            if (DigestAlgorithm.fpcOrdinal() != 0) {
                macSize = 20;
                {
                    byte[][] macRefHolder = {macData};
                    int[] macSizeRef = {(int) macSize};
                    ssl3CalculateMACData(Buffer, ContentType, TSBRole.sClient, macRefHolder, macSizeRef);
                    macData = macRefHolder[0];
                    macSize = macSizeRef[0];
                }
            } else {
                macSize = 0;
            }
            if (!FOutputCrypto.getIsStreamCipher()) {
                paddingSize = FOutputCrypto.getBlockSize() - ((Len + macSize) % FOutputCrypto.getBlockSize());
            } else {
                paddingSize = 0;
            }

            byte[][] paddingRef = {padding};
            SBUtils.setLength(paddingRef, (int) paddingSize);
            padding = paddingRef[0];
            for (padIndex = 0; (padIndex <= (paddingSize - 1)); padIndex++) {
                padding[padIndex] = (byte) (paddingSize - 1);
            }

            totalLen = paddingSize + (Len + macSize);

            byte[][] recordRef = {record};
            SBUtils.setLength(recordRef, (int) (totalLen + FOutputCrypto.getBlockSize()));
            record = recordRef[0];

            outIndex = 0;
            outLen = Len + FOutputCrypto.getBlockSize();
            {
                byte[][] recordRefHolder = {record};
                outLen = FOutputCrypto.encryptUpdate(Buffer, 0, Len, recordRefHolder, outIndex, outLen);
                record = recordRefHolder[0];
            }
            outIndex = outIndex + outLen;

            outLen = macSize + FOutputCrypto.getBlockSize();
            {
                byte[][] recordRefHolder = {record};
                outLen = FOutputCrypto.encryptUpdate(macData, 0, macSize, recordRefHolder, outIndex, outLen);
                record = recordRefHolder[0];
            }
            outIndex = outIndex + outLen;

            outLen = paddingSize + FOutputCrypto.getBlockSize();
            {
                byte[][] recordRefHolder = {record};
                outLen = FOutputCrypto.encryptUpdate(padding, 0, paddingSize, recordRefHolder, outIndex, outLen);
                record = recordRefHolder[0];
            }
            outIndex = outIndex + outLen;

            {
                byte[][] recordRefHolder = {record};
                SBUtils.setLength(recordRefHolder, (int) outIndex);
                record = recordRefHolder[0];
            }
            ssl3SendOnRecordLayer(ContentType, record);
        } finally {
            {
                byte[][] macDataRefHolder = {macData};
                SBUtils.releaseArray(macDataRefHolder);
                macData = macDataRefHolder[0];
            }
            {
                byte[][] recordRefHolder = {record};
                SBUtils.releaseArray(recordRefHolder);
                record = recordRefHolder[0];
            }
            {
                byte[][] paddingRefHolder = {padding};
                SBUtils.releaseArray(paddingRefHolder);
                padding = paddingRefHolder[0];
            }
        }
    }

    protected final void ssl3SendEncryptedHandshake(byte[] Buffer1, byte[] Buffer2) {
        int Len = 0;

        Len = (Buffer2 != null ? Buffer2.length : 0) + (Buffer1 != null ? Buffer1.length : 0);

        SBUtils.sbMove(Buffer1, 0, FOutBuffer, 5, Buffer1 != null ? Buffer1.length : 0);
        SBUtils.sbMove(Buffer2, 0, FOutBuffer, 5 + (Buffer1 != null ? Buffer1.length : 0), Buffer2 != null ? Buffer2.length : 0);

        ssl3SendEncrypted(TSSL3ContentType.ctHandshake, Len);
    }

    protected final void ssl3ParseOnRecordLayer(byte[] Buffer, int Len, TSSL3ContentType ContentType) {
        byte[] tmpBuf = new byte[0];
        int PadLen = 0;
        TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
        int IVSize = 0;
        int HashSize = 0;
        boolean MacRes = false;
        boolean PadRes = false;

        if ((FNegotiationFailed) || (ContentType.fpcOrdinal() == 5)) {
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        try {
            {
                byte[][] tmpBufRef = {tmpBuf};
                SBUtils.setLength(tmpBufRef, Len);
                tmpBuf = tmpBufRef[0];
            }
            SBUtils.sbMove(Buffer, 0, tmpBuf, 0, Len);

            if ((FSSL3State.fpcOrdinal() == 12) ||
                    (FSSL3State.fpcOrdinal() == 10) ||
                    FSecureHandshake) {

                PadRes = true;
                if (!FSecureHandshake) {
                    EncryptAlgorithm = FSSL3CurrentCipherSuite.EncryptAlgorithm;
                    IVSize = FSSL3CurrentCipherSuite.IVSize & 0xFF & 0xFF;
                    HashSize = FSSL3CurrentCipherSuite.HashSize & 0xFF & 0xFF;
                } else {
                    EncryptAlgorithm = FSSL3PrevCipherSuite.EncryptAlgorithm;
                    IVSize = FSSL3PrevCipherSuite.IVSize & 0xFF & 0xFF;
                    HashSize = FSSL3PrevCipherSuite.HashSize & 0xFF & 0xFF;
                }
                if (EncryptAlgorithm.fpcOrdinal() != 0) {
                    {
                        byte[][] tmpBufRefHolder = {tmpBuf};
                        ssl3DecryptRecord(tmpBuf, tmpBufRefHolder);
                        tmpBuf = tmpBufRefHolder[0];
                    }
                }
                MacRes = ssl3VerifyMAC(tmpBuf, ContentType);
                if (IVSize <= 0) {
                    PadLen = -1;
                } else {
                    PadLen = tmpBuf[Len - 1] & 0xFF & 0xFF;
                    if ((IVSize - 1) < PadLen) {
                        PadRes = false;
                    } else {
                        PadRes = true;
                    }
                }

                Len = (Len - HashSize - PadLen) - 1;
                if ((!PadRes) || (!MacRes) || (Len < 0)) {
                    ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadRecordMac);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadRecordMac), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
                }
                byte[][] tmpBufRef = {tmpBuf};
                SBUtils.setLength(tmpBufRef, Len);
                tmpBuf = tmpBufRef[0];
            }

            switch (ContentType.fpcOrdinal()) {
                case 0: /* ctChangeCipherSpec */
                    ssl3ParseOnChangeCipherSpecLayer();
                    break;
                case 1: /* ctAlert */
                {
                    if ((tmpBuf != null ? tmpBuf.length : 0) < 2) {
                        doCloseConnection(TSBCloseReason.crError);
                    } else if (((tmpBuf[0] & 0xFF) == 0x01) && (SBSSLCommon.convertSSLError(((byte) (tmpBuf[1]))).fpcOrdinal() == 0)) {
                        doCloseConnection(TSBCloseReason.crClose);
                        FSessionClosed = true;
                    } else {
                        doError(SBSSLCommon.convertToErrorCode(SBSSLCommon.convertSSLError(((byte) (tmpBuf[1])))), (tmpBuf[0] & 0xFF) == 0x02, true);
                        doCloseConnection(TSBCloseReason.crError);
                    }
                    break;
                }
                case 2: /* ctHandshake */
                    ssl3ParseOnHandshakeLayer(tmpBuf);
                    break;
                case 3: /* ctApplicationData */
                    ssl3ParseApplicationData(tmpBuf);
                    break;
            }
            FSSL3ServerSeqNum++;
        } finally {
            {
                byte[][] tmpBufRefHolder = {tmpBuf};
                SBUtils.releaseArray(tmpBufRefHolder);
                tmpBuf = tmpBufRefHolder[0];
            }
        }
    }

    protected final void ssl3ParseOnHandshakeLayer(byte[] Buffer) {
        byte[] tmpBuf = new byte[0];
        byte[] msg = new byte[0];
        int HandshakeLen = 0;
        int Len = 0;

        short msgTypeValue = 0;

        try {
            msg = Buffer;

            Len = Buffer != null ? Buffer.length : 0;
            if (Len < 4) {
                ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }

            HandshakeLen = ((msg[2] & 0xFF & 0xFF) << 8) | ((msg[1] & 0xFF & 0xFF) << 16) | (msg[3] & 0xFF & 0xFF);
            if ((HandshakeLen + 4) > Len) {
                ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }

            if ((msg[0] & 0xFF & 0xFF) != 0x14) {
                byte[][] tmpBufRef = {tmpBuf};
                SBUtils.setLength(tmpBufRef, HandshakeLen + 4);
                tmpBuf = tmpBufRef[0];
                SBUtils.sbMove(msg, 0, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
                tls1AddToHash(tmpBuf);
            }
            msgTypeValue = (short) (msg[0] & 0xFF & 0xFF);

            // Strip the 4-byte handshake header, keeping only the message body
            {
                byte[][] msgRef = {msg};
                SBUtils.setLength(msgRef, HandshakeLen);
                msg = msgRef[0];
            }
            SBUtils.sbMove(Buffer, 4, msg, 0, msg != null ? msg.length : 0);

            switch (msgTypeValue) {
                case 0: /* Hello Request */
                    ssl3ParseServerHelloRequest();
                    break;
                case 2: /* Server Hello */
                    ssl3ParseServerHello(msg);
                    break;
                case 11: /* Certificate */
                    ssl3ParseCertificate(msg);
                    break;
                case 12: /* Server Key Exchange */
                    ssl3ParseServerKeyExchange(msg);
                    break;
                case 13: /* Certificate Request */
                    ssl3ParseCertificateRequest(msg);
                    break;
                case 14: /* Server Hello Done */
                    ssl3ParseServerHelloDone();
                    break;
                case 20: /* Finished */
                    ssl3ParseServerFinished(msg);
                    break;
                default:
                    ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    break;
            }
            if ((HandshakeLen + 4) < Len) {
                {
                    byte[][] msgRef = {msg};
                    SBUtils.setLength(msgRef, Len - HandshakeLen - 4);
                    msg = msgRef[0];
                }
                SBUtils.sbMove(Buffer, HandshakeLen + 4, msg, 0, Len - HandshakeLen - 4);
                ssl3ParseOnHandshakeLayer(msg);
            }
        } finally {
            {
                byte[][] tmpBufRefHolder = {tmpBuf};
                SBUtils.releaseArray(tmpBufRefHolder);
                tmpBuf = tmpBufRefHolder[0];
            }
        }
    }

    protected final void ssl3ParseOnAlertLevel(byte[] Buffer) {

    }

    protected final void ssl3ParseServerHello(byte[] Buffer) {
        byte[] msg = new byte[0];
        int tmpLen = 0;

        msg = Buffer;

        if ((Buffer != null ? Buffer.length : 0) >= 2) {
            // Version 2.0 is refused, only 3.0 is accepted
            if (((msg[0] & 0xFF & 0xFF) == 2) && (((msg[1] & 0xFF & 0xFF) == 0x00))) {
                ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
            if (((msg[0] & 0xFF & 0xFF) != 3) || ((msg[1] & 0xFF & 0xFF) != 0x00)) {
                ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
            super.FVersion = 2;
        } else {
            ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        if ((Buffer != null ? Buffer.length : 0) < 35) {
            ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }
        SBUtils.sbMove(msg, 2, FSSL3ServerRandom, 0, 32);
        tmpLen = msg[34] & 0xFF & 0xFF;
        if ((tmpLen > 32) || ((tmpLen + 37) > (Buffer != null ? Buffer.length : 0))) {
            ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        if (FRenegotiating && !SBUtils.compareMem(FSSL3SessionID, 0, msg, 35, tmpLen)) {
            FRenegotiating = false;
        }

        {
            byte[][] sessionIDRef = {FSSL3SessionID};
            SBUtils.setLength(sessionIDRef, tmpLen);
            FSSL3SessionID = sessionIDRef[0];
        }
        SBUtils.sbMove(msg, 35, FSSL3SessionID, 0, tmpLen);
        FSSL3CurrentCipherSuite.First = (byte) (msg[35 + tmpLen] & 0xFF & 0xFF);
        FSSL3CurrentCipherSuite.Second = (byte) (msg[36 + tmpLen] & 0xFF & 0xFF);
        ssl3GetCipherSuite((byte) (FSSL3CurrentCipherSuite.First & 0xFF & 0xFF), (byte) (FSSL3CurrentCipherSuite.Second & 0xFF & 0xFF));
        FSSL3State = TSSL3State.st3ServerHelloReceived;
    }

}
