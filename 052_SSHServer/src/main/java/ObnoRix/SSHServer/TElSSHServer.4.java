/*
 * Builds and sends the server's SSH 2 channel messages. Each method writes a message id at
 * FOutBuffer index 5, packs its fields as byte arrays, concatenates them into a payload copied
 * from index 6, releases the temporary arrays, and calls ssh2SendOnTransportLayer with a length
 * that counts the id byte plus the payload. Every method overwrites the same shared output buffer,
 * so one message must be handed to the transport before the next is built. Channel teardown
 * removes a connection from FChannels and can close the whole connection once no channels remain.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

public class TElSSHServer extends TElSSHClass
{
	/**
	 * The payload is only the four-byte channel number, so the length passed to the transport is
	 * 5.
	 */
	protected final void ssh2SendChannelClose(int Channel)
	{
		byte[] Tmp = new byte[0];
		
		// SSH_MSG_CHANNEL_CLOSE
		super.FOutBuffer[5] = 97;
		Tmp = ObnoRix.Base.SBUtils.getBytes32(Channel);
		SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, 4);
		// Tmp is released in finally, so this happens even if sending throws.
		try {
			ssh2SendOnTransportLayer(5);
		} finally {
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
	}

	/**
	 * Fields are the remote channel, the local channel, the initial window and the maximum packet
	 * size, four bytes each: a 16-byte payload and a send length of 17.
	 */
	protected final void ssh2SendChannelOpenConfirmation(int RemoteChannel, int LocalChannel, int WinSize, int MaxPacketSize)
	{
		byte[] Tmp = new byte[0];
		byte[][] TmpArray = new byte[0][];
		int i = 0;
		int ToSend = 0;
		
		// SSH_MSG_CHANNEL_OPEN_CONFIRMATION
		super.FOutBuffer[5] = 91;
		// The one-element array lets setLength replace TmpArray with a four-slot array.
		byte[][][] TmpArrayRef = { TmpArray };
		SBUtils.setLength(TmpArrayRef, 4);
		TmpArray = TmpArrayRef[0];
		(TmpArray)[0] = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
		(TmpArray)[1] = ObnoRix.Base.SBUtils.getBytes32(LocalChannel);
		(TmpArray)[2] = ObnoRix.Base.SBUtils.getBytes32(WinSize);
		(TmpArray)[3] = ObnoRix.Base.SBUtils.getBytes32(MaxPacketSize);
		Tmp = ObnoRix.Base.SBUtils.sbConcatMultipleArrays(TmpArray);
		i = 0;
		i -= 1;
		// i starts at -1, so the pre-increment in this do-while visits indices 0 through 3 and
		// releases each field array once it has been concatenated into Tmp.
		do {
			i++;
			byte[][] ItemRef = { TmpArray[i] };
			SBUtils.releaseArray(ItemRef);
			TmpArray[i] = ItemRef[0];
		} while (!(i >= 3));
		// A null concatenation result counts as zero bytes, which would leave a send length of 1
		// (the id alone).
		ToSend = Tmp != null ? Tmp.length : 0;
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, ToSend);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	/**
	 * The reply carries the remote channel, the reason code and the two byte strings encoded by
	 * writeString.
	 */
	protected final void ssh2SendChannelOpenFailure(int RemoteChannel, int ReasonCode, byte[] Comment, byte[] LanguageTag)
	{
		byte[] Tmp = new byte[0];
		byte[][] TmpArray = new byte[0][];
		int i = 0;
		int ToSend = 0;
		
		// SSH_MSG_CHANNEL_OPEN_FAILURE
		super.FOutBuffer[5] = 92;
		byte[][][] TmpArrayRef = { TmpArray };
		SBUtils.setLength(TmpArrayRef, 4);
		TmpArray = TmpArrayRef[0];
		(TmpArray)[0] = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
		(TmpArray)[1] = ObnoRix.Base.SBUtils.getBytes32(ReasonCode);
		(TmpArray)[2] = ObnoRix.SSHCommon.SBSSHUtils.writeString(Comment, false);
		(TmpArray)[3] = ObnoRix.SSHCommon.SBSSHUtils.writeString(LanguageTag, false);
		Tmp = ObnoRix.Base.SBUtils.sbConcatMultipleArrays(TmpArray);
		i = 0;
		i -= 1;
		do {
			i++;
			byte[][] ItemRef = { TmpArray[i] };
			SBUtils.releaseArray(ItemRef);
			TmpArray[i] = ItemRef[0];
		} while (!(i >= 3));
		
		ToSend = Tmp != null ? Tmp.length : 0;
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, ToSend);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	/**
	 * Sends as ordinary channel data. sendTunnelExtendedData differs only in setting ExtData.
	 */
	protected void sendTunnelData(int RemoteChannel, byte[] Buffer, int Offset, int Size)
	{
		ssh2SendTunnelData(RemoteChannel, Buffer, Offset, Size, false);
	}

	protected final void sendTunnelExtendedData(int RemoteChannel, byte[] Buffer, int Offset, int Size)
	{
		ssh2SendTunnelData(RemoteChannel, Buffer, Offset, Size, true);
	}

	protected void sendTunnelSignal(int RemoteChannel, byte[] Signal)
	{
		return;
	}

	/**
	 * Splits Size bytes from Buffer at Offset into consecutive messages for RemoteChannel, using
	 * Sent to track progress. A Size of zero or less sends nothing.
	 */
	protected final void ssh2SendTunnelData(int RemoteChannel, byte[] Buffer, int Offset, int Size, boolean ExtData)
	{
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		int Len = 0;
		int Sent = 0;
		
		ssh2GetTunnelConnectionByRemoteChannel(RemoteChannel);
		Sent = 0;
		while (Size > 0)
		{
			// SSH_MSG_CHANNEL_DATA or SSH_MSG_CHANNEL_EXTENDED_DATA
			if (!ExtData)
				super.FOutBuffer[5] = 94;
			else
				super.FOutBuffer[5] = 95;
			Len = Size;
			// Each message carries at most 131944 data bytes. For example, Size 300000 goes out as
			// 131944, 131944 and 36112.
			if (Len > 131944)
				Len = 131944;
			Tmp1 = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
			Tmp2 = ObnoRix.Base.SBUtils.getBytes32(Len);
			if (!ExtData)
				Tmp = ObnoRix.Base.SBUtils.sbConcatArrays(Tmp1, Tmp2);
			else
			{
				// Extended data puts the type code 1 between the channel and the length, so the
				// header is 12 bytes instead of 8.
				Tmp3 = ObnoRix.Base.SBUtils.getBytes32(1);
				Tmp = ObnoRix.Base.SBUtils.sbConcatArrays(Tmp1, Tmp3, Tmp2);
				byte[][] Tmp3Ref = { Tmp3 };
				SBUtils.releaseArray(Tmp3Ref);
				Tmp3 = Tmp3Ref[0];
			}

			{
				byte[][] Tmp1Ref = { Tmp1 };
				SBUtils.releaseArray(Tmp1Ref);
				Tmp1 = Tmp1Ref[0];
			}
			{
				byte[][] Tmp2Ref = { Tmp2 };
				SBUtils.releaseArray(Tmp2Ref);
				Tmp2 = Tmp2Ref[0];
			}
			try
			{
				ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, Tmp != null ? Tmp.length : 0);
				// Data goes right after the header, read from Offset + Sent, so each pass
				// continues where the last chunk ended.
				ObnoRix.Base.SBUtils.sbMove(Buffer, Offset + Sent, (byte[])super.FOutBuffer, (Tmp != null ? Tmp.length : 0) + 6, Len);
				// For the final 36112-byte plain chunk the length is 36112 + 8 + 1 = 36121.
				ssh2SendOnTransportLayer(Len + ((Tmp != null ? Tmp.length : 0) + 1));
			}
			finally
			{
				byte[][] TmpRef = { Tmp };
				SBUtils.releaseArray(TmpRef);
				Tmp = TmpRef[0];
			}
			// Size and Sent change only after a successful send. If the transport throws, the loop
			// stops with Tmp already released.
			Size -= Len;
			Sent += Len;
		}
	}

	/**
	 * Only protocol version 2 sends an EOF. For any other FVersion this does nothing.
	 */
	protected void sendTunnelEOF(int RemoteChannel)
	{
		if (super.FVersion == 2)
			ssh2SendChannelEOF(RemoteChannel);
	}

	/**
	 * Fields are the channel type string, Conn's local channel and window, a fixed maximum packet
	 * size of 16384, the connected host and port, and the originator IP and port. Conn must be a
	 * TElSSHServerTunnelConnection or the casts throw ClassCastException.
	 */
	protected final void ssh2SendChannelOpenForwardedTcpIp(TElSSHTunnelConnection Conn, String Host, int Port, String OrigIP, int OrigPort)
	{
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[][] TmpArray = new byte[0][];
		int i = 0;
		int ToSend = 0;
		
		// SSH_MSG_CHANNEL_OPEN
		super.FOutBuffer[5] = 90;
		Tmp1 = SBUtils.bytesOfString(Host);
		Tmp2 = SBUtils.bytesOfString(OrigIP);
		byte[][][] TmpArrayRef = { TmpArray };
		SBUtils.setLength(TmpArrayRef, 8);
		TmpArray = TmpArrayRef[0];
		(TmpArray)[0] = ObnoRix.SSHCommon.SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_FORWARDED_TCPIP), false);
		(TmpArray)[1] = ObnoRix.Base.SBUtils.getBytes32((((TElSSHServerTunnelConnection)(Conn)).getLocalChannel()));
		(TmpArray)[2] = ObnoRix.Base.SBUtils.getBytes32((((TElSSHServerTunnelConnection)(Conn)).getWindowSize()));
		(TmpArray)[3] = ObnoRix.Base.SBUtils.getBytes32(16384);
		(TmpArray)[4] = ObnoRix.SSHCommon.SBSSHUtils.writeString(Tmp1, false);
		(TmpArray)[5] = ObnoRix.Base.SBUtils.getBytes32(Port);
		(TmpArray)[6] = ObnoRix.SSHCommon.SBSSHUtils.writeString(Tmp2, false);
		(TmpArray)[7] = ObnoRix.Base.SBUtils.getBytes32(OrigPort);
		Tmp = ObnoRix.Base.SBUtils.sbConcatMultipleArrays(TmpArray);
		i = 0;
		i -= 1;
		// Releases all eight field arrays, indices 0 through 7.
		do {
			i++;
			byte[][] ItemRef = { TmpArray[i] };
			SBUtils.releaseArray(ItemRef);
			TmpArray[i] = ItemRef[0];
		} while (!(i >= 7));
		{
			byte[][] Tmp1Ref = { Tmp1 };
			SBUtils.releaseArray(Tmp1Ref);
			Tmp1 = Tmp1Ref[0];
		}
		{
			byte[][] Tmp2Ref = { Tmp2 };
			SBUtils.releaseArray(Tmp2Ref);
			Tmp2 = Tmp2Ref[0];
		}
		// The send length is the payload plus the id byte.
		ToSend = Tmp != null ? Tmp.length : 0;
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, ToSend);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	/**
	 * Unlike the forwarded-tcpip open, this takes the maximum packet size from Conn. It is
	 * followed by the originator host and port.
	 */
	protected final void ssh2SendChannelOpenX11(TElSSHTunnelConnection Conn, String OrigHost, int OrigPort)
	{
		byte[] Tmp = new byte[0];
		byte[][] TmpArray = new byte[0][];
		int i = 0;
		int ToSend = 0;
		
		// SSH_MSG_CHANNEL_OPEN
		super.FOutBuffer[5] = 90;
		// Tmp first holds the host bytes for field 4 and is replaced by the whole payload when the
		// fields are concatenated.
		Tmp = SBUtils.bytesOfString(OrigHost);
		byte[][][] TmpArrayRef = { TmpArray };
		SBUtils.setLength(TmpArrayRef, 6);
		TmpArray = TmpArrayRef[0];
		(TmpArray)[0] = ObnoRix.SSHCommon.SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X11), false);
		(TmpArray)[1] = ObnoRix.Base.SBUtils.getBytes32((((TElSSHServerTunnelConnection)(Conn)).getLocalChannel()));
		(TmpArray)[2] = ObnoRix.Base.SBUtils.getBytes32((((TElSSHServerTunnelConnection)(Conn)).getWindowSize()));
		(TmpArray)[3] = ObnoRix.Base.SBUtils.getBytes32((((TElSSHServerTunnelConnection)(Conn)).getMaxPacketSize()));
		(TmpArray)[4] = ObnoRix.SSHCommon.SBSSHUtils.writeString(Tmp, false);
		(TmpArray)[5] = ObnoRix.Base.SBUtils.getBytes32(OrigPort);
		Tmp = ObnoRix.Base.SBUtils.sbConcatMultipleArrays(TmpArray);
		i = 0;
		i -= 1;
		do {
			i++;
			byte[][] ItemRef = { TmpArray[i] };
			SBUtils.releaseArray(ItemRef);
			TmpArray[i] = ItemRef[0];
		} while (!(i >= 5));
		ToSend = Tmp != null ? Tmp.length : 0;
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, ToSend);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(ToSend + 1);
	}

	/**
	 * The payload is only the channel number, so the send length is 5.
	 */
	protected final void ssh2SendChannelSuccess(int Channel)
	{
		byte[] Tmp = new byte[0];
		
		// SSH_MSG_CHANNEL_SUCCESS
		super.FOutBuffer[5] = 99;
		Tmp = ObnoRix.Base.SBUtils.getBytes32(Channel);
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, 4);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(5);
	}

	/**
	 * Same layout as the success reply, with only the id changed.
	 */
	protected final void ssh2SendChannelFailure(int Channel)
	{
		byte[] Tmp = new byte[0];
		
		// SSH_MSG_CHANNEL_FAILURE
		super.FOutBuffer[5] = 100;
		Tmp = ObnoRix.Base.SBUtils.getBytes32(Channel);
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, 4);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(5);
	}

	/**
	 * Closes Conn, detaches it from FChannels, and frees it unless it is locked.
	 */
	protected final void ssh2DestroyChannel(TElSSHServerTunnelConnection Conn)
	{
		if (Conn != null)
		{
			// doClose runs with the connection's own close type while Conn is still in FChannels.
			Conn.doClose(((TElSSHTunnelConnection)(Conn)).getCloseType());
			((java.util.ArrayList)super.FChannels).remove(Conn);
			// A locked connection is not freed. It stays allocated and is only marked with
			// FDirtyFlag.
			if (!((TElSSHTunnelConnection)(Conn)).FLockFlag)
			{
				Object[] ConnRef = { Conn };
				SBUtils.freeAndNil(ConnRef);
				// Only the local reference is cleared. The caller's variable still points to the
				// freed object.
				Conn = (TElSSHServerTunnelConnection)ConnRef[0];
			}
			else
				((TElSSHTunnelConnection)(Conn)).FDirtyFlag = true;
		}
		// This check runs even when Conn is null, so a null call can still close the connection
		// when FCloseIfNoActiveTunnels is set and FChannels is empty.
		if ((boolean)(super.FCloseIfNoActiveTunnels)&&(super.FChannels.getCount() == 0))
			doCloseConnection();
	}

	/**
	 * The payload is the remote channel and the window increment, 8 bytes in all, so the send
	 * length is 9.
	 */
	protected final void ssh2SendChannelWindowAdjust(int RemoteChannel, int WinSize)
	{
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		
		// SSH_MSG_CHANNEL_WINDOW_ADJUST
		super.FOutBuffer[5] = 93;
		Tmp1 = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
		Tmp2 = ObnoRix.Base.SBUtils.getBytes32(WinSize);
		Tmp = ObnoRix.Base.SBUtils.sbConcatArrays(Tmp1, Tmp2);
		{
			byte[][] Tmp1Ref = { Tmp1 };
			SBUtils.releaseArray(Tmp1Ref);
			Tmp1 = Tmp1Ref[0];
		}
		{
			byte[][] Tmp2Ref = { Tmp2 };
			SBUtils.releaseArray(Tmp2Ref);
			Tmp2 = Tmp2Ref[0];
		}
		// The copy length is fixed at 8 because both fields are four-byte values.
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, 8);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(9);
	}

	/**
	 * The payload is just the remote channel, so the send length is 5.
	 */
	protected final void ssh2SendChannelEOF(int RemoteChannel)
	{
		byte[] Tmp = new byte[0];
		
		// SSH_MSG_CHANNEL_EOF
		super.FOutBuffer[5] = 96;
		Tmp = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, 4);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(5);
	}

	/**
	 * Builds a channel request with the exit-status name, the want-reply flag set to false so no
	 * answer is requested, and the four-byte Status.
	 */
	protected final void ssh2SendChannelExitStatus(int RemoteChannel, int Status)
	{
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		byte[] Tmp4 = new byte[0];
		int ToSend = 0;
		
		// SSH_MSG_CHANNEL_REQUEST
		super.FOutBuffer[5] = 98;
		Tmp1 = ObnoRix.Base.SBUtils.getBytes32(RemoteChannel);
		Tmp2 = ObnoRix.SSHCommon.SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_EXIT_STATUS), false);
		Tmp3 = ObnoRix.SSHCommon.SBSSHUtils.writeBoolean(false);
		Tmp4 = ObnoRix.Base.SBUtils.getBytes32(Status);
		// Field order is channel, request name, flag, status. The receiver parses them in this
		// sequence.
		Tmp = ObnoRix.Base.SBUtils.sbConcatMultipleArrays(new byte[][]{Tmp1,
			Tmp2,
			Tmp3,
			Tmp4});
		{
			byte[][] Tmp1Ref = { Tmp1 };
			SBUtils.releaseArray(Tmp1Ref);
			Tmp1 = Tmp1Ref[0];
		}
		{
			byte[][] Tmp2Ref = { Tmp2 };
			SBUtils.releaseArray(Tmp2Ref);
			Tmp2 = Tmp2Ref[0];
		}
		{
			byte[][] Tmp3Ref = { Tmp3 };
			SBUtils.releaseArray(Tmp3Ref);
			Tmp3 = Tmp3Ref[0];
		}
		{
			byte[][] Tmp4Ref = { Tmp4 };
			SBUtils.releaseArray(Tmp4Ref);
			Tmp4 = Tmp4Ref[0];
		}
		ToSend = Tmp != null ? Tmp.length : 0;
		ObnoRix.Base.SBUtils.sbMove(Tmp, 0, (byte[])super.FOutBuffer, 6, ToSend);
		{
			byte[][] TmpRef = { Tmp };
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
		}
		ssh2SendOnTransportLayer(ToSend + 1);
	}
}
