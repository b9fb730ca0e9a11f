/*
 * A server-side SSH channel that queues outgoing data and extended data until the peer's window
 * allows it to be sent. Outgoing bytes go into FWindowBuffer or FExtWindowBuffer while the parent
 * server's shared resource is write-locked. Queued bytes are only sent when no key renegotiation
 * is in progress, and each send reduces the window. FLockFlag and FDirtyFlag bracket each send
 * call, so a Free requested meanwhile runs only after the call ends. canSend reports whether a
 * further plain-data send could go out right away.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TSSHCloseType;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElSSHServerTunnelConnection extends TElSSHTunnelConnection 
{

	protected boolean FServerPF;
	protected boolean FX11F;

	protected boolean FSessionRequested;
	protected boolean FSessionCompleted;
	protected String FX11Host;
	protected int FX11Port;
	/**
	 * Set when a send is only buffered because the parent server reports a negotiation in
	 * progress.
	 */
	protected boolean FAppDataCachedDuringKeyRenegotiation;	

	protected void doData(byte [] Buffer) 
	{
		super.doData(Buffer);
	}

	protected void doExtendedData(byte [] Buffer) 
	{
		super.doExtendedData(Buffer);
	}

	protected void doClose(TSSHCloseType CloseType) 
	{
		super.doClose(CloseType);
	}

	protected void doWindowChanged(int Cols, int Rows, int Width, int Height) 
	{
		super.doWindowChanged(Cols, Rows, Width, Height);
	}

	protected void doEOF(TSBBoolean CloseChannel) 
	{
		super.doEOF(CloseChannel);
	}

	public void sendData(byte [] Buffer) 
	{
		sendData(Buffer, 0, (Buffer == null ? 0 : Buffer.length));
	}

	/**
	 * Appends Size bytes to the buffer first, then flushes in chunks of min(buffered, window, max
	 * packet). For example, with an empty buffer, Size 100, window 60 and max packet 32, it sends
	 * 32 bytes (window 28) and then 28 bytes (window 0), and keeps 40 bytes queued. Nothing is
	 * queued once either side is closed or EOF has been sent.
	 */
	public void sendData(byte [] Buffer, int Offset, int Size) 
	{
		int Sz = 0;
		int OldSize;

		// FDirtyFlag is cleared here, so only a request made during this call causes the Free
		// below.
		FDirtyFlag = false;
		FLockFlag = true;
		try
		{
			if(!getLocalChannelClosed() && !getRemoteChannelClosed() && !getEOFSent()) 
			{
				((TElSSHServer)getParent()).getSharedResource().waitToWrite();
				try
				{
					OldSize = getWindowBufferLength();
					setWindowBufferLength(OldSize + Size);
					for(int	i = 0, stop = Size - 1; i <= stop; i++) 
						FWindowBuffer[i + OldSize] = (byte)(Buffer[i + Offset] & 0xff);
		
					if(!((TElSSHServer)getParent()).FNegotiationInProgress) 
					{
						// The XOR with 0x80000000 makes this an unsigned comparison, so the loop
						// runs while the window is non-zero.
						while(getWindowBufferLength() > 0 && ((getWindowSize() ^ 0x80000000) > Integer.MIN_VALUE)) 
						{
							Sz = SBUtils.min(getWindowBufferLength(), getWindowSize());
							Sz = SBUtils.min(Sz, getMaxPacketSize());
							// Stops when the chunk is zero, for example when the max packet size
							// is 0, which would otherwise loop forever.
							if((Sz ^ 0x80000000) <= Integer.MIN_VALUE)
								break;
							
							((TElSSHServer)getParent()).sendTunnelData(getRemoteChannel(), FWindowBuffer, 0, Sz);
							// Shifts the unsent tail to the front of the buffer, so the next chunk
							// always starts at index 0.
							for(int	i = 0, stop = getWindowBufferLength() - Sz - 1; i <= stop; i++) 
								FWindowBuffer[i] = (byte)(FWindowBuffer[i + Sz] & 0xff);
		
							setWindowBufferLength(getWindowBufferLength() - Sz);
							setWindowSize(getWindowSize() - Sz);
						}
		
						// EOF and close happen only once the whole buffer has drained, so queued
						// data is never cut off.
						if(getSendEOFWhenDataIsSent() && getWindowBufferLength() == 0) 
						{
							((TElSSHServer)getParent()).sendTunnelEOF(getRemoteChannel());
							FEOFSent = true;
						}
		
						if(getCloseWhenDataIsSent() && getWindowBufferLength() == 0) 
						{
							doClose(TSSHCloseType.ctReturn);
							((TElSSHServer)getParent()).closeTunnel(this, false);
						}
					}
					else
						FAppDataCachedDuringKeyRenegotiation = true;
				}
				finally
				{
					((TElSSHServer)getParent()).getSharedResource().done();
				}
			}
		}
		catch(Throwable __Exception)
		{
			FLockFlag = false;
			if(FDirtyFlag)
				Free();
			throw __Exception;
		}
		FLockFlag = false;
		if(FDirtyFlag)
			Free();

	}

	public void sendExtendedData(byte [] Buffer) 
	{
		sendExtendedData(Buffer, 0, (Buffer == null ? 0 : Buffer.length));
	}

	/**
	 * Keeps the byte order: previously queued extended data goes out first, limited only by the
	 * window and not by the max packet size. New bytes may then go directly from the caller's
	 * array, and the rest is queued. For example, with 10 queued bytes, window 25 and Size 30, it
	 * sends 10 queued bytes, sends 15 new bytes, and queues the remaining 15. Unlike sendData, it
	 * does not check EOFSent.
	 */
	public void sendExtendedData(byte [] Buffer, int Offset, int Size) 
	{
		int Sz = 0;
		int OldSize;

		FDirtyFlag = false;
		FLockFlag = true;
		try
		{
			if(!getLocalChannelClosed() && !getRemoteChannelClosed()) 
			{
				((TElSSHServer)getParent()).getSharedResource().waitToWrite();
				try
				{
					if(!((TElSSHServer)getParent()).FNegotiationInProgress) 
					{
						if(getExtWindowBufferLength() > 0) 
						{
							Sz = SBUtils.min(getExtWindowBufferLength(), getWindowSize());
							if((Sz ^ 0x80000000) > Integer.MIN_VALUE)
							{
								((TElSSHServer)getParent()).sendTunnelExtendedData(getRemoteChannel(), FExtWindowBuffer, 0, Sz);
								for(int	i = 0, stop = getExtWindowBufferLength() - Sz - 1; i <= stop; i++) 
									FExtWindowBuffer[i] = (byte)(FExtWindowBuffer[i + Sz] & 0xff);
			
								setExtWindowBufferLength(getExtWindowBufferLength() - Sz);
								setWindowSize(getWindowSize() - Sz);
							}
						}
						// If the queued data used up the window, Sz is 0 here, so all new bytes
						// are queued behind the old ones.
						Sz = SBUtils.min(Size, getWindowSize());
						if((Sz ^ 0x80000000) > Integer.MIN_VALUE)
						{
							((TElSSHServer)getParent()).sendTunnelExtendedData(getRemoteChannel(), Buffer, Offset, Sz);
							setWindowSize(getWindowSize() - Sz);
						}
						OldSize = getExtWindowBufferLength();
						setExtWindowBufferLength(OldSize + Size - Sz);
						for(int	i = 0, stop = Size - Sz - 1; i <= stop; i++) 
							FExtWindowBuffer[i + OldSize] = (byte)(Buffer[i + (Offset + Sz)] & 0xff);
					}
					else 
					{
						OldSize = getExtWindowBufferLength();
						setExtWindowBufferLength(OldSize + Size);
						for(int	i = 0, stop = Size - 1; i <= stop; i++) 
							FExtWindowBuffer[i + OldSize] = (byte)(Buffer[i + Offset] & 0xff);
		
						FAppDataCachedDuringKeyRenegotiation = true;
					}
				}
				finally
				{
					((TElSSHServer)getParent()).getSharedResource().done();
				}
			}
		}
		catch(Throwable __Exception)
		{
			FLockFlag = false;
			if(FDirtyFlag)
				Free();
			throw __Exception;
		}
		FLockFlag = false;
		if(FDirtyFlag)
			Free();

	}

	public boolean canSend() 
	{
		boolean result = false;
		// This is an unsigned check: the buffer length must be below the window, both sides must
		// be open, and EOF must not have been sent.
		if(getLocalChannelClosed() || getRemoteChannelClosed() || ((getWindowBufferLength() ^ 0x80000000) >= (getWindowSize() ^ 0x80000000)) || getEOFSent()) 
			result = false;
		else
			result = true;	
		return result;
	}

	public int getWindowBufferLength() 
	{
		int result = 0;
		result = super.getWindowBufferLength();
		return result;
	}

	public int getExtWindowBufferLength() 
	{
		int result = 0;
		result = super.getExtWindowBufferLength();
		return result;
	}

	/**
	 * Ignores c and returns a new instance of this class.
	 */
	public static TElSSHServerTunnelConnection create__fpcvirtualclassmethod__(Class<? extends TElSSHServerTunnelConnection> c) 
	{
		return new TElSSHServerTunnelConnection();
	}

	public static TElSSHServerTunnelConnection create(Class<? extends TElSSHServerTunnelConnection> c) 
	{
		// dispatches to the create__fpcvirtualclassmethod__ declared for the given class
		VirtualCreateProcVar pv = new VirtualCreateProcVar();
		new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(pv);
		return pv.invoke();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static 
	{
		fpc_init_typed_consts_helper();
	}

	private static final class VirtualCreateProcVar extends FpcBaseProcVarType 
	{
		public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes) 
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProcVar(TMethod meth) 
		{
			super(meth);
		}

		public VirtualCreateProcVar() 
		{
		}

		public final TElSSHServerTunnelConnection invoke() 
		{
			return (TElSSHServerTunnelConnection) invokeObjectFunc(new Object[0]);
		}
	}

}
