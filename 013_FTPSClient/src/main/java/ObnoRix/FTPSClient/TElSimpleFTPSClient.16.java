/*
 * Implements FTP-over-TLS client operations: each builds a command string, sends it on the control
 * channel and checks the numeric reply against a set of accepted codes. The main path is receive.
 * The stream overload puts its target in FRecvStream for the length of the call. The range
 * overload then either hands the download to a TElFTPSTransferManager when several concurrent
 * connections are allowed, or runs a single-connection loop that sends REST and RETR, reads the
 * data connection in text or binary mode, reports progress and sends NOOP keep-alives. Fields such
 * as FRecvStream, FTransferManager, FLastGotString and FSSLClosedGracefullyD carry state between
 * these steps, so overlapping receive calls on one instance would share them.
 */
package ObnoRix.FTPSClient;
import ObnoRix.Base.EElOperationCancelledError;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSLClient.TElSSLClient;
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject
{
  protected TElSSLClient FClient;
  
  /**
   * Upper bound on the bytes requested per binary read in receive.
   */
  protected int FFTPBufferSize;
  
  /**
   * Last reply text from the server; receive parses the SIZE result out of it.
   */
  protected String FLastGotString;
  
  /**
   * Both this and FExtSIZESupported must be true before receive asks the server for the file size.
   */
  protected boolean FUseSIZECmd;
  
  /**
   * Destination for downloaded bytes, set only while the stream overload of receive runs; when
   * null, data reaches only doTextDataLine and doBinaryData.
   */
  protected TElStream FRecvStream;
  
  protected byte [] FRecvBufferD; 
  
  /**
   * Read in receive's cleanup to choose the error raised when the final control reply never
   * arrives.
   */
  protected TSBBoolean FSSLClosedGracefullyD;
  
  protected boolean FExtSIZESupported;
  
  /**
   * Bytes written to FRecvStream after each complete text line received in text mode.
   */
  protected byte [] FLocalNewLineConvention;
  
  /**
   * Tick interval between NOOP commands during a transfer; zero or less disables them.
   */
  protected int FTransferKeepAliveInterval;
  
  protected int FConcurrentConnections;
  
  protected boolean FForceSingleConnection;
  
  /**
   * Non-null only while a multi-connection download runs.
   */
  protected TElFTPSTransferManager FTransferManager;
  
  /**
   * The bit with value 8 switches receive into streaming mode.
   */
  protected int FOptions;

  // Sends a protection command on the control channel; returns false if the server rejects it.
  public static final boolean $login$1620$sendProtectionCmd(
    $SBSimpleFTPS$$_fpc_nestedvars$414 frame, String Cmd, short [] AccCodes)
  { 
    
    boolean result = false;
    {
      // Works on a local copy of AccCodes, so the caller's array is not shared with sendCmd.
      short [] localAccCodes;
      localAccCodes = new short [AccCodes != null ? AccCodes.length :   0];
      system.fpc_copy_shallow_array(AccCodes, localAccCodes, 
        -1,  -1);
      AccCodes = localAccCodes;
    }
    result = true;
    try
    { 
      // frame.$self is the client instance of the enclosing login call.
      frame.$self.sendCmd(Cmd, AccCodes);
    }
    catch (EElFTPSUnacceptedReplyError E)
    { 
      // A rejected protection command returns false instead of throwing, so the caller can react;
      // other library errors are rewrapped with their error code kept.
      result = false;
    }
    catch (EObnoRixError E)
    { 
      throw new EElFTPSError(
        "Error occured while enabling SSL/TLS on command channel", 
        E.getErrorCode());
    }
    catch (Exception E)
    { 
      // When defaultExceptionHandler returns false the exception is replaced by a generic
      // EElFTPSError; otherwise the original is rethrown.
      if ( !SBUtils.defaultExceptionHandler(E))
      { 
        throw new EElFTPSError("Error occured while enabling SSL/TLS on command channel");
      }
      else
        throw  E;
    }
    return result;
  }

  /**
    Creates the specified directory on the remote server.
    The Path parameter is the directory name, that can only contain the new directory name, if is to be
            created in the current directory, or the full path (absolute or relative).
  */
  public final void makeDir(String Path)
  { 
    
    String cmdText = "";
    String[] cmdHolder = new String[1];
    system.fpc_initialize_array_unicodestring(cmdHolder, 0);
    String[] cmdOut = cmdHolder;
    cmdOut[0] = cmdText;
    // The path goes through quoteParams before being appended; sendCmd checks the reply against
    // MKDAccCodes.
    system.fpc_unicodestr_concat(cmdOut, "MKD ", quoteParams(Path));
    sendCmd(cmdOut[0], SBSimpleFTPS.MKDAccCodes);
  }

  /**
    Specifies the filesystem structure that a server should use mounting the file
            specified by the Path parameter.
  */
  public final void mountStruct(String Path)
  { 
    
    String cmdText = "";
    String[] cmdHolder = new String[1];
    system.fpc_initialize_array_unicodestring(cmdHolder, 0);
    String[] cmdOut = cmdHolder;
    cmdOut[0] = cmdText;
    // Same command pattern as makeDir, with SMNT and SMNTAccCodes.
    system.fpc_unicodestr_concat(cmdOut, "SMNT ", quoteParams(Path));
    sendCmd(cmdOut[0], SBSimpleFTPS.SMNTAccCodes);
  }

  /**
    Receives the specified file from the remote server.
    The operation is performed completely, or until it is cancelled by the user from one of the events.
    The Filename parameter is the filename of the source file to read from.
  */
  public final void receive(String Filename)
  { 
    
    // StartPos and EndPos of 0 mean the whole file: no REST is sent and no range length is set.
    receive(Filename, 0,  0);
  }

  public final void receive(String Filename, TElStream Stream)
  { 
    
    receive(Filename, Stream,  0,  0);
  }

  public final void receive(
    String Filename, long StartPos, long EndPos)
  { 
    
    
    TSBBoolean Cancel = new TSBBoolean();
    String text = "";
    byte [] textBuf = new byte [0];
    byte [] binBuf = new byte [0];
    String Dir = "";
    
    long Total = 0, ToSend = 0, remaining = 0, chunk = 0;
    int AReply = 0;
    long rcv = 0;
    int res = 0;
    boolean BoolRes = false, StreamingMode = false, SSLClosedGracefully = false;
    int ANow = 0, LastKeepAlive = 0, NoopCode = 0;
    try
    { 
      // Streaming mode changes how text lines are handed to doTextDataLine and when the text loop
      // ends.
      StreamingMode = (FOptions & 8) == 8;

      FRecvBufferD = new byte [0];

      if (FConcurrentConnections > 1
        && !FForceSingleConnection)
      { 

        // The current directory is passed to the transfer manager along with the file name.
        Dir = getCurrentDir();

        FTransferManager = 
          new TElFTPSTransferManager(this, Filename, Dir,
            FRecvStream, StartPos, EndPos);
        try
        { 

          FTransferManager.execute();
        }
        finally
        { 

          // freeAndNil runs through a one-element array so the field is reset even if execute
          // throws.
          Object [] freeRef = new Object [1];
          freeRef[0] = FTransferManager;
          SBUtils.freeAndNil(freeRef);
          FTransferManager = (TElFTPSTransferManager) freeRef[0];
        }
      }
      else
      { 

        binBuf = new byte [0];

        prepareTransfer(getTransferType());

        Total = 0;
        // remaining becomes the byte count to read. For StartPos 100 and EndPos 500 it is 400.
        // With EndPos 0 and SIZE reporting 1000 it is 900. With an unknown size it is -1, which
        // marks an unknown length.
        if (StartPos <= 0)
          remaining = 0;
        else
          remaining = StartPos;
        if ((EndPos >= 1) && (EndPos >= remaining))
          remaining = EndPos - remaining;
        else
          { 
          if (FExtSIZESupported && FUseSIZECmd)
            { 
            String cmdText2 = "";
            String[] cmdHolder = new String[1];
            system.fpc_initialize_array_unicodestring(cmdHolder, 0);
            String[] cmdOut = cmdHolder;
            cmdOut[0] = cmdText2;
            system.fpc_unicodestr_concat(cmdOut, "SIZE ", quoteParams(
              Filename));
            res = sendCmd(cmdOut[0], SBSimpleFTPS.SizeAccCodes);
            // 213 is the standard success reply to SIZE.
            if (res == 213)
              { 
              // Skips the first four characters and drops the last two. For a 10-character reply
              // such as "213 1000" plus a line break, 4 characters are taken from position 5,
              // giving "1000".
              text = SBStrUtils.stringSubstring(FLastGotString, 4 +
                 1,  (FLastGotString == null ? 0 : FLastGotString.length()) - 4 - 2);
              // Unparsable text yields 0, which is then treated as an unknown size.
              Total = SBStrUtils.strToInt64Def(text, 0);
              }
            }
          if (Total != 0)
            remaining = Total - remaining;
          else
            remaining = - 1;
          }
        // REST is sent only for a positive start offset, and before RETR so the server resumes
        // from that position.
        if (StartPos > 0)
          { 
          String restText = "";
          String[] restHolder = new String[1];
          system.fpc_initialize_array_unicodestring(restHolder, 0);
          String[] restOut = restHolder;
          restOut[0] = restText;
          system.fpc_unicodestr_concat(restOut, "REST ", SBStrUtils.intToStr(StartPos));
          sendCmd(restOut[0], SBSimpleFTPS.RestAccCodes);
          }
        rcv = 0;

        // ToSend keeps the initial length for progress reports; -1 stays -1.
        ToSend = remaining;
        String retrText = "";
        String[] retrHolder = new String[1];
        system.fpc_initialize_array_unicodestring(retrHolder, 0);
        String[] retrOut = retrHolder;
        retrOut[0] = retrText;
        system.fpc_unicodestr_concat(retrOut, "RETR ", quoteParams(Filename));
        // The RETR completion reply is not awaited here; the loop or the finally block collects it
        // with getReply.
        intSendCmd(retrOut[0], SBSimpleFTPS.RetrAccCodes, true, 
          false);

        // In active mode the client listens for the server's data connection only after RETR.
        if ( !getPassiveMode())
          listenData();

        AReply = 0;
        LastKeepAlive = (int)SBUtils.getTickCount();

        try
        { 
          while (true)
            {
            short transferType = getTransferType();
            // Transfer type 0 takes the text branch; every other value reads binary chunks.
            if ((transferType >= 0) && (transferType == 0))
              { 

                String[] textRef = new String[1];
                system.fpc_initialize_array_unicodestring(textRef, 0);
                String[] textOut = textRef;
                textOut[0] = text;
                byte[][] dataRef = new byte[1][];
                system.fpc_initialize_array_dynarr(dataRef, 0);
                byte[][] dataOut = dataRef;
                dataOut[0] = textBuf;
                // Text and bytes come back through one-element arrays. A true result means a full
                // line, so a newline is appended; false ends the loop outside streaming mode.
                boolean dataText = getDataText(textOut, dataOut);
                text = textOut[0];
                textBuf = dataOut[0];
                BoolRes = dataText;

                if (FRecvStream != null)
                { 
                  if ((text == null ? 0 : text.length()) > 0)
                    FRecvStream.write(textBuf, 0, textBuf != null ?   textBuf.length : 0);
                  if (BoolRes == true)
                    FRecvStream.write(FLocalNewLineConvention, 0, FLocalNewLineConvention != null ?   FLocalNewLineConvention.length : 0);
                }

                // doTextDataLine is skipped in streaming mode and for a false result that carries
                // no bytes.
                if (StreamingMode
                  || ( !BoolRes
                    && ( (textBuf != null ?   textBuf.length : 0) <= 0)))
                  { 
                  }
                else
                  { 
                  doTextDataLine(text, textBuf);
                  }

                // Cancel is cleared before every doProgress call, so a handler must set it again
                // to stop.
                TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                if (remaining != - 1)
                  doProgress(ToSend, (ToSend - remaining), Cancel);
                else
                  { 
                  // remaining is -1 only when Total is 0, so progress here is the running byte
                  // count rcv.
                  rcv = rcv + (textBuf != null ?   textBuf.length : 0);
                  doProgress(Total, rcv, Cancel);
                  }
                if (TSBBoolean.assign(Cancel))
                  throw new EElOperationCancelledError(
                    "Synchronous operation has been cancelled");
                if ( !BoolRes)
                  { 
                  // In streaming mode only a false result with empty text ends the loop; outside
                  // it, any false result ends it after a final progress report of ToSend of
                  // ToSend.
                  if (StreamingMode
                    && ( (text == null ? 0 : text.length()) == 0))
                    { 
                    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                    doProgress(ToSend, ToSend, Cancel);
                    break;
                    }
                  else
                    {
                    if ( !StreamingMode)
                      { 
                      TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                      doProgress(ToSend, ToSend, Cancel);
                      break;
                      }
                    }
                  }

              }
            else
              { 
              // Requests at most the bytes left. For buffer size 8192 and remaining 3000 the chunk
              // is 3000; for remaining -1 it is 8192.
              if ((remaining >= 0) && (remaining <= FFTPBufferSize))
                chunk = remaining;
              else
                chunk = FFTPBufferSize;

              byte[][] binRef = new byte[1][];
              system.fpc_initialize_array_dynarr(binRef, 0);
              byte[][] binOut = binRef;
              binOut[0] = binBuf;
              boolean dataBinary = getDataBinary((int)chunk,
                binOut);
              binBuf = binOut[0];
              // A false result from getDataBinary ends the loop after reporting completion.
              if ( !dataBinary)
                { 
                TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                doProgress(ToSend, ToSend, Cancel);
                break;
                }
              if (FRecvStream != null)
                FRecvStream.write(binBuf, 0, binBuf != null ?   binBuf.length : 0);
              
              doBinaryData(binBuf);
              
              TSBBoolean.assign(false).fpcDeepCopy(Cancel);
              if (remaining != - 1)
                doProgress(ToSend, (ToSend - remaining), Cancel);
              else
                { 
                rcv = rcv + (binBuf != null ?   binBuf.length : 0);
                doProgress(Total, rcv, Cancel);
                }
              if (TSBBoolean.assign(Cancel))
                throw new EElOperationCancelledError(
                  "Synchronous operation has been cancelled");
              // Only a positive count is decreased, so the -1 marker is kept for unknown lengths.
              if (remaining > 0)
                remaining = remaining - (binBuf != null ?   binBuf.length : 0);
              }

            // The control channel is polled each pass until a reply arrives; that reply is kept
            // and checked against TransAccCodes.
            if (AReply == 0)
              AReply = getReply(false);
            if ( (AReply != 0) && ( !checkReply((short)
              AReply, SBSimpleFTPS.TransAccCodes)))
              { 
              throw new EElFTPSUnacceptedReplyError(
                "Unaccepted server reply", AReply);
              }

            // Keeps the control channel alive with NOOP during long transfers
            if ((FTransferKeepAliveInterval > 0) && (AReply == 0) 
               && (remaining != 0))
              { 
              ANow = (int)SBUtils.getTickCount();
              // XOR with the sign bit on both sides makes the signed comparison behave as an
              // unsigned 32-bit one, so large tick differences still compare correctly.
              if ((FTransferKeepAliveInterval ^ 0x80000000) <  (SBUtils.tickDiff(LastKeepAlive, 
                ANow) ^ 0x80000000))
                { 

                short[] intermediate = new short [0];
                short[] intermediateCopy = intermediate;
                // A reply other than 200 is taken as the transfer reply, and a further reply is
                // then read and checked against OKAccCodes.
                NoopCode = intSendCmd("NOOP", 
                  SBSimpleFTPS.AnyAccCodes, intermediate, false, false);
                if (NoopCode != 200)
                  { 
                  AReply = NoopCode;

                  NoopCode = getReply( true);
                  checkReply((short)
                    NoopCode, SBSimpleFTPS.OKAccCodes);
                  }
                // The timer restarts only after a NOOP was actually sent.
                LastKeepAlive = ANow;
                }
              }
            }
        }
        finally
        { 

          finalizeZLib();

          // The graceful-close flag is read before closeDataConnection runs.
          SSLClosedGracefully = TSBBoolean.assign(FSSLClosedGracefullyD);

          try
          { 

            closeDataConnection();
          }
          catch (Exception E)
          { 
            // Errors from closing the data connection are dropped unless defaultExceptionHandler
            // returns true.
            if (SBUtils.defaultExceptionHandler(E))
              throw  E;
          }
          // Waits for the transfer reply if the loop did not get it.
          if (AReply == 0)
            try
            { 

              AReply = getReply(true);
            }
            catch (EElFTPSError E)
              { 
              // A zero error code after a graceful TLS close is reported with the message that the
              // transfer succeeded, under error code 114689.
              if ( ((EObnoRixError) E).getErrorCode() == 0
                &&  SSLClosedGracefully)
                { 

                throw new EElFTPSError("Server stopped responding on control channel (transfer succeeded)", 
                  114689);
                }
              else
                throw E;
              }
            catch (Exception E)
              { 
              throw E;
              }
        }

        // The final reply is checked here when the length was unknown or bytes are still
        // outstanding.
        if ((ToSend == - 1) || (remaining > 0))
          { 

          if ( !checkReply((short)AReply, SBSimpleFTPS.TransAccCodes))
            { 
            throw new EElFTPSUnacceptedReplyError(
              "Unaccepted server reply", AReply);
            }
          }
      }
    }
    finally
    { 
      // Buffers and text are released on every path, including cancellation and errors.
      byte[][] releasingRef = new byte[1][];
      system.fpc_initialize_array_dynarr(releasingRef, 0);
      byte[][] releasingOut = releasingRef;
      releasingOut[0] = textBuf;
      SBUtils.releaseArray(releasingOut);
      textBuf = releasingOut[0];
      byte[][] binRef2 = new byte[1][];
      system.fpc_initialize_array_dynarr(binRef2, 0);
      byte[][] binOut2 = binRef2;
      binOut2[0] = binBuf;
      SBUtils.releaseArray(binOut2);
      binBuf = binOut2[0];
      String[] textHolder = new String[1];
      system.fpc_initialize_array_unicodestring(textHolder, 0);
      String[] textHolderOut = textHolder;
      textHolderOut[0] = text;
      SBUtils.releaseString(textHolderOut);
      text = textHolderOut[0];
    }
  }

  /**
    Receives the specified file from the remote server.
    The operation is performed completely, or until it is cancelled by the user from one of the events.
    The Filename parameter is the filename of the source file to read from.
  */
  public final void receive(
    String Filename, TElStream Stream, long StartPos, long EndPos)
  { 
    
    // The stream is cleared in finally, so a later receive without a stream does not write into
    // it.
    FRecvStream = Stream;
    try
    { 

      receive(Filename, StartPos, EndPos);
    }
    finally
    { 
      FRecvStream = null;
    }
  }

  /**
    Reinitializes the connection.
    Starts a new FTP session, after terminating the current one.
  */
  public final void reinitialize()
  { 
    
    int AReply = 0;
    // A 120 reply means the server asks the client to wait; the follow-up reply must then be 220.
    if (sendCmd("REIN", SBSimpleFTPS.ReinAccCodes) == 
      120)
      { 

      AReply = getReply( true);
      if (AReply != 220)
        { 
        throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", 
          AReply);
        }
      }
  }

  /**
    Removes the specified directory from the remote server.
    The Path parameter is the directory name, that can only contain the new directory name, if it is to be removed in the current directory, or the full path (absolute or relative).
  */
  public final void removeDir(String Path)
  { 
    
    String cmdText = "";
    String[] cmdHolder = new String[1];
    system.fpc_initialize_array_unicodestring(cmdHolder, 0);
    String[] cmdOut = cmdHolder;
    cmdOut[0] = cmdText;
    system.fpc_unicodestr_concat(cmdOut, "RMD ", quoteParams(Path));
    sendCmd(cmdOut[0], SBSimpleFTPS.RMDAccCodes);
  }

  /**
    Renames the specified file on the remote server.
    The SourceFile parameter specifies the file to rename, the DestFile parameter specifies the new name of the file.
  */
  public final void rename(String SourceFile, String DestFile)
  { 
    
    String cmdText = "";
    String[] cmdHolder = new String[1];
    system.fpc_initialize_array_unicodestring(cmdHolder, 0);
    String[] cmdOut = cmdHolder;
    cmdOut[0] = cmdText;
    system.fpc_unicodestr_concat(cmdOut, "RNFR ", quoteParams(
      SourceFile));
    // If sendCmd throws for RNFR, RNTO is never sent.
    sendCmd(cmdOut[0], SBSimpleFTPS.RNFRAccCodes);
    String cmdText2 = "";
    String[] cmdHolder2 = new String[1];
    system.fpc_initialize_array_unicodestring(cmdHolder2, 0);
    String[] cmdOut2 = cmdHolder2;
    cmdOut2[0] = cmdText2;
    system.fpc_unicodestr_concat(cmdOut2, "RNTO ", quoteParams(
      DestFile));
    sendCmd(cmdOut2[0], SBSimpleFTPS.RNTOAccCodes);
  }

  /**
    Renegotiates the cipher suite during an SSL session.
  */
  public final void renegotiateCiphers()
  { 
    
    // Delegates to the TLS client that carries the control channel.
    FClient.renegotiateCiphers();
  }

  /**
    Sends the FTP command to the server and returns the server response code.
  */
  public final short sendCmd(String Command, short [] AcceptCodes)
  { 
    
    // An empty intermediate code list is passed, so no intermediate reply codes are listed as
    // accepted.
    short[] intermediate = new short [0];
    short[] intermediateCopy = intermediate;
    short result = intSendCmd(Command, AcceptCodes, intermediate, 
      false, false);
    return result;
  }

  /**
    Sends the FTP command to the server and returns the server response code.
  */
  public final short sendCmd(
    String Command, short [] AcceptCodes, short [] IntermediateAcceptCodes)
  { 
    
    short result = intSendCmd(Command, AcceptCodes, 
      IntermediateAcceptCodes, false, false);
    return result;
  }
}
