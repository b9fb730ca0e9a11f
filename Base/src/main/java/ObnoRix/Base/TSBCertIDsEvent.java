package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Reports the certificate identifiers (TElPKCS7Issuer items) that a message verifier or decryptor found in a message, before it looks for the certificates.
 */
public final class TSBCertIDsEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, ArrayList CertIDs)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = CertIDs;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbCertIDsEventCallback(TObject Sender, ArrayList CertIDs);
	}

	public TSBCertIDsEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCertIDsEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertIDsEvent()
	{
		super();
	}

	public TSBCertIDsEvent(Callback intf)
	{
		Class[] paramTypes = new Class[2];
		paramTypes[0] = TObject.class;
		paramTypes[1] = ArrayList.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbCertIDsEventCallback", paramTypes);
		delegate.method.fpcDeepCopy(this.method);
	}
}
