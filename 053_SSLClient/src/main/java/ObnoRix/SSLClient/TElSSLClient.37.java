package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElDTLSFlightItem;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {
  protected boolean FSecureHandshake;

  protected long   FTLS1ServerSeqNum    ;
  protected int   FTLS1ServerEpoch     ;
  protected int   FTLS1LastPacketEpoch ;
  protected TSSL3State  FTLS1State          ;
  protected TSSL3ContentType  FTLS1RecordType     ;
protected boolean FNegotiationFailed;
  
  protected boolean FRenegotiating;

  protected byte[] FDTLSCookie;

  protected boolean FDTLSHelloVerifyRequestReceived;

  /* Locals shared by dtlsAttemptProcessFlight with its helper routines */
  static final class DtlsFlightLocals {
      TElSSLClient self;
  }

  protected final void dtlsParseOnRecordLayer(byte[] P, int StartIndex, int Len, TSSL3ContentType ContentType)
  {
    int PacketEpoch;
    long      PacketSeqNum;
     int PacketLen, Ptr;
    boolean PrevEpoch;
    
    PacketEpoch = 0;
    PacketSeqNum = 0;
    PacketLen = 0;
    Ptr = 0;
    PrevEpoch = false;
    Ptr = StartIndex;
    // A DTLS record header is 13 bytes: type 1, version 2, epoch 2, sequence 6, length 2.
    while (Len >= 13)
    {
      // A version mismatch abandons the rest of the datagram, not just this record.
      if ((P[Ptr+1] & 0xff) != (FSSLVersion.Major & 0xff) || (P[Ptr+2] & 0xff) != (FSSLVersion.Minor & 0xff))
        break;

      int temp = P[Ptr] & 0xff;    
      
      if ((temp - 0x14) == 0)               /* DTLS change_cipher_spec packet */
        FTLS1RecordType = TSSL3ContentType.ctChangeCipherSpec;
      else if ((temp - 0x14 - 1) == 0)                        /* ct_alert */
        FTLS1RecordType = TSSL3ContentType.ctAlert;
      else if ((temp - 0x14 - 2) == 0)                        /* ct_handshake */
        FTLS1RecordType = TSSL3ContentType.ctHandshake;
      else if ((temp - 0x14 - 3) == 0)                        /* ct_application_data */
        FTLS1RecordType = TSSL3ContentType.ctApplicationData;
      else if ((temp - 0x14 - 4) == 0)                        /* ct_hearbeat */
        FTLS1RecordType = TSSL3ContentType.ctHeartbeat;
      ContentType = FTLS1RecordType;
      
      PacketEpoch = ((P[Ptr+3] & 0xff) << 8) | (P[Ptr+4] & 0xff);
      // The sequence number occupies header bytes 5 to 10; each byte is masked with 0xFF before
      // shifting so a negative byte value cannot set high bits.
      PacketSeqNum = (long)P[Ptr+6] & 0xFF |
                     ((long)P[Ptr+5] & 0xFF) << 40 |
                     ((long)P[Ptr+7] & 0xFF) << 24 & 0xFFFFFFFF |
                     ((long)P[Ptr+8] & 0xFF) << 16 & 0xFFFFFFFF |
                     ((long)P[Ptr+9] & 0xFF) << 8  & 0xFFFFFFFF |
                     ((long)P[Ptr+10] & 0xFF);
      
      PacketLen = ((P[Ptr+11] & 0xff) << 8) | (P[Ptr+12] & 0xff);
      /* Accept packets only from the current or the previous epoch */
      if (PacketEpoch == FTLS1ServerEpoch || PacketEpoch == FTLS1ServerEpoch - 1)
      {
        if (FTLS1ServerEpoch - 1 != PacketEpoch)
          PrevEpoch = false;
        else
          PrevEpoch = true;
        if (dtlsIsPacketReceived(PacketSeqNum, PrevEpoch))
        {
          /* this packet was already received. Discard it. */
        }
        else
        {
          FTLS1LastPacketEpoch = PacketEpoch;
                    
          // A previous-epoch record still updates FTLS1LastPacketEpoch, but only current-epoch
          // records whose declared length fits in the remaining bytes are parsed.
          if ((PacketLen + 13 <= Len) && FTLS1ServerEpoch == PacketEpoch) 
            tls1ParseOnRecordLayer(SBUtils.cloneArray(P, Ptr + 13, PacketLen), PacketLen, ContentType, PacketEpoch, PacketSeqNum);
        }
      }
      
      // Steps past the 13-byte header and the body. For example, a 25-byte body moves Ptr on by
      // 38. A length larger than what is left makes Len negative and ends the loop.
      Len -= 13 + PacketLen;
      Ptr += 13 + PacketLen;
    }
  }
  
  protected final void dtlsParseOnHandshakeLayer(byte[] Buffer, int StartIndex, int Len)
  {
    int Ptr = 0;
    int HT = 0, MsgLen = 0, MsgSeq = 0, FragOffset = 0, FragLen = 0;
    
    Ptr = StartIndex;
    
    // A DTLS handshake header is 12 bytes: type 1, length 3, message_seq 2, fragment_offset 3,
    // fragment_length 3.
    while (Len >= 12)
    {
      HT = Buffer[Ptr] & 0xff;
      // The 24-bit fields are big-endian. For example, bytes 00 01 2C give 300.
      MsgLen = (Buffer[Ptr+2] & 0xff) << 8 | (Buffer[Ptr+1] & 0xff) << 16 | (Buffer[Ptr+3] & 0xff);
      MsgSeq = (Buffer[Ptr+4] & 0xff) << 8 | (Buffer[Ptr+5] & 0xff);
      FragOffset = (Buffer[Ptr+7] & 0xff) << 8 | (Buffer[Ptr+6] & 0xff) << 16 | (Buffer[Ptr+8] & 0xff);
      FragLen = (Buffer[Ptr+10] & 0xff) << 8 | (Buffer[Ptr+9] & 0xff) << 16 | (Buffer[Ptr+11] & 0xff);
      
      // Only fragments newer than the last handled message and lying wholly inside the buffer are
      // queued. Other fragments are still stepped over.
      if ((FDTLSIncomingHandshakeMessageSeq < MsgSeq) && (FragLen + 12 <= Len))
      {
        FDTLSIncomingFlight.add(new TElDTLSFlightItem(HT, MsgLen, MsgSeq, FragOffset, FragLen, 
          Buffer, Ptr + 12));
      }
      
      Len -= 12 + FragLen;
      Ptr += 12 + FragLen;
    }
    dtlsAttemptProcessFlight();
  }
  
  protected final void dtlsParseOnChangeCipherSpecLayer(byte[] Buffer, int StartIndex, int Len)
  {
    // A change_cipher_spec starts the next server epoch. The packet window is saved before it is
    // reset.
    FTLS1ServerEpoch++;
    dtlsSavePacketWindow();
    dtlsResetPacketWindow();
    
    FDTLSIncomingFlight.add(new TElDTLSFlightItem(TSSL3ContentType.ctChangeCipherSpec));
    FTLS1State = TSSL3State.st3ServerChangeCipherSpecReceived;
    
    if (!FRenegotiating)
    {
      /* Switch server -> client keys */
      if (FSecureHandshake)
      tls1SetInputKeys();
      FTLS1ServerSeqNum = -1L;
    }
    else
    {
      tls1CalculateKeys();
      FTLS1ServerSeqNum = -1L;
    }
  }
  
  protected final void dtlsParseOnHeartbeatLayer(byte[] Buffer)
  {
    tls1ParseOnHeartbeatLayer(Buffer);
  }
  
  protected final void dtlsParseHelloVerifyRequest(byte[] Buffer, int StartIndex, int Len)
  {
    int CookieLen;
    boolean Error;
    
    CookieLen = 0;
    Error = false;
    FDTLSHelloVerifyRequestReceived = true;
    // The body is the server version (2 bytes), the cookie length (1 byte), then the cookie.
    // Exactly 3 bytes with length 0 yields an empty cookie.
    if (Len < 3)
      Error = true;
    else
    {
      if ((FSSLVersion.Major & 0xff) != (Buffer[StartIndex] & 0xff)
          || (FSSLVersion.Minor & 0xff) != (Buffer[StartIndex + 1] & 0xff))
        Error = true;
      else
      {
        CookieLen = Buffer[StartIndex + 2] & 0xff;
        if (Len - 3 < CookieLen)
          Error = true;
        else
        {
          byte[][] cookie = new byte[1][];
          system.fpc_initialize_array_dynarr(cookie, 0);
          cookie[0] = FDTLSCookie;
          SBUtils.setLength(cookie, CookieLen);
          FDTLSCookie = cookie[0];
          SBUtils.sbMove(Buffer, StartIndex + 3, FDTLSCookie, 0, CookieLen);
        }
      }
    }
    
    // On success a new flight carrying a fresh ClientHello is sent. Any malformed request is a
    // fatal unexpected_message and closes the connection.
    if (!Error)
    {
      dtlsInitFlight();
      tls1SendClientHello(true);
      dtlsFlushFlight();
    }
    else
    {
      FNegotiationFailed = true;
      doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true/* fatal */, false/* local alert */);
      doCloseConnection(TSBCloseReason.crError);
    }
  }
  
  protected final void dtlsAttemptProcessFlight()
  {
    // The holder carries this instance into the static helper routines.
    DtlsFlightLocals locals = new DtlsFlightLocals();
    byte[] PktBody = new byte[0]; 
    int StartSeq, EndSeq, J;
    int PktType;
    StartSeq = 0; EndSeq = 0; J = 0; PktType = 0;
    locals.self = this;
    try
    {
        byte[][] body = new byte[1][];
        system.fpc_initialize_array_dynarr(body, 0);
        body[0] = PktBody;
        SBUtils.setLength(body, 0);
        PktBody = body[0];
        // Checks run in a fixed priority order, and at most one branch acts per call. An
        // incomplete message leaves everything queued for a later call.
        if (dtlsHandshakePacketPresent(3))
        { // HelloVerifyRequest
          if (dtlsHandshakePacketCompleted(3))
          {
            // The ClientHello that drew the HelloVerifyRequest is dropped from the cache, so it is
            // never added to the handshake hash later.
            byte[][] hello = new byte[1][];
            system.fpc_initialize_array_dynarr(hello, 0);
            hello[0] = locals.self.FClientHelloCache;
            SBUtils.setLength(hello, 0);
            locals.self.FClientHelloCache = hello[0];
            PktBody = dtlsAssembleCanonicalPacket(3);
            tls1ParseOnHandshakeLayer(PktBody);
            dtlsCompleteFlight();
          }
        }
        else if (dtlsHandshakePacketPresent(0))
        { // HelloRequest
          if (dtlsHandshakePacketCompleted(0))
          {
            byte[][] hello = new byte[1][];
            system.fpc_initialize_array_dynarr(hello, 0);
            hello[0] = locals.self.FClientHelloCache;
            SBUtils.setLength(hello, 0);
            locals.self.FClientHelloCache = hello[0];
            PktBody = dtlsAssembleCanonicalPacket(0);
            tls1ParseOnHandshakeLayer(PktBody);
            dtlsCompleteFlight();
          }
        }
        else if (dtlsHandshakePacketPresent(2))
        { // server hello has been received
          // During renegotiation, a ServerHello whose session ID differs from the current one
          // turns off FRenegotiating, so the full-handshake path below runs. A matching ID keeps
          // the server random and waits for Finished.
          if (locals.self.FRenegotiating && dtlsHandshakePacketCompleted(2))
          {
            PktBody = dtlsAssembleCanonicalPacket(2);
            if (!serverHelloContainsOriginalSessionID(locals, PktBody, 0, PktBody != null ? PktBody.length : 0))        
              locals.self.FRenegotiating = false;
            else
              extractServerRandom(locals, PktBody, 0, PktBody != null ? PktBody.length : 0);
          }
            
          // A full handshake waits until ServerHelloDone is present and every message from
          // ServerHello up to it has arrived.
          if (!locals.self.FRenegotiating && dtlsHandshakePacketPresent(14))
          { // server hello done has been received
            StartSeq = dtlsGetHandshakePacketSeq(2);
            EndSeq = dtlsGetHandshakePacketSeq(14);
            if (dtlsHandshakePacketRangeCompleted(StartSeq, EndSeq, false))
            { // process the messages
              // The cached ClientHello is hashed only when option bit value 2 is clear.
              if ((short) (getOptions() & 2) == 0)
                locals.self.tls1AddToHash(locals.self.FClientHelloCache);

              dtlsInitFlight();
              try
              {
                try
                {
                  // J runs from StartSeq - 1 to EndSeq - 1 and handles sequence J + 1, so
                  // StartSeq..EndSeq is covered inclusively. For example, 1..4 parses four
                  // messages.
                  for (J = StartSeq - 1; J < EndSeq; J++)
                  {
                    PktType = dtlsGetHandshakePacketBySeq(J + 1);
                    PktBody = dtlsAssembleCanonicalPacket(PktType);
                    tls1ParseOnHandshakeLayer(PktBody);
                  }
                }
                finally
                {
                  // The flight is completed and then flushed even when parsing throws.
                  dtlsCompleteFlight();
                }
              }
              finally
              {
                dtlsFlushFlight();
              }
            }
          }
          else if (locals.self.FRenegotiating && dtlsHandshakePacketPresent(20))
          { // abbreviated handshake up to finished
            StartSeq = dtlsGetHandshakePacketSeq(2);
            EndSeq = dtlsGetHandshakePacketSeq(20);
            if (dtlsHandshakePacketRangeCompleted(StartSeq, EndSeq, true))
            { // process the messages
              if ((short) (getOptions() & 2) == 0)
                locals.self.tls1AddToHash(locals.self.FClientHelloCache);

              dtlsInitFlight();
              try
              {
                try
                {
                  for (J = StartSeq - 1; J < EndSeq; J++)
                  {
                    PktType = dtlsGetHandshakePacketBySeq(J + 1);
                    PktBody = dtlsAssembleCanonicalPacket(PktType);
                    tls1ParseOnHandshakeLayer(PktBody);
                  }
                }
                finally
                {
                  dtlsCompleteFlight();
                }
              }
              finally
              {
                dtlsFlushFlight();
              }
              // With the counter back at -1, the check in dtlsParseOnHandshakeLayer accepts any
              // message sequence from 0 upward.
              FDTLSIncomingHandshakeMessageSeq = -1;
            }
          }
        }
        else if (dtlsHandshakePacketPresent(20))
        { // finished alone
          StartSeq = dtlsGetHandshakePacketSeq(20);
          EndSeq = StartSeq;
          if (dtlsHandshakePacketRangeCompleted(StartSeq, EndSeq, true))
          {
            dtlsInitFlight();
            try
            {
              try
              {
                for (J = StartSeq - 1; J < EndSeq; J++)
                {
                  PktType = dtlsGetHandshakePacketBySeq(J + 1);
                  PktBody = dtlsAssembleCanonicalPacket(PktType);
                  tls1ParseOnHandshakeLayer(PktBody);
                }
              }
              finally
              {
                dtlsCompleteFlight();
              }
            }
            finally
            {
              dtlsFlushFlight();
            }
            FDTLSIncomingHandshakeMessageSeq = -1;
          }
        }
    }
    finally
    {
        byte[][] bodyHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(bodyHolder, 0);
        bodyHolder[0] = PktBody;
        SBUtils.releaseArray(bodyHolder);
        PktBody = bodyHolder[0];
    }
  }
  
  public static final boolean serverHelloContainsOriginalSessionID(DtlsFlightLocals locals, byte[] Buffer, final int StartIndex, final int Size)
  {
    byte[] SID = new byte[0]; 
    boolean result;
    int SIDSize = 0;
    result = false;
    try
    {      
      // The buffer starts with the 12-byte DTLS handshake header, so the ServerHello version sits
      // at 12, the random at 14 to 45, and the session ID length byte at 12 + 2 + 32 = 46.
      // Anything shorter than 47 bytes counts as no match.
      if (Size < 47)
        result = false;
      else
      {
        SIDSize = Buffer[StartIndex + 46] & 0xff;
        if (SIDSize + 46 > Size)
          result = false;
        else
        {
          SID = SBUtils.cloneArray(Buffer, StartIndex + 47, SIDSize);
          result = SBUtils.compareContent(locals.self.FTLS1SessionID, SID);
        }
      }
    }
    finally
    {
        byte[][] sidHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(sidHolder, 0);
        byte[][] sidHolder1 = sidHolder;
        sidHolder1[0] = SID;
        SBUtils.releaseArray(sidHolder1);
        SID = sidHolder1[0];  
    }
    return result;
  }
  
  
  public static final void extractServerRandom(DtlsFlightLocals locals, byte[] Buffer, final int StartIndex, final int Size)
  {
    // The 32-byte random spans offsets 14 to 45, so 46 bytes is the least that holds it. A shorter
    // buffer leaves FTLS1ServerRandom unchanged.
    if (Size >= 46)
      SBUtils.sbMove(Buffer, StartIndex + 14, locals.self.FTLS1ServerRandom, 0, 32);
  }
  
  
}
