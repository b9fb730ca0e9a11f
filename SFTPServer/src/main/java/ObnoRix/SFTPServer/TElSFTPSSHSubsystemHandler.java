/*
 * Runs an SFTP server over an SSH subsystem channel. initialize must run first: when no server was
 * given it creates and owns a TElSFTPServer, points the server's receive and send events at
 * sftpServerReceive and sftpServerSend, and opens it. Those two hooks pass bytes to the base
 * handler's receiveData and sendData. execute then loops while the channel is connected and not
 * terminated, waiting for input and calling the server's dataAvailable while bytes are queued.
 * nFinalize closes the server and frees it only when this handler owns it, and the static create
 * overloads build instances through method-call wrappers.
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

public class TElSFTPSSHSubsystemHandler extends TElCustomSSHSubsystemHandler
{
	
		
	String FNewLineConvention;
	
	short FVersion;
	
	/**
	 * Every constructor sets this to 0x78; after that only setVersions changes it.
	 */
	short FVersions;
	
	/**
	 * May be null until initialize runs, which then supplies an owned instance.
	 */
	protected TElSFTPServer FServer;
	
	
	/**
	 * True only when initialize created FServer itself; nFinalize and setServer free the server
	 * only when this is set.
	 */
	protected boolean FServerOwned;
	
	
	/**
	 * Invokes the wrapped method with an empty argument array and casts its result to
	 * TElSFTPSSHSubsystemHandler.
	 */
	private static final class CreateProcVar0 extends FpcBaseProcVarType
	{
		public CreateProcVar0(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);}
		
		public CreateProcVar0(TMethod meth) {super(meth);}
		
		public CreateProcVar0() {}
		
		public final TElSFTPSSHSubsystemHandler invoke() {
			TElSFTPSSHSubsystemHandler result = null;
			final Object[] args = new Object[0];
			final Object[] argsCopy = args;
			result = ((TElSFTPSSHSubsystemHandler) super.invokeObjectFunc(args));
			return result;}
    	
	}
	
	/**
	 * Two-argument form: packs Connection and the autoboxed Delayed into the argument array in
	 * that order before invoking.
	 */
	private static final class CreateProcVar2 extends FpcBaseProcVarType
	{
		public CreateProcVar2(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);}
		
		public CreateProcVar2(TMethod meth) {super(meth);}
		
		public CreateProcVar2() {}
		
		public final TElSFTPSSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed) {
			TElSFTPSSHSubsystemHandler result = null;
			final Object[] args = new Object[2];
			final Object[] argsCopy = args;
			argsCopy[0] = Connection;
			argsCopy[1] = Delayed;
			result = ((TElSFTPSSHSubsystemHandler) super.invokeObjectFunc(args));
			return result;}
    	
	}
	
	/**
	 * Three-argument form, adding AServer as the third argument slot.
	 */
	private static final class CreateProcVar3 extends FpcBaseProcVarType
	{
		public CreateProcVar3(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);}
		
		public CreateProcVar3(TMethod meth) {super(meth);}
		
		public CreateProcVar3() {}
		
		public final TElSFTPSSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed, TElSFTPServer AServer) {
			TElSFTPSSHSubsystemHandler result = null;
			final Object[] args = new Object[3];
			final Object[] argsCopy = args;
			argsCopy[0] = Connection;
			argsCopy[1] = Delayed;
			argsCopy[2] = AServer;
			result = ((TElSFTPSSHSubsystemHandler) super.invokeObjectFunc(args));
			return result;}
    	
	}
	
	
	/**
	 * Receive hook installed on FServer by initialize: it fills Buffer from offset 0 with at most
	 * MaxSize bytes of channel data and reports the count through Written.
	 */
	final void sftpServerReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)
	{
		// receiveData takes the buffer through a one-element array, so the caller's Buffer is
		// placed in element 0 first.
		byte[][] Buffer1 = new byte[1][];
		system.fpc_initialize_array_dynarr(Buffer1, 0);
		Buffer1[0] = Buffer;
		int receiveData = this.receiveData(Buffer1, 0, MaxSize);
		Buffer = Buffer1[0];
		// Written is an out parameter: the count is copied into the caller's TSBInteger, because
		// replacing the reference would be lost on return.
		TSBInteger.assign(receiveData).fpcDeepCopy(Written);
	}
	
	 /**
	  * Send hook installed on FServer by initialize: it forwards Size bytes of Buffer, starting at
	  * Offset, to the channel unchanged.
	  */
	 final void sftpServerSend(TObject Sender, byte[] Buffer, int Offset, int Size)
	{
		this.sendData(Buffer, Offset, Size);
	}
	
	/**
	 * Needs initialize to have run first, since it calls FServer.dataAvailable directly and the
	 * server's events must already point at this handler.
	 */
	protected void execute()
	{
		while(!(this.terminated()) && (this.getConnected()))
        {
			this.waitForInputData(100);
			// After the wait the state is checked again, so a termination or disconnect during the
			// wait ends the loop before any read. Otherwise the inner loop keeps calling
			// FServer.dataAvailable while receiveLength reports queued bytes.
			if(this.terminated() || !(this.getConnected()))
            {
				break;
            }
			while((this.receiveLength() > 0) && !(this.terminated()) && (this.getConnected())) this.FServer.dataAvailable();
        }
	}
	
	protected void initialize()
	{
		if(this.FServer == null)
        {
			// setServer clears FServerOwned, so ownership has to be set after this call, not
			// before it.
			this.setServer(new TElSFTPServer());
			this.FServerOwned = true;
        }
		if(this.FServer == null) throw new EElSFTPError(SBSftpHandler.sServerNotAssigned);
		// The parameter-type arrays name the exact signatures of sftpServerReceive and
		// sftpServerSend that the by-name lookup uses, so they must change along with those
		// methods.
		this.FServer.setOnReceive(new TElSFTPServerReceiveEvent(this, "sftpServerReceive", new Class[]{TObject.class, byte[].class, int.class, TSBInteger.class}));
		this.FServer.setOnSend(new TElSFTPServerSendEvent(this, "sftpServerSend", new Class[]{TObject.class, byte[].class, int.class, int.class}));
		// Opened last, after both event hooks are in place.
		this.FServer.open();
	}
	
	protected void nFinalize()
	{
		if(this.FServer != null)
        {
			// Closed whether or not it is owned, so a server passed in by the caller stays alive
			// but closed.
			this.FServer.close();
			if(this.FServerOwned)
			{
			Object[] objTmp = new Object[1];
			objTmp[0] = this.FServer;			
			// FServer is read back from the slot that freeAndNil worked on; FServerOwned is not
			// reset here.
			SBUtils.freeAndNil(objTmp);
				this.FServer = (TElSFTPServer) objTmp[0];
			}
        }
	}
	
	/**
	 * Swaps the reference; a previously owned server is freed here and FServerOwned is cleared.
	 */
	public final void setServer(TElSFTPServer Value)
	{
		// Assigning the server already held does nothing and leaves ownership unchanged.
		if(this.FServer != Value)
        {
			if(this.FServerOwned && (this.FServer != null))
			{
				Object[] objTmp = new Object[1];
				objTmp[0] = this.FServer;
				SBUtils.freeAndNil(objTmp);
			}
			// Example: with an owned server A, setServer(B) frees A, clears ownership and stores
			// B; setServer(null) frees A in the same way and leaves FServer null.
			this.FServerOwned = false;
			this.FServer = Value;
        }
	}
	
	/**
	 * Always reports shtSynchronous.
	 */
	public TSBSSHSubsystemHandlerType handlerType()
	{
		TSBSSHSubsystemHandlerType result = TSBSSHSubsystemHandlerType.shtSynchronous;
		result = TSBSSHSubsystemHandlerType.shtSynchronous;
		return result;
	}
	
	/**
	 * Passes no connection and Delayed as true to the base constructor; FServer stays null until
	 * setServer or initialize fills it.
	 */
	public TElSFTPSSHSubsystemHandler()
	{
		super(null, true);
		FServerOwned = false;
		this.FVersions = 0x78;
	}
	public TElSFTPSSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed)
	{
		super(Connection, Delayed);
		FServerOwned = false;
		this.FVersions = 0x78;
	}
	
	/**
	 * A null AServer leaves FServer null, so initialize will create and own one. A non-null server
	 * is used but is not freed by this handler.
	 */
	public TElSFTPSSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed, TElSFTPServer AServer)
	{
		super(Connection, Delayed);
		if(AServer != null)
        {
			this.FServer = AServer;
			this.FServerOwned = false;
        }
		this.FVersions = 0x78;
	}
	
	public short getVersion()
	{
		short result = 0;
		result = FVersion;
		return result;
	}
	
	public short getVersions()
	{
		short result = 0;
		result = FVersions;
		return result;
	}
	
	public void setVersions(short value)
	{
		FVersions = value;
	}
	
	public String getNewLineConvention()
	{
		String result = "";
		result = FNewLineConvention;
		return result;
	}
	
	public void setNewLineConvention(String value)
	{
		FNewLineConvention = value;
	}
	
	public TElSFTPServer getServer()
	{
		TElSFTPServer result = null;
		result = FServer;
		return result;
	}
	
	/**
	 * Target of the reflective create(Class) path; it ignores c and always builds the base class.
	 */
	public static TElSFTPSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c)
	{
		TElSFTPSSHSubsystemHandler result = null;
		result = new TElSFTPSSHSubsystemHandler();
		return result;
	}
	
	/**
	 * Builds a wrapper bound to c and the method name, copies it into tmp with fpcDeepCopy, then
	 * invokes tmp with no arguments.
	 */
	public static TElSFTPSSHSubsystemHandler create(Class c)
	{
		TElSFTPSSHSubsystemHandler result = null;
		CreateProcVar0 tmp;
		tmp = new CreateProcVar0();
		new CreateProcVar0(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(tmp);
		result = tmp.invoke();
		return result;
	}
	
	public static TElSFTPSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c, TElSSHTunnelConnection Connection, boolean Delayed)
	{
		TElSFTPSSHSubsystemHandler result = null;
		result = new TElSFTPSSHSubsystemHandler(Connection, Delayed);
		return result;
	}
	
	/**
	 * Same pattern as create(Class), forwarding Connection and Delayed to the two-argument
	 * factory.
	 */
	public static TElSFTPSSHSubsystemHandler create(Class c, TElSSHTunnelConnection Connection, boolean Delayed)
	{
		TElSFTPSSHSubsystemHandler result = null;
		CreateProcVar2 tmp;
		tmp = new CreateProcVar2();
		new CreateProcVar2(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElSSHTunnelConnection.class, boolean.class}).fpcDeepCopy(tmp);
		result = tmp.invoke(Connection, Delayed);
		return result;
	}
	
	/**
	 * Ignores c and constructs TElSFTPSSHSubsystemHandler with the given connection, delay flag
	 * and server.
	 */
	public static TElSFTPSSHSubsystemHandler create__fpcvirtualclassmethod__(Class<? extends TElSFTPSSHSubsystemHandler> c, TElSSHTunnelConnection Connection, boolean Delayed, TElSFTPServer AServer)
	{
		TElSFTPSSHSubsystemHandler result = null;
		result = new TElSFTPSSHSubsystemHandler(Connection, Delayed, AServer);
		return result;
	}
	
	/**
	 * Same wrapper-and-invoke pattern, forwarding all three arguments so a supplied server is used
	 * rather than created.
	 */
	public static TElSFTPSSHSubsystemHandler create(Class<? extends TElSFTPSSHSubsystemHandler> c, TElSSHTunnelConnection Connection, boolean Delayed, TElSFTPServer AServer)
	{
		TElSFTPSSHSubsystemHandler result = null;
		CreateProcVar3 tmp;
		tmp = new CreateProcVar3();
		new CreateProcVar3(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElSSHTunnelConnection.class, boolean.class, TElSFTPServer.class}).fpcDeepCopy(tmp);
		result = tmp.invoke(Connection, Delayed, AServer);
		return result;
	}
	
	

	
	
}
