package ObnoRix.DC;

import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the timestamping client of the service ServiceID that a PKCS#7 operation asks for; the
 * handler puts it in Client[0], or sets Success to false to stop the operation.
 */
public final class TSBDCPKCS7TSPClientNeededEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, byte[] ServiceID, TElCustomTSPClient[] Client, TSBBoolean Success)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = ServiceID;
		args[2] = Client;
		args[3] = Success;
		invokeObjectFunc(args);
	}

	public TSBDCPKCS7TSPClientNeededEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBDCPKCS7TSPClientNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDCPKCS7TSPClientNeededEvent()
	{
		super();
	}
}
