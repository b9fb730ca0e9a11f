package ObnoRix.SFTPClient;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TSBSftpRealpathControl;
import ObnoRix.SFTPCommon.TSBSftpRequestInfo;
import ObnoRix.SSHCommon.SBSSHUtils;

public class TElSftpClient extends TSBBaseObject {
    //  internal helper methods
    
        //  Requests construction
        //  Link
    protected final void sendLink(byte[] NewLinkPath, byte[] ExistingPath, boolean SymLink) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        byte[] Tmp4 = new byte[0];
        int ToSend;
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(NewLinkPath, false);
        Tmp3 = SBSSHUtils.writeString(ExistingPath, false);
        Tmp4 = SBSSHUtils.writeBoolean(SymLink);
        Msg = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2, Tmp3, Tmp4 });
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        SBUtils.releaseArray(new byte[][] { Tmp3 });
        SBUtils.releaseArray(new byte[][] { Tmp4 });
        
        // The body starts at offset 5, leaving room ahead of it for the four-byte length and
        // one-byte type of an SFTP packet header; only the body length is passed on.
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, (byte) 21);
    }
    
        //  Realpath
    protected final void sendRealPath(byte[] Path, TSBSftpRealpathControl Control, TElStringList ComposePath) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        int Index;
        int ToSend;
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Path, false);
        Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        // control byte and compose path are only sent for protocol versions above 5
        if (Integer.compareUnsigned(FSFTPVersion, 5) > 0) {
            // With no compose paths, a zero control value is left out and the request is just the
            // ID and path.
            if (ComposePath == null || ComposePath.getCount() <= 0) {
                if (Control.fpcOrdinal() != 0) {
                    Tmp1 = Msg;
                    Msg = SBUtils.sbConcatArrays(Tmp1, (byte) (SBSftpCommon.realPathControlToByte(Control) & 0xff));
                    SBUtils.releaseArray(new byte[][] { Tmp1 });
                }
            } else {
                // Compose paths follow the control byte by position, so when any are given the
                // control byte must be sent even if it is zero.
                Tmp1 = Msg;
                Msg = SBUtils.sbConcatArrays(Tmp1, (byte) (SBSftpCommon.realPathControlToByte(Control) & 0xff));
                SBUtils.releaseArray(new byte[][] { Tmp1 });
                {
                    for (Index = 0; Index <= (ComposePath.getCount() - 1); Index++) {
                        Tmp1 = Msg;
                        // Each compose path is encoded first, then length-prefixed as an SSH
                        // string, in list order.
                        Tmp2 = encodeString(ComposePath.getString(Index));
                        Tmp3 = SBSSHUtils.writeString(Tmp2, false);
                        Msg = SBUtils.sbConcatArrays(Tmp1, Tmp3);
                        SBUtils.releaseArray(new byte[][] { Tmp1 });
                        SBUtils.releaseArray(new byte[][] { Tmp2 });
                        SBUtils.releaseArray(new byte[][] { Tmp3 });
                    } 
                } 
            }
        } 
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, (byte) 16);
    }
    
        //  Write
    protected final void sendWrite(byte[] Handle, long Offset, byte[] Buffer, int StartIndex, int Size, int[] CurrentID) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        byte[] Tmp4 = new byte[0];
        int ToSend;
        // Hands the caller the ID this write goes out with, so it can match the reply.
        CurrentID[0] = FCurrentID;
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Handle, false);
        Tmp3 = SBUtils.getBytes64(Offset);
        // Size becomes the length prefix of the data string. The data itself is not copied into
        // Msg; it is passed separately below, so Size must equal the number of bytes taken from
        // Buffer at StartIndex.
        Tmp4 = SBUtils.getBytes32(Size);
        Msg = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2, Tmp3, Tmp4 });
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        SBUtils.releaseArray(new byte[][] { Tmp3 });
        SBUtils.releaseArray(new byte[][] { Tmp4 });
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, Buffer, StartIndex, Size, (byte) 6);
    }
    
        //  extensions
    protected final void sendExtended(byte[] Extension, byte[] DataBuffer) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        TSBSftpRequestInfo Request = null;
        int Count;
        int ReqID;
        
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Extension, false);
        Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
        
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        if ((DataBuffer != null ? DataBuffer.length : 0) <= 0) {
            Count = Msg != null ? Msg.length : 0;
        } else {
            // Extension data is appended raw after the name, with no length prefix of its own. A
            // null or empty DataBuffer adds nothing.
            SBUtils.sbMove(DataBuffer, 0, FOutBuffer, 5 + (Msg != null ? Msg.length : 0), (DataBuffer != null ? DataBuffer.length : 0));
            Count = (Msg != null ? Msg.length : 0) + (DataBuffer != null ? DataBuffer.length : 0);
        }
        SBUtils.releaseArray(new byte[][] { Msg });
        // Taken before sending so the request is looked up under the ID this packet carried,
        // whatever FCurrentID holds afterwards.
        ReqID = FCurrentID;
        // (byte) -56 is 200 when read unsigned.
        sendOnTransportLayer(Count, (byte) -56);
        // re-register the request with its extension type
        {
            final TSBSftpRequestInfo[] dummy = new TSBSftpRequestInfo[1];
            // The pending request is popped and pushed back so that it carries its extension name.
            // popRequest must yield a request for ReqID, or the next line fails on null.
            popRequest(ReqID, dummy);
            Request = dummy[0];
        }
        Request.ExtType = SBUtils.stringOfBytes(Extension);
        pushRequest(Request);
    }
    
    protected final void sendBlock(byte[] Handle, long Offset, 
                            long Length, int LockMask) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        byte[] Tmp4 = new byte[0];
        byte[] Tmp5 = new byte[0];
        int ToSend;
        // The lock mask is converted to its wire form before being written as a 32-bit value.
        LockMask = SBSftpCommon.fileOpenAccessToUInt32(LockMask);
        
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Handle, false);
        // Offset and length are written as 64-bit values, the handle as a length-prefixed string.
        Tmp3 = SBUtils.getBytes64(Offset);
        Tmp4 = SBUtils.getBytes64(Length);
        Tmp5 = SBUtils.getBytes32(LockMask);
        Msg = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2, Tmp3, Tmp4, Tmp5 });
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        SBUtils.releaseArray(new byte[][] { Tmp3 });
        SBUtils.releaseArray(new byte[][] { Tmp4 });
        SBUtils.releaseArray(new byte[][] { Tmp5 });
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, (byte) 22);
    }
    
    protected final void sendUnblock(byte[] Handle, long Offset, long Length) {
        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        byte[] Tmp4 = new byte[0];
        int ToSend;
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Handle, false);
        Tmp3 = SBUtils.getBytes64(Offset);
        Tmp4 = SBUtils.getBytes64(Length);
        Msg = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2, Tmp3, Tmp4 });
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        SBUtils.releaseArray(new byte[][] { Tmp3 });
        SBUtils.releaseArray(new byte[][] { Tmp4 });
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, (byte) 23);
    }
    
        //  data reading
    protected final void sendRead(byte[] Handle, 
                            long Offset, 
                            long ChunkOffset,
                            int Size,
                            int CurrentDataID) {

        byte[] Msg = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[] Tmp3 = new byte[0];
        byte[] Tmp4 = new byte[0];
        int ToSend;
        Tmp1 = SBUtils.getBytes32(FCurrentID);
        Tmp2 = SBSSHUtils.writeString(Handle, false);
        Tmp3 = SBUtils.getBytes64(Offset);
        Tmp4 = SBUtils.getBytes32(Size);
        Msg = SBUtils.sbConcatMultipleArrays(new byte[][] { Tmp1, Tmp2, Tmp3, Tmp4 });
        SBUtils.releaseArray(new byte[][] { Tmp1 });
        SBUtils.releaseArray(new byte[][] { Tmp2 });
        SBUtils.releaseArray(new byte[][] { Tmp3 });
        SBUtils.releaseArray(new byte[][] { Tmp4 });
        SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
        ToSend = Msg != null ? Msg.length : 0;
        
        SBUtils.releaseArray(new byte[][] { Msg });
        sendOnTransportLayer(ToSend, (byte) 5);
    }
    
    
    /**
     * Returns true while the awaited synchronous operation differs from the completed one, and
     * false once they match.
     */
    protected final boolean intMessageLoop() {
        boolean result;
        if (FSyncRequest.fpcOrdinal() == FSyncRequestComplete.fpcOrdinal()) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    
    protected byte[] FOutBuffer;
    protected byte[] FNewLineConvention;
    protected int FCurrentID;
    protected TElSftpOperation FSyncRequest;
    protected TElSftpOperation FSyncRequestComplete;
    protected int FSFTPVersion;
    protected final void openInternal() {
        // State is reset before the init packet is sent, and the newline convention starts out as
        // CRLF.
        reset();
        FNewLineConvention = TByteArrayConst.assign(SBConstants.CRLFByteArray);  
        
        
        sendFxpInit();
    }
    
    

}
