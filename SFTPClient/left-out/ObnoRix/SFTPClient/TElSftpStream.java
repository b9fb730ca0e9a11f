/*
 * Presents a remote file, opened through the owning SFTP client, as a seekable stream. The
 * read/write position lives only in FPosition and is sent with each read or write request, so
 * seeking makes no remote call unless it is relative to the end. Around each remote call the owner
 * is forced into synchronous mode, and its previous mode is restored in a finally block. The file
 * size is cached and fetched again only while the modified flag is set, which opening and writing
 * do. SFTP errors become IOException, or FileNotFoundException when opening.
 */
package ObnoRix.SFTPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TSBSftpFileAttributesEvent;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSftpStream extends TElStream
{
	TElSftpClient FOwner;
	/**
	 * Server-issued handle from the open call, passed back on every read, write, attribute query
	 * and close.
	 */
	byte[] FHandle;
	TElSftpFileAttributes FAttributes;
	long FPosition;
	long FSize;
	/**
	 * True while the cached FSize may be stale; cleared only after a successful attribute request.
	 */
	boolean FModified;

	// Invoked by name through the OnFileAttributes event while the size is being queried
	final void handleAttributes(TObject Sender, TElSftpFileAttributes Attributes)
	{
		Attributes.copyTo(FAttributes);
	}

	final long getFileSize()
	{
		try
		{
			TSBSftpFileAttributesEvent OldEvent = new TSBSftpFileAttributesEvent();
			long result = 0;
			boolean Mode = false;
			if (FModified)
			{
				Mode = FOwner.getSynchronousMode();
				FOwner.setSynchronousMode(true);
				((FpcBaseProcVarType)(FOwner.getOnFileAttributes())).fpcDeepCopy(OldEvent);
				FOwner.setOnFileAttributes(new TSBSftpFileAttributesEvent(this, "handleAttributes",
					new Class[] {TObject.class, TElSftpFileAttributes.class}));
				try
				{
					try
					{
						FOwner.requestAttributesSync(FHandle);
					}
					catch (EElSFTPError e)
					{
						throw new IOException();
					}
					catch (Exception e)
					{
						throw e;
					}
				}
				finally
				{
					FOwner.setSynchronousMode(Mode);
					FOwner.setOnFileAttributes(OldEvent);
				}
				// FAttributes was filled by handleAttributes during the synchronous request, so it
				// is read only after that call returns.
				FSize = FAttributes.getSize();
				FModified = false;
				result = FSize;
			}
			else
			{
				result = FSize;
			}
			return result;
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	final void setFileSize(long NewSize)
	{
		byte[] TmpBuf = new byte[0];
		long CurrSize = 0;
		long Count = 0;
		long TailSize = 0;
		CurrSize = getFileSize();
		if (CurrSize != NewSize)
		{
			if (CurrSize <= NewSize)
			{
				// Growing the file: append zero-filled 1 MiB chunks, then the remaining tail
				TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[1 << 20], false, true);
				// Example: growing by 2,500,000 bytes gives Count 2 full chunks and TailSize
				// 402,848.
				Count = (NewSize - CurrSize) / (1 << 20);
				TailSize = (NewSize - CurrSize) % (1 << 20);
				{
					// Appending starts at the current end, and FPosition is left at the new end
					// afterwards.
					seek(0, TSBSeekOrigin.soFromEnd);
					while (Count > 0)
					{
						write(TmpBuf, 0, 1 << 20);
						--Count;
					}
					if (TailSize > 0)
					{
						write(TmpBuf, 0, (int)(TailSize));
					}
				}
			}
			else
			{
				// A smaller size throws, while an equal size returns without any remote call.
				throw new UnsupportedOperationException();
			}
		}
	}

	final void cleanup()
	{
		boolean Mode = false;
		Mode = FOwner.getSynchronousMode();
		FOwner.setSynchronousMode(true);
		try
		{
			try
			{
				FOwner.closeHandleSync(FHandle);
			}
			catch (Exception e)
			{
				// A close error is rethrown only when the default handler asks for it; otherwise
				// the attributes are still released.
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
			}
			{
				Object[] os;
				os = new Object[1];
				os[0] = FAttributes;
				SBUtils.freeAndNil(os);
				FAttributes = (TElSftpFileAttributes)(os[0]);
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
			boolean Mode = false;
			FAttributes = new TElSftpFileAttributes();
			FOwner = AOwner;
			FPosition = 0;
			FSize = 0;
			// Set so that the first size query asks the server instead of returning 0.
			FModified = true;
			Mode = FOwner.getSynchronousMode();
			FOwner.setSynchronousMode(true);
			try
			{
				try
				{
					FHandle = FOwner.openFileSync(Filename, Modes, null);
				}
				catch (EElSFTPError e)
				{
					throw new FileNotFoundException(e.getMessage());
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			finally
			{
				FOwner.setSynchronousMode(Mode);
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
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
			boolean Mode = false;
			Mode = FOwner.getSynchronousMode();
			FOwner.setSynchronousMode(true);
			try
			{
				try
				{
					result = FOwner.readSync(FHandle, FPosition, Buffer, Offset, Count);
					// Advances by the bytes actually returned, which may be fewer than Count.
					FPosition = FPosition + result;
				}
				catch (EElSFTPError e)
				{
					throw new IOException();
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
					// A swallowed non-SFTP error reports 0 bytes, and the position stays
					// unchanged.
					result = 0;
				}
			}
			finally
			{
				FOwner.setSynchronousMode(Mode);
			}
			return result;
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	@Override
	public void write(byte[] Buffer, int Offset, int Count)
	{
		try
		{
			boolean Mode = false;
			Mode = FOwner.getSynchronousMode();
			FOwner.setSynchronousMode(true);
			try
			{
				try
				{
					FOwner.writeSync(FHandle, FPosition, Buffer, Offset, Count);
					FPosition = FPosition + Count;
				}
				catch (EElSFTPError e)
				{
					throw new IOException();
				}
			}
			finally
			{
				FOwner.setSynchronousMode(Mode);
				// Set in finally, so the next size query goes back to the server even after a
				// failed write.
				FModified = true;
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	@Override
	public long seek(long Offset, TSBSeekOrigin Origin)
	{
		long result = 0;
		// Origin ordinals: 0 = from beginning, 1 = from current position, 2 = from end
		switch (Origin.fpcOrdinal())
		{
			case 0:
			{
				FPosition = Offset;
				break;
			}
			case 1:
			{
				FPosition = FPosition + Offset;
				break;
			}
			case 2:
			{
				// Example: seek(-10, soFromEnd) on a 500-byte file gives 490.
				FPosition = Offset + getFileSize();
				break;
			}
		}
		result = FPosition;
		return result;
	}

	@Override
	public long getLength()
	{
		long result = 0;
		{
			result = getFileSize();
		}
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

	public static void fpc_init_typed_consts_helper()
	{
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
