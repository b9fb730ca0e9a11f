package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Reports the answer to a host name lookup: the records found, the result (0 on success) and the
 * security status of the answer.
 */
public final class TSBDNSResolveEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int ResolveResult, byte SecurityStatus)
	{
		Object[] args = new Object[5];
		args[0] = Sender;
		args[1] = HostName;
		args[2] = Response;
		args[3] = ResolveResult;
		args[4] = SecurityStatus;
		invokeObjectFunc(args);
	}

	public TSBDNSResolveEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBDNSResolveEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDNSResolveEvent()
	{
		super();
	}
}
