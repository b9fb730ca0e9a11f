/*
 * Adapts one SSH tunnel connection into a subsystem handler. The constructor hooks connData,
 * connClose, connError and connEOF onto the connection. Depending on handlerType(), incoming bytes
 * either go straight to read() or are appended to FInputSpool, where receiveData() later drains
 * them. FSharedResource guards the spool between the connection callback and the reader, and
 * FActivityFlag wakes waitForInputData() when bytes are spooled. Sends and disconnect() are
 * bracketed by the unsafe-operation events and are skipped once FConnected is false.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.ManualResetEvent;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TSSHChannelCloseEvent;
import ObnoRix.SSHCommon.TSSHCloseType;
import ObnoRix.SSHCommon.TSSHDataEvent;
import ObnoRix.SSHCommon.TSSHEOFEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCustomSSHSubsystemHandler extends TObject 
{

	//
	//  "friend" fields
	//
	TElSSHTunnelConnection FConnection;
	/**
	 * Holds bytes received but not yet taken by receiveData(); every read or resize happens inside
	 * FSharedResource.
	 */
	byte[] FInputSpool;
	/**
	 * Set by terminate() and cleared again by run(); terminated() also reports true when
	 * OnTerminateRequest grants it.
	 */
	boolean FTerminated;

	TSBSSHSubsystemHandlerTerminateRequest FOnTerminateRequest;
	TNotifyEvent FOnDisconnect;
	TNotifyEvent FOnUnsafeOperationStart;
	TNotifyEvent FOnUnsafeOperationEnd;
	boolean FConnected;
	TElSharedResource FSharedResource;
	/**
	 * Signalled by connData() each time bytes are spooled, and reset only by waitForInputData()
	 * after a successful wait.
	 */
	ManualResetEvent FActivityFlag;

	TSSHEOFEvent FOnEOF;


	final void connData(TObject sender, byte[] buffer)
	{
		int oldSize = 0, size = 0;
		size = (buffer != null ? buffer.length : 0);
		// With ordinal 1 the bytes go to read() with no locking or spooling; any other type
		// appends them to the spool. For example, a 3-byte spool plus a 5-byte buffer grows to 8
		// bytes, with the new bytes copied starting at offset 3.
		if (handlerType().fpcOrdinal() == 1)
			this.read(buffer, size);
		else
		{
			FSharedResource.waitToWrite();
			try 
			{
				oldSize = (FInputSpool != null ? FInputSpool.length : 0);
				byte[][] vRef0 = new byte[1][];
				system.fpc_initialize_array_dynarr(vRef0,0);
				vRef0[0] = FInputSpool;
				SBUtils.setLength(vRef0, (oldSize + size)); FInputSpool = vRef0[0];
				SBUtils.sbMove(buffer, 0, FInputSpool, oldSize, size);
				// The flag is raised while the write lock is still held, so a waiter that wakes up
				// finds the new bytes already in the spool.
				FActivityFlag.set();
			} finally {
				FSharedResource.done();
			}
		}
	}


	final void connClose(TObject sender, TSSHCloseType closeType)
	{
		// Clearing the flag first makes later sendData(), sendExtendedData() and disconnect()
		// calls do nothing.
		FConnected = false;
		unbindConnection();
		doDisconnect();
	}


	final void connError(TObject sender, int errorCode)
	{
		FConnected = false;
		unbindConnection();
		doDisconnect();
	}


	final void connEOF(TObject sender, TSBBoolean closeChannel)
	{
		// closeChannel is preset to true before OnEOF runs, so an assigned handler can only veto
		// the close by writing false into it.
		TSBBoolean.assign(true).fpcDeepCopy(closeChannel);
		if (FOnEOF.method.code != null)
			FOnEOF.invoke(sender, closeChannel);
	}


	final void doUnsafeOperationStart()
	{
		if (FOnUnsafeOperationStart.method.code != null)
			FOnUnsafeOperationStart.invoke(this);
	}


	final void doUnsafeOperationEnd()
	{
		if (FOnUnsafeOperationEnd.method.code != null)
			FOnUnsafeOperationEnd.invoke(this);
	}


	/**
	 * Replaces each connection callback with an empty event, so the connection stops calling back
	 * into this handler; it then drops the reference. The null check makes a second call harmless.
	 */
	final void unbindConnection()
	{
		if (FConnection != null)
		{
			FConnection.setOnData(new TSSHDataEvent());
			FConnection.setOnClose(new TSSHChannelCloseEvent());
			FConnection.setOnError(new TSSHErrorEvent());
			FConnection.setOnEOF(new TSSHEOFEvent());
			FConnection = null;
		}
	}


	/**
	 * Receives each incoming buffer only when handlerType() has ordinal 1; it runs on the
	 * connection's callback path without taking FSharedResource.
	 */
	protected void read(byte[] data, int size)
	{
	}


	//  receives data of up to Size bytes and saves it into Buffer with
	//  offset StartIndex.
	protected final int receiveData(byte[][] buffer, int startIndex, int size)
	{
		int result = 0;
		int oldSize = 0;
		// A write lock is taken because the spool is shifted and resized, not only read.
		FSharedResource.waitToWrite();
		try 
		{
			// result is the smaller of the spool length and size. For example, a 10-byte spool
			// with size 4 copies 4 bytes into buffer[0] at startIndex, shifts the remaining 6
			// bytes to the front, shrinks the spool to 6 and returns 4.
			result = (int)SBUtils.min((long)(FInputSpool != null ? FInputSpool.length : 0), (long)size);
			oldSize = (FInputSpool != null ? FInputSpool.length : 0);
			SBUtils.sbMove(FInputSpool, 0, buffer[0], startIndex, result);
			SBUtils.sbMove(FInputSpool, result, FInputSpool, 0, oldSize - result);
			byte[][] vRef1 = new byte[1][];
			system.fpc_initialize_array_dynarr(vRef1,0);
			vRef1[0] = FInputSpool;
			SBUtils.setLength(vRef1, (oldSize - result)); FInputSpool = vRef1[0];
		} finally {
			FSharedResource.done();
		}
		return result;
	}


	protected final void sendData(byte[] buffer)
	{
		sendData(buffer, 0, ((buffer != null ? buffer.length : 0)));
	}


	/**
	 * Does nothing when not connected. Otherwise the send is wrapped in OnUnsafeOperationStart and
	 * OnUnsafeOperationEnd, and the end event fires even if the connection throws.
	 */
	protected final void sendData(byte[] buffer, int offset, int size)
	{
		if (getConnected())
		{
			doUnsafeOperationStart();
			try 
			{
				if (FConnection != null)
					FConnection.sendData(buffer, offset, size);
			} finally {
				doUnsafeOperationEnd();
			}
		}
	}


	protected final void sendExtendedData(byte[] buffer)
	{
		sendExtendedData(buffer, 0, ((buffer != null ? buffer.length : 0)));
	}


	protected final void sendExtendedData(byte[] buffer, int offset, int size)
	{
		if (getConnected())
		{
			doUnsafeOperationStart();
			try 
			{
				if (FConnection != null)
					FConnection.sendExtendedData(buffer, offset, size);
			} finally {
				doUnsafeOperationEnd();
			}
		}
	}


	protected final int receiveLength()
	{
		int result = 0;
		// Only a read lock is needed, since the length is read but not changed.
		FSharedResource.waitToRead();
		try 
		{
			result = FInputSpool != null ? FInputSpool.length : 0;
		} finally {
			FSharedResource.done();
		}
		return result;
	}


	//  returns True if data can be written to the remote side on
	//  this channel.
	protected final boolean connectionWritable()
	{
		boolean result = false;
		doUnsafeOperationStart();
		try 
		{
			if (FConnection == null)
				result = false;
			else
				result = FConnection.canSend();
		} finally {
			doUnsafeOperationEnd();
		}
		return result;
	}


	//  disconnects the session if possible (as per connected property)
	protected final void disconnect()
	{
		// The finally block marks the handler disconnected and fires OnDisconnect even if close()
		// throws. The channel is closed with FExitCode and FFlushCachedData only when
		// FReturnExitCode is set.
		if (getConnected())
		{
			doUnsafeOperationStart();
			try 
			{
				if (FConnection != null)
					if (!FReturnExitCode)
						FConnection.close(false);
					else
						FConnection.close(FExitCode, FFlushCachedData);
			} finally {
				doUnsafeOperationEnd();
				FConnected = false;
				doDisconnect();
			}
		}
	}


	//  start order
	//  constructor:
	//        initialize() {override first}
	//  [after setting up the instance]:
	//        execute()
	public final void terminate()
	{
		FTerminated = true;
	}


	//  waits for data on the channel. If there already is data in spool,
	//  returns immediately. Otherwise, sleeps for the specified amount
	//  of time (in ms).
	//  returns True if the subsystem has data in the spool.
	public final boolean waitForInputData(int time)
	{
		boolean result = false;
		// The wait happens only when the spool is empty. A non-empty spool returns true at once
		// and leaves the flag as it is.
		if (receiveLength() <= 0)
		{
			result = FActivityFlag.waitOne(time);
			if (result)
				FActivityFlag.reset();
		}
		else
			result = true;
		return result;
	}


	public TElSSHTunnelConnection getConnection()
	{
		TElSSHTunnelConnection result = null;
		result = FConnection;
		return result;
	}


	public boolean getFlushCachedData()
	{
		boolean result = false;
		result = FFlushCachedData;
		return result;
	}


	public void setFlushCachedData(boolean value)
	{
		FFlushCachedData = value;
	}


	/**
	 * Returns a copy, so changing the returned event does not rebind the handler; the setter
	 * likewise copies into the existing field object.
	 */
	public TSBSSHSubsystemHandlerTerminateRequest getOnTerminateRequest()
	{
		TSBSSHSubsystemHandlerTerminateRequest result = new TSBSSHSubsystemHandlerTerminateRequest();
		((FpcBaseProcVarType)(FOnTerminateRequest)).fpcDeepCopy(result);
		return result;
	}


	public void setOnTerminateRequest(TSBSSHSubsystemHandlerTerminateRequest value)
	{
		((FpcBaseProcVarType)(value)).fpcDeepCopy(FOnTerminateRequest);
	}


	public TNotifyEvent getOnDisconnect()
	{
		TNotifyEvent result = new TNotifyEvent();
		((FpcBaseProcVarType)(FOnDisconnect)).fpcDeepCopy(result);
		return result;
	}


	public void setOnDisconnect(TNotifyEvent value)
	{
		((FpcBaseProcVarType)(value)).fpcDeepCopy(FOnDisconnect);
	}


	public TNotifyEvent getOnUnsafeOperationStart()
	{
		TNotifyEvent result = new TNotifyEvent();
		((FpcBaseProcVarType)(FOnUnsafeOperationStart)).fpcDeepCopy(result);
		return result;
	}


	public void setOnUnsafeOperationStart(TNotifyEvent value)
	{
		((FpcBaseProcVarType)(value)).fpcDeepCopy(FOnUnsafeOperationStart);
	}


	public TNotifyEvent getOnUnsafeOperationEnd()
	{
		TNotifyEvent result = new TNotifyEvent();
		((FpcBaseProcVarType)(FOnUnsafeOperationEnd)).fpcDeepCopy(result);
		return result;
	}


	public void setOnUnsafeOperationEnd(TNotifyEvent value)
	{
		((FpcBaseProcVarType)(value)).fpcDeepCopy(FOnUnsafeOperationEnd);
	}


	public TSSHEOFEvent getOnEOF()
	{
		TSSHEOFEvent result = new TSSHEOFEvent();
		((FpcBaseProcVarType)(FOnEOF)).fpcDeepCopy(result);
		return result;
	}


	public void setOnEOF(TSSHEOFEvent value)
	{
		((FpcBaseProcVarType)(value)).fpcDeepCopy(FOnEOF);
	}


	protected void nFinalize()
	{
		unbindConnection();
	}


	/**
	 * Runs from run() only when handlerType() has ordinal 0, the type whose incoming data is
	 * spooled and read through receiveData().
	 */
	protected void execute()
	{
	}


	protected boolean terminated()
	{
		boolean result = false;
		// Returns true if terminate() was called, or if OnTerminateRequest sets its flag to true;
		// with no handler assigned, only terminate() counts.
		if (!FTerminated && !doTerminateRequest())
			result = false;
		else
			result = true;
		return result;
	}


	//  returns True if termination request is authorized.
	protected final boolean doTerminateRequest()
	{
		TSBBoolean Res = new TSBBoolean();
		boolean result = false;
		// Res starts as false, so an unassigned or silent OnTerminateRequest refuses termination.
		TSBBoolean.assign(false).fpcDeepCopy(Res);
		if (FOnTerminateRequest.method.code != null)
			FOnTerminateRequest.invoke(this, Res);
		result = TSBBoolean.assign(Res);
		return result;
	}


	protected final void doDisconnect()
	{
		if (FOnDisconnect.method.code != null)
			FOnDisconnect.invoke(this);
	}


	protected boolean getConnected()
	{
		boolean result = false;
		result = FConnected;
		return result;
	}


	//  initialize() is called by the connection constructor once the handler
	//  has been set up, before run(), and can be overridden.
	protected void initialize()
	{
	}


	//  Override handlerType() to change the handler type. Depending on the
	//  type, incoming data is either passed straight to read() or spooled
	//  until requested by receiveData(); run() calls execute() only for the
	//  spooling type.
	public TSBSSHSubsystemHandlerType handlerType()
	{
		TSBSSHSubsystemHandlerType result = TSBSSHSubsystemHandlerType.shtSynchronous;
		// This overwrites the initial value, so the base class always reports shtAsynchronous.
		result = TSBSSHSubsystemHandlerType.shtAsynchronous;
		return result;
	}


	public TElCustomSSHSubsystemHandler(TElSSHTunnelConnection connection, boolean delayed)
	{
		super();
		// The event holders are created before anything else, so later callbacks and the copying
		// setters always find a non-null target.
		FOnTerminateRequest = new TSBSSHSubsystemHandlerTerminateRequest();
		FOnDisconnect = new TNotifyEvent();
		FOnUnsafeOperationStart = new TNotifyEvent();
		FOnUnsafeOperationEnd = new TNotifyEvent();
		FOnEOF = new TSSHEOFEvent();
		FConnection = connection;
		if (connection != null)
		{
			FConnection.setOnData(new TSSHDataEvent(this, "connData", new Class[] { TObject.class, byte[].class }));
			FConnection.setOnClose(new TSSHChannelCloseEvent(this, "connClose", new Class[] { TObject.class, TSSHCloseType.class }));
			FConnection.setOnError(new TSSHErrorEvent(this, "connError", new Class[] { TObject.class, int.class }));
			FConnection.setOnEOF(new TSSHEOFEvent(this, "connEOF", new Class[] { TObject.class, TSBBoolean.class }));
		}
		// FConnected is set to true even when connection is null; sends are then skipped by the
		// FConnection null checks.
		FConnected = true;
		FSharedResource = new TElSharedResource();
		FActivityFlag = new ManualResetEvent(false);
		FReturnExitCode = false;
		FExitCode = 0;
		FFlushCachedData = false;
		// initialize() runs after the spool lock, activity flag and exit-code fields are set up.
		// When delayed is false, run() and therefore execute() also run inside this constructor,
		// before any subclass constructor body.
		initialize();
		if (!delayed)
			run();
	}


	/**
	 * Creates only the event holders. FConnection, FSharedResource and FActivityFlag stay null and
	 * FConnected stays false.
	 */
	public TElCustomSSHSubsystemHandler()
	{
		super();
		FOnTerminateRequest = new TSBSSHSubsystemHandlerTerminateRequest();
		FOnDisconnect = new TNotifyEvent();
		FOnUnsafeOperationStart = new TNotifyEvent();
		FOnUnsafeOperationEnd = new TNotifyEvent();
		FOnEOF = new TSSHEOFEvent();
	}


	@Override
	public void Destroy()
	{
		// Callbacks are detached first, so the connection cannot reach the flag or lock after they
		// are freed.
		nFinalize();
		Object[] vRef2 = new Object[1]; vRef2[0] = FActivityFlag;
		SBUtils.freeAndNil(vRef2); FActivityFlag = (ManualResetEvent)vRef2[0];
		Object[] vRef3 = new Object[1]; vRef3[0] = FSharedResource;
		SBUtils.freeAndNil(vRef3); FSharedResource = (TElSharedResource)vRef3[0];
		super.Destroy();
	}


	public final void run()
	{
		FTerminated = false;
		if (handlerType().fpcOrdinal() == 0)
			execute();
	}


	//  exit status passed to close() by disconnect() when FReturnExitCode is set.
	protected int FExitCode;


	//  When set to True, disconnect() closes the channel with FExitCode
	//  as the exit status.
	protected boolean FReturnExitCode;

	//  passed to close() together with the exit status by disconnect().
	protected boolean FFlushCachedData;



	/**
	 * Always builds the base class and ignores ClassType; a subclass needs its own static method
	 * of this name to get its own instance from create().
	 */
	public static TElCustomSSHSubsystemHandler create__fpcvirtualclassmethod__(Class<? extends TElCustomSSHSubsystemHandler> ClassType, TElSSHTunnelConnection connection, boolean delayed)
	{
		TElCustomSSHSubsystemHandler result = null;
		result = new TElCustomSSHSubsystemHandler(connection, delayed);
		return result;
	}


	public static TElCustomSSHSubsystemHandler create(Class<? extends TElCustomSSHSubsystemHandler> ClassType, TElSSHTunnelConnection connection, boolean delayed)
	{
		CreateWithArgsProcVar procVar = new CreateWithArgsProcVar();
		TElCustomSSHSubsystemHandler result = null;
		((CreateWithArgsProcVar)(new CreateWithArgsProcVar(ClassType, "create__fpcvirtualclassmethod__", Class.class, TElSSHTunnelConnection.class, boolean.class))).fpcDeepCopy(procVar);
		result = procVar.invoke(connection, delayed);
		return result;
	}


	public static TElCustomSSHSubsystemHandler create__fpcvirtualclassmethod__(Class<? extends TElCustomSSHSubsystemHandler> ClassType)
	{
		TElCustomSSHSubsystemHandler result = null;
		result = new TElCustomSSHSubsystemHandler();
		return result;
	}


	public static TElCustomSSHSubsystemHandler create(Class<? extends TElCustomSSHSubsystemHandler> ClassType)
	{
		CreateNoArgsProcVar procVar = new CreateNoArgsProcVar();
		TElCustomSSHSubsystemHandler result = null;
		((CreateNoArgsProcVar)(new CreateNoArgsProcVar(ClassType, "create__fpcvirtualclassmethod__", Class.class))).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}

	private static final class CreateWithArgsProcVar extends FpcBaseProcVarType
	{
		public CreateWithArgsProcVar(Object inst, String methodName, Class<?>...paramTypes)
		{
			super(inst, methodName, paramTypes);
		}

		public CreateWithArgsProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateWithArgsProcVar()
		{
		}

		public final TElCustomSSHSubsystemHandler invoke(TElSSHTunnelConnection connection, boolean delayed)
		{
			Object[] oRef = new Object[2];
			oRef[0] = connection;
			oRef[1] = delayed;
			return (TElCustomSSHSubsystemHandler)this.invokeObjectFunc(oRef);
		}
	}

	private static final class CreateNoArgsProcVar extends FpcBaseProcVarType
	{
		public CreateNoArgsProcVar(Object inst, String methodName, Class<?>...paramTypes)
		{
			super(inst, methodName, paramTypes);
		}

		public CreateNoArgsProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateNoArgsProcVar()
		{
		}

		public final TElCustomSSHSubsystemHandler invoke()
		{
			Object[] oRef = new Object[0];
			return (TElCustomSSHSubsystemHandler)this.invokeObjectFunc(oRef);
		}
	}

}
