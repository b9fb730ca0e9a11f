package ObnoRix.SSLClient;

import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBReceiveState;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSLVersion;

/**
 * This is the client side of the connection. It keeps separate receive state for SSL 2.0, SSL 3.0
 * and TLS records, since the record format may not be known until the server answers.
 */
public class TElSSLClient extends TElSSLClass {
    protected boolean FConnectionOpened;

    protected int FECCurve;
    /**
     * FByteBufferIndex is the offset where the next received bytes are stored. FByteBufferNeeded
     * is how many bytes the current step waits for.
     */
    protected byte[] FByteBuffer;
    protected int FByteBufferIndex;
    protected int FByteBufferNeeded;

    protected byte FSSL2PaddingLength;
    protected TSBReceiveState FSSL2ReceiveState;
    protected short FSSL2RecordLength;

    protected TSBReceiveState FSSL3ReceiveState;
    protected short FSSL3RecordLength;
    protected TSSL3ContentType FSSL3RecordType;

    protected TSBReceiveState FTLS1ReceiveState;
    protected short FTLS1RecordLength;
    protected TSSL3ContentType FTLS1RecordType;
    protected TSSLVersion FDTLSVersionID;

    protected boolean FRenegotiating;
    protected TElMemoryCertStorage FClientCertificates;
    protected TElX509CertificateChain FChain;

    // ------------------------ Analyze Buffer Routines --------------------------------------------
    // Reads the received bytes to decide the protocol version and record layout, then hands
    // complete records to the matching parser.
    protected final void analyzeBuffer() {
        if (((FSSLVersion.Major & 0xFF) == 2) && ((FSSLVersion.Minor & 0xFF) == 30)) {
            // Version not yet known: the first byte tells an SSL 2.0 record from an SSL 3.0 one
            if ((((int)(FByteBuffer[0] & 0xFF) & 0xFF) >>> 7) != 1) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 0;
                FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                // The first header byte is already stored at index 0, so four more complete the
                // five-byte header.
                FByteBufferNeeded = 4;
                FByteBufferIndex = 1;
            }
            else
            {
                FSSLVersion.Major = 2;
                FSSLVersion.Minor = 0;
                FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                // An SSL 2.0 record starts with a two-byte header, and one byte is already held.
                FByteBufferNeeded = 1;
                FByteBufferIndex = 1;
                FVersion = 1;
            }
        }
        else if (((FSSLVersion.Major & 0xFF) == 2) && ((FSSLVersion.Minor & 0xFF) == 31)) {
            // Version not yet known: the first byte tells an SSL 2.0 record from a TLS one
            if ((((int)(FByteBuffer[0] & 0xFF) & 0xFF) >>> 7) != 1) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 1;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                if ((FVersions & (short)(2))== (short)2) {
                    if ((FVersions & (short)(4))== (short)4 || (FVersions& (short)(16))== (short)16) {
                        FSSLVersion.Minor = 11;
                        FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                        // When FVersions has bit 2 set plus bit 4 or 16 (the same values FVersion
                        // takes for 3.0, 3.1 and 3.3 below), the version stays open as 3.11 and is
                        // settled from the server's record header. Handshake parameters are copied
                        // to the SSL 3.0 side so either path can continue.
                        ssl3CopyHandshakeParameters();
                    }
                }

                FByteBufferNeeded = 4;
                FByteBufferIndex = 1;
            }
            else
            {
                FSSLVersion.Major = 2;
                FSSLVersion.Minor = 0;
                FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                FByteBufferNeeded = 1;
                FByteBufferIndex = 1;
                FVersion = 1;
            }
        }
        else if (((FSSLVersion.Major & 0xFF) == 3) && ((FSSLVersion.Minor & 0xFF) == 11)) {
            // The record header carries the version chosen by the server
            if ((((FByteBuffer[1] & 0xFF) & 0xFF) == 3) && (((FByteBuffer[2] & 0xFF) & 0xFF) == 0)) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 0;
                FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                FVersion = 2;
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            }
            else if ((((FByteBuffer[1] & 0xFF) & 0xFF) == 3) && (((FByteBuffer[2] & 0xFF) & 0xFF) == 1)) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 1;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                FVersion = 4;
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            }
            else if (((((FByteBuffer[1] & 0xFF) & 0xFF) == 3) && (((FByteBuffer[2] & 0xFF) & 0xFF) == 2)) || FUseDTLS) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 2;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                FVersion = 8;
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            } else {
                // Every other version pair, not only 3.3, ends up as 3.3.
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 3;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                FVersion = 16;
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            }
            // The header bytes are still in the buffer, so this recursive call parses them under
            // the version just chosen. That call also overwrites the zero counters set above.
            analyzeBuffer();
        }
        else if (((FSSLVersion.Major & 0xFF) == 3) && ((FSSLVersion.Minor & 0xFF) == 0)) {
            switch (FSSL3ReceiveState) {
                case rsRecordHeaderWanted:
                    FSSL3ReceiveState = TSBReceiveState.rsRecordWanted;
                    // The length is big-endian in bytes 3 and 4. For example, 0xC0 0x00 gives a
                    // negative short, which is why every read masks with 0xFFFF to get 49152.
                    FSSL3RecordLength = (short)((short)(((int)(FByteBuffer[3] & 0xFF) & 0xFF) << 8) | ((int)(FByteBuffer[4] & 0xFF) & 0xFF) & 0xFFFF);
                    int temp = (int)(FByteBuffer[0] & 0xFF) & 0xFF;
                    // Only content types 20 to 24 are accepted. Any other type sends a fatal
                    // alert, closes the connection and returns with the buffer counters left as
                    // they were.
                    if (temp < 20 || temp > 24)
                    {
                        FSSL3RecordType = TSSL3ContentType.ctUnknown;
                        FSSL3RecordLength = 0;
                        ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                    switch (temp - 20) {
                        case 0:
                            FSSL3RecordType = TSSL3ContentType.ctChangeCipherSpec;
                            break;
                        case 1:
                            FSSL3RecordType = TSSL3ContentType.ctAlert;
                            break;
                        case 2:
                            FSSL3RecordType = TSSL3ContentType.ctHandshake;
                            break;
                        case 3:
                            FSSL3RecordType = TSSL3ContentType.ctApplicationData;
                            break;
                        case 4:
                            FSSL3RecordType = TSSL3ContentType.ctHeartbeat;
                            break;
                    }

                    // The body is read from index 0 and overwrites the header bytes.
                    FByteBufferNeeded = FSSL3RecordLength & 0xFFFF;
                    FByteBufferIndex = 0;
                    break;
                case rsRecordWanted:
                    FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                    // From now on a full five-byte header is read from index 0, unlike the first
                    // record, where one byte was already held.
                    FByteBufferNeeded = 5;
                    ssl3ParseOnRecordLayer(FByteBuffer, FSSL3RecordLength & 0xFFFF, FSSL3RecordType);
                    FByteBufferIndex = 0;
            }
        }
        else if (((FSSLVersion.Major & 0xFF) == 2) && ((FSSLVersion.Minor & 0xFF) == 0)) {
            switch (FSSL2ReceiveState) {
                case rsRecordHeaderWanted:
                    // A two-byte header with the high bit set gives a 15-bit length. For example,
                    // 0x80 0x10 gives 16.
                    FSSL2RecordLength = (short)((short)(((int)(FByteBuffer[0] & 0xFF) & 0xFF) & 0x7F) << 8 | ((int)(FByteBuffer[1] & 0xFF) & 0xFF) & 0xFFFF);
                    FSSL2ReceiveState = TSBReceiveState.rsRecordWanted;
                    if ((((((int)(FByteBuffer[0] & 0xFF) & 0xFF) & 0x80))) != 0) {
                        FByteBufferNeeded = FSSL2RecordLength & 0xFFFF;
                        FByteBufferIndex = 0;
                        FSSL2PaddingLength = 0;
                    }
                    else
                    {
                        // three-byte header: the padding length byte is still to come
                        FByteBufferNeeded = 1;
                        // Index 2 places the padding-length byte after the two header bytes
                        // already stored.
                        FByteBufferIndex = 2;
                        FSSL2ReceiveState = TSBReceiveState.rsOneByteWanted;
                    }
                    break;
                case rsOneByteWanted:
                    FByteBufferIndex = 0;
                    FSSL2PaddingLength = (byte)((int)(FByteBuffer[2] & 0xFF) & 0xFF);
                    // The three-byte form uses only 14 length bits. For example, 0x41 0x00 masks
                    // to 0x0100, which is 256.
                    FSSL2RecordLength = (short)((short)(((int)(FByteBuffer[0] & 0xFF) & 0xFF) & 0x3F) << 8 | ((int)(FByteBuffer[1] & 0xFF) & 0xFF) & 0xFFFF);
                    FSSL2ReceiveState = TSBReceiveState.rsRecordWanted;
                    FByteBufferNeeded = FSSL2RecordLength & 0xFFFF;
                    break;
                case rsRecordWanted:
                    FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                    // Records after the first start with a plain two-byte header read from index
                    // 0.
                    FByteBufferNeeded = 2;
                    ssl2ParseOnRecordLayer(FByteBuffer, FSSL2RecordLength & 0xFFFF);
                    FByteBufferIndex = 0;
            }
        }
        else if (((FSSLVersion.Major & 0xFF) == 3) && (((FSSLVersion.Minor & 0xFF) == 1) || ((FSSLVersion.Minor & 0xFF) == 2) || ((FSSLVersion.Minor & 0xFF) == 3))) {
            switch (FTLS1ReceiveState) {
                case rsRecordHeaderWanted:
                    FTLS1ReceiveState = TSBReceiveState.rsRecordWanted;
                    FTLS1RecordLength = (short)((short)(((int)(FByteBuffer[3] & 0xFF) & 0xFF) << 8) | ((int)(FByteBuffer[4] & 0xFF) & 0xFF) & 0xFFFF);
                    int temp = (int)(FByteBuffer[0] & 0xFF) & 0xFF;
                    if (temp < 20 || temp > 24)
                    {
                        FTLS1RecordType = TSSL3ContentType.ctUnknown;
                        FTLS1RecordLength = 0;
                        tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                    switch (temp - 20) {
                        case 0:
                            FTLS1RecordType = TSSL3ContentType.ctChangeCipherSpec;
                            break;
                        case 1:
                            FTLS1RecordType = TSSL3ContentType.ctAlert;
                            break;
                        case 2:
                            FTLS1RecordType = TSSL3ContentType.ctHandshake;
                            break;
                        case 3:
                            FTLS1RecordType = TSSL3ContentType.ctApplicationData;
                            break;
                        case 4:
                            FTLS1RecordType = TSSL3ContentType.ctHeartbeat;
                            break;
                    }

                    FByteBufferNeeded = FTLS1RecordLength & 0xFFFF;
                    FByteBufferIndex = 0;
                    break;
                case rsRecordWanted:
                    FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                    FByteBufferNeeded = 5;
                    tls1ParseOnRecordLayer(FByteBuffer, FTLS1RecordLength & 0xFFFF, FTLS1RecordType, 0, 0L);
                    FByteBufferIndex = 0;
            }
        }
        else if (FUseDTLS && (((int)(FDTLSVersionID.Major & 0xFF) == (int)(FSSLVersion.Major & 0xFF)) && (((int)(FDTLSVersionID.Minor & 0xFF) == (int)(FSSLVersion.Minor & 0xFF))))) {
            // In DTLS the type byte is checked here. Values above 24 are caught by the default
            // case below.
            int temp = (int)(FByteBuffer[0] & 0xFF) & 0xFF;
            if (temp < 20)
            {
                tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
            switch (temp - 20) {
                case 0:
                    FTLS1RecordType = TSSL3ContentType.ctChangeCipherSpec;
                    break;
                case 1:
                    FTLS1RecordType = TSSL3ContentType.ctAlert;
                    break;
                case 2:
                    FTLS1RecordType = TSSL3ContentType.ctHandshake;
                    break;
                case 3:
                    FTLS1RecordType = TSSL3ContentType.ctApplicationData;
                    break;
                case 4:
                    FTLS1RecordType = TSSL3ContentType.ctHeartbeat;
                    break;
                default:
                    tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
            }

            // The whole received datagram is parsed at once, and FByteBufferIndex is its length.
            dtlsParseOnRecordLayer(FByteBuffer, 0, FByteBufferIndex, FTLS1RecordType);
        }

        // The flag is cleared before doOpenConnection, so the open event fires once. The
        // connection info is filled first so handlers can read it.
        if (FConnectionOpened) {
            FConnectionOpened = false;
            ((TElClientSSLConnectionInfo)FConnectionInfo).initialize2(FVersion, getActiveCipherSuite(), FChain, FClientCertificates, getSessionID(), FRenegotiating, FECCurve);
            doOpenConnection();
        }
    }
}
