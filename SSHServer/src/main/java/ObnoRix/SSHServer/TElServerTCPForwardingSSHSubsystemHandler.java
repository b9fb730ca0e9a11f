/*
 * Server-side TCP forwarding handler that never opens a connection itself. socketConnect does
 * nothing, and the socket it works with is whatever setSocket stored in the inherited FSocket. Two
 * pairs of static factories exist, one taking a connection and a delayed flag and one taking no
 * arguments. Each create binds a procedural value to the matching create__fpcvirtualclassmethod__
 * by name and argument types and invokes it. The virtual-class methods ignore cls and always build
 * this exact class.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TElSocket;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElServerTCPForwardingSSHSubsystemHandler extends TElTCPForwardingSSHSubsystemHandler
{
	
	// No connection is made here; the socket is assigned via setSocket.
	@Override
	protected void socketConnect()
	{
		
	}
	
	public TElSocket getSocket()
	{
		TElSocket result = null;
		result = FSocket;
		return result;
	}
	
	/**
	 * Stores the reference only: nothing is connected or checked here.
	 */
	public void setSocket(TElSocket value)
	{
		FSocket = value;
	}
	
	public TElServerTCPForwardingSSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed)
	{
		// Connection and Delayed are passed to the base constructor unchanged.
		super(Connection, Delayed);
	}
	
	/**
	 * Leaves the connection and socket unset.
	 */
	public TElServerTCPForwardingSSHSubsystemHandler()
	{
	}
	
	public static TElServerTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(java.lang.Class cls, TElSSHTunnelConnection Connection, boolean Delayed)
	{
		TElServerTCPForwardingSSHSubsystemHandler result = null;
		result = new TElServerTCPForwardingSSHSubsystemHandler(Connection, Delayed);
		return result;
	}
	
	public static TElServerTCPForwardingSSHSubsystemHandler create(java.lang.Class cls, TElSSHTunnelConnection Connection, boolean Delayed)
	{
		CreateHandlerProc procVar = new CreateHandlerProc();
		TElServerTCPForwardingSSHSubsystemHandler result = null;
		// The type list {Class, TElSSHTunnelConnection, boolean} must match the first
		// create__fpcvirtualclassmethod__ overload, or the lookup would find no method.
		new CreateHandlerProc(cls, "create__fpcvirtualclassmethod__", new java.lang.Class [] {Class.class, TElSSHTunnelConnection.class, Boolean.TYPE}).fpcDeepCopy(procVar);
		result = procVar.invoke(Connection, Delayed);
		return result;
	}
	
	public static TElServerTCPForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(java.lang.Class cls)
	{
		TElServerTCPForwardingSSHSubsystemHandler result = null;
		result = new TElServerTCPForwardingSSHSubsystemHandler();
		return result;
	}
	
	public static TElServerTCPForwardingSSHSubsystemHandler create(java.lang.Class cls)
	{
		CreateDefaultHandlerProc procVar = new CreateDefaultHandlerProc();
		TElServerTCPForwardingSSHSubsystemHandler result = null;
		// The list {Class} selects the no-argument create__fpcvirtualclassmethod__ overload rather
		// than the one taking a connection.
		new CreateDefaultHandlerProc(cls, "create__fpcvirtualclassmethod__", new java.lang.Class [] {Class.class}).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}
	
	/**
	 * Typed wrapper for the two-argument factory that casts the reflective result to this handler
	 * class.
	 */
	private static final class CreateHandlerProc extends FpcBaseProcVarType
	{
		public CreateHandlerProc(Object inst, String methodName, java.lang.Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateHandlerProc(TMethod meth)
		{
			super(meth);
		}
		
		public CreateHandlerProc()
		{
		}
		
		public final TElServerTCPForwardingSSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed)
		{
			TElServerTCPForwardingSSHSubsystemHandler result = null;
			result = (TElServerTCPForwardingSSHSubsystemHandler)invokeObjectFunc(new Object []{Connection, Delayed});
			return result;
		}
	}
	
	/**
	 * Typed wrapper for the no-argument factory that passes an empty argument array.
	 */
	private static final class CreateDefaultHandlerProc extends FpcBaseProcVarType
	{
		public CreateDefaultHandlerProc(Object inst, String methodName, java.lang.Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateDefaultHandlerProc(TMethod meth)
		{
			super(meth);
		}
		
		public CreateDefaultHandlerProc()
		{
		}
		
		public final TElServerTCPForwardingSSHSubsystemHandler invoke()
		{
			TElServerTCPForwardingSSHSubsystemHandler result = null;
			result = (TElServerTCPForwardingSSHSubsystemHandler)invokeObjectFunc(new Object []{});
			return result;
		}
	}
}
