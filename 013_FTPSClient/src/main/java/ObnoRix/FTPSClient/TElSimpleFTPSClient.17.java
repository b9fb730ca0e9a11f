/*
 * Uploads and downloads files over an FTP control connection plus a separate data connection. The
 * main send method builds the store command (REST, STOR, APPE or STOU), sets the stream range and
 * opens the data channel. It then streams the data in buffer-sized chunks while polling for the
 * server's transfer reply, reporting progress and sending NOOP keep-alives. Last, it closes the
 * data channel and checks the final reply. The file, stream and multi-file methods mostly forward
 * to each other, filling in overwrite mode, RestartFrom -1 or the fcmCopy copy mode as defaults.
 */
package ObnoRix.FTPSClient;
import ObnoRix.Base.EElOperationCancelledError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCaseConversion;
import ObnoRix.Base.TSBFileCopyMode;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.Base.TSBSeekOrigin;
import org.freepascal.rtl.system;

/**
 * The fields here are read by send on every call, so changing them mid-transfer affects only later
 * calls.
 */
public class TElSimpleFTPSClient extends TSBBaseObject
{

	/**
	 * Upper bound on bytes read from the stream and sent per chunk; a chunk may be smaller at the
	 * end of a known range.
	 */
	protected int FFTPBufferSize;
	/**
	 * Tick interval between NOOP keep-alives during an upload; zero or negative disables them.
	 */
	protected int FTransferKeepAliveInterval;
	/**
	 * Bit flags; send tests only bit 16, which makes it call allocate with the byte count when
	 * that count is known and positive.
	 */
	protected int FOptions;

/*!
  Initiates the data transfer from the stream.

  \param Stream Stream object which contains the data.
  \param FileName The name of the remote file. If empty, STOU is used.
  \param StartPos Initial stream position
  \param EndPos Final stream position, -1 means unlimited (until the end of stream).
  \param Append Specifies whether the data should be appended to the file or overwrite it.
  \param RestartFrom Offset sent with REST before the transfer, if positive.
*/

	public final void send( TElStream Stream, String FileName, long StartPos, long EndPos, boolean Append, long RestartFrom)
	{
			TSBBoolean Cancel = new TSBBoolean();
			String Command = "";
			byte[] Data = new byte[0];
			long ToSend = 0L;
			long TotalSize = 0L;
			long Num = 0L;
			long TransS = 0L;
			int Reply = 0;
			long Size = 0L;
			int Stamp = 0;
			int KeepAliveStamp = 0;
			int NoopCode = 0;

			if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) SBSimpleFTPS.tickCounter();
		try
		{
			// REST is sent only for a positive offset, so the -1 and 0 passed by the other
			// overloads skip it.
			if (RestartFrom > 0L)
			{
				String s = "";
				String[] cmdHolder1 = new String[1];
				system.fpc_initialize_array_unicodestring(cmdHolder1,0);
				String[] cmdRef1 = cmdHolder1;
				cmdRef1[0] = s;
				system.fpc_unicodestr_concat(cmdRef1,"REST ",SBStrUtils.intToStr(RestartFrom));
				sendCmd(cmdRef1[0],SBSimpleFTPS.RestAccCodes);
			}
			// With no remote name the server picks one via STOU, and Append is ignored.
			if (!SBStrUtils.stringIsEmpty(FileName))
			{
					if (!Append)
				{
					String[] cmdHolder2 = new String[1];
					system.fpc_initialize_array_unicodestring(cmdHolder2,0);
					String[] cmdRef2 = cmdHolder2;
					cmdRef2[0] = Command;
					system.fpc_unicodestr_concat(cmdRef2,"STOR ",quoteParams(FileName));
					Command = cmdRef2[0];
				}
				else
				{
					String[] cmdHolder3 = new String[1];
					system.fpc_initialize_array_unicodestring(cmdHolder3,0);
					String[] cmdRef3 = cmdHolder3;
					cmdRef3[0] = Command;
					system.fpc_unicodestr_concat(cmdRef3,"APPE ",quoteParams(FileName));
					Command = cmdRef3[0];
				}
			}
			else
			{
				Command = "STOU";
			}


			//prepare to upload: learn the offset and file size
			if (StartPos < 1L) StartPos = 0L;
			try
			{
				// Size is the whole stream length, not the bytes left after StartPos; the range
				// math below depends on that.
				Stream.setPosition(StartPos);
				Size = Stream.getLength();
			}
			catch (java.lang.Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
				else
				{
					// A length that cannot be read is marked as -1, which later means "send until
					// read returns 0".
					Size = -1;
				}
			}

			// Invalid, past-the-end or zero EndPos is clamped to the last byte. Example: Size
			// 1000, StartPos 100, EndPos -1 gives EndPos 999 and TotalSize 900.
			if (Size >= 0 && (EndPos < StartPos || EndPos > Size || EndPos == 0)) EndPos = Size - 1L; else if (Size == -1 && EndPos >= 0 && EndPos < StartPos) EndPos = -1L;


			prepareTransfer(getTransferType());
			{
				// ToSend and TotalSize of -1 mark an unbounded upload; otherwise ToSend holds the
				// fixed total and TotalSize counts down what is left.
				if (EndPos < 0)
			{
				ToSend = -1L;
				TotalSize = ToSend;
			}
			else
			{
				TotalSize = EndPos - StartPos + 1L;
				ToSend = TotalSize;
			}

			if ((FOptions&16) == 16 && ToSend > 0) allocate((int)ToSend);

			// In active mode the data connection is accepted only after the store command has been
			// sent.
			intSendCmd(Command,SBSimpleFTPS.RetrAccCodes,true,true);
			if (!getPassiveMode()) listenData();
			// Reply 0 means the server has not yet answered the transfer; every later reply check
			// is keyed on this.
			Reply = 0;

			KeepAliveStamp = (int)SBUtils.getTickCount();

			try
			{
				for (;;)
				{
				if (ToSend < 0L)
				{
						// Unbounded mode always asks for a full buffer and relies on a zero-byte
						// read to stop.
						Data = (byte[]) system.fpc_setlength_dynarr_generic(Data, new byte[FFTPBufferSize], false, true);
																																																	Num = FFTPBufferSize;
				}
				else
				{
					if (TotalSize <= 0L) break;
					// Clamps the final chunk so no bytes past EndPos are read.
					if (FFTPBufferSize >= TotalSize) Num = TotalSize; else Num = FFTPBufferSize;
						Data = (byte[]) system.fpc_setlength_dynarr_generic(Data, new byte[(int)Num], false, true);
				}
					try
					{
						TransS = Stream.read(Data,0,(int)Num);
					}
					catch (java.lang.Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
						{
							throw e;
						}
						else
						{
							TransS = 0;
						}

					}
				// A zero read ends the loop, whether the stream is exhausted or a read error was
				// swallowed above.
				if (TransS == 0) break;
				if ((long)Num > TransS)
				{
					// Trims the buffer to the bytes actually read so stale bytes are not sent.
					Data = (byte[]) system.fpc_setlength_dynarr_generic(Data, new byte[(int)TransS], false, true);
				}



				sendDataBinary(Data);
				if (Reply == 0)
				{
					// The first reply that arrives mid-transfer is checked at once and kept, so an
					// early rejection stops the upload.
					Reply = (int)getReply(false);
					if (Reply != 0 && !checkReply((short)Reply,SBSimpleFTPS.TransAccCodes)) throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", Reply);
				}

				TSBBoolean.assign( false).fpcDeepCopy( Cancel);
				// Progress is reported before TotalSize is reduced, so it lags one chunk. For
				// ToSend 1000 and buffer 400 it reports 0, 400 and 800, then 1000 after the loop.
				// Unbounded uploads always report -1 and 0.
				doProgress( ToSend, ToSend - TotalSize, Cancel);
				if (TSBBoolean.assign( Cancel)) throw new EElOperationCancelledError("Synchronous operation has been cancelled");
				// Unbounded uploads leave TotalSize at -1, so the keep-alive check below keeps
				// firing for them.
				if (ToSend >= 0) TotalSize -= TransS;

				if (FTransferKeepAliveInterval > 0) if (Reply == 0 && TotalSize != 0L)
				{
					Stamp = (int)SBUtils.getTickCount();
					// unsigned comparison of the keep-alive interval with the elapsed ticks
					if (Integer.compareUnsigned(FTransferKeepAliveInterval, SBUtils.tickDiff(KeepAliveStamp, Stamp)) < 0)
					{
						// Keep connection alive by the NOOP command
						NoopCode = intSendCmd("NOOP",SBSimpleFTPS.AnyAccCodes, false, false);
						// A code other than 200 is taken as the transfer reply, and the NOOP
						// answer is then read separately and checked against the OK codes.
						if (NoopCode != 200)
						{
							Reply = NoopCode;
							NoopCode = (int)getReply(true);
							checkReply((short)NoopCode,SBSimpleFTPS.OKAccCodes);
						}

						// The stamp is reset only after a NOOP was sent, so elapsed time keeps
						// building between sends.
						KeepAliveStamp = Stamp;
					}
				}
				}
			TSBBoolean.assign( false).fpcDeepCopy( Cancel);
			doProgress( ToSend, ToSend, Cancel);
			}
			finally
			{
				// Cleanup runs even on cancellation or errors, and the data channel is closed
				// before the final reply is awaited.
				finalizeZLib();
				try
				{
					closeDataConnection();
				}
				catch (java.lang.Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}

				}
				// If no reply came during the transfer, this call waits for it, since the server
				// usually answers only after the data channel closes.
				if (Reply == 0) Reply = (int)getReply(true);

			}

			if (!checkReply((short)Reply,SBSimpleFTPS.TransAccCodes)) throw new EElFTPSUnacceptedReplyError("Unaccepted server reply", Reply);
			}
		}
		finally
		{
			// Buffer and command string are released through SBUtils on every exit path, including
			// exceptions.
			byte[][] dataHolder2 = new byte[1][];
			system.fpc_initialize_array_dynarr(dataHolder2,0);
			byte[][] dataRef2 = dataHolder2;
			dataRef2[0] = Data;
			SBUtils.releaseArray( dataRef2);
			Data = dataRef2[0];
			String[] cmdHolder4 = new String[1];
			system.fpc_initialize_array_unicodestring(cmdHolder4,0);
			String[] cmdRef4 = cmdHolder4;
			cmdRef4[0] = Command;
			SBUtils.releaseString( cmdRef4);
			Command = cmdRef4[0];
		}



	}
/**
 * Sends the stream from RestartFrom to its end using APPE, and also issues REST when RestartFrom
 * is positive; an unreadable length makes the upload unbounded.
 */
public final void send( TElStream Stream, String FileName, long RestartFrom)
	{

			long EndPos = 0L;
			try
			{
				EndPos = Stream.getLength() - 1L;
			}
			catch (java.lang.Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
				else
				{

					EndPos = -1L;
				}
			}


			send( Stream, FileName, RestartFrom, EndPos, true, RestartFrom);

	}

/**
 * Sends the whole stream with STOR and no REST.
 */
public final void send( TElStream Stream, String FileName)
	{

			long EndPos = 0L;
			try
			{
				EndPos = Stream.getLength() - 1L;
			}
			catch (java.lang.Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
				else
				{

					EndPos = -1L;
				}
			}


			send( Stream, FileName, 0L, EndPos, false, 0L);

	}

/**
 * The shorter file overloads default to overwrite mode and RestartFrom -1, which means no explicit
 * offset.
 */
public final void downloadFile( String RemoteFileName, String LocalFileName)
	{

			downloadFile( RemoteFileName, LocalFileName,  TSBFileTransferMode.ftmOverwrite, -1L);
	}

public final void uploadFile( String LocalFileName, String RemoteFileName)
	{

			uploadFile( LocalFileName, RemoteFileName,  TSBFileTransferMode.ftmOverwrite, -1L);
	}

public final void downloadFile( String RemoteFileName, String LocalFileName, TSBFileTransferMode Mode)
	{

			downloadFile( RemoteFileName, LocalFileName, Mode, -1L);
	}

public final void uploadFile( String LocalFileName, String RemoteFileName, TSBFileTransferMode Mode)
	{

			uploadFile( LocalFileName, RemoteFileName, Mode, -1L);
	}

public final void downloadFile( String RemoteFileName, String LocalFileName, TSBFileTransferMode Mode, long RestartFrom)
	{

			internalDownloadFile( RemoteFileName, LocalFileName, Mode, RestartFrom, false);
	}

public final void uploadFile( String LocalFileName, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom)
	{

			internalUploadFile( LocalFileName, RemoteFileName, Mode, RestartFrom, false);
	}

	public final void downloadStream( String RemoteFileName, TElStream LocalStream, TSBFileTransferMode Mode, long RestartFrom)
	{

				long Offset = 0L;
				long FileSize = 0L;
				boolean GotFileSize = false;
				boolean DoDownload = false;

				Offset = 0L;
				GotFileSize = false;


				try
				{
					// A failed size query is tolerated, so resume mode then downloads without
					// comparing sizes.
					FileSize = getFileSize( RemoteFileName);
					GotFileSize = true;
				}
				catch (java.lang.Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
					else
					{
						FileSize = -1;
					}

				}
				DoDownload = true;
				// Ordinals 0, 1 and any unknown value download from offset 0 at the stream's
				// current position.
				switch (Mode.fpcOrdinal())
				{
					default:
					case 0:
					case 1:
					{
					}
						break;

					case 2:
					{
						// Ordinal 2 appends the received data after the existing local content.
						LocalStream.seek(0,  TSBSeekOrigin.soFromEnd);
					}
					break;

					case 3:
					{
							// Ordinal 3 resumes: -1 takes the local length as the offset, so a
							// 500-byte local stream with an 800-byte remote file downloads from
							// 500.
							if (RestartFrom == -1) Offset = LocalStream.getLength(); else Offset = RestartFrom;

							// checking if offset is equal to or less than size of the local file
							if (LocalStream.getLength() < Offset) throw new EElFTPSError("Resume offset is too large", 0x1C803);


							if (RestartFrom == -1) LocalStream.seek(0, ObnoRix.Base.TSBSeekOrigin.soFromEnd); else LocalStream.seek(RestartFrom,  TSBSeekOrigin.soFromBeginning);



							// skip the transfer if the remote file is not larger than the offset
							if (!GotFileSize)
							{
									DoDownload = true;
								}
								else
								{
									// When the remote file is no larger than the offset (remote
									// 500, offset 500) nothing is transferred.
									if (FileSize <= Offset)
									{
										DoDownload = false;


									}
									else
									{
										DoDownload = true;


									}
								}




							}

				}

				// Offset stays 0 except in resume mode, and -1 is passed as the end position.
				if (DoDownload) receive( RemoteFileName, LocalStream, Offset, -1L);


	}

public final void uploadStream( TElStream LocalStream, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom)
	{

			internalUploadStream( LocalStream, RemoteFileName, Mode, RestartFrom, false);
	}

public final void downloadFiles( String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{

			downloadFiles( RemotePath, RemoteMask, LocalPath, Mode,  TSBFileCopyMode.fcmCopy, CaseSensitive, CaseConversion, Recursive);
	}

/**
 * A cancellation raised by the recursive walk is swallowed, so cancelling a batch returns
 * normally. Any other exception is rethrown.
 */
public final void downloadFiles( String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{

			try 
{

				recursiveDownloadFiles( RemotePath, RemoteMask, LocalPath, Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
			}
			 catch (EElFTPInternalMultipleFileOperationCancellationException e)
{
		// do nothing, user cancelled download
			} catch (java.lang.Exception e) {throw e;}
	}

/**
 * The same fcmCopy default is used as for downloadFiles.
 */
public final void uploadFiles( String LocalPath, String LocalMask, String RemotePath, TSBFileTransferMode Mode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{

			uploadFiles( LocalPath, LocalMask, RemotePath, Mode,  TSBFileCopyMode.fcmCopy, CaseSensitive, CaseConversion, Recursive);
	}
}
