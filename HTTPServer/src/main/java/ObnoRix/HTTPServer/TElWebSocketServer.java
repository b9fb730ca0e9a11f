/*
 * Server side of a WebSocket connection. It runs in mode 1 and sends and closes through a
 * TElSSLServer control that it does not own. Incoming messages pass through processMsg, which
 * closes the connection when a client frame is unmasked and checks the license before handing the
 * message to the base class. The static create methods build a proc var for
 * create__fpcvirtualclassmethod__ on the given class and invoke it.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.HTTPCommon.EElWebSocketException;
import ObnoRix.HTTPCommon.TElWebSocketBase;
import ObnoRix.HTTPCommon.TElWebSocketMessage;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLServer.TElSSLServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
* A WebSocket server component.
* Sending and closing are done through the underlying control, which must be a TElSSLServer.
*/
public class TElWebSocketServer extends TElWebSocketBase
{
	public TElWebSocketServer() 
	{
		super();
		// Mode 1 is the server mode that processMsg tests, and the control is marked as not owned
		// by this object.
		setMode(1);
		setOwnControl(false);
	}

	public TElWebSocketServer(TElSSLClass Control)
	{
		super(Control);
		setMode(1);
		setOwnControl(false);
	}

	/**
	 * Every send and close goes through here, so any other control type makes those calls fail
	 * with EElWebSocketException.
	 */
	protected final TElSSLServer getServer()
	{
		TElSSLServer result;

		if (!(FControl instanceof TElSSLServer))
			throw new EElWebSocketException("Wrong control type. Must be an instance of TElSSLServer.");

		result = (TElSSLServer) FControl;
		return result;
	}

	@Override
	protected void processMsg(TElWebSocketMessage Msg)
	{
		// in server mode, messages from the client must be masked
		if ((getMode() == 1) && (!Msg.getMask()))
			doCloseConnection(false, 1002);
		else
		{
			// A license without ltHTTPS makes every masked message fail with EElLicenseError
			// before it reaches the base handler.
			SBUtils.checkLicenseKey();
			if (!SBUtils.getLicense().contains(TSBLicenseType.ltHTTPS))
				throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
			super.processMsg(Msg);
		}
	}

	protected void intDoSend(byte[] Buffer)
	{
		getServer().sendData(Buffer);
	}

	protected void intCloseControl(boolean Silent)
	{
		getServer().close(Silent);
	}

	/**
	 * Ignores c and builds a plain TElWebSocketServer.
	 */
	public static TElWebSocketServer create__fpcvirtualclassmethod__(Class<? extends TElWebSocketServer> c)
	{
		TElWebSocketServer result;

		result = new TElWebSocketServer();
		return result;
	}

	// dispatches to the create__fpcvirtualclassmethod__ of the given class
	public static TElWebSocketServer create(Class<? extends TElWebSocketServer> c)
	{
		CreateProcVar pv = new CreateProcVar();
		TElWebSocketServer result;

		// The proc var is built for c and the method name with a Class parameter, then copied into
		// pv, which is invoked with no extra arguments.
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	/**
	 * Ignores c and wraps the given control in a new TElWebSocketServer.
	 */
	public static TElWebSocketServer create__fpcvirtualclassmethod__(Class<? extends TElWebSocketServer> c, TElSSLClass Control)
	{
		TElWebSocketServer result;

		result = new TElWebSocketServer(Control);
		return result;
	}

	// dispatches to the create__fpcvirtualclassmethod__ of the given class
	public static TElWebSocketServer create(Class<? extends TElWebSocketServer> c, TElSSLClass Control)
	{
		CreateWithControlProcVar pv = new CreateWithControlProcVar();
		TElWebSocketServer result;

		new CreateWithControlProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElSSLClass.class}).fpcDeepCopy(pv);
		result = pv.invoke(Control);
		return result;
	}

	/**
	 * Wraps the factory without a control so that it can be invoked with an empty argument array.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) {super(inst, methodName, argTypes);}

		public CreateProcVar(TMethod meth) {super(meth);}

		public CreateProcVar() {}

		public final TElWebSocketServer invoke()
		{
			Object[] args = new Object[0];
			return (TElWebSocketServer) invokeObjectFunc(args);
		}
	}

	/**
	 * Wraps the factory that takes a control and passes the control as its single argument.
	 */
	private static final class CreateWithControlProcVar extends FpcBaseProcVarType
	{
		public CreateWithControlProcVar(Object inst, String methodName, Class[] argTypes) {super(inst, methodName, argTypes);}

		public CreateWithControlProcVar(TMethod meth) {super(meth);}

		public CreateWithControlProcVar() {}

		public final TElWebSocketServer invoke(TElSSLClass Control)
		{
			Object[] args = new Object[1];
			args[0] = Control;
			return (TElWebSocketServer) invokeObjectFunc(args);
		}
	}

}
