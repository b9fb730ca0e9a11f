package ObnoRix.DC;

import ObnoRix.Base.TElMessageSigner;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Called once the signer of a PKCS#7 operation is set up, before it signs; the handler may change
 * its settings.
 */
public final class TSBDCPKCS7SignerPreparedEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TElMessageSigner Signer)
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = Signer;
		invokeObjectFunc(args);
	}

	public TSBDCPKCS7SignerPreparedEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBDCPKCS7SignerPreparedEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDCPKCS7SignerPreparedEvent()
	{
		super();
	}
}
