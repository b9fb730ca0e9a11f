/*
 * Wraps a handler for session notifications so that it can be called through invoke. The handler
 * is bound in one of three ways: by an object with a method name and parameter types, by a
 * TMethod, or by a Callback implementation.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * A notification of a PKCS#11 session of a TElPKCS11Manager (NotificationFlag 1 for
 * CKN_SURRENDER); the handler sets AbortOperation to cancel the running operation.
 */
public final class TElPKCSNotifyEvent extends FpcBaseProcVarType
{
	public final void invoke(TElPKCS11Manager Sender, TElPKCS11SessionInfo SessionInfo, long NotificationFlag, TSBBoolean AbortOperation)
	{
		// The arguments go in the same order as the parameter types given at binding;
		// NotificationFlag is boxed as a Long in the array.
		invokeObjectFunc(new Object[] { Sender, SessionInfo, NotificationFlag, AbortOperation });
	}

	public static interface Callback
	{
		public void tElPKCSNotifyEventCallback(TElPKCS11Manager Sender, TElPKCS11SessionInfo SessionInfo, long NotificationFlag, TSBBoolean AbortOperation);
	}

	public TElPKCSNotifyEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TElPKCSNotifyEvent(TMethod meth)
	{
		super(meth);
	}

	public TElPKCSNotifyEvent()
	{
		super();
	}

	public TElPKCSNotifyEvent(Callback intf)
	{
		super(intf, "tElPKCSNotifyEventCallback", new Class[] { TElPKCS11Manager.class, TElPKCS11SessionInfo.class, long.class, TSBBoolean.class });
	}
}
