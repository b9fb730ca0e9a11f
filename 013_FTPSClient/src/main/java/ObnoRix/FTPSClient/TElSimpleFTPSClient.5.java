/*
 * Runs an FTP client over SSL/TLS: it sends commands, reads and parses multi-line replies, and
 * runs commands that move data over a separate connection. Control bytes are appended to FInBuffer
 * by readFromCtl, and readReply scans that buffer for one complete reply and trims it off, so
 * bytes of a following reply stay buffered between calls. intSendCmd sends one CRLF-terminated
 * command and checks the replies against sets of accepted codes; in passive mode with a data
 * connection it connects and may secure the data channel before the reply is read.
 * handleCtlSocketReply stores a reply taken from the socket in FAsyncReply, which intSendCmd and
 * executeCommandWithDataTransfer use before reading the channel again.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.EElSocketError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SSLClient.EElSSLCmdClientError;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLClient.TSBClientKeyNeededEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject
{
       /**
        * Connection used for the data channel; doRenegotiationRequest compares a sender against it
        * to tell data-channel requests from control-channel ones.
        */
       protected TElSSLClient FDataClient;
       /**
        * Size of the scratch buffer that readFromCtl allocates for each receive, so it caps how
        * many bytes one call can append to FInBuffer.
        */
       protected int FFTPBufferSize;
       protected TSBExtensionsPreparedEvent FOnExtensionsPrepared;
       protected TSBClientKeyNeededEvent FOnKeyNeeded;
       protected TSBFTPSRenegotiationRequestEvent FOnRenegotiationRequest;
       /**
        * Text of the last reply that handleCtlSocketReply parsed.
        */
       protected String FLastGotString;
       /**
        * Emptied at the start of every executeCommandWithDataTransfer call.
        */
       protected byte[] FRecvBufferD;
       /**
        * Accepted reply codes for handleCtlSocketReply; a reply outside this set makes it request
        * an abort of the connect.
        */
       protected short[] FAsyncCodes;
       /**
        * Reply code captured outside the normal getReply path; 0 means none yet, and callers reset
        * it to 0 before the steps that may set it.
        */
       protected int FAsyncReply;
       /**
        * Control-channel bytes received but not yet consumed as a reply; readFromCtl appends to it
        * and readReply removes whole replies from its front.
        */
       protected byte[] FInBuffer;
       protected TSBFTPSInnerClientEvent FOnInnerClientCreated;
       protected TSBFTPSInnerClientEvent FOnInnerClientLoggedIn;
       protected TSBFTPSInnerClientEvent FOnInnerClientDestroyed;
       /**
        * When set, readReply skips one SSL/TLS record found in front of the first reply line and
        * then clears this flag, so at most one record is skipped.
        */
       protected boolean FIgnoreSSLCloseNotifyOnInput;
    protected final void doExtensionsPrepared(TObject Sender){
        if (((FOnExtensionsPrepared)).method.code != null)
            {
            ((FOnExtensionsPrepared)).invoke(this);
            }
    }
    protected final void doRenegotiationRequest(TObject Sender, TSBBoolean Allow){
        boolean DC = false;
        // DC tells the handler whether the request came from the data channel
        if (FDataClient != Sender)
            {
            DC = false;
            }
        else
            {
            DC = true;
            }
        if (((FOnRenegotiationRequest)).method.code != null)
            {
            ((FOnRenegotiationRequest)).invoke(this, DC, Allow);
            }
    }
    /**
     * Returns an empty array when no handler is assigned, otherwise whatever the handler returns
     * for the hint and identity.
     */
    protected final byte[] doKeyNeeded(TObject Sender, String Hint, TSBString Identity){
        byte[] result = new byte[0];
        result = SBUtils.emptyArray();
        if (((FOnKeyNeeded)).method.code != null)
            {
            result = ((FOnKeyNeeded)).invoke(this, Hint, Identity);
            }
        return result;
    }
    protected final void doInnerClientCreated(TElSimpleFTPSClient Client){
        if (((FOnInnerClientCreated)).method.code != null)
            {
            ((FOnInnerClientCreated)).invoke(this, Client);
            }
    }
    protected final void doInnerClientLoggedIn(TElSimpleFTPSClient Client){
        if (((FOnInnerClientLoggedIn)).method.code != null)
            {
            ((FOnInnerClientLoggedIn)).invoke(this, Client);
            }
    }
    protected final void doInnerClientDestroyed(TElSimpleFTPSClient Client){
        if (((FOnInnerClientDestroyed)).method.code != null)
            {
            ((FOnInnerClientDestroyed)).invoke(this, Client);
            }
    }
    /**
     * AbortConnect is cleared first, so only an unexpected reply code sets it. When FAsyncReply
     * already holds a code the call returns at once and does not read, which keeps the first
     * captured reply. If the buffered bytes do not yet form a complete reply, it also returns
     * without setting anything and waits for a later call.
     */
    protected final void handleCtlSocketReply(TObject Sender, TElSocket Socket, int State, TSBBoolean AbortConnect){
        String text = "";
        int replyCode = 0;
        TSBBoolean.assign(false).fpcDeepCopy(AbortConnect);
        if (FAsyncReply > 0)
            {
            return;
            }
        // AllowZero is true, so a receive that yields no bytes does not raise here.
        readFromCtl(true);
        {
          String[] arStack = new String[1]; 
          arStack[0] = text;
          boolean readReply = readReply(arStack);
          text = arStack[0];
          if (!readReply)
              {
              return;
              }
        }
        FLastGotString = text;
        {
          int LengthResult_1 = 0;
          if (text == null)
              {
              LengthResult_1 = 0;
              }
          else
              {
              LengthResult_1 = text.length();
              }
          // A reply needs at least three code digits and a separator, e.g. "220 " is the shortest
          // accepted text.
          if (LengthResult_1 < 4)
              {
              throw new EElFTPSError("Invalid server reply");
              }
        }
        // Takes the first three characters as the code, e.g. "227 Entering" gives 227; text that
        // is not numeric yields -1 and is rejected below.
        replyCode = SBStrUtils.strToIntDef(SBStrUtils.stringSubstring(text, 1, 3), -1);
        {
          String[] arStack = new String[1]; 
          arStack[0] = text;
          SBUtils.releaseString(arStack);
          text = arStack[0];
        }
        if (replyCode <= 0)
            {
            throw new EElFTPSError("Invalid server reply");
            }
        // abort the connect when the reply is not one of the expected codes
        TSBBoolean.assign((!checkReply((short) replyCode, FAsyncCodes))).fpcDeepCopy(AbortConnect);
        if (FAsyncReply <= 0)
            {
            FAsyncReply = replyCode;
            }
    }
    /**
     * Fills a scratch buffer of FFTPBufferSize bytes through receiveEnc and appends only the
     * Received bytes to FInBuffer. A non-zero error code raises with that code, and zero bytes
     * raise unless AllowZero is set. The scratch buffer is released in the finally block even when
     * an error is raised.
     */
    protected final void readFromCtl(boolean AllowZero){
        TSBInteger Received = new TSBInteger();
        byte[] Data = new byte[0];
        int Err = 0;
        int OldLen = 0;
        try
        {
          {
            TSBInteger.assign(0).fpcDeepCopy(Received);
            Data = (byte[])system.fpc_setlength_dynarr_generic(Data, new byte[FFTPBufferSize], false, true);
          }
          {
            byte[][] arStack = new byte[1][]; 
            arStack[0] = Data;
            Err = receiveEnc(true, arStack, AllowZero, Received);
            Data = arStack[0];
          }
          if (Err != 0)
              {
              throw new EElFTPSError("Control channel transfer error", Err);
              }
          {
            if (TSBInteger.equal(Received, 0) && !AllowZero)
                {
                throw new EElFTPSError("Control channel transfer error");
                }
          }
          OldLen = 0;
          if (FInBuffer != null)
              {
              OldLen = FInBuffer.length;
              }
          // Grows FInBuffer by the received count and copies the new bytes after the old ones,
          // e.g. 10 buffered plus 6 received gives 16 bytes with the new data at offset 10.
          FInBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInBuffer, new byte[TSBInteger.assign(TSBInteger.plus(OldLen, Received))], false, true);
          {
            SBUtils.sbMove(Data, 0, FInBuffer, OldLen, TSBInteger.assign(Received));
          }
        }
        finally
        {
          {
            byte[][] arStack = new byte[1][]; 
            arStack[0] = Data;
            SBUtils.releaseArray(arStack);
            Data = arStack[0];
          }
        }
    }
    /**
     * Record-header prefixes compared against the start of FInBuffer; only their first two bytes
     * take part in the comparison.
     */
    static byte[] readReply$$290$TLS1AlertPrefix = new byte[3];
    static byte[] readReply$$290$SSL3AlertPrefix = new byte[3];
    /**
     * Returns true and puts the decoded reply in ReplyString[0] only when a complete reply, up to
     * and including its final line, is in FInBuffer; otherwise it returns false and leaves the
     * partial data for a later readFromCtl. Lines are scanned from StartPos, and LineEnd is the
     * index just past each line's terminator. The first line fixes the reply code, and the reply
     * ends at the first later line whose fourth byte is a space.
     */
    protected final boolean readReply(String [] ReplyString){
        String CodeStr = "";
        byte[] ReplyBuf = new byte[0];
        byte[] Tmp = new byte[0];
        boolean result = false;
        boolean FirstLine = false;
        int StartPos = 0;
        int LineEnd = 0;
        int ReplyCode = 0;
        int CurCode = 0;
        int PrefixLen = 0;
        result = false;
        ReplyString[0] = SBStrUtils.EmptyString;
        {
          int LengthResult_1 = 0;
          if (FInBuffer == null)
              {
              LengthResult_1 = 0;
              }
          else
              {
              LengthResult_1 = FInBuffer.length;
              }
          if (LengthResult_1 < 4)
              {
              // Fewer than four bytes cannot hold even a code and separator, so nothing is parsed.
              return result;
              }
        }
        ReplyCode = -1;
        FirstLine = true;
        StartPos = 0;
        LineEnd = -1;
        // drop a line break left at the start of the buffer
        if (SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.CRLFByteArray), FInBuffer, StartPos) != 0)
            {
            // sbPos returns 0 when the terminator sits at the very start; that case strips one
            // byte for a bare LF and two for a CRLF.
            if (SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.LFByteArray), FInBuffer, StartPos) == 0)
                {
                {
                  Tmp = FInBuffer;
                  FInBuffer = SBStrUtils.sbCopy(FInBuffer, 1, (((FInBuffer == null) ? 0 : FInBuffer.length)-1));
                  {
                    byte[][] arStack = new byte[1][]; 
                    arStack[0] = Tmp;
                    SBUtils.releaseArray(arStack);
                    Tmp = arStack[0];
                  }
                }
                }
            }
        else
            {
            {
              Tmp = FInBuffer;
              FInBuffer = SBStrUtils.sbCopy(FInBuffer, 2, (((FInBuffer == null) ? 0 : FInBuffer.length)-2));
              {
                byte[][] arStack = new byte[1][]; 
                arStack[0] = Tmp;
                SBUtils.releaseArray(arStack);
                Tmp = arStack[0];
              }
            }
            }
        while (true)
        {
            // A CRLF ends the line two bytes past its position and a bare LF one byte past, so
            // LineEnd always points at the start of the next line.
            LineEnd = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.CRLFByteArray), FInBuffer, StartPos);
            if (LineEnd == -1)
                {
                LineEnd = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.LFByteArray), FInBuffer, StartPos);
                if (LineEnd != -1)
                    {
                    LineEnd++;
                    }
                }
            else
                {
                LineEnd+=2;
                }
            if (LineEnd == -1)
                {
                // No terminator after StartPos means the reply is incomplete, so the function
                // returns false with FInBuffer untouched.
                break;
                }
            {
              int LengthResult_2 = 0;
              if (FInBuffer == null)
                  {
                  LengthResult_2 = 0;
                  }
              else
                  {
                  LengthResult_2 = FInBuffer.length;
                  }
              // A buffer holding more than 8192 bytes without a finished reply is rejected rather
              // than grown further.
              if (LengthResult_2 > 8192)
                  {
                  throw new EElSSLCmdClientError("Invalid server reply");
                  }
            }
            // skip an SSL/TLS alert record (close notify) received in front of the reply
            if (FirstLine && FIgnoreSSLCloseNotifyOnInput)
                {
                {
                  int LengthResult_3 = 0;
                  if (FInBuffer == null)
                      {
                      LengthResult_3 = 0;
                      }
                  else
                      {
                      LengthResult_3 = FInBuffer.length;
                      }
                  // Only checked when at least 21 bytes are buffered, and only while the first
                  // line is being scanned.
                  if (LengthResult_3 >= 21)
                      {
                      if (SBUtils.compareMem(FInBuffer, 0, readReply$$290$TLS1AlertPrefix, 0, 2) || SBUtils.compareMem(FInBuffer, 0, readReply$$290$SSL3AlertPrefix, 0, 2))
                          {
                          // Record length is the big-endian value in bytes 3 and 4 plus the 5-byte
                          // header, e.g. bytes 0x00 and 0x02 give PrefixLen 7. The record is
                          // removed only when it is fully buffered, and LineEnd is shifted back by
                          // the same amount so it still points past the reply line.
                          PrefixLen = ((int)(FInBuffer[(4+1)-1] & 0xFF) + ((int)(FInBuffer[(3+1)-1] & 0xFF) << 8)) + 5;
                          if (((FInBuffer == null) ? 0 : FInBuffer.length) >= PrefixLen)
                              {
                                SBUtils.sbMove(FInBuffer, PrefixLen, FInBuffer, 0, (((FInBuffer == null) ? 0 : FInBuffer.length) - PrefixLen));
                                FInBuffer = (byte[])system.fpc_setlength_dynarr_generic(FInBuffer, new byte[(((FInBuffer == null) ? 0 : FInBuffer.length) - PrefixLen)], false, true);
                                LineEnd-=PrefixLen;
                                FIgnoreSSLCloseNotifyOnInput = false;
                              }
                          }
                      }
                }
                }
            if (LineEnd - StartPos >= 4)
                {
                // A first line always gives its code; a later line is read for a code only when
                // its fourth byte is a space, so continuation lines such as "211-..." or free text
                // give -1 and are skipped.
                if (FirstLine || (FInBuffer[(StartPos+3)+1-1] & 0xFF) == ((int)' '))
                    {
                    CodeStr = SBUtils.stringOfBytes(FInBuffer, StartPos, 3);
                    CurCode = SBStrUtils.strToIntDef(CodeStr, -1);
                    }
                else
                    {
                    CurCode = -1;
                    }
                if (CurCode > 0)
                    {
                    if (FirstLine)
                        {
                        ReplyCode = CurCode;
                        }
                    // a space after the code marks the last line of the reply
                    if ((FInBuffer[(StartPos+3)+1-1] & 0xFF) == ((int)' '))
                        {
                        // The closing line must repeat the first line's code, e.g. "211-Features"
                        // closed by "211 End" is accepted but closed by "200 End" is rejected.
                        if (!FirstLine && CurCode != ReplyCode)
                            {
                            throw new EElFTPSError("Invalid server reply");
                            }
                        // The returned text covers every line from the buffer start through the
                        // closing line, not only the last one.
                        ReplyBuf = SBStrUtils.copy(FInBuffer, 0, LineEnd);
                        try
                        {
                            {
                              ReplyString[0] = convertFromRemoteEncoding(ReplyBuf);
                            }
                            if (LineEnd > -1)
                                {
                                if (((FInBuffer == null) ? 0 : FInBuffer.length) <= LineEnd)
                                    {
                                    FInBuffer = new byte[0];
                                    }
                                else
                                    {
                                      // Bytes after the reply stay buffered, since they may
                                      // already belong to the next reply.
                                      FInBuffer = SBStrUtils.sbCopy(FInBuffer, LineEnd, (((FInBuffer == null) ? 0 : FInBuffer.length)-LineEnd));
                                    }
                                result = true;
                                doControlReceive(ReplyString[0], ReplyBuf);
                                }
                        }
                        finally
                        {
                          {
                            byte[][] arStack = new byte[1][]; 
                            arStack[0] = ReplyBuf;
                            SBUtils.releaseArray(arStack);
                            ReplyBuf = arStack[0];
                          }
                        }
                        return result;
                        }
                    }
                }
            FirstLine = false;
            StartPos = LineEnd;
        }
        return result;
    }
    /**
     * Sends Command while opening a data connection, reads every text line from the data channel,
     * then reads the final control reply and checks it against DataAcceptCodes. Lines go either to
     * ResponseData, when that list is not null, or to doTextDataLine when DataViaEvent is set. The
     * final code comes from FAsyncReply when one was captured during the transfer, otherwise from
     * getReply.
     */
    protected final void executeCommandWithDataTransfer(String Command, short [] CmdAcceptCodes, short [] DataAcceptCodes, boolean DataViaEvent, TElStringList ResponseData){
        String text = "";
        byte[] textBuf = new byte[0];
        int AReply = 0;
        try
        {
            prepareTransfer((short) 0);
            FRecvBufferD = new byte[0];
            FAsyncReply = 0;
            try
            {
                intSendCmd(Command, CmdAcceptCodes, true, false);
            }
            catch (Exception __exception)
            {
                {
                  if (!SBUtils.defaultExceptionHandler(__exception))
                      {
                      // In passive mode an acceptable reply may already have been captured in
                      // FAsyncReply before the failure; one more reply is read before the
                      // exception is passed on.
                      if (getPassiveMode() && FAsyncReply > 0 && checkReply((short) FAsyncReply, CmdAcceptCodes))
                          {
                          getReply(true);
                          }
                      throw __exception;
                      }
                  else
                      {
                      throw __exception;
                      }
                }
            }
            AReply = 0;
            FAsyncReply = 0;
            try
            {
              try
              {
                if (!getPassiveMode())
                    {
                    // In active mode the client waits for the server to open the data connection,
                    // so listening must happen after the command was accepted.
                    listenData();
                    }
                while (true)
                {
                    {
                      String[] arStack = new String[1]; 
                      arStack[0] = text;
                      byte[][] arStack_1 = new byte[1][]; 
                      arStack_1[0] = textBuf;
                      boolean getDataText = getDataText(arStack, arStack_1);
                      text = arStack[0];
                      textBuf = arStack_1[0];
                      if (!getDataText)
                          {
                          break;
                          }
                    }
                    if (!DataViaEvent)
                        {
                        if (ResponseData != null)
                            {
                            ResponseData.add(text);
                            }
                        }
                    else
                        {
                        doTextDataLine(text, textBuf);
                        }
                }
                closeDataConnection();
              }
              finally
              {
                if (FAsyncReply != 0)
                    {
                    AReply = FAsyncReply;
                    }
                else
                    {
                    // Runs even when the transfer raised, so the final control reply is always
                    // read from the channel unless it was already captured.
                    AReply = getReply(true);
                    }
              }
            }
            catch (EElSocketError __exception)
            {
              throw __exception;
            }
            catch (Exception __exception)
            {
              {
                // Other exceptions are passed on only when defaultExceptionHandler returns true;
                // otherwise execution continues to the reply check below.
                if (SBUtils.defaultExceptionHandler(__exception))
                    {
                    throw __exception;
                    }
              }
            }
            if (!checkReply((short) AReply, DataAcceptCodes))
                {
                throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", AReply);
                }
        }
        finally
        {
          {
            byte[][] arStack = new byte[1][]; 
            arStack[0] = textBuf;
            SBUtils.releaseArray(arStack);
            textBuf = arStack[0];
          }
        }
    }
    /**
     * Creates the last component of Path from inside its parent directory, then changes back to
     * the directory that was current before. The restore in the finally block runs even when cwd
     * or makeDir fail, and an error from that restore is passed on only when
     * defaultExceptionHandler returns true.
     */
    protected final void makeDirectory(String Path){
        String CurDir = "";
        CurDir = getCurrentDir();
        try
        {
            cwd(SBStrUtils.sbExtractFilePath(Path));
            makeDir(SBStrUtils.sbExtractFileName(Path));
        }
        finally
        {
          try
          {
            cwd(CurDir);
          }
          catch (Exception __exception)
          {
            {
              if (SBUtils.defaultExceptionHandler(__exception))
                  {
                  throw __exception;
                  }
            }
          }
          {
            String[] arStack = new String[1]; 
            arStack[0] = CurDir;
            SBUtils.releaseString(arStack);
            CurDir = arStack[0];
          }
        }
    }
    /**
     * Raises at once if there is no active connection. The command is encoded, reported through
     * doControlSend without its line terminator, then sent with CRLF appended. When
     * IntermediateAcceptCodes is non-empty and its first entry differs from AnyAccCodes[0], one
     * intermediate reply is read and checked before the final reply. Any failure while replies are
     * handled closes the data connection if one was being set up, then the exception is raised
     * again. Returns the final reply code.
     */
    protected final short intSendCmd(String Command, short [] AcceptCodes, short [] IntermediateAcceptCodes, boolean EstablishDataConnection, boolean Outbound)
    {
      $SBSimpleFTPS$$_fpc_nestedvars$294 nestedVars = new $SBSimpleFTPS$$_fpc_nestedvars$294();

      byte[] BufToSend = new byte[0];
      byte[] Tmp = new byte[0];
      short result = 0;
      nestedVars.EstablishDataConnection = EstablishDataConnection;
      nestedVars.$self = this;

        if (!nestedVars.$self.getActive())
            {
            throw new EElFTPSError("FTPS Connection not present");
            }
        try
        {
            BufToSend = nestedVars.$self.convertToRemoteEncoding(Command);
            nestedVars.$self.doControlSend(Command, BufToSend);
            Tmp = BufToSend;
            BufToSend = SBUtils.sbConcatArrays(BufToSend, TByteArrayConst.assign(SBConstants.CRLFByteArray));
            {
              byte[][] arStack = new byte[1][]; 
              arStack[0] = Tmp;
              SBUtils.releaseArray(arStack);
              Tmp = arStack[0];
            }
            nestedVars.$self.sendEnc(true, BufToSend);
            {
              try
              {
                // The reply can be read straight away unless this is a passive-mode command that
                // needs a data connection.
                if (!nestedVars.$self.getPassiveMode() || !nestedVars.EstablishDataConnection)
                    {
                    if (((IntermediateAcceptCodes == null) ? 0 : IntermediateAcceptCodes.length) > 0)
                        {
                        if (SBSimpleFTPS.AnyAccCodes[0] != IntermediateAcceptCodes[0])
                            {
                            result = nestedVars.$self.getReply(true);
                            if (!nestedVars.$self.checkReply(result, IntermediateAcceptCodes))
                                {
                                throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", result);
                                }
                            }
                        }
                    result = nestedVars.$self.getReply(true);
                    if (!nestedVars.$self.checkReply(result, AcceptCodes))
                        {
                        throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", result);
                        }
                    }
                else
                    {
                    // passive mode: open the data connection before reading the reply
                    result = -1;
                    try
                    {
                        // connectDataViaProxy returns either a reply it already obtained or -1; -1
                        // means the reply still has to be read.
                        result = (short) nestedVars.$self.connectDataViaProxy(nestedVars.$self.FPasvHost, nestedVars.$self.FPasvPort, AcceptCodes, Outbound);
                        if (result != -1)
                            {
                            if (!nestedVars.$self.checkReply(result, AcceptCodes))
                                {
                                throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", result);
                                }
                            }
                        // Cleared so that only a reply arriving during the data-channel SSL setup
                        // is picked up in the finally block below.
                        nestedVars.$self.FAsyncReply = 0;
                        try
                        {
                            $intSendCmd$1263$doSSL(nestedVars);
                        }
                        finally
                        {
                            if (result == -1)
                                {
                                if (nestedVars.$self.FAsyncReply > 0)
                                    {
                                    result = (short) nestedVars.$self.FAsyncReply;
                                    }
                                }
                        }
                    }
                    finally
                    {
                      // These checks run in a finally block, so the reply is read and checked even
                      // if the connect or the SSL setup failed.
                      if (result == -1)
                          {
                          result = nestedVars.$self.getReply(true);
                          }
                      if (((IntermediateAcceptCodes == null) ? 0 : IntermediateAcceptCodes.length) > 0)
                          {
                          if (SBSimpleFTPS.AnyAccCodes[0] != IntermediateAcceptCodes[0])
                              {
                              if (!nestedVars.$self.checkReply(result, IntermediateAcceptCodes))
                                  {
                                  throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", result);
                                  }
                              result = nestedVars.$self.getReply(true);
                              }
                          }
                      if (!nestedVars.$self.checkReply(result, AcceptCodes))
                          {
                          throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", result);
                          }
                    }
                    }
              }
              catch (Exception __exception)
              {
                  {
                    if (!SBUtils.defaultExceptionHandler(__exception))
                        {
                        if (nestedVars.EstablishDataConnection)
                            {
                            nestedVars.$self.closeDataConnection();
                            }
                        throw __exception;
                        }
                    else
                        {
                        throw __exception;
                        }
                  }
              }
            }
        }
        finally
        {
          {
            byte[][] arStack = new byte[1][]; 
            arStack[0] = BufToSend;
            SBUtils.releaseArray(arStack);
            BufToSend = arStack[0];
          }
        }
        return result;
    }
    /**
     * Secures the data channel through tuneSecureData only when all three hold: passive mode, a
     * data connection being set up, and FEncryptDataChannel enabled.
     */
    public static final void $intSendCmd$1263$doSSL($SBSimpleFTPS$$_fpc_nestedvars$294 parentFrame)
    {
        if (parentFrame.$self.getPassiveMode() && parentFrame.EstablishDataConnection && parentFrame.$self.FEncryptDataChannel)
        {
                parentFrame.$self.tuneSecureData();
        }
    }
    /**
     * Passes an empty set of intermediate codes, so only the final reply is read and checked
     * against AcceptCodes.
     */
    protected final short intSendCmd(String Command, short [] AcceptCodes, boolean EstablishDataConnection, boolean Outbound){
        short[] emptyCodes = new short[0];
        short result = intSendCmd(Command, AcceptCodes, emptyCodes, EstablishDataConnection, Outbound);
        return result;
    }

}
