/*
 * Wraps the handler that picks the client certificate. invoke packs the sender, the candidate
 * array and the index array into an argument array in parameter order and hands it to the base's
 * invokeObjectFunc. As invoke returns nothing, the handler's choice comes back only through
 * CertificateIndex[0].
 */
package ObnoRix.SSLClient;

import ObnoRix.Base.TElX509Certificate;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Lets the owner choose, among Certificates, the one the client authenticates with (its index in
 * CertificateIndex[0]).
 */
public final class TSBChooseCertificateEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElX509Certificate[] Certificates, int[] CertificateIndex)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Certificates;
		args[2] = CertificateIndex;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tSBChooseCertificateEventCallback(TObject Sender, TElX509Certificate[] Certificates, int[] CertificateIndex);
	}

	public TSBChooseCertificateEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBChooseCertificateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBChooseCertificateEvent()
	{
		super();
	}

	/**
	 * The name string and the two array classes must match the Callback method's declaration
	 * exactly.
	 */
	public TSBChooseCertificateEvent(Callback intf)
	{
		super(intf, "tSBChooseCertificateEventCallback", new Class[] { TObject.class, TElX509Certificate[].class, int[].class });
	}
}
