/*
 * Holds an event handler that receives a sender, a CMS signature, the signing certificate and a
 * certificate store with the chain. The handler can be given as an object plus method name and
 * argument types, as a TMethod, or as a Callback implementation. invoke packs the four arguments
 * in declaration order and forwards them through the base class's invokeObjectFunc.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.PKI.TElCMSSignature;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBASiCCAdESExternalSignEvent extends FpcBaseProcVarType {
	public TSBASiCCAdESExternalSignEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
	public TSBASiCCAdESExternalSignEvent(TMethod meth) { super(meth); }
	public TSBASiCCAdESExternalSignEvent() { super(); }
	public final void invoke(TObject Sender, TElCMSSignature Signature, TElX509Certificate SigningCertificate, TElCustomCertStorage Chain) {
		super.invokeObjectFunc(new Object[] {Sender, Signature, SigningCertificate, Chain});
	}
	/**
	 * The Callback constructor binds the interface method by its exact name and four parameter
	 * classes. Renaming the method or changing its parameters breaks this lookup.
	 */
	public static interface Callback {void tsbaSiCCAdESExternalSignEventCallback(TObject Sender, TElCMSSignature Signature, TElX509Certificate SigningCertificate, TElCustomCertStorage Chain);} public TSBASiCCAdESExternalSignEvent(Callback intf) {super(intf, "tsbaSiCCAdESExternalSignEventCallback", new Class[] {org.freepascal.rtl.TObject.class, ObnoRix.PKI.TElCMSSignature.class, ObnoRix.Base.TElX509Certificate.class, ObnoRix.Base.TElCustomCertStorage.class}); }

}
