package ObnoRix.SFTPClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.SBSftpCommon;
import ObnoRix.SFTPCommon.TElSftpCheckFileExtension;
import ObnoRix.SFTPCommon.TElSftpCopyDataExtension;
import ObnoRix.SFTPCommon.TElSftpCopyFileExtension;
import ObnoRix.SFTPCommon.TElSftpHomeDirectoryExtension;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TElSftpSpaceAvailableExtension;
import ObnoRix.SFTPCommon.TElSftpStatvfsExtension;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SFTPCommon.TSBSftpExtendedAttribute;
import ObnoRix.SSHCommon.SBSSHUtils;
import org.freepascal.rtl.system;

/**
 * SFTP client requests whose synchronous forms wait on FSyncRequest and FSyncRequestComplete. Each
 * xxxSync wrapper needs synchronous mode and turns a false result into an EElSFTPError carrying
 * FLastSyncError and FLastSyncComment.
 */
public class TElSftpClient extends TSBBaseObject
{
	/**
	 * Operation the synchronous wait loops are waiting for. It is soNone while no synchronous call
	 * is pending.
	 */
	protected TElSftpOperation FSyncRequest;
	/**
	 * A wait loop ends once this matches FSyncRequest. Both are reset to soNone after each wait.
	 */
	protected TElSftpOperation FSyncRequestComplete;
	/**
	 * Compared as unsigned, so a negative value counts as a very high version.
	 */
	protected int FSFTPVersion;
	protected boolean FUseUTF8;
	protected String FRemoteCharset;
	protected String FLastSyncComment;
	protected int FLastSyncError;
	
	/**
	 * Sends any text still cached for a text handle as one write at the handle's real offset. An
	 * empty or null cache returns true without sending anything. In asynchronous mode, true only
	 * means the write was queued.
	 */
	public final boolean finalizeTextWrite(byte[] Handle)
	{
		try
		{
			boolean result;
			int ID;
			byte[] Cache;
			
			ID = 0;
			Cache = new byte[0];
			if (!getActive())
			{
				doError(6, "SFTP component not connected");
				result = false;
				return result;
			}
			if (!isTextHandle(Handle))
			{
				doError(105, "The supplied handle is not a text file handle");
				result = false;
				return result;
			}
			try
			{
				result = true;
				Cache = getCacheForTextHandle(Handle);
				if ((Cache != null ? Cache.length : 0) == 0)
				{
					return result;
				}
				if (getSynchronousMode())
				{
					// Set before the send so the completion can be matched against it while the
					// loop below waits.
					FSyncRequest = TElSftpOperation.soWrite;
				}
				// The cache is cleared before sending, so later text writes start from an empty
				// cache even if the send fails.
				setCacheForTextHandle(Handle, SBUtils.emptyArray());
				int[] tempID_0 = new int[1];
				tempID_0[0] = ID;
				sendWrite(Handle, getRealOffsetForTextHandle(Handle), Cache, 0, Cache != null ? Cache.length : 0, tempID_0);
				ID = tempID_0[0];
				if (getSynchronousMode())
				{
					// The loop also stops when the message loop returns false. The result then
					// depends on whatever FLastSyncError holds at that point.
					while (FSyncRequest.fpcOrdinal() != FSyncRequestComplete.fpcOrdinal() && getMessageLoop().invoke())
						Thread.sleep(0L);
					FSyncRequest = TElSftpOperation.soNone;
					FSyncRequestComplete = TElSftpOperation.soNone;
					// This method never clears FLastSyncError itself, so the Sync wrapper's reset
					// keeps an earlier error from failing this call.
					if (FLastSyncError != 0)
						result = false;
					else
						result = true;
				}
			}
			finally
			{
				byte[][] tempCache_0;
				tempCache_0 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempCache_0, 0);
				tempCache_0[0] = Cache;
				SBUtils.releaseArray(tempCache_0);
				Cache = tempCache_0[0];
			}
			return result;
		}
		catch (Throwable undeclared$)
		{
			// Every throwable, including InterruptedException from Thread.sleep, goes through
			// rethrow$, so the method needs no throws clause.
			throw rethrow$(undeclared$);
		}
	}
	
	public final void finalizeTextWriteSync(byte[] Handle)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		// Cleared first so a failure reports this call's error and not one left over from an
		// earlier request.
		FLastSyncError = 0;
		if (!finalizeTextWrite(Handle))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	public final boolean extensionCmd(String Extension)
	{
		boolean result;
		result = extensionCmd(Extension, SBUtils.emptyArray());
		return result;
	}
	
	public final void extensionCmdSync(String Extension, byte[] DataBuffer)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!extensionCmd(Extension, DataBuffer))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	public final void extensionCmdSync(String Extension)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!extensionCmd(Extension))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * The name is converted to bytes and then re-encoded by encodeString in the byte[] overload.
	 */
	public final boolean extensionCmd(String Extension, byte[] DataBuffer)
	{
		boolean result;
		result = extensionCmd(SBUtils.bytesOfString(Extension), DataBuffer);
		return result;
	}
	
	public final boolean extensionCmd(byte[] Extension)
	{
		boolean result;
		result = extensionCmd(Extension, SBUtils.emptyArray());
		return result;
	}
	
	/**
	 * Sends an extended request. Below protocol version 3 it throws error 8 instead of returning
	 * false. When not connected it reports error 6 through doError and returns false.
	 */
	public final boolean extensionCmd(byte[] Extension, byte[] DataBuffer)
	{
		try
		{
			boolean result;
			byte[] Tmp;
			
			Tmp = new byte[0];
			result = false;
			if (!getActive())
			{
				doError(6, "SFTP component not connected");
				return result;
			}
			// unsigned comparison: protocol version 3 or later is required
			if ((FSFTPVersion ^ 0x80000000) >= -2147483645)
			{
				result = true;
				Tmp = encodeString(SBUtils.stringOfBytes(Extension));
				
				sendExtended(Tmp, DataBuffer);
				byte[][] tempTmp_0;
				tempTmp_0 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempTmp_0, 0);
				tempTmp_0[0] = Tmp;
				// Tmp is released as soon as it has been sent, since it is not used again.
				SBUtils.releaseArray(tempTmp_0);
				Tmp = tempTmp_0[0];
				if (getSynchronousMode())
				{
					// Unlike finalizeTextWrite, the wait target is set after the send, and
					// FLastSyncError is cleared here.
					FSyncRequest = TElSftpOperation.soExtension;
					FLastSyncError = 0;
					while (FSyncRequest.fpcOrdinal() != FSyncRequestComplete.fpcOrdinal() && getMessageLoop().invoke())
					{
						Thread.sleep(0L);
					}
					FSyncRequest = TElSftpOperation.soNone;
					FSyncRequestComplete = TElSftpOperation.soNone;
					// A status of 1 also counts as success, not only 0.
					if (FLastSyncError == 0 || FLastSyncError == 1)
					{
						result = true;
					}
					else
					{
						result = false;
					}
				}
			}
			else
			{
				throw new EElSFTPError(8, "Unsupported operation", (byte) 0);
			}
			return result;
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}
	
	/**
	 * Asks the server to move a text handle to a given line. The payload is the written handle
	 * followed by the line number as 8 bytes from getBytes64. An unsupported version is reported
	 * through doError(104) and returns false; it does not throw.
	 */
	public final boolean textSeek(byte[] Handle, long LineNumber)
	{
		boolean result;
		byte[] Msg;
		byte[] Tmp1;
		byte[] Tmp2;
		
		Msg = new byte[0];
		Tmp1 = new byte[0];
		Tmp2 = new byte[0];
		result = false;
		if (!getActive())
		{
			doError(6, "SFTP component not connected");
		}
		// unsigned comparison: protocol version 4 or later is required
		else if ((FSFTPVersion ^ 0x80000000) >= -2147483644)
		{
			Tmp1 = SBSSHUtils.writeString(Handle, false);
			Tmp2 = SBUtils.getBytes64(LineNumber);
			Msg = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			byte[][] tempTmp1_0;
			tempTmp1_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempTmp1_0, 0);
			tempTmp1_0[0] = Tmp1;
			SBUtils.releaseArray(tempTmp1_0);
			Tmp1 = tempTmp1_0[0];
			byte[][] tempTmp2_0;
			tempTmp2_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempTmp2_0, 0);
			tempTmp2_0[0] = Tmp2;
			SBUtils.releaseArray(tempTmp2_0);
			Tmp2 = tempTmp2_0[0];
			
			try {
				// Msg is released in the finally block whether the send succeeds or throws.
				result = extensionCmd("text-seek", Msg);
			}
			finally {
				byte[][] tempMsg_0;
				tempMsg_0 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempMsg_0, 0);
				tempMsg_0[0] = Msg;
				SBUtils.releaseArray(tempMsg_0);
				Msg = tempMsg_0[0];
			}
		}
		else
		{
			doError(104, "Unsupported operation");
			result = false;
		}
		return result;
	}
	
	public final void textSeekSync(byte[] Handle, long LineNumber)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!textSeek(Handle, LineNumber))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	public final boolean sendVendorID(TElSftpVendorIDExtension VendorID)
	{
		boolean result;
		// Must run before getExtData so the payload reflects the fields currently set on VendorID.
		VendorID.saveToBuffer();
		result = extensionCmd(SBUtils.stringOfBytes(VendorID.getExtType()), VendorID.getExtData());
		return result;
	}
	
	public final void sendVendorIDSync(TElSftpVendorIDExtension VendorID)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!sendVendorID(VendorID))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * Asks for a hash of a remote file by name. The name is encoded with the client's UTF-8 and
	 * charset settings.
	 */
	public final boolean requestFileHash(String FileName, long StartOffset, long Length, int BlockSize)
	{
		boolean result;
		TElSftpCheckFileExtension CheckFileExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		CheckFileExt = new TElSftpCheckFileExtension();
		CheckFileExt.setUseUTF8(FUseUTF8);
		CheckFileExt.setRemoteCharset(FRemoteCharset);
		CheckFileExt.setName(FileName);
		CheckFileExt.setStartOffset(StartOffset);
		CheckFileExt.setDataLength(Length);
		CheckFileExt.setBlockSize(BlockSize);
		CheckFileExt.saveToBuffer();
		ExtData = CheckFileExt.getExtData();
		Object[] tempCheckFileExt_0 = new Object[1];
		tempCheckFileExt_0[0] = CheckFileExt;
		// The extension object is freed before sending. Only the ExtData taken out just above is
		// used after this point.
		SBUtils.freeAndNil(tempCheckFileExt_0);
		CheckFileExt = (TElSftpCheckFileExtension)tempCheckFileExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_CHECK_FILE_NAME), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void requestFileHashSync(String FileName, long StartOffset, long Length, int BlockSize)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!requestFileHash(FileName, StartOffset, Length, BlockSize))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * Asks for a hash of an open handle. No charset settings are applied because no name is
	 * encoded.
	 */
	public final boolean requestFileHashByHandle(byte[] Handle, long StartOffset, long Length, int BlockSize)
	{
		boolean result;
		TElSftpCheckFileExtension CheckFileExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		CheckFileExt = new TElSftpCheckFileExtension();
		CheckFileExt.setHandle(Handle);
		CheckFileExt.setStartOffset(StartOffset);
		CheckFileExt.setDataLength(Length);
		CheckFileExt.setBlockSize(BlockSize);
		CheckFileExt.saveToBuffer();
		ExtData = CheckFileExt.getExtData();
		Object[] tempCheckFileExt_0 = new Object[1];
		tempCheckFileExt_0[0] = CheckFileExt;
		SBUtils.freeAndNil(tempCheckFileExt_0);
		CheckFileExt = (TElSftpCheckFileExtension)tempCheckFileExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_CHECK_FILE_HANDLE), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void requestFileHashByHandleSync(byte[] Handle, long StartOffset, long Length, int BlockSize)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!requestFileHashByHandle(Handle, StartOffset, Length, BlockSize))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	public final boolean queryAvailableSpace(String Path)
	{
		boolean result;
		TElSftpSpaceAvailableExtension SpaceAvailExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		SpaceAvailExt = new TElSftpSpaceAvailableExtension();
		SpaceAvailExt.setUseUTF8(FUseUTF8);
		SpaceAvailExt.setRemoteCharset(FRemoteCharset);
		SpaceAvailExt.setPath(Path);
		SpaceAvailExt.saveToBuffer();
		ExtData = SpaceAvailExt.getExtData();
		Object[] tempSpaceAvailExt_0 = new Object[1];
		tempSpaceAvailExt_0[0] = SpaceAvailExt;
		SBUtils.freeAndNil(tempSpaceAvailExt_0);
		SpaceAvailExt = (TElSftpSpaceAvailableExtension)tempSpaceAvailExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_SPACE_AVAILABLE), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void queryAvailableSpaceSync(String Path)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!queryAvailableSpace(Path))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	public final boolean queryHomeDirectory(String Username)
	{
		boolean result;
		TElSftpHomeDirectoryExtension HomeDirExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		HomeDirExt = new TElSftpHomeDirectoryExtension();
		HomeDirExt.setUseUTF8(FUseUTF8);
		HomeDirExt.setRemoteCharset(FRemoteCharset);
		HomeDirExt.setUsername(Username);
		HomeDirExt.saveToBuffer();
		ExtData = HomeDirExt.getExtData();
		Object[] tempHomeDirExt_0 = new Object[1];
		tempHomeDirExt_0[0] = HomeDirExt;
		SBUtils.freeAndNil(tempHomeDirExt_0);
		HomeDirExt = (TElSftpHomeDirectoryExtension)tempHomeDirExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_HOME_DIRECTORY), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void queryHomeDirectorySync(String Username)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!queryHomeDirectory(Username))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	public final boolean queryStatVFS(String Path)
	{
		boolean result;
		TElSftpStatvfsExtension StatExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		StatExt = new TElSftpStatvfsExtension();
		// Here the free is in a finally block, so StatExt is released even if saveToBuffer or
		// getExtData throws.
		try {
			StatExt.setUseUTF8(FUseUTF8);
			StatExt.setRemoteCharset(FRemoteCharset);
			StatExt.setPath(Path);
			StatExt.saveToBuffer();
			ExtData = ((TSBSftpExtendedAttribute)StatExt).getExtData();
		}
		finally {
			Object[] tempStatExt_0 = new Object[1];
			tempStatExt_0[0] = StatExt;
			SBUtils.freeAndNil(tempStatExt_0);
			StatExt = (TElSftpStatvfsExtension)tempStatExt_0[0];
		}
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_STATVFS), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void queryStatVFSSync(String Path)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!queryStatVFS(Path))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	public final boolean copyRemoteFile(String Source, String Destination, boolean Overwrite)
	{
		boolean result;
		TElSftpCopyFileExtension CopyFileExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		CopyFileExt = new TElSftpCopyFileExtension();
		CopyFileExt.setUseUTF8(FUseUTF8);
		CopyFileExt.setRemoteCharset(FRemoteCharset);
		CopyFileExt.setSource(Source);
		CopyFileExt.setDestination(Destination);
		CopyFileExt.setOverwrite(Overwrite);
		CopyFileExt.saveToBuffer();
		ExtData = CopyFileExt.getExtData();
		Object[] tempCopyFileExt_0 = new Object[1];
		tempCopyFileExt_0[0] = CopyFileExt;
		SBUtils.freeAndNil(tempCopyFileExt_0);
		CopyFileExt = (TElSftpCopyFileExtension)tempCopyFileExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_COPY_FILE), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
	public final void copyRemoteFileSync(String Source, String Destination, boolean Overwrite)
	{
		if (!getSynchronousMode())
		{
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}
		FLastSyncError = 0;
		if (!copyRemoteFile(Source, Destination, Overwrite))
		{
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}
	}
	
	/**
	 * Copies DataLength bytes between two open handles at the given offsets. Only the handles and
	 * numbers are encoded, so no charset settings apply.
	 */
	public final boolean copyRemoteData(byte[] ReadFrom, long ReadFromOffset, byte[] WriteTo, long WriteToOffset, long DataLength)
	{
		boolean result;
		TElSftpCopyDataExtension CopyDataExt;
		byte[] ExtData;
		
		ExtData = new byte[0];
		result = false;
		
		CopyDataExt = new TElSftpCopyDataExtension();
		CopyDataExt.setReadHandle(ReadFrom);
		CopyDataExt.setReadOffset(ReadFromOffset);
		CopyDataExt.setWriteHandle(WriteTo);
		CopyDataExt.setWriteOffset(WriteToOffset);
		CopyDataExt.setDataLength(DataLength);
		CopyDataExt.saveToBuffer();
		ExtData = CopyDataExt.getExtData();
		Object[] tempCopyDataExt_0 = new Object[1];
		tempCopyDataExt_0[0] = CopyDataExt;
		SBUtils.freeAndNil(tempCopyDataExt_0);
		CopyDataExt = (TElSftpCopyDataExtension)tempCopyDataExt_0[0];
		try {
			result = extensionCmd(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_COPY_DATA), ExtData);
		}
		finally {
			byte[][] tempExtData_0;
			tempExtData_0 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempExtData_0, 0);
			tempExtData_0[0] = ExtData;
			SBUtils.releaseArray(tempExtData_0);
			ExtData = tempExtData_0[0];
		}
		return result;
	}
	
}
