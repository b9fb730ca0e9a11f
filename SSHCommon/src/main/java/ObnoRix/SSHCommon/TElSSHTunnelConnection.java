/*
 * Represents one SSH channel inside a tunnel. It holds the local and remote channel numbers,
 * flow-control sizes, two growable outgoing buffers and the exit details, and it passes incoming
 * events to user handlers. Signals, closes and EOF go through the parent TElSSHClass while its
 * FSharedResource is held for writing, and it is released in a finally block. Subclasses supply
 * the sendData and sendExtendedData variants. setParent must come before any of those writes,
 * since each of them dereferences FParent; Destroy detaches the connection from the parent's
 * channel list before freeing its own strings and buffers.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBoolean;

import java.util.ArrayList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public abstract class TElSSHTunnelConnection extends TObject
{
	/**
	 * Owning SSH object. It is set through setParent, which also reads its UTF-8 setting, so the
	 * value passed there must not be null.
	 */
	protected TElSSHClass FParent;
    protected int FLocalChannel;
    protected int FRemoteChannel;
    protected boolean FLocalChannelClosed;
    protected boolean FRemoteChannelClosed;
    protected int FInternalType;
    protected int FInternalState;
	
	protected int FExitStatus;
    protected String FExitSignal;
    protected String FExitMessage;
	
	protected TSSHCloseType FCloseType;
	
	
	protected int FWindowSize;
    protected int FMaxPacketSize;
	

	/**
	 * Storage for the main buffer. Only the first FWindowBufferLength bytes count as content, and
	 * the array may be longer than that.
	 */
	protected byte[] FWindowBuffer;
	
	protected byte[] FExtWindowBuffer;
	
	/**
	 * Logical fill levels of the two buffers. close and closeLocal test these values, not the
	 * array lengths, to decide whether data is still pending.
	 */
	protected int FWindowBufferLength;
	protected int FExtWindowBufferLength;
	
	protected int FLocalWindowSize;

	// auxilliary data
	protected TObject FData;
	/**
	 * Deferred-action flags exposed through getters; closeLocal sets FSendEOFWhenDataIsSent
	 * instead of sending EOF when a flush is requested and data remains.
	 */
	protected boolean FCloseWhenDataIsSent;
    protected boolean FSendEOFWhenDataIsSent;
	
	protected boolean FUseUTF8;
	
	/**
	 * Set by the exit-status and exit-signal close overloads, so the closing code can tell which
	 * exit details were supplied.
	 */
	protected boolean FReturnExitStatus;
	protected boolean FReturnExitSignal;
	
	/**
	 * Becomes true only when closeLocal sends EOF at once; the deferred path leaves it false.
	 */
	protected boolean FEOFSent;
	
	/**
	 * Owning tunnel, notified first when the connection closes.
	 */
	protected TElCustomSSHTunnel FTunnel;

	// Events

    protected TSSHDataEvent FOnData;
    protected TSSHErrorEvent FOnError;
    protected TSSHChannelCloseEvent FOnClose;
    protected TSSHDataEvent FOnExtendedData;
    protected TSSHWindowChangedEvent FOnWindowChanged;
    protected TSSHEOFEvent FOnEOF;

    public boolean FLockFlag;
    public boolean FDirtyFlag;
	
	/**
	 * Each do* method fires its handler only when one is assigned, meaning the holder's method
	 * code is non-null. The constructor creates every holder, so this check never meets a null
	 * field.
	 */
	protected void doData(byte[] Buf)
	{
	
		if (FOnData.method.code != null)
		    ((TSSHDataEvent)FOnData).invoke(this, Buf);
  }
  
  protected void doExtendedData(byte[] Buf)
  {
		if (FOnExtendedData.method.code != null)
      ((TSSHDataEvent)FOnExtendedData).invoke(this, Buf);
  }

  /**
   * The owning tunnel, when set, is notified before the user's OnClose handler.
   */
  protected void doClose(TSSHCloseType CloseType)
  {
    if (FTunnel != null)
    {
      FTunnel.doClose(this);
    }
		if (FOnClose.method.code != null)
      ((TSSHChannelCloseEvent)FOnClose).invoke(this, CloseType);
  }

  protected void doWindowChanged(int Cols, int Rows, int Width, int Height)
  {
		if (FOnWindowChanged.method.code != null)
      ((TSSHWindowChangedEvent)FOnWindowChanged).invoke(this, Cols, Rows, Width, Height);
  }

  protected void doEOF(TSBBoolean CloseChannel)
  {
		if (FOnEOF.method.code != null)
      ((TSSHEOFEvent)FOnEOF).invoke(this, CloseChannel);
  }

  public TElSSHClass getParent()
  {
  	TElSSHClass result = null;
  	result = FParent;

  	return result;
  }
  
  /**
   * Copies the parent's UTF-8 setting at attach time; a later setUseUTF8 changes it for this
   * connection only.
   */
  public void setParent(TElSSHClass Value)
  {
  	FParent = Value;
    FUseUTF8 = FParent.getUseUTF8();
  }
  
  public int getLocalChannel()
  {
  	int result = 0;
		result = FLocalChannel;

		return result;
	}
	
	public void setLocalChannel(int Value)
	{
		FLocalChannel = Value;
	}
	
	public int getRemoteChannel()
	{
		int result = 0;
		result = FRemoteChannel;

		return result;
	}
	
	
	public void setRemoteChannel(int Value)
  {
  	FRemoteChannel = Value;
  }
  
	public boolean getLocalChannelClosed()
  {
  	boolean result = false;
  	result = FLocalChannelClosed;

  	return result;
  }
  public void setLocalChannelClosed(boolean Value)
  {
  	FLocalChannelClosed = Value;
  }
  
  public boolean getRemoteChannelClosed()
  {
  	boolean result = false;
  	result = FRemoteChannelClosed;

  	return result;
  }
  
  public void setRemoteChannelClosed(boolean Value)
  {
  	FRemoteChannelClosed = Value;
  }
  
	public int getInternalType()
  {
		int result = 0;
		result = FInternalType;

		return result;
	}
	
	public void setInternalType(int Value)
	{
		FInternalType = Value;
	}
	
	public int getInternalState()
  {
		int result = 0;
		result = FInternalState;

		return result;
	}
	
	public void setInternalState(int Value)
	{
		FInternalState = Value;
	}
	
	public void setExitStatus(int Value)
  {
		FExitStatus = Value;
	}
	
	public void setExitSignal(String Value)
  {
		FExitSignal = Value;
	}

	public void setExitMessage(String Value)
  {
		FExitMessage = Value;
	}
	
	public TSSHCloseType getCloseType()
  {
		TSSHCloseType result = TSSHCloseType.ctReturn;
  	result = FCloseType;
  
  	return result;
  }
  
	public void setCloseType(TSSHCloseType Value)
	{
        FCloseType = Value;
	}
	
	public int getWindowSize()
  {
  	int result = 0;
  	result = FWindowSize;

  	return result;
  }
  
  public void setWindowSize(int Value)
  {
    FWindowSize = Value;
  }
  
  public int getMaxPacketSize()
  {
  	int result = 0;
  	result = FMaxPacketSize;

  	return result;
  }
  
  public void setMaxPacketSize(int Value)
  {
    FMaxPacketSize = Value;
  }
  
  // the buffer is only ever grown; the logical length is kept separately
  public void setWindowBufferLength(int NewLength)
  {
    byte[] current = FWindowBuffer;
    // With a 64-byte array, NewLength 16 leaves the array as it is and records 16; NewLength 100
    // resizes the array to 100 first. A null array counts as length 0.
    if ((current != null ? current.length : 0) < NewLength)
    {
      // setLength works on a one-element holder, so the current buffer is placed in the holder and
      // the result is read back.
      byte[][] windowBufferRef = new byte[1][];
      system.fpc_initialize_array_dynarr(windowBufferRef, 0);
      windowBufferRef[0] = FWindowBuffer;
      SBUtils.setLength(windowBufferRef, NewLength);
      FWindowBuffer = windowBufferRef[0];
    }
    FWindowBufferLength = NewLength;
  }
  
  /**
   * Same grow-only handling as setWindowBufferLength, applied to the extended-data buffer.
   */
  public void setExtWindowBufferLength(int NewLength)
  {
    byte[] current = FExtWindowBuffer;
    if ((current != null ? current.length : 0) < NewLength)
    {
      byte[][] extWindowBufferRef = new byte[1][];
      system.fpc_initialize_array_dynarr(extWindowBufferRef, 0);
      extWindowBufferRef[0] = FExtWindowBuffer;
      SBUtils.setLength(extWindowBufferRef, NewLength);
      FExtWindowBuffer = extWindowBufferRef[0];
    }
    FExtWindowBufferLength = NewLength;
  }
  
  public int getWindowBufferLength()
  {
    int result = 0;
    result = FWindowBufferLength;

    return result;
  }
  
  public int getExtWindowBufferLength()
  {
    int result = 0;
    result = FExtWindowBufferLength;

    return result;
  }
  
  public int getLocalWindowSize()
  {
    int result = 0;
    result = FLocalWindowSize;

    return result;
  }
  
  public void setLocalWindowSize(int Value)
  {
    FLocalWindowSize = Value;
  }

  public boolean getCloseWhenDataIsSent()
  {
    boolean result = false;
    result = FCloseWhenDataIsSent;

    return result;
  }
  public void setCloseWhenDataIsSent(boolean Value)
  {
    FCloseWhenDataIsSent = Value;
  }

  public boolean getSendEOFWhenDataIsSent()
  {
    boolean result = false;
    result = FSendEOFWhenDataIsSent;

    return result;
  }
  public void setSendEOFWhenDataIsSent(boolean Value)
  {
    FSendEOFWhenDataIsSent = Value;
  }
  
  public boolean getHasUnsentData()
  {
    boolean result = false;
    result = false;
    return result;
  }
  
  public TElCustomSSHTunnel getTunnel()
  {
    TElCustomSSHTunnel result = null;
    result = FTunnel;

    return result;
  }
  
  public abstract void sendData(byte[] Buffer);

  public abstract void sendData(byte[] Buffer, int offset, int len);

  public abstract void sendExtendedData(byte[] Buffer);

  public abstract void sendExtendedData(byte[] Data, int offset, int Length);

  /**
   * Holds the parent's shared resource for writing while the signal goes out on FRemoteChannel;
   * done() runs even if the send throws.
   */
  public final void sendSignal(byte[] Signal)
  {
    FParent.FSharedResource.waitToWrite();
    try
    {
      FParent.sendTunnelSignal(FRemoteChannel, Signal);
    }
    finally
    {
      FParent.FSharedResource.done();
    }
  }

  /**
   * OnClose fires here only when no flush is asked for or both buffers are already empty. For
   * example, with a flush request and 10 bytes in the main buffer, no event fires here.
   * closeTunnel is called in every case and receives the flush flag.
   */
  public final void close(boolean FlushCachedData)
  {
    FParent.FSharedResource.waitToWrite();
    try
    {
      if (FlushCachedData)
      {
        if ((FWindowBufferLength == 0) && (FExtWindowBufferLength == 0))
          doClose(TSSHCloseType.ctReturn);
      }
      else
        doClose(TSSHCloseType.ctReturn);
      FParent.closeTunnel(this, FlushCachedData);
    }
    finally
    {
      FParent.FSharedResource.done();
    }
  }

  /**
   * Records the exit status and marks it for return before the common close runs, so both are in
   * place when closeTunnel receives this connection.
   */
  public final void close(int ExitStatus, boolean FlushCachedData)
  {
      FExitStatus = ExitStatus;
      FReturnExitStatus = true;
      close(FlushCachedData);
  }

  /**
   * Works like the status overload, but records a signal name and message and sets
   * FReturnExitSignal.
   */
  public final void close(String ExitSignal, String ExitMessage, boolean FlushCachedData)
  {
      FExitSignal = ExitSignal;
          FExitMessage = ExitMessage;
      FReturnExitSignal = true;
      close(FlushCachedData);
  }

  /**
   * Closes only the outgoing side. With a flush request and bytes left in the main buffer, EOF is
   * deferred through FSendEOFWhenDataIsSent; otherwise EOF goes out on FRemoteChannel now and
   * FEOFSent is set. The extended buffer is not consulted.
   */
  public final void closeLocal(boolean FlushCachedData)
  {
    FParent.FSharedResource.waitToWrite();
    try
    {
      if (FlushCachedData && (FWindowBufferLength > 0))
        FSendEOFWhenDataIsSent = true;
      else
      { 
        FParent.sendTunnelEOF(FRemoteChannel);
        FEOFSent = true;
      }
    }
    finally
    {
      FParent.FSharedResource.done();
    } 
  }

  public TElSSHTunnelConnection()
  {
    super();
    // Empty event holders are created up front because the do* methods read method.code on them
    // directly.
    FOnData = new TSSHDataEvent();
    FOnError = new TSSHErrorEvent();
    FOnClose = new TSSHChannelCloseEvent();
    FOnExtendedData = new TSSHDataEvent();
    FOnWindowChanged = new TSSHWindowChangedEvent();
    FOnEOF = new TSSHEOFEvent();
    FLocalChannelClosed = false;
    FRemoteChannelClosed = false;
    FCloseWhenDataIsSent = false;
    FSendEOFWhenDataIsSent = false;
    FCloseType = TSSHCloseType.ctReturn;
    FParent = null;
    FWindowSize = 0;
    FLocalWindowSize = 0;
    // Both buffers start as zero-length arrays with logical lengths of zero.
    byte[][] windowBufferRef = new byte[1][];
    system.fpc_initialize_array_dynarr(windowBufferRef, 0);
    windowBufferRef[0] = FWindowBuffer;
    SBUtils.setLength(windowBufferRef, 0);
    FWindowBuffer = windowBufferRef[0];
    byte[][] extWindowBufferRef = new byte[1][];
    system.fpc_initialize_array_dynarr(extWindowBufferRef, 0);
    extWindowBufferRef[0] = FExtWindowBuffer;
    SBUtils.setLength(extWindowBufferRef, 0);
    FExtWindowBuffer = extWindowBufferRef[0];
    FWindowBufferLength = 0;
    FExtWindowBufferLength = 0;
    FData = null;
    // UTF-8 is assumed until setParent copies the parent's choice.
    FUseUTF8 = true;
    FReturnExitStatus = false;
    FReturnExitSignal = false;
    FEOFSent = false;
    return;
  }

  /**
   * When a parent is set, the connection is first removed from the parent's FChannels list. The
   * exit strings and both buffers are then released before the base destructor runs.
   */
  public void Destroy()
  {
    if (FParent != null)
      ((ArrayList)FParent.FChannels).remove(this);
    String[] exitSignalRef = new String[1];
    system.fpc_initialize_array_unicodestring(exitSignalRef, 0);
    exitSignalRef[0] = FExitSignal;
    SBUtils.releaseString(exitSignalRef);
    FExitSignal = exitSignalRef[0];
    String[] exitMessageRef = new String[1];
    system.fpc_initialize_array_unicodestring(exitMessageRef, 0);
    exitMessageRef[0] = FExitMessage;
    SBUtils.releaseString(exitMessageRef);
    FExitMessage = exitMessageRef[0];
    byte[][] windowBufferRef = new byte[1][];
    system.fpc_initialize_array_dynarr(windowBufferRef, 0);
    windowBufferRef[0] = FWindowBuffer;
    SBUtils.releaseArray(windowBufferRef);
    FWindowBuffer = windowBufferRef[0];
    byte[][] extWindowBufferRef = new byte[1][];
    system.fpc_initialize_array_dynarr(extWindowBufferRef, 0);
    extWindowBufferRef[0] = FExtWindowBuffer;
    SBUtils.releaseArray(extWindowBufferRef);
    FExtWindowBuffer = extWindowBufferRef[0];
    super.Destroy();
  }

  public int getExitStatus()
  {
	  int result = 0;
	  result = FExitStatus;
	  return result;
  }

  public String getExitSignal()
  {
	  String result = "";
	  result = FExitSignal;
	  return result;
  }
		
  public String getExitMessage()
  {
	  String result = "";
	  result = FExitMessage;
	  return result;
  }
	
  public TObject getData()
  {
	  TObject result = null;
	  result = FData;
	  return result;
  }
	
  public void setData(TObject value)
  {
	  FData = value;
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
	
  public boolean canSend()
  {
    boolean result = false;
    result = true;
    return result;
  }
	
  public boolean getEOFSent()
  {
	  boolean result = false;
	  result = FEOFSent;
	  return result;
  }
	
  public boolean getReturnExitStatus()
  {
	  boolean result = false;
	  result = FReturnExitStatus;
	  return result;
  }
	
  public void setReturnExitStatus(boolean value)
  {
	  FReturnExitStatus = value;
  }
	
  public boolean getReturnExitSignal()
  {
	  boolean result = false;
	  result = FReturnExitSignal;
	  return result;
  }
	
  public void setReturnExitSignal(boolean value)
  {
	  FReturnExitSignal = value;
  }
	
  /**
   * Event getters return a new holder filled by fpcDeepCopy from the stored one, and setters copy
   * into the stored holder, so the stored holder object itself is never replaced.
   */
  public TSSHDataEvent getOnData()
  {
	  TSSHDataEvent result = new TSSHDataEvent();
	  FOnData.fpcDeepCopy(result);
	  return result;
  }
	
  public void setOnData(TSSHDataEvent value)
  {
	  value.fpcDeepCopy(FOnData);
  }
	
  public TSSHDataEvent getOnExtendedData()
  {
	  TSSHDataEvent result = new TSSHDataEvent();
	  FOnExtendedData.fpcDeepCopy(result);
	  return result;
  }
  
  public void setOnExtendedData(TSSHDataEvent value)
  {
	  value.fpcDeepCopy(FOnExtendedData);
  }
	
  public TSSHErrorEvent getOnError()
  {
	  TSSHErrorEvent result = new TSSHErrorEvent();
	  FOnError.fpcDeepCopy(result);
	  return result;
  }
	
  public void setOnError(TSSHErrorEvent value)
  {
	  value.fpcDeepCopy(FOnError);
  }
	
  public TSSHChannelCloseEvent getOnClose()
  {
	  TSSHChannelCloseEvent result = new TSSHChannelCloseEvent();
	  FOnClose.fpcDeepCopy(result);
	  return result;
  }
	
  public void setOnClose(TSSHChannelCloseEvent value)
  {
	  value.fpcDeepCopy(FOnClose);
  }
	
  public TSSHWindowChangedEvent getOnWindowChanged()
  {
	  TSSHWindowChangedEvent result = new TSSHWindowChangedEvent();
	  FOnWindowChanged.fpcDeepCopy(result);
	  return result;
  }
	
  public void setOnWindowChanged(TSSHWindowChangedEvent value)
  {
	  value.fpcDeepCopy(FOnWindowChanged);
  }
	
  public TSSHEOFEvent getOnEOF()
  {
	  TSSHEOFEvent result = new TSSHEOFEvent();
	  FOnEOF.fpcDeepCopy(result);
	  return result;
  }
	
  public void setOnEOF(TSSHEOFEvent value)
  {
	  value.fpcDeepCopy(FOnEOF);
  }

  public void setTunnel(TElCustomSSHTunnel value)
  {
	  FTunnel = value;
  }

  /**
   * The base class version returns null; create looks up this method name on whichever class it is
   * given.
   */
  public static TElSSHTunnelConnection create__fpcvirtualclassmethod__(Class<? extends TElSSHTunnelConnection> c)
  {
    TElSSHTunnelConnection result = null;
    return result;
  }

  // dispatches to the create__fpcvirtualclassmethod__ of the given class
  public static TElSSHTunnelConnection create(Class<? extends TElSSHTunnelConnection> c)
  {
    // A proc var is bound by reflection to create__fpcvirtualclassmethod__ on class c. It is
    // copied into pv and invoked, and its result is returned as a TElSSHTunnelConnection.
    VirtualCreateProcVar pv = new VirtualCreateProcVar();
    TElSSHTunnelConnection result = null;
    Class[] argTypes = new Class[1];
    argTypes[0] = Class.class;
    new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }

  /**
   * Wraps FpcBaseProcVarType so that a bound function can be invoked without arguments and its
   * result typed as a connection.
   */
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

    public final TElSSHTunnelConnection invoke()
    {
      TElSSHTunnelConnection result = null;
      Object[] args = new Object[0];
      result = (TElSSHTunnelConnection) invokeObjectFunc(args);
      return result;
    }
  }
  
}
