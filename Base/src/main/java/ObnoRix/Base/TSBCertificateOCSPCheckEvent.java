/*
 * Calls one handler with a sender, four byte arrays and a parameters object, and discards its
 * result. The handler reports back by filling that object, which the caller reads after invoke.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks an OCSP responder for the status of the certificate named by a CertID (hash algorithm, issuer name hash, issuer key hash, serial number); the handler fills CheckParams.
 */
public final class TSBCertificateOCSPCheckEvent extends FpcBaseProcVarType
{
	/**
	 * The four byte arrays are the OCSP CertID fields; all share one type, so only their order
	 * tells them apart.
	 */
	public final void invoke(TObject Sender, byte[] HashAlgOID, byte[] IssuerNameHash, byte[] IssuerKeyHash, byte[] CertificateSerial, TElCertificateOCSPCheckParams CheckParams)
	{
		Object[] args = new Object[6];
		args[0] = Sender;
		args[1] = HashAlgOID;
		args[2] = IssuerNameHash;
		args[3] = IssuerKeyHash;
		args[4] = CertificateSerial;
		args[5] = CheckParams;
		invokeObjectFunc(args);
	}

	public static interface Callback
	{
		public void tsbCertificateOCSPCheckEventCallback(TObject Sender, byte[] HashAlgOID, byte[] IssuerNameHash, byte[] IssuerKeyHash, byte[] CertificateSerial, TElCertificateOCSPCheckParams CheckParams);
	}

	public TSBCertificateOCSPCheckEvent(Object impl, String methodName, Class[] paramtypes)
	{
		super(impl, methodName, paramtypes);
	}

	public TSBCertificateOCSPCheckEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateOCSPCheckEvent()
	{
		super();
	}

	public TSBCertificateOCSPCheckEvent(Callback intf)
	{
		Class[] paramTypes = new Class[6];
		paramTypes[0] = TObject.class;
		// Four byte[] entries in the same order as args; the lookup cannot catch two swapped
		// arrays.
		paramTypes[1] = byte[].class;
		paramTypes[2] = byte[].class;
		paramTypes[3] = byte[].class;
		paramTypes[4] = byte[].class;
		paramTypes[5] = TElCertificateOCSPCheckParams.class;
		FpcBaseProcVarType delegate = new FpcBaseProcVarType(intf, "tsbCertificateOCSPCheckEventCallback", paramTypes);
		// Copies the delegate's bound method into this object's method.
		delegate.method.fpcDeepCopy(this.method);
	}
}
