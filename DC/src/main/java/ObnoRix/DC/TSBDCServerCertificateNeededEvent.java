package ObnoRix.DC;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the certificate that made a request signature when the signature does not carry it: the
 * handler puts it in Cert[0] and sets FreeOnFinish when the certificate is to be freed after the
 * check. Info tells more about the certificate sought when the asking handler knows more
 * (TElDCServerCMSRequestSignatureHandler passes null).
 */
public final class TSBDCServerCertificateNeededEvent extends FpcBaseProcVarType
{
	public final void invoke(TObject Sender, TObject Info, TElX509Certificate[] Cert, TSBBoolean FreeOnFinish)
	{
		Object[] args = new Object[4];
		args[0] = Sender;
		args[1] = Info;
		args[2] = Cert;
		args[3] = FreeOnFinish;
		invokeObjectFunc(args);
	}

	public TSBDCServerCertificateNeededEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBDCServerCertificateNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDCServerCertificateNeededEvent()
	{
		super();
	}
}
