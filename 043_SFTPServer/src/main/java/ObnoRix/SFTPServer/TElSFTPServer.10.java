package ObnoRix.SFTPServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SFTPCommon.TElSFTPServerBlockEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCloseHandleEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateDirectoryEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateHardLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateSymLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindCloseEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindFirstEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindNextEvent;
import ObnoRix.SFTPCommon.TElSFTPServerOpenFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReadEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReadSymLinkEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReceiveEvent;
import ObnoRix.SFTPCommon.TElSFTPServerUnblockEvent;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpSupportedExtension;
import ObnoRix.SFTPCommon.TElSftpVendorIDExtension;
import ObnoRix.SFTPCommon.TSBSftpErrorEvent;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSFTPServer extends TSBBaseObject 
{
	TSBSftpErrorEvent FOnError;
  
   protected byte[] FInBuffer;
   protected byte[]          FOutBuffer;
   protected TElSharedResource FSharedResource;
   protected int       FInBufferIndex;
   protected boolean          FActive;
   protected TElSftpSupportedExtension FSupported;
   protected byte[] FNewLineConvention;
   protected String FFilenameCharset;
   protected String FNegotiatedCharset;
   protected TNotifyEvent FOnClose;

   protected short FVersion;
   protected short FVersions;
   protected TElSftpVendorIDExtension FClientVendorID;
   protected TElSFTPServerBlockEvent FOnBlock;
   protected TElSFTPServerUnblockEvent FOnUnblock;
   protected TElSFTPServerCloseHandleEvent FOnCloseHandle;
   protected TElSFTPServerCreateDirectoryEvent FOnCreateDirectory;
   protected TElSFTPServerCreateSymLinkEvent FOnCreateSymLink;
   protected TElSFTPServerCreateHardLinkEvent FOnCreateHardLink;

   protected TElSFTPServerFindCloseEvent FOnFindClose;
   protected TElSFTPServerFindFirstEvent FOnFindFirst;
   protected TElSFTPServerFindNextEvent FOnFindNext;
   protected TNotifyEvent FOnOpen;
   protected TElSFTPServerOpenFileEvent FOnOpenFile;
   protected TElSFTPServerReadEvent FOnReadFile;
   protected TElSFTPServerReadSymLinkEvent FOnReadSymLink;
   protected TElSFTPServerReceiveEvent FOnReceive;

   protected ArrayList FHandles;
   protected ArrayList FFileInfos;
   protected int FServerVersion;
   protected boolean FUseUTF8;
   protected boolean FUseUTF8OnSFTP3;
   protected String FRemoteCharset;
   protected TPlConverter FRemoteEncodingToLocal;
   protected TPlConverter FRemoteEncodingFromLocal;

	/**
	 * Tears down the server without firing the close callbacks. Handles are shrunk to zero before
	 * their list is freed, and each file info is freed before the list that holds it.
	 */
	@Override
	public void Destroy()
    {
		int i = 0;
		TElSftpFileInfo fileInfo = null;
    
       // This runs before FHandles is freed, because allocateHandles works on that list.
       allocateHandles(0);
       Object[] tempVar = new Object[1];
       tempVar[0] = FHandles;
       SBUtils.freeAndNil(tempVar);
       FHandles = (ArrayList) tempVar[0];
       {
        int last = FFileInfos.getCount() - 1;
        i = 0;
        if (last >= i)
        {
          // The same pre-decrement pattern as in close() is used, so an empty FFileInfos frees
          // nothing.
          i--;
          do
          {
            i++;
            fileInfo = (TElSftpFileInfo) FFileInfos.getItem(i);
            tempVar = new Object[1];
            tempVar[0] = fileInfo;
            SBUtils.freeAndNil(tempVar);
            fileInfo = (TElSftpFileInfo) tempVar[0];
          }
          while (last > i);
        }
      }
      tempVar = new Object[1];
      tempVar[0] = FSharedResource;
      SBUtils.freeAndNil(tempVar);
      FSharedResource = (TElSharedResource) tempVar[0];
      tempVar = new Object[1];
      tempVar[0] = FFileInfos;
      SBUtils.freeAndNil(tempVar);
      FFileInfos = (ArrayList) tempVar[0];
      tempVar = new Object[1];
      tempVar[0] = FSupported;
      SBUtils.freeAndNil(tempVar);
      FSupported = (TElSftpSupportedExtension) tempVar[0];
      if (FClientVendorID != null)
      {
        tempVar = new Object[1];
        tempVar[0] = FClientVendorID;
        SBUtils.freeAndNil(tempVar);
        FClientVendorID = (TElSftpVendorIDExtension) tempVar[0];
      }
      // The two converters are released as a pair, and only the first one is tested for null.
      if (FRemoteEncodingToLocal != null)
      {
        tempVar = new Object[1];
        tempVar[0] = FRemoteEncodingToLocal;
        SBUtils.freeAndNil(tempVar);
        FRemoteEncodingToLocal = (TPlConverter) tempVar[0];
        tempVar = new Object[1];
        tempVar[0] = FRemoteEncodingFromLocal;
        SBUtils.freeAndNil(tempVar);
        FRemoteEncodingFromLocal = (TPlConverter) tempVar[0];
      }
      byte[][] tempVar2 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempVar2, 0);
      byte[][] _tempVar2 = tempVar2;
      _tempVar2[0] = FInBuffer;
      SBUtils.releaseArray(_tempVar2);
      FInBuffer = _tempVar2[0];
      tempVar2 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempVar2, 0);
      _tempVar2 = tempVar2;
      _tempVar2[0] = FOutBuffer;
      SBUtils.releaseArray(_tempVar2);
      FOutBuffer = _tempVar2[0];
      tempVar2 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempVar2, 0);
      _tempVar2 = tempVar2;
      _tempVar2[0] = FNewLineConvention;
      SBUtils.releaseArray(_tempVar2);
      FNewLineConvention = _tempVar2[0];
      String[] tempVar3 = new String[1];
      system.fpc_initialize_array_unicodestring(tempVar3, 0);
      String[] _tempVar3 = tempVar3;
      _tempVar3[0] = FFilenameCharset;
      SBUtils.releaseString(_tempVar3);
      FFilenameCharset = _tempVar3[0];
      tempVar3 = new String[1];
      system.fpc_initialize_array_unicodestring(tempVar3, 0);
      _tempVar3 = tempVar3;
      _tempVar3[0] = FNegotiatedCharset;
      SBUtils.releaseString(_tempVar3);
      FNegotiatedCharset = _tempVar3[0];
      super.Destroy();
    }

	/**
	 * Releases every allocated handle, fires the close notification, and marks the server
	 * inactive. It is also called from dataAvailable when a packet header is invalid.
	 */
	public final void close()
	{
		String errstr = "";
		int errcode = 0;
		int I = 0;
		TSBSftpHandle handle = null;

		// All handle cleanup and state reset happen under the write lock. The finally block
		// releases it even if a close callback throws.
		FSharedResource.waitToWrite();
		try
		{
			int last = FHandles.getCount() - 1;
			I = 0;
			if (last >= I)
			{
				// The index is decremented so the pre-increment in the do-while visits 0 through
				// last. The whole loop is skipped when the list is empty.
				I--;
				do
				{
					I++;
					handle = getHandles(I);
					if (handle.getAllocated())
					{
						// release whatever the application still holds for this handle
						TObject data = handle.getData();
						int[] tempVar = new int[1];
						tempVar[0] = errcode;
						String[] tempVar2 = new String[1];
						system.fpc_initialize_array_unicodestring(tempVar2, 0);
						tempVar2[0] = errstr;
						// Directory handles are released through the find-close callback, and file
						// handles through the close-handle callback. The error code and text
						// returned by each callback are carried to the next call and then dropped.
						if (!handle.getDirectory())
						{
							doCloseHandle(data, tempVar, tempVar2);
						}
						else
						{
							doFindClose(data, tempVar, tempVar2);
						}
						errcode = tempVar[0];
						errstr = tempVar2[0];
						// The handle is marked unallocated after its callback, so a second close()
						// does not release the same data again.
						handle.setAllocated(false);
					}
				}
				while (last > I);
			}
			doClose();
			// Any partially received packet is discarded, so a later dataAvailable starts at a
			// packet boundary.
			FInBufferIndex = 0;
			FActive = false;
		}
		finally
		{
			FSharedResource.done();
		}
	}
  
	/**
	 * Receives as much data as fits in the input buffer, then dispatches each complete
	 * length-prefixed packet it holds.
	 */
	public final void dataAvailable()
  {
		int i = 0;
		int psize = 0;
		TSBInteger bytesTransfered = new TSBInteger();
		byte[] B = new byte[0];

		// The count starts at 0, so if doReceive reports nothing, FInBufferIndex stays unchanged.
		TSBInteger.assign(0).fpcDeepCopy(bytesTransfered);
      
		FSharedResource.waitToWrite();
      
		try{
			// free room left in the input buffer (132072 is the maximum packet size)
			i = 132072 - FInBufferIndex;
			// When the buffer is already full, i is 0 and nothing is received, but buffered
			// packets are still parsed below.
			if (i > 0)
			{
				byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = B;
				SBUtils.setLength(tempVar, i);
				B = tempVar[0];
				try
				{
					tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar, 0);
					tempVar[0] = B;
					doReceive(tempVar, i, bytesTransfered);
					B = tempVar[0];
					// Only the reported byte count is appended. Because i never exceeds 132072 -
					// FInBufferIndex, FInBuffer must hold at least 132072 bytes for this copy to
					// stay in range.
					SBUtils.sbMove(B, 0, FInBuffer, FInBufferIndex, TSBInteger.assign(bytesTransfered));
				}
				finally
				{
					// The temporary receive buffer is released even if doReceive or the copy
					// throws. The lock is released in the outer finally.
					byte[][] tempVar3 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar3, 0);
					tempVar3[0] = B;
					SBUtils.releaseArray(tempVar3);
					B = tempVar3[0];
				}
				FInBufferIndex = TSBInteger.assign(TSBInteger.plus(FInBufferIndex, bytesTransfered));
			}
			// One read can hold several packets, or a packet and a partial one. The loop
			// dispatches every complete packet and leaves a trailing partial one buffered for the
			// next call.
			while (true)
			{
				if (FInBufferIndex >= 4)
				{
					// 4-byte big-endian packet length
					int tempVar2 = (FInBuffer[1] & 0xff) << 16;
					tempVar2 = (FInBuffer[0] & 0xff) << 24 | tempVar2;
					tempVar2 = (FInBuffer[2] & 0xff) << 8 | tempVar2;
					// For header bytes 00 00 01 00, psize is 256, and the packet is complete only
					// once 260 bytes are buffered.
					psize = FInBuffer[3] & 0xff | tempVar2;
					// The length is checked before the completeness test, so a bad header ends the
					// session at once instead of waiting for more data. Zero is rejected along
					// with anything above 132072.
					if ((psize < 1) || (psize > 132072))
					{
						doError(101, "Invalid packet size");
						close();
						return;
					}
					if (psize + 4 > FInBufferIndex)
					{
						break;//there is no full packet in FInBuffer
					}
					
					// The 4-byte length header is removed before dispatch, so dispatchDataPacket
					// sees the packet body at offset 0 with exactly psize bytes. FInBufferIndex
					// then counts only the body plus any bytes after it.
					SBUtils.sbMove(FInBuffer, 4, FInBuffer, 0, FInBufferIndex - 4);
					FInBufferIndex = FInBufferIndex - 4;

					dispatchDataPacket(psize);
					// Whatever follows the dispatched packet moves to the front. For example, with
					// 20 bytes buffered and psize 5, the header shift leaves 16 and this shift
					// leaves 11, which are the start of the next packet.
					SBUtils.sbMove(FInBuffer, psize, FInBuffer, 0, FInBufferIndex - psize);
					FInBufferIndex = FInBufferIndex - psize;
				}
				else
				{
					break;
				}
			}
		}
		finally
		{
			FSharedResource.done();
		}
	}

	public final void open()
  {
		// The license is checked before the lock is taken. A failed check throws EElLicenseError
		// and leaves FActive and the buffer index untouched.
		SBUtils.checkLicenseKey();

      	if(!SBUtils.getLicense().contains(TSBLicenseType.ltSFTPS))
		{
          throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
    
      	FSharedResource.waitToWrite();
		try
		{
			// Any bytes left from an earlier session are dropped before the server is marked
			// active.
			FInBufferIndex = 0;
			FActive = true;
		}
		finally
		{
			FSharedResource.done();
      	}
	}
  
	public boolean getActive()
    {
    	boolean Result = false;
   		Result = FActive;
    	return Result;
    }
    
    public int getServerVersion()
  	{
    	int result = 0;
    	result = FServerVersion;
      	return result;
  	}
  
  	public void setServerVersion(int value) 
  	{
    	FServerVersion = value;
    }
  
    public byte[] getNewLineConvention()
  	{
    	byte[]result = new byte[0];
    	result = FNewLineConvention;
     	return result;
  	}

	public void setNewLineConvention(byte[] value)
    {
  		FNewLineConvention = value;
    }

	public String getNegotiatedCharset()
	{
		String result = "";
	    result = FNegotiatedCharset;
	    return result;
	}
  
	public short getVersion()
	{
		short result = 0;
    	result = FVersion;
    	return result;
  	}
  
	public boolean getUseUTF8()
	{
		boolean result = false;
     	result = FUseUTF8;
      	return result;
 	}
  
  public void setUseUTF8(boolean value)
  {
    FUseUTF8 = value;
  }

  public boolean getUseUTF8OnSFTP3()
  {
    boolean Result = false;
   Result = FUseUTF8OnSFTP3;
    return Result;
  }
  
  public void setUseUTF8OnSFTP3(boolean value)
  {
    FUseUTF8OnSFTP3 = value;
  }

  public String getRemoteCharset()
  {
    String Result = "";
    Result = FRemoteCharset;
    return Result;
  }
  
public TElSftpSupportedExtension getSupported()
  {
    TElSftpSupportedExtension Result = null;
    Result = FSupported;
    return Result;
  }
  
 public TElSftpVendorIDExtension getClientVendorID()
  {
    TElSftpVendorIDExtension Result = null;
    Result = FClientVendorID;
    return Result;
  }
  
 public String getFilenameCharset()
  {
    String Result = "";
    Result = FFilenameCharset;
    return Result;
  }
  
 public void setFilenameCharset(String value)
  {
    FFilenameCharset = value;
  }
  
 public short getVersions()
  {
    short Result = 0;
    Result = FVersions;
    return Result;
  }
  
 public void setVersions(short value)
  {
    FVersions = value;
  }
  
 /**
  * The getter returns a deep copy, so changing the returned event does not change the handler the
  * server stores.
  */
 public TElSFTPServerBlockEvent getOnBlock()
 {
	 TElSFTPServerBlockEvent Result = new TElSFTPServerBlockEvent();
	 FOnBlock.fpcDeepCopy(Result);
	 return Result;
 }
 
 
 /**
  * The setter copies into the existing field object instead of replacing it, so FOnBlock must
  * already be non-null. Later changes to the argument do not affect the server. All event
  * accessors below follow this same pattern.
  */
 public void setOnBlock(TElSFTPServerBlockEvent value)
   {
	 value.fpcDeepCopy(FOnBlock);
   }
 
public TElSFTPServerUnblockEvent getOnUnblock()
   {
     TElSFTPServerUnblockEvent Result = new TElSFTPServerUnblockEvent();
     FOnUnblock.fpcDeepCopy(Result);

	 return Result;
   }
 public void setOnUnblock(TElSFTPServerUnblockEvent value)
   {
	  value.fpcDeepCopy(FOnUnblock);
   }
   
 public TNotifyEvent getOnClose()
   {
	 TNotifyEvent Result = new TNotifyEvent();
	 FOnClose.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnClose(TNotifyEvent value)
   {
     value.fpcDeepCopy(FOnClose);
   }
   
 public TElSFTPServerCloseHandleEvent getOnCloseHandle()
   {
	 TElSFTPServerCloseHandleEvent Result = new TElSFTPServerCloseHandleEvent();
	 FOnCloseHandle.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnCloseHandle(TElSFTPServerCloseHandleEvent value)
   {
     value.fpcDeepCopy(FOnCloseHandle);
   }
   
 public TElSFTPServerCreateDirectoryEvent getOnCreateDirectory()
   {
	 TElSFTPServerCreateDirectoryEvent Result = new TElSFTPServerCreateDirectoryEvent();
	 FOnCreateDirectory.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnCreateDirectory(TElSFTPServerCreateDirectoryEvent value)
   {
     value.fpcDeepCopy(FOnCreateDirectory);
   }
   
   public TElSFTPServerCreateSymLinkEvent getOnCreateSymLink()
   {
     TElSFTPServerCreateSymLinkEvent Result = new TElSFTPServerCreateSymLinkEvent();
	 FOnCreateSymLink.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnCreateSymLink(TElSFTPServerCreateSymLinkEvent value)
   {
	 value.fpcDeepCopy(FOnCreateSymLink);
   }
   
 public TElSFTPServerCreateHardLinkEvent getOnCreateHardLink()
   {
	 TElSFTPServerCreateHardLinkEvent Result = new TElSFTPServerCreateHardLinkEvent();
	 FOnCreateHardLink.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnCreateHardLink(TElSFTPServerCreateHardLinkEvent value)
   {
	 value.fpcDeepCopy(FOnCreateHardLink);
   }
   
 public TSBSftpErrorEvent getOnError()
   {
	 TSBSftpErrorEvent Result = new TSBSftpErrorEvent();
	 FOnError.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void setOnError(TSBSftpErrorEvent value)
   {
	 value.fpcDeepCopy(FOnError);
   }
   
 public TElSFTPServerFindCloseEvent getOnFindClose()
   {
	 TElSFTPServerFindCloseEvent Result = new TElSFTPServerFindCloseEvent();
	 FOnFindClose.fpcDeepCopy(Result);
	 return Result;
   }
   
   
   public void setOnFindClose(TElSFTPServerFindCloseEvent value)
   {
	 value.fpcDeepCopy(FOnFindClose);
   }
   
 public TElSFTPServerFindFirstEvent getOnFindFirst()
   {
	 TElSFTPServerFindFirstEvent Result = new TElSFTPServerFindFirstEvent();
	 FOnFindFirst.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void   setOnFindFirst(TElSFTPServerFindFirstEvent value)
   {
	 value.fpcDeepCopy(FOnFindFirst);
   }
   
 
   public TElSFTPServerFindNextEvent getOnFindNext()
   {
	 TElSFTPServerFindNextEvent Result = new TElSFTPServerFindNextEvent();
	 FOnFindNext.fpcDeepCopy(Result);
	 return Result;
   }
   
   public void setOnFindNext(TElSFTPServerFindNextEvent value)
   {
	 value.fpcDeepCopy(FOnFindNext);
   }
   
 public TNotifyEvent getOnOpen()
   {
	 TNotifyEvent Result = new TNotifyEvent();
	 FOnOpen.fpcDeepCopy(Result);
	 return Result;
   }
   
   
   public void setOnOpen(TNotifyEvent value)
   {
	 value.fpcDeepCopy(FOnOpen);
   }
   
 public TElSFTPServerOpenFileEvent getOnOpenFile()
   {
	 TElSFTPServerOpenFileEvent Result = new TElSFTPServerOpenFileEvent();
	 FOnOpenFile.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void setOnOpenFile(TElSFTPServerOpenFileEvent value)
   {
	 value.fpcDeepCopy(FOnOpenFile);
   }

 public TElSFTPServerReadEvent getOnReadFile()
   {
	 TElSFTPServerReadEvent Result = new TElSFTPServerReadEvent();
	 FOnReadFile.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void setOnReadFile(TElSFTPServerReadEvent value)
   {
	value.fpcDeepCopy(FOnReadFile);
   }
   
 public TElSFTPServerReadSymLinkEvent getOnReadSymLink()
   {
	 TElSFTPServerReadSymLinkEvent Result = new TElSFTPServerReadSymLinkEvent();
	 FOnReadSymLink.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void setOnReadSymLink(TElSFTPServerReadSymLinkEvent value)
   {
	 value.fpcDeepCopy(FOnReadSymLink);
   }
   
 public TElSFTPServerReceiveEvent getOnReceive()
   {
	 TElSFTPServerReceiveEvent Result = new TElSFTPServerReceiveEvent();
	 FOnReceive.fpcDeepCopy(Result);
	 return Result;
   }
   
   
 public void setOnReceive(TElSFTPServerReceiveEvent value)
   {
	 value.fpcDeepCopy(FOnReceive);
   }

}
