/*
 * Implements the server side of SSH keyboard-interactive authentication and handles several client
 * channel messages: open confirmation, success, failure, plain data and extended data. A
 * keyboard-interactive round starts when ssh2SendUserauthInfoRequest sends prompts, which stay in
 * FKeyboardRequests. The client's reply goes to ssh2ParseClientUserauthInfoResponse, which passes
 * the old prompts and the answers to doAuthKeyboardResponse; that handler either accepts, refuses
 * or supplies a new set of prompts for another round. The channel parsers find a channel through
 * ssh2GetTunnelConnectionByLocalChannel and close the session with error 6 when a packet cannot be
 * read.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBits;
import ObnoRix.Base.TElStringList;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;

/**
 * Server-side subclass of TElSSHClass; outgoing messages are built in the inherited FOutBuffer,
 * with the message type byte at index 5 and the payload starting at index 6.
 */
public class TElSSHServer extends TElSSHClass
{
   /**
    * Cleared together with FKexInitSent once user authentication fully succeeds.
    */
   protected boolean FAfterSendKexInit;

   /**
    * Fired when a channel opened for a server forwarding (FServerPF) receives its open
    * confirmation.
    */
   protected TSSHOpenServerForwardingEvent FOnOpenServerForwarding;

   //X11 forwarding
   protected TSSHOpenX11ForwardingEvent FOnOpenX11Forwarding;

   /**
    * Prompts sent in the last info request; each response round copies them out, clears the list,
    * and lets the auth handler refill it with the next prompts.
    */
   protected TElStringList FKeyboardRequests;

   /**
    * Reset to false after authentication succeeds.
    */
   protected boolean FKexInitSent;

   /**
    * Amount added to a channel's local window, and sent in a window adjust, each time that window
    * falls below FMinWindowSize.
    */
   protected int FDefaultWindowSize;

   /**
    * Threshold below which an incoming data packet triggers a window adjust.
    */
   protected int FMinWindowSize;

   protected final void ssh2SendUserauthInfoRequest(byte[] Name, byte[] Instruction, byte[] LangTag,
       TElStringList newrequests, TElBits Echoes)
   {
        byte[] Tmp, Tmp1, Tmp2;
        byte[] EncReq;
        int ToSend;
        byte[][] TmpArray;

        TmpArray = new byte[0][];

        EncReq = new byte[0];
        Tmp = new byte[0];
        Tmp1 = new byte[0];
        Tmp2 = new byte[0];
        ToSend = 0;
        // With a null or empty prompt list nothing can be asked, so the client gets a failure
        // listing the supported methods instead.
        if ((newrequests != null) && (newrequests.getCount() >= 1))
        {
            // SSH_MSG_USERAUTH_INFO_REQUEST
            super.FOutBuffer[5] = 60;
            // Arrays are wrapped in one-element arrays throughout so that helpers can replace the
            // caller's reference, as with a var parameter.
            byte[][][] ArrayRef = new byte[][][] { TmpArray };
            // Four fixed slots (name, instruction, language tag, prompt count) plus one per
            // prompt; for example, 2 prompts give 6 slots.
            SBUtils.setLength(ArrayRef, (newrequests.getCount() + 4));
            TmpArray = ArrayRef[0];
            TmpArray[0] = SBSSHUtils.writeString(Name,false);
            TmpArray[1] = SBSSHUtils.writeString(Instruction,false);
            TmpArray[2] = SBSSHUtils.writeString(LangTag,false);
            TmpArray[3] = SBUtils.getBytes32( newrequests.getCount() );
            int tempVar = newrequests.getCount() - 1;
            int I = 0;
            if (tempVar >= I)
            {
                tempVar = tempVar - I + 1;
                I--;
                do
                {
                    I++;
                    EncReq = encodeString(newrequests.getString(I));
                    Tmp1 = SBSSHUtils.writeString(EncReq,false);
                    Tmp2 = SBSSHUtils.writeBoolean(Echoes.getBits(I));
                    // Each prompt slot holds the prompt's length-prefixed string followed directly
                    // by its echo flag.
                    Tmp = SBUtils.sbConcatArrays(Tmp1,Tmp2);
                    byte[][] Ref1 = new byte[][] { Tmp1 };
                    SBUtils.releaseArray(Ref1);
                    Tmp1 = Ref1[0];
                    byte[][] Ref2 = new byte[][] { Tmp2 };
                    SBUtils.releaseArray(Ref2);
                    Tmp2 = Ref2[0];
                    byte[][] Ref3 = new byte[][] { EncReq };
                    SBUtils.releaseArray(Ref3);
                    EncReq = Ref3[0];
                    TmpArray[I + 4] = Tmp;
                    tempVar--;
                }
                while (tempVar > 0);
            }
            // Joins all slots into a single payload; the individual pieces are then released.
            Tmp = SBUtils.sbConcatMultipleArrays(TmpArray);
            int tempVar1 = (TmpArray != null ? TmpArray.length : 0) - 1;
            I = 0;
            if (tempVar1 >= I)
            {
                tempVar1 = tempVar1 - I + 1;
                I--;
                do
                {
                    I++;
                    byte[][] Ref = new byte[][] { TmpArray[I] };
                    SBUtils.releaseArray(Ref);
                    TmpArray[I] = Ref[0];
                    tempVar1--;
                }
                while (tempVar1 > 0);
            }
            ToSend = (Tmp != null ? Tmp.length : 0);
            SBUtils.sbMove(Tmp,0,super.FOutBuffer,6,ToSend);
            // The length passed to the transport counts the type byte plus the payload, e.g. a
            // 40-byte payload gives 41.
            ssh2SendOnTransportLayer(ToSend + 1);
        }
        else
        {
            // no requests to send - report authentication failure
            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(),false);
        }
   }

   /**
    * Buffer[0] precedes the response count; the count starts at offset 1 and the responses follow
    * from offset 5.
    */
   protected final void ssh2ParseClientUserauthInfoResponse(byte[] Buffer, int Size)
   {
        String name = "";
        String instruction = "";

        TElStringList responses = null;
        TElStringList requests = null;
        TElBits Echoes;

        int I, Len, P;

        Echoes = null;

        I = 0;
        Len = 0;
        P = 0;

        responses = new TElStringList();
        try
        {
            Len = SBSSHUtils.readLength(Buffer, 1, Size);
            P = 5;
            try
            {
                int tempVar = Len;
                I = 1;
                // Reads Len strings in order; a count of 0 leaves responses empty and still calls
                // the handler.
                if (tempVar >= I)
                {
                    tempVar = tempVar - I + 1;
                    do
                    {
                        I++;
                        responses.add( SBSSHUtils.readString(Buffer, P, Size));
                        // Moves P past the 4-byte length prefix and the string just read, so the
                        // next read starts at the following string.
                        P = P + 4 + (responses.getString(responses.getCount()-1) == null?0:responses.getString(responses.getCount()-1).length());
                        tempVar--;
                    }
                    while(tempVar > 0);
                }
            }
            catch (Exception E)
            {
                // When defaultExceptionHandler does not claim the exception, a malformed response
                // closes the session; otherwise the exception is rethrown.
                if (!SBUtils.defaultExceptionHandler(E))
                {
                    doError(6);
                    closeByError(2, "Invalid packet");
                    return;
                }
                else
                {
                    throw E;
                }
            }

            // invoking appropriate event
            requests = new TElStringList();
            try
            {
                // Copies the prompts before the clear below, so the handler receives the prompts
                // that were answered while FKeyboardRequests becomes the output list for new
                // prompts.
                requests.assign(FKeyboardRequests);

                Echoes = new TElBits();
                try
                {
                    FKeyboardRequests.clear();
                    String[] NameRef = new String[] { name };
                    String[] InstructionRef = new String[] { instruction };
                    // The handler may change name and instruction through the one-element arrays
                    // and may add new prompts and echo flags.
                    boolean Accepted = doAuthKeyboardResponse(requests, responses, NameRef, InstructionRef, FKeyboardRequests, Echoes);
                    name = NameRef[0];
                    instruction = InstructionRef[0];
                    if (!Accepted)
                    {
                        // Not accepted and new prompts present: another round is started; no new
                        // prompts means a plain failure.
                        if (FKeyboardRequests.getCount() > 0)
                        {
                            // new echo flags default to false
                            P = Echoes.getSize();
                            Echoes.setSize(FKeyboardRequests.getCount());
                            int tempVar1 = Echoes.getSize();
                            I = P;
                            if (tempVar1 > P)
                            {
                                tempVar1 = tempVar1 - I;
                                I--;
                                do
                                {
                                    I++;
                                    Echoes.setBits(I, false);
                                    tempVar1--;
                                }
                                while(tempVar1 > 0);
                            }
                            ssh2SendUserauthInfoRequest(SBStrUtils.strToUTF8(name), SBStrUtils.strToUTF8(instruction), SBUtils.emptyArray(), FKeyboardRequests, Echoes);
                        }
                        else
                        {
                            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
                        }
                    }
                    else
                    {
                        // A successful response with more methods still required is reported as a
                        // failure with partial success set to true.
                        if (!doFurtherAuthNeeded(FUserName))
                        {
                            ssh2SendUserauthSuccess();
                            doOpenConnection();
                            // Key exchange flags are reset only after the connection is opened.
                            FKexInitSent = false;
                            FAfterSendKexInit = false;
                        }
                        else
                        {
                            ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
                        }
                    }
                }
                finally
                {
                    Object[] EchoesRef = new Object[] { Echoes };
                    SBUtils.freeAndNil(EchoesRef);
                    Echoes = (TElBits) EchoesRef[0];
                }
            }
            finally
            {
                Object[] RequestsRef = new Object[] { requests };
                SBUtils.freeAndNil(RequestsRef);
                requests = (TElStringList) RequestsRef[0];
            }
        }
        finally
        {
            Object[] ResponsesRef = new Object[] { responses };
            SBUtils.freeAndNil(ResponsesRef);
            responses = (TElStringList) ResponsesRef[0];
            String[] NameRef = new String[] { name };
            SBUtils.releaseString(NameRef);
            name = NameRef[0];
            String[] InstructionRef = new String[] { instruction };
            SBUtils.releaseString(InstructionRef);
            instruction = InstructionRef[0];
        }
   }

   /**
    * Fields are read at fixed offsets: local channel at 1, remote channel at 5, window size at 9,
    * maximum packet size at 13.
    */
   protected final void ssh2ParseClientChannelOpenConfirmation(byte[] Buffer, int Size)
   {
       int LocCh;
       int RemCh;
       int WinSize;
       int MaxPacketSize;
       TElSSHServerTunnelConnection Conn = null;

       LocCh = 0;
       RemCh = 0;
       WinSize = 0;
       MaxPacketSize = 0;
       Conn = null;
       try
       {
           LocCh = SBSSHUtils.readLength(Buffer, 1, Size);
           RemCh = SBSSHUtils.readLength(Buffer, 5, Size);
           WinSize = SBSSHUtils.readLength(Buffer, 9, Size);
           MaxPacketSize = SBSSHUtils.readLength(Buffer, 13, Size);
       }
       catch (Exception E)
       {
           if (!SBUtils.defaultExceptionHandler(E))
           {
               doError(6);
               closeByError(2, "Invalid packet");
               return;
           }
           else
               throw E;
       }
       Conn = ssh2GetTunnelConnectionByLocalChannel(LocCh);
       // A remote channel of -1 marks a channel that is still waiting for confirmation; a repeated
       // confirmation or an unknown local channel closes the session.
       if ((Conn != null) && (Conn.getRemoteChannel() == -1))
       {
           Conn.setRemoteChannel(RemCh);
           Conn.setWindowSize(WinSize);
           Conn.setMaxPacketSize(MaxPacketSize);
           // Server forwardings and X11 forwardings each fire their own event, and only when a
           // handler is assigned.
           if (!Conn.FServerPF)
           {
               if (Conn.FX11F)
               {
                   if (FOnOpenX11Forwarding.method.code!=null)
                   {
                       FOnOpenX11Forwarding.invoke(this, Conn, Conn.FX11Host, Conn.FX11Port);
                   }
               }
           }
           else if (FOnOpenServerForwarding.method.code!=null)
           {
               FOnOpenServerForwarding.invoke(this, Conn);
           }
       }
       else
       {
           doError(6);
           closeByError(2, "Invalid packet");
       }
   }

   protected final void ssh2ParseClientChannelSuccess(byte[] Buffer, int Size)
   {
       int Ch;
       TElSSHServerTunnelConnection Conn = null;
       Ch = 0;
       Conn = null;
       try
       {
           Ch = SBSSHUtils.readLength(Buffer, 1, Size);
       }
       catch (Exception E)
       {
           if (!SBUtils.defaultExceptionHandler(E))
           {
               doError(6);
               closeByError(2, "Invalid packet");
               return;
           }
           else
               throw E;
       }
       // The only check is that the channel is known; an unknown channel closes the session.
       Conn = ssh2GetTunnelConnectionByLocalChannel(Ch);
       if (Conn == null)
       {
           doError(6);
           closeByError(2, "Invalid packet");
       }
   }

   protected final void ssh2ParseClientChannelFailure(byte[] Buffer, int Size)
   {
       try
       {
           // The channel number is only read to check that it is present; no connection is looked
           // up.
           SBSSHUtils.readLength(Buffer, 1, Size);
       }
       catch (Exception E)
       {
           if (!SBUtils.defaultExceptionHandler(E))
           {
               doError(6);
               closeByError(2, "Invalid packet");
           }
           else
               throw E;
       }
   }

   protected final void ssh2ParseClientChannelData(byte[] Buffer, int Size)
   {
        byte[] LTmpBuf = new byte[0];
        int Ch, Len;
        TElSSHServerTunnelConnection Conn = null;
        Ch = 0;
        Len = 0;
        Conn = null;
        try
        {
            Ch = SBSSHUtils.readLength(Buffer, 1, Size);
        }
        catch (Exception E)
        {
            if (!SBUtils.defaultExceptionHandler(E))
            {
                doError(6);
                closeByError(2, "Invalid packet");
                return;
            }
            else
                throw E;
        }
        Conn = ssh2GetTunnelConnectionByLocalChannel(Ch);
        // The data length is at offset 5 and the data starts at offset 9, so Len may be at most
        // Size-9.
        Len = SBSSHUtils.readLength(Buffer, 5, Size);
        if ((Len < 0) || (Len > Size - 9))
        {
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        // Data for an unknown channel is dropped after the length check, without an error.
        if (Conn != null)
        {
            // Each packet reduces the local window by its length. Example: window 5000, Len 2000
            // and minimum 4096 leave 3000, which is below the minimum, so 3000 plus
            // FDefaultWindowSize becomes the new window and an adjust for FDefaultWindowSize is
            // sent.
            Conn.setLocalWindowSize(Conn.getLocalWindowSize()-Len);
            if (Conn.getLocalWindowSize() < FMinWindowSize)
            {
                Conn.setLocalWindowSize(FDefaultWindowSize+Conn.getLocalWindowSize());
                ssh2SendChannelWindowAdjust(Conn.getRemoteChannel(), FDefaultWindowSize);
            }
            byte[][] BufRef = new byte[][] { LTmpBuf };
            SBUtils.setLength(BufRef, Len);
            LTmpBuf = BufRef[0];
            // Copies only the data portion into a separate buffer before passing it to the
            // connection; that buffer is released afterwards.
            SBUtils.sbMove(Buffer,9, LTmpBuf,0, Len);
            Conn.doData(LTmpBuf);
            byte[][] ReleaseRef = new byte[][] { LTmpBuf };
            SBUtils.releaseArray(ReleaseRef);
            LTmpBuf = ReleaseRef[0];
        }
   }

   protected final void ssh2ParseClientChannelExtendedData(byte[] Buffer, int Size)
   {
        int Ch, Len;
        byte[] LTmpBuf = new byte[0];
        TElSSHServerTunnelConnection Conn = null;
        Ch = 0;
        Len = 0;
        Conn = null;
        try
        {
            Ch = SBSSHUtils.readLength(Buffer, 1, Size);
        }
        catch (Exception E)
        {
            if (!SBUtils.defaultExceptionHandler(E))
            {
                doError(6);
                closeByError(2, "Invalid packet");
                return;
            }
            else
                throw E;
        }
        Conn = ssh2GetTunnelConnectionByLocalChannel(Ch);
        try
        {
            // Offset 5 holds the extended data type code, which is read to check it is present and
            // then ignored; the length is at 9 and the data starts at 13.
            SBSSHUtils.readLength(Buffer, 5, Size);
            Len = SBSSHUtils.readLength(Buffer, 9, Size);
        }
        catch (Exception E)
        {
            if (!SBUtils.defaultExceptionHandler(E))
            {
                doError(6);
                closeByError(2, "Invalid packet");
                return;
            }
            else
                throw E;
        }
        // Thirteen header bytes come before the data, so Len may be at most Size-13.
        if ((Len < 0) || (Len > Size - 13))
        {
            doError(6);
            closeByError(2, "Invalid packet");
            return;
        }
        if (Conn != null)
        {
            byte[][] BufRef = new byte[][] { LTmpBuf };
            SBUtils.setLength(BufRef, Len);
            LTmpBuf = BufRef[0];
            SBUtils.sbMove(Buffer,13,LTmpBuf,0,Len);
            Conn.doExtendedData(LTmpBuf);
            byte[][] ReleaseRef = new byte[][] { LTmpBuf };
            SBUtils.releaseArray(ReleaseRef);
            LTmpBuf = ReleaseRef[0];
        }
   }
}
