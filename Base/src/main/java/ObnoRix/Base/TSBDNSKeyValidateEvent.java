/*
 * Binds a handler through FpcBaseProcVarType, by target object, method name and parameter classes
 * or by a TMethod; invoke packs its three arguments into an array in declaration order and
 * forwards them.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks whether a zone key (DNSKEY record) is trusted.
 */
public final class TSBDNSKeyValidateEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElDNSPublicKeyRecord Key, TSBBoolean Valid)
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Key;
		// Valid is a holder object, so the handler's verdict reaches the caller through it.
		args[2] = Valid;
		invokeObjectFunc(args);
	}

	public TSBDNSKeyValidateEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBDNSKeyValidateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDNSKeyValidateEvent()
	{
		super();
	}
}
