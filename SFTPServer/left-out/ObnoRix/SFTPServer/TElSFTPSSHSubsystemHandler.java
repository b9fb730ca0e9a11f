/*
 * Connects an SFTP server object to an SSH subsystem channel, so the server's protocol traffic
 * travels over that channel. initialize supplies a server if none was given, binds its receive and
 * send events to this handler's sftpServerReceive and sftpServerSend, and then opens it. execute
 * then loops, waiting for channel input and calling the server's dataAvailable while bytes are
 * pending. nFinalize closes the server, and frees it only when FServerOwned says the handler
 * created it. The static create overloads invoke create__fpcvirtualclassmethod__ through
 * reflective proc-var wrappers.
 */
package ObnoRix.SFTPServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.TElSFTPServerReceiveEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSendEvent;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHServer.TElCustomSSHSubsystemHandler;
import ObnoRix.SSHServer.TSBSSHSubsystemHandlerType;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSFTPSSHSubsystemHandler extends TElCustomSSHSubsystemHandler {
	String FNewLineConvention;
	/**
	 * Returned by getVersion; this class never assigns it.
	 */
	short FVersion;
	/**
	 * Every constructor sets this to 120; it is only stored and returned here.
	 */
	short FVersions;
	protected TElSFTPServer FServer;
	/**
	 * True only when initialize created the server itself; setServer and nFinalize free the server
	 * only while this is set.
	 */
	protected boolean FServerOwned;

	static {
		fpc_init_typed_consts_helper();
	}

	/**
	 * Bound as the server's OnReceive handler: reads up to Size bytes from the channel into Buffer
	 * and reports the count read back through Written.
	 */
	final void sftpServerReceive(TObject Sender, byte [] Buffer, int Size, TSBInteger Written) {
		// receiveData takes the array inside a one-element box, so the array is wrapped before the
		// call.
		final byte [][] bufferBox = new byte [1][];
		system.fpc_initialize_array_dynarr(bufferBox, 0);
		byte [][] tempBuffer = bufferBox;
		tempBuffer[0] = Buffer;
		int result = ((TElCustomSSHSubsystemHandler)this).receiveData(tempBuffer, 0, Size);
		Buffer = tempBuffer[0];
		// A Java int cannot be passed by reference, so the count is deep-copied into the caller's
		// TSBInteger holder.
		TSBInteger.assign(result).fpcDeepCopy(Written);
	}

	/**
	 * Bound as the server's OnSend handler: the server's outgoing bytes go to the channel
	 * unchanged.
	 */
	final void sftpServerSend(TObject Sender, byte [] Buffer, int Offset, int Size) {
		((TElCustomSSHSubsystemHandler)this).sendData(Buffer, Offset, Size);
	}

	protected void execute() {
		// Runs until the handler is terminated or the connection drops, waiting for input with
		// argument 100 on each pass.
		while (!((TElCustomSSHSubsystemHandler)this).terminated() && ((TElCustomSSHSubsystemHandler)this).getConnected()) {
			((TElCustomSSHSubsystemHandler)this).waitForInputData(100);
			// State is checked again after the wait, so dataAvailable is never called once
			// shutdown has begun during the wait.
			if (((TElCustomSSHSubsystemHandler)this).terminated() || !((TElCustomSSHSubsystemHandler)this).getConnected()) {
				break;
			}
			// Let the server consume all pending input before waiting again
			while (((TElCustomSSHSubsystemHandler)this).receiveLength() > 0 && !((TElCustomSSHSubsystemHandler)this).terminated() && ((TElCustomSSHSubsystemHandler)this).getConnected()) {
				FServer.dataAvailable();
			}
		}
	}

	protected void initialize() {
		try {
			if (FServer == null) {
				setServer(new TElSFTPServer());
				// The flag is set after setServer, which may clear it, so nFinalize later frees
				// this server that the handler created.
				FServerOwned = true;
			}

			if (FServer == null) {
				throw new EElSFTPError("Server was not assigned");
			}

			// Route the server's I/O through this subsystem channel
			FServer.setOnReceive((TElSFTPServerReceiveEvent)new TElSFTPServerReceiveEvent(this, "sftpServerReceive", new Class [] {TObject.class, Class.forName("[B"), int.class, TSBInteger.class}));
			FServer.setOnSend((TElSFTPServerSendEvent)new TElSFTPServerSendEvent(this, "sftpServerSend", new Class [] {TObject.class, Class.forName("[B"), int.class, int.class}));
			// open comes last, so the server's very first I/O already goes through this channel.
			FServer.open();
		}
		catch (Throwable thrown) {
			// Lets checked exceptions such as ClassNotFoundException propagate unwrapped.
			throw rethrow(thrown);
		}
	}

	protected void nFinalize() {
		// A server supplied from outside is closed but left for its owner to free.
		if (FServer != null) {
			FServer.close();
			if (FServerOwned) {
				Object [] tempObject = new Object [1];
				tempObject[0] = FServer;
				SBUtils.freeAndNil(tempObject);
				// Reads the box back, so the field holds whatever freeAndNil left in it.
				FServer = (TElSFTPServer)tempObject[0];
			}
		}
	}

	/**
	 * Replacing an owned server frees it, and the new one is not owned.
	 */
	public final void setServer(TElSFTPServer value) {
		// Assigning the current server is a no-op. Without this check, an owned server would be
		// freed and then kept as the new value.
		if (FServer != value) {
			if (FServerOwned) {
				Object [] tempObject = new Object [1];
				tempObject[0] = FServer;
				SBUtils.freeAndNil(tempObject);
				FServerOwned = false;
			}
			FServer = value;
		}
	}

	public TSBSSHSubsystemHandlerType handlerType() {
		// Always reports synchronous handling, whatever the state.
		TSBSSHSubsystemHandlerType result = TSBSSHSubsystemHandlerType.shtSynchronous;
		result = TSBSSHSubsystemHandlerType.shtSynchronous;
		return result;
	}

	public TElSFTPSSHSubsystemHandler() {
		// A null connection with Delayed set to true.
		super(null, true);
		FServerOwned = false;
		FVersions = (short)120;
	}

	public TElSFTPSSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed) {
		super(Connection, Delayed);
		FServerOwned = false;
		FVersions = (short)120;
	}

	public TElSFTPSSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed, TElSFTPServer AServer) {
		super(Connection, Delayed);
		// A null AServer leaves FServer unset, so initialize later creates an owned server.
		if (AServer != null) {
			FServer = AServer;
			FServerOwned = false;
		}

		FVersions = (short)120;
	}

	public short getVersion() {
		short result = 0;
		result = FVersion;
		return result;
	}

	public short getVersions() {
		short result = 0;
		result = FVersions;
		return result;
	}

	public void setVersions(short value) {
		FVersions = (short)value;
	}

	public String getNewLineConvention() {
		String result = "";
		result = FNewLineConvention;
		return result;
	}

	public void setNewLineConvention(String value) {
		FNewLineConvention = value;
	}

	public TElSFTPServer getServer() {
		TElSFTPServer result = null;
		result = FServer;
		return result;
	}

	/**
	 * Ignores cls and always constructs this exact class.
	 */
	public static TElSFTPSSHSubsystemHandler create__fpcvirtualclassmethod__(Class <? extends TElSFTPSSHSubsystemHandler> cls) {
		TElSFTPSSHSubsystemHandler result = null;
		result = new TElSFTPSSHSubsystemHandler();
		return result;
	}

	public static TElSFTPSSHSubsystemHandler create(Class <? extends TElSFTPSSHSubsystemHandler> cls) {
		CreateProcVar1 procVar = new CreateProcVar1();
		TElSFTPSSHSubsystemHandler result = null;
		((CreateProcVar1)new CreateProcVar1(cls, "create__fpcvirtualclassmethod__", new Class [] {Class.class})).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}

	public static TElSFTPSSHSubsystemHandler create__fpcvirtualclassmethod__(Class <? extends TElSFTPSSHSubsystemHandler> cls, TElSSHTunnelConnection Connection, boolean Delayed) {
		TElSFTPSSHSubsystemHandler result = null;
		result = new TElSFTPSSHSubsystemHandler(Connection, Delayed);
		return result;
	}

	public static TElSFTPSSHSubsystemHandler create(Class <? extends TElSFTPSSHSubsystemHandler> cls, TElSSHTunnelConnection Connection, boolean Delayed) {
		CreateProcVar2 procVar = new CreateProcVar2();
		TElSFTPSSHSubsystemHandler result = null;
		((CreateProcVar2)new CreateProcVar2(cls, "create__fpcvirtualclassmethod__", new Class [] {Class.class, TElSSHTunnelConnection.class, Boolean.TYPE})).fpcDeepCopy(procVar);
		result = procVar.invoke(Connection, Delayed);
		return result;
	}

	public static TElSFTPSSHSubsystemHandler create__fpcvirtualclassmethod__(Class <? extends TElSFTPSSHSubsystemHandler> cls, TElSSHTunnelConnection Connection, boolean Delayed, TElSFTPServer AServer) {
		TElSFTPSSHSubsystemHandler result = null;
		result = new TElSFTPSSHSubsystemHandler(Connection, Delayed, AServer);
		return result;
	}

	public static TElSFTPSSHSubsystemHandler create(Class <? extends TElSFTPSSHSubsystemHandler> cls, TElSSHTunnelConnection Connection, boolean Delayed, TElSFTPServer AServer) {
		CreateProcVar3 procVar = new CreateProcVar3();
		TElSFTPSSHSubsystemHandler result = null;
		((CreateProcVar3)new CreateProcVar3(cls, "create__fpcvirtualclassmethod__", new Class [] {Class.class, TElSSHTunnelConnection.class, Boolean.TYPE, TElSFTPServer.class})).fpcDeepCopy(procVar);
		result = procVar.invoke(Connection, Delayed, AServer);
		return result;
	}

	/**
	 * Empty; the static initializer calls it.
	 */
	public static void fpc_init_typed_consts_helper() {
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

	private final static class CreateProcVar1 extends FpcBaseProcVarType {
		public CreateProcVar1(Object inst, String methodName, Class [] types) {
			super(inst, methodName, types);
		}

		public CreateProcVar1(TMethod m) {
			super(m);
		}

		public CreateProcVar1() {
		}

		public final TElSFTPSSHSubsystemHandler invoke() {
			TElSFTPSSHSubsystemHandler result = null;
			// invokeObjectFunc returns Object, so the result is cast; an empty argument array
			// matches the one-parameter class method.
			result = (TElSFTPSSHSubsystemHandler)invokeObjectFunc(new Object [0]);
			return result;
		}
	}

	private final static class CreateProcVar2 extends FpcBaseProcVarType {
		public CreateProcVar2(Object inst, String methodName, Class [] types) {
			super(inst, methodName, types);
		}

		public CreateProcVar2(TMethod m) {
			super(m);
		}

		public CreateProcVar2() {
		}

		public final TElSFTPSSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed) {
			TElSFTPSSHSubsystemHandler result = null;
			// The boolean is boxed into the argument array, matching the Boolean.TYPE entry given
			// at construction.
			result = (TElSFTPSSHSubsystemHandler)invokeObjectFunc(new Object [] {Connection, Delayed});
			return result;
		}
	}

	private final static class CreateProcVar3 extends FpcBaseProcVarType {
		public CreateProcVar3(Object inst, String methodName, Class [] types) {
			super(inst, methodName, types);
		}

		public CreateProcVar3(TMethod m) {
			super(m);
		}

		public CreateProcVar3() {
		}

		public final TElSFTPSSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed, TElSFTPServer AServer) {
			TElSFTPSSHSubsystemHandler result = null;
			// The argument order must match the types array built in the three-argument create.
			result = (TElSFTPSSHSubsystemHandler)invokeObjectFunc(new Object [] {Connection, Delayed, AServer});
			return result;
		}
	}
}
