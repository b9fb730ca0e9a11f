/*
 * Typed callback holder for a server version change. invoke packs the sender and a short version
 * into an argument array for the base class to dispatch. The Callback constructor binds an
 * interface implementation by method name and parameter types.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSftpServerVersionChangeEvent extends FpcBaseProcVarType
{
	public TElSftpServerVersionChangeEvent(Object aCodeObj, String tAddr, Class<?>[] params)
	{
		super(aCodeObj, tAddr, params);
	}

	public TElSftpServerVersionChangeEvent(TMethod meth)
	{
		super(meth);
	}

	public TElSftpServerVersionChangeEvent()
	{
		super();
	}
	
	public interface Callback
	{
		void tElSftpServerVersionChangeEventCallback(TObject Sender, short Version);
	}
	
	public final void invoke(TObject Sender, short Version)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Version;
		invokeObjectFunc(args);
	}
	
	/**
	 * Builds a temporary binding whose parameter types must match the callback signature (TObject,
	 * primitive short). It then copies that binding's method into this holder.
	 */
	public TElSftpServerVersionChangeEvent(Callback interf)
	{
		Class<?>[] paramTypes = new Class<?>[2];
		paramTypes[0] = TObject.class;
		paramTypes[1] = Short.TYPE;
		new FpcBaseProcVarType(interf, "tElSftpServerVersionChangeEventCallback", paramTypes).method.fpcDeepCopy(this.method);
	}
}
