package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSftpExtendedProperties;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TElSftpTransferManager;
import ObnoRix.SFTPCommon.TSBSftpFileAttributesEvent;
import ObnoRix.SFTPCommon.TSBSftpFileType;
import ObnoRix.SFTPCommon.TSBSftpRequestInfo;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import org.freepascal.rtl.system;

/**
 * SFTP client over an SSH tunnel. Every request goes out through sendOnTransportLayer, which
 * records its Id and type with pushRequest. Replies are matched to that record with popRequest by
 * the same Id.
 */
public class TElSftpClient extends TSBBaseObject
{
	protected byte[] FOutBuffer;
	protected TElSSHTunnelConnection FTunnelConnection;
	protected ArrayList FTransfers;
	protected TElSharedResource FTransferCS;
	protected TSBSftpFileAttributesEvent FOnFileAttributes;
	protected int FCurrentID;
	protected TElSftpOperation FSyncRequest;
	protected TElSftpOperation FSyncRequestComplete;
	protected int FSFTPVersion;
	protected short FVersions;
	protected short FVersion;

	protected TElSftpExtendedProperties FExtendedProperties;
	/**
	 * Reply layout: a 4-byte request Id, followed by the file attributes.
	 */
	final protected void parseAttrs(byte[] packet, int Size)
	{
		byte[] LTemp = new byte[0];
		int Id = 0;
		TElSftpFileAttributes Attrs = null;
		TSBSftpRequestInfo Req = null;
		try
		{
			Attrs = new TElSftpFileAttributes();
			try 
			{
				try 
				{
					// On a malformed packet the client reports error 101 and closes the session.
					// That early return skips setting FSyncRequestComplete, so a synchronous
					// waiter is not marked complete.
					Id = SBSSHUtils.readLength(packet, 0, Size);
					LTemp = new byte[Size];
					SBUtils.sbMove(packet, 4, LTemp, 0, Size - 4);
					parseFileAttributes(LTemp, Size - 4, Attrs);
				}
				catch (Exception e_ox) 
				{
					if (!SBUtils.defaultExceptionHandler(e_ox))
					{
						doError(101, "Invalid Packet");
						doCloseConnection();
						FTunnelConnection.close(false);
						return;
					}
					else throw e_ox;
				}
				TSBSftpRequestInfo[] temp_Req = new TSBSftpRequestInfo[1];
				// The pending request is removed and freed before the handler runs.
				popRequest(Id, temp_Req);
				Req = temp_Req[0];
				Object[] temp_Req1 = new Object[1];
				temp_Req1[0] = Req;
				SBUtils.freeAndNil(temp_Req1);
				Req = (TSBSftpRequestInfo)(temp_Req1[0]);
				if (((TSBSftpFileAttributesEvent)(FOnFileAttributes)).method.code != null)
					((TSBSftpFileAttributesEvent)(FOnFileAttributes)).invoke(this, Attrs);
			}
			finally 
			{
				// The attributes are freed once the handler returns, so a handler must not keep a
				// reference to them.
				Object[] temp_Attrs = new Object[1];
				temp_Attrs[0] = Attrs;
				SBUtils.freeAndNil(temp_Attrs);
				Attrs = (TElSftpFileAttributes)(temp_Attrs[0]);
			}
			FSyncRequestComplete = FSyncRequest;
		}
		finally 
		{
			byte[][] temp_LTemp = new byte[1][];
			temp_LTemp[0] = LTemp;
			SBUtils.releaseArray(temp_LTemp);
			LTemp = temp_LTemp[0];
		}
	}

	/**
	 * Reply layout: a 4-byte Id, then a 4-byte data length, then the data starting at offset 8.
	 */
	final protected void parseData(byte[] packet, int Size)
	{
		int Id = 0;
		int DataLen = 0;
		TSBSftpRequestInfo Req = null;
		int i = 0;
		try 
		{
			Id = SBSSHUtils.readLength(packet, 0, Size);
			DataLen = SBSSHUtils.readLength(packet, 4, Size);
		}
		catch (Exception e_ox) 
		{
			if (!SBUtils.defaultExceptionHandler(e_ox))
			{
				doError(101, "Invalid Packet");
				doCloseConnection();
				FTunnelConnection.close(false);
				return;
			}
			else throw e_ox;
		}
		TSBSftpRequestInfo[] temp_Req = new TSBSftpRequestInfo[1];
		popRequest(Id, temp_Req);
		Req = temp_Req[0];
		Object[] temp_Req2 = new Object[1];
		temp_Req2[0] = Req;
		SBUtils.freeAndNil(temp_Req2);
		Req = (TSBSftpRequestInfo)(temp_Req2[0]);
		// The transfer list is held under the write lock for the whole search. If no transfer
		// claims the Id, the data is dropped.
		FTransferCS.waitToWrite();
		try 
		{
			int temp_I = FTransfers.getCount() - 1;
			// the first transfer that accepts the data stops the search
			for (i = 0; i <= temp_I; i++)
			{
				if (((TElSftpTransferManager)(FTransfers.getItem(i))).processData(Id, packet, 8, DataLen))
					return;
			}
		}
		finally 
		{
			FTransferCS.done();
		}
	}

	final protected void sendOnTransportLayer(int Size, byte typeByte)
	{
		short PacketType = (short)(typeByte & 0xFF);
		int TotalSize = 0;
		TSBSftpRequestInfo requestInfo = null;
		Size++;
		TotalSize = Size;
		// Header layout in FOutBuffer: bytes 0-3 hold the big-endian length, byte 4 holds the
		// packet type, and the body starts at byte 5. Size was just incremented so the length
		// counts the type byte: a 4-byte body gives a length of 5, and 9 bytes are sent.
		FOutBuffer[0] = (byte)((TotalSize >>> 24) & 0xFF);
		FOutBuffer[1] = (byte)((TotalSize >>> 16) & 0xFF & 0xFF);
		FOutBuffer[2] = (byte)((TotalSize >>> 8) & 0xFF & 0xFF);
		FOutBuffer[3] = (byte)(TotalSize & 0xFF & 0xFF);
		FOutBuffer[4] = (byte)PacketType;
		requestInfo = new TSBSftpRequestInfo();
		requestInfo.Id = FCurrentID;
		requestInfo.Request = PacketType;
		pushRequest(requestInfo);
		doSend(FOutBuffer, 0, Size + 4);
		// The Id is advanced only after the send, so a body built from FCurrentID before this call
		// carries the same Id that was pushed.
		FCurrentID++;
	}

	final protected void sendOnTransportLayer(int Size, byte[] Buffer, int StartIndex, int BufferSize, byte typeByte)
	{
		short PacketType = (short)(typeByte & 0xFF);
		int TotalSize = 0;
		TSBSftpRequestInfo requestInfo = null;
		Size++;
		// The length field also counts the trailing Buffer, which is sent as a second write and
		// never copied into FOutBuffer. For example, Size 12 and BufferSize 100 give a length of
		// 113.
		TotalSize = Size + BufferSize;
		FOutBuffer[0] = (byte)((TotalSize >>> 24) & 0xFF);
		FOutBuffer[1] = (byte)((TotalSize >>> 16) & 0xFF & 0xFF);
		FOutBuffer[2] = (byte)((TotalSize >>> 8) & 0xFF & 0xFF);
		FOutBuffer[3] = (byte)(TotalSize & 0xFF & 0xFF);
		FOutBuffer[4] = (byte)PacketType;
		requestInfo = new TSBSftpRequestInfo();
		requestInfo.Id = FCurrentID;
		requestInfo.Request = PacketType;
		pushRequest(requestInfo);
		doSend(FOutBuffer, 0, Size + 4);
		doSend(Buffer, StartIndex, BufferSize);
		FCurrentID++;
	}

	final protected void sendFxpInit()
	{
		// Bytes 5-8 form a big-endian 32-bit version number. The highest of the FVersions bits 64,
		// 32 and 16 selects 6, 5 or 4, otherwise 3.
		FOutBuffer[5] = (byte)0;
		FOutBuffer[6] = (byte)0;
		FOutBuffer[7] = (byte)0;
		if ((FVersions & 64) == 64)
			FOutBuffer[8] = (byte)6;
		else if ((FVersions & 32) == 32)
			FOutBuffer[8] = (byte)5;
		else if ((FVersions & 16) == 16)
			FOutBuffer[8] = (byte)4;
		else FOutBuffer[8] = (byte)3;
		sendOnTransportLayer(4, (byte)1);
	}

	final protected void sendOpenFile(byte[] Filename, int Modes, TElSftpFileAttributes Attributes, int Access)
	{
		byte[] Msg = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		int Md = 0;
		int Flags = 0;
		boolean DefAttr = false;
		TElSftpFileAttributes[] temp_Attributes = null;
		int ToSend = 0;
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
			SBSftp.tickCounter();
		Flags = 0;
		Md = 0;
		// unsigned comparison: protocol version 5 or later
		if ((FSFTPVersion ^ 0x80000000) >= -2147483643)
		{
			if (!FExtendedProperties.getAutoAdjustDesiredAccess())
				Md = FExtendedProperties.getDesiredAccess();
			else 
			{
				if ((Modes & 1) == 1)
					Md |= 1;
				if ((Modes & 2) == 2)
					Md |= 2;
				if ((Modes & 4) == 4)
					Md |= 4;
			}
			// Modes bits 128, 8 and 16 together pick exactly one value from 0 to 4 for the low
			// bits of Flags. The remaining Modes and Access bits are ORed on top of it.
			if ((Modes & 128) != 128)
			{
				if ((Modes & 8) != 8)
				{
					if ((Modes & 16) != 16)
						Flags = 2;
					else Flags = 4;
				}
				else 
				{
					if ((Modes & 16) != 16)
						Flags = 0;
					else Flags = 1;
				}
			}
			else 
			{
				if ((Modes & 16) != 16)
					Flags = 3;
				else Flags = 1;
			}
			if ((Access & 1) == 1)
				Flags |= 64;
			if ((Access & 2) == 2)
				Flags |= 128;
			if ((Access & 4) == 4)
				Flags |= 256;
			if ((Modes & 4) == 4)
				Flags |= 8;
			if ((Modes & 256) == 256)
				Flags |= 16;
			// unsigned comparison: protocol version later than 5
			if ((FSFTPVersion ^ 0x80000000) > -2147483643)
			{
				if ((Access & 8) == 8)
					Flags |= 512;
				if ((Modes & 512) == 512)
					Flags |= 1024;
				if ((Modes & 1024) == 1024)
					Flags |= 2048;
			}
			if ((Modes & 64) == 64)
				Flags |= 32;
		}
		else 
		{
			if ((Modes & 1) == 1)
				Md |= 1;
			if ((Modes & 2) == 2)
				Md |= 2;
			if ((Modes & 4) == 4)
				Md |= 4;
			if ((Modes & 8) == 8)
			{
				Md |= 8;
				if ((Modes & 16) == 16)
					Md |= 16;
				if ((Modes & 32) == 32)
					Md |= 32;
			}
			// On older versions, Modes bit 128 sets the same Md bit 8 as Modes bit 8.
			if ((Modes & 128) == 128)
				Md |= 8;
			if (FVersion == 16)
			{
				if ((Modes & 64) == 64)
					Md |= 64;
			}
		}
		DefAttr = false;
		// Default attributes are created only when none are passed, and they are freed again
		// below. An object supplied by the caller is never freed here.
		if (Attributes == null)
		{
			DefAttr = true;
			temp_Attributes = new TElSftpFileAttributes[1];
			temp_Attributes[0] = Attributes;
			SBSftpCommon.writeDefaultAttributes(temp_Attributes);
			Attributes = temp_Attributes[0];
		}
		// This overwrites the file type on the caller's own Attributes object.
		Attributes.setFileType(TSBSftpFileType.ftFile);
		pushOpenRequest(Modes);
		// The Id written here must match the FCurrentID that sendOnTransportLayer pushes, so
		// nothing may send between this line and that call.
		Tmp1 = SBUtils.getBytes32(FCurrentID);
		Tmp2 = SBSSHUtils.writeString(Filename, false);
		Tmp3 = SBUtils.getBytes32(Md);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp3);
		byte[][] temp_Tmp1 = new byte[1][];
		temp_Tmp1[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp1);
		Tmp1 = temp_Tmp1[0];
		byte[][] temp_Tmp2 = new byte[1][];
temp_Tmp2[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp2);
		Tmp2 = temp_Tmp2[0];
		byte[][] temp_Tmp3 = new byte[1][];
temp_Tmp3[0] = Tmp3;
		SBUtils.releaseArray(temp_Tmp3);
		Tmp3 = temp_Tmp3[0];
		// The Flags word is present only for protocol version 5 or later, and it sits between the
		// access mask and the attributes.
		if ((FSFTPVersion ^ 0x80000000) >= -2147483643)
		{
			Tmp1 = Msg;
			Tmp2 = SBUtils.getBytes32(Flags);
			Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			byte[][] temp_Tmp11 = new byte[1][];
temp_Tmp11[0] = Tmp1;
			SBUtils.releaseArray(temp_Tmp11);
			Tmp1 = temp_Tmp11[0];
			byte[][] temp_Tmp21 = new byte[1][];
temp_Tmp21[0] = Tmp2;
			SBUtils.releaseArray(temp_Tmp21);
			Tmp2 = temp_Tmp21[0];
		}
		Tmp1 = Msg;
		Tmp2 = Attributes.saveToBuffer(FSFTPVersion);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] temp_Tmp12 = new byte[1][];
temp_Tmp12[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp12);
		Tmp1 = temp_Tmp12[0];
		byte[][] temp_Tmp22 = new byte[1][];
temp_Tmp22[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp22);
		Tmp2 = temp_Tmp22[0];
		if (DefAttr)
		{
			Object[] temp_Attributes1 = new Object[1];
			temp_Attributes1[0] = Attributes;
			SBUtils.freeAndNil(temp_Attributes1);
			Attributes = (TElSftpFileAttributes)(temp_Attributes1[0]);
		}
		// The body is placed after the 5-byte header, so FOutBuffer must be at least Msg.length +
		// 5 bytes long.
		SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
		ToSend = Msg != null ? Msg.length : 0;
		byte[][] temp_Msg = new byte[1][];
temp_Msg[0] = Msg;
		SBUtils.releaseArray(temp_Msg);
		Msg = temp_Msg[0];
		sendOnTransportLayer(ToSend, (byte)3);
	}

	final protected void sendOpenDir(byte[] Path)
	{
		byte[] Msg = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		int ToSend = 0;
		Tmp1 = SBUtils.getBytes32(FCurrentID);
		Tmp2 = SBSSHUtils.writeString(Path, false);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] temp_Tmp1 = new byte[1][];
temp_Tmp1[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp1);
		Tmp1 = temp_Tmp1[0];
		byte[][] temp_Tmp2 = new byte[1][];
temp_Tmp2[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp2);
		Tmp2 = temp_Tmp2[0];
		SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
		ToSend = Msg != null ? Msg.length : 0;
		byte[][] temp_Msg = new byte[1][];
temp_Msg[0] = Msg;
		SBUtils.releaseArray(temp_Msg);
		Msg = temp_Msg[0];
		sendOnTransportLayer(ToSend, (byte)11);
	}

	final protected void sendReadDir(byte[] Handle)
	{
		byte[] Msg = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		int ToSend = 0;
		Tmp1 = SBUtils.getBytes32(FCurrentID);
		Tmp2 = SBSSHUtils.writeString(Handle, false);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] temp_Tmp1 = new byte[1][];
temp_Tmp1[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp1);
		Tmp1 = temp_Tmp1[0];
		byte[][] temp_Tmp2 = new byte[1][];
temp_Tmp2[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp2);
		Tmp2 = temp_Tmp2[0];
		SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
		ToSend = Msg != null ? Msg.length : 0;
		byte[][] temp_Msg = new byte[1][];
temp_Msg[0] = Msg;
		SBUtils.releaseArray(temp_Msg);
		Msg = temp_Msg[0];
		sendOnTransportLayer(ToSend, (byte)12);
	}

	final protected void sendClose(byte[] Handle)
	{
		byte[] Msg = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		int ToSend = 0;
		Tmp1 = SBUtils.getBytes32(FCurrentID);
		Tmp2 = SBSSHUtils.writeString(Handle, false);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] temp_Tmp1 = new byte[1][];
temp_Tmp1[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp1);
		Tmp1 = temp_Tmp1[0];
		byte[][] temp_Tmp2 = new byte[1][];
temp_Tmp2[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp2);
		Tmp2 = temp_Tmp2[0];
		SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
		ToSend = Msg != null ? Msg.length : 0;
		byte[][] temp_Msg = new byte[1][];
temp_Msg[0] = Msg;
		SBUtils.releaseArray(temp_Msg);
		Msg = temp_Msg[0];
		sendOnTransportLayer(ToSend, (byte)4);
	}

	final protected void sendRemoveFile(byte[] Filename, int[] CurrentID)
	{
		byte[] Msg = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		int ToSend = 0;
		// The Id is handed back before sending so the caller can match the reply to this request.
		CurrentID[0] = FCurrentID;
		Tmp1 = SBUtils.getBytes32(FCurrentID);
		Tmp2 = SBSSHUtils.writeString(Filename, false);
		Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
		byte[][] temp_Tmp1 = new byte[1][];
temp_Tmp1[0] = Tmp1;
		SBUtils.releaseArray(temp_Tmp1);
		Tmp1 = temp_Tmp1[0];
		byte[][] temp_Tmp2 = new byte[1][];
temp_Tmp2[0] = Tmp2;
		SBUtils.releaseArray(temp_Tmp2);
		Tmp2 = temp_Tmp2[0];
		SBUtils.sbMove(Msg, 0, FOutBuffer, 5, Msg != null ? Msg.length : 0);
		ToSend = Msg != null ? Msg.length : 0;
		byte[][] temp_Msg = new byte[1][];
temp_Msg[0] = Msg;
		SBUtils.releaseArray(temp_Msg);
		Msg = temp_Msg[0];
		sendOnTransportLayer(ToSend, (byte)13);
	}

}
