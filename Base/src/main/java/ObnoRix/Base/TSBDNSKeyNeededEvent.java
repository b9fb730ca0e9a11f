package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the public key (DNSKEY record) of a zone, by owner name, key tag and algorithm; the
 * handler puts it into Key[0] and says in ReleaseKey whether the asker frees it.
 */
public final class TSBDNSKeyNeededEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, String Owner, short KeyTag, byte Algorithm, TElDNSPublicKeyRecord[] Key, TSBBoolean ReleaseKey)
	{
		Object[] args = new Object[6];
		args[0] = Sender;
		args[1] = Owner;
		args[2] = KeyTag;
		args[3] = Algorithm;
		args[4] = Key;
		args[5] = ReleaseKey;
		invokeObjectFunc(args);
	}

	public TSBDNSKeyNeededEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBDNSKeyNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDNSKeyNeededEvent()
	{
		super();
	}
}
