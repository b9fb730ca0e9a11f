/*
 * Holds an event handler that receives a sender, an XML signer and an XAdES signer. It is built
 * from a method reference, a TMethod or a Callback implementation. invoke passes the three
 * arguments, in that order, to the base class's invokeObjectFunc.
 */
package ObnoRix.ASiC;

import ObnoRix.XMLSecurity.TElXAdESSigner;
import ObnoRix.XMLSecurity.TElXMLSigner;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBASiCXAdESSignatureEvent extends FpcBaseProcVarType {
	public TSBASiCXAdESSignatureEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
	public TSBASiCXAdESSignatureEvent(TMethod meth) { super(meth); }
	public TSBASiCXAdESSignatureEvent() { super(); }
	public final void invoke(TObject Sender, TElXMLSigner Signer, TElXAdESSigner XAdESSigner) {
		super.invokeObjectFunc(new Object[] {Sender, Signer, XAdESSigner});
	}
	/**
	 * The method name and three class objects given here must match the Callback declaration for
	 * the handler to be found.
	 */
	public static interface Callback {void tsbaSiCXAdESSignatureEventCallback(TObject Sender, TElXMLSigner Signer, TElXAdESSigner XAdESSigner);} public TSBASiCXAdESSignatureEvent(Callback intf) {super(intf, "tsbaSiCXAdESSignatureEventCallback", new Class[] {org.freepascal.rtl.TObject.class, ObnoRix.XMLSecurity.TElXMLSigner.class, ObnoRix.XMLSecurity.TElXAdESSigner.class}); }

}
