package ObnoRix.SFTPClient;

import ObnoRix.Base.EElOperationCancelledError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileTransferMode;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.TElSSHAuthHandler;
import ObnoRix.SSHCommon.TElSSHClass;
import org.freepascal.rtl.system;

/*% This class implements an SFTP client. %*/
public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer {

	protected final void internalUploadStream(TElStream LocalStream, String RemoteFileName, TSBFileTransferMode Mode, long RestartFrom, boolean CalledWithinMultiFileOperation) {
		TSBBoolean Cancel = new TSBBoolean();
		TSBBoolean Skip = new TSBBoolean();
		byte[] Handle = new byte[0];
		byte[] Buffer = new byte[0];
		String DirName = "";
		int Recv = 0;
		long Total = 0;
		int BlockSize = 0;
		int TextFlag = 0;
		TElSftpFileAttributes Attrs= null ;
		long Offset = 0;
		boolean Process = false;
		boolean NoFile = false;

		Handle = SBUtils.emptyArray();
		NoFile = false;
		Offset = 0;
		BlockSize = 262144;
		try {
			if (!FASCIIMode)
				TextFlag = 26;
			else
				TextFlag = 90;
			if (Mode.fpcOrdinal() == 3)
			{
				// The two text-flag values differ only in bit 0x40, which is set only in ASCII
				// mode, so resuming an ASCII upload is rejected before any remote call.
				if ((TextFlag & 0x40) != 0)
					throw new EElSimpleSFTPClientError("Resume is not available with ASCII transfers");
			}
			Process = true;
			if ((Mode.fpcOrdinal() == 1) || (Mode.fpcOrdinal() == 2) || (Mode.fpcOrdinal() == 3))
			{
				try {
					Attrs = new TElSftpFileAttributes();
					try {
						Attrs.setIncludedAttributes(1);
						requestAttributes(RemoteFileName, true, Attrs);
						if ((Attrs.getIncludedAttributes() & 1) == 1)
						{
							switch (Mode.fpcOrdinal()) {
								case 1:
									Process = false;
									break;
								case 2:
									Offset = Attrs.getSize();
									Process = true;
									break;
								case 3:
									// Resume skips the upload when the remote file is already at
									// least as long as the local stream. Otherwise writing
									// restarts at RestartFrom, or at the remote size when
									// RestartFrom is -1. For example, remote 1000 bytes, local
									// 5000 and RestartFrom -1 give Offset 1000.
									if (Attrs.getSize() >= LocalStream.getLength())
										Process = false;
									else
										Process = true;
									if (RestartFrom != -1)
										Offset = RestartFrom;
									else
										Offset = Attrs.getSize();
									// A restart point past the current remote end would leave a
									// gap in the remote file, so it is refused.
									if (Attrs.getSize() < Offset)
										throw new EElSimpleSFTPClientError("Resume offset is too large");
									break;
							}
						}
					}
					finally
					{
						Object[] AttrsRef = new Object[] { Attrs };
						SBUtils.freeAndNil(AttrsRef);
						Attrs = (TElSftpFileAttributes) AttrsRef[0];
					}
				}
				catch ( EElSFTPError E)
				{

					// Error code 2 from the attribute request is treated as no remote file: the
					// upload goes ahead and keeps the original flags.
					if (E.getErrorCode() == 2)
					{
						NoFile = true;
						Process = true;
					}
					else
						throw E;
				}

				if ((Mode.fpcOrdinal() == 2) && Process && !NoFile)
				{
					// This removes bits 0x18, which include the truncate bit, so existing remote
					// data is kept, and then adds this mode's own bits.
					TextFlag = TextFlag - (TextFlag & 0x18);
					TextFlag = TextFlag | 0x84;
				}
				else if ((Mode.fpcOrdinal() == 3) && Process && !NoFile)
				{
					TextFlag = TextFlag - (TextFlag & 0x18);
					TextFlag = TextFlag | 0x80;
				}
			}


			// clear the truncate flag unless it is explicitly requested
			if ((Mode.fpcOrdinal() == 0) && !FUseTruncateFlagOnUpload)
				TextFlag = TextFlag - (TextFlag & 0x10);

			if (Process)
			{
				try {
					DirName = SBStrUtils.sbExtractFilePath(RemoteFileName);
					if (!dirExists(DirName))
					{
						TSBBoolean.assign(false).fpcDeepCopy(Skip);
						TSBBoolean.assign(false).fpcDeepCopy(Cancel);
						if ((DirName == null ? 0 : DirName.length()) > 0 && !SBStrUtils.stringEndsWith(DirName, "/"))
							DirName = DirName + "/";
						conditionallyCreateRemoteDirectory(DirName, Skip, Cancel);
						// Skip ends this file quietly. Cancel also returns quietly for a
						// single-file call, but inside a multi-file operation it throws so the
						// caller can stop the whole batch.
						if (TSBBoolean.assign(Skip))
							return;
						else if (TSBBoolean.assign(Cancel))
							if (!CalledWithinMultiFileOperation)
								return;
							else
								throw new EElInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
					}
				}
				catch ( EElInternalMultipleFileOperationCancellationException E)
				{
					// This is rethrown here so the general handler below cannot swallow the batch
					// cancellation.
					throw E;
				}
				catch (Exception E)
				{

					// Other failures while checking or creating the directory abort only if the
					// default handler says so. Otherwise the open is still attempted.
					if (SBUtils.defaultExceptionHandler(E))
						throw E;
				}
				try {
					Handle = openFile(RemoteFileName, TextFlag, null);
				}
				catch ( EElSFTPError E)
				{

					if ((E.getErrorCode() == 2) && (Mode.fpcOrdinal() == 0))
					{
						if (fileExists(RemoteFileName))
							removeFile(RemoteFileName);
						Handle = openFile(RemoteFileName, TextFlag | 0x20, null);
					}
					else
						throw E;
				}


				FUploading = true;
				try {
					if ((Handle == null ? 0 : Handle.length) != 0)
					{
						FCurrUploadDelta = 0;
						FCurrUploadOffset = Offset;
						// In mode 2 the local stream is not repositioned. The whole local stream
						// is appended at the remote size: remote 1000 and local 300 write local
						// bytes 0..299 at remote offsets 1000..1299.
						if ((Offset != 0) && (Mode.fpcOrdinal() != 2))
							LocalStream.setPosition(Offset);

						try {
							FTotalUploadSize = LocalStream.getLength();
						}
						catch (Exception E)
						{

							// If the stream cannot report its length, the size becomes -1 and
							// progress is reported against an unknown total.
							if (SBUtils.defaultExceptionHandler(E))
								throw E;
							else
								FTotalUploadSize = -1; // unknown size 
						}
						// The transfer uses 262144-byte blocks, and the buffer is released in the
						// outer finally even on failure.
						Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[BlockSize], false, true);
						Total = Offset;
						TSBBoolean.assign(false).fpcDeepCopy(Cancel);
						doProgress(FTotalUploadSize, 0, Cancel);
						if (!TSBBoolean.assign(Cancel))
						{
							do
							{
								try {
									Recv = LocalStream.read(Buffer, 0, BlockSize);
								}
								catch (Exception E)
								{

									if (SBUtils.defaultExceptionHandler(E))
										throw E;
									else
										Recv = 0;
								}


								if (Recv > 0)
								{
									write(Handle, Total, Buffer, 0, Recv);
									Total += Recv;
									FCurrUploadOffset += Recv;
								}
								// The loop always ends on the first read that returns 0, whether
								// or not the size is known.
								if ((FTotalUploadSize == -1) && (Recv == 0))
									break;


								else if ((FTotalUploadSize >= 0) && (Recv == 0))
									break;


								TSBBoolean.assign(false).fpcDeepCopy(Cancel);
								// Progress is reported after every nonzero block. Cancelling there
								// throws instead of returning, so the finally still runs.
								doProgress(FTotalUploadSize, Total, Cancel);
								if (TSBBoolean.assign(Cancel))
									throw new EElOperationCancelledError("Synchronous operation has been cancelled");
							}
							while (true);
							if (FASCIIMode)
								finalizeTextWrite(Handle);
							
						}

						else
							throw new EElOperationCancelledError("Synchronous operation has been cancelled");
					}
				}
				finally
				{
					FUploading = false;
					// The handle is closed only while the session is active and, with the internal
					// socket, while that socket is in state 4.
					if (getActive() && (!(getUseInternalSocket()) || (getUseInternalSocket() && (FSocket.getState() == 4))))
						closeHandle(Handle);
				}
				
			}

		}
		finally
		{
			byte[][] BufferRef = new byte[][] { Buffer };
			SBUtils.releaseArray(BufferRef);
			Buffer = BufferRef[0];
		}
	
	}

	/**
	 * These accessors forward directly to the wrapped SSH client and keep no copy of their own.
	 */
	public final boolean getCompressionAlgorithm(short Index) {
		boolean result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getCompressionAlgorithm(Index);
		return result;
	}

	public final boolean getEncryptionAlgorithm(short Index) {
		boolean result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getEncryptionAlgorithm(Index);
		return result;
	}

	public final boolean getKexAlgorithm(short Index) {
		boolean result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getKexAlgorithm(Index);
		return result;
	}

	public final boolean getMACAlgorithm(short Index) {
		boolean result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getMACAlgorithm(Index);
		return result;
	}

	public final boolean getPublicKeyAlgorithm(short Index) {
		boolean result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getPublicKeyAlgorithm(Index);
		return result;
	}

	public final void setCompressionAlgorithm(short Index, boolean Value) {
		((TElSSHClass)FClient).setCompressionAlgorithm(Index,Value);
	}

	public final void setEncryptionAlgorithm(short Index, boolean Value) {
		((TElSSHClass)FClient).setEncryptionAlgorithm(Index,Value);
	}

	public final void setKexAlgorithm(short Index, boolean Value) {
		((TElSSHClass)FClient).setKexAlgorithm(Index,Value);
	}

	public final void setMACAlgorithm(short Index, boolean Value) {
		((TElSSHClass)FClient).setMACAlgorithm(Index,Value);
	}

	public final void setPublicKeyAlgorithm(short Index, boolean Value) {
		((TElSSHClass)FClient).setPublicKeyAlgorithm(Index,Value);
	}

	public final int getEncryptionAlgorithmPriority(short Index) {
		int result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getEncryptionAlgorithmPriorities(Index);
		return result;
	}

	public final int getCompressionAlgorithmPriority(short Index) {
		int result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getCompressionAlgorithmPriorities(Index);
		return result;
	}

	public final int getMACAlgorithmPriority(short Index) {
		int result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getMacAlgorithmPriorities(Index);
		return result;
	}

	public final void setEncryptionAlgorithmPriority(short Index, int Value) {
		((TElSSHClass)FClient).setEncryptionAlgorithmPriorities(Index,Value);
	}

	public final void setCompressionAlgorithmPriority(short Index, int Value) {
		((TElSSHClass)FClient).setCompressionAlgorithmPriorities(Index,Value);
	}

	public final void setMACAlgorithmPriority(short Index, int Value) {
		((TElSSHClass)FClient).setMacAlgorithmPriorities(Index,Value);
	}

	public final int getKexAlgorithmPriority(short Index) {
		int result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getKexAlgorithmPriorities(Index);
		return result;
	}

	public final void setKexAlgorithmPriority(short Index, int Value) {
		((TElSSHClass)FClient).setKexAlgorithmPriorities(Index,Value);
	}

	public final int getPublicKeyAlgorithmPriority(short Index) {
		int result;
		int Tmp = 0;

		result = ((TElSSHClass)FClient).getPublicKeyAlgorithmPriorities(Index);
		return result;
	}

	public final void setPublicKeyAlgorithmPriority(short Index, int Value) {
		((TElSSHClass)FClient).setPublicKeyAlgorithmPriorities(Index,Value);
	}

	public final int getAuthTypePriority(int Index) {
		int result;
		int Tmp = 0;

		result = FClient.getAuthTypePriority(Index);
		return result;
	}

	public final void setAuthTypePriority(int Index, int Value) {
		FClient.setAuthTypePriorities(Index,Value);
	}

	public final void addAuthHandler(TElSSHAuthHandler Handler) {
		((IElSSHAuthHandlerContainer)FClient).addAuthHandler(Handler);
	}

	public final void removeAuthHandler(TElSSHAuthHandler Handler) {
		((IElSSHAuthHandlerContainer)FClient).removeAuthHandler(Handler);
	}

	public final TElSSHAuthHandler getAuthHandler(int index) {
		TElSSHAuthHandler result;
		Object Tmp = null;

		result = ((IElSSHAuthHandlerContainer)FClient).getAuthHandler(index);
		return result;
	}

	/*%  This is a re-export from TElSSHClient %*/
	public final TElSSHClass getControl() {
		TElSSHClass result= null ;

		result = FClient;
		return result;
	}

	protected boolean FUseTruncateFlagOnUpload;
	protected boolean FASCIIMode;
	protected long FTotalUploadSize;
	protected long FCurrUploadDelta;
	protected long FCurrUploadOffset;
	protected boolean FUploading;
	protected TElSSHClient FClient;
	protected TElSocket FSocket;

}
