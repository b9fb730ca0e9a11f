/*
 * Keeps one SSH tunnel channel on the client side and sends its outgoing data within the remote
 * window. Most accessors and hooks pass straight to TElSSHTunnelConnection. Sending runs through
 * the parent TElSSHClient: it takes the parent's shared-resource write lock and calls
 * sendTunnelData. While a key exchange is running, or when the window is too small, bytes wait in
 * FWindowBuffer. The next send flushes them ahead of new data. Once that buffer is empty, an EOF
 * or a close can follow automatically, depending on the two "when data is sent" flags.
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
	static
	{
		fpc_init_typed_consts_helper();
	}

	protected void doClose(TSSHCloseType CloseType)    
	{
		super.doClose(CloseType);
	}

	protected void doWindowChanged(int Cols, int Rows, int Width, int Height)    
	{
		super.doWindowChanged(Cols,Rows,Width,Height);
	}

	/**
	 * Every accessor from here down to setMaxPacketSize only forwards to the base-class method of
	 * the same name, so its behavior is the base class's.
	 */
	public TSSHCloseType getCloseType()    
	{
		TSSHCloseType result = TSSHCloseType.ctReturn;

		result = super.getCloseType();

		return result;
	}

	public boolean getCloseWhenDataIsSent()    
	{
		boolean result = false;

		result = super.getCloseWhenDataIsSent();

		return result;
	}

	public boolean getSendEOFWhenDataIsSent()    
	{
		boolean result = false;

		result = super.getSendEOFWhenDataIsSent();

		return result;
	}

	public int getInternalState()    
	{
		int result = 0;

		result = super.getInternalState();

		return result;
	}

	public int getInternalType()    
	{
		int result = 0;

		result = super.getInternalType();

		return result;
	}

	public int getLocalChannel()    
	{
		int result = 0;

		result = super.getLocalChannel();

		return result;
	}

	public boolean getLocalChannelClosed()    
	{
		boolean result = false;

		result = super.getLocalChannelClosed();

		return result;
	}

	public int getLocalWindowSize()    
	{
		int result = 0;

		result = super.getLocalWindowSize();

		return result;
	}

	public TElSSHClass getParent()    
	{
		TElSSHClass result = 
				null;

		result = super.getParent();

		return result;
	}

	public int getRemoteChannel()    
	{
		int result = 0;

		result = super.getRemoteChannel();

		return result;
	}

	public boolean getRemoteChannelClosed()    
	{
		boolean result = false;

		result = super.getRemoteChannelClosed();

		return result;
	}

	public int getWindowBufferLength()    
	{
		int result = 0;

		result = super.getWindowBufferLength();

		return result;
	}

	public int getWindowSize()    
	{
		int result = 0;

		result = super.getWindowSize();

		return result;
	}

	public int getMaxPacketSize()    
	{
		int result = 0;

		result = super.getMaxPacketSize();

		return result;
	}

	public void setCloseType(TSSHCloseType Value)    
	{
		super.setCloseType(Value);
	}

	public void setCloseWhenDataIsSent(boolean Value)    
	{
		super.setCloseWhenDataIsSent(Value);
	}

	public void setSendEOFWhenDataIsSent(boolean Value)    
	{
		super.setSendEOFWhenDataIsSent(Value);
	}

	public void setExitMessage(final String Value)    
	{
		super.setExitMessage(Value);
	}

	public void setExitSignal(final String Value)    
	{
		super.setExitSignal(Value);
	}

	public void setExitStatus(int Value)    
	{
		super.setExitStatus(Value);
	}

	public void setInternalState(int Value)    
	{
		super.setInternalState(Value);
	}

	public void setInternalType(int Value)    
	{
		super.setInternalType(Value);
	}

	public void setLocalChannel(int Value)    
	{
		super.setLocalChannel(Value);
	}

	public void setLocalChannelClosed(boolean Value)    
	{
		super.setLocalChannelClosed(Value);
	}

	public void setLocalWindowSize(int Value)    
	{
		super.setLocalWindowSize(Value);
	}

	public void setParent(final TElSSHClass Value)    
	{
		super.setParent(Value);
	}

	public void setRemoteChannel(int Value)    
	{
		super.setRemoteChannel(Value);
	}

	public void setRemoteChannelClosed(boolean Value)    
	{
		super.setRemoteChannelClosed(Value);
	}

	public void setWindowBufferLength(int NewLength)    
	{
		super.setWindowBufferLength(NewLength);
	}

	public void setWindowSize(int Value)    
	{
		super.setWindowSize(Value);
	}

	public void setMaxPacketSize(int Value)    
	{
		super.setMaxPacketSize(Value);
	}

	/**
	 * Returned as-is by getExtendedDataType.
	 */
	protected int FExtDataType;

	/**
	 * Reports whether FWindowBuffer still holds bytes. It reads the length under the parent's
	 * write lock so it does not see a half-finished sendData, and the finally releases the lock on
	 * every path. getParent() must be a TElSSHClient or the cast throws.
	 */
	public boolean getHasUnsentData()    
	{
		boolean result = false;

		((TElSSHClient)getParent()).getSharedResource().waitToWrite();
		try
		{
			if (getWindowBufferLength()<= 0)
				result = false;
			else
				result = true;
		}
		finally
		{
			((TElSSHClient)getParent()).getSharedResource().done();
		}

		return result;
	}

	protected void doData(final byte[] Buffer)    
	{
		super.doData(Buffer);
	}

	protected void doExtendedData(final byte[] Buffer)    
	{
		super.doExtendedData(Buffer);
	}

	/**
	 * A null buffer is sent as size 0, which still flushes any buffered bytes in SSH version 2 and
	 * may trigger the EOF or close steps.
	 */
	public void sendData(final byte[] Buffer)    
	{
		sendData(Buffer,0,Buffer != null? Buffer.length : 0);
	}

	/**
	 * Sends Size bytes of Buffer from Offset. Bytes that the current window cannot take are
	 * appended to FWindowBuffer and go out on a later call.
	 */
	public void sendData(final byte[] Buffer, int Offset, int Size)    
	{
		int Sz = 0;
		int OldSize = 0;
		int I = 0;

		// FLockFlag marks the object as in use for the whole call, and FDirtyFlag starts clear so
		// the final block can tell whether this object was flagged during the call.
		FDirtyFlag = false;
		FLockFlag = true;
		try
		{
			// Nothing is sent or buffered after either side closed or after EOF went out; the
			// outer finally still clears FLockFlag.
			if (getLocalChannelClosed() || getRemoteChannelClosed() || getEOFSent())
				return;
			((TElSSHClient)getParent()).getSharedResource().waitToWrite();
			try
			{
				// Outside SSH version 2, data is passed straight to the parent with no window
				// accounting or buffering.
				if (((TElSSHClient)getParent()).getVersion()!= 2)
					((TElSSHClient)getParent()).sendTunnelData(getRemoteChannel(),Buffer,
							Offset,Size);
				else
				{
					// if kex is active, no data could
					// be sent
					if (((TElSSHClient)getParent()).getIsKexActive())
					{
						// During key exchange all Size bytes are appended after the bytes already
						// waiting, and the method returns without touching the window, EOF or
						// close logic.
						OldSize = getWindowBufferLength();
						setWindowBufferLength(OldSize + Size);
						for(I =  0; I <= (Size - 1); I++)
							FWindowBuffer[OldSize + I] = (byte)(Buffer[Offset + I]& 0xff & 0xff);
						return;
					}
					// Older buffered bytes go first so the byte order is kept. Example: window
					// 100, buffer 150, then 100 bytes are sent, the remaining 50 shift to the
					// front, and the window drops to 0.
					if (getWindowBufferLength()> 0)
					{
						Sz = (int)SBUtils.min(getWindowBufferLength(),getWindowSize());
						if ((Sz != 0))
						{
							((TElSSHClient)getParent()).sendTunnelData(getRemoteChannel(),FWindowBuffer,
									0,Sz);
							// Shifts the unsent tail of FWindowBuffer down to index 0 before the
							// length is reduced.
							for(I =  0; I <= (getWindowBufferLength() - Sz - 1); I++)
								FWindowBuffer[I] = (byte)(FWindowBuffer[Sz + I]& 0xff & 0xff);
							setWindowBufferLength(getWindowBufferLength() - Sz);

							setWindowSize(getWindowSize() - Sz);
						}
					}
					// Sends as much of the new data as the remaining window allows. Example:
					// window 70, Size 120, then 70 bytes go out now and the window falls to 0.
					Sz = (int)SBUtils.min(Size,getWindowSize());
					if ((Sz != 0))
					{
						((TElSSHClient)getParent()).sendTunnelData(getRemoteChannel(),Buffer,
								Offset,Sz);
						setWindowSize(getWindowSize() - Sz);
					}
					// The rest of the new data is appended behind any still-buffered bytes. In the
					// example above, 50 bytes from Offset+70 are appended.
					if (Size != Sz)
					{
						OldSize = getWindowBufferLength();
						setWindowBufferLength(OldSize + Size - Sz);
						for(I =  0; I <= (Size - Sz - 1); I++)
							FWindowBuffer[OldSize + I] = (byte)(Buffer[Offset + Sz + I]& 0xff & 0xff);
					}
					// EOF goes out only once nothing is left buffered, and FEOFSent then makes
					// later calls return early.
					if (getSendEOFWhenDataIsSent() && getWindowBufferLength()==  0)
					{
						((TElSSHClient)getParent()).sendTunnelEOF(getRemoteChannel());
						FEOFSent = true;
					}
					// Closing also waits for an empty buffer. The close hook runs first, then the
					// parent removes the tunnel.
					if (getCloseWhenDataIsSent() && getWindowBufferLength()==  0)
					{
						doClose(TSSHCloseType.ctReturn);
						((TElSSHClient)getParent()).closeTunnel(this,false);
					}
				}
			}
			finally
			{
				((TElSSHClient)getParent()).getSharedResource().done();
			}
		}
		finally
		{
			// If the object was flagged dirty while the call was running, it is freed here, after
			// both locks have been released.
			FLockFlag = false;
			if (FDirtyFlag)
				this.Free();
		}
	}

	public void sendExtendedData(final byte[] Buffer)    
	{
		sendExtendedData(Buffer,0,Buffer != null? Buffer.length : 0);
	}

	public void sendExtendedData(final byte[] Buffer, int Offset, int Size)    
	{
	}

	/**
	 * True only while both channel ends are open, EOF is unsent and the buffered length is below
	 * the window. The unsigned compare treats negative values as very large, so they give false.
	 * Example: window 0, buffer 0 gives false.
	 */
	public boolean canSend()    
	{
		boolean result = false;

		// buffered length and window size are compared as unsigned values
		if (getLocalChannelClosed() || getRemoteChannelClosed() || (Integer.compareUnsigned(getWindowBufferLength(), getWindowSize()) >= 0) || getEOFSent())
			result = false;
		else
			result = true;

		return result;
	}

	public int getExtendedDataType()    
	{
		int result = 0;

		result = FExtDataType;

		return result;
	}

	/**
	 * Ignores c and always builds a plain TElSSHClientTunnelConnection.
	 */
	public static TElSSHClientTunnelConnection create__fpcvirtualclassmethod__(Class <? extends TElSSHClientTunnelConnection > c)
	{
		TElSSHClientTunnelConnection result = 
				null;

		result = new TElSSHClientTunnelConnection();

		return result;
	}

	/**
	 * Class-level factory that calls the static method named create__fpcvirtualclassmethod__ on c
	 * through a procedure-variable wrapper, then casts the result.
	 */
	public static TElSSHClientTunnelConnection create(Class <? extends TElSSHClientTunnelConnection > c)
    {
TElSSHClientTunnelConnection __dummyResult = (TElSSHClientTunnelConnection) null;
TElSSHClientTunnelConnection result = __dummyResult;

// The wrapper bound to c and the method name is deep-copied into pv, and pv is the one that gets
// invoked.
ClassMethodProcVar pv =
new ClassMethodProcVar();
((ClassMethodProcVar )
(new ClassMethodProcVar(c,"create__fpcvirtualclassmethod__",new Class[] {(Class<?>) java.lang.Class.class}))
).fpcDeepCopy(pv)
;
result  = (TElSSHClientTunnelConnection)(((ClassMethodProcVar)pv).invoke());

return result;

    }

/**
 * Binds a method reference for create. invoke calls it with an empty argument array and casts the
 * returned object.
 */
private static final class ClassMethodProcVar extends FpcBaseProcVarType {

    public ClassMethodProcVar(Object o, String methodName,final Class[] classes) {
        super(o, methodName,classes);
    }

    public ClassMethodProcVar(TMethod methodAddress) {
        super(methodAddress);
    }

    public ClassMethodProcVar() {
    }


    public final TElSSHClientTunnelConnection invoke() {
         Object args[] = new Object[0];
        return (TElSSHClientTunnelConnection)  invokeObjectFunc(args);
    }

}

/**
 * Called from the class's static initializer and does nothing.
 */
public static void fpc_init_typed_consts_helper()     
{
}

}
