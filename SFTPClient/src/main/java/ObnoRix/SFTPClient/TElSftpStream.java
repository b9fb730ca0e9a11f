/*
 * Presents one remote SFTP file as a seekable TElStream over a handle opened through a
 * TElSftpClient owner. Each remote call saves the owner's synchronous mode, forces it on, calls a
 * *Sync method and restores the mode in a finally block. The position lives only in FPosition and
 * is sent with every request. The size is cached in FSize and is re-queried only while FModified
 * is set. Destroy closes the handle.
 */
package ObnoRix.SFTPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TSBSftpFileAttributesEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSftpStream extends TElStream
 {

	TElSftpClient FOwner;

	byte[] FHandle;

	TElSftpFileAttributes FAttributes;

	long FPosition;

	long FSize;

	/**
	 * True while FSize may be stale. It starts true and each write sets it, so the next size query
	 * goes to the server.
	 */
	boolean FModified;

	final void handleAttributes(TObject Sender, TElSftpFileAttributes Attributes)
	{
		Attributes.copyTo(FAttributes);
	}

	final long getFileSize()
	{
		try
		{
			long result = 0;
			TSBSftpFileAttributesEvent OldEvent;
			boolean Mode;

			OldEvent = new TSBSftpFileAttributesEvent();

			if(!FModified)
			{
				result = FSize;
			}
			else
			{
				Mode = FOwner.getSynchronousMode();
				FOwner.setSynchronousMode(true);
				((FpcBaseProcVarType)(FOwner.getOnFileAttributes())).fpcDeepCopy(OldEvent);
				
				// The caller's handler, copied into OldEvent, is swapped for handleAttributes so
				// the reply lands in FAttributes. The finally restores it even when the request
				// fails.
				FOwner.setOnFileAttributes(new TSBSftpFileAttributesEvent (this, "handleAttributes", new Class[]{TObject.class, TElSftpFileAttributes.class}));
				
				try
				{
					try
					{
						FOwner.requestAttributesSync(FHandle);
					}
					catch(EElSFTPError e)
					{
						throw new java.io.IOException();
					}

				}
				finally
				{
					FOwner.setSynchronousMode(Mode);
					FOwner.setOnFileAttributes(OldEvent);
				}

				FSize = FAttributes.getSize();
				FModified = false;
				result = FSize;
			}

			return result;
		}
		catch(Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
	}

	final void setFileSize(long NewSize)
	{
		byte[] TmpBuf = new byte[0];
		long Count;
		long TailSize;
		long CurrSize;

		Count = 0l;
		TailSize = 0l;

		CurrSize = getFileSize();

		if(CurrSize != NewSize)
		{
			// Only growth is supported. The buffer is appended at the end in 1 MiB writes plus one
			// tail write. For example, current 500000 and new 2700000 give a gap of 2200000, so
			// Count is 2 (2097152 bytes) and TailSize is 102848. FPosition is left at the new end.
			if(CurrSize <= NewSize)
			{
				TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[1048576], false, true);
				
				Count = 1048576;
				
				Count = (NewSize - CurrSize) / Count;
				
				TailSize = (NewSize - CurrSize) % 1048576;
				seek(0, TSBSeekOrigin.soFromEnd);

				while((Count > 0))
				{
					write(TmpBuf, 0, 1048576);
					--Count;
				}

				if(TailSize > 0)
				{
					write(TmpBuf, 0, (int)TailSize);
				}

			}
			else
			{
				throw new UnsupportedOperationException();
			}

		}

	}

	final void cleanup()
	{
		boolean Mode;

		Mode = FOwner.getSynchronousMode();
		FOwner.setSynchronousMode(true);

		try
		{
			try
			{
				FOwner.closeHandleSync(FHandle);
			}
			catch(Exception e)
			{
				if(SBUtils.defaultExceptionHandler(e))
					throw e;
			}

			{
				// freeAndNil takes a one-element array as a by-reference slot. The field is
				// reloaded from that slot, so it holds whatever freeAndNil leaves there.
				Object[] holder = new Object[1];
				holder[0] = FAttributes;
				SBUtils.freeAndNil(holder);
				FAttributes = (TElSftpFileAttributes)holder[0];
			}

		}
		finally
		{
			FOwner.setSynchronousMode(Mode);
		}

	}


	protected TElSftpStream(TElSftpClient AOwner, String Filename, int Modes) 
	{
		super();

		try
		{
			boolean Mode;

			FAttributes = new TElSftpFileAttributes();
			FOwner = AOwner;
			
			FPosition = 0;
			FSize = 0;
			FModified = true;

			Mode = FOwner.getSynchronousMode();
			FOwner.setSynchronousMode(true);
			
			try
			{
				try
				{
					FHandle = FOwner.openFileSync(Filename, Modes, null);
				}
				catch(EElSFTPError E)
				{
					throw new java.io.FileNotFoundException(E.getMessage());
				}

			}
			finally
			{
				FOwner.setSynchronousMode(Mode);
			}
		}
		catch(Throwable undeclared)
		{
			throw rethrow(undeclared);
		}

	}


	@Override
	public void Destroy()
	{
		cleanup();
		super.Destroy();
	}

	@Override
	public int read(byte[] Buffer, int Offset, int Count)
	{
		try
		{
			int result = 0;

			boolean Mode;

			Mode = FOwner.getSynchronousMode();
			FOwner.setSynchronousMode(true);

			try
			{
				try
				{
					result = FOwner.readSync(FHandle, FPosition, Buffer, Offset, Count);
					FPosition += result;
				}
				catch(EElSFTPError e)
				{
					throw new java.io.IOException();
				}
				catch(Exception e)
				{
					if(SBUtils.defaultExceptionHandler(e))
						throw e;
					result = 0;
				}

			}
			finally
			{
				FOwner.setSynchronousMode(Mode);
			}

			return result;
		}
		catch(Throwable undeclared)
		{
			throw rethrow(undeclared);
		}
	}

	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		try
		{
			boolean Mode;

			Mode = FOwner.getSynchronousMode();
			FOwner.setSynchronousMode(true);

			try
			{
				try
				{
					FOwner.writeSync(FHandle, FPosition, Buffer, Offset, Count);
					FPosition += Count;
				}
				catch(EElSFTPError e)
				{
					throw new java.io.IOException();
				}

			}
			finally
			{
				FOwner.setSynchronousMode(Mode);
				// Set in the finally, so even a failed write marks the cached size stale.
				FModified = true;
			}
		}
		catch(Throwable undeclared)
		{
			throw rethrow(undeclared);
		}

	}

	@Override
	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		long result = 0;

		// Ordinal 0 sets an absolute position, 1 moves relative to the current one, and 2 is
		// relative to the file size, which may query the server. Other ordinals leave the position
		// as is. The position is not clamped to the file bounds.
		switch(Origin.fpcOrdinal())
		{
			case 0:
			{
				FPosition = Offset;
			}
			break;
			case 1:
			{
				FPosition += Offset;
			}
			break;
			case 2:
			{
				FPosition = Offset + getFileSize();
			}
			break;
			default:;
		}

		result = FPosition;
		return result;
	}

	@Override
	public long getLength()
	{
		long result = 0;

		result = getFileSize();
		return result;
	}

	public void setLength(long NewSize)
	{
		setFileSize(NewSize);
	}

	public byte[] getHandle()
	{
		byte[] result = new byte[0];

		result = FHandle;
		return result;
	}

	public TElSftpStream()
	{
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Callers write throw rethrow(x) only so the compiler sees the path end; this method never
		// returns.
		throw (T)thrown;
	}

}
