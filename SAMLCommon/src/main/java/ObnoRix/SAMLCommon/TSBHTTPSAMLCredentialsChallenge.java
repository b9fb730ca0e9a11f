/*
 * Method-pointer type for a credentials-challenge callback. It binds from an object with a method
 * name and parameter types, from a TMethod, or from a Callback implementation, whose method is
 * matched by name against a fixed five-type list. invoke packs its arguments in that same order
 * for invokeObjectFunc.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBHTTPSAMLCredentialsChallenge extends FpcBaseProcVarType
{
	public TSBHTTPSAMLCredentialsChallenge(final Object inst, final String methname, final Class[] parameterTypes)
	{
		super(inst, methname, parameterTypes);
	}

	public TSBHTTPSAMLCredentialsChallenge(final TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPSAMLCredentialsChallenge()
	{
	}

	public final void invoke(final TObject Sender, final String URL, final byte[] Body, final TSBString TargetURL, final TElStringList Fields)
	{
		invokeObjectFunc(new Object[] {Sender, URL, Body, TargetURL, Fields});
	}

	public TSBHTTPSAMLCredentialsChallenge(final Callback intf)
	{
		// The Class array must match the Callback method's parameters exactly, or the name-based
		// binding cannot find it.
		super(intf, "tsbhttpsamlCredentialsChallengeCallback", new Class[] {TObject.class, String.class, byte[].class, TSBString.class, TElStringList.class});
	}

	public interface Callback
	{
		void tsbhttpsamlCredentialsChallengeCallback(final TObject Sender, final String URL, final byte[] Body, final TSBString TargetURL, final TElStringList Fields);
	}
}
