/*
 * Holds a bound handler that receives a sender, a client certificate URL extension and a memory
 * certificate storage, and returns nothing. It is bound from a target plus method name, a TMethod,
 * nothing, or a Callback, and invoke forwards the three arguments in that order.
 */
package ObnoRix.SSLServer;

import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.SSLCommon.TElClientCertURLsSSLExtension;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBCertificateURLsEvent extends FpcBaseProcVarType {
	public TSBCertificateURLsEvent(Object selfDObject, String methodName, Class[] params) {
		super(selfDObject, methodName, params);
	}

	public TSBCertificateURLsEvent(TMethod method) {
		super(method);
	}

	public TSBCertificateURLsEvent() {
		super();
	}

	public final void invoke(TObject Sender, TElClientCertURLsSSLExtension URLs, TElMemoryCertStorage Certificates) {
		invokeObjectFunc(new Object[] { Sender, URLs, Certificates });
	}

	public interface Callback {
		public void tsbCertificateURLsEventCallback(TObject Sender, TElClientCertURLsSSLExtension URLs, TElMemoryCertStorage Certificates);
	}

	/**
	 * The string and class array must match the Callback method exactly, so renaming it means
	 * changing both.
	 */
	public TSBCertificateURLsEvent(Callback callback) {
		super(callback, "tsbCertificateURLsEventCallback", new Class[] { TObject.class, TElClientCertURLsSSLExtension.class, TElMemoryCertStorage.class });
	}

}
