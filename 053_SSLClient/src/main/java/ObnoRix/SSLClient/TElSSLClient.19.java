package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSSL3ContentType;

/**
 * Client side of the record layer. Each tls1SendOnRecordLayer overload wraps its payload in one
 * TLS or DTLS record header and passes it to doSend, or hands an oversize payload to
 * tls1SendFragmented.
 */
public class TElSSLClient extends TElSSLClass {

    /**
     * Holds the payload for the Offset/Len overload, which sends a slice of this buffer.
     */
    protected byte[] FOutBuffer;
    protected long FTLS1ClientSeqNum;
    /**
     * Counter for DTLS records sent under an epoch other than FTLS1ClientEpoch, so the older epoch
     * keeps its own numbering separate from the current one.
     */
    protected long FTLS1PrevClientSeqNum;
    protected int FTLS1ClientEpoch;
    protected TSSL3State FTLS1State;
    protected boolean FSecureHandshake;
    /**
     * Payloads longer than this are split by tls1SendFragmented, unless FSecureHandshake is set or
     * the state ordinal is 8 or 12.
     */
    protected int FMaxFragmentLength;

    protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer, int Epoch)
    {
        byte[] TmpBuf = new byte[0];
        byte[][] TmpBufRef = new byte[1][];
        long SeqNum;

        SeqNum = 0;
        try
        {
            // In the states with ordinals 8 and 12 the size check is skipped, so the payload
            // always goes out as one record.
            switch (FTLS1State.fpcOrdinal())
            {

                case 8:
                    break;
                case 12:
                    break;
                default:
                    // A null Buffer counts as empty, here and below. With FSecureHandshake set, no
                    // split happens however long the payload is.
                    if (( ((Buffer != null) ? Buffer.length : (int) (0)) > FMaxFragmentLength) && !FSecureHandshake)
                    {
                        tls1SendFragmented(ContentType, Buffer, SBUtils.emptyArray(), SBUtils.emptyArray(), false, 0);
                        return;
                    }
                    break;
            }
            if (!FUseDTLS)
            {
                // TLS record header: content type, version, length
                TmpBufRef[0] = TmpBuf;
                // The TLS header takes 5 bytes and the payload follows at offset 5.
                SBUtils.setLength(TmpBufRef, ((Buffer != null) ? Buffer.length : (int) (0)) + 5);
                TmpBuf = TmpBufRef[0];
                // The first byte comes from SSL3ContentTypes indexed by the enum ordinal, so that
                // table must follow the order of TSSL3ContentType.
                TmpBuf[0] =(byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff & 0xff);
                TmpBuf[1] = (byte) (FSSLVersion.Major & 0xff & 0xff);
                TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xff & 0xff);
                // The length is written as two bytes, most significant first, keeping only the low
                // 16 bits. For example, 300 bytes gives 0x01, 0x2C.
                TmpBuf[3] =(byte) ((((Buffer != null) ? Buffer.length : (int) (0))) >>> 8 & 0xff);
                TmpBuf[4] =(byte) ((((Buffer != null) ? Buffer.length : (int) (0))) & 0xff & 0xff);
                SBUtils.sbMove(Buffer, 0, TmpBuf, 5, ((Buffer != null) ? Buffer.length : (int) (0)));
                doSend(TmpBuf);
            }
            else
            {
                // DTLS record header: content type, version, epoch, 48-bit sequence number, length
                if (FTLS1ClientEpoch != Epoch)
                    SeqNum = FTLS1PrevClientSeqNum;
                else
                    SeqNum = FTLS1ClientSeqNum;
                // SeqNum comes from the counter of the record's epoch: the current counter when
                // Epoch equals FTLS1ClientEpoch, the previous-epoch counter otherwise.
                TmpBufRef[0] = TmpBuf;
                // The DTLS header takes 13 bytes and the payload follows at offset 13.
                SBUtils.setLength(TmpBufRef, ((Buffer != null) ? Buffer.length : (int) (0)) + 13);
                TmpBuf = TmpBufRef[0];
                TmpBuf[0] =(byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff & 0xff);
                TmpBuf[1] = (byte) (FSSLVersion.Major & 0xff & 0xff);
                TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xff & 0xff);
                // The epoch is written as two bytes, most significant first.
                TmpBuf[3] =(byte) ((Epoch >>> 8) & 0xff & 0xff);
                TmpBuf[4] =(byte) (Epoch & 0xff & 0xff);
                // Only the low 48 bits of SeqNum are written, most significant byte first. For
                // example, SeqNum 0x0102 gives 0x01, 0x02 in bytes 9 and 10, with zeros in bytes 5
                // to 8.
                TmpBuf[5] =(byte) (((int) (SeqNum >>> 40)) & 0xff & 0xff);
                TmpBuf[6] =(byte) (((int) (SeqNum >>> 32)) & 0xff & 0xff);
                TmpBuf[7] =(byte) (((int) (SeqNum >>> 24)) & 0xff & 0xff);
                TmpBuf[8] =(byte) (((int) (SeqNum >>> 16)) & 0xff & 0xff);
                TmpBuf[9] =(byte) (((int) (SeqNum >>> 8)) & 0xff & 0xff);
                TmpBuf[10] =(byte) (((int) SeqNum) & 0xff & 0xff);
                TmpBuf[11] = (byte) (((((Buffer != null) ? Buffer.length : (int) (0))) >>> 8) & 0xff);
                TmpBuf[12] = (byte) (((((Buffer != null) ? Buffer.length : (int) (0))) & 0xff & 0xff));
                SBUtils.sbMove(Buffer, 0, TmpBuf, 13, ((Buffer != null) ? Buffer.length : (int) (0)));
                doSend(TmpBuf);
            }
            // The counter advances only after doSend returns, so a send that throws leaves it
            // unchanged. TLS puts no number on the wire, but its counter still advances once per
            // record.
            if (!FUseDTLS)
                FTLS1ClientSeqNum++;
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    FTLS1PrevClientSeqNum++;
                else
                    FTLS1ClientSeqNum++;
            }
        }
        finally
        {
            // This runs on every exit, including the early return after fragmenting, so the
            // scratch buffer is always released.
            TmpBufRef[0] = TmpBuf;
            SBUtils.releaseArray(TmpBufRef);
            TmpBuf = TmpBufRef[0];
        }
    }

    /**
     * Sends Buffer1 then Buffer2 as one record. The size limit applies to their combined length.
     */
    protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, int Epoch)
    {
        byte[] HeaderBuf = new byte[0];
        byte[][] HeaderBufRef = new byte[1][];
        int Len1;
        int Len2;
        int Index;
        long SeqNum;

        Len1 = 0;
        Len2 = 0;
        Index = 0;
        SeqNum = 0;
        try
        {
            // Null parts count as length 0 and contribute nothing to the record.
            Len1 = ((Buffer1 != null) ? Buffer1.length : (int) (0));
            Len2 = ((Buffer2 !=null) ? Buffer2.length : (int) (0));
            switch (FTLS1State.fpcOrdinal())
            {

                case 8:
                    break;
                case 12:
                    break;
                default:
                    if (((Len1 + Len2) > FMaxFragmentLength) && !FSecureHandshake)
                    {
                        tls1SendFragmented(ContentType, Buffer1, Buffer2,  SBUtils.emptyArray(), false, Epoch);
                        return;
                    }
                    break;
            }
            if (!FUseDTLS)
            {
                HeaderBufRef[0] = HeaderBuf;
                SBUtils.setLength(HeaderBufRef, 5);
                HeaderBuf = HeaderBufRef[0];
                HeaderBuf[0] = (byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff & 0xff);
                HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xff & 0xff);
                HeaderBuf[2] = (byte) (FSSLVersion.Minor & 0xff & 0xff);
                HeaderBuf[3] = (byte) (((Len1 + Len2) >>> 8) & 0xff);
                HeaderBuf[4] = (byte) (((Len1 + Len2) & 0xff & 0xff));
                Index = 5;
            }
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    SeqNum = FTLS1PrevClientSeqNum;
                else
                    SeqNum = FTLS1ClientSeqNum;
                HeaderBufRef[0] = HeaderBuf;
                SBUtils.setLength(HeaderBufRef, 13);
                HeaderBuf = HeaderBufRef[0];
                HeaderBuf[0] = (byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff & 0xff);
                HeaderBuf[1] =(byte) (FSSLVersion.Major & 0xff & 0xff);
                HeaderBuf[2] =(byte) (FSSLVersion.Minor & 0xff & 0xff);
                HeaderBuf[3] = (byte) ((Epoch >>> 8) & 0xff & 0xff);
                HeaderBuf[4] = (byte) (Epoch & 0xff & 0xff);
                HeaderBuf[5] =(byte) (((int) (SeqNum >>> 40)) & 0xff & 0xff);
                HeaderBuf[6] = (byte) (((int) (SeqNum >>> 32)) & 0xff & 0xff);
                HeaderBuf[7] = (byte) (((int) (SeqNum >>> 24)) & 0xff & 0xff);
                HeaderBuf[8] = (byte) (((int) (SeqNum >>> 16))  & 0xff & 0xff);
                HeaderBuf[9] = (byte) (((int) (SeqNum >>> 8))  & 0xff & 0xff);
                HeaderBuf[10] = (byte) (((int) SeqNum)  & 0xff & 0xff);
                HeaderBuf[11] = (byte) (((Len1 + Len2) >>> 8)  & 0xff);
                HeaderBuf[12] = (byte) (((Len1 + Len2) & 0xff & 0xff));
                Index = 13;
            }
            // Here the counter advances before the body is copied and sent, so a number is used up
            // even if doSend throws.
            if (!FUseDTLS)
                FTLS1ClientSeqNum++;
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    FTLS1PrevClientSeqNum++;
                else
                    FTLS1ClientSeqNum++;
            }
            HeaderBufRef[0] = HeaderBuf;
            // HeaderBuf.length is the header size at this point, so the record grows to header
            // plus both parts. For example, DTLS with parts of 10 and 20 bytes gives 43 bytes,
            // with Buffer2 starting at offset 23.
            SBUtils.setLength(HeaderBufRef, (Len1 + Len2) + ((HeaderBuf != null) ? HeaderBuf.length : (int) (0)));
            HeaderBuf = HeaderBufRef[0];
            SBUtils.sbMove(Buffer1, 0, HeaderBuf, Index, Len1);
            SBUtils.sbMove(Buffer2, 0, HeaderBuf, Index + Len1, Len2);
            doSend(HeaderBuf);
        }
        finally
        {
            HeaderBufRef[0] = HeaderBuf;
            SBUtils.releaseArray(HeaderBufRef);
            HeaderBuf = HeaderBufRef[0];
        }
    }

    /**
     * Three-part form. The record body is Buffer1, Buffer2 and Buffer3 in that order, and the size
     * limit applies to their sum.
     */
    protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, byte[] Buffer3, int Epoch)
    {
        byte[] HeaderBuf = new byte[0];
        byte[][] HeaderBufRef = new byte[1][];
        int Len1;
        int Len2;
        int Len3;
        int Index;
        long SeqNum;

        Len1 = 0;
        Len2 = 0;
        Len3 = 0;
        Index = 0;
        SeqNum = 0;
        try
        {
            Len1 = ((Buffer1 != null) ? Buffer1.length : (int) (0));
            Len2 = ((Buffer2 != null) ? Buffer2.length : (int) (0));
            Len3 = ((Buffer3 != null) ? Buffer3.length : (int) (0));
            switch (FTLS1State.fpcOrdinal())
            {
                case 8:
                    break;
                case 12:
                    break;
                default:
                    if ((Len3 + (Len1+ Len2)) > FMaxFragmentLength && !FSecureHandshake)
                    {
                        tls1SendFragmented(ContentType, Buffer1, Buffer2, Buffer3, false, Epoch);
                        return;
                    }
                    break;
            }
            if (!FUseDTLS)
            {
                HeaderBufRef[0] = HeaderBuf;
                SBUtils.setLength(HeaderBufRef, 5);
                HeaderBuf = HeaderBufRef[0];
                HeaderBuf[0] =(byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff & 0xff);
                HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xff & 0xff);
                HeaderBuf[2] =(byte) (FSSLVersion.Minor & 0xff & 0xff);
                HeaderBuf[3] = (byte) (((Len3 + (Len1+ Len2)) >>> 8) & 0xff);
                HeaderBuf[4] = (byte) (((Len3 + (Len1+ Len2)) & 0xff & 0xff));
                Index = 5;
            }
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    SeqNum = FTLS1PrevClientSeqNum;
                else
                    SeqNum = FTLS1ClientSeqNum;
                HeaderBufRef[0] = HeaderBuf;
                SBUtils.setLength(HeaderBufRef, 13);
                HeaderBuf = HeaderBufRef[0];
                HeaderBuf[0] = (byte) (SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff & 0xff);
                HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xff & 0xff);
                HeaderBuf[2] = (byte)(FSSLVersion.Minor & 0xff & 0xff);
                HeaderBuf[3] = (byte) (((Epoch >>> 8) & 0xff & 0xff));
                HeaderBuf[4] = (byte) (Epoch & 0xff & 0xff);
                HeaderBuf[5] = (byte) ((((int) (SeqNum >>> 40)) & 0xff & 0xff));
                HeaderBuf[6] = (byte) ((((int) (SeqNum >>> 32)) & 0xff & 0xff));
                HeaderBuf[7] = (byte) ((((int) (SeqNum >>> 24)) & 0xff & 0xff));
                HeaderBuf[8] = (byte) ((((int) (SeqNum >>> 16)) & 0xff & 0xff));
                HeaderBuf[9] = (byte) ((((int) (SeqNum >>> 8)) & 0xff & 0xff));
                HeaderBuf[10] = (byte) ((((int) SeqNum) & 0xff & 0xff));
                HeaderBuf[11] = (byte) ((((Len3 + (Len1+ Len2)) >>> 8) & 0xff));
                HeaderBuf[12] = (byte) ((((Len3 + (Len1+ Len2)) & 0xff & 0xff)));
                Index = 13;
            }
            // As in the two-part form, the counter advances before the copy and doSend.
            if (!FUseDTLS)
                FTLS1ClientSeqNum++;
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    FTLS1PrevClientSeqNum++;
                else
                    FTLS1ClientSeqNum++;
            }
            HeaderBufRef[0] = HeaderBuf;
            // For example, TLS with parts of 4, 8 and 16 bytes gives 33 bytes, with the parts at
            // offsets 5, 9 and 17.
            SBUtils.setLength(HeaderBufRef, (Index + Len1) + (Len2 + Len3));
            HeaderBuf = HeaderBufRef[0];
            SBUtils.sbMove(Buffer1, 0, HeaderBuf, Index, Len1);
            SBUtils.sbMove(Buffer2, 0, HeaderBuf, Index + Len1, Len2);
            SBUtils.sbMove(Buffer3, 0, HeaderBuf, Len2 + ((Index + Len1)), Len3);
            doSend(HeaderBuf);
        }
        finally
        {
            HeaderBufRef[0] = HeaderBuf;
            SBUtils.releaseArray(HeaderBufRef);
            HeaderBuf = HeaderBufRef[0];
        }
    }

    /**
     * Sends Len bytes of FOutBuffer starting at Offset as one record. Offset and Len must address
     * a slice within FOutBuffer.
     */
    protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, int Offset, int Len, int Epoch)
    {
        byte[] TmpBuf;
        byte[][] TmpBufRef = new byte[1][];
        long SeqNum;

        TmpBuf = new byte[0];
        SeqNum = 0;
        try
        {
            switch (FTLS1State.fpcOrdinal())
            {
                case 8:
                    break;
                case 12:
                    break;
                default:
                    if ((FMaxFragmentLength < Len) && !FSecureHandshake)
                    {
                        // tls1SendFragmented takes whole arrays, so the slice is first copied out
                        // of FOutBuffer.
                        TmpBufRef[0] = TmpBuf;
                        SBUtils.setLength(TmpBufRef, Len);
                        TmpBuf = TmpBufRef[0];
                        SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 0, Len);
                        tls1SendFragmented(ContentType, TmpBuf, SBUtils.emptyArray(), SBUtils.emptyArray(), false, 0);
                        return;
                    }
                    break;
            }
            if (!FUseDTLS)
            {
                TmpBufRef[0] = TmpBuf;
                SBUtils.setLength(TmpBufRef, Len + 5);
                TmpBuf = TmpBufRef[0];
                TmpBuf[0] = (byte)(SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff & 0xff);
                TmpBuf[1] = (byte) (FSSLVersion.Major & 0xff & 0xff);
                TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xff & 0xff);
                TmpBuf[3] = (byte) ((Len >>> 8) & 0xff);
                TmpBuf[4] = (byte) ((Len & 0xff & 0xff));
                // The counter advances before the copy and doSend. For TLS, only FTLS1ClientSeqNum
                // is used, whatever Epoch is.
                FTLS1ClientSeqNum = FTLS1ClientSeqNum + 1;
                SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 5, Len);
            }
            else
            {
                if (FTLS1ClientEpoch != Epoch)
                    SeqNum = FTLS1PrevClientSeqNum;
                else
                    SeqNum = FTLS1ClientSeqNum;
                TmpBufRef[0] = TmpBuf;
                SBUtils.setLength(TmpBufRef, Len + 13);
                TmpBuf = TmpBufRef[0];
                TmpBuf[0] =(byte)(SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xff & 0xff);
                TmpBuf[1] =(byte) (FSSLVersion.Major & 0xff & 0xff);
                TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xff & 0xff);
                TmpBuf[3] = (byte) ((Epoch >>> 8) & 0xff & 0xff);
                TmpBuf[4] = (byte) (Epoch & 0xff & 0xff);
                TmpBuf[5] =(byte) (((int) (SeqNum >>> 40)) & 0xff & 0xff);
                TmpBuf[6] = (byte) (((int) (SeqNum >>> 32)) & 0xff & 0xff);
                TmpBuf[7] = (byte) (((int) (SeqNum >>> 24)) & 0xff & 0xff);
                TmpBuf[8] = (byte) (((int) (SeqNum >>> 16)) & 0xff & 0xff);
                TmpBuf[9] = (byte) (((int) (SeqNum >>> 8)) & 0xff & 0xff);
                TmpBuf[10] = (byte) (((int) SeqNum) & 0xff & 0xff);
                TmpBuf[11] = (byte) ((Len >>> 8) & 0xff);
                TmpBuf[12] = (byte) ((Len & 0xff & 0xff));
                // The DTLS counter for the record's epoch also advances before the payload is
                // copied and sent.
                if (FTLS1ClientEpoch != Epoch)
                    FTLS1PrevClientSeqNum = FTLS1PrevClientSeqNum + 1;
                else
                    FTLS1ClientSeqNum = FTLS1ClientSeqNum + 1;
                SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 13, Len);
            }
            doSend(TmpBuf);
        }
        finally
        {
            TmpBufRef[0] = TmpBuf;
            SBUtils.releaseArray(TmpBufRef);
            TmpBuf = TmpBufRef[0];
        }
    }
}
