/*
 * Client-side SSH tunnel channel that sends outgoing data through the parent TElSSHClient while
 * holding that client's shared-resource lock. Most overrides simply forward to
 * TElSSHTunnelConnection. The real logic is in sendData: for protocol version 2 it respects the
 * remote window, appends data that arrives during key exchange or beyond the window to
 * FWindowBuffer, and on each later call flushes that queue before sending new bytes. canSend and
 * getHasUnsentData read the same window state. The parent must be a TElSSHClient, or the casts
 * throw.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TSSHCloseType;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElSSHClientTunnelConnection extends TElSSHTunnelConnection
{
	
	protected int FExtDataType;
	
	/**
	 * The overrides down to setMaxPacketSize add nothing and forward straight to
	 * TElSSHTunnelConnection.
	 */
	@Override
	protected void doClose(TSSHCloseType CloseType) {
		super.doClose(CloseType);
	}
	
	@Override
	protected void doWindowChanged(int Cols, int Rows, int Width, int Height) {
		super.doWindowChanged(Cols, Rows, Width, Height);
	}
	
	@Override
	public TSSHCloseType getCloseType()  {
		return super.getCloseType();
	}
	
	@Override
	public boolean getCloseWhenDataIsSent()  {
		return super.getCloseWhenDataIsSent();
	}
	
	@Override
	public boolean getSendEOFWhenDataIsSent()  {
		return super.getSendEOFWhenDataIsSent();
	}
	
	@Override
	public int getInternalState()  {
		return super.getInternalState();
	}
	
	@Override
	public int getInternalType()  {
		return super.getInternalType();
	}
	
	@Override
	public int getLocalChannel()  {
		return super.getLocalChannel();
	}
	
	@Override
	public boolean getLocalChannelClosed()  {
		return super.getLocalChannelClosed();
	}
	
	@Override
	public int getLocalWindowSize()  {
		return super.getLocalWindowSize();
	}
	
	@Override
	public TElSSHClass getParent()  {
		return super.getParent();
	}
	
	@Override
	public int getRemoteChannel()  {
		return super.getRemoteChannel();
	}
	
	@Override
	public boolean getRemoteChannelClosed()  {
		return super.getRemoteChannelClosed();
	}
	
	@Override
	public int getWindowBufferLength()  {
			return super.getWindowBufferLength();
	}
	
	@Override
	public int getWindowSize()  {
			return super.getWindowSize();
	}
	
	@Override
	public int getMaxPacketSize()  {
		return super.getMaxPacketSize();
	}
	
	@Override
	public void setCloseType(TSSHCloseType Value)  {
		super.setCloseType(Value);
	}
	
	@Override
	public void setCloseWhenDataIsSent(boolean Value)  {
		super.setCloseWhenDataIsSent(Value);
	}
	
	@Override
	public void setSendEOFWhenDataIsSent(boolean Value)  {
		super.setSendEOFWhenDataIsSent(Value);
	}
	
	@Override
	public void setExitMessage(String Value)  {
		super.setExitMessage(Value);
	}
	
	@Override
	public void setExitSignal(String Value)  {
		super.setExitSignal(Value);
	}
	
	@Override
	public void setExitStatus(int Value)  {
		super.setExitStatus(Value);
	}
	
	@Override
	public void setInternalState(int Value)  {
		super.setInternalState(Value);
	}
	
	@Override
	public void setInternalType(int Value)  {
		super.setInternalType(Value);
	}
	
	@Override
	public void setLocalChannel(int Value)  {
		super.setLocalChannel(Value);
	}
	
	@Override
	public void setLocalChannelClosed(boolean Value)  {
		super.setLocalChannelClosed(Value);
	}
	
	@Override
	public void setLocalWindowSize(int Value)  {
		super.setLocalWindowSize(Value);
	}
	
	@Override
	public void setParent(TElSSHClass Value)  {
		super.setParent(Value);
	}
	
	@Override
	public void setRemoteChannel(int Value)  {
		super.setRemoteChannel(Value);
	}
	
	@Override
	public void setRemoteChannelClosed(boolean Value)  {
		super.setRemoteChannelClosed(Value);
	}
	
	@Override
	public void setWindowBufferLength(int NewLength)  {
		super.setWindowBufferLength(NewLength);
	}
	
	@Override
	public void setWindowSize(int Value)  {
		super.setWindowSize(Value);
	}
	
	@Override
	public void setMaxPacketSize(int Value)  {
		super.setMaxPacketSize(Value);
	}
	
	/**
	 * Reads the queued length under the same shared-resource lock that sendData holds, so a
	 * half-updated queue is never seen; returns true only when more than zero bytes are waiting.
	 */
	@Override
	public boolean getHasUnsentData()  {
		boolean result = false;
		((TElSSHClient)getParent()).getSharedResource().waitToWrite();
		try
		{
			if (getWindowBufferLength() <= 0) {
				result = false;
			} else {
				result = true;
			}
			
		}
		finally 
		{
			((TElSSHClient)getParent()).getSharedResource().done();
		}
		return result;
	}
	
	@Override
	protected void doData(byte[] Buffer) {
		super.doData(Buffer);
	}
	
	@Override
	protected void doExtendedData(byte[] Buffer) {
		super.doExtendedData(Buffer);
	}
	
	@Override
	public void sendData(byte[] Buffer) {
		// A null buffer becomes a zero-length send; on the version 2 path this still runs the EOF
		// and close checks.
		sendData(Buffer,0,(Buffer != null) ? Buffer.length : 0);
	}
	
	@Override
	public void sendData(byte[] Buffer, int Offset, int Size) {
		
		int i = 0; int Sz = 0; int OldSize = 0;
		// FLockFlag marks the object as in use for the whole call; if FDirtyFlag is true when the
		// call ends, the outer finally calls Free, after the shared lock has been released.
		super.FDirtyFlag = false;
		super.FLockFlag = true;
		try {
			// Nothing is sent once either side of the channel is closed or EOF has gone out;
			// returning here still runs the outer finally.
			if ((getLocalChannelClosed() || getRemoteChannelClosed() || getEOFSent()) ) {
				return;
			}
			((TElSSHClient)getParent()).getSharedResource().waitToWrite();
			try
			{
				// For protocol versions other than 2 the data goes out whole, with no window
				// accounting, queueing, EOF or close handling; the inner finally still releases
				// the lock.
				if (((TElSSHClient)getParent()).getVersion() != 2) {
					((TElSSHClient)getParent()).sendTunnelData(getRemoteChannel(), Buffer,Offset,Size);
					return;
				}
				if (((TElSSHClient)getParent()).getIsKexActive()) {
					// key exchange in progress: only queue the data
					OldSize = getWindowBufferLength();
					setWindowBufferLength(OldSize + Size);
		
					i = 0;
					while (i <= Size - 1) {
						super.FWindowBuffer[OldSize + i] = (byte)(Buffer[Offset + i] & 0xff);
						i = i + 1;
					}
					return;
				}
				// flush the queued data first, as far as the window allows
				if (getWindowBufferLength() > 0) {
					// Queued bytes go first, so the peer receives data in the order it was given.
					Sz = SBUtils.min(getWindowBufferLength(),getWindowSize());
					// unsigned Sz > 0
					if ((Sz ^ 0x80000000) > Integer.MIN_VALUE) {
						((TElSSHClient)getParent()).sendTunnelData(getRemoteChannel(),super.FWindowBuffer,0,Sz);
						i = 0;
						// Shifts the unsent tail to the front of FWindowBuffer: with 50 bytes
						// queued and Sz 20, bytes 20 to 49 move to 0 to 29 before the length drops
						// to 30.
						while (i <= getWindowBufferLength() - Sz - 1) {
							super.FWindowBuffer[i] = (byte)(super.FWindowBuffer[i + Sz] & 0xff);
							i = i + 1;
						}
						setWindowBufferLength(getWindowBufferLength() -Sz);
						setWindowSize(getWindowSize()-Sz);
					}
				}
				// Example: with 30 bytes queued, window 100 and Size 120, the flush sends 30
				// bytes, which empties the queue and leaves the window at 70; then 70 new bytes
				// are sent, the window drops to 0, and the last 50 bytes are queued.
				Sz = SBUtils.min(Size,getWindowSize());
				// XOR with 0x80000000 maps unsigned order onto signed order, so this test is true
				// for any nonzero Sz: 0 becomes Integer.MIN_VALUE and fails, while a negative Sz
				// counts as a large unsigned value.
				if ((Sz ^ 0x80000000) > Integer.MIN_VALUE) {
					((TElSSHClient)getParent()).sendTunnelData(getRemoteChannel(),Buffer,Offset,Sz);
					setWindowSize(getWindowSize()-Sz);
				}
				
				// queue what did not fit into the window
				if (Size != Sz) {
					// The bytes from Offset + Sz onward that did not fit the window are appended
					// after anything left in the queue from the flush.
					OldSize = getWindowBufferLength();
					setWindowBufferLength(OldSize + Size - Sz);
	
					i = 0;
					while (i <= Size - Sz - 1) {
						super.FWindowBuffer[OldSize + i] = (byte)(Buffer[Offset + (i + Sz)] & 0xff);
						i = i + 1;
					}
				}
				
				// EOF is sent only when the queue is empty, so queued data never follows it;
				// FEOFSent then makes later sendData calls and canSend refuse.
				if (getSendEOFWhenDataIsSent() && getWindowBufferLength() == 0) {
					((TElSSHClient)getParent()).sendTunnelEOF(getRemoteChannel());
					super.FEOFSent = true;
				}
				if (getCloseWhenDataIsSent() && getWindowBufferLength() == 0) {
					// Closing happens only after all queued data has gone out; doClose runs with
					// ctReturn before the parent removes the tunnel.
					doClose(TSSHCloseType.ctReturn);
					((TElSSHClient)getParent()).closeTunnel(this,false);
				}
			}
			finally {
				((TElSSHClient)getParent()).getSharedResource().done();
			}
		}
		finally {
			super.FLockFlag = false;
			if (super.FDirtyFlag) {
				Free();
			}
		}
	}
	
	/**
	 * Passes the whole buffer to {@link #sendExtendedData(byte[], int, int)}.
	 *
	 * @param Buffer the data to send.
	 */
	public void sendExtendedData(byte[] Buffer)  {
		sendExtendedData(Buffer,0,(Buffer != null) ? Buffer.length : 0);
	}
	
	
	/**
	 * Extended data is not sent by this class; the call is ignored.
	 *
	 * @param Buffer the data to send.
	 * @param Offset starting offset in the buffer.
	 * @param Size the number of bytes in Buffer to send.
	 */
	public void sendExtendedData(byte[] Buffer, int Offset, int Size) {
	}
	
	/**
	 * Checks if the connection is ready to send data.
	 *
	 * @return true if ready
	 */
	@Override
	public boolean canSend() {
		boolean result = false;
		if (!(getLocalChannelClosed()) && !(getRemoteChannelClosed())) {
			// unsigned comparison of buffered length and window size
			if ((getWindowBufferLength() ^ 0x80000000) < (getWindowSize() ^ 0x80000000)) {
				if (!getEOFSent()) {
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	
	public TElSSHClientTunnelConnection()  {
		super();
	}

	public int getExtendedDataType()  {
		int result = 0;
		result = FExtDataType;
		return result;
	}
	
	
	/**
	 * Ignores aClass and always returns a new TElSSHClientTunnelConnection; create reaches it by
	 * name.
	 */
	public static TElSSHClientTunnelConnection create__fpcvirtualclassmethod__(Class aClass)  {
		TElSSHClientTunnelConnection result = null;
		result = new TElSSHClientTunnelConnection();
		return result;
	}
	
	// calls the create method of the given class through reflection
	public static TElSSHClientTunnelConnection create(Class aClass)  {
		// The method is looked up on aClass by name with a single Class parameter, wrapped in a
		// procedure variable, copied into pv and invoked; the result is cast to this type.
		TElSSHClientTunnelConnection result = null;
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		new VirtualClassMethodPv(aClass, "create__fpcvirtualclassmethod__", new Class<?>[] {Class.class }).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	
	/**
	 * Procedure-variable wrapper whose invoke calls the bound method and casts its result to
	 * TElSSHClientTunnelConnection.
	 */
	private static final class VirtualClassMethodPv extends FpcBaseProcVarType {
		public VirtualClassMethodPv(Object inst, String methodName, Class<?>[] argTypes) {
			super(inst, methodName, argTypes);
		}
		
		public VirtualClassMethodPv(TMethod meth) {
			super(meth);
		}
		
		public VirtualClassMethodPv() {
			super();
		}

		public final TElSSHClientTunnelConnection invoke() {
			TElSSHClientTunnelConnection result = null;
			Object[] args = new Object[] {  };
			result = (TElSSHClientTunnelConnection) invokeObjectFunc(args);
			return result;
		}
	}


}
