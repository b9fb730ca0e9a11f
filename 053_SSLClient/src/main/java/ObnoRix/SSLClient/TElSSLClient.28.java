package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSLVersion;

public class TElSSLClient extends TElSSLClass
{
    protected int FTLS1ServerEpoch;

    protected byte[] FTLS1ServerRandom;
    protected byte[] FTLS1SessionID;
    protected TSSL3State FTLS1State;
    protected TSSLVersion FTLS1ServerVersion;

    protected TSSLVersion FDTLSVersionID;

    protected boolean FNegotiationFailed;
    protected boolean FSecureHandshake;

    protected boolean FSessionClosed;
    protected boolean FRenegotiating;

    protected TElClientSSLExtensions FExtensions;
    protected TElServerSSLExtensions FPeerExtensions;

    protected byte[] FLastClientVerify;
    protected byte[] FLastServerVerify;


    /**
     * Parses an alert record: byte 0 is the level and byte 1 the description; anything shorter
     * than two bytes is treated as a bad record.
     */
    protected final void tls1ParseOnAlertLayer(byte[] Buffer)
    {
        if ((Buffer != null ? Buffer.length : 0) < 2)
        {
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadRecordMac), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        // Any level other than 1 (warning) is fatal, so the connection is closed whatever the
        // description.
        if (((Buffer[0]) & 0xFF) != 1)
        {
            doError(SBSSLCommon.convertToErrorCode(
                SBSSLCommon.convertSSLError((byte)(((Buffer[1]) & 0xFF)))), true, true);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        // A warning with description 0 (close_notify) ends the session cleanly; any other warning
        // is reported as non-fatal and the connection stays open.
        if (((Buffer[1]) & 0xFF) != 0)
        {
            doError(SBSSLCommon.convertToErrorCode(
                SBSSLCommon.convertSSLError((byte)(((Buffer[1]) & 0xFF)))), false, true);
        }
        else
        {
            doCloseConnection(TSBCloseReason.crClose);
            FSessionClosed = true;
        }
    }

    /**
     * Parses a heartbeat message: type byte, 16-bit payload length, payload, then padding. The
     * finally block releases both buffers on every path, including the early returns.
     */
    protected final void tls1ParseOnHeartbeatLayer(byte[] Buffer)
    {
        byte[] Payload = new byte[0];
        byte[] Resp = new byte[0];

        int PLen = 0;

        Resp = SBUtils.emptyArray();
        try
        {
        // 19 is the smallest message: 3 header bytes plus 16 bytes of padding with an empty
        // payload.
        if ((Buffer != null ? Buffer.length : 0) < 19)
        {
            sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecodeError);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecodeError), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        if (!(((Buffer[0]) & 0xFF) == 1 || ((Buffer[0]) & 0xFF) == 2) /* request or response */)
        {
            sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecodeError);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecodeError), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        if ((super.FHeartbeatAllowResponse) && (((Buffer[0]) & 0xFF) == 0x01))
        {
            // Big-endian payload length, e.g. bytes 0x01 0x00 give 256.
            PLen = (((Buffer[1]) & 0xFF) << 8 |
                ((Buffer[2]) & 0xFF)) & 0xFFFF;

            // oversized or truncated requests are ignored
            if (PLen > 16365 || (Buffer != null ? Buffer.length : 0) - 3 < PLen)
            {
                return;
            }

            // Only PLen bytes are echoed, never the rest of the record, so the reply size follows
            // the declared length.
            byte[][] PayloadHolder = new byte[][] { Payload };
            SBUtils.setLength(PayloadHolder, PLen);
            Payload = PayloadHolder[0];
            SBUtils.sbMove(Buffer, 3, Payload, 0, PLen);
            Resp = ((TElSSLClass)this).createHeartbeatResponse(Payload);
            // The response is sent under the current server epoch.
            tls1SendEncrypted(TSSL3ContentType.ctHeartbeat, Resp, FTLS1ServerEpoch);
        }
        else if ((super.FHeartbeatAllowRequest) && (((Buffer[0]) & 0xFF) == 0x02))
        {
            PLen = (((Buffer[1]) & 0xFF) << 8 |
                ((Buffer[2]) & 0xFF)) & 0xFFFF;

            // non-matching responses are dropped silently
            byte[] sentPayload = super.FHeartbeatPayload;
            // A response is accepted only if its payload matches the last one sent byte for byte,
            // and then only raises FOnKeepAliveResponse if a handler is set.
            if ((sentPayload != null ? sentPayload.length : 0) == PLen)
            {
                if (SBUtils.compareMem(Buffer, 3, super.FHeartbeatPayload, 0, PLen))
                {
                    if (((TNotifyEvent)super.FOnKeepAliveResponse).method.code != null)
                        ((TNotifyEvent)super.FOnKeepAliveResponse).invoke(this);
                }
            }
        }
        }
        finally
        {
        byte[][] PayloadHolder = new byte[][] { Payload };
        SBUtils.releaseArray(PayloadHolder);
        Payload = PayloadHolder[0];
        byte[][] RespHolder = new byte[][] { Resp };
        SBUtils.releaseArray(RespHolder);
        Resp = RespHolder[0];
        }
    }

    /**
     * Parses ServerHello: version at 0..1, random at 2..33, session ID length at 34, session ID
     * from 35, then cipher suite, compression and optional extensions. Every failure sends a fatal
     * alert, sets FNegotiationFailed and closes before returning.
     */
    protected final void tls1ParseServerHello(byte[] Buffer)
    {
        byte[] hello = new byte[0];
        byte[] riData = new byte[0];

        int tmpLen = 0;
        short ComprAlg = 0;
        boolean RenegValue = false;
        boolean GoodRI = false;

        byte[][] riDataHolder = new byte[][] { riData };
        SBUtils.setLength(riDataHolder, 0);
        riData = riDataHolder[0];

        hello = Buffer;

        if ((Buffer != null ? Buffer.length : 0) < 2 /* version*/)
        {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            FNegotiationFailed = true;
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        FTLS1ServerVersion.Major = hello[0];
        FTLS1ServerVersion.Minor = hello[1];
        // SSL 3.0 (3.0) is refused as insufficient security before the general version check.
        if (((FTLS1ServerVersion.Major) & 0xFF) == 3 && ((FTLS1ServerVersion.Minor) & 0xFF) == 0)
        {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
            FNegotiationFailed = true;
            doError(SBSSLCommon.convertToErrorCode(
                TSBAlertDescription.adInsufficientSecurity), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        // For TLS the server may pick minor 1..3; for DTLS it must echo exactly the version the
        // client sent.
        if ((!super.FUseDTLS && (((FTLS1ServerVersion.Major) & 0xFF) == 3) &&
            (((FTLS1ServerVersion.Minor) & 0xFF) >= 1) &&
            (((FTLS1ServerVersion.Minor) & 0xFF) <= 3)) ||
            (
            super.FUseDTLS &&
            ((FDTLSVersionID.Major) & 0xFF) == ((FTLS1ServerVersion.Major) & 0xFF) &&
            ((FDTLSVersionID.Minor) & 0xFF) == ((FTLS1ServerVersion.Minor) & 0xFF)
            )
            )
        {
            FSSLVersion.Major = (byte)(((FTLS1ServerVersion.Major) & 0xFF));
            FSSLVersion.Minor = (byte)(((FTLS1ServerVersion.Minor) & 0xFF));

            // The chosen minor must also be enabled in FVersions: bit 4 for minor 1, bit 8 for
            // minor 2, bit 16 for minor 3. DTLS always maps to 8.
            if (((FTLS1ServerVersion.Minor) & 0xFF) == 1 &&
                ((super.FVersions & 4) == 4))
            {
                super.FVersion = 4;
            }
            else if ((((FTLS1ServerVersion.Minor) & 0xFF) == 2 &&
                ((super.FVersions & 8) == 8)) || super.FUseDTLS)
            {
                super.FVersion = 8;
            }
            else if (((FTLS1ServerVersion.Minor) & 0xFF) == 3 &&
                ((super.FVersions & 16) == 16))
            {
                super.FVersion = 16;
            }
            else
            {
                tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adProtocolVersion);
                FNegotiationFailed = true;
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adProtocolVersion), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
        }
        else
        {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            FNegotiationFailed = true;
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }

        if ((Buffer != null ? Buffer.length : 0) < 35)
        {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            FNegotiationFailed = true;
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }
        SBUtils.sbMove(hello, 2, FTLS1ServerRandom, 0, 32);
        tmpLen = ((hello[34]) & 0xFF);

        // The session ID is at most 32 bytes, and 38 + its length bytes are needed to reach the
        // compression byte. For example, a 32-byte ID needs at least 70 bytes.
        if (tmpLen > 32 || (Buffer != null ? Buffer.length : 0) < tmpLen + 38)
        {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
            FNegotiationFailed = true;
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
        }
        // The original flag is saved so it can be restored when both sides use stateless TLS.
        RenegValue = FRenegotiating;
        if (FRenegotiating)
        {
            // A different session ID from the server means the session is not being resumed, so
            // this is handled as a full handshake.
            if (!SBUtils.compareMem(hello, 35, FTLS1SessionID, 0, tmpLen))
                FRenegotiating = false;
        }
        byte[][] sessionIDHolder = new byte[][] { FTLS1SessionID };
        SBUtils.setLength(sessionIDHolder, tmpLen);
        FTLS1SessionID = sessionIDHolder[0];
        SBUtils.sbMove(hello, 35, FTLS1SessionID, 0, tmpLen);

        // The cipher suite sits right after the session ID; the compression method follows at
        // tmpLen + 37, and only value 1 is recorded.
        tls1GetCipherSuite(hello[tmpLen + 35], hello[tmpLen + 36]);
        ComprAlg = (short)((hello[tmpLen + 37]) & 0xFF);
        if (ComprAlg == 1)
            super.FCompressionAlgorithm = 1;
        // Extensions are parsed only when neither bit 1 nor bit 2 is set in the enabled versions;
        // they start at tmpLen + 38.
        if ((getVersions() & 1) == 0 &&
            (getVersions() & 2) == 0)
            tls1ParseExtensions(hello, tmpLen + 38, (hello != null ? hello.length : 0) - 38 - tmpLen);

        if (!((TElCustomSSLExtensions)FExtensions).getStatelessTLS() || 
            !((TElCustomSSLExtensions)FPeerExtensions).getStatelessTLS())
        {
            if (((TElCustomSSLExtensions)FExtensions).getStatelessTLS() && 
                FRenegotiating && !((TElCustomSSLExtensions)FPeerExtensions).getStatelessTLS() && 
                (FTLS1SessionID != null ? FTLS1SessionID.length : 0) == 0)
                FRenegotiating = false;
        }
        else
            FRenegotiating = RenegValue;

        // Only modes 1 and 2 check renegotiation info. Mode 2 also accepts a server that omits the
        // extension.
        if (super.FRenegotiationAttackPreventionMode.fpcOrdinal() >= 1 &&
            super.FRenegotiationAttackPreventionMode.fpcOrdinal() <= 2)
        {
            GoodRI = false;
            if (!((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getRenegotiationInfo()).getEnabled())
            {
                if (super.FRenegotiationAttackPreventionMode.fpcOrdinal() == 2)
                    GoodRI = true;
            }
            else
            {
                riData = ((TElCustomSSLExtensions)FPeerExtensions).getRenegotiationInfo().getInfo();
                // On the first handshake the server must send empty renegotiation info. After that
                // it must send 24 bytes: the last client verify data (12 bytes) followed by the
                // last server verify data (12 bytes).
                if (!FSecureHandshake)
                {
                    if ((riData != null ? riData.length : 0) == 0)
                        GoodRI = true;
                    else
                        GoodRI = false;
                }
                else if (((riData != null ? riData.length : 0) == 24) &&
                    ((FLastClientVerify != null ? FLastClientVerify.length : 0) == 12) &&
                    ((FLastServerVerify != null ? FLastServerVerify.length : 0) == 12))
                {
                    if (!SBUtils.compareMem(riData, 0, FLastClientVerify, 0, 12))
                        GoodRI = false;
                    else
                    if (!SBUtils.compareMem(riData, 12, FLastServerVerify, 0, 12))
                        GoodRI = false;
                    else
                        GoodRI = true;
                }
                else
                    GoodRI = false;
            }
            if (!GoodRI)
            {
                tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                FNegotiationFailed = true;
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }
        }

        // The state advances only after all checks pass.
        FTLS1State = TSSL3State.st3ServerHelloReceived;
    }
}
